/*
 * Keeps a list of upload tasks mirrored in a database table and runs them one at a time on a
 * single-thread executor. A background manager thread drives that executor and sleeps on a shared
 * monitor between passes. initialize() must run first: it creates the static running-task
 * collections, the executor and the task list, loads stored rows, and only then starts the manager
 * thread; deinitialize() undoes this. Each pass takes the first task with status 0, submits it,
 * and registers this manager as its Observer, so the task's callback persists its status, frees
 * the running slot and wakes the manager. The static helpers edit the shared list and rows, mostly
 * moving tasks between status values and clearing progress, and only some of them wake the
 * manager.
 */
package com.zendavel.qsync.qsync;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.SystemClock;

import com.zendavel.qsync.common.CommonResource;
import com.lanmetro.common.library.definevalue.QCL_FileTransferPolicy;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import org.talraren.filemanager.util.FileUtils;

/**
 * Acts as the Observer of every task it submits, so progress and completion reports from the
 * executor thread arrive in update() below.
 */
public class QsyncUploadTaskManager implements Observer {

    /**
     * Caps three things at once: the executor's thread count, the running-map size checked in
     * addTaskToThreadPool, and how many waiting tasks each manager pass picks up. With 1, at most
     * one upload is submitted at a time.
     */
    private static final int DEFAULT_THREAD_POOL_SIZE = 1;
    /**
     * Upper bound on each manager sleep: even with no notify at all, the loop re-checks the task
     * list once every 60000 ms, that is once a minute.
     */
    private static final int DEFAULT_MANAGEMENT_WAIT_TIME_MILLISECONDS = 60000;
    private static final int DEFAULT_WAIT_THREAD_TIME = 3000;
    /**
     * Created in initialize() with DEFAULT_THREAD_POOL_SIZE threads and shut down and set to null
     * in deinitialize(), so addTaskToThreadPool only works between those two calls.
     */
    private ThreadPoolExecutor mCameraUploadThreadPool = null;
    /**
     * Replaced by a fresh thread when the manager loop dies of an exception, so deinitialize()
     * interrupts whichever manager thread is current.
     */
    private Thread mManageUploadThread = null;
    /**
     * Futures in submission order; removeRunningTaskAt works by index into this list, so every add
     * or remove here is paired with the same change in mRunningTaskMap.
     */
    private static CopyOnWriteArrayList mRunningTaskFutureList = null;
    /**
     * Every known task, running or not, loaded from the database in initialize(). It is static so
     * the static helpers can reach it, and a CopyOnWriteArrayList so its iterators walk a snapshot
     * and never throw when another thread adds or removes. Those iterators cannot remove, which is
     * why removals go through indexes.
     */
    private static CopyOnWriteArrayList mTaskList = null;
    /**
     * Set by deinitialize(); the manager loop checks it at the top of each pass, and the loop's
     * exception handler checks it before starting a replacement thread.
     */
    private boolean mCancel = false;
    /**
     * Static and overwritten by each constructor that takes a context, so the static helpers that
     * use it, such as removeTaskFromDatabase(task), see the context of the most recently built
     * manager.
     */
    private static Context mContext = null;
    /**
     * Both the lock and the monitor for the manager thread's timed wait;
     * notifyUploadManagerThread() must hold it to call notifyAll().
     */
    private static volatile Object mManageUploadNotifier = new Object();
    // auto retry
    private long mAutoRetryStartPeriod = SystemClock.uptimeMillis();
    /**
     * Index into THRESHOLDS_LONGER_AUTO_RETRY_INTERVAL_IN_SECONDS, read together with
     * mAutoRetryStartPeriod (uptime in ms at which the current idle window began). It moves up by
     * one on each auto-retry until it reaches the last element, and addTask() sets it back to 0 so
     * a new task restarts at the shortest interval.
     */
    private int mRetryThresholdIndex = 0;

    /**
     * Maps each submitted Future to its task. Its size is the number of occupied pool slots, which
     * is what addTaskToThreadPool compares against the pool size.
     */
    private static ConcurrentHashMap<Future<QsyncTaskResult>, QsyncUploadTask> mRunningTaskMap = null;

    /**
     * Created on whichever thread constructs the manager, so that thread needs a Looper;
     * NotifyManageThreadRunnable posts run on that thread, not on the manager thread.
     */
    private Handler mHandler = new Handler();


    /**
     * Orders tasks by their insert-time strings, compared lexically after lower-casing. A null
     * time counts as an empty string and so sorts before any non-empty time. Lexical order matches
     * time order only when the strings share one fixed-width layout.
     */
    private class InsertTimeComparator implements Comparator {
        public int compare(Object arg0, Object arg1) {
            QsyncUploadTask task1 = (QsyncUploadTask) arg0;
            QsyncUploadTask task2 = (QsyncUploadTask) arg1;
            String insertTime1 = "";
            String insertTime2 = "";

            // If either task is null, both strings stay empty and the comparison returns 0, so a
            // null task ties with everything.
            if (task1 != null && task2 != null) {
                insertTime1 = task1.getInsertTime();
                if (insertTime1 == null) {
                    insertTime1 = "";
                }
                insertTime2 = task2.getInsertTime();
                if (insertTime2 == null) {
                    insertTime2 = "";
                }
            }

            return insertTime1.toLowerCase().compareTo(insertTime2.toLowerCase());
        }
    }

    private class ThreadPoolManagerRunnable implements Runnable {
        public ThreadPoolManagerRunnable() {

        }

        public void run() {
            try {
                // Manager loop. Each pass hands waiting tasks to the pool, or, when none wait, may
                // arm a delayed auto-retry. It then blocks on mManageUploadNotifier until
                // notifyUploadManagerThread() runs or the wait times out. A notifyAll() that arrives
                // while this thread is not inside wait() wakes nobody, so the next pass starts on a
                // later notify, on the posted NotifyManageThreadRunnable or when the wait times out.
                while (!mCancel) {
                    // Asks for at most DEFAULT_THREAD_POOL_SIZE tasks with status 0. The result is
                    // null when the task list is empty or missing, and an empty list when tasks
                    // exist but none are waiting; the check below treats both as idle.
                    ArrayList<QsyncUploadTask> sortedWaitingList = getSortedWaitingItems(DEFAULT_THREAD_POOL_SIZE);
                    if (mHandler != null) {
                        // Drops any wake-up still queued from an earlier pass before this pass
                        // decides whether to post a new one, so at most one delayed notify is
                        // pending at a time.
                        mHandler.removeCallbacks(NotifyManageThreadRunnable);
                    }

                    if (sortedWaitingList != null && sortedWaitingList.size() > 0) {
                        for (QsyncUploadTask task : sortedWaitingList) {
                            // A task already in the running map with status 3 is not submitted a
                            // second time.
                            if (isProcessing(task) == false) {
                                // A false result means the single slot is taken or submission
                                // threw, so the remaining candidates wait for a later pass.
                                if (addTaskToThreadPool(task) == false) {
                                    break;
                                }
                            }
                        }
                        // Restarts the idle clock whenever work is handed out, so the retry
                        // interval measures only time spent with nothing waiting.
                        mAutoRetryStartPeriod = SystemClock.uptimeMillis();
                    } else {
                        // Elapsed idle time in ms, converted to seconds below; for example 90500
                        // ms since the window began gives 90.5.
                        float autoRetryPeriod = SystemClock.uptimeMillis() - mAutoRetryStartPeriod;
                        autoRetryPeriod = autoRetryPeriod / 1000;
                        if (QCL_NetworkCheck.networkIsAvailable(getContext())) {
                            // Retries are considered only when some task still has a status
                            // outside 1, 4, 5 and 6, as checked by areAllQsyncItemsUploaded().
                            if (areAllQsyncItemsUploaded() == false) {
                                boolean isWifiConnected = true;
                                // With connective type 3 and the "wifi_only" preference set to 1,
                                // no retry is armed and no wake-up is posted. The loop then waits
                                // for an outside notify or the wait timeout.
                                if (QCL_NetworkCheck.getConnectiveType() == 3) {
                                    // Preferences are read on every idle pass, so a change to the
                                    // wifi_only setting takes effect on the next pass without
                                    // restarting the manager.
                                    SharedPreferences settings = getContext().getSharedPreferences("qsync_preferences",
                                            0);
                                    int wifiOnly = settings.getInt("wifi_only", 0);
                                    if (wifiOnly == 1) {
                                        isWifiConnected = false;
                                    }
                                }
                                if (isWifiConnected) {
                                    // Fires only after the idle time passes the threshold at the
                                    // current index. For example, 90.5 s against an entry of 60
                                    // resets eligible tasks to waiting, restarts the window and
                                    // moves the index to the next, longer entry.
                                    if (autoRetryPeriod > QCL_FileTransferPolicy.THRESHOLDS_LONGER_AUTO_RETRY_INTERVAL_IN_SECONDS[mRetryThresholdIndex]) {
                                        // Moves tasks whose status is not 1, 5, 4 or 3 back to 0
                                        // and persists them, without notifying; they are picked up
                                        // by the delayed wake-up posted below or by the next wait
                                        // timeout.
                                        QsyncUploadTaskManager.setAllIncompletedNotStoppedTaskToWaiting(mContext);
                                        mAutoRetryStartPeriod = SystemClock.uptimeMillis();
                                        // The index stops at the last element, so once all entries
                                        // are used up every later retry waits for the longest
                                        // interval.
                                        if (mRetryThresholdIndex < QCL_FileTransferPolicy.THRESHOLDS_LONGER_AUTO_RETRY_INTERVAL_IN_SECONDS.length - 1) {
                                            mRetryThresholdIndex++;
                                        }
                                    }
                                }

                                if (isWifiConnected) {
                                    // Clears the shared average-speed value while the queue is
                                    // idle, so a speed from the last upload is not shown.
                                    CommonResource.setAutoPhotoUploadAverageSpeed(0);
                                    if (mHandler != null) {
                                        // Posted on every idle pass where retries are allowed,
                                        // whether or not a retry fired just now. The delay is the
                                        // threshold at the possibly advanced index times 1000; for
                                        // example, an entry of 120 seconds gives 120000 ms. The
                                        // removeCallbacks at the top of the next pass discards it
                                        // if an earlier notify arrives first.
                                        mHandler.postDelayed(NotifyManageThreadRunnable,
                                                ((QCL_FileTransferPolicy.THRESHOLDS_LONGER_AUTO_RETRY_INTERVAL_IN_SECONDS[mRetryThresholdIndex]) * 1000));
                                    }
                                }
                            }
                        }
                    }

                    // wait() times out after DEFAULT_MANAGEMENT_WAIT_TIME_MILLISECONDS. Otherwise only
                    // notifyUploadManagerThread() (called directly, from update() or through the
                    // handler) or an interrupt ends it.
                    synchronized (mManageUploadNotifier) {
                        DebugLog.log("mManageUploadNotifier.wait(): " + mManageUploadNotifier);
                        // When deinitialize() interrupts the thread here, wait() throws
                        // InterruptedException, which ends the loop through the catch below;
                        // because mCancel is already true, no replacement thread is started.
                        mManageUploadNotifier.wait(DEFAULT_MANAGEMENT_WAIT_TIME_MILLISECONDS);
                    }

                }
            } catch (Exception e) {
                // Any exception ends this thread's loop. Unless the manager is being shut down, a
                // new thread with a new runnable takes over, is stored in mManageUploadThread so
                // deinitialize() can still interrupt it, and is notified so its first pass does
                // not sit out a full wait.
                DebugLog.log(e);
                DebugLog.log("ThreadPoolManagerRunnable: an exception has happened!");
                if (mCancel == false) {
                    mManageUploadThread = new Thread(new ThreadPoolManagerRunnable());
                    mManageUploadThread.start();
                    QsyncUploadTaskManager.notifyUploadManagerThread();
                }
            }
        }
    }

    /**
     * Leaves the static context as it was, so an instance built this way works with the context of
     * an earlier manager, or with null if none was built.
     */
    public QsyncUploadTaskManager() {

    }

    /**
     * Stores the context in the static field shared by every instance and by the static helpers.
     */
    public QsyncUploadTaskManager(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Returns false if any step throws, in which case the manager thread may never have been
     * started. Calling it again replaces the static running collections, so futures tracked before
     * that call are no longer reachable through this class.
     */
    public synchronized boolean initialize() {
        boolean result = true;
        try {
            mCancel = false;
            // Recreated on each initialize() so no running entries survive from before a
            // deinitialize().
            mRunningTaskFutureList = new CopyOnWriteArrayList(new ArrayList());
            if (mRunningTaskFutureList == null) {
                result = false;
            }
            mRunningTaskMap = new ConcurrentHashMap<Future<QsyncTaskResult>, QsyncUploadTask>();
            if (mRunningTaskMap == null) {
                result = false;
            }
            if (result) {
                // The cast relies on Executors.newFixedThreadPool returning a ThreadPoolExecutor,
                // which is how the standard library builds it.
                mCameraUploadThreadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(DEFAULT_THREAD_POOL_SIZE);
                if (mCameraUploadThreadPool == null) {
                    result = false;
                }
            }

            if (result) {
                // Created here but only started after the task list is filled, so its first pass
                // already sees the stored tasks.
                mManageUploadThread = new Thread(new ThreadPoolManagerRunnable());
                if (mManageUploadThread == null) {
                    result = false;
                }
            }
            if (result) {
                mTaskList = new CopyOnWriteArrayList(new ArrayList());
                if (mTaskList == null) {
                    result = false;
                }
            }
            if (result) {
                // Loading comes before start() because the manager's first pass reads mTaskList to
                // find waiting tasks.
                loadDatabase();
                mManageUploadThread.start();
            }

            return result;
        } catch (Exception e) {
            DebugLog.log(e);
        }

        return false;
    }

    /**
     * Shuts down in this order: flag, wake, cancel running uploads, interrupt the manager, stop
     * the executor, drop the task list and the handler. Because mHandler is only assigned where
     * the field is declared, an instance that is initialized again after this runs its manager
     * loop with no delayed wake-ups, which the null checks on mHandler allow.
     */
    public synchronized boolean deinitialize() {
        boolean result = true;
        try {
            // Set before the notify so the woken loop sees it at the top of its next pass and
            // exits.
            mCancel = true;

            notifyUploadManagerThread();

            DebugLog.log("calling removeAllTasks()");
            // Cancels each running future and empties both running collections before the executor
            // is shut down.
            removeAllRunningTasks();

            // Covers the case where the manager was not inside wait() when notified and would
            // otherwise sleep again for up to a minute.
            mManageUploadThread.interrupt();
            mManageUploadThread = null;

            DebugLog.log("shut down mCameraUploadThreadPool");
            // shutdownNow interrupts the worker thread and discards anything still queued in the
            // executor.
            mCameraUploadThreadPool.shutdownNow();

            mCameraUploadThreadPool = null;

            if (mTaskList != null) {
                // mTaskList is static, so setting it to null here also empties what getTaskList()
                // and every static helper see; those helpers check for null before iterating.
                mTaskList.clear();
                mTaskList = null;
            }

            if (mHandler != null) {
                // Removes any pending delayed wake-up so it cannot fire after shutdown.
                mHandler.removeCallbacks(NotifyManageThreadRunnable);
                mHandler = null;
            }

        } catch (Exception e) {
            DebugLog.log(e);
            result = false;
        }

        return result;
    }

    /**
     * Submits only while the running map holds fewer than DEFAULT_THREAD_POOL_SIZE entries, and
     * returns false otherwise, which makes the manager loop stop handing out tasks for this pass.
     * The task's future goes into both running collections so it can later be found by task, by
     * future or by index.
     */
    public synchronized boolean addTaskToThreadPool(QsyncUploadTask task) {
        boolean result = false;
        try {
            if (mRunningTaskMap.size() < DEFAULT_THREAD_POOL_SIZE) {
                // Owner and observer are attached before submit() so that any notification the
                // task sends, even its very first, reaches update() on this manager.
                task.setManager(this);
                // Resets the shared speed value so the new upload starts reporting from 0.
                CommonResource.setAutoPhotoUploadAverageSpeed(0);
                DebugLog.log("submit new task into thread pool");
                task.addObserver(this);
                Future<QsyncTaskResult> taskFuture = mCameraUploadThreadPool.submit(task);
                mRunningTaskMap.put(taskFuture, task);
                mRunningTaskFutureList.add(taskFuture);
                result = true;
            }
        } catch (Exception e) {
            DebugLog.log(e);
            result = false;
        }
        if (!result) {
            DebugLog.log("add new task into thread pool failed!!!");
        }
        return result;
    }

    /**
     * Returns true only when a task equal to the argument (by equals(), not identity) is in the
     * running map and that running copy has status 3; a running task with any other status gives
     * false.
     */
    public synchronized boolean isProcessing(QsyncUploadTask task) {
        if (task != null) {
            synchronized (mRunningTaskMap) {
                for (Map.Entry<Future<QsyncTaskResult>, QsyncUploadTask> entry : mRunningTaskMap.entrySet()) {
                    QsyncUploadTask runningTask = entry.getValue();
                    if (runningTask != null) {
                        if (runningTask.equals(task) == true) {
                            if (runningTask.getStatus() == 3) {
                                return true;
                            }
                        }
                    }

                }
            }
        }
        return false;
    }

    /**
     * Deletes completed rows from the database only; mTaskList and any running uploads are left
     * unchanged.
     */
    public synchronized boolean removeAllCompletedTaskFromDatabase() {
        boolean result = false;
        try {
            QsyncUploadTaskDatabaseManager dbManager = new QsyncUploadTaskDatabaseManager(mContext);
            dbManager.deleteAllCompletedTask();
            dbManager.close();
            result = true;
        } catch (Exception e) {
            DebugLog.log(e);
            result = false;
        }

        return result;
    }

    /**
     * Deletes every row from the database only; the in-memory task list and running uploads are
     * left unchanged.
     */
    public synchronized boolean removeAllTaskFromDatabase() {
        boolean result = false;
        try {
            QsyncUploadTaskDatabaseManager dbManager = new QsyncUploadTaskDatabaseManager(mContext);
            dbManager.deleteAll();
            dbManager.close();
            result = true;
        } catch (Exception e) {
            DebugLog.log(e);
            result = false;
        }

        return result;
    }

    /**
     * Removes every task with status 1 or 5 from all three places: the running map, the database
     * and mTaskList.
     */
    public synchronized static void removeAllCompletedTasks(Context context) {
        try {
            QsyncUploadTask task = null;
            // Walks from the end so that remove(i) only shifts entries already visited; for
            // example, with three tasks, removing index 2 and then index 1 leaves index 0
            // untouched.
            for (int i = mTaskList.size() - 1; i >= 0; --i) {
                task = (QsyncUploadTask) mTaskList.get(i);
                if ((task.getStatus() == 1) || (task.getStatus() == 5)) {
                    removeRunningTask(task);
                    removeTaskFromDatabase(task);
                    mTaskList.remove(i);
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }


    /**
     * Deletes all rows, then empties the in-memory list. It does not cancel running uploads, so
     * their futures stay in the running collections until they report back.
     */
    public synchronized static void removeAllTasks(Context context) {
        try {
            QsyncUploadTaskDatabaseManager dbManager = new QsyncUploadTaskDatabaseManager(context);
            dbManager.deleteAll();
            dbManager.close();
            if (mTaskList != null) {
                if (mTaskList.size() > 0) {
                    QsyncUploadTask tmpTask = (QsyncUploadTask) mTaskList.get(0);
                    // removeAllUploadedFileNameMap() is invoked once, through the first task,
                    // before the list is cleared.
                    tmpTask.removeAllUploadedFileNameMap();
                }
                mTaskList.clear();
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Deletes the server's rows in one database call, then walks the list backwards and, for each
     * task whose server unique ID equals serverID, cancels it if running, deletes its row and
     * removes it from the list.
     */
    public synchronized static void removeTasksByServerID(Context context, String serverID) {
        try {
            QsyncUploadTaskDatabaseManager dbManager = new QsyncUploadTaskDatabaseManager(context);
            QsyncUploadTask task = null;
            dbManager.deleteAllTaskByServerID(serverID);
            dbManager.close();
            if (mTaskList != null) {
                for (int i = mTaskList.size() - 1; i >= 0; --i) {
                    task = (QsyncUploadTask) mTaskList.get(i);
                    String serverUniqueID = task.getServer().getUniqueID();
                    if (serverUniqueID.equals(serverID)) {
                        removeRunningTask(task);
                        removeTaskFromDatabase(task);
                        mTaskList.remove(i);
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Stores the task and, only when a new row was inserted, stamps its insert time and appends it
     * to the list. When update() reports that an existing row was changed, result stays false, so
     * the method returns false and the task is not appended. The manager is not woken here; the
     * task is picked up on a later pass or wait timeout.
     */
    public synchronized boolean addTask(QsyncUploadTask task) {
        boolean result = false;

        try {
            if (task != null) {
                if (task.getServer() != null) {
                    QsyncUploadTaskDatabaseManager dbManager = new QsyncUploadTaskDatabaseManager(mContext);
                    // Row values: the task's server connection fields, including user name and
                    // password, then file size, file name and path, destination folder, status and
                    // the two policies, with the size and both policies stored as strings.
                    ContentValues args = new ContentValues();
                    args.put("server_id", task.getServer().getUniqueID());
                    args.put("server_name", task.getServer().getName());
                    args.put("server_use_ssl", task.getServer().getSSL());
                    args.put("server_host", task.getServer().getHost());
                    args.put("server_local_ip", task.getServer().getLocalIPstring());
                    args.put("server_mycloudnas_name", task.getServer().getMycloudnas());
                    args.put("server_ddns", task.getServer().getDDNS());
                    args.put("server_external_ip", task.getServer().getExternalIP());
                    args.put("server_port", task.getServer().getPort());
                    args.put("user_name", task.getServer().getUsername());
                    args.put("password", task.getServer().getPassword());
                    args.put("local_file_size", Long.valueOf(task.getLocalFileSizeInBytes()).toString());
                    args.put("upload_file_name", task.getLocalFileName());
                    args.put("upload_file_path", task.getLocalFilePath());
                    args.put("upload_dest_folder", task.getRemoteFolderPath());
                    args.put("upload_task_status", task.getStatus());
                    args.put("upload_task_network_policy", Integer.valueOf(task.getNetworkPolicy()).toString());
                    args.put("upload_task_overwrite_policy", Integer.valueOf(task.getOverwritePolicy()).toString());

                    // Tries to update a matching row first, passing false for
                    // keepCurrentInsertTime, and inserts only if no row was updated.
                    if (dbManager.update(args, false) == false) {
                        result = dbManager.insert(args);
                    }
                    dbManager.close();

                    if (result) {
                        DebugLog.log("maxId file: " + task.getLocalFilePath() + " " + task.getLocalFileName());
                        // The in-memory insert time is set only after a successful insert;
                        // InsertTimeComparator sorts on it.
                        task.setInsertTime(QCL_HelperUtil.getUTCDateTimeNow());
                        mTaskList.add(task);
                        // A new task restarts auto-retry at the shortest interval.
                        mRetryThresholdIndex = 0;
                    }
                }

            }
        } catch (Exception e) {
            DebugLog.log(e);
        }

        return result;
    }

    /**
     * Cancels the task if it is running, deletes its row, then removes the first list entry equal
     * to it. Returns true only when such an entry was found and removed from mTaskList; the
     * database delete result is not part of the return value.
     */
    public static synchronized boolean removeTask(QsyncUploadTask task) {
        boolean result = false;
        try {
            if (task != null) {
                if (task.getServer() != null) {
                    removeRunningTask(task);
                    removeTaskFromDatabase(task);

                    if (mTaskList != null) {
                        QsyncUploadTask removedTask = null;
                        QsyncUploadTask cloneTask = null;
                        Iterator iterator = mTaskList.listIterator();
                        while (iterator.hasNext()) {
                            cloneTask = (QsyncUploadTask) iterator.next();
                            if (cloneTask.equals(task) == true) {
                                removedTask = cloneTask;
                                break;
                            }
                        }

                        if (removedTask != null) {
                            // Clears the uploaded-name entry keyed by the found task's server
                            // unique ID and the file name of its local file.
                            removedTask.removeUploadedFileNameMap(removedTask.getServer().getUniqueID(), FileUtils.getFileName(task.getLocalFileName()));
                            // indexOf() also uses equals(), so it finds the same first match the
                            // loop above stopped at.
                            int index = mTaskList.indexOf(removedTask);
                            if (index >= 0 && index < mTaskList.size()) {
                                mTaskList.remove(index);
                                result = true;
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            DebugLog.log(e);
            result = false;
        }
        return result;
    }

    /**
     * Clears the task's uploaded-name entry and deletes its row using the static mContext. Returns
     * the database delete result, or false for a null task, a task with no server, or an
     * exception.
     */
    public static synchronized boolean removeTaskFromDatabase(QsyncUploadTask task) {
        boolean result = false;
        try {
            if (task != null) {
                if (task.getServer() != null) {
                    // One-element array holding the server unique ID, used as the key for the
                    // uploaded-name map.
                    String[] tokens = new String[1];
                    tokens[0] = task.getServer().getUniqueID();
                    task.removeUploadedFileNameMap(tokens[0], FileUtils.getFileName(task.getLocalFileName()));
                    QsyncUploadTaskDatabaseManager dbManager = new QsyncUploadTaskDatabaseManager(mContext);
                    DebugLog.log("removing: " + task.getLocalFilePath() + " " + FileUtils.getFileName(task.getLocalFileName()));
                    if (dbManager.delete(task) == false) {
                        result = false;
                    } else {
                        result = true;
                    }
                    dbManager.close();
                }

            }
        } catch (Exception e) {
            DebugLog.log(e);
        }

        return result;
    }

    /**
     * Same steps as the overload above, but opens the database with the given context instead of
     * the static one.
     */
    public static synchronized boolean removeTaskFromDatabase(Context context, QsyncUploadTask task) {
        boolean result = false;
        try {
            if (task != null) {
                if (task.getServer() != null) {
                    String[] tokens = new String[1];
                    tokens[0] = task.getServer().getUniqueID();
                    task.removeUploadedFileNameMap(tokens[0], FileUtils.getFileName(task.getLocalFileName()));
                    QsyncUploadTaskDatabaseManager dbManager = new QsyncUploadTaskDatabaseManager(context);
                    DebugLog.log("removing: " + task.getLocalFilePath() + " " + FileUtils.getFileName(task.getLocalFileName()));
                    if (dbManager.delete(task) == false) {
                        result = false;
                    } else {
                        result = true;
                    }
                    dbManager.close();
                }

            }
        } catch (Exception e) {
            DebugLog.log(e);
        }

        return result;
    }

    /**
     * Cancels the task if it is running, sets status 4 and stores that. Status 4 is skipped by
     * setAllIncompletedNotStoppedTaskToWaiting, so the manager's auto-retry does not restart a
     * paused task.
     */
    public static synchronized boolean pauseTaskInDatabase(Context context, QsyncUploadTask task) {
        boolean result = false;
        try {
            if (task != null) {
                if (task.getServer() != null) {
                    DebugLog.log("pause: " + task.getLocalFilePath() + " " + task.getLocalFileName());
                    cancelRunningTask(task);
                    task.setStatus(4);
                    result = updateTaskInDatabase(context, task, false);
                }

            }
        } catch (Exception e) {
            DebugLog.log(e);
        }

        return result;
    }

    /**
     * Sets status 0 with zero progress and speed, and stores that. It does not wake the manager,
     * so the upload starts on the next pass or wait timeout.
     */
    public static synchronized boolean startTaskInDatabase(Context context, QsyncUploadTask task) {
        boolean result = false;
        try {
            if (task != null) {
                if (task.getServer() != null) {
                    DebugLog.log("start: " + task.getLocalFilePath() + " " + task.getLocalFileName());
                    task.setStatus(0);
                    task.setTransferedFileLengthInBytes(0);
                    task.setAverageSpeed(0.0f);
                    result = updateTaskInDatabase(context, task, false);
                }

            }
        } catch (Exception e) {
            DebugLog.log(e);
        }

        return result;
    }

    /**
     * Static so tasks, helpers and the handler runnable can all wake the manager. A notify sent
     * while the manager is not waiting is lost, as the manager loop's comment explains.
     */
    public static void notifyUploadManagerThread() {
        DebugLog.log("entering synchronized(mManageUploadNotifier): " + mManageUploadNotifier);
        synchronized (mManageUploadNotifier) {
            DebugLog.log("calling mManageUploadNotifier.notifyAll()");
            mManageUploadNotifier.notifyAll();
            DebugLog.log("called mManageUploadNotifier.notifyAll()");
        }
    }

    /**
     * Writes the task's current fields to its row through the instance context.
     * keepCurrentInsertTime is passed straight to the database manager's update(). Returns false
     * for a null task, a task with no server, or when no row was updated.
     */
    public synchronized boolean updateTaskInDatabase(QsyncUploadTask task, boolean keepCurrentInsertTime) {
        boolean result = false;
        try {
            if (task != null) {
                if (task.getServer() != null) {
                    QsyncUploadTaskDatabaseManager dbManager = new QsyncUploadTaskDatabaseManager(mContext);
                    ContentValues args = new ContentValues();
                    args.put("server_id", task.getServer().getUniqueID());
                    args.put("server_name", task.getServer().getName());
                    args.put("server_use_ssl", task.getServer().getSSL());
                    args.put("server_host", task.getServer().getHost());
                    args.put("server_local_ip", task.getServer().getLocalIPstring());
                    args.put("server_mycloudnas_name", task.getServer().getMycloudnas());
                    args.put("server_ddns", task.getServer().getDDNS());
                    args.put("server_external_ip", task.getServer().getExternalIP());
                    args.put("server_port", task.getServer().getPort());
                    args.put("user_name", task.getServer().getUsername());
                    args.put("password", task.getServer().getPassword());
                    args.put("local_file_size", Long.valueOf(task.getLocalFileSizeInBytes()).toString());
                    args.put("upload_file_name", task.getLocalFileName());
                    args.put("upload_file_path", task.getLocalFilePath());
                    args.put("upload_dest_folder", task.getRemoteFolderPath());
                    args.put("upload_task_status", task.getStatus());
                    args.put("upload_task_network_policy", Integer.valueOf(task.getNetworkPolicy()).toString());
                    args.put("upload_task_overwrite_policy", Integer.valueOf(task.getOverwritePolicy()).toString());
                    result = dbManager.update(args, keepCurrentInsertTime);
                    dbManager.close();
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }

        return result;
    }

    /**
     * Static form of the method above, using the given context; the status-reset helpers and
     * update() persist through these two.
     */
    public static synchronized boolean updateTaskInDatabase(Context context, QsyncUploadTask task, boolean keepCurrentInsertTime) {
        boolean result = false;
        try {
            if (task != null) {
                if (task.getServer() != null) {
                    QsyncUploadTaskDatabaseManager dbManager = new QsyncUploadTaskDatabaseManager(context);
                    ContentValues args = new ContentValues();
                    args.put("server_id", task.getServer().getUniqueID());
                    args.put("server_name", task.getServer().getName());
                    args.put("server_use_ssl", task.getServer().getSSL());
                    args.put("server_host", task.getServer().getHost());
                    args.put("server_local_ip", task.getServer().getLocalIPstring());
                    args.put("server_mycloudnas_name", task.getServer().getMycloudnas());
                    args.put("server_ddns", task.getServer().getDDNS());
                    args.put("server_external_ip", task.getServer().getExternalIP());
                    args.put("server_port", task.getServer().getPort());
                    args.put("user_name", task.getServer().getUsername());
                    args.put("password", task.getServer().getPassword());
                    args.put("local_file_size", Long.valueOf(task.getLocalFileSizeInBytes()).toString());
                    args.put("upload_file_name", task.getLocalFileName());
                    args.put("upload_file_path", task.getLocalFilePath());
                    args.put("upload_dest_folder", task.getRemoteFolderPath());
                    args.put("upload_task_status", task.getStatus());
                    args.put("upload_task_network_policy", Integer.valueOf(task.getNetworkPolicy()).toString());
                    args.put("upload_task_overwrite_policy", Integer.valueOf(task.getOverwritePolicy()).toString());
                    result = dbManager.update(args, keepCurrentInsertTime);
                    dbManager.close();
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }

        return result;
    }

    /**
     * Returns a new list with the current tasks, or an empty list before initialize() or after
     * deinitialize(). The task objects themselves are shared with mTaskList, not copied.
     */
    public static ArrayList<QsyncUploadTask> getTaskList() {
        ArrayList<QsyncUploadTask> taskList = new ArrayList();
        if (mTaskList != null) {
            DebugLog.log("mTaskList.size(): " + mTaskList.size());
            taskList.addAll(mTaskList);
        }
        return taskList;
    }

    /**
     * Builds the list shown to the user: a header with list type 1, the tasks with any status
     * other than 1 or 5, then a header with list type 2, then the tasks with status 1 or 5, each
     * group kept in mTaskList order. For example, statuses [0, 1, 3] give [header 1, task 0, task
     * 3, header 2, task 1]. A header is added only when its group is non-empty.
     */
    public static ArrayList<QsyncUploadTask> getSortedTaskList() {
        ArrayList<QsyncUploadTask> sortedList = new ArrayList();

        try {
            if (mTaskList != null) {
                // sort list
                QsyncUploadTask task = null;
                ArrayList<QsyncUploadTask> completedOrSkippedTaskList = new ArrayList();
                ArrayList<QsyncUploadTask> notCompletedTaskList = new ArrayList();
                sortedList.addAll(mTaskList);
                for (int i = 0; i < sortedList.size(); i++) {
                    task = sortedList.get(i);
                    if (task.getStatus() == 1) {
                        // Adjusts the shared task objects themselves: status 1 shows its full
                        // length as transferred, and status 5 shows zero.
                        task.setTransferedFileLengthInBytes(task.getTotalFileLengthInBytes());
                        completedOrSkippedTaskList.add(task);
                    } else if (task.getStatus() == 5) {
                        task.setTransferedFileLengthInBytes(0);
                        completedOrSkippedTaskList.add(task);
                    } else {
                        notCompletedTaskList.add(task);
                    }
                }

                if (mRunningTaskMap.size() > 0) {
                    // update the progress info for a specific task
                    QsyncUploadTask sortedTask = null;
                    synchronized (mRunningTaskMap) {
                        for (Map.Entry<Future<QsyncTaskResult>, QsyncUploadTask> entry : mRunningTaskMap.entrySet()) {
                            task = entry.getValue();
                            if (task != null) {
                                for (int i = 0; i < sortedList.size(); i++) {
                                    sortedTask = sortedList.get(i);
                                    if (null == sortedTask) {
                                        continue;
                                    }

                                    // Matches by identity, so only the same objects that sit in
                                    // the running map are touched.
                                    if (task == sortedTask) {
                                        sortedTask.setTotalFileLengthInBytes(task.getTotalFileLengthInBytes());
                                        sortedTask.setTransferedFileLengthInBytes(task.getTransferedFileLengthInBytes());
                                        sortedTask.setAverageSpeed(task.getAverageSpeed());
                                        sortedTask.setStatus(task.getStatus());
                                        break;
                                    }

                                }
                            }
                        }
                    }

                }
                // The combined list is emptied and reused as the output, now filled from the two
                // groups in order.
                sortedList.clear();
                if (notCompletedTaskList.size() > 0) {
                    QsyncUploadTask headerTask = new QsyncUploadTask();
                    headerTask.setListType(1);
                    sortedList.add(headerTask);
                }
                sortedList.addAll(notCompletedTaskList);
                if (completedOrSkippedTaskList.size() > 0) {
                    QsyncUploadTask headerTask = new QsyncUploadTask();
                    headerTask.setListType(2);
                    sortedList.add(headerTask);
                }
                sortedList.addAll(completedOrSkippedTaskList);
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return sortedList;
    }

    /**
     * Cancels and forgets the running entry at this position in mRunningTaskFutureList. An index
     * past the end returns false; a negative one, such as -1 from a failed indexOf(), makes get()
     * throw, which is caught and also returns false. A null future at a valid index is skipped but
     * still gives true.
     */
    public static synchronized boolean removeRunningTaskAt(int index) {
        boolean result = false;
        try {
            if (index > mRunningTaskFutureList.size() - 1) {
                result = false;
            } else {
                Future<QsyncTaskResult> taskFuture = (Future<QsyncTaskResult>) mRunningTaskFutureList.get(index);

                if (taskFuture != null) {
                    QsyncUploadTask task = mRunningTaskMap.get(taskFuture);
                    if (task != null) {
                        task.cancel();
                        // cancel(true) also interrupts the worker thread if the upload is in
                        // progress; the task's own cancel() is called first.
                        taskFuture.cancel(true);
                    }
                    mRunningTaskFutureList.remove(index);
                    mRunningTaskMap.remove(taskFuture);
                }

                result = true;
            }
        } catch (Exception e) {
            DebugLog.log(e);
            result = false;
        }

        return result;
    }

    /**
     * Finds the running entry whose task is this exact object, cancels the task and its future,
     * then removes the entry through removeRunningTaskAt. Returns true whenever the map and task
     * are non-null, whether or not the task was running.
     */
    public static synchronized boolean cancelRunningTask(QsyncUploadTask task) {
        boolean result = false;
        try {
            if (mRunningTaskMap != null && task != null) {
                Future<QsyncTaskResult> taskFuture = null;
                QsyncUploadTask runningTask = null;

                synchronized (mRunningTaskMap) {
                    for (Map.Entry<Future<QsyncTaskResult>, QsyncUploadTask> entry : mRunningTaskMap.entrySet()) {
                        runningTask = entry.getValue();
                        if (runningTask != null) {
                            if (runningTask == task) {
                                runningTask.cancel();
                                taskFuture = entry.getKey();
                                if (taskFuture != null) {
                                    taskFuture.cancel(true);
                                }
                                break;
                            }
                        }
                    }
                }

                if (taskFuture != null) {
                    int index = mRunningTaskFutureList.indexOf(taskFuture);
                    removeRunningTaskAt(index);
                }

                result = true;
            }
        } catch (Exception e) {
            DebugLog.log(e);
            result = false;
        }

        return result;
    }

    /**
     * Finds the running entry for this exact task object and removes it through
     * removeRunningTaskAt, which also cancels it. update() calls this once a task reports back,
     * and that is what frees the single pool slot for the next task.
     */
    public static synchronized boolean removeRunningTask(QsyncUploadTask task) {
        boolean result = false;
        try {
            if (mRunningTaskMap != null && task != null) {
                Future<QsyncTaskResult> taskFuture = null;
                QsyncUploadTask runningTask = null;

                synchronized (mRunningTaskMap) {
                    for (Map.Entry<Future<QsyncTaskResult>, QsyncUploadTask> entry : mRunningTaskMap.entrySet()) {
                        runningTask = entry.getValue();
                        if (runningTask != null) {
                            if (runningTask == task) {
                                taskFuture = entry.getKey();
                                break;
                            }
                        }
                    }
                }

                if (taskFuture != null) {
                    int index = mRunningTaskFutureList.indexOf(taskFuture);
                    removeRunningTaskAt(index);
                }

                result = true;
            }
        } catch (Exception e) {
            DebugLog.log(e);
            result = false;
        }

        return result;
    }


    /**
     * Cancels the task of the first running future, marks it with setCancelByAPP() and returns
     * right away. Neither running collection is changed here; the entry stays until the task
     * reports back through update() or is removed some other way.
     */
    public static synchronized boolean cancelAllRunningTasksAndThread() {
        boolean result = true;
        try {
            Future<QsyncTaskResult> taskFuture = null;
            QsyncUploadTask task = null;
            while (mRunningTaskFutureList.size() > 0) {
                taskFuture = (Future<QsyncTaskResult>) mRunningTaskFutureList.get(0);
                task = mRunningTaskMap.get(taskFuture);
                if (task != null) {
                    task.cancel();
                    task.setCancelByAPP();
                    taskFuture.cancel(true);
                    return true;
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
            result = false;
        }

        return result;
    }

    /**
     * Takes the head of the future list each time: cancels its task, clears that task's
     * uploaded-name entry and, if the future is done, removes it from both collections. After
     * cancel(true) the Future contract makes isDone() true, so the early exit that clears both
     * collections and returns false is reached only when the map has no task for a future that is
     * still pending.
     */
    public static synchronized boolean removeAllRunningTasks() {
        boolean result = true;
        try {
            Future<QsyncTaskResult> taskFuture = null;
            QsyncUploadTask task = null;
            while (mRunningTaskFutureList.size() > 0) {
                taskFuture = (Future<QsyncTaskResult>) mRunningTaskFutureList.get(0);
                task = mRunningTaskMap.get(taskFuture);
                if (task != null) {
                    task.cancel();
                    taskFuture.cancel(true);
                    task.removeUploadedFileNameMap(task.getServer().getUniqueID(), FileUtils.getFileName(task.getLocalFileName()));
                }

                if (taskFuture.isDone()) {
                    mRunningTaskFutureList.remove(0);
                    if (mRunningTaskMap.remove(taskFuture) == null) {
                        DebugLog.log("mRunningTaskMap.remove() returns null! wth!!!");
                    }
                } else {
                    mRunningTaskFutureList.clear();
                    mRunningTaskMap.clear();
                    DebugLog.log("taskFuture.isDone() returns false");
                    return false;
                }

            }
        } catch (Exception e) {
            DebugLog.log(e);
            result = false;
        }

        return result;
    }

    /**
     * Scans the running futures by position and, for each one whose task belongs to serverID,
     * cancels it, clears its uploaded-name entry and removes it from both collections.
     */
    public static synchronized boolean removeRunningTasksByServerID(String serverID) {
        boolean result = true;
        try {
            Future<QsyncTaskResult> taskFuture = null;
            QsyncUploadTask task = null;
            int i = 0;
            while (mRunningTaskFutureList.size() > 0 && i < mRunningTaskFutureList.size()) {
                taskFuture = (Future<QsyncTaskResult>) mRunningTaskFutureList.get(i);
                task = mRunningTaskMap.get(taskFuture);
                if (task != null && task.getServer().getUniqueID().equals(serverID)) {
                    task.cancel();
                    taskFuture.cancel(true);
                    task.removeUploadedFileNameMap(task.getServer().getUniqueID(), FileUtils.getFileName(task.getLocalFileName()));
                    mRunningTaskFutureList.remove(i);
                    if (mRunningTaskMap.remove(taskFuture) == null) {
                        DebugLog.log("mRunningTaskMap.remove() returns null! wth!!!");
                    }
                }
                ++i;
            }
        } catch (Exception e) {
            DebugLog.log(e);
            result = false;
        }

        return result;
    }

    /**
     * Moves every task whose status is not 1, 5, 4 or 3 back to 0, clears its progress and speed,
     * and stores it. The overwrite policy is left unchanged and the manager is not woken; the
     * manager loop calls this during auto-retry.
     */
    public static synchronized void setAllIncompletedNotStoppedTaskToWaiting(Context context) {
        if (context != null) {
            if (mTaskList != null && mTaskList.size() > 0) {
                Iterator iterator = mTaskList.listIterator();
                QsyncUploadTask task = null;

                while (iterator.hasNext()) {
                    task = (QsyncUploadTask) iterator.next();
                    if (task.getStatus() == 1) {
                        continue;
                    } else if (task.getStatus() == 5) {
                        continue;
                    } else if (task.getStatus() == 4) {
                        continue;
                    } else if (task.getStatus() == 3) {
                        continue;
                    }

                    task.setStatus(0);
                    task.setTransferedFileLengthInBytes(0);
                    task.setAverageSpeed(0.0f);
                    updateTaskInDatabase(context, task, false);
                }
            }
        }
    }

    /**
     * Like the helper above, but status 4 is also reset, and each reset task gets the overwrite
     * policy from the upload_rule preference: 1 selects OVERWRITE_RULE_SKIP_EXISTING, any other
     * value OVERWRITE_RULE_OVERWRITE. Tasks with status 1, 5 or 3 are left alone, and the manager
     * is not woken.
     */
    public static synchronized void setAllIncompletedTaskToWaiting(Context context) {
        if (context != null) {
            if (mTaskList != null && mTaskList.size() > 0) {
                Iterator iterator = mTaskList.listIterator();
                QsyncUploadTask task = null;
                SharedPreferences settings = context.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
                int ruleInt = settings.getInt("upload_rule", 0);
                int newRule = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;
                if (ruleInt == 1) {
                    newRule = QCL_FileTransferPolicy.OVERWRITE_RULE_SKIP_EXISTING;
                } else {
                    newRule = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;
                }

                while (iterator.hasNext()) {
                    task = (QsyncUploadTask) iterator.next();
                    if (task.getStatus() == 1) {
                        continue;
                    } else if (task.getStatus() == 5) {
                        continue;
                    } else if (task.getStatus() == 3) {
                        continue;
                    }

                    task.setStatus(0);
                    task.setTransferedFileLengthInBytes(0);
                    task.setAverageSpeed(0.0f);
                    task.setOverwritePolicy(newRule);
                    updateTaskInDatabase(context, task, false);
                }
            }
        }
    }

    /**
     * Resets every task except status 1, status 5, and status 4 tasks whose isCancelledByAPP() is
     * false. Status 3 is not excluded here. Each reset task gets the upload_rule policy, zero
     * progress and a stored row. The manager is not woken.
     */
    public static synchronized void setAllIncompletedNotStopTaskToWaiting(Context context) {
        if (context != null) {
            if (mTaskList != null && mTaskList.size() > 0) {
                Iterator iterator = mTaskList.listIterator();
                QsyncUploadTask task = null;
                SharedPreferences settings = context.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
                int ruleInt = settings.getInt("upload_rule", 0);
                int newRule = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;
                if (ruleInt == 1) {
                    newRule = QCL_FileTransferPolicy.OVERWRITE_RULE_SKIP_EXISTING;
                } else {
                    newRule = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;
                }

                while (iterator.hasNext()) {
                    task = (QsyncUploadTask) iterator.next();
                    if (task.getStatus() == 1) {
                        continue;
                    } else if (task.getStatus() == 5) {
                        continue;
                    } else if (task.getStatus() == 4 && task.isCancelledByAPP() == false) {
                        continue;
                    }

                    task.setStatus(0);
                    task.setTransferedFileLengthInBytes(0);
                    task.setAverageSpeed(0.0f);
                    task.setOverwritePolicy(newRule);
                    updateTaskInDatabase(context, task, false);
                }
            }
        }
    }

    /**
     * Resets tasks of one server whose status is not 1, 5, 4 or 3, applying the upload_rule
     * policy. The flag only records whether at least one task was reset, and the manager is woken
     * only in that case.
     */
    public static synchronized void setAllIncompletedNotStoppedTaskToWaitingByServerID(Context context, String serverID) {
        boolean isNewTaskInserted = false;
        if (context != null) {
            if (mTaskList != null && mTaskList.size() > 0) {
                Iterator iterator = mTaskList.listIterator();
                QsyncUploadTask task = null;
                SharedPreferences settings = context.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
                int ruleInt = settings.getInt("upload_rule", 0);
                int newRule = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;
                if (ruleInt == 1) {
                    newRule = QCL_FileTransferPolicy.OVERWRITE_RULE_SKIP_EXISTING;
                } else {
                    newRule = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;
                }

                while (iterator.hasNext()) {
                    task = (QsyncUploadTask) iterator.next();
                    if (task.getStatus() == 1) {
                        continue;
                    } else if (task.getStatus() == 5) {
                        continue;
                    } else if (task.getStatus() == 4) {
                        continue;
                    } else if (task.getStatus() == 3) {
                        continue;
                    }

                    String serverUniqueID = task.getServer().getUniqueID();
                    if (serverUniqueID.equals(serverID)) {
                        task.setStatus(0);
                        task.setTransferedFileLengthInBytes(0);
                        task.setAverageSpeed(0.0f);
                        task.setOverwritePolicy(newRule);
                        updateTaskInDatabase(context, task, false);
                        if (isNewTaskInserted == false) {
                            isNewTaskInserted = true;
                        }
                    }
                }
            }
        }

        if (isNewTaskInserted == true) {
            notifyUploadManagerThread();
        }
    }

    /**
     * Same as the by-server helper above, but status 4 tasks of that server are reset too; only
     * statuses 1, 5 and 3 are skipped. The manager is woken when at least one task changed.
     */
    public static synchronized void setAllIncompletedTaskToWaitingByServerID(Context context, String serverID) {
        boolean isNewTaskInserted = false;

        if (context != null) {
            if (mTaskList != null && mTaskList.size() > 0) {
                Iterator iterator = mTaskList.listIterator();
                QsyncUploadTask task = null;
                SharedPreferences settings = context.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
                int ruleInt = settings.getInt("upload_rule", 0);
                int newRule = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;
                if (ruleInt == 1) {
                    newRule = QCL_FileTransferPolicy.OVERWRITE_RULE_SKIP_EXISTING;
                } else {
                    newRule = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;
                }

                while (iterator.hasNext()) {
                    task = (QsyncUploadTask) iterator.next();
                    if (task.getStatus() == 1) {
                        continue;
                    } else if (task.getStatus() == 5) {
                        continue;
                    } else if (task.getStatus() == 3) {
                        continue;
                    }

                    String serverUniqueID = task.getServer().getUniqueID();
                    if (serverUniqueID.equals(serverID)) {
                        task.setStatus(0);
                        task.setTransferedFileLengthInBytes(0);
                        task.setAverageSpeed(0.0f);
                        task.setOverwritePolicy(newRule);
                        updateTaskInDatabase(context, task, false);
                        if (isNewTaskInserted == false) {
                            isNewTaskInserted = true;
                        }
                    }
                }
            }
        }

        if (isNewTaskInserted == true) {
            notifyUploadManagerThread();
        }
    }

    /**
     * Resets every task whose status is not 1, 5 or 3 to 0 and sets its force flag. These changes
     * are made in memory only: no row is updated and the manager is not woken. The force flag is
     * what setAllIncompletedTaskToPaused checks to leave a task running.
     */
    public static synchronized void setAllIncompletedTaskToWaitingForce3G(Context context) {
        if (context != null) {
            if (mTaskList != null && mTaskList.size() > 0) {
                Iterator iterator = mTaskList.listIterator();
                QsyncUploadTask task = null;

                while (iterator.hasNext()) {
                    task = (QsyncUploadTask) iterator.next();
                    if (task.getStatus() == 1) {
                    } else if (task.getStatus() == 5) {
                    } else if (task.getStatus() == 3) {
                    } else {
                        task.setStatus(0);
                        task.setTransferedFileLengthInBytes(0);
                        task.setAverageSpeed(0.0f);
                        task.setForce3GTransfer(true);
                    }
                }
            }
        }
    }

    /**
     * Puts every status 5 task back to 0 with the overwrite policy forced to
     * OVERWRITE_RULE_OVERWRITE, whatever the upload_rule preference says, and stores each one.
     */
    public static synchronized void setAllSkippedTaskToOverwriteWaiting(Context context) {
        if (context != null) {
            if (mTaskList != null && mTaskList.size() > 0) {
                Iterator iterator = mTaskList.listIterator();
                QsyncUploadTask task = null;

                while (iterator.hasNext()) {
                    task = (QsyncUploadTask) iterator.next();
                    if (task.getStatus() == 5) {

                        task.setStatus(0);
                        task.setTransferedFileLengthInBytes(0);
                        task.setAverageSpeed(0.0f);
                        task.setOverwritePolicy(QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE);
                        updateTaskInDatabase(context, task, false);
                    }
                }
            }
        }
    }

    /**
     * Resets every task except status 1 and 3 (so 4 and 5 are included) to 0, with the upload_rule
     * policy, and stores each. The manager is not woken.
     */
    public static synchronized void setAllIncompletedAndSkippedTaskToWaiting(Context context) {
        if (context != null) {
            if (mTaskList != null && mTaskList.size() > 0) {
                Iterator iterator = mTaskList.listIterator();
                QsyncUploadTask task = null;
                SharedPreferences settings = context.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
                int ruleInt = settings.getInt("upload_rule", 0);
                int newRule = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;
                if (ruleInt == 1) {
                    newRule = QCL_FileTransferPolicy.OVERWRITE_RULE_SKIP_EXISTING;
                } else {
                    newRule = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;
                }

                while (iterator.hasNext()) {
                    task = (QsyncUploadTask) iterator.next();
                    if (task.getStatus() == 1) {
                        continue;
                    } else if (task.getStatus() == 3) {
                        continue;
                    }

                    task.setStatus(0);
                    task.setTransferedFileLengthInBytes(0);
                    task.setAverageSpeed(0.0f);
                    task.setOverwritePolicy(newRule);
                    updateTaskInDatabase(context, task, false);
                }
            }
        }
    }

    /**
     * Tasks with status 7 or 2 go back to 0 with zero progress, and their network policy is set
     * from the wifi_only preference: a value of 1 gives policy 1, anything else gives 0. Both
     * statuses receive the same treatment.
     */
    public static synchronized void setAllWifiOnlyFailedTaskToWaiting(Context context) {
        if (context != null) {
            if (mTaskList != null && mTaskList.size() > 0) {
                Iterator iterator = mTaskList.listIterator();
                QsyncUploadTask task = null;
                SharedPreferences settings = context.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
                int wifiOnly = settings.getInt("wifi_only", 0);
                int networkPolicy = 0;
                if (wifiOnly == 1) {
                    networkPolicy = 1;
                } else {
                    networkPolicy = 0;
                }

                while (iterator.hasNext()) {
                    task = (QsyncUploadTask) iterator.next();
                    if (task.getStatus() == 7) {

                        task.setNetworkPolicy(networkPolicy);
                        task.setStatus(0);
                        task.setTransferedFileLengthInBytes(0);
                        task.setAverageSpeed(0.0f);

                        updateTaskInDatabase(context, task, false);
                    } else if (task.getStatus() == 2) {

                        task.setNetworkPolicy(networkPolicy);
                        task.setStatus(0);
                        task.setTransferedFileLengthInBytes(0);
                        task.setAverageSpeed(0.0f);

                        updateTaskInDatabase(context, task, false);
                    }
                }
            }
        }
    }

    /**
     * Sets every task except status 1 and 5 to status 4 and stores it. Unlike pauseTaskInDatabase,
     * it does not cancel a running future; only the status changes. The shared speed resets even
     * when the list is null.
     */
    public static synchronized void setAllIncompletedTaskToStopped(Context context) {
        if (context != null) {
            if (mTaskList != null) {
                Iterator iterator = mTaskList.listIterator();
                QsyncUploadTask task = null;

                while (iterator.hasNext()) {
                    task = (QsyncUploadTask) iterator.next();
                    if (task.getStatus() == 1) {
                        continue;
                    } else if (task.getStatus() == 5) {
                        continue;
                    }

                    task.setStatus(4);
                    updateTaskInDatabase(context, task, false);
                }
            }
            CommonResource.setAutoPhotoUploadAverageSpeed(0);
        }
    }

    /**
     * Same as setAllIncompletedTaskToStopped, limited to tasks whose server unique ID equals
     * serverID; the shared speed is reset in every case where the context is non-null.
     */
    public static synchronized void setAllIncompletedTaskToStoppedByServerID(Context context, String serverID) {
        if (context != null) {
            if (mTaskList != null) {
                Iterator iterator = mTaskList.listIterator();
                QsyncUploadTask task = null;

                while (iterator.hasNext()) {
                    task = (QsyncUploadTask) iterator.next();
                    if (task.getStatus() == 1) {
                        continue;
                    } else if (task.getStatus() == 5) {
                        continue;
                    }

                    String serverUniqueID = task.getServer().getUniqueID();
                    if (serverUniqueID.equals(serverID)) {
                        task.setStatus(4);
                        updateTaskInDatabase(context, task, false);
                    }
                }
            }
            CommonResource.setAutoPhotoUploadAverageSpeed(0);
        }
    }

    /**
     * For each task not in status 1 or 5: when its force flag is false, the network is available
     * and the connective type is not 2, the task is cancelled if running, set to status 7 and
     * stored. A task with the force flag set keeps running. setAllWifiOnlyFailedTaskToWaiting
     * later returns status 7 tasks to 0.
     */
    public static synchronized void setAllIncompletedTaskToPaused(Context context) {
        if (context != null) {
            if (mTaskList != null) {
                Iterator iterator = mTaskList.listIterator();
                QsyncUploadTask task = null;

                while (iterator.hasNext()) {
                    task = (QsyncUploadTask) iterator.next();
                    if (task.getStatus() == 1) {
                        continue;
                    } else if (task.getStatus() == 5) {
                        continue;
                    }

                    if (task.isForce3GTransfer() == false && QCL_NetworkCheck.networkIsAvailable(context) && QCL_NetworkCheck.getConnectiveType() != 2) {
                        cancelRunningTask(task);
                        task.setStatus(7);
                        updateTaskInDatabase(context, task, false);
                    }
                }
            }
            CommonResource.setAutoPhotoUploadAverageSpeed(0);
        }
    }

    /**
     * Reads the upload_rule preference once and writes the matching policy to every task except
     * status 1 and 5, without changing any status.
     */
    public static synchronized void updateAllIncompletedTaskOverwritePolicy(Context context) {
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
            int ruleInt = settings.getInt("upload_rule", 0);
            int newRule = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;
            if (ruleInt == 1) {
                newRule = QCL_FileTransferPolicy.OVERWRITE_RULE_SKIP_EXISTING;
            } else {
                newRule = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;
            }

            if (mTaskList != null) {
                if (mTaskList.size() > 0) {
                    Iterator iterator = mTaskList.listIterator();
                    QsyncUploadTask task = null;

                    while (iterator.hasNext()) {
                        task = (QsyncUploadTask) iterator.next();
                        if (task.getStatus() == 1) {
                            continue;
                        } else if (task.getStatus() == 5) {
                            continue;
                        }
                        task.setOverwritePolicy(newRule);
                        updateTaskInDatabase(context, task, false);
                    }

                }
            }
        }
    }

    /**
     * Collects tasks with status 0 in mTaskList order and stops once numberOfItemsToReturn are
     * found. The sort only reorders the items already picked, so with a limit of 1 the task
     * returned is simply the first waiting one in list order, not the earliest inserted. Returns
     * null for a missing or empty list.
     */
    private ArrayList<QsyncUploadTask> getSortedWaitingItems(int numberOfItemsToReturn) {
        if (mTaskList != null && mTaskList.size() > 0) {
            ArrayList<QsyncUploadTask> sortedList = new ArrayList<QsyncUploadTask>();
            Iterator iterator = mTaskList.listIterator();
            QsyncUploadTask task = null;

            while (iterator.hasNext()) {
                task = (QsyncUploadTask) iterator.next();
                if (task.getStatus() == 0) {
                    sortedList.add(task);
                    if (sortedList.size() == numberOfItemsToReturn) {
                        break;
                    }
                }
            }

            if (sortedList.size() > 0) {
                QsyncUploadTaskManager.InsertTimeComparator comparator = new QsyncUploadTaskManager.InsertTimeComparator();
                Collections.sort(sortedList, comparator);
            }

            return sortedList;
        }

        return null;
    }

    /**
     * Returns true for a missing or empty list. Otherwise it returns false at the first task whose
     * status is not 1, 4, 5 or 6; for example, statuses [1, 4, 0] return false at the third task.
     * Null entries are skipped.
     */
    private boolean areAllQsyncItemsUploaded() {
        if (mTaskList != null && mTaskList.size() > 0) {
            Iterator iterator = mTaskList.listIterator();
            QsyncUploadTask task = null;

            while (iterator.hasNext()) {
                task = (QsyncUploadTask) iterator.next();
                int status = 1;

                if (null == task) {
                    status = 1;
                } else {
                    status = task.getStatus();
                }

                if (task != null) {
                    if (status != 1 &&
                            status != 4 &&
                            status != 5 &&
                            status != 6) {

                        DebugLog.log("task.getStatus() : " + task.getStatus());
                        return false;
                    }
                }

            }
        }

        return true;
    }

    /**
     * Appends every stored row to mTaskList, which must already exist; initialize() creates the
     * list just before calling this. With a null context nothing is loaded.
     */
    private void loadDatabase() {
        if (mContext != null) {
            QsyncUploadTaskDatabaseManager dbManager = new QsyncUploadTaskDatabaseManager(mContext);
            mTaskList.addAll(dbManager.queryAll());
            dbManager.close();
        }
    }

    @Override
    public void update(Observable o, Object taskObj) {
        try {
            QsyncUploadTask task = (QsyncUploadTask) taskObj;
            if (task != null) {
                DebugLog.log("local file: " + task.getLocalFileName());
                DebugLog.log("remote folder: " + task.getRemoteFolderPath());
                if (task.isCancelled() == false) {
                    DebugLog.log("updateTaskInDatabase() - task status: " + task.getStatus());
                    if (task.getStatus() == 6) {
                        removeTask(task);
                    } else if (task.getStatus() == 5) {
                        updateTaskInDatabase(task, true);
                    } else {
                        updateTaskInDatabase(task, task.getStatus() == 1);
                    }
                }

                // Done for cancelled and finished tasks alike; it removes the running entry and so
                // frees the single slot that addTaskToThreadPool checks.
                removeRunningTask(task);
                if (mContext != null) {
                    QsyncService.showNotificationInfo();
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        } finally {
            // In finally so the manager is woken even after an exception, letting the next waiting
            // task start without waiting out the one-minute timeout.
            notifyUploadManagerThread();
        }
    }

    /**
     * Posted through mHandler by the manager loop when idle, and removed at the start of each pass
     * and in deinitialize(). It runs on the handler's thread and only wakes the manager.
     */
    private final Runnable NotifyManageThreadRunnable = new Runnable() {
        public void run() {
            try {
                QsyncUploadTaskManager.notifyUploadManagerThread();
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
    };
}
