/*
 * Holds the cloud device table's schema and carries its rows across a database version upgrade.
 * beforeUpgradeVersion copies every row into the caller's list as column-name maps, newest
 * time_used first, then drops the table. afterUpgradeVersion reads the same list and inserts each
 * map as a new row. They must run in that order with the same list, and since afterUpgradeVersion
 * only inserts, the table has to exist again before it runs. _id is not copied, so restored rows
 * get fresh ids.
 */
package com.lanmetro.common.library.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings("unused")
public class QCL_CloudDeviceListDatabase implements QCL_IDatabaseInterface {
    public static final String TABLENAME_CLOUD_DEVICE_TABLE = "cloud_device_list";
    public static final String COLUMNNAME_ID = "_id"; // ID
    public static final String COLUMNNAME_QID = "qid";
    public static final String COLUMNNAME_ACCESS_TOKEN = "access_token";
    public static final String COLUMNNAME_REFRESH_TOKEN = "refresh_token"; // Refresh token
    public static final String COLUMNNAME_MODEL_NAME = "model_name"; // Model name
    public static final String COLUMNNAME_DISPLAY_MODEL_NAME = "display_model_name"; // Display model name
    public static final String COLUMNNAME_DEVICE_NAME = "device_name"; // Device name
    public static final String COLUMNNAME_DEVICE_ID = "device_id"; // Device id
    public static final String COLUMNNAME_MAC0 = "mac0"; // Mac address
    public static final String COLUMNNAME_MYQNAPCLOUD = "myqnapcloud"; // myqnapcloud
    public static final String COLUMNNAME_BELONG_TYPE = "belongtype";
    public static final String COLUMNNAME_TIMEUSED = "time_used"; // Last updated time

    /**
     * Every column except _id is NOT NULL, so an insert missing any of them is rejected.
     */
    public static final String CREATE_TABLE_SQL = "CREATE TABLE if not exists " +
            TABLENAME_CLOUD_DEVICE_TABLE +
            " (" +
            COLUMNNAME_ID + " INTEGER primary key autoincrement, " +
            COLUMNNAME_QID + " text not null, " +
            COLUMNNAME_ACCESS_TOKEN + " text not null, " +
            COLUMNNAME_REFRESH_TOKEN + " text not null, " +
            COLUMNNAME_MODEL_NAME + " text not null, " +
            COLUMNNAME_DISPLAY_MODEL_NAME  + " text not null, " +
            COLUMNNAME_DEVICE_NAME + " text not null, " +
            COLUMNNAME_DEVICE_ID + " text not null, " +
            COLUMNNAME_MAC0 + " text not null, " +
            COLUMNNAME_MYQNAPCLOUD + " text not null, " +
            COLUMNNAME_BELONG_TYPE + " INTEGER not null," +
            COLUMNNAME_TIMEUSED + " DATETIME not null);";

    @Override
    public boolean beforeUpgradeVersion(SQLiteDatabase db, ArrayList<HashMap<String, Object>> result, int nOldVersion, int nNewVersion) {
        DebugLog.log("[QNAP]---QCL_CloudDeviceListDatabase beforeUpgradeVersion");
        // Returns false without touching the database when either argument is null.
        if(db == null || result == null) {
            return false;
        }
        // Creates the table if it is missing, so the query below reads an empty table instead of
        // failing.
        db.execSQL(QCL_CloudDeviceListDatabase.CREATE_TABLE_SQL);
        Cursor c = null;
        try {
            c = db.query(QCL_CloudDeviceListDatabase.TABLENAME_CLOUD_DEVICE_TABLE,
                    null, null, null, null, null, "time_used DESC");
            // moveToNext runs before the isAfterLast check, so the loop ends right after copying
            // the last row. An empty table skips the loop and leaves result unchanged.
            if (c != null && c.moveToFirst()) {
                do {
                    HashMap<String, Object> data = new HashMap<String, Object>();
                    data.put(COLUMNNAME_QID, c.getString(c.getColumnIndex(COLUMNNAME_QID)));
                    data.put(COLUMNNAME_ACCESS_TOKEN, c.getString(c.getColumnIndex(COLUMNNAME_ACCESS_TOKEN)));
                    data.put(COLUMNNAME_REFRESH_TOKEN, c.getString(c.getColumnIndex(COLUMNNAME_REFRESH_TOKEN)));
                    data.put(COLUMNNAME_MODEL_NAME, c.getString(c.getColumnIndex(COLUMNNAME_MODEL_NAME)));
                    data.put(COLUMNNAME_DISPLAY_MODEL_NAME, c.getString(c.getColumnIndex(COLUMNNAME_DISPLAY_MODEL_NAME)));
                    data.put(COLUMNNAME_DEVICE_NAME, c.getString(c.getColumnIndex(COLUMNNAME_DEVICE_NAME)));
                    data.put(COLUMNNAME_DEVICE_ID, c.getString(c.getColumnIndex(COLUMNNAME_DEVICE_ID)));
                    data.put(COLUMNNAME_MAC0, c.getString(c.getColumnIndex(COLUMNNAME_MAC0)));
                    data.put(COLUMNNAME_MYQNAPCLOUD, c.getString(c.getColumnIndex(COLUMNNAME_MYQNAPCLOUD)));
                    // belongtype goes into the map as an Integer, and afterUpgradeVersion casts it
                    // back to Integer, so both sides must keep that type.
                    data.put(COLUMNNAME_BELONG_TYPE, c.getInt(c.getColumnIndex(COLUMNNAME_BELONG_TYPE)));
                    data.put(COLUMNNAME_TIMEUSED, c.getString(c.getColumnIndex(COLUMNNAME_TIMEUSED)));
                    result.add(data);
                    c.moveToNext();
                } while (!c.isAfterLast());
            }
            // The drop happens only after every row is copied, so true means the snapshot is
            // complete and the table is gone. If reading throws, the table stays and false is
            // returned, with result holding the rows added before the failure.
            db.execSQL("DROP TABLE IF EXISTS " + QCL_CloudDeviceListDatabase.TABLENAME_CLOUD_DEVICE_TABLE);
            return true;
        } catch (Exception e) {
            DebugLog.log(e);

        } finally {
            if (c != null) {
                c.close();
            }
        }
        return false;
    }

    @Override
    public boolean afterUpgradeVersion(SQLiteDatabase db, ArrayList<HashMap<String, Object>> result, int nOldVersion, int nNewVersion) {
        DebugLog.log("[QNAP]---QCL_CloudDeviceListDatabase afterUpgradeVersion");
        if(db == null || result == null) {
            return false;
        }
        try {
            // An empty list returns false, the same value as a failure.
            if (result != null && result.size() > 0) {
                for (int i = 0; i < result.size(); i++) {
                    HashMap<String, Object> data = result.get(i);
                    ContentValues cv = new ContentValues();
                    cv.put(COLUMNNAME_QID, (String) data.get(COLUMNNAME_QID));
                    cv.put(COLUMNNAME_ACCESS_TOKEN, (String) data.get(COLUMNNAME_ACCESS_TOKEN));
                    cv.put(COLUMNNAME_REFRESH_TOKEN, (String) data.get(COLUMNNAME_REFRESH_TOKEN));
                    cv.put(COLUMNNAME_MODEL_NAME, (String) data.get(COLUMNNAME_MODEL_NAME));
                    cv.put(COLUMNNAME_DISPLAY_MODEL_NAME, (String) data.get(COLUMNNAME_DISPLAY_MODEL_NAME));
                    cv.put(COLUMNNAME_DEVICE_NAME, (String) data.get(COLUMNNAME_DEVICE_NAME));
                    cv.put(COLUMNNAME_DEVICE_ID, (String) data.get(COLUMNNAME_DEVICE_ID));
                    cv.put(COLUMNNAME_MAC0, (String) data.get(COLUMNNAME_MAC0));
                    cv.put(COLUMNNAME_MYQNAPCLOUD, (String) data.get(COLUMNNAME_MYQNAPCLOUD));
                    cv.put(COLUMNNAME_BELONG_TYPE, Integer.valueOf(((Integer) data.get(COLUMNNAME_BELONG_TYPE)).intValue()));
                    cv.put(COLUMNNAME_TIMEUSED, (String) data.get(COLUMNNAME_TIMEUSED));
                    // There is no transaction, so if a later row throws, the rows already inserted
                    // stay and false is returned. Rows are inserted in list order, newest first,
                    // so they get ascending _ids in that order.
                    db.insert(TABLENAME_CLOUD_DEVICE_TABLE, null, cv);
                }
                return true;
            }
        } catch (Exception e){
            DebugLog.log(e);
        }
        return false;
    }
}
