/*
 * Keeps a local sync folder and offline-browsed NAS files in step with a NAS by watching the
 * device file system and turning changes into sync-log entries or queued transfer tasks. One
 * shared instance holds the state: watch entries keyed by full path, one FileObserver per
 * directory, folder-sync settings loaded from shared preferences, and a table of actions that sync
 * itself is about to perform on local paths, so their file events can be told apart from user
 * changes. Observer callbacks post delayed messages to a handler, which calls the create, modify
 * and delete handlers; these compare with the offline-file table and write events through
 * FolderSyncManager. Request methods build QCL_FileItem objects and queue them with
 * TransferManager, task methods carry out moves, renames, deletes and folder creation and update
 * the offline and synced-view tables, and background threads start, stop and rescan folder sync or
 * set and cancel offline files in bulk.
 */
package com.zendavel.qsync.transferstatus;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zendavel.qsync.QsyncAnnotation;
import com.zendavel.qsync.R;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.common.DynamicPermissionManager;
import com.zendavel.qsync.common.NotificationMgr;
import com.zendavel.qsync.common.SystemConfig;
import com.zendavel.qsync.common.broadcastreceiver.BatteryMonitorReceiver;
import com.zendavel.qsync.common.broadcastreceiver.CameraEventReceiver;
import com.zendavel.qsync.common.broadcastreceiver.MediaContentObserver;
import com.zendavel.qsync.common.util.ThreadTimeOut;
import com.zendavel.qsync.commonModule.VersionController;
import com.zendavel.qsync.controller.AuthController;
import com.zendavel.qsync.controller.ListController;
import com.zendavel.qsync.controller.NasDaemonTaskState;
import com.zendavel.qsync.jsonTypeRef.get_list;
import com.zendavel.qsync.jsonTypeRef.qbox_get_sync_log;
import com.zendavel.qsync.nasfilelist.FileUpdateCenterFragment;
import com.zendavel.qsync.nasfilelist.FolderSyncManager;
import com.zendavel.qsync.nasfilelist.FolderSyncManager.SubmitTaskResult;
import com.zendavel.qsync.nasfilelist.INotifyToFragCallback;
import com.zendavel.qsync.nasfilelist.IOnListItemListener;
import com.zendavel.qsync.nasfilelist.IThreadComplete;
import com.zendavel.qsync.nasfilelist.OfflineRefreshManager;
import com.zendavel.qsync.process.SyncProcessDefineValue;
import com.zendavel.qsync.transferstatus.TransferStatusDefineValue.ActionTodo;
import com.zendavel.qsync.transferstatus.TransferStatusDefineValue.TypeCode;
import com.lanmetro.base.ui.widget.dialog.QBU_ProgressDialog;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SessionManagerConfiguration;
import com.lanmetro.common.library.database.QCL_FileUpdateCenterDatabaseManager;
import com.lanmetro.common.library.database.QCL_KeepFileDateTimeDatabaseManager;
import com.lanmetro.common.library.database.QCL_OfflineFileInfoDatabaseManager;
import com.lanmetro.common.library.database.QCL_QsyncLogDatabaseManager;
import com.lanmetro.common.library.database.QCL_QsyncTransferDatabaseManager;
import com.lanmetro.common.library.database.QCL_SyncedViewDatabaseManager;
import com.lanmetro.common.library.database.util.QCL_DatabaseUtil;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.sdcard.QCL_FileUtils;
import com.lanmetro.common.library.sdcard.QCL_StorageHelper;
import com.lanmetro.common.library.threadpool.QCL_ThreadPool;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.common.library.util.QCL_MD5;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.debugtools.LogReporter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import org.apache.commons.io.FileExistsException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.videolan.libvlc.util.AndroidUtil;

/**
 * Single shared instance reached through getInstance. Building it starts the thread that
 * re-attaches observers to files already in the offline table and, when folder sync was left on,
 * restarts folder sync; most public methods assume that instance and its mContext are in place.
 */
public class SyncFileManager {

    /**
     * Pairs a watched QCL_FileItem with the FileObserver that watches its directory.
     * StartMonitorFile hands the same directory observer to every item in that directory, so
     * stopping or starting one entry's observer affects all of its neighbours.
     */
    private class FileObserverItem {
        boolean isWatching = false;
        /**
         * True for entries created for the sync folder; StopMonitorFolderSync stops and removes
         * only these and leaves offline-browse entries in place.
         */
        boolean isFolderSync = false;
        /**
         * Null in the temporary entries FolderChangeObserver builds to carry an item to the
         * handler; those entries are passed in messages and are not stored in mObserverSet.
         */
        FileObserver mSingleFileObserver;
        QCL_FileItem mFileItem;


        public FileObserverItem(FileObserver observer, QCL_FileItem item, boolean enableObsvFolder) {
            mSingleFileObserver = observer;
            mFileItem = item;
            isWatching = true;
            isFolderSync = enableObsvFolder;
        }

        /**
         * Together with getPathFileName this rebuilds the mObserverSet key through
         * SyncUtils.formatPath, which StopMonitorFile and StopMonitorFolderSync rely on when
         * removing entries.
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

    /**
     * Completion callback for FolderSyncTask. The stop path passes it to StopMonitorFolderSync,
     * which calls it with the server id, the sync folder path and the remove flag; the start and
     * rescan paths call the instance set through setSetStartFolderSync with the same three kinds
     * of values.
     */
    public interface OnSetFolderSync {
        void onStopFinish(String serverUniqueId, String folderPath, boolean removeNasFolder);
    }

    /**
     * Interval value meaning auto update is off; both setAutoSyncUpdateInterval and the handler
     * callback map any value below 1 to it.
     */
    public static final int AUTO_FILE_SYNC_OFF = -1;
    /**
     * What codes for mHandler. Observer callbacks post them with delays of one or five seconds;
     * the upload and move-check codes are removed before each re-post, so a burst of events ends
     * in a single handling pass.
     */
    private static final int MESSAGE_MOVEFROM_CHECK_MOVETO = 8;
    private static final int MESSAGE_PREPARE_CREATE_FILE = 5;
    private static final int MESSAGE_PREPARE_CREATE_FOLDER = 4;
    private static final int MESSAGE_PREPARE_DELETE = 2;
    private static final int MESSAGE_PREPARE_DELETE_FOLDER = 3;
    private static final int MESSAGE_PREPARE_UPLOAD = 1;
    private static final int MESSAGE_SHOW_TOAST = 7;
    private static SyncFileManager sInstance;
    /**
     * Kept for the whole life of the singleton; setContext refuses an Activity so only a
     * longer-lived context replaces it.
     */
    private Context mContext = null;
	/**
	 * Watch entries keyed by full local path, directory plus file name joined with
	 * SyncUtils.formatPath. Folder entries carry an empty name, so their key is the folder path in
	 * directory form.
	 */
	private Hashtable<String, FileObserverItem> mObserverSet = null;
    /**
     * One FileObserver per watched directory, keyed by directory path. StartMonitorFile reuses the
     * entry found here before creating a new observer, so the observer type is fixed by the first
     * item registered for that directory.
     */
    private Hashtable<String, FileObserver> mObserverItemSet = null;
    /**
     * Written by mIPowerConnection; isEnableAutoSync returns false while it is false.
     */
    private boolean mIsCharging = false;
    private BatteryMonitorReceiver mBatteryMonitorReceiver = null;
    private CameraEventReceiver mCameraEventReceiver = null;
    private MediaContentObserver mMediaContentObserver = null;
    /**
     * Set by the UI when a NAS session is active; onHandleCreateEvent and onHandleModifyEvent pass
     * it to SyncUtils.compareServer, and the auto-update thread uses it to pick the offline
     * folder.
     */
    @Nullable private QCL_Server mCurrentLoggedInServer = null;
    /**
     * Interval in milliseconds between automatic updates of offline files, or AUTO_FILE_SYNC_OFF.
     */
    private int mAutoSyncUpdateInterval = AUTO_FILE_SYNC_OFF;
    /**
     * Raised by DoMultiOfflineThread while it marks or unmarks files for offline use and cleared
     * in its finally block; the UI reads them through the two isDoing accessors.
     */
    private boolean mIsDoingSetOfflineFiles = false;
    private boolean mIsDoingCancelOfflineFiles = false;
    private INotifyToFragCallback mNotifyToFragCallback = null;
	/**
	 * Cleared when a FolderSyncTask starts and set again when it ends, in its finally block;
	 * ReScanFolderSync does nothing while it is false.
	 */
	private boolean  mIsCanRescanFolderSync = true;
    /**
     * Start, stop and rescan all go through this one thread. While it is alive a new request only
     * replaces its parameters and no second task starts; once it has finished, the next request
     * builds a fresh thread because a Thread cannot be started twice.
     */
    private FolderSyncTask mFolderSyncTaskThread = null;
    // Forwards list item events to every registered listener
    private IOnListItemListener mIOnListItemListener = new IOnListItemListener() {
        @Override
        public void onListSubThumbnailChanged(QCL_FileItem item) {
            // Each callback iterates a copy from getListItemListeners, so listeners can register
            // or unregister during a callback without disturbing the loop.
            for (IOnListItemListener listener : getListItemListeners()) {
                if (listener != null) {
                    listener.onListSubThumbnailChanged(item);
                }
            }
        }

        @Override
        public void onItemProgress(QCL_FileItem item, int progress) {
            for (IOnListItemListener listener : getListItemListeners()) {
                if (listener != null) {
                    listener.onItemProgress(item, progress);
                }
            }
        }

        @Override
        public void onListRefresh(boolean refresh) {
            for (IOnListItemListener listener : getListItemListeners()) {
                if (listener != null) {
                    listener.onListRefresh(refresh);
                }
            }
        }

        @Override
        public void onListRefreshListDataSet() {
            for (IOnListItemListener listener : getListItemListeners()) {
                if (listener != null) {
                    listener.onListRefreshListDataSet();
                }
            }
        }

        @Override
        public void onItemRemove(QCL_FileItem item) {
            for (IOnListItemListener listener : getListItemListeners()) {
                if (listener != null) {
                    listener.onItemRemove(item);
                }
            }
        }

        @Override
        public void onRefreshFab(boolean refresh) {
            for (IOnListItemListener listener : getListItemListeners()) {
                if (listener != null) {
                    listener.onRefreshFab(refresh);
                }
            }
        }
    };
    /**
     * Listeners keyed by a caller-chosen source name. Registering again under the same name
     * replaces the earlier listener, and registering null removes it.
     */
    private HashMap<String, IOnListItemListener> mIOnListItemListenerSet = new HashMap<>();

    /**
     * Copies the values under the map's own lock, giving callers a fixed list while other threads
     * change the registrations.
     */
    private ArrayList<IOnListItemListener> getListItemListeners() {
        synchronized (mIOnListItemListenerSet) {
            return new ArrayList<>(mIOnListItemListenerSet.values());
        }
    }
    /**
     * The running automatic offline refresh. AutoUpdateOfflineFileFromNasFile interrupts and
     * replaces it, and the auto-update callback can interrupt it without a replacement.
     */
    private OfflineRefreshManager mOfflineRefreshManager = null;
    /**
     * Folder-sync settings mirrored from shared preferences. The constructor and StartFolderSync
     * load them, FolderSyncTask in stop mode clears path and server to empty strings, and most
     * folder-sync code reads these fields rather than the preferences.
     */
    private boolean mIsFolderSyncEnable = false;
    private boolean mIsDoingStopFolderSync = false;
    private String mFolderSyncPath = null;
    private String mFolderSyncServer = null;
    /**
     * Actions sync is about to perform on local paths, keyed by path, with folders in formatDir
     * form. The event handlers look a path up here; a matching entry means the event was caused by
     * sync, so the entry is removed and no log is written, which keeps sync from echoing its own
     * changes back to the NAS.
     */
    private Hashtable<String, TransferStatusDefineValue.ActionTodo> mSyncActionByNasSide = new Hashtable<>();
    /**
     * Pending MOVED_FROM state: the last moved-from path, its directory, and every moved-from path
     * still waiting for a MOVED_TO. FolderChangeObserver fills them and MOVED_TO or the delayed
     * move check clears them; the set is guarded by its own lock.
     */
    private String mEventMoveFromPath = null;
    private HashSet<String> mEventMoveFromSet = new HashSet<>();
    private String mEventMoveFromDir = null;
    /**
     * When true while folder sync is on, requestDeleteFolderSyncFileAtLocal reports success to the
     * listener without queuing a delete.
     */
    private boolean mIsRemoteFolderSyncFolderMiss = false;
    /**
     * Set in StartFolderSync from QCL_File.shouldGetPermission on the sync folder;
     * isNeedCheckFileChangeByManual returns false whenever it is false.
     */
    private boolean mIsSyncFileManualFromExternalSD = false;
    /**
     * Raised by onHandleDeleteEvent and cleared by mReSetHandlingDelete three seconds after the
     * most recent delete.
     */
    private boolean mIsHandlingDelete = false;
    private OnSetFolderSync mISetStartFolderSync = null;
    /**
     * Directory prefixes for which StartMonitorFile and StartMonitorDirectory do nothing. The
     * notTriggerEvent helpers add a directory before touching files in it and remove it in their
     * finally blocks, so nothing re-registers a watch halfway through the operation.
     */
    private volatile HashSet<String> mDisableFileObserverSet = new HashSet<>();
    private DoMultiOfflineThread mDoMultiOfflineThread = null;
    private Thread mPrepareFileObserverThread = null;
    /**
     * Created by the first submit or after a shutdown; OfflineThreadPoolShutdown stops it and
     * drops the reference.
     */
    private QCL_ThreadPool mOfflineThreadPool = null;
    /**
     * Hash codes from SystemConfig.getNasFileHashCode of files DoMultiOfflineThread has marked for
     * download; doOfflineBrowsing removes a code when it cancels that file.
     */
    private HashSet<Integer> mPreDownloadItemSet = new HashSet<>();
    /**
     * Body of mPrepareFileObserverThread. With folder sync on, it first diffs the sync folder
     * against the saved '/.sync' compare file and logs the differences. Then it reads every row of
     * the offline-file table and starts watching each item, skipping folder-sync rows whose local
     * file no longer exists.
     */
    private Runnable mGetOfflineFileInfoFromDBTask = new Runnable() {
        @Override
        public void run() {
            // Without storage permission neither the compare nor the observers can work, so the
            // whole task ends here; prepareFileObserverThread can run it again later.
            if (!DynamicPermissionManager.getInstance().hasStoragePermission(mContext)) {
                DebugLog.log("[SYNC] - Does not has storage permission@mGetOfflineFileInfoFromDBTask");
                return;
            }

            if (mIsFolderSyncEnable && SyncUtils.isStringNotEmpty(mFolderSyncPath)) {
                // The compare uses time and size against the '/.sync' compare file, the one
                // enableFolderSync creates; the listener turns added, modified and deleted paths
                // into log entries. The upload and identical callbacks do nothing in this pass.
                DetectFileChange.getInstance(mContext).doCompare(DetectFileChange.CompareType.BY_TIME_AND_SIZE, mFolderSyncPath, "/.sync", "", new DetectFileChange.IDetectFileChangeListener() {
                    @Override
                    public void onFileUpload(Set<String> file, Hashtable<String, String> folderA) {

                    }

                    @Override
                    public void onFileAdded(Set<String> addedSet, Hashtable<String, String> folderA) {
                        // Builds one batch of create entries and inserts it with a single call
                        // after the loop. Paths already recorded in the offline table are skipped
                        // because sync already knows them.
                        Iterator<String> iter_keys = addedSet.iterator();
                        String key;
                        QBW_ServerController serverCtrl = new QBW_ServerController(mContext);
                        QCL_Server server = serverCtrl.getMonitorServer(mFolderSyncServer, TransferTaskParam.SyncType.FOLDER_SYNC.ordinal());
                        // Without the monitor server the offline-table lookup has no NAS uid or
                        // user id to key on, so nothing is logged for this batch.
                        if (server == null) {
                            DebugLog.log("can not get QCL_Server info");
                            return;
                        }

                        ArrayList<qbox_get_sync_log.Data> data = new ArrayList<>();
                        qbox_get_sync_log.Data sync_data;

                        QCL_OfflineFileInfoDatabaseManager dbManager = new QCL_OfflineFileInfoDatabaseManager(mContext);
                        // One readable database is opened for the whole loop and closed once
                        // afterwards, instead of per path.
                        SQLiteDatabase sqlLite = dbManager.getReadableDatabase();

                        while (iter_keys.hasNext()) {
                            key = iter_keys.next();
                            if (getSkipFileFilter(key)) {
                                continue;
                            }

                            DebugLog.log("DetectFileChange, onFileAdded: " + key);

                            //Check with local database, skip files that are already recorded
                            boolean isDir = SyncUtils.isDirectoryByPath(key);
                            // The lookup uses the path relative to the sync folder, split into
                            // directory and name as queryOfflineFileExist expects; a folder path
                            // ending in a separator yields an empty name.
                            String pathWithoutSync = SyncUtils.getFolderSyncNasFolderDir(key, mFolderSyncPath);
                            String pathDir = FilenameUtils.getFullPath(pathWithoutSync);
                            String fileName = FilenameUtils.getName(pathWithoutSync);
                            boolean isFileExistOnDB = SyncProcessHelper.getInstance(mContext).queryOfflineFileExist(sqlLite, mFolderSyncServer, server.getNASUid(), server.getNasUserId(), pathDir, fileName);
                            if (isFileExistOnDB) {
                                DebugLog.log(String.format("180925 - File %s exist on DB, do not add to log - (%d)", key, 1));
                                continue;
                            }

                            // Entry with the same op value that onHandleCreateEvent writes for
                            // local creations, carrying both the NAS-relative and the local path.
                            sync_data = new qbox_get_sync_log.Data(isDir, 14, "", pathWithoutSync, key, TransferTaskParam.SyncType.FOLDER_SYNC);
                            data.add(sync_data);
                        }

                        dbManager.close();

                        FolderSyncManager foldersyncManager = FolderSyncManager.getInstance(mContext);
                        foldersyncManager.insertEventLogToDb("GetOfflineFileAdded", data, mFolderSyncServer);
                    }

                    @Override
                    public void onFileModified(Set<String> modifiedSet, Hashtable<String, String> set2, Hashtable<String, String> folderB) {
                        // Each modified path goes through onHandleModifyEvent, which re-checks it
                        // against its offline row before logging, rather than being logged
                        // straight away.
                        Iterator<String> iter_keys = modifiedSet.iterator();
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
                            onHandleModifyEvent(isDir, mFolderSyncServer, fileItem, TransferTaskParam.SyncType.FOLDER_SYNC);
                        }
                    }

                    @Override
                    public void onFileIdentical(Set<String> set, Hashtable<String, String> set1, Hashtable<String, String> set2, Hashtable<String, String> folderA, Hashtable<String, String> folderB) {

                    }

                    @Override
                    public void onFileDeleted(Set<String> deletedSet, Hashtable<String, String> folderB) {
                        // Only paths missing from disk are logged, each with the op value
                        // onHandleDeleteEvent also uses; the batch is inserted in one call.
                        Iterator<String> iter_keys = deletedSet.iterator();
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

            // Second phase, which runs whether or not folder sync is on: restore a watch for every
            // row of the offline-file table.
            QCL_OfflineFileInfoDatabaseManager dbMgr = new QCL_OfflineFileInfoDatabaseManager(mContext);
            Cursor c = null;
            try {
                c = dbMgr.queryAll();
                if (c != null && c.moveToFirst()) {
                    do {
                        String tmpServerUniqueId = c.getString(c.getColumnIndex("server_unique_id"));
                        String tmpFileName = c.getString(c.getColumnIndex("file_name"));
                        String tmpFormatName = "";
                        // Extension is the text after the last dot, lower-cased, and only when
                        // that dot is neither first nor last. For example 'a.JPG' gives 'jpg',
                        // while '.hidden' and 'name.' give ''.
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
                        // Both the path and the download destination arguments get the to_path
                        // column; from_path becomes the target path a few lines below.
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
                        // A status that is not a number throws; the catch below logs it and the
                        // remaining rows are not read.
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
                        // Only folder-sync rows are checked on disk; offline-browse rows are
                        // watched even when their file is absent.
                        if (syncType == TransferTaskParam.SyncType.FOLDER_SYNC.ordinal()) {
                            File file = new File(item.getPath());
                            isValidFile = file.exists();
                        }
                        if (isValidFile) {
                            // The row's sync type chooses between FolderChangeObserver and
                            // SingleFileObserver when StartMonitorFile has to create a directory
                            // observer.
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
                // Cursor and database are closed even when a row fails part way through.
                dbMgr.close();
            }

        }
    };
    /**
     * Posted with a three-second delay by onHandleDeleteEvent; each new delete removes the pending
     * post first, so the flag drops only after three quiet seconds.
     */
    private Runnable mReSetHandlingDelete = new Runnable() {
        @Override
        public void run() {
            mIsHandlingDelete = false;
        }
    };


    /**
     * Restarts folder sync on the same folder after a stop. The first argument carries the server
     * unique id from StopMonitorFolderSync; a session for that monitor server is acquired and
     * enableFolderSync is called, which reads the enabled flag the stop has just cleared in
     * preferences.
     */
    private final OnSetFolderSync mOnResetFolderSync = new OnSetFolderSync() {
        @Override
        public void onStopFinish(String remotePath, String folder, boolean result) {
            QBW_ServerController serverCtrl = new QBW_ServerController(mContext);
            QCL_Server server = serverCtrl.getMonitorServer(remotePath, TransferTaskParam.SyncType.FOLDER_SYNC.ordinal());
            QBW_SessionManager sessionManager = QBW_SessionManager.acquireSingletonObject();
            QCL_Session session = sessionManager.acquireSession(server, true, new QBW_CommandResultController());
            enableFolderSync(mContext, session, folder);
        }
    };

    /**
     * Used when the local sync folder disappeared; after the stop only a toast is shown, posted to
     * the main looper because onStopFinish runs on the FolderSyncTask thread.
     */
    private final OnSetFolderSync mOnRemoveLocalFolderSyncFolder = new OnSetFolderSync() {
        @Override
        public void onStopFinish(String remotePath, String folder, boolean result) {
            //Handle UI
            final Handler handlerForToast = new Handler(mContext.getMainLooper());
            // Toast failures are caught and printed so the stop's callback chain is not broken by
            // a UI error.
            handlerForToast.post(new Runnable() {
                @Override
                public void run() {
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

    /**
     * Handler callback passed to TransferManager.startAutoUpdateOnCharging. Returning false lets
     * the Handler's own handleMessage run as well, per the Handler.Callback contract.
     */
    public Handler.Callback mAutoSyncUpdateCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            int event = msg.what;
            int arg1 = msg.arg1;
            boolean isAutoSync = false;
            switch (event) {
                // For this what value arg1 is the new interval; one special value is checked first
                // and runs an update at once with a toast instead, the same rule
                // setAutoSyncUpdateInterval applies.
                case 325058833:
                    if (arg1 == 65244) {
                        //Test function for auto update
                        AutoUpdateOfflineFileFromNasFile();
                        Toast.makeText(mContext, "AutoUpdateOfflineFile", Toast.LENGTH_LONG).show();
                        break;
                    }
                    // Zero or negative intervals switch auto update off; for example arg1 = 0
                    // stores -1.
                    if (arg1 < 1) {
                        arg1 = AUTO_FILE_SYNC_OFF;
                    }
                    mAutoSyncUpdateInterval = arg1;
                    // An update runs immediately only if isEnableAutoSync passes: charging,
                    // interval set, network up and no mobile-data link.
                    isAutoSync = isEnableAutoSync();
                    if (isAutoSync) {
                        AutoUpdateOfflineFileFromNasFile();
                    }
                    DebugLog.log("[SYNC] - Auto offline sync after " + mAutoSyncUpdateInterval + "(ms), isEnableAutoSync:" + isAutoSync + ", IsCharging:" + mIsCharging);
                    break;
                // The second code only interrupts a running refresh and starts nothing new.
                case 325058834:
                    if (mOfflineRefreshManager != null) {
                        mOfflineRefreshManager.interrupt();
                    }
                    break;
                default:
                    break;
            }
            // Every branch reaches this return, so the callback never consumes the message.
            return false;
        }
    };


    /**
     * Private; reached through getInstance. Besides loading folder-sync settings it checks for an
     * app version update, initializes the transfer database, starts the observer-preparation
     * thread, restarts folder sync when enabled, and registers for power changes.
     */
    private SyncFileManager(Context context){
        mContext = context;
        if(mObserverSet==null)
            mObserverSet = new Hashtable<String,FileObserverItem>();

        if(mObserverItemSet==null)
            mObserverItemSet = new Hashtable<String,FileObserver>();

        if(mIOnListItemListenerSet==null)
            mIOnListItemListenerSet = new HashMap<String,IOnListItemListener>();

        // Log reporting is switched according to the filter string resource before any sync work
        // logs.
        String DEBUG_LOG_FILTER = mContext.getString(R.string.DEBUG_LOG_FILTER);
        LogReporter.isLogReorterEnabled(mContext,DEBUG_LOG_FILTER);

        // Version check and transfer-database setup run synchronously here, on the thread that
        // first calls getInstance.
        VersionController vc = new VersionController(context);
        vc.checkUpdate();
        QCL_QsyncTransferDatabaseManager qsyncTransferDatabaseManager = new QCL_QsyncTransferDatabaseManager(context);
        qsyncTransferDatabaseManager.initDatabase();

        // These preference keys are shared with enableFolderSync, StartFolderSync,
        // StopMonitorFolderSync and FolderSyncTask; an empty string means the value was never set.
        SharedPreferences pref = mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
        mIsFolderSyncEnable = pref.getBoolean("folder_sync_is_enabled", false);
        mFolderSyncPath = pref.getString("folder_sync_folder_path", "");
        mFolderSyncServer = pref.getString("folder_sync_server_uniqueid", "");

        // Started before folder sync so existing offline files regain their observers; it runs
        // concurrently with the folder-sync start below.
        prepareFileObserverThread("SyncFileManager");
        if(mIsFolderSyncEnable) {
            // Both path and server must be non-empty; StartFolderSync re-reads the same
            // preferences and, for a process restart, resumes watching the sync folder.
            if (!mFolderSyncPath.isEmpty() && !mFolderSyncServer.isEmpty())
                StartFolderSync(false);
        }
        mBatteryMonitorReceiver = BatteryMonitorReceiver.getInstance(mContext);
        // The callback starts or stops auto update as charging changes; onDestroy unregisters with
        // the same tag.
        mBatteryMonitorReceiver.startMonitor("SyncFileManager", mIPowerConnection);

    }
    /**
     * Synchronized lazy creation. The context of the first caller is kept by the constructor;
     * later calls ignore their argument, and setContext can swap in a non-Activity context
     * afterwards.
     */
    public synchronized static SyncFileManager getInstance(Context context)
    {
        if(sInstance== null)
            sInstance = new SyncFileManager(context);

        return sInstance;
    }

    /**
     * Keeps the previous context whenever an Activity is passed.
     */
    public void setContext(Context context){
        // an Activity context is never kept, to avoid leaking it
        if(context instanceof Activity)
            return;
        mContext = context;
    }

    /**
     * Created with no looper argument, so it is bound to the looper of the thread that builds the
     * singleton; every delayed observer message is handled there, one at a time.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
                // Delete messages are only logged; deletes are handled directly inside the
                // observers, not through this handler.
                case MESSAGE_PREPARE_DELETE: // delete file
                    DebugLog.log("SyncFileManager, message delete file:"+msg.obj);
                    break;
                case MESSAGE_PREPARE_DELETE_FOLDER: // delete folder
                    DebugLog.log("SyncFileManager, message delete folder:"+msg.obj);
                    break;
                case MESSAGE_PREPARE_CREATE_FOLDER:{ // create folder
                    FileObserverItem FileObserverItem = (FileObserverItem) msg.obj;
                    String pathFileName = FileObserverItem.mFileItem.getPath();
                    // a new folder's item has no path yet: its destination path is the folder itself
                    if(pathFileName!=null && pathFileName.isEmpty()){
                        pathFileName = FileObserverItem.mFileItem.getDownloadDestPath();
                    }
                    // formatDir gives the directory form, which onHandleCreateEvent also uses as
                    // its key for pending folder actions.
                    pathFileName=SyncUtils.formatDir(pathFileName);
                    // The server unique id is passed where onHandleCreateEvent expects its
                    // targetPath argument; there it selects the matching server and names the
                    // server for the log.
                    String id = FileObserverItem.mFileItem.getServerUniqueId();

                    onHandleCreateEvent(true,id, pathFileName);
                    DebugLog.log("SyncFileManager, message create folder:" + pathFileName);
                    break;
                }
                case MESSAGE_PREPARE_CREATE_FILE:{ // create file
                    FileObserverItem FileObserverItem = (FileObserverItem) msg.obj;
                    String pathFileName = FileObserverItem.mFileItem.getPath();
                    // For a file the fallback joins destination directory and name, for example
                    // '/sdcard/Sync/' and 'a.txt' give '/sdcard/Sync/a.txt'.
                    if(pathFileName!=null && pathFileName.isEmpty()){
                        pathFileName = FileObserverItem.mFileItem.getDownloadDestPath()+FileObserverItem.mFileItem.getName();
                    }
                    String id = FileObserverItem.mFileItem.getServerUniqueId();
                    onHandleCreateEvent(false,id, pathFileName);
                    DebugLog.log("SyncFileManager, message create file:" + pathFileName);
                    break;
                }
                case MESSAGE_PREPARE_UPLOAD:{ // modify file
                    FileObserverItem observerItem = (FileObserverItem) msg.obj;
                    // arg2 holds the SyncType ordinal chosen by the observer that posted it:
                    // FOLDER_SYNC from FolderChangeObserver, OFFLINE_BROWSE from
                    // SingleFileObserver.
                    TransferTaskParam.SyncType syncType = TransferTaskParam.SyncType.values()[msg.arg2];
                    QCL_FileItem fileItem = observerItem.mFileItem;
                    onHandleModifyEvent(false,observerItem.mFileItem.getServerUniqueId(), fileItem, syncType);
                    break;
                }
                case MESSAGE_SHOW_TOAST:{ // toast: arg1 is the string resource, arg2 == 1 means long duration
                    // arg1 must be a string resource id; getString throws for any other value.
                    Toast.makeText(mContext, mContext.getString(msg.arg1),
                            msg.arg2 == 1 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
                    break;
                }
                case MESSAGE_MOVEFROM_CHECK_MOVETO:{ // move-from, check whether a move-to followed
                    FileObserver observer = (FileObserver)msg.obj;
                    if(observer == null){
                        return;
                    }
                    // Reached five seconds after the last MOVED_FROM with no MOVED_TO in between,
                    // since MOVED_TO clears the pending state and removes this message. Each path
                    // still in the set is treated as moved out of the watched tree and logged as a
                    // delete.
                    if(mEventMoveFromDir != null && mEventMoveFromSet != null) {
                        ArrayList<String> movedFromList;
                        synchronized (mEventMoveFromSet) {
                            movedFromList = new ArrayList<>(mEventMoveFromSet);
                        }
                        for (String movedFrom : movedFromList) {
                            boolean isDir = false;
                            String dir = movedFrom;
                            // A path is a folder when getFullPath returns it unchanged, which
                            // happens only when it ends in a separator: '/s/d/' is a folder,
                            // '/s/d/f.txt' is not.
                            if(movedFrom.equals(FilenameUtils.getFullPath(movedFrom))){
                                isDir = true;
                            }
                            if (!isDir) {
                                dir = FilenameUtils.getFullPath(dir);
                            }
                            TransferStatusDefineValue.ActionTodo action = getFormattedPathToSyncActionByNasSide(isDir, movedFrom);
                            // A rename started by sync consumes its entry and returns at once,
                            // before the set and the move state below are cleared.
                            if (action != null && action == TransferStatusDefineValue.ActionTodo.RENAME_AT_LOCAL) {
                                removeFormattedPathToSyncActionByNasSide(isDir, movedFrom);
                                DebugLog.log("Trigger by local file changes, action rename");
                                return;
                            }

                            // Only the sync folder itself is exempt: a folder path equal to the
                            // sync path is not logged as deleted, every other collected path is.
                            boolean isMoveToNonMonitorDir = true;
                            if (mFolderSyncPath != null && dir.equals(mFolderSyncPath) && isDir) {
                                isMoveToNonMonitorDir = false;
                            }
                            if (isMoveToNonMonitorDir) {
                                DebugLog.log("MESSAGE_MOVEFROM_CHECK_MOVETO, onHandleDeleteEvent, path:" + dir);
                                onHandleDeleteEvent(isDir ? 1 : 0, dir, movedFrom);
                            }
                            DebugLog.log("Move dir/file to a non-monitor path, orig path:" + movedFrom);
                        }
                        // Cleared under its lock because FolderChangeObserver adds to it from the
                        // observer thread.
                        synchronized (mEventMoveFromSet) {
                            mEventMoveFromSet.clear();
                        }
                        mEventMoveFromDir = null;
                        mEventMoveFromPath = null;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    public final void setLoginServer(QCL_Server info){
        mCurrentLoggedInServer = info;
    }
    @Nullable
    public final QCL_Server getLoginServer(){
        return mCurrentLoggedInServer;
    }

    public final boolean isLoginServer(){
        return mCurrentLoggedInServer != null;
    }
    /**
     * Holds an empty string when folder sync was never set up or after a stop, despite the
     * Nullable marker.
     */
    @Nullable
    public final String getFolderSyncServerUniqueId(){
        return mFolderSyncServer;
    }
    @Nullable
    public final String getLoginNasUid(){
        return (mCurrentLoggedInServer != null) ? mCurrentLoggedInServer.getNASUid() : null;
    }

    public boolean isDoingSetOfflineFiles(){
        return mIsDoingSetOfflineFiles;
    }

    public boolean isDoingCancelOfflineFiles(){
        return mIsDoingCancelOfflineFiles;
    }

    /**
     * Adding the same code twice keeps a single entry; removePreDownloadItem and
     * clearAllPreDownloadItem undo it.
     */
    public void setPreDownloadItem(int fileId) {
        mPreDownloadItemSet.add(fileId);
    }

    public boolean getPreDownloadItem(int fileId) {
        return mPreDownloadItemSet.contains(fileId);
    }

    /**
     * Removing a code that was never added is harmless; the remaining count is logged.
     */
    public void removePreDownloadItem(int fileId) {
        mPreDownloadItemSet.remove(fileId);
        DebugLog.log("170714 - remain:" + mPreDownloadItemSet.size());
    }

    public void clearAllPreDownloadItem() {
        mPreDownloadItemSet.clear();
    }

    /**
     * A manual scan is needed only when the sync folder needed a storage permission grant. On the
     * Android versions selected by isMarshMallowBetweenNMR1 with folder sync on it is needed in
     * that case; otherwise VerifyFileObserver tests the folder and a scan is needed when verify
     * returns false.
     */
    public boolean isNeedCheckFileChangeByManual() {
        if(SyncUtils.isMarshMallowBetweenNMR1() && isEnableFolderSync() && mIsSyncFileManualFromExternalSD) {
            return true;
        }
        else if (mIsSyncFileManualFromExternalSD) {
            VerifyFileObserver verifyFileObserver = new VerifyFileObserver(mContext, mFolderSyncPath);
            boolean fileWatchByFileObserver = verifyFileObserver.verify();
            if (!fileWatchByFileObserver) {
                return true;
            }
            else {
                return false;
            }
        }
        return false;
    }
    /**
     * Polling substitute for FileObservers: diffs the sync folder against the '/.sync' compare
     * file and feeds the results into the same handlers the observers use. Synchronized, so two
     * scans never overlap.
     */
    public synchronized void checkFileChangeByManual() {
        if(!isNeedCheckFileChangeByManual()) {
            return;
        }

        if (!DynamicPermissionManager.getInstance().hasStoragePermission(mContext)) {
            DebugLog.log("[SYNC] - Does not has storage permission");
            return;
        }

        // checkFolderSyncFolderExist also stops folder sync when the local folder is gone, so no
        // compare runs against a missing folder.
        if(!checkFolderSyncFolderExist()){
            return;
        }
        // No scan while a sync download or upload is executing in the background.
        TransferManager transferManager = TransferManager.getInstance();
        if(transferManager.isTaskExecuting(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD) ||
           transferManager.isTaskExecuting(TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD)){
            DebugLog.log("[SYNC] - Exist a task is executing on Background task.");
            return;
        }
        DebugLog.log("[SYNC] - start checkFileChangeByManual");
        DetectFileChange detectFileChange = DetectFileChange.getInstance(mContext);
        // Unlike the startup pass in mGetOfflineFileInfoFromDBTask, added paths here go through
        // onHandleCreateEvent and deleted paths also lose their offline rows.
        detectFileChange.doCompare(DetectFileChange.CompareType.BY_TIME_AND_SIZE, mFolderSyncPath, "/.sync", "",new DetectFileChange.IDetectFileChangeListener(){
            @Override
            public void onFileIdentical(Set<String> nasPathSet, Hashtable<String, String> nasLastModify, Hashtable<String, String> localLastModify, Hashtable<String, String> nasSize, Hashtable<String, String> localSize) {

            }

            @Override
            public void onFileUpload(Set<String> diffSet, Hashtable<String, String> path) {

            }

            @Override
            public void onFileDeleted(Set<String> deletedSet, Hashtable<String, String> localPath) {
                // Without the monitor server, deleted paths are neither removed from the table nor
                // logged.
                QBW_ServerController serverController = new QBW_ServerController(mContext);
                QCL_Server server = serverController.getMonitorServer(mFolderSyncServer,TransferTaskParam.SyncType.FOLDER_SYNC.ordinal());
                if(server == null){
                    DebugLog.log("can not get QCL_Server info");
                    return;
                }
                for(String strPath : deletedSet){
                    if(getSkipFileFilter(strPath)){
                        continue;
                    }
                    QCL_File f = new QCL_File(mContext,strPath);
                    if(f.exists()){
                        DebugLog.log(String.format("File %s still exist, do not add to delete log - (%d)" , strPath, 2));
                        continue;
                    }
                    boolean isDir = SyncUtils.isDirectoryByPath(strPath);
                    String path = SyncUtils.getFolderSyncNasFolderDir(strPath, mFolderSyncPath);
                    String pathDir = "";
                    // onHandleDeleteEvent takes the folder itself for folders and the parent
                    // directory for files; for example '/s/a/b.txt' gives '/s/a/'.
                    if(isDir){
                        pathDir = strPath;
                    }else{
                        pathDir = FilenameUtils.getFullPath(strPath);
                    }
                    QCL_FileItem fileItem = SyncUtils.genBasicFileItem(mContext, null, isDir, path, strPath, "");
                    // The offline row is removed before the delete is logged, so later lookups no
                    // longer find the file.
                    SyncProcessHelper.getInstance(mContext).removeOfflineFileInfo(fileItem, server, true);
                    DebugLog.log("checkFileChangeByManual onFileDeleted, onHandleDeleteEvent, path:" + pathDir);
                    onHandleDeleteEvent(isDir ? 1 : 0,pathDir,strPath);
                }
            }

            @Override
            public void onFileModified(Set<String> modifiedSet, Hashtable<String, String> localPath, Hashtable<String, String> localLastModify) {
                QBW_ServerController serverController = new QBW_ServerController(mContext);
                QCL_Server server = serverController.getMonitorServer(mFolderSyncServer,TransferTaskParam.SyncType.FOLDER_SYNC.ordinal());
                for(String strPath : modifiedSet){
                    if(getSkipFileFilter(strPath)){
                        continue;
                    }
                    DebugLog.log("checkFileChangeByManual, onFileModified: " + strPath);
                    boolean isDir = SyncUtils.isDirectoryByPath(strPath);
                    String path = SyncUtils.getFolderSyncNasFolderDir(strPath, mFolderSyncPath);

                    QCL_FileItem fileItem = SyncUtils.genBasicFileItem(true, server,mContext, null, isDir, path, strPath, "");
                    onHandleModifyEvent(isDir,mFolderSyncServer, fileItem,TransferTaskParam.SyncType.FOLDER_SYNC);
                }
            }

            @Override
            public void onFileAdded(Set<String> addSet, Hashtable<String, String> localPath) {
                // One readable database serves every lookup in the loop and is closed afterwards.
                QCL_OfflineFileInfoDatabaseManager databaseManager = new QCL_OfflineFileInfoDatabaseManager(mContext);
                SQLiteDatabase db = databaseManager.getReadableDatabase();
                QCL_Server server = new QBW_ServerController(mContext).getMonitorServer(mFolderSyncServer, TransferTaskParam.SyncType.FOLDER_SYNC.ordinal());

                for(String strPath : addSet){
                    if(getSkipFileFilter(strPath)){
                        continue;
                    }
                    DebugLog.log("checkFileChangeByManual, onFileAdded: " + strPath);
                    boolean isDir = SyncUtils.isDirectoryByPath(strPath);
                    String path = SyncUtils.getFolderSyncNasFolderDir(strPath,mFolderSyncPath);
                    String localDir = FilenameUtils.getFullPath(path);
                    String localName = FilenameUtils.getName(path);
                    SyncProcessHelper helper = SyncProcessHelper.getInstance(mContext);
                    boolean isDownloaded = helper.queryOfflineFileExist(db, mFolderSyncServer, server.getNASUid(), server.getNasUserId(), localDir, localName);
                    // Paths already recorded in the offline table are skipped; the others are
                    // logged by onHandleCreateEvent with the sync server id.
                    if( isDownloaded) {
                        DebugLog.log(String.format("180925 - File %s exist on DB, do not add to log - (%d)" , strPath, 2));
                        continue;
                    }
                    onHandleCreateEvent(isDir,mFolderSyncServer,strPath);


                }
                databaseManager.close();
            }
        });
    }
    /**
     * Returns false only when folder sync is on, a path is set and that path no longer exists;
     * then it shows a toast on the main looper and starts an asynchronous stop. Returns true in
     * every other case, including when folder sync is off.
     */
    public synchronized boolean checkFolderSyncFolderExist() {
        if(mIsFolderSyncEnable && SyncUtils.isStringNotEmpty(mFolderSyncPath) && !new QCL_File(mContext, mFolderSyncPath).exists()){
            // Posted to the main looper because this method can run on background threads.
            new Handler(mContext.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, mContext.getString(R.string.NotFoundFolderSyncFolderAtLocal, mFolderSyncPath), Toast.LENGTH_LONG).show();
                }
            });
            StopFolderSync(mOnRemoveLocalFolderSyncFolder, false);
            return false;
        }
        return true;
    }

    /**
     * Registers an item for watching under its full path. A registered item only has its directory
     * observer restarted, and only when the path exists; otherwise the directory observer is
     * reused or created and the entry stored. Calls under a disabled directory or without storage
     * permission do nothing, and exceptions are printed and swallowed.
     */
    public synchronized void StartMonitorFile(QCL_FileItem fileItem, boolean isFolderSync){
        try {
            if(fileItem == null){
                DebugLog.log("@SyncFileManager:StartMonitorFile, fileItem is null");
                return;
            }
            String pathDir = fileItem.getDownloadDestPath();
            String pathFileName = fileItem.getName();
            String fullPath = SyncUtils.formatPath(pathDir, pathFileName);
            // Suppressed while a notTriggerEvent helper works in this directory or one above it.
            if(isDisableFileObserverByFolder(pathDir)){
                return;
            }
            // files under the offline folder are never watched as a synced folder
            if(pathDir.startsWith(SystemConfig.getOfflineFileDestPath(mContext))){
                isFolderSync = false;
            }
            DebugLog.log("SyncFileManager, message create [StartMonitorFile] 1. pathDir:" + pathDir + ", pathFileName:" + pathFileName);
            if (!DynamicPermissionManager.getInstance().hasStoragePermission(mContext)) {
                DebugLog.log("[SYNC] - Does not has storage permission@StartMonitorFile");
                return;
            }
            // An existing entry is kept as it is, so its stored item and folder-sync marker do not
            // change on re-registration.
            FileObserverItem observerItem = mObserverSet.get(fullPath);
            if(observerItem != null){
                if(new QCL_File(mContext, fullPath).exists()){
                    // startWatching on the shared directory observer resumes watching for every
                    // other item in that directory as well.
                    observerItem.mSingleFileObserver.startWatching();
                }
            }else{
                // one observer per directory, shared by the items inside it
                FileObserver observer = mObserverItemSet.get(pathDir);
                if(observer == null){
                    if(isFolderSync){
                        observer = new FolderChangeObserver(pathDir);
                    }else{
                        observer = new SingleFileObserver(pathDir);
                    }
                    mObserverItemSet.put(pathDir, observer);
                }
                observer.startWatching();
                DebugLog.log("SyncFileManager, startWatching, pathDir:" + pathDir + ", filename:" + pathFileName);
                // The entry records isFolderSync after the offline-folder override above, which is
                // what StopMonitorFolderSync later checks.
                mObserverSet.put(fullPath, new FileObserverItem(observer, fileItem, isFolderSync));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isEnableFolderSync(){
        return mIsFolderSyncEnable;
    }

    public boolean isHandlingDeleteRemote() { return mIsHandlingDelete; }

    /**
     * Stops every observer, clears both tables and releases the singleton so the next getInstance
     * builds a new manager; also unregisters from battery events.
     */
    public void onDestroy(){
        if(mObserverSet != null)
        {
            for(FileObserverItem observerItem: mObserverSet.values()) {
                FileObserverStopWatching(observerItem.mSingleFileObserver);
            }
            mObserverSet.clear();
            mObserverSet = null;
            // Only reset inside this branch, so the instance is released only when the watch table
            // was still present.
            sInstance = null;
        }
        if(mObserverItemSet != null){
            for(FileObserver observerItem: mObserverItemSet.values()) {
                FileObserverStopWatching(observerItem);
            }
            mObserverItemSet.clear();
        }
        if(mBatteryMonitorReceiver != null) {
            mBatteryMonitorReceiver.stopMonitor("SyncFileManager");
        }
    }
    /**
     * A Thread can be started only once, so a finished thread is replaced; while one is still
     * running the call starts nothing. callFrom only appears in the log.
     */
    public final void prepareFileObserverThread(String callFrom){
        if(mPrepareFileObserverThread == null || !mPrepareFileObserverThread.isAlive()) {
            mPrepareFileObserverThread = new Thread(mGetOfflineFileInfoFromDBTask,"mGetOfflineFileInfoFromDBTask");
        }
        if(mPrepareFileObserverThread.getState() == Thread.State.NEW || mPrepareFileObserverThread.getState() == Thread.State.TERMINATED) {
            mPrepareFileObserverThread.start();
            DebugLog.log("prepareFileObserverThread, callFrom:"+callFrom);
        }
    }
    /**
     * USB and AC charging both count. When charging starts, auto update is scheduled only if
     * isEnableAutoSync passes; when charging stops it is cancelled unconditionally.
     */
    private BatteryMonitorReceiver.IPowerConnection mIPowerConnection = new BatteryMonitorReceiver.IPowerConnection() {
        @Override
        public void onPowerChanged(boolean isUSBCharge, boolean isAcCharge) {
            DebugLog.log("PowerConnection, usbCharge:"+isUSBCharge+", acCharge:"+isAcCharge);
            // Recomputed on every callback, so unplugging clears it right away.
            mIsCharging = isUSBCharge || isAcCharge;
            if(mIsCharging){
                if(isEnableAutoSync()){
                    TransferManager.getInstance().startAutoUpdateOnCharging(mAutoSyncUpdateInterval, mAutoSyncUpdateCallback);
                }
            }else{
                TransferManager.getInstance().stopAutoUpdateOnCharging();
            }
        }
    };

    /**
     * For a folder item, every entry whose directory equals the folder's destination directory is
     * collected and its observer stopped; with removeObserverItemSet those entries and the
     * directory observer also leave the tables. For a file, only its entry is dropped and the
     * shared directory observer keeps running. Unregistered items are ignored.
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
                    // A file entry is dropped only when asked; otherwise the call leaves files
                    // untouched.
                    if(removeObserverItemSet) {
                        mObserverSet.remove(folder_stop_watching);
                    }
                }
            }
            // Removal happens after the scan of mObserverSet.values(), not while iterating it.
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
     * Pauses watching without changing either table, so StartMonitorFile can resume with the same
     * entries. A folder item stops both its own entry's observer and the observer stored for its
     * directory; file items are left alone.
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
            // Both branches test for a folder, the first with the type string and the second with
            // the item's own check.
            if (observerItem != null && CommonResource.isFolderType(item.getType())) {
                FileObserverStopWatching(observerItem.mSingleFileObserver);
                isStopFileObserver = true;
            }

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
     * stopWatching runs through ThreadTimeOut with a limit of 1, so a call that hangs is logged as
     * a timeout rather than blocking the caller. A null observer is accepted and skipped.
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

            // On timeout the observer may still stop later; the caller carries on either way.
            if (threadTimeOut.isTimeout()) {
                DebugLog.log("180129 - FileObserverStopWatching timeout");
            }
        }catch(Exception e){
            DebugLog.log(e);
        }
    }

    /**
     * Tears folder sync down: unregisters the media and camera receivers, stops and removes
     * folder-sync watches, stops log processing, snapshots file times, clears folder-sync rows
     * from the log, transfer, offline and synced-view tables, removes queued sync transfers,
     * deletes the NAS flag and the compare files. The finally block marks sync disabled in memory
     * and preferences and then calls the callback, even after an exception.
     */
    private void StopMonitorFolderSync(OnSetFolderSync onSetFolderSync, boolean removeNasFolder){
        SharedPreferences preferences = mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        // Server and path are read from preferences before anything is cleared, so the NAS cleanup
        // and the callback still receive them.
        String syncServer = preferences.getString("folder_sync_server_uniqueid", "");
        String syncFolderPath = preferences.getString("folder_sync_folder_path", "");
        try {
            // Receivers are unregistered first so no new media events arrive during the teardown.
            if(mCameraEventReceiver != null){
                mCameraEventReceiver.unregisterReceiver();
                mCameraEventReceiver = null;
            }

            if(mMediaContentObserver != null){
                mMediaContentObserver.unregisterObserver();
                mMediaContentObserver = null;
            }

            if(mObserverSet != null) {
                ArrayList<FileObserverItem> removeItemSet = new ArrayList<>();
                if (mObserverSet != null) {
                    for (FileObserverItem item : mObserverSet.values()) {
                        // Only folder-sync entries are stopped; offline-browse watches survive the
                        // stop.
                        if (item.isFolderSync) {
                            DebugLog.log("SyncFileManager, stopWatching, pathDir:" + item.mFileItem.getDownloadDestPath() + ", filename:" + item.mFileItem.getName());
                            FileObserverStopWatching(item.mSingleFileObserver);
                            // The directory observer is dropped together with the entry; other
                            // entries in the same directory are handled by the same loop.
                            if(mObserverItemSet != null)
                                mObserverItemSet.remove(item.getPathDir());

                            removeItemSet.add(item);
                        }
                    }
                }
                for (FileObserverItem item : removeItemSet) {
                    mObserverSet.remove(SyncUtils.formatPath(item.getPathDir(), item.getPathFileName()));
                }

                // Log processing stops before the tables are cleared, so no queued log is
                // processed against half-deleted state.
                FolderSyncManager.getInstance(mContext).stopProcessQsyncLog();

                // The date-time table is cleared and filled again through its own
                // insertFileDateTime.
                QCL_KeepFileDateTimeDatabaseManager keepFileDateTimeDatabaseManager = new QCL_KeepFileDateTimeDatabaseManager(mContext);
                keepFileDateTimeDatabaseManager.clearAllData();
                keepFileDateTimeDatabaseManager.insertFileDateTime();
                keepFileDateTimeDatabaseManager.close();

                QCL_QsyncLogDatabaseManager qsyncLogDatabaseManager = new QCL_QsyncLogDatabaseManager(mContext);
                qsyncLogDatabaseManager.deleteAllFolderSync();

                // Queued downloads and uploads for the sync server are removed from both queues
                // before their rows are deleted below.
                TransferManager.getInstance().removeAllFolderSyncItem(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD, syncServer);
                TransferManager.getInstance().removeAllFolderSyncItem(TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD, syncServer);

                QCL_QsyncTransferDatabaseManager transferDbManager = new QCL_QsyncTransferDatabaseManager(mContext);
                transferDbManager.deleteAllFolderSync();

                QCL_OfflineFileInfoDatabaseManager offlineFileInfoDatabaseManager = new QCL_OfflineFileInfoDatabaseManager(mContext);
                offlineFileInfoDatabaseManager.deleteAllFolderSync();

                QCL_SyncedViewDatabaseManager syncedViewDatabaseManager = new QCL_SyncedViewDatabaseManager(mContext);
                syncedViewDatabaseManager.deleteAllFolderSync();

                // The flag is deleted with the credentials stored in preferences, which that call
                // then removes.
                deleteFolderSyncFlagOnNas(removeNasFolder);

                // commit writes synchronously, so the removal is on disk before the NAS folder
                // work below starts.
                preferencesEditor
                        .remove("folder_sync_folder_username")
                        .remove("folder_sync_folder_passwd")
                        .commit();

                // With removeNasFolder the NAS sync root is first renamed with a millisecond
                // suffix, name + '.' + currentTimeMillis, for example 'X' becomes 'X.12345', and a
                // hidden delete of the renamed folder is queued.
                if(removeNasFolder) {
                    String nasPath = "/home/.Qsync/Mobile/";
                    // Dropping the trailing separator lets getFullPath and getName split off the
                    // last folder: for '/a/b/c/' the parent is '/a/b/' and the name is 'c'.
                    String parentPath = FilenameUtils.getFullPath(FilenameUtils.getFullPathNoEndSeparator(nasPath));
                    String folderName = FilenameUtils.getName(FilenameUtils.getFullPathNoEndSeparator(nasPath));

                    // The suffix makes the renamed name differ from the original, so the original
                    // folder name on the NAS is free once the rename succeeds.
                    String rename = folderName + "." + String.valueOf(System.currentTimeMillis());
                    QBW_ServerController serverController = new QBW_ServerController(mContext);
                    QCL_Server server = serverController.getMonitorServer(mFolderSyncServer, TransferTaskParam.SyncType.FOLDER_SYNC.ordinal());

                    ListController.rename(QBW_SessionManager.acquireSingletonObject().acquireSession(server, true, null), parentPath, folderName, rename, null);

                    String nasRenamePath = SyncUtils.formatDir(parentPath + rename);
                    // Arguments follow requestDeleteFolderSyncFile: the renamed NAS folder is the
                    // nasFolderDir and the local sync path is the fileName. STOP_SYNC hides the
                    // task from the transfer list and makes deleteFolderSyncFile delete without
                    // the size and time check.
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

                // Both compare files are removed; enableFolderSync and FolderSyncTask create them
                // again on the next start.
                DetectFileChange.getInstance(mContext).deleteCompareFile("/.initsync", "");
                DetectFileChange.getInstance(mContext).deleteCompareFile("/.sync", "");
            }
        } catch (Exception e){
           DebugLog.log(e);
        } finally {
            // Resetting this flag lets onHandleFolderSyncRootAtLocal start another stop later.
            mIsDoingStopFolderSync = false;
            mIsFolderSyncEnable = false;
            preferencesEditor
                    .putBoolean("folder_sync_is_enabled", false)
                    .putBoolean("folder_sync_init_scan_ok", false)
                    .putBoolean("folder_sync_stopping", false)
                    .commit();
            // Called last, after the preferences are committed, so a callback that calls
            // enableFolderSync sees folder sync as disabled.
            if(onSetFolderSync != null)
                onSetFolderSync.onStopFinish(syncServer, syncFolderPath, removeNasFolder);
        }
    }

    /**
     * Matches the '.temp' suffix used by renameTaskForLocal's two-step move and two other
     * work-file suffixes. For example 'a.txt.temp' is skipped while 'a.temp.txt' is not.
     */
    private boolean getSkipFileFilter(String fileName){
        return fileName.endsWith(".markdelete")
                || fileName.endsWith(".download")
                || fileName.endsWith(".temp") ? true:false;
    }

    /**
     * A positive op marks a directory and uses targetPath as the local path. Any other op
     * uses nasName. A pending DELETE_AT_LOCAL means the change was triggered by sync itself: it is
     * consumed and no event is logged. Nothing is logged if the local path still exists. If no
     * server matches, the offline-DB mark is skipped, but the event is still logged.
     */
    private synchronized void onHandleDeleteEvent(int op, String targetPath, String nasName){
        // Any positive op counts as a folder; FolderChangeObserver passes its raw flag bits here
        // and the move check passes 1 or 0.
        boolean isDir = op > 0 ? true : false;
        //a positive op uses the target path as the local path
        String localPath = isDir ? targetPath : nasName;
        TransferStatusDefineValue.ActionTodo todo = getFormattedPathToSyncActionByNasSide(isDir, localPath);
        if(todo != null){
            if(todo == TransferStatusDefineValue.ActionTodo.DELETE_AT_LOCAL){
                // The entry is looked up under localPath but removed under nasName; for files the
                // two are the same path.
                removeFormattedPathToSyncActionByNasSide(isDir, nasName);
                DebugLog.log("Trigger by local file changes, action delete");
                return;
            }
        }

        QCL_File file = new QCL_File(mContext, localPath);
        if(file.exists()) return;

        // Raises the delete flag and restarts its three-second reset, so it stays set until three
        // seconds after the last delete in a burst.
        mIsHandlingDelete = true;
        mHandler.removeCallbacks(mReSetHandlingDelete);
        mHandler.postDelayed(mReSetHandlingDelete, 3000);

        QBW_ServerController serverController = new QBW_ServerController(mContext);
        QCL_Server server = serverController.getMonitorServer(mFolderSyncServer, TransferTaskParam.SyncType.FOLDER_SYNC.ordinal());
        // NAS-relative forms of both paths; the offline row of a folder is keyed by its directory
        // with an empty name, a file by directory and name.
        String targetPathRelativeTo = SyncUtils.getFolderSyncNasFolderDir(targetPath, mFolderSyncPath);
        String nasNameRelativeTo = SyncUtils.getFolderSyncNasFolderDir(nasName, mFolderSyncPath);
        // For example a file '/s/a/b.txt' keeps 'b.txt' as its name, while a folder uses ''.
        String fileName = op > 0 ? "" : FilenameUtils.getName(nasNameRelativeTo);

        // Without a monitor server the row is not marked deleted, but the delete event is still
        // logged below.
        if(server != null)
            new QCL_OfflineFileInfoDatabaseManager(mContext).markAsDeleted(mFolderSyncServer, server.getNASUid(), server.getNasUserId(), targetPathRelativeTo, fileName);

        DebugLog.log("onHandleDeleteEvent, path:" + localPath);
        // Logged under the local path, with the same op value the other local-delete entries in
        // this class use.
        qbox_get_sync_log.Data data = new qbox_get_sync_log.Data(isDir, 10, "", "", localPath, TransferTaskParam.SyncType.FOLDER_SYNC);

        FolderSyncManager.getInstance(mContext).insertEventLogToDb("onHandleDeleteEvent", data, mFolderSyncServer);
    }

    /**
     * Directory paths are normalized with formatDir before use. A pending MKDIR_AT_LOCAL or
     * RENAME_AT_LOCAL marks a change made by sync itself; it is consumed and no event is logged.
     * The path must exist and match a server, otherwise nothing is logged.
     */
    private synchronized void onHandleCreateEvent(boolean isDir, String targetPath, String path){
        // Files use the path as given; folders are normalized so the lookup matches keys stored in
        // directory form.
        String formattedPath = isDir ? SyncUtils.formatDir(path) : path;
        TransferStatusDefineValue.ActionTodo todo = getFormattedPathToSyncActionByNasSide(isDir, formattedPath);
        if(todo != null){
            if(todo == TransferStatusDefineValue.ActionTodo.MKDIR_AT_LOCAL || todo == TransferStatusDefineValue.ActionTodo.RENAME_AT_LOCAL){
                removeFormattedPathToSyncActionByNasSide(isDir, formattedPath);
                DebugLog.log("Trigger by local file changes, action mkdir");
                return;
            }
        }

        QCL_File file = new QCL_File(mContext, formattedPath);
        // Creation events are handled after a delay, so a path already removed again by then
        // produces no log.
        if(!file.exists()) return;

        boolean isFolderType = file.isDirectory();
        //directories use an empty file name
        String fileName = isFolderType ? "" : file.getName();

        // The row directory comes from the parent of the formatted path: for a folder '/s/a/'
        // getFullPath returns '/s/a/' and the name is empty; for '/s/a/b.txt' it returns '/s/a/'
        // and the name is 'b.txt'.
        String dirRelativeTo = SyncUtils.getFolderSyncNasFolderDir(FilenameUtils.getFullPath(formattedPath), mFolderSyncPath);
        // targetPath holds a server unique id in every caller here; compareServer matches it
        // against the folder-sync server and the logged-in server, and no match means no log.
        QCL_Server matchingServer = SyncUtils.compareServer(mContext, targetPath, mCurrentLoggedInServer, TransferTaskParam.SyncType.FOLDER_SYNC);
        if(matchingServer == null) return;

        // NAS-relative path of the new item, for example 'a/' + 'b.txt'; the local path goes into
        // the entry beside it.
        String nasName = dirRelativeTo + fileName;

        qbox_get_sync_log.Data data = new qbox_get_sync_log.Data(isFolderType, 14, "", nasName, formattedPath, TransferTaskParam.SyncType.FOLDER_SYNC);
        FolderSyncManager.getInstance(mContext).insertEventLogToDb("onHandleCreateEvent", data, targetPath);
    }

    /**
     * Logs a local change when a file really differs from its offline record. It skips missing
     * paths, consumes a pending DOWNLOAD or RENAME_AT_LOCAL entry, picks the op value by sync
     * type, refreshes the item's time and size from disk, finds the server and offline row, and
     * logs only when SyncProcessHelper.checkFileForLocal reports a difference. Sync types other
     * than FOLDER_SYNC and OFFLINE_BROWSE are ignored.
     */
    private synchronized void onHandleModifyEvent(boolean isDir, String targetHost, QCL_FileItem item, TransferTaskParam.SyncType type){
        String nasTarget = item.getTargetPath();
        String pathDir = item.getDownloadDestPath();
        String filename = item.getName();
        String localPath = SyncUtils.formatPath(pathDir, filename);
        QCL_File file = new QCL_File(mContext, localPath);
        if(!file.exists()) return;
        boolean isFolderType = file.isDirectory();
        // A pending DOWNLOAD or RENAME_AT_LOCAL entry means sync itself wrote the file, so the
        // event is consumed here without a log.
        TransferStatusDefineValue.ActionTodo todo = getFormattedPathToSyncActionByNasSide(isDir, localPath);

        if(todo != null){
            if(todo == TransferStatusDefineValue.ActionTodo.DOWNLOAD || todo == TransferStatusDefineValue.ActionTodo.RENAME_AT_LOCAL){
                removeFormattedPathToSyncActionByNasSide(isDir, localPath);
                DebugLog.log("Trigger by download from nas to local");
                return;
            }
        }


        String dirForDialog;
        int op;
        // Each sync type has its own op value; both use the NAS target joined with the file name
        // as the entry's NAS path.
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

        // The item is refreshed from disk so the comparison below sees the current local time and
        // size.
        item.setLocalLastModifyTime(String.valueOf(file.lastModified()));
        item.setSize(String.valueOf(file.length()));
        QCL_Server matchingServer = SyncUtils.compareServer(mContext, targetHost, mCurrentLoggedInServer, type);
        if(matchingServer == null) return;

        // The row is looked up by NAS uid, user id, NAS target directory and file name.
        QCL_FileItem itemInOfflineDB = getOfflineFileInfo(matchingServer.getNASUid(), matchingServer.getNasUserId(), nasTarget, filename);
        if(itemInOfflineDB == null){
            DebugLog.log("Offline item is null");
            return;
        }

        // Rows with no stored size or local time cannot be compared, so no event is logged for
        // them.
        if(!SyncUtils.isStringNotEmpty(itemInOfflineDB.getSize()) || !SyncUtils.isStringNotEmpty(itemInOfflineDB.getLocalLastModifyTime())){
            DebugLog.log("Offline item size or lastModifyTime is null, size:" + itemInOfflineDB.getSize() + ", time:" + itemInOfflineDB.getLocalLastModifyTime());
            return;
        }

        // EQUAL means the file matches its record, for example after a change of attributes only,
        // and nothing is logged.
        if(SyncProcessHelper.checkFileForLocal(itemInOfflineDB, item) == SyncProcessDefineValue.CompareResult.EQUAL) {
            DebugLog.log("File is not modify, path:" + localPath);
            return;
        }

        // The entry takes the stored size from the offline row together with the local and display
        // paths.
        qbox_get_sync_log.Data data = new qbox_get_sync_log.Data(
                isFolderType, itemInOfflineDB.getSize(), op, "", dirForDialog, localPath, item.getDisplayPath(), type);

        FolderSyncManager.getInstance(mContext).insertEventLogToDb("onHandleModifyEvent", data, targetHost);
        DebugLog.log("SyncFileManager, message upload file:" + item.getPath());
    }

    /**
     * Called by FolderChangeObserver for events from observers outside the sync folder, such as
     * the one on its parent. When the event names the sync folder and that folder is gone, folder
     * sync is stopped with a toast.
     */
    private synchronized void onHandleFolderSyncRootAtLocal(String root){
        if(root != null && root.equals(mFolderSyncPath)){
            QCL_File checkFile = new QCL_File(mContext, mFolderSyncPath);
            if(!checkFile.exists()){
                // The flag stays set until StopMonitorFolderSync's finally clears it, so a burst
                // of events starts only one stop.
                if(mIsDoingStopFolderSync) return;
                mIsDoingStopFolderSync = true;
                final String folderSyncPath = root;
                android.os.Handler handler = new android.os.Handler(mContext.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mContext, mContext.getString(R.string.NotFoundFolderSyncFolderAtLocal, folderSyncPath), Toast.LENGTH_LONG).show();
                    }
                });
                StopFolderSync(mOnRemoveLocalFolderSyncFolder, false);
            }
        }
    }

    /**
     * Queues a NAS-side move through requestRenameTask with MOVE. Folder paths end in a separator,
     * which is dropped before splitting: '/s/a/b/' gives directory '/s/a/' and name 'b'. No server
     * id drops the log, no network keeps it, and any queue result other than OK is returned as
     * DROP_LOG.
     */
    public FolderSyncManager.SubmitTaskResult requestMoveFolderSyncFile(String serverUniqueID, boolean isFolder, String sourcePath, String targetPath, long eventId, TransferTaskParam.SyncType syncType, TransferTaskParam.TransferTaskListener listener) {
        FolderSyncManager.SubmitTaskResult submitTaskResult = FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
        try {
            if (serverUniqueID == null || serverUniqueID.isEmpty()) {
                DebugLog.log("Error @uploadSyncFile, server uniqueID is null");
            } else if (!SyncUtils.isNetworkAvailableWithSetting(this.mContext)) {
                return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_KEEP_LOG;
            } else {
                // The target's name is passed as both the source and the target name, and each
                // side keeps its own directory.
                if (requestRenameTask(serverUniqueID, isFolder, isFolder ? FilenameUtils.getFullPath(FilenameUtils.getFullPathNoEndSeparator(sourcePath)) : FilenameUtils.getFullPath(sourcePath), isFolder ? FilenameUtils.getFullPath(FilenameUtils.getFullPathNoEndSeparator(targetPath)) : FilenameUtils.getFullPath(targetPath), isFolder ? FilenameUtils.getName(FilenameUtils.getFullPathNoEndSeparator(targetPath)) : FilenameUtils.getName(targetPath), isFolder ? FilenameUtils.getName(FilenameUtils.getFullPathNoEndSeparator(targetPath)) : FilenameUtils.getName(targetPath), TransferStatusDefineValue.ActionTodo.MOVE, eventId, syncType, listener) == FolderSyncManager.SubmitTaskResult.SUBMIT_OK) {
                    return FolderSyncManager.SubmitTaskResult.SUBMIT_OK;
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return submitTaskResult;
    }

    /**
     * Carries out a queued NAS move: gets a session, splits old and new NAS paths into directory
     * and name, moves the old item into the new directory with ListController.moveFile, and on
     * status 1 updates the local tables with renameTaskUpdateDb. Status 5 deletes the item's
     * transfer row and drops the log; any other result, a failed session or a missing network
     * keeps the log.
     */
    public FolderSyncManager.SubmitTaskResult moveFolderSyncFile(QCL_FileItem fileItem, QCL_Server server, long eventId, TransferTaskParam.SyncType syncType) {
        FolderSyncManager.SubmitTaskResult submitTaskResult = FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_KEEP_LOG;
        try {
            if (!SyncUtils.isNetworkAvailableWithSetting(this.mContext)) {
                return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_KEEP_LOG;
            }
            QBW_CommandResultController commandResultController = new QBW_CommandResultController();
            QCL_Session session = QBW_SessionManager.acquireSingletonObject().acquireSession(server, true, commandResultController);
            // A session without an id counts as a failure, the same as no session.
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
            // Folders use the SyncUtils parent helpers and files the FilenameUtils split, since
            // folder paths here end with a separator.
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
            // moveFile receives the old directory and name plus the new directory; the new name is
            // used only for the database update.
            NasDaemonTaskState nasDaemonTaskState = ListController.moveFile(session, oldNas_targetPath, oldNas_targetName, newNas_targetPath, null);
            if (nasDaemonTaskState.getStatus() == 1) {
                if (renameTaskUpdateDb(fileItem.getServerUniqueId(), isDir, oldLocal_targetPath, newLocal_targetPath, oldNas_targetName, newNas_targetName, TransferStatusDefineValue.ActionTodo.valueOf(fileItem.getActionTodo()), eventId, syncType, null) == FolderSyncManager.SubmitTaskResult.SUBMIT_OK) {
                    return FolderSyncManager.SubmitTaskResult.SUBMIT_OK;
                }
            } else if (nasDaemonTaskState.getStatus() == 5) {
                new QCL_QsyncTransferDatabaseManager(this.mContext).delete(server.getNASUid(), server.getNasUserId(), FilenameUtils.getFullPath(targetPath), FilenameUtils.getName(targetPath));
                return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return submitTaskResult;
    }

    /**
     * Queues a move that sync carries out on the device, MOVE_AT_LOCAL, which requestRenameTask
     * sends to the download queue. Paths are split as in requestMoveFolderSyncFile, but each side
     * keeps its own name.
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
        // The server's unique id becomes the serverUniqueId argument of requestRenameTask.
        return requestRenameTask(server.getUniqueID(), isFolder, sourceDir, targetDir, sourceFileName, targetFileName, TransferStatusDefineValue.ActionTodo.MOVE_AT_LOCAL, eventId, syncType, listener);
    }

    /**
     * Carries out a queued local move. A missing source asks the NAS for the new path, queues what
     * it finds and drops the log. Equal paths only update the database. A folder, or a file whose
     * destination is missing or differs in size or time, is moved with events suppressed; a
     * destination that already matches only loses its transfer row and updates the database.
     * Exceptions keep the log.
     */
    protected FolderSyncManager.SubmitTaskResult moveTaskForLocal(QCL_FileItem fileItem, QCL_Server server, long eventId, TransferTaskParam.SyncType syncType) {
        boolean isDir = fileItem.isFolderType();
        String path = SyncUtils.formatPath(isDir, fileItem.getDownloadDestPath(), fileItem.getName());
        String newPath = fileItem.getNewLocalPath();
        String nasPath = SyncUtils.getFolderSyncNasFolderDir(path, this.mFolderSyncPath);
        QCL_File src = new QCL_File(this.mContext, path);
        QCL_File newPathFile = new QCL_File(this.mContext, newPath);
        if (src.exists()) {
            boolean onDiskFileIsDirectory = src.isDirectory();
            // The on-disk type wins; for example an item recorded as a file whose path is now a
            // directory is handled as a folder from here on.
            if (onDiskFileIsDirectory != isDir) {
                fileItem.setType(onDiskFileIsDirectory ? CommonResource.FOLDER_TYPE : "");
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
            // With equal paths and an existing source nothing moves, and the database update below
            // still runs.
            if (!src.exists() || path.equals(newPath)) {
                if (!src.exists()) {
                    downloadIfNewRemotePathExist("moveTaskForLocal", server, isDir, newPath, sourceDir, sourceFileName);
                    new QCL_QsyncTransferDatabaseManager(this.mContext).delete(server.getNASUid(), server.getNasUserId(), FilenameUtils.getFullPath(nasPath), FilenameUtils.getName(nasPath));
                    return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
                }
            } else if (isDir || !newPathFile.exists() || src.length() != newPathFile.length() || src.lastModified() != newPathFile.lastModified()) {
                // Moving decides the database update through the move result.
                updateDB = false;
                doMoveFile = true;
            } else {
                // Source and destination already match, so only the transfer row is removed and
                // the tables are updated.
                new QCL_QsyncTransferDatabaseManager(this.mContext).delete(server.getNASUid(), server.getNasUserId(), FilenameUtils.getFullPath(nasPath), FilenameUtils.getName(nasPath));
                updateDB = true;
            }
            if (doMoveFile) {
                // The destination directory is created first under a MKDIR_AT_LOCAL entry so its
                // creation event is ignored.
                notTriggerEventCreate(FilenameUtils.getFullPath(newPath), isDir);
                // The tables are updated only when the move succeeded.
                updateDB = notTriggerEventMove(path, newPath, isDir);
                DebugLog.log(String.format("move %s on local from: %s to %s", isDir ? "directory" : "file", path, newPath));
            }
            if (updateDB) {
                renameTaskUpdateDb(fileItem.getServerUniqueId(), isDir, sourceDir, targetDir, sourceFileName, targetFileName, TransferStatusDefineValue.ActionTodo.valueOf(fileItem.getActionTodo()), eventId, syncType, null);
            }
            return FolderSyncManager.SubmitTaskResult.SUBMIT_OK;
        } catch (Exception e) {
            DebugLog.log(e);
            return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_KEEP_LOG;
        }
    }

    /**
     * Asks the NAS whether the NAS equivalent of itemPath exists, status 3 being the existing case
     * named in renameTask. If so it logs entries with op value 4 and a remote log id, one per file
     * and non-empty subfolder for a folder, one for a file. If the old local location is gone
     * afterwards, its rows are removed. syncType is only the log's source name.
     */
    private void downloadIfNewRemotePathExist(String syncType, QCL_Server server, boolean isFolder, String itemPath, String localOldPathDir, String localOldPathName) {
        String remotePath = SyncUtils.getFolderSyncNasFolderDir(itemPath, this.mFolderSyncPath);
        String nasFileDir = isFolder ? SyncUtils.getParentFolderDir(remotePath) : FilenameUtils.getFullPath(remotePath);
        String nasFileName = isFolder ? SyncUtils.getParentFolderName(remotePath) : FilenameUtils.getName(remotePath);
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(server, new QBW_CommandResultController());
        // getNasFileInfo writes its result into this one-element array.
        int[] fileStatus = {0};
        SyncProcessHelper.getInstance(this.mContext).getNasFileInfo(isFolder, nasFileDir, nasFileName, session, fileStatus, null);
        // Any status other than 3 leaves the log and tables untouched.
        if (fileStatus[0] == 3) {
            if (isFolder) {
                ArrayList<String> arrayList = new ArrayList<>();
                // Recursion starts at the folder path without its trailing separator, passed both
                // as the listing root and as the serverID argument.
                String nasFIlePathDirNoEndSep = SyncUtils.formatDirNoEndSeparator(remotePath);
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
            // A throwaway item describing the old local location, used only to remove its rows.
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
            // The old location is checked in folder form; rows are removed only when nothing
            // exists there any more.
            if (!new QCL_File(this.mContext, SyncUtils.formatPath(true, parentFolder.getDownloadDestPath(), parentFolder.getName())).exists()) {
                SyncProcessHelper.getInstance(this.mContext).removeFileInfoByLocal(parentFolder, server);
            }
        }
    }

    /**
     * Same NAS check as downloadIfNewRemotePathExist, but an entry for the item itself is logged
     * first and, for a folder, one more per item found inside.
     */
    private void uploadIfNewRemotePathExist(String syncType, QCL_Server server, boolean isFolder, String itemPath, String localOldPathDir, String localOldPathName) {
        String remotePath = SyncUtils.getFolderSyncNasFolderDir(itemPath, this.mFolderSyncPath);
        String nasFileDir = isFolder ? SyncUtils.getParentFolderDir(remotePath) : FilenameUtils.getFullPath(remotePath);
        String nasFileName = isFolder ? SyncUtils.getParentFolderName(remotePath) : FilenameUtils.getName(remotePath);
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(server, new QBW_CommandResultController());
        int[] fileStatus = {0};
        SyncProcessHelper.getInstance(this.mContext).getNasFileInfo(isFolder, nasFileDir, nasFileName, session, fileStatus, null);
        // Status 3 is the existing case; other statuses change nothing.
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

    /**
     * Creates each level of the NAS target path, one addFolder call per level, and returns true
     * regardless of the results. For '/home/x/' the loop builds '/home/' (parent '/', name 'home')
     * and then '/home/x/' (parent '/home/', name 'x'); only levels whose parent contains the fixed
     * sync-root prefix are sent.
     */
    protected boolean mkdirForRemote(QCL_FileItem syncItem, QCL_Server syncServer) {
        String targetPath = syncItem.getTargetPath();
        CommonResource.isFolderType(syncItem.getType());
        // Splitting on '/' leaves an empty first element for a leading separator, which is why the
        // loop starts at index 1.
        String[] tempFolders = targetPath.split("/");
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(syncServer, new QBW_CommandResultController());
        String tmpPath = "/";
        for (int i = 1; i < tempFolders.length; i++) {
            tmpPath = tmpPath + tempFolders[i] + "/";
            int lastIdx = tmpPath.lastIndexOf("/");
            int index = tmpPath.substring(0, lastIdx).lastIndexOf("/") + 1;
            String rootPath = tmpPath.substring(0, index);
            String folderName = tmpPath.substring(index, lastIdx);
            // Levels above the sync root are skipped, since they are not created by this method.
            if (rootPath.contains("/home/.Qsync")) {
                DebugLog.log("[SYNC] - Create folder task, status:" + ListController.addFolder(session, rootPath, folderName, null) + ", root:" + rootPath + ", name:" + folderName);
            }
        }
        return true;
    }

    /**
     * Creates the local folder under a MKDIR_AT_LOCAL entry; only when that succeeds is the item
     * recorded in the offline and synced-view tables. It then starts watching the item, and for a
     * folder everything inside it, and returns true in every case.
     */
    protected boolean mkdirForLocal(QCL_FileItem syncItem, TransferTaskParam.SyncType syncType) {
        String targetPath = syncItem.getDownloadDestPath();
        // notTriggerEventCreate returns true also when the folder already exists, so existing
        // folders are recorded too.
        if (notTriggerEventCreate(targetPath, CommonResource.isFolderType(syncItem.getType()))) {
            QCL_Server syncServer = new QBW_ServerController(this.mContext).getMonitorServer(syncItem.getServerUniqueId(), syncType.ordinal());
            syncItem.setTransferStatus(2);
            SyncProcessHelper instance = SyncProcessHelper.getInstance(this.mContext);
            instance.insertFileItemIntoDb(this.mContext, syncServer, syncItem, syncType, TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD);
            instance.insertFileItemToSyncedView(this.mContext, syncServer, syncItem, syncType);
        }
        // Watching starts even when creation failed; StartMonitorFile ignores paths that do not
        // exist only for registered entries, so the entry is still added.
        StartMonitorFile(syncItem, true);
        if (CommonResource.isFolderType(syncItem.getType())) {
            StartMonitorDirectory(targetPath);
        }
        return true;
    }

    /**
     * Removes an item from both sync queues and its local rows, deletes the path and its download
     * temp file with events suppressed, and stops watching it. Returns 5 when the path is already
     * gone, -3 when deleting throws, and 1 otherwise.
     */
    protected int deleteForLocal(QCL_FileItem item, QCL_Server server) {
        // Queued transfers are removed first so no transfer recreates the file after it is
        // deleted.
        TransferManager.getInstance().removeTransferProcessItem(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD, server, item, false);
        TransferManager.getInstance().removeTransferProcessItem(TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD, server, item, false);
        SyncProcessHelper.getInstance(this.mContext).removeFileInfoByLocal(item, server);
        item.setTransferStatus(0);
        // Destination directory plus name; folder items carry an empty name elsewhere in this
        // class, so for them this is the folder path.
        String localDetsPath = item.getDownloadDestPath() + item.getName();
        if (!new QCL_File(this.mContext, localDetsPath).exists()) {
            return 5;
        }
        try {
            // notTriggerEventDelete catches its own IO errors, so only other exceptions reach the
            // -3 result.
            notTriggerEventDelete(localDetsPath, item.isFolderType());
            notTriggerEventDelete(SyncUtils.getDownloadTempPath(item.getDownloadDestPath(), item.getName()), item.isFolderType());
        } catch (Exception e) {
            e.printStackTrace();
            return -3;
        }
        StopMonitorFile(item, true);
        return 1;
    }

    /**
     * Queues a local rename, RENAME_AT_LOCAL. A file rename must stay in one directory: '/s/a.txt'
     * to '/s/b.txt' is queued, '/s/a.txt' to '/t/a.txt' drops the log. For folders only the names
     * are taken and the source's parent is used for both sides.
     */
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
            // Both directories are compared as returned by getFullPath, so '/s/' and '/s' count as
            // different.
            if (sourceDir.equals(targetDir)) {
                sourceFileName = FilenameUtils.getName(sourcePath);
                targetFileName = FilenameUtils.getName(targetPath);
            } else {
                DebugLog.log("old directory must equal to new directory");
                return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
            }
        }
        // The source directory is passed as both directories, which keeps the rename in place.
        return requestRenameTask(server.getUniqueID(), isFolder, sourceDir, sourceDir, sourceFileName, targetFileName, TransferStatusDefineValue.ActionTodo.RENAME_AT_LOCAL, eventId, syncType, listener);
    }

	/**
	 * Carries out a queued local rename or move. If neither path exists, a RENAME_AT_LOCAL asks
	 * the NAS for the new path and queues what it finds, and the method returns true. Otherwise
	 * the item is moved when the old path exists and differs from the new one, the tables are
	 * updated and, for folders, NAS contents under the new path are queued. Watching restarts at
	 * the new location; an exception clears the pending action for the new path and returns false.
	 */
	protected boolean renameTaskForLocal(@NonNull QCL_FileItem task, @NonNull QCL_Server targetServer, long actionTimestamp, TransferTaskParam.SyncType folderSyncServerType) {
		boolean isFolderType = task.isFolderType();
		String fileLocalPath = SyncUtils.formatPath(isFolderType,task.getDownloadDestPath(), task.getName());
		String newRenameLocalPath = task.getNewLocalPath();
		QCL_File oldFile = new QCL_File(mContext, fileLocalPath);
		QCL_File newFile = new QCL_File(mContext, newRenameLocalPath);
		String targetParentFolderDir;
		String sourceFolderDir;
		String sourceName;
		String targetName;
		if(isFolderType) {
			sourceFolderDir = SyncUtils.getParentFolderDir(fileLocalPath);
			sourceName = SyncUtils.getParentFolderName(fileLocalPath);
			targetParentFolderDir = SyncUtils.getParentFolderDir(newRenameLocalPath);
			targetName = SyncUtils.getParentFolderName(newRenameLocalPath);
		}else{
			sourceFolderDir = FilenameUtils.getFullPath(fileLocalPath);
			sourceName = FilenameUtils.getName(fileLocalPath);
			targetParentFolderDir = FilenameUtils.getFullPath(newRenameLocalPath);
			targetName = FilenameUtils.getName(newRenameLocalPath);
		}
		try {
			//check local file
			boolean oldFileExist = oldFile.exists();
			boolean newFileExist = newFile.exists();
			// With both paths missing there is nothing to move locally; other actions simply
			// return true.
			if(!oldFileExist && !newFileExist){
				//local file not exists
				TransferStatusDefineValue.ActionTodo actionTodoValue = TransferStatusDefineValue.ActionTodo.valueOf(task.getActionTodo());
				switch(actionTodoValue) {
					case RENAME_AT_LOCAL:
						downloadIfNewRemotePathExist("renameTaskForLocal", targetServer, isFolderType, newRenameLocalPath, sourceFolderDir, sourceName);
					break;
				}
				return true;
			}else {
				boolean bMove = true;
				// When only the new path exists the move already happened, so only the tables are
				// updated.
				if(!fileLocalPath.equals(newRenameLocalPath) && (oldFileExist || !newFileExist)) {
					//move local file
					if(isFolderType) {
						// Only a folder move's result decides the table update; file moves leave
						// bMove true.
						bMove = notTriggerEventMove(oldFile.getPath(), newFile.getPath(), isFolderType);
						DebugLog.log("move directory on local, from:" + oldFile + ", to:" + newFile + ", moveResult:" + bMove);
					}else {
						String sourceExtension = FilenameUtils.getExtension(fileLocalPath);
						String targetExtension = FilenameUtils.getExtension(newRenameLocalPath);
						// With an unchanged extension the move goes through newPath + '.temp', a
						// name getSkipFileFilter ignores; for example renaming 'a.txt' to 'b.txt'
						// passes through 'b.txt.temp'.
						if (sourceExtension.equalsIgnoreCase(targetExtension)) {
							// move through a temporary name first
							String tempPath = newRenameLocalPath + ".temp";
							QCL_File tempFile = new QCL_File(mContext, tempPath);
							notTriggerEventMove(oldFile.getPath(), tempFile.getPath(), isFolderType);
							notTriggerEventMove(tempFile.getPath(), newFile.getPath(), isFolderType);
						}else{
							notTriggerEventMove(oldFile.getPath(), newFile.getPath(), isFolderType);
						}

						DebugLog.log("move file on local, from:" + oldFile + ", to:" + newFile);
					}
				}
				// The table update uses local directories and names; renameTaskUpdateDb maps them
				// to NAS paths itself.
				if(bMove) {
					//change local table info
					FolderSyncManager.SubmitTaskResult updateDbResult = renameTaskUpdateDb(task.getServerUniqueId(), isFolderType, sourceFolderDir, targetParentFolderDir, sourceName, targetName, TransferStatusDefineValue.ActionTodo.valueOf(task.getActionTodo()), actionTimestamp, folderSyncServerType, null);
					if (updateDbResult != FolderSyncManager.SubmitTaskResult.SUBMIT_OK) {
						return false;
					}
					// After a folder rename, content the NAS has under the new path is queued for
					// download.
					if (isFolderType) {
						downloadIfNewRemotePathExist("renameTaskForLocal-Folder", targetServer, isFolderType, newRenameLocalPath, sourceFolderDir, sourceName);
					}
				}
			}
		}catch(Exception e){
			// Clears the pending action for the new path so a later real event there is not
			// mistaken for sync's own.
			removeFormattedPathToSyncActionByNasSide(isFolderType, newRenameLocalPath);
			e.printStackTrace();
			return false;
		}
		// Watching restarts only on success paths; the false returns above skip it.
		StartMonitorFile(task, true);
		if(isFolderType) {
			StartMonitorDirectory(newRenameLocalPath);
		}
		return true;
	}

	/**
	 * Builds and queues a rename or move task. The old item is looked up in the offline table by
	 * NAS-relative path, or built fresh and sized from whichever local path exists; new local and
	 * NAS paths are filled in. RENAME and MOVE go to the upload queue, every other action to the
	 * download queue. A missing server or a new NAS path not starting with '/' drops the log; no
	 * network or an exception keeps it.
	 */
	public FolderSyncManager.SubmitTaskResult requestRenameTask(String serverUniqueId, boolean isFolderType, String targetFolderDir, String targetParentFolderDir, String sourceName, String targetName, TransferStatusDefineValue.ActionTodo actionTodo, long actionTimestamp, TransferTaskParam.SyncType folderSyncServerType, TransferTaskParam.TransferTaskListener listener){
		try {
			QCL_Server targetServer;
			QBW_ServerController serverController = new QBW_ServerController(mContext);
			if (serverUniqueId == null || serverUniqueId.isEmpty()) {
				DebugLog.log("Error @uploadSyncFile, server uniqueID is null");
				return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
			} else {
				targetServer = serverController.getMonitorServer(serverUniqueId, folderSyncServerType.ordinal());
				if (targetServer == null) {
					DebugLog.log("Error @uploadSyncFile, server is null");
					return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
				}
			}
			// Server checks come before the network check, so a bad server id drops the log even
			// offline.
			if( !SyncUtils.isNetworkAvailableWithSetting(mContext)){
				return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_KEEP_LOG;
			}

			// Local old and new paths, then the same two mapped to NAS paths through
			// getFolderSyncNasFolderDir; isFolderType selects the folder form.
			String targetPath = SyncUtils.formatPath(isFolderType, targetFolderDir, sourceName);
			String newTargetPath = SyncUtils.formatPath(isFolderType, targetParentFolderDir, targetName);
			String folderSyncNasOldFolderDir = SyncUtils.formatPath(isFolderType, SyncUtils.getFolderSyncNasFolderDir(targetFolderDir, mFolderSyncPath), sourceName);
			String folderSyncNasNewFolderDir = SyncUtils.formatPath(isFolderType, SyncUtils.getFolderSyncNasFolderDir(targetParentFolderDir, mFolderSyncPath), targetName);
			String nasFolderDir = FilenameUtils.getFullPath(folderSyncNasOldFolderDir);
			QCL_FileItem targetItem = null;
			// Folder rows are stored under the folder path with an empty name, file rows under
			// directory and name.
			if(isFolderType) {
				targetItem = getOfflineFileInfo(targetServer.getNASUid(), targetServer.getNasUserId(), folderSyncNasOldFolderDir, "");
			}else {
				targetItem = getOfflineFileInfo(targetServer.getNASUid(), targetServer.getNasUserId(), nasFolderDir, sourceName);
			}
			// With no row, a new item is built from the paths and sized from the old path if
			// present, else from the new one.
			if(targetItem == null) {
				targetItem = QCL_FileItem.newFileItem(isFolderType, targetPath, folderSyncNasOldFolderDir);
				QCL_File targetFile = new QCL_File(mContext, targetPath);
				QCL_File newTargetFile = new QCL_File(mContext, newTargetPath);
				if (targetFile.exists()) {
					targetItem.setSize(String.valueOf(targetFile.length()));
				} else if (newTargetFile.exists()) {
					targetItem.setSize(String.valueOf(newTargetFile.length()));
				}
			}
			// A NAS path that does not start with '/' means the local path was not under the sync
			// folder, so the task is not queued.
			if(folderSyncNasNewFolderDir == null || !folderSyncNasNewFolderDir.startsWith("/")){
				DebugLog.log("Error move direcotry, at request, newRemotePath:" + folderSyncNasNewFolderDir);
				return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
			}
			//make new item
			targetItem.setNewLocalPath(newTargetPath);
			targetItem.setNewRemotePath(folderSyncNasNewFolderDir);
			targetItem.setServerUniqueId(mFolderSyncServer);
			targetItem.setOriginalPath(targetPath);
			targetItem.setPath(newTargetPath);
			if (isFolderType ) {
				targetItem.setSize("0");
				targetItem.setType("Folder");
			}else{
				targetItem.setExtention(FilenameUtils.getExtension(newTargetPath));
			}
			// The item always stores RENAME as its action; the task parameter carries the actual
			// actionTodo used by the queue.
			targetItem.setActionTodo(String.valueOf(TransferStatusDefineValue.ActionTodo.RENAME));
			targetItem.setTransferStatus(0);

			TransferStatusDefineValue.TypeCode typeCode;
			// Only RENAME and MOVE touch the NAS; the local variants are handled by the download
			// side.
			if( actionTodo == TransferStatusDefineValue.ActionTodo.RENAME || actionTodo == TransferStatusDefineValue.ActionTodo.MOVE){
				typeCode = TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD;
			}else{
				typeCode = TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD;
			}
			return TransferManager.getInstance().addTransferItem(typeCode,new TransferTaskParam("requestRenameTask", actionTodo, targetServer, targetItem, targetItem.getTargetPath(), actionTimestamp, listener));
		}catch(Exception e){
			e.printStackTrace();
			return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_KEEP_LOG;
		}
	}

	/**
	 * Rewrites the offline and synced-view rows after a rename or move has happened on disk or on
	 * the NAS. The item is looked up by NAS-relative path, falling back to the sync root's row,
	 * and the log is dropped when neither exists. Both tables then get renameDirectory or
	 * renameFile, followed by reOrganizeTable when rows changed. Empty directories return
	 * FILE_NOT_EXIST_REMOTE and exceptions keep the log.
	 */
	public FolderSyncManager.SubmitTaskResult renameTaskUpdateDb(String serverUniqueId, boolean isFolderType, String targetFolderDir, String targetParentFolderDir, String sourceName, String targetName, TransferStatusDefineValue.ActionTodo actionTodo, long actionTimestamp, TransferTaskParam.SyncType folderSyncServerType, TransferTaskParam.TransferTaskListener listener){
		try {
			QCL_Server targetServer;
			QBW_ServerController serverController = new QBW_ServerController(mContext);
			if (serverUniqueId == null || serverUniqueId.isEmpty()) {
				DebugLog.log("Error @uploadSyncFile, server uniqueID is null");
				return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
			} else {
				targetServer = serverController.getMonitorServer(serverUniqueId, folderSyncServerType.ordinal());
				if (targetServer == null) {
					DebugLog.log("Error @uploadSyncFile, server is null");
					return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
				}
			}
			// Both directories are required; an empty one returns FILE_NOT_EXIST_REMOTE without
			// touching the tables.
			if( !SyncUtils.isStringNotEmpty(targetFolderDir) || !SyncUtils.isStringNotEmpty(targetParentFolderDir)) {
				DebugLog.log(String.format("oldDir:%s, newDir:%s", targetFolderDir, targetParentFolderDir));
				return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_FILE_NOT_EXIST_REMOTE;
			}
			// Plain concatenation, so both directories must end with a separator, for example
			// '/s/a/' + 'x.txt'.
			String targetPath = targetFolderDir + sourceName;
			String newTargetPath = targetParentFolderDir + targetName;
			QCL_File sourceLocation = new QCL_File(mContext, targetPath);
			//get item
			String nasFolderDir = SyncUtils.getFolderSyncNasFolderDir(targetFolderDir, mFolderSyncPath);
			QCL_FileItem targetItem = null;
			// A folder row is keyed by its own path in directory form with an empty name.
			if(isFolderType) {
				targetItem = getOfflineFileInfo(targetServer.getNASUid(), targetServer.getNasUserId(), SyncUtils.formatDir(nasFolderDir + sourceName), "");
			}else {
				targetItem = getOfflineFileInfo(targetServer.getNASUid(), targetServer.getNasUserId(), nasFolderDir, sourceName);
			}
			// When the item has no row, the row of the sync root, an empty relative directory,
			// stands in so the table updates below still run.
			if(targetItem == null) {
				if(isFolderType) {
					nasFolderDir = SyncUtils.formatDir("");
					targetItem = getOfflineFileInfo(targetServer.getNASUid(), targetServer.getNasUserId(), nasFolderDir, "");
				}else {
					nasFolderDir = "";
					targetItem = getOfflineFileInfo(targetServer.getNASUid(), targetServer.getNasUserId(), nasFolderDir, "");
				}
			}
			if(targetItem == null) {//can't find db item
				SyncUtils.genBasicFileItem(true,targetServer,mContext,null,isFolderType,"","","");
				return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
			}
			// The item's NAS target becomes the old directory mapped to the NAS, which
			// reOrganizeTable and later tasks read.
			String targetRemoteFolder = SyncUtils.getFolderSyncNasFolderDir(targetFolderDir, mFolderSyncPath);
			//update item
			targetItem.setServerUniqueId(mFolderSyncServer);
			targetItem.setOriginalPath(targetPath);
			targetItem.setPath(newTargetPath);
			String sourceFolderDir;
			String targetParentFolderPath;
			// Folders get the folder type, an empty name, size 0 and the old folder path as
			// destination; files keep their directory and take the new name.
			if (isFolderType ) {
				sourceFolderDir = SyncUtils.formatDir(targetPath);
				targetParentFolderPath = SyncUtils.formatDir(newTargetPath);
				targetItem.setType(CommonResource.FOLDER_TYPE);
				targetItem.setName("");
				targetItem.setDownloadDestPath(sourceFolderDir);
				targetItem.setTargetPath(targetRemoteFolder);
				targetItem.setSize("0");
			}else{
				sourceFolderDir = FilenameUtils.getFullPath(targetPath);
				targetParentFolderPath = FilenameUtils.getFullPath(newTargetPath);
				targetItem.setName(targetName);
				targetItem.setDownloadDestPath(sourceFolderDir);
				targetItem.setTargetPath(targetRemoteFolder);
				targetItem.setExtention(FilenameUtils.getExtension(targetName));
				if (sourceLocation.exists()) {
					targetItem.setSize(String.valueOf(sourceLocation.length()));
				}
			}
			targetItem.setActionTodo(String.valueOf(TransferStatusDefineValue.ActionTodo.RENAME));
			// The status is fixed at 102 for the rewritten item.
			targetItem.setTransferStatus(102);
			// Relative paths drop the sync path text, for example '/s/a/x/' with sync path '/s/'
			// gives 'a/x/'; parentPath then joins the new one to the NAS sync root.
			String sourceFolderRelativelyPath = sourceFolderDir.replace(mFolderSyncPath,"");
			String sourceParentFolderRelativelyPath = targetParentFolderPath.replace(mFolderSyncPath,"");

			// NAS path of the new parent, passed as the first path argument of both table renames.
			String parentPath = "/home/.Qsync/Mobile/"+ sourceParentFolderRelativelyPath;
			//***update OfflineFileInfoTable
			QCL_OfflineFileInfoDatabaseManager offlineFileInfoTable = new QCL_OfflineFileInfoDatabaseManager(mContext);
			int dbResult = 0;
			if(isFolderType) {
				dbResult = offlineFileInfoTable.renameDirectory(mFolderSyncServer, parentPath, sourceFolderRelativelyPath, sourceParentFolderRelativelyPath, sourceFolderRelativelyPath, sourceParentFolderRelativelyPath,QCL_OfflineFileInfoDatabaseManager.SyncType.FOLDER_SYNC);
			}else{
				dbResult = offlineFileInfoTable.renameFile(mFolderSyncServer, parentPath, sourceFolderDir, targetParentFolderPath, sourceName, targetName, QCL_OfflineFileInfoDatabaseManager.SyncType.FOLDER_SYNC);
			}
			// reOrganizeTable runs only when the rename changed at least one row; folders are
			// reorganized with an empty name.
			if(dbResult > 0){
				// reorganize table
				String reorganizedName = ( isFolderType == true ? "" : targetName);
				offlineFileInfoTable.reOrganizeTable(parentPath, reorganizedName, serverUniqueId, targetServer.getNASUid(), targetServer.getNasUserId());
			}
			DebugLog.log("[Rename] OfflineFileInfoTable dbResult :" + dbResult);
			//***update syncViewInfoTable
			QCL_SyncedViewDatabaseManager syncedViewInfoTable = new QCL_SyncedViewDatabaseManager(mContext);
			// The synced-view table gets the same rename with the same arguments as the offline
			// table.
			if(isFolderType) {
				dbResult = syncedViewInfoTable.renameDirectory(mFolderSyncServer, parentPath, sourceFolderRelativelyPath, sourceParentFolderRelativelyPath, sourceFolderRelativelyPath, sourceParentFolderRelativelyPath,QCL_OfflineFileInfoDatabaseManager.SyncType.FOLDER_SYNC);
			}else{
				dbResult = syncedViewInfoTable.renameFile(mFolderSyncServer, parentPath, sourceFolderDir, targetParentFolderPath, sourceName, targetName, QCL_OfflineFileInfoDatabaseManager.SyncType.FOLDER_SYNC);
			}
			if(dbResult > 0){
				// reorganize table
				String reorganizedName = ( isFolderType == true ? "" : targetName);
				syncedViewInfoTable.reOrganizeTable(parentPath, reorganizedName, serverUniqueId, targetServer.getNASUid(), targetServer.getNasUserId());
			}
			DebugLog.log("[Rename] syncedViewInfoTable dbResult :" + dbResult);
		}catch(Exception e){
			e.printStackTrace();
			return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_KEEP_LOG;
		}
		return FolderSyncManager.SubmitTaskResult.SUBMIT_OK;

	}

	/**
	 * Carries out a queued NAS rename. It makes sure the session manager is initialized, gets a
	 * session and checks the old NAS path. If it exists the item is renamed; for a folder with
	 * recorded upload failures, every local item under the new folder is logged again. If it is
	 * missing an entry is logged for the new path instead. The tables are then updated, and when
	 * entries were logged the rows of a vanished old local path are cleared.
	 */
	protected boolean renameTask(QCL_Server server, QCL_FileItem task, long actionTimestamp, TransferTaskParam.SyncType folderSyncServerType){
		
		// Initializes the session manager on first use, since this can run before any UI has set
		// it up.
		if(!QBW_SessionManager.getSingletonObject().isInited()){
			QBW_SessionManagerConfiguration sessionManagerConfig =  new QBW_SessionManagerConfiguration.Builder(mContext).setAuthenticationAPI(new AuthController(mContext)).seLoginStatusListener(null).setSupportRedirect(true).build();
			QBW_SessionManager.getSingletonObject().init(sessionManagerConfig);
		}
		QBW_CommandResultController commandResultController = new QBW_CommandResultController();
		QCL_Session session = QBW_SessionManager.acquireSingletonObject().acquireSession(server,true, commandResultController);
		
		if(session != null && !session.getSid().isEmpty()){
			//do the task
			boolean isFolderType = task.isFolderType();
			String fileRemotePath = SyncUtils.formatPath(isFolderType,task.getTargetPath(),task.getName());
			String newRenameRemotePath = task.getNewRemotePath();
			String fileLocalPath = SyncUtils.formatPath(isFolderType,task.getDownloadDestPath(), task.getName());
			String newRenameLocalPath = task.getNewLocalPath();
			String sourceFolderDir;
			String targetParentFolderDir;
			String sourceName;
			String targetName;
			String sourceLocalFolderDir;
			String targetLocalParentFolderDir;
			// Folders use the SyncUtils parent helpers and files the FilenameUtils split, for both
			// the NAS and the local paths.
			if(isFolderType) {
				sourceFolderDir = SyncUtils.getParentFolderDir(fileRemotePath);
				sourceName = SyncUtils.getParentFolderName(fileRemotePath);
				targetParentFolderDir = SyncUtils.getParentFolderDir(newRenameRemotePath);
				targetName = SyncUtils.getParentFolderName(newRenameRemotePath);
				sourceLocalFolderDir = SyncUtils.getParentFolderDir(fileLocalPath);
				targetLocalParentFolderDir = SyncUtils.getParentFolderDir(newRenameLocalPath);
			}else{
				sourceFolderDir = FilenameUtils.getFullPath(fileRemotePath);
				sourceName = FilenameUtils.getName(fileRemotePath);
				targetParentFolderDir = FilenameUtils.getFullPath(newRenameRemotePath);
				targetName = FilenameUtils.getName(newRenameRemotePath);
				sourceLocalFolderDir = FilenameUtils.getFullPath(fileLocalPath);
				targetLocalParentFolderDir = FilenameUtils.getFullPath(newRenameLocalPath);
			}
			//do rename
			int status [] = new int[1];
			// The old NAS path is checked by parent directory and name; the result goes into
			// status[0].
			SyncProcessHelper.getInstance(mContext).getNasFileInfo(isFolderType,sourceFolderDir, sourceName,session, status,null);
			boolean haveSyncCloudLog = false;
			int returnValueBool = -1;
			// status 3: file exists on NAS, status 2: file not found on NAS
			if(status[0] == 3){
				int returnValue = ListController.rename(session,targetParentFolderDir,sourceName,targetName,null);
				DebugLog.log("[Rename] command result:" + returnValue );
				if(returnValue == 1) {
					returnValueBool = 1;
					if (isFolderType) {//rename folder work around
						QCL_OfflineFileInfoDatabaseManager offlineFileInfoTable = new QCL_OfflineFileInfoDatabaseManager(mContext);
						// itemFailCount over the folder's UPLOAD rows decides whether the folder's
						// contents are logged again after the rename.
						long retryFileCount = offlineFileInfoTable.itemFailCount(server.getUniqueID(),task.getTargetPath(),TransferStatusDefineValue.ActionTodo.UPLOAD.toString() ,3);
						if (retryFileCount > 0) {
							ArrayList<String> fileList = new ArrayList<String>();
							QCL_File targetFolder = new QCL_File(mContext,newRenameLocalPath);
							// Every local path under the renamed folder is collected and logged
							// with the same op value onHandleCreateEvent uses.
							getLocalFolderItemRecursive(fileList, targetFolder);
							for (String filePath:fileList) {
								//insert log
								String nasFolderDir = SyncUtils.getFolderSyncNasFolderDir(filePath, mFolderSyncPath);
								boolean isFolder =  SyncUtils.isDirectoryByPath(filePath);
								qbox_get_sync_log.Data data = new qbox_get_sync_log.Data(isFolder,14,"",nasFolderDir, filePath, TransferTaskParam.SyncType.FOLDER_SYNC);
								FolderSyncManager.getInstance(mContext).insertEventLogToDb("renameTask.for.folder", data, task.getServerUniqueId());
							}
							haveSyncCloudLog = true;
						}
					}
				}
			}else if(status[0] == 2){
				//insert log
				qbox_get_sync_log.Data data = new qbox_get_sync_log.Data(isFolderType,14,"",SyncUtils.formatPath(isFolderType,targetParentFolderDir,targetName), newRenameLocalPath, TransferTaskParam.SyncType.FOLDER_SYNC);
				// The old NAS path is gone, so instead of renaming, the new local path is logged
				// against the new NAS path.
				FolderSyncManager.getInstance(mContext).insertEventLogToDb("renameTask", data, task.getServerUniqueId());
				returnValueBool = 1;
				haveSyncCloudLog = true;
			}

			// The tables are updated only after a rename or a logged replacement; other outcomes
			// return false untouched.
			if(returnValueBool == 1){//	 update DB
				FolderSyncManager.SubmitTaskResult updateDbResult = renameTaskUpdateDb(task.getServerUniqueId(), isFolderType, sourceLocalFolderDir, targetLocalParentFolderDir, sourceName, targetName, TransferStatusDefineValue.ActionTodo.valueOf(task.getActionTodo()), actionTimestamp, folderSyncServerType, null);
				// Rows of the old local path are removed only if nothing exists there any more.
				if( haveSyncCloudLog ){
					QCL_FileItem fileItem = new QCL_FileItem();
					fileItem.setDownloadDestPath(FilenameUtils.getFullPath(fileLocalPath));
					fileItem.setName(FilenameUtils.getName(fileLocalPath));
					fileItem.setType(isFolderType ? CommonResource.FOLDER_TYPE : "");
					if(!(new QCL_File(mContext, fileLocalPath)).exists()) {
						SyncProcessHelper.getInstance(mContext).removeAllFileInfoByLocal(fileItem, server);
					}
				}
				if (updateDbResult != FolderSyncManager.SubmitTaskResult.SUBMIT_OK) {
					DebugLog.log("renameTask update db fail");
					return false;
				}
			}
			// True only when the rename or replacement happened and the table update returned OK.
			return returnValueBool == 1;
		}else{
			DebugLog.log("get session fail, errorCode:" + commandResultController.getErrorCode());
		}
		return false;
	}


    /**
     * Renames on the NAS with a session for the server, restarts watching at the new local path
     * and rewrites both tables; it returns nothing, and a missing server id, server or session
     * only logs.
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
                DebugLog.log("get session fail, errorCode:"+commResult.getErrorCode());
                return;
            }
            // The NAS directory is derived from the local directory relative to the sync folder.
            String nasFolderDir = SyncUtils.getFolderSyncNasFolderDir(targetDir, mFolderSyncPath);
            DebugLog.log( "[Rename] command result:" + ListController.rename(session, nasFolderDir, originalName, newName, null));
            String orgFullFilename = targetDir+originalName;
            String newFullFilename = targetDir+newName;
            int dbResult;

            // The new local path is read from disk to choose between folder and file handling.
            File targetFile = new File(newFullFilename);

            QCL_FileItem item = QCL_FileItem.valueOf(targetFile);
            item.setServerUniqueId(mFolderSyncServer);
            boolean bDirType = targetFile.isDirectory();

            if(bDirType)
            {
                item.setType(CommonResource.FOLDER_TYPE);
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

            // Relative paths drop the sync path text, and tmpPath joins the new one to the NAS
            // sync root.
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
     * Builds an item with SyncUtils.genBasicFileItem and starts watching it as folder sync; for a
     * folder the directory part of filename is also walked so its contents are watched.
     */
    public QCL_FileItem genBasicFileItemWithMonitor(boolean bMirror, QCL_Server server, @Nullable QCL_FileItem rawItem0, boolean bIsFolder, String targetPath, String filename, String downloadDestPath)
    {
        QCL_FileItem item = SyncUtils.genBasicFileItem(bMirror, server, mContext, rawItem0, bIsFolder, targetPath, filename, downloadDestPath);

        // For a folder filename ending in a separator, getFullPath returns it unchanged, so the
        // folder itself is walked.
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
     * Queues a NAS-side delete on the upload queue. fileName is the local path: folders keep the
     * whole path in directory form with an empty name, files are split into directory and name. A
     * null nasFolderDir is derived from the local directory. Watching stops before queuing. A
     * missing server drops the log; no network keeps it.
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
        // For example '/s/a/b.txt' gives directory '/s/a/' and name 'b.txt', while a folder '/s/a'
        // becomes '/s/a/' with an empty name.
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
        // Derived from the local directory relative to the sync folder when the caller gives no
        // NAS directory.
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

            // Watching stops before the task is queued, so the delete cannot be reported back as a
            // local change.
            StopMonitorFile(item, true);
            TransferTaskParam transferTaskParam = new TransferTaskParam("deleteFolderSyncFile",
                    TransferStatusDefineValue.ActionTodo.DELETE,
                    server,
                    item,
                    item.getTargetPath(),
                    syncType,
                    sequenceId,
                    transferTaskListener);
            // STOP_SYNC deletes are hidden from the transfer list.
            if(syncType == TransferTaskParam.SyncType.STOP_SYNC)
            {
                transferTaskParam.setShowInTransferState(false);
            }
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
     * Queues a device-side delete on the download queue. While folder sync is on and the remote
     * sync folder is missing, the listener is told the task completed with OK and nothing is
     * queued; the listener must not be null in that case.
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

        // Checked after the network test, so without a network the shortcut is not taken and the
        // log is kept.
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
        // Stops folder sync and then, through mOnResetFolderSync, enables it again on the same
        // folder.
        StopFolderSync(mOnResetFolderSync, false);
    }

    /**
     * Shown at most once until reset: the preference flag is set before the dialog and cleared
     * again by option 0 or by a successful flag upload in createFolderSyncFlagOnNas. Log
     * processing and queued folder-sync transfers stop before the dialog appears.
     */
    public void showFolderSyncFolderMissDialog()
    {
        final SharedPreferences sharePrefs = mContext.getSharedPreferences("qsync_preferences",Context.MODE_PRIVATE);

        // The flag check and set happen together, so repeated calls while the dialog is up do
        // nothing.
        if(sharePrefs.getBoolean("folder_sync_problem_dialog_show", false) == false)
        {
            // Written with commit, so a second call on another thread already sees the flag.
            sharePrefs.edit().putBoolean("folder_sync_problem_dialog_show", true).commit();

            // Pending work is stopped before the user chooses, whichever option is taken.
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
                            // Option 0 stops folder sync and allows the dialog again; option 1
                            // stops and re-enables sync on the same folder.
                            switch(which)
                            {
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
     * Blocks the calling thread, polling the NAS sync root once a second while getNasFileInfo
     * reports status 3. The handler gets message 1 before the first check and message 2 after the
     * last. It sleeps between checks, so calling it on the main thread freezes the UI.
     */
    final public void WaitForDeleteFolderSyncFolder(@NonNull  QCL_Session session, Handler progressDialogHandler, int nMaxWaitTime)
    {
        if((null == session) || (null == progressDialogHandler))
        {
            DebugLog.log("Parameter is null, session:"+session+", progressDialogHandler:"+progressDialogHandler);
            return;
        }

        int nCheckedCount = nMaxWaitTime;
        // A maximum of 0 or less means wait without limit.
        if(nMaxWaitTime <= 0)
        {
            nCheckedCount = Integer.MAX_VALUE;
        }
        SyncProcessHelper syncProcessHelper = SyncProcessHelper.getInstance(mContext);
        boolean bRemoteFolderRemoving = false;

        QBW_CommandResultController commResult = new QBW_CommandResultController();
        //show dialog
        progressDialogHandler.sendEmptyMessage(1);
        // Up to nMaxWaitTime + 1 checks: the count is decremented after each check and the loop
        // continues while it is at least 0, so 2 allows three checks.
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
                    e.printStackTrace();
                }
            }
            // Counted on every pass, including the one that finds the folder gone.
            nCheckedCount--;
        }while(bRemoteFolderRemoving == true && nCheckedCount >= 0);
        // Sent in every case, whether the folder disappeared or the limit ran out.
        progressDialogHandler.sendEmptyMessage(2);
    }

    ///////////////////////////////////////////////////////////////

    protected final NasDaemonTaskState deleteFolderSyncFile(QCL_Server server,
                                                   QCL_FileItem item,
                                                   TransferTaskParam.SyncType syncType)
    {
        // Carries out a NAS delete and returns the NAS task state: -1 without a session, 7 when
        // the item has no stored row (after logging an op value 4 entry if the NAS path still
        // exists) or when the NAS path is missing. Folder-sync and offline deletes use
        // deleteAfterCheck with the stored size and time, STOP_SYNC deletes without the check,
        // others use multiDelete. A failed delete logs the NAS path again; success removes the
        // local rows.
        NasDaemonTaskState ret = new NasDaemonTaskState();
        SyncProcessHelper syncProcessHelper = SyncProcessHelper.getInstance(mContext);
        QCL_FileItem offlineInfoFileItem = null;

        // Initializes the session manager on first use, as in renameTask.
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
        // A session without an id counts as a failure and returns status -1.
        if((null == session) || (session.getSid().isEmpty()))
        {
            DebugLog.log("@deleteFolderSyncFile, get session fail, errorCode:"+commResult.getErrorCode());
            ret.setStatus(-1);
            return ret;
        }
        commResult.reset();

        //check remote file
        int[] retStatus = new int[1];
        // The NAS path is checked before any table lookup; retStatus is read in several places
        // below.
        syncProcessHelper.getNasFileInfo(item, session, retStatus, commResult);

        //check Path or file which exist in db and need to be delete
        String fullPath = item.getTargetPath();
        fullPath = SyncUtils.formatDir(fullPath);
        String filename = item.getName();
        boolean bPathDelete = true;
        // The item's type decides between the folder split and the file split below.
        bPathDelete = CommonResource.isFolderType(item.getType());

        String path = "";
        if(bPathDelete)
        {
            // Splits a folder path ending in a separator into parent and name: '/a/b/c/' gives
            // path '/a/b/' and name 'c'.
            int iPos = fullPath.lastIndexOf("/");
            int iPos1 = fullPath.substring(0, iPos).lastIndexOf("/") + 1;
            path = fullPath.substring(0, iPos1);
            filename = fullPath.substring(iPos1, iPos);
        }
        else
        {
            // For a file the formatted target path is the directory and the item's name is the
            // file name.
            path = fullPath;
            filename = item.getName();
        }
        ArrayList<String> arList = new ArrayList<String>();
        arList.add(filename);

        // Folder-sync and offline deletes need a stored row from either table to supply the
        // expected size and time.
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

        // Status 3 per the existing comment above means the NAS path is still there.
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
                // The NAS deletes only when the item still matches the stored size and time.
                ret = ListController.deleteAfterCheck(session, bPathDelete, path, filename, Long.parseLong(offlineInfoFileItem.getSize()), Long.parseLong(offlineInfoFileItem.getTime()));
                DebugLog.log("[SYNC] - deleteAfterCheck, path:"+path+filename+", result:"+ret.getStatus());
            }
            else if(syncType == TransferTaskParam.SyncType.STOP_SYNC)
            {
                // Stop-sync deletes always treat the path as a folder and skip the size and time
                // check.
                ret = ListController.deleteAfterCheck(session, true, path, filename, 0, 0);
            }
            else
            {
                // Other sync types delete the single name in one multiDelete call.
                ret = ListController.multiDelete(session, path, arList, 1, null);
            }

            DebugLog.log("[SYNC] - Path delete, result:"+ret.getStatus()+", folderPath:"+path+", fileName:"+filename);
            if (ret.getStatus() == 1)
            {
                // After deleting the sync root while folder sync is off, the monitor server record
                // is removed too.
                if ("/home/.Qsync/Mobile/".equals(item.getTargetPath()) && false == mIsFolderSyncEnable)
                {
                    QBW_ServerController serverController = new QBW_ServerController(mContext);
                    serverController.deleteMonitorServer(item.getServerUniqueId());
                }
            }
            else
            {
                // On failure the NAS item is logged again with op value 4 and a remote log id.
                String filepath = SyncUtils.formatPath(bPathDelete, path, filename);
                String relatePath = SyncUtils.getFolderSyncLocalDir(filepath, mFolderSyncPath);
                qbox_get_sync_log.Data data = new qbox_get_sync_log.Data(bPathDelete, 4, "", filepath, relatePath, TransferTaskParam.SyncType.FOLDER_SYNC);
                data.setRemoteLogId();
                FolderSyncManager.getInstance(mContext).insertEventLogToDb("deleteFolderSyncFile3", data, mFolderSyncServer);
            }
        } else {
            DebugLog.log(String.format("[SYNC] - Path delete, Remote file not exist"));
        }

        // Rows are removed only for status 1; a status 7 from a missing NAS path leaves them in
        // place.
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
     * Records and queues an upload. The local file must exist; the item is saved in the offline
     * and synced-view tables as UPLOAD before the network check, so a KEEP_LOG result still leaves
     * it recorded. A missing server id, destination or NAS path drops the log.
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
        // NAS target is nasFolderDir in directory form plus the base name, which is empty for
        // folders.
        String targetPath = SyncUtils.formatDir(nasFolderDir)+fileBaseName;

        //add item to list and send message to worker to process
        File file = new File(downloadSource);
        // A missing local path ends the request before any server lookup.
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

        // The server is flagged as confirmed before the item is built from it.
        server.setSameNasConfirmSuccess(true);
        // genBasicFileItem may rewrite the destination and target, so both are read back from the
        // item and those values are checked below.
        QCL_FileItem item = SyncUtils.genBasicFileItem(true, server, mContext, null,  bFolder, targetPath, downloadSource, downloadDest);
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
                    item.setSize(Long.toString(file.length()));
                    item.setLocalLastModifyTime(String.valueOf(file.lastModified()));
                    item.setActionTodo(String.valueOf(TransferStatusDefineValue.ActionTodo.UPLOAD));

                    // Recorded before queuing, with the insert time, the file's size and
                    // last-modified time, and UPLOAD as action.
                    SyncProcessHelper syncProcessHelper = SyncProcessHelper.getInstance(mContext);
                    syncProcessHelper.insertFileItemIntoDb(mContext, server, item, syncType, TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD);
                    syncProcessHelper.insertFileItemToSyncedView(mContext, server, item, syncType);

                    // Offline, the recorded item stays and the log is kept for a later retry.
                    if (!SyncUtils.isNetworkAvailableWithSetting(mContext))
                    {
                        return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_KEEP_LOG;
                    }

                    DebugLog.log("[SYNCED]On file changed ready to upload: target:" + item.getTargetPath() + ", fileName:" + item.getName());
                    item.setTransferStatus(1);
                    FolderSyncManager.SubmitTaskResult result = FolderSyncManager.SubmitTaskResult.SUBMIT_NONE;
                    // The task's action comes from iActionTodo; the item's stored action stays
                    // UPLOAD either way.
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

    /**
     * Records and queues a device-side download: the item is built and watched, stored in both
     * tables with transfer status 4, queued on the download queue, and its offline-table status is
     * updated after queuing.
     */
    public SubmitTaskResult requestDownloadFolderSyncFile(String server, boolean isDir, String targetPath, String targetName, String localPath,
                                                          String size, TransferStatusDefineValue.ActionTodo actionTodo, TransferTaskParam.SyncType syncType, long orderValue, TransferTaskParam.TransferTaskListener listener) {
        QBW_ServerController instForSC = new QBW_ServerController(mContext);
        QCL_Server server2 = instForSC.getMonitorServer(server, syncType.ordinal());
        QCL_FileItem qclFileItem = genBasicFileItemWithMonitor(true, server2, null, isDir, targetPath, targetName, localPath);
        // A null size is stored as '0'.
        qclFileItem.setSize((size != null) ? size : "0");
        qclFileItem.setServerUniqueId(server);
        qclFileItem.setTransferStatus(4);
        SyncProcessHelper syncProcessHelper = SyncProcessHelper.getInstance(mContext);
        syncProcessHelper.insertFileItemIntoDb(mContext, server2, qclFileItem, syncType, TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD);
        syncProcessHelper.insertFileItemToSyncedView(mContext, server2, qclFileItem, syncType);
        SubmitTaskResult submitResult = SubmitTaskResult.SUBMIT_NONE;
        TransferTaskParam ttp = new TransferTaskParam("requestDownloadFolderSyncFile", actionTodo, server2, qclFileItem, qclFileItem.getTargetPath(), syncType, orderValue, listener);
        submitResult = TransferManager.getInstance().addTransferItem(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD, ttp);
        // Runs after addTransferItem, so the status written reflects any change made while
        // queuing.
        SyncProcessHelper.getInstance(mContext).updateOfflineTableTransferStatus(mContext, server2, qclFileItem);
        return submitResult;
    }

    /**
     * Same steps as requestDownloadFolderSyncFile; only the task's source name differs, and
     * actionTodo decides what the task does.
     */
    public SubmitTaskResult requestMKDirFolderSyncFile(String server, boolean isDir, String targetPath, String targetName, String localPath,
                                                       String size, TransferStatusDefineValue.ActionTodo actionTodo, TransferTaskParam.SyncType syncType, long orderValue, TransferTaskParam.TransferTaskListener listener) {
        QBW_ServerController instForSC = new QBW_ServerController(mContext);
        QCL_Server server2 = instForSC.getMonitorServer(server, syncType.ordinal());
        QCL_FileItem qclFileItem = genBasicFileItemWithMonitor(true, server2, null, isDir, targetPath, targetName, localPath);
        qclFileItem.setSize((size != null) ? size : "0");
        qclFileItem.setServerUniqueId(server);
        qclFileItem.setTransferStatus(4);
        SyncProcessHelper syncProcessHelper = SyncProcessHelper.getInstance(mContext);
        syncProcessHelper.insertFileItemIntoDb(mContext, server2, qclFileItem, syncType, TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD);
        syncProcessHelper.insertFileItemToSyncedView(mContext, server2, qclFileItem, syncType);
        SubmitTaskResult submitResult = SubmitTaskResult.SUBMIT_NONE;
        TransferTaskParam ttp = new TransferTaskParam("requestMKDirFolderSyncFile", actionTodo, server2, qclFileItem, qclFileItem.getTargetPath(), syncType, orderValue, listener);
        submitResult = TransferManager.getInstance().addTransferItem(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD, ttp);
        SyncProcessHelper.getInstance(mContext).updateOfflineTableTransferStatus(mContext, server2, qclFileItem);
        return submitResult;
    }

    /**
     * Turns folder sync on for the session's server. Returns false when it is already on in
     * preferences or the session is missing. Otherwise it stores the folder path when given, the
     * server details and encoded password, and the enabled flag; a new thread then registers the
     * monitor server, stores the NAS's latest log id, creates the '/.sync' compare file and calls
     * StartFolderSync. Returns true once that thread starts, before setup finishes.
     */
    public final boolean enableFolderSync(final Context context, final QCL_Session session, String dirName) {
        final SharedPreferences pref = mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
        // The flag is read from preferences, not from memory, so a stop that has just committed
        // false allows a restart.
        mIsFolderSyncEnable = pref.getBoolean("folder_sync_is_enabled", false);
        if (mIsFolderSyncEnable) {
            DebugLog.log("Folder Sync was already enabled");
            return false;
        }
        // A session without an id counts as missing and nothing is written.
        if (session == null || session.getSid().isEmpty()) {
            return false;
        }

        if (SyncUtils.isStringNotEmpty(dirName)) {
            pref.edit().putString("folder_sync_folder_path", dirName).commit();
        }

        // The user name and encoded password are kept so deleteFolderSyncFlagOnNas and
        // isExistFolderSyncFlagOnNas can sign in later.
        pref.edit()
                .putString("folder_sync_server_name", session.getServer().getName())
                .putString("folder_sync_server_uniqueid", session.getServer().getUniqueID())
                .putString("folder_sync_server_uid", session.getServer().getNASUid())
                .putString("folder_sync_folder_username", session.getServer().getUsername())
                .putString("folder_sync_folder_passwd", QCL_DatabaseUtil.passwordEncode(
                        session.getServer().getPassword(), 1))
                .putBoolean("folder_sync_is_enabled", true).commit();
        mIsFolderSyncEnable = pref.getBoolean("folder_sync_is_enabled", false);
        // NAS calls run on this thread so the caller does not wait for the network.
        new Thread(new Runnable() {
            @Override
            public void run() {
                QBW_ServerController instForSC = new QBW_ServerController(mContext);
                instForSC.newMonitorServer(session.getServer());
                //get the latest log ID
                FolderSyncManager instance = FolderSyncManager.getInstance(context);
                long logId = instance.getQsyncMaxLog(session);
                // A log id of 0 or less is not stored.
                if (logId > 0) {
                    instance.updateCurrentQsyncLogIdToPreference(logId);
                }

                String dirName = pref.getString("folder_sync_folder_path", "");
                DetectFileChange detectfileChange = DetectFileChange.getInstance(mContext);
                detectfileChange.createCompareFile(dirName, "/.sync", "");

                // StartFolderSync re-reads the preferences written above, including the folder
                // path.
                StartFolderSync(true);
            }
        }).start();
        // Returned before the thread finishes, so callers cannot assume sync is already running.
        return true;
    }

    /**
     * Reads the settings from preferences and, if enabled and complete, sets the in-memory path
     * and server, clears pending NAS-side actions, starts the media observer and runs
     * FolderSyncTask in start mode.
     */
    public final void StartFolderSync(boolean isFirstRun) {
        SharedPreferences pref = mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
        mIsFolderSyncEnable = pref.getBoolean("folder_sync_is_enabled", false);
        if (!mIsFolderSyncEnable) {
            DebugLog.log("Folder Sync is not enabled");
            return;
        }
        String server = pref.getString("folder_sync_server_uniqueid", "");
        String dirName = pref.getString("folder_sync_folder_path", "");
        if (server == null || server.isEmpty()) {
            DebugLog.log("Error folder sync server unique id!!");
            return;
        }
        if (dirName == null || dirName.isEmpty() ) {
            DebugLog.log("Error folder sync path!!");
            return;
        }
        mFolderSyncServer = server;
        mFolderSyncPath = dirName;
        // The task does the first-run scan until the init-scan preference is set, which happens
        // after a confirmed start.
        boolean isFstRun = !pref.getBoolean("folder_sync_init_scan_ok", false);
        // QCL_File.shouldGetPermission on the sync folder decides whether manual change checks are
        // enabled.
        mIsSyncFileManualFromExternalSD = new QCL_File(mContext, dirName).shouldGetPermission();
        // Pending actions from a previous session are dropped so they cannot swallow new events.
        if (mSyncActionByNasSide != null) {
            mSyncActionByNasSide.clear();
        }

        // Registered only for sync folders under DCIM or Pictures on Android 6.0 and later.
        StartMediaContentObserver();

        if (mFolderSyncTaskThread == null || !mFolderSyncTaskThread.isAlive()) {
            mFolderSyncTaskThread = new FolderSyncTask();
            mFolderSyncTaskThread.setName("FolderSyncTask.start");
        }
        // If the task thread is still running, setParam only changes its parameters and nothing
        // new starts.
        mFolderSyncTaskThread.setParam(1, server, dirName, isFstRun, mISetStartFolderSync);
        if (mFolderSyncTaskThread.getState() == Thread.State.NEW
                || mFolderSyncTaskThread.getState() == Thread.State.TERMINATED) {
            mFolderSyncTaskThread.start();
        }
    }

    /**
     * Runs FolderSyncTask in stop mode. Returns false when a task thread is still running; then
     * only its parameters are changed and the stop does not happen now.
     */
    public final boolean StopFolderSync(OnSetFolderSync iSetStartFolderSync, boolean isDeleteAllFolderSyncFlagOnNas) {
        if (mFolderSyncTaskThread == null || !mFolderSyncTaskThread.isAlive()) {
            mFolderSyncTaskThread = new FolderSyncTask();
            mFolderSyncTaskThread.setName("FolderSyncTask.stop");
        }
        // The current in-memory server and path are passed, which StopMonitorFolderSync ignores in
        // favour of preferences.
        mFolderSyncTaskThread.setParam(2, mFolderSyncServer, mFolderSyncPath, false, iSetStartFolderSync);
        mFolderSyncTaskThread.setDeleteAllFolderSyncFlag(isDeleteAllFolderSyncFlagOnNas);
        if (mFolderSyncTaskThread.getState() == Thread.State.NEW
                || mFolderSyncTaskThread.getState() == Thread.State.TERMINATED) {
            mFolderSyncTaskThread.start();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Rescans only when the preferences name a server and a folder and no task is running.
     */
    public final void ReScanFolderSync() {
        SharedPreferences pref = mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
        String server = pref.getString("folder_sync_server_uniqueid", "");
        String dirName = pref.getString("folder_sync_folder_path", "");
        if (server == null || server.isEmpty()) {
            DebugLog.log("Error folder sync server unique id!!");
            return;
        }
        if (dirName == null || dirName.isEmpty() ) {
            DebugLog.log("Error folder sync path!!");
            return;
        }

        // Checked after the preference checks, so a missing setting logs an error even while a
        // task runs.
        if (!mIsCanRescanFolderSync) return;
        if (mFolderSyncTaskThread == null || !mFolderSyncTaskThread.isAlive()) {
            mFolderSyncTaskThread = new FolderSyncTask();
            mFolderSyncTaskThread.setName("FolderSyncTask.rescan");
        }
        mFolderSyncTaskThread.setParam(3, server, dirName, false, mISetStartFolderSync);
        if (mFolderSyncTaskThread.getState() == Thread.State.NEW
                || mFolderSyncTaskThread.getState() == Thread.State.TERMINATED) {
            mFolderSyncTaskThread.start();
        }
    }

    public final boolean isCanRescanFolderSync() {
        return mIsCanRescanFolderSync;
    }

    /**
     * Fills list with the NAS paths of every file under strPath and of each subfolder whose own
     * call returns non-zero, listing 500 entries per request. Returns -1 without a session or when
     * the listing reports status 5, otherwise this folder's reported total plus the totals
     * returned for its subfolders.
     */
    public long getNASFolderItemRecursive(ArrayList<String> list , QCL_Session ss, String serverID, String strPath) {
        long count = 0;
        long startingIndex = 0;
        long totalCount = 0;
        long[] arrProTotalCount = {0};
        if (list == null) {
            DebugLog.log("ItemList does not new, please new a instance first");
            return 0;
        }
        // A session without an id is treated like no session.
        if (ss == null || ss.getSid().isEmpty()) return -1;
        do {
            // Each request asks for a page of 500 entries starting at startingIndex.
            String content = ListController.getFileList(mContext, ss, strPath, startingIndex, 500, null, true, 0, 0, true, null, null);
            // Unknown JSON fields are ignored and property names match case-insensitively, so
            // extra fields in the listing do not break parsing.
            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            mapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
            try {
                get_list getListObj = mapper.readValue(content, get_list.class);
                if(getListObj.getStatus() == 5){
                    return -1;
                }
                ArrayList<get_list.Datas>FList = getListObj.getDatas();
                if (FList != null) {
                    for(get_list.Datas fileListClass : FList) {
                        // Folders are skipped here; the second parse below returns folder names
                        // for recursion.
                        if(fileListClass.getIsfolder().equals("1")) {
                            continue;
                        } else {
                            String fileName = fileListClass.getFilename();
                            list.add(SyncUtils.formatPath(strPath, fileName));
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // parseFileListToFile returns the folder names of this page and writes the folder's
            // total into arrProTotalCount.
            ArrayList<String> fileList = ListController.JSONParser.parseFileListToFile(content, arrProTotalCount, 1, "/.tmp", serverID, strPath, false, new QBW_CommandResultController());

            if (fileList.size() > 0) {
                for (String fileName : fileList) {
                    // Subfolder paths are built with '/', so strPath must not end with a
                    // separator.
                    String folderName = strPath + "/" +fileName;
                    totalCount = getNASFolderItemRecursive(list , ss, serverID, folderName);
                    // A subfolder is listed only when its call returned a non-zero total.
                    if (totalCount != 0) {
                        list.add(SyncUtils.formatDir(SyncUtils.formatPath(strPath, fileName)));
                        count += totalCount;
                    }
                }
            }

            // Pages by 500 until the start index reaches the reported total: 1200 entries take
            // requests at 0, 500 and 1000.
            startingIndex = startingIndex + 500;
        } while (startingIndex < arrProTotalCount[0]);
        totalCount = count + arrProTotalCount[0];
        return totalCount;
    }
    /**
     * Depth-first: each directory's path is added before its contents, using File.getPath, so
     * folder paths have no trailing separator. A directory listFiles cannot read returns null and
     * adds nothing.
     */
    public static void getLocalFolderItemRecursive(Collection<String> itemList, File file) {
        File[] files = file.listFiles();
        if (files != null) {
            for (File item : files) {
                if (item.isDirectory()) {
                    itemList.add(item.getPath());
                    getLocalFolderItemRecursive(itemList , item);
                } else {
                    itemList.add(item.getPath());
                }
            }
        }
    }

    /**
     * Uploads an empty marker file to the NAS flag path when getNasFileInfo reports status 2 for
     * it, the not-found case named in renameTask. The upload is queued hidden from the transfer
     * list, and a successful upload clears the folder-missing dialog flag.
     */
    private void createFolderSyncFlagOnNas() {
        QBW_ServerController instForSC = new QBW_ServerController(mContext);
        QCL_Server server = instForSC.getMonitorServer(mFolderSyncServer, TransferTaskParam.SyncType.FOLDER_SYNC.ordinal());

        // Any status other than 2, including a failed check, leaves the NAS untouched.
        if (isExistFolderSyncFlagOnNas() == 2) {
            String curFlagFileName = SystemConfig.getFolderSyncFlagFilePath(mFolderSyncServer, mFolderSyncPath);
            String flagFile = FilenameUtils.getName(curFlagFileName);
            // The local marker lives in the cache directory under the flag file's name and is
            // created empty when missing.
            File cacheFlagFile = new File(mContext.getCacheDir(), flagFile);
            if (cacheFlagFile.exists()) {
                //do nothing
            } else {
                try {
                    cacheFlagFile.createNewFile();
                } catch( IOException e ) {
                    e.printStackTrace();
                }
            }
            String remoteFolder = SystemConfig.getFolderSyncFlagFilePath(mFolderSyncServer, mFolderSyncPath);
            String localFlagFileName = cacheFlagFile.getPath();
            QCL_FileItem qclFileItem = SyncUtils.genBasicFileItem(mContext, null, false, remoteFolder, localFlagFileName, "");

            // NOT_SYNC keeps this upload out of the folder-sync handling.
            TransferTaskParam param = new TransferTaskParam("createFolderSyncFlagOnNas", TransferStatusDefineValue.ActionTodo.UPLOAD_CONFIG,
                    server, qclFileItem, qclFileItem.getTargetPath(),
                    TransferTaskParam.SyncType.NOT_SYNC);
            param.setTransferTaskListener(new TransferTaskParam.TransferTaskListener() {
                @Override
                public void onTaskRejected(QCL_FileItem qclFileItem, long nTotalTansferSize) { }
                @Override
                public void onTaskComplete(QCL_FileItem qclFileItem, long nTotalTansferSize, SubmitTaskResult submitTaskResult) {
                    DebugLog.log("createFolderSyncFlagOnNas, result:" + submitTaskResult.ordinal());
                    if (submitTaskResult == SubmitTaskResult.SUBMIT_OK) {
                        SharedPreferences pref = mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
                        pref.edit().putBoolean("folder_sync_problem_dialog_show", false).commit();
                    }
                }
            });
            // Hidden from the transfer list the user sees.
            param.setShowInTransferState(false);
            TransferManager.getInstance().addTransferItem(TransferStatusDefineValue.TypeCode.TYPE_UPLOAD, param);
        }
    }

    /**
     * Deletes either the whole flag directory or only this sync folder's flag file on the NAS,
     * signing in with the user name and decoded password saved in preferences. The saved
     * credentials are removed afterwards whether or not the delete worked. Returns true only when
     * multiDelete reports status 1.
     */
    public boolean deleteFolderSyncFlagOnNas(boolean isDeleteAllFlagDirectory) {
        SharedPreferences pref = mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
        String username = pref.getString("folder_sync_folder_username", "");
        String passwd = QCL_DatabaseUtil.passwordDecode(pref.getString("folder_sync_folder_passwd", ""), 1);
        boolean isDeleteOK = false;

        QBW_ServerController instForSC = new QBW_ServerController(mContext);
        QCL_Server server = instForSC.getMonitorServer(mFolderSyncServer, TransferTaskParam.SyncType.FOLDER_SYNC.ordinal());
        // Falls back to the plain server record when no monitor server is stored for folder sync.
        if (server == null) {
            server = instForSC.getServer(mFolderSyncServer);
        }
        server.setUsername(username);
        server.setPassword(passwd);
        QBW_SessionManager sm = QBW_SessionManager.getSingletonObject();
        QCL_Session ss = sm.acquireSession(server, new QBW_CommandResultController());
        if (ss != null && ss.getSid().length() > 0) {
            String flagFullName = "";
            // For a flag directory '/f/flags/', the form without separator '/f/flags' splits into
            // directory '/f/' and name 'flags', so the directory itself is deleted.
            if(isDeleteAllFlagDirectory){
                String flagDir = SystemConfig.getFolderSyncFlagFileDir();
                flagFullName = FilenameUtils.getFullPathNoEndSeparator(flagDir);
            }else{
                flagFullName = SystemConfig.getFolderSyncFlagFilePath(mFolderSyncServer, mFolderSyncPath);
            }
            String flagDir = FilenameUtils.getFullPath(flagFullName);
            String flagFile = FilenameUtils.getName(flagFullName);
            ArrayList<String> names = new ArrayList<String>();
            names.add(flagFile);
            // Deletes the one name from its parent directory.
            if (ListController.multiDelete(ss, flagDir, names, 1L, null).getStatus() == 1)
            {
                isDeleteOK = true;
            }
        }

        // Credentials are dropped even when no session could be acquired.
        pref.edit().remove("folder_sync_folder_username").remove("folder_sync_folder_passwd").commit();

        return isDeleteOK;
    }
    /**
     * Returns the status getNasFileInfo writes for the flag file; createFolderSyncFlagOnNas
     * uploads the flag when this is 2. It signs in with the credentials saved in preferences.
     */
    public int isExistFolderSyncFlagOnNas() {
        SharedPreferences pref = mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
        String username = pref.getString("folder_sync_folder_username", "");
        String passwd = QCL_DatabaseUtil.passwordDecode(pref.getString("folder_sync_folder_passwd", ""), 1);
        QBW_ServerController instForSC = new QBW_ServerController(mContext);
        QCL_Server server = instForSC.getMonitorServer(mFolderSyncServer, TransferTaskParam.SyncType.FOLDER_SYNC.ordinal());
        server.setUsername(username);
        server.setPassword(passwd);
        QBW_SessionManager sm = QBW_SessionManager.getSingletonObject();
        QCL_Session ss = sm.acquireSession(server, new QBW_CommandResultController());
        String flagDir = FilenameUtils.getFullPath(SystemConfig.getFolderSyncFlagFilePath(mFolderSyncServer, mFolderSyncPath));
        String flagFile = FilenameUtils.getName(SystemConfig.getFolderSyncFlagFilePath(mFolderSyncServer, mFolderSyncPath));
        int status[] = new int[1];
        SyncProcessHelper.getInstance(mContext).getNasFileInfo( false, flagDir, flagFile, ss, status, null);

        return status[0];
    }

    /**
     * Walks a directory recursively and starts watching every entry with folder-sync observers.
     * Entries QCL_FileItem.valueOf cannot convert are logged to FolderSyncManager with the create
     * op value instead. Returns false if the path is missing, unreadable or under a disabled
     * directory, and true otherwise.
     */
    private boolean StartMonitorDirectory(String strPath) {
        QCL_File srcFile = new QCL_File(mContext, strPath);
        boolean result = true;

        if (!srcFile.exists()) {
            return false;
        }
        try {
            File[] files = srcFile.listFiles();
            if (files == null) return false;
            // Checked after listing, so a disabled directory is not walked at all.
            if (isDisableFileObserverByFolder(strPath)) return false;

            for (File item : files) {
                QCL_FileItem qclFileItem = QCL_FileItem.valueOf(item);
                // An entry that cannot be turned into an item is still reported, as a create event
                // carrying its NAS-relative path.
                if (qclFileItem == null) {
                    String uploadTargetPath = SyncUtils.getFolderSyncNasFolderDir(item.getPath(), mFolderSyncPath);
                    qbox_get_sync_log.Data log = new qbox_get_sync_log.Data( item.isDirectory(), 14
                            , "", uploadTargetPath, item.getPath(), TransferTaskParam.SyncType.FOLDER_SYNC );
                    FolderSyncManager fsMgr = FolderSyncManager.getInstance(mContext);
                    fsMgr.insertEventLogToDb("StartMonitorDirectory", log, mFolderSyncServer );
                    continue;
                }
                qclFileItem.setServerUniqueId(mFolderSyncServer);
                if (item.isDirectory()) {
                    // Folder items use the folder path plus '/' and an empty name, the form used
                    // for folder keys across this class.
                    qclFileItem.setDownloadDestPath(item.getPath() + "/");
                    qclFileItem.setType(CommonResource.FOLDER_TYPE);
                    qclFileItem.setName("");
                    StartMonitorFile(qclFileItem, true);
                    StartMonitorDirectory(item.getPath());
                } else {
                    // File items use the parent directory plus '/', their size and their
                    // last-modified time.
                    qclFileItem.setDownloadDestPath(item.getParent() + "/");
                    qclFileItem.setSize(String.valueOf(item.length()));
                    qclFileItem.setLocalLastModifyTime(String.valueOf(item.lastModified()));
                    StartMonitorFile(qclFileItem, true);
                    DebugLog.log("FolderSync, file:" + item.getPath());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    /**
     * Walks the tree like StartMonitorDirectory and calls StopMonitorFile for each entry; isDelete
     * decides whether entries leave the tables or are only stopped. Unconvertible entries are
     * skipped and disabled directories are not checked.
     */
    private boolean StopMonitorDirectory(String strPath, boolean isDelete) {
        QCL_File srcFile = new QCL_File(mContext, strPath);
        boolean result = true;

        if (!srcFile.exists()) {
            return false;
        }
        try {
            File[] files = srcFile.listFiles();
            if (files == null) return false;
            for (File item : files) {
                QCL_FileItem qclFileItem = QCL_FileItem.valueOf(item);
                if (qclFileItem == null) continue;
                qclFileItem.setServerUniqueId(mFolderSyncServer);
                if (item.isDirectory()) {
                    qclFileItem.setDownloadDestPath(item.getPath() + "/");
                    qclFileItem.setType(CommonResource.FOLDER_TYPE);
                    qclFileItem.setName("");
                    StopMonitorFile(qclFileItem, isDelete);
                    StopMonitorDirectory(item.getPath(), isDelete);
                } else {
                    qclFileItem.setDownloadDestPath(item.getParent() + "/");
                    qclFileItem.setSize(String.valueOf(item.length()));
                    qclFileItem.setLocalLastModifyTime(String.valueOf(item.lastModified()));
                    StopMonitorFile(qclFileItem, isDelete);
                    DebugLog.log("Stop Monitor, file:" + item.getPath());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Registers a camera broadcast receiver on the versions selected by isMarshMallowBetweenNMR1
     * when the sync folder lies under the DCIM directory of any storage volume. A received file
     * path is turned into a CREATE event on the FolderChangeObserver of the matching directory.
     */
    @Deprecated
    private void StartCameraEventReceiver(){
        if (!SyncUtils.isMarshMallowBetweenNMR1())
            return;

        if(!isEnableFolderSync())
            return;

        QCL_StorageHelper.determineStorageOptions(mContext);
        boolean engbale=false;
        // Compared case-insensitively, so '/storage/x/dcim/' matches a DCIM folder written with
        // capitals.
        for (int j = 0; j < QCL_StorageHelper.getPaths().length; j++) {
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
                    String dir = FilenameUtils.getFullPath(filePath);
                    String fileName = FilenameUtils.getName(filePath);
                    FileObserverItem foi = null;
                    // The first watch entry whose destination directory matches, exactly or
                    // ignoring case, supplies the observer.
                    for (FileObserverItem fi : mObserverSet.values()) {
                        String observerDir = fi.mFileItem.getDownloadDestPath();
                        if (dir.equals(observerDir) || dir.toLowerCase().equals(observerDir.toLowerCase())) {
                            foi = fi;
                            break;
                        }
                    }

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
     * Registers a MediaContentObserver on Android 6.0 and later, using the libVLC AndroidUtil
     * version check, when the sync folder lies under DCIM or Pictures on any storage volume. A
     * reported media path is fed to the matching directory's observer as a CREATE event.
     */
    private void StartMediaContentObserver(){
        // Earlier versions rely on FileObservers alone.
        if (!AndroidUtil.isMarshMallowOrLater)
            return;

        if(!isEnableFolderSync())
            return;

        QCL_StorageHelper.determineStorageOptions(mContext);
        boolean engbale=false;
        // Every volume from QCL_StorageHelper is checked; the first match enables the observer.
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

        // A sync folder outside those directories clears the reference and registers nothing.
        if(!engbale){
            mMediaContentObserver=null;
            return;
        }

        if(mMediaContentObserver==null){
            // Uses mHandler, so media callbacks arrive on the handler's thread.
            mMediaContentObserver=new MediaContentObserver(this.mHandler,this.mContext, new MediaContentObserver.ObserverCallback() {
                @Override
                public void onReceive(String filePath) {
                    DebugLog.log("MediaContentObserver, filePath:" + filePath);
                    if (!SyncUtils.isStringNotEmpty(filePath))
                        return;
                    String dir = FilenameUtils.getFullPath(filePath);
                    String fileName = FilenameUtils.getName(filePath);
                    FileObserverItem foi = null;
                    // The first entry whose destination directory matches wins; entries in one
                    // directory share a single observer when registered through StartMonitorFile.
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
     * Looks up offline-table rows; with several matches the last row read is returned, and null
     * when none match or the query fails. The cursor and database are closed in every case.
     */
    private QCL_FileItem getOfflineFileInfo(String filePath, String serverName, String tableName, String folderSyncPath) {
        QCL_FileItem qcl_fileItem = null;
        Cursor cursor = null;
        QCL_OfflineFileInfoDatabaseManager qcl_offlineFileInfoDatabaseManager = new QCL_OfflineFileInfoDatabaseManager(mContext);
        try {
            cursor = qcl_offlineFileInfoDatabaseManager.query(filePath, serverName, tableName, folderSyncPath);
            if ((cursor != null) && (cursor.moveToFirst())) {
                // Reads every row, keeping only the last parsed item.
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
        // Marks one NAS item for offline use or cancels it. Setting creates the local destination
        // folder; an already downloaded file only triggers a completeness check, otherwise the
        // item is watched, marked DOWNLOAD and logged with op value 20. Cancelling removes the
        // item's logs, queued transfers and rows, stops watching, deletes the local and temp
        // files, removes empty parent folders, and refreshes the UI when asked.
        if (fileItem == null) {
            return;
        }
        QCL_Server qcl_server = temp_qcl_voserver;
        // Without a server argument the item's own server is looked up.
        if (temp_qcl_voserver == null) {
            QBW_ServerController qbw_serverController = new QBW_ServerController(mContext);
            qcl_server = qbw_serverController.getServer(fileItem.getServerUniqueId());
        } else {
            // A given server that does not match the item's server leaves qcl_server null.
            if (fileItem.getServerUniqueId().equals(temp_qcl_voserver.getUniqueID())) {
                qcl_server = temp_qcl_voserver;
            } else {
                qcl_server = null;
            }
        }
        // With no folder path, the current browsing folder is used, or the item's search path when
        // it came from a search.
        if (folderPath == null || folderPath.equals("")) {
            folderPath = new String(CommonResource.getCurrentFolderPath());
            if (fileItem.getSearchPath() != null && fileItem.getSearchPath().length() > 0)
                folderPath = fileItem.getSearchPath();
        }
        String targetPath = null;
        String displayPath = fileItem.getDisplayPath();
        // targetPath keeps the NAS folder; folderPath becomes its local destination below.
        targetPath = folderPath;
        folderPath = CommonResource.getDownloadDestFolderPath(mContext, folderPath, qcl_server, true);

        fileItem.setTargetPathAndDisplayPath(targetPath, displayPath);
        fileItem.setDownloadDestPath(folderPath);
        // When TransferManager.initialize returns null nothing is done.
        TransferManager transferManager = TransferManager.initialize(mContext, temp_qcl_voserver);
        if (transferManager != null) {
            if (!isCancelAction) {
                //insertResourceDirectory
                QCL_File file=new QCL_File(mContext,folderPath);
                // The local destination folder is created before the item is watched.
                if(!file.exists())
                    file.mkdirs();

                // An existing local file is not downloaded again; only the completeness check over
                // the NAS target path runs.
                file=new QCL_File(mContext,SyncUtils.formatPath(fileItem.getDownloadDestPath(),fileItem.getName()));
                if(!file.isDirectory() && file.exists()){
                    //listRecursiveCheckComplete
                    SyncUtils.listRecursiveCheckComplete(mContext, false, TransferTaskParam.SyncType.OFFLINE_BROWSE, fileItem.getTargetPath(), temp_qcl_voserver, mIOnListItemListener);
                    return;
                }


                // The item takes the resolved server's id before it is watched and logged.
                fileItem.setServerUniqueId(qcl_server.getUniqueID());
                // Watched as offline browse, so a new directory observer here is a
                // SingleFileObserver.
                StartMonitorFile(fileItem, false);
                fileItem.setActionTodo(String.valueOf(TransferStatusDefineValue.ActionTodo.DOWNLOAD));
                fileItem.setTransferStatus(4);
                String filePath= SyncUtils.formatPath(targetPath, fileItem.getName());

                //insertSyncLogToDb
                qbox_get_sync_log.Data data = new qbox_get_sync_log.Data(CommonResource.isFolderType(fileItem.getType()), fileItem.getSize(), 20, "", filePath, "",fileItem.getDisplayPath(), TransferTaskParam.SyncType.OFFLINE_BROWSE);
                FolderSyncManager.getInstance(mContext).insertEventLogToDb("doOfflineBrowsing",data,qcl_server.getUniqueID());


                if (needUIchange && mIOnListItemListener != null) {
                    mIOnListItemListener.onRefreshFab(true);
                }
            } else {
                // The pre-download mark is removed before anything else, so the UI stops showing
                // the file as pending.
                removePreDownloadItem(SystemConfig.getNasFileHashCode(fileItem));
                String filePathWithServer = fileItem.getTargetPath() + fileItem.getName();
                String downFile = fileItem.getDownloadDestPath() + fileItem.getName();
                DebugLog.log("Do cancel offline, flagAt:" + flagAt + ", file:" + filePathWithServer);
                //DeleteSyncLogByPath
                QCL_QsyncLogDatabaseManager logDbManager=new QCL_QsyncLogDatabaseManager(mContext);
                // Pending log entries for the NAS path are deleted first, so log processing does
                // not re-queue the file.
                logDbManager.deleteByFilePath(filePathWithServer, QCL_OfflineFileInfoDatabaseManager.SyncType.OFFLINE_BROWSE);

                //removeTransferProcessItem
                transferManager.removeTransferProcessItem(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD, qcl_server, fileItem, false);
                transferManager.removeTransferProcessItem(TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD, qcl_server, fileItem, false);

                //deleteOfflineFileItemFromDB
                SyncProcessHelper.getInstance(mContext).deleteOfflineFileItemFromDB(qcl_server, fileItem);

                // Watching stops before the local file is deleted, so the delete produces no
                // event.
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
                // Empty parent folders left behind are removed up to the first non-empty one.
                setParentFolderDisableOffline(fileItem, qcl_server);
                if (isDeleted) {
                    int localLogAction = (fileItem.isFolderType()) ? FileUpdateCenterFragment.LogDisplayAction.FOLDER_DELETED.ordinal() : FileUpdateCenterFragment.LogDisplayAction.FILE_DELETED.ordinal();
                    // 2 with a logged-in server and 1 otherwise.
                    int targetType = isLoginServer() ? 2 : 1;
                    TransferExTask.insertLogToFileUpdateCenter(mContext, TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD, fileItem, temp_qcl_voserver, targetType, TransferStatusDefineValue.ActionTodo.DELETE_AT_LOCAL, localLogAction, TransferTaskParam.SyncType.OFFLINE_BROWSE.ordinal());
                    if (needUIchange) {
                        if (mIOnListItemListener != null) {
                            mIOnListItemListener.onListRefresh(true);
                            mIOnListItemListener.onRefreshFab(false);
                        }
                        // The toast is posted to the main looper because this method runs off the
                        // UI thread.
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
            // Runs for both set and cancel when UI change is requested.
            if (needUIchange && mIOnListItemListener != null) {
                mIOnListItemListener.onListSubThumbnailChanged(fileItem);
            }
        }
    }

    /**
     * Runs set or cancel for a list of items on DoMultiOfflineThread. A running thread doing the
     * opposite action is interrupted and replaced; a running thread doing the same action only
     * receives the new parameters.
     */
    public void doOfflineBrowsingMulti(boolean isCancelAction, QCL_Server server, ArrayList<QCL_FileItem> fileItem_list, IThreadComplete iThreadComplete) {
        if (mDoMultiOfflineThread != null) {
            // isOfflineFileExist of the running thread is its cancel flag, so this compares the
            // two actions.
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
     * Same thread handling as doOfflineBrowsingMulti, but the thread first expands the single
     * folder path into items.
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
     * Same thread handling, with a mixed list of folder and file paths that the thread expands
     * first.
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
     * Cancels offline use for a selection given as parallel lists of parent paths, names and
     * types, reading the first selectedItemCount entries of each. Only items found in the download
     * queue's file info are cancelled, and the list refreshes when the thread completes.
     */
    public void doCancelMultipleOffline(ArrayList<String> currentPathArrayList, ArrayList<String> selectedItemArrayList
        , ArrayList<String> dataTypeArrayList, QCL_Server qcl_server, int selectedItemCount) {
        // If any selected item is a folder, the whole selection goes through the path-based folder
        // thread; otherwise items are built and cancelled directly.
        if (dataTypeArrayList.contains(CommonResource.FOLDER_TYPE)) {
            ArrayList<String> folderArray = new ArrayList<>();
            for (int c = 0; c < selectedItemCount; ++c) {
                String path_withName;
                if (CommonResource.isFolderType(dataTypeArrayList.get(c))) {
                    // Folder paths get a trailing separator, for example '/a/' + 'b' gives
                    // '/a/b/'.
                    path_withName = SyncUtils.formatDir(currentPathArrayList.get(c) + selectedItemArrayList.get(c));
                }else{
                    path_withName = currentPathArrayList.get(c) + selectedItemArrayList.get(c);
                }
                // The check item has an empty destination and the NAS path as target.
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
            // The file-only branch also sets the server id on each item, which isFileInfoExist and
            // the cancel use.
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
     * Walks up from an item and deletes each now-empty parent folder, locally and from the offline
     * table, logging each deletion to the file update center. It stops at the first parent that is
     * missing or still has entries, or at the NAS root.
     */
    public void setParentFolderDisableOffline(@NonNull QCL_FileItem fileItem, QCL_Server qcl_server) {
        int localLogAction;
        int targetType;

        // Works on a copy so the caller's item keeps its paths.
        QCL_FileItem qcl_fileItem = new QCL_FileItem(fileItem);
        String pretarget;
        do {

            QCL_File parentFolder;
            // For a folder item the step to its parent happens at the top of each pass; file items
            // first check their own directory.
            if (CommonResource.isFolderType(qcl_fileItem.getType())) {
                qcl_fileItem.setDownloadDestPath(SyncUtils.getParentFolderDir(qcl_fileItem.getDownloadDestPath()));
                qcl_fileItem.setTargetPath(SyncUtils.getParentFolderDir(qcl_fileItem.getTargetPath()));
                parentFolder = new QCL_File(mContext, qcl_fileItem.getDownloadDestPath());
                pretarget = qcl_fileItem.getTargetPath();
            } else {
                parentFolder = new QCL_File(mContext, qcl_fileItem.getDownloadDestPath());
                pretarget = qcl_fileItem.getTargetPath();
            }
            if (!parentFolder.exists()) {
                return;
            } else {
                // Any remaining entry ends the walk, since the folder is still in use.
                String list[] = parentFolder.list();
                if (list != null && list.length != 0) {
                    return;
                } else {
                    boolean isDeleted = false;
                    // The folder is handled as a folder item with an empty name when its row is
                    // deleted.
                    qcl_fileItem.setName("");
                    qcl_fileItem.setType("Folder");
                    SyncProcessHelper.getInstance(mContext).deleteOfflineFileItemFromDB(qcl_server, qcl_fileItem);
                    try {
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
                    // This runs after the type was set to folder above, so the step to the parent
                    // happens at the top of the next pass.
                    if (!CommonResource.isFolderType(qcl_fileItem.getType())) {
                        qcl_fileItem.setDownloadDestPath(SyncUtils.getParentFolderDir(qcl_fileItem.getDownloadDestPath()));
                        qcl_fileItem.setTargetPath(SyncUtils.getParentFolderDir(qcl_fileItem.getTargetPath()));
                    }
                }
            }
        } while (!SyncUtils.isAtRootFolder(qcl_fileItem.getTargetPath()) && pretarget != null && pretarget.length() > 0);
    }

    /**
     * Walks up from an item and records each parent folder for offline browsing in both tables
     * with status 0. It stops at the NAS root, at a missing folder, at a folder whose contents
     * fail the test below, or when the target path is empty.
     */
    public void setParentFolderEnableOffline(@NonNull QCL_FileItem fileItem, QCL_Server currentLoggedInServer) {
        QCL_FileItem folderFileItem = new QCL_FileItem(fileItem);
        boolean isTheFirst = true;
        while (true) {
            QCL_File qclFolder;
            String p;
            // Folder items move to their parent first; file items start with their own directory.
            if(CommonResource.isFolderType(folderFileItem.getType())){
                folderFileItem.setDownloadDestPath(SyncUtils.getParentFolderDir(folderFileItem.getDownloadDestPath()));
                folderFileItem.setTargetPath(SyncUtils.getParentFolderDir(folderFileItem.getTargetPath()));
                qclFolder = new QCL_File(mContext, folderFileItem.getDownloadDestPath());  // parent path
                p = folderFileItem.getTargetPath();
            }else{
                qclFolder = new QCL_File(mContext, folderFileItem.getDownloadDestPath());  // parent path
                p = folderFileItem.getTargetPath();
            }

            // The root itself is never recorded.
            if (SyncUtils.isAtRootFolder(folderFileItem.getTargetPath()) || !qclFolder.exists()) {
                return;
            }

            // the first folder must hold exactly one child, the following ones only need to be non-empty
            String[] children = qclFolder.list();
            if (children == null || children.length == 0 || (isTheFirst && children.length != 1)) {
                return;
            }



            // The parent is recorded as a folder item: empty name and extension, size 0, status 0.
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

            // An empty target path ends the walk after recording.
            if (p != null && p.length() > 0) {
                isTheFirst = false;
            }else {
                break;
            }

        }
    }

    /**
     * Starts a fresh OfflineRefreshManager over the logged-in server's offline folder,
     * interrupting any running one first. Nothing happens without a network allowed by the
     * settings.
     */
    private void AutoUpdateOfflineFileFromNasFile() {
        if (!SyncUtils.isNetworkAvailableWithSetting(mContext)) {
            DebugLog.log("[SYNC] - AutoUpdateOfflineFileFromNasFile, network is not available");
            return;
        }
        // The offline folder comes from the logged-in server, which may be null when no one is
        // logged in.
        String destPath = CommonResource.getOfflineFileDestFolder(mContext, mCurrentLoggedInServer);
        if (mOfflineRefreshManager != null) {
            mOfflineRefreshManager.interrupt();
            mOfflineRefreshManager = null;
        }
        // Passes the broadcasting listener, so every registered list listener sees the refresh.
        mOfflineRefreshManager = new OfflineRefreshManager(mContext, false, false, destPath, null, false, mCurrentLoggedInServer, true, true, true, mIOnListItemListener, null, null);
        mOfflineRefreshManager.setName("OfflineRefreshManager@Auto");
        mOfflineRefreshManager.start();
    }

    /**
     * Same interval rule as the handler callback: values below 1 switch auto update off, for
     * example 0 stores -1, and the special value runs an update at once with a toast, which needs
     * a thread with a looper.
     */
    public final void setAutoSyncUpdateInterval(int switchValue) {
        if (switchValue == 65244) {
            AutoUpdateOfflineFileFromNasFile();
            Toast.makeText(mContext, "AutoUpdateOfflineFile", Toast.LENGTH_LONG).show();
        } else {
            int interval = switchValue;
            // Anything below 1, including negatives, becomes -1.
            if (interval < 1) {
                interval = -1;
            }
            mAutoSyncUpdateInterval = interval;
            // Scheduled even when the interval is off; TransferManager receives -1 in that case.
            TransferManager.getInstance().startAutoUpdateOnCharging(mAutoSyncUpdateInterval, mAutoSyncUpdateCallback);
        }
    }

    //for sync mode remote folder path miss.
    public void setRemoteFolderSyncFolderMiss(boolean isRemoteFolderSyncFolderMiss) {
        // Read by requestDeleteFolderSyncFileAtLocal together with the folder-sync flag.
        mIsRemoteFolderSyncFolderMiss = isRemoteFolderSyncFolderMiss;
    }

    /**
     * Points an existing watch entry at a refreshed item after a rename; paths without an entry
     * are ignored.
     */
    private void replaceObserverFileItem(String targetPath, QCL_FileItem fileItem) {
        FileObserverItem fileObserverItem = mObserverSet.get(targetPath);
        if(fileObserverItem != null){
            fileObserverItem.mFileItem = fileItem;
        }
    }

    /**
     * Older file move. An existing destination with the same size and time leads to deleting the
     * source; otherwise the destination is deleted and the move tried again. Other failures clear
     * pending actions for both paths and return false.
     */
    @Deprecated
    public boolean notTriggerEventMoveFile(String oldPath, String newPath) {
        DebugLog.log("notTriggerEventMove, path:"+newPath);
        boolean result = true;
        QCL_File src = new QCL_File(mContext, oldPath);
        QCL_File dest = new QCL_File(mContext, newPath);
        try {
            QCL_FileUtils.moveFile(src, dest);
        } catch (FileNotFoundException e) {
            // Pending actions for both paths are cleared so later real events there are logged.
            removeFormattedPathToSyncActionByNasSide(false, oldPath);
            removeFormattedPathToSyncActionByNasSide(false, newPath);
            result = false;
        } catch (FileExistsException e) {
            DebugLog.log(e);
            // Matching size and time mean the destination is already a copy of the source.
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
     * Moves a file or folder with its observers paused so the move produces no sync events.
     * Watching stops for both paths and their directories, for folders also the parents and the
     * whole tree; those directories are disabled meanwhile, and the finally block re-enables and
     * restarts everything. An existing destination is handled as in notTriggerEventMoveFile.
     * Returns false when the source is missing or an IO failure leaves the source in place.
     */
    public boolean notTriggerEventMove(String oldPath, String newPath, boolean isFolder) {
        if(isFolder){
            oldPath = SyncUtils.formatDir(oldPath);
            newPath = SyncUtils.formatDir(newPath);
        }

        boolean result = true;
        String newFullPath = FilenameUtils.getFullPath(newPath);
        String oldFullPath = FilenameUtils.getFullPath(oldPath);
        // Files compare directories, folders compare parents; for example '/s/a/x/' and '/s/a/y/'
        // share the parent '/s/a/'.
        boolean isSameFullpath = newFullPath.equals(oldFullPath);

        String newParentPath = SyncUtils.getParentFolderDir(newPath);
        String oldParentPath = SyncUtils.getParentFolderDir(oldPath);
        // When old and new share a parent, only one directory is disabled and restarted.
        boolean isSameParentPath = newParentPath.equals(oldParentPath);

        DebugLog.log("notTriggerEventMove, path:"+newPath);

        QCL_File src = new QCL_File(mContext, oldPath);
        QCL_File dest = new QCL_File(mContext, newPath);

        // Temporary items address the watches of the two paths, their directories and their
        // parents.
        QCL_FileItem newQclFileItem = QCL_FileItem.newFileItem(isFolder, newPath, ""); // new path
        QCL_FileItem oldQclFileItem = QCL_FileItem.newFileItem(isFolder, oldPath, ""); // old path

        QCL_FileItem fullNewQclFileItem = QCL_FileItem.newFileItem(true, newFullPath, ""); // new fullpath
        QCL_FileItem fullOldQclFileItem = QCL_FileItem.newFileItem(true, oldFullPath, ""); // old fullpath

        QCL_FileItem parentNewQclFileItem = QCL_FileItem.newFileItem(true, newParentPath, ""); // new parent path
        QCL_FileItem parentOldQclFileItem = QCL_FileItem.newFileItem(true, oldParentPath, ""); // old parent path

        try {

            // Both paths stop first, before any directory is disabled.
            StopMonitorCurrentPath(newQclFileItem);
            StopMonitorCurrentPath(oldQclFileItem);

            // Folders pause the parent directories and every watch in both trees; files pause only
            // their directories.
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

                // The trees are only stopped, not removed, so the finally block can restart them.
                StopMonitorDirectory(oldPath, false);
                StopMonitorDirectory(newPath, false);
                DebugLog.log("SyncFileManager, notTriggerEventMove folder, oldP:" + oldPath + ", newP:" + newPath);
                QCL_FileUtils.moveDirectory(src, dest);
            } else {
                // Same directory for both paths means one disable and one stop.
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

            // A missing source counts as failure without retry.
            result = false;

        } catch (FileExistsException e) {

            DebugLog.log(e);
            // Matching size and time mean the destination already holds the same content, so only
            // the source is deleted.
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
            // Waits up to about ten seconds: 100 checks with a 100 ms sleep. An empty source
            // directory is deleted on each check, so a move that left only an empty source still
            // counts as success once it is gone.
            int count = 100;
            do {
                if (!src.exists()) {
                    isSuccess = true;
                    break;
                } else {
                    File[] files = src.listFiles();
                    DebugLog.log("SyncFileManager, *** src path:" + src.getPath() + ", items:" + (files == null ? 0 : files.length) + ", count:" + count);
                    // A listing of null or zero entries means the source can be removed.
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

            // True only when the source disappeared within the wait.
            result = isSuccess;

        } finally {
            // Runs after every outcome, so watches and disabled directories are always restored.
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
                // The new tree is walked again so items moved into it are watched.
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
     * Copy counterpart of notTriggerEventMove: observers on both paths and their directories are
     * stopped during the copy and restarted afterwards, and both trees are walked again.
     * Directories are not disabled here; a failed copy clears any pending action for the
     * destination and returns false.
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

            // Both paths pause before the copy, so creation events at the destination arrive while
            // nothing watches them.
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
            // Clears a pending action for the destination so a later real event there is logged.
            removeFormattedPathToSyncActionByNasSide(isFolder, newPath);
            result = false;
        } finally {
            StartMonitorFile(newQclFileItem, true);
            StartMonitorFile(oldQclFileItem, true);
            if (isFolder) {
                StartMonitorFile(parentNewQclFileItem, true);
                StartMonitorFile(parentOldQclFileItem, true);
                // Both trees are walked so the copied items gain watches.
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
     * Records MKDIR_AT_LOCAL before creating the path, so the creation event that follows is
     * recognized as sync's own and dropped by onHandleCreateEvent. Nothing is created for an
     * existing path and the entry stays; a failed creation removes the entry and returns false.
     */
    public boolean notTriggerEventCreate(String path, boolean isFolder) {
        boolean result = true;
        // isFolder selects the directory-form key, matching how folder events are looked up.
        setFormattedPathToSyncActionByNasSide(isFolder, path, TransferStatusDefineValue.ActionTodo.MKDIR_AT_LOCAL);
        QCL_File mf = new QCL_File(mContext, path);
        // An existing path keeps the pending entry, which a later event at that path will consume.
        if (!mf.exists()) {
            try {
                QCL_FileUtils.forceMkdir(mf);
            } catch (IOException e) {
                e.printStackTrace();
                // The entry is removed so the failed path does not silence a later real event.
                removeFormattedPathToSyncActionByNasSide(isFolder, path);
                result = false;
            }
        }
        return result;
    }

    /**
     * Deletes a path with its observers paused and its directory disabled, then restarts watching.
     * A path missing before or during the delete counts as success; other IO errors return false.
     */
    public boolean notTriggerEventDelete(String path, boolean isFolder) {

        QCL_File f = new QCL_File(mContext, path);
        boolean result = true;
        // Nothing is done when the path is already gone, and true is returned.
        if (f.exists()) {
            // target path
            QCL_FileItem fileItem = QCL_FileItem.newFileItem(isFolder, path, "");
            // full path, if file.
            QCL_FileItem fullPathFileItem = QCL_FileItem.newFileItem(true, FilenameUtils.getFullPath(path), "");
            // parent path, if folder
            QCL_FileItem parentPathFileItem = QCL_FileItem.newFileItem(true, SyncUtils.getParentFolderDir(path), "");

            try {

                StopMonitorCurrentPath(fileItem);
                // Folders pause their parent directory and their whole tree; files pause their own
                // directory.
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

                // The file vanished during the delete, which still counts as success.
                result = true;
                DebugLog.log(e);

            } catch (IOException e) {
                DebugLog.log(e);
                result = false;
            } finally {
                // Restarts run whatever the delete outcome, re-enabling the directory first.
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
     * Stored in directory form so the prefix test in isDisableFileObserverByFolder matches whole
     * folders.
     */
    private void disableFileObserverByFolder(String targetPath) {
        targetPath = SyncUtils.formatDir(targetPath);
        synchronized (mDisableFileObserverSet) {
            mDisableFileObserverSet.add(targetPath);
        }
    }

    /**
     * Removes the exact entry; one enable undoes one disable of the same directory.
     */
    private void enableFileObserverByFolder(String targetPath) {
        targetPath = SyncUtils.formatDir(targetPath);
        synchronized (mDisableFileObserverSet) {
            mDisableFileObserverSet.remove(targetPath);
        }
    }

    /**
     * Prefix test on directory forms, so disabling '/s/a/' also disables '/s/a/b/'.
     */
    private boolean isDisableFileObserverByFolder(String targetPath) {
        boolean isDisable = false;
        targetPath = SyncUtils.formatDir(targetPath);

        synchronized (mDisableFileObserverSet) {
            for (String disableFileObserverFolderTargetPath : mDisableFileObserverSet) {
                // The first disabled prefix found ends the search.
                if (targetPath.startsWith(disableFileObserverFolderTargetPath)) {
                    isDisable = true;
                    break;
                }
            }
        }

        return isDisable;
    }

    /**
     * Only records the pending action; nothing on disk changes. Folders get MKDIR_AT_LOCAL and
     * files DOWNLOAD, which onHandleCreateEvent and onHandleModifyEvent consume. Returns true.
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
     * Removes the pending action only when it is the expected one, so an entry for a different
     * action survives.
     */
    public void removeCheckTriggerEvent(String path, ActionTodo check_todo, boolean isFormatted) {
        ActionTodo actionTodo = getFormattedPathToSyncActionByNasSide(isFormatted, path);
        if(actionTodo == check_todo){
            removeFormattedPathToSyncActionByNasSide(isFormatted, path);
        }
    }

    /**
     * True only while charging, with an interval set, a network available and no mobile-data
     * connection.
     */
    public boolean isEnableAutoSync() {

        if(mIsCharging && mAutoSyncUpdateInterval!=AUTO_FILE_SYNC_OFF){
            boolean networkIsAvailable = QCL_NetworkCheck.networkIsAvailable(mContext);
            // is3GConnected rules out mobile data even when the network check passes.
            boolean is3GConnected = QCL_NetworkCheck.is3GConnected();
            if(networkIsAvailable && !is3GConnected){
                return true;
            }
        }
        return false;
    }

    /**
     * Removes a server's rows from the log, offline, synced-view, transfer and file-update-center
     * tables; each manager is closed after its delete.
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
     * shutdownNow interrupts running jobs; the pool reference is dropped so the next submit
     * creates a new pool.
     */
    public void OfflineThreadPoolShutdown() {
        if (mOfflineThreadPool != null) {
            mOfflineThreadPool.shutdownNow();
            mOfflineThreadPool = null;
        }
    }

    /**
     * A missing or shut-down pool is replaced, so later jobs still run after a shutdown.
     */
    public void OfflineThreadPoolSubmitTaskJob(long taskId, int parallelLevel, QCL_ThreadPool.JobCallable action) {
        if (mOfflineThreadPool == null || mOfflineThreadPool.isShutdown())
            mOfflineThreadPool = new QCL_ThreadPool("OfflineRefresh", true);
        mOfflineThreadPool.SubmitJob(taskId, parallelLevel, action);
    }

    /**
     * Does nothing when no pool exists.
     */
    public void OfflineThreadPoolSetPriorityFirstByGroup(int parallelLevel) {
        if (mOfflineThreadPool == null)
            return;
        mOfflineThreadPool.setPriorityFirstByGroupId(parallelLevel);
    }

    public IOnListItemListener getOnNasFileListItemListener(){
        return mIOnListItemListener;
    }

    /**
     * Registrations are keyed by source, so each screen replaces only its own listener; null
     * unregisters it.
     */
    public void setOnNasFileListItemListener(String source, IOnListItemListener ionListItemListener){
        synchronized (mIOnListItemListenerSet) {
            if(ionListItemListener == null){
                mIOnListItemListenerSet.remove(source);
            }else{
                mIOnListItemListenerSet.put(source, ionListItemListener);
            }
        }
    }

    public final INotifyToFragCallback getNotifyToFragCallback(){
        return mNotifyToFragCallback;
    }

    public final void setNotifyToFragCallback(INotifyToFragCallback notifyToFragCallback){
        mNotifyToFragCallback = notifyToFragCallback;
    }

    /**
     * True when folder sync is on in preferences, the server is the folder-sync server and the NAS
     * target path lies under the NAS sync root.
     */
    public boolean shouldHandleLocalEventToRemoteFolderSyncDirectory(@NonNull QCL_Server server, @NonNull String targetPath) {
        boolean isFolderSyncDir = false;
        String serverUniqueId = server.getUniqueID();
        if (targetPath == null) {
            return isFolderSyncDir;
        }

        SharedPreferences settings = mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
        if (settings.getBoolean("folder_sync_is_enabled", false)) {
            String folderSyncFolderPath = settings.getString("folder_sync_folder_path", "");
            String folderSyncServerUniqueId = settings.getString("folder_sync_server_uniqueid", "");
            // Compared against the preference value, not the in-memory server id.
            if (folderSyncServerUniqueId.equals(serverUniqueId) && targetPath.startsWith("/home/.Qsync/Mobile/")) {
                isFolderSyncDir = true;
            }
        }
        return isFolderSyncDir;
    }

    /**
     * Routes a transfer whose NAS target is inside the sync root into the folder-sync queues.
     * Uploads and moves go to the sync upload queue with COPY_AT_LOCAL or MOVE_AT_LOCAL attached;
     * MKDIR_AT_LOCAL and DELETE_AT_LOCAL go to the sync download queue. Outside the sync root only
     * TYPE_UPLOAD requests are queued, unchanged. Returns the queue used, or null for a missing
     * argument or a rejected request.
     */
    public TypeCode uploadFileToRemoteFolderSyncDirectory(@NonNull String action, @NonNull TransferManager transferManager,
                                                    @NonNull QCL_Server server, @NonNull String filePath,
                                                    @NonNull QCL_FileItem transferItem, @NonNull TypeCode typeCode, @NonNull ActionTodo actionTodo) {
        if (action == null || transferManager == null || server == null || filePath == null || transferItem == null || actionTodo == null) {
            return null;
        }

        // null stands for a rejected request in the return value.
        final TypeCode TYPE_ILLEGAL = null;
        TransferTaskParam.SyncType taskSyncType = TransferTaskParam.SyncType.NOT_SYNC;
        String targetPath = transferItem.getTargetPath();
        if (targetPath == null) {
            return TYPE_ILLEGAL;
        }

        SharedPreferences settings = mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
        boolean shouldHandleFolderSync = shouldHandleLocalEventToRemoteFolderSyncDirectory(server, targetPath);
        // Outside the sync root any queue type other than TYPE_UPLOAD is rejected.
        if (!shouldHandleFolderSync && typeCode != TypeCode.TYPE_UPLOAD) {
            return TYPE_ILLEGAL;
        }

        ActionTodo folderSyncActionTodo = ActionTodo.NONE;
        // Status 1 is set first; the local actions below change it to 4.
        transferItem.setTransferStatus(1);
        if (shouldHandleFolderSync) {
            String folderSyncFolderPath = settings.getString("folder_sync_folder_path", "");
            typeCode = TypeCode.TYPE_SYNC_UPLOAD;
            taskSyncType = TransferTaskParam.SyncType.FOLDER_SYNC;
            // Each handled action maps its target path to the local sync folder and keeps the
            // source file path.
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
                // These two actions run on the device side, so they switch to the download queue.
                case MKDIR_AT_LOCAL:
                case DELETE_AT_LOCAL:
                    transferItem.setDownloadDestPath(SyncUtils.getFolderSyncLocalDir(targetPath, folderSyncFolderPath));
                    transferItem.setPath(filePath);
                    transferItem.setTransferStatus(4);
                    typeCode = TypeCode.TYPE_SYNC_DOWNLOAD;
                    break;
            }
        }
        // The item stores the requested action, while the local follow-up goes into the task
        // parameter.
        transferItem.setActionTodo(String.valueOf(actionTodo));

        TransferTaskParam transferTaskParam = new TransferTaskParam(action, actionTodo, server, transferItem, transferItem.getTargetPath(), taskSyncType);
        // Only uploads and moves carry a local follow-up action.
        if (folderSyncActionTodo != ActionTodo.NONE) {
            transferTaskParam.setCopyMoveToFolderSyncFolder(folderSyncActionTodo);
        }

        transferManager.addTransferItem(typeCode, transferTaskParam);
        return typeCode;
    }

    /**
     * Mirrors a NAS folder rename for offline browsing: if the old folder has an offline row, its
     * local folder is renamed with events suppressed and both tables are rewritten; then every row
     * under the new path is pushed into its watch entry. Returns the new local folder path, or ''
     * when no row was found.
     */
    public String renameOfflineFolder(String parent_path, String old_folder_name, String new_folder_name, QCL_Server srv) {
        String newOfflineFileDestFolderFromDB = "";
        if(srv == null){
            DebugLog.log("server is null");
            return "";
        }

        String old_path = parent_path + old_folder_name;
        old_path = SyncUtils.formatDir(old_path);
        String new_path = parent_path + new_folder_name;
        new_path = SyncUtils.formatDir(new_path);

        QCL_OfflineFileInfoDatabaseManager offlineFileInfoDatabaseManager = new QCL_OfflineFileInfoDatabaseManager(mContext);
        // Folder rows are found by the old path in directory form and an empty name.
        Cursor cursor = offlineFileInfoDatabaseManager.query(srv.getNASUid(), srv.getNasUserId(), old_path, "");
        if(cursor!=null){
            try {
                if (cursor.moveToFirst()) {
                    SyncProcessHelper mSyncProcessHelper = SyncProcessHelper.getInstance(mContext);
                    QCL_FileItem fileItem = SyncProcessHelper.parseOfflineFileInfo(cursor);
                    if ((fileItem != null) && (fileItem.getTargetPath() != null)) {
                        String path = CommonResource.getDownloadDestFolderPath(mContext, fileItem.getTargetPath(), srv, true);
                        // Replaces the last path segment and its trailing '/': '/x/old/' with new
                        // name 'n' gives '/x/n/'; quoteReplacement keeps characters such as '$' in
                        // the name literal.
                        String newFolderPath = path.replaceFirst("([^\\/])+\\/$", Matcher.quoteReplacement(new_folder_name + "/"));
                        QCL_File sourceFolder = new QCL_File(mContext, path);
                        if (sourceFolder.exists()) {
                            SyncFileManager.getInstance(mContext).notTriggerEventMove(path, newFolderPath, true);
                        }

                        // Both tables are rewritten even when the local folder did not exist.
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

        // Rows are queried under the new path, so this runs after the rename above.
        cursor = offlineFileInfoDatabaseManager.queryByFolder(srv.getUniqueID(), srv.getNASUid(), srv.getNasUserId(), new_path);
        try {
            if(cursor!=null){
                if (cursor.moveToFirst()) {
                    do {
                        SyncProcessHelper mSyncProcessHelper = SyncProcessHelper.getInstance(mContext);
                        QCL_FileItem ofliefileItem = SyncProcessHelper.parseOfflineFileInfo(cursor);
                        // Each watch entry keyed by the row's local path gets the refreshed item.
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

    /**
     * File counterpart: the local path is rebuilt from the offline folder setting plus the row's
     * NAS target path, the file is moved with events suppressed, the name column is updated in
     * both tables, and watch entries for the new name are refreshed. Returns the new local path,
     * or '' when no local file was moved.
     */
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
                // The name is updated only when a row for the old name exists.
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        SyncProcessHelper mSyncProcessHelper = SyncProcessHelper.getInstance(mContext);
                        QCL_FileItem fileItem = SyncProcessHelper.parseOfflineFileInfo(cursor);
                        if (fileItem != null) {
                            String offlineFileDestFolderFromSetting = CommonResource.getOfflineFileDestFolder(mContext, srv);
                            if ((offlineFileDestFolderFromSetting != null) && (!offlineFileDestFolderFromSetting.equals(""))) {
                                String targetPathRelateFilePath = fileItem.getTargetPath();
                                // The leading '/' is dropped before joining: offline folder '/o/'
                                // and target '/a/b/' give '/o/a/b/'.
                                if (targetPathRelateFilePath.startsWith("/")) {
                                    targetPathRelateFilePath = targetPathRelateFilePath.substring(1);
                                }
                                offlineFileDestFolderFromSetting = offlineFileDestFolderFromSetting + targetPathRelateFilePath;
                                if (!offlineFileDestFolderFromSetting.endsWith("/")) {
                                    offlineFileDestFolderFromSetting = offlineFileDestFolderFromSetting + "/";
                                }
                            }

                            // Without an offline folder setting both paths are just the names.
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
                    // Only the file_name column changes in each table.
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

        // A failed query returns early without refreshing watches.
        if(cursor == null){
            return newOfflineFileDestFolderFromDB;
        }

        // Rows are queried under the new name, so the refresh sees the update above.
        cursor = offlineFileInfoDatabaseManager.query(srv.getNASUid(), srv.getNasUserId(), path, new_name);
        try{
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

    /**
     * Folder paths are stored in directory form when isFormatted is true; synchronized on this
     * manager like the two accessors below.
     */
    private synchronized void setFormattedPathToSyncActionByNasSide(boolean isFormatted, String path, ActionTodo todo){
        if(isFormatted){
            path = SyncUtils.formatDir(path);
        }
        mSyncActionByNasSide.put(path, todo);
    }

    /**
     * Returns the removed action, or null when none was pending.
     */
    private synchronized ActionTodo removeFormattedPathToSyncActionByNasSide(boolean isFormatted, String path){
        if(isFormatted){
            path = SyncUtils.formatDir(path);
        }
        return mSyncActionByNasSide.remove(path);
    }

    /**
     * Read-only lookup; the caller removes the entry when it consumes it.
     */
    private synchronized ActionTodo getFormattedPathToSyncActionByNasSide(boolean isFormatted, String path){
        if(isFormatted){
            path = SyncUtils.formatDir(path);
        }
        return mSyncActionByNasSide.get(path);
    }

    /**
     * Used as the completion callback of start and rescan tasks, and passed along by
     * StartFolderSync and ReScanFolderSync.
     */
    public void setSetStartFolderSync(OnSetFolderSync iSetStartFolderSync){
        mISetStartFolderSync = iSetStartFolderSync;
    }

    /**
     * Worker thread for folder-sync start (1), stop (2) and rescan (3), chosen through setParam.
     * Its own mFolderSyncPath shadows the manager's field; code here writes
     * SyncFileManager.this.mFolderSyncPath when it means the outer one.
     */
    private class FolderSyncTask extends Thread {
        public static final int FOLDER_SYNC_START   = 1;
        public static final int FOLDER_SYNC_STOP    = 2;
        public static final int FOLDER_SYNC_AGAIN   = 3;

        private int mTaskType;

        private String mServerUniqueId = null;
        /**
         * Path given to setParam; the outer field is reached with SyncFileManager.this.
         */
        private String mFolderSyncPath = null;
        private boolean mFirstRun = false;
        private OnSetFolderSync mOnSetFolderSync = null;
        /**
         * Set only by StopFolderSync; it stays on a reused thread until changed.
         */
        private boolean mIsDeleteAllFolderSyncFlag = false;

        /**
         * Progress dialog shown during first-run and rescan scans; doParseNasFolderRecursive
         * writes to it, so it must exist while scanning.
         */
        private QBU_ProgressDialog mQBU_ProgressDialog = null;

        public FolderSyncTask(){
        }

        /**
         * Changes the parameters of a live thread too, which is how a request arriving during a
         * run is absorbed.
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
				
		@Override
		public void run() {
			// Thread.run with no Runnable target does nothing.
			super.run();
			// Blocks ReScanFolderSync while this task runs; the finally block sets it again.
			mIsCanRescanFolderSync = false;
			try
			{
				switch(mTaskType)
				{
				// Start: creates the local folder if needed. On a first run it uploads the NAS
				// flag, lists the NAS sync root into the '/.initsync' compare file, logs a mkdir
				// for the root and compares, logging NAS-side adds, changes and local deletes and
				// recording identical files as synced. Then it starts watching the folder and its
				// parent, confirms the root is watched and, on a first run, saves the init-scan
				// flag.
				case 1:
				{
					QCL_File inputFile = new QCL_File(mContext, mFolderSyncPath);
					// Parent of the sync folder; FolderObserverThread watches it so removal of the
					// sync folder is noticed.
					QCL_File inputFileParent = (QCL_File)inputFile.getParentFile();
					if(!inputFile.exists()) {
						try {	
							QCL_FileUtils.forceMkdir(inputFile);
						} catch (IOException e) {
							e.printStackTrace();		
							DebugLog.log("FOLDER_SYNC_START error, path not found");
							// A folder that cannot be created ends the start with nothing watched
							// and no callback.
							break;
						}
					}
					//check folderSync equals first time
					if(mFirstRun)
					{
						//create foldersync_flag on the NAS
						createFolderSyncFlagOnNas();
						// Created only when no dialog is showing from an earlier pass.
						if(mQBU_ProgressDialog == null)
						{
							mQBU_ProgressDialog = new QBU_ProgressDialog(mContext);
							mQBU_ProgressDialog.setDialogParam(
									mContext.getString(R.string.start_prepare_sync), 
									mContext.getString(R.string.qbu_start), 
									true, true, true, 90101, R.drawable.ic_launcher_qsync, R.string.hide, null, 0,
									null, 0, null, null);
							mQBU_ProgressDialog.show();
						}
						QBW_ServerController cntlr = new QBW_ServerController(mContext);
						QCL_Server server = cntlr.getServer(mFolderSyncServer);
						// Old init-sync compare data is deleted before the new list is built.
						DetectFileChange.getInstance(mContext).deleteCompareFileForInitSync();	
						// Builds the '/.initsync' compare file from the local folder for this
						// server and the NAS sync root.
						DetectFileChange.getInstance(mContext).createCompareFileForInitSync(mFolderSyncPath, server.getUniqueID(), "/home/.Qsync/Mobile/", "/.initsync", "");
						QBW_CommandResultController cmdController = new QBW_CommandResultController();
						// Without a session the NAS listing is skipped and the compare runs on
						// local data only.
						QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(server, cmdController);
						if (session != null && session.getSid().length() > 0)
						{
							// The NAS root without its trailing separator, used both as listing
							// root and server id argument.
							String nasSyncFolder = SyncUtils.formatDirNoEndSeparator("/home/.Qsync/Mobile/");
							doParseNasFolderRecursive(session, nasSyncFolder, 
									nasSyncFolder, DetectFileChange.getInstance(mContext).getResultPath("/.initsync", "/.currentFileList"));								
						}
						String mLocalLodDir = SyncUtils.getFolderSyncLocalDir("/home/.Qsync/Mobile/", mFolderSyncPath);
						//quick insert
						qbox_get_sync_log.Data dataItem = new qbox_get_sync_log.Data(true, 
								12, "",
								"/home/.Qsync/Mobile/", 
								mLocalLodDir, TransferTaskParam.SyncType.FOLDER_SYNC);
						
						// The root mkdir entry is inserted before the compare results.
						FolderSyncManager.getInstance(mContext).insertEventLogToDb("FolderSyncTask.Mkdir", dataItem,mFolderSyncServer);
						// Counts of non-folder items for added, deleted and modified; when all
						// stay 0 a completion notification is shown at once.
						int[] fileCount ={0, 0, 0};
						// KEEP_TIME_AND_SIZE with no folder path compares the saved lists
						// themselves.
						DetectFileChange.getInstance(mContext).doCompare(DetectFileChange.CompareType.BY_KEEP_TIME_AND_SIZE, null, "/.initsync", "", new DetectFileChange.IDetectFileChangeListener() {							
							
							@Override
							public void onFileAdded(Set<String> addedFiles, Hashtable<String, String> currentFileItems) {
								// Each added path gets an op value 4 entry with a remote log id
								// and the size from currentFileItems, '0' when absent; all are
								// inserted as one batch.
								if ( null!=addedFiles ){
									fileCount[0] = 0;
									ArrayList<qbox_get_sync_log.Data> insertList = new ArrayList<qbox_get_sync_log.Data>();
									for(String item : addedFiles){
										if(getSkipFileFilter(item)) continue;
										boolean isFolder = SyncUtils.isDirectoryByPath(item);
										if(!isFolder)
										{
											fileCount[0] ++;
										}
										// The local path is derived from the NAS path and the sync
										// folder.
										String mLocalLodDir = SyncUtils.getFolderSyncLocalDir(item, mFolderSyncPath);
										String fileSize = "0";
										if(null != currentFileItems.get(item))
										{
											fileSize = currentFileItems.get(item);
										}
										//quick insert
										qbox_get_sync_log.Data dataItem = new qbox_get_sync_log.Data(isFolder, 
												4, "",
												item, 
												mLocalLodDir, TransferTaskParam.SyncType.FOLDER_SYNC);
										dataItem.setRemoteLogId();
										dataItem.setFileSize(fileSize);
										insertList.add(dataItem);
									}
									FolderSyncManager.getInstance(mContext).insertEventLogToDb("SyncStartFileAdded", insertList,mFolderSyncServer);
								}
							}
							
							@Override
							public void onFileDeleted(Set<String> deletedFiles, Hashtable<String, String> currentFileItems) {
								// Paths still on disk are skipped; the others get op value 14 and
								// are inserted as one batch.
								if ( null!=deletedFiles ){
									fileCount[1] = 0;
									ArrayList<qbox_get_sync_log.Data> insertList = new ArrayList<qbox_get_sync_log.Data>();
									for(String item : deletedFiles){
										if(getSkipFileFilter(item)) continue;
										QCL_File deleteFile = new QCL_File(mContext, item);
										// A deleted path that is back on disk is not treated as
										// deleted.
										if(deleteFile.exists()){
											DebugLog.log(String.format("File %s still exist, do not add to delete log - (%d)", item, 3));
											continue;
										}
										boolean isFolder = SyncUtils.isDirectoryByPath(item);
										if(!isFolder)
										{
											fileCount[1] ++;
										}
										String mLocalLodDir = SyncUtils.getFolderSyncLocalDir(item, mFolderSyncPath);
										//quick insert
										qbox_get_sync_log.Data dataItem = new qbox_get_sync_log.Data(isFolder, 
												14, "",
												item, 
												mLocalLodDir, TransferTaskParam.SyncType.FOLDER_SYNC);
										insertList.add(dataItem);
									}
									FolderSyncManager.getInstance(mContext).insertEventLogToDb("SyncStartFileDeleted", insertList,mFolderSyncServer);
								}
							}
							
							@Override
							public void onFileModified(Set<String> modFiles, Hashtable<String, String> oldFileItems, Hashtable<String, String> currentFileItems) {
								// Modified paths are logged like additions, with op value 4, a
								// remote log id and the current size.
								if ( null!=modFiles ){
									fileCount[2] = 0;
									ArrayList<qbox_get_sync_log.Data> insertList = new ArrayList<qbox_get_sync_log.Data>();
									for(String item : modFiles){
										if(getSkipFileFilter(item)) continue;
										boolean isFolder = SyncUtils.isDirectoryByPath(item);
										if(!isFolder)
										{
											fileCount[2] ++;
										}
										String mLocalLodDir = SyncUtils.getFolderSyncLocalDir(item, mFolderSyncPath);
										String fileSize = "0";
										if(null != currentFileItems.get(item))
										{
											fileSize = currentFileItems.get(item);
										}
										//quick insert
										qbox_get_sync_log.Data dataItem = new qbox_get_sync_log.Data(isFolder, 
												4, "",
												item, 
												mLocalLodDir, TransferTaskParam.SyncType.FOLDER_SYNC);
										dataItem.setRemoteLogId();
										dataItem.setFileSize(fileSize);
										insertList.add(dataItem);
									}
									FolderSyncManager.getInstance(mContext).insertEventLogToDb("SyncStartFileMod", insertList,mFolderSyncServer);
								}
								
							}
							
							@Override
							public void onFileUpload(Set<String> uploadFiles, Hashtable<String, String> oldFileItems) {
							}
							
							@Override
							public void onFileIdentical(Set<String> uploadFiles,
									Hashtable<String, String> lastModifyItems,
									Hashtable<String, String> timeItems,
									Hashtable<String, String> sizeItems,
									Hashtable<String, String> addTimeItems) {
								// Identical items are written straight into the offline and
								// synced-view tables as synced, with no log entry.
								if ( null!=uploadFiles ){
									SyncProcessHelper helper = SyncProcessHelper.getInstance(mContext);
									QBW_ServerController cntlr = new QBW_ServerController(mContext);
									QCL_Server server = cntlr.getMonitorServer(mFolderSyncServer, TransferTaskParam.SyncType.FOLDER_SYNC.ordinal());
									for(String item : uploadFiles){
										if(getSkipFileFilter(item)) continue;
										boolean isFolder = SyncUtils.isDirectoryByPath(item);
										
										String mLocalLodDir = SyncUtils.getFolderSyncLocalDir(item, mFolderSyncPath);
										QCL_FileItem fileItem = SyncUtils.genBasicFileItem(true, server, 
												mContext, null, isFolder, item, mLocalLodDir, "");
										// Insert time is the current time in milliseconds.
										String insertTime = String.valueOf(System.currentTimeMillis());
										String actionToDo = String.valueOf(TransferStatusDefineValue.ActionTodo.UPLOAD);
										fileItem.setInsertTime(insertTime);
										fileItem.setActionTodo(actionToDo);
										fileItem.setTransferStatus(2);
										// The stored time prefers timeItems, then addTimeItems,
										// then the converted last-modify value.
										if(null != timeItems.get(item)){	
											fileItem.setTime(String.valueOf(timeItems.get(item)));
										}else if(null != addTimeItems.get(item)) {
											fileItem.setTime(addTimeItems.get(item));
										}else if(null != lastModifyItems.get(item)) {
											fileItem.setTime(String.valueOf(SyncUtils.transferLinuxFileTimeToTimestamp(lastModifyItems.get(item))));
										}
										if(null != sizeItems.get(item)){	
											fileItem.setSize(sizeItems.get(item));
										}	
										// The local last-modified time is stored only when the
										// local file exists.
										QCL_File localFile = new QCL_File(mContext, item);
										if(localFile.exists()){
											fileItem.setLocalLastModifyTime(String.valueOf(localFile.lastModified()));
										}
										// Recorded as uploaded in both tables, then time and size
										// are written with the local last-modified value.
										helper.insertFileItemIntoDb(mContext,server, fileItem, 
												TransferTaskParam.SyncType.FOLDER_SYNC, TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD);
										helper.insertFileItemToSyncedView(mContext,server, fileItem,TransferTaskParam.SyncType.FOLDER_SYNC);
										helper.updateTableTimeAndSize(mContext, server, fileItem, fileItem.getLocalLastModifyTime());
									}
								}
								
							}
						}
						);
						// The dialog closes after the compare, including when the listing was
						// skipped.
						mQBU_ProgressDialog.setDialogTerminated();
						mQBU_ProgressDialog = null;
						// All three counters zero means nothing was logged for transfer.
						if(fileCount[0]+fileCount[1]+fileCount[2] == 0)
						{
							NotificationMgr.getInstance().showTransferNotification(mContext, 5664770, null, mContext.getString(R.string.str_synchronization_completed), R.drawable.ic_cab_done_mtrl_alpha, false);
						}
					}					
					// The observer thread starts watching the tree in parallel; the root item
					// rebuilt below is the one checked for a watch entry.
					QCL_FileItem startSyncItem = QCL_FileItem.valueOf(inputFile);	
					// Watches the sync folder, its parent and every item inside.
					FolderObserverThread thread = new FolderObserverThread(inputFile, inputFileParent, mServerUniqueId, mFolderSyncPath);
					thread.start();
					
					
					startSyncItem = QCL_FileItem.valueOf(inputFile);
					// The root item matches the form FolderObserverThread registers, so its hash
					// code can be found.
					if ( inputFile.isDirectory() ) {
						
						startSyncItem.setType(CommonResource.FOLDER_TYPE);
						startSyncItem.setName("");						
						startSyncItem.setTargetPath("/home/.Qsync/Mobile/");
						startSyncItem.setServerUniqueId(mServerUniqueId);
						startSyncItem.setDownloadDestPath(inputFile.getPath()+"/");					
						StartMonitorFile(startSyncItem, true);
					}
					
					FileObserverItem check_item = null;
					// A monitor is confirmed by matching NAS file hash codes. If no entry matches,
					// check_item stays null and a first run is logged as failed. A copy is read, as the
					// observer thread above and the log processing add monitors meanwhile.
					for(FileObserverItem item:new ArrayList<>(mObserverSet.values()))
					{	
						if(SystemConfig.getNasFileHashCode(item.mFileItem) == SystemConfig.getNasFileHashCode(startSyncItem))
						{
							check_item = item;							
							break;
						}
					}
					
					// The init-scan flag is saved only on a first run whose root watch was
					// confirmed; otherwise the next start scans again.
					if(mFirstRun)
					{
						if(check_item != null)//observer on success
						{
							SharedPreferences sharedPreferences = mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
							sharedPreferences.edit().putBoolean("folder_sync_init_scan_ok", true).commit();
							DebugLog.log("FOLDER_SYNC_START success onEvent, path:"+mFolderSyncPath);
						}
						else
						{
							DebugLog.log("FOLDER_SYNC_START fail onEvent, path:"+mFolderSyncPath);
						}
						
					}					
					
					// Called whether or not the root watch was confirmed.
					if(mISetStartFolderSync != null)
						mISetStartFolderSync.onStopFinish(mServerUniqueId, mFolderSyncPath, mIsDeleteAllFolderSyncFlag);	
				
				}break;
				// Stop: disables sync and rescans, tears everything down in StopMonitorFolderSync,
				// which calls the callback, then clears the in-memory path and server.
				case 2:
				{
					mIsFolderSyncEnable = false;
					mIsCanRescanFolderSync = false;
					// The callback runs inside this call, before the path and server are cleared
					// below.
					StopMonitorFolderSync(mOnSetFolderSync, mIsDeleteAllFolderSyncFlag);
					// Clears the outer field, not this task's shadowing one.
					SyncFileManager.this.mFolderSyncPath = "";
					mFolderSyncServer = "";
				
				}break;
				// Rescan: the same scan as a first start but against a new '/.resync' compare
				// file, without touching the init-scan flag. Modified items whose time and size
				// equal the old ones are skipped, and upload-side differences lose their
				// synced-view rows and are logged with op value 14.
				case 3:
				{
					QCL_File inputFile = new QCL_File(mContext, mFolderSyncPath);
					QCL_File inputFileParent = (QCL_File)inputFile.getParentFile();
					if(!inputFile.exists()) {
						try {	
							QCL_FileUtils.forceMkdir(inputFile);
						} catch (IOException e) {
							e.printStackTrace();		
							DebugLog.log("FOLDER_SYNC_START error, path not found");
							break;
						}
					}
						// The flag upload is attempted on every rescan; it only uploads when the
						// flag is missing.
						createFolderSyncFlagOnNas();
						if(mQBU_ProgressDialog == null)
						{
							mQBU_ProgressDialog = new QBU_ProgressDialog(mContext);
							mQBU_ProgressDialog.setDialogParam(
								mContext.getString(R.string.start_prepare_sync), 
								mContext.getString(R.string.qbu_start), 
								true, true, true, 90101, R.drawable.ic_launcher_qsync, R.string.hide, null, 0,
								null, 0, null, null);
							mQBU_ProgressDialog.show();
						}
						QBW_ServerController cntlr = new QBW_ServerController(mContext);
						QCL_Server server = cntlr.getServer(mFolderSyncServer);
						String server_id_temp = server.getUniqueID();
						// Only the rescan compare data is replaced; the init-sync data stays.
						DetectFileChange.getInstance(mContext).deleteCompareFile("/.resync", "");
						// Same NAS root and local folder as the first-run scan, under the
						// '/.resync' name.
						DetectFileChange.getInstance(mContext).createCompareFileForInitSync(mFolderSyncPath, server.getUniqueID(), "/home/.Qsync/Mobile/", "/.resync", "");
						QBW_CommandResultController cmdController = new QBW_CommandResultController();
						QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(server, cmdController);
						if (session != null && session.getSid().length() > 0)
						{
							String nasSyncFolder = SyncUtils.formatDirNoEndSeparator("/home/.Qsync/Mobile/");
							doParseNasFolderRecursive(session, nasSyncFolder, 
									nasSyncFolder, DetectFileChange.getInstance(mContext).getResultPath("/.resync", "/.currentFileList"));
						}
						String mLocalLodDir = SyncUtils.getFolderSyncLocalDir("/home/.Qsync/Mobile/", mFolderSyncPath);
						//quick insert
						qbox_get_sync_log.Data dataItem = new qbox_get_sync_log.Data(true, 
								12, "",
								"/home/.Qsync/Mobile/", 
								mLocalLodDir, TransferTaskParam.SyncType.FOLDER_SYNC);
						
						FolderSyncManager.getInstance(mContext).insertEventLogToDb("ReFolderSyncTask.Mkdir", dataItem,mFolderSyncServer);
						int[] fileCount ={0, 0, 0};
						DetectFileChange.getInstance(mContext).doCompare(DetectFileChange.CompareType.BY_KEEP_TIME_AND_SIZE, null, "/.resync", "", new DetectFileChange.IDetectFileChangeListener() {							
							
							@Override
							public void onFileAdded(Set<String> addedFiles, Hashtable<String, String> currentFileItems) {
								if ( null!=addedFiles ){
									fileCount[0] = 0;
									ArrayList<qbox_get_sync_log.Data> insertList = new ArrayList<qbox_get_sync_log.Data>();
									for(String item : addedFiles){
										if(getSkipFileFilter(item)) continue;
										boolean isFolder = SyncUtils.isDirectoryByPath(item);
										if(!isFolder)
										{
											fileCount[0] ++;
										}
										String mLocalLodDir = SyncUtils.getFolderSyncLocalDir(item, mFolderSyncPath);
										String fileSize = "0";
										if(null != currentFileItems.get(item))
										{
											fileSize = currentFileItems.get(item);
										}
										//quick insert
										qbox_get_sync_log.Data dataItem = new qbox_get_sync_log.Data(isFolder, 
												4, "",
												item, 
												mLocalLodDir, TransferTaskParam.SyncType.FOLDER_SYNC);
										dataItem.setRemoteLogId();
										dataItem.setFileSize(fileSize);
										insertList.add(dataItem);
									}
									FolderSyncManager.getInstance(mContext).insertEventLogToDb("ReSyncStartFileAdded", insertList,mFolderSyncServer);
								}
								
							}
							
							@Override
							public void onFileDeleted(Set<String> deletedFiles, Hashtable<String, String> currentFileItems) {
								if ( null!=deletedFiles ){
									fileCount[1] = 0;
									ArrayList<qbox_get_sync_log.Data> insertList = new ArrayList<qbox_get_sync_log.Data>();
									for(String item : deletedFiles){
										if(getSkipFileFilter(item)) continue;

										QCL_File deleteFile = new QCL_File(mContext, item);
										if(deleteFile.exists()){
											DebugLog.log(String.format("File %s still exist, do not add to delete log - (%d)", item, 4));
											continue;
										}										
										boolean isFolder = SyncUtils.isDirectoryByPath(item);
										if(!isFolder)
										{
											fileCount[1] ++;
										}
										String mLocalLodDir = SyncUtils.getFolderSyncLocalDir(item, mFolderSyncPath);
										//quick insert
										qbox_get_sync_log.Data dataItem = new qbox_get_sync_log.Data(isFolder, 
												14, "",
												item, 
												mLocalLodDir, TransferTaskParam.SyncType.FOLDER_SYNC);
										insertList.add(dataItem);
									}
									FolderSyncManager.getInstance(mContext).insertEventLogToDb("ReSyncStartFileDeleted", insertList,mFolderSyncServer);
								}
							}
							
							@Override
							public void onFileModified(Set<String> modFiles, Hashtable<String, String> oldFileItems, Hashtable<String, String> currentFileItems) {
								// The monitor server is needed to build items for the time and
								// size comparison.
								if ( null!=modFiles ){
									QBW_ServerController cntlr = new QBW_ServerController(mContext);
									QCL_Server server = cntlr.getMonitorServer(mFolderSyncServer, TransferTaskParam.SyncType.FOLDER_SYNC.ordinal());
									fileCount[2] = 0;
									ArrayList<qbox_get_sync_log.Data> insertList = new ArrayList<qbox_get_sync_log.Data>();
									for(String item : modFiles){
										if(getSkipFileFilter(item)) continue;
										boolean isFolder = SyncUtils.isDirectoryByPath(item);
										if(!isFolder)
										{
											fileCount[2] ++;
										}
										String mLocalLodDir = SyncUtils.getFolderSyncLocalDir(item, mFolderSyncPath);
										String fileSize = "0";
										String oldFileModifyTime = "";
										if(null != currentFileItems.get(item))
										{
											fileSize = currentFileItems.get(item);
										}
										if(null != oldFileItems.get(item))
										{
											oldFileModifyTime = oldFileItems.get(item);
										}
										QCL_FileItem currentFileItem = SyncUtils.genBasicFileItem(true, server, 
												mContext, null, isFolder, item, mLocalLodDir, "");
											// Unchanged time and size mean the difference is only
											// in the saved lists, so no entry is logged.
											if(currentFileItem != null &&
													currentFileItem.getTime().equals(oldFileModifyTime) &&
													currentFileItem.getSize().equals(fileSize)){
												continue;
											}
																				
										//quick insert
										qbox_get_sync_log.Data dataItem = new qbox_get_sync_log.Data(isFolder, 
												4, "",
												item, 
												mLocalLodDir, TransferTaskParam.SyncType.FOLDER_SYNC);
										dataItem.setRemoteLogId();
										dataItem.setFileSize(fileSize);
										insertList.add(dataItem);
									}
									FolderSyncManager.getInstance(mContext).insertEventLogToDb("ReSyncStartFileMod", insertList,mFolderSyncServer);
								}								
							}
							
							@Override
							public void onFileUpload(Set<String> uploadFiles, Hashtable<String, String> oldFileItems) {
								// Upload-side paths lose their synced-view row and are logged with
								// op value 14 and the old size.
								if ( null!=uploadFiles ){
									fileCount[0] = 0;
									ArrayList<qbox_get_sync_log.Data> insertList = new ArrayList<qbox_get_sync_log.Data>();
									QBW_ServerController cntlr = new QBW_ServerController(mContext);
									QCL_Server server = cntlr.getMonitorServer(mFolderSyncServer, TransferTaskParam.SyncType.FOLDER_SYNC.ordinal());
									QCL_SyncedViewDatabaseManager svdbm = new QCL_SyncedViewDatabaseManager(mContext);
									for(String item : uploadFiles){
										if(getSkipFileFilter(item)) continue;
										boolean isFolder = SyncUtils.isDirectoryByPath(item);
										if(!isFolder)
										{
											fileCount[0] ++;
										}
										String mLocalLodDir = SyncUtils.getFolderSyncLocalDir(item, mFolderSyncPath);
										String fileSize = "0";
										if(null != oldFileItems.get(item))
										{
											fileSize = oldFileItems.get(item);
										}
										
										String targetPath = item;
										String server_uid = server.getUniqueID();
										String nas_uid = server.getNASUid();
										String nas_user_id = server.getNasUserId();
										String path = FilenameUtils.getFullPath(targetPath);
										String name = FilenameUtils.getName(targetPath);
										// The row is keyed by server, NAS uid, user id and the
										// path split into directory and name.
										svdbm.delete(server_uid, nas_uid, nas_user_id, path, name);
										//quick insert
										qbox_get_sync_log.Data dataItem = new qbox_get_sync_log.Data(isFolder, 
												14, "",
												item, 
												mLocalLodDir, TransferTaskParam.SyncType.FOLDER_SYNC);
										dataItem.setFileSize(fileSize);
										insertList.add(dataItem);
									}
									svdbm.close();
									FolderSyncManager.getInstance(mContext).insertEventLogToDb("ReSyncStartFileUpload", insertList,mFolderSyncServer);
								}
								
							}
							
							@Override
							public void onFileIdentical(Set<String> uploadFiles,
									Hashtable<String, String> lastModifyItems,
									Hashtable<String, String> timeItems,
									Hashtable<String, String> sizeItems,
									Hashtable<String, String> addTimeItems) {
								// Identical items are recorded as synced in both tables, the same
								// as in the first-run scan.
								if ( null!=uploadFiles ){
									SyncProcessHelper helper = SyncProcessHelper.getInstance(mContext);
									QBW_ServerController cntlr = new QBW_ServerController(mContext);
									QCL_Server server = cntlr.getMonitorServer(mFolderSyncServer, TransferTaskParam.SyncType.FOLDER_SYNC.ordinal());
									for(String item : uploadFiles){
										if(getSkipFileFilter(item)) continue;
										boolean isFolder = SyncUtils.isDirectoryByPath(item);
										
										String mLocalLodDir = SyncUtils.getFolderSyncLocalDir(item, mFolderSyncPath);
										QCL_FileItem fileItem = SyncUtils.genBasicFileItem(true, server, 
												mContext, null, isFolder, item, mLocalLodDir, "");
										String insertTime = String.valueOf(System.currentTimeMillis());
										String actionToDo = String.valueOf(TransferStatusDefineValue.ActionTodo.UPLOAD);
										fileItem.setInsertTime(insertTime);
										fileItem.setActionTodo(actionToDo);
										fileItem.setTransferStatus(2);
										if(null != timeItems.get(item)){	
											fileItem.setTime(String.valueOf(timeItems.get(item)));
										}else if(null != addTimeItems.get(item)) {
											fileItem.setTime(addTimeItems.get(item));
										}else if(null != lastModifyItems.get(item)) {
											fileItem.setTime(String.valueOf(SyncUtils.transferLinuxFileTimeToTimestamp(lastModifyItems.get(item))));
										}
										if(null != sizeItems.get(item)){	
											fileItem.setSize(sizeItems.get(item));
										}	
										helper.insertFileItemIntoDb(mContext,server, fileItem, 
												TransferTaskParam.SyncType.FOLDER_SYNC, TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD);
										helper.insertFileItemToSyncedView(mContext,server, fileItem,TransferTaskParam.SyncType.FOLDER_SYNC);
										helper.updateTableTimeAndSize(mContext, server, fileItem, fileItem.getLocalLastModifyTime());
									}
								}
								
							}
						});
						mQBU_ProgressDialog.setDialogTerminated();
						mQBU_ProgressDialog = null;
						if(fileCount[0]+fileCount[1]+fileCount[2] == 0)
						{
							NotificationMgr.getInstance().showTransferNotification(mContext, 5664770, null, mContext.getString(R.string.str_synchronization_completed), R.drawable.ic_cab_done_mtrl_alpha, false);
						}
					// The rescan flag is set here as well as in finally, before the callback runs.
					mIsCanRescanFolderSync = true;
					if(mISetStartFolderSync != null)
						mISetStartFolderSync.onStopFinish(server_id_temp, mFolderSyncPath, mIsDeleteAllFolderSyncFlag);	
					// Watching restarts after the callback.
					FolderObserverThread thread = new FolderObserverThread(inputFile, inputFileParent, mServerUniqueId, mFolderSyncPath);
					thread.start();
				}break;
				}				
			}catch(Exception e)
			{
				// Exceptions end the task with only a log entry; the finally block still
				// re-enables rescans.
				DebugLog.log(e);
			}
			finally
			{
				// Runs for every task type, so a stop also ends with rescans allowed.
				mIsCanRescanFolderSync = true;
			}	
		}
		
        /**
         * Lists a NAS folder 500 entries at a time, showing each folder in the progress dialog,
         * and lets parseFileListToFile record entries into the compare result file originPath;
         * returned subfolder names are recursed into. Returns the total of reported counts across
         * the tree.
         */
        @QsyncAnnotation.non_UiThread
		private long doParseNasFolderRecursive(QCL_Session mSession, String serverID, String path, String originPath){
			long mIndex = 0;
			long mTotalCount = 0;
			long[] totalRec = new long[]{0};
			
            do {
            	// Needs mQBU_ProgressDialog to be non-null, as set up before each scan.
            	mQBU_ProgressDialog.setDialogMessage(mContext.getString(R.string.scanning_folder) + ":\n" + path);
                String fileList = ListController.getFileList(mContext, mSession, path, mIndex, 500, null, true, 0, 0, true, null, null);
    			// Writes entries into the result file at originPath and returns this page's
    			// subfolder names.
    			ArrayList<String> arrayList = ListController.JSONParser.parseFileListToFile(fileList, totalRec, 1, originPath, serverID, path, true, new QBW_CommandResultController());
    			if(arrayList.size() > 0){
	    			for(String subPath : arrayList){
	    				mTotalCount += doParseNasFolderRecursive(mSession, serverID, path + "/" + subPath, originPath);
	    			}
    			}
    			// Pages by 500 until the index reaches the reported total.
    			mIndex += 500;
            } while (mIndex < totalRec[0]);
			
			// This folder's reported total is added once, after all pages.
			mTotalCount += totalRec[0];
			return mTotalCount;
		}
    }

    /**
     * Starts watching the sync folder, its parent, so that removal of the sync folder itself
     * reaches onHandleFolderSyncRootAtLocal, and everything inside it, on its own thread.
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
            // Both root entries are registered only when the sync path is a directory.
            if (file.isDirectory()) {
                yourFileItem1.setType(CommonResource.FOLDER_TYPE);
                yourFileItem1.setName("");
                yourFileItem1.setTargetPath("/home/.Qsync/Mobile/");
                yourFileItem1.setServerUniqueId(mServerUniqueId);
                yourFileItem1.setDownloadDestPath(file.getPath() + "/");

                SyncFileManager.this.StartMonitorFile(yourFileItem1, true);

                yourFileItem2.setType(CommonResource.FOLDER_TYPE);
                // The parent entry carries the sync folder's own name, for example '/s/Sync/'
                // gives 'Sync', and an empty NAS target path.
                yourFileItem2.setName(FilenameUtils.getName(FilenameUtils.getFullPathNoEndSeparator(mFolderSyncPath)));
                yourFileItem2.setTargetPath("");
                yourFileItem2.setServerUniqueId(mServerUniqueId);
                yourFileItem2.setDownloadDestPath(fileRoot.getPath() + "/");
                SyncFileManager.this.StartMonitorFile(yourFileItem2, true);

            }
            // The tree walk runs even when the root is not a directory; StartMonitorDirectory then
            // returns false.
            SyncFileManager.this.StartMonitorDirectory(mFolderSyncPath);
        }
    }

    /**
     * Bulk set or cancel of offline files. For folder requests the thread first expands NAS
     * folders into items and records folder rows. Setting marks files as pre-downloads and
     * refreshes the list; cancelling pauses the sync queues and offline pool and shows progress.
     * Then doOfflineBrowsing runs for each item from last to first until interrupted, and
     * cancelling restarts only the queues that had running tasks.
     */
    private class DoMultiOfflineThread extends Thread {
        private boolean cancel = false;
        /**
         * true means cancel, false means set.
         */
        private boolean isOfflineFileExist;
        private QCL_Server SelServer;
        private ArrayList<QCL_FileItem> items;
        private QBU_ProgressDialog mQBU_ProgressDialog = null;
        private IThreadComplete completeCallback;
        private boolean isFolder = false;
        /**
         * Folder and file paths to expand; prepareFolderListItem clears the list when done.
         */
        private ArrayList<String> mRemotePathList = null;
        /**
         * Number of selected folders skipped while setting because their NAS listing was empty;
         * passed to the completion callback.
         */
        private int mItemsWhichSubfolderIsEmpty = 0;

        /**
         * Copies the caller's list so later changes by the caller do not affect the run.
         */
        public void setParam(boolean isSet, QCL_Server SelServer, ArrayList<QCL_FileItem> items, IThreadComplete completeCallback) {
            isOfflineFileExist = isSet;
            this.SelServer = SelServer;
            ArrayList<QCL_FileItem> itemArrayList = new ArrayList<QCL_FileItem>();
            itemArrayList.addAll(items);
            this.items = itemArrayList;
            this.completeCallback = completeCallback;
            cancel = false;
            isFolder = false;
        }
        /**
         * Keeps the caller's list itself, which prepareFolderListItem clears.
         */
        public void setParamForFolder(boolean isSet, ArrayList<String> remotePathList, QCL_Server SelServer, IThreadComplete completeCallback) {
            isOfflineFileExist = isSet;
            this.SelServer = SelServer;
            this.completeCallback = completeCallback;
            cancel = false;
            isFolder = true;
            mRemotePathList = remotePathList;
        }
        public boolean isOfflineFileExist() {
            return isOfflineFileExist;
        }

        /**
         * Returns the items to process for folder requests, and clears remotePathList and closes
         * the progress dialog before returning, also after an error.
         */
        private ArrayList<QCL_FileItem> prepareFolderListItem(QCL_Server server, ArrayList<String> remotePathList){
            ArrayList<String>tmpPathList = new ArrayList<String>();
            ArrayList<QCL_FileItem> tmpFileItemList =new ArrayList<QCL_FileItem>();
            try {
                if (mQBU_ProgressDialog == null){
                    mQBU_ProgressDialog = new QBU_ProgressDialog(mContext);
                    mQBU_ProgressDialog.setDialogParam(mContext.getString(R.string.scanning_folder), mContext.getString(R.string.qbu_start), true, true, true, 90104, R.drawable.ic_launcher_qsync, R.string.hide, null, 0, null, 0, null, null);
                    mQBU_ProgressDialog.show();
                }

                QCL_Session session = null;
                // Without a network the session stays null and getNASFolderItemRecursive returns
                // -1.
                if (QCL_NetworkCheck.networkIsAvailable(mContext)) {
                    QBW_CommandResultController mCommandResultController = new QBW_CommandResultController();
                    session = QBW_SessionManager.getSingletonObject().acquireSession(SelServer, mCommandResultController);
                }

                //Step1: simulate to view sub-items in UI
                for (String remotePath : remotePathList) {
                    QCL_FileItem tmpfileItem = SyncUtils.convertToNASFileItem(mContext, remotePath, server);
                    if (isFolder){
                        tmpfileItem.setTransferStatus(2);
                    }
                    mIOnListItemListener.onListSubThumbnailChanged(tmpfileItem);
                }

                //Step2: get folder recursive structure
                if (isOfflineFileExist){
                    // Set before the listing so the UI reflects the operation during the scan.
                    mIsDoingCancelOfflineFiles = true;
                }else{
                    mIsDoingSetOfflineFiles = true;
                }
                for (String remotePath : remotePathList) {
                    // Paths ending in a separator are folders; others are single files.
                    if (SyncUtils.isDirectoryByPath(remotePath)) {
                        tmpPathList.clear();
                        String targetPath = SyncUtils.formatDirNoEndSeparator(remotePath);
                        long ret = getNASFolderItemRecursive(tmpPathList, session, targetPath, targetPath);
                        if (ret == -1) {
                            // fall back to the sub-items already recorded in the offline database
                            QCL_OfflineFileInfoDatabaseManager dbManager = new QCL_OfflineFileInfoDatabaseManager(mContext);
                            Cursor c = null;
                            try {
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
                        // When setting, a folder whose listing returned 0 is only shown as not
                        // offline and skipped; when cancelling, every folder is kept.
                        if (isOfflineFileExist || ret != 0) {
                            tmpFileItemList.add(tmpfileItem);
                        }
                        // Only setting records folder rows; cancelling leaves the tables for
                        // doOfflineBrowsing.
                        if (!isOfflineFileExist){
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
                            // Every sub-item is added; sub-folders are also recorded in both
                            // tables.
                            QCL_FileItem subItem = SyncUtils.convertToQCLFileItem(mContext, subPath, server);
                            tmpFileItemList.add(subItem);
                            // Sub-folders are recorded with status 2 in both tables, files only
                            // later by doOfflineBrowsing.
                            if (CommonResource.isFolderType(subItem.getType())) {
                                subItem.setTransferStatus(2);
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
                        // A selected file is converted and added without any listing.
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
                // On any error the partial list collected so far is returned.
                tmpPathList.clear();
                if (mQBU_ProgressDialog != null)
                    mQBU_ProgressDialog.setDialogTerminated();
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

        /**
         * Expands folder requests first, then runs set or cancel over every item.
         */
        @Override
        public void run() {
            super.run();
            TransferManager instance = TransferManager.getInstance();
            long runningTaskCountDownload = 0;
            long runningTaskCountUpload = 0;
            try {
                // For folder requests the item list is replaced by the expanded one.
                if (isFolder){
                    items = prepareFolderListItem(SelServer, mRemotePathList);
                }
                int num = items.size();
                if (!isOfflineFileExist){
                    if (mItemsWhichSubfolderIsEmpty > 0){
                        DebugLog.log("171116 - mItemsWhichSubfolderIsEmpty is:" + mItemsWhichSubfolderIsEmpty);
                    }
                    mIsDoingSetOfflineFiles = true;
                    // Files are marked as pre-downloads by hash code before any transfer starts;
                    // folders are only converted.
                    for (int i = num - 1; i >= 0; i--) {
                        QCL_FileItem Item = items.get(i);
                        String remotePath = Item.getTargetPath() + Item.getName();
                        //preload item information from cache or load it from server.
                        String tmpFullDestFolderPath= CommonResource.getDownloadDestFolderPath(mContext, Item.getTargetPath(), SelServer, true);
                        QCL_File tmpFile = new QCL_File(mContext, tmpFullDestFolderPath, Item.getName());
                        // A file not present locally gets status 4.
                        if (!tmpFile.exists()){
                            Item.setTransferStatus(4);
                        }
                        if (CommonResource.isFolderType(Item.getType())) {
                            Item = SyncUtils.convertToNASFileItem(mContext, remotePath, SelServer);
                        } else {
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
                    // The offline pool and log processing stop before the queues are halted.
                    OfflineThreadPoolShutdown();
                    FolderSyncManager.getInstance(mContext).stopProcessQsyncLog();
                    //stop queue status
                    TransferManager.getInstance().stopAllTask(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD);
                    TransferManager.getInstance().stopAllTask(TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD);
                    if (mQBU_ProgressDialog == null){
                        mQBU_ProgressDialog = new QBU_ProgressDialog(mContext);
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
                // The loop checks cancel, which interrupt sets.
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
                        // Progress is items done over total in percent: 3 of 8 gives
                        // Math.round(37.5) = 38.
                        long totalPer = Math.round(((double) progress / num)*100);
                        mQBU_ProgressDialog.setDialogProgress((int) totalPer);
                        mQBU_ProgressDialog.setDialogMessage(String.format(mContext.getString(R.string.canceling_offline_file), strPath));
                        progress++;
                    }
                    // Runs without UI change; the list refresh happens once through the callbacks
                    // and listeners.
                    SyncFileManager.this.doOfflineBrowsing(isOfflineFileExist, "DoMultiOfflineThread", SelServer, Item.getTargetPath(), Item, false);
                }
            }finally {
                // The flags and queues are restored even when the loop throws.
                if (isOfflineFileExist){
                    mIsDoingCancelOfflineFiles = false;
                    if (mQBU_ProgressDialog != null){
                        mQBU_ProgressDialog.setDialogTerminated();
                        mQBU_ProgressDialog = null;
                    }
                    DebugLog.log("170531 - runningDOWNLOAD:" + runningTaskCountDownload + ", runningUPLOAD:" + runningTaskCountUpload);
                    // Queues restart only if they had running tasks before the cancel.
                    if (runningTaskCountDownload > 0){
                        instance.startAllTask(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD);
                    }
                    if (runningTaskCountUpload > 0){
                        instance.startAllTask(TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD);
                    }
                }else{
                    mIsDoingSetOfflineFiles = false;
                }
                // The button is shown again after setting and hidden after cancelling.
                if (mIOnListItemListener != null){
                    mIOnListItemListener.onRefreshFab(!isOfflineFileExist);
                }
            }
            // Runs only when the try block completed, and receives the count of skipped empty
            // folders.
            if (completeCallback != null) {
                completeCallback.onCompleted(mItemsWhichSubfolderIsEmpty);
            }
        }

        private String getFileMd5(QCL_FileItem Item, QCL_Server SelServer) {
            String str = "";
            if (SelServer != null){
                str = SelServer.getNASUid() + SelServer.getNasUserId();
            }
            String newstr = Item.getServerUniqueId() + str + Item.getTargetPath() + Item.getName();
            return QCL_MD5.getMD5(newstr.getBytes());
        }

        /**
         * Also sets cancel, which the item loop checks between items.
         */
        @Override
        public void interrupt() {
            super.interrupt();
            cancel = true;
        }

        /**
         * Reports the cancel flag rather than the thread's interrupt status.
         */
        @Override
        public boolean isInterrupted() {
            DebugLog.log("170531 - isInterrupted, setOffline:" + isOfflineFileExist);
            return cancel;
        }
    }
	
	/**
	 * Observer for one directory of the sync tree. It turns create, delete, move, attribute and
	 * modify events into log entries, directly or through delayed mHandler messages. Events for
	 * sync's work files or with a pending NAS-side action are filtered out.
	 */
	private class FolderChangeObserver extends FileObserver{
		private String mPathDir = null;
		/**
		 * Covers the event kinds handled below, plus MOVE_SELF.
		 */
		private final static int MOINTOR_MASK = FileObserver.CREATE | FileObserver.DELETE | FileObserver.MOVED_TO | FileObserver.MOVED_FROM | FileObserver.ATTRIB | FileObserver.MODIFY | FileObserver.MOVE_SELF;
		
		public FolderChangeObserver(String path){
			super(path, MOINTOR_MASK);
			mPathDir = path;
		}

		@Override
		public void onEvent(int event, String filename) {
			// Events about the directory itself arrive with a null name and are ignored.
			if(filename == null){
				return;
			}

			// The high 16 bits carry flags, the low 16 bits the event; any flag bit marks a
			// directory here. The synthetic events below set 0x1FFF0000 for that purpose.
			int fileFlag = event & ~0xffff;
			int incomingEvent = event & 0xffff;
			boolean isDir =  (fileFlag > 0 ? true : false);
			// Folder paths get a trailing separator, for example 'new' in '/s/a/' gives
			// '/s/a/new/'.
			String fileFullPath =  isDir ? SyncUtils.formatDir(mPathDir + filename) : mPathDir + filename;
			// For files this is the containing directory, for folders the folder itself.
			String rootPath =  isDir ? fileFullPath : SyncUtils.getDirFromPath(fileFullPath);

			
			// 1. check if the result should be skipped
			if(getSkipFileFilter(filename)){
				// drop any pending NAS side action for this path
				// and skip all the following steps.
				removeFormattedPathToSyncActionByNasSide(isDir, fileFullPath);
				return;
			}
			
			// 2. check if the file exist or not
			File mEventFile = new File(fileFullPath);
			// Names containing QCL_StorageHelper.DUMMY_PREFIX are ignored.
			if (mEventFile.getName().contains(QCL_StorageHelper.DUMMY_PREFIX)) {
				return;
			}
			// Non-delete, non-move events for a path that is gone, or is neither a file nor a
			// directory, are dropped.
			if(incomingEvent != FileObserver.DELETE &&
			incomingEvent != FileObserver.DELETE_SELF &&
			incomingEvent != FileObserver.MOVED_FROM &&
			incomingEvent != FileObserver.MOVED_TO &&
				(!mEventFile.exists() || (!mEventFile.isDirectory() && !mEventFile.isFile()))){
				DebugLog.log("SyncFileManager, file not exist, event:" + incomingEvent + ", pathDir:" + mPathDir + ", filename:" + filename);
				return;
			}
			
			DebugLog.log("SyncFileManager, event:" + incomingEvent + ", pathDir:" + mPathDir + ", filename:" + filename);

			// True for this directory at or below the sync folder; other observers, such as the
			// one on the parent, only check whether the sync folder disappeared.
			boolean isRootPath = mPathDir.startsWith(mFolderSyncPath);
			if(!isRootPath){
				onHandleFolderSyncRootAtLocal(SyncUtils.formatDir(mPathDir + filename));
				return;
			}
			switch(incomingEvent){
			  case FileObserver.MOVED_FROM:
				  {
					  // A pending RENAME_AT_LOCAL means sync started the rename, so the event is
					  // consumed.
					  TransferStatusDefineValue.ActionTodo action = getFormattedPathToSyncActionByNasSide(isDir, fileFullPath);
					  if(action != null && action == TransferStatusDefineValue.ActionTodo.RENAME_AT_LOCAL){
						  // the rename was requested by the NAS side
						  removeFormattedPathToSyncActionByNasSide(isDir, fileFullPath);
						  DebugLog.log("Trigger by local file changes, action rename");
						  return;
					  }else{
						  // A new MOVED_FROM from another directory while one is pending: the
						  // earlier path is logged as deleted, except when the current event is
						  // the sync folder itself.
						  if(mEventMoveFromDir != null && !mEventMoveFromDir.equals(mPathDir)){
							  boolean isRootDir = (mEventMoveFromPath.equals(FilenameUtils.getFullPath(mEventMoveFromPath)));
							  
							  // Deletion is skipped only when the current event path is a folder
							  // equal to the sync folder.
							  boolean willDeleteEventFile = (mFolderSyncPath == null || !(rootPath.equals(mFolderSyncPath) && isDir));
							  if(willDeleteEventFile){
								  String rootPathEventFrom = (isRootDir ? mEventMoveFromPath : FilenameUtils.getFullPath(mEventMoveFromPath));
								  DebugLog.log("onEvent.MOVE, onHandleDeleteEvent, path:" + rootPath);
								  onHandleDeleteEvent(isRootDir ? 1 : 0, rootPathEventFrom, mEventMoveFromPath);
							  }
							  
							  DebugLog.log("Move dir/file to a non-monitor path, orig path:" + mEventMoveFromPath);
						  }
						  // The new path becomes the pending move until a MOVED_TO or the
						  // five-second check.
						  mEventMoveFromPath = fileFullPath;
						  mEventMoveFromDir = mPathDir;
						  synchronized(mEventMoveFromSet){
							  mEventMoveFromSet.add(fileFullPath);
						  }
						  // Each MOVED_FROM restarts a five-second wait; without a MOVED_TO the
						  // handler treats the collected paths as moved out of the tree.
						  mHandler.removeMessages(MESSAGE_MOVEFROM_CHECK_MOVETO);
						  Message msg = Message.obtain(mHandler, MESSAGE_MOVEFROM_CHECK_MOVETO, this);
						  mHandler.sendMessageDelayed(msg, 5 * 1000);
					  }
				  }
				  return;
			  case FileObserver.MOVED_TO:
				  {
					  // we use both MOVED_TO and MOVED_FROM to decide whether the file is
					  // moved to a different path
					  String origPath = mEventMoveFromPath;
					  // The pending state is taken and cleared at once, so a later MOVED_FROM
					  // starts fresh.
					  String origDir = mEventMoveFromDir;
					  mEventMoveFromPath = null;
					  mEventMoveFromDir = null;
					  mHandler.removeMessages(MESSAGE_MOVEFROM_CHECK_MOVETO);
					  synchronized(mEventMoveFromSet){
						  mEventMoveFromSet.clear();
					  }
					  
					  // A pending RENAME_AT_LOCAL at the destination means sync performed the
					  // move.
					  TransferStatusDefineValue.ActionTodo action = getFormattedPathToSyncActionByNasSide(isDir, fileFullPath);
					  if(action != null && action == TransferStatusDefineValue.ActionTodo.RENAME_AT_LOCAL){
						  // the rename was requested by the NAS side
						  removeFormattedPathToSyncActionByNasSide(isDir, fileFullPath);
						  DebugLog.log("Trigger by local file changes, action rename, at:MOVED_TO");
						  return;
					  }
					  
					  // Same directory as the pending MOVED_FROM means a rename, another directory
					  // a move.
					  boolean doRename = false;
					  boolean doMove = false;
					  if(origDir == null){
						  // moved in from outside the monitored paths, handle it as a new file or folder
						  if(fileFlag > 0){
							  // The 0x1FFF0000 mask sets the flag bits so the re-dispatched event
							  // is handled as a folder.
							  onEvent(0x1FFF0000 | FileObserver.CREATE, filename);
						  }else{
							  onEvent(FileObserver.CREATE, filename);
						  }
					  }else if(origDir.equals(mPathDir)){
						  // For example '/s/a/x.txt' to '/s/a/y.txt' is a rename.
						  doRename = true;
					  }else{
						  doMove = true;
					  }
					  
					  if(doRename){
						  // getNASPathFormat splits each path into a folder prefix and a name;
						  // differing prefixes or identical names end the handling.
						  String[] originFolderPathSet = SyncUtils.getNASPathFormat(origPath);
						  if(originFolderPathSet == null){ return; }
						  String folderPrefix = originFolderPathSet[0];
						  String origFilename = originFolderPathSet[1];
						  
						  String[] newFolderPathSet = SyncUtils.getNASPathFormat(fileFullPath);
						  String newFolderPrefix = newFolderPathSet[0];
						  String newFilename = newFolderPathSet[1];
						  // A rename must keep the same prefix; anything else is not logged.
						  if(!folderPrefix.equals(newFolderPrefix)){
							  DebugLog.log("Rename error, got different folder path, original:" + folderPrefix + ", new:" + newFolderPrefix);
							  return;
						  }
						  if(origFilename.equals(newFilename))
							  return;
						  QCL_FileItem newFileItem = QCL_FileItem.newFileItem(isDir, fileFullPath, "");
						  QCL_FileItem origFileItem = QCL_FileItem.newFileItem(isDir, origPath, "");
						  
						  // The watch moves from the old key to the new one before the rename
						  // entry, op value 11, is logged with old and new local paths.
						  StopMonitorFile(origFileItem, true);
						  StartMonitorFile(newFileItem, true);

						  // Old and new paths are rebuilt from prefix and name.
						  qbox_get_sync_log.Data mData = new qbox_get_sync_log.Data((fileFlag > 0 ? true : false),
								  11,
								  folderPrefix + origFilename,
								  "",
								  folderPrefix + newFilename,
								  TransferTaskParam.SyncType.FOLDER_SYNC);
						  
						  FolderSyncManager.getInstance(mContext).insertEventLogToDb("Folder.onEvent.doRename", mData, mFolderSyncServer);
					  }
					  else if(doMove){
						  // The watch moves to the new path as for a rename.
						  QCL_FileItem newFileItem = QCL_FileItem.newFileItem(isDir, fileFullPath, "");
						  QCL_FileItem origFileItem = QCL_FileItem.newFileItem(isDir, origPath, "");
						  
						  StopMonitorFile(origFileItem, true);
						  StartMonitorFile(newFileItem, true);
						  // The move entry, op value 8, carries the old and new local paths.
						  qbox_get_sync_log.Data mData = new qbox_get_sync_log.Data((fileFlag > 0 ? true : false),
								  8,
								  origPath,
								  "",
								  fileFullPath,
								  TransferTaskParam.SyncType.FOLDER_SYNC);
						  
						  FolderSyncManager.getInstance(mContext).insertEventLogToDb("Folder.onEvent.doMove", mData, mFolderSyncServer);
						  DebugLog.log("on event move, folder:" + fileFlag + ", from:" + origPath + ", to:" + fileFullPath);
					  }
				  }
				  return;
			}

			// Only an entry that belongs to this directory and name counts as existing.
			FileObserverItem fileItem = mObserverSet.get(fileFullPath);
			boolean exist = false;
			// An entry under the same key but another directory or name is ignored.
			if(fileItem != null && mPathDir.equals(fileItem.getPathDir()) && filename.equals(fileItem.getPathFileName())){
				exist = true;
			}else{
				fileItem = null;
			}

			switch(incomingEvent){
			  case FileObserver.DELETE_SELF:
			  case FileObserver.DELETE:
					  // A folder delete is logged unless it is the sync folder itself; file
					  // deletes are logged unconditionally.
					  boolean willDeleteEventFile = (fileFlag > 0? mFolderSyncPath == null || !(fileFullPath.equals(mFolderSyncPath)) : true);
					  if(willDeleteEventFile){
						  DebugLog.log("onEvent.DELETE, onHandleDeleteEvent, path:" + rootPath);
						  // fileFlag is passed as op, so any folder flag bit counts as a folder.
						  onHandleDeleteEvent(fileFlag, rootPath, fileFullPath);
					  }
				  return;
			  // Creations start a watch at once and are handed to the handler one second later.
			  case FileObserver.CREATE:
				  {
					  // valueOf returns null for paths it cannot convert, and such events are
					  // dropped.
					  QCL_FileItem eventFileItem = QCL_FileItem.valueOf(mEventFile);
					  if(eventFileItem == null){ return; }
					  eventFileItem.setDownloadDestPath(rootPath);
					  if(fileFlag > 0){
						  eventFileItem.setType(CommonResource.FOLDER_TYPE);
						  eventFileItem.setName("");
						  // The new folder is watched before its children are dispatched.
						  StartMonitorFile(eventFileItem, true);
						  if(mEventFile.isDirectory()){
							  // create a folder by another folder, 
							  // so we need to monitor the child files in this folder
							  File[] files = mEventFile.listFiles();
							  if(files != null)
								  for(File file : files){
									  // The child path relative to this observer's directory, for
									  // example '/s/a/new/x.txt' with directory '/s/a/' gives
									  // 'new/x.txt'.
									  String subPath = file.getPath().replace(mPathDir, "");
									  if(file.isDirectory()){
										  onEvent(0x1FFF0000 | FileObserver.CREATE, subPath);
										  DebugLog.log("create subPath folder:" + subPath);
									  }else{
										  onEvent(FileObserver.CREATE, subPath);
										  DebugLog.log("create subPath file:" + subPath);
									  }
								  }
						  }
							  
						  
						  // A path not yet watched gets a temporary entry with no observer to
						  // carry the item to the handler.
						  if(fileItem == null)
							  fileItem = new FileObserverItem(null, eventFileItem, true);
						  // The NAS target is derived from the folder path and the sync folder.
						  String targetPath = SyncUtils.getFolderSyncNasFolderDir(rootPath, mFolderSyncPath);
						  fileItem.mFileItem.setServerUniqueId(mFolderSyncServer);
						  fileItem.mFileItem.setTargetPath(targetPath);
						  // Only existing entries get their path set; the handler falls back to
						  // the destination when the path is empty.
						  if(exist)
							  fileItem.mFileItem.setPath(rootPath);
						  // Creation messages are not removed before posting, so each new folder
						  // gets its own.
						  Message msg = mHandler.obtainMessage(MESSAGE_PREPARE_CREATE_FOLDER, incomingEvent, 0, fileItem);
						  mHandler.sendMessageDelayed(msg, 1 * 1000);						  
					  }else{
						  // Files carry name, size and last-modified time from disk.
						  eventFileItem.setName(mEventFile.getName());
						  eventFileItem.setSize(String.valueOf(mEventFile.length()));
						  eventFileItem.setLocalLastModifyTime(String.valueOf(mEventFile.lastModified()));
						  StartMonitorFile(eventFileItem, true);
						  if(fileItem == null)
							  fileItem = new FileObserverItem(null, eventFileItem, true);
						  String targetPath = SyncUtils.getFolderSyncNasFolderDir(rootPath, mFolderSyncPath);
						  fileItem.mFileItem.setServerUniqueId(mFolderSyncServer);
						  fileItem.mFileItem.setTargetPath(targetPath);
						  if(exist)
							  fileItem.mFileItem.setPath(fileFullPath);
						  // The handler builds the file path from destination and name when the
						  // item has no path.
						  Message msg = mHandler.obtainMessage(MESSAGE_PREPARE_CREATE_FILE, incomingEvent, 0, fileItem);
						  mHandler.sendMessageDelayed(msg, 1 * 1000);
					  }
				  }
				break;
			  case FileObserver.ATTRIB:
			  case FileObserver.MODIFY:
				  // Only watched items are checked; an unknown path is ignored.
				  if (fileItem != null) {
					  String targetPath = SyncUtils.getFolderSyncNasFolderDir(rootPath, mFolderSyncPath);
					  fileItem.mFileItem.setServerUniqueId(mFolderSyncServer);
					  fileItem.mFileItem.setDownloadDestPath(rootPath);
					  fileItem.mFileItem.setTargetPath(targetPath);
					  fileItem.mFileItem.setPath(fileFullPath);
					  fileItem.mFileItem.setName(FilenameUtils.getName(fileFullPath));
					  // All pending upload messages are removed before posting, so within one
					  // second only the most recently modified item is checked.
					  mHandler.removeMessages(MESSAGE_PREPARE_UPLOAD);
					  Message msg = mHandler.obtainMessage(MESSAGE_PREPARE_UPLOAD, incomingEvent, TransferTaskParam.SyncType.FOLDER_SYNC.ordinal(), fileItem);
					  mHandler.sendMessageDelayed(msg, 1 * 1000);
					  return;
				  }
				// Events for unwatched paths end here with no action.
				break;
			}
		}
		
		/**
		 * Creation handling without the handler delay: walks a new folder's tree, starts watching
		 * each entry and calls onHandleCreateEvent directly.
		 */
		private void onRescan(int event, String filename){
			if(getSkipFileFilter(filename)){
				return;
			}
			
			
			// Same flag split as onEvent.
			int fileFlag = event & ~0xffff;
			int incomingEvent = event & 0xffff;
			String fileFullPath =  (fileFlag > 0? SyncUtils.formatDir(mPathDir + filename) : mPathDir + filename);
			String rootPath =  (fileFlag > 0? fileFullPath : SyncUtils.getDirFromPath(fileFullPath));

			File mEventFile = new File(fileFullPath);
			switch(incomingEvent){
			  case FileObserver.CREATE:
				  {
					  QCL_FileItem eventFileItem = QCL_FileItem.valueOf(mEventFile);
					  if(eventFileItem == null){ return; }
					  eventFileItem.setDownloadDestPath(rootPath);
					  if(fileFlag > 0){
						  eventFileItem.setType(CommonResource.FOLDER_TYPE);
						  eventFileItem.setName("");
						  StartMonitorFile(eventFileItem, true);
						  if(mEventFile.isDirectory()){
							  // create a folder by another folder, 
							  // so we need to monitor the child files in this folder
							  File[] files = mEventFile.listFiles();
							  if(files != null)
								  for(File file : files){
									  String subPath = file.getPath().replace(mPathDir, "");
									  if(file.isDirectory()){
										  onRescan(0x1FFF0000 | FileObserver.CREATE, subPath);
										  DebugLog.log("create subPath folder:" + subPath);
									  }else{
										  onRescan(FileObserver.CREATE, subPath);
										  DebugLog.log("create subPath file:" + subPath);
									  }
								  }
						  }
							  
						  
						  // A temporary entry carries the item; it is not stored.
						  FileObserverItem fileItem = new FileObserverItem(null, eventFileItem, true);
						  String targetPath = SyncUtils.getFolderSyncNasFolderDir(rootPath, mFolderSyncPath);
						  fileItem.mFileItem.setServerUniqueId(mFolderSyncServer);
						  fileItem.mFileItem.setTargetPath(targetPath);
						  // Passes the item's path, which onHandleCreateEvent formats and checks
						  // on disk.
						  onHandleCreateEvent(true, mFolderSyncServer, fileItem.mFileItem.getPath());
					  }else{
						  eventFileItem.setName(mEventFile.getName());
						  eventFileItem.setSize(String.valueOf(mEventFile.length()));
						  eventFileItem.setLocalLastModifyTime(String.valueOf(mEventFile.lastModified()));
						  StartMonitorFile(eventFileItem, true);
						  FileObserverItem fileItem = new FileObserverItem(null, eventFileItem, true);
						  String targetPath = SyncUtils.getFolderSyncNasFolderDir(rootPath, mFolderSyncPath);
						  fileItem.mFileItem.setServerUniqueId(mFolderSyncServer);
						  fileItem.mFileItem.setTargetPath(targetPath);
						  onHandleCreateEvent(false, mFolderSyncServer, fileItem.mFileItem.getPath());
					  }
				  }
			}
		}
	}
	
	
	/**
	 * Observer for offline-browse directories. It reacts only to files that already have a watch
	 * entry and only to attribute, modify and moved-to events, each posted as a delayed
	 * OFFLINE_BROWSE modify check.
	 */
	private class SingleFileObserver extends FileObserver{
		private String mPathDir = null;
		/**
		 * Smaller mask than FolderChangeObserver: no create or moved-from events.
		 */
		private final static int MOINTOR_MASK = FileObserver.DELETE | FileObserver.MOVED_TO |
		FileObserver.ATTRIB | FileObserver.MODIFY;
		
		
		public SingleFileObserver(String path){
			super(path, MOINTOR_MASK);
			mPathDir = path;
		}
		
		@Override
		public void onEvent(int event, String filename) {
			// Events about the directory itself carry no name and are ignored.
			if(filename == null){
				return;
			}
			
			// 1. check if the result should be skipped
			if(getSkipFileFilter(filename)){
				return;
			}
			
			// 2. if the file does not exist and it is not a DELETE or DELETE_SELF operation
			// we will skip all the handle.
			if(event != FileObserver.DELETE && 
			event != FileObserver.DELETE_SELF &&
			!(new File(mPathDir + "/" + filename)).exists()){
				DebugLog.log("SyncFileManager, file not exist, event:" + event + ", pathDir:" + mPathDir + ", filename:" + filename);
				return;
			}
			
			
			// Split after the existence check, so the flags do not affect it.
			int incomingEvent = event & 0xffff;
			int flag = event & ~0xffff;
			
			// Folder flags give directory form; offline files normally arrive without them.
			String fileFullPath =  ( flag > 0  ? SyncUtils.formatDir(mPathDir + filename) : mPathDir + filename);
			
			DebugLog.log("SyncFileManager, event:" + incomingEvent + ", pathDir:" + mPathDir + ", filename:" + filename);

			// The entry must belong to this directory and name, as in FolderChangeObserver.
			FileObserverItem fileItem = mObserverSet.get(fileFullPath);
			boolean exist = false;
			if(fileItem != null && mPathDir.equals(fileItem.getPathDir()) && filename.equals(fileItem.getPathFileName())){
				exist = true;
			}
			
			// Files not registered as offline items are ignored.
			if(!exist){
				return;
			}
			
			// DELETE has no case here, so deleting an offline file produces nothing from this
			// observer.
			switch(incomingEvent){
			  case FileObserver.ATTRIB:
			  case FileObserver.MODIFY:
			  case FileObserver.MOVED_TO:
				  if (fileItem != null) {
					  // All pending upload messages are replaced, so a burst of writes leads to
					  // one check a second after the last event.
					  mHandler.removeMessages(MESSAGE_PREPARE_UPLOAD);
					  Message msg = mHandler.obtainMessage(MESSAGE_PREPARE_UPLOAD, incomingEvent, TransferTaskParam.SyncType.OFFLINE_BROWSE.ordinal(), fileItem);
					  mHandler.sendMessageDelayed(msg, 1 * 1000);
					  return;
				  }

					break;
			}
			
		}
		
	}

}
