/*
 * Screen that shows one QID's nickname, or the QID itself when there is none, and its email, then
 * finishes with a result code chosen by the button pressed. Both buttons send back the same QID
 * extra; only the code differs, so the caller decides what happens to the account's servers.
 */
package com.lanmetro.base.wrapper.qid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lanmetro.base.ui.R;
import com.lanmetro.common.library.login.QCL_CloudUtil;

/**
 * Shows one signed-in cloud ID (extra "ACCOUNT_INFO": the QID) and lets the user sign it out.
 * The result carries the QID back as "ACCOUNT_INFO": result 1 keeps the NASes of the account in
 * the server list, RESULT_REMOVE_DEVICES removes them.
 */
public class QBW_QidDetailActivity extends Activity {

    public static final String EXTRA_ACCOUNT_INFO = "ACCOUNT_INFO";
    /**
     * Neither value equals RESULT_OK (-1) or RESULT_CANCELED (0), so a back press, which returns
     * RESULT_CANCELED, is told apart from both choices.
     */
    public static final int RESULT_KEEP_DEVICES = 1;
    public static final int RESULT_REMOVE_DEVICES = 2;

    private String mQid = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qbw_activity_qid_detail);
        String qid = getIntent().getStringExtra(EXTRA_ACCOUNT_INFO);
        // A missing extra becomes "", so the lookups below and the returned extra never see null.
        mQid = qid != null ? qid : "";

        String nick = QCL_CloudUtil.getNickInfo(this, mQid);
        ((TextView) findViewById(R.id.qbw_qid_detail_name)).setText(nick != null && !nick.isEmpty() ? nick : mQid);
        String email = QCL_CloudUtil.getEmailInfo(this, mQid);
        ((TextView) findViewById(R.id.qbw_qid_detail_email)).setText(email != null ? email : "");

        findViewById(R.id.qbw_qid_detail_keep_devices).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult(RESULT_KEEP_DEVICES);
            }
        });
        findViewById(R.id.qbw_qid_detail_remove_devices).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult(RESULT_REMOVE_DEVICES);
            }
        });
    }

    /**
     * setResult runs before finish so the caller receives this code and the QID.
     */
    private void finishWithResult(int resultCode) {
        Intent data = new Intent();
        data.putExtra(EXTRA_ACCOUNT_INFO, mQid);
        setResult(resultCode, data);
        finish();
    }
}
