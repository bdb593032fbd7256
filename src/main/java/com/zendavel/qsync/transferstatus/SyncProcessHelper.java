/*
 * Decides which sync action fits one file item by gathering up to four records of it: the
 * offline-file database row, the real file on local storage found through that row's download
 * folder, the NAS item returned by ListController, and the synced-view row. syncProcess adds one
 * flag for each record that exists, then for each combination compares the records by time, size,
 * name or local modify time to pick a CompareDecision. In the two rename cases it also writes the
 * old and new paths into the item it was given, for the caller to act on. The other methods read,
 * insert, update, rename and delete rows in the offline-file, synced-view and transfer tables,
 * mostly keyed by server unique id, NAS uid, NAS user id, NAS path and file name, and parse
 * cursors into QCL_FileItem objects. One shared instance can be had through getInstance, and its
 * only state is the Context used to build every database manager.
 */
package com.zendavel.qsync.transferstatus;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;

import com.zendavel.qsync.QsyncAnnotation;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.controller.ListController;
import com.zendavel.qsync.process.SyncProcessDefineValue;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.database.QCL_OfflineFileInfoDatabaseManager;
import com.lanmetro.common.library.database.QCL_QsyncTransferDatabaseManager;
import com.lanmetro.common.library.database.QCL_SyncedViewDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.debugtools.DebugLog;

import org.apache.commons.io.FilenameUtils;

import java.util.regex.Matcher;

/**
 * Base Class For SyncProcess
 */
public class SyncProcessHelper {

    /**
     * Message of the IllegalArgumentException that both syncProcess overloads throw when the item
     * to decide on is null.
     */
    private static final String ERROR_WRONG_ARGUMENTS = "Wrong arguments";
    /**
     * Flag values for which records exist: a NAS file adds 1, a synced-view row adds 2 and an
     * offline row adds 4, so each sum from 0 to 7 names one combination. For example, an offline
     * row plus a NAS file with no synced view gives 4 + 1 = 5, which is
     * OFFLINE_FILE_AND_NAS_FILE_EXIST.
     */
    private static final int ACTION_STATUS_ALL_FILE_NOT_EXIST = 0;
    private static final int ACTION_STATUS_NAS_FILE_EXIST = 1;
    private static final int ACTION_STATUS_SYNCED_VIEW_EXIST = 2;
    private static final int ACTION_STATUS_SYNCED_VIEW_AND_NAS_FILE_EXIST = 3;
    private static final int ACTION_STATUS_OFFLINE_FILE_EXIST = 4;
    private static final int ACTION_STATUS_OFFLINE_FILE_AND_NAS_FILE_EXIST = 5;
    private static final int ACTION_STATUS_OFFLINE_FILE_AND_SYNCED_VIEW_EXIST = 6;
    private static final int ACTION_STATUS_ALL_FILE_EXIST = 7;
    private static final int ACTION_STATUS_SYNCED_VIEW_AND_NAS_FILE_EXIST_BUT_INFO_DIFF = 8;
    private static final int ACTION_STATUS_OFFLINE_FILE_AND_NAS_FILE_EXIST_BUT_INFO_DIFF = 9;
    private static final int ACTION_STATUS_OFFLINE_FILE_AND_SYNCED_VIEW_EXIST_BUT_INFO_DIFF = 10;
    private static final int ACTION_STATUS_ALL_FILE_EXIST_BUT_INFO_DIFF = 11;
    private static final int ACTION_STATUS_ALL_FILE_EXIST_BUT_SYNCED_VIEW_AND_NAS_FILE_THE_SAME = 12;
    private static final int ACTION_STATUS_ALL_FILE_EXIST_BUT_OFFLINE_FILE_AND_NAS_FILE_THE_SAME = 13;
    private static final int ACTION_STATUS_ALL_FILE_EXIST_BUT_OFFLINE_FILE_AND_SYNCED_VIEW_THE_SAME = 14;
    /**
     * Context passed in at construction and kept for the helper's lifetime; every database
     * manager, local file wrapper and NAS query in this class is built from it.
     */
    private Context mContext;

    /**
     * Creates the shared instance lazily on the first call, using the context given then; later
     * calls return that same object and ignore their context argument.
     */
    public static SyncProcessHelper getInstance(Context context){
        if (sInstance == null) {
            sInstance = new SyncProcessHelper(context);
        }
        return sInstance;
    }
    /**
     * Public, so callers may also build their own instances beside the shared one; each keeps only
     * the context it was given.
     */
    public SyncProcessHelper(Context context) {
        mContext = context;
    }

    /**
     * Shared instance, set on the first getInstance call and never cleared.
     */
    private static SyncProcessHelper sInstance;


    private interface SyncProcessResultCallback {

    }


    /**
     * Forwards with no output array, so the NAS item fetched while deciding is not handed back to
     * the caller.
     */
    @QsyncAnnotation.non_UiThread
    @Deprecated
    protected SyncProcessDefineValue.CompareDecision syncProcess(QCL_FileItem localFile, QCL_Session session) {
        return syncProcess(localFile, session , null);
    }


    /**
     * Deprecated decision routine: it gathers the offline row, the local file, the NAS item and
     * the synced-view row, then maps which exist and how they compare to a CompareDecision. Throws
     * IllegalArgumentException on a null item and returns NOT_THING when the session has no sid.
     * Writes the NAS item into recordNasFileObj[0] when that array has a slot. In rename cases it
     * rewrites localFile's original path and path.
     */
    @QsyncAnnotation.non_UiThread
    @Deprecated
    public SyncProcessDefineValue.CompareDecision syncProcess(QCL_FileItem localFile, QCL_Session session, QCL_FileItem[] recordNasFileObj) {
        if (localFile == null)
            throw new IllegalArgumentException(ERROR_WRONG_ARGUMENTS);

        // Starting value; the switch's default branch and several early returns leave it as
        // NOT_THING.
        SyncProcessDefineValue.CompareDecision result = SyncProcessDefineValue.CompareDecision.NOT_THING;
        // Fresh controller whose error code the NAS query fills in; the permission check below
        // reads it.
        QBW_CommandResultController result_controller = new QBW_CommandResultController();

        // The item's target path and name are the key for all three lookups: the offline table,
        // the NAS listing and the synced-view table.
        String nasPath = localFile.getTargetPath();
        String nasFileName = localFile.getName();
        QCL_FileItem offlineFile = getOfflineFileInfo(nasPath, nasFileName, session.getServer());
        // Passes a new item built from the offline row rather than the row itself, because
        // getLocalActualFileInfo writes the on-disk name, size and times into whatever item it
        // receives, and offlineFile must keep the stored values for the comparisons below.
        QCL_FileItem actualLocalFile = getLocalActualFileInfo(new QCL_FileItem(offlineFile));
        // One-slot array used as an output parameter: the NAS query writes a permission code into
        // folderPermission[0], which the checks against 2 and 3 read. A new int array starts at 0.
        int folderPermission[] = new int[1];
        QCL_FileItem nasFile = getNasFileInfo(localFile, session, folderPermission, result_controller);
        // Hands the NAS item back only when the caller passed an array with at least one slot.
        if (recordNasFileObj != null && recordNasFileObj.length > 0) {
            recordNasFileObj[0] = nasFile;
        }
        QCL_FileItem syncedViewFile = getSyncedViewInfo(nasPath, nasFileName, session.getServer());
        DebugLog.log(String.format("[SYNC] - syncProcess, O:%s, L:%s, N:%s, S:%s", offlineFile, actualLocalFile, recordNasFileObj, syncedViewFile));
        if (session == null || session.getSid() == null || session.getSid().isEmpty()) {
            return result;
        }
        // When the permission slot reads 2, no comparison is made: error code 81 from the NAS
        // query gives NAS_FILE_NON_EXIST, and any other code gives NOT_THING.
        if (folderPermission[0] == 2) {
            if (result_controller.getErrorCode() == 81) {
                result = SyncProcessDefineValue.CompareDecision.NAS_FILE_NON_EXIST;
            } else {
                result = SyncProcessDefineValue.CompareDecision.NOT_THING;
            }
            return result;
        }

        // An offline row whose file no longer exists on local storage always forces a download,
        // before any flags are summed.
        if (offlineFile != null && actualLocalFile == null) {
            result = SyncProcessDefineValue.CompareDecision.DOWNLOAD_FORCE;
        } else if (CommonResource.isFolderType(localFile.getType()) && actualLocalFile != null && folderPermission[0] == 3) {
            // For a folder that exists locally, with permission code 3, the three tables get the
            // NAS size and time plus the local modify time, and the folder is reported identical
            // without further comparison.
            updateTableTimeAndSize(mContext, session.getServer(), nasFile, actualLocalFile.getLocalLastModifyTime());
            result = SyncProcessDefineValue.CompareDecision.IDENTICAL;
        } else {
            // Sums the existence flags. For example, a NAS file and a synced-view row with no
            // offline row give 0 + 1 + 2 = 3.
            int actionStatus = 0;
            actionStatus = nasFile != null ? actionStatus + ACTION_STATUS_NAS_FILE_EXIST : actionStatus;
            actionStatus = syncedViewFile != null ? actionStatus + ACTION_STATUS_SYNCED_VIEW_EXIST : actionStatus;
            actionStatus = offlineFile != null ? actionStatus + ACTION_STATUS_OFFLINE_FILE_EXIST : actionStatus;
            SyncProcessDefineValue.CompareResult checkResultForOnlineFileAndSyncedView, checkResultForSyncedViewAndNasFile, checkResultForOnlineFileAndNasFile;
            switch (actionStatus) {
                case ACTION_STATUS_ALL_FILE_NOT_EXIST:  // Do nothing ...
                    result = SyncProcessDefineValue.CompareDecision.NOT_THING;
                    break;
                case ACTION_STATUS_OFFLINE_FILE_EXIST:  // Decision: Upload local ...
                    result = SyncProcessDefineValue.CompareDecision.UPLOAD;
                    break;
                case ACTION_STATUS_NAS_FILE_EXIST: // Decision: Download nas ...
                    result = SyncProcessDefineValue.CompareDecision.DOWNLOAD;
                    break;
                case ACTION_STATUS_SYNCED_VIEW_EXIST:   // Decision: Delete Synced_View info ...
                    result = SyncProcessDefineValue.CompareDecision.DELETE_SYNCED_VIEW;
                    break;
                // Synced view and NAS file but no offline row (sum 3): checkFile compares name,
                // time and size. Any difference gives DOWNLOAD; checkFile only returns EQUAL or
                // NON_EQUAL, so the ternary covers every outcome.
                case ACTION_STATUS_SYNCED_VIEW_AND_NAS_FILE_EXIST: {
                    SyncProcessDefineValue.CompareResult checkResult = checkFile(syncedViewFile, nasFile); // Check ServerView and NAS with Nas File main Info
                    result = (checkResult == SyncProcessDefineValue.CompareResult.NON_EQUAL) ? SyncProcessDefineValue.CompareDecision.DOWNLOAD : SyncProcessDefineValue.CompareDecision.DELETE_NAS_FILE;     // If file the same, remove Nas
                    break;
                }
                // Offline row and NAS file with no synced view (sum 5). Folders are compared by
                // path through checkFolder: a mismatch gives UPLOAD and a match gives NOT_THING.
                // Files are compared by name, time and size: a mismatch gives CONFLICT and a match
                // gives UPDATE_SYNCED_VIEW.
                case ACTION_STATUS_OFFLINE_FILE_AND_NAS_FILE_EXIST: {
                    if (CommonResource.isFolderType(offlineFile.getType())) {
                        SyncProcessDefineValue.CompareResult checkResult = checkFolder(offlineFile, nasFile);
                        result = (checkResult == SyncProcessDefineValue.CompareResult.NON_EQUAL) ?
                                SyncProcessDefineValue.CompareDecision.UPLOAD :
                                SyncProcessDefineValue.CompareDecision.NOT_THING;
                    } else {
                        SyncProcessDefineValue.CompareResult checkResult = checkFile(offlineFile, nasFile);
                        result = (checkResult == SyncProcessDefineValue.CompareResult.NON_EQUAL) ? SyncProcessDefineValue.CompareDecision.CONFLICT : SyncProcessDefineValue.CompareDecision.UPDATE_SYNCED_VIEW;
                    }
                    break;
                }
                // Offline row and synced view but no NAS file (sum 6): if the offline row differs
                // from the synced view in name, time or size the result is UPLOAD, otherwise
                // DELETE_LOCAL_FILE.
                case ACTION_STATUS_OFFLINE_FILE_AND_SYNCED_VIEW_EXIST: {
                    SyncProcessDefineValue.CompareResult checkResultForOfflineFileAndSyncedView = checkFile(offlineFile, syncedViewFile);
                    result = (checkResultForOfflineFileAndSyncedView == SyncProcessDefineValue.CompareResult.NON_EQUAL) ? SyncProcessDefineValue.CompareDecision.UPLOAD : SyncProcessDefineValue.CompareDecision.DELETE_LOCAL_FILE;
                    break;
                }
                // All three records present (sum 7). Each checkItem call yields EQUAL, NON_EQUAL,
                // or NON_EQUAL_NAME (same time and size under a different name). The if-chain
                // below is tried in order and the first matching branch decides.
                case ACTION_STATUS_ALL_FILE_EXIST: {
                    checkResultForOnlineFileAndSyncedView = checkItem(offlineFile, syncedViewFile);
                    checkResultForSyncedViewAndNasFile = checkItem(syncedViewFile, nasFile);
                    checkResultForOnlineFileAndNasFile = checkItem(offlineFile, nasFile);
                    DebugLog.log(String.format("[SYNC] - syncProcess compare, O.S:%s, S.N:%s, O.N:%s, L:%s", checkResultForOnlineFileAndSyncedView, checkResultForSyncedViewAndNasFile, recordNasFileObj, checkResultForOnlineFileAndNasFile, actualLocalFile));

                    // Offline row equals the synced view while the NAS item has the same time and
                    // size under another name. localFile gets the local download folder joined
                    // with the old offline name as its original path, and the same folder joined
                    // with the NAS name as its new path.
                    if (checkResultForOnlineFileAndSyncedView == SyncProcessDefineValue.CompareResult.EQUAL
                            && checkResultForSyncedViewAndNasFile == SyncProcessDefineValue.CompareResult.NON_EQUAL_NAME) {
                        // Rename for local ...
                        localFile.setOriginalPath(SyncUtils.formatPath(
                                offlineFile.getDownloadDestPath(),
                                offlineFile.getName()
                        ));
                        localFile.setPath(SyncUtils.formatPath(
                                offlineFile.getDownloadDestPath(),
                                nasFile.getName()
                        ));

                        result = SyncProcessDefineValue.CompareDecision.RENAME_LOCAL;
                    } else if (checkResultForOnlineFileAndSyncedView == SyncProcessDefineValue.CompareResult.NON_EQUAL_NAME
                            && checkItem(syncedViewFile, nasFile) == SyncProcessDefineValue.CompareResult.EQUAL) {
                        // Rename for nas ...
                        localFile.setOriginalPath(SyncUtils.formatPath(
                                nasFile.getTargetPath(),
                                nasFile.getName()
                        ));
                        // NAS-side rename: the original path is the NAS folder with the NAS name,
                        // and the new path is the same NAS folder with the offline row's name, so
                        // the NAS item takes the local name.
                        localFile.setPath(SyncUtils.formatPath(
                                nasFile.getTargetPath(),
                                offlineFile.getName()
                        ));
                        result = SyncProcessDefineValue.CompareDecision.RENAME;
                    } else if (checkResultForOnlineFileAndSyncedView == SyncProcessDefineValue.CompareResult.EQUAL
                            && checkResultForSyncedViewAndNasFile == SyncProcessDefineValue.CompareResult.NON_EQUAL) {
                        // Offline row matches the synced view but the NAS item differs in time or
                        // size, so the NAS copy is downloaded with force.
                        result = SyncProcessDefineValue.CompareDecision.DOWNLOAD_FORCE;
                    } else if (checkResultForOnlineFileAndSyncedView == SyncProcessDefineValue.CompareResult.NON_EQUAL
                            && checkResultForSyncedViewAndNasFile == SyncProcessDefineValue.CompareResult.EQUAL) {
                        // Upload to Nas ...
                        result = SyncProcessDefineValue.CompareDecision.UPLOAD;
                    } else if (checkResultForOnlineFileAndNasFile == SyncProcessDefineValue.CompareResult.EQUAL
                            && checkResultForSyncedViewAndNasFile == SyncProcessDefineValue.CompareResult.NON_EQUAL) {
                        // Offline row and NAS item agree while the synced view differs from the
                        // NAS item, so only the synced-view record needs updating.
                        result = SyncProcessDefineValue.CompareDecision.UPDATE_SYNCED_VIEW;
                    } else if (checkResultForOnlineFileAndNasFile == SyncProcessDefineValue.CompareResult.NON_EQUAL
                            && checkResultForSyncedViewAndNasFile == SyncProcessDefineValue.CompareResult.NON_EQUAL
                            && checkResultForOnlineFileAndSyncedView == SyncProcessDefineValue.CompareResult.NON_EQUAL) {
                        // All three pairs differ in time or size, which gives CONFLICT.
                        result = SyncProcessDefineValue.CompareDecision.CONFLICT;
                    } else if (actualLocalFile == null) { // 局部檔案在实际硬碟中不存在
                        result = SyncProcessDefineValue.CompareDecision.DOWNLOAD;
                    } else {
                        // Any combination not caught above counts as identical.
                        result = SyncProcessDefineValue.CompareDecision.IDENTICAL;
                    }
                }
                break;
                default:
                    break;
            }

        }


        return result;

    }




    /**
     * Current decision routine. It takes the same inputs as the deprecated form, but checks the
     * session before any lookup and reports in serverStatusBuf[0] whether the NAS answered. It
     * counts the NAS file as present whenever the permission slot is not 2, counts the synced view
     * only when that row has a local modify time, and settles the final all-present case by modify
     * times and the pending action.
     */
    @QsyncAnnotation.non_UiThread
    public SyncProcessDefineValue.CompareDecision syncProcess(QCL_FileItem localFile, QCL_Session session, QCL_FileItem[] recordNasFileObj , Boolean[] serverStatusBuf) {
        if (localFile == null)
            throw new IllegalArgumentException(ERROR_WRONG_ARGUMENTS);

        SyncProcessDefineValue.CompareDecision result = SyncProcessDefineValue.CompareDecision.NOT_THING;
        // Returns NOT_THING before any database or NAS work when the session is null or its sid is
        // empty.
        if (session == null || !SyncUtils.isStringNotEmpty(session.getSid())) {
            return result;
        }
        QBW_CommandResultController result_controller = new QBW_CommandResultController();
        String nasPath = localFile.getTargetPath();
        String nasFileName = localFile.getName();
        int folderPermission[] = new int[1];
        // The same four lookups as the deprecated overload. A new item built from the offline row
        // goes to the local-file check, so offlineFile keeps its stored values.
        QCL_FileItem offlineFile = getOfflineFileInfo(nasPath, nasFileName, session.getServer());
        QCL_FileItem actualLocalFile = getLocalActualFileInfo(new QCL_FileItem(offlineFile));
        QCL_FileItem nasFile = getNasFileInfo(localFile, session, folderPermission, result_controller);
        if (recordNasFileObj != null && recordNasFileObj.length > 0) {
            recordNasFileObj[0] = nasFile;
        }
        QCL_FileItem syncedViewFile = getSyncedViewInfo(nasPath, nasFileName, session.getServer());
        boolean nasFileExist;
        // Permission code 2 splits two ways. With error code 81, the server status is false and
        // the NAS file counts as absent, but the decision goes on. With any other error code, the
        // server status is true and NOT_THING is returned at once.
        if (folderPermission[0] == 2) {
            if (result_controller.getErrorCode() == 81) {
                if(serverStatusBuf != null && serverStatusBuf.length > 0) {
                    serverStatusBuf[0] = false;
                }
                nasFileExist = false;
            } else {
                if(serverStatusBuf != null && serverStatusBuf.length > 0) {
                    serverStatusBuf[0] = true;
                }
                result = SyncProcessDefineValue.CompareDecision.NOT_THING;
                return result;
            }
        } else {
            // Any other permission code marks the server as reachable and counts the NAS file as
            // present, even when nasFile itself came back null.
            if(serverStatusBuf != null && serverStatusBuf.length > 0) {
                serverStatusBuf[0] = true;
            }
            nasFileExist = true;
        }
        DebugLog.log(String.format("[SYNC] - syncProcess, O:%s, L:%s, N:%s, S:%s", offlineFile, actualLocalFile, recordNasFileObj, syncedViewFile));
        // An offline row whose local file is missing forces a download, as in the deprecated
        // overload.
        if (offlineFile != null && actualLocalFile == null) {
            result = SyncProcessDefineValue.CompareDecision.DOWNLOAD_FORCE;
        } else if (CommonResource.isFolderType(localFile.getType()) && actualLocalFile != null && folderPermission[0] == 3) {
            // Folder present locally with permission code 3: the size and times are refreshed in
            // all three tables and the folder is reported identical.
            updateTableTimeAndSize(mContext, session.getServer(), nasFile, actualLocalFile.getLocalLastModifyTime());
            result = SyncProcessDefineValue.CompareDecision.IDENTICAL;
        } else {
            int actionStatus = 0;
            // The NAS flag comes from nasFileExist, not from a null check. So with an offline row,
            // a null nasFile and a permission code other than 2, the sum is 5 and checkFile
            // returns NON_EQUAL for the null side, which gives CONFLICT for a file.
            actionStatus = nasFileExist ? actionStatus + ACTION_STATUS_NAS_FILE_EXIST : actionStatus;
            // A synced-view row counts only when it holds a non-empty local modify time; a row
            // without one is treated as absent, so the sum can drop by 2.
            actionStatus = (syncedViewFile != null && SyncUtils.isStringNotEmpty(syncedViewFile.getLocalLastModifyTime())) ? actionStatus + ACTION_STATUS_SYNCED_VIEW_EXIST : actionStatus;
            actionStatus = offlineFile != null ? actionStatus + ACTION_STATUS_OFFLINE_FILE_EXIST : actionStatus;
            SyncProcessDefineValue.CompareResult checkResultForOnlineFileAndSyncedView, checkResultForSyncedViewAndNasFile, checkResultForOnlineFileAndNasFile, checkResultForLocalAndSyncedView;
            switch (actionStatus) {
                case ACTION_STATUS_ALL_FILE_NOT_EXIST:  // Do nothing ...
                    result = SyncProcessDefineValue.CompareDecision.NOT_THING;
                    break;
                case ACTION_STATUS_OFFLINE_FILE_EXIST:  // Decision: Upload local ...
                    result = SyncProcessDefineValue.CompareDecision.UPLOAD;
                    break;
                case ACTION_STATUS_NAS_FILE_EXIST: // Decision: Download nas ...
                    result = SyncProcessDefineValue.CompareDecision.DOWNLOAD;
                    break;
                case ACTION_STATUS_SYNCED_VIEW_EXIST:   // Decision: Delete Synced_View info ...
                    result = SyncProcessDefineValue.CompareDecision.DELETE_SYNCED_VIEW;
                    break;
                case ACTION_STATUS_SYNCED_VIEW_AND_NAS_FILE_EXIST: {
                    // Synced view and NAS item, no offline row: a name, time or size difference
                    // gives DOWNLOAD, otherwise DELETE_NAS_FILE.
                    SyncProcessDefineValue.CompareResult checkResult = checkFile(syncedViewFile, nasFile); // Check ServerView and NAS with Nas File main Info
                    result = (checkResult == SyncProcessDefineValue.CompareResult.NON_EQUAL) ? SyncProcessDefineValue.CompareDecision.DOWNLOAD : SyncProcessDefineValue.CompareDecision.DELETE_NAS_FILE;     // If file the same, remove Nas
                    break;
                }
                // Offline folder plus NAS item: a folder goes straight to UPDATE_SYNCED_VIEW
                // without any comparison. A file is compared by checkFile, with a difference
                // giving CONFLICT.
                case ACTION_STATUS_OFFLINE_FILE_AND_NAS_FILE_EXIST: {
                    if (CommonResource.isFolderType(offlineFile.getType())) {
                        result = SyncProcessDefineValue.CompareDecision.UPDATE_SYNCED_VIEW;
                    } else {
                        SyncProcessDefineValue.CompareResult checkResult = checkFile(offlineFile, nasFile);
                        result = (checkResult == SyncProcessDefineValue.CompareResult.NON_EQUAL) ? SyncProcessDefineValue.CompareDecision.CONFLICT : SyncProcessDefineValue.CompareDecision.UPDATE_SYNCED_VIEW;
                    }
                    break;
                }
                // Offline row and synced view with no NAS file: a folder always gives
                // DELETE_LOCAL_FILE. For a file, a difference from the synced view gives CONFLICT
                // and a match gives DELETE_LOCAL_FILE.
                case ACTION_STATUS_OFFLINE_FILE_AND_SYNCED_VIEW_EXIST: {
                    if (CommonResource.isFolderType(offlineFile.getType())){
                        result = SyncProcessDefineValue.CompareDecision.DELETE_LOCAL_FILE;
                    } else {
                        SyncProcessDefineValue.CompareResult checkResultForOfflineFileAndSyncedView = checkFile(offlineFile, syncedViewFile);
                        result = (checkResultForOfflineFileAndSyncedView == SyncProcessDefineValue.CompareResult.NON_EQUAL) ? SyncProcessDefineValue.CompareDecision.CONFLICT : SyncProcessDefineValue.CompareDecision.DELETE_LOCAL_FILE;
                    }
                    break;
                }
                // All three present. Besides the three time-and-size comparisons,
                // checkFileForLocal compares the offline row and synced view by name, local modify
                // time and size; the final fallback uses that result.
                case ACTION_STATUS_ALL_FILE_EXIST: {
                    checkResultForOnlineFileAndSyncedView = checkItem(offlineFile, syncedViewFile);
                    checkResultForSyncedViewAndNasFile = checkItem(syncedViewFile, nasFile);
                    checkResultForOnlineFileAndNasFile = checkItem(offlineFile, nasFile);
                    checkResultForLocalAndSyncedView = checkFileForLocal(offlineFile, syncedViewFile);
                    DebugLog.log(String.format("[SYNC] - syncProcess compare, O.S:%s, S.N:%s, O.N:%s, O.S.L:%s, N:%s, L:%s", checkResultForOnlineFileAndSyncedView, checkResultForSyncedViewAndNasFile, checkResultForOnlineFileAndNasFile, checkResultForLocalAndSyncedView, recordNasFileObj, actualLocalFile));

                    // Local rename case: the offline row matches the synced view, and the NAS item
                    // differs only by name. The paths are built from the local download folder,
                    // old name first and NAS name second.
                    if (checkResultForOnlineFileAndSyncedView == SyncProcessDefineValue.CompareResult.EQUAL
                            && checkResultForSyncedViewAndNasFile == SyncProcessDefineValue.CompareResult.NON_EQUAL_NAME) {
                        // Rename for local ...
                        localFile.setOriginalPath(SyncUtils.formatPath(
                                offlineFile.getDownloadDestPath(),
                                offlineFile.getName()
                        ));
                        localFile.setPath(SyncUtils.formatPath(
                                offlineFile.getDownloadDestPath(),
                                nasFile.getName()
                        ));

                        result = SyncProcessDefineValue.CompareDecision.RENAME_LOCAL;
                    } else if (checkResultForOnlineFileAndSyncedView == SyncProcessDefineValue.CompareResult.NON_EQUAL_NAME
                            && checkItem(syncedViewFile, nasFile) == SyncProcessDefineValue.CompareResult.EQUAL) {
                        // Rename for nas ...
                        localFile.setOriginalPath(SyncUtils.formatPath(
                                nasFile.getTargetPath(),
                                nasFile.getName()
                        ));
                        // NAS rename case: the new NAS path uses the offline row's name in the NAS
                        // folder, and RENAME tells the caller to rename on the NAS.
                        localFile.setPath(SyncUtils.formatPath(
                                nasFile.getTargetPath(),
                                offlineFile.getName()
                        ));
                        result = SyncProcessDefineValue.CompareDecision.RENAME;
                    } else if (checkResultForOnlineFileAndSyncedView == SyncProcessDefineValue.CompareResult.EQUAL
                            && checkResultForSyncedViewAndNasFile == SyncProcessDefineValue.CompareResult.NON_EQUAL) {
                        // Local copy still equals the synced view, but the NAS changed in time or
                        // size, so the NAS copy is downloaded with force.
                        result = SyncProcessDefineValue.CompareDecision.DOWNLOAD_FORCE;
                    } else if (checkResultForOnlineFileAndSyncedView == SyncProcessDefineValue.CompareResult.NON_EQUAL
                            && checkResultForSyncedViewAndNasFile == SyncProcessDefineValue.CompareResult.EQUAL) {
                        // Upload to Nas ...
                        result = SyncProcessDefineValue.CompareDecision.UPLOAD;
                    } else if (checkResultForOnlineFileAndNasFile == SyncProcessDefineValue.CompareResult.EQUAL
                            && checkResultForSyncedViewAndNasFile == SyncProcessDefineValue.CompareResult.NON_EQUAL) {
                        // Offline row and NAS item agree while the synced view lags, so only the
                        // synced-view record is updated.
                        result = SyncProcessDefineValue.CompareDecision.UPDATE_SYNCED_VIEW;
                    } else if (checkResultForOnlineFileAndNasFile == SyncProcessDefineValue.CompareResult.NON_EQUAL
                            && checkResultForSyncedViewAndNasFile == SyncProcessDefineValue.CompareResult.NON_EQUAL
                            && checkResultForOnlineFileAndSyncedView == SyncProcessDefineValue.CompareResult.NON_EQUAL) {
                        // Every pair differs in time or size, which gives CONFLICT.
                        result = SyncProcessDefineValue.CompareDecision.CONFLICT;
                    } else {
                        // Decide by local modify time, NAS modify time and the pending action
                        long localModifyTime = Long.parseLong(actualLocalFile != null ? actualLocalFile.getLocalLastModifyTime() : offlineFile.getLocalLastModifyTime());
                        // Fallback chain. If the offline row and synced view share name, local
                        // modify time and size, the result is IDENTICAL. Otherwise, if the NAS
                        // time is greater than the local time, it is IDENTICAL. Otherwise a
                        // missing local file gives DOWNLOAD_FORCE. Otherwise the pending
                        // actionTodo decides: UPLOAD gives UPLOAD and anything else IDENTICAL.
                        // Example: NAS 1700, local 1800, file present, actionTodo "UPLOAD" gives
                        // UPLOAD. Empty times make Long.parseLong throw, and an unknown actionTodo
                        // name makes valueOf throw.
                        result =  (checkResultForLocalAndSyncedView == SyncProcessDefineValue.CompareResult.EQUAL ? SyncProcessDefineValue.CompareDecision.IDENTICAL :
                                    (Long.parseLong(nasFile.getTime()) > localModifyTime ?
                                            SyncProcessDefineValue.CompareDecision.IDENTICAL :
                                                (actualLocalFile == null ? SyncProcessDefineValue.CompareDecision.DOWNLOAD_FORCE :
                                                        ((localFile.getActionTodo() == null ? TransferStatusDefineValue.ActionTodo.NONE : TransferStatusDefineValue.ActionTodo.valueOf(localFile.getActionTodo())) == TransferStatusDefineValue.ActionTodo.UPLOAD ? SyncProcessDefineValue.CompareDecision.UPLOAD : SyncProcessDefineValue.CompareDecision.IDENTICAL)
                        )));
                    }
                }
                break;
                default:
                    break;
            }
        }


        return result;

    }

    /**
     * Compares time and size first, so NON_EQUAL_NAME means the two items match in time and size
     * but not in name. A null on either side gives NON_EQUAL. Values are compared as strings, so
     * "100" and "0100" count as different.
     */
    private SyncProcessDefineValue.CompareResult checkItem(QCL_FileItem item1, QCL_FileItem item2) {
        if (item1 == null || item2 == null)
            return SyncProcessDefineValue.CompareResult.NON_EQUAL;
        if (!item1.getTime().equals(item2.getTime()) || !item1.getSize().equals(item2.getSize()))
            return SyncProcessDefineValue.CompareResult.NON_EQUAL;
        return item1.getName().equals(item2.getName()) ? SyncProcessDefineValue.CompareResult.EQUAL : SyncProcessDefineValue.CompareResult.NON_EQUAL_NAME;
    }

    /**
     * Checks name before time and size and never returns NON_EQUAL_NAME, so for this check a
     * rename looks like any other change. A null on either side gives NON_EQUAL.
     */
    protected SyncProcessDefineValue.CompareResult checkFile(QCL_FileItem item1, QCL_FileItem item2) {
        if (item1 == null || item2 == null)
            return SyncProcessDefineValue.CompareResult.NON_EQUAL;
        if (!item1.getName().equals(item2.getName()))
            return SyncProcessDefineValue.CompareResult.NON_EQUAL;
        if ((!item1.getTime().equals(item2.getTime()) || !item1.getSize().equals(item2.getSize())))
            return SyncProcessDefineValue.CompareResult.NON_EQUAL;
        return SyncProcessDefineValue.CompareResult.EQUAL;
    }

    /**
     * Folder comparison: only item1's target path and item2's path are compared, both normalized
     * by SyncUtils.formatDir; name, time and size are ignored.
     */
    private SyncProcessDefineValue.CompareResult checkFolder(QCL_FileItem item1, QCL_FileItem item2) {
        if (item1 == null || item2 == null)
            return SyncProcessDefineValue.CompareResult.NON_EQUAL;
        if (!SyncUtils.formatDir(item1.getTargetPath()).equals(SyncUtils.formatDir(item2.getPath())))
            return SyncProcessDefineValue.CompareResult.NON_EQUAL;
        return SyncProcessDefineValue.CompareResult.EQUAL;
    }

    /**
     * Compares name, local modify time and size; a null local modify time on either side, or a
     * null item, gives NON_EQUAL. It is static, so it needs no helper instance.
     */
    protected static final SyncProcessDefineValue.CompareResult checkFileForLocal (QCL_FileItem item1, QCL_FileItem item2) {
        if (item1 == null || item2 == null)
            return SyncProcessDefineValue.CompareResult.NON_EQUAL;
        if (item1.getLocalLastModifyTime() == null || item2.getLocalLastModifyTime() == null)
            return SyncProcessDefineValue.CompareResult.NON_EQUAL;
        if (!item1.getName().equals(item2.getName()) || !item1.getLocalLastModifyTime().equals(item2.getLocalLastModifyTime()) || !item1.getSize().equals(item2.getSize()))
            return SyncProcessDefineValue.CompareResult.NON_EQUAL;
        return SyncProcessDefineValue.CompareResult.EQUAL;
    }
    /**
     * Asks ListController for the NAS item only when the path is non-empty; otherwise it returns
     * null and leaves folderPermission and the controller untouched, so a new array's slot stays
     * 0. The query fills the permission slot and the error code as side effects.
     */
    @QsyncAnnotation.non_UiThread
    public QCL_FileItem getNasFileInfo(boolean isFolder, @NonNull String path, @NonNull String name, QCL_Session session, @NonNull int[] folderPermission, QBW_CommandResultController result_controller) {
        QCL_FileItem result = null;
        if (path != null && !(path.equals("")))
            result = ListController.getMediaFileMoreInfo(session, mContext, isFolder, path, name, true, null, folderPermission, result_controller);
        return result;
    }

    /**
     * Returns null for a null item. On success the result's target path is reset to the path that
     * was requested, so later key lookups use the caller's path rather than whatever the listing
     * reported.
     */
    @QsyncAnnotation.non_UiThread
    public QCL_FileItem getNasFileInfo(QCL_FileItem localFile, QCL_Session session, @NonNull int[] folderPermission, QBW_CommandResultController result_controller) {
        if (localFile == null)
            return null;
        QCL_FileItem result;
        String path = localFile.getTargetPath();
        String name = localFile.getName();
        result = getNasFileInfo(CommonResource.isFolderType(localFile.getType()), path, name, session, folderPermission, result_controller);
        if (result != null) {
            result.setTargetPath(path); // keep the requested target path
        }
        return result;
    }

    /**
     * Returns true when at least one matching row exists. With both nas_uid and nasUserId null it
     * reads the whole table unfiltered, so any row at all gives true. Otherwise it counts rows
     * matching all six columns, with mark_deleted bound to "0". A null among the other bind values
     * makes Android's query throw, which is caught and reported as false.
     */
    public boolean queryOfflineFileExist(SQLiteDatabase sqLiteDatabase, String server_unique_id, String nas_uid, String nasUserId, String nasFileFullPath, String fileName){
        if(sqLiteDatabase == null){
            DebugLog.log("Should new SQLiteDatabase object:");
            return false;
        }

        Cursor cursor = null;
        // Stays -1 when no cursor comes back, which makes the method return false.
        int datebaseData = -1;
        try {
            String sql;
            if (nas_uid == null && nasUserId == null) {
                cursor = sqLiteDatabase.query("OfflineFileInfoTable", null, null, null, null, null,
                        "file_name ASC");
            } else {
                sql = String.format("%s=? and %s=? and %s=? and %s=? and %s=? and %s=?",
                        "server_unique_id",
                        "nas_uid",
                        "NasUserUid",
                        "file_name",
                        "from_path",
                        "mark_deleted");
                cursor = sqLiteDatabase.query("OfflineFileInfoTable", null, sql, new String[]{server_unique_id, nas_uid, nasUserId, fileName, nasFileFullPath, "0"},
                        null, null, "file_name ASC");
            }
            if (cursor != null) {
                datebaseData = cursor.getCount();
            }
        } catch (Exception e) {
            DebugLog.log(e);
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return datebaseData > 0;
    }


    /**
     * Reads the first row matching NAS uid, NAS user id, path and name. A non-zero mark_deleted
     * gives null, and a missing mark_deleted column counts as not deleted. Exceptions inside the
     * try are logged and give null. currentServer is dereferenced before the try, so it must not
     * be null.
     */
    public QCL_FileItem getOfflineFileInfo(String multiType, String fileName, QCL_Server currentServer){
        QCL_OfflineFileInfoDatabaseManager localFilePathTableManager = new QCL_OfflineFileInfoDatabaseManager(mContext);
        Cursor cursor = localFilePathTableManager.query(currentServer.getNASUid(), currentServer.getNasUserId(), multiType, fileName);
        QCL_FileItem result = null;
        try {
            if (cursor != null && cursor.moveToFirst()){
                int mark_deleted = 0;
                mark_deleted = cursor.getColumnIndex("mark_deleted") != -1 ? cursor.getInt(cursor.getColumnIndex("mark_deleted")) : 0;
                if (mark_deleted == 0) {
                    result = new QCL_FileItem();
                    result = parseOfflineFileInfo(cursor);
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // The manager is closed only after the cursor it produced has been closed in the finally
        // block.
        localFilePathTableManager.close();

        return result;
    }


    /**
     * Like getOfflineFileInfo but for the synced-view table: it takes the first matching row with
     * no mark_deleted check and returns null when there is none or when reading throws.
     */
    protected QCL_FileItem getSyncedViewInfo(String nasPath, String fileName, QCL_Server currentServer) {
        QCL_SyncedViewDatabaseManager localFilePathTableManager = new QCL_SyncedViewDatabaseManager(mContext);
        Cursor cursor = localFilePathTableManager.query(currentServer.getNASUid(), currentServer.getNasUserId(), nasPath, fileName);
        QCL_FileItem result = null;
        try {
            if (cursor != null && cursor.moveToFirst()){
                result = parseSyncedViewInfo(cursor);
            }
        } catch (Exception e) {
            DebugLog.log(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        localFilePathTableManager.close();

        return result;
    }

    /**
     * Locates the real file for an offline row. A folder uses the download folder as stored, and a
     * file uses that folder, normalized by formatDir, followed by the name. If the file exists,
     * the on-disk name (empty for a directory), size, modify time and, only when the item has
     * none, its time are written into the given item, which is then returned. A missing file, row
     * or download path gives null.
     */
    private QCL_FileItem getLocalActualFileInfo(QCL_FileItem offlineFileInfo) {
        if (offlineFileInfo == null)
            return null;
        String downloadDestPath = offlineFileInfo.getDownloadDestPath();
        if (downloadDestPath == null)
            return null;
        boolean isFolder = CommonResource.isFolderType(offlineFileInfo.getType());
        if (!isFolder) {
            downloadDestPath = SyncUtils.formatDir(downloadDestPath) + offlineFileInfo.getName();
        }
        QCL_File file = new QCL_File(mContext, downloadDestPath);
        if (file.exists()) {
            if (file.isDirectory()) {
                offlineFileInfo.setName("");
            } else {
                offlineFileInfo.setName(file.getName());
            }
            // Size is stored as a decimal string of the file length, matching the string
            // comparisons in checkItem and checkFile.
            offlineFileInfo.setSize(Long.toString(file.length()));
            if (!SyncUtils.isStringNotEmpty(offlineFileInfo.getTime()))
                offlineFileInfo.setTime(String.valueOf(file.lastModified()));
            offlineFileInfo.setLocalLastModifyTime(String.valueOf(file.lastModified()));
        } else {
            return null;
        }

        return offlineFileInfo;
    }

    /**
     * Looks up the offline row and then checks whether its file exists on disk; a missing row or
     * file gives null.
     */
    protected QCL_FileItem getLocalActualFileInfo(String nasPath, String fileName, QCL_Server currentServer) {
        return getLocalActualFileInfo(getOfflineFileInfo(nasPath, fileName, currentServer));
    }

    /**
     * The local file is deleted first because deleteLocalActualFile finds its path through the
     * offline row; deleting the row first would leave it nothing to find.
     */
    protected void removeOfflineFileInfo(QCL_FileItem offlineFileInfo, QCL_Server currentServer, boolean isEventTriggered) {
        deleteLocalActualFile(offlineFileInfo.getTargetPath(), offlineFileInfo.getName(), currentServer, isEventTriggered);
        QCL_OfflineFileInfoDatabaseManager localFilePathTableManager = new QCL_OfflineFileInfoDatabaseManager(mContext);
        localFilePathTableManager.delete(currentServer.getUniqueID(), currentServer.getNASUid(), currentServer.getNasUserId(), offlineFileInfo.getTargetPath(), offlineFileInfo.getName());
    }

    /**
     * Same row removal, with the local file deleted first only when deleteLocalActualFile is true.
     */
    public void removeOfflineFileInfo(boolean deleteLocalActualFile, String nasPath, String fileName, QCL_Server currentServer, boolean isEventTriggered) {
        if (deleteLocalActualFile)
            deleteLocalActualFile(nasPath, fileName, currentServer, isEventTriggered);
        QCL_OfflineFileInfoDatabaseManager localFilePathTableManager = new QCL_OfflineFileInfoDatabaseManager(mContext);
        localFilePathTableManager.delete(currentServer.getUniqueID(), currentServer.getNASUid(), currentServer.getNasUserId(), nasPath, fileName);
    }

    /**
     * Deletes the offline and synced-view rows matching the local download folder, normalized by
     * formatDir, and name. It returns only the offline table's deleted count. Synchronized so it
     * does not interleave with removeAllFileInfoByLocal on this instance.
     */
    synchronized protected int removeFileInfoByLocal(QCL_FileItem dbFullFile, QCL_Server server) {
        boolean isFolder = CommonResource.isFolderType(dbFullFile.getType());
        String localPath = SyncUtils.formatDir(dbFullFile.getDownloadDestPath());
        int result = new QCL_OfflineFileInfoDatabaseManager(mContext).deleteByLocalPath(isFolder, server.getNASUid(), server.getNasUserId(), localPath, dbFullFile.getName());
        new QCL_SyncedViewDatabaseManager(mContext).deleteByLocalPath(isFolder, server.getNASUid(), server.getNasUserId(), localPath, dbFullFile.getName());
        return result;
    }

    /**
     * Same as removeFileInfoByLocal but also clears the transfer table; the returned count still
     * comes from the offline table alone.
     */
    synchronized protected int removeAllFileInfoByLocal(QCL_FileItem dbFullFile, QCL_Server server) {
        boolean isFolder = CommonResource.isFolderType(dbFullFile.getType());
        String localPath = SyncUtils.formatDir(dbFullFile.getDownloadDestPath());
        int result = new QCL_OfflineFileInfoDatabaseManager(mContext).deleteByLocalPath(isFolder, server.getNASUid(), server.getNasUserId(), localPath, dbFullFile.getName());
        new QCL_SyncedViewDatabaseManager(mContext).deleteByLocalPath(isFolder, server.getNASUid(), server.getNasUserId(), localPath, dbFullFile.getName());
        QCL_QsyncTransferDatabaseManager dbManager = new QCL_QsyncTransferDatabaseManager(mContext);
        dbManager.deleteByLocalPath(isFolder, server.getNASUid(), server.getNasUserId(), localPath, dbFullFile.getName());
        return result;
    }

    /**
     * Updates the status columns without touching the local modify time.
     */
    public int updateOfflineTableTransferStatus(Context context, QCL_Server currentServer, QCL_FileItem offlineFileInfo){
        return updateOfflineTableTransferStatus(context, currentServer, offlineFileInfo, null);
    }

    /**
     * Writes task_status and task_todo from the item, and local_file_last_modify_time only when a
     * non-empty value is given. Returns the update count from the manager, or 0 for a null item.
     */
    public int updateOfflineTableTransferStatus(Context context, QCL_Server currentServer, QCL_FileItem offlineFileInfo, String lastModifyTime){
        int result = 0;

        if(offlineFileInfo == null){
            DebugLog.log("updateOfflineTableTransferStatus, file item is null");
            return result;
        }

        ContentValues updateData = new ContentValues();

        QCL_OfflineFileInfoDatabaseManager localFilePathTableManager = new QCL_OfflineFileInfoDatabaseManager(context);

        updateData.put("task_status", offlineFileInfo.getTransferStatus());
        updateData.put("task_todo", offlineFileInfo.getActionTodo());
        if (SyncUtils.isStringNotEmpty(lastModifyTime))
            updateData.put("local_file_last_modify_time", lastModifyTime);
        result = localFilePathTableManager.update(updateData, currentServer.getNASUid(), currentServer.getNasUserId(), offlineFileInfo.getTargetPath(), offlineFileInfo.getName(), false);

        return result;
    }

    /**
     * Defaults setOffline to 1.
     */
    public void insertFileItemIntoDb(Context context, QCL_Server currentServer, QCL_FileItem nasFileInfo, TransferTaskParam.SyncType syncType, TransferStatusDefineValue.TypeCode action) {
        insertFileItemIntoDb(context, currentServer,nasFileInfo, syncType, action, 1);
    }

    /**
     * Inserts or refreshes an offline-table row for a NAS item. Null items and sync types other
     * than FOLDER_SYNC and OFFLINE_BROWSE are ignored. An existing row only gets its sync type,
     * setOffline flag and rename path updated, and a new row gets the full set of columns.
     */
    public void insertFileItemIntoDb(Context context, QCL_Server currentServer, QCL_FileItem nasFileInfo, TransferTaskParam.SyncType syncType, TransferStatusDefineValue.TypeCode action, int setOffline) {
        if (nasFileInfo == null)
            return;
        if (syncType ==  TransferTaskParam.SyncType.FOLDER_SYNC || syncType ==  TransferTaskParam.SyncType.OFFLINE_BROWSE) {
            // Folder sync writes nothing when folder sync is switched off, or for the fixed mobile
            // root path when the item has an empty name, which is the root folder itself.
            if (syncType == TransferTaskParam.SyncType.FOLDER_SYNC) {    // Skip when folder sync is disabled or for the Qsync mobile root
                if (!SyncFileManager.getInstance(mContext).isEnableFolderSync()) {
                    return;
                }
                if ("/home/.Qsync/Mobile/".equals(nasFileInfo.getTargetPath()) &&
                        !SyncUtils.isStringNotEmpty(nasFileInfo.getName())) {
                    return;
                }
            }
        } else {
            DebugLog.log("Sync type is not available, value:" + syncType);
            return;
        }

        ContentValues values = new ContentValues();
        String actionTodo = nasFileInfo.getActionTodo();
        // Items whose pending action is DELETE or DELETE_AT_LOCAL write no row at all.
        if (!String.valueOf(TransferStatusDefineValue.ActionTodo.DELETE).equals(actionTodo) && !String.valueOf(TransferStatusDefineValue.ActionTodo.DELETE_AT_LOCAL).equals(actionTodo)) {
            // old_path is stored only for RENAME and RENAME_AT_LOCAL, taken from the item's
            // original path.
            if (String.valueOf(TransferStatusDefineValue.ActionTodo.RENAME).equals(actionTodo) ||  String.valueOf(TransferStatusDefineValue.ActionTodo.RENAME_AT_LOCAL).equals(actionTodo)){
                // keep original path
                values.put("old_path", nasFileInfo.getOriginalPath());
            }
            // The sync type is stored by enum ordinal, so reordering TransferTaskParam.SyncType
            // would change what stored rows mean.
            values.put("folder_sync_type", syncType.ordinal());
            // setOffline is written only for values up to 1; larger values leave the column as it
            // is.
            if (setOffline <= 1){
                CommonResource.isFolderType(nasFileInfo.getType());
                values.put("setOffline",  setOffline);
            }
            QCL_OfflineFileInfoDatabaseManager dbHelper = new QCL_OfflineFileInfoDatabaseManager(context);
            // add new offline data item
            boolean isExist = dbHelper.queryFileExistIgnoreEnable(
                    currentServer.getUniqueID(),
                    currentServer.getNASUid(),
                    currentServer.getNasUserId(),
                    nasFileInfo.getTargetPath(),
                    nasFileInfo.getName());
            // An existing row is updated with only the values collected so far (sync type,
            // setOffline and possibly old_path), and the method returns; sizes, times and paths
            // are written only for new rows.
            if (isExist) {
                dbHelper.update(
                        values,
                        currentServer.getNASUid(),
                        currentServer.getNasUserId(),
                        nasFileInfo.getTargetPath(),
                        nasFileInfo.getName(),
                        true);
                return;
            }

            // From here the values describe a new row: server identity, size, times, names, paths,
            // status and action.
            values.put("server_unique_id", currentServer.getUniqueID());
            values.put("server_name", currentServer.getName());
            values.put("nas_uid", currentServer.getNASUid());
            values.put("NasUserUid", currentServer.getNasUserId());
            values.put("device_wiped", currentServer.isDeviceWiped() ? "1" : "0");

            // The size is kept only when it parses to a positive number; empty, zero or negative
            // gives "0". A non-numeric size makes Long.parseLong throw.
            if (SyncUtils.isStringNotEmpty(nasFileInfo.getSize()) && Long.parseLong(nasFileInfo.getSize()) > 0){
                values.put("file_size", nasFileInfo.getSize());
            } else {
                values.put("file_size", "0");
            }
            if (SyncUtils.isStringNotEmpty(nasFileInfo.getTime())){
                values.put("modify_time", nasFileInfo.getTime());
            }
            if (SyncUtils.isStringNotEmpty(nasFileInfo.getLocalLastModifyTime())){
                values.put("local_file_last_modify_time", nasFileInfo.getLocalLastModifyTime());
            }
            values.put("file_name", nasFileInfo.getName());
            values.put("extension", nasFileInfo.getExtention());
            values.put("from_path", nasFileInfo.getTargetPath());
            values.put("insert_time", QCL_HelperUtil.getUTCDateTimeNow());
            values.put("complete_time", nasFileInfo.getCompleteTime());
            if(!nasFileInfo.getName().equals("")){
                values.put("file_name", nasFileInfo.getName());
            }
            values.put("extension", nasFileInfo.getExtention());
            if(SyncUtils.isStringNotEmpty(nasFileInfo.getTargetPath())){
                values.put("from_path", nasFileInfo.getTargetPath());
                // Only folders get a parent_dir column, derived from the target path.
                updateParentDir(nasFileInfo, values);
            }
            // Download folder and display path are written only when non-empty, so those columns
            // stay unset on insert otherwise.
            if (SyncUtils.isStringNotEmpty(nasFileInfo.getDownloadDestPath())) {
                values.put("to_path", nasFileInfo.getDownloadDestPath());
            }
            if (SyncUtils.isStringNotEmpty(nasFileInfo.getDisplayPath())) {
                values.put("display_path", nasFileInfo.getDisplayPath());
            }
            // The transfer status is stored as a decimal string; parseOfflineFileInfo parses it
            // back with Integer.parseInt.
            values.put("task_status", Integer.toString(nasFileInfo.getTransferStatus()));
            if (SyncUtils.isStringNotEmpty(nasFileInfo.getType())) {
                values.put("content_type", nasFileInfo.getType());
            }
            values.put("link_id", nasFileInfo.getLinkID());
            values.put("task_todo", nasFileInfo.getActionTodo());
            if (action != null) {
                // TYPE_SYNC_DOWNLOAD is stored as "Download" and any other non-null action as
                // "Upload"; a null action leaves task_action unset.
                values.put("task_action", (action == TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD )?"Download":"Upload");
            }

            dbHelper.insert(values);
        }
    }
    
    /**
     * For a folder, stores the parent of its target path. For example, "/a/b/c/" becomes "/a/b/c"
     * through getFullPathNoEndSeparator and then "/a/b/" through getFullPath. Files add nothing.
     */
    public void updateParentDir(QCL_FileItem fileItem, ContentValues values) {
        if (CommonResource.isFolderType(fileItem.getType())) {
            values.put("parent_dir", FilenameUtils.getFullPath(FilenameUtils.getFullPathNoEndSeparator(fileItem.getTargetPath())));
        }
    }

    /**
     * Inserts a synced-view row only when none exists for the key; an existing row is left
     * unchanged. Unlike the offline insert, every sync type is accepted, and only FOLDER_SYNC is
     * filtered.
     */
    public void insertFileItemToSyncedView(Context context, QCL_Server currentServer, QCL_FileItem nasFileInfo, TransferTaskParam.SyncType syncType) {
        if (nasFileInfo == null)
            return;

        if (syncType == TransferTaskParam.SyncType.FOLDER_SYNC) { // Skip when folder sync is disabled or for the Qsync mobile root
            if (!SyncFileManager.getInstance(mContext).isEnableFolderSync()) {
                return;
            }
            if ("/home/.Qsync/Mobile/".equals(nasFileInfo.getTargetPath()) &&
                    !SyncUtils.isStringNotEmpty(nasFileInfo.getName())) {
                return;
            }
        }
        QCL_SyncedViewDatabaseManager dbHelper = new QCL_SyncedViewDatabaseManager(context);

        boolean isExist = dbHelper.queryFileExist(currentServer.getUniqueID(), currentServer.getNASUid(), currentServer.getNasUserId(), nasFileInfo.getTargetPath(), nasFileInfo.getName());
        if (isExist) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put("folder_sync_type", syncType.ordinal());
        values.put("server_unique_id", currentServer.getUniqueID());
        values.put("server_name", currentServer.getName());
        values.put("nas_uid", currentServer.getNASUid());
        values.put("NasUserUid", currentServer.getNasUserId());
        // Any non-empty size is copied as is, with no positive-number check as in the offline
        // insert; an empty size becomes "0".
        if (SyncUtils.isStringNotEmpty(nasFileInfo.getSize())) {
            values.put("file_size", nasFileInfo.getSize());
        } else {
            values.put("file_size", "0");
        }
        if (SyncUtils.isStringNotEmpty(nasFileInfo.getTime())){
            values.put("modify_time", nasFileInfo.getTime());
        }
        values.put("extension", nasFileInfo.getExtention());
        values.put("from_path", nasFileInfo.getTargetPath());
        values.put("insert_time", QCL_HelperUtil.getUTCDateTimeNow());
        if (nasFileInfo.getName() != null) {
            values.put("file_name", nasFileInfo.getName());
        } else {
            values.put("file_name", "");
        }
        values.put("extension", nasFileInfo.getExtention());
        // Target path and download folder are dereferenced with equals, so both must be non-null
        // here.
        if (!nasFileInfo.getTargetPath().equals("")) {
            values.put("from_path", nasFileInfo.getTargetPath());
        }
        if (!nasFileInfo.getDownloadDestPath().equals("")) {
            values.put("to_path", nasFileInfo.getDownloadDestPath());
        }
        values.put("content_type", nasFileInfo.getType());
        dbHelper.insert(values);
    }

    /**
     * Writes the NAS size (only when positive), the NAS time and the local modify time to matching
     * rows in the offline, synced-view and transfer tables. It never inserts, so tables without a
     * row are unchanged. nasFileInfo must be non-null.
     */
    public void updateTableTimeAndSize(Context context, QCL_Server currentServer, QCL_FileItem nasFileInfo, String localLastModifyTime) {
        ContentValues updateData = new ContentValues();
        if (SyncUtils.isStringNotEmpty(nasFileInfo.getSize()) && Long.parseLong(nasFileInfo.getSize()) > 0){
            updateData.put("file_size", nasFileInfo.getSize());
        }
        if (SyncUtils.isStringNotEmpty(nasFileInfo.getTime()))
            updateData.put("modify_time", nasFileInfo.getTime());
        if (SyncUtils.isStringNotEmpty(localLastModifyTime))
            updateData.put("local_file_last_modify_time", localLastModifyTime);
        QCL_OfflineFileInfoDatabaseManager offlineFileInfoDatabaseManager = new QCL_OfflineFileInfoDatabaseManager(context);
        offlineFileInfoDatabaseManager.update(updateData, currentServer.getNASUid(), currentServer.getNasUserId(), nasFileInfo.getTargetPath(), nasFileInfo.getName(), true);
        QCL_SyncedViewDatabaseManager syncedViewDatabaseManager = new QCL_SyncedViewDatabaseManager(context);
        syncedViewDatabaseManager.update(updateData, currentServer.getNASUid(), currentServer.getNasUserId(), nasFileInfo.getTargetPath(), nasFileInfo.getName(), true);
        QCL_QsyncTransferDatabaseManager qsyncTransferDatabaseManager = new QCL_QsyncTransferDatabaseManager(context);
        qsyncTransferDatabaseManager.update(updateData, currentServer.getNASUid(), currentServer.getNasUserId(), nasFileInfo.getTargetPath(), nasFileInfo.getName(), true);
    }

    /**
     * Writes size, times, extension, path and name to one table chosen by recordFlag. The offline
     * and synced-view tables fall back to an insert when the update touches no row; the transfer
     * table does not, and an unknown flag changes nothing. Returns early on a null item, a null
     * server or an empty server unique id.
     */
    protected void updateTableTimeAndSize(Context context, int recordFlag, QCL_Server currentServer, QCL_FileItem nasFileInfo, String localLastModifyTime, TransferTaskParam.SyncType syncType, TransferStatusDefineValue.TypeCode action) {
        if(nasFileInfo == null){
            DebugLog.log("updateTableTime, file item is null");
            return;
        }
        if(currentServer== null || !SyncUtils.isStringNotEmpty(currentServer.getUniqueID())){
            DebugLog.log("server or uniqueId is empty");
            return;
        }

        ContentValues updateData = new ContentValues();
        if (SyncUtils.isStringNotEmpty(nasFileInfo.getSize()) && Long.parseLong(nasFileInfo.getSize()) > 0){
            updateData.put("file_size", nasFileInfo.getSize());
        }
        if (SyncUtils.isStringNotEmpty(nasFileInfo.getTime()))
            updateData.put("modify_time", nasFileInfo.getTime());
        if (SyncUtils.isStringNotEmpty(localLastModifyTime))
            updateData.put("local_file_last_modify_time", localLastModifyTime);
        if (SyncUtils.isStringNotEmpty(nasFileInfo.getExtention()))
            updateData.put("extension", nasFileInfo.getExtention());
        if (SyncUtils.isStringNotEmpty(nasFileInfo.getTargetPath()))
            updateData.put("from_path", nasFileInfo.getTargetPath());
        // file_name is always written, even when empty, unlike the other columns, which are only
        // set when non-empty.
        updateData.put("file_name", nasFileInfo.getName());
        switch (recordFlag) {
            case TransferTaskDatabaseManager.DATABASE_TYPE_TRANSFER_STATUS: {
                QCL_QsyncTransferDatabaseManager qsyncTransferDatabaseManager = new QCL_QsyncTransferDatabaseManager(context);
                qsyncTransferDatabaseManager.update(updateData, currentServer.getNASUid(), currentServer.getNasUserId(), nasFileInfo.getTargetPath(), nasFileInfo.getName(), true);
                break;
            }
            case TransferTaskDatabaseManager.DATABASE_TYPE_OFFLINE_FILE_INFO: {
                QCL_OfflineFileInfoDatabaseManager offlineFileInfoDatabaseManager = new QCL_OfflineFileInfoDatabaseManager(context);
                // Zero or fewer rows updated means there is no row yet, so a new one is inserted
                // with the default setOffline of 1.
                if (offlineFileInfoDatabaseManager.update(updateData, currentServer.getNASUid(), currentServer.getNasUserId(), nasFileInfo.getTargetPath(), nasFileInfo.getName(), true) <= 0) {
                    insertFileItemIntoDb(context, currentServer, nasFileInfo, syncType, action);
                }
                break;
            }
            case TransferTaskDatabaseManager.DATABASE_TYPE_SYNCED: {
                QCL_SyncedViewDatabaseManager syncedViewDatabaseManager = new QCL_SyncedViewDatabaseManager(context);
                if (syncedViewDatabaseManager.update(updateData, currentServer.getNASUid(), currentServer.getNasUserId(), nasFileInfo.getTargetPath(), nasFileInfo.getName(), true) <= 0) {
                    insertFileItemToSyncedView(context, currentServer, nasFileInfo, syncType);
                }
                break;
            }
        }
    }

    /**
     * Inserts or updates the synced-view row for an item. Existence is checked by server unique
     * id, NAS uid, user id, path and name. The update is keyed without the unique id.
     */
    protected void updateSyncedViewInfo(QCL_FileItem currentDBFileItem, QCL_Server currentServer) {
        QCL_SyncedViewDatabaseManager dbHelper = new QCL_SyncedViewDatabaseManager(mContext);
        boolean isExist = dbHelper.queryFileExist(currentServer.getUniqueID(), currentServer.getNASUid(), currentServer.getNasUserId(), currentDBFileItem.getTargetPath(), currentDBFileItem.getName());
        ContentValues updateData = new ContentValues();
        if (SyncUtils.isStringNotEmpty(currentDBFileItem.getTargetPath()))
            updateData.put("from_path", currentDBFileItem.getTargetPath());
        // The inserted row holds server identity, from_path, name, extension, size and times.
        // Local path, content type and insert time are written only on the update path.
        if (!isExist) {
            // Insert a minimal record into the synced view table
            updateData.put("server_unique_id", currentServer.getUniqueID());
            updateData.put("server_name", currentServer.getName());
            updateData.put("nas_uid", currentServer.getNASUid());
            updateData.put("NasUserUid", currentServer.getNasUserId());
            updateData.put("extension", currentDBFileItem.getExtention());
            updateData.put("file_name", currentDBFileItem.getName());
            if (SyncUtils.isStringNotEmpty(currentDBFileItem.getSize()))
                updateData.put("file_size", currentDBFileItem.getSize());
            if (SyncUtils.isStringNotEmpty(currentDBFileItem.getTime()))
                updateData.put("modify_time", currentDBFileItem.getTime());
            // The local modify time is written even when null or empty, unlike the size and time
            // just above it.
            updateData.put("local_file_last_modify_time", currentDBFileItem.getLocalLastModifyTime());
            dbHelper.insert(updateData);
        } else {
            if (SyncUtils.isStringNotEmpty(currentDBFileItem.getSize()))
                updateData.put("file_size", currentDBFileItem.getSize());
            if (SyncUtils.isStringNotEmpty(currentDBFileItem.getTime()))
                updateData.put("modify_time", currentDBFileItem.getTime());
            updateData.put("file_name", currentDBFileItem.getName());
            updateData.put("to_path", currentDBFileItem.getDownloadDestPath());
            updateData.put("content_type", currentDBFileItem.getType());
            updateData.put("insert_time", currentDBFileItem.getInsertTime());
            updateData.put("local_file_last_modify_time", currentDBFileItem.getLocalLastModifyTime());
            // The name in the key is the same value being written, so this update cannot rename a
            // row; renameSyncedView does that.
            dbHelper.update(updateData, currentServer.getNASUid(), currentServer.getNasUserId(), currentDBFileItem.getTargetPath(), currentDBFileItem.getName(), true);
        }
    }

    /**
     * Deletes the synced-view row for the path and name; a null server is logged and ignored.
     */
    public void removeSyncedViewInfo(String nasPath, String fileName, QCL_Server currentServer) {
        if (currentServer == null) {
            DebugLog.log("server is null");
            return;
        }
        QCL_SyncedViewDatabaseManager dbHelper = new QCL_SyncedViewDatabaseManager(mContext);
        dbHelper.delete(currentServer.getUniqueID(), currentServer.getNASUid(), currentServer.getNasUserId(), nasPath, fileName);
    }

    // Only for folder rename
    public void renameSyncedViewFolder(String parentPath, String fileOldName, String fileNewName, QCL_Server currentServer) {
        if (currentServer == null) {
            DebugLog.log("server is null");
            return;
        }
        // Builds the old and new folder paths by plain concatenation, so parentPath must already
        // end with a separator. For example, "/docs/" with "a" and "b" gives formatDir("/docs/a")
        // and formatDir("/docs/b").
        String fileOldPath = SyncUtils.formatDir(parentPath + fileOldName);
        String fileNewPath = SyncUtils.formatDir(parentPath + fileNewName);
        QCL_SyncedViewDatabaseManager localFilePathTableManager = new QCL_SyncedViewDatabaseManager(mContext);
        // A folder's own row is stored under its full path with an empty name, so this finds the
        // old folder's entry.
        Cursor cursor = localFilePathTableManager.query(currentServer.getNASUid(), currentServer.getNasUserId(), fileOldPath, "");
        try {
            if (cursor != null && cursor.getCount() > 0) {
                String localPath = CommonResource.getDownloadDestFolderPath(mContext, fileOldPath, currentServer, true);
                // Replaces the last path segment and its trailing slash with the new name. For
                // example, "/docs/a/" becomes "/docs/b/". quoteReplacement keeps any "$" or "\" in
                // the new name literal. A path without a trailing slash is left unchanged.
                String displayPath = fileOldPath.replaceFirst("([^\\/])+\\/$", Matcher.quoteReplacement(fileNewName + "/"));
                localFilePathTableManager.renameDirectory(
                        currentServer.getUniqueID(),
                        fileNewPath,
                        fileOldPath,
                        fileNewPath,
                        localPath,
                        displayPath,
                        QCL_OfflineFileInfoDatabaseManager.SyncType.OFFLINE_BROWSE
                );
            }
        } catch (Exception e) {
            DebugLog.log(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        localFilePathTableManager.close();
    }

    /**
     * Renames a single synced-view row by rewriting only file_name, and only when a row with the
     * old name exists.
     */
    public void renameSyncedView(String filePath, String fileOldName, String fileNewName, QCL_Server currentServer) {
        if (currentServer == null) {
            DebugLog.log("server is null");
            return;
        }
        QCL_SyncedViewDatabaseManager localFilePathTableManager = new QCL_SyncedViewDatabaseManager(mContext);
        Cursor cursor = localFilePathTableManager.query(currentServer.getNASUid(), currentServer.getNasUserId(), filePath, fileOldName);
        try {
            if (cursor != null && cursor.getCount() > 0) {
                ContentValues updateData = new ContentValues();
                updateData.put("file_name", fileNewName);
                localFilePathTableManager.update(updateData, currentServer.getNASUid(), currentServer.getNasUserId(), filePath, fileOldName, false);
            }
        } catch (Exception e) {
            DebugLog.log(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        localFilePathTableManager.close();
    }


    /**
     * Finds the local file through the offline row: a folder uses the download folder itself, and
     * a file uses the formatted folder plus the name. With no row, nothing is deleted.
     */
    private void deleteLocalActualFile(String targetPath, String name, QCL_Server currentServer, boolean isEventTriggered) {
        QCL_FileItem dbFileItem = getOfflineFileInfo(targetPath, name, currentServer);
        if (dbFileItem == null) {
            return;
        }
        String downloadDestPath = dbFileItem.getDownloadDestPath();
        boolean isFolder = CommonResource.isFolderType(dbFileItem.getType());
        String fileFullPath = isFolder ? downloadDestPath : SyncUtils.formatDir(downloadDestPath) + dbFileItem.getName();
        // Delete without triggering the file event
        SyncFileManager.getInstance(mContext).notTriggerEventDelete(fileFullPath, isFolder);
    }

    /**
     * Removes the item's rows from the offline, synced-view and transfer tables in turn, closing
     * each manager after use. The transfer delete is keyed without the server unique id.
     */
    public void deleteOfflineFileItemFromDB(QCL_Server currentServer, QCL_FileItem multiFileItem) {
        if (currentServer == null || multiFileItem == null) {
            return;
        }
        QCL_OfflineFileInfoDatabaseManager localFilePathTableManager = new QCL_OfflineFileInfoDatabaseManager(mContext);
        localFilePathTableManager.delete(currentServer.getUniqueID(), currentServer.getNASUid(), currentServer.getNasUserId(),
                multiFileItem.getTargetPath(), multiFileItem.getName());
        localFilePathTableManager.close();

        // Delete synced view info
        QCL_SyncedViewDatabaseManager syncedViewTableManager = new QCL_SyncedViewDatabaseManager(mContext);
        syncedViewTableManager.delete(currentServer.getUniqueID(), currentServer.getNASUid(), currentServer.getNasUserId(),
                multiFileItem.getTargetPath(), multiFileItem.getName());
        syncedViewTableManager.close();

        // Delete transfer task item
        QCL_QsyncTransferDatabaseManager qsyncTransferDatabaseManager = new QCL_QsyncTransferDatabaseManager(mContext);
        qsyncTransferDatabaseManager.delete(currentServer.getNASUid(), currentServer.getNasUserId(),
                multiFileItem.getTargetPath(), multiFileItem.getName());
        qsyncTransferDatabaseManager.close();
    }


    /**
     * Turns an offline-table row into an item. Missing columns default to "", and null name,
     * insert time, modify time and local modify time become "", and a null size becomes "0". Every
     * setter runs after all reads, so an exception (for example a null or non-numeric task_status)
     * is logged and a blank item is returned.
     */
    public static QCL_FileItem parseOfflineFileInfo(Cursor cursor) {
        QCL_FileItem oriFile = new QCL_FileItem();
        try {
            String serverUniqueId = "";
            if (cursor.getColumnIndex("server_unique_id") != -1) {
                serverUniqueId = cursor.getString(cursor.getColumnIndex("server_unique_id"));
            }

            String fileName = "";
            if (cursor.getColumnIndex("file_name") != -1) {
                fileName = cursor.getString(cursor.getColumnIndex("file_name"));
                if (fileName == null) fileName = "";
            }

            String extension = "";
            if (cursor.getColumnIndex("extension") != -1) {
                extension = cursor.getString(cursor.getColumnIndex("extension"));
            }

            String linkId = "";
            if (cursor.getColumnIndex("link_id") != -1) {
                linkId = cursor.getString(cursor.getColumnIndex("link_id"));
            }

            String fileSize = "";
            if (cursor.getColumnIndex("file_size") != -1) {
                fileSize = cursor.getString(cursor.getColumnIndex("file_size"));
                if (fileSize == null) fileSize = "0";
            }

            String fromPath = "";
            if (cursor.getColumnIndex("from_path") != -1) {
                fromPath = cursor.getString(cursor.getColumnIndex("from_path"));
            }

            String toPath = "";
            if (cursor.getColumnIndex("to_path") != -1) {
                toPath = cursor.getString(cursor.getColumnIndex("to_path"));
            }

            String displayPath = "";
            if (cursor.getColumnIndex("display_path") != -1) {
                displayPath = cursor.getString(cursor.getColumnIndex("display_path"));
            }

            String contentType = "";
            if (cursor.getColumnIndex("content_type") != -1) {
                contentType = cursor.getString(cursor.getColumnIndex("content_type"));
            }

            String insertTime = "";
            if (cursor.getColumnIndex("insert_time") != -1) {
                insertTime = cursor.getString(cursor.getColumnIndex("insert_time"));
                if (insertTime == null) insertTime = "";
            }

            String modifyTime = "";
            if (cursor.getColumnIndex("modify_time") != -1) {
                modifyTime = cursor.getString(cursor.getColumnIndex("modify_time"));
                if (modifyTime == null) modifyTime = "";
            }

            String localLastModifyTime = "";
            if (cursor.getColumnIndex("local_file_last_modify_time") != -1) {
                localLastModifyTime = cursor.getString(cursor.getColumnIndex("local_file_last_modify_time"));
                if (localLastModifyTime == null) localLastModifyTime = "";
            }

            String completeTime = "";
            if (cursor.getColumnIndex("complete_time") != -1) {
                completeTime = cursor.getString(cursor.getColumnIndex("complete_time"));
            }

            int transferStatus = 0;
            if (cursor.getColumnIndex("task_status") != -1) {
                transferStatus = Integer.parseInt(cursor.getString(cursor.getColumnIndex("task_status")));
            }

            String actionTodo = "";
            if (cursor.getColumnIndex("task_todo") != -1) {
                actionTodo = cursor.getString(cursor.getColumnIndex("task_todo"));
            }

            oriFile.setServerUniqueId(serverUniqueId);
            oriFile.setName(fileName);
            oriFile.setExtention(extension);
            oriFile.setLinkID(linkId);
            oriFile.setSize(fileSize);
            // to_path fills the path, the original path and the download folder, while from_path
            // becomes the NAS target path together with the display path.
            oriFile.setPath(toPath);
            oriFile.setOriginalPath(toPath);
            oriFile.setTargetPathAndDisplayPath(fromPath, displayPath);
            oriFile.setDownloadDestPath(toPath);
            oriFile.setType(contentType);
            oriFile.setInsertTime(insertTime);
            oriFile.setTime(modifyTime);
            oriFile.setLocalLastModifyTime(localLastModifyTime);
            oriFile.setCompleteTime(completeTime);
            oriFile.setTransferStatus(transferStatus);
            oriFile.setActionTodo(actionTodo);
            // Marks the item as local, since it comes from the offline table rather than a NAS
            // listing.
            oriFile.setLocalFile(true);
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return oriFile;
    }


    /**
     * Turns a synced-view row into an item. Each field is set right after it is read, so an
     * exception leaves the earlier fields filled. Null name, size and times become "". from_path
     * fills both the path and the target path. No display path, status or pending action is read.
     */
    protected static final QCL_FileItem parseSyncedViewInfo(Cursor cursor) {
        QCL_FileItem oriFile = new QCL_FileItem();
        try {
            String tmp;
            tmp = "";
            if (cursor.getColumnIndex("file_name") != -1) {
                tmp = cursor.getString(cursor.getColumnIndex("file_name"));
                if (tmp == null) tmp = "";
            }
            oriFile.setName(tmp);

            tmp = "";
            if (cursor.getColumnIndex("extension") != -1) {
                tmp = cursor.getString(cursor.getColumnIndex("extension"));
            }
            oriFile.setExtention(tmp);


            tmp = "";
            if (cursor.getColumnIndex("file_size") != -1) {
                tmp = cursor.getString(cursor.getColumnIndex("file_size"));
                if (tmp == null) tmp = "";
            }
            oriFile.setSize(tmp);

            tmp = "";
            if (cursor.getColumnIndex("from_path") != -1) {
                tmp = cursor.getString(cursor.getColumnIndex("from_path"));
            }
            oriFile.setPath(tmp);
            oriFile.setTargetPath(tmp);

            tmp = "";
            if (cursor.getColumnIndex("to_path") != -1) {
                tmp = cursor.getString(cursor.getColumnIndex("to_path"));
            }
            oriFile.setDownloadDestPath(tmp);

            tmp = "";
            if (cursor.getColumnIndex("content_type") != -1) {
                tmp = cursor.getString(cursor.getColumnIndex("content_type"));
            }
            oriFile.setType(tmp);

            tmp = "";
            if (cursor.getColumnIndex("insert_time") != -1) {
                tmp = cursor.getString(cursor.getColumnIndex("insert_time"));
                if (tmp == null) tmp = "";
            }
            oriFile.setInsertTime(tmp);

            tmp = "";
            if (cursor.getColumnIndex("modify_time") != -1) {
                tmp = cursor.getString(cursor.getColumnIndex("modify_time"));
                if (tmp == null) tmp = "";
            }
            oriFile.setTime(tmp);

            tmp = "";
            if (cursor.getColumnIndex("local_file_last_modify_time") != -1) {
                tmp = cursor.getString(cursor.getColumnIndex("local_file_last_modify_time"));
                if (tmp == null) tmp = "";
            }
            oriFile.setLocalLastModifyTime(tmp);

            tmp = "";
            if (cursor.getColumnIndex("complete_time") != -1) {
                tmp = cursor.getString(cursor.getColumnIndex("complete_time"));
            }
            oriFile.setCompleteTime(tmp);

        } catch (Exception e) {
            DebugLog.log(e);
        }
        return oriFile;
    }

}
