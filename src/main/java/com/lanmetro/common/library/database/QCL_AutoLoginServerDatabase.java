/*
 * Defines the AutoLogin table, which holds AutoLoginID values with a time_used, and carries its
 * rows across a schema upgrade. beforeUpgradeVersion reads every row, newest first, into the
 * caller's list as maps keyed by column name, then drops the table; afterUpgradeVersion inserts
 * those maps back. The same list must be passed to both calls, and afterUpgradeVersion does not
 * create the table, so CREATE_TABLE_SQL has to run between them.
 */
package com.lanmetro.common.library.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;

public class QCL_AutoLoginServerDatabase implements QCL_IDatabaseInterface {
    public static final String TABLENAME_AUTOLOGINSERVERTABLE = "AutoLogin";
    public static final String COLUMNNAME_ID = "_id";
    public static final String COLUMNNAME_AUTOLOGINID = "AutoLoginID";
    public static final String COLUMNNAME_TIMEUSED = "time_used";
    
    /**
     * time_used holds text in the manager's zero-padded yyyy-MM-dd HH:mm:ss form, so ordering it
     * as text matches time order.
     */
    public static final String CREATE_TABLE_SQL = 
	     "CREATE TABLE if not exists " + TABLENAME_AUTOLOGINSERVERTABLE + " ("+COLUMNNAME_ID+" INTEGER primary key autoincrement, "
	  		+ COLUMNNAME_AUTOLOGINID + " text not null, "
	  		+ COLUMNNAME_TIMEUSED+" DATETIME not null);";

    public QCL_AutoLoginServerDatabase(){
    }

    @Override
    public boolean beforeUpgradeVersion(SQLiteDatabase database,
    		ArrayList<HashMap<String, Object>> autoLoginServerList, int oldVersion, int newVersion){
    	boolean result = false;

    	if(database != null && autoLoginServerList != null){
	    	Cursor cursor = null;
	    	try {
	    		cursor = database.query(TABLENAME_AUTOLOGINSERVERTABLE,
	    	  			   null,
	    	  			   null, 
	    	  			   null,
	    	  			   null,
	    	  			   null,
	    	  			   COLUMNNAME_TIMEUSED + " DESC");
	    	  	  
	    	  	   if(cursor != null){
	    	  		  if(cursor.moveToFirst()){
	    	  			  do{
	    	  				  HashMap<String, Object> loginServerRow = new HashMap<String, Object>();
	    	  				  //record previous record
	    	  				  String autoLoginServerID = cursor.getString(cursor.getColumnIndex(COLUMNNAME_AUTOLOGINID)); 
	    	  				  String autoLoginTimeUsed = cursor.getString(cursor.getColumnIndex(COLUMNNAME_TIMEUSED));
	    	  				  
	    	  				  loginServerRow.put(COLUMNNAME_AUTOLOGINID, autoLoginServerID);
	    	  				  loginServerRow.put(COLUMNNAME_TIMEUSED, autoLoginTimeUsed);
	    	  				  autoLoginServerList.add(loginServerRow);
	    	  				  cursor.moveToNext();
	    	  			  }while(!cursor.isAfterLast());
	    	  		  } 
	    	  	   }
	    	  	  
	    		// The drop comes only after the copy; if the query throws, for example because the
	    		// table is missing, the catch skips the drop and false is returned.
	    		database.execSQL("DROP TABLE IF EXISTS " + TABLENAME_AUTOLOGINSERVERTABLE);
	            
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
    		ArrayList<HashMap<String, Object>> autoLoginServerList, int oldVersion, int newVersion){
    	boolean result = false; 
    	if(database != null && autoLoginServerList != null){
	    	// An empty list leaves result false even though nothing failed.
	    	try {
	    		//copy previous record
	    		 if(autoLoginServerList != null && autoLoginServerList.size() > 0){
	                 int i = 0;
	                 do{
	                     HashMap<String, Object> loginServerRow = autoLoginServerList.get(i);
	                     ContentValues cv = new ContentValues();
	                     // A non-String value in a map makes the cast throw, which ends the copy
	                     // with earlier rows kept and false returned.
	                     cv.put(COLUMNNAME_AUTOLOGINID, (String)loginServerRow.get(COLUMNNAME_AUTOLOGINID));
	                     cv.put(COLUMNNAME_TIMEUSED, (String)loginServerRow.get(COLUMNNAME_TIMEUSED));
	                     // Only the ID and time are copied, so each row gets a new _id; rows go in
	                     // list order, newest first.
	                     database.insert(TABLENAME_AUTOLOGINSERVERTABLE, null, cv);
	                     i ++;
	                 }while(i < autoLoginServerList.size());
	                 result = true;
	             }
	    	}catch(Exception e) {
			    DebugLog.log(e);
			}
    	}
    	return result;
    }
    
}
