/*
 * Checks the tutorial screen with a toolbar from end to end. A fragment subclass supplies pages
 * until getTutorialPageInfo returns null, and the activity hosts that fragment. The test presses
 * the button to page through. On the last page it expects the button to read the start label, the
 * activity to finish, the start page class to be started and the first run to be recorded in
 * shared preferences.
 */
package com.lanmetro.base.ui.activity.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.lanmetro.base.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class QBU_TutorialWithToolbarTest {
    public static class Pages extends QBU_TutorialFragment {
        @Override
        protected QBU_TutorialPageInfo getTutorialPageInfo(int position) {
            // Positions 0 to 2 get a page and position 3 returns null, which the test expects to
            // end the page count at 3.
            return position < 3 ? new QBU_TutorialPageInfo(android.R.string.ok, android.R.drawable.ic_menu_info_details, android.R.string.cancel) : null;
        }

        @Override
        protected Class<?> getStartPageClass() {
            // The start page points back at the same activity, so the started intent can be
            // checked by class name.
            return TutorialScreen.class;
        }
    }

    public static class TutorialScreen extends QBU_TutorialWithToolbar {
        @Override
        protected Fragment getTutorialFragment() {
            return new Pages();
        }
    }

    @Test
    public void theButtonTurnsThePagesThenEndsTheFirstRun() {
        ActivityController<TutorialScreen> controller = Robolectric.buildActivity(TutorialScreen.class);
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_DarkActionBar);
        TutorialScreen activity = controller.setup().get();
        // Idling the main looper lets the fragment's pending work run before its views are looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();

        ViewPager pager = activity.findViewById(R.id.qbu_tutorial_viewpager);
        Button button = activity.findViewById(R.id.qbu_tutorial_button);
        assertEquals(3, pager.getAdapter().getCount());

        button.performClick();
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(activity.getString(R.string.qbu_start), button.getText().toString());

        button.performClick();
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TutorialScreen.class.getName(), next.getComponent().getClassName());
        assertEquals(1, activity.getSharedPreferences(QBU_Tutorial.PREFERENCES_NAME, Context.MODE_PRIVATE).getInt(QBU_Tutorial.KEY_SECOND_LAUNCH, 0));
    }
}
