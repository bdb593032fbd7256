/*
 * Keeps a table of download tasks, named downloadinfotable, in SQLite. Each row holds the server
 * connection fields, the source and destination file names and paths, the task status, the
 * policies and three timestamps. onCreate and onOpen both run CREATE TABLE IF NOT EXISTS under the
 * inherited lock, so the table is there whether the file is new or already existed. Each write
 * method opens a writable database, runs one delete, insert or update keyed by server_id and
 * sometimes a file name or path, and then closes it. The query methods return cursors that are
 * still open, newest insert first. The count methods close their own cursor and database.
 */
package com.lanmetro.common.library.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;

public class QCL_DownloadDatabaseManager extends QCL_SQLiteDatabaseManager {

	/**
	 * Passes the caller's database name, cursor factory and schema version straight to the base
	 * class.
	 */
	public QCL_DownloadDatabaseManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}
	
	public QCL_DownloadDatabaseManager(Context context) {
		// Takes the database name and version from the inherited static helpers for this context,
		// with no cursor factory.
		super(context, getDefaultDatabaseName(context), null, getDefaultDatabaseVersion(context));
	}
	
	/**
	 * Runs only when the database file is first created. Because the statement uses IF NOT EXISTS,
	 * running it again in onOpen does no harm.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Schema changes are serialized through the shared database lock.
		synchronized (mDatabaseLock) {
			// server_id is the only column declared not null, so an insert whose values lack it is
			// rejected. The time columns get text in the form "yyyy-MM-dd HH:mm:ss" from
			// getDateTimeNow, which is fixed-width with the year first, so sorting the strings
			// sorts by time.
			String _sql = "CREATE TABLE if not exists downloadinfotable (_id INTEGER primary key autoincrement, server_id text not null, server_name text, "
					+ "server_host text, " 
					+ "server_local_ip text, " 
					+ "server_mycloudnas_name text, "
					+ "server_ddns text, " 
					+ "server_external_ip text, " 
					+ "server_port text, " 
					+ "ssl_login text, " 
					+ "user_name text, "
					+ "password text, " 
					+ "file_size text, " 
					+ "source_file_name text, " 
					+ "destination_file_name text, " 
					+ "from_path text, " 
					+ "to_path text, " 
					+ "task_status text, " 
					+ "task_action text, " 
					+ "content_type text, " 
					+ "insert_time DATETIME, " 
					+ "modify_time DATETIME, " 
					+ "complete_time DATETIME, " 
					+ "network_policy text, " 
					+ "overwrite_policy text, " 
					+ "link_id text, " 
					+ "image_url text, " 
					+ "imageloader_filename text, " 
					+ "album_id text, " 
					+ "original_path text, " 
					+ "file_id text, " 
					+ "type text" 
					+ ");";
			db.execSQL(_sql);
		}
	}

	/**
	 * Runs on every open. The file-info manager's default constructor uses the same default
	 * database name, so the file can already exist when this manager first opens it, and then
	 * onCreate is not called; creating the table here covers that case.
	 */
	@Override
	public void onOpen(SQLiteDatabase db) {
		// Schema changes are serialized through the shared database lock.
		synchronized (mDatabaseLock) {
			String _sql = "CREATE TABLE if not exists downloadinfotable (_id INTEGER primary key autoincrement, server_id text not null, server_name text, "
					+ "server_host text, " 
					+ "server_local_ip text, " 
					+ "server_mycloudnas_name text, "
					+ "server_ddns text, " 
					+ "server_external_ip text, " 
					+ "server_port text, " 
					+ "ssl_login text, " 
					+ "user_name text, "
					+ "password text, " 
					+ "file_size text, " 
					+ "source_file_name text, " 
					+ "destination_file_name text, " 
					+ "from_path text, " 
					+ "to_path text, " 
					+ "task_status text, " 
					+ "task_action text, " 
					+ "content_type text, " 
					+ "insert_time DATETIME, " 
					+ "modify_time DATETIME, " 
					+ "complete_time DATETIME, " 
					+ "network_policy text, " 
					+ "overwrite_policy text, " 
					+ "link_id text, " 
					+ "image_url text, " 
					+ "imageloader_filename text, " 
					+ "album_id text, " 
					+ "original_path text, " 
					+ "file_id text, " 
					+ "type text" 
					+ ");";
			db.execSQL(_sql);
		}
	}

	/**
	 * Deletes only rows where all three values match exactly. Rows for the same file under another
	 * from_path are kept.
	 */
	public void delete(String server_id, String from_path, String source_file_name) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("downloadinfotable", "server_id=? and from_path=? and source_file_name=?", new String[] { server_id, from_path, source_file_name });
		db.close();
	}
	
	/**
	 * Deletes every task stored for one server.
	 */
	public void delete(String server_id) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("downloadinfotable", "server_id=?", new String[] { server_id });
		db.close();
	}
	
	/**
	 * Same match as the three-key delete, but on the saved name instead of the source name, for
	 * rows whose destination_file_name differs.
	 */
	public void deleteByDestFileName(String server_id, String from_path, String destination_file_name) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("downloadinfotable", "server_id=? and from_path=? and destination_file_name=?", new String[] { server_id, from_path, destination_file_name });
		db.close();
	}
	
	/**
	 * A null where clause makes SQLite delete every row.
	 */
	public void deleteAll() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("downloadinfotable", null, null);
		db.close();
	}
	
	/**
	 * Writes insert_time into the caller's ContentValues, replacing any value already there, so a
	 * reused args object keeps the stamp. The new row id is not returned.
	 */
	public void insert(ContentValues args) { 
		args.put("insert_time", getDateTimeNow());
		SQLiteDatabase db = this.getWritableDatabase();
		db.insert("downloadinfotable", null, args);
		db.close();
	}
	
	/**
	 * Updates every row of the server. complete_time is stamped only when is_complete is true;
	 * otherwise it stays as stored unless args itself sets it.
	 */
	public void update(ContentValues args, String server_id, boolean is_complete) {
		if (is_complete) {
			args.put("complete_time", getDateTimeNow());
		}
		SQLiteDatabase db = this.getWritableDatabase();
		db.update("downloadinfotable", args, "server_id=?", new String[] { server_id });
		db.close();
	}
	
	/**
	 * Matches on server and source name but not on from_path, so one file name in two folders of
	 * the same server updates both rows.
	 */
	public void update(ContentValues args, String server_id, String source_file_name, boolean is_complete) {
		if (is_complete) {
			args.put("complete_time", getDateTimeNow());
		}
		SQLiteDatabase db = this.getWritableDatabase();
		db.update("downloadinfotable", args, "server_id=? and source_file_name=?", new String[] { server_id, source_file_name });
		db.close();
	}
	
	/**
	 * Same as the source-name update, but matching destination_file_name.
	 */
	public void updateByDestFileName(ContentValues args, String server_id, String destination_file_name, boolean is_complete) {
		if (is_complete) {
			args.put("complete_time", getDateTimeNow());
		}
		SQLiteDatabase db = this.getWritableDatabase();
		db.update("downloadinfotable", args, "server_id=? and destination_file_name=?", new String[] { server_id, destination_file_name });
		db.close();
	}

	/**
	 * Sorted by insert_time text. Rows inserted within the same second have no fixed order between
	 * them.
	 */
	public Cursor queryAll() {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor recordCursor = db.query("downloadinfotable", null, null, null, null, null, "insert_time DESC");
		// The database stays open while the returned cursor is in use.
		return recordCursor;
	}
	
	/**
	 * A null server_id runs the same unfiltered query as queryAll.
	 */
	public Cursor query(String server_id) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor recordCursor = null;
		if (server_id == null) {
			recordCursor = db.query("downloadinfotable", null, null, null, null, null, "insert_time DESC");
		} else {
			recordCursor = db.query("downloadinfotable", null, "server_id=?", new String[] { server_id }, null, null, "insert_time DESC");
		}
		// The database stays open while the returned cursor is in use.
		return recordCursor;
	}
	
	/**
	 * A null argument means no filter on that column, which gives four cases. For example, ("S1",
	 * null) counts every row of server S1. The sort clause has no effect on the count. If the
	 * query throws, the method returns -1. The cursor is closed in the finally block, and the
	 * database is closed after it.
	 */
	public int getCount (String server_id, String source_file_name) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = null;
		int result = -1; // -1: error; 0: no result; >=1: the count result
		try {
			if (server_id == null && source_file_name == null) {
				c = db.query("downloadinfotable", null, null, null, null, null, "insert_time DESC");
			} else if (server_id != null && source_file_name == null) {
				c = db.query("downloadinfotable", null, "server_id=?", new String[] { server_id }, null, null, "insert_time ASC");
			} else if (server_id == null && source_file_name != null) {
				c = db.query("downloadinfotable", null, "source_file_name=?", new String[] { source_file_name }, null, null, "insert_time ASC");
			} else {
				c = db.query("downloadinfotable", null, "server_id=? and source_file_name=?", new String[] { server_id, source_file_name }, null, null, "insert_time DESC"); 
			}
			
			if(c != null) 
				result = c.getCount();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(c != null) c.close();
		}
		// Reached after a caught exception too, so the database is closed on the -1 path. An
		// exception from getReadableDatabase itself is not caught.
		db.close();
		return result;
	}
	
	/**
	 * Same four-way null handling as getCount, but on destination_file_name, with the same -1
	 * result on error.
	 */
	public int getCountByDestFileName (String server_id, String destination_file_name) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = null;
		int result = -1; // -1: error; 0: no result; >=1: the count result
		try {
			if (server_id == null && destination_file_name == null) {
				c = db.query("downloadinfotable", null, null, null, null, null, "insert_time DESC");
			} else if (server_id != null && destination_file_name == null) {
				c = db.query("downloadinfotable", null, "server_id=?", new String[] { server_id }, null, null, "insert_time ASC");
			} else if (server_id == null && destination_file_name != null) {
				c = db.query("downloadinfotable", null, "destination_file_name=?", new String[] { destination_file_name }, null, null, "insert_time ASC");
			} else {
				c = db.query("downloadinfotable", null, "server_id=? and destination_file_name=?", new String[] { server_id, destination_file_name }, null, null, "insert_time DESC"); 
			}
			
			if(c != null) 
				result = c.getCount();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(c != null) c.close();
		}
		db.close();
		return result;
	}

	/**
	 * Makes a new formatter on each call and uses the default time zone. HH is the 24-hour clock,
	 * so 1 pm is written as 13.
	 */
	private String getDateTimeNow() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date();
		return dateFormat.format(date);
	}
	
}
