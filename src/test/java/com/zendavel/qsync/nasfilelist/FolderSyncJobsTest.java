/*
 * Drives the app's main screen through its folder sync features against a stub NAS that serves a
 * temporary folder, and checks the results in the files on both sides and in the stored
 * preferences. setUp writes the NAS data and a device folder, starts the stub NAS, binds the
 * transfer and player services, signs in a stored server and opens NasFileListHD. tearDown stops
 * folder sync and waits for its thread before it destroys the transfer service and stops the NAS.
 * Most tests start with enableFolderSyncOnMySync, reach a page through openDrawerPage, then poll
 * with waitFor while idling the main looper, because sync work runs on other threads.
 */
package com.zendavel.qsync.nasfilelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.zendavel.qsync.transferstatus.TransferJobsTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.qsync.serverlogin.ServerLoginActivityTest;
import com.zendavel.qsync.AppTestRunner;
import com.zendavel.qsync.QsyncApplication;
import com.zendavel.qsync.R;
import com.zendavel.qsync.common.ServerRuntimeDataManager;
import com.zendavel.qsync.common.SystemConfig;
import com.zendavel.qsync.controller.AuthController;
import com.zendavel.qsync.filestation.HttpRequestConfig;
import com.zendavel.qsync.globalsettings.ChooseSDCardSubFolderDialog;
import com.zendavel.qsync.mediaplayer.PhotoPlayerActivity;
import com.zendavel.qsync.mediaplayer.component.AudioPlayerService;
import com.zendavel.qsync.preference.PreferenceActivity;
import com.zendavel.qsync.preference.PreferenceFragment;
import com.zendavel.qsync.serverlogin.ChooseSyncFolderActivity;
import com.zendavel.qsync.stubnas.StubNas;
import com.zendavel.qsync.transferstatus.SyncFileConflictPolicy;
import com.zendavel.qsync.transferstatus.SyncFileManager;
import com.zendavel.qsync.transferstatus.TransferManager;
import com.zendavel.qsync.transferstatus.TransferJobsTest;
import com.zendavel.qsync.transferstatus.TransferStatusDefineValue;
import com.zendavel.qsync.transferstatus.TransferService;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SessionManagerConfiguration;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.database.QCL_QsyncLogDatabaseManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Two-way folder sync set up from the main screen, and the pages that rest on it, against the stub NAS. */
@RunWith(AppTestRunner.class)
public class FolderSyncJobsTest {

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    private StubNas mNas;
    private File mNasData;
    /**
     * The NAS side of the sync: alice's .Qsync/Mobile folder inside the stub NAS data.
     */
    private File mMobile;
    /**
     * The device side of the sync: MySync under the shadowed external storage directory.
     */
    private File mLocal;
    private Context mContext;
    private ServiceController<TransferService> mTransfer;
    /**
     * Kept so a test can pause the main screen in its finally block.
     */
    private ActivityController<NasFileListHD> mHdController;
    private NasFileListHD mHd;
    private QCL_Server mServer;

    @Before
    public void setUp() throws Exception {
        TransferJobsTest.forgetManagers();
        File users = mTmp.newFile("users.properties");
        // The account file for the stub NAS; the user name and password match the saveServer call
        // below.
        Files.write(users.toPath(), "alice=admin,secret\n".getBytes(StandardCharsets.UTF_8));
        mNasData = mTmp.newFolder("nas");
        // The files placed here are what the NAS holds in alice's sync folder before the first
        // sync.
        mMobile = new File(mNasData, "homes/alice/.Qsync/Mobile");
        write(new File(mMobile, "fromnas1.txt"), "from nas one");
        write(new File(mMobile, "sub/fromnas2.txt"), "from nas two");
        mNas = new StubNas(mNasData, users);
        // The port start returns is the one the stored server is pointed at.
        int port = mNas.start(0);
        mContext = RuntimeEnvironment.getApplication();

        // a phone's storage: mounted, room on it, writable by the app
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
        mLocal = new File(Environment.getExternalStorageDirectory(), "MySync");
        // Two device files whose contents differ from the NAS files, so each copy can be told
        // apart on the other side.
        write(new File(mLocal, "local1.txt"), "local one");
        write(new File(mLocal, "local2.txt"), "local two!");
        // Registers StatFs figures for the storage and for the sync folder, so space queries on
        // either path report room rather than nothing.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        ShadowStatFs.registerStats(mLocal, 1 << 20, 1 << 19, 1 << 19);

        // Unbinding then does not call onServiceDisconnected in the shadow, so a screen that
        // unbinds is not told the transfer service went away.
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        mTransfer = Robolectric.buildService(TransferService.class).create();
        // Binds to TransferService are answered with this instance's binder; startCommand then
        // also runs it as a started service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(new Intent(mContext, TransferService.class),
                new ComponentName(mContext, TransferService.class), mTransfer.get().onBind(null));
        mTransfer.startCommand(0, 1);
        // The player service is set up and registered the same way, for the screens that bind to
        // it.
        AudioPlayerService player = Robolectric.setupService(AudioPlayerService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(new Intent(mContext, AudioPlayerService.class),
                new ComponentName(mContext, AudioPlayerService.class), player.onBind(null));
        // The session manager singleton has to be initialised with an AuthController before
        // acquireSession is called below.
        QBW_SessionManager.getSingletonObject().init(new QBW_SessionManagerConfiguration.Builder(mContext)
                .setAuthenticationAPI(new AuthController(mContext)).seLoginStatusListener(null).setSupportRedirect(true).build());

        QCL_Server server = mServer = ServerLoginActivityTest.saveServer(mContext, "Stub NAS", "alice", "secret", port, false);
        // signed in as the login leaves it: the NAS ids kept on the stored server
        assertNotNull(QBW_SessionManager.getSingletonObject().acquireSession(server, new QBW_CommandResultController()));
        // Writes the signed-in server back to the runtime controller, so later lookups by its
        // unique id get it.
        ServerRuntimeDataManager.getServerController().updateServer(server.getUniqueID(), server);
        // TransferManager is initialised for this server before the main screen opens; tearDown
        // de-initialises it.
        TransferManager.initialize(mContext, server);

        // the main screen, as the login opens it
        mHdController = Robolectric.buildActivity(NasFileListHD.class, new Intent(mContext, NasFileListHD.class).putExtra("server", server)).setup();
        mHd = mHdController.get();
    }

    @After
    public void tearDown() throws Exception {
        // The stop is requested first, while the services and the NAS it talks to are still up.
        SyncFileManager.getInstance(mContext).StopFolderSync(null, false);
        // the stop runs on the manager's own thread, which drops its file observers: it ends before the service goes
        for (int i = 0; i < 200 && folderSyncTaskRunning(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        TransferManager.deInitialize();
        mTransfer.destroy();
        // The sync-log processing is stopped before the NAS goes away.
        FolderSyncManager.getInstance(mContext).stopProcessQsyncLog();
        mNas.stop();
        TransferJobsTest.forgetManagers();
    }

    /** Whether the folder sync manager's own thread (start, rescan or stop) still runs: a stop asked meanwhile is refused. */
    private boolean folderSyncTaskRunning() throws Exception {
        // Reads the private mFolderSyncTaskThread by reflection; a null field means no task has
        // been started.
        Field task = SyncFileManager.class.getDeclaredField("mFolderSyncTaskThread");
        task.setAccessible(true);
        Thread thread = (Thread) task.get(SyncFileManager.getInstance(mContext));
        return thread != null && thread.isAlive();
    }

    /** Waits until the app has fetched the NAS's change log to its last entry and done what it brought (a file it replaces can't be renamed meanwhile). */
    private void waitForNasChangesDone() throws Exception {
        // The stub NAS's change log; the first tab-separated field of each line is parsed as a
        // number.
        File log = new File(mNasData, ".stubnas/synclog.tsv");
        waitFor("the NAS's changes fetched and done", () -> {
            List<String> lines = Files.readAllLines(log.toPath());
            // Done when the stored last-fetched id equals the first field of the log's last line
            // and the app's qsynclog table is empty. For example, a last line starting with 12
            // needs the preference at 12 and no queued rows.
            return prefs().getLong("folder_sync_get_current_qsync_log", 0) == Long.parseLong(lines.get(lines.size() - 1).split("\t")[0])
                    && DatabaseUtils.queryNumEntries(new QCL_QsyncLogDatabaseManager(mContext).getReadableDatabase(), "qsynclog") == 0;
        });
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        // Returns null for a missing path or a folder, so a wait can compare contents with equals
        // without throwing.
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }

    private SharedPreferences prefs() {
        // The app's preference file, which holds the sync flags, folder path and last log id these
        // tests read.
        return mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
    }

    /** The dialog on screen with this title, once it shows. */
    private AlertDialog showing(int title) throws Exception {
        return showing(mContext.getString(title));
    }

    private AlertDialog showing(String title) throws Exception {
        // A one-element array, so the lambda can pass back the dialog it found.
        AlertDialog[] found = new AlertDialog[1];
        waitFor("the dialog " + title, () -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // Only a showing AlertDialog whose title matches exactly counts; if several match,
                // the last one in the shown list is kept.
                if (dialog.isShowing() && dialog instanceof AlertDialog
                        && title.contentEquals(shadowOf((AlertDialog) dialog).getTitle())) {
                    found[0] = (AlertDialog) dialog;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Clicks the first row of the folder chooser whose FolderItem name matches, and fails the test
     * if there is none.
     */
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
        // Confirms the prompt shown after sign-in, which leads to the folder chooser.
        showing(R.string.notify_enable_folder_sync).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog chooser = showing(R.string.selectFolder);
        ListView folders = chooser.findViewById(R.id.IDLV_FOLDERS);
        // the storage, then its folder MySync
        folders.performItemClick(null, 0, 0);
        clickRow(folders, "MySync");
        // The wait needs the init-scan flag set and all four files copied to the opposite side
        // with their own contents.
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the first sync", () -> prefs().getBoolean("folder_sync_init_scan_ok", false)
                && "local one".equals(read(new File(mMobile, "local1.txt"))) && "local two!".equals(read(new File(mMobile, "local2.txt")))
                && "from nas one".equals(read(new File(mLocal, "fromnas1.txt"))) && "from nas two".equals(read(new File(mLocal, "sub/fromnas2.txt"))));
    }

    /** After folder sync is enabled on a device folder, both sides hold the files of both, and nothing else appears. */
    @Test
    public void firstSyncBringsBothSidesTogether() throws Exception {
        enableFolderSyncOnMySync();

        // The saved sync path is the folder's absolute path with a trailing slash.
        assertEquals(mLocal.getAbsolutePath() + "/", prefs().getString("folder_sync_folder_path", ""));
        // No stray folders from joined paths: no "home" inside the NAS folder, and no names made
        // by gluing "sub" or "home" onto MySync.
        assertFalse(new File(mMobile, "home").exists());
        assertFalse(new File(mLocal.getParentFile(), "MySyncsub").exists());
        assertFalse(new File(mLocal.getParentFile(), "MySynchome").exists());
    }

    /** Folders made on the device while folder sync runs, one holding a file and one empty, are made on the NAS. */
    @Test
    public void foldersMadeOnTheDeviceReachTheNas() throws Exception {
        enableFolderSyncOnMySync();
        write(new File(mLocal, "localdir/a.txt"), "a");
        // mkdir has to succeed here; the empty folder is checked separately from the folder that
        // holds a file.
        assertTrue(new File(mLocal, "emptydir").mkdir());
        waitFor("the folders on the NAS", () -> {
            // Each poll advances the main looper two seconds, so delayed upload work posted there
            // gets to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            return "a".equals(read(new File(mMobile, "localdir/a.txt"))) && new File(mMobile, "emptydir").isDirectory();
        });
    }

    /** A drawer item is tapped; the page it shows. */
    private Fragment openDrawerPage(int id) {
        // Clicks every drawer entry whose item id matches, then idles a second so the fragment
        // change is committed.
        ListView menu = mHd.findViewById(R.id.qbu_slide_menu_list);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (menu.getAdapter().getItemId(i) == id) {
                menu.performItemClick(null, i, id);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The page is whatever fragment now sits in the main container; callers cast it to the
        // type they expect.
        return mHd.getSupportFragmentManager().findFragmentById(R.id.qbu_main_container);
    }

    private static List<String> names(BaseFileListFragment page) {
        List<String> names = new ArrayList<String>();
        if (page.mFileList != null) {
            // Iterates over a copy of mFileList; a null list gives an empty result.
            for (QCL_FileItem item : new ArrayList<QCL_FileItem>(page.mFileList)) {
                names.add(item.getName());
            }
        }
        return names;
    }

    /** The row showing this name (the page's list may be newer than its rows). */
    private static View row(BaseFileListFragment page, String name) {
        RecyclerView rv = NasFileListJobsTest.findRecyclerView(page.getView());
        // The list is measured and laid out at 1080 by 1920 so the RecyclerView creates child rows
        // to search.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        View row = null;
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView title = rv.getChildAt(i).findViewById(R.id.qbu_base_item_title);
            // If several rows show the name, the last one is taken.
            if (title != null && name.contentEquals(title.getText())) row = rv.getChildAt(i);
        }
        // On failure, the message includes the page's current names.
        assertNotNull(name + " not shown in " + names(page), row);
        return row;
    }

    /** The "More" of the row showing this name is tapped; the details shown in the right drawer. */
    private View details(BaseFileListFragment page, String name) {
        // Taps the row's info button, then returns the view of the fragment in the right drawer
        // container.
        row(page, name).findViewById(R.id.qbu_base_item_info).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return mHd.getSupportFragmentManager().findFragmentById(R.id.qbu_right_drawer).getView();
    }

    /** The drawer's folder sync page lists the sync folder's own files; a rename and a delete from their details reach the NAS. */
    @Test
    public void folderSyncPageRenamesAndDeletesFromDetails() throws Exception {
        enableFolderSyncOnMySync();
        FolderSyncFragment page = (FolderSyncFragment) openDrawerPage(-1026);
        waitFor("MySync's files", () -> names(page).containsAll(Arrays.asList("local1.txt", "local2.txt", "fromnas1.txt", "sub")));
        // The rename starts only after the NAS change log is fully applied.
        waitForNasChangesDone();

        details(page, "local1.txt").findViewById(R.id.file_renameButton).performClick();
        AlertDialog rename = showing(R.string.menu_rename);
        ((EditText) rename.findViewById(R.id.foldername)).setText("renamed.txt");
        // OK is pressed after the new name has been typed into the dialog's foldername field.
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the renamed file on the NAS", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // The rename has reached the NAS when renamed.txt holds local1's text and local1.txt
            // is gone.
            return "local one".equals(read(new File(mMobile, "renamed.txt"))) && !new File(mMobile, "local1.txt").exists();
        });

        // The list has to show the rename before the next row is looked up.
        waitFor("the renamed file listed", () -> names(page).contains("renamed.txt"));
        details(page, "local2.txt").findViewById(R.id.file_deleteButton).performClick();
        // The confirm dialog's title is the multi-select delete string formatted with a count of
        // 1.
        showing(mContext.getString(R.string.really_delete_multiselect, 1)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the file deleted on the NAS", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // The delete counts as done once the file is gone from both the device folder and the
            // NAS folder.
            return !new File(mLocal, "local2.txt").exists() && !new File(mMobile, "local2.txt").exists();
        });
    }

    /** On the folder sync page, Cast lists the devices and connects to the one chosen, a tapped photo loads on it, then Cast offers to stop casting. */
    @Test
    public void folderSyncPageCastConnectsTheChosenDevice() throws Exception {
        // pic.jpg is written before sync is enabled, so the first sync carries it.
        write(new File(mLocal, "pic.jpg"), "jpeg");
        enableFolderSyncOnMySync();
        BaseFileListFragment page = (BaseFileListFragment) openDrawerPage(-1026);
        // The application's cast manager, shared between screens; it is disconnected in the
        // finally block whatever the outcome.
        ChromeCastManager cast = QsyncApplication.getCastManager(mHd);
        try {
            shadowOf(mHd).clickMenuItem(R.id.action_media_route);
            AlertDialog chooser = showing(R.string.cast_to);
            assertEquals("Stand-in Cast device", chooser.getListView().getAdapter().getItem(0));
            // Choosing row 0 and idling the looper connects the cast application.
            shadowOf(chooser).clickOnItem(0);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(cast.isApplicationConnected());

            waitFor("pic.jpg listed", () -> names(page).contains("pic.jpg"));
            row(page, "pic.jpg").performClick();
            // Tapping the photo starts PhotoPlayerActivity; the activity is built from that same
            // intent so it gets the same extras.
            Intent player = shadowOf(mHd).getNextStartedActivity();
            assertEquals(PhotoPlayerActivity.class.getName(), player.getComponent().getClassName());
            Robolectric.buildActivity(PhotoPlayerActivity.class, player).setup();
            waitFor("pic.jpg on the device", () -> {
                // Success is a RemoteMediaPlayer log line loading pic.jpg whose text contains the
                // URL-encoded path MySync%2Fpic.jpg.
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RemoteMediaPlayer")) {
                    if (item.msg.startsWith("load on Stand-in Cast device: pic.jpg") && item.msg.contains("MySync%2Fpic.jpg")) return true;
                }
                return false;
            });

            shadowOf(mHd).clickMenuItem(R.id.action_media_route);
            // Opening the route menu while connected shows a dialog with the same title, and its
            // negative button disconnects.
            showing(R.string.cast_to).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(cast.isApplicationConnected());
        } finally {
            // the page leaves the shared cast manager when the screen goes
            mHdController.pause();
            cast.disconnect();
        }
    }

    /** Settings stops folder sync, keeping the NAS folder, and after a new set-up stops it deleting the NAS folder; a rescan brings a file that is on the NAS only. */
    @Test
    public void settingsRescansAndStopsFolderSync() throws Exception {
        enableFolderSyncOnMySync();
        // Written straight into the NAS folder, so only a rescan can bring it to the device.
        write(new File(mMobile, "only_on_nas.txt"), "not in the sync log");
        openDrawerPage(-1003);
        mHd.findViewById(R.id.foldersync_rescanButton).performClick();
        showing(R.string.foldersync_rescan).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait also needs the task thread to end, because the stop that follows would be
        // refused while it runs.
        waitFor("the rescan", () -> "not in the sync log".equals(read(new File(mLocal, "only_on_nas.txt"))) && !folderSyncTaskRunning());

        mHd.findViewById(R.id.foldersync_resetButton).performClick();
        // Confirming the warning without ticking its box stops sync; local1.txt still on the NAS
        // shows the folder was kept.
        showing(R.string.warning).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("folder sync off", () -> !prefs().getBoolean("folder_sync_is_enabled", true));
        assertTrue(new File(mMobile, "local1.txt").isFile());

        // Setting up again goes straight to the folder chooser, with no enable prompt first.
        mHd.findViewById(R.id.setupnowbtn_foldersync).performClick();
        AlertDialog chooser = showing(R.string.selectFolder);
        ListView folders = chooser.findViewById(R.id.IDLV_FOLDERS);
        folders.performItemClick(null, 0, 0);
        clickRow(folders, "MySync");
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("folder sync on again", () -> prefs().getBoolean("folder_sync_init_scan_ok", false) && !folderSyncTaskRunning());
        mHd.findViewById(R.id.foldersync_resetButton).performClick();
        AlertDialog stop = showing(R.string.warning);
        ((CheckBox) ((ViewGroup) stop.findViewById(android.R.id.custom)).getChildAt(0)).setChecked(true);
        // With the dialog's custom checkbox ticked, the stop also deletes the NAS folder, while
        // the device copy of local1.txt stays.
        stop.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the NAS folder deleted", () -> !mMobile.exists() && !prefs().getBoolean("folder_sync_is_enabled", true));
        assertTrue(new File(mLocal, "local1.txt").isFile());
    }

    /** Settings' Manage paired folders is opened; its list once the NAS's folders show. */
    private ListView openPairedFolders() throws Exception {
        mHd.findViewById(R.id.manage_pair_folders_setting).performClick();
        // The settings button starts ChooseSyncFolderActivity; it is built from that intent, and
        // its visible fragment's view is the ListView.
        ChooseSyncFolderActivity page = Robolectric.buildActivity(ChooseSyncFolderActivity.class, shadowOf(mHd).getNextStartedActivity()).setup().get();
        ListView list = (ListView) page.getVisibleFragmentFromMainContainer().getView();
        // The list is usable only after its adapter has been set.
        waitFor("the NAS's folders", () -> list.getAdapter() != null);
        return list;
    }

    /** A share paired in Settings' Manage paired folders shows ticked when the list is opened again, and unticked once unpaired. */
    @Test
    @SuppressWarnings("unchecked")
    public void pairedShareShowsTickedWhenOpenedAgain() throws Exception {
        openDrawerPage(-1003);
        ListView list = openPairedFolders();
        // Finds the row for the Public share by its label in the string adapter.
        int row = ((ArrayAdapter<String>) list.getAdapter()).getPosition("Public");
        list.performItemClick(null, row, row);

        // Reopening builds a new screen, so the tick reflects what was saved, not the old list's
        // check state.
        list = openPairedFolders();
        assertTrue(list.isItemChecked(row));
        list.performItemClick(null, row, row);
        // Tapping the row again unpairs it, and a third opening shows it unticked.
        assertFalse(openPairedFolders().isItemChecked(row));
    }

    /** The file update center lists what the first sync did, filters it by action and clears it. */
    @Test
    public void fileUpdateCenterListsFiltersAndClears() throws Exception {
        enableFolderSyncOnMySync();
        FileUpdateCenterFragment center = (FileUpdateCenterFragment) openDrawerPage(-1027);
        RecyclerView rows = NasFileListJobsTest.findRecyclerView(center.getView());
        // the two files and the folder of each side
        waitFor("the sync's entries", () -> rows.getAdapter().getItemCount() == 6);
        // the folder entries name the folders added: the device's sync folder and the NAS's sub
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 4000);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.qbu_base_item_title)).getText().toString());
        }
        assertTrue(titles.toString(), titles.contains(mLocal.getAbsolutePath()) && titles.contains("/Qsync/Mobile/sub"));

        shadowOf(mHd).clickMenuItem(R.id.action_filter);
        // Picks row 2 of the actions list; the wait below shows that it leaves two entries.
        showing(R.string.actions).getListView().performItemClick(null, 2, 2);
        // the two device files uploaded
        waitFor("the uploads only", () -> rows.getAdapter().getItemCount() == 2);

        shadowOf(mHd).clickMenuItem(R.id.action_remove_all_items);
        showing(R.string.str_remove_all).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the entries cleared", () -> rows.getAdapter().getItemCount() == 0);
    }

    /** The offline browsing page lists a file made available offline under the NAS's name, and opens it in another app. */
    @Test
    public void offlineBrowsingOpensAnOfflineFile() throws Exception {
        enableFolderSyncOnMySync();
        // The notes exist only on the NAS's Public share; the item size of 13 matches the 13 bytes
        // of "offline notes".
        write(new File(mNasData, "Public/notes.txt"), "offline notes");
        QCL_FileItem item = new QCL_FileItem();
        item.setName("notes.txt");
        item.setSize("13");
        item.setServerUniqueId(mServer.getUniqueID());
        // Starts the offline download of /Public/notes.txt for this server directly, without going
        // through the file list.
        SyncFileManager.getInstance(mContext).doOfflineBrowsing(false, "NasFileListFragment2", mServer, "/Public/", item, true);
        // The copy lands under the offline path, in a folder named after the server, followed by
        // the share path.
        File copy = new File(SystemConfig.getOfflineFileDestPath(mContext), "Stub NAS/Public/notes.txt");
        // Done when the copy's contents match and no sync download is still running.
        waitFor("the offline copy", () -> "offline notes".equals(read(copy))
                && TransferManager.getInstance().getRunningTransferTask(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD) == 0);

        OfflineFolderViewPager pager = (OfflineFolderViewPager) openDrawerPage(-1023);
        OfflineFolderFileListFragment offline = null;
        // Searches the pager's child fragments for the offline file list; if several match, the
        // last one is used.
        for (Fragment f : pager.getChildFragmentManager().getFragments()) {
            if (f instanceof OfflineFolderFileListFragment) {
                offline = (OfflineFolderFileListFragment) f;
            }
        }
        assertNotNull(offline);
        // The header is the first child of the grid's parent and shows the current level, which is
        // the server name at the top.
        TextView header = (TextView) ((ViewGroup) offline.mGridView.getParent()).getChildAt(0);
        assertEquals("Stub NAS", header.getText().toString());
        // Clicking the first item enters Public, and clicking the first item again opens
        // notes.txt.
        offline.mGridView.performItemClick(null, 0, 0);
        assertEquals("Public", header.getText().toString());
        offline.mGridView.performItemClick(null, 0, 0);
        Intent opened = shadowOf(mHd).getNextStartedActivity();
        // Opening the file launches a view intent typed text/plain.
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("text/plain", opened.getType());
    }

    /** Going back from Preferences while its switch to the central control policy is still sent: the NAS switches, and the page's reload that follows does not stop the app. */
    @Test
    public void preferencesLeftWhileCentralControlSwitchIsSent() throws Exception {
        // the NAS's admin has turned central control on, with the clients' own policies in use
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, new QBW_CommandResultController());
        // A direct request to the stub NAS's CGI sets two config keys before Preferences opens.
        new URL(session.getSSL() + session.getServerHost() + session.getPort() + HttpRequestConfig.getCgiFile(mServer.getQsyncVersion())
                + "func=qbox_set_config_acl&config_number=2&sid=" + session.getSid() + "&key0=manager%20mode&value0=1&key1=conflict%20Policy&value1=1").openStream().close();
        openDrawerPage(-1003);
        mHd.findViewById(R.id.preference_setting).performClick();
        ActivityController<PreferenceActivity> preferences = Robolectric.buildActivity(PreferenceActivity.class, shadowOf(mHd).getNextStartedActivity()).setup();
        Fragment page = preferences.get().getVisibleFragmentFromMainContainer();
        View useCentralControl = preferences.get().findViewById(R.id.btn_use_central_control);
        // The button becomes usable only after the NAS's mode has been read back.
        waitFor("the NAS's mode shown", () -> useCentralControl.getVisibility() == View.VISIBLE && useCentralControl.isEnabled());
        useCentralControl.performClick();
        // The screen is torn down right after the click, while the send may still be running.
        preferences.pause().stop().destroy();

        // Reads the sending thread from the fragment's private mThreadSet field and joins it for
        // up to 30 seconds.
        Field sending = PreferenceFragment.class.getDeclaredField("mThreadSet");
        sending.setAccessible(true);
        ((Thread) sending.get(page)).join(30000);
        // After the send, the NAS no longer reports the central control conflict policy in use.
        assertFalse(SyncFileConflictPolicy.getInstance(mContext).getNASSetting(session).isUseCentralControlConflictPolicy);
        // the page reloads the NAS's mode a second later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The reload posted after the screen's destruction has to run through, and it hides the
        // button once central control is off.
        waitFor("the NAS's new mode read back", () -> useCentralControl.getVisibility() == View.GONE);
    }
}
