/*
 * Plays the service's now-playing list on this device with android.media.MediaPlayer, creating a
 * fresh player for each track. play(item, position) releases the old player, resolves the URL and
 * prepares asynchronously; onPrepared then seeks to the start position and starts. onCompletion
 * and next/previous pick the following track through getNextItem, which follows the repeat and
 * shuffle modes. Playlist edits keep mCurrentPlaybackFile consistent and are reported through the
 * status listener, which also receives every status change through updatePlayerStatus. mPrepared
 * gates the calls that start, pause, seek or query the player, since a MediaPlayer accepts them
 * only after preparation.
 */
package com.zendavel.qsync.mediaplayer.component;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;

import com.zendavel.qsync.common.CommonResource;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.Random;

/**
 * Plays the now-playing list of AudioPlayerService on this device with android.media.MediaPlayer.
 * A NAS item is played from its URL (an https URL through the app's transfer server), a local
 * item from its file. At the end of a track the next one follows the repeat and shuffle modes.
 */
public class AudioPlayerController implements MediaPlayerInterface, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String TAG = "[AudioPlayerController]---";

    private Context mContext = null;
    private MediaPlayer mMediaPlayer = null;
    /**
     * True from onPrepared until stop, release, an error or the end of the list.
     */
    private boolean mPrepared = false;
    /**
     * Held until onPrepared, which applies it once and resets it to 0.
     */
    private int mStartPosition = 0;
    /**
     * The last resolved URL, returned by getCurrentPlaybackPath.
     */
    private String mCurrentUrl = "";

    /**
     * getPlaylist returns this very list, so callers see and can change it directly.
     */
    protected final ArrayList<QCL_FileItem> mPlaylist = new ArrayList<QCL_FileItem>();
    protected QCL_FileItem mCurrentPlaybackFile = null;
    protected int mPlayerStatus = MediaPlayerDefineValue.PLAYER_STATUS_NONE;
    protected int mRepeatMode = MediaPlayerDefineValue.LOOP_ALL;
    protected int mShuffleMode = MediaPlayerDefineValue.SHUFFLE_OFF;
    private final Random mRandom = new Random();

    protected QCL_Session mSession = null;
    private String mServerId = "";
    protected AudioErrorListener mErrorListener = null;
    protected MediaPlayerStatusListener mPlayerStatusListener = null;
    private Handler mHandlerCallback = null;

    public AudioPlayerController(AudioPlayerService service) {
        mContext = service;
    }

    public void setSession(QCL_Session session) {
        mSession = session;
    }

    public void setServerId(String serverId) {
        mServerId = (serverId != null) ? serverId : "";
    }

    @Override
    public void setErrorListener(AudioErrorListener l) {
        mErrorListener = l;
    }

    @Override
    public void setHandlerCallback(Handler l) {
        mHandlerCallback = l;
    }

    @Override
    public void setPlayerStatusListener(MediaPlayerStatusListener l) {
        mPlayerStatusListener = l;
    }

    //************************************************************************
    // Playback
    //************************************************************************

    /**
     * Resumes a paused track; otherwise starts the current item (the first of the list when none).
     */
    @Override
    public void play() {
        // Only a prepared player resumes. A player still preparing falls through, and play(item,
        // 0) then replaces it and starts again from the beginning.
        if (mMediaPlayer != null && mPrepared) {
            if (!mMediaPlayer.isPlaying()) {
                mMediaPlayer.start();
                updatePlayerStatus(MediaPlayerDefineValue.PLAYER_STATUS_PLAYING);
            }
            return;
        }
        QCL_FileItem item = getCurrentPlaybackFile();
        if (item != null) {
            play(item, 0);
        }
    }

    @Override
    public void play(QCL_FileItem item) {
        play(item, 0);
    }

    /**
     * position is where to start, in milliseconds.
     */
    @Override
    public void play(QCL_FileItem item, int position) {
        if (item == null) {
            return;
        }
        mCurrentPlaybackFile = item;
        // A negative start position is treated as 0.
        mStartPosition = Math.max(0, position);
        // Releasing first keeps a single MediaPlayer alive and detaches the old one's listeners,
        // so its late callbacks cannot reach this controller.
        releasePlayer();
        mCurrentUrl = getPlayUrl(item);
        DebugLog.log(TAG + "play " + item.getName() + " from " + mCurrentUrl);
        if (mPlayerStatusListener != null) {
            mPlayerStatusListener.updateMediaTitle(getCurrentPlaybackTitle());
        }
        updatePlayerStatus(MediaPlayerDefineValue.PLAYER_STATUS_PREPARING);
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
        // A synchronous failure is sent through onError, so it updates status and the error
        // listener exactly as an asynchronous error does.
        try {
            mMediaPlayer.setDataSource(mCurrentUrl);
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            DebugLog.log(e);
            onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /**
     * A local file uses its file URL. A path starting with https goes through the transfer server
     * together with the server id. Any other path is used as it is, and a null path becomes "".
     */
    private String getPlayUrl(QCL_FileItem item) {
        String path = item.getPath();
        if (CommonResource.isLocalFile(path)) {
            return CommonResource.getLocalFileUrl(item, false);
        }
        if (path != null && path.startsWith("https")) {
            return CommonResource.getUrlFromTransferHttpServer(mContext, path, mServerId);
        }
        return path != null ? path : "";
    }

    @Override
    public void pause() {
        if (mMediaPlayer != null && mPrepared && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            updatePlayerStatus(MediaPlayerDefineValue.PLAYER_STATUS_PAUSED);
        }
    }

    @Override
    public void stop() {
        // A prepared player is only stopped, while one still preparing is released. Either way
        // mPrepared becomes false, so a later play() builds a new player from the start of the
        // track.
        if (mMediaPlayer != null && mPrepared) {
            mMediaPlayer.stop();
        } else if (mMediaPlayer != null) {
            releasePlayer();
        }
        mPrepared = false;
        updatePlayerStatus(MediaPlayerDefineValue.PLAYER_STATUS_STOP);
    }

    @Override
    public void release() {
        releasePlayer();
        updatePlayerStatus(MediaPlayerDefineValue.PLAYER_STATUS_NONE);
    }

    private void releasePlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.setOnPreparedListener(null);
            mMediaPlayer.setOnCompletionListener(null);
            mMediaPlayer.setOnErrorListener(null);
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mPrepared = false;
    }

    /**
     * Stops playback and empties the list.
     */
    @Override
    public void reset() {
        // Unlike release, this also empties the list and forgets the current item.
        releasePlayer();
        clearPlaylist();
        updatePlayerStatus(MediaPlayerDefineValue.PLAYER_STATUS_NONE);
    }

    @Override
    public void next() {
        // When getNextItem finds nothing, which happens only outside repeat-all, playback stops.
        QCL_FileItem item = getNextItem(true);
        if (item != null) {
            play(item, 0);
        } else {
            stop();
        }
    }

    @Override
    public void previous() {
        QCL_FileItem item = getNextItem(false);
        if (item != null) {
            play(item, 0);
        } else {
            stop();
        }
    }

    /**
     * The track after (forward) or before the current one: the same one in single repeat, a
     * random one in shuffle, else the neighbour, wrapping round only in repeat-all. Null at the
     * end of the list.
     */
    private QCL_FileItem getNextItem(boolean forward) {
        // An empty list has no neighbour in any mode.
        if (mPlaylist.size() == 0) {
            return null;
        }
        // indexOf gives -1 when the current item is not in the list. Going forward, -1 + 1 lands
        // on the first item; going back, -2 is out of range.
        int index = mPlaylist.indexOf(mCurrentPlaybackFile);
        // Single repeat applies only while the current item is still in the list.
        if (mRepeatMode == MediaPlayerDefineValue.LOOP_SINGLE && index >= 0) {
            return mPlaylist.get(index);
        }
        if (mShuffleMode == MediaPlayerDefineValue.SHUFFLE_ON) {
            // The random pick can return the current track again.
            return mPlaylist.get(mRandom.nextInt(mPlaylist.size()));
        }
        int next = forward ? index + 1 : index - 1;
        if (next >= 0 && next < mPlaylist.size()) {
            return mPlaylist.get(next);
        }
        // Example: with three items and the current one at index 2, forward gives 3, which is out
        // of range. Repeat-all wraps to index 0; any other mode returns null.
        if (mRepeatMode == MediaPlayerDefineValue.LOOP_ALL) {
            return mPlaylist.get(forward ? 0 : mPlaylist.size() - 1);
        }
        return null;
    }

    @Override
    public boolean canSeek() {
        return mMediaPlayer != null && mPrepared;
    }

    @Override
    public long seek(long whereto) {
        if (!canSeek()) {
            return 0;
        }
        // The target is clamped to 0 through the duration. For example, 400000 with a duration of
        // 250000 seeks to 250000.
        long position = Math.max(0, Math.min(whereto, mMediaPlayer.getDuration()));
        mMediaPlayer.seekTo((int) position);
        return position;
    }

    // MediaPlayer listeners

    @Override
    public void onPrepared(MediaPlayer mp) {
        mPrepared = true;
        // The start position is applied only once, so a later re-prepare does not jump there
        // again.
        if (mStartPosition > 0) {
            mp.seekTo(mStartPosition);
            mStartPosition = 0;
        }
        mp.start();
        updatePlayerStatus(MediaPlayerDefineValue.PLAYER_STATUS_PLAYING);
        if (mPlayerStatusListener != null) {
            mPlayerStatusListener.updateButtonStatus();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        DebugLog.log(TAG + "onCompletion");
        // In single repeat this replays the same track, and in shuffle it picks a random one.
        QCL_FileItem item = getNextItem(true);
        if (item != null) {
            play(item, 0);
        } else {
            // Reaching the end of the list leaves the finished player in place but marks it
            // stopped.
            mPrepared = false;
            updatePlayerStatus(MediaPlayerDefineValue.PLAYER_STATUS_STOP);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        DebugLog.log(TAG + "onError what: " + what + ", extra: " + extra);
        mPrepared = false;
        updatePlayerStatus(MediaPlayerDefineValue.PLAYER_STATUS_STOP);
        if (mErrorListener != null) {
            mErrorListener.onAudioError(what, extra);
        }
        // Returning true tells MediaPlayer the error was handled, so its completion listener is
        // not called as well.
        return true;
    }

    //************************************************************************
    // Now-playing list
    //************************************************************************

    @Override
    public void clearPlaylist() {
        mPlaylist.clear();
        mCurrentPlaybackFile = null;
        notifyChange(MediaPlayerDefineValue.NOTIFY_QUEUE_CHANGED);
    }

    /**
     * position is an ENQUEUE_POSITION_* mode.
     */
    @Override
    public void addPlaylistItems(ArrayList<QCL_FileItem> list, int position) {
        if (list == null) {
            return;
        }
        // The list is changed under the lock on this; the listener is notified after the lock is
        // released.
        synchronized (this) {
            // Any other mode appends to the end. For CURRENT_NEXT with five items and the current
            // one at index 2, the new items are inserted from index 3. With no current item they
            // are inserted from 0.
            int at = mPlaylist.size();
            if (position == MediaPlayerDefineValue.ENQUEUE_POSITION_FIRST) {
                at = 0;
            } else if (position == MediaPlayerDefineValue.ENQUEUE_POSITION_CURRENT_NEXT) {
                at = mPlaylist.indexOf(mCurrentPlaybackFile) + 1;
            }
            mPlaylist.addAll(at, list);
        }
        notifyChange(MediaPlayerDefineValue.NOTIFY_QUEUE_CHANGED);
    }

    /**
     * Removing the playing track goes on with the track that took its place.
     */
    @Override
    public void deletePlaylistItems(ArrayList<QCL_FileItem> list) {
        if (list == null) {
            return;
        }
        boolean currentRemoved = false;
        // Recorded before any removal and shifted down for each removed item that sat before it.
        // For example, with A B C D and C current (2), removing A makes it 1.
        int currentIndex = mPlaylist.indexOf(mCurrentPlaybackFile);
        synchronized (this) {
            for (QCL_FileItem item : list) {
                int index = mPlaylist.indexOf(item);
                if (index < 0) {
                    continue;
                }
                mPlaylist.remove(index);
                // The current track is matched by reference, while the list removal above uses
                // indexOf.
                if (item == mCurrentPlaybackFile) {
                    currentRemoved = true;
                } else if (index < currentIndex) {
                    currentIndex--;
                }
            }
        }
        // currentIndex now points at the item that moved into the removed track's place. If the
        // removed track was last, min falls back to the new last item.
        if (currentRemoved) {
            releasePlayer();
            mCurrentPlaybackFile = null;
            if (mPlaylist.size() > 0) {
                play(mPlaylist.get(Math.min(currentIndex, mPlaylist.size() - 1)), 0);
            } else {
                updatePlayerStatus(MediaPlayerDefineValue.PLAYER_STATUS_STOP);
            }
        }
        notifyChange(MediaPlayerDefineValue.NOTIFY_QUEUE_CHANGED);
    }

    @Override
    public ArrayList<QCL_FileItem> getPlaylist() {
        // The live list, not a copy.
        return mPlaylist;
    }

    @Override
    public void changeAudioListData(int orgPosition, QCL_FileItem changeFileItem) {
        // ArrayList.set throws when orgPosition is out of range. If the replaced entry was the
        // current track, the new item becomes current.
        QCL_FileItem old = mPlaylist.set(orgPosition, changeFileItem);
        if (old == mCurrentPlaybackFile) {
            mCurrentPlaybackFile = changeFileItem;
        }
    }

    protected void notifyChange(int what) {
        if (mPlayerStatusListener != null) {
            mPlayerStatusListener.notifyChange(what);
        }
    }

    /**
     * Every status change goes through here, so the listener sees all of them.
     */
    protected void updatePlayerStatus(int status) {
        mPlayerStatus = status;
        if (mPlayerStatusListener != null) {
            mPlayerStatusListener.onPlayerStatusChanged(status);
        }
    }

    //************************************************************************
    // State
    //************************************************************************

    private AudioManager getAudioManager() {
        return (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public void setVolume(int volume) {
        int max = getMaxVolume();
        // The volume is clamped to the range 0 through max. Flags of 0 change the music stream
        // without showing the system volume panel.
        getAudioManager().setStreamVolume(AudioManager.STREAM_MUSIC, Math.max(0, Math.min(volume, max)), 0);
    }

    @Override
    public int getCurrentVolume() {
        return getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    @Override
    public int getMaxVolume() {
        return getAudioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void setShuffleMode(int shuffleMode) {
        mShuffleMode = shuffleMode;
    }

    @Override
    public int getShuffleMode() {
        return mShuffleMode;
    }

    @Override
    public void setRepeatMode(int repeatMode) {
        mRepeatMode = repeatMode;
    }

    @Override
    public int getRepeatMode() {
        return mRepeatMode;
    }

    @Override
    public int getPlayerStatus() {
        return mPlayerStatus;
    }

    @Override
    public int getPlayBackStatus() {
        // Same value as getPlayerStatus.
        return mPlayerStatus;
    }

    /**
     * In milliseconds; before the track is prepared, the duration the NAS listed (in seconds).
     */
    @Override
    public int getDuration() {
        if (mMediaPlayer != null && mPrepared) {
            return mMediaPlayer.getDuration();
        }
        if (mCurrentPlaybackFile != null) {
            try {
                // The listed duration is in seconds. For example, "215.5" becomes 215500 ms; a
                // null or unparsable value gives 0.
                return (int) (Double.parseDouble(mCurrentPlaybackFile.getDuration()) * 1000);
            } catch (Exception e) {
                return 0;
            }
        }
        return 0;
    }

    @Override
    public long getDurationWithAppendOffset() {
        // With no URL offset, this is the same value as getDuration.
        return getDuration();
    }

    @Override
    public int getCurrentPosition() {
        if (mMediaPlayer != null && mPrepared) {
            return mMediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    @Override
    public long getPositionWithAppendOffset() {
        // With no URL offset, this is the same value as getCurrentPosition.
        return getCurrentPosition();
    }

    /**
     * A track is always played from its own start, so it has no offset in the URL.
     */
    @Override
    public int getUrlCurrentOffset() {
        return 0;
    }

    @Override
    public boolean isPlaying() {
        return mMediaPlayer != null && mPrepared && mMediaPlayer.isPlaying();
    }

    @Override
    public boolean isNowPlayinglistReady() {
        // Ready once the list holds at least one item.
        return mPlaylist.size() > 0;
    }

    @Override
    public boolean isPlayerStatusReady() {
        // This controller always reports its status as ready.
        return true;
    }

    @Override
    public void initController() {
    }

    @Override
    public void initStatus() {
    }

    /**
     * The track goes on while another controller is active (music behind the photo player).
     */
    @Override
    public void deinitStatus() {
    }

    /**
     * The first item of the list when none was played yet.
     */
    @Override
    public QCL_FileItem getCurrentPlaybackFile() {
        // A side effect: the first item becomes current here, which play() relies on to start the
        // first track when nothing was chosen.
        if (mCurrentPlaybackFile == null && mPlaylist.size() > 0) {
            mCurrentPlaybackFile = mPlaylist.get(0);
        }
        return mCurrentPlaybackFile;
    }

    @Override
    public String getCurrentPlaybackTitle() {
        QCL_FileItem item = getCurrentPlaybackFile();
        if (item == null) {
            return "";
        }
        // A non-empty title is preferred, then the name, then "".
        if (item.getTitle() != null && !item.getTitle().equals("")) {
            return item.getTitle();
        }
        return item.getName() != null ? item.getName() : "";
    }

    @Override
    public String getCurrentPlaybackPath() {
        return mCurrentUrl;
    }

    @Override
    public int getSlideDirection() {
        // Audio tracks have no slide direction.
        return MediaPlayerDefineValue.SLIDE_DIRECTION_NONE;
    }

    @Override
    public void switchMultiZone() {
    }

    @Override
    public void onSelectQualityItem(int index, long lastPlayPosition) {
    }

    @Override
    public void connectDevice(String deviceId, String devicename) {
    }

    @Override
    public void disconnectDevice(String deviceId, String devicename) {
    }

    // Audio has no photo URLs.

    @Override
    public String generateDownloadUrlByPreference(QCL_Session session, QCL_FileItem item) {
        return "";
    }

    @Override
    public String generateOriginalSizeDownloadUrl(QCL_Session session, QCL_FileItem item) {
        return "";
    }

    @Override
    public String generatePhotoOriginalSizeDownloadUrl(QCL_Session session, QCL_FileItem item) {
        return "";
    }

    @Override
    public String generatePhotoThumbnailDownloadUrl(QCL_Session session, QCL_FileItem item, int size) {
        return "";
    }
}
