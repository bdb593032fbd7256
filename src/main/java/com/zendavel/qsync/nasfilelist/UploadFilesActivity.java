/*
 * The screen's state is shared by the click handlers and browse: mFiles holds the rows of the
 * folder shown, and mPicked holds the ticked paths from every folder visited. browse rebuilds the
 * rows and re-applies the ticks from mPicked, so a file ticked in one folder stays ticked after
 * leaving and reopening it. initMainFrameControl must find the views before its first browse,
 * since browse writes to all three. uploadPicked reads the NAS target folder only when Upload is
 * pressed.
 */
package com.zendavel.qsync.nasfilelist;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zendavel.qsync.R;
import com.zendavel.qsync.common.CommonActionBarActivity;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.transferstatus.SyncUtils;
import com.zendavel.qsync.transferstatus.TransferStatusDefineValue;
import com.zendavel.qsync.transferstatus.TransferTaskParam;
import com.lanmetro.common.library.datastruct.QCL_FileItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Picks device files to upload to the NAS folder shown in the file list (its upload menu, "MODE"
 * 1, request code 3): browses the device storage from its root, a folder opens, a file is ticked
 * or unticked, back goes up. Upload queues the ticked files into the current NAS folder and
 * returns RESULT_OK, upon which the list refreshes.
 */
public class UploadFilesActivity extends CommonActionBarActivity {

    private File mRootFolder;
    private File mCurrentFolder;
    /**
     * Row i of the list is mFiles.get(i); browse refills it, so a click position always indexes
     * the folder shown.
     */
    private ArrayList<File> mFiles = new ArrayList<File>();
    /**
     * Absolute paths, never duplicated because a click adds a path only when it is absent.
     */
    private ArrayList<String> mPicked = new ArrayList<String>();
    private ListView mListView;
    private TextView mPathText;
    private Button mUploadButton;

    @Override
    public boolean initMainFrameControl(Bundle savedInstanceState) {
        super.initMainFrameControl(savedInstanceState);
        setActionBarDisplayHomeAsUpEnabled(true);
        setActionBarTitle(R.string.upload);

        mPathText = (TextView) findViewById(R.id.textView_path);
        mListView = (ListView) findViewById(R.id.listView_files);
        mUploadButton = (Button) findViewById(R.id.button_upload);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = mFiles.get(position);
                if (file.isDirectory()) {
                    browse(file);
                    return;
                }
                String path = file.getAbsolutePath();
                if (mPicked.contains(path)) {
                    mPicked.remove(path);
                } else {
                    mPicked.add(path);
                }
                // The tick is set from mPicked rather than left to the list's own toggle, so the
                // row and mPicked cannot disagree: a second click on a ticked file removes its
                // path and unticks it.
                mListView.setItemChecked(position, mPicked.contains(path));
                mUploadButton.setEnabled(!mPicked.isEmpty());
            }
        });
        mUploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadPicked();
            }
        });
        // The root of browsing; back never goes above it.
        mRootFolder = Environment.getExternalStorageDirectory();
        browse(mRootFolder);
        return true;
    }

    @Override
    protected int getIdMainContentLayout() {
        return R.layout.activity_upload_files;
    }

    private void browse(File folder) {
        mCurrentFolder = folder;
        mFiles.clear();
        // listFiles gives null when the folder cannot be read, which leaves the list empty instead
        // of failing.
        File[] children = folder.listFiles();
        if (children != null) {
            // Files sort by their path, so folders and files appear mixed in name order.
            Arrays.sort(children);
            for (File child : children) {
                if (!child.isHidden()) {
                    mFiles.add(child);
                }
            }
        }
        ArrayList<String> names = new ArrayList<String>();
        for (File file : mFiles) {
            // The trailing "/" is the only mark that a row is a folder.
            names.add(file.isDirectory() ? file.getName() + "/" : file.getName());
        }
        // A new adapter clears every tick, so the loop below restores them from mPicked.
        mListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));
        for (int i = 0; i < mFiles.size(); i++) {
            mListView.setItemChecked(i, mPicked.contains(mFiles.get(i).getAbsolutePath()));
        }
        mPathText.setText(folder.getAbsolutePath());
        mUploadButton.setEnabled(!mPicked.isEmpty());
    }

    private void uploadPicked() {
        // With no transfer manager or nothing picked, the screen stays open and nothing is queued.
        if (mTransferManager == null || mPicked.isEmpty()) {
            return;
        }
        String nasFolder = CommonResource.getCurrentFolderPath();
        String nasDisplayFolder = CommonResource.getCurrentFolderDisplayPath();
        for (String path : mPicked) {
            QCL_FileItem item = SyncUtils.genBasicFileItem(this, null, false, nasFolder, path, nasDisplayFolder);
            // A path whose item cannot be built is skipped; the others are still queued.
            if (item != null) {
                mTransferManager.addTransferItem(TransferStatusDefineValue.TypeCode.TYPE_UPLOAD, new TransferTaskParam("UploadFiles",
                        TransferStatusDefineValue.ActionTodo.UPLOAD, getServer(), item, item.getTargetPath(), TransferTaskParam.SyncType.NOT_SYNC));
            }
        }
        // RESULT_OK is returned even if some paths were skipped, so the caller still refreshes.
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back moves up one folder until the root, e.g. root/DCIM/Camera to root/DCIM; at the
        // root, or where there is no parent, it falls through to the default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && mCurrentFolder != null && !mCurrentFolder.equals(mRootFolder) && mCurrentFolder.getParentFile() != null) {
            browse(mCurrentFolder.getParentFile());
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
