/*
 * Keeps the download queue in the downloadinfotable table. Rows are added with an insert
 * timestamp, changed by row id or by the server, folder and file-name key, and deleted by those
 * same keys. They are read back as QfileDownloadTask objects. Every method opens its own database
 * handle from the superclass and closes it before returning, so no connection is held between
 * calls. The two readers rebuild a QCL_Server and a QCL_FileItem from each row, and take transfer
 * policies from the app preferences wherever a row leaves them null; getCount applies similar
 * filters but returns only the number of rows.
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

public class DownloadDatabaseManager extends QfileDatabaseManager {

	public DownloadDatabaseManager(Context context) {
		super(context, "transfer_db", null, 6);
	}

	/**
	 * Removes the one row whose _id equals id; an id that matches no row deletes nothing.
	 */
	public void delete(String id) {
		SQLiteDatabase db = getWritableDatabase();
		String[] args = {id};
		db.delete("downloadinfotable", "_id=?", args);
		db.close();
	}

	/**
	 * Removes the rows for one remote file, keyed on server, source folder and file name. The
	 * second update overload and the last branch of getCount use the same three-column key, so two
	 * files with one name in different folders are removed separately.
	 */
	public void delete(String serverId, String fromPath, String sourceFileName) {
		SQLiteDatabase db = getWritableDatabase();
		String[] args = { serverId, fromPath, sourceFileName };
		db.delete("downloadinfotable", "server_id=? and "
				+"from_path=? and "
				+"source_file_name=?", args);
		db.close();
	}

	/**
	 * Clears the whole queue of one server, whatever the folder or status of its rows.
	 */
	public void deleteByServerId(String serverId) {
		SQLiteDatabase db = getWritableDatabase();
		String[] args = {serverId};
		db.delete("downloadinfotable", "server_id=?", args);
		db.close();
	}

	public void deleteAll() {
		SQLiteDatabase db = getWritableDatabase();
		// A null where clause makes SQLite delete every row in the table.
		db.delete("downloadinfotable", null, null);
		db.close();
	}

	public void insert(ContentValues values) {
		// The timestamp is written into the caller's ContentValues, so it stays there if the
		// object is reused; queryAll sorts on this column, newest first.
		values.put("insert_time", QCL_HelperUtil.getUTCDateTimeNow());
		SQLiteDatabase db = getWritableDatabase();
		db.insert("downloadinfotable", null, values);
		db.close();
	}

	public void update(ContentValues values, String id, boolean isCompleted) {
		// complete_time is stamped only when isCompleted is true; otherwise the stored value is
		// kept unless values itself carries one.
		if (isCompleted) {
			values.put("complete_time", QCL_HelperUtil.getUTCDateTimeNow());
		}
		SQLiteDatabase db = getWritableDatabase();
		String[] args = {id};
		db.update("downloadinfotable", values, "_id=?", args);
		db.close();
	}

	/**
	 * Matches on server, from_path and file name, the same key delete uses, so a same-named file
	 * from another folder keeps its own row.
	 */
	public void update(ContentValues values, String serverId, String fromPath, String sourceFileName, boolean isCompleted) {
		if (isCompleted) {
			values.put("complete_time", QCL_HelperUtil.getUTCDateTimeNow());
		}
		SQLiteDatabase db = getWritableDatabase();
		String[] args = { serverId, fromPath, sourceFileName };
		// Every row matching the key is changed, so duplicate rows for one file stay in step.
		db.update("downloadinfotable", values, "server_id=? and "+"from_path=? and "+"source_file_name=?", args);
		db.close();
	}

	/**
	 * Returns every queued task, newest insert first. A null context returns an empty list before
	 * the database is opened, because the policy defaults are read through the context's
	 * preferences.
	 */
	public ArrayList<QfileDownloadTask> queryAll(Context context) {
		ArrayList<QfileDownloadTask> downloadList = new ArrayList<>();
		if(context == null)
			return downloadList;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.query("downloadinfotable", null, null, null, null, null, "insert_time"+" DESC");
			if (cursor != null) {
				// moveToFirst is false on an empty table, so the preference lookups and the loop
				// are skipped and the list stays empty.
				if (cursor.moveToFirst()) {
					// Preference values are the defaults for rows without a stored policy
					int wifiOnly = context.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getInt("wifi_only", 0);
					int downloadRule = context.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getInt("download_rule", 0);
					if (cursor.getCount() > 0) {
						do {
							// Fallbacks are the overwrite rule and network policy 0. They become
							// skip-existing and 1 when download_rule and wifi_only are 1; any
							// other preference value keeps the fallback.
							Integer overwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;
							Integer networkPolicy = 0;
							int net_index = cursor.getColumnIndex("network_policy");
							int overwrite_index = cursor.getColumnIndex("overwrite_policy");
							if(wifiOnly==1) {
								networkPolicy = 1;
							}
							if(downloadRule==1) {
								overwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_SKIP_EXISTING;
							}

							QCL_Server server = new QCL_Server();
							server.setID(cursor.getString(cursor.getColumnIndex("server_id")));
							// The server id doubles as the unique id here, which query does not
							// set.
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

							String sourcefilename = cursor.getString(cursor.getColumnIndex("source_file_name"));
							String extension = "";
							// Example: "archive.tar.gz" has its last dot at 7+4=11, below length
							// 14 minus 1, giving "gz". In ".bashrc" the dot is at 0 and in "file."
							// it is the last character, so both keep an empty extension.
							int extpos = sourcefilename.lastIndexOf('.');
							if ((extpos > 0) && (extpos < sourcefilename.length() - 1)) {
								extension = sourcefilename.substring(extpos + 1).toLowerCase();
							}

							String fromPath = cursor.getString(cursor.getColumnIndex("from_path"));
							String toPath = cursor.getString(cursor.getColumnIndex("to_path"));
							String contentType = cursor.getString(cursor.getColumnIndex("content_type"));
							String insertTime = cursor.getString(cursor.getColumnIndex("insert_time"));
							String modifyTime = cursor.getString(cursor.getColumnIndex("modify_time"));
							String completeTime = cursor.getString(cursor.getColumnIndex("complete_time"));
							String sourcefileSize = cursor.getString(cursor.getColumnIndex("file_size"));
							String network_policy = cursor.getString(net_index);
							// A stored value overrides the preference: wifi_only 1 with
							// network_policy "0" in the row gives 0. A non-numeric value throws
							// and ends the read.
							if(network_policy != null)
								networkPolicy = Integer.valueOf(network_policy);
							String overwrite_policy = cursor.getString(overwrite_index);
							if(overwrite_policy != null) {
								overwritePolicy = Integer.valueOf(overwrite_policy);
							}

							// Name, extension, source folder, modification time and size come from
							// the row; the other constructor arguments are fixed empty strings,
							// false and null.
							QCL_FileItem item = new QCL_FileItem(sourcefilename,
									extension,
									"",
									fromPath,
									"",
									modifyTime, false, "", "", "", "", "",
									sourcefileSize, null);
							// task_status must hold an integer string; a null or non-numeric value
							// throws NumberFormatException, which the catch below absorbs.
							item.setTransferStatus(Integer.parseInt(cursor.getString(cursor.getColumnIndex("task_status"))));
							item.setDownloadDestPath(toPath);
							item.setType(contentType);
							item.setInsertTime(insertTime);
							item.setCompleteTime(completeTime);
							QfileDownloadTask task = new QfileDownloadTask();
							task.setNetworkPolicy(networkPolicy);
							task.setOverwritePolicy(overwritePolicy);
							task.setServer(server);
							task.setFileItem(item);
							downloadList.add(task);
							// Advancing before the isAfterLast test stops the loop right after the
							// last row.
							cursor.moveToNext();
						} while (!cursor.isAfterLast());
					}
				}
			}
		} catch (Exception ex) {
			// Exceptions are only printed, so the caller receives the tasks built before the
			// failing row, possibly none.
			ex.printStackTrace();
		} finally {
			if(cursor!=null){cursor.close();}
		}
		// The cursor has already been released in the finally block before the database handle is
		// closed.
		db.close();

		return downloadList;
	}

	/**
	 * Builds tasks with the same row mapping as queryAll, but only for one server and sorted by
	 * file name from A to Z instead of by insert time.
	 */
	public ArrayList<QfileDownloadTask> query(Context context, String serverId) {
		ArrayList<QfileDownloadTask> downloadList = new ArrayList<>();
		if(context==null)
			return downloadList;

		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		try {
			String[] args = {serverId};
			cursor = db.query("downloadinfotable", null, "server_id=?", args, null, null, "source_file_name"+" ASC");

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					// Preference values are the defaults for rows without a stored policy
					int wifiOnly = context.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getInt("wifi_only", 0);
					int downloadRule = context.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getInt("download_rule", 0);
					if (cursor.getCount() > 0) {
						do {
							Integer overwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;
							Integer networkPolicy = 0;
							int net_index = cursor.getColumnIndex("network_policy");
							int overwrite_index = cursor.getColumnIndex("overwrite_policy");
							if(wifiOnly==1) {
								networkPolicy = 1;
							}
							if(downloadRule==1) {
								overwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_SKIP_EXISTING;
							}

							QCL_Server server = new QCL_Server();
							server.setID(cursor.getString(cursor.getColumnIndex("server_id")));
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

							String sourcefilename = cursor.getString(cursor.getColumnIndex("source_file_name"));
							String extension = "";
							int extpos = sourcefilename.lastIndexOf('.');
							if ((extpos > 0) && (extpos < sourcefilename.length() - 1)) {
								extension = sourcefilename.substring(extpos + 1).toLowerCase();
							}

							String fromPath = cursor.getString(cursor.getColumnIndex("from_path"));
							String toPath = cursor.getString(cursor.getColumnIndex("to_path"));
							String contentType = cursor.getString(cursor.getColumnIndex("content_type"));
							String insertTime = cursor.getString(cursor.getColumnIndex("insert_time"));
							String modifyTime = cursor.getString(cursor.getColumnIndex("modify_time"));
							String completeTime = cursor.getString(cursor.getColumnIndex("complete_time"));
							String sourcefileSize = cursor.getString(cursor.getColumnIndex("file_size"));
							String network_policy = cursor.getString(net_index);
							if(network_policy != null)
								networkPolicy = Integer.valueOf(network_policy);
							String overwrite_policy = cursor.getString(overwrite_index);
							if(overwrite_policy != null) {
								overwritePolicy = Integer.valueOf(overwrite_policy);
							}

							QCL_FileItem item = new QCL_FileItem(sourcefilename,
									extension,
									"",
									fromPath,
									"",
									modifyTime, false, "", "", "", "", "",
									sourcefileSize, null);
							item.setTransferStatus(Integer.parseInt(cursor.getString(cursor.getColumnIndex("task_status"))));
							item.setDownloadDestPath(toPath);
							item.setType(contentType);
							item.setInsertTime(insertTime);
							item.setCompleteTime(completeTime);
							QfileDownloadTask task = new QfileDownloadTask();
							task.setNetworkPolicy(networkPolicy);
							task.setOverwritePolicy(overwritePolicy);
							task.setServer(server);
							task.setFileItem(item);
							downloadList.add(task);

							cursor.moveToNext();

						} while (!cursor.isAfterLast());
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if(cursor!=null){cursor.close();}
		}
		db.close();

		return downloadList;
	}

	/**
	 * A null serverId or file drops that column from the filter. Both null counts every row. The
	 * sort order does not affect the count. fromPath is matched only when both are given.
	 */
	public int getCount(String serverId, String fromPath, String file) {
		try {
			SQLiteDatabase db = getReadableDatabase();
			Cursor cursor = null;
			// -1 when the query fails or yields no cursor
			int count = -1;
			try {
				// Example: getCount("s1", "/docs", null) takes the server-only branch and counts
				// every row of s1 in any folder, while getCount(null, "/docs", "a.txt") counts
				// "a.txt" across all servers and folders.
				if (serverId == null && file == null) {
					cursor = db.query("downloadinfotable", null, null, null, null, null, "insert_time" + " DESC");
				} else if(serverId!=null && file == null) {
					cursor = db.query("downloadinfotable", null, "server_id=?", new String[]{serverId}, null, null, "insert_time" + " ASC");
				} else if(serverId==null && file != null) {
					cursor = db.query("downloadinfotable", null, "source_file_name=?", new String[]{file}, null, null, "insert_time" + " ASC");
				} else {
					// Here fromPath is bound as given, so it must equal the stored from_path
					// exactly.
					cursor = db.query("downloadinfotable", null, "server_id=? and "+"from_path=? and "+"source_file_name=?", new String[]{serverId, fromPath, file}, null, null, "insert_time" + " DESC");
				}
				if (cursor != null) {
					// The cursor's count is the number of matching rows, 0 when none match.
					count = cursor.getCount();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if(cursor != null) cursor.close();
			}
			db.close();
			return count;
		} catch (Exception e) {
			DebugLog.log("Exception: "+e.toString());
			return 0;
		}
	}

}
