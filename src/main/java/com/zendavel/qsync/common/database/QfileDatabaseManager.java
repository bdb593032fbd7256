/*
 * Keeps a local SQLite database of file transfer records in three tables, one each for downloads,
 * uploads and automatic photo uploads, and rebuilds them when the schema version rises. Each
 * nested class owns one table's name, column names and CREATE statement, plus two upgrade steps.
 * beforeUpgradeVersion copies every row into a list of maps and drops the table.
 * afterUpgradeVersion recreates any missing table and inserts the copied rows back. onUpgrade runs
 * these pairs for the download, upload and auto-upload tables in that order, reusing one list that
 * it clears between tables. During the rebuild, the policy columns are filled from the
 * qsync_preferences shared preferences instead of being copied, and opening the database is
 * serialized through a lock shared by all instances.
 */
package com.zendavel.qsync.common.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.definevalue.QCL_FileTransferPolicy;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Open helper for the transfer database; the nested table classes are inner (non-static) classes,
 * so they can call this helper's onCreate and read mContext while rebuilding their own table.
 */
public class QfileDatabaseManager extends SQLiteOpenHelper {
    /**
     * File name passed to SQLiteOpenHelper by the one-argument constructor; every instance built
     * that way opens the same database file.
     */
    public static final String DATABASENAME = "transfer_db";
    /**
     * Schema version handed to SQLiteOpenHelper; raising it makes an existing database run
     * onUpgrade the next time it is opened, which drops and rebuilds all three tables.
     */
    private final static int DATABASEVERSION = 6;

    /**
     * Static, so one monitor is shared by every instance of this helper in the process; the open
     * methods lock on it in addition to their own instance lock.
     */
    private static volatile Object mDatabaseLock = new Object();
    /**
     * Used only during upgrades to read the saved preferences and the current server; when it is
     * null the rebuild falls back to the default policy values and leaves the auto-upload server
     * id and name unset.
     */
    private Context mContext = null;

    /**
     * Lets the caller choose the file name, cursor factory and version instead of the fixed
     * DATABASENAME and DATABASEVERSION.
     */
    public QfileDatabaseManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        mContext = context;
    }
    /**
     * Standard constructor: opens DATABASENAME at DATABASEVERSION with the default cursor factory.
     */
    public QfileDatabaseManager(Context context) {
        super(context, DATABASENAME, null, DATABASEVERSION);
        mContext = context;
    }

    /**
     * Called by SQLiteOpenHelper only when the database file has no schema yet; it is also called
     * directly by each afterUpgradeVersion. Every statement is CREATE TABLE IF NOT EXISTS, so a
     * repeat call only creates the tables that are absent and leaves existing tables and rows
     * untouched.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        DebugLog.log("onCreate() called");
        DebugLog.log("mDatabaseLock: " + mDatabaseLock);

        // Each statement creates a table that is independent of the others, so the order here has
        // no effect on the result.
        db.execSQL(DownloadDatabase.CREATE_TABLE_SQL);
        db.execSQL(UploadDatabase.CREATE_TABLE_SQL);
        db.execSQL(AutoUploadDatabase.CREATE_TABLE_SQL);
    }

    /**
     * Runs on every open, after any onCreate or onUpgrade has finished.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        DebugLog.log("onOpen() called");
        DebugLog.log("mDatabaseLock: " + mDatabaseLock);

        // The parent open step runs first, then the tables are ensured. If an upgrade step left a
        // table dropped, the IF NOT EXISTS statements below recreate it empty so later queries
        // still find all three tables.
        super.onOpen(db);

        //Make sure tables are exist
        db.execSQL(DownloadDatabase.CREATE_TABLE_SQL);
        db.execSQL(UploadDatabase.CREATE_TABLE_SQL);
        db.execSQL(AutoUploadDatabase.CREATE_TABLE_SQL);
    }

    /**
     * Rebuilds the three tables one after another. It does not change any schema in place; each
     * table is copied out, dropped, recreated from its current CREATE_TABLE_SQL and refilled, so
     * only columns that the matching methods copy or fill survive.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        DebugLog.log("onUpgrade() called");
        // SQLiteOpenHelper sends a version decrease to onDowngrade instead, so this check only
        // guards against equal versions.
        if(oldVersion < newVersion){
            DownloadDatabase downDb = new DownloadDatabase();
            UploadDatabase upDb = new UploadDatabase();
            AutoUploadDatabase autoDb = new AutoUploadDatabase();
            // One list is shared by all three tables to hold the copied rows of the table being
            // rebuilt.
            ArrayList<HashMap<String, Object>> downList = new ArrayList<HashMap<String, Object>>();
            // The restore runs only when the backup reports success. A false result skips
            // afterUpgradeVersion for that table, so none of its copied rows are inserted and the
            // table stays as the failed backup left it until onOpen ensures it exists.
            if(downDb.beforeUpgradeVersion(db, downList)){
                downDb.afterUpgradeVersion(db, downList);
            }
            // Cleared so that the download rows are not inserted again into the upload table.
            // Without this, the upload restore would also insert every download row.
            downList.clear();
            if(upDb.beforeUpgradeVersion(db, downList)){
                upDb.afterUpgradeVersion(db, downList);
            }
            // Cleared again before the auto-upload backup for the same reason; that table's maps
            // use different keys, and leftover upload rows would be inserted with most of their
            // fields missing.
            downList.clear();
            if(autoDb.beforeUpgradeVersion(db, downList)){
                autoDb.afterUpgradeVersion(db, downList);
            }
        }
    }

    /**
     * Locks first on this instance, then on the shared static lock, so calls from any instance of
     * this helper open the database one at a time.
     */
    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
        // Held across the parent call, which may itself run onCreate, onUpgrade and onOpen, so a
        // full upgrade completes before another caller can open the database.
        synchronized (mDatabaseLock) {
            return super.getReadableDatabase();
        }
    }

    /**
     * Same two-level locking as getReadableDatabase, so readable and writable opens from any
     * instance also wait for each other.
     */
    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        synchronized (mDatabaseLock) {
            return super.getWritableDatabase();
        }
    }

    /**
     * Schema and upgrade logic for the download records table. The column strings here are the
     * on-disk column names, so changing one changes the schema and leaves existing rows under the
     * old name until an upgrade rebuilds the table.
     */
    public class DownloadDatabase{
        /**
         * Table name used in the CREATE, query, DROP and insert statements of this class.
         */
        public final static String TABLENAME_DOWNLOADINFOTABLE = "downloadinfotable";

        /**
         * Row key; it is not copied during an upgrade, so restored rows get fresh values.
         */
        public final static String COLUMNNAME_ID = "_id";
        public final static String COLUMNNAME_SERVER_ID = "server_id";
        public final static String COLUMNNAME_SERVER_NAME = "server_name";
        public final static String COLUMNNAME_SERVER_HOST = "server_host";
        public final static String COLUMNNAME_SERVER_LOCAL_IP = "server_local_ip";
        public final static String COLUMNNAME_SERVER_MYCLOUDNAS_NAME = "server_mycloudnas_name";
        public final static String COLUMNNAME_SERVER_DDNS = "server_ddns";
        public final static String COLUMNNAME_SERVER_EXTERNAL_IP = "server_external_ip";
        public final static String COLUMNNAME_SERVER_PORT = "server_port";
        public final static String COLUMNNAME_SSL_LOGIN = "ssl_login";
        public final static String COLUMNNAME_USER_NAME = "user_name";
        public final static String COLUMNNAME_PASSWORD = "password";
        public final static String COLUMNNAME_FILE_TOTAL_SIZE = "file_size";
        public final static String COLUMNNAME_SOURCE_FILE_NAME = "source_file_name";
        public final static String COLUMNNAME_DESTINATION_FILE_NAME = "destination_file_name";
        public final static String COLUMNNAME_FROM_PATH = "from_path";
        public final static String COLUMNNAME_TO_PATH = "to_path";
        public final static String COLUMNNAME_TASK_STATUS = "task_status";
        public final static String COLUMNNAME_TASK_ACTION = "task_action";
        public final static String COLUMNNAME_CONTENT_TYPE = "content_type";
        /**
         * The three time columns are declared DATETIME but are read and written as strings during
         * an upgrade, so their text form carries over unchanged.
         */
        public final static String COLUMNNAME_INSERT_TIME = "insert_time";
        public final static String COLUMNNAME_MODIFY_TIME = "modify_time";
        public final static String COLUMNNAME_COMPLETE_TIME = "complete_time";
        /**
         * The two policy columns are never read from the old table; an upgrade sets them from
         * preferences for every restored row.
         */
        public final static String COLUMNNAME_NETWORK_POLICY = "network_policy";
        public final static String COLUMNNAME_OVERWRITE_POLICY = "overwrite_policy";

        /**
         * Same column set and types as the upload table's CREATE statement, apart from the table
         * name. IF NOT EXISTS makes it harmless to run on every open.
         */
        public final static String CREATE_TABLE_SQL = "CREATE TABLE if not exists " + TABLENAME_DOWNLOADINFOTABLE + " (" +
                COLUMNNAME_ID + " INTEGER primary key autoincrement, " +
                COLUMNNAME_SERVER_ID + " text, " +
                COLUMNNAME_SERVER_NAME + " text, " +
                COLUMNNAME_SERVER_HOST + " text, " +
                COLUMNNAME_SERVER_LOCAL_IP + " text, " +
                COLUMNNAME_SERVER_MYCLOUDNAS_NAME + " text, " +
                COLUMNNAME_SERVER_DDNS + " text, " +
                COLUMNNAME_SERVER_EXTERNAL_IP + " text, " +
                COLUMNNAME_SERVER_PORT + " text, " +
                COLUMNNAME_SSL_LOGIN+ " text, " +
                COLUMNNAME_USER_NAME + " text, " +
                COLUMNNAME_PASSWORD + " text, " +
                COLUMNNAME_FILE_TOTAL_SIZE + " text, " +
                COLUMNNAME_SOURCE_FILE_NAME + " text, " +
                COLUMNNAME_DESTINATION_FILE_NAME + " text, " +
                COLUMNNAME_FROM_PATH + " text, " +
                COLUMNNAME_TO_PATH + " text, " +
                COLUMNNAME_TASK_STATUS + " text, " +
                COLUMNNAME_TASK_ACTION + " text, " +
                COLUMNNAME_CONTENT_TYPE + " text, " +
                COLUMNNAME_INSERT_TIME + " DATETIME, " +
                COLUMNNAME_MODIFY_TIME + " DATETIME, " +
                COLUMNNAME_COMPLETE_TIME + " DATETIME, " +
                COLUMNNAME_NETWORK_POLICY + " text, " +
                COLUMNNAME_OVERWRITE_POLICY + " text);";

        /**
         * First upgrade step: copies every row of the download table into the given list, one map
         * per row keyed by column name, then drops the table. It returns false for a null list
         * without touching the database, and false if any exception is thrown during the read or
         * the drop. The caller must pass an empty list, because rows are appended to it.
         */
        public boolean beforeUpgradeVersion(SQLiteDatabase db, ArrayList<HashMap<String, Object>> downList){
            // A null list makes the caller skip the restore, so the download table is neither
            // dropped nor rebuilt.
            if(downList == null) return false;
            boolean isBackupOk = true;
            Cursor cursor = null;
            try {
                // Selects all columns with no filter, newest insert_time first. Rows are later
                // inserted back in this order, so for rows inserted at times t1 < t2 < t3 the t3
                // row is restored first and receives the smallest new _id.
                cursor = db.query(TABLENAME_DOWNLOADINFOTABLE,
                        null,
                        null,
                        null,
                        null,
                        null,
                        COLUMNNAME_INSERT_TIME + " DESC");
                // A null cursor is treated like an empty table: nothing is copied but the table is
                // still dropped and the method returns true.
                if(cursor != null){
                    // moveToFirst is false for an empty table, so no maps are added; the drop
                    // still runs and the restore then recreates an empty table.
                    if(cursor.moveToFirst()){
                        HashMap<String, Object> table;
                        do{
                            table = new HashMap<>();
                            // All columns but _id and the two policy columns are copied; all are
                            // read as strings. A column missing from the old table makes the
                            // lookup fail, the exception path returns false and the table is not
                            // dropped.
                            table.put(COLUMNNAME_SERVER_ID, cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_ID)));
                            table.put(COLUMNNAME_SERVER_NAME, cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_NAME)));
                            table.put(COLUMNNAME_SERVER_HOST, cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_HOST)));
                            table.put(COLUMNNAME_SERVER_LOCAL_IP, cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_LOCAL_IP)));
                            table.put(COLUMNNAME_SERVER_MYCLOUDNAS_NAME, cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_MYCLOUDNAS_NAME)));
                            table.put(COLUMNNAME_SERVER_DDNS, cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_DDNS)));
                            table.put(COLUMNNAME_SERVER_EXTERNAL_IP, cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_EXTERNAL_IP)));
                            table.put(COLUMNNAME_SERVER_PORT, cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_PORT)));
                            table.put(COLUMNNAME_SSL_LOGIN, cursor.getString(cursor.getColumnIndex(COLUMNNAME_SSL_LOGIN)));
                            table.put(COLUMNNAME_USER_NAME, cursor.getString(cursor.getColumnIndex(COLUMNNAME_USER_NAME)));
                            table.put(COLUMNNAME_PASSWORD, cursor.getString(cursor.getColumnIndex(COLUMNNAME_PASSWORD)));
                            table.put(COLUMNNAME_FILE_TOTAL_SIZE, cursor.getString(cursor.getColumnIndex(COLUMNNAME_FILE_TOTAL_SIZE)));
                            table.put(COLUMNNAME_SOURCE_FILE_NAME, cursor.getString(cursor.getColumnIndex(COLUMNNAME_SOURCE_FILE_NAME)));
                            table.put(COLUMNNAME_DESTINATION_FILE_NAME, cursor.getString(cursor.getColumnIndex(COLUMNNAME_DESTINATION_FILE_NAME)));
                            table.put(COLUMNNAME_FROM_PATH, cursor.getString(cursor.getColumnIndex(COLUMNNAME_FROM_PATH)));
                            table.put(COLUMNNAME_TO_PATH, cursor.getString(cursor.getColumnIndex(COLUMNNAME_TO_PATH)));
                            table.put(COLUMNNAME_TASK_STATUS, cursor.getString(cursor.getColumnIndex(COLUMNNAME_TASK_STATUS)));
                            table.put(COLUMNNAME_TASK_ACTION, cursor.getString(cursor.getColumnIndex(COLUMNNAME_TASK_ACTION)));
                            table.put(COLUMNNAME_CONTENT_TYPE, cursor.getString(cursor.getColumnIndex(COLUMNNAME_CONTENT_TYPE)));
                            table.put(COLUMNNAME_INSERT_TIME, cursor.getString(cursor.getColumnIndex(COLUMNNAME_INSERT_TIME)));
                            table.put(COLUMNNAME_MODIFY_TIME, cursor.getString(cursor.getColumnIndex(COLUMNNAME_MODIFY_TIME)));
                            table.put(COLUMNNAME_COMPLETE_TIME, cursor.getString(cursor.getColumnIndex(COLUMNNAME_COMPLETE_TIME)));
                            downList.add(table);
                            // moveToNext followed by the isAfterLast test visits each row once;
                            // after the last row the cursor moves past the end and the loop stops.
                            cursor.moveToNext();
                        }while (!cursor.isAfterLast());
                    }
                }
                // Dropped only after every row has been copied; an exception earlier in the try
                // skips the drop and leaves the old table and its rows in place.
                db.execSQL("DROP TABLE IF EXISTS " + TABLENAME_DOWNLOADINFOTABLE);
            }catch (Exception e){
                // Any exception is logged and turned into a false result rather than being thrown
                // back to onUpgrade, so the other tables still get their upgrade steps.
                DebugLog.log(e);
                isBackupOk = false;
            }finally {
                // Closed on both success and failure; a null check covers a query that threw
                // before a cursor was assigned.
                if(cursor != null){
                    cursor.close();
                }
            }
            return isBackupOk;
        }
        /**
         * Second upgrade step: recreates the missing tables, works out one overwrite policy and
         * one network policy from the saved preferences, and inserts each copied map as a new row
         * with those two policies added.
         */
        public void afterUpgradeVersion(SQLiteDatabase db, ArrayList<HashMap<String, Object>> downList){
            // The download table was just dropped, so this recreates it with the current columns;
            // the other two tables still exist at this point and are left as they are.
            onCreate(db);

            // Default policies, taken from the saved preferences when available
            String defualUploadPolicy = Integer.valueOf(QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE).toString();
            // Defaults used when there is no context or no preferences: the overwrite rule and
            // network policy "0". Both are stored as decimal strings because the columns are text.
            String defualNetworkPolicy = Integer.valueOf(0).toString();
            // The context may be null when the helper was built with one; then the defaults above
            // are kept.
            if(mContext != null) {
                SharedPreferences settings = mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
                if(settings != null) {
                    // Both keys default to 0 when absent, which selects the overwrite rule and
                    // network policy "0".
                    int policyFromMkDef = settings.getInt("download_rule", 0);
                    int wifiOnly = settings.getInt("wifi_only", 0);
                    // Only the exact value 1 selects skip-existing. Example: download_rule 1 gives
                    // the skip-existing rule, while 0, 2 or a missing key give the overwrite rule.
                    if (policyFromMkDef == 1) {
                        defualUploadPolicy = Integer.valueOf(QCL_FileTransferPolicy.OVERWRITE_RULE_SKIP_EXISTING).toString();
                    } else {
                        defualUploadPolicy = Integer.valueOf(QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE).toString();
                    }
                    // Only the exact value 1 stores "1"; any other wifi_only value, or a missing
                    // key, stores "0".
                    if (wifiOnly == 1) {
                        defualNetworkPolicy = Integer.valueOf(1).toString();
                    } else {
                        defualNetworkPolicy = Integer.valueOf(0).toString();
                    }
                }
            }
            // A null list inserts nothing and leaves the recreated table empty.
            if(downList != null){
                int dataCount = 0;
                // The size check before the do-while keeps an empty list from reaching get(0),
                // which would throw.
                if(downList.size() > dataCount){
                    do{
                        HashMap<String, Object> table = downList.get(dataCount);
                        ContentValues cv = new ContentValues();
                        cv.put(COLUMNNAME_SERVER_ID, (String)table.get(COLUMNNAME_SERVER_ID));
                        cv.put(COLUMNNAME_SERVER_NAME, (String)table.get(COLUMNNAME_SERVER_NAME));
                        cv.put(COLUMNNAME_SERVER_HOST, (String)table.get(COLUMNNAME_SERVER_HOST));
                        cv.put(COLUMNNAME_SERVER_LOCAL_IP, (String)table.get(COLUMNNAME_SERVER_LOCAL_IP));
                        cv.put(COLUMNNAME_SERVER_MYCLOUDNAS_NAME, (String)table.get(COLUMNNAME_SERVER_MYCLOUDNAS_NAME));
                        cv.put(COLUMNNAME_SERVER_DDNS, (String)table.get(COLUMNNAME_SERVER_DDNS));
                        cv.put(COLUMNNAME_SERVER_EXTERNAL_IP, (String)table.get(COLUMNNAME_SERVER_EXTERNAL_IP));
                        cv.put(COLUMNNAME_SERVER_PORT, (String)table.get(COLUMNNAME_SERVER_PORT));
                        cv.put(COLUMNNAME_SSL_LOGIN, (String)table.get(COLUMNNAME_SSL_LOGIN));
                        cv.put(COLUMNNAME_USER_NAME, (String)table.get(COLUMNNAME_USER_NAME));
                        cv.put(COLUMNNAME_PASSWORD, (String)table.get(COLUMNNAME_PASSWORD));
                        cv.put(COLUMNNAME_FILE_TOTAL_SIZE, (String)table.get(COLUMNNAME_FILE_TOTAL_SIZE));
                        cv.put(COLUMNNAME_SOURCE_FILE_NAME, (String)table.get(COLUMNNAME_SOURCE_FILE_NAME));
                        cv.put(COLUMNNAME_DESTINATION_FILE_NAME, (String)table.get(COLUMNNAME_DESTINATION_FILE_NAME));
                        cv.put(COLUMNNAME_FROM_PATH, (String)table.get(COLUMNNAME_FROM_PATH));
                        cv.put(COLUMNNAME_TO_PATH, (String)table.get(COLUMNNAME_TO_PATH));
                        cv.put(COLUMNNAME_TASK_STATUS, (String)table.get(COLUMNNAME_TASK_STATUS));
                        cv.put(COLUMNNAME_TASK_ACTION, (String)table.get(COLUMNNAME_TASK_ACTION));
                        cv.put(COLUMNNAME_CONTENT_TYPE, (String)table.get(COLUMNNAME_CONTENT_TYPE));
                        cv.put(COLUMNNAME_INSERT_TIME, (String)table.get(COLUMNNAME_INSERT_TIME));
                        cv.put(COLUMNNAME_MODIFY_TIME, (String)table.get(COLUMNNAME_MODIFY_TIME));
                        cv.put(COLUMNNAME_COMPLETE_TIME, (String)table.get(COLUMNNAME_COMPLETE_TIME));
                        // Every restored row gets the same pair of policy strings. Example:
                        // download_rule 1 and wifi_only 0 store the skip-existing rule and "0" in
                        // every row, whatever the old rows held.
                        cv.put(COLUMNNAME_OVERWRITE_POLICY, defualUploadPolicy);
                        cv.put(COLUMNNAME_NETWORK_POLICY, defualNetworkPolicy);

                        // _id is left out, so the table assigns a new key to each inserted row.
                        db.insert(TABLENAME_DOWNLOADINFOTABLE, null, cv);
                        dataCount++;
                    }while (dataCount < downList.size());
                }
            }
        }
    }

    /**
     * Schema and upgrade logic for the upload records table; its columns match DownloadDatabase's,
     * and only the table name and the preference key for the overwrite rule differ.
     */
    public class UploadDatabase{
        public final static String TABLENAME_UPLOADINFOTABLE = "uploadinfotable";

        public final static String COLUMNNAME_ID = "_id";
        public final static String COLUMNNAME_SERVER_ID = "server_id";
        public final static String COLUMNNAME_SERVER_NAME = "server_name";
        public final static String COLUMNNAME_SERVER_HOST = "server_host";
        public final static String COLUMNNAME_SERVER_LOCAL_IP = "server_local_ip";
        public final static String COLUMNNAME_SERVER_MYCLOUDNAS_NAME = "server_mycloudnas_name";
        public final static String COLUMNNAME_SERVER_DDNS = "server_ddns";
        public final static String COLUMNNAME_SERVER_EXTERNAL_IP = "server_external_ip";
        public final static String COLUMNNAME_SERVER_PORT = "server_port";
        public final static String COLUMNNAME_SSL_LOGIN = "ssl_login";
        public final static String COLUMNNAME_USER_NAME = "user_name";
        public final static String COLUMNNAME_PASSWORD = "password";
        public final static String COLUMNNAME_FILE_TOTAL_SIZE = "file_size";
        public final static String COLUMNNAME_SOURCE_FILE_NAME = "source_file_name";
        public final static String COLUMNNAME_DESTINATION_FILE_NAME = "destination_file_name";
        public final static String COLUMNNAME_FROM_PATH = "from_path";
        public final static String COLUMNNAME_TO_PATH = "to_path";
        public final static String COLUMNNAME_TASK_STATUS = "task_status";
        public final static String COLUMNNAME_TASK_ACTION = "task_action";
        public final static String COLUMNNAME_CONTENT_TYPE = "content_type";
        public final static String COLUMNNAME_INSERT_TIME = "insert_time";
        public final static String COLUMNNAME_MODIFY_TIME = "modify_time";
        public final static String COLUMNNAME_COMPLETE_TIME = "complete_time";
        public final static String COLUMNNAME_NETWORK_POLICY = "network_policy";
        public final static String COLUMNNAME_OVERWRITE_POLICY = "overwrite_policy";

        /**
         * Same column set and types as the download table's statement, under the upload table
         * name.
         */
        public final static String CREATE_TABLE_SQL = "CREATE TABLE if not exists " + TABLENAME_UPLOADINFOTABLE + " (" +
                COLUMNNAME_ID + " INTEGER primary key autoincrement, " +
                COLUMNNAME_SERVER_ID + " text, " +
                COLUMNNAME_SERVER_NAME + " text, " +
                COLUMNNAME_SERVER_HOST + " text, " +
                COLUMNNAME_SERVER_LOCAL_IP + " text, " +
                COLUMNNAME_SERVER_MYCLOUDNAS_NAME + " text, " +
                COLUMNNAME_SERVER_DDNS + " text, " +
                COLUMNNAME_SERVER_EXTERNAL_IP + " text, " +
                COLUMNNAME_SERVER_PORT + " text, " +
                COLUMNNAME_SSL_LOGIN+ " text, " +
                COLUMNNAME_USER_NAME + " text, " +
                COLUMNNAME_PASSWORD + " text, " +
                COLUMNNAME_FILE_TOTAL_SIZE + " text, " +
                COLUMNNAME_SOURCE_FILE_NAME + " text, " +
                COLUMNNAME_DESTINATION_FILE_NAME + " text, " +
                COLUMNNAME_FROM_PATH + " text, " +
                COLUMNNAME_TO_PATH + " text, " +
                COLUMNNAME_TASK_STATUS + " text, " +
                COLUMNNAME_TASK_ACTION + " text, " +
                COLUMNNAME_CONTENT_TYPE + " text, " +
                COLUMNNAME_INSERT_TIME + " DATETIME, " +
                COLUMNNAME_MODIFY_TIME + " DATETIME, " +
                COLUMNNAME_COMPLETE_TIME + " DATETIME, " +
                COLUMNNAME_NETWORK_POLICY + " text, " +
                COLUMNNAME_OVERWRITE_POLICY + " text);";

        /**
         * Copies every upload row into the given list as one map per row, keyed by column name,
         * newest insert_time first, then drops the table. It returns false for a null list without
         * touching the database, and false if any exception occurs.
         */
        public boolean beforeUpgradeVersion(SQLiteDatabase db, ArrayList<HashMap<String, Object>> upList){
            if(upList == null) return false;
            boolean isBackupOk = true;
            Cursor cursor = null;
            try {
                cursor = db.query(TABLENAME_UPLOADINFOTABLE,
                        null,
                        null,
                        null,
                        null,
                        null,
                        COLUMNNAME_INSERT_TIME + " DESC");
                // Here the cursor is used without a null check; an exception from this point is
                // caught below and reported as a false result, in which case the table is not
                // dropped.
                if(cursor.moveToFirst()){
                    HashMap<String, Object> table;
                    do{
                        table = new HashMap<>();
                        table.put(COLUMNNAME_SERVER_ID, cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_ID)));
                        table.put(COLUMNNAME_SERVER_NAME, cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_NAME)));
                        table.put(COLUMNNAME_SERVER_HOST, cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_HOST)));
                        table.put(COLUMNNAME_SERVER_LOCAL_IP, cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_LOCAL_IP)));
                        table.put(COLUMNNAME_SERVER_MYCLOUDNAS_NAME, cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_MYCLOUDNAS_NAME)));
                        table.put(COLUMNNAME_SERVER_DDNS, cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_DDNS)));
                        table.put(COLUMNNAME_SERVER_EXTERNAL_IP, cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_EXTERNAL_IP)));
                        table.put(COLUMNNAME_SERVER_PORT, cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_PORT)));
                        table.put(COLUMNNAME_SSL_LOGIN, cursor.getString(cursor.getColumnIndex(COLUMNNAME_SSL_LOGIN)));
                        table.put(COLUMNNAME_USER_NAME, cursor.getString(cursor.getColumnIndex(COLUMNNAME_USER_NAME)));
                        table.put(COLUMNNAME_PASSWORD, cursor.getString(cursor.getColumnIndex(COLUMNNAME_PASSWORD)));
                        table.put(COLUMNNAME_FILE_TOTAL_SIZE, cursor.getString(cursor.getColumnIndex(COLUMNNAME_FILE_TOTAL_SIZE)));
                        table.put(COLUMNNAME_SOURCE_FILE_NAME, cursor.getString(cursor.getColumnIndex(COLUMNNAME_SOURCE_FILE_NAME)));
                        table.put(COLUMNNAME_DESTINATION_FILE_NAME, cursor.getString(cursor.getColumnIndex(COLUMNNAME_DESTINATION_FILE_NAME)));
                        table.put(COLUMNNAME_FROM_PATH, cursor.getString(cursor.getColumnIndex(COLUMNNAME_FROM_PATH)));
                        table.put(COLUMNNAME_TO_PATH, cursor.getString(cursor.getColumnIndex(COLUMNNAME_TO_PATH)));
                        table.put(COLUMNNAME_TASK_STATUS, cursor.getString(cursor.getColumnIndex(COLUMNNAME_TASK_STATUS)));
                        table.put(COLUMNNAME_TASK_ACTION, cursor.getString(cursor.getColumnIndex(COLUMNNAME_TASK_ACTION)));
                        table.put(COLUMNNAME_CONTENT_TYPE, cursor.getString(cursor.getColumnIndex(COLUMNNAME_CONTENT_TYPE)));
                        table.put(COLUMNNAME_INSERT_TIME, cursor.getString(cursor.getColumnIndex(COLUMNNAME_INSERT_TIME)));
                        table.put(COLUMNNAME_MODIFY_TIME, cursor.getString(cursor.getColumnIndex(COLUMNNAME_MODIFY_TIME)));
                        table.put(COLUMNNAME_COMPLETE_TIME, cursor.getString(cursor.getColumnIndex(COLUMNNAME_COMPLETE_TIME)));
                        upList.add(table);
                        cursor.moveToNext();
                    }while (!cursor.isAfterLast());
                }
                // Runs only after all rows have been copied, so a failure during the copy keeps
                // the old table.
                db.execSQL("DROP TABLE IF EXISTS " + TABLENAME_UPLOADINFOTABLE);
            }catch (Exception e){
                DebugLog.log(e);
                isBackupOk = false;
            }finally {
                if(cursor != null){
                    cursor.close();
                }
            }
            return isBackupOk;
        }
        /**
         * Recreates the upload table, then inserts each copied map with one overwrite policy and
         * one network policy worked out from the preferences.
         */
        public void afterUpgradeVersion(SQLiteDatabase db, ArrayList<HashMap<String, Object>> upList){
            onCreate(db);

            // Default policies, taken from the saved preferences when available
            String defualUploadPolicy = Integer.valueOf(QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE).toString();
            String defualNetworkPolicy = Integer.valueOf(0).toString();
            if(mContext != null) {
                SharedPreferences settings = mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
                if(settings != null) {
                    // Reads upload_rule rather than the download_rule key that the download table
                    // uses; wifi_only is shared by both tables.
                    int policyFromMkDef = settings.getInt("upload_rule", 0);
                    int wifiOnly = settings.getInt("wifi_only", 0);
                    if (policyFromMkDef == 1) {
                        defualUploadPolicy = Integer.valueOf(QCL_FileTransferPolicy.OVERWRITE_RULE_SKIP_EXISTING).toString();
                    } else {
                        defualUploadPolicy = Integer.valueOf(QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE).toString();
                    }
                    if (wifiOnly == 1) {
                        defualNetworkPolicy = Integer.valueOf(1).toString();
                    } else {
                        defualNetworkPolicy = Integer.valueOf(0).toString();
                    }
                }
            }
            // A null or empty list leaves the recreated upload table with no rows.
            if(upList != null){
                int dataCount = 0;
                if(upList.size() > dataCount){
                    do{
                        HashMap<String, Object> table = upList.get(dataCount);
                        ContentValues cv = new ContentValues();
                        cv.put(COLUMNNAME_SERVER_ID, (String)table.get(COLUMNNAME_SERVER_ID));
                        cv.put(COLUMNNAME_SERVER_NAME, (String)table.get(COLUMNNAME_SERVER_NAME));
                        cv.put(COLUMNNAME_SERVER_HOST, (String)table.get(COLUMNNAME_SERVER_HOST));
                        cv.put(COLUMNNAME_SERVER_LOCAL_IP, (String)table.get(COLUMNNAME_SERVER_LOCAL_IP));
                        cv.put(COLUMNNAME_SERVER_MYCLOUDNAS_NAME, (String)table.get(COLUMNNAME_SERVER_MYCLOUDNAS_NAME));
                        cv.put(COLUMNNAME_SERVER_DDNS, (String)table.get(COLUMNNAME_SERVER_DDNS));
                        cv.put(COLUMNNAME_SERVER_EXTERNAL_IP, (String)table.get(COLUMNNAME_SERVER_EXTERNAL_IP));
                        cv.put(COLUMNNAME_SERVER_PORT, (String)table.get(COLUMNNAME_SERVER_PORT));
                        cv.put(COLUMNNAME_SSL_LOGIN, (String)table.get(COLUMNNAME_SSL_LOGIN));
                        cv.put(COLUMNNAME_USER_NAME, (String)table.get(COLUMNNAME_USER_NAME));
                        cv.put(COLUMNNAME_PASSWORD, (String)table.get(COLUMNNAME_PASSWORD));
                        cv.put(COLUMNNAME_FILE_TOTAL_SIZE, (String)table.get(COLUMNNAME_FILE_TOTAL_SIZE));
                        cv.put(COLUMNNAME_SOURCE_FILE_NAME, (String)table.get(COLUMNNAME_SOURCE_FILE_NAME));
                        cv.put(COLUMNNAME_DESTINATION_FILE_NAME, (String)table.get(COLUMNNAME_DESTINATION_FILE_NAME));
                        cv.put(COLUMNNAME_FROM_PATH, (String)table.get(COLUMNNAME_FROM_PATH));
                        cv.put(COLUMNNAME_TO_PATH, (String)table.get(COLUMNNAME_TO_PATH));
                        cv.put(COLUMNNAME_TASK_STATUS, (String)table.get(COLUMNNAME_TASK_STATUS));
                        cv.put(COLUMNNAME_TASK_ACTION, (String)table.get(COLUMNNAME_TASK_ACTION));
                        cv.put(COLUMNNAME_CONTENT_TYPE, (String)table.get(COLUMNNAME_CONTENT_TYPE));
                        cv.put(COLUMNNAME_INSERT_TIME, (String)table.get(COLUMNNAME_INSERT_TIME));
                        cv.put(COLUMNNAME_MODIFY_TIME, (String)table.get(COLUMNNAME_MODIFY_TIME));
                        cv.put(COLUMNNAME_COMPLETE_TIME, (String)table.get(COLUMNNAME_COMPLETE_TIME));
                        cv.put(COLUMNNAME_OVERWRITE_POLICY, defualUploadPolicy);
                        cv.put(COLUMNNAME_NETWORK_POLICY, defualNetworkPolicy);

                        // As with downloads, the old _id is not restored and the new keys follow
                        // the newest-first order of the backup.
                        db.insert(TABLENAME_UPLOADINFOTABLE, null, cv);
                        dataCount++;
                    }while (dataCount < upList.size());
                }
            }
        }
    }

    /**
     * Schema and upgrade logic for the automatic photo upload table. It has its own column set,
     * and most columns are declared not null.
     */
    public class AutoUploadDatabase{
        public final static String TABLENAME_PHOTOAUTOUPLOADINFOTABLE = "photoautouploadtable";

        public final static String COLUMNNAME_ID = "_id";
        /**
         * Unlike the other two tables, this table stores a server_use_ssl column rather than
         * ssl_login.
         */
        public final static String COLUMNNAME_SERVER_USE_SSL = "server_use_ssl";
        public final static String COLUMNNAME_SERVER_ID = "server_id";
        public final static String COLUMNNAME_SERVER_NAME = "server_name";
        public final static String COLUMNNAME_SERVER_HOST = "server_host";
        public final static String COLUMNNAME_SERVER_LOCAL_IP = "server_local_ip";
        public final static String COLUMNNAME_SERVER_MYCLOUDNAS_NAME = "server_mycloudnas_name";
        public final static String COLUMNNAME_SERVER_DDNS = "server_ddns";
        public final static String COLUMNNAME_SERVER_EXTERNAL_IP = "server_external_ip";
        public final static String COLUMNNAME_SERVER_PORT = "server_port";
        public final static String COLUMNNAME_USER_NAME = "user_name";
        public final static String COLUMNNAME_PASSWORD = "password";
        public final static String COLUMNNAME_LOCAL_FILE_TOTAL_SIZE = "local_file_size";
        public final static String COLUMNNAME_UPLOAD_FILE_NAME = "upload_file_name";
        public final static String COLUMNNAME_UPLOAD_FILE_PATH = "upload_file_path";
        public final static String COLUMNNAME_UPLOAD_DEST_FOLDER = "upload_dest_folder";
        public final static String COLUMNNAME_UPLOAD_TASK_STATUS = "upload_task_status";
        public final static String COLUMNNAME_UPLOAD_TASK_NETWORK_POLICY = "upload_task_network_policy";
        public final static String COLUMNNAME_UPLOAD_TASK_OVERWRITE_POLICY = "upload_task_overwrite_policy";
        public final static String COLUMNNAME_INSERT_TIME = "insert_time";

        /**
         * Every column except _id and server_id is NOT NULL, so each insert must provide a value
         * for all of them, or that row is rejected.
         */
        public final static String CREATE_TABLE_SQL = "CREATE TABLE if not exists " + TABLENAME_PHOTOAUTOUPLOADINFOTABLE + " (" +
                COLUMNNAME_ID + " INTEGER primary key autoincrement, " +
                COLUMNNAME_SERVER_USE_SSL + " text not null, " +
                COLUMNNAME_SERVER_ID + " text, " +
                COLUMNNAME_SERVER_NAME + " text not null, " +
                COLUMNNAME_SERVER_HOST + " text not null, " +
                COLUMNNAME_SERVER_LOCAL_IP + " text not null, " +
                COLUMNNAME_SERVER_MYCLOUDNAS_NAME + " text not null, " +
                COLUMNNAME_SERVER_DDNS + " text not null, " +
                COLUMNNAME_SERVER_EXTERNAL_IP + " text not null, " +
                COLUMNNAME_SERVER_PORT + " text not null, " +
                COLUMNNAME_USER_NAME + " text not null, " +
                COLUMNNAME_PASSWORD + " text not null, " +
                COLUMNNAME_LOCAL_FILE_TOTAL_SIZE + " text not null, " +
                COLUMNNAME_UPLOAD_FILE_NAME + " text not null, " +
                COLUMNNAME_UPLOAD_FILE_PATH + " text not null, " +
                COLUMNNAME_UPLOAD_DEST_FOLDER + " text not null, " +
                COLUMNNAME_UPLOAD_TASK_STATUS + " text not null," +
                COLUMNNAME_UPLOAD_TASK_NETWORK_POLICY + " text not null," +
                COLUMNNAME_UPLOAD_TASK_OVERWRITE_POLICY + " text not null," +
                COLUMNNAME_INSERT_TIME + " DATETIME not null);";

        /**
         * Copies every auto-upload row into the given list as one map per row, newest insert_time
         * first, then drops the table. It returns false for a null list and false if any exception
         * occurs.
         */
        public boolean beforeUpgradeVersion(SQLiteDatabase db, ArrayList<HashMap<String, Object>> upList){
            if(upList == null) return false;
            boolean isBackupOk = true;
            Cursor cursor = null;
            try {
                cursor = db.query(TABLENAME_PHOTOAUTOUPLOADINFOTABLE,
                        null,
                        null,
                        null,
                        null,
                        null,
                        COLUMNNAME_INSERT_TIME + " DESC");
                if(cursor != null){
                    if(cursor.moveToFirst()){
                        HashMap<String, Object> table;
                        do{
                            table = new HashMap<>();
                            // server_id, server_name and the two policy columns are not copied;
                            // afterUpgradeVersion fills them from the current server and from the
                            // preferences instead.
                            table.put(COLUMNNAME_SERVER_USE_SSL, cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_USE_SSL)));
                            table.put(COLUMNNAME_SERVER_HOST, cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_HOST)));
                            table.put(COLUMNNAME_SERVER_LOCAL_IP, cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_LOCAL_IP)));
                            table.put(COLUMNNAME_SERVER_MYCLOUDNAS_NAME, cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_MYCLOUDNAS_NAME)));
                            table.put(COLUMNNAME_SERVER_DDNS, cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_DDNS)));
                            table.put(COLUMNNAME_SERVER_EXTERNAL_IP, cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_EXTERNAL_IP)));
                            table.put(COLUMNNAME_SERVER_PORT, cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_PORT)));
                            table.put(COLUMNNAME_USER_NAME, cursor.getString(cursor.getColumnIndex(COLUMNNAME_USER_NAME)));
                            table.put(COLUMNNAME_PASSWORD, cursor.getString(cursor.getColumnIndex(COLUMNNAME_PASSWORD)));
                            table.put(COLUMNNAME_LOCAL_FILE_TOTAL_SIZE, cursor.getString(cursor.getColumnIndex(COLUMNNAME_LOCAL_FILE_TOTAL_SIZE)));
                            table.put(COLUMNNAME_UPLOAD_FILE_NAME, cursor.getString(cursor.getColumnIndex(COLUMNNAME_UPLOAD_FILE_NAME)));
                            table.put(COLUMNNAME_UPLOAD_FILE_PATH, cursor.getString(cursor.getColumnIndex(COLUMNNAME_UPLOAD_FILE_PATH)));
                            table.put(COLUMNNAME_UPLOAD_DEST_FOLDER, cursor.getString(cursor.getColumnIndex(COLUMNNAME_UPLOAD_DEST_FOLDER)));
                            table.put(COLUMNNAME_UPLOAD_TASK_STATUS, cursor.getString(cursor.getColumnIndex(COLUMNNAME_UPLOAD_TASK_STATUS)));
                            table.put(COLUMNNAME_INSERT_TIME, cursor.getString(cursor.getColumnIndex(COLUMNNAME_INSERT_TIME)));
                            upList.add(table);
                            cursor.moveToNext();
                        }while (!cursor.isAfterLast());
                    }
                }
                // Dropped only after every row has been copied, so a failure during the copy
                // leaves the old table and its rows.
                db.execSQL("DROP TABLE IF EXISTS " + TABLENAME_PHOTOAUTOUPLOADINFOTABLE);
            }catch (Exception e){
                DebugLog.log(e);
                isBackupOk = false;
            }finally {
                if(cursor != null){
                    cursor.close();
                }
            }
            return isBackupOk;
        }
        /**
         * Recreates the auto-upload table, then inserts each copied map with its server id and
         * name taken from the current server and the two policies taken from the preferences.
         */
        public void afterUpgradeVersion(SQLiteDatabase db, ArrayList<HashMap<String, Object>> upList){
            onCreate(db);

            // For an empty or null list the preferences and server are never read; onCreate above
            // has still recreated the table.
            if(upList != null && upList.size() > 0){
                // Default policies, taken from the saved preferences when available
                String defualUploadPolicy = Integer.valueOf(QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE).toString();
                String defualNetworkPolicy = Integer.valueOf(0).toString();
                QCL_Server server = null;
                if(mContext != null) {
                    SharedPreferences settings = mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
                    if(settings != null) {
                        // Uses the same upload_rule and wifi_only keys as the upload table, with
                        // the same rule: only the value 1 switches away from the default.
                        int policyFromMkDef = settings.getInt("upload_rule", 0);
                        int wifiOnly = settings.getInt("wifi_only", 0);
                        if (policyFromMkDef == 1) {
                            defualUploadPolicy = Integer.valueOf(QCL_FileTransferPolicy.OVERWRITE_RULE_SKIP_EXISTING).toString();
                        } else {
                            defualUploadPolicy = Integer.valueOf(QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE).toString();
                        }
                        if (wifiOnly == 1) {
                            defualNetworkPolicy = Integer.valueOf(1).toString();
                        } else {
                            defualNetworkPolicy = Integer.valueOf(0).toString();
                        }
                    }
                    // Asked for once and reused for every row, so all restored rows get the same
                    // server id and name.
                    server = (new QBW_ServerController(mContext).getQsyncServer());
                }

                // The check at the top of this branch guarantees at least one element, so the
                // do-while can read index 0 before testing the size.
                int dataCount = 0;
                do{
                    HashMap<String, Object> table = upList.get(dataCount);
                    ContentValues cv = new ContentValues();
                    // With no context or no server, these two columns are not put, so the insert
                    // leaves them unset.
                    if(server != null){
                        cv.put(COLUMNNAME_SERVER_ID, server.getUniqueID());
                        cv.put(COLUMNNAME_SERVER_NAME, server.getName());
                    }
                    cv.put(COLUMNNAME_SERVER_USE_SSL,(String)table.get(COLUMNNAME_SERVER_USE_SSL));
                    cv.put(COLUMNNAME_SERVER_HOST, (String)table.get(COLUMNNAME_SERVER_HOST));
                    cv.put(COLUMNNAME_SERVER_LOCAL_IP, (String)table.get(COLUMNNAME_SERVER_LOCAL_IP));
                    cv.put(COLUMNNAME_SERVER_MYCLOUDNAS_NAME, (String)table.get(COLUMNNAME_SERVER_MYCLOUDNAS_NAME));
                    cv.put(COLUMNNAME_SERVER_DDNS, (String)table.get(COLUMNNAME_SERVER_DDNS));
                    cv.put(COLUMNNAME_SERVER_EXTERNAL_IP, (String)table.get(COLUMNNAME_SERVER_EXTERNAL_IP));
                    cv.put(COLUMNNAME_SERVER_PORT, (String)table.get(COLUMNNAME_SERVER_PORT));
                    cv.put(COLUMNNAME_USER_NAME, (String)table.get(COLUMNNAME_USER_NAME));
                    cv.put(COLUMNNAME_PASSWORD, (String)table.get(COLUMNNAME_PASSWORD));
                    cv.put(COLUMNNAME_LOCAL_FILE_TOTAL_SIZE, (String)table.get(COLUMNNAME_LOCAL_FILE_TOTAL_SIZE));
                    cv.put(COLUMNNAME_UPLOAD_FILE_NAME, (String)table.get(COLUMNNAME_UPLOAD_FILE_NAME));
                    cv.put(COLUMNNAME_UPLOAD_FILE_PATH, (String)table.get(COLUMNNAME_UPLOAD_FILE_PATH));
                    cv.put(COLUMNNAME_UPLOAD_DEST_FOLDER, (String)table.get(COLUMNNAME_UPLOAD_DEST_FOLDER));
                    cv.put(COLUMNNAME_UPLOAD_TASK_STATUS, (String)table.get(COLUMNNAME_UPLOAD_TASK_STATUS));
                    cv.put(COLUMNNAME_INSERT_TIME, (String)table.get(COLUMNNAME_INSERT_TIME));
                    // The same pair of policy strings goes into every restored row; the values the
                    // old rows held are not copied.
                    cv.put(COLUMNNAME_UPLOAD_TASK_OVERWRITE_POLICY, defualUploadPolicy);
                    cv.put(COLUMNNAME_UPLOAD_TASK_NETWORK_POLICY, defualNetworkPolicy);

                    // The inserted row gets a new _id; the copied insert_time string is kept, so
                    // the newest-first order stays in the data.
                    db.insert(TABLENAME_PHOTOAUTOUPLOADINFOTABLE, null, cv);
                    dataCount++;
                }while (dataCount < upList.size());
            }
        }
    }
}
