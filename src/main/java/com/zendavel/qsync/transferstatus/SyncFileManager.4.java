package com.zendavel.qsync.transferstatus;

import android.content.Context;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.controller.ListController;
import com.zendavel.qsync.controller.NasDaemonTaskState;
import com.zendavel.qsync.jsonTypeRef.qbox_get_sync_log;
import com.zendavel.qsync.nasfilelist.FolderSyncManager;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.database.QCL_QsyncTransferDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.debugtools.DebugLog;
import java.util.ArrayList;
import org.apache.commons.io.FilenameUtils;

public class SyncFileManager {
    private Context mContext = null;
    private String mFolderSyncPath = null;

    public FolderSyncManager.SubmitTaskResult requestMoveFolderSyncFile(String serverUniqueID, boolean isFolder, String sourcePath, String targetPath, long eventId, TransferTaskParam.SyncType syncType, TransferTaskParam.TransferTaskListener listener) {
        // DROP_LOG is returned for a missing server ID, for a non-OK rename submit and on
        // exception. A missing network alone keeps the log.
        FolderSyncManager.SubmitTaskResult submitTaskResult = FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
        try {
            if (serverUniqueID == null || serverUniqueID.isEmpty()) {
                DebugLog.log("Error @uploadSyncFile, server uniqueID is null");
            } else if (!SyncUtils.isNetworkAvailableWithSetting(this.mContext)) {
                return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_KEEP_LOG;
            } else {
                // A folder path ends with a separator, so it is stripped before splitting.
                // "/a/b/c/" becomes "/a/b/c", giving the parent "/a/b/" and the name "c". A file
                // "/a/b/f.txt" splits directly into "/a/b/" and "f.txt".
                if (requestRenameTask(serverUniqueID, isFolder, isFolder ? FilenameUtils.getFullPath(FilenameUtils.getFullPathNoEndSeparator(sourcePath)) : FilenameUtils.getFullPath(sourcePath), isFolder ? FilenameUtils.getFullPath(FilenameUtils.getFullPathNoEndSeparator(targetPath)) : FilenameUtils.getFullPath(targetPath), isFolder ? FilenameUtils.getName(FilenameUtils.getFullPathNoEndSeparator(targetPath)) : FilenameUtils.getName(targetPath), isFolder ? FilenameUtils.getName(FilenameUtils.getFullPathNoEndSeparator(targetPath)) : FilenameUtils.getName(targetPath), TransferStatusDefineValue.ActionTodo.MOVE, eventId, syncType, listener) == FolderSyncManager.SubmitTaskResult.SUBMIT_OK) {
                    return FolderSyncManager.SubmitTaskResult.SUBMIT_OK;
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return submitTaskResult;
    }

    public FolderSyncManager.SubmitTaskResult moveFolderSyncFile(QCL_FileItem fileItem, QCL_Server server, long eventId, TransferTaskParam.SyncType syncType) {
        // KEEP_LOG is the fallback for exceptions, for a failed database update and for any daemon
        // status other than 1 or 5.
        FolderSyncManager.SubmitTaskResult submitTaskResult = FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_KEEP_LOG;
        try {
            if (!SyncUtils.isNetworkAvailableWithSetting(this.mContext)) {
                return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_KEEP_LOG;
            }
            QBW_CommandResultController commandResultController = new QBW_CommandResultController();
            QCL_Session session = QBW_SessionManager.acquireSingletonObject().acquireSession(server, true, commandResultController);
            // A session with an empty sid counts as a failure, just like a null one.
            if (session == null || session.getSid().isEmpty()) {
                DebugLog.log("get session fail, errorCode:" + commandResultController.getErrorCode());
                return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_KEEP_LOG;
            }
            boolean isDir = fileItem.isFolderType();
            String sourcePath = SyncUtils.formatPath(isDir, fileItem.getDownloadDestPath(), fileItem.getName());
            String targetPath = SyncUtils.formatPath(isDir, fileItem.getTargetPath(), fileItem.getName());
            String newNasPathDir = fileItem.getNewRemotePath();
            String oldNas_targetName = "";
            String newNas_targetName = "";
            String oldNas_targetPath = "";
            String newNas_targetPath = "";
            String oldLocal_targetPath = "";
            String newLocal_targetPath = "";
            if (isDir) {
                oldNas_targetPath = SyncUtils.getParentFolderDir(targetPath);
                oldNas_targetName = SyncUtils.getParentFolderName(targetPath);
                newNas_targetPath = SyncUtils.getParentFolderDir(newNasPathDir);
                newNas_targetName = SyncUtils.getParentFolderName(newNasPathDir);
                oldLocal_targetPath = SyncUtils.getParentFolderDir(sourcePath);
                newLocal_targetPath = SyncUtils.getParentFolderDir(fileItem.getNewLocalPath());
            } else {
                oldNas_targetPath = FilenameUtils.getFullPath(targetPath);
                oldNas_targetName = FilenameUtils.getName(targetPath);
                newNas_targetPath = FilenameUtils.getFullPath(newNasPathDir);
                newNas_targetName = FilenameUtils.getName(newNasPathDir);
                oldLocal_targetPath = FilenameUtils.getFullPath(sourcePath);
                newLocal_targetPath = FilenameUtils.getFullPath(fileItem.getNewLocalPath());
            }
            // The NAS move runs first. The local database is renamed only when the daemon reports
            // status 1.
            NasDaemonTaskState nasDaemonTaskState = ListController.moveFile(session, oldNas_targetPath, oldNas_targetName, newNas_targetPath, null);
            if (nasDaemonTaskState.getStatus() == 1) {
                if (renameTaskUpdateDb(fileItem.getServerUniqueId(), isDir, oldLocal_targetPath, newLocal_targetPath, oldNas_targetName, newNas_targetName, TransferStatusDefineValue.ActionTodo.valueOf(fileItem.getActionTodo()), eventId, syncType, null) == FolderSyncManager.SubmitTaskResult.SUBMIT_OK) {
                    return FolderSyncManager.SubmitTaskResult.SUBMIT_OK;
                }
            } else if (nasDaemonTaskState.getStatus() == 5) {
                // For status 5, the transfer row for the old NAS target is deleted and the log is
                // dropped. Any other status ends in the KEEP_LOG default.
                new QCL_QsyncTransferDatabaseManager(this.mContext).delete(server.getNASUid(), server.getNasUserId(), FilenameUtils.getFullPath(targetPath), FilenameUtils.getName(targetPath));
                return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return submitTaskResult;
    }

    /**
     * This splits paths as requestMoveFolderSyncFile does, but keeps the source and target names
     * separate.
     */
    public FolderSyncManager.SubmitTaskResult requestMoveFolderSyncFileAtLocal(QCL_Server server, boolean isFolder, String sourcePath, String targetPath, long eventId, TransferTaskParam.SyncType syncType, TransferTaskParam.TransferTaskListener listener) {
        String sourceFileName;
        String targetFileName;
        String sourceDir;
        String targetDir;
        if (isFolder) {
            String sourcePathNoEndSeparator = FilenameUtils.getFullPathNoEndSeparator(sourcePath);
            String targetPathNoEndSeparator = FilenameUtils.getFullPathNoEndSeparator(targetPath);
            sourceDir = FilenameUtils.getFullPath(sourcePathNoEndSeparator);
            targetDir = FilenameUtils.getFullPath(targetPathNoEndSeparator);
            sourceFileName = FilenameUtils.getName(sourcePathNoEndSeparator);
            targetFileName = FilenameUtils.getName(targetPathNoEndSeparator);
        } else {
            sourceDir = FilenameUtils.getFullPath(sourcePath);
            targetDir = FilenameUtils.getFullPath(targetPath);
            sourceFileName = FilenameUtils.getName(sourcePath);
            targetFileName = FilenameUtils.getName(targetPath);
        }
        return requestRenameTask(server.getUniqueID(), isFolder, sourceDir, targetDir, sourceFileName, targetFileName, TransferStatusDefineValue.ActionTodo.MOVE_AT_LOCAL, eventId, syncType, listener);
    }

    protected FolderSyncManager.SubmitTaskResult moveTaskForLocal(QCL_FileItem fileItem, QCL_Server server, long eventId, TransferTaskParam.SyncType syncType) {
        boolean isDir = fileItem.isFolderType();
        String path = SyncUtils.formatPath(isDir, fileItem.getDownloadDestPath(), fileItem.getName());
        // newPath is the item's new local path. path is rebuilt from the stored directory and
        // name.
        String newPath = fileItem.getNewLocalPath();
        String nasPath = SyncUtils.getFolderSyncNasFolderDir(path, this.mFolderSyncPath);
        QCL_File src = new QCL_File(this.mContext, path);
        QCL_File newPathFile = new QCL_File(this.mContext, newPath);
        // When the disk disagrees with the stored type, the on-disk kind decides how the paths are
        // split below.
        if (src.exists()) {
            boolean onDiskFileIsDirectory = src.isDirectory();
            if (onDiskFileIsDirectory != isDir) {
                fileItem.setType(CommonResource.FOLDER_TYPE);
                isDir = onDiskFileIsDirectory;
            }
        }
        String sourceDir = "";
        String sourceFileName = "";
        String targetDir = "";
        String targetFileName = "";
        if (isDir) {
            sourceDir = SyncUtils.getParentFolderDir(path);
            sourceFileName = SyncUtils.getParentFolderName(path);
            targetDir = SyncUtils.getParentFolderDir(newPath);
            targetFileName = SyncUtils.getParentFolderName(newPath);
        } else {
            sourceDir = FilenameUtils.getFullPath(path);
            sourceFileName = FilenameUtils.getName(path);
            targetDir = FilenameUtils.getFullPath(newPath);
            targetFileName = FilenameUtils.getName(newPath);
        }
        try {
            boolean doMoveFile = false;
            boolean updateDB = true;
            // When path equals newPath and the source exists, neither branch runs. doMoveFile
            // stays false and updateDB stays true, so only the database is renamed.
            if (!src.exists() || path.equals(newPath)) {
                if (!src.exists()) {
                    // The source is gone locally, so there is nothing to move. The new remote path
                    // may be queued instead, the stale row is deleted, and the log is dropped.
                    downloadIfNewRemotePathExist("moveTaskForLocal", server, isDir, newPath, sourceDir, sourceFileName);
                    new QCL_QsyncTransferDatabaseManager(this.mContext).delete(server.getNASUid(), server.getNasUserId(), FilenameUtils.getFullPath(nasPath), FilenameUtils.getName(nasPath));
                    return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
                }
            } else if (isDir || !newPathFile.exists() || src.length() != newPathFile.length() || src.lastModified() != newPathFile.lastModified()) {
                updateDB = false;
                doMoveFile = true;
            } else {
                // An identical file already sits at newPath. Only the row for the old NAS path is
                // removed, and the rename is recorded without touching the disk.
                new QCL_QsyncTransferDatabaseManager(this.mContext).delete(server.getNASUid(), server.getNasUserId(), FilenameUtils.getFullPath(nasPath), FilenameUtils.getName(nasPath));
                updateDB = true;
            }
            if (doMoveFile) {
                notTriggerEventCreate(FilenameUtils.getFullPath(newPath), isDir);
                // updateDB takes the result of the move, so a failed move skips the database
                // rename.
                updateDB = notTriggerEventMove(path, newPath, isDir);
                DebugLog.log(String.format("move %s on local from: %s to %s", isDir ? "directory" : "file", path, newPath));
            }
            if (updateDB) {
                renameTaskUpdateDb(fileItem.getServerUniqueId(), isDir, sourceDir, targetDir, sourceFileName, targetFileName, TransferStatusDefineValue.ActionTodo.valueOf(fileItem.getActionTodo()), eventId, syncType, null);
            }
            // Every path that gets here reports SUBMIT_OK. Only an exception gives KEEP_LOG.
            return FolderSyncManager.SubmitTaskResult.SUBMIT_OK;
        } catch (Exception e) {
            DebugLog.log(e);
            return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_KEEP_LOG;
        }
    }

    /**
     * syncType here is a caller tag string, not a TransferTaskParam.SyncType. It is passed through
     * to insertEventLogToDb.
     */
    private void downloadIfNewRemotePathExist(String syncType, QCL_Server server, boolean isFolder, String itemPath, String localOldPathDir, String localOldPathName) {
        String remotePath = SyncUtils.getFolderSyncNasFolderDir(itemPath, this.mFolderSyncPath);
        String nasFileDir = isFolder ? SyncUtils.getParentFolderDir(remotePath) : FilenameUtils.getFullPath(remotePath);
        String nasFileName = isFolder ? SyncUtils.getParentFolderName(remotePath) : FilenameUtils.getName(remotePath);
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(server, new QBW_CommandResultController());
        // This one-element array is an out-parameter that getNasFileInfo fills with the NAS
        // status.
        int[] fileStatus = {0};
        SyncProcessHelper.getInstance(this.mContext).getNasFileInfo(isFolder, nasFileDir, nasFileName, session, fileStatus, null);
        if (fileStatus[0] == 3) {
            if (isFolder) {
                ArrayList<String> arrayList = new ArrayList<>();
                String nasFIlePathDirNoEndSep = SyncUtils.formatDirNoEndSeparator(remotePath);
                // For a folder, an event log is inserted for every entry under it. The folder
                // itself gets no entry here.
                getNASFolderItemRecursive(arrayList, session, nasFIlePathDirNoEndSep, nasFIlePathDirNoEndSep);
                for (String str : arrayList) {
                    String localPath = SyncUtils.getFolderSyncLocalDir(str, this.mFolderSyncPath);
                    boolean isRemoteObjectDirectory = SyncUtils.isDirectoryByPath(str);
                    qbox_get_sync_log.Data data = new qbox_get_sync_log.Data(isRemoteObjectDirectory, 4, "", str, localPath, TransferTaskParam.SyncType.FOLDER_SYNC);
                    data.setRemoteLogId();
                    FolderSyncManager.getInstance(this.mContext).insertEventLogToDb(syncType, data, server.getUniqueID());
                }
            } else {
                qbox_get_sync_log.Data data2 = new qbox_get_sync_log.Data(isFolder, 4, "", remotePath, itemPath, TransferTaskParam.SyncType.FOLDER_SYNC);
                data2.setRemoteLogId();
                FolderSyncManager.getInstance(this.mContext).insertEventLogToDb(syncType, data2, server.getUniqueID());
            }
            QCL_FileItem parentFolder = new QCL_FileItem();
            String downLoadDestPath = "";
            String downLoadDestName = "";
            if (isFolder) {
                // A folder keeps its whole path in downloadDestPath with an empty name, so
                // formatPath(true, ...) below rebuilds the folder path. A file keeps its directory
                // and name apart.
                downLoadDestPath = SyncUtils.formatPath(localOldPathDir, localOldPathName);
            } else {
                downLoadDestPath = localOldPathDir;
                downLoadDestName = localOldPathName;
            }
            parentFolder.setDownloadDestPath(downLoadDestPath);
            parentFolder.setName(downLoadDestName);
            parentFolder.setType(isFolder ? CommonResource.FOLDER_TYPE : "");
            // Local file info is cleared only when the old local path no longer exists.
            if (!new QCL_File(this.mContext, SyncUtils.formatPath(true, parentFolder.getDownloadDestPath(), parentFolder.getName())).exists()) {
                SyncProcessHelper.getInstance(this.mContext).removeFileInfoByLocal(parentFolder, server);
            }
        }
    }

    private void uploadIfNewRemotePathExist(String syncType, QCL_Server server, boolean isFolder, String itemPath, String localOldPathDir, String localOldPathName) {
        String remotePath = SyncUtils.getFolderSyncNasFolderDir(itemPath, this.mFolderSyncPath);
        String nasFileDir = isFolder ? SyncUtils.getParentFolderDir(remotePath) : FilenameUtils.getFullPath(remotePath);
        String nasFileName = isFolder ? SyncUtils.getParentFolderName(remotePath) : FilenameUtils.getName(remotePath);
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(server, new QBW_CommandResultController());
        int[] fileStatus = {0};
        SyncProcessHelper.getInstance(this.mContext).getNasFileInfo(isFolder, nasFileDir, nasFileName, session, fileStatus, null);
        // Unlike the download variant, this inserts a log for the item itself first, and for a
        // folder also one for each entry beneath it.
        if (fileStatus[0] == 3) {
            qbox_get_sync_log.Data data2 = new qbox_get_sync_log.Data(isFolder, 4, "", remotePath, itemPath, TransferTaskParam.SyncType.FOLDER_SYNC);
            data2.setRemoteLogId();
            FolderSyncManager.getInstance(this.mContext).insertEventLogToDb(syncType, data2, server.getUniqueID());
            if (isFolder) {
                ArrayList<String> arrayList = new ArrayList<>();
                String nasFIlePathDirNoEndSep = SyncUtils.formatDirNoEndSeparator(remotePath);
                getNASFolderItemRecursive(arrayList, session, nasFIlePathDirNoEndSep, nasFIlePathDirNoEndSep);
                for (String str : arrayList) {
                    String localPath = SyncUtils.getFolderSyncLocalDir(str, this.mFolderSyncPath);
                    boolean isRemoteObjectDirectory = SyncUtils.isDirectoryByPath(str);
                    qbox_get_sync_log.Data data = new qbox_get_sync_log.Data(isRemoteObjectDirectory, 4, "", str, localPath, TransferTaskParam.SyncType.FOLDER_SYNC);
                    data.setRemoteLogId();
                    FolderSyncManager.getInstance(this.mContext).insertEventLogToDb(syncType, data, server.getUniqueID());
                }
            }
            QCL_FileItem parentFolder = new QCL_FileItem();
            String downLoadDestPath = "";
            String downLoadDestName = "";
            if (isFolder) {
                downLoadDestPath = SyncUtils.formatPath(localOldPathDir, localOldPathName);
            } else {
                downLoadDestPath = localOldPathDir;
                downLoadDestName = localOldPathName;
            }
            parentFolder.setDownloadDestPath(downLoadDestPath);
            parentFolder.setName(downLoadDestName);
            parentFolder.setType(isFolder ? CommonResource.FOLDER_TYPE : "");
            if (!new QCL_File(this.mContext, SyncUtils.formatPath(true, parentFolder.getDownloadDestPath(), parentFolder.getName())).exists()) {
                SyncProcessHelper.getInstance(this.mContext).removeFileInfoByLocal(parentFolder, server);
            }
        }
    }

    protected boolean mkdirForRemote(QCL_FileItem syncItem, QCL_Server syncServer) {
        String targetPath = syncItem.getTargetPath();
        CommonResource.isFolderType(syncItem.getType());
        // Splitting an absolute path gives an empty first element, so the loop starts at 1. A
        // trailing separator adds no element. For "/home/.Qsync/a/b", tmpPath grows to "/home/",
        // "/home/.Qsync/", "/home/.Qsync/a/" and "/home/.Qsync/a/b/".
        String[] tempFolders = targetPath.split("/");
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(syncServer, new QBW_CommandResultController());
        String tmpPath = "/";
        for (int i = 1; i < tempFolders.length; i++) {
            tmpPath = tmpPath + tempFolders[i] + "/";
            int lastIdx = tmpPath.lastIndexOf("/");
            // For tmpPath "/home/.Qsync/a/", lastIdx is 14 and index is 13, so rootPath is
            // "/home/.Qsync/" and folderName is "a".
            int index = tmpPath.substring(0, lastIdx).lastIndexOf("/") + 1;
            String rootPath = tmpPath.substring(0, index);
            String folderName = tmpPath.substring(index, lastIdx);
            // Only levels whose parent contains "/home/.Qsync" are created. "/home" and ".Qsync"
            // themselves are never sent to addFolder.
            if (rootPath.contains("/home/.Qsync")) {
                // The addFolder status is only logged. The method returns true whatever the NAS
                // answers.
                DebugLog.log("[SYNC] - Create folder task, status:" + ListController.addFolder(session, rootPath, folderName, null) + ", root:" + rootPath + ", name:" + folderName);
            }
        }
        return true;
    }

    protected boolean mkdirForLocal(QCL_FileItem syncItem, TransferTaskParam.SyncType syncType) {
        String targetPath = syncItem.getDownloadDestPath();
        // The database and synced-view rows are written only when notTriggerEventCreate returns
        // true. Monitoring starts in either case.
        if (notTriggerEventCreate(targetPath, CommonResource.isFolderType(syncItem.getType()))) {
            QCL_Server syncServer = new QBW_ServerController(this.mContext).getMonitorServer(syncItem.getServerUniqueId(), syncType.ordinal());
            syncItem.setTransferStatus(2);
            SyncProcessHelper instance = SyncProcessHelper.getInstance(this.mContext);
            instance.insertFileItemIntoDb(this.mContext, syncServer, syncItem, syncType, TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD);
            instance.insertFileItemToSyncedView(this.mContext, syncServer, syncItem, syncType);
        }
        StartMonitorFile(syncItem, true);
        if (CommonResource.isFolderType(syncItem.getType())) {
            StartMonitorDirectory(targetPath);
        }
        return true;
    }

    protected int deleteForLocal(QCL_FileItem item, QCL_Server server) {
        // Both queues and the local file info are cleared before the disk check, so this still
        // happens when the file is already gone and 5 is returned.
        TransferManager.getInstance().removeTransferProcessItem(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD, server, item, false);
        TransferManager.getInstance().removeTransferProcessItem(TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD, server, item, false);
        SyncProcessHelper.getInstance(this.mContext).removeFileInfoByLocal(item, server);
        item.setTransferStatus(0);
        // The path is built by plain concatenation, so downloadDestPath must end with a separator.
        String localDetsPath = item.getDownloadDestPath() + item.getName();
        if (!new QCL_File(this.mContext, localDetsPath).exists()) {
            return 5;
        }
        try {
            notTriggerEventDelete(localDetsPath, item.isFolderType());
            // The download temp file for the same item is removed too.
            notTriggerEventDelete(SyncUtils.getDownloadTempPath(item.getDownloadDestPath(), item.getName()), item.isFolderType());
        } catch (Exception e) {
            e.printStackTrace();
            // On an exception, monitoring of the item is not stopped.
            return -3;
        }
        StopMonitorFile(item, true);
        return 1;
    }

    public FolderSyncManager.SubmitTaskResult requestRenameFolderSyncFileAtLocal(QCL_Server server, boolean isFolder, String sourcePath, String targetPath, long eventId, TransferTaskParam.SyncType syncType, TransferTaskParam.TransferTaskListener listener) {
        String sourceFileName;
        String targetFileName;
        String sourceDir;
        if (isFolder) {
            String sourcePathWithoutSeparator = FilenameUtils.getFullPathNoEndSeparator(sourcePath);
            String targetPathWithoutSeparator = FilenameUtils.getFullPathNoEndSeparator(targetPath);
            sourceDir = FilenameUtils.getFullPath(sourcePathWithoutSeparator);
            sourceFileName = FilenameUtils.getName(sourcePathWithoutSeparator);
            targetFileName = FilenameUtils.getName(targetPathWithoutSeparator);
        } else {
            sourceDir = FilenameUtils.getFullPath(sourcePath);
            String targetDir = FilenameUtils.getFullPath(targetPath);
            // A file rename must stay in one directory. A folder rename is not checked, and only
            // its names are taken.
            if (sourceDir.equals(targetDir)) {
                sourceFileName = FilenameUtils.getName(sourcePath);
                targetFileName = FilenameUtils.getName(targetPath);
            } else {
                DebugLog.log("old directory must equal to new directory");
                return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
            }
        }
        // sourceDir is passed as both directories, so a rename never changes the parent.
        return requestRenameTask(server.getUniqueID(), isFolder, sourceDir, sourceDir, sourceFileName, targetFileName, TransferStatusDefineValue.ActionTodo.RENAME_AT_LOCAL, eventId, syncType, listener);
    }
}
