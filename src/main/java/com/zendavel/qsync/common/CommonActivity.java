/*
 * Plain Activity base that reads the selected QCL_Server from the launching intent's "server"
 * extra in onCreate. It keeps one transparent progress dialog in mDialog, which is shown, replaced
 * or dismissed on the UI thread.
 */
package com.zendavel.qsync.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.common.library.datastruct.QCL_Server;

public class CommonActivity extends Activity {
    protected QCL_Server SelServer=null;

    protected Activity mActivity=this;
    private Dialog mDialog=null;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if(intent!=null) {
            SelServer = intent.getParcelableExtra("server");
        }
    }

    /**
     * Showing always dismisses any tracked dialog first, which fires its own dismiss listener, and
     * then attaches dismissListener to the new dialog. Hiding with nothing tracked does nothing.
     */
    protected void showProgressDialog(final boolean isShow, final boolean cancelableByTouchOutside, final boolean cancelableByKeyBack, final DialogInterface.OnDismissListener dismissListener) {
        if(mActivity==null)
            return;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isShow) {
                    if (mDialog != null) {
                        mDialog.dismiss();
                        mDialog=null;
                    }
                    if (mDialog == null) {
                        mDialog = QBU_DialogManagerV2.showTransparentDialog(mActivity, cancelableByTouchOutside, cancelableByKeyBack, "");
                        mDialog.setOnDismissListener(dismissListener);
                    }
                } else {
                    if (mDialog != null) {
                        mDialog.dismiss();
                        mDialog = null;
                    }
                }
            }
        });
    }

    /**
     * A dialog closed by the user stays tracked until the next call, so this returns false for it
     * while mDialog is still non-null.
     */
    protected boolean isDialogShow()
    {
        return mDialog!=null && mDialog.isShowing();
    }
}
