/*
 * Moves the cachefilelist table across a schema upgrade through a caller-supplied list.
 * beforeUpgradeVersion copies every row into dataCache as a map keyed by column name, taking only
 * the columns the old table has, then drops the table. afterUpgradeVersion recreates the table
 * from CREATE_TABLE_SQL and inserts one row per map. The caller must run the two methods in that
 * order with the same list, since between the calls the dropped rows exist only in that list.
 */
package com.lanmetro.common.library.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;

public class QCL_PreDownloadListDatabase implements QCL_IDatabaseInterface
{	
	public static final String TABLENAME_CACHE_FILELIST = "cachefilelist";
	public static final String COLUMNNAME_ID = "_id";	
	public static final String COLUMNNAME_SERVER_UNIQUEID = "server_uniqueid";
	public static final String COLUMNNAME_FILE_NAME = "file_name";
	public static final String COLUMNNAME_LAST_NAS_FILE_TIME = "nas_file_time";
	public static final String COLUMNNAME_LAST_CACHE_FILE_TIME = "cache_file_time";
	
	/**
	 * All four data columns are NOT NULL, which is why afterUpgradeVersion fills any missing value
	 * with an empty string.
	 */
	public static final String CREATE_TABLE_SQL = "CREATE TABLE if not exists " + TABLENAME_CACHE_FILELIST + " (" +
											COLUMNNAME_ID + " INTEGER primary key autoincrement, " +
											COLUMNNAME_SERVER_UNIQUEID + " text not null, " + 
											COLUMNNAME_FILE_NAME + " text not null, " +
											COLUMNNAME_LAST_NAS_FILE_TIME + " text not null, " +
											COLUMNNAME_LAST_CACHE_FILE_TIME + " text not null" +											
											");";
	
	public QCL_PreDownloadListDatabase()
	{
	}
		
	/**
	 * Returns false at once on a null argument. If the table is absent, the query throws, the
	 * exception is logged, and false is returned without the drop. An empty table adds nothing to
	 * dataCache but is still dropped and yields true.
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
			c = db.query(TABLENAME_CACHE_FILELIST, null, null, null, null, null, null);
			
			if ((c != null) && (c.moveToFirst()))
			{
				do
				{
					HashMap<String, Object> valueMap = new HashMap<String, Object>();
					
					// Each column is copied only when getColumnIndex finds it, so an older table
					// with fewer columns still yields a map, just with fewer keys.
					if(c.getColumnIndex(COLUMNNAME_ID) != -1)
						valueMap.put(COLUMNNAME_ID, c.getString(c.getColumnIndex(COLUMNNAME_ID)));
						
					if(c.getColumnIndex(COLUMNNAME_SERVER_UNIQUEID) != -1)
						valueMap.put(COLUMNNAME_SERVER_UNIQUEID, c.getString(c.getColumnIndex(COLUMNNAME_SERVER_UNIQUEID)));
					
					if(c.getColumnIndex(COLUMNNAME_FILE_NAME) != -1)
						valueMap.put(COLUMNNAME_FILE_NAME, c.getString(c.getColumnIndex(COLUMNNAME_FILE_NAME)));
					
					if(c.getColumnIndex(COLUMNNAME_LAST_NAS_FILE_TIME) != -1)
						valueMap.put(COLUMNNAME_LAST_NAS_FILE_TIME, c.getString(c.getColumnIndex(COLUMNNAME_LAST_NAS_FILE_TIME)));
					
					if(c.getColumnIndex(COLUMNNAME_LAST_CACHE_FILE_TIME) != -1)
						valueMap.put(COLUMNNAME_LAST_CACHE_FILE_TIME, c.getString(c.getColumnIndex(COLUMNNAME_LAST_CACHE_FILE_TIME)));
					
					dataCache.add(valueMap);
					// moveToNext past the last row leaves the cursor after the last row, which
					// ends the do-while. The moveToFirst check above makes the first pass happen
					// only for a non-empty result.
					c.moveToNext();
					
				} while (!c.isAfterLast());
			}
			
			db.execSQL("DROP TABLE IF EXISTS " + TABLENAME_CACHE_FILELIST);
						
			return true;
		}
		catch (Exception e)
		{
			DebugLog.log(e);
		}
		finally
		{
			if (c != null)
				c.close();
		}
		
		return false;
	}

	/**
	 * CREATE_TABLE_SQL runs before the try, so a failure there reaches the caller instead of being
	 * logged. An empty list still leaves an empty, recreated table and returns true.
	 */
	@Override
	public boolean afterUpgradeVersion(SQLiteDatabase db, ArrayList<HashMap<String, Object>> dataCache, int oldVersion, int newVersion)
	{
		if(db == null || dataCache == null){
			return false;
		}
		
		db.execSQL(CREATE_TABLE_SQL);
		
		try
		{			
			if(dataCache != null && dataCache.size() > 0){				
				for(int i = 0; i<dataCache.size(); i++){
				    HashMap<String, Object> valueMap = dataCache.get(i);   
				    // The cached _id is not written back, so autoincrement gives each reinserted
				    // row a new id. Example: a map holding only file_name "a.jpg" becomes a row
				    // with that name and empty strings in server_uniqueid, nas_file_time and
				    // cache_file_time.
				    ContentValues values = new ContentValues();
				    
				    String sServerUnique = "";
					if (valueMap.get(COLUMNNAME_SERVER_UNIQUEID) != null)
						sServerUnique = (String)valueMap.get(COLUMNNAME_SERVER_UNIQUEID);
					
					values.put(COLUMNNAME_SERVER_UNIQUEID, sServerUnique);
					
					String sFileName = "";
					if (valueMap.get(COLUMNNAME_FILE_NAME) != null)
						sFileName = (String)valueMap.get(COLUMNNAME_FILE_NAME);
					
					values.put(COLUMNNAME_FILE_NAME, sFileName);
										
					String sLastNASFileTime = "";
					if (valueMap.get(COLUMNNAME_LAST_NAS_FILE_TIME) != null)
						sLastNASFileTime = (String)valueMap.get(COLUMNNAME_LAST_NAS_FILE_TIME);
					
					values.put(COLUMNNAME_LAST_NAS_FILE_TIME, sLastNASFileTime);
					
					String sLastCacheFileTime = "";
					if (valueMap.get(COLUMNNAME_LAST_CACHE_FILE_TIME) != null)
						sLastCacheFileTime = (String)valueMap.get(COLUMNNAME_LAST_CACHE_FILE_TIME);
					
					values.put(COLUMNNAME_LAST_CACHE_FILE_TIME, sLastCacheFileTime);										
					
					db.insert(TABLENAME_CACHE_FILELIST, null, values);
					
					values = null;  
				    valueMap = null;
				}
			}
			
			return true;			
		}
		catch (Exception e)
		{
			DebugLog.log(e);
		}
		
		return false;
	}
}
