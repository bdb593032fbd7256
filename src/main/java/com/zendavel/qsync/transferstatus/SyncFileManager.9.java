package com.zendavel.qsync.transferstatus;
import android.content.Context;
import android.os.FileObserver;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.nasfilelist.OfflineRefreshManager;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.sdcard.QCL_FileUtils;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;
import java.util.Hashtable;

import org.apache.commons.io.FileExistsException;
import org.apache.commons.io.FilenameUtils;

public class SyncFileManager {

    private Context mContext = null;
    /**
     * The key is the target path, as used by replaceObserverFileItem.
     */
    private Hashtable<String, FileObserverItem> mObserverSet = null;
    @Nullable
    private QCL_Server mCurrentLoggedInServer = null;
    private int mAutoSyncUpdateInterval = -1;
    private OfflineRefreshManager mOfflineRefreshManager = null;
    private boolean mIsRemoteFolderSyncFolderMiss = false;
    /**
     * This holds formatted folder paths whose observer events are suppressed, matched by prefix.
     */
    private volatile HashSet<String> mDisableFileObserverSet = new HashSet<>();

    /**
     * Walks upward from the item's folder and records each ancestor as an offline-browse folder in
     * the database and the synced view. It stops at the root, at a missing or empty local folder,
     * or when the first folder holds more than one entry. It works on a copy, so the caller's item
     * is left unchanged.
     */
    public void setParentFolderEnableOffline(@NonNull QCL_FileItem fileItem, QCL_Server currentLoggedInServer) {
        QCL_FileItem folderFileItem = new QCL_FileItem(fileItem);
        boolean isTheFirst = true;
        while (true) {
            QCL_File qclFolder;
            String p;
            if(CommonResource.isFolderType(folderFileItem.getType())){
                folderFileItem.setDownloadDestPath(SyncUtils.getParentFolderDir(folderFileItem.getDownloadDestPath()));
                folderFileItem.setTargetPath(SyncUtils.getParentFolderDir(folderFileItem.getTargetPath()));
                qclFolder = new QCL_File(mContext, folderFileItem.getDownloadDestPath());  // parent path
                p = folderFileItem.getTargetPath();
            }else{
                qclFolder = new QCL_File(mContext, folderFileItem.getDownloadDestPath());  // parent path
                p = folderFileItem.getTargetPath();
            }

            if (SyncUtils.isAtRootFolder(folderFileItem.getTargetPath()) || !qclFolder.exists()) {
                return;
            }

            // the first folder must hold exactly one child, the following ones only need to be non-empty
            String[] children = qclFolder.list();
            if (children == null || children.length == 0 || (isTheFirst && children.length != 1)) {
                return;
            }



            // The copy is reset to a bare folder entry with an empty name, size 0 and status 0, so
            // the stored row describes the directory itself.
            folderFileItem.setName("");
            folderFileItem.setExtention("");
            folderFileItem.setSize("0");
            folderFileItem.setType("Folder");
            folderFileItem.setTransferStatus(0);

            //insert to db
            SyncProcessHelper.getInstance(mContext).insertFileItemIntoDb(mContext, currentLoggedInServer, folderFileItem, TransferTaskParam.SyncType.OFFLINE_BROWSE, TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD, 2);
            //insert to view
            SyncProcessHelper.getInstance(mContext).insertFileItemToSyncedView(mContext, currentLoggedInServer, folderFileItem, TransferTaskParam.SyncType.OFFLINE_BROWSE);

            if(!CommonResource.isFolderType(folderFileItem.getType())){
                folderFileItem.setDownloadDestPath(SyncUtils.getParentFolderDir(folderFileItem.getDownloadDestPath()));
                folderFileItem.setTargetPath(SyncUtils.getParentFolderDir(folderFileItem.getTargetPath()));
            }

            // p was read before the path moved up a level, so an empty target path ends the walk
            // after its folder has been recorded.
            if (p != null && p.length() > 0) {
                isTheFirst = false;
            }else {
                break;
            }

        }
    }

    private void AutoUpdateOfflineFileFromNasFile() {
        if (!SyncUtils.isNetworkAvailableWithSetting(mContext)) {
            DebugLog.log("[SYNC] - AutoUpdateOfflineFileFromNasFile, network is not available");
            return;
        }
        String destPath = CommonResource.getOfflineFileDestFolder(mContext, mCurrentLoggedInServer);
        // Any running refresh is interrupted and dropped before a new one starts, so this field
        // refers to at most one thread.
        if (mOfflineRefreshManager != null) {
            mOfflineRefreshManager.interrupt();
            mOfflineRefreshManager = null;
        }
        mOfflineRefreshManager = new OfflineRefreshManager(mContext, false, false, destPath, null, false, mCurrentLoggedInServer, true, true, true, mIOnListItemListener, null, null);
        mOfflineRefreshManager.setName("OfflineRefreshManager@Auto");
        mOfflineRefreshManager.start();
    }

    public final void setAutoSyncUpdateInterval(int switchValue) {
        // This value starts a one-off refresh and shows a toast instead of setting an interval.
        if (switchValue == 65244) {
            AutoUpdateOfflineFileFromNasFile();
            Toast.makeText(mContext, "AutoUpdateOfflineFile", Toast.LENGTH_LONG).show();
        } else {
            int interval = switchValue;
            // Zero and negative intervals are stored as -1.
            if (interval < 1) {
                interval = -1;
            }
            mAutoSyncUpdateInterval = interval;
            TransferManager.getInstance().startAutoUpdateOnCharging(mAutoSyncUpdateInterval, mAutoSyncUpdateCallback);
        }
    }

    //for sync mode remote folder path miss.
    public void setRemoteFolderSyncFolderMiss(boolean isRemoteFolderSyncFolderMiss) {
        mIsRemoteFolderSyncFolderMiss = isRemoteFolderSyncFolderMiss;
    }

    /**
     * Only swaps the item of an observer that already exists. Unknown paths are ignored and no
     * observer is created.
     */
    private void replaceObserverFileItem(String targetPath, QCL_FileItem fileItem) {
        FileObserverItem fileObserverItem = mObserverSet.get(targetPath);
        if(fileObserverItem != null){
            fileObserverItem.mFileItem = fileItem;
        }
    }

    /**
     * Pairs an observer with its item. getPathDir and getPathFileName read the current item, so
     * replaceObserverFileItem changes what they return.
     */
    private class FileObserverItem {
        FileObserver mSingleFileObserver;
        QCL_FileItem mFileItem;
        boolean isWatching = false;
        boolean isFolderSync = false;

        public FileObserverItem(FileObserver fileObserver, QCL_FileItem fileItem, boolean isFolderSync) {
            this.mSingleFileObserver = fileObserver;
            this.mFileItem = fileItem;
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
            return isWatching;
        }

        public void setWatching(boolean watching) {
            isWatching = watching;
        }
    }

    @Deprecated
    public boolean notTriggerEventMoveFile(String oldPath, String newPath) {
        DebugLog.log("notTriggerEventMove, path:"+newPath);
        boolean result = true;
        QCL_File src = new QCL_File(mContext, oldPath);
        QCL_File dest = new QCL_File(mContext, newPath);
        try {
            QCL_FileUtils.moveFile(src, dest);
        } catch (FileNotFoundException e) {
            removeFormattedPathToSyncActionByNasSide(false, oldPath);
            removeFormattedPathToSyncActionByNasSide(false, newPath);
            result = false;
        } catch (FileExistsException e) {
            DebugLog.log(e);
            if(src.length() == dest.length() && src.lastModified() ==  dest.lastModified()) {
                notTriggerEventDelete(oldPath, false);
            }else {
                if (notTriggerEventDelete(newPath, false)) {
                    notTriggerEventMoveFile(oldPath, newPath);
                }
            }
        } catch (IOException e) {
            DebugLog.log(e);
            removeFormattedPathToSyncActionByNasSide(false, oldPath);
            removeFormattedPathToSyncActionByNasSide(false, newPath);
            result = false;
        }
        return result;
    }

    /**
     * Moves a file or folder without the local observers reporting it as a user change. The
     * affected paths and their enclosing folders are stopped and disabled first, then restarted
     * and re-enabled in finally, whatever the outcome.
     */
    public boolean notTriggerEventMove(String oldPath, String newPath, boolean isFolder) {
        // Folder paths go through formatDir so they match the keys kept in
        // mDisableFileObserverSet.
        if(isFolder){
            oldPath = SyncUtils.formatDir(oldPath);
            newPath = SyncUtils.formatDir(newPath);
        }

        boolean result = true;
        String newFullPath = FilenameUtils.getFullPath(newPath);
        String oldFullPath = FilenameUtils.getFullPath(oldPath);
        // getFullPath keeps the trailing separator, so "/a/b/c.txt" gives "/a/b/". When old and
        // new share that folder, a single disable covers both.
        boolean isSameFullpath = newFullPath.equals(oldFullPath);

        String newParentPath = SyncUtils.getParentFolderDir(newPath);
        String oldParentPath = SyncUtils.getParentFolderDir(oldPath);
        boolean isSameParentPath = newParentPath.equals(oldParentPath);

        DebugLog.log("notTriggerEventMove, path:"+newPath);

        QCL_File src = new QCL_File(mContext, oldPath);
        QCL_File dest = new QCL_File(mContext, newPath);

        QCL_FileItem newQclFileItem = QCL_FileItem.newFileItem(isFolder, newPath, ""); // new path
        QCL_FileItem oldQclFileItem = QCL_FileItem.newFileItem(isFolder, oldPath, ""); // old path

        QCL_FileItem fullNewQclFileItem = QCL_FileItem.newFileItem(true, newFullPath, ""); // new fullpath
        QCL_FileItem fullOldQclFileItem = QCL_FileItem.newFileItem(true, oldFullPath, ""); // old fullpath

        QCL_FileItem parentNewQclFileItem = QCL_FileItem.newFileItem(true, newParentPath, ""); // new parent path
        QCL_FileItem parentOldQclFileItem = QCL_FileItem.newFileItem(true, oldParentPath, ""); // old parent path

        try {

            StopMonitorCurrentPath(newQclFileItem);
            StopMonitorCurrentPath(oldQclFileItem);

            if (isFolder) {
                if (isSameParentPath) {
                    disableFileObserverByFolder(parentNewQclFileItem.getDownloadDestPath());
                    StopMonitorCurrentPath(parentNewQclFileItem);
                } else {
                    disableFileObserverByFolder(parentNewQclFileItem.getDownloadDestPath());
                    disableFileObserverByFolder(parentOldQclFileItem.getDownloadDestPath());
                    StopMonitorCurrentPath(parentNewQclFileItem);
                    StopMonitorCurrentPath(parentOldQclFileItem);
                }

                StopMonitorDirectory(oldPath, false);
                StopMonitorDirectory(newPath, false);
                DebugLog.log("SyncFileManager, notTriggerEventMove folder, oldP:" + oldPath + ", newP:" + newPath);
                QCL_FileUtils.moveDirectory(src, dest);
            } else {
                if (isSameFullpath) {
                    disableFileObserverByFolder(fullNewQclFileItem.getDownloadDestPath());
                    StopMonitorCurrentPath(fullNewQclFileItem);
                } else {
                    disableFileObserverByFolder(fullNewQclFileItem.getDownloadDestPath());
                    disableFileObserverByFolder(fullOldQclFileItem.getDownloadDestPath());
                    StopMonitorCurrentPath(fullNewQclFileItem);
                    StopMonitorCurrentPath(fullOldQclFileItem);
                }
                DebugLog.log("SyncFileManager, notTriggerEventMove file, oldP:" + oldPath + ", newP:" + newPath);
                QCL_FileUtils.moveFile(src, dest);
            }

        } catch (FileNotFoundException e) {

            result = false;

        } catch (FileExistsException e) {

            DebugLog.log(e);
            // An equal size and modification time means the destination already holds this
            // content, so only the source is deleted. Otherwise the destination is deleted and the
            // move is retried, recursing again for as long as that delete succeeds.
            if (src.length() == dest.length() && src.lastModified() == dest.lastModified()) {
                notTriggerEventDelete(oldPath, isFolder);
            } else {
                if (notTriggerEventDelete(newPath, isFolder)) {
                    notTriggerEventMove(oldPath, newPath, isFolder);
                }
            }

        } catch (IOException e) {
            DebugLog.log(e);

            // wait until the source is gone, removing it once it is empty
            boolean isSuccess = false;
            // This polls up to 100 times with a 100 ms sleep, about 10 seconds in all. The result
            // is true only if the source disappears within that time. An interrupt is only
            // printed, and polling goes on.
            int count = 100;
            do {
                if (!src.exists()) {
                    isSuccess = true;
                    break;
                } else {
                    File[] files = src.listFiles();
                    DebugLog.log("SyncFileManager, *** src path:" + src.getPath() + ", items:" + (files == null ? 0 : files.length) + ", count:" + count);
                    if(files == null || src.listFiles().length == 0){
                        DebugLog.log("SyncFileManager, delete result: " + src.delete());
                    }
                }

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }

            } while (--count > 0);

            result = isSuccess;

        } finally {
            // Each stop and disable above is undone here in the same pairs, so an exception never
            // leaves observers switched off. For folders, only the new directory is monitored
            // again.
            StartMonitorFile(newQclFileItem, true);
            StartMonitorFile(oldQclFileItem, true);

            if (isFolder){
                if(isSameParentPath) {
                    enableFileObserverByFolder(parentNewQclFileItem.getDownloadDestPath());
                    StartMonitorFile(parentNewQclFileItem, true);
                }else {
                    enableFileObserverByFolder(parentNewQclFileItem.getDownloadDestPath());
                    enableFileObserverByFolder(parentOldQclFileItem.getDownloadDestPath());
                    StartMonitorFile(parentNewQclFileItem, true);
                    StartMonitorFile(parentOldQclFileItem, true);
                }
                StartMonitorDirectory(newPath);
            }else {
                if(isSameFullpath) {
                    enableFileObserverByFolder(fullNewQclFileItem.getDownloadDestPath());
                    StartMonitorFile(fullNewQclFileItem, true);
                }else {
                    enableFileObserverByFolder(fullNewQclFileItem.getDownloadDestPath());
                    enableFileObserverByFolder(fullOldQclFileItem.getDownloadDestPath());
                    StartMonitorFile(fullNewQclFileItem, true);
                    StartMonitorFile(fullOldQclFileItem, true);
                }
            }

        }

        return result;
    }

    /**
     * Copies without reporting events. Parent folders are stopped but not added to the disable
     * set. Both old and new paths are monitored again afterwards because the source stays in
     * place.
     */
    public boolean notTriggerEventCopy(String oldPath, String newPath, boolean isFolder) {

        if (isFolder) {
            oldPath = SyncUtils.formatDir(oldPath);
            newPath = SyncUtils.formatDir(newPath);
        }
        boolean result = true;
        QCL_File src = new QCL_File(mContext, oldPath);
        QCL_File dest = new QCL_File(mContext, newPath);
        QCL_FileItem newQclFileItem = QCL_FileItem.newFileItem(isFolder, newPath, ""); // new path
        QCL_FileItem oldQclFileItem = QCL_FileItem.newFileItem(isFolder, oldPath, ""); // old path

        String parentNewPath = SyncUtils.getParentFolderDir(newPath);
        String parentOldPath = SyncUtils.getParentFolderDir(oldPath);

        QCL_FileItem parentNewQclFileItem = QCL_FileItem.newFileItem(true, parentNewPath, ""); // new parent path
        QCL_FileItem parentOldQclFileItem = QCL_FileItem.newFileItem(true, parentOldPath, ""); // old parent path

        QCL_FileItem fullNewQclFileItem = QCL_FileItem.newFileItem(true, FilenameUtils.getFullPath(newPath), ""); // full new path
        QCL_FileItem fullOldQclFileItem = QCL_FileItem.newFileItem(true, FilenameUtils.getFullPath(oldPath), ""); // full old path

        try {

            StopMonitorCurrentPath(newQclFileItem);
            StopMonitorCurrentPath(oldQclFileItem);

            if (isFolder) {
                StopMonitorCurrentPath(parentNewQclFileItem);
                StopMonitorCurrentPath(parentOldQclFileItem);
                StopMonitorDirectory(oldPath, false);
                StopMonitorDirectory(newPath, false);
                QCL_FileUtils.copyDirectory(src, dest);
            } else {
                StopMonitorCurrentPath(fullNewQclFileItem);
                StopMonitorCurrentPath(fullOldQclFileItem);
                QCL_FileUtils.copyFile(src, dest);
            }

        } catch (IOException e) {
            e.printStackTrace();
            // On failure only the destination's sync action is cleared.
            removeFormattedPathToSyncActionByNasSide(isFolder, newPath);
            result = false;
        } finally {
            StartMonitorFile(newQclFileItem, true);
            StartMonitorFile(oldQclFileItem, true);
            if (isFolder) {
                StartMonitorFile(parentNewQclFileItem, true);
                StartMonitorFile(parentOldQclFileItem, true);
                StartMonitorDirectory(oldPath);
                StartMonitorDirectory(newPath);
            } else {
                StartMonitorFile(fullNewQclFileItem, true);
                StartMonitorFile(fullOldQclFileItem, true);
            }
        }
        return result;
    }


    /**
     * MKDIR_AT_LOCAL is recorded before the directory is created and removed again if creation
     * fails. A path that already exists counts as success.
     */
    public boolean notTriggerEventCreate(String path, boolean isFolder) {
        boolean result = true;
        setFormattedPathToSyncActionByNasSide(isFolder, path, TransferStatusDefineValue.ActionTodo.MKDIR_AT_LOCAL);
        QCL_File mf = new QCL_File(mContext, path);
        if (!mf.exists()) {
            try {
                QCL_FileUtils.forceMkdir(mf);
            } catch (IOException e) {
                e.printStackTrace();
                removeFormattedPathToSyncActionByNasSide(isFolder, path);
                result = false;
            }
        }
        return result;
    }

    /**
     * A path that does not exist returns true without stopping any monitor. A
     * FileNotFoundException during deletion also counts as success.
     */
    public boolean notTriggerEventDelete(String path, boolean isFolder) {

        QCL_File f = new QCL_File(mContext, path);
        boolean result = true;
        if (f.exists()) {
            // target path
            QCL_FileItem fileItem = QCL_FileItem.newFileItem(isFolder, path, "");
            // full path, if file.
            QCL_FileItem fullPathFileItem = QCL_FileItem.newFileItem(true, FilenameUtils.getFullPath(path), "");
            // parent path, if folder
            QCL_FileItem parentPathFileItem = QCL_FileItem.newFileItem(true, SyncUtils.getParentFolderDir(path), "");

            try {

                StopMonitorCurrentPath(fileItem);
                if (isFolder) {
                    disableFileObserverByFolder(parentPathFileItem.getDownloadDestPath());
                    StopMonitorCurrentPath(parentPathFileItem);
                    StopMonitorDirectory(path, false);
                } else {
                    disableFileObserverByFolder(fullPathFileItem.getDownloadDestPath());
                    StopMonitorCurrentPath(fullPathFileItem);
                }

                QCL_FileUtils.forceDelete(f);

            } catch (FileNotFoundException e) {

                // The target vanishing before or during deletion is treated as deleted.
                result = true;
                DebugLog.log(e);

            } catch (IOException e) {
                DebugLog.log(e);
                result = false;
            } finally {
                StartMonitorFile(fileItem, true);
                if (isFolder) {
                    enableFileObserverByFolder(parentPathFileItem.getDownloadDestPath());
                    StartMonitorFile(parentPathFileItem, true);
                    StartMonitorDirectory(path);
                } else {
                    enableFileObserverByFolder(fullPathFileItem.getDownloadDestPath());
                    StartMonitorFile(fullPathFileItem, true);
                }
            }
        }

        return result;
    }

    /**
     * Keys are normalised with formatDir so the prefix check in isDisableFileObserverByFolder
     * compares paths in the same form.
     */
    private void disableFileObserverByFolder(String targetPath) {
        targetPath = SyncUtils.formatDir(targetPath);
        mDisableFileObserverSet.add(targetPath);
    }

    private void enableFileObserverByFolder(String targetPath) {
        targetPath = SyncUtils.formatDir(targetPath);
        mDisableFileObserverSet.remove(targetPath);
    }

    /**
     * This is a prefix match, so disabling a folder also disables everything below it. For
     * example, a disabled "/sd/A/" matches "/sd/A/b/c.txt".
     */
    private boolean isDisableFileObserverByFolder(String targetPath) {
        boolean isDisable = false;
        targetPath = SyncUtils.formatDir(targetPath);

        for (String disableFileObserverFolderTargetPath : mDisableFileObserverSet) {
            if (targetPath.startsWith(disableFileObserverFolderTargetPath)) {
                isDisable = true;
                break;
            }
        }

        return isDisable;
    }

}
