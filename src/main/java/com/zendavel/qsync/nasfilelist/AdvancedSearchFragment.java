/*
 * Advanced search page that sits over the NAS file list. init switches the shared advanced-search
 * mode on and builds the form in code; deinit switches the mode off. The location button starts
 * the folder picker, and onActivityResult takes the chosen folder. doSearch runs the query on a
 * worker thread with the location as it was when Search was tapped, then fills mResults and the
 * list adapter in the same order. Tapping a row pops this page and hands a copy of the results and
 * the row's position to the NasFileListFragment underneath.
 */
package com.zendavel.qsync.nasfilelist;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zendavel.qsync.Interface.IServer;
import com.zendavel.qsync.R;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.controller.ListController;
import com.zendavel.qsync.uploadfile.UploadFolderSelectorActivity;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

/**
 * Searches the NAS by name under a chosen folder (the file list's advanced search): the keyword,
 * the location (picked with UploadFolderSelectorActivity, MODE_SELECT_ADVANCED_SEARCH_PATH, the
 * current folder at first) and Search, which lists the found files and folders with their folder.
 * The file lists are in advanced search mode (CommonResource) while this page is shown.
 */
public class AdvancedSearchFragment extends QBU_BaseFragment {

    /**
     * The request code that onActivityResult checks to recognise the folder picker's reply.
     */
    private static final int REQUEST_SELECT_LOCATION = 10;

    private Activity mActivity;
    private QCL_Server mServer;
    private EditText mKeyword;
    private Button mLocationButton;
    private Button mSearchButton;
    private ArrayAdapter<String> mResultAdapter;
    /**
     * Kept in the same order as the strings in mResultAdapter, so a row's position is also its
     * index here.
     */
    private ArrayList<QCL_FileItem> mResults = new ArrayList<QCL_FileItem>();
    /**
     * Raw NAS path that is searched; mLocationDisplay is the label shown for it and may be empty.
     */
    private String mLocation = "";
    private String mLocationDisplay = "";

    @Override
    protected int getIdFragmentContentLayout() {
        return 0;
    }

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.appui_advanced_search);
    }

    @Override
    protected boolean init(ViewGroup rootView) {
        mActivity = getActivity();
        // The server comes from the host only when the host implements IServer; with no server,
        // doSearch does nothing.
        mServer = mActivity instanceof IServer ? ((IServer) mActivity).getServer() : null;
        mLocation = CommonResource.getCurrentFolderPath();
        mLocationDisplay = CommonResource.getCurrentFolderDisplayPath();
        // Advanced search mode is set here and cleared only in deinit, so it stays on for as long
        // as this page is alive.
        CommonResource.setAdvancedSearchMode(true);
        // The shared search location is set to the starting folder; a location picked later
        // changes only mLocation.
        CommonResource.setAdvancedSearchLocation(mLocation);

        LinearLayout layout = new LinearLayout(mActivity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // the page is added over the file list: it hides the list and takes the taps meant for it
        TypedArray background = mActivity.obtainStyledAttributes(new int[]{android.R.attr.colorBackground});
        layout.setBackgroundColor(background.getColor(0, Color.WHITE));
        background.recycle();
        layout.setClickable(true);
        mKeyword = new EditText(mActivity);
        mKeyword.setId(R.id.advanced_search_keyword);
        mKeyword.setSingleLine(true);
        mKeyword.setHint(R.string.appui_keyword);
        mLocationButton = new Button(mActivity);
        mSearchButton = new Button(mActivity);
        mSearchButton.setText(R.string.search);
        ListView results = new ListView(mActivity);
        results.setId(R.id.advanced_search_results);
        mResultAdapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_list_item_1, new ArrayList<String>());
        results.setAdapter(mResultAdapter);
        layout.addView(mKeyword);
        layout.addView(mLocationButton);
        layout.addView(mSearchButton);
        // A height of 0 with weight 1 lets the result list fill the space left below the keyword
        // and the two buttons.
        layout.addView(results, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        rootView.addView(layout);
        showLocation();

        mLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, UploadFolderSelectorActivity.class);
                intent.putExtra("function", UploadFolderSelectorActivity.MODE_SELECT_ADVANCED_SEARCH_PATH);
                intent.putExtra("server", mServer);
                startActivityForResult(intent, REQUEST_SELECT_LOCATION);
            }
        });
        mSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSearch(mKeyword.getText().toString().trim());
            }
        });
        results.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // the file list under this page shows the results and opens or enters the tapped one
                for (Fragment fragment : getParentFragmentManager().getFragments()) {
                    if (fragment instanceof NasFileListFragment) {
                        // This fragment is popped before the file list is told to open the result,
                        // and the file list gets a copy of mResults, so a later clear of this
                        // page's list cannot change it.
                        getParentFragmentManager().popBackStack();
                        ((NasFileListFragment) fragment).openSearchResult(new ArrayList<QCL_FileItem>(mResults), position);
                        return;
                    }
                }
            }
        });
        return true;
    }

    @Override
    protected void deinit() {
        CommonResource.setAdvancedSearchMode(false);
        super.deinit();
    }

    private void showLocation() {
        // When there is no display path, the raw path is shown instead: an empty display with path
        // "/Public" shows "/Public".
        mLocationButton.setText(getString(R.string.appui_search_location) + ": " + (mLocationDisplay.length() > 0 ? mLocationDisplay : mLocation));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK reply to this page's own request, with data, is used; a cancelled picker
        // leaves the location unchanged.
        if (requestCode == REQUEST_SELECT_LOCATION && resultCode == Activity.RESULT_OK && data != null) {
            String path = data.getStringExtra(UploadFolderSelectorActivity.KEY_BUNDLE_PATH_SELECT_RESULT_DEST_PATH);
            // An empty or missing path is ignored, so a reply without a folder keeps the previous
            // location.
            if (path != null && path.length() > 0) {
                mLocation = path;
                String display = data.getStringExtra(UploadFolderSelectorActivity.KEY_BUNDLE_PATH_SELECT_RESULT_DISPLAY_PATH);
                // When the picker sends no display path, the raw path is used as the label.
                mLocationDisplay = display != null ? display : path;
                showLocation();
            }
        }
    }

    private void doSearch(final String keyword) {
        // A blank keyword, after the trim done by the caller, or a missing server ends the search
        // silently.
        if (keyword.length() == 0 || mServer == null) {
            return;
        }
        if (!QCL_NetworkCheck.networkIsAvailable(mActivity)) {
            Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
            return;
        }
        // The button stays disabled until the result is back on the UI thread, so a second search
        // cannot start while one is running.
        mSearchButton.setEnabled(false);
        // The location is copied before the thread starts, so picking another folder mid-search
        // does not change the query in flight.
        final String location = mLocation;
        final String locationDisplay = mLocationDisplay;
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<QCL_FileItem> found = null;
                try {
                    QBW_CommandResultController commandResult = new QBW_CommandResultController();
                    // The session is acquired on the worker thread because acquireSession may log
                    // in over the network; a null session leaves found null.
                    QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, commandResult);
                    if (session != null) {
                        found = ListController.search(session, mActivity, location, locationDisplay, keyword, 0, 0, commandResult);
                    }
                } catch (Exception e) {
                    DebugLog.log(e);
                }
                final ArrayList<QCL_FileItem> result = found;
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The reply can arrive after the page is gone; when the fragment is no
                        // longer added, its views are left alone.
                        if (!isAdded()) {
                            return;
                        }
                        mSearchButton.setEnabled(true);
                        mResultAdapter.clear();
                        mResults.clear();
                        // null means the search failed (no session, an exception or a null
                        // result), which differs from an empty result; both clear the previous
                        // results first.
                        if (result == null) {
                            Toast.makeText(mActivity, R.string.str_message_failed, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        mResults.addAll(result);
                        for (QCL_FileItem item : result) {
                            // The folder is the item's search path when it has one, otherwise its
                            // target path, and the row shows the name and that folder on two
                            // lines.
                            String folder = item.getSearchPath() != null && item.getSearchPath().length() > 0 ? item.getSearchPath() : item.getTargetPath();
                            // the file list enters a found folder through the folder it was found in
                            item.setSearchPath(folder);
                            mResultAdapter.add(item.getName() + "\n" + (folder != null ? folder : ""));
                        }
                        if (result.isEmpty()) {
                            // The adapter is already cleared, so an empty result shows an empty
                            // list together with the no-files message.
                            Toast.makeText(mActivity, R.string.appui_no_files, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }
}
