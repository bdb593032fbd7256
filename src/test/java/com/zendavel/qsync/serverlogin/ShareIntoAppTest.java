/*
 * Runs the share-into-app flow: an ACTION_SEND intent carrying a file URI opens
 * ServerLoginActivity, and the file must land in the stub NAS's data folder. setUp saves one admin
 * server through ServerLoginActivityTest.saveServer, then creates and starts TransferService and
 * registers its binder so every screen reaches that same instance. One test walks through the
 * login, the upload folder selector and the upload. The other first stores a default server and
 * folder for shares, so the upload starts at once and the transfer status screen opens. tearDown
 * deinitializes TransferManager before destroying the service and stopping the stub.
 */
package com.zendavel.qsync.serverlogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.zendavel.qsync.transferstatus.TransferJobsTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zendavel.qsync.AppTestRunner;
import com.zendavel.qsync.R;
import com.zendavel.qsync.common.ServerRuntimeDataManager;
import com.zendavel.qsync.stubnas.StubNas;
import com.zendavel.qsync.transferstatus.TransferManager;
import com.zendavel.qsync.transferstatus.TransferService;
import com.zendavel.qsync.transferstatus.TransferStatusCenterActivity;
import com.zendavel.qsync.transferstatus.TransferStatusDefineValue;
import com.zendavel.qsync.uploadfile.UploadFolderSelectorActivity;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/**
 * A file shared from another app is saved, after the login, to the NAS folder the user picks;
 * with a default server and folder for shares set, it goes there with no questions.
 */
@RunWith(AppTestRunner.class)
public class ShareIntoAppTest {

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    private StubNas mNas;
    /**
     * The stub's storage root; uploaded files are checked on disk under it.
     */
    private File mNasData;
    private Context mContext;
    /**
     * Kept so the same service instance can be started in setUp and destroyed in tearDown.
     */
    private ServiceController<TransferService> mServiceController;

    @Before
    public void setUp() throws Exception {
        File users = mTmp.newFile("users.properties");
        Files.write(users.toPath(), "alice=admin,secret\n".getBytes(StandardCharsets.UTF_8));
        mNasData = mTmp.newFolder("nas");
        mNas = new StubNas(mNasData, users);
        int port = mNas.start(0);
        mContext = RuntimeEnvironment.getApplication();

        QCL_Server server = ServerLoginActivityTest.saveServer(mContext, "Stub NAS", "alice", "secret", port, false);

        // the transfer service the upload runs in
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        mServiceController = Robolectric.buildService(TransferService.class).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(mContext, TransferService.class),
                mServiceController.get().onBind(new Intent(mContext, TransferService.class)));
        // Started as well as bound, with flags 0 and start ID 1, so the service keeps running when
        // screens unbind.
        mServiceController.startCommand(0, 1);
    }

    @After
    public void tearDown() {
        // TransferManager is deinitialized before the service is destroyed, and the stub is
        // stopped only after both.
        TransferManager.deInitialize();
        mServiceController.destroy();
        mNas.stop();
    }

    /**
     * Adapter rows are maps with the folder name under "ItemTitle"; rows of any other type are
     * skipped, and -1 means no such row.
     */
    private static int rowOf(ListView list, String title) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object row = adapter.getItem(i);
            if (row instanceof Map && title.equals(((Map<?, ?>) row).get("ItemTitle"))) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void sharedFileIsSavedToThePickedNasFolder() throws Exception {
        File shared = new File(mTmp.newFolder("device"), "note.txt");
        Files.write(shared.toPath(), "shared from another app".getBytes(StandardCharsets.UTF_8));
        Intent share = new Intent(Intent.ACTION_SEND).setClass(mContext, ServerLoginActivity.class)
                .setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared));

        // the user signs in to the NAS from the server list the share opened
        ServerLoginActivity login = Robolectric.buildActivity(ServerLoginActivity.class, share).setup().get();
        shadowOf((ListView) login.findViewById(R.id.server_login_list)).performItemClick(0);
        Intent[] next = new Intent[1];
        // A one-element array lets the lambda store the intent it finds, since captured locals
        // must be effectively final.
        waitFor("the folder selector", () -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        assertEquals(UploadFolderSelectorActivity.class.getName(), next[0].getComponent().getClassName());

        // then picks /Public and confirms
        UploadFolderSelectorActivity selector = Robolectric.buildActivity(UploadFolderSelectorActivity.class, next[0]).setup().get();
        // Both conditions are needed: the static reading flag must be false so the listing has
        // ended, and the Public row must exist.
        waitFor("the shares listed", () -> !UploadFolderSelectorActivity.reading
                && rowOf((ListView) selector.findViewById(R.id.UploadFolderListView), "Public") >= 0);
        ListView list = selector.findViewById(R.id.UploadFolderListView);
        // The row's own view, as the adapter builds it, is clicked, so a click listener set on
        // that view fires.
        list.getAdapter().getView(rowOf(list, "Public"), null, list).performClick();
        waitFor("the folder entered", () -> !UploadFolderSelectorActivity.reading
                && "/Public".equals(((TextView) selector.findViewById(R.id.IDTV_CURRENT_FOLDER)).getText().toString()));
        selector.findViewById(R.id.UploadPathConfirmButton).performClick();

        File onNas = new File(mNasData, "Public/note.txt");
        // Matching length as well as existence waits for the whole file, not just its creation.
        waitFor("the upload", () -> onNas.isFile() && onNas.length() == shared.length());
        assertEquals("shared from another app", new String(Files.readAllBytes(onNas.toPath()), StandardCharsets.UTF_8));
        // No upload may still be running before the screens are checked, or tearDown would cut it
        // off.
        waitFor("the upload to finish", () -> TransferManager.getInstance().getRunningTransferTask(TransferStatusDefineValue.TypeCode.TYPE_UPLOAD) == 0);

        // the share is done: the login screen closes back to the app that shared
        waitFor("the selector closed", selector::isFinishing);
        // The selector's result is delivered by hand; even though it reads as cancelled, the login
        // screen must finish because the share is done.
        shadowOf(login).receiveResult(next[0], Activity.RESULT_CANCELED, null);
        assertTrue(login.isFinishing());
    }
    @Test
    public void sharedFileGoesToTheDefaultServerAndFolder() throws Exception {
        // Settings, "Share from other apps": the NAS and /Public/Inbox are kept as the default
        new File(mNasData, "Public/Inbox").mkdirs();
        QBW_ServerController controller = ServerRuntimeDataManager.getServerController();
        QCL_Server server = controller.getServerList().get(0);
        // The share path is saved through updateServer, and then this server is marked as the
        // target for shares.
        server.setOpeninUploadPath("/Public/Inbox");
        controller.updateServer(server.getUniqueID(), server);
        controller.setOpenInUploadServerByServerID(server.getUniqueID());
        File shared = new File(mTmp.newFolder("device"), "note.txt");
        Files.write(shared.toPath(), "shared from another app".getBytes(StandardCharsets.UTF_8));
        Intent share = new Intent(Intent.ACTION_SEND).setClass(mContext, ServerLoginActivity.class)
                .setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared));

        // the share signs in and saves there with no questions, then shows the transfers
        ServerLoginActivity login = Robolectric.buildActivity(ServerLoginActivity.class, share).setup().get();
        Intent[] next = new Intent[1];
        waitFor("the transfers shown", () -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        // With a default set, the first screen started is the transfer status, with no folder
        // selector in between.
        assertEquals(TransferStatusCenterActivity.class.getName(), next[0].getComponent().getClassName());
        // The login screen finishes on its own once it has handed off the upload.
        assertTrue(login.isFinishing());
        File onNas = new File(mNasData, "Public/Inbox/note.txt");
        waitFor("the upload", () -> onNas.isFile() && onNas.length() == shared.length());
        waitFor("the upload to finish", () -> TransferManager.getInstance().getRunningTransferTask(TransferStatusDefineValue.TypeCode.TYPE_UPLOAD) == 0);
    }
}
