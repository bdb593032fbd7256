package com.zendavel.qsync.globalsettings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zendavel.qsync.transferstatus.SyncFileManager;
import com.zendavel.qsync.transferstatus.SyncUtils;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.sdcard.QCL_SAFFunc;
import com.lanmetro.debugtools.DebugLog;

/**
 * Chooses the local folder of two-way folder sync. A folder the app may not write directly (on a
 * removable volume) first needs the user's grant through the system folder picker, whose result
 * comes back to the activity with REQUEST_CODE_CHOOSE_DOCUMENT_FOLDER; the caller then passes it
 * to shouldSetDocumentFolderPermission and doRequestCodeChooseDocumentFolder.
 */
public class ChooseFolderWithPermission {

    public static final int REQUEST_CODE_CHOOSE_DOCUMENT_FOLDER = 100;

    public interface IChooseFolderCallback {
        void onChooseFolderResult(String folderPath);
    }

    /**
     * @param askDocumentFolderPermission true to ask for the folder grant even where the app could
     *                                    write without it
     * @param callback                    told the chosen folder before folder sync starts on it
     */
    public static void gotoChooseFolderSyncDirectory(final boolean askDocumentFolderPermission, final Activity activity, final QCL_Server server,
                                                     SharedPreferences preferences, final IChooseFolderCallback callback) {
        String defaultFolder = preferences != null ? preferences.getString("folder_sync_folder_path", "") : "";
        ChooseSDCardSubFolderDialog.show(activity, "/", defaultFolder, new ChooseSDCardSubFolderDialog.OnChooseFolderDialogListener() {
            @Override
            public void onChooseFolder(String path) {
                if (path == null || path.isEmpty()) {
                    return;
                }
                // folder sync keeps its folder with a trailing '/' (SyncUtils.getFolderSyncLocalDir and
                // FolderScanner join names to it)
                path = SyncUtils.formatDir(path);
                if (callback != null) {
                    callback.onChooseFolderResult(path);
                }
                if (askDocumentFolderPermission || new QCL_File(activity, path).shouldGetPermission()) {
                    QCL_SAFFunc.chooseDocumentFolderForPermission(activity, REQUEST_CODE_CHOOSE_DOCUMENT_FOLDER);
                } else {
                    startFolderSync(activity, server, path);
                }
            }
        }, ChooseSDCardSubFolderDialog.TYPE_FOLDER_SYNC);
    }

    /** Keeps the folder grant the system picker returned. */
    public static void shouldSetDocumentFolderPermission(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_CHOOSE_DOCUMENT_FOLDER && resultCode == Activity.RESULT_OK
                && data != null && data.getData() != null) {
            QCL_SAFFunc.setDocumentFolderPermission(activity, data.getData());
        }
    }

    /** Starts folder sync on the chosen folder once the user granted access to it. */
    public static void doRequestCodeChooseDocumentFolder(Activity activity, String folderPath, QCL_Server server,
                                                         int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_CHOOSE_DOCUMENT_FOLDER || resultCode != Activity.RESULT_OK) {
            return;
        }
        if (folderPath == null || folderPath.isEmpty()) {
            return;
        }
        startFolderSync(activity, server, folderPath);
    }

    /**
     * Folder sync to another folder stops the running one first. Signing in needs the network, so
     * it runs off the main thread.
     */
    private static void startFolderSync(final Activity activity, final QCL_Server server, final String folderPath) {
        if (server == null) {
            return;
        }
        final SyncFileManager syncFileManager = SyncFileManager.getInstance(activity);
        boolean enabled = activity.getSharedPreferences("qsync_preferences", Activity.MODE_PRIVATE).getBoolean("folder_sync_is_enabled", false);
        if (enabled) {
            syncFileManager.StopFolderSync(new SyncFileManager.OnSetFolderSync() {
                @Override
                public void onStopFinish(String serverUniqueId, String oldFolderPath, boolean removeNasFolder) {
                    enableFolderSyncInBackground(activity, syncFileManager, server, folderPath);
                }
            }, false);
        } else {
            enableFolderSyncInBackground(activity, syncFileManager, server, folderPath);
        }
    }

    private static void enableFolderSyncInBackground(final Activity activity, final SyncFileManager syncFileManager,
                                                     final QCL_Server server, final String folderPath) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                enableFolderSync(activity, syncFileManager, server, folderPath);
            }
        }).start();
    }

    private static void enableFolderSync(Activity activity, SyncFileManager syncFileManager, QCL_Server server, String folderPath) {
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(server, new QBW_CommandResultController());
        boolean started = syncFileManager.enableFolderSync(activity, session, folderPath);
        DebugLog.log("ChooseFolderWithPermission - folder sync on " + folderPath + " started:" + started);
    }
}
