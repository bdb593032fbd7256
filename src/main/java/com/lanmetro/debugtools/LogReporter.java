package com.lanmetro.debugtools;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Diagnostic logging: while it is on, DebugLog also writes every message to the logger file, which
 * the user can send with a feedback mail. The switch is kept per filter (the app's log name).
 */
public class LogReporter
{
    private static final String PREFERENCES_NAME = "log_reporter";
    private static final String LOGGER_FOLDER = "logger";
    private static final String LOGGER_FILE = "debug.log";

    private static File mLoggerFile = null;

    /**
     * @return whether diagnostic logging is on for this filter; when it is, logging to the file starts.
     */
    public static boolean isLogReorterEnabled(Context context, String filter)
    {
        boolean enabled = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getBoolean(String.valueOf(filter), false);
        mLoggerFile = enabled ? getLoggerFile(context) : null;
        return enabled;
    }

    /**
     * Turns diagnostic logging on or off for every filter of the app.
     */
    public static void setLogReorter(Context context, boolean enable)
    {
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().clear().apply();
        if (enable)
        {
            String filter = context.getString(com.lanmetro.debugtoolslibrary.R.string.app_name);
            context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putBoolean(filter, true).apply();
        }
        mLoggerFile = enable ? getLoggerFile(context) : null;
    }

    /**
     * The settings show the log report entry only while there is something to report.
     */
    public static boolean isShowLogReportUI(Context context)
    {
        return mLoggerFile != null || isExistLoggerFile(context);
    }

    public static boolean isExistLoggerFile(Context context)
    {
        return getLoggerFile(context).exists();
    }

    public static void cleanLoggerFile(Context context)
    {
        File file = getLoggerFile(context);
        if (file.exists() && !file.delete())
            DebugLog.log("cannot delete " + file);
    }

    static synchronized void write(String level, String message)
    {
        if (mLoggerFile == null)
            return;
        mLoggerFile.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(mLoggerFile, true))
        {
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            writer.write(time + " " + level + " " + message + "\n");
        } catch (IOException e)
        {
            mLoggerFile = null;
        }
    }

    private static File getLoggerFile(Context context)
    {
        return new File(new File(context.getFilesDir(), LOGGER_FOLDER), LOGGER_FILE);
    }
}
