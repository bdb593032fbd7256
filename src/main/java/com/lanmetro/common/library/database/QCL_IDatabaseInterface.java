package com.lanmetro.common.library.database;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Upgrade hooks of one table. When the database version rises, the open helper calls
 * beforeUpgradeVersion (save the rows into the list, drop or migrate the table), then
 * afterUpgradeVersion (recreate the table and insert the saved rows) with the same list.
 */
public interface QCL_IDatabaseInterface {

    boolean beforeUpgradeVersion(SQLiteDatabase database, ArrayList<HashMap<String, Object>> dataList, int oldVersion, int newVersion);

    boolean afterUpgradeVersion(SQLiteDatabase database, ArrayList<HashMap<String, Object>> dataList, int oldVersion, int newVersion);
}
