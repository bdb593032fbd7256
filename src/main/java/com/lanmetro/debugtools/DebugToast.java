/*
 * Every message goes through DebugLog whatever the switch says; the toast itself appears only
 * after setEnable(true) and only with a non-null context.
 */
package com.lanmetro.debugtools;

import android.content.Context;
import android.widget.Toast;

/**
 * A toast shown only in debug mode.
 */
public class DebugToast
{
    private static boolean mEnable = false;

    public static void setEnable(boolean enable)
    {
        mEnable = enable;
    }

    public static void show(Context context, String message, int duration)
    {
        DebugLog.log(message);
        if (mEnable && context != null)
            Toast.makeText(context, message, duration).show();
    }
}
