/*
 * Migrates the auto-upload task table across a schema version change in two passes that must run
 * in order. First, beforeUpgradeVersion copies every row of the old table into the caller's list
 * of maps, newest insert time first, and then drops the table. Second, afterUpgradeVersion
 * recreates the table from CREATE_TABLE_SQL and inserts each collected map back. The list passed
 * to both calls is the only state carried between them, and the server list given to the
 * constructor is read only in the first pass.
 */
package com.lanmetro.common.library.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;

public class QCL_AutoUploadDatabase implements QCL_IDatabaseInterface {
	


	/**
	 * Server entries, each a map read through its "unique_id" key; a null list makes
	 * beforeUpgradeVersion return false before touching the database.
	 */
	private ArrayList<HashMap<String, Object>> serverListData = null;
	
	/**
	 * Keeps the caller's list reference, so entries the caller adds or removes before the upgrade
	 * runs are seen by beforeUpgradeVersion.
	 */
	@SuppressWarnings("unchecked")
	public QCL_AutoUploadDatabase(ArrayList<HashMap<String, Object>> serverList){
		serverListData = serverList;
	}
	
	/**
	 * Returns true only when every row has been read and the DROP has run; any exception thrown
	 * while reading or dropping is logged and yields false, and the cursor is closed on every
	 * path.
	 */
	@Override
	public boolean beforeUpgradeVersion(SQLiteDatabase sqLiteDatabase, ArrayList<HashMap<String, Object>> listDataContainer, int oldVersion, int newVersion) {
		if(sqLiteDatabase == null || listDataContainer == null || serverListData==null) return false;
		
		Cursor cursor = null;
		boolean bret = false;
		try{
			// Descending insert time fixes the order in which afterUpgradeVersion re-inserts rows,
			// so the newest task gets the lowest new _id; with rows stamped 10:00 and 11:00, the
			// 11:00 row is added to the list first.
			cursor = sqLiteDatabase.query(TABLENAME_PHOTOAUTOUPLOADINFOTABLE, null, null, null, null, null, COLUMNNAME_INSERT_TIME + " DESC");
						
			if(cursor != null){
				// An empty table makes moveToFirst false, so the list gets nothing, but the table
				// is still dropped below.
				if(cursor.moveToFirst()){
					do{
						HashMap<String, Object> mapData = new HashMap<String, Object>();
						
						mapData.put(COLUMNNAME_SERVER_USE_SSL, cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_USE_SSL)));

						// When the column is absent the key is left out of the map, and
						// afterUpgradeVersion then reads it back as null.
						if(cursor.getColumnIndex(COLUMNNAME_SERVER_ID)!=-1){// old version don't have this column.
							String tempId = cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_ID));
							// look up the matching server entry by its unique id
							for(int i=0; i<serverListData.size(); i++){
								HashMap<String, Object> map = serverListData.get(i);
								String uniqueId = (String)map.get("unique_id");
								// tempId keeps the stored value when no server entry matches, and
								// a null stored id never matches and stays null.
								if(tempId != null && tempId.equals(uniqueId)){
									tempId = uniqueId;
									break;
								}
							}
							mapData.put(COLUMNNAME_SERVER_ID, tempId);
						}
						if(cursor.getColumnIndex(COLUMNNAME_SERVER_NAME)!=-1){// old version don't have this column.
							mapData.put(COLUMNNAME_SERVER_NAME, cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_NAME)));
						}
						mapData.put(COLUMNNAME_SERVER_HOST, cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_HOST)));
						mapData.put(COLUMNNAME_SERVER_LOCAL_IP, cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_LOCAL_IP)));
						mapData.put(COLUMNNAME_SERVER_MYCLOUDNAS_NAME, cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_MYCLOUDNAS_NAME)));
						mapData.put(COLUMNNAME_SERVER_DDNS, cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_DDNS)));
						mapData.put(COLUMNNAME_SERVER_EXTERNAL_IP, cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_EXTERNAL_IP)));
						mapData.put(COLUMNNAME_SERVER_PORT, cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_PORT)));
						mapData.put(COLUMNNAME_USER_NAME, cursor.getString(cursor.getColumnIndex(COLUMNNAME_USER_NAME)));
						mapData.put(COLUMNNAME_PASSWORD, cursor.getString(cursor.getColumnIndex(COLUMNNAME_PASSWORD)));
						mapData.put(COLUMNNAME_LOCAL_FILE_TOTAL_SIZE, cursor.getString(cursor.getColumnIndex(COLUMNNAME_LOCAL_FILE_TOTAL_SIZE)));
						mapData.put(COLUMNNAME_UPLOAD_FILE_NAME, cursor.getString(cursor.getColumnIndex(COLUMNNAME_UPLOAD_FILE_NAME)));
						mapData.put(COLUMNNAME_UPLOAD_FILE_PATH, cursor.getString(cursor.getColumnIndex(COLUMNNAME_UPLOAD_FILE_PATH)));
						mapData.put(COLUMNNAME_UPLOAD_DEST_FOLDER, cursor.getString(cursor.getColumnIndex(COLUMNNAME_UPLOAD_DEST_FOLDER)));
						mapData.put(COLUMNNAME_UPLOAD_TASK_STATUS, cursor.getString(cursor.getColumnIndex(COLUMNNAME_UPLOAD_TASK_STATUS)));
						mapData.put(COLUMNNAME_INSERT_TIME, cursor.getString(cursor.getColumnIndex(COLUMNNAME_INSERT_TIME)));
						
						if(cursor.getColumnIndex(COLUMNNAME_UPLOAD_TASK_OVERWRITE_POLICY)!=-1){// old version don't have this column.
							mapData.put(COLUMNNAME_UPLOAD_TASK_OVERWRITE_POLICY, cursor.getString(cursor.getColumnIndex(COLUMNNAME_UPLOAD_TASK_OVERWRITE_POLICY)));
						}
						if(cursor.getColumnIndex(COLUMNNAME_UPLOAD_TASK_NETWORK_POLICY)!=-1){// old version don't have this column.
							mapData.put(COLUMNNAME_UPLOAD_TASK_NETWORK_POLICY, cursor.getString(cursor.getColumnIndex(COLUMNNAME_UPLOAD_TASK_NETWORK_POLICY)));
						}
						
						
						// A map joins the list only after all its columns are read, so an
						// exception partway leaves earlier rows in the list and skips the DROP
						// below.
						listDataContainer.add(mapData);
						
						// Stepping with moveToNext and testing isAfterLast at the bottom visits
						// each row exactly once after moveToFirst.
						cursor.moveToNext();		
					}while (!cursor.isAfterLast());
		        }		
			}
			// Runs only after every row is copied, so the next pass can recreate the table with
			// the current columns.
			sqLiteDatabase.execSQL("DROP TABLE IF EXISTS "+TABLENAME_PHOTOAUTOUPLOADINFOTABLE);// purge old table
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
	
	/**
	 * Creates the table before inserting, so it has to run after beforeUpgradeVersion has dropped
	 * the old one; an empty list leaves an empty new table.
	 */
	@Override
	public boolean afterUpgradeVersion(SQLiteDatabase sqLiteDatabase, ArrayList<HashMap<String, Object>> listDataContainer, int oldVersion, int newVersion) {
		if(sqLiteDatabase == null || listDataContainer == null) return false; 
		
		sqLiteDatabase.execSQL(CREATE_TABLE_SQL);// create new table.
		
		// migrate old data to new table.
		if(listDataContainer!=null){
			if(listDataContainer.size()>0){
				for(int i=0;i<listDataContainer.size();i++){
					HashMap<String, Object> map = listDataContainer.get(i);
					// Keys missing from the map, such as server id or name from a schema without
					// those columns, are put as null.
					ContentValues values = new ContentValues();
					values.put(COLUMNNAME_SERVER_ID, (String) map.get(COLUMNNAME_SERVER_ID));
					values.put(COLUMNNAME_SERVER_NAME, (String) map.get(COLUMNNAME_SERVER_NAME));
					values.put(COLUMNNAME_SERVER_USE_SSL, (String) map.get(COLUMNNAME_SERVER_USE_SSL));
					values.put(COLUMNNAME_SERVER_HOST, (String) map.get(COLUMNNAME_SERVER_HOST));
					values.put(COLUMNNAME_SERVER_LOCAL_IP, (String) map.get(COLUMNNAME_SERVER_LOCAL_IP));
					values.put(COLUMNNAME_SERVER_MYCLOUDNAS_NAME, (String) map.get(COLUMNNAME_SERVER_MYCLOUDNAS_NAME));
					values.put(COLUMNNAME_SERVER_DDNS, (String) map.get(COLUMNNAME_SERVER_DDNS));
					values.put(COLUMNNAME_SERVER_EXTERNAL_IP, (String) map.get(COLUMNNAME_SERVER_EXTERNAL_IP));
					values.put(COLUMNNAME_SERVER_PORT, (String) map.get(COLUMNNAME_SERVER_PORT));
					values.put(COLUMNNAME_USER_NAME, (String) map.get(COLUMNNAME_USER_NAME));
					values.put(COLUMNNAME_PASSWORD, (String) map.get(COLUMNNAME_PASSWORD));
					values.put(COLUMNNAME_LOCAL_FILE_TOTAL_SIZE, (String) map.get(COLUMNNAME_LOCAL_FILE_TOTAL_SIZE));
					values.put(COLUMNNAME_UPLOAD_FILE_NAME, (String) map.get(COLUMNNAME_UPLOAD_FILE_NAME));
					values.put(COLUMNNAME_UPLOAD_FILE_PATH, (String) map.get(COLUMNNAME_UPLOAD_FILE_PATH));
					values.put(COLUMNNAME_UPLOAD_DEST_FOLDER, (String) map.get(COLUMNNAME_UPLOAD_DEST_FOLDER));
					values.put(COLUMNNAME_UPLOAD_TASK_STATUS, (String) map.get(COLUMNNAME_UPLOAD_TASK_STATUS));
					values.put(COLUMNNAME_INSERT_TIME, (String) map.get(COLUMNNAME_INSERT_TIME));
					
					// Both policy columns are declared not null, so rows from a schema without
					// them get an empty string instead of null.
					if((String) map.get(COLUMNNAME_UPLOAD_TASK_OVERWRITE_POLICY)!=null){
						values.put(COLUMNNAME_UPLOAD_TASK_OVERWRITE_POLICY, (String) map.get(COLUMNNAME_UPLOAD_TASK_OVERWRITE_POLICY));
					}else{
						values.put(COLUMNNAME_UPLOAD_TASK_OVERWRITE_POLICY, "");
					}
					if((String) map.get(COLUMNNAME_UPLOAD_TASK_NETWORK_POLICY)!=null){
						values.put(COLUMNNAME_UPLOAD_TASK_NETWORK_POLICY, (String) map.get(COLUMNNAME_UPLOAD_TASK_NETWORK_POLICY));
					}else{
						values.put(COLUMNNAME_UPLOAD_TASK_NETWORK_POLICY, "");
					}
					
					// SQLiteDatabase.insert signals a rejected row by returning -1 rather than
					// throwing, and the result is not checked, so the loop continues with the next
					// map.
					sqLiteDatabase.insert(TABLENAME_PHOTOAUTOUPLOADINFOTABLE, null, values);
				}
			}
		}
		
		return false;
	}
	
	/**
	 * These names are shared with QCL_AutoUploadDatabaseManager, which builds its where clauses
	 * and ORDER BY from them.
	 */
	public static final String TABLENAME_PHOTOAUTOUPLOADINFOTABLE = "photoautouploadtable";
	public static final String COLUMNNAME_ID = "_id";
	public static final String COLUMNNAME_SERVER_USE_SSL = "server_use_ssl";		
	public static final String COLUMNNAME_SERVER_ID = "server_id";	
	public static final String COLUMNNAME_SERVER_NAME = "server_name";	
	public static final String COLUMNNAME_SERVER_HOST = "server_host";		
	public static final String COLUMNNAME_SERVER_LOCAL_IP = "server_local_ip";
	public static final String COLUMNNAME_SERVER_MYCLOUDNAS_NAME = "server_mycloudnas_name";
	public static final String COLUMNNAME_SERVER_DDNS = "server_ddns";
	public static final String COLUMNNAME_SERVER_EXTERNAL_IP = "server_external_ip";
	public static final String COLUMNNAME_SERVER_PORT = "server_port";
	public static final String COLUMNNAME_USER_NAME = "user_name";
	public static final String COLUMNNAME_PASSWORD = "password";	
	public static final String COLUMNNAME_LOCAL_FILE_TOTAL_SIZE = "local_file_size";
	public static final String COLUMNNAME_UPLOAD_FILE_NAME = "upload_file_name";
	public static final String COLUMNNAME_UPLOAD_FILE_PATH = "upload_file_path";
	public static final String COLUMNNAME_UPLOAD_DEST_FOLDER = "upload_dest_folder";
	public static final String COLUMNNAME_UPLOAD_TASK_STATUS = "upload_task_status";	
	public static final String COLUMNNAME_UPLOAD_TASK_NETWORK_POLICY = "upload_task_network_policy";
	public static final String COLUMNNAME_UPLOAD_TASK_OVERWRITE_POLICY = "upload_task_overwrite_policy";
	/**
	 * Holds text; QCL_AutoUploadDatabaseManager writes it as yyyy-MM-dd HH:mm:ss, so ordering by
	 * this column follows time order.
	 */
	public static final String COLUMNNAME_INSERT_TIME = "insert_time";	
	
	
	/**
	 * Every column except _id and server_id is not null; _id comes from autoincrement and is never
	 * set by the migration code.
	 */
	public static final String CREATE_TABLE_SQL = "CREATE TABLE if not exists "+TABLENAME_PHOTOAUTOUPLOADINFOTABLE + " ("+
															COLUMNNAME_ID+ " INTEGER primary key autoincrement, "+
															COLUMNNAME_SERVER_USE_SSL+ " text not null, "+
															COLUMNNAME_SERVER_ID+ " text, "+
															COLUMNNAME_SERVER_NAME+ " text not null, "+
															COLUMNNAME_SERVER_HOST+ " text not null, "+
															COLUMNNAME_SERVER_LOCAL_IP+ " text not null, "+
															COLUMNNAME_SERVER_MYCLOUDNAS_NAME+ " text not null, "+
															COLUMNNAME_SERVER_DDNS+ " text not null, "+
															COLUMNNAME_SERVER_EXTERNAL_IP+ " text not null, "+
															COLUMNNAME_SERVER_PORT+ " text not null, "+
															COLUMNNAME_USER_NAME+ " text not null, "+
															COLUMNNAME_PASSWORD+ " text not null, "+
															COLUMNNAME_LOCAL_FILE_TOTAL_SIZE+ " text not null, "+
															COLUMNNAME_UPLOAD_FILE_NAME+ " text not null, "+
															COLUMNNAME_UPLOAD_FILE_PATH+ " text not null, "+
															COLUMNNAME_UPLOAD_DEST_FOLDER+ " text not null, "+
															COLUMNNAME_UPLOAD_TASK_STATUS+ " text not null,"+
															COLUMNNAME_UPLOAD_TASK_NETWORK_POLICY+ " text not null,"+
															COLUMNNAME_UPLOAD_TASK_OVERWRITE_POLICY+ " text not null,"+
															COLUMNNAME_INSERT_TIME + " DATETIME not null);";

}
