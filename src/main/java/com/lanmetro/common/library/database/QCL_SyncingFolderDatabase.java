/*
 * Backs up and restores the syncing-folder table's rows across a schema upgrade, and holds the
 * table's name, column names and create statement. beforeUpgradeVersion copies every row, newest
 * time_used first, into a list of column-to-text maps and then drops the table.
 * afterUpgradeVersion writes the maps from that list back as new rows. The list is the only state
 * the two calls share, so the caller passes the same list to both, in that order, and the table
 * must exist again between them.
 */
package com.lanmetro.common.library.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;

public class QCL_SyncingFolderDatabase implements QCL_IDatabaseInterface {
    /**
     * These names are used in the create statement and also as keys of the backup maps, so
     * renaming one changes what a later restore reads.
     */
    public static final String TABLENAME_SYNCING_FOLDER_TABLE = "SyncingFolderTable";
    public static final String COLUMNNAME_ID = "_id";
    public static final String COLUMNNAME_SERVER_UNIQUEID = "server_unique_id";
    public static final String COLUMNNAME_SYNCING_FOLDER_NAME = "syncing_folder_name";
    public static final String COLUMNNAME_SYNCING_FOLDER_DISPLAY_NAME = "syncing_folder_display_name";
    public static final String COLUMNNAME_SYNCING_FOLDER_PATH = "syncing_folder_path";
    public static final String COLUMNNAME_TIMEUSED = "time_used";
    public static final String COLUMNNAME_ISLOCAL = "is_local";
	/**
	 * Creating the table does nothing when it already exists. time_used is declared DATETIME but
	 * is written as text, so ordering by it compares strings; is_local is 0 for rows that omit it.
	 */
	public static final String CREATE_TABLE_SQL = "CREATE TABLE if not exists "
			+ TABLENAME_SYNCING_FOLDER_TABLE
			+ " ("
			+ COLUMNNAME_ID
			+ " INTEGER primary key autoincrement, "
			+ COLUMNNAME_SERVER_UNIQUEID
			+ " text not null, "
			+ COLUMNNAME_SYNCING_FOLDER_NAME
			+ " text not null, "
            + COLUMNNAME_SYNCING_FOLDER_DISPLAY_NAME
            + " text not null, "
			+ COLUMNNAME_SYNCING_FOLDER_PATH
			+ " text not null, "
			+ COLUMNNAME_TIMEUSED
            + " DATETIME not null, "
            + COLUMNNAME_ISLOCAL
            + " INTEGER DEFAULT 0);";
    @Override
	public boolean beforeUpgradeVersion(SQLiteDatabase db, ArrayList<HashMap<String, Object>> dataList, int oldVerson, int newVerson) {
        // Stays false unless the read and the drop both finish; a null db or list does no work.
        boolean isOK = false;
		if (db != null && dataList != null) {
			Cursor cursor = null;
            try {
                // If the table is missing, query throws, the catch logs it and nothing is dropped.
                cursor = db.query(TABLENAME_SYNCING_FOLDER_TABLE, null, null, null, null, null, COLUMNNAME_TIMEUSED + " DESC");
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        HashMap<String, Object> insertData = new HashMap<String, Object>();
                        String uniqueid = "";
                        // Each column is copied only when the cursor has it, so a table from an
                        // older schema, such as one without is_local, still backs up.
                        if (cursor.getColumnIndex(COLUMNNAME_ID) != -1) {
                            uniqueid = cursor.getString(cursor.getColumnIndex(COLUMNNAME_ID));
                            insertData.put(COLUMNNAME_ID, uniqueid);
                        }
                        if (cursor.getColumnIndex(COLUMNNAME_SERVER_UNIQUEID) != -1) {
                            insertData.put(COLUMNNAME_SERVER_UNIQUEID, cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_UNIQUEID)));
                        } else {
                            // With no server_unique_id column, the row's _id text is used as its
                            // server id, e.g. _id 7 gives "7".
                            insertData.put(COLUMNNAME_SERVER_UNIQUEID, uniqueid);
                        }

                        if (cursor.getColumnIndex(COLUMNNAME_SYNCING_FOLDER_NAME) != -1) {
                            insertData.put(COLUMNNAME_SYNCING_FOLDER_NAME, cursor.getString(cursor.getColumnIndex(COLUMNNAME_SYNCING_FOLDER_NAME)));
                        }
                        if (cursor.getColumnIndex(COLUMNNAME_SYNCING_FOLDER_DISPLAY_NAME) != -1) {
                            insertData.put(COLUMNNAME_SYNCING_FOLDER_DISPLAY_NAME, cursor.getString(cursor.getColumnIndex(COLUMNNAME_SYNCING_FOLDER_DISPLAY_NAME)));
                        }
                        if (cursor.getColumnIndex(COLUMNNAME_SYNCING_FOLDER_PATH) != -1) {
                            insertData.put(COLUMNNAME_SYNCING_FOLDER_PATH, cursor.getString(cursor.getColumnIndex(COLUMNNAME_SYNCING_FOLDER_PATH)));
                        }
                        if (cursor.getColumnIndex(COLUMNNAME_TIMEUSED) != -1) {
                            insertData.put(COLUMNNAME_TIMEUSED, cursor.getString(cursor.getColumnIndex(COLUMNNAME_TIMEUSED)));
                        }
                        if (cursor.getColumnIndex(COLUMNNAME_ISLOCAL) != -1) {
                            // is_local is read with getString, so the map holds text such as "1";
                            // afterUpgradeVersion relies on this when it casts the value to
                            // String.
                            insertData.put(COLUMNNAME_ISLOCAL, cursor.getString(cursor.getColumnIndex(COLUMNNAME_ISLOCAL)));
                        }
                        dataList.add(insertData);
                        cursor.moveToNext();
                    } while (!cursor.isAfterLast());
                }
                // The table is dropped even when it had no rows, and isOK is still true.
                db.execSQL("DROP TABLE IF EXISTS " + TABLENAME_SYNCING_FOLDER_TABLE);
                isOK = true;
            } catch (Exception e) {
				DebugLog.log(e);
			} finally {
				if (cursor != null) cursor.close();
			}
		}
		return isOK;
	}
	/**
	 * Missing values become "" so the not-null columns accept the row. is_local is carried over
	 * when present; otherwise the restored row gets 0. Returns false when dataList is empty.
	 */
	@Override
	public boolean afterUpgradeVersion(SQLiteDatabase db, ArrayList<HashMap<String, Object>> dataList, int oldVerson, int newVerson) {
        boolean isOK = false;
		if (db != null && dataList != null) {
		    try {
                // The backed-up _id is never put into the ContentValues, so each restored row gets
                // a fresh autoincrement id in list order.
                if (dataList != null && dataList.size() > 0) {
                    int position = 0;
                    do{
                        HashMap<String, Object> insertData = dataList.get(position);
                        ContentValues cv = new ContentValues();
                        cv.put(COLUMNNAME_SERVER_UNIQUEID, insertData.get(COLUMNNAME_SERVER_UNIQUEID) != null ? (String) insertData.get(COLUMNNAME_SERVER_UNIQUEID) : "");
                        cv.put(COLUMNNAME_SYNCING_FOLDER_NAME, insertData.get(COLUMNNAME_SYNCING_FOLDER_NAME) != null ? (String) insertData.get(COLUMNNAME_SYNCING_FOLDER_NAME) : "");
                        cv.put(COLUMNNAME_SYNCING_FOLDER_DISPLAY_NAME, insertData.get(COLUMNNAME_SYNCING_FOLDER_DISPLAY_NAME) != null ? (String) insertData.get(COLUMNNAME_SYNCING_FOLDER_DISPLAY_NAME) : "");
                        cv.put(COLUMNNAME_SYNCING_FOLDER_PATH, insertData.get(COLUMNNAME_SYNCING_FOLDER_PATH) != null ? (String) insertData.get(COLUMNNAME_SYNCING_FOLDER_PATH) : "");
                        cv.put(COLUMNNAME_TIMEUSED, insertData.get(COLUMNNAME_TIMEUSED) != null ? (String) insertData.get(COLUMNNAME_TIMEUSED) : "");
                        if (insertData.get(COLUMNNAME_ISLOCAL) != null) {
                            cv.put(COLUMNNAME_ISLOCAL, (String) insertData.get(COLUMNNAME_ISLOCAL));
                        }
                        // The insert result is not checked, so a failed row neither stops the loop
                        // nor changes isOK.
                        db.insert(TABLENAME_SYNCING_FOLDER_TABLE, null, cv);
                        position++;
                    }while(position < dataList.size());
                    isOK = true;
                }
            } catch (Exception e) {
                DebugLog.log(e);
            }
		}
		return isOK;
	}
}
