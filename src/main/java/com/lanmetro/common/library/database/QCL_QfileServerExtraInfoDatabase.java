/*
 * Carries the serverextrainfo table, which holds a server unique id, three integer policies and
 * time_used, across a schema upgrade. beforeUpgradeVersion reads all rows, newest time_used first,
 * into dataCache, keeping whichever columns exist, then drops the table. afterUpgradeVersion
 * inserts one row per cached map and fills absent values with fixed defaults. Between the two
 * calls the list is the only copy of the rows, so the same list must be passed to both, in that
 * order.
 */
package com.lanmetro.common.library.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;

public class QCL_QfileServerExtraInfoDatabase implements QCL_IDatabaseInterface
{
	public static final String TABLENAME_SERVER_EXTRAINFO_TABLE = "serverextrainfo";
	public static final String COLUMNNAME_ID = "_id";
	public static final String COLUMNNAME_SERVERUNIQUEID = "unique_id";
	public static final String COLUMNNAME_COPYMOVE_POLICY = "copymove_policy";
	public static final String COLUMNNAME_UPLOAD_POLICY = "upload_policy";
	public static final String COLUMNNAME_DOWNLOAD_POLICY = "download_policy";
	public static final String COLUMNNAME_TIMEUSED = "time_used";
	
	/**
	 * The policy columns are INTEGER, which is why the upgrade reads them with getInt and casts
	 * them back to Integer.
	 */
	public static final String CREATE_TABLE_SQL = "CREATE TABLE if not exists " + TABLENAME_SERVER_EXTRAINFO_TABLE + " (" +
													COLUMNNAME_ID + " INTEGER primary key autoincrement, " +
													COLUMNNAME_SERVERUNIQUEID + " text not null, " +
													COLUMNNAME_COPYMOVE_POLICY + "  INTEGER not null, " +
													COLUMNNAME_UPLOAD_POLICY + "  INTEGER not null, " +
													COLUMNNAME_DOWNLOAD_POLICY + "  INTEGER not null, " +
													COLUMNNAME_TIMEUSED + " DATETIME not null" +													
													");";
	
	public QCL_QfileServerExtraInfoDatabase()
	{
	}
	
	/**
	 * Returns false on a null argument or on any exception, which is logged; in either case the
	 * table is not dropped. Rows are added in time_used DESC order, and the reinserted table keeps
	 * that order.
	 */
	@Override
	public boolean beforeUpgradeVersion(SQLiteDatabase db, ArrayList<HashMap<String, Object>> dataCache, int oldVersion, int newVersion)
	{
		if(db == null || dataCache == null){
			return false;
		}
		
		Cursor c = null;
		try 
		{ 
			c = db.query(TABLENAME_SERVER_EXTRAINFO_TABLE, null, null, null, null, null, COLUMNNAME_TIMEUSED + " DESC");
			if ((c != null) && (c.moveToFirst()))
			{
				do 
				{
					HashMap<String, Object> valueMap = new HashMap<String, Object>();
					// rowid stays empty when the old table has no _id column, so the unique_id
					// fallback below then becomes an empty string. Example: an old row with _id 7
					// and no unique_id column is cached with unique_id "7".
					String rowid = "";
					if(c.getColumnIndex(COLUMNNAME_ID) != -1){
						rowid = c.getString(c.getColumnIndex(COLUMNNAME_ID));
						valueMap.put(COLUMNNAME_ID, rowid);
					}
						
					if(c.getColumnIndex(COLUMNNAME_SERVERUNIQUEID) != -1){
						valueMap.put(COLUMNNAME_SERVERUNIQUEID, c.getString(c.getColumnIndex(COLUMNNAME_SERVERUNIQUEID)));
					}
					else{
						//old version has no column - unique_id
						valueMap.put(COLUMNNAME_SERVERUNIQUEID, rowid);
					}
					
					// These values are stored as Integer boxes, and afterUpgradeVersion casts them
					// back, so these keys must hold an Integer and not a String.
					if(c.getColumnIndex(COLUMNNAME_COPYMOVE_POLICY) != -1){
						valueMap.put(COLUMNNAME_COPYMOVE_POLICY, c.getInt(c.getColumnIndex(COLUMNNAME_COPYMOVE_POLICY)));
					}
					
					if(c.getColumnIndex(COLUMNNAME_UPLOAD_POLICY) != -1){
						valueMap.put(COLUMNNAME_UPLOAD_POLICY, c.getInt(c.getColumnIndex(COLUMNNAME_UPLOAD_POLICY)));
					}
					
					if(c.getColumnIndex(COLUMNNAME_DOWNLOAD_POLICY) != -1){
						valueMap.put(COLUMNNAME_DOWNLOAD_POLICY, c.getInt(c.getColumnIndex(COLUMNNAME_DOWNLOAD_POLICY)));
					}
					
					if(c.getColumnIndex(COLUMNNAME_TIMEUSED) != -1)
						valueMap.put(COLUMNNAME_TIMEUSED, c.getString(c.getColumnIndex(COLUMNNAME_TIMEUSED)));
					
					dataCache.add(valueMap);					
					c.moveToNext();
				} while (!c.isAfterLast());				
			}
			
			//drop table for new table schema
            db.execSQL("DROP TABLE IF EXISTS " + TABLENAME_SERVER_EXTRAINFO_TABLE);			
			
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

	/**
	 * Returns true only when dataCache holds at least one map; an empty list returns false even
	 * though nothing failed. The cached _id is not written, so autoincrement assigns new ids.
	 */
	@Override
	public boolean afterUpgradeVersion(SQLiteDatabase db, ArrayList<HashMap<String, Object>> dataCache, int oldVersion, int newVersion)
	{
		if(db == null || dataCache == null){
			return false;
		}
		
		try
		{			
			if(dataCache != null && dataCache.size() > 0){				
				for(int i = 0; i<dataCache.size(); i++){
				    HashMap<String, Object> valueMap = dataCache.get(i);   
				    ContentValues values = new ContentValues();
				    
				    String uniqueId = "";
				    if(valueMap.get(COLUMNNAME_SERVERUNIQUEID) != null){
				    	uniqueId = (String)valueMap.get(COLUMNNAME_SERVERUNIQUEID);
				    }
					values.put(COLUMNNAME_SERVERUNIQUEID, uniqueId);
					
					// Absent policies take the fixed values 999, 1 and 0. Example: an old row
					// cached with only unique_id "7" and a time_used is reinserted with
					// copymove_policy 999, upload_policy 1 and download_policy 0.
					int copyMoveStrategy = 999;
					if(valueMap.get(COLUMNNAME_COPYMOVE_POLICY) != null){
						copyMoveStrategy = (Integer)valueMap.get(COLUMNNAME_COPYMOVE_POLICY);
					}
					values.put(COLUMNNAME_COPYMOVE_POLICY, copyMoveStrategy);
					
					int uploadStrategy = 1;
					if(valueMap.get(COLUMNNAME_UPLOAD_POLICY) != null){
						uploadStrategy = (Integer)valueMap.get(COLUMNNAME_UPLOAD_POLICY);
					}
					values.put(COLUMNNAME_UPLOAD_POLICY, uploadStrategy);
					
					int downloadStrategy = 0;
					if(valueMap.get(COLUMNNAME_DOWNLOAD_POLICY) != null){
						downloadStrategy = (Integer)valueMap.get(COLUMNNAME_DOWNLOAD_POLICY);
					}
					values.put(COLUMNNAME_DOWNLOAD_POLICY, downloadStrategy);
					
					String sTimeUsed = "";
					if(valueMap.get(COLUMNNAME_TIMEUSED) != null){
						sTimeUsed = (String)valueMap.get(COLUMNNAME_TIMEUSED);
					}
					values.put(COLUMNNAME_TIMEUSED, sTimeUsed);
					
					// When SQLite rejects a row, insert returns -1 instead of throwing, so a
					// rejected row does not change the result.
					db.insert(TABLENAME_SERVER_EXTRAINFO_TABLE, null, values);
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
