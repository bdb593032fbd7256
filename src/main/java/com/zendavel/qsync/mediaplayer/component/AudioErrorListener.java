package com.zendavel.qsync.mediaplayer.component;

/**
 * Told when a player fails; what and extra are the codes of android.media.MediaPlayer's
 * OnErrorListener. Returns true when the error was handled.
 */
public interface AudioErrorListener {
    boolean onAudioError(int what, int extra);
}
