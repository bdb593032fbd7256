/*
 * Shows the sync-download transfer tasks for the server held in SelServer as a list, with bulk
 * actions to start, overwrite, stop or remove tasks. GetTransferStatusThread reads the task list
 * from the database on a worker thread and passes it to mTransferStatusGetListener. That listener
 * moves to the UI thread, refills the adapter and updates the total label. onResume registers
 * mTransferStatusListener with the TransferManager and onPause removes it; sync-download status
 * events post to mUpdateTotalHandler, which rebuilds the options menu so its items show only while
 * tasks exist. Each bulk action, chosen from the menu or from the action dialog, asks for
 * confirmation and then calls TransferService on a new thread.
 */
package com.zendavel.qsync.transferstatus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import androidx.core.app.ActivityCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zendavel.qsync.R;
import com.zendavel.qsync.common.CommonActionBarActivity;
import com.zendavel.qsync.common.SystemConfig;
import com.zendavel.qsync.common.util.AlertDialogProcess;
import com.zendavel.qsync.common.util.FailedReason;
import com.zendavel.qsync.common.util.ItemProcessListenerInterface;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

/**
 * Screen setup is split between the base class hooks: getIdMainContentLayout supplies the layout,
 * initMainFrameControl looks up views, and onStart builds the adapter once.
 */
@Deprecated
public class OfflineDownloadCenterActivity extends CommonActionBarActivity {
    /**
     * Taken from TransferManager.getInstance() in initMainFrameControl; onStart calls initialize
     * with SelServer only if that returned null.
     */
    private TransferManager mTransferManager = null;
    /**
     * Fetched again on every onStart; each background action and the cancel path check it for null
     * before calling it.
     */
    private TransferService mService = null;
    private ListView mListView = null;
    private TransferListItemAdapter mAdapter = null;
    private TextView mTextViewTotal = null;
    /**
     * Lets the anonymous listeners and threads pass the activity as the Context or Activity
     * argument.
     */
    private Activity mActivity = this;
    /**
     * onCompleted is called on the GetTransferStatusThread worker thread, so the adapter and label
     * work is posted with runOnUiThread.
     */
    private ITransferStatusGet mTransferStatusGetListener = new ITransferStatusGet() {
        @Override
        public void onCompleted(final Object object) {
            if (mActivity != null) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mAdapter != null) {
                            // The object is the list from getDBTransferStatusList; if it is null,
                            // the adapter still receives it and the count stays 0.
                            ArrayList<QCL_FileItem> resultList = (ArrayList<QCL_FileItem>) object;
                            mAdapter.setAllViewList(resultList, null);
                            mAdapter.notifyDataSetChanged();
                            // Only rows whose list type is 0 are counted; for items typed 0, 0 and
                            // 1 the label shows 2 although the adapter holds three rows.
                            int count = 0;
                            if (resultList != null) {
                                for (QCL_FileItem item : resultList) {
                                    if (item.getListType() == 0) {
                                        count++;
                                    }
                                }
                            }
                            // Label text is the total-task string, then the comma string, then the
                            // count, for example the total-task text, the comma and "2".
                            String totalInfo = getString(R.string.str_total_task) + getString(R.string.comma) + count;
                            mTextViewTotal.setText(totalInfo);
                        }
                    }
                });
            }
        }
    };

    /**
     * Back is sent through onKeyDown with a null event; if that throws NullPointerException the
     * activity is finished directly instead.
     */
    private View.OnClickListener backEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
            } catch (NullPointerException ne) {
                finish();
            }
        }
    };

    /**
     * Any exception while building the action dialog is logged and the activity is closed.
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
     * Created with the no-argument Handler constructor, so messages run on the looper of the
     * thread that built the activity; status callbacks from any thread end up rebuilding the
     * options menu there. The message content is ignored.
     */
    private Handler mUpdateTotalHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ActivityCompat.invalidateOptionsMenu(mActivity);
        }
    };

    /**
     * The adapter sends here after it removes a row, so the list is read again from the database.
     */
    private Handler mUpdateListFromDb = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each message starts a fresh database read for SelServer, whose result reaches the
            // adapter through mTransferStatusGetListener.
            new GetTransferStatusThread(mTransferStatusGetListener, SelServer).start();
        }
    };

    private boolean mStopUpdateProgress = false;
    /**
     * Registered by startUpdateProgress and removed by stopUpdateProgress, so these callbacks only
     * arrive between onResume and onPause.
     */
    private OnTransferStatusListener mTransferStatusListener = new OnTransferStatusListener() {
        @Override
        public void onTransferStatus(TransferStatusDefineValue.TypeCode type, int totalCount,
                int completeCount, int failedCount, int skippedCount, float transferSpeed) {
            switch (type) {
                // Only sync-download totals trigger a menu rebuild; events for other type codes
                // are dropped by the switch.
                case TYPE_SYNC_DOWNLOAD:
                    mUpdateTotalHandler.sendEmptyMessage(0);
                    break;
            }
        }

        @Override
        public boolean onItemProgressChanged(TransferStatusDefineValue.TypeCode type, QCL_FileItem fileItem,
                String serverName, int progress, float transferSpeed, long transferredSize, long totalSize) {
            return false;
        }

        @Override
        public void onItemStart(TransferStatusDefineValue.TypeCode type, QCL_FileItem fileItem) {
        }

        @Override
        public void onItemInserted(TransferStatusDefineValue.TypeCode type) {
            // A newly inserted sync-download item triggers a full reload from the database rather
            // than an in-place insert into the adapter.
            if (type == TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD) {
                GetTransferStatusThread thread = new GetTransferStatusThread(mTransferStatusGetListener, SelServer);
                thread.start();
            }
        }

        @Override
        public void onItemStatusChanged(TransferStatusDefineValue.TypeCode type, QCL_FileItem fileItem, int status) {
        }
    };

    /**
     * Progress-dialog feedback for changeAllIncompletedTaskDownloadPath, passed to it from
     * showStartAllConfirmDB.
     */
    private ItemProcessListenerInterface mProcessListener = new ItemProcessListenerInterface() {

        @Override
        public void onProcessingStarted() {
            showProgressDialog(true, false, true, null);
        }

        @Override
        public void onProcessingFailed(FailedReason failedReason) {
            showProgressDialog(false, false, true, null);
        }

        @Override
        public void onProcessingComplete() {
            showProgressDialog(false, false, true, null);
        }

        @Override
        public void onProcessingCancelled() {
            // On cancel the progress dialog is hidden, then all incomplete sync downloads are
            // started on the UI thread without their download paths being changed.
            showProgressDialog(false, false, true, null);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mService != null) {
                        mService.startAllIncompletedTasks(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD);
                    }
                }
            });
        }
    };

    /**
     * Moves focus with the selection: the previously focused child is made unfocusable and the
     * selected row focusable and focused; this works with setItemsCanFocus(true) set in onStart.
     */
    AdapterView.OnItemSelectedListener serverListOnItemSelected = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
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
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Views are looked up only after the base call; the action bar gets up navigation and the
     * title only if the base class provided one.
     */
    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        DebugLog.log("onCreate() called");
        super.initMainFrameControl(savedInstanceState);
        mListView = (ListView) findViewById(R.id.listView_commonlist);
        mTextViewTotal = (TextView) findViewById(R.id.textView_Total);
        mTransferManager = TransferManager.getInstance();
        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setTitle(R.string.offline_download_status);
        }
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (null == mTransferManager) {
            mTransferManager = TransferManager.initialize(mActivity, SelServer);
        }
        mService = mTransferManager.getTransferService();
        // The adapter is built once per activity instance and gets both handlers, so it can
        // rebuild the menu and ask for a database reload after removing a row.
        if (null == mAdapter) {
            mAdapter = new TransferListItemAdapter(mActivity, SelServer, TransferListItemAdapter.MODE_SYNC_DOWNLOAD, mUpdateTotalHandler, mUpdateListFromDb);
            mListView.setOnItemSelectedListener(serverListOnItemSelected);
            mListView.setItemsCanFocus(true);
            mListView.setAdapter(mAdapter);
            mListView.setFastScrollEnabled(true);
        }
    }

    @Override
    protected void onPause() {
        // Adapter updates and status listening are both stopped before the base onPause runs.
        DebugLog.log("onPause() called");
        DebugLog.log("mService.setDownloadCenterActivityOn(false)");
        if (mAdapter != null) {
            mAdapter.stopUpdateProgress();
        }
        stopUpdateProgress();
        super.onPause();
    }

    @Override
    protected void onResume() {
        DebugLog.log("onResume() called");
        // Every resume reloads the list from the database, so changes made while paused show up.
        GetTransferStatusThread thread = new GetTransferStatusThread(mTransferStatusGetListener, SelServer);
        thread.start();
        if (mService != null && mListView != null && mAdapter != null) {
            // The adapter drops every list load while stopped, so its updates run again on every
            // resume; onPause stops them.
            mAdapter.startUpdateProgress();
        }
        // Registers the status listener and posts one message at once, so the menu reflects the
        // current total without waiting for a transfer event.
        startUpdateProgress();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        DebugLog.log("onDestroy() called");
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_download_center_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The count arrives as a string; this call assumes mTransferManager was set in
        // initMainFrameControl or onStart.
        String count = mTransferManager.getTransferTotalCount(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD);
        boolean visible = false;
        // A null or "0" count hides every item; any other value, such as "3", shows all of them.
        if (count == null || "0".equals(count)) {
            visible = false;
        } else {
            visible = true;
        }
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            menuItem.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            case R.id.action_start_all_incomplete:
                // Only on an available mobile connection with the wifi_only preference set to 1 is
                // the force-3G dialog shown; a missing preference reads as 0 and leads to the
                // normal start dialog.
                if (QCL_NetworkCheck.networkIsAvailable(mActivity) && (QCL_NetworkCheck.getConnectiveType() == QCL_NetworkCheck.CONNECTIVE_TYPE_MOBILE)) {
                    int isWifiOnly = 0;
                    SharedPreferences prefs = getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
                    isWifiOnly = prefs.getInt("wifi_only", 0);
                    if (isWifiOnly == 1) {
                        showStartAllForce3GConfirm();
                    } else {
                        showStartAllConfirmDB();
                    }
                } else {
                    showStartAllConfirmDB();
                }
                ret = true;
                break;
            case R.id.action_stop_all:
                showStopAllConfirmDB();
                ret = true;
                break;
            case R.id.action_remove_all:
                // Both remove actions pass false for removeItemFromDB.
                showRemoveAllConfirmDB(false);
                ret = true;
                break;
            case R.id.action_remove_completed:
                showRemoveCompleteConfirmDB(false);
                ret = true;
                break;
            case R.id.action_overwrite_all_skipped:
                showOverwriteAllSkippedConfirmDB();
                ret = true;
                break;
            default:
                // Items this menu does not own, such as the home button, go to the base class.
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    @Override
    protected int getIdMainContentLayout() {
        return R.layout.activity_download_center;
    }

    @Override
    protected boolean processBackPressed() {
        return false;
    }

    /**
     * On OK the work runs on a new thread: if any incomplete item's folder differs from the
     * configured download path, AlertDialogProcess moves tasks to that path and reports through
     * mProcessListener; otherwise all incomplete sync downloads start as they are.
     */
    protected void showStartAllConfirmDB() {
        AlertDialog.Builder startalldialog = new AlertDialog.Builder(this);
        startalldialog.setTitle(R.string.str_start_all_incomplete);
        startalldialog.setMessage(R.string.str_are_you_sure_you_want_to_start_all_incomplete_tasks);
        startalldialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int sumthin) {
                try {
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (mService != null) {
                                // The folder comparison runs on the worker thread, since it walks
                                // the service's whole sync-download list.
                                if (isDownloadFolderPathChanged()) {
                                    AlertDialogProcess.changeAllIncompletedTaskDownloadPath(
                                            mActivity,
                                            SystemConfig.getDownloadPath(mActivity),
                                            SelServer,
                                            mService,
                                            mProcessListener,
                                            true);
                                } else {
                                    mService.startAllIncompletedTasks(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD);
                                }
                            }
                        }
                    });
                    thread.start();

                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
        });
        startalldialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                return;
            }
        });
        startalldialog.show();
    }

    /**
     * Returns true at the first item whose destination folder differs from
     * SystemConfig.getDownloadPath. For "/sdcard/Download/a.txt", split gives "", "sdcard",
     * "Download", "a.txt"; joining all but the last with "/" gives "/sdcard/Download/". That
     * string is compared exactly, trailing slash included. Items without a "/" give "" and are
     * skipped, as are null items.
     */
    private boolean isDownloadFolderPathChanged() {
        boolean isChanged = false;
        if (mService != null) {
            ArrayList<QCL_FileItem> downloadList = mService.getTransferProcessList(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD);
            String downloadFolderPath = SystemConfig.getDownloadPath(this);
            for (QCL_FileItem fileItem : downloadList) {
                if (fileItem != null) {
                    String[] path = fileItem.getDownloadDestPath().split("/");
                    String fileItemDownloadPathFolder = "";
                    for (int i = 0; i < path.length - 1; i++) {
                        fileItemDownloadPathFolder += path[i] + "/";
                    }
                    fileItemDownloadPathFolder = fileItemDownloadPathFolder.trim();
                    if (!fileItemDownloadPathFolder.equals("")) {
                        if (!downloadFolderPath.equals(fileItemDownloadPathFolder)) {
                            isChanged = true;
                            break;
                        }
                    }
                }
            }
        }
        return isChanged;
    }

    /**
     * On OK, calls startAllIncompletedTasksForce3G on a new thread; unlike the normal start path,
     * no download-folder check is made here.
     */
    protected void showStartAllForce3GConfirm() {
        AlertDialog.Builder startalldialog = new AlertDialog.Builder(this);
        startalldialog.setTitle(R.string.str_start_all_incomplete);
        startalldialog.setMessage(R.string.str_dialog_message_use_3G);
        startalldialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int sumthin) {
                try {
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (mService != null) {
                                mService.startAllIncompletedTasksForce3G(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD);
                            }
                        }
                    });
                    thread.start();
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
        });
        startalldialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                return;
            }
        });
        startalldialog.show();
    }

    /**
     * On OK, the service retries every skipped sync-download task with overwrite, on a new thread;
     * nothing runs on Cancel.
     */
    protected void showOverwriteAllSkippedConfirmDB() {
        AlertDialog.Builder overwriteAlldialog = new AlertDialog.Builder(this);
        overwriteAlldialog.setTitle(R.string.str_overwrite_all_skipped);
        overwriteAlldialog.setMessage(R.string.str_are_you_sure_you_want_to_overwrite_all_skipped_tasks);
        overwriteAlldialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int sumthin) {
                try {
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (mService != null) {
                                mService.startAllOverwriteSkippedTasks(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD);
                            }
                        }
                    });
                    thread.start();
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
        });
        overwriteAlldialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                return;
            }
        });
        overwriteAlldialog.show();
    }

    /**
     * On OK, all sync-download tasks are stopped on a new thread, passing null as the second
     * argument to stopAllTasks.
     */
    protected void showStopAllConfirmDB() {
        AlertDialog.Builder StopAlldialog = new AlertDialog.Builder(this);
        StopAlldialog.setTitle(R.string.str_stop_all);
        StopAlldialog.setMessage(R.string.str_are_you_sure_you_want_to_stop_all_incomplete_tasks);
        StopAlldialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int sumthin) {
                try {
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (mService != null) {
                                mService.stopAllTasks(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD, null);
                            }
                        }
                    });
                    thread.start();
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
        });
        StopAlldialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int sumthin) { /* Cancel. */
            }
        });
        StopAlldialog.show();
    }

    /**
     * removeItemFromDB is handed through unchanged to removeAllTasks; the work runs on a new
     * thread after OK.
     */
    protected void showRemoveAllConfirmDB(final boolean removeItemFromDB) {
        AlertDialog.Builder RemoveAlldialog = new AlertDialog.Builder(this);
        RemoveAlldialog.setTitle(R.string.str_remove_all);
        RemoveAlldialog.setMessage(R.string.str_are_you_sure_you_want_to_remove_all_tasks);
        RemoveAlldialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int sumthin) {
                try {
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (mService != null) {
                                mService.removeAllTasks(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD, removeItemFromDB);
                            }
                        }
                    });
                    thread.start();
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
        });
        RemoveAlldialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int sumthin) { /* Cancel. */
            }
        });
        RemoveAlldialog.show();
    }

    /**
     * Same flow as showRemoveAllConfirmDB, but only completed sync-download tasks are removed.
     */
    protected void showRemoveCompleteConfirmDB(final boolean removeItemFromDB) {
        AlertDialog.Builder RemoveCompletedialog = new AlertDialog.Builder(this);
        RemoveCompletedialog.setTitle(R.string.str_remove_completed);
        RemoveCompletedialog.setMessage(R.string.str_are_you_sure_you_want_to_remove_all_completed_tasks);

        RemoveCompletedialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int sumthin) {
                try {
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (mService != null) {
                                mService.removeAllCompletedTasks(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD, removeItemFromDB);
                            }
                        }
                    });
                    thread.start();
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
        });
        RemoveCompletedialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int sumthin) { /* Cancel. */
            }
        });
        RemoveCompletedialog.show();
    }

    /**
     * The dialog is built only when called on the main thread; from any other thread the call does
     * nothing.
     */
    private void showActionMenu() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            final CharSequence[] choices = {
                    getResources().getString(R.string.str_start_all_incomplete),
                    getResources().getString(R.string.str_overwrite_all_skipped),
                    getResources().getString(R.string.str_stop_all),
                    getResources().getString(R.string.str_remove_all),
                    getResources().getString(R.string.str_remove_completed)
            };
            AlertDialog.Builder choiceDialog = new AlertDialog.Builder(this);

            choiceDialog.setItems(choices, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int check) {
                    dialogInterface.dismiss();
                    // The index follows the order of the choices array; choice 0 repeats the same
                    // network and wifi_only check used in onOptionsItemSelected.
                    switch (check) {
                        case 0:
                            if (QCL_NetworkCheck.networkIsAvailable(mActivity) && (QCL_NetworkCheck.getConnectiveType() == QCL_NetworkCheck.CONNECTIVE_TYPE_MOBILE)) {
                                int isWifiOnly = 0;
                                SharedPreferences prefs = getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
                                isWifiOnly = prefs.getInt("wifi_only", 0);
                                if (isWifiOnly == 1) {
                                    showStartAllForce3GConfirm();
                                } else {
                                    showStartAllConfirmDB();
                                }
                            } else {
                                showStartAllConfirmDB();
                            }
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
                        default:
                            break;
                    }
                }
            });

            AlertDialog alertDlg = choiceDialog.create();
            alertDlg.show();
        }
    }

    /**
     * Public so the adapter side or callers can resume listening; the empty message forces an
     * immediate menu rebuild.
     */
    public void startUpdateProgress() {
        if (mTransferManager != null) {
            mTransferManager.setOnTransferStatusListener(mTransferStatusListener, true);
        }
        mUpdateTotalHandler.sendEmptyMessage(0);
    }

    /**
     * Unregisters only the activity's status listener; the adapter is stopped separately in
     * onPause.
     */
    public void stopUpdateProgress() {
        if (mTransferManager != null) {
            mTransferManager.setOnTransferStatusListener(mTransferStatusListener, false);
        }
    }

    /**
     * Carries the database result from the worker thread back to the activity as an untyped
     * object.
     */
    interface ITransferStatusGet {
        void onCompleted(Object object);
    }

    /**
     * Each instance does one database read of sync-download tasks for the given server and calls
     * the listener on its own thread.
     */
    private class GetTransferStatusThread extends Thread {
        ITransferStatusGet mListener = null;
        QCL_Server mServer = null;

        public GetTransferStatusThread(ITransferStatusGet listener, QCL_Server server) {
            mListener = listener;
            mServer = server;
        }

        @Override
        public void run() {
            super.run();
            // Reads through TransferManager.getInstance() rather than mTransferManager, passing
            // null for both trailing arguments.
            ArrayList<QCL_FileItem> resultList = TransferManager.getInstance().getDBTransferStatusList(
                    mServer, TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD, null, null);
            mListener.onCompleted(resultList);
        }

        @Override
        public void interrupt() {
            super.interrupt();
        }
    }
}
