/*
 * Lists a server's syncable folders as a multiple-choice list whose checks mirror their pairing.
 * onCreateView takes the server from an IServer host, builds the ListView and calls
 * loadFolderList. On a worker thread, that method acquires a session, fetches the syncing folder
 * list and marks each folder through SyncingFolderInfoManager, then passes the result to
 * showFolderList on the UI thread. A tap reads the row's new checked state, and setPaired writes
 * or deletes the pairing through SyncFolderInfoController and updates the SyncingFolderInfo flag
 * to match. mFolderInfoList and the adapter rows share one order, so a row position indexes both.
 */
package com.zendavel.qsync.serverlogin;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zendavel.qsync.Interface.IServer;
import com.zendavel.qsync.R;
import com.zendavel.qsync.controller.ListController;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

/**
 * Manage paired folders: the NAS's folders that can be synced, each checked when it is paired.
 * Checking a folder pairs it, unchecking unpairs it. The host is an IServer.
 */
public class ChooseSyncFolderFragment extends Fragment {

    private Activity mActivity = null;
    private QCL_Server mServer = null;
    private ListView mListView = null;
    /**
     * Starts empty, so taps that come before the list arrives fail the size check and are ignored.
     */
    private ArrayList<SyncingFolderInfo> mFolderInfoList = new ArrayList<SyncingFolderInfo>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mActivity = getActivity();
        if (mActivity instanceof IServer) {
            mServer = ((IServer) mActivity).getServer();
        }
        mListView = new ListView(mActivity);
        // In multiple-choice mode the ListView toggles a row's check before the click listener
        // runs, so isItemChecked gives the state the user just chose.
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position < mFolderInfoList.size()) {
                    setPaired(mFolderInfoList.get(position), mListView.isItemChecked(position));
                }
            }
        });
        loadFolderList();
        return mListView;
    }

    private void loadFolderList() {
        // Without an IServer host there is no server, so nothing is fetched and the list stays
        // empty.
        if (mServer == null) {
            return;
        }
        final QCL_Server server = mServer;
        new Thread(new Runnable() {
            @Override
            public void run() {
                QBW_CommandResultController ctrl = new QBW_CommandResultController();
                QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(server, ctrl);
                ArrayList<QCL_FileItem> folderList = null;
                // A missing session or an empty session id counts as a failed connection;
                // folderList then stays null.
                if (session != null && !session.getSid().isEmpty()) {
                    folderList = ListController.getSyncingFolderList(session, mActivity, null, true, ctrl);
                }
                // null here means the fetch did not run or failed, and the UI thread reports it as
                // a connect failure. An empty folder list still becomes an empty list and is shown
                // as one.
                final ArrayList<SyncingFolderInfo> infoList = folderList == null ? null
                        : SyncingFolderInfoManager.getInstance().checkSyncingFolderInfo(mActivity, folderList, server);
                if (mActivity == null) {
                    return;
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The fragment may have been detached while the thread ran; if so, the
                        // toast and the view updates are skipped.
                        if (!isAdded()) {
                            return;
                        }
                        if (infoList == null) {
                            Toast.makeText(mActivity, R.string.login_error_connect_failed, Toast.LENGTH_LONG).show();
                            return;
                        }
                        showFolderList(infoList);
                    }
                });
            }
        }).start();
    }

    private void showFolderList(ArrayList<SyncingFolderInfo> infoList) {
        mFolderInfoList = infoList;
        ArrayList<String> names = new ArrayList<String>();
        for (SyncingFolderInfo info : infoList) {
            names.add(info.getFolderInfo().getName());
        }
        // The checks are set after the adapter so that they apply to the new rows; each check
        // copies the folder's isSelected state.
        mListView.setAdapter(new ArrayAdapter<String>(mActivity, android.R.layout.simple_list_item_multiple_choice, names));
        for (int i = 0; i < infoList.size(); i++) {
            mListView.setItemChecked(i, infoList.get(i).isSelected());
        }
    }

    private void setPaired(SyncingFolderInfo info, boolean paired) {
        SyncFolderInfoController controller = new SyncFolderInfoController(mActivity);
        QCL_FileItem folder = info.getFolderInfo();
        boolean done;
        if (paired) {
            // Whether the database change succeeded is only logged; the in-memory flag follows the
            // user's choice either way.
            done = controller.insertInfo(mServer.getUniqueID(), folder);
        } else {
            done = controller.deleteInfo(mServer.getUniqueID(), folder.getPath());
        }
        DebugLog.log("ChooseSyncFolderFragment - " + folder.getPath() + " paired:" + paired + " done:" + done);
        info.setSelected(paired);
    }
}
