/*
 * Browses the local download folder in a one-column grid. init saves a copy of the shared NAS
 * folder path and picks the start folder. That is the root folder, or the default folder if it
 * lies under the root. browse lists a folder into mFileList and refreshes the path label, the
 * empty label and the adapter. onFileClick enters folders or opens files in another app.
 * keyDownEvent and processBackPressed walk back up the folders and stop at the root.
 */
package com.zendavel.qsync.nasfilelist;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.qsync.R;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.common.SystemConfig;
import com.zendavel.qsync.common.component.FolderInfo;
import com.zendavel.qsync.common.util.MultiIconUtil;
import com.zendavel.qsync.controller.LocalFileListController;
import com.zendavel.qsync.transferstatus.SyncUtils;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.sdcard.QCL_Uri;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Browses the local download folder (the "download folder" drawer page and DownloadFolderActivity):
 * the files and folders of the current folder in a grid; a folder opens, a file opens in the app
 * the system picks for its type, and back goes up one level until the root folder.
 * The NAS folder path shared in CommonResource is kept as it was when the page opened, for the
 * host to restore (getRestoreCurrentFolderPathLinkedList).
 */
public class DownloadFolderFileListFragment extends QBU_BaseFragment {

    /**
     * The grid is created in init and stays null before that; setDefaultBrowseFolder uses the null
     * to tell whether the page is built yet.
     */
    public GridView mGridView = null;

    private TextView mPathText = null;
    private TextView mEmptyText = null;
    /**
     * Set from getRootFolder in init; back navigation stops when mCurrentFolder equals it.
     */
    private String mRootFolder = "";
    private String mCurrentFolder = "";
    private String mDefaultBrowseFolder = null;
    /**
     * The shared list behind FileAdapter: a tap's position indexes it, and browse replaces its
     * contents.
     */
    private ArrayList<QCL_FileItem> mFileList = new ArrayList<QCL_FileItem>();
    private FileAdapter mAdapter = null;
    private LinkedList<FolderInfo> mRestoreCurrentFolderPath = new LinkedList<FolderInfo>();

    /**
     * The local folder this page starts in and cannot leave.
     */
    protected String getRootFolder() {
        // The download path goes through SyncUtils.formatDir, the same form that browse targets
        // and the prefix checks use, so that equality and startsWith comparisons with it work.
        return SyncUtils.formatDir(SystemConfig.getDownloadPath(getActivity()));
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return 0;
    }

    @Override
    protected boolean init(ViewGroup rootView) {
        // A copy is taken, so later changes to the shared path do not alter what the host
        // restores.
        mRestoreCurrentFolderPath = new LinkedList<FolderInfo>(CommonResource.getCurrentFolderPathLinkedList());
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        mPathText = new TextView(getActivity());
        mPathText.setPadding(pad, pad, pad, pad);
        mEmptyText = new TextView(getActivity());
        mEmptyText.setPadding(pad, pad, pad, pad);
        mEmptyText.setText(R.string.appui_no_files);
        mGridView = new GridView(getActivity());
        mGridView.setNumColumns(1);
        layout.addView(mPathText);
        layout.addView(mEmptyText);
        layout.addView(mGridView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        rootView.addView(layout);

        mAdapter = new FileAdapter();
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onFileClick(mFileList.get(position));
            }
        });

        mRootFolder = getRootFolder();
        String startFolder = mRootFolder;
        // A default folder is used only when its formatted path starts with the root's formatted
        // path; any other default falls back to the root.
        if (mDefaultBrowseFolder != null && SyncUtils.formatDir(mDefaultBrowseFolder).startsWith(mRootFolder)) {
            startFolder = SyncUtils.formatDir(mDefaultBrowseFolder);
        }
        browse(startFolder);
        return true;
    }

    /**
     * A local folder, inside the root folder, to show first instead of the root folder.
     */
    public void setDefaultBrowseFolder(String folder) {
        mDefaultBrowseFolder = folder;
        // Before init runs, the folder is only stored and init applies it; once the grid exists,
        // the page moves to the folder at once if it is under the root.
        if (mGridView != null && folder != null && SyncUtils.formatDir(folder).startsWith(mRootFolder)) {
            browse(SyncUtils.formatDir(folder));
        }
    }

    public LinkedList<FolderInfo> getRestoreCurrentFolderPathLinkedList() {
        return mRestoreCurrentFolderPath;
    }

    /**
     * Back goes up one folder; at the root folder the key is left to the host.
     */
    public boolean keyDownEvent(int keyCode, KeyEvent event) {
        // Keys other than back, the root folder, and a page with no current folder all return
        // false so the host handles the key.
        if (keyCode != KeyEvent.KEYCODE_BACK || mCurrentFolder.equals(mRootFolder) || mCurrentFolder.length() == 0) {
            return false;
        }
        String parent = new File(mCurrentFolder).getParent();
        // The parent is formatted like every other browse target; if the path has no parent,
        // browsing returns to the root.
        browse(parent != null ? SyncUtils.formatDir(parent) : mRootFolder);
        return true;
    }

    @Override
    public boolean processBackPressed() {
        return keyDownEvent(KeyEvent.KEYCODE_BACK, null);
    }

    private void browse(String folder) {
        mCurrentFolder = folder;
        mFileList.clear();
        // A null listing is treated like an empty folder, which shows the empty label.
        ArrayList<QCL_FileItem> list = LocalFileListController.getFileListInFolder(folder, getActivity(), null, null);
        if (list != null) {
            mFileList.addAll(list);
        }
        // the folder's name: the device path means nothing to the user
        mPathText.setText(new File(folder).getName());
        // The empty label and the grid sit in the same column, and the label is shown only while
        // the folder has no entries.
        mEmptyText.setVisibility(mFileList.isEmpty() ? View.VISIBLE : View.GONE);
        mAdapter.notifyDataSetChanged();
    }

    private void onFileClick(QCL_FileItem item) {
        // The file is built from the item's folder and name, so the directory check and the URI
        // use the real local path.
        File file = new File(item.getPath(), item.getName());
        if (file.isDirectory()) {
            browse(SyncUtils.formatDir(file.getAbsolutePath()));
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = QCL_Uri.fromFile(file, getActivity(), intent);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(item.getExtention() != null ? item.getExtention().toLowerCase() : "");
        intent.setDataAndType(uri, mime != null ? mime : "*/*");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), R.string.application_not_available, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    private class FileAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mFileList.size();
        }

        @Override
        public Object getItem(int position) {
            return mFileList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            QCL_FileItem item = mFileList.get(position);
            int pad = (int) (8 * getResources().getDisplayMetrics().density);
            LinearLayout row = new LinearLayout(getActivity());
            row.setPadding(pad, pad, pad, pad);
            ImageView icon = new ImageView(getActivity());
            // Folder-type items always get the folder icon; every other item gets the icon
            // MultiIconUtil picks for that file.
            icon.setImageResource(CommonResource.isFolderType(item.getType()) ? MultiIconUtil.ICON_FOLDER : MultiIconUtil.getIconResIdByFileItem(item));
            TextView name = new TextView(getActivity());
            name.setPadding(pad, 0, 0, 0);
            name.setText(item.getName());
            row.addView(icon);
            row.addView(name);
            return row;
        }
    }
}
