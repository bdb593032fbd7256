/*
 * Shows the auto-upload task list with a running total and offers bulk actions on the tasks. The
 * activity binds to QsyncService in initMainFrameControl and unbinds in onDestroy. onResume and
 * onPause attach and detach both the upload listener and the adapter's progress updates. Upload
 * events reach a Handler, which rewrites the total text and invalidates the options menu, and
 * onPrepareOptionsMenu hides every action while the total is "0". Bulk actions from the options
 * menu and from showActionMenu go through the same confirmation dialogs, which run static
 * QsyncService calls on a new background thread.
 */
package com.zendavel.qsync.transferstatus;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.zendavel.qsync.R;
import com.zendavel.qsync.common.CommonActionBarActivity;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.common.uicomponent.QsyncTransferListItemAdapter;
import com.zendavel.qsync.qsync.OnAutoPhotoUploadListener;
import com.zendavel.qsync.qsync.QsyncService;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;

public class QsyncStatusActivity extends CommonActionBarActivity {


    private ListView mListView = null;
    private QsyncTransferListItemAdapter mAdapter = null;
    /**
     * Set only by onServiceConnected and cleared on disconnect. Every use checks it for null,
     * because binding is asynchronous.
     */
    private QsyncService mQsyncService = null;
    private TextView mTextViewTotal = null;
    private ServiceConnection mQsyncServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // Throws ClassCastException if the bound binder is not a QsyncService.MyBinder.
            mQsyncService = ((QsyncService.MyBinder) service).getService();
            if (mQsyncService != null) {
                // onResume makes the same call only when the service is already bound, so this
                // call covers a connection that arrives after onResume.
                mQsyncService.showNotification(false);
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mQsyncService = null;
        }
    };
    /**
     * Built without a Looper argument, so handleMessage runs on the thread that created the
     * activity. That lets the upload callback post here instead of touching views directly. The
     * message contents are ignored, and each message just re-reads the current total.
     */
    private Handler mUpdateTotalHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (mTextViewTotal != null) {
                // Joins the label, the separator string and the count. For example, a count of "3"
                // shows the total-task text, then the comma text, then 3.
                String total = getString(R.string.str_total_task) + getString(R.string.comma) + CommonResource.getAutoPhotoUploadTotalCount();
                mTextViewTotal.setText(total);
            }
            // Makes onPrepareOptionsMenu run again, so action visibility follows the new total.
            ActivityCompat.invalidateOptionsMenu(QsyncStatusActivity.this);
        }
    };
    private boolean mStopUpdateProgress = false;
    private OnAutoPhotoUploadListener mOnAutoPhotoUploadListener = new OnAutoPhotoUploadListener() {
        @Override
        public void onAutoPhotoUpload(int status, int addnumber, int completenumber) {
            // status, addnumber and completenumber are not used. The handler reads the count from
            // CommonResource itself.
            mUpdateTotalHandler.sendEmptyMessage(0);

        }

    };
    private View.OnClickListener backEvent = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                // Passes a null KeyEvent to onKeyDown. If that path throws NullPointerException,
                // the activity simply finishes.
                QsyncStatusActivity.this.onKeyDown(KeyEvent.KEYCODE_BACK, null);
            } catch (NullPointerException ex) {
                QsyncStatusActivity.this.finish();
            }
        }
    };
    private View.OnClickListener actionMenuEvent = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                showActionMenu();
            } catch (Exception e) {
                DebugLog.log(e);
                QsyncStatusActivity.this.finish();
            }
        }
    };
    AdapterView.OnItemSelectedListener serverListOnItemSelected = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent,
                                   View view, int position, long id) {
            // The previously focused row is made non-focusable first, so only the newly selected
            // view can take focus.
            if (parent.getFocusedChild() != null)
                parent.getFocusedChild().setFocusable(false);
            if (view != null) {
                view.setFocusable(true);
                view.requestFocus();

            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    };

    private boolean doBindService() {
        Intent start_Intent = new Intent(this, QsyncService.class);

        // BIND_AUTO_CREATE starts the service if it is not running. The returned flag only says
        // whether the bind request succeeded, and the service object arrives later in
        // onServiceConnected. The application context must also be used to unbind.
        return getApplicationContext().bindService(start_Intent, mQsyncServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void doUnbindService() {

        // The connection is nulled after unbinding so a second call skips unbindService, which
        // throws IllegalArgumentException for a connection that is no longer registered.
        if (mQsyncServiceConnection != null) {
            getApplicationContext().unbindService(mQsyncServiceConnection);
            mQsyncServiceConnection = null;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        super.initMainFrameControl(savedInstanceState);
        mListView = (ListView) findViewById(R.id.listView_commonlist);
        if (mListView != null) {
            mListView.setFastScrollEnabled(true);
        }
        mTextViewTotal = (TextView) findViewById(R.id.textView_Total);

        boolean bindSuccess = doBindService();
        DebugLog.log("bindSuccess: " + bindSuccess);
        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setTitle(R.string.str_auto_upload_status);
        }
        return true;
    }

    @Override
    protected int getIdMainContentLayout() {
        return R.layout.hd_layout_qsync_status;
    }

    @Override
    protected boolean processBackPressed() {
        return false;
    }

    protected void onDestroy() {
        // Releases the binding made in initMainFrameControl.
        doUnbindService();
        super.onDestroy();
    }

    protected void onPause() {
        // Detaches the upload listener and stops the adapter's progress updates, so nothing
        // updates this screen while it is paused. onResume restores both.
        stopUpdateProgress();
        if (mAdapter != null) {
            mAdapter.stopUpdateProgress();
        }
        super.onPause();
    }

    protected void onResume() {
        super.onResume();

        if (mListView != null) {
            // A new adapter is built on every resume from the service's current upload list, so
            // changes made while the screen was paused show up.
            mAdapter = new QsyncTransferListItemAdapter(this, QsyncService.getUploadList(), 1);
            if (mAdapter != null) {
                mAdapter.startUpdateProgress();
                mListView.setAdapter(mAdapter);
                mListView.setOnItemSelectedListener(serverListOnItemSelected);
                mListView.setItemsCanFocus(true);
            }
        }
        // Must come after the adapter setup; it registers the listener and posts one refresh
        // straight away.
        startUpdateProgress();
        // On the first resume the connection has usually not arrived yet, so this is skipped and
        // onServiceConnected makes the call instead.
        if (mQsyncService != null) {
            mQsyncService.showNotification(false);
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_qsync_status_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Every action is shown only when the total is non-null and not "0". For example, "5"
        // shows them all, while "0" or null hides them all.
        String total = CommonResource.getAutoPhotoUploadTotalCount();
        boolean vis = total != null && !"0".equals(total);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            item.setVisible(vis);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_start_all_incomplete:
                // Shows the mobile-data confirmation only when a network is available, the
                // connection type is mobile, and wifi_only equals 1. No network, another
                // connection type, or wifi_only 0 (the default when the key is unset) leads to the
                // normal confirmation. For example, mobile with wifi_only 1 opens
                // showStartAllForce3GConfirm.
                if (QCL_NetworkCheck.networkIsAvailable(QsyncStatusActivity.this)) {
                    if (QCL_NetworkCheck.getConnectiveType() == QCL_NetworkCheck.CONNECTIVE_TYPE_MOBILE) {
                        // Uses the same preferences file and key as the action-list path in
                        // showActionMenu, so the two checks must change together.
                        SharedPreferences preferences = getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
                        int wifiMode = preferences.getInt("wifi_only", 0);
                        if (wifiMode == 1) {
                            showStartAllForce3GConfirm();
                        } else {
                            showStartAllConfirmDB();
                        }
                    } else {
                        showStartAllConfirmDB();
                    }
                } else {
                    showStartAllConfirmDB();
                }
                return true;
            case R.id.action_overwrite_all_skipped:
                showOverwriteAllSkippedConfirmDB();
                return true;
            case R.id.action_stop_all:
                showStopAllConfirmDB();
                return true;
            case R.id.action_remove_all:
                showRemoveAllConfirmDB();
                return true;
            case R.id.action_remove_completed:
                showRemoveCompleteConfirmDB();
                return true;
            case R.id.action_scan_and_upload_new_photo_now:
                showRescanConfirmDB();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void startUpdateProgress() {
        // true registers the listener and stopUpdateProgress passes false to remove it. The empty
        // message refreshes the total and menu without waiting for an upload event.
        CommonResource.setOnAutoPhotoUploadListener(mOnAutoPhotoUploadListener, true);
        mUpdateTotalHandler.sendEmptyMessage(0);
    }

    public void stopUpdateProgress() {
        CommonResource.setOnAutoPhotoUploadListener(mOnAutoPhotoUploadListener, false);
    }

    /**
     * On OK, runs QsyncService.startAllIncompleteTasks on a new thread so the UI thread is not
     * held. The try covers only creating and starting the thread, so an exception thrown inside
     * run is not caught here.
     */
    protected void showStartAllConfirmDB() {
        AlertDialog.Builder build = new AlertDialog.Builder(this);
        build.setTitle(R.string.str_start_all_incomplete);

        build.setMessage(R.string.str_are_you_sure_you_want_to_start_all_incomplete_tasks);
        build.setPositiveButton(R.string.str_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            new Thread(new Runnable() {
                                public void run() {
                                    QsyncService.startAllIncompleteTasks();
                                }
                            }).start();
                        } catch (Exception e) {
                            DebugLog.log(e);
                        }
                    }
                });

        // The cancel listener is empty, and the dialog dismisses itself when the button is
        // pressed.
        build.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                    }
                });
        build.show();
    }

    /**
     * Same flow as showStartAllConfirmDB but calls startAllIncompleteTasksForce3G. It is reached
     * only on mobile data with wifi_only set to 1.
     */
    protected void showStartAllForce3GConfirm() {
        AlertDialog.Builder build = new AlertDialog.Builder(this);
        build.setTitle(R.string.str_start_all_incomplete);

        build.setMessage(R.string.str_dialog_message_use_3G);
        build.setPositiveButton(R.string.str_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            new Thread(new Runnable() {
                                public void run() {
                                    QsyncService.startAllIncompleteTasksForce3G();
                                }
                            }).start();
                        } catch (Exception e) {
                            DebugLog.log(e);
                        }
                    }
                });

        build.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                    }
                });
        build.show();
    }

    /**
     * Confirms, then runs startAllOverwriteSkippedTasks on its own thread. As in the other
     * dialogs, an exception inside run escapes the surrounding try.
     */
    protected void showOverwriteAllSkippedConfirmDB() {
        AlertDialog.Builder build = new AlertDialog.Builder(this);
        build.setTitle(R.string.str_overwrite_all_skipped);

        build.setMessage(R.string.str_are_you_sure_you_want_to_overwrite_all_skipped_tasks);
        build.setPositiveButton(R.string.str_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            new Thread(new Runnable() {
                                public void run() {
                                    QsyncService.startAllOverwriteSkippedTasks();
                                }
                            }).start();
                        } catch (Exception e) {
                            DebugLog.log(e);
                        }
                    }
                });

        build.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                    }
                });
        build.show();
    }

    /**
     * Confirms, then runs stopAllTasks on a background thread.
     */
    protected void showStopAllConfirmDB() {
        AlertDialog.Builder build = new AlertDialog.Builder(this);
        build.setTitle(R.string.str_stop_all);

        build.setMessage(R.string.str_are_you_sure_you_want_to_stop_all_incomplete_tasks);
        build.setPositiveButton(R.string.str_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            new Thread(new Runnable() {
                                public void run() {
                                    QsyncService.stopAllTasks();
                                }
                            }).start();
                        } catch (Exception e) {
                            DebugLog.log(e);
                        }
                    }
                });





        build.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                    }
                });
        build.show();
    }

    /**
     * Confirms, then runs removeAllTasks on a background thread. Refreshing the count on screen is
     * left to the upload listener.
     */
    protected void showRemoveAllConfirmDB() {
        AlertDialog.Builder build = new AlertDialog.Builder(this);
        build.setTitle(R.string.str_remove_all);

        build.setMessage(R.string.str_are_you_sure_you_want_to_remove_all_tasks);
        build.setPositiveButton(R.string.str_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            new Thread(new Runnable() {
                                public void run() {
                                    QsyncService.removeAllTasks();
                                }
                            }).start();
                        } catch (Exception e) {
                            DebugLog.log(e);
                        }
                    }
                });


        build.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                    }
                });
        build.show();
    }

    /**
     * Confirms, then runs removeAllCompletedTasks on a background thread.
     */
    protected void showRemoveCompleteConfirmDB() {
        AlertDialog.Builder build = new AlertDialog.Builder(this);
        build.setTitle(R.string.str_remove_completed);

        build.setMessage(R.string.str_are_you_sure_you_want_to_remove_all_completed_tasks);
        build.setPositiveButton(R.string.str_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            new Thread(new Runnable() {
                                public void run() {
                                    QsyncService.removeAllCompletedTasks();
                                }
                            }).start();
                        } catch (Exception e) {
                            DebugLog.log(e);
                        }
                    }
                });


        build.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                    }
                });
        build.show();
    }

    /**
     * Opened both by the options-menu rescan item and by entry 5 of showActionMenu.
     */
    protected void showRescanConfirmDB() {
        AlertDialog.Builder build = new AlertDialog.Builder(this);
        build.setTitle(R.string.str_scan_and_upload_new_photo_now);

        build.setMessage(R.string.str_are_you_sure_you_want_to_scan_and_upload_new_photo_now);
        build.setPositiveButton(R.string.str_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });



        build.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                    }
                });
        build.show();
    }

    private void showActionMenu() {
        // Does nothing unless it is called on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // The order of this array sets the indices in the switch below, so inserting or
            // reordering an entry means renumbering the cases. For example, index 2 is Stop all
            // and opens showStopAllConfirmDB.
            CharSequence[] items = {
                    getResources().getString(R.string.str_start_all_incomplete),
                    getResources().getString(R.string.str_overwrite_all_skipped),
                    getResources().getString(R.string.str_stop_all),
                    getResources().getString(R.string.str_remove_all),
                    getResources().getString(R.string.str_remove_completed),
                    getResources().getString(R.string.str_scan_and_upload_new_photo_now)};

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    // The list dialog is dismissed before the chosen confirmation opens, so only
                    // one dialog is on screen at a time.
                    dialog.dismiss();

                    switch (item) {
                        case 0:
                            // Makes the same network and wifi_only decision as the start-all
                            // branch of onOptionsItemSelected.
                            if (QCL_NetworkCheck.networkIsAvailable(QsyncStatusActivity.this)) {
                                if (QCL_NetworkCheck.getConnectiveType() == QCL_NetworkCheck.CONNECTIVE_TYPE_MOBILE) {
                                    SharedPreferences preferences = getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
                                    int wifiMode = preferences.getInt("wifi_only", 0);
                                    if (wifiMode == 1) {
                                        showStartAllForce3GConfirm();
                                    } else {
                                        showStartAllConfirmDB();
                                    }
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
                            showRemoveAllConfirmDB();
                            break;
                        case 4:
                            showRemoveCompleteConfirmDB();
                            break;
                        case 5:
                            showRescanConfirmDB();
                            break;
                    }
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }

    }


}
