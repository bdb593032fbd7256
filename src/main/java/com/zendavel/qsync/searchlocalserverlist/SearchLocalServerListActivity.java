/*
 * Finds servers on the local network with a QCL_SearchController, lists them, and passes the
 * chosen one, or an empty form, to EditServerActivity. reScan starts a worker thread that runs
 * searchServer, which builds the controller, registers updateServerListHandler for results, and
 * posts a timeout runnable on the main handler. Result messages replace serverList, and
 * updateServerListView copies it into the list that backs the adapter. The controller and the
 * mSearchCancelled flag are shared between the UI thread and the worker and are only changed under
 * the activity's monitor. A RESULT_OK from the edit screen closes this screen with RESULT_OK.
 */
package com.zendavel.qsync.searchlocalserverlist;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendavel.qsync.R;
import com.zendavel.qsync.common.CommonActionBarActivity;
import com.zendavel.qsync.common.uicomponent.AutoScanAdapter;
import com.zendavel.qsync.commonModule.About;
import com.zendavel.qsync.editserver.EditServerActivity;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.search.udpsearch.QCL_SearchController;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

public class SearchLocalServerListActivity extends CommonActionBarActivity implements
        AdapterView.OnItemClickListener {
    // ===========================================================
    // Final
    // ===========================================================
    public static final String TAG = "SearchLocalServerList - ";
    public static final int DEFAULT_WEB_PORT = 80;
    public static final int DEFAULT_WEB_SSL_PORT = 8081;
    public static final int DEFAULT_ADMIN_WEB_PORT = 8080;
    public static final int DEFAULT_ADMIN_WEB_SSL_PORT = 443;
    public static final int DEFAULT_ADMIN_TOGOBOX_PORT = 8081;
    /* Request Code */
    public static final int REQUESTCODE_ADDSERVERFROMSERVERSEARCH = 0;
    /**
     * Dialog id handled in onCreateDialog; the dialog is built only while serverSelected is set.
     */
    public static final int DIALOG_CONFIRM_GOTOCONFIGURE = 1;
    // ===========================================================
    // Fields
    // ===========================================================
    private Handler handler = new Handler();
    /**
     * Latest server list from the controller, replaced whole by updateServerListHandler; it is
     * cleared and copied under its own lock.
     */
    private ArrayList<QCL_Server> serverList = null;
    /**
     * Backing list handed to the adapter once; it is cleared and refilled in place so that the
     * same adapter can just be told the data changed.
     */
    private ArrayList<QCL_Server> mArrayServerData = null;
    private ListView listView = null;
    AutoScanAdapter mServerListAdapter = null;
    private TextView emptyTextView = null;
    private View mServerNotFoundLayout = null;
    Handler createhandler = new Handler();
    private HandlerThread mParsePacketHandlerThread = null;
    QCL_Server serverSelected = null;
    private String webURLString = "";
    private RelativeLayout mProgressLayout;
    // search method passed to QCL_SearchController; 3 waits for results, others collect after a short delay
    private int mSearchMethod = 3;
    /**
     * Created on the search worker thread in searchServer and read on the UI thread; stop, reset
     * and destroy happen under the activity lock.
     */
    private QCL_SearchController mQCLSearchController;
    // Set when the search is stopped or the screen is destroyed; guarded by this activity.
    private boolean mSearchCancelled = false;

    // ===========================================================
    // Lifecycle, Override and implements
    // ===========================================================
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public boolean initMainFrameControl(Bundle savedInstanceState) {
        super.initMainFrameControl(savedInstanceState);
        mProgressLayout = (RelativeLayout) findViewById(R.id.progressLayout);
        mServerNotFoundLayout = findViewById(R.id.ServerNotFoundLayout);
        listView = (ListView) findViewById(R.id.AutoSearchedServerListView);
        listView.setLongClickable(false);
        listView.setFastScrollEnabled(true);
        findViewById(R.id.manualAddServerButton).setOnClickListener(addServerEvent);
        listView.setVisibility(View.GONE);
        mServerNotFoundLayout.setVisibility(View.GONE);
        mProgressLayout.setVisibility(View.VISIBLE);
        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setTitle(R.string.str_add_nas);
        }
        reScan();
        return true;
    }

    @Override
    protected void onDestroy() {
        // Drops any queued row clicks so that none of them opens the edit screen after this screen
        // is gone.
        if(clickServerItemHandler != null){
            clickServerItemHandler.removeCallbacksAndMessages(null);
        }
        // Setting the flag under the same lock that searchServer checks means a worker that has
        // not yet built a controller will return without building one.
        synchronized (this) {
            mSearchCancelled = true;
            if (mQCLSearchController != null)
                mQCLSearchController.destroy();
        }
        super.onDestroy();
    }

    protected void onResume() {
        super.onResume();

    }

    protected void onPause() {
        super.onPause();
        // Asks the VM to collect garbage when the screen leaves the foreground; the VM may ignore
        // it.
        System.gc();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_search_local_server_list_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_refresh:
                // Refresh reuses the rescan click listener, which ignores its View argument, so
                // null is passed.
                rescanServer.onClick(null);
                break;
            case R.id.action_about:
                Intent intent = new Intent();
                // SelServer is passed under the "server" key for the About screen to read.
                intent.putExtra("server", SelServer);
                intent.setClass(SearchLocalServerListActivity.this, About.class);
                startActivity(intent);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUESTCODE_ADDSERVERFROMSERVERSEARCH: {
                // Manual add and list picks both use request code 0, so an OK from any of them
                // ends this screen and passes OK to its caller.
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    finish();
                }
                break;
            }
        }
    }

    @Override
    protected int getIdMainContentLayout() {
        return R.layout.activity_search_local_server_list;
    }

    @Override
    protected boolean processBackPressed() {
        return false;
    }

    /**
     * Stops an active search and removes the pending 10-second timeout and the queued list
     * updates, so that the UI stops changing after the user leaves for another screen.
     */
    protected void stopUDPthread() {
        synchronized (this) {
            mSearchCancelled = true;
            if (mQCLSearchController != null)
                mQCLSearchController.stop();
        }

        if (handler != null) {
            handler.removeCallbacks(waitResultRunnable);
        }

        if (updateServerListHandler != null) {
            // Removes queued messages whose what is 0, the default for messages that set none.
            updateServerListHandler.removeMessages(0);
        }
    }

    // ===========================================================
    // Inner and Anonymous Classes
    // ===========================================================
    private Runnable foundServerRunnable = new Runnable() {
        @Override
        public void run() {
            serverList = mQCLSearchController.getServerList();
            listView.setVisibility(View.GONE);
            mProgressLayout.setVisibility(View.GONE);
            // Stops the controller once the results are taken, so no further updates arrive.
            if (mQCLSearchController != null)
                mQCLSearchController.stop();
            if (serverList != null && serverList.size() > 0) {
                updateServerListView();
            } else {
                mServerNotFoundLayout.setVisibility(View.VISIBLE);
            }

        }
    };
    /**
     * Puts the screen back into its progress state, clears the cancel flag, and stops and resets
     * any previous controller before a new search begins.
     */
    private void reScan() {
        listView.setVisibility(View.GONE);
        mServerNotFoundLayout.setVisibility(View.GONE);
        mProgressLayout.setVisibility(View.VISIBLE);
        synchronized (this) {
            mSearchCancelled = false;
            if (mQCLSearchController != null) {
                mQCLSearchController.stop();
                mQCLSearchController.reset();
            }
        }

        // Removes a timeout left by an earlier search, so it cannot show "not found" in the middle
        // of the new one.
        if (handler != null) {
            handler.removeCallbacks(waitResultRunnable);
        }

        if (updateServerListHandler != null) {
            updateServerListHandler.removeMessages(0);
        }

        if (serverList != null && serverList.size() > 0) {
            // Clears under the list's lock, because updateServerListView copies it under the same
            // lock.
            synchronized (serverList) {
                serverList.clear();
            }
        }

        // The search is started off the UI thread; if it throws, the timeout runnable is posted at
        // once so the screen leaves its progress state.
        new Thread(new Runnable() {
            public void run() {
                try {
                    searchServer();
                } catch (Exception e) {
                    DebugLog.log(e);
                    handler.post(waitResultRunnable);
                }
            }
        }).start();
    }

    /**
     * Receives lists from the controller on the main thread. A null or empty list keeps the
     * current one: if the first message brings 2 servers and the next an empty list, the 2 stay
     * shown.
     */
    private Handler updateServerListHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
                ArrayList<QCL_Server> arrayList = (ArrayList<QCL_Server>) msg.obj;
                if (arrayList != null && arrayList.size() > 0) {
                    // The old list is emptied before it is replaced, so any code still holding
                    // that object sees it empty.
                    if (serverList != null)
                        serverList.clear();
                    serverList = arrayList;
                }
            }
            // Shows the list and hides the progress and not-found views whenever at least one
            // server is known.
            if (serverList != null && serverList.size() > 0) {
                mProgressLayout.setVisibility(View.GONE);
                mServerNotFoundLayout.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                updateServerListView();
            }
        }
    };
    /**
     * Timeout for search method 3, run 10 seconds after the search starts: it switches to the
     * not-found view only if no server has arrived yet, and otherwise leaves the list as it is.
     */
    private Runnable waitResultRunnable = new Runnable() {
        @Override
        public void run() {
            if (serverList == null || serverList.isEmpty()) {
                listView.setVisibility(View.GONE);
                mProgressLayout.setVisibility(View.GONE);
                mServerNotFoundLayout.setVisibility(View.VISIBLE);
            }
        }
    };
    /**
     * Gets a row position in arg1 from the adapter or from onItemClick. The position is checked
     * against serverList, not against the adapter's copy.
     */
    public Handler clickServerItemHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int position = msg.arg1;
            DebugLog.log("position: " + position);
            if (serverList != null && position < serverList.size()) {
                serverSelected = serverList.get(position);
                if (serverSelected != null) {
                    // The search is stopped before leaving, so that no results come in while the
                    // edit screen is open.
                    stopUDPthread();
                    // QGenie servers first ask whether to log in as guest or admin.
                    if (serverSelected.isQGenie()) {
                        showQGenieLoginAccountDialog();
                    } else {
                        Intent intent = EditServerActivity.createIntent(
                                SearchLocalServerListActivity.this, serverSelected, true, 0);
                        startActivityForResult(intent, 0);
                    }
                }
            }
        }
    };
    /**
     * Manual add: passes a null server so that the edit screen starts empty, after stopping the
     * search.
     */
    private View.OnClickListener addServerEvent = new View.OnClickListener() {
        public void onClick(View v) {
            stopUDPthread();
            Intent addServerIntent = EditServerActivity.createIntent(SearchLocalServerListActivity.this, null, true, 0);
            startActivityForResult(addServerIntent, REQUESTCODE_ADDSERVERFROMSERVERSEARCH);
        }
    };

    private View.OnClickListener backEvent = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                // Sends a back key with a null event; if that throws NullPointerException, the
                // screen is simply closed.
                onKeyDown(KeyEvent.KEYCODE_BACK, null);
            } catch (NullPointerException ex) {
                finish();
            }
        }
    };

    private View.OnClickListener rescanServer = new View.OnClickListener() {
        public void onClick(View v) {
            reScan();
        }
    };

    /**
     * Runs on the worker thread. The whole setup sits under the activity lock, so a stop or
     * destroy that comes between scheduling and running stops any controller from being built.
     */
    public void searchServer() throws Exception {
        try {
            synchronized (this) {
                if (mSearchCancelled)
                    return;
                mQCLSearchController = new QCL_SearchController(this, mSearchMethod);
                // The UI handler is set before start and search, so that the first results already
                // reach updateServerListHandler.
                mQCLSearchController.setUpdateUIHandler(updateServerListHandler);
                mQCLSearchController.start();
                mQCLSearchController.search();
                // Method 3 gets a 10-second timeout that only checks for an empty result; any
                // other method is collected after 3 seconds.
                if (mSearchMethod == 3) {
                    handler.postDelayed(waitResultRunnable, 10 * 1000);
                } else {
                    handler.postDelayed(foundServerRunnable, 3 * 1000);
                }
            }

        } catch (Exception e) {
            // Errors are logged and the controller, if one exists, is stopped; nothing is thrown
            // on to the caller.
            DebugLog.log(e);
            if (mQCLSearchController != null)
                mQCLSearchController.stop();
        }
    }

    /**
     * Direct list click: runs the same selection steps as clickServerItemHandler, but inline
     * instead of through a message.
     */
    AdapterView.OnItemClickListener autoSearchListOnItemClick = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            DebugLog.log("position: " + position);
            if (serverList != null && position < serverList.size()) {
                serverSelected = serverList.get(position);
                if (serverSelected != null) {
                    stopUDPthread();
                    if (serverSelected.isQGenie()) {
                        showQGenieLoginAccountDialog();
                    } else {
                        Intent intent = EditServerActivity.createIntent(
                                SearchLocalServerListActivity.this, serverSelected, true, 0);
                        startActivityForResult(intent, 0);
                    }
                }
            }
        }
    };


    /**
     * Because rows can take focus, selecting a row by keys moves focus by hand from the focused
     * child to the new row.
     */
    AdapterView.OnItemSelectedListener autoSearchListOnItemSelected = new AdapterView.OnItemSelectedListener() {

        public void onItemSelected(AdapterView<?> parent, View view,
                                   int position, long id) {
            if (parent.getFocusedChild() != null) {
                parent.getFocusedChild().setFocusable(false);
            }
            if (view != null) {
                view.setFocusable(true);
                view.requestFocus();
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Callers check that serverList is not null and not empty before calling. The adapter and the
     * list listeners are set up on the first call only; later calls just refresh the data.
     */
    private void updateServerListView() {
        if (listView != null) {
            if (mArrayServerData == null)
                mArrayServerData = new ArrayList<QCL_Server>();
            else
                mArrayServerData.clear();
            synchronized (serverList) {
                mArrayServerData.addAll(serverList);
            }
            // Example: the first result of 2 servers creates the adapter and selects row 0; a
            // later result of 3 servers refills the same backing list and calls
            // notifyDataSetChanged.
            if (mServerListAdapter == null) {
                mServerListAdapter = new AutoScanAdapter(SearchLocalServerListActivity.this, mArrayServerData);
                mServerListAdapter.setClickItemNotifyHandler(clickServerItemHandler);
                listView.setAdapter(mServerListAdapter);
                listView.setOnItemClickListener(autoSearchListOnItemClick);
                listView.setOnItemSelectedListener(autoSearchListOnItemSelected);
                listView.setItemsCanFocus(true);
                listView.setSelection(0);
            } else
                mServerListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds the configure prompt: OK opens webURLString in a viewer activity and closes this
     * screen. Any other id, or no selected server, gives null.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        switch (id) {
            case DIALOG_CONFIRM_GOTOCONFIGURE:
                if (serverSelected != null) {
                    builder.setTitle(serverSelected.getName())
                            .setMessage(getResources().getString(R.string.str_configure))
                            .setCancelable(false)
                            .setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    Uri uri = Uri.parse(webURLString);
                                    Intent it = new Intent(Intent.ACTION_VIEW,
                                            uri);
                                    startActivity(it);
                                    finish();
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    // Cancel only dismisses the prompt; the user stays on the
                                    // server list.
                                    dialog.cancel();
                                }
                            });
                    dialog = builder.create();
                }
                break;
            default:
                dialog = null;
                break;
        }
        return dialog;
    }

    /**
     * Both buttons set the guest login flag on serverSelected before it is passed to the edit
     * screen; both use request code 0, so OK from there also closes this screen.
     */
    private void showQGenieLoginAccountDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        dialog.setMessage(R.string.please_select_login_account);
        dialog.setPositiveButton(R.string.guest, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                serverSelected.setIsGuestLogin(true);
                Intent intent = EditServerActivity.createIntent(
                        SearchLocalServerListActivity.this, serverSelected, true, 0);
                startActivityForResult(intent, 0);
            }
        });
        dialog.setNegativeButton(R.string.admin, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                serverSelected.setIsGuestLogin(false);
                Intent intent = EditServerActivity.createIntent(
                        SearchLocalServerListActivity.this, serverSelected, true, 0);
                startActivityForResult(intent, 0);
            }
        });

        dialog.show();
    }

    /**
     * Passes key handling to the base class unchanged; backEvent calls this with a null event.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns false only for a non-empty name that starts with "nmp" in any case, such as "NMP-2";
     * a null, empty or other name gives true.
     */
    private boolean supportDeviceModelName(String modelName) {
        if (modelName != null && !modelName.equals("") &&  (modelName.toLowerCase().startsWith("nmp") )) {
            return false;
        }
        return true;
    }


    /**
     * Activity-level listener: sends the position through clickServerItemHandler as a message, so
     * the selection is handled on a later pass of the main loop.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Message msg = Message.obtain();
        if (msg != null) {
            msg.arg1 = position;
            clickServerItemHandler.sendMessage(msg);
        }

    }
}
