package com.zendavel.qsync.transferstatus;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;
import androidx.annotation.Nullable;
import com.zendavel.qsync.R;
import com.zendavel.qsync.common.DynamicPermissionManager;
import com.zendavel.qsync.common.SystemConfig;
import com.zendavel.qsync.common.broadcastreceiver.BatteryMonitorReceiver;
import com.zendavel.qsync.commonModule.VersionController;
import com.zendavel.qsync.nasfilelist.IOnListItemListener;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.database.QCL_OfflineFileInfoDatabaseManager;
import com.lanmetro.common.library.database.QCL_QsyncTransferDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.debugtools.LogReporter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import org.apache.commons.io.FilenameUtils;

/**
 * Process-wide singleton that watches downloaded and folder-sync files and turns local create,
 * modify, move and delete events into sync actions.
 */
public class SyncFileManager {
    private static SyncFileManager sInstance = null;
    private Context mContext = null;

    //Details of creating, modifying, deleting files
    private Hashtable<String, FileObserverItem> mObserverSet = null;
    /**
     * Keyed by directory; one FileObserver here may serve many entries of mObserverSet, which is
     * keyed by full path.
     */
    private Hashtable<String, FileObserver> mObserverItemSet = null;
    private boolean mIsCharging = false;
    private BatteryMonitorReceiver mBatteryMonitorReceiver = null;
    @Nullable
    private QCL_Server mCurrentLoggedInServer = null;
    /**
     * Stays -1 unless changed, and is passed as-is to startAutoUpdateOnCharging.
     */
    private int mAutoSyncUpdateInterval = -1;


    private boolean mIsDoingSetOfflineFiles = false;
    private boolean mIsDoingCancelOfflineFiles = false;
    private HashMap<String,IOnListItemListener> mIOnListItemListenerSet = new HashMap<String,IOnListItemListener>();

    private boolean mIsFolderSyncEnable = false;
    private String mFolderSyncPath = null;
    private String mFolderSyncServer = null;

    private String mEventMoveFromPath = null;
    /**
     * Filled by move-from events and drained by message 8.
     */
    private HashSet<String> mEventMoveFromSet = new HashSet<>();
    private String mEventMoveFromDir = null;
    private boolean mIsSyncFileManualFromExternalSD = false;
    private boolean mIsHandlingDelete = false;
    private Thread mPrepareFileObserverThread = null;

    private HashSet<Integer> mPreDownloadItemSet = new HashSet<Integer>();


    /**
     * Preferences default to "" and false, so folder sync starts only when enabled with both a
     * path and a server id stored. The observer-loading thread is started before that.
     */
    private SyncFileManager(Context context){
        mContext = context;
        if(mObserverSet==null)
            mObserverSet = new Hashtable<String,FileObserverItem>();

        if(mObserverItemSet==null)
            mObserverItemSet = new Hashtable<String,FileObserver>();

        if(mIOnListItemListenerSet==null)
            mIOnListItemListenerSet = new HashMap<String,IOnListItemListener>();

        String DEBUG_LOG_FILTER = mContext.getString(R.string.DEBUG_LOG_FILTER);
        LogReporter.isLogReorterEnabled(mContext,DEBUG_LOG_FILTER);

        VersionController vc = new VersionController(context);
        vc.checkUpdate();
        QCL_QsyncTransferDatabaseManager qsyncTransferDatabaseManager = new QCL_QsyncTransferDatabaseManager(context);
        qsyncTransferDatabaseManager.initDatabase();

        SharedPreferences pref = mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
        mIsFolderSyncEnable = pref.getBoolean("folder_sync_is_enabled", false);
        mFolderSyncPath = pref.getString("folder_sync_folder_path", "");
        mFolderSyncServer = pref.getString("folder_sync_server_uniqueid", "");

        prepareFileObserverThread("SyncFileManager");
        if(mIsFolderSyncEnable) {
            if (!mFolderSyncPath.isEmpty() && !mFolderSyncServer.isEmpty())
                StartFolderSync(false);
        }
        mBatteryMonitorReceiver = BatteryMonitorReceiver.getInstance(mContext);
        mBatteryMonitorReceiver.startMonitor("SyncFileManager", mIPowerConnection);

    }
    /**
     * Only the first caller's context is used to build the instance; later contexts are ignored
     * here and must go through setContext.
     */
    public synchronized static SyncFileManager getInstance(Context context)
    {
        if(sInstance== null)
            sInstance = new SyncFileManager(context);

        return sInstance;
    }

    public void setContext(Context context){
        // an Activity context is never kept, to avoid leaking it
        if(context instanceof Activity)
            return;
        mContext = context;
    }

    /**
     * `new Handler()` binds to the Looper of the thread that builds the singleton, so the first
     * getInstance call must come from a thread with a Looper; the messages below run on that
     * thread.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
                // Delete messages are only logged here.
                case 2: // delete file
                    DebugLog.log("SyncFileManager, message delete file:"+msg.obj);
                    break;
                case 3: // delete folder
                    DebugLog.log("SyncFileManager, message delete folder:"+msg.obj);
                    break;
                case 4:{ // create folder
                    // For messages 1, 4 and 5, obj must be a FileObserverItem, or the cast throws.
                    FileObserverItem FileObserverItem = (FileObserverItem) msg.obj;
                    String pathFileName = FileObserverItem.mFileItem.getPath();
                    pathFileName=SyncUtils.formatDir(pathFileName);
                    String id = FileObserverItem.mFileItem.getServerUniqueId();

                    onHandleCreateEvent(true,id, pathFileName);
                    DebugLog.log("SyncFileManager, message create folder:" + pathFileName);
                    break;
                }
                case 5:{ // create file
                    FileObserverItem FileObserverItem = (FileObserverItem) msg.obj;
                    String pathFileName = FileObserverItem.mFileItem.getPath();
                    // Only an empty path falls back to destination dir plus name; a null path is
                    // passed on as null.
                    if(pathFileName!=null && pathFileName.isEmpty()){
                        pathFileName = FileObserverItem.mFileItem.getDownloadDestPath()+FileObserverItem.mFileItem.getName();
                    }
                    String id = FileObserverItem.mFileItem.getServerUniqueId();
                    onHandleCreateEvent(false,id, pathFileName);
                    DebugLog.log("SyncFileManager, message create file:" + pathFileName);
                    break;
                }
                case 1:{ // modify file
                    FileObserverItem observerItem = (FileObserverItem) msg.obj;
                    // arg2 must be a SyncType ordinal; a value out of range throws
                    // ArrayIndexOutOfBoundsException.
                    TransferTaskParam.SyncType syncType = TransferTaskParam.SyncType.values()[msg.arg2];
                    QCL_FileItem fileItem = observerItem.mFileItem;
                    // Modify messages are always handled as files, never directories.
                    onHandleModifyEvent(false,observerItem.mFileItem.getServerUniqueId(), fileItem, syncType);
                    break;
                }
                case 7:{ // toast: arg1 is the string resource, arg2 == 1 means long duration
                    Toast.makeText(mContext, mContext.getString(msg.arg1),
                            msg.arg2 == 1 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
                    break;
                }
                // Each queued move-from is a path. A path equal to its FilenameUtils.getFullPath
                // ends with a separator and counts as a directory, e.g. "/a/b/" stays "/a/b/",
                // while "/a/b.txt" is a file whose dir becomes "/a/".
                case 8:{ // move-from, check whether a move-to followed
                    FileObserver observer = (FileObserver)msg.obj;
                    if(observer == null){
                        return;
                    }
                    if(mEventMoveFromDir != null && mEventMoveFromSet != null) {
                        for (String movedFrom : mEventMoveFromSet) {
                            boolean isDir = false;
                            String dir = movedFrom;
                            if(movedFrom.equals(FilenameUtils.getFullPath(movedFrom))){
                                isDir = true;
                            }
                            if (!isDir) {
                                dir = FilenameUtils.getFullPath(dir);
                            }
                            TransferStatusDefineValue.ActionTodo action = getFormattedPathToSyncActionByNasSide(isDir, movedFrom);
                            // A rename started from the NAS side left a RENAME_AT_LOCAL marker; it
                            // is removed once here, and returning leaves the pending set and
                            // mEventMoveFromDir uncleared.
                            if (action != null && action == TransferStatusDefineValue.ActionTodo.RENAME_AT_LOCAL) {
                                removeFormattedPathToSyncActionByNasSide(isDir, movedFrom);
                                DebugLog.log("Trigger by local file changes, action rename");
                                return;
                            }

                            // Only a directory whose path equals the folder-sync root is kept;
                            // every other move-from is reported as a delete of its directory.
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
                        // Cleared under the set's lock because observer callbacks add to it from
                        // other threads.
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
    /**
     * Links an item to the directory observer it shares; isWatching starts true.
     */
    private class FileObserverItem{
        FileObserver mSingleFileObserver;
        QCL_FileItem mFileItem;
        boolean isWatching = false;
        boolean isFolderSync = false;
        public FileObserverItem(FileObserver observer, QCL_FileItem fileItem, boolean isFolderSync){
            mSingleFileObserver = observer;
            mFileItem           = fileItem;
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
    @Nullable
    public final String getFolderSyncServerUniqueId(){
        return mFolderSyncServer;
    }
    @Nullable
    public final String getLoginNasUid(){
        // Null when no server is logged in.
        return (mCurrentLoggedInServer != null) ? mCurrentLoggedInServer.getNASUid() : null;
    }

    public boolean isDoingSetOfflineFiles(){
        return mIsDoingSetOfflineFiles;
    }

    public boolean isDoingCancelOfflineFiles(){
        return mIsDoingCancelOfflineFiles;
    }

    public void setPreDownloadItem(int fileId) {
        mPreDownloadItemSet.add(fileId);
    }

    public boolean getPreDownloadItem(int fileId) {
        return mPreDownloadItemSet.contains(fileId);
    }

    public void removePreDownloadItem(int fileId) {
        mPreDownloadItemSet.remove(fileId);
        DebugLog.log("170714 - remain:" + mPreDownloadItemSet.size());
    }

    public void clearAllPreDownloadItem() {
        mPreDownloadItemSet.clear();
    }

    /**
     * Without the external-SD manual flag this is always false. On the API range checked by
     * isMarshMallowBetweenNMR1 with folder sync on, it is true without probing. Otherwise
     * VerifyFileObserver decides whether events arrive, and the check is needed only when they
     * don't.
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
     * The guards run in this order: need check, storage permission, folder present (which may stop
     * folder sync), then no sync upload or download running. The comparison only starts when all
     * pass.
     */
    public synchronized void checkFileChangeByManual() {
        if(!isNeedCheckFileChangeByManual()) {
            return;
        }

        if (!DynamicPermissionManager.getInstance().hasStoragePermission(mContext)) {
            DebugLog.log("[SYNC] - Does not has storage permission");
            return;
        }

        if(!checkFolderSyncFolderExist()){
            return;
        }
        TransferManager transferManager = TransferManager.getInstance();
        if(transferManager.isTaskExecuting(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD) ||
           transferManager.isTaskExecuting(TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD)){
            DebugLog.log("[SYNC] - Exist a task is executing on Background task.");
            return;
        }
        DebugLog.log("[SYNC] - start checkFileChangeByManual");
        DetectFileChange detectFileChange = DetectFileChange.getInstance(mContext);
        // Only deleted, modified and added results are acted on; identical and upload results are
        // ignored.
        detectFileChange.doCompare(DetectFileChange.CompareType.BY_TIME_AND_SIZE, mFolderSyncPath, "/.sync", "",new DetectFileChange.IDetectFileChangeListener(){
            @Override
            public void onFileIdentical(Set<String> nasPathSet, Hashtable<String, String> nasLastModify, Hashtable<String, String> localLastModify, Hashtable<String, String> nasSize, Hashtable<String, String> localSize) {

            }

            @Override
            public void onFileUpload(Set<String> diffSet, Hashtable<String, String> path) {

            }

            @Override
            public void onFileDeleted(Set<String> deletedSet, Hashtable<String, String> localPath) {
                QBW_ServerController serverController = new QBW_ServerController(mContext);
                QCL_Server server = serverController.getMonitorServer(mFolderSyncServer,TransferTaskParam.SyncType.FOLDER_SYNC.ordinal());
                // Without the monitor server, no deletion in the batch is recorded.
                if(server == null){
                    DebugLog.log("can not get QCL_Server info");
                    return;
                }
                for(String strPath : deletedSet){
                    if(getSkipFileFilter(strPath)){
                        continue;
                    }
                    QCL_File f = new QCL_File(mContext,strPath);
                    // A path reported deleted that still exists on disk is skipped.
                    if(f.exists()){
                        DebugLog.log(String.format("File %s still exist, do not add to delete log - (%d)" , strPath, 2));
                        continue;
                    }
                    boolean isDir = SyncUtils.isDirectoryByPath(strPath);
                    String path = SyncUtils.getFolderSyncNasFolderDir(strPath, mFolderSyncPath);
                    String pathDir = "";
                    // The delete event gets the directory itself for a folder and the parent
                    // directory for a file.
                    if(isDir){
                        pathDir = strPath;
                    }else{
                        pathDir = FilenameUtils.getFullPath(strPath);
                    }
                    QCL_FileItem fileItem = SyncUtils.genBasicFileItem(mContext, null, isDir, path, strPath, "");
                    // The offline record is removed before the delete event is raised.
                    SyncProcessHelper.getInstance(mContext).removeOfflineFileInfo(fileItem, server, true);
                    DebugLog.log("checkFileChangeByManual onFileDeleted, onHandleDeleteEvent, path:" + pathDir);
                    onHandleDeleteEvent(isDir ? 1 : 0,pathDir,strPath);
                }
            }

            @Override
            public void onFileModified(Set<String> deleteSet, Hashtable<String, String> localPath, Hashtable<String, String> localLastModify) {
                QBW_ServerController serverController = new QBW_ServerController(mContext);
                QCL_Server server = serverController.getMonitorServer(mFolderSyncServer,TransferTaskParam.SyncType.FOLDER_SYNC.ordinal());
                for(String strPath : deleteSet){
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
                    // A path already in the offline-file DB came from a download, so it is not
                    // raised as a create.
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
     * Returns false only when folder sync is on, a path is set and that folder is gone. In that
     * case it shows a toast and stops folder sync as a side effect. When folder sync is off or the
     * path is empty, it returns true.
     */
    public synchronized boolean checkFolderSyncFolderExist() {
        if(mIsFolderSyncEnable && SyncUtils.isStringNotEmpty(mFolderSyncPath) && !new QCL_File(mContext, mFolderSyncPath).exists()){
            // Posted to the main looper because this may run on a background thread.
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
     * Items are keyed by full path and share one observer per directory. The folder-sync flag
     * picks FolderChangeObserver or SingleFileObserver only when the directory observer is first
     * made; later calls for that directory reuse it whatever flag they pass.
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
            FileObserverItem observerItem = mObserverSet.get(fullPath);
            if(observerItem != null){
                // A known item is re-armed only while its file still exists; otherwise nothing
                // happens and the entry stays.
                if(new QCL_File(mContext, fullPath).exists()){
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
                // Called on a reused observer too, so adding a second item re-arms the shared
                // directory watch.
                observer.startWatching();
                DebugLog.log("SyncFileManager, startWatching, pathDir:" + pathDir + ", filename:" + pathFileName);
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
     * sInstance is reset only when mObserverSet is still set, so the next getInstance builds a
     * fresh manager. A directory observer shared by several items is stopped once per item and
     * once more in the second loop.
     */
    public void onDestroy(){
        if(mObserverSet != null)
        {
            for(FileObserverItem observerItem: mObserverSet.values()) {
                FileObserverStopWatching(observerItem.mSingleFileObserver);
            }
            mObserverSet.clear();
            // From here this instance has no item map, so it is not reused.
            mObserverSet = null;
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
     * A new thread is made only when none exists or the last one finished, so a load already
     * running is never doubled.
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
     * Charging means USB or AC. Auto update starts only when charging with auto sync on, and any
     * unplug stops it whether or not auto sync is on.
     */
    private BatteryMonitorReceiver.IPowerConnection mIPowerConnection = new BatteryMonitorReceiver.IPowerConnection() {
        @Override
        public void onPowerChanged(boolean isUSBCharge, boolean isAcCharge) {
            DebugLog.log("PowerConnection, usbCharge:"+isUSBCharge+", acCharge:"+isAcCharge);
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

}
