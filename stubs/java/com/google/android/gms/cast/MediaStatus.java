/*
 * Stand-in for Google Play services' cast media status (com.google.android.gms.cast.MediaStatus):
 * Play services is not served here and no Cast receiver can be reached. It holds the player state
 * and idle reason a receiver reports, with the SDK's constant values; the stand-in
 * RemoteMediaPlayer sets the state.
 */
package com.google.android.gms.cast;

public class MediaStatus {
    public static final int PLAYER_STATE_UNKNOWN = 0;
    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSED = 3;
    public static final int PLAYER_STATE_BUFFERING = 4;

    public static final int IDLE_REASON_NONE = 0;
    public static final int IDLE_REASON_FINISHED = 1;
    public static final int IDLE_REASON_CANCELED = 2;
    public static final int IDLE_REASON_INTERRUPTED = 3;
    public static final int IDLE_REASON_ERROR = 4;

    private int mPlayerState = PLAYER_STATE_UNKNOWN;
    private int mIdleReason = IDLE_REASON_NONE;

    public int getPlayerState() {
        return mPlayerState;
    }

    public int getIdleReason() {
        return mIdleReason;
    }

    void setPlayerState(int playerState) {
        mPlayerState = playerState;
    }
}
