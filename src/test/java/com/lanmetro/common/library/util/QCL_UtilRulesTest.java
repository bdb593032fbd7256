package com.lanmetro.common.library.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lanmetro.common.library.datastruct.QCL_Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QCL_UtilRulesTest {

    @Test
    public void fileSizesAreShownAndReadInBinaryUnits() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("512 B", QCL_FileSizeConvert.bytesToHuman(context, 512));
        assertTrue(QCL_FileSizeConvert.bytesToHuman(context, 1536).endsWith(" KB"));
        assertTrue(QCL_FileSizeConvert.bytesToHuman(context, 3L * 1024 * 1024 * 1024).startsWith("3"));
        assertEquals(10L * 1024 * 1024, QCL_FileSizeConvert.humanToByte("10 MB"));
        assertEquals(0, QCL_FileSizeConvert.humanToByte("10 parsecs"));
    }

    @Test
    public void namesSortInNaturalOrderAndUrlsEncodeSpacesAsPercent20() {
        assertTrue(QCL_HelperUtil.compareString("file2", "File10") < 0);
        assertTrue(QCL_HelperUtil.compareStringByChar("file2", "file10") > 0);
        assertEquals("a%20b%2Bc", QCL_EncodeStringHelper.urlEncode("a b+c"));
    }

    @Test
    public void backToLoginOpensTheLauncherWithTheServer() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        QCL_Server server = new QCL_Server();
        QCL_CommonFunctions.backToLogin(activity, server);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.zendavel.qsync.commonModule.Splash", started.getComponent().getClassName());
        assertTrue(started.hasExtra("server"));
    }
}
