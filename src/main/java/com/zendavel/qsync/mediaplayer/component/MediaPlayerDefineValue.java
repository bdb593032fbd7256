/*
 * Holds the fixed int and String codes the media player classes exchange: file types, slide
 * directions, status words, shuffle and loop modes, operation codes, player status codes, action
 * names, update codes, enqueue positions and video player states. It has no state or behavior.
 * Values are unique only within one group, so a caller must know which group an int belongs to.
 */
package com.zendavel.qsync.mediaplayer.component;

public class MediaPlayerDefineValue {
    public static final String FILE_STATION = "FileStation";
    /**
     * Sits below FILE_TYPE_NONE so it can be told apart from every real type code, which run from
     * 0 to 3.
     */
    public static final int FILE_TYPE_NO_CHANGE = -1;
    public static final int FILE_TYPE_NONE = 0;
    public static final int FILE_TYPE_PHOTO = 1;
    public static final int FILE_TYPE_VIDEO = 2;
    public static final int FILE_TYPE_AUDIO = 3;
    /**
     * PhotoStreamingController sets LEFT after next() moves forward, RIGHT after previous() moves
     * back, and NONE when either stops at an end of the list.
     */
    public static final int SLIDE_DIRECTION_NONE = 0;
    public static final int SLIDE_DIRECTION_LEFT = 1;
    public static final int SLIDE_DIRECTION_RIGHT = 2;
    public static final String REMOTE_PLAYER_STATUS_PAUSE = "PAUSE";
    public static final String REMOTE_PLAYER_STATUS_PLAY = "PLAY";
    public static final String REMOTE_PLAYER_STATUS_STOP = "STOP";

    public static final int SHUFFLE_OFF = 0;
    public static final int SHUFFLE_ON = 1;

    /**
     * Loop codes start at 1, not 0, so a zero value matches none of them, while SHUFFLE_OFF does
     * use 0.
     */
    public static final int LOOP_NONE = 1;
    public static final int LOOP_ALL = 2;
    public static final int LOOP_SINGLE = 3;

    /**
     * Operation codes share numbers with the PLAYER_STATUS_ codes: OPERATION_PAUSE and
     * PLAYER_STATUS_PLAYING are both 0x01, so the two sets must not be mixed in one field.
     */
    public static final int OPERATION_PLAY = 0x00;
    public static final int OPERATION_PAUSE = 0x01;
    public static final int OPERATION_STOP = 0x02;
    public static final int OPERATION_SET_REPEAT_MODE = 0x03;
    public static final int OPERATION_SEEK = 0x04;
    public static final int OPERATION_CHANGE_PLAYLIST = 0x05;
    public static final int OPERATION_SET_VOLUME = 0x06;
    public static final int OPERATION_PLAY_SEEK = 0x07;
    public static final int OPERATION_PAUSE_PLAY = 0x08;
    public static final int OPERATION_NEXT = 0x09;
    public static final int OPERATION_PREVIOUS = 0x0A;

    /**
     * In PhotoStreamingController, reset() is the one caller of updatePlayerStatus, and it passes
     * PLAYER_STATUS_NONE to the listener.
     */
    public static final int PLAYER_STATUS_NONE = 0x00;
    public static final int PLAYER_STATUS_PLAYING = 0x01;
    public static final int PLAYER_STATUS_PAUSED = 0x02;
    public static final int PLAYER_STATUS_STOP = 0x03;
    public static final int PLAYER_STATUS_PREPARING = 0x04;
    public static final int PLAYER_STATUS_PREPARED = 0x05;
    public static final int PLAYER_STATUS_NEXT_AUDIO = 0x06;
    public static final int PLAYER_STATUS_PREVIOUS_AUDIO = 0x07;
    public static final int PLAYER_STATUS_FILE_CHANGE = 0x08;
    public static final int PLAYER_STATUS_OPERATION_PROCESSING = 0x09;
    public static final int PLAYER_STATUS_PREPARING_SSL_CACHE_FILE = 0x0A;
    public static final int PLAYER_STATUS_NOW_PLAYING_LIST_READY = 0x0B;
    public static final int PLAYER_STATUS_PLAYER_STATUS_READY = 0x0C;
    public static final int PLAYER_STATUS_PROGRESS_CHANGED = 0x0D;

    public static final int PLAYER_STATUS_HIDE_MINI_PLAYER = 0x0E;
    public static final int PLAYER_STATUS_DEVICE_PAIRING = 0x0F;
    public static final int PLAYER_STATUS_DEVICE_PAIRED = 0x10;
    public static final int PLAYER_STATUS_DEVICE_PAIR_FAILED = 0x11;
    public static final int PLAYER_STATUS_DEVICE_UNPAIRED = 0x12;
    public static final int PLAYER_STATUS_DEVICE_UNPAIRING = 0x13;
    public static final int PLAYER_STATUS_DEVICE_UNPAIR_FAILED = 0x14;

    public static final int PLAYER_STATUS_DEVICE_CONNECTING = 0x15;
    public static final int PLAYER_STATUS_DEVICE_CONNECTED = 0x16;
    public static final int PLAYER_STATUS_DEVICE_CONNECT_FAILED = 0x17;

    public static final int PLAYER_STATUS_IDLE = 0x18;
    public static final int PLAYER_STATUS_BUFFERING = 0x19;
    public static final int PLAYER_STATUS_OPENING = 0x1A;
    public static final int PLAYER_STATUS_OPENED = 0x1B;

    public static final int PLAYER_STATUS_UPDATE_SEEKBAR = 0x1C;
    public static final int PLAYER_PLAYLIST_UPDATE = 0x1D;
    public static final int PLAYER_PLAYLIST_RESET = 0x1E;

    /**
     * The numbering jumps from 0x1E to 0x28 here, so these two codes do not follow on from the
     * ones above.
     */
    public static final int PLAYER_STATUS_PROGRASSBAR_SHOW = 0x28;
    public static final int PLAYER_STATUS_PROGRASSBAR_DISMISS = 0x29;

    // audio & photo
    public static final String PLAYER_AUDIO_TYPE = "audio";
    public static final String PLAYER_PHOTO_TYPE = "photo";
    public static final String PLAYER_VIDEO_TYPE = "video";

    public static final String ACTION_PLAY = "play";
    public static final String ACTION_STOP = "stop";
    public static final String ACTION_PAUSE = "pause";
    public static final String ACTION_SET_VOLUME = "setvolume";
    public static final String ACTION_SET_REPEAT_MODE = "setrepeatmode";
    public static final String ACTION_CHECK_PLAY_STATUS = "checkplaystatus";

    public static final int UPDATE_STATUS_START = 0x00;
    public static final int UPDATE_STATUS_STOP = 0x01;

    public static final int UPDATE_PLAYBACKSTATUS_PAUSE_ON = 0x02;
    public static final int UPDATE_PLAYBACKSTATUS_PAUSE_OFF = 0x03;

    public static final int UPDATE_PLAYLISTSTATUS_PAUSE_ON = 0x04;
    public static final int UPDATE_PLAYLISTSTATUS_PAUSE_OFF = 0x05;
    public static final int UPDATE_PLAYLISTSTATUS_RESET = 0x06;

    public static final String PLAYER_STATUS_IS_PLAYING = "Yes";
    public static final String PLAYER_STATUS_NOT_PLAYING = "No";

    /**
     * 0x00010000 is 65536, far above every status code here; PhotoStreamingController sends it
     * through notifyChange after each addPlaylistItems call.
     */
    public static final int NOTIFY_QUEUE_CHANGED = 0x00010000;

    /**
     * PhotoStreamingController.addPlaylistItems inserts at index 0 for FIRST and right after the
     * current photo for CURRENT_NEXT. For LAST or any other value, it appends at the end.
     */
    public static final int ENQUEUE_POSITION_FIRST = 0;
    public static final int ENQUEUE_POSITION_CURRENT_NEXT = 1;
    public static final int ENQUEUE_POSITION_LAST = 2;

    /**
     * Video states overlap the PLAYER_STATUS_ numbers: VIDEO_PLAYER_STATE_PLAYING and
     * PLAYER_STATUS_PAUSED are both 0x02.
     */
    public static final int VIDEO_PLAYER_STATE_NONE = 0x00;
    public static final int VIDEO_PLAYER_STATE_IDLE = 0x01;
    public static final int VIDEO_PLAYER_STATE_PLAYING = 0x02;
    public static final int VIDEO_PLAYER_STATE_PAUSED = 0x03;
    public static final int VIDEO_PLAYER_STATE_BUFFERING = 0x04;
    public static final int VIDEO_PLAYER_STATE_STOP = 0x05;
}
