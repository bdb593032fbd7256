/*
 * Keeps one shared cast session and mirrors it to the app's listeners. selectDevice drops any
 * earlier device and records the new one. Then, on the main thread, it launches the receiver
 * application to get the RemoteMediaPlayer and asks the listeners for media, which
 * setPlayMediaContent and loadMedia then send. Each command passes through checkConnected, which
 * needs both a device and a player. The play position is kept locally, set by loadMedia, seek and
 * stop and advanced by a main-thread timer while the reported state is playing.
 */
package com.zendavel.chromecast;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.lanmetro.debugtools.DebugLog;
import com.zendavel.qsync.R;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's one link to a Chromecast: the media to cast, the listeners, the device's volume and
 * the timer that reports the play position. Devices are found and reached through Google Play
 * services' Cast: selecting one connects to it, then its receiver application is launched, which
 * gives the RemoteMediaPlayer; until then every command is refused (loadMedia returns false, the
 * others report onFailed).
 * Player states are MediaStatus.PLAYER_STATE_*; volume is 0..100; times are in milliseconds.
 */
public class ChromeCastManager {
    /**
     * Passed to onFailed so a listener knows which command was refused.
     */
    public static final int REQUEST_TYPE_LOAD = 1;
    public static final int REQUEST_TYPE_PLAY = 2;
    public static final int REQUEST_TYPE_PAUSE = 3;
    public static final int REQUEST_TYPE_STOP = 4;
    public static final int REQUEST_TYPE_SEEK = 5;
    public static final int REQUEST_TYPE_VOLUME = 6;

    /**
     * Status code given to onFailed when no device or receiver application is connected.
     */
    private static final int STATUS_NOT_CONNECTED = 2000;
    /**
     * Timer period in milliseconds, and also the amount added to the position on each tick.
     */
    private static final int REFRESH_INTERVAL = 1000;

    /**
     * Created by the first initialize call and kept from then on.
     */
    private static ChromeCastManager sInstance = null;

    private Context mContext = null;
    private final String mApplicationId;
    /**
     * Copy-on-write, so the loops over it stay valid while a callback adds or removes a listener.
     */
    private final CopyOnWriteArrayList<MediaCastListenerImpl> mListeners = new CopyOnWriteArrayList<MediaCastListenerImpl>();
    private CastDevice mSelectedDevice = null;
    private RemoteMediaPlayer mRemoteMediaPlayer = null;
    private CastMediaItem mMediaItem = null;
    /**
     * Stored with the media item; here it is only logged by loadMedia.
     */
    private int mContentType = 0;
    private long mMediaDuration = 0;
    private long mMediaPosition = 0;
    /**
     * Last volume set through setVolume, 0..100; 50 until then.
     */
    private double mDeviceVolume = 50;
    /**
     * Main looper: the timer ticks, notifyMediaStatus and the launch in selectDevice all run on
     * the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Lets a tick that is already running return without rescheduling itself after
     * cancelRefreshTimer.
     */
    private boolean mRefreshing = false;

    private final Runnable mRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mRefreshing) {
                return;
            }
            if (getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING) {
                // With position 59500 and duration 60000 this gives min(60500, 60000) = 60000;
                // with duration 0 there is no cap.
                mMediaPosition = Math.min(mMediaPosition + REFRESH_INTERVAL, mMediaDuration > 0 ? mMediaDuration : Long.MAX_VALUE);
            }
            for (MediaCastListenerImpl listener : mListeners) {
                listener.updateSeekbar((int) mMediaPosition, (int) mMediaDuration);
            }
            // Reschedules itself, so one start gives a tick every second until the timer is
            // cancelled.
            mHandler.postDelayed(this, REFRESH_INTERVAL);
        }
    };

    private ChromeCastManager(Context context, String applicationId) {
        mContext = context;
        mApplicationId = applicationId;
    }

    /**
     * Later calls return the same instance and ignore their arguments; setContext replaces the
     * context afterwards.
     */
    public static synchronized ChromeCastManager initialize(Context context, String applicationId) {
        if (sInstance == null) {
            DebugLog.log("ChromeCastManager initialize, application id: " + applicationId);
            sInstance = new ChromeCastManager(context, applicationId);
        }
        return sInstance;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * The cast button shows only while a cast device can be chosen or is connected.
     */
    public void addMediaRouterButton(Menu menu, int menuResourceId) {
        if (menu == null) {
            return;
        }
        MenuItem item = menu.findItem(menuResourceId);
        if (item != null) {
            item.setVisible(mSelectedDevice != null || !getDevices().isEmpty());
        }
    }

    /**
     * The cast button of a page, chosen: lists the cast devices and connects to the one chosen; while
     * one is connected it also offers to stop casting.
     */
    public void showDevices(Context context) {
        // The list is read once, so the index given to the click names the device that was shown.
        final List<CastDevice> devices = getDevices();
        String[] names = new String[devices.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = devices.get(i).getFriendlyName();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(R.string.cast_to).setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectDevice(devices.get(which));
            }
        });
        if (mSelectedDevice != null) {
            builder.setNegativeButton(R.string.stop_casting, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    disconnect();
                }
            });
        }
        builder.show();
    }

    /**
     * The cast devices that can be chosen now.
     */
    public List<CastDevice> getDevices() {
        return Cast.getDevices();
    }

    /**
     * Connects to device (onDeviceConnected), then launches the receiver application on it; once it
     * is up, onRemoteMediaInvoke asks for the media to play.
     */
    public void selectDevice(final CastDevice device) {
        // Ends any earlier session first; when no device is selected, disconnect sends no event.
        disconnect();
        mSelectedDevice = device;
        DebugLog.log("ChromeCastManager: connected to " + device.getFriendlyName());
        for (MediaCastListenerImpl listener : mListeners) {
            listener.onDeviceConnected(device);
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // A disconnect or another selection made before this runs makes it skip the
                // launch.
                if (mSelectedDevice != device) {
                    return;
                }
                mRemoteMediaPlayer = Cast.launchApplication(device, mApplicationId);
                for (MediaCastListenerImpl listener : mListeners) {
                    listener.onRemoteMediaInvoke();
                }
            }
        });
    }

    public boolean isApplicationConnected() {
        return mSelectedDevice != null && mRemoteMediaPlayer != null;
    }

    public RemoteMediaPlayer getRemoteMediaPlayer() {
        return mRemoteMediaPlayer;
    }

    public void setCastListener(MediaCastListenerImpl listener) {
        // Null and duplicates are ignored, so each listener gets each event once.
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeCastListener(MediaCastListenerImpl listener) {
        mListeners.remove(listener);
    }

    public void setPlayMediaContent(CastMediaItem item, int contentType) {
        mMediaItem = item;
        mContentType = contentType;
        // The duration is kept until setMediaDuration or clearMediaState changes it.
        mMediaPosition = 0;
    }

    public void setMediaDuration(long duration) {
        mMediaDuration = duration;
    }

    public long getMediaDuration() {
        return mMediaDuration;
    }

    public void clearMediaState() {
        mMediaItem = null;
        mMediaDuration = 0;
        mMediaPosition = 0;
    }

    public int getPlayerState() {
        if (!isApplicationConnected()) {
            return MediaStatus.PLAYER_STATE_UNKNOWN;
        }
        return mRemoteMediaPlayer.getMediaStatus().getPlayerState();
    }

    public double getDeviceVolume() {
        return mDeviceVolume;
    }

    private boolean checkConnected(int requestType) {
        if (isApplicationConnected()) {
            return true;
        }
        DebugLog.log("ChromeCastManager: no cast device connected, request " + requestType);
        for (MediaCastListenerImpl listener : mListeners) {
            listener.onFailed("cast_not_connected", STATUS_NOT_CONNECTED, requestType);
        }
        return false;
    }

    /**
     * Sends the media set by setPlayMediaContent to the device, from position on. Returns false
     * when there is no media or no device.
     */
    public boolean loadMedia(boolean autoPlay, long position) {
        // No media or an empty URL returns false without onFailed; a missing device is reported
        // through checkConnected.
        if (mMediaItem == null || mMediaItem.getFileUrl() == null || mMediaItem.getFileUrl().length() <= 0) {
            return false;
        }
        if (!checkConnected(REQUEST_TYPE_LOAD)) {
            return false;
        }
        DebugLog.log("ChromeCastManager loadMedia: " + mMediaItem.getTitle() + " (" + mMediaItem.getMimeType() + "), type " + mContentType
                + ", autoPlay " + autoPlay + ", from " + position);
        // A negative start becomes 0, and the timer counts on from here.
        mMediaPosition = Math.max(0, position);
        mRemoteMediaPlayer.load(mMediaItem.getFileUrl(), mMediaItem.getMimeType(), mMediaItem.getTitle(), autoPlay, mMediaPosition);
        notifyMediaStatus();
        return true;
    }

    /**
     * Tells the listeners, on the main thread, the state the device reports now.
     */
    private void notifyMediaStatus() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The state is read when this runs, not when the command was sent.
                int state = getPlayerState();
                for (MediaCastListenerImpl listener : mListeners) {
                    listener.updateMediaStatus(state);
                }
            }
        });
    }

    public void play() {
        if (checkConnected(REQUEST_TYPE_PLAY)) {
            mRemoteMediaPlayer.play();
            notifyMediaStatus();
        }
    }

    public void pause() {
        if (checkConnected(REQUEST_TYPE_PAUSE)) {
            mRemoteMediaPlayer.pause();
            notifyMediaStatus();
        }
    }

    public void stop() {
        if (checkConnected(REQUEST_TYPE_STOP)) {
            mRemoteMediaPlayer.stop();
            // The local position goes back to 0, and listeners hear the end of play.
            mMediaPosition = 0;
            for (MediaCastListenerImpl listener : mListeners) {
                listener.onMediaPlayEnd();
            }
        }
    }

    public void seek(long position) {
        if (checkConnected(REQUEST_TYPE_SEEK)) {
            // Only the local position moves; a negative value becomes 0.
            mMediaPosition = Math.max(0, position);
        }
    }

    public void setVolume(int volume) {
        if (!checkConnected(REQUEST_TYPE_VOLUME)) {
            return;
        }
        // 150 becomes 100 and -5 becomes 0; listeners get the clamped value.
        mDeviceVolume = Math.max(0, Math.min(100, volume));
        for (MediaCastListenerImpl listener : mListeners) {
            listener.onVolumeChanged(mDeviceVolume);
        }
    }

    public void startRefreshTimer() {
        // Cancelling first keeps at most one tick queued.
        cancelRefreshTimer();
        mRefreshing = true;
        mHandler.postDelayed(mRefreshRunnable, REFRESH_INTERVAL);
    }

    public void cancelRefreshTimer() {
        mRefreshing = false;
        mHandler.removeCallbacks(mRefreshRunnable);
    }

    public void disconnect() {
        cancelRefreshTimer();
        // Taken before clearing, so onDeviceDisconnected goes out only when a device was selected.
        boolean wasConnected = mSelectedDevice != null;
        mSelectedDevice = null;
        mRemoteMediaPlayer = null;
        // Media, duration and position are cleared too, so a new device starts with nothing to
        // load.
        clearMediaState();
        if (wasConnected) {
            for (MediaCastListenerImpl listener : mListeners) {
                listener.onDeviceDisconnected();
            }
        }
    }
}
