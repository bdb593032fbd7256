/*
 * Reads offline-file records from a local database, copies their transfer status onto a
 * caller-supplied list of remote items, and then reconciles those records with the NAS. The run
 * method picks a query from the server, the folder-sync settings and the query-by-folder flag, and
 * collects the records into one list. If comparison is enabled, it resolves a server and session,
 * then follows one of two paths. In folder-sync mode it matches records to remote items by path,
 * deletes local copies that have no remote match, and queues downloads for remote items with no
 * record. Otherwise it compares each file through SyncProcessHelper. interrupt sets a shared
 * cancel flag that each loop polls, and run's normal exits go through endThread.
 */
package com.zendavel.qsync.nasfilelist;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.common.SystemConfig;
import com.zendavel.qsync.controller.AuthController;
import com.zendavel.qsync.process.SyncProcessDefineValue;
import com.zendavel.qsync.process.SyncProcessHelper;
import com.zendavel.qsync.transferstatus.SyncFileManager;
import com.zendavel.qsync.transferstatus.SyncUtils;
import com.zendavel.qsync.transferstatus.TransferManager;
import com.zendavel.qsync.transferstatus.TransferStatusDefineValue;
import com.zendavel.qsync.transferstatus.TransferTaskParam;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SessionManagerConfiguration;
import com.lanmetro.common.library.database.QCL_OfflineFileInfoDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.sdcard.QCL_FileUtils;
import com.lanmetro.debugtools.DebugLog;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Runs once per instance as a Thread; the listener and callback are invoked from this worker
 * thread, not the caller's.
 */
@Deprecated
public class OfflineRefreshThread extends Thread
{
    private final Context mContext;
    /**
     * Holds the remote items to compare against, or null when the caller passed none.
     * offlineFolderSync removes matched entries from it, and endThread clears it.
     */
    private ArrayList<QCL_FileItem> mTaskFileList = new ArrayList<>();
    private final boolean mQueryByFolder;
    private final String mCurrentPath;
    private QCL_Server mThreadServer;
    private QCL_Session mThreadSession;
    /**
     * When false, run stops after the database pass and only the status merge takes place.
     */
    private boolean mCompareData = true;
    /**
     * Shared cancel flag. interrupt sets it, every loop checks it, and acquireSession receives it
     * so session setup can be cancelled too.
     */
    private QBW_CommandResultController commandResult = new QBW_CommandResultController();
    private IOnListItemListener mIOnListItemListener = null;
    private IThreadCallback mThreadCallback = null;

    // folder sync settings
    private boolean mIsFolderSyncEnable = false;
    /**
     * Filled by isEnabledFolderSyncPath at the start of run; used as the local root when
     * doAddAtRemote maps a remote folder to a local directory.
     */
    private String mFolderSyncPath = null;
    /**
     * Server unique id from preferences; used to look up the server when the constructor got none.
     */
    private String mFolderSyncServer = null;

    /**
     * A null list is kept as null, which disables the per-record status merge and folder
     * reconciliation. A non-null list is copied into a new ArrayList, so later removals leave the
     * caller's list intact, but the items are the same objects, so status changes reach the
     * caller.
     */
    public OfflineRefreshThread(Context mContext, boolean mQueryByFolder, String mCurrentPath,
                                ArrayList<QCL_FileItem> taskfilelist, QCL_Server server, QCL_Session session,
                                boolean compareData, IOnListItemListener OnListItemListener, IThreadCallback threadcallback) {
        super();
        this.mContext = mContext;
        this.mQueryByFolder = mQueryByFolder;
        this.mCurrentPath = mCurrentPath;
        if (taskfilelist == null)
            mTaskFileList = null;
        else
            mTaskFileList.addAll(taskfilelist);
        mThreadServer = server;
        mThreadSession = session;
        mCompareData = compareData;
        mIOnListItemListener = OnListItemListener;
        mThreadCallback = threadcallback;
    }

    @Override
    public void run()
    {
        super.run();
        // Must run first: it loads the three folder-sync fields that later steps read.
        boolean isFolderSyncPath = isEnabledFolderSyncPath(mCurrentPath);
        if (mThreadCallback != null)
            mThreadCallback.onThreadStart();
        ArrayList<QCL_FileItem> offlineItems = new ArrayList<>();
        Cursor cursor = null;
        QCL_OfflineFileInfoDatabaseManager databaseManager = new QCL_OfflineFileInfoDatabaseManager(mContext);
        try {
            // With no server there is nothing to filter by: a supplied list is used as-is and no
            // cursor is opened, otherwise every offline record is queried.
            if (mThreadServer == null) {
                if (mTaskFileList != null) {
                    offlineItems.addAll(mTaskFileList);
                }
                else {
                    cursor = databaseManager.queryOfflineList(null, null, null);
                }
            } else {
                // Folder-sync paths are queried by NAS uid, user and path, without the server
                // unique id used by the other two queries.
                if (isFolderSyncPath)
                    cursor = databaseManager.queryByNasFolder(mThreadServer.getNASUid(), mThreadServer.getNasUserId(), mCurrentPath);
                else {
                    if (mQueryByFolder)
                        cursor = databaseManager.queryByFolder(mThreadServer.getUniqueID(), mThreadServer.getNASUid(), mThreadServer.getNasUserId(), mCurrentPath);
                    else
                        cursor = databaseManager.queryOfflineList(mThreadServer.getUniqueID(), mThreadServer.getNASUid(), mThreadServer.getNasUserId());
                }
            }
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    if (commandResult.isCancelled()) {
                        endThread();
                        return;
                    }
                    // Matching is by SystemConfig's NAS file hash code. There is no break, so
                    // every caller item with an equal hash gets the record's status and triggers a
                    // listener call.
                    QCL_FileItem item_a = SyncProcessHelper.parseOfflineFileInfo(cursor);
                    int item_a_hashCode = SystemConfig.getNasFileHashCode(item_a);
                    if (mTaskFileList != null) {
                        for (QCL_FileItem item_b : mTaskFileList) {
                            if (commandResult.isCancelled()) {
                                endThread();
                                return;
                            }
                            int item_b_hashCode = SystemConfig.getNasFileHashCode(item_b);
                            if (item_a_hashCode == item_b_hashCode) {
                                item_b.setTransferStatus(item_a.getTransferStatus());
                                mIOnListItemListener.onListSubThumbnailChanged(item_a);
                            }
                        }
                    }
                    // Each record is kept whether or not it matched a caller item.
                    offlineItems.add(item_a);
                } while (cursor.moveToNext());
            }
        } catch (Exception e)
        {
            // A failure mid-read is only logged; records already read stay in offlineItems and
            // processing continues below.
            DebugLog.log(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        if (!mCompareData) {
            endThread();
            return;
        }
        // Folder-sync continues even with no records, because remote items still need to be queued
        // for download.
        if (isFolderSyncPath) {
            if (mThreadServer == null) {
                QBW_ServerController serverController = new QBW_ServerController(mContext);
                mThreadServer = serverController.getServer(mFolderSyncServer);
            }

            if (mThreadServer == null) {
                DebugLog.log("mThreadServer is null");
                endThread();
                return;
            }

            // A session with a non-empty sid is reused. Otherwise the singleton session manager is
            // initialised once if needed and a new session is acquired.
            if (mThreadSession == null || mThreadSession.getSid() == null || mThreadSession.getSid().isEmpty()) {
                if(!QBW_SessionManager.getSingletonObject().isInited()) {
                    QBW_SessionManager.getSingletonObject().init(new QBW_SessionManagerConfiguration.Builder(mContext)
                            .setAuthenticationAPI(new AuthController(mContext))
                            .seLoginStatusListener(null)
                            .build());
                }
                mThreadSession = QBW_SessionManager.getSingletonObject().acquireSession(mThreadServer, commandResult);
            }

            if (mThreadSession == null || mThreadSession.getSid() == null || mThreadSession.getSid().isEmpty()) {
                DebugLog.log("mThreadSession is null");
                endThread();
                return;
            }

            offlineFolderSync(offlineItems);
        } else {
            // Outside folder-sync there is nothing to compare without records.
            if (offlineItems.size() == 0) {
                endThread();
                return;
            }
            // Only the first record's server unique id is used to find the server when none was
            // given.
            if (mThreadServer == null) {
                if (offlineItems != null && offlineItems.size() > 0) {
                    QCL_FileItem item = offlineItems.get(0);
                    QBW_ServerController serverController = new QBW_ServerController(mContext);
                    mThreadServer = serverController.getServer(item.getServerUniqueId());
                }

            }

            if (mThreadServer == null) {
                DebugLog.log("mThreadServer is null");
                endThread();
                return;
            }

            if (mThreadSession == null || mThreadSession.getSid() == null || mThreadSession.getSid().isEmpty()) {
                if(!QBW_SessionManager.getSingletonObject().isInited()) {
                    QBW_SessionManager.getSingletonObject().init(new QBW_SessionManagerConfiguration.Builder(mContext)
                            .setAuthenticationAPI(new AuthController(mContext))
                            .seLoginStatusListener(null)
                            .build());
                }
                mThreadSession = QBW_SessionManager.getSingletonObject().acquireSession(mThreadServer, commandResult);
            }

            if (mThreadSession == null || mThreadSession.getSid() == null || mThreadSession.getSid().isEmpty()) {
                DebugLog.log("mThreadSession is null");
                endThread();
                return;
            }

            offlineFileSync(offlineItems);
        }

        endThread();

    }

    /**
     * Without a remote list there is nothing to reconcile. Records are walked from the end so
     * removals do not shift unvisited indexes: with 3 records, index 2 is handled and removed,
     * then index 1.
     */
    private void offlineFolderSync(ArrayList<QCL_FileItem> offlineItems) {
        if (mTaskFileList == null)
            return;
        TransferManager transferManager = TransferManager.initialize(mContext, mThreadServer);
        int size = offlineItems.size();
        for (int i = size - 1; i >= 0; i--) {
            QCL_FileItem itemA = offlineItems.get(i);
            if (commandResult.isCancelled()) {
                return;
            }
            boolean findIt = false;
            // Only remote folders get a trailing "/" added at 226. A remote folder "A" under
            // "/home/.Qsync/Mobile/" therefore matches only a record whose target path plus name
            // is "/home/.Qsync/Mobile/A/".
            String pathA = itemA.getTargetPath() + itemA.getName();
            // The record for the folder being browsed is dropped without comparison.
            if (pathA.equals(mCurrentPath)) {
                offlineItems.remove(itemA);
                continue;
            }
            for (QCL_FileItem itemB : mTaskFileList) {
                if (commandResult.isCancelled()) {
                    return;
                }
                String pathB = itemB.getTargetPath() + itemB.getName();
                if (CommonResource.isFolderType(itemB.getType()))
                    pathB += "/";
                // A path match counts only if both items are on the same server.
                if (!itemA.getServerUniqueId().equals(itemB.getServerUniqueId()))
                    continue;
                if (!pathA.equals(pathB))
                    continue;
                findIt = true;
                if (CommonResource.isFolderType(itemB.getType())) {

                }
                // Removing the matched remote item means that after the loop mTaskFileList holds
                // only remote items with no local record. The break comes right after the removal,
                // so the for-each loop never advances past it.
                mTaskFileList.remove(itemB);
                break;
            }
            // A record with no remote match has its local copy and tasks removed. A matched record
            // is set to status 2, and the listener is told only if the status changed.
            if (!findIt) {
                doDeleteAtLocal(transferManager, itemA);
                DebugLog.log("OfflineItem delete, dir:" + itemA.getTargetPath() + ", name:" + itemA.getName());
            } else {
                if (itemA.getTransferStatus() != 2) {
                    itemA.setTransferStatus(2);
                    mIOnListItemListener.onListSubThumbnailChanged(itemA);
                }
            }
            // Every processed record leaves offlineItems, so the list is empty unless a cancel
            // returned early.
            offlineItems.remove(itemA);
        }

        // remaining remote items have no local copy yet
        for (int j = mTaskFileList.size() - 1; j >= 0; j--) {
            QCL_FileItem itemB = mTaskFileList.get(j);
            if (commandResult.isCancelled()) {
                return;
            }
            // Each remaining remote item exists only on the NAS and is queued for download.
            doAddAtRemote(itemB);
        }
    }

    /**
     * Folders are skipped. NAS_FILE_NON_EXIST deletes the local copy, NOT_THING and IDENTICAL
     * leave the item alone, and any other decision goes to doModify. An exception stops the
     * remaining items and is only logged.
     */
    private void offlineFileSync(ArrayList<QCL_FileItem> offlineItems) {
        TransferManager transferManager = TransferManager.initialize(mContext, mThreadServer);
        DebugLog.log("doOfflineRefreshTask, item size:" + offlineItems.size());
        try {
            for (QCL_FileItem item : offlineItems) {
                DebugLog.log("doOfflineRefreshTask, item:" + item.getName() + ", isCancelled :" + commandResult.isCancelled());
                if (commandResult.isCancelled()) {
                    return;
                }
                String type = item.getType();
                if (type.equals(CommonResource.FOLDER_TYPE) || type.equals(CommonResource.FOLDER_TYPE_QSYNC))
                    continue;
                SyncProcessDefineValue.CompareDecision decide = SyncProcessHelper.getInstance(mContext).syncProcess(item, mThreadSession);
                if (decide == SyncProcessDefineValue.CompareDecision.NAS_FILE_NON_EXIST) {
                    doDeleteAtLocal(transferManager, item);
                } else if (decide != SyncProcessDefineValue.CompareDecision.NOT_THING &&
                        decide != SyncProcessDefineValue.CompareDecision.IDENTICAL) {
                    doModify(transferManager, decide, item);
                }
            }
        } catch (Exception e) {
            DebugLog.log("doOfflineRefreshTask, e:" + e.getMessage());
            e.printStackTrace();
        }
    }

    private void doAddAtRemote(QCL_FileItem item) {
        // Works on a new QCL_FileItem built from item. For a folder, its full path becomes the
        // target path and the name is cleared, so the queued entry describes the folder itself.
        QCL_FileItem item2 = new QCL_FileItem(item);
        String dir = "";
        if (CommonResource.isFolderType(item2.getType())) {
            dir = SyncUtils.formatDir(item2.getTargetPath() + item2.getName());
            item2.setTargetPath(dir);
            item2.setName("");
        } else {
            dir = SyncUtils.formatDir(item2.getTargetPath());
        }

        // Maps the remote directory into the local folder-sync root.
        String localPath = SyncUtils.getFolderSyncLocalDir(dir, mFolderSyncPath);

        item2.setOriginalPath("");
        item2.setDownloadDestPath(localPath);

        DebugLog.log("OfflineItem add, from:" + item2.getTargetPath() + ", to:" + localPath);

        SyncFileManager syncFileManager = SyncFileManager.getInstance(mContext);
        TransferManager transferManager = TransferManager.initialize(mContext, mThreadServer);
        // Queues the item only if no sync-download record exists, so repeated refreshes do not add
        // duplicates. After queueing it inserts the DB and synced-view rows, starts monitoring,
        // and writes status 4 back to the offline table.
        if (!transferManager.isFileInfoExist(
                TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD, mThreadServer, item2)) {
            SyncProcessHelper syncProcessHelper = SyncProcessHelper.getInstance(mContext);
            syncProcessHelper.insertFileItemIntoDb(mContext, mThreadServer, item2, TransferTaskParam.SyncType.OFFLINE_BROWSE, TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD);
            syncProcessHelper.insertFileItemToSyncedView(mContext, mThreadServer, item2, TransferTaskParam.SyncType.OFFLINE_BROWSE);

            syncFileManager.StartMonitorFile(item2, false);
            item2.setTransferStatus(4);
            SyncProcessHelper.getInstance(mContext).updateOfflineTableTransferStatus(mContext, mThreadServer, item2);
        }
    }

    /**
     * Only changes the in-memory status, and only when transferManager is non-null: both download
     * decisions set 4, UPLOAD sets 1, and other decisions leave it unchanged.
     */
    private void doModify(TransferManager transferManager, SyncProcessDefineValue.CompareDecision decide, QCL_FileItem item) {
        if (transferManager != null) {
            if (decide == SyncProcessDefineValue.CompareDecision.DOWNLOAD_FORCE ||
                    decide == SyncProcessDefineValue.CompareDecision.DOWNLOAD) {
                item.setTransferStatus(4);
            } else if (decide == SyncProcessDefineValue.CompareDecision.UPLOAD)
                item.setTransferStatus(1);
        }
    }

    /**
     * Cancels both download and upload tasks and stops monitoring before deleting, then sets
     * status 0.
     */
    private void doDeleteAtLocal(TransferManager transferManager, QCL_FileItem item) {
        SyncFileManager syncFileManager = SyncFileManager.getInstance(mContext);
        transferManager.removeTransferProcessItem(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD, mThreadServer, item, true);
        transferManager.removeTransferProcessItem(TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD, mThreadServer, item, true);
        syncFileManager.StopMonitorFile(item, true);
        item.setTransferStatus(0);

        // Deletes the finished file at download destination plus name, and then the temporary
        // download file. A failed delete is printed and not rethrown, so the listener is still
        // notified.
        String fullPath = item.getDownloadDestPath() + item.getName();
        QCL_File file_obj = new QCL_File(mContext, fullPath);
        if (file_obj.exists()) {
            try {
                QCL_FileUtils.forceDelete(file_obj);
            } catch (IOException e) {
                e.printStackTrace();

            }
        }

        fullPath = SyncUtils.getDownloadTempPath(item.getDownloadDestPath(), item.getName());
        file_obj = new QCL_File(mContext, fullPath);
        if (file_obj.exists()) {
            try {
                QCL_FileUtils.forceDelete(file_obj);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        mIOnListItemListener.onItemRemove(item);
    }

    @Override
    public void interrupt() {
        super.interrupt();
        commandResult.cancel();
        DebugLog.log("doOfflineRefreshTask, interrupt, isCancel:" + commandResult.isCancelled());
    }

    /**
     * Releases the remote list and reports completion with null and zero counts.
     */
    private void endThread() {
        if (mTaskFileList != null && mTaskFileList.size() > 0) {
            mTaskFileList.clear();
            mTaskFileList = null;
        }
        if (mThreadCallback != null)
            mThreadCallback.onThreadCompleted(null, 0, 0);
    }

    /**
     * Missing preferences default to disabled and empty strings. A path counts only when folder
     * sync is enabled and the path starts with "/home/.Qsync/Mobile/".
     */
    private boolean isEnabledFolderSyncPath(String path) {
        // folder sync settings
        SharedPreferences shared = mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
        mIsFolderSyncEnable = shared.getBoolean("folder_sync_is_enabled", false);
        mFolderSyncServer = shared.getString("folder_sync_server_uniqueid", "");
        mFolderSyncPath = shared.getString("folder_sync_folder_path", "");
        return (mIsFolderSyncEnable && path.startsWith("/home/.Qsync/Mobile/"));
    }
}
