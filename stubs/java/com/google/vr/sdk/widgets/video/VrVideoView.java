/*
 * Stand-in for the Google VR SDK's video widget (com.google.vr.sdk.widgets.video.VrVideoView): the
 * VR SDK is not served here (its AARs carry native gvr libraries), so no 360 video can be decoded
 * or shown: every load is reported as a load error, and the playback state stays empty.
 */
package com.google.vr.sdk.widgets.video;

import android.content.Context;
import android.net.Uri;

import com.google.vr.sdk.widgets.common.VrWidgetView;

import java.io.IOException;

public class VrVideoView extends VrWidgetView {
    public static class Options {
        public static final int FORMAT_DEFAULT = 1;
        public static final int TYPE_MONO = 1;
        public int inputFormat = FORMAT_DEFAULT;
        public int inputType = TYPE_MONO;
    }

    private static final String NO_RENDERER = "VR video playback is not available";

    private VrVideoEventListener mEventListener;

    public VrVideoView(Context context) {
        super(context);
    }

    public void setEventListener(VrVideoEventListener listener) {
        mEventListener = listener;
    }

    public void loadVideo(Uri uri, Options options) throws IOException {
        if (mEventListener != null) mEventListener.onLoadError(NO_RENDERER);
    }

    public void loadVideoFromAsset(String assetName, Options options) throws IOException {
        if (mEventListener != null) mEventListener.onLoadError(NO_RENDERER);
    }

    public void playVideo() {
    }

    public void pauseVideo() {
    }

    public void seekTo(long position) {
    }

    public long getDuration() {
        return 0;
    }

    public long getCurrentPosition() {
        return 0;
    }

    @Override
    protected void onDisplayModeChanged(int mode) {
        if (mEventListener != null) mEventListener.onDisplayModeChanged(mode);
    }
}
