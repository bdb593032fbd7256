/*
 * Keeps a local SQLite log of sync events in the qsynclog table, one row per entry with log_id,
 * user, paths, action, NAS identifiers and sync type. Writers pass a batch of ContentValues to
 * insertQsyncLog, which updates matching rows, inserts the rest and retries failed inserts. For
 * folder-sync entries with a negative log_id it also prunes older rows of the same path and clears
 * mark_deleted in OfflineFileInfoTable. Readers page through rows with getLastQsyncLogdbId and
 * getQsyncLog, and the delete methods remove rows by log id, NAS ids, path, server id or sync
 * type. Writes run under the inherited mDatabaseLock, and most methods close the helper when done,
 * except getQsyncLog, whose cursor stays open for the caller.
 */
package com.lanmetro.common.library.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;

public class QCL_QsyncLogDatabaseManager extends QCL_SQLiteDatabaseManager {

    /**
     * Schema version handed to the base manager together with the database name from
     * getDefaultDatabaseName.
     */
    private static final int DATABASEVERSION = 4;

    public QCL_QsyncLogDatabaseManager(Context context) {
        super(context, getDefaultDatabaseName(context), null, DATABASEVERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        synchronized (mDatabaseLock) {
            // Columns are created in this order, so the trailing markers are their 0-based
            // positions in a SELECT * cursor; is_folder becomes 0 when an insert omits it.
            db.execSQL("CREATE TABLE if not exists qsynclog (_id INTEGER primary key autoincrement, " +//0
                    "log_id INTEGER, " +//1
                    "user text, " +//2
                    "old_filepath text, " +//3
                    "filepath text, " +//4
                    "file_local_path text, " +//5
                    "display_path text, " +//6
                    "file_size text, " +//7
                    "action INTEGER, " +//8
                    "is_folder INTEGER DEFAULT 0, " +//9
                    "device text, " +//10
                    "nas_uid text, " +//11
                    "NasUserUid text, " +//12
                    "server_uid text, " +//13
                    "sync_type INTEGER" +//14
                    ");");
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        synchronized (mDatabaseLock) {
            // Same statement as onCreate; running it on every open re-creates the table if an
            // existing database file lacks it, and does nothing otherwise because of "if not
            // exists".
            db.execSQL("CREATE TABLE if not exists qsynclog (_id INTEGER primary key autoincrement, " +//0
                    "log_id INTEGER, " +//1
                    "user text, " +//2
                    "old_filepath text, " +//3
                    "filepath text, " +//4
                    "file_local_path text, " +//5
                    "display_path text, " +//6
                    "file_size text, " +//7
                    "action INTEGER, " +//8
                    "is_folder INTEGER DEFAULT 0, " +//9
                    "device text, " +//10
                    "nas_uid text, " +//11
                    "NasUserUid text, " +//12
                    "server_uid text, " +//13
                    "sync_type INTEGER" +//14
                    ");");
        }
    }

    @Override
    public synchronized void close()
    {
        super.close();
    }

    public void initDatabase() {
        // Opening the database forces the file and table to be created through onCreate/onOpen;
        // the handle itself is unused and closed straight away.
        SQLiteDatabase db = getReadableDatabase();
        close();
    }
    public void insertQsyncLog(String type, ArrayList<ContentValues> qsyncDailyLogList){
        if(qsyncDailyLogList == null)
            return;
        // A batch of more than one item runs inside one transaction; a single item is written in
        // autocommit mode.
        int loop = qsyncDailyLogList.size();
        ArrayList<ContentValues> retryInsertItem = new ArrayList<>();
        synchronized (mDatabaseLock) {
            SQLiteDatabase db = getWritableDatabase();
            boolean transationMode = false;
            try {
                if (loop > 1) {
                    db.beginTransaction();
                    transationMode = true;
                }


                for (ContentValues contentValues : qsyncDailyLogList) {
                    // Unboxing getAsLong/getAsInteger throws if a key is missing; the outer catch
                    // then stops the batch, and in transaction mode the work so far is rolled back
                    // because setTransactionSuccessful is never reached.
                    long log_id = contentValues.getAsLong("log_id");
                    String user = contentValues.getAsString("user");
                    String old_filepath = contentValues.getAsString("old_filepath");
                    String filepath = contentValues.getAsString("filepath");
                    String file_local_path = contentValues.getAsString("file_local_path");
                    String display_path = contentValues.getAsString("display_path");
                    int action = contentValues.getAsInteger("action");
                    int is_folder = contentValues.getAsInteger("is_folder");
                    String device = contentValues.getAsString("device");
                    String nas_uid = contentValues.getAsString("nas_uid");
                    String NasUserUid = contentValues.getAsString("NasUserUid");
                    String server_uid = contentValues.getAsString("server_uid");
                    int sync_type = contentValues.getAsInteger("sync_type");
                    // Ten match values in the same order as the placeholders below;
                    // file_local_path, file_size, server_uid and sync_type take no part in the
                    // match.
                    String[] keyvalue = new String[]{String.valueOf(log_id), user, old_filepath,filepath, display_path, String.valueOf(action), String.valueOf(is_folder), device, nas_uid,NasUserUid};
                    // A row equal on all ten fields is overwritten with the full values, so
                    // sending the same entry twice keeps one row instead of adding a second; only
                    // when nothing matches is an insert attempted.
                    int updateCount = db.updateWithOnConflict("qsynclog", contentValues,
                            "log_id=? and user=? and old_filepath=? and filepath=? and display_path=? and action=? and is_folder=? and device=? and nas_uid=? and NasUserUid=?",
                            keyvalue, SQLiteDatabase.CONFLICT_REPLACE);
                    if (updateCount <= 0) {
                        // insertWithOnConflict returns the new row id, or -1 when the insert
                        // fails; any result of 0 or less sends the item to the retry list below.
                        long result = db.insertWithOnConflict("qsynclog", null, contentValues, SQLiteDatabase.CONFLICT_ABORT);
                        DebugLog.log(String.format("[SYNC] - %s, from:%s, Rlt:%s, logId:%s, fP:%s, fLP:%s, act:%d, isF:%d, typ:%s, sUid:%s", "insertQsyncLog", type, result, log_id, filepath, file_local_path, action, is_folder, sync_type, server_uid));
                        if (result > 0) {
                            // mLastInsertItem starts null, so the first insert compares against -1
                            // and is always stored.
                            final int lastInsertItem = (mLastInsertItem == null) ? -1 : mLastInsertItem.getAsInteger("_id");
                            // When the new id differs, the inserted values plus their _id are
                            // remembered; when it equals the remembered id, a copy of the
                            // remembered values without _id is inserted as another row and
                            // mLastInsertItem is left unchanged.
                            if (lastInsertItem != result) {
                                mLastInsertItem = new ContentValues(contentValues);
                                mLastInsertItem.put("_id",result);
                            } else {
                                // Same row id as the previous insert: insert the previous item again as a new row
                                ContentValues item = new ContentValues(mLastInsertItem);
                                item.remove("_id");
                                long reInsert = db.insert("qsynclog", null, item);
                                DebugLog.log(String.format("[SYNC] - %s, from:%s, Rlt:%s, logId:%s, fP:%s, fLP:%s, act:%d, isF:%d, typ:%s, sUid:%s", "re.insertQsyncLog", type, reInsert, log_id, filepath, file_local_path, action, is_folder, sync_type, server_uid));
                            }
                        }
                        if (result <= 0) {
                            retryInsertItem.add(contentValues);
                        }
                        // Only entries with a negative log_id whose sync_type equals the
                        // FOLDER_SYNC ordinal trigger the cleanup below.
                        if (log_id < 0) {
                            if(sync_type == QCL_OfflineFileInfoDatabaseManager.SyncType.FOLDER_SYNC.ordinal()) {
                                String unMarkIds = "";
                                // A non-empty file_local_path selects rows by that column;
                                // otherwise rows are matched by filepath.
                                final boolean bCloudFile = (file_local_path != null && !file_local_path.isEmpty());
                                String fieldName = (bCloudFile) ? "file_local_path" : "filepath";
                                String field = (bCloudFile) ? file_local_path : filepath;
                                Cursor c = null;
                                try {
                                    String cmd = String.format(
                                            "SELECT %s, %s, %s, %s FROM %s WHERE %s = ? ORDER BY _id DESC",
                                            "_id",
                                            "log_id",
                                            "file_local_path",
                                            "action",
                                            "qsynclog",
                                            fieldName);
                                    c = db.rawQuery(cmd, new String[]{String.valueOf(field)});
                                    // Nothing is changed unless at least two rows share the path;
                                    // the cursor's first row is the newest by _id.
                                    if (c != null && (c.getCount() > 1) && c.moveToFirst()) {
                                        int actionIndex = c.getInt(c.getColumnIndex("action"));
                                        // Only when the newest row's action is not 10 is the
                                        // OfflineFileInfoTable entry unmarked; it is found by
                                        // folder and name split from filepath, so "/a/b/c.txt"
                                        // gives "/a/b/" and "c.txt".
                                        boolean addLog = (actionIndex == 10);
                                        if (!addLog) {
                                            String folderName = FilenameUtils.getFullPath(filepath);
                                            String fileName = FilenameUtils.getName(filepath);
                                            this.unMarkAsDeleted(db, server_uid, nas_uid, NasUserUid, folderName, fileName);
                                        }
                                        // Skip the newest row and collect older rows of the same path that have no server log id
                                        while (c.moveToNext()) {
                                            long id = c.getLong(c.getColumnIndex("_id"));
                                            long logid =c.getLong(c.getColumnIndex("log_id"));
                                            if(logid <= 0)
                                                unMarkIds += String.valueOf(id) + ",";
                                        }
                                        if (!unMarkIds.equals("")) {
                                            // For example older rows _id 8 and 5 with log_id -1
                                            // build "8,5," and the trailing comma is trimmed to
                                            // "8,5" for the IN list.
                                            unMarkIds = unMarkIds.substring(0, unMarkIds.length() - 1);
                                        }
                                    }
                                    // The ids come from the cursor as numbers and are formatted
                                    // straight into the IN clause; the newest row is never in the
                                    // list, so it survives.
                                    if (!unMarkIds.equals("")) {
                                        cmd = String.format(
                                                "DELETE FROM %s WHERE %s in (%s)",
                                                "qsynclog",
                                                "_id",
                                                unMarkIds);
                                        db.execSQL(cmd);
                                        DebugLog.log("[SYNC] - delete qsync log id:" + unMarkIds);
                                    }
                                }catch (Exception ex){
                                    // Cleanup failures are only logged and do not stop the
                                    // remaining items of the batch.
                                    DebugLog.log(ex);
                                }finally{
                                    if(c != null)
                                        c.close();
                                }
                            }

                        }
                    }
                }

                int loopCount = retryInsertItem.size();
                if (loopCount > 0) {
                    // In transaction mode the writes so far are committed first, then after a 100
                    // ms pause a new transaction is opened for the retries, so a failing retry
                    // cannot roll back the committed part.
                    if (transationMode) {
                        db.setTransactionSuccessful();
                        db.endTransaction();
                        Thread.sleep(100);
                        db.beginTransaction();
                    }


                    for (ContentValues contentValues : retryInsertItem) {
                        long log_id = contentValues.getAsLong("log_id");
                        String filepath = contentValues.getAsString("filepath");
                        String file_local_path = contentValues.getAsString("file_local_path");
                        int action = contentValues.getAsInteger("action");
                        int is_folder = contentValues.getAsInteger("is_folder");
                        String server_uid = contentValues.getAsString("server_uid");
                        int sync_type = contentValues.getAsInteger("sync_type");
                        // Each failed item is tried once more as a plain insert; the result is
                        // only logged, and a second failure is not reported to the caller.
                        long result = db.insertWithOnConflict("qsynclog", null, contentValues, SQLiteDatabase.CONFLICT_NONE);
                        DebugLog.log(String.format("[SYNC] - %s, from:%s, Rlt:%s, logId:%s, fP:%s, fLP:%s, act:%d, isF:%d, typ:%s, sUid:%s", "retry.insertQsyncLog", type, result, log_id, filepath, file_local_path, action, is_folder, sync_type, server_uid));
                    }
                }
                if (transationMode) db.setTransactionSuccessful();
            } catch (Exception ex) {
                DebugLog.log(ex);
            } finally {
                // Ends whichever transaction is open, committing it only if
                // setTransactionSuccessful ran, then closes the helper, so callers get no open
                // database back.
                if (transationMode) db.endTransaction();
                close();
            }
        }
    }

    /**
     * Static, so the remembered last insert is shared by every instance of this manager and lasts
     * across calls.
     */
    private static ContentValues mLastInsertItem;

    /**
     * Sets mark_deleted to 0 on OfflineFileInfoTable rows matching server id, both NAS ids, folder
     * and file name, on the caller's handle so it joins the caller's transaction. Taking
     * mDatabaseLock again is allowed because Java monitors are reentrant. Returns the number of
     * rows changed, or 0 on error.
     */
    private int unMarkAsDeleted(SQLiteDatabase db, String serverUniqueId, String nasUid, String NasUserUid, String folderName, String fileName) {
        int nRet = 0;
        synchronized (mDatabaseLock) {
            try {
                 ContentValues values = new ContentValues();
                 values.put("mark_deleted", 0);
                 String whereClause = String.format("%s =? and %s =? and %s =? and %s =? and %s =?", "server_unique_id", "nas_uid", "NasUserUid", "from_path", "file_name");
                 nRet = db.updateWithOnConflict("OfflineFileInfoTable", values, whereClause, new String[]{serverUniqueId,nasUid, NasUserUid, folderName, fileName}, SQLiteDatabase.CONFLICT_REPLACE);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return nRet;
    }

    /**
     * Returns the largest _id among the rows that pass the NAS filter, or -1 when none match or
     * the query fails.
     */
    public long getLastQsyncLogdbId(@NonNull String nasUid, @Nullable String NasUserUid) {
        if(nasUid == null)return -1;

        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        long id = -1;
        try{
            String whereClause = null;
            String[] values = null;
            if(NasUserUid != null ) {
                // Equal ids need a single equality test; otherwise rows stored under either id
                // count.
                if( NasUserUid.equals(nasUid)){
                    whereClause = "nas_uid" + "=?";
                    values = new String[]{nasUid};
                }else{
                    whereClause = String.format("%s in (?, ?)", "nas_uid");
                    values = new String[]{nasUid, NasUserUid};
                }
            }
            else{
                // With no NasUserUid, nasUid is ignored and every row of the NOT_SYNC, FOLDER_SYNC
                // or OFFLINE_BROWSE type is considered.
                whereClause = String.format(Locale.US, "%s in (%d, %d, %d)",
                        "sync_type",
                        QCL_OfflineFileInfoDatabaseManager.SyncType.NOT_SYNC.ordinal(),
                        QCL_OfflineFileInfoDatabaseManager.SyncType.FOLDER_SYNC.ordinal(),
                        QCL_OfflineFileInfoDatabaseManager.SyncType.OFFLINE_BROWSE.ordinal());
            }

            // Sorting by _id descending with limit "1" yields only the newest matching row.
            c = db.query("qsynclog", null, whereClause, values,null,null, "_id" + " DESC", "1");
            if (c != null) {
                if (c.moveToFirst() == true) {
                    int columnIndex = c.getColumnIndex("_id");
                    id = c.getLong(columnIndex);
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }finally{
            if(c != null)
                c.close();
            // db can only be null if getReadableDatabase returned null; the helper is closed, not
            // the handle directly.
            if(db != null)
                close();
        }
        return id;
    }

    /**
     * Returns up to 50 rows with _id at or above BeginID, or null when nasUid is null or the query
     * throws. The NAS filter follows getLastQsyncLogdbId, except that a null NasUserUid applies no
     * NAS or sync_type filter at all.
     */
    public Cursor getQsyncLog(@NonNull String nasUid, @Nullable String NasUserUid, long BeginID){
        if(nasUid == null)return null;
        SQLiteDatabase database = getReadableDatabase();
        String whereClause = null;
        String[] values = null;
        if(NasUserUid != null ) {
            if(NasUserUid.equals(nasUid)){
                whereClause = "nas_uid" +"=?" +" and " + "_id" + ">=?";
                values = new String[]{nasUid, String.valueOf(BeginID)};
            }else{
                whereClause = String.format("%s in (?, ?) and %s >=?" ,
                        "nas_uid",
                        "_id");
                values = new String[]{nasUid, NasUserUid, String.valueOf(BeginID)};
            }
        }
        else{
            whereClause = String.format("%s >=?" ,"_id");
            values = new String[]{String.valueOf(BeginID)};
        }
        // We can't use database.close() here since we want getting result from cursor.
        try {
            // Rows are ordered by sync_type descending first and _id ascending second, so a page
            // can list a higher _id before a lower one; the caller owns the cursor and must close
            // it.
            return database.query("qsynclog", null, whereClause, values,null,null, "sync_type" + " DESC, " + "_id" + " ASC", "50");
        } catch (Exception ex) {
            DebugLog.log(ex);
            return null;
        }
    }

    public int deleteQsyncLog(long log_id) {
        // The handle is fetched before mDatabaseLock is taken, unlike in insertQsyncLog.
        SQLiteDatabase database = getWritableDatabase();
        synchronized (mDatabaseLock) {
            int nRet = 0;
            try {
                // Removes every row with this log_id, which may be several, and returns how many
                // went; 0 is returned on failure.
                nRet = database.delete("qsynclog", "log_id" + "=?", new String[]{String.valueOf(log_id)});
                DebugLog.log("deleteQsyncLog, logId:" + log_id);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                close();
            }
            return nRet;
        }
    }

    public void delete(String nasUid, String NasUserUid) {
        if (nasUid == null && NasUserUid == null)
            return;
        // null and "" are treated alike: with both ids present only rows matching both are
        // deleted, with one present only that column is matched, and when both end up empty (for
        // example "" and null) nothing is deleted.
        if (nasUid == null) nasUid = "";
        if (NasUserUid == null) NasUserUid = "";
        SQLiteDatabase db = getWritableDatabase();
        synchronized (mDatabaseLock) {
            try {
                if(!nasUid.equals("") && !NasUserUid.equals("")){
                   db.delete("qsynclog", "nas_uid" + "=? and " + "NasUserUid" + "=?", new String[]{nasUid, NasUserUid});
                }
                else if(!nasUid.equals("") && NasUserUid.equals("")) {
                   db.delete("qsynclog", "nas_uid" + "=?", new String[]{nasUid});
                }
                else if(nasUid.equals("") && !NasUserUid.equals("")) {
                    db.delete("qsynclog", "NasUserUid" + "=?", new String[]{NasUserUid});
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                close();
            }
        }
    }

    public void deleteByFilePath(String filepath, QCL_OfflineFileInfoDatabaseManager.SyncType type) {
        if(filepath == null || type == null)
            return;
        SQLiteDatabase database = getWritableDatabase();
        synchronized (mDatabaseLock) {
            try {
                // Removes rows with this exact filepath whose sync_type holds the given type's
                // ordinal; a null argument does nothing.
                database.delete("qsynclog", String.format("%s =? and %s =?","filepath", "sync_type"),
                                                          new String[]{filepath, String.valueOf(type.ordinal())});
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                close();
            }
        }
    }

    /**
     * Returns true whenever the delete ran without throwing, even if no row matched; false for a
     * null id or an error.
     */
    public boolean deleteByServerUniqueId(String serverUniqueId) {
        if(serverUniqueId == null)
            return false;
        boolean bRet = false;
        SQLiteDatabase database = getWritableDatabase();
        synchronized (mDatabaseLock) {
            try {
                database.delete("qsynclog", "server_uid" +"=?",
                        new String[]{serverUniqueId});
                bRet = true;
            } catch (Exception ex) {
                DebugLog.log(ex);
            } finally {
                // Closes the SQLiteDatabase handle itself rather than calling the helper's close()
                // as the other methods do.
                if (database != null)
                    database.close();
            }
            return bRet;
        }
    }

    public void deleteAllFolderSync() {
        SQLiteDatabase database = getWritableDatabase();
        synchronized (mDatabaseLock) {
            try {
                // Removes every FOLDER_SYNC row regardless of NAS id or path.
                database.delete("qsynclog", "sync_type" + "=?", new String[]{String.valueOf(QCL_OfflineFileInfoDatabaseManager.SyncType.FOLDER_SYNC.ordinal())});
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                close();
            }
        }
    }

    public void deleteAllOfflineBrowse() {
        SQLiteDatabase database = getWritableDatabase();
        synchronized (mDatabaseLock) {
            try {
                // Removes every OFFLINE_BROWSE row regardless of NAS id or path.
                database.delete("qsynclog", "sync_type" + "=?", new String[]{String.valueOf(QCL_OfflineFileInfoDatabaseManager.SyncType.OFFLINE_BROWSE.ordinal())});
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                close();
            }
        }
    }
}
