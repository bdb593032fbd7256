/*
 * Runs a minimal splash subclass under Robolectric and checks its timed hand-off. The subclass
 * only supplies the next page's intent and two platform drawables. The test advances the main
 * looper's clock to see when the splash finishes.
 */
package com.lanmetro.base.ui.activity.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class QBU_SplashTest {
    public static class TestSplash extends QBU_Splash {
        @Override
        protected Intent getNextPageIntent() {
            return new Intent(this, TestSplash.class).setAction("next");
        }

        @Override
        protected int getIDimgLandscapeSplash() {
            return android.R.drawable.ic_menu_gallery;
        }

        @Override
        protected int getIDimgProtraitSplash() {
            return android.R.drawable.ic_menu_camera;
        }
    }

    @Test
    public void theSplashOpensTheNextPageAfterItsTimeout() {
        ActivityController<TestSplash> controller = Robolectric.buildActivity(TestSplash.class);
        // The AppCompat theme is set on the built but not yet created activity, before setup runs
        // its lifecycle.
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_DarkActionBar);
        TestSplash splash = controller.setup().get();
        assertTrue(splash.m_llSplash != null);

        // Idling 1900 ms and then 200 ms straddles the timeout: the splash must still be open at
        // 1.9 s and finished by 2.1 s, so the delay lies between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertFalse(splash.isFinishing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(splash.isFinishing());
        assertEquals("next", shadowOf(splash).getNextStartedActivity().getAction());
    }
}
