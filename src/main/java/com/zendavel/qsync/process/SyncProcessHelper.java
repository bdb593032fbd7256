/*
 * Decides what a sync pass should do with one item by comparing up to four views of it: the
 * offline-file table row, the file actually on device storage, the server item fetched through
 * ListController, and the synced-view table row that records the last agreed state. syncProcess
 * gathers all four, turns which of them exist into a number from 0 to 7, and picks a
 * CompareDecision, using checkFile, checkItem and checkFolder to compare name, time, size or path.
 * The remaining methods keep the two tables and the device files in step once a decision is
 * carried out, by inserting, updating, renaming and deleting rows and by renaming or deleting the
 * local copy. Both tables are looked up by the server's NAS uid and user id plus the server-side
 * directory (target path) and name, and the two parse methods turn a cursor row back into a
 * QCL_FileItem.
 */
package com.zendavel.qsync.process;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import androidx.annotation.NonNull;

import com.zendavel.qsync.QsyncAnnotation;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.controller.ListController;
import com.zendavel.qsync.transferstatus.SyncFileManager;
import com.zendavel.qsync.transferstatus.SyncUtils;
import com.zendavel.qsync.transferstatus.TransferStatusDefineValue;
import com.zendavel.qsync.transferstatus.TransferTaskDatabaseManager;
import com.zendavel.qsync.transferstatus.TransferTaskParam;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.database.QCL_OfflineFileInfoDatabaseManager;
import com.lanmetro.common.library.database.QCL_SyncedViewDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.debugtools.DebugLog;

/**
 * Holds no state besides the context, so every method reads and writes the databases and device
 * files directly, and its outcome depends on what they hold at call time.
 */
public class SyncProcessHelper {
    /**
     * Presence codes for syncProcess: the server item adds 1, the synced-view row adds 2 and the
     * offline row adds 4, so the values 0 to 7 name each combination; for example an offline row
     * and a server item with no synced view give 4 + 1 = 5.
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
    private static final String ERROR_WRONG_ARGUMENTS = "Wrong arguments";
    /**
     * Created on the first getInstance call and then kept; the context given at that point is the
     * one all later callers share, and contexts passed to later getInstance calls are ignored.
     */
    private static SyncProcessHelper sInstance = null;
    /**
     * Used to open the database managers, build QCL_File paths and reach SyncFileManager; the
     * methods that take their own Context use that one for the database but still use this one for
     * SyncFileManager.
     */
    private Context mContext = null;

    public static SyncProcessHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SyncProcessHelper(context);
        }
        return sInstance;
    }

    /**
     * Public, so a caller may also build a separate helper bound to a different context than the
     * shared instance.
     */
    public SyncProcessHelper(Context context) {
        mContext = context;
    }

    /**
     * Convenience form for callers that do not need the fetched server item handed back.
     */
    @QsyncAnnotation.non_UiThread
    public SyncProcessDefineValue.CompareDecision syncProcess(QCL_FileItem inputFileItem, QCL_Session session) {
        return syncProcess(inputFileItem, session, null);
    }

    /**
     * Runs a server query, so it must not run on the UI thread. nasRetItem, when non-null and
     * non-empty, receives the server item in slot 0 so the caller can reuse it without a second
     * query. A null inputFileItem throws, and a null session returns NOT_THING before any lookup.
     * For RENAME and RENAME_LOCAL it also rewrites the original path and path of inputFileItem.
     */
    @QsyncAnnotation.non_UiThread
    public SyncProcessDefineValue.CompareDecision syncProcess(QCL_FileItem inputFileItem, QCL_Session session, QCL_FileItem[] nasRetItem) {
        if (inputFileItem == null) {
            throw new IllegalArgumentException(ERROR_WRONG_ARGUMENTS);
        }

        // NOT_THING is the value returned whenever no branch below picks something else.
        SyncProcessDefineValue.CompareDecision decision = SyncProcessDefineValue.CompareDecision.NOT_THING;
        if (session == null) {
            return decision;
        }

        QBW_CommandResultController resultController = new QBW_CommandResultController();

        // Null when the offline table has no row for this server directory and name, or when the
        // row is marked deleted.
        QCL_FileItem offlineFileItem = getOfflineFileInfo(inputFileItem.getTargetPath(), inputFileItem.getName(), session.getServer());
        // getLocalActualFileInfo overwrites name, size and times on the item it is given, so it
        // receives a new item built from the offline row; offlineFileItem itself has to keep the
        // table's values for the comparisons below.
        QCL_FileItem localFileItem = getLocalActualFileInfo(new QCL_FileItem(offlineFileItem));
        // One-slot out-parameter filled during the server query; the branches below test it
        // against 2 and 3.
        int[] resultCode = new int[1];
        QCL_FileItem nasFileItem = getNasFileInfo(inputFileItem, session, resultCode, resultController);
        if (nasRetItem != null && nasRetItem.length > 0) {
            nasRetItem[0] = nasFileItem;
        }
        // Last agreed state; unlike the offline lookup, this one does not filter rows by a deleted
        // flag.
        QCL_FileItem syncedViewFileItem = getSyncedViewInfo(inputFileItem.getTargetPath(), inputFileItem.getName(), session.getServer());

        // Without a session id no decision is taken, even though the lookups above have already
        // run.
        if (session == null || (session != null && (session.getSid() == null || session.getSid().isEmpty()))) {
            decision = SyncProcessDefineValue.CompareDecision.NOT_THING;
        } else {
            // Result code 2 is checked first, so a query that returned it never reaches the
            // presence count; only error code 81 from the controller turns it into
            // NAS_FILE_NON_EXIST.
            if (resultCode[0] == 2) {
                if (resultController.getErrorCode() == 81) {
                    decision = SyncProcessDefineValue.CompareDecision.NAS_FILE_NON_EXIST;
                } else {
                    decision = SyncProcessDefineValue.CompareDecision.NOT_THING;
                }
            } else if (offlineFileItem != null && localFileItem == null) {
                decision = SyncProcessDefineValue.CompareDecision.DOWNLOAD_FORCE;
            } else if (CommonResource.isFolderType(inputFileItem.getType()) && localFileItem != null && resultCode[0] == 3) {
                updateTableTimeAndSize(mContext, session.getServer(), nasFileItem, localFileItem.getLocalLastModifyTime());
                decision = SyncProcessDefineValue.CompareDecision.IDENTICAL;
            } else {
                // Presence sum: server item +1, synced-view row +2, offline row +4. Each sum from
                // 0 to 7 has a case below, so this branch always sets a decision.
                int value = 0;
                if (nasFileItem != null)
                    ++value;
                if (syncedViewFileItem != null)
                    value += 2;
                if (offlineFileItem != null)
                    value += 4;

                switch (value) {
                    case ACTION_STATUS_ALL_FILE_NOT_EXIST:
                        decision = SyncProcessDefineValue.CompareDecision.NOT_THING;
                        break;
                    case ACTION_STATUS_NAS_FILE_EXIST:
                        decision = SyncProcessDefineValue.CompareDecision.DOWNLOAD;
                        break;
                    case ACTION_STATUS_SYNCED_VIEW_EXIST:
                        decision = SyncProcessDefineValue.CompareDecision.DELETE_SYNCED_VIEW;
                        break;
                    case ACTION_STATUS_OFFLINE_FILE_EXIST:
                        decision = SyncProcessDefineValue.CompareDecision.UPLOAD;
                        break;
                    case ACTION_STATUS_OFFLINE_FILE_AND_SYNCED_VIEW_EXIST:
                        // Offline row and synced view but no server item: if the local copy
                        // differs from the last agreed state it is uploaded; otherwise nothing
                        // changed locally and the decision is DELETE_LOCAL_FILE.
                        if (checkFile(offlineFileItem, syncedViewFileItem) == SyncProcessDefineValue.CompareResult.NON_EQUAL)
                            decision = SyncProcessDefineValue.CompareDecision.UPLOAD;
                        else
                            decision = SyncProcessDefineValue.CompareDecision.DELETE_LOCAL_FILE;
                        break;
                    case ACTION_STATUS_SYNCED_VIEW_AND_NAS_FILE_EXIST:
                        // Synced view and server item but no offline row: a server item that
                        // differs from the agreed state is downloaded, and an unchanged one gets
                        // DELETE_NAS_FILE.
                        if (checkFile(syncedViewFileItem, nasFileItem) == SyncProcessDefineValue.CompareResult.NON_EQUAL)
                            decision = SyncProcessDefineValue.CompareDecision.DOWNLOAD;
                        else
                            decision = SyncProcessDefineValue.CompareDecision.DELETE_NAS_FILE;
                        break;
                    case ACTION_STATUS_OFFLINE_FILE_AND_NAS_FILE_EXIST:
                        // Offline row and server item with no synced view. Folders compare only
                        // the recorded server directory with the server item's path. Files compare
                        // name, time and size, and a difference becomes CONFLICT, since no
                        // synced-view row exists to show which side changed.
                        if (CommonResource.isFolderType(offlineFileItem.getType())) {
                            if (checkFolder(offlineFileItem, nasFileItem) == SyncProcessDefineValue.CompareResult.NON_EQUAL) {
                                decision = SyncProcessDefineValue.CompareDecision.UPLOAD;
                            } else {
                                decision = SyncProcessDefineValue.CompareDecision.NOT_THING;
                            }
                        } else {
                            if (checkFile(offlineFileItem, nasFileItem) == SyncProcessDefineValue.CompareResult.NON_EQUAL) {
                                decision = SyncProcessDefineValue.CompareDecision.CONFLICT;
                            } else {
                                decision = SyncProcessDefineValue.CompareDecision.UPDATE_SYNCED_VIEW;
                            }
                        }
                        break;
                    // All three exist. checkItem returns NON_EQUAL_NAME when time and size match
                    // but the names differ, which separates renames from content changes. The
                    // tests run in order and the first match wins. Example: offline and synced
                    // view both named a.txt, and the server item named b.txt with the same time
                    // and size, give EQUAL then NON_EQUAL_NAME, so the decision is RENAME_LOCAL
                    // from a.txt to b.txt.
                    case ACTION_STATUS_ALL_FILE_EXIST:
                        SyncProcessDefineValue.CompareResult offlineFileVsSyncedViewFileResult = checkItem(offlineFileItem, syncedViewFileItem);
                        SyncProcessDefineValue.CompareResult syncedViewVsNasFileResult = checkItem(syncedViewFileItem, nasFileItem);
                        SyncProcessDefineValue.CompareResult offlineFileVsNasFileResult = checkItem(offlineFileItem, nasFileItem);

                        if (offlineFileVsSyncedViewFileResult == SyncProcessDefineValue.CompareResult.EQUAL && syncedViewVsNasFileResult == SyncProcessDefineValue.CompareResult.NON_EQUAL_NAME) {
                            // Both paths sit in the local destination directory: the original path
                            // carries the current local name and the path carries the server's new
                            // name.
                            inputFileItem.setOriginalPath(SyncUtils.formatPath(offlineFileItem.getDownloadDestPath(), offlineFileItem.getName()));
                            inputFileItem.setPath(SyncUtils.formatPath(offlineFileItem.getDownloadDestPath(), nasFileItem.getName()));
                            decision = SyncProcessDefineValue.CompareDecision.RENAME_LOCAL;
                        } else if (offlineFileVsSyncedViewFileResult == SyncProcessDefineValue.CompareResult.NON_EQUAL_NAME && checkItem(syncedViewFileItem, nasFileItem) == SyncProcessDefineValue.CompareResult.EQUAL) {
                            inputFileItem.setOriginalPath(SyncUtils.formatPath(nasFileItem.getTargetPath(), nasFileItem.getName()));
                            inputFileItem.setPath(SyncUtils.formatPath(nasFileItem.getTargetPath(), offlineFileItem.getName()));
                            decision = SyncProcessDefineValue.CompareDecision.RENAME;
                        } else if (offlineFileVsSyncedViewFileResult == SyncProcessDefineValue.CompareResult.EQUAL && syncedViewVsNasFileResult == SyncProcessDefineValue.CompareResult.NON_EQUAL) {
                            decision = SyncProcessDefineValue.CompareDecision.DOWNLOAD_FORCE;
                        } else if (offlineFileVsSyncedViewFileResult == SyncProcessDefineValue.CompareResult.NON_EQUAL && syncedViewVsNasFileResult == SyncProcessDefineValue.CompareResult.EQUAL) {
                            decision = SyncProcessDefineValue.CompareDecision.UPLOAD;
                        } else if (offlineFileVsNasFileResult == SyncProcessDefineValue.CompareResult.EQUAL && syncedViewVsNasFileResult == SyncProcessDefineValue.CompareResult.NON_EQUAL) {
                            decision = SyncProcessDefineValue.CompareDecision.UPDATE_SYNCED_VIEW;
                        } else if (offlineFileVsNasFileResult == SyncProcessDefineValue.CompareResult.NON_EQUAL && syncedViewVsNasFileResult == SyncProcessDefineValue.CompareResult.NON_EQUAL && offlineFileVsSyncedViewFileResult == SyncProcessDefineValue.CompareResult.NON_EQUAL) {
                            decision = SyncProcessDefineValue.CompareDecision.CONFLICT;
                        } else {
                            if (localFileItem == null)
                                decision = SyncProcessDefineValue.CompareDecision.DOWNLOAD;
                            else
                                decision = SyncProcessDefineValue.CompareDecision.IDENTICAL;
                        }
                        break;
                }
            }
        }
        return decision;
    }

    /**
     * Compares an item with the on-disk copy found through its offline row: EQUAL when name, time
     * and size all match, NON_EQUAL otherwise, and CONFLICT when there is no offline row or no
     * file on the device.
     */
    @Deprecated
    public SyncProcessDefineValue.CompareResult compareInputFileWithLocalActualFile(QCL_FileItem inputFileItem, QCL_Server server) {
        if (inputFileItem == null) {
            throw new IllegalArgumentException();
        }

        QCL_FileItem retFileItem = getLocalActualFileInfo(inputFileItem.getTargetPath(), inputFileItem.getName(), server);

        if (retFileItem != null) {
            if (inputFileItem.getName().equals(retFileItem.getName()) && inputFileItem.getTime().equals(retFileItem.getTime()) && inputFileItem.getSize().equals(retFileItem.getSize())) {
                return SyncProcessDefineValue.CompareResult.EQUAL;
            } else {
                return SyncProcessDefineValue.CompareResult.NON_EQUAL;
            }
        } else {
            return SyncProcessDefineValue.CompareResult.CONFLICT;
        }
    }

    /**
     * Like checkFile, but reports NON_EQUAL_NAME when time and size match and only the name
     * differs; a null on either side counts as NON_EQUAL. Example: same time and size with names
     * a.txt and b.txt gives NON_EQUAL_NAME, while sizes 10 and 12 give NON_EQUAL whatever the
     * names.
     */
    private SyncProcessDefineValue.CompareResult checkItem(QCL_FileItem itemA, QCL_FileItem itemB) {
        if (itemA == null || itemB == null) {
            return SyncProcessDefineValue.CompareResult.NON_EQUAL;
        } else {
            if (itemA.getTime().equals(itemB.getTime()) && itemA.getSize().equals(itemB.getSize())) {
                if (itemA.getName().equals(itemB.getName())) {
                    return SyncProcessDefineValue.CompareResult.EQUAL;
                } else {
                    return SyncProcessDefineValue.CompareResult.NON_EQUAL_NAME;
                }
            } else {
                return SyncProcessDefineValue.CompareResult.NON_EQUAL;
            }
        }
    }

    /**
     * Strict comparison: name, server time and size must all be equal strings. A null item on
     * either side is NON_EQUAL, so a missing record never counts as matching.
     */
    public SyncProcessDefineValue.CompareResult checkFile(QCL_FileItem fileItem1, QCL_FileItem fileItem2) {
        if (fileItem1 == null || fileItem2 == null) {
            return SyncProcessDefineValue.CompareResult.NON_EQUAL;
        } else {
            if (fileItem1.getName().equals(fileItem2.getName()) && fileItem1.getTime().equals(fileItem2.getTime()) && fileItem1.getSize().equals(fileItem2.getSize())) {
                return SyncProcessDefineValue.CompareResult.EQUAL;
            } else {
                return SyncProcessDefineValue.CompareResult.NON_EQUAL;
            }
        }
    }

    /**
     * Compares folders by location only: the offline row's server directory against the server
     * item's path, each passed through SyncUtils.formatDir first. Names, times and sizes are
     * ignored.
     */
    public SyncProcessDefineValue.CompareResult checkFolder(QCL_FileItem LocalfileItem, QCL_FileItem NasfileItem) {
        if (LocalfileItem == null || NasfileItem == null) {
            return SyncProcessDefineValue.CompareResult.NON_EQUAL;
        } else {
            if (SyncUtils.formatDir(LocalfileItem.getTargetPath()).equals(SyncUtils.formatDir(NasfileItem.getPath()))) {
                return SyncProcessDefineValue.CompareResult.EQUAL;
            } else {
                return SyncProcessDefineValue.CompareResult.NON_EQUAL;
            }
        }
    }


    /**
     * Variant of checkFile that uses the local last modify time in place of the server time. A
     * missing local time on either item gives NON_EQUAL, so items never stamped from disk cannot
     * compare equal. It is static, so it needs no instance.
     */
    public static final SyncProcessDefineValue.CompareResult checkFileForLocal(QCL_FileItem fileItem1, QCL_FileItem fileItem2) {
        if (fileItem1 == null || fileItem2 == null || fileItem1.getLocalLastModifyTime() == null || fileItem2.getLocalLastModifyTime() == null) {
            return SyncProcessDefineValue.CompareResult.NON_EQUAL;
        } else {
            if (fileItem1.getName().equals(fileItem2.getName()) && fileItem1.getLocalLastModifyTime().equals(fileItem2.getLocalLastModifyTime()) && fileItem1.getSize().equals(fileItem2.getSize())) {
                return SyncProcessDefineValue.CompareResult.EQUAL;
            } else {
                return SyncProcessDefineValue.CompareResult.NON_EQUAL;
            }
        }
    }

    /**
     * Asks the server for one item's details through ListController; a null or empty remote
     * directory returns null without any request. commandResultCode needs at least one slot and is
     * passed along to ListController, and syncProcess reads slot 0 and the controller's error code
     * afterwards.
     */
    @QsyncAnnotation.non_UiThread
    public QCL_FileItem getNasFileInfo(boolean isFolder, @NonNull String remoteDir, @NonNull String fileName, QCL_Session session, @NonNull int[] commandResultCode, QBW_CommandResultController resultController) {
        QCL_FileItem nasFileItem = null;
        if (remoteDir == null || remoteDir.equals("")) {
            nasFileItem = null;
        } else {
            nasFileItem = ListController.getMediaFileMoreInfo(session, mContext, isFolder, remoteDir, fileName, true, null, commandResultCode, resultController);
        }
        return nasFileItem;
    }

    @QsyncAnnotation.non_UiThread
    public QCL_FileItem getNasFileInfo(QCL_FileItem fileItem, QCL_Session session, @NonNull int[] commandResultCode, QBW_CommandResultController resultController) {
        QCL_FileItem nasFileItem = null;
        if (fileItem == null) {
            nasFileItem = null;
        } else {
            String remoteDir = fileItem.getTargetPath();
            String fileName = fileItem.getName();
            boolean isFolder = CommonResource.isFolderType(fileItem.getType());
            nasFileItem = getNasFileInfo(isFolder, remoteDir, fileName, session, commandResultCode, resultController);
        }
        return nasFileItem;
    }

    /**
     * Returns the first matching offline row as an item. It returns null when no row matches, when
     * the row's mark_deleted column is non-zero, or when reading fails; a table without that
     * column counts every row as live. The server must be non-null, since its ids form the query.
     */
    public QCL_FileItem getOfflineFileInfo(String nasOriginalDir, String fileName, QCL_Server server) {
        QCL_FileItem fileItem = null;
        QCL_OfflineFileInfoDatabaseManager dbHandler = new QCL_OfflineFileInfoDatabaseManager(mContext);
        Cursor cursor = dbHandler.query(server.getNASUid(), server.getNasUserId(), nasOriginalDir, fileName);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int markDeleted = 0;
                    if (cursor.getColumnIndex("mark_deleted") != -1) {
                        markDeleted = cursor.getInt(cursor.getColumnIndex("mark_deleted"));
                    }
                    if (markDeleted == 0) {
                        fileItem = new QCL_FileItem();
                        fileItem = parseOfflineFileInfo(cursor);
                    }
                }
            } catch (Exception e) {
                DebugLog.log(e);
            } finally {
                // The cursor is closed in finally on every path, and the database handler is
                // closed after it even when the query returned no cursor.
                cursor.close();
            }
        }
        dbHandler.close();
        return fileItem;
    }

    /**
     * The same lookup against the synced-view table, taking the first matching row with no
     * deleted-flag check. It returns null when no row matches or the query yields no cursor.
     */
    public QCL_FileItem getSyncedViewInfo(String nasOriginalDir, String fileName, QCL_Server server) {
        QCL_FileItem fileItem = null;
        QCL_SyncedViewDatabaseManager dbHandler = new QCL_SyncedViewDatabaseManager(mContext);
        Cursor cursor = dbHandler.query(server.getNASUid(), server.getNasUserId(), nasOriginalDir, fileName);
        if (null != cursor) {
            try {
                if (cursor.moveToFirst()) {
                    fileItem = parseSyncedViewInfo(cursor);
                }
            } catch (Exception e) {
                DebugLog.log(e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        dbHandler.close();
        return fileItem;
    }

    /**
     * Resolves where the offline item lives on device storage. If something exists there, it
     * stamps the given item in place with the disk's name, size and modify time and returns that
     * same object. It returns null when the item, its destination path or the disk entry is
     * missing. For files the path is the destination directory run through SyncUtils.formatDir
     * with the name appended; for folders it is the destination path itself.
     */
    public QCL_FileItem getLocalActualFileInfo(QCL_FileItem offlineFileItem) {
        QCL_FileItem LocalfileItem = null;
        if (offlineFileItem == null) {
            LocalfileItem = null;
        } else {
            String destRemoteDir = offlineFileItem.getDownloadDestPath();
            if (destRemoteDir == null) {
                LocalfileItem = null;
            } else {
                if (!CommonResource.isFolderType(offlineFileItem.getType())) {
                    destRemoteDir = SyncUtils.formatDir(destRemoteDir);
                    destRemoteDir += offlineFileItem.getName();
                }
                QCL_File targetFile = new QCL_File(mContext, destRemoteDir);
                if (targetFile.exists()) {
                    if (targetFile.isDirectory()) {
                        // A directory on disk leaves the item with an empty name, and a file takes
                        // its name as found on disk.
                        offlineFileItem.setName("");
                    } else {
                        offlineFileItem.setName(targetFile.getName());
                    }
                    // The size is the disk length as a decimal string, the form the tables and the
                    // comparison methods use.
                    offlineFileItem.setSize(Long.toString(targetFile.length()));
                    // The server time is kept when present and filled from the disk only when
                    // empty, whereas the local modify time is always refreshed from the disk;
                    // checkFileForLocal compares that local time.
                    if (!SyncUtils.isStringNotEmpty(offlineFileItem.getTime())) {
                        offlineFileItem.setTime(String.valueOf(targetFile.lastModified()));
                    }
                    offlineFileItem.setLocalLastModifyTime(String.valueOf(targetFile.lastModified()));
                    LocalfileItem = offlineFileItem;
                } else {
                    LocalfileItem = null;
                }
            }
        }
        return LocalfileItem;
    }

    /**
     * Looks up the offline row first, then resolves it on disk; returns null when either step
     * finds nothing.
     */
    public QCL_FileItem getLocalActualFileInfo(String nasOriginalDir, String fileName, QCL_Server server) {
        QCL_FileItem offlineFileItem = getOfflineFileInfo(nasOriginalDir, fileName, server);
        return getLocalActualFileInfo(offlineFileItem);
    }

    /**
     * Overwrites an offline row matched by server directory and name. Size and time are written
     * only when non-empty, so blank values never erase stored ones.
     */
    @Deprecated
    public void updateOfflineFileInfo(QCL_FileItem fileItem, QCL_Server server) {
        ContentValues values = new ContentValues();
        values.put("server_unique_id", server.getUniqueID());
        values.put("server_name", server.getName());
        values.put("nas_uid", server.getNASUid());
        values.put("NasUserUid", server.getNasUserId());
        values.put("device_wiped", ((server.isDeviceWiped()) ? "1" : "0"));
        if (SyncUtils.isStringNotEmpty(fileItem.getSize()))
            values.put("file_size", fileItem.getSize());

        if (SyncUtils.isStringNotEmpty(fileItem.getTime()))
            values.put("modify_time", fileItem.getTime());

        values.put("file_name", fileItem.getName());
        values.put("from_path", fileItem.getTargetPath());
        values.put("to_path", fileItem.getDownloadDestPath());
        values.put("task_status", Integer.toString(fileItem.getTransferStatus()));
        values.put("content_type", fileItem.getType());
        values.put("insert_time", fileItem.getInsertTime());
        values.put("link_id", fileItem.getLinkID());
        QCL_OfflineFileInfoDatabaseManager dbHandler = new QCL_OfflineFileInfoDatabaseManager(mContext);
        dbHandler.update(values, server.getNASUid(), server.getNasUserId(), fileItem.getTargetPath(), fileItem.getName(), false);
    }

    /**
     * The device file is deleted before the row, because deleteLocalActualFile finds the file's
     * location by reading that same row; in the reverse order the file would be left behind.
     */
    public void removeOfflineFileInfo(QCL_FileItem fileItem, QCL_Server server, boolean isAllowTriggerDelEvent) {
        deleteLocalActualFile(fileItem.getTargetPath(), fileItem.getName(), server, isAllowTriggerDelEvent);
        QCL_OfflineFileInfoDatabaseManager dbHandler = new QCL_OfflineFileInfoDatabaseManager(mContext);
        dbHandler.delete(server.getUniqueID(), server.getNASUid(), server.getNasUserId(), fileItem.getTargetPath(), fileItem.getName());
    }

    /**
     * Same as above, except that the device copy is removed only when isRemoveLocalFile is true;
     * the row is deleted either way.
     */
    public void removeOfflineFileInfo(boolean isRemoveLocalFile, String nasFilePath, String fileName, QCL_Server server, boolean isAllowTriggerDelEvent) {
        if (isRemoveLocalFile) {
            deleteLocalActualFile(nasFilePath, fileName, server, isAllowTriggerDelEvent);
        }
        QCL_OfflineFileInfoDatabaseManager dbHandler = new QCL_OfflineFileInfoDatabaseManager(mContext);
        dbHandler.delete(server.getUniqueID(), server.getNASUid(), server.getNasUserId(), nasFilePath, fileName);
    }


    /**
     * Deletes the rows in both tables that point at the given local destination, treating it as a
     * folder or a single file by the item's type. It is synchronized, so calls on one instance do
     * not interleave the paired deletes. Only the offline-table count is returned.
     */
    public synchronized int removeFileInfoByLocal(QCL_FileItem fileItem, QCL_Server server) {
        final boolean isDirectory = CommonResource.isFolderType(fileItem.getType());
        String destRemoteDir = SyncUtils.formatDir(fileItem.getDownloadDestPath());
        QCL_OfflineFileInfoDatabaseManager dbHandler = new QCL_OfflineFileInfoDatabaseManager(mContext);
        int deleteAmount = dbHandler.deleteByLocalPath(isDirectory, server.getNASUid(), server.getNasUserId(), destRemoteDir, fileItem.getName());
        QCL_SyncedViewDatabaseManager dbHandler2 = new QCL_SyncedViewDatabaseManager(mContext);
        dbHandler2.deleteByLocalPath(isDirectory, server.getNASUid(), server.getNasUserId(), destRemoteDir, fileItem.getName());
        return deleteAmount;
    }

    /**
     * Writes only the transfer status and pending action into an existing offline row and returns
     * the update's row count, or 0 for a null item; it never inserts.
     */
    public int updateOfflineTableTransferStatus(Context context, QCL_Server server, QCL_FileItem fileItem) {
        if (fileItem == null) {
            DebugLog.log("updateOfflineTableTransferStatus, file item is null");
            return 0;
        }

        final ContentValues values = new ContentValues();

        QCL_OfflineFileInfoDatabaseManager dbHandler = new QCL_OfflineFileInfoDatabaseManager(context);

        values.put("task_status", fileItem.getTransferStatus());
        values.put("task_todo", fileItem.getActionTodo());
        return dbHandler.update(values, server.getNASUid(), server.getNasUserId(), fileItem.getTargetPath(), fileItem.getName(), false);
    }

    /**
     * Records a transfer in the offline table for FOLDER_SYNC and OFFLINE_BROWSE items only.
     * Folder sync items are skipped while folder sync is disabled, and also when the target path
     * is the fixed directory and the name is empty. Delete actions are never recorded.
     */
    public void insertFileItemIntoDb(Context context, QCL_Server server, QCL_FileItem fileItem, TransferTaskParam.SyncType syncType, TransferStatusDefineValue.TypeCode transferType) {
        if (fileItem == null) {
            return;
        }

        if (syncType != TransferTaskParam.SyncType.FOLDER_SYNC && syncType != TransferTaskParam.SyncType.OFFLINE_BROWSE) {
            DebugLog.log("Sync type is not available, value:" + syncType);
            return;
        }

        if (syncType == TransferTaskParam.SyncType.FOLDER_SYNC) {
            boolean isEnableFolderSync = SyncFileManager.getInstance(mContext).isEnableFolderSync();
            if (isEnableFolderSync) {
                if ("/home/.Qsync/Mobile/".equals(fileItem.getTargetPath()) && !SyncUtils.isStringNotEmpty(fileItem.getName())) {
                    return;
                }
            } else {
                return;
            }
        }

        final ContentValues values = new ContentValues();

        String taskTodo = fileItem.getActionTodo();

        if (String.valueOf(TransferStatusDefineValue.ActionTodo.DELETE).equals(taskTodo) || String.valueOf(TransferStatusDefineValue.ActionTodo.DELETE_AT_LOCAL).equals(taskTodo)) {
            // Delete actions are not recorded in the table
            return;
        } else if (String.valueOf(TransferStatusDefineValue.ActionTodo.RENAME).equals(taskTodo) || String.valueOf(TransferStatusDefineValue.ActionTodo.RENAME_AT_LOCAL).equals(taskTodo)) {
            // Rename actions keep the old path
            values.put("old_path", fileItem.getOriginalPath());
        }

        // Stored as the enum's ordinal, so reordering TransferTaskParam.SyncType would change how
        // existing rows read back.
        values.put("folder_sync_type", syncType.ordinal());

        QCL_OfflineFileInfoDatabaseManager dbHandler = new QCL_OfflineFileInfoDatabaseManager(context);

        boolean isExist = dbHandler.queryFileExist(server.getUniqueID(), server.getNASUid(), server.getNasUserId(), fileItem.getTargetPath(), fileItem.getName());
        // For an existing row only folder_sync_type and, for renames, old_path are written; size,
        // time and paths keep their stored values.
        if (isExist) {
            dbHandler.update(values, server.getNASUid(), server.getNasUserId(), fileItem.getTargetPath(), fileItem.getName(), true);
        } else {
            // A new row gets the full set of server and file columns.
            values.put("server_unique_id", server.getUniqueID());
            values.put("server_name", server.getName());
            values.put("nas_uid", server.getNASUid());
            values.put("NasUserUid", server.getNasUserId());
            values.put("device_wiped", ((server.isDeviceWiped()) ? "1" : "0"));
            if (SyncUtils.isStringNotEmpty(fileItem.getSize()))
                values.put("file_size", fileItem.getSize());
            else
                values.put("file_size", "0");

            if (SyncUtils.isStringNotEmpty(fileItem.getTime()))
                values.put("modify_time", fileItem.getTime());

            if (SyncUtils.isStringNotEmpty(fileItem.getLocalLastModifyTime()))
                values.put("local_file_last_modify_time", fileItem.getLocalLastModifyTime());

            values.put("file_name", fileItem.getName());
            values.put("extension", fileItem.getExtention());
            values.put("from_path", fileItem.getTargetPath());
            // insert_time is the current UTC time at recording, not a value taken from the item.
            values.put("insert_time", QCL_HelperUtil.getUTCDateTimeNow());
            values.put("complete_time", fileItem.getCompleteTime());

            if (!fileItem.getName().equals("")) {
                values.put("file_name", fileItem.getName());
            }

            values.put("extension", fileItem.getExtention());

            if (SyncUtils.isStringNotEmpty(fileItem.getTargetPath())) {
                values.put("from_path", fileItem.getTargetPath());
            }

            if (SyncUtils.isStringNotEmpty(fileItem.getDownloadDestPath())) {
                values.put("to_path", fileItem.getDownloadDestPath());
            }

            values.put("task_status", Integer.toString(fileItem.getTransferStatus()));

            if (SyncUtils.isStringNotEmpty(fileItem.getType())) {
                values.put("content_type", fileItem.getType());
            }

            values.put("link_id", fileItem.getLinkID());
            values.put("task_todo", fileItem.getActionTodo());

            if (transferType != null) {
                // Any transfer type other than TYPE_SYNC_DOWNLOAD is recorded as Upload, and a
                // null type leaves task_action unset.
                values.put("task_action", (transferType == TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD) ? "Download" : "Upload");
            }

            dbHandler.insert(values);
        }
    }

    /**
     * Adds a synced-view row only when none exists for the server directory and name; an existing
     * row is left untouched, and updates go through updateTableTimeAndSize or
     * updateSyncedViewInfo. Folder sync items pass the same enable and fixed-directory checks as
     * insertFileItemIntoDb, and no other sync type is rejected.
     */
    public void insertFileItemToSyncedView(Context context, QCL_Server server, QCL_FileItem fileItem, TransferTaskParam.SyncType syncType) {
        if (fileItem == null) {
            return;
        }

        if (syncType == TransferTaskParam.SyncType.FOLDER_SYNC) {
            boolean isEnableFolderSync = SyncFileManager.getInstance(mContext).isEnableFolderSync();
            if (isEnableFolderSync) {
                if ("/home/.Qsync/Mobile/".equals(fileItem.getTargetPath()) && !SyncUtils.isStringNotEmpty(fileItem.getName())) {
                    return;
                }
            } else {
                return;
            }
        }

        QCL_SyncedViewDatabaseManager dbHandler = new QCL_SyncedViewDatabaseManager(context);

        boolean isExist = dbHandler.queryFileExist(server.getUniqueID(), server.getNASUid(), server.getNasUserId(), fileItem.getTargetPath(), fileItem.getName());
        if (!isExist) {
            final ContentValues values = new ContentValues();

            values.put("folder_sync_type", syncType.ordinal());
            values.put("server_unique_id", server.getUniqueID());
            values.put("server_name", server.getName());
            values.put("nas_uid", server.getNASUid());
            values.put("NasUserUid", server.getNasUserId());
            if (SyncUtils.isStringNotEmpty(fileItem.getSize()))
                values.put("file_size", fileItem.getSize());
            else
                values.put("file_size", "0");

            if (SyncUtils.isStringNotEmpty(fileItem.getTime()))
                values.put("modify_time", fileItem.getTime());

            values.put("extension", fileItem.getExtention());

            values.put("from_path", fileItem.getTargetPath());

            values.put("insert_time", QCL_HelperUtil.getUTCDateTimeNow());

            if (fileItem.getName() != null) {
                values.put("file_name", fileItem.getName());
            } else {
                values.put("file_name", "");
            }

            values.put("extension", fileItem.getExtention());

            // The target and destination paths are dereferenced here, so both must be non-null for
            // a new row.
            if (!fileItem.getTargetPath().equals("")) {
                values.put("from_path", fileItem.getTargetPath());
            }

            if (!fileItem.getDownloadDestPath().equals("")) {
                values.put("to_path", fileItem.getDownloadDestPath());
            }

            values.put("content_type", fileItem.getType());

            dbHandler.insert(values);
        }
    }

    /**
     * Copies the server size and time plus the local modify time into both tables for an existing
     * item, writing only non-empty values; rows that do not exist are not created. syncProcess
     * calls it for a folder it finds in step.
     */
    public void updateTableTimeAndSize(Context context, QCL_Server server, QCL_FileItem fileItem, String LocalLastModifiedTime) {
        final ContentValues values = new ContentValues();

        if (SyncUtils.isStringNotEmpty(fileItem.getSize()))
            values.put("file_size", fileItem.getSize());

        if (SyncUtils.isStringNotEmpty(fileItem.getTime()))
            values.put("modify_time", fileItem.getTime());

        if (SyncUtils.isStringNotEmpty(LocalLastModifiedTime))
            values.put("local_file_last_modify_time", LocalLastModifiedTime);

        QCL_OfflineFileInfoDatabaseManager dbHandler = new QCL_OfflineFileInfoDatabaseManager(context);
        dbHandler.update(values, server.getNASUid(), server.getNasUserId(), fileItem.getTargetPath(), fileItem.getName(), true);

        QCL_SyncedViewDatabaseManager dbHandler2 = new QCL_SyncedViewDatabaseManager(context);
        dbHandler2.update(values, server.getNASUid(), server.getNasUserId(), fileItem.getTargetPath(), fileItem.getName(), true);
    }

    /**
     * Upserts time and size into one table chosen by mDatabaseType. The update runs first; if it
     * changed no row, the item goes to the matching insert method, whose own sync-type and
     * folder-sync checks can still skip it. Any other mDatabaseType does nothing. A null item, a
     * null server or an empty server unique id returns before the database is touched.
     */
    public void updateTableTimeAndSize(Context context, int mDatabaseType, QCL_Server server, QCL_FileItem fileItem, String LocalLastModifiedTime, TransferTaskParam.SyncType syncType, TransferStatusDefineValue.TypeCode transferType) {
        if (fileItem == null) {
            DebugLog.log("updateTableTime, file item is null");
            return;
        }

        if (server == null || !SyncUtils.isStringNotEmpty(server.getUniqueID())) {
            DebugLog.log("server or uniqueId is empty");
            return;
        }

        final ContentValues values = new ContentValues();

        int result = 0;

        if (SyncUtils.isStringNotEmpty(fileItem.getSize()))
            values.put("file_size", fileItem.getSize());

        if (SyncUtils.isStringNotEmpty(fileItem.getTime()))
            values.put("modify_time", fileItem.getTime());

        if (SyncUtils.isStringNotEmpty(LocalLastModifiedTime))
            values.put("local_file_last_modify_time", LocalLastModifiedTime);

        if (SyncUtils.isStringNotEmpty(fileItem.getExtention()))
            values.put("extension", fileItem.getExtention());

        if (SyncUtils.isStringNotEmpty(fileItem.getTargetPath()))
            values.put("from_path", fileItem.getTargetPath());

        values.put("file_name", fileItem.getName());

        switch (mDatabaseType) {
            // offline file database
            case TransferTaskDatabaseManager.DATABASE_TYPE_OFFLINE_FILE_INFO: {
                QCL_OfflineFileInfoDatabaseManager dbHandler = new QCL_OfflineFileInfoDatabaseManager(context);
                result = dbHandler.update(values, server.getNASUid(), server.getNasUserId(), fileItem.getTargetPath(), fileItem.getName(), true);
                // A result of 0 means no row matched the server directory and name, so the row is
                // created instead.
                if (result <= 0) {
                    insertFileItemIntoDb(context, server, fileItem, syncType, transferType);
                }
                break;
            }
            // synced view database
            case TransferTaskDatabaseManager.DATABASE_TYPE_SYNCED: {
                QCL_SyncedViewDatabaseManager dbHandler = new QCL_SyncedViewDatabaseManager(context);
                result = dbHandler.update(values, server.getNASUid(), server.getNasUserId(), fileItem.getTargetPath(), fileItem.getName(), true);
                if (result <= 0) {
                    insertFileItemToSyncedView(context, server, fileItem, syncType);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Chooses between insert and update by an existence query made before any values are prepared.
     */
    public void updateSyncedViewInfo(QCL_FileItem fileItem, QCL_Server server) {
        QCL_SyncedViewDatabaseManager dbHandler = new QCL_SyncedViewDatabaseManager(mContext);
        boolean isExist = dbHandler.queryFileExist(server.getUniqueID(), server.getNASUid(), server.getNasUserId(), fileItem.getTargetPath(), fileItem.getName());
        ContentValues values = new ContentValues();
        if (SyncUtils.isStringNotEmpty(fileItem.getTargetPath()))
            values.put("from_path", fileItem.getTargetPath());

        // A missing row is inserted with the server columns, from_path, extension, name, size and
        // time. Destination is written only when the row already exists.
        if (!isExist) {
            if (SyncUtils.isStringNotEmpty(fileItem.getSize()))
                values.put("file_size", fileItem.getSize());
            if (SyncUtils.isStringNotEmpty(fileItem.getTime()))
                values.put("modify_time", fileItem.getTime());
            values.put("file_name", fileItem.getName());
            values.put("server_unique_id", server.getUniqueID());
            values.put("server_name", server.getName());
            values.put("nas_uid", server.getNASUid());
            values.put("NasUserUid", server.getNasUserId());
            values.put("extension", fileItem.getExtention());
            dbHandler.insert(values);
        } else {
            if (SyncUtils.isStringNotEmpty(fileItem.getSize()))
                values.put("file_size", fileItem.getSize());

            if (SyncUtils.isStringNotEmpty(fileItem.getTime()))
                values.put("modify_time", fileItem.getTime());

            values.put("file_name", fileItem.getName());
            values.put("to_path", fileItem.getDownloadDestPath());
            values.put("content_type", fileItem.getType());
            values.put("insert_time", fileItem.getInsertTime());
            // The update uses the item's own directory and name to find the row, so it cannot
            // rename one; renameSyncedView does that.
            dbHandler.update(values, server.getNASUid(), server.getNasUserId(), fileItem.getTargetPath(), fileItem.getName(), true);
        }
    }

    /**
     * Deletes the synced-view row matching the item's server directory and name; the device file
     * is not touched.
     */
    public void removeSyncedViewInfo(QCL_FileItem fileItem, QCL_Server server) {
        QCL_SyncedViewDatabaseManager dbHandler = new QCL_SyncedViewDatabaseManager(mContext);
        dbHandler.delete(server.getUniqueID(), server.getNASUid(), server.getNasUserId(), fileItem.getTargetPath(), fileItem.getName());
    }

    /**
     * Same delete from separate path and name; a null server is logged and ignored instead of
     * failing.
     */
    public void removeSyncedViewInfo(String nasFilePath, String fileName, QCL_Server server) {
        if (server == null) {
            DebugLog.log("server is null");
            return;
        }

        QCL_SyncedViewDatabaseManager dbHandler = new QCL_SyncedViewDatabaseManager(mContext);
        dbHandler.delete(server.getUniqueID(), server.getNASUid(), server.getNasUserId(), nasFilePath, fileName);
    }

    /**
     * Renames both the device copy and the offline row of an item. The device path is the server's
     * offline destination folder, plus the row's server directory without its leading slash and
     * with a trailing slash, plus the row's name. Example: if that folder is /storage/q/ and the
     * directory is /Docs, then /storage/q/Docs/a.txt becomes /storage/q/Docs/b.txt. The row's
     * file_name is updated whenever the row exists, whether or not the device file was found.
     */
    public void renameOfflineFile(String nasFilePath, String oldFileName, String newFileName, QCL_Server server) {
        if (server == null) {
            DebugLog.log("server is null");
            return;
        }

        QCL_OfflineFileInfoDatabaseManager dbHandler = new QCL_OfflineFileInfoDatabaseManager(mContext);
        Cursor cursor = dbHandler.query(server.getNASUid(), server.getNasUserId(), nasFilePath, oldFileName);
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        QCL_FileItem offlineFileInfo = parseOfflineFileInfo(cursor);
                        if (offlineFileInfo != null) {
                            String osFileDir = CommonResource.getOfflineFileDestFolder(mContext, server);
                            if (osFileDir != null && !osFileDir.equals("")) {
                                String destPath = offlineFileInfo.getTargetPath();
                                if (destPath.startsWith("/")) {
                                    destPath = destPath.substring(1);
                                }
                                osFileDir += destPath;
                                if (!osFileDir.endsWith("/")) {
                                    osFileDir += "/";
                                }
                            }
                            String osFilePath = osFileDir + offlineFileInfo.getName();

                            QCL_File oldFile = new QCL_File(mContext, osFilePath);
                            if (oldFile.exists()) {
                                QCL_File newFile = new QCL_File(mContext, osFileDir + newFileName);
                                oldFile.renameTo(newFile);
                            }
                        }
                    }

                    ContentValues values = new ContentValues();
                    values.put("file_name", newFileName);
                    dbHandler.update(values, server.getNASUid(), server.getNasUserId(), nasFilePath, oldFileName, false);
                }
            } catch (Exception e) {
                DebugLog.log(e);
            } finally {
                cursor.close();
            }
        }
        dbHandler.close();
    }

    /**
     * Changes only file_name in the synced-view row; the count check confirms the row exists
     * before the update is issued.
     */
    public void renameSyncedView(String nasFilePath, String oldFileName, String newFileName, QCL_Server server) {
        if (server == null) {
            DebugLog.log("server is null");
            return;
        }

        QCL_SyncedViewDatabaseManager dbHandler = new QCL_SyncedViewDatabaseManager(mContext);
        Cursor cursor = dbHandler.query(server.getNASUid(), server.getNasUserId(), nasFilePath, oldFileName);
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    ContentValues values = new ContentValues();
                    values.put("file_name", newFileName);
                    dbHandler.update(values, server.getNASUid(), server.getNasUserId(), nasFilePath, oldFileName, false);
                }
            } catch (Exception e) {
                DebugLog.log(e);
            } finally {
                cursor.close();
            }
        }
        dbHandler.close();
    }

    /**
     * Finds the device copy through the offline row, so it must run while that row still exists,
     * and it does nothing without one. When isAllowTriggerEvent is false the path is registered
     * with SyncFileManager.notTriggerEventDelete before the delete, so the registration is in
     * place by the time the file disappears.
     */
    private void deleteLocalActualFile(String nasOriginalDir, String fileName, QCL_Server server, boolean isAllowTriggerEvent) {
        QCL_FileItem offlineFileItem = getOfflineFileInfo(nasOriginalDir, fileName, server);
        if (offlineFileItem != null) {
            String destRemoteDir = offlineFileItem.getDownloadDestPath();
            boolean isFolder = CommonResource.isFolderType(offlineFileItem.getType());
            if (!isFolder) {
                destRemoteDir = SyncUtils.formatDir(destRemoteDir);
                destRemoteDir += offlineFileItem.getName();
            }

            if (!isAllowTriggerEvent) {
                SyncFileManager.getInstance(mContext).notTriggerEventDelete(destRemoteDir, isFolder);
            }

            QCL_File targetFile = new QCL_File(mContext, destRemoteDir);
            if (targetFile.exists()) {
                targetFile.delete();
            }
        }
    }

    /**
     * Builds an item from the current cursor row. Each column is read only if present, so a
     * missing column keeps its default. Null names and times become empty strings, and a null size
     * becomes 0. Path, original path and download destination all hold the local to_path, while
     * target path holds the server from_path.
     */
    public static QCL_FileItem parseOfflineFileInfo(Cursor cursor) {
        QCL_FileItem fileItemInfo = new QCL_FileItem();

        try {
            String serverUniqueID = "";
            String fileName = "";
            String fileExtension = "";
            String linkID = "";
            String fileSize = "";
            String fromPath = "";
            String toPath = "";
            String fileType = "";
            String insertTime = "";
            String modifyTime = "";
            String localLastModifyTime = "";
            String completeTime = "";
            int taskStatus = 0;
            String taskTodo = "";

            if (cursor.getColumnIndex("server_unique_id") != -1) {
                serverUniqueID = cursor.getString(cursor.getColumnIndex("server_unique_id"));
            }

            if (cursor.getColumnIndex("file_name") != -1) {
                fileName = cursor.getString(cursor.getColumnIndex("file_name"));
                if (fileName == null) {
                    fileName = "";
                }
            }

            if (cursor.getColumnIndex("extension") != -1) {
                fileExtension = cursor.getString(cursor.getColumnIndex("extension"));
            }

            if (cursor.getColumnIndex("link_id") != -1) {
                linkID = cursor.getString(cursor.getColumnIndex("link_id"));
            }

            if (cursor.getColumnIndex("file_size") != -1) {
                fileSize = cursor.getString(cursor.getColumnIndex("file_size"));
                if (fileSize == null) {
                    fileSize = "0";
                }
            }

            if (cursor.getColumnIndex("from_path") != -1) {
                fromPath = cursor.getString(cursor.getColumnIndex("from_path"));
            }

            if (cursor.getColumnIndex("to_path") != -1) {
                toPath = cursor.getString(cursor.getColumnIndex("to_path"));
            }

            if (cursor.getColumnIndex("content_type") != -1) {
                fileType = cursor.getString(cursor.getColumnIndex("content_type"));
            }

            if (cursor.getColumnIndex("insert_time") != -1) {
                insertTime = cursor.getString(cursor.getColumnIndex("insert_time"));
                if (insertTime == null) {
                    insertTime = "";
                }
            }

            if (cursor.getColumnIndex("modify_time") != -1) {
                modifyTime = cursor.getString(cursor.getColumnIndex("modify_time"));
                if (modifyTime == null) {
                    modifyTime = "";
                }
            }

            if (cursor.getColumnIndex("local_file_last_modify_time") != -1) {
                localLastModifyTime = cursor.getString(cursor.getColumnIndex("local_file_last_modify_time"));
                if (localLastModifyTime == null) {
                    localLastModifyTime = "";
                }
            }

            if (cursor.getColumnIndex("complete_time") != -1) {
                completeTime = cursor.getString(cursor.getColumnIndex("complete_time"));
            }

            if (cursor.getColumnIndex("task_status") != -1) {
                // A null or non-numeric task_status throws here, and the catch then returns the
                // item with none of the setters below applied.
                taskStatus = Integer.parseInt(cursor.getString(cursor.getColumnIndex("task_status")));
            }

            if (cursor.getColumnIndex("task_todo") != -1) {
                taskTodo = cursor.getString(cursor.getColumnIndex("task_todo"));
            }

            fileItemInfo.setServerUniqueId(serverUniqueID);
            fileItemInfo.setName(fileName);
            fileItemInfo.setExtention(fileExtension);
            fileItemInfo.setLinkID(linkID);
            fileItemInfo.setSize(fileSize);
            fileItemInfo.setPath(toPath);
            fileItemInfo.setOriginalPath(toPath);
            fileItemInfo.setTargetPath(fromPath);
            fileItemInfo.setDownloadDestPath(toPath);
            fileItemInfo.setType(fileType);
            fileItemInfo.setInsertTime(insertTime);
            fileItemInfo.setTime(modifyTime);
            fileItemInfo.setLocalLastModifyTime(localLastModifyTime);
            fileItemInfo.setCompleteTime(completeTime);
            fileItemInfo.setTransferStatus(taskStatus);
            fileItemInfo.setActionTodo(taskTodo);
            fileItemInfo.setLocalFile(true);

        } catch (Exception e) {
            // On any read failure the blank item is still returned rather than null, so
            // getOfflineFileInfo reports the row as present.
            DebugLog.log(e);
        }
        return fileItemInfo;
    }

    /**
     * Synced-view counterpart of parseOfflineFileInfo with the same optional-column rule. It
     * differs in three ways: a null size becomes an empty string rather than 0, path and target
     * path both hold from_path, and server id, link id, status and pending action are not read.
     */
    public static final QCL_FileItem parseSyncedViewInfo(Cursor cursor) {
        QCL_FileItem syncedViewInfo = new QCL_FileItem();
        try {
            String filename = "";
            String extension = "";
            String fileSize = "";
            String fromPath = "";
            String toPath = "";
            String fileType = "";
            String insertTime = "";
            String modifyTime = "";
            String localLastModifyTime = "";
            String completeTime = "";

            if (cursor.getColumnIndex("file_name") != -1) {
                filename = cursor.getString(cursor.getColumnIndex("file_name"));
                if (filename == null) {
                    filename = "";
                }
            }

            if (cursor.getColumnIndex("extension") != -1) {
                extension = cursor.getString(cursor.getColumnIndex("extension"));
            }

            if (cursor.getColumnIndex("file_size") != -1) {
                fileSize = cursor.getString(cursor.getColumnIndex("file_size"));
                if (fileSize == null) {
                    fileSize = "";
                }
            }

            if (cursor.getColumnIndex("from_path") != -1) {
                fromPath = cursor.getString(cursor.getColumnIndex("from_path"));
            }

            if (cursor.getColumnIndex("to_path") != -1) {
                toPath = cursor.getString(cursor.getColumnIndex("to_path"));
            }

            if (cursor.getColumnIndex("content_type") != -1) {
                fileType = cursor.getString(cursor.getColumnIndex("content_type"));
            }

            if (cursor.getColumnIndex("insert_time") != -1) {
                insertTime = cursor.getString(cursor.getColumnIndex("insert_time"));
                if (insertTime == null) {
                    insertTime = "";
                }
            }

            if (cursor.getColumnIndex("modify_time") != -1) {
                modifyTime = cursor.getString(cursor.getColumnIndex("modify_time"));
                if (modifyTime == null) {
                    modifyTime = "";
                }
            }

            if (cursor.getColumnIndex("local_file_last_modify_time") != -1) {
                localLastModifyTime = cursor.getString(cursor.getColumnIndex("local_file_last_modify_time"));
                if (localLastModifyTime == null) {
                    localLastModifyTime = "";
                }
            }

            if (cursor.getColumnIndex("complete_time") != -1) {
                completeTime = cursor.getString(cursor.getColumnIndex("complete_time"));
            }

            syncedViewInfo.setName(filename);
            syncedViewInfo.setExtention(extension);
            syncedViewInfo.setSize(fileSize);
            syncedViewInfo.setPath(fromPath);
            syncedViewInfo.setTargetPath(fromPath);
            syncedViewInfo.setDownloadDestPath(toPath);
            syncedViewInfo.setType(fileType);
            syncedViewInfo.setInsertTime(insertTime);
            syncedViewInfo.setTime(modifyTime);
            syncedViewInfo.setLocalLastModifyTime(localLastModifyTime);
            syncedViewInfo.setCompleteTime(completeTime);
        } catch (Exception e) {
            // On any read failure the blank item is still returned rather than null, so
            // getSyncedViewInfo reports the row as present.
            DebugLog.log(e);
        }
        return syncedViewInfo;
    }
}
