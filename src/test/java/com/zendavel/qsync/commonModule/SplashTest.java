/*
 * Checks where Splash sends the user after its timeout. It goes to TutorialActivity with the
 * welcomepage action on the first run, to ServerLoginActivity once the tutorial was skipped, and
 * nowhere if the user presses Home first. setUp binds a TransferService for the later pages, and
 * nextPageOfSplash advances the main looper by the splash's own timeout and returns the intent it
 * started. The two splash runs and the Skip click share one test method, in that order.
 */
package com.zendavel.qsync.commonModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.zendavel.qsync.AppTestRunner;
import com.zendavel.qsync.R;
import com.zendavel.qsync.serverlogin.ServerLoginActivity;
import com.zendavel.qsync.transferstatus.TransferService;
import com.zendavel.qsync.welcomepage.TutorialActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The start: the splash leads to the tutorial on the first run, and to the server list once it was passed. */
@RunWith(AppTestRunner.class)
public class SplashTest {

    @Before
    public void setUp() {
        // the transfer service the pages after the splash bind to
        TransferService service = Robolectric.setupService(TransferService.class);
        // Binding the service to TransferService's component lets any bindService for it connect
        // to this instance.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), TransferService.class), service.onBind(new Intent()));
    }

    /** Starts the splash, lets its timeout pass and returns the page it opened. */
    private static Intent nextPageOfSplash() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // Checking for no page first proves the next page is opened by the timeout and not during
        // setup.
        assertNull("the splash waits for its timeout", shadowOf(splash).getNextStartedActivity());
        // idleFor advances the paused main looper clock by exactly getTimeout(), so the splash's
        // delayed step runs; a shorter advance would leave the next check null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(splash.getTimeout()));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull("the splash opened no page", next);
        return next;
    }

    @Test
    public void firstRunShowsTheTutorialThenLaterRunsTheServerList() {
        Intent next = nextPageOfSplash();
        assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("welcomepage", next.getAction());

        // Skip on the tutorial goes on to the server list
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, next).setup().get();
        // Skip is expected to start ServerLoginActivity directly, and the second splash run
        // afterwards is expected to go there too instead of to the tutorial.
        tutorial.findViewById(R.id.button_Skip).performClick();
        assertEquals(ServerLoginActivity.class.getName(), shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());

        next = nextPageOfSplash();
        assertEquals(ServerLoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void homeDuringTheSplashOpensNoPage() {
        ActivityController<Splash> controller = Robolectric.buildActivity(Splash.class).setup();
        Splash splash = controller.get();
        // userLeaving delivers the user-leave hint the way a Home press does; after the full
        // timeout no page may be started and the splash must be finishing.
        controller.userLeaving(); // Home
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(splash.getTimeout()));

        assertNull(shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.isFinishing());
    }
}
