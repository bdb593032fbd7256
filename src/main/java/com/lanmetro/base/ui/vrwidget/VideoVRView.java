/*
 * Wraps a Google VR video view in a FrameLayout. It loads a video from an asset name or a URI
 * string on a background task and passes the view's events to one OnVideoVRListener. Every load
 * reads the format and mono/stereo type from a single Options object. Changing those options, or
 * rebuilding the inner view in reloadVRView, saves the playback position and paused flag and
 * reloads the same file; when that load succeeds, the widget seeks back and plays or pauses
 * instead of reporting success. The play and pause methods and the frame, load and completion
 * events keep mIsPaused in step, and cardboard display mode is only allowed when tracking sensors
 * are available.
 */
package com.lanmetro.base.ui.vrwidget;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.google.vr.sdk.widgets.common.TrackingSensorsHelper;
import com.google.vr.sdk.widgets.video.VrVideoEventListener;
import com.google.vr.sdk.widgets.video.VrVideoView;
import com.lanmetro.debugtools.DebugLog;

import java.io.IOException;

public class VideoVRView extends FrameLayout {
    /**
     * The format and type constants are written unchanged into the VrVideoView.Options fields, so
     * these numbers are what the inner view receives; the display constants are compared with, and
     * passed to, the inner view's display mode.
     */
    public static final int VIDEO_VR_FORMAT_DEFAULT = 1;
    public static final int VIDEO_VR_FORMAT_HLS = 2;
    public static final int VIDEO_VR_FORMAT_DASH = 3;
    public static final int VIDEO_VR_TYPE_MONO = 1;
    public static final int VIDEO_VR_TYPE_STEREO = 2;
    public static final int VIDEO_VR_DISPLAY_NORMAL = 1;
    public static final int VIDEO_VR_DISPLAY_FULLSCREEN = 2;
    public static final int VIDEO_VR_DISPLAY_CARDBOARD = 3;

    private Context mContext = null;
    private VrVideoView mVrVideoView = null;
    /**
     * Set from VRPrivateMembers.getInstance each time the inner view is rebuilt; it supplies the
     * inner widget container, the sensors helper and the buttons hidden in setDisplayMode.
     */
    private VRPrivateMembers mMembers = null;
    /**
     * Name of the last file whose load call returned without an exception; reloads use it, and it
     * is cleared on load error or shutdown.
     */
    private String mVideoFileName = null;
    private VrVideoView.Options mOptions = null;
    /**
     * Only one loader runs at a time, because loadVideo cancels the previous one before starting
     * another.
     */
    private VideoLoaderTask mBackgroundVideoLoaderTask = null;
    private OnVideoVRListener mListener = null;
    private boolean mIsPaused = true; // user call pause after load success
    private boolean mAfterSuccess = false; // onNewFrame after load Success, but current video has problem.
    /**
     * Snapshot taken by saveInstanceState before a reload: the enabled flag marks a restore as due
     * on the next load success, and the other two hold the position and paused flag to restore.
     */
    private boolean mIsSaveStateEnabled = false;
    private long mSaveStateCurrentPosition = 0;
    private boolean mIsSaveStatePaused = false;

    private class VideoLoaderTask extends AsyncTask<String, Void, Boolean> {
        private String mVideo = null;
        private String mError = null;

        @Override
        protected Boolean doInBackground(String... params)
        {
            // Reads the field when the task runs, so if shutdown has cleared the view the task
            // returns null and onPostExecute does nothing.
            VrVideoView view = mVrVideoView;
            if(view == null)
                return null;
            // Rewinds the current view before starting the new load.
            view.seekTo(0);
            String video = params[0];
            if(video == null || video.length() <= 0)
            {
                mError = "the parameter is incorrect";
                return false;
            }
            try
            {
                String lowerVideo = video.toLowerCase();
                if(lowerVideo.startsWith("http://") || lowerVideo.startsWith("https://") || lowerVideo.startsWith("content://") || lowerVideo.startsWith("file://"))
                    view.loadVideo(Uri.parse(video), mOptions);
                else
                    view.loadVideoFromAsset(video, mOptions);
            }
            catch(IOException ex)
            {
                mError = ex.getMessage();
                return false;
            }
            mVideo = video;
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // Null means no view was available, so no state changes.
            if(result == null)
                return;
            if(result)
            {
                // Success here only records the file; the listener's success callback comes later
                // from onLoadSuccess.
                mVideoFileName = mVideo;
                return;
            }
            // A failed load call drops the file and any pending snapshot, so a later success
            // cannot restore a stale position.
            mVideoFileName = null;
            resetSaveState();
            if(mListener != null)
                mListener.onVideoVRLoadError(mError);
        }
    }

    private VrVideoEventListener mEventListener = new VrVideoEventListener() {
        @Override
        public void onLoadSuccess()
        {
            // Treats the video as paused until the first new frame arrives after this success.
            mAfterSuccess = true;
            mIsPaused = true;
            // For reloads started by an option change or a view rebuild, the snapshot is applied
            // and the listener is not told of a new success.
            if(isSaveState())
                restoreInstanceState();
            else
            {
                if(mListener != null)
                    mListener.onVideoVRLoadSuccess();
            }
        }

        @Override
        public void onLoadError(String errorMessage)
        {
            DebugLog.log("onLoadError: " + errorMessage);
            // Errors whose message contains this text are only logged: the file name and snapshot
            // are kept and the listener is not called.
            if(errorMessage != null && errorMessage.length() > 0 && errorMessage.contains("Unable to connect to http"))
                return;
            mVideoFileName = null;
            resetSaveState();
            if(mListener != null)
                mListener.onVideoVRLoadError(errorMessage);
        }

        @Override
        public void onClick()
        {
            super.onClick();
            if(mListener != null)
                mListener.onVideoVRClick();
        }

        @Override
        public void onDisplayModeChanged(int newDisplayMode)
        {
            super.onDisplayModeChanged(newDisplayMode);
            if(mListener != null)
                mListener.onVideoVRDisplayModeChanged(newDisplayMode);
        }

        @Override
        public void onNewFrame()
        {
            // Frames that arrive before a load success, or after completion has cleared
            // mAfterSuccess, leave mIsPaused unchanged.
            if(mAfterSuccess)
                mIsPaused = false;
            if(mListener != null)
                mListener.onVideoVRNewFrame();
        }

        @Override
        public void onCompletion()
        {
            mIsPaused = true;
            // Completion is reported at most once per successful load, since mAfterSuccess is
            // cleared here and only onLoadSuccess sets it again.
            if(mListener != null && mAfterSuccess)
            {
                mListener.onVideoVRCompletion();
                mAfterSuccess = false;
            }
        }
    };

    public interface OnVideoVRListener {
        public void onVideoVRLoadSuccess();
        public void onVideoVRLoadError(String errorMessage);
        public void onVideoVRClick();
        public void onVideoVRDisplayModeChanged(int displayMode);
        public void onVideoVRCompletion();
        public void onVideoVRNewFrame();
    }

    /**
     * Called from both constructors. It starts with the default format and mono type, then builds
     * the inner view; that step proceeds because getDisplayMode reports normal while no view
     * exists.
     */
    private void init(Context context)
    {
        mContext = context;
        mOptions = new VrVideoView.Options();
        mOptions.inputFormat = VIDEO_VR_FORMAT_DEFAULT;
        mOptions.inputType = VIDEO_VR_TYPE_MONO;
        reloadVRView();
    }

    /**
     * Stops rendering before shutting down, then drops the reference so the null checks elsewhere
     * treat the widget as empty.
     */
    private void resetVrVideoView()
    {
        if(mVrVideoView == null)
            return;
        mVrVideoView.pauseRendering();
        mVrVideoView.shutdown();
        mVrVideoView = null;
    }

    private void resetBackgroundVideoLoaderTask()
    {
        if(mBackgroundVideoLoaderTask == null)
            return;
        // A cancelled AsyncTask does not run onPostExecute, so a superseded load cannot overwrite
        // mVideoFileName.
        mBackgroundVideoLoaderTask.cancel(true);
        mBackgroundVideoLoaderTask = null;
    }

    public VideoVRView(Context context)
    {
        super(context);
        init(context);
    }

    public VideoVRView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    /**
     * Inflates without a parent and hands the result to setContentView(View); ids of zero or below
     * are ignored.
     */
    public void setContentView(int layout_id)
    {
        if(layout_id <= 0)
            return;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(layout_id, null);
        setContentView(layout);
    }

    public void setContentView(android.view.View view)
    {
        // Content goes into the inner widget container rather than into this layout; without
        // mMembers the view is dropped.
        if(mMembers == null)
            return;
        mMembers.mInnerWidgetView.addView(view);
    }

    public void setOnVideoVRListener(OnVideoVRListener listener)
    {
        mListener = listener;
    }

    /**
     * @param file
     *                  This parameter can be a file name in assets folder
     *                  HTTP Uri
     *                  Content Uri （Usually starting with content:// or file://）
     * @return boolean
     */
    public boolean loadVideo(String file)
    {
        // Reuses the current format and type.
        return loadVideo(file, mOptions.inputFormat, mOptions.inputType);
    }
    public boolean loadVideo(String file, int format, int type)
    {
        // Empty names and values outside the constants are rejected before any state changes.
        // Otherwise it returns true once the loader starts, before the load result is known.
        if(file == null || file.length() <= 0)
            return false;
        switch(format)
        {
            case VIDEO_VR_FORMAT_DEFAULT:
            case VIDEO_VR_FORMAT_HLS:
            case VIDEO_VR_FORMAT_DASH:
                break;
            default:
                return false;
        }
        switch(type)
        {
            case VIDEO_VR_TYPE_MONO:
            case VIDEO_VR_TYPE_STEREO:
                break;
            default:
                return false;
        }
        mOptions.inputFormat = format;
        mOptions.inputType = type;
        // Cleared so that events from the old video arriving before the new load succeeds neither
        // flip mIsPaused nor fire completion.
        mAfterSuccess = false;
        resetBackgroundVideoLoaderTask();
        mBackgroundVideoLoaderTask = new VideoLoaderTask();
        mBackgroundVideoLoaderTask.execute(file);
        return true;
    }

    public boolean isVideoPaused()
    {
        return mVrVideoView == null ? true : mIsPaused;
    }

    public boolean playVideo()
    {
        if(mVrVideoView == null)
            return false;
        mVrVideoView.playVideo();
        mIsPaused = false;
        return true;
    }

    public boolean pauseVideo()
    {
        if(mVrVideoView == null)
            return false;
        mVrVideoView.pauseVideo();
        mIsPaused = true;
        return true;
    }

    public long getDuration()
    {
        return mVrVideoView == null ? 0 : mVrVideoView.getDuration();
    }

    public long getCurrentPosition()
    {
        return mVrVideoView == null ? 0 : mVrVideoView.getCurrentPosition();
    }

    public boolean seekTo(long pos)
    {
        // The range is inclusive: with a duration of 60000, seekTo(60000) is accepted and
        // seekTo(60001) returns false.
        if(mVrVideoView == null || pos < 0 || pos > getDuration())
            return false;
        mVrVideoView.seekTo(pos);
        return true;
    }

    public int getVideoFormat()
    {
        return mOptions.inputFormat;
    }

    public int getVideoType()
    {
        return mOptions.inputType;
    }

    public boolean setVideoFormatType(int format, int type)
    {
        switch(format)
        {
            case VIDEO_VR_FORMAT_DEFAULT:
            case VIDEO_VR_FORMAT_HLS:
            case VIDEO_VR_FORMAT_DASH:
                break;
            default:
                return false;
        }
        switch(type)
        {
            case VIDEO_VR_TYPE_MONO:
            case VIDEO_VR_TYPE_STEREO:
                break;
            default:
                return false;
        }
        // Same values return true without reloading.
        if(mOptions.inputFormat == format && mOptions.inputType == type)
            return true;
        mOptions.inputFormat = format;
        mOptions.inputType = type;
        // With a file loaded, the position and paused flag are saved and the file is reloaded with
        // the new options, and onLoadSuccess restores them. Without a file, the options apply to
        // the next loadVideo(String).
        if(mVideoFileName != null)
        {
            saveInstanceState();
            loadVideo(mVideoFileName, format, type);
        }
        return true;
    }

    public void pauseRendering()
    {
        if(mVrVideoView != null)
        {
            mVrVideoView.pauseRendering();
            // Pausing the rendering also counts as pausing the video.
            mIsPaused = true;
        }
    }

    public void resumeRendering()
    {
        // mIsPaused stays true here; it becomes false on the next frame only if a load has
        // succeeded and has not completed since.
        if(mVrVideoView != null)
            mVrVideoView.resumeRendering();
    }

    /**
     * mOptions and mMembers stay in place; afterwards the playback methods return false until
     * reloadVRView builds a new view.
     */
    public void shutdown()
    {
        resetVrVideoView();
        resetBackgroundVideoLoaderTask();
        mVideoFileName = null;
    }

    public void reloadVRView()
    {
        // Only rebuild the VR view while in the embedded display mode.
        if(getDisplayMode() != VideoVRView.VIDEO_VR_DISPLAY_NORMAL)
            return;
        // The snapshot must be taken before the old view is shut down, because getCurrentPosition
        // reads that view and would return 0 afterwards.
        if(mVideoFileName != null)
            saveInstanceState();
        removeAllViews();
        resetVrVideoView();
        mVrVideoView = new VrVideoView(mContext);
        if(mVrVideoView == null)
            return;
        mVrVideoView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mVrVideoView);
        mVrVideoView.setEventListener(mEventListener);
        mVrVideoView.setInfoButtonEnabled(false);
        mVrVideoView.setFullscreenButtonEnabled(false);
        mVrVideoView.setStereoModeButtonEnabled(false);
        mVrVideoView.setTransitionViewEnabled(false);
        // Reloads the remembered file with the current options; its load success applies the
        // snapshot.
        if(mVideoFileName != null)
            loadVideo(mVideoFileName);
        mMembers = VRPrivateMembers.getInstance(mVrVideoView);
    }

    // Saving and restoring the playback state start here.
    private boolean isSaveState()
    {
        return mIsSaveStateEnabled;
    }

    private void resetSaveState()
    {
        mIsSaveStateEnabled = false;
    }

    private void saveInstanceState()
    {
        // An earlier unrestored snapshot wins: a second save before the load succeeds keeps the
        // first position and paused flag.
        if(mIsSaveStateEnabled)
            return;
        mIsSaveStateEnabled = true;
        mIsSaveStatePaused = mIsPaused;
        mSaveStateCurrentPosition = getCurrentPosition();
    }

    private void restoreInstanceState()
    {
        if(!mIsSaveStateEnabled)
            return;
        // If the saved position is beyond the new duration, seekTo refuses it, and playback still
        // resumes or pauses from its current position.
        seekTo(mSaveStateCurrentPosition);
        if(mIsSaveStatePaused)
            pauseVideo();
        else
            playVideo();
        resetSaveState();
    }
    // Saving and restoring the playback state end.

    public boolean isCardboardSupported()
    {
        // Prefers the inner view's sensors helper; otherwise it builds one from the package
        // manager, so the check also works before the inner view exists.
        if(mMembers != null && mMembers.mSensorsHelper != null)
            return mMembers.mSensorsHelper.areTrackingSensorsAvailable();
        PackageManager pm = mContext.getPackageManager();
        TrackingSensorsHelper sensorsHelper = new TrackingSensorsHelper(pm);
        return sensorsHelper.areTrackingSensorsAvailable();
    }

    public boolean isCardboardMode()
    {
        return getDisplayMode() == VIDEO_VR_DISPLAY_CARDBOARD;
    }

    public boolean enableCardboardMode(boolean enable)
    {
        return setDisplayMode(enable ? VIDEO_VR_DISPLAY_CARDBOARD : VIDEO_VR_DISPLAY_NORMAL);
    }

    public int getDisplayMode()
    {
        return mVrVideoView == null ? VIDEO_VR_DISPLAY_NORMAL : mVrVideoView.getDisplayMode();
    }

    public boolean setDisplayMode(int mode)
    {
        // Requires an inner view, and cardboard mode also needs available sensors. Requesting the
        // current mode returns true without touching the view.
        if(mVrVideoView == null)
            return false;
        switch(mode)
        {
            case VIDEO_VR_DISPLAY_NORMAL:
            case VIDEO_VR_DISPLAY_FULLSCREEN:
                break;
            case VIDEO_VR_DISPLAY_CARDBOARD:
                // Cardboard mode needs the tracking sensors.
                if(!isCardboardSupported())
                    return false;
                break;
            default:
                return false;
        }
        if(getDisplayMode() == mode) // Already in the requested mode
            return true;
        mVrVideoView.setDisplayMode(mode);
        // When mMembers is set, these buttons are hidden after every actual mode change.
        if(mMembers != null)
        {
            if(mMembers.mFullscreenBackButton != null) // Hide the fullscreen back button.
                mMembers.mFullscreenBackButton.setVisibility(View.GONE);
            if(mMembers.mSettingsButton != null) // Hide the settings button.
                mMembers.mSettingsButton.setVisibility(View.GONE);
        }
        return true;
    }
}
