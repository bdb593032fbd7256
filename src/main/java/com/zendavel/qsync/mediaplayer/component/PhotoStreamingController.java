/*
 * Runs photo viewing under the media player contract: it keeps a playlist of file items and a
 * current photo, steps through them with next() and previous(), and builds server or local URLs
 * for a full image or a thumbnail. Inserts go through addPlaylistItems, which turns an enqueue
 * code into an index, then calls addToPlayList and ensurePlayListCapacity before telling the
 * status listener that the queue changed. The playlist is static, so every instance reads and
 * edits the same items. Playback, volume, seek and timing members are empty or return fixed
 * values.
 */
package com.zendavel.qsync.mediaplayer.component;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.common.SystemConfig;
import com.zendavel.qsync.filestation.CgiResult;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_EncodeStringHelper;
import com.lanmetro.debugtools.DebugLog;

import java.net.URLEncoder;
import java.util.ArrayList;

public class PhotoStreamingController implements MediaPlayerInterface {

    public static final String TAG = "[PhotoStreamingController]---";

    /**
     * generateDownloadUrlByPreference passes THUMBNAIL_SIZE_MEDIUM (640) as thumb_size under the
     * LOW rule.
     */
    public static final int THUMBNAIL_SIZE_SMALL = 80;
    public static final int THUMBNAIL_SIZE_MEDIUM = 640;

    private Context mContext = null;
    private Activity mActivity;
    protected QCL_Server mServer = null;
    protected String mServerId = "";
    protected int mContentType = MediaPlayerDefineValue.FILE_TYPE_NONE;
    protected int mSelectIndex = 0;
    private int mPhotoPlayerStatus = MediaPlayerDefineValue.PLAYER_STATUS_NONE;
    private MediaPlayerStatusListener mPhotoPlayerStatusListener = null;

    /**
     * Static and shared by all instances, so clearPlaylist or reset on one controller empties the
     * list every other instance sees.
     */
    private static ArrayList<QCL_FileItem> mPhotoList = new ArrayList<QCL_FileItem>();
    private Handler mHandlerCallback = null;

    /**
     * May be null until play(QCL_FileItem) or getCurrentPlaybackFile sets it, and need not be an
     * item of mPhotoList.
     */
    private QCL_FileItem currentPhotoItem = null;
    private int slideDirection = MediaPlayerDefineValue.SLIDE_DIRECTION_NONE;

    public PhotoStreamingController(Context context) {
        mContext = context;
    }

    /**
     * With no session, the file is served as a local URL. Otherwise the name and folder are each
     * URL-encoded as UTF-8 and passed through replaceBlank; the folder is the search path when
     * non-empty and the target path otherwise. Any exception, such as URLEncoder throwing on a
     * null name or path, is logged and an empty string is returned.
     */
    public String generatePhotoOriginalSizeDownloadUrl(QCL_Session session, QCL_FileItem mFile) {
        if (session == null) {
            return CommonResource.getLocalFileUrl(mFile, true);
        }
        String downloadThumbUrl = "";
        try {
            String fileName = QCL_EncodeStringHelper.replaceBlank(URLEncoder.encode(mFile.getName(), "UTF-8"));
            String encode_real_path = mFile.getSearchPath();
            if (encode_real_path != null && !encode_real_path.equals("")) {
                encode_real_path = QCL_EncodeStringHelper.replaceBlank(URLEncoder.encode(encode_real_path, "UTF-8"));
            } else {
                encode_real_path = QCL_EncodeStringHelper.replaceBlank(URLEncoder.encode(mFile.getTargetPath(), "UTF-8"));
            }
            downloadThumbUrl = CgiResult.genUrlDownloadOneFile(session, encode_real_path, fileName);
        } catch (Exception ex) {
            DebugLog.log(ex);
        }
        return downloadThumbUrl;
    }

    /**
     * Uses the same encoding and path choice as the full-size method, but the URL requests a
     * thumbnail of thumb_size. With no session, the local URL is returned and thumb_size is
     * ignored.
     */
    public String generatePhotoThumbnailDownloadUrl(QCL_Session session, QCL_FileItem mFile, int thumb_size) {
        if (session == null) {
            return CommonResource.getLocalFileUrl(mFile, true);
        }
        String downloadThumbUrl = "";
        try {
            String fileName = QCL_EncodeStringHelper.replaceBlank(URLEncoder.encode(mFile.getName(), "UTF-8"));
            String encode_real_path = mFile.getSearchPath();
            if (encode_real_path != null && !encode_real_path.equals("")) {
                encode_real_path = QCL_EncodeStringHelper.replaceBlank(URLEncoder.encode(encode_real_path, "UTF-8"));
            } else {
                encode_real_path = QCL_EncodeStringHelper.replaceBlank(URLEncoder.encode(mFile.getTargetPath(), "UTF-8"));
            }
            downloadThumbUrl = CgiResult.genUrlGetThumb(session, encode_real_path, fileName, thumb_size);
        } catch (Exception ex) {
            DebugLog.log(ex);
        }
        return downloadThumbUrl;
    }

    /**
     * Chooses between full size and a 640 thumbnail from the global SystemConfig.VIEW_PHOTO_RULE;
     * if the rule is neither HIGH nor LOW, the result stays an empty string.
     */
    public String generateDownloadUrlByPreference(QCL_Session session, QCL_FileItem mFile) {
        String downloadThumbUrl = "";
        try {
            // 1: original size, 0: thumbnail
            if (SystemConfig.VIEW_PHOTO_RULE == SystemConfig.VIEW_PHOTO_RULE_HIGH) {
                downloadThumbUrl = generatePhotoOriginalSizeDownloadUrl(session, mFile);
            } else if (SystemConfig.VIEW_PHOTO_RULE == SystemConfig.VIEW_PHOTO_RULE_LOW) {
                downloadThumbUrl = generatePhotoThumbnailDownloadUrl(session, mFile, THUMBNAIL_SIZE_MEDIUM);
            }
        } catch (Exception ex) {
            DebugLog.log(ex);
        }
        return downloadThumbUrl;
    }

    @Override
    public String generateOriginalSizeDownloadUrl(QCL_Session session, QCL_FileItem mFile) {
        String downloadThumbUrl = "";
        try {
            downloadThumbUrl = generatePhotoOriginalSizeDownloadUrl(session, mFile);
        } catch (Exception ex) {
            DebugLog.log(ex);
        }
        return downloadThumbUrl;
    }

    @Override
    public boolean canSeek() {
        return false;
    }

    @Override
    public void clearPlaylist() {
        mPhotoList.clear();
    }

    @Override
    public void connectDevice(String deviceId, String devicename) {

    }

    @Override
    public void deinitStatus() {

    }

    @Override
    public void deletePlaylistItems(ArrayList<QCL_FileItem> list) {

    }

    @Override
    public void disconnectDevice(String deviceId, String devicename) {

    }

    @Override
    public void play(QCL_FileItem file) {
        playback(file);
    }

    private void playback(QCL_FileItem pic) {
        currentPhotoItem = pic;
    }

    @Override
    public void play() {

    }

    @Override
    public void play(QCL_FileItem item, int position) {

    }

    @Override
    public void pause() {

    }

    @Override
    public void stop() {

    }

    @Override
    public void release() {

    }

    @Override
    public void reset() {
        clearPlaylist();
        updatePlayerStatus(MediaPlayerDefineValue.PLAYER_STATUS_NONE);
    }

    @Override
    public void next() {
        int currentIndex = mPhotoList.indexOf(currentPhotoItem) + 1;
        if (currentIndex < mPhotoList.size()) {
            currentPhotoItem = mPhotoList.get(currentIndex);
            slideDirection = MediaPlayerDefineValue.SLIDE_DIRECTION_LEFT;
        } else {
            slideDirection = MediaPlayerDefineValue.SLIDE_DIRECTION_NONE;
        }
        // Stays -1 when the current photo is not in the list, for example when the list is empty.
        mSelectIndex = mPhotoList.indexOf(currentPhotoItem);
    }

    @Override
    public void previous() {
        int currentIndex = mPhotoList.indexOf(currentPhotoItem) - 1;
        if (currentIndex >= 0) {
            currentPhotoItem = mPhotoList.get(currentIndex);
            slideDirection = MediaPlayerDefineValue.SLIDE_DIRECTION_RIGHT;
        } else {
            slideDirection = MediaPlayerDefineValue.SLIDE_DIRECTION_NONE;
        }
        mSelectIndex = mPhotoList.indexOf(currentPhotoItem);
    }

    @Override
    public void setErrorListener(AudioErrorListener l) {

    }

    @Override
    public void setHandlerCallback(Handler l) {
        mHandlerCallback = l;
    }

    @Override
    public void setPlayerStatusListener(MediaPlayerStatusListener l) {
        mPhotoPlayerStatusListener = l;
    }

    @Override
    public long seek(long whereto) {
        return 0;
    }

    @Override
    public void setVolume(int volume) {

    }

    @Override
    public void setShuffleMode(int shuffleMode) {

    }

    @Override
    public int getShuffleMode() {
        return 0;
    }

    @Override
    public void setRepeatMode(int repeatMode) {

    }

    @Override
    public int getRepeatMode() {
        return 0;
    }

    @Override
    public int getPlayerStatus() {
        return mPhotoPlayerStatus;
    }

    @Override
    public int getCurrentVolume() {
        return 0;
    }

    @Override
    public int getDuration() {
        return 0;
    }

    @Override
    public long getDurationWithAppendOffset() {
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        return 0;
    }

    @Override
    public long getPositionWithAppendOffset() {
        return 0;
    }

    @Override
    public int getUrlCurrentOffset() {
        return -1;
    }

    @Override
    public boolean isPlaying() {
        return false;
    }

    @Override
    public boolean isNowPlayinglistReady() {
        return false;
    }

    @Override
    public boolean isPlayerStatusReady() {
        return false;
    }

    @Override
    public void initController() {

    }

    @Override
    public void initStatus() {

    }

    @Override
    public int getMaxVolume() {
        return 0;
    }

    @Override
    public QCL_FileItem getCurrentPlaybackFile() {
        if (currentPhotoItem == null && mPhotoList.size() > 0) {
            currentPhotoItem = mPhotoList.get(0);
        }
        return currentPhotoItem;
    }

    @Override
    public String getCurrentPlaybackTitle() {
        return null;
    }

    @Override
    public String getCurrentPlaybackPath() {
        return null;
    }

    @Override
    public int getPlayBackStatus() {
        return 0;
    }

    @Override
    public ArrayList<QCL_FileItem> getPlaylist() {
        return mPhotoList;
    }

    @Override
    public void changeAudioListData(int mediaItemPosition, QCL_FileItem fileItem) {
        if (mPhotoList != null) {
            mPhotoList.set(mediaItemPosition, fileItem);
        }
    }

    @Override
    public void addPlaylistItems(ArrayList<QCL_FileItem> list, int position) {
        synchronized (this) {
            if (position == MediaPlayerDefineValue.ENQUEUE_POSITION_CURRENT_NEXT) {
                int currentPlayingIndex = -1;
                if (mPhotoList != null) {
                    if (currentPhotoItem != null) {
                        for (int i = 0; i < mPhotoList.size(); i++) {
                            if (currentPhotoItem == mPhotoList.get(i)) {
                                currentPlayingIndex = i;
                                break;
                            }
                        }
                    }
                    if (currentPlayingIndex + 1 < mPhotoList.size()) {
                        addToPlayList(list, currentPlayingIndex + 1);
                    } else if (mPhotoList.size() == 0) {
                        addToPlayList(list, 0);
                    } else {
                        // addToPlayList clamps Integer.MAX_VALUE to the list size, which appends.
                        addToPlayList(list, Integer.MAX_VALUE);
                    }
                }
            } else if (position == MediaPlayerDefineValue.ENQUEUE_POSITION_FIRST) {
                addToPlayList(list, 0);
            } else {
                addToPlayList(list, Integer.MAX_VALUE);
            }
            // Sent after every call, including one whose list is empty.
            notifyChange(MediaPlayerDefineValue.NOTIFY_QUEUE_CHANGED);
        }
    }

    private void notifyChange(int what) {
        if (mPhotoPlayerStatusListener != null) {
            mPhotoPlayerStatusListener.notifyChange(what);
        }
    }

    private void addToPlayList(ArrayList<QCL_FileItem> list, int position) {
        // A negative position becomes 0 and one beyond the size becomes the size, so
        // Integer.MAX_VALUE with five items starts at index 5.
        final int addLen = list.size();
        int len = 0;
        if (position < 0) {
            position = 0;
        } else if (mPhotoList != null) {
            len = mPhotoList.size();
        }
        int newPosition = position;

        // Recreates mPhotoList if it is null and grows the backing array once for all new items
        // before the add loop.
        ensurePlayListCapacity(len + addLen);

        if (position > len) {
            newPosition = len;
        }

        for (int i = 0; i < addLen; i++) {
            // Each item goes one slot after the previous one, so the inserted block keeps the
            // order of list and shifts later items back.
            mPhotoList.add(newPosition + i, list.get(i));
        }
    }

    private void ensurePlayListCapacity(int size) {
        if (mPhotoList == null) {
            mPhotoList = new ArrayList<QCL_FileItem>();
        }
        if (size > mPhotoList.size()) {
            mPhotoList.ensureCapacity(size);
        }
    }

    @Override
    public void switchMultiZone() {

    }

    @Override
    public void onSelectQualityItem(int index, long lastPlayPosition) {

    }

    @Override
    public int getSlideDirection() {
        return slideDirection;
    }

    private void updatePlayerStatus(int playerStatus) {
        // The code is stored before notifying, so getPlayerStatus already returns the new value
        // inside the listener callback.
        DebugLog.log("SystemConfig -  photo -----> updatePlayerStatus :" + playerStatus);
        mPhotoPlayerStatus = playerStatus;
        if (mPhotoPlayerStatusListener != null) {
            mPhotoPlayerStatusListener.onPlayerStatusChanged(mPhotoPlayerStatus);
        }
    }

}
