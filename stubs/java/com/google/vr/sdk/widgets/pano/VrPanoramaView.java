/*
 * Stand-in for the Google VR SDK's panorama widget (com.google.vr.sdk.widgets.pano.VrPanoramaView):
 * the VR SDK is not served here (its AARs carry native gvr libraries), so nothing is rendered. A
 * bitmap given to it is kept and reported loaded.
 */
package com.google.vr.sdk.widgets.pano;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.vr.sdk.widgets.common.VrWidgetView;

public class VrPanoramaView extends VrWidgetView {
    public static class Options {
        public static final int TYPE_MONO = 1;
        public int inputType = TYPE_MONO;
    }

    private VrPanoramaEventListener mEventListener;
    private Bitmap mBitmap;

    public VrPanoramaView(Context context) {
        super(context);
    }

    public void setEventListener(VrPanoramaEventListener listener) {
        mEventListener = listener;
    }

    public void loadImageFromBitmap(Bitmap bitmap, Options options) {
        if (bitmap == null || bitmap.isRecycled()) {
            if (mEventListener != null) mEventListener.onLoadError("no image");
            return;
        }
        mBitmap = bitmap;
        if (mEventListener != null) mEventListener.onLoadSuccess();
    }

    @Override
    protected void onDisplayModeChanged(int mode) {
        if (mEventListener != null) mEventListener.onDisplayModeChanged(mode);
    }

    @Override
    public void shutdown() {
        mBitmap = null;
        super.shutdown();
    }
}
