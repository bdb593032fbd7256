package com.zendavel.sqldatabase;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Upgrade hooks of one table: beforeUpgradeVersion saves the rows into the list and drops the
 * table, afterUpgradeVersion creates the table again and inserts the saved rows.
 */
public interface DBInterface {

	boolean beforeUpgradeVersion(SQLiteDatabase db, ArrayList<HashMap<String, Object>> tableContent);

	boolean afterUpgradeVersion(SQLiteDatabase db, ArrayList<HashMap<String, Object>> tableContent);
}
