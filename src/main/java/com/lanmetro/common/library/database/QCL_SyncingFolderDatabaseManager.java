/*
 * Opens the syncing-folder database at schema version 3 and offers insert, update, delete and
 * query calls on its one table. onCreate builds the table from the shared create statement.
 * onUpgrade moves an older file up one version at a time, running each step in its own
 * transaction. Each write opens the writable database and closes it before returning. Query
 * methods return open cursors sorted newest time_used first, and the caller must close them, as
 * getDataCount does.
 */
package com.lanmetro.common.library.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanmetro.debugtools.DebugLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class QCL_SyncingFolderDatabaseManager extends QCL_SQLiteOpenHelperManager {
	public static final String DATABASENAME_SYNCING_FOLDER_INFO = "syncing_folder_info_db";
	public static final int DATABASEVERSION_SYNCING_FOLDER_INFO = 3;

	/**
	 * These copy the column names in QCL_SyncingFolderDatabase and must match its create
	 * statement.
	 */
	private static final String TABLE = "SyncingFolderTable";
	private static final String SERVER_UNIQUE_ID = "server_unique_id";
	private static final String FOLDER_NAME = "syncing_folder_name";
	private static final String FOLDER_PATH = "syncing_folder_path";
	private static final String TIME_USED = "time_used";

	public QCL_SyncingFolderDatabaseManager(Context context, SQLiteDatabase.CursorFactory factory) {
		super(context, DATABASENAME_SYNCING_FOLDER_INFO, factory, DATABASEVERSION_SYNCING_FOLDER_INFO);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		super.onCreate(db);
		synchronized (mDatabaseLock) {
			db.execSQL(QCL_SyncingFolderDatabase.CREATE_TABLE_SQL);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		super.onUpgrade(db, oldVersion, newVersion);
		// Case 1 has no break, so it falls into case 2. A 1-to-3 upgrade runs both steps, while a
		// 1-to-2 upgrade skips step 3 because newVersion > 2 is false.
		switch (oldVersion) {
		case 1:
            if (newVersion <= 1) {
                return;
            }
            db.beginTransaction();
            try {
                upgradeDatabaseToVersion2(db);
                db.setTransactionSuccessful();
            } catch (Throwable ex) {
                DebugLog.log(ex.getMessage());
                // After a failed step 2, the finally still ends the transaction, and step 3 is not
                // tried.
                return;
            } finally {
                dbEndTransactionWithProtection(db);
            }
		case 2:
            if (newVersion > 2) {
                db.beginTransaction();
                try {
                    upgradeDatabaseToVersion3(db);
                    db.setTransactionSuccessful();
                } catch (Throwable ex) {
                    DebugLog.log(ex.getMessage());
                } finally {
                    dbEndTransactionWithProtection(db);
                }
            }
            break;
		// Any other old version, e.g. 0 or 4, loses all rows because the table is dropped and
		// rebuilt.
		default:
            // Unknown old version: recreate the table from scratch
            db.execSQL("DROP TABLE IF EXISTS " + TABLE);
            onCreate(db);
            break;
		}
	}

    private void upgradeDatabaseToVersion2(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + TABLE + " ADD COLUMN " + QCL_SyncingFolderDatabase.COLUMNNAME_ISLOCAL + " INTEGER DEFAULT 0");
    }

    private void upgradeDatabaseToVersion3(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + TABLE + " ADD COLUMN " + QCL_SyncingFolderDatabase.COLUMNNAME_SYNCING_FOLDER_DISPLAY_NAME + " TEXT DEFAULT ''");
        Cursor cursor = null;
        try {
            cursor = db.query(QCL_SyncingFolderDatabase.TABLENAME_SYNCING_FOLDER_TABLE, null, null, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int id;
                String folderName;
                do {
                    id = cursor.getInt(cursor.getColumnIndex("_id"));
                    folderName = cursor.getString(cursor.getColumnIndex("syncing_folder_name"));
                    ContentValues values = new ContentValues();
                    // Display name is the folder name without its leading slash, except for the Qsync home folder
                    if (folderName.equals("/home/.Qsync")) {
                        values.put(QCL_SyncingFolderDatabase.COLUMNNAME_SYNCING_FOLDER_DISPLAY_NAME, folderName);
                    } else if (folderName.startsWith("/")) {
                        values.put(QCL_SyncingFolderDatabase.COLUMNNAME_SYNCING_FOLDER_DISPLAY_NAME, folderName.substring(1));
                    } else {
                        values.put(QCL_SyncingFolderDatabase.COLUMNNAME_SYNCING_FOLDER_DISPLAY_NAME, folderName);
                    }
                    // Each row is matched by its own _id; Locale.US keeps the id in ASCII digits.
                    db.update(QCL_SyncingFolderDatabase.TABLENAME_SYNCING_FOLDER_TABLE, values, String.format(Locale.US, "%s = %d", QCL_SyncingFolderDatabase.COLUMNNAME_ID, id), null);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            DebugLog.log(e);
        } finally {
            if (cursor != null) cursor.close();
        }

    }

	public void delete(String server_Unique_id) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TABLE, SERVER_UNIQUE_ID + "=?",
				new String[] { server_Unique_id });
		db.close();
	}

	public void delete(String server_Unique_id, String folder_name) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TABLE, SERVER_UNIQUE_ID + "=? and " + FOLDER_NAME + "=?",
                new String[] { server_Unique_id, folder_name });
		db.close();
	}

    /**
     * The second argument is compared with syncing_folder_path, not the name column, and only rows
     * whose is_local is 1 are removed.
     */
    public void deleteLocalItem(String server_Unique_id, String folder_name) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE, SERVER_UNIQUE_ID + "=? and " + FOLDER_PATH + "=? and "
                        + QCL_SyncingFolderDatabase.COLUMNNAME_ISLOCAL + "=?",
                new String[] { server_Unique_id, folder_name, "1" });
        db.close();
    }

	/**
	 * time_used is written into the caller's ContentValues, so that object is changed too.
	 */
	public void insert(ContentValues cv){
        cv.put(TIME_USED, getDateTimeNow());
		SQLiteDatabase db = getWritableDatabase();
		db.insert(TABLE, null, cv);
		db.close();
	}

	public void update(ContentValues cv, String server_Unique_id) {
        cv.put(TIME_USED, getDateTimeNow());
		SQLiteDatabase db = getWritableDatabase();
		db.update(TABLE, cv, SERVER_UNIQUE_ID + "=?",
				new String[] { server_Unique_id });
		db.close();
	}

	/**
	 * If update_time_used is false, time_used keeps its old value, so the row keeps its place in
	 * the newest-first order.
	 */
	public void update(ContentValues cv, String server_Unique_id, boolean update_time_used) {
        if (update_time_used) {
            cv.put(TIME_USED, getDateTimeNow());
        }
		SQLiteDatabase db = getWritableDatabase();
		db.update(TABLE, cv, SERVER_UNIQUE_ID + "=?",
				new String[] { server_Unique_id });
		db.close();
	}
	
	public Cursor query() {
		return query(null);
	}

	/**
	 * A null id returns all rows; any other value, "" included, matches that exact server id.
	 */
	public Cursor query(String server_Unique_id) {
		SQLiteDatabase db = getReadableDatabase();
		if(server_Unique_id==null)
			return db.query(TABLE, null, null, null, null, null, TIME_USED+" DESC");
		else
			return db.query(TABLE, null,
				SERVER_UNIQUE_ID + "=?", new String[] { server_Unique_id },
				null, null, TIME_USED+" DESC");
	}

	public Cursor query(String server_Unique_id, String folder_name) {
        SQLiteDatabase db = getReadableDatabase();
        // A null or empty argument returns null instead of a cursor, so callers must check for
        // null.
        if (server_Unique_id!= null && !server_Unique_id.equals("") && folder_name != null && !folder_name.equals("")) {
            return db.query(TABLE, null,
                    SERVER_UNIQUE_ID + "=? and " + FOLDER_NAME + "=?", new String[] { server_Unique_id, folder_name },
                    null, null, TIME_USED+" DESC");
        }
        return null;
	}

	/**
	 * Returns 0 if the query throws.
	 */
	public int getDataCount() {
		Cursor cursor = null;
		int count = 0;
        try {
            cursor = query(null);
            if (cursor != null) {
                count = cursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
		return count;
	}

	/**
	 * Fields are zero-padded from year down to seconds, so text order matches time order, which
	 * the DESC sorts depend on.
	 */
	private String getDateTimeNow(){
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return df.format(new Date());
	}
}
