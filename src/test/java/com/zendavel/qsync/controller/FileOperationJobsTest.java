/*
 * Drives the file list screen against a StubNas that serves a temporary folder tree, then checks
 * that tree on disk to confirm each command reached the server. setUp writes a one-account users
 * file and a home folder holding docs, docs/sub and dst. It then starts the stub on a free port,
 * binds the transfer and audio services in Robolectric, and signs in, so mSession already holds a
 * session id. Five of the six tests call openDocs first, then work the UI through Robolectric menu
 * items, shadow dialogs and reflection into the fragment's private fields. They poll with waitFor
 * rather than asserting at once, because results land only after background work and main-looper
 * callbacks. tearDown stops the shared task manager's status updates and the stub server.
 */
package com.zendavel.qsync.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zendavel.qsync.serverlogin.ServerLoginActivityTest;
import com.zendavel.qsync.AppTestRunner;
import com.zendavel.qsync.R;
import com.zendavel.qsync.backgroundtask.BackgroundTaskListActivity;
import com.zendavel.qsync.common.ServerRuntimeDataManager;
import com.zendavel.qsync.common.backgroundtask.BackgroundTaskManager;
import com.zendavel.qsync.common.backgroundtask.impl.BackgroundCopyTask;
import com.zendavel.qsync.mediaplayer.component.AudioPlayerService;
import com.zendavel.qsync.nasfilelist.BaseFileListFragment;
import com.zendavel.qsync.nasfilelist.ItemFolderListAdapter;
import com.zendavel.qsync.nasfilelist.NasFileListFragment;
import com.zendavel.qsync.nasfilelist.NasFileListHD;
import com.zendavel.qsync.sharelinklist.ShareLinkListFragment;
import com.zendavel.qsync.sharelinksetting.ShareLinkSettingExActivity;
import com.zendavel.qsync.stubnas.StubNas;
import com.zendavel.qsync.transferstatus.SyncFileManager;
import com.zendavel.qsync.transferstatus.TransferService;
import com.zendavel.qsync.unzipsettings.UnzipSettingsActivity;
import com.zendavel.qsync.uploadfile.UploadFolderSelectorActivity;
import com.zendavel.qsync.zipsettings.ZipSettingsActivity;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SessionManagerConfiguration;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.zip.ZipFile;

/** The file list's folder, copy/move, share-link and archive commands, carried out on the stub NAS. */
@RunWith(AppTestRunner.class)
public class FileOperationJobsTest {
    /**
     * Gives each test a fresh temporary directory for the users file and the stub's data root;
     * JUnit deletes it after the test.
     */
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    /**
     * Started in setUp on a free port and stopped in tearDown.
     */
    private StubNas mNas;
    /**
     * Disk folder that the app's /home paths land in for the signed-in account; each assertion
     * about a file operation checks paths under it.
     */
    private File mHome;
    /**
     * Server entry saved in setUp and pointing at the stub's port; intent() attaches it to every
     * screen it opens.
     */
    private QCL_Server mServer;
    private QCL_Session mSession;
    /**
     * Kept so compressThenExtract can pause and resume the main screen after the archive is made.
     */
    private ActivityController<NasFileListHD> mMainController;
    private NasFileListHD mMain;
    /**
     * Found in openDocs; it stays null in tests that skip openDocs, so helpers that touch it need
     * openDocs first.
     */
    private NasFileListFragment mList;

    @Before
    public void setUp() throws Exception {
        // One account line in the form the stub reads.
        File users = mTmp.newFile("users.properties");
        Files.write(users.toPath(), "alice=admin,secret\n".getBytes(StandardCharsets.UTF_8));
        File data = mTmp.newFolder("nas");
        // The stub's data root keeps each account's home under homes/<name>.
        mHome = new File(data, "homes/alice");
        // mkdirs also creates docs on the way to docs/sub; it returns false if the folder already
        // exists, so the assertion also proves the tree starts empty.
        assertTrue(new File(mHome, "docs/sub").mkdirs());
        assertTrue(new File(mHome, "dst").mkdirs());
        Files.write(new File(mHome, "docs/a.txt").toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        // "world" is compared again after extraction in compressThenExtract.
        Files.write(new File(mHome, "docs/sub/b.txt").toPath(), "world".getBytes(StandardCharsets.UTF_8));
        mNas = new StubNas(data, users);
        // Port 0 lets the stub pick a free port, which is then saved in the server entry.
        int port = mNas.start(0);

        Context context = RuntimeEnvironment.getApplication();
        // the folder-sync introduction was answered at an earlier start
        context.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).edit().putBoolean("startup_setting_folder_sync", true).commit();
        // made on the main thread by the login screen before any file screen runs
        SyncFileManager.getInstance(context);
        // the transfer service the screens bind to
        TransferService service = Robolectric.setupService(TransferService.class);
        // Makes Robolectric hand this service's binder to any bindService call made with this
        // Intent, so the screens connect without a real service start.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(new Intent(context, TransferService.class),
                new ComponentName(context, TransferService.class), service.onBind(new Intent(context, TransferService.class)));
        // Created but not started; only its binder is registered, for screens that bind the audio
        // player.
        AudioPlayerService audio = Robolectric.buildService(AudioPlayerService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(new Intent(context, AudioPlayerService.class),
                new ComponentName(context, AudioPlayerService.class), audio.onBind(null));
        // The session manager singleton must be initialised before acquireSession below, or there
        // is no configuration to log in with.
        QBW_SessionManager.getSingletonObject().init(new QBW_SessionManagerConfiguration.Builder(context)
                .setAuthenticationAPI(new AuthController(context)).seLoginStatusListener(null).setSupportRedirect(true).build());
        mServer = ServerLoginActivityTest.saveServer(context, "Stub NAS", "alice", "secret", port, false);
        mSession = QBW_SessionManager.getSingletonObject().acquireSession(mServer, new QBW_CommandResultController());
        // A non-empty session id proves the stub accepted the login before any screen opens.
        assertFalse(mSession.getSid().isEmpty());
    }

    @After
    public void tearDown() {
        // The task manager is a process-wide singleton, so its status updates are stopped here
        // before the next test begins.
        BackgroundTaskManager.getInstance().stopUpdateStatus();
        mNas.stop();
    }

    /**
     * Polls up to 200 times, idling the main looper and then sleeping 50 ms each round, about ten
     * seconds in all. The final assertTrue fails the test if the condition still does not hold.
     * done is evaluated up to 201 times, so it must have no side effects.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.call());
    }

    private Intent intent(Class<?> cls) {
        // Each screen opened in these tests reads the server from the "server" extra.
        return new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("server", mServer);
    }

    /** The main screen after login, opened at /home/docs as the drawer's folder entry does. */
    private void openDocs() throws Exception {
        // setup() runs the activity through create, start and resume, so its fragments exist once
        // this returns.
        mMainController = Robolectric.buildActivity(NasFileListHD.class, intent(NasFileListHD.class)).setup();
        mMain = mMainController.get();
        // The last NasFileListFragment in the manager wins; if there is none, mList stays null and
        // the next call fails.
        for (Fragment f : mMain.getSupportFragmentManager().getFragments()) {
            if (f instanceof NasFileListFragment) mList = (NasFileListFragment) f;
        }
        // Only the original path is set; that is what the folder click needs to list /home/docs.
        QCL_FileItem docs = new QCL_FileItem();
        docs.setOriginalPath("/home/docs");
        mList.onFolderClicked(new ItemFolderListAdapter.ItemFolderData(ItemFolderListAdapter.TYPE_TEAM_FOLDER, docs));
        // a.txt appearing means the listing of /home/docs has arrived from the stub.
        waitFor(() -> indexOf("a.txt") >= 0);
    }

    @SuppressWarnings("unchecked")
    private int indexOf(String name) throws Exception {
        // mFileList is private and declared on BaseFileListFragment, so the field has to be looked
        // up on that class rather than on the subclass. The method returns the first index whose
        // name matches, or -1 when the list is null or the name is absent.
        Field field = BaseFileListFragment.class.getDeclaredField("mFileList");
        field.setAccessible(true);
        ArrayList<QCL_FileItem> files = (ArrayList<QCL_FileItem>) field.get(mList);
        for (int i = 0; files != null && i < files.size(); i++) {
            if (name.equals(files.get(i).getName())) return i;
        }
        return -1;
    }

    /** A row's context menu item, as the long-pressed row hands it to the fragment. */
    private void contextCommand(String name, int id) throws Exception {
        final int position = indexOf(name);
        // The name is passed as the assertion message, so a failure says which row was missing.
        assertTrue(name, position >= 0);
        // A bare RoboMenuItem carries no menu info, so this override supplies one. The position
        // doubles as the row id, with no target view, which is all the fragment reads to find the
        // row.
        mList.onContextItemSelected(new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        });
        // Runs the work the command posted, such as showing a dialog or starting an activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the open name dialog and confirms it. */
    private static void answerNameDialog(String text) {
        // Takes the most recently shown alert dialog and the first EditText found depth-first in
        // its view tree.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText edit = find(dialog.getWindow().getDecorView(), EditText.class);
        edit.setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Depth-first search that returns the first view of the class, the root included, or null when
     * none matches.
     */
    private static <T extends View> T find(View view, Class<T> cls) {
        if (cls.isInstance(view)) return cls.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), cls);
                if (found != null) return found;
            }
        }
        return null;
    }

    private Intent nextStarted() {
        // getNextStartedActivity removes the intent it returns, so each call yields the next
        // started activity in turn.
        Intent next = shadowOf(mMain).getNextStartedActivity();
        assertNotNull(next);
        return next;
    }

    @Test
    public void createFolderAndRename() throws Exception {
        openDocs();
        mList.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_folder));
        answerNameDialog("New folder");
        // The name with a space must reach the server unchanged and become a real folder.
        waitFor(() -> new File(mHome, "docs/New folder").isDirectory());

        // This row command also asks for a name. The new name, again with a space, must replace
        // a.txt on disk and leave no a.txt behind.
        contextCommand("a.txt", 3);
        answerNameDialog("c d.txt");
        waitFor(() -> new File(mHome, "docs/c d.txt").isFile());
        assertFalse(new File(mHome, "docs/a.txt").exists());
    }

    /** Confirms /home/dst in the folder selector the file list opened. */
    private Activity pickDestination(Intent it) throws Exception {
        // The selector is built from the exact intent the file list started, so it gets the same
        // extras the real flow passes.
        final UploadFolderSelectorActivity activity = Robolectric.buildActivity(UploadFolderSelectorActivity.class, it).setup().get();
        // The confirm button must exist and the selector's static reading flag must be cleared, so
        // the folder listing is done before the path is set.
        waitFor(() -> activity.findViewById(R.id.UploadPathConfirmButton) != null && !UploadFolderSelectorActivity.reading);
        // Sets the destination directly instead of browsing to it.
        activity.setUploadFolderPath("/home/dst");
        activity.findViewById(R.id.UploadPathConfirmButton).performClick();
        // The selector finishes once confirmed; the file job itself is awaited by the caller.
        waitFor(activity::isFinishing);
        return activity;
    }

    @Test
    public void copyAndMoveThroughTheFolderSelector() throws Exception {
        openDocs();
        // The command on the sub folder leads to the folder selector.
        contextCommand("sub", 1);
        Activity copy = pickDestination(nextStarted());
        waitFor(() -> new File(mHome, "dst/sub/b.txt").isFile());
        // The source is still there, so this command copied rather than moved.
        assertTrue(new File(mHome, "docs/sub/b.txt").isFile());

        // the task list opened afterwards shows the copy, and its row opens the drawer's detail dialog
        Intent next = shadowOf(copy).getNextStartedActivity();
        // The task list is started by the selector, not by the main screen.
        assertEquals(BackgroundTaskListActivity.class.getName(), next.getComponent().getClassName());
        Activity tasks = Robolectric.buildActivity(BackgroundTaskListActivity.class, next).setup().get();
        ListView list = find(tasks.getWindow().getDecorView(), ListView.class);
        // Robolectric does not lay out list rows by itself; populateItems makes the adapter's rows
        // exist so counts and clicks work.
        shadowOf(list).populateItems();
        // One row per task known to the task manager; row 0 must hold the copy task.
        assertEquals(BackgroundTaskManager.getInstance().getTaskList().size(), list.getCount());
        assertTrue(list.getItemAtPosition(0) instanceof BackgroundCopyTask);
        shadowOf(list).performItemClick(0);
        // Tapping a task row shows its detail dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // After this command and the same destination, a.txt is in dst and gone from docs, which
        // is a move.
        contextCommand("a.txt", 2);
        pickDestination(nextStarted());
        waitFor(() -> new File(mHome, "dst/a.txt").isFile());
        assertFalse(new File(mHome, "docs/a.txt").exists());
    }

    /** Multiple selection: a long press starts the file list's selection mode with its row picked, a tap picks another, its Move item opens the selector. */
    @Test
    public void moveAFileAndAFolderThroughTheSelectionBar() throws Exception {
        openDocs();
        // Assumes adapter positions equal indexes in mFileList; findViewHolderForAdapterPosition
        // returns null for a row not laid out, which would fail here.
        RecyclerView rows = mList.getView().findViewById(R.id.qbu_flgv_recyclerview);
        rows.findViewHolderForAdapterPosition(indexOf("a.txt")).itemView.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        rows.findViewHolderForAdapterPosition(indexOf("sub")).itemView.performClick();
        // mActionMode is private; it is the selection mode the long press started, and its menu is
        // the selection bar.
        Field field = NasFileListFragment.class.getDeclaredField("mActionMode");
        field.setAccessible(true);
        // performItemAction fires the Move item as a tap on the bar would.
        Menu bar = ((ActionMode) field.get(mList)).getMenu();
        ((MenuBuilder) bar).performItemAction(bar.findItem(R.id.action_move), 0);

        pickDestination(nextStarted());
        // Both picks must arrive: the folder with its content and the single file.
        waitFor(() -> new File(mHome, "dst/sub/b.txt").isFile() && new File(mHome, "dst/a.txt").isFile());
        // The whole docs/sub folder is gone, so the folder was moved, not emptied.
        assertFalse(new File(mHome, "docs/sub").exists());
        assertFalse(new File(mHome, "docs/a.txt").exists());
    }

    /** Search results picked from /home/docs, /home/docs/sub, then /home/docs again, copied in one go: each goes from its own folder. */
    @Test
    public void multiCopyOfItemsFromMixedFolders() throws Exception {
        // Adds a second file in docs, so the picks alternate between docs, docs/sub and docs
        // again.
        Files.write(new File(mHome, "docs/c.txt").toPath(), "again".getBytes(StandardCharsets.UTF_8));
        // The three lists run in parallel by index: names[i] lives in paths[i] and has types[i].
        ArrayList<String> names = new ArrayList<>(Arrays.asList("a.txt", "b.txt", "c.txt"));
        ArrayList<String> paths = new ArrayList<>(Arrays.asList("/home/docs", "/home/docs/sub", "/home/docs"));
        ArrayList<String> types = new ArrayList<>(Arrays.asList("document", "document", "document"));
        // Opens the selector directly with the multi-copy extras; no file list screen is involved.
        pickDestination(intent(UploadFolderSelectorActivity.class).putExtra("function", UploadFolderSelectorActivity.MODE_MULTICOPY_FILE)
                .putExtra("filename", names).putExtra("filepath", paths).putExtra("fileType", types));
        // All three files land flat in dst; b.txt is not put under a sub folder.
        waitFor(() -> new File(mHome, "dst/a.txt").isFile() && new File(mHome, "dst/b.txt").isFile() && new File(mHome, "dst/c.txt").isFile());
    }

    @Test
    public void shareLinkIsCreatedListedAndDeleted() throws Exception {
        openDocs();
        contextCommand("a.txt", 9);
        // The command on a.txt starts the share-link settings screen.
        final Activity activity = Robolectric.buildActivity(ShareLinkSettingExActivity.class, nextStarted()).setup().get();
        ((EditText) activity.findViewById(R.id.share_link_setting_access_code)).setText("1234");
        activity.findViewById(R.id.share_link_setting_create).performClick();
        waitFor(activity::isFinishing);
        // Creating the link also starts a further screen.
        assertNotNull(shadowOf(activity).getNextStartedActivity());

        // Reads the links back from the stub over the session, so the check does not rely on the
        // UI.
        ArrayList<HashMap<String, Object>> links = LinkController.getLinkList(activity, mSession);
        assertEquals(1, links.size());
        // The access code typed on the settings screen is stored with the link.
        assertEquals("1234", links.get(0).get("access_code"));

        // the drawer's "manage shared link" page lists it; tapping it and confirming deletes it
        ShareLinkListFragment page = new ShareLinkListFragment();
        // commitNow attaches the page synchronously, so getView is non-null on the next line.
        mMain.getSupportFragmentManager().beginTransaction().replace(R.id.qbu_main_container, page).commitNow();
        final ListView list = find(page.getView(), ListView.class);
        // The adapter is set only after the page has loaded the link list, so it may be null at
        // first.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // Tapping the row opens a confirmation dialog, and its positive button deletes the link.
        shadowOf(list).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getAdapter().getCount() == 0);
        // The deletion also reached the stub, not just the adapter.
        assertTrue(LinkController.getLinkList(activity, mSession).isEmpty());
    }

    @Test
    public void compressThenExtract() throws Exception {
        openDocs();
        // The command on the sub folder starts the zip settings screen.
        contextCommand("sub", 7);
        Intent zipIntent = nextStarted();
        final Activity zipper = Robolectric.buildActivity(ZipSettingsActivity.class, zipIntent).setup().get();
        // Confirms with the screen's default settings.
        zipper.findViewById(R.id.zip_settings_ok).performClick();
        waitFor(zipper::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(zipper).getResultCode());
        // The archive is written beside its source as docs/sub.zip; the entry sub/b.txt shows the
        // folder name kept as the root inside it.
        final File archive = new File(mHome, "docs/sub.zip");
        waitFor(archive::isFile);
        try (ZipFile zf = new ZipFile(archive)) {
            assertNotNull(zf.getEntry("sub/b.txt"));
        }

        // the archive's row, once listed again; extracted into the folder picked in the selector
        shadowOf(mMain).receiveResult(zipIntent, Activity.RESULT_OK, null);
        // After the zip screen's result is delivered, a pause and resume of the main screen
        // precedes waiting for sub.zip to be listed.
        mMainController.pause().resume();
        waitFor(() -> indexOf("sub.zip") >= 0);
        // The command on the archive starts the unzip settings screen.
        contextCommand("sub.zip", 8);
        final UnzipSettingsActivity unzipper = Robolectric.buildActivity(UnzipSettingsActivity.class, nextStarted()).setup().get();
        // Built as the selector would return it, keyed by the selector's destination-path key.
        Intent picked = new Intent().putExtra(UploadFolderSelectorActivity.KEY_BUNDLE_PATH_SELECT_RESULT_DEST_PATH, "/home/dst");
        unzipper.findViewById(R.id.unzip_settings_change_dest).performClick();
        // Answers the selector that the change-destination button started, so /home/dst becomes
        // the target without opening the selector.
        shadowOf(unzipper).receiveResult(shadowOf(unzipper).getNextStartedActivity(), Activity.RESULT_OK, picked);
        unzipper.findViewById(R.id.unzip_settings_ok).performClick();
        waitFor(unzipper::isFinishing);
        // Extraction keeps the sub folder as the archive's root, under the chosen destination.
        waitFor(() -> new File(mHome, "dst/sub/b.txt").isFile());
        assertEquals("world", new String(Files.readAllBytes(new File(mHome, "dst/sub/b.txt").toPath()), StandardCharsets.UTF_8));
    }
}
