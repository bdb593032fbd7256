/*
 * Reads single values from a MediaStore table through the content resolver. Each method closes its
 * cursor in a finally block and returns a default value when nothing is found or the query throws.
 */
package com.zendavel.qsync.common.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lanmetro.debugtools.DebugLog;

public class MediaStoreUtil {

    /**
     * Returns the _id of the first row when rows are sorted by _id in descending order, which is
     * the highest id. For ids 3, 9 and 5 this gives 9. It returns -1 when the table is empty or
     * the query fails.
     */
    public static int getLatestMediaRecordId(Context context, Uri mediaStoreUri){
        Cursor cursorGalery = null;
        int id = -1;
        try {
            // The inner catch logs query errors so the method can still return its default, while
            // the outer finally always closes the cursor.
            try {
                String[] column = {"_id"};
                cursorGalery = context.getContentResolver().query(mediaStoreUri,column, null,null, "_id DESC");
                if(cursorGalery != null && cursorGalery.moveToFirst()){
                    id = cursorGalery.getInt(cursorGalery.getColumnIndex("_id"));
                }
            }catch(Exception e){
                DebugLog.log(e);
            }
        }finally {
            if (cursorGalery != null){
                cursorGalery.close();
            }
        }
        return id;
    }

    // Returns the _data path of the record with the given _id, or an empty string when no record is found
    public static String getFilePathById(Context context, Uri mediaStoreUri, int id, String whereClause, String[] whereArgs){
        String path = "";
        Cursor cursor = null;
        try {
            try{
                String[] column = { "_id", "_data"};
                // Appending the id to the URI points the query at a single row, and whereClause
                // and whereArgs can filter it further. If the row is filtered out, the result is
                // the empty default.
                cursor = context.getContentResolver().query(ContentUris.withAppendedId(mediaStoreUri, id), column, whereClause, whereArgs,null);
                if(cursor != null && cursor.moveToFirst()){
                    // This can return null when the row's _data value is SQL NULL, since
                    // Cursor.getString returns null for such values.
                    path = cursor.getString(cursor.getColumnIndex("_data"));
                }
            }catch(Exception e){
                DebugLog.log(e);
            }
        }finally {
            if (cursor != null){
                cursor.close();
            }
        }
        return path;
    }
}
