/*
 * Runs a queue of file downloads as an Android service, with at most DEFAULT_THREAD_POOL_SIZE
 * tasks running at once on a fixed thread pool. Callers add items through addDownloadItem, and
 * each item is paired with an observed download task in static collections shared by every
 * instance of the service. A handler thread runs INIT, DEINIT and scheduling passes. Each pass
 * submits the earliest waiting item, and each finished task reports to update(), which records the
 * status, persists it and requests the next pass. A second handler thread runs the bulk start,
 * stop, pause and remove actions, while notificationInfo recomputes the counters and informs
 * listeners after each change.
 */
package com.zendavel.qsync.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;

import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.common.component.SummaryInfo;
import com.zendavel.qsync.common.util.ItemProcessListenerInterface;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.definevalue.QCL_FileTransferPolicy;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * @deprecated
 */
@Deprecated
public class DownloadService extends Service implements Observer {
	/**
	 * Message codes for mHandler. INIT builds the pool and reloads the queue from the database,
	 * and DEINIT shuts the pool down and empties every collection.
	 */
	public static final int DEINIT = 1;
	public static final int INIT = 0;
	
	/**
	 * Message code for a scheduling pass. notifyTaskManagerThread and the delayed retry runnable
	 * both send it, and mHandler acts on it only after INIT has finished and while the app has not
	 * paused the thread.
	 */
	public static final int MANAGE_DOWNLOAD_QUEUE = 2;
	
	public static final int DEFAULT_THREAD_POOL_QUEUED_TASK_COUNT = 1;
	/**
	 * Caps both the fixed pool and the number of mActiveTaskMap entries allowed before
	 * manageDownloadQueue stops submitting. With a value of 1, downloads run one after another.
	 */
	public static final int DEFAULT_THREAD_POOL_SIZE = 1;
	
	/**
	 * Message codes for mStatusHandler. Each one maps to a single action method in its
	 * handleMessage switch, and the values only need to differ from one another.
	 */
	private final static int STATUS_START_ALL_INCOMPLETED_TASKS = 0;
	private final static int STATUS_START_ALL_OVERWRITE_SKIPPED_TASKS = 1;
	private final static int STATUS_START_ALL_INCOMPLETED_WIFI_PAUSED_TASKS = 2;
	private final static int STATUS_PAUSE_ALL_TASKS = 4;
	private final static int STATUS_STOP_ALL_TASKS = 3;
	private final static int STATUS_REMOVE_ALL_COMPLETED_TASKS = 5;
	private final static int STATUS_DOWNLOAD_ALL_INCOMPLETED_TASKS_OVERWRITE_POLICY = 6;
	private final static int STATUS_REMOVE_ALL_TASKS = 7;
	private final static int STATUS_START_ALL_INCOMPLETE_AND_SKIPPED_TASKS = 8;
	private final static int STATUS_REMOVE_ALL_SERVER_TASKS = 9;
	private final static int STATUS_CANCEL_ALL_RUNNING_TASKS = 10;
	private final static int STATUS_START_ALL_INCOMPLETED_TASKS_FORCE_3G = 11;

	/**
	 * Holds every item the service knows of, in insertion order. It is static, so it outlives a
	 * single service instance, and copy-on-write, so the many loops below keep iterating over a
	 * snapshot when another thread adds or removes an item.
	 */
	private static CopyOnWriteArrayList<QCL_FileItem> mDownloadList = new CopyOnWriteArrayList<QCL_FileItem> (new ArrayList<QCL_FileItem>());
	/**
	 * Holds the task for every queued item, keyed by the item object. Every lookup in this class
	 * goes through this map, so items with no entry are skipped by most loops.
	 */
	private static ConcurrentHashMap<QCL_FileItem, QfileDownloadTask> mFileItemToTaskMap = new ConcurrentHashMap<QCL_FileItem, QfileDownloadTask>();
	/**
	 * Holds items whose task has been submitted and not yet finished, stopped, paused, cancelled
	 * or removed. Its size is what limits concurrency in manageDownloadQueue.
	 */
	private static ConcurrentHashMap<QCL_FileItem, QfileDownloadTask> mActiveTaskMap = new ConcurrentHashMap<QCL_FileItem, QfileDownloadTask>();
	/**
	 * Holds the future the pool returned for each running task, which the stop sites use to
	 * interrupt it through cancel(true). Entries are removed together with the matching
	 * mActiveTaskMap entry.
	 */
	private static ConcurrentHashMap<QfileDownloadTask, Future<QfileTaskResult>> mActiveFutureTaskMap = new ConcurrentHashMap<QfileDownloadTask, Future<QfileTaskResult>>();
	private static ThreadPoolExecutor mThreadPool;
	public static int NF_ID = 2;

	/**
	 * Counters recomputed by notificationInfo after each change. mIncomplete is the total minus
	 * completed and skipped items, and it drives isWorking and the listener callbacks.
	 */
	private static int mTotal = 0;
	private static int mCompleted = 0;
	private static int mFailed = 0;
	private static int mWaiting = 0 ;
	private static int mIncomplete = 0 ;
	private static float mTransferRate = 0.0f;
	/**
	 * Index into the library's auto-retry interval table. Each retry round moves it up by one
	 * until the last entry, and it goes back to 0 whenever an item is added.
	 */
	private static int mRetryThresholdIndex = 0;
	private static boolean mIsInitialized = false;
	private static boolean mShowNotification = false;
	/**
	 * Set when stopCurrentRunningTaskAndThread cancels a task. While it is true,
	 * MANAGE_DOWNLOAD_QUEUE messages are ignored, so nothing new starts.
	 */
	private static boolean mIsAppPauseThread =false;

	/**
	 * A single background thread that runs INIT, DEINIT and queue management in order, one message
	 * at a time.
	 */
	private static HandlerThread mHandlerThread = null;
	private static Handler mHandler = null;
	/**
	 * A second background thread for the bulk actions, so that a long loop over the queue does not
	 * hold up scheduling messages on mHandler.
	 */
	private static HandlerThread mStatusHandlerThread = null;
	private static Handler mStatusHandler = null;

	private final IBinder mBinder = new DownloadServiceBinder();
	/**
	 * Start of the current auto-retry wait, in uptime milliseconds. It is reset when a waiting
	 * item is found and when a retry round fires.
	 */
	private long mAutoRetryStartPeriod = SystemClock.uptimeMillis();
	private Context mAppContext = null;
	
	public boolean isDownloading = false;
	
	private PendingIntent mContent = null;

	/**
	 * Guard flag for the bulk actions. Each one sets it to false on entry and back to true at the
	 * end, and an action that finds it false returns without doing anything.
	 */
	private boolean mPrevoiusActionCompleted = true;
	private ItemProcessListenerInterface mItemProcessListener = null;
	
	/**
	 * Copy-on-write, so listeners can be added or removed while a callback loop is iterating over
	 * the list.
	 */
	private List<OnDownloadTransferListener> mOnDownloadTransferListenerList = new CopyOnWriteArrayList<OnDownloadTransferListener> ();
	
	/**
	 * Posted with a delay to trigger another scheduling pass for auto-retry. Each pass that could
	 * submit removes any pending copy first, so delayed posts do not pile up.
	 */
	private final Runnable NotifyManageThreadRunnable = new Runnable() {
		public void run() {
			try
			{
				notifyTaskManagerThread();
			}
			catch(Exception e) {
				DebugLog.log(e);
			}
		}
	};
	
	/**
	 * Attached to each task when it is submitted and detached when it leaves the active map. It
	 * forwards the task's rate, together with the last counted incomplete total, to every
	 * registered listener.
	 */
	private QfileDownloadTask.OnDownloadTaskListener mOnDownloadTaskListener = new QfileDownloadTask.OnDownloadTaskListener () {
		@Override
		public void onDownloadTask(float transferRate) {
			if(mOnDownloadTransferListenerList.size() <= 0) return;
			
			for(OnDownloadTransferListener listener : mOnDownloadTransferListenerList) {
				if(listener == null) continue;
				
				listener.onDownloadTransfer(mIncomplete, transferRate);
			}
		}
	};
	
	public void setShowNotification(boolean showNotification){
		mShowNotification = showNotification;
	}
	
	public void notifyTaskManagerThread(){
		// Only enqueues a message, so the pass runs later on mHandler's thread. mHandler must
		// already exist, which means onCreate must have run.
		mHandler.sendEmptyMessage(MANAGE_DOWNLOAD_QUEUE);
	}
	
	/**
	 * True while any item is neither completed (2) nor skipped (6), going by the last
	 * notificationInfo count.
	 */
	public synchronized boolean isWorking() {
		return (mIncomplete > 0);
	}

	/**
	 * Builds a display list with an active section sorted by insert time, then a done section
	 * sorted by complete time. Each non-empty section is preceded by a blank header item whose
	 * list type is 1 or 2. For example, items A (0), B (2) and C (3) give [header 1, A, C, header
	 * 2, B]. Items without a task are left out, and an empty queue yields an empty list.
	 */
	public ArrayList<QCL_FileItem> getDownloadList() {
		ArrayList<QCL_FileItem> sortedFileItemList = new ArrayList<QCL_FileItem>();
		if(mDownloadList != null && mDownloadList.size() > 0){
			ArrayList<QCL_FileItem> doneFileItemList = new ArrayList<QCL_FileItem>();
			ArrayList<QCL_FileItem> activeFileItemList = new ArrayList<QCL_FileItem>();
			
			for (Iterator<QCL_FileItem> localIterator = mDownloadList.listIterator(); localIterator.hasNext();) {
				QCL_FileItem fileItem = localIterator.next();
				QfileDownloadTask task = mFileItemToTaskMap.get(fileItem);
				if(task != null){
					// 2: completed, 6: skipped
					if(fileItem.getTransferStatus() == 2){
						// Completed items are shown as fully transferred by copying the total
						// length into the transferred length, while skipped items are shown with 0
						// bytes transferred.
						task.setTransferedFileLengthInBytes(task.getTotalFileLengthBytes());
						doneFileItemList.add(fileItem);
					}
					else if (fileItem.getTransferStatus() == 6) {
						task.setTransferedFileLengthInBytes(0);
						doneFileItemList.add(fileItem);
					}
					else{
						activeFileItemList.add(fileItem);
					}
				}
			}
			
			// Both comparators compare lower-cased time strings, so the order is chronological
			// only when the timestamp format sorts lexically.
			Collections.sort(activeFileItemList, new InsertTimeComparator());
			Collections.sort(doneFileItemList, new CompleteTimeComparator());
			
            if(activeFileItemList.size()> 0)
            {
            	// header item of the active section
            	QCL_FileItem waitingFileItem = new QCL_FileItem();
            	waitingFileItem.setListType(1);
            	sortedFileItemList.add(waitingFileItem);
            }
			sortedFileItemList.addAll(activeFileItemList);
            
            if(doneFileItemList.size() > 0)
            {
            	// header item of the completed section
            	QCL_FileItem completedFileItem = new QCL_FileItem();
            	completedFileItem.setListType(2);
            	sortedFileItemList.add(completedFileItem);
            }
            sortedFileItemList.addAll(doneFileItemList);
		}
		return sortedFileItemList;
	}

	/**
	 * Matches by server unique ID through each item's task. A null server or an empty queue
	 * returns false.
	 */
	public synchronized boolean hasTasks(QCL_Server qcl_server) {
		boolean containServer = false;
		if(qcl_server != null && mDownloadList.size() > 0) {
			for (Iterator<QCL_FileItem> localIterator = mDownloadList.listIterator(); localIterator.hasNext();) {
				QCL_FileItem fileItem = localIterator.next();
				QfileDownloadTask task = mFileItemToTaskMap.get(fileItem);
				if(task != null){
					QCL_Server qcl = task.getServer();
					if(qcl != null && qcl.getUniqueID().equals(qcl_server.getUniqueID())) {
						containServer = true;
						break;
					}
				}
			}
		}
		return containServer;
	}
	
	/**
	 * Compares by value rather than by object identity. Modification time, name, destination path
	 * and target path must all match, so a newly built item for a queued file is still found.
	 * fileItem must not be null.
	 */
	public synchronized boolean isInDownloadList(QCL_FileItem fileItem) {
		boolean isInList = false;
		if(mDownloadList.size() > 0) {
			for (Iterator<QCL_FileItem> localIterator = mDownloadList.listIterator(); localIterator.hasNext();) {
				QCL_FileItem selectedItem = localIterator.next();
				if(selectedItem.getTime().equals(fileItem.getTime()) &&
				   selectedItem.getName().equals(fileItem.getName()) &&
				   selectedItem.getDownloadDestPath().equals(fileItem.getDownloadDestPath()) &&
				   selectedItem.getTargetPath().equals(fileItem.getTargetPath())) {
					isInList = true;
					break;
				}
			}
		}
		return isInList;
	}
	
	/**
	 * Scheduling pass, normally run on mHandler's thread. It submits at most one waiting item per
	 * call, and only while fewer than DEFAULT_THREAD_POOL_SIZE tasks are active. Each finished
	 * task calls update(), which requests another pass, so the queue drains one item at a time.
	 */
	public synchronized void manageDownloadQueue(){
		try {
			if (mDownloadList.size() <= 0)
				return;

			boolean shallExecuteNewTask = true;

			DebugLog.log("mThreadPool.getActiveCount(): " + mThreadPool.getActiveCount());
			DebugLog.log("mThreadPool.getQueue().size(): " + mThreadPool.getQueue().size());
			DebugLog.log("mActiveFutureTaskMap.size(): " + mActiveFutureTaskMap.size());
			DebugLog.log("mActiveTaskMap.size(): " + mActiveTaskMap.size());

			if (mActiveTaskMap.size() >= DEFAULT_THREAD_POOL_SIZE) {
				//disable new task submission
				shallExecuteNewTask = false;
			}

			if (shallExecuteNewTask) {
				// Picks the status-0 item with the earliest insert time, or null when nothing is
				// waiting.
				QCL_FileItem selectFileItem = getFirstWaitingItem();
				if(mHandler!=null){
					mHandler.removeCallbacks(NotifyManageThreadRunnable);
				}
				// Nothing is waiting. If the network is up and some item is unfinished, failed
				// items go back to waiting once the current interval has passed, and another pass
				// is posted after the current interval.
				if (null == selectFileItem) {
					// No waiting tasks!
					// Try to auto retry incomplete tasks (network required)
					float pastTimeInSecond = (float) ((SystemClock.uptimeMillis() - mAutoRetryStartPeriod)) / (1000);
					if(QCL_NetworkCheck.networkIsAvailable(this) && !areAllItemsDownloaded()) {
						// Compares against the interval at the current index. After a round fires,
						// the index steps to the next table entry until it reaches the last, so
						// later rounds use later entries.
						if(pastTimeInSecond > QCL_FileTransferPolicy.THRESHOLDS_LONGER_AUTO_RETRY_INTERVAL_IN_SECONDS[mRetryThresholdIndex]) {
							resetAllFailedTaskToWaiting();
							mAutoRetryStartPeriod = SystemClock.uptimeMillis();
							if(mRetryThresholdIndex < QCL_FileTransferPolicy.THRESHOLDS_LONGER_AUTO_RETRY_INTERVAL_IN_SECONDS.length - 1) {
								mRetryThresholdIndex++;
							}
						}
						if(mHandler!=null){
							// Uses the interval at the index that may have just advanced,
							// converted from seconds to milliseconds.
							mHandler.postDelayed(NotifyManageThreadRunnable, (QCL_FileTransferPolicy.THRESHOLDS_LONGER_AUTO_RETRY_INTERVAL_IN_SECONDS[mRetryThresholdIndex])*1000);
						}
					}
					shallExecuteNewTask = false;
				}
				else {
					// A waiting item exists, so the retry window restarts from now.
					mAutoRetryStartPeriod = SystemClock.uptimeMillis();
				}
				if (shallExecuteNewTask) {
					QfileDownloadTask task = mFileItemToTaskMap.get(selectFileItem);
					if (task != null) {
						// The future is kept so the task can be interrupted later. The listener is
						// attached here so that rate updates reach listeners while the task runs.
						Future<QfileTaskResult> taskFuture = mThreadPool.submit(task);
						mActiveFutureTaskMap.put(task, taskFuture);
						mActiveTaskMap.put(selectFileItem, task);
						task.setOnDownloadTaskListener(mOnDownloadTaskListener);
					}
				}
			}
		}catch(Exception e){
			// Any exception ends this pass. The next pass comes from the next notify call or the
			// next task completion.
			DebugLog.log("Exception: " + e.toString());
		}
	}

	/**
	 * Reports the counters from the last notificationInfo call plus the speed of the first active
	 * task with a positive average speed. The speed is not a sum, so it is 0 when no active task
	 * reports one.
	 */
	public SummaryInfo getDownloadStatusInfo() {
		// Reset before the scan, so the rate is 0 when no task qualifies.
		mTransferRate = 0.0f;
		if(mActiveTaskMap.size() > 0) {
			for (Iterator<Map.Entry<QCL_FileItem, QfileDownloadTask>> iterator = mActiveTaskMap.entrySet().iterator(); iterator.hasNext();) {
				QfileDownloadTask task = iterator.next().getValue();
				if(task != null) {
					if(task.getAverageSpeed() > 0) {
						mTransferRate = task.getAverageSpeed();
						break;
					}
				}
			}
		}
		return new SummaryInfo(getApplicationContext(), Integer.toString(mTotal),Integer.toString(mCompleted),Integer.toString(mFailed),Integer.toString(mIncomplete), Float.toString(mTransferRate));
	}
	
	/**
	 * Collects status-0 items that have a task and returns the one with the smallest insert time
	 * string, or null.
	 */
	private QCL_FileItem getFirstWaitingItem() {
		if (mDownloadList != null && mDownloadList.size() > 0) {
			ArrayList<QCL_FileItem> waitingFileItemList = new ArrayList<QCL_FileItem>();
			for (Iterator<QCL_FileItem> localIterator = mDownloadList
					.listIterator(); localIterator.hasNext();) {
				QCL_FileItem fileItem = localIterator.next();
				QfileDownloadTask task = mFileItemToTaskMap.get(fileItem);
				if (task != null) {
					// 0: waiting
					if (fileItem.getTransferStatus() == 0) {
						task.setTransferedFileLengthInBytes(task
								.getTransferedFileLengthInBytes());
						waitingFileItemList.add(fileItem);
					}
				}
			}

			Collections.sort(waitingFileItemList, new InsertTimeComparator());
			if (waitingFileItemList.size() > 0) {
				return waitingFileItemList.get(0);
			}
		}
		return null;
	}
	
	/**
	 * True when every item with a task is completed (2), stopped (5) or skipped (6). Items without
	 * a task are ignored, and an empty queue counts as all done, so no auto-retry is scheduled.
	 */
	private boolean areAllItemsDownloaded() {
		if (mDownloadList != null && mDownloadList.size() > 0) {
			for (Iterator<QCL_FileItem> localIterator = mDownloadList
					.listIterator(); localIterator.hasNext();) {
				QCL_FileItem fileItem = localIterator.next();
				QfileDownloadTask task = mFileItemToTaskMap.get(fileItem);
				if (task != null) {
					if ((fileItem.getTransferStatus() != 2)
							&& (fileItem.getTransferStatus() != 5)
							&& (fileItem.getTransferStatus() != 6)) {
						DebugLog.log("fileItem.mTransferStatus: " + fileItem.getTransferStatus());
						return false;
					}
				}
			}
		}

		return true;
	}
	
	/**
	 * Moves only failure statuses back to waiting. Stopped, skipped and status-7 items keep their
	 * state. Called only from the auto-retry branch of manageDownloadQueue.
	 */
	private void resetAllFailedTaskToWaiting(){
		for (Iterator<QCL_FileItem> localIterator = mDownloadList
				.listIterator(); localIterator.hasNext();) {
			QCL_FileItem fileItem = localIterator.next();
			// 3: failed, 9: authentication failed, 12: certificate failed, 14: two-step verification failed
			if ((fileItem.getTransferStatus() == 3)
					|| (fileItem.getTransferStatus() == 9)
					|| (fileItem.getTransferStatus() == 12)
					|| (fileItem.getTransferStatus() == 14)) {
				fileItem.setTransferStatus(0);
			}
		}
	}

	/**
	 * Entry point for new downloads. It reads the network rule (wifi_only 1 gives policy 1,
	 * otherwise 0) and the overwrite rule (download_rule 1 gives skip-existing, otherwise
	 * overwrite) from preferences. It then stamps the insert time, queues the item and optionally
	 * persists it. INIT uses the other overload, so restored items keep their stored times and
	 * policies.
	 */
	public synchronized void addDownloadItem(QCL_Server qcl_server, QCL_FileItem fileItem, String localPath, boolean writeToDb){
		int networkPolicy = 0;
    	int overwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;
    	int wifiOnlySetting = getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getInt("wifi_only", 0);
    	int downloadRule = getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getInt("download_rule", 0);
    	if(wifiOnlySetting == 1) networkPolicy = 1;
        if(downloadRule == 1) overwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_SKIP_EXISTING;
        
        fileItem.setInsertTime(QCL_HelperUtil.getUTCDateTimeNow());
    	
		addDownloadItem(qcl_server, fileItem, localPath, networkPolicy, overwritePolicy);
		if(writeToDb) writeFileInfoIntoDB(qcl_server, fileItem, false, networkPolicy, overwritePolicy);
	}
	
	/**
	 * Pairs the item with a new task that gets a copy of the server, sets both target path and
	 * path to localPath, and resets the retry back-off. A null server or item skips the queueing
	 * but still refreshes the counts and sends a pass. Adding the same item twice puts it in the
	 * list twice, while the map keeps only the newer task.
	 */
	public synchronized void addDownloadItem(QCL_Server qcl_server, QCL_FileItem fileItem, String localPath, int networkPolicy, int overwritePolicy){
		if(qcl_server != null && fileItem != null){
			DebugLog.log("++++++++");
			fileItem.setTargetPath(localPath);
			QfileDownloadTask task = new QfileDownloadTask();
			fileItem.setPath(localPath);
			task.setServer(new QCL_Server(qcl_server));
			task.setFileItem(fileItem);
			task.setContext(mAppContext);
			task.setNetworkPolicy(networkPolicy);
			task.setOverwritePolicy(overwritePolicy);
			// Registers the service as observer, which is what makes update() run when the task
			// finishes.
			task.addObserver(this);
			mFileItemToTaskMap.put(fileItem, task);
			mDownloadList.add(fileItem);
			DebugLog.log("mDownloadList.size(): " + mDownloadList.size());		
			mRetryThresholdIndex = 0;
			DebugLog.log("--------");
		}
		notificationInfo();
		notifyTaskManagerThread();
	}
	
	/**
	 * Removes the item from the queue, the task map and the database, then detaches and interrupts
	 * its task if one is running. An item that is not in the queue only triggers a count refresh.
	 * No scheduling pass is sent.
	 */
	public synchronized void removeItem(QCL_FileItem fileItem) {	
		int index = mDownloadList.indexOf(fileItem);
		if (index >= 0 && index < mDownloadList.size() && fileItem != null) {
			mDownloadList.remove(index);
			DebugLog.log("mFileItemToTaskMap.remove(fileItem): " + fileItem.getName()) ;
			QfileDownloadTask task = mFileItemToTaskMap.remove(fileItem);
			if(task != null){
				deleteFileInfoFromDB(task.getServer(), fileItem, false);
			}
			DebugLog.log("fileItem: " + fileItem.getName()) ;
			QfileDownloadTask qc = null;
			qc = mActiveTaskMap.remove(fileItem);
			if (qc != null){
				qc.setOnDownloadTaskListener(null);
				Future<QfileTaskResult> taskFuture = null;
				taskFuture = mActiveFutureTaskMap.remove(qc);
				if (taskFuture != null) {
					// Both the task's own cancel and the future's interrupting cancel are called,
					// here and at every other stop site.
					qc.cancel();
					taskFuture.cancel(true);
				}
			}
			else
			{
				DebugLog.log("shall not happen, no task found in mActiveTaskMap!");
			}
		}
		notificationInfo();
	}
	
	/**
	 * Collects matching items first and removes them in a second loop, so the queue is not changed
	 * during the scan. Servers match by unique ID.
	 */
	private synchronized void removeAllServerItems(QCL_Server qcl_server) {
		ArrayList<QCL_FileItem> removedFileItemList = new ArrayList<QCL_FileItem>();
		for (Iterator<QCL_FileItem> localIterator = mDownloadList.listIterator(); localIterator.hasNext();) {
			QCL_FileItem fileItem = localIterator.next();
			QfileDownloadTask task = mFileItemToTaskMap.get(fileItem);
			if(task != null){
				DebugLog.log("task.getServer().getUniqueID(): " + task.getServer().getUniqueID());
				DebugLog.log("server.getUniqueID(): " + qcl_server.getUniqueID());
				if(task.getServer().getUniqueID().equals(qcl_server.getUniqueID())) {
					removedFileItemList.add(fileItem);
				}
			}
		}
		for (Iterator<QCL_FileItem> localIterator = removedFileItemList.iterator(); localIterator.hasNext();) {
			QCL_FileItem fileItem = localIterator.next();
			removeItem(fileItem);
		}		    
		notificationInfo();	
	}
	
	/**
	 * Cancels every running task, detaches the listeners, then empties all four collections.
	 * Database rows are left for the caller to delete.
	 */
	private synchronized void removeAllItems() {	
		// cancel all tasks in active list
		for (Iterator<Map.Entry<QCL_FileItem, QfileDownloadTask>> iterator = mActiveTaskMap.entrySet().iterator(); iterator.hasNext();) {
			QfileDownloadTask task = iterator.next().getValue();
			Future<QfileTaskResult> taskFuture = mActiveFutureTaskMap.remove(task);
			if (taskFuture != null) {
				task.cancel();
				taskFuture.cancel(true);
			}
		}
		resetDownloadTaskListener();
		
		// clear all objects in all lists
		mActiveTaskMap.clear();
		mActiveFutureTaskMap.clear();
		mDownloadList.clear();
		mFileItemToTaskMap.clear();
		
		notificationInfo();
	}
	
	/**
	 * Returns null for items that were never queued or have already been removed.
	 */
	public QfileDownloadTask getTask(QCL_FileItem fileItem){
		if(mFileItemToTaskMap != null) {
			return mFileItemToTaskMap.get(fileItem);
		}
		return null;
	}
	
	/**
	 * Restarts one queued item at once through task.retry() and a direct submission. This bypasses
	 * both the waiting order and the concurrency check in manageDownloadQueue, and the item need
	 * not have status 0. With a pool size of 1, the pass sent afterwards finds the active map full
	 * and submits nothing.
	 */
	public synchronized void startItem(QCL_FileItem fileItem) {	
		int index = mDownloadList.indexOf(fileItem);
        if (index >= 0 && index < mDownloadList.size() && fileItem != null) {
        	QfileDownloadTask task = mFileItemToTaskMap.get(fileItem);
    		if(task != null) {
    			task.retry();
    			Future<QfileTaskResult> taskFuture = mThreadPool.submit(task);
    			mActiveFutureTaskMap.put(task, taskFuture);
            	mActiveTaskMap.put(fileItem, task);
            	task.setOnDownloadTaskListener(mOnDownloadTaskListener);
    		}
        }
        notificationInfo();
        notifyTaskManagerThread();
	}
	
	/**
	 * Each public bulk method hands off to mStatusHandler when it exists and otherwise runs inline
	 * on the caller's thread. The same pattern repeats below.
	 */
	public synchronized void updateAllIncompletedTaskOverwritePolicy(){
		if(mStatusHandler != null && mStatusHandlerThread != null){
			mStatusHandler.sendEmptyMessage(STATUS_DOWNLOAD_ALL_INCOMPLETED_TASKS_OVERWRITE_POLICY);
		}
		else{
			changeAllIncompletedTaskPolicy();
		}
	}
	
	/**
	 * Reapplies the current download_rule preference to every item that is neither completed nor
	 * skipped, and rewrites each item's row with its task's policies.
	 */
	private void changeAllIncompletedTaskPolicy(){
		if(mPrevoiusActionCompleted){
			DebugLog.log("changeAllIncompletedTaskPolicy()");
			mPrevoiusActionCompleted = false;
			
	        int overwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;
	        int downloadRule = getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getInt("download_rule", 0);
	        if(downloadRule == 1) overwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_SKIP_EXISTING;
	        
			if (mDownloadList != null && mDownloadList.size() > 0) {
				for (Iterator<QCL_FileItem> localIterator = mDownloadList.listIterator(); localIterator.hasNext();) {
					QCL_FileItem fileItem = localIterator.next();
					if ((fileItem.getTransferStatus() != 2)
							&& (fileItem.getTransferStatus() != 6)) {
						QfileDownloadTask task = mFileItemToTaskMap.get(fileItem);
						if (task != null) {
							task.setOverwritePolicy(overwritePolicy);
							
							//write DB
							writeFileInfoIntoDB(task.getServer(), fileItem, false, task.getNetworkPolicy(), task.getOverwritePolicy());
						}
					}
				}
			}
			notificationInfo();
			mPrevoiusActionCompleted = true;
		}
	}
	
	
	/**
	 * Moves every unfinished item to newAbsoluteDownloadPath plus the last segment of its current
	 * destination, with a trailing slash. For example, /a/b/Dir/ with the new path /x/ splits to a
	 * last element of Dir and becomes /x/Dir/. Running tasks for those items are cancelled and
	 * their progress zeroed. When isDownloading is true, the items return to waiting, and the
	 * first status-4 item is restarted at once; if there is none, a pass is sent.
	 */
	public synchronized void changeAllIncompletedTaskDownloadPath(String newAbsoluteDownloadPath, boolean isDownloading){
		DebugLog.log("changeAllIncompletedTaskDownloadPath()");
		ArrayList<QCL_FileItem> stoppedTaskList = new ArrayList<QCL_FileItem>();
		if (mDownloadList != null && mDownloadList.size() > 0) {
			for (Iterator<QCL_FileItem> localIterator = mDownloadList.listIterator(); localIterator.hasNext();) {
				QCL_FileItem fileItem = localIterator.next();
				if ((fileItem.getTransferStatus() != 2)
						&& (fileItem.getTransferStatus() != 6)) {
					CharSequence shortFileName="";
					String[] shortNameArray = fileItem.getDownloadDestPath().split("/");
					if (shortNameArray != null && shortNameArray.length > 0)
						shortFileName = shortNameArray[shortNameArray.length-1];

					// Recorded before the status may be overwritten with 0 below.
					if(fileItem.getTransferStatus() == 4) {
						stoppedTaskList.add(fileItem);
					}
					if(isDownloading){					
						fileItem.setTransferStatus(0);
					}
					QfileDownloadTask qc = mActiveTaskMap.remove(fileItem);
					mActiveTaskMap.putAll(mActiveTaskMap);
					if (qc != null)
					{
						qc.setOnDownloadTaskListener(null);	
						Future<QfileTaskResult> taskFuture = mActiveFutureTaskMap.remove(qc);
						if (taskFuture != null) {
							qc.cancel();
							taskFuture.cancel(true);
						}		
					}
					else
					{
						DebugLog.log("shall not happen, no task found in mActiveTaskMap!");
					}
					QfileDownloadTask task = mFileItemToTaskMap.get(fileItem);
					
					fileItem.setDownloadDestPath(newAbsoluteDownloadPath + shortFileName + "/");

					if (task != null) {
						task.setTransferedFileLengthInBytes(0);
						task.setAverageSpeed(0.0f);
						
						//write DB
						writeFileInfoIntoDB(task.getServer(), fileItem, false, task.getNetworkPolicy(), task.getOverwritePolicy());
					}
				}
			}
		}
		if(isDownloading){
			if(stoppedTaskList.size() > 0){
				startItem(stoppedTaskList.get(0));
			}
			else {			
				notificationInfo();	
				notifyTaskManagerThread();
			}
		}
	}
	
	public synchronized void startAllIncompletedTasks(){
		if(mStatusHandler != null && mStatusHandlerThread != null){
			mStatusHandler.sendEmptyMessage(STATUS_START_ALL_INCOMPLETED_TASKS);
		}
		else{
			actionStartAllIncompletedTasks();
		}
	}
	
	/**
	 * Sets each eligible item to waiting, clears its transferred length and speed, and rewrites
	 * its row, so the waiting status survives a reload at INIT. Stopped (5) and failed items are
	 * included, but completed, skipped and status-4 items are not.
	 */
	private void actionStartAllIncompletedTasks(){
		if(mPrevoiusActionCompleted){
			DebugLog.log("actionStartAllIncompletedTasks()");
			mPrevoiusActionCompleted = false;
			if (mDownloadList != null && mDownloadList.size() > 0) {
				for (Iterator<QCL_FileItem> localIterator = mDownloadList.listIterator(); localIterator.hasNext();) {
					QCL_FileItem fileItem = localIterator.next();
					if ((fileItem.getTransferStatus() != 2)
							&& (fileItem.getTransferStatus() != 6)
							&& (fileItem.getTransferStatus() != 4)) {
						fileItem.setTransferStatus(0);
						QfileDownloadTask task = mFileItemToTaskMap.get(fileItem);
						if (task != null) {
							task.setTransferedFileLengthInBytes(0);
							task.setAverageSpeed(0.0f);
							
							//write DB
							writeFileInfoIntoDB(task.getServer(), fileItem, false, task.getNetworkPolicy(), task.getOverwritePolicy());
						}
					}
				}
			}
			
			notificationInfo();
			notifyTaskManagerThread();
			mPrevoiusActionCompleted = true;
		}
	}
	
	/**
	 * Runs directly on the caller's thread and also clears the app pause flag, so scheduling
	 * resumes. It requeues everything except completed, skipped and stopped (5) items, so status-4
	 * items are included here, unlike in actionStartAllIncompletedTasks.
	 */
	public synchronized void startAllIncompletedNotStopTasksAndThread(){
		if(mPrevoiusActionCompleted){
			mIsAppPauseThread = false;
			mPrevoiusActionCompleted = false;
			if (mDownloadList != null && mDownloadList.size() > 0) {
				for (Iterator<QCL_FileItem> localIterator = mDownloadList.listIterator(); localIterator.hasNext();) {
					QCL_FileItem fileItem = localIterator.next();
					if ((fileItem.getTransferStatus() != 2) 
							&& (fileItem.getTransferStatus() != 6) 
							&& (fileItem.getTransferStatus() != 5)) {
						fileItem.setTransferStatus(0);
						QfileDownloadTask task = mFileItemToTaskMap.get(fileItem);
						if (task != null) {														
							task.setTransferedFileLengthInBytes(0);
							task.setAverageSpeed(0.0f);							
							writeFileInfoIntoDB(task.getServer(), fileItem, false, task.getNetworkPolicy(), task.getOverwritePolicy());
						}
					}
				}
			}			
			
			notificationInfo();
			notifyTaskManagerThread();
			mPrevoiusActionCompleted = true;
		}
	}
	
	public synchronized void startAllIncompletedTasksForce3G(){
		if(mStatusHandler != null && mStatusHandlerThread != null){
			mStatusHandler.sendEmptyMessage(STATUS_START_ALL_INCOMPLETED_TASKS_FORCE_3G);
		}
		else{
			actionStartAllIncompletedTasksForce3G();
		}
	}
	
	/**
	 * Uses the same selection as actionStartAllIncompletedTasks, but sets the force-3G flag on
	 * each task, which actionPauseAllTasks checks to leave such tasks running. It writes nothing
	 * to the database, so the flag and the new waiting status live only in memory.
	 */
	private void actionStartAllIncompletedTasksForce3G(){
		if(mPrevoiusActionCompleted){
			DebugLog.log("actionStartAllIncompletedTasksForce3G()");
			mPrevoiusActionCompleted = false;
			if (mDownloadList != null && mDownloadList.size() > 0) {
				for (Iterator<QCL_FileItem> localIterator = mDownloadList.listIterator(); localIterator.hasNext();) {
					QCL_FileItem fileItem = localIterator.next();
					if ((fileItem.getTransferStatus() != 2) &&
						(fileItem.getTransferStatus() != 6) &&
						(fileItem.getTransferStatus() != 4)) {
						fileItem.setTransferStatus(0);
						QfileDownloadTask task = mFileItemToTaskMap.get(fileItem);
						if (task != null) {
							task.setTransferedFileLengthInBytes(0);
							task.setAverageSpeed(0.0f);
							task.setForce3GTransfer(true);							
						}
					}
				}
			}
			
			notificationInfo();
			notifyTaskManagerThread();
			mPrevoiusActionCompleted = true;
		}
	}
	
	public synchronized void startAllOverwriteSkippedTasks(){
		if(mStatusHandler != null && mStatusHandlerThread != null){
			mStatusHandler.sendEmptyMessage(STATUS_START_ALL_OVERWRITE_SKIPPED_TASKS);
		}
		else{
			actionStartAllOverwriteSkippedTasks();
		}
	}
	
	/**
	 * Requeues only skipped (6) items with the overwrite rule, so a file skipped earlier is
	 * fetched again, and stores that policy in the item's row.
	 */
	private void actionStartAllOverwriteSkippedTasks(){
		if(mPrevoiusActionCompleted){
			DebugLog.log("actionStartAllOverwriteSkippedTasks()");
			mPrevoiusActionCompleted = false;
			if (mDownloadList != null && mDownloadList.size() > 0) {
				for (Iterator<QCL_FileItem> localIterator = mDownloadList.listIterator(); localIterator.hasNext();) {
					QCL_FileItem fileItem = localIterator.next();
					if (fileItem.getTransferStatus() == 6 ) {
						fileItem.setTransferStatus(0);
						QfileDownloadTask task = mFileItemToTaskMap.get(fileItem);
						if (task != null) {
							task.setTransferedFileLengthInBytes(0);
							task.setAverageSpeed(0.0f);
     				        task.setOverwritePolicy(QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE);
							//write DB
							writeFileInfoIntoDB(task.getServer(), fileItem, false, task.getNetworkPolicy(), QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE);
						}
					}
				}
			}
			
			notificationInfo();
			notifyTaskManagerThread();
			mPrevoiusActionCompleted = true;
		}
	}
	
	public synchronized void startAllIncompletedAndSkippedTasks(){
		if(mStatusHandler != null && mStatusHandlerThread != null){
			mStatusHandler.sendEmptyMessage(STATUS_START_ALL_INCOMPLETE_AND_SKIPPED_TASKS);
		}
		else{
			actionStartAllIncompleteAndSkippedTasks();
		}
	}
	
	/**
	 * Requeues everything except completed (2) and status-4 items, including skipped ones, with
	 * the overwrite rule read fresh from preferences.
	 */
	private void actionStartAllIncompleteAndSkippedTasks(){
		if(mPrevoiusActionCompleted){
			DebugLog.log("actionStartAllIncompleteAndSkippedTasks()");
			mPrevoiusActionCompleted = false;
			int overwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;
	        int downloadRule = getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getInt("download_rule", 0);
	        if(downloadRule == 1) overwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_SKIP_EXISTING;
			if (mDownloadList != null && mDownloadList.size() > 0) {
				for (Iterator<QCL_FileItem> localIterator = mDownloadList.listIterator(); localIterator.hasNext();) {
					QCL_FileItem fileItem = localIterator.next();
					if ((fileItem.getTransferStatus() != 2) && (fileItem.getTransferStatus() != 4)) {
						fileItem.setTransferStatus(0);
						QfileDownloadTask task = mFileItemToTaskMap.get(fileItem);
						if (task != null) {
							task.setTransferedFileLengthInBytes(0);
							task.setAverageSpeed(0.0f);
							task.setOverwritePolicy(overwritePolicy);
							//write DB
							writeFileInfoIntoDB(task.getServer(), fileItem, false, task.getNetworkPolicy(), task.getOverwritePolicy());
						}
					}
				}
			}
			
			notificationInfo();
			notifyTaskManagerThread();
			mPrevoiusActionCompleted = true;
		}
	}
	
	public synchronized void startAllIncompletedWifiPausedTasks(){
		if(mStatusHandler != null && mStatusHandlerThread != null){
			mStatusHandler.sendEmptyMessage(STATUS_START_ALL_INCOMPLETED_WIFI_PAUSED_TASKS);
		}
		else{
			actionStartAllIncompletedWifiPausedTasks();
		}
	}

	/**
	 * Requeues items with status 7 or a failure status (3, 9, 12, 14) and reapplies the current
	 * wifi_only preference as their network policy. The preference is read again for every item
	 * inside the loop.
	 */
	private void actionStartAllIncompletedWifiPausedTasks(){
		if(mPrevoiusActionCompleted){
			DebugLog.log("actionStartAllIncompletedWifiPausedTasks()");
			mPrevoiusActionCompleted = false;
			if (mDownloadList != null && mDownloadList.size() > 0) {
				for (Iterator<QCL_FileItem> localIterator = mDownloadList.listIterator(); localIterator.hasNext();) {
					QCL_FileItem fileItem = localIterator.next();
					int networkPolicy = 0;
			        int wifiOnlySetting = getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getInt("wifi_only", 0);
			        if(wifiOnlySetting == 1) networkPolicy = 1;
			        
					if (fileItem.getTransferStatus() == 7
							|| fileItem.getTransferStatus() == 3
							|| fileItem.getTransferStatus() == 9
							|| fileItem.getTransferStatus() == 12
							|| fileItem.getTransferStatus() == 14
							){
						fileItem.setTransferStatus(0);
						QfileDownloadTask task = mFileItemToTaskMap.get(fileItem);
						if (task != null) {
							task.setTransferedFileLengthInBytes(0);
							task.setAverageSpeed(0.0f);
							task.setNetworkPolicy(networkPolicy);
							//write DB
							writeFileInfoIntoDB(task.getServer(), fileItem, false, task.getNetworkPolicy(), task.getOverwritePolicy());
						}
					}
				}
			}
			
			notificationInfo();
			notifyTaskManagerThread();			
			mPrevoiusActionCompleted = true;
		}
	}
	
	public synchronized void stopAllTasks(){
		if(mStatusHandler != null && mStatusHandlerThread != null){
			mStatusHandler.sendEmptyMessage(STATUS_STOP_ALL_TASKS);
		}
		else{
			actionStopAllTasks();
		}
	}
	
	/**
	 * Stops each unfinished item through stopItem, which sets status 5 and persists it. No
	 * scheduling pass is sent, and getFirstWaitingItem never picks status 5, so the items stay
	 * idle until a start action.
	 */
	private void actionStopAllTasks(){
		if(mPrevoiusActionCompleted){
			DebugLog.log("actionStopAllTasks()");
			mPrevoiusActionCompleted = false;
			if (mDownloadList != null && mDownloadList.size() > 0) {
				for (Iterator<QCL_FileItem> localIterator = mDownloadList
						.listIterator(); localIterator.hasNext();) {
					QCL_FileItem fileItem = localIterator.next();				
					if ((fileItem.getTransferStatus() != 2)
							&& (fileItem.getTransferStatus() != 6)) {
						stopItem(fileItem);
					}
				}
			}
			
			notificationInfo();
			mPrevoiusActionCompleted = true;
		}
	}
	
	public synchronized void pauseAllTasks(){
		if (mStatusHandler != null && mStatusHandlerThread != null) {
			mStatusHandler.sendEmptyMessage(STATUS_PAUSE_ALL_TASKS);
		}
		else {
			actionPauseAllTasks();
		}
	}
	
	/**
	 * Pauses unfinished items unless their task was forced onto mobile data, and only when the
	 * library reports the network as available with a connection type other than 2. pauseItem
	 * itself skips items that are already stopped.
	 */
	private void actionPauseAllTasks(){
		if(mPrevoiusActionCompleted){
			DebugLog.log("actionPauseAllTasks()");
			mPrevoiusActionCompleted = false;
			QfileDownloadTask fileDownloadTask = null;
			if (mDownloadList != null && mDownloadList.size() > 0) {
				QCL_NetworkCheck.networkIsAvailable(this);
				
				for (Iterator<QCL_FileItem> localIterator = mDownloadList.listIterator(); localIterator.hasNext();) {
					QCL_FileItem fileItem = localIterator.next();
					if ((fileItem.getTransferStatus() != 2)
							&& (fileItem.getTransferStatus() != 6)) {
						fileDownloadTask = mFileItemToTaskMap.get(fileItem);
						if (!fileDownloadTask.isForce3GTransfer() && QCL_NetworkCheck.isAvailable() && QCL_NetworkCheck.getConnectiveType() != 2) {
							pauseItem(fileItem);
						}
					}
				}
			}
			
			notificationInfo();
			mPrevoiusActionCompleted = true;
		}
	}

	public synchronized void removeAllCompletedTasks(){
		if(mStatusHandler != null && mStatusHandlerThread != null){
			mStatusHandler.sendEmptyMessage(STATUS_REMOVE_ALL_COMPLETED_TASKS);
		}
		else{
			actionRemoveAllCompletedTasks();
		}
	}
	
	/**
	 * Walks the queue from the end, so removing by index does not shift positions still to be
	 * visited. Each completed (2) or skipped (6) item loses its running task, map entry, list
	 * position and database row. The process listener is told once the sweep ends.
	 */
	private void actionRemoveAllCompletedTasks(){
		if(mPrevoiusActionCompleted){
			DebugLog.log("actionRemoveAllCompletedTasks()");
			mPrevoiusActionCompleted = false;
			
			// Also holds the service's monitor for the whole sweep, so the synchronized public
			// methods wait until it finishes.
			synchronized (this) {
			for (int index = mDownloadList.size() - 1; index >= 0; index--) {
				QCL_FileItem fileItem = mDownloadList.get(index);
				if (fileItem != null && (fileItem.getTransferStatus() == 2 || fileItem.getTransferStatus() == 6)) {
					QfileDownloadTask qc = mActiveTaskMap.remove(fileItem);
					if (qc != null) {
						qc.setOnDownloadTaskListener(null);
						Future<QfileTaskResult> taskFuture = mActiveFutureTaskMap.remove(qc);
						if (taskFuture != null) {
							qc.cancel();
							taskFuture.cancel(true);
							mFileItemToTaskMap.remove(fileItem);
							DebugLog.log("mFileItemToTaskMap.remove(fileItem): " + fileItem.getName()) ;
						}
					}
					QfileDownloadTask task = mFileItemToTaskMap.remove(fileItem);
					// The task may already have been taken out of the map above, so the task
					// removed from the active map supplies the server for the database key.
					if(task == null) task = qc;
					if(task != null){
						// An item is removed from the list only when a task was found for it.
						mDownloadList.remove(index);
						deleteFileInfoFromDB(task.getServer(), fileItem, false);
					}
				}
			}
			}
			
			notificationInfo();
			mPrevoiusActionCompleted = true;
		
			if(mItemProcessListener!=null)
			{
				mItemProcessListener.onProcessingComplete();
			}
		}
	}
	
	public synchronized void removeAllServerTasks(QCL_Server qcl_server){
		if(mStatusHandler != null && mStatusHandlerThread != null){
			Message statusMsg = Message.obtain();
			statusMsg.what = STATUS_REMOVE_ALL_SERVER_TASKS;
			statusMsg.obj = qcl_server;
			mStatusHandler.sendMessage(statusMsg);
		}
		else{
			actionRemoveAllServerTasks(qcl_server);
		}
	}
	
	/**
	 * Removes the server's items from memory and from their rows, then also deletes rows by the
	 * server's ID.
	 */
	private void actionRemoveAllServerTasks(QCL_Server qcl_server){
		if(mPrevoiusActionCompleted){
			DebugLog.log("actionRemoveAllServerTasks()");
			mPrevoiusActionCompleted = false;
			
			removeAllServerItems(qcl_server);
			deleteByServerIdFromDB(qcl_server);
						
			mPrevoiusActionCompleted = true;
		}
	}
	
	public synchronized void cancelAllRunningTasks(){
		if(mStatusHandler != null && mStatusHandlerThread != null){
			Message statusMsg = Message.obtain();
			statusMsg.what = STATUS_CANCEL_ALL_RUNNING_TASKS;
			mStatusHandler.sendMessage(statusMsg);
		}
		else{
			actionCancelAllRunningTasks();
		}
	}
	/**
	 * Cancels running tasks of the given server whose item has status 4 and sets
	 * mIsAppPauseThread. Later scheduling passes then do nothing until INIT or
	 * startAllIncompletedNotStopTasksAndThread clears the flag. The cancelled tasks stay in both
	 * active maps. Returns true if at least one task was cancelled.
	 */
	public synchronized boolean  stopCurrentRunningTaskAndThread(QCL_Server qcl_server){
		boolean isStopped= false;
		if(mPrevoiusActionCompleted){
			mPrevoiusActionCompleted = false;			
			Iterator<Map.Entry<QCL_FileItem, QfileDownloadTask>> iterator ;
			// Keys are copied first, so the second loop reads the map without walking it at the
			// same time.
			ArrayList<QCL_FileItem> activeTaskList = new ArrayList<QCL_FileItem>();
			if(mActiveTaskMap.size()>0){
				iterator = mActiveTaskMap.entrySet().iterator();				
				while(iterator.hasNext()) {	
					Map.Entry<QCL_FileItem, QfileDownloadTask> entry = iterator.next();
				    if(entry != null && entry.getKey() != null)		    	
				    	activeTaskList.add(entry.getKey());		    
				}
				
				for (Iterator<QCL_FileItem> localIterator = activeTaskList
						.iterator(); localIterator.hasNext();) {
					QCL_FileItem fileItem = localIterator.next();				
					QfileDownloadTask qc = mActiveTaskMap.get(fileItem);
					if (qc != null && (qc.getServer().getUniqueID().equals(qcl_server.getUniqueID())) && (fileItem.getTransferStatus() == 4)){
						Future<QfileTaskResult> taskFuture = mActiveFutureTaskMap
								.get(qc);
						if (taskFuture != null) {
							qc.cancel();						
							taskFuture.cancel(true);
							mIsAppPauseThread= true;
							isStopped = true;
						}
					}
					else
					{
						DebugLog.log("shall not happen, no task found in mActiveTaskMap!");
					}
				}				
			}
			
			notifyTaskManagerThread();
			mPrevoiusActionCompleted = true;
		}
		return isStopped;
	}
	
	/**
	 * Cancels every running task and removes it from both active maps, writing each item's current
	 * status to the database. Statuses are not changed here, and no new pass is sent.
	 */
	private void actionCancelAllRunningTasks(){
		if(mPrevoiusActionCompleted){
			DebugLog.log("actionCancelAllRunningTasks()");			
			mPrevoiusActionCompleted = false;			
			
			Iterator<Map.Entry<QCL_FileItem, QfileDownloadTask>> iterator ;
			ArrayList<QCL_FileItem> activeTaskList = new ArrayList<QCL_FileItem>();
			
			synchronized(mActiveTaskMap){
			    iterator = mActiveTaskMap.entrySet().iterator();
				while(iterator.hasNext()) {	
					Map.Entry<QCL_FileItem, QfileDownloadTask> entry = iterator.next();
				    if(entry != null && entry.getKey() != null)		    	
				    	activeTaskList.add(entry.getKey());		    
				}
				
			}			
			for (Iterator<QCL_FileItem> localIterator = activeTaskList
					.iterator(); localIterator.hasNext();) {
				QCL_FileItem fileItem = localIterator.next();				
				QfileDownloadTask task =  mActiveTaskMap.remove(fileItem);
				if (task != null) {
					task.setOnDownloadTaskListener(null);
					Future<QfileTaskResult> taskFuture = mActiveFutureTaskMap.remove(task);
					if (taskFuture != null) {
						task.cancel();
						taskFuture.cancel(true);
					}
					// Update status in DB
					writeFileInfoIntoDB(task.getServer(), fileItem, false, task.getNetworkPolicy(), task.getOverwritePolicy());
				}
				else
				{
					DebugLog.log("shall not happen, no task found in mActiveTaskMap!");
				}
			}
			
			mPrevoiusActionCompleted = true;
		}
	}
	
	public synchronized void removeAllTasks(){
		if(mStatusHandler != null && mStatusHandlerThread != null){
			mStatusHandler.sendEmptyMessage(STATUS_REMOVE_ALL_TASKS);
		}
		else{
			actionRemoveAllTasks();
		}
	}
	
	/**
	 * Clears memory first, then deletes every stored row, then tells the process listener.
	 */
	private void actionRemoveAllTasks(){
		if(mPrevoiusActionCompleted){
			DebugLog.log("actionRemoveAllTasks()");			
			mPrevoiusActionCompleted = false;			
            removeAllItems();
            deleteAllFileInfoFromDB();
			mPrevoiusActionCompleted = true;
			if(mItemProcessListener!=null)
			{
				mItemProcessListener.onProcessingComplete();
			}
		}
	}
	
	/**
	 * Sets status 5 even when no task is running, cancels a running task, and writes the row. When
	 * a task was active, the row is written once from that task and again from the map's task.
	 */
	public synchronized void stopItem(QCL_FileItem fileItem) {	
		int index = mDownloadList.indexOf(fileItem);
        if (index >= 0 && index < mDownloadList.size() && fileItem != null) {

        	DebugLog.log("fileItem: " + fileItem.getName()) ;
        	// 5: stopped
        	fileItem.setTransferStatus(5);
        	QfileDownloadTask qc = null;
			qc = mActiveTaskMap.remove(fileItem);
			if (qc != null)
			{
				qc.setOnDownloadTaskListener(null);	
				Future<QfileTaskResult> taskFuture = mActiveFutureTaskMap.remove(qc);
				if (taskFuture != null) {
					qc.cancel();
					taskFuture.cancel(true);
				}
				// Update status in DB
				writeFileInfoIntoDB(qc.getServer(), fileItem, false, qc.getNetworkPolicy(), qc.getOverwritePolicy());
			}
			else
			{
				DebugLog.log("shall not happen, no task found in mActiveTaskMap!");
			}
			QfileDownloadTask task = mFileItemToTaskMap.get(fileItem);
			if (task != null) {
				writeFileInfoIntoDB(task.getServer(), fileItem, false, task.getNetworkPolicy(), task.getOverwritePolicy());
			}
        }  
	}
	
	/**
	 * Works like stopItem but sets status 7 and leaves stopped (5) items alone, so a pause cannot
	 * override a stop.
	 */
	public synchronized void pauseItem(QCL_FileItem fileItem) {	
		int index = mDownloadList.indexOf(fileItem);
        if (index >= 0 && index < mDownloadList.size() && fileItem != null && (fileItem.getTransferStatus() != 5)) {

        	DebugLog.log("fileItem: " + fileItem.getName()) ;
        	fileItem.setTransferStatus(7);
        	QfileDownloadTask qc = null;
			qc = mActiveTaskMap.remove(fileItem);
			if (qc != null) {
				qc.setOnDownloadTaskListener(null);
				Future<QfileTaskResult> taskFuture = mActiveFutureTaskMap.remove(qc);
				if (taskFuture != null) {
					qc.cancel();
					taskFuture.cancel(true);
				}
				// Update status in DB
				writeFileInfoIntoDB(qc.getServer(), fileItem, false, qc.getNetworkPolicy(), qc.getOverwritePolicy());
			}
			else {
				DebugLog.log("shall not happen, no task found in mActiveTaskMap!");
			}
			QfileDownloadTask task = mFileItemToTaskMap.get(fileItem);
			if (task != null) {
				writeFileInfoIntoDB(task.getServer(), fileItem, false, task.getNetworkPolicy(), task.getOverwritePolicy());
			}
        }  
	}
	
	public String getServerHost(QCL_FileItem fileItem){
		if (mDownloadList != null) {
			int index = mDownloadList.indexOf(fileItem);
			if (index >= 0 && index < mDownloadList.size() && fileItem != null) {
				QfileDownloadTask task = mFileItemToTaskMap.get(fileItem);
				if (task != null) {
					return task.getServerHost();
				}
			}			
		}
		return null;
	}
	
	public String getServerName(QCL_FileItem fileItem){
		if (mDownloadList != null) {
			int index = mDownloadList.indexOf(fileItem);
			if (index >= 0 && index < mDownloadList.size() && fileItem != null) {
				QfileDownloadTask task = mFileItemToTaskMap.get(fileItem);
				if (task != null) {
					return task.getServerName();
				}
			}			
		}
		return null;
	}
	
	/**
	 * Returns -1 for an item not in the queue and 0 for a queued item without a task.
	 * getAverageSpeed below follows the same rule.
	 */
	public int getProgress(QCL_FileItem fileItem){
		if(mDownloadList != null){
			int index= mDownloadList.indexOf(fileItem);
			if (index >= 0 && index < mDownloadList.size() && fileItem != null) {
				QfileDownloadTask task = mFileItemToTaskMap.get(fileItem);
				
				if(task != null)
				{
					return task.getProgress();
				}else
				{
					return 0;
				}
			}
		}
		return -1;
	}
	
	public float getAverageSpeed(QCL_FileItem fileItem){
		if(mDownloadList != null){
			int index= mDownloadList.indexOf(fileItem);
			if (index >= 0 && index < mDownloadList.size() && fileItem != null) {
				QfileDownloadTask task = mFileItemToTaskMap.get(fileItem);
				
				if(task != null)
				{
					return task.getAverageSpeed();
				}else
				{
					return 0;
				}
			}
		}
		return -1;
	}
	
	/**
	 * Returns 0 both for an item that is not queued and for one without a task.
	 * getTotalFileLengthInBytes below does the same.
	 */
	public long getTransferedFileLengthInBytes(QCL_FileItem fileItem){
		if(mDownloadList != null){
			int index= mDownloadList.indexOf(fileItem);
			if (index >= 0 && index < mDownloadList.size() && fileItem != null) {
				QfileDownloadTask task = mFileItemToTaskMap.get(fileItem);
				if(task != null)
				{
					return task.getTransferedFileLengthInBytes();
				}
			}
		}
		return 0L;
	}
	
	public long getTotalFileLengthInBytes(QCL_FileItem fileItem){
		if(mDownloadList != null){
			int index= mDownloadList.indexOf(fileItem);
			if (index >= 0 && index < mDownloadList.size() && fileItem != null) {
				QfileDownloadTask task = mFileItemToTaskMap.get(fileItem);
				if(task != null)
				{
					return task.getTotalFileLengthBytes();
				}
			}
		}
		return 0L;
	}
	
	public String getInsertTime(QCL_FileItem fileItem){
		if(fileItem != null) {
			return fileItem.getInsertTime();
		}
		return "";
	}
	
	/**
	 * Maps each active item's position in the queue to its task's progress. Active items no longer
	 * in the queue are skipped, and any exception returns what was collected so far.
	 */
	public HashMap<Integer, Integer> getActiveTaskProgressMap() {
		HashMap<Integer, Integer> downloadTaskProgressMap = new HashMap<Integer, Integer>();		
	    try {
			for(Map.Entry<QCL_FileItem,QfileDownloadTask> entry : mActiveTaskMap.entrySet()) {
				int index;
				index = mDownloadList.indexOf(entry.getKey());
				
				if(index == -1) {
					continue;
				}
				QfileDownloadTask downloadTask = entry.getValue();

				if(downloadTask != null){
					int progress = downloadTask.getProgress();
					downloadTaskProgressMap.put(index, progress);
				}
			}
	    } catch (Exception e) {
			 DebugLog.log(e);
	    }
		return downloadTaskProgressMap;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public class MyBinder extends Binder {
		public DownloadService getService() {
			return DownloadService.this;
		}
	}

	/**
	 * Returned from onBind. A bound client calls getService to reach this instance directly, so
	 * the public methods run on the client's thread unless they hand off to a handler.
	 */
	public class DownloadServiceBinder extends Binder {
		public DownloadService getService() {
			return DownloadService.this;
		}
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		DebugLog.log("onStart() called");
		super.onStart(intent, startId);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		DebugLog.log("onStartCommand() called");
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Handlers and their threads are static and created only when absent, so a later service
	 * instance reuses them. INIT is sent on every onCreate, which rebuilds the pool and reloads
	 * the queue from the database.
	 */
	@Override
	public void onCreate() {
		DebugLog.log("onCreate() called");
		super.onCreate();

    	mAppContext = getApplicationContext();

		try{
			if(mHandlerThread == null && mHandler == null){	
				mHandlerThread = new HandlerThread("DownloadServiceHandlerThread");
				mHandlerThread.start();
				mHandler = new Handler(mHandlerThread.getLooper()){
					public void handleMessage(Message msg){
						int status = msg.what;
						switch(status){
							case INIT:						
								mIsInitialized = false;
								try{
									// A new fixed pool replaces any previous one. The MANAGE
									// message sent right after is queued behind INIT on the same
									// thread, so it runs once mIsInitialized is true.
									mThreadPool = (ThreadPoolExecutor)Executors.newFixedThreadPool(DEFAULT_THREAD_POOL_SIZE);
									mHandler.sendEmptyMessage(MANAGE_DOWNLOAD_QUEUE);
									
									DownloadDatabaseManager manager = new DownloadDatabaseManager(DownloadService.this);
									// Each stored row is requeued through the overload that keeps
									// its own policies and does not write the database again.
									ArrayList<QfileDownloadTask> list = manager.queryAll(DownloadService.this);
									manager.close();
									for (QfileDownloadTask task : list) {
										addDownloadItem(task.getServer(), task.getFileItem(), task.getFileItem().getPath(), task.getNetworkPolicy(), task.getOverwritePolicy());
									}
									mShowNotification = true;
								}catch(Exception exception){
									DebugLog.log(exception);
								}
								// Set even if loading threw, so scheduling starts with whatever
								// had been loaded.
								mIsInitialized = true;
								mIsAppPauseThread =false;
								notifyTaskManagerThread();
								break;
								
							case DEINIT:
								try{
									mIsInitialized = false;
									mShowNotification = false;
									mIsAppPauseThread =false;
									// Interrupts running downloads. The pool is not recreated
									// until the next INIT.
									mThreadPool.shutdownNow();
									mDownloadList.clear();
									mFileItemToTaskMap.clear();																		
									mActiveFutureTaskMap.clear();								
									resetDownloadTaskListener();
									mActiveTaskMap.clear();
								}catch(Exception exception){
									DebugLog.log(exception);
								}
								break;
							case MANAGE_DOWNLOAD_QUEUE:
								// Passes are dropped, not deferred, while uninitialized or paused,
								// so a later notify is needed to resume.
								if(mIsInitialized && !mIsAppPauseThread){
									manageDownloadQueue();
								}
								break;					
						}
					}
				};
			}
			if(mHandler != null && mHandlerThread != null){
				// Sent on every onCreate, even when the handler already existed.
				mHandler.sendEmptyMessage(INIT);
			}
			if(mStatusHandlerThread == null && mStatusHandler == null){
				mStatusHandlerThread = new HandlerThread("DownloadServiceStatusHandlerThread");
				mStatusHandlerThread.start();
			    mStatusHandler = new Handler(mStatusHandlerThread.getLooper()){
			    	public void handleMessage(Message statusMsg){
			    		DebugLog.log("Status Handler: " + statusMsg.what);
			    		switch(statusMsg.what){
			    			case STATUS_START_ALL_INCOMPLETED_TASKS:
			    				actionStartAllIncompletedTasks();
			    				break;
			    			case STATUS_START_ALL_OVERWRITE_SKIPPED_TASKS:
			    				actionStartAllOverwriteSkippedTasks();
			    				break;
			    			case STATUS_START_ALL_INCOMPLETED_WIFI_PAUSED_TASKS:
			    				actionStartAllIncompletedWifiPausedTasks();
			    				break;
			    			case STATUS_PAUSE_ALL_TASKS:
			    				actionPauseAllTasks();
			    				break;
			    			case STATUS_STOP_ALL_TASKS:
			    				actionStopAllTasks();
			    				break;
			    			case STATUS_REMOVE_ALL_COMPLETED_TASKS:
			    				actionRemoveAllCompletedTasks();
			    				break;
			    			case STATUS_DOWNLOAD_ALL_INCOMPLETED_TASKS_OVERWRITE_POLICY:
			    				changeAllIncompletedTaskPolicy();
			    				break;
			    			case STATUS_REMOVE_ALL_TASKS:
			    				actionRemoveAllTasks();
			    				break;
			    			case STATUS_START_ALL_INCOMPLETE_AND_SKIPPED_TASKS:
			    				actionStartAllIncompleteAndSkippedTasks();
			    				break;
			    			case STATUS_REMOVE_ALL_SERVER_TASKS:
			    				// The server travels in obj, and a message without one is ignored.
			    				QCL_Server server = (QCL_Server)statusMsg.obj;
			    				if(server != null){
			    					actionRemoveAllServerTasks(server);
			    				}
			    				break;
			    			case STATUS_CANCEL_ALL_RUNNING_TASKS:
			    				actionCancelAllRunningTasks();
			    				break;
			    			case STATUS_START_ALL_INCOMPLETED_TASKS_FORCE_3G:
			    				actionStartAllIncompletedTasksForce3G();
			    				break;
			    		}
			    	}
			    };
			}
		}catch(Exception exception){
			DebugLog.log(exception);
		}
	}
	
	/**
	 * Cancels the pending retry post, then queues DEINIT. The static handler threads keep running
	 * for the next onCreate.
	 */
	@Override
	public void onDestroy() {
		DebugLog.log("onDestroy() called");
		if(mHandler != null){
			mHandler.removeCallbacks(NotifyManageThreadRunnable);
		}
        if (mHandler != null && mHandlerThread != null) {
              mHandler.sendEmptyMessage(DEINIT);	           
         }       
        super.onDestroy();
	}
	
	@Override
	public void onRebind(Intent intent){
		DebugLog.log("onRebind() called");
		super.onRebind(intent);
	}
	
	@Override
	public boolean onUnbind(Intent intent){
		DebugLog.log("onUnbind() called");
		return super.onUnbind(intent);
	}

	/**
	 * Wraps notificationInfo so that a failure while notifying does not reach update()'s catch and
	 * skip its logging path.
	 */
	private void showNotification(){
		try{
	        notificationInfo();	
		}catch(Exception exception){
			DebugLog.log(exception);
		}
	}
	
	/**
	 * Recounts statuses over the whole queue: 2 and 6 count as completed, 3, 9, 12 and 14 as
	 * failed, and 0 as waiting. Any other status counts only toward incomplete. For example,
	 * statuses [2, 6, 3, 0, 7] give total 5, completed 2, failed 1, waiting 1 and incomplete 3.
	 * The results go to CommonResource, the notification is refreshed once initialized, and each
	 * listener gets the incomplete count and current rate.
	 */
	private void notificationInfo(){
		int total = mDownloadList.size();
		int completed = 0;
		int failed = 0;
		int waiting = 0;
		for(int index = 0; index< total; index++)
		{
			if(mDownloadList.get(index).getTransferStatus() == 2){
				completed++;
			}
			else if(mDownloadList.get(index).getTransferStatus() == 6){
				completed++;				
			}
			else if ((mDownloadList.get(index).getTransferStatus() == 3)
					|| (mDownloadList.get(index).getTransferStatus() == 9)
					|| (mDownloadList.get(index).getTransferStatus() == 12)
					|| (mDownloadList.get(index).getTransferStatus() == 14)
					){
				failed++;
			}
			else if(mDownloadList.get(index).getTransferStatus() == 0)
			{
				waiting++;
			}
		}

		mTotal = total;
		mCompleted = completed;
		mFailed = failed;
		mWaiting = waiting;
		mIncomplete = total - completed;

		CommonResource.setDownloadInfo(Integer.toString(mTotal), Integer.toString(mCompleted), Integer.toString(mFailed), Integer.toString(mIncomplete));

		// Before INIT finishes, only the shared counters are updated.
		if(mIsInitialized) {
			CommonResource.updateNotification(this);
		}

		if(mOnDownloadTransferListenerList.size() > 0) {
			for(OnDownloadTransferListener listener : mOnDownloadTransferListenerList) {
				if(listener == null) continue;

				listener.onDownloadTransfer(mIncomplete, getDownloadTransferRate());
			}
		}
	}
	
	/**
	 * Upsert keyed on server unique ID, NAS folder (from_path) and file name, the key
	 * deleteFileInfoFromDB uses. complete_time is written only when isCompleted is true. Status
	 * and policies are stored as strings. A null server writes nothing.
	 */
	private synchronized void writeFileInfoIntoDB(QCL_Server qcl_server, QCL_FileItem fileItem, boolean isCompleted, int networkPolicy, int overwritePolicy){
		if(qcl_server == null) {
			DebugLog.logE("QCL_Server is null");
			return;
		}
		
		ContentValues values = new ContentValues();
		values.put("server_id", qcl_server.getUniqueID());
		values.put("server_name", qcl_server.getName());
		values.put("server_host", qcl_server.getHost());
		values.put("server_local_ip", qcl_server.getLocalIPstring());
		values.put("server_mycloudnas_name", qcl_server.getMycloudnas());
		values.put("server_ddns", qcl_server.getDDNS());
		values.put("server_external_ip", qcl_server.getExternalIP());
		values.put("server_port", qcl_server.getPort());
		values.put("ssl_login", qcl_server.getSSL());
		values.put("user_name", qcl_server.getUsername());
		values.put("password", qcl_server.getPassword());		
		values.put("file_size", fileItem.getSize());
		values.put("source_file_name", fileItem.getName());
		values.put("destination_file_name", fileItem.getName());
		values.put("from_path", fileItem.getTargetPath());
		values.put("to_path", fileItem.getDownloadDestPath());		
		values.put("task_status", Integer.toString(fileItem.getTransferStatus()));
		values.put("task_action", "Download");
		values.put("content_type", fileItem.getType());
		values.put("insert_time", fileItem.getInsertTime());
		values.put("modify_time", fileItem.getTime());
		values.put("network_policy", Integer.valueOf(networkPolicy).toString());
		values.put("overwrite_policy", Integer.valueOf(overwritePolicy).toString());
		
		if(isCompleted) values.put("complete_time", fileItem.getCompleteTime());
		DownloadDatabaseManager manager = new DownloadDatabaseManager(this);
		// Checks whether the row exists and then inserts or updates it in separate calls. The
		// method holds this service's monitor, so the other synchronized writers in this class
		// cannot interleave between the two calls.
		if(manager.getCount(qcl_server.getUniqueID(), fileItem.getTargetPath(), fileItem.getName()) == 0) {
			manager.insert(values);
		}
		else {
			manager.update(values, qcl_server.getUniqueID(), fileItem.getTargetPath(), fileItem.getName(), isCompleted);
		}
		manager.close();
	}
	
	/**
	 * Deletes every row stored with the server's unique ID.
	 */
	private synchronized void deleteByServerIdFromDB(QCL_Server qcl_server) {
		DownloadDatabaseManager manager = new DownloadDatabaseManager(this);
		manager.deleteByServerId(qcl_server.getUniqueID());
		manager.close();
	}
	
	/**
	 * Rows are deleted by server ID, target path and name, the key writeFileInfoIntoDB uses.
	 */
	private synchronized void deleteFileInfoFromDB(QCL_Server qcl_server, QCL_FileItem fileItem, boolean deleteAll) {
		DownloadDatabaseManager manager = new DownloadDatabaseManager(this);
		if(!deleteAll) {
			manager.delete(qcl_server.getUniqueID(), fileItem.getTargetPath(), fileItem.getName());
		}
		else {
			manager.deleteAll();
		}
		manager.close();
	}
	
	private synchronized void deleteAllFileInfoFromDB() {
		DownloadDatabaseManager manager = new DownloadDatabaseManager(this);
		manager.deleteAll();
		manager.close();
	}
	
	/**
	 * Observer callback from a finished task, run on the thread that notifies. Unless the task was
	 * cancelled, the result code is mapped to a status; a cancelled task keeps the status set by
	 * whoever cancelled it. The task leaves both active maps. In finally, another scheduling pass
	 * is requested even after an exception, so the queue keeps moving.
	 */
	@Override
	public void update(Observable observable, Object data) {
		// This is the callback method which is triggered by the observable object
		try{
			QfileDownloadTask task = (QfileDownloadTask) observable;
			QfileTaskResult taskResult = (QfileTaskResult) data;
			if(task != null && taskResult != null){
				// Found by equality with the result's item, so the status change lands on the
				// object held in the queue.
				int index = mDownloadList.indexOf(taskResult.mFileItem);			
				if(index != -1 && index< mDownloadList.size() ){
					QCL_FileItem item = mDownloadList.get(index);
					if(item != null){
						DebugLog.log("item.getName(): " + item.getName());
						boolean shallWriteDb = false;
						if(task.isCancelled() == false) {
			        		// Only success (2) and skipped (6) set shallWriteDb, which stamps a
			        		// complete time and marks the write below as completed. Every other
			        		// branch still writes the row.
			        		if (taskResult.getError() == QfileTaskResult.ReturnCode.SUCCESS) {
				        		item.setTransferStatus(2);
				        		shallWriteDb = true;
							} else if(taskResult.getError() == QfileTaskResult.ReturnCode.SKIPPED) {
								item.setTransferStatus(6);
				        		shallWriteDb = true;
							} 
							else if (taskResult.getError() == QfileTaskResult.ReturnCode.FAILED_WIFI_ONLY) {
								item.setTransferStatus(7);
							} 
							else if (taskResult.getError() == QfileTaskResult.ReturnCode.AUTHFAILED) {
								item.setTransferStatus(9);
							} 
							else if (taskResult.getError() == QfileTaskResult.ReturnCode.FAILED_SSLCERTIFICATE) {
								item.setTransferStatus(12);
							} 
							else if (taskResult.getError() == QfileTaskResult.ReturnCode.FAILED_TWOSTEP_VERIFY) {
								item.setTransferStatus(14);
							} 
							else {
								DebugLog.log("item.mTransferStatus = QCL_FileItem.DONE_FAILED");
				        		item.setTransferStatus(3);
							}
						}
						
						mActiveFutureTaskMap.remove(task);
						
						QfileDownloadTask qc= mActiveTaskMap.remove(item);
						if(qc != null){
							qc.setOnDownloadTaskListener(null);
						}				
						
						if(shallWriteDb) {
							item.setCompleteTime(QCL_HelperUtil.getUTCDateTimeNow());
						}
						
						// Update status in DB
						writeFileInfoIntoDB(task.getServer(), item, shallWriteDb, task.getNetworkPolicy(), task.getOverwritePolicy());
					}
					else
					{
						DebugLog.log("mDownloadList.get(index) is null! index: " + index);
					}
				}
				else
				{
					DebugLog.log("mDownloadList.get(index) out of bound! index: " + index);
				}
				// Counts are refreshed even when the item is no longer queued, for example after
				// removal while it was running.
				showNotification();
			}
			else
			{
				DebugLog.log("taskFuture.get() is null!");
			}
		}catch(Exception exception){
			DebugLog.log(exception);
		}
		finally{
			notifyTaskManagerThread();
		}
	}
		
	public void setItemProcessListener(ItemProcessListenerInterface listener)
	{
		mItemProcessListener = listener;		
	}
	
	public interface OnDownloadTransferListener {
		public void onDownloadTransfer(int incompletedTasks, float transferRate);
	}
	
	/**
	 * Passing false removes the listener. Passing true adds it unless it is already present, so
	 * each listener is called once per event.
	 */
	public void setOnDownloadTransferListener (OnDownloadTransferListener listener, boolean isAdd) {
		if(!isAdd) {
			mOnDownloadTransferListenerList.remove(listener);
		}
		else {
			if(!mOnDownloadTransferListenerList.contains(listener)) {
				mOnDownloadTransferListenerList.add(listener);
			}
		}
	}
	
	/**
	 * Uses the same rule as getDownloadStatusInfo: the first positive average speed among active
	 * tasks, otherwise 0.
	 */
	private float getDownloadTransferRate() {
		mTransferRate = 0.0f;
		if(mActiveTaskMap.size() > 0) {
			for (Iterator<Map.Entry<QCL_FileItem, QfileDownloadTask>> iterator = mActiveTaskMap.entrySet().iterator(); iterator.hasNext();) {
				QfileDownloadTask task = iterator.next().getValue();
				if(task != null) {
					
					if(task.getAverageSpeed() > 0) {
						mTransferRate = task.getAverageSpeed();
						break;
					}
				}
			}
		}
		return mTransferRate;
	}
	
	/**
	 * Detaches the listeners only; the entries stay in the map.
	 */
	private void resetDownloadTaskListener() {
		if(mActiveTaskMap.size() > 0) {
			for (Iterator<Map.Entry<QCL_FileItem, QfileDownloadTask>> iterator = mActiveTaskMap.entrySet().iterator(); iterator.hasNext();) {
				QfileDownloadTask task = iterator.next().getValue();
				if(task != null) {
					task.setOnDownloadTaskListener(null);
				}
			}
		}
	}
	
	/**
	 * Orders items by insert time string, ignoring case. A null time sorts as the empty string,
	 * which puts it first, and a null item makes both sides empty, so the pair compares as equal.
	 */
	private class InsertTimeComparator implements Comparator<Object> {
	    /** Implements compare */
	    public int compare(Object o1, Object o2) {
	    	QCL_FileItem item1 = (QCL_FileItem)o1;
	    	QCL_FileItem item2 = (QCL_FileItem)o2;
	    	String aTime = "";
	    	String bTime = "";
	    	if(item1 != null && item2 != null) {
	    		String complete = item1.getInsertTime();
	    		if(complete == null) complete = "";
	    		aTime = complete;
	    		complete = item2.getInsertTime();
	    		if(complete == null) complete = "";
	    		bTime = complete;
	    	}
	        return aTime.toLowerCase().compareTo(bTime.toLowerCase());
	    }
	}
	
	/**
	 * Applies the same rule to complete time, so items with no complete time sort first.
	 */
	private class CompleteTimeComparator implements Comparator<Object> {
	    /** Implements compare */
	    public int compare(Object o1, Object o2) {
	    	QCL_FileItem item1 = (QCL_FileItem)o1;
	    	QCL_FileItem item2 = (QCL_FileItem)o2;
	    	String aTime = "";
	    	String bTime = "";
	    	if(item1 != null && item2 != null) {
	    		String complete = item1.getCompleteTime();
	    		if(complete == null) complete = "";
	    		aTime = complete;
	    		complete = item2.getCompleteTime();
	    		if(complete == null) complete = "";
	    		bTime = complete;
	    	}
	        return aTime.toLowerCase().compareTo(bTime.toLowerCase());
	    }
	}
	
}
