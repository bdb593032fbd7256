/*
 * Shows the chosen files of one folder, lets the user pick expiry, access code and SSL, and asks
 * the NAS for the links on a worker thread. Callers build the intent with createIntent and, for a
 * single file, may hand over a picture through setFileImageBitmap. That static field is read in
 * initMainFrameControl and cleared when the activity finishes for good. The create button is
 * disabled while the request runs. On success the activity opens the copy screen and finishes; on
 * failure it shows a toast and stays open for another try.
 */
package com.zendavel.qsync.sharelinksetting;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.qsync.R;
import com.zendavel.qsync.common.CommonActionBarActivity;
import com.zendavel.qsync.controller.LinkController;
import com.zendavel.qsync.selectcopylink.SelectCopyLinkActivity;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;

import java.util.ArrayList;

/**
 * Creates share links for files of one NAS folder: always valid or valid for some days, with an
 * optional access code. The links open in SelectCopyLinkActivity for copying.
 */
public class ShareLinkSettingExActivity extends CommonActionBarActivity {

    /**
     * Extra keys written by createIntent and read back in initMainFrameControl; both sides must
     * use the same constants.
     */
    private static final String KEY_FOLDER_PATH = "share_link_folder_path";
    private static final String KEY_FOLDER_DISPLAY_PATH = "share_link_folder_display_path";
    private static final String KEY_FILE_LIST = "share_link_file_list";

    /** The picture of the single file being shared, handed over by the file list. */
    private static Bitmap sFileImageBitmap = null;

    /**
     * Becomes null if the intent lacks the path extra; createLinks then refuses to run.
     */
    private String mFolderPath = "";
    private ArrayList<QCL_FileItem> mFileList = new ArrayList<QCL_FileItem>();
    private RadioButton mExpireInDaysButton = null;
    private EditText mDaysEdit = null;
    private EditText mAccessCodeEdit = null;
    private CheckBox mSSLCheck = null;
    private Button mCreateButton = null;

    /**
     * Single-file form: the folder path also serves as the display path shown above the file name.
     */
    public static Intent createIntent(Activity activity, QCL_Server server, String folderPath, QCL_FileItem fileItem) {
        ArrayList<QCL_FileItem> fileList = new ArrayList<QCL_FileItem>();
        fileList.add(fileItem);
        return createIntent(activity, server, folderPath, folderPath, fileList);
    }

    /**
     * Leaves a bitmap set by setFileImageBitmap in place only when exactly one file is passed; for
     * zero, several or a null list it clears any leftover picture.
     */
    public static Intent createIntent(Activity activity, QCL_Server server, String folderPath, String folderDisplayPath, ArrayList<QCL_FileItem> fileList) {
        Intent intent = new Intent(activity, ShareLinkSettingExActivity.class);
        intent.putExtra("server", server);
        intent.putExtra(KEY_FOLDER_PATH, folderPath);
        intent.putExtra(KEY_FOLDER_DISPLAY_PATH, folderDisplayPath);
        intent.putParcelableArrayListExtra(KEY_FILE_LIST, fileList);
        if (fileList == null || fileList.size() != 1) {
            // a picture is only shown for a single file
            sFileImageBitmap = null;
        }
        return intent;
    }

    /**
     * Static, so it must be set before initMainFrameControl reads it, and the latest call wins
     * across all instances.
     */
    public static void setFileImageBitmap(Bitmap bitmap) {
        sFileImageBitmap = bitmap;
    }

    @Override
    protected int getIdMainContentLayout() {
        return R.layout.activity_share_link_setting;
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        super.initMainFrameControl(savedInstanceState);
        Intent intent = getIntent();
        mFolderPath = intent.getStringExtra(KEY_FOLDER_PATH);
        String folderDisplayPath = intent.getStringExtra(KEY_FOLDER_DISPLAY_PATH);
        // Without the list extra, mFileList stays empty, so the screen shows only the folder and
        // create does nothing.
        ArrayList<QCL_FileItem> fileList = intent.getParcelableArrayListExtra(KEY_FILE_LIST);
        if (fileList != null) {
            mFileList = fileList;
        }
        setActionBarDisplayHomeAsUpEnabled(true);
        setActionBarTitle(R.string.manage_shared_link);

        ImageView imageView = (ImageView) findViewById(R.id.share_link_setting_image);
        // The size check also covers a bitmap set after a multi-file createIntent.
        if (sFileImageBitmap != null && mFileList.size() == 1) {
            imageView.setImageBitmap(sFileImageBitmap);
            imageView.setVisibility(View.VISIBLE);
        }
        // Folder display path first, then one file name per line, e.g. /Public followed by a.jpg
        // and b.jpg on their own lines.
        StringBuilder names = new StringBuilder(folderDisplayPath != null ? folderDisplayPath : "");
        for (QCL_FileItem item : mFileList) {
            names.append("\n").append(item.getName());
        }
        ((TextView) findViewById(R.id.share_link_setting_files)).setText(names.toString());

        mExpireInDaysButton = (RadioButton) findViewById(R.id.share_link_setting_expire_in_days);
        mDaysEdit = (EditText) findViewById(R.id.share_link_setting_days);
        mAccessCodeEdit = (EditText) findViewById(R.id.share_link_setting_access_code);
        mSSLCheck = (CheckBox) findViewById(R.id.share_link_setting_ssl);
        // SSL starts ticked only when SelServer itself uses SSL.
        mSSLCheck.setChecked(SelServer != null && SelServer.isSSL());
        mCreateButton = (Button) findViewById(R.id.share_link_setting_create);
        mCreateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createLinks();
            }
        });
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The picture is kept across a rotation so the recreated activity can show it again, and
        // dropped only when the screen really closes.
        if (isFinishing()) {
            sFileImageBitmap = null;
        }
    }

    private void createLinks() {
        if (SelServer == null || mFolderPath == null || mFileList.isEmpty()) {
            return;
        }
        // Every view value is read here on the UI thread before the worker starts, so the worker
        // reads no views.
        final boolean expireInDays = mExpireInDaysButton.isChecked();
        int days = 0;
        try {
            // Blank or non-numeric text falls to the catch and becomes 0.
            days = Integer.parseInt(mDaysEdit.getText().toString().trim());
        } catch (NumberFormatException e) {
            days = 0;
        }
        // Clamped to at least one day: 0, -3 or unparsable input all become 1, while 7 stays 7. It
        // is used only for expiring links.
        final int validDays = Math.max(days, 1);
        final String accessCode = mAccessCodeEdit.getText().toString().trim();
        final boolean useSSL = mSSLCheck.isChecked();
        // Prevents a second tap from creating duplicate links; the button is re-enabled on the UI
        // thread whether or not creation worked.
        mCreateButton.setEnabled(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> links = null;
                QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(SelServer, new QBW_CommandResultController());
                // An empty sid is treated like a failed login, leaving links null.
                if (session != null && !session.getSid().isEmpty()) {
                    // the link points at the address this session reached the NAS by
                    String linkHost = session.getServerHost();
                    if (expireInDays) {
                        links = LinkController.createLinkByExpireInTime(session, mFileList, mFolderPath, validDays, 0, linkHost, useSSL, accessCode);
                    } else {
                        links = LinkController.createLinkByAlwaysValid(session, mFileList, mFolderPath, linkHost, useSSL, accessCode);
                    }
                }
                final ArrayList<String> createdLinks = links;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mCreateButton.setEnabled(true);
                        // Null means no usable session and empty means the NAS returned no links;
                        // both keep this screen open for retrying.
                        if (createdLinks == null || createdLinks.isEmpty()) {
                            Toast.makeText(ShareLinkSettingExActivity.this, R.string.share_link_setting_failed, Toast.LENGTH_LONG).show();
                            return;
                        }
                        startActivity(SelectCopyLinkActivity.createIntent(ShareLinkSettingExActivity.this, createdLinks, null));
                        // Finishing removes this screen, so leaving the copy screen goes back past
                        // it.
                        finish();
                    }
                });
            }
        }).start();
    }
}
