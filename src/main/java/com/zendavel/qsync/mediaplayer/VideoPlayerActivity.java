/*
 * Plays one video through the shared player service inside a QnapPlayListPlayerFragment. The
 * caller stores the file and its session in static fields through setVideoFile before the screen
 * starts. onCreate attaches the fragment, reusing one that was restored after recreation, and
 * waits for the service. onServiceReady gives the service this activity, the fragment and the
 * session. It then either only switches to the multi-zone view, or picks an output mode, builds
 * the VideoInfo with the media URL, replaces the queue with this single video and starts it. The
 * IPlayerCallback methods forward panel actions and player events to the service, and each does
 * nothing while the service is unbound.
 */
package com.zendavel.qsync.mediaplayer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.zendavel.media.DefaultPlayerPanel;
import com.zendavel.media.IPlayerCallback;
import com.zendavel.media.QnapPlayListPlayerFragment;
import com.zendavel.qsync.R;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.common.SystemConfig;
import com.zendavel.qsync.common.videoplaybackprocess.VideoInfo;
import com.zendavel.qsync.common.videoplaybackprocess.VideoPlaybackProcess;
import com.zendavel.qsync.mediaplayer.component.AudioPlayerService;
import com.zendavel.qsync.mediaplayer.component.MediaPlayerDefineValue;
import com.zendavel.qsync.multizone.OutputDeviceInfo;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

/**
 * The app's video player: a QnapPlayListPlayerFragment driven by the service's video controller
 * (on this device, or on a cast device or renderer, where the fragment only shows the remote
 * state). The file list hands the video over by setVideoFile before it starts this screen
 * (extras: server, session, dmcviewmode; with dmcviewmode the video already plays on a renderer).
 */
public class VideoPlayerActivity extends FragmentActivity implements IPlayerCallback {
    private static final String TAG = "[VideoPlayerActivity]---";
    /**
     * Lets onCreate find the fragment the FragmentManager restored after recreation, so a second
     * player fragment is not added.
     */
    private static final String FRAGMENT_TAG = "video_player";

    /**
     * Consumed by onServiceReady and then set to null, so a recreated screen does not start the
     * video again.
     */
    private static QCL_FileItem sVideoFile = null;
    /**
     * Used only when the intent carries no session extra.
     */
    private static QCL_Session sSession = null;

    private MediaPlayerManager mPlayerManager = null;
    private QnapPlayListPlayerFragment mPlayerFragment = null;
    private QCL_Session mSession = null;

    public static void setVideoFile(QCL_FileItem videoFile, QCL_Session session) {
        sVideoFile = videoFile;
        sSession = session;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        mPlayerFragment = (QnapPlayListPlayerFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (mPlayerFragment == null) {
            mPlayerFragment = QnapPlayListPlayerFragment.newInstance(new DefaultPlayerPanel(), "", "", null, 0, null);
            // commitNow attaches the fragment synchronously, so it is in place before
            // onServiceReady hands it to the service.
            getSupportFragmentManager().beginTransaction().replace(R.id.video_player_container, mPlayerFragment, FRAGMENT_TAG).commitNow();
        }

        Intent intent = getIntent();
        QCL_Server server = (QCL_Server) intent.getParcelableExtra("server");
        mSession = (QCL_Session) intent.getParcelableExtra("session");
        // The intent's session wins; the statically stored one is the fallback.
        if (mSession == null) {
            mSession = sSession;
        }
        final boolean dmcViewMode = intent.getBooleanExtra("dmcviewmode", false);
        mPlayerManager = MediaPlayerManager.initialize(this, server, null, "video");
        mPlayerManager.runWithService(new Runnable() {
            @Override
            public void run() {
                // The flag is final so the anonymous runnable can capture it.
                onServiceReady(dmcViewMode);
            }
        });
    }

    private AudioPlayerService getService() {
        return (mPlayerManager != null) ? mPlayerManager.getPlayerService() : null;
    }

    private void onServiceReady(boolean dmcViewMode) {
        AudioPlayerService service = getService();
        if (service == null) {
            return;
        }
        if (mSession != null) {
            service.setSession(mSession);
            // The service takes the admin flag as the string "1" or "0".
            service.setIsAdmin(mSession.isAdmin() ? "1" : "0");
        }
        // The activity and fragment are set before either branch below, because both
        // switchMultiZone and playback go through the service.
        service.setActivity(this);
        service.setPlayerFragment(mPlayerFragment);
        // With dmcviewmode, or with no handed-over file (as after recreation, since sVideoFile was
        // cleared), the service only switches to the multi-zone view and the queue is left alone.
        if (dmcViewMode || sVideoFile == null) {
            service.switchMultiZone();
            return;
        }
        QCL_FileItem item = sVideoFile;
        boolean local = CommonResource.isLocalFile(item.getPath());
        int mode = service.getOutputMode();
        OutputDeviceInfo device = CommonResource.getOutputDeviceInfo();
        // A network media output mode with no output device selected falls back to streaming on
        // this device.
        if (CommonResource.isNetworkMediaDevice(mode) && device == null) {
            mode = AudioPlayerService.OUTPUTMODE_STREAMING;
        }
        service.switchOutputMode(mode, device, MediaPlayerDefineValue.FILE_TYPE_VIDEO);
        // Content type is 1 for a local file and 0 for a NAS file.
        service.setContentType(local ? 1 : 0);
        service.setCurrentFolderPath(CommonResource.getCurrentFolderPath());
        service.setVideoInfo(getVideoInfo(item, local));
        // The queue is cleared and then holds only this video, so next and previous stay within
        // it.
        service.clearPlaylist();
        ArrayList<QCL_FileItem> list = new ArrayList<QCL_FileItem>();
        list.add(item);
        service.enqueue(list, MediaPlayerDefineValue.ENQUEUE_POSITION_LAST);
        service.play(item);
        service.startPlayContent();
        // Cleared only after playback has been started, so the file is used once.
        sVideoFile = null;
    }

    /**
     * A NAS video plays in the resolution chosen in the settings (transcoded on the fly when that
     * is the quality rule); a local one from its file.
     */
    private VideoInfo getVideoInfo(QCL_FileItem item, boolean local) {
        if (local) {
            // A local file gets resolution 0 and no transcoding; its URL points straight at the
            // file.
            VideoInfo videoInfo = new VideoInfo(0, false);
            videoInfo.setMediaURL(CommonResource.getLocalFileUrl(item, true));
            return videoInfo;
        }
        SharedPreferences pref = getSharedPreferences(SystemConfig.PREFERENCES_NAME, MODE_PRIVATE);
        // Resolution 0 is used when the setting was never stored.
        int resolution = pref.getInt(SystemConfig.PREFERENCES_VIDEO_PLAYBACK_RESOLUTION, 0);
        boolean realTimeTranscode = SystemConfig.VIDEO_QUALITY_RULE == SystemConfig.VIDEO_QUALITY_RULE_REALTIME_TRANSCODING;
        VideoInfo videoInfo = new VideoInfo(resolution, realTimeTranscode);
        VideoPlaybackProcess process = new VideoPlaybackProcess(this, mSession, item, videoInfo);
        process.enableStreamProcess(false);
        // After process() runs, the URL that is logged and returned is whatever it left in
        // videoInfo.
        process.process();
        DebugLog.log(TAG + "play " + item.getName() + ": " + videoInfo.getMediaURL());
        return videoInfo;
    }

    @Override
    protected void onDestroy() {
        if (mPlayerManager != null) {
            mPlayerManager.release();
        }
        super.onDestroy();
    }

    // IPlayerCallback: the panel's actions and the local player's events go to the service.

    @Override
    public void encounterError() {
        AudioPlayerService service = getService();
        if (service != null) service.encounterError();
    }

    @Override
    public void backward() {
        AudioPlayerService service = getService();
        // Steps back 10000 ms, stopping at 0. For example, from 4000 ms it seeks to 0 rather than
        // to -6000.
        if (service != null) service.seek(Math.max(0, service.getCurrentPosition() - 10000));
    }

    @Override
    public void forward() {
        AudioPlayerService service = getService();
        // Steps ahead 10000 ms. The upper bound is left to the service's seek.
        if (service != null) service.seek(service.getCurrentPosition() + 10000);
    }

    @Override
    public void pause() {
        AudioPlayerService service = getService();
        if (service != null) service.pause();
    }

    @Override
    public void play() {
        AudioPlayerService service = getService();
        if (service != null) service.play();
    }

    @Override
    public void stop() {
        AudioPlayerService service = getService();
        if (service != null) service.stop();
    }

    @Override
    public void seek(long time) {
        AudioPlayerService service = getService();
        if (service != null) service.seek(time);
    }

    @Override
    public void next() {
        AudioPlayerService service = getService();
        if (service != null) service.playNext();
    }

    @Override
    public void previous() {
        AudioPlayerService service = getService();
        if (service != null) service.playPrevious();
    }

    @Override
    public void changeVolumn(int type) {
        AudioPlayerService service = getService();
        if (service == null) return;
        // The step is a tenth of the maximum volume, at least 1. A maximum of 15 gives a step of 1
        // and 25 gives 2. A positive type raises the volume; any other value lowers it.
        int step = Math.max(1, service.getMaxVolume() / 10);
        service.setVolume(service.getCurrentVolume() + (type > 0 ? step : -step));
    }

    @Override
    public void hideActionBar(boolean visible) {
    }

    @Override
    public void onPlayerPlay() {
        AudioPlayerService service = getService();
        if (service != null) service.onPlayerPlay();
    }

    @Override
    public void onPlayerPause() {
        AudioPlayerService service = getService();
        if (service != null) service.onPlayerPause();
    }

    @Override
    public void onPlayerStop() {
        AudioPlayerService service = getService();
        if (service != null) service.onPlayerStop();
    }

    @Override
    public void onPlayerEnd() {
        AudioPlayerService service = getService();
        if (service != null) service.onPlayerEnd();
    }

    @Override
    public void onVideoOut() {
        AudioPlayerService service = getService();
        if (service != null) service.onVideoOut();
    }

    @Override
    public void handlePlayError() {
        AudioPlayerService service = getService();
        if (service != null) service.handlePlayError();
    }

    @Override
    public void onSelectQualityItem(int index, long time) {
        AudioPlayerService service = getService();
        if (service != null) service.onSelectQualityItem(index, time);
    }
}
