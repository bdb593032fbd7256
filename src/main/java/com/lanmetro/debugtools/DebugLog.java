package com.lanmetro.debugtools;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * The log of every library and of the app. Messages go to logcat while logging is enabled, and to
 * the logger file while LogReporter has diagnostic logging on.
 */
public class DebugLog
{
    private static final String TAG = "DebugLog";
    private static final String PREFERENCES_NAME = "debug_log";
    private static final String PREFERENCES_DEBUG_MODE = "debug_mode";

    private static boolean mEnable = false;

    public static boolean getEnable()
    {
        return mEnable;
    }

    /**
     * Turns logging on or off, and keeps the choice for isEnableDebugMode.
     */
    public static void setEnable(Context context, boolean enable)
    {
        mEnable = enable;
        if (context != null)
        {
            context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putBoolean(PREFERENCES_DEBUG_MODE, enable).apply();
        }
    }

    /**
     * @return the kept choice, or defaultMode when none was kept.
     */
    public static boolean isEnableDebugMode(Context context, boolean defaultMode)
    {
        if (context == null)
            return defaultMode;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return preferences.getBoolean(PREFERENCES_DEBUG_MODE, defaultMode);
    }

    public static void log(String message)
    {
        if (mEnable)
            Log.d(TAG, String.valueOf(message));
        LogReporter.write("D", message);
    }

    public static void logE(String message)
    {
        if (mEnable)
            Log.e(TAG, String.valueOf(message));
        LogReporter.write("E", message);
    }

    public static void log(Throwable throwable)
    {
        if (mEnable)
            Log.e(TAG, String.valueOf(throwable), throwable);
        LogReporter.write("E", Log.getStackTraceString(throwable));
    }
}
