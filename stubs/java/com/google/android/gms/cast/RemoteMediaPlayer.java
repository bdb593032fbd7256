/*
 * Stand-in for Google Play services' remote media player (com.google.android.gms.cast.RemoteMediaPlayer):
 * Play services is not served here and no Cast receiver can be reached. The stand-in Cast gives
 * one out when the receiver application is launched; load only logs the media it gets (tag
 * RemoteMediaPlayer) and the commands set the media status a receiver would report.
 */
package com.google.android.gms.cast;

import android.util.Log;

public class RemoteMediaPlayer {
    private final MediaStatus mMediaStatus = new MediaStatus();
    private final CastDevice mDevice;

    RemoteMediaPlayer(CastDevice device) {
        mDevice = device;
    }

    public MediaStatus getMediaStatus() {
        return mMediaStatus;
    }

    public void load(String contentUrl, String contentType, String title, boolean autoplay, long playPosition) {
        Log.i("RemoteMediaPlayer", "load on " + mDevice.getFriendlyName() + ": " + title + " (" + contentType + ") " + contentUrl
                + ", autoplay " + autoplay + ", from " + playPosition + " ms");
        mMediaStatus.setPlayerState(autoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED);
    }

    public void play() {
        mMediaStatus.setPlayerState(MediaStatus.PLAYER_STATE_PLAYING);
    }

    public void pause() {
        mMediaStatus.setPlayerState(MediaStatus.PLAYER_STATE_PAUSED);
    }

    public void stop() {
        mMediaStatus.setPlayerState(MediaStatus.PLAYER_STATE_IDLE);
    }
}
