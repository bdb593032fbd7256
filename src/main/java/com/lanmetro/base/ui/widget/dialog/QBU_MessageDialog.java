/*
 * Static helpers that build and show an AlertDialog with a title, a message and one positive
 * button; the short form uses the platform OK label and no listener.
 */
package com.lanmetro.base.ui.widget.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * A message with one button, titled and worded by string resources.
 */
public class QBU_MessageDialog
{
    public interface onClickPositiveButtonListener
    {
        void onClick(DialogInterface dialog, int which);
    }

    public static void show(Activity activity, int titleResId, int messageResId)
    {
        show(activity, titleResId, messageResId, android.R.string.ok, null);
    }

    public static void show(Activity activity, int titleResId, int messageResId, int positiveResId, final onClickPositiveButtonListener listener)
    {
        // With a null or finishing activity nothing is shown, and the listener is never called.
        if (activity == null || activity.isFinishing())
        {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(titleResId)
                .setMessage(messageResId)
                .setPositiveButton(positiveResId, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The button dismisses the dialog whether or not a listener is given; a
                        // null listener only means nothing else runs.
                        if (listener != null)
                        {
                            listener.onClick(dialog, which);
                        }
                    }
                })
                .show();
    }
}
