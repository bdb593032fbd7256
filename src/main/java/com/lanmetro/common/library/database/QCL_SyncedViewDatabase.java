/*
 * Defines the SQLite table that stores synced-view entries and carries its rows across a schema
 * upgrade. It returns its table and column names through overrides of the inherited base column
 * class, and it exposes the CREATE statement that the manager runs. An upgrade passes the rows
 * through a list that the caller owns. beforeUpgradeVersion copies every row into maps and drops
 * the table. afterUpgradeVersion then recreates the table and inserts the maps back, so the two
 * must be called in that order with the same list. Each map is keyed by column name and holds
 * String values, except folder_sync_type, which holds an Integer.
 */
package com.lanmetro.common.library.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanmetro.common.library.database.base.QCL_QsyncBaseDatabase;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds no instance state. The manager creates a new instance each time it hands column names to a
 * base-class helper, so instances can be created and discarded freely.
 */
public class QCL_SyncedViewDatabase extends QCL_QsyncBaseDatabase.QCL_QsyncBaseDatabaseColumn implements QCL_IDatabaseInterface
{
    /**
     * These overrides answer the base column class's requests for five column names (server id,
     * from path, file name and both NAS identifiers) with this class's constants. Renaming a
     * constant changes the column those requests resolve to.
     */
    @Override
    protected String getCOLUMNNAME_SERVER_UNIQUEID()
    {
        return COLUMNNAME_SERVER_UNIQUEID;
    }

    @Override
    protected String getCOLUMNNAME_FROM_PATH()
    {
        return COLUMNNAME_FROM_PATH;
    }

    @Override
    protected String getCOLUMNNAME_FILE_NAME()
    {
        return COLUMNNAME_FILE_NAME;
    }

    @Override
    protected String getCOLUMNNAME_NASUID()
    {
        return COLUMNNAME_NASUID;
    }

    @Override
    protected String getCOLUMNNAME_NAS_USER_ID()
    {
        return COLUMNNAME_NAS_USER_ID;
    }

    /**
     * One table name is shared by the CREATE statement, every manager query and the drop during
     * upgrade.
     */
    public static final String TABLENAME_SYNCED_VIEW_TABLE = "SyncedViewInfoTable";
    /**
     * _id is the autoincrement key and the only unique column. That makes it the only column on
     * which the manager's CONFLICT_REPLACE writes can collide. The upgrade does not restore it, so
     * rows get new ids.
     */
    public static final String COLUMNNAME_ID = "_id";

    /**
     * Holds the ordinal of a SyncType value, as the manager binds it. The schema default is 0.
     */
    public static final String COLUMNNAME_FOLDER_SYNC = "folder_sync_type";

    public static final String COLUMNNAME_SERVER_NAME = "server_name";

    public static final String COLUMNNAME_FILE_NAME = "file_name";

    public static final String COLUMNNAME_EXTENSION = "extension";

    public static final String COLUMNNAME_TO_PATH = "to_path";

    public static final String COLUMNNAME_CONTENT_TYPE = "content_type";

    public static final String COLUMNNAME_INSERT_TIME = "insert_time";

    public static final String COLUMNNAME_MODIFY_TIME = "modify_time";

    public static final String COLUMNNAME_COMPLETE_TIME = "complete_time";

    public static final String COLUMNNAME_LOCAL_FILE_LAST_MODIFY_TIME = "local_file_last_modify_time";
    
    public static final String COLUMNNAME_NASUID = "nas_uid";

    public static final String COLUMNNAME_NAS_USER_ID = "NasUserUid";

    public static final String COLUMNNAME_TIMEUSED = "time_used";

    public static final String COLUMNNAME_SERVER_UNIQUEID = "server_unique_id";

    /**
     * The size is declared as text, and the upgrade reads and rewrites it as a String, so it is
     * never converted to a number.
     */
    public static final String COLUMNNAME_FILE_TOTAL_SIZE = "file_size";

    public static final String COLUMNNAME_FROM_PATH = "from_path";


    /**
     * The "if not exists" clause makes this a no-op on an existing table, which lets the manager
     * run it on every open. server_unique_id, file_name and extension are NOT NULL, which is why
     * the restore step writes empty strings for missing values. DATETIME columns get numeric
     * affinity in SQLite, but text that does not parse as a number is kept as text.
     */
    public static final String CREATE_TABLE_SQL = "CREATE TABLE if not exists " + TABLENAME_SYNCED_VIEW_TABLE
            + " (" + COLUMNNAME_ID + " INTEGER primary key autoincrement, "
            + COLUMNNAME_SERVER_UNIQUEID + " text not null, "
            + COLUMNNAME_SERVER_NAME + " text, "
            +COLUMNNAME_FILE_NAME + " text not null, "
            +COLUMNNAME_EXTENSION + " text not null, "
            + COLUMNNAME_FILE_TOTAL_SIZE + " text, "
            + COLUMNNAME_FROM_PATH + " text, "
            + COLUMNNAME_TO_PATH + " text, "
            +COLUMNNAME_CONTENT_TYPE + " text, "
            +COLUMNNAME_INSERT_TIME + " DATETIME, "
            +COLUMNNAME_MODIFY_TIME + " DATETIME, "
            +COLUMNNAME_COMPLETE_TIME + " DATETIME, "
            +COLUMNNAME_LOCAL_FILE_LAST_MODIFY_TIME + " DATETIME, "
            +COLUMNNAME_NASUID + " text, "
            +COLUMNNAME_NAS_USER_ID + " text, "
            + COLUMNNAME_TIMEUSED + " DATETIME, "
            + COLUMNNAME_FOLDER_SYNC + " INTEGER default 0"
            + ");";

    @Override
    protected String getTableName() {
        return TABLENAME_SYNCED_VIEW_TABLE;
    }

    /**
     * Returns false without touching the database if either argument is null. It also returns
     * false if the query or the drop throws. A query that throws, for example because the table is
     * absent, also skips the drop. An empty table adds nothing to the list but is still dropped,
     * and true is returned.
     */
    @Override
    public boolean beforeUpgradeVersion(SQLiteDatabase db, ArrayList<HashMap<String, Object>> cache_data_list, int oldVersion, int newVersion) {
        if (db == null || cache_data_list == null) return false;
        boolean result = true;

        Cursor cursor = null;

        try
        {
            // Every column is fetched with the largest time_used first, and the list keeps that
            // order. afterUpgradeVersion inserts in list order, so those rows receive the lowest
            // new _id values.
            cursor = db.query(TABLENAME_SYNCED_VIEW_TABLE, null, null, null, null, null, QCL_SyncedViewDatabase.COLUMNNAME_TIMEUSED + " DESC");
            if (cursor != null && cursor.moveToFirst())
            {
                do
                {
                    HashMap<String, Object> map = new HashMap<String, Object>();

                    // Each column is copied only when the old table has it. getColumnIndex returns
                    // -1 for a column an older schema lacks, and the key is then absent from the
                    // map, which the restore step turns into a default. The copied _id is never
                    // read back.
                    if(cursor.getColumnIndex(QCL_SyncedViewDatabase.COLUMNNAME_ID) != -1) {
                        map.put(QCL_SyncedViewDatabase.COLUMNNAME_ID, cursor.getString(cursor.getColumnIndex(QCL_SyncedViewDatabase.COLUMNNAME_ID)));
                    }

                    if(cursor.getColumnIndex(QCL_SyncedViewDatabase.COLUMNNAME_SERVER_UNIQUEID) != -1) {
                        map.put(QCL_SyncedViewDatabase.COLUMNNAME_SERVER_UNIQUEID, cursor.getString(cursor.getColumnIndex(QCL_SyncedViewDatabase.COLUMNNAME_SERVER_UNIQUEID)));
                    }

                    if(cursor.getColumnIndex(QCL_SyncedViewDatabase.COLUMNNAME_SERVER_NAME) != -1) {
                        map.put(QCL_SyncedViewDatabase.COLUMNNAME_SERVER_NAME, cursor.getString(cursor.getColumnIndex(QCL_SyncedViewDatabase.COLUMNNAME_SERVER_NAME)));
                    }

                    if(cursor.getColumnIndex(QCL_SyncedViewDatabase.COLUMNNAME_FILE_NAME) != -1) {
                        map.put(QCL_SyncedViewDatabase.COLUMNNAME_FILE_NAME, cursor.getString(cursor.getColumnIndex(QCL_SyncedViewDatabase.COLUMNNAME_FILE_NAME)));
                    }

                    if(cursor.getColumnIndex(QCL_SyncedViewDatabase.COLUMNNAME_EXTENSION) != -1) {
                        map.put(QCL_SyncedViewDatabase.COLUMNNAME_EXTENSION, cursor.getString(cursor.getColumnIndex(QCL_SyncedViewDatabase.COLUMNNAME_EXTENSION)));
                    }

                    if(cursor.getColumnIndex(QCL_SyncedViewDatabase.COLUMNNAME_FILE_TOTAL_SIZE) != -1) {
                        map.put(QCL_SyncedViewDatabase.COLUMNNAME_FILE_TOTAL_SIZE, cursor.getString(cursor.getColumnIndex(QCL_SyncedViewDatabase.COLUMNNAME_FILE_TOTAL_SIZE)));
                    }

                    if(cursor.getColumnIndex(QCL_SyncedViewDatabase.COLUMNNAME_FROM_PATH) != -1) {
                        map.put(QCL_SyncedViewDatabase.COLUMNNAME_FROM_PATH, cursor.getString(cursor.getColumnIndex(QCL_SyncedViewDatabase.COLUMNNAME_FROM_PATH)));
                    }

                    if(cursor.getColumnIndex(QCL_SyncedViewDatabase.COLUMNNAME_TO_PATH) != -1) {
                        map.put(QCL_SyncedViewDatabase.COLUMNNAME_TO_PATH,cursor.getString(cursor.getColumnIndex(QCL_SyncedViewDatabase.COLUMNNAME_TO_PATH)));
                    }

                    if(cursor.getColumnIndex(QCL_SyncedViewDatabase.COLUMNNAME_CONTENT_TYPE) != -1) {
                        map.put(QCL_SyncedViewDatabase.COLUMNNAME_CONTENT_TYPE,cursor.getString(cursor.getColumnIndex(QCL_SyncedViewDatabase.COLUMNNAME_CONTENT_TYPE)));
                    }

                    if(cursor.getColumnIndex(QCL_SyncedViewDatabase.COLUMNNAME_INSERT_TIME) != -1) {
                        map.put(QCL_SyncedViewDatabase.COLUMNNAME_INSERT_TIME, cursor.getString(cursor.getColumnIndex(QCL_SyncedViewDatabase.COLUMNNAME_INSERT_TIME)));
                    }

                    if(cursor.getColumnIndex(QCL_SyncedViewDatabase.COLUMNNAME_MODIFY_TIME) != -1) {
                        map.put(QCL_SyncedViewDatabase.COLUMNNAME_MODIFY_TIME, cursor.getString(cursor.getColumnIndex(QCL_SyncedViewDatabase.COLUMNNAME_MODIFY_TIME)));
                    }

                    if(cursor.getColumnIndex(QCL_SyncedViewDatabase.COLUMNNAME_COMPLETE_TIME) != -1) {
                        map.put(QCL_SyncedViewDatabase.COLUMNNAME_COMPLETE_TIME, cursor.getString(cursor.getColumnIndex(QCL_SyncedViewDatabase.COLUMNNAME_COMPLETE_TIME)));
                    }

                    if(cursor.getColumnIndex(QCL_SyncedViewDatabase.COLUMNNAME_LOCAL_FILE_LAST_MODIFY_TIME) != -1) {
                        map.put(QCL_SyncedViewDatabase.COLUMNNAME_LOCAL_FILE_LAST_MODIFY_TIME, cursor.getString(cursor.getColumnIndex(QCL_SyncedViewDatabase.COLUMNNAME_LOCAL_FILE_LAST_MODIFY_TIME)));
                    }

                    if(cursor.getColumnIndex(QCL_SyncedViewDatabase.COLUMNNAME_NASUID) != -1) {
                        map.put(QCL_SyncedViewDatabase.COLUMNNAME_NASUID, cursor.getString(cursor.getColumnIndex(QCL_SyncedViewDatabase.COLUMNNAME_NASUID)));
                    }

                    if(cursor.getColumnIndex(QCL_SyncedViewDatabase.COLUMNNAME_NAS_USER_ID) != -1) {
                        map.put(QCL_SyncedViewDatabase.COLUMNNAME_NAS_USER_ID, cursor.getString(cursor.getColumnIndex(QCL_SyncedViewDatabase.COLUMNNAME_NAS_USER_ID)));
                    }

                    if(cursor.getColumnIndex(QCL_SyncedViewDatabase.COLUMNNAME_TIMEUSED) != -1) {
                        map.put(QCL_SyncedViewDatabase.COLUMNNAME_TIMEUSED, cursor.getString(cursor.getColumnIndex(QCL_SyncedViewDatabase.COLUMNNAME_TIMEUSED)));
                    }

                    // folder_sync_type is the only value read as an int. The map therefore holds
                    // an Integer, which the restore step unboxes with an (int) cast.
                    if(cursor.getColumnIndex(QCL_SyncedViewDatabase.COLUMNNAME_FOLDER_SYNC) != -1) {
                        map.put(QCL_SyncedViewDatabase.COLUMNNAME_FOLDER_SYNC, cursor.getInt(cursor.getColumnIndex(QCL_SyncedViewDatabase.COLUMNNAME_FOLDER_SYNC)));
                    }

                    cache_data_list.add(map);
                    // Moving before the isAfterLast test visits each row exactly once. After the
                    // last row the cursor sits after-last and the loop ends.
                    cursor.moveToNext();
                } while (!cursor.isAfterLast());
            }

            // The drop runs only after every row is in the list. From then until
            // afterUpgradeVersion recreates the table, the data exists only in memory.
            db.execSQL("DROP TABLE IF EXISTS " + TABLENAME_SYNCED_VIEW_TABLE);
        }

        catch (Exception e)
        {
            DebugLog.log(e);
            result = false;
        }
        finally
        {
            // The cursor is closed on the success path and the exception path alike, including
            // when the drop fails after a full read.
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Recreates the table and writes back the rows that beforeUpgradeVersion collected. The CREATE
     * runs outside the try, so an error there reaches the caller as an exception instead of a
     * false return. An empty list still leaves an empty table behind but returns false.
     */
    @Override
    public boolean afterUpgradeVersion(SQLiteDatabase db, ArrayList<HashMap<String, Object>> cache_data_list, int oldVersion, int newVersion) {
        if (db == null || cache_data_list == null) return false;
        boolean result = true;

        db.execSQL(CREATE_TABLE_SQL);

        try {
            if (cache_data_list != null && cache_data_list.size() > 0) {
                int count = 0;

                // Rows are inserted one at a time without a transaction. If a later map throws,
                // for example because a cast meets a value of another type, the rows already
                // inserted stay and false is returned.
                do {
                    HashMap<String, Object> tmp_map = cache_data_list.get(count);
                    ContentValues initialValues = new ContentValues();

                    // Each text column falls back to the empty string when its key is missing or
                    // null, so the NOT NULL columns accept the row. For example, a map from a
                    // schema without extension is stored with extension "".
                    String server_unique_id = "";
                    if (tmp_map.get(QCL_SyncedViewDatabase.COLUMNNAME_SERVER_UNIQUEID) != null)
                        server_unique_id = (String)tmp_map.get(QCL_SyncedViewDatabase.COLUMNNAME_SERVER_UNIQUEID);
                    initialValues.put(QCL_SyncedViewDatabase.COLUMNNAME_SERVER_UNIQUEID, server_unique_id);

                    String server_name = "";
                    if (tmp_map.get(QCL_SyncedViewDatabase.COLUMNNAME_SERVER_NAME) != null)
                        server_name = (String)tmp_map.get(QCL_SyncedViewDatabase.COLUMNNAME_SERVER_NAME);
                    initialValues.put(QCL_SyncedViewDatabase.COLUMNNAME_SERVER_NAME, server_name);

                    String file_name = "";
                    if (tmp_map.get(QCL_SyncedViewDatabase.COLUMNNAME_FILE_NAME) != null)
                        file_name = (String)tmp_map.get(QCL_SyncedViewDatabase.COLUMNNAME_FILE_NAME);
                    initialValues.put(QCL_SyncedViewDatabase.COLUMNNAME_FILE_NAME, file_name);

                    String extension = "";
                    if (tmp_map.get(QCL_SyncedViewDatabase.COLUMNNAME_EXTENSION) != null)
                        extension = (String)tmp_map.get(QCL_SyncedViewDatabase.COLUMNNAME_EXTENSION);
                    initialValues.put(QCL_SyncedViewDatabase.COLUMNNAME_EXTENSION, extension);

                    String fileTotalSize = "";
                    if (tmp_map.get(QCL_SyncedViewDatabase.COLUMNNAME_FILE_TOTAL_SIZE) != null)
                        fileTotalSize = (String)tmp_map.get(QCL_SyncedViewDatabase.COLUMNNAME_FILE_TOTAL_SIZE);
                    initialValues.put(QCL_SyncedViewDatabase.COLUMNNAME_FILE_TOTAL_SIZE, fileTotalSize);

                    String from_path = "";
                    if (tmp_map.get(QCL_SyncedViewDatabase.COLUMNNAME_FROM_PATH) != null)
                        from_path = (String)tmp_map.get(QCL_SyncedViewDatabase.COLUMNNAME_FROM_PATH);
                    initialValues.put(QCL_SyncedViewDatabase.COLUMNNAME_FROM_PATH, from_path);

                    String to_path = "";
                    if (tmp_map.get(QCL_SyncedViewDatabase.COLUMNNAME_TO_PATH) != null)
                        to_path = (String)tmp_map.get(QCL_SyncedViewDatabase.COLUMNNAME_TO_PATH);
                    initialValues.put(QCL_SyncedViewDatabase.COLUMNNAME_TO_PATH, to_path);

                    String contentType = "";
                    if (tmp_map.get(QCL_SyncedViewDatabase.COLUMNNAME_CONTENT_TYPE) != null)
                        contentType = (String)tmp_map.get(QCL_SyncedViewDatabase.COLUMNNAME_CONTENT_TYPE);
                    initialValues.put(QCL_SyncedViewDatabase.COLUMNNAME_CONTENT_TYPE, contentType);

                    String insert_time = "";
                    if (tmp_map.get(QCL_SyncedViewDatabase.COLUMNNAME_INSERT_TIME) != null)
                        insert_time = (String)tmp_map.get(QCL_SyncedViewDatabase.COLUMNNAME_INSERT_TIME);
                    initialValues.put(QCL_SyncedViewDatabase.COLUMNNAME_INSERT_TIME, insert_time);

                    String modify_time = "";
                    if (tmp_map.get(QCL_SyncedViewDatabase.COLUMNNAME_MODIFY_TIME) != null)
                        modify_time = (String)tmp_map.get(QCL_SyncedViewDatabase.COLUMNNAME_MODIFY_TIME);
                    initialValues.put(QCL_SyncedViewDatabase.COLUMNNAME_MODIFY_TIME, modify_time);

                    String complete_time = "";
                    if (tmp_map.get(QCL_SyncedViewDatabase.COLUMNNAME_COMPLETE_TIME) != null)
                        complete_time = (String)tmp_map.get(QCL_SyncedViewDatabase.COLUMNNAME_COMPLETE_TIME);
                    initialValues.put(QCL_SyncedViewDatabase.COLUMNNAME_COMPLETE_TIME, complete_time);

                    String last_modify = "";
                    if (tmp_map.get(QCL_SyncedViewDatabase.COLUMNNAME_LOCAL_FILE_LAST_MODIFY_TIME) != null)
                        last_modify = (String)tmp_map.get(QCL_SyncedViewDatabase.COLUMNNAME_LOCAL_FILE_LAST_MODIFY_TIME);
                    initialValues.put(QCL_SyncedViewDatabase.COLUMNNAME_LOCAL_FILE_LAST_MODIFY_TIME, last_modify);

                    String nasuid = "";
                    if (tmp_map.get(QCL_SyncedViewDatabase.COLUMNNAME_NASUID) != null)
                        nasuid = (String)tmp_map.get(QCL_SyncedViewDatabase.COLUMNNAME_NASUID);
                    initialValues.put(QCL_SyncedViewDatabase.COLUMNNAME_NASUID, nasuid);

                    String nasuserid = "";
                    if (tmp_map.get(QCL_SyncedViewDatabase.COLUMNNAME_NAS_USER_ID) != null)
                        nasuserid = (String)tmp_map.get(QCL_SyncedViewDatabase.COLUMNNAME_NAS_USER_ID);
                    initialValues.put(QCL_SyncedViewDatabase.COLUMNNAME_NAS_USER_ID, nasuserid);

                    String timeused = "";
                    if (tmp_map.get(QCL_SyncedViewDatabase.COLUMNNAME_TIMEUSED) != null)
                        timeused = (String)tmp_map.get(QCL_SyncedViewDatabase.COLUMNNAME_TIMEUSED);
                    initialValues.put(QCL_SyncedViewDatabase.COLUMNNAME_TIMEUSED, timeused);

                    // A missing folder_sync_type becomes 0, the same value as the column default.
                    int folder_sync_type = 0;
                    if (tmp_map.get(QCL_SyncedViewDatabase.COLUMNNAME_FOLDER_SYNC) !=null)
                        folder_sync_type = (int)tmp_map.get(QCL_SyncedViewDatabase.COLUMNNAME_FOLDER_SYNC);
                    initialValues.put(QCL_SyncedViewDatabase.COLUMNNAME_FOLDER_SYNC, folder_sync_type);

                    // insert signals a rejected row by returning -1 rather than throwing. That
                    // value is not read, so result reflects only thrown errors.
                    db.insert(TABLENAME_SYNCED_VIEW_TABLE, null, initialValues);

                    count++;
                }
                while (count < cache_data_list.size());
            }
            else
            {
                result = false;
            }
        }
        catch (Exception e)
        {
            DebugLog.log(e);
            result = false;
        }

        return result;
    }
}
