/*
 * Runs a background Android service that turns new photos and videos in the device media store
 * into upload tasks for one or two configured servers, and exposes static controls over the shared
 * task queue held by QsyncUploadTaskManager. onCreate starts one handler thread, and
 * onStartCommand and onDestroy post INIT and DEINIT to it, so initialization and teardown run in
 * the order they were posted. Initialization loads the server list, queues media whose ids are
 * above the id saved for each observed uri, then registers content observers whose changes come
 * back through notifyImageVideoContentChanged. The server list, task manager and ready and inited
 * flags are static and shared, and several methods lock on the class around them. Pause flags,
 * folder choice, network and overwrite rules are read from the qsync_preferences store each time
 * they are needed.
 */
package com.zendavel.qsync.qsync;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;

import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.common.SystemConfig;
import com.zendavel.qsync.common.util.MediaStoreUtil;
import com.zendavel.qsync.common.util.QgenieAutoUploadAlbumSelectHelper;
import com.zendavel.qsync.common.util.ServerAutoUploadAlbumSelectHelper;
import com.zendavel.tutkcontroller.TutkTunnelWrapper;
import com.lanmetro.base.wrapper.loginmanager.cloud.QBW_CloudLinkInfoManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.database.data.QCL_DeviceAlbumItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.definevalue.QCL_FileTransferPolicy;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

@Deprecated
public class QsyncService extends Service implements ImageVideoContentUpdateListener {
    public static final String SERVICE_NAME = "QsyncService";
    private static final String TAG = "QsyncService - ";
    /**
     * Message codes handled by mHandler on the service's handler thread: INIT runs the initialize
     * runnable, DEINIT the deinitialize one.
     */
    public static final int INIT = 0;
    public static final int DEINIT = 1;

    /**
     * Built in the static block as the video uris followed by the image uris, four entries in all.
     * Initialization walks it to find backlog media, save per-uri ids and register one observer
     * per uri.
     */
    public static final Uri[] OBSERVED_MEDIA_URIS;

    public static final Uri[] OBSERVED_IMAGE_URIS = new Uri[]{MediaStore.Images.Media.INTERNAL_CONTENT_URI, MediaStore.Images.Media.EXTERNAL_CONTENT_URI};
    public static final Uri[] OBSERVED_VIDEO_URIS = new Uri[]{MediaStore.Video.Media.INTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI};
    public static final int MEDIA_TYPE_IMAGE = 1;

    /**
     * Servers that receive auto-upload tasks, rebuilt on each full initialization from the server
     * controller. It is static, so it outlives any one service instance, and deinit,
     * notifyImageVideoContentChanged and actionRemoveTasksByServer lock on the class while
     * touching it.
     */
    private static ArrayList<QCL_Server> mServerList = new ArrayList<QCL_Server>();

    /**
     * Created in initialization and set back to null in deinit. Every task built here is added to
     * it and given it as its manager.
     */
    private static QsyncUploadTaskManager mCameraUploadManager = null;

    private final MyBinder mBinder = new MyBinder();
    private ContentResolver mContentResolver = null;
    /**
     * Keyed by server unique id. Deinit interrupts each thread found for a server in mServerList
     * and replaces its entry with null.
     */
    private HashMap<String, Thread> mAddExistingPhotoToDatabaseThreadHashMap = new HashMap<String, Thread>();
    /**
     * One observer per entry of OBSERVED_MEDIA_URIS while the service is initialized. It is
     * unregistered and cleared before new observers are registered and again in deinit.
     */
    private ArrayList<QsyncMediaTableObserver> mMediaObservers = new ArrayList<QsyncMediaTableObserver>();
    private static Context mAppContext = null;
    /**
     * Set false while initialization or the existing-photo scan is running and back to true when
     * each ends, including after an exception.
     */
    private static boolean mIsReady = true;
    /**
     * Total media row count from the last existing-photo scan; stays 0 until one finishes.
     */
    private static int mFakedMediaTotalCount = 0;

    /**
     * Static, so a service instance created after onDestroy in the same process reuses the thread
     * and handler made by the first onCreate.
     */
    private static HandlerThread mHandlerThread = null;
    private static Handler mHandler = null;

    private static HandlerThread mStatusHandlerThread = null;
    private static Handler mStatusHandler = null;
    /**
     * Message codes for mStatusHandler. Each public control method below sends its code when the
     * status handler and thread are both set, and otherwise runs its action directly on the
     * calling thread.
     */
    private static final int STATUS_START_ALL_INCOMPLETED_TASKS = 0;
    private static final int STATUS_START_ALL_OVERWRITE_SKIPPED_TASKS = 1;
    private static final int STATUS_START_ALL_INCOMPLETED_WIFI_PAUSED_TASKS = 2;
    private static final int STATUS_STOP_ALL_TASKS = 3;
    private static final int STATUS_PAUSE_ALL_TASKS = 4;
    private static final int STATUS_REMOVE_ALL_COMPLETED_TASKS = 5;
    private static final int STATUS_UPDATE_ALL_INCOMPLETED_TASKS_OVERWRITE_POLICY = 6;
    private static final int STATUS_REMOVE_ALL_TASKS = 7;
    private static final int STATUS_START_ALL_INCOMPLETE_AND_SKIPPED_TASKS = 8;
    private static final int STATUS_CANCEL_ALL_RUNNING_TASKS = 9;
    private static final int STATUS_START_ALL_INCOMPLETED_TASKS_FORCE_3G = 10;
    private static final int STATUS_UPDATE_PREFERENCE_LATEST_MEDIA_ID = 11;
    private static final int STATUS_REMOVE_TASKS_BY_SERVER = 12;

    /**
     * Reentry flag for the action methods; its rules are described at
     * actionRemoveAllCompletedTasks.
     */
    private static boolean mPrevoiusActionCompleted = true;
    /**
     * True once initialization has run; deinit sets it back to false so the next INIT runs full
     * setup again.
     */
    private static boolean mIsInited = false;

    static {
        // The block reads both arrays, so it has to stay after their declarations for them to be
        // filled in. Example of the result: video internal, video external, image internal, image
        // external.
        int index = 0;
        OBSERVED_MEDIA_URIS = new Uri[OBSERVED_IMAGE_URIS.length + OBSERVED_VIDEO_URIS.length];
        for (int i = 0; i < OBSERVED_VIDEO_URIS.length; i++) {
            OBSERVED_MEDIA_URIS[index++] = OBSERVED_VIDEO_URIS[i];
        }
        for (int i = 0; i < OBSERVED_IMAGE_URIS.length; i++) {
            OBSERVED_MEDIA_URIS[index++] = OBSERVED_IMAGE_URIS[i];
        }
    }

    /**
     * Returned from onBind so a bound client in the same process can reach this instance directly
     * through getService.
     */
    public class MyBinder extends Binder {
        public QsyncService getService() {
            return QsyncService.this;
        }
    }

    /**
     * The addTask argument is not read; any exception from the status refresh is only logged.
     */
    public void showNotification(boolean addTask) {
        try {
            showNotificationInfo();
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    public static boolean isReady() {
        return mIsReady;
    }

    /**
     * Returns true only when neither pause flag is set and the stored incomplete count parses to a
     * number above 0. A missing context or a null count gives false, and a non-numeric count would
     * throw NumberFormatException from Integer.valueOf.
     */
    public static boolean isWorking() {
        if (null != mAppContext) {
            int pauseServerUpload = mAppContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getInt("pause_photo_auto_upload", 0);
            int pauseQGenieUpload = mAppContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getInt("pause_qgenie_photo_auto_upload", 0);

            if ((0 == pauseServerUpload) && (0 == pauseQGenieUpload)) { // is not paused
                if (null != CommonResource.getAutoPhotoUploadIncompleteCount()) {
                    if (Integer.valueOf(CommonResource.getAutoPhotoUploadIncompleteCount()) > 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Sets both pause flags to 1 with commit, which writes synchronously. Running tasks are not
     * touched here; the flags are read by isWorking, showNotificationInfo and
     * notifyImageVideoContentChanged. Nothing happens before onCreate has stored the context.
     */
    public static void pause() {
        if (null != mAppContext) {
            mAppContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).edit().putInt("pause_photo_auto_upload", 1).commit();
            mAppContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).edit().putInt("pause_qgenie_photo_auto_upload", 1).commit();
        }
    }

    /**
     * Clears both pause flags. It does not wake the upload thread or restart paused tasks; callers
     * use the start methods for that.
     */
    public static void resume() {
        if (null != mAppContext) {
            mAppContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).edit().putInt("pause_photo_auto_upload", 0).commit();
            mAppContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).edit().putInt("pause_qgenie_photo_auto_upload", 0).commit();
        }
    }

    /**
     * Recomputes the upload counters stored in CommonResource and refreshes the notification when
     * something is still outstanding.
     */
    public static void showNotificationInfo() {
        int fileItemTotalCount = 0;
        int fileItemSuccessCount = 0;
        int fileItemFailedCount = 0;

        ArrayList<QsyncUploadTask> taskList = QsyncUploadTaskManager.getTaskList();

        if (null != taskList) {
            fileItemTotalCount = taskList.size();
            DebugLog.log(TAG + "fileItemTotalCount: " + fileItemTotalCount);
            for (int i = 0; i < fileItemTotalCount; i++) {
                // statuses 1 and 5 count as finished
                if (taskList.get(i).getStatus() == 1 ||
                        taskList.get(i).getStatus() == 5) {
                    fileItemSuccessCount++;
                }
            }
            // Everything not in status 1 or 5 counts as failed, waiting tasks included. Example:
            // 10 tasks with 6 finished gives success 6 and failed 4, stored as the strings "10",
            // "6" and "4".
            fileItemFailedCount = fileItemTotalCount - fileItemSuccessCount;
            DebugLog.log(TAG + "fileItemTotalCount: " + fileItemTotalCount + ", fileItemSuccessCount: " + fileItemSuccessCount);
        }
        CommonResource.setAutoPhotoUploadInfo(Integer.toString(fileItemTotalCount), Integer.toString(fileItemSuccessCount), Integer.toString(fileItemFailedCount));

        if (null != mAppContext) {
            int pauseServerUpload = mAppContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getInt("pause_photo_auto_upload", 0);
            int pauseQGenieUpload = mAppContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getInt("pause_qgenie_photo_auto_upload", 0);
            // Upload counts as available when at least one server in mServerList has its own pause
            // flag at 0. A paused server of one kind does not block the other kind.
            boolean uploadAvailable = false;
            if (mServerList.size() > 0) {
                for (QCL_Server item : mServerList) {
                    if ((true == item.isQGenie()) && (0 == pauseQGenieUpload)) {
                        uploadAvailable = true;
                    }
                    if ((false == item.isQGenie()) && (0 == pauseServerUpload)) {
                        uploadAvailable = true;
                    }
                }
            }

            if (uploadAvailable && fileItemFailedCount > 0) {
                DebugLog.log(TAG + "updateNotification");
                CommonResource.updateNotification(mAppContext);
            }
        }
    }

    /**
     * Drops the task from the running set before the task list, then wakes the upload manager
     * thread so it notices the change, then refreshes the counters.
     */
    public static void removeTask(QsyncUploadTask task) {
        QsyncUploadTaskManager.removeRunningTask(task);
        QsyncUploadTaskManager.removeTask(task);
        QsyncUploadTaskManager.notifyUploadManagerThread();
        showNotificationInfo();
    }

    /**
     * Marks the task with status 4 and records it as paused in the database after removing it from
     * the running set; a null task is ignored.
     */
    public static void stopTask(QsyncUploadTask task) {
        if (null != task) {
            QsyncUploadTaskManager.removeRunningTask(task);
            task.setStatus(4);
            QsyncUploadTaskManager.pauseTaskInDatabase(mAppContext, task);
            QsyncUploadTaskManager.notifyUploadManagerThread();
        }
    }

    /**
     * Resets the task through retry, records it as started in the database, then wakes the upload
     * thread so it picks the task up.
     */
    public static void startTask(QsyncUploadTask task) {
        if (null != task) {

            task.retry();
            QsyncUploadTaskManager.startTaskInDatabase(mAppContext, task);
            QsyncUploadTaskManager.notifyUploadManagerThread();
            showNotificationInfo();
        }
    }

    /**
     * Adds one task per cursor row that has a non-empty _data path and returns the row count, not
     * the number of tasks added. Example: 5 rows with one null path adds 4 tasks and returns 5.
     * wifiOnly 1 maps to network policy 1 and any other value to 0; uploadRule 1 maps to
     * skip-existing and any other value to overwrite.
     */
    private int addUploadTaskFromSelectAlbum(Cursor cursor, QCL_Server uploadServer, int wifiOnly, int uploadRule) {
        boolean firstTask = true;
        Cursor imageCursor = cursor;
        int imageCount = 0;

        if (imageCursor != null) {
            imageCount = imageCursor.getCount();
        }
        DebugLog.log(" addUploadTaskFromSelectAlbum imageCount: " + imageCount);
        // Without moveToFirst the cursor sits before the first row and getString would fail.
        if (null != imageCursor) imageCursor.moveToFirst();

        if (imageCount > 0) {
            do {
                String mediaPath = imageCursor.getString(imageCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));

                if (null != mediaPath && mediaPath.length() > 0) {
                    QsyncUploadTask task = new QsyncUploadTask();
                    task.setServer(uploadServer);
                    task.setLocalFileName(mediaPath);
                    task.setRemoteFolderPath(uploadServer.getPhotoAutoUploadPath());
                    // set network policy setting
                    if (1 == wifiOnly) {
                        task.setNetworkPolicy(1);
                    } else {
                        task.setNetworkPolicy(0);
                    }

                    // set overwrite policy setting
                    if (1 == uploadRule) {
                        task.setOverwritePolicy(QCL_FileTransferPolicy.OVERWRITE_RULE_SKIP_EXISTING);
                    } else {
                        task.setOverwritePolicy(QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE);
                    }
                    task.setManager(mCameraUploadManager);
                    mCameraUploadManager.addTask(task);

                    // Only the first added task wakes the upload manager thread, after which the
                    // calling thread sleeps one second before adding the rest. Later tasks are
                    // only added; the caller notifies once more after all queries.
                    if (firstTask) {
                        firstTask = false;
                        QsyncUploadTaskManager.notifyUploadManagerThread();
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Runs for every added task, and each call scans the whole task list.
                    showNotificationInfo();
                }
            } while (imageCursor.moveToNext());
        }
        return imageCount;
    }

    @Override
    public IBinder onBind(Intent intent) {
        DebugLog.log(TAG + "onBind() called");
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DebugLog.log(TAG + "onStartCommand() called");

        if (null != mHandler && mHandlerThread != null) {
            mHandler.sendEmptyMessage(INIT);
        }

        return Service.START_STICKY;

    }

    public void onStart(Intent intent, int startId) {
        DebugLog.log(TAG + "onStart() called");
        super.onStart(intent, startId);
    }

    /**
     * Stores the application context once in a static and creates the handler thread only if none
     * exists yet in this process.
     */
    public void onCreate() {
        DebugLog.log(TAG + "onCreate() called");
        super.onCreate();

        if (null == mAppContext) {
            mAppContext = getApplicationContext();
        }

        if (null == mHandlerThread && null == mHandler) {
            mHandlerThread = new HandlerThread("QsyncServiceHandlerThread");
            mHandlerThread.start();
            // Runnables run synchronously inside handleMessage, so INIT and DEINIT never overlap
            // and finish in the order they were posted.
            mHandler = new Handler(mHandlerThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case INIT:
                            Runnable doInitializeQsyncServiceRunnable = new doInitializeQsyncServiceRunnable();
                            doInitializeQsyncServiceRunnable.run();
                            break;
                        case DEINIT:
                            Runnable doDeinitializeQsyncServiceRunnable = new doDeinitializeQsyncServiceRunnable();
                            doDeinitializeQsyncServiceRunnable.run();
                            break;
                        default:
                            break;
                    }
                }
            };
        }

    }

    /**
     * Teardown is posted to the handler thread rather than done here, so it runs after any INIT
     * still in the queue. The handler thread itself keeps running.
     */
    public void onDestroy() {
        DebugLog.log(TAG + "onDestroy() called");
        try {
            if (null != mHandler && mHandlerThread != null) {
                mHandler.sendEmptyMessage(DEINIT);
            }

            super.onDestroy();
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    public void onLowMemory() {
        DebugLog.log(TAG + "onLowMemory() called");
        super.onLowMemory();
    }

    public void onRebind(Intent intent) {
        DebugLog.log(TAG + "onRebind() called");
        super.onRebind(intent);
    }

    public boolean onUnbind(Intent intent) {
        DebugLog.log(TAG + "onUnbind() called");
        return super.onUnbind(intent);
    }

    /**
     * Returns a new list holding the sorted tasks, so adding to or removing from the result leaves
     * the manager's list unchanged; the task objects themselves are shared.
     */
    public static ArrayList<QsyncUploadTask> getUploadList() {
        ArrayList<QsyncUploadTask> result = new ArrayList<QsyncUploadTask>();
        result.addAll(QsyncUploadTaskManager.getSortedTaskList());
        return result;
    }

    public static void removeAllCompletedTasks() {
        if (null != mStatusHandler && mStatusHandlerThread != null) {
            mStatusHandler.sendEmptyMessage(STATUS_REMOVE_ALL_COMPLETED_TASKS);
        } else {
            actionRemoveAllCompletedTasks();
        }
    }

    private static synchronized void actionRemoveAllCompletedTasks() {
        // The actions are synchronized on the class, so a call from another thread waits for the
        // running one; the flag drops only a nested call on the same thread. Every action sets it
        // back to true at its end. An exception thrown in between leaves it false, which blocks
        // every later action.
        if (mPrevoiusActionCompleted) {
            DebugLog.log(TAG + "actionRemoveAllCompletedTasks()");
            mPrevoiusActionCompleted = false;
            QsyncUploadTaskManager.removeAllCompletedTasks(mAppContext);
            showNotificationInfo();
            mPrevoiusActionCompleted = true;
        }
    }

    public static void removeAllTasks() {
        if (null != mStatusHandler && mStatusHandlerThread != null) {
            mStatusHandler.sendEmptyMessage(STATUS_REMOVE_ALL_TASKS);
        } else {
            actionRemoveAllTasks();
        }
    }

    /**
     * Same flag rules as actionRemoveAllCompletedTasks; clears every task through the manager and
     * then refreshes the counters.
     */
    private static synchronized void actionRemoveAllTasks() {
        if (mPrevoiusActionCompleted) {
            DebugLog.log(TAG + "actionRemoveAllTasks()");
            mPrevoiusActionCompleted = false;
            QsyncUploadTaskManager.removeAllTasks(mAppContext);
            showNotificationInfo();
            mPrevoiusActionCompleted = true;
        }
    }

    public static void startAllIncompleteTasks() {
        if (null != mStatusHandler && mStatusHandlerThread != null) {
            mStatusHandler.sendEmptyMessage(STATUS_START_ALL_INCOMPLETED_TASKS);
        } else {
            actionStartAllIncompletedTasks();
        }
    }

    /**
     * Moves incomplete tasks to waiting and wakes the upload thread so it starts on them; the
     * counters are not refreshed here.
     */
    private static synchronized void actionStartAllIncompletedTasks() {
        if (mPrevoiusActionCompleted) {
            DebugLog.log(TAG + "actionStartAllIncompletedTasks()");
            mPrevoiusActionCompleted = false;
            QsyncUploadTaskManager.setAllIncompletedTaskToWaiting(mAppContext);
            QsyncUploadTaskManager.notifyUploadManagerThread();
            mPrevoiusActionCompleted = true;
        }
    }

    public static void startAllIncompleteTasksForce3G() {
        if (null != mStatusHandler && mStatusHandlerThread != null) {
            mStatusHandler.sendEmptyMessage(STATUS_START_ALL_INCOMPLETED_TASKS_FORCE_3G);
        } else {
            actionStartAllIncompletedTasksForce3G();
        }
    }

    /**
     * Same as actionStartAllIncompletedTasks but uses the manager's force-3G variant to reset the
     * tasks.
     */
    private static synchronized void actionStartAllIncompletedTasksForce3G() {
        if (mPrevoiusActionCompleted) {
            DebugLog.log(TAG + "actionStartAllIncompletedTasks()");
            mPrevoiusActionCompleted = false;
            QsyncUploadTaskManager.setAllIncompletedTaskToWaitingForce3G(mAppContext);
            QsyncUploadTaskManager.notifyUploadManagerThread();
            mPrevoiusActionCompleted = true;
        }
    }

    public static void startAllOverwriteSkippedTasks() {
        if (null != mStatusHandler && mStatusHandlerThread != null) {
            mStatusHandler.sendEmptyMessage(STATUS_START_ALL_OVERWRITE_SKIPPED_TASKS);
        } else {
            actionStartAllOverwriteSkippedTasks();
        }
    }

    /**
     * Resets tasks skipped under the skip-existing rule to waiting with overwrite, then wakes the
     * upload thread.
     */
    private static synchronized void actionStartAllOverwriteSkippedTasks() {
        if (mPrevoiusActionCompleted) {
            DebugLog.log(TAG + "actionStartAllOverwriteSkippedTasks()");
            mPrevoiusActionCompleted = false;
            QsyncUploadTaskManager.setAllSkippedTaskToOverwriteWaiting(mAppContext);
            QsyncUploadTaskManager.notifyUploadManagerThread();
            mPrevoiusActionCompleted = true;
        }
    }

    public static void startAllIncompleteAndSkippedTasks() {
        if (null != mStatusHandler && mStatusHandlerThread != null) {
            mStatusHandler.sendEmptyMessage(STATUS_START_ALL_INCOMPLETE_AND_SKIPPED_TASKS);
        } else {
            actionStartAllIncompleteAndSkippedTasks();
        }
    }

    /**
     * Resets both incomplete and skipped tasks in one manager call, then wakes the upload thread.
     */
    private static synchronized void actionStartAllIncompleteAndSkippedTasks() {
        if (mPrevoiusActionCompleted) {
            DebugLog.log(TAG + "actionStartAllIncompleteAndSkippedTasks()");
            mPrevoiusActionCompleted = false;
            QsyncUploadTaskManager.setAllIncompletedAndSkippedTaskToWaiting(mAppContext);
            QsyncUploadTaskManager.notifyUploadManagerThread();
            mPrevoiusActionCompleted = true;
        }
    }

    public static void cancelAllRunningTasks() {
        if (null != mStatusHandler && mStatusHandlerThread != null) {
            mStatusHandler.sendEmptyMessage(STATUS_CANCEL_ALL_RUNNING_TASKS);
        } else {
            actionCancelAllRunningTasks();
        }
    }

    /**
     * Has no status-handler path and always runs on the caller's thread. Running tasks and the
     * upload thread are cancelled first, so the tasks reset to waiting are not still being
     * uploaded when the thread is woken again.
     */
    public static synchronized void cancelCurrentRunningTaskAndRestartThread(){
        if (mPrevoiusActionCompleted) {

            mPrevoiusActionCompleted = false;
            QsyncUploadTaskManager.cancelAllRunningTasksAndThread();
            QsyncUploadTaskManager.setAllIncompletedNotStopTaskToWaiting(mAppContext);
            QsyncUploadTaskManager.notifyUploadManagerThread();
            mPrevoiusActionCompleted = true;
        }
    }

    /**
     * Removes tasks from the running set and wakes the thread, but leaves their stored status
     * unchanged.
     */
    private static synchronized void actionCancelAllRunningTasks() {
        if (mPrevoiusActionCompleted) {
            DebugLog.log(TAG + "actionCancelAllRunningTasks()");
            mPrevoiusActionCompleted = false;
            QsyncUploadTaskManager.removeAllRunningTasks();
            QsyncUploadTaskManager.notifyUploadManagerThread();
            mPrevoiusActionCompleted = true;
        }
    }

    /**
     * The id travels in msg.arg1 and the uri path in msg.obj when the request is posted as a
     * message.
     */
    public static void updateLatestMediaIdToPreference(String uriPath, int maxId) {
        if (null != mStatusHandler && mStatusHandlerThread != null) {
            Message msg = Message.obtain();
            msg.what = STATUS_UPDATE_PREFERENCE_LATEST_MEDIA_ID;
            msg.arg1 = maxId;
            msg.obj = uriPath;

            mStatusHandler.sendMessage(msg);
        } else {
            actionUpdateLatestMediaIdToPreference(uriPath, maxId);
        }
    }

    /**
     * The uri path itself is the preference key, so each observed uri keeps its own last-seen id.
     * -1 is written when no server is configured, and initialization treats a negative saved id as
     * having no backlog.
     */
    private static synchronized void actionUpdateLatestMediaIdToPreference(String uriPath, int maxId) {
        if (mPrevoiusActionCompleted) {
            DebugLog.log(TAG + "actionUpdateLatestMediaIdToPreference()");
            mPrevoiusActionCompleted = false;
            if (null != mAppContext) {
                DebugLog.log("uriPath: " + uriPath + ", maxId: " + maxId);
                mAppContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).edit().putInt(uriPath, maxId).commit();
            }
            mPrevoiusActionCompleted = true;
        }
    }

    public static void startAllWifiOnlyFailedTasks() {
        if (null != mStatusHandler && mStatusHandlerThread != null) {
            mStatusHandler.sendEmptyMessage(STATUS_START_ALL_INCOMPLETED_WIFI_PAUSED_TASKS);
        } else {
            actionStartAllIncompletedWifiPausedTasks();
        }
    }

    private static synchronized void actionStartAllIncompletedWifiPausedTasks() {
        if (mPrevoiusActionCompleted) {
            DebugLog.log(TAG + "actionStartAllIncompletedWifiPausedTasks()");
            mPrevoiusActionCompleted = false;
            QsyncUploadTaskManager.setAllWifiOnlyFailedTaskToWaiting(mAppContext);
            QsyncUploadTaskManager.notifyUploadManagerThread();
            mPrevoiusActionCompleted = true;
        }
    }

    public static void stopAllTasks() {
        if (null != mStatusHandler && mStatusHandlerThread != null) {
            mStatusHandler.sendEmptyMessage(STATUS_STOP_ALL_TASKS);
        } else {
            actionStopAllTasks();
        }
    }

    /**
     * Running tasks are removed before the incomplete ones are marked stopped. The upload thread
     * is not woken afterwards.
     */
    private static synchronized void actionStopAllTasks() {
        if (mPrevoiusActionCompleted) {
            DebugLog.log(TAG + "actionStopAllTasks()");
            mPrevoiusActionCompleted = false;
            QsyncUploadTaskManager.removeAllRunningTasks();
            QsyncUploadTaskManager.setAllIncompletedTaskToStopped(mAppContext);
            mPrevoiusActionCompleted = true;
        }
    }

    public static void pauseAllTasks() {
        if (null != mStatusHandler && mStatusHandlerThread != null) {
            mStatusHandler.sendEmptyMessage(STATUS_PAUSE_ALL_TASKS);
        } else {
            actionPauseAllTasks();
        }
    }

    /**
     * Only changes stored task statuses; running tasks are not removed and the upload thread is
     * not woken.
     */
    private static synchronized void actionPauseAllTasks() {
        if (mPrevoiusActionCompleted) {
            DebugLog.log(TAG + "actionPauseAllTasks()");
            mPrevoiusActionCompleted = false;
            QsyncUploadTaskManager.setAllIncompletedTaskToPaused(mAppContext);
            mPrevoiusActionCompleted = true;
        }
    }

    public static void removeTasksByServerID(String serverID) {
        if (null != mStatusHandler && mStatusHandlerThread != null) {
            Message msg = Message.obtain();
            msg.what = STATUS_REMOVE_TASKS_BY_SERVER;
            msg.obj = serverID;
            mStatusHandler.sendMessage(msg);
        } else {
            actionRemoveTasksByServer(serverID);
        }
    }

    /**
     * Returns at once on a null or empty id, before the flag is checked. Otherwise it removes the
     * server's tasks and drops matching servers from mServerList through the iterator, so the list
     * is never changed while a for-each loop walks it and later media changes no longer queue
     * tasks for that server.
     */
    private static synchronized void actionRemoveTasksByServer(String serverID){
        if(serverID==null || serverID.equals("")){
            return;
        }
        if (mPrevoiusActionCompleted) {

            DebugLog.log(TAG + "actionRemoveTasksByServer()");
            mPrevoiusActionCompleted = false;

            QsyncUploadTaskManager.removeTasksByServerID(mAppContext, serverID);
            Iterator<QCL_Server> iterator = mServerList.iterator();
            while (iterator.hasNext()) {
                QCL_Server item = iterator.next();
                if(serverID.equals(item.getUniqueID())){
                    iterator.remove();
                }
            }
            mPrevoiusActionCompleted = true;
        }
    }

    public static void updateAllIncompletedTaskOverwritePolicy() {
        if (null != mStatusHandler && mStatusHandlerThread != null) {
            mStatusHandler.sendEmptyMessage(STATUS_UPDATE_ALL_INCOMPLETED_TASKS_OVERWRITE_POLICY);
        } else {
            changeAllIncompletedTaskPolicy();
        }
    }

    /**
     * Delegates to the manager, which reapplies the overwrite policy to incomplete tasks.
     */
    private static synchronized void changeAllIncompletedTaskPolicy() {
        if (mPrevoiusActionCompleted) {
            DebugLog.log(TAG + "changeAllIncompletedTaskPolicy()");
            mPrevoiusActionCompleted = false;
            QsyncUploadTaskManager.updateAllIncompletedTaskOverwritePolicy(mAppContext);
            mPrevoiusActionCompleted = true;
        }
    }

    /**
     * Value written by UploadExistingPhotosRunnable at the end of a scan.
     */
    public static int getFakedMediaTotalCount() {
        return mFakedMediaTotalCount;
    }

    @Override
    public void notifyImageVideoContentChanged(final QsyncMediaTableObserver observer, int maxId, String mediaPath) {

        synchronized (QsyncService.class) {
        for (QCL_Server item : mServerList) {
            if (item != null) {

                DebugLog.log("0409 notifyImageVideoContentChanged uriPath: " + observer.getUri().getPath() + ", maxId: " + maxId + ", mediaPath: " + mediaPath);

                QsyncUploadTask task = new QsyncUploadTask();

                int selectFolderOption;

                if (item.isQGenie()) {
                    DebugLog.log(TAG + "0409 notifyImageVideoContentChanged is QGenie  ");
                    selectFolderOption = mAppContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getInt("auto_upload_select_folder_qgenie", 1);
                } else {
                    DebugLog.log(TAG + "0409 notifyImageVideoContentChanged is NAS  ");
                    selectFolderOption = mAppContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getInt("auto_upload_select_folder", 1);
                }

                String selection = null;
                // Example: albums Camera and Trip's give _data LIKE '%Camera%' OR _data LIKE
                // '%Trip''s%'; a single quote is doubled so it stays inside the SQL string
                // literal.
                if (selectFolderOption == 3) { // selected albums
                    ArrayList<QCL_DeviceAlbumItem> albumList = new ArrayList<QCL_DeviceAlbumItem>();
                    if (item.isQGenie()) {
                        albumList = QgenieAutoUploadAlbumSelectHelper.getAlbumList();
                    } else {
                        albumList = ServerAutoUploadAlbumSelectHelper.getAlbumList();
                    }

                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < albumList.size(); i++) {
                        String albumName = albumList.get(i).getAlbumName();
                        sb.append("_data LIKE '%" + albumName.replace("'", "''") + "%'");
                        if (i < albumList.size() - 1) {
                            sb.append(" OR ");
                        }
                    }
                    selection = sb.toString();
                } else if (selectFolderOption == 2) { // DCIM only
                    // SQLite's LIKE ignores ASCII case, so this also matches paths containing
                    // DCIM. Any option other than 2 or 3 leaves the selection null and matches
                    // every record.
                    selection = "_data LIKE '%dcim%'";
                }
                DebugLog.log(TAG + "0409 notifyImageVideoContentChanged selection: " + selection);


                // A record outside this server's filter gives no path, and no task is created for
                // that server.
                mediaPath = MediaStoreUtil.getFilePathById(this, observer.getUri(), maxId, selection, null);
                DebugLog.log(TAG + "0409 notifyImageVideoContentChanged mediaPath: " + mediaPath);
                if (null != mediaPath && mediaPath.length() > 0) {

                    task.setServer(item);
                    task.setLocalFileName(mediaPath);
                    task.setRemoteFolderPath(item.getPhotoAutoUploadPath());
                    task.setManager(mCameraUploadManager);

                    int modeIntType = mAppContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getInt("wifi_only", 0);
                    if (modeIntType == 1) {
                        task.setNetworkPolicy(1);
                    } else {
                        task.setNetworkPolicy(0);
                    }

                    int uploadRuleIntType = mAppContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getInt("upload_rule", 0);
                    if (uploadRuleIntType == 1) {
                        task.setOverwritePolicy(QCL_FileTransferPolicy.OVERWRITE_RULE_SKIP_EXISTING);
                    } else {
                        task.setOverwritePolicy(QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE);
                    }

                    mCameraUploadManager.addTask(task);


                    // The task is added first and then marked paused in the database when that
                    // server type's pause flag is 1, so it stays queued without uploading.
                    if (null != mAppContext) {
                        int pauseServerUpload = mAppContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getInt("pause_photo_auto_upload", 0);
                        int pauseQGenieUpload = mAppContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getInt("pause_qgenie_photo_auto_upload", 0);
                        if (task.getServer().isQGenie()) { // QGenie
                            if (pauseQGenieUpload == 1) {
                                QsyncUploadTaskManager.pauseTaskInDatabase(getApplicationContext(), task);
                            }
                        } else { // Server
                            if (pauseServerUpload == 1) {
                                QsyncUploadTaskManager.pauseTaskInDatabase(getApplicationContext(), task);
                            }
                        }
                    }

                    QsyncUploadTaskManager.notifyUploadManagerThread();
                    // The saved id only advances when at least one server found a path. Through
                    // the direct action path this re-enters the class lock already held here,
                    // which Java allows.
                    updateLatestMediaIdToPreference(observer.getUri().getPath(), maxId);
                    showNotificationInfo();
                }
            }
        }
        }

        if (mServerList.size() == 0) {
            DebugLog.log(TAG + "autoUploadServer is empty!!!");
        }
    }

    /**
     * Interrupts any existing-photo threads and clears servers under the class lock, then
     * unregisters observers and deinitializes the manager. The finally block clears mIsInited even
     * after an exception, so the next INIT reruns full setup.
     */
    private class doDeinitializeQsyncServiceRunnable implements Runnable {
        public void run() {

            try{
                synchronized (QsyncService.this) {
                    synchronized (QsyncService.class) {
                    for (QCL_Server item : mServerList) {
                        if (mAddExistingPhotoToDatabaseThreadHashMap.get(item.getUniqueID()) != null) {
                            mAddExistingPhotoToDatabaseThreadHashMap.get(item.getUniqueID()).interrupt();
                            mAddExistingPhotoToDatabaseThreadHashMap.put(item.getUniqueID(), null);
                        }
                    }

                    mServerList.clear();
                    }

                    // Observers are only added after mContentResolver is set, so a non-empty list
                    // means the resolver is not null here.
                    for (QsyncMediaTableObserver observer : mMediaObservers) {
                        mContentResolver.unregisterContentObserver(observer);
                    }
                    mMediaObservers.clear();

                    DebugLog.log(TAG + "mCameraUploadManager.deinitialize() called");
                    if (null != mCameraUploadManager) {

                        mCameraUploadManager.deinitialize();
                        mCameraUploadManager = null;
                    }

                    TutkTunnelWrapper.releaseSingletonObject();
                }
            }catch (Exception e) {
                DebugLog.log(e);
            } finally {
                mIsReady = true;
                mIsInited = false;
            }
        }
    }

    /**
     * Runs on the handler thread. The tunnel acquire and cloud link init happen on every INIT,
     * before the mIsInited check. Every early return and every exception still reaches the finally
     * block, which marks the service as inited, so full setup waits for the next DEINIT.
     */
    private class doInitializeQsyncServiceRunnable implements Runnable {
        public void run() {
            try {
                synchronized (QsyncService.this) {
                    DebugLog.log(TAG + "++++++++");
                    mIsReady = false;
                    TutkTunnelWrapper.acquireSingletonObject();
                    QBW_CloudLinkInfoManager.getInstance().init(getApplicationContext());

                    // the rest of the initialization is done only once; mIsInited is set when it has run
                    if (mIsInited) {
                        return;
                    }


                    QBW_ServerController QBWserverController = new QBW_ServerController(QsyncService.this);

                    mServerList.clear();
                    QCL_Server qsyncServer = QBWserverController.getQsyncServer();
                    if (null != qsyncServer) {
                        mServerList.add(qsyncServer);
                    }
                    QCL_Server qgenieServer = QBWserverController.getQGenieAutoUploadServer();
                    if (null != qgenieServer) {
                        mServerList.add(qgenieServer);
                    }

                    // With no server configured, stored tasks are cleared and each uri's saved id
                    // is set to -1, so the next setup with a server starts from the newest media
                    // instead of uploading the backlog.
                    if (mServerList.size() == 0) {
                        QsyncUploadTaskManager tmpMgr = new QsyncUploadTaskManager(QsyncService.this);
                        tmpMgr.removeAllTaskFromDatabase();
                        for (Uri item : OBSERVED_MEDIA_URIS) {
                            updateLatestMediaIdToPreference(item.getPath(), -1);
                        }
                        return;
                    }

                    mContentResolver = getContentResolver();
                    if (null == mContentResolver) {
                        return;
                    }

                    if (null == mCameraUploadManager) {
                        mCameraUploadManager = new QsyncUploadTaskManager(QsyncService.this);
                        // A manager that fails to initialize stays assigned, and no observers are
                        // registered for this run.
                        if (!mCameraUploadManager.initialize()) {
                            return;
                        }
                    }

                    // queue media added since the last saved id of each observed uri
                    for (Uri uri : OBSERVED_MEDIA_URIS) {
                        int maxId = MediaStoreUtil.getLatestMediaRecordId(QsyncService.this, uri);
                        SharedPreferences sharedPreferences  = getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
                        int preferenceMaxId = sharedPreferences.getInt(uri.getPath(), -1);

                        DebugLog.log(TAG + "0409 uriPath: " + uri.getPath() + ", currentMaxId: " + maxId + ", savedMaxId: " + preferenceMaxId);

                        // Example: saved id 40 and current id 43 makes this loop look up ids 41,
                        // 42 and 43 for each server. A saved id of -1 queues nothing, and the
                        // current id is still saved below as the new baseline.
                        if (maxId > preferenceMaxId && preferenceMaxId >= 0) {
                            for (int updateMediaId = preferenceMaxId + 1; updateMediaId <= maxId; updateMediaId++) {
                                QsyncUploadTask task = new QsyncUploadTask();

                                for (QCL_Server item : mServerList) {
                                    int folderSelection = 0;
                                    if (item.isQGenie()) {
                                        DebugLog.log(TAG + "0409 is QGenie  ");
                                        folderSelection = sharedPreferences.getInt("auto_upload_select_folder_qgenie", 1);
                                    } else {
                                        DebugLog.log(TAG + "0409 is NAS  ");
                                        folderSelection = sharedPreferences.getInt("auto_upload_select_folder", 1);
                                    }

                                    String selection = null;
                                    if (folderSelection == 3) { // selected albums
                                        ArrayList<QCL_DeviceAlbumItem> albumList = new ArrayList<QCL_DeviceAlbumItem>();
                                        if (item.isQGenie()) {
                                            albumList = QgenieAutoUploadAlbumSelectHelper.getAlbumList();
                                        } else {
                                            albumList = ServerAutoUploadAlbumSelectHelper.getAlbumList();
                                        }
                                        StringBuilder sb = new StringBuilder();

                                        for (int index = 0; index < albumList.size(); index++) {
                                            String albumName = albumList.get(index).getAlbumName();
                                            sb.append("_data LIKE '%" + albumName.replace("'", "''") + "%'");
                                            if (index < albumList.size() - 1) {
                                                sb.append(" OR ");
                                            }
                                        }
                                        selection = sb.toString();
                                    } else if (folderSelection == 2) { // DCIM only
                                        selection = "_data LIKE '%dcim%'";
                                    }

                                    DebugLog.log(TAG + "0409 selection: " + selection);

                                    String mediaPath = MediaStoreUtil.getFilePathById(QsyncService.this, uri, updateMediaId, selection, null);
                                    DebugLog.log(TAG + "0409 mediaPath: " + mediaPath);

                                    if (null != mediaPath && mediaPath.length() > 0) {
                                        task.setServer(item);
                                        task.setLocalFileName(mediaPath);
                                        task.setRemoteFolderPath(item.getPhotoAutoUploadPath());
                                        task.setManager(mCameraUploadManager);

                                        int modeIntType = mAppContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getInt("wifi_only", 0);
                                        if (modeIntType == 1) {
                                            task.setNetworkPolicy(1);
                                        } else {
                                            task.setNetworkPolicy(0);
                                        }

                                        int uploadRuleIntType = mAppContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getInt("upload_rule", 0);
                                        if (uploadRuleIntType == 1) {
                                            task.setOverwritePolicy(QCL_FileTransferPolicy.OVERWRITE_RULE_SKIP_EXISTING);
                                        } else {
                                            task.setOverwritePolicy(QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE);
                                        }

                                        mCameraUploadManager.addTask(task);
                                    }
                                }
                            }
                        }
                        // Saved for every uri whether or not tasks were found, so the same range
                        // is not scanned again at the next startup.
                        updateLatestMediaIdToPreference(uri.getPath(), maxId);
                    }

                    // Old observers are removed first so a repeated run does not register the same
                    // uri twice.
                    for (QsyncMediaTableObserver observer : mMediaObservers) {
                        mContentResolver.unregisterContentObserver(observer);
                    }
                    mMediaObservers.clear();

                    for (Uri item : OBSERVED_MEDIA_URIS) {
                        // new Handler() binds to this thread's looper because this code runs
                        // inside handleMessage, so observer callbacks are delivered on the
                        // service's handler thread. registerContentObserver is called with
                        // notifyForDescendants true, so changes to individual media records also
                        // reach the observer.
                        QsyncMediaTableObserver mediaObserver = new QsyncMediaTableObserver(new Handler(), mAppContext, item, QsyncService.this);
                        mContentResolver.registerContentObserver(item, true, mediaObserver);
                        mMediaObservers.add(mediaObserver);
                    }

                    SharedPreferences sharedPreferences  = getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
                    int resetServerHistory = sharedPreferences.getInt("reset_photo_auto_upload", 0);
                    // Each reset flag is cleared before its server's tasks are removed. This runs
                    // after the backlog above was queued, so those new tasks are removed as well.
                    if (resetServerHistory == 1) {
                        getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).edit().putInt("reset_photo_auto_upload", 0).commit();
                        if (null != qsyncServer) {
                            QsyncUploadTaskManager.removeTasksByServerID(QsyncService.this, qsyncServer.getUniqueID());
                        }
                    }
                    int resetQGenieHistory = sharedPreferences.getInt("reset_qgenie_photo_auto_upload", 0);
                    if (resetQGenieHistory == 1) {
                        getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).edit().putInt("reset_qgenie_photo_auto_upload", 0).commit();
                        if (null != qgenieServer) {
                            QsyncUploadTaskManager.removeTasksByServerID(QsyncService.this, qgenieServer.getUniqueID());
                        }
                    }

                    DebugLog.log(TAG + "--------");
                }
            } catch (Exception e) {
                DebugLog.log(e);
            } finally {
                mIsReady = true;
                mIsInited = true;
            }
        }
    }

    /**
     * Queues an upload task for every existing media file that matches the server's folder choice.
     * It first removes the server's current tasks, then records the total row count and clears the
     * existing-photos preference flag for that server.
     */
    private class UploadExistingPhotosRunnable implements Runnable {
        private QCL_Server uploadServer = null;
        private int deviceType = SystemConfig.DEVICE_TYPE_NAS;

        public UploadExistingPhotosRunnable(QCL_Server item, int deviceType) {
            super();
            this.uploadServer = item;
            this.deviceType = deviceType;
        }

        public void run() {
            try {
                if (null != mCameraUploadManager && null != mContentResolver) {
                    QsyncUploadTaskManager.removeTasksByServerID(QsyncService.this, uploadServer.getUniqueID());
                    SharedPreferences sharedPreferences = mAppContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
                    mIsReady = false;

                    if (null != uploadServer) {
                        int fileItemTotalCount = 0;

                        int modeIntType = sharedPreferences.getInt("wifi_only", 0);
                        int uploadRuleIntType = sharedPreferences.getInt("upload_rule", 0);

                        String[] FILE_TRANSFER_DATA_PROJECTION_IMAGES = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_MODIFIED};
                        String[] FILE_TRANSFER_DATA_PROJECTION_VIDEOS = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DATE_MODIFIED};

                        int selectFolderOption;

                        // device type 0 is a server, anything else a QGenie
                        if (deviceType == SystemConfig.DEVICE_TYPE_NAS) {
                            selectFolderOption = sharedPreferences.getInt("auto_upload_select_folder", 1);
                        } else {
                            selectFolderOption = sharedPreferences.getInt("auto_upload_select_folder_qgenie", 1);
                        }

                        String selection = null;
                        Cursor cursor = null;
                        try {
                            if (selectFolderOption == 3) { // selected albums
                                ArrayList<QCL_DeviceAlbumItem> albumList = new ArrayList<QCL_DeviceAlbumItem>();
                                if (deviceType == SystemConfig.DEVICE_TYPE_NAS) {
                                    albumList = ServerAutoUploadAlbumSelectHelper.getAlbumList();
                                } else {
                                    albumList = QgenieAutoUploadAlbumSelectHelper.getAlbumList();
                                }

                                // Each album gets its own external images query and external
                                // videos query. Example: two albums holding 10 images and 3 videos
                                // each give 26, and a file whose path matches both album names is
                                // counted once for each.
                                for (int i = 0; i < albumList.size(); i++) {
                                    String albumName = albumList.get(i).getAlbumName();
                                    selection = "_data LIKE '%" + albumName.replace("'", "''") + "%'";
                                    DebugLog.log(" custom select: " + selection);

                                    cursor = mContentResolver.query(
                                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                            FILE_TRANSFER_DATA_PROJECTION_IMAGES,
                                            selection,
                                            null,
                                            MediaStore.Images.Media._ID);
                                    fileItemTotalCount += addUploadTaskFromSelectAlbum(cursor, uploadServer, modeIntType, uploadRuleIntType);

                                    cursor = mContentResolver.query(
                                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                            FILE_TRANSFER_DATA_PROJECTION_VIDEOS,
                                            selection,
                                            null,
                                            MediaStore.Video.Media._ID);

                                    fileItemTotalCount += addUploadTaskFromSelectAlbum(cursor, uploadServer, modeIntType, uploadRuleIntType);
                                }
                            } else {
                                if (selectFolderOption == 2) { // DCIM only
                                    selection = "_data LIKE '%dcim%'";
                                    DebugLog.log(" custom select: " + selection);
                                    cursor = mContentResolver.query(
                                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                            FILE_TRANSFER_DATA_PROJECTION_IMAGES,
                                            selection,
                                            null,
                                            MediaStore.Images.Media._ID);
                                    fileItemTotalCount += addUploadTaskFromSelectAlbum(cursor, uploadServer, modeIntType, uploadRuleIntType);

                                    cursor = mContentResolver.query(
                                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                            FILE_TRANSFER_DATA_PROJECTION_VIDEOS,
                                            selection,
                                            null,
                                            MediaStore.Video.Media._ID);
                                    fileItemTotalCount += addUploadTaskFromSelectAlbum(cursor, uploadServer, modeIntType, uploadRuleIntType);
                                } else {
                                    // Every observed uri, video uris included, is queried with the
                                    // image projection. MediaStore's image and video _id, _data
                                    // and date_modified constants are the same column names, so
                                    // the rows read the same way.
                                    for (Uri item : OBSERVED_MEDIA_URIS) {
                                        cursor = mContentResolver.query(
                                                item,
                                                FILE_TRANSFER_DATA_PROJECTION_IMAGES,
                                                selection,
                                                null,
                                                MediaStore.Images.Media._ID);
                                        fileItemTotalCount += addUploadTaskFromSelectAlbum(cursor, uploadServer, modeIntType, uploadRuleIntType);
                                    }
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (null != cursor) cursor.close();
                        }
                        // Runs even when a query threw, so the total then covers only the queries
                        // that completed.
                        mFakedMediaTotalCount = fileItemTotalCount;
                        QsyncUploadTaskManager.notifyUploadManagerThread();


                        SharedPreferences.Editor editor = QsyncService.this.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).edit();
                        if (uploadServer.isQGenie()) {
                            editor.putInt("qgenie_photo_auto_upload_existing_photos", 0).commit();
                        } else {
                            editor.putInt("photo_auto_upload_existing_photos", 0).commit();
                        }

                    }
                }
                QsyncService.showNotificationInfo();
            } catch (Exception e) {
                DebugLog.log(e);
                DebugLog.log("QsyncService - exception: " + e.getMessage());
            }
            // Reset outside the try, so readiness returns even when the scan ends in an exception.
            mIsReady = true;
        }
    }
}
