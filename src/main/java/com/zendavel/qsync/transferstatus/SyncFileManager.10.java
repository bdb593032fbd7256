package com.zendavel.qsync.transferstatus;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.FileObserver;

import androidx.annotation.NonNull;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.nasfilelist.INotifyToFragCallback;
import com.zendavel.qsync.nasfilelist.IOnListItemListener;
import com.zendavel.qsync.transferstatus.TransferStatusDefineValue.ActionTodo;
import com.zendavel.qsync.transferstatus.TransferStatusDefineValue.TypeCode;
import com.lanmetro.common.library.database.QCL_FileUpdateCenterDatabaseManager;
import com.lanmetro.common.library.database.QCL_OfflineFileInfoDatabaseManager;
import com.lanmetro.common.library.database.QCL_QsyncLogDatabaseManager;
import com.lanmetro.common.library.database.QCL_QsyncTransferDatabaseManager;
import com.lanmetro.common.library.database.QCL_SyncedViewDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.threadpool.QCL_ThreadPool;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;
import java.util.HashMap;
import java.util.Hashtable;

public class SyncFileManager {
    private Context mContext = null;
    private boolean mIsCharging = false;
    private int mAutoSyncUpdateInterval = -1;
    private INotifyToFragCallback mNotifyToFragCallback = null;
    private HashMap<String, IOnListItemListener> mIOnListItemListenerSet = new HashMap<String, IOnListItemListener>();
    private Hashtable<String,ActionTodo> mSyncActionByNasSide = new Hashtable<String,ActionTodo>();
    private OnSetFolderSync mISetStartFolderSync = null;
    private QCL_ThreadPool mOfflineThreadPool = null;

    public interface OnSetFolderSync{
        public void onStopFinish(String uniqueId, String folderSyncPath, boolean startFolderSync);
    }

    /**
     * Records the action expected from the NAS side for this path; always returns true. The same
     * isFormatted flag must be used when checking or removing, or the keys will differ.
     */
    public boolean notTriggerEventDownload(String path, boolean isFolder, boolean isFormatted) {
        if(isFolder){
            setFormattedPathToSyncActionByNasSide(isFormatted, path, ActionTodo.MKDIR_AT_LOCAL);
        }else {
            setFormattedPathToSyncActionByNasSide(isFormatted, path, ActionTodo.DOWNLOAD);
        }
        return true;
    }

    /**
     * The entry is removed only when the stored action equals check_todo; any other stored action
     * is kept.
     */
    public void removeCheckTriggerEvent(String path, ActionTodo check_todo, boolean isFormatted) {
        ActionTodo actionTodo = getFormattedPathToSyncActionByNasSide(isFormatted, path);
        if(actionTodo == check_todo){
            removeFormattedPathToSyncActionByNasSide(isFormatted, path);
        }
    }

    public boolean isEnableAutoSync() {

        // Auto sync needs all of: charging, an interval other than -1, an available network, and
        // no 3G connection.
        if(mIsCharging && mAutoSyncUpdateInterval!=-1){
            boolean networkIsAvailable = QCL_NetworkCheck.networkIsAvailable(mContext);
            boolean is3GConnected = QCL_NetworkCheck.is3GConnected();
            if(networkIsAvailable && !is3GConnected){
                return true;
            }
        }
        return false;
    }

    /**
     * Each table is cleared and closed in turn; if one delete throws, the tables after it are not
     * cleared.
     */
    public final void deleteAllLogWhenDeleteServer(String serverUniqueId) {
        {
            QCL_QsyncLogDatabaseManager qsyncLogDatabaseManager = new QCL_QsyncLogDatabaseManager(mContext);
            qsyncLogDatabaseManager.deleteByServerUniqueId(serverUniqueId);
            qsyncLogDatabaseManager.close();
        }
        {
            QCL_OfflineFileInfoDatabaseManager offlineFileInfoDatabaseManager = new QCL_OfflineFileInfoDatabaseManager(mContext);
            offlineFileInfoDatabaseManager.deleteByServerUniqueId(serverUniqueId);
            offlineFileInfoDatabaseManager.close();
        }
        {
            QCL_SyncedViewDatabaseManager syncedViewDatabaseManager = new QCL_SyncedViewDatabaseManager(mContext);
            syncedViewDatabaseManager.deleteByServerUniqueId(serverUniqueId);
            syncedViewDatabaseManager.close();
        }
        {
            QCL_QsyncTransferDatabaseManager qsyncTransferDatabaseManager = new QCL_QsyncTransferDatabaseManager(mContext);
            qsyncTransferDatabaseManager.deleteByServerUniqueId(serverUniqueId);
            qsyncTransferDatabaseManager.close();
        }
        {
            QCL_FileUpdateCenterDatabaseManager fileUpdateCenterDatabaseManager = new QCL_FileUpdateCenterDatabaseManager(mContext);
            fileUpdateCenterDatabaseManager.deleteByServerUniqueId(serverUniqueId);
            fileUpdateCenterDatabaseManager.close();
        }
    }

    /**
     * Nulling the field lets the next submit create a fresh pool.
     */
    public void OfflineThreadPoolShutdown() {
        if (mOfflineThreadPool != null) {
            mOfflineThreadPool.shutdownNow();
            mOfflineThreadPool = null;
        }
    }

    public void OfflineThreadPoolSubmitTaskJob(long taskId, int parallelLevel, QCL_ThreadPool.JobCallable action) {
        // The pool is created lazily and is also recreated if it was shut down elsewhere.
        if (mOfflineThreadPool == null || mOfflineThreadPool.isShutdown())
            mOfflineThreadPool = new QCL_ThreadPool("OfflineRefresh", true);
        mOfflineThreadPool.SubmitJob(taskId, parallelLevel, action);
    }

    public void OfflineThreadPoolSetPriorityFirstByGroup(int parallelLevel) {
        // No-op when no pool exists yet.
        if (mOfflineThreadPool == null)
            return;
        mOfflineThreadPool.setPriorityFirstByGroupId(parallelLevel);
    }

    public IOnListItemListener getOnNasFileListItemListener(){
        return mIOnListItemListener;
    }

    /**
     * A null listener unregisters the source. Each source holds one listener, and a later
     * registration replaces the earlier one.
     */
    public void setOnNasFileListItemListener(String source, IOnListItemListener ionListItemListener){
        if(ionListItemListener == null){
            mIOnListItemListenerSet.remove(source);
        }else{
            mIOnListItemListenerSet.put(source, ionListItemListener);
        }
    }

    public final INotifyToFragCallback getNotifyToFragCallback(){
        return mNotifyToFragCallback;
    }

    public final void setNotifyToFragCallback(INotifyToFragCallback notifyToFragCallback){
        mNotifyToFragCallback = notifyToFragCallback;
    }

    public boolean shouldHandleLocalEventToRemoteFolderSyncDirectory(@NonNull QCL_Server server, @NonNull String targetPath) {
        boolean isFolderSyncDir = false;
        String serverUniqueId = server.getUniqueID();
        // A null target path yields false instead of throwing.
        if (targetPath == null) {
            return isFolderSyncDir;
        }

        SharedPreferences settings = mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
        if (settings.getBoolean("folder_sync_is_enabled", false)) {
            String folderSyncFolderPath = settings.getString("folder_sync_folder_path", "");
            String folderSyncServerUniqueId = settings.getString("folder_sync_server_uniqueid", "");
            // Only target paths under "/home/.Qsync/Mobile/" on the server whose unique ID matches
            // the stored folder sync server count as folder sync.
            if (folderSyncServerUniqueId.equals(serverUniqueId) && targetPath.startsWith("/home/.Qsync/Mobile/")) {
                isFolderSyncDir = true;
            }
        }
        return isFolderSyncDir;
    }

    public TypeCode uploadFileToRemoteFolderSyncDirectory(@NonNull String action, @NonNull TransferManager transferManager,
                                                    @NonNull QCL_Server server, @NonNull String filePath,
                                                    @NonNull QCL_FileItem transferItem, @NonNull TypeCode typeCode, @NonNull ActionTodo actionTodo) {
        // Returns null on any null argument even though the parameters are annotated @NonNull.
        if (action == null || transferManager == null || server == null || filePath == null || transferItem == null || actionTodo == null) {
            return null;
        }

        final TypeCode TYPE_ILLEGAL = null;
        TransferTaskParam.SyncType taskSyncType = TransferTaskParam.SyncType.NOT_SYNC;
        String targetPath = transferItem.getTargetPath();
        if (targetPath == null) {
            return TYPE_ILLEGAL;
        }

        SharedPreferences settings = mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
        boolean shouldHandleFolderSync = shouldHandleLocalEventToRemoteFolderSyncDirectory(server, targetPath);
        // Outside the folder sync directory only a plain TYPE_UPLOAD is accepted; anything else
        // returns null without queuing.
        if (!shouldHandleFolderSync && typeCode != TypeCode.TYPE_UPLOAD) {
            return TYPE_ILLEGAL;
        }

        ActionTodo folderSyncActionTodo = ActionTodo.NONE;
        // Status 1 is the default for every accepted item. The MKDIR_AT_LOCAL/DELETE_AT_LOCAL
        // branch below overrides it with 4, so this must stay before the switch.
        transferItem.setTransferStatus(1);
        if (shouldHandleFolderSync) {
            String folderSyncFolderPath = settings.getString("folder_sync_folder_path", "");
            typeCode = TypeCode.TYPE_SYNC_UPLOAD;
            taskSyncType = TransferTaskParam.SyncType.FOLDER_SYNC;
            // Other ActionTodo values keep the item's paths untouched and add no local copy/move,
            // but are still queued as TYPE_SYNC_UPLOAD with FOLDER_SYNC.
            switch (actionTodo) {
                case UPLOAD:
                    transferItem.setDownloadDestPath(SyncUtils.getFolderSyncLocalDir(targetPath, folderSyncFolderPath));
                    transferItem.setPath(filePath);
                    folderSyncActionTodo = ActionTodo.COPY_AT_LOCAL;
                    break;
                case MOVE:
                    transferItem.setDownloadDestPath(SyncUtils.getFolderSyncLocalDir(targetPath, folderSyncFolderPath));
                    transferItem.setPath(filePath);
                    folderSyncActionTodo = ActionTodo.MOVE_AT_LOCAL;
                    break;
                case MKDIR_AT_LOCAL:
                case DELETE_AT_LOCAL:
                    transferItem.setDownloadDestPath(SyncUtils.getFolderSyncLocalDir(targetPath, folderSyncFolderPath));
                    transferItem.setPath(filePath);
                    transferItem.setTransferStatus(4);
                    typeCode = TypeCode.TYPE_SYNC_DOWNLOAD;
                    break;
            }
        }
        transferItem.setActionTodo(String.valueOf(actionTodo));

        TransferTaskParam transferTaskParam = new TransferTaskParam(action, actionTodo, server, transferItem, transferItem.getTargetPath(), taskSyncType);
        // Only UPLOAD and MOVE request a local copy or move into the folder sync folder.
        if (folderSyncActionTodo != ActionTodo.NONE) {
            transferTaskParam.setCopyMoveToFolderSyncFolder(folderSyncActionTodo);
        }

        transferManager.addTransferItem(typeCode, transferTaskParam);
        return typeCode;
    }

    public String renameOfflineFolder(String parent_path, String old_folder_name, String new_folder_name, QCL_Server srv) {
        String newOfflineFileDestFolderFromDB = "";
        if(srv == null){
            DebugLog.log("server is null");
            return "";
        }

        // parent_path is concatenated directly, so it must end with a separator, e.g. "/Docs/" +
        // "A" gives "/Docs/A" before formatDir.
        String old_path = parent_path + old_folder_name;
        old_path = SyncUtils.formatDir(old_path);
        String new_path = parent_path + new_folder_name;
        new_path = SyncUtils.formatDir(new_path);

        QCL_OfflineFileInfoDatabaseManager offlineFileInfoDatabaseManager = new QCL_OfflineFileInfoDatabaseManager(mContext);
        Cursor cursor = offlineFileInfoDatabaseManager.query(srv.getNASUid(), srv.getNasUserId(), old_path, "");
        if(cursor!=null){
            try {
                if (cursor.moveToFirst()) {
                    SyncProcessHelper mSyncProcessHelper = SyncProcessHelper.getInstance(mContext);
                    QCL_FileItem fileItem = SyncProcessHelper.parseOfflineFileInfo(cursor);
                    if ((fileItem != null) && (fileItem.getTargetPath() != null)) {
                        String path = CommonResource.getDownloadDestFolderPath(mContext, fileItem.getTargetPath(), srv, true);
                        // The regex swaps only the last path segment and needs a trailing slash,
                        // e.g. "/sdcard/Qsync/Docs/" with new name "Work" gives
                        // "/sdcard/Qsync/Work/". A path without the final slash is returned
                        // unchanged.
                        String newFolderPath = path.replaceFirst("([^\\/])+\\/$", new_folder_name + "/");
                        QCL_File sourceFolder = new QCL_File(mContext, path);
                        if (sourceFolder.exists()) {
                            // The folder on disk is moved only if it exists, while the database
                            // rows below are renamed either way.
                            SyncFileManager.getInstance(mContext).notTriggerEventMove(path, newFolderPath, true);
                        }

                        offlineFileInfoDatabaseManager.renameDirectory(srv.getUniqueID(), new_path, old_path, new_path, path, newFolderPath, QCL_OfflineFileInfoDatabaseManager.SyncType.OFFLINE_BROWSE);
                        QCL_SyncedViewDatabaseManager syncedViewDatabaseManager = new QCL_SyncedViewDatabaseManager(mContext);
                        syncedViewDatabaseManager.renameDirectory(srv.getUniqueID(), new_path, old_path, new_path, path, newFolderPath, QCL_OfflineFileInfoDatabaseManager.SyncType.OFFLINE_BROWSE);
                        newOfflineFileDestFolderFromDB = newFolderPath;
                    }
                }
            }catch (Exception e){
                DebugLog.log(e);
            }finally {
                if(cursor!=null){
                    cursor.close();
                }
            }
        }

        // Second pass: every entry now under the new path gets its file observer rebound to the
        // new location. Exceptions here are dropped silently.
        cursor = offlineFileInfoDatabaseManager.queryByFolder(srv.getUniqueID(), srv.getNASUid(), srv.getNasUserId(), new_path);
        try {
            if(cursor!=null){
                if (cursor.moveToFirst()) {
                    do {
                        SyncProcessHelper mSyncProcessHelper = SyncProcessHelper.getInstance(mContext);
                        QCL_FileItem ofliefileItem = SyncProcessHelper.parseOfflineFileInfo(cursor);
                        replaceObserverFileItem(ofliefileItem.getDownloadDestPath() + ofliefileItem.getName(), ofliefileItem);
                    } while (cursor.moveToNext());
                }
            }
        }catch (Exception e){

        }finally {
            if(cursor!=null){
                cursor.close();
            }
        }
        return newOfflineFileDestFolderFromDB;
    }

    public String renameOfflineFile(String path, String old_name, String new_name, QCL_Server srv) {
        String newOfflineFileDestFolderFromDB = "";
        if(srv == null){
            DebugLog.log("server is null");
            return "";
        }

        QCL_OfflineFileInfoDatabaseManager offlineFileInfoDatabaseManager = new QCL_OfflineFileInfoDatabaseManager(mContext);
        Cursor cursor = offlineFileInfoDatabaseManager.query(srv.getNASUid(), srv.getNasUserId(), path, old_name);
        try {
            if(cursor!=null) {
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        SyncProcessHelper mSyncProcessHelper = SyncProcessHelper.getInstance(mContext);
                        QCL_FileItem fileItem = SyncProcessHelper.parseOfflineFileInfo(cursor);
                        if (fileItem != null) {
                            String offlineFileDestFolderFromSetting = CommonResource.getOfflineFileDestFolder(mContext, srv);
                            // When the setting is empty the prefix stays empty, and
                            // old_file/new_file become bare file names.
                            if ((offlineFileDestFolderFromSetting != null) && (!offlineFileDestFolderFromSetting.equals(""))) {
                                String targetPathRelateFilePath = fileItem.getTargetPath();
                                // The leading slash is stripped so the join has no double slash,
                                // e.g. "/sdcard/Offline/" + "Docs/a/" gives
                                // "/sdcard/Offline/Docs/a/".
                                if (targetPathRelateFilePath.startsWith("/")) {
                                    targetPathRelateFilePath = targetPathRelateFilePath.substring(1);
                                }
                                offlineFileDestFolderFromSetting = offlineFileDestFolderFromSetting + targetPathRelateFilePath;
                                // A trailing slash is ensured so the file name can be appended
                                // directly.
                                if (!offlineFileDestFolderFromSetting.endsWith("/")) {
                                    offlineFileDestFolderFromSetting = offlineFileDestFolderFromSetting + "/";
                                }
                            }

                            String old_file = offlineFileDestFolderFromSetting + fileItem.getName();
                            String new_file = offlineFileDestFolderFromSetting + new_name;
                            QCL_File offlineFile = new QCL_File(mContext, old_file);
                            if (offlineFile.exists()) {
                                QCL_File rename_dest = new QCL_File(mContext, new_file);
                                SyncFileManager.getInstance(mContext).notTriggerEventMove(old_file, new_file, false);
                                newOfflineFileDestFolderFromDB = rename_dest.getPath();
                            }
                        }
                    }
                    // The name column is updated whenever a row matched, even if no file was found
                    // on disk to move.
                    ContentValues values = new ContentValues();
                    values.put("file_name", new_name);
                    offlineFileInfoDatabaseManager.update(values, srv.getNASUid(), srv.getNasUserId(), path, old_name, false);
                    QCL_SyncedViewDatabaseManager syncedViewDatabaseManager = new QCL_SyncedViewDatabaseManager(mContext);
                    syncedViewDatabaseManager.update(values, srv.getNASUid(), srv.getNasUserId(), path, old_name, false);
                }
            }
        }catch (Exception e){
            DebugLog.log(e);
        }finally {
            if(cursor!=null){
                cursor.close();
            }
        }

        // The cursor is still non-null after close, so this only returns early when the first
        // query gave no cursor.
        if(cursor == null){
            return newOfflineFileDestFolderFromDB;
        }

        cursor = offlineFileInfoDatabaseManager.query(srv.getNASUid(), srv.getNasUserId(), path, new_name);
        try{
            if(cursor!=null){
                if (cursor.moveToFirst()) {
                    do {
                        // Rebinds each observer entry for the renamed file, keyed by destination
                        // folder plus name.
                        SyncProcessHelper mSyncProcessHelper = SyncProcessHelper.getInstance(mContext);
                        QCL_FileItem ofliefileItem = SyncProcessHelper.parseOfflineFileInfo(cursor);
                        replaceObserverFileItem(ofliefileItem.getDownloadDestPath() + ofliefileItem.getName(), ofliefileItem);
                    } while (cursor.moveToNext());
                }
            }
        }catch (Exception e){

        }finally {
            if(cursor!=null){
                cursor.close();
            }
        }
        return newOfflineFileDestFolderFromDB;
    }

    private synchronized void setFormattedPathToSyncActionByNasSide(boolean isFormatted, String path, ActionTodo todo){
        if(isFormatted){
            path = SyncUtils.formatDir(path);
        }
        mSyncActionByNasSide.put(path, todo);
    }

    private synchronized ActionTodo removeFormattedPathToSyncActionByNasSide(boolean isFormatted, String path){
        if(isFormatted){
            path = SyncUtils.formatDir(path);
        }
        return mSyncActionByNasSide.remove(path);
    }

    private synchronized ActionTodo getFormattedPathToSyncActionByNasSide(boolean isFormatted, String path){
        if(isFormatted){
            path = SyncUtils.formatDir(path);
        }
        return mSyncActionByNasSide.get(path);
    }

    /**
     * Links a FileObserver to the file item it watches. It is marked as watching as soon as it is
     * constructed.
     */
    private class FileObserverItem {
        FileObserver mSingleFileObserver;
        QCL_FileItem mFileItem;
        boolean isWatching = false;
        boolean isFolderSync = false;

        public FileObserverItem(FileObserver singleFileObserver, QCL_FileItem fileItem, boolean isFolderSync) {
            mSingleFileObserver = singleFileObserver;
            mFileItem = fileItem;
            isWatching = true;
            this.isFolderSync = isFolderSync;
        }

        /**
         * Observer keys are built as this directory followed by getPathFileName().
         */
        public String getPathDir() {
            return mFileItem.getDownloadDestPath();
        }

        public String getPathFileName() {
            return mFileItem.getName();
        }

        public boolean isWatching() {
            return isWatching;
        }

        public void setWatching(boolean isWatching) {
            this.isWatching = isWatching;
        }
    }

    public void setSetStartFolderSync(OnSetFolderSync iSetStartFolderSync){
        mISetStartFolderSync = iSetStartFolderSync;
    }

}
