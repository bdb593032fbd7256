/*
 * Carries the QgenieServer table, which holds an ID and a time_used string per row, across a
 * schema upgrade by way of the caller's list. beforeUpgradeVersion reads the rows into dataCache,
 * newest first, and drops the table. afterUpgradeVersion inserts the cached rows again. The two
 * methods must run in that order on the same list.
 */
package com.lanmetro.common.library.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;

public class QCL_QgenieServerDatabase implements QCL_IDatabaseInterface
{
	public static final String TABLENAME_QGENIESERVERTABLE = "QgenieServer";
	public static final String COLUMNNAME_ID = "_id";
	public static final String COLUMNNAME_QGENIESERVERID = "QgenieServerID";
	public static final String COLUMNNAME_TIMEUSED = "time_used";
	
	public static final String CREATE_TABLE_SQL = "CREATE TABLE if not exists " + TABLENAME_QGENIESERVERTABLE + " (" +
													COLUMNNAME_ID + " INTEGER primary key autoincrement, " +
													COLUMNNAME_QGENIESERVERID + " text not null, " +
													COLUMNNAME_TIMEUSED + " DATETIME not null" +
													");";
	
	public QCL_QgenieServerDatabase()
	{
	}
	
	@Override
	public boolean beforeUpgradeVersion(SQLiteDatabase db, ArrayList<HashMap<String, Object>> dataCache, int oldVersion, int newVersion)
	{
		if(db == null || dataCache == null){
			return false;
		}
		
        // Creating the table first, outside the try, lets the following query succeed even on a
        // database that never had the table. The result is then empty and the drop still runs.
        db.execSQL(CREATE_TABLE_SQL);
		Cursor c = null;
		try 
		{ 
			c = db.query(TABLENAME_QGENIESERVERTABLE, null, null, null, null, null, COLUMNNAME_TIMEUSED + " DESC");			
			if ((c != null) && (c.moveToFirst()))
			{
				do 
				{
					HashMap<String, Object> valueMap = new HashMap<String, Object>();
					// Only QgenieServerID and time_used are cached; _id is left out, so reinserted
					// rows get new autoincrement ids.
					valueMap.put(COLUMNNAME_QGENIESERVERID, c.getString(c.getColumnIndex(COLUMNNAME_QGENIESERVERID)));
					valueMap.put(COLUMNNAME_TIMEUSED, c.getString(c.getColumnIndex(COLUMNNAME_TIMEUSED)));
					dataCache.add(valueMap);					
					c.moveToNext();
				} while (!c.isAfterLast());				
			}
			
			//drop table for new table schema
            db.execSQL("DROP TABLE IF EXISTS " + TABLENAME_QGENIESERVERTABLE);			
			
			return true;
		} 
		catch (Exception e) 
		{
			DebugLog.log(e);
		}
		finally
		{
			if(c != null)
				c.close();
		}
		return false;
	}

	@Override
	public boolean afterUpgradeVersion(SQLiteDatabase db, ArrayList<HashMap<String, Object>> dataCache, int oldVersion, int newVersion)
	{
		if(db == null || dataCache == null){
			return false;
		}
		
		try
		{			
			// An empty list falls through to false even though nothing failed. Each map is
			// inserted in list order, which keeps the newest-first order read earlier.
			if(dataCache != null && dataCache.size() > 0){				
				for(int i = 0; i<dataCache.size(); i++){
				    HashMap<String, Object> valueMap = dataCache.get(i);   
				    ContentValues values = new ContentValues();
					values.put(COLUMNNAME_QGENIESERVERID, (String)valueMap.get(COLUMNNAME_QGENIESERVERID));
					values.put(COLUMNNAME_TIMEUSED, (String)valueMap.get(COLUMNNAME_TIMEUSED));
					db.insert(TABLENAME_QGENIESERVERTABLE, null, values);
					values = null;  
				    valueMap = null;
				}
				
				return true;
			}
		}
		catch (Exception e)
		{
			DebugLog.log(e);
		}
		
		return false;
	}
}
