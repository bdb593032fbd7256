/*
 * Checks which activity CommonResource.streamingVideoPlaybackProcess starts for a video URL under
 * each value of the stored video playback player preference. The helper play writes the
 * preference, builds a VideoInfo with a local HTTP URL and returns whatever activity the call
 * started. Each test then reads the choice from that intent or, for the asking value, from the
 * dialog left on screen.
 */
package com.zendavel.qsync.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.zendavel.qsync.common.videoplaybackprocess.VideoInfo;
import com.zendavel.qsync.mediaplayer.VideoPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** A NAS video opens in the player the settings name (video_playback_player). */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerChoiceTest {
    /**
     * A fresh activity per call keeps the returned intent tied to this call; commit stores the
     * preference synchronously, so it is in place before the playback call runs.
     */
    private Intent play(int player) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSharedPreferences(SystemConfig.PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putInt(SystemConfig.PREFERENCES_VIDEO_PLAYBACK_PLAYER, player).commit();
        VideoInfo videoInfo = new VideoInfo(0, false);
        videoInfo.setMediaURL("http://127.0.0.1:8080/movie.mp4");
        CommonResource.streamingVideoPlaybackProcess(activity, null, new QCL_FileItem(), videoInfo);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void eachSettingOpensItsPlayer() {
        // Value 0 opens the app's own VideoPlayerActivity, value 1 gives a plain ACTION_VIEW on
        // the stream URL, and value 2 gives a system chooser.
        assertEquals(VideoPlayerActivity.class.getName(), play(0).getComponent().getClassName());
        Intent system = play(1);
        assertEquals(Intent.ACTION_VIEW, system.getAction());
        assertEquals("http://127.0.0.1:8080/movie.mp4", system.getDataString());
        assertEquals(Intent.ACTION_CHOOSER, play(2).getAction());
    }

    @Test
    public void askEveryTimeOffersTheThreePlayers() {
        // With value 3 nothing is started yet; instead the latest AlertDialog must list three
        // entries, one per player.
        assertNull(play(3));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(3, dialog.getListView().getAdapter().getCount());
    }
}
