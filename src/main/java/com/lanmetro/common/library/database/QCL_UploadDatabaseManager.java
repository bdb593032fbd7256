/*
 * Keeps upload tasks as rows of the upload table in the library's shared database file, through
 * the open helper of its base class, which creates every table of that file on create and open.
 * Rows are found by server id plus file name, and delete also matches the destination folder.
 * insert and update stamp local-time text from getDateTimeNow before writing, and queryAll sorts
 * on that text, newest first. getCount closes the database itself after counting.
 */
package com.lanmetro.common.library.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Row operations on the upload task table. Each write opens the database and closes it before
 * returning; the query methods leave it open for the returned cursor.
 */
public class QCL_UploadDatabaseManager extends QCL_SQLiteDatabaseManager {

	/**
	 * A file name or version other than the defaults gives a separate file, and the base class
	 * still creates all of its default tables there.
	 */
	public QCL_UploadDatabaseManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	public QCL_UploadDatabaseManager(Context context) {
		super(context, getDefaultDatabaseName(context), null, getDefaultDatabaseVersion(context));
	}

	/**
	 * Removes the task of one file: the server, the folder it is uploaded to and its name.
	 */
	public void delete(String server_id, String to_path, String source_file_name) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(QCL_UploadDatabase.TABLENAME_UPLOADINFOTABLE,
				QCL_UploadDatabase.COLUMNNAME_SERVER_ID + "=? and " + QCL_UploadDatabase.COLUMNNAME_TO_PATH + "=? and "
						+ QCL_UploadDatabase.COLUMNNAME_SOURCE_FILE_NAME + "=?",
				new String[] { server_id, to_path, source_file_name });
		db.close();
	}

	public void delete(String server_id) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(QCL_UploadDatabase.TABLENAME_UPLOADINFOTABLE, QCL_UploadDatabase.COLUMNNAME_SERVER_ID + "=?", new String[] { server_id });
		db.close();
	}

	public void deleteAll() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(QCL_UploadDatabase.TABLENAME_UPLOADINFOTABLE, null, null);
		db.close();
	}

	public void insert(ContentValues args) {
		// Writes into the caller's ContentValues, replacing any insert_time it already holds.
		args.put(QCL_UploadDatabase.COLUMNNAME_INSERT_TIME, getDateTimeNow());
		SQLiteDatabase db = this.getWritableDatabase();
		db.insert(QCL_UploadDatabase.TABLENAME_UPLOADINFOTABLE, null, args);
		db.close();
	}

	/**
	 * complete_time is stamped only when is_complete is true.
	 */
	public void update(ContentValues args, String server_id, String source_file_name, boolean is_complete) {
		if (is_complete) {
			args.put(QCL_UploadDatabase.COLUMNNAME_COMPLETE_TIME, getDateTimeNow());
		}
		SQLiteDatabase db = this.getWritableDatabase();
		// Only server id and file name are matched, so every row of that name on the server is
		// changed, whatever its to_path.
		db.update(QCL_UploadDatabase.TABLENAME_UPLOADINFOTABLE, args,
				QCL_UploadDatabase.COLUMNNAME_SERVER_ID + "=? and " + QCL_UploadDatabase.COLUMNNAME_SOURCE_FILE_NAME + "=?",
				new String[] { server_id, source_file_name });
		db.close();
	}

	public Cursor queryAll() {
		SQLiteDatabase db = this.getReadableDatabase();
		return db.query(QCL_UploadDatabase.TABLENAME_UPLOADINFOTABLE, null, null, null, null, null,
				QCL_UploadDatabase.COLUMNNAME_INSERT_TIME + " DESC");
	}

	/**
	 * A null argument drops that condition from the filter. Returns -1 only when the query throws.
	 */
	public int getCount(String server_id, String source_file_name) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = null;
		int result = -1;
		try {
			// With both arguments null the selection stays null and the whole table is counted;
			// with (null, "a.jpg") the rows named a.jpg on any server are counted.
			String selection = null;
			String[] selectionArgs = null;
			if (server_id != null && source_file_name != null) {
				selection = QCL_UploadDatabase.COLUMNNAME_SERVER_ID + "=? and " + QCL_UploadDatabase.COLUMNNAME_SOURCE_FILE_NAME + "=?";
				selectionArgs = new String[] { server_id, source_file_name };
			} else if (server_id != null) {
				selection = QCL_UploadDatabase.COLUMNNAME_SERVER_ID + "=?";
				selectionArgs = new String[] { server_id };
			} else if (source_file_name != null) {
				selection = QCL_UploadDatabase.COLUMNNAME_SOURCE_FILE_NAME + "=?";
				selectionArgs = new String[] { source_file_name };
			}
			c = db.query(QCL_UploadDatabase.TABLENAME_UPLOADINFOTABLE, null, selection, selectionArgs, null, null, null);
			if (c != null)
				result = c.getCount();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) c.close();
		}
		// Reached after the finally block, so the database is closed whether or not the query
		// threw.
		db.close();
		return result;
	}

	private String getDateTimeNow() {
		// With the year first and zero-padded fields, text order matches time order, which is what
		// the DESC sort in queryAll orders by; the time is in the device's default zone.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return dateFormat.format(new Date());
	}
}
