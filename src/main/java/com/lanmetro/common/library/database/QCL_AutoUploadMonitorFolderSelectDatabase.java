/*
 * Migrates the monitor-folder selection table across a schema change in the same two passes as the
 * auto-upload table. First, beforeUpgradeVersion reads every row, most recently used first, into
 * the caller's list and drops the table. Then afterUpgradeVersion recreates the table and inserts
 * each map back. Each of the three data columns is read only if present, and missing values are
 * written as empty strings to meet the not null constraints.
 */
package com.lanmetro.common.library.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;

public class QCL_AutoUploadMonitorFolderSelectDatabase implements QCL_IDatabaseInterface {

	@Override
	public boolean beforeUpgradeVersion(SQLiteDatabase sqLiteDatabase, ArrayList<HashMap<String, Object>> listDataContainer, int oldVersion, int newVersion) {
		if(sqLiteDatabase == null || listDataContainer == null) return false;
		
		Cursor cursor = null;
		boolean bret = false;
		try{
			

			// Descending time used means the re-inserted rows get new _id values in
			// most-recent-first order.
			cursor = sqLiteDatabase.query(TABLENAME_AUTOUPLOAD_MONITORFOLDER, null, null, null, null, null, COLUMNNAME_TIMEUSED + " DESC");
						
			if(cursor != null){
				if(cursor.moveToFirst()){
					do{
						HashMap<String, Object> mapData = new HashMap<String, Object>();
												
						// A column missing from the old schema is left out of the map rather than
						// failing the read.
						if(cursor.getColumnIndex(COLUMNNAME_TIMEUSED)!=-1){
							mapData.put(COLUMNNAME_TIMEUSED, cursor.getString(cursor.getColumnIndex(COLUMNNAME_TIMEUSED)));
						}
						if(cursor.getColumnIndex(COLUMNNAME_SERVER_FOLDER_FULLPATH)!=-1){
							mapData.put(COLUMNNAME_SERVER_FOLDER_FULLPATH, cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_FOLDER_FULLPATH)));
						}
						if(cursor.getColumnIndex(COLUMNNAME_SERVER_FOLDER_NAME)!=-1){
							mapData.put(COLUMNNAME_SERVER_FOLDER_NAME, cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_FOLDER_NAME)));
						}

						
						listDataContainer.add(mapData);
						
						cursor.moveToNext();		
					}while (!cursor.isAfterLast());
		        }		
			}
			// Reached only after every row is copied, so a read error keeps the old table and
			// returns false.
			sqLiteDatabase.execSQL("DROP TABLE IF EXISTS "+TABLENAME_AUTOUPLOAD_MONITORFOLDER);// purge old table
			bret = true;
		}catch(Exception e){
			bret = false;
			DebugLog.log(e);
		}finally{
			if(cursor!=null){
				cursor.close();
			}
		}
		
		return bret;


	}

	@Override
	public boolean afterUpgradeVersion(SQLiteDatabase sqLiteDatabase, ArrayList<HashMap<String, Object>> listDataContainer, int oldVersion, int newVersion) {
		if(sqLiteDatabase == null || listDataContainer == null) return false; 
		
		sqLiteDatabase.execSQL(CREATE_TABLE_SQL);// create new table.
		
		// migrate old data to new table.
		if(listDataContainer!=null){
			// A thrown exception stops the loop and returns false, leaving rows already inserted
			// in place; an empty list returns true with an empty table.
			try{
				if(listDataContainer.size()>0){
					for(int i=0;i<listDataContainer.size();i++){
						HashMap<String, Object> map = listDataContainer.get(i);
						ContentValues values = new ContentValues();
						// A null or absent value becomes an empty string because every data column
						// is declared not null.
						values.put(COLUMNNAME_TIMEUSED, map.get(COLUMNNAME_TIMEUSED)!=null?(String)map.get(COLUMNNAME_TIMEUSED):"");
						values.put(COLUMNNAME_SERVER_FOLDER_FULLPATH, map.get(COLUMNNAME_SERVER_FOLDER_FULLPATH)!=null?(String)map.get(COLUMNNAME_SERVER_FOLDER_FULLPATH):"");
						values.put(COLUMNNAME_SERVER_FOLDER_NAME, map.get(COLUMNNAME_SERVER_FOLDER_NAME)!=null?(String)map.get(COLUMNNAME_SERVER_FOLDER_NAME):"");
						sqLiteDatabase.insert(TABLENAME_AUTOUPLOAD_MONITORFOLDER, null, values);
					}
				}
			}catch(Exception e){
				DebugLog.log(e);
				return false;
			}
			
		}
		
		return true;
	}
	
	public static final String TABLENAME_AUTOUPLOAD_MONITORFOLDER = "autouploadmonitorfoldertable";
	public static final String COLUMNNAME_ID = "_id";
	public static final String COLUMNNAME_TIMEUSED = "time_used";
	public static final String COLUMNNAME_SERVER_FOLDER_FULLPATH = "folder_fullpath";
	public static final String COLUMNNAME_SERVER_FOLDER_NAME = "folder_name";
	
	/**
	 * time_used is declared DATETIME but receives whatever text was read, or an empty string
	 * during migration.
	 */
	public static final String CREATE_TABLE_SQL = "CREATE TABLE if not exists "+TABLENAME_AUTOUPLOAD_MONITORFOLDER + " ("+
															COLUMNNAME_ID+ " INTEGER primary key autoincrement, "+
															COLUMNNAME_TIMEUSED+ " DATETIME not null, "+
															COLUMNNAME_SERVER_FOLDER_FULLPATH+ " text not null, "+
															COLUMNNAME_SERVER_FOLDER_NAME+ " text not null);";
}
