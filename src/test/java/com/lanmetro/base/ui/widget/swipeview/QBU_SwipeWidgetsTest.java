/*
 * Drives swipe rows and the 24 hour time picker without a screen. layoutRow builds a row with only
 * a right panel and lays it out at 1000 by 200 pixels, so widths are real. drag sends one down,
 * move and up sequence to the parent touch listener, then idles the main looper so the settle
 * animation ends. The listener callbacks add 1 for a right open, add 100 for a left open and
 * subtract 1 on close, so one counter shows which side opened and whether it closed again.
 */
package com.lanmetro.base.ui.widget.swipeview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.NumberPicker;

import com.lanmetro.base.ui.widget.timepicker.QBU_24HourTimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QBU_SwipeWidgetsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private QBU_SwipeView layoutRow() {
        QBU_SwipeView row = new QBU_SwipeView(context, true, R.layout.qbu_transfer_list_item_main, 0,
                QBU_SwipeView.SWIPE_ACTION_NONE, 0, R.layout.qbu_transfer_list_item_right, QBU_SwipeView.SWIPE_ACTION_REVEAL, 2);
        // An animation time of 1 keeps the open and close animations short enough to finish in one
        // looper idle.
        row.setSwipeAnimationTime(1);
        row.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        row.layout(0, 0, 1000, 200);
        return row;
    }

    private static MotionEvent event(int action, float x) {
        long now = SystemClock.uptimeMillis();
        // Every event uses the same time and a y of 100, inside the 200 pixel row; only x changes.
        return MotionEvent.obtain(now, now, action, x, 100, 0);
    }

    private static void drag(QBU_SwipeViewParentTouchListener listener, QBU_SwipeView row, float fromX, float toX) {
        listener.onTouch(row, event(MotionEvent.ACTION_DOWN, fromX));
        listener.onTouch(row, event(MotionEvent.ACTION_MOVE, toX));
        listener.onTouch(row, event(MotionEvent.ACTION_UP, toX));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aRowOpensOnlyWhenDraggedPastAThirdOfItsPanel() {
        QBU_SwipeView row = layoutRow();
        final int[] opened = {0};
        QBU_SwipeViewParentTouchListener listener = QBU_SwipeViewParentTouchListener.getInstance(context, row);
        listener.setSwipeViewListener(new QBU_SwipeViewListener() {
            @Override
            public void onSwipeViewOpened(QBU_SwipeView swipeView, boolean isRight) {
                opened[0] += isRight ? 1 : 100;
            }

            @Override
            public void onSwipeViewClosed(QBU_SwipeView swipeView, boolean isRight) {
                opened[0] -= 1;
            }
        });
        // The open threshold depends on the laid out panel width, so drags are given as fractions
        // of it. The width check makes a quarter and a half differ by enough pixels.
        int panel = row.getSwipeRightView().getWidth();
        assertTrue(panel > 90);

        // less than a third of the panel: the row falls back closed
        drag(listener, row, 900, 900 - panel / 4);
        assertFalse(row.isSwipeViewOpened());

        // Half the panel is past the one-third threshold, and a right open adds 1 to the counter.
        drag(listener, row, 900, 900 - panel / 2);
        assertEquals(QBU_SwipeView.SWIPE_OPEN_RIGHT, row.getSwipeViewOpenedType());
        assertEquals(1, opened[0]);

        // Closing through the listener reports the close and brings the counter back to 0.
        listener.closeAllOpenedSwipeViewItems();
        assertFalse(row.isSwipeViewOpened());
        assertEquals(0, opened[0]);
    }

    @Test
    public void aRowTellsItsOwnListenerWhenItOpensAndCloses() {
        QBU_SwipeView row = layoutRow();
        final int[] opened = {0};
        row.setSwipeViewListener(new QBU_SwipeViewListener() {
            @Override
            public void onSwipeViewOpened(QBU_SwipeView swipeView, boolean isRight) {
                opened[0] += isRight ? 1 : 100;
            }

            @Override
            public void onSwipeViewClosed(QBU_SwipeView swipeView, boolean isRight) {
                opened[0] -= 1;
            }
        });

        assertTrue(row.openSwipeView(QBU_SwipeView.SWIPE_OPEN_RIGHT));
        assertEquals(1, opened[0]);
        row.closeSwipeView();
        assertEquals(0, opened[0]);
    }

    @Test
    public void timePickerKeepsTheTimeOfDay() {
        // 1 day 1 h 2 min 3 s: the day is dropped
        QBU_24HourTimePicker picker = new QBU_24HourTimePicker(context, 90123000L);
        // 90123000 ms splits into 86400000 for the day, 3600000 for the hour, 120000 for the
        // minutes and 3000 for the seconds.
        NumberPicker hours = picker.findViewById(com.lanmetro.base.ui.R.id.qbu_number_picker_hours);
        NumberPicker minutes = picker.findViewById(com.lanmetro.base.ui.R.id.qbu_number_picker_minutes);
        NumberPicker seconds = picker.findViewById(com.lanmetro.base.ui.R.id.qbu_number_picker_seconds);
        assertEquals(1, hours.getValue());
        assertEquals(2, minutes.getValue());
        assertEquals(3, seconds.getValue());

        final int[] reported = {-1};
        picker.setTimeChangeListener((h, m, s, millis) -> reported[0] = millis);
        // Moving minutes from 2 to 30 gives 3600000 + 1800000 + 3000 = 5403000 ms, and the day
        // dropped at construction stays dropped.
        picker.onValueChange(minutes, 2, 30);
        assertEquals(3600000L + 30 * 60000L + 3000L, picker.getTimeMills());
        assertEquals(picker.getTimeMills(), reported[0]);
        assertTrue(hours.getMaxValue() == 23 && minutes.getMaxValue() == 59);
    }
}
