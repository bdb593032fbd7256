/*
 * Stores upload transfer records in the SQLite table "uploadinfotable" of the "transfer_db"
 * database and reads them back as QfileUploadTask objects. Each write method opens its own
 * writable handle and closes it before returning, so calls need no set-up order. Rows are keyed
 * for deletes and updates by server_id, to_path and source_file_name, or by _id. queryAll rebuilds
 * a server, a file item and the network and overwrite policies from each row, and uses the app's
 * saved preferences only where a row leaves a policy column null.
 */
package com.zendavel.qsync.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zendavel.qsync.common.database.QfileDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.definevalue.QCL_FileTransferPolicy;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

public class UploadDatabaseManager extends QfileDatabaseManager {
	public UploadDatabaseManager(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	public UploadDatabaseManager(Context context) {
		// Schema version 6 is passed to the base helper, which owns table creation and upgrades.
		super(context, "transfer_db", null, 6);
	}
	
	/**
	 * Removes only the rows matching all three keys, so a file of the same name bound for another
	 * folder keeps its own row.
	 */
	public void delete(String serverId,String targetPath,String sourceFileName){
		SQLiteDatabase db = getWritableDatabase();
		db.delete("uploadinfotable", "server_id=? and to_path=? and source_file_name=?", new String[] {serverId,targetPath,sourceFileName});
		db.close();
	}
	
	/**
	 * Clears every upload record of one server, whatever its path or file.
	 */
	public void deleteByServerId(String serverId){
		SQLiteDatabase db = getWritableDatabase();
		db.delete("uploadinfotable", "server_id=?", new String[] {serverId});
		db.close();
	}
	
	public void deleteAll(){
		SQLiteDatabase db = getWritableDatabase();
		db.delete("uploadinfotable", null, null);
		db.close();
	}

	/**
	 * The caller's ContentValues must already name the table's columns; nothing is added here.
	 */
	public void insert(ContentValues values) {
		SQLiteDatabase db = getWritableDatabase();
		db.insert("uploadinfotable", null, values);
		db.close();
	}

	/**
	 * When isFinished is true, complete_time is put into the caller's own values map before
	 * writing, so that map keeps the timestamp after the call.
	 */
	public void update(ContentValues values, String id, boolean isFinished) {
		if (isFinished) {
			values.put("complete_time",	QCL_HelperUtil.getUTCDateTimeNow());
		}
		SQLiteDatabase db = getWritableDatabase();
		db.update("uploadinfotable", values, "_id=?",
				new String[] {id });
		db.close();
	}

	/**
	 * Matches on server, to_path and source file name, the same key delete uses, so a file of the
	 * same name bound for another folder keeps its own row.
	 */
	public void update(ContentValues values, String sid, String targetPath, String filePath,
			boolean isFinished) {
		// Same completion stamping as the id-based update; it changes the caller's map too.
		if (isFinished) {
			values.put("complete_time",	QCL_HelperUtil.getUTCDateTimeNow());
		}
		SQLiteDatabase db = getWritableDatabase();
		db.update("uploadinfotable", values,
				"server_id=? and to_path=? and source_file_name=?",
				new String[] { sid, targetPath, filePath });
		db.close();
	}

	/**
	 * Returns -1 when the query throws and 0 when nothing matches. A null sid or filepath drops
	 * that filter, so passing null for both counts every row. targetPath (to_path) is matched
	 * only when both are given.
	 */
	public int getCount(String sid, String targetPath, String filepath) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		int count = -1;
		try {
			// The ORDER BY clauses do not change the count; only the WHERE filter matters.
			if (sid == null && filepath == null) {
				cursor = db.query("uploadinfotable", null, null, null, null,
						null, "insert_time DESC");
			} else if (sid != null && filepath == null) {
				cursor = db.query("uploadinfotable", null, "server_id=?",
						new String[] { sid }, null, null, "insert_time ASC");
			} else if (sid == null && filepath != null) {
				cursor = db.query("uploadinfotable", null,
						"source_file_name=?", new String[] { filepath }, null,
						null, "insert_time ASC");
			} else {
				cursor = db.query("uploadinfotable", null,
						"server_id=? and to_path=? and source_file_name=?", new String[] {
								sid, targetPath, filepath }, null, null, "insert_time DESC");
			}
			// count stays -1 if the query threw before this point, which lets callers tell a
			// failure apart from an empty result of 0.
			if (cursor != null) {
				count = cursor.getCount();
			}
		} catch (Exception e) {
			DebugLog.log("Exception: " + e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.close();
		}
		return count;
	}

	/**
	 * Unlike getCount, the two-key branch filters on server_id and source_file_name without
	 * to_path. The cursor is returned open, and the caller must close it.
	 */
	public Cursor query(String sid, String path) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor result = null;
		if (sid == null && path == null) {
			result =  db.query("uploadinfotable", null, null, null, null, null,
					"insert_time DESC");
		} else if (sid != null && path == null) {
			result =  db.query("uploadinfotable", null, "server_id=?",
					new String[] { sid }, null, null, "insert_time ASC");
		} else if (sid == null && path != null) {
			result =  db.query("uploadinfotable", null, "source_file_name=?",
					new String[] { path }, null, null, "insert_time ASC");
		} else {
			result =  db.query("uploadinfotable", null,
					"server_id=? and source_file_name=?", new String[] { sid,
							path }, null, null, "insert_time DESC");
		}
		return result;
	}

	public ArrayList<QfileUploadTask> queryAll(Context context) {
		ArrayList<QfileUploadTask> fileItems = new ArrayList<QfileUploadTask>();
		// With no context the preferences cannot be read, so an empty list is returned and the
		// table is not queried.
		if(context == null){
			return fileItems;
		}
		Cursor cursor = getReadableDatabase().query("uploadinfotable", null,
				null, null, null, null, "insert_time DESC");
		if (cursor != null) {
			try {
				// moveToFirst comes before the count check, so an empty table returns early and
				// the finally block still closes the cursor.
				cursor.moveToFirst();
				// A missing preference reads as 0, which keeps the network policy at 0 and the
				// overwrite rule at overwrite.
				int wifiOnlyValue = context.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getInt("wifi_only", 0);
				int uploadRuleValue = context.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getInt("upload_rule", 0);
				if (cursor.getCount() <= 0) {
					return fileItems;
				}
				do {
					Integer id = Integer.valueOf(cursor.getInt(cursor
							.getColumnIndex("_id")));
							int fileTransferNetworkPolicy = 0;
							int fileTransferOverwriteRule = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;
					// Preference defaults are applied first; a non-null policy column in the row
					// replaces them further down.
					if(wifiOnlyValue == 1){
						fileTransferNetworkPolicy = 1;
					}
					if(uploadRuleValue == 1){
						fileTransferOverwriteRule = QCL_FileTransferPolicy.OVERWRITE_RULE_SKIP_EXISTING;
					}
					QCL_Server server = new QCL_Server();
					// server_id fills both the ID and the unique ID of the rebuilt server.
					server.setID(cursor.getString(cursor.getColumnIndex("server_id")));
					server.setUniqueID(cursor.getString(cursor.getColumnIndex("server_id")));
					server.setName(cursor.getString(cursor.getColumnIndex("server_name")));
					server.setHost(cursor.getString(cursor.getColumnIndex("server_host")));
					server.setLocalIP(server.converStringToIPList(cursor.getString(cursor.getColumnIndex("server_local_ip"))));
					server.setMycloudnas(cursor.getString(cursor.getColumnIndex("server_mycloudnas_name")));
					server.setDDNS(cursor.getString(cursor.getColumnIndex("server_ddns")));
					server.setExternalIP(cursor.getString(cursor.getColumnIndex("server_external_ip")));
					server.setPort(cursor.getString(cursor.getColumnIndex("server_port")));
					server.setSSL(cursor.getString(cursor.getColumnIndex("ssl_login")));
					server.setUsername(cursor.getString(cursor.getColumnIndex("user_name")));
					server.setPassword(cursor.getString(cursor.getColumnIndex("password")));

					String sourecFileName = cursor.getString(cursor.getColumnIndex("source_file_name"));
		            String sourceFileExt = "";
		            // The extension is taken only after a dot that is neither first nor last.
		            // "photo.JPG" gives extIndex 5 and the extension "jpg". ".bashrc" (dot at 0)
		            // and "file." (trailing dot) both give "".
		            int extIndex = sourecFileName.lastIndexOf('.');
		            String targetPath = null,insertTime = null,modifyTime = null,completeTime = null,fileSize = null;
		            if ((extIndex > 0) && (extIndex < (sourecFileName.length() - 1))) {
		            	sourceFileExt = sourecFileName.substring(extIndex +1).toLowerCase();
		            }
		            String sourceFilePath = cursor.getString(cursor.getColumnIndex("from_path"));
		            targetPath = cursor.getString(cursor.getColumnIndex("to_path"));
		            insertTime = cursor.getString(cursor.getColumnIndex("insert_time"));
		            modifyTime = cursor.getString(cursor.getColumnIndex("modify_time"));
		            completeTime = cursor.getString(cursor.getColumnIndex("complete_time"));
		            fileSize = cursor.getString(cursor.getColumnIndex("file_size"));
		            String networkPolicyValue = cursor.getString(cursor.getColumnIndex("network_policy"));
		            // Each row's stored network policy overrides the preference value for that
		            // task only.
		            if(networkPolicyValue != null){
		            	fileTransferNetworkPolicy = Integer.valueOf(networkPolicyValue);
		            }
		            String overwriteRuleValue = cursor.getString(cursor.getColumnIndex("overwrite_policy"));
		            if(overwriteRuleValue != null){
		            	fileTransferOverwriteRule = Integer.valueOf(overwriteRuleValue);
		            }
		            QCL_FileItem fileItem = new QCL_FileItem(sourecFileName,sourceFileExt,"",sourceFilePath,"",modifyTime,false,"","","","","",fileSize,null);
		            // A task_status that is null or not numeric throws here. The catch below then
		            // stops the loop, and the rows built so far are still returned.
		            fileItem.setTransferStatus(Integer.parseInt(cursor.getString(cursor.getColumnIndex("task_status"))));
		            fileItem.setInsertTime(insertTime);
		            fileItem.setCompleteTime(completeTime);
		            fileItem.setTargetPath(targetPath);
					QfileUploadTask task = new QfileUploadTask();
					task.setNetworkPolicy(fileTransferNetworkPolicy);
					task.setOverwritePolicy(fileTransferOverwriteRule);
					task.setServer(server);
					task.setFileItem(fileItem);
					fileItems.add(task);
					// The do-while relies on the earlier count check; advancing past the last row
					// ends the loop.
					cursor.moveToNext();
				} while (!cursor.isAfterLast());
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				cursor.close();
			}
		}
		return fileItems;
	}
}
