/*
 * Downloads a server file behind a progress dialog, then opens or shares the local copy.
 * startDownloadFile builds the dialog on the main thread and starts a worker thread that calls
 * ListController.downloadFilefromServer, while updateProgress polls ListController.getProgress
 * every 300 ms. When a file comes back, the worker sends notifyId to mProgressHandler, whose
 * handleMessage runs doCommandTask on the main looper to view or share it and close the dialog.
 * mDownloadFlag and ListController.isloading are shared by the worker, the cancel button and the
 * poll loop; both are cleared when the download returns or is cancelled.
 */
package com.zendavel.qsync.filedetail;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.UiThread;

import com.zendavel.qsync.R;
import com.zendavel.qsync.common.util.MultiIconUtil;
import com.zendavel.qsync.controller.FileController;
import com.zendavel.qsync.controller.ListController;
import com.zendavel.qsync.nasfilelist.FileOperateManager;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.sdcard.QCL_Uri;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.io.IOException;

import org.talraren.filemanager.util.MimeTypeParser;
import org.talraren.filemanager.util.MimeTypes;
import org.xmlpull.v1.XmlPullParserException;

public class FileDetailDownloadFile {
    private Context mContext = null;
    private MimeTypes mMimeTypes = null;
    /**
     * True only while a download is running; the worker checks it before starting, and
     * updateProgress stops rescheduling once it is false.
     */
    private boolean mDownloadFlag = false;
    private File mDownloadFile = null;
    private Handler mProgressHandler = null;
    private Thread mOpenThread;
    /**
     * Static, so one dialog reference is shared by every instance; a later startDownloadFile
     * replaces it, and dismiss calls act on whichever dialog was created last.
     */
    private static Dialog mDialog;
    private TextView mFileName;
    private ProgressBar mProgress;
    private int mDownloadProgress = 0;


    public FileDetailDownloadFile(Context mContext) {
        this.mContext = mContext;
        // Bound to the main looper, so handleMessage and the Runnables posted here run on the UI
        // thread even when sent from the worker thread.
        mProgressHandler = new Handler(mContext.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                doCommandTask(msg.what);
            }
        };
        // Loaded at construction, so a mime-type parse failure throws out of the constructor.
        getMimeTypes();
    }

    /**
     * notifyId selects the action in doCommandTask once the file arrives: 4 opens it, 2 or 17
     * shares it, and other values only close the dialog.
     */
    public void startDownloadFile(final QCL_Session session, final QCL_FileItem currentFile, final int notifyId) {
        // Posted so the dialog and its views are created on the main thread whatever thread the
        // caller is on.
        mProgressHandler.post(new Runnable() {
            @Override
            public void run() {
                //set up progress dialog
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.hd_reading_progressbar, null);
                mDialog = new Dialog(mContext);
                mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                mDialog.setContentView(layout);
                ImageView mIcon = (ImageView) mDialog.findViewById(R.id.read_file_icon);
                mFileName = (TextView) mDialog.findViewById(R.id.read_file_name);
                mProgress = (ProgressBar) mDialog.findViewById(R.id.read_file_progress);
                Button btn = (Button) mDialog.findViewById(R.id.read_btn_cancel);
                mProgress.setMax(100);
                //set up button
                btn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Clearing the flag ends the updateProgress loop at its next tick.
                        mDownloadFlag = false;
                        ListController.isloading = false;
                        // The partial download is found by the item's name in the temp directory
                        // and deleted after the worker is interrupted.
                        File cacheFile = FileController.getTempDirectoryFile(currentFile.getName());
                        if (mOpenThread != null) {
                            mOpenThread.interrupt();
                            mOpenThread = null;
                        }

                        if (mOpenThread != null) {
                            mOpenThread.interrupt();
                            mOpenThread = null;
                        }
                        cacheFile.delete();

                        mDialog.dismiss();
                    }
                });
                mIcon.setImageResource(MultiIconUtil.iconfilter(currentFile));
                mFileName.setText(currentFile.getName());
                mProgress.setProgress(0);
                mDialog.show();
                mOpenThread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // Reads false if the download was cancelled before this thread ran, in
                        // which case nothing is downloaded.
                        if (mDownloadFlag) {

                            // Runs one progress update here; later ones come from update_progress
                            // posted to the main handler.
                            updateProgress();


                            // Blocks this thread until the download returns; the result is kept in
                            // mDownloadFile for doCommandTask.
                            mDownloadFile = ListController.downloadFilefromServer(mContext, session, currentFile);

                            // Cleared before notifying so the progress loop stops and
                            // ListController no longer reports a load in progress.
                            mDownloadFlag = false;
                            ListController.isloading = false;
                            if (mDownloadFile != null) {
                                // A message is sent only when the download returned a file. A null
                                // result closes the dialog on the main thread.
                                mProgressHandler.sendEmptyMessage(notifyId);
                            } else {
                                mProgressHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mDialog != null) {
                                            mDialog.dismiss();
                                            mDialog = null;
                                        }
                                    }
                                });
                            }
                        }
                    }
                });

                // Set before start() so the worker's check at its first line sees true.
                mDownloadFlag = true;
                ListController.isloading = true;
                mOpenThread.start();
            }
        });
    }

    private void updateProgress() {

        // The value is used directly as the bar position against the max of 100 set when the
        // dialog was built.
        mDownloadProgress = ListController.getProgress();

        mProgress.setProgress(mDownloadProgress);

        if (mDownloadFlag) {
            // Reschedules itself every 300 ms while the flag holds, so updates stop within one
            // interval of the download ending.
            mProgressHandler.postDelayed(update_progress, 300);
        }
    }

    /**
     * Kept as a field so the same Runnable instance is reposted on each cycle.
     */
    private Runnable update_progress = new Runnable() {
        public void run() {
            updateProgress();
        }
    };


    /**
     * Parses R.xml.mimetypes into mMimeTypes, which doCommandTask uses to pick a MIME type from
     * the file name. The resource parser is closed in finally whether or not parsing succeeds.
     */
    private void getMimeTypes() {
        MimeTypeParser mtp = new MimeTypeParser();
        XmlResourceParser in = mContext.getResources().getXml(R.xml.mimetypes);
        try {
            mMimeTypes = mtp.fromXmlResource(in);
        } catch (XmlPullParserException e) {
            Log.e("", "PreselectedChannelsActivity: XmlPullParserException", e);
            throw new RuntimeException("PreselectedChannelsActivity: XmlPullParserException");
        } catch (IOException e) {
            Log.e("", "PreselectedChannelsActivity: IOException", e);
            throw new RuntimeException("PreselectedChannelsActivity: IOException");
        } finally {
            in.close();
        }
    }

    /**
     * Runs on the main looper via mProgressHandler; type is the notifyId passed to
     * startDownloadFile.
     */
    @UiThread
    private void doCommandTask(int type) {
        // Any exception, such as a mime lookup or activity-start failure, is logged and the
        // dialog is closed.
        try {
            switch (type) {

                // open the downloaded file
                case 4:
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The type is chosen from the file name alone, so the ACTION_VIEW intent is
                    // routed by extension.
                    String mimetypes = mMimeTypes.getMimeType(mDownloadFile.getName());
                    // QCL_Uri.fromFile also receives the intent, before setDataAndType is applied
                    // to it.
                    Uri uri = QCL_Uri.fromFile(mDownloadFile, mContext, intent);
                    intent.setDataAndType(uri, mimetypes);
                    mContext.startActivity(intent);
                    break;
                // share the downloaded file
                case 2:
                    FileOperateManager.getInstance(mContext).LocalShareFile(mContext, mDownloadFile);
                    break;
                // share the downloaded file now
                case 17:
                    FileOperateManager.getInstance(mContext).LocalShareNow(mContext, mDownloadFile);
                    break;
            }
            // Reached for every type, including unmatched ones, so the bar shows full and the
            // dialog closes whichever action ran.
            if (mProgress != null) {
                mProgress.setProgress(100);
            }
            if (mOpenThread != null) {
                mOpenThread.interrupt();
            }

            if (mOpenThread != null) {
                mOpenThread.interrupt();
            }
            // Nulling the static reference makes later null checks skip the closed dialog.
            if (mDialog != null) {
                mDialog.dismiss();
                mDialog = null;
            }
        } catch (Exception e) {
            DebugLog.log(e);
            if (mDialog != null) {
                mDialog.dismiss();
                mDialog = null;
            }
        }
    }
}
