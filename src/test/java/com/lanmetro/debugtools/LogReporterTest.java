package com.lanmetro.debugtools;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogReporterTest {
    @Test
    public void diagnosticLoggingWritesTheLoggerFileUntilCleaned() {
        Context context = RuntimeEnvironment.getApplication();
        String filter = context.getString(com.lanmetro.debugtoolslibrary.R.string.app_name);
        assertFalse(LogReporter.isLogReorterEnabled(context, filter));
        DebugLog.log("not kept");
        assertFalse(LogReporter.isExistLoggerFile(context));

        LogReporter.setLogReorter(context, true);
        assertTrue(LogReporter.isLogReorterEnabled(context, filter));
        DebugLog.logE("kept");
        assertTrue(LogReporter.isExistLoggerFile(context));
        assertTrue(LogReporter.isShowLogReportUI(context));

        LogReporter.setLogReorter(context, false);
        assertFalse(LogReporter.isLogReorterEnabled(context, filter));
        LogReporter.cleanLoggerFile(context);
        assertFalse(LogReporter.isExistLoggerFile(context));
    }
}
