/*
 * Stores upload tasks as rows of the "photoautouploadtable" table in the SQLite database
 * "transfer_db", opened at version 6 through the inherited helper. Tasks are added, updated and
 * removed one by one, and they are read back into QsyncUploadTask objects that each carry a
 * rebuilt QCL_Server. A row is identified by four columns together: server id, file name, file
 * path and destination folder. Each method opens its own database handle and closes it before
 * returning, so no connection or cursor state is shared between calls. The status column filters
 * the queries, with 0, 1 and 2 each handled by particular methods below.
 */
package com.zendavel.qsync.qsync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zendavel.qsync.common.database.QfileDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

public class QsyncUploadTaskDatabaseManager extends QfileDatabaseManager {

    /**
     * Passes the database name, a null argument and version 6 to the parent. No CREATE statement
     * appears in this class, so every statement here relies on the table already existing.
     */
    public QsyncUploadTaskDatabaseManager(Context context) {
        super(context, "transfer_db", null, 6);
    }

    public boolean insert(ContentValues cv) {
        // Writes the current UTC time into the caller's ContentValues, replacing any insert_time
        // the caller set. Every reader below sorts on this column, so the moment of insertion
        // decides a task's place in the queue.
        cv.put("insert_time", QCL_HelperUtil.getUTCDateTimeNow());
        SQLiteDatabase db = this.getWritableDatabase();
        // SQLiteDatabase.insert returns -1 when the row could not be written, so the result is
        // true only for a stored row. Nothing here checks for an existing row with the same four
        // key columns first.
        boolean result = db.insert("photoautouploadtable", null, cv) != -1;
        db.close();
        return result;
    }

    /**
     * The WHERE values are read back out of cv itself, so cv must hold server_id,
     * upload_file_name, upload_file_path and upload_dest_folder as Strings; otherwise the cast
     * fails. Those same values are also written into the matched row, which leaves them unchanged.
     */
    public boolean update(ContentValues cv, boolean updateInsertTime) {
        // Refreshing insert_time moves the task behind every row inserted earlier, because
        // getWaitingTask and the other readers sort by insert_time ascending.
        if (updateInsertTime) {
            cv.put("insert_time", QCL_HelperUtil.getUTCDateTimeNow());
        }
        SQLiteDatabase db = this.getWritableDatabase();
        int nRows = db.update("photoautouploadtable",
                cv,
                "server_id=? and upload_file_name=? and upload_file_path=? and upload_dest_folder=?",
                new String[]{
                        (String) cv.get("server_id"),
                        (String) cv.get("upload_file_name"),
                        (String) cv.get("upload_file_path"),
                        (String) cv.get("upload_dest_folder")
                }
        );
        DebugLog.log("nRows: " + nRows);
        // True when at least one row matched the four-column key. It is false when no such row
        // exists, even if cv was valid.
        boolean result = nRows > 0;
        db.close();
        return result;
    }

    /**
     * Builds the key from the task and its server's unique id. For the match to succeed, those
     * values must equal the strings stored at insert or update time.
     */
    public boolean delete(QsyncUploadTask taskInfo) {
        boolean result = false;
        // A null task or a task without a server returns false without opening the database.
        if (taskInfo != null && taskInfo.getServer() != null) {
            QCL_Server server = taskInfo.getServer();
            SQLiteDatabase db = this.getWritableDatabase();
            int rowsDeleted = db.delete("photoautouploadtable",
                    "server_id=? and upload_file_name=? and upload_file_path=? and upload_dest_folder=?",
                    new String[]{
                            server.getUniqueID(),
                            taskInfo.getLocalFileName(),
                            taskInfo.getLocalFilePath(),
                            taskInfo.getRemoteFolderPath()
                    });
            if (rowsDeleted > 0) {
                result = true;
            }
            // The handle is closed inside the branch because it is opened only there.
            db.close();
        }
        return result;
    }

    /**
     * Drops the table itself rather than deleting its rows. Nothing in this class recreates it, so
     * any later call here depends on the table being rebuilt before it runs.
     */
    public void deleteAll() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS photoautouploadtable");
        db.close();
    }

    public void deleteAllCompletedTask() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes every row whose status is 1. Status 1 is also the value excluded by
        // getAllIncompletedTask and querySSLIncompletedTaskCount.
        int rowsDeleted = db.delete("photoautouploadtable",
                "upload_task_status=?",
                new String[]{
                        "1"
                });
        DebugLog.log("rowsDeleted: " + rowsDeleted);
        db.close();
    }

    public void deleteAllTaskByServerID(String serverId) {
        // A null or empty id returns before the database is opened, so it can never match every
        // row.
        if (serverId == null || serverId.equals("")) {
            return;
        }
        SQLiteDatabase db = this.getWritableDatabase();
        int rowsDeleted = db.delete("photoautouploadtable",
                "server_id=?",
                new String[]{
                        serverId
                });
        DebugLog.log("deleteAllTaskByServerID: " + rowsDeleted);
        db.close();
    }

    /**
     * Returns at most taskCount rows with status 0, oldest insert_time first. For example, a
     * taskCount of 5 becomes the LIMIT string "5". A count of 0 returns an empty list, and a
     * negative count means no limit in SQLite.
     */
    public ArrayList<QsyncUploadTask> getWaitingTask(int taskCount) {
        ArrayList<QsyncUploadTask> taskArr = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("photoautouploadtable",
                    null,
                    "upload_task_status=?",
                    new String[]{"0"},
                    null,
                    null,
                    "insert_time ASC",
                    (taskCount + "").toString()
            );
            // On an empty result moveToFirst is false, so the loop is skipped and an empty list is
            // returned.
            if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
                do {
                    QsyncUploadTask taskInfo = new QsyncUploadTask();
                    QCL_Server server = new QCL_Server();
                    // The single server_id column fills both the ID and the unique ID. This is why
                    // delete, which matches on getUniqueID, finds the same row again.
                    server.setID(cursor.getString(cursor.getColumnIndex("server_id")));
                    server.setUniqueID(cursor.getString(cursor.getColumnIndex("server_id")));
                    server.setName(cursor.getString(cursor.getColumnIndex("server_name")));
                    server.setSSL(cursor.getString(cursor.getColumnIndex("server_use_ssl")));
                    server.setHost(cursor.getString(cursor.getColumnIndex("server_host")));
                    // The local IP column holds one string, which the server object turns into its
                    // list form through converStringToIPList.
                    server.setLocalIP(server.converStringToIPList(cursor.getString(cursor.getColumnIndex("server_local_ip"))));
                    server.setMycloudnas(cursor.getString(cursor.getColumnIndex("server_mycloudnas_name")));
                    server.setDDNS(cursor.getString(cursor.getColumnIndex("server_ddns")));
                    server.setExternalIP(cursor.getString(cursor.getColumnIndex("server_external_ip")));
                    server.setPort(cursor.getString(cursor.getColumnIndex("server_port")));
                    server.setUsername(cursor.getString(cursor.getColumnIndex("user_name")));
                    server.setPassword(cursor.getString(cursor.getColumnIndex("password")));
                    taskInfo.setServer(server);
                    taskInfo.setLocalFileName(cursor.getString(cursor.getColumnIndex("upload_file_name")));
                    // The size is stored as text and parsed here. A null or non-numeric value
                    // throws NumberFormatException, which ends the whole loop. If the third row is
                    // bad, for example, the returned list holds only the first two tasks.
                    Long localFileSize = Long.valueOf(cursor.getString(cursor.getColumnIndex("local_file_size")));
                    taskInfo.setTotalFileLengthInBytes(localFileSize);
                    taskInfo.setRemoteFolderPath(cursor.getString(cursor.getColumnIndex("upload_dest_folder")));
                    // Status is set to 0 without reading the column, since the query admits only
                    // rows with status 0.
                    taskInfo.setStatus(0);
                    // Both policy columns are parsed from text the same way as the size, so a bad
                    // value also stops the loop at that row.
                    taskInfo.setNetworkPolicy(Integer.valueOf(cursor.getString(cursor.getColumnIndex("upload_task_network_policy"))));
                    taskInfo.setOverwritePolicy(Integer.valueOf(cursor.getString(cursor.getColumnIndex("upload_task_overwrite_policy"))));
                    taskInfo.setInsertTime(cursor.getString(cursor.getColumnIndex("insert_time")));
                    taskArr.add(taskInfo);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // Any failure during the query or while mapping rows is printed, not rethrown. The
            // caller receives whatever tasks were added before the failure.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // The database is closed only after the finally block has closed the cursor.
        db.close();
        return taskArr;
    }

    /**
     * Returns every row with status 2, oldest first. A null limit means no limit.
     */
    public ArrayList<QsyncUploadTask> getAllFailedTask() {
        ArrayList<QsyncUploadTask> taskArr = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("photoautouploadtable",
                    null,
                    "upload_task_status=?",
                    new String[]{"2"},
                    null,
                    null,
                    "insert_time ASC",
                    null
            );
            if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
                do {
                    QsyncUploadTask taskInfo = new QsyncUploadTask();
                    QCL_Server server = new QCL_Server();
                    server.setID(cursor.getString(cursor.getColumnIndex("server_id")));
                    server.setUniqueID(cursor.getString(cursor.getColumnIndex("server_id")));
                    server.setName(cursor.getString(cursor.getColumnIndex("server_name")));
                    server.setSSL(cursor.getString(cursor.getColumnIndex("server_use_ssl")));
                    server.setHost(cursor.getString(cursor.getColumnIndex("server_host")));
                    server.setLocalIP(server.converStringToIPList(cursor.getString(cursor.getColumnIndex("server_local_ip"))));
                    server.setMycloudnas(cursor.getString(cursor.getColumnIndex("server_mycloudnas_name")));
                    server.setDDNS(cursor.getString(cursor.getColumnIndex("server_ddns")));
                    server.setExternalIP(cursor.getString(cursor.getColumnIndex("server_external_ip")));
                    server.setPort(cursor.getString(cursor.getColumnIndex("server_port")));
                    server.setUsername(cursor.getString(cursor.getColumnIndex("user_name")));
                    server.setPassword(cursor.getString(cursor.getColumnIndex("password")));
                    taskInfo.setServer(server);
                    taskInfo.setLocalFileName(cursor.getString(cursor.getColumnIndex("upload_file_name")));
                    Long localFileSize = Long.valueOf(cursor.getString(cursor.getColumnIndex("local_file_size")));
                    taskInfo.setTotalFileLengthInBytes(localFileSize);
                    taskInfo.setRemoteFolderPath(cursor.getString(cursor.getColumnIndex("upload_dest_folder")));
                    // Status is fixed to 2 to match the selection, just as getWaitingTask fixes 0.
                    taskInfo.setStatus(2);
                    taskInfo.setNetworkPolicy(Integer.valueOf(cursor.getString(cursor.getColumnIndex("upload_task_network_policy"))));
                    taskInfo.setOverwritePolicy(Integer.valueOf(cursor.getString(cursor.getColumnIndex("upload_task_overwrite_policy"))));
                    taskInfo.setInsertTime(cursor.getString(cursor.getColumnIndex("insert_time")));
                    taskArr.add(taskInfo);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        db.close();
        return taskArr;
    }

    /**
     * Selects every row whose status is not 1, so rows with 0, 2 or any other value such as 3 come
     * back, oldest first.
     */
    public ArrayList<QsyncUploadTask> getAllIncompletedTask() {
        ArrayList<QsyncUploadTask> taskArr = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("photoautouploadtable",
                    null,
                    "upload_task_status<>?",
                    new String[]{"1"},
                    null,
                    null,
                    "insert_time ASC",
                    null
            );
            if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
                do {
                    QsyncUploadTask taskInfo = new QsyncUploadTask();
                    QCL_Server server = new QCL_Server();
                    server.setID(cursor.getString(cursor.getColumnIndex("server_id")));
                    server.setUniqueID(cursor.getString(cursor.getColumnIndex("server_id")));
                    server.setName(cursor.getString(cursor.getColumnIndex("server_name")));
                    server.setSSL(cursor.getString(cursor.getColumnIndex("server_use_ssl")));
                    server.setHost(cursor.getString(cursor.getColumnIndex("server_host")));
                    server.setLocalIP(server.converStringToIPList(cursor.getString(cursor.getColumnIndex("server_local_ip"))));
                    server.setMycloudnas(cursor.getString(cursor.getColumnIndex("server_mycloudnas_name")));
                    server.setDDNS(cursor.getString(cursor.getColumnIndex("server_ddns")));
                    server.setExternalIP(cursor.getString(cursor.getColumnIndex("server_external_ip")));
                    server.setPort(cursor.getString(cursor.getColumnIndex("server_port")));
                    server.setUsername(cursor.getString(cursor.getColumnIndex("user_name")));
                    server.setPassword(cursor.getString(cursor.getColumnIndex("password")));
                    taskInfo.setServer(server);
                    taskInfo.setLocalFileName(cursor.getString(cursor.getColumnIndex("upload_file_name")));
                    Long localFileSize = Long.valueOf(cursor.getString(cursor.getColumnIndex("local_file_size")));
                    taskInfo.setTotalFileLengthInBytes(localFileSize);
                    taskInfo.setRemoteFolderPath(cursor.getString(cursor.getColumnIndex("upload_dest_folder")));
                    // The real stored status is read here because the filter lets several values
                    // through.
                    taskInfo.setStatus(cursor.getInt(cursor.getColumnIndex("upload_task_status")));
                    taskInfo.setNetworkPolicy(Integer.valueOf(cursor.getString(cursor.getColumnIndex("upload_task_network_policy"))));
                    taskInfo.setOverwritePolicy(Integer.valueOf(cursor.getString(cursor.getColumnIndex("upload_task_overwrite_policy"))));
                    taskInfo.setInsertTime(cursor.getString(cursor.getColumnIndex("insert_time")));
                    taskArr.add(taskInfo);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        db.close();
        return taskArr;
    }

    /**
     * Counts rows whose server_use_ssl column equals "1" and whose status is not 1. The two "1"
     * arguments bind in that order.
     */
    public int querySSLIncompletedTaskCount() {
        SQLiteDatabase db = this.getReadableDatabase();
        int resultNum = 0;
        Cursor cursor = null;
        try {
            cursor = db.query("photoautouploadtable",
                    null,
                    "server_use_ssl=? and upload_task_status<>?",
                    new String[]{"1", "1"},
                    null,
                    null,
                    "insert_time DESC"
            );
            // This early return closes the database itself because it skips the close after the
            // finally block. The finally block still runs and finds a null cursor.
            if (null == cursor) {
                db.close();
                return 0;
            }
            // An empty result leaves resultNum at 0. Otherwise getCount gives the number of
            // matching rows, and the DESC ordering has no effect on that count.
            if (cursor.moveToFirst()) {
                resultNum = cursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        db.close();
        return resultNum;
    }

    /**
     * Returns every row in the table, oldest insert_time first, whatever its status.
     */
    public ArrayList<QsyncUploadTask> queryAll() {
        ArrayList<QsyncUploadTask> taskArr = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("photoautouploadtable",
                    null,
                    null,
                    null,
                    null,
                    null,
                    "insert_time ASC"
            );
            // A null cursor returns the empty list after closing the database, as
            // querySSLIncompletedTaskCount does.
            if (null == cursor) {
                db.close();
                return taskArr;
            }
            if (cursor.moveToFirst() && cursor.getCount() > 0) {
                do {
                    QsyncUploadTask taskInfo = new QsyncUploadTask();
                    QCL_Server server = new QCL_Server();
                    server.setID(cursor.getString(cursor.getColumnIndex("server_id")));
                    server.setUniqueID(cursor.getString(cursor.getColumnIndex("server_id")));
                    server.setName(cursor.getString(cursor.getColumnIndex("server_name")));
                    server.setSSL(cursor.getString(cursor.getColumnIndex("server_use_ssl")));
                    server.setHost(cursor.getString(cursor.getColumnIndex("server_host")));
                    server.setLocalIP(server.converStringToIPList(cursor.getString(cursor.getColumnIndex("server_local_ip"))));
                    server.setMycloudnas(cursor.getString(cursor.getColumnIndex("server_mycloudnas_name")));
                    server.setDDNS(cursor.getString(cursor.getColumnIndex("server_ddns")));
                    server.setExternalIP(cursor.getString(cursor.getColumnIndex("server_external_ip")));
                    server.setPort(cursor.getString(cursor.getColumnIndex("server_port")));
                    server.setUsername(cursor.getString(cursor.getColumnIndex("user_name")));
                    server.setPassword(cursor.getString(cursor.getColumnIndex("password")));
                    taskInfo.setServer(server);
                    taskInfo.setLocalFileName(cursor.getString(cursor.getColumnIndex("upload_file_name")));
                    Long localFileSize = Long.valueOf(cursor.getString(cursor.getColumnIndex("local_file_size")));
                    taskInfo.setTotalFileLengthInBytes(localFileSize);
                    taskInfo.setRemoteFolderPath(cursor.getString(cursor.getColumnIndex("upload_dest_folder")));
                    taskInfo.setStatus(cursor.getInt(cursor.getColumnIndex("upload_task_status")));
                    taskInfo.setNetworkPolicy(Integer.valueOf(cursor.getString(cursor.getColumnIndex("upload_task_network_policy"))));
                    taskInfo.setOverwritePolicy(Integer.valueOf(cursor.getString(cursor.getColumnIndex("upload_task_overwrite_policy"))));
                    taskInfo.setInsertTime(cursor.getString(cursor.getColumnIndex("insert_time")));
                    // a task stored with status 3 is reported as status 0
                    if (taskInfo.getStatus() == 3) {
                        // Only this overload performs the mapping. queryAll(String, boolean) and
                        // getAllIncompletedTask return a stored 3 as 3.
                        taskInfo.setStatus(0);
                    }
                    taskArr.add(taskInfo);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        db.close();
        return taskArr;
    }

    /**
     * orderBy is placed into the ORDER BY clause word for word, followed by ASC or DESC. For
     * example, ("insert_time", false) gives "insert_time DESC". A name that is not a column makes
     * the query fail, and the catch below then returns an empty list.
     */
    public ArrayList<QsyncUploadTask> queryAll(String orderBy, boolean asc) {
        ArrayList<QsyncUploadTask> taskArr = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("photoautouploadtable",
                    null,
                    null,
                    null,
                    null,
                    null,
                    orderBy + (asc ? " ASC" : " DESC")
            );
            if (null == cursor) {
                db.close();
                return taskArr;
            }
            DebugLog.log("calling cursor.moveToFirst()");
            if (cursor.moveToFirst() && cursor.getCount() > 0) {
                do {
                    DebugLog.log("cursor.getCount() > 0, new task");
                    QsyncUploadTask taskInfo = new QsyncUploadTask();
                    QCL_Server server = new QCL_Server();
                    server.setID(cursor.getString(cursor.getColumnIndex("server_id")));
                    server.setUniqueID(cursor.getString(cursor.getColumnIndex("server_id")));
                    server.setName(cursor.getString(cursor.getColumnIndex("server_name")));
                    server.setSSL(cursor.getString(cursor.getColumnIndex("server_use_ssl")));
                    server.setHost(cursor.getString(cursor.getColumnIndex("server_host")));
                    server.setLocalIP(server.converStringToIPList(cursor.getString(cursor.getColumnIndex("server_local_ip"))));
                    server.setMycloudnas(cursor.getString(cursor.getColumnIndex("server_mycloudnas_name")));
                    server.setDDNS(cursor.getString(cursor.getColumnIndex("server_ddns")));
                    server.setExternalIP(cursor.getString(cursor.getColumnIndex("server_external_ip")));
                    server.setPort(cursor.getString(cursor.getColumnIndex("server_port")));
                    server.setUsername(cursor.getString(cursor.getColumnIndex("user_name")));
                    server.setPassword(cursor.getString(cursor.getColumnIndex("password")));
                    taskInfo.setServer(server);
                    taskInfo.setLocalFileName(cursor.getString(cursor.getColumnIndex("upload_file_name")));
                    Long localFileSize = Long.valueOf(cursor.getString(cursor.getColumnIndex("local_file_size")));
                    taskInfo.setTotalFileLengthInBytes(localFileSize);
                    taskInfo.setRemoteFolderPath(cursor.getString(cursor.getColumnIndex("upload_dest_folder")));
                    // Unlike queryAll(), this overload returns the stored status as it is,
                    // including 3.
                    taskInfo.setStatus(cursor.getInt(cursor.getColumnIndex("upload_task_status")));
                    taskInfo.setNetworkPolicy(Integer.valueOf(cursor.getString(cursor.getColumnIndex("upload_task_network_policy"))));
                    taskInfo.setOverwritePolicy(Integer.valueOf(cursor.getString(cursor.getColumnIndex("upload_task_overwrite_policy"))));
                    taskInfo.setInsertTime(cursor.getString(cursor.getColumnIndex("insert_time")));
                    taskArr.add(taskInfo);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        db.close();
        return taskArr;
    }

    /**
     * Counts by building every task through queryAll, so the cost grows with the table size. A row
     * that fails to parse stops the count at the rows mapped before it.
     */
    public int getAllTaskInfoDataCount() {
        int count = 0;
        ArrayList<QsyncUploadTask> tasks = queryAll();
        if (tasks != null) {
            count = tasks.size();
        }
        return count;
    }
}
