/*
 * Stores and looks up QID account rows, keyed by qid, user id or email, through the shared open
 * helper. Each public method hands its column to one private helper (updateByColumn, queryByColumn
 * or getCountByColumn), so the qid and user id variants behave the same. Stamps from
 * getDateTimeNow drive the newest-first order, so every insert, and every update with isClean,
 * moves a row to the front.
 */
package com.lanmetro.common.library.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanmetro.debugtools.DebugLog;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Reads and writes the QID account table. Rows come newest time_used first. Every write opens the
 * writable database and closes it before returning; a returned cursor is the caller's to close.
 */
public class QCL_QidInfoDatabaseManager extends QCL_SQLiteDatabaseManager {

    /**
     * Unlike the sibling managers, this one takes the file name and version from the caller; the
     * inherited onOpen still creates every default table in whatever file is opened.
     */
    public QCL_QidInfoDatabaseManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * time_used is not null in the schema, so it is stamped here; the caller's cv is changed.
     */
    public void insert(ContentValues cv) {
        cv.put(QCL_QidInfoDatabase.COLUMNNAME_TIMEUSED, getDateTimeNow());
        SQLiteDatabase db = getWritableDatabase();
        db.insert(QCL_QidInfoDatabase.TABLENAME_QIDINFOTABLE, null, cv);
        // Closing after each write means the next call reopens the file, and onOpen runs its
        // CREATE TABLE if not exists statements again.
        db.close();
    }

    /**
     * With isClean true the row is stamped as just used and moves to the front of the list.
     */
    public void update(ContentValues cv, String qid, boolean isClean) {
        updateByColumn(cv, QCL_QidInfoDatabase.COLUMNNAME_QID, qid, isClean);
    }

    public void updateByUserId(ContentValues cv, String userId, boolean isClean) {
        updateByColumn(cv, QCL_QidInfoDatabase.COLUMNNAME_USER_ID, userId, isClean);
    }

    private void updateByColumn(ContentValues cv, String columnName, String value, boolean isClean) {
        if (isClean) {
            cv.put(QCL_QidInfoDatabase.COLUMNNAME_TIMEUSED, getDateTimeNow());
        }
        SQLiteDatabase db = getWritableDatabase();
        // Changes every row whose column equals the value; when none match, no row is added.
        db.update(QCL_QidInfoDatabase.TABLENAME_QIDINFOTABLE, cv, columnName + "=?", new String[]{value});
        db.close();
    }

    public void delete(String qid) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(QCL_QidInfoDatabase.TABLENAME_QIDINFOTABLE, QCL_QidInfoDatabase.COLUMNNAME_QID + "=?", new String[]{qid});
        db.close();
    }

    public void deleteByUserId(String userId) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(QCL_QidInfoDatabase.TABLENAME_QIDINFOTABLE, QCL_QidInfoDatabase.COLUMNNAME_USER_ID + "=?", new String[]{userId});
        db.close();
    }

    public Cursor query() {
        return query(null);
    }

    /**
     * A null qid returns all rows.
     */
    public Cursor query(String qid) {
        return queryByColumn(QCL_QidInfoDatabase.COLUMNNAME_QID, qid);
    }

    public Cursor queryByEmail(String email) {
        return queryByColumn(QCL_QidInfoDatabase.COLUMNNAME_EMAIL, email);
    }

    public Cursor queryByUserId(String userId) {
        return queryByColumn(QCL_QidInfoDatabase.COLUMNNAME_USER_ID, userId);
    }

    /**
     * A null value drops the filter, so queryByEmail(null) and queryByUserId(null) also return
     * every row, not none.
     */
    private Cursor queryByColumn(String columnName, String value) {
        SQLiteDatabase db = getReadableDatabase();
        if (value == null) {
            return db.query(QCL_QidInfoDatabase.TABLENAME_QIDINFOTABLE, null, null, null, null, null,
                    QCL_QidInfoDatabase.COLUMNNAME_TIMEUSED + " DESC");
        }
        return db.query(QCL_QidInfoDatabase.TABLENAME_QIDINFOTABLE, null, columnName + "=?", new String[]{value},
                null, null, QCL_QidInfoDatabase.COLUMNNAME_TIMEUSED + " DESC");
    }

    /**
     * Returns -1 for a null qid or a failed query.
     */
    public int getCount(String qid) {
        return getCountByColumn(QCL_QidInfoDatabase.COLUMNNAME_QID, qid);
    }

    public int getCountByUserId(String userId) {
        return getCountByColumn(QCL_QidInfoDatabase.COLUMNNAME_USER_ID, userId);
    }

    private int getCountByColumn(String columnName, String value) {
        // -1 keeps a missing key apart from a real count of 0.
        int result = -1;
        if (value == null) {
            return result;
        }
        Cursor c = null;
        try {
            // The cursor is closed here, but the readable database that queryByColumn opened is
            // left open.
            c = queryByColumn(columnName, value);
            if (c != null) {
                result = c.getCount();
            }
        } catch (Exception e) {
            DebugLog.log(e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    private String getDateTimeNow() {
        // Zero-padded fixed-width text, so sorting time_used DESC as text matches time order; it
        // uses the device's default time zone, so stamps written in different zones may sort out
        // of order.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return dateFormat.format(new Date());
    }
}
