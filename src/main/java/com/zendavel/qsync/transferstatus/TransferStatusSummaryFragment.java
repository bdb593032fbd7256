/*
 * Shows a summary screen with one row per transfer kind: upload, offline upload, offline download
 * and background tasks, plus download and auto photo upload rows that are hidden. Transfer
 * callbacks fill per-type SummaryInfo snapshots and post delayed, coalesced messages to
 * summaryInfoHandler, whose refresh methods copy rates into the rows. Incomplete counts are read
 * from the transfer database by ProcessTask jobs on a thread pool, which post the result back to
 * the UI thread. onStart binds the views, onResume seeds counts and schedules a full refresh that
 * registers the listeners, and onDestroy unregisters them, drops pending messages and stops the
 * pool.
 */
package com.zendavel.qsync.transferstatus;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zendavel.qsync.Interface.IServer;
import com.zendavel.qsync.R;
import com.zendavel.qsync.backgroundtask.BackgroundTaskListActivity;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.common.backgroundtask.BackgroundTask;
import com.zendavel.qsync.common.backgroundtask.BackgroundTaskManager;
import com.zendavel.qsync.common.backgroundtask.StatusUpdateListener;
import com.zendavel.qsync.common.component.SummaryInfo;
import com.zendavel.qsync.nasfilelist.BaseFileListFragment;
import com.zendavel.qsync.qsync.OnAutoPhotoUploadTransferListener;
import com.lanmetro.common.library.database.QCL_QsyncTransferDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.threadpool.QCL_ThreadPool;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;

public class TransferStatusSummaryFragment extends BaseFileListFragment {


    /**
     * Message codes for summaryInfoHandler: MSG_REFRESH_ALL registers the listeners and refreshes
     * every row, and each other code refreshes one row; the same values are passed to hasMessages
     * and removeMessages to coalesce requests.
     */
    private static final int MSG_REFRESH_ALL = 0;
    private static final int MSG_REFRESH_DOWNLOAD = 1;
    private static final int MSG_REFRESH_UPLOAD = 2;
    private static final int MSG_REFRESH_AUTO_PHOTO_UPLOAD = 3;
    private static final int MSG_REFRESH_BACKGROUND_TASK = 4;
    private static final int MSG_REFRESH_OFFLINE_DOWNLOAD = 5;
    private static final int MSG_REFRESH_OFFLINE_UPLOAD = 6;

    /**
     * Row containers found in init; each visible one gets a click listener that opens a detail
     * screen for its transfer kind.
     */
    private View mRelativeLayoutSummaryInfo_Upload = null;
    private View mRelativeLayoutSummaryInfo_OfflineUpload = null;
    private View mRelativeLayoutSummaryInfo_Download = null;
    private View mRelativeLayoutSummaryInfo_OfflineDownload = null;
    private View mRelativeLayoutSummaryInfo_AutoPhotoUpload = null;
    private View mRelativeLayoutSummaryInfo_BackgroundTask = null;

    /**
     * Count and rate fields inside the rows; the incomplete counts for the upload, offline upload
     * and offline download rows are written by ProcessTask on the UI thread.
     */
    private TextView mTextViewIncompleteCount_Upload = null;
    private TextView mTextViewIncompleteCount_OfflineUpload = null;
    private TextView mTextViewIncompleteCount_Download = null;
    private TextView mTextViewIncompleteCount_OfflineDownload = null;
    private TextView mTextViewIncompleteCount_AutoPhotoUpload = null;
    private TextView mTextViewIncompleteCount_BackgroundTask = null;
    private TextView mTextViewRunningCount_BackgroundTask = null;

    private TextView mTextViewTransferRate_Upload = null;
    private TextView mTextViewTransferRate_OfflineUpload = null;
    private TextView mTextViewTransferRate_Download = null;
    private TextView mTextViewTransferRate_OfflineDownload = null;
    private TextView mTextViewTransferRate_AutoPhotoUpload = null;

    /**
     * Per-type snapshots of the latest figures; they are created lazily in the listener, onResume
     * and init, because any of these can run first.
     */
    private SummaryInfo mSummaryInfoUpload = null;
    private SummaryInfo mSummaryInfoOfflineUpload = null;
    private SummaryInfo mSummaryInfoDownload = null;
    private SummaryInfo mSummaryInfoOfflineDownload = null;
    private SummaryInfo mSummaryInfoAutoPhotoUpload = null;
    private SummaryInfo mSummaryInfoBackgroundTask = null;

    private TransferManager mTransferManager = null;
    private BackgroundTaskManager mBackgroundTaskManager;

    /**
     * Set in onStart and cleared in onStop; transfer callbacks only schedule row refreshes while
     * it is true, but they still update the snapshots.
     */
    private boolean mTransferStatusSummaryPageOn = false;
    /**
     * Pool for database count jobs; getTransferIncompleteCount builds a new one when it is null or
     * has been shut down.
     */
    private QCL_ThreadPool mGetIncompleteCountThreadPool = null;

    /**
     * Registered with TransferManager by registerProcessListener(true); only the aggregate
     * callback does any work.
     */
    private OnTransferStatusListener mTransferStatusListener = new OnTransferStatusListener() {

        @Override
        public void onTransferStatus(TransferStatusDefineValue.TypeCode typeCode, int totalItemCount,
                                     int totalTransferredItemCount, int incompleteCount, int failedCount, float totalrate) {
            // Without network, the incomplete count is read from the database instead
            switch (typeCode) {
                // Each case follows the same pattern: create the snapshot if needed, then either
                // store the live figures or fall back to a database count when there is no
                // network.
                case TYPE_UPLOAD:
                    if (mSummaryInfoUpload == null) {
                        mSummaryInfoUpload = new SummaryInfo(getContext());
                    }
                    if (QCL_NetworkCheck.isAvailable()) {
                        mSummaryInfoUpload.setSummaryInfo(getContext(), Integer.toString(totalItemCount),
                                Integer.toString(totalTransferredItemCount), Integer.toString(incompleteCount),
                                Integer.toString(failedCount), Float.toString(totalrate));
                        // The hasMessages check coalesces bursts, so ten callbacks within 250 ms
                        // lead to one refresh about 250 ms after the first.
                        if (mTransferStatusSummaryPageOn && !summaryInfoHandler.hasMessages(MSG_REFRESH_UPLOAD)) {
                            summaryInfoHandler.sendEmptyMessageDelayed(MSG_REFRESH_UPLOAD, 250);
                        }
                    } else {
                        // Offline path: the row's count comes from a database job, which also
                        // resets the snapshot's rate to "0".
                        getTransferIncompleteCount(TransferStatusDefineValue.TypeCode.TYPE_UPLOAD);
                    }
                    break;
                // The download row is hidden in init, but its snapshot is still kept current and
                // refreshDownloadStatus still writes to its views.
                case TYPE_DOWNLOAD:
                    if (mSummaryInfoDownload == null) {
                        mSummaryInfoDownload = new SummaryInfo(getContext());
                    }
                    if (QCL_NetworkCheck.isAvailable()) {
                        mSummaryInfoDownload.setSummaryInfo(getContext(), Integer.toString(totalItemCount),
                                Integer.toString(totalTransferredItemCount), Integer.toString(incompleteCount),
                                Integer.toString(failedCount), Float.toString(totalrate));

                        if (mTransferStatusSummaryPageOn && !summaryInfoHandler.hasMessages(MSG_REFRESH_DOWNLOAD)) {
                            summaryInfoHandler.sendEmptyMessageDelayed(MSG_REFRESH_DOWNLOAD, 250);
                        }
                    } else {
                        getTransferIncompleteCount(TransferStatusDefineValue.TypeCode.TYPE_DOWNLOAD);
                    }
                    break;
                case TYPE_SYNC_DOWNLOAD:
                    if (mSummaryInfoOfflineDownload == null) {
                        mSummaryInfoOfflineDownload = new SummaryInfo(getContext());
                    }
                    if (QCL_NetworkCheck.isAvailable()) {
                        mSummaryInfoOfflineDownload.setSummaryInfo(getContext(), Integer.toString(totalItemCount),
                                Integer.toString(totalTransferredItemCount), Integer.toString(incompleteCount),
                                Integer.toString(failedCount), Float.toString(totalrate));

                        if (mTransferStatusSummaryPageOn && !summaryInfoHandler.hasMessages(MSG_REFRESH_OFFLINE_DOWNLOAD)) {
                            summaryInfoHandler.sendEmptyMessageDelayed(MSG_REFRESH_OFFLINE_DOWNLOAD, 250);
                        }
                    } else {
                        getTransferIncompleteCount(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD);
                    }
                    break;
                case TYPE_SYNC_UPLOAD:
                    if (mSummaryInfoOfflineUpload == null) {
                        mSummaryInfoOfflineUpload = new SummaryInfo(getContext());
                    }
                    if (QCL_NetworkCheck.isAvailable()) {
                        mSummaryInfoOfflineUpload.setSummaryInfo(getContext(), Integer.toString(totalItemCount),
                                Integer.toString(totalTransferredItemCount), Integer.toString(incompleteCount),
                                Integer.toString(failedCount), Float.toString(totalrate));
                        if (mTransferStatusSummaryPageOn && !summaryInfoHandler.hasMessages(MSG_REFRESH_OFFLINE_UPLOAD)) {
                            summaryInfoHandler.sendEmptyMessageDelayed(MSG_REFRESH_OFFLINE_UPLOAD, 250);
                        }
                    } else {
                        getTransferIncompleteCount(TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD);
                    }
                    break;
                default:
                    break;
            }
        }

        // Per-item events are ignored, since the summary only shows aggregate counts.
        @Override
        public void onItemStart(TransferStatusDefineValue.TypeCode typeCode, QCL_FileItem item) {
            // do nothing
        }

        @Override
        public void onItemInserted(TransferStatusDefineValue.TypeCode typeCode) {
            // do nothing
        }

        @Override
        public boolean onItemProgressChanged(TransferStatusDefineValue.TypeCode typeCode, QCL_FileItem item, String speed, int progress,
                                             float elapsed, long fullSize, long time) {
            // do nothing
            return false;
        }

        @Override
        public void onItemStatusChanged(TransferStatusDefineValue.TypeCode typeCode, QCL_FileItem item, int newStatus) {
            // do nothing
        }
    };

    /**
     * Coalesces to at most one pending MSG_REFRESH_AUTO_PHOTO_UPLOAD; unlike the transfer
     * callbacks, it does not check mTransferStatusSummaryPageOn.
     */
    private OnAutoPhotoUploadTransferListener mOnAutoPhotoUploadTransferListener = new OnAutoPhotoUploadTransferListener() {

        @Override
        public void onAutoPhotoUploadTransfer(int uploadingCount, float uploadingSize) {
            DebugLog.log("TransferStatusSummary: onAutoPhotoUploadTransfer");
            if (summaryInfoHandler.hasMessages(MSG_REFRESH_AUTO_PHOTO_UPLOAD)) {
                return;
            }
            summaryInfoHandler.sendEmptyMessageDelayed(MSG_REFRESH_AUTO_PHOTO_UPLOAD, 250);
        }
    };

    /**
     * Posts immediately with no hasMessages check; duplicates that are already queued are removed
     * by the handler after it handles the first one.
     */
    private StatusUpdateListener mStatusUpdateListener = new StatusUpdateListener() {
        @Override
        public void onUpdate(BackgroundTask task) {
            DebugLog.log("TransferStatusSummary: onBackgroundTaskStateChanged");
            summaryInfoHandler.sendEmptyMessage(MSG_REFRESH_BACKGROUND_TASK);
        }
    };

    /**
     * Keeps the host activity and, when the host implements IServer, the server it exposes;
     * otherwise mServer keeps its existing value.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        if (mActivity instanceof IServer) {
            mServer = ((IServer) mActivity).getServer();
        }
        setHasOptionsMenu(true);
    }

    /**
     * Only inflates the layout; the views are looked up later in init, which runs from onStart.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_transfer_status_summary, container, false);
        return mRootView;
    }

    /**
     * init runs before the flag is set, so the row views exist before any transfer callback can
     * schedule a refresh.
     */
    public void onStart() {
        super.onStart();
        init();
        mTransferStatusSummaryPageOn = true;
    }

    /**
     * Seeds the database counts for the three types whose rows show them, then schedules the full
     * refresh. The snapshots are created first because ProcessTask writes into them on completion;
     * the text views it also writes were bound by init in onStart, which runs before onResume.
     */
    public void onResume() {
        super.onResume();
        if (mSummaryInfoOfflineDownload == null) {
            mSummaryInfoOfflineDownload = new SummaryInfo(getContext());
        }
        getTransferIncompleteCount(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD);
        if (mSummaryInfoOfflineUpload == null) {
            mSummaryInfoOfflineUpload = new SummaryInfo(getContext());
        }
        getTransferIncompleteCount(TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD);
        if (mSummaryInfoUpload == null) {
            mSummaryInfoUpload = new SummaryInfo(getContext());
        }
        getTransferIncompleteCount(TransferStatusDefineValue.TypeCode.TYPE_UPLOAD);
        startProcessSummaryInfo(true);
    }

    /**
     * Only stops callbacks from scheduling row refreshes; the listeners stay registered until
     * onDestroy, so the snapshots keep updating while the fragment is stopped.
     */
    public void onStop() {
        super.onStop();
        mTransferStatusSummaryPageOn = false;
    }

    /**
     * Unregisters the listeners and drops every pending message, then interrupts running count
     * jobs with shutdownNow so none of them posts to views that are going away.
     */
    public void onDestroy() {
        super.onDestroy();
        startProcessSummaryInfo(false);
        if (mGetIncompleteCountThreadPool != null) {
            mGetIncompleteCountThreadPool.shutdownNow();
        }
    }

    /**
     * Creates any missing snapshots, binds each row's text views, sets an initial rate of "0KB/s"
     * and attaches click listeners. An exception at any step is only logged, so the views after
     * that point stay null.
     */
    private void init() {
        try {
            if (mSummaryInfoDownload == null) {
                mSummaryInfoDownload = new SummaryInfo(getContext());
            }
            if (mSummaryInfoUpload == null) {
                mSummaryInfoUpload = new SummaryInfo(getContext());
            }
            if (mSummaryInfoOfflineDownload == null) {
                mSummaryInfoOfflineDownload = new SummaryInfo(getContext());
            }
            if (mSummaryInfoOfflineUpload == null) {
                mSummaryInfoOfflineUpload = new SummaryInfo(getContext());
            }
            if (mSummaryInfoAutoPhotoUpload == null) {
                mSummaryInfoAutoPhotoUpload = new SummaryInfo(getContext());
            }

            if (mSummaryInfoBackgroundTask == null) {
                mSummaryInfoBackgroundTask = new SummaryInfo(getContext());
            }

            // Read here because the background task row shows the manager's counts right away, and
            // registerProcessListener needs this reference later.
            mBackgroundTaskManager = BackgroundTaskManager.getInstance();
            mRelativeLayoutSummaryInfo_Upload = mRootView.findViewById(R.id.include_summary_info_upload);
            if (mRelativeLayoutSummaryInfo_Upload != null) {
                mTextViewIncompleteCount_Upload = (TextView) mRelativeLayoutSummaryInfo_Upload
                        .findViewById(R.id.textView_IncompleteCount);
                mTextViewTransferRate_Upload = (TextView) mRelativeLayoutSummaryInfo_Upload
                        .findViewById(R.id.textView_TransferRate);
                if (mTextViewTransferRate_Upload != null) {
                    mTextViewTransferRate_Upload.setText("0KB/s");
                }
                mRelativeLayoutSummaryInfo_Upload.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mActivity, TransferStatusCenterActivity.class);
                        // The detail screen is chosen by intent_center_type: 1 for upload, 2 for
                        // download, 3 for offline upload and 4 for offline download. The server is
                        // passed along with it.
                        intent.putExtra("intent_center_type", 1);
                        intent.putExtra("server", mServer);
                        // FLAG_ACTIVITY_CLEAR_TOP brings an existing instance of the activity in
                        // the task to the front and closes the activities above it, instead of
                        // stacking another copy.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);

                    }

                });
            }

            mRelativeLayoutSummaryInfo_OfflineUpload = mRootView.findViewById(R.id.include_summary_info_offline_upload);
            if (mRelativeLayoutSummaryInfo_OfflineUpload != null) {
                mTextViewIncompleteCount_OfflineUpload = (TextView) mRelativeLayoutSummaryInfo_OfflineUpload
                        .findViewById(R.id.textView_IncompleteCount);
                mTextViewTransferRate_OfflineUpload = (TextView) mRelativeLayoutSummaryInfo_OfflineUpload
                        .findViewById(R.id.textView_TransferRate);
                if (mTextViewTransferRate_OfflineUpload != null) {
                    mTextViewTransferRate_OfflineUpload.setText("0KB/s");
                }
                mRelativeLayoutSummaryInfo_OfflineUpload.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mActivity, TransferStatusCenterActivity.class);
                        intent.putExtra("intent_center_type", 3);
                        intent.putExtra("server", mServer);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);

                    }

                });
            }

            // The download heading and row are hidden, but the row's text views are still bound so
            // refreshDownloadStatus can write to them; this lookup has no null check.
            View listDownload = mRootView.findViewById(R.id.textView_Download);
            listDownload.setVisibility(View.GONE);
            mRelativeLayoutSummaryInfo_Download = mRootView.findViewById(R.id.include_summary_info_download);
            if (mRelativeLayoutSummaryInfo_Download != null) {
                mRelativeLayoutSummaryInfo_Download.setVisibility(View.GONE);
                mTextViewIncompleteCount_Download = (TextView) mRelativeLayoutSummaryInfo_Download
                        .findViewById(R.id.textView_IncompleteCount);
                mTextViewTransferRate_Download = (TextView) mRelativeLayoutSummaryInfo_Download
                        .findViewById(R.id.textView_TransferRate);
                if (mTextViewTransferRate_Download != null) {
                    mTextViewTransferRate_Download.setText("0KB/s");
                }
                mRelativeLayoutSummaryInfo_Download.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mActivity, TransferStatusCenterActivity.class);
                        intent.putExtra("intent_center_type", 2);
                        intent.putExtra("server", mServer);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);

                    }

                });
            }

            mRelativeLayoutSummaryInfo_OfflineDownload = mRootView
                    .findViewById(R.id.include_summary_info_offline_download);
            if (mRelativeLayoutSummaryInfo_OfflineDownload != null) {
                mTextViewIncompleteCount_OfflineDownload = (TextView) mRelativeLayoutSummaryInfo_OfflineDownload
                        .findViewById(R.id.textView_IncompleteCount);
                mTextViewTransferRate_OfflineDownload = (TextView) mRelativeLayoutSummaryInfo_OfflineDownload
                        .findViewById(R.id.textView_TransferRate);
                if (mTextViewTransferRate_OfflineDownload != null) {
                    mTextViewTransferRate_OfflineDownload.setText("0KB/s");
                }
                mRelativeLayoutSummaryInfo_OfflineDownload.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mActivity, TransferStatusCenterActivity.class);
                        intent.putExtra("intent_center_type", 4);
                        intent.putExtra("server", mServer);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);

                    }

                });
            }

            // The auto photo heading and row are hidden, and no count or rate views are bound for
            // them.
            TextView viewAutoPhotoUpload = (TextView) mRootView.findViewById(R.id.textView_Auto_Photo_Upload);
            mRelativeLayoutSummaryInfo_AutoPhotoUpload = mRootView
                    .findViewById(R.id.include_summary_info_auto_photo_upload);
            if (viewAutoPhotoUpload != null) {
                viewAutoPhotoUpload.setVisibility(View.GONE);
            }

            // Unlike the other rows, this container is used without a null check, so a missing
            // view ends init here.
            mRelativeLayoutSummaryInfo_AutoPhotoUpload.setVisibility(View.GONE);

            // Both counts are read straight from BackgroundTaskManager, and the row opens
            // BackgroundTaskListActivity instead of the transfer detail screen.
            mRelativeLayoutSummaryInfo_BackgroundTask = mRootView.findViewById(R.id.include_summary_info_background_task);
            if (mRelativeLayoutSummaryInfo_BackgroundTask != null) {
                mTextViewIncompleteCount_BackgroundTask = (TextView) mRelativeLayoutSummaryInfo_BackgroundTask.findViewById(R.id.textView_IncompleteCount);
                if (mTextViewIncompleteCount_BackgroundTask != null) {
                    mTextViewIncompleteCount_BackgroundTask.setText(String.valueOf(mBackgroundTaskManager.getIncompleteTaskCount()));
                }
                mTextViewRunningCount_BackgroundTask = (TextView) mRelativeLayoutSummaryInfo_BackgroundTask.findViewById(R.id.textView_RunningCount);
                if (mTextViewRunningCount_BackgroundTask != null) {
                    mTextViewRunningCount_BackgroundTask.setText(String.valueOf(mBackgroundTaskManager.getRunningTaskCount()));
                }

                mRelativeLayoutSummaryInfo_BackgroundTask.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mActivity, BackgroundTaskListActivity.class);
                        intent.putExtra("server", mServer);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                });

            }
        } catch (Exception e) {
            DebugLog.log(e);
        }

    }

    /**
     * Queues one database count job for the type. Calls from the listener, onResume and the
     * refresh methods can overlap, and each job writes its own result when it finishes.
     */
    public void getTransferIncompleteCount(TransferStatusDefineValue.TypeCode mTypeCode) {
        if (mGetIncompleteCountThreadPool == null || mGetIncompleteCountThreadPool.isShutdown()) {
            mGetIncompleteCountThreadPool = new QCL_ThreadPool("GetTransferIncompleteCount", true);
        }
        mGetIncompleteCountThreadPool.SubmitJob(System.currentTimeMillis(), 0, new ProcessTask(mTypeCode));
    }

    /**
     * Reads one type's incomplete count on a pool thread and posts the result to the UI thread. It
     * holds the type it was built with.
     */
    private final class ProcessTask extends QCL_ThreadPool.QCL_Job {
        private boolean mCancel = false;
        private TransferStatusDefineValue.TypeCode typeCode;

        public ProcessTask(TransferStatusDefineValue.TypeCode type) {
            typeCode = type;
        }

        public Long call() throws Exception {
            // Cancellation is only checked before the query, so a job that is already running
            // still posts its result.
            if (mCancel) {
                return null;
            }

            // The type is passed as its enum ordinal, so the enum order must match how the
            // transfer database stores the types.
            QCL_QsyncTransferDatabaseManager db = new QCL_QsyncTransferDatabaseManager(mActivity);
            final int itemCount = db.getTransferStatusIncompleteCount(null, this.typeCode.ordinal(),
                    FileListDefineValue.getDoneStatus());
            // The views may only be touched on the UI thread. Only the upload, offline upload and
            // offline download types update a row; any other type falls through to default.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (typeCode) {
                        case TYPE_UPLOAD:
                            mTextViewIncompleteCount_Upload.setText(Integer.toString(itemCount));
                            mSummaryInfoUpload.setSummaryInfo(getContext(), "0", "0", "0", Integer.toString(itemCount),
                                    "0");
                            break;
                        case TYPE_SYNC_UPLOAD:
                            mTextViewIncompleteCount_OfflineUpload.setText(Integer.toString(itemCount));
                            mSummaryInfoOfflineUpload.setSummaryInfo(getContext(), "0", "0", "0", Integer.toString(itemCount),
                                    "0");
                            break;
                        case TYPE_SYNC_DOWNLOAD:
                            mTextViewIncompleteCount_OfflineDownload.setText(Integer.toString(itemCount));
                            mSummaryInfoOfflineDownload.setSummaryInfo(getContext(), "0", "0", "0", Integer.toString(itemCount),
                                    "0");
                            break;
                        default:
                            break;
                    }
                }
            });
            return null;

        }

        public void onThreadStart(long startFrom, int remain, int total) {
        }

        /**
         * mCancel only becomes true when interruption of a running job is allowed, as with
         * shutdownNow in onDestroy.
         */
        public void interrupt(boolean mayInterruptIfRunning) {
            super.interrupt(mayInterruptIfRunning);
            mCancel = mayInterruptIfRunning;
        }
    }

    /**
     * With true, gets the shared TransferManager, creating it for this activity and server if none
     * exists, and schedules MSG_REFRESH_ALL 500 ms later; the listeners are registered when that
     * message is handled. With false, unregisters them and removes every refresh code so no queued
     * refresh runs afterwards.
     */
    private void startProcessSummaryInfo(boolean process) {
        if (process) {
            mTransferManager = TransferManager.getInstance();
            // If no instance exists yet, it is created and read again so the listener can be
            // registered and the per-type refreshes can run.
            if (mTransferManager == null) {
                TransferManager.initialize(mActivity, mServer);
                mTransferManager = TransferManager.getInstance();
            }
            summaryInfoHandler.sendEmptyMessageDelayed(MSG_REFRESH_ALL, 500);
        } else {
            registerProcessListener(false);
            int[] orderPrecedence = {MSG_REFRESH_ALL, MSG_REFRESH_DOWNLOAD, MSG_REFRESH_UPLOAD, MSG_REFRESH_AUTO_PHOTO_UPLOAD, MSG_REFRESH_BACKGROUND_TASK, MSG_REFRESH_OFFLINE_DOWNLOAD, MSG_REFRESH_OFFLINE_UPLOAD};
            for (int i : orderPrecedence) {
                summaryInfoHandler.removeMessages(i);
            }
        }
    }

    /**
     * Both branches pair up: the transfer, auto photo and background task listeners are added or
     * removed together, and the background manager's status updates start or stop with them.
     */
    private void registerProcessListener(boolean register) {
        if (register) {
            if (mTransferManager != null) {
                mTransferManager.setOnTransferStatusListener(mTransferStatusListener, true);
            }
            CommonResource.setOnAutoPhotoUploadTransferListener(mOnAutoPhotoUploadTransferListener, true);
            if (mBackgroundTaskManager != null) {
                mBackgroundTaskManager.setStatusUpdateListener(mStatusUpdateListener, true);
                mBackgroundTaskManager.startUpdateStatus();
            }
        } else {
            if (mTransferManager != null) {
                mTransferManager.setOnTransferStatusListener(mTransferStatusListener, false);
            }
            CommonResource.setOnAutoPhotoUploadTransferListener(mOnAutoPhotoUploadTransferListener, false);
            if (mBackgroundTaskManager != null) {
                mBackgroundTaskManager.setStatusUpdateListener(mStatusUpdateListener, false);
                mBackgroundTaskManager.stopUpdateStatus();
            }
        }
    }

    /**
     * Each transfer refresh needs both the manager and its service; without them the row keeps its
     * last shown values.
     */
    private void refreshDownloadStatus() {
        if (mTransferManager == null) {
            return;
        }
        if (mTransferManager.getTransferService() == null) {
            return;
        }
        // The download row shows the listener's incomplete count directly, while the upload and
        // offline rows query the database again.
        mTextViewIncompleteCount_Download.setText(mSummaryInfoDownload.getIncompleteCount());
        mTextViewTransferRate_Download.setText(mSummaryInfoDownload.getTransferRate());
    }

    private void refreshOfflineDownloadStatus() {
        if (mTransferManager == null) {
            return;
        }
        if (mTransferManager.getTransferService() == null) {
            return;
        }
        // The count arrives later from the database job, while the rate is shown from the snapshot
        // now. For example, a callback at 0 ms schedules this refresh for about 250 ms, and the
        // count appears once the query finishes.
        getTransferIncompleteCount(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD);
        mTextViewTransferRate_OfflineDownload.setText(mSummaryInfoOfflineDownload.getTransferRate());
    }

    private void refreshUploadStatus() {
        if (mTransferManager == null) {
            return;
        }
        if (mTransferManager.getTransferService() == null) {
            return;
        }
        getTransferIncompleteCount(TransferStatusDefineValue.TypeCode.TYPE_UPLOAD);
        mTextViewTransferRate_Upload.setText(mSummaryInfoUpload.getTransferRate());
    }

    private void refreshOfflineUploadStatus() {
        if (mTransferManager == null) {
            return;
        }
        if (mTransferManager.getTransferService() == null) {
            return;
        }
        getTransferIncompleteCount(TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD);
        mTextViewTransferRate_OfflineUpload.setText(mSummaryInfoOfflineUpload.getTransferRate());
    }

    private void refreshAutoPhotoUploadStatus() {
    }

    /**
     * Reads both counts from the manager on each call; the views are null-checked because init may
     * have ended before binding them.
     */
    private void refreshBackgroundTaskStatus() {
        if (mBackgroundTaskManager == null) {
            return;
        }

        if (mTextViewIncompleteCount_BackgroundTask != null) {
            mTextViewIncompleteCount_BackgroundTask.setText(String.valueOf(mBackgroundTaskManager.getIncompleteTaskCount()));
        }

        if (mTextViewRunningCount_BackgroundTask != null) {
            mTextViewRunningCount_BackgroundTask.setText(String.valueOf(mBackgroundTaskManager.getRunningTaskCount()));
        }
    }

    /**
     * Turns the touched view blue on press and back to white on release or move; it returns false
     * so the view's own click handling still runs.
     */
    private View.OnTouchListener layoutTouch = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            DebugLog.log("v: " + v);
            DebugLog.log("event: " + event);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.setBackgroundColor(Color.rgb(12, 127, 171));
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_MOVE:
                    v.setBackgroundColor(Color.rgb(255, 255, 255));
                    break;
            }
            return false;
        }
    };

    @Override
    protected String getFragmentUniqueID() {
        return "TransferStatusSummaryFragment";
    }

    @Override
    protected void onListNotifyDataSetChanged() {

    }

    /**
     * Created without a Looper argument, so it is bound to the looper of the thread that
     * constructs the fragment, and all the refresh methods run on that thread.
     */
    private Handler summaryInfoHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_ALL:
                    // Listeners are registered here, after the 500 ms delay, rather than in
                    // onResume.
                    registerProcessListener(true);
                    refreshDownloadStatus();
                    refreshUploadStatus();
                    refreshAutoPhotoUploadStatus();
                    refreshBackgroundTaskStatus();
                    refreshOfflineDownloadStatus();
                    refreshOfflineUploadStatus();
                    break;
                case MSG_REFRESH_DOWNLOAD:
                    refreshDownloadStatus();
                    break;
                case MSG_REFRESH_UPLOAD:
                    refreshUploadStatus();
                    break;
                case MSG_REFRESH_AUTO_PHOTO_UPLOAD:
                    refreshAutoPhotoUploadStatus();
                    break;
                case MSG_REFRESH_BACKGROUND_TASK:
                    refreshBackgroundTaskStatus();
                    break;
                case MSG_REFRESH_OFFLINE_DOWNLOAD:
                    refreshOfflineDownloadStatus();
                    break;
                case MSG_REFRESH_OFFLINE_UPLOAD:
                    refreshOfflineUploadStatus();
                    break;
            }
            // Drops any queued copies of the same code, so three queued
            // MSG_REFRESH_BACKGROUND_TASK messages cause one refresh instead of three.
            removeMessages(msg.what);
        }
    };

    /**
     * Passes a back key press with a null event to the activity; if that throws a
     * NullPointerException, the activity is finished instead.
     */
    private OnClickListener backEvent = new OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                mActivity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
            } catch (NullPointerException e) {
                mActivity.finish();
            }
        }
    };

    @Override
    protected void onListNotifyChanged(boolean fullCheck) {

    }

}
