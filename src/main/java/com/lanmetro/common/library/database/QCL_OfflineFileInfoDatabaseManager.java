/*
 * Stores and maintains offline-file records in one SQLite table, OfflineFileInfoTable, together
 * with two views built from SQL strings held by QCL_OfflineFileInfoDatabase. Rows are scoped by
 * server_unique_id, nas_uid and NasUserUid, and a file within that scope is identified by
 * from_path plus file_name. Write methods get the writable database, do one statement while
 * holding mDatabaseLock, print any exception and close the helper in finally. Methods that return
 * a Cursor leave both cursor and helper open, so the caller must close the cursor.
 * folder_sync_type holds a SyncType ordinal, which makes the enum's constant order part of the
 * stored data.
 */
package com.lanmetro.common.library.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.lanmetro.common.library.database.base.QCL_QsyncBaseDatabase;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.debugtools.DebugLog;

import java.util.HashSet;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;

/**
 * Extends QCL_QsyncBaseDatabase, which supplies mDatabaseLock and the base query, existence and
 * delete helpers used by some methods here.
 */
public class QCL_OfflineFileInfoDatabaseManager extends QCL_QsyncBaseDatabase {

    /**
     * Plain int codes numbered 0 to 4, with NONE as 0.
     */
    public static class OfflineTableDef {
        public static final int TODO_AT_CONNECTED_NONE = 0;
        public static final int TODO_AT_CONNECTED_MODIFY = 1;
        public static final int TODO_AT_CONNECTED_RENAME = 2;
        public static final int TODO_AT_CONNECTED_CREATE = 3;
        public static final int TODO_AT_CONNECTED_DELETE = 4;
    }

    /**
     * Each constant's ordinal is written to and compared against folder_sync_type: NOT_SYNC is 0
     * and matches the column default, FOLDER_SYNC is 1 and OFFLINE_BROWSE is 2. Reordering or
     * inserting constants would change what existing rows mean.
     */
    public enum SyncType {
        NOT_SYNC,
        FOLDER_SYNC,
        OFFLINE_BROWSE
    }

    /**
     * The database name and version both come from QCL_SQLiteDatabaseManager for this context, so
     * the version this helper opens with follows that method, not this class.
     */
    public QCL_OfflineFileInfoDatabaseManager(Context context) {
        super(context,
                QCL_SQLiteDatabaseManager.getDefaultDatabaseName(context),
                null,
                QCL_SQLiteDatabaseManager.getDefaultDatabaseVersion(context));
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        synchronized (mDatabaseLock) {
            // "if not exists" makes the statement harmless when the table is already there. This
            // column list is repeated in onOpen, so any schema change must be made in both places.
            db.execSQL("CREATE TABLE if not exists OfflineFileInfoTable " +
                    "(_id INTEGER primary key autoincrement, " +
                        "server_unique_id text not null, " +
                        "server_name text, " +
                        "file_name text not null, " +
                        "extension text not null, " +
                        "file_size text, " +
                        "from_path text, " +
                        "to_path text, " +
                        "display_path text, " +
                        "parent_dir text, " +
                        "old_path text, " +
                        "task_status text, " +
                        "task_action text, " +
                        "task_todo text, " +
                        "content_type text, " +
                        "link_id text, " +
                        "duration text, " +
                        "insert_time DATETIME, " +
                        "modify_time DATETIME, " +
                        "complete_time DATETIME, " +
                        "network_policy text, " +
                        "overwrite_policy text, " +
                        "conflict_policy text, " +
                        "image_url text, " +
                        "file_id text, " +
                        "type text, " +
                        "local_file_last_modify_time DATETIME, " +
                        "nas_uid text, NasUserUid text, " +
                        "device_wiped text, " +
                        "time_used DATETIME, " +
                        "mark_deleted INTEGER default 0, " +
                        "setOffline INTEGER default 1, " +
                        "folder_sync_type INTEGER default 0" +
                    ");");

            // View creation has its own try, so a failing view statement is printed and skipped
            // while the table that was just created stays.
            try {
                db.execSQL(QCL_OfflineFileInfoDatabase.CREATE_VIEW_OFFLINE_FILEINFO_TABLE_TEAMFOLDER_SQL);

                // The path-prefix view is created only above SDK 20, and getOfflinePathPrefix uses
                // the same check to decide whether it may read that view.
                if(Build.VERSION.SDK_INT > 20) {
                    db.execSQL(QCL_OfflineFileInfoDatabase.CREATE_VIEW_OFFLINE_FILEINFO_TABLE_PATHPREFIX_SQL);
                }
            }
            catch(android.database.SQLException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        synchronized (mDatabaseLock) {
            // Runs on every open, so the table and views exist even when the database file was
            // first created without this helper's onCreate running.
            db.execSQL("CREATE TABLE if not exists OfflineFileInfoTable " +
                    "(_id INTEGER primary key autoincrement, " +
                    "server_unique_id text not null, " +
                    "server_name text, " +
                    "file_name text not null, " +
                    "extension text not null, " +
                    "file_size text, " +
                    "from_path text, " +
                    "to_path text, " +
                    "display_path text, " +
                    "parent_dir text, " +
                    "old_path text, " +
                    "task_status text, " +
                    "task_action text, " +
                    "task_todo text, " +
                    "content_type text, " +
                    "link_id text, " +
                    "duration text, " +
                    "insert_time DATETIME, " +
                    "modify_time DATETIME, " +
                    "complete_time DATETIME, " +
                    "network_policy text, " +
                    "overwrite_policy text, " +
                    "conflict_policy text, " +
                    "image_url text, " +
                    "file_id text, " +
                    "type text, " +
                    "local_file_last_modify_time DATETIME, " +
                    "nas_uid text, " +
                    "NasUserUid text, " +
                    "device_wiped text, " +
                    "time_used DATETIME, " +
                    "mark_deleted INTEGER default 0, " +
                    "setOffline INTEGER default 1, " +
                    "folder_sync_type INTEGER default 0" +
                    ");");

            // An SQLException from the views here is printed and ignored, so opening the database
            // still succeeds.
            try {
                db.execSQL(QCL_OfflineFileInfoDatabase.CREATE_VIEW_OFFLINE_FILEINFO_TABLE_TEAMFOLDER_SQL);

                if(Build.VERSION.SDK_INT > 20) {
                    db.execSQL(QCL_OfflineFileInfoDatabase.CREATE_VIEW_OFFLINE_FILEINFO_TABLE_PATHPREFIX_SQL);
                }
            }
            catch(android.database.SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets mark_deleted to 1 on rows matching all five keys instead of removing them, and returns
     * the number of rows changed, or 0 when the update throws.
     */
    public int markAsDeleted(String server_unique_id, String nas_uid, String nasUserUid, String from_path, String file_name) {
        int nReturn = 0;
        SQLiteDatabase db = this.getWritableDatabase();

        synchronized (mDatabaseLock) {
            try {
                // Despite its name this separator is " =? and ", so the builder yields
                // "server_unique_id =? and nas_uid =? and NasUserUid =? and from_path =? and
                // file_name =?". The argument array must keep this same order.
                final String COMMA_SEP = " =? and ";
                final StringBuilder builder = new StringBuilder()
                        .append("server_unique_id" + COMMA_SEP)
                        .append("nas_uid" + COMMA_SEP)
                        .append("NasUserUid" + COMMA_SEP)
                        .append("from_path" + COMMA_SEP)
                        .append("file_name" + " =?");

                ContentValues values = new ContentValues();
                values.put("mark_deleted", 1);
                nReturn = db.updateWithOnConflict("OfflineFileInfoTable",
                        values,
                        builder.toString(),
                        new String[]{server_unique_id, nas_uid, nasUserUid, from_path, file_name},
                        SQLiteDatabase.CONFLICT_REPLACE);
            } catch (Exception e){
                e.printStackTrace();
            }finally {
                // Closing the helper after each write means the next call opens the database
                // again.
                this.close();
            }
        }

        return nReturn;
    }

    /**
     * Same five-key match as markAsDeleted, but the rows are removed, and the count of removed
     * rows is returned (0 on exception).
     */
    public int delete(String server_unique_id, String nas_uid, String nasUserUid, String from_path, String file_name) {
        int nReturn = 0;
        SQLiteDatabase db = this.getWritableDatabase();

        synchronized (mDatabaseLock) {
            try {
                final String COMMA_SEP = " =? and ";
                final StringBuilder builder = new StringBuilder()
                        .append("server_unique_id" + COMMA_SEP)
                        .append("nas_uid" + COMMA_SEP)
                        .append("NasUserUid" + COMMA_SEP)
                        .append("from_path" + COMMA_SEP)
                        .append("file_name" + " =?");

                nReturn = db.delete(
                        "OfflineFileInfoTable",
                        builder.toString(),
                        new String[]{server_unique_id, nas_uid, nasUserUid, from_path, file_name});
            } catch (Exception e){
                e.printStackTrace();
            }finally {
                this.close();
            }
        }

        return nReturn;
    }

    /**
     * With isPrefix, every row whose to_path starts with toPath is removed and fileName is
     * ignored. For example, "/sdcard/A/" also removes "/sdcard/A/b/c". A % or _ inside toPath is
     * escaped and matched as itself, and SQLite LIKE ignores ASCII case.
     */
    public int deleteByLocalPath(boolean isPrefix, String nasUid, String nasUserUid,
                                 String toPath, String fileName) {
        int nReturn = 0;
        SQLiteDatabase db = this.getWritableDatabase();

        synchronized (mDatabaseLock) {
            try {
                if (isPrefix) {
                    // Backslashes are escaped first so the backslashes added for % and _ are not
                    // doubled afterwards. For example "/sd/a_b%" becomes "/sd/a\_b\%" and then
                    // "/sd/a\_b\%%" with the trailing wildcard. A null toPath throws inside the
                    // try, and 0 is returned.
                    nReturn =
                            db.delete("OfflineFileInfoTable",
                                    "nas_uid=? and NasUserUid=? and to_path like ? escape '\\'",
                                    new String[]{nasUid, nasUserUid, toPath.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%"});
                } else {
                    // Exact match on both to_path and file_name, with no wildcards.
                    nReturn =
                            db.delete("OfflineFileInfoTable",
                                    "nas_uid=? and NasUserUid=? and to_path=? and file_name=?",
                                    new String[]{nasUid, nasUserUid, toPath, fileName});
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                this.close();
            }
        }

        return nReturn;
    }

    /**
     * An empty string drops that key from the filter: ("n1","") deletes every row of nas n1, and
     * ("","") deletes nothing. Only the both-null case returns early. If exactly one argument is
     * null, equals throws inside the try, the exception is printed and nothing is deleted.
     */
    public void delete(String nas_uid, String nasUserUid) {
        if((nas_uid == null) && (nasUserUid == null)) return;

        SQLiteDatabase db = this.getWritableDatabase();

        synchronized (mDatabaseLock) {
            try {
                if ((!nas_uid.equals("")) && (!nasUserUid.equals("")))
                    db.delete("OfflineFileInfoTable",
                            "nas_uid=? and NasUserUid=?",
                            new String[]{nas_uid, nasUserUid});
                else if ((!nas_uid.equals("")) && (nasUserUid.equals("")))
                    db.delete("OfflineFileInfoTable",
                            "nas_uid=?",
                            new String[]{nas_uid});
                else if ((nas_uid.equals("")) && (!nasUserUid.equals("")))
                    db.delete("OfflineFileInfoTable",
                            "NasUserUid=?",
                            new String[]{nasUserUid});
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // db is already known to be non-null here whenever getWritableDatabase returned,
                // so this in effect always closes.
                if(db != null) this.close();
            }
        }
    }

    /**
     * Same empty-string rules as delete(nas_uid, nasUserUid), with the sync type narrowing the
     * match. For FOLDER_SYNC the extra argument is "1".
     */
    public void deleteByFolderSyncType(String nas_uid, String nasUserUid, SyncType syncType) {
        if((nas_uid == null) && (nasUserUid == null)) return;

        SQLiteDatabase db = this.getWritableDatabase();

        synchronized (mDatabaseLock) {
            try {
                if ((!nas_uid.equals("")) && (!nasUserUid.equals("")))
                    db.delete("OfflineFileInfoTable",
                            "nas_uid=? and NasUserUid=? and folder_sync_type=?",
                            new String[]{nas_uid, nasUserUid, String.valueOf(syncType.ordinal())});
                else if ((!nas_uid.equals("")) && (nasUserUid.equals("")))
                    db.delete("OfflineFileInfoTable",
                            "nas_uid=? and folder_sync_type=?",
                            new String[]{nas_uid, String.valueOf(syncType.ordinal())});
                else if ((nas_uid.equals("")) && (!nasUserUid.equals("")))
                    db.delete("OfflineFileInfoTable",
                            "NasUserUid=? and folder_sync_type=?",
                            new String[]{nasUserUid, String.valueOf(syncType.ordinal())});
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                this.close();
            }
        }
    }

    /**
     * No where clause, so every row for every device and account is removed.
     */
    public void deleteAll() {
        SQLiteDatabase db = this.getWritableDatabase();

        synchronized (mDatabaseLock) {
            try {
                db.delete("OfflineFileInfoTable", null, null);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                this.close();
            }
        }
    }

    /**
     * Only _id is a key, so CONFLICT_REPLACE replaces a row only when values carries an existing
     * _id. Otherwise a new row is added. If server_unique_id, file_name or extension is missing,
     * the insert fails the not-null rule, the exception is printed and no row is added.
     */
    public void insert(ContentValues values){
        SQLiteDatabase db = this.getWritableDatabase();

        synchronized (mDatabaseLock) {
            try {
                db.insertWithOnConflict("OfflineFileInfoTable",
                        null,
                        values,
                        SQLiteDatabase.CONFLICT_REPLACE);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                this.close();
            }
        }
    }

    /**
     * Updates every row of one nas/user pair. The caller's ContentValues is changed when
     * complete_time is stamped.
     */
    public void update(ContentValues values, String nas_uid, String nasUserUid, boolean changeCompleteTime) {

        if((nas_uid == null) && (nasUserUid == null)) return;

        // The stamp is added before the emptiness check, so with changeCompleteTime true the
        // update always runs.
        if(changeCompleteTime) values.put("complete_time", QCL_HelperUtil.getUTCDateTimeNow());

        // Returns early on empty values because SQLiteDatabase rejects an update with no columns.
        if(values.keySet().isEmpty()) return;

        SQLiteDatabase db = this.getWritableDatabase();

        synchronized (mDatabaseLock) {
            try {
                // A null in either argument, when the other is not null, makes the bind throw. The
                // exception is printed and nothing changes.
                db.updateWithOnConflict("OfflineFileInfoTable", values,
                        "nas_uid=? and NasUserUid=?",
                        new String[]{nas_uid, nasUserUid}, SQLiteDatabase.CONFLICT_REPLACE);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                this.close();
            }
        }
    }

    /**
     * Narrows the update to one file by name and from_path and returns the number of rows changed.
     * There is no null or empty-values guard, so such input makes the call throw and the method
     * returns 0.
     */
    public int update(ContentValues values, String nas_uid, String nasUserUid, String from_path, String fileName, boolean changeCompleteTime) {
        int nReturn = 0;

        if(changeCompleteTime)
            values.put("complete_time", QCL_HelperUtil.getUTCDateTimeNow());

        SQLiteDatabase db = this.getWritableDatabase();

        synchronized (mDatabaseLock) {
            try {
                nReturn = db.updateWithOnConflict("OfflineFileInfoTable", values,
                        "nas_uid=? and NasUserUid=? and file_name=? and from_path=?",
                        new String[]{nas_uid, nasUserUid, fileName, from_path}, SQLiteDatabase.CONFLICT_REPLACE);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                this.close();
            }
        }

        return nReturn;
    }

    /**
     * Returns the number of matching rows, or -1 when no cursor is obtained or the query throws.
     * When both ids are null, all rows are counted, and the ordering only affects the cursor, not
     * the count.
     */
    public int getCount(String nas_uid, String nasUserUid){

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        int nCount = -1;
        Cursor c = null;

        try {
            if (db != null) {
                // c and cursor are the same object; c exists only for the close in finally.
                c = cursor = ((nas_uid == null) && (nasUserUid == null)) ? db.query("OfflineFileInfoTable", null, null, null, null,
                        null, "file_name ASC" ) :
                        db.query("OfflineFileInfoTable", null, "nas_uid=? and NasUserUid=?",
                                new String[]{nas_uid, nasUserUid}, null, null, null);
            }
            // The count comes from materializing the whole cursor rather than from SQL count().
            if (cursor != null) nCount = cursor.getCount();

        } catch (Exception ex) {
            DebugLog.log(ex);

        } finally {
            if (c != null) c.close();
            this.close();
        }
        return nCount;
    }

    /**
     * Counts only OFFLINE_BROWSE rows and returns -1 if the query fails or yields no row.
     */
    public int getOfflineCount(String nas_uid, String nasUserUid){

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        int id = -1;
        Cursor c = null;
        try {
            String qurStr;
            String[] qurArgs = null;
            if ((nas_uid == null) && (nasUserUid == null)) {
                // The ordinal is formatted into the SQL text, giving "... where folder_sync_type =
                // 2". Locale.US keeps %d as ASCII digits whatever the device locale.
                qurStr = String.format(Locale.US, "select count(%s) as %s from %s where %s = %d",
                        "_id",
                        "_id",
                        "OfflineFileInfoTable",
                        "folder_sync_type",
                        SyncType.OFFLINE_BROWSE.ordinal());
            } else {
                qurStr = String.format(Locale.US, "select count(%s) as %s from %s where %s = %d and %s = ? and %s = ?",
                        "_id",
                        "_id",
                        "OfflineFileInfoTable",
                        "folder_sync_type",
                        SyncType.OFFLINE_BROWSE.ordinal(),
                        "nas_uid",
                        "NasUserUid");
                // String.valueOf turns a single null id into the literal "null", so that case
                // counts rows whose column holds the text "null" instead of failing.
                qurArgs = new String[]{String.valueOf(nas_uid), String.valueOf(nasUserUid)};
            }
            c = cursor = db.rawQuery(qurStr, qurArgs);

            if (cursor != null && cursor.moveToFirst()) {
                // The count is aliased as _id in the select, which is why it is read back through
                // the "_id" column index.
                id = cursor.getInt(cursor.getColumnIndex("_id"));
            }

        } catch (Exception ex) {
            DebugLog.log(ex);

        } finally {
            if (c != null) c.close();
            this.close();
        }
        return id;
    }

    /**
     * Returns the distinct path prefixes of offline rows. The set collapses duplicates, and any
     * query failure leaves the set empty or partly filled.
     */
    public HashSet<String> getOfflinePathPrefix(){

        HashSet<String> foldersList = new HashSet<>();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;

        if(Build.VERSION.SDK_INT > 20) {
            Cursor c = null;
            try {
                String qurStr = String.format("Select * from %s", "view_offlineFileInfoTable_PathPrefix");

                c = cursor = db.rawQuery(qurStr, null);

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        // Each view row contributes its PathPrefix column as it stands.
                        String resault = cursor.getString(cursor.getColumnIndex("PathPrefix"));

                        foldersList.add(resault);

                    } while (cursor.moveToNext());
                }

            } catch (Exception ex) {
                DebugLog.log(ex);

            } finally {
                if (c != null) c.close();
            }
        } else {
            // the path-prefix view is only created on SDK > 20, so derive the root folders here
            Cursor c = null;
            try {
                String qurStr = String.format("SELECT %s AS %s FROM %s WHERE %s NOT LIKE '%s' and %s = %s group by %s",
                        "from_path",
                        "PathPrefix",
                        "OfflineFileInfoTable",
                        "from_path",
                        "qtf://%",
                        "folder_sync_type",
                        SyncType.OFFLINE_BROWSE.ordinal(),
                        "from_path");

                c = cursor = db.rawQuery(qurStr, null);

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        String resault = cursor.getString(cursor.getColumnIndex("PathPrefix"));


                        // Several from_paths share one root, for example "/Public/a/" and
                        // "/Public/b/" both give "/Public/", and the set keeps it once.
                        foldersList.add(getRootFolder(resault));

                    } while (cursor.moveToNext());
                }

            } catch (Exception ex) {
                DebugLog.log(ex);

            } finally {
                if (c != null) c.close();
            }
        }
        return foldersList;
    }

    /**
     * Returns the leading folder of a path with its trailing slash, or "" for null, empty or
     * non-matching input.
     */
    public static String getRootFolder(String fromPath) {

        if(fromPath == null || fromPath.isEmpty()) return "";

        Pattern p = Pattern.compile("(^\\/home\\/.Qsync\\/|^\\/([^\\/])+\\/|^qtf:\\/\\/([^\\/]+)\\/)");
        Matcher m = p.matcher(fromPath);

        // The loop body returns on the first find, so it acts as a single if.
        while(m.find()) {
            return m.group(0);
        }

        return "";
    }

    /**
     * Delegates to the base class with this table's definition object and returns its cursor.
     */
    public Cursor queryAll() {
       return  basequeryAll(new QCL_OfflineFileInfoDatabase());
    }

    /**
     * A null group-by means one row per record.
     */
    public Cursor queryOfflineList(String default_device, String default_nas, String default_userId) {
        return queryOfflineList(default_device, default_nas, default_userId, null);
    }

    public Cursor queryOfflineList(String default_device, String default_nas, String default_userId, String groupBystr) {
        return queryList(default_device, default_nas, default_userId, groupBystr, SyncType.OFFLINE_BROWSE);
    }

    /**
     * When nas and user ids are both null, only the sync type filters and default_device is
     * ignored. Otherwise all three ids must match. groupBystr goes into the query as a raw GROUP
     * BY clause. The cursor is returned open and the helper is not closed, so the caller owns the
     * cursor.
     */
    private Cursor queryList(String default_device, String default_nas, String default_userId, String groupBystr, SyncType type) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = ((default_nas == null) && (default_userId == null)) ? db.query("OfflineFileInfoTable", null, "folder_sync_type=?", new String[]{String.valueOf(type.ordinal())}, groupBystr, null, "file_name ASC" ) :
                db.query("OfflineFileInfoTable", null,
                        "server_unique_id=? and nas_uid=? and NasUserUid=? and folder_sync_type=?",
                        new String[]{default_device, default_nas, default_userId, String.valueOf(type.ordinal())}, groupBystr, null, "file_name ASC");
        return cursor;
    }

    /**
     * Counts the non-folder files directly in fromPath whose task_status is not in the given list,
     * and returns 0 if the query fails.
     */
    public long queryFolderIncompleteCounts(String fromPath, String taskStatusList, String server_unique_id, String nas_uid, String nasUserId) {
        long nFileIncompleteCounts = 0;

        Cursor c = null;
        try {
            // taskStatusList is pasted as raw SQL inside NOT IN, so the caller passes SQL literals
            // such as "3,4", which gives "task_status Not in (3,4)". In SQL, a row whose
            // task_status or content_type is NULL makes the condition NULL and is not counted.
            String qurStr = String.format("select count(%s) as %s from %s where %s = ? and %s Not in (%s) and %s != 'Folder' and %s=? and %s=? and %s=? ",
                    "_id",
                    "incompleteCount",
                    "OfflineFileInfoTable",
                    "from_path",
                    "task_status", taskStatusList,
                    "content_type",
                    "server_unique_id",
                    "nas_uid",
                    "NasUserUid");

            // This read leaves the helper open; only the cursor is closed below.
            SQLiteDatabase db = this.getReadableDatabase();
            c = db.rawQuery(qurStr, new String[]{String.valueOf(fromPath), server_unique_id, nas_uid, nasUserId});

            if (c != null && c.moveToFirst()) {
                nFileIncompleteCounts = c.getLong(c.getColumnIndex("incompleteCount"));
            }
        } catch (Exception e) {
            DebugLog.log(e);
        } finally {
            if (c != null) c.close();
        }

        return nFileIncompleteCounts;
    }

    /**
     * Delegates the four-key lookup to the base class and returns its open cursor.
     */
    public Cursor query(String server_unique_id, String nas_uid, String nasUserUid, String fromPath) {
        return basequery(new QCL_OfflineFileInfoDatabase(), server_unique_id, nas_uid, nasUserUid, fromPath);
    }

    /**
     * This method and the other synchronized query methods lock on the manager instance, not on
     * mDatabaseLock, so they do not wait on the locked write sections. Returns null if the query
     * throws.
     */
    public synchronized Cursor queryOfflineFileInfoTeamFolder(String server_unique_id, String nas_uid, String nasUserId) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = ((nas_uid == null) && (nasUserId == null)) ? db.query("view_offlineFileInfoTableTeamFolder", null, null, null, null, null, null) :
                    db.query("view_offlineFileInfoTableTeamFolder", null,
                            "server_unique_id=? and nas_uid=? and NasUserUid=?",
                            new String[]{server_unique_id, nas_uid, nasUserId}, null, null, null);
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return cursor;
    }

    /**
     * Returns rows for the folder itself and for its direct contents, meaning from_path equals
     * fromPath or parent_dir equals it. fromPath is bound twice for those two placeholders.
     */
    public synchronized Cursor queryByFolder(String server_unique_id, String nas_uid, String nasUserId, String fromPath) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;

        try {
            cursor = ((nas_uid == null) && (nasUserId == null)) ?  db.query("OfflineFileInfoTable", null, null, null, null, null, "file_name ASC" ) :
                    db.query("OfflineFileInfoTable", null,
                            "server_unique_id=? and nas_uid=? and NasUserUid=? and (from_path=? or parent_dir=?)",
                            new String[]{server_unique_id, nas_uid, nasUserId, fromPath, fromPath}, null, null, "file_name ASC");
        } catch (Exception e) {
            DebugLog.log(e);
        }

        return cursor;
    }

    /**
     * The pattern is fromPath plus "%" with no escaping, so a % or _ inside fromPath also acts as
     * a wildcard, and LIKE ignores ASCII case. For example, "/A/" matches "/A/b/c/".
     */
    public synchronized Cursor queryByStartWithFolder(String server_unique_id, String nas_uid, String nasUserId, String fromPath) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = ((nas_uid == null) && (nasUserId == null)) ?  db.query("OfflineFileInfoTable", null, null, null, null, null, "file_name ASC" ) :
                    db.query("OfflineFileInfoTable", null,
                            "server_unique_id=? and nas_uid=? and NasUserUid=? and from_path like ?",
                            new String[]{server_unique_id, nas_uid, nasUserId, fromPath + "%"}, null, null, "file_name ASC");
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return cursor;
    }

    /**
     * Returns rows located in fromPath plus folder rows exactly one level below it. With fromPath
     * "/A/", "/A/b/" matches "/A/%/" but not "/A/%/%/" and is kept, while "/A/b/c/" matches both
     * patterns and is dropped.
     */
    @Deprecated
    public synchronized Cursor queryByNasFolder(String nas_uid, String nasUserUid, String fromPath) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {

            // When both ids are null, the query ignores nas and user and searches the whole table.
            boolean noUser = (nas_uid == null) && (nasUserUid == null);
            String selectQuery = noUser ?
                    "select * from OfflineFileInfoTable where (from_path = ? or (content_type = 'Folder' and from_path like ? and from_path not like ?))"
                    :
                    "select * from OfflineFileInfoTable where nas_uid = ? and NasUserUid = ? and (from_path = ? or (content_type = 'Folder' and from_path like ? and from_path not like ?))";
            String[] selectArgs = noUser ?
                    new String[]{String.valueOf(fromPath), fromPath + "%/", fromPath + "%/%/"}
                    :
                    new String[]{String.valueOf(nas_uid), String.valueOf(nasUserUid), String.valueOf(fromPath), fromPath + "%/", fromPath + "%/%/"};

            cursor = db.rawQuery(selectQuery, selectArgs);

        } catch (Exception e) {
            DebugLog.log(e);
        }
        return cursor;
    }

    /**
     * Goes straight to the base class existence check, which receives no setOffline argument.
     */
    public boolean queryFileExistIgnoreEnable(String server_unique_id, String nas_uid, String nasUserUid, String fromPath, String name) {
        return basequeryFileExist(new QCL_OfflineFileInfoDatabase(), server_unique_id, nas_uid, nasUserUid, fromPath, name);
    }

    /**
     * True only when a matching row has setOffline = 1. When both ids are null, any row in the
     * table makes it true. A single null id makes the bind throw, and the result is false.
     */
    public boolean queryFileExist(String server_unique_id, String nas_uid, String nasUserUid, String fromPath, String name) {

        SQLiteDatabase db = this.getReadableDatabase();
        boolean result = false;
        Cursor cursor = null;
        int fileCount = -1;

        try {
            cursor = ((nas_uid == null) && (nasUserUid == null)) ?  db.query("OfflineFileInfoTable", null, null, null, null, null, "file_name ASC" ) :
                    db.query("OfflineFileInfoTable", null,
                            "server_unique_id=? and nas_uid=? and NasUserUid=? and " +
                                    "file_name=? and from_path=? and " +
                                    "setOffline=?",
                            new String[]{server_unique_id, nas_uid, nasUserUid, name, fromPath, "1"}, null, null, "file_name ASC");

            if(cursor != null) fileCount=cursor.getCount();
            if(fileCount > 0) result = true;

        } catch (Exception e){
            DebugLog.log(e);

        } finally {
            if(cursor != null) cursor.close();
            this.close();
        }

        return result;
    }

    /**
     * The base delete runs while holding mDatabaseLock, like the other writes here.
     */
    public boolean deleteByServerUniqueId(String server_unique_id) {
        synchronized (mDatabaseLock) {
            return baseDeleteByServerUnqiueId(new QCL_OfflineFileInfoDatabase(), server_unique_id);
        }
    }

    /**
     * Removes FOLDER_SYNC rows (ordinal 1) across all devices and accounts, and leaves
     * offline-browse rows in place.
     */
    public void deleteAllFolderSync() {

        SQLiteDatabase db = this.getWritableDatabase();

        synchronized (mDatabaseLock) {
            try {
                db.delete("OfflineFileInfoTable",
                        "folder_sync_type=?",
                        new String[]{ String.valueOf(SyncType.FOLDER_SYNC.ordinal()) });
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                this.close();
            }
        }
    }

    /**
     * Rewrites stored paths after a folder rename for one device and sync type. The returned value
     * is the row count of the last per-row update (0 or 1), not a total, and it becomes 0 if
     * anything throws.
     */
    public int renameDirectory(String server_unique_id, String server_root_folder, String oFromPath, String fromPath, String oToPath, String toPath, SyncType syncType) {
        int nReturn = 0;
        SQLiteDatabase db = this.getWritableDatabase();

        synchronized (mDatabaseLock) {

            Cursor cursor = null;

            try {
                // The pattern "%" + oToPath + "%" selects rows whose to_path contains the old path
                // anywhere, not only as a prefix.
                cursor = db.query("OfflineFileInfoTable",
                        null,
                        "server_unique_id=? and folder_sync_type=? and to_path like ?",
                        new String[]{
                                server_unique_id,
                                String.valueOf(syncType.ordinal()),
                                "%" + oToPath + "%"
                        }, null, null, "file_name ASC");


                if (cursor != null &&  cursor.moveToFirst()) {
                    do {
                        String rowId = String.valueOf(cursor.getInt(cursor.getColumnIndex("_id")));

                        String dbFromPath = cursor.getString(cursor.getColumnIndex("from_path"));

                        String dbToPath = cursor.getString(cursor.getColumnIndex("to_path"));

                        String dbParentDir = cursor.getString(cursor.getColumnIndex("parent_dir"));

                        // String.replace substitutes every occurrence. For example, oFromPath
                        // "/S/Old/" and fromPath "/S/New/" turn "/S/Old/sub/" into "/S/New/sub/".
                        // A null from_path or to_path throws here and ends the whole loop with 0.
                        String regNewFromPath = dbFromPath.replace(oFromPath , fromPath);

                        String regNewToPath = dbToPath.replace(oToPath, toPath);

                        String regNewParentDir = dbParentDir;

                        boolean bParentFolderChange = false;

                        if ((dbParentDir != null) && (!dbParentDir.isEmpty())) {
                            regNewParentDir = dbParentDir.replace(oFromPath, fromPath);
                        }

                        // Only rows outside server_root_folder get new from_path and to_path
                        // values. Rows inside it keep theirs and get a recomputed parent_dir.
                        if (!dbFromPath.startsWith(server_root_folder))
                            bParentFolderChange = true;
                        else {
                            // entries under the root folder keep their paths; only the parent dir is recomputed
                            String volumePath = FilenameUtils.getFullPathNoEndSeparator(dbFromPath);
                            // For dbFromPath "/Root/A/", getFullPathNoEndSeparator gives "/Root/A"
                            // and getFullPath of that gives "/Root/", so parent_dir becomes the
                            // folder above the row's own directory.
                            regNewParentDir = FilenameUtils.getFullPath(volumePath);
                        }

                        ContentValues values = new ContentValues();

                        if (bParentFolderChange) {
                            values.put("from_path", regNewFromPath);
                            values.put("to_path", regNewToPath);
                        }

                        values.put("parent_dir", regNewParentDir);

                        // Each row is updated by its own _id, so rows the LIKE query picked up are
                        // changed one by one, with the device and type checked again.
                        nReturn = db.updateWithOnConflict("OfflineFileInfoTable",
                                values,
                                "server_unique_id=? and folder_sync_type=? and _id=?", new String[]{
                                                server_unique_id,
                                                String.valueOf(syncType.ordinal()),
                                                rowId},
                                SQLiteDatabase.CONFLICT_REPLACE);

                    } while (cursor.moveToNext());
                }

            } catch (Exception e) {

                e.printStackTrace();
                nReturn = 0;

            } finally {
                if (cursor != null) cursor.close();
                this.close();
            }

        }
        return nReturn;
    }

    /**
     * Counts rows matching all four fields. task_status is compared as its decimal string, and a
     * null from_path, task_todo or server_unique_id becomes the literal "null". The helper is left
     * open.
     */
    public long itemFailCount(String server_unique_id, String from_path, String task_todo, int task_status) {
        SQLiteDatabase db = this.getReadableDatabase();
        return DatabaseUtils.queryNumEntries(db, "OfflineFileInfoTable",
                "from_path = ? and task_todo = ? and task_status = ? and server_unique_id = ?",
                new String[]{
                        String.valueOf(from_path),
                        String.valueOf(task_todo),
                        String.valueOf(task_status),
                        String.valueOf(server_unique_id)});
    }

    /**
     * Finds the row by its old to_path and old file_name within one device and sync type, then
     * writes the new name and both paths. It returns the number of rows changed, or 0 on
     * exception.
     */
    public int renameFile(String server_unique_id, String fromPath, String oldToPath,
                          String newToPath, String fileName, String newFileName,
                          SyncType syncType) {
        int nReturn = 0;
        SQLiteDatabase db = this.getWritableDatabase();

        synchronized (mDatabaseLock) {
            try {
                ContentValues values = new ContentValues();
                values.put("file_name", newFileName);
                values.put("from_path", fromPath);
                values.put("to_path", newToPath);

                nReturn = db.updateWithOnConflict("OfflineFileInfoTable", values,
                        "server_unique_id=? and " +
                                "folder_sync_type=? and " +
                                "to_path=? and " +
                                "file_name=?",
                        new String[]{
                                server_unique_id,
                                String.valueOf(syncType.ordinal()),
                                oldToPath,
                                fileName,
                        }, SQLiteDatabase.CONFLICT_REPLACE);

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                this.close();
            }
        }

        return nReturn;
    }

    /**
     * Keeps one row per file key and deletes its duplicates, with exceptions discarded and the
     * helper left open. The survivor is the row with the greatest non-empty modify_time. For
     * example, with rows 4, 7 and 9 where 7 has the greatest modify_time, rows 4 and 9 are
     * deleted.
     */
    public void reOrganizeTable(String fromPath, String fileName, String server_unique_id, String nas_uid, String nasUserUid){
        String condition = "from_path = ? and file_name = ? and server_unique_id = ? and nas_uid = ? and NasUserUid = ? ";

        // The condition text is inserted twice, once for the delete and once for the subquery, so
        // its five placeholders appear twice. If no row has a non-empty modify_time, the subquery
        // yields NULL, "_id != NULL" is never true, and nothing is deleted.
        String strQuery = String.format("Delete from %s where %s and _id != (select _id from %s where %s and %s != '' order by %s DESC limit 1)",
                "OfflineFileInfoTable", condition,

                "OfflineFileInfoTable", condition,

                "modify_time",

                "modify_time");

        // The ten arguments repeat the same five values in the same order, matching the two copies
        // of the condition. String.valueOf turns nulls into the text "null".
        Object[] conditionArgs = new Object[]{
                String.valueOf(fromPath), String.valueOf(fileName), String.valueOf(server_unique_id),
                String.valueOf(nas_uid), String.valueOf(nasUserUid),
                String.valueOf(fromPath), String.valueOf(fileName), String.valueOf(server_unique_id),
                String.valueOf(nas_uid), String.valueOf(nasUserUid)};


        SQLiteDatabase db = this.getWritableDatabase();

        synchronized (mDatabaseLock) {
            try {
                db.execSQL(strQuery, conditionArgs);
            } catch (Exception e) {

            }
        }
    }
}
