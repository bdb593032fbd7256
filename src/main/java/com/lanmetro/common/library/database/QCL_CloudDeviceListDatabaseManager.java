/*
 * Reads and writes the cloud device table defined by QCL_CloudDeviceListDatabase, finding rows to
 * update or delete by qid or mac0. Inserts and updates stamp time_used with the current local time
 * as a "yyyy-MM-dd HH:mm:ss" string, unless the three-argument update is given false. Every query
 * sorts by time_used descending, so the most recently stamped device comes first. Write methods
 * open the writable database and close it before returning; query() and query(String) return an
 * open cursor, which the caller must close.
 */
package com.lanmetro.common.library.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanmetro.debugtools.DebugLog;

import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressWarnings("unused")
public class QCL_CloudDeviceListDatabaseManager extends QCL_SQLiteDatabaseManager {
    public QCL_CloudDeviceListDatabaseManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        synchronized (mDatabaseLock) {
            // This builds the same columns and constraints as
            // QCL_CloudDeviceListDatabase.CREATE_TABLE_SQL, but separately, so a schema change
            // must be made in both places.
            String sql = "CREATE TABLE if not exists " +
                    QCL_CloudDeviceListDatabase.TABLENAME_CLOUD_DEVICE_TABLE +
                    " (" +
                    QCL_CloudDeviceListDatabase.COLUMNNAME_ID + " INTEGER primary key autoincrement, " +
                    QCL_CloudDeviceListDatabase.COLUMNNAME_QID + " text not null, " +
                    QCL_CloudDeviceListDatabase.COLUMNNAME_ACCESS_TOKEN + " text not null, " +
                    QCL_CloudDeviceListDatabase.COLUMNNAME_REFRESH_TOKEN + " text not null, " +
                    QCL_CloudDeviceListDatabase.COLUMNNAME_MODEL_NAME + " text not null, " +
                    QCL_CloudDeviceListDatabase.COLUMNNAME_DISPLAY_MODEL_NAME + " text not null, " +
                    QCL_CloudDeviceListDatabase.COLUMNNAME_DEVICE_NAME + " text not null, " +
                    QCL_CloudDeviceListDatabase.COLUMNNAME_DEVICE_ID + " text not null, " +
                    QCL_CloudDeviceListDatabase.COLUMNNAME_MAC0 + " text not null, " +
                    QCL_CloudDeviceListDatabase.COLUMNNAME_MYQNAPCLOUD + " text not null, " +
                    QCL_CloudDeviceListDatabase.COLUMNNAME_BELONG_TYPE + " INTEGER not null," +
                    QCL_CloudDeviceListDatabase.COLUMNNAME_TIMEUSED + " DATETIME not null" +
                    ");";
            sqLiteDatabase.execSQL(sql);
        }
    }

    @Override
    public void onOpen(SQLiteDatabase sqLiteDatabase) {
        synchronized (mDatabaseLock) {
            // Run on each open so an existing database without this table gains it; "if not
            // exists" makes it a no-op otherwise.
            String sql = "CREATE TABLE if not exists " +
                    QCL_CloudDeviceListDatabase.TABLENAME_CLOUD_DEVICE_TABLE +
                    " (" +
                    QCL_CloudDeviceListDatabase.COLUMNNAME_ID + " INTEGER primary key autoincrement, " +
                    QCL_CloudDeviceListDatabase.COLUMNNAME_QID + " text not null, " +
                    QCL_CloudDeviceListDatabase.COLUMNNAME_ACCESS_TOKEN + " text not null, " +
                    QCL_CloudDeviceListDatabase.COLUMNNAME_REFRESH_TOKEN + " text not null, " +
                    QCL_CloudDeviceListDatabase.COLUMNNAME_MODEL_NAME + " text not null, " +
                    QCL_CloudDeviceListDatabase.COLUMNNAME_DISPLAY_MODEL_NAME  + " text not null, " +
                    QCL_CloudDeviceListDatabase.COLUMNNAME_DEVICE_NAME + " text not null, " +
                    QCL_CloudDeviceListDatabase.COLUMNNAME_DEVICE_ID + " text not null, " +
                    QCL_CloudDeviceListDatabase.COLUMNNAME_MAC0 + " text not null, " +
                    QCL_CloudDeviceListDatabase.COLUMNNAME_MYQNAPCLOUD + " text not null, " +
                    QCL_CloudDeviceListDatabase.COLUMNNAME_BELONG_TYPE + " INTEGER not null," +
                    QCL_CloudDeviceListDatabase.COLUMNNAME_TIMEUSED + " DATETIME not null" +
                    ");";
            sqLiteDatabase.execSQL(sql);
        }
    }

    public void deleteAll(){
        SQLiteDatabase db = getWritableDatabase();
        // SQLITE_SEQUENCE is not reset here, so new rows keep numbering after the highest _id used
        // before.
        db.delete(QCL_CloudDeviceListDatabase.TABLENAME_CLOUD_DEVICE_TABLE, null, null);
        db.close();

    }

    public void delete(String qid){
        SQLiteDatabase db = getWritableDatabase();
        // Deletes every row whose qid matches. qid is bound as an argument, not joined into the
        // SQL text.
        db.delete(QCL_CloudDeviceListDatabase.TABLENAME_CLOUD_DEVICE_TABLE, QCL_CloudDeviceListDatabase.COLUMNNAME_QID + "=?", new String[]{qid});
        db.close();
    }

    public void insert(ContentValues contentValues) {
        // Writes time_used into the caller's ContentValues, so that object is changed and any
        // time_used it already held is overwritten.
        contentValues.put(QCL_CloudDeviceListDatabase.COLUMNNAME_TIMEUSED, getDateTimeNow());
        SQLiteDatabase db = getWritableDatabase();
        db.insert(QCL_CloudDeviceListDatabase.TABLENAME_CLOUD_DEVICE_TABLE, null, contentValues);
        db.close();
    }

    public void update(ContentValues contentValues, String qid) {
        contentValues.put(QCL_CloudDeviceListDatabase.COLUMNNAME_TIMEUSED, getDateTimeNow());
        SQLiteDatabase db = getWritableDatabase();
        // Updates every row with this qid. A qid with no row changes nothing and does not insert
        // one.
        db.update(QCL_CloudDeviceListDatabase.TABLENAME_CLOUD_DEVICE_TABLE, contentValues, QCL_CloudDeviceListDatabase.COLUMNNAME_QID + "=?", new String[]{qid});
        db.close();
    }

    public void update(ContentValues contentValues, String qid, boolean bUpdateTime) {
        // With false, time_used keeps its stored value, so the row keeps its place in the
        // newest-first order.
        if(bUpdateTime) {
            contentValues.put(QCL_CloudDeviceListDatabase.COLUMNNAME_TIMEUSED, getDateTimeNow());
        }
        SQLiteDatabase db = getWritableDatabase();
        db.update(QCL_CloudDeviceListDatabase.TABLENAME_CLOUD_DEVICE_TABLE, contentValues, QCL_CloudDeviceListDatabase.COLUMNNAME_QID + "=?", new String[]{qid});
        db.close();
    }

    public void updateByMac0(ContentValues contentValues, String mac0) {
        contentValues.put(QCL_CloudDeviceListDatabase.COLUMNNAME_TIMEUSED, getDateTimeNow());
        SQLiteDatabase db = getWritableDatabase();
        // Matches on mac0 instead of qid, so every row sharing this mac0 is updated and restamped.
        db.update(QCL_CloudDeviceListDatabase.TABLENAME_CLOUD_DEVICE_TABLE, contentValues, QCL_CloudDeviceListDatabase.COLUMNNAME_MAC0 + "=?", new String[]{mac0});
        db.close();
    }

    public Cursor query() {
        return query(null);
    }

    public Cursor query(String qid){
        SQLiteDatabase db = getReadableDatabase();
        // A null qid returns every row; otherwise only rows with that qid, both newest time_used
        // first.
        return qid == null ?
                db.query(QCL_CloudDeviceListDatabase.TABLENAME_CLOUD_DEVICE_TABLE, null, null, null, null, null, "time_used DESC") :
                db.query(QCL_CloudDeviceListDatabase.TABLENAME_CLOUD_DEVICE_TABLE, null, QCL_CloudDeviceListDatabase.COLUMNNAME_QID + "=?", new String[]{qid}, null, null, "time_used DESC");
    }

    public int getCount(String qid){
        Cursor c = null;
        // -1 means no count was taken: a null qid or a thrown query leaves it at -1, while 0 means
        // the query ran and found no rows.
        int result = -1;
        SQLiteDatabase db = getReadableDatabase();
        try{
            if(qid != null) {
                c = db.query(QCL_CloudDeviceListDatabase.TABLENAME_CLOUD_DEVICE_TABLE,
                        null, QCL_CloudDeviceListDatabase.COLUMNNAME_QID + "=?",
                        new String[]{qid}, null, null, "time_used DESC");
            }
            if (c != null) {
                result = c.getCount();
            }
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            if(c != null) {
                c.close();
            }
        }
        // Closes the database here, while getCount() and query() leave it open.
        db.close();
        return result;
    }

    public int getCount() {
        Cursor c = null;
        // Starts at 0, so unlike getCount(String), a failure reads the same as an empty table.
        int result = 0;
        try {
            c = query();
            if (c != null) {
                result = c.getCount();
            }
        } catch (Exception e) {
            DebugLog.log(e);
        } finally {
            if(c != null) {
                c.close();
            }
        }
        return result;
    }

    private String getDateTimeNow() {
        // Zero-padded fields and a 24-hour clock make these strings sort as text in time order,
        // which the "time_used DESC" ordering relies on. The time is in the device's default time
        // zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        return dateFormat.format(date);
    }
}
