/*
 * Stores saved NAS servers as parcel bytes in one SQLite table, ordered by a timestamp text that
 * is rewritten whenever a server is used. It also tracks the one server id assigned to each
 * background role, each in its own library table. The private insertRow, updateRow, deleteRows and
 * queryServers helpers each open a fresh helper on the default database, create the table if it is
 * absent, run one statement under a class-wide lock and close the helper again, so no connection
 * is kept between calls. init reconciles the role ids against the list; its outcome sits in static
 * fields that all instances share. Clearing a role means emptying its table and inserting nothing.
 */
package com.lanmetro.base.wrapper.loginmanager.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;

import com.lanmetro.common.library.database.QCL_AutoLoginServerDatabase;
import com.lanmetro.common.library.database.QCL_AutoLoginServerDatabaseManager;
import com.lanmetro.common.library.database.QCL_OpeninServerDatabaseManager;
import com.lanmetro.common.library.database.QCL_QgenieServerDatabase;
import com.lanmetro.common.library.database.QCL_QgenieServerDatabaseManager;
import com.lanmetro.common.library.database.QCL_QsyncServerDatabase;
import com.lanmetro.common.library.database.QCL_QsyncServerDatabaseManager;
import com.lanmetro.common.library.database.QCL_SQLiteDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * The saved server list, in the library's database file, most recently used first. Besides the list
 * it keeps the servers background work runs on: the Qsync (folder sync) server, the travel device
 * that receives photo auto upload, the open-in upload server (each one id in its own table), and
 * the monitor servers folder sync registered for itself.
 * <p>
 * A server row keeps the whole server as its parcel; the unique id and the cloud ID (qid) are
 * columns of their own so the list can be searched by them.
 */
public class QBW_ServerController {

    /**
     * Values of mStatus: it starts at STATUS_NOT_INITED, and init moves it to one of the other
     * two.
     */
    public static final int STATUS_NOT_INITED = 0;
    public static final int STATUS_INITED = 1;
    public static final int STATUS_INIT_FAILED = 2;

    /**
     * Package-private, so other classes of this package can name the same table and columns.
     */
    static final String TABLENAME_SERVER_LIST = "QbwServerList";
    static final String COLUMNNAME_ID = "_id";
    static final String COLUMNNAME_SERVER_UNIQUEID = "server_unique_id";
    static final String COLUMNNAME_SERVER_QID = "server_qid";
    /** 0: a server of the list, 1: a monitor server of folder sync. */
    static final String COLUMNNAME_LIST_TYPE = "list_type";
    static final String COLUMNNAME_SERVER_DATA = "server_data";
    /**
     * Holds a text timestamp of the form yyyy-MM-dd HH:mm:ss.SSS; such text sorts in time order,
     * so ordering this column DESC puts the most recently used row first.
     */
    static final String COLUMNNAME_TIMEUSED = "time_used";

    /**
     * Both row kinds share the table, and the unique id is not a unique column, so one server can
     * have a list row and a monitor row, told apart by this type.
     */
    private static final int LIST_TYPE_SERVER = 0;
    private static final int LIST_TYPE_MONITOR = 1;

    /**
     * Run before every statement through openDatabase, so the table exists whichever method runs
     * first; "if not exists" makes repeating it harmless.
     */
    private static final String CREATE_TABLE_SQL = "CREATE TABLE if not exists " + TABLENAME_SERVER_LIST + " ("
            + COLUMNNAME_ID + " INTEGER primary key autoincrement, "
            + COLUMNNAME_SERVER_UNIQUEID + " text not null, "
            + COLUMNNAME_SERVER_QID + " text, "
            + COLUMNNAME_LIST_TYPE + " INTEGER not null, "
            + COLUMNNAME_SERVER_DATA + " BLOB not null, "
            + COLUMNNAME_TIMEUSED + " DATETIME not null);";

    /**
     * Static, so every instance serializes its work on the server table through this single lock,
     * even though each call opens its own helper.
     */
    private static final Object mLock = new Object();
    /**
     * Static and volatile, so a thread polling isIniting or getStatus sees the values that init
     * writes on another thread.
     */
    private static volatile boolean mIniting = false;
    private static volatile int mStatus = STATUS_NOT_INITED;

    private Context mContext = null;

    public QBW_ServerController(Context context) {
        // Keeps the application context when there is one, so the controller does not hold an
        // activity; a null context throws NullPointerException here.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Opens the list and drops the Qsync, auto upload, open-in and auto login ids that name no
     * saved server any more. getStatus tells how it went.
     */
    public void init() {
        // Set before any work so isIniting reports true throughout; the finally block clears it
        // even when a step throws.
        mIniting = true;
        try {
            ArrayList<String> ids = new ArrayList<String>();
            // rethrow=true makes a failed read abort init as STATUS_INIT_FAILED; an empty list
            // returned instead would clear every role id below.
            for (QCL_Server server : queryServers(COLUMNNAME_LIST_TYPE + "=?", new String[]{String.valueOf(LIST_TYPE_SERVER)}, true)) {
                ids.add(server.getUniqueID());
            }
            String qsyncServerId = getQsyncServerId();
            // "" means the role is unset, so only a set id missing from the list is cleared.
            // Example: Qsync id "a1" with list ids ["b2"] empties the Qsync table.
            if (!qsyncServerId.isEmpty() && !ids.contains(qsyncServerId)) {
                setQsyncServerByServerID("");
            }
            String autoUploadServerId = getQGenieAutoUploadServerId();
            if (!autoUploadServerId.isEmpty() && !ids.contains(autoUploadServerId)) {
                setQGenieAutoUploadServerByServerID("");
            }
            String openInServerId = getOpenInUploadServerId();
            if (!openInServerId.isEmpty() && !ids.contains(openInServerId)) {
                setOpenInUploadServerByServerID("");
            }
            String autoLoginServerId = getAutoLoginServerId();
            if (!autoLoginServerId.isEmpty() && !ids.contains(autoLoginServerId)) {
                // The auto login id has no setter here, so its row is deleted through a manager
                // opened just for this call.
                QCL_AutoLoginServerDatabaseManager autoLoginDb = new QCL_AutoLoginServerDatabaseManager(mContext);
                autoLoginDb.delete(autoLoginServerId);
                autoLoginDb.close();
            }
            mStatus = STATUS_INITED;
        } catch (Exception e) {
            DebugLog.log(e);
            // Also catches the RuntimeException that queryServers rethrows; any ids cleared before
            // the failure stay cleared.
            mStatus = STATUS_INIT_FAILED;
        } finally {
            mIniting = false;
        }
    }

    public boolean isIniting() {
        return mIniting;
    }

    /** STATUS_NOT_INITED, STATUS_INITED or STATUS_INIT_FAILED. */
    public int getStatus() {
        return mStatus;
    }

    /** Adds a server at the top of the list; a server without a unique id gets one. */
    public void newServer(QCL_Server server) {
        if (server == null) {
            return;
        }
        // The id is written into the caller's server object, so after the call the caller sees the
        // generated UUID.
        if (server.getUniqueID() == null || server.getUniqueID().isEmpty()) {
            server.setUniqueID(UUID.randomUUID().toString());
        }
        // No existing row is checked, so adding a server with an id already in the list gives two
        // list rows with that id.
        insertRow(server, LIST_TYPE_SERVER);
    }

    /**
     * Writes the server over the saved one with this id and moves it to the top of the list.
     *
     * @return false when no server has this id
     */
    public boolean updateServer(String serverId, QCL_Server server) {
        // updateRow returns 0 both when no row matches and when the database call fails, so false
        // covers both cases.
        return updateRow(serverId, server, LIST_TYPE_SERVER, true) > 0;
    }

    /** As updateServer, but the server keeps its place in the list. */
    public void updateServerNoChangeOrderToDB(String serverId, QCL_Server server) {
        // changeOrder=false leaves time_used out of the update, so the row keeps its place in the
        // DESC order.
        updateRow(serverId, server, LIST_TYPE_SERVER, false);
    }

    /** The saved server with this unique id, or null. */
    public QCL_Server getServer(String serverId) {
        if (serverId == null) {
            return null;
        }
        ArrayList<QCL_Server> list = queryServers(COLUMNNAME_SERVER_UNIQUEID + "=? AND " + COLUMNNAME_LIST_TYPE + "=?",
                new String[]{serverId, String.valueOf(LIST_TYPE_SERVER)});
        // Only list rows are searched, so a monitor record with the same id is never returned
        // here; if several rows match, the most recently used one wins.
        return list.size() > 0 ? list.get(0) : null;
    }

    /** Every saved server, most recently used first. */
    public ArrayList<QCL_Server> getServerList() {
        return queryServers(COLUMNNAME_LIST_TYPE + "=?", new String[]{String.valueOf(LIST_TYPE_SERVER)});
    }

    /** The saved servers signed in with this cloud ID. */
    public ArrayList<QCL_Server> getServerList(String qid) {
        // A null qid is searched as "", which matches servers saved without a cloud ID, because
        // toContentValues stores a missing qid as "".
        return queryServers(COLUMNNAME_SERVER_QID + "=? AND " + COLUMNNAME_LIST_TYPE + "=?",
                new String[]{qid != null ? qid : "", String.valueOf(LIST_TYPE_SERVER)});
    }

    /**
     * The unique ids come back in list order; deleteServerByQid reads them before its delete so it
     * can clear the roles afterwards.
     */
    public ArrayList<String> queryServerUniqueIdByQid(String qid) {
        ArrayList<String> ids = new ArrayList<String>();
        for (QCL_Server server : getServerList(qid)) {
            ids.add(server.getUniqueID());
        }
        return ids;
    }

    /** Removes every saved server signed in with this cloud ID (an empty ID removes none). */
    public void deleteServerByQid(String qid) {
        // Null is treated like empty. Without this check, "" would match, and delete every server
        // saved with no cloud ID.
        if (qid == null || qid.isEmpty()) {
            return;
        }
        ArrayList<String> ids = queryServerUniqueIdByQid(qid);
        // Only list rows are deleted; monitor rows carrying this qid stay.
        deleteRows(COLUMNNAME_SERVER_QID + "=? AND " + COLUMNNAME_LIST_TYPE + "=?",
                new String[]{qid, String.valueOf(LIST_TYPE_SERVER)});
        // the background roles of the removed servers go with them
        if (ids.contains(getQsyncServerId())) {
            setQsyncServerByServerID("");
        }
        if (ids.contains(getQGenieAutoUploadServerId())) {
            setQGenieAutoUploadServerByServerID("");
        }
        if (ids.contains(getOpenInUploadServerId())) {
            setOpenInUploadServerByServerID("");
        }
    }

    /** Registers the server folder sync runs on; an earlier record of the same server is replaced. */
    public void newMonitorServer(QCL_Server server) {
        // The unique id is the key for the replace, so a server without one is not registered at
        // all.
        if (server == null || server.getUniqueID() == null || server.getUniqueID().isEmpty()) {
            return;
        }
        // Update first, and insert only when the update touched 0 rows (no match, or a failed
        // update), so registering again replaces the record instead of adding one.
        if (updateRow(server.getUniqueID(), server, LIST_TYPE_MONITOR, true) == 0) {
            insertRow(server, LIST_TYPE_MONITOR);
        }
    }

    public void deleteMonitorServer(String serverId) {
        // A null id becomes "", which matches no monitor row, since newMonitorServer never stores
        // an empty id.
        deleteRows(COLUMNNAME_SERVER_UNIQUEID + "=? AND " + COLUMNNAME_LIST_TYPE + "=?",
                new String[]{serverId != null ? serverId : "", String.valueOf(LIST_TYPE_MONITOR)});
    }

    /**
     * The server background work of this sync type runs on: the saved server of the list when there
     * is one (it has the latest address and password), else the record folder sync registered.
     */
    public QCL_Server getMonitorServer(String serverId, int syncType) {
        // The monitor record is read only when the list has no server with this id; syncType is
        // used only in the log line.
        QCL_Server server = getServer(serverId);
        if (server == null && serverId != null) {
            ArrayList<QCL_Server> list = queryServers(COLUMNNAME_SERVER_UNIQUEID + "=? AND " + COLUMNNAME_LIST_TYPE + "=?",
                    new String[]{serverId, String.valueOf(LIST_TYPE_MONITOR)});
            if (list.size() > 0) {
                server = list.get(0);
            }
        }
        if (server == null) {
            DebugLog.log("getMonitorServer - no server for id:" + serverId + ", syncType:" + syncType);
        }
        return server;
    }

    /**
     * Returns "" when the table has no row, the cursor is null or the read fails (see
     * readFirstId).
     */
    public String getQsyncServerId() {
        QCL_QsyncServerDatabaseManager db = new QCL_QsyncServerDatabaseManager(mContext);
        String id = readFirstId(db.query(), QCL_QsyncServerDatabase.COLUMNNAME_QSYNCSERVERID);
        db.close();
        return id;
    }

    public QCL_Server getQsyncServer() {
        // When the role is unset, this looks up "" in the list.
        return getServer(getQsyncServerId());
    }

    /** Makes this server the Qsync server; "" clears it. */
    public void setQsyncServerByServerID(String serverId) {
        QCL_QsyncServerDatabaseManager db = new QCL_QsyncServerDatabaseManager(mContext);
        // Delete-then-insert leaves the table holding just this id, or nothing for "" or null, so
        // readFirstId reads the id set last.
        db.deleteAll();
        if (serverId != null && !serverId.isEmpty()) {
            ContentValues values = new ContentValues();
            values.put(QCL_QsyncServerDatabase.COLUMNNAME_QSYNCSERVERID, serverId);
            db.insert(values);
        }
        db.close();
    }

    public String getQGenieAutoUploadServerId() {
        // Opened with the same default database name and version that newHelper uses for the
        // server list.
        QCL_QgenieServerDatabaseManager db = new QCL_QgenieServerDatabaseManager(mContext,
                QCL_SQLiteDatabaseManager.getDefaultDatabaseName(mContext), null, QCL_SQLiteDatabaseManager.getDefaultDatabaseVersion(mContext));
        String id = readFirstId(db.query(), QCL_QgenieServerDatabase.COLUMNNAME_QGENIESERVERID);
        db.close();
        return id;
    }

    public QCL_Server getQGenieAutoUploadServer() {
        return getServer(getQGenieAutoUploadServerId());
    }

    /** Makes this server the one photo auto upload goes to; "" clears it. */
    public void setQGenieAutoUploadServerByServerID(String serverId) {
        QCL_QgenieServerDatabaseManager db = new QCL_QgenieServerDatabaseManager(mContext,
                QCL_SQLiteDatabaseManager.getDefaultDatabaseName(mContext), null, QCL_SQLiteDatabaseManager.getDefaultDatabaseVersion(mContext));
        db.deleteAll();
        if (serverId != null && !serverId.isEmpty()) {
            ContentValues values = new ContentValues();
            values.put(QCL_QgenieServerDatabase.COLUMNNAME_QGENIESERVERID, serverId);
            db.insert(values);
        }
        db.close();
    }

    private String getOpenInUploadServerId() {
        QCL_OpeninServerDatabaseManager db = new QCL_OpeninServerDatabaseManager(mContext,
                QCL_SQLiteDatabaseManager.getDefaultDatabaseName(mContext), null, QCL_SQLiteDatabaseManager.getDefaultDatabaseVersion(mContext));
        // The column is named by a literal here and in setOpenInUploadServerByServerID, so both
        // must keep the same name.
        String id = readFirstId(db.query(), "OpeninServerID");
        db.close();
        return id;
    }

    public QCL_Server getOpenInUploadServer() {
        return getServer(getOpenInUploadServerId());
    }

    /** Makes this server the one files shared from other apps are uploaded to; "" clears it. */
    public void setOpenInUploadServerByServerID(String serverId) {
        QCL_OpeninServerDatabaseManager db = new QCL_OpeninServerDatabaseManager(mContext,
                QCL_SQLiteDatabaseManager.getDefaultDatabaseName(mContext), null, QCL_SQLiteDatabaseManager.getDefaultDatabaseVersion(mContext));
        db.deleteAll();
        if (serverId != null && !serverId.isEmpty()) {
            ContentValues values = new ContentValues();
            values.put("OpeninServerID", serverId);
            db.insert(values);
        }
        db.close();
    }

    private String getAutoLoginServerId() {
        QCL_AutoLoginServerDatabaseManager db = new QCL_AutoLoginServerDatabaseManager(mContext);
        String id = readFirstId(db.query(), QCL_AutoLoginServerDatabase.COLUMNNAME_AUTOLOGINID);
        db.close();
        return id;
    }

    /**
     * Returns the first row's value in columnName, or "" for a null cursor, no rows, a null value
     * or any exception (a missing column makes getString throw); the cursor is closed here in
     * every case, so callers must not use it afterwards.
     */
    private String readFirstId(Cursor cursor, String columnName) {
        String id = "";
        if (cursor == null) {
            return id;
        }
        try {
            if (cursor.moveToFirst()) {
                String value = cursor.getString(cursor.getColumnIndex(columnName));
                if (value != null) {
                    id = value;
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        } finally {
            cursor.close();
        }
        return id;
    }

    /**
     * Every table statement goes through here, which guarantees the table exists before the first
     * insert or query.
     */
    private SQLiteDatabase openDatabase(QCL_SQLiteDatabaseManager helper) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.execSQL(CREATE_TABLE_SQL);
        return db;
    }

    /**
     * A new helper for each call; every caller closes it in a finally block when its statement is
     * done.
     */
    private QCL_SQLiteDatabaseManager newHelper() {
        return new QCL_SQLiteDatabaseManager(mContext, QCL_SQLiteDatabaseManager.getDefaultDatabaseName(mContext),
                null, QCL_SQLiteDatabaseManager.getDefaultDatabaseVersion(mContext));
    }

    /**
     * The whole server is stored as its marshalled Parcel bytes, so fromBytes can read old rows
     * back only while QCL_Server's writeToParcel and CREATOR keep the same layout.
     */
    private ContentValues toContentValues(QCL_Server server, boolean withTime) {
        ContentValues values = new ContentValues();
        values.put(COLUMNNAME_SERVER_UNIQUEID, server.getUniqueID());
        // Stored as "" rather than null so such servers match a "" search; a SQL null would match
        // no "=?" selection.
        values.put(COLUMNNAME_SERVER_QID, server.getQid() != null ? server.getQid() : "");
        Parcel parcel = Parcel.obtain();
        try {
            server.writeToParcel(parcel, 0);
            values.put(COLUMNNAME_SERVER_DATA, parcel.marshall());
        } finally {
            // Recycled in finally, so the parcel goes back to the pool even when writeToParcel
            // throws.
            parcel.recycle();
        }
        // insertRow always passes true because time_used is not null; updates that pass false keep
        // the old time.
        if (withTime) {
            // Locale.US keeps ASCII digits so the text sorts correctly, and the milliseconds order
            // two saves made in the same second: ...12:00:00.120 sorts after ...12:00:00.045.
            values.put(COLUMNNAME_TIMEUSED, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()));
        }
        return values;
    }

    private QCL_Server fromBytes(byte[] data) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(data, 0, data.length);
            // unmarshall leaves the read position at the end of the data; without this rewind
            // createFromParcel would read nothing.
            parcel.setDataPosition(0);
            return QCL_Server.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    private void insertRow(QCL_Server server, int listType) {
        ContentValues values = toContentValues(server, true);
        // The list type is added only here because toContentValues is shared with updates, which
        // keep the type in their selection instead.
        values.put(COLUMNNAME_LIST_TYPE, listType);
        synchronized (mLock) {
            QCL_SQLiteDatabaseManager helper = newHelper();
            try {
                // A failed insert is only logged; the caller gets no signal and the list stays as
                // it was.
                openDatabase(helper).insert(TABLENAME_SERVER_LIST, null, values);
            } catch (Exception e) {
                DebugLog.log(e);
            } finally {
                helper.close();
            }
        }
    }

    private int updateRow(String serverId, QCL_Server server, int listType, boolean changeOrder) {
        // A null id or server counts as "no row matched", so updateServer returns false.
        if (serverId == null || server == null) {
            return 0;
        }
        ContentValues values = toContentValues(server, changeOrder);
        int rows = 0;
        synchronized (mLock) {
            QCL_SQLiteDatabaseManager helper = newHelper();
            try {
                // Matching on both id and type means a list update never touches the monitor row
                // of the same server, while every list row with this id is rewritten.
                rows = openDatabase(helper).update(TABLENAME_SERVER_LIST, values,
                        COLUMNNAME_SERVER_UNIQUEID + "=? AND " + COLUMNNAME_LIST_TYPE + "=?",
                        new String[]{serverId, String.valueOf(listType)});
            } catch (Exception e) {
                DebugLog.log(e);
            } finally {
                helper.close();
            }
        }
        return rows;
    }

    private void deleteRows(String selection, String[] selectionArgs) {
        synchronized (mLock) {
            QCL_SQLiteDatabaseManager helper = newHelper();
            try {
                openDatabase(helper).delete(TABLENAME_SERVER_LIST, selection, selectionArgs);
            } catch (Exception e) {
                DebugLog.log(e);
            } finally {
                helper.close();
            }
        }
    }

    private ArrayList<QCL_Server> queryServers(String selection, String[] selectionArgs) {
        return queryServers(selection, selectionArgs, false);
    }

    /**
     * With rethrow false, a failure returns the rows read before it, possibly none. With true, it
     * rethrows as RuntimeException once the finally block has closed the cursor and helper.
     */
    private ArrayList<QCL_Server> queryServers(String selection, String[] selectionArgs, boolean rethrow) {
        ArrayList<QCL_Server> list = new ArrayList<QCL_Server>();
        synchronized (mLock) {
            QCL_SQLiteDatabaseManager helper = newHelper();
            Cursor cursor = null;
            try {
                // Only the data column is read; the server, including its unique id and qid, comes
                // back from the parcel bytes.
                cursor = openDatabase(helper).query(TABLENAME_SERVER_LIST, new String[]{COLUMNNAME_SERVER_DATA},
                        selection, selectionArgs, null, null, COLUMNNAME_TIMEUSED + " DESC");
                while (cursor != null && cursor.moveToNext()) {
                    // A row whose bytes cannot be parsed throws, which ends the whole read, not
                    // just this row.
                    list.add(fromBytes(cursor.getBlob(0)));
                }
            } catch (Exception e) {
                DebugLog.log(e);
                if (rethrow) {
                    throw new RuntimeException(e);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                helper.close();
            }
        }
        return list;
    }
}
