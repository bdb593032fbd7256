/*
 * Defines the auto-upload album table, which stores a display name, bucket ID and album ID with a
 * time_used, and carries its rows across a schema upgrade. beforeUpgradeVersion reads every row,
 * newest first, into the caller's list, copying only the columns the existing table has, then
 * drops the table. afterUpgradeVersion recreates the table from CREATE_TABLE_SQL and inserts each
 * saved map, putting an empty string in any column the map lacks. Unlike the AutoLogin version, it
 * creates the table itself and returns true for an empty list.
 */
package com.lanmetro.common.library.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;

public class QCL_AutoUploadAlbumSelectDatabase implements QCL_IDatabaseInterface{
	public static final String TABLENAME_AUTOUPLOAD_ALBUM  = "autouploadalbumtable";
    public static final String COLUMNNAME_ID = "_id";
    public static final String COLUMNNAME_TIMEUSED = "time_used";
    public static final String COLUMNNAME_SERVER_DISPLAYNAME = "display_name";
    public static final String COLUMNNAME_SERVER_BUCKETID      = "bucket_id";
    public static final String COLUMNNAME_SERVER_ALBUMID       = "album_id";
    /**
     * time_used and display_name are not null; bucket_id and album_id may be null.
     */
    public static final String CREATE_TABLE_SQL = 
	     "CREATE TABLE if not exists " + TABLENAME_AUTOUPLOAD_ALBUM + " ("+COLUMNNAME_ID+" INTEGER primary key autoincrement, "
	  		+ COLUMNNAME_TIMEUSED + " DATETIME not null, "
	  		+ COLUMNNAME_SERVER_DISPLAYNAME+" text not null, "
	  		+ COLUMNNAME_SERVER_BUCKETID  + " text, "
	  		+ COLUMNNAME_SERVER_ALBUMID   + " text" + ");";

	
	public QCL_AutoUploadAlbumSelectDatabase(){
		
	}
	
	@Override
	public boolean beforeUpgradeVersion(SQLiteDatabase database,
			ArrayList<HashMap<String, Object>> autouploadAlbumServerList, int oldVersion, int newVersion){
		boolean result = false; 
		
    	if(database != null && autouploadAlbumServerList != null){
    		
	    	Cursor cursor = null;
	    	try {
	    		cursor = database.query(TABLENAME_AUTOUPLOAD_ALBUM,
	    	  			   null,
	    	  			   null, 
	    	  			   null,
	    	  			   null,
	    	  			   null,
	    	  			   COLUMNNAME_TIMEUSED + " DESC");
	    	  	  
	    	  	   if(cursor != null){
	    	  		  if(cursor.moveToFirst()){
	    	  			  do{
	    	  				  // getColumnIndex gives -1 for an absent column, so a table without,
	    	  				  // say, album_id yields maps with no album_id key instead of
	    	  				  // throwing.
	    	  				  HashMap<String, Object> local_UploadAlbumRow = new HashMap<String, Object>();
	      				      //record previous record, only the columns the old table has
	      				      if(cursor.getColumnIndex(COLUMNNAME_TIMEUSED) != -1){
	      				    	  String timeused = cursor.getString(cursor.getColumnIndex(COLUMNNAME_TIMEUSED));
	      				    	  local_UploadAlbumRow.put(COLUMNNAME_TIMEUSED, timeused);
	      				      }
	      				      if(cursor.getColumnIndex(COLUMNNAME_SERVER_DISPLAYNAME) != -1){
	      				    	  String displayName = cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_DISPLAYNAME));
	      				    	  local_UploadAlbumRow.put(COLUMNNAME_SERVER_DISPLAYNAME, displayName);
	      				      }
	      				      if(cursor.getColumnIndex(COLUMNNAME_SERVER_BUCKETID) != -1){
	      				    	  String bucketID = cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_BUCKETID));
	      				    	  local_UploadAlbumRow.put(COLUMNNAME_SERVER_BUCKETID, bucketID);
	      				      }
	      				      if(cursor.getColumnIndex(COLUMNNAME_SERVER_ALBUMID) != -1){
		    	  				  String albumid = cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_ALBUMID));
		    	  				  local_UploadAlbumRow.put(COLUMNNAME_SERVER_ALBUMID, albumid);
	      				      }
	    	  				  autouploadAlbumServerList.add(local_UploadAlbumRow);
	    	  				  // moveToNext followed by isAfterLast ends the loop after the last
	    	  				  // row; moveToFirst has already skipped an empty table.
	    	  				  cursor.moveToNext();
	    	  			  }while(!cursor.isAfterLast());
	    	  		  } 
	    	  	   }
	    	  	  
	    		// Dropped only after every row is copied; a failed query jumps to the catch, which
	    		// skips the drop and leaves false.
	    		database.execSQL("DROP TABLE IF EXISTS " + TABLENAME_AUTOUPLOAD_ALBUM);
	            
	    		// True even when the table had no rows.
	    		result = true;
	    	}catch(Exception e){
	    		DebugLog.log(e);
	    	}finally{
	    		if(cursor != null){
	    			cursor.close();
	    			cursor = null;
	    		}
	    	}
    	}
    	return result;
	}
	
	@Override
	public boolean afterUpgradeVersion(SQLiteDatabase database,
			ArrayList<HashMap<String, Object>> autouploadAlbumServerList, int oldVersion, int newVersion){
		boolean result = false; 
		
		// The CREATE TABLE call below runs outside the try, so an SQL error there reaches the
		// caller rather than being logged.
		if(database != null && autouploadAlbumServerList != null){
	    	//create table
	    	database.execSQL(QCL_AutoUploadAlbumSelectDatabase.CREATE_TABLE_SQL);
        	
	    	if(autouploadAlbumServerList != null){
	    		try {
	    			if(autouploadAlbumServerList != null && autouploadAlbumServerList.size() > 0){
	    				int i = 0;
			        	do{
				            HashMap<String, Object> uploadAlbumServerRow = autouploadAlbumServerList.get(i);
				            ContentValues cv = new ContentValues();
				            // Missing values become empty strings, which also satisfies the
				            // not-null columns; e.g. a row saved without album_id is reinserted
				            // with album_id "".
				            String timeused = "";
				            if(uploadAlbumServerRow.get(COLUMNNAME_TIMEUSED) != null){
				            	timeused = (String)uploadAlbumServerRow.get(COLUMNNAME_TIMEUSED);
				            }
				            cv.put(COLUMNNAME_TIMEUSED, timeused);
				            
				            String displayName = "";
				            if(uploadAlbumServerRow.get(COLUMNNAME_SERVER_DISPLAYNAME) != null){
				            	displayName = (String)uploadAlbumServerRow.get(COLUMNNAME_SERVER_DISPLAYNAME);
				            }
				            cv.put(COLUMNNAME_SERVER_DISPLAYNAME, displayName);
				            
				            String bucketID = "";
				            if(uploadAlbumServerRow.get(COLUMNNAME_SERVER_BUCKETID) != null){
				            	bucketID = (String)uploadAlbumServerRow.get(COLUMNNAME_SERVER_BUCKETID);
				            }
				            cv.put(COLUMNNAME_SERVER_BUCKETID, bucketID);
				            
				            String albumid = "";
				            if(uploadAlbumServerRow.get(COLUMNNAME_SERVER_ALBUMID) != null){
				            	albumid = (String)uploadAlbumServerRow.get(COLUMNNAME_SERVER_ALBUMID);
				            }
				            cv.put(COLUMNNAME_SERVER_ALBUMID, albumid);
				            
				            // The _id is not copied, so rows get new ids in list order, newest
				            // first.
				            database.insert(TABLENAME_AUTOUPLOAD_ALBUM, null, cv);
				            i ++;
		        		}while(i < autouploadAlbumServerList.size());
		        	}
			    	// Reached for an empty list too, so having no rows still counts as success.
			    	result = true;
			    	
	    		} catch(Exception e) {
				    DebugLog.log(e);
				}
	    	}
    	}
		
		return result;
	}
	
}
