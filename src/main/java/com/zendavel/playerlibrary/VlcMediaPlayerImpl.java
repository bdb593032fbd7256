package com.zendavel.playerlibrary;

import android.content.Context;
import android.net.Uri;
import android.view.SurfaceHolder;

import com.lanmetro.debugtools.DebugLog;

import org.videolan.libvlc.ExternalLibVLC;

import java.io.IOException;

/**
 * IMediaPlayer for the VLC engine. The engine's native libraries are not part of this build, so
 * ExternalLibVLC reports no support: a data source is refused with an IOException and preparing
 * reports MEDIA_ERROR_UNSUPPORTED to the listener, and the app falls back to the Android player.
 */
public class VlcMediaPlayerImpl implements IMediaPlayer {
    public static final int MEDIA_ERROR_UNSUPPORTED = -1010;

    private Listener mListener = null;

    public VlcMediaPlayerImpl(Context context) {
    }

    @Override
    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IOException {
        if (!ExternalLibVLC.isSupported()) {
            throw new IOException("VLC engine is not available");
        }
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
    }

    @Override
    public void prepareAsync() {
        DebugLog.log("VlcMediaPlayerImpl: VLC engine is not available");
        if (mListener != null) mListener.onError(this, MEDIA_ERROR_UNSUPPORTED, 0);
    }

    @Override
    public void start() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void seekTo(long msec) {
    }

    @Override
    public long getCurrentPosition() {
        return 0;
    }

    @Override
    public long getDuration() {
        return 0;
    }

    @Override
    public boolean isPlaying() {
        return false;
    }

    @Override
    public void addSubtitle(String filePath) {
    }

    @Override
    public void reset() {
    }

    @Override
    public void release() {
        mListener = null;
    }
}
