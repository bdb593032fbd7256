/*
 * Reads the archive path, destination and display path from the extras, shows the destination, and
 * lets the user pick another folder through UploadFolderSelectorActivity. On OK, the password,
 * overwrite flag and destination are read on the UI thread, and a worker thread gets a session for
 * SelServer and asks ZipController to extract every entry with full paths. A reply that is either
 * success or still processing counts as started. Back on the UI thread, a start returns RESULT_OK
 * and finishes; a failure enables the button again and shows a toast.
 */
package com.zendavel.qsync.unzipsettings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.qsync.R;
import com.zendavel.qsync.common.CommonActionBarActivity;
import com.zendavel.qsync.controller.NasDaemonTaskState;
import com.zendavel.qsync.controller.ZipController;
import com.zendavel.qsync.uploadfile.UploadFolderSelectorActivity;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;

/**
 * Extracts the NAS archive "unzip_file_full_path_name" into "unzip_file_dest_path" (changeable
 * through the folder picker). RESULT_OK once the NAS has started the job.
 */
public class UnzipSettingsActivity extends CommonActionBarActivity {

    /**
     * Request code checked in onActivityResult to recognise the folder picker's reply.
     */
    private static final int REQUEST_CHOOSE_DEST_FOLDER = 1;

    /**
     * Stays empty when the extra is missing, and startExtract then does nothing.
     */
    private String mArchivePath = "";
    private String mDestPath = "";
    private String mDestDisplayPath = "";
    private TextView mDestPathView = null;
    private EditText mPasswordEdit = null;
    private CheckBox mOverwriteCheck = null;
    private Button mOkButton = null;

    @Override
    protected int getIdMainContentLayout() {
        return R.layout.activity_unzip_settings;
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        super.initMainFrameControl(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mArchivePath = bundle.getString("unzip_file_full_path_name", "");
            mDestPath = bundle.getString("unzip_file_dest_path", "");
            // Read after mDestPath so that the raw path can be the fallback when no display path
            // was passed.
            mDestDisplayPath = bundle.getString("unzip_file_dest_path_for_display", mDestPath);
        }
        setActionBarDisplayHomeAsUpEnabled(true);
        setActionBarTitle(R.string.unzip_settings_extract);

        mDestPathView = (TextView) findViewById(R.id.unzip_settings_dest_path);
        mPasswordEdit = (EditText) findViewById(R.id.unzip_settings_password);
        mOverwriteCheck = (CheckBox) findViewById(R.id.unzip_settings_overwrite);
        mOkButton = (Button) findViewById(R.id.unzip_settings_ok);
        mDestPathView.setText(mDestDisplayPath);
        findViewById(R.id.unzip_settings_change_dest).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UnzipSettingsActivity.this, UploadFolderSelectorActivity.class);
                intent.putExtra("function", UploadFolderSelectorActivity.MODE_PICK_FOLDER_TO_EXTRACT);
                // SelServer comes from the base activity and tells the picker which NAS to browse.
                intent.putExtra("server", SelServer);
                startActivityForResult(intent, REQUEST_CHOOSE_DEST_FOLDER);
            }
        });
        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startExtract();
            }
        });
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, missing data or an empty path keeps the previous destination.
        if (requestCode == REQUEST_CHOOSE_DEST_FOLDER && resultCode == RESULT_OK && data != null) {
            String destPath = data.getStringExtra(UploadFolderSelectorActivity.KEY_BUNDLE_PATH_SELECT_RESULT_DEST_PATH);
            if (destPath != null && !destPath.isEmpty()) {
                mDestPath = destPath;
                String displayPath = data.getStringExtra(UploadFolderSelectorActivity.KEY_BUNDLE_PATH_SELECT_RESULT_DISPLAY_PATH);
                // With no display path in the result, the raw NAS path is shown instead.
                mDestDisplayPath = displayPath != null ? displayPath : destPath;
                mDestPathView.setText(mDestDisplayPath);
            }
        }
    }

    private void startExtract() {
        // Returns silently: no toast, and the button stays enabled.
        if (SelServer == null || mArchivePath.isEmpty()) {
            return;
        }
        // Values are copied on the UI thread; the worker sees destPath as it was at the tap, even
        // if another folder is picked later.
        final String password = mPasswordEdit.getText().toString();
        final boolean overwrite = mOverwriteCheck.isChecked();
        final String destPath = mDestPath;
        // Disabled against a second tap starting a second job; it is enabled again only on
        // failure, because success finishes the activity.
        mOkButton.setEnabled(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean started = false;
                QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(SelServer, new QBW_CommandResultController());
                // A null session or an empty sid counts as a failure without contacting the NAS.
                if (session != null && !session.getSid().isEmpty()) {
                    NasDaemonTaskState state = ZipController.extract(session, mArchivePath, destPath, password, overwrite,
                            new ZipController.ExtractMode(ZipController.EnumExtractMode.MODE_ALL, ""),
                            new ZipController.ExtractPathMode(ZipController.EnumExtractPathMode.PATHMODE_FULL, ""), null);
                    // A job still running on the NAS counts as started, since the activity does
                    // not wait for it to end.
                    started = state.isSuccess() || state.isProcessing();
                    DebugLog.log("UnzipSettingsActivity - extract status:" + state.getStatus());
                }
                final boolean result = started;
                // setResult, finish and the toast touch the activity, so they run back on the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result) {
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            mOkButton.setEnabled(true);
                            Toast.makeText(UnzipSettingsActivity.this, R.string.archive_task_failed, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }).start();
    }
}
