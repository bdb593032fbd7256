/*
 * Runs MediaPlayerManager and AudioPlayerService on Robolectric's shadow media player at SDK 35,
 * with no server involved. track registers each download URL with ShadowMediaPlayer, so setting it
 * as a data source succeeds. The first two tests create the service, register its binder for the
 * service's Intent, initialise the manager on a plain Activity and hand it a list. They then
 * advance the main looper's clock so that a track ends or finishes preparing. The third sets the
 * static render output before creating the service and restores streaming output in finally.
 */
package com.zendavel.qsync.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.mediaplayer.component.AudioPlayerService;
import com.zendavel.qsync.mediaplayer.component.MediaPlayerDefineValue;
import com.lanmetro.common.library.datastruct.QCL_FileItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;

/**
 * A file list hands an audio list to the player manager, which plays it through the bound
 * AudioPlayerService on the device's media player, track after track.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MediaPlayerManagerTest {

    /**
     * Builds a file item whose path is a download URL. The shadow answers that URL from the
     * registered MediaInfo, with a 1000 ms duration and no preparation delay, instead of fetching
     * it.
     */
    private static QCL_FileItem track(String name) {
        QCL_FileItem item = new QCL_FileItem();
        item.setName(name);
        item.setPath("http://127.0.0.1:8080/cgi-bin/filemanager/utilRequest.cgi?func=download&source_path=/Music&source_file=" + name);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        return item;
    }

    @Test
    public void playsAudioListThroughTheServiceAndStepsOnAtTheEndOfATrack() {
        Application app = RuntimeEnvironment.getApplication();
        AudioPlayerService service = Robolectric.buildService(AudioPlayerService.class).create().get();
        // Any bind with this Intent receives the service's binder, so the manager talks to this
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioPlayerService.class),
                new ComponentName(app, AudioPlayerService.class), service.onBind(null));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        ArrayList<QCL_FileItem> list = new ArrayList<QCL_FileItem>();
        list.add(track("a.mp3"));
        list.add(track("b.mp3"));
        MediaPlayerManager manager = MediaPlayerManager.initialize(activity, null, null, "audio");
        // Starts at the first item of the list.
        manager.playbackSongList(list, list.get(0), true, "", MediaPlayerDefineValue.FILE_TYPE_AUDIO);
        // Runs the bind and the preparation callbacks posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(MediaPlayerDefineValue.FILE_TYPE_AUDIO, manager.getCurrentPlaybackFileType());
        // The service's queue holds the whole list, and its current file is the very object passed
        // in, not a copy.
        assertEquals(2, service.getQueue().size());
        assertSame(list.get(0), service.getCurrentAudioFile());
        assertTrue(service.isPlaying());
        assertTrue(manager.iSamesAudio(list.get(0)));

        // the first track ends: the second one plays
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500));
        // Idling 1500 ms passes the first track's 1000 ms duration, so completion advances to
        // b.mp3 and playback continues.
        assertSame(list.get(1), service.getCurrentAudioFile());
        assertTrue(service.isPlaying());
    }

    @Test
    public void stopWhileTheTrackIsStillPreparingKeepsThePlayerStopped() {
        Application app = RuntimeEnvironment.getApplication();
        AudioPlayerService service = Robolectric.buildService(AudioPlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioPlayerService.class),
                new ComponentName(app, AudioPlayerService.class), service.onBind(null));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        ArrayList<QCL_FileItem> list = new ArrayList<QCL_FileItem>();
        list.add(track("slow.mp3"));
        // Re-registers the same URL with a 500 ms preparation delay, overriding track's entry, so
        // the player is still preparing after idle().
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(list.get(0).getPath()), new ShadowMediaPlayer.MediaInfo(1000, 500));
        MediaPlayerManager manager = MediaPlayerManager.initialize(activity, null, null, "audio");
        manager.playbackSongList(list, list.get(0), true, "", MediaPlayerDefineValue.FILE_TYPE_AUDIO);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MediaPlayerDefineValue.PLAYER_STATUS_PREPARING, service.getCurrentPlayerStatus());

        manager.stop();
        // 600 ms passes the 500 ms delay, so the preparation callback arrives after stop; the
        // status must stay STOP and nothing may play.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        assertEquals(MediaPlayerDefineValue.PLAYER_STATUS_STOP, service.getCurrentPlayerStatus());
        assertFalse(service.isPlaying());
    }

    @Test
    public void serviceStartsWhileTheOutputIsTheChromecastOfTheNas() {
        // The output mode is static state read when the service is created, so it is set first.
        CommonResource.setRenderDeviceOutput(AudioPlayerService.OUTPUTMODE_NAS_CHROMECAST, null);
        try {
            AudioPlayerService service = Robolectric.buildService(AudioPlayerService.class).create().get();
            assertEquals(AudioPlayerService.OUTPUTMODE_NAS_CHROMECAST, service.getOutputMode());
        } finally {
            // Restores the streaming output so later tests do not start with this output.
            CommonResource.setRenderDeviceOutput(AudioPlayerService.OUTPUTMODE_STREAMING, null);
        }
    }
}

