/*
 * Drives playback on a cast receiver through a shared cast manager, acting as the media-player
 * interface for audio, photo and video files. Callers fill the playlist with addPlaylistItems and
 * set the file type, session and server id. They then call play for audio and photos, or
 * startPlayContent for video. Both paths build a cast item in refreshCastMediaItem and then call
 * loadMedia on the manager. previous and next choose the neighbouring playlist entry by loop and
 * shuffle mode. The inner listener turns receiver events into player status, the end-reached flag
 * and the last position, and passes them on to the status listener, the player fragment or the
 * handler callback. File type, video info, fallback MIME type, admin flag and folder path are
 * static fields, so every instance shares them.
 */
package com.zendavel.qsync.mediaplayer.component;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaStatus;
import com.zendavel.chromecast.CastMediaItem;
import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.chromecast.MediaCastListenerImpl;
import com.zendavel.media.MultiZoneParam;
import com.zendavel.media.QnapPlayListPlayerFragment;
import com.zendavel.qsync.QsyncApplication;
import com.zendavel.qsync.R;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.common.SystemConfig;
import com.zendavel.qsync.common.uicomponent.MultiSelectAdapter;
import com.zendavel.qsync.common.videoplaybackprocess.VideoInfo;
import com.zendavel.qsync.common.videoplaybackprocess.VideoPlaybackProcess;
import com.zendavel.qsync.controller.ListController;
import com.zendavel.qsync.filestation.CgiResult;
import com.zendavel.qsync.transferstatus.SyncUtils;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_EncodeStringHelper;
import com.lanmetro.debugtools.DebugLog;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Random;

import org.talraren.filemanager.util.FileUtils;
import org.talraren.filemanager.util.MimeTypeParser;
import org.talraren.filemanager.util.MimeTypes;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds one current file, one playlist and one player status. Every status change goes through
 * updatePlayerStatus, so the registered status listener sees each one.
 */
public class ChromecastController implements MediaPlayerInterface{

    public static final int THUMBNAIL_SIZE_SMALL = 80;
    /**
     * Thumbnail edge length that generateDownloadUrlByPreference requests when the photo rule is
     * set to low.
     */
    public static final int THUMBNAIL_SIZE_MEDIUM = 640;
    /**
     * Starting value of mRetryCount. sendMediaToChromecast reschedules while the count is still at
     * least 0 and then decrements it. From 3, a run of failures schedules retries at 3, 2, 1 and
     * 0, which is four retries after the first attempt. The next failure, at -1, resets the count
     * to 3 without rescheduling.
     */
    private static final int RETRY_COUNT_DEFAULT = 3;
    private static final String TAG = "ChromecastController - ";
    /**
     * States kept in multiZoneStatus. The play paths set MultiZonePlay and pause sets
     * MultiZonePause. The metadata handler withholds the playing state while the status equals
     * MultiZoneStop.
     */
    public final static int MultiZoneIdle =0;
    public final static int MultiZonePlay =1;
    public final static int MultiZonePause =2;
    public final static int MultiZonePlayEnd =3;
    public final static int MultiZoneStop =4;
    private int multiZoneStatus = MultiZoneIdle;

    /**
     * The listener instance that init registers with the cast manager. refreshCastMediaItem
     * registers it again after each item, and release removes it.
     */
    private MediaCastListenerImpl mMediaCastListenerImpl = new MediaChromecastListener();
    private ChromeCastManager mCastManager = null;
    /**
     * Static, so one setCurrentPlaybackFileType call changes behaviour for every instance. It
     * picks the video, photo or audio branch in play, previous, next, refreshCastMediaItem and the
     * listener callbacks.
     */
    private static int currentPlaybackFileType;
    private Context mContext;
    /**
     * refreshCastMediaItem recomputes this from the path only for non-video files. For video it
     * keeps whatever setContentType stored, and getVideoDuration and refreshVideoInfo read it.
     */
    private int mContentType = 0;
    private QCL_FileItem mCurrentPlaybackFile = null;
    /**
     * Playlist shared by every file type. Several methods find the current file in it by object
     * identity rather than by equals.
     */
    private ArrayList<QCL_FileItem> mAudioList = new ArrayList<QCL_FileItem>();
    private MimeTypes mMimeTypes;
    private Handler mHandlerCallback = null;
    private QnapPlayListPlayerFragment mPlayerFragment = null;
    private AudioErrorListener mAudioPlayerErrorListener = null;
    private MediaPlayerStatusListener mAudioPlayerStatusListener = null;
    private int mAudioPlayerStatus = MediaPlayerDefineValue.PLAYER_STATUS_NONE;
    private int mCurrentLoopStatus = MediaPlayerDefineValue.LOOP_ALL;
    private int mCurrentShuffleStatus = MediaPlayerDefineValue.SHUFFLE_OFF;
    private int mVolume = 50;
    /**
     * Position reported by the receiver through updateSeekbar. stop, resetPlayerStatus and play
     * after an end reset it to 0.
     */
    private int mLastPlayedTime = 0;
    /**
     * Start position requested by the last play call. The first updateSeekbar resets it to -1.
     * Until then, getCurrentPosition reports it in place of mLastPlayedTime whenever it is
     * positive.
     */
    private int mPlayThenSeekPos = -1;
    /**
     * True when the next send should start at 0 rather than at the fragment's play time. play sets
     * it from seekPos, previous and next set it, and onRemoteMediaInvoke clears it.
     */
    private boolean mIsFromStart = false;
    /**
     * Set when playback ends or is stopped. While it is set, play() reloads the current file from
     * 0 instead of resuming, and video positions are read one second early.
     */
    private boolean mEndReached = false;
    /**
     * Cleared by the listener on device connect and set on device disconnect.
     */
    private boolean mDisconnectToResetCastManager = false;
    private String mServerId = "";
    private QCL_Session mSession = null;
    private Activity mActivity = null;
    /**
     * Static video description shared by all instances. setVideoInfo and changeVideoSource replace
     * it, and refreshCastMediaItem reads its URL and MIME type for video.
     */
    private static VideoInfo mVideoInfo;
    /**
     * MIME type saved by setVideoInfo. It is used for video when the current video info reports
     * none.
     */
    private static String mMediaMime = "";
    private static String mIsAdmin = "";
    private static String mCurrentFolderPath = "";
    /**
     * Quality labels built by generateVideoQuality and passed to the player fragment.
     * mQualityListIndex is the selected entry, and onSelectQualityItem overwrites it.
     */
    protected String[] mQualityList = null;
    protected int mQualityListIndex = 0;
    /**
     * Last URL loaded by a quality change. processQualityChange skips the reload when the new URL
     * equals it.
     */
    private String mMediaPreviousUrl = "";
    private String mMediaUrl = "";
    protected String mMediaTitle = "";
    private long mLocalMediaDuration = 0;
    private long mVideoDuration = 0;
    /**
     * Set by each addToPlayList call and cleared by the next generateVideoQuality call, which then
     * skips changeVideoSource once.
     */
    private boolean mFirstItem = false;

    private int slideDirection = 0;

    private int mRetryCount = RETRY_COUNT_DEFAULT;
    // Retries sending the media to the cast device; only acts on the main thread
    private Handler RetryLoadMediaHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Handler() binds to the looper of the thread that builds the controller, so messages
            // are dropped unless that is the main looper.
            if (Looper.myLooper() != Looper.getMainLooper()){
                return;
            }

            // Uses mIsFromStart as it is when the message fires, not as it was when the retry was
            // queued.
            sendMediaToChromecast(mIsFromStart);
    }

    };

    /**
     * Bound to the constructing thread's looper. onSelectQualityItem checks on a worker thread and
     * posts here, so processQualityChange runs back on this thread.
     */
    private Handler mQualityChangeHandler = new Handler(Looper.myLooper()){
        @Override
        public void handleMessage(Message msg) {
            int index = msg.arg1;
            // msg.obj holds the boxed long play time that onSelectQualityItem stored, in
            // milliseconds.
            long playTime = (long) msg.obj;
            processQualityChange(index, playTime);
        }
    };

    /**
     * getMimeTypes must run before any refreshCastMediaItem call, because that method looks up
     * MIME types in mMimeTypes. init then caches the device volume and registers the listener.
     */
    public ChromecastController(Context context){
        mContext = context;
        mCastManager = QsyncApplication.getCastManager(context);
        getMimeTypes();
        init();
    }

    public void setPlayerFragment(QnapPlayListPlayerFragment fragment){
        mPlayerFragment = fragment;
    }

    public void setActivity(Activity mActivity){
        this.mActivity = mActivity;
    }

    @Override
    public void initController() {
    }

    @Override
    public void play() {
        DebugLog.log(TAG + "play()");
        // After an end or a stop, the item must be loaded again from 0 on the receiver, so
        // resuming is skipped in that case.
        if (mEndReached) {
            updatePlayerStatus(MediaPlayerDefineValue.PLAYER_STATUS_PREPARING);
            mLastPlayedTime = 0;
            mPlayThenSeekPos = -1;
            multiZoneStatus = MultiZonePlay;
            getMediaInfo(mCurrentPlaybackFile,0);

        } else if (mCastManager.getPlayerState() != MediaStatus.PLAYER_STATE_PLAYING) {
            mCastManager.play();

            mCastManager.startRefreshTimer();
        }
    }

    @Override
    public void play(QCL_FileItem fileItem) {
        play(fileItem, 0);
    }

    @Override
    public void play(final QCL_FileItem fileItem, final int seekPos) {
        // Any seekPos of 0 or below counts as a fresh start. mIsFromStart is updated even when
        // fileItem is null.
        if(seekPos <= 0){
            mIsFromStart = true;
        } else {
            mIsFromStart = false;
        }
        if (fileItem != null) {
            DebugLog.log(TAG + "play() fileItem: " + fileItem.getName() + "seekPos: " + seekPos);
            mPlayThenSeekPos = seekPos;
            mCurrentPlaybackFile = fileItem;
            multiZoneStatus = MultiZonePlay;
            // For video this only records the file and position. Loading video goes through
            // startPlayContent instead.
            if(currentPlaybackFileType != MediaPlayerDefineValue.FILE_TYPE_VIDEO){
                getMediaInfo(fileItem,seekPos);
            }
        }
    }

    /**
     * Runs on a new thread. Non-local files are refreshed from the server before the cast item is
     * built. Any exception is logged, then the status is reset and error -2 reported on the main
     * thread.
     */
    private void getMediaInfo(final QCL_FileItem fileItem, final int seekPos){
        (new Thread(new Runnable() {
            public void run() {
                try {
                    // Assigned again here because the thread may start after another play call has
                    // changed the current file.
                    mCurrentPlaybackFile = fileItem;
                    if(!CommonResource.isLocalFile(fileItem.getPath())){
                        // Remote files are refreshed from the server so that refreshCastMediaItem
                        // reads up-to-date fields such as the duration.
                        ListController.getMediaFileStat(mSession, CommonResource.getCurrentFolderPath(), mContext, null, fileItem);
                    }
                    refreshCastMediaItem(fileItem);
                    // Cleared before loading so that a later play() resumes instead of reloading.
                    mEndReached = false;
                    // Photos always load at position 0, whatever seekPos was.
                    if(currentPlaybackFileType == MediaPlayerDefineValue.FILE_TYPE_PHOTO){
                        mCastManager.loadMedia(true, 0);
                    }else{
                        mCastManager.loadMedia(true, seekPos);
                    }
                    mCastManager.startRefreshTimer();

                } catch (Exception e) {
                    DebugLog.log(e);
                    // The failure path runs on the main looper, so the status listener and error
                    // listener are called there.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            resetPlayerStatus();
                            if (mAudioPlayerErrorListener != null) {
                                mAudioPlayerErrorListener.onAudioError(-2, 0);
                            }
                        }
                    });
                }
            }
        })).start();
    }

    @Override
    public void pause() {
        mCastManager.pause();
        multiZoneStatus = MultiZonePause;
        updatePlayerStatus(MediaPlayerDefineValue.PLAYER_STATUS_PAUSED);
    }

    @Override
    public void stop() {
        DebugLog.log(TAG + "stop()");
        stopMediaPlayer();
    }

    @Override
    public void previous() {
        mIsFromStart = true;
        QCL_FileItem previousFileItem = null;
        // indexOf compares with equals and returns -1 when the current file is not in the list.
        // The branches below handle -1.
        int currentIndex = mAudioList.indexOf(mCurrentPlaybackFile);
        if (mAudioList.size() > 0 && currentIndex == mAudioList.size())
            DebugLog.log(TAG + "cannot find correct index");
        DebugLog.log(TAG + "Current Audio Index: " + currentIndex);
        if (mCurrentPlaybackFile != null && mCurrentPlaybackFile.getName() != null) {
            DebugLog.log(TAG + "Current Audio File: " + mCurrentPlaybackFile.getName());
            DebugLog.log(TAG + "Audio List Size: " + mAudioList.size());
        }

        if (currentPlaybackFileType == MediaPlayerDefineValue.FILE_TYPE_AUDIO) {
            // In single-loop mode the same item is replayed. If it is not in the list, the current
            // file itself is replayed.
            if (mCurrentLoopStatus == MediaPlayerDefineValue.LOOP_SINGLE) {
                previousFileItem = currentIndex >= 0 ? mAudioList.get(currentIndex) : mCurrentPlaybackFile;
            } else if (mCurrentShuffleStatus == MediaPlayerDefineValue.SHUFFLE_ON) {
                // Shuffle picks any index at random, which can be the current item.
                previousFileItem = mAudioList.get(getRandomIndex());
            } else {
                if ((currentIndex - 1) >= 0) {
                    previousFileItem = mAudioList.get(currentIndex - 1);
                } else {
                    // With LOOP_ALL, stepping back from the first item wraps to the last one. For
                    // a list of 3, index 0 becomes index 2. Any other loop mode stops instead.
                    if (mCurrentLoopStatus == MediaPlayerDefineValue.LOOP_ALL) {
                        previousFileItem = mAudioList.get(mAudioList.size() - 1);
                    } else {
                        updatePlayerStatus(MediaPlayerDefineValue.PLAYER_STATUS_STOP);
                        return;
                    }
                }
            }
        } else {
            // Photos and video step back without wrapping. At the first item previousFileItem
            // stays null, so play(null) only sets mIsFromStart. slideDirection 2 records a step
            // backwards.
            if ((currentIndex - 1) >= 0) {
                previousFileItem = mAudioList.get(currentIndex - 1);
                mCurrentPlaybackFile = previousFileItem;
                slideDirection = 2;
            } else {
                slideDirection = 0;
            }
        }
        if (previousFileItem != null) {
            DebugLog.log(TAG + "Previous Audio File: " + previousFileItem.getName());
        }

        play(previousFileItem);
    }

    @Override
    public void next() {
        mIsFromStart = true;
        QCL_FileItem nextFileItem = null;
        int currentIndex = mAudioList.indexOf(mCurrentPlaybackFile);
        if (mAudioList.size() > 0 && currentIndex == mAudioList.size())
            DebugLog.log(TAG + "cannot find correct index");
        DebugLog.log(TAG + "Current Audio Index: " + currentIndex);
        if (mCurrentPlaybackFile != null && mCurrentPlaybackFile.getName() != null) {
            DebugLog.log(TAG + "Current Audio File: " + mCurrentPlaybackFile.getName());
            DebugLog.log(TAG + "Audio List Size: " + mAudioList.size());
        }

        if (currentPlaybackFileType == MediaPlayerDefineValue.FILE_TYPE_AUDIO) {
            // Single-loop mode replays the same item, or the current file when it is not found in
            // the list.
            if (mCurrentLoopStatus == MediaPlayerDefineValue.LOOP_SINGLE) {
                nextFileItem = currentIndex >= 0 ? mAudioList.get(currentIndex) : mCurrentPlaybackFile;
            } else if (mCurrentShuffleStatus == MediaPlayerDefineValue.SHUFFLE_ON) {
                nextFileItem = mAudioList.get(getRandomIndex());
            } else {
                // Forward step. An index of -1 (not found) gives item 0. The last index wraps to 0
                // only under LOOP_ALL, so for size 3 index 2 goes back to 0, and any other mode
                // stops.
                if (currentIndex < mAudioList.size() - 1) {
                    nextFileItem = mAudioList.get(currentIndex + 1);
                } else {
                    if (mCurrentLoopStatus == MediaPlayerDefineValue.LOOP_ALL) {
                        nextFileItem = mAudioList.get(0);
                    } else {
                        updatePlayerStatus(MediaPlayerDefineValue.PLAYER_STATUS_STOP);
                        return ;
                    }
                }
            }
        } else {
            // Photos and video step forward without wrapping and set slideDirection to 1. At the
            // last item the null file makes play do nothing but set the start flag.
            if ((currentIndex + 1) < mAudioList.size()) {
                nextFileItem = mAudioList.get(currentIndex + 1);
                mCurrentPlaybackFile = nextFileItem;
                slideDirection = 1;
            } else {
                slideDirection = 0;
            }
        }
        if (nextFileItem != null) {
            DebugLog.log(TAG + "Next Audio File: " + nextFileItem.getName());
        }

        play(nextFileItem);
    }

    /**
     * Empties the current file and the playlist, drops the manager's media state, stops its
     * refresh timer and reports status NONE.
     */
    @Override
    public void reset() {
        mCurrentPlaybackFile = null;
        clearPlaylist();
        mCastManager.clearMediaState();
        mCastManager.cancelRefreshTimer();
        updatePlayerStatus(MediaPlayerDefineValue.PLAYER_STATUS_NONE);
    }

    @Override
    public void release() {
        // reset runs first, then the listener is unregistered so that no further receiver events
        // reach this instance.
        reset();
        if (mCastManager != null){
            mCastManager.removeCastListener(mMediaCastListenerImpl);
        }
    }

    @Override
    public void setRepeatMode(int mode) {
        mCurrentLoopStatus = mode;
    }

    @Override
    public void setShuffleMode(int mode) {
        mCurrentShuffleStatus = mode;
    }

    @Override
    public void setPlayerStatusListener(MediaPlayerStatusListener listener) {
        mAudioPlayerStatusListener = listener;
    }

    @Override
    public void setErrorListener(AudioErrorListener listener) {
        mAudioPlayerErrorListener = listener;
    }

    public void updateVideoFragment(){
        if(currentPlaybackFileType == MediaPlayerDefineValue.FILE_TYPE_VIDEO){
            DebugLog.log("0331 updateVideoFragment XDDDDD  ");
        }
    }


    /**
     * Derives mMediaTitle from mMediaUrl when the content type is 1. For a content URI the name
     * comes from the resolver, for a file URL it is the current file's name, and otherwise it is
     * the text after the last slash. For example, ".../movies/a.mp4" gives "a.mp4".
     */
    private void refreshVideoInfo(){
        DebugLog.log(TAG + "refreshVideoInfo");
        if (mContentType ==1) {
            // This branch reads mActivity's content resolver, so setActivity must have been called
            // before.
            if (mMediaUrl.contains("content:")){
                Uri uri = Uri.parse(mMediaUrl);
                CommonResource.getFilePathFromContentUri(uri, mActivity.getContentResolver());
                mMediaTitle =CommonResource.getFileNameByUri(uri, mActivity.getContentResolver());
                CommonResource.getFolderPath(mMediaUrl);
            } else if (mMediaUrl.contains("file:/")) {
                if (mCurrentPlaybackFile != null){
                    mMediaTitle = mCurrentPlaybackFile.getName();
                    mCurrentPlaybackFile.getOriginalPath();
                }
            } else {
                int titleIdx = mMediaUrl.lastIndexOf("/");
                // A slash at index 0, or no slash at all, leaves the previous title in place.
                if(titleIdx > 0){
                    mMediaTitle = mMediaUrl.substring(titleIdx+1, mMediaUrl.length());
                }
                CommonResource.getFolderPath(mMediaUrl);
            }
        } else {
            // For remote video the title is the current file's name, but only once video info has
            // been set.
            if(mVideoInfo != null)
                mMediaTitle = mCurrentPlaybackFile.getName();
        }
        DebugLog.log(TAG + "refreshVideoInfo mMediaUrl:" +mMediaUrl);
    }
    @Override
    public void switchMultiZone() {
        // Caches the receiver's volume so that startPlayContent can pass it to the fragment in
        // MultiZoneParam.
        mVolume = (int) mCastManager.getDeviceVolume();
        if(mPlayerFragment != null){
            mPlayerFragment.showControlBarLayout(true);
        }
    }

    @Override
    public boolean isPlayerStatusReady() {
        return true;
    }

    @Override
    public boolean isNowPlayinglistReady() {
        return true;
    }
    @Override
    public void initStatus() {
    }

    @Override
    public void deinitStatus() {
    }

    /**
     * Video entry point. The order matters: generateVideoQuality may replace mVideoInfo,
     * refreshCastMediaItem then reads it to set mMediaUrl, and only after that are the title, the
     * URL and the quality list handed to the listener and the fragment.
     */
    public void startPlayContent(){
        updatePlayerStatus(MediaPlayerDefineValue.PLAYER_STATUS_PREPARING);
        generateVideoQuality(mCurrentPlaybackFile);
        refreshVideoInfo();
        refreshCastMediaItem(mCurrentPlaybackFile);

        DebugLog.log("0408 startPlayContent title:" + mMediaTitle);
        DebugLog.log("0408 startPlayContent mMediaUrl:" + mMediaUrl);
        if(mAudioPlayerStatusListener != null){
            mAudioPlayerStatusListener.updateMediaTitle(mMediaTitle);
            mAudioPlayerStatusListener.updateButtonStatus();
            mAudioPlayerStatusListener.updatePlayListStatus();
        }

        if(mPlayerFragment != null){

            // Duration comes from getVideoDuration, so it depends on mContentType. The fragment
            // supplies the current play time, and mVolume is the volume cached from the device.
            long length = getVideoDuration(mCurrentPlaybackFile);
            long playTime = mPlayerFragment.getPlayTime();
            DebugLog.log("0408 startPlayContent chromecast length:" + length);
            DebugLog.log("0408 startPlayContent chromecast playTime:" + playTime);
            DebugLog.log("0408 startPlayContent chromecast mMediaTitle:" + mMediaTitle);
            MultiZoneParam multiZoneParam = new MultiZoneParam(length, playTime, mVolume);
            mPlayerFragment.showControlBarLayout(true);
            mPlayerFragment.playLocation(mMediaUrl, mMediaTitle, mQualityList, mQualityListIndex, multiZoneParam);
        }
        // Media is sent only when a receiver application is connected. Otherwise the fragment
        // alone has been told about the new content.
        if(mCastManager.isApplicationConnected()){
            sendMediaToChromecast(mIsFromStart);
        }
    }

    /**
     * mPlayerFragment must be set, because it is read here without a check. fromStart resets the
     * fragment's multi-zone time to 0 and sends position 0.
     */
    public void sendMediaToChromecast(boolean fromStart) {
        DebugLog.log("0408 sendMediaToChromecast() fromStart:" + fromStart);
        long videoPlayTime = 0;
        if(!fromStart){
            videoPlayTime = mPlayerFragment.getPlayTime();
        } else {
            mPlayerFragment.updateMultiZonePlayTime(0);
        }

        // After an end, playback resumes one second before the fragment's time. For example, 5000
        // ms becomes 4000 ms, and 600 ms is clamped to 0.
        if (mEndReached) {
            videoPlayTime = mPlayerFragment.getPlayTime() - 1000;
            if (videoPlayTime < 0){
                videoPlayTime = 0;
            }
        }
        DebugLog.log("408 sendMediaToChromecast() videoPlayTime:" + videoPlayTime);
        // On a failed load, a retry is queued one second later and the count is lowered. A
        // success, or a failure once the count has gone below 0, resets it.
        if (!mCastManager.loadMedia(true, videoPlayTime) && mRetryCount >= 0){
            RetryLoadMediaHandler.sendEmptyMessageDelayed(0, 1000);
            mRetryCount--;
        } else {
            mRetryCount = RETRY_COUNT_DEFAULT;
        }
    }

    @Override
    public void setVolume(int volume) {
        // Clamps to 0..getMaxVolume(). For example, 150 becomes 100 and -5 becomes 0.
        if(volume > getMaxVolume())
            volume = getMaxVolume();
        else if(volume < 0)
            volume = 0;
        mCastManager.setVolume(volume);
    }

    @Override
    public void clearPlaylist() {
        if (mAudioList != null) {
            mAudioList.clear();
        }

        mCurrentPlaybackFile = null;
    }

    @Override
    public long seek(long to) {
        // The refresh timer is cancelled before seeking. The return value is always 0, not the new
        // position.
        mCastManager.cancelRefreshTimer();
        mCastManager.seek(to);
        return 0;
    }

    @Override
    public int getMaxVolume() {
        return 100;
    }
    @Override
    public int getPlayBackStatus() {
        return 0;
    }

    @Override
    public long getPositionWithAppendOffset() {
        return 0;
    }

    @Override
    public long getDurationWithAppendOffset() {
        return 0;
    }

    @Override
    public int getPlayerStatus() {
        return mAudioPlayerStatus;
    }

    @Override
    public int getRepeatMode() {
        return mCurrentLoopStatus;
    }

    @Override
    public int getShuffleMode() {
        return mCurrentShuffleStatus;
    }

    @Override
    public int getDuration() {
        // The file's duration is stored as seconds in a string, so "215" gives 215000 ms. When it
        // is empty, the manager's stored media duration is used. A non-numeric string makes
        // Integer.valueOf throw.
        if (mCurrentPlaybackFile != null && !mCurrentPlaybackFile.getDuration().equals("")) {
            return Integer.valueOf(mCurrentPlaybackFile.getDuration()) * 1000;
        } else {
            return (int) mCastManager.getMediaDuration();
        }
    }

    @Override
    public int getCurrentPosition() {
        long currentPosition = 0;
        // Video positions come from the fragment and are read one second early after an end, with
        // 0 as the floor. Other types report the pending start position when it is positive,
        // otherwise the last reported time.
        if (currentPlaybackFileType == MediaPlayerDefineValue.FILE_TYPE_VIDEO) {
            if(mPlayerFragment!=null){
                currentPosition = mPlayerFragment.getPlayTime();
            }
            if (mEndReached) {
                if(mPlayerFragment != null){
                    currentPosition = mPlayerFragment.getPlayTime() - 1000;
                }
                if (currentPosition < 0){
                    currentPosition = 0;
                }
            }
        } else {
            currentPosition = mPlayThenSeekPos > 0 ? mPlayThenSeekPos : mLastPlayedTime;
        }

        return (int) currentPosition;
    }

    @Override
    public int getUrlCurrentOffset() {
        return -1;
    }

    @Override
    public int getCurrentVolume() {
        return (int) mCastManager.getDeviceVolume();
    }

    @Override
    public QCL_FileItem getCurrentPlaybackFile() {
        DebugLog.log("SystemConfig -  chromecast >>>>>>getCurrentPlaybackFile");
        // Side effect: when nothing is current and the player is idle or stopped, the first
        // playlist item becomes the current file.
        if (mCurrentPlaybackFile == null && mAudioList.size() > 0) {
            if (mAudioPlayerStatus == MediaPlayerDefineValue.PLAYER_STATUS_NONE || mAudioPlayerStatus == MediaPlayerDefineValue.PLAYER_STATUS_STOP) {
                mCurrentPlaybackFile = mAudioList.get(0);
            }
        }

        return mCurrentPlaybackFile;
    }

    @Override
    public String getCurrentPlaybackPath() {
        return null;
    }

    @Override
    public String getCurrentPlaybackTitle() {
        return null;
    }

    @Override
    public ArrayList<QCL_FileItem> getPlaylist() {
        return mAudioList;
    }

    @Override
    public boolean canSeek() {
        return true;
    }

    @Override
    public void changeAudioListData(int idx, QCL_FileItem Item) {
        if (mAudioList != null) {
            // ArrayList.set throws when idx is outside 0..size-1.
            mAudioList.set(idx, Item);
        }
    }

    @Override
    public void addPlaylistItems(ArrayList<QCL_FileItem> fileItemLists, int addAt) {
        // Synchronized on the controller, the same lock that deletePlaylistItems and
        // stopMediaPlayer use.
        synchronized (this) {
            int index = -1;
            if (addAt == MediaPlayerDefineValue.ENQUEUE_POSITION_CURRENT_NEXT) {
                if (mAudioList != null) {
                    if (mCurrentPlaybackFile != null) {
                        // The current file is found by identity. If it is absent, index stays -1
                        // and the items are inserted at 0.
                        for (int i=0; i< mAudioList.size(); i++) {
                            if (mCurrentPlaybackFile  == mAudioList.get(i)) {
                                index = i;
                                break;
                            }

                        }
                    }

                    // Inserts right after the current item. With 5 items and the current one at 2,
                    // the new items start at 3. With the current item last (index 4), 5 is not
                    // below 5, so they are appended.
                    if (index + 1 < mAudioList.size()) {
                        addToPlayList(fileItemLists, index + 1);
                    } else {
                        if (mAudioList.size() == 0) {
                            addToPlayList(fileItemLists, 0);
                        } else {
                            addToPlayList(fileItemLists, Integer.MAX_VALUE);
                        }
                    }
                }
            } else {
                // ENQUEUE_POSITION_FIRST inserts at the head. Every other position value appends,
                // because addToPlayList clamps Integer.MAX_VALUE to the list size.
                if (addAt==MediaPlayerDefineValue.ENQUEUE_POSITION_FIRST) {
                    addToPlayList(fileItemLists, 0);
                } else {
                    addToPlayList(fileItemLists, Integer.MAX_VALUE);
                }
            }
            notifyChange(MediaPlayerDefineValue.NOTIFY_QUEUE_CHANGED);
        }
    }

    @Override
    public void deletePlaylistItems(ArrayList<QCL_FileItem> fileItemLists) {
        synchronized (this) {
            if (fileItemLists != null && fileItemLists.size() > 0) {
                for (QCL_FileItem obj : fileItemLists) {
                    // Scans backwards so that removing index i does not shift the entries still to
                    // be visited. Items are matched by identity.
                    for (int i = mAudioList.size() -1 ; i >= 0; --i) {
                        if (obj == mAudioList.get(i)) {
                            mAudioList.remove(i);
                            if (obj == mCurrentPlaybackFile) {
                                // When the current file is removed, the entry that moved into slot
                                // i plays next. Removing B from [A,B,C] plays C, and removing C
                                // from [A,B,C] leaves i past the end, so playItem wraps to A.
                                playItem(i);
                            }
                        }
                    }
                }
            }

            // An empty list also clears the current file.
            if (mAudioList.size() == 0) {
                clearPlaylist();
            }
        }
    }

    @Override
    public boolean isPlaying() {
        return mCastManager.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING;
    }

    @Override
    public void setHandlerCallback(Handler handlerCallback) {
        mHandlerCallback = handlerCallback;
    }

    public void setContext(Context context) {
        this.mContext = context;
    }

    private void updatePlayerButtonStatus(int playerState){
        // Only the paused and playing states update the fragment. Other states leave it unchanged.
        if(playerState == MediaStatus.PLAYER_STATE_PAUSED){
            mPlayerFragment.setPlayerState(QnapPlayListPlayerFragment.PLAYER_STATE_PAUSED);
        }else if(playerState == MediaStatus.PLAYER_STATE_PLAYING){
            mPlayerFragment.setPlayerState(QnapPlayListPlayerFragment.PLAYER_STATE_PLAYING);
        }
    }
    private void init() {
        mVolume = (int) mCastManager.getDeviceVolume();
        mCastManager.setCastListener(mMediaCastListenerImpl);
    }
    /**
     * Maps a numeric state onto the fragment's state, and does nothing without a fragment. For
     * non-video types, 1 maps to stopped and 2 to playing. In this file it is only called with 1.
     */
    protected void setPlaybackStatus(int state) {
        if (mPlayerFragment == null){
            return;
        }
        switch (state) {
            case 0:
                mPlayerFragment.setPlayerState(QnapPlayListPlayerFragment.PLAYER_STATE_ENDED);
                break;
            case 1:
                if(currentPlaybackFileType == MediaPlayerDefineValue.FILE_TYPE_VIDEO){
                    mPlayerFragment.setPlayerState(QnapPlayListPlayerFragment.PLAYER_STATE_PLAYING);
                }else{
                    mPlayerFragment.setPlayerState(QnapPlayListPlayerFragment.PLAYER_STATE_STOPPED);
                }
                break;
            case 2:
                if(currentPlaybackFileType == MediaPlayerDefineValue.FILE_TYPE_VIDEO){
                    mPlayerFragment.setPlayerState(QnapPlayListPlayerFragment.PLAYER_STATE_PAUSED);
                }else{
                    mPlayerFragment.setPlayerState(QnapPlayListPlayerFragment.PLAYER_STATE_PLAYING);
                }
                break;
            case 24:
                if(currentPlaybackFileType == MediaPlayerDefineValue.FILE_TYPE_VIDEO){
                    mPlayerFragment.setPlayerState(QnapPlayListPlayerFragment.PLAYER_STATE_STOPPED);
                    return;
                }else{
                    mPlayerFragment.setPlayerState(QnapPlayListPlayerFragment.PLAYER_STATE_ENDED);
                }
                break;
        }
    }

    private void generateVideoQuality(QCL_FileItem item) {
        DebugLog.log(TAG + "generateVideoQuality");
        // Builds the resolution table for the item from the session, the admin flag, the folder
        // path and the current video info.
        ArrayList arrayChoiceList = VideoPlayBackUtil.getVideoResolutionTable(mActivity, mSession, mIsAdmin, mCurrentFolderPath, item, mVideoInfo);

        DebugLog.log(TAG + "generateVideoQuality arrayChoiceList size:" + arrayChoiceList.size());

        if (arrayChoiceList.size() > 0) {
            mQualityList = VideoPlayBackUtil.convertToQualityList(arrayChoiceList);
        } else {
            mQualityList = null;
            mQualityListIndex = 0;
        }

        // A non-empty table switches the source to its last entry, unless this is the first call
        // after a playlist add. A single quality entry selects index 0, and otherwise the utility
        // picks the index that matches mVideoInfo.
        if (mQualityList != null) {
            if(mFirstItem){
                mFirstItem = false;
            }else{
                changeVideoSource(mQualityList.length - 1);
            }

            if (mQualityList.length == 1){
                mQualityListIndex = 0;
            } else {
                mQualityListIndex = VideoPlayBackUtil.getSelectResolutionIndex(mVideoInfo, mQualityList);
            }
        }
        DebugLog.log(TAG + "generateVideoQuality mQualityListIndex:" + mQualityListIndex);
    }

    private void changeVideoSource(int qidx) {
        DebugLog.log(TAG + "changeVideoSource index:" + qidx);
        // Looks up the playback process for the quality index in the shared map. When there is
        // none, mVideoInfo keeps its previous value.
        VideoPlaybackProcess videoProcess = VideoPlayBackUtil.getVideoPlaybackProcessMap().get(qidx);
        if (videoProcess != null) {
            DebugLog.log(TAG + "videoProcess is not null");
            // Stream processing is disabled before process() runs, and the resulting video info
            // then replaces the static mVideoInfo.
            videoProcess.enableStreamProcess(false);
            videoProcess.process();
            mVideoInfo = videoProcess.getVideoInfo();
        } else {
            DebugLog.log(TAG + "videoProcess is null");
        }
    }
    private String getPhotoMimeaType(String fileName){
        String mimeaType = "image/*";
        MimeTypeParser parser = new MimeTypeParser();
        XmlResourceParser in = mContext.getResources().getXml(R.xml.mimetypes);
        MimeTypes types = null;
        try {
            types = parser.fromXmlResource(in);
        } catch (XmlPullParserException e) {
            DebugLog.log(e);
        } catch (IOException e) {
            DebugLog.log(e);
        }
        in.close();

        if (types != null){
            mimeaType = types.getMimeType(fileName);
        }
        return mimeaType;
    }

    /**
     * Turns a file into the cast item the manager will load: it picks URL, MIME type, title,
     * thumbnail and duration by file type and content type, then hands the item over with
     * setPlayMediaContent. A null file does nothing.
     */
    private void refreshCastMediaItem(QCL_FileItem fileItem) {
        if (fileItem == null){
            return;
        }
        try {
            mCurrentPlaybackFile = fileItem;
            // Content type: 0 = remote stream, 1 = local file
            if (currentPlaybackFileType != MediaPlayerDefineValue.FILE_TYPE_VIDEO) {
                if(!CommonResource.isLocalFile(mCurrentPlaybackFile.getPath())){
                    mContentType = 0;
                }else{
                    mContentType = 1;
                }
            }
            String title;
            // Uses the file's title when it is non-null and non-empty, otherwise the file name.
            if(mCurrentPlaybackFile.getTitle()!=null && ( mCurrentPlaybackFile.getTitle()==null || !mCurrentPlaybackFile.getTitle().equals("") ) ) {
                title = mCurrentPlaybackFile.getTitle();
            }else{
                title = mCurrentPlaybackFile.getName();
            }


            String url = mCurrentPlaybackFile.getPath();
            // Looked up by the title text. Only audio keeps this value, because the video and
            // photo branches replace it.
            String mimeType = mMimeTypes.getMimeType(title);
            String imageUrl = "";
            mMediaTitle = title;
            if (currentPlaybackFileType == MediaPlayerDefineValue.FILE_TYPE_VIDEO) {

                mimeType = mVideoInfo.getMimeType();
                if (mimeType == null || mimeType.isEmpty()) {
                    mimeType = mMediaMime;
                }

                if (mimeType == null || mimeType.isEmpty()) {
                    mimeType = "video/*";
                }

                mMediaUrl = mVideoInfo.getMediaURL();
                url = mMediaUrl;
            } else if (currentPlaybackFileType == MediaPlayerDefineValue.FILE_TYPE_PHOTO) {
                // Photo URLs follow the view-photo rule (original size or medium thumbnail), and
                // the MIME type comes from the XML table by file name.
                url = generateDownloadUrlByPreference(mSession, mCurrentPlaybackFile);
                mimeType = getPhotoMimeaType(mCurrentPlaybackFile.getName());
                if(mimeType==null||mimeType.isEmpty()){
                    mimeType = "image/*";
                }
            } else {
                if(mimeType==null||mimeType.isEmpty()){
                    mimeType = "audio/*";
                }
            }
            long duration = 0;

            CastMediaItem castMediaItem = new CastMediaItem();
            castMediaItem.setTitle(title);
            // Local content is served to the receiver through the transfer HTTP server, so the
            // path is built per type first and then rewritten with mServerId.
            if(mContentType == 1){
                String path = "";
                if(currentPlaybackFileType == MediaPlayerDefineValue.FILE_TYPE_VIDEO){
                    if( mCurrentPlaybackFile !=null && !mCurrentPlaybackFile.getDuration().isEmpty()){
                        // Local video duration in seconds is stored in milliseconds in
                        // mLocalMediaDuration, which getVideoDuration returns for local content.
                        mLocalMediaDuration = Integer.valueOf(mCurrentPlaybackFile.getDuration()) * 1000;
                    }
                    mMediaUrl = SyncUtils.formatPath(mCurrentPlaybackFile.getDownloadDestPath(), mCurrentPlaybackFile.getName());
                    path = mMediaUrl;
                }else{
                    if(currentPlaybackFileType == MediaPlayerDefineValue.FILE_TYPE_PHOTO){
                        path = CommonResource.removeFileUrl(url);

                    }else{
                        path = CommonResource.getLocalFileUrl(mCurrentPlaybackFile,false);
                    }
                }
                path = CommonResource.getUrlFromTransferHttpServer(mContext,path,mServerId);
                url = path;
                castMediaItem.setFileUrl(path);
                // The file's duration string is replaced with a value measured from the file at
                // path/name.
                mCurrentPlaybackFile.setDuration(String.valueOf(FileUtils.getLocalFileDuration(mCurrentPlaybackFile.getPath() + "/" + mCurrentPlaybackFile.getName())));
            }
            else{
                String playUrl = url;
                if (currentPlaybackFileType == MediaPlayerDefineValue.FILE_TYPE_VIDEO){
                    if(mVideoInfo != null){
                        mMediaUrl = mVideoInfo.getMediaURL();
                        playUrl = mMediaUrl;
                    }
                }
                // HTTPS URLs and URLs that contain the loopback address are rewritten through the
                // transfer HTTP server. A thumbnail image URL is attached only for remote content.
                if(!playUrl.isEmpty()&& (playUrl.startsWith("https")||playUrl.contains("127.0.0.1"))){
                    DebugLog.log("1. playUrl: "+playUrl);
                    playUrl = CommonResource.getUrlFromTransferHttpServer(mContext,playUrl,mServerId);
                    DebugLog.log("2. playUrl: "+playUrl);
                }
                url = playUrl;
                imageUrl = MultiSelectAdapter.generateUrl(mSession, mCurrentPlaybackFile);
                castMediaItem.setFileUrl(playUrl);
                castMediaItem.setImageUrl(imageUrl);
            }

            // For audio and video, the duration string in seconds becomes milliseconds, with
            // getVideoDuration as the fallback for video, and the result is stored on the manager.
            // Photos get no duration.
            if(currentPlaybackFileType != MediaPlayerDefineValue.FILE_TYPE_PHOTO){
                if (!mCurrentPlaybackFile.getDuration().equals("")) {
                    duration = Integer.valueOf(mCurrentPlaybackFile.getDuration()) * 1000;
                }else if (currentPlaybackFileType == MediaPlayerDefineValue.FILE_TYPE_VIDEO){
                    duration = getVideoDuration(mCurrentPlaybackFile);
                }
                mCastManager.setMediaDuration(duration);
            } else {
                if (currentPlaybackFileType != MediaPlayerDefineValue.FILE_TYPE_VIDEO) {
                    updateVideoFragment();
                }
            }
            castMediaItem.setMimeaType(mimeType);

            DebugLog.log(TAG + "title: " + title);
            DebugLog.log(TAG + "url: " + url);
            DebugLog.log(TAG + "mimeType: " + mimeType);
            DebugLog.log(TAG + "imageUrl: " + imageUrl);
            DebugLog.log(TAG + "mContentType: " + mContentType);

            // The listener is registered again after each item. Non-video files report PREPARED
            // here, while video status is driven by startPlayContent and the receiver events.
            mCastManager.setPlayMediaContent(castMediaItem,mContentType);
            if(currentPlaybackFileType != MediaPlayerDefineValue.FILE_TYPE_VIDEO){
                updatePlayerStatus(MediaPlayerDefineValue.PLAYER_STATUS_PREPARED);
            }
            mCastManager.setCastListener(mMediaCastListenerImpl);
        } catch (Exception e) {
            DebugLog.log("Exception: " + e.toString());
        }
    }

    @Override
    public String generatePhotoOriginalSizeDownloadUrl(QCL_Session session,QCL_FileItem fileItem){
        // Without a session, the local file URL is returned instead of a server download URL.
        if(session == null){
            return CommonResource.getLocalFileUrl(fileItem,true);
        }
        String downloadurl = "";

        try {
            String encodeFileName     = QCL_EncodeStringHelper.replaceBlank(URLEncoder.encode(fileItem.getName(), "UTF-8"));
            String encodeCurrentPath  = "";
            // The search path is preferred as the folder when it is non-empty, otherwise the
            // target path is used. Both the folder and the name are URL-encoded as UTF-8 and then
            // passed through replaceBlank.
            if(fileItem.getSearchPath() != null && !fileItem.getSearchPath().equals("") ){
                encodeCurrentPath  = URLEncoder.encode(fileItem.getSearchPath(), "UTF-8");
                encodeCurrentPath  = QCL_EncodeStringHelper.replaceBlank(encodeCurrentPath);
            }else{
                encodeCurrentPath  = URLEncoder.encode(fileItem.getTargetPath(), "UTF-8");
                encodeCurrentPath  = QCL_EncodeStringHelper.replaceBlank(encodeCurrentPath);
            }

            downloadurl = encodeCurrentPath;
            downloadurl = CgiResult.genUrlDownloadOneFile(session,downloadurl,encodeFileName);
        } catch (Exception e) {
            // Any failure gives an empty URL.
            downloadurl = "";
            DebugLog.log(e);
        }
        return downloadurl;
    }

    @Override
    public String generatePhotoThumbnailDownloadUrl(QCL_Session session, QCL_FileItem fileItem, int thumbQuality) {
        return CommonResource.generateThumbUrl(session, fileItem, thumbQuality);
    }

    @Override
    public String generateDownloadUrlByPreference(QCL_Session session,QCL_FileItem fileItem){
        String downloadurl = "";
        try {
            // The high rule gives the original-size URL and the low rule a 640-pixel thumbnail.
            // Any other rule value returns "".
            if (SystemConfig.VIEW_PHOTO_RULE == SystemConfig.VIEW_PHOTO_RULE_HIGH) {
                downloadurl = generatePhotoOriginalSizeDownloadUrl(session, fileItem);
            }else if(SystemConfig.VIEW_PHOTO_RULE == SystemConfig.VIEW_PHOTO_RULE_LOW)	{
                downloadurl = generatePhotoThumbnailDownloadUrl(session, fileItem, THUMBNAIL_SIZE_MEDIUM);
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return downloadurl;
    }
    @Override
    public String generateOriginalSizeDownloadUrl(QCL_Session session, QCL_FileItem fileItem){
        String path = "";
        try {
            path =  generatePhotoOriginalSizeDownloadUrl(session, fileItem);
        }catch (Exception e){
            DebugLog.log(e);
        }

        return path;
    }

    /**
     * For remote content, the file's seconds become milliseconds, with mVideoDuration used when
     * the string is empty and the value is positive, and 0 otherwise. Local content returns
     * mLocalMediaDuration.
     */
    private long getVideoDuration(QCL_FileItem fileItem) {
        long duration = 0;
        if(mContentType==0){
            if (fileItem != null) {
                if (!fileItem.getDuration().equals("")) {
                    duration = Integer.valueOf(fileItem.getDuration()) * 1000;
                } else {
                    if (mVideoDuration > 0)
                        duration = mVideoDuration;
                }
            }
        }else{

            duration = mLocalMediaDuration;
        }

        return duration;
    }

    private void getMimeTypes() {
        MimeTypeParser parser = new MimeTypeParser();
        XmlResourceParser in = mContext.getResources().getXml(
                R.xml.mimetypes);
        try {
            // Parsed once per controller. On any failure, mMimeTypes stays null.
            mMimeTypes = parser.fromXmlResource(in);
        } catch (XmlPullParserException e) {
            DebugLog.log(e);
        } catch (IOException e) {
            DebugLog.log(e);
        }catch (Exception e){
            DebugLog.log(e);
        }
        in.close();

    }


    private synchronized void stopMediaPlayer() {
        DebugLog.log(TAG + "stopMediaPlayer()");
        // Sets the end flag so that a later play() reloads from 0 rather than resuming.
        mEndReached = true;
        mLastPlayedTime = 0;
        // stop is sent only while the receiver is playing, paused or buffering. The local status
        // becomes STOP in every case.
        if (mCastManager.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING
                || mCastManager.getPlayerState() == MediaStatus.PLAYER_STATE_PAUSED
                || mCastManager.getPlayerState() == MediaStatus.PLAYER_STATE_BUFFERING) {
            mCastManager.stop();
        }

        updatePlayerStatus(MediaPlayerDefineValue.PLAYER_STATUS_STOP);
    }

    private void updatePlayerStatus(int status) {
        DebugLog.log("SystemConfig -  chromecastcontroll -----> updatePlayerStatus :" + status);
        mAudioPlayerStatus = status;
        if (mAudioPlayerStatusListener != null) {
            mAudioPlayerStatusListener.onPlayerStatusChanged(mAudioPlayerStatus);
        }
    }

    private int getRandomIndex() {
        int currentIndex = 0;
        Random random = new Random();
        // Uniform over 0..size-1, so it can repeat the current item. Random.nextInt throws
        // IllegalArgumentException on an empty list.
        int result = random.nextInt(mAudioList.size());

        for (int idx = 0; idx < mAudioList.size(); ++idx) {
            if (mCurrentPlaybackFile == mAudioList.get(idx)) {
                currentIndex = idx;
                break;
            }
        }

        DebugLog.log(TAG + "Random index: " + result);
        return result;
    }

    private void addToPlayList(ArrayList<QCL_FileItem> itemList, int position) {
        int addsize = itemList.size();
        // Negative positions become 0. Capacity is reserved for the current size plus the new
        // items.
        if (position < 0) {
            position = 0;
            ensurePlayListCapacity(0 + addsize);
        } else {
            int playLen = 0;
            if (mAudioList != null) {
                playLen = mAudioList.size();
            }
            ensurePlayListCapacity(playLen + addsize);
        }

        int playLen = 0;
        if (mAudioList != null) {
            playLen = mAudioList.size();
        }

        // Positions past the end append. With 4 items, Integer.MAX_VALUE becomes 4.
        if (position > playLen) {
            position = playLen;
        }

        // Inserting at position + i keeps the new items in their given order as one block.
        for (int i = 0; i < addsize; ++i) {
            mAudioList.add(position + i, itemList.get(i));
        }

        mFirstItem = true;
    }

    private void ensurePlayListCapacity(int size) {
        // Recreates the list when it is null, so the insert loop always has a list to write to.
        if (mAudioList == null) {
            mAudioList = new ArrayList<QCL_FileItem>();
        }

        if (size > mAudioList.size()) {
            mAudioList.ensureCapacity(size);
        }
    }

    private void notifyChange(int change) {
        if (mAudioPlayerStatusListener != null) {
            mAudioPlayerStatusListener.notifyChange(change);
        }
    }

    private void playItem(int position) {
        if (mAudioList.size() > 0) {
            // An in-range position plays that entry and a position past the end wraps to the first
            // entry. A negative position or an empty list stops playback.
            if (position >= 0) {
                if (position < mAudioList.size()) {
                    play(mAudioList.get(position));
                } else {
                    play(mAudioList.get(0));
                }
            } else {
                stopMediaPlayer();
            }
        } else {
            stopMediaPlayer();
        }
    }
    /**
     * Stops the refresh timer, marks the end and zeroes the time, then reports STOP. No stop
     * command is sent to the receiver.
     */
    private void resetPlayerStatus(){
        mCastManager.cancelRefreshTimer();
        mEndReached = true;
        mLastPlayedTime = 0;
        updatePlayerStatus(MediaPlayerDefineValue.PLAYER_STATUS_STOP);
    }
    public QCL_Session getSession() {
        return mSession;
    }

    public void setSession(QCL_Session mSession) {
        this.mSession = mSession;
    }

    public void setServerId(String serverId) {
        // A null or empty id keeps the previous server id.
        if (serverId != null && !serverId.isEmpty()) {
            this.mServerId = serverId;
        }
    }

    @Override
    public void onSelectQualityItem(final int index, final long playtime) {

        DebugLog.log(TAG + "onSelectQualityItem CHROMOCAST mode:" + index);
        // The index is recorded and the progress bar shown before the check, which runs off the
        // calling thread.
        mQualityListIndex = index;
        updatePlayerStatus(MediaPlayerDefineValue.PLAYER_STATUS_PROGRASSBAR_SHOW);
        (new Thread(new Runnable() {
            public void run() {

                // On success the work moves to mQualityChangeHandler. On refusal the fragment's
                // quality selection is reset and the progress bar dismissed.
                if (checkVideoStationEnable(index)) {
                    Message msg = Message.obtain();
                    msg.arg1 = index;
                    msg.obj = playtime;
                    mQualityChangeHandler.sendMessage(msg);

                } else {
                    mPlayerFragment.resetQualityToLastSelectValue();
                    updatePlayerStatus(MediaPlayerDefineValue.PLAYER_STATUS_PROGRASSBAR_DISMISS);
                }
            }
        })).start();
    }

    private boolean checkVideoStationEnable(int qidx) {
        VideoPlaybackProcess videoProcess = VideoPlayBackUtil.getVideoPlaybackProcessMap().get(qidx);
        // Refuses only when the index has a process, its resolution is non-zero, it transcodes in
        // real time and the station status check fails. In that case a message dialog is shown.
        // Every other case returns true.
        if (videoProcess != null) {
            int resolution = videoProcess.getVideoInfo().getResolution();
            boolean isRealTimeTranscode = videoProcess.getVideoInfo().isRealTimeTranscode();
            if (resolution != 0) {
                if (isRealTimeTranscode && !CommonResource.checkVideoStationStatus(mSession)) {
                    QBU_DialogManagerV2.showMessageDialog(mActivity, "", mActivity.getResources().getString(R.string.str_to_transcode_and_play_video_on_the_fly));
                    return false;
                }

                return true;
            }

            return true;
        }

        return true;
    }

    private void processQualityChange(int qidx, long playtime) {
        changeVideoSource(qidx);
        // When no video info is available after the switch, the progress bar is dismissed and
        // nothing is reloaded.
        if (mVideoInfo == null) {
            updatePlayerStatus(MediaPlayerDefineValue.PLAYER_STATUS_PROGRASSBAR_DISMISS);
            return;
        }

        String location = mVideoInfo.getMediaURL();
        DebugLog.log(TAG + "onSelectQualityItem CHROMOCAST location:" + location);

        // Real-time transcoded streams that need it get the start offset in whole seconds. For
        // example, 95500 ms appends "&ss=95".
        if (mVideoInfo.isRealTimeTranscode() && VideoPlayBackUtil.needSeekCallback(mVideoInfo, mSession)) {
            location += "&ss=" + (int)(playtime / 1000);
        }

        // Unlike refreshCastMediaItem, only the https test is applied here before routing through
        // the transfer server.
        if (location != null && !location.isEmpty() && location.startsWith("https")) {
            DebugLog.log(TAG + "1. playUrl: " + location);
            location = CommonResource.getUrlFromTransferHttpServer(mActivity, location, mServerId);
            DebugLog.log(TAG + "2. playUrl: " + location);
        }

        mMediaUrl = location;

        DebugLog.log(TAG + "onSelectQualityItem() mMediaPreviousUrl:" + mMediaPreviousUrl);
        DebugLog.log(TAG + "onSelectQualityItem() location:" + location);

        // A new URL clears the manager's state and rebuilds the item, then resumes on the receiver
        // at the fragment's time and moves the fragment to the new location. The same URL only
        // dismisses the progress bar.
        if (!mMediaPreviousUrl.equals(location)) {
            mMediaPreviousUrl = location;
            resetTimerAndStatus();
            refreshCastMediaItem(mCurrentPlaybackFile);
            sendMediaToChromecast(false);
            if (mPlayerFragment != null) {
                long durtion = getVideoDuration(mCurrentPlaybackFile);
                DebugLog.log("0408 startPlayContent chromecast length:" + durtion);
                DebugLog.log("0408 startPlayContent chromecast playTime:" + playtime);
                DebugLog.log("0408 startPlayContent chromecast mMediaTitle:" + mMediaTitle);
                mPlayerFragment.showControlBarLayout(true);
                mPlayerFragment.changeLocation(location, playtime, true);
            }
        } else {
            updatePlayerStatus(MediaPlayerDefineValue.PLAYER_STATUS_PROGRASSBAR_DISMISS);
        }
    }

    /**
     * Receives receiver events from the cast manager. It updates the shared position, end flag and
     * status, and forwards them through mHandlerCallback messages or directly to the fragment.
     */
    protected class MediaChromecastListener extends MediaCastListenerImpl {

        @Override
        public void onRemoteMediaInvoke() {
            DebugLog.log(TAG + "onRemoteMediaInvoke: ");
            // Later sends resume from the fragment's time. Status and the callback message are
            // sent only when a handler callback is set.
            mIsFromStart = false;
            if (mHandlerCallback != null) {
                updatePlayerStatus(MediaPlayerDefineValue.PLAYER_STATUS_PREPARING);
                Message msg = Message.obtain();
                msg.what = 1;
                mHandlerCallback.sendMessage(msg);
            }
        }

        @Override
        public void onDeviceConnected(CastDevice connectedDevice) {
            DebugLog.log(TAG + "onDeviceConnected: ");
            // Reports PREPARING and sends message 2, but only when a handler callback is set.
            mDisconnectToResetCastManager = false;
            if (mHandlerCallback != null) {
                updatePlayerStatus(MediaPlayerDefineValue.PLAYER_STATUS_PREPARING);
                Message msg = Message.obtain();
                msg.what = 2;
                mHandlerCallback.sendMessage(msg);
            }
        }

        @Override
        public void onDeviceDisconnected() {
            DebugLog.log(TAG + "onDeviceDisconnected: ");
            // Sends message 3 without changing the player status.
            mDisconnectToResetCastManager = true;
            if (mHandlerCallback != null) {
                Message msg = Message.obtain();
                msg.what = 3;
                mHandlerCallback.sendMessage(msg);
            }
        }

        @Override
        public void onFailed(String resId, int statusCode, int type) {
            DebugLog.log(TAG + "onFailed: ");
            // Status is reset before anything else. Types 6 and 7 also disconnect from the device,
            // and the error listener receives code -2.
            resetPlayerStatus();

            if (type == 7||type == 6) {
                mCastManager.disconnect();
            }

            if (mAudioPlayerErrorListener != null) {
                mAudioPlayerErrorListener.onAudioError(-2, 0);
            }
            if(currentPlaybackFileType == MediaPlayerDefineValue.FILE_TYPE_VIDEO){
                resetPlayerStatus();
                if(mPlayerFragment != null){
                    mPlayerFragment.updateChromecastUIStatus(true);
                }
            }
        }

        @Override
        public void updateSeekbar(int position, int duration) {
            // Every update replaces the last position and ends any pending start position.
            mLastPlayedTime = position;
            mPlayThenSeekPos = -1;
            if (currentPlaybackFileType == MediaPlayerDefineValue.FILE_TYPE_VIDEO) {
                // For video, position 0 while the receiver is neither buffering nor idle is
                // treated as the end. The fragment is set to stopped and then to paused. Any
                // non-zero position clears the end flag.
                if(position==0){
                    if (  mCastManager.getPlayerState() != MediaStatus.PLAYER_STATE_BUFFERING&&  mCastManager.getPlayerState() != MediaStatus.PLAYER_STATE_IDLE )
                    {
                        mEndReached = true;
                        if(mPlayerFragment != null){
                            mPlayerFragment.setPlayerState(QnapPlayListPlayerFragment.PLAYER_STATE_STOPPED);
                            mPlayerFragment.setPlayerState(QnapPlayListPlayerFragment.PLAYER_STATE_PAUSED);
                        }
                    }
                }else{
                    mEndReached = false;
                }
                if(mPlayerFragment != null){
                    mPlayerFragment.updateMultiZonePlayTime(position);
                }
            }
        }

        @Override
        public void updateMediaStatus(int mediaStatus) {
            DebugLog.log("ChromecastController - updateMediaStatus() mediaStatus :" + mediaStatus );
            DebugLog.log("ChromecastController - updateMediaStatus() mAudioPlayerStatus :" + mAudioPlayerStatus );
            // Maps receiver states to player status and notifies only on a change. Buffering
            // leaves the status as it is.
            if (mediaStatus == MediaStatus.PLAYER_STATE_PLAYING) {
                if (mAudioPlayerStatus != MediaPlayerDefineValue.PLAYER_STATUS_PLAYING) {
                    updatePlayerStatus(MediaPlayerDefineValue.PLAYER_STATUS_PLAYING);
                }

                mAudioPlayerStatus = MediaPlayerDefineValue.PLAYER_STATUS_PLAYING;
            } else if (mediaStatus == MediaStatus.PLAYER_STATE_PAUSED) {
                if (mAudioPlayerStatus != MediaPlayerDefineValue.PLAYER_STATUS_PAUSED) {
                    updatePlayerStatus(MediaPlayerDefineValue.PLAYER_STATUS_PAUSED);
                }

                mAudioPlayerStatus = MediaPlayerDefineValue.PLAYER_STATUS_PAUSED;
            } else if (mediaStatus == MediaStatus.PLAYER_STATE_BUFFERING) {

            } else if (mediaStatus == MediaStatus.PLAYER_STATE_IDLE) {
                if (mAudioPlayerStatus != MediaPlayerDefineValue.PLAYER_STATUS_STOP) {
                    updatePlayerStatus(MediaPlayerDefineValue.PLAYER_STATUS_STOP);
                }

                mAudioPlayerStatus = MediaPlayerDefineValue.PLAYER_STATUS_STOP;
            }
        }

        @Override
        public void onMediaPlayEnd() {
            // The end flag is set before next(), so if next() stops or has no item, a later play()
            // reloads from 0.
            mEndReached = true;
            next();
        }

        @Override
        public void onVolumeChanged(double value) {
            // The volume is cached for the next startPlayContent. Video updates the fragment's
            // slider, and other types send message 4 to the handler callback.
            mVolume = (int)value;
            if (currentPlaybackFileType == MediaPlayerDefineValue.FILE_TYPE_VIDEO) {
                if(mPlayerFragment!=null){
                    mPlayerFragment.setVolumeSeekBarValue(mVolume);
                }
            } else {
                if (mHandlerCallback != null) {
                    Message msg = Message.obtain();
                    msg.what = 4;
                    mHandlerCallback.sendMessage(msg);
                }
            }
        }


        @Override
        public void onRemoteMediaPlayerMetadataUpdated(int playerState) {
            if (currentPlaybackFileType == MediaPlayerDefineValue.FILE_TYPE_VIDEO) {
                // For video, values 1 and 3 reset the status and update the fragment's cast UI,
                // unless the receiver is idle. Value 2 shows playing and restarts the timer,
                // unless multi-zone is stopped.
                if (playerState == 1 ||playerState == 3) {
                    if (mCastManager.getPlayerState() != MediaStatus.PLAYER_STATE_IDLE){
                        resetPlayerStatus();
                        // mPlayerFragment is read here without a check, so video playback needs a
                        // fragment set.
                        mPlayerFragment.updateChromecastUIStatus(true);
                        updatePlayerStatus(MediaPlayerDefineValue.PLAYER_STATUS_PROGRASSBAR_DISMISS);
                        return;
                    }
                } else if (playerState == 2) {
                    if (multiZoneStatus != MultiZoneStop && mCastManager.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING) {
                        setPlaybackStatus(1);
                        mCastManager.startRefreshTimer();
                        updatePlayerStatus(MediaPlayerDefineValue.PLAYER_STATUS_PROGRASSBAR_DISMISS);
                    }
                } else {
                    // An interrupted idle reason on the remote player also resets the status and
                    // returns before the final log.
                    if(mCastManager.getRemoteMediaPlayer().getMediaStatus().getIdleReason()==MediaStatus.IDLE_REASON_INTERRUPTED){
                        resetPlayerStatus();
                        mPlayerFragment.updateChromecastUIStatus(true);
                        updatePlayerStatus(MediaPlayerDefineValue.PLAYER_STATUS_PROGRASSBAR_DISMISS);
                        return;
                    }
                    if(mCastManager.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING){
                        mCastManager.startRefreshTimer();
                        setPlaybackStatus(1);
                        updatePlayerStatus(MediaPlayerDefineValue.PLAYER_STATUS_PROGRASSBAR_DISMISS);
                    }
                    if(multiZoneStatus == MultiZoneStop){
                        updatePlayerStatus(MediaPlayerDefineValue.PLAYER_STATUS_PROGRASSBAR_DISMISS);
                    }

                    // The fragment's button state follows the receiver's current paused or playing
                    // state.
                    updatePlayerButtonStatus(mCastManager.getPlayerState());
                }
            }else{
                // For non-video types, values 1 and 3 reset the status and send message 5. Any
                // other value restarts the refresh timer.
                if ( playerState == 1 || playerState == 3){
                    resetPlayerStatus();
                    if (mHandlerCallback != null) {
                        Message msg = Message.obtain();
                        msg.what = 5;
                        mHandlerCallback.sendMessage(msg);
                    }
                } else {
                    mCastManager.startRefreshTimer();
                }
            }
            DebugLog.log(TAG + "onRemoteMediaPlayerMetadataUpdated: " + playerState);
        }

        @Override
        public void onRemoteMediaPlayerStatusUpdated(int playerState) {
            // Value 5 resets the status, which sets the end flag and stops the timer.
            if (playerState == 5) {
                resetPlayerStatus();
            }
            DebugLog.log(TAG + "onRemoteMediaPlayerStatusUpdated: " + playerState);
        }
    }

    public int getCurrentPlaybackFileType() {
        return currentPlaybackFileType;
    }

    public void setCurrentPlaybackFileType(int currentPlaybackFileType) {
        // Writes the static field, so every controller instance switches file type.
        ChromecastController.currentPlaybackFileType = currentPlaybackFileType;
    }


    public void resetTimerAndStatus(){
        // Drops the manager's media state and stops its timer before a new item is built.
        mCastManager.clearMediaState();
        mCastManager.cancelRefreshTimer();

    }

    @Override
    public int getSlideDirection() {
        // next sets 1 and previous sets 2 when they step through photos or video. Both set 0 at
        // the list's end.
        return slideDirection;
    }

    public static VideoInfo getVideoInfo() {
        return mVideoInfo;
    }

    public static void setVideoInfo(VideoInfo videoInfo) {
        // A null value clears the video info but keeps the previously saved MIME type.
        mVideoInfo = videoInfo;
        if (mVideoInfo != null) {
            mMediaMime = mVideoInfo.getMimeType();
        }
    }

    public static String getIsAdmin() {
        return mIsAdmin;
    }

    public static void setIsAdmin(String isAdmin) {
        mIsAdmin = isAdmin;
    }

    public static String getCurrentFolderPath() {
        return mCurrentFolderPath;
    }

    public static void setCurrentFolderPath(String currentFolderPath) {
        mCurrentFolderPath = currentFolderPath;
    }

    public int getContentType() {
        return mContentType;
    }

    public void setContentType(int contentType) {
        mContentType = contentType;
    }

    /**
     * No-op, as is disconnectDevice. Device connection is handled by the cast manager.
     */
    @Override
    public void connectDevice(String url, String address){
    }

    @Override
    public void disconnectDevice(String url, String address){
    }
}
