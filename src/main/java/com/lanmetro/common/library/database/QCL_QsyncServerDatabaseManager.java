/*
 * Reads and writes the QsyncServer table through an SQLiteOpenHelper-style base class. onCreate
 * and onOpen both ensure the table exists. Each write method opens a writable database, runs one
 * statement and closes it again. insert and update stamp time_used with the current local time,
 * and the query methods sort by that column, so the most recently written servers come first.
 * Cursors returned by query stay open and belong to the caller.
 */
package com.lanmetro.common.library.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;

public class QCL_QsyncServerDatabaseManager extends QCL_SQLiteDatabaseManager {

    public QCL_QsyncServerDatabaseManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public QCL_QsyncServerDatabaseManager(Context context) {
        // Uses the shared default database name at schema version 4, with no cursor factory.
        super(context, QCL_SQLiteDatabaseManager.getDefaultDatabaseName(context), null, 4);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        synchronized (mDatabaseLock) {
            // Run under mDatabaseLock, so schema creation does not overlap other work guarded by
            // the same lock.
            db.execSQL(QCL_QsyncServerDatabase.CREATE_TABLE_SQL);
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        synchronized (mDatabaseLock) {
            // Running the create statement on every open adds the table to a database that was
            // first built by another helper without it.
            db.execSQL(QCL_QsyncServerDatabase.CREATE_TABLE_SQL);
        }
    }

    public void deleteAll() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(QCL_QsyncServerDatabase.TABLENAME_QSYNCSERVERTABLE, null, null);
        db.close();
    }

    public void delete(String QsyncServerID) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(QCL_QsyncServerDatabase.TABLENAME_QSYNCSERVERTABLE,
                  QCL_QsyncServerDatabase.COLUMNNAME_QSYNCSERVERID + "=?",new String[]{QsyncServerID});
        db.close();
    }

    public void insert(ContentValues value) {
        // This puts time_used into the caller's ContentValues object, so the caller's object is
        // changed and the stamp overrides any time_used it already held.
        value.put(QCL_QsyncServerDatabase.COLUMNNAME_TIMEUSED, getDateTimeNow());

        SQLiteDatabase db = this.getWritableDatabase();
        db.insert(QCL_QsyncServerDatabase.TABLENAME_QSYNCSERVERTABLE, null, value);
        db.close();
    }

    public void update(ContentValues value,String QsyncServerID) {
        value.put(QCL_QsyncServerDatabase.COLUMNNAME_TIMEUSED, getDateTimeNow());

        SQLiteDatabase db = this.getWritableDatabase();
        db.update(QCL_QsyncServerDatabase.TABLENAME_QSYNCSERVERTABLE, value, QCL_QsyncServerDatabase.COLUMNNAME_QSYNCSERVERID + "=?", new String[]{QsyncServerID});
        db.close();
    }

    public void update(ContentValues value,String QsyncServerID,boolean isWriteTime) {
        // With isWriteTime false, time_used is left as it was, so the row keeps its place in the
        // newest-first order.
        if(isWriteTime) value.put(QCL_QsyncServerDatabase.COLUMNNAME_TIMEUSED, getDateTimeNow());

        SQLiteDatabase db = this.getWritableDatabase();
        db.update(QCL_QsyncServerDatabase.TABLENAME_QSYNCSERVERTABLE, value, QCL_QsyncServerDatabase.COLUMNNAME_QSYNCSERVERID + "=?", new String[]{QsyncServerID});
        db.close();
    }

    public Cursor query() {
        return query(null);
    }

    /**
     * A null ID returns every row. Otherwise only rows matching that ID are returned, newest first
     * in both cases. The result is null if the query threw, and the caller must close a non-null
     * cursor.
     */
    public Cursor query(String QsyncServerID) {
        Cursor cursor = null;

        SQLiteDatabase db = getReadableDatabase();

        try {
            if (QsyncServerID == null) {
                cursor = db.query(QCL_QsyncServerDatabase.TABLENAME_QSYNCSERVERTABLE, null, null, null, null, null, QCL_QsyncServerDatabase.COLUMNNAME_TIMEUSED + " DESC");
            } else {
                cursor = db.query(QCL_QsyncServerDatabase.TABLENAME_QSYNCSERVERTABLE, null, QCL_QsyncServerDatabase.COLUMNNAME_QSYNCSERVERID + "=?", new String[]{QsyncServerID}, null, null, QCL_QsyncServerDatabase.COLUMNNAME_TIMEUSED + " DESC");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cursor;
    }

    public int getQsyncServerDataCount() {
        int count = 0;
        Cursor cursor = null;

        try {
            // Counts rows by running the full query. Any failure yields 0, and the finally block
            // closes the cursor on every path.
            cursor = this.query(null);

            if (cursor != null)
                count = cursor.getCount();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return count;
    }

    private String getDateTimeNow() {
        Date nowDate = new Date();
        // The fixed-width yyyy-MM-dd HH:mm:ss form sorts as text in time order, which is what the
        // DESC sort on time_used relies on.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        return simpleDateFormat.format(nowDate);
    }

}
