/*
 * Defines the transfer-status table that tracks each file transfer task, and migrates an older
 * copy of that table forward one schema step at a time. CREATE_TABLE_SQL is the full current
 * layout used when the table is made fresh. beforeUpgradeVersion walks from oldVersion toward
 * newVersion, running each step in its own transaction. Each step renames the table aside, creates
 * the next layout, copies the rows across with their _id values, and drops the old copy. The five
 * getter overrides hand the base column class the names of key columns. afterUpgradeVersion does
 * nothing, because the migration happens in place.
 */
package com.lanmetro.common.library.database;

import android.database.sqlite.SQLiteDatabase;

import com.lanmetro.common.library.database.base.QCL_QsyncBaseDatabase;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;

public class QCL_QsyncTransferDatabase extends QCL_QsyncBaseDatabase.QCL_QsyncBaseDatabaseColumn implements QCL_IDatabaseInterface
{
    /**
     * Every upgrade step below hard-codes this table name together with the fixed name
     * transfer_temp_table.
     */
    public static final String TABLENAME = "transferStatus";
    public static final String COLUMNNAME_ID = "_id";

    public static final String COLUMNNAME_NAS_USER_ID = "NasUserUid";
    public static final String COLUMNNAME_SERVER_UNIQUEID = "server_unique_id";
    public static final String COLUMNNAME_SERVER_NAME = "server_name";
    public static final String COLUMNNAME_FILE_NAME = "file_name";
    public static final String COLUMNNAME_EXTENSION = "extension";
    public static final String COLUMNNAME_FILE_TOTAL_SIZE = "file_size";
    public static final String COLUMNNAME_FROM_PATH = "from_path";
    public static final String COLUMNNAME_TO_PATH = "to_path";
    public static final String COLUMNNAME_DISPLAY_PATH = "display_path";
    public static final String COLUMNNAME_NEW_REMOTEPATH = "new_remotePath";
    public static final String COLUMNNAME_NEW_LOCALPATH = "new_localPath";
    public static final String COLUMNNAME_DOWNLOAD_DEST = "download_dest";
    public static final String COLUMNNAME_IMAGE_URL = "image_url";
    public static final String COLUMNNAME_FILE_ID = "file_id";
    public static final String COLUMNNAME_TYPE = "type";
    public static final String COLUMNNAME_TASK_STATUS = "task_status";
    public static final String COLUMNNAME_TASK_TODO = "task_todo";
    public static final String COLUMNNAME_ACTION_TYPE = "action_type";
    public static final String COLUMNNAME_TASK_STATUS_PREV = "task_status_prev";
    public static final String COLUMNNAME_TASK_TODO_PREV = "task_todo_prev";
    public static final String COLUMNNAME_ACTION_TYPE_PREV = "action_type_prev";
    public static final String COLUMNNAME_CONTENT_TYPE = "content_type";
    public static final String COLUMNNAME_LOCAL_FILE_LAST_MODIFY_TIME = "local_file_last_modify_time";
    public static final String COLUMNNAME_INSERT_TIME = "insert_time";
    public static final String COLUMNNAME_MODIFY_TIME = "modify_time";
    public static final String COLUMNNAME_COMPLETE_TIME = "complete_time";
    public static final String COLUMNNAME_NASUID = "nas_uid";
    public static final String COLUMNNAME_DEVICE_WIPED = "device_wiped";
    public static final String COLUMNNAME_UPLOAD_ID = "upload_id";
    public static final String COLUMNNAME_FOLDER_SYNC = "folder_sync_type";

    /**
     * This layout is the result after all three upgrade steps. A column added here also needs a
     * new upgrade step, or upgraded databases will lack it.
     */
    public static final String CREATE_TABLE_SQL = "CREATE TABLE if not exists " + TABLENAME + " ("
            + COLUMNNAME_ID + " INTEGER primary key autoincrement, "
            + COLUMNNAME_SERVER_UNIQUEID + " text not null, "
            + COLUMNNAME_SERVER_NAME + " text, "
            + COLUMNNAME_FILE_NAME + " text not null, "
            + COLUMNNAME_EXTENSION + " text not null, "
            + COLUMNNAME_FILE_TOTAL_SIZE + " text, "
            + COLUMNNAME_FROM_PATH + " text, "
            + COLUMNNAME_TO_PATH + " text, "
            + COLUMNNAME_DISPLAY_PATH + " text, "
            + COLUMNNAME_NEW_REMOTEPATH + " text DEFAULT '', "
            + COLUMNNAME_NEW_LOCALPATH + " text DEFAULT '', "
            + COLUMNNAME_DOWNLOAD_DEST + " text, "
            + COLUMNNAME_TASK_STATUS + " text, "
            + COLUMNNAME_TASK_TODO + " text, "
            + COLUMNNAME_ACTION_TYPE + " INTEGER, "
            + COLUMNNAME_TASK_STATUS_PREV + " text, "
            + COLUMNNAME_TASK_TODO_PREV + " text, "
            + COLUMNNAME_ACTION_TYPE_PREV + " INTEGER, "
            + COLUMNNAME_CONTENT_TYPE + " text, "
            + COLUMNNAME_INSERT_TIME + " DATETIME, "
            + COLUMNNAME_MODIFY_TIME + " DATETIME, "
            + COLUMNNAME_COMPLETE_TIME + " DATETIME, "
            + COLUMNNAME_IMAGE_URL + " text, "
            + COLUMNNAME_FILE_ID + " text, "
            + COLUMNNAME_TYPE + " text, "
            + COLUMNNAME_LOCAL_FILE_LAST_MODIFY_TIME + " DATETIME, "
            + COLUMNNAME_NASUID + " text, "
            + COLUMNNAME_NAS_USER_ID + " text, "
            + COLUMNNAME_DEVICE_WIPED + " text, "
            + COLUMNNAME_UPLOAD_ID + " text, "
            + COLUMNNAME_FOLDER_SYNC + " INTEGER default 0"
            + ");";



    @Override
    protected String getTableName() {
        return TABLENAME;
    }

    /**
     * These return literal strings that match the COLUMNNAME_ constants above. A renamed column
     * must be changed in both places, or the two will name different columns.
     */
    @Override
    protected String getCOLUMNNAME_NAS_USER_ID() {
        return "NasUserUid";
    }

    @Override
    protected String getCOLUMNNAME_SERVER_UNIQUEID() {
        return "server_unique_id";
    }

    @Override
    protected String getCOLUMNNAME_FILE_NAME() {
        return "file_name";
    }

    @Override
    protected String getCOLUMNNAME_FROM_PATH() {
        return "from_path";
    }

    @Override
    protected String getCOLUMNNAME_NASUID() {
        return "nas_uid";
    }

    /**
     * The result is true on every path that completes, including after a failed step, so failures
     * show only in the log. For example, oldVersion 1 with newVersion 3 runs step 2, then step 3,
     * then reaches default. oldVersion 0 with newVersion 1 runs step 1, then returns at the check
     * under case 1. An oldVersion of 3 or more, or a negative one, goes straight to default and
     * changes nothing.
     */
    @Override
    public boolean beforeUpgradeVersion(SQLiteDatabase db, ArrayList<HashMap<String, Object>> backupData, int oldVersion, int newVersion)
    {
        // Each step falls through to the next until newVersion is reached
        switch(oldVersion) {
            case 0:

                // A target of 0 or below means there is nothing to do. Each case checks its own
                // bound, so the fall-through stops at newVersion.
                if( newVersion <= 0 )
                    return true;

                // Each step has its own transaction. A failed step rolls back only its own rename,
                // create and copy, and steps that already finished stay committed.
                db.beginTransaction();
                try {

                    upgradeDatabaseToVersion1(db);

                    db.setTransactionSuccessful();
                } catch (Throwable e) {
                    DebugLog.log( "onUpgrade, " + e.getMessage() );
                    // Returning here skips every later step, so the table stays at the version
                    // reached before this failure.
                    return true;
                } finally {
                    db.endTransaction();
                }

            // Reached directly when oldVersion is 1, or by falling through after step 1 succeeds.
            case 1:
                if( newVersion <= 1 )
                    return true;

                db.beginTransaction();
                try {
                    upgradeDatabaseToVersion2(db);
                    db.setTransactionSuccessful();
                } catch (Throwable e) {
                    DebugLog.log( "onUpgrade, " + e.getMessage() );
                    return true;
                } finally {
                    db.endTransaction();
                }

            // Reached directly when oldVersion is 2, or by falling through from step 2.
            case 2:
                if( newVersion <= 2 )
                    return true;

                db.beginTransaction();
                try {
                    upgradeDatabaseToVersion3(db);

                    db.setTransactionSuccessful();
                } catch (Throwable e) {
                    // Unlike the earlier steps, this catch does not return. Control falls into
                    // default and then to return true, with step 3 rolled back.
                    DebugLog.log( "onUpgrade, " + e.getMessage() );
                } finally {
                    db.endTransaction();
                }

            default:
        }

        return true;
    }

    @Override
    public boolean afterUpgradeVersion(SQLiteDatabase db, ArrayList<HashMap<String, Object>> backupData, int oldVersion, int newVersion)
    {
        // Always returns false and never reads backupData, because the rows were already carried
        // across inside beforeUpgradeVersion.
        return false;
    }

    /**
     * Rebuilds the table with the display_path column and copies the old rows over.
     */
    private void upgradeDatabaseToVersion1( SQLiteDatabase db )
    {
        // Renaming keeps the old rows available while the new layout is created under the original
        // name. The rename fails if a table named transfer_temp_table already exists, and that
        // failure rolls back the step.
        db.execSQL("ALTER TABLE " + TABLENAME + " RENAME TO " + "transfer_temp_table");
        // Since the rename just moved the table away, no table by this name exists, so "if not
        // exists" changes nothing here. This layout adds display_path compared with the copied
        // column list below.
        db.execSQL("CREATE TABLE if not exists " + TABLENAME + " ("
                + COLUMNNAME_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMNNAME_SERVER_UNIQUEID + " text NOT NULL, "
                + COLUMNNAME_SERVER_NAME + " text, "
                + COLUMNNAME_FILE_NAME + " text NOT NULL, "
                + COLUMNNAME_EXTENSION + " text NOT NULL, "
                + COLUMNNAME_FILE_TOTAL_SIZE + " text, "
                + COLUMNNAME_FROM_PATH + " text, "
                + COLUMNNAME_TO_PATH + " text, "
                + COLUMNNAME_DISPLAY_PATH + " TEXT, "
                + COLUMNNAME_DOWNLOAD_DEST + " text, "
                + COLUMNNAME_TASK_STATUS + " text, "
                + COLUMNNAME_TASK_TODO + " text, "
                + COLUMNNAME_ACTION_TYPE + " INTEGER, "
                + COLUMNNAME_CONTENT_TYPE + " text, "
                + COLUMNNAME_INSERT_TIME + " DATETIME, "
                + COLUMNNAME_MODIFY_TIME + " DATETIME, "
                + COLUMNNAME_COMPLETE_TIME + " DATETIME, "
                + COLUMNNAME_IMAGE_URL + " text, "
                + COLUMNNAME_FILE_ID + " text, "
                + COLUMNNAME_TYPE + " text, "
                + COLUMNNAME_LOCAL_FILE_LAST_MODIFY_TIME + " DATETIME, "
                + COLUMNNAME_NASUID + " text, "
                + COLUMNNAME_NAS_USER_ID + " text, "
                + COLUMNNAME_DEVICE_WIPED + " text, "
                + COLUMNNAME_UPLOAD_ID + " text, "
                + COLUMNNAME_FOLDER_SYNC + " INTEGER DEFAULT 0"
                + ")");

        // display_path is not in either column list, so every migrated row gets NULL there. The
        // SELECT needs the old table to already have every other listed column, including
        // upload_id and folder_sync_type. A missing column makes the statement throw and the step
        // roll back.
        String insertOldDataSql = "INSERT INTO " + TABLENAME + " (" +
                COLUMNNAME_ID + ", " +
                COLUMNNAME_SERVER_UNIQUEID + ", " +
                COLUMNNAME_SERVER_NAME + ", " +
                COLUMNNAME_FILE_NAME + ", " +
                COLUMNNAME_EXTENSION + ", " +
                COLUMNNAME_FILE_TOTAL_SIZE + ", " +
                COLUMNNAME_FROM_PATH + ", " +
                COLUMNNAME_TO_PATH + ", " +
                COLUMNNAME_DOWNLOAD_DEST + ", " +
                COLUMNNAME_TASK_STATUS + ", " +
                COLUMNNAME_TASK_TODO + ", " +
                COLUMNNAME_ACTION_TYPE + ", " +
                COLUMNNAME_CONTENT_TYPE + ", " +
                COLUMNNAME_INSERT_TIME + ", " +
                COLUMNNAME_MODIFY_TIME + ", " +
                COLUMNNAME_COMPLETE_TIME + ", " +
                COLUMNNAME_IMAGE_URL + ", " +
                COLUMNNAME_FILE_ID + ", " +
                COLUMNNAME_TYPE + ", " +
                COLUMNNAME_LOCAL_FILE_LAST_MODIFY_TIME + ", " +
                COLUMNNAME_NASUID + ", " +
                COLUMNNAME_NAS_USER_ID + ", " +
                COLUMNNAME_DEVICE_WIPED + ", " +
                COLUMNNAME_UPLOAD_ID + ", " +
                COLUMNNAME_FOLDER_SYNC + ")" +
                " SELECT " +
                COLUMNNAME_ID + ", " +
                COLUMNNAME_SERVER_UNIQUEID + ", " +
                COLUMNNAME_SERVER_NAME + ", " +
                COLUMNNAME_FILE_NAME + ", " +
                COLUMNNAME_EXTENSION + ", " +
                COLUMNNAME_FILE_TOTAL_SIZE + ", " +
                COLUMNNAME_FROM_PATH + ", " +
                COLUMNNAME_TO_PATH + ", " +
                COLUMNNAME_DOWNLOAD_DEST + ", " +
                COLUMNNAME_TASK_STATUS + ", " +
                COLUMNNAME_TASK_TODO + ", " +
                COLUMNNAME_ACTION_TYPE + ", " +
                COLUMNNAME_CONTENT_TYPE + ", " +
                COLUMNNAME_INSERT_TIME + ", " +
                COLUMNNAME_MODIFY_TIME + ", " +
                COLUMNNAME_COMPLETE_TIME + ", " +
                COLUMNNAME_IMAGE_URL + ", " +
                COLUMNNAME_FILE_ID + ", " +
                COLUMNNAME_TYPE + ", " +
                COLUMNNAME_LOCAL_FILE_LAST_MODIFY_TIME + ", " +
                COLUMNNAME_NASUID + ", " +
                COLUMNNAME_NAS_USER_ID + ", " +
                COLUMNNAME_DEVICE_WIPED + ", " +
                COLUMNNAME_UPLOAD_ID + ", " +
                COLUMNNAME_FOLDER_SYNC +
                " FROM " + "transfer_temp_table"
                ;

        // Copying _id explicitly keeps each task's id unchanged across the rebuild.
        db.execSQL(insertOldDataSql);

        // The temporary table is dropped only after the copy succeeds. If the copy fails, the
        // transaction rollback restores the original table name.
        String dropTempTableSql = "DROP TABLE " + "transfer_temp_table";
        db.execSQL(dropTempTableSql);
    }



    /**
     * Rebuilds the table with the new_remotePath and new_localPath columns and copies the old rows over.
     */
    private void upgradeDatabaseToVersion2( SQLiteDatabase db )
    {
        // Same rename-create-copy-drop sequence as step 1, using the same temporary name. That
        // name is free again because step 1 dropped it.
        db.execSQL("ALTER TABLE " + TABLENAME + " RENAME TO " + "transfer_temp_table");
        // Adds new_remotePath and new_localPath with an empty-string default. The copy below
        // leaves them out, so every migrated row gets '' there rather than NULL.
        db.execSQL("CREATE TABLE " + TABLENAME + " ("
                + COLUMNNAME_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMNNAME_SERVER_UNIQUEID + " text NOT NULL, "
                + COLUMNNAME_SERVER_NAME + " text, "
                + COLUMNNAME_FILE_NAME + " text NOT NULL, "
                + COLUMNNAME_EXTENSION + " text NOT NULL, "
                + COLUMNNAME_FILE_TOTAL_SIZE + " text, "
                + COLUMNNAME_FROM_PATH + " text, "
                + COLUMNNAME_TO_PATH + " text, "
                + COLUMNNAME_DISPLAY_PATH + " TEXT, "
                + COLUMNNAME_NEW_REMOTEPATH + " TEXT DEFAULT \'\', "
                + COLUMNNAME_NEW_LOCALPATH + " TEXT DEFAULT \'\', "
                + COLUMNNAME_DOWNLOAD_DEST + " text, "
                + COLUMNNAME_TASK_STATUS + " text, "
                + COLUMNNAME_TASK_TODO + " text, "
                + COLUMNNAME_ACTION_TYPE + " INTEGER, "
                + COLUMNNAME_CONTENT_TYPE + " text, "
                + COLUMNNAME_INSERT_TIME + " DATETIME, "
                + COLUMNNAME_MODIFY_TIME + " DATETIME, "
                + COLUMNNAME_COMPLETE_TIME + " DATETIME, "
                + COLUMNNAME_IMAGE_URL + " text, "
                + COLUMNNAME_FILE_ID + " text, "
                + COLUMNNAME_TYPE + " text, "
                + COLUMNNAME_LOCAL_FILE_LAST_MODIFY_TIME + " DATETIME, "
                + COLUMNNAME_NASUID + " text, "
                + COLUMNNAME_NAS_USER_ID + " text, "
                + COLUMNNAME_DEVICE_WIPED + " text, "
                + COLUMNNAME_UPLOAD_ID + " text, "
                + COLUMNNAME_FOLDER_SYNC + " INTEGER DEFAULT 0"
                + ")");

        // display_path is now part of the copy, since step 1 created it, so values written after
        // version 1 survive this rebuild.
        String insertOldDataSql = "INSERT INTO " + TABLENAME + " ("
                + COLUMNNAME_ID + ", "
                + COLUMNNAME_SERVER_UNIQUEID + ", "
                + COLUMNNAME_SERVER_NAME + ", "
                + COLUMNNAME_FILE_NAME + ", "
                + COLUMNNAME_EXTENSION + ", "
                + COLUMNNAME_FILE_TOTAL_SIZE + ", "
                + COLUMNNAME_FROM_PATH + ", "
                + COLUMNNAME_TO_PATH + ", "
                + COLUMNNAME_DISPLAY_PATH + ", "
                + COLUMNNAME_DOWNLOAD_DEST + ", "
                + COLUMNNAME_TASK_STATUS + ", "
                + COLUMNNAME_TASK_TODO + ", "
                + COLUMNNAME_ACTION_TYPE + ", "
                + COLUMNNAME_CONTENT_TYPE + ", "
                + COLUMNNAME_INSERT_TIME + ", "
                + COLUMNNAME_MODIFY_TIME + ", "
                + COLUMNNAME_COMPLETE_TIME + ", "
                + COLUMNNAME_IMAGE_URL + ", "
                + COLUMNNAME_FILE_ID + ", "
                + COLUMNNAME_TYPE + ", "
                + COLUMNNAME_LOCAL_FILE_LAST_MODIFY_TIME + ", "
                + COLUMNNAME_NASUID + ", "
                + COLUMNNAME_NAS_USER_ID + ", "
                + COLUMNNAME_DEVICE_WIPED + ", "
                + COLUMNNAME_UPLOAD_ID + ", "
                + COLUMNNAME_FOLDER_SYNC + ")"
                + " SELECT "
                + COLUMNNAME_ID + ", "
                + COLUMNNAME_SERVER_UNIQUEID + ", "
                + COLUMNNAME_SERVER_NAME + ", "
                + COLUMNNAME_FILE_NAME + ", "
                + COLUMNNAME_EXTENSION + ", "
                + COLUMNNAME_FILE_TOTAL_SIZE + ", "
                + COLUMNNAME_FROM_PATH + ", "
                + COLUMNNAME_TO_PATH + ", "
                + COLUMNNAME_DISPLAY_PATH + ", "
                + COLUMNNAME_DOWNLOAD_DEST + ", "
                + COLUMNNAME_TASK_STATUS + ", "
                + COLUMNNAME_TASK_TODO + ", "
                + COLUMNNAME_ACTION_TYPE + ", "
                + COLUMNNAME_CONTENT_TYPE + ", "
                + COLUMNNAME_INSERT_TIME + ", "
                + COLUMNNAME_MODIFY_TIME + ", "
                + COLUMNNAME_COMPLETE_TIME + ", "
                + COLUMNNAME_IMAGE_URL + ", "
                + COLUMNNAME_FILE_ID + ", "
                + COLUMNNAME_TYPE + ", "
                + COLUMNNAME_LOCAL_FILE_LAST_MODIFY_TIME + ", "
                + COLUMNNAME_NASUID + ", "
                + COLUMNNAME_NAS_USER_ID + ", "
                + COLUMNNAME_DEVICE_WIPED + ", "
                + COLUMNNAME_UPLOAD_ID + ", "
                + COLUMNNAME_FOLDER_SYNC
                + " FROM " + "transfer_temp_table";

        db.execSQL(insertOldDataSql);

        String dropTempTableSql = "DROP TABLE " + "transfer_temp_table";
        db.execSQL(dropTempTableSql);
    }


    /**
     * Rebuilds the table with the task_status_prev, task_todo_prev and action_type_prev columns
     * and copies the old rows over.
     */
    private void upgradeDatabaseToVersion3( SQLiteDatabase db )
    {
        // Same sequence again. The temporary name is free because step 2 dropped it.
        db.execSQL("ALTER TABLE " + TABLENAME + " RENAME TO " + "transfer_temp_table");
        // Adds task_status_prev, task_todo_prev and action_type_prev with no defaults.
        db.execSQL("CREATE TABLE " + TABLENAME + " ("
                + COLUMNNAME_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMNNAME_SERVER_UNIQUEID + " text NOT NULL, "
                + COLUMNNAME_SERVER_NAME + " text, "
                + COLUMNNAME_FILE_NAME + " text NOT NULL, "
                + COLUMNNAME_EXTENSION + " text NOT NULL, "
                + COLUMNNAME_FILE_TOTAL_SIZE + " text, "
                + COLUMNNAME_FROM_PATH + " text, "
                + COLUMNNAME_TO_PATH + " text, "
                + COLUMNNAME_DISPLAY_PATH + " TEXT, "
                + COLUMNNAME_NEW_REMOTEPATH + " TEXT DEFAULT \'\', "
                + COLUMNNAME_NEW_LOCALPATH + " TEXT DEFAULT \'\', "
                + COLUMNNAME_DOWNLOAD_DEST + " text, "
                + COLUMNNAME_TASK_STATUS + " text, "
                + COLUMNNAME_TASK_TODO + " text, "
                + COLUMNNAME_ACTION_TYPE + " INTEGER, "
                + COLUMNNAME_TASK_STATUS_PREV + " TEXT, "
                + COLUMNNAME_TASK_TODO_PREV + " TEXT, "
                + COLUMNNAME_ACTION_TYPE_PREV + " TEXT, "
                + COLUMNNAME_CONTENT_TYPE + " text, "
                + COLUMNNAME_INSERT_TIME + " DATETIME, "
                + COLUMNNAME_MODIFY_TIME + " DATETIME, "
                + COLUMNNAME_COMPLETE_TIME + " DATETIME, "
                + COLUMNNAME_IMAGE_URL + " text, "
                + COLUMNNAME_FILE_ID + " text, "
                + COLUMNNAME_TYPE + " text, "
                + COLUMNNAME_LOCAL_FILE_LAST_MODIFY_TIME + " DATETIME, "
                + COLUMNNAME_NASUID + " text, "
                + COLUMNNAME_NAS_USER_ID + " text, "
                + COLUMNNAME_DEVICE_WIPED + " text, "
                + COLUMNNAME_UPLOAD_ID + " text, "
                + COLUMNNAME_FOLDER_SYNC + " INTEGER DEFAULT 0"
                + ")");

        // The three new columns are not listed, so migrated rows get NULL in them. new_remotePath
        // and new_localPath are copied because step 2 created them.
        String insertOldDataSql = "INSERT INTO " + TABLENAME + " ("
                + COLUMNNAME_ID + ", "
                + COLUMNNAME_SERVER_UNIQUEID + ", "
                + COLUMNNAME_SERVER_NAME + ", "
                + COLUMNNAME_FILE_NAME + ", "
                + COLUMNNAME_EXTENSION + ", "
                + COLUMNNAME_FILE_TOTAL_SIZE + ", "
                + COLUMNNAME_FROM_PATH + ", "
                + COLUMNNAME_TO_PATH + ", "
                + COLUMNNAME_DISPLAY_PATH + ", "
                + COLUMNNAME_NEW_REMOTEPATH + ", "
                + COLUMNNAME_NEW_LOCALPATH + ", "
                + COLUMNNAME_DOWNLOAD_DEST + ", "
                + COLUMNNAME_TASK_STATUS + ", "
                + COLUMNNAME_TASK_TODO + ", "
                + COLUMNNAME_ACTION_TYPE + ", "
                + COLUMNNAME_CONTENT_TYPE + ", "
                + COLUMNNAME_INSERT_TIME + ", "
                + COLUMNNAME_MODIFY_TIME + ", "
                + COLUMNNAME_COMPLETE_TIME + ", "
                + COLUMNNAME_IMAGE_URL + ", "
                + COLUMNNAME_FILE_ID + ", "
                + COLUMNNAME_TYPE + ", "
                + COLUMNNAME_LOCAL_FILE_LAST_MODIFY_TIME + ", "
                + COLUMNNAME_NASUID + ", "
                + COLUMNNAME_NAS_USER_ID + ", "
                + COLUMNNAME_DEVICE_WIPED + ", "
                + COLUMNNAME_UPLOAD_ID + ", "
                + COLUMNNAME_FOLDER_SYNC + ")"
                + " SELECT "
                + COLUMNNAME_ID + ", "
                + COLUMNNAME_SERVER_UNIQUEID + ", "
                + COLUMNNAME_SERVER_NAME + ", "
                + COLUMNNAME_FILE_NAME + ", "
                + COLUMNNAME_EXTENSION + ", "
                + COLUMNNAME_FILE_TOTAL_SIZE + ", "
                + COLUMNNAME_FROM_PATH + ", "
                + COLUMNNAME_TO_PATH + ", "
                + COLUMNNAME_DISPLAY_PATH + ", "
                + COLUMNNAME_NEW_REMOTEPATH + ", "
                + COLUMNNAME_NEW_LOCALPATH + ", "
                + COLUMNNAME_DOWNLOAD_DEST + ", "
                + COLUMNNAME_TASK_STATUS + ", "
                + COLUMNNAME_TASK_TODO + ", "
                + COLUMNNAME_ACTION_TYPE + ", "
                + COLUMNNAME_CONTENT_TYPE + ", "
                + COLUMNNAME_INSERT_TIME + ", "
                + COLUMNNAME_MODIFY_TIME + ", "
                + COLUMNNAME_COMPLETE_TIME + ", "
                + COLUMNNAME_IMAGE_URL + ", "
                + COLUMNNAME_FILE_ID + ", "
                + COLUMNNAME_TYPE + ", "
                + COLUMNNAME_LOCAL_FILE_LAST_MODIFY_TIME + ", "
                + COLUMNNAME_NASUID + ", "
                + COLUMNNAME_NAS_USER_ID + ", "
                + COLUMNNAME_DEVICE_WIPED + ", "
                + COLUMNNAME_UPLOAD_ID + ", "
                + COLUMNNAME_FOLDER_SYNC
                + " FROM " + "transfer_temp_table";

        // After this copy, the rows have the layout reached by all three steps, keeping their
        // original _id values.
        db.execSQL(insertOldDataSql);

        String dropTempTableSql = "DROP TABLE " + "transfer_temp_table";
        // Dropping the temporary table frees the transfer_temp_table name for any later rebuild.
        db.execSQL(dropTempTableSql);
    }

}
