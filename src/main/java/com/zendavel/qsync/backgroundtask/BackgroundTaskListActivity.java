/*
 * Lists the background tasks that BackgroundTaskManager follows and keeps that list current while
 * the screen is visible. onResume registers a status listener, starts the updates and rebuilds
 * mTaskList from the manager's list. The listener then posts each updated task to the UI thread,
 * adding it when it is new, and onPause unregisters it. Each row and each tap's detail are drawn
 * by the task's own BackgroundTaskItemDrawer.
 */
package com.zendavel.qsync.backgroundtask;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.zendavel.qsync.R;
import com.zendavel.qsync.common.CommonActionBarActivity;
import com.zendavel.qsync.common.backgroundtask.BackgroundTask;
import com.zendavel.qsync.common.backgroundtask.BackgroundTaskItemDrawer;
import com.zendavel.qsync.common.backgroundtask.BackgroundTaskManager;
import com.zendavel.qsync.common.backgroundtask.StatusUpdateListener;
import com.zendavel.qsync.common.uicomponent.BackgroundTaskListItem;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;

import java.util.ArrayList;

/**
 * The NAS jobs (delete, copy, move, compress) being followed: each task appears with the status
 * the manager last read for it. Tapping a task shows its details; a long press cancels a running one.
 */
public class BackgroundTaskListActivity extends CommonActionBarActivity {

    /**
     * Read and changed only on the UI thread, because the listener goes through runOnUiThread. The
     * adapter and both click listeners index it by position, so a row and its tap always refer to
     * the same task.
     */
    private final ArrayList<BackgroundTask> mTaskList = new ArrayList<BackgroundTask>();
    private TaskAdapter mAdapter = null;

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        super.initMainFrameControl(savedInstanceState);
        setActionBarDisplayHomeAsUpEnabled(true);
        setActionBarTitle(R.string.str_background_task);

        ListView listView = new ListView(this);
        mAdapter = new TaskAdapter();
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showTaskDetail(mTaskList.get(position));
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return confirmCancel(mTaskList.get(position));
            }
        });
        // The list fills the container that the base activity's layout provides through
        // getIdMainContainerView.
        ViewGroup container = (ViewGroup) findViewById(getIdMainContainerView());
        container.addView(listView);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration comes before the list is rebuilt. An update posted in the meantime runs
        // after onResume, and the contains check in the listener then keeps that task from being
        // listed twice.
        BackgroundTaskManager.getInstance().setStatusUpdateListener(mStatusUpdateListener, true);
        BackgroundTaskManager.getInstance().startUpdateStatus();
        // the tasks already followed, newest first as the status updates add them
        mTaskList.clear();
        // Inserting each task at index 0 reverses the manager's order: tasks A, B, C from the
        // manager give the rows C, B, A.
        for (BackgroundTask task : BackgroundTaskManager.getInstance().getTaskList()) {
            mTaskList.add(0, task);
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        BackgroundTaskManager.getInstance().setStatusUpdateListener(mStatusUpdateListener, false);
        super.onPause();
    }

    /** Called on the manager's thread: the task joins the list, which is redrawn on the UI thread. */
    private StatusUpdateListener mStatusUpdateListener = new StatusUpdateListener() {
        @Override
        public void onUpdate(final BackgroundTask task) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A task already listed is only redrawn with its new status, not added again.
                    if (!mTaskList.contains(task)) {
                        mTaskList.add(0, task);
                    }
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    };

    private void showTaskDetail(final BackgroundTask task) {
        BackgroundTaskItemDrawer drawer = task.getItemDrawer();
        // A task without a drawer has no detail to show, so the tap does nothing.
        if (drawer == null) {
            return;
        }
        drawer.setContext(this);
        // the drawer shows the detail in its own dialog
        drawer.drawDetail();
    }

    /** A long press on a running task offers to cancel it. */
    private boolean confirmCancel(final BackgroundTask task) {
        // Returning false leaves the long press unconsumed and shows no dialog for a task that is
        // not running.
        if (!task.isRunning()) {
            return false;
        }
        QBU_DialogManagerV2.showMessageDialog(this, getString(R.string.str_background_task), "", R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The cancel runs off the UI thread, so the dialog's click returns at
                        // once.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                task.cancel();
                            }
                        }).start();
                    }
                });
        // Returning true consumes the long press, so the item click does not also fire.
        return true;
    }

    private class TaskAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mTaskList.size();
        }

        @Override
        public Object getItem(int position) {
            return mTaskList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions. Every new task inserted at index 0 shifts them all.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused only when it is a BackgroundTaskListItem, because the
            // drawer binds that type through setView.
            BackgroundTaskListItem itemView = convertView instanceof BackgroundTaskListItem
                    ? (BackgroundTaskListItem) convertView : new BackgroundTaskListItem(BackgroundTaskListActivity.this);
            BackgroundTaskItemDrawer drawer = mTaskList.get(position).getItemDrawer();
            if (drawer == null) {
                return itemView;
            }
            drawer.setContext(BackgroundTaskListActivity.this);
            drawer.setView(itemView);
            View view = drawer.draw();
            // When the drawer draws nothing, the bound but undrawn item view is shown instead.
            return view != null ? view : itemView;
        }
    }
}
