package com.zendavel.qsync.transferstatus;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;
import androidx.annotation.Nullable;
import com.zendavel.qsync.R;
import com.zendavel.qsync.common.DynamicPermissionManager;
import com.zendavel.qsync.common.broadcastreceiver.BatteryMonitorReceiver;
import com.zendavel.qsync.common.broadcastreceiver.CameraEventReceiver;
import com.zendavel.qsync.common.broadcastreceiver.MediaContentObserver;
import com.zendavel.qsync.jsonTypeRef.qbox_get_sync_log;
import com.zendavel.qsync.nasfilelist.FolderSyncManager;
import com.zendavel.qsync.nasfilelist.INotifyToFragCallback;
import com.zendavel.qsync.nasfilelist.IOnListItemListener;
import com.zendavel.qsync.nasfilelist.OfflineRefreshManager;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.database.QCL_OfflineFileInfoDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.threadpool.QCL_ThreadPool;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import org.apache.commons.io.FilenameUtils;

public class SyncFileManager {

    /**
     * Pairs a FileObserver with the file item it watches; a new item always starts with watching
     * set to true.
     */
    private class FileObserverItem {
        boolean isWatching = false;
        boolean isFolderSync = false;
        FileObserver mSingleFileObserver;
        QCL_FileItem mFileItem;


        public FileObserverItem(FileObserver observer, QCL_FileItem item, boolean enableObsvFolder) {
            mSingleFileObserver = observer;
            mFileItem = item;
            isWatching = true;
            isFolderSync = enableObsvFolder;
        }

        /**
         * This returns the item's download destination path, not its remote path.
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

        public void setWatching(boolean watching) {
            isWatching = watching;
        }
    }

    public interface OnSetFolderSync {
        void onStopFinish(String remotePath, String folder, boolean result);
    }

    /**
     * Matches the initial value of mAutoSyncUpdateInterval, so auto sync is off until an interval
     * of 1 or more arrives.
     */
    public static final int AUTO_FILE_SYNC_OFF = -1;
    private static final int MESSAGE_MOVEFROM_CHECK_MOVETO = 8;
    private static final int MESSAGE_PREPARE_CREATE_FILE = 5;
    private static final int MESSAGE_PREPARE_CREATE_FOLDER = 4;
    private static final int MESSAGE_PREPARE_DELETE = 2;
    private static final int MESSAGE_PREPARE_DELETE_FOLDER = 3;
    private static final int MESSAGE_PREPARE_UPLOAD = 1;
    private static final int MESSAGE_SHOW_TOAST = 7;
    private static SyncFileManager sInstance;
    private Context mContext = null;
    private Hashtable<String, FileObserverItem> mObserverSet = null;
    private Hashtable<String, FileObserver> mObserverItemSet = null;
    private boolean mIsCharging = false;
    private BatteryMonitorReceiver mBatteryMonitorReceiver = null;
    private CameraEventReceiver mCameraEventReceiver = null;
    private MediaContentObserver mMediaContentObserver = null;
    @Nullable private QCL_Server mCurrentLoggedInServer = null;
    private int mAutoSyncUpdateInterval = -1;
    private boolean mIsDoingSetOfflineFiles = false;
    private boolean mIsDoingCancelOfflineFiles = false;
    private INotifyToFragCallback mNotifyToFragCallback = null;
    private boolean mIsCanRescanFolderSync = true;
    private FolderSyncTask mFolderSyncTaskThread = null;
    // Forwards list item events to every registered listener
    private IOnListItemListener mIOnListItemListener = new IOnListItemListener() {
        @Override
        public void onListSubThumbnailChanged(QCL_FileItem item) {
            for (IOnListItemListener listener : mIOnListItemListenerSet.values()) {
                if (listener != null) {
                    listener.onListSubThumbnailChanged(item);
                }
            }
        }

        @Override
        public void onItemProgress(QCL_FileItem item, int progress) {
            for (IOnListItemListener listener : mIOnListItemListenerSet.values()) {
                if (listener != null) {
                    listener.onItemProgress(item, progress);
                }
            }
        }

        @Override
        public void onListRefresh(boolean refresh) {
            for (IOnListItemListener listener : mIOnListItemListenerSet.values()) {
                if (listener != null) {
                    listener.onListRefresh(refresh);
                }
            }
        }

        @Override
        public void onListRefreshListDataSet() {
            for (IOnListItemListener listener : mIOnListItemListenerSet.values()) {
                if (listener != null) {
                    listener.onListRefreshListDataSet();
                }
            }
        }

        @Override
        public void onItemRemove(QCL_FileItem item) {
            for (IOnListItemListener listener : mIOnListItemListenerSet.values()) {
                if (listener != null) {
                    listener.onItemRemove(item);
                }
            }
        }

        @Override
        public void onRefreshFab(boolean refresh) {
            for (IOnListItemListener listener : mIOnListItemListenerSet.values()) {
                if (listener != null) {
                    listener.onRefreshFab(refresh);
                }
            }
        }
    };
    private HashMap<String, IOnListItemListener> mIOnListItemListenerSet = new HashMap<>();
    private OfflineRefreshManager mOfflineRefreshManager = null;
    private boolean mIsFolderSyncEnable = false;
    private boolean mIsDoingStopFolderSync = false;
    private String mFolderSyncPath = null;
    private String mFolderSyncServer = null;
    private Hashtable<String, TransferStatusDefineValue.ActionTodo> mSyncActionByNasSide = new Hashtable<>();
    private String mEventMoveFromPath = null;
    private HashSet<String> mEventMoveFromSet = new HashSet<>();
    private String mEventMoveFromDir = null;
    private boolean mIsRemoteFolderSyncFolderMiss = false;
    private boolean mIsSyncFileManualFromExternalSD = false;
    private boolean mIsHandlingDelete = false;
    private OnSetFolderSync mISetStartFolderSync = null;
    private volatile HashSet<String> mDisableFileObserverSet = new HashSet<>();
    private DoMultiOfflineThread mDoMultiOfflineThread = null;
    private Thread mPrepareFileObserverThread = null;
    private QCL_ThreadPool mOfflineThreadPool = null;
    private HashSet<Integer> mPreDownloadItemSet = new HashSet<>();
    private Runnable mGetOfflineFileInfoFromDBTask = new Runnable() {
        @Override
        public void run() {
            // Without storage permission nothing is compared or monitored, because the task
            // returns before both the folder compare and the database scan.
            if (!DynamicPermissionManager.getInstance().hasStoragePermission(mContext)) {
                DebugLog.log("[SYNC] - Does not has storage permission@mGetOfflineFileInfoFromDBTask");
                return;
            }

            // The compare runs only with folder sync on and a sync path set; the offline database
            // scan further down runs in either case.
            if (mIsFolderSyncEnable && SyncUtils.isStringNotEmpty(mFolderSyncPath)) {
                DetectFileChange.getInstance(mContext).doCompare(DetectFileChange.CompareType.BY_TIME_AND_SIZE, mFolderSyncPath, "/.sync", "", new DetectFileChange.IDetectFileChangeListener() {
                    @Override
                    public void onFileUpload(Set<String> file, Hashtable<String, String> folderA) {

                    }

                    @Override
                    public void onFileAdded(Set<String> file, Hashtable<String, String> folderA) {
                        Iterator<String> iter_keys = file.iterator();
                        String key;
                        QBW_ServerController serverCtrl = new QBW_ServerController(mContext);
                        QCL_Server server = serverCtrl.getMonitorServer(mFolderSyncServer, TransferTaskParam.SyncType.FOLDER_SYNC.ordinal());

                        ArrayList<qbox_get_sync_log.Data> data = new ArrayList<>();
                        qbox_get_sync_log.Data sync_data;

                        QCL_OfflineFileInfoDatabaseManager dbManager = new QCL_OfflineFileInfoDatabaseManager(mContext);
                        SQLiteDatabase sqlLite = dbManager.getReadableDatabase();

                        while (iter_keys.hasNext()) {
                            key = iter_keys.next();
                            if (getSkipFileFilter(key)) {
                                continue;
                            }

                            DebugLog.log("DetectFileChange, onFileAdded: " + key);

                            //Check with local database, skip files that are already recorded
                            boolean isDir = SyncUtils.isDirectoryByPath(key);
                            String pathWithoutSync = SyncUtils.getFolderSyncNasFolderDir(key, mFolderSyncPath);
                            // The relative path is split for the lookup. "/a/b/c.txt" gives the
                            // directory "/a/b/" and the name "c.txt".
                            String pathDir = FilenameUtils.getFullPath(pathWithoutSync);
                            String fileName = FilenameUtils.getName(pathWithoutSync);
                            boolean isFileExistOnDB = SyncProcessHelper.getInstance(mContext).queryOfflineFileExist(sqlLite, mFolderSyncServer, server.getNASUid(), server.getNasUserId(), pathDir, fileName);
                            if (isFileExistOnDB) {
                                DebugLog.log(String.format("180925 - File %s exist on DB, do not add to log - (%d)", key, 1));
                                continue;
                            }

                            sync_data = new qbox_get_sync_log.Data(isDir, 14, "", pathWithoutSync, key, TransferTaskParam.SyncType.FOLDER_SYNC);
                            data.add(sync_data);
                        }

                        // The readable database is used only for the lookups above and is closed
                        // before the batch is written through FolderSyncManager.
                        dbManager.close();

                        FolderSyncManager foldersyncManager = FolderSyncManager.getInstance(mContext);
                        // The whole batch goes in one call, and it is sent even when every entry
                        // was skipped and the list is empty.
                        foldersyncManager.insertEventLogToDb("GetOfflineFileAdded", data, mFolderSyncServer);
                    }

                    @Override
                    public void onFileModified(Set<String> file2, Hashtable<String, String> set2, Hashtable<String, String> folderB) {
                        Iterator<String> iter_keys = file2.iterator();
                        String key;
                        QBW_ServerController serverCtrl = new QBW_ServerController(mContext);
                        QCL_Server server = serverCtrl.getMonitorServer(mFolderSyncServer, TransferTaskParam.SyncType.FOLDER_SYNC.ordinal());

                        while (iter_keys.hasNext()) {
                            key = iter_keys.next();
                            if (getSkipFileFilter(key)) {
                                continue;
                            }
                            boolean isDir = SyncUtils.isDirectoryByPath(key);
                            String pathWithoutSync = SyncUtils.getFolderSyncNasFolderDir(key, mFolderSyncPath);
                            QCL_FileItem fileItem = SyncUtils.genBasicFileItem(true, server, mContext, null, isDir, pathWithoutSync, key, "");
                            // Each modified entry is handled as soon as it is found, unlike added
                            // and deleted entries, which are collected into one batch.
                            onHandleModifyEvent(isDir, mFolderSyncServer, fileItem, TransferTaskParam.SyncType.FOLDER_SYNC);
                        }
                    }

                    @Override
                    public void onFileIdentical(Set<String> set, Hashtable<String, String> set1, Hashtable<String, String> set2, Hashtable<String, String> folderA, Hashtable<String, String> folderB) {

                    }

                    @Override
                    public void onFileDeleted(Set<String> file1, Hashtable<String, String> folderB) {
                        Iterator<String> iter_keys = file1.iterator();
                        String key;
                        ArrayList<qbox_get_sync_log.Data> data = new ArrayList<>();

                        while (iter_keys.hasNext()) {
                            key = iter_keys.next();
                            if (getSkipFileFilter(key)) {
                                continue;
                            }

                            //Skip files that still exist locally
                            QCL_File file = new QCL_File(mContext, key);
                            if (file.exists()) {
                                DebugLog.log(String.format("File %s still exist, do not add to delete log - (%d)", key, 1));
                                continue;
                            }

                            DebugLog.log("DetectFileChange, onFileDeleted: " + key);

                            boolean isDir = SyncUtils.isDirectoryByPath(key);
                            qbox_get_sync_log.Data sync_data = new qbox_get_sync_log.Data(isDir, 10, "", "", key, TransferTaskParam.SyncType.FOLDER_SYNC);
                            data.add(sync_data);
                        }

                        FolderSyncManager foldersyncManager = FolderSyncManager.getInstance(mContext);
                        foldersyncManager.insertEventLogToDb("GetOfflineFileDeleted", data, mFolderSyncServer);
                    }
                });
            }

            QCL_OfflineFileInfoDatabaseManager dbMgr = new QCL_OfflineFileInfoDatabaseManager(mContext);
            Cursor c = null;
            try {
                c = dbMgr.queryAll();
                if (c != null && c.moveToFirst()) {
                    do {
                        String tmpServerUniqueId = c.getString(c.getColumnIndex("server_unique_id"));
                        String tmpFileName = c.getString(c.getColumnIndex("file_name"));
                        String tmpFormatName = "";
                        // The extension is taken only when a dot is neither the first nor the last
                        // character. "Photo.JPG" gives "jpg", while ".nomedia" and "archive." both
                        // give "".
                        int last_dot_index = tmpFileName.lastIndexOf('.');
                        if (last_dot_index > 0 && last_dot_index < (tmpFileName.length() - 1)) {
                            last_dot_index += 1;
                            tmpFormatName = tmpFileName.substring(last_dot_index).toLowerCase();
                        }

                        String tmpDstFilePath = c.getString(c.getColumnIndex("from_path"));
                        String tmpDownloadDestPath = c.getString(c.getColumnIndex("to_path"));
                        String tmpDisplayPath = c.getString(c.getColumnIndex("display_path"));
                        String tmpContentType = c.getString(c.getColumnIndex("content_type"));
                        String tmpInsertTime = c.getString(c.getColumnIndex("insert_time"));
                        String tmpLastModifyTime = c.getString(c.getColumnIndex("modify_time"));
                        String tmpCompleteTime = c.getString(c.getColumnIndex("complete_time"));
                        String tmpLocalFileLastModifyTime = c.getString(c.getColumnIndex("local_file_last_modify_time"));
                        String tmpFileSize = c.getString(c.getColumnIndex("file_size"));
                        int syncType = c.getInt(c.getColumnIndex("folder_sync_type"));
                        QCL_FileItem item = new QCL_FileItem(tmpFileName,
                                tmpFormatName,
                                "",
                                tmpDownloadDestPath,
                                tmpDownloadDestPath,
                                tmpLastModifyTime,
                                false,
                                "",
                                "",
                                "",
                                "",
                                "",
                                tmpFileSize,
                                null);
                        // task_status is stored as text and parsed here; a non-numeric value
                        // throws, the catch below ends the whole scan, and later rows are not
                        // monitored.
                        item.setTransferStatus(Integer.parseInt(c.getString(c.getColumnIndex("task_status"))));
                        item.setTargetPathAndDisplayPath(tmpDstFilePath, tmpDisplayPath);
                        item.setDownloadDestPath(tmpDownloadDestPath);
                        item.setLocalFile(true);
                        item.setType(tmpContentType);
                        item.setInsertTime(tmpInsertTime);
                        item.setCompleteTime(tmpCompleteTime);
                        item.setLocalLastModifyTime(tmpLocalFileLastModifyTime);
                        item.setServerUniqueId(tmpServerUniqueId);
                        boolean isValidFile = true;
                        // Folder-sync rows are monitored only while the local file still exists;
                        // rows of other sync types are monitored regardless of the file system.
                        if (syncType == TransferTaskParam.SyncType.FOLDER_SYNC.ordinal()) {
                            File file = new File(item.getPath());
                            isValidFile = file.exists();
                        }
                        if (isValidFile) {
                            StartMonitorFile(item, (syncType == TransferTaskParam.SyncType.FOLDER_SYNC.ordinal()));
                        }
                    } while (c.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null) {
                    c.close();
                }
                dbMgr.close();
            }

        }
    };
    /**
     * Only clears mIsHandlingDelete; the delay before it runs is set by whoever posts it.
     */
    private Runnable mReSetHandlingDelete = new Runnable() {
        @Override
        public void run() {
            mIsHandlingDelete = false;
        }
    };


    /**
     * The stop result is ignored. Folder sync is always re-enabled for the same folder, on the
     * server that getMonitorServer finds for remotePath.
     */
    private final OnSetFolderSync mOnResetFolderSync = new OnSetFolderSync() {
        @Override
        public void onStopFinish(String remotePath, String folder, boolean result) {
            QBW_ServerController serverCtrl = new QBW_ServerController(mContext);
            QCL_Server server = serverCtrl.getMonitorServer(remotePath, TransferTaskParam.SyncType.FOLDER_SYNC.ordinal());
            QBW_SessionManager sessionManager = QBW_SessionManager.acquireSingletonObject();
            // The session is acquired again here and not reused, so the re-enable runs against a
            // session for the server that was just looked up.
            QCL_Session session = sessionManager.acquireSession(server, true, new QBW_CommandResultController());
            enableFolderSync(mContext, session, folder);
        }
    };

    /**
     * The stop result is ignored here too, and the completion toast is shown whether or not the
     * stop succeeded.
     */
    private final OnSetFolderSync mOnRemoveLocalFolderSyncFolder = new OnSetFolderSync() {
        @Override
        public void onStopFinish(String remotePath, String folder, boolean result) {
            //Handle UI
            final Handler handlerForToast = new Handler(mContext.getMainLooper());
            handlerForToast.post(new Runnable() {
                @Override
                public void run() {
                    // A toast failure is only printed, so it cannot propagate back into the caller
                    // that finished the stop.
                    try {
                        Toast.makeText(mContext,
                                mContext.getString(R.string.setup_is_complete),
                                Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };

    public Handler.Callback mAutoSyncUpdateCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            int event = msg.what;
            int arg1 = msg.arg1;
            boolean isAutoSync = false;
            switch (event) {
                case 325058833:
                    // This arg1 value only triggers one immediate update and a toast; it breaks
                    // before the assignment below, so mAutoSyncUpdateInterval keeps its previous
                    // value.
                    if (arg1 == 65244) {
                        //Test function for auto update
                        AutoUpdateOfflineFileFromNasFile();
                        Toast.makeText(mContext, "AutoUpdateOfflineFile", Toast.LENGTH_LONG).show();
                        break;
                    }
                    // Any interval below 1, including 0, is stored as AUTO_FILE_SYNC_OFF (-1), so
                    // a zero or negative value always turns auto sync off instead of scheduling a
                    // zero-length interval.
                    if (arg1 < 1) {
                        arg1 = AUTO_FILE_SYNC_OFF;
                    }
                    // The log below reports this value in milliseconds; the update runs
                    // immediately only when isEnableAutoSync() agrees, which may also depend on
                    // mIsCharging.
                    mAutoSyncUpdateInterval = arg1;
                    isAutoSync = isEnableAutoSync();
                    if (isAutoSync) {
                        AutoUpdateOfflineFileFromNasFile();
                    }
                    DebugLog.log("[SYNC] - Auto offline sync after " + mAutoSyncUpdateInterval + "(ms), isEnableAutoSync:" + isAutoSync + ", IsCharging:" + mIsCharging);
                    break;
                // Stops any offline refresh that is running; when none was created, the message
                // does nothing.
                case 325058834:
                    if (mOfflineRefreshManager != null) {
                        mOfflineRefreshManager.interrupt();
                    }
                    break;
                default:
                    break;
            }
            // Returning false leaves the message unconsumed, so a Handler built with this callback
            // still runs its own handleMessage afterwards.
            return false;
        }
    };

}
