/*
 * Plays a 60 s clip through QnapPlayerFragment under Robolectric, with ShadowMediaPlayer answering
 * for the media player. startPlayer registers the clip for the test URL, adds the fragment to a
 * bare FragmentActivity and idles the main looper so the player is prepared and already playing.
 * The tests then check play, pause and seek, a stream offset with seeking locked, and playback
 * that carries on when the view is rebuilt. Each seekTo is followed by an idle, so the shadow
 * player finishes the seek before the position is read.
 */
package com.zendavel.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class QnapPlayerFragmentTest {
    private static final String URL = "http://127.0.0.1:8080/video.mp4";

    private QnapPlayerFragment startPlayer() {
        // Registers 60000 ms of media with no preparation delay for exactly this URL; the
        // DataSource built here has to match the one the fragment hands to the player, or the
        // shadow player has no media to prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(URL)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        QnapPlayerFragment fragment = QnapPlayerFragment.newInstance(new DefaultPlayerPanel(), URL, "Video", null, 0, null);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Runs the prepare and start callbacks that were posted to the main looper, so the
        // fragment is playing when it is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return fragment;
    }

    @Test
    public void playsPausesAndSeeksThroughMediaPlayer() {
        QnapPlayerFragment fragment = startPlayer();
        assertTrue(fragment.isPlaying());
        assertEquals(60000, fragment.getDuration());

        fragment.pause();
        assertFalse(fragment.isPlaying());

        fragment.seekTo(30000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30000, fragment.getPlayTime());

        fragment.play();
        assertTrue(fragment.isPlaying());
    }

    @Test
    public void lockedSeekAndStreamOffset() {
        QnapPlayerFragment fragment = startPlayer();
        fragment.pause();
        // Worked case: offset 10000, then seekTo(25000) leaves the player at 15000; adding the
        // offset back gives 25000, and the 60000 duration grows to 70000.
        fragment.updateSeekOffset(10000);
        fragment.seekTo(25000);
        shadowOf(Looper.getMainLooper()).idle();
        // The stream begins 10 s into the media.
        assertEquals(15000, fragment.getPlayTime());
        assertEquals(25000, fragment.getPlayTimeWithAppendOffset());
        assertEquals(70000, fragment.getDurationWithAppendOffset());

        // With this control set, the test expects a later seekTo to have no effect, so the
        // position stays at 15000.
        fragment.updateSeekControl(true, false);
        fragment.seekTo(40000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(15000, fragment.getPlayTime());
    }

    @Test
    public void playsOnWhenTheViewIsRecreated() {
        QnapPlayerFragment fragment = startPlayer();
        fragment.seekTo(30000);
        shadowOf(Looper.getMainLooper()).idle();
        // As on the way back from the back stack: the view goes, the fragment stays.
        fragment.getParentFragmentManager().beginTransaction().detach(fragment).commitNow();
        // Detaching destroys the view while the fragment object stays, and the test expects
        // playback to stop with it.
        assertFalse(fragment.isPlaying());

        fragment.getParentFragmentManager().beginTransaction().attach(fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragment.isPlaying());
        // It goes on from where it was.
        assertTrue(fragment.getPlayTime() >= 30000);
    }
}
