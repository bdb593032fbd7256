/*
 * Keeps the phone's sync folder in step with the NAS by working through change-log entries from
 * two sources. Remote entries are fetched from the server in 500-entry batches on one thread pool,
 * filtered to the mobile sync root and written to the Qsync log database. Local entries are built
 * from failed transfers or from callers of insertEventLogToDb. A second pool drains that table:
 * each row becomes a transfer, rename, move or delete request through SyncFileManager or
 * TransferManager, chosen by the sign of its log id. Preferences hold the sync server, folder path
 * and last fetched log id, while mProcessingLogId tracks rows whose tasks are still running.
 */
package com.zendavel.qsync.nasfilelist;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import androidx.annotation.NonNull;

import com.zendavel.qsync.QsyncAnnotation;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.common.DynamicPermissionManager;
import com.zendavel.qsync.controller.AuthController;
import com.zendavel.qsync.controller.ListController;
import com.zendavel.qsync.filestation.QtsFileStationDefineValue;
import com.zendavel.qsync.jsonTypeRef.qbox_get_sync_log;
import com.zendavel.qsync.jsonTypeRef.qbox_team_folder;
import com.zendavel.qsync.teamfolder.TeamFolderDefineValue;
import com.zendavel.qsync.transferstatus.FileListDefineValue;
import com.zendavel.qsync.transferstatus.SyncFileConflictPolicy;
import com.zendavel.qsync.transferstatus.SyncFileManager;
import com.zendavel.qsync.transferstatus.SyncProcessHelper;
import com.zendavel.qsync.transferstatus.SyncUtils;
import com.zendavel.qsync.transferstatus.TransferManager;
import com.zendavel.qsync.transferstatus.TransferStatusDefineValue;
import com.zendavel.qsync.transferstatus.TransferTaskParam;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SessionManagerConfiguration;
import com.lanmetro.common.library.database.QCL_QsyncLogDatabaseManager;
import com.lanmetro.common.library.database.QCL_QsyncTransferDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.threadpool.QCL_ThreadPool;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

/**
 * Singleton that owns both thread pools and the shared processing set. All fetch and processing
 * work goes through the inner JobTask and ProcessTask jobs.
 */
public class FolderSyncManager {
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static FolderSyncManager ourInstance = null;
    /**
     * Pool for JobTask batch fetches. requestGetQsyncLog recreates it when it is missing or shut
     * down. A JobTask shuts it down once the server reports the end of the log, which cancels any
     * batches still queued.
     */
    private QCL_ThreadPool mThreadPool = null;
    /**
     * Pool for ProcessTask runs. processQsyncLog recreates it when it is missing or shut down, and
     * ProcessTask chains its follow-up task onto it.
     */
    private QCL_ThreadPool mProcessQsyncLogPool = null;
    private Context mContext = null;
    private SharedPreferences mPreferences = null;
    /**
     * Upper bound on entries requested per JobTask. It also sets the width of each id range in
     * requestGetQsyncLog.
     */
    private static final int SIZE_OF_EACH_QSYNC_LOG_GET = 500;

    /**
     * Action codes stored in the "action" column and matched in JobTask and in both ProcessTask
     * routing methods. The numeric values must stay as they are, because stored rows keep them
     * across runs.
     */
    public static final int EVENT_ACTION_DOWNLOAD = 4;
    public static final int EVENT_ACTION_UPLOAD = 14;
    public static final int EVENT_ACTION_MOVE = 8;
    public static final int EVENT_ACTION_COPY = 9;
    public static final int EVENT_ACTION_DELETE = 10;
    public static final int EVENT_ACTION_RENAME = 11;
    public static final int EVENT_ACTION_EXTRACT = 13;
    public static final int EVENT_ACTION_MKDIR = 12;

    /**
     * Used only for entries created by getFolderSyncItemTransferStatusFail for OFFLINE_BROWSE
     * transfers.
     */
    public static final int EVENT_ACTION_OFFLINE_DOWNLOAD = 20;
    public static final int EVENT_ACTION_OFFLINE_UPLOAD = 21;

    /**
     * Conflict-rename codes; only processRemoteQsyncLog acts on them, through
     * SyncFileConflictPolicy.
     */
    public static final int EVENT_ACTION_CONFLICT_RENAME_ON_NAS = 22;
    public static final int EVENT_ACTION_CONFLICT_RENAME_ON_LOCAL = 23;

    /**
     * Log ids whose task was submitted with SUBMIT_OK and has not yet completed or been rejected.
     * Every access locks on the set itself, because the listener callbacks and ProcessTask threads
     * touch it concurrently. stopProcessQsyncLog empties it.
     */
    private HashSet<Long> mProcessingLogId = new HashSet<>();

    /**
     * The first caller's context is stored; contexts passed on later calls are ignored once the
     * instance exists.
     */
    public static FolderSyncManager getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new FolderSyncManager(context);
        }
        return ourInstance;
    }

    /**
     * Loads the "qsync_preferences" file. All the folder-sync keys read in this class (server uid,
     * unique id, folder path, last fetched log id) live there.
     */
    private FolderSyncManager(Context context) {
        mContext = context;
        if (mPreferences == null) {
            mPreferences = context.getSharedPreferences(
                    "qsync_preferences", Context.MODE_PRIVATE);
        }
    }

    public void checkQsyncLog() {
    }

    public synchronized void completeQsyncLog(int logId) {

    }

    /**
     * Called after a log row is finished, whether it completed or was rejected. Both call sites
     * pass the server-side log_id value, not the row _id.
     */
    public interface IFolderSyncListener {
        void onCompleteSyncLog(long logdbId);
    }

    /**
     * Outcome of turning one log row into a task. In ProcessTask, SUBMIT_OK adds the id to
     * mProcessingLogId. SUBMIT_ERR_DROP_LOG and SUBMIT_ERR_FILE_NOT_EXIST_LOCAL delete the row
     * through onTaskRejected. The remaining values leave the row stored, so a later pass reads it
     * again.
     */
    public enum SubmitTaskResult {
        SUBMIT_NONE, SUBMIT_OK, SUBMIT_ERR_DROP_LOG, SUBMIT_ERR_KEEP_LOG, SUBMIT_ERR_FILE_NOT_EXIST_LOCAL,SUBMIT_ERR_FILE_NOT_EXIST_REMOTE
    }

    /**
     * Re-queues failed transfers as local log entries. It looks up the NAS and user for the sync
     * type and reads failed rows from the transfer database. Each row is rebuilt as a log entry
     * and inserted one at a time; every insert also schedules a ProcessTask. The method returns at
     * once when the network is unavailable under the user's settings.
     */
    @QsyncAnnotation.non_UiThread
    public  void getFolderSyncItemTransferStatusFail(@NonNull QCL_Server selectedServer, TransferTaskParam.SyncType syncType) {
        if (!SyncUtils.isNetworkAvailableWithSetting(mContext)) {
            return;
        }
        // Both stay null for OFFLINE_BROWSE with no selected server, or for sync types the switch
        // does not name. The null values are then passed straight into the transfer-database
        // query.
        String nasUid = null;
        String nasUserUid = null;
        switch (syncType) {
            case FOLDER_SYNC:
                // In FOLDER_SYNC the configured monitor server must exist, and its NAS uid must
                // equal the stored folder-sync uid. Otherwise nothing is re-queued.
                String folder_sync_server_uid = mPreferences.getString("folder_sync_server_uid", "");
                String folder_sync_server_uniqueid = mPreferences.getString("folder_sync_server_uniqueid", "");
                QBW_ServerController serverController = new QBW_ServerController(mContext);
                QCL_Server server = serverController.getMonitorServer(folder_sync_server_uniqueid, TransferTaskParam.SyncType.FOLDER_SYNC.ordinal());
                if (server != null) {
                    nasUid = server.getNASUid();
                    nasUserUid = server.getNasUserId();
                    if (!nasUid.equals(folder_sync_server_uid)) {
                        DebugLog.log("Login a server but not set as FOLDER SYNC");
                        return;
                    }
                } else {
                    return;
                }
                break;
            case OFFLINE_BROWSE:
                if(selectedServer != null){
                    nasUid = selectedServer.getNASUid();
                    nasUserUid = selectedServer.getNasUserId();
                }
                break;
        }

        Cursor cursor = null;
        QCL_QsyncTransferDatabaseManager transferDbManager = new QCL_QsyncTransferDatabaseManager(mContext);
        try {
            // Failed rows are selected by NAS uid, user uid, sync-type ordinal and the status set
            // from FileListDefineValue.getDoneStatus().
            cursor = transferDbManager.getItemTransferStatusFail(nasUid, nasUserUid, syncType.ordinal(), FileListDefineValue.getDoneStatus());
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String server_uniqueId = cursor.getString(cursor.getColumnIndex("server_unique_id"));
                    String from_path = cursor.getString(cursor.getColumnIndex("from_path"));
                    String to_path = cursor.getString(cursor.getColumnIndex("to_path"));
                    String display_path = cursor.getString(cursor.getColumnIndex("display_path"));
                    String file_name = cursor.getString(cursor.getColumnIndex("file_name"));
                    String task_todo = cursor.getString(cursor.getColumnIndex("task_todo"));
                    // valueOf throws on a task_todo string that is not an ActionTodo name. The
                    // outer catch then ends the loop, so the remaining rows in the cursor are not
                    // re-queued on this call.
                    TransferStatusDefineValue.ActionTodo actionTodo = TransferStatusDefineValue.ActionTodo.valueOf(task_todo);
                    String file_size = cursor.getString(cursor.getColumnIndex("file_size"));
                    int action = 0;
                    long log_id = 0;
                    // The sign of log_id picks the route in ProcessTask: zero or above goes to
                    // processRemoteQsyncLog, below zero to processLocalQsyncLog. A failed
                    // FOLDER_SYNC download gets a positive id and action 14, which the remote
                    // route turns into a download. A failed FOLDER_SYNC upload gets a negative id
                    // and action 14, which the local route turns into an upload.
                    switch (actionTodo) {
                        case DOWNLOAD:
                            if (syncType == TransferTaskParam.SyncType.OFFLINE_BROWSE) {
                                action = EVENT_ACTION_OFFLINE_DOWNLOAD;
                                // Non-positive ids are replaced by generateLocalQsyncLogId when
                                // the row is built in getQsyncLogDBContentValue. So for negative
                                // ids only the sign matters here, not the exact time value.
                                log_id = Math.abs(System.currentTimeMillis()) * -1;
                                from_path = SyncUtils.formatPath(from_path, file_name);
                                to_path = SyncUtils.formatPath(to_path, file_name);
                            } else if (syncType == TransferTaskParam.SyncType.FOLDER_SYNC) {
                                log_id = Math.abs(System.currentTimeMillis());
                                from_path = SyncUtils.formatPath(from_path, file_name);
                                to_path = SyncUtils.formatPath(to_path, file_name);
                                action = EVENT_ACTION_UPLOAD;
                            } else {
                                from_path = "";
                                to_path = "";
                            }
                            break;
                        case UPLOAD:
                            if (syncType == TransferTaskParam.SyncType.OFFLINE_BROWSE) {
                                action = EVENT_ACTION_OFFLINE_UPLOAD;
                                log_id = Math.abs(System.currentTimeMillis()) * -1;
                                from_path = SyncUtils.formatPath(from_path, file_name);
                                to_path = SyncUtils.formatPath(to_path, file_name);
                            } else if (syncType == TransferTaskParam.SyncType.FOLDER_SYNC) {
                                log_id = Math.abs(System.currentTimeMillis()) * -1;
                                from_path = SyncUtils.formatPath(from_path, file_name);
                                to_path = SyncUtils.formatPath(to_path, file_name);
                                action = EVENT_ACTION_UPLOAD;
                            } else {
                                from_path = "";
                                to_path = "";
                            }
                            break;
                        // A delete keeps only the target path joined with the file name. The
                        // source path is cleared.
                        case DELETE_AT_LOCAL:
                        case DELETE:
                            log_id = Math.abs(System.currentTimeMillis()) * -1;
                            to_path = SyncUtils.formatPath(to_path, file_name);
                            from_path = "";
                            action = EVENT_ACTION_DELETE;
                            break;
                        // In a do-while, continue jumps to the moveToNext condition, so unlisted
                        // actions are skipped without ending the loop.
                        default:
                            continue;
                    }
                    // An empty or missing file name marks the row as a directory.
                    boolean isDirectory = !SyncUtils.isStringNotEmpty(file_name);
                    qbox_get_sync_log.Data fileItem = new qbox_get_sync_log.Data(isDirectory, file_size, action, "", from_path, to_path, display_path, syncType);
                    fileItem.setLog_id(log_id);
                    // Each failed transfer is inserted on its own. Each insert also calls
                    // processQsyncLog, so several ProcessTask jobs may be queued from one run.
                    insertEventLogToDb("getFolderSyncItemTransferStatusFail", fileItem, server_uniqueId);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // Any exception, including a bad task_todo or a missing column, stops the scan. The
            // finally block still closes the cursor and the transfer database.
            e.printStackTrace();
        } finally {
            if(cursor!=null){
                cursor.close();
            }
            transferDbManager.close();
        }
    }

    /**
     * Entry point for fetching remote log entries. It checks the network and makes sure the
     * session belongs to the configured folder-sync NAS. It then checks that the remote sync
     * folder exists and compares the server's highest log id with the last one fetched. From there
     * it either drains stored rows only or submits batch fetches through requestGetQsyncLog.
     */
    @QsyncAnnotation.non_UiThread
    public void getQsyncLogByCgi(QCL_Session session , IFolderSyncListener iFolderSyncListener) {
        if (!SyncUtils.isNetworkAvailableWithSetting(mContext)) {
            DebugLog.log("[SYNC] - getQsyncLogByCgi, network is not available");
            return;
        }
        // A session passed in must be for the NAS stored as the folder-sync server; any other
        // server ends the call.
        if(session!=null){
            if(!session.getServer().getNASUid().equals(mPreferences.getString("folder_sync_server_uid", ""))){
                DebugLog.log("[SYNC] - Login a server but not set as FOLDER SYNC");
                return;
            }
        }else {
            String folder_sync_server_uniqueid = mPreferences.getString("folder_sync_server_uniqueid", "");
            QBW_ServerController serverController = new QBW_ServerController(mContext);
            QCL_Server mServer = serverController.getMonitorServer(folder_sync_server_uniqueid, TransferTaskParam.SyncType.FOLDER_SYNC.ordinal());
            if(!QBW_SessionManager.getSingletonObject().isInited()) {
                QBW_SessionManagerConfiguration config = new QBW_SessionManagerConfiguration.Builder(mContext)
                        .setAuthenticationAPI(new AuthController(mContext))
                        .seLoginStatusListener(null)
                        .setSupportRedirect(true)
                        .build();

                QBW_SessionManager.getSingletonObject().init(config);
            }
            session = QBW_SessionManager.acquireSingletonObject().acquireSession(mServer, new QBW_CommandResultController());
        }
        QCL_Session selectedLoginSession = session;
        SyncFileManager syncFileManager = SyncFileManager.getInstance(mContext);
        // Only when folder sync is enabled is the remote sync folder flag checked. A result of 2
        // reports the folder as missing, sets the missing flag and stops before any log is
        // fetched. Any other result clears the flag.
        if (syncFileManager.isEnableFolderSync()) {
            int existFolderSyncFlagOnNas = syncFileManager.isExistFolderSyncFlagOnNas();
            if (existFolderSyncFlagOnNas == 2) {
                syncFileManager.FolderSyncFolderMissing();
                syncFileManager.setRemoteFolderSyncFolderMiss(true);
                return;
            }else{
                syncFileManager.setRemoteFolderSyncFolderMiss(false);
            }
        }
        // A highest id of zero or below counts as a failed query. Rows already stored are still
        // drained, so local work continues while fetching fails.
        long qsyncMaxLog = getQsyncMaxLog(selectedLoginSession);
        if (qsyncMaxLog <= 0) {
            DebugLog.log("Get max QsyncLog error");
            processQsyncLog(iFolderSyncListener);
            return;
        }

        // These reads feed only the debug line below. The file is the same one mPreferences points
        // at.
        SharedPreferences preferences = mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
        String syncFolderDir = preferences.getString("folder_sync_folder_path", "");
        String syncServer = preferences.getString("folder_sync_server_uniqueid", "");
        int wifiOnly = preferences.getInt("wifi_only", 0);
        int connType = QCL_NetworkCheck.getConnectiveType();
        DebugLog.log(String.format("[SYNC] - start SYNC, syncPath:%s, syncServer:%s, wifiOnly:%s, NetConnType:%s", syncFolderDir, syncServer, wifiOnly, connType));
        // Last log id already fetched; 0 when nothing has been fetched yet. Equal to the server's
        // highest id means no new entries, and only stored rows are processed. A stored value
        // above the highest id reaches requestGetQsyncLog, where the non-positive difference
        // submits nothing.
        long folder_sync_get_current_qsync_log = mPreferences.getLong("folder_sync_get_current_qsync_log", 0);
        if (folder_sync_get_current_qsync_log == qsyncMaxLog) {
            DebugLog.log("[SYNC] - No new qsyc log was added");
            processQsyncLog(iFolderSyncListener);
            return;
        }
        // The remote folder is derived from the local sync folder path, which is passed as both
        // arguments.
        String nasDir = SyncUtils.getFolderSyncNasFolderDir(syncFolderDir, syncFolderDir);
        requestGetQsyncLog(selectedLoginSession  , iFolderSyncListener, qsyncMaxLog, nasDir, syncFolderDir, folder_sync_get_current_qsync_log);
    }

    /**
     * Splits the id range after the last fetched id into 500-entry batches and queues one JobTask
     * per batch. Worked example with current 1000 and max 2200: jobs start at 1001 (id 1500) and
     * 1501 (id 2000). The batch from 2001 would reach 2500, which is past 2200, so it is submitted
     * as the final job under Long.MAX_VALUE.
     */
    public void requestGetQsyncLog(QCL_Session qclSession, IFolderSyncListener iFolderSyncListener, long maxLogId, String syncFolderRemoteDir, String syncFolderLocalDir, long folder_sync_get_current_qsync_log) {
        if (mThreadPool == null || mThreadPool.isShutdown()) {//for first time or get current
            mThreadPool = new QCL_ThreadPool("QsyncLog", true);
        }
        // The first batch starts one past the last stored id, so an entry already fetched is not
        // requested again.
        long lowBoundLogId = folder_sync_get_current_qsync_log + 1;
        while (true) {
            // Both operands stay fixed inside the loop, so this test only stops the loop when
            // there is no new range at all. Otherwise the loop ends at the final-batch branch.
            long diff = maxLogId - folder_sync_get_current_qsync_log;
            if (diff <= 0) {
                break;
            }
            // The last log id a full batch would cover. It is used as the job id and priority for
            // that batch, and the next batch starts one above it.
            long priority = lowBoundLogId + SIZE_OF_EACH_QSYNC_LOG_GET - 1;
            if (priority > maxLogId) {
                // The tail batch always uses Long.MAX_VALUE as its id, and any job with that id is
                // removed before the new tail job is submitted.
                mThreadPool.removeJobById(Long.MAX_VALUE);//only can have one job for get last
                // Even the tail job asks for a full 500 entries. The server's end flag, not this
                // count, tells JobTask when to store the max id and stop the pool.
                mThreadPool.SubmitJob(Long.MAX_VALUE, 0, new JobTask(qclSession, lowBoundLogId, SIZE_OF_EACH_QSYNC_LOG_GET, maxLogId, syncFolderRemoteDir, syncFolderLocalDir,iFolderSyncListener));
                DebugLog.log("getQsyncLog, submit last on lowerBoundLogId:" + lowBoundLogId + ", size:" + SIZE_OF_EACH_QSYNC_LOG_GET);
                break;
            }
            mThreadPool.SubmitJob(priority, 0, new JobTask(qclSession,lowBoundLogId, SIZE_OF_EACH_QSYNC_LOG_GET, maxLogId, syncFolderRemoteDir, syncFolderLocalDir, iFolderSyncListener));
            DebugLog.log("getQsyncLog, submit lowerBoundLogId:" + lowBoundLogId + ", size:" + SIZE_OF_EACH_QSYNC_LOG_GET);
            lowBoundLogId = priority + 1;
        }
    }

    /**
     * Asks the server for its highest Qsync log id. Callers treat zero or below as a failed query.
     */
    public long getQsyncMaxLog(QCL_Session seesion) {
        long maxId = ListController.getQsyncMaxLog(seesion, null, new QBW_CommandResultController());
        DebugLog.log("[SYNC] - Qsync max log Id : " + maxId);
        return maxId;
    }

    /**
     * commit writes synchronously, so the stored position is on disk before the next batch or a
     * restart reads it.
     */
    public void updateCurrentQsyncLogIdToPreference(long logId) {
        mPreferences.edit().putLong("folder_sync_get_current_qsync_log", logId).commit();
    }

    /**
     * Queues a ProcessTask keyed by the current time. Each call adds a job, and every job reads
     * stored rows starting at row id 0. mProcessingLogId only skips ids that are already in flight
     * while a sync transfer of that kind is running.
     */
    public void processQsyncLog(IFolderSyncListener iFolderSyncListener) {
        if (mProcessQsyncLogPool == null || mProcessQsyncLogPool.isShutdown()) {//for first time or get current
            mProcessQsyncLogPool = new QCL_ThreadPool("ProcessQsyncLog", true);
        }
        mProcessQsyncLogPool.SubmitJob(System.currentTimeMillis(),0, new ProcessTask(iFolderSyncListener));
    }

    /**
     * Stops fetching and processing at once and clears the in-flight set. After this, the next
     * processing pass may submit every stored row again.
     */
    public void stopProcessQsyncLog(){
        if(mThreadPool!=null){
            mThreadPool.shutdownNow();
        }
        if(mProcessQsyncLogPool!=null){
            mProcessQsyncLogPool.shutdownNow();
        }
        if(mProcessingLogId!= null){
            synchronized (mProcessingLogId) {
                mProcessingLogId.clear();
            }
        }
    }

    /**
     * Rewrites a server path that contains ".Qsync" so it starts at "/home/". Example:
     * "/share/homes/u//.Qsync/Mobile/a" becomes "/share/homes/u/.Qsync/Mobile/a" after collapsing
     * "//". The prefix before ".Qsync" is "/share/homes/u/", and replacing it gives
     * "/home/.Qsync/Mobile/a". Paths without ".Qsync" come back unchanged and without directory
     * formatting, and null or empty input gives "".
     */
    public static String parseFilePath(String filePath, boolean isDir){
        if (filePath == null || filePath.isEmpty()) {
            return "";
        }
        if (filePath.indexOf(".Qsync") != -1) {
            String replace = filePath.replace("//", "/");
            String substring = replace.substring(0, replace.indexOf(".Qsync"));
            // String.replace changes every occurrence of the prefix, not only the leading one. An
            // already rewritten "/home/.Qsync/..." path maps "/home/" to itself and stays the
            // same.
            String parsedPath = replace.replace(substring, "/home/");
            if (isDir) {
                parsedPath = SyncUtils.formatDir(parsedPath);
            }
            return parsedPath;
        } else {
            return filePath;
        }
    }
    /**
     * Cache from a team-folder path prefix (for example "/share/X/.team_folder/T/") to the path it
     * stands for. Hashtable locks each call, since JobTask threads share this one map. Entries are
     * only added, never removed.
     */
    private Hashtable<String, String> mTeamFolderPathMapNormalPathHash = new Hashtable<>();
    /**
     * On a cache miss it fetches the first page of shared team folders (bounds from
     * getListItemBound(1, 500)) and adds them all to the cache. It then looks the path up again
     * and returns null if the prefix is still unknown.
     */
    public String parseQsyncTeamFolderPath(QCL_Session qclSession, String teamFolderNormalPath, boolean isDir) {
        String mappedPath = mTeamFolderPathMapNormalPathHash.get(teamFolderNormalPath);
        if (mappedPath == null) {
            int[] listItemBound = TeamFolderDefineValue.getListItemBound(1, 500);
            qbox_team_folder teamFolder = ListController.getTeamFolderList(qclSession, mContext, QtsFileStationDefineValue.EventType.SHARE, 0, listItemBound[0], listItemBound[1], null);
            qbox_team_folder.transferTeamFolderListToNormalPathHashTable(mTeamFolderPathMapNormalPathHash, teamFolder.getTeam_folder(), isDir);
            mappedPath = mTeamFolderPathMapNormalPathHash.get(teamFolderNormalPath);
        }
        return mappedPath;
    }

    /**
     * Fetches one batch of server log entries for [mLowBound, mLowBound + mNumber). It keeps only
     * entries touching the mobile sync root, normalises their paths, inserts them into the log
     * table and starts processing. Finally it moves the stored fetch position forward.
     */
    private final class JobTask extends QCL_ThreadPool.QCL_Job {
        private String mNasUid = null;
        private String mNasUserId = null;
        private IFolderSyncListener mIFolderSyncListener = null;
        private boolean mCancel = false;
        private long mLowBound;
        private int mNumber;
        private long mMaxLogId;
        private String mSyncFolderRemoteDir;
        private String mSyncFolderLocalDir;
        private QCL_Session mSession;
        /**
         * Allows up to three re-logins for this batch; each reLoginAndDoAgain call uses one.
         */
        private short mRetryLoginCount = 3;
        public JobTask(QCL_Session qclSession, long lowerBound, int size, long maxLogId, String syncFolderRemoteDir, String syncFolderLocalDir ,IFolderSyncListener iFolderSyncListener) {
            mSession = qclSession;
            mLowBound = lowerBound;
            mNumber = size;
            mMaxLogId = maxLogId;
            mSyncFolderRemoteDir = syncFolderRemoteDir;
            mSyncFolderLocalDir = syncFolderLocalDir;
            mIFolderSyncListener = iFolderSyncListener;
            // NAS and user ids are taken only from a session with a non-empty sid and a server.
            // Otherwise the rows from this batch are stored with null ids.
            if(mSession!=null && !mSession.getSid().isEmpty() && mSession.getServer()!=null){
                mNasUid = mSession.getServer().getNASUid();
                mNasUserId = mSession.getServer().getNasUserId();
            }
        }

        @Override
        public void onThreadStart(long threadId, int priorityLevel, int poolTaskCount) {
        }

        /**
         * Records the pool's interrupt flag; call checks it before the request and between
         * entries.
         */
        @Override
        public void interrupt(boolean time) {
            super.interrupt(time);
            mCancel = time;
        }

        @Override
        public Long call() throws Exception {
            if (!SyncUtils.isNetworkAvailableWithSetting(mContext)) {
                return null;
            }
            if (mCancel) {
                return null;
            }
            long startTime = System.currentTimeMillis();
            QBW_CommandResultController commandResultControle = new QBW_CommandResultController();
            String path = mSyncFolderRemoteDir;
            // When the remote folder is the Qsync root itself, the request is sent with a null
            // path instead of that root.
            if(path.equals("/home/.Qsync/")){
                path = null;
            }
            qbox_get_sync_log qsyncLog = ListController.getQsyncLog(mSession, mLowBound, mNumber, path, commandResultControle);
            int status = qsyncLog.getStatus();
            int end = qsyncLog.getEnd();
            // Status 0 is success; every other status is logged and ends this batch without moving
            // the stored position.
            if (status == 0) {//success
                ArrayList<ContentValues> contentValuesArrayList = new ArrayList<>();
                List<qbox_get_sync_log.Data> qsyncLogs = qsyncLog.getData();
                // Set for every entry, including ones skipped below. The position stored after a
                // partial batch is therefore past filtered entries, and they are not fetched
                // again.
                long lastLogId = 0;
                if (qsyncLogs != null) {
                    for (qbox_get_sync_log.Data data : qsyncLogs) {
                        if (mCancel) {
                            return null;
                        }
                        lastLogId = data.getLog_id();
                        int action = data.getAction();
                        String device = data.getDevice();
                        boolean isDirectory = getIsDirectory(data.getIsfolder());
                        String newPath =  getQsyncLogParsedPath(isDirectory, data.getFilepath());
                        String oldPath = getQsyncLogParsedPath(isDirectory, data.getOld_filepath());
                        // An entry whose old or new path has a ".." segment is dropped before any
                        // local path is built from it.
                        if (containsParentDirSegment(newPath) || containsParentDirSegment(oldPath)) {
                            DebugLog.log("[SYNC] - Qsync log skipped, logId:" + lastLogId + ", action:" + action);
                            continue;
                        }
                        // At least one of the two paths must lie under "/home/.Qsync/Mobile/",
                        // which covers moves into and out of the sync root. Entries outside the
                        // root are dropped.
                        if (newPath.startsWith("/home/.Qsync/Mobile/")  || oldPath.startsWith("/home/.Qsync/Mobile/")) {
                           DebugLog.log("[SYNC] - Qsync log, logId:" + lastLogId + ", action:" + action + ", device:" + device);
                        }else{
                            continue;
                        }
                        // Upload, delete, mkdir and copy are stored as received. Move and rename
                        // first get the directory check below. Every other action, including
                        // download and extract, is dropped here.
                        switch (action) {
                            case EVENT_ACTION_UPLOAD:
                            case EVENT_ACTION_DELETE:
                            case EVENT_ACTION_MKDIR:
                            case EVENT_ACTION_COPY:
                                break;
                            case EVENT_ACTION_MOVE:
                            case EVENT_ACTION_RENAME:
                                // When the server does not mark the entry as a folder, the local
                                // copy at the old path decides. A local directory sets is_folder
                                // to 1 and adds a trailing separator to the new path; otherwise
                                // is_folder becomes 2.
                                if(!isDirectory){//rare condition, server is not decide it is folder or file
                                    String oldLocalPath = SyncUtils.getFolderSyncLocalDir(oldPath, mSyncFolderLocalDir);
                                    QCL_File qclFile = new QCL_File(mContext, oldLocalPath);
                                     isDirectory = qclFile.isDirectory();
                                    data.setIsfolder(isDirectory?1:2);
                                    if(isDirectory) {
                                        newPath = SyncUtils.formatDir(newPath);
                                    }
                                }
                                break;
                            default:
                                continue;
                        }
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("log_id", lastLogId);
                        contentValues.put("user", data.getUser());
                        // parseFilePath leaves an already rewritten "/home/.Qsync/..." path
                        // unchanged, so here it only adds the trailing separator for directories.
                        contentValues.put("old_filepath", parseFilePath(oldPath, isDirectory));
                        contentValues.put("filepath", newPath);
                        contentValues.put("action", action);
                        contentValues.put("is_folder", data.getIsfolder());
                        contentValues.put("device", data.getDevice());
                        contentValues.put("nas_uid", mNasUid);
                        contentValues.put("NasUserUid", mNasUserId);
                        // Rows from the server are always stored as FOLDER_SYNC and have no
                        // server_uid. ProcessTask routes them by their non-negative log_id.
                        contentValues.put("sync_type", TransferTaskParam.SyncType.FOLDER_SYNC.ordinal());
                        contentValuesArrayList.add(contentValues);
                    }
                    // Rows are inserted and processing is scheduled only when the batch kept at
                    // least one entry.
                    if (contentValuesArrayList.size() > 0) {
                        QCL_QsyncLogDatabaseManager qsyncLogDatabaseManager = new QCL_QsyncLogDatabaseManager(mContext);
                        qsyncLogDatabaseManager.insertQsyncLog("JobTask.Call", contentValuesArrayList);
                        processQsyncLog(mIFolderSyncListener);
                    }
                    // End flag 1 means the server has no more entries. The overall max id is
                    // stored and the fetch pool is shut down, cancelling queued batches. Otherwise
                    // the last id seen in this batch is stored.
                    if (end == 1) {
                        updateCurrentQsyncLogIdToPreference(mMaxLogId);
                        mThreadPool.shutdownNow();
                    } else {
                        updateCurrentQsyncLogIdToPreference(lastLogId);
                    }
                }
            } else {
                DebugLog.log("Qsync log get fail, status:" + status);
                // Only status -17 leads to a re-login that runs this same batch again on the same
                // thread, and only while retries remain.
                if(status == -17){
                    if(mRetryLoginCount>0){
                        // retry with a new session
                        reLoginAndDoAgain(mSession);
                    }
                }
                return null;
            }
            DebugLog.log("170222 - Get Qsync log, dir:" + mSyncFolderLocalDir + ", time:" + (System.currentTimeMillis() - startTime));
            return null;
        }

        /**
         * Team-folder paths get their prefix swapped for the cached mapped path; any other path
         * goes through parseFilePath. Example: "/share/X/.team_folder/T/s/a" splits into "",
         * share, X, .team_folder, T, s, a. Joining the first five pieces gives the prefix
         * "/share/X/.team_folder/T/", and the remainder is "s/a". The result is the mapped path
         * plus "s/a", with "//" collapsed.
         */
        private String getQsyncLogParsedPath(boolean isDirectory, String qsyncLogPath) {
            String path = null;
            // Needs at least five slash-separated pieces, so that indexes 0 to 4 exist for
            // building the prefix.
            if(qsyncLogPath.startsWith("/share") && qsyncLogPath.contains("/.team_folder/") && qsyncLogPath.split("/").length >= 5){
                String[] teamFolderSplits = qsyncLogPath.split("/");
                String teamFolderNormalPath = "";
                for(int index=0;index<=4;index++){
                    teamFolderNormalPath+=teamFolderSplits[index]+"/";
                }
                String realPath = qsyncLogPath.startsWith(teamFolderNormalPath) ? qsyncLogPath.substring(teamFolderNormalPath.length()) : "";
                path = parseQsyncTeamFolderPath(mSession, teamFolderNormalPath, isDirectory)+realPath;
                path = path.replace("//","/");
                if(isDirectory){
                    path = SyncUtils.formatDir(path);
                }
            }else{
                path = parseFilePath(qsyncLogPath, isDirectory);
            }
            return path;
        }

        /**
         * Drops the old session from the session manager and acquires a new one for the same
         * server. It then runs call() again on the current thread. If the retry fails with -17
         * again, this recurses until mRetryLoginCount reaches 0; exceptions from the rerun are
         * only printed.
         */
        private void reLoginAndDoAgain(QCL_Session oldSession) {
            if(oldSession!=null && oldSession.getServer()!=null){
                mRetryLoginCount--;
                QBW_SessionManager.getSingletonObject().removeSession(oldSession);
                QCL_Server serverInfo = oldSession.getServer();
                mSession = QBW_SessionManager.getSingletonObject().acquireSession(serverInfo, new QBW_CommandResultController());
                try {
                    call();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads stored log rows for the configured NAS and current user, starting at row id
     * mStartDbId. Each row is routed to a remote or local handler and the result recorded. If the
     * read did not reach the last row id, another ProcessTask is queued starting just after the
     * last row handled.
     */
    private final class ProcessTask extends QCL_ThreadPool.QCL_Job {
        private boolean mCancel = false;
        private String mNasUid = null;
        private String mSyncFolderDir = null;
        private String mFolderSyncServerUniqueId = null;
        private QCL_Server mFolderSyncServer = null;
        private IFolderSyncListener mIFolderSyncListener = null;
        /**
         * Lower bound on row _id for the query. It is 0 for a fresh pass and lastHandled + 1 for a
         * chained pass.
         */
        private long mStartDbId = 0;
        /**
         * Passed to every request made by this task. A completed task deletes its row unless the
         * result was SUBMIT_ERR_KEEP_LOG, while a rejected one always deletes its row. Both notify
         * the outer listener and drop the id from mProcessingLogId. The database delete happens
         * outside the lock; only the set change is locked.
         */
        private TransferTaskParam.TransferTaskListener mTransferTaskListener = new TransferTaskParam.TransferTaskListener() {

            @Override
            public void onTaskComplete(QCL_FileItem fileItem, long logId, SubmitTaskResult status) {
                int deleteResult=0;
                if (status != SubmitTaskResult.SUBMIT_ERR_KEEP_LOG) {//for keep log
                    QCL_QsyncLogDatabaseManager manager = new QCL_QsyncLogDatabaseManager(mContext);
                    deleteResult = manager.deleteQsyncLog(logId);
                }
                if (mIFolderSyncListener != null) {
                    mIFolderSyncListener.onCompleteSyncLog(logId);
                }
                synchronized (mProcessingLogId) {
                    DebugLog.log("[SYNC] - ProcessLog complete, clean log, id:" + logId + ", result:" + mProcessingLogId.remove(logId)+",dbResult:"+deleteResult);
                }
            }

            @Override
            public void onTaskRejected(QCL_FileItem fileItem, long logId) {
                int deleteResult = 0;
                QCL_QsyncLogDatabaseManager manager = new QCL_QsyncLogDatabaseManager(mContext);
                deleteResult= manager.deleteQsyncLog(logId);
                if (mIFolderSyncListener != null) {
                    mIFolderSyncListener.onCompleteSyncLog(logId);
                }
                synchronized (mProcessingLogId) {
                    DebugLog.log("[SYNC] - ProcessLog rejected, clean log, id:" + logId + ", result:" + mProcessingLogId.remove(logId)+",dbResult:"+deleteResult);
                }
            }
        };
        /**
         * Preference values are read when the task is built, so a task keeps the server and folder
         * that were set at queue time.
         */
        public ProcessTask(IFolderSyncListener iFolderSyncListener) {
            initPreference();
            mIFolderSyncListener = iFolderSyncListener;
        }

        /**
         * Used for chained passes so the query continues after the rows already handled.
         */
        public ProcessTask(IFolderSyncListener iFolderSyncListener, long startDbId) {
            initPreference();
            mIFolderSyncListener = iFolderSyncListener;
            mStartDbId = startDbId;
        }

        @Override
        public void onThreadStart(long threadId, int priority, int poolTaskCount) {
        }

        /**
         * Runs one pass unless the task was cancelled or storage permission is missing. Any
         * exception from the pass is printed and the task returns normally.
         */
        @Override
        public Long call() throws Exception {
            try {
                if (mCancel) {
                    return null;
                }
                if(!DynamicPermissionManager.getInstance().hasStoragePermission(mContext)){
                    DebugLog.log("No permission@ProcessTask");
                    return null;
                }
                processMetadataFromDb(mNasUid);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void interrupt(boolean time) {
            super.interrupt(time);
            mCancel = time;
        }

        /**
         * Missing keys give empty strings. mFolderSyncServerUniqueId is later compared with equals
         * in processLocalQsyncLog, so it must not be null.
         */
        private void initPreference(){
            mNasUid = mPreferences.getString("folder_sync_server_uid", "");
            mSyncFolderDir = mPreferences.getString("folder_sync_folder_path", "");
            mFolderSyncServerUniqueId = mPreferences.getString("folder_sync_server_uniqueid", "");
        }
        /**
         * Works in two phases: first every row is copied into a list and the cursor and database
         * are closed. Only then are requests made, so no cursor stays open while tasks are
         * submitted.
         */
        private void processMetadataFromDb(@QsyncAnnotation.Emptyable String nas_uid) {
            ArrayList<qbox_get_sync_log.Data> qsyncLogArrayList = new ArrayList<>();
            TransferManager transferManager = TransferManager.getInstance();
            SyncFileManager syncFileManager = SyncFileManager.getInstance(mContext);
            QCL_QsyncLogDatabaseManager qsyncLogDatabaseManager = new QCL_QsyncLogDatabaseManager(mContext);
            String nasUserUid = syncFileManager.getLoginNasUid();
            // Highest row id before the read starts. It decides whether a chained pass is needed.
            // Example: last id 120 and the pass ends on row 110, so the next task starts at 111;
            // ending on row 120 stops the chain.
            long lastLogDbId = qsyncLogDatabaseManager.getLastQsyncLogdbId(nas_uid, nasUserUid);
            Cursor qsyncLogCursor = qsyncLogDatabaseManager.getQsyncLog(nas_uid, nasUserUid, mStartDbId);
            try {
                if (qsyncLogCursor != null && qsyncLogCursor.moveToFirst()) {
                    do {
                        if (mCancel) {
                            break;
                        }
                        long logdbId =qsyncLogCursor.getLong(qsyncLogCursor.getColumnIndex("_id"));
                        long logId = qsyncLogCursor.getLong(qsyncLogCursor.getColumnIndex("log_id"));
                        String oldLocalPath = qsyncLogCursor.getString(qsyncLogCursor.getColumnIndex("old_filepath"));
                        String localPath = qsyncLogCursor.getString(qsyncLogCursor.getColumnIndex("filepath"));
                        String nasPathFromOldLocal = qsyncLogCursor.getString(qsyncLogCursor.getColumnIndex("file_local_path"));
                        String displayPath = qsyncLogCursor.getString(qsyncLogCursor.getColumnIndex("display_path"));
                        String fileSize = qsyncLogCursor.getString(qsyncLogCursor.getColumnIndex("file_size"));
                        int action = qsyncLogCursor.getInt(qsyncLogCursor.getColumnIndex("action"));
                        int isfolder = qsyncLogCursor.getInt(qsyncLogCursor.getColumnIndex("is_folder"));
                        String device = qsyncLogCursor.getString(qsyncLogCursor.getColumnIndex("device"));
                        int syncType = qsyncLogCursor.getInt(qsyncLogCursor.getColumnIndex("sync_type"));
                        String serverUniqueId = qsyncLogCursor.getString(qsyncLogCursor.getColumnIndex("server_uid"));
                        // The stored sync_type ordinal is mapped back to the enum. An ordinal out
                        // of range throws, and the catch keeps only the rows read up to that
                        // point.
                        qbox_get_sync_log.Data data = new qbox_get_sync_log.Data(logdbId, logId, "", oldLocalPath, localPath, nasPathFromOldLocal, displayPath, fileSize, action, isfolder, device, TransferTaskParam.SyncType.values()[syncType], serverUniqueId);
                        qsyncLogArrayList.add(data);
                    } while (qsyncLogCursor.moveToNext());
                }
            } catch (Exception e) {
                DebugLog.log(e);
            } finally {
                if (qsyncLogCursor != null) {
                    qsyncLogCursor.close();
                }
                qsyncLogDatabaseManager.close();
            }
            if (qsyncLogArrayList.size() == 0 || mCancel) {
                return;
            }
            int processed = 0;
            long logdbId = 0;
            QBW_ServerController serverController = new QBW_ServerController(mContext);
            for (qbox_get_sync_log.Data data : qsyncLogArrayList) {
                if (mCancel) {
                    break;
                }
                // Set before the skip checks, so a skipped row still counts as reached for the
                // chaining test below.
                logdbId = data.getLogdbId();
                long logId = data.getLog_id();
                int action = data.getAction();
                boolean processing;
                synchronized (mProcessingLogId) {
                    processing = mProcessingLogId.contains(logId);
                }
                // An id already in flight is skipped only while some sync download, and then some
                // sync upload, is running. These counts are global, so an in-flight id is
                // submitted again once no transfer of either kind runs.
                if (processing && transferManager.getRunningTransferTask(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD) > 0) {
                    DebugLog.log("ProcessLog, in download processing id:" + logId + ", action:" + action);
                    continue;
                }
                if (processing && transferManager.getRunningTransferTask(TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD) > 0) {
                    DebugLog.log("ProcessLog, in upload processing id:" + logId + ", action:" + action);
                    continue;
                }
                SubmitTaskResult submitTaskResult = SubmitTaskResult.SUBMIT_NONE;
                // Looked up for every row with that row's own sync type. processRemoteQsyncLog
                // uses it directly; processLocalQsyncLog uses it only when the row belongs to the
                // configured folder-sync server.
                mFolderSyncServer = serverController.getMonitorServer(mFolderSyncServerUniqueId, data.getSyncType().ordinal());
                // Log ids of zero or above (server entries and re-queued FOLDER_SYNC downloads)
                // take the remote route; negative ids from generateLocalQsyncLogId take the local
                // route.
                if (logId >= 0) {
                    submitTaskResult = processRemoteQsyncLog(data, logId, action, syncFileManager);
                } else {
                    submitTaskResult = processLocalQsyncLog(data, logId, action, syncFileManager);
                }
                // SUBMIT_NONE, SUBMIT_ERR_KEEP_LOG and SUBMIT_ERR_FILE_NOT_EXIST_REMOTE are not
                // handled here, so those rows stay in the table for a later pass.
                switch (submitTaskResult) {
                    case SUBMIT_NONE:
                        break;
                    case SUBMIT_OK:
                        synchronized (mProcessingLogId) {
                            mProcessingLogId.add(logId);
                        }
                        break;
                    case SUBMIT_ERR_DROP_LOG:
                    case SUBMIT_ERR_FILE_NOT_EXIST_LOCAL:
                        // maybe already deleted or moved , should delete log
                        mTransferTaskListener.onTaskRejected(null, logId);
                        break;
                }
                processed++;
                DebugLog.log("ProcessLog, id:" + logId + ", action:" + action + ", processed:" + processed);
            }
            qsyncLogArrayList.clear();
            if(mCancel){
                return;
            }
            // When the network is lost, both pools are stopped and the in-flight set is cleared
            // instead of chaining another pass.
            if(!SyncUtils.isNetworkAvailableWithSetting(mContext)){
                stopProcessQsyncLog();
                return;
            }
            if(logdbId == lastLogDbId){//no more
                return;
            }
            // The next pass starts one past the last row handled, keyed by time on the processing
            // pool.
            mProcessQsyncLogPool.SubmitJob(System.currentTimeMillis(),0,new ProcessTask(mIFolderSyncListener, logdbId+1));//process left qsync log
        }

        /**
         * Handles rows from the server side, turning NAS changes into local actions. A row with no
         * new path, or with a ".." segment in either path, is dropped. Offline actions and extract
         * return SUBMIT_NONE, so their rows stay stored.
         */
        private SubmitTaskResult processRemoteQsyncLog(qbox_get_sync_log.Data data, long logId, int action, SyncFileManager syncFileManager) {
            SubmitTaskResult submitTaskResult;
            submitTaskResult = SubmitTaskResult.SUBMIT_NONE;
            if(data == null ||data.getFilepath().isEmpty() || mCancel){
                return SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
            }
            if (containsParentDirSegment(data.getFilepath()) || containsParentDirSegment(data.getOld_filepath())) {
                return SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
            }
            // Local counterpart of the NAS path, built from the sync folder in preferences.
            String syncFolderLocalDir = SyncUtils.getFolderSyncLocalDir(data.getFilepath(), mSyncFolderDir);
            String displayPath = data.getDisplayPath();
            boolean isDirectory = getIsDirectory(data.getIsfolder());

            DebugLog.log(String.format("[SYNC] - processRemoteQsyncLog, logId:%s, act:%s, lpath:%s, rPath:%s, isD:%s",
                    logId, action, syncFolderLocalDir, data.getFilepath(), isDirectory));
            switch (action) {
                case EVENT_ACTION_OFFLINE_DOWNLOAD:
                    break;
                // The row carries its own server_uid. The file item is tagged with it, and a
                // session is acquired for that server before the conflict rename is handed to
                // SyncFileConflictPolicy with this task's listener.
                case EVENT_ACTION_CONFLICT_RENAME_ON_NAS:
                    String serverUniqueId = data.getServerUniqueId();
                    QCL_FileItem qclFileItem = syncFileManager.genBasicFileItemWithMonitor(false,mFolderSyncServer,null,isDirectory,data.getFilepath(), data.getFileLocalPath(), displayPath);
                    qclFileItem.setServerUniqueId(serverUniqueId);
                    QBW_ServerController serverController = new QBW_ServerController(mContext);
                    QCL_Server aimServer = serverController.getMonitorServer(serverUniqueId,data.getSyncType().ordinal());
                    QCL_Session aimSession = QBW_SessionManager.getSingletonObject().acquireSession(aimServer, new QBW_CommandResultController());
                    SyncFileConflictPolicy syncFileConflictPolicy = SyncFileConflictPolicy.getInstance(mContext);
                    return syncFileConflictPolicy.requestConflictRenameOnNAS(data.getLog_id(), qclFileItem, aimSession, aimServer, data.getSyncType(), mTransferTaskListener);
                case EVENT_ACTION_CONFLICT_RENAME_ON_LOCAL:
                    serverUniqueId = data.getServerUniqueId();
                    qclFileItem = syncFileManager.genBasicFileItemWithMonitor(false,mFolderSyncServer,null,isDirectory,data.getFilepath(), data.getFileLocalPath(), displayPath);
                    qclFileItem.setServerUniqueId(serverUniqueId);
                    serverController = new QBW_ServerController(mContext);
                    aimServer = serverController.getMonitorServer(serverUniqueId,data.getSyncType().ordinal());
                    aimSession = QBW_SessionManager.getSingletonObject().acquireSession(aimServer, new QBW_CommandResultController());
                    syncFileConflictPolicy = SyncFileConflictPolicy.getInstance(mContext);
                    return syncFileConflictPolicy.requestConflictRenameOnLocal(data.getLog_id(),qclFileItem,aimSession,aimServer,data.getSyncType(),mTransferTaskListener);
                case EVENT_ACTION_OFFLINE_UPLOAD:
                    break;
                // A remote mkdir becomes a local mkdir request; its result decides whether the row
                // is kept or dropped.
                case EVENT_ACTION_MKDIR:
                    TransferStatusDefineValue.ActionTodo aimAction = TransferStatusDefineValue.ActionTodo.MKDIR_AT_LOCAL;
                    submitTaskResult = syncFileManager.requestMKDirFolderSyncFile(mFolderSyncServerUniqueId, isDirectory, data.getFilepath(), syncFolderLocalDir, displayPath, data.getFileSize(),aimAction , data.getSyncType(), logId, mTransferTaskListener);
                    return submitTaskResult;
                case EVENT_ACTION_EXTRACT:
                    break;
                // Source is the local path for the old NAS path and target is the local path for
                // the new one. The rename then happens on the device.
                case EVENT_ACTION_RENAME:
                    String localFolderAimPathForRename = SyncUtils.getFolderSyncLocalDir(data.getOld_filepath(), mSyncFolderDir);
                    data.setServerUniqueId(mFolderSyncServerUniqueId);
                    return syncFileManager.requestRenameFolderSyncFileAtLocal(mFolderSyncServer, isDirectory, localFolderAimPathForRename, syncFolderLocalDir, logId,data.getSyncType() , mTransferTaskListener);
                case EVENT_ACTION_MOVE:
                    String oldFilepath = data.getOld_filepath();
                    String newFilepath = data.getFilepath();
                    // Cases: 1 when both paths are under the mobile root, 2 when only the new one
                    // is, 3 when only the old one is. Example: "/home/.Qsync/Mobile/a/x" to
                    // "/home/.Qsync/Mobile/b/x" is case 1. When neither path is under the root the
                    // case stays 0, the inner switch falls through to break, and SUBMIT_NONE is
                    // returned.
                    int moveCase = 0;//1:inside,2:into,3:outside
                    if (oldFilepath.startsWith("/home/.Qsync/Mobile/") && newFilepath.startsWith("/home/.Qsync/Mobile/")) {
                        moveCase = 1;
                    }
                    if (!oldFilepath.startsWith("/home/.Qsync/Mobile/") && newFilepath.startsWith("/home/.Qsync/Mobile/")) {
                        moveCase = 2;
                    }
                    if (oldFilepath.startsWith("/home/.Qsync/Mobile/") && !newFilepath.startsWith("/home/.Qsync/Mobile/")) {
                        moveCase = 3;
                    }
                    DebugLog.log(String.format("[SYNC] - processRemoteQsyncLog.moveCase:%s", moveCase));
                    switch (moveCase) {
                        // A move inside the root is repeated as a local move from the old local
                        // path to the new one.
                        case 1://inside
                            String localFolderAimPath = SyncUtils.getFolderSyncLocalDir(oldFilepath, mSyncFolderDir);
                            return syncFileManager.requestMoveFolderSyncFileAtLocal(mFolderSyncServer, isDirectory,
                                    localFolderAimPath, syncFolderLocalDir, logId, data.getSyncType() ,mTransferTaskListener);
                        // An item moved into the root is downloaded. For a folder, a session is
                        // acquired and the NAS folder listed recursively, with one download
                        // request per item that has no ".." segment. The returned result is that
                        // of the last request, or SUBMIT_NONE when the list is empty.
                        case 2://into
                            aimAction = TransferStatusDefineValue.ActionTodo.DOWNLOAD;
                            if (isDirectory) {
                                ArrayList<String> nasFolderItemList = new ArrayList<>();
                                QBW_ServerController mServerController = new QBW_ServerController(mContext);
                                QCL_Server mServer = mServerController.getMonitorServer(mFolderSyncServerUniqueId , data.getSyncType().ordinal());
                                QCL_Session session  = QBW_SessionManager.getSingletonObject().acquireSession(mServer, new QBW_CommandResultController());
                                String tempNewFilePath = SyncUtils.formatDirNoEndSeparator(newFilepath);
                                syncFileManager.getNASFolderItemRecursive(nasFolderItemList, session, tempNewFilePath, tempNewFilePath);
                                for (String nasFilePath :nasFolderItemList) {
                                    if (containsParentDirSegment(nasFilePath)) {
                                        continue;
                                    }
                                    String localFilePath = SyncUtils.getFolderSyncLocalDir(nasFilePath, mSyncFolderDir);
                                    boolean directoryByPath = SyncUtils.isDirectoryByPath(nasFilePath);
                                    submitTaskResult = syncFileManager.requestDownloadFolderSyncFile(mFolderSyncServerUniqueId, directoryByPath, nasFilePath, localFilePath, displayPath, data.getFileSize(),aimAction, data.getSyncType(), logId, mTransferTaskListener);
                                }
                            } else {
                                submitTaskResult = syncFileManager.requestDownloadFolderSyncFile(mFolderSyncServerUniqueId, isDirectory, newFilepath, syncFolderLocalDir, displayPath, data.getFileSize(),aimAction , data.getSyncType(), logId, mTransferTaskListener);
                            }
                            return submitTaskResult;
                        // An item moved out of the root has its local copy at the old location
                        // deleted.
                        case 3:
                            localFolderAimPath = SyncUtils.getFolderSyncLocalDir(oldFilepath, mSyncFolderDir);
                            QCL_FileItem fileItem = syncFileManager.genBasicFileItemWithMonitor(false,mFolderSyncServer,null,isDirectory,oldFilepath, localFolderAimPath, displayPath);
                            fileItem.setServerUniqueId(mFolderSyncServerUniqueId);
                            return syncFileManager.requestDeleteFolderSyncFileAtLocal(mFolderSyncServer , fileItem , logId, mTransferTaskListener);
                    }
                    break;
                case EVENT_ACTION_DELETE:
                    // The file item is built without a server and then tagged with the configured
                    // server id before the local delete is requested.
                    QCL_FileItem fileItem = syncFileManager.genBasicFileItemWithMonitor(false,null,null,isDirectory,data.getFilepath(), syncFolderLocalDir, displayPath);
                    fileItem.setServerUniqueId(mFolderSyncServerUniqueId);
                    return syncFileManager.requestDeleteFolderSyncFileAtLocal(mFolderSyncServer, fileItem, logId, mTransferTaskListener);
                // Whether the NAS entry was downloaded, copied or uploaded, the device side
                // fetches the file with a DOWNLOAD request.
                case EVENT_ACTION_DOWNLOAD:
                case EVENT_ACTION_COPY:
                case EVENT_ACTION_UPLOAD:
                    aimAction = TransferStatusDefineValue.ActionTodo.DOWNLOAD;
                    submitTaskResult = syncFileManager.requestDownloadFolderSyncFile(mFolderSyncServerUniqueId, isDirectory, data.getFilepath(), syncFolderLocalDir, displayPath, data.getFileSize(), aimAction, data.getSyncType(), logId, mTransferTaskListener);
                    return submitTaskResult;
            }
            return submitTaskResult;
        }

        /**
         * Handles rows with negative ids, pushing local changes to the NAS and running
         * offline-browse downloads. The server is chosen per row. Conflict renames, copy, extract
         * and download return SUBMIT_NONE, so their rows stay stored.
         */
        private SubmitTaskResult processLocalQsyncLog(qbox_get_sync_log.Data data, long logId, int action, SyncFileManager syncFileManager) {
            SubmitTaskResult submitTaskResult = SubmitTaskResult.SUBMIT_NONE;
            boolean isDirectory = getIsDirectory(data.getIsfolder());
            String oldLocalPath = data.getOld_filepath();
            String localPath = data.getFilepath();
            String nasPathFromLocalOld = data.getFileLocalPath();
            String displayPath = data.getDisplayPath();
            String serverUniqueId = data.getServerUniqueId();
            QCL_Server fitServer = null;
            // Reuses the server already looked up when the row belongs to the configured
            // folder-sync server. Otherwise it looks up the row's own server, which also happens
            // for a null server_uid because equals returns false.
            if(mFolderSyncServerUniqueId.equals(serverUniqueId)){
                fitServer = mFolderSyncServer;
            }else {
                QBW_ServerController serverController = new QBW_ServerController(mContext);
                fitServer = serverController.getMonitorServer(serverUniqueId , data.getSyncType().ordinal());
            }
            DebugLog.log(String.format("[SYNC] - processLocalQsyncLog, logId:%s, act:%s, lpath:%s, rPath:%s", logId, action, nasPathFromLocalOld, localPath));
            switch (action) {
                case EVENT_ACTION_OFFLINE_DOWNLOAD:
                    // An offline download is written to the transfer database and the synced view
                    // first. It is then queued on the sync-download queue, and the queue's result
                    // becomes this row's result.
                    QCL_FileItem qclFileItem = syncFileManager.genBasicFileItemWithMonitor(true, fitServer,null,isDirectory , localPath,CommonResource.getDownloadDestFolderPath(mContext, localPath, fitServer,true),displayPath);
                    qclFileItem.setSize(data.getFileSize());
                    qclFileItem.setTransferStatus(4);
                    SyncProcessHelper syncProcessHelper = SyncProcessHelper.getInstance(mContext);
                    syncProcessHelper.insertFileItemIntoDb(mContext,fitServer,qclFileItem,data.getSyncType(),TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD);
                    syncProcessHelper.insertFileItemToSyncedView(mContext,fitServer,qclFileItem,data.getSyncType());
                    TransferManager transferManager = TransferManager.getInstance();
                    return transferManager.addTransferItem(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD,new TransferTaskParam("doOfflineBrowsing", TransferStatusDefineValue.ActionTodo.DOWNLOAD, fitServer, qclFileItem, qclFileItem.getTargetPath(), TransferTaskParam.SyncType.OFFLINE_BROWSE, logId, mTransferTaskListener));

                case EVENT_ACTION_CONFLICT_RENAME_ON_NAS:
                    break;
                case EVENT_ACTION_CONFLICT_RENAME_ON_LOCAL:
                    break;
                case EVENT_ACTION_OFFLINE_UPLOAD:
                    // Uploads from the parent directory of the stored path to the NAS path given
                    // by getDownloadDestFolderPath, as OFFLINE_BROWSE.
                    String fileParentPath = FilenameUtils.getFullPath(localPath);
                    submitTaskResult = syncFileManager.requestUploadFolderSyncFile(serverUniqueId, isDirectory, fileParentPath , CommonResource.getDownloadDestFolderPath(mContext, localPath, fitServer,true), displayPath, action,TransferTaskParam.SyncType.OFFLINE_BROWSE, logId, mTransferTaskListener);
                    if(submitTaskResult==SubmitTaskResult.SUBMIT_ERR_FILE_NOT_EXIST_LOCAL){
                        DebugLog.log("Upload file but it is not exist");
                    }
                    return submitTaskResult;
                case EVENT_ACTION_MOVE:
                    return syncFileManager.requestMoveFolderSyncFile(serverUniqueId, isDirectory, data.getOld_filepath(), nasPathFromLocalOld, logId, data.getSyncType(), mTransferTaskListener);
                case EVENT_ACTION_COPY:
                    break;
                case EVENT_ACTION_DELETE:
                    // The delete target on the NAS is taken from file_local_path. The filepath
                    // column is not used for this action.
                    return syncFileManager.requestDeleteFolderSyncFile(serverUniqueId, isDirectory, null, nasPathFromLocalOld, displayPath, data.getSyncType(), logId, mTransferTaskListener);
                case EVENT_ACTION_RENAME:
                    String destLocalPath = null;
                    String sourcePath = null;
                    String sourceName = null;
                    String destName = null;
                    // Directory paths end with a separator, so it is cut off before the parent and
                    // name are taken. Example: "/sd/Sync/a/old/" gives source "/sd/Sync/a/" and
                    // name "old", and NAS "/home/.Qsync/Mobile/a/new/" gives "new". A file
                    // "/sd/Sync/a/f" gives "/sd/Sync/a/" and "f".
                    if(isDirectory){
                        String substring = oldLocalPath.substring(0, FilenameUtils.indexOfLastSeparator(oldLocalPath));
                        sourcePath = FilenameUtils.getFullPath(substring);
                        sourceName = FilenameUtils.getName(substring);
                        String newParentPath = nasPathFromLocalOld.substring(0, FilenameUtils.indexOfLastSeparator(nasPathFromLocalOld));
                        destName = FilenameUtils.getName(newParentPath);
                    }else {
                        sourcePath = FilenameUtils.getFullPath(oldLocalPath);
                        sourceName = FilenameUtils.getName(oldLocalPath);
                        destName = FilenameUtils.getName(nasPathFromLocalOld);
                    }
                    // The destination folder equals the source folder, so the item is renamed in
                    // place rather than moved.
                    destLocalPath = sourcePath;
                    TransferStatusDefineValue.ActionTodo renameAction = TransferStatusDefineValue.ActionTodo.RENAME;
                    return syncFileManager.requestRenameTask(serverUniqueId, isDirectory, sourcePath, destLocalPath, sourceName, destName, renameAction, logId, data.getSyncType(), mTransferTaskListener);
                case EVENT_ACTION_UPLOAD:
                case EVENT_ACTION_MKDIR:
                    // A directory passes its own formatted path and a file passes its parent
                    // folder. The sync type is always FOLDER_SYNC here, whatever the row says.
                    submitTaskResult = syncFileManager.requestUploadFolderSyncFile(serverUniqueId, isDirectory, isDirectory ? SyncUtils.formatDir(localPath) : FilenameUtils.getFullPath(localPath), nasPathFromLocalOld, displayPath, action, TransferTaskParam.SyncType.FOLDER_SYNC, logId, mTransferTaskListener);
                    if(submitTaskResult==SubmitTaskResult.SUBMIT_ERR_FILE_NOT_EXIST_LOCAL){
                        DebugLog.log("Upload file but it is not exist");
                    }
                    return submitTaskResult;
                case EVENT_ACTION_EXTRACT:
                    break;
                case EVENT_ACTION_DOWNLOAD:
                    break;
            }
            return submitTaskResult;
        }
    }

    /**
     * Builds a log row for a locally created entry. It returns null when the server cannot be
     * found or when both the NAS and local paths are empty. Log ids of zero or below are replaced
     * with a fresh negative id, while positive ids are kept. Directories get trailing separators
     * on all three paths, file_size is written only for files, and server_uid only when given.
     */
    private ContentValues getQsyncLogDBContentValue(@NonNull qbox_get_sync_log.Data data, String serverUniqueId, QBW_ServerController serverController){
        if(data == null){
            return null;
        }
        QCL_Server server = serverController.getMonitorServer(serverUniqueId , data.getSyncType().ordinal());
        if(server==null){
            DebugLog.log("Error @uploadSyncFile, server is null");
            return null;
        }
        String userName = server.getUsername();
        String nasUid = server.getNASUid();
        String nasUserUid = server.getNasUserId();
        boolean isDirectory;
        if(data.getIsfolder()==1){
            isDirectory = true;
        }else{
            isDirectory =false;
        }
        String oldFilePath = data.getOld_filepath();
        String filePath = data.getFilepath();
        String localPath = data.getFileLocalPath();
        String displayPath = data.getDisplayPath();
        if(!SyncUtils.isStringNotEmpty(filePath) && !SyncUtils.isStringNotEmpty(localPath)){
            DebugLog.log("insert log error, filepath and localPath are all empty " );
            return null;
        }
        if(isDirectory){
            oldFilePath = SyncUtils.formatDir(oldFilePath);
            filePath = SyncUtils.formatDir(filePath);
            localPath = SyncUtils.formatDir(localPath);
        }
        ContentValues contentValues = new ContentValues();
        // Example: the 0 id from an unlisted sync type, or any negative id, becomes a new
        // -currentTimeMillis value, sending the row down the local route.
        if(data.getLog_id()<=0){
            contentValues.put("log_id", generateLocalQsyncLogId());
        }else{
            contentValues.put("log_id", data.getLog_id());
        }
        contentValues.put("user", userName);
        contentValues.put("old_filepath", parseFilePath(oldFilePath, isDirectory));
        contentValues.put("filepath", filePath);
        contentValues.put("file_local_path", localPath);
        contentValues.put("display_path", displayPath);
        contentValues.put("action", data.getAction());
        contentValues.put("is_folder", data.getIsfolder());
        contentValues.put("device", data.getDevice());
        contentValues.put("nas_uid", nasUid);
        contentValues.put("NasUserUid", nasUserUid);
        contentValues.put("sync_type", data.getSyncType().ordinal());
        if(!isDirectory){
            contentValues.put("file_size", data.getFileSize());
        }
        if(serverUniqueId!=null){
            contentValues.put("server_uid", serverUniqueId);
        }
        return contentValues;
    }

    /**
     * Converts each event, drops those that fail validation and clears the caller's list. It
     * inserts the rest in one batch and schedules processing with no listener.
     */
    public void insertEventLogToDb(String location, @NonNull ArrayList<qbox_get_sync_log.Data> events, String serverUniqueId){
        if(events == null || events.size()<=0){
            return;
        }
        ArrayList<ContentValues> contentValuesArrayList = new ArrayList<>();
        QBW_ServerController serverController = new QBW_ServerController(mContext);
        for(qbox_get_sync_log.Data data : events){
            ContentValues contentValues = getQsyncLogDBContentValue(data, serverUniqueId, serverController);
            if (contentValues != null) {
                contentValuesArrayList.add(contentValues);
            }
        }
        events.clear();
        QCL_QsyncLogDatabaseManager qsyncLogDatabaseManager = new QCL_QsyncLogDatabaseManager(mContext);
        qsyncLogDatabaseManager.insertQsyncLog(location,contentValuesArrayList);
        processQsyncLog(null);
    }

    /**
     * Single-event version. An event that fails validation is not inserted and schedules no
     * processing.
     */
    public void insertEventLogToDb(String location,@NonNull qbox_get_sync_log.Data event, String serverUniqueId){
        if(event == null ){
            return;
        }
        ArrayList<ContentValues> contentValuesArrayList = new ArrayList<>();
        QBW_ServerController serverController = new QBW_ServerController(mContext);
        ContentValues contentValues = getQsyncLogDBContentValue(event, serverUniqueId, serverController);
        if (contentValues == null) {
            return;
        }
        contentValuesArrayList.add(contentValues);
        QCL_QsyncLogDatabaseManager qsyncLogDatabaseManager = new QCL_QsyncLogDatabaseManager(mContext);
        qsyncLogDatabaseManager.insertQsyncLog(location,contentValuesArrayList);
        processQsyncLog(null);
    }

    /**
     * Returns the negated current time for a local log id. The 1 ms sleep means two calls on the
     * same thread return different values: a call at t gives -t and the next gives at most -(t+1).
     * An interrupt only cuts the sleep short and is printed.
     */
    public static long generateLocalQsyncLogId(){
        long currentTimeMillis = Math.abs(System.currentTimeMillis())*-1;
        try {
            Thread.sleep(1,0);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return currentTimeMillis;
    }

    /**
     * Positive counterpart of generateLocalQsyncLogId, using the same 1 ms sleep to keep
     * consecutive ids on one thread distinct.
     */
    public static long generateRemoteQsyncLogId(){
        long currentTimeMillis = Math.abs(System.currentTimeMillis());
        try {
            Thread.sleep(1,0);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return currentTimeMillis;
    }

    /**
     * Splits on both '/' and '\' and reports whether any segment is exactly "..". Example:
     * "a/../b" is true, "a/..b" is false and null is false.
     */
    private static boolean containsParentDirSegment(String path) {
        if (path == null) {
            return false;
        }
        for (String segment : path.split("[/\\\\]")) {
            if (segment.equals("..")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only 1 means a directory; every other is_folder value, including the 2 set in JobTask, means
     * a file.
     */
    private static boolean getIsDirectory(int isFolder) {
        boolean isDirectory;
        if (isFolder == 1) {
            isDirectory = true;
        } else {
            isDirectory = false;
        }
        return isDirectory;
    }
}
