/*
 * Wraps single-statement reads and writes on the auto-upload task table defined by
 * QCL_AutoUploadDatabase. Each write method opens the database with getWritableDatabase, runs one
 * insert, update or delete, and closes it before returning. The two query methods instead return
 * an open cursor that the caller must close. Insert always, and update on request, stamps the
 * row's insert time with the current local time, which queryAll and getCount use for ordering.
 */
package com.lanmetro.common.library.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanmetro.debugtools.DebugLog;

import java.text.SimpleDateFormat;
import java.util.Date;

public class QCL_AutoUploadDatabaseManager extends QCL_SQLiteDatabaseManager {


	public QCL_AutoUploadDatabaseManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	public QCL_AutoUploadDatabaseManager(Context context) {
		// Takes the database name and version that QCL_SQLiteDatabaseManager reports as defaults
		// for this context.
		super(context, QCL_SQLiteDatabaseManager.getDefaultDatabaseName(context), null, QCL_SQLiteDatabaseManager.getDefaultDatabaseVersion(context));
	}

	/**
	 * Adds the insert time to the caller's own values before inserting; returns true unless insert
	 * returns -1.
	 */
	public boolean insert(ContentValues values){
		values.put(QCL_AutoUploadDatabase.COLUMNNAME_INSERT_TIME, getDateTimeNow());
		boolean bret = false;
		SQLiteDatabase db = getWritableDatabase();
		long index = db.insert(QCL_AutoUploadDatabase.TABLENAME_PHOTOAUTOUPLOADINFOTABLE, null, values);
		bret = index != -1;
		db.close();
		return bret;
	}

	/**
	 * Rows are matched on five columns whose values are taken from values itself, so values must
	 * carry server id, file size, file name, path and destination folder; with updateInsertTime
	 * false, the row keeps its original insert time and its place in time order.
	 */
	public boolean update(ContentValues values, boolean updateInsertTime){
		if(updateInsertTime){
			values.put(QCL_AutoUploadDatabase.COLUMNNAME_INSERT_TIME, getDateTimeNow());
		}
		boolean bret = false;
		SQLiteDatabase db = getWritableDatabase();
		int nRows = db.update(QCL_AutoUploadDatabase.TABLENAME_PHOTOAUTOUPLOADINFOTABLE, values, QCL_AutoUploadDatabase.COLUMNNAME_SERVER_ID + "=? and "+QCL_AutoUploadDatabase.COLUMNNAME_LOCAL_FILE_TOTAL_SIZE + "=? and "+
				QCL_AutoUploadDatabase.COLUMNNAME_UPLOAD_FILE_NAME + "=? and "+
				QCL_AutoUploadDatabase.COLUMNNAME_UPLOAD_FILE_PATH  + "=? and "+
				QCL_AutoUploadDatabase.COLUMNNAME_UPLOAD_DEST_FOLDER + "=?"
				, new String[]{
				(String)values.get(QCL_AutoUploadDatabase.COLUMNNAME_SERVER_ID),
				(String)values.get(QCL_AutoUploadDatabase.COLUMNNAME_LOCAL_FILE_TOTAL_SIZE),
				(String)values.get(QCL_AutoUploadDatabase.COLUMNNAME_UPLOAD_FILE_NAME),
				(String)values.get(QCL_AutoUploadDatabase.COLUMNNAME_UPLOAD_FILE_PATH),
				(String)values.get(QCL_AutoUploadDatabase.COLUMNNAME_UPLOAD_DEST_FOLDER)});
		DebugLog.log("nRows: "+nRows);
		bret = nRows > 0;
		db.close();
		return bret;
	}
		
	/**
	 * Matches on four of update's keys, leaving out file size, so rows for the same server, name,
	 * path and folder are removed together whatever their size.
	 */
	public boolean delete(String serverId, String fileName, String filePath, String destPath){
		boolean bret = false;
		SQLiteDatabase db = getWritableDatabase();
		int rowsDeleted = db.delete(QCL_AutoUploadDatabase.TABLENAME_PHOTOAUTOUPLOADINFOTABLE, QCL_AutoUploadDatabase.COLUMNNAME_SERVER_ID + "=? and "+
																							QCL_AutoUploadDatabase.COLUMNNAME_UPLOAD_FILE_NAME + "=? and "+
																							QCL_AutoUploadDatabase.COLUMNNAME_UPLOAD_FILE_PATH  + "=? and "+
																							QCL_AutoUploadDatabase.COLUMNNAME_UPLOAD_DEST_FOLDER + "=?"
																							, new String[]{serverId, fileName, filePath, destPath});
		bret = rowsDeleted > 0;
		db.close();
		return  bret;
	}
	
	/**
	 * Unlike deleteAllByServerID, runs for an empty id too and neither checks nor logs the deleted
	 * count.
	 */
	public void delete(String serverId){
		SQLiteDatabase db = getWritableDatabase();
		db.delete(QCL_AutoUploadDatabase.TABLENAME_PHOTOAUTOUPLOADINFOTABLE, QCL_AutoUploadDatabase.COLUMNNAME_SERVER_ID + "=?", new String[]{serverId});		
		db.close();		
	}
	
	public void deleteAll(){
		SQLiteDatabase db = getWritableDatabase();
		// Deletes every row and keeps the table, so later inserts and queries still work.
		db.delete(QCL_AutoUploadDatabase.TABLENAME_PHOTOAUTOUPLOADINFOTABLE, null, null);
		db.close();
	}
	
	/**
	 * A null or empty id returns without opening the database.
	 */
	public void deleteAllByServerID(String serverId){
		if(serverId!=null&&!serverId.equals("")==true){
			SQLiteDatabase db = getWritableDatabase();
			int rowsDeleted = db.delete(QCL_AutoUploadDatabase.TABLENAME_PHOTOAUTOUPLOADINFOTABLE, QCL_AutoUploadDatabase.COLUMNNAME_SERVER_ID + "=?", new String[]{serverId});
			DebugLog.log("deleteAllTaskByServerID: "+ rowsDeleted);
			db.close();
		}
	}
	
	/**
	 * A null or empty status returns without opening the database; otherwise every row with
	 * exactly that status is removed.
	 */
	public void deleteByTaskStatus(String taskStatus){
		if(taskStatus!=null&&!taskStatus.equals("")==true){
			SQLiteDatabase db = getWritableDatabase();
			int rowsDeleted = db.delete(QCL_AutoUploadDatabase.TABLENAME_PHOTOAUTOUPLOADINFOTABLE, QCL_AutoUploadDatabase.COLUMNNAME_UPLOAD_TASK_STATUS + "=?", new String[]{taskStatus});
			DebugLog.log("rowsDeleted: "+ rowsDeleted);
			db.close();
		}
	}

	/**
	 * The database stays open because the returned cursor reads from it; rows come oldest first.
	 */
	public Cursor queryAll(){
		SQLiteDatabase db = getReadableDatabase();
		return db.query(QCL_AutoUploadDatabase.TABLENAME_PHOTOAUTOUPLOADINFOTABLE, null, null, null, null, null, QCL_AutoUploadDatabase.COLUMNNAME_INSERT_TIME + " ASC");
	}

	/**
	 * columnName is placed directly into ORDER BY, so it has to be a column name such as one of
	 * QCL_AutoUploadDatabase's constants.
	 */
	public Cursor query(String columnName, boolean asc){
		SQLiteDatabase db = getReadableDatabase();
		return db.query(QCL_AutoUploadDatabase.TABLENAME_PHOTOAUTOUPLOADINFOTABLE, null, null, null, null, null, columnName + (asc?" ASC":" DESC"));
	}
	
	public int getCount(){		
		int count = 0;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		try{
			cursor = db.query(QCL_AutoUploadDatabase.TABLENAME_PHOTOAUTOUPLOADINFOTABLE, null, null, null, null, null, QCL_AutoUploadDatabase.COLUMNNAME_INSERT_TIME + " ASC");
			// Result is the row count, -1 if the query gave a null cursor, and 0 if the query
			// threw before this line.
			count = -1;
			if(cursor!=null){
				count = cursor.getCount();
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(cursor!=null){
				cursor.close();
			}
		}
		db.close();
		return count;	
	}

	@SuppressLint("SimpleDateFormat")
    private String getDateTimeNow(){
		Date date = new Date();
		// Zero-padded 24-hour fields in year-to-second order make the text sort the same way as
		// the times, which the ORDER BY on insert time relies on.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(date);
	}
	
}
