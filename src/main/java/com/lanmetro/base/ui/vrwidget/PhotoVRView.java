/*
 * Wraps a VR panorama widget in a frame layout, loads images either from a path on a background
 * task or from a caller's bitmap, and forwards the widget's events to one OnPhotoVRListener.
 * reloadVRView rebuilds the inner widget, reapplies the held bitmap and options, and uses
 * VRPrivateMembers to reach the widget's hidden buttons, sensors helper and inner view. mBitmap
 * and mOptions are the state shared by loading, type changes and rebuilds. shutdown stops the
 * widget, cancels any pending load and recycles the bitmap when this view owns it.
 */
package com.lanmetro.base.ui.vrwidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.vr.sdk.widgets.common.TrackingSensorsHelper;
import com.google.vr.sdk.widgets.pano.VrPanoramaEventListener;
import com.google.vr.sdk.widgets.pano.VrPanoramaView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class PhotoVRView extends FrameLayout {
    /**
     * These values are written straight into mOptions.inputType and handed to the widget
     * unchanged.
     */
    public static final int PHOTO_VR_TYPE_MONO = 1;
    public static final int PHOTO_VR_TYPE_STEREO = 2;

    /**
     * Compared with and passed to the widget's getDisplayMode and setDisplayMode unchanged.
     */
    public static final int PHOTO_VR_DISPLAY_NORMAL = 1;
    public static final int PHOTO_VR_DISPLAY_FULLSCREEN = 2;
    public static final int PHOTO_VR_DISPLAY_CARDBOARD = 3;

    private Context mContext = null;
    private VrPanoramaView mVrPanoramaView = null;
    private VRPrivateMembers mMembers = null;
    private Bitmap mBitmap = null;
    /**
     * Decides whether resetBitmapResource may recycle mBitmap; it is false only after a bitmap was
     * loaded with doNotRecycle true, and decoded images set it back to true.
     */
    private boolean doRecycleBitmap = true;
    private VrPanoramaView.Options mOptions = null;
    private ImageLoaderTask mBackgroundImageLoaderTask = null;

    private OnPhotoVRListener mListener = null;

    public interface OnPhotoVRListener {
        public void onPhotoVRLoadSuccess();

        public void onPhotoVRLoadError(String errorMessage);

        public void onPhotoVRClick();

        public void onPhotoVRDisplayModeChanged(int newDisplayMode);
    }

    public PhotoVRView(Context context) {
        super(context);
        init(context);
    }

    public PhotoVRView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        mOptions = new VrPanoramaView.Options();
        mOptions.inputType = PHOTO_VR_TYPE_MONO;
        reloadVRView();
    }

    private void resetVrPanoramaView() {
        if (mVrPanoramaView == null) return;
        // Rendering is paused before shutdown; nulling the field afterwards makes the next load
        // rebuild the widget.
        mVrPanoramaView.pauseRendering();
        mVrPanoramaView.shutdown();
        mVrPanoramaView = null;
    }

    private void resetBackgroundImageLoaderTask() {
        if (mBackgroundImageLoaderTask == null) return;
        mBackgroundImageLoaderTask.cancel(true);
        mBackgroundImageLoaderTask = null;
    }

    private void resetBitmapResource() {
        if (mBitmap == null) return;
        // A bitmap the caller asked to keep is only dereferenced, never recycled here.
        if (!mBitmap.isRecycled() && doRecycleBitmap == true) {
            mBitmap.recycle();
        }
        mBitmap = null;
    }

    public void setContentView(int resId) {
        // Non-positive ids are ignored, as valid resource ids are positive.
        if (resId <= 0) return;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(resId, null);
        setContentView(view);
    }

    public void setContentView(View view) {
        // Content goes into the widget's inner view found by reflection; without a built widget
        // the view is dropped.
        if (mMembers == null) return;
        mMembers.mInnerWidgetView.addView(view);
    }

    public void setOnPhotoVRListener(OnPhotoVRListener l) {
        mListener = l;
    }
    /**
     * Reads mListener at each callback, so setOnPhotoVRListener can change or clear it at any
     * time.
     */
    private VrPanoramaEventListener mEventListener = new VrPanoramaEventListener() {
        @Override
        public void onLoadSuccess() {
            if (mListener != null) mListener.onPhotoVRLoadSuccess();
        }

        @Override
        public void onLoadError(String errorMessage) {
            if (mListener != null) mListener.onPhotoVRLoadError(errorMessage);
        }

        @Override
        public void onClick() {
            super.onClick();
            if(mListener != null) mListener.onPhotoVRClick();
        }

        @Override
        public void onDisplayModeChanged(int newDisplayMode) {
            super.onDisplayModeChanged(newDisplayMode);
            if(mListener != null) mListener.onPhotoVRDisplayModeChanged(newDisplayMode);
        }
    };

    public boolean loadImage(String filePath) {
        return loadImage(filePath, mOptions.inputType);
    }

    public boolean loadImage(String filePath, int imageType) {
        // A shut-down view is rebuilt first so the decoded image has a widget to land in.
        if (mVrPanoramaView == null) reloadVRView();
        // A null or empty path returns false without changing the type or the pending task.
        if (filePath == null || filePath.length() <= 0) return false;
        switch (imageType) {
            case PHOTO_VR_TYPE_MONO:
            case PHOTO_VR_TYPE_STEREO:
                mOptions.inputType = imageType;
                // Cancelling the earlier task means its onPostExecute never runs, so an older load
                // finishing late cannot replace the newer image.
                resetBackgroundImageLoaderTask();
                mBackgroundImageLoaderTask = new ImageLoaderTask();
                mBackgroundImageLoaderTask.execute(filePath);
                // True only means the load started; a decode failure arrives later through
                // onPhotoVRLoadError.
                return true;
            default:
                return false;
        }
    }

    public boolean loadImage(Bitmap bitmap, int imageType) {
        return loadImage(bitmap, imageType, false);
    }

    public boolean loadImage(Bitmap bitmap, int imageType, boolean doNotRecycle) {
        if (mVrPanoramaView == null) reloadVRView();
        // The two-argument form passes false here, which lets this view recycle the bitmap on
        // shutdown or on the next decoded load.
        doRecycleBitmap = !doNotRecycle;
        if (bitmap == null) return false;
        switch (imageType) {
            case PHOTO_VR_TYPE_MONO:
            case PHOTO_VR_TYPE_STEREO:
                mOptions.inputType = imageType;
                mBitmap = bitmap;
                if (mVrPanoramaView != null) {
                    mVrPanoramaView.loadImageFromBitmap(bitmap, mOptions);
                }
                break;
            default:
                return false;
        }
        return true;
    }

    public int getImageType() {
        return mOptions.inputType;
    }

    public boolean setImageType(int imageType) {
        // Asking for the current type succeeds without reloading anything.
        if (mOptions.inputType == imageType) return true;
        switch (imageType) {
            case PHOTO_VR_TYPE_MONO:
            case PHOTO_VR_TYPE_STEREO:
                break;
            default:
                return false;
        }
        mOptions.inputType = imageType;
        // The held bitmap is reloaded so the new mono or stereo layout shows at once; before any
        // image exists only the options change.
        if (mBitmap != null) mVrPanoramaView.loadImageFromBitmap(mBitmap, mOptions);
        return true;
    }

    public void pauseRendering() {
        if (mVrPanoramaView != null) {
            mVrPanoramaView.pauseRendering();
        }
    }

    public void resumeRendering() {
        if (mVrPanoramaView != null) {
            mVrPanoramaView.resumeRendering();
        }
    }

    public void shutdown() {
        // The widget is stopped first, then the task is cancelled so it cannot install a bitmap
        // afterwards, then the bitmap is released.
        resetVrPanoramaView();
        resetBackgroundImageLoaderTask();
        resetBitmapResource();
    }

    public void reloadVRView() {
        // No rebuild while the widget is fullscreen or in cardboard mode, so a widget in that
        // state is not torn down; with no widget getDisplayMode reports normal, so the first build
        // always proceeds.
        if(getDisplayMode() != PhotoVRView.PHOTO_VR_DISPLAY_NORMAL) return;
        try {
            removeAllViews();
            resetVrPanoramaView();
            mVrPanoramaView = new VrPanoramaView(mContext);
            if (mVrPanoramaView == null) return;
            mVrPanoramaView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            addView(mVrPanoramaView);
            mVrPanoramaView.setEventListener(mEventListener);

            // The widget's own buttons are hidden; display mode is driven through setDisplayMode
            // instead.
            mVrPanoramaView.setInfoButtonEnabled(false);
            mVrPanoramaView.setFullscreenButtonEnabled(false);
            mVrPanoramaView.setStereoModeButtonEnabled(false);
            mVrPanoramaView.setTransitionViewEnabled(false);
            // Reapplying the current bitmap and options keeps the image across a rebuild.
            if (mBitmap != null) mVrPanoramaView.loadImageFromBitmap(mBitmap, mOptions);
            // Lookups are repeated for each new widget because the fields belong to that instance.
            mMembers = VRPrivateMembers.getInstance(mVrPanoramaView);
        } catch (Exception e) {
            // Errors are printed rather than thrown, so callers of reloadVRView get no failure
            // signal.
            e.printStackTrace();
        }
    }

    public boolean isCardboardSupported() {
        // The widget's own sensors helper is preferred; without it a fresh helper built from the
        // package manager answers the same question.
        if (mMembers != null && mMembers.mSensorsHelper != null) {
            return mMembers.mSensorsHelper.areTrackingSensorsAvailable();
        }
        TrackingSensorsHelper sensorsHelper = new TrackingSensorsHelper(mContext.getPackageManager());
        return sensorsHelper.areTrackingSensorsAvailable();
    }

    public boolean isCardboardMode() {
        return (getDisplayMode() == PHOTO_VR_DISPLAY_CARDBOARD);
    }

    public boolean enableCardboardMode(boolean doEnable) {
        return setDisplayMode(doEnable?PHOTO_VR_DISPLAY_CARDBOARD:PHOTO_VR_DISPLAY_NORMAL);
    }

    public int getDisplayMode() {
        // Having no widget counts as normal mode.
        return (mVrPanoramaView==null)?PHOTO_VR_DISPLAY_NORMAL:mVrPanoramaView.getDisplayMode();
    }

    public boolean setDisplayMode(int displayMode) {
        if (mVrPanoramaView == null) return false;
        switch (displayMode) {
            case PHOTO_VR_DISPLAY_NORMAL:
            case PHOTO_VR_DISPLAY_FULLSCREEN:
                break;
            case PHOTO_VR_DISPLAY_CARDBOARD:
                // Cardboard mode is refused when tracking sensors are unavailable.
                if (!isCardboardSupported()) return false;
                break;
            default:
                return false;
        }
        // Checked after validation, so an invalid or unsupported mode still returns false even
        // before comparing.
        if (getDisplayMode() == displayMode) return true;
        mVrPanoramaView.setDisplayMode(displayMode);
        if(mMembers != null) {
            // After each switch the widget's fullscreen back and settings buttons are hidden, so
            // leaving a mode goes through setDisplayMode or enableCardboardMode.
            if(mMembers.mFullscreenBackButton != null) mMembers.mFullscreenBackButton.setVisibility(View.GONE);
            if(mMembers.mSettingsButton != null) mMembers.mSettingsButton.setVisibility(View.GONE);
        }
        return true;
    }

    /**
     * Opens and decodes an image off the UI thread; the error text is kept in a field because
     * doInBackground returns only success or failure.
     */
    private class ImageLoaderTask extends AsyncTask<String, Void, Boolean> {
        private String mErrorMessage = null;
        private Bitmap mDecodedBitmap = null;

        @Override
        protected Boolean doInBackground(String... paths) {
            String filePath = paths[0];
            if (filePath == null || filePath.length() <= 0) {
                mErrorMessage = "the parameter is incorrect";
                return false;
            }
            InputStream istr = null;
            try {
                // open the image from a web address, a content uri or a local file
                String lowerPath = filePath.toLowerCase();
                // The scheme test uses a lowercased copy, but the original path is opened so
                // case-sensitive parts stay intact.
                if (lowerPath.startsWith("http://") || lowerPath.startsWith("https://")) {
                    istr = new URL(filePath).openStream();
                } else if (lowerPath.startsWith("content://")) {
                    istr = mContext.getContentResolver().openInputStream(Uri.parse(filePath));
                } else {
                    istr = new FileInputStream(new File(filePath));
                }
            } catch (IOException e) {
                mErrorMessage = e.getMessage();
                return false;
            }
            // decodeStream gives null for unreadable data, which is reported below as a decode
            // error.
            mDecodedBitmap = BitmapFactory.decodeStream(istr);
            try {
                istr.close();
            } catch (IOException ignore) {
            }
            if (mDecodedBitmap == null) {
                mErrorMessage = "the image could not be decoded";
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On failure only the listener is told; the current image stays on screen.
            if (!result) {
                if (mListener != null) mListener.onPhotoVRLoadError(mErrorMessage);
                return;
            }
            // The old bitmap is released only after the new image decodes, so a failed open or
            // decode leaves the old image in place.
            resetBitmapResource();
            // This bitmap was created here, so this view owns it and may recycle it later.
            doRecycleBitmap = true;
            mBitmap = mDecodedBitmap;
            if (mVrPanoramaView != null) mVrPanoramaView.loadImageFromBitmap(mBitmap, mOptions);
        }
    }
}
