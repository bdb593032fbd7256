/*
 * Runs the app's transfer paths against a StubNas on a local port with one admin account: uploads
 * and downloads, offline copies, folder sync, auto upload from the camera roll, the transfer
 * centre screens and the services' saved queues. setUp clears several app singletons by
 * reflection, starts the NAS, saves and signs in a server entry, mounts external storage with
 * reported free space, starts and binds TransferService, then initialises TransferManager and
 * waits until it holds the service. tearDown takes these down and clears the singletons again so
 * the next test builds them on its own application. Most tests act on the app and then poll with
 * waitFor, which runs due main looper work and sleeps in real time, until a file shows up on the
 * NAS or device or a screen lists an item. CameraRoll and Gallery are content providers registered
 * under the media authority to answer MediaStore queries.
 */
package com.zendavel.qsync.transferstatus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.zendavel.qsync.serverlogin.ServerLoginActivityTest;
import com.zendavel.qsync.AppTestRunner;
import com.zendavel.qsync.R;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.common.ServerRuntimeDataManager;
import com.zendavel.qsync.common.SystemConfig;
import com.zendavel.qsync.common.component.FolderInfo;
import com.zendavel.qsync.nasfilelist.FileOperateManager;
import com.zendavel.qsync.nasfilelist.FolderSyncManager;
import com.zendavel.qsync.nasfilelist.UploadFilesActivity;
import com.zendavel.qsync.nasfilelist.UploadPhotoGalleryActivity;
import com.zendavel.qsync.qsync.QsyncService;
import com.zendavel.qsync.qsync.QsyncUploadTask;
import com.zendavel.qsync.qsync.QsyncUploadTaskManager;
import com.zendavel.qsync.service.QfileDownloadTask;
import com.zendavel.qsync.service.QfileTaskResult;
import com.zendavel.qsync.service.DownloadDatabaseManager;
import com.zendavel.qsync.service.DownloadService;
import com.zendavel.qsync.service.QfileUploadTask;
import com.zendavel.qsync.service.UploadDatabaseManager;
import com.zendavel.qsync.service.UploadService;
import com.zendavel.qsync.stubnas.StubNas;
import com.zendavel.qsync.uploadfile.PhotoGalleryActivity;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/** The transfer jobs through TransferManager and TransferService, against the stub NAS. */
@RunWith(AppTestRunner.class)
public class TransferJobsTest {

    /**
     * A fresh folder for each test, holding the users file, the NAS data and local files to
     * upload.
     */
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    private StubNas mNas;
    /**
     * Root of the NAS's files on disk: Public/x there is /Public/x on the NAS, and the account's
     * home is under homes/alice. Tests write here to change the NAS and read here to check
     * uploads.
     */
    private File mNasData;
    private Context mContext;
    private QCL_Server mServer;
    /**
     * Kept so tearDown can destroy the service setUp created.
     */
    private ServiceController<TransferService> mServiceController;
    /**
     * Acquired in setUp; folder sync is the test that passes it on.
     */
    private QCL_Session mSession;

    @Before
    public void setUp() throws Exception {
        // earlier test classes leave these singletons on their own application
        forgetManagers();
        File users = mTmp.newFile("users.properties");
        // A single account this time.
        Files.write(users.toPath(), "alice=admin,secret\n".getBytes(StandardCharsets.UTF_8));
        mNasData = mTmp.newFolder("nas");
        mNas = new StubNas(mNasData, users);
        int port = mNas.start(0);
        mContext = RuntimeEnvironment.getApplication();

        // Saved with the same helper the login screen tests use, pointing at this test's NAS port.
        mServer = ServerLoginActivityTest.saveServer(mContext, "Stub NAS", "alice", "secret", port, false);

        // unbinding tells no ServiceConnection on a device (only a crashed service does)
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        // Downloads and offline copies go to external storage, which needs the write permission
        // granted and the storage reported mounted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // room on the storage of the offline folder
        ShadowStatFs.registerStats(new File(SystemConfig.getOfflineFileDestPath(mContext)), 1 << 20, 1 << 19, 1 << 19);
        // the service as startService + bindService reach it (onStartCommand brings up the managers)
        mServiceController = Robolectric.buildService(TransferService.class).create();
        TransferService service = mServiceController.get();
        // Registered before startCommand, so anything binding TransferService while it starts
        // reaches this same instance.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(mContext, TransferService.class), service.onBind(new Intent(mContext, TransferService.class)));
        // Delivers the start command with flags 0 and start id 1.
        mServiceController.startCommand(0, 1);
        TransferManager.initialize(mContext, mServer);
        // The binding completes through the main looper, so waitFor runs it until the manager
        // holds the service; a timeout here fails setUp.
        waitFor("the transfer service is bound", () -> TransferManager.getInstance().getTransferService() != null);
        // signed in as ServerLoginActivity.doLogin does: the NAS ids kept, the server the logged-in one
        mSession = QBW_SessionManager.getSingletonObject().acquireSession(mServer, new QBW_CommandResultController());
        ServerRuntimeDataManager.getServerController().updateServer(mServer.getUniqueID(), mServer);
        // Sets the signed-in server on the sync file manager, as a login would.
        SyncFileManager.getInstance(mContext).setLoginServer(mServer);
    }

    @After
    public void tearDown() throws Exception {
        // The NAS is stopped last, after the app parts that talk to it.
        TransferManager.deInitialize();
        mServiceController.destroy();
        FolderSyncManager.getInstance(mContext).stopProcessQsyncLog();
        mNas.stop();
        // the managers keep this test's application: the next test starts them anew
        forgetManagers();
    }

    /**
     * Nulls each singleton's static instance field, so its next getInstance builds a new one on
     * the current application. The field names must match each class's own field, or
     * getDeclaredField throws NoSuchFieldException.
     */
    public static void forgetManagers() throws Exception {
        forget(com.zendavel.qsync.common.broadcastreceiver.BatteryMonitorReceiver.class, "sInstance");
        forget(FolderSyncManager.class, "ourInstance");
        forget(SyncFileManager.class, "sInstance");
        forget(SyncProcessHelper.class, "sInstance");
        forget(SyncFileConflictPolicy.class, "sInstance");
        forget(FileOperateManager.class, "ourInstance");
        forget(DetectFileChange.class, "sInstance");
    }

    /**
     * A null owner in set works only because the field is static.
     */
    private static void forget(Class<?> singleton, String field) throws Exception {
        Field instance = singleton.getDeclaredField(field);
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Runs the main looper until condition holds, for up to 30 s. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // 300 rounds, each running the main looper's due tasks and then sleeping 100 ms: the 30 s
        // counts only the sleeps. idle does not move simulated time on, so delayed messages stay
        // pending unless the condition waits out real work elsewhere.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out: " + what);
    }

    private static void browse(String... folders) {
        // One FolderInfo per argument, in order, set as the app's current folder path, which
        // uploads and downloads based on the current folder read from CommonResource.
        LinkedList<FolderInfo> path = new LinkedList<>();
        for (String folder : folders) {
            path.add(new FolderInfo(folder));
        }
        CommonResource.setCurrentFolderPath(path);
    }

    /** Files picked on the device go into the NAS folder being browsed, and show as finished in the upload centre. */
    @Test
    public void uploadFromDevice() throws Exception {
        byte[] data = new byte[300 * 1024];
        // Seeded random data, so every run uploads the same 307200 bytes.
        new Random(1).nextBytes(data);
        File local = new File(Environment.getExternalStorageDirectory(), "report.bin");
        local.getParentFile().mkdirs();
        Files.write(local.toPath(), data);
        browse("/Public/");

        UploadFilesActivity activity = Robolectric.buildActivity(UploadFilesActivity.class,
                new Intent(mContext, UploadFilesActivity.class).putExtra("server", mServer)).setup().get();
        ListView list = activity.findViewById(R.id.listView_files);
        int row = -1;
        // The adapter's items are file names; the last row named report.bin is the one clicked.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("report.bin".equals(list.getAdapter().getItem(i))) {
                row = i;
            }
        }
        list.performItemClick(null, row, row);
        activity.findViewById(R.id.button_upload).performClick();

        File onNas = new File(mNasData, "Public/report.bin");
        // Checks the length first so a file still being written is not compared yet.
        waitFor("the upload", () -> onNas.isFile() && onNas.length() == data.length);
        assertArrayEquals(data, Files.readAllBytes(onNas.toPath()));

        // the upload centre lists it among the finished items
        waitFor("the upload to finish", () -> TransferManager.getInstance().getRunningTransferTask(TransferStatusDefineValue.TypeCode.TYPE_UPLOAD) == 0);
        // Center type 1 opens the upload centre, the list the comment above looks in.
        TransferStatusCenterActivity center = Robolectric.buildActivity(TransferStatusCenterActivity.class,
                new Intent(mContext, TransferStatusCenterActivity.class).putExtra("server", mServer)
                        .putExtra(TransferStatusCenterActivity.INTENT_CENTER_TYPE, 1)).setup().get();
        ListView rows = center.findViewById(R.id.listView_commonlist);
        waitFor("the finished upload listed", () -> {
            for (int i = 0; i < rows.getAdapter().getCount(); i++) {
                QCL_FileItem listed = (QCL_FileItem) rows.getAdapter().getItem(i);
                // 2 is the transfer status the test expects on a finished row.
                if ("report.bin".equals(listed.getName()) && listed.getTransferStatus() == 2) {
                    return true;
                }
            }
            return false;
        });
        // The completed count comes back as a string.
        assertEquals("1", TransferManager.getInstance().getTransferCompletedCount(TransferStatusDefineValue.TypeCode.TYPE_UPLOAD));
    }

    /** A download waiting in the queue, recorded as TransferProcess.addItem records it. */
    private void recordQueuedDownload(String name) {
        QCL_FileItem item = new QCL_FileItem();
        item.setName(name);
        item.setTargetPath("/Public/");
        // false selects the plain download folder for /Public/; the offline tests pass true.
        item.setDownloadDestPath(CommonResource.getDownloadDestFolderPath(mContext, "/Public/", mServer, false));
        // Only the status record is written; nothing calls addTransferItem here, so the centres
        // have to find the item from this record.
        TransferManager.getInstance().updateTransferStatusToDb(item, mServer, TransferStatusDefineValue.TypeCode.TYPE_DOWNLOAD, TransferTaskParam.SyncType.NOT_SYNC);
    }

    private static boolean listed(ListView rows, String name) {
        // A missing adapter counts as an empty list, so this can be polled before the screen sets
        // one.
        for (int i = 0; rows.getAdapter() != null && i < rows.getAdapter().getCount(); i++) {
            if (name.equals(((QCL_FileItem) rows.getAdapter().getItem(i)).getName())) {
                return true;
            }
        }
        return false;
    }

    /** A download queued while the download centre is open shows up in its list. */
    @Test
    public void downloadCentreListsDownloadQueuedWhileOpen() throws Exception {
        recordQueuedDownload("first.bin");
        TransferStatusCenterActivity center = Robolectric.buildActivity(TransferStatusCenterActivity.class,
                new Intent(mContext, TransferStatusCenterActivity.class).putExtra("server", mServer)
                        .putExtra(TransferStatusCenterActivity.INTENT_CENTER_TYPE, TransferStatusCenterActivity.CENTER_TYPE_DOWNLOAD)).setup().get();
        ListView rows = center.findViewById(R.id.listView_commonlist);
        // Listed as soon as the centre loads.
        waitFor("the first download listed", () -> listed(rows, "first.bin"));

        // Recorded after the centre is open, so it must pick up items added while it is showing,
        // not only on creation.
        recordQueuedDownload("second.bin");
        waitFor("the download queued later listed", () -> listed(rows, "second.bin"));
    }

    /** The older download centre lists a queued download too. */
    @Test
    public void olderDownloadCentreListsQueuedDownload() throws Exception {
        recordQueuedDownload("first.bin");
        // Same record as above, shown by the older download centre.
        DownloadCenterActivity center = Robolectric.buildActivity(DownloadCenterActivity.class,
                new Intent(mContext, DownloadCenterActivity.class).putExtra("server", mServer)).setup().get();
        ListView rows = center.findViewById(R.id.listView_commonlist);
        waitFor("the download listed", () -> listed(rows, "first.bin"));
    }

    /** The older upload centre lists a queued upload. */
    @Test
    public void olderUploadCentreListsQueuedUpload() throws Exception {
        QCL_FileItem item = new QCL_FileItem();
        item.setName("photo.jpg");
        item.setTargetPath("/Public/");
        // A plain upload record, with no download path set.
        TransferManager.getInstance().updateTransferStatusToDb(item, mServer, TransferStatusDefineValue.TypeCode.TYPE_UPLOAD, TransferTaskParam.SyncType.NOT_SYNC);
        UploadCenterActivity center = Robolectric.buildActivity(UploadCenterActivity.class,
                new Intent(mContext, UploadCenterActivity.class).putExtra("server", mServer)).setup().get();
        ListView rows = center.findViewById(R.id.listView_commonlist);
        waitFor("the upload listed", () -> listed(rows, "photo.jpg"));
    }

    /** The older offline upload centre lists a queued offline upload. */
    @Test
    public void olderOfflineUploadCentreListsQueuedUpload() throws Exception {
        QCL_FileItem item = new QCL_FileItem();
        item.setName("notes.txt");
        item.setTargetPath("/Public/");
        // Recorded as a sync upload of the OFFLINE_BROWSE kind, the pair the offline upload centre
        // is expected to list.
        TransferManager.getInstance().updateTransferStatusToDb(item, mServer, TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD, TransferTaskParam.SyncType.OFFLINE_BROWSE);
        OfflineUploadCenterActivity center = Robolectric.buildActivity(OfflineUploadCenterActivity.class,
                new Intent(mContext, OfflineUploadCenterActivity.class).putExtra("server", mServer)).setup().get();
        ListView rows = center.findViewById(R.id.listView_commonlist);
        waitFor("the upload listed", () -> listed(rows, "notes.txt"));
    }

    /** The older offline download centre lists a queued offline download. */
    @Test
    public void olderOfflineDownloadCentreListsQueuedDownload() throws Exception {
        QCL_FileItem item = new QCL_FileItem();
        item.setName("plan.pdf");
        item.setTargetPath("/Public/");
        // Recorded as a sync download of the OFFLINE_BROWSE kind, for the offline download centre.
        TransferManager.getInstance().updateTransferStatusToDb(item, mServer, TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD, TransferTaskParam.SyncType.OFFLINE_BROWSE);
        OfflineDownloadCenterActivity center = Robolectric.buildActivity(OfflineDownloadCenterActivity.class,
                new Intent(mContext, OfflineDownloadCenterActivity.class).putExtra("server", mServer)).setup().get();
        ListView rows = center.findViewById(R.id.listView_commonlist);
        waitFor("the download listed", () -> listed(rows, "plan.pdf"));
    }

    /** A NAS file is downloaded into the download folder, resuming a partial copy. */
    @Test
    public void downloadResumesPartialFile() throws Exception {
        byte[] data = new byte[200 * 1024];
        // 204800 seeded random bytes placed in the NAS folder /Public/.
        new Random(2).nextBytes(data);
        Files.write(new File(mNasData, "Public/movie.bin").toPath(), data);
        browse("/Public/");

        QCL_FileItem item = new QCL_FileItem();
        item.setName("movie.bin");
        item.setSize(String.valueOf(data.length));
        // as NasFileListFragment.doDownloadFile queues it
        item.setTargetPathAndDisplayPath(CommonResource.getCurrentFolderPath(), CommonResource.getCurrentFolderDisplayPath());
        // The download folder for the item's target path, which browse made /Public/.
        String dest = CommonResource.getDownloadDestFolderPath(mContext, item.getTargetPath(), mServer, false);
        item.setDownloadDestPath(dest);
        // half of it came down before
        File partial = new File(SyncUtils.getDownloadTempPath(dest, "movie.bin"));
        partial.getParentFile().mkdirs();
        // Exactly the first 102400 bytes, so the download must add the other 102400; the final
        // compare catches any gap or overlap.
        Files.write(partial.toPath(), Arrays.copyOf(data, data.length / 2));

        // Queued through TransferManager with the action name and DOWNLOAD action that the file
        // list's download uses.
        TransferManager.getInstance().addTransferItem(TransferStatusDefineValue.TypeCode.TYPE_DOWNLOAD, new TransferTaskParam("doDownloadFile",
                TransferStatusDefineValue.ActionTodo.DOWNLOAD, mServer, item, item.getTargetPath(), TransferTaskParam.SyncType.NOT_SYNC));

        File done = new File(dest, "movie.bin");
        // Waits only until the file exists; the byte compare after it relies on the finished file
        // appearing whole.
        waitFor("the download", done::isFile);
        assertArrayEquals(data, Files.readAllBytes(done.toPath()));
        // The partial file is gone once the download is done.
        assertFalse(partial.exists());
    }

    /** A NAS file made available offline is kept locally and refreshed when it changes on the NAS. */
    @Test
    public void offlineFileIsKeptAndRefreshed() throws Exception {
        File onNas = new File(mNasData, "Public/notes.txt");
        Files.write(onNas.toPath(), "first".getBytes(StandardCharsets.UTF_8));
        browse("/Public/");
        QCL_FileItem item = new QCL_FileItem();
        item.setName("notes.txt");
        // 5 bytes, the length of "first".
        item.setSize(String.valueOf(onNas.length()));
        item.setServerUniqueId(mServer.getUniqueID());
        SyncFileManager syncFileManager = SyncFileManager.getInstance(mContext);

        // Made available offline through the sync file manager as the file list screen would ask
        // for it.
        syncFileManager.doOfflineBrowsing(false, "NasFileListFragment2", mServer, "/Public/", item, true);

        // true selects the offline copy folder for /Public/ rather than the plain download folder.
        File local = new File(CommonResource.getDownloadDestFolderPath(mContext, "/Public/", mServer, true), "notes.txt");
        // Waits for the 5-byte copy and for no sync download still running, so the change below
        // does not race the first download.
        waitFor("the offline copy", () -> local.isFile() && local.length() == 5
                && TransferManager.getInstance().getRunningTransferTask(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD) == 0);

        // changed on the NAS, then the offline files are updated from it
        Files.write(onNas.toPath(), "second version".getBytes(StandardCharsets.UTF_8));
        // A minute ahead, so the NAS file reads as newer than the local copy even when both writes
        // fall in the same second.
        onNas.setLastModified(System.currentTimeMillis() + 60000);
        // Nothing else in the test asks for the refresh: it has to follow this change of the
        // update interval.
        syncFileManager.setAutoSyncUpdateInterval(65244);
        // 14 bytes, the length of "second version", with no sync download still running.
        waitFor("the refreshed copy", () -> local.isFile() && local.length() == 14
                && TransferManager.getInstance().getRunningTransferTask(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD) == 0);
        assertEquals("second version", new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8));
    }

    /** Another device of the user copies a file into the sync folder on the NAS. */
    private void copyOnNasFromAnotherDevice(String sourceFolder, String name, String destFolder) throws Exception {
        // Reaches the NAS over plain HTTP as another client would, signed in as the same account.
        String base = "http://127.0.0.1:" + mNas.getPort() + "/cgi-bin/filemanager/";
        // The login takes the password Base64-encoded in the pwd parameter.
        String pwd = Base64.getEncoder().encodeToString("secret".getBytes(StandardCharsets.UTF_8));
        String login;
        try (InputStream in = new URL(base + "wfm2Login.cgi?user=alice&qbox_computer=Desktop&pwd=" + pwd).openStream()) {
            login = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Takes the sid string value out of the JSON login reply with a regular expression rather
        // than a parser.
        String sid = login.replaceAll(".*\"sid\"\\s*:\\s*\"([^\"]+)\".*", "$1");
        // Copies sourceFolder/name into destFolder; the values go into the URL unencoded, so they
        // must need no escaping.
        try (InputStream in = new URL(base + "utilRequest.cgi?func=copy&sid=" + sid + "&source_path=" + sourceFolder
                + "&source_file=" + name + "&dest_path=" + destFolder + "&mode=0").openStream()) {
            // The reply is read only so the request runs to its end.
            in.readAllBytes();
        }
    }

    /** Two-way folder sync brings a file added to the NAS sync folder elsewhere, found in the NAS sync log. */
    @Test
    public void folderSyncPicksUpNasChangeFromSyncLog() throws Exception {
        // On disk this is /home/.Qsync/Mobile on the NAS, the folder the copy below writes into.
        new File(mNasData, "homes/alice/.Qsync/Mobile").mkdirs();
        Files.write(new File(mNasData, "Public/plan.txt").toPath(), "plan from the desktop".getBytes(StandardCharsets.UTF_8));
        File localFolder = new File(Environment.getExternalStorageDirectory(), "QsyncFolder");
        localFolder.mkdirs();
        // The local sync folder needs reported free space as well.
        ShadowStatFs.registerStats(localFolder, 1 << 20, 1 << 19, 1 << 19);
        SyncFileManager syncFileManager = SyncFileManager.getInstance(mContext);

        // The local folder is passed with a trailing slash; enabling must succeed.
        assertTrue(syncFileManager.enableFolderSync(mContext, mSession, localFolder.getAbsolutePath() + "/"));
        // The first full scan counts as done once the app sets folder_sync_init_scan_ok in its
        // qsync_preferences.
        waitFor("the first sync", () -> mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getBoolean("folder_sync_init_scan_ok", false));

        // Copied on the NAS after the first sync is over, so the file can reach the device only
        // through the sync log.
        copyOnNasFromAnotherDevice("/Public", "plan.txt", "/home/.Qsync/Mobile");
        waitFor("the copy on the NAS", () -> new File(mNasData, "homes/alice/.Qsync/Mobile/plan.txt").isFile());
        // as the folder sync screen's refresh asks for the NAS changes
        FolderSyncManager.getInstance(mContext).getQsyncLogByCgi(null, null);
        File synced = new File(localFolder, "plan.txt");
        // 21 bytes, the length of "plan from the desktop".
        waitFor("the NAS change synced", () -> synced.isFile() && synced.length() == 21);
        assertEquals("plan from the desktop", new String(Files.readAllBytes(synced.toPath()), StandardCharsets.UTF_8));
    }

    /** An offline folder renamed on the NAS to a name with "$" has its offline copy moved to the new name. */
    @Test
    public void offlineFolderRenamedWithDollarKeepsItsLocalCopy() throws Exception {
        QCL_FileItem folder = new QCL_FileItem();
        folder.setType(CommonResource.FOLDER_TYPE);
        folder.setTargetPath("/Public/Docs/");
        // Registered as an offline-browse folder, so the rename has a record of it to act on.
        SyncProcessHelper.getInstance(mContext).insertFileItemIntoDb(mContext, mServer, folder,
                TransferTaskParam.SyncType.OFFLINE_BROWSE, TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD);
        // The offline copy folder of /Public/Docs/, given one file.
        File docs = new File(CommonResource.getDownloadDestFolderPath(mContext, "/Public/Docs/", mServer, true));
        docs.mkdirs();
        Files.write(new File(docs, "notes.txt").toPath(), "offline".getBytes(StandardCharsets.UTF_8));

        // Renames Docs under /Public/ to a name with "$", which is special in Java regex
        // replacement text.
        SyncFileManager.getInstance(mContext).renameOfflineFolder("/Public/", "Docs", "Costs $5", mServer);

        // The file must be found in a sibling folder of exactly that name.
        assertTrue(new File(docs.getParentFile(), "Costs $5/notes.txt").isFile());
    }

    /** A folder listing as older Android writes it, with a "total" line under each folder, reports only the added file. */
    @Test
    public void folderListingWithTotalLinesReportsOnlyTheAddedFile() throws Exception {
        DetectFileChange detect = DetectFileChange.getInstance(mContext);
        String dir = new File(Environment.getExternalStorageDirectory(), "QsyncFolder").getAbsolutePath();
        // ls -l style lines: permissions, links, owner, group, a size of 5, date, time and name.
        String a = "-rw-rw---- 1 u0_a1 sdcard_rw 5 2024-01-01 10:00 a.txt\n";
        String b = "-rw-rw---- 1 u0_a1 sdcard_rw 5 2024-01-01 10:05 b.txt\n";
        File before = new File(detect.getResultPath(DetectFileChange.SYNC_DIR, DetectFileChange.BEFORE_RESULT_PATH));
        before.getParentFile().mkdirs();
        // The earlier listing: a.txt in the folder plus an empty sub folder, each folder heading
        // followed by its total line.
        Files.write(before.toPath(), (dir + ":\ntotal 8\n" + a + dir + "/sub:\ntotal 0\n").getBytes(StandardCharsets.UTF_8));
        // The current listing: the same with b.txt added.
        Files.write(new File(detect.getResultPath(DetectFileChange.SYNC_DIR, DetectFileChange.CURRENT_RESULT_PATH)).toPath(),
                (dir + ":\ntotal 8\n" + a + b + dir + "/sub:\ntotal 0\n").getBytes(StandardCharsets.UTF_8));
        Set<String> added = new HashSet<>();
        Set<String> deleted = new HashSet<>();
        // Compared by time and size; only the added and deleted callbacks collect anything.
        detect.doCompare(DetectFileChange.CompareType.BY_TIME_AND_SIZE, null, DetectFileChange.SYNC_DIR, "", new DetectFileChange.IDetectFileChangeListener() {
            public void onFileAdded(Set<String> set, Hashtable<String, String> fileList) { added.addAll(set); }
            public void onFileDeleted(Set<String> set, Hashtable<String, String> fileList) { deleted.addAll(set); }
            public void onFileModified(Set<String> set, Hashtable<String, String> timeList, Hashtable<String, String> sizeList) { }
            public void onFileIdentical(Set<String> set, Hashtable<String, String> timeList, Hashtable<String, String> timeStamp, Hashtable<String, String> sizeList, Hashtable<String, String> keepFileTimeList) { }
            public void onFileUpload(Set<String> set, Hashtable<String, String> fileList) { }
        });
        // Exactly b.txt's full path added and nothing deleted: the headings and total lines are
        // not taken as files.
        assertEquals(Collections.singleton(dir + "/b.txt"), added);
        assertEquals(Collections.emptySet(), deleted);
    }

    /** The device's media table: its newest camera photo, with id sPhotoId, in the external images. */
    public static class CameraRoll extends ContentProvider {
        /**
         * Path of the single photo to report; while null, every query gets an empty cursor.
         */
        static String sPhotoPath;
        /**
         * Id of that photo, which the single-item uri must carry to match.
         */
        static int sPhotoId = 1;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only the _id and _data columns, whatever projection is asked for.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "_data"});
            String images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getPath();
            // Answers the whole external images table and that photo's own uri, images/id; any
            // other uri gets an empty cursor.
            if (sPhotoPath != null && (uri.getPath().equals(images) || uri.getPath().equals(images + "/" + sPhotoId))) {
                cursor.addRow(new Object[]{sPhotoId, sPhotoPath});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes are not supported: insert returns null, and delete and update report 0 rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The device's DCIM photos, with their ids 1, 2 ... and dates, for the gallery; no videos. */
    public static class Gallery extends CameraRoll {
        /**
         * Photo paths, listed with ids 1, 2, ... in array order.
         */
        static String[] sPaths = new String[0];
        /**
         * A latch of count 0, so await returns at once: the state queries run in by default.
         */
        static final CountDownLatch sRead = new CountDownLatch(0);
        /**
         * The latch each query waits on; a test swaps in a latch of 1 to hold queries until it
         * counts down, then puts sRead back.
         */
        static CountDownLatch sHeld = sRead;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            try {
                sHeld.await();
            } catch (InterruptedException e) {
                // query cannot throw checked exceptions, so an interrupt is rethrown unchecked.
                throw new IllegalStateException(e);
            }
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "_data", "date_modified"});
            // Rows only for the external images table; date_modified runs 1000, 1001, ... so later
            // paths are newer.
            for (int i = 0; uri.getPath().equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getPath()) && i < sPaths.length; i++) {
                cursor.addRow(new Object[]{i + 1, sPaths[i], 1000 + i});
            }
            return cursor;
        }
    }

    /** Opens the upload gallery on two new DCIM photos and waits until they are listed. */
    private PhotoGalleryActivity openGallery() throws Exception {
        // Two photos, IMG_0200.jpg and IMG_0201.jpg, holding "photo 0" and "photo 1".
        Gallery.sPaths = new String[2];
        for (int i = 0; i < 2; i++) {
            File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/IMG_020" + i + ".jpg");
            photo.getParentFile().mkdirs();
            Files.write(photo.toPath(), ("photo " + i).getBytes(StandardCharsets.UTF_8));
            Gallery.sPaths[i] = photo.getAbsolutePath();
        }
        // Registered under the media authority so the gallery's MediaStore queries reach Gallery.
        ShadowContentResolver.registerProviderInternal("media", Robolectric.setupContentProvider(Gallery.class));
        // Uploads picked here would go to /Public/.
        browse("/Public/");
        return Robolectric.buildActivity(UploadPhotoGalleryActivity.class,
                new Intent(mContext, UploadPhotoGalleryActivity.class).putExtra("server", mServer)).setup().get();
    }

    /**
     * Reads a field declared on type itself from owner, or a static one when owner is null.
     */
    private static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** A gallery cell bound again to a photo whose thumbnail is cached keeps it when the load it started for another photo ends late. */
    @Test
    public void galleryCellKeepsCachedThumbnailOverLateLoad() throws Exception {
        PhotoGalleryActivity gallery = openGallery();
        GridView grid = gallery.findViewById(R.id.PhotoListGridView);
        waitFor("the photos listed", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        BaseAdapter adapter = (BaseAdapter) grid.getAdapter();
        // The adapter's list of thumbnail loads still running; empty means every load has ended.
        List<?> loading = (List<?>) field(adapter.getClass(), adapter, "mLoadingTaskList");
        Bitmap second = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        // Thumbnail loads now return this 2×2 bitmap.
        ShadowMediaStore.setStubBitmapForThumbnails(second);
        // Binding position 1 to a new cell starts the load of the second photo.
        View cell = adapter.getView(1, null, grid);
        // The gallery's bitmapList holds the 2×2 bitmap under key 1 once that load ends.
        waitFor("the second thumbnail", () -> loading.isEmpty() && ((Map<?, ?>) field(PhotoGalleryActivity.class, gallery, "bitmapList")).get(1) == second);

        // Any load from here on returns a 3×3 bitmap, told apart from the cached one by identity.
        ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888));
        // The cell is bound to position 0, starting a load of the first photo, then straight back
        // to position 1, which is cached.
        adapter.getView(0, cell, grid);
        adapter.getView(1, cell, grid);
        // Waits for the first photo's load, started for the cell's earlier binding, to end.
        waitFor("the first thumbnail", () -> loading.isEmpty());
        ImageView image = cell.findViewById(R.id.ItemImage);
        // The cell still shows the cached 2×2 bitmap rather than the one from the late load.
        assertSame(second, ((BitmapDrawable) image.getDrawable()).getBitmap());
    }

    /** A gallery turned while it still reads the photos lists them all, and select all ticks each one. */
    @Test
    public void galleryTurnedWhileLoadingSelectsEveryPhoto() throws Exception {
        // Holds every media query until the finally block, so the turn happens while the photos
        // are still being read.
        Gallery.sHeld = new CountDownLatch(1);
        PhotoGalleryActivity gallery;
        try {
            gallery = openGallery();
            Configuration turned = new Configuration(gallery.getResources().getConfiguration());
            turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
            // Called directly, so the activity is turned without being recreated.
            gallery.onConfigurationChanged(turned);
            // Runs the turn's main looper work while the query is still held.
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Releases the held query and restores the open latch even if openGallery throws, so
            // later queries never block.
            Gallery.sHeld.countDown();
            Gallery.sHeld = Gallery.sRead;
        }
        GridView grid = gallery.findViewById(R.id.PhotoListGridView);
        waitFor("the photos listed", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        gallery.findViewById(R.id.btn_SelectAll).performClick();
        for (int i = 0; i < 2; i++) {
            // getView with a null convert view builds a new row, so each check reads that photo's
            // state from the adapter, not from a recycled cell.
            assertTrue(((CheckBox) grid.getAdapter().getView(i, null, grid).findViewById(R.id.gallery_checkbox)).isChecked());
        }
    }

    /** With auto upload set up for the NAS, the service (started at boot) uploads a photo taken with the camera to the auto upload folder. */
    @Test
    public void autoUploadSendsNewCameraPhoto() throws Exception {
        // No photo yet: the camera roll reads empty until the test takes one.
        CameraRoll.sPhotoPath = null;
        ShadowContentResolver.registerProviderInternal("media", Robolectric.setupContentProvider(CameraRoll.class));
        // as UploadFolderSelectorActivity and ChoosePhotoAutoUploadServer leave it
        mServer.setEnableAutoUpload(true);
        mServer.setPhotoAutoUploadPath("/home/.Qsync/Camera Uploads");
        QBW_ServerController controller = ServerRuntimeDataManager.getServerController();
        controller.updateServer(mServer.getUniqueID(), mServer);
        // Sets this entry as the server that auto upload goes to, by its id.
        controller.setQsyncServerByServerID(mServer.getUniqueID());
        // the phone starts: the boot receiver starts the auto upload service
        mContext.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs the receiver for the broadcast, which records any started service.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // Skips other started services until QsyncService; null means the broadcast never started
        // it.
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (started != null && !QsyncService.class.getName().equals(started.getComponent().getClassName()));
        assertNotNull("auto upload not started", started);
        // Robolectric records started services without running them, so the test builds
        // QsyncService from the recorded intent and delivers its start command.
        ServiceController<QsyncService> qsync = Robolectric.buildService(QsyncService.class, started).create().startCommand(0, 1);
        try {
            // The service is watching once a content observer is registered on the external images
            // uri.
            waitFor("the camera roll watched", () -> !shadowOf(mContext.getContentResolver())
                    .getContentObservers(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).isEmpty());
            // a photo is taken
            File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/IMG_0001.jpg");
            photo.getParentFile().mkdirs();
            Files.write(photo.toPath(), "a camera photo".getBytes(StandardCharsets.UTF_8));
            CameraRoll.sPhotoPath = photo.getAbsolutePath();
            // Notified through the service's resolver, as the media store would after a capture.
            qsync.get().getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);

            // named by the time it was taken (photo_upload_use_original_filename is off)
            File uploads = new File(mNasData, "homes/alice/.Qsync/Camera Uploads");
            // One file of 14 bytes, the length of "a camera photo"; its name is not known ahead,
            // so only the .jpg ending is checked.
            waitFor("the photo uploaded", () -> uploads.list() != null && uploads.list().length == 1 && uploads.listFiles()[0].length() == 14);
            assertEquals("a camera photo", new String(Files.readAllBytes(uploads.listFiles()[0].toPath()), StandardCharsets.UTF_8));
            assertTrue(uploads.list()[0].endsWith(".jpg"));
        } finally {
            // Destroyed in finally so a failed wait does not leave the service running into later
            // tests.
            qsync.destroy();
        }
    }

    /** Three photos taken in the same second are all kept on the NAS, each under its own name. */
    @Test
    public void autoUploadKeepsPhotosOfTheSameSecond() throws Exception {
        // Starts with no handler thread left by an earlier QsyncService.
        forgetAutoUploadThread();
        CameraRoll.sPhotoPath = null;
        CameraRoll.sPhotoId = 1;
        ShadowContentResolver.registerProviderInternal("media", Robolectric.setupContentProvider(CameraRoll.class));
        mServer.setEnableAutoUpload(true);
        mServer.setPhotoAutoUploadPath("/home/.Qsync/Camera Uploads");
        QBW_ServerController controller = ServerRuntimeDataManager.getServerController();
        controller.updateServer(mServer.getUniqueID(), mServer);
        controller.setQsyncServerByServerID(mServer.getUniqueID());
        // Started directly this time, not through the boot broadcast.
        ServiceController<QsyncService> qsync = Robolectric.buildService(QsyncService.class).create().startCommand(0, 1);
        try {
            waitFor("the camera roll watched", () -> !shadowOf(mContext.getContentResolver())
                    .getContentObservers(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).isEmpty());
            File uploads = new File(mNasData, "homes/alice/.Qsync/Camera Uploads");
            // Now cut to whole seconds, minus 86400000 ms (one day), so all three photos share the
            // same modification second in the past.
            long taken = System.currentTimeMillis() / 1000 * 1000 - 86400000L;
            for (int i = 1; i <= 3; i++) {
                File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/IMG_010" + i + ".jpg");
                photo.getParentFile().mkdirs();
                Files.write(photo.toPath(), ("burst photo " + i).getBytes(StandardCharsets.UTF_8));
                photo.setLastModified(taken);
                // Each photo gets its own id, so the single-item uri matches only the newest one.
                CameraRoll.sPhotoId = i;
                CameraRoll.sPhotoPath = photo.getAbsolutePath();
                qsync.get().getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
                // An effectively final copy of i for the lambda.
                int count = i;
                // Waits until i tasks exist, all with status 1, before the next photo, so each
                // notification finds exactly one new photo.
                waitFor("photo " + i + " uploaded", () -> QsyncUploadTaskManager.getTaskList().size() == count
                        && QsyncUploadTaskManager.getTaskList().stream().allMatch(task -> task.getStatus() == 1));
            }
            Set<String> kept = new HashSet<>();
            for (File onNas : uploads.listFiles()) {
                kept.add(new String(Files.readAllBytes(onNas.toPath()), StandardCharsets.UTF_8));
            }
            // Contents are compared, not names, so three different contents show that none of the
            // three overwrote another.
            assertEquals(new HashSet<>(Arrays.asList("burst photo 1", "burst photo 2", "burst photo 3")), kept);
        } finally {
            qsync.destroy();
            // The id goes back to 1 for later tests that use the provider.
            CameraRoll.sPhotoId = 1;
            forgetAutoUploadThread();
        }
    }

    /** A camera photo the NAS refuses (a file holds the auto upload folder's name) is not shown as uploaded. */
    @Test
    public void autoUploadRefusedByTheNasFails() throws Exception {
        forgetAutoUploadThread();
        CameraRoll.sPhotoPath = null;
        ShadowContentResolver.registerProviderInternal("media", Robolectric.setupContentProvider(CameraRoll.class));
        mServer.setEnableAutoUpload(true);
        mServer.setPhotoAutoUploadPath("/home/.Qsync/Camera Uploads");
        QBW_ServerController controller = ServerRuntimeDataManager.getServerController();
        controller.updateServer(mServer.getUniqueID(), mServer);
        controller.setQsyncServerByServerID(mServer.getUniqueID());
        File uploads = new File(mNasData, "homes/alice/.Qsync/Camera Uploads");
        uploads.getParentFile().mkdirs();
        // A plain file at the auto upload folder's path, so the NAS has a file where the upload
        // expects a folder.
        Files.write(uploads.toPath(), "a file".getBytes(StandardCharsets.UTF_8));
        ServiceController<QsyncService> qsync = Robolectric.buildService(QsyncService.class).create().startCommand(0, 1);
        try {
            waitFor("the camera roll watched", () -> !shadowOf(mContext.getContentResolver())
                    .getContentObservers(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).isEmpty());
            File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/IMG_0201.jpg");
            photo.getParentFile().mkdirs();
            Files.write(photo.toPath(), "a camera photo".getBytes(StandardCharsets.UTF_8));
            CameraRoll.sPhotoPath = photo.getAbsolutePath();
            qsync.get().getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
            // Waits until the only task has left WAITING and PROCESSING, whatever it ended as,
            // then checks it ended DONE_FAILED.
            waitFor("the upload over", () -> QsyncUploadTaskManager.getTaskList().size() == 1
                    && QsyncUploadTaskManager.getTaskList().get(0).getStatus() != QsyncUploadTask.WAITING
                    && QsyncUploadTaskManager.getTaskList().get(0).getStatus() != QsyncUploadTask.PROCESSING);
            assertEquals(QsyncUploadTask.DONE_FAILED, QsyncUploadTaskManager.getTaskList().get(0).getStatus());
        } finally {
            qsync.destroy();
            forgetAutoUploadThread();
        }
    }

    /** Lets the auto upload service's static handler thread finish its teardown and forgets it, as it runs the first service instance's code. */
    private static void forgetAutoUploadThread() throws Exception {
        Field thread = QsyncService.class.getDeclaredField("mHandlerThread");
        thread.setAccessible(true);
        // The field is static, so the thread outlives a destroyed service instance.
        HandlerThread handlerThread = (HandlerThread) thread.get(null);
        if (handlerThread != null) {
            // quitSafely lets messages already due run before the thread ends; join then waits up
            // to 30 s for it.
            handlerThread.quitSafely();
            handlerThread.join(30000);
        }
        // The handler and app context are cleared too, so the next service creates its own thread
        // on its own context.
        forget(QsyncService.class, "mHandlerThread");
        forget(QsyncService.class, "mHandler");
        forget(QsyncService.class, "mAppContext");
    }

    /** A download whose file is gone from the NAS ends as failed, not as cancelled. */
    @Test
    public void downloadOfFileGoneFromTheNasFails() throws Exception {
        // No gone.txt exists under Public on the NAS.
        QCL_FileItem item = new QCL_FileItem();
        item.setName("gone.txt");
        item.setSize("5");
        item.setTargetPath("/Public/");
        item.setDownloadDestPath(CommonResource.getDownloadDestFolderPath(mContext, "/Public/", mServer, false));
        File downloads = new File(SystemConfig.getDownloadPath(mContext));
        downloads.mkdirs();
        // Free space is reported for the download folder.
        ShadowStatFs.registerStats(downloads, 1 << 20, 1 << 19, 1 << 19);
        // Run synchronously with call on the test thread, without any service.
        QfileDownloadTask task = new QfileDownloadTask();
        task.setServer(mServer);
        task.setFileItem(item);
        task.setContext(mContext);

        assertEquals(QfileTaskResult.ReturnCode.FAILED, task.call().getError());
        // 3 is the transfer status the test expects on the item after the failure.
        assertEquals(3, item.getTransferStatus());
    }

    /** A file the NAS refuses (a file holds the target folder's name) is not reported as uploaded by the plain upload tried after the chunked one. */
    @Test
    public void uploadRefusedByTheNasFails() throws Exception {
        // A file named taken in Public, so /Public/taken is a file where the upload expects a
        // folder.
        Files.write(new File(mNasData, "Public/taken").toPath(), "a file".getBytes(StandardCharsets.UTF_8));
        File local = mTmp.newFile("note.txt");
        Files.write(local.toPath(), "a note".getBytes(StandardCharsets.UTF_8));
        QCL_FileItem item = new QCL_FileItem();
        item.setName("note.txt");
        QfileUploadTask task = new QfileUploadTask();
        task.setServer(mServer);
        task.setFileItem(item);
        task.setContext(mContext);
        task.setLocalFileName(local.getPath());
        task.setRemoteFolderPath("/Public/taken");

        // The plain upload tried after the chunked one must report FAILED too.
        assertEquals(QfileTaskResult.ReturnCode.FAILED, task.call().getError());
    }

    /** The synced view row that a sync compare writes for a file not yet in the table is found again by its name. */
    @Test
    public void syncedViewRowOfNewFileIsFoundByName() throws Exception {
        QCL_FileItem item = new QCL_FileItem();
        item.setName("notes.txt");
        item.setExtention("txt");
        item.setSize("5");
        item.setTime("2020/01/02 03:04:05");
        item.setTargetPath("/Public/");
        // The process package's SyncProcessHelper built directly, not the transferstatus singleton
        // of the same name that forgetManagers clears.
        com.zendavel.qsync.process.SyncProcessHelper helper = new com.zendavel.qsync.process.SyncProcessHelper(mContext);

        helper.updateSyncedViewInfo(item, mServer);

        // Looked up by folder and name; the size "5" shows it is the row just written.
        QCL_FileItem synced = helper.getSyncedViewInfo("/Public/", "notes.txt", mServer);
        assertNotNull(synced);
        assertEquals("5", synced.getSize());
    }

    /** Lets a service's static handler threads finish (their last message stops its tasks) and forgets them, as they run the first instance's code. */
    private static void forgetServiceThreads(Class<?> service) throws Exception {
        // Each thread field has a handler field named without "Thread": mHandlerThread with
        // mHandler, mStatusHandlerThread with mStatusHandler.
        for (String name : new String[] {"mHandlerThread", "mStatusHandlerThread"}) {
            Field thread = service.getDeclaredField(name);
            thread.setAccessible(true);
            HandlerThread handlerThread = (HandlerThread) thread.get(null);
            // quitSafely lets the last due messages run; join waits up to 30 s for the thread to
            // end.
            if (handlerThread != null) {
                handlerThread.quitSafely();
                handlerThread.join(30000);
            }
            forget(service, name);
            forget(service, name.replace("Thread", ""));
        }
    }

    /** Two uploads of the same file name into two NAS folders keep a saved row each, so both come back after a restart. */
    @Test
    public void uploadServiceKeepsARowPerFolderForTheSameName() throws Exception {
        // Created but never given a start command; items are added through its own method.
        ServiceController<UploadService> controller = Robolectric.buildService(UploadService.class).create();
        for (String folder : new String[] {"A", "B"}) {
            File local = new File(mTmp.newFolder("device" + folder), "same.txt");
            Files.write(local.toPath(), folder.getBytes(StandardCharsets.UTF_8));
            QCL_FileItem item = new QCL_FileItem();
            item.setName("same.txt");
            item.setPath(local.getPath());
            // Same name, two target folders, /Public/A/ and /Public/B/, each with its own local
            // file.
            controller.get().addUploadItem(mServer, item, "/Public/" + folder + "/", true);
        }
        // Read back from the upload database while the service still exists, as a restart would
        // load it.
        ArrayList<QfileUploadTask> saved = new UploadDatabaseManager(mContext).queryAll(mContext);
        controller.destroy();
        // Ends the service's static threads so they cannot run into later tests.
        forgetServiceThreads(UploadService.class);

        Set<String> folders = new HashSet<>();
        for (QfileUploadTask task : saved) {
            folders.add(task.getFileItem().getTargetPath());
        }
        // Exactly the two folders: one saved row each, neither replacing the other.
        assertEquals(new HashSet<>(Arrays.asList("/Public/A/", "/Public/B/")), folders);
    }

    /** Two downloads of the same file name from two NAS folders keep a saved row each, so both come back after a restart. */
    @Test
    public void downloadServiceKeepsARowPerFolderForTheSameName() throws Exception {
        ServiceController<DownloadService> controller = Robolectric.buildService(DownloadService.class).create();
        for (String folder : new String[] {"A", "B"}) {
            File onNas = new File(mNasData, "Public/" + folder + "/same.txt");
            onNas.getParentFile().mkdirs();
            Files.write(onNas.toPath(), folder.getBytes(StandardCharsets.UTF_8));
            QCL_FileItem item = new QCL_FileItem();
            item.setName("same.txt");
            item.setSize("1");
            item.setDownloadDestPath(mTmp.newFolder("device" + folder).getPath() + "/");
            // Same name from /Public/A/ and /Public/B/, each into its own local folder.
            controller.get().addDownloadItem(mServer, item, "/Public/" + folder + "/", true);
        }
        ArrayList<QfileDownloadTask> saved = new DownloadDatabaseManager(mContext).queryAll(mContext);
        controller.destroy();
        forgetServiceThreads(DownloadService.class);

        Set<String> folders = new HashSet<>();
        for (QfileDownloadTask task : saved) {
            // For downloads the NAS folder is read back from the item's path.
            folders.add(task.getFileItem().getPath());
        }
        assertEquals(new HashSet<>(Arrays.asList("/Public/A/", "/Public/B/")), folders);
    }

    /** A finished item queued behind a waiting one leaves the download queue instead of being downloaded once more. */
    @Test
    public void finishedItemInTheQueueIsNotDownloadedAgain() throws Exception {
        // The download TransferProcess is reached through the service's private map by reflection.
        Field processes = TransferService.class.getDeclaredField("mTransferProcessMap");
        processes.setAccessible(true);
        Object process = ((Map<?, ?>) processes.get(TransferManager.getInstance().getTransferService())).get(TransferStatusDefineValue.TypeCode.TYPE_DOWNLOAD);
        String dest = CommonResource.getDownloadDestFolderPath(mContext, "/Public/", mServer, false);
        // both are listed before the queue's next pass
        synchronized (process) {
            for (String name : new String[] {"waiting.txt", "finished.txt"}) {
                Files.write(new File(mNasData, "Public/" + name).toPath(), name.getBytes(StandardCharsets.UTF_8));
                QCL_FileItem item = new QCL_FileItem();
                item.setName(name);
                item.setSize(String.valueOf(name.length()));
                item.setTargetPathAndDisplayPath("/Public/", "/Public/");
                item.setDownloadDestPath(dest);
                // finished.txt is queued already carrying status 2, waiting.txt with 0.
                item.setTransferStatus(name.equals("finished.txt") ? 2 : 0);
                TransferManager.getInstance().addTransferItem(TransferStatusDefineValue.TypeCode.TYPE_DOWNLOAD, new TransferTaskParam("doDownloadFile",
                        TransferStatusDefineValue.ActionTodo.DOWNLOAD, mServer, item, item.getTargetPath(), TransferTaskParam.SyncType.NOT_SYNC));
            }
        }

        // Waits until nothing is left in the download list.
        waitFor("the queue to empty", () -> TransferManager.getInstance().getTransferList(TransferStatusDefineValue.TypeCode.TYPE_DOWNLOAD).isEmpty());
        assertTrue(new File(dest, "waiting.txt").isFile());
        // The finished item left the queue without being written to the device.
        assertFalse(new File(dest, "finished.txt").exists());
    }
}
