/*
 * Drives team folder sharing end to end against a StubNas on a local port, with two accounts
 * registered as server entries in one QBW_ServerController: an admin owner and a plain user who
 * gets invited. Each test shares /home/Project from the owner, either through the
 * ShareToUserSettingActivity screen or directly with ListController.shareTo. It then acts on
 * NasFileListHD holding a TeamFolderViewPager and checks the outcome by asking the NAS for the
 * owner's member list or the invited user's shared folders. The screens talk to the NAS off the
 * main thread, so waitFor alternates main looper time with real sleeps until a probe returns
 * non-null. find walks the view tree for a visible widget by its text. setUp must bind the
 * services and initialise the session manager before any session is acquired.
 */
package com.zendavel.qsync.teamfolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zendavel.qsync.AppTestRunner;
import com.zendavel.qsync.R;
import com.zendavel.qsync.common.ServerRuntimeDataManager;
import com.zendavel.qsync.controller.AuthController;
import com.zendavel.qsync.controller.ListController;
import com.zendavel.qsync.filestation.QtsFileStationDefineValue;
import com.zendavel.qsync.globalsettings.GlobalSettingsFragment;
import com.zendavel.qsync.jsonTypeRef.qbox_team_folder;
import com.zendavel.qsync.jsonTypeRef.qbox_team_folder_get_member;
import com.zendavel.qsync.mediaplayer.component.AudioPlayerService;
import com.zendavel.qsync.nasfilelist.NasFileListHD;
import com.zendavel.qsync.stubnas.StubNas;
import com.zendavel.qsync.transferstatus.TransferService;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SessionManagerConfiguration;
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
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Callable;

/**
 * Team folder sharing against the stub NAS, with alice sharing /home/Project and bob invited:
 * share to a user, the invited user accepts, denies or leaves in the team folder manager, the
 * owner unshares there, and the owner changes the members.
 */
@RunWith(AppTestRunner.class)
public class TeamFolderJobsTest {

    /**
     * NAS path of the shared folder as the owner sees it; setUp creates the matching directory
     * homes/alice/Project under the NAS data folder.
     */
    private static final String FOLDER = "/home/Project";

    /**
     * A fresh folder for each test, removed after it, so the users file and the NAS data never
     * carry over from one test to the next.
     */
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    private StubNas mNas;
    /**
     * The port the NAS returned from start, written into both server entries by server().
     */
    private int mPort;
    private Context mContext;
    /**
     * Both entries point at the same NAS; which one a session or screen uses decides whose side of
     * the share a step sees.
     */
    private QCL_Server mAlice;
    private QCL_Server mBob;

    @Before
    public void setUp() throws Exception {
        File users = mTmp.newFile("users.properties");
        // One account per line, each with the password that server() sets on its entry.
        Files.write(users.toPath(), "alice=admin,secret\nbob=user,secret\n".getBytes(StandardCharsets.UTF_8));
        File data = mTmp.newFolder("nas");
        mNas = new StubNas(data, users);
        // start(0) returns the port in use, which the server entries need before any request is
        // made.
        mPort = mNas.start(0);
        // Created before any share request, so the folder to share already exists on the NAS.
        new File(data, "homes/alice/Project").mkdirs();
        mContext = RuntimeEnvironment.getApplication();
        // Robolectric connects bindService only to binders registered with it, so a set-up
        // TransferService's binder is registered for the activities that bind to it.
        TransferService service = Robolectric.setupService(TransferService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(new Intent(mContext, TransferService.class),
                new ComponentName(mContext, TransferService.class), service.onBind(new Intent(mContext, TransferService.class)));
        // The audio service is only created, and its binder is taken with a null intent, then
        // registered the same way.
        AudioPlayerService audio = Robolectric.buildService(AudioPlayerService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(new Intent(mContext, AudioPlayerService.class),
                new ComponentName(mContext, AudioPlayerService.class), audio.onBind(null));
        // The session manager singleton needs this configuration before acquireSession works;
        // AuthController is its login API, redirects are allowed and no login status listener is
        // set.
        QBW_SessionManager.getSingletonObject().init(new QBW_SessionManagerConfiguration.Builder(mContext)
                .setAuthenticationAPI(new AuthController(mContext)).seLoginStatusListener(null).setSupportRedirect(true).build());
        QBW_ServerController controller = new QBW_ServerController(mContext);
        controller.init();
        // Published through ServerRuntimeDataManager so the screens look servers up in the same
        // controller the test adds entries to.
        ServerRuntimeDataManager.setServerController(controller);
        mAlice = server(controller, "alice");
        mBob = server(controller, "bob");
    }

    @After
    public void tearDown() {
        // Frees the NAS port before the next test's setUp starts another instance.
        mNas.stop();
    }

    /**
     * Builds a plain HTTP entry (SSL "0") for one account on the loopback NAS and registers it;
     * the user name in the display name keeps the two entries apart.
     */
    private QCL_Server server(QBW_ServerController controller, String user) {
        QCL_Server server = new QCL_Server("Stub NAS " + user, "127.0.0.1");
        server.setPort(String.valueOf(mPort));
        server.setSSL("0");
        server.setUsername(user);
        server.setPassword("secret");
        controller.newServer(server);
        return server;
    }

    private QCL_Session session(QCL_Server server) {
        // Asked for on each call instead of kept in a field, leaving reuse of sessions to the
        // session manager.
        return QBW_SessionManager.getSingletonObject().acquireSession(server, new QBW_CommandResultController());
    }

    /** alice shares the folder to bob through the controller; returns its team folder id. */
    private String shareToBob() {
        // shareTo returning status 0 is the only success check here.
        assertEquals(0, ListController.shareTo(session(mAlice), mContext, 1, new ArrayList<String>(Collections.singletonList("bob")), FOLDER,
                null, new QBW_CommandResultController()).getStatus());
        // Takes the share id of the first folder in the owner's SHARE list, which is the one just
        // shared because each test starts on an empty NAS.
        return ListController.getTeamFolderList(session(mAlice), mContext, QtsFileStationDefineValue.EventType.SHARE, 0, 0, 100, null)
                .getTeam_folder().get(0).getShare_id();
    }

    /** bob's status in the team folder as the owner's member list gives it, or null. */
    private Integer bobStatus(String shareId) {
        // Reads the first page of local users, up to 100, with the remaining text arguments empty.
        qbox_team_folder_get_member members = ListController.getShareMemberInfo(session(mAlice), mContext, shareId, 0, 100,
                QtsFileStationDefineValue.UserType.LOCAL_USER, "", "", "", null, new QBW_CommandResultController());
        // Matched by exact name; null at the end means the member is not listed at all, which
        // ownerRemovesAnInvitedMember expects.
        for (qbox_team_folder_get_member.Datas d : members.getDatas()) {
            if (d.getName().equals("bob")) {
                return d.getEvent_status();
            }
        }
        return null;
    }

    /** The main screen of the user, showing the team folder manager as the drawer item opens it. */
    private NasFileListHD openManager(QCL_Server server) {
        // NasFileListHD takes the account from the "server" extra.
        Intent intent = new Intent(mContext, NasFileListHD.class).putExtra("server", server);
        NasFileListHD activity = Robolectric.buildActivity(NasFileListHD.class, intent).setup().get();
        // Puts the manager straight into the main container instead of tapping the drawer;
        // drawerMovesOnFromTheManager covers the drawer path.
        activity.replaceFragmentToMainContainer(new TeamFolderViewPager());
        return activity;
    }

    private static <T> T waitFor(Callable<T> probe) throws Exception {
        // Up to 150 rounds, each advancing the main looper 50 ms of simulated time, probing, then
        // sleeping 50 ms of real time so NAS requests on other threads can finish: at most about
        // 7.5 s of real waiting. Returns null on timeout, so callers wrap it in an assertion.
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            T found = probe.call();
            if (found != null) {
                return found;
            }
            Thread.sleep(50);
        }
        return null;
    }

    private static <T extends View> T find(View v, Class<T> type, String text) {
        // The view must be a TextView or subclass, as its text is read through that cast; isShown
        // skips views whose own or an ancestor's visibility hides them, such as rows on a page not
        // shown.
        if (type.isInstance(v) && v.isShown() && text.contentEquals(((TextView) v).getText())) {
            return type.cast(v);
        }
        // Depth first, parent before its children, returning the first match in child order.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Button waitForButton(final Activity activity, final int textId) throws Exception {
        // Searched from the activity's decor view on each probe, so widgets in a dialog window are
        // not found here; confirm handles dialogs.
        return waitFor(() -> find(activity.getWindow().getDecorView(), Button.class, activity.getString(textId)));
    }

    private static void confirm() throws Exception {
        // Takes the latest AlertDialog Robolectric recorded, so an earlier dialog still being the
        // latest would get the click.
        AlertDialog dialog = waitFor(ShadowAlertDialog::getLatestAlertDialog);
        assertNotNull(dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void shareFolderToAnotherUser() throws Exception {
        // The share screen gets the folder path and the owner's entry as extras.
        Intent intent = new Intent(mContext, ShareToUserSettingActivity.class).putExtra("share_folder_path", FOLDER).putExtra("server", mAlice);
        final ShareToUserSettingActivity activity = Robolectric.buildActivity(ShareToUserSettingActivity.class, intent).setup().get();
        final ListView users = activity.findViewById(R.id.listView_member);
        // Waits for both adapter data and laid-out child rows, since performItemClick is given a
        // real child view.
        assertNotNull(waitFor(() -> users.getAdapter().getCount() > 0 && users.getChildCount() > 0 ? users : null));
        // The first row is ticked; the assertions below show it is the invited user who ends up
        // with the share.
        users.performItemClick(users.getChildAt(0), 0, 0);
        activity.findViewById(R.id.button_apply).performClick();
        // The activity finishing after apply is the sign that the share request went through.
        assertNotNull(waitFor(() -> activity.isFinishing() ? activity : null));

        // Checked from the invited user's side: one SHARED folder, named after the last segment of
        // the path.
        qbox_team_folder shared = ListController.getTeamFolderList(session(mBob), mContext, QtsFileStationDefineValue.EventType.SHARED, 0, 0, 100, null);
        assertEquals(1, shared.getTeam_folder().size());
        assertEquals("Project", shared.getTeam_folder().get(0).getName());
        // 8 is the member status the test expects right after the invitation, before any answer.
        assertEquals(Integer.valueOf(8), bobStatus(shared.getTeam_folder().get(0).getShare_id()));
    }

    @Test
    public void invitedUserAcceptsInTheManager() throws Exception {
        String shareId = shareToBob();
        NasFileListHD activity = openManager(mBob);

        // The Accept button shows on the invited user's row once the manager has loaded the list.
        waitForButton(activity, R.string.accept).performClick();

        // After accepting, the row offers Leave instead, and the owner's member list reports 32.
        assertNotNull(waitForButton(activity, R.string.appui_leave));
        assertEquals(Integer.valueOf(32), bobStatus(shareId));
    }

    @Test
    public void invitedUserDeniesInTheManager() throws Exception {
        String shareId = shareToBob();
        NasFileListHD activity = openManager(mBob);

        // Unlike Accept, Reject asks for confirmation in a dialog.
        waitForButton(activity, R.string.appui_reject).performClick();
        confirm();

        // The deny request runs after the dialog closes, so the NAS is polled; the probe yields 16
        // or null, so a timeout fails the equals.
        assertEquals(Integer.valueOf(16), waitFor(() -> Integer.valueOf(16).equals(bobStatus(shareId)) ? 16 : null));
    }

    @Test
    public void memberLeavesInTheManager() throws Exception {
        String shareId = shareToBob();
        // Accepted through ListController beforehand, so the manager opens on a folder the user is
        // already a member of.
        assertEquals(0, ListController.acceptShare(session(mBob), mContext, shareId, "Project", shareId, null, new QBW_CommandResultController()).getStatus());
        NasFileListHD activity = openManager(mBob);

        // Leave is confirmed through a dialog as well.
        waitForButton(activity, R.string.appui_leave).performClick();
        confirm();

        // 128 is the status the test expects for a member who has left.
        assertEquals(Integer.valueOf(128), waitFor(() -> Integer.valueOf(128).equals(bobStatus(shareId)) ? 128 : null));
    }

    @Test
    public void ownerUnsharesInTheManager() throws Exception {
        shareToBob();
        NasFileListHD activity = openManager(mAlice);

        // No confirm call follows: in this flow Unshare acts without a dialog.
        waitForButton(activity, R.string.appui_unshare).performClick();

        // Judged on both ends: the invited user's SHARED list turns empty, then the Unshare button
        // is gone from the owner's screen.
        assertNotNull(waitFor(() -> ListController.getTeamFolderList(session(mBob), mContext, QtsFileStationDefineValue.EventType.SHARED, 0, 0, 100, null)
                .getTeam_folder().isEmpty() ? activity : null));
        assertNotNull(waitFor(() -> find(activity.getWindow().getDecorView(), Button.class, activity.getString(R.string.appui_unshare)) == null ? activity : null));
    }

    /** The owner unshares the only folder he shares: its page then shows the empty notice, not an empty list. */
    @Test
    public void unsharingTheOnlyFolderShowsTheEmptyNotice() throws Exception {
        shareToBob();
        NasFileListHD activity = openManager(mAlice);
        Button unshare = waitForButton(activity, R.string.appui_unshare);
        // Climbs from the button through its parents to the first ancestor holding the empty
        // notice, which is the page the row sits on; this relies on the notice being inside one of
        // those ancestors.
        View page = unshare;
        while (page.findViewById(R.id.textView_emptyNotice) == null) {
            page = (View) page.getParent();
        }
        // Found before the click, while the row and its button are still in the tree to start
        // from.
        final View notice = page.findViewById(R.id.textView_emptyNotice);

        unshare.performClick();

        // isShown needs the notice and all its ancestors visible, so this checks that the page
        // shows it, not only that it holds it.
        assertNotNull(waitFor(() -> notice.isShown() ? notice : null));
    }

    @Test
    public void ownerRemovesAnInvitedMember() throws Exception {
        String shareId = shareToBob();
        NasFileListHD manager = openManager(mAlice);
        // The member screen is not launched for real: Robolectric records the started intent,
        // which the test checks and then builds the activity from.
        waitForButton(manager, R.string.appui_modify).performClick();
        Intent edit = shadowOf(manager).getNextStartedActivity();
        assertEquals(ModifyShareMemberSettingActivity.class.getName(), edit.getComponent().getClassName());

        final ModifyShareMemberSettingActivity activity = Robolectric.buildActivity(ModifyShareMemberSettingActivity.class, edit).setup().get();
        final ListView members = activity.findViewById(R.id.listView_member);
        // an invited member who has not answered yet is shown as waiting, and ticked
        TextView waiting = waitFor(() -> find(members, TextView.class, activity.getString(R.string.still_waiting)));
        assertNotNull(waiting);
        // Clicking the first row unticks the waiting member, so applying withdraws the invitation.
        members.performItemClick(members.getChildAt(0), 0, 0);
        activity.findViewById(R.id.button_apply).performClick();
        assertNotNull(waitFor(() -> activity.isFinishing() ? activity : null));

        // The member is gone from the owner's list altogether rather than carrying another status.
        assertNull(bobStatus(shareId));
    }
    /** Taps the drawer row with this title and lets the drawer's delayed click run. */
    private static void tapDrawerItem(NasFileListHD activity, int titleId) {
        tapDrawerItem(activity, activity.getString(titleId));
    }

    /** The same by the row's text, e.g. a root folder of the server. */
    public static void tapDrawerItem(NasFileListHD activity, String text) {
        ListView menu = activity.findViewById(R.id.qbu_slide_menu_list);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Each row's view is built from the adapter instead of read from the ListView's
            // children, so rows off screen are checked too.
            TextView title = menu.getAdapter().getView(i, null, menu).findViewById(R.id.qbu_slide_menu_item_title);
            if (title != null && text.contentEquals(title.getText())) {
                // Clicked with a null view and the row's id from the adapter.
                menu.performItemClick(null, i, menu.getItemIdAtPosition(i));
                // One simulated second is assumed to cover the drawer's delay before its click
                // runs.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                return;
            }
        }
        // A missing title fails here with its text, instead of showing up as a later, less clear
        // failure.
        throw new AssertionError("no drawer item " + text);
    }

    @Test
    public void drawerMovesOnFromTheManager() throws Exception {
        Intent intent = new Intent(mContext, NasFileListHD.class).putExtra("server", mAlice);
        NasFileListHD activity = Robolectric.buildActivity(NasFileListHD.class, intent).setup().get();
        // This time the manager is reached through the drawer; the view pager being present shows
        // it is up.
        tapDrawerItem(activity, R.string.team_folder_manager);
        assertNotNull(activity.findViewById(R.id.qbu_viewpager));

        // leaving the manager detaches its fragments: the settings page takes its place
        tapDrawerItem(activity, R.string.qbu_settings);
        assertNull(activity.findViewById(R.id.qbu_viewpager));
        // The settings fragment is now what the main container holds.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.qbu_main_container) instanceof GlobalSettingsFragment);
    }
}
