/*
 * Runs the main file-list screen against a StubNas that serves a temporary folder, and checks the
 * results through Robolectric: list contents, the current folder path, stored preferences,
 * dialogs, started activities, files on disk and the NAS's own HTTP replies. setUp builds the
 * share tree, starts the NAS, gives each service binder to its own bind, signs in, opens
 * NasFileListHD and waits until the root is listed, so every test begins at the root. The helpers
 * share mNas, mData, mHd and mList; tests that open another activity or fragment reassign mHd or
 * mList. Loading runs off the main thread, so checks go through waitFor, which idles the main
 * looper and then polls.
 */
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
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.cast.MediaStatus;
import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.qsync.serverlogin.ServerLoginActivityTest;
import com.zendavel.qsync.AppTestRunner;
import com.zendavel.qsync.QsyncApplication;
import com.zendavel.qsync.R;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.common.ServerRuntimeDataManager;
import com.zendavel.qsync.common.SystemConfig;
import com.zendavel.qsync.controller.AuthController;
import com.zendavel.qsync.controller.DLNAController;
import com.zendavel.qsync.globalsettings.GlobalSettingsFragment;
import com.zendavel.qsync.mediaplayer.AudioPlayerActivity;
import com.zendavel.qsync.mediaplayer.PhotoPlayerActivity;
import com.zendavel.qsync.mediaplayer.VideoPlayerActivity;
import com.zendavel.qsync.multimediadevicelist.MultiMediaDeviceActivity;
import com.zendavel.qsync.mediaplayer.component.AudioPlayerService;
import com.zendavel.qsync.serverlogin.ServerLoginActivity;
import com.zendavel.qsync.stubnas.StubNas;
import com.zendavel.qsync.teamfolder.TeamFolderJobsTest;
import com.zendavel.qsync.transferstatus.TransferService;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SessionManagerConfiguration;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The main screen's file list, signed in to the stub NAS: browsing (with the drawer's root folders), downloads, the audio player, the selection bar's delete and offline items, the NAS's renderers and Cast. */
@RunWith(AppTestRunner.class)
public class NasFileListJobsTest {

    /**
     * Gives each test a fresh directory for the accounts file and the NAS data, removed after the
     * test.
     */
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();
    /**
     * Lets setUp read the running test's method name and choose the NAS firmware from it.
     */
    @Rule
    public TestName mName = new TestName();

    /**
     * Started in setUp and stopped in tearDown, so each test gets its own server and port.
     */
    private StubNas mNas;
    /**
     * Root of the tree the NAS serves; top-level folders become the shares in the root listing,
     * and tests write files here to change what the NAS lists.
     */
    private File mData;
    private Context mContext;
    /**
     * The activity under test; browseFolderIntentOpensTheFolder replaces it with one opened from
     * the login screen.
     */
    private NasFileListHD mHd;
    /**
     * The file-list fragment inside mHd; names(), row() and details() all read it, so a test that
     * swaps the container fragment must reassign it.
     */
    private NasFileListFragment mList;

    /**
     * The order matters: the NAS must be running before the server is saved and the session
     * acquired, and the session must exist before the activity is built, since the activity is
     * expected to list the root with it.
     */
    @Before
    public void setUp() throws Exception {
        // earlier tests leave the sync managers on their own application
        com.zendavel.qsync.transferstatus.TransferJobsTest.forgetManagers();
        // A single account whose password matches the one saveServer signs in with below.
        File users = mTmp.newFile("users.properties");
        Files.write(users.toPath(), "alice=admin,secret\n".getBytes(StandardCharsets.UTF_8));
        // Public and Multimedia are what listsTheNasRoot expects in the root listing.
        mData = mTmp.newFolder("nas");
        new File(mData, "homes/alice").mkdirs();
        new File(mData, "Multimedia").mkdirs();
        new File(mData, "Public/Docs").mkdirs();
        // readme.txt holds 5 bytes and Docs/a.txt holds 3, the "3" that the folder-details test
        // waits for in the size of Docs.
        write("Public/readme.txt", "hello");
        write("Public/Docs/a.txt", "abc");
        // The prefix matches both the DLNA and the AirPlay send tests, and no other test.
        if (mName.getMethodName().startsWith("sendsAPhotoAndAVideoTo")) {
            // AirPlay and DLNA are the calls of a NAS with older firmware
            new File(mData, ".stubnas").mkdirs();
            write(".stubnas/system.properties", "firmware=4.1.0\n");
        }
        // The server is given the data tree and the accounts file.
        mNas = new StubNas(mData, users);
        // The returned port is the one the saved server points at and the one nas() requests go
        // to.
        int port = mNas.start(0);
        mContext = RuntimeEnvironment.getApplication();
        // each service binder is handed only to a bind of its own service
        TransferService transfer = Robolectric.setupService(TransferService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(new Intent(mContext, TransferService.class),
                new ComponentName(mContext, TransferService.class), transfer.onBind(null));
        AudioPlayerService player = Robolectric.setupService(AudioPlayerService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(new Intent(mContext, AudioPlayerService.class),
                new ComponentName(mContext, AudioPlayerService.class), player.onBind(null));
        // Granted so that code checking storage permission goes on with downloads and offline
        // copies.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // The session manager is a singleton and is set up before acquireSession below, with
        // AuthController as its authentication API and redirect support on.
        QBW_SessionManager.getSingletonObject().init(new QBW_SessionManagerConfiguration.Builder(mContext)
                .setAuthenticationAPI(new AuthController(mContext)).seLoginStatusListener(null).setSupportRedirect(true).build());

        // Stores the server with the account and the NAS port; the same object is passed to the
        // activity and later read back through mHd.getServer().
        QCL_Server server = ServerLoginActivityTest.saveServer(mContext, "Stub NAS", "alice", "secret", port, false);
        // Signs in now, so the activity finds a session to list with; a null session fails the
        // setup.
        assertNotNull(QBW_SessionManager.getSingletonObject().acquireSession(server, new QBW_CommandResultController()));

        // the main screen, as the login opens it
        mHd = Robolectric.buildActivity(NasFileListHD.class, new Intent(mContext, NasFileListHD.class).putExtra("server", server)).setup().get();
        // Keeps the last NasFileListFragment among the activity's fragments; the assert below
        // fails the setup if there is none.
        for (Fragment f : mHd.getSupportFragmentManager().getFragments()) {
            if (f instanceof NasFileListFragment) {
                mList = (NasFileListFragment) f;
            }
        }
        assertNotNull(mList);
        // Every test starts only after the root listing has arrived.
        waitFor(() -> names().contains("Public"));
    }

    @After
    public void tearDown() {
        // Frees the port; the temporary folder rule removes the files afterwards.
        mNas.stop();
    }

    /**
     * The path is relative to mData; its parent folders must already exist, and an existing file
     * is overwritten.
     */
    private void write(String path, String text) throws Exception {
        Files.write(new File(mData, path).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Tries at most 200 rounds with a 50 ms sleep, about ten seconds plus idle time, before
     * failing. Each round first runs what is posted to the main looper, then tests the condition,
     * so a condition already true returns without sleeping. The failure message includes the names
     * listed at that moment.
     */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out; list is " + names());
    }

    /**
     * Returns an empty list while mFileList is still null, and iterates over a copy, since loading
     * threads may change the list during the loop.
     */
    private List<String> names() {
        List<String> names = new ArrayList<String>();
        ArrayList<QCL_FileItem> list = mList.mFileList;
        if (list != null) {
            for (QCL_FileItem item : new ArrayList<QCL_FileItem>(list)) {
                names.add(item.getName());
            }
        }
        return names;
    }

    /** The row of the named item in the folder view, laid out. */
    private View row(String name) {
        // The index in mFileList is used as the adapter position, which assumes the adapter shows
        // the items in that order.
        int position = names().indexOf(name);
        assertTrue(name + " not in " + names(), position >= 0);
        RecyclerView rv = findRecyclerView(mList.mFileListView);
        // Scrolling first and laying out at a fixed 1080 by 1920 binds a view holder at that
        // position; without a layout pass findViewHolderForAdapterPosition finds nothing. Laying
        // out the last row is also what triggers the next page in the paging test.
        rv.scrollToPosition(position);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Searches depth first and returns the first RecyclerView found, v itself included, or null if
     * the tree holds none.
     */
    static RecyclerView findRecyclerView(View v) {
        if (v instanceof RecyclerView) {
            return (RecyclerView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                RecyclerView rv = findRecyclerView(((ViewGroup) v).getChildAt(i));
                if (rv != null) {
                    return rv;
                }
            }
        }
        return null;
    }

    /**
     * expect must be a name that only the target folder lists; a name already shown would end the
     * wait before the folder opens.
     */
    private void openFolder(String name, String expect) throws InterruptedException {
        row(name).performClick();
        waitFor(() -> names().contains(expect));
    }

    @Test
    public void listsTheNasRoot() {
        // Besides the shares, the root must list at least one item whose type is the Qsync folder
        // type.
        assertTrue(names().containsAll(Arrays.asList("Public", "Multimedia")));
        boolean qsyncFolder = false;
        for (QCL_FileItem item : mList.mFileList) {
            qsyncFolder |= CommonResource.FOLDER_TYPE_QSYNC.equals(item.getType());
        }
        assertTrue(qsyncFolder);
    }

    @Test
    public void opensAFolderAndGoesUp() throws Exception {
        openFolder("Public", "readme.txt");
        assertTrue(names().contains("Docs"));
        // The current path carries both a leading and a trailing slash.
        assertEquals("/Public/", CommonResource.getCurrentFolderPath());
        openFolder("Docs", "a.txt");

        // the back key goes up a folder, and at the root leaves the file list
        mHd.onBackPressed();
        // The first back goes from Docs up to Public.
        waitFor(() -> names().contains("readme.txt"));
        mHd.onBackPressed();
        // The second back reaches the root, and the activity stays open.
        waitFor(() -> names().contains("Multimedia"));
        assertFalse(mHd.isFinishing());
        // Only a back at the root finishes the activity.
        mHd.onBackPressed();
        assertTrue(mHd.isFinishing());
    }

    @Test
    public void backFromAnEmptyFolderListsItsParent() throws Exception {
        // Created before the folders are opened, so the listing of Docs includes it.
        new File(mData, "Public/Docs/Empty").mkdirs();
        openFolder("Public", "readme.txt");
        openFolder("Docs", "Empty");
        final View notice = mList.mRootView.findViewById(R.id.NoSuchTypeFileNoticeLayout);
        // Entering the empty folder replaces the list with the notice.
        row("Empty").performClick();
        waitFor(() -> notice.getVisibility() == View.VISIBLE);
        // the folder left and its count are not shown under the notice
        assertFalse(findRecyclerView(mList.mFileListView).isShown());
        assertFalse(mList.mRootView.findViewById(R.id.FileNumbers).isShown());

        // Back leaves the empty folder for its parent, Docs, and the list comes back.
        mHd.onBackPressed();
        waitFor(() -> notice.getVisibility() != View.VISIBLE);
        assertEquals("/Public/Docs/", CommonResource.getCurrentFolderPath());
        assertTrue(names().contains("a.txt"));
    }

    @Test
    public void drawerFolderChosenOnTheSettingsPageIsOpened() throws Exception {
        // Opens the settings page in the main container, in place of the file list.
        TeamFolderJobsTest.tapDrawerItem(mHd, mHd.getString(R.string.qbu_settings));
        assertTrue(mHd.getSupportFragmentManager().findFragmentById(R.id.qbu_main_container) instanceof GlobalSettingsFragment);

        // Choosing a root folder from the drawer puts a new file-list fragment in the container,
        // so mList is fetched again before waiting on it.
        TeamFolderJobsTest.tapDrawerItem(mHd, "Public");
        mList = (NasFileListFragment) mHd.getSupportFragmentManager().findFragmentById(R.id.qbu_main_container);
        waitFor(() -> names().contains("readme.txt"));
        assertEquals("/Public/", CommonResource.getCurrentFolderPath());
    }

    @Test
    public void refreshShowsNewFilesAndTheListLoadsMorePages() throws Exception {
        // 505 files are one more page than the first 500, leaving 5 for the second page.
        new File(mData, "Big").mkdirs();
        for (int i = 0; i < 505; i++) {
            write("Big/f" + i + ".txt", "");
        }
        // Big was created after the root was listed, so only a refresh shows it.
        shadowOf(mHd).clickMenuItem(R.id.action_refresh);
        waitFor(() -> names().contains("Big"));

        openFolder("Big", "f0.txt");
        // The first page holds 500 items.
        assertEquals(500, names().size());
        // reaching the end of the list loads the next page
        row(names().get(499));
        waitFor(() -> names().size() == 505);
    }

    @Test
    public void switchesBetweenListAndGrid() throws Exception {
        openFolder("Public", "readme.txt");
        // The view item toggles the layout; false in mListViewType means grid.
        shadowOf(mHd).clickMenuItem(R.id.action_view);
        assertFalse(mList.mListViewType);
        // a folder keeps its list row, across the grid; a file takes one cell
        assertEquals(1080, row("Docs").getWidth());
        assertTrue(row("readme.txt").getWidth() < 1080);
        // The default passed is true, so this assertion only passes if the toggle stored false.
        assertFalse(mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getBoolean("is list view", true));
        shadowOf(mHd).clickMenuItem(R.id.action_view);
        // The second toggle goes back to the list and stores true; the default here is false for
        // the same reason.
        assertTrue(mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getBoolean("is list view", false));
    }

    @Test
    public void sortsByNameDescending() throws Exception {
        write("Public/b.txt", "b");
        write("Public/c.txt", "c");
        openFolder("Public", "readme.txt");
        // The default order is ascending by name, so b.txt comes before readme.txt.
        assertTrue(names().indexOf("b.txt") < names().indexOf("readme.txt"));

        // The sorting item opens a dialog, and its descending control is chosen.
        shadowOf(mHd).clickMenuItem(R.id.action_sorting);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.descending).performClick();
        // The first check excludes -1, which would otherwise compare as less than any index while
        // the list reloads; descending gives readme.txt, then c.txt, then b.txt.
        waitFor(() -> names().indexOf("readme.txt") >= 0 && names().indexOf("readme.txt") < names().indexOf("c.txt")
                && names().indexOf("c.txt") < names().indexOf("b.txt"));
        // Descending is stored as 1; the default of 0 keeps the check from passing without a
        // write.
        assertEquals(1, mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getInt("file_list_sorting_direction", 0));
    }

    @Test
    public void filtersTheFolder() throws Exception {
        openFolder("Public", "readme.txt");
        ((EditText) mList.mRootView.findViewById(R.id.filter_edit)).setText("read");
        mList.mRootView.findViewById(R.id.filter_button).performClick();
        // Only readme.txt contains "read", so Docs is dropped as well.
        waitFor(() -> names().equals(Arrays.asList("readme.txt")));
    }

    @Test
    public void advancedSearchResultIsEntered() throws Exception {
        // Old sits two levels below Public, so only the search, not the current listing, can find
        // it.
        new File(mData, "Public/Docs/Old").mkdirs();
        write("Public/Docs/Old/x.txt", "x");
        openFolder("Public", "readme.txt");
        // The search page replaces the file list in the main container once the main looper has
        // run.
        shadowOf(mHd).clickMenuItem(R.id.action_advance_search);
        shadowOf(Looper.getMainLooper()).idle();
        AdvancedSearchFragment search = (AdvancedSearchFragment) mHd.getSupportFragmentManager().findFragmentById(R.id.qbu_main_container);
        View page = search.getView();
        EditText keyword = (EditText) page.findViewById(R.id.advanced_search_keyword);
        // the page hides the file list under it
        assertNotNull(((View) keyword.getParent()).getBackground());
        keyword.setText("Old");
        ((ViewGroup) keyword.getParent()).getChildAt(2).performClick();
        final ListView results = (ListView) page.findViewById(R.id.advanced_search_results);
        // The one result is the folder Old.
        waitFor(() -> results.getCount() == 1);

        // Choosing the result enters that folder, removes the search page and restores the app
        // title.
        shadowOf(results).performItemClick(0);
        waitFor(() -> names().equals(Arrays.asList("x.txt")));
        assertEquals("/Public/Docs/Old/", CommonResource.getCurrentFolderPath());
        assertFalse(search.isAdded());
        assertEquals(mHd.getString(R.string.qsync), mHd.getSupportActionBar().getTitle());
    }

    @Test
    public void browseFolderIntentOpensTheFolder() throws Exception {
        // An external browse intent for the login screen with the server, account and folder given
        // as string extras; the port is the running NAS's port.
        Intent browse = new Intent("com.zendavel.common.intent.action.BROWSE_FOLDER").setClass(mContext, ServerLoginActivity.class)
                .putExtra("server_id", "ext").putExtra("server_name", "Other").putExtra("server_host", "127.0.0.1")
                .putExtra("server_port", String.valueOf(mNas.getPort())).putExtra("username", "alice").putExtra("password", "secret")
                .putExtra("use_ssl", "0").putExtra("nas_folder_path", "/Public/Docs");
        ServerLoginActivity login = Robolectric.buildActivity(ServerLoginActivity.class, browse).setup().get();
        // The login screen starts the main screen; Robolectric only records that start, so the
        // activity is built from the recorded intent.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(NasFileListHD.class.getName(), next.getComponent().getClassName());

        mHd = Robolectric.buildActivity(NasFileListHD.class, next).setup().get();
        mList = (NasFileListFragment) mHd.getSupportFragmentManager().findFragmentById(R.id.qbu_main_container);
        // The new screen lists the requested folder at once, without passing through the root.
        waitFor(() -> names().contains("a.txt"));
        assertEquals("/Public/Docs/", CommonResource.getCurrentFolderPath());
    }

    @Test
    public void selectionBarDeletesWithTheIconBarHidden() throws Exception {
        openFolder("Public", "readme.txt");
        // The icon bar with its delete button is hidden before anything is selected.
        assertFalse(mList.mRootView.findViewById(R.id.multiDel).isShown());

        // The long press starts selection with the pressed file; the delete item then asks for
        // confirmation.
        row("readme.txt").performLongClick();
        selectionBar(R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The deletion is checked on the NAS's disk, not in the list.
        waitFor(() -> !new File(mData, "Public/readme.txt").exists());
    }

    /** Chooses an item of the selection bar. */
    private void selectionBar(int id) throws Exception {
        // The action mode is private to the fragment and read by reflection; performItemAction
        // runs the item as if it were tapped, and idling lets its posted work run.
        Field field = NasFileListFragment.class.getDeclaredField("mActionMode");
        field.setAccessible(true);
        ActionMode mode = (ActionMode) field.get(mList);
        ((MenuBuilder) mode.getMenu()).performItemAction(mode.getMenu().findItem(id), 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Multiple selection: the file a long press selects is copied to the device by the selection bar's offline item, and its cancel item removes the copy. */
    @Test
    public void selectionBarMakesAFileAvailableOfflineAndCancelsIt() throws Exception {
        // Mounted storage and registered space figures for the offline folder let the copy pass
        // the storage checks: 1 << 20 is 1,048,576 blocks in all and 1 << 19 is 524,288 free and
        // available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(new File(SystemConfig.getOfflineFileDestPath(mContext)), 1 << 20, 1 << 19, 1 << 19);
        // the sign-in keeps the NAS ids it learnt; the sync records offline copies under the stored server
        ServerRuntimeDataManager.getServerController().updateServer(mHd.getServer().getUniqueID(), mHd.getServer());
        // The copy's path is the offline folder, then the server's name, then the file's path on
        // the NAS.
        final File copy = new File(SystemConfig.getOfflineFileDestPath(mContext), "Stub NAS/Public/readme.txt");
        openFolder("Public", "readme.txt");
        // The item is taken before the long press, by its index in names(), to check the offline
        // record afterwards.
        final QCL_FileItem item = mList.mFileList.get(names().indexOf("readme.txt"));
        row("readme.txt").performLongClick();
        selectionBar(R.id.action_offline);
        // Both the copy on disk and the record of it must exist.
        waitFor(() -> copy.isFile() && FileDetailsController.isOfflineBrowsingFile(mHd, item, mHd.getServer()));

        row("readme.txt").performLongClick();
        // Cancelling asks for confirmation before the copy is removed.
        selectionBar(R.id.action_cancel_offline);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !copy.exists());
    }

    /** Taps the row's info button and returns the details drawer's view. */
    private View details(String name) {
        // The info button opens the details fragment; the last one among the activity's fragments
        // is used, and the test fails if there is none.
        row(name).findViewById(R.id.qbu_base_item_info).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        FileDetailsFragment details = null;
        for (Fragment f : mHd.getSupportFragmentManager().getFragments()) {
            if (f instanceof FileDetailsFragment) {
                details = (FileDetailsFragment) f;
            }
        }
        assertNotNull(details);
        return details.getView();
    }

    @Test
    public void showsFolderDetailsWithItsSizeFromTheNas() throws Exception {
        openFolder("Public", "Docs");
        final View view = details("Docs");
        assertEquals("Docs", ((TextView) view.findViewById(R.id.file_name_text)).getText().toString());
        // The size comes from the NAS after the drawer opens, hence the wait; Docs holds only
        // a.txt, 3 bytes.
        waitFor(() -> ((TextView) view.findViewById(R.id.file_size_text)).getText().toString().startsWith("3"));
    }

    @Test
    public void downloadsAFileAndOpensItWithAnotherApp() throws Exception {
        openFolder("Public", "readme.txt");
        // Clicking a file downloads it and then starts a viewer, so the wait polls for a started
        // activity; the one-element array lets the lambda keep the intent it found.
        row("readme.txt").performClick();
        final Intent[] opened = new Intent[1];
        waitFor(() -> (opened[0] = shadowOf(mHd).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, opened[0].getAction());
        // The type is derived from the .txt extension.
        assertEquals("text/plain", opened[0].getType());
        // The viewer is given the downloaded file, whose content must be the NAS file's content.
        assertEquals(mList.downloadFile.getName(), opened[0].getData().getLastPathSegment());
        assertEquals("hello", new String(Files.readAllBytes(mList.downloadFile.toPath()), StandardCharsets.UTF_8));
    }

    /** A .mp3 that is no audio opens the audio player, whose playback error says the file could not be played. */
    @Test
    public void audioPlayerSaysTheFileCouldNotBePlayed() throws Exception {
        // it plays on this device, whatever renderer an earlier test chose
        CommonResource.setRenderDeviceOutput(AudioPlayerService.OUTPUTMODE_STREAMING, null);
        // The content is not audio, so the player reports a playback error.
        write("Public/bad.mp3", "not audio");
        openFolder("Public", "bad.mp3");
        row("bad.mp3").performClick();
        final Intent[] opened = new Intent[1];
        waitFor(() -> (opened[0] = shadowOf(mHd).getNextStartedActivity()) != null);
        assertEquals(AudioPlayerActivity.class.getName(), opened[0].getComponent().getClassName());
        // Robolectric only records the started activity, so the player is built here from that
        // intent.
        Robolectric.buildActivity(AudioPlayerActivity.class, opened[0]).setup();
        waitFor(() -> mContext.getString(R.string.str_file_cannot_be_played).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void streamsAVideoToTheRendererOfTheNas() throws Exception {
        write("Public/clip.mp4", "video");
        openFolder("Public", "clip.mp4");
        // The details of a video show a button to stream it to a renderer of the NAS.
        View button = details("clip.mp4").findViewById(R.id.file_streamingToButton);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // the renderer choice follows a "Loading" dialog
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        // Picks the first renderer the NAS lists.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

        Intent opened = shadowOf(mHd).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), opened.getComponent().getClassName());
        // The player is opened in the mode that controls a renderer instead of playing locally.
        assertTrue(opened.getBooleanExtra("dmcviewmode", false));
        // the play request reached the NAS: its renderer plays the file now
        String renderers = "/cgi-bin/filemanager/utilRequest.cgi?func=qrpac&op=1&sid=" + mList.session.getSid();
        // Polls the NAS's renderer status until it reports playing, then checks which file it
        // plays.
        waitForNas(renderers, "\"playerState\":\"PLAYING\"");
        assertTrue(nas(renderers).contains("\"trackContent\":\"/Public/clip.mp4\""));
    }

    @Test
    public void sendsAPhotoAndAVideoToTheDlnaRendererOfTheNasAndControlsIt() throws Exception {
        write("Public/photo.jpg", "jpeg");
        write("Public/clip.mp4", "video");
        openFolder("Public", "photo.jpg");
        // The NAS's DLNA renderer status, read again after each action below.
        String list = "/cgi-bin/filemanager/utilRequest.cgi?func=qdmc&op=1&sid=" + mList.session.getSid();
        sendTo("photo.jpg", R.id.file_dlnaFromNasButton);
        // After the first send the playlist holds only the photo, as track 1.
        waitForNas(list, "<state>PLAYING</state><track>1</track><playlist><file>/Public/photo.jpg</file></playlist>");
        MultiMediaDeviceActivity device = sendTo("clip.mp4", R.id.file_dlnaFromNasButton);
        // The second send appends the video and makes it track 2.
        waitForNas(list, "<state>PLAYING</state><track>2</track><playlist><file>/Public/photo.jpg</file><file>/Public/clip.mp4</file></playlist>");
        // a DLNA renderer has only play and stop, so pause stops it too
        device.findViewById(R.id.multimedia_device_pause).performClick();
        waitForNas(list, "<state>STOPPED</state>");
        device.findViewById(R.id.multimedia_device_play).performClick();
        // Play resumes the video, track 2.
        waitForNas(list, "<state>PLAYING</state><track>2</track>");
        device.findViewById(R.id.multimedia_device_stop).performClick();
        waitForNas(list, "<state>STOPPED</state>");
    }

    @Test
    public void sendsAPhotoAndAVideoToTheAirPlayReceiverOfTheNasAndControlsIt() throws Exception {
        write("Public/photo.jpg", "jpeg");
        write("Public/clip.mp4", "video");
        openFolder("Public", "photo.jpg");
        // Device and session parameters appended to both the playlist and the status queries.
        String device = "&d=airplayer_00:00:00:00:00:01&sid=" + mList.session.getSid();
        sendTo("photo.jpg", R.id.file_airplayFromNasButton);
        waitForNas("/airplay/api.php?cmd=playlist_status" + device, "\"path\":\"/Public/photo.jpg\"");
        MultiMediaDeviceActivity remote = sendTo("clip.mp4", R.id.file_airplayFromNasButton);
        waitForNas("/airplay/api.php?cmd=playlist_status" + device, "\"path\":\"/Public/clip.mp4\"");
        // The photo stays in the playlist after the video is added.
        assertTrue(nas("/airplay/api.php?cmd=playlist_status" + device).contains("\"path\":\"/Public/photo.jpg\""));
        waitForNas("/airplay/api.php?cmd=status" + device, "\"state\":\"playing\"");
        remote.findViewById(R.id.multimedia_device_pause).performClick();
        waitForNas("/airplay/api.php?cmd=status" + device, "\"state\":\"paused\"");
        remote.findViewById(R.id.multimedia_device_stop).performClick();
        waitForNas("/airplay/api.php?cmd=status" + device, "\"state\":\"stopped\"");
    }

    @Test
    public void dlnaPlayIsNotReportedDoneWhenTheNasDoesNotAnswer() throws Exception {
        write("Public/clip.mp4", "video");
        // A file item built by hand, whose path holds the folder and file name as request
        // parameters.
        QCL_FileItem file = new QCL_FileItem();
        file.setName("clip.mp4");
        file.setPath("&source_path=/Public&source_file=clip.mp4");
        // With the NAS running, the play request is reported done.
        assertTrue(DLNAController.play(mList.session, "stub-dlna-renderer-1", file));

        mNas.stop(); // the NAS is gone from the network
        // The same request to a stopped NAS must report false.
        assertFalse(DLNAController.play(mList.session, "stub-dlna-renderer-1", file));
    }

    /** Taps the file's AirPlay or DLNA button in its details and picks the one device the NAS offers. */
    private MultiMediaDeviceActivity sendTo(String name, int button) throws Exception {
        // The button must be visible for this file type before it is clicked.
        View view = details(name).findViewById(button);
        assertEquals(View.VISIBLE, view.getVisibility());
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The click records a start of the device screen, which is built from that intent.
        Intent opened = shadowOf(mHd).getNextStartedActivity();
        assertEquals(MultiMediaDeviceActivity.class.getName(), opened.getComponent().getClassName());
        MultiMediaDeviceActivity device = Robolectric.buildActivity(MultiMediaDeviceActivity.class, opened).setup().get();
        final ListView devices = device.findViewById(R.id.multimedia_device_list);
        // Waits until the device list holds exactly one entry, then picks position 0.
        waitFor(() -> devices.getCount() == 1);
        devices.performItemClick(null, 0, 0);
        return device;
    }

    /**
     * Reads the NAS's reply to a request over HTTP on the loopback address and the NAS's port.
     */
    private String nas(String request) throws Exception {
        return new String(new URL("http://127.0.0.1:" + mNas.getPort() + request).openStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * A failed request is turned into an AssertionError, which ends the wait at once instead of
     * polling again.
     */
    private void waitForNas(final String request, final String expect) throws InterruptedException {
        waitFor(() -> {
            try {
                return nas(request).contains(expect);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void castsAPhotoToTheChosenDevice() throws Exception {
        write("Public/photo.jpg", "jpeg");
        openFolder("Public", "photo.jpg");
        // The cast manager belongs to the application; the finally block disconnects it so later
        // tests start without a connection.
        ChromeCastManager cast = QsyncApplication.getCastManager(mHd);
        try {
            shadowOf(mHd).clickMenuItem(R.id.action_media_route);
            AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
            // The route chooser lists the device that is then chosen.
            assertEquals("Stand-in Cast device", chooser.getListView().getAdapter().getItem(0));
            shadowOf(chooser).clickOnItem(0);
            // the receiver application is still starting, so the photo waits for it
            row("photo.jpg").performClick();
            // Right after choosing the device, clicking the photo starts no activity yet.
            assertEquals(null, shadowOf(mHd).getNextStartedActivity());

            final Intent[] opened = new Intent[1];
            waitFor(() -> (opened[0] = shadowOf(mHd).getNextStartedActivity()) != null);
            assertEquals(PhotoPlayerActivity.class.getName(), opened[0].getComponent().getClassName());
            Robolectric.buildActivity(PhotoPlayerActivity.class, opened[0]).setup();
            // The photo is loaded on the device only once the player reports playing, and the log
            // confirms that load.
            waitFor(() -> cast.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING);
            boolean loaded = false;
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RemoteMediaPlayer")) {
                loaded |= item.msg.startsWith("load on Stand-in Cast device: photo.jpg");
            }
            assertTrue(loaded);
        } finally {
            cast.disconnect();
        }
    }

    @Test
    public void stopCastingShowsPhotosHereAgain() throws Exception {
        write("Public/photo.jpg", "jpeg");
        openFolder("Public", "photo.jpg");
        ChromeCastManager cast = QsyncApplication.getCastManager(mHd);
        try {
            // Connects first and checks the connection before stopping it.
            shadowOf(mHd).clickMenuItem(R.id.action_media_route);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(cast.isApplicationConnected());
            // While connected, the route item shows a dialog whose negative button stops casting.
            shadowOf(mHd).clickMenuItem(R.id.action_media_route);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(cast.isApplicationConnected());

            // the photo opens at once and shows here
            row("photo.jpg").performClick();
            Intent opened = shadowOf(mHd).getNextStartedActivity();
            assertEquals(PhotoPlayerActivity.class.getName(), opened.getComponent().getClassName());
            Robolectric.buildActivity(PhotoPlayerActivity.class, opened).setup();
            shadowOf(Looper.getMainLooper()).idle();
            // The photo player's service plays on this device.
            assertEquals(AudioPlayerService.OUTPUTMODE_STREAMING, mList.mPhotoPlayerManager.getPlayerService().getOutputMode());
            // No load was sent to a remote player.
            assertTrue(ShadowLog.getLogsForTag("RemoteMediaPlayer").isEmpty());
        } finally {
            cast.disconnect();
        }
    }
}
