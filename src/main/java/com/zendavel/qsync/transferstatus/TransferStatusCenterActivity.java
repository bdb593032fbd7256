/*
 * Shows one list of file transfer tasks: uploads, downloads, or their offline-sync variants,
 * chosen by an intent extra before the layout is built. The activity gets the shared
 * TransferManager and its TransferService, and registers a status listener with it. A
 * GetTransferStatusThread reads the task list from the database off the UI thread. The result goes
 * back through ITransferStatusGet, where the adapter and the total-count label are refreshed on
 * the UI thread. Menu and action-dialog choices confirm bulk start, stop, overwrite or remove
 * operations and run them against the service. Removal also clears the matching rows through the
 * adapter.
 */
package com.zendavel.qsync.transferstatus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.zendavel.qsync.R;
import com.zendavel.qsync.common.CommonActionBarActivity;
import com.zendavel.qsync.common.DynamicPermissionManager;
import com.zendavel.qsync.common.util.FailedReason;
import com.zendavel.qsync.common.util.ItemProcessListenerInterface;
import com.zendavel.qsync.transferstatus.TransferStatusDefineValue.TypeCode;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermissionCallback;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

/**
 * Each instance is bound to one TypeCode for its lifetime. Every service call, status filter and
 * database query below uses mTransferType, so the center type must be resolved in onCreate before
 * anything else runs.
 */
public class TransferStatusCenterActivity extends CommonActionBarActivity {
    //Transfer Center Type
    public static final int CENTER_TYPE_UPLOAD = 1;
    public static final int CENTER_TYPE_DOWNLOAD = 2;
    public static final int CENTER_TYPE_OFFLINE_UPLOAD = 3;
    public static final int CENTER_TYPE_OFFLINE_DOWNLOAD = 4;

    // Intent Keys
    public static final String INTENT_CENTER_TYPE = "intent_center_type";

    /**
     * Comes from TransferManager.getInstance() in initMainFrameControl. onStart falls back to
     * initialize(...) only when that returned null.
     */
    private TransferManager mTransferManager = null;
    /**
     * Refetched from the manager on every onStart. Dialog and listener callbacks check it for null
     * because they can run on worker threads.
     */
    private TransferService mService = null;
    private ListView mListView = null;
    private TransferListItemAdapter mAdapter = null;
    private TextView mTextViewTotal = null;
    /**
     * Alias of this activity for use inside anonymous classes, where a bare this would refer to
     * the inner instance.
     */
    private Activity mActivity = this;
    /**
     * Stays null when the intent carries an unknown center type, because no switch case assigns
     * it.
     */
    private TypeCode mTransferType;

    /**
     * Holds at most one query thread; startQueryTransferStatusList replaces it only once the
     * previous one has finished.
     */
    private GetTransferStatusThread mGetTransferStatusThread = null;
    private String mActionBarTitleStr;
    /**
     * Passed to the adapter so it can tell which of the four center kinds it is rendering; 0 means
     * no valid type was supplied.
     */
    private int mCenterType = 0;
    private int mMainContentLayoutResId = 0;
    /**
     * Inflated in onCreateOptionsMenu; upload and offline-upload share one menu, and download and
     * offline-download share the other.
     */
    private int mMenuResId = 0;


    /**
     * Sends a back key event with no KeyEvent object. If that path throws a NullPointerException,
     * the activity is closed directly instead.
     */
    private View.OnClickListener backEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                onKeyDown(KeyEvent.KEYCODE_BACK, null);
            } catch (NullPointerException e) {
                finish();
            }
        }
    };

    /**
     * Any failure while building the action dialog is logged and ends the activity rather than
     * leaving a broken screen.
     */
    private View.OnClickListener actionMenuEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                showActionMenu();
            } catch (Exception e) {
                DebugLog.log(e);
                finish();
            }
        }
    };

    /**
     * Created on the main thread during construction, so the no-argument Handler delivers to the
     * UI looper. Any thread can send it an empty message to refresh the total label from the
     * adapter and re-evaluate menu item visibility.
     */
    private Handler mUpdateTotalHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mTextViewTotal != null) {
                String strTitle = getString(R.string.str_total_task) + getString(R.string.comma)
                        + mAdapter.getTotalItems();
                mTextViewTotal.setText(strTitle);
            }
            // check if the menu need to enable or not
            if (mActivity != null) {
                ActivityCompat.invalidateOptionsMenu(mActivity);
            }
        }
    };

    /**
     * Given to the adapter so it can ask for a full reload from the database; the message content
     * is ignored.
     */
    private Handler mUpdateListFromDb = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            startQueryTransferStatusList();
        }
    };

    /**
     * Registered with the TransferManager in startUpdateProgress and removed in
     * stopUpdateProgress. Only aggregate status and insertions cause work here; the per-item
     * progress callbacks are left empty.
     */
    private OnTransferStatusListener mTransferStatusListener = new OnTransferStatusListener() {
        @Override
        public void onTransferStatus(TypeCode paramTypeCode, int totalItems, int onGoing, int completed, int failed, float speed) {
            // The counts and speed passed in are ignored; posting to the handler moves the label
            // update onto the UI thread whatever thread reports status.
            mUpdateTotalHandler.sendEmptyMessage(0);
        }

        @Override
        public boolean onItemProgressChanged(TypeCode paramTypeCode, QCL_FileItem qcl_fileItem, String paramErrorReason, int percentage, float speed, long bytesTransferred, long bytesTotal) {
            return false;
        }

        @Override
        public void onItemStatusChanged(TypeCode paramTypeCode, QCL_FileItem qcl_fileItem, int status) {

        }

        @Override
        public void onItemStart(TypeCode paramTypeCode, QCL_FileItem qcl_fileItem) {

        }

        @Override
        public void onItemInserted(TypeCode paramTypeCode) {
            // Insertions for other transfer types are ignored, so a download being queued does not
            // reload an upload center.
            if (paramTypeCode == mTransferType) {
                startQueryTransferStatusList();
            }
        }
    };

    /**
     * Drives the progress dialog around a long item operation: shown on start and hidden on every
     * ending.
     */
    private ItemProcessListenerInterface mProcessListener = new ItemProcessListenerInterface() {

        @Override
        public void onProcessingStarted() {
            TransferStatusCenterActivity.this.showProgressDialog(true, false, true, null);
        }

        @Override
        public void onProcessingFailed(FailedReason reason) {
            TransferStatusCenterActivity.this.showProgressDialog(false, false, true, null);
        }

        @Override
        public void onProcessingComplete() {
            TransferStatusCenterActivity.this.showProgressDialog(false, false, true, null);
        }

        @Override
        public void onProcessingCancelled() {
            // After a cancel, paused tasks of this center's type are started again.
            TransferStatusCenterActivity.this.showProgressDialog(false, false, true, null);
            // make sure to resume all the tasks so that the tasks can get started
            if (mService != null) {
                mService.startAllIncompletedTasks(mTransferType);
            }
        }

    };

    /**
     * Used with setItemsCanFocus(true) so key navigation lands on the row view itself. Focus is
     * taken from the previously focused child, then the newly selected row is made focusable and
     * focused.
     */
    AdapterView.OnItemSelectedListener serverListOnItemSelected = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, final View view, int position, long id) {
            DebugLog.log("serverListOnItemSelected - view tag: " + (view != null ? view.getTag() : null) + " position: " + position);
            if (parent.getFocusedChild() != null) {
                parent.getFocusedChild().setFocusable(false);
            }
            if (view != null) {
                view.setFocusable(true);
                view.requestFocus();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Receives the query thread's result on that worker thread and hops to the UI thread before
     * touching the adapter or views.
     */
    private ITransferStatusGet mTransferStatusGetListener = new ITransferStatusGet() {
        @Override
        public void onCompleted(final Object object, final int[] itemCount) {
            // Returning early drops the result entirely; no UI work is attempted.
            if (mActivity == null) return;
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mAdapter != null) {
                        // The query thread always delivers an ArrayList of QCL_FileItem, which
                        // makes this unchecked cast hold.
                        ArrayList<QCL_FileItem> theList = (ArrayList<QCL_FileItem>) object;
                        mAdapter.setAllViewList(theList, itemCount);
                        mAdapter.notifyDataSetChanged();
                        // After the list is swapped in, the service is asked to push current
                        // progress so rows show live values instead of the stored ones.
                        TransferStatusCenterActivity.this.mService.notifyProgressData(TransferStatusCenterActivity.this.mTransferType);

                        //refresh left total item count
                        int totalItem = 0;
                        // Only entries whose list type is 0 are counted. For example, a list of
                        // five items where three have list type 0 and two do not produces a total
                        // of 3. A null list produces 0.
                        if (theList != null) { //must add null check here
                            for (QCL_FileItem item : theList) {
                                if (item.getListType() == 0) {
                                    totalItem++;
                                }
                            }
                        }
                        // Overwrites the value the update handler may have written from
                        // mAdapter.getTotalItems() with the count computed from this fresh list.
                        String strTitle = getString(R.string.str_total_task) + getString(R.string.comma) + totalItem;
                        mTextViewTotal.setText(strTitle);

                        //to update the menu
                        ActivityCompat.invalidateOptionsMenu(mActivity);

                    }
                }
            });
        }
    };
    private TransferManager.ITransferCenterUICallback mTransferCenterUICallback = new TransferManager.ITransferCenterUICallback() {
        @Override
        public void onPrepare(TypeCode typeCode) {

        }

        @Override
        public void onComplete(TypeCode typeCode) {

        }
    };

    /**
     * The default of 0 falls through the switch without a match, leaving the layout id, menu id
     * and transfer type unset.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Get center type value (before super.onCreate, which lays out the type's layout)
        Intent intent = getIntent();
        if (intent != null) {
            int type = intent.getIntExtra(INTENT_CENTER_TYPE, 0);

            // Takes the server from the "server" parcelable extra only when the inherited
            // SelServer field has not already been set.
            if (SelServer == null) {
                SelServer = intent.getParcelableExtra("server");
            }
            switch (type) {
                case CENTER_TYPE_UPLOAD:
                    mCenterType = CENTER_TYPE_UPLOAD;
                    mTransferType = TypeCode.TYPE_UPLOAD;
                    mActionBarTitleStr = getString(R.string.upload);
                    mMainContentLayoutResId = R.layout.activity_upload_center;
                    mMenuResId = R.menu.activity_upload_center_actions;
                    break;
                case CENTER_TYPE_DOWNLOAD:
                    mCenterType = CENTER_TYPE_DOWNLOAD;
                    mTransferType = TypeCode.TYPE_DOWNLOAD;
                    mActionBarTitleStr = getString(R.string.downloadList);
                    mMainContentLayoutResId = R.layout.activity_download_center;
                    mMenuResId = R.menu.activity_download_center_actions;
                    break;
                case CENTER_TYPE_OFFLINE_UPLOAD:
                    mCenterType = CENTER_TYPE_OFFLINE_UPLOAD;
                    mTransferType = TypeCode.TYPE_SYNC_UPLOAD;
                    mActionBarTitleStr = getString(R.string.offline_upload_status);
                    mMainContentLayoutResId = R.layout.activity_upload_center;
                    mMenuResId = R.menu.activity_upload_center_actions;
                    break;
                case CENTER_TYPE_OFFLINE_DOWNLOAD:
                    mCenterType = CENTER_TYPE_OFFLINE_DOWNLOAD;
                    mTransferType = TypeCode.TYPE_SYNC_DOWNLOAD;
                    mActionBarTitleStr = getString(R.string.offline_download_status);
                    mMainContentLayoutResId = R.layout.activity_download_center;
                    mMenuResId = R.menu.activity_download_center_actions;
                    break;
            }
        }
        // Must come after the switch: the base class asks getIdMainContentLayout for the layout
        // during this call.
        super.onCreate(savedInstanceState);
    }

    /**
     * Runs from the base class once the content layout is in place, so the findViewById lookups
     * below can resolve views from either center layout.
     */
    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        super.initMainFrameControl(savedInstanceState);

        // Both center layouts must define these two ids; the list and total views are used without
        // null checks later.
        mListView = (ListView) findViewById(R.id.listView_commonlist);
        mTextViewTotal = (TextView) findViewById(R.id.textView_Total);

        // May be null if no manager exists yet; onStart handles that case.
        mTransferManager = TransferManager.getInstance();

        // Set up the action bar
        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setTitle(mActionBarTitleStr);
        }
        return true;
    }

    /**
     * Returns 0 when onCreate saw no valid center type, and logs that case.
     */
    @Override
    protected int getIdMainContentLayout() {
        // Check if the main layout resource id is valid and return it
        if (mMainContentLayoutResId == 0) {
            DebugLog.log("Can not find correct mMainContentLayoutResId");
            return 0;
        } else {
            return mMainContentLayoutResId;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Initialize transfer manager
        if (mTransferManager == null) {
            // Needs SelServer, so the server extra read in onCreate must already be present.
            mTransferManager = TransferManager.initialize(mActivity, SelServer);
        }

        // Set transfer center ui callback and get transfer service
        mTransferManager.setTransferCenterUICallback(mTransferCenterUICallback);
        // Obtained fresh each start, after the UI callback is attached, so preparing-state
        // notifications reach this screen.
        mService = mTransferManager.getTransferService();

        // Notify the callback whether tasks are still being prepared
        if (mService.isOnTasksPreparing(mTransferType)) {
            // Both callback methods are currently empty, so this branch only fixes the order of
            // notifications.
            mTransferCenterUICallback.onPrepare(mTransferType);
        } else {
            mTransferCenterUICallback.onComplete(mTransferType);
        }

        // Initialize adapter and set it into list view
        if (mAdapter == null) {
            // Built once and kept across stop/start cycles; it receives both handlers so it can
            // trigger total refreshes and database reloads itself.
            mAdapter = new TransferListItemAdapter(TransferStatusCenterActivity.this, SelServer, mCenterType, mUpdateTotalHandler, mUpdateListFromDb);
            mListView.setOnItemSelectedListener(serverListOnItemSelected);
            mListView.setItemsCanFocus(true);
            mListView.setAdapter(mAdapter);
        }

        // start update progress to adapter, manager and activity
        mAdapter.startUpdateProgress();
        // Registers the status listener and posts an initial total-label refresh.
        startUpdateProgress();
    }

    @Override
    protected void onPause() {
        DebugLog.log("onPause() called");
        DebugLog.log("mService.setDownloadCenterActivityOn(false)");
        super.onPause();
    }

    /**
     * Reloads the list after a rotation or other configuration change handled in place.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DebugLog.log("onConfigurationChanged() called");
        startQueryTransferStatusList();
    }

    /**
     * Each resume starts a fresh database query, so changes made while the screen was hidden
     * appear.
     */
    @Override
    protected void onResume() {
        super.onResume();
        DebugLog.log("onResume() called");
        startQueryTransferStatusList();
    }

    /**
     * Progress updates stop and the UI callback is cleared before super.onDestroy, so the
     * long-lived manager holds no reference to this activity afterwards.
     */
    @Override
    protected void onDestroy() {
        DebugLog.log("onDestroy() called");
        // stop the updating of the progreses of all the progress bars / percentage in the adapter
        if (mAdapter != null) {
            mAdapter.stopUpdateProgress();
        }
        stopUpdateProgress();

        // Assumes onStart ran and set mTransferManager.
        mTransferManager.setTransferCenterUICallback(null);

        super.onDestroy();
    }

    /**
     * mMenuResId is 0 when no valid center type was given.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(mMenuResId, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called again after each invalidateOptionsMenu from the handler or query result, so
     * visibility follows the adapter's current counts. For example, 4 tasks with 1 completed and 3
     * incomplete show every action; 4 tasks all completed hide start, stop and overwrite but keep
     * both remove actions. If the adapter is null, items keep whatever visibility they had.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        for (int i = 0; i < menu.size(); i++) {
            item = menu.getItem(i);
            switch (item.getItemId()) {
                case R.id.action_start_all_incomplete:
                    if (mAdapter != null) {
                        item.setVisible(mAdapter.getInCompletedCount() > 0);
                    }
                    break;
                case R.id.action_stop_all:
                    if (mAdapter != null) {
                        item.setVisible(mAdapter.getInCompletedCount() > 0);
                    }
                    break;
                case R.id.action_remove_all:
                    if (mAdapter != null) {
                        item.setVisible(mAdapter.getTotalItems() > 0);
                    }
                    break;
                case R.id.action_remove_completed:
                    if (mAdapter != null) {
                        item.setVisible(mAdapter.getCompletedCount() > 0);
                    }
                    break;
                case R.id.action_overwrite_all_skipped:
                    if (mAdapter != null) {
                        item.setVisible(mAdapter.getInCompletedCount() > 0);
                    }
                    break;
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each handled action opens a confirmation dialog rather than acting at once; unhandled ids go
     * to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        switch (id) {
            case R.id.action_start_all_incomplete:
                showStartAllConfirmDB();
                return true;
            case R.id.action_stop_all:
                showStopAllConfirmDB();
                return true;
            case R.id.action_remove_all:
                // Passes false for removeItemFromDB; the menu entries and the action dialog do the
                // same.
                showRemoveAllConfirmDB(false);
                return true;
            case R.id.action_remove_completed:
                showRemoveCompleteConfirmDB(false);
                return true;
            case R.id.action_overwrite_all_skipped:
                showOverwriteAllSkippedConfirmDB();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Synchronized so concurrent callers cannot both create a thread. If a query is still running,
     * it is reused with refreshed parameters instead of starting a second one, so several requests
     * during one query give a single result.
     */
    private synchronized void startQueryTransferStatusList() {
        if (mGetTransferStatusThread == null || !mGetTransferStatusThread.isAlive()) {
            mGetTransferStatusThread = new GetTransferStatusThread();
            mGetTransferStatusThread.setName("QueryTransferStatusList");
        }
        mGetTransferStatusThread.setParam(mTransferStatusGetListener, SelServer);
        // A finished thread has been replaced above, so this only starts the newly created one; a
        // running one is left alone.
        if (mGetTransferStatusThread.getState() == Thread.State.NEW) {
            mGetTransferStatusThread.start();
        }
    }

    /**
     * Permission state is read before the request. With storage permission missing, the method
     * returns without a dialog, and the grant callback calls it again so the dialog appears once
     * permission exists.
     */
    protected void showStartAllConfirmDB() {
        boolean hasPermission = DynamicPermissionManager.getInstance().hasStoragePermission(mActivity);
        DynamicPermissionManager.getInstance().checkPermission(mActivity, 200, new QBU_DynamicPermissionCallback() {
            @Override
            public void onPermissionsGranted() {
                // Re-entry happens only when permission was missing at first; if it was already
                // held, the grant callback does nothing and the dialog below is shown directly.
                if (!hasPermission) {
                    showStartAllConfirmDB();
                    SyncFileManager.getInstance(mActivity).prepareFileObserverThread("showStartAllConfirmDB");
                }
            }

            @Override
            public void onPermissionsDenied(ArrayList<Integer> deniedPermissionList) {
                Toast.makeText(mActivity, getResources().getString(R.string.str_collection_no_permission), Toast.LENGTH_LONG).show();
            }
        });

        if (!hasPermission) {
            return;
        }
        // Ends up true only when a network is available, it is not Wi-Fi, and the wifi_only
        // preference equals 1. For example, mobile data with wifi_only=1 gives true; Wi-Fi, or
        // wifi_only=0, gives false. With no network at all it stays false and the normal dialog is
        // shown.
        boolean using3GFlag = false;
        if (QCL_NetworkCheck.isAvailable()) {
            if (QCL_NetworkCheck.getConnectiveType() == QCL_NetworkCheck.CONNECTIVE_TYPE_WIFI) {
                using3GFlag = false;
            } else {
                // The wifi_only value is read on each call, so a change to the setting takes
                // effect the next time this dialog opens.
                SharedPreferences settings_WiFiOnly = getSharedPreferences("qsync_preferences", MODE_PRIVATE);    // View the setting: WiFi Only
                if (settings_WiFiOnly.getInt("wifi_only", 0) == 1)
                    using3GFlag = true;
                else
                    using3GFlag = false;
            }
        }

        if (using3GFlag) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity);
            alertDialog.setTitle(R.string.appName);
            alertDialog.setMessage(R.string.str_dialog_message_use_3G);

            alertDialog.setPositiveButton(R.string.confirm, new android.content.DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // The confirmed mobile-data path uses the Force3G variant so the tasks
                        // start despite the Wi-Fi-only setting.
                        mTransferManager.getTransferService().startAllIncompletedTasksForce3G(mTransferType);
                    } catch (Exception e) {
                        DebugLog.log(e);
                    }
                }
            });
            alertDialog.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alertDialog.show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Set the dialog title
            builder.setTitle(R.string.str_start_all_incomplete).setMessage(R.string.str_are_you_sure_you_want_to_start_all_incomplete_tasks).setPositiveButton(
                    R.string.str_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                if (mService != null) {
                                    // Runs on the UI thread inside the click handler, unlike the
                                    // overwrite and remove actions, which start worker threads.
                                    mService.startAllIncompletedTasks(mTransferType);
                                }
                            } catch (Exception e) {
                                DebugLog.log(e);
                            }
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            // Create the dialog and show it
            builder.show();
        }

    }

    /**
     * Shows the mobile-data confirmation directly and starts the forced tasks on a new thread,
     * with no permission or network check first.
     */
    @Deprecated
    protected void showStartAllForce3GConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Set the dialog title
        builder.setTitle(R.string.str_start_all_incomplete).setMessage(R.string.str_dialog_message_use_3G).setPositiveButton(R.string.str_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            // The service call runs on a separate thread so the dialog click
                            // returns at once.
                            Thread thread = new Thread(new Runnable() {
                                public void run() {
                                    if (mService != null) {
                                        mService.startAllIncompletedTasksForce3G(mTransferType);
                                    }
                                }
                            });
                            thread.start();
                        } catch (Exception e) {
                            DebugLog.log(e);
                        }
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        // Create the dialog and show it
        builder.show();
    }

    /**
     * Has no permission or network check, unlike start-all and stop-all; the service call runs on
     * a separate thread.
     */
    protected void showOverwriteAllSkippedConfirmDB() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Set the dialog title
        builder.setTitle(R.string.str_overwrite_all_skipped).setMessage(R.string.str_are_you_sure_you_want_to_overwrite_all_skipped_tasks).setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    Thread thread = new Thread(new Runnable() {
                        public void run() {
                            if (mService != null) {
                                mService.startAllOverwriteSkippedTasks(mTransferType);
                            }
                        }
                    });
                    thread.start();
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        // Create the dialog and show it
        builder.show();
    }

    /**
     * Uses the same permission gate as showStartAllConfirmDB: it returns early while permission is
     * missing, and the grant callback re-enters to show the dialog.
     */
    protected void showStopAllConfirmDB() {
        boolean hasPermission = DynamicPermissionManager.getInstance().hasStoragePermission(mActivity);
        DynamicPermissionManager.getInstance().checkPermission(mActivity, 200, new QBU_DynamicPermissionCallback() {
            @Override
            public void onPermissionsGranted() {
                if (!hasPermission) {
                    showStopAllConfirmDB();
                    SyncFileManager.getInstance(mActivity).prepareFileObserverThread("showStopAllConfirmDB");
                }
            }

            @Override
            public void onPermissionsDenied(ArrayList<Integer> deniedPermissionList) {
                Toast.makeText(mActivity, getResources().getString(R.string.str_collection_no_permission), Toast.LENGTH_LONG).show();
            }
        });

        if (!hasPermission) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Set the dialog title
        builder.setTitle(R.string.str_stop_all).setMessage(R.string.str_are_you_sure_you_want_to_stop_all_incomplete_tasks).setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    if (mService != null) {
                        // Stops every task of this center's type; the second argument is passed as
                        // null.
                        mService.stopAllTasks(mTransferType, null);
                    }
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        // Create the dialog and show it
        builder.show();
    }

    /**
     * The service removes the tasks first; then the adapter clears its stored rows with false,
     * which selects all rows rather than completed ones only.
     */
    protected void showRemoveAllConfirmDB(final boolean removeItemFromDB) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Set the dialog title
        builder.setTitle(R.string.str_remove_all).setMessage(R.string.str_are_you_sure_you_want_to_remove_all_tasks).setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    // Runs off the UI thread, so list and total refreshes depend on the listener
                    // and handler callbacks rather than on this click.
                    Thread thread = new Thread(new Runnable() {
                        public void run() {
                            if (mService != null) {
                                mService.removeAllTasks(mTransferType, removeItemFromDB);
                            }
                            if (mAdapter != null) {
                                mAdapter.removeAllListItemFromTransferStatusDB(false);
                            }
                        }
                    });
                    thread.start();
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        // Create the dialog and show it
        builder.show();
    }

    /**
     * Mirrors the remove-all flow but passes true to the adapter, limiting its database cleanup to
     * completed rows.
     */
    protected void showRemoveCompleteConfirmDB(final boolean removeItemFromDB) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Set the dialog title
        builder.setTitle(R.string.str_remove_completed).setMessage(R.string.str_are_you_sure_you_want_to_remove_all_completed_tasks).setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    Thread thread = new Thread(new Runnable() {
                        public void run() {
                            if (mService != null) {
                                mService.removeAllCompletedTasks(mTransferType, removeItemFromDB);
                            }
                            //to sync up the db
                            if (mAdapter != null) {
                                mAdapter.removeAllListItemFromTransferStatusDB(true);
                            }
                        }
                    });
                    thread.start();
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        // Create the dialog and show it
        builder.show();
    }

    private void showActionMenu() {
        // Posted to the UI thread so the dialog can be built safely even when this is reached from
        // another thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //Alert Dialog List
                CharSequence actions[] = new CharSequence[]
                        {getResources().getString(R.string.str_start_all_incomplete),
                                getResources().getString(R.string.str_overwrite_all_skipped),
                                getResources().getString(R.string.str_stop_all),
                                getResources().getString(R.string.str_remove_all),
                                getResources().getString(R.string.str_remove_completed)};

                AlertDialog.Builder builder = new AlertDialog.Builder(TransferStatusCenterActivity.this);
                builder.setItems(actions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        dialog.dismiss();
                        // The case indexes must match the order of the actions array above;
                        // reordering one without the other runs the wrong operation.
                        switch (which) {
                            case 0:
                                showStartAllConfirmDB();
                                break;
                            case 1:
                                showOverwriteAllSkippedConfirmDB();
                                break;
                            case 2:
                                showStopAllConfirmDB();
                                break;
                            case 3:
                                showRemoveAllConfirmDB(false);
                                break;
                            case 4:
                                showRemoveCompleteConfirmDB(false);
                                break;
                        }
                    }
                });
                builder.create().show();
            }
        });

    }

    /**
     * Passing true registers the listener; the empty message then fills the total label at once
     * instead of waiting for the first status report.
     */
    public void startUpdateProgress() {
        if (mTransferManager != null) {
            mTransferManager.setOnTransferStatusListener(mTransferStatusListener, true);
        }
        mUpdateTotalHandler.sendEmptyMessage(0);
    }

    /**
     * Passing false removes the same listener instance that startUpdateProgress registered.
     */
    public void stopUpdateProgress() {
        if (mTransferManager != null) {
            mTransferManager.setOnTransferStatusListener(mTransferStatusListener, false);
        }
    }

    @Override
    protected boolean processBackPressed() {
        return false;
    }

    /**
     * The query thread fills itemCount and hands over the list as a plain Object, which the
     * receiver casts back.
     */
    interface ITransferStatusGet {
        void onCompleted(Object object, int[] itemCount);
    }

    /**
     * An inner class, so run reads the activity's current mTransferType rather than a copy taken
     * when the thread was created.
     */
    private class GetTransferStatusThread extends Thread {
        ITransferStatusGet mListener = null;
        QCL_Server mServer = null;
        /**
         * Cooperative cancel flag passed into the database query; interrupt sets it, and the query
         * and run both check it.
         */
        SyncUtils.BreakFlag mCancel = new SyncUtils.BreakFlag();

        public GetTransferStatusThread() {
        }

        /**
         * May be called while the thread is running; run reads mListener only at the end, so the
         * latest listener receives the result.
         */
        public void setParam(ITransferStatusGet listener, QCL_Server server) {
            mListener = listener;
            mServer = server;
        }

        /**
         * The query is given null as its first argument, so the mServer value set through setParam
         * is not used here.
         */
        public void run() {
            super.run();
            int[] itemCount = new int[2];
            // itemCount has room for two counts, which the query fills in before the array goes to
            // the adapter.
            ArrayList<QCL_FileItem> list = TransferManager.getInstance().getDBTransferStatusList(null, mTransferType, itemCount, mCancel);
            // A cancelled query delivers nothing, so the UI keeps its previous list.
            if (mCancel.isBreakFlag()) {
                return;
            }
            // Refreshes the live transferring state before the stored list is delivered.
            TransferManager.getInstance().updateTransferringStatusNow(mTransferType);
            mListener.onCompleted(list, itemCount);
        }

        /**
         * Besides the normal thread interrupt, it raises the break flag so a query in progress can
         * stop early.
         */
        @Override
        public void interrupt() {
            super.interrupt();
            mCancel.setBreakFlag(true);
        }

        /**
         * The flag is cleared after the thread has started, so a reused flag does not make the new
         * query stop at once.
         */
        @Override
        public synchronized void start() {
            super.start();
            mCancel.setBreakFlag(false);
        }
    }

}
