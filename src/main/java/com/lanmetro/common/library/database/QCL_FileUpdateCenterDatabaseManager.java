package com.lanmetro.common.library.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

/**
 * The file update centre log: one row per file change that a sync or transfer made, newest
 * complete_time first. Writes close the database before returning; a returned cursor is the
 * caller's to close.
 */
public class QCL_FileUpdateCenterDatabaseManager extends QCL_SQLiteDatabaseManager {

    public static final String TABLENAME_FILE_UPDATE_CENTER = "FileUpdateCenterTable";

    public static final String CREATE_TABLE_SQL = "CREATE TABLE if not exists " + TABLENAME_FILE_UPDATE_CENTER + " ("
            + "_id INTEGER primary key autoincrement, "
            + "server_unique_id text not null, "
            + "server_name text, "
            + "file_name text, "
            + "extension text, "
            + "file_size text, "
            + "from_path text, "
            + "to_path text, "
            + "display_path text, "
            + "task_todo INTEGER, "
            + "action_type INTEGER, "
            + "action_display INTEGER, "
            + "content_type text, "
            + "complete_time DATETIME, "
            + "update_at INTEGER, "
            + "nas_uid text, "
            + "NasUserUid text, "
            + "folder_sync_type INTEGER default 0"
            + ");";

    public QCL_FileUpdateCenterDatabaseManager(Context context) {
        super(context, getDefaultDatabaseName(context), null, getDefaultDatabaseVersion(context));
    }

    public void insert(ContentValues values) {
        SQLiteDatabase db = getWritableDatabase();
        synchronized (mDatabaseLock) {
            try {
                db.insert(TABLENAME_FILE_UPDATE_CENTER, null, values);
            } catch (Exception e) {
                DebugLog.log(e);
            } finally {
                close();
            }
        }
    }

    public void deleteByServerUniqueId(String serverUniqueId) {
        SQLiteDatabase db = getWritableDatabase();
        synchronized (mDatabaseLock) {
            try {
                db.delete(TABLENAME_FILE_UPDATE_CENTER, "server_unique_id=?", new String[]{serverUniqueId});
            } catch (Exception e) {
                DebugLog.log(e);
            } finally {
                close();
            }
        }
    }

    /**
     * One page of the server's log, newest first: rows startItemIdx up to (not including)
     * needItems. queryRoot keeps the rows at or below that NAS folder ("" or null: all folders),
     * actions keeps the rows whose task_todo is one of them (null: all), searchKey keeps the file
     * names containing it ("" or null: all). outTotalCount[0] gets the number of rows the filters
     * match over all pages. Returns null if the query fails.
     */
    public Cursor query(String serverUniqueId, long startItemIdx, long needItems, String queryRoot, int[] actions, String searchKey, int[] outTotalCount) {
        StringBuilder selection = new StringBuilder("server_unique_id=?");
        ArrayList<String> args = new ArrayList<String>();
        args.add(serverUniqueId);
        if (queryRoot != null && !queryRoot.isEmpty()) {
            String root = queryRoot.endsWith("/") ? queryRoot.substring(0, queryRoot.length() - 1) : queryRoot;
            selection.append(" and (from_path=? or substr(from_path, 1, ?)=?)");
            args.add(root);
            args.add(String.valueOf(root.length() + 1));
            args.add(root + "/");
        }
        if (actions != null && actions.length > 0) {
            selection.append(" and task_todo in (");
            for (int i = 0; i < actions.length; i++) {
                selection.append(i == 0 ? "?" : ",?");
                args.add(String.valueOf(actions[i]));
            }
            selection.append(")");
        }
        if (searchKey != null && !searchKey.isEmpty()) {
            selection.append(" and instr(lower(file_name), lower(?)) > 0");
            args.add(searchKey);
        }
        String[] selectionArgs = args.toArray(new String[args.size()]);

        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            if (outTotalCount != null && outTotalCount.length > 0) {
                Cursor countCursor = db.rawQuery("select count(_id) from " + TABLENAME_FILE_UPDATE_CENTER + " where " + selection, selectionArgs);
                try {
                    outTotalCount[0] = countCursor.moveToFirst() ? countCursor.getInt(0) : 0;
                } finally {
                    countCursor.close();
                }
            }
            long count = Math.max(needItems - startItemIdx, 0);
            cursor = db.query(TABLENAME_FILE_UPDATE_CENTER, null, selection.toString(), selectionArgs, null, null,
                    "complete_time DESC, _id DESC", startItemIdx + "," + count);
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return cursor;
    }
}
