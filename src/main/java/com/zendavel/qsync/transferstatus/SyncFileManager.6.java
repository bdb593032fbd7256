package com.zendavel.qsync.transferstatus;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.zendavel.qsync.R;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.controller.AuthController;
import com.zendavel.qsync.controller.ListController;
import com.zendavel.qsync.controller.NasDaemonTaskState;
import com.zendavel.qsync.jsonTypeRef.qbox_get_sync_log;
import com.zendavel.qsync.nasfilelist.FolderSyncManager;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SessionManagerConfiguration;
import com.lanmetro.common.library.database.QCL_OfflineFileInfoDatabaseManager;
import com.lanmetro.common.library.database.QCL_SyncedViewDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.util.ArrayList;
import org.apache.commons.io.FilenameUtils;

/**
 * Handles folder-sync file events. It turns local changes into upload, mkdir and delete tasks for
 * TransferManager, keeps local file monitoring in step, and handles a lost remote sync folder.
 * mFolderSyncPath is the local sync root and mFolderSyncServer is the server id stamped on the
 * items it builds.
 */
public class SyncFileManager
{
    private Context mContext = null;
    private boolean mIsFolderSyncEnable = false;
    private String mFolderSyncPath = null;
    private String mFolderSyncServer = null;
    private boolean mIsRemoteFolderSyncFolderMiss = false;


    /**
     * Renames on the NAS, then starts monitoring the new name, then renames the records in both
     * the offline file info table and the synced view table. The NAS result is only logged, so the
     * local tables are renamed whether or not the remote rename worked.
     */
    @Deprecated
    private void renameTask(String serverUniqueId, String targetDir, String originalName, String newName)
    {
        SyncProcessHelper syncProcedssHelper = SyncProcessHelper.getInstance(mContext);

        QBW_ServerController serverController = new QBW_ServerController(mContext);
        if((null != serverUniqueId) && !(serverUniqueId.isEmpty()))
        {
            QCL_Server server = serverController.getServer(serverUniqueId);
            if(null == server)
            {
                DebugLog.log("Error @uploadSyncFile, server is null");
                return;
            }

            // The session manager is set up here on first use, with AuthController and redirect
            // support, because acquireSession below needs it.
            if(false == (QBW_SessionManager.getSingletonObject()).isInited())
            {
                (QBW_SessionManager.getSingletonObject()).init((new QBW_SessionManagerConfiguration.Builder(mContext))
                        .setAuthenticationAPI(new AuthController(mContext))
                        .seLoginStatusListener(null)
                        .setSupportRedirect(true)
                        .build());
            }
            //get session
            QBW_CommandResultController commResult = new QBW_CommandResultController();
            QBW_SessionManager sessionManager = QBW_SessionManager.acquireSingletonObject();
            QCL_Session session = sessionManager.acquireSession(server, true, commResult);
            // A session with an empty sid counts as a failed login, the same as no session.
            if((null == session) || (session.getSid().isEmpty()))
            {
                DebugLog.log("get session fail, errorCode:"+commResult.getErrorCode());
                return;
            }
            String nasFolderDir = SyncUtils.getFolderSyncNasFolderDir(targetDir, mFolderSyncPath);
            DebugLog.log( "[Rename] command result:" + ListController.rename(session, nasFolderDir, originalName, newName, null));
            // The paths are joined without a separator, so targetDir must already end with "/".
            String orgFullFilename = targetDir+originalName;
            String newFullFilename = targetDir+newName;
            int dbResult;

            File targetFile = new File(newFullFilename);

            QCL_FileItem item = QCL_FileItem.valueOf(targetFile);
            item.setServerUniqueId(mFolderSyncServer);
            boolean bDirType = targetFile.isDirectory();

            if(bDirType)
            {
                item.setType(CommonResource.FOLDER_TYPE);
                // A folder item has an empty name, and its destination path ends with "/",
                // matching the path given to StartMonitorDirectory.
                item.setName("");
                item.setDownloadDestPath(targetFile.getPath() + "/");
                StartMonitorFile(item, true);
                StartMonitorDirectory(targetFile.getPath() + "/");
            }
            else
            {
                item.setDownloadDestPath(targetFile.getPath());
                StartMonitorFile(item, true);
            }

            // Relative paths drop the sync root. With root "/sdcard/Sync" and
            // "/sdcard/Sync/docs/a.txt" the result is "/docs/a.txt".
            String orgRelativePath = orgFullFilename.replace(mFolderSyncPath,"");
            String newRelativePath = newFullFilename.replace(mFolderSyncPath,"");
            String tmpPath = "/home/.Qsync/Mobile/" + newRelativePath;
            if(bDirType)
            {
                dbResult = new QCL_OfflineFileInfoDatabaseManager(mContext).renameDirectory(mFolderSyncServer, tmpPath, orgRelativePath, newRelativePath,
                        orgRelativePath, newRelativePath,
                        QCL_OfflineFileInfoDatabaseManager.SyncType.FOLDER_SYNC);
            }
            else
            {
                QCL_OfflineFileInfoDatabaseManager offlineFileInfoDatabaseManager = new QCL_OfflineFileInfoDatabaseManager(mContext);
                dbResult = offlineFileInfoDatabaseManager.renameFile(mFolderSyncServer, newRelativePath,
                        SyncUtils.getDirFromPath(orgFullFilename), SyncUtils.getDirFromPath(newFullFilename),
                        originalName, newName, QCL_OfflineFileInfoDatabaseManager.SyncType.FOLDER_SYNC);
            }
            DebugLog.log("[Rename] OfflineFileInfoTable dbResult :"+dbResult);

            QCL_SyncedViewDatabaseManager syncedViewInfoDatabaseManager = new QCL_SyncedViewDatabaseManager(mContext);
            if(bDirType)
            {
                dbResult = syncedViewInfoDatabaseManager.renameDirectory(mFolderSyncServer, tmpPath, orgRelativePath, newRelativePath,
                        orgRelativePath, newRelativePath,
                        QCL_OfflineFileInfoDatabaseManager.SyncType.FOLDER_SYNC);
            }
            else
            {
                dbResult = syncedViewInfoDatabaseManager.renameFile(mFolderSyncServer, SyncUtils.getDirFromPath(newFullFilename),
                        originalName, newName, QCL_OfflineFileInfoDatabaseManager.SyncType.FOLDER_SYNC);
            }
            DebugLog.log("[Rename] syncedViewInfoTable dbResult :"+dbResult);
            SyncUtils.isNetworkAvailableWithSetting(mContext);
        }
        else
        {
            DebugLog.log("Error @uploadSyncFile, server uniqueID is null");
        }
    }

    /**
     * Builds a file item and starts monitoring it. A folder also gets its directory monitored.
     * FilenameUtils.getFullPath keeps the trailing separator: "/sdcard/Sync/docs/" gives
     * "/sdcard/Sync/docs/", and "/sdcard/Sync/a.txt" gives "/sdcard/Sync/".
     */
    public QCL_FileItem genBasicFileItemWithMonitor(boolean bMirror, QCL_Server server, @Nullable QCL_FileItem rawItem0, boolean bIsFolder, String targetPath, String filename, String downloadDestPath)
    {
        QCL_FileItem item = SyncUtils.genBasicFileItem(bMirror, server, mContext, rawItem0, bIsFolder, targetPath, filename, downloadDestPath);

        String filePath = FilenameUtils.getFullPath(filename);
        if(bIsFolder == true)
        {
            StartMonitorFile(item, true);
            StartMonitorDirectory(filePath);
        }
        else
        {
            StartMonitorFile(item, true);
        }

        return item;
    }

    /**
     * Queues a remote delete for a local path that was removed. Returns DROP_LOG when the event
     * cannot be acted on, and KEEP_LOG when it should stay pending because the network is
     * unavailable.
     */
    public FolderSyncManager.SubmitTaskResult requestDeleteFolderSyncFile(String serverUniqueId,
                                         boolean bFolder,
                                         @NonNull String nasFolderDir,
                                         String fileName,
                                         String downloadDest,
                                         TransferTaskParam.SyncType syncType,
                                         long sequenceId,
                                         TransferTaskParam.TransferTaskListener transferTaskListener)
    {
        String filePath;
        String fileBaseName;
        // A folder keeps its whole path as a directory and gets an empty base name. A file is
        // split, so "/sdcard/Sync/docs/a.txt" gives "/sdcard/Sync/docs/" and "a.txt". Either way
        // targetPath rebuilds the full local path.
        if(bFolder)
        {
            filePath = SyncUtils.formatDir(fileName);
            fileBaseName = "";
        }
        else
        {
            filePath = FilenameUtils.getFullPath(fileName);
            fileBaseName = FilenameUtils.getName(fileName);
        }

        String targetPath = filePath + fileBaseName;
        // A null value is still accepted in spite of the annotation. The NAS directory is then
        // worked out from the local directory and the sync root.
        if(nasFolderDir == null)
        {
            nasFolderDir = SyncUtils.getFolderSyncNasFolderDir(filePath, mFolderSyncPath);
        }

        QCL_FileItem item = SyncUtils.genBasicFileItem(mContext, null , bFolder, nasFolderDir, targetPath, downloadDest);

        item.setServerUniqueId(mFolderSyncServer);
        if (bFolder)
        {
            item.setType(CommonResource.FOLDER_TYPE);
            item.setName(fileBaseName);
            DebugLog.log("SyncFileManager, message delete folder:" + targetPath);
        }
        else
        {
            item.setName(fileBaseName);
            DebugLog.log("SyncFileManager, message delete file:" + targetPath);
        }
        QBW_ServerController serverController = new QBW_ServerController(mContext);
        if((null != serverUniqueId) && (!serverUniqueId.isEmpty()))
        {
            // The monitor server is looked up by the ordinal of the sync type, so the order of the
            // SyncType constants must not change.
            QCL_Server server = serverController.getMonitorServer(serverUniqueId, syncType.ordinal());
            if (null == server)
            {
                DebugLog.log("Error @uploadSyncFile, server is null");
                return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
            }
            item.setActionTodo(String.valueOf(TransferStatusDefineValue.ActionTodo.DELETE));

            if (!SyncUtils.isNetworkAvailableWithSetting(mContext))
            {
                return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_KEEP_LOG;
            }

            // Monitoring of the item stops before the delete is queued and is not restarted here.
            StopMonitorFile(item, true);
            TransferTaskParam transferTaskParam = new TransferTaskParam("deleteFolderSyncFile",
                    TransferStatusDefineValue.ActionTodo.DELETE,
                    server,
                    item,
                    item.getTargetPath(),
                    syncType,
                    sequenceId,
                    transferTaskListener);
            // Deletes queued for STOP_SYNC are hidden from the transfer status list.
            if(syncType == TransferTaskParam.SyncType.STOP_SYNC)
            {
                transferTaskParam.setShowInTransferState(false);
            }
            // Remote deletes go into the sync upload queue, not the download queue.
            return TransferManager.getInstance().addTransferItem(TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD,
                    transferTaskParam);
        }
        else
        {
            DebugLog.log("Error @uploadSyncFile, server uniqueID is null");
            return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
        }
    }

    /**
     * Queues removal of a local copy, through the sync download queue. Synchronized, so concurrent
     * callers submit one at a time. The network check comes first, so while offline even the
     * short-cut below returns KEEP_LOG.
     */
    public synchronized FolderSyncManager.SubmitTaskResult requestDeleteFolderSyncFileAtLocal(QCL_Server server,
                                                                QCL_FileItem item,
                                                                long sequenceId,
                                                                TransferTaskParam.TransferTaskListener transferTaskListener)
    {
        FolderSyncManager.SubmitTaskResult result = FolderSyncManager.SubmitTaskResult.SUBMIT_NONE;

        if(false == SyncUtils.isNetworkAvailableWithSetting(mContext))
        {
            return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_KEEP_LOG;
        }

        // While folder sync is on and the remote sync folder is missing, nothing is queued. The
        // listener is told of success at once, on the caller's thread, so it must not be null on
        // this path.
        if(mIsFolderSyncEnable && mIsRemoteFolderSyncFolderMiss)
        {
            transferTaskListener.onTaskComplete(item, sequenceId, FolderSyncManager.SubmitTaskResult.SUBMIT_OK);
            return FolderSyncManager.SubmitTaskResult.SUBMIT_OK;
        }

        TransferTaskParam transferTaskParam = new TransferTaskParam("deleteFolderSyncFileAtLocal",
                TransferStatusDefineValue.ActionTodo.DELETE_AT_LOCAL,
                server,
                item,
                item.getTargetPath(),
                sequenceId,
                transferTaskListener);
        result = TransferManager.getInstance().addTransferItem(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD,
                transferTaskParam);
        return result;
    }

    /////////////////////////// folder sync handling ////////////////////////////////
    public void FolderSyncFolderMissing()
    {
        // Stops folder sync and passes mOnResetFolderSync as the callback.
        StopFolderSync(mOnResetFolderSync, false);
    }

    /**
     * Shows the lost-folder dialog at most once while the preference flag is set. The flag is
     * committed before anything else, so repeated calls do not stack dialogs. Log processing stops
     * and both sync queues for this server are cleared before the user chooses.
     */
    public void showFolderSyncFolderMissDialog()
    {
        final SharedPreferences sharePrefs = mContext.getSharedPreferences("qsync_preferences",0);

        if(sharePrefs.getBoolean("folder_sync_problem_dialog_show", false) == false)
        {
            sharePrefs.edit().putBoolean("folder_sync_problem_dialog_show", true).commit();

            FolderSyncManager.getInstance(mContext).stopProcessQsyncLog();

            TransferManager.getInstance().removeAllFolderSyncItem(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD, mFolderSyncServer);
            TransferManager.getInstance().removeAllFolderSyncItem(TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD, mFolderSyncServer);
            QBU_DialogManagerV2.showSingleChoiceDialog(mContext,
                    "[" + mContext.getString(R.string.appName) + "] " + mContext.getString(R.string.notification_foldersync_folder_lost),
                    mContext.getString(R.string.message_foldersync_folder_lost),
                    new String[]{mContext.getString(R.string.message_foldersync_folder_lost_option1), mContext.getString(R.string.message_foldersync_folder_lost_option2)},
                    0,
                    null,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch(which)
                            {
                                // Option 0 stops sync with no reset callback and clears the flag,
                                // so the dialog can appear again. Option 1 stops with the reset
                                // callback and leaves the flag set.
                                case 0:
                                {
                                    StopFolderSync(null, false);
                                    sharePrefs.edit().putBoolean("folder_sync_problem_dialog_show", false).commit();
                                    break;
                                }
                                case 1:
                                {
                                    StopFolderSync(mOnResetFolderSync, false);
                                    break;
                                }
                            }
                        }
                    },
                    null,
                    true,
                    false);
        }
    }


    /**
     * Polls the NAS once a second until the remote sync folder is no longer reported as being
     * removed. Zero or a negative nMaxWaitTime means no practical limit. With nMaxWaitTime 5 the
     * loop checks up to 6 times, because it runs while the count is still 0 or more. Message 1
     * goes to the handler before polling and message 2 after it. The early return for null
     * arguments sends neither.
     */
    final public void WaitForDeleteFolderSyncFolder(@NonNull  QCL_Session session, Handler progressDialogHandler, int nMaxWaitTime)
    {
        if((null == session) || (null == progressDialogHandler))
        {
            DebugLog.log("Parameter is null, session:"+session+", progressDialogHandler:"+progressDialogHandler);
            return;
        }

        int nCheckedCount = nMaxWaitTime;
        if(nMaxWaitTime <= 0)
        {
            nCheckedCount = Integer.MAX_VALUE;
        }
        SyncProcessHelper syncProcessHelper = SyncProcessHelper.getInstance(mContext);
        boolean bRemoteFolderRemoving = false;

        QBW_CommandResultController commResult = new QBW_CommandResultController();
        //show dialog
        progressDialogHandler.sendEmptyMessage(1);
        do
        {
            bRemoteFolderRemoving = false;
            //get remote folder and file info
            int[] retStatus = new int[1];
            syncProcessHelper.getNasFileInfo(true, "/home/.Qsync/Mobile/", "", session, retStatus, commResult);
            // 3: remote folder is still being removed
            if(retStatus[0] == 3)
            {
                bRemoteFolderRemoving = true;
            }

            if(bRemoteFolderRemoving == true)
            {
                try
                {
                    Thread.sleep(1000);
                    DebugLog.log("Still waiting Remote folder sync cleaning...");
                }
                catch (InterruptedException e)
                {
                    // An interrupt is logged and the wait goes on; it does not end the loop.
                    e.printStackTrace();
                }
            }
            nCheckedCount--;
        }while(bRemoteFolderRemoving == true && nCheckedCount >= 0);
        progressDialogHandler.sendEmptyMessage(2);
    }

    ///////////////////////////////////////////////////////////////

    protected final NasDaemonTaskState deleteFolderSyncFile(QCL_Server server,
                                                   QCL_FileItem item,
                                                   TransferTaskParam.SyncType syncType)
    {
        NasDaemonTaskState ret = new NasDaemonTaskState();
        SyncProcessHelper syncProcessHelper = SyncProcessHelper.getInstance(mContext);
        QCL_FileItem offlineInfoFileItem = null;

        if(false == (QBW_SessionManager.getSingletonObject()).isInited())
        {
            (QBW_SessionManager.getSingletonObject()).init((new QBW_SessionManagerConfiguration.Builder(mContext))
                    .setAuthenticationAPI(new AuthController(mContext))
                    .seLoginStatusListener(null)
                    .setSupportRedirect(true)
                    .build());
        }
        //get session
        QBW_CommandResultController commResult = new QBW_CommandResultController();
        QBW_SessionManager sessionManager = QBW_SessionManager.acquireSingletonObject();
        QCL_Session session = sessionManager.acquireSession(server, true, commResult);
        if((null == session) || (session.getSid().isEmpty()))
        {
            DebugLog.log("@deleteFolderSyncFile, get session fail, errorCode:"+commResult.getErrorCode());
            ret.setStatus(-1);
            return ret;
        }
        // Clears the session error so it is not mistaken for a result of the file info query.
        commResult.reset();

        //check remote file
        int[] retStatus = new int[1];
        syncProcessHelper.getNasFileInfo(item, session, retStatus, commResult);

        //check Path or file which exist in db and need to be delete
        String fullPath = item.getTargetPath();
        fullPath = SyncUtils.formatDir(fullPath);
        String filename = item.getName();
        boolean bPathDelete = true;
        bPathDelete = CommonResource.isFolderType(item.getType());

        String path = "";
        // Splits a folder path into its parent and its last segment. "/home/.Qsync/Mobile/docs/"
        // gives path "/home/.Qsync/Mobile/" and filename "docs". This relies on formatDir leaving
        // a trailing "/".
        if(bPathDelete)
        {
            int iPos = fullPath.lastIndexOf("/");
            int iPos1 = fullPath.substring(0, iPos).lastIndexOf("/") + 1;
            path = fullPath.substring(0, iPos1);
            filename = fullPath.substring(iPos1, iPos);
        }
        else
        {
            path = fullPath;
            filename = item.getName();
        }
        ArrayList<String> arList = new ArrayList<String>();
        arList.add(filename);

        // These sync types delete only items that have a stored record, from the offline table
        // first and then the synced view. With no record the remote item is left in place, and if
        // it still exists an event log entry is written for it.
        if(syncType == TransferTaskParam.SyncType.FOLDER_SYNC || syncType == TransferTaskParam.SyncType.OFFLINE_BROWSE)
        {
            offlineInfoFileItem = getOfflineFileInfo(server.getNASUid(), server.getNasUserId(), item.getTargetPath(), item.getName());
            if(null == offlineInfoFileItem)
            {
                offlineInfoFileItem = syncProcessHelper.getSyncedViewInfo(item.getTargetPath(), item.getName(), session.getServer());
                if(null == offlineInfoFileItem)
                {
                    // 3: remote path still exists
                    if(retStatus[0] == 3)
                    {
                        String filepath = SyncUtils.formatPath(bPathDelete, path, filename);
                        String relatePath = SyncUtils.getFolderSyncLocalDir(filepath, mFolderSyncPath);
                        qbox_get_sync_log.Data data = new qbox_get_sync_log.Data(bPathDelete, 4, "", filepath, relatePath, TransferTaskParam.SyncType.FOLDER_SYNC);
                        data.setRemoteLogId();
                        FolderSyncManager.getInstance(mContext).insertEventLogToDb("deleteFolderSyncFile1", data, mFolderSyncServer);
                    }
                    ret.setStatus(7);
                    return ret;
                }
            }
        }

        if(retStatus[0] == 3)
        {
            if(syncType == TransferTaskParam.SyncType.FOLDER_SYNC || syncType == TransferTaskParam.SyncType.OFFLINE_BROWSE)
            {
                // Without a stored size and time the checked delete cannot be done
                if(!SyncUtils.isStringNotEmpty(offlineInfoFileItem.getSize()) || !SyncUtils.isStringNotEmpty(offlineInfoFileItem.getTime()))
                {
                    ret.setStatus(7);
                    return ret;
                }
                ret = ListController.deleteAfterCheck(session, bPathDelete, path, filename, Long.parseLong(offlineInfoFileItem.getSize()), Long.parseLong(offlineInfoFileItem.getTime()));
                DebugLog.log("[SYNC] - deleteAfterCheck, path:"+path+filename+", result:"+ret.getStatus());
            }
            else if(syncType == TransferTaskParam.SyncType.STOP_SYNC)
            {
                // Stop-sync deletes always treat the target as a path and pass zero size and time.
                ret = ListController.deleteAfterCheck(session, true, path, filename, 0, 0);
            }
            else
            {
                // Any other sync type deletes through multiDelete, with a one-element list.
                ret = ListController.multiDelete(session, path, arList, 1, null);
            }

            DebugLog.log("[SYNC] - Path delete, result:"+ret.getStatus()+", folderPath:"+path+", fileName:"+filename);
            if (ret.getStatus() == 1)
            {
                // Removing the sync root while folder sync is off also drops the monitor server
                // record.
                if ("/home/.Qsync/Mobile/".equals(item.getTargetPath()) && false == mIsFolderSyncEnable)
                {
                    QBW_ServerController serverController = new QBW_ServerController(mContext);
                    serverController.deleteMonitorServer(item.getServerUniqueId());
                }
            }
            else
            {
                // A failed remote delete is written back to the event log table as a delete entry
                // for this path.
                String filepath = SyncUtils.formatPath(bPathDelete, path, filename);
                String relatePath = SyncUtils.getFolderSyncLocalDir(filepath, mFolderSyncPath);
                qbox_get_sync_log.Data data = new qbox_get_sync_log.Data(bPathDelete, 4, "", filepath, relatePath, TransferTaskParam.SyncType.FOLDER_SYNC);
                data.setRemoteLogId();
                FolderSyncManager.getInstance(mContext).insertEventLogToDb("deleteFolderSyncFile3", data, mFolderSyncServer);
            }
        } else {
            DebugLog.log(String.format("[SYNC] - Path delete, Remote file not exist"));
        }

        // Local file info is removed only when the remote delete succeeded.
        if(ret.getStatus() == 1) // only for success result
        {
            syncProcessHelper.removeFileInfoByLocal(item, server);
        }
        // 2: remote path does not exist
        if(retStatus[0] == 2)
        {
            ret.setStatus(7);
        }

        return ret;
    }


    /**
     * Records a local file or folder and queues an upload, or a mkdir when iActionTodo is 12. The
     * local path must exist.
     */
    public FolderSyncManager.SubmitTaskResult requestUploadFolderSyncFile(String serverUniqueId,
                                             boolean bFolder,
                                             String nasFolderDir,
                                             String fileName,
                                             String downloadDest,
                                             int iActionTodo,// 12: mkdir, otherwise upload
                                             TransferTaskParam.SyncType syncType,
                                             long sequenceId,
                                             TransferTaskParam.TransferTaskListener transferTaskListener)
    {

        String filePath;
        String fileBaseName;
        if(bFolder)
        {
            filePath = SyncUtils.formatDir(fileName);
            fileBaseName = "";
        }
        else
        {
            filePath = FilenameUtils.getFullPath(fileName);
            fileBaseName = FilenameUtils.getName(fileName);
        }

        String downloadSource = filePath+fileBaseName;
        // The NAS target is the NAS directory plus the local base name. For a folder it is the NAS
        // directory alone.
        String targetPath = SyncUtils.formatDir(nasFolderDir)+fileBaseName;

        //add item to list and send message to worker to process
        File file = new File(downloadSource);
        if(!file.exists())
        {
            return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_FILE_NOT_EXIST_LOCAL;
        }

        QBW_ServerController serverController = new QBW_ServerController(mContext);
        QCL_Server server = serverController.getMonitorServer(serverUniqueId, syncType.ordinal());
        if(null == server)
        {
            DebugLog.log("Error @uploadSyncFile, server is null");
            return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
        }

        // Marks the shared server object as confirmed, before the item is built from it.
        server.setSameNasConfirmSuccess(true);
        QCL_FileItem item = SyncUtils.genBasicFileItem(true, server, mContext, null,  bFolder, targetPath, downloadSource, downloadDest);
        // The generated item decides the final destination and target paths, and the checks below
        // test those values.
        downloadDest = item.getDownloadDestPath();
        targetPath = item.getTargetPath();

        if((null != serverUniqueId) && (!serverUniqueId.isEmpty()))
        {
            if((null != downloadDest) && (!downloadDest.isEmpty()))
            {
                if((null != targetPath) && (!targetPath.isEmpty()))
                {
                    item.setInsertTime(QCL_HelperUtil.getUTCDateTimeNow());
                    item.setCompleteTime("");
                    // Size and modification time are taken from the local file when the task is
                    // submitted.
                    item.setSize(Long.toString(file.length()));
                    item.setLocalLastModifyTime(String.valueOf(file.lastModified()));
                    item.setActionTodo(String.valueOf(TransferStatusDefineValue.ActionTodo.UPLOAD));

                    SyncProcessHelper syncProcessHelper = SyncProcessHelper.getInstance(mContext);
                    // Both tables are written before the network check. A KEEP_LOG result
                    // therefore still leaves the item recorded.
                    syncProcessHelper.insertFileItemIntoDb(mContext, server, item, syncType, TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD);
                    syncProcessHelper.insertFileItemToSyncedView(mContext, server, item, syncType);

                    if (!SyncUtils.isNetworkAvailableWithSetting(mContext))
                    {
                        return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_KEEP_LOG;
                    }

                    DebugLog.log("[SYNCED]On file changed ready to upload: target:" + item.getTargetPath() + ", fileName:" + item.getName());
                    item.setTransferStatus(1);
                    FolderSyncManager.SubmitTaskResult result = FolderSyncManager.SubmitTaskResult.SUBMIT_NONE;
                    if(iActionTodo == 12)
                    {
                        result = TransferManager.getInstance().addTransferItem(TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD, new TransferTaskParam("uploadFolderSyncFile",
                                TransferStatusDefineValue.ActionTodo.MKDIR,
                                server,
                                item,
                                item.getTargetPath(),
                                syncType,
                                sequenceId,
                                transferTaskListener));
                    }
                    else
                    {
                        result = TransferManager.getInstance().addTransferItem(TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD, new TransferTaskParam("uploadFolderSyncFile",
                                TransferStatusDefineValue.ActionTodo.UPLOAD,
                                server,
                                item,
                                item.getTargetPath(),
                                syncType,
                                sequenceId,
                                transferTaskListener));
                    }
                    return result;
                }
                else
                {
                    DebugLog.log("Error @uploadSyncFile, nasPath is null");
                    return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
                }
            }
            else
            {
                DebugLog.log("Error @uploadSyncFile, downloadDestPath is null");
                return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
            }
        }
        else
        {
            DebugLog.log("Error @uploadSyncFile, server uniqueID is null");
            return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
        }
    }

}
