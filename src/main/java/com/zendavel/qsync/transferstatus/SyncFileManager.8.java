package com.zendavel.qsync.transferstatus;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.zendavel.qsync.QsyncAnnotation;
import com.zendavel.qsync.R;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.common.SystemConfig;
import com.zendavel.qsync.common.broadcastreceiver.CameraEventReceiver;
import com.zendavel.qsync.common.broadcastreceiver.MediaContentObserver;
import com.zendavel.qsync.jsonTypeRef.qbox_get_sync_log;
import com.zendavel.qsync.nasfilelist.FileUpdateCenterFragment;
import com.zendavel.qsync.nasfilelist.FolderSyncManager;
import com.zendavel.qsync.nasfilelist.IThreadComplete;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.database.QCL_OfflineFileInfoDatabaseManager;
import com.lanmetro.common.library.database.QCL_QsyncLogDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.sdcard.QCL_StorageHelper;
import com.lanmetro.debugtools.DebugLog;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.videolan.libvlc.util.AndroidUtil;

/**
 * Holds the folder observers for synced paths and one shared worker thread for batch offline
 * actions. Only one batch thread runs per instance; a new request either joins it or replaces it.
 */
public class SyncFileManager {

    private DoMultiOfflineThread mDoMultiOfflineThread = null;

    private Context mContext = null;

    private Hashtable<String, FileObserverItem> mObserverSet = null;

    private CameraEventReceiver mCameraEventReceiver=null;
    private MediaContentObserver mMediaContentObserver=null;

    private String mFolderSyncPath = null;

    /**
     * Pairs a FileObserver with the file item it watches. The item's download destination is the
     * directory that incoming media events are matched against. isWatching starts true once an
     * observer is attached.
     */
    private class FileObserverItem {
        boolean isWatching = false;
        boolean isFolderSync = false;
        FileObserver mSingleFileObserver;
        QCL_FileItem mFileItem;

        public FileObserverItem(FileObserver sfo, QCL_FileItem FileItem, boolean isFolderSync) {
            this.mSingleFileObserver = sfo;
            this.mFileItem = FileItem;
            this.isWatching = true;
            this.isFolderSync = isFolderSync;
        }

        public String getPathDir() {
            return mFileItem.getDownloadDestPath();
        }

        public String getPathFileName() {
            return mFileItem.getName();
        }

        public boolean isWatching() {
            return this.isWatching;
        }

        public void setWatching(boolean isWatching) {
            this.isWatching = isWatching;
        }

    }

    /**
     * Runs only when SyncUtils.isMarshMallowBetweenNMR1() holds, folder sync is on, and the folder
     * sync path lies under some storage root's DCIM folder. mFolderSyncPath is dereferenced here,
     * so it must be set whenever isEnableFolderSync() is true.
     */
    @Deprecated
    private void StartCameraEventReceiver(){
        if (!SyncUtils.isMarshMallowBetweenNMR1())
            return;

        if(!isEnableFolderSync())
            return;

        QCL_StorageHelper.determineStorageOptions(mContext);
        boolean engbale=false;
        for (int j = 0; j < QCL_StorageHelper.getPaths().length; j++) {
            // The trailing "/" keeps a sibling such as "DCIM2" from matching. For root
            // "/storage/emulated/0" the prefix is "/storage/emulated/0/DCIM/", compared without
            // case.
            String path=QCL_StorageHelper.getPaths()[j]+"/"+ Environment.DIRECTORY_DCIM+"/";
            if(mFolderSyncPath.toLowerCase().startsWith(path.toLowerCase())) {
                engbale=true;
                break;
            }
        }

        if (!SyncUtils.isMarshMallowBetweenNMR1() || !engbale) {
            mCameraEventReceiver=null;
            return;
        }

        if(mCameraEventReceiver==null){
            mCameraEventReceiver=new CameraEventReceiver(this.mContext, new CameraEventReceiver.ReceiverCallback() {
                @Override
                public void onReceive(String filePath) {
                    DebugLog.log("CameraEventReceiver, filePath:" + filePath);
                    if (!SyncUtils.isStringNotEmpty(filePath))
                        return;
                    // getFullPath keeps the trailing separator ("/a/b/c.jpg" gives "/a/b/"), so an
                    // observer's download path must end with "/" to match.
                    String dir = FilenameUtils.getFullPath(filePath);
                    String fileName = FilenameUtils.getName(filePath);
                    FileObserverItem foi = null;
                    // The first matching observer wins. Hashtable order is unspecified, so if two
                    // observers share a directory, either one may get the event.
                    for (FileObserverItem fi : mObserverSet.values()) {
                        String observerDir = fi.mFileItem.getDownloadDestPath();
                        if (dir.equals(observerDir) || dir.toLowerCase().equals(observerDir.toLowerCase())) {
                            foi = fi;
                            break;
                        }
                    }

                    // Camera events are replayed as CREATE on the matched observer, which must be
                    // a FolderChangeObserver or the cast fails.
                    if (foi != null) {
                        ((FolderChangeObserver) foi.mSingleFileObserver).onEvent(FileObserver.CREATE, fileName);
                    }
                }
            });

            if (mCameraEventReceiver!=null)
                mCameraEventReceiver.registerReceiver();
        }
    }

    /**
     * Like the camera receiver, but it needs Marshmallow or later and also accepts paths under
     * Pictures. The observer is built once and kept until the path stops qualifying.
     */
    private void StartMediaContentObserver(){
        if (!AndroidUtil.isMarshMallowOrLater)
            return;

        if(!isEnableFolderSync())
            return;

        QCL_StorageHelper.determineStorageOptions(mContext);
        boolean engbale=false;
        for (int j = 0; j < QCL_StorageHelper.getPaths().length; j++) {
            String path=QCL_StorageHelper.getPaths()[j]+"/"+ Environment.DIRECTORY_DCIM+"/";
            String path2=QCL_StorageHelper.getPaths()[j]+"/"+ Environment.DIRECTORY_PICTURES+"/";
            if(mFolderSyncPath.toLowerCase().startsWith(path.toLowerCase())
                    || mFolderSyncPath.toLowerCase().startsWith(path2.toLowerCase()))
            {
                engbale=true;
                break;
            }
        }

        if(!engbale){
            mMediaContentObserver=null;
            return;
        }

        if(mMediaContentObserver==null){
            mMediaContentObserver=new MediaContentObserver(this.mHandler,this.mContext, new MediaContentObserver.ObserverCallback() {
                @Override
                public void onReceive(String filePath) {
                    DebugLog.log("MediaContentObserver, filePath:" + filePath);
                    if (!SyncUtils.isStringNotEmpty(filePath))
                        return;
                    String dir = FilenameUtils.getFullPath(filePath);
                    String fileName = FilenameUtils.getName(filePath);
                    FileObserverItem foi = null;
                    for (FileObserverItem fi : mObserverSet.values()) {
                        String observerDir = fi.mFileItem.getDownloadDestPath();
                        if (dir.equals(observerDir) || dir.toLowerCase().equals(observerDir.toLowerCase())) {
                            foi = fi;
                            break;
                        }
                    }

                    if(foi!=null){
                        foi.mSingleFileObserver.onEvent(FileObserver.CREATE, fileName);
                    }

                }
            });

            if (mMediaContentObserver!=null){
                mMediaContentObserver.registerObserver();
            }

        }
    }

    /**
     * Walks every matching row and keeps only the last one parsed. It returns null when nothing
     * matches or the query throws. The cursor and the database manager are always closed.
     */
    private QCL_FileItem getOfflineFileInfo(String filePath, String serverName, String tableName, String folderSyncPath) {
        QCL_FileItem qcl_fileItem = null;
        Cursor cursor = null;
        QCL_OfflineFileInfoDatabaseManager qcl_offlineFileInfoDatabaseManager = new QCL_OfflineFileInfoDatabaseManager(mContext);
        try {
            cursor = qcl_offlineFileInfoDatabaseManager.query(filePath, serverName, tableName, folderSyncPath);
            if ((cursor != null) && (cursor.moveToFirst())) {
                while (true) {
                    qcl_fileItem = SyncProcessHelper.parseOfflineFileInfo(cursor);
                    if (!cursor.moveToNext()) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            qcl_offlineFileInfoDatabaseManager.close();
        }
        return qcl_fileItem;
    }
    /**
     *
     * @param flagAt     only for debug log
     */
    @QsyncAnnotation.non_UiThread
    public void doOfflineBrowsing(boolean isCancelAction, final String flagAt, @Nullable QCL_Server temp_qcl_voserver, String folderPath, @NonNull QCL_FileItem fileItem, boolean needUIchange) {
        // Either queues a file for offline download or cancels it and removes its local copy. It
        // must run off the UI thread; the toast below is posted to the main looper for that
        // reason.
        if (fileItem == null) {
            return;
        }
        QCL_Server qcl_server = temp_qcl_voserver;
        // Without a server, the server is looked up from the item's id. A server whose id differs
        // from the item's yields null. Both branches later dereference qcl_server, so callers pass
        // a matching server or none.
        if (temp_qcl_voserver == null) {
            QBW_ServerController qbw_serverController = new QBW_ServerController(mContext);
            qcl_server = qbw_serverController.getServer(fileItem.getServerUniqueId());
        } else {
            if (fileItem.getServerUniqueId().equals(temp_qcl_voserver.getUniqueID())) {
                qcl_server = temp_qcl_voserver;
            } else {
                qcl_server = null;
            }
        }
        // An empty folder path falls back to the current folder. A search path on the item wins
        // over that, because search hits may live elsewhere.
        if (folderPath == null || folderPath.equals("")) {
            folderPath = new String(CommonResource.getCurrentFolderPath());
            if (fileItem.getSearchPath() != null && fileItem.getSearchPath().length() > 0)
                folderPath = fileItem.getSearchPath();
        }
        String targetPath = null;
        String displayPath = fileItem.getDisplayPath();
        // targetPath keeps the NAS-side folder, while folderPath is replaced by the local download
        // destination.
        targetPath = folderPath;
        folderPath = CommonResource.getDownloadDestFolderPath(mContext, folderPath, qcl_server, true);

        fileItem.setTargetPathAndDisplayPath(targetPath, displayPath);
        fileItem.setDownloadDestPath(folderPath);
        TransferManager transferManager = TransferManager.initialize(mContext, temp_qcl_voserver);
        if (transferManager != null) {
            if (!isCancelAction) {
                //insertResourceDirectory
                QCL_File file=new QCL_File(mContext,folderPath);
                if(!file.exists())
                    file.mkdirs();

                file=new QCL_File(mContext,SyncUtils.formatPath(fileItem.getDownloadDestPath(),fileItem.getName()));
                // If a plain file is already there locally, a completeness check runs instead of a
                // new download. This returns before monitoring, logging and the thumbnail callback
                // below.
                if(!file.isDirectory() && file.exists()){
                    //listRecursiveCheckComplete
                    SyncUtils.listRecursiveCheckComplete(mContext, false, TransferTaskParam.SyncType.OFFLINE_BROWSE, fileItem.getTargetPath(), temp_qcl_voserver, mIOnListItemListener);
                    return;
                }


                // The server id is stamped onto the item before monitoring starts, so the
                // monitored item carries it.
                fileItem.setServerUniqueId(qcl_server.getUniqueID());
                StartMonitorFile(fileItem, false);
                fileItem.setActionTodo(String.valueOf(TransferStatusDefineValue.ActionTodo.DOWNLOAD));
                fileItem.setTransferStatus(4);
                String filePath= SyncUtils.formatPath(folderPath, fileItem.getName());

                //insertSyncLogToDb
                qbox_get_sync_log.Data data = new qbox_get_sync_log.Data(CommonResource.isFolderType(fileItem.getType()), fileItem.getSize(), 20, "", filePath, "",fileItem.getDisplayPath(), TransferTaskParam.SyncType.OFFLINE_BROWSE);
                FolderSyncManager.getInstance(mContext).insertEventLogToDb("doOfflineBrowsing",data,qcl_server.getUniqueID());


                if (needUIchange && mIOnListItemListener != null) {
                    mIOnListItemListener.onRefreshFab(true);
                }
            } else {
                removePreDownloadItem(SystemConfig.getNasFileHashCode(fileItem));
                // Both paths are joined by plain concatenation, so target and destination paths
                // are expected to end with a separator.
                String filePathWithServer = fileItem.getTargetPath() + fileItem.getName();
                String downFile = fileItem.getDownloadDestPath() + fileItem.getName();
                DebugLog.log("Do cancel offline, flagAt:" + flagAt + ", file:" + filePathWithServer);
                //DeleteSyncLogByPath
                QCL_QsyncLogDatabaseManager logDbManager=new QCL_QsyncLogDatabaseManager(mContext);
                logDbManager.deleteByFilePath(filePathWithServer, QCL_OfflineFileInfoDatabaseManager.SyncType.OFFLINE_BROWSE);

                //removeTransferProcessItem
                transferManager.removeTransferProcessItem(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD, qcl_server, fileItem, false);
                transferManager.removeTransferProcessItem(TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD, qcl_server, fileItem, false);

                //deleteOfflineFileItemFromDB
                SyncProcessHelper.getInstance(mContext).deleteOfflineFileItemFromDB(qcl_server, fileItem);

                // Monitoring stops before the local file is deleted below.
                StopMonitorFile(fileItem, true);
                fileItem.setTransferStatus(0);
                boolean isDeleted = false;

                //deleteLocalFile
                QCL_File file = new QCL_File(mContext, downFile);
                if (file.exists()) {
                    try {
                        FileUtils.forceDelete(file);
                        isDeleted = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                //deleteTempFile
                downFile = SyncUtils.getDownloadTempPath(fileItem.getDownloadDestPath(), fileItem.getName());
                QCL_File tmpFile = new QCL_File(mContext, downFile);
                if (tmpFile.exists()) {
                    try {
                        FileUtils.forceDelete(tmpFile);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Empty local parent folders left behind are pruned up the tree.
                setParentFolderDisableOffline(fileItem, qcl_server);
                // The log entry and toast appear only when the local file really was removed.
                if (isDeleted) {
                    int localLogAction = (fileItem.isFolderType()) ? FileUpdateCenterFragment.LogDisplayAction.FOLDER_DELETED.ordinal() : FileUpdateCenterFragment.LogDisplayAction.FILE_DELETED.ordinal();
                    // targetType is 2 while logged in to a server and 1 otherwise.
                    int targetType = isLoginServer() ? 2 : 1;
                    TransferExTask.insertLogToFileUpdateCenter(mContext, TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD, fileItem, temp_qcl_voserver, targetType, TransferStatusDefineValue.ActionTodo.DELETE_AT_LOCAL, localLogAction, TransferTaskParam.SyncType.OFFLINE_BROWSE.ordinal());
                    if (needUIchange) {
                        if (mIOnListItemListener != null) {
                            mIOnListItemListener.onListRefresh(true);
                            mIOnListItemListener.onRefreshFab(false);
                        }
                        Handler handler = new Handler(mContext.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mContext, mContext.getString(R.string.cancel_offline_file_success), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }
            if (needUIchange && mIOnListItemListener != null) {
                mIOnListItemListener.onListSubThumbnailChanged(fileItem);
            }
        }
    }

    /**
     * If the running batch was started for the opposite action (download vs. cancel), it is
     * interrupted and replaced. Otherwise a live thread just receives the new parameters.
     * interrupt() does not wait, so the old thread may still be finishing when the new one starts.
     */
    public void doOfflineBrowsingMulti(boolean isCancelAction, QCL_Server server, ArrayList<QCL_FileItem> fileItem_list, IThreadComplete iThreadComplete) {
        if (mDoMultiOfflineThread != null) {
            if (mDoMultiOfflineThread.isOfflineFileExist() != isCancelAction) {
                mDoMultiOfflineThread.interrupt();
                mDoMultiOfflineThread = null;
            }
        }
        if (mDoMultiOfflineThread == null || !mDoMultiOfflineThread.isAlive()) {
            mDoMultiOfflineThread = new DoMultiOfflineThread();
            mDoMultiOfflineThread.setName("DoMultiOfflineThread");
        }
        mDoMultiOfflineThread.setParam(isCancelAction, server, fileItem_list, iThreadComplete);
        if (mDoMultiOfflineThread.getState() == Thread.State.NEW || mDoMultiOfflineThread.getState() == Thread.State.TERMINATED) {
            mDoMultiOfflineThread.start();
        }
    }

    /**
     * Same thread handling as doOfflineBrowsingMulti, for a single folder wrapped in a list.
     */
    public void doOfflineBrowsingByFolder(String folder, boolean isCancelAction, QCL_Server server, IThreadComplete iThreadComplete) {
        if (mDoMultiOfflineThread != null) {
            if (mDoMultiOfflineThread.isOfflineFileExist() != isCancelAction) {
                mDoMultiOfflineThread.interrupt();
                mDoMultiOfflineThread = null;
            }
        }
        if (mDoMultiOfflineThread == null || !mDoMultiOfflineThread.isAlive()) {
            mDoMultiOfflineThread = new DoMultiOfflineThread();
            mDoMultiOfflineThread.setName("DoMultiOfflineThread_Folder");
        }
        ArrayList<String> folderArray = new ArrayList<>();
        folderArray.add(folder);
        mDoMultiOfflineThread.setParamForFolder(isCancelAction, folderArray, server, iThreadComplete);
        if (mDoMultiOfflineThread.getState() == Thread.State.NEW || mDoMultiOfflineThread.getState() == Thread.State.TERMINATED) {
            mDoMultiOfflineThread.start();
        }
    }

    /**
     * Same thread handling, for a list of folder and file paths.
     */
    public void doOfflineBrowsingByFolderFileMix(ArrayList<String> folderPath_list, boolean isCancelAction, QCL_Server server, IThreadComplete iThreadComplete) {
        if (mDoMultiOfflineThread != null) {
            if (mDoMultiOfflineThread.isOfflineFileExist() != isCancelAction) {
                mDoMultiOfflineThread.interrupt();
                mDoMultiOfflineThread = null;
            }
        }
        if (mDoMultiOfflineThread == null || !mDoMultiOfflineThread.isAlive()) {
            mDoMultiOfflineThread = new DoMultiOfflineThread();
            mDoMultiOfflineThread.setName("DoMultiOfflineThread_FF_Mix");
        }
        mDoMultiOfflineThread.setParamForFolder(isCancelAction, folderPath_list, server, iThreadComplete);
        if (mDoMultiOfflineThread.getState() == Thread.State.NEW || mDoMultiOfflineThread.getState() == Thread.State.TERMINATED) {
            mDoMultiOfflineThread.start();
        }
    }

    /**
     * The three lists are parallel and read by index up to selectedItemCount, which must not
     * exceed any of their sizes. Only items that have a download record are cancelled; if none do,
     * nothing runs.
     */
    public void doCancelMultipleOffline(ArrayList<String> currentPathArrayList, ArrayList<String> selectedItemArrayList
        , ArrayList<String> dataTypeArrayList, QCL_Server qcl_server, int selectedItemCount) {
        // One folder among the selection sends the whole selection through the path-based variant.
        // Otherwise file items go to doOfflineBrowsingMulti.
        if (dataTypeArrayList.contains(CommonResource.FOLDER_TYPE)) {
            ArrayList<String> folderArray = new ArrayList<>();
            for (int c = 0; c < selectedItemCount; ++c) {
                String path_withName;
                if (CommonResource.isFolderType(dataTypeArrayList.get(c))) {
                    // Folder paths are passed through formatDir so they compare like stored folder
                    // entries.
                    path_withName = SyncUtils.formatDir(currentPathArrayList.get(c) + selectedItemArrayList.get(c));
                }else{
                    path_withName = currentPathArrayList.get(c) + selectedItemArrayList.get(c);
                }
                QCL_FileItem checkItem = QCL_FileItem.newFileItem(CommonResource.isFolderType(dataTypeArrayList.get(c)), "", path_withName);
                if (TransferManager.getInstance().isFileInfoExist(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD, qcl_server, checkItem)) {
                    folderArray.add(path_withName);
                }
            }
            if (folderArray.size() > 0) {
                this.doOfflineBrowsingByFolderFileMix(folderArray, true, qcl_server, new IThreadComplete() {
                    @Override
                    public void onCompleted(Object object) {
                        mIOnListItemListener.onListRefresh(true);
                    }
                });
            }
        } else {
            ArrayList<QCL_FileItem> folderArray = new ArrayList<>();
            for (int c = 0; c < selectedItemCount; ++c) {
                boolean isFolder = CommonResource.isFolderType(dataTypeArrayList.get(c));
                String path_withName = isFolder ?  SyncUtils.formatDir(currentPathArrayList.get(c) + selectedItemArrayList.get(c)) :  currentPathArrayList.get(c) + selectedItemArrayList.get(c);
                QCL_FileItem checkItem = QCL_FileItem.newFileItem(isFolder, "", path_withName);
                checkItem.setServerUniqueId(qcl_server.getUniqueID());
                if (TransferManager.getInstance().isFileInfoExist(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD, qcl_server, checkItem)) {
                    folderArray.add(checkItem);
                }
            }
            if (folderArray.size() > 0) {
                this.doOfflineBrowsingMulti(true, qcl_server, folderArray, new IThreadComplete() {
                    @Override
                    public void onCompleted(Object object) {
                        mIOnListItemListener.onListRefresh(true);
                    }
                });
            }
        }
    }

    /**
     * Deletes empty local folders upward from the item, removing each one's offline record and
     * logging the deletion. The loop changes only the new item built from fileItem.
     */
    public void setParentFolderDisableOffline(@NonNull QCL_FileItem fileItem, QCL_Server qcl_server) {
        int localLogAction;
        int targetType;

        QCL_FileItem qcl_fileItem = new QCL_FileItem(fileItem);
        String pretarget;
        do {

            QCL_File parentFolder;
            // A folder item starts from its parent. A file item starts from its own download
            // folder and steps up only after that folder is handled.
            if (CommonResource.isFolderType(qcl_fileItem.getType())) {
                qcl_fileItem.setDownloadDestPath(SyncUtils.getParentFolderDir(qcl_fileItem.getDownloadDestPath()));
                qcl_fileItem.setTargetPath(SyncUtils.getParentFolderDir(qcl_fileItem.getTargetPath()));
                parentFolder = new QCL_File(mContext, qcl_fileItem.getDownloadDestPath());
                pretarget = qcl_fileItem.getTargetPath();
            } else {
                parentFolder = new QCL_File(mContext, qcl_fileItem.getDownloadDestPath());
                pretarget = qcl_fileItem.getTargetPath();
            }
            // The walk stops at the first folder that is missing or still has entries. For
            // example, with /a/b/ emptied it removes b, then checks /a/.
            if (!parentFolder.exists()) {
                return;
            } else {
                String list[] = parentFolder.list();
                if (list != null && list.length != 0) {
                    return;
                } else {
                    boolean isDeleted = false;
                    // From here the item stands for the folder itself, with no name. Later passes
                    // therefore take the folder branch and move up one level at the top of the
                    // loop.
                    qcl_fileItem.setName("");
                    qcl_fileItem.setType("Folder");
                    SyncProcessHelper.getInstance(mContext).deleteOfflineFileItemFromDB(qcl_server, qcl_fileItem);
                    try {
                        // A failed delete is only printed. The walk still continues upward, but
                        // that folder is not logged.
                        FileUtils.forceDelete(parentFolder);
                        isDeleted = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (isDeleted) {
                        localLogAction = (qcl_fileItem.isFolderType()) ? FileUpdateCenterFragment.LogDisplayAction.FOLDER_DELETED.ordinal() : FileUpdateCenterFragment.LogDisplayAction.FILE_DELETED.ordinal();
                        targetType = isLoginServer() ? 2 : 1;
                        TransferExTask.insertLogToFileUpdateCenter(mContext, TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD, qcl_fileItem, qcl_server, targetType, TransferStatusDefineValue.ActionTodo.DELETE_AT_LOCAL, localLogAction, TransferTaskParam.SyncType.OFFLINE_BROWSE.ordinal());
                    }
                    if (!CommonResource.isFolderType(qcl_fileItem.getType())) {
                        qcl_fileItem.setDownloadDestPath(SyncUtils.getParentFolderDir(qcl_fileItem.getDownloadDestPath()));
                        qcl_fileItem.setTargetPath(SyncUtils.getParentFolderDir(qcl_fileItem.getTargetPath()));
                    }
                }
            }
        } while (!SyncUtils.isAtRootFolder(qcl_fileItem.getTargetPath()) && pretarget != null && pretarget.length() > 0);
    }

}
