/*
 * Runs one queued transfer job against a NAS and records its outcome. call() reads the item's
 * pending action and sends it to one of several places: a remote or local rename, delete, move or
 * mkdir; a config upload; or the general path. The general path picks a download or an upload from
 * the task type or from the sync comparison. Downloads stream through an HttpURLConnection into a
 * temp file, and uploads post a custom multipart entity through an Apache HttpClient. Both can
 * resume on newer firmware, using the temp file's length or a chunked-upload id kept in the
 * transfer database. Most handlers write a numeric status into the shared file item and mirror it
 * into the offline, synced and transfer-status tables and the listeners; call() then logs
 * successes to the update center and notifies observers, or requeues the item after reset().
 */
package com.zendavel.qsync.transferstatus;

import android.content.ContentValues;
import android.content.Context;
import android.media.ExifInterface;
import android.os.StatFs;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.common.DynamicPermissionManager;
import com.zendavel.qsync.common.SystemConfig;
import com.zendavel.qsync.common.util.HttpRequestHelper;
import com.zendavel.qsync.controller.AuthController;
import com.zendavel.qsync.controller.ListController;
import com.zendavel.qsync.controller.NasDaemonTaskState;
import com.zendavel.qsync.filestation.HttpRequestConfig;
import com.zendavel.qsync.nasfilelist.FileUpdateCenterFragment;
import com.zendavel.qsync.nasfilelist.FolderSyncManager.SubmitTaskResult;
import com.zendavel.qsync.nasfilelist.IOnListItemListener;
import com.zendavel.qsync.process.SyncProcessDefineValue.CompareDecision;
import com.zendavel.qsync.transferstatus.SyncFileConflictPolicy.IFileOperation;
import com.zendavel.qsync.transferstatus.TransferStatusDefineValue.ActionTodo;
import com.zendavel.qsync.transferstatus.TransferStatusDefineValue.ProcessCode;
import com.zendavel.qsync.transferstatus.TransferStatusDefineValue.TypeCode;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SessionManagerConfiguration;
import com.lanmetro.common.library.database.QCL_FileUpdateCenterDatabaseManager;
import com.lanmetro.common.library.database.QCL_QsyncTransferDatabaseManager;
import com.lanmetro.common.library.database.QCL_SyncedViewDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.definevalue.QCL_FileTransferPolicy;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.sdcard.QCL_StorageHelper;
import com.lanmetro.common.library.util.QCL_EasySSLSocketFactory;
import com.lanmetro.common.library.util.QCL_FileSizeConvert;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.common.library.util.QCL_PercentageListener;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs one transfer task: download or upload (folder sync / offline), and the
 * delete, rename, move and mkdir actions on the NAS or at local.
 */
public final class TransferExTask extends TransferTask
{
    /**
     * Status values the get_chunked_upload_status reply can carry. getChunkedUploadStatus compares
     * only against GET_CHUNKED_UPLOAD_STATUS_SUCCESS (0), and only then reads the reply's size
     * field as the resume offset.
     */
    private static final int GET_CHUNKED_UPLOAD_STATUS_SUCCESS = 0;
    private static final int GET_CHUNKED_UPLOAD_STATUS_ERR_QBOX_NO_SUCH_USER = -4;
    private static final int GET_CHUNKED_UPLOAD_STATUS_WFM2_FILE_NO_EXIST = 5;

    /**
     * Status values of the start_chunked_upload reply. startChunkedUpload accepts and stores an
     * upload id only when the reply status equals START_CHUNKED_UPLOAD_STATUS_SUCCESS. Any other
     * status is logged and the caller falls back to a plain upload.
     */
    private static final int START_CHUNKED_UPLOAD_STATUS_SUCCESS = 0;
    private static final int START_CHUNKED_UPLOAD_STATUS_ERR_QBOX_NO_SUCH_USER = -4;
    private static final int START_CHUNKED_UPLOAD_STATUS_WFM2_PERMISSION_DENY = 4;
    private static final int START_CHUNKED_UPLOAD_STATUS_WFM2_OPEN_FILE_FAIL = 7;
    /**
     * Static map keyed by server unique id; each value maps a local file name to the name it was
     * given on the NAS by getUploadFileNameProcess. Because it is static, every task instance sees
     * the names already handed out, so two auto-uploaded photos with the same timestamp get
     * distinct suffixes. The three public remove/clear methods below are the only other code that
     * changes it.
     */
    private static HashMap<String, HashMap<String, String>> mUploadedFileNameMap = new HashMap<>();
    private static final int TEN_MB = 10*1024*1024;

    /**
     * The type code decides whether the default path in taskExecute downloads or uploads, and
     * which sync tables and listener variants are used. Everything else (server, item, context,
     * listeners, sync type) must be set through the setters before call() runs.
     */
    public TransferExTask(TypeCode transferTaskTypeCode)
    {
        mActionType = transferTaskTypeCode;
    }

    /**
     * Parses the item's actionTodo string into an ActionTodo, where null means NONE, and runs the
     * matching handler. Afterwards each file action refreshes the status listener and, on success,
     * writes an update-center row. The update side is 1 for NAS-side actions and 2 for local ones.
     * In finally, a normal run maps the ReturnCode to a SubmitTaskResult for the task listener and
     * notifies observers with the TaskResult. A run ended by reset() instead sets status 0, asks
     * to keep the log and hands the task back to the process callback.
     */
    @Override
    public TaskResult call()
    {
        ActionTodo actionTodo = ActionTodo.NONE;
        if(mFileItem.getActionTodo() == null) {
            actionTodo = ActionTodo.NONE;
        }else{
            // valueOf throws IllegalArgumentException for a name that is not an ActionTodo
            // constant. This line sits before the try block, so such an exception leaves call()
            // directly rather than reaching the catch or the finally below.
            actionTodo = ActionTodo.valueOf(mFileItem.getActionTodo());
        }

        TaskResult taskResult = null;
        try
        {
            DebugLog.log(String.format("task call, logId:%s, act:%s, actT:%s, syncT:%s", mQsyncLogId, actionTodo, mActionType, mSyncType));
            switch (actionTodo)
            {
                case RENAME:
                    taskResult = taskExecuteRename();
                    break;
                case RENAME_AT_LOCAL:
                    taskResult = taskExecuteRenameAtLocal();
                    break;
                case DELETE:
                    taskResult = taskExecuteDelete();
                    break;
                case DELETE_AT_LOCAL:
                    taskResult = taskExecuteDeleteAtLocal();
                    break;
                case MOVE:
                    taskResult = taskExecuteMove();
                    break;
                case MOVE_AT_LOCAL:
                    taskResult = taskExecuteMoveAtLocal();
                    break;
                case MKDIR:
                    taskResult = taskExecuteMkDir();
                    break;
                case MKDIR_AT_LOCAL:
                    taskResult = taskExecuteMkDirAtLocal();
                    break;
                // Config uploads skip the parameter, network and skip-existing checks of
                // taskExecute. A session is acquired straight from the shared session manager with
                // a fresh error controller, and actionUploadPure sends the file without touching
                // sync tables or list listeners. A missing server ends the task as
                // INVALID_PARAMETER.
                case UPLOAD_CONFIG:
                    taskResult = new TaskResult();
                    if(mServer != null) {
                        mErrorHandlingContext = new QBW_CommandResultController();
                        mSession = QBW_SessionManager.getSingletonObject().acquireSession(mServer, mErrorHandlingContext);
                        actionUploadPure(mFileItem, taskResult);
                    } else {
                        taskResult.setError(TaskResult.ReturnCode.INVALID_PARAMETER);
                    }
                    break;
                default:
                    taskResult = taskExecute();
                    break;
            }

            // update display and database
            if (actionTodo == ActionTodo.DELETE) {
                setTransferStatusChanged(mActionType, mFileItem);

                // update qsync log database
                if (taskResult.getResultCode() == 1) {
                    int action_display = FileUpdateCenterFragment.LogDisplayAction.FILE_DELETED.ordinal();
                    if (mFileItem.isFolderType())
                        action_display = FileUpdateCenterFragment.LogDisplayAction.FOLDER_DELETED.ordinal();
                    // The fifth argument becomes the update_at column: 1 in the NAS-side branches
                    // and 2 in the local-action branches. insertLogToFileUpdateCenter also uses it
                    // to decide whether a folder's name is taken from the local or the remote
                    // path.
                    insertLogToFileUpdateCenter(mContext, mActionType, mFileItem, mServer, 1, actionTodo, action_display, mSyncType.ordinal());
                }
            } else if (actionTodo == ActionTodo.DELETE_AT_LOCAL) {
                setTransferStatusChanged(mActionType, mFileItem);

                // update qsync log database
                if (taskResult.getResultCode() == 1) {
                    int action_display = FileUpdateCenterFragment.LogDisplayAction.FILE_DELETED.ordinal();
                    if (mFileItem.isFolderType())
                        action_display = FileUpdateCenterFragment.LogDisplayAction.FOLDER_DELETED.ordinal();
                    insertLogToFileUpdateCenter(mContext, mActionType, mFileItem, mServer, 2, actionTodo, action_display, mSyncType.ordinal());
                }
            } else if (actionTodo == ActionTodo.RENAME) {
                setTransferStatusChanged(mActionType, mFileItem);

                // update qsync log database
                if (taskResult.getError() == TaskResult.ReturnCode.SUCCESS) {
                    int action_display = FileUpdateCenterFragment.LogDisplayAction.FILE_RENAMED.ordinal();
                    if (mFileItem.isFolderType())
                        action_display = FileUpdateCenterFragment.LogDisplayAction.FOLDER_RENAMED.ordinal();
                    // Renames log the item at its new location. getNewPathFileItem builds a copy
                    // whose folder paths and name come from the new remote and local paths, so the
                    // row shows the destination name rather than the old one.
                    insertLogToFileUpdateCenter(mContext, mActionType, getNewPathFileItem(mFileItem), mServer, 1, actionTodo, action_display, mSyncType.ordinal());
                }
            } else if (actionTodo == ActionTodo.RENAME_AT_LOCAL) {
                setTransferStatusChanged(mActionType, mFileItem);

                // update qsync log database
                if (taskResult.getError() == TaskResult.ReturnCode.SUCCESS) {
                    int action_display = FileUpdateCenterFragment.LogDisplayAction.FILE_RENAMED.ordinal();
                    if (mFileItem.isFolderType())
                        action_display = FileUpdateCenterFragment.LogDisplayAction.FOLDER_RENAMED.ordinal();
                    insertLogToFileUpdateCenter(mContext, mActionType, getNewPathFileItem(mFileItem), mServer, 2, actionTodo, action_display, mSyncType.ordinal());
                }
            } else if (actionTodo == ActionTodo.MOVE) {
                setTransferStatusChanged(mActionType, mFileItem);

                // update qsync log database
                if (taskResult.getError() == TaskResult.ReturnCode.SUCCESS) {
                    int action_display = FileUpdateCenterFragment.LogDisplayAction.FILE_MOVED.ordinal();
                    if (mFileItem.isFolderType())
                        action_display = FileUpdateCenterFragment.LogDisplayAction.FOLDER_MOVED.ordinal();
                    insertLogToFileUpdateCenter(mContext, mActionType, mFileItem, mServer, 1, actionTodo, action_display, mSyncType.ordinal());
                }
            } else if (actionTodo == ActionTodo.MOVE_AT_LOCAL) {
                setTransferStatusChanged(mActionType, mFileItem);

                // update qsync log database
                if (taskResult.getResultCode() == 1) {
                    int action_display = FileUpdateCenterFragment.LogDisplayAction.FILE_MOVED.ordinal();
                    if (mFileItem.isFolderType())
                        action_display = FileUpdateCenterFragment.LogDisplayAction.FOLDER_MOVED.ordinal();
                    insertLogToFileUpdateCenter(mContext, mActionType, mFileItem, mServer, 2, actionTodo, action_display, mSyncType.ordinal());
                }
            } else if (actionTodo == ActionTodo.MKDIR) {
                setTransferStatusChanged(mActionType, mFileItem);

                // update qsync log database
                if (taskResult.getError() == TaskResult.ReturnCode.SUCCESS) {
                    int action_display = FileUpdateCenterFragment.LogDisplayAction.FILE_ADDED.ordinal();
                    if (mFileItem.isFolderType())
                        action_display = FileUpdateCenterFragment.LogDisplayAction.FOLDER_ADDED.ordinal();
                    insertLogToFileUpdateCenter(mContext, mActionType, mFileItem, mServer, 1, actionTodo, action_display, mSyncType.ordinal());
                }
            } else if (actionTodo == ActionTodo.MKDIR_AT_LOCAL) {
                setTransferStatusChanged(mActionType, mFileItem);

                // update qsync log database
                if (taskResult.getError() == TaskResult.ReturnCode.SUCCESS) {
                    int action_display = FileUpdateCenterFragment.LogDisplayAction.FILE_ADDED.ordinal();
                    if (mFileItem.isFolderType())
                        action_display = FileUpdateCenterFragment.LogDisplayAction.FOLDER_ADDED.ordinal();
                    insertLogToFileUpdateCenter(mContext, mActionType, mFileItem, mServer, 2, actionTodo, action_display, mSyncType.ordinal());
                }
            } else if (actionTodo != ActionTodo.UPLOAD_CONFIG) {
                // Transfer outcomes reach this branch. A result already flagged notifyUI, which
                // actionDownload and actionUpload set, or one that failed with INVALID_PARAMETER,
                // is not pushed to the views again. Otherwise the offline table, the thumbnail
                // listener for folder-sync and offline-browse items, and the transfer-status row
                // are refreshed here.
                if (taskResult != null && !taskResult.isNotifyUI() && taskResult.getError() != TaskResult.ReturnCode.INVALID_PARAMETER) {
                    // update to UI
                    SyncProcessHelper.getInstance(mContext).updateOfflineTableTransferStatus(mContext, mServer, mFileItem);
                    IOnListItemListener listener = SyncFileManager.getInstance(mContext).getOnNasFileListItemListener();
                    if ((mSyncType == TransferTaskParam.SyncType.FOLDER_SYNC || mSyncType == TransferTaskParam.SyncType.OFFLINE_BROWSE) && listener != null) {
                        listener.onListSubThumbnailChanged(mFileItem);
                    }
                    // isNotChange marks sync decisions that transferred nothing: IDENTICAL,
                    // NOT_THING and CONFLICT. Folders are then forced to status 2 and written.
                    // Files with a complete time have their current row written. Files without one
                    // get the previous transfer-status row restored instead of being overwritten
                    // with this run's state.
                    if (taskResult.isNotChange() == true) {
                        if (mFileItem.isFolderType()) {
                            mFileItem.setTransferStatus(2);
                            TransferManager.getInstance().updateTransferStatusToDb(mFileItem, getServer(), mActionType, mSyncType);
                        } else {
                            //For sync, to restore the file status in df database if we skip handling it.
                            if (SyncUtils.isStringNotEmpty(mFileItem.getCompleteTime())) {
                                TransferManager.getInstance().updateTransferStatusToDb(mFileItem, getServer(), mActionType, mSyncType);
                            } else {
                                QCL_QsyncTransferDatabaseManager transferDbManager = new QCL_QsyncTransferDatabaseManager(mContext);
                                transferDbManager.reStorePreviousTransferStatusInfo(
                                        mServer.getUniqueID(),
                                        mServer.getNASUid(),
                                        mServer.getNasUserId(),
                                        mFileItem.getTargetPath(),
                                        mFileItem.getName()
                                );
                            }
                        }
                    } else {
                        TransferManager.getInstance().updateTransferStatusToDb(mFileItem, getServer(), mActionType, mSyncType);
                    }
                    setTransferStatusChanged(mActionType, mFileItem);
                }

                // update qsync log database
                if (taskResult.getError() == TaskResult.ReturnCode.SUCCESS) {
                    // offlineDirection becomes update_at for the log row: 1 for UPLOAD, 2 for
                    // DOWNLOAD, and 0 for any other action such as NONE, which covers tasks whose
                    // direction comes only from the type code.
                    int offlineDirection = 0;
                    if (actionTodo == ActionTodo.UPLOAD) offlineDirection = 1;
                    else if (actionTodo == ActionTodo.DOWNLOAD) offlineDirection = 2;

                    // The default label is FILE_EDITED. Folders get FOLDER_ADDED, and files whose
                    // TaskResult isNew, as set by actionDownload or by the sync UPLOAD decision,
                    // get FILE_ADDED. Rows are written only when something changed.
                    int actionDisplay = FileUpdateCenterFragment.LogDisplayAction.FILE_EDITED.ordinal();
                    if (mFileItem.isFolderType()) {
                        actionDisplay = FileUpdateCenterFragment.LogDisplayAction.FOLDER_ADDED.ordinal();
                    } else if (taskResult.isNew() == true) {
                        actionDisplay = FileUpdateCenterFragment.LogDisplayAction.FILE_ADDED.ordinal();
                    }

                    if (taskResult.isNotChange() == false) {
                        insertLogToFileUpdateCenter(mContext, mActionType, mFileItem, mServer, offlineDirection, actionTodo, actionDisplay, mSyncType.ordinal());
                    }
                }
            }
        }catch(IllegalArgumentException e){
            e.printStackTrace();
        }finally
        {
            // The finally block runs after the dispatch and after any IllegalArgumentException
            // caught above, so exactly one report per call reaches the listener and observers, or,
            // on reset, the process callback.
            TaskResult.ReturnCode result = taskResult.getError();
            if (!mReset)
            {
                // A failure is rewritten as FAILED_NETWORK_NOT_AVAILABLE when mForce3GTransfer is
                // set or the network check with the user's settings fails.
                // parseTaskResultToSubmitResult turns that into SUBMIT_ERR_KEEP_LOG, so the
                // pending log entry survives for a later retry instead of being dropped.
                if (result != TaskResult.ReturnCode.SUCCESS) {
                    if (mForce3GTransfer || (SyncUtils.isNetworkAvailableWithSetting(mContext) == false)) {
                        result = TaskResult.ReturnCode.FAILED_NETWORK_NOT_AVAILABLE;
                    }
                } else if (actionTodo == ActionTodo.RENAME ||
                        actionTodo == ActionTodo.RENAME_AT_LOCAL ||
                        actionTodo == ActionTodo.MOVE ||
                        actionTodo == ActionTodo.MOVE_AT_LOCAL
                        ) {
                    // For successful renames and moves the offline table is updated for the new
                    // location. A copy with the new paths gets status 2 and the actual local
                    // modification time, plus the length as size (0 for a directory). When nothing
                    // exists at the new local path, the time is set to an empty string.
                    QCL_FileItem newFileItem = getNewPathFileItem(mFileItem);
                    newFileItem.setTransferStatus(2);
                    final QCL_File file = new QCL_File(mContext, newFileItem.getDownloadDestPath() + newFileItem.getName());
                    if (file.exists()) {
                        newFileItem.setLocalLastModifyTime(String.valueOf(file.lastModified()));
                        newFileItem.setSize(file.isDirectory() ? "0" : String.valueOf(file.length()));
                    } else {
                        newFileItem.setLocalLastModifyTime("");
                    }

                    SyncProcessHelper.getInstance(mContext).updateOfflineTableTransferStatus(mContext, mServer, newFileItem, newFileItem.getLocalLastModifyTime());
                } else {
                    SyncProcessHelper.getInstance(mContext).updateOfflineTableTransferStatus(mContext, mServer, mFileItem);
                }

                SubmitTaskResult submitResult = parseTaskResultToSubmitResult(result);

                // Listener completion is skipped once the task was cancelled, so a cancelled task
                // reports nothing through onTaskComplete here. The caller that cancelled is
                // expected to handle the log entry itself.
                if (mTransferTaskListener != null && !mCancel) {
                    mTransferTaskListener.onTaskComplete(mFileItem, mQsyncLogId, submitResult);
                }

                // java.util.Observable only calls observers after setChanged, so this order is
                // required. The TaskResult handed to them carries the file item as updated by the
                // handler.
                setChanged();
                taskResult.setFileItem(mFileItem);
                notifyObservers(taskResult);
            } else {
                // Reset path: both flags are cleared so the same task object can run again, and
                // the item returns to status 0 with SUBMIT_ERR_KEEP_LOG. The status row is
                // written, and the process callback is told about the reset and asked to notify
                // the task manager.
                mReset = false;
                mCancel = false;
                mFileItem.setTransferStatus(0);
                SubmitTaskResult submitResult = SubmitTaskResult.SUBMIT_ERR_KEEP_LOG;
                if (mTransferTaskListener != null) {
                    mTransferTaskListener.onTaskComplete(mFileItem, mQsyncLogId, submitResult);
                }
                TransferManager.getInstance().updateTransferStatusToDb(mFileItem, mServer, mActionType, mSyncType);
                if (mTransferProcessCallback != null) {
                    mTransferProcessCallback.onResetCurrentTask(this, mFileItem);
                    mTransferProcessCallback.notifyTaskManager();
                }
            }
        }

        return taskResult;
    }

    public void setTransferProcessCallback(TransferProcess.TransferProcessCallback TransferProcessCallback)
    {
        mTransferProcessCallback = TransferProcessCallback;
    }

    /**
     * Reports SUBMIT_ERR_DROP_LOG to the task listener for every task type except
     * TYPE_SYNC_DOWNLOAD and TYPE_SYNC_UPLOAD; for those two it does nothing.
     */
    protected void forceRemoveQsyncLogItem() {
        if( mActionType != TypeCode.TYPE_SYNC_DOWNLOAD &&
            mActionType != TypeCode.TYPE_SYNC_UPLOAD
        ) {
            if (mTransferTaskListener != null) {
                mTransferTaskListener.onTaskComplete(mFileItem, mQsyncLogId, SubmitTaskResult.SUBMIT_ERR_DROP_LOG);
            }
        }
    }

    /**
     * Only FAILED_NETWORK_NOT_AVAILABLE and FAILED_NO_SYSTEM_PERMISSION keep the log entry. Every
     * other code, including FAILED, CANCELED and SKIPPED, maps to SUBMIT_OK.
     */
    private SubmitTaskResult parseTaskResultToSubmitResult(TaskResult.ReturnCode result)
    {
        SubmitTaskResult submitResult = SubmitTaskResult.SUBMIT_OK;

        switch (result)
        {
            case FAILED_NETWORK_NOT_AVAILABLE:
            case FAILED_NO_SYSTEM_PERMISSION:
                submitResult = SubmitTaskResult.SUBMIT_ERR_KEEP_LOG;
                break;
        }
        return submitResult;
    }

    /**
     * General transfer path. After null checks and the Wi-Fi-only rule, it refreshes the server
     * record, acquires a session and applies the skip-existing policy. It then optionally copies
     * or moves a local file into a sync folder, runs the sync comparison for sync task types, and
     * falls through to a plain download or upload chosen by mActionType. Any exception becomes
     * EXCEPTION_THROWN with the exception attached. The HTTP client's connection manager is shut
     * down in every case.
     */
    private TaskResult taskExecute()
    {
        mCancel = false;
        DebugLog.log("+++++ TransferTask.call, flagAddAt:" + flagAddAt);
        TaskResult result = new TaskResult();
        mErrorHandlingContext = new QBW_CommandResultController();
        setAverageSpeed(0);
        // Connection handles are cleared at the start so cancel() does not disconnect or abort
        // objects left over from an earlier run of this task.
        mHttpUrlConnection = null;
        mHttpClient = null;
        mHttpPost = null;

        try {
            if (mFileItem == null)
            {
                DebugLog.log("mFileItem == null");
                result.setError(TaskResult.ReturnCode.INVALID_PARAMETER);
                return result;
            }
            if (mServer == null)
            {
                DebugLog.log("mServer == null");
                mFileItem.setTransferStatus(3);
                result.setError(TaskResult.ReturnCode.INVALID_PARAMETER);
                return result;
            }
            if (mContext == null)
            {
                DebugLog.log("mContext == null");
                mFileItem.setTransferStatus(3);
                result.setError(TaskResult.ReturnCode.INVALID_PARAMETER);
                return result;
            }

            // Wi-Fi-only rule: the task is rejected when it is not forced, a network is up but is
            // not Wi-Fi, the shared preference wifi_only is 1, and this task's network policy is
            // 1. The item gets status 7 and the task listener's onTaskRejected is called before
            // returning.
            if (!mForce3GTransfer && QCL_NetworkCheck.isAvailable()
                    && QCL_NetworkCheck.getConnectiveType() != QCL_NetworkCheck.CONNECTIVE_TYPE_WIFI
                    && mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getInt("wifi_only", 0) == 1
                    && mNetworkPolicy == 1)
            {
                mFileItem.setTransferStatus(7);
                result.setError(TaskResult.ReturnCode.FAILED_WIFI_ONLY);
                mTransferTaskListener.onTaskRejected(mFileItem, mQsyncLogId);
                return result;
            }

            if (mForce3GTransfer || SyncUtils.isNetworkAvailableWithSetting(mContext))
            {
                result.setFileItem(mFileItem);

                // For downloads the expected length is primed from the item's size string, so
                // progress has a denominator before the connection reports Content-Length.
                // Long.parseLong throws on a non-numeric size, and the outer catch turns that into
                // EXCEPTION_THROWN.
                if ((mActionType == TypeCode.TYPE_SYNC_DOWNLOAD || mActionType == TypeCode.TYPE_DOWNLOAD) &&
                    mFileItem.getSize() != null && !mFileItem.getSize().equals(""))
                {
                    mTotalFileLengthInBytes = Long.parseLong(mFileItem.getSize());
                }

                // Upload types need both a local source path and a NAS target path. Every other
                // type passes this check unconditionally because the || binds looser than the &&.
                // An upload missing either path ends with status 3 and INVALID_PARAMETER.
                if ((mActionType != TypeCode.TYPE_SYNC_UPLOAD && mActionType != TypeCode.TYPE_UPLOAD && mActionType != TypeCode.TYPE_AUTO_UPLOAD) ||
                        mFileItem.getPath().length() > 0 && mFileItem.getTargetPath().length() > 0)
                {

                    DebugLog.log("mServer.getUniqueID(): " + mServer.getUniqueID());

                    // The stored monitor server for this id and sync type is preferred over the
                    // one given to the task, falling back to mServer when none is stored. If the
                    // stored record does not remember the password ("1" means it does), the task's
                    // password is copied in.
                    QBW_ServerController serverController = new QBW_ServerController(mContext);
                    QCL_Server server = serverController.getMonitorServer(mServer.getUniqueID(), mSyncType.ordinal());
                    if( server == null ){
                        DebugLog.log("server is null!!!");
                        server = mServer;
                    }

                    if(server.getDoRememberPassword().equals("1") == false){
                        server.setPassword(mServer.getPassword());
                    }
                    // A copy is kept so that setting the SSL pass flag and clearing the connect
                    // list affect only this task's record, not the one returned by the server
                    // controller.
                    mServer = new QCL_Server(server);
                    if( mIsSSLCertificatePass ||
                            mServer.isHasSSLLoginPass() ){
                        mServer.setSslCertificatePass(true);
                    }
                    mServer.cleanAlreadyConnectList();


                    // The session manager is a process-wide singleton. The first task to get here
                    // configures it with the app's authentication controller, no login status
                    // listener and redirect support enabled.
                    if (!QBW_SessionManager.getSingletonObject().isInited()) {
                        //only called once
                        QBW_SessionManagerConfiguration.Builder builder = new QBW_SessionManagerConfiguration.Builder(mContext);
                        builder.setAuthenticationAPI(new AuthController(mContext));
                        builder.seLoginStatusListener(null).setSupportRedirect(true);
                        QBW_SessionManager.getSingletonObject().init(builder.build());
                    }

                    // mGetCloudLinkInfo is true only after retry() and asks the session manager to
                    // fetch cloud link info again. It is cleared right away, so later runs of this
                    // task do not request it again.
                    mSession = QBW_SessionManager.getSingletonObject().acquireSession(mServer, mGetCloudLinkInfo, mErrorHandlingContext);
                    mGetCloudLinkInfo = false;

                    // A session is used only if it exists, has a non-empty sid and the controller
                    // reports error code 0. Otherwise, unless cancelled, error 3 gives status 9
                    // with AUTHENTICATION_FAILED, 41 gives status 12 with FAILED_SSLCERTIFICATE,
                    // and anything else gives status 3 with FAILED.
                    if (mSession != null && mSession.getSid().length() > 0 && mErrorHandlingContext.getErrorCode()==0)
                    {
                        SyncProcessHelper syncProcessHelper = SyncProcessHelper.getInstance(mContext);
                        // Skip-existing policy, applied only to non-sync tasks. A download is
                        // skipped when the local destination file already exists, and an upload
                        // when getNasFileInfo reports status 3 for its NAS path. Both end as
                        // SKIPPED with item status 6 and no transfer.
                        if (mActionType != TypeCode.TYPE_SYNC_DOWNLOAD && mActionType != TypeCode.TYPE_SYNC_UPLOAD &&
                                mOverwritePolicy == QCL_FileTransferPolicy.OVERWRITE_RULE_SKIP_EXISTING)
                        {
                            if (mActionTodo == ActionTodo.DOWNLOAD)
                            {
                                final File file =
                                        new File(mFileItem.getDownloadDestPath() + mFileItem.getName());
                                if (file.exists())
                                {
                                    mFileItem.setTransferStatus(6);
                                    result.setError(TaskResult.ReturnCode.SKIPPED);
                                    return result;
                                }
                            }
                            else if (mActionTodo == ActionTodo.UPLOAD)
                            {
                                int[] nasStatus = new int[1];
                                if (mErrorHandlingContext != null)
                                {
                                    mErrorHandlingContext.reset();
                                }
                                syncProcessHelper.getNasFileInfo(mFileItem, mSession, nasStatus, mErrorHandlingContext);
                                if (nasStatus[0] == 3)
                                {
                                    mFileItem.setTransferStatus(6);
                                    result.setError(TaskResult.ReturnCode.SKIPPED);
                                    return result;
                                }
                            }
                        }

                        // copy to folder sync
                        if (mCopyMoveToFolderSyncFolder != null &&
                            mCopyMoveToFolderSyncFolder != ActionTodo.NONE)
                        {
                            // Copy or move into a sync folder: the file at the item's path is
                            // copied or moved to destination folder plus name without triggering
                            // the file watcher. On success, its local modification time is written
                            // into the synced, offline-info and transfer-status tables. The type
                            // switch further down still runs afterwards.
                            boolean result_copy = false;
                            String path = "";
                            if (mCopyMoveToFolderSyncFolder == ActionTodo.COPY_AT_LOCAL) {
                                path = mFileItem.getDownloadDestPath() + mFileItem.getName();
                                result_copy = SyncFileManager.getInstance(mContext).notTriggerEventCopy(mFileItem.getPath(), path, false);

                            } else if (mCopyMoveToFolderSyncFolder == ActionTodo.MOVE_AT_LOCAL) {
                                path = mFileItem.getDownloadDestPath() + mFileItem.getName();
                                result_copy = SyncFileManager.getInstance(mContext).notTriggerEventMove(mFileItem.getPath(), path, false);
                            }

                            // With neither COPY_AT_LOCAL nor MOVE_AT_LOCAL selected, path stays
                            // empty, so the existence check fails and only the log line is
                            // written.
                            final QCL_File file = new QCL_File(mContext, path);
                            if (result_copy && file.exists()) {
                                String lastModifyTime = String.valueOf(file.lastModified());
                                mFileItem.setLocalLastModifyTime(lastModifyTime);
                                // if destination folder is sync folder, then update sync table.
                                syncProcessHelper.updateTableTimeAndSize(mContext, TransferTaskDatabaseManager.DATABASE_TYPE_SYNCED, server, mFileItem, mFileItem.getLocalLastModifyTime(), mSyncType, mActionType);
                                syncProcessHelper.updateTableTimeAndSize(mContext, TransferTaskDatabaseManager.DATABASE_TYPE_OFFLINE_FILE_INFO, server, mFileItem, mFileItem.getLocalLastModifyTime(), mSyncType, mActionType);
                                syncProcessHelper.updateTableTimeAndSize(mContext, TransferTaskDatabaseManager.DATABASE_TYPE_TRANSFER_STATUS, server, mFileItem, mFileItem.getLocalLastModifyTime(), mSyncType, mActionType);
                            } else {
                                DebugLog.log("171024 - result:" + result_copy + ",exist:" + file.exists());
                            }
                        }
                        else if (mActionType == TypeCode.TYPE_SYNC_DOWNLOAD ||
                                 mActionType == TypeCode.TYPE_SYNC_UPLOAD )
                        {
                            // Single-element arrays act as out-parameters: syncProcess fills the
                            // synced-view record and the NAS-new flag, and returns the comparison
                            // decision that the switch below acts on.
                            QCL_FileItem syncedViewItem[] = new QCL_FileItem[1];
                            Boolean isNasNew[] = new Boolean[1];
                            CompareDecision decision = syncProcessHelper.syncProcess(mFileItem, mSession, syncedViewItem, isNasNew);
                            DebugLog.log(String.format("[SYNC] - decision:%s, rPath:%s", decision, mFileItem.getTargetPath() + mFileItem.getName()));
                            // The synced-view size replaces the item's size only when the item
                            // already has a non-empty size, so items without a size stay without
                            // one.
                            if (syncedViewItem[0] != null) {
                                if (SyncUtils.isStringNotEmpty(mFileItem.getSize())) {
                                    mFileItem.setSize(syncedViewItem[0].getSize());
                                }
                            }
                            // Decisions that finish the task return directly and skip the type
                            // switch below. Only decisions not listed here reach the default case
                            // and fall through to a plain transfer by mActionType.
                            switch (decision)
                            {
                                // DOWNLOAD_FORCE passes the synced-view record as NAS info, with
                                // isNasNew as isNasInfoReady. When that flag is false,
                                // actionDownload does not download and marks the item as missing
                                // on the NAS.
                                case DOWNLOAD_FORCE:
                                    actionDownload(mFileItem, syncedViewItem[0], isNasNew[0], result, true, false);
                                    return result;
                                case UPLOAD:
                                    // The result is marked new when the NAS-new flag is false. The
                                    // local modification time is sent with the upload only for
                                    // TYPE_SYNC_UPLOAD tasks.
                                    result.setNew(!isNasNew[0]);
                                    boolean isSyncUpload = false;
                                    if (mActionType == TypeCode.TYPE_SYNC_UPLOAD) {
                                        isSyncUpload = true;
                                    }
                                    actionUpload(mFileItem, result, isSyncUpload, false);
                                    return result;
                                case UPDATE_SYNCED_VIEW:
                                    // Only the synced-view record is refreshed; an item still in
                                    // status 1 or 4 is set to 2. The task reports SUCCESS without
                                    // any transfer.
                                    syncProcessHelper.updateSyncedViewInfo(mFileItem, mSession.getServer());
                                    if (mFileItem.getTransferStatus() == 1
                                            || mFileItem.getTransferStatus() == 4) {
                                        mFileItem.setTransferStatus(2);
                                    }
                                    result.setError(TaskResult.ReturnCode.SUCCESS);
                                    return result;
                                case DELETE_SYNCED_VIEW:
                                {
                                    // The synced-view row for this server, NAS user, target path
                                    // and name is deleted. The database is closed in finally even
                                    // if delete throws, and the exception is only logged.
                                    QCL_SyncedViewDatabaseManager syncedViewdbManager = new QCL_SyncedViewDatabaseManager(mContext);
                                    try
                                    {
                                        syncedViewdbManager.delete(server.getUniqueID(), server.getNASUid(), server.getNasUserId(), mFileItem.getTargetPath(), mFileItem.getName());
                                    }
                                    catch (Exception e)
                                    {
                                        DebugLog.log(e);
                                    }
                                    finally
                                    {
                                        syncedViewdbManager.close();
                                    }
                                    return result;
                                }
                                case DELETE_LOCAL_FILE:
                                    return taskExecuteDeleteAtLocal();
                                case DELETE_NAS_FILE:
                                    return taskExecuteDelete();
                                case RENAME:
                                    return taskExecuteRename();
                                case RENAME_LOCAL:
                                    return taskExecuteRenameAtLocal();
                                case CONFLICT:
                                {
                                    // Conflict: a non-folder item whose local file still exists
                                    // takes its current length as size. It is then handed, as a
                                    // copy, to SyncFileConflictPolicy with mIFileOperation,
                                    // through which the policy can run a download or upload on
                                    // this task. The task itself reports SUCCESS with notChange,
                                    // so call() writes no update-center row for it.
                                    mFileItem.setServerUniqueId(mServer.getUniqueID());
                                    boolean isFolder = CommonResource.isFolderType(mFileItem.getType());
                                    if (!isFolder) {
                                        final String localPath = mFileItem.getDownloadDestPath() + mFileItem.getName();
                                        final QCL_File localFile = new QCL_File(mContext, localPath);
                                        if (localFile.exists()) {
                                            mFileItem.setSize(String.valueOf(localFile.length()));
                                            SyncFileConflictPolicy.getInstance(mContext).handleConflict(this, 0, mSession, new QCL_FileItem(mFileItem), mActionType, mSyncType, result, mIFileOperation);
                                        }
                                    }
                                    mFileItem.setTransferStatus(2);
                                    result.setError(TaskResult.ReturnCode.SUCCESS);
                                    result.setNotChange(true);
                                    return result;
                                }
                                case IDENTICAL:
                                case NOT_THING:
                                    // No transfer is needed. notChange makes call() restore or
                                    // keep the transfer-status row rather than record a new
                                    // transfer.
                                    mFileItem.setTransferStatus(2);
                                    result.setError(TaskResult.ReturnCode.SUCCESS);
                                    result.setNotChange(true);
                                    return result;
                                default:
                                    break;
                            }
                        }

                        // Plain transfer chosen by task type. The sync variants pass true for
                        // keepTransferFailedFile and isSendLastMTime. TYPE_UNKNOW fails with
                        // status 3. The copy/move branch and unlisted sync decisions also land
                        // here.
                        switch (mActionType)
                        {
                            case TYPE_DOWNLOAD:
                                actionDownload(mFileItem, null, false, result, false, false);
                                break;
                            case TYPE_SYNC_DOWNLOAD: {
                                actionDownload(mFileItem, null, false, result, true, false);
                                break;
                            }
                            case TYPE_UPLOAD:
                            case TYPE_AUTO_UPLOAD:
                                actionUpload(mFileItem, result, false, false);
                                break;
                            case TYPE_SYNC_UPLOAD:
                                actionUpload(mFileItem, result, true, false);
                                break;
                            case TYPE_UNKNOW:
                                mFileItem.setTransferStatus(3);
                                result.setError(TaskResult.ReturnCode.FAILED);
                                break;
                        }
                    }
                    else
                    {
                        if (!mCancel)
                        {
                            if (mErrorHandlingContext.getErrorCode() == 3)
                            {
                                mFileItem.setTransferStatus(9);
                                result.setError(TaskResult.ReturnCode.AUTHENTICATION_FAILED);
                            }
                            else if(mErrorHandlingContext.getErrorCode() == 41)
                            {
                                mFileItem.setTransferStatus(12);
                                result.setError(TaskResult.ReturnCode.FAILED_SSLCERTIFICATE);
                            }
                            else
                            {
                                mFileItem.setTransferStatus(3);
                                result.setError(TaskResult.ReturnCode.FAILED);
                            }
                        }
                    }
                }
                else
                {
                    mFileItem.setTransferStatus(3);
                    result.setError(TaskResult.ReturnCode.INVALID_PARAMETER);
                }
            }
            else
            {
                mFileItem.setTransferStatus(3);
                result.setError(TaskResult.ReturnCode.FAILED_NETWORK_NOT_AVAILABLE);
            }
        }
        catch (Exception e)
        {
            // Any exception from the steps above ends as EXCEPTION_THROWN with the exception
            // attached. The item's status is left as it was last set before the throw.
            DebugLog.log(e);
            result.setError(TaskResult.ReturnCode.EXCEPTION_THROWN);
            result.setException(e);
        }
        finally
        {
            // The upload methods also shut the client down themselves; this covers early returns
            // and exceptions. deinitHttpClient does nothing when no connection manager exists.
            deinitHttpClient();
            mHttpUrlConnection = null;
        }

        return result;
    }

    /**
     * Deletes the item on the NAS through SyncFileManager and maps the daemon status. 1 and 7
     * become DONE_DELETE and 5 becomes DONE_TARGET_FILE_NOT_EXIST, all with SUCCESS; any other
     * status gives FAIL_DELETE and FAILED. The raw status is stored as the result code so call()
     * can log only code 1. Exceptions become EXCEPTION_THROWN.
     */
    private TaskResult taskExecuteDelete() {
        mCancel = false;
        TaskResult taskResult = new TaskResult();
        taskResult.setFileItem(mFileItem);
        QBW_CommandResultController errorHandlingContext = new QBW_CommandResultController();

        try {
            SyncFileManager syncFileManager = SyncFileManager.getInstance(mContext);
            NasDaemonTaskState result = syncFileManager.deleteFolderSyncFile(mServer, mFileItem, mSyncType);
            DebugLog.log("[SYNC] - taskExecuteDelete, flag:" + flagAddAt + ", dir:" + mFileItem.getTargetPath() + ", name:" + mFileItem.getName() + ", status:" + result.getStatus());

            taskResult.setResultCode(result.getStatus());
            // For codes 5 and 7 the item's row in the transfer database is deleted. For code 1 and
            // for failures the row is kept and the new status is written into it instead.
            boolean updateDatabase = true;
            switch( result.getStatus() ){
                case 1:
                    updateDatabase = false;
                    mCancel = false;
                    mFileItem.setCompleteTime(QCL_HelperUtil.getUTCDateTimeNow());
                    mFileItem.setTransferStatus(FileListDefineValue.DONE_DELETE);
                    taskResult.setError(TaskResult.ReturnCode.SUCCESS);
                    break;
                // Status 25 is recorded as result code 7 and then falls through into the 7 case,
                // so both are handled the same way.
                case 25:
                    taskResult.setResultCode(7);
                case 7:
                    mCancel = false;
                    mFileItem.setCompleteTime(QCL_HelperUtil.getUTCDateTimeNow());
                    mFileItem.setTransferStatus(FileListDefineValue.DONE_DELETE);
                    taskResult.setError(TaskResult.ReturnCode.SUCCESS);
                    break;
                case 5:
                    mCancel = false;
                    mFileItem.setCompleteTime(QCL_HelperUtil.getUTCDateTimeNow());
                    mFileItem.setTransferStatus(FileListDefineValue.DONE_TARGET_FILE_NOT_EXIST);
                    taskResult.setError(TaskResult.ReturnCode.SUCCESS);
                    break;
                default:
                    updateDatabase = false;
                    mFileItem.setTransferStatus(FileListDefineValue.FAIL_DELETE);
                    taskResult.setError(TaskResult.ReturnCode.FAILED);
                    break;
            }

            if( updateDatabase ) {
                QCL_QsyncTransferDatabaseManager qsyncTransferDbManager = new QCL_QsyncTransferDatabaseManager(mContext);
                qsyncTransferDbManager.delete(mServer.getNASUid(),
                        mServer.getNasUserId(),
                        mFileItem.getTargetPath(),
                        mFileItem.getName()
                );
            }
            else{
                QCL_FileItem fileItem = mFileItem;
                // For STOP_SYNC the status is written under a target path cut at its last dot,
                // e.g. "/share/a.b" becomes "/share/a". A copy of the item is used, so mFileItem
                // keeps its own target path.
                if(mSyncType == TransferTaskParam.SyncType.STOP_SYNC) {
                    String rawPath = mFileItem.getTargetPath();
                    String newPath = rawPath.substring(0, rawPath.lastIndexOf("."));
                    QCL_FileItem item = new QCL_FileItem(mFileItem);
                    item.setTargetPath(newPath);
                    fileItem = item;
                }
                TransferManager.getInstance().updateTransferStatusToDb(fileItem, getServer(), mActionType, mSyncType);
            }
        } catch (Exception e) {
            DebugLog.log(e);
            taskResult.setError(TaskResult.ReturnCode.EXCEPTION_THROWN);
            taskResult.setException(e);
        }

        return taskResult;
    }

    /**
     * Deletes the local copy after the storage permission check. deleteForLocal returning 1 gives
     * DONE_DELETE and 5 gives DONE_TARGET_FILE_NOT_EXIST, both SUCCESS, while -3 gives
     * FAIL_DELETE. Other values set no error on the result. The status row is written whenever the
     * call returns; exceptions are only printed.
     */
    private TaskResult taskExecuteDeleteAtLocal() {
        mCancel = false;
        TaskResult taskResult = new TaskResult();
        taskResult.setFileItem(mFileItem);
        mErrorHandlingContext = new QBW_CommandResultController();

        if (!isTaskHasStoragePermission(taskResult)) {
            return taskResult;
        }

        try {
            SyncFileManager syncFileManager = SyncFileManager.getInstance(mContext);
            int result = syncFileManager.deleteForLocal(mFileItem, mServer);
            DebugLog.log(String.format("[SYNC] - taskExecuteDeleteAtLocal, flag:%s, dir:%s, name:%s, status:%s", flagAddAt, mFileItem.getTargetPath(), mFileItem.getName(), result));

            taskResult.setResultCode(result);
            switch( result ){
                case -3:
                    mFileItem.setTransferStatus(FileListDefineValue.FAIL_DELETE);
                    taskResult.setError(TaskResult.ReturnCode.FAILED);
                    break;
                case 5:
                    mCancel = false;
                    mFileItem.setCompleteTime(QCL_HelperUtil.getUTCDateTimeNow());
                    mFileItem.setTransferStatus(FileListDefineValue.DONE_TARGET_FILE_NOT_EXIST);
                    taskResult.setError(TaskResult.ReturnCode.SUCCESS);
                    break;
                case 1:
                    mCancel = false;
                    mFileItem.setCompleteTime(QCL_HelperUtil.getUTCDateTimeNow());
                    mFileItem.setTransferStatus(FileListDefineValue.DONE_DELETE);
                    taskResult.setError(TaskResult.ReturnCode.SUCCESS);
                    break;
            }
            TransferManager.getInstance().updateTransferStatusToDb(mFileItem, getServer(), mActionType, mSyncType);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return taskResult;
    }

    /**
     * Moves the item on the NAS. SUBMIT_OK and SUBMIT_ERR_DROP_LOG both count as DONE_MOVE with
     * SUCCESS, but the drop-log case returns before the status row is written. Any other result
     * gives FAIL_MOVE. The move call sits outside the try, so an exception from it leaves this
     * method.
     */
    private TaskResult taskExecuteMove() {
        mCancel = false;
        TaskResult taskResult = new TaskResult();
        taskResult.setFileItem(mFileItem);
        mErrorHandlingContext = new QBW_CommandResultController();

        SubmitTaskResult result;

        SyncFileManager syncFileManager = SyncFileManager.getInstance(mContext);
        result = syncFileManager.moveFolderSyncFile(mFileItem, mServer, mQsyncLogId, mSyncType);

        try {
            String oldPath = SyncUtils.formatPath(mFileItem.isFolderType(), mFileItem.getTargetPath(), mFileItem.getName());
            DebugLog.log(String.format("[SYNC] - taskExecuteMove, flag:%s, result:%s, oldPath:%s, newPath:%s", flagAddAt, result, oldPath, mFileItem.getNewRemotePath()));

            taskResult.setError(TaskResult.ReturnCode.SUCCESS);
            if (result == SubmitTaskResult.SUBMIT_OK) {
                mFileItem.setCompleteTime(QCL_HelperUtil.getUTCDateTimeNow());
                mFileItem.setTransferStatus(FileListDefineValue.DONE_MOVE);
                taskResult.setError(TaskResult.ReturnCode.SUCCESS);
            } else if (result == SubmitTaskResult.SUBMIT_ERR_DROP_LOG) {
                mFileItem.setCompleteTime(QCL_HelperUtil.getUTCDateTimeNow());
                mFileItem.setTransferStatus(FileListDefineValue.DONE_MOVE);
                taskResult.setError(TaskResult.ReturnCode.SUCCESS);
                return taskResult;
            } else {
                mFileItem.setTransferStatus(FileListDefineValue.FAIL_MOVE);
                taskResult.setError(TaskResult.ReturnCode.FAILED);
            }
            TransferManager.getInstance().updateTransferStatusToDb(mFileItem, getServer(), mActionType, mSyncType);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return taskResult;
    }

    /**
     * Creates the folder on the NAS. An item with an empty local destination but a non-empty
     * target path is marked DONE_MKDIR with SUCCESS and no request. After a successful create for
     * a sync upload, the local folder's actual modification time is written into the synced,
     * offline-info and transfer-status tables.
     */
    private TaskResult taskExecuteMkDir() {
        mCancel = false;
        TaskResult taskResult = new TaskResult();
        taskResult.setFileItem(mFileItem);
        mErrorHandlingContext = new QBW_CommandResultController();
        // getServer builds a new QCL_Server from mServer, so this method works on its own instance
        // for SyncFileManager and the tables.
        QCL_Server server = getServer();
        try {
            // DownloadDestPath is empty: nothing to create
            if(mFileItem != null && !SyncUtils.isStringNotEmpty(mFileItem.getDownloadDestPath()) && SyncUtils.isStringNotEmpty(mFileItem.getTargetPath()) ){
                mFileItem.setTransferStatus(FileListDefineValue.DONE_MKDIR);
                taskResult.setError(TaskResult.ReturnCode.SUCCESS);
                TransferManager.getInstance().updateTransferStatusToDb(mFileItem, server, mActionType, mSyncType);
            }else {
                SyncFileManager syncFileManager = SyncFileManager.getInstance(mContext);
                boolean result = syncFileManager.mkdirForRemote(mFileItem, server);
                DebugLog.log(String.format("[SYNC] - taskExecuteMkDir, flag:%s, result:%s, path:%s", flagAddAt, result, mFileItem.getDownloadDestPath()));

                if (result) {
                    mCancel = false;
                    mFileItem.setCompleteTime(QCL_HelperUtil.getUTCDateTimeNow());
                    mFileItem.setTransferStatus(FileListDefineValue.DONE_MKDIR);

                    SyncProcessHelper syncProcessHelper = SyncProcessHelper.getInstance(mContext);
                    QCL_FileItem unSyncedItem = syncProcessHelper.getLocalActualFileInfo(mFileItem.getTargetPath(), mFileItem.getName(), server);
                    if (unSyncedItem != null) {
                        if( mActionType == TypeCode.TYPE_SYNC_UPLOAD ){
                            // The local folder's modification time is copied into the item's time,
                            // so the tables store the same value as both the item time and the
                            // local time.
                            unSyncedItem.setTime(unSyncedItem.getLocalLastModifyTime());
                            syncProcessHelper.updateTableTimeAndSize(mContext, TransferTaskDatabaseManager.DATABASE_TYPE_SYNCED, server, unSyncedItem, unSyncedItem.getLocalLastModifyTime(), mSyncType, mActionType);
                            syncProcessHelper.updateTableTimeAndSize(mContext, TransferTaskDatabaseManager.DATABASE_TYPE_OFFLINE_FILE_INFO, server, unSyncedItem, unSyncedItem.getLocalLastModifyTime(), mSyncType, mActionType);
                            syncProcessHelper.updateTableTimeAndSize(mContext, TransferTaskDatabaseManager.DATABASE_TYPE_TRANSFER_STATUS, server, unSyncedItem, unSyncedItem.getLocalLastModifyTime(), mSyncType, mActionType);
                        }
                    }
                    taskResult.setError(TaskResult.ReturnCode.SUCCESS);
                } else {
                    mFileItem.setTransferStatus(FileListDefineValue.FAIL_MKDIR);
                    taskResult.setError(TaskResult.ReturnCode.FAILED);
                }
                TransferManager.getInstance().updateTransferStatusToDb(mFileItem, server, mActionType, mSyncType);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return taskResult;
    }

    /**
     * Local move after the storage permission check. Result codes follow the same scheme as the
     * delete handlers so call() logs only code 1. SUBMIT_OK becomes 1 with DONE_MOVE.
     * SUBMIT_ERR_DROP_LOG becomes 7 with DONE_MOVE and returns before the status row is written.
     * Anything else becomes -3 with FAIL_MOVE.
     */
    private TaskResult taskExecuteMoveAtLocal() {
        mCancel = false;
        TaskResult taskResult = new TaskResult();
        taskResult.setFileItem(mFileItem);
        mErrorHandlingContext = new QBW_CommandResultController();

        if (!isTaskHasStoragePermission(taskResult)) {
            return taskResult;
        }

        try {
            SyncFileManager syncFileManager = SyncFileManager.getInstance(mContext);
            SubmitTaskResult result = syncFileManager.moveTaskForLocal(mFileItem, mServer, mQsyncLogId, mSyncType);

            DebugLog.log(String.format("[SYNC] - taskExecuteMove.At.Local, flag:%s, result:%s", flagAddAt, result));

            if (result == SubmitTaskResult.SUBMIT_OK) {
                mFileItem.setCompleteTime(QCL_HelperUtil.getUTCDateTimeNow());
                mFileItem.setTransferStatus(FileListDefineValue.DONE_MOVE);
                taskResult.setError(TaskResult.ReturnCode.SUCCESS);
                taskResult.setResultCode(1);
            } else if (result == SubmitTaskResult.SUBMIT_ERR_DROP_LOG) {
                mFileItem.setCompleteTime(QCL_HelperUtil.getUTCDateTimeNow());
                mFileItem.setTransferStatus(FileListDefineValue.DONE_MOVE);
                taskResult.setError(TaskResult.ReturnCode.SUCCESS);
                taskResult.setResultCode(7);
                return taskResult;
            } else {
                mFileItem.setTransferStatus(FileListDefineValue.FAIL_MOVE);
                taskResult.setError(TaskResult.ReturnCode.FAILED);
                taskResult.setResultCode(-3);
            }
            TransferManager.getInstance().updateTransferStatusToDb(mFileItem, getServer(), mActionType, mSyncType);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return taskResult;
    }

    /**
     * Creates the local folder after the storage permission check, with the same empty-destination
     * shortcut as the remote variant. After creation, the existing folder's modification time
     * becomes the item time with size 0 and is written through the short updateTableTimeAndSize
     * overload.
     */
    private TaskResult taskExecuteMkDirAtLocal() {
        mCancel = false;
        TaskResult taskResult = new TaskResult();
        taskResult.setFileItem(mFileItem);
        mErrorHandlingContext = new QBW_CommandResultController();

        if (!isTaskHasStoragePermission(taskResult)) {
            return taskResult;
        }

        try {
            // DownloadDestPath is empty: nothing to create
            if( mFileItem != null &&
                !SyncUtils.isStringNotEmpty(mFileItem.getDownloadDestPath()) &&
                SyncUtils.isStringNotEmpty(mFileItem.getTargetPath()) ){
                mFileItem.setTransferStatus(FileListDefineValue.DONE_MKDIR);
                taskResult.setError(TaskResult.ReturnCode.SUCCESS);
                TransferManager.getInstance().updateTransferStatusToDb(mFileItem, getServer(), mActionType, mSyncType);
            }else {
                SyncFileManager syncFileManager = SyncFileManager.getInstance(mContext);
                boolean result = syncFileManager.mkdirForLocal(mFileItem, mSyncType);
                DebugLog.log(String.format("[SYNC] - taskExecuteMkDir.At.Local, flag:%s, result:%s, path:%s", flagAddAt, result, mFileItem.getDownloadDestPath()));

                if (result) {
                    mCancel = false;
                    mFileItem.setCompleteTime(QCL_HelperUtil.getUTCDateTimeNow());
                    mFileItem.setTransferStatus(FileListDefineValue.DONE_MKDIR);
                    // The item's destination path is checked, not destination plus name, because
                    // for a folder item that path is the folder itself.
                    QCL_File file = new QCL_File(mContext, mFileItem.getDownloadDestPath());
                    if (file.exists()) {
                        mFileItem.setSize("0");
                        long time = file.lastModified();
                        mFileItem.setTime(String.valueOf(time));
                        SyncProcessHelper syncProcessHelper = SyncProcessHelper.getInstance(mContext);
                        syncProcessHelper.updateTableTimeAndSize(mContext, mServer, mFileItem, String.valueOf(time));
                    }
                    taskResult.setError(TaskResult.ReturnCode.SUCCESS);
                } else {
                    mFileItem.setTransferStatus(FileListDefineValue.FAIL_MKDIR);
                    taskResult.setError(TaskResult.ReturnCode.FAILED);
                }
                TransferManager.getInstance().updateTransferStatusToDb(mFileItem, getServer(), mActionType, mSyncType);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return taskResult;
    }

    /**
     * Renames the local copy after the storage permission check. true gives DONE_RENAME with
     * SUCCESS and false gives FAIL_RENAME with FAILED, and the status row is written either way.
     * Exceptions are only printed.
     */
    private TaskResult taskExecuteRenameAtLocal() {
        mCancel = false;
        TaskResult taskResult = new TaskResult();
        taskResult.setFileItem(mFileItem);
        mErrorHandlingContext = new QBW_CommandResultController();

        if (!isTaskHasStoragePermission(taskResult)) {
            return taskResult;
        }

        try {
            SyncFileManager syncFileManager = SyncFileManager.getInstance(mContext);
            boolean result = syncFileManager.renameTaskForLocal(mFileItem, mServer, mQsyncLogId, mSyncType);
            DebugLog.log(String.format("[SYNC] - taskExecuteRename.At.Local, flag:%s, result:%s, oldPath:%s, newPath:%s", flagAddAt, result, mFileItem.getOriginalPath(), mFileItem.getPath()));

            if (result) {
                mCancel = false;
                mFileItem.setCompleteTime(QCL_HelperUtil.getUTCDateTimeNow());
                mFileItem.setTransferStatus(FileListDefineValue.DONE_RENAME);
                taskResult.setError(TaskResult.ReturnCode.SUCCESS);
            } else {
                mFileItem.setTransferStatus(FileListDefineValue.FAIL_RENAME);
                taskResult.setError(TaskResult.ReturnCode.FAILED);
            }
            TransferManager.getInstance().updateTransferStatusToDb(mFileItem, getServer(), mActionType, mSyncType);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return taskResult;
    }

    /**
     * Renames on the NAS through SyncFileManager.renameTask. The true/false mapping matches the
     * local variant, but exceptions here are recorded as EXCEPTION_THROWN with the exception
     * attached.
     */
    private TaskResult taskExecuteRename() {
        mCancel = false;
        TaskResult taskResult = new TaskResult();
        taskResult.setFileItem(mFileItem);
        mErrorHandlingContext = new QBW_CommandResultController();

        try {
            SyncFileManager syncFileManager = SyncFileManager.getInstance(mContext);
            boolean result = syncFileManager.renameTask(mServer, mFileItem, mQsyncLogId, mSyncType);
            String oldPath = SyncUtils.formatPath(mFileItem.isFolderType(), mFileItem.getTargetPath(), mFileItem.getName());
            DebugLog.log(String.format("[SYNC] - taskExecuteRename, flag:%s, result:%s, oldPath:%s, newPath:%s", flagAddAt, result, oldPath, mFileItem.getNewRemotePath()));

            if (result) {
                mCancel = false;
                mFileItem.setCompleteTime(QCL_HelperUtil.getUTCDateTimeNow());
                mFileItem.setTransferStatus(FileListDefineValue.DONE_RENAME);
                taskResult.setError(TaskResult.ReturnCode.SUCCESS);
            } else {
                mFileItem.setTransferStatus(FileListDefineValue.FAIL_RENAME);
                taskResult.setError(TaskResult.ReturnCode.FAILED);
            }
            TransferManager.getInstance().updateTransferStatusToDb(mFileItem, getServer(), mActionType, mSyncType);
        } catch (Exception e) {
            DebugLog.log(e);
            taskResult.setError(TaskResult.ReturnCode.EXCEPTION_THROWN);
            taskResult.setException(e);
        }

        return taskResult;
    }

    /**
     * Without storage permission the item gets status 16 and FAILED_NO_SYSTEM_PERMISSION, which
     * parseTaskResultToSubmitResult maps to SUBMIT_ERR_KEEP_LOG. The status row is written before
     * returning false.
     */
    private boolean isTaskHasStoragePermission(TaskResult taskResult) {
        boolean hasStoragePermission = DynamicPermissionManager.getInstance().hasStoragePermission(mContext);
        if (!hasStoragePermission) {
            mFileItem.setTransferStatus(16);
            taskResult.setError(TaskResult.ReturnCode.FAILED_NO_SYSTEM_PERMISSION);
            TransferManager.getInstance().updateTransferStatusToDb(mFileItem, getServer(), mActionType, mSyncType);
            DebugLog.log("180331 - isTaskHasStoragePermission = false");
            return false;
        }
        return true;
    }

    /**
     * Returns a new QCL_Server built from mServer, and setServer stores one built from its
     * argument, so the task and its callers hold different instances.
     */
    public QCL_Server getServer() {
        return new QCL_Server(mServer);
    }

    public void setServer(QCL_Server server) {
        mServer = new QCL_Server(server);
    }

    public QCL_Session getUser() {
        return mSession;
    }

    /**
     * A null argument clears the session. Otherwise a new QCL_Session is built from the argument
     * rather than keeping the caller's instance.
     */
    public void setUser(QCL_Session user) {
        if( user != null ) {
            mSession = new QCL_Session(user);
        }
        else{
            mSession = null;
        }
    }

    public String getServerHost() {
        if (mServer != null) {
            return mServer.getHost();
        }

        return null;
    }

    public String getServerName() {
        if (mServer != null) {
            return mServer.getName();
        }

        return null;
    }

    /**
     * Whole percent last stored through TaskPercentageListener.notifyProgress during a transfer.
     */
    public int getProgress() {
        return mProcessPercentage;
    }

    public QCL_FileItem getFileItem() {
        return mFileItem;
    }

    /**
     * Setting the item also primes the total length from its size string, so progress has a
     * denominator before a transfer starts. Long.parseLong throws on a non-numeric size.
     */
    public void setFileItem(QCL_FileItem fileItem) {
        mFileItem = fileItem;

        if (mFileItem != null && mFileItem.getSize() != null && !mFileItem.getSize().equals(""))
        {
            mTotalFileLengthInBytes = Long.parseLong(mFileItem.getSize());
        }
    }

    public long getTransferedFileLengthInBytes() {
        return mTransferedFileLengthInBytes;
    }

    public void setTransferedFileLengthInBytes(long transferedFileLengthInBytes) {
        mTransferedFileLengthInBytes = transferedFileLengthInBytes;
    }

    public long getTotalFileLengthBytes() {
        return mTotalFileLengthInBytes;
    }

    public void setTotalFileLengthBytes(long totalFileLengthInBytes) {
        mTotalFileLengthInBytes = totalFileLengthInBytes;
    }

    public float getAverageSpeed()
    {
        return mAverageTransferSpeedInBytesPerSecond;
    }

    /**
     * Every speed value is forwarded to the task listener at once. Progress, by contrast, is
     * throttled in setTransferProgressChanged.
     */
    public void setAverageSpeed(float speed)
    {
        mAverageTransferSpeedInBytesPerSecond = speed;
        if (mOnTaskListener != null)
        {
            mOnTaskListener.onTaskTransferRate(speed);
        }
    }

    /**
     * Reports progress at most once per second of wall-clock time, using
     * mPrevTransferStatusUpdate. Speed is clamped to the range 0..max, where max is the total byte
     * count; for example, a 2,000-byte file measured at 5,000 bytes per second is reported as
     * 2,000. The list listener gets the percent, and the task listener gets rate and full
     * progress.
     */
    private void setTransferProgressChanged(TypeCode type, QCL_FileItem file, String serverName, int percentage, float speed, long progress, long max)
    {
        long curtime = System.currentTimeMillis();
        if (curtime - mPrevTransferStatusUpdate > 1000)
        {
            mPrevTransferStatusUpdate = curtime;

            if (speed < 0)
                speed = 0;
            if (speed > max)
                speed = max;
            IOnListItemListener listener = SyncFileManager.getInstance(mContext).getOnNasFileListItemListener();
            if (listener != null) {
                listener.onItemProgress(file, percentage);
            }

            if (mOnTaskListener != null)
            {
                mOnTaskListener.onTaskTransferRate(speed);
                mOnTaskListener.onProgressChanged(type, file, serverName, percentage, speed, progress, max);
            }
        }
    }
    /**
     * Status changes are not throttled. The task listener's rate is reset to 0 before the status
     * change is reported.
     */
    private void setTransferStatusChanged(TypeCode type, QCL_FileItem file)
    {
        if (mOnTaskListener != null)
        {
            mOnTaskListener.onTaskTransferRate(0);
            mOnTaskListener.onTaskStatusChanged(type, file);
        }
    }

    public int getNetworkPolicy()
    {
        return mNetworkPolicy;
    }

    public void setNetworkPolicy(int policy)
    {
        mNetworkPolicy = policy;
    }

    public int getOverwritePolicy()
    {
        return mOverwritePolicy;
    }

    public void setOverwritePolicy(int policy)
    {
        mOverwritePolicy = policy;
    }

    public boolean isForce3GTransfer()
    {
        return mForce3GTransfer;
    }

    public void setForce3GTransfer(boolean force)
    {
        mForce3GTransfer = force;
    }

    /**
     * Prepares the task for another run: status 0, transferred length and speed back to 0, and the
     * next session acquisition fetches cloud link info again.
     */
    public void retry()
    {
        //Get cloudlink info again.
        mGetCloudLinkInfo = true;
        mFileItem.setTransferStatus(0);
        setTransferedFileLengthInBytes(0);
        setAverageSpeed(0);
    }

    public Context getContext() {
        return mContext;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * Acts only for OFFLINE_BROWSE tasks. It reports SUBMIT_ERR_DROP_LOG and force-deletes the
     * partial download temp file; a failed delete is printed, not thrown.
     */
    public void removeTempDownloadFile() {
        if (mSyncType == TransferTaskParam.SyncType.OFFLINE_BROWSE) {
            if (mTransferTaskListener != null) {
                mTransferTaskListener.onTaskComplete(mFileItem, mQsyncLogId, SubmitTaskResult.SUBMIT_ERR_DROP_LOG);
            }
            final String tempPath = SyncUtils.getDownloadTempPath(mFileItem.getDownloadDestPath(), mFileItem.getName());
            final QCL_File file = new QCL_File(mContext, tempPath);
            if (file.exists()) {
                try {
                    FileUtils.forceDelete(file);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sets the flag polled by the transfer loops and cancels the command controller. A separate
     * thread then disconnects the current HttpURLConnection and aborts the HttpPost, so a transfer
     * waiting on the network is interrupted.
     */
    public void cancel()
    {
        mCancel = true;

        if (mErrorHandlingContext != null)
        {
            mErrorHandlingContext.cancel();
        }

        new Thread(){
            @Override
            public void run() {
                // The field is read once into a local, so the null check and disconnect act on the
                // same object even if the transfer thread clears the field in between.
                HttpURLConnection connection = mHttpUrlConnection;
                if (connection != null)
                {
                    connection.disconnect();
                    mHttpUrlConnection = null;
                }
                if (mHttpPost != null)
                {
                    mHttpPost.abort();
                    mHttpPost = null;
                }
            }
        }.start();
    }

    /**
     * The reset flag is set before cancelling, so call()'s finally takes the requeue branch
     * instead of reporting a result.
     */
    public void reset()
    {
        mReset = true;
        cancel();
    }

    public boolean isCancelled() {
        return mCancel;
    }

    /**
     * Decides whether the rest of the download fits. Free space is the download folder's free
     * bytes, capped by the configured download quota when that quota is non-zero and smaller. With
     * no quota, the remaining bytes must be below free space; otherwise remaining bytes plus the
     * folder's current size must be below the quota. Example: quota 100 MB, folder using 70 MB, a
     * 40 MB file with 10 MB already in the temp file gives 30 + 70 = 100, which is not below 100,
     * so false.
     */
    private boolean checkLocalSpace()
    {
        File path;
        long availableDownloadSize;
        try
        {
            File file = new File(SystemConfig.getDownloadPath(mContext) + "/" + mFileItem.getName());
            path = new File(SystemConfig.getDownloadPath(mContext));

            availableDownloadSize = CommonResource.getConfigAvailableDownloadSize(mContext);
        }
        catch (Exception e)
        {
            DebugLog.log(e);
            return false;
        }

        if (path.exists())
        {
            DebugLog.log("path.getPath(): " + path.getPath());
            StatFs stat = new StatFs(path.getPath());
            long blockSize = 0;
            long availableBlocks = 0;
            blockSize = stat.getBlockSize();
            DebugLog.log("blockSize: " + blockSize);
            availableBlocks = stat.getAvailableBlocks();
            DebugLog.log("availableBlocks: " + availableBlocks);
            // Block size times available blocks gives free bytes. Both values are held in long
            // variables, so the product does not overflow int.
            long localFolderAvailable = blockSize * availableBlocks;
            DebugLog.log("localFolderAvailable: " + localFolderAvailable);

            long availableSize = localFolderAvailable;
            // A non-zero quota smaller than the free space becomes the limit; for example, 2 GB
            // free with a 500 MB quota gives 500 MB available.
            if (availableDownloadSize != 0 && availableDownloadSize < localFolderAvailable)
            {
                availableSize = availableDownloadSize;
            }
            DebugLog.log("available: " + availableSize);

            DebugLog.log("mFileItem.getSize(): " + mFileItem.getSize());
            try
            {
                long pathSize = QCL_FileSizeConvert.getFileListSize(path);
                long fileSize = Long.parseLong(mFileItem.getSize());
                long offset = 0;

                DebugLog.log("pathSize: " + pathSize);
                // Bytes already in the resume temp file are subtracted, because only the remainder
                // still has to be written.
                final File tempFile = new File(SyncUtils.getDownloadTempPath(mFileItem.getDownloadDestPath(), mFileItem.getName()));
                if (tempFile.exists()) {
                    DebugLog.log("tempDestFile.exists() is true, tempDestFile.length(): " + tempFile.length());
                    offset = tempFile.length();
                } else {
                    DebugLog.log("tempDestFile.exists() is false");
                }
                fileSize = fileSize - offset;

                if (availableDownloadSize == 0)
                {
                    if (fileSize < availableSize)
                    {
                        return true;
                    }
                    else
                    {
                        return false;
                    }
                }

                if (availableDownloadSize <= availableSize)
                {
                    if (fileSize + pathSize < availableDownloadSize)
                    {
                        return true;
                    }
                    else
                    {
                        return false;
                    }
                }

                if (fileSize + pathSize < availableDownloadSize && fileSize < availableSize)
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
            catch (Exception e)
            {
                DebugLog.log(e);
                return false;
            }
        }

        return false;
    }

    /**
     * Uses the item's own destination folder. When that is empty, one is derived from the
     * session's server (the offline root for sync downloads) and stored back on the item, so later
     * temp and final paths use the same folder.
     */
    private String getTargetDownloadPath(QCL_FileItem fileItem) {
        String rootDir = "";

        if (fileItem == null) {
            return "";
        }

        try {
            rootDir = fileItem.getDownloadDestPath();
        } catch(Exception e) {
            DebugLog.log(e);
        }

        if (rootDir.equals("")) {
            rootDir = getDownloadDestFolderPath(mContext, mSession.getServer(), fileItem, (mActionType == TypeCode.TYPE_SYNC_DOWNLOAD));
            fileItem.setDownloadDestPath(rootDir);
        }

        return rootDir;
    }

    /**
     * Builds a copy that points at the location after a rename or move. For a folder, the new
     * local and remote paths are used whole with an empty name. For a file they are split with
     * FilenameUtils; for example, a new remote path "/share/a/b.txt" gives target "/share/a/" and
     * name "b.txt". The name always comes from the remote side.
     */
    @NonNull
    private QCL_FileItem getNewPathFileItem(QCL_FileItem fileItem) {
        String destPath, srcPath, fileName;
        if (fileItem.isFolderType()) {
            destPath = fileItem.getNewLocalPath();
            srcPath = fileItem.getNewRemotePath();
            fileName = "";
        } else {
            destPath = FilenameUtils.getFullPath(fileItem.getNewLocalPath());
            srcPath = FilenameUtils.getFullPath(fileItem.getNewRemotePath());
            fileName = FilenameUtils.getName(fileItem.getNewRemotePath());
        }

        QCL_FileItem newFileItem = new QCL_FileItem(fileItem);
        newFileItem.setDownloadDestPath(destPath);
        newFileItem.setTargetPath(srcPath);
        newFileItem.setName(fileName);

        return newFileItem;
    }

    /**
     * Download that continues an existing temp file. Its length is sent as the offset, and the
     * stream is appended to the file. The loop is bounded by Content-Length, or by the item size
     * when the header is unusable. Once that length is reached, or when it is 0, the temp file is
     * moved to the final name without a watcher event and SUCCESS is returned. Otherwise the
     * partial temp file stays for the next attempt. Storage errors return
     * FAILED_NO_SYSTEM_PERMISSION when permission is missing.
     */
    private synchronized ProcessCode resumeDownloadFileFromServer(QCL_Session session, QCL_FileItem fileItem, boolean keepTransferFailedFile)
    {
        ProcessCode processCode = ProcessCode.FAILED;

        // The guard checks the task's own item, while the download itself uses the fileItem
        // argument.
        if (mFileItem == null)
        {
            return processCode;
        }

        TaskPercentageListener listener = new TaskPercentageListener();
        String downloadPath = getTargetDownloadPath(fileItem);
        final QCL_File tempFile = new QCL_File(mContext, SyncUtils.getDownloadTempPath(downloadPath, fileItem.getName()));
        final QCL_File destFolder = new QCL_File(mContext, downloadPath);
        final QCL_File destFile = new QCL_File(mContext, downloadPath + fileItem.getName());
        String strDate = "";

        long startTime = SystemClock.uptimeMillis();
        boolean isTempFileReady = false;
        try
        {
            String cgiFile = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());

            DebugLog.log("tempDestFile.getAbsolutePath(): " + tempFile.getAbsolutePath());

            // An existing temp file holds data from an earlier attempt, and its length becomes the
            // resume offset. Otherwise the folder is created and an empty temp file is made,
            // starting from offset 0.
            if (tempFile.exists())
            {
                isTempFileReady = true;
                DebugLog.log("tempDestFile.exists() is true, tempDestFile.length(): " + tempFile.length());
                mTransferedFileLengthInBytes = tempFile.length();
            }
            else
            {
                DebugLog.log("tempDestFile.exists() is false");
                mTransferedFileLengthInBytes = 0;
                destFolder.mkdirs();
                isTempFileReady = tempFile.createNewFile();
            }

            DebugLog.log("isTempFileReady: " + isTempFileReady);
            DebugLog.log("mTransferedFileLengthInBytes: " + mTransferedFileLengthInBytes);

            if(isTempFileReady)
            {
                // URLEncoder encodes spaces as '+'; replaceBlank turns those into %20, so the
                // server reads a name like "my file" with its space.
                String strFileName = replaceBlank(URLEncoder.encode(fileItem.getName(), "UTF-8"));
                String strFilePath = replaceBlank(URLEncoder.encode(fileItem.getTargetPath(), "UTF-8"));

                // The URL is the session's SSL prefix, host and port part joined directly to the
                // CGI file chosen for the server's protocol version. The parameters go in the
                // form-encoded POST body.
                String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + cgiFile;
                String postData = "func=download&sid=" + session.getSid()
                        + "&isfolder=0"
                        + "&source_path=" + strFilePath
                        + "&source_file=" + strFileName
                        + "&source_total=1"
                        + "&offset=" + mTransferedFileLengthInBytes;

                HashMap<String, String> headerProperties = new HashMap<>();
                headerProperties.put("Charset", "UTF-8");
                headerProperties.put("Content-Type", "application/x-www-form-urlencoded");
                headerProperties.put("Connection", "close");

                DebugLog.log("destUrl: " + destUrl);
                DebugLog.log("++++++++++ Start of Transfer ++++++++++");
                mHttpUrlConnection = HttpRequestHelper.postAndGetConnection(destUrl, session, postData, headerProperties);

                if (mHttpUrlConnection == null)
                {
                    return processCode;
                }

                try
                {
                    // The loop compares this value with mTransferedFileLengthInBytes, which
                    // already starts at the resume offset. If the header is missing or not a
                    // number, the item's size is used instead, or 0 when the size is empty.
                    mTotalFileLengthInBytes = Long.parseLong(mHttpUrlConnection.getHeaderField("Content-Length"));
                }
                catch (Exception e)
                {
                    mTotalFileLengthInBytes = (SyncUtils.isStringNotEmpty(fileItem.getSize())) ? Long.parseLong(fileItem.getSize()) : 0;
                }

                InputStream input = mHttpUrlConnection.getInputStream();
                if (input == null)
                {
                    return processCode;
                }

                // append to the partially downloaded temp file
                OutputStream outputStream = tempFile.getOutputStream(true, mTransferedFileLengthInBytes);

                int bufferSize = 8192;
                byte[] buffer = new byte[bufferSize];
                int percentage = 0;

                try {
                // Reads 8 KB at a time until the expected length is reached, the stream ends, or
                // cancel is seen after a write. Percent is rounded from transferred/total; for
                // example, 1,234,567 of 2,000,000 bytes gives 62. Listener updates fire only when
                // the whole percent changes. Speed is the rate counter divided by seconds since
                // this download started.
                while (mTransferedFileLengthInBytes < mTotalFileLengthInBytes)
                {
                    int rd = input.read(buffer);
                    if (rd <= 0)
                        break;

                    float transitTime = (float) (SystemClock.uptimeMillis() - startTime) / 1000;

                    mTransferedFileLengthInBytes += rd;
                    mForTransferRateFileLengthInBytes += rd;

                    int new_percentage = mTotalFileLengthInBytes <= 0 ? 0 : (int)Math.round(((double)mTransferedFileLengthInBytes/(double)mTotalFileLengthInBytes) * 100);
                    if (percentage != new_percentage) {
                        percentage = new_percentage;
                        listener.notifyInfo(mTransferedFileLengthInBytes);
                        listener.notifyProgress(percentage);
                    }

                    float averageSpeed = (float) mForTransferRateFileLengthInBytes / transitTime;

                    fileItem.setTransferStatus(4);
                    // Progress is reported under TYPE_SYNC_DOWNLOAD whatever the task's type code,
                    // and setTransferProgressChanged limits it to one report per second.
                    setTransferProgressChanged(TypeCode.TYPE_SYNC_DOWNLOAD, fileItem, mServer.getName(), new_percentage, averageSpeed, mTransferedFileLengthInBytes, mTotalFileLengthInBytes);

                    outputStream.write(buffer, 0, rd);
                    if(mCancel ){break;}
                }
                } finally {
                    outputStream.close();
                    input.close();
                }
                mHttpUrlConnection = null;

                DebugLog.log("-----------End of Transfer------------");

                // A zero total means no length was known, so whatever arrived is accepted as the
                // complete file.
                if (mTotalFileLengthInBytes == 0 || mTransferedFileLengthInBytes == mTotalFileLengthInBytes)
                {
                    SyncFileManager syncFileManager = SyncFileManager.getInstance(mContext);
                    syncFileManager.notTriggerEventMove(tempFile.getPath(), destFile.getPath(), false);
                    strDate = fileItem.getTime();
                    DebugLog.log("strDate: " + strDate);
                    // The NAS time string is normalised, turning a yyyy-MM-dd HH:mm:ss value into
                    // yyyy/MM/dd HH:mm:ss. An empty or null time is replaced by the current time
                    // in that slash format.
                    if (strDate == null || strDate.equals(""))
                    {
                        SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                        strDate = sdfNow.format(new Date(System.currentTimeMillis()));
                    }
                    else
                    {
                        String fileModifiedDate = "";
                        String fileModifiedTime = "";
                        String[] strArrayDateAndTime = strDate.split(" ");
                        fileModifiedDate = strArrayDateAndTime[0];

                        if(strArrayDateAndTime.length > 1)
                        {
                            fileModifiedTime = strArrayDateAndTime[1];
                        }

                        fileModifiedDate = fileModifiedDate.replaceAll("-", "/");
                        strDate = fileModifiedDate + " " + fileModifiedTime;
                    }
                    DebugLog.log("strDate: " + strDate);
                    try
                    {
                        fileItem.setLocalLastModifyTime(String.valueOf(destFile.lastModified()));
                    }
                    catch(IllegalStateException e)
                    {
                        DebugLog.log(e);

                        fileItem.setLocalLastModifyTime(String.valueOf(destFile.lastModified()));
                    }

                    processCode = ProcessCode.SUCCESS;
                }
                else
                {
                    DebugLog.log("response: " + new String(buffer));
                }
            }
        }
        catch (SocketTimeoutException e)
        {
            DebugLog.log(e);
        }
        catch (FileNotFoundException e)
        {
            DebugLog.log(e);
            boolean hasStoragePermission = DynamicPermissionManager.getInstance().hasStoragePermission(mContext);
            if (!hasStoragePermission) {
                processCode = ProcessCode.FAILED_NO_SYSTEM_PERMISSION;
            }
        }
        catch (MalformedURLException e)
        {
            DebugLog.log(e);
        }
        catch (Exception e)
        {
            DebugLog.log(e);
            boolean hasStoragePermission = DynamicPermissionManager.getInstance().hasStoragePermission(mContext);
            if (!hasStoragePermission) {
                processCode = ProcessCode.FAILED_NO_SYSTEM_PERMISSION;
            }
        }

        return processCode;
    }

    /**
     * Sync downloads go under the offline destination root, by NAS id, NAS user id and the target
     * path with one leading slash removed. For example, NAS uid N, user U and target "/share/docs"
     * give root + "N/U/share/docs/". Other downloads go to the download folder plus the server
     * name and a slash.
     */
    private String getDownloadDestFolderPath(Context context, QCL_Server server, QCL_FileItem fileItem, boolean isToPreDir)
    {
        String downloadDestFolderPath = null;

        if(isToPreDir){
            String nasUid = server.getNASUid();
            String nasUserId = server.getNasUserId();

            String targetFolderPath = fileItem.getTargetPath();
            if(targetFolderPath.startsWith("/") ){
                targetFolderPath = targetFolderPath.substring(1);
            }

            downloadDestFolderPath = SystemConfig.getOfflineFileDestPath(context) + nasUid + "/" + nasUserId + "/" + targetFolderPath + "/";
        }
        else {
            String server_name = server.getName();
            downloadDestFolderPath = SystemConfig.getDownloadPath(context) + server_name + "/";
        }

        return downloadDestFolderPath;
    }

    /**
     * Fresh download from offset 0. Any old temp file is deleted and recreated. The temp file is
     * moved into place only when exactly the expected number of bytes arrived; otherwise it is
     * deleted, so nothing is left for a resume. The connection is disconnected in the inner
     * finally block.
     */
    private synchronized ProcessCode downloadFileFromServer(QCL_Session session, QCL_FileItem fileItem, boolean keepTransferFailedFile)
    {
        ProcessCode processCode = ProcessCode.FAILED;

        if (mFileItem == null)
        {
            return processCode;
        }

        TaskPercentageListener listener = new TaskPercentageListener();
        String downloadPath = getTargetDownloadPath(fileItem);
        final QCL_File tempDestFile = new QCL_File(mContext, SyncUtils.getDownloadTempPath(downloadPath, fileItem.getName()));
        final QCL_File destFolder = new QCL_File(mContext, downloadPath);
        final QCL_File destFile = new QCL_File(mContext, downloadPath + fileItem.getName());

        long startTime = SystemClock.uptimeMillis();
        mTransferedFileLengthInBytes = 0;
        setAverageSpeed(0);

        DebugLog.log("tempDestFile.getAbsolutePath(): " + tempDestFile.getAbsolutePath());

        try
        {
            final String cgiFile = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
            // The destination folder is created only when no temp file existed, because an
            // existing temp file means its folder is already there.
            if (tempDestFile.exists())
            {
                tempDestFile.delete();
            }
            else
            {
                destFolder.mkdirs();
            }

            final boolean isTempFileReady = tempDestFile.createNewFile();
            if(isTempFileReady)
            {
                String strFilePath = replaceBlank(URLEncoder.encode(fileItem.getTargetPath(), "UTF-8"));
                String strFileName = replaceBlank(URLEncoder.encode(fileItem.getName(), "UTF-8"));

                String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + cgiFile;
                String postData = "func=download&sid=" + session.getSid()
                        + "&isfolder=0"
                        + "&source_path=" + strFilePath
                        + "&source_file=" + strFileName
                        + "&source_total=1";

                HashMap<String, String> headerProperties = new HashMap<>();
                headerProperties.put("Charset", "UTF-8");
                headerProperties.put("Content-Type", "application/x-www-form-urlencoded");
                headerProperties.put("Connection", "close");

                DebugLog.log("destUrl: " + destUrl);
                DebugLog.log("++++++++++ Start of Transfer ++++++++++");
                mHttpUrlConnection = HttpRequestHelper.postAndGetConnection(destUrl, session, postData, headerProperties);

                if (mHttpUrlConnection == null)
                {
                    tempDestFile.delete();
                    return processCode;
                }

                try
                {
                    mTotalFileLengthInBytes = Long.parseLong(mHttpUrlConnection.getHeaderField("Content-Length"));
                }
                catch (Exception e)
                {
                    mTotalFileLengthInBytes = (SyncUtils.isStringNotEmpty(fileItem.getSize())) ? Long.parseLong(fileItem.getSize()) : 0;
                }

                InputStream input = mHttpUrlConnection.getInputStream();
                if (input == null)
                {
                    tempDestFile.delete();
                    return processCode;
                }

                // A local copy of the connection is used for the finally block, because cancel()
                // may set the field to null from another thread.
                final HttpURLConnection connection = mHttpUrlConnection;
                final OutputStream output = new FileOutputStream(tempDestFile);

                int bufferSize = 8192;
                byte[] buffer = new byte[bufferSize];
                long prev_percentage = 0;

                try {
                while (mTransferedFileLengthInBytes < mTotalFileLengthInBytes)
                {
                    int rd = input.read(buffer);
                    if (rd <= 0)
                        break;

                    float transitTime = (float) (SystemClock.uptimeMillis() - startTime) / 1000;

                    mTransferedFileLengthInBytes += rd;
                    mForTransferRateFileLengthInBytes += rd;

                    int new_percentage = mTotalFileLengthInBytes <= 0 ? 0 : (int)Math.round(((double)mTransferedFileLengthInBytes/(double)mTotalFileLengthInBytes) * 100);
                    if (prev_percentage != new_percentage) {
                        prev_percentage = new_percentage;
                        listener.notifyInfo(mTransferedFileLengthInBytes);
                        listener.notifyProgress(new_percentage);
                    }

                    float averageSpeed = (float) mForTransferRateFileLengthInBytes / transitTime;

                    fileItem.setTransferStatus(4);
                    setTransferProgressChanged(TypeCode.TYPE_SYNC_DOWNLOAD, fileItem, mServer.getName(), new_percentage, averageSpeed, mTransferedFileLengthInBytes, mTotalFileLengthInBytes);

                    output.write(buffer, 0, rd);
                    if(mCancel ){break;}
                }

                output.flush();
                } finally {
                    output.close();
                    input.close();
                    if (connection != null) {
                        connection.disconnect();
                    }
                }

                DebugLog.log("-----------End of Transfer------------");

                // A zero total also passes: the loop never runs, both counts stay 0, and an empty
                // file is moved into place.
                if (mTransferedFileLengthInBytes == mTotalFileLengthInBytes)
                {
                    DebugLog.log("++++++++ moveFile()");
                    SyncFileManager syncFileManager = SyncFileManager.getInstance(mContext);
                    syncFileManager.notTriggerEventMove(tempDestFile.getPath(), destFile.getPath(), false);
                    DebugLog.log("-------- moveFile()");

                    fileItem.setLocalLastModifyTime(String.valueOf(destFile.lastModified()));
                    processCode = ProcessCode.SUCCESS;
                }
                else
                {
                    tempDestFile.delete();
                    DebugLog.log("response: " + new String(buffer));
                }
            }
        }
        catch (SocketTimeoutException e)
        {
            DebugLog.log(e);
        }
        catch (FileNotFoundException e)
        {
            DebugLog.log(e);
            boolean hasStoragePermission = DynamicPermissionManager.getInstance().hasStoragePermission(mContext);
            if (!hasStoragePermission) {
                processCode = ProcessCode.FAILED_NO_SYSTEM_PERMISSION;
            }
        }
        catch (MalformedURLException e)
        {
            DebugLog.log(e);
        }
        catch (Exception e)
        {
            DebugLog.log(e);
            boolean hasStoragePermission = DynamicPermissionManager.getInstance().hasStoragePermission(mContext);
            if (!hasStoragePermission) {
                processCode = ProcessCode.FAILED_NO_SYSTEM_PERMISSION;
            }
        }

        return processCode;
    }

    /**
     * A folder download only creates the local directory, through SyncFileManager and without a
     * watcher event. An empty path returns false, so actionDownload reports failure.
     */
    private synchronized boolean addDownloadDirectory(String processPath)
    {
        DebugLog.log("addDownloadDirectory:" + processPath);

        if (!SyncUtils.isStringNotEmpty(processPath)) {
            return false;
        }

        SyncFileManager syncFileManager = SyncFileManager.getInstance(mContext);
        syncFileManager.notTriggerEventCreate(SyncUtils.formatDir(processPath), true);
        return true;
    }

    /**
     * Replaces every '+' with %20. It runs after URLEncoder.encode, where a literal plus is
     * already %2B, so only encoded spaces change: "my file.txt" becomes "my+file.txt" and then
     * "my%20file.txt".
     */
    private static String replaceBlank(String src) {
        String dest = src;
        if (dest.contains("+"))
        {
            dest = dest.replace("+", "%20");
        }
        return dest;
    }

    // Keeps session ids out of the log
    private static String hideSid(String url) {
        // Every sid value up to the next '&' is masked; for example, "func=x&sid=abc&y=1" becomes
        // "func=x&sid=***&y=1".
        return url.replaceAll("sid=[^&]*", "sid=***");
    }

    /**
     * Asks the NAS stat function about the upload's target name. Returns true when any entry in
     * datas has an epochmt that is neither empty nor "0". The name goes through
     * getUploadFileNameProcess, so auto uploads are checked under their new name, and that call
     * also records the name in the shared map.
     */
    @Deprecated
    private boolean checkUploadFileExistOnNAS()
    {
        if (mFileItem == null)
        {
            return false;
        }

        try
        {
            String cgiFile = HttpRequestConfig.getCgiFile(mSession.getServer().getQsyncVersion());

            String destFolderPath = mFileItem.getTargetPath();
            String srcFilePath = mFileItem.getPath();
            final QCL_File file = new QCL_File(mContext, srcFilePath);
            if (file.exists())
            {
                String fileName = getUploadFileNameProcess(file);

                String strFilePath = replaceBlank(URLEncoder.encode(destFolderPath, "UTF-8"));
                String strFileName = replaceBlank(URLEncoder.encode(fileName, "UTF-8"));

                String sid = mSession.getSid();

                // Destinations starting with the home sync prefix tested here use the session's
                // separate sync sid instead of the normal one. The same rule is repeated in every
                // chunked and plain upload request below.
                if (destFolderPath.startsWith("/home/.Qsync"))
                {
                    sid = mSession.getQsyncSid();
                }

                String destUrl = mSession.getSSL() + mSession.getServerHost() + mSession.getPort() + cgiFile + "func=stat&sid=" + sid + "&file_total=1&path=" + strFilePath + "&file_name=" + strFileName;
                DebugLog.log("destUrl: " + hideSid(destUrl));
                String responseString = HttpRequestHelper.get(destUrl, mSession);
                DebugLog.log("response: " + responseString);

                if (responseString.contains("epochmt"))
                {
                    JSONObject jsobjecttemp = new JSONObject(responseString);
                    JSONArray jaryDatas = new JSONArray(jsobjecttemp.getString("datas").toString());
                    for (int i = 0; i < jaryDatas.length(); i++)
                    {
                        JSONObject jsobjectdata = jaryDatas.getJSONObject(i);
                        String fileLastModificationTime = jsobjectdata.getString("epochmt");
                        if (!fileLastModificationTime.equals("") && !fileLastModificationTime.equals("0")) {
                            return true;
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            DebugLog.log(e);
        }

        return false;
    }

    /**
     * Builds a new Apache HttpClient for an upload. http and https are registered on the session's
     * port, or on the default SSL-off and SSL-on ports when there is no session. https uses an SSL
     * socket factory keyed by server id and its certificate-pass flag. Pool limits are 10 in total
     * and 3 per route, and expect-continue is off.
     */
    private void initHttpClient()
    {
        SchemeRegistry schReg = new SchemeRegistry();

        if (mSession == null) {
            schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), QCL_QNAPCommonResource.SYSTEM_PORT_SSL_OFF_INT));
            schReg.register(new Scheme("https", new QCL_EasySSLSocketFactory(mServer.getUniqueID(), mServer.isSslCertificatePass()), QCL_QNAPCommonResource.SYSTEM_PORT_SSL_ON_INT));
        } else {
            schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), mSession.getPortInt()));
            schReg.register(new Scheme("https", new QCL_EasySSLSocketFactory(mServer.getUniqueID(), mServer.isSslCertificatePass()), mSession.getPortInt()));
        }

        HttpParams httpParams = new BasicHttpParams();
        httpParams.setParameter("http.conn-manager.max-total", 10);
        httpParams.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean(3));
        // Connect and socket timeouts end up at 30 s: setSoTimeout below writes the same
        // http.socket.timeout key and replaces the 60 s set here.
        httpParams.setParameter("http.protocol.expect-continue", false);
        httpParams.setParameter("http.socket.timeout", 60 * 1000);

        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(httpParams, "utf8");
        HttpConnectionParams.setConnectionTimeout(httpParams, 30 * 1000);
        HttpConnectionParams.setSoTimeout(httpParams, 30 * 1000);

        mClientConnectionManager = new ThreadSafeClientConnManager(httpParams, schReg);
        mHttpClient = new DefaultHttpClient(mClientConnectionManager, httpParams);
    }

    /**
     * Shuts down the connection manager, closing its pooled connections, and clears the field so a
     * second call does nothing. mHttpClient is not cleared here.
     */
    private void deinitHttpClient()
    {
        if (mClientConnectionManager != null)
        {
            mClientConnectionManager.shutdown();
            mClientConnectionManager = null;
        }
    }

    // Resumes a chunked upload when an upload id is available, otherwise falls back to a plain upload.
    private ProcessCode resumeUploadFiletoServer(boolean isSendLastMTime)
    {
        // The stored upload id is looked up by server, target path, local folder and name. Without
        // one, a new chunked upload is started. With one, the NAS is asked how many bytes it holds
        // and that count becomes the resume offset; if the query fails (-1), the offset is reset
        // to 0 and a new id is requested. If no id can be obtained, the whole file goes through
        // uploadFiletoServer.
        mUploadId = new QCL_QsyncTransferDatabaseManager(mContext).getUploadId(mSession.getServer().getUniqueID(), mFileItem.getTargetPath(), mFileItem.getDownloadDestPath(), mFileItem.getName());
        boolean isUploadIdReady = false;

        if (mUploadId == null || mUploadId.equals("")) {
            isUploadIdReady = startChunkedUpload();
        }
        else {
            long offset = getChunkedUploadStatus();
            if (offset >= 0) {
                mTransferedFileLengthInBytes = offset;
                isUploadIdReady = true;
            }
            else {
                mTransferedFileLengthInBytes = 0;
                isUploadIdReady = startChunkedUpload();
            }
        }

        return isUploadIdReady ? chunkedUpload(isSendLastMTime) : uploadFiletoServer(isSendLastMTime);
    }

    /**
     * Requests a new upload id for the temp root of the target path. On status 0 with a non-empty
     * id, the id is stored in the transfer database under the same key getUploadId reads, so a
     * later run can resume. Any other status, an empty reply or an exception returns false.
     */
    private boolean startChunkedUpload() {
        boolean isUploadIdReady = false;

        try
        {
            String cgiFile = HttpRequestConfig.getCgiFile(mSession.getServer().getQsyncVersion());

            String destFolderPath = mFileItem.getTargetPath();
            String tempRootFolderDir = getTempRootFolderDir(destFolderPath);

            String strUploadRootDir = replaceBlank(URLEncoder.encode(tempRootFolderDir, "UTF-8"));

            String sid = mSession.getSid();

            if (destFolderPath.startsWith("/home/.Qsync"))
            {
                sid = mSession.getQsyncSid();
            }

            String destUrl = mSession.getSSL() + mSession.getServerHost() + mSession.getPort() + cgiFile + "func=start_chunked_upload&sid=" + sid + "&upload_root_dir=" + strUploadRootDir;
            DebugLog.log("destUrl: " + hideSid(destUrl));
            String responseString = HttpRequestHelper.get(destUrl, mSession);
            DebugLog.log("response: " + responseString);

            if (SyncUtils.isStringNotEmpty(responseString))
            {
                JSONObject jsobject = new JSONObject(responseString);
                int status = jsobject.getInt("status");

                if (status == START_CHUNKED_UPLOAD_STATUS_SUCCESS) {
                    mUploadId = jsobject.getString("upload_id");
                    if (mUploadId != null && mUploadId.length() > 0) {
                        final QCL_QsyncTransferDatabaseManager dbManager = new QCL_QsyncTransferDatabaseManager(mContext);
                        final QCL_Server server = mSession.getServer();
                        dbManager.insertOrUpdateUploadId(
                                mUploadId,
                                server.getUniqueID(),
                                mFileItem.getTargetPath(),
                                mFileItem.getDownloadDestPath(),
                                mFileItem.getName()
                        );
                        isUploadIdReady = true;
                    }
                }
                else
                {
                    DebugLog.log("status: " + status);
                }
            }
        }
        catch (Exception e)
        {
            DebugLog.log(e);
        }
        return isUploadIdReady;
    }

    /**
     * Returns the byte count the NAS holds for mUploadId, parsed from the reply's size field. It
     * returns -1 when the status is not 0, the reply is not JSON, or the request throws, and
     * resumeUploadFiletoServer then starts over.
     */
    private long getChunkedUploadStatus() {
        long offset = -1;

        try
        {
            String cgiFile = HttpRequestConfig.getCgiFile(mSession.getServer().getQsyncVersion());

            String destFolderPath = mFileItem.getTargetPath();

            String tempRootFolderDir = getTempRootFolderDir(destFolderPath);

            String strDstFolderPath = replaceBlank(URLEncoder.encode(destFolderPath, "UTF-8"));
            String strUploadRootDir = replaceBlank(URLEncoder.encode(tempRootFolderDir, "UTF-8"));

            String sid = mSession.getSid();

            if (destFolderPath.startsWith("/home/.Qsync"))
            {
                sid = mSession.getQsyncSid();
            }

            String destUrl = mSession.getSSL() + mSession.getServerHost() + mSession.getPort() + cgiFile + "func=get_chunked_upload_status&sid=" + sid + "&upload_id=" + mUploadId + "&upload_root_dir=" + strUploadRootDir;
            DebugLog.log("destUrl: " + hideSid(destUrl));
            String responseString = HttpRequestHelper.get(destUrl, mSession);

            DebugLog.log("response: " + responseString);
            JSONObject jsobject = new JSONObject(responseString);
            int status = jsobject.getInt("status");

            if (status == GET_CHUNKED_UPLOAD_STATUS_SUCCESS) {
                offset = Long.parseLong(jsobject.getString("size"));
            }
        }
        catch (Exception e)
        {
            DebugLog.log(e);
        }

        return offset;
    }

    /**
     * Sends the file from offset mTransferedFileLengthInBytes under mUploadId. The URL carries
     * mtime, offset, total size, overwrite=1 and the temp root. Reply status 1 is SUCCESS, or
     * CONFLICT when the conflict flag is set. Status 4 and 46 map to the permission-denied and
     * quota-or-permission codes. Every other outcome stays FAILED, which lets actionUpload fall
     * back to a plain upload.
     */
    private ProcessCode chunkedUpload(boolean isSendLastMTime)
    {
        ProcessCode processCode = ProcessCode.FAILED;
        String response = "";
        try
        {
            String cgiFile = HttpRequestConfig.getCgiFile(mSession.getServer().getQsyncVersion());

            String destFolderPath = mFileItem.getTargetPath();
            String srcFilePath = mFileItem.getPath();
            // A source path that is neither an existing file nor a folder-type item is treated as
            // a directory, and the item name is appended with one separator. For example,
            // "/sdcard/DCIM" and "a.jpg" give "/sdcard/DCIM/a.jpg".
            if (srcFilePath != null && !srcFilePath.equals(""))
            {
                final QCL_File file = new QCL_File(mContext, srcFilePath);
                boolean isPathFile = file.isFile() || (mFileItem.getType() == CommonResource.FOLDER_TYPE);

                if (!isPathFile) {
                    if (srcFilePath.endsWith("/")) {
                        srcFilePath = srcFilePath + mFileItem.getName();
                    } else {
                        srcFilePath = srcFilePath + "/" + mFileItem.getName();
                    }
                }
            }

            final QCL_File srcFile = new QCL_File(mContext, srcFilePath);
            if (srcFile.exists())
            {
                // Polling for file change
                final int pollTimes = 3;
                int detectCount = 0;
                // Each pass re-reads the length, sleeps 100 ms and counts a match when the length
                // is unchanged. The count is not reset when the length changes, so the loop ends
                // after three matching samples in total, at least 300 ms, or on cancel.
                do {
                    mTotalFileLengthInBytes = srcFile.length();
                    Thread.sleep(100);
                    if (mTotalFileLengthInBytes == srcFile.length()) {
                        ++detectCount;
                    }
                } while (detectCount < pollTimes && !mCancel);

                setAverageSpeed(0);

                DebugLog.log("uploadFile.getPath(): " + srcFile.getPath());
                DebugLog.log("mTotalFileLengthInBytes: " + mTotalFileLengthInBytes);
                DebugLog.log("mDstFolderPath: " + destFolderPath);

                String sandboxDestFolderPath = SyncUtils.formatDirNoEndSeparator(destFolderPath);
                String tempRootFolderDir = getTempRootFolderDir(sandboxDestFolderPath);

                String strDstFolderPath = replaceBlank(URLEncoder.encode(sandboxDestFolderPath, "UTF-8"));
                String strUploadRootDir = replaceBlank(URLEncoder.encode(tempRootFolderDir, "UTF-8"));

                String sid = mSession.getSid();

                if (destFolderPath.startsWith("/home/.Qsync"))
                {
                    sid = mSession.getQsyncSid();
                }

                // mtime is the local modification time in seconds (milliseconds divided by 1000),
                // and offset tells the NAS where the bytes in this request begin.
                String destUrl = mSession.getSSL() + mSession.getServerHost() + mSession.getPort() + cgiFile + "func=chunked_upload&sid=" + sid + "&upload_id=" + mUploadId + "&settime=1&mtime=" + (srcFile.lastModified() / 1000) + "&offset=" + mTransferedFileLengthInBytes + "&dest_path=" + strDstFolderPath + "&overwrite=1&filesize=" + mTotalFileLengthInBytes + "&upload_root_dir=" + strUploadRootDir;
                DebugLog.log("destUrl: " + hideSid(destUrl));
                mHttpPost = new HttpPost(destUrl);
                final String boundary = "*****";
                final String type = "multipart/form-data;boundary=" + boundary;
                ChunkedUploadFileEntity reqEntity = new ChunkedUploadFileEntity(srcFile, type, isSendLastMTime, mFileItem);
                // With chunking off, the client sends a Content-Length taken from getContentLength
                // instead of using chunked transfer encoding.
                reqEntity.setChunked(false);
                reqEntity.setContentEncoding("UTF-8");
                DebugLog.log("contentLength: " + reqEntity.getContentLength());
                mHttpPost.setEntity(reqEntity);
                final BasicHttpContext httpContext = new BasicHttpContext();
                // execute blocks while the entity writes the file and until the reply headers
                // arrive. cancel() can interrupt it by aborting mHttpPost.
                HttpResponse httpResponse = mHttpClient.execute(mHttpPost, httpContext);
                StatusLine statusLine = httpResponse.getStatusLine();

                if (statusLine.getStatusCode() == HttpStatus.SC_OK)
                {
                    InputStream in = httpResponse.getEntity().getContent();
                    StringBuffer str = new StringBuffer();
                    int loopIdx = 1;
                    // The reply is read byte by byte until end of stream or cancel. A reply cut
                    // short by cancel fails JSON parsing, and the catch then leaves the result
                    // FAILED.
                    while (!mCancel)
                    {
                        int i = in.read();
                        if (i == -1)
                            break;
                        if( ++loopIdx % 100 == 0 ) {
                            System.gc();
                        }
                        char c = (char) i;
                        str.append(c);
                    }

                    response = str.toString().trim();
                    DebugLog.log("response:" + response);

                    JSONObject jsobject = new JSONObject(response);
                    int status = jsobject.getInt("status");

                    if (status == 1)
                    {
                        // When the NAS accepted the data but the task was cancelled or flagged as
                        // a conflict, the chunked temp data on the NAS is deleted. On plain
                        // success the item time becomes the source file's modification time in
                        // milliseconds.
                        if (mCancel || mUploadSyncConflict) {
                            deleteChunkedUploadfile();
                        }
                        if (mUploadSyncConflict) {
                            processCode = ProcessCode.CONFLICT;
                        } else {
                            processCode = ProcessCode.SUCCESS;
                            mFileItem.setTime(String.valueOf(srcFile.lastModified()));
                        }
                    }
                    else
                    {
                        switch (status) {
                            case 4:
                                processCode = ProcessCode.UPLOAD_STATUS_PERMISSION_DENY;
                                break;
                            case 46:
                                processCode = ProcessCode.UPLOAD_STATUS_REMOTE_FOLDER_QUOTA_OR_PERMISSION_ERROR;
                                break;
                            default:
                                break;
                        }
                    }
                }
                else
                {
                    DebugLog.log("statusLine.getStatusCode(): " + statusLine.getStatusCode());
                }
            }
        }
        catch (Exception e)
        {
            // Any exception, including an aborted request after cancel, ends as FAILED unless
            // storage permission is missing. In that case FAILED_NO_SYSTEM_PERMISSION lets the log
            // entry be kept.
            DebugLog.log(e);

            boolean hasStoragePermission = DynamicPermissionManager.getInstance().hasStoragePermission(mContext);
            if (!hasStoragePermission) {
                processCode = ProcessCode.FAILED_NO_SYSTEM_PERMISSION;
            }
        }

        return processCode;
    }

    /**
     * Asks the NAS to discard the chunked data stored under mUploadId. The reply status is read
     * but changes nothing, and errors are only logged.
     */
    private void deleteChunkedUploadfile() {
        try
        {
            String cgiFile = HttpRequestConfig.getCgiFile(mSession.getServer().getQsyncVersion());

            String destFolderPath = mFileItem.getTargetPath();

            String tempRootFolderDir = getTempRootFolderDir(destFolderPath);

            String strUploadRootDir = replaceBlank(URLEncoder.encode(tempRootFolderDir, "UTF-8"));

            String sid = mSession.getSid();

            if (destFolderPath.startsWith("/home/.Qsync"))
            {
                sid = mSession.getQsyncSid();
            }

            String destUrl = mSession.getSSL() + mSession.getServerHost() + mSession.getPort() + cgiFile + "func=delete_chunked_upload_file&sid=" + sid + "&upload_id=" + mUploadId + "&upload_root_dir=" + strUploadRootDir;
            DebugLog.log("destUrl: " + hideSid(destUrl));
            String responseString = HttpRequestHelper.get(destUrl, mSession);

            DebugLog.log("response: " + responseString);
            JSONObject jsobject = new JSONObject(responseString);
            jsobject.getInt("status");
        }
        catch (Exception e)
        {
            DebugLog.log(e);
        }
    }

    /**
     * Whole-file upload through upload_and_move, always starting from byte 0. It uses the same
     * source-path completion, stability polling, sid choice and reply mapping as chunkedUpload. It
     * does not read or store an upload id, and it leaves the item's time unchanged on success.
     */
    private ProcessCode uploadFiletoServer(boolean isSendLastMTime)
    {
        DebugLog.log("uploadFiletoServer() called");

        ProcessCode processCode = ProcessCode.FAILED;
        String response = "";

        try
        {
            String cgiFile = HttpRequestConfig.getCgiFile(mSession.getServer().getQsyncVersion());

            String destFolderPath = mFileItem.getTargetPath();
            String srcFilePath = mFileItem.getPath();
            if (srcFilePath != null && !srcFilePath.equals(""))
            {
                final QCL_File file = new QCL_File(mContext, srcFilePath);
                boolean isPathFile = file.isFile() || (mFileItem.getType() == CommonResource.FOLDER_TYPE);

                if (!isPathFile) {
                    if (srcFilePath.endsWith("/")) {
                        srcFilePath = srcFilePath + mFileItem.getName();
                    } else {
                        srcFilePath = srcFilePath + "/" + mFileItem.getName();
                    }
                }
            }

            final QCL_File srcFile = new QCL_File(mContext, srcFilePath);
            if (srcFile.exists())
            {
                // The transferred count starts at 0, because the entity adds every byte it writes
                // to it and the loop limit depends on it.
                mTransferedFileLengthInBytes = 0;

                // Polling for file change
                final int pollTimes = 3;
                int detectCount = 0;
                do {
                    mTotalFileLengthInBytes = srcFile.length();
                    Thread.sleep(100);
                    if (mTotalFileLengthInBytes == srcFile.length()) {
                        ++detectCount;
                    }
                } while (detectCount < pollTimes && !mCancel);

                setAverageSpeed(0);

                DebugLog.log("uploadFile.getPath(): " + srcFile.getPath());
                DebugLog.log("mTotalFileLengthInBytes: " + mTotalFileLengthInBytes);
                DebugLog.log("mDstFolderPath: " + destFolderPath);

                String sandboxDestFolderPath = destFolderPath.replace("/", "-") + "-";
                String strSandboxDestFolderPath = replaceBlank(URLEncoder.encode(sandboxDestFolderPath, "UTF-8"));

                sandboxDestFolderPath = SyncUtils.formatDirNoEndSeparator(destFolderPath);
                String tempRootFolderDir = getTempRootFolderDir(sandboxDestFolderPath);

                String strDstFolderPath = replaceBlank(URLEncoder.encode(sandboxDestFolderPath, "UTF-8"));
                String strUploadRootDir = replaceBlank(URLEncoder.encode(tempRootFolderDir, "UTF-8"));

                String sid = mSession.getSid();

                if (destFolderPath.startsWith("/home/.Qsync"))
                {
                    sid = mSession.getQsyncSid();
                }

                String destUrl = mSession.getSSL() + mSession.getServerHost() + mSession.getPort() + cgiFile + "func=upload_and_move&sid=" + sid + "&settime=1&mtime=" + (srcFile.lastModified() / 1000) + "&dest_path=" + strDstFolderPath + "&overwrite=1&filesize=" + mTotalFileLengthInBytes + "&upload_root_dir=" + strUploadRootDir;
                mHttpPost = new HttpPost(destUrl);
                final String boundary = "*****";
                final String type = "multipart/form-data;boundary=" + boundary;
                UploadFileEntity reqEntity = new UploadFileEntity(srcFile, type, isSendLastMTime, mFileItem);
                reqEntity.setChunked(false);
                reqEntity.setContentEncoding("UTF-8");
                DebugLog.log("contentLength: " + reqEntity.getContentLength());
                mHttpPost.setEntity(reqEntity);
                final BasicHttpContext httpContext = new BasicHttpContext();
                HttpResponse httpResponse = mHttpClient.execute(mHttpPost, httpContext);
                StatusLine statusLine = httpResponse.getStatusLine();

                if (statusLine.getStatusCode() == HttpStatus.SC_OK)
                {
                    InputStream in = httpResponse.getEntity().getContent();
                    StringBuffer str = new StringBuffer();
                    int loopIdx = 1;
                    while (!mCancel)
                    {
                        int i = in.read();
                        if (i == -1)
                            break;
                        if( ++loopIdx % 100 == 0 ) {
                            System.gc();
                        }
                        char c = (char) i;
                        str.append(c);
                    }

                    response = str.toString().trim();
                    DebugLog.log("response:" + response);

                    JSONObject jsobject = new JSONObject(response);
                    int status = jsobject.getInt("status");

                    if (status == 1)
                    {
                        if (mUploadSyncConflict) {
                            processCode = ProcessCode.CONFLICT;
                        } else {
                            processCode = ProcessCode.SUCCESS;
                        }
                    }
                    else
                    {
                        switch (status) {
                            case 4:
                                processCode = ProcessCode.UPLOAD_STATUS_PERMISSION_DENY;
                                break;
                            case 46:
                                processCode = ProcessCode.UPLOAD_STATUS_REMOTE_FOLDER_QUOTA_OR_PERMISSION_ERROR;
                                break;
                            default:
                                break;
                        }
                    }
                }
                else
                {
                    DebugLog.log("statusLine.getStatusCode(): " + statusLine.getStatusCode());
                }
            }
        }
        catch (Exception e)
        {
            DebugLog.log(e);

            boolean hasStoragePermission = DynamicPermissionManager.getInstance().hasStoragePermission(mContext);
            if (!hasStoragePermission) {
                processCode = ProcessCode.FAILED_NO_SYSTEM_PERMISSION;
            }
        }

        return processCode;
    }

    /**
     * Runs one download and turns the outcome into item status, table rows, listener calls and the
     * TaskResult. NAS info comes from the given record, used only when isNasInfoReady, or from
     * getNasFileInfo, where status 3 means the file can be fetched. Offline-browse items refused
     * by checkFileForOffline and folder-sync files without enough free space are not fetched.
     * Success sets status 2 and may update the sync tables; a failure picks one status by fixed
     * priority.
     */
    private void actionDownload(QCL_FileItem fileItem, QCL_FileItem nasFileItem, boolean isNasInfoReady, TaskResult taskResult, boolean keepTransferFailedFile, boolean forceUpdateSyncedTable)
    {
        ProcessCode processCode = ProcessCode.FAILED;
        SyncProcessHelper syncProcessHelper = SyncProcessHelper.getInstance(mContext);
        IOnListItemListener listener = SyncFileManager.getInstance(mContext).getOnNasFileListItemListener();
        QBW_CommandResultController commandResultController = new QBW_CommandResultController();

        boolean canDownload;
        boolean isNasExist;
        QCL_FileItem remoteFileItem;
        // A supplied record is copied, so later changes to its target and destination paths do not
        // affect the caller's synced-view item.
        if (nasFileItem != null) {
            remoteFileItem = new QCL_FileItem(nasFileItem);
            if (isNasInfoReady) {
                canDownload = true;
                isNasExist = true;
            } else {
                DebugLog.log("[SYNC] - Get Nas info fail)");
                canDownload = false;
                isNasExist = false;
            }
        } else {
            int[] nasStatus = new int[1];
            remoteFileItem = syncProcessHelper.getNasFileInfo(fileItem, mSession, nasStatus, commandResultController);
            if (nasStatus[0] == 3) {
                canDownload = true;
                isNasExist = true;
            } else {
                DebugLog.log("[SYNC] - Get Nas info fail, result code:" + commandResultController.getErrorCode() + ", path:" + fileItem.getPath());
                canDownload = false;
                isNasExist = false;
            }
        }

        boolean isFolder = CommonResource.isFolderType(fileItem.getType());
        String localPath = fileItem.getDownloadDestPath() + fileItem.getName();
        // isNew is decided before any transfer and is true when no local file exists at
        // destination folder plus name. call() uses it to label the log row FILE_ADDED.
        taskResult.setNew(!new QCL_File(mContext, localPath).exists());
        // keep the existing local file aside until the new one is downloaded
        boolean keepOldFile = keepTransferFailedFile && !isFolder;

        boolean isOfflineRejected = false;
        boolean isNotEnoughSpace = false;
        if (canDownload) {
            // Offline browse refuses files that checkFileForOffline flags. Folder sync needs free
            // space strictly greater than the NAS size, so a 500-byte file with exactly 500 bytes
            // free is refused.
            if (mSyncType == TransferTaskParam.SyncType.OFFLINE_BROWSE
                    && CommonResource.checkFileForOffline(getContext(), remoteFileItem)) {
                canDownload = false;
                isOfflineRejected = true;
            } else if (mSyncType == TransferTaskParam.SyncType.FOLDER_SYNC
                    && QCL_StorageHelper.getFreeSDSizeByPath(mContext, localPath) <= Long.parseLong(remoteFileItem.getSize())) {
                canDownload = false;
                isNotEnoughSpace = true;
            }
        }

        boolean success;
        if (canDownload) {
            // Before a file download in a sync task, the current local file is moved to the
            // old-file path. The block after the transfer either deletes it or moves it back.
            if (keepOldFile) {
                String oldFilePath = SyncUtils.getDownloadedOldFilePath(fileItem.getDownloadDestPath(), fileItem.getName());
                SyncFileManager.getInstance(mContext).notTriggerEventMove(localPath, oldFilePath, false);
            }
            // Status 4 is published to the offline table, the list listener (with progress 0), the
            // transfer-status row and the task listener before any bytes move.
            fileItem.setTransferStatus(4);
            syncProcessHelper.updateOfflineTableTransferStatus(mContext, mServer, fileItem);
            if (listener != null) {
                listener.onListSubThumbnailChanged(fileItem);
                listener.onItemProgress(fileItem, 0);
            }
            TransferManager.getInstance().updateTransferStatusToDb(fileItem, getServer(), TypeCode.TYPE_SYNC_DOWNLOAD, mSyncType);
            setTransferStatusChanged(TypeCode.TYPE_SYNC_DOWNLOAD, fileItem);

            if (isFolder) {
                success = addDownloadDirectory(fileItem.getDownloadDestPath());
            } else if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", mSession.getFirmwareVersion())) {
                processCode = resumeDownloadFileFromServer(mSession, fileItem, keepOldFile);
                success = processCode == ProcessCode.SUCCESS;
                // nothing downloaded yet: retry from the beginning with a new session
                if (!success && !mCancel && processCode == ProcessCode.FAILED
                        && !mForce3GTransfer && SyncUtils.isNetworkAvailableWithSetting(mContext)) {
                    // The fresh attempt runs only when the resume left no data, meaning no temp
                    // file or one of length 0. A temp file with data is kept for a later resume. A
                    // new session is acquired first, and the task's session is replaced only if
                    // the new one has a sid.
                    QCL_File resumeTempFile = new QCL_File(mContext, SyncUtils.getDownloadTempPath(fileItem.getDownloadDestPath(), fileItem.getName()));
                    if ((resumeTempFile.exists() ? resumeTempFile.length() : 0) <= 0) {
                        mErrorHandlingContext.reset();
                        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, mErrorHandlingContext);
                        if (session != null && session.getSid().length() > 0) {
                            mSession = session;
                            processCode = downloadFileFromServer(mSession, fileItem, keepOldFile);
                        } else {
                            processCode = ProcessCode.FAILED;
                        }
                        success = processCode == ProcessCode.SUCCESS;
                    }
                }
            } else {
                processCode = downloadFileFromServer(mSession, fileItem, keepOldFile);
                success = processCode == ProcessCode.SUCCESS;
            }
        } else {
            success = false;
        }

        // Empty temp files from failed or aborted attempts are removed. Temp files holding data
        // stay for the next resume.
        QCL_File tempFile = new QCL_File(mContext, SyncUtils.getDownloadTempPath(fileItem.getDownloadDestPath(), fileItem.getName()));
        if (tempFile.exists() && tempFile.length() == 0) {
            tempFile.delete();
        }

        // Handles the local file set aside before the download: it is deleted after a success and
        // moved back over the destination after a failure.
        if (keepOldFile) {
            String destPath = fileItem.getDownloadDestPath() + fileItem.getName();
            String oldFilePath = SyncUtils.getDownloadedOldFilePath(fileItem.getDownloadDestPath(), fileItem.getName());
            QCL_File oldFile = new QCL_File(mContext, oldFilePath);
            if (oldFile.exists()) {
                if (success) {
                    oldFile.delete();
                } else {
                    SyncFileManager.getInstance(mContext).notTriggerEventMove(oldFilePath, destPath, false);
                }
            }
        }

        IOnListItemListener progressListener = SyncFileManager.getInstance(mContext).getOnNasFileListItemListener();
        if (progressListener != null) {
            // Progress -1 is sent to the list listener after every attempt, whether it succeeded
            // or not.
            progressListener.onItemProgress(fileItem, -1);
        }
        DebugLog.log("[SYNC] - done downloading file: " + fileItem.getDownloadDestPath() + fileItem.getName() + ", result:" + success);

        if (success) {
            fileItem.setCompleteTime(QCL_HelperUtil.getUTCDateTimeNow());
            fileItem.setTransferStatus(2);
            taskResult.setError(TaskResult.ReturnCode.SUCCESS);
            syncProcessHelper.updateOfflineTableTransferStatus(mContext, mServer, fileItem);
            IOnListItemListener resultListener = SyncFileManager.getInstance(mContext).getOnNasFileListItemListener();
            if (resultListener != null) {
                // The size and time shown in the list come from the NAS record rather than from
                // the downloaded file.
                fileItem.setSize(remoteFileItem.getSize());
                fileItem.setTime(remoteFileItem.getTime());
                resultListener.onListSubThumbnailChanged(fileItem);
                SyncUtils.listRecursiveCheckComplete(mContext, false, mSyncType, fileItem.getTargetPath(), mServer, resultListener);
            }
            TransferManager.getInstance().updateTransferStatusToDb(fileItem, getServer(), TypeCode.TYPE_SYNC_DOWNLOAD, mSyncType);
            setTransferStatusChanged(TypeCode.TYPE_SYNC_DOWNLOAD, fileItem);
            taskResult.setNotifyUI(true);

            QCL_FileItem localFileItem = syncProcessHelper.getLocalActualFileInfo(fileItem.getTargetPath(), fileItem.getName(), mSession.getServer());
            // The sync tables are written for forced updates (conflict callbacks),
            // TYPE_SYNC_DOWNLOAD tasks, or items whose action is DOWNLOAD. The NAS record takes
            // the local paths and is stored with the actual local modification time. The
            // pre-download entry keyed by the NAS file hash is then removed, and offline-browse
            // items also mark their parent folder for offline use.
            if (forceUpdateSyncedTable || mActionType == TypeCode.TYPE_SYNC_DOWNLOAD
                    || String.valueOf(ActionTodo.DOWNLOAD).equals(mFileItem.getActionTodo())) {
                QCL_Server server = mSession.getServer();
                if (localFileItem != null) {
                    remoteFileItem.setTargetPath(localFileItem.getTargetPath());
                    remoteFileItem.setDownloadDestPath(localFileItem.getDownloadDestPath());
                    syncProcessHelper.updateTableTimeAndSize(mContext, TransferTaskDatabaseManager.DATABASE_TYPE_SYNCED, server, remoteFileItem, localFileItem.getLocalLastModifyTime(), mSyncType, mActionType);
                    syncProcessHelper.updateTableTimeAndSize(mContext, TransferTaskDatabaseManager.DATABASE_TYPE_OFFLINE_FILE_INFO, server, remoteFileItem, localFileItem.getLocalLastModifyTime(), mSyncType, mActionType);
                    syncProcessHelper.updateTableTimeAndSize(mContext, TransferTaskDatabaseManager.DATABASE_TYPE_TRANSFER_STATUS, server, remoteFileItem, localFileItem.getLocalLastModifyTime(), mSyncType, mActionType);
                    DebugLog.log("[SYNC] - done upgrade synced for download :" + fileItem.getPath());
                    int nasFileHashCode = SystemConfig.getNasFileHashCode(fileItem);
                    SyncFileManager.getInstance(mContext).removePreDownloadItem(nasFileHashCode);
                    if (mSyncType == TransferTaskParam.SyncType.OFFLINE_BROWSE) {
                        SyncFileManager.getInstance(mContext).setParentFolderEnableOffline(mFileItem, server);
                    }
                }
            }
        } else {
            // Failure status priority: the Wi-Fi-only rule (7), cancel (5), missing permission
            // (16), conflict (15), NAS file missing, offline refusal (13), out of space, and
            // otherwise 3. Earlier checks win, so a cancelled transfer on mobile data under the
            // Wi-Fi-only rule is reported as FAILED_WIFI_ONLY.
            if (!mForce3GTransfer && QCL_NetworkCheck.isAvailable()
                    && QCL_NetworkCheck.getConnectiveType() != QCL_NetworkCheck.CONNECTIVE_TYPE_WIFI
                    && mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getInt("wifi_only", 0) == 1
                    && mNetworkPolicy == 1) {
                fileItem.setTransferStatus(7);
                taskResult.setError(TaskResult.ReturnCode.FAILED_WIFI_ONLY);
            } else if (mCancel) {
                fileItem.setTransferStatus(5);
                taskResult.setError(TaskResult.ReturnCode.CANCELED);
            } else if (processCode == ProcessCode.FAILED_NO_SYSTEM_PERMISSION) {
                fileItem.setTransferStatus(16);
                taskResult.setError(TaskResult.ReturnCode.FAILED_NO_SYSTEM_PERMISSION);
            } else if (processCode == ProcessCode.CONFLICT) {
                fileItem.setTransferStatus(15);
                taskResult.setError(TaskResult.ReturnCode.SYNC_FAILED_CONFLICT);
            } else if (!isNasExist) {
                fileItem.setTransferStatus(FileListDefineValue.DONE_TARGET_FILE_NOT_EXIST);
                fileItem.setCompleteTime(QCL_HelperUtil.getUTCDateTimeNow());
                taskResult.setError(TaskResult.ReturnCode.FAILED);
            } else if (isOfflineRejected) {
                fileItem.setTransferStatus(13);
                taskResult.setError(TaskResult.ReturnCode.FAILED);
            } else if (isNotEnoughSpace) {
                fileItem.setTransferStatus(FileListDefineValue.DONE_FAILED_STORAGE_OUT_OF_SPACE);
                taskResult.setError(TaskResult.ReturnCode.FAILED);
            } else {
                fileItem.setTransferStatus(3);
                taskResult.setError(TaskResult.ReturnCode.FAILED);
            }
            // The transfer-status row is written only when the offline table had a matching row to
            // update.
            int updatedCount = syncProcessHelper.updateOfflineTableTransferStatus(mContext, mServer, fileItem);
            IOnListItemListener resultListener = SyncFileManager.getInstance(mContext).getOnNasFileListItemListener();
            if (resultListener != null) {
                resultListener.onListSubThumbnailChanged(fileItem);
            }
            if (updatedCount > 0) {
                TransferManager.getInstance().updateTransferStatusToDb(fileItem, getServer(), TypeCode.TYPE_SYNC_DOWNLOAD, mSyncType);
            }
            setTransferStatusChanged(TypeCode.TYPE_SYNC_DOWNLOAD, fileItem);
            taskResult.setNotifyUI(true);
            DebugLog.log("[SYNC] - fail upgrade synced for download :" + fileItem.getDownloadDestPath() + fileItem.getName() + ", result:" + taskResult.getError());
        }
    }

    /**
     * Uploads one file and records the outcome. The size is reset to 0 and then set from the
     * source file when it exists. Missing parent folders are created on the NAS. Files go through
     * the resumable or the plain upload using an HttpClient made for this call, and folders
     * succeed without a transfer. On success the sync tables may be updated; a failure picks one
     * status by fixed priority.
     */
    private void actionUpload(QCL_FileItem fileItem, TaskResult taskResult, boolean isSendLastMTime, boolean forceUpdateSyncedTable)
    {
        TypeCode actionType = mActionType;
        SyncProcessHelper syncProcessHelper = SyncProcessHelper.getInstance(mContext);
        IOnListItemListener listener = SyncFileManager.getInstance(mContext).getOnNasFileListItemListener();
        // A sync upload whose path is empty or contains "http" takes the real local path from
        // getLocalActualFileInfo, when that finds one.
        if (isSendLastMTime && (fileItem.getPath().equals("") || fileItem.getPath().contains("http"))) {
            QCL_FileItem localFileItem = syncProcessHelper.getLocalActualFileInfo(fileItem.getTargetPath(), fileItem.getName(), mSession.getServer());
            if (localFileItem != null) {
                fileItem.setPath(localFileItem.getPath());
            }
        }

        ProcessCode processCode = ProcessCode.FAILED;
        String destFolderPath = fileItem.getTargetPath();
        String srcFilePath = fileItem.getPath();
        // The size is set to 0 first, so a missing or non-file source leaves the item with size
        // "0" rather than a stale value.
        fileItem.setSize(String.valueOf(0));
        if (srcFilePath != null && !srcFilePath.equals("")) {
            if (!new QCL_File(mContext, srcFilePath).isFile() && fileItem.getType() != CommonResource.FOLDER_TYPE) {
                if (srcFilePath.endsWith("/")) {
                    srcFilePath = srcFilePath + fileItem.getName();
                } else {
                    srcFilePath = srcFilePath + "/" + fileItem.getName();
                }
            }
            QCL_File srcFile = new QCL_File(mContext, srcFilePath);
            if (srcFile.exists() && srcFile.isFile()) {
                fileItem.setSize(String.valueOf(srcFile.length()));
            }
        }

        if (destFolderPath.charAt(destFolderPath.length() - 1) != '/') {
            destFolderPath = destFolderPath + "/";
        }
        DebugLog.log("[SYNC] - request Create folder task, dstFolderPath:" + destFolderPath);
        // create each parent folder inside the Qsync folder
        String[] folders = destFolderPath.split("/");
        // Walks the target path one segment at a time. For "/a/b/c/" the steps are parent "/" with
        // name a, then parent "/a/" with name b, then parent "/a/b/" with name c. addFolder is
        // called only when the parent path contains the home sync prefix, so the prefix folders
        // themselves are never created.
        String currentPath = "/";
        for (int i = 1; i < folders.length; i++) {
            currentPath = currentPath + folders[i] + "/";
            int lastSeparator = currentPath.lastIndexOf("/");
            int nameStart = currentPath.substring(0, lastSeparator).lastIndexOf("/") + 1;
            String parentPath = currentPath.substring(0, nameStart);
            String folderName = currentPath.substring(nameStart, lastSeparator);
            if (parentPath.contains("/home/.Qsync")) {
                DebugLog.log("[SYNC] - Create folder task, status:" + ListController.addFolder(mSession, parentPath, folderName, null)
                        + ", root:" + parentPath + ", name:" + folderName);
            }
        }

        boolean success;
        if (CommonResource.isFolderType(fileItem.getType())) {
            success = true;
        } else {
            // Status 1 is published to the tables and the task listener before the transfer. The
            // list listener is not told for NOT_SYNC tasks.
            fileItem.setTransferStatus(1);
            syncProcessHelper.updateOfflineTableTransferStatus(mContext, mServer, fileItem);
            if (listener != null && mSyncType != TransferTaskParam.SyncType.NOT_SYNC) {
                listener.onListSubThumbnailChanged(fileItem);
                listener.onItemProgress(fileItem, 0);
            }
            TransferManager.getInstance().updateTransferStatusToDb(fileItem, getServer(), actionType, mSyncType);
            setTransferStatusChanged(actionType, fileItem);
            initHttpClient();
            if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", mSession.getFirmwareVersion())) {
                DebugLog.log("resumeUploadFiletoServer() called");
                processCode = resumeUploadFiletoServer(isSendLastMTime);
                success = processCode == ProcessCode.SUCCESS;
                // After a resumable attempt that was not cancelled and ended with plain FAILED, a
                // fresh session is acquired and the whole file is sent once more with
                // uploadFiletoServer. Targets under the home sync prefix get no second attempt.
                if (!success && !mCancel && processCode == ProcessCode.FAILED
                        && !destFolderPath.startsWith("/home/.Qsync")) {
                    mErrorHandlingContext.reset();
                    QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, mErrorHandlingContext);
                    if (session != null && session.getSid().length() > 0) {
                        mSession = session;
                        processCode = uploadFiletoServer(isSendLastMTime);
                    } else {
                        processCode = ProcessCode.FAILED;
                    }
                    success = processCode == ProcessCode.SUCCESS;
                }
            } else {
                processCode = uploadFiletoServer(isSendLastMTime);
                success = processCode == ProcessCode.SUCCESS;
            }
            // The client is shut down right after the transfer; taskExecute's finally repeats the
            // call, which then does nothing.
            deinitHttpClient();
        }

        IOnListItemListener progressListener = SyncFileManager.getInstance(mContext).getOnNasFileListItemListener();
        if (progressListener != null) {
            progressListener.onItemProgress(fileItem, -1);
        }

        if (success) {
            fileItem.setCompleteTime(QCL_HelperUtil.getUTCDateTimeNow());
            fileItem.setTransferStatus(2);
            taskResult.setError(TaskResult.ReturnCode.SUCCESS);
            syncProcessHelper.updateOfflineTableTransferStatus(mContext, mServer, fileItem);
            IOnListItemListener resultListener = SyncFileManager.getInstance(mContext).getOnNasFileListItemListener();
            if (resultListener != null && mSyncType != TransferTaskParam.SyncType.NOT_SYNC) {
                resultListener.onListSubThumbnailChanged(fileItem);
            }
            TransferManager.getInstance().updateTransferStatusToDb(fileItem, getServer(), actionType, mSyncType);
            setTransferStatusChanged(actionType, fileItem);
            taskResult.setNotifyUI(true);
            long startTime = System.currentTimeMillis();
            QCL_FileItem localFileItem = syncProcessHelper.getLocalActualFileInfo(fileItem.getTargetPath(), fileItem.getName(), mSession.getServer());
            // Only sync uploads or forced updates record the local file's modification time, as
            // both time and local time, in the three sync tables. Plain uploads leave those tables
            // unchanged.
            if (localFileItem != null
                    && (forceUpdateSyncedTable || mActionType == TypeCode.TYPE_SYNC_UPLOAD)) {
                QCL_Server server = mSession.getServer();
                localFileItem.setTime(localFileItem.getLocalLastModifyTime());
                syncProcessHelper.updateTableTimeAndSize(mContext, TransferTaskDatabaseManager.DATABASE_TYPE_SYNCED, server, localFileItem, localFileItem.getLocalLastModifyTime(), mSyncType, mActionType);
                syncProcessHelper.updateTableTimeAndSize(mContext, TransferTaskDatabaseManager.DATABASE_TYPE_OFFLINE_FILE_INFO, server, localFileItem, localFileItem.getLocalLastModifyTime(), mSyncType, mActionType);
                syncProcessHelper.updateTableTimeAndSize(mContext, TransferTaskDatabaseManager.DATABASE_TYPE_TRANSFER_STATUS, server, localFileItem, localFileItem.getLocalLastModifyTime(), mSyncType, mActionType);
            }
            DebugLog.log("[SYNC] - success upgrade synced for upload, target:" + fileItem.getTargetPath() + ", fileName:"
                    + fileItem.getName() + ", during:" + (System.currentTimeMillis() - startTime));
            return;
        }

        // The failure priority matches downloads, with permission denied (8) and the
        // quota-or-permission code added after conflict. The Wi-Fi-only rule still wins over
        // cancel.
        if (!mForce3GTransfer && QCL_NetworkCheck.isAvailable()
                && QCL_NetworkCheck.getConnectiveType() != QCL_NetworkCheck.CONNECTIVE_TYPE_WIFI
                && mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getInt("wifi_only", 0) == 1
                && mNetworkPolicy == 1) {
            fileItem.setTransferStatus(7);
            taskResult.setError(TaskResult.ReturnCode.FAILED_WIFI_ONLY);
        } else if (mCancel) {
            fileItem.setTransferStatus(5);
            taskResult.setError(TaskResult.ReturnCode.CANCELED);
        } else if (processCode == ProcessCode.FAILED_NO_SYSTEM_PERMISSION) {
            fileItem.setTransferStatus(16);
            taskResult.setError(TaskResult.ReturnCode.FAILED_NO_SYSTEM_PERMISSION);
        } else if (processCode == ProcessCode.CONFLICT) {
            fileItem.setTransferStatus(15);
            taskResult.setError(TaskResult.ReturnCode.SYNC_FAILED_CONFLICT);
        } else if (processCode == ProcessCode.UPLOAD_STATUS_PERMISSION_DENY) {
            fileItem.setTransferStatus(8);
            taskResult.setError(TaskResult.ReturnCode.FAILED_PERMISSION_DENIED);
        } else if (processCode == ProcessCode.UPLOAD_STATUS_REMOTE_FOLDER_QUOTA_OR_PERMISSION_ERROR) {
            fileItem.setTransferStatus(FileListDefineValue.DONE_FAILED_VOLUMN_READ_DELETABLE);
            taskResult.setError(TaskResult.ReturnCode.FAILED);
        } else {
            fileItem.setTransferStatus(3);
            taskResult.setError(TaskResult.ReturnCode.FAILED);
        }
        int updatedCount = syncProcessHelper.updateOfflineTableTransferStatus(mContext, mServer, fileItem);
        IOnListItemListener resultListener = SyncFileManager.getInstance(mContext).getOnNasFileListItemListener();
        if (resultListener != null && mSyncType != TransferTaskParam.SyncType.NOT_SYNC) {
            resultListener.onListSubThumbnailChanged(fileItem);
        }
        // NOT_SYNC tasks always get their status row written. Other tasks get it only when the
        // offline table had a row to update.
        if (mSyncType == TransferTaskParam.SyncType.NOT_SYNC || updatedCount > 0) {
            TransferManager.getInstance().updateTransferStatusToDb(fileItem, getServer(), actionType, mSyncType);
        }
        setTransferStatusChanged(actionType, fileItem);
        taskResult.setNotifyUI(true);
        DebugLog.log("[SYNC] - fail upgrade synced for upload, target:" + fileItem.getTargetPath() + ", name:"
                + fileItem.getName());
    }

    /**
     * Upload without sync bookkeeping, used for config uploads. It has the same size setup,
     * parent-folder creation and resumable-then-plain sequence as actionUpload. It never sends
     * mtime and touches no tables or list listeners, and a failure only sets the item status and
     * result.
     */
    private void actionUploadPure(QCL_FileItem fileItem, TaskResult taskResult)
    {
        ProcessCode processCode = ProcessCode.FAILED;
        String destFolderPath = fileItem.getTargetPath();
        String srcFilePath = fileItem.getPath();
        fileItem.setSize(String.valueOf(0));
        if (srcFilePath != null && !srcFilePath.equals("")) {
            if (!new QCL_File(mContext, srcFilePath).isFile() && fileItem.getType() != CommonResource.FOLDER_TYPE) {
                if (srcFilePath.endsWith("/")) {
                    srcFilePath = srcFilePath + fileItem.getName();
                } else {
                    srcFilePath = srcFilePath + "/" + fileItem.getName();
                }
            }
            QCL_File srcFile = new QCL_File(mContext, srcFilePath);
            if (srcFile.exists() && srcFile.isFile()) {
                fileItem.setSize(String.valueOf(srcFile.length()));
            }
        }

        if (destFolderPath.charAt(destFolderPath.length() - 1) != '/') {
            destFolderPath = destFolderPath + "/";
        }
        DebugLog.log("[SYNC] - uploadPure, request Create folder task, dstFolderPath:" + destFolderPath);
        // create each parent folder inside the Qsync folder
        String[] folders = destFolderPath.split("/");
        String currentPath = "/";
        for (int i = 1; i < folders.length; i++) {
            currentPath = currentPath + folders[i] + "/";
            int lastSeparator = currentPath.lastIndexOf("/");
            int nameStart = currentPath.substring(0, lastSeparator).lastIndexOf("/") + 1;
            String parentPath = currentPath.substring(0, nameStart);
            String folderName = currentPath.substring(nameStart, lastSeparator);
            if (parentPath.contains("/home/.Qsync")) {
                DebugLog.log("[SYNC] - uploadPure, Create folder task, status:"
                        + ListController.addFolder(mSession, parentPath, folderName, null) + ", root:" + parentPath + ", name:" + folderName);
            }
        }

        boolean success;
        if (CommonResource.isFolderType(fileItem.getType())) {
            success = true;
        } else {
            fileItem.setTransferStatus(1);
            initHttpClient();
            if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", mSession.getFirmwareVersion())) {
                DebugLog.log("resumeUploadFiletoServer() called");
                processCode = resumeUploadFiletoServer(false);
                success = processCode == ProcessCode.SUCCESS;
                // Unlike actionUpload, the plain-upload fallback runs after any resumable failure
                // except cancel and conflict, including the permission and quota codes.
                if (!success && !mCancel && processCode != ProcessCode.CONFLICT
                        && !destFolderPath.startsWith("/home/.Qsync")) {
                    mErrorHandlingContext.reset();
                    QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, mErrorHandlingContext);
                    if (session != null && session.getSid().length() > 0) {
                        mSession = session;
                        processCode = uploadFiletoServer(false);
                    } else {
                        processCode = ProcessCode.FAILED;
                    }
                    success = processCode == ProcessCode.SUCCESS;
                }
            } else {
                processCode = uploadFiletoServer(false);
                success = processCode == ProcessCode.SUCCESS;
            }
            deinitHttpClient();
        }

        if (success) {
            fileItem.setCompleteTime(QCL_HelperUtil.getUTCDateTimeNow());
            fileItem.setTransferStatus(2);
            taskResult.setError(TaskResult.ReturnCode.SUCCESS);
            DebugLog.log("[SYNC] - UploadPure, success upgrade synced for upload, target:" + fileItem.getTargetPath()
                    + ", fileName:" + fileItem.getName());
            return;
        }

        // Cancel and conflict are checked before the Wi-Fi-only rule here, which is the reverse of
        // actionUpload's order.
        if (mCancel) {
            fileItem.setTransferStatus(5);
            taskResult.setError(TaskResult.ReturnCode.CANCELED);
        } else if (processCode == ProcessCode.CONFLICT) {
            fileItem.setTransferStatus(15);
            taskResult.setError(TaskResult.ReturnCode.SYNC_FAILED_CONFLICT);
        } else if (!mForce3GTransfer && QCL_NetworkCheck.isAvailable()
                && QCL_NetworkCheck.getConnectiveType() != QCL_NetworkCheck.CONNECTIVE_TYPE_WIFI
                && mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getInt("wifi_only", 0) == 1
                && mNetworkPolicy == 1) {
            fileItem.setTransferStatus(7);
            taskResult.setError(TaskResult.ReturnCode.FAILED_WIFI_ONLY);
        } else {
            fileItem.setTransferStatus(3);
            taskResult.setError(TaskResult.ReturnCode.FAILED);
        }
        DebugLog.log("[SYNC] - UploadPure, fail upgrade synced for upload, target:" + fileItem.getTargetPath() + ", name:"
                + fileItem.getName());
    }

    /**
     * Routes QCL_PercentageListener callbacks onto this task's fields, so getProgress and
     * getTransferedFileLengthInBytes reflect the running transfer. Speed goes through
     * setAverageSpeed and so reaches the task listener.
     */
    class TaskPercentageListener implements QCL_PercentageListener
    {
        @Override
        public void notifyProgress(int progress)
        {
            mProcessPercentage = progress;
        }

        @Override
        public void notifyAverageSpeed(float speed)
        {
            setAverageSpeed(speed);
        }

        @Override
        public void notifyInfo(long length)
        {
            mTransferedFileLengthInBytes = length;
        }
    }

    /**
     * Multipart body for upload_and_move: a header part named uploadfile carrying the possibly
     * renamed file name, then the raw file bytes, then the closing boundary. getContentLength adds
     * up those same three pieces, so the declared length matches what writeTo sends as long as the
     * file keeps its size and the loop is not cut short.
     */
    class UploadFileEntity extends AbstractHttpEntity implements Cloneable
    {
        private File mFile;
        private String mRequestHeader;
        private String mRequestTailer;
        private boolean mSyncMode = false;
        private QCL_FileItem mFileItem = null;

        public UploadFileEntity(File file, String type, boolean isSendLastMTime, QCL_FileItem fileItem) {
            try {
                // Resolving the name here records it in the shared uploaded-name map for auto
                // uploads. If this throws, the header stays null and getContentLength returns -1.
                String fileName = getUploadFileNameProcess(file);

                mFile = file;
                setContentType(type);
                mRequestHeader =
                        "--*****\r\n" +
                                "Content-Disposition: form-data;name=\"uploadfile\";filename=\"" + fileName + "\"\r\n" +
                                "Content-Type: application/x-www-form-urlencoded\r\n\r\n";
                mRequestTailer = "\r\n" + "--*****--" + "\r\n";

                mSyncMode = isSendLastMTime;
                mFileItem = fileItem;
            }
            catch (Exception e)
            {
                DebugLog.log(e);
            }
        }

        @Override
        public InputStream getContent()
                throws IOException, IllegalStateException
        {
            return new FileInputStream(mFile);
        }

        @Override
        public long getContentLength()
        {
            try
            {
                long headerLength = mRequestHeader.getBytes("UTF-8").length;
                // The tailer is ASCII, so its character count equals its byte count. The header is
                // measured in UTF-8 bytes because the file name may contain non-ASCII characters.
                long tailerLength = mRequestTailer.length();

                return headerLength + mFile.length() + tailerLength;
            }
            catch (Exception e)
            {
                DebugLog.log(e);
            }
            return (long) -1.0;
        }

        /**
         * Writes the header, then the file in 8 KB reads, then the tailer. Transferred bytes,
         * percent and speed are updated after every read. The loop stops on cancel, at end of
         * file, or once the transferred count goes past the total. Errors are logged and not
         * rethrown, and the item gets status 16 when storage permission is missing. Both streams
         * are closed in finally.
         */
        @Override
        public void writeTo(OutputStream os)
                throws IOException
        {
            if (os == null)
            {
                throw new IllegalArgumentException("Output stream may not be null");
            }
            TypeCode taskType = mActionType;

            final InputStream in = new FileInputStream(mFile);

            try
            {
                TaskPercentageListener listener = new TaskPercentageListener();

                long startTime = SystemClock.uptimeMillis();
                float transitTime;
                float averageSpeed;
                byte[] b = new byte[8192];
                int t = 0;
                int percentage = 0;
                long send_length = 0;
                os.write(mRequestHeader.getBytes("UTF-8"));
                int loopIdx = 1;
                // The transferred count starts at 0, set by uploadFiletoServer, so it counts only
                // file-body bytes, and percent reaches 100 when the whole file has been sent.
                while ((!mCancel) && (mTransferedFileLengthInBytes <= mTotalFileLengthInBytes) && ((t = in.read(b)) > 0))
                {
                    if( ++loopIdx % 100 == 0 ) {
                        System.gc();
                    }
                    os.write(b, 0, t);
                    send_length = t;
                    mTransferedFileLengthInBytes += send_length;
                    mForTransferRateFileLengthInBytes += send_length;

                    listener.notifyInfo(mTransferedFileLengthInBytes);
                    percentage = mTotalFileLengthInBytes <= 0 ? 0 : (int)Math.round(((double)mTransferedFileLengthInBytes/(double)mTotalFileLengthInBytes) * 100);
                    listener.notifyProgress(percentage);

                    transitTime = (float) (SystemClock.uptimeMillis() - startTime) / 1000;
                    averageSpeed = (float) mForTransferRateFileLengthInBytes / transitTime;

                    mFileItem.setTransferStatus(1);
                    setTransferProgressChanged(taskType, mFileItem, mServer.getName(), percentage,
                            averageSpeed, mTransferedFileLengthInBytes, mTotalFileLengthInBytes);
                }

                os.write(mRequestTailer.getBytes());
                os.flush();
            }
            catch(Exception e)
            {
                DebugLog.log(e);
                boolean hasStoragePermission = DynamicPermissionManager.getInstance().hasStoragePermission(mContext);
                if (!hasStoragePermission) {
                    mFileItem.setTransferStatus(16);
                }
            }
            finally
            {
                os.close();
                in.close();
            }
        }

        @Override
        public boolean isStreaming()
        {
            return false;
        }

        @Override
        public Object clone()
                throws CloneNotSupportedException
        {
            return super.clone();
        }

        /**
         * Reported as repeatable because getContent and writeTo open the file anew on each call,
         * so the client can send the body again.
         */
        @Override
        public boolean isRepeatable()
        {
            return true;
        }
    }

    /**
     * Multipart body for chunked_upload: a Filename part holding a backslash and the local file
     * name, then a Filedata part with the bytes from the current offset to the end, then the
     * closing boundary. The local name is used as is and does not go through
     * getUploadFileNameProcess.
     */
    class ChunkedUploadFileEntity extends AbstractHttpEntity implements Cloneable
    {
        private File mFile;
        private String mRequestHeader;
        private String mRequestTailer;
        private boolean mSyncMode = false;
        private QCL_FileItem mFileItem = null;

        public ChunkedUploadFileEntity(File file, String type, boolean isSendLastMTime, QCL_FileItem fileItem) {
            try {
                mFile = file;
                setContentType(type);
                mRequestHeader =
                        "--*****\r\n" +
                                "Content-Disposition: form-data; name=\"Filename\"" + "\r\n\r\n" +
                                "\\" + mFile.getName() + "\r\n" +
                                "--*****\r\n" +
                                "Content-Disposition: form-data; name=\"Filedata\"; filename=\"" + mFile.getName() + "\"" + "\r\n" +
                                "Content-Type: application/octet-stream\r\n\r\n";
                mRequestTailer = "\r\n" + "--*****--" + "\r\n";

                mSyncMode = isSendLastMTime;
                mFileItem = fileItem;
            }
            catch (Exception e)
            {
                DebugLog.log(e);
            }
        }

        @Override
        public InputStream getContent()
                throws IOException, IllegalStateException
        {
            return new FileInputStream(mFile);
        }

        @Override
        public long getContentLength()
        {
            try
            {
                long headerLength = mRequestHeader.getBytes("UTF-8").length;
                long tailerLength = mRequestTailer.length();

                // The length counts only bytes after the resume offset. For example, with a
                // 10,000-byte file, offset 4,096, a 150-byte header and the 13-byte tailer, the
                // length is 150 + 5,904 + 13 = 6,067.
                return headerLength + mFile.length() -mTransferedFileLengthInBytes + tailerLength;
            }
            catch (Exception e)
            {
                DebugLog.log(e);
            }
            return (long) -1.0;
        }

        /**
         * Same reporting, error handling and stop conditions as UploadFileEntity.writeTo, but the
         * body is read through a RandomAccessFile positioned at the offset, and all three handles
         * are closed in finally.
         */
        @Override
        public void writeTo(OutputStream os)
                throws IOException
        {
            TypeCode taskType = mActionType;

            if (os == null)
            {
                throw new IllegalArgumentException("Output stream may not be null");
            }
            final InputStream in = new FileInputStream(mFile);
            // continue from the offset already stored on the NAS
            final RandomAccessFile rf = new RandomAccessFile(mFile,"r");
            rf.seek(mTransferedFileLengthInBytes);
            try
            {
                TaskPercentageListener listener = new TaskPercentageListener();

                long startTime = SystemClock.uptimeMillis();
                float transitTime;
                float averageSpeed;
                byte[] b = new byte[8192];
                int t = 0;
                int percentage = 0;
                long send_length = 0;

                os.write(mRequestHeader.getBytes("UTF-8"));
                mFile.getPath();

                int loopIdx = 1;
                // The transferred count starts at the offset, so percent reflects the whole file.
                // With offset 4,096 of 10,000 bytes, the first read returns the remaining 5,904
                // bytes, the count reaches 10,000 and percent becomes 100.
                while ((!mCancel) && (mTransferedFileLengthInBytes <= mTotalFileLengthInBytes) && (t = rf.read(b)) > 0)
                {
                    if( ++loopIdx % 100 == 0 ) {
                        System.gc();
                    }
                    os.write(b, 0, t);
                    send_length = t;
                    mTransferedFileLengthInBytes += send_length;
                    mForTransferRateFileLengthInBytes += send_length;

                    listener.notifyInfo(mTransferedFileLengthInBytes);
                    percentage = mTotalFileLengthInBytes <= 0 ? 0 : (int)Math.round(((double)mTransferedFileLengthInBytes/(double)mTotalFileLengthInBytes) * 100);
                    listener.notifyProgress(percentage);

                    transitTime = (float) (SystemClock.uptimeMillis() - startTime) / 1000;
                    averageSpeed = (float) mForTransferRateFileLengthInBytes / transitTime;

                    mFileItem.setTransferStatus(1);
                    setTransferProgressChanged(taskType, mFileItem, mServer.getName(), percentage,
                            averageSpeed, mTransferedFileLengthInBytes, mTotalFileLengthInBytes);
                }

                os.write(mRequestTailer.getBytes());
                os.flush();
            }
            catch(Exception e)
            {
                DebugLog.log(e);
                boolean hasStoragePermission = DynamicPermissionManager.getInstance().hasStoragePermission(mContext);
                if (!hasStoragePermission) {
                    mFileItem.setTransferStatus(16);
                }
            }
            finally
            {
                os.close();
                in.close();
                rf.close();
            }
        }

        @Override
        public boolean isStreaming()
        {
            return false;
        }

        @Override
        public Object clone()
                throws CloneNotSupportedException
        {
            return super.clone();
        }

        @Override
        public boolean isRepeatable()
        {
            return true;
        }
    }

    /**
     * Callbacks for the UI side of this task. onProgressChanged is throttled to one call per
     * second; onTaskTransferRate and onTaskStatusChanged are called on every change.
     */
    public interface OnTaskListener
    {
        void onProgressChanged(TypeCode type, QCL_FileItem file, String serverName, int percentage, float speed, long progress, long max);
        void onTaskTransferRate(float rate);
        void onTaskStatusChanged(TypeCode type, QCL_FileItem file);
    }

    public void setOnTaskListener(OnTaskListener listener)
    {
        mOnTaskListener = listener;
    }

    /**
     * Forgets one local name for one server, so the name it was given can be handed out again.
     * Returns false only for null arguments.
     */
    public boolean removeUploadedFileNameMap(String uniqueId, String fileName) {
        if( uniqueId == null || fileName == null ){
            return false;
        }

        if (mUploadedFileNameMap != null) {
            HashMap<String, String> map = mUploadedFileNameMap.get(uniqueId);
            if (map != null) {
                map.remove(fileName);
            }
        }

        return true;
    }

    /**
     * Clears the names recorded for every server. The map is static, so this affects all tasks.
     */
    public boolean removeAllUploadedFileNameMap() {
        if( mUploadedFileNameMap != null ){
            mUploadedFileNameMap.clear();
        }
        return true;
    }

    /**
     * Drops all recorded names for one server. Returns false only for a null id.
     */
    public boolean clearUploadedFileNameMap(String uniqueId) {
        if( uniqueId == null ){
            return false;
        }
        if( mUploadedFileNameMap != null ){
            mUploadedFileNameMap.remove(uniqueId);
        }
        return true;
    }

    /**
     * For auto uploads, names the upload after the photo's date: the EXIF DateTime reformatted to
     * yyyy-MM-dd HH.mm.ss, or the file's modification time when EXIF is missing or cannot be
     * parsed, plus the original extension. The original name is kept instead when the matching
     * preference is set. Other task types always keep the local name.
     */
    private String getUploadFileNameProcess(File file)
    {
        String fileName = file.getName();

        if (mActionType == TypeCode.TYPE_AUTO_UPLOAD)
        {
            ExifInterface exif = null;
            try {
                exif = new ExifInterface(file.getPath());
            } catch (IOException e) {
                DebugLog.log(e);
            }

            String strDate = exif != null ? exif.getAttribute(ExifInterface.TAG_DATETIME) : null;
            if (strDate == null)
            {
                long long_date = file.lastModified();
                Date date = new Date(long_date);
                SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss", Locale.getDefault());
                strDate = sdf1.format(date);
            }
            else
            {
                try
                {
                    // '/' and '-' are both turned into ':' before parsing, so EXIF dates written
                    // as yyyy/MM/dd or yyyy-MM-dd both match the yyyy:MM:dd HH:mm:ss pattern.
                    strDate = strDate.replace("/", ":");
                    strDate = strDate.replace("-", ":");
                    SimpleDateFormat sdfDateTime = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
                    Date date = sdfDateTime.parse(strDate);
                    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
                    strDate = sdf1.format(date);
                }
                catch (Exception e)
                {
                    DebugLog.log(e);

                    long long_date = file.lastModified();
                    Date date = new Date(long_date);
                    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss", Locale.getDefault());
                    strDate = sdf1.format(date);
                }
            }

            // The extension is taken from the last dot onward, for example ".jpg", and is appended
            // to the date name.
            String fileType = file.getName().substring(file.getName().lastIndexOf("."));
            // Two kinds of server read different original-filename preference keys. A value of 0,
            // the default, means the date name is used.
            if (mServer.isQGenie()) {
                if (mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getInt("qgenie_photo_upload_use_original_filename", 0) == 0) {
                    fileName = strDate + fileType;
                }
            } else {
                if (mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getInt("photo_upload_use_original_filename", 0) == 0) {
                    fileName = strDate + fileType;
                }
            }

            // If another local file already received this name on the same server, suffixes -1, -2
            // and so on are tried until one is unused. For example, two photos taken in the same
            // second as D.jpg become D.jpg and D-1.jpg. A local name already in the map is
            // reassigned without a suffix, and the first file for a server starts a new map with
            // no collision check.
            if (mUploadedFileNameMap != null) {
                HashMap<String, String> map = mUploadedFileNameMap.get(mServer.getUniqueID());
                if (map == null) {
                    map = new HashMap<String, String>();
                } else {
                    if (map.containsValue(fileName)) {
                        if (!map.containsKey(file.getName())) {
                            int index = 1;
                            fileName = strDate + "-" + String.valueOf(index) + fileType;
                            while (map.containsValue(fileName)) {
                                fileName = strDate + "-" + String.valueOf(++index) + fileType;
                            }
                        }
                    }
                }
                map.put(file.getName(), fileName);
                mUploadedFileNameMap.put(mServer.getUniqueID(), map);
            }
        }

        return fileName;
    }

    private static String getTempRootFolderDir(String chunkedUploadPath)
    {
        String tempRootFolderDir = "";
        if (!SyncUtils.isStringNotEmpty(chunkedUploadPath)) {
            return tempRootFolderDir;
        }

        if (chunkedUploadPath.startsWith("qtf://"))
        {
            tempRootFolderDir = "/home";
        }
        else
        {
            String[] paths = chunkedUploadPath.split("/");
            DebugLog.log("paths.length: " + paths.length);
            if (paths != null && paths.length > 0) {
                tempRootFolderDir = "/" + paths[1];
            }
        }

        DebugLog.log("tempRootFolderDir: " + tempRootFolderDir);
        return tempRootFolderDir;
    }

    /**
     * Writes one update-center row. A file row records target and destination folders, name,
     * extension and size. A folder row records the parent directories of both paths, size 0 and an
     * empty extension. The ActionTodo and type code are stored as ordinals, so reordering those
     * enums changes what existing rows mean.
     */
    public static void insertLogToFileUpdateCenter(Context context, TypeCode type, QCL_FileItem fileItem, QCL_Server server, int updated_at, ActionTodo actionTodo, int action_display, int folder_sync_type)
    {
        QCL_FileUpdateCenterDatabaseManager fueDbManager = new QCL_FileUpdateCenterDatabaseManager(context);
        ContentValues values = new ContentValues();
        values.put("server_unique_id", fileItem.getServerUniqueId());
        String content_type = fileItem.getType();
        values.put("content_type", content_type);
        if (CommonResource.isFolderType(content_type)) {
            String remote = SyncUtils.getParentFolderDir(fileItem.getTargetPath());
            String local = SyncUtils.getParentFolderDir(fileItem.getDownloadDestPath());
            // the name of the folder on the side that changed: the sync folder's own name differs on the two sides
            String name = SyncUtils.getParentFolderName(updated_at == 1 ? fileItem.getDownloadDestPath() : fileItem.getTargetPath());
            values.put("from_path", remote);
            values.put("to_path", local);
            values.put("file_name", name);
            values.put("extension", "");
            values.put("file_size", "0");
        } else {
            values.put("from_path", fileItem.getTargetPath());
            values.put("to_path", fileItem.getDownloadDestPath());
            values.put("file_name", fileItem.getName());
            values.put("extension", FilenameUtils.getExtension(fileItem.getName()));
            values.put("file_size", fileItem.getSize());
        }
        values.put("display_path", fileItem.getDisplayPath());
        // task_todo is stored as the ordinal's decimal string, while action_type and
        // action_display are stored as integers.
        values.put("task_todo", String.valueOf(actionTodo.ordinal()));
        values.put("action_type", type.ordinal());
        values.put("action_display", action_display);

        values.put("complete_time", QCL_HelperUtil.getUTCDateTimeNow());
        values.put("update_at", updated_at);

        // Without a server, the server name and NAS id columns are left out of the row.
        if (server != null) {
            values.put("server_name", server.getName());
            values.put("nas_uid", server.getNASUid());
            values.put("NasUserUid", server.getNasUserId());
        }

        values.put("folder_sync_type", folder_sync_type);

        fueDbManager.insert(values);
    }

    public void setTransferTaskListener( TransferTaskParam.TransferTaskListener listener ){
        mTransferTaskListener = listener;
    }

    public TransferTaskParam.TransferTaskListener getTransferTaskListener(){
        return mTransferTaskListener;
    }

    public void setQsyncLogId( long qsyncLogId ){
        mQsyncLogId = qsyncLogId;
    }

    public long getQsyncLogId(){
        return mQsyncLogId;
    }

    public void setSyncType( TransferTaskParam.SyncType syncType ){
        mSyncType = syncType;
    }

    public TransferTaskParam.SyncType getSyncType(){
        return mSyncType;
    }

    @Override
    public TransferStatusDefineValue.TypeCode getActionType() {
        return mActionType;
    }

    public void setCopyMoveToFolderSyncFolder( TransferStatusDefineValue.ActionTodo copyMoveToFolderSyncFolder ) {
        this.mCopyMoveToFolderSyncFolder = copyMoveToFolderSyncFolder;
    }

    /**
     * Zeroing the timestamp lets the next progress report pass the one-second throttle at once.
     */
    public void updateTransferringStatusNow() {
        mPrevTransferStatusUpdate = 0;
    }

    /**
     * Created by initHttpClient and shut down and cleared by deinitHttpClient. The upload methods
     * use mHttpClient only between those two calls.
     */
    private ThreadSafeClientConnManager mClientConnectionManager;
    private QCL_Server mServer = null;
    private QCL_FileItem mFileItem = null;
    private QCL_Session mSession = null;
    private Context mContext = null;
    private QBW_CommandResultController mErrorHandlingContext = null;
    private TypeCode mActionType = TypeCode.TYPE_UNKNOW;
    /**
     * Bytes done for the current file. Downloads start it at 0 or at the temp file's length,
     * chunked uploads at the NAS offset. The read loops and upload entities add to it, and it is
     * also the upload loop's limit check.
     */
    private long mTransferedFileLengthInBytes = 0;
    /**
     * Numerator of the average speed reported during transfers; every read or write adds its byte
     * count to it.
     */
    private long mForTransferRateFileLengthInBytes = 0;
    private long mTotalFileLengthInBytes = 0;
    /**
     * Wall-clock time of the last progress report, used for the one-second throttle.
     */
    private long mPrevTransferStatusUpdate = 0;
    private int mProcessPercentage = 0;
    /**
     * Set by cancel() and polled by the transfer loops and response readers. Each handler clears
     * it when it starts.
     */
    private boolean mCancel = false;
    /**
     * Set by reset(). call()'s finally reads it to choose the requeue branch and then clears it.
     */
    private boolean mReset = false;
    /**
     * A value of 1 enables the Wi-Fi-only rule, together with the wifi_only preference and a
     * non-Wi-Fi connection.
     */
    private int mNetworkPolicy = 0;
    /**
     * Only OVERWRITE_RULE_SKIP_EXISTING changes behaviour, and only for non-sync tasks in
     * taskExecute.
     */
    private int mOverwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;
    private HttpURLConnection mHttpUrlConnection = null;
    private HttpClient mHttpClient = null;
    private HttpPost mHttpPost = null;
    /**
     * Chunked upload id, read from the transfer database or obtained from start_chunked_upload. It
     * is sent in every chunked status, upload and delete request.
     */
    private String mUploadId = "";

    private OnTaskListener mOnTaskListener = null;

    private TransferTaskParam.TransferTaskListener mTransferTaskListener = null;
    /**
     * Checked after the NAS accepts an upload: when true, the result is CONFLICT instead of
     * SUCCESS, and chunked data on the NAS is deleted.
     */
    private boolean mUploadSyncConflict = false;
    /**
     * Log id passed back with every task listener callback; it stays -1 until setQsyncLogId is
     * called.
     */
    private long mQsyncLogId = -1;
    private TransferTaskParam.SyncType mSyncType = TransferTaskParam.SyncType.NOT_SYNC;
    /**
     * COPY_AT_LOCAL or MOVE_AT_LOCAL makes taskExecute copy or move the local file into the sync
     * folder before the type switch. Null or NONE skips that step.
     */
    private TransferStatusDefineValue.ActionTodo mCopyMoveToFolderSyncFolder = null;

    private TransferProcess.TransferProcessCallback mTransferProcessCallback = null;

    /**
     * Callbacks handed to the conflict policy. The download and upload callbacks run the transfer
     * on this task with forced sync-table updates, and doActionResult runs none. Each one then
     * shuts the HTTP client, clears the connection and notifies observers with its own TaskResult,
     * separate from the one call() reports.
     */
    private IFileOperation mIFileOperation = new IFileOperation() {

        @Override
        public void doActionDownload(QCL_FileItem fileItem, TaskResult taskResult, boolean keepTransferFailedFile) {
            actionDownload(fileItem, null, false, taskResult, keepTransferFailedFile, true);

            deinitHttpClient();
            mHttpUrlConnection = null;
            setChanged();
            notifyObservers(taskResult);
        }

        @Override
        public void doActionUpload(QCL_FileItem fileItem, TaskResult taskResult, boolean isSendLastMTime) {
            actionUpload(fileItem, taskResult, isSendLastMTime, true);

            deinitHttpClient();
            mHttpUrlConnection = null;
            setChanged();
            notifyObservers(taskResult);
        }

        @Override
        public void doActionResult(QCL_FileItem fileItem, TaskResult taskResult, boolean isSendLastMTime) {
            deinitHttpClient();
            mHttpUrlConnection = null;
            setChanged();
            notifyObservers(taskResult);
        }
    };
}
