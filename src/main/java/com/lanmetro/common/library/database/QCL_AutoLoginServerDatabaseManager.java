/*
 * Reads and writes the AutoLogin table through the database helper it extends. Each write method
 * opens a writable database, performs one delete, insert or update, and closes it. insert and
 * update put the current local time into time_used, and query sorts by that column descending, so
 * the most recently used IDs come first. query returns an open Cursor that the caller must close;
 * getAutoLoginServerDataCount does this itself.
 */
package com.lanmetro.common.library.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;

public class QCL_AutoLoginServerDatabaseManager extends QCL_SQLiteDatabaseManager {

    public QCL_AutoLoginServerDatabaseManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Uses the base class's default database name and version for this context.
     */
    public QCL_AutoLoginServerDatabaseManager(Context context) {
        super(context, QCL_SQLiteDatabaseManager.getDefaultDatabaseName(context), null,
                QCL_SQLiteDatabaseManager.getDefaultDatabaseVersion(context));
    }
    
    public void deleteAll() {
	 	 SQLiteDatabase db = getWritableDatabase();
	 	 db.delete(QCL_AutoLoginServerDatabase.TABLENAME_AUTOLOGINSERVERTABLE, null, null);       
	     db.close();
    } 
     
    /**
     * Removes every row whose AutoLoginID equals the argument; if none match, nothing is deleted.
     */
    public void delete(String authServerID) {
	     SQLiteDatabase db = getWritableDatabase();
	     db.delete(QCL_AutoLoginServerDatabase.TABLENAME_AUTOLOGINSERVERTABLE, QCL_AutoLoginServerDatabase.COLUMNNAME_AUTOLOGINID+"=?", new String[]{authServerID});       
	     db.close();
    } 
    
    public void insert(ContentValues cv) {
	     // Writes the timestamp into the caller's ContentValues, so the caller's object is
	     // changed.
	     cv.put(QCL_AutoLoginServerDatabase.COLUMNNAME_TIMEUSED, getDateTimeNow());
	     SQLiteDatabase db = getWritableDatabase();
	     db.insert(QCL_AutoLoginServerDatabase.TABLENAME_AUTOLOGINSERVERTABLE, null, cv);
	     db.close();
    }
    
    public void update(ContentValues values, String authServerID) {
	     values.put(QCL_AutoLoginServerDatabase.COLUMNNAME_TIMEUSED, getDateTimeNow());
	     SQLiteDatabase db = getWritableDatabase();
	     db.update(QCL_AutoLoginServerDatabase.TABLENAME_AUTOLOGINSERVERTABLE, values, QCL_AutoLoginServerDatabase.COLUMNNAME_AUTOLOGINID+"=?", new String[]{authServerID});
	     db.close();
    }

    /**
     * With needUpdateTimeUsed false, time_used changes only if values itself carries it.
     */
    public void update(ContentValues values, String authServerID, boolean needUpdateTimeUsed) {
    	if(needUpdateTimeUsed){
    		values.put(QCL_AutoLoginServerDatabase.COLUMNNAME_TIMEUSED, getDateTimeNow());    		
    	}
	    SQLiteDatabase db = getWritableDatabase();
	    db.update(QCL_AutoLoginServerDatabase.TABLENAME_AUTOLOGINSERVERTABLE, values, QCL_AutoLoginServerDatabase.COLUMNNAME_AUTOLOGINID+"=?", new String[]{authServerID});
	    db.close();
}
     
    public Cursor query() {
		 return query(null);
	}
	
	/**
	 * Null selects all rows; otherwise only rows with that ID, still newest first.
	 */
	public Cursor query(String authServerID) {
	     SQLiteDatabase sqlQuery = getReadableDatabase();
	     if(authServerID == null){
	    	 return sqlQuery.query(QCL_AutoLoginServerDatabase.TABLENAME_AUTOLOGINSERVERTABLE,
	    			 null,
	    			 null, 
	    			 null,
	    			 null,
	    			 null,
	    			 QCL_AutoLoginServerDatabase.COLUMNNAME_TIMEUSED + " DESC");
	     }else{
	    	 return sqlQuery.query(QCL_AutoLoginServerDatabase.TABLENAME_AUTOLOGINSERVERTABLE,
	    			 null,
	    			 QCL_AutoLoginServerDatabase.COLUMNNAME_AUTOLOGINID+"=?", 
	    			 new String[]{authServerID},
	    			 null,
	    			 null,
	    			 QCL_AutoLoginServerDatabase.COLUMNNAME_TIMEUSED + " DESC");
	     } 
	}

	
	/**
	 * Counts by loading all rows; any error is printed and 0 is returned, and the cursor is closed
	 * either way.
	 */
	public int getAutoLoginServerDataCount(){
		int dataCount = 0;
		Cursor c = null;
		try{
			c = query(null);
			if(c != null){
				dataCount = c.getCount();
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(c != null){
				c.close();
				c = null;
			}
		}
		return dataCount;
		
	}
	
    /**
     * Zero-padded fields make string order equal time order; a new formatter is made on each call
     * and uses the default time zone.
     */
    private String getDateTimeNow(){
    	Date date=new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(date);        
    }

	
    
}
