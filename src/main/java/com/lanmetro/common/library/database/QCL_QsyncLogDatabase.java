/*
 * Defines the sync log table and upgrades it in place. beforeUpgradeVersion switches on oldVersion
 * with fall-through. From 0 it saves all rows, drops and recreates the table and re-inserts them
 * in one transaction, then goes on to the version-2 step. From 1 only the version-2 step runs:
 * rename, create the new layout, copy, drop the old table, in a second transaction. Other old
 * versions return at once. Each step that fails is logged and rolled back, and every normal exit
 * returns true. afterUpgradeVersion does no work.
 */
package com.lanmetro.common.library.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;

public class QCL_QsyncLogDatabase implements QCL_IDatabaseInterface {
    // Database Table
    final static public String TABLENAME = "qsynclog";
    final static public String COLUMNNAME_ID = "_id";
    final static public String COLUMNNAME_LOGID = "log_id";
    final static public String COLUMNNAME_USER = "user";
    final static public String COLUMNNAME_OLD_FILEPATH = "old_filepath";
    final static public String COLUMNNAME_FILEPATH = "filepath";
    final static public String COLUMNNAME_FILE_LOCALPATH = "file_local_path";
    final static public String COLUMNNAME_DISPLAYPATH = "display_path";
    final static public String COLUMNNAME_FILE_TOTAL_SIZE = "file_size";
    final static public String COLUMNNAME_ACTION = "action";
    final static public String COLUMNNAME_IS_FOLDER = "is_folder";
    final static public String COLUMNNAME_DEVICE = "device";
    final static public String COLUMNNAME_NASUID = "nas_uid";
    final static public String COLUMNNAME_NAS_USER_ID = "NasUserUid";
    final static public String COLUMNNAME_SYNC_TYPE = "sync_type";
    final static public String COLUMNNAME_SERVER_UNIQUE_ID = "server_uid";

    /**
     * Holds the same 15 columns as the table built in upgradeDatabaseToVersion2, in a different
     * order; the two definitions must be changed together.
     */
    final static public String CREATE_TABLE_SQL = "CREATE TABLE if not exists " + TABLENAME + " (" +
            COLUMNNAME_ID + " INTEGER primary key autoincrement, " +
            COLUMNNAME_LOGID + " INTEGER, " +
            COLUMNNAME_USER + " text, " +
            COLUMNNAME_OLD_FILEPATH + " text, " +
            COLUMNNAME_FILEPATH + " text, " +
            COLUMNNAME_FILE_LOCALPATH + " text, " +
            COLUMNNAME_DISPLAYPATH + " text, " +
            COLUMNNAME_FILE_TOTAL_SIZE + " text, " +
            COLUMNNAME_ACTION + " INTEGER, " +
            COLUMNNAME_IS_FOLDER + " INTEGER DEFAULT 0, " +
            COLUMNNAME_DEVICE + " text, " +
            COLUMNNAME_NASUID + " text, " +
            COLUMNNAME_NAS_USER_ID + " text, " +
            COLUMNNAME_SERVER_UNIQUE_ID + " text, " +
            COLUMNNAME_SYNC_TYPE + " INTEGER );";

    public QCL_QsyncLogDatabase() {
    }

    @Override
    public boolean beforeUpgradeVersion(SQLiteDatabase db, ArrayList<HashMap<String, Object>> alDataToBeSave, int oldVersion, int newVersion) {
        // Cases match by value, so placing default first does not affect 0 or 1. Example: old 0,
        // new 2 runs the migration then the rebuild; old 1, new 2 runs only the rebuild; old 2
        // returns true at once.
        switch (oldVersion) {
            default:
                return true;

            case 0:
                if (newVersion > 0) {
                    // The drop, recreate and re-insert commit together, so a failure cannot leave
                    // the table dropped.
                    db.beginTransaction();
                    try {
                        // Re-insertion runs only if the rows were saved and the table dropped.
                        // beforeUpgradeVersionPrev handles its own exceptions, so when it returns
                        // false the transaction is still marked successful, with nothing changed.
                        if (beforeUpgradeVersionPrev(db, alDataToBeSave, oldVersion, newVersion)) {
                            afterUpgradeVersionPrev(db, alDataToBeSave, oldVersion, newVersion);
                        }
                        db.setTransactionSuccessful();;
                    } catch (Throwable t) {
                        DebugLog.log("onUpgrade, " + t.getMessage());
                        // Returning here skips the version-2 step. The finally block still ends
                        // the transaction, which rolls back because it was never marked
                        // successful.
                        return true;
                    } finally {
                        db.endTransaction();
                    }
                }
            // No break above, so an upgrade from 0 continues into this step.
            case 1:
                if (newVersion > 1) {
                    db.beginTransaction();
                    try {
                        // SQLException is rethrown by this method, so this catch sees it too and
                        // the step rolls back.
                        upgradeDatabaseToVersion2(db);
                        db.setTransactionSuccessful();;
                    } catch (Throwable t) {
                        // The rebuild is rolled back, but beforeUpgradeVersion still returns true
                        // below.
                        DebugLog.log("onUpgrade, " + t.getMessage());
                    } finally {
                        db.endTransaction();
                    }
                }
        }
        return true;
    }

    /**
     * Rebuilds the table by renaming, creating the new layout, copying and dropping. display_path
     * is missing from the copy list, so it is NULL in every copied row. _id is copied, so row ids
     * survive, unlike the copy through maps.
     */
    private void upgradeDatabaseToVersion2(SQLiteDatabase db) {
        String tempTableName = TABLENAME +"_temp_table";

        try {
            // Renaming first keeps the old rows under the temp name while the original name is
            // free for the new table. If the table does not exist, this throws and the step rolls
            // back.
            db.execSQL("ALTER TABLE " + TABLENAME + " RENAME TO " + tempTableName);

            db.execSQL("CREATE TABLE if not exists " + TABLENAME + " (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "log_id INTEGER, " +
                    "user text, " +
                    "old_filepath text, " +
                    "filepath text, " +
                    "file_local_path text, " +
                    "display_path TEXT, " +
                    "file_size text, " +
                    "action INTEGER, " +
                    "is_folder INTEGER DEFAULT 0, " +
                    "device text, " +
                    "server_uid text, " +
                    "nas_uid text, " +
                    "NasUserUid text, " +
                    "sync_type INTEGER" +
                    ")");

            // Each listed column must exist in the temp table; an older layout lacking, for
            // example, server_uid makes the SELECT fail and the step roll back.
            db.execSQL("INSERT INTO " + TABLENAME +
                        " (" +
                                "_id, " +
                                "log_id, " +
                                "user, " +
                                "old_filepath, " +
                                "filepath, " +
                                "file_local_path, " +
                                "file_size, " +
                                "action, " +
                                "is_folder, " +
                                "device, " +
                                "server_uid, " +
                                "nas_uid, " +
                                "NasUserUid, " +
                                "sync_type" +
                        ") " +
                    "SELECT " +
                            "_id, " +
                            "log_id, " +
                            "user, " +
                            "old_filepath, " +
                            "filepath, " +
                            "file_local_path, " +
                            "file_size, " +
                            "action, " +
                            "is_folder, " +
                            "device, " +
                            "server_uid, " +
                            "nas_uid, " +
                            "NasUserUid, " +
                            "sync_type " +
                    "FROM " + tempTableName);


            // The temp table is dropped last, only after the copy succeeded. Any SQLException
            // before this point is rethrown, so the caller rolls the step back.
            db.execSQL("DROP TABLE " + tempTableName);
        }
        catch (SQLException ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Reads every row into maps keyed by column name, then drops the table. A column missing from
     * the old table is left out of the map rather than filled in, and afterUpgradeVersionPrev
     * supplies its default. _id and display_path are not read, so they are not carried over.
     * Returns false, with nothing dropped, if db or the list is null or a read fails.
     */
    public boolean beforeUpgradeVersionPrev(SQLiteDatabase db, ArrayList<HashMap<String, Object>> alDataToBeSave, int oldVersion, int newVersion) {
        if (db != null && alDataToBeSave != null) {
            // No matter upgrade from which version, read all data from old table
            Cursor myCursor = null;
            try {
                // No ordering is given, so rows are saved in whatever order the query returns
                // them.
                myCursor = db.query(TABLENAME, null, null, null, null, null, null);
                if (myCursor != null && myCursor.moveToFirst()) {
                    do {
                        HashMap<String, Object> mapData = new HashMap<>();
                        if(myCursor.getColumnIndex(COLUMNNAME_LOGID) != -1)
                            mapData.put(COLUMNNAME_LOGID, myCursor.getInt(myCursor.getColumnIndex(COLUMNNAME_LOGID)));
                        if(myCursor.getColumnIndex(COLUMNNAME_USER) != -1)
                            mapData.put(COLUMNNAME_USER, myCursor.getString(myCursor.getColumnIndex(COLUMNNAME_USER)));
                        if(myCursor.getColumnIndex(COLUMNNAME_OLD_FILEPATH) != -1)
                            mapData.put(COLUMNNAME_OLD_FILEPATH, myCursor.getString(myCursor.getColumnIndex(COLUMNNAME_OLD_FILEPATH)));
                        if(myCursor.getColumnIndex(COLUMNNAME_FILEPATH) != -1)
                            mapData.put(COLUMNNAME_FILEPATH, myCursor.getString(myCursor.getColumnIndex(COLUMNNAME_FILEPATH)));
                        if(myCursor.getColumnIndex(COLUMNNAME_FILE_LOCALPATH) != -1)
                            mapData.put(COLUMNNAME_FILE_LOCALPATH, myCursor.getString(myCursor.getColumnIndex(COLUMNNAME_FILE_LOCALPATH)));
                        // file_size is a text column but is read with getLong, so SQLite converts
                        // the stored value to a number.
                        if(myCursor.getColumnIndex(COLUMNNAME_FILE_TOTAL_SIZE) != -1)
                            mapData.put(COLUMNNAME_FILE_TOTAL_SIZE, myCursor.getLong(myCursor.getColumnIndex(COLUMNNAME_FILE_TOTAL_SIZE)));
                        if(myCursor.getColumnIndex(COLUMNNAME_ACTION) != -1)
                            mapData.put(COLUMNNAME_ACTION, myCursor.getInt(myCursor.getColumnIndex(COLUMNNAME_ACTION)));
                        if(myCursor.getColumnIndex(COLUMNNAME_IS_FOLDER) != -1)
                            mapData.put(COLUMNNAME_IS_FOLDER, myCursor.getInt(myCursor.getColumnIndex(COLUMNNAME_IS_FOLDER)));
                        if(myCursor.getColumnIndex(COLUMNNAME_DEVICE) != -1)
                            mapData.put(COLUMNNAME_DEVICE, myCursor.getString(myCursor.getColumnIndex(COLUMNNAME_DEVICE)));
                        if(myCursor.getColumnIndex(COLUMNNAME_NASUID) != -1)
                            mapData.put(COLUMNNAME_NASUID, myCursor.getString(myCursor.getColumnIndex(COLUMNNAME_NASUID)));
                        if(myCursor.getColumnIndex(COLUMNNAME_NAS_USER_ID) != -1)
                            mapData.put(COLUMNNAME_NAS_USER_ID, myCursor.getString(myCursor.getColumnIndex(COLUMNNAME_NAS_USER_ID)));
                        if(myCursor.getColumnIndex(COLUMNNAME_SYNC_TYPE) != -1)
                            mapData.put(COLUMNNAME_SYNC_TYPE, myCursor.getInt(myCursor.getColumnIndex(COLUMNNAME_SYNC_TYPE)));
                        if(myCursor.getColumnIndex(COLUMNNAME_SERVER_UNIQUE_ID) != -1)
                            mapData.put(COLUMNNAME_SERVER_UNIQUE_ID, myCursor.getString(myCursor.getColumnIndex(COLUMNNAME_SERVER_UNIQUE_ID)));
                        alDataToBeSave.add(mapData);
                        myCursor.moveToNext();
                    } while (!myCursor.isAfterLast());
                }
                // Runs only after all rows are saved; an empty table is still dropped and true
                // returned.
                db.execSQL("DROP TABLE IF EXISTS " + TABLENAME);
                return true;
            } catch (Exception e) {
                DebugLog.log(e);
            } finally {
                if (myCursor != null)
                    myCursor.close();
            }
        }
        return false;
    }

    /**
     * Recreates the table and inserts one row per saved map, using 0 for missing integers, 0L for
     * a missing size and "" for missing strings. Example: a map from a table without sync_type is
     * inserted with sync_type 0. The create runs outside the try, so its failure reaches the
     * caller's catch, which rolls the whole step back. Unlike the QID table's version, an empty
     * list still returns true.
     */
    public boolean afterUpgradeVersionPrev(SQLiteDatabase db, ArrayList<HashMap<String, Object>> alDataToBeSave, int oldVersion, int newVersion) {
        if (db != null && alDataToBeSave != null) {
            db.execSQL(CREATE_TABLE_SQL);
            // Need insert data to new table
            try {
                if (alDataToBeSave != null && alDataToBeSave.size() > 0) {
                    for (int i = 0; ; ) {
                        HashMap<String, Object> mapData = alDataToBeSave.get(i);
                        ContentValues insertValues = new ContentValues();
                        insertValues.put(COLUMNNAME_LOGID, Integer.valueOf(mapData.get(COLUMNNAME_LOGID) != null ? (Integer) mapData.get(COLUMNNAME_LOGID) : 0));
                        insertValues.put(COLUMNNAME_USER, mapData.get(COLUMNNAME_USER) != null ? (String) mapData.get(COLUMNNAME_USER) : "");
                        insertValues.put(COLUMNNAME_OLD_FILEPATH, mapData.get(COLUMNNAME_OLD_FILEPATH) != null ? (String) mapData.get(COLUMNNAME_OLD_FILEPATH) : "");
                        insertValues.put(COLUMNNAME_FILEPATH, mapData.get(COLUMNNAME_FILEPATH) != null ? (String) mapData.get(COLUMNNAME_FILEPATH) : "");
                        insertValues.put(COLUMNNAME_FILE_LOCALPATH, mapData.get(COLUMNNAME_FILE_LOCALPATH) != null ? (String) mapData.get(COLUMNNAME_FILE_LOCALPATH) : "");
                        // The size is put as a Long into a text column, so SQLite's text affinity
                        // stores it as text, e.g. 1024 becomes "1024".
                        insertValues.put(COLUMNNAME_FILE_TOTAL_SIZE, mapData.get(COLUMNNAME_FILE_TOTAL_SIZE) != null ? (Long) mapData.get(COLUMNNAME_FILE_TOTAL_SIZE) : 0L);
                        insertValues.put(COLUMNNAME_ACTION, Integer.valueOf(mapData.get(COLUMNNAME_ACTION) != null ? (Integer) mapData.get(COLUMNNAME_ACTION) : 0));
                        insertValues.put(COLUMNNAME_IS_FOLDER, Integer.valueOf(mapData.get(COLUMNNAME_IS_FOLDER) != null ? (Integer) mapData.get(COLUMNNAME_IS_FOLDER) : 0));
                        insertValues.put(COLUMNNAME_DEVICE, mapData.get(COLUMNNAME_DEVICE) != null ? (String) mapData.get(COLUMNNAME_DEVICE) : "");
                        insertValues.put(COLUMNNAME_NASUID, mapData.get(COLUMNNAME_NASUID) != null ? (String) mapData.get(COLUMNNAME_NASUID) : "");
                        insertValues.put(COLUMNNAME_NAS_USER_ID, mapData.get(COLUMNNAME_NAS_USER_ID) != null ? (String) mapData.get(COLUMNNAME_NAS_USER_ID) : "");
                        insertValues.put(COLUMNNAME_SYNC_TYPE, mapData.get(COLUMNNAME_SYNC_TYPE) != null ? (Integer) mapData.get(COLUMNNAME_SYNC_TYPE) : 0);
                        insertValues.put(COLUMNNAME_SERVER_UNIQUE_ID, mapData.get(COLUMNNAME_SERVER_UNIQUE_ID) != null ? (String) mapData.get(COLUMNNAME_SERVER_UNIQUE_ID) : "");
                        // The insert result is not checked; a failed row is skipped and the loop
                        // continues.
                        db.insert(TABLENAME, null, insertValues);
                        i++;
                        if (i >= alDataToBeSave.size()) {
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                DebugLog.log(e);
                // For example, a map value of an unexpected type throws ClassCastException on its
                // cast and ends here. The call in beforeUpgradeVersion ignores this result and
                // still commits.
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * All of this table's migration runs in beforeUpgradeVersion, so this step does nothing and
     * returns false.
     */
    @Override
    public boolean afterUpgradeVersion(SQLiteDatabase db, ArrayList<HashMap<String, Object>> alDataToBeSave, int oldVersion, int newVersion) {
        return false;
    }
}
