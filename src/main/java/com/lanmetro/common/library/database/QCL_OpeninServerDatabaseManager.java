/*
 * Keeps a table of OpeninServer IDs, each stamped with a time_used string, on top of the
 * QCL_SQLiteDatabaseManager helper. onCreate and onOpen both run the same CREATE TABLE IF NOT
 * EXISTS statement. Each write method opens the writable database, runs one statement and closes
 * it again. insert and update first write the current time into the caller's ContentValues. query
 * returns rows newest first and leaves closing the cursor to the caller.
 */
package com.lanmetro.common.library.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;

public class QCL_OpeninServerDatabaseManager extends QCL_SQLiteDatabaseManager
{
	/**
	 * Runs under the inherited mDatabaseLock. onOpen repeats the same statement, so the schema
	 * text must stay identical in both methods.
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		try
		{			
			synchronized (mDatabaseLock)
			{
				String sql = "CREATE TABLE if not exists OpeninServer (_id INTEGER primary key autoincrement, OpeninServerID text not null, time_used DATETIME not null);";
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
				String sql = "CREATE TABLE if not exists OpeninServer (_id INTEGER primary key autoincrement, OpeninServerID text not null, time_used DATETIME not null);";
				db.execSQL(sql);	
				sql = null;				
			}
		}
		finally
		{			
		}	
	}
	
	public QCL_OpeninServerDatabaseManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
	{
		super(context, name, factory, version);
	}
	
	/**
	 * A null where clause makes delete remove every row of the table.
	 */
	public void deleteAll()
	{
		SQLiteDatabase db = getWritableDatabase();
		db.delete("OpeninServer", null, null);
		db.close();
		db = null;
	}
	
	public void delete(String configData)
	{
		SQLiteDatabase db = getWritableDatabase();
		db.delete("OpeninServer", "OpeninServerID" + "=?", new String[]{configData});
		db.close();
		db = null;
	}
	
	/**
	 * Puts time_used into the caller's own ContentValues, so the map comes back changed and any
	 * time_used the caller supplied is overwritten.
	 */
	public void insert(ContentValues valueMap)
	{
		valueMap.put("time_used", getDateTimeNow());
		SQLiteDatabase db = getWritableDatabase();
		db.insert("OpeninServer", null, valueMap);
		db.close();
		db = null;
	}
	
	public void update(ContentValues valueMap, String configData)
	{
		valueMap.put("time_used", getDateTimeNow());
		SQLiteDatabase db = getWritableDatabase();
		db.update("OpeninServer", valueMap, "OpeninServerID" + "=?", new String[]{configData});
		db.close();
		db = null;
	}
	
	/**
	 * With updateTimeUsed false, time_used keeps its stored value unless valueMap itself carries
	 * one.
	 */
	public void update(ContentValues valueMap, String configData, boolean updateTimeUsed)
	{
		if (updateTimeUsed)
			valueMap.put("time_used", getDateTimeNow());
		
		SQLiteDatabase db = getWritableDatabase();
		db.update("OpeninServer", valueMap, "OpeninServerID" + "=?", new String[]{configData});
		db.close();
		db = null;
	}
	
	public Cursor query()
	{
		return query(null);
	}
	
	/**
	 * A null key returns every row; otherwise only rows whose OpeninServerID equals key are
	 * returned. The database is not closed here because the returned cursor reads from it.
	 */
	public Cursor query(String key)
	{
		SQLiteDatabase db = getReadableDatabase();
		
		if (key == null)
		{			
			return db.query("OpeninServer", null, null, null, null, null, "time_used" + " DESC");
		}		
			
		return db.query("OpeninServer", null, "OpeninServerID" + "=?", new String[]{key}, null, null, "time_used" + " DESC");
	}
	
	public int getOpeninServerDataCount(){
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
	 * time order, which the time_used DESC sort in query relies on.
	 */
	private String getDateTimeNow()
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = sdf.format(new Date());
        sdf = null;
        return date; 		
	}
	
}
