/*
 * Takes the source folder, a suggested archive name and the item list from the extras, and on OK
 * compresses on a worker thread. The worker gets a session for SelServer, asks ZipController to
 * compress at normal level in zip or 7z format, adding and overwriting, and accepts success or
 * processing as started. A started job is given to BackgroundTaskManager as a BackgroundZipTask
 * built with the session, the NAS pid and the archive's full path. Back on the UI thread it
 * returns RESULT_OK and finishes, or enables the button again and shows a toast.
 */
package com.zendavel.qsync.zipsettings;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.zendavel.qsync.R;
import com.zendavel.qsync.common.CommonActionBarActivity;
import com.zendavel.qsync.common.backgroundtask.BackgroundTaskManager;
import com.zendavel.qsync.common.backgroundtask.impl.BackgroundZipTask;
import com.zendavel.qsync.controller.NasDaemonTaskState;
import com.zendavel.qsync.controller.ZipController;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

/**
 * Compresses the items of "zip_content_item_list" in the NAS folder "zip_file_path" into an
 * archive beside them. The NAS runs the job; it is followed as a background task. RESULT_OK once
 * the job has started.
 */
public class ZipSettingsActivity extends CommonActionBarActivity {

    /**
     * NAS folder that holds the items; the archive is written into the same folder.
     */
    private String mZipFilePath = "";
    /**
     * Starts empty, so a missing extra makes startCompress refuse and show a toast.
     */
    private ArrayList<String> mContentItemList = new ArrayList<String>();
    private EditText mNameEdit = null;
    private EditText mPasswordEdit = null;
    private RadioButton m7zButton = null;
    private Button mOkButton = null;

    @Override
    protected int getIdMainContentLayout() {
        return R.layout.activity_zip_settings;
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        super.initMainFrameControl(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        // Used only to prefill the name field; the name actually used is the one in the field at
        // the tap.
        String zipFileName = "";
        if (bundle != null) {
            mZipFilePath = bundle.getString("zip_file_path", "");
            zipFileName = bundle.getString("zip_file_name", "");
            ArrayList<String> items = bundle.getStringArrayList("zip_content_item_list");
            if (items != null) {
                mContentItemList = items;
            }
        }
        setActionBarDisplayHomeAsUpEnabled(true);
        setActionBarTitle(R.string.str_compress);

        mNameEdit = (EditText) findViewById(R.id.zip_settings_name);
        mPasswordEdit = (EditText) findViewById(R.id.zip_settings_password);
        m7zButton = (RadioButton) findViewById(R.id.zip_settings_format_7z);
        mOkButton = (Button) findViewById(R.id.zip_settings_ok);
        mNameEdit.setText(zipFileName);
        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCompress();
            }
        });
        return true;
    }

    /** The archive's file name: the typed name with the format's extension. */
    static String getArchiveName(String name, ZipController.EnumCompressFormat format) {
        // The extension is taken from the enum's toString, and only the name is lowercased for the
        // check. For example, with an extension ".zip", " photos " becomes "photos.zip" and
        // "Photos.ZIP" is kept as it is.
        String extension = "." + format.toString();
        name = name.trim();
        if (name.toLowerCase().endsWith(extension)) {
            return name;
        }
        return name + extension;
    }

    private void startCompress() {
        String name = mNameEdit.getText().toString().trim();
        // One toast covers three causes: an empty name, no server, or no items.
        if (name.isEmpty() || SelServer == null || mContentItemList.isEmpty()) {
            Toast.makeText(this, R.string.zip_settings_name_empty, Toast.LENGTH_LONG).show();
            return;
        }
        // 7z is chosen only when its radio button is checked; in every other case the format is
        // zip.
        final ZipController.EnumCompressFormat format = m7zButton.isChecked()
                ? ZipController.EnumCompressFormat.FORMAT_7Z : ZipController.EnumCompressFormat.FORMAT_ZIP;
        final String archiveName = getArchiveName(name, format);
        final String password = mPasswordEdit.getText().toString();
        // Disabled to stop a second job; it is enabled again only on failure.
        mOkButton.setEnabled(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean started = false;
                QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(SelServer, new QBW_CommandResultController());
                // A null session or an empty sid skips the request and is reported as a failure.
                if (session != null && !session.getSid().isEmpty()) {
                    NasDaemonTaskState state = ZipController.compress(session, mZipFilePath, mContentItemList, archiveName, password,
                            new ZipController.CompressLevel(ZipController.EnumCompressLevel.LEVEL_NORMAL, ""),
                            new ZipController.CompressFormat(format, ""),
                            new ZipController.CompressUpdateMode(ZipController.EnumCompressUpdateMode.MODE_ADD_OVERWRITE, ""));
                    if (state.isSuccess() || state.isProcessing()) {
                        started = true;
                        // The pid returned by the NAS identifies the job, so the background task
                        // can follow it after this activity finishes; the destination joins the
                        // folder and the archive name with "/".
                        BackgroundZipTask task = new BackgroundZipTask.Builder()
                                .setSession(session)
                                .setStartTime(QCL_HelperUtil.getDateTimeNow())
                                .setPid(state.getPid())
                                .setSource(mZipFilePath)
                                .setDestination(mZipFilePath + "/" + archiveName)
                                .setFileList(mContentItemList)
                                .build();
                        // Registered only when the job started, so a failed request leaves no
                        // background task.
                        BackgroundTaskManager.getInstance().add(task);
                    } else {
                        DebugLog.log("ZipSettingsActivity - compress failed, status:" + state.getStatus());
                    }
                }
                final boolean result = started;
                // Result handling touches the activity and its views, so it runs back on the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result) {
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            mOkButton.setEnabled(true);
                            Toast.makeText(ZipSettingsActivity.this, R.string.archive_task_failed, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }).start();
    }
}
