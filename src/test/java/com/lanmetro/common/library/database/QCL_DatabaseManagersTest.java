/*
 * Each test writes rows as ContentValues keyed by column name, then reads them back through the
 * same manager or a related one. Together the tests cover inserts, lookups, status updates and
 * deletes by server, id or local folder. The tests run under Robolectric with the application
 * context, and count closes every cursor it reads.
 */
package com.lanmetro.common.library.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Insert, query, update and delete through one manager of each table family, all in the shared
 * database file.
 */
@RunWith(RobolectricTestRunner.class)
public class QCL_DatabaseManagersTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Returns the row count and closes the cursor even when getCount throws, so no check leaves a
     * cursor open.
     */
    private static int count(Cursor cursor) {
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    @Test
    public void serverProfiles() {
        QCL_QsyncServerDatabaseManager servers = new QCL_QsyncServerDatabaseManager(mContext);
        ContentValues cv = new ContentValues();
        // Rows of this table are looked up by the server id column alone.
        cv.put(QCL_QsyncServerDatabase.COLUMNNAME_QSYNCSERVERID, "srv-1");
        servers.insert(cv);
        assertEquals(1, count(servers.query("srv-1")));

        ContentValues renamed = new ContentValues();
        renamed.put(QCL_QsyncServerDatabase.COLUMNNAME_QSYNCSERVERID, "srv-2");
        // The update selects the row by its old id and rewrites that id, so afterwards the row is
        // found only as srv-2.
        servers.update(renamed, "srv-1");
        assertEquals(0, count(servers.query("srv-1")));
        assertEquals(1, count(servers.query("srv-2")));

        servers.delete("srv-2");
        assertEquals(0, count(servers.query(null)));

        // per-server settings: the conflict policy the sync screens store
        QCL_ServerProfileListDatabaseManager profiles = new QCL_ServerProfileListDatabaseManager(mContext);
        ContentValues policy = new ContentValues();
        policy.put("conflict_policy", 5);
        // insertOrUpdate creates the row for srv-1, and the later update overwrites the stored
        // policy, so the read gives 2, not 5.
        profiles.insertOrUpdate(policy, "srv-1");
        policy.put("conflict_policy", 2);
        profiles.update(policy, "srv-1");
        // query returns ContentValues holding the one column, which is read as an Integer and
        // unboxed.
        assertEquals(2, (int) profiles.query("srv-1", "conflict_policy").getAsInteger("conflict_policy"));
    }

    @Test
    public void transfers() {
        QCL_UploadDatabaseManager uploads = new QCL_UploadDatabaseManager(mContext);
        ContentValues cv = new ContentValues();
        cv.put("server_id", "srv-1");
        cv.put("source_file_name", "a.jpg");
        cv.put("to_path", "/Public/");
        cv.put("task_status", "1");
        uploads.insert(cv);
        // getCount filters by server id and source file name.
        assertEquals(1, uploads.getCount("srv-1", "a.jpg"));

        ContentValues done = new ContentValues();
        done.put("task_status", "3");
        // Passing true with the finished status is expected to stamp complete_time, which is
        // checked below.
        uploads.update(done, "srv-1", "a.jpg", true);
        Cursor c = uploads.queryAll();
        assertTrue(c.moveToFirst());
        assertEquals("3", c.getString(c.getColumnIndex("task_status")));
        assertNotNull(c.getString(c.getColumnIndex("complete_time")));
        c.close();

        // The delete needs the server, target folder and file name; the count with a null name
        // then expects no row left for srv-1.
        uploads.delete("srv-1", "/Public/", "a.jpg");
        assertEquals(0, uploads.getCount("srv-1", null));

        // the sync transfer list: a row is found again by its server, paths, name and user
        QCL_QsyncTransferDatabaseManager transfers = new QCL_QsyncTransferDatabaseManager(mContext);
        ContentValues task = new ContentValues();
        task.put("server_unique_id", "srv-1");
        task.put("nas_uid", "nas");
        task.put("NasUserUid", "user");
        task.put("file_name", "b.txt");
        task.put("extension", "txt");
        task.put("from_path", "/Public/");
        task.put("to_path", "/sdcard/Qsync/");
        task.put("task_status", "1");
        ArrayList<ContentValues> list = new ArrayList<>();
        list.add(task);
        transfers.insertTransferStatus(list);
        long id = transfers.queryDBid("srv-1", "/Public/", "/sdcard/Qsync/", "b.txt", "user");
        // A row id above 0 shows the insert worked; -1 means not found, as checked after the
        // delete.
        assertTrue(id > 0);

        ContentValues status = new ContentValues();
        status.put("task_status", "3");
        // This update selects by NAS id, user, source folder and file name, and returns the number
        // of changed rows.
        assertEquals(1, transfers.update(status, "nas", "user", "/Public/", "b.txt", true));
        // The row id is narrowed to int for getTransferStatusItem.
        c = transfers.getTransferStatusItem((int) id);
        assertTrue(c.moveToFirst());
        assertEquals("3", c.getString(c.getColumnIndex("task_status")));
        c.close();

        assertTrue(transfers.deleteByServerUniqueId("srv-1"));
        // After every row of srv-1 is deleted, the lookup gives -1.
        assertEquals(-1, transfers.queryDBid("srv-1", "/Public/", "/sdcard/Qsync/", "b.txt", "user"));
    }

    @Test
    public void removingALocalFolderKeepsTheRowsOfAFolderMatchingItOnlyAsAPattern() {
        QCL_QsyncTransferDatabaseManager transfers = new QCL_QsyncTransferDatabaseManager(mContext);
        QCL_OfflineFileInfoDatabaseManager offline = new QCL_OfflineFileInfoDatabaseManager(mContext);
        ArrayList<ContentValues> list = new ArrayList<>();
        // Each folder's row goes into both the transfer table and the offline table, with a source
        // folder under /Public that mirrors the local folder, such as /Public/a_b/.
        for (String folder : new String[]{"/sdcard/Qsync/a_b/", "/sdcard/Qsync/axb/"}) {
            ContentValues cv = new ContentValues();
            cv.put("server_unique_id", "srv-1");
            cv.put("nas_uid", "nas");
            cv.put("NasUserUid", "user");
            cv.put("file_name", "e.txt");
            cv.put("extension", "txt");
            // The local root prefix is cut off and /Public is put in its place.
            cv.put("from_path", "/Public" + folder.substring("/sdcard/Qsync".length()));
            cv.put("to_path", folder);
            list.add(cv);
            // The offline table gets a copy, which leaves cv itself for the transfer list.
            offline.insert(new ContentValues(cv));
        }
        transfers.insertTransferStatus(list);

        // the folder "a_b" is removed; "axb" only matches it when "_" is read as a wildcard
        assertEquals(1, transfers.deleteByLocalPath(true, "nas", "user", "/sdcard/Qsync/a_b/", null));
        // Both deletes report one removed row, the a_b one.
        assertEquals(1, offline.deleteByLocalPath(true, "nas", "user", "/sdcard/Qsync/a_b/", null));
        assertTrue(transfers.queryDBid("srv-1", "/Public/axb/", "/sdcard/Qsync/axb/", "e.txt", "user") > 0);
    }

    @Test
    public void offlineFiles() {
        QCL_OfflineFileInfoDatabaseManager offline = new QCL_OfflineFileInfoDatabaseManager(mContext);
        ContentValues cv = new ContentValues();
        cv.put("server_unique_id", "srv-1");
        cv.put("nas_uid", "nas");
        cv.put("NasUserUid", "user");
        cv.put("file_name", "c.pdf");
        cv.put("extension", "pdf");
        cv.put("from_path", "/Public/docs/");
        // The sync type is stored as the enum's ordinal.
        cv.put("folder_sync_type", QCL_OfflineFileInfoDatabaseManager.SyncType.OFFLINE_BROWSE.ordinal());
        offline.insert(cv);
        // This lookup is expected to find the row whatever its enable state, which the test never
        // sets.
        assertTrue(offline.queryFileExistIgnoreEnable("srv-1", "nas", "user", "/Public/docs/", "c.pdf"));

        ContentValues size = new ContentValues();
        size.put("file_size", "1234");
        assertEquals(1, offline.update(size, "nas", "user", "/Public/docs/", "c.pdf", false));
        Cursor c = offline.query("nas", "user", "/Public/docs/", "c.pdf");
        assertTrue(c.moveToFirst());
        assertEquals("1234", c.getString(c.getColumnIndex("file_size")));
        c.close();

        assertTrue(offline.deleteByServerUniqueId("srv-1"));
        assertFalse(offline.queryFileExistIgnoreEnable("srv-1", "nas", "user", "/Public/docs/", "c.pdf"));
    }

    @Test
    public void transferStatusIsUpdatedByIdWhenTheLocaleWritesOtherDigits() {
        QCL_QsyncTransferDatabaseManager transfers = new QCL_QsyncTransferDatabaseManager(mContext);
        ContentValues task = new ContentValues();
        task.put("server_unique_id", "srv-1");
        task.put("file_name", "f.txt");
        task.put("extension", "txt");
        task.put("from_path", "/Public/");
        task.put("to_path", "/sdcard/Qsync/");
        task.put("NasUserUid", "user");
        ArrayList<ContentValues> list = new ArrayList<>();
        list.add(task);
        transfers.insertTransferStatus(list);
        // The id is looked up before the locale changes, so only the update runs under the other
        // locale.
        int id = (int) transfers.queryDBid("srv-1", "/Public/", "/sdcard/Qsync/", "f.txt", "user");

        Locale locale = Locale.getDefault();
        // Under an Arabic default locale, numbers formatted with the default locale can use
        // Arabic-Indic digits. The update by id must still change exactly one row.
        Locale.setDefault(new Locale("ar"));
        try {
            ContentValues status = new ContentValues();
            status.put("task_status", "3");
            assertEquals(1, transfers.updateTransferStatusById(status, id));
        } finally {
            // The old default locale is restored even if the assertion fails, so other tests keep
            // it.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void syncLogs() {
        QCL_QsyncLogDatabaseManager logs = new QCL_QsyncLogDatabaseManager(mContext);
        ContentValues cv = new ContentValues();
        // The delete below removes this row by its log_id, 7.
        cv.put("log_id", 7L);
        cv.put("user", "user");
        cv.put("old_filepath", "");
        cv.put("filepath", "/home/.Qsync/d.txt");
        cv.put("file_local_path", "/sdcard/Qsync/d.txt");
        cv.put("display_path", "/d.txt");
        cv.put("action", 1);
        cv.put("is_folder", 0);
        cv.put("device", "phone");
        cv.put("nas_uid", "nas");
        cv.put("NasUserUid", "nas");
        cv.put("server_uid", "srv-1");
        cv.put("sync_type", QCL_OfflineFileInfoDatabaseManager.SyncType.FOLDER_SYNC.ordinal());
        ArrayList<ContentValues> list = new ArrayList<>();
        list.add(cv);
        logs.insertQsyncLog("test", list);

        // the same log again with a new local path updates the row instead of adding one
        ContentValues again = new ContentValues(cv);
        again.put("file_local_path", "/sdcard/Qsync/moved/d.txt");
        list.clear();
        list.add(again);
        logs.insertQsyncLog("test", list);

        // Both ids are "nas" because the row stores nas_uid and NasUserUid as "nas".
        Cursor c = logs.getQsyncLog("nas", "nas", 0);
        assertEquals(1, c.getCount());
        assertTrue(c.moveToFirst());
        assertEquals("/sdcard/Qsync/moved/d.txt", c.getString(c.getColumnIndex("file_local_path")));
        c.close();

        assertEquals(1, logs.deleteQsyncLog(7L));
        // With no log left for that NAS and user, the last row id is reported as -1.
        assertEquals(-1, logs.getLastQsyncLogdbId("nas", "nas"));
    }

    @Test
    public void unknownIdsAreNotFound() {
        // no policy stored yet: the caller falls back to its default and stores it
        assertNull(new QCL_ServerProfileListDatabaseManager(mContext).query("no-such-server", "conflict_policy"));
        assertEquals(-1, new QCL_QsyncTransferDatabaseManager(mContext).queryDBid("no-such-server", "/a/", "/b/", "x", "user"));
        // An unused id gives an empty cursor rather than null, so moveToFirst is false.
        Cursor c = new QCL_QsyncTransferDatabaseManager(mContext).getTransferStatusItem(424242);
        assertFalse(c.moveToFirst());
        c.close();
    }
}
