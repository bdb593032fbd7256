/*
 * Resolves conflicts between a local file and its NAS counterpart during sync, either by applying
 * a stored or server-side policy or by asking the user. handleConflict resolves policy 0 through
 * getConflictPolicy, which tries the local server-profile database and, when the network and
 * firmware allow it, two HTTP settings requests to the NAS. Policies 3 and 4 are carried out
 * through the caller's IFileOperation callbacks, policies 1 and 2 only report completion and write
 * an event log, and policy 5 queues the conflict. Inserting into that queue posts a main-thread
 * message that shows a four-choice dialog for the queue head; the chosen row is mapped to a policy
 * and replayed through handleConflict on a background thread. The queue and its hash-code set are
 * changed together under the set's monitor, and requestConflictRenameOnNAS and
 * requestConflictRenameOnLocal do the actual renames and submit the follow-up upload and download
 * requests.
 */
package com.zendavel.qsync.transferstatus;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.CompoundButton;

import com.zendavel.qsync.Interface.ISetCallback;
import com.zendavel.qsync.QsyncApplication;
import com.zendavel.qsync.R;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.common.SystemConfig;
import com.zendavel.qsync.controller.AuthController;
import com.zendavel.qsync.controller.ListController;
import com.zendavel.qsync.filestation.HttpRequestConfig;
import com.zendavel.qsync.jsonTypeRef.qbox_get_sync_log;
import com.zendavel.qsync.nasfilelist.FolderSyncManager;
import com.zendavel.qsync.preference.PreferenceDefineValue;
import com.zendavel.qsync.process.SyncProcessDefineValue;
import com.lanmetro.base.ui.widget.dialog.QBU_UtilViewHolder;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.database.QCL_ServerProfileListDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.talraren.util.FileSizeConvert;

/**
 * One instance serves the whole process; its queue, hash-code set and handler are shared by the
 * threads that enqueue conflicts, the main-thread dialog and the worker threads started from the
 * dialog.
 */
public class SyncFileConflictPolicy {
    /**
     * The same code is posted by the queue-insert callback and again by the positive-button
     * handler when more conflicts remain, so both paths lead into the same dialog builder.
     */
    private final static int MESSAGE_SHOW_OPTION_DIALOG = 1;

    /**
     * Set once by the constructor; because getInstance ignores the context on later calls, the
     * context from the first caller is used for every string, database and network call.
     */
    private Context mContext = null;
    private static SyncFileConflictPolicy sInstance = null;

    /**
     * Compared with session.getSSL() in getRequest to decide between an HttpsURLConnection with
     * certificate settings and a plain HttpURLConnection.
     */
    private static final String SSLON = "https://";
    /**
     * Used as the connect timeout in milliseconds; getRequest doubles it for the read timeout, so
     * a settings request can wait 30000 ms to connect and 60000 ms for data.
     */
    private static final int DEFAULT_TIMEOUT = 30000;

    /**
     * Runs after every offer into mTaskQueue and posts the dialog message only when no dialog
     * fragment is showing. Conflicts queued while a dialog is open wait until the positive-button
     * handler dequeues and re-posts.
     */
    private ISetCallback mSetCallback = new ISetCallback() {
        @Override
        public void onInsert(Object object) {
            if (!QBU_DialogMgr.getInstance().isDialogFragmentShow()) {
                mHandler.sendEmptyMessage(MESSAGE_SHOW_OPTION_DIALOG);
            }
        }
    };
    /**
     * Conflicts waiting for the user; the dialog reads the head with peek, and the item leaves the
     * queue only after a choice is made.
     */
    private ConcurrentLinkedQueueExt<TaskActionItem> mTaskQueue = new ConcurrentLinkedQueueExt<>(mSetCallback);
    /**
     * Holds SystemConfig.getNasFileHashCode values of queued items, so a second conflict for the
     * same file is dropped while the first is still waiting. Its monitor is also the lock that
     * keeps the queue and this set in step.
     */
    private HashSet<Integer> mTaskQueueItemHashCode = new HashSet<>();

    private SyncFileConflictPolicy(Context context) {
        mContext = context;
    }

    /**
     * Lazily creates the singleton on the first call; later calls return the same instance
     * whatever context they pass.
     */
    public static SyncFileConflictPolicy getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SyncFileConflictPolicy(context);
        }

        return sInstance;
    }

    /**
     * Builds the queue item and offers it only when its hash code is not already queued. The offer
     * fires mSetCallback while this thread still holds the set's monitor, which is harmless
     * because the callback only posts a message.
     */
    private void enqueueConflict(TransferExTask transferExTask, int conflictPolicy, QCL_Session session, QCL_FileItem fileItem, TransferStatusDefineValue.TypeCode typeCode, TransferTaskParam.SyncType syncType, TaskResult teskResult, IFileOperation ifileOperation) {
        TaskActionItem taskActionItem = new TaskActionItem(transferExTask, conflictPolicy, session, fileItem, teskResult, typeCode, syncType, ifileOperation);
        synchronized (mTaskQueueItemHashCode) {
            if (!mTaskQueueItemHashCode.contains(taskActionItem.itemHashCode)) {
                mTaskQueue.offer(taskActionItem);
                mTaskQueueItemHashCode.add(taskActionItem.itemHashCode);
            }
        }
    }

    /**
     * Removes the head and its hash code together so the same file can be queued again later;
     * returns null when the queue is empty.
     */
    private TaskActionItem dequeueConflict() {
        synchronized (mTaskQueueItemHashCode) {
            TaskActionItem taskActionItem = mTaskQueue.poll();
            if (taskActionItem != null) {
                mTaskQueueItemHashCode.remove(taskActionItem.itemHashCode);
            }
            return taskActionItem;
        }
    }

    /**
     * Clears the set and the queue under one lock, so an enqueue on another thread cannot land
     * between the two clears and leave them out of step.
     */
    private void dequeueAllConflict() {
        synchronized (mTaskQueueItemHashCode) {
            mTaskQueueItemHashCode.clear();
            mTaskQueue.clear();
        }
    }

    /**
     * If conflictPolicy is 0, the policy is read by getConflictPolicy().
     */
    protected synchronized void handleConflict(TransferExTask transferExTask, int conflictPolicy, QCL_Session session, QCL_FileItem fileItem, TransferStatusDefineValue.TypeCode typeCode, TransferTaskParam.SyncType syncType, TaskResult teskResult, IFileOperation ifileOperation) {
        // A caller passes 0 when it has no policy yet; the dialog path passes the user's mapped
        // choice, which is positive, so it skips the lookup. Values outside 1 to 5 match no case
        // and the method does nothing.
        if (conflictPolicy == 0) {
            conflictPolicy = getConflictPolicy(session);
        }
        DebugLog.log("handleConflict, conflictPolicy:" + conflictPolicy + ", localPath:" + fileItem.getDownloadDestPath() + ", remotePath:" + fileItem.getTargetPath());
        switch (conflictPolicy) {
            // In this method the rename-on-local policy moves no files: it tells the task's
            // listener the task finished, unless the task is null or cancelled, and records an
            // event log entry with the item's local and remote full paths.
            case 1: {//Rename on local
                boolean isFolder = CommonResource.isFolderType(fileItem.getType());
                String remotePathWithName = SyncUtils.formatPath(fileItem.getTargetPath(), fileItem.getName());
                String localPathWithName = SyncUtils.formatPath(fileItem.getDownloadDestPath(), fileItem.getName());
                //Callback to UI to notify this task complete
                if (transferExTask != null && !transferExTask.isCancelled()) {
                    TransferTaskParam.TransferTaskListener transferTaskListener = transferExTask.getTransferTaskListener();
                    if (transferTaskListener != null) {
                        transferTaskListener.onTaskComplete(fileItem, transferExTask.getQsyncLogId(), FolderSyncManager.SubmitTaskResult.SUBMIT_OK);
                    }
                }
                //Save Log
                qbox_get_sync_log.Data logData = new qbox_get_sync_log.Data(isFolder, fileItem.getSize(), 23, "", remotePathWithName, localPathWithName, fileItem.getDisplayPath(), syncType);
                logData.setRemoteLogId();
                // The log row is tied to the item's server through getServerUniqueId, so it is
                // filed under the server that owns the file.
                FolderSyncManager.getInstance(mContext).insertEventLogToDb("Conflict.Rename.On.Local", logData, fileItem.getServerUniqueId());
            }
            break;

            // Mirrors the rename-on-local branch; the two differ only in the numeric log code
            // passed to the log data and the event name written to the database.
            case 2: {//Rename on NAS
                boolean isFolder = CommonResource.isFolderType(fileItem.getType());
                String remotePathWithName = SyncUtils.formatPath(fileItem.getTargetPath(), fileItem.getName());
                String localPathWithName = SyncUtils.formatPath(fileItem.getDownloadDestPath(), fileItem.getName());
                //Callback to UI to notify this task complete
                if (transferExTask != null && !transferExTask.isCancelled()) {
                    TransferTaskParam.TransferTaskListener transferTaskListener = transferExTask.getTransferTaskListener();
                    if (transferTaskListener != null) {
                        transferTaskListener.onTaskComplete(fileItem, transferExTask.getQsyncLogId(), FolderSyncManager.SubmitTaskResult.SUBMIT_OK);
                    }
                }
                //Save Log
                qbox_get_sync_log.Data logData = new qbox_get_sync_log.Data(isFolder, fileItem.getSize(), 22, "", remotePathWithName, localPathWithName, fileItem.getDisplayPath(), syncType);
                logData.setRemoteLogId();
                FolderSyncManager.getInstance(mContext).insertEventLogToDb("Conflict.Rename.On.NAS", logData, fileItem.getServerUniqueId());
            }

            break;

            case 3: {//Replace the NAS file with the local file
                // For a download conflict the copies are first compared: if the NAS file already
                // equals the local one, the item is marked status 2 and reported as SUCCESS
                // through doActionResult instead of uploading. Type codes other than sync download
                // and sync upload do nothing here.
                if (typeCode == TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD) {
                    if (isLocalFileEqualNasFile(session, fileItem)) {
                        fileItem.setTransferStatus(2);
                        teskResult.setError(TaskResult.ReturnCode.SUCCESS);
                        ifileOperation.doActionResult(fileItem, teskResult, true);
                    } else {
                        ifileOperation.doActionUpload(fileItem, teskResult, true);
                    }
                } else if (typeCode == TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD) {
                    // An upload conflict under this policy uploads straight away without the
                    // comparison.
                    ifileOperation.doActionUpload(fileItem, teskResult, true);
                }
            }
            break;

            case 4: {//Replace the local file with the NAS file
                // Download conflicts download directly after setting the item's action to
                // DOWNLOAD; upload conflicts compare first and skip the transfer when both copies
                // are equal, the mirror image of case 3.
                if (typeCode == TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD) {
                    fileItem.setActionTodo(String.valueOf(TransferStatusDefineValue.ActionTodo.DOWNLOAD));
                    ifileOperation.doActionDownload(fileItem, teskResult, true);
                } else if (typeCode == TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD) {
                    if (isLocalFileEqualNasFile(session, fileItem)) {
                        fileItem.setTransferStatus(2);
                        teskResult.setError(TaskResult.ReturnCode.SUCCESS);
                        ifileOperation.doActionResult(fileItem, teskResult, true);
                    } else {
                        fileItem.setActionTodo(String.valueOf(TransferStatusDefineValue.ActionTodo.DOWNLOAD));
                        ifileOperation.doActionDownload(fileItem, teskResult, true);
                    }
                }
            }
            break;

            case 5://Ask the user
                // The conflict waits in the queue for the dialog; when the user chooses,
                // handleConflict runs again from a worker thread with the chosen policy.
                enqueueConflict(transferExTask, conflictPolicy, session, fileItem, typeCode, syncType, teskResult, ifileOperation);
                break;
        }
    }

    /**
     * Fetches the NAS copy's details through SyncProcessHelper and hands both items to checkFile.
     * Only a CompareResult of EQUAL yields true, so any other result makes the caller go ahead
     * with the transfer.
     */
    private boolean isLocalFileEqualNasFile(QCL_Session session, QCL_FileItem fileItem) {
        QBW_CommandResultController cmdResult = new QBW_CommandResultController();
        int[] errForResp = new int[1];
        QCL_FileItem nasFile = SyncProcessHelper.getInstance(mContext).getNasFileInfo(fileItem, session, errForResp, cmdResult);
        SyncProcessDefineValue.CompareResult compareResult = SyncProcessHelper.getInstance(mContext).checkFile(fileItem, nasFile);
        if (compareResult == SyncProcessDefineValue.CompareResult.EQUAL) {
            return true;
        }
        return false;
    }

    /**
     * Supplied by the transfer task that hit the conflict; every call made from handleConflict
     * passes isReDo as true.
     */
    public interface IFileOperation {
        void doActionDownload(QCL_FileItem fileItem, TaskResult teskResult, boolean isReDo);

        void doActionUpload(QCL_FileItem fileItem, TaskResult teskResult, boolean isReDo);

        void doActionResult(QCL_FileItem fileItem, TaskResult teskResult, boolean isReDo);
    }

    /**
     * Keeps both copies: the NAS file is renamed to a new name chosen against the NAS folder, the
     * local file is uploaded under the old name, and the renamed NAS file is downloaded beside it.
     * SUBMIT_OK means the requests were submitted, not that the transfers finished.
     */
    public FolderSyncManager.SubmitTaskResult requestConflictRenameOnNAS(long taskId, QCL_FileItem fileItem, QCL_Session session, QCL_Server server, TransferTaskParam.SyncType syncType, TransferTaskParam.TransferTaskListener listener) {
        boolean isFolder = CommonResource.isFolderType(fileItem.getType());
        final String newNameOnNAS = SyncUtils.getNewNameWhenConflictAtRemote(isFolder,
                fileItem.getTargetPath(),
                fileItem.getName()
                , true
                , mContext
                , session, null);
        {
            //Rename the NAS file to the new name
            ListController.rename(session, fileItem.getTargetPath(), fileItem.getName(), newNameOnNAS, null);
        }
        // Action code for the upload request depends on the sync type. Any other sync type returns
        // SUBMIT_ERR_DROP_LOG, and by then the NAS rename above has already been issued.
        int action;
        if (syncType == TransferTaskParam.SyncType.FOLDER_SYNC) {
            action = 14;
        } else if (syncType == TransferTaskParam.SyncType.OFFLINE_BROWSE) {
            // Offline-browse items get their local folder recomputed from the target path and
            // server before the local paths below are built from it.
            fileItem.setDownloadDestPath(CommonResource.getDownloadDestFolderPath(mContext, fileItem.getTargetPath(), server, true));
            action = 21;
        } else {
            DebugLog.log("requestConflictRenameOnNAS, type error drop log, type:" + syncType);
            return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
        }

        //Upload the local file to NAS with the old name
        String remotePathWithOldName = SyncUtils.formatDir(fileItem.getTargetPath());
        String localPathWithOldName = SyncUtils.formatPath(fileItem.getDownloadDestPath(), fileItem.getName());

        //Remove the synced view info of the old name
        SyncProcessHelper.getInstance(mContext).removeSyncedViewInfo(remotePathWithOldName, fileItem.getName(), session.getServer());

        SyncFileManager.getInstance(mContext).requestUploadFolderSyncFile(
                fileItem.getServerUniqueId(),
                isFolder,
                remotePathWithOldName,
                localPathWithOldName,
                fileItem.getDisplayPath(),
                action,
                syncType,
                taskId,
                listener);

        // Same folders as before, now with the NAS-side new name, so the download creates a local
        // file that matches the renamed NAS file.
        String remotePathWithNewName = SyncUtils.formatPath(fileItem.getTargetPath(), newNameOnNAS);
        String localPathWithNewName = SyncUtils.formatPath(fileItem.getDownloadDestPath(), newNameOnNAS);

        //Download the renamed NAS file to local with the new name
        SyncFileManager.getInstance(mContext).requestDownloadFolderSyncFile(
                fileItem.getServerUniqueId(),
                isFolder,
                remotePathWithNewName,
                localPathWithNewName,
                fileItem.getDisplayPath(),
                fileItem.getSize(),
                TransferStatusDefineValue.ActionTodo.DOWNLOAD,
                syncType, taskId, listener);
        return FolderSyncManager.SubmitTaskResult.SUBMIT_OK;
    }

    /**
     * Keeps both copies by renaming the local one: moves it to a new name, moves its database
     * record, uploads it under the new name and downloads the NAS original under the old name.
     * Returns SUBMIT_ERR_FILE_NOT_EXIST_LOCAL when the local file is missing.
     */
    public FolderSyncManager.SubmitTaskResult requestConflictRenameOnLocal(long taskId, QCL_FileItem fileItem, QCL_Session session, QCL_Server server, TransferTaskParam.SyncType syncType, TransferTaskParam.TransferTaskListener listener) {
        boolean isFolder = CommonResource.isFolderType(fileItem.getType());
        String localOldPath = (isFolder) ? SyncUtils.formatDir(fileItem.getPath()) : fileItem.getPath();
        String localPath = "";
        // Folder sync works in the directory part of the item's own path as given by getFullPath;
        // offline browse uses its download folder. Other sync types leave localPath empty.
        if (syncType == TransferTaskParam.SyncType.FOLDER_SYNC) {
            localPath = FilenameUtils.getFullPath(localOldPath);
        } else if (syncType == TransferTaskParam.SyncType.OFFLINE_BROWSE) {
            localPath = CommonResource.getDownloadDestFolderPath(mContext, fileItem.getTargetPath(), server, true);
        }

        // The name is chosen to be free in the local folder first and then re-checked against the
        // NAS folder, which may change it again; only the NAS-checked name is used below, so both
        // sides get one identical new name.
        final String newNameOnLocal = SyncUtils.getNewNameWhenConflictAtLocal(isFolder
                , localPath
                , fileItem.getName());

        final String newNameOnNAS = SyncUtils.getNewNameWhenConflictAtRemote(isFolder,
                fileItem.getTargetPath(),
                newNameOnLocal
                , false
                , mContext
                , session, null);
        //Rename local file to the new name
        String newPath = SyncUtils.formatPath(localPath, newNameOnNAS);
        String oldPath = SyncUtils.formatPath(localPath, fileItem.getName());
        // Existence is checked at the old name; if it is missing, nothing is moved, written or
        // submitted.
        QCL_File currentLocalFile = new QCL_File(mContext, oldPath);
        if (currentLocalFile.exists()) {
            // The move happens before the database updates, so the new record inserted below
            // describes a file that already exists at newPath.
            SyncFileManager.getInstance(mContext).notTriggerEventMove(oldPath, newPath, isFolder);

            //Update database
            {
                //Copy the file item with the new name
                QCL_FileItem fileItemWithNewName = new QCL_FileItem(fileItem);
                fileItemWithNewName.setOriginalPath(newPath);
                fileItemWithNewName.setPath(newPath);
                fileItemWithNewName.setName(newNameOnNAS);
                fileItemWithNewName.setTransferStatus(2);
                SyncProcessHelper helper = SyncProcessHelper.getInstance(mContext);

                //Insert database with new name
                helper.insertFileItemIntoDb(mContext, server, fileItemWithNewName, syncType, TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD);

                //Update table Time and size same as old one.
                helper.updateTableTimeAndSize(mContext, TransferTaskDatabaseManager.DATABASE_TYPE_OFFLINE_FILE_INFO, server, fileItemWithNewName, fileItem.getLocalLastModifyTime(), syncType, TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD);

                //Remove old name file from database.
                helper.removeFileInfoByLocal(fileItem, server);
            }

            // Same action mapping as requestConflictRenameOnNAS. For an unexpected sync type the
            // local move and database changes above have already been made when
            // SUBMIT_ERR_DROP_LOG is returned.
            int action;
            if (syncType == TransferTaskParam.SyncType.FOLDER_SYNC) {
                action = 14;
            } else if (syncType == TransferTaskParam.SyncType.OFFLINE_BROWSE) {
                fileItem.setDownloadDestPath(CommonResource.getDownloadDestFolderPath(mContext, fileItem.getTargetPath(), server, true));
                action = 21;
            } else {
                DebugLog.log("requestConflictRenameOnLocal, type error drop log, type:" + syncType);
                return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
            }

            // Upload goes into the NAS folder. The local source is built from getDownloadDestPath,
            // which is recomputed only for offline browse; for folder sync it is taken as the item
            // already holds it.
            String remotePathWithNewName = SyncUtils.formatDir(fileItem.getTargetPath());
            String localPathWithNewName = SyncUtils.formatPath(fileItem.getDownloadDestPath(), newNameOnNAS);
            //Upload to NAS with new name.
            SyncFileManager.getInstance(mContext).requestUploadFolderSyncFile(
                    fileItem.getServerUniqueId(),
                    isFolder,
                    remotePathWithNewName,
                    localPathWithNewName,
                    fileItem.getDisplayPath(),
                    action,
                    syncType,
                    taskId,
                    listener);

            // The NAS original is downloaded under the old name into the spot the local file was
            // moved out of.
            String remotePath = SyncUtils.formatPath(fileItem.getTargetPath(), fileItem.getName());
            String localPath2 = SyncUtils.formatPath(fileItem.getDownloadDestPath(), fileItem.getName());
            //Start download file from NAS.
            SyncFileManager.getInstance(mContext).requestDownloadFolderSyncFile(
                    fileItem.getServerUniqueId(),
                    isFolder,
                    remotePath,
                    localPath2,
                    fileItem.getDisplayPath(),
                    fileItem.getSize(),
                    TransferStatusDefineValue.ActionTodo.DOWNLOAD,
                    syncType,
                    taskId,
                    listener);
        } else {
            return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_FILE_NOT_EXIST_LOCAL;
        }
        return FolderSyncManager.SubmitTaskResult.SUBMIT_OK;
    }

    /**
     * Falls back in order: no session or server gives 5, meaning ask; no network, firmware failing
     * the 4.0.0 check, or unreadable NAS settings give the locally stored policy. Synchronized
     * with handleConflict, so a slow NAS lookup delays other conflicts.
     */
    public synchronized int getConflictPolicy(QCL_Session session) {
        if (session == null || session.getServer() == null) {
            return 5;
        }

        String serverUniqueID = session.getServer().getUniqueID();

        //Network not available case
        if (!QCL_NetworkCheck.networkIsAvailable(mContext)) {
            DebugLog.log("Network is not available, use local policy");
            return getLocalConflictPolicy(serverUniqueID);
        }

        //Older NAS firmware uses the local policy
        String firmwareVer = session.getFirmwareVersion();
        // When this check fails the local policy is used and no HTTP request is made.
        boolean upgrade = QCL_FirmwareParserUtil.validNASFWversion("4.0.0", firmwareVer);

        if (!upgrade) {
            DebugLog.log("Firmware version invalidate, version:" + session.getFirmwareVersion());
            return getLocalConflictPolicy(serverUniqueID);
        }

        //Get the NAS setting; the local policy is used if it can't be read.
        ConflictPolicyItem item = getNASSetting(session);
        if (item == null) {
            return getLocalConflictPolicy(serverUniqueID);
        }
        // Example: manager mode "1" and ACL conflict flag "0" with device value "3" gives policy
        // 3; manager mode "1" with flag "1", or manager mode not "1", gives the stored local
        // policy.
        int policy;
        if (item.isCentralControlMode) {
            if (item.isUseCentralControlConflictPolicy) {
                policy = getLocalConflictPolicy(serverUniqueID);
            } else {
                policy = Integer.parseInt(item.nasConflicPolicy);
            }
        } else {
            policy = getLocalConflictPolicy(serverUniqueID);
        }

        DebugLog.log("getConflictPolicy:" + policy);

        return policy;
    }

    /**
     * Makes two GETs: device config supplies the password flag, the password and the "conflict
     * Policy" value and privilege; ACL config supplies the manager-mode and conflict flags. Any
     * exception returns null, including a failed request, since getRequest then returns "" and new
     * JSONObject("") throws.
     */
    public ConflictPolicyItem getNASSetting(QCL_Session session) {
        ConflictPolicyItem returnItem = new ConflictPolicyItem();
        try {
            String cgi = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
            // The session id travels in the query string, and the same URL shape is reused by the
            // other settings methods below.
            String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + cgi + "func=qbox_get_device_config&sid=" + session.getSid() + "&get_template=1&get_all=1";
            DebugLog.log("destUrl: " + destUrl);
            String response = getRequest(destUrl, session, DEFAULT_TIMEOUT);
            //The response holds the central control password, so only its length is logged
            DebugLog.log("response length: " + response.length());

            JSONObject json = new JSONObject(response);
            returnItem.isSetCentralControlPasswd = json.getString("use_manager_password").equals("1");
            returnItem.centralControlPasswd = json.getString("password");

            // The config field is read as a string and parsed into a JSONArray; if the key appears
            // more than once, the last entry wins.
            JSONArray config = new JSONArray(json.getString("config").toString());
            for (int i = 0; i < config.length(); i++) {
                JSONObject confiObject = config.getJSONObject(i);
                if ("conflict Policy".equals(confiObject.getString("key"))) {
                    returnItem.nasConflicPolicy = confiObject.getString("value");
                    returnItem.isPrivilege = confiObject.getString("privilege");
                }
            }

            String destUrl2 = session.getSSL() + session.getServerHost() + session.getPort() + cgi + "func=qbox_get_config_acl&sid=" + session.getSid();
            DebugLog.log("destUrl: " + destUrl2);
            String response2 = getRequest(destUrl2, session, DEFAULT_TIMEOUT);
            DebugLog.log("response: " + response2);

            JSONObject json2 = new JSONObject(response2);
            JSONArray config2 = new JSONArray(json2.getString("config").toString());
            // Both flags are true only for the exact string "1"; a missing key leaves the field at
            // its false default.
            for (int i = 0; i < config2.length(); i++) {
                JSONObject confiObject = config2.getJSONObject(i);
                if ("manager mode".equals(confiObject.getString("key"))) {
                    returnItem.isCentralControlMode = confiObject.getString("value").equals("1");
                }

                if ("conflict Policy".equals(confiObject.getString("key"))) {
                    returnItem.isUseCentralControlConflictPolicy = confiObject.getString("value").equals("1");
                }
            }

            return returnItem;
        } catch (Exception e) {
            DebugLog.log("getNASSetting: " + e.getStackTrace());
        }

        return null;
    }

    /**
     * Repeats getNASSetting's first request but returns only whether use_manager_password is "1";
     * any failure gives false.
     */
    public boolean getIsSetCentralControlPasswd(QCL_Session session) {
        try {
            String cgi = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
            String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + cgi + "func=qbox_get_device_config&sid=" + session.getSid() + "&get_template=1&get_all=1";
            DebugLog.log("destUrl: " + destUrl);
            String response = getRequest(destUrl, session, DEFAULT_TIMEOUT);
            //The response holds the central control password, so only its length is logged
            DebugLog.log("response length: " + response.length());

            JSONObject json = new JSONObject(response);
            return json.getString("use_manager_password").equals("1");
        } catch (Exception e) {
            DebugLog.log("getNASSetting: " + e.getStackTrace());
        }

        return false;
    }

    public boolean getIsInputedCentralPasswdValid(QCL_Session session, String passwd) {
        Base64 base64 = new Base64();
        // The password is Base64-encoded and then URL-encoded. For example, "abc" encodes to
        // "YWJj", which passes through unchanged, while "+", "/" and "=" would become %2B, %2F and
        // %3D.
        String encodedBytes = new String(base64.encode(passwd.getBytes()));

        try {
            String cgi = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
            String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + cgi + "func=qbox_auth_config_password&sid=" + session.getSid() + "&password=" + URLEncoder.encode(encodedBytes, "UTF-8");
            //Log the URL without the password
            DebugLog.log("destUrl: " + destUrl.substring(0, destUrl.indexOf("&password=")));
            String response = getRequest(destUrl, session, DEFAULT_TIMEOUT);
            DebugLog.log("response: " + response);

            JSONObject json = new JSONObject(response);
            // The password is accepted only when auth_result is exactly "0"; a network or parse
            // failure returns false like a wrong password.
            return json.getString("auth_result").equals("0");
        } catch (Exception e) {
            DebugLog.log("getNASSetting: " + e.getStackTrace());
        }

        return false;
    }

    /**
     * Writes the ACL conflict flag that getConflictPolicy later reads as
     * isUseCentralControlConflictPolicy: "1" when true, "0" otherwise. Success means status "0" in
     * the reply.
     */
    public boolean setClientPolicyInCentralControl(QCL_Session session, boolean isUseCentralControl) {
        String isUseCentralControlStr = "0";
        if (isUseCentralControl) {
            isUseCentralControlStr = "1";
        }

        try {
            String cgi = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
            String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + cgi + "func=qbox_set_config_acl&config_number=2&sid=" + session.getSid() + "&section0=Policy&key0=conflict%20Policy&value0=" + isUseCentralControlStr;
            DebugLog.log("destUrl: " + destUrl);
            String response = getRequest(destUrl, session, DEFAULT_TIMEOUT);
            DebugLog.log("response: " + response);

            JSONObject json = new JSONObject(response);
            return json.getString("status").equals("0");
        } catch (Exception e) {
            DebugLog.log("getNASSetting: " + e.getStackTrace());
        }

        return false;
    }

    /**
     * Reads conflict_policy from the server-profile database. When no row comes back, it stores
     * and returns 5, so the next call finds a saved value.
     */
    private int getLocalConflictPolicy(String serverUniqueID) {
        int policy = 5;
        QCL_ServerProfileListDatabaseManager mServerDatabase = new QCL_ServerProfileListDatabaseManager(mContext);
        ContentValues mContentValues = mServerDatabase.query(serverUniqueID, "conflict_policy");

        if (mContentValues != null) {
            policy = mContentValues.getAsInteger("conflict_policy");
        } else {
            mContentValues = new ContentValues();
            mContentValues.put("conflict_policy", policy);
            mServerDatabase.insertOrUpdate(mContentValues, serverUniqueID);
        }

        return policy;
    }

    /**
     * Issues a GET and returns the body with each line ended by "\n". Any exception is logged: it
     * returns "" if reading had not started, or the text read so far if it failed mid-body.
     */
    private String getRequest(String queryUri, QCL_Session session, int mTimeout) {
        StringBuilder builder = null;
        BufferedReader reader = null;
        HttpURLConnection connection = null;
        String endLine = "\n";
        try {
            if (session.getSSL().equals(SSLON)) {
                HttpsURLConnection conn = (HttpsURLConnection) new URL(queryUri).openConnection();
                // With a known server, its stored certificate settings are applied to the
                // connection; without one, setConnectionPass is used instead.
                if (session.getServer() != null) {
                    CommonResource.setConnectionInfo(conn, session.getServer().getUniqueID(),
                            session.getServer().isSslCertificatePass(), null);
                } else {
                    CommonResource.setConnectionPass(conn, null);
                }
                conn.setUseCaches(false);
                conn.setDoOutput(false);
                conn.setDoInput(true);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("User-Agent", "QNAP Qsync for Android " + QsyncApplication.getVersion());
                conn.setConnectTimeout(mTimeout);
                // The read timeout is twice the connect timeout, so with DEFAULT_TIMEOUT the reads
                // may take up to 60000 ms.
                conn.setReadTimeout(mTimeout * 2);
                connection = conn;
                conn.connect();
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            } else {
                HttpURLConnection conn = (HttpURLConnection) new URL(queryUri).openConnection();
                conn.setUseCaches(false);
                conn.setDoOutput(false);
                conn.setDoInput(true);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("User-Agent", "QNAP Qsync for Android " + QsyncApplication.getVersion());
                conn.setConnectTimeout(mTimeout); //milliseconds
                conn.setReadTimeout(mTimeout * 2); //milliseconds
                connection = conn;
                conn.connect();
                // Only the plain-HTTP branch logs the status code. In both branches getInputStream
                // throws on an error status, which sends control to the catch.
                DebugLog.log("Connection_response_code" + conn.getResponseCode());
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            }

            builder = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                builder.append(line + endLine);
            }
            reader.close();

        } catch (Exception e) {
            DebugLog.log(e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        // A null builder means the request failed before any reading, so callers get an empty
        // string rather than null.
        return builder == null ? "" : builder.toString();
    }

    /**
     * Snapshot of one handleConflict call, kept until the user chooses. mSession is replaced by
     * the worker thread when the stored session no longer verifies.
     */
    static class TaskActionItem {
        public TaskActionItem(TransferExTask transferExTask, int conflictPolicy, QCL_Session session, QCL_FileItem fileItem, TaskResult teskResult, TransferStatusDefineValue.TypeCode typeCode, TransferTaskParam.SyncType syncType, IFileOperation ifileOperation) {
            this.transferExTask = transferExTask;
            // Computed once from the file item here and used as the key for rejecting duplicates
            // in mTaskQueueItemHashCode.
            this.itemHashCode = SystemConfig.getNasFileHashCode(fileItem);
            this.conflictPolicy = conflictPolicy;
            this.mFileItem = fileItem;
            this.mSession = session;
            this.mTeskResult = teskResult;
            this.mTypeCode = typeCode;
            this.mSyncType = syncType;
            this.mIFileOperation = ifileOperation;
        }

        TransferExTask transferExTask;
        int itemHashCode;
        int conflictPolicy = 0;
        QCL_FileItem mFileItem = null;
        QCL_Session mSession = null;
        TaskResult mTeskResult = null;
        TransferStatusDefineValue.TypeCode mTypeCode;
        TransferTaskParam.SyncType mSyncType;
        IFileOperation mIFileOperation = null;
    }

    /**
     * Queue that reports each offer to its callback after the element is stored, so the dialog
     * handler can already peek it.
     */
    private class ConcurrentLinkedQueueExt<E> extends ConcurrentLinkedQueue<E> {
        private ISetCallback SetCallback = null;

        public ConcurrentLinkedQueueExt(ISetCallback setCallback) {
            this.SetCallback = setCallback;
        }

        /**
         * Override offer(E object) to get a callback on insert.
         */
        @Override
        public boolean offer(E object) {
            boolean offered = super.offer(object);
            if (SetCallback != null) {
                SetCallback.onInsert(object);
            }
            return offered;
        }
    }

    /**
     * Bound to the main looper, so the dialog is built on the UI thread no matter which thread
     * queued the conflict.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_SHOW_OPTION_DIALOG: {
                    String sReNameNas = mContext.getString(R.string.rename_file_on_the_nas);
                    String sReNameLocal = mContext.getString(R.string.rename_local_file);
                    String sReplaceNas = mContext.getString(R.string.replace_file_on_the_nas_with_local_file);
                    String sReplaceLocal = mContext.getString(R.string.replace_local_file_with_file_on_the_nas);
                    ArrayList<HashMap<String, Object>> alertdialogChoiceItem = new ArrayList<>();
                    alertdialogChoiceItem.add(createAlertDialogChoiceItem(sReNameNas));
                    alertdialogChoiceItem.add(createAlertDialogChoiceItem(sReNameLocal));
                    alertdialogChoiceItem.add(createAlertDialogChoiceItem(sReplaceNas));
                    alertdialogChoiceItem.add(createAlertDialogChoiceItem(sReplaceLocal));
                    final ArrayList<Integer> imageIds = new ArrayList<>();
                    // One icon per choice, in the same order as the four labels added above.
                    Integer[] imageIdOrder = {R.drawable.ab_ic_action_copy, R.drawable.ab_ic_action_copy, R.drawable.icon_upload_status, R.drawable.icon_download_status};
                    imageIds.addAll(Arrays.asList(imageIdOrder));

                    // One-element array so the anonymous listeners can change a flag that the
                    // positive-button listener reads later.
                    final boolean[] isRememberSelect = new boolean[1];

                    String path = "";
                    String name = "";
                    String time = "";
                    String size = "";
                    // If the queue is already empty, the dialog is still shown, with blank path,
                    // name, date and size.
                    final TaskActionItem taskActionItem = mTaskQueue.peek();//Get the top item, and don't remove from the queue, because here our target is getting info from this top item.
                    if (taskActionItem != null) {
                        path = taskActionItem.mFileItem.getDownloadDestPath();
                        name = taskActionItem.mFileItem.getName();
                        // An empty time string is shown as "0"; otherwise it is parsed as a long
                        // and formatted.
                        time = (taskActionItem.mFileItem.getTime().isEmpty()) ? "0" : QCL_HelperUtil.transferTimeFormat(Long.parseLong(taskActionItem.mFileItem.getTime()));
                        String sizeString = taskActionItem.mFileItem.getSize();
                        if (sizeString == null) {
                            // Without a size string no dialog is shown, and the item stays at the
                            // head of the queue.
                            return;
                        }
                        if (sizeString.isEmpty())
                            sizeString = "0";
                        size = FileSizeConvert.convertToStringRepresentation(Long.parseLong(sizeString));
                    }
                    String strTitle = "[" + mContext.getString(R.string.appName) + "] " + mContext.getString(R.string.file_content_conflict);
                    String strDescription = mContext.getString(R.string.find_different_content_file_how_to_handle);
                    String strDetail = mContext.getString(R.string.str_folder_path) + " : " + path + "\n" +
                            mContext.getString(R.string.str_file_name) + " : " + name + "\n" +
                            mContext.getString(R.string.str_date_modified) + " : " + time + "\n" +
                            mContext.getString(R.string.str_file_size) + " : " + size + "\n";
                    QBU_DialogManagerV2.showMultiItemDialogByHandler(
                            mContext,
                            strTitle,//title
                            strDescription,//description
                            strDetail,//detailDescription
                            alertdialogChoiceItem,//alertdialogChoiceItem
                            imageIds,
                            true,//setNegativeButtonVisible
                            false,//setCheckBoxVisible
                            null,//setCheckBoxText
                            new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    if (isChecked) {
                                        isRememberSelect[0] = true;
                                        String sKeepSelectedName = mContext.getString(R.string.reset_conflict_setting_for_saved);
                                        QBU_DialogMgr.getInstance().showHideMultiItemDialogListItemFootView(true, null, sKeepSelectedName);
                                    } else {
                                        isRememberSelect[0] = false;
                                        QBU_DialogMgr.getInstance().showHideMultiItemDialogListItemFootView(false, null, null);
                                    }
                                }
                            },//optionCheckBoxCheckedChangeListener
                            new View.OnClickListener() {//NegativeButton
                                @Override
                                public void onClick(View v) {
                                    QBU_DialogMgr.getInstance().closeDialog();
                                }
                            },//negativeButtonOnClickListener
                            false,//setPositiveButtonVisible
                            null,//setPositiveButtonText
                            new View.OnClickListener() {//PositiveButton
                                @Override
                                public void onClick(View v) {
                                    // The clicked row's position from its view holder picks the
                                    // choice, defaulting to row 0, and is later mapped to a policy
                                    // number through mOptionOrderUserSelect.
                                    int rawOrder = 0;
                                    QBU_UtilViewHolder holder = (QBU_UtilViewHolder) v.getTag();
                                    if (holder != null) {
                                        rawOrder = holder.position;
                                    }

                                    // Closing first matters for the re-post check below, which
                                    // posts another dialog only while no dialog fragment is shown.
                                    QBU_DialogMgr.getInstance().closeDialog();

                                    // With remember selected, the choice is saved for the head
                                    // item's server only, yet it is applied to every queued item.
                                    // The queue is copied and cleared under the set's lock so no
                                    // insert is lost or applied twice.
                                    if (isRememberSelect[0]) {
                                        ContentValues mContentValues = new ContentValues();
                                        mContentValues.put("conflict_policy", PreferenceDefineValue.mOptionOrderUserSelect[rawOrder]);
                                        QCL_ServerProfileListDatabaseManager mServerDatabase = new QCL_ServerProfileListDatabaseManager(mContext);
                                        mServerDatabase.update(mContentValues, taskActionItem.mFileItem.getServerUniqueId());

                                        List<TaskActionItem> taskActionItemList = Collections.synchronizedList(new ArrayList<TaskActionItem>());
                                        synchronized (mTaskQueueItemHashCode) {
                                            taskActionItemList.addAll(mTaskQueue);//Keep all Item which is waiting for running.
                                            SyncFileConflictPolicy.this.dequeueAllConflict();//Clear the queue; the copied list is used to do the action.
                                        }
                                        onHandlePositiveButtonOnClickListener(rawOrder, taskActionItemList);
                                    } else {
                                        // Without remember, only the head item is removed and
                                        // handled, and the dialog is posted again while more
                                        // conflicts wait.
                                        TaskActionItem taskActionItem = SyncFileConflictPolicy.this.dequeueConflict();//Get the top item from queue and use this item to do action.
                                        if (taskActionItem != null) {
                                            onHandlePositiveButtonOnClickListener(rawOrder, Arrays.asList(taskActionItem));
                                        }
                                        if (!mTaskQueue.isEmpty() && !QBU_DialogMgr.getInstance().isDialogFragmentShow()) {
                                            mHandler.sendEmptyMessage(MESSAGE_SHOW_OPTION_DIALOG);
                                        }
                                    }

                                }
                            },//positiveButtonOnClickListener
                            3//buttonVisibleFlag
                    );
                }
                break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * The dialog library reads each row's label from the "item_master_info" key.
     */
    private HashMap<String, Object> createAlertDialogChoiceItem(String itemMasterInfo) {
        HashMap<String, Object> item = new HashMap<String, Object>();
        item.put("item_master_info", itemMasterInfo);
        return item;
    }

    /**
     * Maps the row to a policy, drops empty lists and non-positive policies, and runs
     * handleConflict for each item on a new thread, because that work can hit the network and
     * waits on the instance lock.
     */
    private void onHandlePositiveButtonOnClickListener(int rawOrder, List<TaskActionItem> taskActionItemList) {
        if (taskActionItemList == null || taskActionItemList.size() == 0) {
            DebugLog.log("HandlePositiveButtonOnClick error, taskActionItem:" + taskActionItemList);
            return;
        }

        int Policy = PreferenceDefineValue.mOptionOrderUserSelect[rawOrder];
        DebugLog.log("selectedPolicy:" + Policy);

        if (Policy <= 0) {
            DebugLog.log("HandlePositiveButtonOnClick policy error, Policy:" + Policy);
            return;
        }

        final int selectedPolicy = Policy;
        new Thread(new Runnable() {
            @Override
            public void run() {
                AuthController authController = new AuthController(mContext);
                for (TaskActionItem taskActionItem : taskActionItemList) {
                    if (taskActionItem != null && taskActionItem.mFileItem != null) {
                        // A session that fails verification is replaced with one acquired for the
                        // item's server, found by server id and sync-type ordinal; items still
                        // without a non-empty sid are skipped.
                        if (!authController.verify(taskActionItem.mSession, null)) {
                            //If Session is dead, then create a new session.
                            QBW_ServerController serverController = new QBW_ServerController(mContext);
                            QCL_Server server = serverController.getMonitorServer(taskActionItem.mFileItem.getServerUniqueId(), taskActionItem.mSyncType.ordinal());
                            QBW_SessionManager qbwSessionManager = QBW_SessionManager.getSingletonObject();
                            taskActionItem.mSession = qbwSessionManager.acquireSession(server, false, new QBW_CommandResultController());
                        }

                        if (taskActionItem.mSession != null && taskActionItem.mSession.getSid().length() > 0) {
                            SyncFileConflictPolicy.this.handleConflict(taskActionItem.transferExTask, selectedPolicy, taskActionItem.mSession, taskActionItem.mFileItem, taskActionItem.mTypeCode, taskActionItem.mSyncType, taskActionItem.mTeskResult, taskActionItem.mIFileOperation);
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Result of getNASSetting: the password flag, the password, the NAS policy and the privilege
     * come from device config, and the two mode flags come from ACL config.
     */
    public static class ConflictPolicyItem {
        public boolean isCentralControlMode = false;
        public boolean isUseCentralControlConflictPolicy = false;
        public boolean isSetCentralControlPasswd = false;
        /**
         * Stays null unless the device config contains a "conflict Policy" entry;
         * getConflictPolicy parses it as an int only in central-control mode.
         */
        public String nasConflicPolicy;
        public String centralControlPasswd;
        public String isPrivilege = "0";
    }
}
