/*
 * Carries a saved server table across a database schema upgrade by copying its rows into memory,
 * dropping the table, and inserting the rows back into the new table. beforeUpgradeVersion reads
 * every row into a map keyed by the column-name constants and appends it to a caller-supplied
 * list, then drops the table. afterUpgradeVersion takes that list and inserts one row per map,
 * supplying defaults for any column the old table lacked. The calls must run in that order on the
 * same list, with the table recreated from CREATE_TABLE_SQL in between, since neither method
 * creates it.
 */
package com.zendavel.sqldatabase;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;

public class ShareServerInfoDatabase implements DBInterface {

	/**
	 * The column-name constants double as the keys of the row maps passed between the two upgrade
	 * methods, so renaming one changes both the schema and the map keys.
	 */
	public static final String TABLENAME_SHARESERVERINFO = "shareServerInfo";
	public static final String COLUMNNAME_ID = BaseColumns._ID;
	public static final String COLUMNNAME_SERVERNAME = "name";
	public static final String COLUMNNAME_SERVERHOSTIP = "hostip";
	public static final String COLUMNNAME_LOGINID = "login_id";
	public static final String COLUMNNAME_REMEMBERPASSWORD = "remember_password";
	public static final String COLUMNNAME_SSLLOGIN = "ssl_login";
	public static final String COLUMNNAME_USEAUTOPORT = "use_auto_port";
	public static final String COLUMNNAME_INTERNALHTTPPORT = "internal_http_port";
	public static final String COLUMNNAME_INTERNALHTTPSPORT = "internal_https_port";
	public static final String COLUMNNAME_EXTERNALHTTPPORT = "external_http_port";
	public static final String COLUMNNAME_EXTERNALHTTPSPORT = "external_https_port";
	public static final String COLUMNNAME_SERVERWEBPORT = "web_port";
	public static final String COLUMNNAME_SERVERWEBSSLPORT = "web_ssl_port";
	public static final String COLUMNNAME_USERINPUTPORTMODE = "user_input_port_mode";
	public static final String COLUMNNAME_SERVERLOCALIP = "localip";
	public static final String COLUMNNAME_SERVERMYCLOUDNAS = "mycloudnas";
	public static final String COLUMNNAME_SERVERDDNS = "ddns";
	public static final String COLUMNNAME_SERVERINTERNETIP = "internetip";
	public static final String COLUMNNAME_MAC0 = "mac0";
	public static final String COLUMNNAME_MODELNAME = "model_name";
    public static final String COLUMNNAME_DISPLAYMODELNAME = "display_model_name";
	public static final String COLUMNNAME_TIMEUSED = "time_used";
	public static final String COLUMNNAME_GROUPUID = "group_uid";

	public ShareServerInfoDatabase() {

	}

	/**
	 * Every flag and port column is NOT NULL, which is why afterUpgradeVersion supplies a default
	 * instead of leaving a value out. _id is never read or written during migration, so migrated
	 * rows get fresh autoincrement ids.
	 */
	public static final String CREATE_TABLE_SQL = "CREATE TABLE if not exists " + TABLENAME_SHARESERVERINFO + " (" + COLUMNNAME_ID
	+ " INTEGER primary key autoincrement, " + COLUMNNAME_SERVERNAME
	+ " text not null, " + COLUMNNAME_SERVERHOSTIP + " text not null, " + COLUMNNAME_LOGINID
	+ " text, " + COLUMNNAME_REMEMBERPASSWORD + " INTEGER not null," + COLUMNNAME_SSLLOGIN
	+ " INTEGER not null," + COLUMNNAME_USEAUTOPORT + " INTEGER not null," + COLUMNNAME_INTERNALHTTPPORT
	+ " INTEGER not null, " + COLUMNNAME_INTERNALHTTPSPORT + " INTEGER not null, " + COLUMNNAME_EXTERNALHTTPPORT
	+ " INTEGER not null, " + COLUMNNAME_EXTERNALHTTPSPORT + " INTEGER not null, " + COLUMNNAME_SERVERWEBPORT
	+ " INTEGER not null," + COLUMNNAME_SERVERWEBSSLPORT + " INTEGER not null," + COLUMNNAME_USERINPUTPORTMODE + " INTEGER not null," + COLUMNNAME_SERVERLOCALIP
	+ " text, " + COLUMNNAME_SERVERMYCLOUDNAS + " text, " + COLUMNNAME_SERVERDDNS
	+ " text, " + COLUMNNAME_SERVERINTERNETIP + " text, " + COLUMNNAME_MAC0
	+ " text, " + COLUMNNAME_MODELNAME + " text, "
            + COLUMNNAME_DISPLAYMODELNAME + " text, "+ COLUMNNAME_TIMEUSED
	+ " DATETIME not null, " + COLUMNNAME_GROUPUID + " text not null)";

	/**
	 * Returns false at once on a null argument, and also when the query or the drop throws. Rows
	 * already appended before a failure stay in tableContent.
	 */
	@Override
	public boolean beforeUpgradeVersion(SQLiteDatabase db, ArrayList<HashMap<String, Object>> tableContent) {

		if(db == null || tableContent == null){
			return false;
		}

		boolean returnResult = false;
		Cursor cursor = null;
		try{
			// A null projection selects every column the old table has, newest time_used first, so
			// the list and the later inserts keep that order. If the table does not exist this
			// throws, so the drop is skipped and false is returned.
			cursor = db.query(TABLENAME_SHARESERVERINFO, null, null, null, null, null, COLUMNNAME_TIMEUSED+" DESC");
			// moveToFirst is false for an empty table, so no items are added, but the table is
			// still dropped and true is returned.
			if (cursor != null && cursor.moveToFirst()) {
				do {
					HashMap<String, Object> item = new HashMap<String, Object>();
					// A column is copied only if the old table has it. A column missing from an
					// older schema gives -1 from getColumnIndex, is left out of the map, and gets
					// its default on reinsert.
					if(cursor.getColumnIndex(COLUMNNAME_TIMEUSED) != -1){
						item.put(COLUMNNAME_TIMEUSED, cursor.getString(cursor.getColumnIndex(COLUMNNAME_TIMEUSED)));
					}
					if(cursor.getColumnIndex(COLUMNNAME_SERVERNAME) != -1){
						item.put(COLUMNNAME_SERVERNAME, cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVERNAME)));
					}
					if(cursor.getColumnIndex(COLUMNNAME_SERVERHOSTIP) != -1){
						item.put(COLUMNNAME_SERVERHOSTIP, cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVERHOSTIP)));
					}
					if(cursor.getColumnIndex(COLUMNNAME_LOGINID) != -1){
						item.put(COLUMNNAME_LOGINID, cursor.getString(cursor.getColumnIndex(COLUMNNAME_LOGINID)));
					}
					// Flag and port columns are read as ints so afterUpgradeVersion can cast them
					// back to Integer. Text columns are read as strings to match its String casts.
					if(cursor.getColumnIndex(COLUMNNAME_REMEMBERPASSWORD) != -1){
						item.put(COLUMNNAME_REMEMBERPASSWORD, cursor.getInt(cursor.getColumnIndex(COLUMNNAME_REMEMBERPASSWORD)));
					}
					if(cursor.getColumnIndex(COLUMNNAME_SSLLOGIN) != -1){
						item.put(COLUMNNAME_SSLLOGIN, cursor.getInt(cursor.getColumnIndex(COLUMNNAME_SSLLOGIN)));
					}
					if(cursor.getColumnIndex(COLUMNNAME_USEAUTOPORT) != -1){
						item.put(COLUMNNAME_USEAUTOPORT, cursor.getInt(cursor.getColumnIndex(COLUMNNAME_USEAUTOPORT)));
					}
					if(cursor.getColumnIndex(COLUMNNAME_INTERNALHTTPPORT) != -1){
						item.put(COLUMNNAME_INTERNALHTTPPORT, cursor.getInt(cursor.getColumnIndex(COLUMNNAME_INTERNALHTTPPORT)));
					}
					if(cursor.getColumnIndex(COLUMNNAME_INTERNALHTTPSPORT) != -1){
						item.put(COLUMNNAME_INTERNALHTTPSPORT, cursor.getInt(cursor.getColumnIndex(COLUMNNAME_INTERNALHTTPSPORT)));
					}
					if(cursor.getColumnIndex(COLUMNNAME_EXTERNALHTTPPORT) != -1){
						item.put(COLUMNNAME_EXTERNALHTTPPORT, cursor.getInt(cursor.getColumnIndex(COLUMNNAME_EXTERNALHTTPPORT)));
					}
					if(cursor.getColumnIndex(COLUMNNAME_EXTERNALHTTPSPORT) != -1){
						item.put(COLUMNNAME_EXTERNALHTTPSPORT, cursor.getInt(cursor.getColumnIndex(COLUMNNAME_EXTERNALHTTPSPORT)));
					}
					if(cursor.getColumnIndex(COLUMNNAME_SERVERWEBPORT) != -1){
						item.put(COLUMNNAME_SERVERWEBPORT, cursor.getInt(cursor.getColumnIndex(COLUMNNAME_SERVERWEBPORT)));
					}
					if(cursor.getColumnIndex(COLUMNNAME_SERVERWEBSSLPORT) != -1){
						item.put(COLUMNNAME_SERVERWEBSSLPORT, cursor.getInt(cursor.getColumnIndex(COLUMNNAME_SERVERWEBSSLPORT)));
					}
					if(cursor.getColumnIndex(COLUMNNAME_USERINPUTPORTMODE) != -1){
						item.put(COLUMNNAME_USERINPUTPORTMODE, cursor.getInt(cursor.getColumnIndex(COLUMNNAME_USERINPUTPORTMODE)));
					}
					if(cursor.getColumnIndex(COLUMNNAME_SERVERLOCALIP) != -1){
						item.put(COLUMNNAME_SERVERLOCALIP, cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVERLOCALIP)));
					}
					if(cursor.getColumnIndex(COLUMNNAME_SERVERMYCLOUDNAS) != -1){
						item.put(COLUMNNAME_SERVERMYCLOUDNAS, cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVERMYCLOUDNAS)));
					}
					if(cursor.getColumnIndex(COLUMNNAME_SERVERDDNS) != -1){
						item.put(COLUMNNAME_SERVERDDNS, cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVERDDNS)));
					}
					if(cursor.getColumnIndex(COLUMNNAME_SERVERINTERNETIP) != -1){
						item.put(COLUMNNAME_SERVERINTERNETIP, cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVERINTERNETIP)));
					}
					if(cursor.getColumnIndex(COLUMNNAME_MAC0) != -1){
						item.put(COLUMNNAME_MAC0, cursor.getString(cursor.getColumnIndex(COLUMNNAME_MAC0)));
					}
					if(cursor.getColumnIndex(COLUMNNAME_MODELNAME) != -1){
						item.put(COLUMNNAME_MODELNAME, cursor.getString(cursor.getColumnIndex(COLUMNNAME_MODELNAME)));
					}
                    if(cursor.getColumnIndex(COLUMNNAME_DISPLAYMODELNAME) != -1){
                        item.put(COLUMNNAME_DISPLAYMODELNAME, cursor.getString(cursor.getColumnIndex(COLUMNNAME_DISPLAYMODELNAME)));
                    }
					if(cursor.getColumnIndex(COLUMNNAME_GROUPUID) != -1){
						item.put(COLUMNNAME_GROUPUID, cursor.getString(cursor.getColumnIndex(COLUMNNAME_GROUPUID)));
					}
					tableContent.add(item);
					// Advancing before the isAfterLast test ends the loop right after the last row
					// is added.
					cursor.moveToNext();
				} while (!cursor.isAfterLast());
			}

			// The drop runs only after the whole read has succeeded, so a read that throws leaves
			// the old table in place.
			db.execSQL("DROP TABLE IF EXISTS " + TABLENAME_SHARESERVERINFO);
			returnResult = true;
		}catch (Exception e) {
			DebugLog.log(e);
			returnResult = false;
		}finally{
			// Closing in finally releases the cursor on both the success and the failure path.
			if(cursor != null){
				cursor.close();
			}
		}
		return returnResult;
	}

	/**
	 * Reinserts each saved map as a new row. A null argument returns false, and an empty list
	 * inserts nothing and returns true.
	 */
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

					// A key that is missing from the map, or mapped to null, falls back to an
					// empty string for text columns. That value satisfies the NOT NULL constraints
					// on time_used, name, hostip and group_uid.
					_cv.put(COLUMNNAME_TIMEUSED, (oldItem.get(COLUMNNAME_TIMEUSED) == null)?"": (String)oldItem.get(COLUMNNAME_TIMEUSED));
					_cv.put(COLUMNNAME_SERVERNAME, (oldItem.get(COLUMNNAME_SERVERNAME) == null)? "" : (String)oldItem.get(COLUMNNAME_SERVERNAME));
					_cv.put(COLUMNNAME_SERVERHOSTIP, (oldItem.get(COLUMNNAME_SERVERHOSTIP) == null)? "" : (String)oldItem.get(COLUMNNAME_SERVERHOSTIP));
					_cv.put(COLUMNNAME_LOGINID, (oldItem.get(COLUMNNAME_LOGINID) == null)? "" : (String)oldItem.get(COLUMNNAME_LOGINID));
					// Flag columns default to 0 when absent.
					_cv.put(COLUMNNAME_REMEMBERPASSWORD, (oldItem.get(COLUMNNAME_REMEMBERPASSWORD) == null)? 0 : (Integer)oldItem.get(COLUMNNAME_REMEMBERPASSWORD));
					_cv.put(COLUMNNAME_SSLLOGIN, (oldItem.get(COLUMNNAME_SSLLOGIN) == null)? 0 : (Integer)oldItem.get(COLUMNNAME_SSLLOGIN));
					_cv.put(COLUMNNAME_USEAUTOPORT, (oldItem.get(COLUMNNAME_USEAUTOPORT) == null)? 0 : (Integer)oldItem.get(COLUMNNAME_USEAUTOPORT));
					// Port defaults when absent are 8080 for internal and external HTTP, 443 for
					// internal and external HTTPS, 80 for the web port and 8081 for the web SSL
					// port. For example, a map with no internal_https_port entry inserts 443.
					_cv.put(COLUMNNAME_INTERNALHTTPPORT, (oldItem.get(COLUMNNAME_INTERNALHTTPPORT) == null)? 8080 : (Integer)oldItem.get(COLUMNNAME_INTERNALHTTPPORT));
					_cv.put(COLUMNNAME_INTERNALHTTPSPORT, (oldItem.get(COLUMNNAME_INTERNALHTTPSPORT) == null)? 443 : (Integer)oldItem.get(COLUMNNAME_INTERNALHTTPSPORT));
					_cv.put(COLUMNNAME_EXTERNALHTTPPORT, (oldItem.get(COLUMNNAME_EXTERNALHTTPPORT) == null)? 8080 : (Integer)oldItem.get(COLUMNNAME_EXTERNALHTTPPORT));
					_cv.put(COLUMNNAME_EXTERNALHTTPSPORT, (oldItem.get(COLUMNNAME_EXTERNALHTTPSPORT) == null)? 443 : (Integer)oldItem.get(COLUMNNAME_EXTERNALHTTPSPORT));
					_cv.put(COLUMNNAME_SERVERWEBPORT, (oldItem.get(COLUMNNAME_SERVERWEBPORT) == null)? 80 : (Integer)oldItem.get(COLUMNNAME_SERVERWEBPORT));
					_cv.put(COLUMNNAME_SERVERWEBSSLPORT, (oldItem.get(COLUMNNAME_SERVERWEBSSLPORT) == null)? 8081 : (Integer)oldItem.get(COLUMNNAME_SERVERWEBSSLPORT));
					_cv.put(COLUMNNAME_USERINPUTPORTMODE, (oldItem.get(COLUMNNAME_USERINPUTPORTMODE) == null)? 0 : (Integer)oldItem.get(COLUMNNAME_USERINPUTPORTMODE));
					_cv.put(COLUMNNAME_SERVERLOCALIP, (oldItem.get(COLUMNNAME_SERVERLOCALIP) == null)?"":(String)oldItem.get(COLUMNNAME_SERVERLOCALIP));
					_cv.put(COLUMNNAME_SERVERMYCLOUDNAS, (oldItem.get(COLUMNNAME_SERVERMYCLOUDNAS) == null)?"":(String)oldItem.get(COLUMNNAME_SERVERMYCLOUDNAS));
					_cv.put(COLUMNNAME_SERVERDDNS, (oldItem.get(COLUMNNAME_SERVERDDNS) == null)?"":(String)oldItem.get(COLUMNNAME_SERVERDDNS));
					_cv.put(COLUMNNAME_SERVERINTERNETIP, (oldItem.get(COLUMNNAME_SERVERINTERNETIP) == null)?"":(String)oldItem.get(COLUMNNAME_SERVERINTERNETIP));
					_cv.put(COLUMNNAME_MAC0, (oldItem.get(COLUMNNAME_MAC0) == null)?"":(String)oldItem.get(COLUMNNAME_MAC0));
					_cv.put(COLUMNNAME_MODELNAME, (oldItem.get(COLUMNNAME_MODELNAME) == null)?"":(String)oldItem.get(COLUMNNAME_MODELNAME));
                    _cv.put(COLUMNNAME_DISPLAYMODELNAME, (oldItem.get(COLUMNNAME_DISPLAYMODELNAME) == null)?"":(String)oldItem.get(COLUMNNAME_DISPLAYMODELNAME));
					_cv.put(COLUMNNAME_GROUPUID, (oldItem.get(COLUMNNAME_GROUPUID) == null)?"":(String)oldItem.get(COLUMNNAME_GROUPUID));
					// SQLiteDatabase.insert reports a rejected row by returning -1 rather than
					// throwing. Its return value is ignored here, so such a row still leaves the
					// method returning true.
					db.insert(TABLENAME_SHARESERVERINFO, null, _cv);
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
