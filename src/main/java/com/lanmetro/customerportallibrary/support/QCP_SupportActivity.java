/*
 * Collects the signed-in account and the device details passed in the intent into one labelled
 * text block during onCreate and shows it on the page. The send button then builds a mail intent
 * with the user's description followed by that block. The signed-in email is recorded as sent, and
 * the page closes, only once the chooser has started without an exception.
 */
package com.lanmetro.customerportallibrary.support;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanmetro.customerportallibrary.R;
import com.lanmetro.customerportallibrary.util.QCP_QIDInfoStroageUtil;
import com.lanmetro.debugtools.DebugLog;

/**
 * Support request page, opened once a cloud ID account is signed in. It shows the account and the
 * device details the portal entry point passed (QCP_DefineValue keys) and sends the user's
 * description with them through the device's mail app.
 */
public class QCP_SupportActivity extends AppCompatActivity {
    /**
     * Set in onCreate before the send listener is attached, so sendRequest reads the finished
     * block rather than this empty start value.
     */
    private String mDetails = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qcp_support_activity);

        Intent intent = getIntent();
        // Lines come out in this fixed order, and any missing or empty value drops its whole line;
        // with only the account and firmware known, the block is exactly two lines.
        StringBuilder details = new StringBuilder();
        appendLine(details, getString(R.string.qcp_account), QCP_QIDInfoStroageUtil.getQCPQidEmail(this));
        appendLine(details, getString(R.string.qcp_contact_id), intent.getStringExtra(QCP_DefineValue.KEY_CONTACT_ID));
        appendLine(details, getString(R.string.qcp_nas_model), intent.getStringExtra(QCP_DefineValue.KEY_NAS_MODEL));
        appendLine(details, getString(R.string.qcp_nas_display), intent.getStringExtra(QCP_DefineValue.KEY_NAS_DISPLAY));
        appendLine(details, getString(R.string.qcp_firmware_version), intent.getStringExtra(QCP_DefineValue.KEY_FIRMWARE_VERSION));
        appendLine(details, getString(R.string.qcp_station_name), intent.getStringExtra(QCP_DefineValue.KEY_STATION_NAME));
        appendLine(details, getString(R.string.qcp_station_version), intent.getStringExtra(QCP_DefineValue.KEY_STATION_VERSION));
        mDetails = details.toString();
        ((TextView) findViewById(R.id.qcp_support_details)).setText(mDetails);

        findViewById(R.id.qcp_support_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRequest();
            }
        });
    }

    /**
     * Writes "label: value" plus a newline; a null or empty value leaves the builder as it was, so
     * no bare label ever appears.
     */
    private static void appendLine(StringBuilder builder, String label, String value) {
        if (value != null && !value.isEmpty()) {
            builder.append(label).append(": ").append(value).append('\n');
        }
    }

    private void sendRequest() {
        String description = ((EditText) findViewById(R.id.qcp_support_description)).getText().toString();
        // A bare mailto URI with ACTION_SENDTO lets only apps handling the mailto scheme offer
        // themselves in the chooser.
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        mail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.qcp_support_request));
        // The description comes first, then a blank line, then the details, so an empty
        // description still sends the details.
        mail.putExtra(Intent.EXTRA_TEXT, description + "\n\n" + mDetails);
        try {
            startActivity(Intent.createChooser(mail, getString(R.string.qcp_support_request)));
            // Reaching this line means only that the chooser started, not that a mail actually
            // went out.
            QCP_QIDInfoStroageUtil.setQCPSentEmail(this, QCP_QIDInfoStroageUtil.getQCPQidEmail(this));
            finish();
        } catch (Exception e) {
            // On failure nothing is recorded and the page stays open, so the user can try again.
            DebugLog.log(e);
        }
    }
}
