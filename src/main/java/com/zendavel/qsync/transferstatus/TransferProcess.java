/*
 * Queues file transfers of one TypeCode, runs them on a single-thread pool, and keeps their state
 * in memory, in the transfer databases and in notifications. addProcessItem and addItem build one
 * TransferExTask per file, keyed by SystemConfig.getNasFileHashCode, into mTransferProcessList and
 * mFileItemToTaskMap, then wake a manage thread that waits on mManageThreadLock and submits the
 * first queued item once no task is active. update handles a finished task: it drops the item from
 * the list and the active maps, refreshes counts and notifications, and wakes the manage thread
 * again. Bulk start, stop, pause and remove requests go through a status HandlerThread or
 * dedicated threads. onInit must run first, because the pool, the manage thread and both handlers
 * are built there; without the status handler, bulk requests run on the caller's thread.
 */
package com.zendavel.qsync.transferstatus;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;

import com.google.common.collect.ComparisonChain;
import com.zendavel.qsync.QsyncAnnotation;
import com.zendavel.qsync.R;
import com.zendavel.qsync.common.NotificationMgr;
import com.zendavel.qsync.common.SystemConfig;
import com.zendavel.qsync.common.component.SummaryInfo;
import com.zendavel.qsync.common.util.ItemProcessListenerInterface;
import com.zendavel.qsync.nasfilelist.FolderSyncManager;
import com.zendavel.qsync.nasfilelist.FolderSyncManager.SubmitTaskResult;
import com.zendavel.qsync.nasfilelist.IOnListItemListener;
import com.zendavel.qsync.transferstatus.TransferManager.ITransferCenterUICallback;
import com.zendavel.qsync.transferstatus.TransferStatusDefineValue.ActionTodo;
import com.zendavel.qsync.transferstatus.TransferStatusDefineValue.TypeCode;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.database.QCL_AutoUploadDatabaseManager;
import com.lanmetro.common.library.database.QCL_DownloadDatabaseManager;
import com.lanmetro.common.library.database.QCL_OfflineFileInfoDatabaseManager;
import com.lanmetro.common.library.database.QCL_QsyncLogDatabaseManager;
import com.lanmetro.common.library.database.QCL_QsyncTransferDatabaseManager;
import com.lanmetro.common.library.database.QCL_SyncedViewDatabaseManager;
import com.lanmetro.common.library.database.QCL_UploadDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.definevalue.QCL_FileTransferPolicy;
import com.lanmetro.common.library.definevalue.QCL_FileTransferPolicy.OverWriteRule;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.common.library.util.QCL_MessageEvent;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map.Entry;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.io.FileUtils;

public class TransferProcess {
	private static final String TAG = "[TransferProcess]";
	/**
	 * The pool has one worker thread. The manage loop uses the same number as its cap on active
	 * tasks, so it dispatches a new task only while none is active.
	 */
	private static final int DEFAULT_THREAD_POOL_SIZE = 1;
	private static final int DEFAULT_THREAD_POOL_QUEUED_TASK_COUNT = DEFAULT_THREAD_POOL_SIZE;	
	
	/**
	 * Messages for mHandler: INIT builds the pool and the manage thread, and DEINIT tears them
	 * down and empties all collections.
	 */
	private static final int INIT = 0;
	private static final int DEINIT = 1;
	/**
	 * Written to the task_action column; the offline table gets one or the other depending on
	 * whether mType is sync download.
	 */
	public static final String TASK_ACTION_DOWNLOAD = "Download";
	public static final String TASK_ACTION_UPLOAD = "Upload";
	
	/**
	 * Message codes for mStatusHandler. Each public bulk method sends one of them when onInit has
	 * built the handler, and handleMessage maps the code to the matching action method.
	 */
	private static final int STATUS_START_ALL_OVERWRITE_SKIPPED_TASKS = 1;
	private static final int STATUS_START_ALL_INCOMPLETED_WIFI_PAUSED_TASKS = 2;
	private static final int STATUS_STOP_ALL_TASKS = 3;
	private static final int STATUS_PAUSE_ALL_TASKS = 4;
	private static final int STATUS_REMOVE_ALL_COMPLETED_TASKS = 5;
	private static final int STATUS_PROCESS_ALL_INCOMPLETED_TASKS_OVERWRITE_POLICY = 6;
	private static final int STATUS_REMOVE_ALL_TASKS = 7;
	private static final int STATUS_START_ALL_INCOMPLETE_AND_SKIPPED_TASKS = 8;
	private static final int STATUS_REMOVE_ALL_SERVER_TASKS = 9;
	private static final int STATUS_CANCEL_ALL_RUNNING_TASKS = 10;
	private static final int STATUS_START_ALL_INCOMPLETED_TASKS_FORCE_3G = 11;
	private static final int STATUS_REMOVE_CURRENT_NAS_USER_ALL_TASKS = 12;
	private static final int STATUS_START_ALL_INCOMPLETED_TASKS = 0;
	
	/**
	 * Monitor the manage thread waits on. notifyTaskManagerThread notifies it after every change
	 * that may let another item start.
	 */
	private volatile Object mManageThreadLock = new Object();
	private volatile Object mProgressDataLock = new Object();
	/**
	 * Uptime in milliseconds when the auto-retry period last restarted. It is reset whenever a
	 * queued item is found and whenever failed items are requeued.
	 */
	private long mAutoRetryStartPeriod = SystemClock.uptimeMillis();
	private ThreadPoolExecutor mThreadPool = null;
	/**
	 * Every queued item, including completed ones until something removes them. Because the list
	 * is copy-on-write, its iterators walk a snapshot, so the loops below may remove entries while
	 * iterating.
	 */
	private CopyOnWriteArrayList<QCL_FileItem> mTransferProcessList = new CopyOnWriteArrayList<QCL_FileItem>(
			new ArrayList<QCL_FileItem>());
	/**
	 * The task of each queued item, keyed by the hash code of the item, so two items with equal
	 * hash codes count as the same transfer.
	 */
	private ConcurrentHashMap<Integer, TransferExTask> mFileItemToTaskMap = new ConcurrentHashMap<Integer, TransferExTask>();
	/**
	 * Hash codes already counted into mTransferringTotal, so re-adding the same file does not
	 * count it twice. The map is cleared once the list becomes empty.
	 */
	private ConcurrentHashMap<Integer, Boolean> mTransferredItemMap = new ConcurrentHashMap<Integer, Boolean>();
	/**
	 * Tasks submitted to the pool and not yet finished or cancelled, keyed by item hash code. Its
	 * size decides whether manageTransferProcessQueue may dispatch.
	 */
	private ConcurrentHashMap<Integer, TransferExTask> mActiveTaskMap = new ConcurrentHashMap<Integer, TransferExTask>();
	/**
	 * Future of each submitted task, kept so that cancel paths can interrupt it through
	 * Future.cancel(true).
	 */
	private ConcurrentHashMap<TransferExTask, Future<TaskResult>> mActiveFutureTaskMap = new ConcurrentHashMap<TransferExTask, Future<TaskResult>>();
	private Thread mProcessDownloadListThread = null;
	private Context mContext = null;
	/**
	 * Index into QCL_FileTransferPolicy.THRESHOLDS_LONGER_AUTO_RETRY_INTERVAL_IN_SECONDS. It grows
	 * after each automatic retry round and returns to 0 whenever an item is added.
	 */
	private int mRetryThresholdIndex = 0;
	private TypeCode mType = TypeCode.TYPE_UNKNOW;
	private boolean mIsInitialized = false;
	private boolean mShowNotification = false;
	/**
	 * Set by stopCurrentRunningTaskAndThread to keep the manage loop from dispatching. INIT,
	 * DEINIT and startAllIncompletedNotStopTasksAndThread clear it.
	 */
	private boolean mIsAppPauseThread = false;
	/**
	 * Guard that drops a bulk action while another one is in progress. Each action sets it to
	 * false on entry and back to true on exit.
	 */
	private boolean mPrevoiusActionCompleted = true;
	private HandlerThread mHandlerThread = null;
	private Handler mHandler = null;
	private HandlerThread mStatusHandlerThread = null;
	private Handler mStatusHandler = null;
	private ItemProcessListenerInterface mItemProcessListener = null;
	private OnTransferStatusListener mOnStatusListenerList = null;

	private Observer mObserver = null;
	private int mDatabaseType = TransferTaskDatabaseManager.DATABASE_TYPE_UNKNOWN;

	/**
	 * Counters refreshed by notificationInfo and update. mTransferringTotal counts items added
	 * since the list last emptied, and mCompleted is derived from it.
	 */
	private int mTotal = 0;
	private int mTransferringTotal = 0;
	private int mCompleted = 0;
	private int mFailed = 0;
	private int mWaiting = 0;
	private int mIncomplete = 0;
	private float mTransferRate = 0;
	private StartAllIncompleteTasksThread mStartAllIncompleteTasksThread = null;
	private StopAllTasksThread mStopAllTasksThread = null;
	private PauseAllTasksThread mPauseAllTasksThread = null;
	/**
	 * True while a start-all or stop-all thread runs, between its onPrepare and onComplete
	 * callbacks.
	 */
	private boolean mIsOnTasksPreparing = false;

	/**
	 * Records the last bulk action started. update resumes qsync log processing only when this is
	 * ALL_START.
	 */
	private enum AllTaskStatus {
		ALL_START,
		ALL_STOP,
		ALL_PAUSE
	};
	private AllTaskStatus mAllTaskStatus = AllTaskStatus.ALL_START;
	/**
	 * Latest progress report, kept so that notifyProgressData can replay it. mProgressDataLock
	 * guards it.
	 */
	private ProgressData mProgressData = null;
	
	/**
	 * Given to every task so the task can wake the manage thread or drop itself from the active
	 * maps.
	 */
	public interface TransferProcessCallback {
		public void notifyTaskManager();
		public void onResetCurrentTask(TransferTask task, QCL_FileItem fileItem);
	}

	private TransferProcessCallback mTransferProcessCallback = new TransferProcessCallback() {
		@Override
		public void onResetCurrentTask(TransferTask task, QCL_FileItem fileItem) {
			// Removing the task from both active maps frees the dispatch slot, so the manage loop
			// can start another item the next time it runs.
			mActiveFutureTaskMap.remove(task);
			final int fileItemHashCode = SystemConfig
					.getNasFileHashCode(fileItem);
			TransferExTask dumpTransferTaskResult = mActiveTaskMap
					.remove(fileItemHashCode);
		}
		@Override
		public void notifyTaskManager() {
			notifyTaskManagerThread();
		}
	};

	public TransferStatusDefineValue.TypeCode getType() {
		return mType;
	}

	/**
	 * True while at least one submitted task has not finished or been cancelled.
	 */
	public boolean isTaskExecuting() {
		return mActiveTaskMap.size() > 0;
	}

	public void setShowNotification(boolean show) {
		mShowNotification = show;
	}

	/**
	 * Wakes the manage thread. The call holds the lock because Object.notifyAll requires its
	 * monitor.
	 */
	public void notifyTaskManagerThread() {
		synchronized (mManageThreadLock) {
			DebugLog.log("mManageThreadLock.notifyAll(): " + mManageThreadLock);
			mManageThreadLock.notifyAll();
		}
	}

	/**
	 * Body of the manage thread: dispatch once, then sleep until notified. An interrupt from
	 * DEINIT makes wait throw, and the catch ends the loop and the thread.
	 */
	private final Runnable ManageThreadPoolRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				while (true) {
					// Dispatch is skipped until INIT has finished and while
					// stopCurrentRunningTaskAndThread has paused it. The loop still waits, so a
					// later notify can resume it.
					if (mIsInitialized && !mIsAppPauseThread) {
						manageTransferProcessQueue();
					}

					synchronized (mManageThreadLock) {
						DebugLog.log("mManageThreadLock.wait(): "
								+ mManageThreadLock);
						mManageThreadLock.wait();
					}

				}
			} catch (Exception e) {
				DebugLog.log(e);
			}
		}
	};

	/**
	 * Posted with a delay for automatic retries. Running it only wakes the manage thread.
	 */
	private final Runnable NotifyManageThreadRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				notifyTaskManagerThread();
			} catch (Exception e) {
				DebugLog.log(e);
			}
		}
	};

	/**
	 * Only stores its arguments. onInit must follow to choose the database type and build the
	 * threads.
	 */
	public TransferProcess(Context context, Observer observer, TypeCode type) {
		mContext = context;
		mObserver = observer;
		mType = type;
	}

	/**
	 * mIncomplete changes only in notificationInfo, so this can lag behind the list.
	 */
	public synchronized boolean isWorking() {
		return mIncomplete > 0;
	}

	public ArrayList<QCL_FileItem> getTransferProcessList() {
		// Builds the list the transfer screen shows, and leaves out items without a task. Statuses
		// 2 and 6 go to a completed section sorted by complete time, and the rest go to an
		// incomplete section sorted by insert time. Each non-empty section starts with an empty
		// QCL_FileItem whose list type is 1 for incomplete or 2 for completed.
		ArrayList<QCL_FileItem> transferProcessList = new ArrayList<QCL_FileItem>();
		if (mTransferProcessList != null && mTransferProcessList.size() > 0) {
			ArrayList<QCL_FileItem> completedList = new ArrayList<QCL_FileItem>();
			ArrayList<QCL_FileItem> incompleteList = new ArrayList<QCL_FileItem>();
			ListIterator<QCL_FileItem> itemListIterator = mTransferProcessList
					.listIterator();
			while (itemListIterator.hasNext()) {
				QCL_FileItem fileItem = itemListIterator.next();
				int nasFileHashCode = SystemConfig.getNasFileHashCode(fileItem);
				TransferExTask task = mFileItemToTaskMap.get(nasFileHashCode);
				if (task != null) {
					// Status 2 forces the shown transferred length to the full size and status 6
					// forces it to zero, so finished rows show a fixed bar.
					if (fileItem.getTransferStatus() == 2) {
						task.setTransferedFileLengthInBytes(task.getTotalFileLengthBytes());
						completedList.add(fileItem);
					} else if(fileItem.getTransferStatus() == 6){
						task.setTransferedFileLengthInBytes(0);
						completedList.add(fileItem);
					} else {
						incompleteList.add(fileItem);						
					}
				}
			}

			Collections.sort(incompleteList, new InsertTimeComparator());
			Collections.sort(completedList, new CompleteTimeComparator());

			// a title item leads each section of the list
			if (incompleteList.size() > 0) {
				QCL_FileItem tempItem = new QCL_FileItem();
				tempItem.setListType(1);
				transferProcessList.add(tempItem);
			}
			transferProcessList.addAll(incompleteList);
			if (completedList.size() > 0) {
				QCL_FileItem tempItem = new QCL_FileItem();
				tempItem.setListType(2);
				transferProcessList.add(tempItem);
			}
			transferProcessList.addAll(completedList);
		}
		return transferProcessList;
	}

	public synchronized long runningTransferTaskCount() {
		// Completed entries still in the list are counted too.
		if (mTransferProcessList != null) {
			return mTransferProcessList.size();
		} else {
			return 0;
		}
	}
	
	/**
	 * Checks for tasks by the server instance.
	 *
	 * @param server the server as a target to search
	 * @return true, if any task is found
	 */
	public synchronized boolean hasTasks(QCL_Server server){
		// Matches by the unique id of the task's server, not the item's. Items without a task and
		// tasks without a server are ignored.
		if(server != null && mTransferProcessList.size() > 0){
			ListIterator<QCL_FileItem> itemListIterator = mTransferProcessList
					.listIterator();
			while (itemListIterator.hasNext()) {
				QCL_FileItem fileItem = itemListIterator.next();
				int nasFileHashCode = SystemConfig.getNasFileHashCode(fileItem);
				TransferExTask task = mFileItemToTaskMap.get(nasFileHashCode);
				if (task != null) {
					QCL_Server oldServer = task.getServer();
					if(oldServer != null){
						if(oldServer.getUniqueID().equals(server.getUniqueID())){
							return true;
						}
					}
				}
			}
		}
		
		return false;
	}
	
	protected synchronized boolean hasTask(QCL_FileItem fileItem) {
		// Identity here is the NAS file hash code, the same key addItem uses to refuse duplicates.
		if (mTransferProcessList.size() > 0) {
			ListIterator<QCL_FileItem> itemListIterator = mTransferProcessList
					.listIterator();
			final int fileItemHashCode = SystemConfig
					.getNasFileHashCode(fileItem);
			while (itemListIterator.hasNext()) {
				QCL_FileItem tempItem = itemListIterator.next();
				int nasFileHashCode = SystemConfig.getNasFileHashCode(tempItem);
				if (fileItemHashCode == nasFileHashCode) {
					return true;
				}
			}
		}
		return false;
	}

	public synchronized boolean isInTransferProcessList(QCL_FileItem fileItem) {
		// Matches on modify time, name, download path and target path together, not on the hash
		// code.
		if (mTransferProcessList.size() > 0) {
			ListIterator<QCL_FileItem> listIterator = mTransferProcessList
					.listIterator();
			while (listIterator.hasNext()) {
				QCL_FileItem tempItem = listIterator.next();
				if (tempItem.getTime().equals(fileItem.getTime())
						&& tempItem.getName().equals(fileItem.getName())
						&& tempItem.getDownloadDestPath().equals(fileItem.getDownloadDestPath())
						&& tempItem.getTargetPath().equals(fileItem.getTargetPath())) {
					return true;
				}
			}
		}
		return false;
	}

	public synchronized void manageTransferProcessQueue() {
		// Runs on the manage thread after each wake-up. With a free slot, it either submits the
		// first item from getFirstWaitingItem or, when none qualifies and the network is up with
		// unfinished items, requeues failed items after a growing back-off and schedules a delayed
		// wake-up. With an empty list it only forgets the counted hash codes.
		boolean found = false;

		if (mTransferProcessList.size() > 0) {
			DebugLog.log("[TransferProcess] mThreadPool.getActiveCount(): "
					+ mThreadPool.getActiveCount());
			DebugLog.log("[TransferProcess] mThreadPool.getQueue().size(): "
					+ mThreadPool.getQueue().size());

			DebugLog.log("[TransferProcess] mActiveFutureTaskMap.size(): "
					+ mActiveFutureTaskMap.size());
			DebugLog.log("[TransferProcess] mActiveTaskMap.size(): "
					+ mActiveTaskMap.size());

			DebugLog.log("[TransferProcess] mTransferProcessList.size(): "
					+ mTransferProcessList.size());

			// Dispatches only while fewer tasks are active than the pool holds. A running task
			// blocks further dispatch until update or a cancel path removes it from
			// mActiveTaskMap.
			if (mActiveTaskMap.size() < DEFAULT_THREAD_POOL_QUEUED_TASK_COUNT) {
				TransferExTask newTask = null;
				QCL_FileItem fileItem = getFirstWaitingItem();

				if (mHandler != null) {
					// Cancels any pending retry wake-up. A new one is posted below if it is still
					// needed.
					mHandler.removeCallbacks(NotifyManageThreadRunnable);
				}
				
				boolean hasNetworkConnectivity = QCL_NetworkCheck.isAvailable();
				if (fileItem == null) {
					found = false;

					// Back-off example: with the index at 0, once more seconds than the first
					// threshold have passed since mAutoRetryStartPeriod, failed items go back to
					// status 0, the period restarts and the index moves to 1. The index stops at
					// the last entry, so later rounds keep using the longest interval.
					final int maxRetryThresholdIndex = QCL_FileTransferPolicy.THRESHOLDS_LONGER_AUTO_RETRY_INTERVAL_IN_SECONDS.length-1;
					float timeElapse = (float)(SystemClock.uptimeMillis() - mAutoRetryStartPeriod)/(float)(1000);
					// No retry happens while offline or while every item that has a task is at
					// status 2, 5 or 6.
					if(hasNetworkConnectivity && !areAllItemsDownloaded()){
						// retry failed task with the threshold level
						if(timeElapse > (QCL_FileTransferPolicy.THRESHOLDS_LONGER_AUTO_RETRY_INTERVAL_IN_SECONDS[mRetryThresholdIndex])) {
							resetAllFailedTaskToWaiting();
							mAutoRetryStartPeriod = SystemClock.uptimeMillis();
							if(mRetryThresholdIndex < maxRetryThresholdIndex) {
								mRetryThresholdIndex++;							
							}
						}
						
						// Wakes the manage thread after the current interval even if nothing else
						// happens, so the back-off check runs again.
						if (mHandler != null) {
							mHandler.postDelayed(
									NotifyManageThreadRunnable,
									QCL_FileTransferPolicy.THRESHOLDS_LONGER_AUTO_RETRY_INTERVAL_IN_SECONDS[mRetryThresholdIndex]*1000);
						}
					}
				} else {
					// Finding work restarts the retry period, so the back-off counts from the last
					// dispatch.
					mAutoRetryStartPeriod = SystemClock.uptimeMillis();
					found = true;
				}

				if (found ) {
					int nasFileHashCode = SystemConfig
							.getNasFileHashCode(fileItem);
					newTask = mFileItemToTaskMap.get(nasFileHashCode);

					if (newTask != null) {
						// Closes notification 5664770, which update shows when no sync transfer
						// remains, because a new transfer is starting.
						NotificationMgr.getInstance().closeTransferNotification(this.mContext, 5664770, true);
						
						TransferTaskParam.SyncType syncType = newTask
								.getSyncType();

						// show the syncing notification
						if (hasNetworkConnectivity && ((syncType == TransferTaskParam.SyncType.OFFLINE_BROWSE)
								 || (syncType == TransferTaskParam.SyncType.FOLDER_SYNC))){
							NotificationMgr.getInstance().showTransferNotification(mContext, 5664769,
									null,
									mContext.getString(R.string.str_syncing),
									android.R.drawable.ic_popup_sync, false);
						}
						
						if (mOnStatusListenerList != null) {
							mOnStatusListenerList.onItemStart(mType, fileItem);
						}
						
						// Both active maps must hold the task so the cancel paths can find its
						// future. The listener is attached to the task again in case a cancel path
						// cleared it.
						Future<TaskResult> taskFuture = mThreadPool.submit(newTask);

						mActiveFutureTaskMap.put(newTask, taskFuture);
						mActiveTaskMap.put(nasFileHashCode, newTask);
						newTask.setOnTaskListener(mTaskListener);
					}
				}
			}
		} else {
			// An empty list means every added item has gone, so items added after this are counted
			// into mTransferringTotal again.
			if (mTransferredItemMap != null) {
				// reset the completed count after all the tasks are done.
				mTransferredItemMap.clear();
			}
		}
	}

	public SummaryInfo getTransferProcessStatusInfo() {
		// Reports the speed of the first active task with a positive average, or 0 when none has
		// one. It also stores that value in mTransferRate for the summary.
		mTransferRate = 0;
		if(mActiveTaskMap.size() > 0){
			Set<Entry<Integer, TransferExTask>> entrySet = mActiveTaskMap.entrySet();
			Iterator<Entry<Integer, TransferExTask>> entryIterator = entrySet.iterator();
			while(entryIterator.hasNext()) {
				TransferExTask task = entryIterator.next().getValue();
				if(task != null) {
					if(task.getAverageSpeed() > 0) {
						mTransferRate = task.getAverageSpeed();
						break;						
					}
				}
			}
		}
		return new SummaryInfo(mContext,
				Integer.toString(mTotal), Integer.toString(mCompleted),
				Integer.toString(mFailed), Integer.toString(mIncomplete),
				Float.toString(mTransferRate));
	}

	public int getFileTotalCount() {
		return mTotal;
	}

	public int getTransferringTotal() {
		return mTransferringTotal;
	}

	public int getFileCompletedCount() {
		return mCompleted;
	}

	public int getFileFailedCount() {
		return mFailed;
	}

	public int getFileWaitingCount() {
		return mWaiting;
	}

	public int getFileIncompleteCount() {
		// Unlike isWorking, this reads the list size directly, so it is always current.
		return mTransferProcessList != null ? mTransferProcessList.size() : 0;
	}

	public synchronized boolean isFileInfoExist(QCL_Server server, QCL_FileItem fileItem) {
		// Looks up the database chosen in onInit. Download and upload tables are searched by
		// server id and file name, and the offline table by NAS uid, user id, path and name. The
		// auto-upload branch only tests whether that table has any row, whatever the file. A null
		// server gives false.
		boolean isExist = false;
		if (server != null) {
			switch (mDatabaseType) {
			case TransferTaskDatabaseManager.DATABASE_TYPE_DOWNLOAD:
				QCL_DownloadDatabaseManager downloadDatabaseManager = new QCL_DownloadDatabaseManager(mContext);
				int downloadCount = downloadDatabaseManager.getCount(server.getUniqueID(), fileItem.getName());
				if (downloadCount > 0)
					isExist = true;
				break;
			case TransferTaskDatabaseManager.DATABASE_TYPE_UPLOAD:
				QCL_UploadDatabaseManager uploadDatabaseManager = new QCL_UploadDatabaseManager(mContext);
				int UploadCount = uploadDatabaseManager.getCount(server.getUniqueID(), fileItem.getName());
				if (UploadCount > 0)
					isExist = true;
				break;
			case TransferTaskDatabaseManager.DATABASE_TYPE_AUTO_UPLOAD:
				QCL_AutoUploadDatabaseManager autoUploadDatabaseManager = new QCL_AutoUploadDatabaseManager(mContext);
				
				int count = autoUploadDatabaseManager.getCount();
				if (count > 0){
					isExist = true;
				}
				break;
			case TransferTaskDatabaseManager.DATABASE_TYPE_OFFLINE_FILE_INFO:
				QCL_OfflineFileInfoDatabaseManager qcl_OfflineFileInfoDatabaseManager = new QCL_OfflineFileInfoDatabaseManager(mContext);
				isExist = qcl_OfflineFileInfoDatabaseManager.queryFileExist(server.getUniqueID(), server.getNASUid(),
						server.getNasUserId(), fileItem.getTargetPath(), fileItem.getName());
				break;
			default:
				break;
			}

		} else {
			DebugLog.logE("Server is null");
		}
		return isExist;
	}

	/**
	 * Returns the first listed item after sorting with mTransferTaskComparator, whatever its
	 * status, or null if no listed item has both a task and an insert time. Items with an empty
	 * insert time are never returned. Only the log notes them. A completed item (status 2) is
	 * dropped from the list here, though it can still be the one returned by this call.
	 */
	private QCL_FileItem getFirstWaitingItem() {
		QCL_FileItem waitingItem = null;
		if (mTransferProcessList != null && mTransferProcessList.size() > 0) {
			ArrayList<QCL_FileItem> tempSortArrayList = new ArrayList<QCL_FileItem>();
			ListIterator<QCL_FileItem> itemListIterator = mTransferProcessList
					.listIterator();
			while (itemListIterator.hasNext()) {
				QCL_FileItem tempItem = itemListIterator.next();
				int nasFileHashCode = SystemConfig.getNasFileHashCode(tempItem);
				TransferExTask task = mFileItemToTaskMap.get(nasFileHashCode);
				if (task != null) {
					int transferStatus = tempItem.getTransferStatus();
					task.setTransferedFileLengthInBytes(task.getTransferedFileLengthInBytes());
					if (tempItem.getInsertTime() != null
							&& !(tempItem.getInsertTime().isEmpty())) {
						tempSortArrayList.add(tempItem);
						if(transferStatus == 2){
							mTransferProcessList.remove(tempItem);
						}
					} else {
						DebugLog.log("@getFirstWaitingItem, insert time is empty!!, targetPath:" + tempItem.getTargetPath());
					}
				}else{
					// A listed item without a task loses its map entry but stays in the list, and
					// this method never returns it.
					mFileItemToTaskMap.remove(nasFileHashCode);
				}
			}
			Collections.sort(tempSortArrayList, mTransferTaskComparator);
			if (tempSortArrayList.size() > 0) {
				waitingItem = tempSortArrayList.get(0);
			}
		}
		return waitingItem;
	}
	
	private boolean areAllItemsDownloaded(){
		// Returns false at the first item with a task whose status is not 2, 5 or 6. An empty
		// list, or one whose items have no tasks, counts as all done.
		if (mTransferProcessList != null && mTransferProcessList.size() > 0) {
			ListIterator<QCL_FileItem> itemListIterator = mTransferProcessList.listIterator();
			while (itemListIterator.hasNext()) {
				QCL_FileItem fileItem = itemListIterator.next();
				int nasFileHashCode = SystemConfig.getNasFileHashCode(fileItem);
				TransferExTask task = mFileItemToTaskMap.get(nasFileHashCode);

				if(task != null){
					if(fileItem.getTransferStatus() != 2 
							&& fileItem.getTransferStatus() != 5
							&& fileItem.getTransferStatus() != 6){
						DebugLog.log("fileItem.getTransferStatus(): " + fileItem.getTransferStatus());
					    return false;
					}
				}
			}
		}
		return true;		
	}

	private void resetAllFailedTaskToWaiting(){
		// Puts statuses 3, 9 and 12, the ones notificationInfo counts as failed, back to 0, which
		// it counts as waiting. Tasks and database rows are not changed here.
		ListIterator<QCL_FileItem> itemListIterator = mTransferProcessList.listIterator();		
		while (itemListIterator.hasNext()) {
			QCL_FileItem tempItem = itemListIterator.next();
			if(tempItem.getTransferStatus() == 3
				|| tempItem.getTransferStatus() == 9
				|| tempItem.getTransferStatus() == 12){
				tempItem.setTransferStatus(0);
			}
		}
	}

	/**
	 * did holds the SyncType ordinal as text and is compared in reverse, so for example "2" sorts
	 * before "0". Within one did, the earlier insert time comes first. getFirstWaitingItem only
	 * passes items with a non-empty insert time.
	 */
	private Comparator<QCL_FileItem> mTransferTaskComparator = new Comparator<QCL_FileItem>() {
		@Override
		public int compare(QCL_FileItem sourceFileItem,
				QCL_FileItem targetFileItem) {
			return ComparisonChain.start()
					.compare(targetFileItem.getDid(), sourceFileItem.getDid())
					.compare(sourceFileItem.getInsertTime(),
							targetFileItem.getInsertTime()).result();
		}
	};

	/**
	 * Adds the process item.
	 *
	 * @param param the param
	 * @param isOperationPhrase whether the file info is written into the database
	 * @param overwriteRule the overwrite rule
	 * @return the submit task result
	 */
	public synchronized SubmitTaskResult addProcessItem(TransferTaskParam param, boolean isOperationPhrase,
			OverWriteRule overwriteRule) {
		SubmitTaskResult submitTaskResult = SubmitTaskResult.SUBMIT_NONE;
		QCL_FileItem fileItem = param.item;
		QCL_Server server = param.server;
		ActionTodo actionTodo = param.actionTodo;
		SyncFileManager syncFileManager = SyncFileManager.getInstance(mContext);
		
		// New folder-sync items are rejected while folder sync is disabled, and offline-browse
		// items while offline files are being cancelled. Both get SUBMIT_ERR_DROP_LOG and nothing
		// is queued.
		if(param.syncType == TransferTaskParam.SyncType.FOLDER_SYNC && !syncFileManager.isEnableFolderSync()){
			return SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
		}
		
		if(param.syncType == TransferTaskParam.SyncType.OFFLINE_BROWSE && syncFileManager.isDoingCancelOfflineFiles()){
			return SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
		}
		
		// Network policy is 1 when the wifi_only preference is 1, otherwise 0. Tasks carry it and
		// it is written to the databases.
		int networkPolicy = 0;
		if(mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getInt("wifi_only", 0) == 1){
			networkPolicy = 1; 
		}
		
		// The stored upload_rule value indexes OverWriteRule.values(), so it must stay within the
		// enum's ordinal range or this throws.
		if (overwriteRule == OverWriteRule.OVERWRITE_RULE_USE_PREFERENCE) {
			SharedPreferences sharedPreferences = mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
			// Upload/Download Rule
			int uploadRule = sharedPreferences.getInt("upload_rule", 0);
			overwriteRule = OverWriteRule.values()[uploadRule];			
		}
		
		// Stored as the enum name, because the start paths rebuild it with ActionTodo.valueOf.
		fileItem.setActionTodo(String.valueOf(actionTodo));
		
		// addItem runs first and stamps the server id, target path and did onto the item, which
		// the database write below uses. The write below does not depend on what addItem returned,
		// so it also happens for a duplicate.
		submitTaskResult = addItem(param, networkPolicy, overwriteRule);
		
		if(isOperationPhrase && (param.syncType == TransferTaskParam.SyncType.FOLDER_SYNC
				|| param.syncType == TransferTaskParam.SyncType.OFFLINE_BROWSE)){
			// For offline browse, a local path that is a directory is not recorded. Folder-sync
			// items are recorded either way.
			final File file = new File(fileItem.getDownloadDestPath() + fileItem.getName());
			if ((param.syncType == TransferTaskParam.SyncType.FOLDER_SYNC)
					|| (param.syncType == TransferTaskParam.SyncType.OFFLINE_BROWSE && !file.isDirectory())) {
				writeFileInfoIntoDB(server, fileItem, false, networkPolicy,
						overwriteRule.ordinal(), param.syncType);
				final String fileModifyTime = file.exists() ? String
						.valueOf(file.lastModified()) : null;
				SyncProcessHelper.getInstance(mContext)
						.updateTableTimeAndSize(mContext, mDatabaseType,
								server, fileItem, fileModifyTime,
								param.syncType, mType);
				
				// An offline-browse item that is now queued is no longer waiting for pre-download.
				if(param.syncType == TransferTaskParam.SyncType.OFFLINE_BROWSE){
					int nasFileHashCode = SystemConfig.getNasFileHashCode(fileItem);
					SyncFileManager.getInstance(mContext).removePreDownloadItem(nasFileHashCode);
				}
			}
			
		}
		return submitTaskResult;
	}

	/**
	 * Turns a TransferTaskParam into a queued TransferExTask unless a task with the same hash code
	 * exists. It returns SUBMIT_OK when queued, SUBMIT_ERR_KEEP_LOG for a duplicate, and
	 * SUBMIT_ERR_DROP_LOG for a null server, a null item or an empty server id. Every path except
	 * the empty-id one ends by waking the manage thread.
	 */
	private synchronized SubmitTaskResult addItem(TransferTaskParam param, int networkPolicy,
			OverWriteRule overwriteRule) {
		SubmitTaskResult submitTaskResult = SubmitTaskResult.SUBMIT_NONE;

		QCL_Server server = param.server;
		QCL_FileItem fileItem = param.item;
		String flagAddAt = param.flagAddAt;
		String targetPath = param.targetPath;
		ActionTodo actionTodo = param.actionTodo;
		boolean showInTransferStateUI = param.showInTransferState;
		boolean isForce3GTransfer = param.isForce3G;
		
		boolean shouldUpdateTaskListener = false;
		
		submitTaskResult = SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
		if (server != null) {
			if (fileItem != null) {
				DebugLog.log("++++++++");

				if (server != null && !server.getUniqueID().equals("")) {
					fileItem.setServerUniqueId(server.getUniqueID());
					fileItem.setTargetPath(targetPath);
					// did records the sync type ordinal. startItem and the start-all paths read it
					// back through SyncType.values().
					fileItem.setDid(String.valueOf(param.syncType.ordinal()));
					// Original path and path fill each other in when one is missing, so both are
					// set before the task takes the item.
					if (fileItem.getOriginalPath() == null ||fileItem.getOriginalPath().equals("")){
						fileItem.setOriginalPath(fileItem.getPath());
					}

					if (fileItem.getPath() == null || fileItem.getPath().equals("")){
						fileItem.setPath(fileItem.getOriginalPath());
					}
					
					if (!hasTask(fileItem)) {
						// Insert time is set only for new tasks. getFirstWaitingItem skips items
						// without one and sorts by it.
						fileItem.setInsertTime(QCL_HelperUtil.getUTCDateTimeNow());
						TransferExTask task = new TransferExTask(mType);
						task.setServer(server);
						task.setFileItem(fileItem);
						task.setContext(mContext);
						task.setNetworkPolicy(networkPolicy);
						task.setOverwritePolicy(overwriteRule.ordinal());
						task.addObserver(mObserver);
						task.setActionTodo(actionTodo);
						task.setFlagAddAt(flagAddAt);
						task.setOnTaskListener(mTaskListener);
						task.setTransferTaskListener(param.transferTaskListener);
						task.setQsyncLogId(param.qsyncLogId);
						task.setSyncType(param.syncType);
						task.setCopyMoveToFolderSyncFolder(param.copyMoveToFolderSyncFolder);
						task.setForce3GTransfer(isForce3GTransfer);
						task.setTransferProcessCallback(mTransferProcessCallback);						
						final int fileItemHashCode = SystemConfig.getNasFileHashCode(fileItem);
						// The map entry is added before the list entry, so a loop that reaches the
						// listed item can already find its task.
						mFileItemToTaskMap.put(fileItemHashCode, task);
						mTransferProcessList.add(fileItem);
						
						if(!mTransferredItemMap.containsKey(fileItemHashCode)){
							mTransferredItemMap.put(fileItemHashCode, true);			
							++mTransferringTotal;
						}
						
						DebugLog.log("[SYNC] - " + "addItem, add from:"
								+ flagAddAt + ", path:" + fileItem.getTargetPath() + fileItem.getName());
										
						// A new item resets the retry back-off to its shortest interval.
						mRetryThresholdIndex = 0;

							DebugLog.log("--------");
							
							// Only the first active task is examined. A running task that is not
							// offline browse is reset when an offline-browse upload or download
							// arrives.
							TransferExTask currentExeTask = null;
							Object[] objArray = mActiveTaskMap.values().toArray();
							if (objArray.length > 0) {
								currentExeTask = (TransferExTask) objArray[0];
							}

							if (currentExeTask != null) {
								if(currentExeTask.getSyncType() != TransferTaskParam.SyncType.OFFLINE_BROWSE){
									if((param.syncType == TransferTaskParam.SyncType.OFFLINE_BROWSE)
										&& (param.actionTodo == ActionTodo.UPLOAD || param.actionTodo == ActionTodo.DOWNLOAD)){
										currentExeTask.reset();
									}
								}
							}

							// Only items meant to appear in the transfer screen get their previous
							// status row stored and their transfer status row updated.
							if (showInTransferStateUI) {
								QCL_QsyncTransferDatabaseManager QCL_QsyncTransferDatabaseManager = new QCL_QsyncTransferDatabaseManager(
										mContext);
								QCL_QsyncTransferDatabaseManager
										.storePreviousTransferStatusInfo(
												server.getUniqueID(),
												server.getNASUid(),
												server.getNasUserId(),
												fileItem.getTargetPath(),
												fileItem.getName());
								TransferManager.getInstance().updateTransferStatusToDb(
										fileItem, server, mType, param.syncType);
							}

							shouldUpdateTaskListener= true;
							submitTaskResult = SubmitTaskResult.SUBMIT_OK;
					} else {
						submitTaskResult = SubmitTaskResult.SUBMIT_ERR_KEEP_LOG;
						DebugLog.log("[SYNC] - " + "addItem(already exist), add from:"
								+ flagAddAt + ", path:" + fileItem.getTargetPath() + fileItem.getName());
						// A duplicate also stops qsync log processing.
						FolderSyncManager.getInstance(mContext).stopProcessQsyncLog();
					}
				} else {
					DebugLog.log("addItem, serverUniqueId is empty, item add from:" + flagAddAt + ", server:" + server);
					return SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
				}
			
			} else {
				submitTaskResult = SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
			}
		}else {
			submitTaskResult = SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
		}

		// Counts and the notification are refreshed only when a task was actually queued.
		if (shouldUpdateTaskListener) {
			showNotification();
		}

		notifyTaskManagerThread();
		
		
		return submitTaskResult;	
	}

	/**
	 * Drops one item completely: a partial offline-browse download file, the list and map entries,
	 * the database row when asked, and the running task together with its qsync log row for
	 * offline browse. Then the file list shows the caller's item as status 0, and
	 * mTransferringTotal drops by one but not below 0.
	 */
	protected synchronized void removeProcessItem(QCL_FileItem fileItem, boolean deleteProcessFromDB) {
		if(mDatabaseType == TransferTaskDatabaseManager.DATABASE_TYPE_OFFLINE_FILE_INFO) {
			if (fileItem != null && String.valueOf(TransferTaskParam.SyncType.OFFLINE_BROWSE.ordinal()).equals(fileItem.getDid())) {
				String tempDownloadFileFullName = SyncUtils.getDownloadTempPath(fileItem.getDownloadDestPath(), fileItem.getName());
				QCL_File temp = new QCL_File(mContext, tempDownloadFileFullName);
				if(temp.exists()) {
					try {
						FileUtils.forceDelete(temp);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		// If the item is not in the list, nothing happens past the temp-file cleanup.
		int fileItemIndex = SystemConfig.findFileItemInList(mTransferProcessList, fileItem);
		if (fileItemIndex >= 0 && fileItemIndex < mTransferProcessList.size() && fileItem != null) {
			QCL_FileItem processItem = mTransferProcessList.remove(fileItemIndex);
			DebugLog.log("mFileItemToTaskMap.remove(fileItem): " + processItem.getName());
								
			final int fileItemHashCode = SystemConfig.getNasFileHashCode(processItem);
			TransferExTask dumpTransferTaskResult = mFileItemToTaskMap.remove(fileItemHashCode);
			if(dumpTransferTaskResult != null) {
				if(deleteProcessFromDB){
					deleteFileInfoFromDB(dumpTransferTaskResult.getServer(), processItem);
				}
				
			}
			DebugLog.log("fileItem: " + processItem.getName());
			TransferExTask ProcessresultTask;
			ProcessresultTask = mActiveTaskMap.remove(fileItemHashCode);

			if (ProcessresultTask != null) {
				TransferTaskParam.SyncType syncType = ProcessresultTask.getSyncType();
				long qsyncLogId = ProcessresultTask.getQsyncLogId();
				
				if(syncType == TransferTaskParam.SyncType.OFFLINE_BROWSE){
					QCL_QsyncLogDatabaseManager qcl_QsyncLogDatabaseManager = new QCL_QsyncLogDatabaseManager(mContext);
					qcl_QsyncLogDatabaseManager.deleteQsyncLog(qsyncLogId);
				}
				
				// The listener is detached before cancelling, so the cancelled task's later
				// callbacks no longer reach the status listener.
				ProcessresultTask.setOnTaskListener(null);
				Future<TaskResult> taskFuture = mActiveFutureTaskMap
						.remove(ProcessresultTask);
				if (taskFuture != null) {
					ProcessresultTask.cancel();
					taskFuture.cancel(true);
				}

			} else {
				DebugLog.log("shall not happen, no task found in mActiveTaskMap!");
			}

			IOnListItemListener onNasFileListItemListener = SyncFileManager
			.getInstance(mContext)
			.getOnNasFileListItemListener();
			if (onNasFileListItemListener != null) {
				// Status 0 is set on the caller's item, not on the removed list entry, before the
				// file list redraws it.
				fileItem.setTransferStatus(0);
				onNasFileListItemListener.onListSubThumbnailChanged(fileItem);
			}
			
			--mTransferringTotal;
			if(mTransferringTotal < 0) {
				mTransferringTotal = 0;
			}
			showNotification();
		}
	}
	

	private synchronized void removeAllServerItems(QCL_Server server, boolean deleteDb) {
		// Matches by the unique id of each task's server. Matches are collected first and then
		// removed one by one through removeProcessItem, and counts and the process listener are
		// updated once at the end.
		sendMessageEvent(2, server);
		
		ArrayList<QCL_FileItem> tempList = new ArrayList<QCL_FileItem>();

		ListIterator<QCL_FileItem> itemListIterator = mTransferProcessList
				.listIterator();
		while (itemListIterator.hasNext()) {
			QCL_FileItem fileItem = itemListIterator.next();
			int nasFileHashCode = SystemConfig.getNasFileHashCode(fileItem);
			TransferExTask task = mFileItemToTaskMap.get(nasFileHashCode);
			if (task != null) {
				DebugLog.log("task.getServer().getUniqueID(): "
						+ task.getServer().getUniqueID());
				DebugLog.log("server.getUniqueID(): " + server.getUniqueID());

				if (task.getServer().getUniqueID()
						.equals(server.getUniqueID())) {
					tempList.add(fileItem);
				}
			}
		}

		for (QCL_FileItem fileItem : tempList) {
			removeProcessItem(fileItem, deleteDb);
		}

		notificationInfo();
		if (mItemProcessListener != null) {
			mItemProcessListener.onProcessingComplete();
		}
	}

	private synchronized void removeCurrentNasUserAllItems(QCL_Server server, boolean deleteDb) {
		// Same as removeAllServerItems, but matches both NAS uid and NAS user id, so other users'
		// items on the same NAS stay queued.
		sendMessageEvent(2, server);
		
		ArrayList<QCL_FileItem> tempList = new ArrayList<QCL_FileItem>();
		
		ListIterator<QCL_FileItem> itemListIterator = mTransferProcessList.listIterator();
		while (itemListIterator.hasNext()) {
			QCL_FileItem fileItem = itemListIterator.next();
			int nasFileHashCode = SystemConfig.getNasFileHashCode(fileItem);
			TransferExTask task = mFileItemToTaskMap.get(nasFileHashCode);
			if (task != null) {
				DebugLog.log("removeCurrentNasUserAllItemstask Nas Uid: " + task.getServer().getNASUid());
				DebugLog.log("removeCurrentNasUserAllItemsserver Nas Uid: " + server.getNASUid());
				
				if (task.getServer().getNASUid().equals(server.getNASUid())) {
					DebugLog.log("removeCurrentNasUserAllItemstask Nas User id: " + task.getServer().getNasUserId());
					DebugLog.log("removeCurrentNasUserAllItemsserver Nas User id: " + server.getNasUserId());
					
					if (task.getServer().getNasUserId().equals(server.getNasUserId())) {
						tempList.add(fileItem);
					}
				}
			}
		}
		
		for (QCL_FileItem fileItem : tempList) {
			removeProcessItem(fileItem, deleteDb);
		}
		
		notificationInfo();
		if (mItemProcessListener != null) {
			mItemProcessListener.onProcessingComplete();
		}
	}
	
	private synchronized void removeAllItems() {
		// Cancels every active task and deletes its temporary download file, then clears both
		// active maps and the whole list. If any active task was offline browse, every
		// offline-browse qsync log row is deleted. Database rows of queued items are left to the
		// caller.
		sendMessageEvent(2, null);

		boolean isOfflineBrowse = false;
		
		Set<Entry<Integer, TransferExTask>> entrySet = mActiveTaskMap
				.entrySet();
		Iterator<Entry<Integer, TransferExTask>> entryIterator = entrySet
				.iterator();
		while (entryIterator.hasNext()) {
			TransferExTask task = entryIterator.next().getValue();
			if(task.getSyncType() == TransferTaskParam.SyncType.OFFLINE_BROWSE)
				isOfflineBrowse = true;
			Future<TaskResult> taskFuture = mActiveFutureTaskMap.remove(task);
			if (taskFuture != null) {
				task.cancel();
				taskFuture.cancel(true);
				task.removeTempDownloadFile();
			}
		}

		if(isOfflineBrowse){
			QCL_QsyncLogDatabaseManager qcl_QsyncLogDatabaseManager = new QCL_QsyncLogDatabaseManager(mContext);
			qcl_QsyncLogDatabaseManager.deleteAllOfflineBrowse();
		}
		
		// Listeners are detached before the active map is cleared, while the tasks can still be
		// reached through it.
		resetTaskListener();
		mActiveTaskMap.clear();
		mActiveFutureTaskMap.clear();
		mTransferProcessList.clear();

		notificationInfo();
		if (mItemProcessListener != null) {
			mItemProcessListener.onProcessingComplete();
		}
	}

	public synchronized void removeAllFolderSyncItems(String serverUniqueId) {
		QBW_ServerController controller = new QBW_ServerController(mContext);
		controller.getMonitorServer(serverUniqueId,
				TransferTaskParam.SyncType.FOLDER_SYNC.ordinal());
		
		// Folder-sync items leave the list and the task map, and then any active folder-sync task
		// is cancelled through its future.
		ListIterator<QCL_FileItem> itemListIterator = mTransferProcessList.listIterator();
		while (itemListIterator.hasNext()) {
			QCL_FileItem fileItem = itemListIterator.next();
			final int fileItemHashCode = SystemConfig.getNasFileHashCode(fileItem);
			TransferExTask task = mFileItemToTaskMap.get(fileItemHashCode);
			if(task != null) {
				if(task.getSyncType() == TransferTaskParam.SyncType.FOLDER_SYNC){
					mTransferProcessList.remove(fileItem);
					mFileItemToTaskMap.remove(fileItemHashCode);
				}
			}
		}
		
		Set<Entry<Integer, TransferExTask>> entrySet = mActiveTaskMap.entrySet();
		Iterator<Entry<Integer, TransferExTask>> entryIterator = entrySet.iterator();
		while (entryIterator.hasNext()) {
			TransferExTask task = entryIterator.next().getValue();
			if(task.getSyncType() == TransferTaskParam.SyncType.FOLDER_SYNC){
				Future<TaskResult> taskFuture = mActiveFutureTaskMap.remove(task);
				if (taskFuture != null) {
					task.cancel();
					taskFuture.cancel(true);
				}
			}
		}
	}

	public TransferExTask getTask(QCL_FileItem fileItem) {
		if (mFileItemToTaskMap != null) {
			int nasFileHashCode = SystemConfig.getNasFileHashCode(fileItem);
			return mFileItemToTaskMap.get(nasFileHashCode);
		}
		return null;
	}

	public synchronized void startItem(QCL_FileItem fileItem,
			boolean isForce3G) {
		// Restarts one item. If it is still listed, its task gets network policy 0 and force-3G,
		// is retried and is submitted straight to the pool, bypassing the manage loop's
		// one-active-task check. Otherwise the item is looked up among the incomplete database
		// records and queued again through addProcessItem.
		int processItemIndex = SystemConfig.findFileItemInList(mTransferProcessList, fileItem);
		if (processItemIndex >= 0 && processItemIndex < mTransferProcessList.size()) {
			QCL_FileItem foundFileItem = mTransferProcessList
					.get(processItemIndex);
			if (foundFileItem != null) {
				int nasFileHashCode = SystemConfig
						.getNasFileHashCode(foundFileItem);
				TransferExTask task = mFileItemToTaskMap.get(nasFileHashCode);
				if (task != null) {
					task.setNetworkPolicy(0);
					task.setForce3GTransfer(true);
					task.retry();
					Future<TaskResult> taskFuture = mThreadPool
							.submit(task);
					mActiveFutureTaskMap.put(task, taskFuture);
					mActiveTaskMap.put(nasFileHashCode, task);
					task.setOnTaskListener(mTaskListener);
				}
			}
		} else {
			// look the item up in the incomplete transfer records of the database
			QBW_ServerController controller = new QBW_ServerController(mContext);
			QCL_Server server = controller.getServer(fileItem.getServerUniqueId());
			TransferManager transferManager = TransferManager.getInstance();
			QCL_FileItem fileItemWithoutCompletedTask = null;
			// An item with a database id other than -1 is fetched directly. Without an id, the
			// incomplete list for the server is searched.
			if(fileItem != null && fileItem.getItemId() != -1) {
				fileItemWithoutCompletedTask = transferManager.getTransferStatusItemByDbId(fileItem.getItemId());
			}
			else {
				ArrayList<QCL_FileItem> taskListWithoutCompletedStatus = transferManager.getDBTransferStatusInCompletedList(
						server, mType); 
				if (taskListWithoutCompletedStatus == null || taskListWithoutCompletedStatus.size() == 0) {
					return;	
				}
							
				// Section header rows, whose list type is not 0, are set to null and then removed,
				// so findFileItemInList sees only real items.
				int index = 0;
				for (QCL_FileItem item : taskListWithoutCompletedStatus) {
					if (item.getListType() != 0) {
						taskListWithoutCompletedStatus.set(index, null);
					}
					
					++index;
				}
				
				SyncUtils.removeNullFromList(taskListWithoutCompletedStatus);
				int fileItemIndex = SystemConfig.findFileItemInList(taskListWithoutCompletedStatus, fileItem);
				if (fileItemIndex >= 0 && fileItemIndex < taskListWithoutCompletedStatus.size()) {
					fileItemWithoutCompletedTask = taskListWithoutCompletedStatus.get(fileItemIndex);
				}
			}
			
			if(fileItemWithoutCompletedTask != null){
				ActionTodo actionTodo = ActionTodo.valueOf(fileItemWithoutCompletedTask.getActionTodo());
				OverWriteRule overwriteRule = OverWriteRule.OVERWRITE_RULE_USE_PREFERENCE;
				// An item at status 6 is restarted with forced overwrite.
				if(fileItemWithoutCompletedTask.getTransferStatus() == 6) {
					overwriteRule = OverWriteRule.OVERWRITE_RULE_OVERWRITE;
				}
				
				fileItemWithoutCompletedTask.setTransferStatus(0);
				final int fileItemHashCode = SystemConfig.getNasFileHashCode(fileItemWithoutCompletedTask);
				TransferExTask task = mFileItemToTaskMap.get(fileItemHashCode);
				// When a task still exists for the hash, force-3G stays on if either side asked
				// for it. The rule becomes the task's stored policy, so a task created with
				// another policy overrides the OVERWRITE chosen for status 6, unless force-3G
				// applies and the task already had OVERWRITE.
				if(task != null){
					if(isForce3G || task.isForce3GTransfer()){
						isForce3G = true;
					}
					
					int currentPolicy = task.getOverwritePolicy();
					if(isForce3G && (currentPolicy == OverWriteRule.OVERWRITE_RULE_OVERWRITE.ordinal())) {
						overwriteRule = OverWriteRule.OVERWRITE_RULE_OVERWRITE;
					}
					else {
						overwriteRule = OverWriteRule.values()[currentPolicy];
					}
				}
				
				// did must parse as an integer inside the SyncType ordinal range, otherwise this
				// throws.
				int did = Integer.valueOf(fileItemWithoutCompletedTask.getDid());
				TransferTaskParam.SyncType oldSyncType = TransferTaskParam.SyncType.values()[did];
				
				// Non-sync process types requeue as NOT_SYNC without a database write. Sync types
				// keep their old sync type and write the row.
				if(this.mType != TypeCode.TYPE_SYNC_DOWNLOAD && this.mType != TypeCode.TYPE_SYNC_UPLOAD) {			
					final TransferTaskParam param = new TransferTaskParam("startItem", actionTodo, server,
							fileItemWithoutCompletedTask, fileItemWithoutCompletedTask.getTargetPath(),
							TransferTaskParam.SyncType.NOT_SYNC);
					param.setForce3G(isForce3G);
					addProcessItem(param, false,
							overwriteRule);
				}
				else {
					final TransferTaskParam param = new TransferTaskParam("startItem", actionTodo, server,
							fileItemWithoutCompletedTask, fileItemWithoutCompletedTask.getTargetPath(),
							oldSyncType);
					param.setForce3G(isForce3G);
					addProcessItem(param, true,
							overwriteRule);
				}
			}
		}
		
		notificationInfo();
		notifyTaskManagerThread();
	}

	public synchronized void updateTransferringStatusNow() {
		// Asks every listed task to push its current status. An exception is swallowed, and it
		// also ends the loop at that entry.
		try {
			for (int i = 0, size = mTransferProcessList.size(); i < size; i++) {
				final int fileItemHashCode = SystemConfig
						.getNasFileHashCode(mTransferProcessList.get(i));
				TransferExTask task = mFileItemToTaskMap.get(fileItemHashCode);
				if(task != null){
					task.updateTransferringStatusNow();
				}
			}
		} catch (Exception e) {
		}
	}

	public synchronized void updateAllIncompletedTaskOverwritePolicy() {
		// Runs the change on the status thread once onInit has built it, otherwise on the caller's
		// thread. The other bulk methods below use the same choice.
		if(mStatusHandler != null && mStatusHandlerThread != null){
			mStatusHandler.sendEmptyMessage(STATUS_PROCESS_ALL_INCOMPLETED_TASKS_OVERWRITE_POLICY);
		} else {
			changeAllIncompletedTaskPolicy();
		}
	}
	
	private void changeAllIncompletedTaskPolicy() {
		// Applies the download_rule preference to every listed item except statuses 2 and 6. Rule
		// 1 gives OVERWRITE_RULE_SKIP_EXISTING and any other value gives OVERWRITE_RULE_OVERWRITE.
		// Each changed task's row is rewritten with the new policy, and items without a task are
		// left alone.
		if (mPrevoiusActionCompleted) {
			DebugLog.log("changeAllIncompletedTaskPolicy()");
			mPrevoiusActionCompleted = false;
			// Upload/Download Rule
			SharedPreferences sharedPreferences = mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
			int uploadRule = sharedPreferences.getInt("download_rule", 0);
			int overwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;
			if (uploadRule == 1){
				overwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_SKIP_EXISTING;
			}

			if (mTransferProcessList != null && mTransferProcessList.size() > 0) {
				ListIterator<QCL_FileItem> itemListIterator = mTransferProcessList
						.listIterator();
				while (itemListIterator.hasNext()) {
					QCL_FileItem tempItem = itemListIterator.next();
					int nasFileHashCode = SystemConfig
							.getNasFileHashCode(tempItem);
					
					if(tempItem.getTransferStatus() == 2 
							|| tempItem.getTransferStatus() == 6){
						// do not change completed item and overwrite skipped item
						  continue;
					}

					TransferExTask task = mFileItemToTaskMap
							.get(nasFileHashCode);
					if (task != null) {
						task.setOverwritePolicy(overwritePolicy);
						writeFileInfoIntoDB(
								task.getServer(),
								tempItem,
								false,
								task.getNetworkPolicy(),
								task.getOverwritePolicy(),
								task.getSyncType());
					}
				}
			}
			notificationInfo();
			mPrevoiusActionCompleted = true;
		}
	}

	/**
	 * Start all or certain incomplete task, can change download path.
	 *
	 * @param downloadPath the download path, must not be null
	 * @param startAll the start all
	 */
	public synchronized void changeAllIncompletedTaskDownloadPath(
			String downloadPath, boolean startAll) {
		// For every listed item except statuses 2 and 6, this cancels its active task, points it
		// at downloadPath, clears its progress and rewrites its row; with startAll, its status
		// also becomes 0. Status-4 items are collected first. With startAll, the first of them
		// goes to startItem, which still finds it listed and submits it directly.
		DebugLog.log("changeAllIncompletedTaskDownloadPath()");
		
		ArrayList<QCL_FileItem> itemPendingTransferArrayList = new ArrayList<QCL_FileItem>();
		boolean isForce3G = false;
		if (mTransferProcessList != null && mTransferProcessList.size() > 0) {
			ListIterator<QCL_FileItem> itemListIterator = mTransferProcessList.listIterator();
			while (itemListIterator.hasNext()) {
				QCL_FileItem tempItem = itemListIterator.next();
				
				if(tempItem.getTransferStatus() == 2 
						|| tempItem.getTransferStatus() == 6){
					// do not change completed item and overwrite skipped item
					  continue;
				}
				
				String[] nodes = tempItem.getDownloadDestPath().split("/");
				String parentPath = "";
				if (nodes != null && nodes.length > 0){
					parentPath =  nodes[nodes.length - 1];
				}
				
				if(tempItem.getTransferStatus() == 4) {
					itemPendingTransferArrayList.add(tempItem);
				}
				if (startAll)
					tempItem.setTransferStatus(0);

				final int processItemHashCode = SystemConfig.getNasFileHashCode(tempItem);
				
				// Cancelling frees the dispatch slot, and the manage thread picks new work when it
				// is next woken.
				TransferExTask dumpTransferTaskResult = mActiveTaskMap.remove(processItemHashCode);
				
				mActiveTaskMap.putAll(mActiveTaskMap);
				if (dumpTransferTaskResult != null) {
					dumpTransferTaskResult.setOnTaskListener(null);
					Future<TaskResult> taskFuture = mActiveFutureTaskMap.remove(dumpTransferTaskResult);
					if (taskFuture != null) {
						dumpTransferTaskResult.cancel();
						taskFuture.cancel(true);
					}
				} else {
					DebugLog.log("shall not happen, no task found in mActiveTaskMap!");
				}

				TransferExTask task = mFileItemToTaskMap.get(processItemHashCode);
				tempItem.setDownloadDestPath(downloadPath);
				if (task != null) {
					// isForce3G ends up as the flag of the last task visited and is used for the
					// restart below.
					isForce3G = task.isForce3GTransfer();
					task.setTransferedFileLengthInBytes(0);
					task.setAverageSpeed(0);

					// change download path
					writeFileInfoIntoDB(
							task.getServer(),
							tempItem,
							false,
							task.getNetworkPolicy(),
							task.getOverwritePolicy(),
							task.getSyncType());
				}
			}
		}
		
		if (startAll) {
			if(itemPendingTransferArrayList.size() > 0){
				startItem(itemPendingTransferArrayList.get(0), isForce3G);
			} else {
				notificationInfo();
				notifyTaskManagerThread();
			}
		}
	}

	public synchronized void startAllIncompleteTasks(boolean isForce3G) {
		
		// A live thread is neither NEW nor TERMINATED, so a call while one runs does nothing. A
		// finished thread is replaced, because a Thread can be started only once.
		if (mStartAllIncompleteTasksThread == null
				|| !mStartAllIncompleteTasksThread.isAlive()) {
			mStartAllIncompleteTasksThread = new StartAllIncompleteTasksThread();
			mStartAllIncompleteTasksThread.setName("StartAllIncompleteTasks");
		}

		if ((mStartAllIncompleteTasksThread.getState() == Thread.State.NEW)
				|| (mStartAllIncompleteTasksThread.getState() == Thread.State.TERMINATED)) {
			mStartAllIncompleteTasksThread.setParam(mContext, isForce3G, mType, mOnStatusListenerList);
			mStartAllIncompleteTasksThread.start();
		}
	}
	
	@QsyncAnnotation.non_UiThread
	@Deprecated
	private void actionStartAllIncompleteTasks(boolean isForce3G) {
		try {
			if (mPrevoiusActionCompleted) {
				DebugLog.log("actionStartAllIncompleteTasks()");
				mPrevoiusActionCompleted = false;

				Context context = mContext;
				QBW_ServerController serverController = new QBW_ServerController(
						context);
				SyncFileManager syncFileManager = SyncFileManager
						.getInstance(context);
				QCL_Server syncFolderServer = syncFileManager.getLoginServer();
				QCL_Server folderSyncServer = serverController
						.getMonitorServer(syncFileManager.getFolderSyncServerUniqueId(),
								TransferTaskParam.SyncType.FOLDER_SYNC.ordinal());

				TransferManager transferManager = TransferManager
						.getInstance();
				ArrayList<QCL_FileItem> transferList = transferManager
						.getDBTransferStatusInCompletedList(
								syncFolderServer, mType);

				// The folder-sync server's records are added only when it differs from the login
				// server, so the same records are not read twice.
				if (syncFolderServer != null && folderSyncServer != null
						&& !syncFolderServer.getUniqueID().equals(folderSyncServer.getUniqueID())) {
					ArrayList<QCL_FileItem> folderSyncTransferList = transferManager
							.getDBTransferStatusInCompletedList(
									folderSyncServer, mType);
					
					if(transferList == null) {
						transferList = new ArrayList<QCL_FileItem>();
					}
					if(folderSyncTransferList != null) {
						transferList.addAll(folderSyncTransferList);
					}
				}

				if (transferList != null) {
					TypeCode transferType = mType;
					ActionTodo actionTodo = null;
					for (QCL_FileItem fileItem : transferList) {
						if(fileItem.getListType() != 0) {
							continue;
						}
						
						actionTodo = ActionTodo.valueOf(fileItem.getActionTodo());
						final int fileStatus = fileItem.getTransferStatus();
						int did = Integer.valueOf(fileItem.getDid());
						TransferTaskParam.SyncType oldSyncType = TransferTaskParam.SyncType
								.values()[did];

						// Overwrite skipped status file is also considered
						// completed, and its policy will be forced to
						// overwrite
						final OverWriteRule overwriteRule = (fileStatus == 6) ? OverWriteRule.OVERWRITE_RULE_OVERWRITE
								: OverWriteRule.OVERWRITE_RULE_USE_PREFERENCE;
						
						// Use different item status for sync, download and upload type
						if(!FileListDefineValue.isProcessing(fileStatus)) {
							switch (transferType) {
							case TYPE_SYNC_DOWNLOAD:
								fileItem.setTransferStatus(4);							
								break;
							case TYPE_SYNC_UPLOAD:
							case TYPE_UPLOAD:
								fileItem.setTransferStatus(1);																
								break;
							default:
								fileItem.setTransferStatus(0);
								break;
							}
						}
						
						QCL_Server server = null;
						if (transferType == TypeCode.TYPE_SYNC_DOWNLOAD
								|| transferType == TypeCode.TYPE_SYNC_UPLOAD) {
							if (oldSyncType == TransferTaskParam.SyncType.OFFLINE_BROWSE) {
								server = syncFolderServer != null? syncFolderServer : serverController.getServer(fileItem.getServerUniqueId());
								final String targetPath = fileItem.getTargetPath();
								final TransferTaskParam param = new TransferTaskParam("actionStartAllIncompleteTasks", actionTodo, server,
										fileItem, targetPath,
										oldSyncType);
								param.setForce3G(isForce3G);
								addProcessItem(param, true,
										overwriteRule);
							} else if (oldSyncType == TransferTaskParam.SyncType.FOLDER_SYNC) {
								server = folderSyncServer != null? folderSyncServer : serverController.getMonitorServer(fileItem.getServerUniqueId(),
										TransferTaskParam.SyncType.FOLDER_SYNC.ordinal());
								final String targetPath = fileItem.getTargetPath();
								final TransferTaskParam param = new TransferTaskParam("actionStartAllIncompleteTasks", actionTodo, server,
										fileItem, targetPath,
										oldSyncType);
								param.setForce3G(isForce3G);
								addProcessItem(param, true,
										overwriteRule);
							}
						} else {
							server = syncFolderServer != null? syncFolderServer : serverController.getServer(fileItem.getServerUniqueId());
							final String targetPath = fileItem.getTargetPath();
							final TransferTaskParam param = new TransferTaskParam("actionStartAllIncompleteTasks", actionTodo, server,
									fileItem, targetPath, TransferTaskParam.SyncType.NOT_SYNC);							
							param.setForce3G(isForce3G);
							addProcessItem(param, false,
									overwriteRule);
						}
	                    
						transferManager.updateTransferStatusToDb(fileItem, server, mType, oldSyncType);
						
						if (mOnStatusListenerList != null) {
							// Listeners get the status read before it was changed above.
							mOnStatusListenerList.onItemStatusChanged(mType, fileItem, fileStatus);
						}
					}
				}

				notificationInfo();
				
				showNotification();
				
				notifyTaskManagerThread();
				
				mPrevoiusActionCompleted = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mPrevoiusActionCompleted = true;
		}
	}

	public synchronized void startAllIncompletedNotStopTasksAndThread() {
		// Resumes after stopCurrentRunningTaskAndThread. It lifts the manage-thread pause and
		// requeues every listed item except statuses 2, 6 and 5 as status 0 with cleared progress,
		// writing each row.
		if (mPrevoiusActionCompleted) {
			mIsAppPauseThread = false;
			mPrevoiusActionCompleted = false;
			if (mTransferProcessList != null && mTransferProcessList.size() > 0) {
				ListIterator<QCL_FileItem> itemListIterator = mTransferProcessList
						.listIterator();
				while (itemListIterator.hasNext()) {
					QCL_FileItem tempItem = itemListIterator.next();
					int nasFileHashCode = SystemConfig
							.getNasFileHashCode(tempItem);
					
					if(tempItem.getTransferStatus() == 2 
							|| tempItem.getTransferStatus() == 6
							||tempItem.getTransferStatus() == 5){
						// do not change completed, overwrite skipped and stopped items
						  continue;
					}
					
					tempItem.setTransferStatus(0);
					TransferExTask task = mFileItemToTaskMap
							.get(nasFileHashCode);
					if (task != null) {
						task.setTransferedFileLengthInBytes(0);
						task.setAverageSpeed(0);
						writeFileInfoIntoDB(
								task.getServer(),
								tempItem,
								false,
								task.getNetworkPolicy(),
								task.getOverwritePolicy(),
								task.getSyncType());
					}
				}
			}
			notificationInfo();
			notifyTaskManagerThread();
			mPrevoiusActionCompleted = true;
		}
	}
	
	@Deprecated
	public synchronized void startAllIncompletedTasksForce3G() {
		if(mStatusHandler != null && mStatusHandlerThread != null){
			mStatusHandler.sendEmptyMessage(STATUS_START_ALL_INCOMPLETED_TASKS_FORCE_3G);
		} else {
			actionStartAllIncompletedTasksForce3G();
		}
	}
	
	@Deprecated
	private void actionStartAllIncompletedTasksForce3G() {
		// Deprecated: sets status 0 and force-3G on all listed items except statuses 2, 6 and 4.
		// Unlike the other start actions, it writes no database rows.
		if (mPrevoiusActionCompleted) {
			DebugLog.log("actionStartAllIncompletedTasksForce3G()");
			mPrevoiusActionCompleted = false;
			if (mTransferProcessList != null && mTransferProcessList.size() > 0) {
				ListIterator<QCL_FileItem> itemListIterator = mTransferProcessList
						.listIterator();
				while (itemListIterator.hasNext()) {
					QCL_FileItem tempItem = itemListIterator.next();
					int nasFileHashCode = SystemConfig
							.getNasFileHashCode(tempItem);

					if(tempItem.getTransferStatus() == 2 
							|| tempItem.getTransferStatus() == 6
							|| tempItem.getTransferStatus() == 4){
						// do not change completed, overwrite skipped and paused items
						  continue;
					}
					
					tempItem.setTransferStatus(0);
					TransferExTask task = mFileItemToTaskMap
							.get(nasFileHashCode);
					if (task != null) {
						task.setTransferedFileLengthInBytes(0);
						task.setAverageSpeed(0);
						task.setForce3GTransfer(true);
					}
				}
			}
			notificationInfo();
			notifyTaskManagerThread();
			mPrevoiusActionCompleted = true;
		}
	}

	public synchronized void startAllOverwriteSkippedTasks() {
		if(mStatusHandler != null && mStatusHandlerThread != null){
			mStatusHandler.sendEmptyMessage(STATUS_START_ALL_OVERWRITE_SKIPPED_TASKS);
		} else {
			actionStartAllOverwriteSkippedTasks();
		}
	}
	
	private void actionStartAllOverwriteSkippedTasks() {
		// Requeues only status-6 items and forces overwrite on both the task and its row, so those
		// files are transferred over the existing ones. All other statuses are left as they are.
		if (mPrevoiusActionCompleted) {
			DebugLog.log("actionStartAllOverwriteSkippedTasks()");
			mPrevoiusActionCompleted = false;
			if (mTransferProcessList != null && mTransferProcessList.size() > 0) {
				ListIterator<QCL_FileItem> itemListIterator = mTransferProcessList.listIterator();
				while (itemListIterator.hasNext()) {
					QCL_FileItem tempItem = itemListIterator.next();
					int nasFileHashCode = SystemConfig
							.getNasFileHashCode(tempItem);
					
					if(tempItem.getTransferStatus() != 6) {
						  continue;
					}
					
					tempItem.setTransferStatus(0);
					TransferExTask task = mFileItemToTaskMap
							.get(nasFileHashCode);
					if (task != null) {
						task.setTransferedFileLengthInBytes(0);
						task.setAverageSpeed(0);
						task.setOverwritePolicy(QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE);
						writeFileInfoIntoDB(
								task.getServer(),
								tempItem,
								false,
								task.getNetworkPolicy(),
								QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE,
								task.getSyncType());
					}
				}
			}
			notificationInfo();
			notifyTaskManagerThread();
			mPrevoiusActionCompleted = true;
		}
	}
	
	@Deprecated
	public synchronized void startAllIncompletedAndSkippedTasks() {
		if(mStatusHandler != null && mStatusHandlerThread != null){
			mStatusHandler.sendEmptyMessage(STATUS_START_ALL_INCOMPLETE_AND_SKIPPED_TASKS);
		} else {
			actionStartAllIncompleteAndSkippedTasks();
		}
	}

	@Deprecated
	private void actionStartAllIncompleteAndSkippedTasks() {
		// Deprecated: requeues every listed item except statuses 2 and 4, status 6 included, with
		// the download_rule overwrite policy worked out as in changeAllIncompletedTaskPolicy.
		if (mPrevoiusActionCompleted) {
			DebugLog.log("actionStartAllIncompleteAndSkippedTasks()");
			mPrevoiusActionCompleted = false;
			// Upload/Download Rule
			SharedPreferences sharedPreferences = mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
			int uploadRule = sharedPreferences.getInt("download_rule", 0);
			int overwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;
			if (uploadRule == 1){
				overwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_SKIP_EXISTING;
			}

			if (mTransferProcessList != null && mTransferProcessList.size() > 0) {
				ListIterator<QCL_FileItem> itemListIterator = mTransferProcessList
						.listIterator();
				while (itemListIterator.hasNext()) {
					QCL_FileItem tempItem = itemListIterator.next();
					int nasFileHashCode = SystemConfig
							.getNasFileHashCode(tempItem);
					
					if(tempItem.getTransferStatus() == 2 
							|| tempItem.getTransferStatus() == 4){
						// do not change completed and paused items
						  continue;
					}
					
					tempItem.setTransferStatus(0);
					TransferExTask task = mFileItemToTaskMap
							.get(nasFileHashCode);
					if (task != null) {
						task.setTransferedFileLengthInBytes(0);
						task.setAverageSpeed(0);

						task.setOverwritePolicy(overwritePolicy);
						writeFileInfoIntoDB(
								task.getServer(),
								tempItem,
								false,
								task.getNetworkPolicy(),
								task.getOverwritePolicy(),
								task.getSyncType());
					}
				}
			}
			notificationInfo();
			notifyTaskManagerThread();
			mPrevoiusActionCompleted = true;
		}
	}
	
	public synchronized void startAllIncompletedWifiPausedTasks() {
		if(mStatusHandler != null && mStatusHandlerThread != null){
			mStatusHandler.sendEmptyMessage(STATUS_START_ALL_INCOMPLETED_WIFI_PAUSED_TASKS);
		} else {
			actionStartAllIncompletedWifiPausedTasks();
		}
	}
	
	private void actionStartAllIncompletedWifiPausedTasks() {
		// Requeues items at status 7, 3, 9 or 12 and gives each task the current wifi_only network
		// policy, so a changed preference applies on restart. The preference is read again for
		// every item.
		if (mPrevoiusActionCompleted) {
			DebugLog.log("actionStartAllIncompletedWifiPausedTasks()");
			mPrevoiusActionCompleted = false;
			if (mTransferProcessList != null && mTransferProcessList.size() > 0) {
				ListIterator<QCL_FileItem> itemListIterator = mTransferProcessList
						.listIterator();
				while (itemListIterator.hasNext()) {
					QCL_FileItem tempItem = itemListIterator.next();
					int nasFileHashCode = SystemConfig
							.getNasFileHashCode(tempItem);

					int networkPolicyValue = 0;
					if(mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getInt("wifi_only", 0) == 1){
						networkPolicyValue = 1; 
					}
					
					if(!(tempItem.getTransferStatus() == 7
						|| tempItem.getTransferStatus() == 3
						|| tempItem.getTransferStatus() == 9
						|| tempItem.getTransferStatus() == 12)) {
					  continue;
					}
					
					tempItem.setTransferStatus(0);
					TransferExTask task = mFileItemToTaskMap
							.get(nasFileHashCode);
					if (task != null) {
						task.setTransferedFileLengthInBytes(0);
						task.setAverageSpeed(0);
						
						task.setNetworkPolicy(networkPolicyValue);
						writeFileInfoIntoDB(
								task.getServer(),
								tempItem,
								false,
								task.getNetworkPolicy(),
								task.getOverwritePolicy(),
								task.getSyncType());
					}
				}
			}
			notificationInfo();
			notifyTaskManagerThread();
			mPrevoiusActionCompleted = true;
		}
	}
	
	public synchronized void stopAllTasks() {
		// Uses the transfer-center callback that TransferManager holds.
		stopAllTasks(TransferManager.getInstance().getTransferCenterUICallback());
	}
	
	public synchronized void stopAllTasks(ITransferCenterUICallback callback) {
		// Follows the same rule as startAllIncompleteTasks: while a stop thread is alive, another
		// call does nothing.
		if (mStopAllTasksThread == null || !mStopAllTasksThread.isAlive()) {
			mStopAllTasksThread = new StopAllTasksThread();
			mStopAllTasksThread.setName("StopAllTasksThread");
		}

		if ((mStopAllTasksThread.getState() == Thread.State.NEW)
				|| (mStopAllTasksThread.getState() == Thread.State.TERMINATED)) {
			mStopAllTasksThread.setParam(this.mContext, this.mType, this.mOnStatusListenerList, callback);
			mStopAllTasksThread.start();
		}
	}
	
	public synchronized boolean isOnTasksPreparing() {
		return mIsOnTasksPreparing;
	}
	
	public synchronized void pauseAllTasks(int showStatus) {
		
		// Same one-live-thread rule. A showStatus of -1 becomes 5 both in pauseItem and in the
		// bulk database update.
		if (mPauseAllTasksThread == null || !mPauseAllTasksThread.isAlive()) {
			mPauseAllTasksThread = new PauseAllTasksThread();
			mPauseAllTasksThread.setName("PauseAllTasksThread");
		}

		if ((mPauseAllTasksThread.getState() == Thread.State.NEW)
				|| (mPauseAllTasksThread.getState() == Thread.State.TERMINATED)) {
			mPauseAllTasksThread.setParam(this.mContext, showStatus, this.mType, this.mOnStatusListenerList);
			mPauseAllTasksThread.start();
		}
	}
	
	@QsyncAnnotation.non_UiThread
	@Deprecated
	private void actionPauseAllTasks(int showStatus) {
		try {
			// Deprecated single-thread pause. It gathers the incomplete records the same way as
			// the start action and pauses each through pauseItem with a database update. It then
			// tells the listener and writes the status again with the server resolved for the
			// record's sync type.
			if (mPrevoiusActionCompleted) {
				DebugLog.log("actionPauseAllTasks()");
				mPrevoiusActionCompleted = false;
				
				if(mType == TypeCode.TYPE_SYNC_DOWNLOAD || mType == TypeCode.TYPE_SYNC_UPLOAD) {
					FolderSyncManager.getInstance(mContext).stopProcessQsyncLog();
				}
	
				SyncFileManager syncFileManager = SyncFileManager.getInstance(mContext);
				QBW_ServerController serverController = new QBW_ServerController(mContext);
				QCL_Server syncFolderServer = SyncFileManager.getInstance(mContext)
						.getLoginServer();
				QCL_Server folderSyncServer = serverController
						.getMonitorServer(syncFileManager.getFolderSyncServerUniqueId(),
								TransferTaskParam.SyncType.FOLDER_SYNC.ordinal());
	
				TransferManager transferManager = TransferManager.getInstance();
				ArrayList<QCL_FileItem> transferList = transferManager.getDBTransferStatusInCompletedList(
								syncFolderServer, mType);
	
				if (syncFolderServer != null && folderSyncServer != null
						&& !syncFolderServer.getUniqueID().equals(folderSyncServer.getUniqueID())) {
					ArrayList<QCL_FileItem> folderSyncTransferList = transferManager
									.getDBTransferStatusInCompletedList(
											folderSyncServer, mType);
					
					if(transferList == null) {
						transferList = new ArrayList<QCL_FileItem>();
					}
					if(folderSyncTransferList != null) {
						transferList.addAll(folderSyncTransferList);
					}
				}
	
				if (transferList != null) {
					for (QCL_FileItem fileItem : transferList) {
						if(fileItem.getListType() != 0) {
							continue;
						}
						
						final TransferTaskParam.SyncType oldSyncType = TransferTaskParam.SyncType
								.values()[Integer.valueOf(fileItem.getDid())];
	
						pauseItem(	fileItem, showStatus, null, true);
	
						if (mOnStatusListenerList != null) {
							mOnStatusListenerList.onItemStatusChanged(mType, fileItem, fileItem.getTransferStatus());
						}
	
						QCL_Server server;
						if (oldSyncType == TransferTaskParam.SyncType.FOLDER_SYNC) {
							server = folderSyncServer != null ? folderSyncServer : 
								serverController.getMonitorServer(fileItem.getServerUniqueId(),
										TransferTaskParam.SyncType.FOLDER_SYNC.ordinal());
						}
						else {
							server = syncFolderServer != null ? syncFolderServer : 
								serverController.getServer(fileItem.getServerUniqueId());
						}
						transferManager.updateTransferStatusToDb(fileItem, server, mType, oldSyncType);
					}
				}
	
				notificationInfo();
				showNotification();
	
				mPrevoiusActionCompleted = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mPrevoiusActionCompleted = true;
		}
	}
	
	/**
	 * Remove all completed tasks.
	 *
	 * @param deleteFromDb the delete from db
	 */
	public synchronized void removeAllCompletedTasks(boolean deleteFromDb) {
		if(mStatusHandler != null && mStatusHandlerThread != null){
			// The boolean travels in arg1 as 1 or 0, because a Message has only int and object
			// fields.
			Message msg = Message.obtain();
			msg.what = STATUS_REMOVE_ALL_COMPLETED_TASKS;
			msg.arg1 = deleteFromDb ? 1 : 0;
			mStatusHandler.sendMessage(msg);
		} else {
			actionRemoveAllCompletedTasks(deleteFromDb);
		}
	}
	
	private void actionRemoveAllCompletedTasks(boolean deleteFromDb) {
		// Walks the list backwards so remove(i) shifts only entries already visited. For example,
		// with three items, removing index 2 and then index 1 leaves index 0 valid. Items at
		// status 2 or 6 lose any running task and their map entry. If a task was mapped, they also
		// lose their list entry, their database row when asked, and their temporary download file.
		if (mPrevoiusActionCompleted) {
			DebugLog.log("actionRemoveAllCompletedTasks()");
			mPrevoiusActionCompleted = false;
			for(int i = mTransferProcessList.size() -1; i >= 0; --i) {
				QCL_FileItem fileItem = mTransferProcessList
						.get(i);
				if (fileItem != null && (fileItem.getTransferStatus() == 2 
						|| fileItem.getTransferStatus() == 6)) {
					final int fileItemHashCode = SystemConfig
							.getNasFileHashCode(fileItem);
					TransferExTask task = mActiveTaskMap.remove(fileItemHashCode);
					if(task != null){
						task.setOnTaskListener(null);
						Future<TaskResult> taskFuture = mActiveFutureTaskMap
								.remove(task);
						if (taskFuture != null) {
							task.cancel();
							taskFuture.cancel(true);
							task = mFileItemToTaskMap.get(fileItemHashCode);
							DebugLog.log("mFileItemToTaskMap.remove(fileItem): "
									+ fileItem.getName());
						}
					}
					
					task = mFileItemToTaskMap.remove(fileItemHashCode);
					if (task != null) {
						mTransferProcessList.remove(i);
						if (deleteFromDb) {
							deleteFileInfoFromDB(task.getServer(), fileItem);
						}
						
						task.removeTempDownloadFile();
					}
				}
			}

			notificationInfo();
			mPrevoiusActionCompleted = true;
			if (mItemProcessListener != null) {
				mItemProcessListener.onProcessingComplete();
			}
		}
	}
	
	public synchronized void removeAllServerTasks(QCL_Server server, boolean deleteFromDb){
		if(mStatusHandler != null && mStatusHandlerThread != null){
			Message msg = Message.obtain();
			msg.what = STATUS_REMOVE_ALL_SERVER_TASKS;
			msg.arg1 = deleteFromDb ? 1 : 0;
			msg.obj = server;
			mStatusHandler.sendMessage(msg);
		} else {
			actionRemoveAllServerTasks(server, deleteFromDb);
		}
	}
	
	/**
	 * Remove all current Nas User tasks.
	 *
	 * @param server the server which related to the current Nas User
	 * @param deleteFromDb the delete from db
	 */
	public synchronized void removeCurrentNasUserAllTasks(QCL_Server server, boolean deleteFromDb){
		if(mStatusHandler != null && mStatusHandlerThread != null){
			Message msg = Message.obtain();
			msg.what = STATUS_REMOVE_CURRENT_NAS_USER_ALL_TASKS;
			msg.arg1 = deleteFromDb ? 1 : 0;
			msg.obj = server;
			mStatusHandler.sendMessage(msg);
		} else {
			actionRemoveCurrentNasUserAllTasks(server, deleteFromDb);
		}
	}
	
	private void actionRemoveAllServerTasks(QCL_Server server, boolean deleteFromDb) {
		// In-memory items for the server go first, then its rows in every table of this database
		// type and in the qsync transfer table.
		if(mPrevoiusActionCompleted){
			DebugLog.log("actionRemoveAllServerTasks()");
			mPrevoiusActionCompleted = false;
			removeAllServerItems(server, deleteFromDb);
			deleteByServerIdFromDB(server);
			mPrevoiusActionCompleted = true;
		}
	}
	
	private void actionRemoveCurrentNasUserAllTasks(QCL_Server server, boolean deleteFromDb) {
		// Same for one NAS user. Only the offline-file database type has rows to delete by user.
		if(mPrevoiusActionCompleted){
			DebugLog.log("actionRemoveAllServerTasks()");
			mPrevoiusActionCompleted = false;
			removeCurrentNasUserAllItems(server, deleteFromDb);
			deleteByUserIdFromDB(server);
			mPrevoiusActionCompleted = true;
		}
	}
	
	// Remove all items from mActiveTaskMap and mActiveFutureTaskMap
	// Remain all items in mTransferProcessList
	public synchronized void cancelAllRunningTasks(){
		if(mStatusHandler != null && mStatusHandlerThread != null){
			Message msg = Message.obtain();
			msg.what = STATUS_CANCEL_ALL_RUNNING_TASKS;
			mStatusHandler.sendMessage(msg);
		} else {
			actionCancelAllRunningTasks();
		}
	}
	
	/**
	 * Stop current running task and thread.
	 *
	 * @param server the user server
	 * @return true, if a running task was cancelled
	 */
	public synchronized boolean stopCurrentRunningTaskAndThread(QCL_Server server){
		boolean started = false;
		
		if (mPrevoiusActionCompleted) {
			mPrevoiusActionCompleted = false;
			
			ArrayList<Integer> taskKeyList = new ArrayList<Integer>();
			if(mActiveTaskMap.size() > 0) {
				Set<Entry<Integer, TransferExTask>> entrySet = mActiveTaskMap.entrySet();
				Iterator<Entry<Integer, TransferExTask>> entryIterator = entrySet.iterator();
				Entry<Integer, TransferExTask> entry = null;
				while(entryIterator.hasNext()) {
					entry = entryIterator.next();
					if(entry != null && entry.getKey() != null) {
						taskKeyList.add(entry.getKey());
					}
				}
			}

			Iterator<Integer> taskKeyIterator = taskKeyList.iterator();
			while(taskKeyIterator.hasNext()) {
				Integer taskKey = taskKeyIterator.next();
				TransferExTask task = mActiveTaskMap.get(taskKey);
				if(task != null && task.getServer().getUniqueID().equals( server.getUniqueID()) 
						&& task.getFileItem().getTransferStatus() == 4){
					Future<TaskResult> taskFuture = mActiveFutureTaskMap.get(task);
					if(taskFuture != null) {
						task.cancel();
						taskFuture.cancel(true);
						mIsAppPauseThread = true;
						
						started = true;
					}
				}
				else {
					DebugLog.log("shall not happen, no task found in mActiveTaskMap!");
				}
			}
			
			notifyTaskManagerThread();
			mPrevoiusActionCompleted = true;
		}
		
		return started;
	}
	
	private void actionCancelAllRunningTasks() {
		// Cancels and forgets every active task but keeps the list, then rewrites each task's row
		// so the database holds its current status. The keys are copied before any removal.
		if (mPrevoiusActionCompleted) {
			DebugLog.log("actionCancelAllRunningTasks()");
			mPrevoiusActionCompleted = false;
			
			ArrayList<Integer> taskKeyList = new ArrayList<Integer>();
			synchronized (mActiveTaskMap) {
				if(mActiveTaskMap.size() > 0) {
					Set<Entry<Integer, TransferExTask>> entrySet = mActiveTaskMap.entrySet();
					Iterator<Entry<Integer, TransferExTask>> entryIterator = entrySet.iterator();
					Entry<Integer, TransferExTask> entry = null;
					while(entryIterator.hasNext()) {
						entry = entryIterator.next();
						if(entry != null && entry.getKey() != null) {
							taskKeyList.add(entry.getKey());
						}
					}
				}
			}

			Iterator<Integer> taskKeyIterator = taskKeyList.iterator();
			while(taskKeyIterator.hasNext()) {
				Integer taskKey = taskKeyIterator.next();
				TransferExTask task = mActiveTaskMap.remove(taskKey);
				if(task != null){
					task.setOnTaskListener(null);
					Future<TaskResult> taskFuture = mActiveFutureTaskMap.remove(task);
					if (taskFuture != null) {
						task.cancel();
						taskFuture.cancel(true);
					}
					
					writeFileInfoIntoDB(task.getServer(), task.getFileItem(), false,
							task.getNetworkPolicy(), task.getOverwritePolicy(), task.getSyncType());
				}
				else {
					DebugLog.log("shall not happen, no task found in mActiveTaskMap!");
				}
			}
			
			mPrevoiusActionCompleted = true;
		}
	}
	
	public synchronized void removeAllTasks(boolean deleteFromDb){
		if(mStatusHandler != null && mStatusHandlerThread != null){
			Message msg = Message.obtain();
			msg.what = STATUS_REMOVE_ALL_TASKS;
			msg.arg1 = deleteFromDb ? 1 : 0;
			mStatusHandler.sendMessage(msg);
		} else {
			actionRemoveAllTasks(deleteFromDb);
		}
	}
	
	private void actionRemoveAllTasks(boolean deleteFromDb) {
		// Memory is cleared first, then every row of this database type when asked.
		if (mPrevoiusActionCompleted) {
			DebugLog.log("actionRemoveAllTasks()");
			mPrevoiusActionCompleted = false;
			removeAllItems();
			if(deleteFromDb){
				deleteAllFileInfoFromDB();
			}
			mPrevoiusActionCompleted = true;
		}
	}
	
	public void stopItem(QCL_FileItem item, CopyOnWriteArrayList<QCL_FileItem> transferList, boolean updateDb){
		// Qsync log processing is halted for sync types before the item is stopped.
		if(mType == TypeCode.TYPE_SYNC_DOWNLOAD || mType == TypeCode.TYPE_SYNC_UPLOAD) {
			FolderSyncManager.getInstance(mContext).stopProcessQsyncLog();
		}
		
		stopItemInternal(item, transferList, updateDb);
	}
	
	private synchronized void stopItemInternal(QCL_FileItem item, CopyOnWriteArrayList<QCL_FileItem> transferList, boolean updateDb){
		// Marks the item 5, cancels its task after forceRemoveQsyncLogItem and writes its row.
		// With updateDb, the transfer status is updated by database id when the item has one (0 or
		// more), otherwise by item. The item then leaves transferList, which defaults to
		// mTransferProcessList, and its active task and future are cancelled. Its entry in
		// mFileItemToTaskMap stays.
		item.setTransferStatus(5);
		
		int nasFileHashCode = SystemConfig.getNasFileHashCode(item);	
		TransferExTask task = mFileItemToTaskMap.get(nasFileHashCode);
		if(task != null){
			task.forceRemoveQsyncLogItem();
			task.cancel();
			writeFileInfoIntoDB(task.getServer(), item, false, task.getNetworkPolicy(),
					task.getOverwritePolicy(), task.getSyncType());
			if(updateDb){
				if(item.getItemId() >= 0) {
					TransferManager.getInstance().updateTransferStatusToDbById(item.getItemId(), item.getTransferStatus());
				}
				else {
					TransferManager.getInstance().updateTransferStatusToDb(item, task.getServer(), task.getActionType(), task.getSyncType());							
				}
			}
		}

		if (transferList == null){
			transferList = mTransferProcessList;
		}

		int processItemIndex = SystemConfig.findFileItemInList(transferList, item);
		if (processItemIndex >= 0 && processItemIndex < transferList.size()) {
			QCL_FileItem tempItem = transferList.remove(processItemIndex);
			if(tempItem != null) {
				DebugLog.log("fileItem: " + tempItem.getName());
				tempItem.setTransferStatus(5);

				final int tempNasFileHashCode = SystemConfig
						.getNasFileHashCode(tempItem);
				TransferExTask dumpTransferTaskResult = mActiveTaskMap
						.remove(tempNasFileHashCode);

				if(dumpTransferTaskResult != null) {
					dumpTransferTaskResult.setOnTaskListener(null);
                    dumpTransferTaskResult.cancel();
					Future<TaskResult> taskFuture = mActiveFutureTaskMap
							.remove(dumpTransferTaskResult);
					if (taskFuture != null) {
						taskFuture.cancel(true);
					}
				} else {
					DebugLog.log("shall not happen, no task found in mActiveTaskMap!");
				}
			}
		}
		
	}

	public synchronized void pauseItem(QCL_FileItem item, int showStatus,
			CopyOnWriteArrayList<QCL_FileItem> transferList, boolean updateDb) {
		// A showStatus of -1 becomes 5. The item gets that status, its task's network policy is
		// refreshed from wifi_only and its row is written, with the same optional status update as
		// stopItemInternal. The item stays listed.
		if(showStatus == -1) {
			showStatus = 5;
		}
		final int previousStatus = item.getTransferStatus();
		item.setTransferStatus(showStatus);
		int nasFileHashCode = SystemConfig.getNasFileHashCode(item);
		TransferExTask task = mFileItemToTaskMap.get(nasFileHashCode);
		if(task != null){
			int networkPolicyValue = 0;
			if(mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getInt("wifi_only", 0) == 1){
				networkPolicyValue = 1; 
			}
			task.setNetworkPolicy(networkPolicyValue);		
			writeFileInfoIntoDB(task.getServer(), item, false, task.getNetworkPolicy(),
					task.getOverwritePolicy(), task.getSyncType());
			if(updateDb){
				if(item.getItemId() >= 0) {
					TransferManager.getInstance().updateTransferStatusToDbById(item.getItemId(), item.getTransferStatus());
				}
				else {
					TransferManager.getInstance().updateTransferStatusToDb(item, task.getServer(), task.getActionType(), task.getSyncType());							
				}
			}
		}

		if (transferList == null){
			transferList = mTransferProcessList;
		}
		
		int processItemIndex = SystemConfig.findFileItemInList(transferList, item);
		if(processItemIndex >= 0 && processItemIndex < transferList.size()){
			QCL_FileItem tempItem = transferList.get(processItemIndex);
			if(tempItem != null) {
				// The caller's own object was overwritten above, so for it the status saved before
				// the call is tested. Example: an item at 5 paused with showStatus 4 is stored as
				// 4 but returns here before any cancel.
				if((tempItem == item ? previousStatus : tempItem.getTransferStatus()) == 5){
					return;
				}
				
				DebugLog.log("fileItem: " + tempItem.getName());
				item.setTransferStatus(showStatus);
				
				final int tempNasFileHashCode = SystemConfig.getNasFileHashCode(tempItem);
				TransferExTask dumpTransferTaskResult = mActiveTaskMap.remove(tempNasFileHashCode);
				
				if (dumpTransferTaskResult != null) {
					dumpTransferTaskResult.setOnTaskListener(null);
                    dumpTransferTaskResult.cancel();
					Future<TaskResult> taskFuture = mActiveFutureTaskMap
							.remove(dumpTransferTaskResult);
					if (taskFuture != null) {
						taskFuture.cancel(true);
					}
				} else {
					DebugLog.log("shall not happen, no task found in mActiveTaskMap!");
				}
			}
		}
	}

	@Deprecated
	public String getServerHost(QCL_FileItem fileItem) {
		if (mTransferProcessList != null) {
			int fileItemIndex = SystemConfig.findFileItemInList(mTransferProcessList, fileItem);
			if(fileItemIndex >= 0 && fileItemIndex < mTransferProcessList.size()){
				QCL_FileItem tempItem = mTransferProcessList.get(fileItemIndex);
				int nasFileHashCode = SystemConfig.getNasFileHashCode(tempItem);
				if (tempItem != null) {
						TransferExTask task = mFileItemToTaskMap.get(nasFileHashCode);
						if(task != null) {
							return task.getServerHost();
						}
				}
				
			}
		}
		return null;
	}
	
	public String getServerName(QCL_FileItem fileItem) {
		if (mTransferProcessList != null) {
			int fileItemIndex = SystemConfig.findFileItemInList(mTransferProcessList, fileItem);
			if(fileItemIndex >= 0 && fileItemIndex < mTransferProcessList.size()){
				QCL_FileItem tempItem = mTransferProcessList.get(fileItemIndex);
				int nasFileHashCode = SystemConfig.getNasFileHashCode(tempItem);
				if (tempItem != null) {
						TransferExTask task = mFileItemToTaskMap.get(nasFileHashCode);
						if(task != null) {
							return task.getServerName();
						}
				}
				
			}
		}
		return null;
	}

	public int getProgress(QCL_FileItem fileItem) {
		// Returns -1 when the item is not listed and 0 when it is listed without a task.
		if (mTransferProcessList != null) {
			int fileItemIndex = SystemConfig.findFileItemInList(mTransferProcessList, fileItem);
			if(fileItemIndex >= 0 && fileItemIndex < mTransferProcessList.size()){
				QCL_FileItem tempItem = mTransferProcessList.get(fileItemIndex);
				int nasFileHashCode = SystemConfig.getNasFileHashCode(tempItem);
				if (tempItem != null) {
					TransferExTask task = mFileItemToTaskMap.get(nasFileHashCode);
					if(task != null) {
						return task.getProgress();
					}
					else {
						return 0;
					}
				}
			}
		}
		return -1;
	}

	public float getAverageSpeed(QCL_FileItem fileItem) {
		// Same return values as getProgress: -1 when not listed, 0 without a task.
		if (mTransferProcessList != null) {

			int fileItemIndex = SystemConfig.findFileItemInList(mTransferProcessList, fileItem);
			if(fileItemIndex >= 0 && fileItemIndex < mTransferProcessList.size()){
				QCL_FileItem tempItem = mTransferProcessList.get(fileItemIndex);

				int nasFileHashCode = SystemConfig.getNasFileHashCode(tempItem);
				if (tempItem != null) {
						TransferExTask task = mFileItemToTaskMap.get(nasFileHashCode);
						if(task != null) {
							return task.getAverageSpeed();
						}
						else {
							return 0;
						}
				}
			}
		}
		return -1;
	}
	
	public long getTransferedFileLengthInBytes(QCL_FileItem fileItem){
		// Returns 0 both when the item is not listed and when it has no task.
		if (mTransferProcessList != null) {
			int fileItemIndex = SystemConfig.findFileItemInList(mTransferProcessList, fileItem);
			if(fileItemIndex >= 0 && fileItemIndex < mTransferProcessList.size()){
				QCL_FileItem tempItem = mTransferProcessList.get(fileItemIndex);
				if (tempItem != null) {
					final int nasFileHashCode = SystemConfig.getNasFileHashCode(tempItem);
					final TransferExTask task = mFileItemToTaskMap.get(nasFileHashCode);
					if(task != null) {
						return task.getTransferedFileLengthInBytes();
					}
				}
			}
		}
		
		return 0;
	}
	
	public long getTotalFileLengthInBytes(QCL_FileItem fileItem){
		if (mTransferProcessList != null) {
			int fileItemIndex = SystemConfig.findFileItemInList(mTransferProcessList, fileItem);
			if(fileItemIndex >= 0 && fileItemIndex < mTransferProcessList.size()){
				QCL_FileItem tempItem = mTransferProcessList.get(fileItemIndex);
				final int nasFileHashCode = SystemConfig.getNasFileHashCode(tempItem);
				if (tempItem != null) {
					final TransferExTask task = mFileItemToTaskMap.get(nasFileHashCode);
					if(task != null) {
						return task.getTotalFileLengthBytes();
					}
					else {
						return 0;
					}
				}
			}
		}
		
		
		return 0;
	}

	public String getInsertTime(QCL_FileItem fileItem) {
		if (fileItem != null) {
			return fileItem.getInsertTime();
		} else {
			return "";
		}

	}

	public void onInit() {
		// Chooses the database type from mType, posts INIT to the transfer handler thread and
		// creates the status handler thread. An unknown type throws before any thread is made, and
		// the catch only logs it.
		DebugLog.log("onInit() called");
		try {
			mDatabaseType = TransferTaskDatabaseManager.DATABASE_TYPE_UNKNOWN;
			switch (mType) {
			case TYPE_AUTO_UPLOAD:
				mDatabaseType = TransferTaskDatabaseManager.DATABASE_TYPE_AUTO_UPLOAD;
				break;
			case TYPE_SYNC_DOWNLOAD:
				mDatabaseType = TransferTaskDatabaseManager.DATABASE_TYPE_OFFLINE_FILE_INFO;
				break;
			case TYPE_SYNC_UPLOAD:
				mDatabaseType = TransferTaskDatabaseManager.DATABASE_TYPE_OFFLINE_FILE_INFO;
				break;
			case TYPE_UPLOAD:
				mDatabaseType = TransferTaskDatabaseManager.DATABASE_TYPE_UPLOAD;
				break;
			case TYPE_DOWNLOAD:
				mDatabaseType = TransferTaskDatabaseManager.DATABASE_TYPE_DOWNLOAD;
				break;
			default:
				break;
			}

			if (mDatabaseType == TransferTaskDatabaseManager.DATABASE_TYPE_UNKNOWN) {
				throw new IllegalArgumentException("type unknow");
			}

			// Repeated onInit calls reuse the handler thread, but INIT is still posted each time
			// and builds a fresh pool and manage thread.
			if (mHandlerThread == null && mHandler == null) {
				mHandlerThread = new HandlerThread("TansferHandlerThread");
				mHandlerThread.start();
				mHandler = new Handler(mHandlerThread.getLooper()) {
					@Override
					public void handleMessage(Message msg) {
						// process incoming messages here
						switch (msg.what) {
						case INIT:
							// Dispatch is held off while the pool and the manage thread are built.
							// The wake-up afterwards lets the loop handle items queued before
							// INIT.
							mIsInitialized = false;
							try {
								mThreadPool = (ThreadPoolExecutor) Executors
										.newFixedThreadPool(DEFAULT_THREAD_POOL_SIZE);

								mProcessDownloadListThread = new Thread(ManageThreadPoolRunnable);
								mProcessDownloadListThread.start();

								mShowNotification = true;
							} catch (Exception e) {
								DebugLog.log(e);
							}
							
							mIsInitialized = true;
							mIsAppPauseThread = false;
							notifyTaskManagerThread();
							break;
						case DEINIT:
							try {
								mIsInitialized = false;
								mShowNotification = false;
								mIsAppPauseThread = false;

								// Interrupting makes the manage thread's wait throw and end its
								// loop. shutdownNow interrupts the running task.
								mProcessDownloadListThread.interrupt();
								mProcessDownloadListThread = null;
								mThreadPool.shutdownNow();

								mTransferProcessList.clear();
								mFileItemToTaskMap.clear();
								mActiveFutureTaskMap.clear();
								// Listeners are detached before the active map is cleared, while
								// the tasks can still be reached.
								resetTaskListener();
								mActiveTaskMap.clear();
							} catch (Exception e) {
								DebugLog.log(e);
							}
							break;
						}
					}
				};
			}

			if (mHandler != null && mHandlerThread != null) {
				mHandler.sendEmptyMessage(INIT);
			}

			// Built once. A Handler runs its messages one at a time on this thread, so the bulk
			// actions never overlap each other there.
			if(mStatusHandlerThread == null && mStatusHandler == null){
				mStatusHandlerThread = new HandlerThread("TransferProcessStatusHandlerThread");
				mStatusHandlerThread.start();
				mStatusHandler = new Handler(mStatusHandlerThread.getLooper()){
					@Override
					public void handleMessage(Message msg) {
						// Process status here
						DebugLog.log("Status Handler: " + msg.what);
						// arg1 is showStatus for pause messages and the 1/0 delete flag for remove
						// messages.
						final int showStatus = msg.arg1;
						switch(msg.what){						
						case STATUS_START_ALL_INCOMPLETED_WIFI_PAUSED_TASKS:
							actionStartAllIncompletedWifiPausedTasks();
							break;
						case STATUS_STOP_ALL_TASKS:
							// Stop and pause messages start their dedicated threads instead of
							// working on this thread.
							stopAllTasks();
							break;
						case STATUS_PAUSE_ALL_TASKS:
							pauseAllTasks(showStatus);
							break;
						case STATUS_REMOVE_ALL_COMPLETED_TASKS:
							final boolean deleteDb1 = msg.arg1 == 1 ? true : false;
							actionRemoveAllCompletedTasks(deleteDb1);
							break;
						case STATUS_START_ALL_OVERWRITE_SKIPPED_TASKS:
							actionStartAllOverwriteSkippedTasks();
							break;
						case STATUS_PROCESS_ALL_INCOMPLETED_TASKS_OVERWRITE_POLICY:
							changeAllIncompletedTaskPolicy();
							break;
						case STATUS_REMOVE_ALL_TASKS:
							final boolean deleteDb3 = msg.arg1 == 1 ? true : false;
							actionRemoveAllTasks(deleteDb3);
							break;
						case STATUS_REMOVE_ALL_SERVER_TASKS: 
							final QCL_Server server = (QCL_Server)msg.obj;
							if(server != null){
								final boolean deleteDb = msg.arg1 == 1 ? true : false;
								actionRemoveAllServerTasks(server, deleteDb);
							}
							break;
						case STATUS_REMOVE_CURRENT_NAS_USER_ALL_TASKS:
							final QCL_Server currentNasServer = (QCL_Server)msg.obj;
							if(currentNasServer != null){
								final boolean deleteDb = msg.arg1 == 1 ? true : false;
								actionRemoveCurrentNasUserAllTasks(currentNasServer, deleteDb);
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
		} catch (Exception e) {
			DebugLog.log(e);
		}
	}
	
	public void onDeinit() {
		DebugLog.log("onDestroy() called");

		// A pending retry wake-up is dropped first, so it cannot wake the manage thread during
		// teardown.
		if (mHandler != null) {
			mHandler.removeCallbacks(NotifyManageThreadRunnable);
		}

		if (mHandler != null && mHandlerThread != null) {
			mHandler.sendEmptyMessage(DEINIT);
		}
	}
	
	public void setTransferringCompleted(){
		// Resets the count that notificationInfo subtracts from, so completed becomes 0 on the
		// next refresh.
		mTransferringTotal = 0;
	}

	/**
	 * Forwards task events to the status listener, and drops them when none is set. Progress is
	 * also cached for notifyProgressData, and a status change clears that cache, so a replay never
	 * shows progress from before the last status change.
	 */
	private TransferExTask.OnTaskListener mTaskListener = new TransferExTask.OnTaskListener() {
		@Override
		public void onProgressChanged(TypeCode typeCode, QCL_FileItem fileItem,
				String serverHost, int progress, float averageSpeed, long transferedFileLengthInBytes, long totalFileLengthBytes) {
			if (mOnStatusListenerList != null) {
				setProgressData(typeCode, fileItem, serverHost, progress, averageSpeed, transferedFileLengthInBytes, totalFileLengthBytes);
				mOnStatusListenerList.onItemProgressChanged(typeCode, fileItem,
						serverHost, progress, averageSpeed, transferedFileLengthInBytes, totalFileLengthBytes);
			}
		}

		@Override
		public void onTaskStatusChanged(TypeCode typeCode, QCL_FileItem item) {
			if (mOnStatusListenerList != null) {
				clearProgressData();
				mOnStatusListenerList.onItemStatusChanged(typeCode, item,
						item.getTransferStatus());
			}
		}

		@Override
		public void onTaskTransferRate(float averageSpeed) {
			if (mOnStatusListenerList != null) {
				mOnStatusListenerList.onTransferStatus(mType, mTotal,
						mCompleted, mFailed, mIncomplete, averageSpeed);
			}

		}
	};
	
	/**
	 * Snapshot of the last progress callback. serverName holds the serverHost argument.
	 */
	private final class ProgressData {
		TypeCode type;
		QCL_FileItem fileItem;
		String serverName;
		int progress;
		float transferRate;
		long transferredSize;
		long totalSize;
		
		public void setData(TypeCode type, QCL_FileItem fileItem, String serverName,
				int progress, float transferRate, long transferredSize, long totalSize) {
			this.type = type;
			this.fileItem = fileItem;
			this.serverName = serverName;
			this.progress = progress;
			this.transferRate = transferRate;
			this.transferredSize = transferredSize;
			this.totalSize = totalSize;
		}
	}
	
	private void setProgressData(TypeCode type, QCL_FileItem fileItem, String serverName,
			int progress, float transferRate, long transferredSize, long totalSize) {
		synchronized (mProgressDataLock) {
			if(mProgressData == null) {
				mProgressData = new ProgressData();
			}
			mProgressData.setData(type, fileItem, serverName, progress, transferRate, 
					transferredSize, totalSize);
		}
	}
	
	private void clearProgressData() {
		synchronized (mProgressDataLock) {
			mProgressData = null;
		}
	}
	
	/**
	 * Replays the cached progress to the status listener and returns its answer. Returns false
	 * when nothing is cached or no listener is set.
	 */
	public boolean notifyProgressData() {
		synchronized (mProgressDataLock) {
			if(mOnStatusListenerList != null && mProgressData != null) {
				return mOnStatusListenerList.onItemProgressChanged(mProgressData.type, mProgressData.fileItem,
						mProgressData.serverName, mProgressData.progress, mProgressData.transferRate,
						mProgressData.transferredSize, mProgressData.totalSize);
			}
		}
		
		return false;
	}
	
	public void setOnStatusListener(OnTransferStatusListener listener) {
		mOnStatusListenerList = listener;
	}
	
	public void setOnProcessListener(ItemProcessListenerInterface listener) {
		mItemProcessListener = listener;
	}

	public float getTransferRate() {
		// Same choice as getTransferProcessStatusInfo: the first active task with a positive
		// average speed, or 0.
		mTransferRate = 0;
		if(mActiveTaskMap.size() > 0){
			Iterator<Entry<Integer, TransferExTask>> entryIterator = mActiveTaskMap.entrySet().iterator();
			while(entryIterator.hasNext()) {
				TransferExTask task = entryIterator.next().getValue();
				if(task != null && task.getAverageSpeed() > 0) {
					mTransferRate = task.getAverageSpeed();
					break;
				}
			}
		}
		return mTransferRate;
	}
	
	private void resetTaskListener(){
		// Detaches this process's listener from every active task so cancelled tasks stop
		// reporting.
		if (mActiveTaskMap.size() > 0) {
			Set<Entry<Integer, TransferExTask>> entrySet = mActiveTaskMap
					.entrySet();
			Iterator<Entry<Integer, TransferExTask>> entryIterator = entrySet
					.iterator();
			while (entryIterator.hasNext()) {
				TransferExTask task = entryIterator.next().getValue();
				if(task != null) {
					task.setOnTaskListener(null);
				}
			}
		}
	}
	
	private void sendMessageEvent(int action, QCL_Server server) {
		// Builds a QCL_MessageEvent whose message carries the action in what and the server in
		// obj.
		QCL_MessageEvent event = new QCL_MessageEvent();
		event.message = new Message();
		event.message.what = action;
		event.message.obj = server;
	}
	
	private void showNotification() {
		// Refreshes counts, then shows one notification covering sync download, sync upload and
		// plain upload. A transferring notification is shown while any of the three has incomplete
		// items. Otherwise a completed one is shown, and all three types are marked complete in
		// TransferManager. Any exception is logged and ignored.
		try {
			notificationInfo();
			NotificationMgr notificationMgr = NotificationMgr.getInstance();
			TransferManager TransferManager = com.zendavel.qsync.transferstatus.TransferManager
					.getInstance();

			final int[] downloadingList = TransferManager
					.getTransferCountForNotification(TypeCode.TYPE_SYNC_DOWNLOAD);
			final int[] uploadingdList = TransferManager
					.getTransferCountForNotification(TypeCode.TYPE_SYNC_UPLOAD);
			final int[] normaluploadingdList  = TransferManager
					.getTransferCountForNotification(TypeCode.TYPE_UPLOAD);
			
			int downloadingClicktext = Integer.valueOf(TransferManager.getTransferIncompleteCount(TypeCode.TYPE_SYNC_DOWNLOAD));
			int uploadingClicktext = Integer.valueOf(TransferManager.getTransferIncompleteCount(TypeCode.TYPE_SYNC_UPLOAD));
			int normaluploadingClicktext = Integer.valueOf(TransferManager.getTransferIncompleteCount(TypeCode.TYPE_UPLOAD));
			if(downloadingClicktext > 0 || uploadingClicktext > 0 || normaluploadingClicktext > 0){
				notificationMgr.showNotificationTransferring(mContext, null,
						downloadingList[0], downloadingList[1], uploadingdList[0], uploadingdList[1],
						normaluploadingdList[0], normaluploadingdList[1]);
			}else {
				notificationMgr.showNotificationTransferCompleted(mContext, null,
						downloadingList[1], uploadingdList[1],normaluploadingdList[1]);
				TransferManager.setFileTransferComplete(TypeCode.TYPE_SYNC_DOWNLOAD);
				TransferManager.setFileTransferComplete(TypeCode.TYPE_SYNC_UPLOAD);
				TransferManager.setFileTransferComplete(TypeCode.TYPE_UPLOAD);
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}
	}

	private void notificationInfo() {
		// mIncomplete is the full list size, status-2 and status-6 items included. failed counts
		// statuses 3, 9 and 12, and waiting counts status 0.
		mIncomplete = mTransferProcessList != null ? mTransferProcessList
				.size() : 0;
		int failed = 0;
		int waiting = 0;
		for (int i = 0, size = mIncomplete; i < size; i++) {
			if (mTransferProcessList.get(i).getTransferStatus() == 2
					|| mTransferProcessList.get(i).getTransferStatus() == 6) {
				// completed and overwrite skipped items are not counted here
			} else if (mTransferProcessList.get(i).getTransferStatus() == 3
					|| mTransferProcessList.get(i).getTransferStatus() == 9
					|| mTransferProcessList.get(i).getTransferStatus() == 12) {
				++failed;
			} else if (mTransferProcessList.get(i).getTransferStatus() == 0) {
				++waiting;
			}
		}
		// Completed is mTransferringTotal minus mIncomplete, floored at 0. With 5 items added
		// since the list last emptied and 2 still listed, completed is 3.
		mCompleted =  (mTransferringTotal - mIncomplete) >= 0 ? (mTransferringTotal - mIncomplete) : 0;
		mFailed = failed;
		mWaiting = waiting;
		
		if (mOnStatusListenerList != null) {
			mOnStatusListenerList.onTransferStatus(mType, mTotal, mCompleted,
					mFailed, mIncomplete, getTransferRate());
		}
	}


	private synchronized void writeFileInfoIntoDB(QCL_Server server, QCL_FileItem fileItem,
			boolean isComplete, int networkPolicy, int overwritePolicy, TransferTaskParam.SyncType syncType) {
		// Upserts one row in the database chosen in onInit, only for folder-sync and
		// offline-browse items with a non-empty action that is not a delete. Download, upload and
		// auto-upload rows are updated when one exists (for auto-upload, any row), otherwise
		// inserted. The offline row is updated first and inserted through SyncProcessHelper only
		// when no row changed. complete_time is written only when isComplete.
		if (server != null) {
			if (syncType == TransferTaskParam.SyncType.FOLDER_SYNC
					|| syncType == TransferTaskParam.SyncType.OFFLINE_BROWSE) {
				// A folder-sync item with exactly this target path and an empty name is not
				// recorded.
				if (syncType == TransferTaskParam.SyncType.FOLDER_SYNC
						&& "/home/.Qsync/Mobile/".equals(fileItem.getTargetPath())
						&& !SyncUtils.isStringNotEmpty(fileItem.getName())) {
					return;
				}

				String actionTodo = fileItem.getActionTodo();
				if (SyncUtils.isStringNotEmpty(actionTodo) && mType != null) {
					if (actionTodo.equals(String.valueOf(ActionTodo.DELETE))
							|| actionTodo.equals(String.valueOf(ActionTodo.DELETE_AT_LOCAL))) {
						return;
					}
					
					ContentValues values = new ContentValues();
					switch (mDatabaseType) {
					case TransferTaskDatabaseManager.DATABASE_TYPE_DOWNLOAD:
						values.put("server_id", server.getUniqueID());
						values.put("server_name", server.getName());
						values.put("server_host", server.getHost());
						values.put("server_local_ip", server.getLocalIPstring());
						values.put("server_mycloudnas_name", server.getMycloudnas());
						values.put("server_ddns", server.getDDNS());								
						values.put("server_external_ip", server.getExternalIP());
						values.put("server_port", server.getPort());
						values.put("ssl_login", server.getSSL());
						values.put("user_name", server.getUsername());
						values.put("password", server.getPassword());

						values.put("file_size", fileItem.getSize());
						values.put("source_file_name", fileItem.getName());
						values.put("destination_file_name", fileItem.getName());
						values.put("from_path", fileItem.getTargetPath());
						values.put("to_path", fileItem.getDownloadDestPath());
						
						values.put("task_status", Integer.toString(fileItem.getTransferStatus()));
						values.put("task_action", TASK_ACTION_DOWNLOAD);
						values.put("content_type", fileItem.getType());
						values.put("insert_time", fileItem.getInsertTime());
						values.put("modify_time", fileItem.getTime());

						// Network Policy 
						values.put("network_policy", Integer.valueOf(networkPolicy).toString());

						// Overwrite Policy
						values.put("overwrite_policy", Integer.valueOf(overwritePolicy).toString());
						values.put("link_id", fileItem.getLinkID());

						if (isComplete) values.put("complete_time", fileItem.getCompleteTime());

						QCL_DownloadDatabaseManager qcl_DownloadDatabaseManager = new QCL_DownloadDatabaseManager(mContext);
						boolean isExist = qcl_DownloadDatabaseManager.getCount(server.getUniqueID(), fileItem.getName()) > 0 ? true : false;
						if (!isExist) {
							qcl_DownloadDatabaseManager.insert(values);
						}
						else {
							qcl_DownloadDatabaseManager.update(values, server.getUniqueID(), fileItem.getName(), isComplete);
						}
						break;
					case TransferTaskDatabaseManager.DATABASE_TYPE_UPLOAD:
						values.put("server_id", server.getUniqueID());
						values.put("server_name", server.getName());
						values.put("server_host", server.getHost());
						values.put("server_local_ip", server.getLocalIPstring());
						values.put("server_mycloudnas_name", server.getMycloudnas());
						values.put("server_ddns", server.getDDNS());	
						values.put("server_external_ip", server.getExternalIP());
						values.put("server_port", server.getPort());

						values.put("ssl_login", server.getSSL());

						values.put("file_size", fileItem.getSize());
						values.put("source_file_name", fileItem.getName());
						values.put("destination_file_name", fileItem.getName());

						// local path
						values.put("from_path", fileItem.getPath());
						// destination path
						values.put("to_path", fileItem.getTargetPath());
						
						values.put("task_status", Integer.toString(fileItem.getTransferStatus()));
						values.put("task_action", TASK_ACTION_UPLOAD);
						values.put("content_type", fileItem.getType());
						values.put("insert_time", fileItem.getInsertTime());
						values.put("modify_time", fileItem.getTime());

						// Network Policy 
						values.put("network_policy", Integer.valueOf(networkPolicy).toString());

						// Overwrite Policy
						values.put("overwrite_policy", Integer.valueOf(overwritePolicy).toString());
						values.put("link_id", fileItem.getLinkID());

						if (isComplete) values.put("complete_time", fileItem.getCompleteTime());
						QCL_UploadDatabaseManager qcl_UploadDatabaseManager = new QCL_UploadDatabaseManager(mContext);
						boolean isExist2 = qcl_UploadDatabaseManager.getCount(server.getUniqueID(), fileItem.getName()) > 0 ? true: false;
						if (!isExist2)
							qcl_UploadDatabaseManager.insert(values);
						else
							qcl_UploadDatabaseManager.update(values, server.getUniqueID(), fileItem.getName(), isComplete);
						
						break;
					case TransferTaskDatabaseManager.DATABASE_TYPE_AUTO_UPLOAD:
						values.put("server_id", server.getUniqueID());
						values.put("server_name", server.getName());
						values.put("server_use_ssl", server.getSSL());
						values.put("server_host", server.getHost());
						values.put("server_local_ip", server.getLocalIPstring());
						values.put("server_mycloudnas_name", server.getMycloudnas());
						values.put("server_ddns", server.getDDNS());	
						values.put("server_external_ip", server.getExternalIP());
						values.put("server_port", server.getPort());

						values.put("user_name", server.getUsername());
						values.put("password", server.getPassword());

						values.put("local_file_size", fileItem.getSize());
						values.put("upload_file_name",fileItem.getName());
						values.put("upload_file_path",fileItem.getPath());
						values.put("upload_dest_folder",fileItem.getTargetPath());
						
						values.put("upload_task_status",Integer.toString(fileItem.getTransferStatus()));
						
						values.put("upload_task_network_policy",Integer.valueOf(networkPolicy).toString());
						values.put("upload_task_overwrite_policy",Integer.valueOf(overwritePolicy).toString());

						QCL_AutoUploadDatabaseManager qcl_AutoUploadDatabaseManager = new QCL_AutoUploadDatabaseManager(mContext);
						boolean isExist3 = qcl_AutoUploadDatabaseManager.getCount() > 0 ? true: false;
						
						if (!isExist3)
							qcl_AutoUploadDatabaseManager.insert(values);
						else
							qcl_AutoUploadDatabaseManager.update(values, isComplete);
						break;
					case TransferTaskDatabaseManager.DATABASE_TYPE_OFFLINE_FILE_INFO:
						values.put("device_wiped", server.isDeviceWiped() ? "1" : "0");

						// a null file name is stored as an empty one
						if(fileItem.getName() == null){
							fileItem.setName("");
						}
						
						values.put("file_name", fileItem.getName());

						// Empty paths are left out of the values, so an update keeps the stored
						// paths.
						if (!fileItem.getTargetPath().equals("")) {
							values.put("from_path", fileItem.getTargetPath());
						}
						
						if (!fileItem.getDownloadDestPath().equals("")) {
							values.put("to_path", fileItem.getDownloadDestPath());
						}

						values.put("task_status", Integer.toString(fileItem.getTransferStatus()));
						values.put("task_action", mType == TypeCode.TYPE_SYNC_DOWNLOAD ? TASK_ACTION_DOWNLOAD : TASK_ACTION_UPLOAD);
						values.put("task_todo", actionTodo);
						values.put("content_type", fileItem.getType());
						values.put("insert_time", fileItem.getInsertTime());

						values.put("network_policy", String.valueOf(networkPolicy));
						values.put("overwrite_policy", String.valueOf(overwritePolicy));
						values.put("link_id", fileItem.getLinkID());
						// old_path is written only for renames and comes from the item's original
						// path.
						if (fileItem.getActionTodo().equals(String.valueOf(ActionTodo.RENAME))){
							values.put("old_path", fileItem.getOriginalPath());
						}

						if (isComplete) values.put("complete_time", fileItem.getCompleteTime());
				
						QCL_OfflineFileInfoDatabaseManager qcl_OfflineFileInfoDatabaseManager = new QCL_OfflineFileInfoDatabaseManager(mContext);
						int modifyCount = qcl_OfflineFileInfoDatabaseManager.update(values, server.getNASUid(), server.getNasUserId(),
								fileItem.getTargetPath(), fileItem.getName(), isComplete);
						
						if (modifyCount <= 0) {
							SyncProcessHelper.getInstance(mContext).insertFileItemIntoDb(mContext,
											server, fileItem, syncType, mType);
						}
						
						break;
					default:
						break;
					}
				}
			} else {
				DebugLog.log("Sync type is not available, value:" + syncType);
			}

		} else {
			DebugLog.logE("Server is null");
		}
	}
	
	private synchronized void deleteByServerIdFromDB(QCL_Server server) {
		// Deletes every row for the server in this database type and closes each manager after
		// use. The offline type also clears synced-view and qsync log rows by NAS uid and user id.
		// The qsync transfer table is cleared for that NAS user whatever the type.
		switch (mDatabaseType) {
		case TransferTaskDatabaseManager.DATABASE_TYPE_DOWNLOAD:
			QCL_DownloadDatabaseManager qcl_DownloadDatabaseManager = new QCL_DownloadDatabaseManager(mContext);
			qcl_DownloadDatabaseManager.delete(server.getUniqueID());
			qcl_DownloadDatabaseManager.close();
			break;
		case TransferTaskDatabaseManager.DATABASE_TYPE_UPLOAD:
			QCL_UploadDatabaseManager qcl_UploadDatabaseManager = new QCL_UploadDatabaseManager(mContext);
			qcl_UploadDatabaseManager.delete(server.getUniqueID());
			qcl_UploadDatabaseManager.close();
			break;
		case TransferTaskDatabaseManager.DATABASE_TYPE_AUTO_UPLOAD:
			QCL_AutoUploadDatabaseManager qcl_AutoUploadDatabaseManager = new QCL_AutoUploadDatabaseManager(mContext);
			qcl_AutoUploadDatabaseManager.delete(server.getUniqueID());
			qcl_AutoUploadDatabaseManager.close();
			break;
		case TransferTaskDatabaseManager.DATABASE_TYPE_OFFLINE_FILE_INFO:
			QCL_OfflineFileInfoDatabaseManager qcl_OfflineFileInfoDatabaseManager = new QCL_OfflineFileInfoDatabaseManager(mContext);
			qcl_OfflineFileInfoDatabaseManager.delete(server.getNASUid(), server.getNasUserId());
			qcl_OfflineFileInfoDatabaseManager.close();
			
			QCL_SyncedViewDatabaseManager qcl_syncedViewDatabaseManager = new QCL_SyncedViewDatabaseManager(mContext);
			qcl_syncedViewDatabaseManager.delete(server.getNASUid(), server.getNasUserId());
			qcl_syncedViewDatabaseManager.close();
			
			QCL_QsyncLogDatabaseManager qcl_QsyncLogDatabaseManager = new QCL_QsyncLogDatabaseManager(mContext);
			qcl_QsyncLogDatabaseManager.delete(server.getNASUid(), server.getNasUserId());
			qcl_QsyncLogDatabaseManager.close();
			break;
		default:
			break;
		}
		
		// delete all task related to this server.
		QCL_QsyncTransferDatabaseManager qcl_QsyncTransferDatabaseManager = new QCL_QsyncTransferDatabaseManager(mContext);
		qcl_QsyncTransferDatabaseManager.delete(server.getNASUid(), server.getNasUserId());
		qcl_QsyncTransferDatabaseManager.close();
	}

	/**
	 * Delete data By user ID from the database.
	 *
	 * @param server the user server
	 */
	private synchronized void deleteByUserIdFromDB(QCL_Server server) {
		switch (mDatabaseType) {
		case TransferTaskDatabaseManager.DATABASE_TYPE_OFFLINE_FILE_INFO:
			QCL_OfflineFileInfoDatabaseManager qcl_OfflineFileInfoDatabaseManager = new QCL_OfflineFileInfoDatabaseManager(mContext);
			qcl_OfflineFileInfoDatabaseManager.delete(server.getNASUid(), server.getNasUserId());
			qcl_OfflineFileInfoDatabaseManager.close();
			
			QCL_SyncedViewDatabaseManager qcl_syncedViewDatabaseManager = new QCL_SyncedViewDatabaseManager(mContext);
			qcl_syncedViewDatabaseManager.delete(server.getNASUid(), server.getNasUserId());
			qcl_syncedViewDatabaseManager.close();
			
			QCL_QsyncLogDatabaseManager qcl_QsyncLogDatabaseManager = new QCL_QsyncLogDatabaseManager(mContext);
			qcl_QsyncLogDatabaseManager.delete(server.getNASUid(), server.getNasUserId());
			qcl_QsyncLogDatabaseManager.close();

			// delete all task related to this user.
			QCL_QsyncTransferDatabaseManager qcl_QsyncTransferDatabaseManager = new QCL_QsyncTransferDatabaseManager(mContext);
			qcl_QsyncTransferDatabaseManager.delete(server.getNASUid(), server.getNasUserId());
			qcl_QsyncTransferDatabaseManager.close();
			break;
		default:
			break;
		}
	}
	
	protected synchronized void deleteFileInfoFromDB(QCL_Server server, QCL_FileItem fileItem) {
		// Deletes one item's row. The upload table is matched by the item's server id rather than
		// the server argument, and the offline table goes through SyncProcessHelper.
		switch (mDatabaseType) {
		case TransferTaskDatabaseManager.DATABASE_TYPE_DOWNLOAD:
			QCL_DownloadDatabaseManager qcl_DownloadDatabaseManager = new QCL_DownloadDatabaseManager(mContext);
			qcl_DownloadDatabaseManager.delete(server.getUniqueID(),
					fileItem.getTargetPath(), fileItem.getName());
			qcl_DownloadDatabaseManager.close();
			break;
		case TransferTaskDatabaseManager.DATABASE_TYPE_UPLOAD:
			QCL_UploadDatabaseManager qcl_UploadDatabaseManager = new QCL_UploadDatabaseManager(mContext);
			qcl_UploadDatabaseManager.delete(fileItem.getServerUniqueId(),
					fileItem.getTargetPath(), fileItem.getName());
			qcl_UploadDatabaseManager.close();
			break;
		case TransferTaskDatabaseManager.DATABASE_TYPE_AUTO_UPLOAD:
			QCL_AutoUploadDatabaseManager qcl_AutoUploadDatabaseManager = new QCL_AutoUploadDatabaseManager(mContext);
			qcl_AutoUploadDatabaseManager.delete(server.getUniqueID(), 
					fileItem.getName(), fileItem.getPath(), fileItem.getTargetPath());
			qcl_AutoUploadDatabaseManager.close();
			break;
		case TransferTaskDatabaseManager.DATABASE_TYPE_OFFLINE_FILE_INFO:
			SyncProcessHelper.getInstance(mContext).deleteOfflineFileItemFromDB(server, fileItem);
			break;
		default:
			break;
		}
	}
	
	private synchronized void deleteAllFileInfoFromDB() {
		// Clears the whole table of this type; for the offline type only the offline file info
		// table is cleared.
		switch (mDatabaseType) {
		case TransferTaskDatabaseManager.DATABASE_TYPE_DOWNLOAD:
			QCL_DownloadDatabaseManager qcl_DownloadDatabaseManager = new QCL_DownloadDatabaseManager(mContext);
			qcl_DownloadDatabaseManager.deleteAll();
			qcl_DownloadDatabaseManager.close();
			break;
		case TransferTaskDatabaseManager.DATABASE_TYPE_UPLOAD:
			QCL_UploadDatabaseManager qcl_UploadDatabaseManager = new QCL_UploadDatabaseManager(mContext);
			qcl_UploadDatabaseManager.deleteAll();
			qcl_UploadDatabaseManager.close();
			break;
		case TransferTaskDatabaseManager.DATABASE_TYPE_AUTO_UPLOAD:
			QCL_AutoUploadDatabaseManager qcl_AutoUploadDatabaseManager = new QCL_AutoUploadDatabaseManager(mContext);
			qcl_AutoUploadDatabaseManager.deleteAll();
			qcl_AutoUploadDatabaseManager.close();
			break;
		case TransferTaskDatabaseManager.DATABASE_TYPE_OFFLINE_FILE_INFO:
			QCL_OfflineFileInfoDatabaseManager qcl_OfflineFileInfoDatabaseManager = new QCL_OfflineFileInfoDatabaseManager(mContext);
			qcl_OfflineFileInfoDatabaseManager.deleteAll();
			qcl_OfflineFileInfoDatabaseManager.close();
			break;
		default:
			break;
		}
	}

	public void update(Observable observable, Object data) {
		// Handles a finished task (the observable) and its TaskResult. The item leaves the list
		// and both active maps, gets new insert and complete times, and mTotal is read again from
		// the database. An item no longer listed is only cleaned from mActiveTaskMap. The finally
		// block handles the end of a sync and always wakes the manage thread so the next item can
		// start.
		Object syncType = TransferTaskParam.SyncType.NOT_SYNC;
		SyncFileManager syncFileManager = SyncFileManager.getInstance(mContext);
		final TransferExTask task = (TransferExTask)observable;
		final TaskResult taskResult = (TaskResult) data;
		try {
			if(task != null && taskResult != null){
				syncType = task.getSyncType();
					
				int index = SystemConfig.findFileItemInList(mTransferProcessList, taskResult.getFileItem());
				
				boolean doErrorHandling = false;
				if (index >= 0 && index < mTransferProcessList.size()) {
					QCL_FileItem fileItem = mTransferProcessList.remove(index);
					if(fileItem != null) {
						DebugLog.log("item.getName(): " + fileItem.getName());
						mActiveFutureTaskMap.remove(task);

						final int nasFileHashCode = SystemConfig.getNasFileHashCode(fileItem);
						TransferExTask dumpTransferTaskResult = mActiveTaskMap.remove(nasFileHashCode);
						if(dumpTransferTaskResult != null){
							dumpTransferTaskResult.setOnTaskListener(null);
						}
						
						fileItem.setInsertTime(QCL_HelperUtil.getUTCDateTimeNow());
						fileItem.setCompleteTime(QCL_HelperUtil.getUTCDateTimeNow());
						TransferManager transferManager = TransferManager.getInstance();
						mTotal = transferManager.getDBTransferStatusListCount(fileItem.getServerUniqueId(), getType());
						DebugLog.log("TransferProcess total:" + mTotal + ", typeCode:" + getType());
						
						// When the list is empty after an action other than UPLOAD, DOWNLOAD or
						// UPLOAD_CONFIG and auto sync is on, the file list refreshes 3 s later.
						// removeCallbacks first keeps rapid finishes to a single refresh.
						if (mTransferProcessList.size() == 0){
							ActionTodo actionType = dumpTransferTaskResult.getActionTodo();
							if(actionType != null && actionType != ActionTodo.UPLOAD_CONFIG
									&& actionType != ActionTodo.UPLOAD 
									&& actionType != ActionTodo.DOWNLOAD){
								if (syncFileManager.isEnableAutoSync()){
									mHandler.removeCallbacks(mListRefresh);
									mHandler.postDelayed(mListRefresh,3000);
								}
							}
						}
						
					}else {
						DebugLog.log("mTransferProcessList.get(index) is null! index: " + index + ", typeCode:" + getType());
						doErrorHandling = true;
					}
				} else {
					DebugLog.log("mTransferProcessList.get(index) out of bound! index: " + index + ", typeCode:" + getType());
					doErrorHandling = true;
				}
				
				if(doErrorHandling) {
					QCL_FileItem fileItem = taskResult.getFileItem();
					if(fileItem != null) {
						final int nasFileHashCode = SystemConfig.getNasFileHashCode(fileItem);
						TransferExTask dumpTransferTaskResult = mActiveTaskMap.remove(nasFileHashCode);
						if(dumpTransferTaskResult != null){
							dumpTransferTaskResult.setOnTaskListener(null);
						}
						
						fileItem.setInsertTime(QCL_HelperUtil.getUTCDateTimeNow());
						fileItem.setCompleteTime(QCL_HelperUtil.getUTCDateTimeNow());
					}
				}
				
				showNotification();

				// Change detection runs 6 s later, or 1 s later when a manual change check is
				// pending, with a second run at 8 s in that case. removeCallbacks drops every
				// pending run first, so rapid finishes collapse into one schedule.
				int milliseconds = 6000;
				if(syncFileManager.isNeedCheckFileChangeByManual()) {
					milliseconds = 1000;
				}
				// modify detect file based on file list
				DebugLog.log("DetectFileChange, will update DetectFileChange after " + milliseconds + " ms.");
				mHandler.removeCallbacks(mUpdateDetectFileChange);
				mHandler.postDelayed(mUpdateDetectFileChange, milliseconds);
				
				if(syncFileManager.isNeedCheckFileChangeByManual()){						
					// modify detect file once again based on result from sdcard file list
					DebugLog.log("DetectFileChange, update file list again from external sd");
					mHandler.postDelayed(mUpdateDetectFileChange, 8000);
				}
			} else {
				DebugLog.log("taskFuture.get() is null!");
			}
		} catch (Exception e) {
			DebugLog.log(e);
		} finally {
			// Sync status change
			if (mTransferProcessList.size() == 0 && (syncType == TransferTaskParam.SyncType.FOLDER_SYNC || syncType == TransferTaskParam.SyncType.OFFLINE_BROWSE)) {
				if (mAllTaskStatus == AllTaskStatus.ALL_START) {
					FolderSyncManager folderSyncManager = FolderSyncManager.getInstance(mContext);
					folderSyncManager.processQsyncLog(null);
				}
				else {
					DebugLog.log("Current AllTaskStatus is:" + mAllTaskStatus.ordinal());
				}
				
				SharedPreferences sp = mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
				final boolean isFolderSyncEnable = sp.getBoolean("folder_sync_is_enabled", false);
				final boolean isSyncScanInitOK = sp.getBoolean("folder_sync_init_scan_ok", false);
				if(!isFolderSyncEnable || (isFolderSyncEnable && isSyncScanInitOK)){
					QCL_QsyncTransferDatabaseManager qcl_QsyncTransferDatabaseManager = new QCL_QsyncTransferDatabaseManager(mContext);
					int count = qcl_QsyncTransferDatabaseManager.getTransferStatusIncompleteCountOnlyForSyncType(
							String.format("'%s','%s'",
							TypeCode.TYPE_SYNC_DOWNLOAD.ordinal(), TypeCode.TYPE_SYNC_UPLOAD.ordinal()),
							FileListDefineValue.getDoneStatus());

					NotificationMgr.getInstance().closeTransferNotification(mContext, 5664769, false);
					if(count == 0) {						
						NotificationMgr.getInstance().showTransferNotification(mContext,
								5664770, null,
								mContext.getString(R.string.str_synchronization_completed),
								R.drawable.ic_cab_done_mtrl_alpha, true);
						
						SyncFileManager.getInstance(mContext).clearAllPreDownloadItem();
						
						// With a manual change check pending, a DELETE_AT_LOCAL task with result
						// code 1 rebuilds the compare file first. After a 1 s pause on this
						// thread, the manual check runs.
						if(SyncFileManager.getInstance(mContext).isNeedCheckFileChangeByManual()){
								 if(task.getActionTodo() == TransferStatusDefineValue.ActionTodo.DELETE_AT_LOCAL
								 	&& taskResult.getResultCode() == 1) {
									final String syncFolderPath = sp.getString("folder_sync_folder_path", "");
									DetectFileChange.getInstance(mContext).createCompareFile(syncFolderPath,
											"/.sync", "");
								}
								
								 try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								DebugLog.log("SyncFileManager, checkFileChangeByManual");	
								SyncFileManager.getInstance(mContext).checkFileChangeByManual();
						}
					}
				}
			}
	
			notifyTaskManagerThread();
		}
	}

	/**
	 * Rebuilds the /.sync compare file for the sync folder when folder sync is enabled, and
	 * deletes it otherwise.
	 */
	private Runnable mUpdateDetectFileChange = new Runnable(){
		@Override
		public void run(){
			SharedPreferences sp = mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
			boolean isEnable = sp.getBoolean("folder_sync_is_enabled", false);
			DetectFileChange detectFileChange = DetectFileChange.getInstance(mContext);
			
			
			// retrieve sync folder path from sharedPreference
			if(isEnable){
				String parentPath = sp.getString("folder_sync_folder_path", "");
				detectFileChange.createCompareFile(parentPath, "/.sync", "");
			}else{
				DetectFileChange.getInstance(mContext).deleteCompareFile("/.sync", "");
			}
		}
	};
	
	/**
	 * Asks the registered file list, if there is one, to refresh.
	 */
	private Runnable mListRefresh = new Runnable() {
		@Override
		public void run() {
			SyncFileManager syncFileManager = SyncFileManager.getInstance(mContext);
			IOnListItemListener onListItemListener = syncFileManager.getOnNasFileListItemListener();
			if(onListItemListener != null) {
				onListItemListener.onListRefresh(true);
			}
		}
	};

	/**
	 * Pauses every incomplete record of this type. It cancels the start and stop threads, halts
	 * qsync log processing for sync types, clears mTransferProcessList and writes the pause status
	 * for all record ids in one call. It then pauses each record through pauseItem against its own
	 * copy list and tells the listener. interrupt sets mCancel, which ends the per-item loop and
	 * skips the final refresh.
	 */
	private class PauseAllTasksThread extends Thread {
		private OnTransferStatusListener mOnStatusListenerList;
		private TypeCode mType;
		private int showStatus;
		private Context mContext = null;
		private boolean mCancel = false;

		public void setParam(Context context, int showStatus, TypeCode type,
				OnTransferStatusListener listener) {
			this.mContext = context;
			this.showStatus = showStatus;
			this.mType = type;
			this.mOnStatusListenerList = listener;
		}

		@Override
		public void run() {
			super.run();
			mAllTaskStatus = AllTaskStatus.ALL_PAUSE;
			try {
				DebugLog.log("actionPauseAllTasks()");
				if (mStartAllIncompleteTasksThread != null) {
					mStartAllIncompleteTasksThread.interrupt();
				}
				if (mStopAllTasksThread != null) {
					mStopAllTasksThread.interrupt();
				}
				if (mType == TypeCode.TYPE_SYNC_DOWNLOAD || mType == TypeCode.TYPE_SYNC_UPLOAD) {
					FolderSyncManager.getInstance(mContext).stopProcessQsyncLog();
				}

				SyncFileManager syncFileManager = SyncFileManager.getInstance(mContext);
				QBW_ServerController serverController = new QBW_ServerController(mContext);
				QCL_Server syncFolderServer = SyncFileManager.getInstance(mContext).getLoginServer();
				QCL_Server folderSyncServer = serverController.getMonitorServer(
						syncFileManager.getFolderSyncServerUniqueId(),
						TransferTaskParam.SyncType.FOLDER_SYNC.ordinal());

				TransferManager transferManager = TransferManager.getInstance();
				ArrayList<QCL_FileItem> transferList = transferManager.getDBTransferStatusInCompletedList(
						syncFolderServer, mType);
				if (syncFolderServer != null && folderSyncServer != null
						&& !syncFolderServer.getUniqueID().equals(folderSyncServer.getUniqueID())) {
					ArrayList<QCL_FileItem> folderSyncTransferList = transferManager
							.getDBTransferStatusInCompletedList(folderSyncServer, mType);
					if (transferList == null) {
						transferList = new ArrayList<QCL_FileItem>();
					}
					if (folderSyncTransferList != null) {
						transferList.addAll(folderSyncTransferList);
					}
				}

				CopyOnWriteArrayList<QCL_FileItem> pauseList = new CopyOnWriteArrayList<QCL_FileItem>();
				if (transferList != null) {
					pauseList.addAll(transferList);
					transferList.clear();
				}
				mTransferProcessList.clear();

				ArrayList<Integer> itemIdList = new ArrayList<Integer>();
				for (QCL_FileItem fileItem : pauseList) {
					if (fileItem.getListType() != 0) {
						continue;
					}
					itemIdList.add(Integer.valueOf(fileItem.getItemId()));
				}
				// A showStatus of -1 becomes 5, the same as in pauseItem. Header rows are left out
				// of the id list.
				transferManager.updateNotCompleteTransferStatusToDbByIdList(showStatus == -1 ? 5 : showStatus,
						itemIdList, false);

				int index = 0;
				for (QCL_FileItem fileItem : pauseList) {
					if (mCancel) {
						break;
					}
					if (fileItem != null && fileItem.getListType() == 0) {
						TransferTaskParam.SyncType oldSyncType = TransferTaskParam.SyncType
								.values()[Integer.valueOf(fileItem.getDid())];
						pauseItem(fileItem, showStatus, pauseList, false);
						DebugLog.log(String.format("170509 - PauseItem, index:%d", Integer.valueOf(index)));
						if (mOnStatusListenerList != null) {
							mOnStatusListenerList.onItemStatusChanged(mType, fileItem, fileItem.getTransferStatus());
						}
						index++;
					}
				}

				if (mCancel) {
					return;
				}
				notificationInfo();
				showNotification();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void interrupt() {
			super.interrupt();
			mCancel = true;
		}

		@Override
		public synchronized void start() {
			super.start();
			mCancel = false;
		}
	}

	/**
	 * Stops every incomplete record of this type and brackets the work with the callback's
	 * onPrepare and onComplete. It cancels the start and pause threads, halts qsync log processing
	 * for sync types and clears mTransferProcessList. Unless cancelled, it clears both active maps
	 * and refreshes counts at the end. onComplete runs and the preparing flag is reset in every
	 * case.
	 */
	private class StopAllTasksThread extends Thread {
		private TypeCode mType;
		private Context mContext = null;
		private OnTransferStatusListener mOnStatusListenerList = null;
		private ITransferCenterUICallback callback = null;
		private boolean mCancel = false;

		public void setParam(Context context, TypeCode type,
				OnTransferStatusListener listener, ITransferCenterUICallback callback) {
			this.mContext = context;
			this.mType = type;
			this.mOnStatusListenerList = listener;
			this.callback = callback;
		}

		@Override
		public void run() {
			super.run();
			TransferManager transferManager = TransferManager.getInstance();
			mIsOnTasksPreparing = true;
			if (callback != null) {
				callback.onPrepare(mType);
			}
			mAllTaskStatus = AllTaskStatus.ALL_STOP;
			try {
				if (mStartAllIncompleteTasksThread != null) {
					mStartAllIncompleteTasksThread.interrupt();
				}
				if (mPauseAllTasksThread != null) {
					mPauseAllTasksThread.interrupt();
				}
				if (mType == TypeCode.TYPE_SYNC_DOWNLOAD || mType == TypeCode.TYPE_SYNC_UPLOAD) {
					FolderSyncManager.getInstance(mContext).stopProcessQsyncLog();
				}

				SyncFileManager syncFileManager = SyncFileManager.getInstance(mContext);
				QBW_ServerController serverController = new QBW_ServerController(mContext);
				QCL_Server syncFolderServer = syncFileManager.getLoginServer();
				QCL_Server folderSyncServer = serverController.getMonitorServer(
						syncFileManager.getFolderSyncServerUniqueId(),
						TransferTaskParam.SyncType.FOLDER_SYNC.ordinal());
				ArrayList<QCL_FileItem> transferList = transferManager.getDBTransferStatusInCompletedList(
						syncFolderServer, mType);
				if (syncFolderServer != null && folderSyncServer != null
						&& !syncFolderServer.getUniqueID().equals(folderSyncServer.getUniqueID())) {
					ArrayList<QCL_FileItem> folderSyncTransferList = transferManager
							.getDBTransferStatusInCompletedList(folderSyncServer, mType);
					if (folderSyncTransferList != null) {
						if (transferList == null) {
							transferList = new ArrayList<QCL_FileItem>();
						}
						transferList.addAll(folderSyncTransferList);
					}
				}
				if (transferList == null) {
					transferList = new ArrayList<QCL_FileItem>();
				}

				CopyOnWriteArrayList<QCL_FileItem> stopList = new CopyOnWriteArrayList<QCL_FileItem>();
				if (transferList != null) {
					stopList.addAll(transferList);
					transferList.clear();
				}
				mTransferProcessList.clear();

				if (stopList.size() > 0) {
					ArrayList<Integer> itemIdList = new ArrayList<Integer>();
					for (QCL_FileItem fileItem : stopList) {
						if (fileItem.getListType() != 0) {
							continue;
						}
						itemIdList.add(Integer.valueOf(fileItem.getItemId()));
					}
					// The bulk write marks all records stopped in one call. The loop below then
					// handles tasks and listeners one at a time, without database updates.
					transferManager.updateNotProcessingTransferStatusToDbByIdList(5, itemIdList, true);
					itemIdList.clear();

					int index = 0;
					for (QCL_FileItem fileItem : stopList) {
						if (mCancel) {
							break;
						}
						if (fileItem != null && fileItem.getListType() == 0) {
							TransferTaskParam.SyncType oldSyncType = TransferTaskParam.SyncType
									.values()[Integer.valueOf(fileItem.getDid())];
							fileItem.setTransferStatus(5);
							// stopItemInternal removes the record from stopList, while the
							// copy-on-write loop continues over its snapshot.
							stopItemInternal(fileItem, stopList, false);
							DebugLog.log(String.format("170509 - StopItem, index:%d", Integer.valueOf(index)));
							if (mOnStatusListenerList != null) {
								mOnStatusListenerList.onItemStatusChanged(mType, fileItem,
										fileItem.getTransferStatus());
							}
							index++;
						}
					}
					stopList.clear();
				}

				if (mCancel) {
					return;
				}
				mActiveTaskMap.clear();
				mActiveFutureTaskMap.clear();
				notificationInfo();
				showNotification();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				mIsOnTasksPreparing = false;
				if (callback != null) {
					callback.onComplete(mType);
				}
			}
		}

		@Override
		public void interrupt() {
			super.interrupt();
			mCancel = true;
		}

		@Override
		public synchronized void start() {
			super.start();
			mCancel = false;
		}
	}

	/**
	 * Requeues every incomplete record of this type between onPrepare and onComplete. It cancels
	 * the stop and pause threads, resumes qsync log processing for sync types, and merges the
	 * records of the login and folder-sync servers. Non-sync types requeue as NOT_SYNC without a
	 * row write. Sync types requeue only offline-browse and folder-sync records, with a row write.
	 */
	private class StartAllIncompleteTasksThread extends Thread {
		private OnTransferStatusListener mOnStatusListenerList;
		private TypeCode mType;
		private Context mContext = null;
		private boolean isForce3G = false;
		private boolean mCancel = false;

		public void setParam(Context context, boolean isForce3G, TypeCode type,
				OnTransferStatusListener listener) {
			this.mContext = context;
			this.isForce3G = isForce3G;
			this.mType = type;
			this.mOnStatusListenerList = listener;
		}

		@Override
		public void run() {
			super.run();
			TransferManager transferManager = TransferManager.getInstance();
			ITransferCenterUICallback transferCenterUICallback = transferManager.getTransferCenterUICallback();
			mIsOnTasksPreparing = true;
			if (transferCenterUICallback != null) {
				transferCenterUICallback.onPrepare(mType);
			}
			mAllTaskStatus = AllTaskStatus.ALL_START;
			try {
				if (mStopAllTasksThread != null) {
					mStopAllTasksThread.interrupt();
				}
				if (mPauseAllTasksThread != null) {
					mPauseAllTasksThread.interrupt();
				}
				if (mType == TypeCode.TYPE_SYNC_DOWNLOAD || mType == TypeCode.TYPE_SYNC_UPLOAD) {
					FolderSyncManager.getInstance(mContext).processQsyncLog(null);
				}

				QBW_ServerController serverController = new QBW_ServerController(mContext);
				SyncFileManager syncFileManager = SyncFileManager.getInstance(mContext);
				QCL_Server syncFolderServer = syncFileManager.getLoginServer();
				QCL_Server folderSyncServer = serverController.getMonitorServer(
						syncFileManager.getFolderSyncServerUniqueId(),
						TransferTaskParam.SyncType.FOLDER_SYNC.ordinal());
				ArrayList<QCL_FileItem> transferList = transferManager.getDBTransferStatusInCompletedList(
						syncFolderServer, mType);
				if (syncFolderServer != null && folderSyncServer != null
						&& !syncFolderServer.getUniqueID().equals(folderSyncServer.getUniqueID())) {
					ArrayList<QCL_FileItem> folderSyncTransferList = transferManager
							.getDBTransferStatusInCompletedList(folderSyncServer, mType);
					if (transferList == null) {
						transferList = new ArrayList<QCL_FileItem>();
					}
					if (folderSyncTransferList != null) {
						transferList.addAll(folderSyncTransferList);
					}
				}

				if (transferList != null) {
					// waiting status shown for each transfer type
					int waitingStatus;
					// Waiting status written in bulk: 4 for sync download, 1 for sync and plain
					// upload, 0 otherwise. The loop below sets the same value on each item that is
					// not processing.
					switch (mType) {
					case TYPE_SYNC_DOWNLOAD:
						waitingStatus = 4;
						break;
					case TYPE_SYNC_UPLOAD:
					case TYPE_UPLOAD:
						waitingStatus = 1;
						break;
					default:
						waitingStatus = 0;
						break;
					}

					ArrayList<Integer> itemIdList = new ArrayList<Integer>();
					for (int i = 0; i < transferList.size(); i++) {
						QCL_FileItem fileItem = transferList.get(i);
						if (fileItem.getListType() == 0) {
							// Records that already have a task are set to null, so neither the
							// bulk update nor the loop touches them.
							if (hasTask(fileItem)) {
								transferList.set(i, null);
							} else {
								itemIdList.add(Integer.valueOf(fileItem.getItemId()));
							}
						}
					}
					transferManager.updateNotProcessingTransferStatusToDbByIdList(waitingStatus, itemIdList, false);
					itemIdList.clear();

					int index = 0;
					for (QCL_FileItem fileItem : transferList) {
						if (mCancel) {
							DebugLog.log("170509 - stop start task Thread, at i:" + index);
							break;
						}
						if (fileItem == null || fileItem.getListType() != 0) {
							continue;
						}

						ActionTodo actionTodo = ActionTodo.valueOf(fileItem.getActionTodo());
						int fileStatus = fileItem.getTransferStatus();
						TransferTaskParam.SyncType oldSyncType = TransferTaskParam.SyncType
								.values()[Integer.valueOf(fileItem.getDid())];
						// Status 6 restarts with forced overwrite. Other statuses follow the
						// stored preference.
						OverWriteRule overwriteRule = fileStatus == 6 ? OverWriteRule.OVERWRITE_RULE_OVERWRITE
								: OverWriteRule.OVERWRITE_RULE_USE_PREFERENCE;
						if (!FileListDefineValue.isProcessing(fileStatus)) {
							switch (mType) {
							case TYPE_SYNC_DOWNLOAD:
								fileItem.setTransferStatus(4);
								break;
							case TYPE_SYNC_UPLOAD:
							case TYPE_UPLOAD:
								fileItem.setTransferStatus(1);
								break;
							default:
								fileItem.setTransferStatus(0);
								break;
							}
						}

						if (mType != TypeCode.TYPE_SYNC_DOWNLOAD && mType != TypeCode.TYPE_SYNC_UPLOAD) {
							QCL_Server server = syncFolderServer != null ? syncFolderServer
									: serverController.getServer(fileItem.getServerUniqueId());
							TransferTaskParam param = new TransferTaskParam("actionStartAllIncompleteTasks",
									actionTodo, server, fileItem, fileItem.getTargetPath(),
									TransferTaskParam.SyncType.NOT_SYNC);
							param.setForce3G(isForce3G);
							addProcessItem(param, false, overwriteRule);
						} else if (oldSyncType == TransferTaskParam.SyncType.OFFLINE_BROWSE) {
							QCL_Server server = syncFolderServer != null ? syncFolderServer
									: serverController.getServer(fileItem.getServerUniqueId());
							TransferTaskParam param = new TransferTaskParam("actionStartAllIncompleteTasks",
									actionTodo, server, fileItem, fileItem.getTargetPath(), oldSyncType);
							param.setForce3G(isForce3G);
							addProcessItem(param, true, overwriteRule);
						} else if (oldSyncType == TransferTaskParam.SyncType.FOLDER_SYNC) {
							QCL_Server server = folderSyncServer != null ? folderSyncServer
									: serverController.getMonitorServer(fileItem.getServerUniqueId(),
											TransferTaskParam.SyncType.FOLDER_SYNC.ordinal());
							TransferTaskParam param = new TransferTaskParam("actionStartAllIncompleteTasks",
									actionTodo, server, fileItem, fileItem.getTargetPath(), oldSyncType);
							param.setForce3G(isForce3G);
							addProcessItem(param, true, overwriteRule);
						}

						DebugLog.log(String.format("170509 - startItem, index:%d, status:%s",
								Integer.valueOf(index), Integer.valueOf(fileItem.getTransferStatus())));
						if (mOnStatusListenerList != null) {
							// Listeners see the status after the change.
							mOnStatusListenerList.onItemStatusChanged(mType, fileItem, fileItem.getTransferStatus());
						}
						index++;
					}
				}

				if (mCancel) {
					return;
				}
				notificationInfo();
				showNotification();
				notifyTaskManagerThread();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				mIsOnTasksPreparing = false;
				if (transferCenterUICallback != null) {
					transferCenterUICallback.onComplete(mType);
				}
			}
		}

		@Override
		public void interrupt() {
			super.interrupt();
			mCancel = true;
		}

		@Override
		public synchronized void start() {
			super.start();
			mCancel = false;
		}
	}

	/**
	 * Orders by complete time as case-insensitive text. A null time counts as empty and sorts
	 * first, and if either item is null both compare as equal.
	 */
	private class CompleteTimeComparator implements Comparator<QCL_FileItem> {
		@Override
		public int compare(QCL_FileItem sourceFileItem, QCL_FileItem targetFileItem) {
			String sourceTime = "";
			String targetTime = "";
			if (sourceFileItem != null && targetFileItem != null) {
				String completeTime = sourceFileItem.getCompleteTime();
				sourceTime = completeTime == null ? "" : completeTime;
				targetTime = targetFileItem.getCompleteTime();
				if (targetTime == null) {
					targetTime = "";
				}
			}
			return sourceTime.toLowerCase().compareTo(targetTime.toLowerCase());
		}
	}

	/**
	 * Same ordering on insert time, used for the incomplete section of getTransferProcessList.
	 */
	private class InsertTimeComparator implements Comparator<QCL_FileItem> {
		@Override
		public int compare(QCL_FileItem sourceFileItem, QCL_FileItem targetFileItem) {
			String sourceTime = "";
			String targetTime = "";
			if (sourceFileItem != null && targetFileItem != null) {
				String insertTime = sourceFileItem.getInsertTime();
				sourceTime = insertTime == null ? "" : insertTime;
				targetTime = targetFileItem.getInsertTime();
				if (targetTime == null) {
					targetTime = "";
				}
			}
			return sourceTime.toLowerCase().compareTo(targetTime.toLowerCase());
		}
	}
	
}
