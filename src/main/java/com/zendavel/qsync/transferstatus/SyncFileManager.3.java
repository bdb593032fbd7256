package com.zendavel.qsync.transferstatus;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.FileObserver;
import android.os.Handler;
import android.widget.Toast;
import androidx.annotation.Nullable;
import com.zendavel.qsync.R;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.common.NotificationMgr;
import com.zendavel.qsync.common.broadcastreceiver.CameraEventReceiver;
import com.zendavel.qsync.common.broadcastreceiver.MediaContentObserver;
import com.zendavel.qsync.common.util.ThreadTimeOut;
import com.zendavel.qsync.controller.ListController;
import com.zendavel.qsync.jsonTypeRef.qbox_get_sync_log;
import com.zendavel.qsync.nasfilelist.FolderSyncManager;
import com.zendavel.qsync.process.SyncProcessDefineValue;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.database.QCL_KeepFileDateTimeDatabaseManager;
import com.lanmetro.common.library.database.QCL_OfflineFileInfoDatabaseManager;
import com.lanmetro.common.library.database.QCL_QsyncLogDatabaseManager;
import com.lanmetro.common.library.database.QCL_QsyncTransferDatabaseManager;
import com.lanmetro.common.library.database.QCL_SyncedViewDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.debugtools.DebugLog;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.Callable;
import org.apache.commons.io.FilenameUtils;

/**
 * Tracks the file observers for monitored local paths and turns local create, modify and delete
 * events into folder-sync log entries. Public entry points and event handlers are synchronized on
 * this instance.
 */
public class SyncFileManager {
    private Context mContext = null;
    /**
     * Keyed by SyncUtils.formatPath(downloadDestPath, name) of the watched item.
     */
    private Hashtable< String,FileObserverItem> mObserverSet = null;
    /**
     * Keyed by the bare download directory, not the combined path used by mObserverSet.
     */
    private Hashtable<String,FileObserver> mObserverItemSet = null;
    private CameraEventReceiver mCameraEventReceiver = null;
    private MediaContentObserver mMediaContentObserver = null;
    @Nullable private QCL_Server mCurrentLoggedInServer = null;
    private boolean mIsFolderSyncEnable = false;
    private boolean mIsDoingStopFolderSync = false;
    private String mFolderSyncPath = null;
    private String mFolderSyncServer = null;
    private boolean mIsHandlingDelete = false;
    /**
     * Every delete event cancels and re-posts this, so mIsHandlingDelete stays true until 3000 ms
     * after the most recent delete.
     */
    private Runnable mReSetHandlingDelete = new Runnable() {
        @Override
        public void run() {
            mIsHandlingDelete = false;
        }
    };

    /**
     * Pairs an observer with the item it watches. isWatching starts true on construction.
     */
    private class FileObserverItem{
        boolean isFolderSync = false;
        FileObserver mSingleFileObserver;
        QCL_FileItem mFileItem;
        boolean isWatching = false;

        public FileObserverItem(FileObserver observer, QCL_FileItem item, boolean isFolderSync){
            mSingleFileObserver = observer;
            mFileItem = item;
            isWatching = true;
            this.isFolderSync = isFolderSync;
        }

        public String getPathDir(){
            return mFileItem.getDownloadDestPath();
        }

        public String getPathFileName(){
            return mFileItem.getName();
        }

        public boolean isWatching(){
            return isWatching;
        }

        public void setWatching(boolean isWatching){
            this.isWatching = isWatching;
        }
    }

    public interface OnSetFolderSync {
        void onStopFinish(String serverUniqueId, String folderPath, boolean removeNasFolder);
    }

    /**
     * Does nothing unless the item's combined path is registered. For a folder, it stops every
     * observer whose directory equals the item's directory. For a file, it stops nothing and only
     * drops the item's entry, and only when removeObserverItemSet is true. When
     * removeObserverItemSet is false, stopped observers keep their entries in both maps.
     */
    public synchronized void StopMonitorFile(QCL_FileItem item, boolean removeObserverItemSet){
        if(item == null){
            DebugLog.log("@SyncFileManager:StopMonitorFile, fileItem is null");
            return;
        }

        try {
            String pathDir = item.getDownloadDestPath();
            String filename = item.getName();
            String folder_stop_watching = SyncUtils.formatPath(pathDir, filename);
            FileObserverItem observerItem = mObserverSet.get(folder_stop_watching);
            ArrayList<FileObserverItem> removeSet = new ArrayList<>();
            if (observerItem != null) {
                if (CommonResource.isFolderType(item.getType())) {
                    for(FileObserverItem observerItemFor : mObserverSet.values()){
                        //stop monitoring every item in the same directory; isWatching is left unchanged
                        if(pathDir.equals(observerItemFor.getPathDir())){
                            DebugLog.log("SyncFileManager, stopWatching - stopMonitorDir, pathDir:" + pathDir + ", filename:" + filename);
                            removeSet.add(observerItemFor);
                        }
                    }
                } else {
                    if(removeObserverItemSet) {
                        mObserverSet.remove(folder_stop_watching);
                    }
                }
            }
            // Observers are stopped and removed after the scan. Removing from the Hashtable while
            // iterating its values() view would make the fail-fast iterator throw.
            for(FileObserverItem item2 : removeSet){
                FileObserverStopWatching(item2.mSingleFileObserver);
                if(removeObserverItemSet) {
                    mObserverSet.remove(SyncUtils.formatPath(item2.getPathDir(), item2.getPathFileName()));
                    mObserverItemSet.remove(pathDir);
                }

            }
            DebugLog.log("SyncFileManager, stopWatching - removeItem, pathDir:" + pathDir + ", filename:" + filename);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Stops observers but never removes entries from either map.
     */
    public synchronized void StopMonitorCurrentPath(QCL_FileItem item){
        boolean isStopFileObserver = false;

        if(item == null){
            DebugLog.log("@SyncFileManager:StopMonitorCurrentPath, fileItem is null");
            return;
        }

        try {
            String pathDir = item.getDownloadDestPath();
            String filename = item.getName();
            String folder_stop_watching = SyncUtils.formatPath(pathDir, filename);
            FileObserverItem observerItem = mObserverSet.get(folder_stop_watching);
            if (observerItem != null && CommonResource.isFolderType(item.getType())) {
                FileObserverStopWatching(observerItem.mSingleFileObserver);
                isStopFileObserver = true;
            }

            // A folder item also has its directory-keyed observer stopped, even when it has no
            // entry in mObserverSet.
            if(item.isFolderType()){
                FileObserver observer = mObserverItemSet.get(pathDir);
                if(observer != null){
                    FileObserverStopWatching(observer);
                    isStopFileObserver = true;
                }
            }

            DebugLog.log("SyncFileManager, stopWatching - removeItem, pathDir:" + pathDir + ", filename:" + filename + ", isStopFileObserver:" + isStopFileObserver);

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * A null observer is tolerated. stopWatching goes through ThreadTimeOut with a limit of 1, and
     * a timeout is only logged; callers carry on either way.
     */
    private void FileObserverStopWatching(final FileObserver fileObserver){
        try {
            ThreadTimeOut threadTimeOut = new ThreadTimeOut(new Callable<String>() {
                @Override
                public String call() throws Exception {
                    if(fileObserver != null){
                        fileObserver.stopWatching();
                    }
                    return null;
                }
            } , 1);

            if (threadTimeOut.isTimeout()) {
                DebugLog.log("180129 - FileObserverStopWatching timeout");
            }
        }catch(Exception e){
            DebugLog.log(e);
        }
    }

    /**
     * Listeners are unregistered first so no new events arrive while folder-sync state is torn
     * down. The server id and path are read before the try block so the callback still receives
     * them if cleanup throws. Both default to "" when unset.
     */
    private void StopMonitorFolderSync(OnSetFolderSync onSetFolderSync, boolean removeNasFolder){
        SharedPreferences preferences = mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        String syncServer = preferences.getString("folder_sync_server_uniqueid", "");
        String syncFolderPath = preferences.getString("folder_sync_folder_path", "");
        try {
            if(mCameraEventReceiver != null){
                mCameraEventReceiver.unregisterReceiver();
                mCameraEventReceiver = null;
            }

            if(mMediaContentObserver != null){
                mMediaContentObserver.unregisterObserver();
                mMediaContentObserver = null;
            }

            // When mObserverSet is null, all cleanup is skipped, but the finally block still
            // resets the flags and invokes the callback.
            if(mObserverSet != null) {
                ArrayList<FileObserverItem> removeItemSet = new ArrayList<>();
                if (mObserverSet != null) {
                    for (FileObserverItem item : mObserverSet.values()) {
                        if (item.isFolderSync) {
                            DebugLog.log("SyncFileManager, stopWatching, pathDir:" + item.mFileItem.getDownloadDestPath() + ", filename:" + item.mFileItem.getName());
                            FileObserverStopWatching(item.mSingleFileObserver);
                            if(mObserverItemSet != null)
                                mObserverItemSet.remove(item.mSingleFileObserver);

                            removeItemSet.add(item);
                        }
                    }
                }
                for (FileObserverItem item : removeItemSet) {
                    mObserverSet.remove(SyncUtils.formatPath(item.getPathDir(), item.getPathFileName()));
                }

                FolderSyncManager.getInstance(mContext).stopProcessQsyncLog();

                // Existing rows are cleared before insertFileDateTime runs, so the two calls must
                // stay in this order.
                QCL_KeepFileDateTimeDatabaseManager keepFileDateTimeDatabaseManager = new QCL_KeepFileDateTimeDatabaseManager(mContext);
                keepFileDateTimeDatabaseManager.clearAllData();
                keepFileDateTimeDatabaseManager.insertFileDateTime();
                keepFileDateTimeDatabaseManager.close();

                QCL_QsyncLogDatabaseManager qsyncLogDatabaseManager = new QCL_QsyncLogDatabaseManager(mContext);
                qsyncLogDatabaseManager.deleteAllFolderSync();

                // Queued folder-sync transfers for the stored server are dropped in both
                // directions.
                TransferManager.getInstance().removeAllFolderSyncItem(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD, syncServer);
                TransferManager.getInstance().removeAllFolderSyncItem(TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD, syncServer);

                QCL_QsyncTransferDatabaseManager transferDbManager = new QCL_QsyncTransferDatabaseManager(mContext);
                transferDbManager.deleteAllFolderSync();

                QCL_OfflineFileInfoDatabaseManager offlineFileInfoDatabaseManager = new QCL_OfflineFileInfoDatabaseManager(mContext);
                offlineFileInfoDatabaseManager.deleteAllFolderSync();

                QCL_SyncedViewDatabaseManager syncedViewDatabaseManager = new QCL_SyncedViewDatabaseManager(mContext);
                syncedViewDatabaseManager.deleteAllFolderSync();

                deleteFolderSyncFlagOnNas(removeNasFolder);

                preferencesEditor
                        .remove("folder_sync_folder_username")
                        .remove("folder_sync_folder_passwd")
                        .commit();

                // The fixed NAS folder is first renamed to a unique name, and only then is a
                // delete requested for it. Example: "/home/.Qsync/Mobile/" gives parentPath
                // "/home/.Qsync/", folderName "Mobile" and rename "Mobile.<current millis>".
                if(removeNasFolder) {
                    String nasPath = "/home/.Qsync/Mobile/";
                    String parentPath = FilenameUtils.getFullPath(FilenameUtils.getFullPathNoEndSeparator(nasPath));
                    String folderName = FilenameUtils.getName(FilenameUtils.getFullPathNoEndSeparator(nasPath));

                    String rename = folderName + "." + String.valueOf(System.currentTimeMillis());
                    QBW_ServerController serverController = new QBW_ServerController(mContext);
                    QCL_Server server = serverController.getMonitorServer(mFolderSyncServer, TransferTaskParam.SyncType.FOLDER_SYNC.ordinal());

                    ListController.rename(QBW_SessionManager.acquireSingletonObject().acquireSession(server, true, null), parentPath, folderName, rename, null);

                    String nasRenamePath = SyncUtils.formatDir(parentPath + rename);
                    requestDeleteFolderSyncFile(
                            syncServer,
                            true,
                            nasRenamePath,
                            syncFolderPath,
                            "",
                            TransferTaskParam.SyncType.STOP_SYNC,
                            0L,
                            null);
                }

                NotificationMgr.getInstance().closeAllTransferNotification(mContext);

                DetectFileChange.getInstance(mContext).deleteCompareFile("/.initsync", "");
                DetectFileChange.getInstance(mContext).deleteCompareFile("/.sync", "");
            }
        } catch (Exception e){
           DebugLog.log(e);
        } finally {
            // Runs even when cleanup throws, so the stop flag and all three preferences are always
            // reset before the callback.
            mIsDoingStopFolderSync = false;
            mIsFolderSyncEnable = false;
            preferencesEditor
                    .putBoolean("folder_sync_is_enabled", false)
                    .putBoolean("folder_sync_init_scan_ok", false)
                    .putBoolean("folder_sync_stopping", false)
                    .commit();
            if(onSetFolderSync != null)
                onSetFolderSync.onStopFinish(syncServer, syncFolderPath, removeNasFolder);
        }
    }

    /**
     * Suffix match is case-sensitive, so "a.TEMP" is not skipped. A null name throws.
     */
    private boolean getSkipFileFilter(String fileName){
        return fileName.endsWith(".markdelete")
                || fileName.endsWith(".download")
                || fileName.endsWith(".temp") ? true:false;
    }

    /**
     * A positive op is treated as a delete and uses targetPath as the local path. Any other op
     * uses nasName. A pending DELETE_AT_LOCAL means the change was triggered by sync itself: it is
     * consumed and no event is logged. Nothing is logged if the local path still exists. If no
     * server matches, the offline-DB mark is skipped, but the event is still logged.
     */
    private synchronized void onHandleDeleteEvent(int op, String targetPath, String nasName){
        boolean isDelete = op > 0 ? true : false;
        //a positive op uses the target path as the local path
        String localPath = isDelete ? targetPath : nasName;
        TransferStatusDefineValue.ActionTodo todo = getFormattedPathToSyncActionByNasSide(isDelete, localPath);
        if(todo != null){
            if(todo == TransferStatusDefineValue.ActionTodo.DELETE_AT_LOCAL){
                // The pending action is removed by nasName, while the lookup above used localPath.
                removeFormattedPathToSyncActionByNasSide(isDelete, nasName);
                DebugLog.log("Trigger by local file changes, action delete");
                return;
            }
        }

        QCL_File file = new QCL_File(mContext, localPath);
        if(file.exists()) return;

        mIsHandlingDelete = true;
        mHandler.removeCallbacks(mReSetHandlingDelete);
        mHandler.postDelayed(mReSetHandlingDelete, 3000);

        QBW_ServerController serverController = new QBW_ServerController(mContext);
        QCL_Server server = serverController.getMonitorServer(mFolderSyncServer, TransferTaskParam.SyncType.FOLDER_SYNC.ordinal());
        String targetPathRelativeTo = SyncUtils.getFolderSyncNasFolderDir(targetPath, mFolderSyncPath);
        String nasNameRelativeTo = SyncUtils.getFolderSyncNasFolderDir(nasName, mFolderSyncPath);
        // With a positive op the file name is empty, so the whole relative directory is marked as
        // deleted.
        String fileName = op > 0 ? "" : FilenameUtils.getName(nasNameRelativeTo);

        if(server != null)
            new QCL_OfflineFileInfoDatabaseManager(mContext).markAsDeleted(mFolderSyncServer, server.getNASUid(), server.getNasUserId(), targetPathRelativeTo, fileName);

        DebugLog.log("onHandleDeleteEvent, path:" + localPath);
        qbox_get_sync_log.Data data = new qbox_get_sync_log.Data(isDelete, 10, "", "", localPath, TransferTaskParam.SyncType.FOLDER_SYNC);

        FolderSyncManager.getInstance(mContext).insertEventLogToDb("onHandleDeleteEvent", data, mFolderSyncServer);
    }

    /**
     * Camera paths are normalized with formatDir before use. A pending MKDIR_AT_LOCAL or
     * RENAME_AT_LOCAL marks a change made by sync itself; it is consumed and no event is logged.
     * The path must exist and match a server, otherwise nothing is logged.
     */
    private synchronized void onHandleCreateEvent(boolean isCameraEvent, String targetPath, String path){
        String formattedPath = isCameraEvent ? SyncUtils.formatDir(path) : path;
        TransferStatusDefineValue.ActionTodo todo = getFormattedPathToSyncActionByNasSide(isCameraEvent, formattedPath);
        if(todo != null){
            if(todo == TransferStatusDefineValue.ActionTodo.MKDIR_AT_LOCAL || todo == TransferStatusDefineValue.ActionTodo.RENAME_AT_LOCAL){
                removeFormattedPathToSyncActionByNasSide(isCameraEvent, formattedPath);
                DebugLog.log("Trigger by local file changes, action mkdir");
                return;
            }
        }

        QCL_File file = new QCL_File(mContext, formattedPath);
        if(!file.exists()) return;

        boolean isFolderType = file.isDirectory();
        //directories use an empty file name
        String fileName = isFolderType ? "" : file.getName();

        String dirRelativeTo = SyncUtils.getFolderSyncNasFolderDir(FilenameUtils.getFullPath(formattedPath), mFolderSyncPath);
        QCL_Server matchingServer = SyncUtils.compareServer(mContext, targetPath, mCurrentLoggedInServer, TransferTaskParam.SyncType.FOLDER_SYNC);
        if(matchingServer == null) return;

        String nasName = dirRelativeTo + fileName;

        qbox_get_sync_log.Data data = new qbox_get_sync_log.Data(isFolderType, 14, "", nasName, formattedPath, TransferTaskParam.SyncType.FOLDER_SYNC);
        FolderSyncManager.getInstance(mContext).insertEventLogToDb("onHandleCreateEvent", data, targetPath);
    }

    /**
     * A pending DOWNLOAD or RENAME_AT_LOCAL marks a change made by sync itself; it is consumed and
     * no upload is logged. FOLDER_SYNC logs op 14, OFFLINE_BROWSE logs op 21, and any other type
     * is ignored.
     */
    private synchronized void onHandleModifyEvent(boolean isCameraEvent, String targetHost, QCL_FileItem item, TransferTaskParam.SyncType type){
        String nasTarget = item.getTargetPath();
        String pathDir = item.getDownloadDestPath();
        String filename = item.getName();
        String localPath = SyncUtils.formatPath(pathDir, filename);
        QCL_File file = new QCL_File(mContext, localPath);
        if(!file.exists()) return;
        boolean isFolderType = file.isDirectory();
        TransferStatusDefineValue.ActionTodo todo = getFormattedPathToSyncActionByNasSide(isCameraEvent, localPath);

        if(todo != null){
            if(todo == TransferStatusDefineValue.ActionTodo.DOWNLOAD || todo == TransferStatusDefineValue.ActionTodo.RENAME_AT_LOCAL){
                removeFormattedPathToSyncActionByNasSide(isCameraEvent, localPath);
                DebugLog.log("Trigger by download from nas to local");
                return;
            }
        }


        String dirForDialog;
        int op;
        switch (type){
            case FOLDER_SYNC:
                dirForDialog = SyncUtils.formatPath(nasTarget, filename);
                op = 14;
                break;
            case OFFLINE_BROWSE:
                dirForDialog = SyncUtils.formatPath(nasTarget, filename);
                op = 21;
                break;
                default:return;
        }

        // The caller's item is updated with the current local time and size before any check that
        // can return early. The comparison below uses these values.
        item.setLocalLastModifyTime(String.valueOf(file.lastModified()));
        item.setSize(String.valueOf(file.length()));
        QCL_Server matchingServer = SyncUtils.compareServer(mContext, targetHost, mCurrentLoggedInServer, type);
        if(matchingServer == null) return;

        // An upload is logged only when the offline record exists, has both size and last-modify
        // time, and differs from the local file.
        QCL_FileItem itemInOfflineDB = getOfflineFileInfo(matchingServer.getNASUid(), matchingServer.getNasUserId(), nasTarget, filename);
        if(itemInOfflineDB == null){
            DebugLog.log("Offline item is null");
            return;
        }

        if(!SyncUtils.isStringNotEmpty(itemInOfflineDB.getSize()) || !SyncUtils.isStringNotEmpty(itemInOfflineDB.getLocalLastModifyTime())){
            DebugLog.log("Offline item size or lastModifyTime is null, size:" + itemInOfflineDB.getSize() + ", time:" + itemInOfflineDB.getLocalLastModifyTime());
            return;
        }

        if(SyncProcessHelper.checkFileForLocal(itemInOfflineDB, item) == SyncProcessDefineValue.CompareResult.EQUAL) {
            DebugLog.log("File is not modify, path:" + localPath);
            return;
        }

        qbox_get_sync_log.Data data = new qbox_get_sync_log.Data(
                isFolderType, itemInOfflineDB.getSize(), op, "", dirForDialog, localPath, item.getDisplayPath(), type);

        FolderSyncManager.getInstance(mContext).insertEventLogToDb("onHandleModifyEvent", data, targetHost);
        DebugLog.log("SyncFileManager, message upload file:" + item.getPath());
    }

    /**
     * Acts only when the deleted path is the folder-sync root and it is really gone.
     * mIsDoingStopFolderSync blocks repeated stops until StopMonitorFolderSync's finally block
     * clears it.
     */
    private synchronized void onHandleFolderSyncRootAtLocal(String root){
        if(root != null && root.equals(mFolderSyncPath)){
            QCL_File checkFile = new QCL_File(mContext, mFolderSyncPath);
            if(!checkFile.exists()){
                if(mIsDoingStopFolderSync) return;
                mIsDoingStopFolderSync = true;
                final String folderSyncPath = root;
                // The toast is posted to the main looper because FileObserver events arrive on a
                // separate thread.
                android.os.Handler handler = new android.os.Handler(mContext.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mContext, mContext.getString(R.string.NotFoundFolderSyncFolderAtLocal, folderSyncPath), Toast.LENGTH_LONG).show();
                    }
                });
                // The local root is gone, so sync is stopped with removeNasFolder false and the
                // NAS folder is left untouched.
                StopFolderSync(mOnRemoveLocalFolderSyncFolder, false);
            }
        }
    }
}
