/*
 * Opens GlobalSettingsActivity with a bare server extra, after binding the transfer service and
 * creating the shared SyncFileManager. The first three tests each change one setting through its
 * row and read it back from qsync_preferences and from the screen's label. choose taps a row,
 * takes the latest dialog's list and clicks one item, idling the main looper around it so the
 * dialog and the save callbacks run. The last test seeds the app database with a cloud ID and a
 * server tied to it, removes the ID through its detail screen, and polls until the account row is
 * gone.
 */
package com.zendavel.qsync.globalsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.zendavel.qsync.AppTestRunner;
import com.zendavel.qsync.R;
import com.zendavel.qsync.common.ServerRuntimeDataManager;
import com.zendavel.qsync.common.SystemConfig;
import com.zendavel.qsync.nasfilelist.UploadDocumentTypeFile;
import com.zendavel.qsync.transferstatus.SyncFileManager;
import com.zendavel.qsync.transferstatus.TransferService;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.base.wrapper.qid.QBW_QidDetailActivity;
import com.lanmetro.common.library.database.QCL_QidInfoDatabaseManager;
import com.lanmetro.common.library.database.QCL_SQLiteDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_Server;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen as the file list opens it: each change is kept in qsync_preferences. */
@RunWith(AppTestRunner.class)
public class GlobalSettingsFragmentTest {

    /**
     * The application context, shared by the activity and the preference reads.
     */
    private Context mContext;
    private GlobalSettingsActivity mActivity;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        TransferService service = Robolectric.setupService(TransferService.class);
        // Unlike an Intent-keyed binding, this hands the binder to any bind for the transfer
        // service component.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(mContext, TransferService.class), service.onBind(new Intent(mContext, TransferService.class)));
        // the login screen makes the shared SyncFileManager before any file list screen opens
        SyncFileManager.getInstance(mContext);
        // A server with only a name and a host; nothing here signs in.
        QCL_Server server = new QCL_Server("Stub NAS", "127.0.0.1");
        Intent intent = new Intent(mContext, GlobalSettingsActivity.class).putExtra("server", server);
        mActivity = Robolectric.buildActivity(GlobalSettingsActivity.class, intent).setup().get();
        // Runs work the screen posted during setup before any row is tapped.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
    }

    /**
     * row is the view id of the setting's row; item is the index in the dialog's list. The row
     * view is built with getView so the click carries a real view, with item as both position and
     * id.
     */
    private void choose(int row, int item) {
        assertTrue(mActivity.findViewById(row).performClick());
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sortingAndUploadAfterEditChoicesAreKept() {
        // Item 2 is stored as sort type 2 and labelled "Size"; the default of 0 makes a missing
        // value fail.
        choose(R.id.file_sort_by, 2);
        assertEquals(2, prefs().getInt(SystemConfig.PREFERENCES_FILE_LIST_SORTING_TYPE, 0));
        assertEquals("Size", ((TextView) mActivity.findViewById(R.id.file_sort_by_text)).getText().toString());

        // A default of -1 tells a missing value apart from any stored choice.
        choose(R.id.upload_after_edit, 0);
        // the rule an edited document is uploaded by after it comes back
        assertEquals(UploadDocumentTypeFile.UPLOAD_AFTER_EDIT_ALWAYS, prefs().getInt(SystemConfig.PREFERENCES_UPLOAD_AFTER_EDIT, -1));
        // The label shows the first entry of the same string array the dialog lists.
        assertEquals(mContext.getResources().getStringArray(R.array.upload_after_edit_lists)[0],
                ((TextView) mActivity.findViewById(R.id.upload_after_edit_text)).getText().toString());
    }

    @Test
    public void autoLoginIsKept() {
        CheckBox box = mActivity.findViewById(R.id.checkBoxAutoLogin);
        // Reading the box first keeps the test valid whatever the stored default is.
        boolean before = box.isChecked();
        // the whole row flips the box, then stores it
        mActivity.findViewById(R.id.auto_login).performClick();
        assertEquals(!before, box.isChecked());
        // Stored as an int, 1 for checked and 0 for unchecked; -1 means nothing was written.
        assertEquals(before ? 0 : 1, prefs().getInt("auto_login", -1));
        mActivity.findViewById(R.id.auto_login).performClick();
        // A second tap flips it back and stores the opposite value.
        assertEquals(before ? 1 : 0, prefs().getInt("auto_login", -1));
    }

    @Test
    public void downloadFolderChoiceIsKept() {
        // Granted before the folder dialog, which lists external storage folders.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // Creates a sub folder under the current download path, so the dialog has a folder to
        // pick.
        File trips = new File(SystemConfig.getDownloadPath(mContext), "Trips");
        assertTrue(trips.mkdirs());

        // the first commit hides this row (checkInvisibleUi) but keeps its handler
        mActivity.findViewById(R.id.folder_path).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        ListView list = dialog.findViewById(R.id.IDLV_FOLDERS);
        // row 0 is "..", the sub folders follow by name
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The stored path ends with a slash. The preference, SystemConfig's reading of it and the
        // on-screen label must all match.
        String chosen = trips.getAbsolutePath() + "/";
        assertEquals(chosen, prefs().getString("download_folder_path", ""));
        assertEquals(chosen, SystemConfig.getDownloadPath(mContext));
        assertEquals(chosen, ((TextView) mActivity.findViewById(R.id.textView_DownloadFolderPath)).getText().toString());
    }
    @Test
    public void signingOutOfACloudIdRemovesItAndItsServers() throws Exception {
        // a cloud ID signed in on this phone, and a NAS added through it
        String qid = "carol@cloud.example";
        // A stored cloud ID row with empty tokens; the detail screen reads it from here.
        ContentValues cv = new ContentValues();
        cv.put("qid", qid);
        cv.put("access_token", "");
        cv.put("refresh_token", "");
        cv.put("qid_display_name", "Carol");
        // Uses the same database name and version as the app's database.
        new QCL_QidInfoDatabaseManager(mContext, "qsync_db", null, 4).insert(cv);
        // Initialised and registered as the shared server controller before the server is added,
        // so the settings screen and this test see the same list.
        QBW_ServerController controller = new QBW_ServerController(mContext);
        controller.init();
        ServerRuntimeDataManager.setServerController(controller);
        controller.newServer(new QCL_Server("Cloud NAS", "127.0.0.1"));
        // No WHERE clause, so every stored server is tied to the ID, including the one just added.
        new QCL_SQLiteDatabaseManager(mContext, "qsync_db", null, 4).getWritableDatabase()
                .execSQL("UPDATE QbwServerList SET server_qid=?", new Object[]{qid});
        // Opened without a server extra, as the screen is for signing out.
        GlobalSettingsActivity settings = Robolectric.buildActivity(GlobalSettingsActivity.class,
                new Intent(mContext, GlobalSettingsActivity.class)).setup().get();

        // the ID's detail, then "sign out and remove its devices"
        settings.findViewById(R.id.qid_account_area).performClick();
        // Tapping the account area starts the ID's detail screen.
        Intent detail = shadowOf(settings).getNextStartedActivity();
        QBW_QidDetailActivity detailActivity = Robolectric.buildActivity(QBW_QidDetailActivity.class, detail).setup().get();
        // Robolectric does not pass results between activities, so the detail screen's result code
        // and intent are handed back to settings by hand.
        detailActivity.findViewById(R.id.qbw_qid_detail_remove_devices).performClick();
        shadowOf(settings).receiveResult(detail, shadowOf(detailActivity).getResultCode(), shadowOf(detailActivity).getResultIntent());

        // Up to 100 rounds of 50 ms until the account area is removed from the screen.
        for (int i = 0; i < 100 && settings.findViewById(R.id.qid_account_area) != null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertNull(settings.findViewById(R.id.qid_account_area));
        // The servers tied to the ID were removed with it.
        assertTrue(controller.getServerList().isEmpty());
        // A static flag, set so server lists elsewhere reload.
        assertTrue(SystemConfig.UPDATE_SERVERLIST);
    }
}
