/*
 * Runs one video-transcode queue change for a single file off the UI thread, then reports the
 * outcome to the calling activity. The constructors store the operation, folder, file name and
 * optional resolution. doInBackground wraps the file name in a one-element list, calls
 * VideoTranscodeController, and records the outcome in mSuccess, which is the only state handed
 * from the background step to the UI step. onPostExecute then shows a toast, sets the activity
 * result, and closes the activity unless it is a NasFileListHD.
 */
package com.zendavel.qsync.common.backgroundtask.impl;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.zendavel.qsync.R;
import com.zendavel.qsync.controller.NasDaemonTaskState;
import com.zendavel.qsync.controller.VideoTranscodeController;
import com.zendavel.qsync.nasfilelist.NasFileListHD;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

public class BackgroundVideoTranscodeTask extends AsyncTask<Void, Void, Void> {
    /**
     * Operation codes compared against mOperation in doInBackground; any other value matches no
     * case, so mSuccess stays false and the failure path runs.
     */
    public static final int REMOVE_FROM_QUEUE   = 5;
    public static final int ADD_TO_QUEUE = 3;
    /**
     * Result codes passed to Activity.setResult in onPostExecute.
     */
    public static final int RESULT_FAILED = 3;
    public static final int RESULT_SUCCESS = 2;
    private Activity mActivity = null;
    private QCL_Session mSession = null;
    private int mOperation = 0;
    private String mPath = "";
    private String mFilename = "";
    private boolean mSuccess = false;
    /**
     * Only the ADD_TO_QUEUE branch reads this; the five-argument constructor leaves it at 0.
     */
    private int mResolution = 0;

    public BackgroundVideoTranscodeTask(Activity activity, QCL_Session session, int operation, String path, String filename){
        mActivity = activity;
        mSession = session;
        mOperation = operation;
        mPath = path;
        mFilename = filename;
    }

    public BackgroundVideoTranscodeTask(Activity activity, QCL_Session session, int operation, String path, String filename, int resolution){
        // Chains to the shorter constructor so the shared fields are set in one place.
        this(activity, session, operation, path, filename);
        mResolution = resolution;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if(mActivity == null)
            return;
        if(mActivity.isFinishing())
            return;

    }
    @Override
    protected Void doInBackground(Void... params) {
        DebugLog.log("doInBackground called");
        ArrayList<String> fileList = new ArrayList<String>();
        NasDaemonTaskState nasDaemonTaskState = new NasDaemonTaskState();
        switch(mOperation){
            // Removal takes two calls: the file leaves the queue first, and its transcode is
            // deleted only if that succeeded, so mSuccess reflects whichever call ran last.
            case REMOVE_FROM_QUEUE:
                fileList.add(mFilename);
                nasDaemonTaskState = VideoTranscodeController.deleteFromQueue(mSession, mPath, fileList);
                if(nasDaemonTaskState.isSuccess()){
                    nasDaemonTaskState = VideoTranscodeController.deleteTranscode(mSession, mPath, fileList);
                    mSuccess = nasDaemonTaskState.isSuccess();
                }else{
                    mSuccess = nasDaemonTaskState.isSuccess();
                }
                break;
            case ADD_TO_QUEUE:
                fileList.add(mFilename);
                // The resolution set by the six-argument constructor is passed through unchanged.
                nasDaemonTaskState = VideoTranscodeController.addToQueue(mSession, mPath, fileList, mResolution);
                mSuccess = nasDaemonTaskState.isSuccess();
                break;
        }

        return null;
    }
    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // The activity can be null or already closing by the time the background work ends; no
        // toast or result is set then.
        if(mActivity == null)
            return;
        if(mActivity.isFinishing())
            return;
        if (mSuccess) {
            Toast.makeText(mActivity, mActivity.getString(R.string.str_message_succeeded), Toast.LENGTH_SHORT).show();
            mActivity.setResult(RESULT_SUCCESS);
        }else{
            Toast.makeText(mActivity, mActivity.getString(R.string.str_message_failed), Toast.LENGTH_SHORT).show();
            mActivity.setResult(RESULT_FAILED);
        }

        // A NasFileListHD activity stays open after the result; any other activity is finished
        // here so its caller receives the result code.
        if(mActivity instanceof NasFileListHD)
            return;
        mActivity.finish();
    }
}
