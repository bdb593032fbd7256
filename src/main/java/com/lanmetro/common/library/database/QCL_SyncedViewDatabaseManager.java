/*
 * Opens the synced_view_db database and performs all reads and writes on the synced-view table
 * that QCL_SyncedViewDatabase defines. Most methods hold the inherited mDatabaseLock while they
 * use the database and call close() on the helper in a finally block, so each call opens and
 * releases its own connection. Methods that return a Cursor or an existence check hand the work to
 * base-class helpers, passing a new QCL_SyncedViewDatabase for its table and column names. Rows
 * are selected by the NAS uid and NAS user uid pair, combined as needed with server unique id,
 * paths, file name or the folder_sync_type ordinal. Caught failures become a return of 0, -1 or
 * false, or are dropped by void methods.
 */
package com.lanmetro.common.library.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanmetro.common.library.database.base.QCL_QsyncBaseDatabase;
import com.lanmetro.common.library.util.QCL_HelperUtil;

public class QCL_SyncedViewDatabaseManager extends QCL_QsyncBaseDatabase {

    public QCL_SyncedViewDatabaseManager(Context context) {
        // Passes the database file name and schema version 4 to the base class.
        super(context, "synced_view_db", null, 4);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        synchronized (mDatabaseLock) {
            // Builds the table when the database file is first created.
            db.execSQL(QCL_SyncedViewDatabase.CREATE_TABLE_SQL);
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db)
    {
        synchronized (mDatabaseLock)
        {
            // Runs the same CREATE every time the database opens, so the table exists even if an
            // earlier drop was not followed by a recreate.
            db.execSQL(QCL_SyncedViewDatabase.CREATE_TABLE_SQL);
        }
    }

    /**
     * Deletes the rows that match all five identifiers exactly and returns how many were removed,
     * or 0 if the delete throws. Arguments are bound as strings, so a null argument makes the bind
     * fail and ends in the 0 path rather than matching NULL columns.
     */
    public int delete(String serverUniqueId , String nasuid , String nasuserid , String fromPath , String fileName){
        int  ret = 0;
        synchronized (mDatabaseLock)
        {
            SQLiteDatabase db = getWritableDatabase();
            try
            {
                ret = db.delete(QCL_SyncedViewDatabase.TABLENAME_SYNCED_VIEW_TABLE ,
                        String.format("%s =? and %s =? and %s =? and %s =? and %s =?" ,
                                QCL_SyncedViewDatabase.COLUMNNAME_SERVER_UNIQUEID,
                                QCL_SyncedViewDatabase.COLUMNNAME_NASUID,
                                QCL_SyncedViewDatabase.COLUMNNAME_NAS_USER_ID,
                                QCL_SyncedViewDatabase.COLUMNNAME_FROM_PATH,
                                QCL_SyncedViewDatabase.COLUMNNAME_FILE_NAME ) ,
                        new String[]{
                                serverUniqueId ,
                                nasuid ,
                                nasuserid ,
                                fromPath,
                                fileName
                        }
                );
            } catch (Exception e)
            {
                e.printStackTrace();
            } finally {
                this.close();
            }
        }
        return ret;
    }

    public int deleteByLocalPath(boolean isRelativePath, String nasuid, String nasuserid, String toPath, String fileName) {
        // delete by Nas Uid, User Uid and To Path. Delete database record only.

        int ret = 0;
        // Returns the number of rows deleted, or 0 on an exception. In the folder branch a null
        // toPath throws in the escaping step, which also ends in 0.
        SQLiteDatabase db = getWritableDatabase();

        synchronized (mDatabaseLock) {
            try {
                // In the folder branch fileName is ignored and to_path is matched as a LIKE
                // prefix. Example: toPath "/a/b" deletes rows under "/a/b/c" and also "/a/bc". A %
                // or _ inside toPath is escaped and matched as itself, and SQLite's LIKE ignores
                // ASCII case.
                if (isRelativePath) { //is folder
                    ret = db.delete(QCL_SyncedViewDatabase.TABLENAME_SYNCED_VIEW_TABLE,
                            String.format("%s=? and %s=? and %s like ? escape '\\'",
                                    QCL_SyncedViewDatabase.COLUMNNAME_NASUID,
                                    QCL_SyncedViewDatabase.COLUMNNAME_NAS_USER_ID,
                                    QCL_SyncedViewDatabase.COLUMNNAME_TO_PATH),
                    new String[] {
                            nasuid,
                            nasuserid,
                            toPath.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%"
                        }
                    );
                } else { //is file
                    // The file branch requires exact equality on to_path and file_name in addition
                    // to both NAS identifiers.
                    ret = db.delete(QCL_SyncedViewDatabase.TABLENAME_SYNCED_VIEW_TABLE,
                            String.format("%s=? and %s=? and %s=? and %s=?",
                                    QCL_SyncedViewDatabase.COLUMNNAME_NASUID,
                                    QCL_SyncedViewDatabase.COLUMNNAME_NAS_USER_ID,
                                    QCL_SyncedViewDatabase.COLUMNNAME_TO_PATH,
                                    QCL_SyncedViewDatabase.COLUMNNAME_FILE_NAME),
                    new String[] {
                            nasuid,
                            nasuserid,
                            toPath,
                            fileName
                        }
                    );
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            } finally {
                this.close();
            }
        }

        return ret;
    }

    public void delete(String nasuid , String nasuserid){
        // Treats an empty string as "any" for one side. ("N1", "") deletes every row with nas_uid
        // N1, and ("", "U1") deletes every row for that user uid. Two empty strings match no
        // branch and delete nothing. Only the both-null case returns early: if exactly one
        // argument is null, an equals call throws, the exception is caught, and nothing is
        // deleted.
        if(nasuid == null && nasuserid == null) return ;
        SQLiteDatabase db = getWritableDatabase();
        synchronized (mDatabaseLock)
        {
            try
            {
                if(!nasuid.equals("") && !nasuserid.equals("")){
                    String where = QCL_SyncedViewDatabase.COLUMNNAME_NASUID + "=? and " + QCL_SyncedViewDatabase.COLUMNNAME_NAS_USER_ID + "=?";
                    db.delete(QCL_SyncedViewDatabase.TABLENAME_SYNCED_VIEW_TABLE , where , new String[]{nasuid , nasuserid});
                }else if(!nasuid.equals("") && nasuserid.equals("")){
                    String where = QCL_SyncedViewDatabase.COLUMNNAME_NASUID + "=?";
                    db.delete(QCL_SyncedViewDatabase.TABLENAME_SYNCED_VIEW_TABLE , where , new String[]{nasuid});
                }else if (nasuid.equals("") && !nasuserid.equals("")){
                    String where = QCL_SyncedViewDatabase.COLUMNNAME_NAS_USER_ID + "=?";
                    db.delete(QCL_SyncedViewDatabase.TABLENAME_SYNCED_VIEW_TABLE , where , new String[]{nasuserid});
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            } finally {
                this.close();
            }
        }
    }

    public void deleteAll(){
        SQLiteDatabase db = getWritableDatabase();
        synchronized (mDatabaseLock)
        {
            try
            {
                // Empties the table but keeps its schema.
                db.delete(QCL_SyncedViewDatabase.TABLENAME_SYNCED_VIEW_TABLE , null , null);
            } catch (Exception e)
            {
                e.printStackTrace();
            } finally {
                this.close();
            }
        }
    }

    public void insert(ContentValues cv){
        SQLiteDatabase db = getWritableDatabase();
        synchronized (mDatabaseLock)
        {
            try
            {
                // CONFLICT_REPLACE matters only when cv collides on a unique column, and _id is
                // the only one. A cv without an existing _id therefore adds a row instead of
                // replacing one. reOrganizeTable removes duplicates of the same file afterwards.
                db.insertWithOnConflict(QCL_SyncedViewDatabase.TABLENAME_SYNCED_VIEW_TABLE , null , cv , SQLiteDatabase.CONFLICT_REPLACE);
            } catch (Exception e)
            {
                e.printStackTrace();
            } finally {
                this.close();
            }
        }
    }

    public void update(ContentValues cv , String nasuid , String nasuserid , boolean isSuccess){
        // Applies cv to every row of the NAS/user pair and discards the count of affected rows.
        // Both values are bound as strings, so both must be non-null, although only the both-null
        // case returns early. When isSuccess is true, the value of
        // QCL_HelperUtil.getUTCDateTimeNow() is written as complete_time into the caller's own cv,
        // which still holds it afterwards.
        if(nasuid == null && nasuserid == null) return ;
        if(isSuccess){
            cv.put(QCL_SyncedViewDatabase.COLUMNNAME_COMPLETE_TIME , QCL_HelperUtil.getUTCDateTimeNow());
        }
        String where = QCL_SyncedViewDatabase.COLUMNNAME_NASUID + "=? and " + QCL_SyncedViewDatabase.COLUMNNAME_NAS_USER_ID + "=?";
        String[] whereArgs = new String[]{nasuid , nasuserid};
        SQLiteDatabase db = getWritableDatabase();
        synchronized (mDatabaseLock)
        {
            try
            {
                db.updateWithOnConflict(QCL_SyncedViewDatabase.TABLENAME_SYNCED_VIEW_TABLE , cv , where , whereArgs , SQLiteDatabase.CONFLICT_REPLACE);
            } catch (Exception e)
            {
                e.printStackTrace();
            } finally {
                this.close();
            }
        }
    }

    /**
     * Narrows the update to one file. whereArgs follow the order of the where clause (nas_uid,
     * user uid, file_name, from_path), so fileLocalPath is compared with from_path, not to_path.
     * Returns the number of rows changed, or 0 on an exception. isSuccess stamps complete_time
     * into cv as the other overload does.
     */
    public int update(ContentValues cv , String nasuid , String nasuserid , String fileLocalPath , String fileName , boolean isSuccess){
        int ret = 0;
        if(isSuccess){
            cv.put(QCL_SyncedViewDatabase.COLUMNNAME_COMPLETE_TIME , QCL_HelperUtil.getUTCDateTimeNow());
        }
        String where = QCL_SyncedViewDatabase.COLUMNNAME_NASUID + "=? and " + QCL_SyncedViewDatabase.COLUMNNAME_NAS_USER_ID + "=? and "
                + QCL_SyncedViewDatabase.COLUMNNAME_FILE_NAME + "=? and " + QCL_SyncedViewDatabase.COLUMNNAME_FROM_PATH + "=?";
        String[] whereArgs = new String[]{nasuid , nasuserid  ,fileName ,fileLocalPath};
        SQLiteDatabase db = getWritableDatabase();
        synchronized (mDatabaseLock)
        {
            try
            {
                ret = db.updateWithOnConflict(QCL_SyncedViewDatabase.TABLENAME_SYNCED_VIEW_TABLE , cv , where , whereArgs , SQLiteDatabase.CONFLICT_REPLACE);
            } catch (Exception e)
            {
                e.printStackTrace();
            } finally {
                this.close();
            }
        }
        return  ret;
    }

    public Cursor queryAll(){
        // Unlike most methods here, this one does not take mDatabaseLock itself.
        return basequeryAll(new QCL_SyncedViewDatabase());
    }
    /**
     * Counts the rows for a NAS/user pair, or the whole table when both values are null. Returns
     * -1 when the query throws, for example when only one value is null and the bind fails, and 0
     * when nothing matches. The ORDER BY has no effect on the count.
     */
    public int getCount(String nasuid , String nasuserid){
        int count = -1;
        Cursor cursor = null;
        synchronized (mDatabaseLock) {
        SQLiteDatabase db = getReadableDatabase();
        try{
            if(nasuid == null && nasuserid == null)
                cursor = db.query(QCL_SyncedViewDatabase.TABLENAME_SYNCED_VIEW_TABLE , null , null , null , null , null ,
                    QCL_SyncedViewDatabase.COLUMNNAME_FILE_NAME + " ASC");
            else
                cursor = db.query(QCL_SyncedViewDatabase.TABLENAME_SYNCED_VIEW_TABLE , null , QCL_SyncedViewDatabase.COLUMNNAME_NASUID + "=? and "
                    + QCL_SyncedViewDatabase.COLUMNNAME_NAS_USER_ID + "=?" , new String[]{nasuid , nasuserid} , null , null ,
                    QCL_SyncedViewDatabase.COLUMNNAME_FILE_NAME + " ASC");

            if(cursor !=null) {
                count = cursor.getCount();
            }

        }catch (Exception e)
        {
            e.printStackTrace();
        }finally
        {
            if(cursor !=null) {
                cursor.close();
                cursor = null;
            }
            this.close();
        }
        }
        return count;
    }

    public Cursor query(String nasUid , String nasUserId , String order , String close){
        synchronized (mDatabaseLock){
            // The base helper runs while mDatabaseLock is held, but the caller reads the returned
            // Cursor after the lock is released.
            return basequery(new QCL_SyncedViewDatabase() , nasUid , nasUserId , order , close);
        }
    }
    public boolean queryFileExist(String serverUniqueId , String fileName , String fromPathName , String nasuid , String nasuserid ) {
        // Checks existence through the base helper without taking mDatabaseLock here.
        return basequeryFileExist(new QCL_SyncedViewDatabase() ,  serverUniqueId ,fileName, fromPathName ,nasuid ,  nasuserid );
    }

    public boolean deleteByServerUniqueId(String serverUniqueId){
        synchronized (mDatabaseLock){
            return baseDeleteByServerUnqiueId(new QCL_SyncedViewDatabase() ,  serverUniqueId);
        }
    }

    /**
     * Deletes the rows whose folder_sync_type equals the ordinal of SyncType.FOLDER_SYNC. The
     * column stores ordinals, so reordering that enum changes which rows this removes. Rows
     * written without the column hold the default 0 and match whichever constant is declared
     * first.
     */
    public void deleteAllFolderSync(){
        SQLiteDatabase db = getWritableDatabase();
        synchronized (mDatabaseLock)
        {
            try
            {
                String where = QCL_SyncedViewDatabase.COLUMNNAME_FOLDER_SYNC + "=?";

                String[] whereArgs = new String[]{String.valueOf(QCL_OfflineFileInfoDatabaseManager.SyncType.FOLDER_SYNC.ordinal())};

                db.delete(QCL_SyncedViewDatabase.TABLENAME_SYNCED_VIEW_TABLE, where, whereArgs);
            } catch (Exception e)
            {
                e.printStackTrace();
            } finally {
                this.close();
            }
        }
    }

    //for folderSync
    public int renameDirectory(String serverUniqueId, String fromPathID, String oldFromPath, String newFromPath, String oldToPath, String newToPath, QCL_OfflineFileInfoDatabaseManager.SyncType syncType) {
        // Rewrites the paths of matching rows of one server and sync type after a directory
        // rename, and returns the total number of rows updated.
        int rename_count = 0;
        String newFromPathValue = null;
        String newToPathValue = null;
        String search_string = "";

        Cursor cursor = null;

        SQLiteDatabase db = getWritableDatabase();

        synchronized (mDatabaseLock) {
            try {
                // The pattern wraps oldToPath in % on both sides and is not escaped. It therefore
                // matches a to_path that contains oldToPath at any position, and a % or _ inside
                // the path acts as a wildcard.
                search_string = "%" + oldToPath + "%";
                cursor = db.query(QCL_SyncedViewDatabase.TABLENAME_SYNCED_VIEW_TABLE, null,
                        QCL_SyncedViewDatabase.COLUMNNAME_SERVER_UNIQUEID + "=?"
                                + " and " + QCL_SyncedViewDatabase.COLUMNNAME_FOLDER_SYNC + "=?"
                                + " and "+QCL_SyncedViewDatabase.COLUMNNAME_TO_PATH+" like ?",

                        new String[]{serverUniqueId, String.valueOf(syncType.ordinal()), search_string},

                        null, null, QCL_SyncedViewDatabase.COLUMNNAME_FILE_NAME + " ASC");

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        int dbId = cursor.getInt(cursor.getColumnIndex(QCL_SyncedViewDatabase.COLUMNNAME_ID));
                        String dbFromPathValue = cursor.getString(cursor.getColumnIndex(QCL_SyncedViewDatabase.COLUMNNAME_FROM_PATH));
                        String dbToPathValue = cursor.getString(cursor.getColumnIndex(QCL_SyncedViewDatabase.COLUMNNAME_TO_PATH));

                        // String.replace swaps every occurrence, not only a leading one. For
                        // example, with oldToPath "/s/A" and newToPath "/s/B", the to_path
                        // "/s/A/x.jpg" becomes "/s/B/x.jpg". A null from_path or to_path throws
                        // here.
                        newFromPathValue = dbFromPathValue.replace(oldFromPath, newFromPath);
                        newToPathValue = dbToPathValue.replace(oldToPath, newToPath);

                        // Rows whose from_path already starts with fromPathID are left as they
                        // are: updateValues stays empty and no update is issued for them.
                        boolean renameAll_from_path_notExist_flag = !dbFromPathValue.startsWith(fromPathID);

                        ContentValues updateValues = new ContentValues();
                        if (renameAll_from_path_notExist_flag) {
                            updateValues.put(QCL_SyncedViewDatabase.COLUMNNAME_FROM_PATH, newFromPathValue);
                            updateValues.put(QCL_SyncedViewDatabase.COLUMNNAME_TO_PATH, newToPathValue);
                        }


                        // The update is keyed by _id, with the server id and sync type repeated,
                        // so it touches only the row just read.
                        String where = QCL_SyncedViewDatabase.COLUMNNAME_SERVER_UNIQUEID + "=?"
                                       + " and " + QCL_SyncedViewDatabase.COLUMNNAME_FOLDER_SYNC + "=?"
                                       + " and " + QCL_SyncedViewDatabase.COLUMNNAME_ID + "=?";
                        String[] whereArgs = new String[]{serverUniqueId, String.valueOf(syncType.ordinal()), String.valueOf(dbId)};

                        if (updateValues.size() > 0) {
                            rename_count += db.updateWithOnConflict(QCL_SyncedViewDatabase.TABLENAME_SYNCED_VIEW_TABLE, updateValues, where, whereArgs, SQLiteDatabase.CONFLICT_REPLACE);
                        }

                    }
                    while (cursor.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception resets the count to 0. Updates already made for earlier rows
                // remain, because no transaction wraps the loop.
                rename_count = 0;
            } finally {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
                this.close();
            }
        }

        return rename_count;
    }

    @Deprecated
    public int renameFile(String serverUniqueId, String toPath, String oldFileName, String newFileName,QCL_OfflineFileInfoDatabaseManager.SyncType syncType) {
        int  rename_count = 0;
        SQLiteDatabase db = getWritableDatabase();
        synchronized (mDatabaseLock) {
            try {
                ContentValues updateValues = new ContentValues();
                updateValues.put(QCL_SyncedViewDatabase.COLUMNNAME_FILE_NAME,newFileName);

                String where = QCL_SyncedViewDatabase.COLUMNNAME_SERVER_UNIQUEID + "=?"
                        + " and " + QCL_SyncedViewDatabase.COLUMNNAME_FOLDER_SYNC + "=?"
                        + " and " + QCL_SyncedViewDatabase.COLUMNNAME_TO_PATH + "=?"
                        + " and " + QCL_SyncedViewDatabase.COLUMNNAME_FILE_NAME + "=?";
                String[] whereArgs = new String[]{serverUniqueId, String.valueOf(syncType.ordinal()), toPath, oldFileName};
                rename_count = db.updateWithOnConflict(QCL_SyncedViewDatabase.TABLENAME_SYNCED_VIEW_TABLE, updateValues, where, whereArgs, SQLiteDatabase.CONFLICT_REPLACE);
            }
            catch (Exception e){
                e.printStackTrace();
            }finally
            {
                this.close();
            }
        }
        return rename_count;
    }

    /**
     * Renames and moves one file. The row is found by its old to_path and old name, then
     * file_name, from_path (set to newFilePath) and to_path are all replaced together. Returns the
     * number of rows updated, or 0 on an exception.
     */
    public int renameFile(String serverUniqueId, String newFilePath, String oldToPath, String newToPath, String oldFileName, String newFileName,QCL_OfflineFileInfoDatabaseManager.SyncType syncType) {
        int  rename_count = 0;
        SQLiteDatabase db = getWritableDatabase();
        synchronized (mDatabaseLock) {
            try {
                ContentValues updateValues = new ContentValues();
                updateValues.put(QCL_SyncedViewDatabase.COLUMNNAME_FILE_NAME,newFileName);

                updateValues.put(QCL_SyncedViewDatabase.COLUMNNAME_FROM_PATH , newFilePath);
                updateValues.put(QCL_SyncedViewDatabase.COLUMNNAME_TO_PATH , newToPath);

                String where = QCL_SyncedViewDatabase.COLUMNNAME_SERVER_UNIQUEID + "=?"
                        + " and " + QCL_SyncedViewDatabase.COLUMNNAME_FOLDER_SYNC + "=?"
                        + " and " + QCL_SyncedViewDatabase.COLUMNNAME_TO_PATH + "=?"
                        + " and " + QCL_SyncedViewDatabase.COLUMNNAME_FILE_NAME + "=?";
                String[] whereArgs = new String[]{serverUniqueId, String.valueOf(syncType.ordinal()),  oldToPath, oldFileName};
                rename_count = db.updateWithOnConflict(QCL_SyncedViewDatabase.TABLENAME_SYNCED_VIEW_TABLE, updateValues, where, whereArgs, SQLiteDatabase.CONFLICT_REPLACE);
            }
            catch (Exception e){
                e.printStackTrace();
            }finally
            {
                this.close();
            }
        }
        return rename_count;
    }


    // Keeps only the matching row with the latest non-empty modify time and deletes the other duplicates.
    public void reOrganizeTable(String filePath , String fileName , String serverUniqueId ,String  nasuid , String nasUserId){
        // The same five-column filter appears on the outer DELETE and inside the sub-select, so
        // only rows of this one file are compared and kept.
        String where = String.format("%s = ? and %s = ? and %s = ? and %s = ? and %s = ? " ,
                QCL_SyncedViewDatabase.COLUMNNAME_FROM_PATH ,
                QCL_SyncedViewDatabase.COLUMNNAME_FILE_NAME ,
                QCL_SyncedViewDatabase.COLUMNNAME_SERVER_UNIQUEID ,
                QCL_SyncedViewDatabase.COLUMNNAME_NASUID ,
                QCL_SyncedViewDatabase.COLUMNNAME_NAS_USER_ID
        );

        // The sub-select picks the _id of the matching row whose non-empty modify_time sorts last
        // as stored. Rows with a NULL modify_time fail the != '' test and are never chosen. If no
        // matching row qualifies, the sub-select yields NULL, the != test is never true, and
        // nothing is deleted. bindArgs must list the five outer values and then the five inner
        // ones, each in the order from_path, file_name, server id, nas uid, user uid.
        String delete_sql_string = String.format("Delete from %s where %s and %s != " +
                        "(select %s from %s where %s" +
                        " and %s != ''" +
                        " order by %s DESC limit 1)",
                QCL_SyncedViewDatabase.TABLENAME_SYNCED_VIEW_TABLE ,
                where ,
                QCL_SyncedViewDatabase.COLUMNNAME_ID ,
                QCL_SyncedViewDatabase.COLUMNNAME_ID ,
                QCL_SyncedViewDatabase.TABLENAME_SYNCED_VIEW_TABLE ,
                where , QCL_SyncedViewDatabase.COLUMNNAME_MODIFY_TIME ,
                QCL_SyncedViewDatabase.COLUMNNAME_MODIFY_TIME);

        // the where clause appears twice, once in the delete and once in the sub-select
        Object[] bindArgs = new Object[]{
                filePath, fileName, serverUniqueId, nasuid, nasUserId,
                filePath, fileName, serverUniqueId, nasuid, nasUserId
        };

        SQLiteDatabase db = getWritableDatabase();
        synchronized (mDatabaseLock){
            // Errors from execSQL are ignored without any logging, so a failed cleanup leaves the
            // duplicates in place.
            try{
                db.execSQL(delete_sql_string, bindArgs);
            }catch (Exception e){
            }
        }
    }
}
