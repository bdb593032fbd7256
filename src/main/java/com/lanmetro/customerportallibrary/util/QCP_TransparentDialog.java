/*
 * Builds a title-less dialog on a transparent window, aligned top-left, whose content is the
 * qcp_transparent_dialog layout. It can dismiss itself when a touch is released, controlled by its
 * own mCancelable flag, which is separate from the platform's cancel-on-outside-touch setting.
 * QCP_DialogManager sets that flag after showing the dialog.
 */
package com.lanmetro.customerportallibrary.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.lanmetro.customerportallibrary.R;

public class QCP_TransparentDialog extends Dialog
{
    Context mContext = null;
    /**
     * False by default, so touches never dismiss the dialog until
     * setDialogCanceledOnTouchOutside(true) is called.
     */
    boolean mCancelable = false;

    public QCP_TransparentDialog(Context context, int theme)
    {
        super(context, theme);

        mContext = context;
        // The title feature has to be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        WindowManager.LayoutParams wmlp = getWindow().getAttributes();
        wmlp.gravity = Gravity.TOP | Gravity.LEFT;

        setContentView(R.layout.qcp_transparent_dialog);
    }

    public void setDialogCanceledOnTouchOutside(boolean bCancelable)
    {
        mCancelable = bCancelable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Runs for touches that the dialog's views did not consume. Dismissing on release rather
        // than press lets the whole gesture finish first.
        if (event.getAction() == MotionEvent.ACTION_UP)
        {
            if (mCancelable && isShowing())
            {
                dismiss();
            }

        }

        return super.onTouchEvent(event);
    }

}
