package com.zendavel.qsync.common.dialogFrag;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;

/**
 * Dialogs of the app's own screens that the base dialog manager does not build.
 */
public class DialogUtil {

    /**
     * Builds and shows an alert with a custom view and up to three buttons. A button whose text is
     * null is left out. The dialog is already showing on return, so the caller can reach its
     * buttons through getButton (ChooseSDCardSubFolderDialog enables OK by folder level).
     */
    public static AlertDialog ShowAlerDialog(Context context, String title, String positiveText, String negativeText, String neutralText,
                                             DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener,
                                             DialogInterface.OnClickListener neutralListener, View view, boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        if (view != null) {
            builder.setView(view);
        }
        if (positiveText != null) {
            builder.setPositiveButton(positiveText, positiveListener);
        }
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, negativeListener);
        }
        if (neutralText != null) {
            builder.setNeutralButton(neutralText, neutralListener);
        }
        builder.setCancelable(cancelable);
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * An edit box (editText, filled with defaultText, showing hint while empty) under the message;
     * otherwise as QBU_DialogManagerV2.showEditTextDialog.
     */
    public static void showEditTextDialog2(Activity activity, String title, String message, EditText editText, String defaultText, String hint,
                                           String positiveText, String negativeText,
                                           DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        if (hint != null) {
            editText.setHint(hint);
        }
        QBU_DialogManagerV2.showEditTextDialog(activity, title, message, editText, defaultText, positiveText, negativeText, positiveListener, negativeListener);
    }
}
