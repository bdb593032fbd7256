/*
 * Runs on its own thread to refresh a file list against the local offline-file database and then
 * check offline items against the NAS. run() first matches database rows to the caller's task list
 * by a key built from the server id, an optional NAS uid and user id, and the path. Each matched
 * item takes its transfer status, size and time from the database, and the create-folder button is
 * updated through the fragment callback. Unless comparison is turned off, run() then submits one
 * Job per idle item to the offline thread pool, grouped by the current path. Each Job asks the NAS
 * for a compare decision and turns it into a rename, download, upload or re-browse event logged
 * through FolderSyncManager. interrupt() cancels the command result that the cursor loop and NAS
 * sessions share.
 */
package com.zendavel.qsync.nasfilelist;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import androidx.annotation.Nullable;

import com.zendavel.qsync.Interface.IFragmentCallback;
import com.zendavel.qsync.common.CommonResource;
import com.lanmetro.common.library.comparator.naturalSort.QCL_NaturalOrderComparator;
import com.zendavel.qsync.common.SystemConfig;
import com.zendavel.qsync.jsonTypeRef.qbox_get_sync_log;
import com.zendavel.qsync.process.SyncProcessDefineValue;
import com.zendavel.qsync.transferstatus.FileListDefineValue;
import com.zendavel.qsync.transferstatus.SyncFileManager;
import com.zendavel.qsync.transferstatus.SyncProcessHelper;
import com.zendavel.qsync.transferstatus.SyncUtils;
import com.zendavel.qsync.transferstatus.TransferManager;
import com.zendavel.qsync.transferstatus.TransferStatusDefineValue;
import com.zendavel.qsync.transferstatus.TransferTaskParam;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.database.QCL_OfflineFileInfoDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.sdcard.QCL_FileUtils;
import com.lanmetro.common.library.threadpool.QCL_ThreadPool;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Built once per refresh and started as a thread; every input is fixed in the constructor, so a
 * new refresh needs a new instance.
 */
public class OfflineRefreshManager extends Thread {

    private final Context mContext;
    /**
     * When true and a server is given, only rows of mCurrentPath are read, and remote times are
     * compared if a login server exists.
     */
    private final boolean mQueryByFolder;
    /**
     * Takes precedence over mQueryByFolder: rows are read from every folder whose path starts with
     * mCurrentPath.
     */
    private final boolean mIsFromQueryResult;
    private final String mCurrentPath;
    /**
     * Only together with offlineFlag does a matching time remove a database row from the results;
     * otherwise database values simply overwrite the item.
     */
    private boolean mIsTaskFileListFromRemote;
    @Nullable
    private QCL_Server mThreadServer;
    /**
     * When true, run() continues even with an empty or null task list.
     */
    private boolean mFromAutoRefreshOnChanging = false;
    /**
     * Gates the whole database pass; when false offlineFileResults stays empty, so run() never
     * reaches the NAS comparison.
     */
    private boolean mIsNeedRefreshTransIcon = true;
    /**
     * When false, run() stops after the database pass and reports completion without touching the
     * NAS.
     */
    private boolean mCompareData = true;
    /**
     * Shared by the cursor loop, every Job's session and interrupt(); cancelling it stops row
     * iteration and is visible to acquired sessions.
     */
    private QBW_CommandResultController commandResult = new QBW_CommandResultController();
    private IOnListItemListener mIOnListItemListener = null;
    private IThreadCallback mThreadCallback = null;
    private IFragmentCallback mFragmentCallback = null;
    /**
     * Private copy of the caller's items; null is kept as null because the query choice in run()
     * depends on it.
     */
    private ArrayList<QCL_FileItem> mTaskFileList = new ArrayList<QCL_FileItem>();

    /**
     * Holds a row's transfer status, size and modify time along with the identity of its offline
     * item (server, NAS uid and user id, paths, sync type, folder flag).
     */
    private static final class QueryResultHashSetValue {
        private int transferStatus;
        private String fileSize;
        private String modifyTime;
        private String serverUniqueId;
        private String nasUid;
        private String nasUserId;
        private String fromPath;
        private String fileName;
        private String toPath;
        private int syncType;
        private boolean isFolder;

        public QueryResultHashSetValue(int transferStatus, String fileSize, String modifyTime) {
            this.transferStatus = transferStatus;
            this.fileSize = fileSize;
            this.modifyTime = modifyTime;
        }

        public void setOfflineItemData(String serverUniqueId, String nasUid, String nasUserId, String fromPath, String fileName, String toPath, int syncType, boolean
                isFolder) {
            this.serverUniqueId = serverUniqueId;
            this.nasUid = nasUid;
            this.nasUserId = nasUserId;
            this.fromPath = fromPath;
            this.fileName = fileName;
            this.toPath = toPath;
            this.syncType = syncType;
            this.isFolder = isFolder;
        }
    }

    /**
     * Copies the given list so later edits by the caller do not change what this thread compares;
     * isRefreshByRemote becomes the compare switch.
     */
    public OfflineRefreshManager(Context context, boolean queryByFolder, boolean isFromQueryResult, String currentPath, ArrayList<QCL_FileItem> fileItemList, boolean
            isTaskFileListFromRemote, QCL_Server threadServer, boolean fromAutoRefresh, boolean isNeedRefreshTransIcon, boolean isRefreshByRemote, IOnListItemListener
                                         iOnListItemListener, IThreadCallback threadCallback, IFragmentCallback fragmentCallback) {
        mContext = context;
        mQueryByFolder = queryByFolder;
        mIsFromQueryResult = isFromQueryResult;
        mCurrentPath = currentPath;
        if (fileItemList == null) {
            mTaskFileList = null;
        } else {
            mTaskFileList.addAll(fileItemList);
        }
        mIsTaskFileListFromRemote = isTaskFileListFromRemote;
        mThreadServer = threadServer;
        mFromAutoRefreshOnChanging = fromAutoRefresh;
        mIsNeedRefreshTransIcon = isNeedRefreshTransIcon;
        mCompareData = isRefreshByRemote;
        mIOnListItemListener = iOnListItemListener;
        mThreadCallback = threadCallback;
        mFragmentCallback = fragmentCallback;
    }

    @Override
    public void run() {
        super.run();
        boolean offlineFlag = false;
        boolean showFabToCreateNewFolder = true;
        int offlineFileCount = 0;

        // The start callback fires before any early return, so callers must not assume
        // onThreadCompleted follows every onThreadStart.
        if (mThreadCallback != null) {
            mThreadCallback.onThreadStart();
        }

        ArrayList<QCL_FileItem> offlineFileResults = new ArrayList<QCL_FileItem>();
        Hashtable<String, QCL_FileItem> localOfflineFiles = null;
        ArrayList<QCL_FileItem> fileTaskList = new ArrayList<QCL_FileItem>();
        SyncFileManager.getInstance(mContext).checkFileChangeByManual();

        boolean enableFolderSync = SyncFileManager.getInstance(mContext).isEnableFolderSync();
        if (enableFolderSync) {
            FolderSyncManager.getInstance(mContext).getQsyncLogByCgi(null, null);
        }

        // An automatic refresh always runs the database pass; a manual one needs a non-empty task
        // list.
        if (mFromAutoRefreshOnChanging) {
            DebugLog.log("[SYNC] - OfflineRefresh by auto");

        } else {
            if (mTaskFileList != null && mTaskFileList.size() > 0) {

            } else {
                // With nothing to compare, the only work left is the create-folder button at the
                // folder-sync root, shown only when this thread's server is the folder-sync
                // server; run() then returns without calling endThread.
                if (SyncFileManager.getInstance(mContext).isEnableFolderSync()) {
                    if ("/home/.Qsync/Mobile/".equals(mCurrentPath)) {
                        String enableFolderSyncServerUniqueID = SyncFileManager.getInstance(mContext).getFolderSyncServerUniqueId();
                        if (mThreadServer != null && mThreadServer.getUniqueID().equals(enableFolderSyncServerUniqueID)) {
                            showFabToCreateNewFolder = true;
                        } else {
                            showFabToCreateNewFolder = false;
                        }

                        if (mFragmentCallback != null) {
                            mFragmentCallback.onShowFab(showFabToCreateNewFolder);
                        }
                    }
                }

                return;
            }
        }

        DebugLog.log(String.format("OfflineRefreshManager - F:%s, P:%s, A:%s, RTI:%s, CPD:%s", mQueryByFolder, mCurrentPath, mFromAutoRefreshOnChanging,
                mIsNeedRefreshTransIcon, mCompareData));

        // diffTime holds the start time so the two log lines below report elapsed milliseconds.
        if (mIsNeedRefreshTransIcon) {
            long diffTime = System.currentTimeMillis();
            QCL_OfflineFileInfoDatabaseManager offlineFileInfoDBM = new QCL_OfflineFileInfoDatabaseManager(mContext);
            Cursor c = null;
            try {
                if (mTaskFileList != null) {
                    fileTaskList.addAll(mTaskFileList);
                }

                // Picks the cursor: prefix search for query results, all of the server's offline
                // rows when not browsing by folder, otherwise only rows of the current folder.
                if (mThreadServer != null) {
                    if (mIsFromQueryResult) {
                        c = offlineFileInfoDBM.queryByStartWithFolder(mThreadServer.getUniqueID(), mThreadServer.getNASUid(), mThreadServer.getNasUserId(), mCurrentPath);

                    } else if (!mQueryByFolder) {
                        c = offlineFileInfoDBM.queryOfflineList(mThreadServer.getUniqueID(), mThreadServer.getNASUid(), mThreadServer.getNasUserId());

                    } else {
                        c = offlineFileInfoDBM.queryByFolder(mThreadServer.getUniqueID(), mThreadServer.getNASUid(), mThreadServer.getNasUserId(), mCurrentPath);
                    }

                } else {
                    // Without a server, all offline rows are read only when no task list was
                    // given; with a task list the cursor stays null and nothing matches.
                    if (mTaskFileList == null) {
                        c = offlineFileInfoDBM.queryOfflineList(null, null, null);
                    }
                }

                DebugLog.log(String.format("OfflineRefreshManager - diffTime1: %s", (System.currentTimeMillis() - diffTime)));

                // Branch one: overlay database state onto the given items; the else branch instead
                // builds the list from the database alone.
                if (mTaskFileList != null && mTaskFileList.size() > 0) {
                    localOfflineFiles = new Hashtable<String, QCL_FileItem>();

                    if (c != null && c.moveToFirst()) {
                        do {
                            String serverUniqueId = c.getString(c.getColumnIndex("server_unique_id"));
                            String fromPath = c.getString(c.getColumnIndex("from_path"));
                            String fileName = c.getString(c.getColumnIndex("file_name"));
                            int tFolderSyncType = c.getInt(c.getColumnIndex("folder_sync_type"));
                            String contentType = c.getString(c.getColumnIndex("content_type"));
                            boolean isFolderType = CommonResource.isFolderType(contentType);

                            // Keeps a row only when it is marked offline and is not a folder under
                            // folder sync, so folder-sync folders never enter the match table.
                            if ((tFolderSyncType != TransferTaskParam.SyncType.FOLDER_SYNC.ordinal() || !isFolderType) && c.getInt(c.getColumnIndex("setOffline")) != 0) {

                                // The key mirrors the one built for task items below, for example
                                // "srv1" + "uid7" + "adm" + "/Public/docs/" + "a.txt"; both sides
                                // must append parts in the same order or nothing matches.
                                String extVal = "" + serverUniqueId;

                                if (mThreadServer != null) {
                                    String nasUid = c.getString(c.getColumnIndex("nas_uid"));
                                    String nasUserId = c.getString(c.getColumnIndex("NasUserUid"));
                                    extVal += nasUid;
                                    extVal += nasUserId;
                                }

                                extVal += fromPath;
                                extVal += fileName;

                                QCL_FileItem localOfflineFileTmp = SyncProcessHelper.parseOfflineFileInfo(c);
                                // The folder sync type ordinal is kept as a string in the item's
                                // did field.
                                localOfflineFileTmp.setDid("" + tFolderSyncType);
                                localOfflineFiles.put(extVal, localOfflineFileTmp);
                            }

                        } while (c.moveToNext());

                        // Closed here and set to null so the finally block does not close it
                        // again.
                        if (c != null) {
                            c.close();
                            c = null;
                        }
                    }

                    // Counted before matching removes entries, so it is the number of offline rows
                    // found and drives the create-folder button.
                    offlineFileCount = localOfflineFiles.size();

                    int fileTaskListSize = fileTaskList.size();
                    ArrayList<String> keyArr = new ArrayList<String>();
                    // keyArr is built in the same order as fileTaskList so the matching loop can
                    // use one index for both.
                    for (int i = 0; i < fileTaskListSize; i++) {
                        QCL_FileItem localFileTmp = fileTaskList.get(i);

                        String filePathName = "";
                        // Folders go through formatDir so their key has the same directory form as
                        // the database's from_path plus file_name.
                        if (CommonResource.isFolderType(localFileTmp.getType())) {
                            String pathTmp = localFileTmp.getTargetPath() + localFileTmp.getName();
                            filePathName = SyncUtils.formatDir(pathTmp);
                        } else {
                            filePathName = localFileTmp.getTargetPath() + localFileTmp.getName();
                        }

                        // Uses the item's own server id but the thread server's NAS uid and user
                        // id.
                        String keyTemp = localFileTmp.getServerUniqueId();
                        if (mThreadServer != null) {
                            keyTemp += mThreadServer.getNASUid();
                            keyTemp += mThreadServer.getNasUserId();
                        }

                        keyTemp += filePathName;
                        keyArr.add(keyTemp);
                    }

                    // Times are compared only when browsing by folder with a logged-in server
                    if (mQueryByFolder) {
                        QCL_Server thisServer = SyncFileManager.getInstance(mContext).getLoginServer();
                        if (thisServer != null) {
                            offlineFlag = true;
                        }
                    }

                    // i walks fileTaskList in step with the key iterator; both lists have
                    // fileTaskListSize entries.
                    Iterator localFileItr = keyArr.iterator();
                    String keyValTmp = "";
                    String resultTmp = "";
                    QCL_FileItem localFileTmp = null;
                    QCL_FileItem localOfflineFileTmp = null;

                    for (int i = 0; localFileItr.hasNext(); ++i) {
                        keyValTmp = (String) localFileItr.next();

                        localFileTmp = fileTaskList.get(i);
                        if (localOfflineFiles.keySet().contains(keyValTmp)) {
                            localOfflineFileTmp = localOfflineFiles.get(keyValTmp);

                            // With remote data browsed by folder, a row whose time equals the
                            // item's time is consumed from the table; a differing time keeps the
                            // row in the results and copies the database size and time onto the
                            // item.
                            if (offlineFlag && mIsTaskFileListFromRemote) {
                                resultTmp = localFileTmp.getTime();
                                if (resultTmp.equals(localOfflineFileTmp.getTime())) {
                                    localOfflineFiles.remove(keyValTmp);
                                    localFileTmp.setTransferStatus(localOfflineFileTmp.getTransferStatus());

                                } else {
                                    localFileTmp.setTransferStatus(localOfflineFileTmp.getTransferStatus());
                                    localFileTmp.setSize(localOfflineFileTmp.getSize());
                                    localFileTmp.setTime(localOfflineFileTmp.getTime());
                                }

                            } else {
                                localFileTmp.setTransferStatus(localOfflineFileTmp.getTransferStatus());
                                localFileTmp.setSize(localOfflineFileTmp.getSize());
                                localFileTmp.setTime(localOfflineFileTmp.getTime());
                            }

                            mIOnListItemListener.onListSubThumbnailChanged(localFileTmp);

                        } else {
                            // An item with no offline row may still be pre-downloading, in which
                            // case status 4 is set and the row redrawn.
                            int nasFileHashcode = SystemConfig.getNasFileHashCode(localFileTmp);
                            if (SyncFileManager.getInstance(mContext).getPreDownloadItem(nasFileHashcode)) {
                                // 4: pre-downloading
                                localFileTmp.setTransferStatus(4);
                                mIOnListItemListener.onListSubThumbnailChanged(localFileTmp);
                            }
                        }
                    }

                    // Results are the rows no item consumed: database entries missing from the
                    // list or changed since the last listing.
                    offlineFileResults.addAll(localOfflineFiles.values());

                    // Natural-order sort by name when browsing a logged-in folder, otherwise the
                    // fragment's name comparator.
                    if (offlineFlag) {
                        Collections.sort(offlineFileResults, new QCL_NaturalOrderComparator(QCL_FileItem.class, "getName", 0));
                    } else {
                        Collections.sort(offlineFileResults, new BaseFileListFragment.INameComparator(0));
                    }

                    localOfflineFiles.clear();

                } else {
                    // Branch two: every database row becomes a list item, and each is reported to
                    // the listener before the deleted check.
                    if (c != null && c.moveToFirst()) {
                        do {
                            // Checked once per row so interrupt() stops a long cursor walk;
                            // endThread still reports completion.
                            if (commandResult.isCancelled()) {
                                endThread();
                                return;
                            }

                            QCL_FileItem offlineFileResult = SyncProcessHelper.parseOfflineFileInfo(c);

                            if (offlineFileResult != null) {
                                mIOnListItemListener.onListSubThumbnailChanged(offlineFileResult);
                            }

                            // The mark_deleted column may be missing from the cursor, in which
                            // case the row counts as not deleted.
                            int isMarkDeleted = 0;
                            int markDeleted = c.getColumnIndex("mark_deleted");
                            if (markDeleted != -1) {
                                isMarkDeleted = c.getInt(c.getColumnIndex("mark_deleted"));
                            }

                            if (isMarkDeleted == 0) {
                                offlineFileResults.add(offlineFileResult);
                            }

                        } while (c.moveToNext());

                        // These database items become the Job input for offlineFileSync.
                        fileTaskList.addAll(offlineFileResults);
                    }
                }

                DebugLog.log(String.format("OfflineRefreshManager - diffTime2: %s, remotePath:%s", (System.currentTimeMillis() - diffTime), mCurrentPath));

            } catch (Exception er) {
                DebugLog.log(er);

            } finally {
                if (c != null) {
                    c.close();
                }
                offlineFileInfoDBM.close();

                // Under the folder-sync root the button follows the server match; elsewhere it
                // shows only when offline rows were found, for example offlineFileCount 3 shows it
                // and 0 hides it. In branch two the count stays 0.
                if (SyncFileManager.getInstance(mContext).isEnableFolderSync()) {
                    if (mCurrentPath.startsWith("/home/.Qsync/Mobile/")) {
                        String enableFolderSyncServerUniqueID = SyncFileManager.getInstance(mContext).getFolderSyncServerUniqueId();
                        if (mThreadServer != null && mThreadServer.getUniqueID().equals(enableFolderSyncServerUniqueID)) {
                            showFabToCreateNewFolder = true;
                        } else {
                            showFabToCreateNewFolder = false;
                        }

                        if (mFragmentCallback != null) {
                            mFragmentCallback.onShowFab(showFabToCreateNewFolder);
                        }

                    } else {
                        if (offlineFileCount > 0) {
                            if (mFragmentCallback != null) {
                                mFragmentCallback.onShowFab(true);
                            }
                        } else {
                            if (mFragmentCallback != null) {
                                mFragmentCallback.onShowFab(false);
                            }
                        }
                    }
                } else {
                    if (offlineFileCount > 0) {
                        if (mFragmentCallback != null) {
                            mFragmentCallback.onShowFab(true);
                        }
                    } else {
                        if (mFragmentCallback != null) {
                            mFragmentCallback.onShowFab(false);
                        }
                    }
                }
            }
        }

        // Stops after the database pass when remote comparison was not requested.
        if (!mCompareData) {
            endThread();
            return;
        }

        // No changed or database-only rows means there is nothing to compare with the NAS.
        if (offlineFileResults != null) {
            if (offlineFileResults.size() == 0) {
                return;
            }
        }

        // The folder-sync root itself is never compared, though its subfolders are.
        if ("/home/.Qsync/Mobile/".equals(mCurrentPath)) {
            return;
        }

        // Comparing while offline files are being set or cancelled is skipped for this run.
        if (SyncFileManager.getInstance(mContext).isDoingCancelOfflineFiles()) {
            DebugLog.log("Now is canceling offline files, skip compare offline files");
            return;
        }

        if (SyncFileManager.getInstance(mContext).isDoingSetOfflineFiles()) {
            return;
        }

        // Submits fileTaskList, which holds the given items in branch one or the database items in
        // branch two.
        offlineFileSync(fileTaskList);
    }

    @Deprecated
    private void deleteOfflineItemFromDatabase(Hashtable<String, QCL_FileItem> compareDatabaseNotExistItemsTable) {
    }

    /**
     * Returns FOLDER_SYNC only when folder sync is on in preferences, the item's server is the
     * folder-sync server and its full path lies under the folder-sync root; every other item is
     * OFFLINE_BROWSE.
     */
    private TransferTaskParam.SyncType getSyncTypeByPath(QCL_FileItem currentItem) {
        TransferTaskParam.SyncType syncType = TransferTaskParam.SyncType.OFFLINE_BROWSE;
        SharedPreferences pref = mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
        boolean enableFolderSync = pref.getBoolean("folder_sync_is_enabled", false);
        String folderSyncServerUniqueId = pref.getString("folder_sync_server_uniqueid", "");
        String path = SyncUtils.formatPath(currentItem.getTargetPath(), currentItem.getName());
        if (enableFolderSync) {
            if (currentItem.getServerUniqueId().equals(folderSyncServerUniqueId)) {
                if (path.startsWith("/home/.Qsync/Mobile/")) {
                    syncType = TransferTaskParam.SyncType.FOLDER_SYNC;
                }
            }
        }
        return syncType;
    }

    /**
     * Each item not already being transferred becomes a Job keyed by its NAS file hash code; all
     * Jobs of one refresh share a group id so the pool can move that group to the front.
     */
    private void offlineFileSync(ArrayList<QCL_FileItem> offlingFileRefreshTask) {
        int offlineThreadGroupId;
        Job jobItem = null;

        String log = "doOfflineRefreshTask, item size:" + offlingFileRefreshTask.size();
        DebugLog.log(log);

        SyncFileManager mSyncFileManager = SyncFileManager.getInstance(mContext);
        try {
            // The current path's hash code is the group id, so two refreshes of the same folder
            // fall into the same group.
            offlineThreadGroupId = mCurrentPath.hashCode();
            for (QCL_FileItem item : offlingFileRefreshTask) {
                if (!FileListDefineValue.isProcessing(
                        item.getTransferStatus())) {
                    int nasFileHashcode = SystemConfig.getNasFileHashCode(item);
                    jobItem = new Job(item);
                    mSyncFileManager.OfflineThreadPoolSubmitTaskJob(
                            nasFileHashcode, offlineThreadGroupId, jobItem);
                }
            }
            // Raises the whole group after submission so this folder's checks run before other
            // queued offline work.
            mSyncFileManager.OfflineThreadPoolSetPriorityFirstByGroup(
                    offlineThreadGroupId);
        } catch (Exception e) {
            // Jobs submitted before an exception stay queued; only the rest of the loop and the
            // priority raise are skipped.
            log = "doOfflineRefreshTask, e:" + e.getMessage();
            DebugLog.log(log);
            e.printStackTrace();
        }
    }

    @Deprecated
    private void doDeleteAtLocal(TransferManager transferManager, QCL_FileItem item) {
        SyncFileManager syncFileManager = SyncFileManager.getInstance(mContext);
        transferManager.removeTransferProcessItem(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD, mThreadServer, item, true);
        transferManager.removeTransferProcessItem(TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD, mThreadServer, item, true);
        syncFileManager.StopMonitorFile(item, true);
        // 0: online only
        item.setTransferStatus(0);
        String downloadDestPath = item.getDownloadDestPath() + item.getName();
        QCL_File localFile = new QCL_File(mContext, downloadDestPath);
        if (localFile.exists()) {
            try {
                QCL_FileUtils.forceDelete(localFile);

            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        String downloadTempPath = SyncUtils.getDownloadTempPath(item.getDownloadDestPath(), item.getName());
        localFile = new QCL_File(mContext, downloadTempPath);
        if (localFile.exists()) {
            try {
                QCL_FileUtils.forceDelete(localFile);

            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        mIOnListItemListener.onItemRemove(item);
    }

    /**
     * Logs a remote rename event with log id 11 and a remote log id, filed under the given server.
     */
    private void doRename(String sourcePath, String destPath, TransferTaskParam.SyncType tSyncType, String serverUniqueId) {
        int LOGID = 11;
        qbox_get_sync_log.Data remoteData = new qbox_get_sync_log.Data(false, LOGID, sourcePath, destPath, "", tSyncType);
        remoteData.setRemoteLogId();
        FolderSyncManager.getInstance(mContext).insertEventLogToDb("OfflineRefreshMgr.doRename", remoteData, serverUniqueId);
    }

    /**
     * Logs a rename with log id 11 too, but the destination goes in the local-path slot and no
     * remote log id is set.
     */
    private void doRenameAtLocal(String sourcePath, String destPath, TransferTaskParam.SyncType tSyncType, String serverUniqueId) {
        int LOGID = 11;
        qbox_get_sync_log.Data remoteData = new qbox_get_sync_log.Data(false, LOGID, sourcePath, "", destPath, tSyncType);
        FolderSyncManager.getInstance(mContext).insertEventLogToDb("OfflineRefreshMgr.doRenameAtLocal", remoteData, serverUniqueId);
    }

    @Override
    public void interrupt() {
        super.interrupt();
        commandResult.cancel();

        String log = "doOfflineRefreshTask, interrupt, isCancel:" + commandResult.isCancelled();
        DebugLog.log(log);
    }

    /**
     * Drops the task list and reports completion with a null result and zero counts.
     */
    private void endThread() {
        if (mTaskFileList != null && mTaskFileList.size() > 0) {
            mTaskFileList.clear();
            mTaskFileList = null;
        }

        if (mThreadCallback != null) {
            mThreadCallback.onThreadCompleted(null, 0, 0);
        }
    }

    /**
     * One NAS comparison for one offline item, run on the offline thread pool; it uses the outer
     * thread's context, server, listener and command result.
     */
    private final class Job extends QCL_ThreadPool.QCL_Job {
        private QCL_FileItem offlineItem = null;

        public Job(QCL_FileItem item) {
            offlineItem = item;
        }

        @Override
        public void onThreadStart(long threadId, int groupId, int priority) {
            String log = "doOfflineRefreshTask, item:" + offlineItem.getName() + ", id:" + threadId + ",groupId:" + groupId + ", pri:" + priority;
            DebugLog.log(log);
        }

        @Override
        public Long call() throws Exception {
            String type = offlineItem.getType();
            String itemFullPath = SyncUtils.formatPath(offlineItem.getTargetPath(), offlineItem.getName());
            boolean isFolderType = CommonResource.isFolderType(type);

            TransferTaskParam.SyncType tSyncType = getSyncTypeByPath(offlineItem);
            
            // Folders under folder sync are handled elsewhere, so only files of that type are
            // compared here.
            if (tSyncType != TransferTaskParam.SyncType.OFFLINE_BROWSE) {
                if (isFolderType) {
                    return null;
                }
            }

            // Without a network the comparison is skipped with only a log line; the item is
            // checked again on a later refresh.
            if (!QCL_NetworkCheck.networkIsAvailable(mContext)) {
                String alertLog = "Offline Thread compare was not available due to network is not available";
                DebugLog.log(alertLog);
                return null;
            }

            String tServerUniqueId = offlineItem.getServerUniqueId();
            QBW_ServerController qbw_server = new QBW_ServerController(mContext);
            // The monitor server is looked up by the item's server id and sync type ordinal, so
            // folder-sync and offline-browse items may use different server records.
            QCL_Server monitorServer = qbw_server.getMonitorServer(tServerUniqueId, tSyncType.ordinal());

            QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(monitorServer, commandResult);

            QCL_FileItem fileItem[] = new QCL_FileItem[1];
            SyncProcessDefineValue.CompareDecision decision = SyncProcessDefineValue.CompareDecision.NOT_THING;
            // A folder is checked by asking for the info of the folder itself: target path becomes
            // the folder path and the name is blank.
            if (CommonResource.isFolderType(type)) {
                //--- Special handling for folder type
                QCL_FileItem tFileItem = new QCL_FileItem(offlineItem);
                tFileItem.setTargetPath(SyncUtils.formatDir(offlineItem.getTargetPath() + offlineItem.getName()));
                tFileItem.setName("");
                int[] isFileNameConflict = new int[1];
                SyncProcessHelper.getInstance(mContext).getNasFileInfo(tFileItem, session, isFileNameConflict, null);
                // A conflict code of 2 means the folder is gone from the NAS; any other code
                // counts as unchanged, so folders never produce a rename or transfer.
                if (isFileNameConflict[0] == 2) {
                    decision = SyncProcessDefineValue.CompareDecision.NAS_FILE_NON_EXIST;
                } else {
                    decision = SyncProcessDefineValue.CompareDecision.IDENTICAL;
                }

            } else {
                // For files the helper fills fileItem[0] with the NAS item, which the rename
                // branches read for its name.
                decision = SyncProcessHelper.getInstance(mContext).syncProcess(offlineItem, session, fileItem, null);
            }

            QCL_FileItem respFileItem = fileItem[0];

            if (decision == SyncProcessDefineValue.CompareDecision.RENAME) {
                String remoteNewPath = SyncUtils.formatPath(offlineItem.getTargetPath(), respFileItem.getName());
                String remoteOldPath = SyncUtils.formatPath(offlineItem.getTargetPath(), offlineItem.getName());

                // The NAS name forms the source path and the local name the destination.
                doRename(remoteNewPath, remoteOldPath, tSyncType, monitorServer.getUniqueID());

            } else if (decision == SyncProcessDefineValue.CompareDecision.RENAME_LOCAL) {

                // Both paths sit in the local download folder; the item's current name is the
                // source and the NAS name the destination.
                String localNewPath = SyncUtils.formatPath(offlineItem.getDownloadDestPath(), offlineItem.getName());
                String localOldPath = SyncUtils.formatPath(offlineItem.getDownloadDestPath(), respFileItem.getName());

                doRenameAtLocal(localNewPath, localOldPath, tSyncType, monitorServer.getUniqueID());

            } else if (decision == SyncProcessDefineValue.CompareDecision.NAS_FILE_NON_EXIST) {
                // Only offline-browse items are re-browsed when missing on the NAS; folder-sync
                // items get no action here.
                if (tSyncType == TransferTaskParam.SyncType.OFFLINE_BROWSE) {
                    if (isFolderType) {
                        ArrayList<String> tFilePathList = new ArrayList<String>();
                        String tFullPath = SyncUtils.formatDir(offlineItem.getTargetPath() + offlineItem.getName());
                        tFilePathList.add(tFullPath);
                        // A missing folder is re-browsed as a path list, and the listener
                        // refreshes the whole list when that finishes.
                        SyncFileManager.getInstance(mContext).doOfflineBrowsingByFolderFileMix(tFilePathList, true, mThreadServer, new IThreadComplete() {
                            @Override
                            public void onCompleted(Object param) {
                                mIOnListItemListener.onListRefresh(true);
                            }
                        });
                    } else {
                        SyncFileManager.getInstance(mContext).doOfflineBrowsing(true, "OfflineRefreshManager1", monitorServer, offlineItem.getTargetPath(), offlineItem, true);
                    }
                }
            } else if (decision == SyncProcessDefineValue.CompareDecision.DELETE_LOCAL_FILE) {
                // A local-delete decision only leads to a re-browse of the file's folder for
                // offline-browse items.
                if (tSyncType == TransferTaskParam.SyncType.OFFLINE_BROWSE) {
                    SyncFileManager.getInstance(mContext).doOfflineBrowsing(true, "OfflineRefreshManager2", monitorServer, offlineItem.getTargetPath(), offlineItem, true);
                }

            } else {
                // Unchanged results need no event; any other decision goes to doModify.
                if (decision == SyncProcessDefineValue.CompareDecision.NOT_THING || decision == SyncProcessDefineValue.CompareDecision.IDENTICAL) {

                } else {
                    doModify(decision, itemFullPath, tSyncType, monitorServer.getUniqueID());
                }
            }
            return null;
        }

        /**
         * Turns a download or upload decision into a sync-log event; other decisions write
         * nothing.
         */
        private void doModify(SyncProcessDefineValue.CompareDecision removeCompareAction, String itemFullPath, TransferTaskParam.SyncType tSyncType, String serverUniqueId) {
            qbox_get_sync_log.Data remoteData = null;

            if (removeCompareAction == SyncProcessDefineValue.CompareDecision.DOWNLOAD_FORCE || removeCompareAction == SyncProcessDefineValue.CompareDecision.DOWNLOAD) {

                // Downloads are not logged while a remote delete is being handled, so a file being
                // deleted is not pulled back.
                if (SyncFileManager.getInstance(mContext).isHandlingDeleteRemote()) {
                    String msg = "Now is handing delete remote task, remotePath:" + itemFullPath;
                    DebugLog.log(msg);
                    return;
                }

                int LOGID = 0;
                // Offline browse uses log id 20 without a remote log id; folder sync uses 14 and
                // sets one.
                if (tSyncType == TransferTaskParam.SyncType.OFFLINE_BROWSE) {
                    LOGID = 20;
                    remoteData = new qbox_get_sync_log.Data(false, offlineItem.getSize(), LOGID, "", itemFullPath, "", offlineItem.getDisplayPath(), tSyncType);
                } else if (tSyncType == TransferTaskParam.SyncType.FOLDER_SYNC) {
                    LOGID = 14;
                    remoteData = new qbox_get_sync_log.Data(false, offlineItem.getSize(), LOGID, "", itemFullPath, "", offlineItem.getDisplayPath(), tSyncType);
                    remoteData.setRemoteLogId();
                }

                FolderSyncManager.getInstance(mContext).insertEventLogToDb("OfflineRefreshMgr.doModify1", remoteData, serverUniqueId);

            } else if (removeCompareAction == SyncProcessDefineValue.CompareDecision.UPLOAD) {
                // Uploads also log the local full path, with id 21 for offline browse and 14 for
                // any other sync type, and never set a remote log id.
                int LOGID = 0;
                String localFullPath = SyncUtils.formatPath(offlineItem.getDownloadDestPath(), offlineItem.getName());
                if (tSyncType == TransferTaskParam.SyncType.OFFLINE_BROWSE) {
                    LOGID = 21;
                } else {
                    LOGID = 14;
                }
                remoteData = new qbox_get_sync_log.Data(false, offlineItem.getSize(), LOGID, "", itemFullPath, localFullPath, offlineItem.getDisplayPath(), tSyncType);
                FolderSyncManager.getInstance(mContext).insertEventLogToDb("OfflineRefreshMgr.doModify2", remoteData, serverUniqueId);

            }
        }
    }
}
