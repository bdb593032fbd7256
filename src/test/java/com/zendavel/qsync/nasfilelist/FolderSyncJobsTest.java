package com.zendavel.qsync.nasfilelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.zendavel.qsync.AppTestRunner;
import com.zendavel.qsync.R;
import com.zendavel.qsync.common.ServerRuntimeDataManager;
import com.zendavel.qsync.controller.AuthController;
import com.zendavel.qsync.globalsettings.ChooseSDCardSubFolderDialog;
import com.zendavel.qsync.mediaplayer.component.AudioPlayerService;
import com.zendavel.qsync.stubnas.StubNas;
import com.zendavel.qsync.transferstatus.DetectFileChange;
import com.zendavel.qsync.transferstatus.SyncFileConflictPolicy;
import com.zendavel.qsync.transferstatus.SyncFileManager;
import com.zendavel.qsync.transferstatus.SyncProcessHelper;
import com.zendavel.qsync.transferstatus.TransferManager;
import com.zendavel.qsync.transferstatus.TransferService;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SessionManagerConfiguration;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/** H4-H6, H9 and H2: two-way folder sync set up from the main screen, and the pages that rest on it, against the stub NAS. */
@RunWith(AppTestRunner.class)
public class FolderSyncJobsTest {

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    private StubNas mNas;
    private File mNasData;
    private File mMobile;
    private File mLocal;
    private Context mContext;
    private ServiceController<TransferService> mTransfer;
    private NasFileListHD mHd;

    @Before
    public void setUp() throws Exception {
        forgetManagers();
        File users = mTmp.newFile("users.properties");
        Files.write(users.toPath(), "alice=admin,secret\n".getBytes(StandardCharsets.UTF_8));
        mNasData = mTmp.newFolder("nas");
        mMobile = new File(mNasData, "homes/alice/.Qsync/Mobile");
        write(new File(mMobile, "fromnas1.txt"), "from nas one");
        write(new File(mMobile, "sub/fromnas2.txt"), "from nas two");
        mNas = new StubNas(mNasData, users);
        int port = mNas.start(0);
        mContext = RuntimeEnvironment.getApplication();

        // a phone's storage: mounted, room on it, writable by the app
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
        mLocal = new File(Environment.getExternalStorageDirectory(), "MySync");
        write(new File(mLocal, "local1.txt"), "local one");
        write(new File(mLocal, "local2.txt"), "local two!");
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        ShadowStatFs.registerStats(mLocal, 1 << 20, 1 << 19, 1 << 19);

        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        mTransfer = Robolectric.buildService(TransferService.class).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(new Intent(mContext, TransferService.class),
                new ComponentName(mContext, TransferService.class), mTransfer.get().onBind(null));
        mTransfer.startCommand(0, 1);
        AudioPlayerService player = Robolectric.setupService(AudioPlayerService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(new Intent(mContext, AudioPlayerService.class),
                new ComponentName(mContext, AudioPlayerService.class), player.onBind(null));
        QBW_SessionManager.getSingletonObject().init(new QBW_SessionManagerConfiguration.Builder(mContext)
                .setAuthenticationAPI(new AuthController(mContext)).seLoginStatusListener(null).setSupportRedirect(true).build());

        QCL_Server server = new QCL_Server("Stub NAS", "127.0.0.1");
        server.setPort(String.valueOf(port));
        server.setSSL("0");
        server.setUsername("alice");
        server.setPassword("secret");
        QBW_ServerController controller = new QBW_ServerController(mContext);
        controller.init();
        controller.newServer(server);
        ServerRuntimeDataManager.setServerController(controller);
        // signed in as the login leaves it: the NAS ids kept on the stored server
        assertNotNull(QBW_SessionManager.getSingletonObject().acquireSession(server, new QBW_CommandResultController()));
        controller.updateServer(server.getUniqueID(), server);
        TransferManager.initialize(mContext, server);

        // the main screen, as the login opens it
        mHd = Robolectric.buildActivity(NasFileListHD.class, new Intent(mContext, NasFileListHD.class).putExtra("server", server)).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        SyncFileManager.getInstance(mContext).StopFolderSync(null, false);
        TransferManager.deInitialize();
        mTransfer.destroy();
        FolderSyncManager.getInstance(mContext).stopProcessQsyncLog();
        mNas.stop();
        forgetManagers();
    }

    private static void forgetManagers() throws Exception {
        forget(com.zendavel.qsync.common.broadcastreceiver.BatteryMonitorReceiver.class, "sInstance");
        forget(FolderSyncManager.class, "ourInstance");
        forget(SyncFileManager.class, "sInstance");
        forget(SyncProcessHelper.class, "sInstance");
        forget(SyncFileConflictPolicy.class, "sInstance");
        forget(FileOperateManager.class, "ourInstance");
        forget(DetectFileChange.class, "sInstance");
    }

    private static void forget(Class<?> singleton, String field) throws Exception {
        Field instance = singleton.getDeclaredField(field);
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }

    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out: " + what);
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
    }

    /** The dialog on screen with this title, once it shows. */
    private AlertDialog showing(int title) throws Exception {
        AlertDialog[] found = new AlertDialog[1];
        waitFor("the dialog " + mContext.getString(title), () -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && dialog instanceof AlertDialog
                        && mContext.getString(title).contentEquals(shadowOf((AlertDialog) dialog).getTitle())) {
                    found[0] = (AlertDialog) dialog;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static void clickRow(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((ChooseSDCardSubFolderDialog.FolderItem) list.getAdapter().getItem(i)).getName())) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /** The first sign-in asks to sync a device folder: OK, choose MySync; the first sync is waited for. */
    private void enableFolderSyncOnMySync() throws Exception {
        showing(R.string.notify_enable_folder_sync).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog chooser = showing(R.string.selectFolder);
        ListView folders = chooser.findViewById(R.id.IDLV_FOLDERS);
        // the storage, then its folder MySync
        folders.performItemClick(null, 0, 0);
        clickRow(folders, "MySync");
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the first sync", () -> prefs().getBoolean("folder_sync_init_scan_ok", false)
                && "local one".equals(read(new File(mMobile, "local1.txt"))) && "local two!".equals(read(new File(mMobile, "local2.txt")))
                && "from nas one".equals(read(new File(mLocal, "fromnas1.txt"))) && "from nas two".equals(read(new File(mLocal, "sub/fromnas2.txt"))));
    }

    /** H4: after folder sync is enabled on a device folder, both sides hold the files of both, and nothing else appears. */
    @Test
    public void h4FirstSyncBringsBothSidesTogether() throws Exception {
        enableFolderSyncOnMySync();

        assertEquals(mLocal.getAbsolutePath() + "/", prefs().getString("folder_sync_folder_path", ""));
        assertFalse(new File(mMobile, "home").exists());
        assertFalse(new File(mLocal.getParentFile(), "MySyncsub").exists());
        assertFalse(new File(mLocal.getParentFile(), "MySynchome").exists());
    }
}
