package com.zendavel.playerlibrary;

import android.content.Context;
import android.net.Uri;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * The player engines the app can play through, made by QMediaPlayerFactory. Times are in
 * milliseconds. Events come to the one Listener set.
 */
public interface IMediaPlayer {
    interface Listener {
        void onPrepared(IMediaPlayer player);

        void onCompletion(IMediaPlayer player);

        void onSeekComplete(IMediaPlayer player);

        /**
         * Returns true when the error was handled.
         */
        boolean onError(IMediaPlayer player, int what, int extra);

        void onSubtitleText(IMediaPlayer player, String text);
    }

    void setListener(Listener listener);

    void setDataSource(Context context, Uri uri) throws IOException;

    void setDisplay(SurfaceHolder holder);

    void prepareAsync();

    void start();

    void pause();

    void stop();

    void seekTo(long msec);

    long getCurrentPosition();

    long getDuration();

    boolean isPlaying();

    /**
     * Adds a subtitle file (SubRip) to the media; valid once prepared.
     */
    void addSubtitle(String filePath);

    void reset();

    void release();
}
