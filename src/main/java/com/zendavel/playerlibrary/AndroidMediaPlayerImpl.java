/*
 * Wraps android.media.MediaPlayer behind IMediaPlayer. It registers itself for the platform's
 * prepared, completion, seek, error and timed-text events and forwards each to the single
 * Listener. mPrepared guards the calls MediaPlayer accepts only once prepared: before onPrepared,
 * and after stop, reset, release or an error, they do nothing or return 0 or false.
 */
package com.zendavel.playerlibrary;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.net.Uri;
import android.view.SurfaceHolder;

import com.lanmetro.debugtools.DebugLog;

import java.io.IOException;

/**
 * IMediaPlayer on the platform's android.media.MediaPlayer.
 */
public class AndroidMediaPlayerImpl implements IMediaPlayer, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnErrorListener, MediaPlayer.OnTimedTextListener {
    private MediaPlayer mMediaPlayer = null;
    private Listener mListener = null;
    /**
     * Set only by onPrepared. It is cleared by setDataSource, stop, reset, release and onError.
     */
    private boolean mPrepared = false;

    public AndroidMediaPlayerImpl() {
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnSeekCompleteListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnTimedTextListener(this);
    }

    @Override
    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IOException {
        mPrepared = false;
        mMediaPlayer.setDataSource(context, uri);
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
        mMediaPlayer.setDisplay(holder);
    }

    @Override
    public void prepareAsync() {
        mMediaPlayer.prepareAsync();
    }

    @Override
    public void start() {
        if (mPrepared) {
            mMediaPlayer.start();
        }
    }

    @Override
    public void pause() {
        // Pauses only while actually playing.
        if (mPrepared && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
    }

    @Override
    public void stop() {
        if (mPrepared) {
            mMediaPlayer.stop();
            // A stopped MediaPlayer must be prepared again before it plays, so the flag drops.
            mPrepared = false;
        }
    }

    @Override
    public void seekTo(long msec) {
        if (mPrepared) {
            // MediaPlayer takes an int, so msec is narrowed; values above 2147483647 wrap.
            mMediaPlayer.seekTo((int) msec);
        }
    }

    @Override
    public long getCurrentPosition() {
        return mPrepared ? mMediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public long getDuration() {
        return mPrepared ? mMediaPlayer.getDuration() : 0;
    }

    @Override
    public boolean isPlaying() {
        return mPrepared && mMediaPlayer.isPlaying();
    }

    @Override
    public void addSubtitle(String filePath) {
        if (!mPrepared || filePath == null || filePath.length() <= 0) {
            return;
        }
        try {
            // Selects the last timed-text track, the one this call added. A failure is logged and
            // not thrown, so playback goes on without the subtitle.
            mMediaPlayer.addTimedTextSource(filePath, MediaPlayer.MEDIA_MIMETYPE_TEXT_SUBRIP);
            MediaPlayer.TrackInfo[] tracks = mMediaPlayer.getTrackInfo();
            for (int i = tracks.length - 1; i >= 0; i--) {
                if (tracks[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                    mMediaPlayer.selectTrack(i);
                    break;
                }
            }
        } catch (IOException | RuntimeException e) {
            DebugLog.log(e);
        }
    }

    @Override
    public void reset() {
        mPrepared = false;
        mMediaPlayer.reset();
    }

    @Override
    public void release() {
        mPrepared = false;
        // A released MediaPlayer cannot be used again. The cleared flag makes getters return 0 or
        // false without touching it.
        mMediaPlayer.release();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mPrepared = true;
        if (mListener != null) mListener.onPrepared(this);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mListener != null) mListener.onCompletion(this);
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (mListener != null) mListener.onSeekComplete(this);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        DebugLog.log("AndroidMediaPlayerImpl onError what: " + what + ", extra: " + extra);
        mPrepared = false;
        // With no listener, or a listener returning false, MediaPlayer then also reports
        // completion, as the platform does for unhandled errors.
        return mListener != null && mListener.onError(this, what, extra);
    }

    @Override
    public void onTimedText(MediaPlayer mp, TimedText text) {
        // A null TimedText is forwarded as a null string.
        if (mListener != null) mListener.onSubtitleText(this, text != null ? text.getText() : null);
    }
}
