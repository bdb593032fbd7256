/*
 * Runs the add-a-server path end to end in one test. A StubNas with one account is started in a
 * temporary folder, the transfer service is bound in Robolectric, and the login list's rows are
 * counted. A server is then typed into EditServerActivity and saved, the login list is reloaded,
 * and its first row is tapped. The sign-in is polled until NasFileListHD is started. The stub is
 * stopped in finally, so a failed assertion does not leave it running.
 */
package com.zendavel.qsync.editserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.zendavel.qsync.AppTestRunner;
import com.zendavel.qsync.R;
import com.zendavel.qsync.nasfilelist.NasFileListHD;
import com.zendavel.qsync.serverlogin.ServerLoginActivity;
import com.zendavel.qsync.stubnas.StubNas;
import com.zendavel.qsync.transferstatus.TransferService;
import com.lanmetro.common.library.datastruct.QCL_Server;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Adding a NAS by hand: the saved server is listed on the login screen and signs in. */
@RunWith(AppTestRunner.class)
public class EditServerActivityTest {

    /**
     * Fresh temporary directory per test for the users file and the stub's data; deleted
     * afterwards.
     */
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    @Test
    public void addedServerIsListedAndSignsIn() throws Exception {
        File users = mTmp.newFile("users.properties");
        // A single account line in the form the stub reads.
        Files.write(users.toPath(), "alice=user,alice-pass\n".getBytes(StandardCharsets.UTF_8));
        StubNas nas = new StubNas(mTmp.newFolder("nas"), users);
        // Port 0 lets the stub pick a free port, which is then typed into the port field.
        int port = nas.start(0);
        try {
            Context context = RuntimeEnvironment.getApplication();
            TransferService service = Robolectric.setupService(TransferService.class);
            // Any bind of the transfer service with this Intent receives this binder.
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(new Intent(context, TransferService.class),
                    new ComponentName(context, TransferService.class), service.onBind(new Intent(context, TransferService.class)));
            ActivityController<ServerLoginActivity> loginController = Robolectric.buildActivity(ServerLoginActivity.class).setup();
            ListView list = loginController.get().findViewById(R.id.server_login_list);
            // Counting first lets the test hold whatever servers are already stored.
            int listedBefore = list.getAdapter().getCount();

            EditServerActivity edit = Robolectric.buildActivity(EditServerActivity.class,
                    EditServerActivity.createIntent(context, null, true, 0)).setup().get();
            ((EditText) edit.findViewById(R.id.edit_server_name)).setText("My NAS");
            ((EditText) edit.findViewById(R.id.edit_server_host)).setText("127.0.0.1");
            ((EditText) edit.findViewById(R.id.edit_server_port)).setText(String.valueOf(port));
            ((EditText) edit.findViewById(R.id.edit_server_username)).setText("alice");
            ((EditText) edit.findViewById(R.id.edit_server_password)).setText("alice-pass");
            // Save finishes the screen synchronously, so both checks run at once without polling.
            edit.findViewById(R.id.edit_server_save).performClick();
            assertTrue(edit.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

            // back on the login screen, the list shows the new server first
            loginController.pause().resume();
            // Looked up again after resume, in case the reload replaced the list's adapter.
            list = loginController.get().findViewById(R.id.server_login_list);
            assertEquals(listedBefore + 1, list.getAdapter().getCount());
            // Row 0 holds the new entry: the added server is listed first.
            QCL_Server listed = (QCL_Server) list.getAdapter().getItem(0);
            assertEquals("My NAS", listed.getName());

            // and tapping it signs in
            list.performItemClick(null, 0, 0);
            Intent next = null;
            // Up to 300 rounds of 100 ms, idling the main looper each time; the loop stops at the
            // first started activity, which must then be the file list.
            for (int i = 0; i < 300 && next == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                next = shadowOf(loginController.get()).getNextStartedActivity();
                Thread.sleep(100);
            }
            assertNotNull("NasFileListHD was not opened", next);
            assertEquals(NasFileListHD.class.getName(), next.getComponent().getClassName());
        } finally {
            // Runs even when an assertion fails, so the stub's port is freed.
            nas.stop();
        }
    }
}
