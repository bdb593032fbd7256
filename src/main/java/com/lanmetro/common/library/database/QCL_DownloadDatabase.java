/*
 * Migrates the download-task table of an Android SQLite database across a schema upgrade by
 * copying its rows out, dropping the table, recreating it and writing the rows back.
 * beforeUpgradeVersion reads every row into a caller-supplied list of maps keyed by column name
 * and then drops the table. afterUpgradeVersion recreates the table from CREATE_TABLE_SQL and
 * inserts one row per map. The two methods share only that list, so the same instance must be
 * filled by the first call before it is passed to the second. Columns that the old table lacks are
 * left out of the maps and come back as empty strings.
 */
package com.lanmetro.common.library.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Each column constant appears in three places: CREATE_TABLE_SQL, the read steps in
 * beforeUpgradeVersion and the write steps in afterUpgradeVersion. A new column must be added to
 * all three, or its old values are lost during migration.
 */
public class QCL_DownloadDatabase implements QCL_IDatabaseInterface {

    /**
     * Name of the single table this class creates, drops and refills.
     */
    public static final String TABLENAME_DOWNLOADINFOTABLE = "downloadinfotable";
    /**
     * Autoincrement primary key; neither upgrade method reads or writes it, so migrated rows
     * receive new ids in the order they are inserted.
     */
    public static final String COLUMNNAME_ID = "_id";
    /**
     * Declared NOT NULL in CREATE_TABLE_SQL; afterUpgradeVersion writes "" when a map has no value
     * for it, so the constraint does not reject the insert.
     */
    public static final String COLUMNNAME_SERVER_ID = "server_id";
    public static final String COLUMNNAME_SERVER_NAME = "server_name";
    public static final String COLUMNNAME_SERVER_HOST = "server_host";
    
    /**
     * An old table that lacks any of these four address columns gets "" for them in every migrated
     * row.
     */
    public static final String COLUMNNAME_SERVER_LOCAL_IP = "server_local_ip";
    public static final String COLUMNNAME_SERVER_MYCLOUDNAS_NAME = "server_mycloudnas_name";
    public static final String COLUMNNAME_SERVER_DDNS = "server_ddns";
    public static final String COLUMNNAME_SERVER_EXTERNAL_IP = "server_external_ip";
    
    public static final String COLUMNNAME_SERVER_PORT = "server_port";
    public static final String COLUMNNAME_SSL_LOGIN = "ssl_login";
    public static final String COLUMNNAME_USER_NAME = "user_name";
    public static final String COLUMNNAME_PASSWORD = "password";

    /**
     * The constant's name differs from the stored column name "file_size"; the SQL and the map
     * keys both use the string value, so only "file_size" appears in the database and in
     * dataArray.
     */
    public static final String COLUMNNAME_FILE_TOTAL_SIZE = "file_size";
    public static final String COLUMNNAME_SOURCE_FILE_NAME = "source_file_name";
    public static final String COLUMNNAME_DESTINATION_FILE_NAME = "destination_file_name";
    public static final String COLUMNNAME_FROM_PATH = "from_path";
    public static final String COLUMNNAME_TO_PATH = "to_path";
    public static final String COLUMNNAME_TASK_STATUS = "task_status";

    public static final String COLUMNNAME_TASK_ACTION = "task_action";
    public static final String COLUMNNAME_CONTENT_TYPE = "content_type";
    /**
     * These three time columns are declared DATETIME, but both upgrade methods handle them through
     * getString and String values.
     */
    public static final String COLUMNNAME_INSERT_TIME = "insert_time";
    public static final String COLUMNNAME_MODIFY_TIME = "modify_time";
    public static final String COLUMNNAME_COMPLETE_TIME = "complete_time";
    public static final String COLUMNNAME_OVERWRITE_POLICY = "overwrite_policy";
    public static final String COLUMNNAME_NETWORK_POLICY = "network_policy";
    
    public static final String COLUMNNAME_LINK_ID = "link_id";
    public static final String COLUMNNAME_IMAGE_URL = "image_url";
    public static final String COLUMNNAME_IMAGELOADER_FILENAME = "imageloader_filename";
    public static final String COLUMNNAME_ALBUM_ID = "album_id";
    public static final String COLUMNNAME_ORIGINAL_PATH = "original_path";
    public static final String COLUMNNAME_FILE_ID = "file_id";
    public static final String COLUMNNAME_TYPE = "type";
    
    /**
     * List of server entries held as maps; beforeUpgradeVersion reads each entry's "unique_id" key
     * and refuses to run, returning false, while this field is null.
     */
    private ArrayList<HashMap<String, Object>> serverListData;

    public QCL_DownloadDatabase(ArrayList<HashMap<String, Object>> serverListData) {
        // Keeps the caller's list itself rather than a copy, so later changes the caller makes to
        // it are visible to beforeUpgradeVersion.
        this.serverListData = serverListData;
    }

    /**
     * Every column except _id and the three time columns is TEXT, so values such as the port or
     * the file size are stored as strings. Because of "if not exists", the statement does nothing
     * when the table is already present and never changes an existing table's columns.
     * network_policy comes before overwrite_policy here, unlike the constants; every read and
     * write goes by name, so the order does not matter.
     */
    public static final String CREATE_TABLE_SQL = "CREATE TABLE if not exists " + TABLENAME_DOWNLOADINFOTABLE + " (" +
            COLUMNNAME_ID + " INTEGER primary key autoincrement, " +
            COLUMNNAME_SERVER_ID + " text not null, " +
            COLUMNNAME_SERVER_NAME + " text, " +
            COLUMNNAME_SERVER_HOST + " text, " +
            
            COLUMNNAME_SERVER_LOCAL_IP + " text, " +
            COLUMNNAME_SERVER_MYCLOUDNAS_NAME + " text, " +
            COLUMNNAME_SERVER_DDNS + " text, " +
            COLUMNNAME_SERVER_EXTERNAL_IP + " text, " +
            
            COLUMNNAME_SERVER_PORT + " text, " +
            COLUMNNAME_SSL_LOGIN + " text, " +            
            COLUMNNAME_USER_NAME + " text, " +
            COLUMNNAME_PASSWORD + " text, " +

            COLUMNNAME_FILE_TOTAL_SIZE + " text, " +
            COLUMNNAME_SOURCE_FILE_NAME + " text, " +
            COLUMNNAME_DESTINATION_FILE_NAME + " text, " +
            COLUMNNAME_FROM_PATH + " text, " +
            COLUMNNAME_TO_PATH + " text, " +
            COLUMNNAME_TASK_STATUS + " text, " +

            COLUMNNAME_TASK_ACTION + " text, " +
            COLUMNNAME_CONTENT_TYPE + " text, " +
            COLUMNNAME_INSERT_TIME + " DATETIME, " +
            COLUMNNAME_MODIFY_TIME + " DATETIME, " +
            COLUMNNAME_COMPLETE_TIME + " DATETIME, " +
            COLUMNNAME_NETWORK_POLICY + " text, " +
            COLUMNNAME_OVERWRITE_POLICY + " text, " +

            COLUMNNAME_LINK_ID + " text, " +
            COLUMNNAME_IMAGE_URL + " text, " +
            COLUMNNAME_IMAGELOADER_FILENAME + " text, " +
            COLUMNNAME_ALBUM_ID + " text, " +
            COLUMNNAME_ORIGINAL_PATH + " text, " +
            COLUMNNAME_FILE_ID + " text, " +
            COLUMNNAME_TYPE + " text);";

    /**
     * Backs up all rows into dataArray and then drops the table. Returns false without touching
     * anything when db, dataArray or serverListData is null. Also returns false when any step
     * throws, for example when the table does not exist and the query fails. In that case the drop
     * is skipped, and dataArray may already hold the rows read before the failure.
     */
    @Override
    public boolean beforeUpgradeVersion(SQLiteDatabase db, ArrayList<HashMap<String, Object>> dataArray, int oldVersion, int newVersion) {
        DebugLog.log("[QNAP]---Download Database beforeUpgradeVersion");
        if (db == null || dataArray == null || serverListData == null) {
            return false;
        }

        // Starts true and is set to false only in the catch block, so a run that reads zero rows
        // and then drops the table still reports success.
        boolean result = true;
        // Declared outside the try block so that the finally block can close it.
        Cursor cursor = null;
        try {
            // Orders rows by insert_time descending, so dataArray receives the newest task first.
            // afterUpgradeVersion inserts in list order, so tasks inserted at T1 < T2 < T3 are
            // written back as T3, T2, T1 and get increasing _id values in that order.
            cursor = db.query(TABLENAME_DOWNLOADINFOTABLE, null, null,
                    null, null, null, COLUMNNAME_INSERT_TIME + " DESC");

            // moveToFirst returns false for an empty table; the loop is then skipped, nothing is
            // added to dataArray, and the table is still dropped.
            if (cursor.moveToFirst()) {
                // The loop advances with moveToNext at its end and stops once the cursor is past
                // the last row, so each row is visited once.
                do {
                    // One map per row, keyed by the column-name constants. Values are the Strings
                    // returned by getString, which is null when the stored value is SQL NULL.
                    HashMap<String, Object> data = new HashMap<>();

                    // getColumnIndex returns -1 when the old table has no such column, and the key
                    // is then left out of the map. The same guard precedes every column below, so
                    // a backup from an older, narrower table still succeeds.
                    if (cursor.getColumnIndex(COLUMNNAME_SERVER_ID) != -1) {
                        String uniqued_Id = cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_ID));

                        for (int index = 0; index < serverListData.size(); index++) {
                            HashMap<String, Object> currentData = serverListData.get(index);
                            String hostIp = (String) currentData.get("hostip");
                            String uniqueId = (String) currentData.get("unique_id");
                            if (uniqued_Id.equals(uniqueId)) {
                                uniqued_Id = uniqueId;
                                break;
                            }
                        }
                        data.put(COLUMNNAME_SERVER_ID, uniqued_Id);

                    }
                    if (cursor.getColumnIndex(COLUMNNAME_SERVER_NAME) != -1) {
                        data.put(COLUMNNAME_SERVER_NAME, cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_NAME)));
                    }
                    if (cursor.getColumnIndex(COLUMNNAME_SERVER_HOST) != -1) {
                        data.put(COLUMNNAME_SERVER_HOST, cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_HOST)));
                    }
                    
                    if (cursor.getColumnIndex(COLUMNNAME_SERVER_LOCAL_IP) != -1) {
                        data.put(COLUMNNAME_SERVER_LOCAL_IP, cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_LOCAL_IP)));
                    }                    
                    if (cursor.getColumnIndex(COLUMNNAME_SERVER_MYCLOUDNAS_NAME) != -1) {
                        data.put(COLUMNNAME_SERVER_MYCLOUDNAS_NAME, cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_MYCLOUDNAS_NAME)));
                    } 
                    if (cursor.getColumnIndex(COLUMNNAME_SERVER_DDNS) != -1) {
                        data.put(COLUMNNAME_SERVER_DDNS, cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_DDNS)));
                    } 
                    if (cursor.getColumnIndex(COLUMNNAME_SERVER_EXTERNAL_IP) != -1) {
                        data.put(COLUMNNAME_SERVER_EXTERNAL_IP, cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_EXTERNAL_IP)));
                    } 

                    if (cursor.getColumnIndex(COLUMNNAME_SERVER_PORT) != -1) {
                        data.put(COLUMNNAME_SERVER_PORT, cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_PORT)));
                    }
                    if (cursor.getColumnIndex(COLUMNNAME_SSL_LOGIN) != -1) {
                        data.put(COLUMNNAME_SSL_LOGIN, cursor.getString(cursor.getColumnIndex(COLUMNNAME_SSL_LOGIN)));
                    }
                    if (cursor.getColumnIndex(COLUMNNAME_USER_NAME) != -1) {
                        data.put(COLUMNNAME_USER_NAME, cursor.getString(cursor.getColumnIndex(COLUMNNAME_USER_NAME)));
                    }

                    if (cursor.getColumnIndex(COLUMNNAME_PASSWORD) != -1) {
                        data.put(COLUMNNAME_PASSWORD, cursor.getString(cursor.getColumnIndex(COLUMNNAME_PASSWORD)));
                    }
                    if (cursor.getColumnIndex(COLUMNNAME_FILE_TOTAL_SIZE) != -1) {
                        data.put(COLUMNNAME_FILE_TOTAL_SIZE, cursor.getString(cursor.getColumnIndex(COLUMNNAME_FILE_TOTAL_SIZE)));
                    }
                    if (cursor.getColumnIndex(COLUMNNAME_SOURCE_FILE_NAME) != -1) {
                        data.put(COLUMNNAME_SOURCE_FILE_NAME, cursor.getString(cursor.getColumnIndex(COLUMNNAME_SOURCE_FILE_NAME)));
                    }
                    if (cursor.getColumnIndex(COLUMNNAME_DESTINATION_FILE_NAME) != -1) {
                        data.put(COLUMNNAME_DESTINATION_FILE_NAME, cursor.getString(cursor.getColumnIndex(COLUMNNAME_DESTINATION_FILE_NAME)));
                    }

                    if (cursor.getColumnIndex(COLUMNNAME_FROM_PATH) != -1) {
                        data.put(COLUMNNAME_FROM_PATH, cursor.getString(cursor.getColumnIndex(COLUMNNAME_FROM_PATH)));
                    }
                    if (cursor.getColumnIndex(COLUMNNAME_TO_PATH) != -1) {
                        data.put(COLUMNNAME_TO_PATH, cursor.getString(cursor.getColumnIndex(COLUMNNAME_TO_PATH)));
                    }
                    if (cursor.getColumnIndex(COLUMNNAME_TASK_STATUS) != -1) {
                        data.put(COLUMNNAME_TASK_STATUS, cursor.getString(cursor.getColumnIndex(COLUMNNAME_TASK_STATUS)));
                    }

                    if (cursor.getColumnIndex(COLUMNNAME_TASK_ACTION) != -1) {
                        data.put(COLUMNNAME_TASK_ACTION, cursor.getString(cursor.getColumnIndex(COLUMNNAME_TASK_ACTION)));
                    }
                    if (cursor.getColumnIndex(COLUMNNAME_CONTENT_TYPE) != -1) {
                        data.put(COLUMNNAME_CONTENT_TYPE, cursor.getString(cursor.getColumnIndex(COLUMNNAME_CONTENT_TYPE)));
                    }
                    if (cursor.getColumnIndex(COLUMNNAME_INSERT_TIME) != -1) {
                        data.put(COLUMNNAME_INSERT_TIME, cursor.getString(cursor.getColumnIndex(COLUMNNAME_INSERT_TIME)));
                    }
                    if (cursor.getColumnIndex(COLUMNNAME_MODIFY_TIME) != -1) {
                        data.put(COLUMNNAME_MODIFY_TIME, cursor.getString(cursor.getColumnIndex(COLUMNNAME_MODIFY_TIME)));
                    }
                    if (cursor.getColumnIndex(COLUMNNAME_COMPLETE_TIME) != -1) {
                        data.put(COLUMNNAME_COMPLETE_TIME, cursor.getString(cursor.getColumnIndex(COLUMNNAME_COMPLETE_TIME)));
                    }
                    if (cursor.getColumnIndex(COLUMNNAME_OVERWRITE_POLICY) != -1) {
                        data.put(COLUMNNAME_OVERWRITE_POLICY, cursor.getString(cursor.getColumnIndex(COLUMNNAME_OVERWRITE_POLICY)));
                    }
                    if (cursor.getColumnIndex(COLUMNNAME_NETWORK_POLICY) != -1) {
                        data.put(COLUMNNAME_NETWORK_POLICY, cursor.getString(cursor.getColumnIndex(COLUMNNAME_NETWORK_POLICY)));
                    }
                    if (cursor.getColumnIndex(COLUMNNAME_LINK_ID) != -1) {
                        data.put(COLUMNNAME_LINK_ID, cursor.getString(cursor.getColumnIndex(COLUMNNAME_LINK_ID)));
                    }
                    if (cursor.getColumnIndex(COLUMNNAME_IMAGE_URL) != -1) {
                        data.put(COLUMNNAME_IMAGE_URL, cursor.getString(cursor.getColumnIndex(COLUMNNAME_IMAGE_URL)));
                    }
                    if (cursor.getColumnIndex(COLUMNNAME_IMAGELOADER_FILENAME) != -1) {
                        data.put(COLUMNNAME_IMAGELOADER_FILENAME, cursor.getString(cursor.getColumnIndex(COLUMNNAME_IMAGELOADER_FILENAME)));
                    }
                    if (cursor.getColumnIndex(COLUMNNAME_ALBUM_ID) != -1) {
                        data.put(COLUMNNAME_ALBUM_ID, cursor.getString(cursor.getColumnIndex(COLUMNNAME_ALBUM_ID)));
                    }
                    if (cursor.getColumnIndex(COLUMNNAME_ORIGINAL_PATH) != -1) {
                        data.put(COLUMNNAME_ORIGINAL_PATH, cursor.getString(cursor.getColumnIndex(COLUMNNAME_ORIGINAL_PATH)));
                    }
                    if (cursor.getColumnIndex(COLUMNNAME_FILE_ID) != -1) {
                        data.put(COLUMNNAME_FILE_ID, cursor.getString(cursor.getColumnIndex(COLUMNNAME_FILE_ID)));
                    }
                    if (cursor.getColumnIndex(COLUMNNAME_TYPE) != -1) {
                        data.put(COLUMNNAME_TYPE, cursor.getString(cursor.getColumnIndex(COLUMNNAME_TYPE)));
                    }

                    // Appends to dataArray without clearing it, so any entries the caller already
                    // placed in the list stay ahead of these rows and are written back as well.
                    dataArray.add(data);
                    cursor.moveToNext();
                } while (!cursor.isAfterLast());
            }

            // Runs only after every row has been read without an exception; an error while reading
            // jumps to the catch block and leaves the table in place.
            db.execSQL("DROP TABLE IF EXISTS " + TABLENAME_DOWNLOADINFOTABLE); // Drop table after backup data

        } catch (Exception e) {
            // Any exception, including one raised by the drop, is passed to DebugLog.log and
            // turned into a false return instead of propagating to the caller.
            DebugLog.log(e);
            result = false;
        } finally {
            // cursor stays null when the query itself throws, which is why it is checked before
            // close.
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Recreates the table and writes each map in dataArray back as one row. Returns false only
     * when db or dataArray is null; otherwise it returns true, and an empty list just leaves a
     * freshly created empty table. Exceptions from execSQL or from a failed cast are not caught
     * here and reach the caller.
     */
    @Override
    public boolean afterUpgradeVersion(SQLiteDatabase db, ArrayList<HashMap<String, Object>> dataArray, int oldVersion, int newVersion) {
        if (db == null || dataArray == null) {
            return false;
        }

        // Must run before the inserts. If the table still exists, this statement does nothing and
        // the rows below are added to the existing table.
        db.execSQL(CREATE_TABLE_SQL);

        if (dataArray != null && dataArray.size() > 0) {

            for (int index = 0; index < dataArray.size(); index++) {
                HashMap<String, Object> data = dataArray.get(index);
                // A fresh ContentValues per map, so no value from the previous row carries over.
                ContentValues cv = new ContentValues();
                // Every column below follows the same pattern: a missing key or a null value
                // becomes "". For example, a task whose complete_time was NULL in the old table is
                // stored with complete_time "". The (String) casts throw ClassCastException if a
                // map holds another type; maps built by beforeUpgradeVersion hold only Strings or
                // null.
                String server_id = "";
                if (data.get(COLUMNNAME_SERVER_ID) != null) {
                    server_id = (String) data.get(COLUMNNAME_SERVER_ID);
                }
                // Besides filling a missing value, the "" default here satisfies the NOT NULL
                // constraint on server_id.
                cv.put(COLUMNNAME_SERVER_ID, server_id);
                String server_name = "";
                if (data.get(COLUMNNAME_SERVER_NAME) != null) {
                    server_name = (String) data.get(COLUMNNAME_SERVER_NAME);
                }
                cv.put(COLUMNNAME_SERVER_NAME, server_name);
                String server_host = "";
                if (data.get(COLUMNNAME_SERVER_HOST) != null) {
                    server_host = (String) data.get(COLUMNNAME_SERVER_HOST);
                }
                cv.put(COLUMNNAME_SERVER_HOST, server_host);
                
                String server_local_ip = "";
                if (data.get(COLUMNNAME_SERVER_LOCAL_IP) != null) {
                    server_local_ip = (String) data.get(COLUMNNAME_SERVER_LOCAL_IP);
                }
                cv.put(COLUMNNAME_SERVER_LOCAL_IP, server_local_ip);
                String server_mycloudnas_name = "";
                if (data.get(COLUMNNAME_SERVER_MYCLOUDNAS_NAME) != null) {
                    server_mycloudnas_name = (String) data.get(COLUMNNAME_SERVER_MYCLOUDNAS_NAME);
                }
                cv.put(COLUMNNAME_SERVER_MYCLOUDNAS_NAME, server_mycloudnas_name);
                String server_ddns = "";
                if (data.get(COLUMNNAME_SERVER_DDNS) != null) {
                    server_ddns = (String) data.get(COLUMNNAME_SERVER_DDNS);
                }
                cv.put(COLUMNNAME_SERVER_DDNS, server_ddns);
                String server_external_ip = "";
                if (data.get(COLUMNNAME_SERVER_EXTERNAL_IP) != null) {
                    server_external_ip = (String) data.get(COLUMNNAME_SERVER_EXTERNAL_IP);
                }
                cv.put(COLUMNNAME_SERVER_EXTERNAL_IP, server_external_ip);
                
                String server_port = "";
                if (data.get(COLUMNNAME_SERVER_PORT) != null) {
                    server_port = (String) data.get(COLUMNNAME_SERVER_PORT);
                }
                cv.put(COLUMNNAME_SERVER_PORT, server_port);
                String ssl_login = "";
                if (data.get(COLUMNNAME_SSL_LOGIN) != null) {
                    ssl_login = (String) data.get(COLUMNNAME_SSL_LOGIN);
                }
                cv.put(COLUMNNAME_SSL_LOGIN, ssl_login);                
                String user_name = "";
                if (data.get(COLUMNNAME_USER_NAME) != null) {
                    user_name = (String) data.get(COLUMNNAME_USER_NAME);
                }
                cv.put(COLUMNNAME_USER_NAME, user_name);
                String password = "";
                if (data.get(COLUMNNAME_PASSWORD) != null) {
                    password = (String) data.get(COLUMNNAME_PASSWORD);
                }
                cv.put(COLUMNNAME_PASSWORD, password);

                // The file size travels as a string both ways, matching the TEXT column it is
                // stored in.
                String file_total_size = "";
                if (data.get(COLUMNNAME_FILE_TOTAL_SIZE) != null) {
                    file_total_size = (String) data.get(COLUMNNAME_FILE_TOTAL_SIZE);
                }
                cv.put(COLUMNNAME_FILE_TOTAL_SIZE, file_total_size);
                String source_file_name = "";
                if (data.get(COLUMNNAME_SOURCE_FILE_NAME) != null) {
                    source_file_name = (String) data.get(COLUMNNAME_SOURCE_FILE_NAME);
                }
                cv.put(COLUMNNAME_SOURCE_FILE_NAME, source_file_name);
                String destination_file_name = "";
                if (data.get(COLUMNNAME_DESTINATION_FILE_NAME) != null) {
                    destination_file_name = (String) data.get(COLUMNNAME_DESTINATION_FILE_NAME);
                }
                cv.put(COLUMNNAME_DESTINATION_FILE_NAME, destination_file_name);
                String from_path = "";
                if (data.get(COLUMNNAME_FROM_PATH) != null) {
                    from_path = (String) data.get(COLUMNNAME_FROM_PATH);
                }
                cv.put(COLUMNNAME_FROM_PATH, from_path);
                String to_path = "";
                if (data.get(COLUMNNAME_TO_PATH) != null) {
                    to_path = (String) data.get(COLUMNNAME_TO_PATH);
                }
                cv.put(COLUMNNAME_TO_PATH, to_path);
                String task_status = "";
                if (data.get(COLUMNNAME_TASK_STATUS) != null) {
                    task_status = (String) data.get(COLUMNNAME_TASK_STATUS);
                }
                cv.put(COLUMNNAME_TASK_STATUS, task_status);

                String action = "";
                if (data.get(COLUMNNAME_TASK_ACTION) != null) {
                    action = (String) data.get(COLUMNNAME_TASK_ACTION);
                }
                cv.put(COLUMNNAME_TASK_ACTION, action);
                String content_type = "";
                if (data.get(COLUMNNAME_CONTENT_TYPE) != null) {
                    content_type = (String) data.get(COLUMNNAME_CONTENT_TYPE);
                }
                cv.put(COLUMNNAME_CONTENT_TYPE, content_type);
                // Time values are written back exactly as the text that was read, with "" standing
                // in for a missing time.
                String insert_time = "";
                if (data.get(COLUMNNAME_INSERT_TIME) != null) {
                    insert_time = (String) data.get(COLUMNNAME_INSERT_TIME);
                }
                cv.put(COLUMNNAME_INSERT_TIME, insert_time);
                String modify_time = "";
                if (data.get(COLUMNNAME_MODIFY_TIME) != null) {
                    modify_time = (String) data.get(COLUMNNAME_MODIFY_TIME);
                }
                cv.put(COLUMNNAME_MODIFY_TIME, modify_time);
                String complete_time = "";
                if (data.get(COLUMNNAME_COMPLETE_TIME) != null) {
                    complete_time = (String) data.get(COLUMNNAME_COMPLETE_TIME);
                }
                cv.put(COLUMNNAME_COMPLETE_TIME, complete_time);
                String overwrite_policy = "";
                if (data.get(COLUMNNAME_OVERWRITE_POLICY) != null) {
                    overwrite_policy = (String) data.get(COLUMNNAME_OVERWRITE_POLICY);
                }
                cv.put(COLUMNNAME_OVERWRITE_POLICY, overwrite_policy);
                String network_policy = "";
                if (data.get(COLUMNNAME_NETWORK_POLICY) != null) {
                    network_policy = (String) data.get(COLUMNNAME_NETWORK_POLICY);
                }
                cv.put(COLUMNNAME_NETWORK_POLICY, network_policy);

                String link_id = "";
                if (data.get(COLUMNNAME_LINK_ID) != null) {
                    link_id = (String) data.get(COLUMNNAME_LINK_ID);
                }
                cv.put(COLUMNNAME_LINK_ID, link_id);
                String url= "";
                if (data.get(COLUMNNAME_IMAGE_URL) != null) {
                    url = (String) data.get(COLUMNNAME_IMAGE_URL);
                }
                cv.put(COLUMNNAME_IMAGE_URL, url);
                String imagefilename = "";
                if (data.get(COLUMNNAME_IMAGELOADER_FILENAME) != null) {
                    imagefilename = (String) data.get(COLUMNNAME_IMAGELOADER_FILENAME);
                }
                cv.put(COLUMNNAME_IMAGELOADER_FILENAME, imagefilename);
                String dict_id= "";
                if (data.get(COLUMNNAME_ALBUM_ID) != null) {
                    dict_id = (String) data.get(COLUMNNAME_ALBUM_ID);
                }
                cv.put(COLUMNNAME_ALBUM_ID, dict_id);

                String original_path = "";
                if (data.get(COLUMNNAME_ORIGINAL_PATH) != null) {
                    original_path = (String) data.get(COLUMNNAME_ORIGINAL_PATH);
                }
                cv.put(COLUMNNAME_ORIGINAL_PATH, original_path);

                String file_id = "";
                if (data.get(COLUMNNAME_FILE_ID) != null) {
                    file_id = (String) data.get(COLUMNNAME_FILE_ID);
                }
                cv.put(COLUMNNAME_FILE_ID, file_id);
                String type= "";
                if (data.get(COLUMNNAME_TYPE) != null) {
                    type = (String) data.get(COLUMNNAME_TYPE);
                }
                cv.put(COLUMNNAME_TYPE, type);

                // cv never contains _id, so SQLite assigns the next autoincrement value to each
                // row in the order of dataArray.
                db.insert(TABLENAME_DOWNLOADINFOTABLE, null, cv);
            }
        }
        return true;
    }
}
