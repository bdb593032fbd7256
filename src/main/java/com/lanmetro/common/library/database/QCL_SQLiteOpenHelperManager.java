package com.lanmetro.common.library.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanmetro.debugtools.DebugLog;

/**
 * Open helper for a database file of its own. The subclass creates and upgrades its tables, and
 * calls super first.
 */
public class QCL_SQLiteOpenHelperManager extends SQLiteOpenHelper {

    protected final Object mDatabaseLock = new Object();

    public QCL_SQLiteOpenHelperManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        DebugLog.log("onCreate " + getDatabaseName());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        DebugLog.log("onUpgrade " + getDatabaseName() + " from " + oldVersion + " to " + newVersion);
    }

    /**
     * Ends the transaction without letting a failure of endTransaction (database already closed,
     * no transaction open) reach the caller's finally block.
     */
    public void dbEndTransactionWithProtection(SQLiteDatabase db) {
        try {
            if (db != null && db.inTransaction()) {
                db.endTransaction();
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }
}
