/*
 * Stand-in for Google Play services' remote media player (com.google.android.gms.cast.RemoteMediaPlayer):
 * Play services is not served here and no Cast receiver can be reached, so no session ever gives
 * one out. It carries the receiver's media status.
 */
package com.google.android.gms.cast;

public class RemoteMediaPlayer {
    private final MediaStatus mMediaStatus = new MediaStatus();

    public MediaStatus getMediaStatus() {
        return mMediaStatus;
    }
}
