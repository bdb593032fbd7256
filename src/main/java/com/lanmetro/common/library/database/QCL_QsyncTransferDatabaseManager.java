/*
 * Stores and manages file transfer records in the transferStatus table of the app's default SQLite
 * database. It creates the table, queries and counts rows by action type, task status, sync type
 * and account keys, inserts or updates batches, saves and restores status snapshots, rewrites
 * paths on rename, and deletes rows. Write methods mostly take the shared mDatabaseLock around
 * their SQL and close the helper afterwards. Methods that return a Cursor leave the database open,
 * and the caller must read and close that cursor. Status and type filters arrive as ready-made
 * comma-separated lists and are pasted straight into IN clauses, so callers must pass valid SQL
 * list text.
 */
package com.lanmetro.common.library.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.lanmetro.common.library.database.base.QCL_QsyncBaseDatabase;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public class QCL_QsyncTransferDatabaseManager extends QCL_QsyncBaseDatabase {

	/**
	 * Schema version passed to the base helper, together with the database name from
	 * QCL_SQLiteDatabaseManager.getDefaultDatabaseName.
	 */
	private final static int DATABASEVERSION_QSYNC_TRANSFER = 4;

    public QCL_QsyncTransferDatabaseManager(Context c){
    	super(c, QCL_SQLiteDatabaseManager.getDefaultDatabaseName(c), null, DATABASEVERSION_QSYNC_TRANSFER);
	}

	/**
	 * Runs under mDatabaseLock so the table creation cannot interleave with other statements
	 * guarded by the same lock.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		synchronized(mDatabaseLock){
			db.execSQL("CREATE TABLE if not exists transferStatus (_id INTEGER primary key autoincrement, server_unique_id text not null, server_name text, file_name text not null, extension text not null, file_size text, from_path text, to_path text, display_path text, new_remotePath text DEFAULT '', new_localPath text DEFAULT '', download_dest text, task_status text, task_todo text, action_type INTEGER, task_status_prev text, task_todo_prev text, action_type_prev INTEGER, content_type text, insert_time DATETIME, modify_time DATETIME, complete_time DATETIME, image_url text, file_id text, type text, local_file_last_modify_time DATETIME, nas_uid text, NasUserUid text, device_wiped text, upload_id text, folder_sync_type INTEGER default 0);");
		}
	}

	/**
	 * Repeats the IF NOT EXISTS creation on every open, so the table exists even when the database
	 * file already existed and onCreate did not run for it. On an existing table the statement
	 * does nothing, so new columns are not added here.
	 */
	@Override
	public void onOpen(SQLiteDatabase db) {
		synchronized(mDatabaseLock){
			db.execSQL("CREATE TABLE if not exists transferStatus (_id INTEGER primary key autoincrement, server_unique_id text not null, server_name text, file_name text not null, extension text not null, file_size text, from_path text, to_path text, display_path text, new_remotePath text DEFAULT '', new_localPath text DEFAULT '', download_dest text, task_status text, task_todo text, action_type INTEGER, task_status_prev text, task_todo_prev text, action_type_prev INTEGER, content_type text, insert_time DATETIME, modify_time DATETIME, complete_time DATETIME, image_url text, file_id text, type text, local_file_last_modify_time DATETIME, nas_uid text, NasUserUid text, device_wiped text, upload_id text, folder_sync_type INTEGER default 0);");
		}
	}


	/**
	 * Synchronized on this instance, so two threads cannot close the helper at the same moment.
	 */
	@Override
	public synchronized void close() {
		super.close();
	}

    /**
     * Opening and then closing once lets the helper's create and open callbacks run, so the table
     * exists before any other call.
     */
    public void initDatabase() {
        getReadableDatabase();
        close();
	}

	/**
	 * Returns rows of one action_type whose task_status is outside the given list, or inside it
	 * when isCompelted is true. Folder-sync rows come first. Incomplete rows are then ordered
	 * oldest insert first, and completed rows newest completion first. The cursor is null if the
	 * query throws, and the caller must close it.
	 */
	public Cursor getTransferStatus(String nas_uid, String NasUserUid, int type, String status, boolean isCompelted) {
		SQLiteDatabase db = getReadableDatabase();
		// Switches the clause between NOT IN and IN. For example, status "'A','B'" gives
		// "task_status Not in ('A','B')", or "task_status in ('A','B')" for completed rows.
		String NotIn = "Not in";
        String order = "folder_sync_type DESC, insert_time ASC";
        Cursor cursor = null;
		if(isCompelted){
			NotIn = "in";
			order = "folder_sync_type DESC, complete_time DESC";
		}
		try {
			if(nas_uid == null) {
				cursor = db.query ("transferStatus",
						null,
						String.format("%s =? and %s %s (%s)",
								"action_type",
								"task_status",
								NotIn,
								status),
						new String[]{String.valueOf(type)},
						null,
						null,
						order);
			} else {
				// With an account given, folder-sync rows match whatever their nas_uid or
				// NasUserUid. Other rows must match both account keys. Locale.US keeps the %d
				// ordinal in ASCII digits.
				cursor = db.query("transferStatus",
						null,
						String.format(Locale.US, "%s =? and %s %s (%s) and (%s = %d or (%s =? and %s =?))",
								"action_type",
								"task_status",
								NotIn,
								status,
								"folder_sync_type", QCL_OfflineFileInfoDatabaseManager.SyncType.FOLDER_SYNC.ordinal(),
								"nas_uid",
								"NasUserUid"
						),
						new String[]{String.valueOf(type), nas_uid, NasUserUid},
						null,
						null,
						order);
			}
		}catch(Exception e){
			DebugLog.log(e);
		}
		return cursor;
	}

	// Query the transfer database to get the total number of items which type belongs to "action" type.
	public synchronized int getTransferStatusCount(String serverUniqueId, int actionType){
		// count('action_type') counts a non-null string literal, so it equals the number of rows
		// that match the WHERE clause.
		int amount = 0;
		Cursor cursor = null;
		String MY_COLUMN = "itemCount";
		SQLiteDatabase db = getReadableDatabase();
		try {
			// An empty serverUniqueId is treated like null, and rows from every server are
			// counted.
			if(serverUniqueId != null && !serverUniqueId.isEmpty() ){
				cursor = db.rawQuery(String.format("Select count('%s') as %s from %s where %s =? and %s =? ",
									"action_type", MY_COLUMN, "transferStatus", "action_type",
									"server_unique_id"),
							new String[] { String.valueOf(actionType), serverUniqueId });
			} else {
				cursor = db.rawQuery("Select count(" + "action_type" + ") as " + MY_COLUMN + " from " + "transferStatus" + " where "+ "action_type" +" =?",
							new String[] { String.valueOf(actionType) });
			}

			// A count query returns one row. The value stays 0 if the cursor is missing or the
			// query threw.
			if(cursor != null && cursor.moveToFirst()){
				amount = cursor.getInt(cursor.getColumnIndex(MY_COLUMN));
			}
		}
		catch(Exception e){
			DebugLog.log(e);
		}
		finally {
			if(cursor != null) {
				cursor.close();
			}
			// Closes the whole helper, not just this query's handle, after the count is read.
			if(db != null) {
				this.close();
			}
		}

		return amount;
	}

    /**
     * Cursor over at most one row, because _id is the primary key. It can be empty, or null on
     * failure, and the caller closes it.
     */
    public Cursor getTransferStatusItem(int id) {
        Cursor cursor = null;
        SQLiteDatabase db = getReadableDatabase();
        try {
            cursor = db.query ("transferStatus",
                    null,
                    String.format("%s =?",
                            "_id"),
                    new String[] {String.valueOf(id)},
                    null,
                    null,
                    null);
        }catch(Exception e){
            DebugLog.log(e);
        }
        return cursor;
    }

    /**
     * Looks up the row's _id through the base class's basequery with a new
     * QCL_QsyncTransferDatabase descriptor. Returns the first row's _id, or -1 when nothing
     * matches or the lookup throws.
     */
    public long queryDBid(String serverUniqueId, String fromPath, String toPath, String fileName, String NasUserUid){
        long TransferStatusId = -1;
        Cursor cursor = null;
        try {

        	cursor = basequery(new QCL_QsyncTransferDatabase(), serverUniqueId, fromPath, toPath, fileName, NasUserUid);
			if(cursor != null && cursor.moveToFirst()){
                TransferStatusId = cursor.getLong(cursor.getColumnIndex("_id"));
			}
        }catch(Exception e){
            e.printStackTrace();
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return TransferStatusId;
    }

    /**
     * Copies task_status, task_todo and action_type into their _prev columns for one row, so
     * reStorePreviousTransferStatusInfo can put them back later. If the row is not found, id is
     * -1, which no autoincrement key takes, so nothing changes. The helper is not closed here.
     */
    public void storePreviousTransferStatusInfo(String ServerUniqueId, String fromPath, String toPath, String file_name, String NasUserUid){
        long id = queryDBid(ServerUniqueId, fromPath, toPath, file_name, NasUserUid);
        SQLiteDatabase db = getWritableDatabase();
        // Each sub-select reads the same row. For id 7 this fragment is "from transferStatus where
        // _id=7", and each column is set from "(Select task_status from transferStatus where
        // _id=7)".
        String QueryStatus = String.format("from %s where _id=%s", "transferStatus", id);
        String UpdateStatus = String.format("Update %s set %s = (Select %s %s), %s = (Select %s %s), %s = (Select %s %s) where _id=%s",
                "transferStatus",
                "task_status_prev", "task_status", QueryStatus,
                "task_todo_prev", "task_todo", QueryStatus,
                "action_type_prev", "action_type", QueryStatus,
                id);
        synchronized(mDatabaseLock) {
            db.execSQL(UpdateStatus);
        }
    }

    /**
     * Reverse of storePreviousTransferStatusInfo: writes the _prev columns back into the live
     * columns of the same row. The row lookup and the not-found behaviour are the same.
     */
    public void reStorePreviousTransferStatusInfo(String ServerUniqueId, String fromPath, String toPath, String file_name, String NasUserUid){
        long id = queryDBid(ServerUniqueId, fromPath, toPath, file_name, NasUserUid);
        SQLiteDatabase db = getWritableDatabase();
        String QueryStatus = String.format("from %s where _id=%s", "transferStatus", id);
        String UpdateStatus = String.format("Update %s set %s = (Select %s %s), %s = (Select %s %s), %s = (Select %s %s) where _id=%s",
                "transferStatus",
                "task_status", "task_status_prev", QueryStatus,
                "task_todo", "task_todo_prev", QueryStatus,
                "action_type", "action_type_prev", QueryStatus,
                id);
        synchronized(mDatabaseLock) {
            db.execSQL(UpdateStatus);
        }
    }

    // Query the transfer database to get the total number of incomplete items which type belongs to "actionType".
    // if we want to query the whole transfer database: set actionType as negative number.
    public int getTransferStatusIncompleteCount(String serverUniqueId, int actionType, String status){
        int amount = 0;
        Cursor cursor = null;
        String COUNTNAME = "itemCount";
        SQLiteDatabase db = getReadableDatabase();
        try {
            // A negative actionType drops the action_type filter, so rows of all action types are
            // counted.
            if(actionType < 0){
                if(serverUniqueId != null && !serverUniqueId.isEmpty() ){
                    // With a server id, folder-sync rows are counted for any server. Other rows
                    // must belong to the given server.
                    cursor = db.rawQuery(String.format(Locale.US, "Select count('%s') as %s from %s where %s Not in (%s) and (%s = %d or (%s =?))",
                                    "action_type",
                                    COUNTNAME,
                                    "transferStatus",
                                    "task_status",
                                    status,
                                    "folder_sync_type", QCL_OfflineFileInfoDatabaseManager.SyncType.FOLDER_SYNC.ordinal(),
                                    "server_unique_id"),
                            new String[] { serverUniqueId });
                } else {
                    cursor = db.rawQuery(String.format("Select count('%s') as %s from %s where %s Not in (%s)",
                                    "action_type",
                                    COUNTNAME,
                                    "transferStatus",
                                    "task_status",
                                    status),
                            null);
                }
            } else {
                if(serverUniqueId != null && !serverUniqueId.isEmpty() ){
                    cursor = db.rawQuery(String.format(Locale.US, "Select count('%s') as %s from %s where %s =? and %s Not in (%s) and (%s = %d or (%s =?))",
                                    "action_type",
                                    COUNTNAME,
                                    "transferStatus",
                                    "action_type",
                                    "task_status",
                                    status,
                                    "folder_sync_type", QCL_OfflineFileInfoDatabaseManager.SyncType.FOLDER_SYNC.ordinal(),
                                    "server_unique_id"),
                            new String[]{String.valueOf(actionType), serverUniqueId});
                } else {
                    cursor = db.rawQuery(String.format("Select count('%s') as %s from %s where %s =? and %s Not in (%s)",
                                    "action_type",
                                    COUNTNAME,
                                    "transferStatus",
                                    "action_type",
                                    "task_status",
                                    status),
                            new String[]{String.valueOf(actionType)});
                }
            }

            // Stays 0 when the query fails or yields no row. The helper is then closed in the
            // finally block.
            if(cursor != null && cursor.moveToFirst()){
                amount = cursor.getInt(cursor.getColumnIndex(COUNTNAME));
            }
        }
        catch(Exception e){
            DebugLog.log(e);
        }
        finally {
            if(cursor != null) {
                cursor.close();
            }
            if(db != null) {
                this.close();
            }
        }

        return amount;
    }

    // Query the transfer database to get the total number of incomplete items whose action type is in "syncType".
    public int getTransferStatusIncompleteCountOnlyForSyncType(String syncType, String status){

		// syncType is a list of action_type values pasted into the IN clause. For example, "1,2"
		// counts rows whose action_type is 1 or 2 and whose task_status is outside status.
		int amount = 0;
		Cursor cursor = null;
		String MY_COLUMN = "itemCount";
		SQLiteDatabase db = getReadableDatabase();
		try {
			cursor = db.rawQuery(String.format("select count('%s') as %s from %s where %s in (%s) and %s Not in (%s)",
							"action_type",
							MY_COLUMN,
							"transferStatus",
							"action_type",
							syncType,
							"task_status",
							status), null);

			if(cursor != null && cursor.moveToFirst()){
				amount = cursor.getInt(cursor.getColumnIndex(MY_COLUMN));
			}
		}
		catch(Exception e){
			DebugLog.log(e);
		}
		finally {
			if(cursor != null) {
				cursor.close();
			}
			if(db != null) {
				this.close();
			}
		}
		return amount;
    }

    // Query transfer database to get the items of the given folder sync type whose status is not in "status".
	public Cursor getItemTransferStatusFail(String nas_uid, String NasUserUid, int type, String status) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		String QueryStatus = null;
		String[] args = null;
		// Filters by account only when both keys are given. If either is null, matching rows from
		// every account are returned.
		if(nas_uid != null && NasUserUid != null) {
			QueryStatus = String.format(Locale.US, "Select * from %s where %s = %d and %s Not in (%s) and %s = ? and %s = ?",
					"transferStatus",
					"folder_sync_type",type,
					"task_status",
					status,
					"nas_uid",
					"NasUserUid");
			// When there is no account filter, args stays null, which matches the SQL having no
			// placeholders.
			args = new String[]{nas_uid, NasUserUid};
		} else
			QueryStatus = String.format(Locale.US, "Select * from %s where %s = %d and %s Not in (%s)",
					"transferStatus",
					"folder_sync_type",type,
					"task_status",
					status);
		try{
			cursor = db.rawQuery(QueryStatus, args);
		}
		catch(Exception e){
			DebugLog.log(e);
		}
		return cursor;
	}

	/**
	 * With a null nas_uid only action_type and status are checked, and the server and user
	 * arguments are ignored. No order is requested, so row order is whatever SQLite returns.
	 */
	@Deprecated
	public Cursor getInCompletedTransferItem(String Server_unique_id,
											 String nas_uid,
											 String NasUserUid,
											 int type,
											 String status) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;

		try {
			if (nas_uid == null) {
				cursor = db.query("transferStatus",
						null,
						String.format("%s =? and %s Not in(%s)",
								"action_type",
								"task_status",
								status),
						new String[]{String.valueOf(type)},
						null,
						null,
						null);
			} else{
				cursor = db.query("transferStatus",
						null,
						String.format("%s =? and %s =? and %s =? and %s =? and %s Not in(%s)",
							"server_unique_id",
							"nas_uid",
							"NasUserUid",
							"action_type",
							"task_status",
							status),
						new String[]{Server_unique_id, nas_uid, NasUserUid, String.valueOf(type)},
						null,
						null,
						null);
			}
		} catch(Exception e){
			DebugLog.log(e);
		}
		return cursor;
	}

	/**
	 * Upserts each record, matched on server_unique_id, nas_uid, NasUserUid, file_name and
	 * from_path. It tries an update first and inserts only when no row was changed. Records with
	 * an empty from_path are logged and skipped. The return value is the row count of the last
	 * update attempt (0 when that record was inserted). It is -1 for a null list, an empty list,
	 * or when every record was skipped. Records in the list are modified in place.
	 */
	public int insertTransferStatus(ArrayList<ContentValues> cvArray) {
		int result = -1;
		if(cvArray == null)
		    return result;
		int size = cvArray.size();
		boolean isTransaction = false;
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv;
		ArrayList<ContentValues> insertCvArray = new ArrayList<ContentValues> ();
		synchronized(mDatabaseLock) {
			try {
				// A single record needs no explicit transaction. For two or more, the writes are
				// grouped so they commit together.
				if (size > 1) {
					db.beginTransaction();
					isTransaction = true;
				}
				for (Iterator<ContentValues> it = cvArray.iterator(); it.hasNext(); ) {
					cv = it.next();
					String server_unique_id = cv.getAsString("server_unique_id");
					String nas_uid = cv.getAsString("nas_uid");
					String NasUserUid = cv.getAsString("NasUserUid");
					String file_name = cv.getAsString("file_name");
					String from_path = cv.getAsString("from_path");
					String modify_time = cv.getAsString("modify_time");
					// modify_time is left out of the update, so an existing row keeps its stored
					// modify_time. It is put back only when a new row is inserted.
					cv.remove("modify_time");
					if(!from_path.isEmpty()) {
						result = db.updateWithOnConflict("transferStatus",
								cv,
								"server_unique_id=? and nas_uid=? and NasUserUid=? and file_name=? and from_path=?",
								new String[]{server_unique_id, nas_uid, NasUserUid, file_name, from_path},
								SQLiteDatabase.CONFLICT_REPLACE); //if conflict, update newer status to db
					} else {
						DebugLog.log("error: fromPath is empty");
						continue;
					}
					if(result > 0){
						continue ;
					}
					cv.put("modify_time", modify_time);
					// CONFLICT_ABORT makes a failing insert return -1 instead of replacing a row.
					// Such records are kept for one more attempt after the loop.
					long id = db.insertWithOnConflict("transferStatus", null, cv, SQLiteDatabase.CONFLICT_ABORT);
					if(id == -1) { // means the insert operation failed
						insertCvArray.add(cv); // so that we can insert into database later
					}
				}
				// Before the retry, the work done so far is committed. The code then waits 100 ms
				// and opens a fresh transaction. Each retry uses CONFLICT_NONE, and its result is
				// not checked.
				if(insertCvArray.size() > 0) {
					if(isTransaction) {
						db.setTransactionSuccessful();
						db.endTransaction();
						Thread.sleep(100);
						db.beginTransaction();
					}
					for (Iterator<ContentValues> it = insertCvArray.iterator(); it.hasNext(); ) {
						db.insertWithOnConflict("transferStatus", null, it.next(), SQLiteDatabase.CONFLICT_NONE);
					}
				}
				// Only marked successful if no exception occurred. Otherwise endTransaction in the
				// finally block rolls back the open transaction.
				if (isTransaction) {
					db.setTransactionSuccessful();
				}
			} catch(Exception e) {
				DebugLog.log(e);
			}
			finally {
				if(isTransaction){
					db.endTransaction();
				}
				this.close();
			}
		}
		return result;
	}

	/**
	 * Updates rows matched by nas_uid, NasUserUid, file_name and from_path, without checking
	 * server_unique_id. When isComplete is set, complete_time is added to the caller's values with
	 * the value of QCL_HelperUtil.getUTCDateTimeNow(). Returns the number of rows changed, or 0 on
	 * error.
	 */
	public int update(ContentValues values, String nas_uid, String NasUserUid, String from_path, String filename, boolean isComplete) {
		int result = 0;
		if(isComplete) {
		    values.put("complete_time", QCL_HelperUtil.getUTCDateTimeNow());
		}
		SQLiteDatabase db = getWritableDatabase();
		synchronized(mDatabaseLock) {
			try {
				result = db.updateWithOnConflict("transferStatus",
						values,
						"nas_uid=? and NasUserUid=? and file_name=? and from_path=?", new String[]{nas_uid, NasUserUid, filename, from_path},
						SQLiteDatabase.CONFLICT_REPLACE); //if conflict, update newer status to db
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				this.close();
			}
		}
		return result;
	}

    /**
     * strWhere is used as raw SQL with no bound arguments. A null strWhere updates every row in
     * the table. Only SQLException is caught.
     */
    public int updateTransferStatus(ContentValues cv, String strWhere){
        int count = 0;
        SQLiteDatabase db = getWritableDatabase();
        synchronized(mDatabaseLock) {
            try {
                count = db.updateWithOnConflict("transferStatus",
                       cv,
                       strWhere, null,
                       SQLiteDatabase.CONFLICT_REPLACE); //if conflict, update newer status to db
            } catch (SQLException e) {
                DebugLog.log(e.getMessage());
            } finally {
                this.close();
            }
        }
        return count;
    }

    /**
     * The id is formatted into the clause with Locale.US, so the filter reads, for example, "_id =
     * 42".
     */
    public int updateTransferStatusById(ContentValues cv, int id) {
        int count = 0;
        SQLiteDatabase db = getWritableDatabase();
        synchronized (mDatabaseLock) {
            try {
                count = db.updateWithOnConflict("transferStatus",
                        cv,
                        String.format(Locale.US, "%s = %d", "_id", id),
                        null,
                        SQLiteDatabase.CONFLICT_REPLACE); //if conflict, update newer status to db
            } catch (SQLException e) {
                DebugLog.log(e.getMessage());
            } finally {
                this.close();
            }
        }
        return count;
    }

    /**
     * Builds an IN list from the ids, for example [3, 5, 9] gives "(3,5,9)". With strWhere
     * "task_status='X'" the clause becomes "task_status='X' and  _id in (3,5,9)". A null or empty
     * list returns 0 without opening the database.
     */
    public int updateTransferStatusByIdList(ContentValues cv, String strWhere, ArrayList<Integer> idlist){
        int count = 0;
        String strId = "";
		if(idlist != null && idlist.size() > 0) {
			int size = idlist.size();
			for (int i = 0; i < size; i++) {
				if (i == 0)
                    strId += "(";
				if(i == size-1) {
					strId += String.valueOf(idlist.get(i));
					strId += ")";
				} else {
					strId += String.valueOf(idlist.get(i));
					strId += ",";
				}
			}
		}
        if(strId.isEmpty()) {
            return count;
        }
        SQLiteDatabase db = getWritableDatabase();
        synchronized(mDatabaseLock) {
            try {
                count = db.updateWithOnConflict("transferStatus",
						cv,
						idlist != null ? String.format("%s %s in %s",
								strWhere == null ? "" : (strWhere.isEmpty() ? strWhere : strWhere + " and "),
								"_id",
								strId) :
                            String.format("%s", strWhere == null ? "" : (strWhere.isEmpty() ? strWhere : strWhere)),
                        null,
                        SQLiteDatabase.CONFLICT_REPLACE); //if conflict, update newer status to db
            } catch (SQLException e) {
                DebugLog.log(e.getMessage());
            } finally {
                this.close();
            }
        }
        return count;
    }

	/**
	 * Deletes one row by primary key and returns the number removed, 0 or 1, or 0 when a
	 * SQLException is caught.
	 */
	public int removeTransferStatusItem(int id) {
		int rows = 0;
		SQLiteDatabase db = getWritableDatabase();
		synchronized(mDatabaseLock) {
			try {
				rows = db.delete("transferStatus",
						"_id=?",
						new String[]{String.valueOf(id)});
			} catch (SQLException e) {
				DebugLog.log(e.getMessage());
			} finally {
				this.close();
			}
		}
		return rows;
	}

    /**
     * Uses the same "(id1,id2,...)" building as updateTransferStatusByIdList. For example, [4, 8]
     * deletes rows 4 and 8. A null or empty list returns 0 before the database is opened.
     */
    public int removeTransferStatusItem(ArrayList<Integer> idlist) {
        int rows = 0;
		if(idlist == null || idlist.size() <= 0) {
		    return rows;
		}
		int size = idlist.size();
		String strId = "";
		for(int i=0; i<size; i++){
			if(i==0)
			    strId += "(";
			if(i==size-1) {
				strId += String.valueOf(idlist.get(i));
				strId += ")";
			} else {
				strId += String.valueOf(idlist.get(i));
				strId += ",";
			}
		}
		SQLiteDatabase db = getWritableDatabase();
		synchronized(mDatabaseLock) {
			try {
				rows = db.delete("transferStatus", String.format("%s in %s", "_id", strId), null);
			} catch (SQLException e) {
				DebugLog.log(e.getMessage());
			} finally {
				this.close();
			}
		}
        return rows;
    }

	/**
	 * Deletes rows that match all four keys. server_unique_id is not part of the match, so equal
	 * rows from different servers are removed together.
	 */
	public int delete(String nas_uid, String NasUserUid, String from_path, String filename) {
		int rows = 0;
		SQLiteDatabase db = getWritableDatabase();
		synchronized(mDatabaseLock) {
			try {
				rows = db.delete("transferStatus",
						"nas_uid=? and NasUserUid=? and from_path=? and file_name=?", new String[]{nas_uid, NasUserUid, from_path, filename});
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				close();
			}
		}
		return rows;
	}

    /**
     * An empty string acts as "any value" for that key. With nas_uid "n1" and NasUserUid "", every
     * row with nas_uid n1 is deleted. If both are empty, nothing is deleted. If both are null, the
     * method returns without opening the database.
     */
    public void delete(String nas_uid, String NasUserUid) {
        if (nas_uid == null && NasUserUid == null)
            return;

		SQLiteDatabase db = getWritableDatabase();
		synchronized (mDatabaseLock) {
			try {
				if (!nas_uid.equals("") && !NasUserUid.equals(""))
					db.delete("transferStatus",
						"nas_uid=? and NasUserUid=?",
						new String[] { nas_uid, NasUserUid });
				else if (!nas_uid.equals("") && NasUserUid.equals(""))
					db.delete("transferStatus",
						"nas_uid=?",
								new String[]{nas_uid});
				else if (nas_uid.equals("") && !NasUserUid.equals(""))
					db.delete("transferStatus",
						"NasUserUid=?",
								new String[]{NasUserUid});
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				this.close();
			}
		}
    }

    /**
     * Delegates to the base class's baseDeleteByServerUnqiueId with a new
     * QCL_QsyncTransferDatabase descriptor, holding mDatabaseLock for the call.
     */
    public boolean deleteByServerUniqueId(String serverUniqueId) {
        synchronized (mDatabaseLock) {
            return baseDeleteByServerUnqiueId(new QCL_QsyncTransferDatabase(), serverUniqueId);
        }
    }

	/**
	 * Removes every row whose folder_sync_type equals the FOLDER_SYNC ordinal, for all servers and
	 * accounts.
	 */
	public void deleteAllFolderSync(){
		SQLiteDatabase db = getWritableDatabase();
		synchronized(mDatabaseLock) {
			try {
				db.delete("transferStatus",
						"folder_sync_type=?",
						new String[] {String.valueOf(QCL_OfflineFileInfoDatabaseManager.SyncType.FOLDER_SYNC.ordinal())});
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				this.close();
			}
		}
	}

	/**
	 * For a directory, the delete is a prefix match on to_path. Backslash is escaped first so the
	 * escapes added for % and _ are not doubled. For example, "/a/my_dir" becomes the pattern
	 * "/a/my\_dir%", where _ matches only a literal underscore. For a file, to_path and file_name
	 * must match exactly.
	 */
	public int deleteByLocalPath(boolean isDirectory, String nas_uid, String NasUserUid, String localPath, String filename) {
		int rows = 0;
		SQLiteDatabase db = getWritableDatabase();
		synchronized(mDatabaseLock) {
			try {
				if (isDirectory)
					rows = db.delete("transferStatus",
							"nas_uid=? and NasUserUid=? and to_path like ? escape '\\'", new String[]{nas_uid, NasUserUid, localPath.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%"});
				else {
					rows = db.delete("transferStatus",
							"nas_uid=? and NasUserUid=? and to_path=? and file_name=?",
							new String[]{nas_uid, NasUserUid, localPath, filename});
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				this.close();
			}
		}
		return rows;
	}

	/**
	 * Finds rows whose to_path contains oldPath anywhere, compared against server_unique_id rather
	 * than nas_uid. Every occurrence of oldPath in from_path and to_path is replaced. For example,
	 * with oldPath "/x" and newPath "/y", "/x/sub" becomes "/y/sub". Rows whose task_todo is
	 * DELETE_AT_LOCAL are skipped. The return value is the last row's update count, or 0 after an
	 * exception. No lock is taken.
	 */
	@Deprecated
	public int renameDirectory(String nas_uid, String oldPath, String newPath) {
        int result = 0;
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.query("transferStatus",
					null,
					"server_unique_id=? and to_path like ?",
					new String[] { nas_uid, "%" + oldPath + "%" },
					null,
					null,
					"file_name ASC");

			if (cursor != null && cursor.moveToFirst()) {
				do {
					int _id = cursor.getInt(cursor.getColumnIndex("_id"));
					String fromPath = cursor.getString(cursor.getColumnIndex("from_path"));
					String toPath = cursor.getString(cursor.getColumnIndex("to_path"));
					String newFromPath = fromPath.replace(oldPath, newPath);
					String newToPath = toPath.replace(oldPath, newPath);

					ContentValues cv = new ContentValues();
					cv.put("from_path", newFromPath);
					cv.put("to_path", newToPath);
					result = db.updateWithOnConflict("transferStatus",
						cv,
						"server_unique_id=? and _id=? and task_todo!=?",
						new String[] { nas_uid, String.valueOf(_id), "DELETE_AT_LOCAL" }, SQLiteDatabase.CONFLICT_REPLACE);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = 0;
		} finally {
			if (cursor != null)
				cursor.close();

			this.close();
		}

		return result;
	}

	@Deprecated
	public int renameFile(String nas_uid, String localPath, String oldFileName, String newFileName) {
		int result = 0;
		ContentValues cv;
		SQLiteDatabase db = getWritableDatabase();
		try {
			cv = new ContentValues();
			cv.put("file_name", newFileName);

			result = db.updateWithOnConflict("transferStatus",
					cv,
					"server_unique_id=? and to_path=? and file_name=?",
					new String[]{ nas_uid, localPath, oldFileName }, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close();
		}

		return result;
	}

	/**
	 * Rows are found by their current to_path (localPath) and old file name. Each match gets the
	 * new name, from_path set to fromPath, and to_path set to new_from_path. Rows whose task_todo
	 * is DELETE_AT_LOCAL are left alone.
	 */
	public int renameFile(String nas_uid, String fromPath, String localPath, String new_from_path, String oldFileName, String newFileName) {
		int result = 0;
		ContentValues cv;
		SQLiteDatabase db = getWritableDatabase();
		synchronized(mDatabaseLock) {
			try {
				cv = new ContentValues();
				cv.put("file_name", newFileName);
				cv.put("from_path", fromPath);
				cv.put("to_path", new_from_path);

				result = db.updateWithOnConflict("transferStatus",
						cv,
						"server_unique_id=? and to_path=? and file_name=? and task_todo!=?",
						new String[]{nas_uid, localPath, oldFileName, "DELETE_AT_LOCAL"},
						SQLiteDatabase.CONFLICT_REPLACE);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				close();
			}
		}
		return result;
	}


	/**
	 * Removes duplicate rows that share the five key columns, keeping the one with the largest
	 * non-empty modify_time. For example, ids 4, 5 and 6 whose modify_time values sort with 6 last
	 * keep only id 6. If no duplicate has a non-empty modify_time, the sub-select yields NULL and
	 * "_id != NULL" is never true, so nothing is deleted. Errors are swallowed and the helper is
	 * not closed.
	 */
	public void reOrgnizeTable(String fromPath,
							   String filename,
							   String ServerUniqueId,
							   String nas_uid,
							   String NasUserUid){
		String strFind = "from_path = ? and file_name = ? and server_unique_id = ? and nas_uid = ? and NasUserUid = ? ";
		String strDelete = String.format("Delete from %s " +
						"where %s " +
						"and _id != (select _id from %s where %s and %s != '' order by %s DESC limit 1)",
				"transferStatus",
				strFind,
				"transferStatus",
				strFind,
				"modify_time",
				"modify_time");
		// strFind appears twice, so its arguments are bound twice
		Object[] bindArgs = new Object[]{fromPath, filename, ServerUniqueId, nas_uid, NasUserUid,
				fromPath, filename, ServerUniqueId, nas_uid, NasUserUid};
		SQLiteDatabase db = getWritableDatabase();
		synchronized(mDatabaseLock) {
			try {
				db.execSQL(strDelete, bindArgs);
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Only updates: upload_id is set on rows that match server, from_path, to_path and file_name.
	 * When no row matches, nothing is inserted and 0 is returned.
	 */
	public int insertOrUpdateUploadId(String uploadId, String serverUniqueID, String fromPath, String toPath, String filename){
		int result = 0;
		SQLiteDatabase db = getWritableDatabase();
		synchronized (mDatabaseLock){
			try {
				ContentValues cv = new ContentValues();
				cv.put("upload_id", uploadId);
				result = db.updateWithOnConflict("transferStatus",
						cv,
						String.format("%s=? and %s=? and %s=? and %s=?", "server_unique_id", "from_path", "to_path", "file_name"),
						new String[]{serverUniqueID, fromPath, toPath, filename},
						SQLiteDatabase.CONFLICT_REPLACE);

			}catch (Exception e){
				e.printStackTrace();
			}finally {
				close();
			}
		}
		return result;
	}

	/**
	 * Reads upload_id from the first matching row. Returns null when there is no match, when the
	 * column is NULL, or when the query throws, because the exception is swallowed. The helper is
	 * closed afterwards.
	 */
	public String getUploadId(String serverUniqueID, String fromPath, String toPath, String filename){
	    String uploadId = null;
	    SQLiteDatabase db = getReadableDatabase();
	    Cursor cursor = null;
	    try {
	        cursor = db.rawQuery(String.format("Select %s from %s where %s=? and %s=? and %s=? and %s=?",
                                                    "upload_id",
                                                    "transferStatus",
                                                    "server_unique_id",
                                                    "from_path",
                                                    "to_path",
                                                    "file_name"),
                                    new String[]{serverUniqueID, fromPath, toPath, filename});
	        if(cursor != null && cursor.moveToFirst()){
	            uploadId = cursor.getString(cursor.getColumnIndex("upload_id"));
            }
	    } catch (Exception e){

	    } finally {
	        if(cursor != null)
	            cursor.close();
	        if(db != null)
	            close();
	    }
	    return uploadId;
	}
}
