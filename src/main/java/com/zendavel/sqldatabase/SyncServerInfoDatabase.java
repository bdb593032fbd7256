/*
 * Migrates the sync server table across a schema upgrade in two steps. beforeUpgradeVersion copies
 * each row's time_used and group_uid into maps in a caller-supplied list and drops the table.
 * afterUpgradeVersion then inserts those maps into the table, which must already have been
 * recreated from CREATE_TABLE_SQL. Only those two keys are read back, so the list filled by the
 * first call is the input the second expects.
 */
package com.zendavel.sqldatabase;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;

public class SyncServerInfoDatabase implements DBInterface{

	public static final String TABLENAME_SYNCSERVERINFO = "syncServerInfo";
	public static final String COLUMNNAME_ID = BaseColumns._ID;
	public static final String COLUMNNAME_TIMEUSED = "time_used";
	public static final String COLUMNNAME_GROUPUID = "group_uid";

	public SyncServerInfoDatabase(){

	}

	public static final String CREATE_TABLE_SQL = "CREATE TABLE if not exists " + TABLENAME_SYNCSERVERINFO + " (" + COLUMNNAME_ID
	+ " INTEGER primary key autoincrement, " + COLUMNNAME_TIMEUSED
	+ " DATETIME not null, " + COLUMNNAME_GROUPUID + " text not null)";

	@Override
	public boolean beforeUpgradeVersion(SQLiteDatabase db, ArrayList<HashMap<String, Object>> tableContent) {
		if(db == null || tableContent == null){
			return false;
		}

		boolean returnResult = false;
		Cursor cursor = null;
		try{
			// Rows are read newest time_used first. A missing table throws here, which skips the
			// drop and returns false.
			cursor = db.query(TABLENAME_SYNCSERVERINFO, null, null, null, null, null, COLUMNNAME_TIMEUSED+" DESC");
			if (cursor != null && cursor.moveToFirst()) {
				do {
					HashMap<String, Object> item = new HashMap<String, Object>();
					if(cursor.getColumnIndex(COLUMNNAME_TIMEUSED) != -1){
						item.put(COLUMNNAME_TIMEUSED, cursor.getString(cursor.getColumnIndex(COLUMNNAME_TIMEUSED)));
					}
					if(cursor.getColumnIndex(COLUMNNAME_GROUPUID) != -1){
						item.put(COLUMNNAME_GROUPUID, cursor.getString(cursor.getColumnIndex(COLUMNNAME_GROUPUID)));
					}
					tableContent.add(item);
					cursor.moveToNext();
				} while (!cursor.isAfterLast());
			}

			// This line is also reached for an empty table, so an empty old table is still dropped
			// and true is returned.
			db.execSQL("DROP TABLE IF EXISTS " + TABLENAME_SYNCSERVERINFO);
			returnResult = true;
		}catch (Exception e) {
			DebugLog.log(e);
			returnResult = false;
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return returnResult;
	}

	@Override
	public boolean afterUpgradeVersion(SQLiteDatabase db,ArrayList<HashMap<String, Object>> oldTableContent) {
		if(db == null || oldTableContent == null){
			return false;
		}

		boolean returnResult = false;
		try {
			if(oldTableContent != null && oldTableContent.size() >0){
				for(int i = 0; i < oldTableContent.size(); i++){
					HashMap<String, Object> oldItem = oldTableContent.get(i);
					ContentValues _cv = new ContentValues();

					// Null or missing values become empty strings, which the NOT NULL columns
					// accept. _id is not copied, so rows get new ids.
					_cv.put(COLUMNNAME_TIMEUSED, (oldItem.get(COLUMNNAME_TIMEUSED) == null)?"": (String)oldItem.get(COLUMNNAME_TIMEUSED));
					_cv.put(COLUMNNAME_GROUPUID, (oldItem.get(COLUMNNAME_GROUPUID) == null)?"":(String)oldItem.get(COLUMNNAME_GROUPUID));
					// insert returns -1 instead of throwing on a rejected row, so such a row does
					// not change the true result.
					db.insert(TABLENAME_SYNCSERVERINFO, null, _cv);
				}
			}
			returnResult = true;
		} catch (Exception e) {
			DebugLog.log(e);
			returnResult = false;
		}
		return returnResult;
	}
}
