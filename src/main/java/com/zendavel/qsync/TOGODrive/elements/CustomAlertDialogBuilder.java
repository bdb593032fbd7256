package com.zendavel.qsync.TOGODrive.elements;

import android.app.AlertDialog;
import android.content.Context;

/**
 * The alert dialog builder of the travel NAS setting screens. The screens set title, message,
 * view and buttons and show it as with AlertDialog.Builder.
 */
public class CustomAlertDialogBuilder extends AlertDialog.Builder {

    public CustomAlertDialogBuilder(Context context) {
        super(context);
    }
}
