/*
 * Lists the saved servers that fit the upload kind named by the "chooseFrom" extra, records the
 * tapped one on the shared server controller as the upload target for that kind, and then moves on
 * to the folder selector. initMainFrameControl reuses the controller kept by
 * ServerRuntimeDataManager, or makes and registers one, filters its server list through
 * getServerChoices and shows a plain ListView built from the result. chooseServer picks the
 * controller setter by mChooseFrom and starts UploadFolderSelectorActivity with the server and an
 * "openin" flag, then closes this chooser.
 */
package com.zendavel.qsync.serverlogin;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zendavel.qsync.R;
import com.zendavel.qsync.common.CommonActionBarActivity;
import com.zendavel.qsync.common.ServerRuntimeDataManager;
import com.zendavel.qsync.uploadfile.UploadFolderSelectorActivity;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;

import java.util.ArrayList;

/**
 * Picks the saved server that camera photos ("the maker": a NAS, "QGenie": a QGenie) or files
 * shared from other apps ("OpenIn": any server) are uploaded to, then the folder on it.
 */
public class ChoosePhotoAutoUploadServer extends CommonActionBarActivity {

    public static final String CHOOSE_FROM_NAS = "the maker";
    public static final String CHOOSE_FROM_QGENIE = "QGenie";
    public static final String CHOOSE_FROM_OPEN_IN = "OpenIn";

    /**
     * Defaults to the NAS case when the extra is missing, so a start without "chooseFrom" lists
     * only non-QGenie servers.
     */
    private String mChooseFrom = CHOOSE_FROM_NAS;
    private QBW_ServerController mServerController = null;
    /**
     * Holds the filtered servers in the same order as the adapter's rows, so a tapped position
     * indexes this list directly.
     */
    private ArrayList<QCL_Server> mServerList = new ArrayList<QCL_Server>();

    @Override
    public boolean initMainFrameControl(Bundle savedInstanceState) {
        super.initMainFrameControl(savedInstanceState);
        String chooseFrom = getIntent().getStringExtra("chooseFrom");
        if (chooseFrom != null) {
            mChooseFrom = chooseFrom;
        }
        setActionBarDisplayHomeAsUpEnabled(true);
        setActionBarTitle(R.string.app_name);

        mServerController = ServerRuntimeDataManager.getServerController();
        // A controller made here is registered with ServerRuntimeDataManager, so later screens use
        // this one instead of building their own.
        if (mServerController == null) {
            mServerController = new QBW_ServerController(this);
            ServerRuntimeDataManager.setServerController(mServerController);
        }
        mServerList = getServerChoices(mServerController.getServerList(), mChooseFrom);
        ArrayList<String> names = new ArrayList<String>();
        for (QCL_Server server : mServerList) {
            names.add(server.getName() + " (" + server.getHost() + ")");
        }
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                chooseServer(mServerList.get(position));
            }
        });
        replaceContent(listView);
        return true;
    }

    private void replaceContent(View view) {
        // Swaps the main container's children for the given view rather than placing a fragment;
        // any earlier content is removed first.
        android.view.ViewGroup container = (android.view.ViewGroup) findViewById(getIdMainContainerView());
        container.removeAllViews();
        container.addView(view);
    }

    /** Photos go to a QGenie or a NAS, as asked; files from other apps may go to any server. */
    static ArrayList<QCL_Server> getServerChoices(ArrayList<QCL_Server> serverList, String chooseFrom) {
        ArrayList<QCL_Server> choices = new ArrayList<QCL_Server>();
        for (QCL_Server server : serverList) {
            // For "OpenIn" every server passes. Otherwise a server's isQGenie flag must equal
            // whether "QGenie" was asked. With "QGenie", only QGenie servers pass (true == true).
            // With "the maker", or any other value, only non-QGenie servers pass (false == false).
            if (CHOOSE_FROM_OPEN_IN.equals(chooseFrom)
                    || server.isQGenie() == CHOOSE_FROM_QGENIE.equals(chooseFrom)) {
                choices.add(server);
            }
        }
        return choices;
    }

    private void chooseServer(QCL_Server server) {
        // Any value other than "OpenIn" or "QGenie" falls to the NAS setter in the last branch.
        boolean openIn = CHOOSE_FROM_OPEN_IN.equals(mChooseFrom);
        if (openIn) {
            mServerController.setOpenInUploadServerByServerID(server.getUniqueID());
        } else if (CHOOSE_FROM_QGENIE.equals(mChooseFrom)) {
            mServerController.setQGenieAutoUploadServerByServerID(server.getUniqueID());
        } else {
            mServerController.setQsyncServerByServerID(server.getUniqueID());
        }
        Intent intent = new Intent();
        intent.setClass(this, UploadFolderSelectorActivity.class);
        intent.putExtra("function", UploadFolderSelectorActivity.MODE_PICK_PHOTO_AUTO_UPLOAD_FOLDER);
        intent.putExtra("server", server);
        intent.putExtra("openin", openIn);
        startActivity(intent);
        // Finishing takes this chooser off the back stack, so backing out of the folder selector
        // does not return here.
        finish();
    }
}
