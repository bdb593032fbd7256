/*
 * Carries the rows of the upload information table across a database version change by copying
 * them out, dropping the table, recreating it and writing them back. beforeUpgradeVersion reads
 * every row, newest insert_time first, into the caller's list of maps keyed by column name and
 * then drops the table; afterUpgradeVersion recreates the table from CREATE_TABLE_SQL and inserts
 * one row per map. The only thing carrying rows from one hook to the other is that list, so the
 * caller must pass the same list to both and call them in that order, or the rows are lost. The
 * server list given to the constructor is consulted only while rows are read out.
 */
package com.lanmetro.common.library.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements the upgrade hooks of QCL_IDatabaseInterface for a single table; an instance holds
 * only the server list and keeps no cursor or database handle between calls.
 */
public class QCL_UploadDatabase implements QCL_IDatabaseInterface {
    /**
     * Name of the one table this class reads, drops, creates and fills. Each COLUMNNAME_ constant
     * below serves both as an SQL column name and as the key in the row maps passed between the
     * two hooks, so changing a constant's value changes both at once.
     */
    public static final String TABLENAME_UPLOADINFOTABLE = "uploadinfotable";
    /**
     * Autoincrement key; it is neither read into the maps nor written back, so every restored row
     * receives a fresh _id from the recreated table.
     */
    public static final String COLUMNNAME_ID = "_id";
    public static final String COLUMNNAME_SERVER_ID = "server_id";
    public static final String COLUMNNAME_SERVER_NAME = "server_name";
    public static final String COLUMNNAME_SERVER_HOST = "server_host";
    public static final String COLUMNNAME_SERVER_LOCAL_IP = "server_local_ip";
    public static final String COLUMNNAME_SERVER_MYCLOUDNAS_NAME = "server_mycloudnas_name";
    public static final String COLUMNNAME_SERVER_DDNS = "server_ddns";
    public static final String COLUMNNAME_SERVER_EXTERNAL_IP = "server_external_ip";
    public static final String COLUMNNAME_SERVER_PORT = "server_port";
    public static final String COLUMNNAME_SSL_LOGIN = "ssl_login";
    public static final String COLUMNNAME_USER_NAME = "user_name";
    public static final String COLUMNNAME_PASSWORD = "password";
    /**
     * The value of this constant is file_size, so the SQL column and the map key both use that
     * name.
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
     * The three time columns are declared DATETIME but are read with getString and written back as
     * strings, so whatever text SQLite held is copied unchanged.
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
    public static final String COLUMNNAME_ALBUM_NAME = "album_name";
    public static final String COLUMNNAME_FILE_ID = "file_id";
    public static final String COLUMNNAME_TYPE = "type";
    public static final String COLUMNNAME_USER_POLICY = "user_policy";
    public static final String COLUMNNAME_DISPLAY_TARGET_PATH = "display_target_path";
    /**
     * Creates the table only when it is absent, so running it against an existing table leaves
     * that table and its rows alone. Every column other than _id and the three time columns is
     * declared text, including size, port and the SSL login value, which is why both hooks move
     * every value as a String.
     */
    public static final String CREATE_TABLE_SQL =  "CREATE TABLE if not exists "+TABLENAME_UPLOADINFOTABLE+" ("+
                                                                                    COLUMNNAME_ID+" INTEGER primary key autoincrement, "+
                                                                                    COLUMNNAME_SERVER_ID+" text, "+
                                                                                    COLUMNNAME_SERVER_NAME+" text, "+
                                                                                    COLUMNNAME_SERVER_HOST+" text, "+
                                                                                    COLUMNNAME_SERVER_LOCAL_IP+" text, "+
                                                                                    COLUMNNAME_SERVER_MYCLOUDNAS_NAME+" text, "+
                                                                                    COLUMNNAME_SERVER_DDNS+" text, "+
                                                                                    COLUMNNAME_SERVER_EXTERNAL_IP+" text, "+
                                                                                    COLUMNNAME_SERVER_PORT+" text, "+
                                                                                    COLUMNNAME_SSL_LOGIN+" text, "+
                                                                                    COLUMNNAME_USER_NAME+" text, "+
                                                                                    COLUMNNAME_PASSWORD+" text, "+
                                                                                    COLUMNNAME_FILE_TOTAL_SIZE+" text, "+
                                                                                    COLUMNNAME_SOURCE_FILE_NAME+" text, "+
                                                                                    COLUMNNAME_DESTINATION_FILE_NAME+" text, "+
                                                                                    COLUMNNAME_FROM_PATH+" text, "+
                                                                                    COLUMNNAME_TO_PATH+" text, "+
                                                                                    COLUMNNAME_TASK_STATUS+" text, "+
                                                                                    COLUMNNAME_TASK_ACTION+" text, "+
                                                                                    COLUMNNAME_CONTENT_TYPE+" text, "+
                                                                                    COLUMNNAME_INSERT_TIME+" DATETIME, "+
                                                                                    COLUMNNAME_MODIFY_TIME+" DATETIME, "+
                                                                                    COLUMNNAME_COMPLETE_TIME+" DATETIME, "+
                                                                                    COLUMNNAME_NETWORK_POLICY+" text, "+
                                                                                    COLUMNNAME_OVERWRITE_POLICY+" text, "+
                                                                                    COLUMNNAME_LINK_ID+" text, "+
                                                                                    COLUMNNAME_IMAGE_URL+" text, "+
                                                                                    COLUMNNAME_IMAGELOADER_FILENAME+" text, "+
                                                                                    COLUMNNAME_ALBUM_ID+" text, "+
                                                                                    COLUMNNAME_ALBUM_NAME+" text, "+
                                                                                    COLUMNNAME_FILE_ID+" text, "+
                                                                                    COLUMNNAME_TYPE+" text, "+
                                                                                    COLUMNNAME_USER_POLICY+" text, "+
                                                                                    COLUMNNAME_DISPLAY_TARGET_PATH+" text);";
    /**
     * Server entries whose unique_id values the read-out step compares against each row's
     * server_id. The list is held by reference, not copied, and beforeUpgradeVersion refuses to
     * run while it is null.
     */
    private ArrayList<HashMap<String,Object>> serverListData=null;
    /**
     * A null list is accepted here, but beforeUpgradeVersion then returns false without reading or
     * dropping anything.
     */
    public QCL_UploadDatabase(ArrayList<HashMap<String,Object>> _serverListData){
        serverListData = _serverListData;
    }
    /**
     * Appends one map per row to dataList, then drops the table and returns true. It returns false
     * without touching the database when the database, the list or the server list is null. It
     * also returns false after logging when anything throws; the DROP is then not reached and the
     * table stays. dataList is not cleared first, so entries already in it stay ahead of the new
     * ones. An empty table yields no maps, but the table is still dropped and true is returned.
     */
    @Override
    public boolean beforeUpgradeVersion(SQLiteDatabase sqLiteDatabase, ArrayList<HashMap<String, Object>> dataList, int currentVersion, int newVersion) {
        if(sqLiteDatabase!=null && dataList!=null && serverListData!=null){
            Cursor cursor = null;
            try{
                // Selects all columns with no filter, ordered by insert_time descending, so the
                // list holds the newest row first. afterUpgradeVersion inserts in list order, so
                // that row is written first and gets the lowest _id among the restored rows.
                cursor = sqLiteDatabase.query(TABLENAME_UPLOADINFOTABLE, null, null, null, null, null, COLUMNNAME_INSERT_TIME+" DESC");
                // moveToFirst is false on an empty result, which skips the loop. The do-while
                // below needs this check, because it reads the current row before it tests
                // isAfterLast.
                if(cursor.moveToFirst()){
                    do{
                        // A fresh map for each row. A key is put only when the cursor has that
                        // column, so a column missing from the old schema leaves its key absent,
                        // and afterUpgradeVersion then writes it as an empty string.
                        HashMap<String, Object> infoHashMap = new HashMap<String, Object>();
                        // getColumnIndex returns -1 for a column the old table lacks. Every block
                        // below applies the same guard, so tables with fewer columns can still be
                        // read.
                        if(cursor.getColumnIndex(COLUMNNAME_SERVER_ID)!=-1){
                            String serverID  = cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_ID));
                            // Scans the server list for an entry whose unique_id string equals the
                            // row's server_id and stops at the first match. A null server_id
                            // matches nothing and is stored as null. Each unique_id is cast to
                            // String, so an entry holding another type throws; the catch then
                            // turns that into a false return before the table is dropped.
                            for(int i=0;i<serverListData.size();i++){
                                String uniqueID = (String)serverListData.get(i).get("unique_id");
                                if(serverID!=null && serverID.equals(uniqueID)){
                                    serverID = uniqueID;
                                    break;
                                }
                            }
                            infoHashMap.put(COLUMNNAME_SERVER_ID, serverID);
                        }
                        if(cursor.getColumnIndex(COLUMNNAME_SERVER_NAME)!=-1){
                            // Each remaining column repeats the guarded read and stores the
                            // String, or null for a NULL cell, under the column's own name.
                            infoHashMap.put(COLUMNNAME_SERVER_NAME, cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_NAME)));
                        }
                        if(cursor.getColumnIndex(COLUMNNAME_SERVER_HOST)!=-1){
                            infoHashMap.put(COLUMNNAME_SERVER_HOST, cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_HOST)));
                        }
                        if(cursor.getColumnIndex(COLUMNNAME_SERVER_LOCAL_IP)!=-1){
                            infoHashMap.put(COLUMNNAME_SERVER_LOCAL_IP, cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_LOCAL_IP)));
                        }
                        if(cursor.getColumnIndex(COLUMNNAME_SERVER_MYCLOUDNAS_NAME)!=-1){
                            infoHashMap.put(COLUMNNAME_SERVER_MYCLOUDNAS_NAME, cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_MYCLOUDNAS_NAME)));
                        }
                        if(cursor.getColumnIndex(COLUMNNAME_SERVER_DDNS)!=-1){
                            infoHashMap.put(COLUMNNAME_SERVER_DDNS, cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_DDNS)));
                        }
                        if(cursor.getColumnIndex(COLUMNNAME_SERVER_EXTERNAL_IP)!=-1){
                            infoHashMap.put(COLUMNNAME_SERVER_EXTERNAL_IP, cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_EXTERNAL_IP)));
                        }
                        if(cursor.getColumnIndex(COLUMNNAME_SERVER_PORT)!=-1){
                            infoHashMap.put(COLUMNNAME_SERVER_PORT, cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_PORT)));
                        }
                        if(cursor.getColumnIndex(COLUMNNAME_SSL_LOGIN)!=-1){
                            infoHashMap.put(COLUMNNAME_SSL_LOGIN, cursor.getString(cursor.getColumnIndex(COLUMNNAME_SSL_LOGIN)));
                        }
                        if(cursor.getColumnIndex(COLUMNNAME_USER_NAME)!=-1){
                            infoHashMap.put(COLUMNNAME_USER_NAME, cursor.getString(cursor.getColumnIndex(COLUMNNAME_USER_NAME)));
                        }
                        if(cursor.getColumnIndex(COLUMNNAME_PASSWORD)!=-1){
                            infoHashMap.put(COLUMNNAME_PASSWORD, cursor.getString(cursor.getColumnIndex(COLUMNNAME_PASSWORD)));
                        }
                        if(cursor.getColumnIndex(COLUMNNAME_FILE_TOTAL_SIZE)!=-1){
                            infoHashMap.put(COLUMNNAME_FILE_TOTAL_SIZE, cursor.getString(cursor.getColumnIndex(COLUMNNAME_FILE_TOTAL_SIZE)));
                        }
                        if(cursor.getColumnIndex(COLUMNNAME_SOURCE_FILE_NAME)!=-1){
                            infoHashMap.put(COLUMNNAME_SOURCE_FILE_NAME, cursor.getString(cursor.getColumnIndex(COLUMNNAME_SOURCE_FILE_NAME)));
                        }
                        if(cursor.getColumnIndex(COLUMNNAME_DESTINATION_FILE_NAME)!=-1){
                            infoHashMap.put(COLUMNNAME_DESTINATION_FILE_NAME, cursor.getString(cursor.getColumnIndex(COLUMNNAME_DESTINATION_FILE_NAME)));
                        }
                        if(cursor.getColumnIndex(COLUMNNAME_FROM_PATH)!=-1){
                            infoHashMap.put(COLUMNNAME_FROM_PATH, cursor.getString(cursor.getColumnIndex(COLUMNNAME_FROM_PATH)));
                        }
                        if(cursor.getColumnIndex(COLUMNNAME_TO_PATH)!=-1){
                            infoHashMap.put(COLUMNNAME_TO_PATH, cursor.getString(cursor.getColumnIndex(COLUMNNAME_TO_PATH)));
                        }
                        if(cursor.getColumnIndex(COLUMNNAME_TASK_STATUS)!=-1){
                            infoHashMap.put(COLUMNNAME_TASK_STATUS, cursor.getString(cursor.getColumnIndex(COLUMNNAME_TASK_STATUS)));
                        }
                        if(cursor.getColumnIndex(COLUMNNAME_TASK_ACTION)!=-1){
                            infoHashMap.put(COLUMNNAME_TASK_ACTION, cursor.getString(cursor.getColumnIndex(COLUMNNAME_TASK_ACTION)));
                        }
                        if(cursor.getColumnIndex(COLUMNNAME_CONTENT_TYPE)!=-1){
                            infoHashMap.put(COLUMNNAME_CONTENT_TYPE, cursor.getString(cursor.getColumnIndex(COLUMNNAME_CONTENT_TYPE)));
                        }
                        // Read as text even though the column is DATETIME; this is the same value
                        // the query ordered the rows by.
                        if(cursor.getColumnIndex(COLUMNNAME_INSERT_TIME)!=-1){
                            infoHashMap.put(COLUMNNAME_INSERT_TIME, cursor.getString(cursor.getColumnIndex(COLUMNNAME_INSERT_TIME)));
                        }
                        if(cursor.getColumnIndex(COLUMNNAME_MODIFY_TIME)!=-1){
                            infoHashMap.put(COLUMNNAME_MODIFY_TIME, cursor.getString(cursor.getColumnIndex(COLUMNNAME_MODIFY_TIME)));
                        }
                        if(cursor.getColumnIndex(COLUMNNAME_COMPLETE_TIME)!=-1){
                            infoHashMap.put(COLUMNNAME_COMPLETE_TIME, cursor.getString(cursor.getColumnIndex(COLUMNNAME_COMPLETE_TIME)));
                        }
                        if(cursor.getColumnIndex(COLUMNNAME_OVERWRITE_POLICY)!=-1){
                            infoHashMap.put(COLUMNNAME_OVERWRITE_POLICY, cursor.getString(cursor.getColumnIndex(COLUMNNAME_OVERWRITE_POLICY)));
                        }
                        if(cursor.getColumnIndex(COLUMNNAME_NETWORK_POLICY)!=-1){
                            infoHashMap.put(COLUMNNAME_NETWORK_POLICY, cursor.getString(cursor.getColumnIndex(COLUMNNAME_NETWORK_POLICY)));
                        }
                        if(cursor.getColumnIndex(COLUMNNAME_LINK_ID)!=-1){
                            infoHashMap.put(COLUMNNAME_LINK_ID, cursor.getString(cursor.getColumnIndex(COLUMNNAME_LINK_ID)));
                        }
                        if(cursor.getColumnIndex(COLUMNNAME_IMAGE_URL)!=-1){
                            infoHashMap.put(COLUMNNAME_IMAGE_URL, cursor.getString(cursor.getColumnIndex(COLUMNNAME_IMAGE_URL)));
                        }
                        if(cursor.getColumnIndex(COLUMNNAME_IMAGELOADER_FILENAME)!=-1){
                            infoHashMap.put(COLUMNNAME_IMAGELOADER_FILENAME, cursor.getString(cursor.getColumnIndex(COLUMNNAME_IMAGELOADER_FILENAME)));
                        }
                        if(cursor.getColumnIndex(COLUMNNAME_ALBUM_ID)!=-1){
                            infoHashMap.put(COLUMNNAME_ALBUM_ID, cursor.getString(cursor.getColumnIndex(COLUMNNAME_ALBUM_ID)));
                        }
                        if(cursor.getColumnIndex(COLUMNNAME_ALBUM_NAME)!=-1){
                            infoHashMap.put(COLUMNNAME_ALBUM_NAME, cursor.getString(cursor.getColumnIndex(COLUMNNAME_ALBUM_NAME)));
                        }
                        if(cursor.getColumnIndex(COLUMNNAME_FILE_ID)!=-1){
                            infoHashMap.put(COLUMNNAME_FILE_ID, cursor.getString(cursor.getColumnIndex(COLUMNNAME_FILE_ID)));
                        }
                        if(cursor.getColumnIndex(COLUMNNAME_TYPE)!=-1){
                            infoHashMap.put(COLUMNNAME_TYPE, cursor.getString(cursor.getColumnIndex(COLUMNNAME_TYPE)));
                        }
                        if(cursor.getColumnIndex(COLUMNNAME_USER_POLICY)!=-1){
                            infoHashMap.put(COLUMNNAME_USER_POLICY, cursor.getString(cursor.getColumnIndex(COLUMNNAME_USER_POLICY)));
                        }
                        if(cursor.getColumnIndex(COLUMNNAME_DISPLAY_TARGET_PATH)!=-1){
                            infoHashMap.put(COLUMNNAME_DISPLAY_TARGET_PATH, cursor.getString(cursor.getColumnIndex(COLUMNNAME_DISPLAY_TARGET_PATH)));
                        }
                        // The map is added once per row, after all the guarded reads, so each list
                        // entry corresponds to exactly one source row.
                        dataList.add(infoHashMap);
                        // Moving past the last row makes isAfterLast true, which ends the loop.
                        cursor.moveToNext();
                    } while(!cursor.isAfterLast());
                }
                // Runs only after every row has been copied into dataList. If any read throws,
                // control jumps to the catch and this drop never happens, so the original table is
                // kept.
                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS "+TABLENAME_UPLOADINFOTABLE);
                return true;
            } catch (Exception e) {
                DebugLog.log(e);
            } finally {
                // The cursor is closed on every path, including after the early return of true.
                if(cursor!=null)
                    cursor.close();
            }
            // Reached only after an exception has been logged.
            return false;
        }
        // Reached when any of the three required references is null.
        return false;
    }

    /**
     * Recreates the table, inserts every map from dataList and returns true. It returns false and
     * does nothing when the database or the list is null. It does not use serverListData. An empty
     * list still recreates the table and returns true. The result of each insert is not checked,
     * so true is returned even if single inserts fail, while a value that is not a String makes
     * its cast throw out of this method.
     */
    @Override
    public boolean afterUpgradeVersion(SQLiteDatabase sqLiteDatabase, ArrayList<HashMap<String, Object>> dataList, int currentVersion, int newVersion) {
        if(sqLiteDatabase!=null && dataList!=null) {
            // Runs before any insert so the rows have a table to land in. Because of IF NOT
            // EXISTS, when beforeUpgradeVersion did not drop the table, the existing one is kept
            // and the maps are added to its rows.
            sqLiteDatabase.execSQL(CREATE_TABLE_SQL);
            // An empty list skips the loop, but the table created above remains, so true still
            // means the table exists.
            if(dataList!=null  && dataList.size()>0){
                // Iterates in list order, which for a list filled by beforeUpgradeVersion is
                // newest insert_time first.
                for(int i=0;i<dataList.size();i++){
                    HashMap<String,Object> dataHashMap = dataList.get(i);
                    // A new ContentValues for each row; _id is never put, so SQLite assigns it.
                    ContentValues contentValues = new ContentValues();
                    // Every column follows this pattern: start from an empty string, replace it
                    // with the map's value when that value is non-null, then put it. A key missing
                    // from the map, or mapped to null, is therefore stored as an empty string,
                    // never NULL. For example, a row read from a table with no album_id column is
                    // written with album_id set to the empty string.
                    String serverID = "";
                    if(dataHashMap.get(COLUMNNAME_SERVER_ID)!=null) {
                        // The cast expects the map to hold Strings, which is what
                        // beforeUpgradeVersion puts; a map from elsewhere holding another type
                        // throws ClassCastException here.
                        serverID = (String)dataHashMap.get(COLUMNNAME_SERVER_ID);
                    }
                    contentValues.put(COLUMNNAME_SERVER_ID, serverID);
                    String serverName = "";
                    if(dataHashMap.get(COLUMNNAME_SERVER_NAME)!=null) {
                        serverName = (String)dataHashMap.get(COLUMNNAME_SERVER_NAME);
                    }
                    contentValues.put(COLUMNNAME_SERVER_NAME, serverName );
                    String serverHOST = "";
                    if(dataHashMap.get(COLUMNNAME_SERVER_HOST)!=null) {
                        serverHOST = (String)dataHashMap.get(COLUMNNAME_SERVER_HOST);
                    }
                    contentValues.put(COLUMNNAME_SERVER_HOST, serverHOST);
                    String serverLOCAL_IP = "";
                    if(dataHashMap.get(COLUMNNAME_SERVER_LOCAL_IP)!=null) {
                        serverLOCAL_IP = (String)dataHashMap.get(COLUMNNAME_SERVER_LOCAL_IP);
                    }
                    contentValues.put(COLUMNNAME_SERVER_LOCAL_IP, serverLOCAL_IP);
                    String serverMYCLOUDNAS_NAME = "";
                    if(dataHashMap.get(COLUMNNAME_SERVER_MYCLOUDNAS_NAME)!=null) {
                        serverMYCLOUDNAS_NAME = (String)dataHashMap.get(COLUMNNAME_SERVER_MYCLOUDNAS_NAME);
                    }
                    contentValues.put(COLUMNNAME_SERVER_MYCLOUDNAS_NAME, serverMYCLOUDNAS_NAME);
                    String serverDDNS = "";
                    if(dataHashMap.get(COLUMNNAME_SERVER_DDNS)!=null) {
                        serverDDNS = (String)dataHashMap.get(COLUMNNAME_SERVER_DDNS);
                    }
                    contentValues.put(COLUMNNAME_SERVER_DDNS, serverDDNS);
                    String serverEXTERNAL_IP = "";
                    if(dataHashMap.get(COLUMNNAME_SERVER_EXTERNAL_IP)!=null) {
                        serverEXTERNAL_IP = (String)dataHashMap.get(COLUMNNAME_SERVER_EXTERNAL_IP);
                    }
                    contentValues.put(COLUMNNAME_SERVER_EXTERNAL_IP, serverEXTERNAL_IP);
                    String serverPORT = "";
                    if(dataHashMap.get(COLUMNNAME_SERVER_PORT)!=null) {
                        serverPORT = (String)dataHashMap.get(COLUMNNAME_SERVER_PORT);
                    }
                    contentValues.put(COLUMNNAME_SERVER_PORT, serverPORT);
                    String sslLOGIN = "";
                    if(dataHashMap.get(COLUMNNAME_SSL_LOGIN)!=null) {
                        sslLOGIN = (String)dataHashMap.get(COLUMNNAME_SSL_LOGIN);
                    }
                    contentValues.put(COLUMNNAME_SSL_LOGIN, sslLOGIN);
                    String userNAME = "";
                    if(dataHashMap.get(COLUMNNAME_USER_NAME)!=null) {
                        userNAME = (String)dataHashMap.get(COLUMNNAME_USER_NAME);
                    }
                    contentValues.put(COLUMNNAME_USER_NAME, userNAME);
                    String passwd = "";
                    if(dataHashMap.get(COLUMNNAME_PASSWORD)!=null) {
                        passwd = (String)dataHashMap.get(COLUMNNAME_PASSWORD);
                    }
                    contentValues.put(COLUMNNAME_PASSWORD, passwd);
                    String fileTOTAL_SIZE = "";
                    if(dataHashMap.get(COLUMNNAME_FILE_TOTAL_SIZE)!=null) {
                        fileTOTAL_SIZE = (String)dataHashMap.get(COLUMNNAME_FILE_TOTAL_SIZE);
                    }
                    contentValues.put(COLUMNNAME_FILE_TOTAL_SIZE, fileTOTAL_SIZE);
                    String sourceFILE_NAME = "";
                    if(dataHashMap.get(COLUMNNAME_SOURCE_FILE_NAME)!=null) {
                        sourceFILE_NAME = (String)dataHashMap.get(COLUMNNAME_SOURCE_FILE_NAME);
                    }
                    contentValues.put(COLUMNNAME_SOURCE_FILE_NAME, sourceFILE_NAME);
                    String destinationFILE_NAME = "";
                    if(dataHashMap.get(COLUMNNAME_DESTINATION_FILE_NAME)!=null) {
                        destinationFILE_NAME = (String)dataHashMap.get(COLUMNNAME_DESTINATION_FILE_NAME);
                    }
                    contentValues.put(COLUMNNAME_DESTINATION_FILE_NAME, destinationFILE_NAME);
                    String fromPATH = "";
                    if(dataHashMap.get(COLUMNNAME_FROM_PATH)!=null) {
                        fromPATH = (String)dataHashMap.get(COLUMNNAME_FROM_PATH);
                    }
                    contentValues.put(COLUMNNAME_FROM_PATH, fromPATH);
                    String toPATH = "";
                    if(dataHashMap.get(COLUMNNAME_TO_PATH)!=null) {
                        toPATH = (String)dataHashMap.get(COLUMNNAME_TO_PATH);
                    }
                    contentValues.put(COLUMNNAME_TO_PATH, toPATH);
                    String taskSTATUS = "";
                    if(dataHashMap.get(COLUMNNAME_TASK_STATUS)!=null) {
                        taskSTATUS = (String)dataHashMap.get(COLUMNNAME_TASK_STATUS);
                    }
                    contentValues.put(COLUMNNAME_TASK_STATUS, taskSTATUS);
                    String taskACTION = "";
                    if(dataHashMap.get(COLUMNNAME_TASK_ACTION)!=null) {
                        taskACTION = (String)dataHashMap.get(COLUMNNAME_TASK_ACTION);
                    }
                    contentValues.put(COLUMNNAME_TASK_ACTION, taskACTION);
                    String contentTYPE = "";
                    if(dataHashMap.get(COLUMNNAME_CONTENT_TYPE)!=null) {
                        contentTYPE = (String)dataHashMap.get(COLUMNNAME_CONTENT_TYPE);
                    }
                    contentValues.put(COLUMNNAME_CONTENT_TYPE, contentTYPE);
                    // Time values are carried as the text read out earlier. An absent time becomes
                    // an empty string in a DATETIME column, not the current time.
                    String insertTIME = "";
                    if(dataHashMap.get(COLUMNNAME_INSERT_TIME)!=null) {
                        insertTIME = (String)dataHashMap.get(COLUMNNAME_INSERT_TIME);
                    }
                    contentValues.put(COLUMNNAME_INSERT_TIME, insertTIME);
                    String modifyTIME = "";
                    if(dataHashMap.get(COLUMNNAME_MODIFY_TIME)!=null) {
                        modifyTIME = (String)dataHashMap.get(COLUMNNAME_MODIFY_TIME);
                    }
                    contentValues.put(COLUMNNAME_MODIFY_TIME, modifyTIME);
                    String completeTIME = "";
                    if(dataHashMap.get(COLUMNNAME_COMPLETE_TIME)!=null) {
                        completeTIME = (String)dataHashMap.get(COLUMNNAME_COMPLETE_TIME);
                    }
                    contentValues.put(COLUMNNAME_COMPLETE_TIME, completeTIME);
                    // The order of the puts does not matter, because ContentValues is keyed by
                    // column name, even though CREATE_TABLE_SQL lists network_policy before
                    // overwrite_policy.
                    String overwritePOLICY = "";
                    if(dataHashMap.get(COLUMNNAME_OVERWRITE_POLICY)!=null) {
                        overwritePOLICY = (String)dataHashMap.get(COLUMNNAME_OVERWRITE_POLICY);
                    }
                    contentValues.put(COLUMNNAME_OVERWRITE_POLICY, overwritePOLICY);
                    String networkPOLICY = "";
                    if(dataHashMap.get(COLUMNNAME_NETWORK_POLICY)!=null) {
                        networkPOLICY = (String)dataHashMap.get(COLUMNNAME_NETWORK_POLICY);
                    }
                    contentValues.put(COLUMNNAME_NETWORK_POLICY, networkPOLICY);
                    String linkID = "";
                    if(dataHashMap.get(COLUMNNAME_LINK_ID)!=null) {
                        linkID = (String)dataHashMap.get(COLUMNNAME_LINK_ID);
                    }
                    contentValues.put(COLUMNNAME_LINK_ID, linkID);
                    String iMAGE_URL = "";
                    if(dataHashMap.get(COLUMNNAME_IMAGE_URL)!=null) {
                        iMAGE_URL = (String)dataHashMap.get(COLUMNNAME_IMAGE_URL);
                    }
                    contentValues.put(COLUMNNAME_IMAGE_URL, iMAGE_URL);
                    String iMAGELOADER_FILENAME = "";
                    if(dataHashMap.get(COLUMNNAME_IMAGELOADER_FILENAME)!=null) {
                        iMAGELOADER_FILENAME = (String)dataHashMap.get(COLUMNNAME_IMAGELOADER_FILENAME);
                    }
                    contentValues.put(COLUMNNAME_IMAGELOADER_FILENAME, iMAGELOADER_FILENAME);
                    String aLBUM_ID = "";
                    if(dataHashMap.get(COLUMNNAME_ALBUM_ID)!=null) {
                        aLBUM_ID = (String)dataHashMap.get(COLUMNNAME_ALBUM_ID);
                    }
                    contentValues.put(COLUMNNAME_ALBUM_ID, aLBUM_ID);
                    String aLBUM_NAME = "";
                    if(dataHashMap.get(COLUMNNAME_ALBUM_NAME)!=null) {
                        aLBUM_NAME = (String)dataHashMap.get(COLUMNNAME_ALBUM_NAME);
                    }
                    contentValues.put(COLUMNNAME_ALBUM_NAME, aLBUM_NAME);
                    String fILE_ID = "";
                    if(dataHashMap.get(COLUMNNAME_FILE_ID)!=null) {
                        fILE_ID = (String)dataHashMap.get(COLUMNNAME_FILE_ID);
                    }
                    contentValues.put(COLUMNNAME_FILE_ID, fILE_ID);
                    String tYPE = "";
                    if(dataHashMap.get(COLUMNNAME_TYPE)!=null) {
                        tYPE = (String)dataHashMap.get(COLUMNNAME_TYPE);
                    }
                    contentValues.put(COLUMNNAME_TYPE, tYPE);
                    String userPOLICY = "";
                    if(dataHashMap.get(COLUMNNAME_USER_POLICY)!=null) {
                        userPOLICY = (String)dataHashMap.get(COLUMNNAME_USER_POLICY);
                    }
                    contentValues.put(COLUMNNAME_USER_POLICY, userPOLICY);
                    String displayTARGET_PATH = "";
                    if(dataHashMap.get(COLUMNNAME_DISPLAY_TARGET_PATH)!=null) {
                        displayTARGET_PATH = (String)dataHashMap.get(COLUMNNAME_DISPLAY_TARGET_PATH);
                    }
                    contentValues.put(COLUMNNAME_DISPLAY_TARGET_PATH, displayTARGET_PATH);
                    // Inserts one row per map. The null second argument is the nullColumnHack,
                    // which only matters for an empty ContentValues and never applies here,
                    // because every column has been put.
                    sqLiteDatabase.insert(TABLENAME_UPLOADINFOTABLE, null, contentValues);
                }
            }
            // Reached whenever both arguments are non-null, whatever the inserts returned.
            return true;
        }
        // Returned without creating the table when the database or the list is null.
        return false;
    }
}
