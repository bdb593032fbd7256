/*
 * Defines the SQLite table that stores offline file entries, two views derived from it, and the
 * steps that move an existing table forward from older schema versions. beforeUpgradeVersion is
 * the entry point. It walks the versions in order through a fall-through switch and runs each step
 * in its own transaction. Versions up to 3 copy every row into the caller's list with
 * beforeUpgradeVersionPrev, drop the table, and then rebuild and refill it with
 * afterUpgradeVersionPrev. Later steps either rebuild the table by rename, create, copy and drop,
 * or add the team folder and path prefix views. The column constants are shared by the table SQL,
 * the view SQL and the copy code, so a renamed column has to change in all of them at once.
 */
package com.lanmetro.common.library.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.lanmetro.common.library.database.base.QCL_QsyncBaseDatabase;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Holds the column names, creation SQL and migration steps for the offline file table. The
 * overridden methods are the hooks the database interface calls during an upgrade and when it
 * needs the table name.
 */
public class QCL_OfflineFileInfoDatabase extends QCL_QsyncBaseDatabase.QCL_QsyncBaseDatabaseColumn implements QCL_IDatabaseInterface{

    /**
     * CREATE_TABLE_SQL creates neither view. The team folder view comes from
     * upgradeDatabaseToVersion6 or afterUpgradeVersionPrev, and the path prefix view only from
     * upgradeDatabaseToVersion8.
     */
    public static final String VIEW_OFFLINEFILEINFOTABLE_TEAMFOLDER = "view_offlineFileInfoTableTeamFolder";
    /**
     * The path prefix SQL gets its LIKE wildcard by passing HOMEQSYNC + "%" as a format argument,
     * so String.format never reads that % as a directive. Locale.US keeps the %d for 2 in ASCII
     * digits.
     */
    public static final String VIEW_OFFLINEFILEINFOTABLE_PATHPREFIX = "view_offlineFileInfoTable_PathPrefix";

    /**
     * Every statement in this class builds on this name. getTableName returns the same text as its
     * own literal, so the two must change together.
     */
    public static final String TABLENAME_OFFLINE_FILE_INFO_TABLE = "OfflineFileInfoTable";
    /**
     * These protected getters return the same names as the matching constants below and can be
     * overridden. The SQL and copy code in this class use the constants directly, so an override
     * does not change them.
     */
    protected String getCOLUMNNAME_NAS_USER_ID()
    {
        return "NasUserUid";
    }

    protected String getCOLUMNNAME_NASUID()
    {
        return "nas_uid";
    }

    protected String getCOLUMNNAME_SERVER_UNIQUEID()
    {
        return "server_unique_id";
    }

    protected String getCOLUMNNAME_FILE_NAME()
    {
        return "file_name";
    }

    protected String getCOLUMNNAME_FROM_PATH()
    {
        return "from_path";
    }
    /**
     * These constants build CREATE_TABLE_SQL, the view SQL and every rebuild statement. Renaming
     * one also renames it in the SELECT that reads the old table during a rebuild, so that old
     * table must already use the new name.
     */
    public static final String COLUMNNAME_ID = "_id";
    public static final String COLUMNNAME_SERVER_UNIQUEID = "server_unique_id";
    public static final String COLUMNNAME_SERVER_NAME = "server_name";
    public static final String COLUMNNAME_FILE_NAME = "file_name";
    public static final String COLUMNNAME_FROM_PATH = "from_path";
    public static final String COLUMNNAME_NASUID = "nas_uid";
    public static final String COLUMNNAME_NAS_USER_ID = "NasUserUid";

    public static final String COLUMNNAME_EXTENSION = "extension";
    public static final String COLUMNNAME_LINK_ID = "link_id";
    public static final String COLUMNNAME_DURATION = "duration";
    public static final String COLUMNNAME_FILE_TOTAL_SIZE = "file_size";

    public static final String COLUMNNAME_TO_PATH = "to_path";
    public static final String COLUMNNAME_OVERWRITE_POLICY = "overwrite_policy";
    public static final String COLUMNNAME_CONFLICT_POLICY = "conflict_policy";
    public static final String COLUMNNAME_NETWORK_POLICY = "network_policy";
    public static final String COLUMNNAME_IMAGE_URL = "image_url";
    public static final String COLUMNNAME_FILE_ID = "file_id";
    public static final String COLUMNNAME_TYPE = "type";
    public static final String COLUMNNAME_DEVICE_WIPED = "device_wiped";
    public static final String COLUMNNAME_TIMEUSED = "time_used";
    public static final String COLUMNNAME_DISPLAY_PATH = "display_path";
    public static final String COLUMNNAME_PARENT_DIR = "parent_dir";
    public static final String COLUMNNAME_OLD_PATH = "old_path";
    public static final String COLUMNNAME_TASK_STATUS = "task_status";
    public static final String COLUMNNAME_TASK_ACTION = "task_action";
    public static final String COLUMNNAME_TASK_TODO = "task_todo";
    public static final String COLUMNNAME_CONTENT_TYPE = "content_type";
    public static final String COLUMNNAME_INSERT_TIME = "insert_time";
    public static final String COLUMNNAME_MODIFY_TIME = "modify_time";
    public static final String COLUMNNAME_COMPLETE_TIME = "complete_time";
    public static final String COLUMNNAME_LOCAL_FILE_LAST_MODIFY_TIME = "local_file_last_modify_time";
    public static final String COLUMNNAME_MARK_DELETED = "mark_deleted";
    /**
     * Added by upgradeDatabaseToVersion7 and absent from every copy list and from
     * afterUpgradeVersionPrev, so each migrated row takes the default of 1.
     */
    public static final String COLUMNNAME_SET_OFFLINE = "setOffline";
    /**
     * The path prefix view lists only rows whose value here equals 2.
     */
    public static final String COLUMNNAME_FOLDER_SYNC = "folder_sync_type";
    /**
     * Column aliases produced by the two views, not columns of the table.
     */
    public static final String COLUMNNAME_VIEW_TEAMFOLDER = "teamFolder";
    public static final String COLUMNNAME_VIEW_PATHPREFIX = "PathPrefix";
    /**
     * Rows under this prefix report exactly this 13-character string as their path prefix. The
     * view gets it as the first length('/home/.Qsync/') characters of from_path.
     */
    private static final String HOMEQSYNC = "/home/.Qsync/";

    public static final String CREATE_VIEW_OFFLINE_FILEINFO_TABLE_TEAMFOLDER_SQL =
            String.format("CREATE VIEW if not exists %s AS SELECT * FROM" + "\n" +
                    "(" + "\n" +
                    "SELECT %s AS %s,%s,%s,%s FROM %s WHERE (" + QCL_OfflineFileInfoDatabase.COLUMNNAME_FROM_PATH + " LIKE 'qtf://________________________________________/')" + "\n" +
                    "UNION ALL" + "\n" +
                    "SELECT %s AS %s,%s,%s,%s FROM %s WHERE (" + QCL_OfflineFileInfoDatabase.COLUMNNAME_PARENT_DIR + " LIKE 'qtf://________________________________________/')" + "\n" +
                    ")" + "\n" +
                    "GROUP BY %s", VIEW_OFFLINEFILEINFOTABLE_TEAMFOLDER, QCL_OfflineFileInfoDatabase.COLUMNNAME_FROM_PATH, QCL_OfflineFileInfoDatabase.COLUMNNAME_VIEW_TEAMFOLDER, QCL_OfflineFileInfoDatabase.COLUMNNAME_SERVER_UNIQUEID, QCL_OfflineFileInfoDatabase.COLUMNNAME_NASUID, QCL_OfflineFileInfoDatabase.COLUMNNAME_NAS_USER_ID, QCL_OfflineFileInfoDatabase.TABLENAME_OFFLINE_FILE_INFO_TABLE, QCL_OfflineFileInfoDatabase.COLUMNNAME_PARENT_DIR, QCL_OfflineFileInfoDatabase.COLUMNNAME_VIEW_TEAMFOLDER, QCL_OfflineFileInfoDatabase.COLUMNNAME_SERVER_UNIQUEID, QCL_OfflineFileInfoDatabase.COLUMNNAME_NASUID, QCL_OfflineFileInfoDatabase.COLUMNNAME_NAS_USER_ID, QCL_OfflineFileInfoDatabase.TABLENAME_OFFLINE_FILE_INFO_TABLE, QCL_OfflineFileInfoDatabase.COLUMNNAME_VIEW_TEAMFOLDER);

    /*
*
CREATE VIEW if not exists view_offlineFileInfoTable_PathPrefix AS
SELECT substr(f.from_path, 1, length('/home/.Qsync/')) AS PathPrefix FROM OfflineFileInfoTable as f WHERE f.from_path LIKE '/home/.Qsync/%' and f.folder_sync_type=2
UNION
SELECT substr(f.from_path, 1, instr(substr(f.from_path, 2), '/') + 1) AS PathPrefix FROM OfflineFileInfoTable as f WHERE f.from_path NOT LIKE '/home/.Qsync/%' and f.folder_sync_type=2
*/

    public static final String CREATE_VIEW_OFFLINE_FILEINFO_TABLE_PATHPREFIX_SQL =
            String.format(Locale.US, "CREATE VIEW if not exists %s AS "
           +  "SELECT substr(%s, 1, length('%s')) AS %s FROM %s WHERE %s LIKE '%s' and %s = %d"
                    +"\n" + "UNION "
           +  "SELECT substr(%s, 1, instr(substr(%s, 2), '/') + 1) AS %s FROM %s WHERE %s NOT LIKE '%s' and %s = %d"

                    , VIEW_OFFLINEFILEINFOTABLE_PATHPREFIX //create view name
                    //1.sud string
                    , COLUMNNAME_FROM_PATH , HOMEQSYNC
                    , COLUMNNAME_VIEW_PATHPREFIX ,TABLENAME_OFFLINE_FILE_INFO_TABLE
                    //where 1.sud string
                    , COLUMNNAME_FROM_PATH , HOMEQSYNC + "%"
                    , COLUMNNAME_FOLDER_SYNC, 2
                    //2.sud string
                    , COLUMNNAME_FROM_PATH ,COLUMNNAME_FROM_PATH
                    , COLUMNNAME_VIEW_PATHPREFIX ,TABLENAME_OFFLINE_FILE_INFO_TABLE
                    //where 2.sud string
                    , COLUMNNAME_FROM_PATH , HOMEQSYNC + "%"
                    , COLUMNNAME_FOLDER_SYNC, 2);


    /**
     * The current full layout, used in this class only by afterUpgradeVersionPrev; the rebuild
     * steps spell out their own column lists. server_unique_id, file_name and extension are NOT
     * NULL, which is why afterUpgradeVersionPrev turns missing values into empty strings.
     * mark_deleted, setOffline and folder_sync_type fall back to 0, 1 and 0 when an insert leaves
     * them out.
     */
    public static final String CREATE_TABLE_SQL = "CREATE TABLE if not exists " + TABLENAME_OFFLINE_FILE_INFO_TABLE + " ("
            + COLUMNNAME_ID + " INTEGER primary key autoincrement, "
            + COLUMNNAME_SERVER_UNIQUEID + " text not null, "
            + COLUMNNAME_SERVER_NAME + " text, "
            + COLUMNNAME_FILE_NAME + " text not null, "
            + COLUMNNAME_EXTENSION + " text not null, "
            + COLUMNNAME_FILE_TOTAL_SIZE + " text, "
            + COLUMNNAME_FROM_PATH + " text, "
            + COLUMNNAME_TO_PATH + " text, "
            + COLUMNNAME_DISPLAY_PATH + " text, "
            + COLUMNNAME_PARENT_DIR + " text, "
            + COLUMNNAME_OLD_PATH + " text, "
            + COLUMNNAME_TASK_STATUS + " text, "
            + COLUMNNAME_TASK_ACTION + " text, "
            + COLUMNNAME_TASK_TODO + " text, "
            + COLUMNNAME_CONTENT_TYPE + " text, "
            + COLUMNNAME_LINK_ID + " text, "
            + COLUMNNAME_DURATION + " text, "
            + COLUMNNAME_INSERT_TIME + " DATETIME, "
            + COLUMNNAME_MODIFY_TIME + " DATETIME, "
            + COLUMNNAME_COMPLETE_TIME + " DATETIME, "
            + COLUMNNAME_NETWORK_POLICY + " text, "
            + COLUMNNAME_OVERWRITE_POLICY + " text, "
            + COLUMNNAME_CONFLICT_POLICY + " text, "
            + COLUMNNAME_IMAGE_URL + " text, "
            + COLUMNNAME_FILE_ID + " text, "
            + COLUMNNAME_TYPE + " text, "
            + COLUMNNAME_LOCAL_FILE_LAST_MODIFY_TIME + " DATETIME, "
            + COLUMNNAME_NASUID + " text, "
            + COLUMNNAME_NAS_USER_ID + " text, "
            + COLUMNNAME_DEVICE_WIPED + " text, "
            + COLUMNNAME_TIMEUSED + " DATETIME, "
            + COLUMNNAME_MARK_DELETED + " INTEGER default 0, "
            + COLUMNNAME_SET_OFFLINE + " INTEGER default 1, "
            + COLUMNNAME_FOLDER_SYNC + " INTEGER default 0);";

    /**
     * Every path returns true: when steps ran, when they were skipped because newVersion was
     * reached, and when one threw. A throwing step skips setTransactionSuccessful, so
     * endTransaction does not commit it, and the early return stops every later step. For example,
     * oldVersion 4 with newVersion 6 runs upgradeDatabaseToVersion5 and upgradeDatabaseToVersion6,
     * then stops at the guard in case 6. oldVersion 7 with newVersion 8 only adds the path prefix
     * view.
     */
    @Override
    public boolean beforeUpgradeVersion(SQLiteDatabase database, ArrayList<HashMap<String, Object>> dataArray, int oldVersion, int newVersion) {

        // Each step falls through to the next one until newVersion is reached
        switch(oldVersion){
            // Versions 0 to 3 share one path: copy the rows out, drop the table, recreate it in
            // the current layout, then fall into the later steps.
            case 0:
            case 1:
            case 2:
            case 3:
                // Stops once the target is reached. The same guard opens each later case so that a
                // partial upgrade ends exactly at newVersion.
                if(newVersion <= 3)
                    return true;
                // Each step opens its own transaction, so a failure in a later step does not undo
                // steps that already committed.
                database.beginTransaction();
                try{
                    // afterUpgradeVersionPrev runs only if the rows were copied and the table
                    // dropped. Both methods catch their own exceptions, so whatever they return,
                    // setTransactionSuccessful still runs.
                    if(beforeUpgradeVersionPrev(database, dataArray, oldVersion, newVersion))
                        afterUpgradeVersionPrev(database, dataArray, oldVersion, newVersion);
                    database.setTransactionSuccessful();
                }
                catch(Throwable throwable){
                    DebugLog.log("onUpgrade, " + throwable.getMessage());
                    // Returning from inside catch still runs the finally block, so endTransaction
                    // is called before the method exits.
                    return true;
                }
                finally{
                    database.endTransaction();
                }
            // This rebuild adds parent_dir. Coming from the 0 to 3 path, it rebuilds a table that
            // already has the current layout: setOffline drops out until step 7 adds it back with
            // default 1, and parent_dir starts null.
            case 4:
                if(newVersion <= 4)
                    return true;
                database.beginTransaction();
                try{
                    upgradeDatabaseToVersion5(database);
                    database.setTransactionSuccessful();
                }
                catch(Throwable throwable){
                    DebugLog.log("onUpgrade, " + throwable.getMessage());
                    return true;
                }
                finally{
                    database.endTransaction();
                }
            // Adds the team folder view. CREATE VIEW if not exists makes this a no-op when
            // afterUpgradeVersionPrev already created it.
            case 5:
                if(newVersion <= 5)
                    return true;
                database.beginTransaction();
                try{
                    upgradeDatabaseToVersion6(database);
                    database.setTransactionSuccessful();
                }
                catch(Throwable throwable){
                    DebugLog.log("onUpgrade, " + throwable.getMessage());
                    return true;
                }
                finally{
                    database.endTransaction();
                }
            // This rebuild adds setOffline.
            case 6:
                if(newVersion <= 6) {
                    return true;
                }
                database.beginTransaction();
                try{
                    upgradeDatabaseToVersion7(database);
                    database.setTransactionSuccessful();
                }
                catch(Throwable throwable){
                    DebugLog.log("onUpgrade, " + throwable.getMessage());
                    return true;
                }
                finally{
                    database.endTransaction();
                }
            case 7:
                // The last step. Here a throw is logged and execution continues to return true.
                // There is no case 8, so any oldVersion of 8 or more goes to default.
                if (newVersion > 7) {
                    database.beginTransaction();
                    try {
                        upgradeDatabaseToVersion8(database);
                        database.setTransactionSuccessful();
                    }
                    catch(Throwable throwable){
                        DebugLog.log("onUpgrade, " + throwable.getMessage());
                    }
                    finally{
                        database.endTransaction();
                    }
                }
                return true;

            // Versions with no case here need no work.
            default:
                return true;
        }
    }
    /**
     * Rebuilds the table through a temporary copy: rename the old table, create the new layout,
     * copy the listed columns across keeping each _id, then drop the copy. This layout has
     * display_path but no parent_dir or setOffline. display_path is not in the copy list, so
     * copied rows start with it null. The SELECT names each listed column of the old table, so the
     * old table must have all of them.
     */
    @Deprecated
    private void upgradeDatabaseToVersion4(SQLiteDatabase database){
        // Fixed temporary name. If a table by this name already exists, the rename throws and
        // nothing after it runs.
        String tableTemp = "offline_temp_table";
        database.execSQL("ALTER TABLE " + TABLENAME_OFFLINE_FILE_INFO_TABLE + " RENAME TO " + tableTemp);
        database.execSQL("CREATE TABLE " + TABLENAME_OFFLINE_FILE_INFO_TABLE + " (" + COLUMNNAME_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMNNAME_SERVER_UNIQUEID + " text NOT NULL, " + COLUMNNAME_SERVER_NAME + " text, " + COLUMNNAME_FILE_NAME + " text NOT NULL, " + COLUMNNAME_EXTENSION + " text NOT NULL, " + COLUMNNAME_FILE_TOTAL_SIZE + " text, " + COLUMNNAME_FROM_PATH + " text, " + COLUMNNAME_TO_PATH + " text, " + COLUMNNAME_DISPLAY_PATH + " TEXT, " + COLUMNNAME_OLD_PATH + " text, " + COLUMNNAME_TASK_STATUS + " text, " + COLUMNNAME_TASK_ACTION + " text, " + COLUMNNAME_TASK_TODO + " text, " + COLUMNNAME_CONTENT_TYPE + " text, " + COLUMNNAME_LINK_ID + " text, " + COLUMNNAME_DURATION + " text, " + COLUMNNAME_INSERT_TIME + " DATETIME, " + COLUMNNAME_MODIFY_TIME + " DATETIME, " + COLUMNNAME_COMPLETE_TIME + " DATETIME, " + COLUMNNAME_NETWORK_POLICY + " text, " + COLUMNNAME_OVERWRITE_POLICY + " text, " + COLUMNNAME_CONFLICT_POLICY + " text, " + COLUMNNAME_IMAGE_URL + " text, " + COLUMNNAME_FILE_ID + " text, " + COLUMNNAME_TYPE + " text, " + COLUMNNAME_LOCAL_FILE_LAST_MODIFY_TIME + " DATETIME, " + COLUMNNAME_NASUID + " text, " + COLUMNNAME_NAS_USER_ID + " text, " + COLUMNNAME_DEVICE_WIPED + " text, " + COLUMNNAME_TIMEUSED + " DATETIME, " + COLUMNNAME_MARK_DELETED + " INTEGER DEFAULT 0, " + COLUMNNAME_FOLDER_SYNC + " INTEGER DEFAULT 0)");

        database.execSQL("INSERT INTO " + TABLENAME_OFFLINE_FILE_INFO_TABLE + " ("
                + COLUMNNAME_ID + ", "
                + COLUMNNAME_SERVER_UNIQUEID + ", "
                + COLUMNNAME_SERVER_NAME + ", "
                + COLUMNNAME_FILE_NAME + ", "
                + COLUMNNAME_EXTENSION + ", "
                + COLUMNNAME_FILE_TOTAL_SIZE + ", "
                + COLUMNNAME_FROM_PATH + ", "
                + COLUMNNAME_TO_PATH + ", "
                + COLUMNNAME_OLD_PATH + ", "
                + COLUMNNAME_TASK_STATUS + ", "
                + COLUMNNAME_TASK_ACTION + ", "
                + COLUMNNAME_TASK_TODO + ", "
                + COLUMNNAME_CONTENT_TYPE + ", "
                + COLUMNNAME_LINK_ID + ", "
                + COLUMNNAME_DURATION + ", "
                + COLUMNNAME_INSERT_TIME + ", "
                + COLUMNNAME_MODIFY_TIME + ", "
                + COLUMNNAME_COMPLETE_TIME + ", "
                + COLUMNNAME_NETWORK_POLICY + ", "
                + COLUMNNAME_OVERWRITE_POLICY + ", "
                + COLUMNNAME_CONFLICT_POLICY + ", "
                + COLUMNNAME_IMAGE_URL + ", "
                + COLUMNNAME_FILE_ID + ", "
                + COLUMNNAME_TYPE + ", "
                + COLUMNNAME_LOCAL_FILE_LAST_MODIFY_TIME + ", "
                + COLUMNNAME_NASUID + ", "
                + COLUMNNAME_NAS_USER_ID + ", "
                + COLUMNNAME_DEVICE_WIPED + ", "
                + COLUMNNAME_TIMEUSED + ", "
                + COLUMNNAME_MARK_DELETED + ", "
                + COLUMNNAME_FOLDER_SYNC + ") SELECT "
                + COLUMNNAME_ID + ", "
                + COLUMNNAME_SERVER_UNIQUEID + ", "
                + COLUMNNAME_SERVER_NAME + ", "
                + COLUMNNAME_FILE_NAME + ", "
                + COLUMNNAME_EXTENSION + ", "
                + COLUMNNAME_FILE_TOTAL_SIZE + ", "
                + COLUMNNAME_FROM_PATH + ", "
                + COLUMNNAME_TO_PATH + ", "
                + COLUMNNAME_OLD_PATH + ", "
                + COLUMNNAME_TASK_STATUS + ", "
                + COLUMNNAME_TASK_ACTION + ", "
                + COLUMNNAME_TASK_TODO + ", "
                + COLUMNNAME_CONTENT_TYPE + ", "
                + COLUMNNAME_LINK_ID + ", "
                + COLUMNNAME_DURATION + ", "
                + COLUMNNAME_INSERT_TIME + ", "
                + COLUMNNAME_MODIFY_TIME + ", "
                + COLUMNNAME_COMPLETE_TIME + ", "
                + COLUMNNAME_NETWORK_POLICY + ", "
                + COLUMNNAME_OVERWRITE_POLICY + ", "
                + COLUMNNAME_CONFLICT_POLICY + ", "
                + COLUMNNAME_IMAGE_URL + ", "
                + COLUMNNAME_FILE_ID + ", "
                + COLUMNNAME_TYPE + ", "
                + COLUMNNAME_LOCAL_FILE_LAST_MODIFY_TIME + ", "
                + COLUMNNAME_NASUID + ", "
                + COLUMNNAME_NAS_USER_ID + ", "
                + COLUMNNAME_DEVICE_WIPED + ", "
                + COLUMNNAME_TIMEUSED + ", "
                + COLUMNNAME_MARK_DELETED + ", "
                + COLUMNNAME_FOLDER_SYNC + " FROM "
                + tableTemp);

        database.execSQL("DROP TABLE " + tableTemp);
    }

    /**
     * The same rename, create, copy and drop rebuild as upgradeDatabaseToVersion4, with parent_dir
     * added after display_path. parent_dir is left out of the copy, so every existing row gets
     * null there. The INSERT and SELECT lists pair columns by position, so both must keep the same
     * order.
     */
    private void upgradeDatabaseToVersion5(SQLiteDatabase database){

        String tableTemp = "offline_temp_table";
        database.execSQL("ALTER TABLE " + TABLENAME_OFFLINE_FILE_INFO_TABLE + " RENAME TO " + tableTemp);
        // setOffline is not part of this layout.
        database.execSQL("CREATE TABLE " + TABLENAME_OFFLINE_FILE_INFO_TABLE + " (" + COLUMNNAME_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMNNAME_SERVER_UNIQUEID + " text NOT NULL, " + COLUMNNAME_SERVER_NAME + " text, " + COLUMNNAME_FILE_NAME + " text NOT NULL, " + COLUMNNAME_EXTENSION + " text NOT NULL, " + COLUMNNAME_FILE_TOTAL_SIZE + " text, " + COLUMNNAME_FROM_PATH + " text, " + COLUMNNAME_TO_PATH + " text, " + COLUMNNAME_DISPLAY_PATH + " text, " + COLUMNNAME_PARENT_DIR + " text, " + COLUMNNAME_OLD_PATH + " text, " + COLUMNNAME_TASK_STATUS + " text, " + COLUMNNAME_TASK_ACTION + " text, " + COLUMNNAME_TASK_TODO + " text, " + COLUMNNAME_CONTENT_TYPE + " text, " + COLUMNNAME_LINK_ID + " text, " + COLUMNNAME_DURATION + " text, " + COLUMNNAME_INSERT_TIME + " DATETIME, " + COLUMNNAME_MODIFY_TIME + " DATETIME, " + COLUMNNAME_COMPLETE_TIME + " DATETIME, " + COLUMNNAME_NETWORK_POLICY + " text, " + COLUMNNAME_OVERWRITE_POLICY + " text, " + COLUMNNAME_CONFLICT_POLICY + " text, " + COLUMNNAME_IMAGE_URL + " text, " + COLUMNNAME_FILE_ID + " text, " + COLUMNNAME_TYPE + " text, " + COLUMNNAME_LOCAL_FILE_LAST_MODIFY_TIME + " DATETIME, " + COLUMNNAME_NASUID + " text, " + COLUMNNAME_NAS_USER_ID + " text, " + COLUMNNAME_DEVICE_WIPED + " text, " + COLUMNNAME_TIMEUSED + " DATETIME, " + COLUMNNAME_MARK_DELETED + " INTEGER DEFAULT 0, " + COLUMNNAME_FOLDER_SYNC + " INTEGER DEFAULT 0)");

        database.execSQL("INSERT INTO " + TABLENAME_OFFLINE_FILE_INFO_TABLE + " ("
                + COLUMNNAME_ID + ", "
                + COLUMNNAME_SERVER_UNIQUEID + ", "
                + COLUMNNAME_SERVER_NAME + ", "
                + COLUMNNAME_FILE_NAME + ", "
                + COLUMNNAME_EXTENSION + ", "
                + COLUMNNAME_FILE_TOTAL_SIZE + ", "
                + COLUMNNAME_FROM_PATH + ", "
                + COLUMNNAME_TO_PATH + ", "
                + COLUMNNAME_DISPLAY_PATH + ", "
                + COLUMNNAME_OLD_PATH + ", "
                + COLUMNNAME_TASK_STATUS + ", "
                + COLUMNNAME_TASK_ACTION + ", "
                + COLUMNNAME_TASK_TODO + ", "
                + COLUMNNAME_CONTENT_TYPE + ", "
                + COLUMNNAME_LINK_ID + ", "
                + COLUMNNAME_DURATION + ", "
                + COLUMNNAME_INSERT_TIME + ", "
                + COLUMNNAME_MODIFY_TIME + ", "
                + COLUMNNAME_COMPLETE_TIME + ", "
                + COLUMNNAME_NETWORK_POLICY + ", "
                + COLUMNNAME_OVERWRITE_POLICY + ", "
                + COLUMNNAME_CONFLICT_POLICY + ", "
                + COLUMNNAME_IMAGE_URL + ", "
                + COLUMNNAME_FILE_ID + ", "
                + COLUMNNAME_TYPE + ", "
                + COLUMNNAME_LOCAL_FILE_LAST_MODIFY_TIME + ", "
                + COLUMNNAME_NASUID + ", "
                + COLUMNNAME_NAS_USER_ID + ", "
                + COLUMNNAME_DEVICE_WIPED + ", "
                + COLUMNNAME_TIMEUSED + ", "
                + COLUMNNAME_MARK_DELETED + ", "
                + COLUMNNAME_FOLDER_SYNC + ") SELECT "
                + COLUMNNAME_ID + ", "
                + COLUMNNAME_SERVER_UNIQUEID + ", "
                + COLUMNNAME_SERVER_NAME + ", "
                + COLUMNNAME_FILE_NAME + ", "
                + COLUMNNAME_EXTENSION + ", "
                + COLUMNNAME_FILE_TOTAL_SIZE + ", "
                + COLUMNNAME_FROM_PATH + ", "
                + COLUMNNAME_TO_PATH + ", "
                + COLUMNNAME_DISPLAY_PATH + ", "
                + COLUMNNAME_OLD_PATH + ", "
                + COLUMNNAME_TASK_STATUS + ", "
                + COLUMNNAME_TASK_ACTION + ", "
                + COLUMNNAME_TASK_TODO + ", "
                + COLUMNNAME_CONTENT_TYPE + ", "
                + COLUMNNAME_LINK_ID + ", "
                + COLUMNNAME_DURATION + ", "
                + COLUMNNAME_INSERT_TIME + ", "
                + COLUMNNAME_MODIFY_TIME + ", "
                + COLUMNNAME_COMPLETE_TIME + ", "
                + COLUMNNAME_NETWORK_POLICY + ", "
                + COLUMNNAME_OVERWRITE_POLICY + ", "
                + COLUMNNAME_CONFLICT_POLICY + ", "
                + COLUMNNAME_IMAGE_URL + ", "
                + COLUMNNAME_FILE_ID + ", "
                + COLUMNNAME_TYPE + ", "
                + COLUMNNAME_LOCAL_FILE_LAST_MODIFY_TIME + ", "
                + COLUMNNAME_NASUID + ", "
                + COLUMNNAME_NAS_USER_ID + ", "
                + COLUMNNAME_DEVICE_WIPED + ", "
                + COLUMNNAME_TIMEUSED + ", "
                + COLUMNNAME_MARK_DELETED + ", "
                + COLUMNNAME_FOLDER_SYNC + " FROM "
                + tableTemp);

        // Runs only after the copy succeeded. A throw in any earlier statement propagates to
        // beforeUpgradeVersion, which then does not mark its transaction successful.
        database.execSQL("DROP TABLE " + tableTemp);
    }

    /**
     * Only creates the team folder view; existing rows are untouched.
     */
    private void upgradeDatabaseToVersion6(SQLiteDatabase database){
        database.execSQL(CREATE_VIEW_OFFLINE_FILEINFO_TABLE_TEAMFOLDER_SQL);
    }

    /**
     * Rebuild that adds setOffline. setOffline is absent from both column lists, so each copied
     * row takes its default of 1. parent_dir is in the copy lists from this version on, so values
     * written after step 5 carry over.
     */
    private void upgradeDatabaseToVersion7(SQLiteDatabase database){

        String tableTemp = "offline_temp_table";
        database.execSQL("ALTER TABLE " + TABLENAME_OFFLINE_FILE_INFO_TABLE + " RENAME TO " + tableTemp);
        // In SQLite, DEFAULT (1) is the expression form and gives the same stored value as DEFAULT
        // 1.
        database.execSQL("CREATE TABLE " + TABLENAME_OFFLINE_FILE_INFO_TABLE + " (" + COLUMNNAME_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMNNAME_SERVER_UNIQUEID + " text NOT NULL, " + COLUMNNAME_SERVER_NAME + " text, " + COLUMNNAME_FILE_NAME + " text NOT NULL, " + COLUMNNAME_EXTENSION + " text NOT NULL, " + COLUMNNAME_FILE_TOTAL_SIZE + " text, " + COLUMNNAME_FROM_PATH + " text, " + COLUMNNAME_TO_PATH + " text, " + COLUMNNAME_DISPLAY_PATH + " text, " + COLUMNNAME_PARENT_DIR + " text, " + COLUMNNAME_OLD_PATH + " text, " + COLUMNNAME_TASK_STATUS + " text, " + COLUMNNAME_TASK_ACTION + " text, " + COLUMNNAME_TASK_TODO + " text, " + COLUMNNAME_CONTENT_TYPE + " text, " + COLUMNNAME_LINK_ID + " text, " + COLUMNNAME_DURATION + " text, " + COLUMNNAME_INSERT_TIME + " DATETIME, " + COLUMNNAME_MODIFY_TIME + " DATETIME, " + COLUMNNAME_COMPLETE_TIME + " DATETIME, " + COLUMNNAME_NETWORK_POLICY + " text, " + COLUMNNAME_OVERWRITE_POLICY + " text, " + COLUMNNAME_CONFLICT_POLICY + " text, " + COLUMNNAME_IMAGE_URL + " text, " + COLUMNNAME_FILE_ID + " text, " + COLUMNNAME_TYPE + " text, " + COLUMNNAME_LOCAL_FILE_LAST_MODIFY_TIME + " DATETIME, " + COLUMNNAME_NASUID + " text, " + COLUMNNAME_NAS_USER_ID + " text, " + COLUMNNAME_DEVICE_WIPED + " text, " + COLUMNNAME_TIMEUSED + " DATETIME, " + COLUMNNAME_MARK_DELETED + " INTEGER DEFAULT 0, " + COLUMNNAME_SET_OFFLINE + " INTEGER DEFAULT (1), " + COLUMNNAME_FOLDER_SYNC + " INTEGER DEFAULT 0)");

        database.execSQL("INSERT INTO " + TABLENAME_OFFLINE_FILE_INFO_TABLE + " ("
                + COLUMNNAME_ID + ", "
                + COLUMNNAME_SERVER_UNIQUEID + ", "
                + COLUMNNAME_SERVER_NAME + ", "
                + COLUMNNAME_FILE_NAME + ", "
                + COLUMNNAME_EXTENSION + ", "
                + COLUMNNAME_FILE_TOTAL_SIZE + ", "
                + COLUMNNAME_FROM_PATH + ", "
                + COLUMNNAME_TO_PATH + ", "
                + COLUMNNAME_DISPLAY_PATH + ", "
                + COLUMNNAME_PARENT_DIR + ", "
                + COLUMNNAME_OLD_PATH + ", "
                + COLUMNNAME_TASK_STATUS + ", "
                + COLUMNNAME_TASK_ACTION + ", "
                + COLUMNNAME_TASK_TODO + ", "
                + COLUMNNAME_CONTENT_TYPE + ", "
                + COLUMNNAME_LINK_ID + ", "
                + COLUMNNAME_DURATION + ", "
                + COLUMNNAME_INSERT_TIME + ", "
                + COLUMNNAME_MODIFY_TIME + ", "
                + COLUMNNAME_COMPLETE_TIME + ", "
                + COLUMNNAME_NETWORK_POLICY + ", "
                + COLUMNNAME_OVERWRITE_POLICY + ", "
                + COLUMNNAME_CONFLICT_POLICY + ", "
                + COLUMNNAME_IMAGE_URL + ", "
                + COLUMNNAME_FILE_ID + ", "
                + COLUMNNAME_TYPE + ", "
                + COLUMNNAME_LOCAL_FILE_LAST_MODIFY_TIME + ", "
                + COLUMNNAME_NASUID + ", "
                + COLUMNNAME_NAS_USER_ID + ", "
                + COLUMNNAME_DEVICE_WIPED + ", "
                + COLUMNNAME_TIMEUSED + ", "
                + COLUMNNAME_MARK_DELETED + ", "
                + COLUMNNAME_FOLDER_SYNC + ") SELECT "
                + COLUMNNAME_ID + ", "
                + COLUMNNAME_SERVER_UNIQUEID + ", "
                + COLUMNNAME_SERVER_NAME + ", "
                + COLUMNNAME_FILE_NAME + ", "
                + COLUMNNAME_EXTENSION + ", "
                + COLUMNNAME_FILE_TOTAL_SIZE + ", "
                + COLUMNNAME_FROM_PATH + ", "
                + COLUMNNAME_TO_PATH + ", "
                + COLUMNNAME_DISPLAY_PATH + ", "
                + COLUMNNAME_PARENT_DIR + ", "
                + COLUMNNAME_OLD_PATH + ", "
                + COLUMNNAME_TASK_STATUS + ", "
                + COLUMNNAME_TASK_ACTION + ", "
                + COLUMNNAME_TASK_TODO + ", "
                + COLUMNNAME_CONTENT_TYPE + ", "
                + COLUMNNAME_LINK_ID + ", "
                + COLUMNNAME_DURATION + ", "
                + COLUMNNAME_INSERT_TIME + ", "
                + COLUMNNAME_MODIFY_TIME + ", "
                + COLUMNNAME_COMPLETE_TIME + ", "
                + COLUMNNAME_NETWORK_POLICY + ", "
                + COLUMNNAME_OVERWRITE_POLICY + ", "
                + COLUMNNAME_CONFLICT_POLICY + ", "
                + COLUMNNAME_IMAGE_URL + ", "
                + COLUMNNAME_FILE_ID + ", "
                + COLUMNNAME_TYPE + ", "
                + COLUMNNAME_LOCAL_FILE_LAST_MODIFY_TIME + ", "
                + COLUMNNAME_NASUID + ", "
                + COLUMNNAME_NAS_USER_ID + ", "
                + COLUMNNAME_DEVICE_WIPED + ", "
                + COLUMNNAME_TIMEUSED + ", "
                + COLUMNNAME_MARK_DELETED + ", "
                + COLUMNNAME_FOLDER_SYNC + " FROM "
                + tableTemp);

        database.execSQL("DROP TABLE " + tableTemp);
    }

    /**
     * Adds the path prefix view, which lists each distinct prefix among rows whose
     * folder_sync_type is 2. When the SDK check fails, the view is not created, yet
     * beforeUpgradeVersion still commits and returns true.
     */
    private void upgradeDatabaseToVersion8(SQLiteDatabase database) {

        // the path prefix view uses instr(), which needs API level 21 or later
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH)
        {
            // Worked example for a path outside the Qsync prefix: for from_path
            // '/Public/docs/a.txt', substr(from_path, 2) is 'Public/docs/a.txt', and instr finds
            // '/' at 7, so the prefix is the first 8 characters, '/Public/'. A path with no second
            // slash, such as '/a.txt', gives instr 0 and a prefix of just '/'. UNION removes
            // duplicate prefixes, and a null from_path matches neither branch.
            database.execSQL(CREATE_VIEW_OFFLINE_FILEINFO_TABLE_PATHPREFIX_SQL);
        }

    }

    /**
     * Returns false without touching the database; all migration work happens in
     * beforeUpgradeVersion.
     */
    @Override
    public boolean afterUpgradeVersion(SQLiteDatabase database, ArrayList<HashMap<String, Object>> dataArray, int oldVersion, int newVersion) {
        return false;
    }

    /**
     * Copies every row into dataArray, then drops the table, and returns true only after the drop.
     * A null argument returns false. Any exception is logged and returns false, and the drop
     * cannot have run because it is the last statement. Rows read before a failure stay in
     * dataArray. Exceptions are caught here, so the caller's transaction still commits.
     */
    @SuppressWarnings("resource")
    public boolean beforeUpgradeVersionPrev(SQLiteDatabase mDb, ArrayList<HashMap<String, Object>> dataArray, int oldVersion, int newVersion){
        if(mDb == null || dataArray == null)
            return false;

        Cursor cursor = null;
        try {
            // Reads all columns, newest time_used first. This order becomes the insert order, and
            // so the new _id order, in afterUpgradeVersionPrev. If the table does not exist, query
            // throws and the method returns false.
            cursor = mDb.query(TABLENAME_OFFLINE_FILE_INFO_TABLE, null, null, null, null, null, QCL_OfflineFileInfoDatabase.COLUMNNAME_TIMEUSED + " DESC");
            // moveToFirst is false on an empty table, so no rows are collected, but the table is
            // still dropped and true is returned.
            if ((cursor != null) && (cursor.moveToFirst())) {
                do {
                    HashMap<String, Object> offlinefileinfotabledata = new HashMap();
                    // Each column is read only when getColumnIndex finds it, since it returns -1
                    // for a column the old table lacks. A missing column is simply absent from the
                    // map. _id is read as a String but is never written back.
                    if (cursor.getColumnIndex("_id") != -1) {
                        offlinefileinfotabledata.put("_id", cursor.getString(cursor.getColumnIndex("_id")));
                    }
                    if (cursor.getColumnIndex(COLUMNNAME_SERVER_UNIQUEID) != -1) {
                        offlinefileinfotabledata.put(COLUMNNAME_SERVER_UNIQUEID, cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_UNIQUEID)));
                    }
                    if (cursor.getColumnIndex("server_name") != -1) {
                        offlinefileinfotabledata.put("server_name", cursor.getString(cursor.getColumnIndex("server_name")));
                    }
                    if (cursor.getColumnIndex(COLUMNNAME_FILE_NAME) != -1) {
                        offlinefileinfotabledata.put(COLUMNNAME_FILE_NAME, cursor.getString(cursor.getColumnIndex(COLUMNNAME_FILE_NAME)));
                    }
                    if (cursor.getColumnIndex(COLUMNNAME_EXTENSION) != -1) {
                        offlinefileinfotabledata.put(COLUMNNAME_EXTENSION, cursor.getString(cursor.getColumnIndex(COLUMNNAME_EXTENSION)));
                    }
                    if (cursor.getColumnIndex(COLUMNNAME_LINK_ID) != -1) {
                        offlinefileinfotabledata.put(COLUMNNAME_LINK_ID, cursor.getString(cursor.getColumnIndex(COLUMNNAME_LINK_ID)));
                    }
                    if (cursor.getColumnIndex(COLUMNNAME_DURATION) != -1) {
                        offlinefileinfotabledata.put(COLUMNNAME_DURATION, cursor.getString(cursor.getColumnIndex(COLUMNNAME_DURATION)));
                    }
                    if (cursor.getColumnIndex(COLUMNNAME_FILE_TOTAL_SIZE) != -1) {
                        offlinefileinfotabledata.put(COLUMNNAME_FILE_TOTAL_SIZE, cursor.getString(cursor.getColumnIndex(COLUMNNAME_FILE_TOTAL_SIZE)));
                    }
                    if (cursor.getColumnIndex(COLUMNNAME_FROM_PATH) != -1) {
                        offlinefileinfotabledata.put(COLUMNNAME_FROM_PATH, cursor.getString(cursor.getColumnIndex(COLUMNNAME_FROM_PATH)));
                    }
                    if (cursor.getColumnIndex(COLUMNNAME_TO_PATH) != -1) {
                        offlinefileinfotabledata.put(COLUMNNAME_TO_PATH, cursor.getString(cursor.getColumnIndex(COLUMNNAME_TO_PATH)));
                    }
                    if (cursor.getColumnIndex(COLUMNNAME_OLD_PATH) != -1) {
                        offlinefileinfotabledata.put(COLUMNNAME_OLD_PATH, cursor.getString(cursor.getColumnIndex(COLUMNNAME_OLD_PATH)));
                    }
                    if (cursor.getColumnIndex(COLUMNNAME_TASK_STATUS) != -1) {
                        offlinefileinfotabledata.put(COLUMNNAME_TASK_STATUS, cursor.getString(cursor.getColumnIndex(COLUMNNAME_TASK_STATUS)));
                    }
                    if (cursor.getColumnIndex(COLUMNNAME_TASK_ACTION) != -1) {
                        offlinefileinfotabledata.put(COLUMNNAME_TASK_ACTION, cursor.getString(cursor.getColumnIndex(COLUMNNAME_TASK_ACTION)));
                    }
                    if (cursor.getColumnIndex(COLUMNNAME_CONTENT_TYPE) != -1) {
                        offlinefileinfotabledata.put(COLUMNNAME_CONTENT_TYPE, cursor.getString(cursor.getColumnIndex(COLUMNNAME_CONTENT_TYPE)));
                    }
                    if (cursor.getColumnIndex(COLUMNNAME_INSERT_TIME) != -1) {
                        offlinefileinfotabledata.put(COLUMNNAME_INSERT_TIME, cursor.getString(cursor.getColumnIndex(COLUMNNAME_INSERT_TIME)));
                    }
                    if (cursor.getColumnIndex(COLUMNNAME_MODIFY_TIME) != -1) {
                        offlinefileinfotabledata.put(COLUMNNAME_MODIFY_TIME, cursor.getString(cursor.getColumnIndex(COLUMNNAME_MODIFY_TIME)));
                    }
                    if (cursor.getColumnIndex(COLUMNNAME_COMPLETE_TIME) != -1) {
                        offlinefileinfotabledata.put(COLUMNNAME_COMPLETE_TIME, cursor.getString(cursor.getColumnIndex(COLUMNNAME_COMPLETE_TIME)));
                    }
                    if (cursor.getColumnIndex(COLUMNNAME_NETWORK_POLICY) != -1) {
                        offlinefileinfotabledata.put(COLUMNNAME_NETWORK_POLICY, cursor.getString(cursor.getColumnIndex(COLUMNNAME_NETWORK_POLICY)));
                    }
                    if (cursor.getColumnIndex(COLUMNNAME_OVERWRITE_POLICY) != -1) {
                        offlinefileinfotabledata.put(COLUMNNAME_OVERWRITE_POLICY, cursor.getString(cursor.getColumnIndex(COLUMNNAME_OVERWRITE_POLICY)));
                    }
                    if (cursor.getColumnIndex(COLUMNNAME_CONFLICT_POLICY) != -1) {
                        offlinefileinfotabledata.put(COLUMNNAME_CONFLICT_POLICY, cursor.getString(cursor.getColumnIndex(COLUMNNAME_CONFLICT_POLICY)));
                    }
                    if (cursor.getColumnIndex(COLUMNNAME_IMAGE_URL) != -1) {
                        offlinefileinfotabledata.put(COLUMNNAME_IMAGE_URL, cursor.getString(cursor.getColumnIndex(COLUMNNAME_IMAGE_URL)));
                    }
                    if (cursor.getColumnIndex(COLUMNNAME_FILE_ID) != -1) {
                        offlinefileinfotabledata.put(COLUMNNAME_FILE_ID, cursor.getString(cursor.getColumnIndex(COLUMNNAME_FILE_ID)));
                    }
                    if (cursor.getColumnIndex(COLUMNNAME_TYPE) != -1) {
                        offlinefileinfotabledata.put(COLUMNNAME_TYPE, cursor.getString(cursor.getColumnIndex(COLUMNNAME_TYPE)));
                    }
                    if (cursor.getColumnIndex(COLUMNNAME_LOCAL_FILE_LAST_MODIFY_TIME) != -1) {
                        offlinefileinfotabledata.put(COLUMNNAME_LOCAL_FILE_LAST_MODIFY_TIME, cursor.getString(cursor.getColumnIndex(COLUMNNAME_LOCAL_FILE_LAST_MODIFY_TIME)));
                    }
                    if (cursor.getColumnIndex(COLUMNNAME_NASUID) != -1) {
                        offlinefileinfotabledata.put(COLUMNNAME_NASUID, cursor.getString(cursor.getColumnIndex(COLUMNNAME_NASUID)));
                    }
                    if (cursor.getColumnIndex(COLUMNNAME_NAS_USER_ID) != -1) {
                        offlinefileinfotabledata.put(COLUMNNAME_NAS_USER_ID, cursor.getString(cursor.getColumnIndex(COLUMNNAME_NAS_USER_ID)));
                    }
                    if (cursor.getColumnIndex(COLUMNNAME_DEVICE_WIPED) != -1) {
                        offlinefileinfotabledata.put(COLUMNNAME_DEVICE_WIPED, cursor.getString(cursor.getColumnIndex(COLUMNNAME_DEVICE_WIPED)));
                    }
                    if (cursor.getColumnIndex(COLUMNNAME_TIMEUSED) != -1) {
                        offlinefileinfotabledata.put(COLUMNNAME_TIMEUSED, cursor.getString(cursor.getColumnIndex(COLUMNNAME_TIMEUSED)));
                    }
                    // The two flags are boxed as Integer because afterUpgradeVersionPrev casts
                    // them back to Integer; every other value is stored as a String.
                    if (cursor.getColumnIndex(COLUMNNAME_MARK_DELETED) != -1) {
                        offlinefileinfotabledata.put(COLUMNNAME_MARK_DELETED, Integer.valueOf(cursor.getInt(cursor.getColumnIndex(COLUMNNAME_MARK_DELETED))));
                    }
                    if (cursor.getColumnIndex(COLUMNNAME_FOLDER_SYNC) != -1) {
                        offlinefileinfotabledata.put(COLUMNNAME_FOLDER_SYNC, Integer.valueOf(cursor.getInt(cursor.getColumnIndex(COLUMNNAME_FOLDER_SYNC))));
                    }
                    // display_path, parent_dir, task_todo and setOffline are not read, so the
                    // recreated rows get null or the column default for them.
                    dataArray.add(offlinefileinfotabledata);
                    // moveToNext, then the isAfterLast check, ends the loop after the last row.
                    cursor.moveToNext();
                } while (!cursor.isAfterLast());
            }

            // Runs only after every row is in dataArray, inside the caller's transaction.
            mDb.execSQL("DROP TABLE IF EXISTS OfflineFileInfoTable");
            return true;
        }catch(Exception e){
            DebugLog.log(e);
        } finally{
            if ((cursor != null) && (!cursor.isClosed())){
                cursor.close();
            }
        }
        return false;
    }


    /**
     * Recreates the table from CREATE_TABLE_SQL plus the team folder view, then inserts one row
     * per map in dataArray. Returns true only when the list is non-empty and the loop finishes. An
     * empty list still creates the table and view but returns false. An exception is logged and
     * returns false, and rows inserted before it stay.
     */
    public boolean afterUpgradeVersionPrev(SQLiteDatabase mDb, ArrayList<HashMap<String, Object>> dataArray, int oldVersion, int newVersion){

        if(mDb == null || dataArray == null)
            return false;

        ContentValues Data;
        HashMap<String, Object> record;
        // Builds the current layout only because beforeUpgradeVersionPrev dropped the old table
        // first. With "if not exists", any table still present would be kept as it is.
        mDb.execSQL(CREATE_TABLE_SQL);
        mDb.execSQL(CREATE_VIEW_OFFLINE_FILEINFO_TABLE_TEAMFOLDER_SQL);
        try{
            // The size check makes the do/while safe, because the first dataArray.get(0) happens
            // before any bound test.
            if((dataArray != null) && (dataArray.size() > 0)){
                int i = 0;
                do{
                    Data = new ContentValues();
                    record = dataArray.get(i);
					// Missing or null values become "" so that the NOT NULL columns
					// server_unique_id, file_name and extension accept the row. The time columns
					// therefore hold empty strings rather than null.
					Data.put(COLUMNNAME_SERVER_UNIQUEID,record.get(COLUMNNAME_SERVER_UNIQUEID) != null ? (String)record.get(COLUMNNAME_SERVER_UNIQUEID) : "");
				    Data.put(COLUMNNAME_SERVER_NAME,record.get(COLUMNNAME_SERVER_NAME) != null ? (String)record.get(COLUMNNAME_SERVER_NAME) : "");
                    Data.put(COLUMNNAME_FILE_NAME,record.get(COLUMNNAME_FILE_NAME) != null ? (String)record.get(COLUMNNAME_FILE_NAME) : "");
                    Data.put(COLUMNNAME_EXTENSION,record.get(COLUMNNAME_EXTENSION) != null ? (String)record.get(COLUMNNAME_EXTENSION) : "");
                    Data.put(COLUMNNAME_LINK_ID,record.get(COLUMNNAME_LINK_ID) != null ? (String)record.get(COLUMNNAME_LINK_ID) : "");
                    Data.put(COLUMNNAME_DURATION,record.get(COLUMNNAME_DURATION) != null ? (String)record.get(COLUMNNAME_DURATION) : "");
                    Data.put(COLUMNNAME_FILE_TOTAL_SIZE,record.get(COLUMNNAME_FILE_TOTAL_SIZE) != null? (String)record.get(COLUMNNAME_FILE_TOTAL_SIZE) : "");
                    Data.put(COLUMNNAME_FROM_PATH,record.get(COLUMNNAME_FROM_PATH) != null ?(String)record.get(COLUMNNAME_FROM_PATH) : "");
                    Data.put(COLUMNNAME_TO_PATH, record.get(COLUMNNAME_TO_PATH) != null ? (String)record.get(COLUMNNAME_TO_PATH) : "");
                    Data.put(COLUMNNAME_OLD_PATH, record.get(COLUMNNAME_OLD_PATH) != null ? (String)record.get(COLUMNNAME_OLD_PATH) : "");
                    Data.put(COLUMNNAME_TASK_STATUS, record.get(COLUMNNAME_TASK_STATUS) != null ? (String)record.get(COLUMNNAME_TASK_STATUS): "");
                    Data.put(COLUMNNAME_TASK_ACTION, record.get(COLUMNNAME_TASK_ACTION) != null ? (String)record.get(COLUMNNAME_TASK_ACTION) : "");
                    Data.put(COLUMNNAME_CONTENT_TYPE, record.get(COLUMNNAME_CONTENT_TYPE) != null ? (String)record.get(COLUMNNAME_CONTENT_TYPE) : "");
                    Data.put(COLUMNNAME_INSERT_TIME, record.get(COLUMNNAME_INSERT_TIME) != null ? (String)record.get(COLUMNNAME_INSERT_TIME) : "");
                    Data.put(COLUMNNAME_MODIFY_TIME, record.get(COLUMNNAME_MODIFY_TIME) != null ? (String)record.get(COLUMNNAME_MODIFY_TIME) : "");
                    Data.put(COLUMNNAME_COMPLETE_TIME, record.get(COLUMNNAME_COMPLETE_TIME) != null ? (String)record.get(COLUMNNAME_COMPLETE_TIME) : "");
                    Data.put(COLUMNNAME_NETWORK_POLICY, record.get(COLUMNNAME_NETWORK_POLICY) != null ? (String)record.get(COLUMNNAME_NETWORK_POLICY) : "");
                    Data.put(COLUMNNAME_OVERWRITE_POLICY, record.get(COLUMNNAME_OVERWRITE_POLICY) != null ? (String)record.get(COLUMNNAME_OVERWRITE_POLICY) : "");
                    Data.put(COLUMNNAME_CONFLICT_POLICY, record.get(COLUMNNAME_CONFLICT_POLICY) != null ? (String)record.get(COLUMNNAME_CONFLICT_POLICY) : "");
                    Data.put(COLUMNNAME_IMAGE_URL, record.get(COLUMNNAME_IMAGE_URL) != null ? (String)record.get(COLUMNNAME_IMAGE_URL) : "");
                    Data.put(COLUMNNAME_FILE_ID, record.get(COLUMNNAME_FILE_ID) != null ? (String)record.get(COLUMNNAME_FILE_ID) : "");
                    Data.put(COLUMNNAME_TYPE, record.get(COLUMNNAME_TYPE) != null ? (String)record.get(COLUMNNAME_TYPE) : "");
                    Data.put(COLUMNNAME_LOCAL_FILE_LAST_MODIFY_TIME, record.get(COLUMNNAME_LOCAL_FILE_LAST_MODIFY_TIME) != null ? (String)record.get(COLUMNNAME_LOCAL_FILE_LAST_MODIFY_TIME) : "");
                    Data.put(COLUMNNAME_NASUID,record.get(COLUMNNAME_NASUID) != null ? (String)record.get(COLUMNNAME_NASUID) : "");
                    Data.put(COLUMNNAME_NAS_USER_ID,record.get(COLUMNNAME_NAS_USER_ID) != null ? (String)record.get(COLUMNNAME_NAS_USER_ID) : "");
                    Data.put(COLUMNNAME_DEVICE_WIPED,record.get(COLUMNNAME_DEVICE_WIPED) != null ? (String)record.get(COLUMNNAME_DEVICE_WIPED) : "");
                    Data.put(COLUMNNAME_TIMEUSED, record.get(COLUMNNAME_TIMEUSED) != null ? (String)record.get(COLUMNNAME_TIMEUSED) : "");
                    // Flags default to 0 when absent. The cast relies on the Integer that
                    // beforeUpgradeVersionPrev stored for these keys.
                    Data.put(COLUMNNAME_MARK_DELETED,record.get(COLUMNNAME_MARK_DELETED) != null ? (Integer)record.get(COLUMNNAME_MARK_DELETED) : Integer.valueOf(0));
                    Data.put(COLUMNNAME_FOLDER_SYNC,record.get(COLUMNNAME_FOLDER_SYNC) != null ? (Integer)record.get(COLUMNNAME_FOLDER_SYNC) : Integer.valueOf(0));

                    // No _id is written, so AUTOINCREMENT assigns fresh ids in list order, which
                    // is newest time_used first. The returned row id is not used.
                    mDb.insert(TABLENAME_OFFLINE_FILE_INFO_TABLE, null, Data);
                } while ((++i) < dataArray.size());
                return true;
            }
        }catch(Exception e){
            DebugLog.log(e);
        }
        return false;
    }

    /**
     * Returns the same text as TABLENAME_OFFLINE_FILE_INFO_TABLE.
     */
    @Override
    public String getTableName() {
        return "OfflineFileInfoTable";
    }
}
