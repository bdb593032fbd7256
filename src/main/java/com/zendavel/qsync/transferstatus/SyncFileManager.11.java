package com.zendavel.qsync.transferstatus;
import android.content.Context;
import android.database.Cursor;
import com.zendavel.qsync.R;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.common.SystemConfig;
import com.zendavel.qsync.nasfilelist.FolderSyncManager;
import com.zendavel.qsync.nasfilelist.IThreadComplete;
import com.lanmetro.base.ui.widget.dialog.QBU_ProgressDialog;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.database.QCL_OfflineFileInfoDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.util.QCL_MD5;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.util.ArrayList;
import org.apache.commons.io.FilenameUtils;

public class SyncFileManager {
    private Context mContext = null;
    private boolean mIsDoingSetOfflineFiles = false;
    private boolean mIsDoingCancelOfflineFiles = false;
    private String mFolderSyncPath = null;
    public interface OnSetFolderSync{
        public void onStopFinish(String serverUniqueId, String targetPath, boolean isError);
    }

    /**
     * Holds the parameters for one folder-sync action. The task type is one of the three constants
     * below.
     */
    private class FolderSyncTask extends Thread {
        public static final int FOLDER_SYNC_START   = 1;
        public static final int FOLDER_SYNC_STOP    = 2;
        public static final int FOLDER_SYNC_AGAIN   = 3;

        private int mTaskType;

        private String mServerUniqueId = null;
        private String mFolderSyncPath = null;
        private boolean mFirstRun = false;
        private OnSetFolderSync mOnSetFolderSync = null;
        private boolean mIsDeleteAllFolderSyncFlag = false;

        private QBU_ProgressDialog mQBU_ProgressDialog = null;

        public FolderSyncTask(){
        }

        /**
         * Overwrites every parameter except the delete-all flag, which is set separately.
         */
        public void setParam(int taskType, String serverUniqueId, String folderSyncPath, boolean firstRun, OnSetFolderSync onSetFolderSync){
            mTaskType = taskType;
            mServerUniqueId = serverUniqueId;
            mFolderSyncPath = folderSyncPath;
            mFirstRun = firstRun;
            mOnSetFolderSync = onSetFolderSync;
        }
        public void setDeleteAllFolderSyncFlag(boolean isFlag){
            mIsDeleteAllFolderSyncFlag = isFlag;
        }
    }

    /**
     * For a directory, registers two folder items to monitor, then always starts directory
     * monitoring on the sync path.
     */
    private class FolderObserverThread extends Thread {
        private File file;
        private File fileRoot;
        private String mServerUniqueId;
        private String mFolderSyncPath;

        public FolderObserverThread(File file, File fileRoot, String mServerUniqueId, String mFolderSyncPath) {
            this.file = file;
            this.fileRoot = fileRoot;
            this.mServerUniqueId = mServerUniqueId;
            this.mFolderSyncPath = mFolderSyncPath;
        }

        @Override
        public void run() {
            super.run();
            QCL_FileItem yourFileItem1 = QCL_FileItem.valueOf(file);
            QCL_FileItem yourFileItem2 = QCL_FileItem.valueOf(fileRoot);
            if (file.isDirectory()) {
                yourFileItem1.setType(CommonResource.FOLDER_TYPE);
                // The monitored item has an empty name and a fixed NAS target path. Its local
                // destination always ends in "/".
                yourFileItem1.setName("");
                yourFileItem1.setTargetPath("/home/.Qsync/Mobile/");
                yourFileItem1.setServerUniqueId(mServerUniqueId);
                yourFileItem1.setDownloadDestPath(file.getPath() + "/");

                SyncFileManager.this.StartMonitorFile(yourFileItem1, true);

                yourFileItem2.setType(CommonResource.FOLDER_TYPE);
                // The folder name comes from the part before the last separator, so the trailing
                // slash matters: "/sdcard/Qsync/" gives "Qsync", but "/sdcard/Qsync" gives
                // "sdcard".
                yourFileItem2.setName(FilenameUtils.getName(FilenameUtils.getFullPathNoEndSeparator(mFolderSyncPath)));
                yourFileItem2.setTargetPath("");
                yourFileItem2.setServerUniqueId(mServerUniqueId);
                yourFileItem2.setDownloadDestPath(fileRoot.getPath() + "/");
                SyncFileManager.this.StartMonitorFile(yourFileItem2, true);

            }
            // Runs whether or not the file is a directory.
            SyncFileManager.this.StartMonitorDirectory(mFolderSyncPath);
        }
    }

    /**
     * Sets or cancels offline browsing for a batch of items. In folder mode it first scans the
     * given remote paths to build the item list.
     */
    private class DoMultiOfflineThread extends Thread {
        private boolean cancel = false;
        private boolean isOfflineFileExist;
        private QCL_Server SelServer;
        private ArrayList<QCL_FileItem> items;
        private QBU_ProgressDialog mQBU_ProgressDialog = null;
        private IThreadComplete completeCallback;
        private boolean isFolder = false;
        private ArrayList<String> mRemotePathList = null;
        /**
         * Counts selected folders whose scan returned 0. The total is passed to the completion
         * callback.
         */
        private int mItemsWhichSubfolderIsEmpty = 0;

        public void setParam(boolean isSet, QCL_Server SelServer, ArrayList<QCL_FileItem> items, IThreadComplete completeCallback) {
            isOfflineFileExist = isSet;
            this.SelServer = SelServer;
            // Copies the caller's list, so later changes to it by the caller do not affect this
            // run.
            ArrayList<QCL_FileItem> itemArrayList = new ArrayList<QCL_FileItem>();
            itemArrayList.addAll(items);
            this.items = itemArrayList;
            this.completeCallback = completeCallback;
            cancel = false;
            isFolder = false;
        }
        public void setParamForFolder(boolean isSet, ArrayList<String> remotePathList, QCL_Server SelServer, IThreadComplete completeCallback) {
            isOfflineFileExist = isSet;
            this.SelServer = SelServer;
            this.completeCallback = completeCallback;
            cancel = false;
            isFolder = true;
            // The list is kept by reference, not copied, and prepareFolderListItem clears it when
            // it finishes, so the caller's list is empty after the thread runs.
            mRemotePathList = remotePathList;
        }
        public boolean isOfflineFileExist() {
            return isOfflineFileExist;
        }

        /**
         * Shows a scanning dialog and marks each path in the list view. It then expands
         * directories into their sub-items, recording folders in the database when setting
         * offline. Returns the items the main loop should process.
         */
        private ArrayList<QCL_FileItem> prepareFolderListItem(QCL_Server server, ArrayList<String> remotePathList){
            ArrayList<String>tmpPathList = new ArrayList<String>();
            ArrayList<QCL_FileItem> tmpFileItemList =new ArrayList<QCL_FileItem>();
            try {
                // Creates a dialog only when none exists, so a dialog that is already open is
                // reused.
                if (mQBU_ProgressDialog == null){
                    mQBU_ProgressDialog = new QBU_ProgressDialog(mContext);
                    mQBU_ProgressDialog.setDialogParam(mContext.getString(R.string.scanning_folder), mContext.getString(R.string.qbu_start), true, true, true, 90104, R.drawable.ic_launcher_qsync, R.string.hide, null, 0, null, 0, null, null);
                    mQBU_ProgressDialog.show();
                }

                QCL_Session session = null;
                // The session stays null when no network is available, and is passed on as null.
                if (QCL_NetworkCheck.networkIsAvailable(mContext)) {
                    QBW_CommandResultController mCommandResultController = new QBW_CommandResultController();
                    session = QBW_SessionManager.getSingletonObject().acquireSession(SelServer, mCommandResultController);
                }

                //Step1: simulate to view sub-items in UI
                for (String remotePath : remotePathList) {
                    QCL_FileItem tmpfileItem = SyncUtils.convertToNASFileItem(mContext, remotePath, server);
                    // isFolder is always true on this path, because only folder mode calls this
                    // method.
                    if (isFolder){
                        tmpfileItem.setTransferStatus(2);
                    }
                    mIOnListItemListener.onListSubThumbnailChanged(tmpfileItem);
                }

                //Step2: get folder recursive structure
                if (isOfflineFileExist){
                    mIsDoingCancelOfflineFiles = true;
                }else{
                    mIsDoingSetOfflineFiles = true;
                }
                for (String remotePath : remotePathList) {
                    if (SyncUtils.isDirectoryByPath(remotePath)) {
                        String targetPath = SyncUtils.formatDirNoEndSeparator(remotePath);
                        long ret = getNASFolderItemRecursive(tmpPathList, session, targetPath, targetPath);
                        if (ret == -1) {
                            // fall back to the sub-items already recorded in the offline database
                            QCL_OfflineFileInfoDatabaseManager dbManager = new QCL_OfflineFileInfoDatabaseManager(mContext);
                            Cursor c = null;
                            try {
                                // Each fallback path is from_path followed by file_name, read from
                                // every row under this folder.
                                c = dbManager.queryByStartWithFolder(SelServer.getUniqueID(), SelServer.getNASUid(), SelServer.getNasUserId(), remotePath);
                                if (c != null && c.moveToFirst()) {
                                    do {
                                        tmpPathList.add(c.getString(c.getColumnIndex("from_path")) + c.getString(c.getColumnIndex("file_name")));
                                    } while (c.moveToNext());
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }finally {
                                if (c != null) {
                                    c.close();
                                }
                                dbManager.close();
                            }
                        }

                        //Step3: insert folder item into DB
                        QCL_FileItem tmpfileItem = SyncUtils.convertToQCLFileItem(mContext, remotePath, server);
                        // When cancelling, the folder item is always returned. When setting, it is
                        // returned for any nonzero result, including the -1 database fallback.
                        if (isOfflineFileExist || ret != 0) {
                            tmpFileItemList.add(tmpfileItem);
                        }
                        if (!isOfflineFileExist){
                            // A result of 0 counts as an empty folder. The folder is shown with
                            // status 0, counted, left out of the returned list and the database,
                            // and its sub-item loop is skipped.
                            if (ret == 0){
                                tmpfileItem = SyncUtils.convertToNASFileItem(mContext, remotePath, server);
                                tmpfileItem.setTransferStatus(0);
                                mIOnListItemListener.onListSubThumbnailChanged(tmpfileItem);
                                mItemsWhichSubfolderIsEmpty++;
                                continue;
                            }else{
                                tmpfileItem.setTransferStatus(2);
                                SyncProcessHelper.getInstance(mContext).insertFileItemIntoDb(mContext, SelServer, tmpfileItem, TransferTaskParam.SyncType.OFFLINE_BROWSE, TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD);
                                //insert into SyncedView table
                                SyncProcessHelper.getInstance(mContext).insertFileItemToSyncedView(mContext, SelServer, tmpfileItem, TransferTaskParam.SyncType.OFFLINE_BROWSE);
                            }
                        }
                        //Step4: insert sub-items into DB
                        for (String subPath : tmpPathList) {
                            QCL_FileItem subItem = SyncUtils.convertToQCLFileItem(mContext, subPath, server);
                            tmpFileItemList.add(subItem);
                            if (CommonResource.isFolderType(subItem.getType())) {
                                tmpfileItem.setTransferStatus(2);
                                SyncProcessHelper.getInstance(mContext).insertFileItemIntoDb(mContext, SelServer, subItem, TransferTaskParam.SyncType.OFFLINE_BROWSE, TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD);
                                SyncProcessHelper.getInstance(mContext).insertFileItemToSyncedView(mContext, SelServer, subItem, TransferTaskParam.SyncType.OFFLINE_BROWSE);
                            }
                            String strPath = "";
                            if (SyncUtils.isStringNotEmpty(subItem.getDisplayPath())){
                                strPath = subItem.getDisplayPath();
                            }else{
                                strPath = subItem.getTargetPath() + subItem.getName();
                            }
                            mQBU_ProgressDialog.setDialogMessage(mContext.getString(R.string.str_extract_full_path) + ":\n" + strPath);
                        }
                    } else { // select file item
                        QCL_FileItem tmpfileItem = SyncUtils.convertToQCLFileItem(mContext, remotePath, server);
                        tmpFileItemList.add(tmpfileItem);
                        String strPath = "";
                        if (SyncUtils.isStringNotEmpty(tmpfileItem.getDisplayPath())){
                            strPath = tmpfileItem.getDisplayPath();
                        }else{
                            strPath = tmpfileItem.getTargetPath() + tmpfileItem.getName();
                        }
                        mQBU_ProgressDialog.setDialogMessage(mContext.getString(R.string.str_extract_full_path) + ":\n" + strPath);
                    }
                }
            }catch (Throwable e){
                tmpPathList.clear();
                if (mQBU_ProgressDialog != null)
                    mQBU_ProgressDialog.setDialogTerminated();
                // Clearing the field lets run() create a fresh cancel dialog afterwards instead of
                // reusing this terminated one.
                mQBU_ProgressDialog = null;
                if (remotePathList != null)
                    remotePathList.clear();
                return tmpFileItemList;
            }
            tmpPathList.clear();
            if (mQBU_ProgressDialog != null)
                mQBU_ProgressDialog.setDialogTerminated();
            mQBU_ProgressDialog = null;
            if (remotePathList != null)
                remotePathList.clear();
            return tmpFileItemList;
        }

        @Override
        public void run() {
            super.run();
            TransferManager instance = TransferManager.getInstance();
            long runningTaskCountDownload = 0;
            long runningTaskCountUpload = 0;
            try {
                // In folder mode the scan result replaces items, so the folder paths turn into
                // file items before the loop.
                if (isFolder){
                    items = prepareFolderListItem(SelServer, mRemotePathList);
                }
                int num = items.size();
                if (!isOfflineFileExist){
                    if (mItemsWhichSubfolderIsEmpty > 0){
                        DebugLog.log("171116 - mItemsWhichSubfolderIsEmpty is:" + mItemsWhichSubfolderIsEmpty);
                    }
                    mIsDoingSetOfflineFiles = true;
                    // Walks the list from the end, as the main loop below also does.
                    for (int i = num - 1; i >= 0; i--) {
                        QCL_FileItem Item = items.get(i);
                        String remotePath = Item.getTargetPath() + Item.getName();
                        //preload item information from cache or load it from server.
                        String tmpFullDestFolderPath= CommonResource.getDownloadDestFolderPath(mContext, Item.getTargetPath(), SelServer, true);
                        QCL_File tmpFile = new QCL_File(mContext, tmpFullDestFolderPath, Item.getName());
                        // Status 4 marks items whose local copy does not exist in the download
                        // folder.
                        if (!tmpFile.exists()){
                            Item.setTransferStatus(4);
                        }
                        if (CommonResource.isFolderType(Item.getType())) {
                            Item = SyncUtils.convertToNASFileItem(mContext, remotePath, SelServer);
                        } else {
                            // Only non-folder items are registered for pre-download, keyed by
                            // their hash code.
                            int mapHashCode = SystemConfig.getNasFileHashCode(Item);
                            SyncFileManager.getInstance(mContext).setPreDownloadItem(mapHashCode);
                        }
                    }
                    mIOnListItemListener.onListRefreshListDataSet();
                }else{
                    mIsDoingCancelOfflineFiles = true;
                    //save queue status
                    runningTaskCountDownload = instance.getRunningTransferTask(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD);
                    runningTaskCountUpload = instance.getRunningTransferTask(TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD);
                    OfflineThreadPoolShutdown();
                    FolderSyncManager.getInstance(mContext).stopProcessQsyncLog();
                    //stop queue status
                    TransferManager.getInstance().stopAllTask(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD);
                    TransferManager.getInstance().stopAllTask(TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD);
                    if (mQBU_ProgressDialog == null){
                        mQBU_ProgressDialog = new QBU_ProgressDialog(mContext);
                        // Unlike the scanning dialog, this dialog is created with the second flag
                        // false.
                        mQBU_ProgressDialog.setDialogParam(mContext.getString(R.string.cancel_offline_file), mContext.getString(R.string.str_preparing), true, false, true, 90102, android.R.drawable.ic_menu_close_clear_cancel, R.string.hide, null, 0, null, 0, null, null);
                        mQBU_ProgressDialog.show();
                    }
                    //hide FAB, make sure user cannot access FAB
                    if (mIOnListItemListener != null){
                        mIOnListItemListener.onRefreshFab(false);
                    }
                    try {
                        //wait for the thread pool to stop
                        Thread.sleep(3 * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }

                int progress = 0;
                // The loop ends early once interrupt() sets the cancel flag.
                for (int i = num - 1; i >= 0 && cancel == false; i--) {
                    QCL_FileItem Item = items.get(i);
                    CommonResource.isFolderType(Item.getType());
                    String remotePath = Item.getTargetPath() + Item.getName();

                    DebugLog.log("170531 - i:" + i + ", setOffline:" + isOfflineFileExist + ", remotePath:" + remotePath);
                    if (isOfflineFileExist){
                        String strPath = "";
                        if (SyncUtils.isStringNotEmpty(Item.getDisplayPath())){
                            strPath = Item.getDisplayPath();
                        }else{
                            strPath = Item.getTargetPath() + Item.getName();
                        }
                        // Progress is taken before the increment, so with num 4 the dialog shows
                        // 0, 25, 50 and 75. With num 0 the loop never runs, so there is no
                        // division.
                        long totalPer = Math.round(((double) progress / num)*100);
                        // The dialog is never null here, because the cancel branch above creates
                        // it when missing.
                        mQBU_ProgressDialog.setDialogProgress((int) totalPer);
                        mQBU_ProgressDialog.setDialogMessage(String.format(mContext.getString(R.string.canceling_offline_file), strPath));
                        progress++;
                    }
                    SyncFileManager.this.doOfflineBrowsing(isOfflineFileExist, "DoMultiOfflineThread", SelServer, Item.getTargetPath(), Item, false);
                }
            }finally {
                // The busy flag for the current mode is always cleared here, even after an
                // exception.
                if (isOfflineFileExist){
                    mIsDoingCancelOfflineFiles = false;
                    if (mQBU_ProgressDialog != null){
                        mQBU_ProgressDialog.setDialogTerminated();
                        mQBU_ProgressDialog = null;
                    }
                    DebugLog.log("170531 - runningDOWNLOAD:" + runningTaskCountDownload + ", runningUPLOAD:" + runningTaskCountUpload);
                    if (runningTaskCountDownload > 0){
                        instance.startAllTask(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD);
                    }
                    if (runningTaskCountUpload > 0){
                        instance.startAllTask(TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD);
                    }
                }else{
                    mIsDoingSetOfflineFiles = false;
                }
                if (mIOnListItemListener != null){
                    // After setting files offline the button is shown again. After cancelling it
                    // stays hidden.
                    mIOnListItemListener.onRefreshFab(!isOfflineFileExist);
                }
            }
            // This runs only when the try block completes normally. Any exception escapes after
            // the finally block, so the callback is not invoked.
            if (completeCallback != null) {
                completeCallback.onCompleted(mItemsWhichSubfolderIsEmpty);
            }
        }

        /**
         * Hashes server id, NAS uid, user id, target path and name joined together. A null server
         * adds nothing to the string.
         */
        private String getFileMd5(QCL_FileItem Item, QCL_Server SelServer) {
            String str = "";
            if (SelServer != null){
                str = SelServer.getNASUid() + SelServer.getNasUserId();
            }
            String newstr = Item.getServerUniqueId() + str + Item.getTargetPath() + Item.getName();
            return QCL_MD5.getMD5(newstr.getBytes());
        }

        /**
         * Also sets the cancel flag, which ends the main loop before its next item. An interrupt
         * during the three-second sleep ends the sleep early; the exception is only logged.
         */
        @Override
        public void interrupt() {
            super.interrupt();
            cancel = true;
        }

        @Override
        public boolean isInterrupted() {
            DebugLog.log("170531 - isInterrupted, setOffline:" + isOfflineFileExist);
            return cancel;
        }
    }
}
