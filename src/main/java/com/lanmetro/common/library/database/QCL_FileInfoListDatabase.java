/*
 * Defines the fileinfolist table: its column-name constants and the CREATE statement that the
 * manager class builds all its SQL from. It also carries the table's rows across a schema version
 * change. beforeUpgradeVersion copies every row into a caller-supplied list of maps keyed by
 * column name and then drops the table. afterUpgradeVersion inserts those maps back. The table has
 * to exist again between the two calls, because the restore only inserts rows and does not create
 * the table. The _id values are not kept, so restored rows get new ids.
 */
package com.lanmetro.common.library.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 *
 * QNAP File Info List Table
 *
 */
public class QCL_FileInfoListDatabase  implements QCL_IDatabaseInterface {
	/**
	 * These names are used both here and by QCL_FileInfoListDatabaseManager, so renaming one
	 * changes the schema and every query at once.
	 */
	public final static String TABLENAME_FILEINFOTABLE = "fileinfolist";
	public final static String COLUMNNAME_ID = "_id";
	public final static String COLUMNNAME_SERVER_ID = "server_id";
	public final static String COLUMNNAME_FILE_NAME = "FileName";
	public final static String COLUMNNAME_FILE_TYPE = "FileType";
	public final static String COLUMNNAME_EXTENSION = "Extension";
	
	public final static String COLUMNNAME_LINK_ID = "LinkID";
	
	public final static String COLUMNNAME_SONG_ID = "SongID";
	public final static String COLUMNNAME_IMAGE_PATH = "ImagePath";
	public final static String COLUMNNAME_AUDIO_PLAYTIME = "audio_playtime";
	public final static String COLUMNNAME_TITLE = "Title";
	public final static String COLUMNNAME_ARTIST = "Artist";
	public final static String COLUMNNAME_ALBUM = "Album";
	public final static String COLUMNNAME_TRACK_NUMBER = "Tracknumber";
	public final static String COLUMNNAME_GENRE = "Genre";
	public final static String COLUMNNAME_YEAR = "Year";
	
	public final static String COLUMNNAME_FAVORITE = "favorite";
	
	public final static String COLUMNNAME_TIMEUSED = "time_used";
	
	/**
	 * Five columns are not null: server_id, FileName, FileType, Extension and time_used. An insert
	 * missing any of them is rejected. The manager's insert fills time_used itself.
	 */
	public final static String CREATE_TABLE_SQL = "CREATE TABLE if not exists " + TABLENAME_FILEINFOTABLE + " (" + COLUMNNAME_ID + " INTEGER primary key autoincrement, " 
														+ COLUMNNAME_SERVER_ID + " text not null, " 
														+ COLUMNNAME_FILE_NAME + " text not null, " 
														+ COLUMNNAME_FILE_TYPE + " text not null, " 
														+ COLUMNNAME_EXTENSION + " text not null, " 
														+ COLUMNNAME_LINK_ID + " text, " 
														+ COLUMNNAME_SONG_ID + " text, " 
														+ COLUMNNAME_IMAGE_PATH + " text, " 
														+ COLUMNNAME_AUDIO_PLAYTIME + " text, " 
														+ COLUMNNAME_TITLE + " text, " 
														+ COLUMNNAME_ARTIST + " text, " 
														+ COLUMNNAME_ALBUM + " text, " 
														+ COLUMNNAME_TRACK_NUMBER + " text, " 
														+ COLUMNNAME_GENRE + " text," 
														+ COLUMNNAME_YEAR + " text," 
														+ COLUMNNAME_FAVORITE + " text," 
														+ COLUMNNAME_TIMEUSED + " DATETIME not null" + ");";
	
	
	/**
	 * Returns false on a null database or list, or on any exception. The rows read so far stay in
	 * all_data either way.
	 */
	@Override
	public boolean beforeUpgradeVersion(SQLiteDatabase db, 	ArrayList<HashMap<String, Object>> all_data, int oldVersion, int newVersion) {
		if (db == null || all_data == null) {
			return false;
		}
				
		Cursor c = null;
		try {
			// Backup data
			c = db.query(TABLENAME_FILEINFOTABLE, null, null, null, null, null, COLUMNNAME_TIMEUSED + " DESC");
			// moveToFirst is false on an empty table, so nothing is copied, but the table is still
			// dropped and the method returns true.
			if (c != null && c.moveToFirst()) {
				do {
					HashMap<String, Object> data = new HashMap<String, Object>();
					// Every column is read with getString, so all the values come back as text.
					// _id is skipped.
					data.put(COLUMNNAME_SERVER_ID, c.getString(c.getColumnIndex(COLUMNNAME_SERVER_ID)));
					data.put(COLUMNNAME_FILE_NAME, c.getString(c.getColumnIndex(COLUMNNAME_FILE_NAME)));
					data.put(COLUMNNAME_FILE_TYPE, c.getString(c.getColumnIndex(COLUMNNAME_FILE_TYPE)));
					data.put(COLUMNNAME_EXTENSION, c.getString(c.getColumnIndex(COLUMNNAME_EXTENSION)));
					data.put(COLUMNNAME_LINK_ID, c.getString(c.getColumnIndex(COLUMNNAME_LINK_ID)));
					data.put(COLUMNNAME_SONG_ID, c.getString(c.getColumnIndex(COLUMNNAME_SONG_ID)));
					data.put(COLUMNNAME_IMAGE_PATH, c.getString(c.getColumnIndex(COLUMNNAME_IMAGE_PATH)));
					data.put(COLUMNNAME_AUDIO_PLAYTIME, c.getString(c.getColumnIndex(COLUMNNAME_AUDIO_PLAYTIME)));
					data.put(COLUMNNAME_TITLE, c.getString(c.getColumnIndex(COLUMNNAME_TITLE)));
					data.put(COLUMNNAME_ARTIST, c.getString(c.getColumnIndex(COLUMNNAME_ARTIST)));
					data.put(COLUMNNAME_ALBUM, c.getString(c.getColumnIndex(COLUMNNAME_ALBUM)));
					data.put(COLUMNNAME_TRACK_NUMBER, c.getString(c.getColumnIndex(COLUMNNAME_TRACK_NUMBER)));
					data.put(COLUMNNAME_GENRE, c.getString(c.getColumnIndex(COLUMNNAME_GENRE)));
					data.put(COLUMNNAME_YEAR, c.getString(c.getColumnIndex(COLUMNNAME_YEAR)));
					data.put(COLUMNNAME_FAVORITE, c.getString(c.getColumnIndex(COLUMNNAME_FAVORITE)));
					data.put(COLUMNNAME_TIMEUSED, c.getString(c.getColumnIndex(COLUMNNAME_TIMEUSED)));
					all_data.add(data);
				} while (c.moveToNext() && c.isAfterLast() != true);
			}
			
			// The drop comes only after the whole copy, so an exception while reading leaves the
			// table and its rows in place.
			db.execSQL("DROP TABLE IF EXISTS " + TABLENAME_FILEINFOTABLE);
			
		} catch (Exception e) {
			DebugLog.log(e);
			return false;
		} finally {
			if (c != null) {
				c.close();
			}
		}
		
		return true;
	}

	/**
	 * Restores the rows in list order, which is time_used newest first when the list was filled by
	 * beforeUpgradeVersion.
	 */
	@Override
	public boolean afterUpgradeVersion(SQLiteDatabase db, 	ArrayList<HashMap<String, Object>> all_data, int oldVersion, int newVersion) {
		if (db == null || all_data == null) {
			return false;
		}
	
		try {
			// Restore data
			if (all_data != null && all_data.size() > 0) {
				int idx = 0;
				do {
					HashMap<String, Object> data = all_data.get(idx);
					
					ContentValues values = new ContentValues();
					// Each value is cast to String. A value of another type throws
					// ClassCastException, which is caught and gives false, while the rows already
					// inserted stay in the table.
					values.put(COLUMNNAME_SERVER_ID, (String) data.get(COLUMNNAME_SERVER_ID));
					values.put(COLUMNNAME_FILE_NAME, (String) data.get(COLUMNNAME_FILE_NAME));
					values.put(COLUMNNAME_FILE_TYPE, (String) data.get(COLUMNNAME_FILE_TYPE));
					values.put(COLUMNNAME_EXTENSION, (String) data.get(COLUMNNAME_EXTENSION));
					values.put(COLUMNNAME_LINK_ID, (String) data.get(COLUMNNAME_LINK_ID));
					values.put(COLUMNNAME_SONG_ID, (String) data.get(COLUMNNAME_SONG_ID));
					values.put(COLUMNNAME_IMAGE_PATH, (String) data.get(COLUMNNAME_IMAGE_PATH));
					values.put(COLUMNNAME_AUDIO_PLAYTIME, (String) data.get(COLUMNNAME_AUDIO_PLAYTIME));
					values.put(COLUMNNAME_TITLE, (String) data.get(COLUMNNAME_TITLE));
					values.put(COLUMNNAME_ARTIST, (String) data.get(COLUMNNAME_ARTIST));
					values.put(COLUMNNAME_ALBUM, (String) data.get(COLUMNNAME_ALBUM));
					values.put(COLUMNNAME_TRACK_NUMBER, (String) data.get(COLUMNNAME_TRACK_NUMBER));
					values.put(COLUMNNAME_GENRE, (String) data.get(COLUMNNAME_GENRE));
					values.put(COLUMNNAME_YEAR, (String) data.get(COLUMNNAME_YEAR));
					values.put(COLUMNNAME_FAVORITE, (String) data.get(COLUMNNAME_FAVORITE));
					values.put(COLUMNNAME_TIMEUSED, (String) data.get(COLUMNNAME_TIMEUSED));
					
					// SQLiteDatabase.insert returns -1 instead of throwing when a row is rejected,
					// for example one lacking a not-null column. That row is skipped and the loop
					// goes on.
					db.insert(TABLENAME_FILEINFOTABLE, null, values);
		        } while (++idx < all_data.size());
			}

		} catch (Exception e) {
			DebugLog.log(e);
			return false;
		}
		
		return true;
	}

}
