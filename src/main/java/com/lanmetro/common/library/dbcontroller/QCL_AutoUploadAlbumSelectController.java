/*
 * Keeps the device albums picked for auto upload in a small SQLite table, with one database file
 * for each type number passed to the constructor. Each public method builds a fresh helper through
 * openDatabaseManager and makes sure the table exists through openDatabase. It then runs one
 * query, insert or delete and closes the helper in finally, so no connection is held between
 * calls. Failures are only logged: a read then gives an empty or partial list, and a change is
 * simply not made.
 */
package com.lanmetro.common.library.dbcontroller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanmetro.common.library.database.QCL_AutoUploadAlbumSelectDatabase;
import com.lanmetro.common.library.database.QCL_SQLiteOpenHelperManager;
import com.lanmetro.common.library.database.data.QCL_DeviceAlbumItem;
import com.lanmetro.debugtools.DebugLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The device albums chosen for auto upload. Each kind of target (the number given to the
 * constructor, e.g. a NAS or a travel device) keeps its choice in a database file of its own.
 */
public class QCL_AutoUploadAlbumSelectController {

    /**
     * The type is appended to this prefix, so type 2 uses the file autoupload_album_db_2 and each
     * type's choices stay apart.
     */
    private static final String DATABASENAME_PREFIX = "autoupload_album_db_";
    private static final int DATABASEVERSION = 1;

    private Context mContext = null;
    private int mType = 0;

    /**
     * The type fixes which database file every later call on this instance touches.
     */
    public QCL_AutoUploadAlbumSelectController(Context context, int type) {
        mContext = context;
        mType = type;
    }

    private QCL_SQLiteOpenHelperManager openDatabaseManager() {
        return new QCL_SQLiteOpenHelperManager(mContext, DATABASENAME_PREFIX + mType, null, DATABASEVERSION);
    }

    private SQLiteDatabase openDatabase(QCL_SQLiteOpenHelperManager manager) {
        SQLiteDatabase db = manager.getWritableDatabase();
        // Runs the table's create statement each time a database is opened, before any query or
        // change, so the table is there even in a new file.
        db.execSQL(QCL_AutoUploadAlbumSelectDatabase.CREATE_TABLE_SQL);
        return db;
    }

    public ArrayList<QCL_DeviceAlbumItem> getAlbumItemListFromDB() {
        ArrayList<QCL_DeviceAlbumItem> albumItemList = new ArrayList<QCL_DeviceAlbumItem>();
        QCL_SQLiteOpenHelperManager manager = openDatabaseManager();
        Cursor cursor = null;
        try {
            // Sorts ascending on the time-used text. newAlbumItemToDB writes it year first and
            // zero-padded, so text order matches time order and the oldest choice comes first.
            cursor = openDatabase(manager).query(QCL_AutoUploadAlbumSelectDatabase.TABLENAME_AUTOUPLOAD_ALBUM, null, null, null, null, null,
                    QCL_AutoUploadAlbumSelectDatabase.COLUMNNAME_TIMEUSED + " ASC");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    QCL_DeviceAlbumItem albumItem = new QCL_DeviceAlbumItem();
                    albumItem.setAlbumName(cursor.getString(cursor.getColumnIndex(QCL_AutoUploadAlbumSelectDatabase.COLUMNNAME_SERVER_DISPLAYNAME)));
                    albumItem.setBucketId(cursor.getString(cursor.getColumnIndex(QCL_AutoUploadAlbumSelectDatabase.COLUMNNAME_SERVER_BUCKETID)));
                    albumItem.setAlbumId(cursor.getString(cursor.getColumnIndex(QCL_AutoUploadAlbumSelectDatabase.COLUMNNAME_SERVER_ALBUMID)));
                    // Every stored row is a chosen album, so each item read back is marked
                    // selected.
                    albumItem.setSelect(true);
                    albumItemList.add(albumItem);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            DebugLog.log(e);
        } finally {
            // The cursor is closed before the helper, and both are released even when the query
            // throws.
            if (cursor != null) cursor.close();
            manager.close();
        }
        return albumItemList;
    }

    public void newAlbumItemToDB(QCL_DeviceAlbumItem albumItem) {
        if (albumItem == null) {
            return;
        }
        QCL_SQLiteOpenHelperManager manager = openDatabaseManager();
        try {
            ContentValues values = new ContentValues();
            // Stamps the row with the local time of insertion, which getAlbumItemListFromDB sorts
            // by.
            values.put(QCL_AutoUploadAlbumSelectDatabase.COLUMNNAME_TIMEUSED, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            // A null album name is stored as empty text, while the bucket and album ids go in as
            // they are.
            values.put(QCL_AutoUploadAlbumSelectDatabase.COLUMNNAME_SERVER_DISPLAYNAME, albumItem.getAlbumName() != null ? albumItem.getAlbumName() : "");
            values.put(QCL_AutoUploadAlbumSelectDatabase.COLUMNNAME_SERVER_BUCKETID, albumItem.getBucketId());
            values.put(QCL_AutoUploadAlbumSelectDatabase.COLUMNNAME_SERVER_ALBUMID, albumItem.getAlbumId());
            // There is no check for an existing row, so adding the same album twice stores two
            // rows.
            openDatabase(manager).insert(QCL_AutoUploadAlbumSelectDatabase.TABLENAME_AUTOUPLOAD_ALBUM, null, values);
        } catch (Exception e) {
            DebugLog.log(e);
        } finally {
            manager.close();
        }
    }

    public void deleteAlbumItemFromDB(String bucketId) {
        QCL_SQLiteOpenHelperManager manager = openDatabaseManager();
        try {
            // Removes every row with this bucket id, so repeated rows for one album all go
            // together.
            openDatabase(manager).delete(QCL_AutoUploadAlbumSelectDatabase.TABLENAME_AUTOUPLOAD_ALBUM,
                    QCL_AutoUploadAlbumSelectDatabase.COLUMNNAME_SERVER_BUCKETID + "=?", new String[]{bucketId});
        } catch (Exception e) {
            DebugLog.log(e);
        } finally {
            manager.close();
        }
    }

    public void deleteAllAlbumItemFromDB() {
        QCL_SQLiteOpenHelperManager manager = openDatabaseManager();
        try {
            // With no where clause, this empties the whole table for this type; the database file
            // itself remains.
            openDatabase(manager).delete(QCL_AutoUploadAlbumSelectDatabase.TABLENAME_AUTOUPLOAD_ALBUM, null, null);
        } catch (Exception e) {
            DebugLog.log(e);
        } finally {
            manager.close();
        }
    }
}
