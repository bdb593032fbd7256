package com.zendavel.qsync.transferstatus;
import android.content.Context;
import android.content.SharedPreferences;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.common.SystemConfig;
import com.zendavel.qsync.controller.ListController;
import com.zendavel.qsync.jsonTypeRef.get_list;
import com.zendavel.qsync.jsonTypeRef.qbox_get_sync_log;
import com.zendavel.qsync.nasfilelist.FolderSyncManager;
import com.zendavel.qsync.nasfilelist.FolderSyncManager.SubmitTaskResult;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.database.util.QCL_DatabaseUtil;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import org.apache.commons.io.FilenameUtils;

/**
 * Drives folder sync for one server and one local folder, both read from "qsync_preferences". A
 * single FolderSyncTask thread is reused: StartFolderSync passes mode 1, StopFolderSync mode 2 and
 * ReScanFolderSync mode 3 through setParam.
 */
public class SyncFileManager {
    private Context mContext = null;

    // Folder sync purpose
    private boolean mIsCanRescanFolderSync = true;
    private FolderSyncTask mFolderSyncTaskThread = null;
    private boolean mIsFolderSyncEnable = false;
    private String mFolderSyncPath = null;
    private String mFolderSyncServer = null;
    private Hashtable<String, TransferStatusDefineValue.ActionTodo> mSyncActionByNasSide = new Hashtable<>();
    private boolean mIsSyncFileManualFromExternalSD = false;

    public interface OnSetFolderSync {
        public void onStopFinish(String serverId, String dirName, boolean result);
    }
    private OnSetFolderSync mISetStartFolderSync = null;

    /**
     * The item is written to the database and the synced view before it is submitted. The offline
     * table status is updated after submission, whatever the submit result. A null size is stored
     * as "0". The server argument is a unique id, used both for the monitor-server lookup and as
     * the item's server id.
     */
    public SubmitTaskResult requestDownloadFolderSyncFile(String server, boolean isDir, String targetPath, String targetName, String localPath,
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
        TransferTaskParam ttp = new TransferTaskParam("requestDownloadFolderSyncFile", actionTodo, server2, qclFileItem, qclFileItem.getTargetPath(), syncType, orderValue, listener);
        submitResult = TransferManager.getInstance().addTransferItem(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD, ttp);
        SyncProcessHelper.getInstance(mContext).updateOfflineTableTransferStatus(mContext, server2, qclFileItem);
        return submitResult;
    }

    /**
     * This does the same as requestDownloadFolderSyncFile apart from the task tag. The directory
     * item is also recorded and submitted as TYPE_SYNC_DOWNLOAD.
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
     * Returns false without changing anything if sync is already enabled or the session has no
     * sid. Returns true as soon as the background setup thread starts, so a true result does not
     * mean the first sync has begun.
     */
    public final boolean enableFolderSync(final Context context, final QCL_Session session, String dirName) {
        final SharedPreferences pref = mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
        mIsFolderSyncEnable = pref.getBoolean("folder_sync_is_enabled", false);
        if (mIsFolderSyncEnable) {
            DebugLog.log("Folder Sync was already enabled");
            return false;
        }
        if (session == null || session.getSid().isEmpty()) {
            return false;
        }

        // An empty dirName keeps whatever path is already stored, and the background thread reads
        // that stored path.
        if (SyncUtils.isStringNotEmpty(dirName)) {
            pref.edit().putString("folder_sync_folder_path", dirName).commit();
        }

        // The password is stored encoded with mode 1; deleteFolderSyncFlagOnNas and
        // isExistFolderSyncFlagOnNas decode it with the same mode.
        pref.edit()
                .putString("folder_sync_server_name", session.getServer().getName())
                .putString("folder_sync_server_uniqueid", session.getServer().getUniqueID())
                .putString("folder_sync_server_uid", session.getServer().getNASUid())
                .putString("folder_sync_folder_username", session.getServer().getUsername())
                .putString("folder_sync_folder_passwd", QCL_DatabaseUtil.passwordEncode(
                        session.getServer().getPassword(), 1))
                .putBoolean("folder_sync_is_enabled", true).commit();
        mIsFolderSyncEnable = pref.getBoolean("folder_sync_is_enabled", false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The monitor server is registered first, so getMonitorServer lookups by this
                // unique id can find it.
                QBW_ServerController instForSC = new QBW_ServerController(mContext);
                instForSC.newMonitorServer(session.getServer());
                //get the latest log ID
                FolderSyncManager instance = FolderSyncManager.getInstance(context);
                long logId = instance.getQsyncMaxLog(session);
                // A log id of 0 or less leaves the stored log id unchanged.
                if (logId > 0) {
                    instance.updateCurrentQsyncLogIdToPreference(logId);
                }

                String dirName = pref.getString("folder_sync_folder_path", "");
                DetectFileChange detectfileChange = DetectFileChange.getInstance(mContext);
                detectfileChange.createCompareFile(dirName, "/.sync", "");

                // This runs last, so it sees the committed enabled flag and the compare file.
                StartFolderSync(true);
            }
        }).start();
        return true;
    }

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
        // The first-run state comes only from "folder_sync_init_scan_ok" and stays true until that
        // flag is set.
        boolean isFstRun = !pref.getBoolean("folder_sync_init_scan_ok", false);
        mIsSyncFileManualFromExternalSD = new QCL_File(mContext, dirName).shouldGetPermission();
        // Actions recorded from the NAS side are dropped on every start.
        if (mSyncActionByNasSide != null) {
            mSyncActionByNasSide.clear();
        }

        StartMediaContentObserver();

        // A live thread is not started again. It only gets the new parameters through setParam. A
        // thread that is no longer alive is replaced by a new one.
        if (mFolderSyncTaskThread == null || !mFolderSyncTaskThread.isAlive()) {
            mFolderSyncTaskThread = new FolderSyncTask();
            mFolderSyncTaskThread.setName("FolderSyncTask.start");
        }
        mFolderSyncTaskThread.setParam(1, server, dirName, isFstRun, mISetStartFolderSync);
        if (mFolderSyncTaskThread.getState() == Thread.State.NEW
                || mFolderSyncTaskThread.getState() == Thread.State.TERMINATED) {
            mFolderSyncTaskThread.start();
        }
    }

    /**
     * Returns true only when a new thread was started for the stop. It returns false when a
     * running thread was handed the stop parameters instead. Server and path come from the last
     * successful StartFolderSync, so they are null if sync never started in this instance.
     */
    public final boolean StopFolderSync(OnSetFolderSync iSetStartFolderSync, boolean isDeleteAllFolderSyncFlagOnNas) {
        if (mFolderSyncTaskThread == null || !mFolderSyncTaskThread.isAlive()) {
            mFolderSyncTaskThread = new FolderSyncTask();
            mFolderSyncTaskThread.setName("FolderSyncTask.stop");
        }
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
     * Unlike StartFolderSync, this does not check the enabled flag. It only needs a stored server
     * id and path.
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
     * Walks a NAS folder in pages of 500 and appends file paths to list. Returns 0 when list is
     * null and -1 for a missing session or status 5. Otherwise it returns this folder's
     * server-reported item count plus the counts of all subfolders. Example: 3 files and 2
     * subfolders give a reported total of 5. If the subfolders return 4 and 0, the result is 9,
     * and only the first subfolder's path is added.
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
        if (ss == null || ss.getSid().isEmpty()) return -1;
        // The loop runs at least once. With a reported total of 1200 it fetches from 0, 500 and
        // 1000.
        do {
            String content = ListController.getFileList(mContext, ss, strPath, startingIndex, 500, null, true, 0, 0, true, null, null);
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
                        if(fileListClass.getIsfolder().equals("1")) {
                            continue;
                        } else {
                            String fileName = fileListClass.getFilename();
                            list.add(SyncUtils.formatPath(strPath, fileName));
                        }
                    }
                }
            } catch (IOException e) {
                // A parse failure is only logged. The folder parse below still reads the same
                // content and can set the total.
                e.printStackTrace();
            }

            ArrayList<String> fileList = ListController.JSONParser.parseFileListToFile(content, arrProTotalCount, 1, "/.tmp", serverID, strPath, false, new QBW_CommandResultController());

            if (fileList.size() > 0) {
                for (String fileName : fileList) {
                    String folderName = strPath + "/" +fileName;
                    totalCount = getNASFolderItemRecursive(list , ss, serverID, folderName);
                    // Subfolders that return 0 are left out of list and of the count.
                    if (totalCount != 0) {
                        list.add(SyncUtils.formatDir(SyncUtils.formatPath(strPath, fileName)));
                        count += totalCount;
                    }
                }
            }

            startingIndex = startingIndex + 500;
        } while (startingIndex < arrProTotalCount[0]);
        totalCount = count + arrProTotalCount[0];
        return totalCount;
    }
    /**
     * Each directory is added before its contents. A directory that cannot be listed adds nothing.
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
     * Uploads an empty flag file only when isExistFolderSyncFlagOnNas returns 2. The file is
     * created in the cache directory under the flag's name, and the upload is hidden from the
     * transfer state view.
     */
    private void createFolderSyncFlagOnNas() {
        QBW_ServerController instForSC = new QBW_ServerController(mContext);
        QCL_Server server = instForSC.getMonitorServer(mFolderSyncServer, TransferTaskParam.SyncType.FOLDER_SYNC.ordinal());

        if (isExistFolderSyncFlagOnNas() == 2) {
            String curFlagFileName = SystemConfig.getFolderSyncFlagFilePath(mFolderSyncServer, mFolderSyncPath);
            String flagFile = FilenameUtils.getName(curFlagFileName);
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

            TransferTaskParam param = new TransferTaskParam("createFolderSyncFlagOnNas", TransferStatusDefineValue.ActionTodo.UPLOAD_CONFIG,
                    server, qclFileItem, qclFileItem.getTargetPath(),
                    TransferTaskParam.SyncType.NOT_SYNC);
            param.setTransferTaskListener(new TransferTaskParam.TransferTaskListener() {
                @Override
                public void onTaskRejected(QCL_FileItem qclFileItem, long nTotalTansferSize) { }
                @Override
                public void onTaskComplete(QCL_FileItem qclFileItem, long nTotalTansferSize, SubmitTaskResult submitTaskResult) {
                    DebugLog.log("createFolderSyncFlagOnNas, result:" + submitTaskResult.ordinal());
                    // Only a SUBMIT_OK result clears the problem-dialog preference.
                    if (submitTaskResult == SubmitTaskResult.SUBMIT_OK) {
                        SharedPreferences pref = mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
                        pref.edit().putBoolean("folder_sync_problem_dialog_show", false).commit();
                    }
                }
            });
            param.setShowInTransferState(false);
            TransferManager.getInstance().addTransferItem(TransferStatusDefineValue.TypeCode.TYPE_UPLOAD, param);
        }
    }

    /**
     * The stored credentials replace the ones on the server object. They are removed from
     * preferences whatever the result, so later flag checks run with empty credentials. Returns
     * true only when multiDelete reports status 1.
     */
    public boolean deleteFolderSyncFlagOnNas(boolean isDeleteAllFlagDirectory) {
        SharedPreferences pref = mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
        String username = pref.getString("folder_sync_folder_username", "");
        String passwd = QCL_DatabaseUtil.passwordDecode(pref.getString("folder_sync_folder_passwd", ""), 1);
        boolean isDeleteOK = false;

        QBW_ServerController instForSC = new QBW_ServerController(mContext);
        QCL_Server server = instForSC.getMonitorServer(mFolderSyncServer, TransferTaskParam.SyncType.FOLDER_SYNC.ordinal());
        // Falls back to the plain server entry when no folder-sync monitor server exists.
        if (server == null) {
            server = instForSC.getServer(mFolderSyncServer);
        }
        server.setUsername(username);
        server.setPassword(passwd);
        QBW_SessionManager sm = QBW_SessionManager.getSingletonObject();
        QCL_Session ss = sm.acquireSession(server, new QBW_CommandResultController());
        if (ss != null && ss.getSid().length() > 0) {
            String flagFullName = "";
            if(isDeleteAllFlagDirectory){
                String flagDir = SystemConfig.getFolderSyncFlagFileDir();
                // The trailing separator is stripped so the split below names the flag directory
                // itself. Example: "/a/b/" becomes "/a/b", which deletes "b" inside "/a/".
                flagFullName = FilenameUtils.getFullPathNoEndSeparator(flagDir);
            }else{
                flagFullName = SystemConfig.getFolderSyncFlagFilePath(mFolderSyncServer, mFolderSyncPath);
            }
            String flagDir = FilenameUtils.getFullPath(flagFullName);
            String flagFile = FilenameUtils.getName(flagFullName);
            ArrayList<String> names = new ArrayList<String>();
            names.add(flagFile);
            if (ListController.multiDelete(ss, flagDir, names, 1L, null).getStatus() == 1)
            {
                isDeleteOK = true;
            }
        }

        pref.edit().remove("folder_sync_folder_username").remove("folder_sync_folder_passwd").commit();

        return isDeleteOK;
    }
    /**
     * Returns the status written by getNasFileInfo; createFolderSyncFlagOnNas uploads only when it
     * is 2. A failed session is passed on as it is.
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
     * Returns false if the path is missing, cannot be listed, or has its file observer disabled.
     * Otherwise it returns true even when a nested call fails. An exception stops the walk, so the
     * remaining items are not monitored.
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
            if (isDisableFileObserverByFolder(strPath)) return false;

            for (File item : files) {
                QCL_FileItem qclFileItem = QCL_FileItem.valueOf(item);
                // Entries that cannot be turned into an item are not monitored. They are only
                // recorded in the event log with their NAS target path.
                if (qclFileItem == null) {
                    String uploadTargetPath = SyncUtils.getFolderSyncNasFolderDir(item.getPath(), mFolderSyncPath);
                    qbox_get_sync_log.Data log = new qbox_get_sync_log.Data( item.isDirectory(), 14
                            , "", uploadTargetPath, item.getPath(), TransferTaskParam.SyncType.FOLDER_SYNC );
                    FolderSyncManager fsMgr = FolderSyncManager.getInstance(mContext);
                    fsMgr.insertEventLogToDb("StartMonitorDirectory", log, mFolderSyncServer );
                    continue;
                }
                qclFileItem.setServerUniqueId(mFolderSyncServer);
                // A folder is monitored before its contents, with an empty name and a destination
                // path ending in "/".
                if (item.isDirectory()) {
                    qclFileItem.setDownloadDestPath(item.getPath() + "/");
                    qclFileItem.setType(CommonResource.FOLDER_TYPE);
                    qclFileItem.setName("");
                    StartMonitorFile(qclFileItem, true);
                    StartMonitorDirectory(item.getPath());
                } else {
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
     * Mirrors StartMonitorDirectory without the observer check. Entries that cannot be turned into
     * an item are skipped without a log record.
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
}
