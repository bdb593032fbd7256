/*
 * Lets the user choose output resolutions for one video and queue a background transcode of it.
 * createIntent packs the server, session, path and file item, and onCreate reads them back. On
 * firmware accepted by validNASFWversion for "4.1.0", all five resolution boxes are shown;
 * otherwise only three are. The five-box path fetches the file's media stats on a worker thread
 * and disables resolutions above the file's smaller side. Confirm ORs the ticked boxes into a bit
 * mask and runs BackgroundVideoTranscodeTask, and a shared handler shows and dismisses the waiting
 * dialog around the slow steps.
 */
package com.zendavel.qsync.videotranscodesettings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.zendavel.qsync.R;
import com.zendavel.qsync.common.CommonActivity;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.common.backgroundtask.impl.BackgroundVideoTranscodeTask;
import com.zendavel.qsync.controller.ListController;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;

public class VideoTranscodeSettingsActivity extends CommonActivity {
    private QCL_Session mSession = null;
    private String mPath = "";
    private String mFilename = "";
    private QCL_FileItem mFileItem = null;
    /**
     * This instance is created without a message; onCreate replaces it with one showing the
     * loading text before any show or dismiss is sent.
     */
    private Handler mWaitingDialogHandler = QBU_DialogManagerV2.getWaitingDialogHandler(this, null , false, null);

    Button mButtonBack;
    Button mButtonConfirm;
    CheckBox mCheckBox240p;
    CheckBox mCheckBox360p;
    CheckBox mCheckBox480p;
    CheckBox mCheckBox720p;
    CheckBox mCheckBox1080p;

    /**
     * Returns null if context, server, session or item is null, so callers must check the result;
     * path may be null.
     */
    public static Intent createIntent(Context context, QCL_Server server, QCL_Session session, String path, QCL_FileItem item){
        Intent intent = null;
        if(context == null)
            return intent;
        if(server == null)
            return intent;
        if(session == null)
            return intent;
        if(item == null)
            return intent;

        intent = new Intent();
        intent.setClass(context, VideoTranscodeSettingsActivity.class);
        // These keys must match the ones onCreate reads; "server" is stored but is not read in
        // this class.
        intent.putExtra("server", server);
        intent.putExtra("session", session);
        intent.putExtra("path", path);
        intent.putExtra("fileItem", item);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_transcode_settings);
        setTitle(R.string.str_add_to_transcode_queue);
        mWaitingDialogHandler = QBU_DialogManagerV2.getWaitingDialogHandler(this, getString(R.string.loading) , false, null);

        // Views must be found before listeners are attached, because initListeners wires only
        // non-null views.
        findResources();
        initListeners();

        mSession = (QCL_Session)getIntent().getParcelableExtra("session");
        mPath = getIntent().getStringExtra("path");
        mFileItem = (QCL_FileItem)getIntent().getParcelableExtra("fileItem");
        // The activity must be started with a fileItem extra, as createIntent ensures; getName is
        // called on it directly.
        mFilename = mFileItem.getName();

        // Without a session, neither method runs and the boxes keep their layout visibility.
        if(mSession != null) {
            if(QCL_FirmwareParserUtil.validNASFWversion("4.1.0", mSession.getFirmwareVersion())) {
                showAllChoices();
            } else {
                showThreeChoices();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back dismisses any waiting dialog, reports RESULT_CANCELED, finishes, and consumes the
        // key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 2 closes the waiting dialog
            mWaitingDialogHandler.sendEmptyMessage(QBU_DialogManagerV2.MSG_DISMISS_WAITING_DIALOG);
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void findResources(){
        mCheckBox240p = (CheckBox) findViewById(R.id.checkBox240p);
        mCheckBox360p = (CheckBox) findViewById(R.id.checkBox360p);
        mCheckBox480p = (CheckBox) findViewById(R.id.checkBox480p);
        mCheckBox720p = (CheckBox) findViewById(R.id.checkBox720p);
        mCheckBox1080p = (CheckBox) findViewById(R.id.checkBox1080p);
        mButtonConfirm = (Button) findViewById(R.id.ConfirmButton);
    }

    private void initListeners(){
        // Each listener is attached only when its view is non-null.
        if(mButtonBack != null){
            mButtonBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onKeyDown(KeyEvent.KEYCODE_BACK, null);
                }
            });
        }
        if(mCheckBox240p != null){
            mCheckBox240p.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Every tick change rechecks whether any counted box is selected, so Confirm
                    // is enabled only then.
                    mButtonConfirm.setEnabled(validateChoices());
                }
            });
        }
        if(mCheckBox360p != null){
            mCheckBox360p.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mButtonConfirm.setEnabled(validateChoices());
                }
            });
        }
        if(mCheckBox480p != null){
            mCheckBox480p.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mButtonConfirm.setEnabled(validateChoices());
                }
            });
        }
        if(mCheckBox720p != null){
            mCheckBox720p.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mButtonConfirm.setEnabled(validateChoices());
                }
            });
        }
        if(mCheckBox1080p != null){
            mCheckBox1080p.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mButtonConfirm.setEnabled(validateChoices());
                }
            });
        }
        if(mButtonConfirm != null){
            mButtonConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Resolution flags passed to the transcode task
                    int option = 0;
                    // Bits are ORed per box: 240p is 1, 360p is 2, 480p is 8, 720p is 4 and 1080p
                    // is 16. For example, 240p plus 720p gives 1|4 = 5.
                    if(mCheckBox240p.isChecked()){
                        option |= 1;
                    }
                    if(mCheckBox360p.isChecked()){
                        option |= 2;
                    }
                    if(mCheckBox480p.isChecked()){
                        option |= 8;
                    }
                    if(mCheckBox720p.isChecked()){
                        option |= 4;
                    }
                    if(mCheckBox1080p.isChecked()){
                        option |= 0x10;
                    }

                    // The task receives the activity, the session, the constant 3, the path, the
                    // file name and the mask. The result is set to RESULT_OK, but the activity is
                    // not finished here.
                    if(validateChoices()) {
                        BackgroundVideoTranscodeTask backgroundVideoTranscodeTask = new BackgroundVideoTranscodeTask(VideoTranscodeSettingsActivity.this, mSession, 3, mPath, mFilename, option);
                        backgroundVideoTranscodeTask.execute();
                        setResult(RESULT_OK);
                    }
                }
            });
        }
    }

    /**
     * Returns true if any counted box is ticked. On firmware accepted for "4.1.0" all five count;
     * otherwise only 240p, 360p and 720p count, matching the boxes showThreeChoices leaves
     * visible. It reads mSession, so a session must be set.
     */
    private boolean validateChoices() {
        if(QCL_FirmwareParserUtil.validNASFWversion("4.1.0", mSession.getFirmwareVersion())) {
            if (mCheckBox240p != null && mCheckBox240p.isChecked()) {
                return true;
            }
            if (mCheckBox360p != null && mCheckBox360p.isChecked()) {
                return true;
            }
            if (mCheckBox480p != null && mCheckBox480p.isChecked()) {
                return true;
            }
            if (mCheckBox720p != null && mCheckBox720p.isChecked()) {
                return true;
            }
            if (mCheckBox1080p != null && mCheckBox1080p.isChecked()) {
                return true;
            }
        } else {
            if (mCheckBox240p != null && mCheckBox240p.isChecked()) {
                return true;
            }
            if (mCheckBox360p != null && mCheckBox360p.isChecked()) {
                return true;
            }
            if (mCheckBox720p != null && mCheckBox720p.isChecked()) {
                return true;
            }
        }
        return false;
    }

    /**
     * GONE removes the 480p and 1080p boxes from the layout entirely rather than leaving blank
     * space.
     */
    private void showThreeChoices() {
        if(mCheckBox240p != null) {
            mCheckBox240p.setVisibility(View.VISIBLE);
        }
        if(mCheckBox360p != null) {
            mCheckBox360p.setVisibility(View.VISIBLE);
        }
        if(mCheckBox480p != null) {
            mCheckBox480p.setVisibility(View.GONE);
        }
        if(mCheckBox720p != null) {
            mCheckBox720p.setVisibility(View.VISIBLE);
        }
        if(mCheckBox1080p != null) {
            mCheckBox1080p.setVisibility(View.GONE);
        }
    }

    /**
     * The stats call runs off the UI thread and is given mFileItem, whose width and height are
     * read afterwards.
     */
    private void showAllChoices() {
        // 1 shows the waiting dialog
        mWaitingDialogHandler.sendEmptyMessage(QBU_DialogManagerV2.MSG_SHOW_WAITING_DIALOG);
        new Thread(new Runnable() {
            @Override
            public void run() {
                ListController.getMediaFileStat(mSession, CommonResource.getCurrentFolderPath(), VideoTranscodeSettingsActivity.this, null, mFileItem);

                int fileItemResolution = 0;
                // When compareNASFWversion of "4.1.1" against the session firmware returns zero or
                // more, the limit is the file's smaller side; for example, 1280x720 gives 720.
                // Otherwise it stays 0.
                if(QCL_FirmwareParserUtil.compareNASFWversion("4.1.1", mSession.getFirmwareVersion()) >= 0) {
                    fileItemResolution = Math.min(mFileItem.getWidth(), mFileItem.getHeight());
                }

                final int finalFileItemResolution = fileItemResolution;
                // Views may only be changed on the UI thread, so the results are applied there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mCheckBox240p != null) {
                            mCheckBox240p.setVisibility(View.VISIBLE);
                            // Zero means no known limit, so every box stays enabled. For a limit
                            // of 720, the 240p, 360p, 480p and 720p boxes are enabled, while 1080p
                            // is disabled and unticked so it cannot enter the mask.
                            if (finalFileItemResolution < 240 && finalFileItemResolution != 0) {
                                mCheckBox240p.setEnabled(false);
                                mCheckBox240p.setChecked(false);
                            } else {
                                mCheckBox240p.setEnabled(true);
                            }
                        }
                        if (mCheckBox360p != null) {
                            mCheckBox360p.setVisibility(View.VISIBLE);
                            if (finalFileItemResolution < 360 && finalFileItemResolution != 0) {
                                mCheckBox360p.setEnabled(false);
                                mCheckBox360p.setChecked(false);
                            } else {
                                mCheckBox360p.setEnabled(true);
                            }
                        }
                        if (mCheckBox480p != null) {
                            mCheckBox480p.setVisibility(View.VISIBLE);
                            if (finalFileItemResolution < 480 && finalFileItemResolution != 0) {
                                mCheckBox480p.setEnabled(false);
                                mCheckBox480p.setChecked(false);
                            } else {
                                mCheckBox480p.setEnabled(true);
                            }
                        }
                        if (mCheckBox720p != null) {
                            mCheckBox720p.setVisibility(View.VISIBLE);
                            if (finalFileItemResolution < 720 && finalFileItemResolution != 0) {
                                mCheckBox720p.setEnabled(false);
                                mCheckBox720p.setChecked(false);
                            } else {
                                mCheckBox720p.setEnabled(true);
                            }
                        }
                        if (mCheckBox1080p != null) {
                            mCheckBox1080p.setVisibility(View.VISIBLE);
                            if (finalFileItemResolution < 1080 && finalFileItemResolution != 0) {
                                mCheckBox1080p.setEnabled(false);
                                mCheckBox1080p.setChecked(false);
                            } else {
                                mCheckBox1080p.setEnabled(true);
                            }
                        }
                        // The dialog is dismissed only after all boxes are updated.
                        mWaitingDialogHandler.sendEmptyMessage(QBU_DialogManagerV2.MSG_DISMISS_WAITING_DIALOG);
                    }
                });
            }
        }).start();
    }
}
