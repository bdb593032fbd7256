/*
 * Reads the saved download, upload and auto-upload queues from the app's default SQLite database
 * and rebuilds each row as a TransferExTask that carries a QCL_Server and a QCL_FileItem. The
 * constructor resolves the database name once. Each query method then opens its own table manager
 * with that name and DATABASE_VERSION, walks the cursor one row at a time, and closes the cursor
 * and then the manager before it returns. For download and upload rows, the network and overwrite
 * policies come from the row's own columns when those are non-null, and otherwise from the
 * "wifi_only" and "download_rule"/"upload_rule" preferences. An exception on any row ends the
 * walk, and the rows built before it are still returned.
 */
package com.zendavel.qsync.transferstatus;

import android.content.Context;
import android.database.Cursor;

import com.lanmetro.common.library.database.QCL_AutoUploadDatabaseManager;
import com.lanmetro.common.library.database.QCL_DownloadDatabaseManager;
import com.lanmetro.common.library.database.QCL_SQLiteDatabaseManager;
import com.lanmetro.common.library.database.QCL_UploadDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.definevalue.QCL_FileTransferPolicy;

import java.util.ArrayList;

public class TransferTaskDatabaseManager {
    /**
     * Type codes a caller passes to the constructor, which stores one in databaseType; each query
     * method below chooses its table by the method called.
     */
    public static final int DATABASE_TYPE_UNKNOWN = 0;
    public static final int DATABASE_TYPE_DOWNLOAD = 1;
    public static final int DATABASE_TYPE_UPLOAD = 2;
    public static final int DATABASE_TYPE_AUTO_UPLOAD = 3;
    public static final int DATABASE_TYPE_OFFLINE_FILE_INFO = 4;
    public static final int DATABASE_TYPE_SYNCED = 5;
    public static final int DATABASE_TYPE_TRANSFER_STATUS = 6;
    /**
     * Every table manager here is opened with this version, so all three open the same database
     * file at the same schema version.
     */
    private static final int DATABASE_VERSION = 4;
    private int databaseType = DATABASE_TYPE_UNKNOWN;
    private Context context = null;
    private String databaseName = "";

    /**
     * If context is null, the object is still built, but every query method returns an empty list
     * without opening a database.
     */
    public TransferTaskDatabaseManager(Context context, int databaseType) {
        this.context = context;
        this.databaseType = databaseType;
        databaseName = QCL_SQLiteDatabaseManager.getDefaultDatabaseName(context);
    }

    /**
     * Returns one TYPE_DOWNLOAD task per row of the download table, in cursor order, or an empty
     * list when the context is null, the cursor is null or the table is empty.
     */
    public ArrayList<TransferExTask> queryAllDownloadTask() {
        QCL_DownloadDatabaseManager downloadDatabaseManager = null;
        Cursor cursor = null;
        ArrayList<TransferExTask> downloadDBDataList = new ArrayList<TransferExTask>();

        // A null context skips both the database and the preferences and returns the empty list.
        if (context != null) {
            downloadDatabaseManager = new QCL_DownloadDatabaseManager(context,databaseName,null,DATABASE_VERSION);
            cursor = downloadDatabaseManager.queryAll();

            if (cursor != null) {
                try {
                    // On an empty cursor this move fails, and the getCount check below then skips
                    // the loop.
                    cursor.moveToFirst();
                    // The preferences are read once per query rather than once per row; both
                    // default to 0 when the key is absent.
                    int wifiOnlyPrefValue = context.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getInt("wifi_only", 0);
                    int downloadRulePrefValue = context.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getInt("download_rule", 0);
                    if (cursor.getCount() > 0) {
                        do {
                            // The row's _id becomes the server ID, while the server_id column goes
                            // into the unique ID.
                            String id = String.valueOf(cursor.getInt(cursor.getColumnIndex("_id")));
                            int overwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;
                            int networkPolicy = 0;
                            // This fallback applies only to rows whose network_policy column is
                            // null. A wifi_only value of 1 maps to 1, and any other value maps to
                            // 0.
                            if (wifiOnlyPrefValue == 1) {
                                networkPolicy = 1;
                            } else {
                                networkPolicy = 0;
                            }
                            // This fallback applies only to rows whose overwrite_policy column is
                            // null. A download_rule value of 1 means skip existing files, and any
                            // other value means overwrite.
                            if (downloadRulePrefValue == 1) {
                                overwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_SKIP_EXISTING;
                            } else {
                                overwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;
                            }
                            QCL_Server server = new QCL_Server();
                            server.setID(id);
                            server.setUniqueID(cursor.getString(cursor.getColumnIndex("server_id")));
                            server.setName(cursor.getString(cursor.getColumnIndex("server_name")));
                            server.setHost(cursor.getString(cursor.getColumnIndex("server_host")));
                            // The stored local-IP text is turned into a list by the server
                            // object's own converter.
                            server.setLocalIP(server.converStringToIPList(cursor.getString(cursor.getColumnIndex("server_local_ip"))));
                            server.setMycloudnas(cursor.getString(cursor.getColumnIndex("server_mycloudnas_name")));
                            server.setDDNS(cursor.getString(cursor.getColumnIndex("server_ddns")));
                            server.setExternalIP(cursor.getString(cursor.getColumnIndex("server_external_ip")));
                            server.setPort(cursor.getString(cursor.getColumnIndex("server_port")));
                            server.setSSL(cursor.getString(cursor.getColumnIndex("ssl_login")));
                            server.setUsername(cursor.getString(cursor.getColumnIndex("user_name")));
                            server.setPassword(cursor.getString(cursor.getColumnIndex("password")));

                            String sourceFileName = cursor.getString(cursor.getColumnIndex("source_file_name"));

                            String extensionName = "";
                            // The extension is the text after the last dot, in lower case.
                            // "photo.JPG" has its dot at 5, which is below 8, so it gives "jpg".
                            // ".bashrc" (dot at 0) and "file." (dot at the last index) both leave
                            // it empty. A null file name throws here, which ends the walk.
                            int index = sourceFileName.lastIndexOf('.');
                            if( index > 0 && index < (sourceFileName.length() - 1) ){

                                extensionName = sourceFileName.substring( index + 1 );
                                extensionName = extensionName.toLowerCase();

                            }

                            String fromPath = cursor.getString(cursor.getColumnIndex("from_path"));
                            String toPath = cursor.getString(cursor.getColumnIndex("to_path"));
                            String contentType = cursor.getString(cursor.getColumnIndex("content_type"));
                            String insertTime = cursor.getString(cursor.getColumnIndex("insert_time"));
                            String modifyTime = cursor.getString(cursor.getColumnIndex("modify_time"));
                            String completeTime = cursor.getString(cursor.getColumnIndex("complete_time"));
                            String fileSize = cursor.getString(cursor.getColumnIndex("file_size"));
                            String tempNetworkPolicy = cursor.getString(cursor.getColumnIndex("network_policy"));
                            // A non-null but non-numeric value makes Integer.valueOf throw, which
                            // ends the walk at this row.
                            if (tempNetworkPolicy != null) {
                                networkPolicy = Integer.valueOf(tempNetworkPolicy);
                            }
                            String tempOverwritePolicy = cursor.getString(cursor.getColumnIndex("overwrite_policy"));
                            if (tempOverwritePolicy != null) {
                                overwritePolicy = Integer.valueOf(tempOverwritePolicy);
                            }
                            String linkID = cursor.getString(cursor.getColumnIndex("link_id"));

                            // The source path and modify time from the row describe the file; the
                            // fifth argument is always false for queued rows.
                            QCL_FileItem file = new QCL_FileItem(
                                    sourceFileName,
                                    extensionName,
                                    fromPath,
                                    modifyTime,
                                    false,
                                    fileSize);

                            // The status column is parsed as an int. A null or non-numeric value
                            // throws and ends the walk.
                            file.setTransferStatus(Integer.parseInt(cursor.getString(cursor.getColumnIndex("task_status"))));
                            // A download stores to_path as the local destination and also keeps
                            // the content type; the upload query instead puts to_path into the
                            // target path.
                            file.setDownloadDestPath(toPath);
                            file.setType(contentType);
                            file.setInsertTime(insertTime);
                            file.setCompleteTime(completeTime);
                            file.setLinkID(linkID);

                            TransferExTask transferExTask = new TransferExTask(TransferStatusDefineValue.TypeCode.TYPE_DOWNLOAD);
                            transferExTask.setNetworkPolicy(networkPolicy);
                            transferExTask.setOverwritePolicy(overwritePolicy);
                            transferExTask.setServer(server);
                            transferExTask.setFileItem(file);

                            downloadDBDataList.add(transferExTask);
                            // Advancing before the isAfterLast test stops the loop right after the
                            // last row has been added.
                            cursor.moveToNext();

                        } while (cursor.isAfterLast() == false);
                    }

                } catch (Exception ee) {
                    // Rows added before the failing row stay in the returned list, and all later
                    // rows are skipped.
                    ee.printStackTrace();
                } finally {
                    // The cursor is closed even when a row throws.
                    cursor.close();
                }
            }

            // The manager is closed only after its cursor, and on every path that opened it.
            downloadDatabaseManager.close();
        }

        return downloadDBDataList;
    }

    /**
     * Mirrors queryAllDownloadTask for the upload table. The differences are that the fallback
     * overwrite policy comes from "upload_rule", no content type is read, and to_path becomes the
     * file's target path.
     */
    public ArrayList<TransferExTask> queryAllUploadTask() {
        QCL_UploadDatabaseManager uploadDatabaseManager = null;
        Cursor cursor = null;
        ArrayList<TransferExTask> uploadDBDataList = new ArrayList<TransferExTask>();

        if (context != null) {
            uploadDatabaseManager = new QCL_UploadDatabaseManager(context,databaseName,null,DATABASE_VERSION);
            cursor = uploadDatabaseManager.queryAll();

            if (cursor != null) {
                try {
                    cursor.moveToFirst();
                    int wifiOnlyPrefValue = context.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getInt("wifi_only", 0);
                    // Both values default to 0, which means any network and overwrite.
                    int uploadRulePrefValue = context.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getInt("upload_rule", 0);
                    if (cursor.getCount() > 0) {
                        do {
                            String id = String.valueOf(cursor.getInt(cursor.getColumnIndex("_id")));
                            int overwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;
                            int networkPolicy = 0;
                            if (wifiOnlyPrefValue == 1) {
                                networkPolicy = 1;
                            } else {
                                networkPolicy = 0;
                            }
                            // An upload_rule value of 1 means skip existing files on the server,
                            // and any other value means overwrite. This holds only when the row's
                            // overwrite_policy column is null.
                            if (uploadRulePrefValue == 1) {
                                overwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_SKIP_EXISTING;
                            } else {
                                overwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;
                            }
                            QCL_Server server = new QCL_Server();
                            server.setID(id);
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

                            String sourceFileName = cursor.getString(cursor.getColumnIndex("source_file_name"));

                            String extensionName = "";
                            // The extension is derived the same way as for downloads: "a.tar.GZ"
                            // gives "gz", and names with a leading or trailing dot get no
                            // extension.
                            int index = sourceFileName.lastIndexOf('.');
                            if( index > 0 && index < (sourceFileName.length() - 1) ){

                                extensionName = sourceFileName.substring( index + 1 );
                                extensionName = extensionName.toLowerCase();

                            }

                            String fromPath = cursor.getString(cursor.getColumnIndex("from_path"));
                            String toPath = cursor.getString(cursor.getColumnIndex("to_path"));
                            String insertTime = cursor.getString(cursor.getColumnIndex("insert_time"));
                            String modifyTime = cursor.getString(cursor.getColumnIndex("modify_time"));
                            String completeTime = cursor.getString(cursor.getColumnIndex("complete_time"));
                            String fileSize = cursor.getString(cursor.getColumnIndex("file_size"));
                            String tempNetworkPolicy = cursor.getString(cursor.getColumnIndex("network_policy"));
                            if (tempNetworkPolicy != null) {
                                networkPolicy = Integer.valueOf(tempNetworkPolicy);
                            }
                            // A stored policy always overrides the preference-based fallback
                            // chosen above.
                            String tempOverwritePolicy = cursor.getString(cursor.getColumnIndex("overwrite_policy"));
                            if (tempOverwritePolicy != null) {
                                overwritePolicy = Integer.valueOf(tempOverwritePolicy);
                            }
                            String linkID = cursor.getString(cursor.getColumnIndex("link_id"));

                            QCL_FileItem file = new QCL_FileItem(
                                    sourceFileName,
                                    extensionName,
                                    fromPath,
                                    modifyTime,
                                    false,
                                    fileSize);

                            file.setTransferStatus(Integer.parseInt(cursor.getString(cursor.getColumnIndex("task_status"))));
                            file.setInsertTime(insertTime);
                            file.setCompleteTime(completeTime);
                            // For an upload, to_path is the remote folder, so it goes into the
                            // target path rather than the download destination.
                            file.setTargetPath(toPath);
                            file.setLinkID(linkID);

                            TransferExTask transferExTask = new TransferExTask(TransferStatusDefineValue.TypeCode.TYPE_UPLOAD);
                            transferExTask.setNetworkPolicy(networkPolicy);
                            transferExTask.setOverwritePolicy(overwritePolicy);
                            transferExTask.setServer(server);
                            transferExTask.setFileItem(file);

                            uploadDBDataList.add(transferExTask);
                            // Advances to the next row; the isAfterLast test ends the loop once
                            // past the last row.
                            cursor.moveToNext();

                        } while (cursor.isAfterLast() == false);
                    }

                } catch (Exception ee) {
                    // The list keeps the rows built before the failure, and the walk stops there.
                    ee.printStackTrace();
                } finally {
                    cursor.close();
                }
            }

            // Closed after the cursor, matching the download query.
            uploadDatabaseManager.close();
        }

        return uploadDBDataList;
    }

    /**
     * Returns one TYPE_AUTO_UPLOAD task per row of the auto-upload table. Unlike the other two
     * queries, it reads both policies straight from the row with no preference fallback, and it
     * uses this table's own column names.
     */
    public ArrayList<TransferExTask> queryAllAutoUploadTask() {
        QCL_AutoUploadDatabaseManager autoUploadDatabaseManager = null;
        Cursor cursor = null;
        ArrayList<TransferExTask> requestList = new ArrayList<TransferExTask>();

        if (context != null) {
            autoUploadDatabaseManager = new QCL_AutoUploadDatabaseManager(context,databaseName,null,DATABASE_VERSION);
            cursor = autoUploadDatabaseManager.queryAll();

            if (cursor != null) {
                try {
                    // moveToFirst returns false on an empty cursor, so no row is read and the
                    // empty list is returned.
                    if (cursor.moveToFirst()) {
                        if (cursor.getCount() > 0) {
                            do{
                                TransferExTask transferExTask = new TransferExTask(TransferStatusDefineValue.TypeCode.TYPE_AUTO_UPLOAD);
                                QCL_Server qcl_server = new QCL_Server();

                                // Here the server_id column sets the server ID itself, not the
                                // unique ID, and the SSL flag comes from server_use_ssl.
                                qcl_server.setID(cursor.getString(cursor.getColumnIndex( "server_id")));
                                qcl_server.setName(cursor.getString(cursor.getColumnIndex( "server_name")));
                                qcl_server.setSSL(cursor.getString(cursor.getColumnIndex( "server_use_ssl")));
                                qcl_server.setHost(cursor.getString(cursor.getColumnIndex( "server_host")));
                                qcl_server.setLocalIP(qcl_server.converStringToIPList(cursor.getString(cursor.getColumnIndex("server_local_ip"))));

                                qcl_server.setMycloudnas(cursor.getString(cursor.getColumnIndex( "server_mycloudnas_name")));
                                qcl_server.setDDNS(cursor.getString(cursor.getColumnIndex( "server_ddns")));
                                qcl_server.setExternalIP(cursor.getString(cursor.getColumnIndex( "server_external_ip")));
                                qcl_server.setPort(cursor.getString(cursor.getColumnIndex( "server_port")));

                                qcl_server.setUsername(cursor.getString(cursor.getColumnIndex( "user_name")));
                                qcl_server.setPassword(cursor.getString(cursor.getColumnIndex( "password")));

                                String uploadFileName = cursor.getString(cursor.getColumnIndex( "upload_file_name"));
                                String extensionName = "";
                                // Same extension rule as the other queries: "IMG_01.HEIC" gives
                                // "heic", and a null upload file name throws and ends the walk.
                                int index = uploadFileName.lastIndexOf('.');
                                if( index > 0 && index < (uploadFileName.length() - 1) ){

                                    extensionName = uploadFileName.substring( index + 1 );
                                    extensionName = extensionName.toLowerCase();

                                }

                                String uploadFilePath = cursor.getString(cursor.getColumnIndex( "upload_file_path"));
                                String uploadToPath = cursor.getString(cursor.getColumnIndex( "upload_dest_folder"));
                                String createTime = cursor.getString(cursor.getColumnIndex( "insert_time"));
                                // The modify time is also taken from insert_time, so both times
                                // passed to the file item are equal.
                                String modifyTime = cursor.getString(cursor.getColumnIndex( "insert_time"));
                                // The size comes from the local file size column, because the file
                                // being uploaded lives on the device.
                                String fileSize = cursor.getString(cursor.getColumnIndex( "local_file_size"));

                                QCL_FileItem file = new QCL_FileItem(
                                        uploadFileName,
                                        extensionName,
                                        uploadFilePath,
                                        modifyTime,
                                        false,
                                        fileSize);

                                // A null or non-numeric status throws and ends the walk at this
                                // row.
                                file.setTransferStatus(Integer.parseInt(cursor.getString(cursor.getColumnIndex( "upload_task_status"))));
                                file.setInsertTime(createTime);
                                file.setTargetPath(uploadToPath);


                                transferExTask.setServer(qcl_server);
                                // There is no null check here, so a null policy column makes
                                // Integer.valueOf throw and drops this row and every later one.
                                transferExTask.setNetworkPolicy(Integer.valueOf(cursor.getString(cursor.getColumnIndex( "upload_task_network_policy"))));
                                transferExTask.setOverwritePolicy(Integer.valueOf(cursor.getString(cursor.getColumnIndex( "upload_task_overwrite_policy"))));
                                transferExTask.setFileItem(file);

                                // The do-while advances with moveToNext and stops when it returns
                                // false after the last row.
                                requestList.add(transferExTask);
                            }while(cursor.moveToNext());
                        }
                    }

                } catch (Exception ee) {
                    ee.printStackTrace();
                } finally {
                    // Closed on both the normal path and the exception path.
                    cursor.close();
                }
            }

            autoUploadDatabaseManager.close();
        }

        // When the cursor was null or the context was null, this is the empty list.
        return requestList;
    }
}
