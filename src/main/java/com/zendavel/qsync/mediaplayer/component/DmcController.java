/*
 * Drives a remote renderer through NAS calls in place of a local player, while the parent
 * controller supplies the now-playing list, the repeat and shuffle modes and the listeners. Each
 * command goes through sendCommand, which makes the NAS call on a new thread and posts the outcome
 * to the main looper. There updatePlayerStatus sets the status, passes it to the player fragment
 * and the status listener, and starts or stops the position clock. The renderer is never asked for
 * its position: mPlayedTime and mPlayStartClock hold it between them. Nothing is sent until a
 * session and a renderer id are set.
 */
package com.zendavel.qsync.mediaplayer.component;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.zendavel.media.MultiZoneParam;
import com.zendavel.media.QnapPlayListPlayerFragment;
import com.zendavel.qsync.common.videoplaybackprocess.VideoInfo;
import com.zendavel.qsync.controller.ListController;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.multizone.QCL_DmcPlayerStatus;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

/**
 * Plays the now-playing list on a media renderer (DLNA or AirPlay) the NAS drives: every command
 * goes to the NAS (func=qrpac) for the renderer's id, on a worker thread. The renderer gets the
 * files of the current item's NAS folder from the list as its play list, and the track of the
 * item. The position is counted here from the moment the renderer was told to play. The now-playing
 * list, the modes and the listeners are kept as AudioPlayerController keeps them.
 */
public class DmcController extends AudioPlayerController {
    private static final String TAG = "[DmcController]---";

    private static VideoInfo mVideoInfo = null;
    private static String mIsAdmin = "";
    private static String mCurrentFolderPath = "";

    private Activity mActivity = null;
    private QnapPlayListPlayerFragment mPlayerFragment = null;
    /**
     * Empty rather than null, so the equals("") checks in sendCommand, initStatus and setVolume
     * mean that no renderer is chosen.
     */
    private String mDeviceId = "";
    private String mDeviceType = "";
    private int mContentType = 0;
    /**
     * step() honours the repeat and shuffle modes only for the audio type, and switchMultiZone()
     * acts only for the video type.
     */
    private int mCurrentPlaybackFileType = MediaPlayerDefineValue.FILE_TYPE_NONE;

    /**
     * The same instance goes to every dmcPlay call, and nothing in this class reads it.
     */
    private final QCL_DmcPlayerStatus mDmcPlayerStatus = new QCL_DmcPlayerStatus();
    private int mVolume = 0;
    /**
     * Set only by step(): LEFT for next, RIGHT for previous, NONE when the end of the list stops
     * the step. Plays started any other way leave it unchanged.
     */
    private int mSlideDirection = MediaPlayerDefineValue.SLIDE_DIRECTION_NONE;

    /** Milliseconds played before the last start, and when that start was (0 while not playing). */
    private long mPlayedTime = 0;
    /**
     * Non-zero only between a PLAYING status and the next other status, play() or reset().
     */
    private long mPlayStartClock = 0;

    /**
     * sendCommand posts its results here, so listener and fragment calls made for a command run on
     * the main thread. release and deinitStatus drop whatever is still queued.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public DmcController(AudioPlayerService service, String deviceId, String deviceType) {
        super(service);
        setDeviceInfo(deviceId, deviceType);
    }

    /**
     * A null id becomes empty, which the command methods treat as no renderer. Commands sent after
     * this call go to the new id.
     */
    public void setDeviceInfo(String deviceId, String deviceType) {
        mDeviceId = (deviceId != null) ? deviceId : "";
        mDeviceType = (deviceType != null) ? deviceType : "";
    }

    public static void setCurrentFolderPath(String path) {
        mCurrentFolderPath = (path != null) ? path : "";
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public void setPlayerFragment(QnapPlayListPlayerFragment fragment) {
        mPlayerFragment = fragment;
    }

    public void setContentType(int contentType) {
        mContentType = contentType;
    }

    /**
     * Zero and negative types are ignored, so the last positive type stays.
     */
    public void setCurrentPlaybackFileType(int fileType) {
        if (fileType > 0) {
            mCurrentPlaybackFileType = fileType;
        }
    }

    public static void setVideoInfo(VideoInfo videoInfo) {
        mVideoInfo = videoInfo;
    }

    public static void setIsAdmin(String isAdmin) {
        mIsAdmin = (isAdmin != null) ? isAdmin : "";
    }

    //************************************************************************
    // Commands to the renderer
    //************************************************************************

    private interface Command {
        boolean run();
    }

    /**
     * Runs a command on a worker thread; its outcome reaches the listeners on the main thread: the
     * new status when it worked, else an error (what -1) and the stop status.
     */
    private void sendCommand(final String name, final Command command, final int statusOnSuccess) {
        // The command is dropped silently here: no status change and no error reaches the
        // listeners.
        if (mSession == null || mDeviceId.equals("")) {
            DebugLog.log(TAG + name + ": no session or renderer");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean ok = command.run();
                DebugLog.log(TAG + name + " on " + mDeviceId + ": " + ok);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ok) {
                            updatePlayerStatus(statusOnSuccess);
                        } else {
                            updatePlayerStatus(MediaPlayerDefineValue.PLAYER_STATUS_STOP);
                            if (mErrorListener != null) {
                                mErrorListener.onAudioError(-1, 0);
                            }
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void play() {
        // From PAUSED the renderer is asked to resume what it holds, which succeeds when
        // dmcPausePlay returns 0. From any other status the current item is sent again from its
        // start.
        if (mPlayerStatus == MediaPlayerDefineValue.PLAYER_STATUS_PAUSED) {
            sendCommand("resume", new Command() {
                @Override
                public boolean run() {
                    return ListController.dmcPausePlay(mSession, mDeviceId) == 0;
                }
            }, MediaPlayerDefineValue.PLAYER_STATUS_PLAYING);
            return;
        }
        QCL_FileItem item = getCurrentPlaybackFile();
        if (item != null) {
            play(item, 0);
        }
    }

    /**
     * The renderer cannot start inside a track, so position only counts as already played.
     */
    @Override
    public void play(final QCL_FileItem item, int position) {
        if (item == null) {
            return;
        }
        mCurrentPlaybackFile = item;
        // The given position counts as already played. The clock stays at 0 until PLAYING arrives,
        // so time spent in PREPARING is not counted.
        mPlayedTime = Math.max(0, position);
        mPlayStartClock = 0;
        updatePlayerStatus(MediaPlayerDefineValue.PLAYER_STATUS_PREPARING);
        if (mPlayerStatusListener != null) {
            mPlayerStatusListener.updateMediaTitle(getCurrentPlaybackTitle());
        }
        final String folder = getFolderPath(item);
        // The renderer's play list is every item of mPlaylist in the same folder as item, in list
        // order, and track is item's 1-based place among them. For example, a list A(/x), B(/y),
        // C(/x), D(/x) played at D gives names [A, C, D] and track 3.
        final ArrayList<String> names = new ArrayList<String>();
        int track = 0;
        for (QCL_FileItem listItem : mPlaylist) {
            if (folder.equals(getFolderPath(listItem))) {
                names.add(listItem.getName());
                // Matched by identity, not equals, so another object with the same name is not
                // taken as item.
                if (listItem == item) {
                    track = names.size();
                }
            }
        }
        // When item itself is not in the list, its name is appended and it becomes the last track.
        // With two folder mates, for example, it becomes track 3.
        if (track == 0) {
            names.add(item.getName());
            track = names.size();
        }
        final int playTrack = track;
        sendCommand("play " + item.getName(), new Command() {
            @Override
            public boolean run() {
                return ListController.dmcPlay(mSession, mDeviceId, names.toArray(new String[0]), folder, playTrack, mDmcPlayerStatus) == 0;
            }
        }, MediaPlayerDefineValue.PLAYER_STATUS_PLAYING);
    }

    /**
     * The NAS folder of an item: the folder it was found in by a search, else its own.
     */
    private static String getFolderPath(QCL_FileItem item) {
        String path = item.getSearchPath();
        // An empty or null search path falls back to the target path. With both missing the result
        // is "", which matches only other items without a folder.
        if (path == null || path.equals("")) {
            path = item.getTargetPath();
        }
        return (path != null) ? path : "";
    }

    @Override
    public void pause() {
        sendCommand("pause", new Command() {
            @Override
            public boolean run() {
                return ListController.dmcPause(mSession, mDeviceId);
            }
        }, MediaPlayerDefineValue.PLAYER_STATUS_PAUSED);
    }

    @Override
    public void stop() {
        sendCommand("stop", new Command() {
            @Override
            public boolean run() {
                return ListController.dmcStop(mSession, mDeviceId);
            }
        }, MediaPlayerDefineValue.PLAYER_STATUS_STOP);
    }

    @Override
    public void release() {
        // Only a renderer that is playing or paused is told to stop. Either way, results already
        // queued on the main handler are then dropped.
        if (mPlayerStatus == MediaPlayerDefineValue.PLAYER_STATUS_PLAYING || mPlayerStatus == MediaPlayerDefineValue.PLAYER_STATUS_PAUSED) {
            stop();
        }
        mMainHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void reset() {
        // Nothing is sent to the renderer: only the local count is zeroed and the status is set to
        // NONE.
        clearPlaylist();
        mPlayedTime = 0;
        mPlayStartClock = 0;
        updatePlayerStatus(MediaPlayerDefineValue.PLAYER_STATUS_NONE);
    }

    /**
     * Next and previous step through the list as the local player does and play that item.
     */
    @Override
    public void next() {
        step(true);
    }

    @Override
    public void previous() {
        step(false);
    }

    private void step(boolean forward) {
        if (mPlaylist.size() == 0) {
            return;
        }
        // indexOf compares with equals and gives -1 when the current file is null or gone. A plain
        // forward step then plays item 0, while a backward step reaches -2 and is handled as past
        // the end.
        int index = mPlaylist.indexOf(mCurrentPlaybackFile);
        int next;
        // Repeat-one replays the same item, but only for audio and only while the current item is
        // still in the list.
        if (mCurrentPlaybackFileType == MediaPlayerDefineValue.FILE_TYPE_AUDIO && mRepeatMode == MediaPlayerDefineValue.LOOP_SINGLE && index >= 0) {
            next = index;
        } else if (mCurrentPlaybackFileType == MediaPlayerDefineValue.FILE_TYPE_AUDIO && mShuffleMode == MediaPlayerDefineValue.SHUFFLE_ON) {
            // Shuffle picks any index from 0 to size-1, the current one included, whichever way
            // the step goes.
            next = (int) (Math.random() * mPlaylist.size());
        } else {
            next = forward ? index + 1 : index - 1;
            // Past either end, only audio with repeat-all wraps: next from the last item goes to
            // 0, and previous from the first goes to the last. Otherwise the step ends with slide
            // direction NONE and nothing is sent.
            if (next < 0 || next >= mPlaylist.size()) {
                if (mCurrentPlaybackFileType == MediaPlayerDefineValue.FILE_TYPE_AUDIO && mRepeatMode == MediaPlayerDefineValue.LOOP_ALL) {
                    next = forward ? 0 : mPlaylist.size() - 1;
                } else {
                    mSlideDirection = MediaPlayerDefineValue.SLIDE_DIRECTION_NONE;
                    return;
                }
            }
        }
        mSlideDirection = forward ? MediaPlayerDefineValue.SLIDE_DIRECTION_LEFT : MediaPlayerDefineValue.SLIDE_DIRECTION_RIGHT;
        play(mPlaylist.get(next), 0);
    }

    /**
     * The renderer plays on from where it is; only the counted position moves.
     */
    @Override
    public boolean canSeek() {
        return false;
    }

    @Override
    public long seek(long whereto) {
        return getCurrentPosition();
    }

    //************************************************************************
    // Now-playing list
    //************************************************************************

    @Override
    public void deletePlaylistItems(ArrayList<QCL_FileItem> list) {
        if (list == null) {
            return;
        }
        for (QCL_FileItem item : list) {
            // Removing the playing item clears it and sends stop, even when other items remain.
            // The queue change is notified once, after all removals.
            mPlaylist.remove(item);
            if (item == mCurrentPlaybackFile) {
                mCurrentPlaybackFile = null;
                stop();
            }
        }
        notifyChange(MediaPlayerDefineValue.NOTIFY_QUEUE_CHANGED);
    }

    @Override
    protected void updatePlayerStatus(int status) {
        // A repeated PLAYING does not restart a running clock. Any other status adds the elapsed
        // time to mPlayedTime. For example, 5000 ms played, PLAYING at clock 10000 and PAUSED at
        // 13000 give 8000 ms.
        if (status == MediaPlayerDefineValue.PLAYER_STATUS_PLAYING) {
            if (mPlayStartClock == 0) {
                mPlayStartClock = SystemClock.elapsedRealtime();
            }
        } else if (mPlayStartClock != 0) {
            mPlayedTime += SystemClock.elapsedRealtime() - mPlayStartClock;
            mPlayStartClock = 0;
        }
        // STOP and NONE also drop the count, so the next play counts from its own start.
        if (status == MediaPlayerDefineValue.PLAYER_STATUS_STOP || status == MediaPlayerDefineValue.PLAYER_STATUS_NONE) {
            mPlayedTime = 0;
        }
        mPlayerStatus = status;
        // PREPARING and NONE leave the fragment's state as it was.
        if (mPlayerFragment != null) {
            if (status == MediaPlayerDefineValue.PLAYER_STATUS_PLAYING) {
                mPlayerFragment.setPlayerState(QnapPlayListPlayerFragment.PLAYER_STATE_PLAYING);
            } else if (status == MediaPlayerDefineValue.PLAYER_STATUS_PAUSED) {
                mPlayerFragment.setPlayerState(QnapPlayListPlayerFragment.PLAYER_STATE_PAUSED);
            } else if (status == MediaPlayerDefineValue.PLAYER_STATUS_STOP) {
                mPlayerFragment.setPlayerState(QnapPlayListPlayerFragment.PLAYER_STATE_STOPPED);
            }
        }
        if (mPlayerStatusListener != null) {
            mPlayerStatusListener.onPlayerStatusChanged(status);
        }
    }

    //************************************************************************
    // State
    //************************************************************************

    /**
     * Reads the renderer's volume when the output switches to it.
     */
    @Override
    public void initStatus() {
        if (mSession == null || mDeviceId.equals("")) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                int volume = ListController.dmcGetVolume(mSession, mDeviceId);
                // A negative reply keeps the last known volume. The new value is written from the
                // worker thread, and no status is posted.
                if (volume >= 0) {
                    mVolume = volume;
                }
            }
        }).start();
    }

    @Override
    public void deinitStatus() {
        mMainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * A video shown in the player fragment is played on the renderer: the fragment only shows the
     * renderer's time and volume.
     */
    @Override
    public void switchMultiZone() {
        // Only a video with a fragment set switches. The duration comes from the parent
        // controller; the position and volume come from the local count and the last volume read.
        if (mPlayerFragment != null && mCurrentPlaybackFileType == MediaPlayerDefineValue.FILE_TYPE_VIDEO) {
            mPlayerFragment.enableMultiZoneMode(new MultiZoneParam(getDuration(), getCurrentPosition(), mVolume));
            mPlayerFragment.showControlBarLayout(true);
        }
    }

    @Override
    public void setVolume(final int volume) {
        // Clamped to 0..100 before the session check, so 130 becomes 100 and -5 becomes 0. mVolume
        // changes only once the NAS accepts the value.
        final int value = Math.max(0, Math.min(volume, getMaxVolume()));
        if (mSession == null || mDeviceId.equals("")) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (ListController.dmcSetVolume(mSession, mDeviceId, value)) {
                    mVolume = value;
                }
            }
        }).start();
    }

    @Override
    public int getCurrentVolume() {
        return mVolume;
    }

    @Override
    public int getMaxVolume() {
        return 100;
    }

    @Override
    public int getCurrentPosition() {
        // Played time plus the running clock, capped at the duration when one is known. For
        // example, 8000 ms played, 4000 ms running and a duration of 10000 give 10000. With no
        // duration the count has no cap.
        long position = mPlayedTime;
        if (mPlayStartClock != 0) {
            position += SystemClock.elapsedRealtime() - mPlayStartClock;
        }
        int duration = getDuration();
        if (duration > 0 && position > duration) {
            position = duration;
        }
        return (int) position;
    }

    @Override
    public boolean isPlaying() {
        return mPlayerStatus == MediaPlayerDefineValue.PLAYER_STATUS_PLAYING;
    }

    @Override
    public String getCurrentPlaybackPath() {
        QCL_FileItem item = getCurrentPlaybackFile();
        // The same folder path that dmcPlay receives, not the file's own path.
        return (item != null) ? getFolderPath(item) : "";
    }

    @Override
    public int getSlideDirection() {
        return mSlideDirection;
    }

    @Override
    public void disconnectDevice(String deviceId, String devicename) {
        // Stops this controller's renderer; the passed id and name are not checked.
        stop();
    }
}
