/*
 * Owns the schema of three tables at version 1 and rebuilds all of them on any upgrade. Each query
 * or update method takes a database the caller has already opened, rather than opening one itself.
 * Range rows point to a file row through that row's _id written as text, while content type rows
 * are keyed by file name alone. Most methods catch exceptions and log them, so callers see a
 * failure only as a null result, an unset id or rows left as they were.
 */
package com.zendavel.TransferHttpServer.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanmetro.debugtools.DebugLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Tables of the media server's range cache: one row per cache file, its downloaded byte ranges,
 * and the content type the server sent for it. The callers pass the database opened through
 * CacheFileDatabaseManager.
 */
public class CacheFileDBHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "cache_file_db";
	private static final int DATABASE_VERSION = 1;

	private static final String TABLE_CACHE_FILE_INFO = "CacheFileInfo";
	private static final String TABLE_CACHE_FILE_SECTIONS_INFO = "CacheFileSectionsInfo";
	private static final String TABLE_CACHE_FILE_CONTENT_TYPE_INFO = "CacheFileContentTypeInfo";

	private static final String COLUMN_ID = "_id";
	private static final String COLUMN_FILE_NAME = "file_name";
	private static final String COLUMN_FILE_SIZE = "file_size";
	private static final String COLUMN_UPDATE_TIME = "update_time";
	/**
	 * Declared as text because the ids travel as Strings (CacheFileInfo.mId); it holds the decimal
	 * form of the file row's _id.
	 */
	private static final String COLUMN_CACHE_FILE_ID = "cache_file_id";
	private static final String COLUMN_BEGIN_ADDR = "begin_addr";
	private static final String COLUMN_END_ADDR = "end_addr";
	private static final String COLUMN_CONTENT_TYPE = "content_type";

	public CacheFileDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The unique file name allows at most one row per cache file, which the update-then-insert
		// in updateCacheFileInfo depends on.
		db.execSQL("CREATE TABLE if not exists " + TABLE_CACHE_FILE_INFO + " ("
				+ COLUMN_ID + " INTEGER primary key autoincrement, "
				+ COLUMN_FILE_NAME + " text not null unique, "
				+ COLUMN_FILE_SIZE + " INTEGER, "
				+ COLUMN_UPDATE_TIME + " DATETIME)");
		// No foreign key links this table to the file table, so deleting a file row leaves its
		// ranges in place until deleteCacheFileSectionsInfo runs for the same id.
		db.execSQL("CREATE TABLE if not exists " + TABLE_CACHE_FILE_SECTIONS_INFO + " ("
				+ COLUMN_ID + " INTEGER primary key autoincrement, "
				+ COLUMN_CACHE_FILE_ID + " text not null, "
				+ COLUMN_BEGIN_ADDR + " INTEGER, "
				+ COLUMN_END_ADDR + " INTEGER)");
		// The unique file name is what lets CONFLICT_REPLACE in updateCacheFileContentTypeInfo
		// swap the old row out.
		db.execSQL("CREATE TABLE if not exists " + TABLE_CACHE_FILE_CONTENT_TYPE_INFO + " ("
				+ COLUMN_ID + " INTEGER primary key autoincrement, "
				+ COLUMN_FILE_NAME + " text not null unique, "
				+ COLUMN_CONTENT_TYPE + " text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The tables only hold cache state: start again with empty ones.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CACHE_FILE_INFO);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CACHE_FILE_SECTIONS_INFO);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CACHE_FILE_CONTENT_TYPE_INFO);
		// Recreates all three tables empty after they have been dropped.
		onCreate(db);
	}

	/**
	 * Returns null when the file has no row or the query fails.
	 */
	public CacheFileInfo queryCacheFileInfo(SQLiteDatabase db, String fileName) {
		CacheFileInfo info = null;
		Cursor cursor = null;
		try {
			cursor = db.query(TABLE_CACHE_FILE_INFO, null, COLUMN_FILE_NAME + "=?", new String[]{fileName}, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				info = new CacheFileInfo();
				// The integer key is turned into text so it can be compared with the text
				// cache_file_id column of the range table.
				info.mId = String.valueOf(cursor.getLong(cursor.getColumnIndex(COLUMN_ID)));
				info.setFileName(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_NAME)));
				info.setFileSize(cursor.getLong(cursor.getColumnIndex(COLUMN_FILE_SIZE)));
				info.mUpdateTime = cursor.getString(cursor.getColumnIndex(COLUMN_UPDATE_TIME));
			}
		} catch (Exception e) {
			DebugLog.log(e);
		} finally {
			if (cursor != null) cursor.close();
		}
		return info;
	}

	/**
	 * Stores the file's row (by file name) with the current time, and gives info the row id.
	 */
	public void updateCacheFileInfo(SQLiteDatabase db, CacheFileInfo info) {
		if (info == null) {
			return;
		}
		try {
			// Local time to the second, in the same text form the DATETIME column returns to
			// queryCacheFileInfo.
			info.mUpdateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			ContentValues values = new ContentValues();
			values.put(COLUMN_FILE_NAME, info.getFileName());
			values.put(COLUMN_FILE_SIZE, info.getFileSize());
			values.put(COLUMN_UPDATE_TIME, info.mUpdateTime);
			// Tries an update by name first; zero rows changed means no row exists yet, so it
			// inserts one instead.
			int rows = db.update(TABLE_CACHE_FILE_INFO, values, COLUMN_FILE_NAME + "=?", new String[]{info.getFileName()});
			if (rows == 0) {
				long id = db.insert(TABLE_CACHE_FILE_INFO, null, values);
				// insert returns -1 on failure, and mId then keeps whatever it held before.
				if (id != -1) {
					info.mId = String.valueOf(id);
				}
			} else if (info.mId == null) {
				CacheFileInfo stored = queryCacheFileInfo(db, info.getFileName());
				if (stored != null) {
					info.mId = stored.mId;
				}
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}
	}

	public void deleteCacheFileInfo(SQLiteDatabase db, String id) {
		try {
			// Removes only the file row, not its ranges or content type; a null id becomes the
			// text "null" and deletes nothing.
			db.delete(TABLE_CACHE_FILE_INFO, COLUMN_ID + "=?", new String[]{String.valueOf(id)});
		} catch (Exception e) {
			DebugLog.log(e);
		}
	}

	/**
	 * The ranges of one cache file, lowest first. Returns null if the query fails.
	 */
	public List<CacheFileSectionsInfo> queryCacheFileSectionsInfo(SQLiteDatabase db, String id) {
		List<CacheFileSectionsInfo> list = null;
		Cursor cursor = null;
		try {
			// Sorting by begin address gives callers the ranges in file order, for example (0,99)
			// before (500,899).
			cursor = db.query(TABLE_CACHE_FILE_SECTIONS_INFO, null, COLUMN_CACHE_FILE_ID + "=?", new String[]{String.valueOf(id)},
					null, null, COLUMN_BEGIN_ADDR + " ASC");
			// The list is created only after the query succeeds, so an empty list means no ranges
			// while null means the query failed.
			list = new ArrayList<CacheFileSectionsInfo>();
			if (cursor != null && cursor.moveToFirst()) {
				do {
					list.add(new CacheFileSectionsInfo(cursor.getLong(cursor.getColumnIndex(COLUMN_BEGIN_ADDR)),
							cursor.getLong(cursor.getColumnIndex(COLUMN_END_ADDR))));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			DebugLog.log(e);
			list = null;
		} finally {
			if (cursor != null) cursor.close();
		}
		return list;
	}

	/**
	 * Replaces all ranges of the cache file with the given list.
	 */
	public void updateCacheFileSectionsInfo(SQLiteDatabase db, String id, List<CacheFileSectionsInfo> sections) {
		if (id == null || sections == null) {
			return;
		}
		// The delete and the inserts commit together; an exception before setTransactionSuccessful
		// rolls them back and keeps the old ranges.
		db.beginTransaction();
		try {
			// Clearing first makes the list a full replacement, so a range the caller merged away
			// does not stay behind.
			db.delete(TABLE_CACHE_FILE_SECTIONS_INFO, COLUMN_CACHE_FILE_ID + "=?", new String[]{id});
			for (CacheFileSectionsInfo section : sections) {
				ContentValues values = new ContentValues();
				values.put(COLUMN_CACHE_FILE_ID, id);
				values.put(COLUMN_BEGIN_ADDR, section.getBeginAddr());
				values.put(COLUMN_END_ADDR, section.getEndAddr());
				db.insert(TABLE_CACHE_FILE_SECTIONS_INFO, null, values);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			DebugLog.log(e);
		} finally {
			db.endTransaction();
		}
	}

	public void deleteCacheFileSectionsInfo(SQLiteDatabase db, String id) {
		try {
			db.delete(TABLE_CACHE_FILE_SECTIONS_INFO, COLUMN_CACHE_FILE_ID + "=?", new String[]{String.valueOf(id)});
		} catch (Exception e) {
			DebugLog.log(e);
		}
	}

	/**
	 * Returns null when the file has no row or the query fails.
	 */
	public CacheFileContentTypeInfo queryCacheFileContentTypeInfo(SQLiteDatabase db, String fileName) {
		CacheFileContentTypeInfo info = null;
		Cursor cursor = null;
		try {
			cursor = db.query(TABLE_CACHE_FILE_CONTENT_TYPE_INFO, null, COLUMN_FILE_NAME + "=?", new String[]{fileName}, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				info = new CacheFileContentTypeInfo();
				info.setFileName(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_NAME)));
				info.setFileContentType(cursor.getString(cursor.getColumnIndex(COLUMN_CONTENT_TYPE)));
			}
		} catch (Exception e) {
			DebugLog.log(e);
		} finally {
			if (cursor != null) cursor.close();
		}
		return info;
	}

	/**
	 * Stores the content type of the file, replacing the one kept before.
	 */
	public void updateCacheFileContentTypeInfo(SQLiteDatabase db, CacheFileContentTypeInfo info) {
		if (info == null) {
			return;
		}
		try {
			ContentValues values = new ContentValues();
			values.put(COLUMN_FILE_NAME, info.getFileName());
			values.put(COLUMN_CONTENT_TYPE, info.getFileContentType());
			// On a clash with an existing file name, REPLACE deletes the old row and inserts a new
			// one, so that row's _id changes.
			db.insertWithOnConflict(TABLE_CACHE_FILE_CONTENT_TYPE_INFO, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (Exception e) {
			DebugLog.log(e);
		}
	}
}
