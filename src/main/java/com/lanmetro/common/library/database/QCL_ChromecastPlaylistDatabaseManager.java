/*
 * Stores a Chromecast playlist as rows of text metadata in one SQLite table, in the database whose
 * name and version come from the base class's defaults. Rows are reached either by _id or by their
 * zero-based position in a full-table query with no ORDER BY, and delete(int[]) turns positions
 * into _ids through query(int). Each write method opens the writable database and closes it before
 * returning.
 */
package com.lanmetro.common.library.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.Arrays;

@SuppressWarnings("unused")
public class QCL_ChromecastPlaylistDatabaseManager extends QCL_SQLiteDatabaseManager{
    public QCL_ChromecastPlaylistDatabaseManager(Context context) {
        super(context, QCL_SQLiteDatabaseManager.getDefaultDatabaseName(context), null, QCL_SQLiteDatabaseManager.getDefaultDatabaseVersion(context));
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        synchronized (mDatabaseLock) {
            String sql = "CREATE TABLE if not exists chromecast_playlist_table (_id INTEGER primary key autoincrement, key_subtitle text, key_title text, key_studio text, key_file_url text, key_unique_id text, key_app_package_name text, key_image_url text, key_big_image_url text, key_mime_type text, key_uuid text, key_cuid text, key_mac0 text, key_username text, key_android_device_id text, key_custom_data text );";
            sqLiteDatabase.execSQL(sql);

        }
    }

    @Override
    public void onOpen(SQLiteDatabase sqLiteDatabase) {
        synchronized (mDatabaseLock) {
            // Also run on every open, because onCreate runs only when the database file is new;
            // "if not exists" makes this a no-op when the table is already there.
            String sql = "CREATE TABLE if not exists chromecast_playlist_table (_id INTEGER primary key autoincrement, key_subtitle text, key_title text, key_studio text, key_file_url text, key_unique_id text, key_app_package_name text, key_image_url text, key_big_image_url text, key_mime_type text, key_uuid text, key_cuid text, key_mac0 text, key_username text, key_android_device_id text, key_custom_data text );";
            sqLiteDatabase.execSQL(sql);
        }
    }

    public Cursor query() {
        return getReadableDatabase().query("chromecast_playlist_table", null, null, null, null, null, null);
    }
    // Returns only the row at the given position
    public Cursor query(int index){
        // The limit "index,1" means offset then count: index 3 skips three rows and returns the
        // fourth. An index at or past the row count gives an empty cursor.
        return getReadableDatabase().query("chromecast_playlist_table", null, null, null, null, null, null, String.valueOf(index) + ",1");
    }
    public void delete(int[] ids){
        SQLiteDatabase db = getWritableDatabase();
        // Sorts the caller's array in place. Example: {2, 0} becomes {0, 2}, so position 2 is
        // deleted before position 0; deleting 0 first would move the old row 2 to position 1.
        Arrays.sort(ids);
        // Delete from the highest position down so earlier positions stay valid
        for (int i = ids.length - 1; i >= 0; i--) {
            Cursor cursor = query(ids[i]);
            if(cursor != null && cursor.moveToFirst()){
                db.delete("chromecast_playlist_table", "_id=?", new String[]{cursor.getString(cursor.getColumnIndex("_id"))});
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        db.close();
    }
    public void deleteAll(){
        SQLiteDatabase db = getWritableDatabase();
        db.delete("chromecast_playlist_table", null, null);
        // Clearing the table's SQLITE_SEQUENCE entry resets AUTOINCREMENT, so the next row gets
        // _id 1 again.
        db.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'chromecast_playlist_table'");
        db.close();
    }

    public void insert(ContentValues contentValues) {
        SQLiteDatabase db = getWritableDatabase();
        db.insert("chromecast_playlist_table", null, contentValues);
        db.close();
    }
    public void insert(ArrayList<ContentValues> list) {
        SQLiteDatabase db = getWritableDatabase();
        // If an exception is thrown, setTransactionSuccessful is skipped and endTransaction rolls
        // back every insert from this call. A row that insert only rejects returns -1 without
        // throwing, so the other rows still commit.
        db.beginTransaction();
        try{
            for (ContentValues contentValues: list) {
                db.insert("chromecast_playlist_table", null, contentValues);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            DebugLog.log(e);
        } finally {
            db.endTransaction();
            db.close();
        }
    }
    /**
     * Loads the full-table cursor just to count it; a null cursor or a thrown query gives 0.
     */
    public int getCount() {
        Cursor c = null;
        int result = 0;
        try {
            c = query();
            if (c != null) {
                result = c.getCount();
            }
        } catch (Exception e) {
            DebugLog.log(e);
        } finally {
            if(c != null) {
                c.close();
            }
        }
        return result;
    }
}
