package com.lanmetro.base.ui.activity.tutorial;

import android.content.Context;

/**
 * First-run state of the tutorial. The app's splash reads the same preference: while
 * KEY_SECOND_LAUNCH is 0 (or missing) it shows the tutorial.
 */
public class QBU_Tutorial
{
    public static final String PREFERENCES_NAME = "qsync_preferences";
    public static final String KEY_SECOND_LAUNCH = "second_launch";

    /**
     * Marks the tutorial as seen, so later launches skip it.
     */
    public static void disableFirstTimeRunMode(Context context)
    {
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putInt(KEY_SECOND_LAUNCH, 1).apply();
    }
}
