/*
 * Lists the share links of the server supplied by the hosting IServer activity, and deletes one
 * after the user confirms. The list is fetched on a background thread with a session from the
 * shared QBW_SessionManager. It is then handed to the UI thread, which swaps it in as both the
 * adapter data and mLinkList. Each delete also runs on a background thread and ends by refreshing
 * the list, so rows come from a new fetch rather than from removing them locally.
 */
package com.zendavel.qsync.sharelinklist;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zendavel.qsync.Interface.IServer;
import com.zendavel.qsync.R;
import com.zendavel.qsync.controller.LinkController;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Manage shared links: the share links made on the NAS, each with its file and link. Tapping one
 * offers to delete it. The host is an IServer.
 */
public class ShareLinkListFragment extends Fragment {

    private Activity mActivity = null;
    private QCL_Server mServer = null;
    private ListView mListView = null;
    /**
     * Same list object the adapter displays, so a tapped position indexes the row shown; it is
     * replaced whole on each refresh.
     */
    private ArrayList<HashMap<String, Object>> mLinkList = new ArrayList<HashMap<String, Object>>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mActivity = getActivity();
        // If the host is not an IServer, mServer stays null, refreshLinkList returns at once and
        // only the empty text shows.
        if (mActivity instanceof IServer) {
            mServer = ((IServer) mActivity).getServer();
        }
        FrameLayout rootView = new FrameLayout(mActivity);
        mListView = new ListView(mActivity);
        TextView emptyView = new TextView(mActivity);
        emptyView.setText(R.string.share_link_list_empty);
        emptyView.setPadding(32, 32, 32, 32);
        rootView.addView(mListView);
        rootView.addView(emptyView);
        mListView.setEmptyView(emptyView);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position < mLinkList.size()) {
                    confirmDelete(mLinkList.get(position));
                }
            }
        });
        refreshLinkList();
        return rootView;
    }

    /**
     * Returns null both when no session is obtained and when its sid is empty, so callers need one
     * null check for a usable login.
     */
    private QCL_Session acquireSession() {
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, new QBW_CommandResultController());
        return session != null && !session.getSid().isEmpty() ? session : null;
    }

    private void refreshLinkList() {
        if (mServer == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                QCL_Session session = acquireSession();
                // A failed login yields an empty list rather than an error, which the UI shows as
                // the empty-list text.
                final ArrayList<HashMap<String, Object>> linkList = session != null
                        ? LinkController.getLinkList(mActivity, session) : new ArrayList<HashMap<String, Object>>();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The fetch may finish after the fragment has left its activity; skipping
                        // then avoids touching a list view that is no longer shown.
                        if (isAdded()) {
                            showLinkList(linkList);
                        }
                    }
                });
            }
        }).start();
    }

    private void showLinkList(ArrayList<HashMap<String, Object>> linkList) {
        mLinkList = linkList;
        // Each row shows the filename value on its first line and the link value on its second.
        mListView.setAdapter(new SimpleAdapter(mActivity, mLinkList, android.R.layout.simple_list_item_2,
                new String[]{"filename", "link"}, new int[]{android.R.id.text1, android.R.id.text2}));
    }

    private void confirmDelete(final HashMap<String, Object> link) {
        // String.valueOf turns a missing filename into the text null instead of throwing.
        String fileName = String.valueOf(link.get("filename"));
        // Only the Delete button has a listener; Cancel just closes the dialog.
        QBU_DialogManagerV2.showMessageDialog(mActivity, getString(R.string.manage_shared_link),
                getString(R.string.share_link_list_delete_confirm, fileName), false, "", null, R.string.delete, R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteLink(link);
                    }
                }, null);
    }

    /** A link of a share of several files goes with its whole share (ssid). */
    private void deleteLink(final HashMap<String, Object> link) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                QCL_Session session = acquireSession();
                if (session != null) {
                    Object ssid = link.get("ssid");
                    // An empty ssid counts as absent, falling back to deleting by the link value.
                    if (ssid != null && !ssid.toString().isEmpty()) {
                        LinkController.deleteLinkBySSID(session, ssid.toString());
                    } else {
                        LinkController.deleteLink(session, String.valueOf(link.get("link")));
                    }
                }
                // Runs even when no session was obtained, starting another fetch thread from this
                // worker so the list reflects the server.
                refreshLinkList();
            }
        }).start();
    }
}
