/*
 * Manages a QgenieServer table of server IDs stamped with time_used, on top of the
 * QCL_SQLiteDatabaseManager helper, and takes its table and column names from
 * QCL_QgenieServerDatabase. onCreate and onOpen both run the same CREATE TABLE IF NOT EXISTS
 * statement. Each write opens the writable database for one statement and then closes it. insert
 * and update stamp the current time into the caller's ContentValues. query returns rows newest
 * first and leaves the cursor, and the database behind it, open for the caller.
 */
package com.lanmetro.common.library.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;

public class QCL_QgenieServerDatabaseManager extends QCL_SQLiteDatabaseManager{
	
	/**
	 * This literal spells out the same schema as QCL_QgenieServerDatabase.CREATE_TABLE_SQL, so a
	 * column change must be made there, here and in onOpen.
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		try
		{			
			synchronized (mDatabaseLock)
			{
				String sql = "CREATE TABLE if not exists QgenieServer (_id INTEGER primary key autoincrement, QgenieServerID text not null, time_used DATETIME not null);";
				db.execSQL(sql);
				sql = null;
			}
		}		
		finally
		{
		}
	}

	@Override
	public void onOpen(SQLiteDatabase db)
	{
		try
		{
			synchronized (mDatabaseLock)
			{
				String sql = "CREATE TABLE if not exists QgenieServer (_id INTEGER primary key autoincrement, QgenieServerID text not null, time_used DATETIME not null);";
				db.execSQL(sql);	
				sql = null;				
			}
		}
		finally
		{			
		}	
	}
	
	public QCL_QgenieServerDatabaseManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version){
		super(context, name, factory, version);
	}
	
	public void deleteAll(){
		SQLiteDatabase db = getWritableDatabase();
		db.delete(QCL_QgenieServerDatabase.TABLENAME_QGENIESERVERTABLE, null, null);
		db.close();
		db = null;
	}
	
	public void delete(String configData){
		SQLiteDatabase db = getWritableDatabase();
		db.delete(QCL_QgenieServerDatabase.TABLENAME_QGENIESERVERTABLE, QCL_QgenieServerDatabase.COLUMNNAME_QGENIESERVERID + "=?", new String[]{configData});
		db.close();
		db = null;
	}
	
	/**
	 * The caller's ContentValues gains or overwrites time_used, so the map comes back changed.
	 */
	public void insert(ContentValues valueMap){
		valueMap.put(QCL_QgenieServerDatabase.COLUMNNAME_TIMEUSED, getDateTimeNow());
		SQLiteDatabase db = getWritableDatabase();
		db.insert(QCL_QgenieServerDatabase.TABLENAME_QGENIESERVERTABLE, null, valueMap);
		db.close();
		db = null;
	}
	
	public void update(ContentValues valueMap, String qgenieserverTag){
		valueMap.put(QCL_QgenieServerDatabase.COLUMNNAME_TIMEUSED, getDateTimeNow());
		SQLiteDatabase db = getWritableDatabase();
		db.update(QCL_QgenieServerDatabase.TABLENAME_QGENIESERVERTABLE, valueMap, QCL_QgenieServerDatabase.COLUMNNAME_QGENIESERVERID + "=?", new String[]{qgenieserverTag});
		db.close();
		db = null;
	}
	
	/**
	 * With updateTimeUsed false, the stored time_used is kept unless valueMap supplies one.
	 */
	public void update(ContentValues valueMap, String qgenieServerTag, boolean updateTimeUsed){
		
		if (updateTimeUsed)
			valueMap.put(QCL_QgenieServerDatabase.COLUMNNAME_TIMEUSED, getDateTimeNow());
		
		SQLiteDatabase db = getWritableDatabase();
		db.update(QCL_QgenieServerDatabase.TABLENAME_QGENIESERVERTABLE, valueMap, QCL_QgenieServerDatabase.COLUMNNAME_QGENIESERVERID + "=?", new String[]{qgenieServerTag});
		db.close();
		db = null;
	}
	
	public Cursor query(){
		return query(null);
	}
	
	/**
	 * A null key returns every row; otherwise only rows whose QgenieServerID equals key are
	 * returned. The database stays open because the cursor reads from it.
	 */
	public Cursor query(String key){
		SQLiteDatabase db = getReadableDatabase();
		
		if (key == null){			
			return db.query(QCL_QgenieServerDatabase.TABLENAME_QGENIESERVERTABLE, null, null, null, null, null, QCL_QgenieServerDatabase.COLUMNNAME_TIMEUSED + " DESC");
		}		
			
		return db.query(QCL_QgenieServerDatabase.TABLENAME_QGENIESERVERTABLE, null, QCL_QgenieServerDatabase.COLUMNNAME_QGENIESERVERID + "=?", new String[]{key}, null, null, QCL_QgenieServerDatabase.COLUMNNAME_TIMEUSED + " DESC");
	}
	
	/**
	 * Counts every row by running the unfiltered query. Returns 0 when the query throws or yields
	 * no cursor, and the finally block closes any cursor it got.
	 */
	public int getQgenieServerDataCount(){
		int count = 0;
		Cursor cursor = null;
		try{
			cursor = query(null);
			if (cursor != null)
				count = cursor.getCount();
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(cursor != null){
				cursor.close();
				cursor = null;
			}
		}
		return count;
	}
	
	/**
	 * The fixed-width, zero-padded fields, in the device's local time, make string order match
	 * time order, which the time_used DESC sort relies on.
	 */
	private String getDateTimeNow(){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = sdf.format(new Date());
        sdf = null;
        return date; 		
	}
}
