/*
 * Sends ACTION_BOOT_COMPLETED through the application and checks that the receiver registered for
 * it starts TransferService. idle() first runs the delivery queued on the main looper, so the
 * receiver has run before the started service is read.
 */
package com.zendavel.qsync.common.broadcastreceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.zendavel.qsync.transferstatus.TransferService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** After the phone starts, the receiver the manifest names starts the transfer engine. */
@RunWith(RobolectricTestRunner.class)
public class BootCompletedBroadcastReceiverTest {

    @Test
    public void bootStartsTheTransferService() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(TransferService.class.getName(), started.getComponent().getClassName());
    }
}
