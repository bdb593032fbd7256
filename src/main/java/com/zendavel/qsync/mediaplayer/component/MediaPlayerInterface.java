/*
 * Declares the contract a media controller fills in: playback control, playlist editing, listener
 * and Handler wiring, seek and position queries, volume, shuffle and repeat settings, device
 * connection, and building download URLs from a session and a file item. PhotoStreamingController
 * implements it and leaves most members empty or returning fixed defaults.
 */
package com.zendavel.qsync.mediaplayer.component;

import android.os.Handler;

import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Session;

import java.util.ArrayList;

public interface MediaPlayerInterface {
    void play();
    void play(QCL_FileItem item);
    void play(QCL_FileItem item, int position);
    void pause();
    void stop();
    void release();
    void reset();
    void next();
    void previous();
    boolean canSeek();

    void clearPlaylist();
    /**
     * In PhotoStreamingController, position is an ENQUEUE_POSITION_ code, not a list index.
     */
    void addPlaylistItems(ArrayList<QCL_FileItem> list, int position);
    void deletePlaylistItems(ArrayList<QCL_FileItem> list);
    ArrayList<QCL_FileItem> getPlaylist();
    /**
     * In PhotoStreamingController this overwrites an existing slot, so orgPosition must lie within
     * 0 to size-1.
     */
    void changeAudioListData(int orgPosition, QCL_FileItem changeFileItem);

    void setErrorListener(AudioErrorListener l);
    void setHandlerCallback(Handler l);
    void setPlayerStatusListener(MediaPlayerStatusListener l);

    long seek(long whereto);

    void setVolume(int volume);
    void setShuffleMode(int shuffleMode);
    int getShuffleMode();
    void setRepeatMode(int repeatMode);
    int getRepeatMode();

    int getPlayerStatus();
    int getCurrentVolume();

    int getDuration();
    long getDurationWithAppendOffset();
    int getCurrentPosition();
    long getPositionWithAppendOffset();
    int getUrlCurrentOffset();
    boolean isPlaying();
    boolean isNowPlayinglistReady();
    boolean isPlayerStatusReady();

    void initController();
    void initStatus();
    void deinitStatus();

    int getMaxVolume();
    QCL_FileItem getCurrentPlaybackFile();
    String getCurrentPlaybackTitle();
    String getCurrentPlaybackPath();
    int getPlayBackStatus();

    int getSlideDirection();

    void switchMultiZone();

    void onSelectQualityItem(int index, long lastPlayPosition);

    void connectDevice(String deviceId, String devicename);
    void disconnectDevice(String deviceId, String devicename);

    /**
     * With a null session, PhotoStreamingController returns a local file URL instead of a server
     * one.
     */
    String generateDownloadUrlByPreference(QCL_Session session, QCL_FileItem item);
    String generateOriginalSizeDownloadUrl(QCL_Session session, QCL_FileItem item);
    String generatePhotoOriginalSizeDownloadUrl(QCL_Session session, QCL_FileItem item);
    String generatePhotoThumbnailDownloadUrl(QCL_Session session, QCL_FileItem item, int size);
}
