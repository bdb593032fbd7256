/*
 * Reads and writes the fileinfolist table, using the names defined in QCL_FileInfoListDatabase.
 * Each write opens a writable database, runs one statement and closes it. Inserts and most updates
 * stamp time_used with the current time. Every query sorts by time_used newest first, so the
 * entries used most recently come first. The three short query methods all pass to
 * query(server_id, file_name), where null means no filter. The count helpers run that query and
 * close its cursor.
 */
package com.lanmetro.common.library.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 *
 * QNAP File Info List Database Manager
 *
 */
public class QCL_FileInfoListDatabaseManager extends QCL_SQLiteDatabaseManager {

	/**
	 * Passes the caller's database name, cursor factory and version straight to the base class.
	 */
	public QCL_FileInfoListDatabaseManager(Context context, String database_name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, database_name, factory, version);
	}

	/**
	 * Uses the same default database name and version helpers as the download manager, so both
	 * tables can live in one file.
	 */
	public QCL_FileInfoListDatabaseManager(Context context) {
		super(context, getDefaultDatabaseName(context), null, getDefaultDatabaseVersion(context));
	}

	/**
	 * Deletes every row with this file name, on all servers.
	 */
	public void deleteByFileName(String file_name) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(QCL_FileInfoListDatabase.TABLENAME_FILEINFOTABLE, QCL_FileInfoListDatabase.COLUMNNAME_FILE_NAME + "=?", new String[] { file_name });
		db.close();
	}
	
	public void deleteByServerID(String server_id) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(QCL_FileInfoListDatabase.TABLENAME_FILEINFOTABLE, QCL_FileInfoListDatabase.COLUMNNAME_SERVER_ID + "=?", new String[] { server_id });
		db.close();
	}
	
	public void deleteAll() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(QCL_FileInfoListDatabase.TABLENAME_FILEINFOTABLE, null, null);
		db.close();
	}
	
	/**
	 * Deletes only rows where both the server and the file name match.
	 */
	public void delete(String server_id, String file_name) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(QCL_FileInfoListDatabase.TABLENAME_FILEINFOTABLE, QCL_FileInfoListDatabase.COLUMNNAME_SERVER_ID + "=? and " + QCL_FileInfoListDatabase.COLUMNNAME_FILE_NAME + "=?", new String[] { server_id, file_name });
		db.close();
	}
	
	
	/**
	 * time_used is declared not null, so stamping it here lets callers leave it out. The stamp is
	 * written into the caller's ContentValues.
	 */
	public void insert(ContentValues args) {
		args.put(QCL_FileInfoListDatabase.COLUMNNAME_TIMEUSED, getDateTimeNow());
		SQLiteDatabase db = this.getWritableDatabase();
		db.insert(QCL_FileInfoListDatabase.TABLENAME_FILEINFOTABLE, null, args);
		db.close();
	}
	
	/**
	 * Matches on file name alone, so rows with that name on every server are updated and all move
	 * to the top of the time_used order.
	 */
	public void update(ContentValues args, String file_name) {
		args.put(QCL_FileInfoListDatabase.COLUMNNAME_TIMEUSED, getDateTimeNow());
		SQLiteDatabase db = this.getWritableDatabase();
		db.update(QCL_FileInfoListDatabase.TABLENAME_FILEINFOTABLE, args, QCL_FileInfoListDatabase.COLUMNNAME_FILE_NAME + "=?", new String[] { file_name });
		db.close();
	}
	public void update(ContentValues args, String server_id, String file_name) {
		args.put(QCL_FileInfoListDatabase.COLUMNNAME_TIMEUSED, getDateTimeNow());
		SQLiteDatabase db = this.getWritableDatabase();
		db.update(QCL_FileInfoListDatabase.TABLENAME_FILEINFOTABLE, args, QCL_FileInfoListDatabase.COLUMNNAME_SERVER_ID + "=? and " + QCL_FileInfoListDatabase.COLUMNNAME_FILE_NAME + "=?", new String[] { server_id, file_name });
		db.close();
	}
	
	/**
	 * Passing false keeps the stored time_used, unless args sets it, so the row keeps its place in
	 * the order.
	 */
	public void update(ContentValues args, String file_name, boolean is_refresh_timeused) {
		if (is_refresh_timeused) {
			args.put(QCL_FileInfoListDatabase.COLUMNNAME_TIMEUSED, getDateTimeNow());
		}
		SQLiteDatabase db = this.getWritableDatabase();
		db.update(QCL_FileInfoListDatabase.TABLENAME_FILEINFOTABLE, args, QCL_FileInfoListDatabase.COLUMNNAME_FILE_NAME + "=?", new String[] { file_name });
		db.close();
	}
	
	public void update(ContentValues args, String server_id, String file_name, boolean is_refresh_timeused) {
		if (is_refresh_timeused) {
			args.put(QCL_FileInfoListDatabase.COLUMNNAME_TIMEUSED, getDateTimeNow());
		}
		SQLiteDatabase db = this.getWritableDatabase();
		db.update(QCL_FileInfoListDatabase.TABLENAME_FILEINFOTABLE, args, QCL_FileInfoListDatabase.COLUMNNAME_SERVER_ID + "=? and " + QCL_FileInfoListDatabase.COLUMNNAME_FILE_NAME + "=?", new String[] { server_id, file_name });
		db.close();
	}
	
	////////////////////////// query /////////////////////////////////////
	
	public Cursor queryAll() {
		return query(null, null);
	}
	
	public Cursor query(String server_id) {
		return query(server_id, null);
	}
	
	public Cursor queryByFileName(String file_name) {
		return query(null, file_name);
	}
	
	/**
	 * For example, ("S1", null) takes the second branch, with where "server_id=?" and arguments
	 * {"S1"}. The cursor is returned open, so the caller must close it.
	 */
	public Cursor query(String server_id, String file_name) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor recordCursor = null;
		if (server_id == null && file_name == null) {
			recordCursor = db.query(QCL_FileInfoListDatabase.TABLENAME_FILEINFOTABLE, null, null, null, null, null, QCL_FileInfoListDatabase.COLUMNNAME_TIMEUSED + " DESC");
		} else if (server_id != null && file_name == null) {
			recordCursor = db.query(QCL_FileInfoListDatabase.TABLENAME_FILEINFOTABLE, null, QCL_FileInfoListDatabase.COLUMNNAME_SERVER_ID + "=?", new String[] { server_id }, null, null, QCL_FileInfoListDatabase.COLUMNNAME_TIMEUSED + " DESC");
		} else if (server_id == null && file_name != null) {
			recordCursor = db.query(QCL_FileInfoListDatabase.TABLENAME_FILEINFOTABLE, null, QCL_FileInfoListDatabase.COLUMNNAME_FILE_NAME + "=?", new String[] { file_name }, null, null, QCL_FileInfoListDatabase.COLUMNNAME_TIMEUSED + " DESC");
		} else {
			recordCursor = db.query(QCL_FileInfoListDatabase.TABLENAME_FILEINFOTABLE, null, QCL_FileInfoListDatabase.COLUMNNAME_SERVER_ID + "=? and " + QCL_FileInfoListDatabase.COLUMNNAME_FILE_NAME + "=?", new String[] { server_id, file_name }, null, null, QCL_FileInfoListDatabase.COLUMNNAME_TIMEUSED + " DESC");
		}
		// The database stays open while the returned cursor is in use.
		return recordCursor;
	}
	
	/**
	 * Returns 0 both for an empty table and when the query throws, so a caller can't tell the two
	 * apart. Only the cursor is closed here.
	 */
	public int getAllFileInfoListDataCount() {
		Cursor c = null;
		int count = 0;
		try {
			c = this.query(null, null);
			if(c != null) 
				count = c.getCount();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(c != null) c.close();
		}
		
		return count;
	}
	
	/**
	 * A null server_id counts every row, the same as getAllFileInfoListDataCount.
	 */
	public int getFileInfoListDataCountByServerID(String server_id) {
		Cursor c = null;
		int count = 0;
		try {
			c = this.query(server_id, null);
			if(c != null) 
				count = c.getCount();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(c != null) c.close();
		}
		
		return count;
	}
	
	////////////////////////////////////// others //////////////////////////
	
	private String getDateTimeNow() {
		// Makes a new formatter on each call, using the default time zone and the 24-hour clock.
		// The fixed width keeps the sort by time_used in time order.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date();
		return dateFormat.format(date);
	}
	
}
