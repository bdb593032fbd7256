/*
 * Keeps a table of QID sign-in rows (QID, access and refresh tokens, last-use time, e-mail, phone,
 * display name, user id) and carries its rows across a schema upgrade. beforeUpgradeVersion reads
 * every row into the list it is given, newest time_used first, then drops the table.
 * afterUpgradeVersion recreates the table from CREATE_TABLE_SQL and re-inserts each saved map. The
 * list is the only state the two calls share, so the same list must be passed to both, the before
 * call first.
 */
package com.lanmetro.common.library.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;

public class QCL_QidInfoDatabase implements QCL_IDatabaseInterface {
    // Database Table
    final static public String TABLENAME_QIDINFOTABLE = "qidinfotable";
    final static public String COLUMNNAME_ID = "_id";
    final static public String COLUMNNAME_QID = "qid";
    final static public String COLUMNNAME_ACCESS_TOKEN = "access_token";
    final static public String COLUMNNAME_REFRESH_TOKEN = "refresh_token";
    final static public String COLUMNNAME_TIMEUSED = "time_used";
    final static public String COLUMNNAME_EMAIL = "qid_email";
    final static public String COLUMNNAME_PHONE = "qid_phone";
    final static public String COLUMNNAME_DISPLAY_NAME = "qid_display_name";
    final static public String COLUMNNAME_USER_ID = "qid_user_id";

    public QCL_QidInfoDatabase() {
    }

    /**
     * "if not exists" makes this a no-op when the table is present. qid, both tokens and time_used
     * are not null, so a saved row with any of them null fails its insert. _id is never copied, so
     * re-inserted rows get new autoincrement ids in list order.
     */
    final static public String CREATE_TABLE_SQL = "CREATE TABLE if not exists " + TABLENAME_QIDINFOTABLE + " (" +
            COLUMNNAME_ID + " INTEGER primary key autoincrement, " +
            COLUMNNAME_QID + " text not null, " +
            COLUMNNAME_ACCESS_TOKEN + " text not null, " +
            COLUMNNAME_REFRESH_TOKEN + " text not null, " +
            COLUMNNAME_EMAIL + " text, " +
            COLUMNNAME_PHONE + " text, " +
            COLUMNNAME_DISPLAY_NAME + " text, " +
            COLUMNNAME_USER_ID + " text, " +
            COLUMNNAME_TIMEUSED + " DATETIME not null);";

    @Override
    public boolean beforeUpgradeVersion(SQLiteDatabase db, ArrayList<HashMap<String, Object>> alDataToBeSave, int oldVersion, int newVersion) {
        DebugLog.log("[QNAP]---" + QCL_QidInfoDatabase.class.getSimpleName() + " beforeUpgradeVersion");
        // With a null db or list, nothing is read or dropped and false is returned.
        if (db != null && alDataToBeSave != null) {
            // No matter upgrade from which version, read all data from old table
            Cursor myCursor = null;
            try {
                // Rows come out newest first, so after re-insertion the most recently used QID has
                // the lowest new _id.
                myCursor = db.query(TABLENAME_QIDINFOTABLE, null, null, null, null, null, COLUMNNAME_TIMEUSED + " DESC");
                // On an empty table moveToFirst is false, so nothing is saved, but the table is
                // still dropped and true returned.
                if (myCursor != null && myCursor.moveToFirst()) {
                    do {
                        HashMap<String, Object> mapData = new HashMap<>();
                        // The four required columns are read without checking for -1, so a table
                        // lacking one throws here and the method returns false with the table left
                        // in place.
                        mapData.put(COLUMNNAME_QID, myCursor.getString(myCursor.getColumnIndex(COLUMNNAME_QID)));
                        mapData.put(COLUMNNAME_ACCESS_TOKEN, myCursor.getString(myCursor.getColumnIndex(COLUMNNAME_ACCESS_TOKEN)));
                        mapData.put(COLUMNNAME_REFRESH_TOKEN, myCursor.getString(myCursor.getColumnIndex(COLUMNNAME_REFRESH_TOKEN)));
                        mapData.put(COLUMNNAME_TIMEUSED, myCursor.getString(myCursor.getColumnIndex(COLUMNNAME_TIMEUSED)));
                        // Profile columns may be absent from an older table; getColumnIndex then
                        // gives -1 and "" is saved instead.
                        mapData.put(COLUMNNAME_EMAIL, myCursor.getColumnIndex(COLUMNNAME_EMAIL) != -1 ? myCursor.getString(myCursor.getColumnIndex(COLUMNNAME_EMAIL)) : "");
                        mapData.put(COLUMNNAME_PHONE, myCursor.getColumnIndex(COLUMNNAME_PHONE) != -1 ? myCursor.getString(myCursor.getColumnIndex(COLUMNNAME_PHONE)) : "");
                        mapData.put(COLUMNNAME_DISPLAY_NAME, myCursor.getColumnIndex(COLUMNNAME_DISPLAY_NAME) != -1 ? myCursor.getString(myCursor.getColumnIndex(COLUMNNAME_DISPLAY_NAME)) : "");
                        mapData.put(COLUMNNAME_USER_ID, myCursor.getColumnIndex(COLUMNNAME_USER_ID) != -1 ? myCursor.getString(myCursor.getColumnIndex(COLUMNNAME_USER_ID)) : "");
                        alDataToBeSave.add(mapData);
                        myCursor.moveToNext();
                    } while (!myCursor.isAfterLast());
                }
                // The drop runs only after every row has been copied out; any exception before it
                // leaves the old table untouched.
                db.execSQL("DROP TABLE IF EXISTS " + TABLENAME_QIDINFOTABLE);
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

    @Override
    public boolean afterUpgradeVersion(SQLiteDatabase db, ArrayList<HashMap<String, Object>> alDataToBeSave, int oldVersion, int newVersion) {
        DebugLog.log("[QNAP]---" + QCL_QidInfoDatabase.class.getSimpleName() + " afterUpgradeVersion");
        if (db != null && alDataToBeSave != null) {
            // Runs outside the try below, so a failure to create the table reaches the caller
            // instead of being logged.
            db.execSQL(CREATE_TABLE_SQL);
            // Need insert data to new table
            try {
                // An empty list skips the inserts and falls through to return false, even though
                // the table has just been recreated.
                if (alDataToBeSave != null && alDataToBeSave.size() > 0) {
                    for (int i = 0; ; ) {
                        HashMap<String, Object> mapData = alDataToBeSave.get(i);
                        ContentValues insertValues = new ContentValues();
                        // SQLStatement holds each column value in turn as scratch; it never holds
                        // SQL.
                        String SQLStatement = "";
                        insertValues.put(COLUMNNAME_QID, SQLStatement = (String) mapData.get(COLUMNNAME_QID));
                        insertValues.put(COLUMNNAME_ACCESS_TOKEN, (String) mapData.get(COLUMNNAME_ACCESS_TOKEN));
                        insertValues.put(COLUMNNAME_REFRESH_TOKEN, (String) mapData.get(COLUMNNAME_REFRESH_TOKEN));
                        insertValues.put(COLUMNNAME_TIMEUSED, (String) mapData.get(COLUMNNAME_TIMEUSED));
                        insertValues.put(COLUMNNAME_EMAIL, SQLStatement = (mapData.get(COLUMNNAME_EMAIL) != null ? (String) mapData.get(COLUMNNAME_EMAIL) : ""));
                        // Without a stored e-mail, fall back to a QID that looks like an e-mail address
                        if(SQLStatement == null || SQLStatement.isEmpty()){
                            String qid = (String) mapData.get(COLUMNNAME_QID);
                            if(qid != null && !qid.isEmpty() && qid.indexOf("@") != -1)
                                SQLStatement = qid;

                        }
                        // Puts the e-mail again; ContentValues keeps the last value for a key, so
                        // this replaces the put on the e-mail line above.
                        insertValues.put(COLUMNNAME_EMAIL, SQLStatement);
                        insertValues.put(COLUMNNAME_PHONE, SQLStatement = (mapData.get(COLUMNNAME_PHONE) != null ? (String) mapData.get(COLUMNNAME_PHONE) : ""));
                        insertValues.put(COLUMNNAME_DISPLAY_NAME, SQLStatement = (mapData.get(COLUMNNAME_DISPLAY_NAME) != null ? (String) mapData.get(COLUMNNAME_DISPLAY_NAME) : ""));
                        insertValues.put(COLUMNNAME_USER_ID, SQLStatement = (mapData.get(COLUMNNAME_USER_ID) != null ? (String) mapData.get(COLUMNNAME_USER_ID) : ""));
                        // The insert result is not checked, so a row that breaks a not-null rule
                        // is skipped without stopping the loop.
                        db.insert(TABLENAME_QIDINFOTABLE, null, insertValues);
                        i++;
                        if (i >= alDataToBeSave.size()) {
                            break;
                        }
                    }
                    // Reached once every saved map has been offered for insertion.
                    return true;
                }
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
        return false;
    }
}
