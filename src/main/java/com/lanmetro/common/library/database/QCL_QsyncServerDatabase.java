/*
 * Holds the schema of the table that stores QsyncServerID values with the time each was last used,
 * and carries those rows across a schema upgrade. beforeUpgradeVersion reads every row into the
 * caller's list, newest first, and then drops the table. afterUpgradeVersion writes the same list
 * back as new rows. The two calls must share one list, and the table must exist again before the
 * second call, because the first call leaves it dropped.
 */
package com.lanmetro.common.library.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;

public class QCL_QsyncServerDatabase implements QCL_IDatabaseInterface
{
    public static final String TABLENAME_QSYNCSERVERTABLE = "QsyncServer";
    public static final String COLUMNNAME_ID = "_id";
    public static final String COLUMNNAME_QSYNCSERVERID = "QsyncServerID";
    public static final String COLUMNNAME_TIMEUSED = "time_used";
    public static final String CREATE_TABLE_SQL = "CREATE TABLE if not exists " + TABLENAME_QSYNCSERVERTABLE + " ("
            + COLUMNNAME_ID + " INTEGER primary key autoincrement, "
            + COLUMNNAME_QSYNCSERVERID + " text not null, "
            + COLUMNNAME_TIMEUSED + " DATETIME not null);";


    @Override
    public boolean beforeUpgradeVersion(SQLiteDatabase db, ArrayList<HashMap<String, Object>> backupData, int oldVersion, int newVersion)
    {
        if (db == null || backupData == null)
            return false;

        // --------------------------------------------------------------------
        // 1. 先把舊的 table 資料撈出來備份到 List object 裡面
        // 2. 刪除舊的 table

        db.execSQL(CREATE_TABLE_SQL);

        Cursor cursor = null;

        try
        {
            // Rows are read in descending time_used order, so the backup list is newest first.
            // afterUpgradeVersion inserts in list order, so the newest row gets the lowest new
            // _id.
            cursor = db.query(
                    TABLENAME_QSYNCSERVERTABLE,
                    null,
                    null,
                    null,
                    null,
                    null,
                    COLUMNNAME_TIMEUSED + " DESC"
            );

            if (cursor != null && cursor.moveToFirst())
            {
                do
                {
                    HashMap<String, Object> dataMap = new HashMap<String, Object>();
                    // Only the ID and time_used values are copied. _id is not kept, so the
                    // restored rows get fresh autoincrement ids.
                    dataMap.put(COLUMNNAME_QSYNCSERVERID, cursor.getString(cursor.getColumnIndex(COLUMNNAME_QSYNCSERVERID)));
                    dataMap.put(COLUMNNAME_TIMEUSED, cursor.getString(cursor.getColumnIndex(COLUMNNAME_TIMEUSED)));
                    backupData.add(dataMap);
                } while (cursor.moveToNext() && !cursor.isAfterLast());
            }
            // The drop runs only after every row has been read. If reading throws, the catch skips
            // the drop, the table keeps its data, and the method returns false.
            db.execSQL("DROP TABLE IF EXISTS " + TABLENAME_QSYNCSERVERTABLE);
            return true;
        } catch (Exception e)
        {
            DebugLog.log(e);
        } finally
        {
            if (cursor != null)
                cursor.close();
        }

        return false;
    }

    @Override
    public boolean afterUpgradeVersion(SQLiteDatabase db, ArrayList<HashMap<String, Object>> backupData, int oldVersion, int newVersion)
    {
        if (db == null || backupData == null)
            return false;

        // 1. 這時候的 table 是最新的內容了，可以把 list object 的資料批次塞回去
        // --------------------------------------------------------------------
        // 以下把備份出來的資料重新灌回新的 table 裡面
        try
        {
            // An empty backup inserts nothing and returns false, the same result as null input or
            // an exception.
            if (backupData != null && backupData.size() > 0)
            {
                for (int i = 0; backupData.size() > i; i++)
                {
                    HashMap<String, Object> dataMap = backupData.get(i);

                    ContentValues values = new ContentValues();

                    // A value in the map that is not a String throws ClassCastException, which the
                    // catch below takes. Rows inserted before that point stay in the table.
                    values.put(COLUMNNAME_QSYNCSERVERID, (String) dataMap.get(COLUMNNAME_QSYNCSERVERID));
                    values.put(COLUMNNAME_TIMEUSED, (String) dataMap.get(COLUMNNAME_TIMEUSED));
                    // SQLiteDatabase.insert returns -1 instead of throwing when a constraint
                    // fails. For example, a null time_used breaks the not-null rule, so that row
                    // is skipped and the loop goes on.
                    db.insert(TABLENAME_QSYNCSERVERTABLE, null, values);

                }
                return true;
            }
        } catch (Exception e)
        {
            DebugLog.log(e);
        }

        return false;
    }

}
