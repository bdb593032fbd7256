/*
 * Keeps a process-wide queue of file uploads for an Android bound service, pairing each
 * QCL_FileItem with a QfileUploadTask, saving each item's state as a database row and running the
 * transfers on a one-thread pool. Callers add items or ask for bulk start, stop, pause or remove
 * actions; bulk actions are posted to a status handler thread and guarded by the
 * mPrevoiusActionCompleted flag. A second handler thread loads saved rows on INIT, clears
 * everything on DEINIT and, on each MANAGE_UPLOD_QUEUE message, submits the earliest-inserted
 * waiting item when no task is active. Each task reports its end through update(), which sets the
 * item's status, writes its row and posts the next MANAGE message. notificationInfo() recounts the
 * statuses after most changes and pushes the totals to CommonResource, the notification and
 * registered listeners.
 */
package com.zendavel.qsync.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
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
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Transfer status values used by this service:
 * 0 waiting, 1 transferring, 2 completed, 3/9/12/14 failed, 5 stopped, 6 skipped, 7 paused (Wi-Fi only).
 */
@Deprecated
public class UploadService extends Service implements Observer {
	/**
	 * One worker thread, so at most one upload runs at a time; startItem can still submit more,
	 * which then wait in the pool's queue.
	 */
	public static final int DEFAULT_THREAD_POOL_SIZE = 1;
	/**
	 * manageUploadQueue submits only while mActiveTaskMap holds fewer entries than this; with 1,
	 * nothing new is taken from the queue while any task is active.
	 */
	public static final int DEFAULT_THREAD_POOL_QUEUED_TASK_COUNT = 1;
	/**
	 * Message codes for mStatusHandler; each one selects an action method in the status handler's
	 * switch in onCreate.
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
	private static final int STATUS_REMOVE_ALL_SERVER_TASKS = 9;
	private static final int STATUS_CANCEL_ALL_RUNNING_TASKS = 10;
	private static final int STATUS_START_ALL_INCOMPLETED_TASKS_FORCE_3G = 11;
	/**
	 * Static, so every service instance in the process shares it; a copy-on-write list lets the
	 * loops below iterate a snapshot while items are added or removed.
	 */
	private static CopyOnWriteArrayList mUploadList = new CopyOnWriteArrayList(new ArrayList()); ///<Save all tasks in the order they were added
	/**
	 * Filled by addUploadItem for every added item; lookups go through QCL_FileItem's equals and
	 * hashCode.
	 */
	private static ConcurrentHashMap<QCL_FileItem, QfileUploadTask> mFileItemToTaskMap = new ConcurrentHashMap<QCL_FileItem, QfileUploadTask>(); ///<Key is a QCL_FileItem which pointer will be same as QCL_FileItem in {@link mUploadList}
	/**
	 * An entry lives from submission in manageUploadQueue or startItem until update(), stopItem,
	 * pauseItem, removeItem or a cancel or remove action takes it out; its size is the queue's
	 * active-slot count.
	 */
	private static ConcurrentHashMap<QCL_FileItem, QfileUploadTask> mActiveTaskMap = new ConcurrentHashMap<QCL_FileItem, QfileUploadTask>(); ///<Key is that running or wait to run object pointer, given a pointer and find a task quickly
	/**
	 * Holds the Future of each submitted task so stop, pause and remove can call cancel(true) and
	 * interrupt the worker thread.
	 */
	private static ConcurrentHashMap<QfileUploadTask, Future<QfileTaskResult>> mActiveFutureTaskMap = new ConcurrentHashMap<QfileUploadTask, Future<QfileTaskResult>>();
	/**
	 * Created by the INIT message and shut down and set to null by DEINIT; manageUploadQueue and
	 * startItem need it to be set.
	 */
	private static ThreadPoolExecutor mThreadPool;
	/**
	 * Counters are recomputed from item statuses by notificationInfo and read by isWorking and
	 * getUploadStatusInfo.
	 */
	private static int mTotal = 0;
	private static int mCompleted = 0;
	private static int mFailed = 0;
	private static int mIncomplete = 0;
	private static int mWaiting = 0;
	/**
	 * The rate of the first active task with a positive average speed, not a sum over tasks.
	 */
	private static float mTransferRate = 0;
	/**
	 * Index into THRESHOLDS_LONGER_AUTO_RETRY_INTERVAL_IN_SECONDS; addUploadItem resets it to 0
	 * and each auto-retry steps it up until it reaches the last element.
	 */
	private static int mRetryThresholdIndex = 0;
	/**
	 * False until INIT has reloaded the saved rows; MANAGE_UPLOD_QUEUE messages are ignored while
	 * it is false.
	 */
	private static boolean mIsInitialized = false;
	private static boolean mShowNotification = false;
	/**
	 * Set by stopCurrentRunningTaskAndThread and cleared by
	 * startAllIncompletedNotStopTasksAndThread, INIT and DEINIT; while true, MANAGE_UPLOD_QUEUE
	 * messages do nothing.
	 */
	private static boolean mIsAppPauseThread = false;
	/**
	 * Single-thread looper that serializes INIT, DEINIT and queue management; created once per
	 * process because the field is static.
	 */
	private static HandlerThread mHandlerThread = null;
	private static Handler mHandler = null;
	public static final int INIT = 0;
	public static final int DEINIT = 1;
	public static final int MANAGE_UPLOD_QUEUE = 2;
	/**
	 * Looper that runs bulk actions one after another, off the caller's thread.
	 */
	private static HandlerThread mStatusHandlerThread = null;
	private static Handler mStatusHandler = null;
	private final IBinder mBinder = new UploadServiceBinder();
	/**
	 * Start of the current auto-retry wait; uptimeMillis stops while the device is in deep sleep,
	 * so sleep time does not count toward the interval.
	 */
	private long mAutoRetryStartPeriod = SystemClock.uptimeMillis();
	public int NF_ID = 2;
	private PendingIntent mContent = null;
	/**
	 * Set false while a bulk action runs; an action that finds it false returns at once, so an
	 * overlapping request is dropped rather than queued.
	 */
	private boolean mPrevoiusActionCompleted = true;
	private ItemProcessListenerInterface mItemProcessListener = null;
	/**
	 * Copy-on-write, so listeners can be added or removed while notificationInfo or the task
	 * listener loops over them.
	 */
	private List <OnUploadTransferListener> mOnUploadTransferListenerList = new CopyOnWriteArrayList();
	/**
	 * Use to update upload related data to UI. 
	 * 
	 * <p />Provides with {@link #setOnUploadTransferListener(OnUploadTransferListener, boolean)} 
	 */	
	public interface OnUploadTransferListener { 
		/**
		 * taskCount receives mIncomplete, the number of items not completed or skipped.
		 */
		public void onUploadTransfer (int taskCount,
				float transferRate); 
	}

	/**
	 * Orders items by complete-time string, case-insensitive and lexicographic; a null item makes
	 * the pair equal and a null time counts as empty, so items without a time sort first.
	 */
	private class CompleteTimeComparator implements Comparator 
	{
		public int compare(Object o1, Object o2) 
		{	
			String s1 = "";
			String s2 = "";
			QCL_FileItem item1 = (QCL_FileItem) o1;
			QCL_FileItem item2 = (QCL_FileItem) o2;
			if ((item1 == null) || (item2 == null) )
	
			{
	        	return 0;
	        }else{        	
        		s1 = item1.getCompleteTime();
        		
        		if (s1 == null)
        		{
        			s1 = "";
        		}
        		s2 = item2.getCompleteTime();
        		if (s2 == null)
        		{
        			s2 = "";
        		}
	        	// For example "" against any non-empty time gives a negative result, putting the
	        	// item without a time ahead of it.
	        	return s1.toLowerCase().compareTo(s2.toLowerCase());
	        }
		}
	}

	/**
	 * Same ordering on insert time; used for the incomplete part of getUploadList and to choose
	 * the next item in getFirstWaitingItem.
	 */
	private class InsertTimeComparator implements Comparator 
	{
		/**
		 * Collections.sort is stable, so items with equal insert times keep their order in
		 * mUploadList.
		 */
		public int compare(Object o1, Object o2) 
		{	
			String s1 = "";
			String s2 = "";
			QCL_FileItem item1 = (QCL_FileItem) o1;
			QCL_FileItem item2 = (QCL_FileItem) o2;
			if ((item1 == null) || (item2 == null) )
	
			{
	        	return 0;
	        }else{        	
        		s1 = item1.getInsertTime();
        		
        		if (s1 == null)
        		{
        			s1 = "";
        		}
        		s2 = item2.getInsertTime();
        		if (s2 == null)
        		{
        			s2 = "";
        		}
	        	return s1.toLowerCase().compareTo(s2.toLowerCase());
	        }
		}
	}
	
	/**
	 * Returned by onBind; a bound client calls getService() to reach this instance and its public
	 * methods.
	 */
	public class UploadServiceBinder extends Binder {
		public UploadService getService() {
			return UploadService.this;
		}
	}
	
	
	/**
	 * 
	 * @see UploadServiceBinder
	 */	
	public class MyBinder extends Binder {
		public UploadService getService() {
			return UploadService.this;
		}
	}

	/**
	 * Read by notificationInfo; INIT sets it true and DEINIT false, so a value set here lasts only
	 * until the next of those messages.
	 */
	public void setShowNotification(boolean flag)
	{
		mShowNotification = flag;
	}
	
	public void notifyTaskManagerThread()
	{		
		// Needs mHandler to exist, which onCreate ensures; the queue pass runs later on the
		// handler thread, not in the caller.
		mHandler.sendEmptyMessage(MANAGE_UPLOD_QUEUE);
	}
		
	/**
	 *  Check if the file transfer(upload/download) task is working.*/	
	public synchronized boolean isWorking()
	{
		// Stopped, paused, failed and waiting items all count as incomplete, so this stays true
		// until every item is completed or skipped.
		if (mIncomplete > 0)
		{
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 *  Sort the file transfer task items with its insert time to UI updates.*/
	public ArrayList<QCL_FileItem> getUploadList() 
	{
    	// Builds a new list on each call, so callers may change it freely; the result is empty
    	// when there are no items.
    	ArrayList<QCL_FileItem> willShowList = new ArrayList();
    	QCL_FileItem dummyItem = null;
    	if ( mUploadList != null &&  mUploadList.size() > 0)
		{			
    		ListIterator iterator = mUploadList.listIterator();		
    		ArrayList<QCL_FileItem> completedList = new ArrayList();
			ArrayList<QCL_FileItem> incompletedList = new ArrayList();
			//1. categorize completed and incompleted tasks
			while(iterator.hasNext())
			{
				QCL_FileItem fileItem = (QCL_FileItem) iterator.next();
				// Items with no task entry are left out of the result.
				QfileUploadTask task = mFileItemToTaskMap.get(fileItem);				
				if (task != null)
				{
					if ((fileItem.getTransferStatus() == 2))
					{
						// Completed items report their full length so the UI shows them as
						// finished.
						task.setTransferedFileLengthInBytes(task.getTotalFileLengthBytes());
						completedList.add(fileItem);
					}else if ((fileItem.getTransferStatus() == 6))
					{
						// Skipped items report zero bytes transferred.
						task.setTransferedFileLengthInBytes(0);
						completedList.add(fileItem);
					}else{
						// Waiting, running, stopped, paused and failed items all go to the
						// incomplete section.
						incompletedList.add(fileItem);
					}			
				}
			}
			
			//2. Sort the incompleted items
			Collections.sort(incompletedList , new InsertTimeComparator());
					
			//3. Sort the completed items
			Collections.sort(completedList , new CompleteTimeComparator());
			
			//4. Merge lists, each part headed by a dummy item (list type 1: incompleted, 2: completed)
			if (incompletedList.size() > 0)
			{
				// Each non-empty section is preceded by a header item; for example waiting A
				// (inserted first), waiting B and completed C give [header type 1, A, B, header
				// type 2, C].
				dummyItem = new QCL_FileItem();
				dummyItem.setListType(1);
				willShowList.add(dummyItem);
			}
			willShowList.addAll(incompletedList);
			if (completedList.size() > 0)
			{
				dummyItem = new QCL_FileItem();
				dummyItem.setListType(2);
				willShowList.add(dummyItem);
			}
			willShowList.addAll(completedList);
			
		}		
		return willShowList;
    }
	
	/**
	 * Query if the specific server is added to transfer task list as the source or the target.*/
    public synchronized boolean hasTasks(QCL_Server server) 
	{
		// Returns true on the first task whose server has the same unique ID; false for a null
		// server or an empty list.
		boolean rtn = false;
    	QfileUploadTask task = null;
    	QCL_Server tmpServer = null;
    	QCL_FileItem fileItem = null;
    	if (server != null && mUploadList.size() > 0)
		{
    		ListIterator iterator = mUploadList.listIterator();
			while(iterator.hasNext())
			{
				fileItem = (QCL_FileItem) iterator.next();					
				if ((task = mFileItemToTaskMap.get(fileItem)) != null)
				{
					// Tasks hold a copy of the server made in addUploadItem, so the match is by
					// unique ID, not by object identity.
					if ((tmpServer = task.getServer()) != null && tmpServer.getUniqueID().equals(server.getUniqueID()) == true)
					{
						return true;
					}
				}
			}
		}
		return rtn;
	}
    
    /**
     *  Manage the transferring task if it is not full.*/
    public synchronized void manageUploadQueue()
	{		
    	// Runs on the handler thread; either submits the earliest waiting item, or, when none is
    	// waiting, arranges a delayed auto-retry of failed items.
    	QCL_FileItem firstWaitItem = null;
    	QfileUploadTask task = null;
    	Future taskFuture = null;
    	float intervalSeconds = 0;
    	if (mUploadList.size() > 0)
		{
	    	DebugLog.log("mActiveTaskMap.size(): " + mActiveTaskMap.size());
			// With the limit at 1, a pass does nothing while any task is active; update() frees
			// the slot and posts the next pass.
			if ((mActiveTaskMap.size() < DEFAULT_THREAD_POOL_QUEUED_TASK_COUNT))
			{
				firstWaitItem = getFirstWaitingItem();
				if (mHandler != null)
				{
					// Drops any pending delayed retry so only one is ever queued; it is posted
					// again below when still needed.
					mHandler.removeCallbacks(NotifyManageThreadRunnable);
				}
				if (firstWaitItem == null)
				{ 
					//To save device network resource, implement a longer auto retry policy
					intervalSeconds = (SystemClock.uptimeMillis() - mAutoRetryStartPeriod) / 1000.0F;	
					
					// With no network, or with every item completed, stopped or skipped, nothing
					// is rescheduled and the queue waits for the next explicit notify.
					if (QCL_NetworkCheck.networkIsAvailable(this) == false || areAllItemsUploaded () == true)
					{
						firstWaitItem = null;
					}else{
						// Failed items are reset only after the current threshold has elapsed; for
						// example with a three-entry table the index moves 0, 1, 2 and then stays
						// at 2, so waits grow and then level off.
						if (intervalSeconds > QCL_FileTransferPolicy.THRESHOLDS_LONGER_AUTO_RETRY_INTERVAL_IN_SECONDS[mRetryThresholdIndex])
						{
							resetAllFailedTaskToWaiting ();
							mAutoRetryStartPeriod = SystemClock.uptimeMillis();
							if (mRetryThresholdIndex < (QCL_FileTransferPolicy.THRESHOLDS_LONGER_AUTO_RETRY_INTERVAL_IN_SECONDS.length - 1))
							{
								mRetryThresholdIndex++;
							}
						}
						
						if (mHandler != null)
						{
							// Re-checks after the current threshold in milliseconds; this repeats
							// while any item is in a status other than 2, 5 or 6, including paused
							// items.
							mHandler.postDelayed(NotifyManageThreadRunnable, QCL_FileTransferPolicy.THRESHOLDS_LONGER_AUTO_RETRY_INTERVAL_IN_SECONDS[mRetryThresholdIndex] * 1000);
						}
					}
				}else{
					// Finding work restarts the retry clock, so a later idle period measures from
					// here.
					mAutoRetryStartPeriod = SystemClock.uptimeMillis();
				}
				if (firstWaitItem != null)
				{ 
					task = mFileItemToTaskMap.get(firstWaitItem);	
					if (task != null)	
					{
						// Records the Future and the active entry so that stop, pause and remove
						// can find and cancel this run.
						taskFuture = mThreadPool.submit(task);	
						mActiveFutureTaskMap.put(task, taskFuture);
						mActiveTaskMap.put(firstWaitItem, task );	
						task.setOnUploadTaskListener(mOnUploadTaskListener);
					}
				}
			}			
		}
	}
	
	/**
	 * Find the first item waiting to execute.
	 * */
	private QCL_FileItem getFirstWaitingItem ()
	{
		// Collects items with status 0 that have a task, sorts them by insert time and returns the
		// earliest; returns null when none is waiting.
		if (mUploadList != null && mUploadList.size() > 0)
		{			
			//1. return first waiting task
	    	QCL_FileItem fileItem = null;
	    	ArrayList<QCL_FileItem> waitingList = new ArrayList();
	    	QfileUploadTask task = null;
	
			ListIterator iterator = mUploadList.listIterator();		
			while(iterator.hasNext())
			{
				fileItem = (QCL_FileItem) iterator.next();
				task = mFileItemToTaskMap.get(fileItem);
				if (task != null)
				{
					//0: waiting
					if ((fileItem.getTransferStatus() == 0))
					{
						waitingList.add(fileItem);
					}
				}
			}
			
			if (waitingList.size() > 0)
			{
				//Sort the incompleted tasks with its insert time
				Collections.sort(waitingList , new InsertTimeComparator());
				return waitingList.get(0);
			}
		}
		return null;
	}
	
	/**
	 * Detects if all items have been uploaded.
	 * 
	 * 
	 * @param none.
	 * @return boolean.
	 * 
	 */
	private boolean areAllItemsUploaded ()
	{
		// Returns true for an empty list; items without a task are ignored, and any status other
		// than 2, 5 or 6 makes the result false.
		if (mUploadList != null && mUploadList.size() > 0)
		{			
			QCL_FileItem fileItem = null;
			QfileUploadTask task = null;
			ListIterator iterator = mUploadList.listIterator();		
			while(iterator.hasNext())
			{
				fileItem = (QCL_FileItem) iterator.next();
				
				task = mFileItemToTaskMap.get(fileItem);
				if (task != null)
				{
					//2: completed, 5: stopped, 6: skipped
					if ((fileItem.getTransferStatus() != 2) && 
						(fileItem.getTransferStatus() != 5)&&
						(fileItem.getTransferStatus() != 6))
					{
						DebugLog.log("fileItem.getTransferStatus(): " + fileItem.getTransferStatus());						
						return false;
					}				
				}
			}
		}
		return true;
	}
	
	/**
	 * Changes Task status to waiting if a download/upload has failed.
	 * 
	 * 
	 * @param none.
	 * @return none.
	 * 
	 */
	private void resetAllFailedTaskToWaiting () 
	{
		QCL_FileItem fileItem = null;
		ListIterator iterator = mUploadList.listIterator();		
		while(iterator.hasNext())
		{
			fileItem = (QCL_FileItem) iterator.next();
			
			// Only failed statuses 3, 9, 12 and 14 return to waiting; paused items (7) stay as
			// they are, and no database row is written.
			if ((fileItem.getTransferStatus() == 3) || (fileItem.getTransferStatus() == 9) || (fileItem.getTransferStatus() == 12) || (fileItem.getTransferStatus() == 14))
			{
				fileItem.setTransferStatus(0);				
			}
		}
	}
	
	
	/**
	 * Add a file to transfer task.
	 * @param server, fileItem*/
	public synchronized void addUploadItem(QCL_Server server, QCL_FileItem fileItem, String targetPath, boolean onlyListTarget) 
	{		
		// Reads the current preferences to choose the policies, stamps the insert time and then
		// delegates to the five-argument overload.
		int networkPolicy = 0;
		int overwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;
		// Each preference is stored as an int where 1 means on and a missing key counts as 0.
		boolean connectLimit = getSharedPreferences("qsync_preferences",MODE_PRIVATE).getInt("wifi_only", 0) ==1;	
        boolean uploadRule = getSharedPreferences("qsync_preferences",MODE_PRIVATE).getInt("upload_rule", 0)==1;	
        
        
        //network policy 1: Wi-Fi only
        if (connectLimit) networkPolicy = 1;
        if (uploadRule) overwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_SKIP_EXISTING;
        
        // Only this overload sets the insert time; the other keeps the item's own, which lets rows
        // reloaded in INIT keep their original order.
        fileItem.setInsertTime(QCL_HelperUtil.getUTCDateTimeNow());
		addUploadItem(server, fileItem, targetPath, networkPolicy, overwritePolicy);
		
		// A row is saved now only when onlyListTarget is true; otherwise the first row for the
		// item is inserted by a later status write.
		if (onlyListTarget == true)
		{
			writeFileInfoIntoDB(server, fileItem, false, networkPolicy, overwritePolicy);
		}
	}
	
	/**
	 * Add a file to transfer task.
	 * @param server, fileItem*/
	public synchronized void addUploadItem(QCL_Server server, QCL_FileItem fileItem, String targetPath, int networkPolicy, int overwritePolicy) 
	{
		// With a null server or item nothing is added, but the counts and the queue are still
		// refreshed.
		if (server != null && fileItem != null)
		{
			DebugLog.log("++++++++");
		    DebugLog.log("server.getUniqueID(): " + server.getUniqueID());
			fileItem.setTargetPath(targetPath);
		QfileUploadTask task = new QfileUploadTask();			
		task.setFileItem(fileItem);
		// The task gets its own server copy, so later changes to the caller's object do not reach
		// it.
		task.setServer(new QCL_Server(server));
		task.setLocalFileName(fileItem.getPath());
		task.setRemoteFolderPath(targetPath);
		task.setContext(this);
			task.setNetworkPolicy(networkPolicy);
		task.setOverwritePolicy(overwritePolicy);
		
		// The service observes the task; the task's result arrives in update(Observable, Object).
		task.addObserver(this);
		// Adding the same item object twice replaces its map entry and puts a second reference
		// into mUploadList.
		mFileItemToTaskMap.put(fileItem, task); //Add task to store tasks queue
		mUploadList.add(fileItem);
		// New work resets the auto-retry back-off to the first, shortest interval.
		mRetryThresholdIndex = 0;	
		DebugLog.log("--------");
		}
		notificationInfo();
		notifyTaskManagerThread ();
	}
	
	/**
	 * Remove a file download/upload item from task and update all related data.
	 * @see QCL_FileItem. 
	 * @param QCL_FileItem object
	 */
	public synchronized void removeItem(QCL_FileItem fileItem) 
	{
		
		// A missing item gives -1 and skips all removal steps, leaving only the count refresh.
		int position = mUploadList.indexOf(fileItem);
		DebugLog.log("position: " + position);
		if (position >= 0 && position < mUploadList.size())
		{
			// Order: drop from the list, drop the task mapping, delete the saved row, then cancel
			// the run if the item is active.
			mUploadList.remove(position);
			
			if (fileItem != null)
			{		
				DebugLog.log("mFileItemToTaskMap.remove(fileItem): " + fileItem.getName());		
				QfileUploadTask removeTask = mFileItemToTaskMap.remove(fileItem);
				if (removeTask != null)
				{
					DebugLog.log("deleteFileInfoFromDB - removeTask.getServer().getUniqueID(): " + removeTask.getServer().getUniqueID());
					// The row is found by server unique ID, target path and file name, the same
					// key writeFileInfoIntoDB uses.
					deleteFileInfoFromDB(removeTask.getServer(), fileItem, false);
				}
				
				DebugLog.log("fileItem: " + fileItem.getName());
				QfileUploadTask tempTask = mActiveTaskMap.remove(fileItem);
				if (tempTask != null)
				{
					// The listener is detached before cancelling so progress from the cancelled
					// run no longer reaches UI listeners.
					tempTask.setOnUploadTaskListener(null);
					Future taskFuture = mActiveFutureTaskMap.remove(tempTask);
					if (taskFuture != null)
					{
						// Both the task's own cancel and the Future's interrupting cancel are
						// called for a running item.
						tempTask.cancel();
						taskFuture.cancel(true);
					}
				}else{
					DebugLog.log("Current removed task is not running!");
				}				
			}else{
				DebugLog.log("fileItem pointer = null");
			}
		}
		
		notificationInfo();
	}
	
	/**
	 * Remove all related file download/upload tasks from its server.
	 * 
	 */
	private synchronized void removeAllServerItems(QCL_Server server)
	{
		// Two passes: first collect every item whose task matches the server's unique ID, then
		// remove each one through removeItem, which also deletes its row and cancels it; server
		// must not be null.
		QCL_FileItem fileItemTemp = null;
		QfileUploadTask taskTemp = null;
		ArrayList<QCL_FileItem> removeList = new ArrayList();
		
		ListIterator iterator = mUploadList.listIterator();		
		while(iterator.hasNext())
		{
			fileItemTemp = (QCL_FileItem) iterator.next();					
			if ((taskTemp = mFileItemToTaskMap.get(fileItemTemp)) != null)
			{
				if ( taskTemp.getServer().getUniqueID().equals(server.getUniqueID()) == true)
				{
					removeList.add(fileItemTemp);
				}
			}
		}
		
		iterator = removeList.listIterator();		
		while(iterator.hasNext())
		{
			fileItemTemp = (QCL_FileItem) iterator.next();
			removeItem(fileItemTemp);
		}
		
		notificationInfo();
	}
	
	/**
	 * Remove all transfer tasks.
	 * See {@link QCL_FileItem}
	 * 
	 */
	private synchronized void removeAllItems() 
	{
		// Cancels every active run and then empties all four collections; saved rows are left in
		// place, and actionRemoveAllTasks deletes them afterwards.
		QfileUploadTask tempTask = null;
		
		// Locking the map object excludes only other blocks that lock the same object, such as
		// getUploadStatusInfo and the cancel loops; ConcurrentHashMap does not use this lock
		// itself.
		synchronized (mActiveTaskMap)
		{
			for (Map.Entry<QCL_FileItem, QfileUploadTask> entry : mActiveTaskMap.entrySet())
			{
				tempTask = entry.getValue();
				Future taskFuture = mActiveFutureTaskMap.remove(tempTask);
				if (taskFuture != null)
				{
					tempTask.cancel();
					taskFuture.cancel(true);
				}
			}
		}
		// Listeners are detached before mActiveTaskMap is cleared, because resetUploadTaskListener
		// finds the tasks through that map.
		resetUploadTaskListener();
		mActiveTaskMap.clear();
		mActiveFutureTaskMap.clear();
			
		mUploadList.clear();
		mFileItemToTaskMap.clear();
		
		notificationInfo();
	}

	/** 
	 * Get transfer task information by QCL_FileItem
	 * See {@link QCL_FileItem}.*/
	public QfileUploadTask getTask(QCL_FileItem fileItem) 
	{
		// Returns null when the item was never added or has been removed.
		if (mFileItemToTaskMap != null)
		{
			return mFileItemToTaskMap.get(fileItem);
		}else{
			return null;
		}
	}
     
	/**
	 * Start this transfer task with the file item. 
	 * @param fileItem
	 */
	public synchronized void startItem(QCL_FileItem fileItem) 
	{
		// Resubmits directly without checking the active-slot limit; with one worker the run waits
		// in the pool behind any current transfer.
		int position = mUploadList.indexOf(fileItem);
		if (position >= 0 && position < mUploadList.size() && fileItem != null)
		{	
			QfileUploadTask tempTask = mFileItemToTaskMap.get(fileItem);
			if (tempTask != null)
			{
				// retry() prepares the task for another run before it is submitted again.
				tempTask.retry();
				Future taskFuture = mThreadPool.submit(tempTask);
				mActiveFutureTaskMap.put(tempTask, taskFuture);
				mActiveTaskMap.put(fileItem, tempTask);	
				tempTask.setOnUploadTaskListener(mOnUploadTaskListener);
			}
		}
		notificationInfo();
		notifyTaskManagerThread ();
	}
	
	/**
	 * Like every bulk action here, posts to the status thread when it exists and returns before
	 * the work runs; otherwise the work runs inline under this object's lock.
	 */
	public synchronized void updateAllIncompletedTaskOverwritePolicy ()
	{
		if (mStatusHandler != null && mStatusHandlerThread != null)
		{
			mStatusHandler.sendEmptyMessage(STATUS_UPDATE_ALL_INCOMPLETED_TASKS_OVERWRITE_POLICY);
		}else{
			changeAllIncompletedTaskPolicy ();
		}
	}
	
	private void changeAllIncompletedTaskPolicy ()
	{
		// Reapplies the current overwrite preference to every item not completed or skipped and
		// saves each row.
		if (mPrevoiusActionCompleted )
		{
			DebugLog.log("changeAllIncompletedTaskPolicy()");
			mPrevoiusActionCompleted = false;
		    boolean uploadRule = getSharedPreferences("qsync_preferences",MODE_PRIVATE).getInt("upload_rule", 0)==1;	    
		    int overwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;
	        if (uploadRule) overwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_SKIP_EXISTING;
	        
			if (mUploadList != null && mUploadList.size() > 0)
			{	
				QCL_FileItem fileItem = null;
				QfileUploadTask task = null;		
				ListIterator iterator = mUploadList.listIterator();		
				while(iterator.hasNext())
				{
					fileItem = (QCL_FileItem) iterator.next();
					if ((fileItem.getTransferStatus() == 2) || (fileItem.getTransferStatus() == 6) )
					{
						continue;
					}					
					task = mFileItemToTaskMap.get(fileItem);
					if (task != null)
					{
						task.setOverwritePolicy(overwritePolicy);
						writeFileInfoIntoDB(task.getServer(), fileItem, false, task.getNetworkPolicy(), task.getOverwritePolicy());
					}
				}
			}
			notificationInfo();			
			mPrevoiusActionCompleted = true;
		}
	}
	
	/**
	 * Starts transfer of all incompleted tasks */
	public synchronized void startAllIncompletedTasks() 
	{
		if (mStatusHandler != null && mStatusHandlerThread != null)
		{
			mStatusHandler.sendEmptyMessage(STATUS_START_ALL_INCOMPLETED_TASKS);
		}else{
			actionStartAllIncompletedTasks ();
		}
	}
	
	/**
	 * The action of transfer for all incompleted tasks */
	private void actionStartAllIncompletedTasks ()
	{
		// Resets every item except completed (2), skipped (6) and transferring (1) to waiting with
		// zero progress and saves it; for example statuses [2, 5, 1, 7] become [2, 0, 1, 0].
		if (mPrevoiusActionCompleted )
		{
			DebugLog.log("actionStartAllIncompletedTasks()");
			mPrevoiusActionCompleted = false;
			if (mUploadList != null && mUploadList.size() > 0)
			{	
				QCL_FileItem fileItem = null;
				QfileUploadTask task = null;		
				ListIterator iterator = mUploadList.listIterator();	
				boolean uploadRule = getSharedPreferences("qsync_preferences",MODE_PRIVATE).getInt("upload_rule", 0)==1;	    
			    int overwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;
		        if (uploadRule) overwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_SKIP_EXISTING;
				
				while(iterator.hasNext())
				{
					fileItem = (QCL_FileItem) iterator.next();
					if ((fileItem.getTransferStatus() == 2) || 
						(fileItem.getTransferStatus() == 6)||
						(fileItem.getTransferStatus() == 1))
					{
						continue;
					}
					
					// The status is set even when the item has no task, but such an item is never
					// picked by getFirstWaitingItem.
					fileItem.setTransferStatus(0);
					task = mFileItemToTaskMap.get(fileItem);
					if (task != null)
					{
						task.setTransferedFileLengthInBytes(0);
						task.setAverageSpeed(0);
						writeFileInfoIntoDB(task.getServer(), fileItem, false, task.getNetworkPolicy(), task.getOverwritePolicy());
					}
				}
			}
			notificationInfo();
			// The queue pass picks up the newly waiting items once the active slot is free.
			notifyTaskManagerThread ();
			mPrevoiusActionCompleted = true;
		}
	}
	
	/**
	 * Starts transfer of all incompleted tasks and forces them to transfer over 3G. */
	public synchronized void startAllIncompletedTasksForce3G() 
	{
		if (mStatusHandler != null && mStatusHandlerThread != null)
		{
			mStatusHandler.sendEmptyMessage(STATUS_START_ALL_INCOMPLETED_TASKS_FORCE_3G);
		}else{
			actionStartAllIncompletedTasksForce3G();
		}
	}
	
	/**
	 * The action for transfer of all incompleted tasks, forcing them to transfer over 3G. */
	private void actionStartAllIncompletedTasksForce3G ()
	{
		// Same reset as actionStartAllIncompletedTasks, but it also marks each task to run over 3G
		// and writes no database row.
		if (mPrevoiusActionCompleted )
		{
			DebugLog.log("actionStartAllIncompletedTasks()");
			mPrevoiusActionCompleted = false;
			if (mUploadList != null && mUploadList.size() > 0)
			{			
				QCL_FileItem fileItem = null;
				QfileUploadTask task = null;		
				ListIterator iterator = mUploadList.listIterator();		
				while(iterator.hasNext())
				{
					fileItem = (QCL_FileItem) iterator.next();
					if ((fileItem.getTransferStatus() == 2) || 
						(fileItem.getTransferStatus() == 6)||
						(fileItem.getTransferStatus() == 1))
					{
						continue;
					}
					
					fileItem.setTransferStatus(0);
					task = mFileItemToTaskMap.get(fileItem);
					if (task != null)
					{
						task.setTransferedFileLengthInBytes(0);
						task.setAverageSpeed(0);
						// actionPauseAllTasks skips tasks with this flag set.
						task.setForce3GTransfer(true);
					}
				}
			}
			notificationInfo();
			notifyTaskManagerThread ();
			mPrevoiusActionCompleted = true;
		}
	}
	
	/**
	 *  Start transferring the skipped tasks again, overwriting existing files*/
	public synchronized void startAllOverwriteSkippedTasks() 
	{
		if (mStatusHandler != null && mStatusHandlerThread != null)
		{
			mStatusHandler.sendEmptyMessage(STATUS_START_ALL_OVERWRITE_SKIPPED_TASKS);
		}else{
			actionStartAllOverwriteSkippedTasks();
		}
	}
	
	/**
	 *  The action for transferring the skipped tasks again, overwriting existing files*/
	private void actionStartAllOverwriteSkippedTasks ()
	{
		// Only skipped items (6) are reset, each switched to OVERWRITE_RULE_OVERWRITE in both the
		// task and its saved row.
		if (mPrevoiusActionCompleted )
		{
			DebugLog.log("actionStartAllOverwriteSkippedTasks()");
			mPrevoiusActionCompleted = false;
			if (mUploadList != null && mUploadList.size() > 0)
			{	
				QCL_FileItem fileItem = null;
				QfileUploadTask task = null;		
				ListIterator iterator = mUploadList.listIterator();		
				while(iterator.hasNext())
				{
					fileItem = (QCL_FileItem) iterator.next();
					if (fileItem.getTransferStatus() != 6)
					{
						continue;
					}
					
					fileItem.setTransferStatus(0);
					task = mFileItemToTaskMap.get(fileItem);
					if (task != null)
					{
						task.setTransferedFileLengthInBytes(0);
						task.setAverageSpeed(0);
						task.setOverwritePolicy(QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE);
						writeFileInfoIntoDB(task.getServer(), fileItem, false, task.getNetworkPolicy(), QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE);
					}
				}
			}
			notificationInfo();
			notifyTaskManagerThread ();
			mPrevoiusActionCompleted = true;
		}
	}
	
	public synchronized void startAllIncompletedWifiPausedTasks()
	{
		if (mStatusHandler != null && mStatusHandlerThread != null)
		{
			mStatusHandler.sendEmptyMessage(STATUS_START_ALL_INCOMPLETED_WIFI_PAUSED_TASKS);
		}else{
			actionStartAllIncompletedWifiPausedTasks ();
		}
	}
	
	/**
	 * Restarts paused (7) and failed (3, 9, 12, 14) items with the current Wi-Fi-only setting; a
	 * running item (1) is stopped and resubmitted; all other items are left as they are.
	 */
	private void actionStartAllIncompletedWifiPausedTasks ()
	{
		DebugLog.log("actionStartAllIncompletedWifiPausedTasks(), mPrevoiusActionCompleted: "  + mPrevoiusActionCompleted);
		if (mPrevoiusActionCompleted )
		{
			DebugLog.log("actionStartAllIncompletedWifiPausedTasks()");
			mPrevoiusActionCompleted = false;
			if (mUploadList != null && mUploadList.size() > 0)
			{			
				QCL_FileItem fileItem = null;
				QfileUploadTask task = null;		
				ListIterator iterator = mUploadList.listIterator();		
				while(iterator.hasNext())
				{
					fileItem = (QCL_FileItem) iterator.next();
					
					// The preference is read again for every item; 1 means Wi-Fi only, which
					// becomes network policy 1.
					boolean connectLimit = getSharedPreferences("qsync_preferences",MODE_PRIVATE).getInt("wifi_only", 0) ==1;
			        
					int networkPolicy = 0;
					if (connectLimit) networkPolicy = 1;
					
					//only paused (7) or failed (3, 9, 12, 14) tasks are restarted
					if ((fileItem.getTransferStatus() != 7) &&
						(fileItem.getTransferStatus() != 3)&&
					    (fileItem.getTransferStatus() != 9)&&
					    (fileItem.getTransferStatus() != 12)&&
					    (fileItem.getTransferStatus() != 14)	)
					{
						if (fileItem.getTransferStatus() == 1)
						{
							// stopItem sets status 5 and cancels the run, then startItem calls
							// retry() and resubmits the same task.
							stopItem(fileItem);
							startItem(fileItem);
						}
						continue;
					}
					
					fileItem.setTransferStatus(0);
					task = mFileItemToTaskMap.get(fileItem);
					if (task != null)
					{
						task.setTransferedFileLengthInBytes(0);
						task.setAverageSpeed(0);	
						task.setNetworkPolicy(networkPolicy);
						writeFileInfoIntoDB(task.getServer(), fileItem, false, task.getNetworkPolicy(), task.getOverwritePolicy());
					}
				}
			}
			notificationInfo();
			notifyTaskManagerThread ();
			mPrevoiusActionCompleted = true;
		}
	}
	
	/**
	 *  Stop all transferring tasks*/
	public synchronized void stopAllTasks() 
	{
		if (mStatusHandler != null && mStatusHandlerThread != null)
		{
			mStatusHandler.sendEmptyMessage(STATUS_STOP_ALL_TASKS);
		}else{
			actionStopAllTasks ();
		}
	}
	
	/**
	 *  The action for stopping all transferring tasks*/
	private void actionStopAllTasks ()
	{
		// Every item except completed and skipped goes through stopItem, so waiting, paused and
		// failed items also end up stopped (5).
		if (mPrevoiusActionCompleted )
		{
			DebugLog.log("actionStopAllTasks()");
			mPrevoiusActionCompleted = false;
			if (mUploadList != null && mUploadList.size() > 0)
			{			
				QCL_FileItem fileItem = null;
				ListIterator iterator = mUploadList.listIterator();		
				while(iterator.hasNext())
				{
					fileItem = (QCL_FileItem) iterator.next();
					if (fileItem.getTransferStatus() == 2 || 
						fileItem.getTransferStatus() == 6)
					{
						continue;
					}
				    stopItem(fileItem);
				}
			}
			notificationInfo();
			mPrevoiusActionCompleted = true;
		}
	}
	
	
	public synchronized void pauseAllTasks() 
	{
		if (mStatusHandler != null && mStatusHandlerThread != null)
		{
			mStatusHandler.sendEmptyMessage(STATUS_PAUSE_ALL_TASKS);
		}else{
			actionPauseAllTasks();
		}
	}
	
	/**
	 * Pauses items that are not completed, skipped or already paused, unless their task is forced
	 * to 3G, the network is unavailable or the connection type is 2.
	 */
	private void actionPauseAllTasks() 
	{
		if (mPrevoiusActionCompleted )
		{
			DebugLog.log("actionPauseAllTasks()");
			mPrevoiusActionCompleted = false;
			if (mUploadList != null && mUploadList.size() > 0)
			{	
				QCL_NetworkCheck.networkIsAvailable(this);
				QCL_FileItem fileItem = null;
				QfileUploadTask task = null;		
				ListIterator iterator = mUploadList.listIterator();			
				while(iterator.hasNext())
				{
					fileItem = (QCL_FileItem) iterator.next();
					if (fileItem.getTransferStatus() == 2 || 
						fileItem.getTransferStatus() == 6 ||
						fileItem.getTransferStatus() == 7)
					{
						continue;
					}
					// The task is used without a null check, so every listed item needs a map
					// entry here.
					task = mFileItemToTaskMap.get(fileItem);
					//tasks forced to 3G are not paused
					if (task.isForce3GTransfer())
					{
						continue;
					}else{
						if (QCL_NetworkCheck.isAvailable() == true)
						{
							if (QCL_NetworkCheck.getConnectiveType() == 2)
							{
								continue;
							}
						}else{
							continue;
						}
					}					
					// pauseItem leaves stopped items (5) as they are.
					pauseItem(fileItem);
				}
			}
			notificationInfo();
			mPrevoiusActionCompleted = true;
		}
	}


	/**
	 *  Remove all completed tasks */
	public synchronized void removeAllCompletedTasks() 
	{
		if (mStatusHandler != null && mStatusHandlerThread != null)
		{
			mStatusHandler.sendEmptyMessage(STATUS_REMOVE_ALL_COMPLETED_TASKS);
		}else{
			actionRemoveAllCompletedTasks();
		}
	}
	
	/**
	 *  The action for removing all completed tasks */
	private void actionRemoveAllCompletedTasks ()
	{
		// Removes completed and skipped items, cancels any that are still active, deletes their
		// rows and then tells the item-process listener.
		if (mPrevoiusActionCompleted )
		{
			DebugLog.log("actionRemoveAllCompletedTasks()");
			mPrevoiusActionCompleted = false;
			QCL_FileItem fileItem = null;
			QfileUploadTask task = null;				
			QfileUploadTask tempTask = null;
			Future taskFuture = null;
			// The handler thread holds the service lock for the whole loop, so synchronized public
			// methods wait until it ends.
			synchronized (this) {
			// Walks from the end so removing index i does not shift positions still to be visited;
			// for example with three items, removing index 2 and then 1 leaves index 0 in place.
			for (int i = mUploadList.size() - 1; i >= 0 ; i--)
			{
				fileItem = (QCL_FileItem) mUploadList.get(i);	
				
				if (fileItem != null)
				{		
					if (fileItem.getTransferStatus() == 2 || 
						fileItem.getTransferStatus() == 6	)
					{
						tempTask = mActiveTaskMap.remove(fileItem);
						if (tempTask != null)
						{
							tempTask.setOnUploadTaskListener(null);
							taskFuture = mActiveFutureTaskMap.remove(tempTask);
							if (taskFuture != null)
							{
								tempTask.cancel();
								taskFuture.cancel(true);
								
								mFileItemToTaskMap.remove(fileItem);	
								DebugLog.log("mFileItemToTaskMap.remove(fileItem): " + fileItem.getName());
							}
						}
						
						// If the mapping was already removed above, the active task found earlier
						// is used instead, so the item still leaves the list.
						task = mFileItemToTaskMap.remove(fileItem);
						if (task == null)
						{
							task = tempTask;
						}
						if (task != null)
						{
							// An item leaves the list and loses its saved row only when a task is
							// found for it here.
							mUploadList.remove(i);							
							deleteFileInfoFromDB(task.getServer(), fileItem, false);
						}						
					}
				}
			}
			}
		
			notificationInfo();
			mPrevoiusActionCompleted = true;
			// Called after every run of this action, whether or not anything was removed.
			if (mItemProcessListener != null)
			{
				mItemProcessListener.onProcessingComplete ();
			}		
		}
	}
	
	/**
	 *  Remove all tasks of a server */
	public synchronized void removeAllServerTasks(QCL_Server server)
	{
		// The server travels in msg.obj; the handler ignores the message when it is null.
		if (mStatusHandler != null && mStatusHandlerThread != null)
		{
			Message msg = Message.obtain();
			msg.what = STATUS_REMOVE_ALL_SERVER_TASKS;
			msg.obj = server;
			mStatusHandler.sendMessage(msg);
		}else{
			actionRemoveAllServerTasks(server);
		}
	}
	
	/**
	 *  The action for removing all tasks of a server */
	private void actionRemoveAllServerTasks (QCL_Server server)
	{
		// Removes the in-memory items and then deletes every row with the server's unique ID,
		// including rows with no item in the list.
		if (mPrevoiusActionCompleted )
		{
			DebugLog.log("actionRemoveAllServerTasks()");
			mPrevoiusActionCompleted = false;
			removeAllServerItems(server);
			deleteByServerIdFromDB(server);
			mPrevoiusActionCompleted = true;
		}
	}
	
	/**
	 *  Cancel all of running tasks */
	public synchronized void cancelAllRunningTasks()
	{
		if (mStatusHandler != null && mStatusHandlerThread != null)
		{
			Message msg = Message.obtain();
			msg.what = STATUS_CANCEL_ALL_RUNNING_TASKS;
			mStatusHandler.sendMessage(msg);
		}else{
			actionCancelAllRunningTasks();
		}
	}
	
	/**
	 * Cancels the server's active tasks whose status is 1 but keeps them in the active maps, and
	 * sets mIsAppPauseThread so queue passes are skipped until
	 * startAllIncompletedNotStopTasksAndThread; returns true when at least one run was cancelled.
	 * It runs inline, not on the status thread.
	 */
	public synchronized boolean stopCurrentRunningTaskAndThread(QCL_Server server)
	{
		boolean returnflag = false;
		if (mPrevoiusActionCompleted )
		{
			mPrevoiusActionCompleted = false;
			// The keys are copied first so the cancel loop works on a fixed set.
			ArrayList<QCL_FileItem> mActiveList = new ArrayList ();
			QCL_FileItem key = null;
	    	QfileUploadTask value = null;
	    	QCL_FileItem fileItem = null;
	    	Future taskFuture = null;
	    	synchronized (mActiveTaskMap)
			{		
				for (Map.Entry<QCL_FileItem, QfileUploadTask> entry : mActiveTaskMap.entrySet()) 
				{		
					if ((entry == null) || (entry.getKey() == null))
					{
						continue;
					}
		    	
			    	key = entry.getKey();
			    	mActiveList.add(key);	    	
				}
			}
			
			Iterator it = mActiveList.iterator();
			while (it.hasNext())
			{
				fileItem = (QCL_FileItem) it.next();
				value = mActiveTaskMap.get(fileItem);
				// server must not be null; entries of other servers or not in status 1 reach the
				// log branch below.
				if (value != null && value.getServer().getUniqueID().equals(server.getUniqueID()) == true
						&& fileItem.getTransferStatus() == 1)
				{
					taskFuture = mActiveFutureTaskMap.get(value);
					if (taskFuture != null)
					{
						value.cancel();
						taskFuture.cancel(true);
						returnflag = true;
						mIsAppPauseThread = true;
					}
				}else{
					DebugLog.log("shall not happen, no task found in mActiveTaskMap!");
				}
			}			
			// While mIsAppPauseThread is true, the handler ignores this pass.
			notifyTaskManagerThread ();
			mPrevoiusActionCompleted = true;
		}
		return returnflag;
	}

	/**
	 * Takes every active task out of both maps, cancels its run and saves its row with the status
	 * it has now; no status is changed here.
	 */
	private void actionCancelAllRunningTasks ()
	{
		if (mPrevoiusActionCompleted )
		{
			DebugLog.log("actionCancelAllRunningTasks()");
			mPrevoiusActionCompleted = false;
			ArrayList<QCL_FileItem> mActiveList = new ArrayList ();
			QCL_FileItem key = null;
	    	QfileUploadTask value = null;
	    	QCL_FileItem fileItem = null;
	    	Future taskFuture = null;
	    	synchronized (mActiveTaskMap)
			{		
				for (Map.Entry<QCL_FileItem, QfileUploadTask> entry : mActiveTaskMap.entrySet()) 
				{		
					if ((entry == null) || (entry.getKey() == null))
					{
						continue;
					}
		    	
			    	key = entry.getKey();
			    	mActiveList.add(key);	    	
				}
			}
			
			Iterator it = mActiveList.iterator();
			while (it.hasNext())
			{
				fileItem = (QCL_FileItem) it.next();
				value = mActiveTaskMap.remove(fileItem);
				if (value != null)
				{
					value.setOnUploadTaskListener(null);
					taskFuture = mActiveFutureTaskMap.remove(value);
					if (taskFuture != null)
					{
						value.cancel();
						taskFuture.cancel(true);
					}
					writeFileInfoIntoDB(value.getServer(), fileItem, false, value.getNetworkPolicy(), value.getOverwritePolicy());
				}else{
					DebugLog.log("shall not happen, no task found in mActiveTaskMap!");
				}
			}
		
			// Freeing the slots lets the next pass start an item with status 0.
			notifyTaskManagerThread ();
			mPrevoiusActionCompleted = true;
		}
	}
	
	/**
	 *  Remove all of transfer tasks from db */
	public synchronized void removeAllTasks() 
	{
		if (mStatusHandler != null && mStatusHandlerThread != null)
		{
			mStatusHandler.sendEmptyMessage(STATUS_REMOVE_ALL_TASKS);
		}else{
			actionRemoveAllTasks();
		}
	}
	
	/**
	 *  The action for removing all of transferring tasks from db*/
	private void actionRemoveAllTasks ()
	{
		// Clears memory first, then every saved row, then tells the item-process listener.
		if (mPrevoiusActionCompleted)
		{
			DebugLog.log("actionRemoveAllTasks()");
			mPrevoiusActionCompleted = false;
			removeAllItems();
			deleteAllFileInfoFromDB(); 
			mPrevoiusActionCompleted = true;
			if (mItemProcessListener != null)
			{
				mItemProcessListener.onProcessingComplete ();
			}
		}
	}
    
	/**
	 *  Stop transferring tasks with the item object
	 *  @param fileItem*/
	public synchronized void stopItem(QCL_FileItem fileItem) 
	{
		// Marks the item stopped (5) even when it is not running; the row is written once from the
		// active task if there is one and again from the mapped task.
		int position = mUploadList.indexOf(fileItem);
		if (position >= 0 && position < mUploadList.size())
		{
			if (fileItem != null)
			{		
				fileItem.setTransferStatus(5);
				DebugLog.log("fileItem: " + fileItem.getName());
				QfileUploadTask tempTask = mActiveTaskMap.remove(fileItem);
				if (tempTask != null)
				{
					tempTask.setOnUploadTaskListener(null);
					Future taskFuture = mActiveFutureTaskMap.remove(tempTask);
					if (taskFuture != null)
					{
						tempTask.cancel();
						taskFuture.cancel(true);
					}
					writeFileInfoIntoDB(tempTask.getServer(), fileItem, false, tempTask.getNetworkPolicy(), tempTask.getOverwritePolicy());
				}else{
					DebugLog.log("shall not happen, no task found in mActiveTaskMap!");
				}
				
				QfileUploadTask task = mFileItemToTaskMap.get(fileItem);
				if (task != null)
				{
					writeFileInfoIntoDB(task.getServer(), fileItem, false, task.getNetworkPolicy(), task.getOverwritePolicy());
				}
				
			}else{
				DebugLog.log("fileItem pointer = null");
			}
		}
	}
	
	/**
	 * Clears mIsAppPauseThread and resets every item except completed, skipped and stopped to
	 * waiting, so runs cancelled by stopCurrentRunningTaskAndThread are queued again; runs inline
	 * under the lock.
	 */
	public synchronized void startAllIncompletedNotStopTasksAndThread() 
	{
		if (mPrevoiusActionCompleted )
		{
			mIsAppPauseThread = false;
			mPrevoiusActionCompleted = false;
			if (mUploadList != null && mUploadList.size() > 0)
			{	
				QCL_FileItem fileItem = null;
				QfileUploadTask task = null;		
				ListIterator iterator = mUploadList.listIterator();	
				boolean uploadRule = getSharedPreferences("qsync_preferences",MODE_PRIVATE).getInt("upload_rule", 0)==1;	    
			    int overwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;
		        if (uploadRule) overwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_SKIP_EXISTING;
				
				while(iterator.hasNext())
				{
					fileItem = (QCL_FileItem) iterator.next();
					if ((fileItem.getTransferStatus() == 2) || 
						(fileItem.getTransferStatus() == 6)||
						(fileItem.getTransferStatus() == 5))
					{
						continue;
					}
					
					fileItem.setTransferStatus(0);
					task = mFileItemToTaskMap.get(fileItem);
					if (task != null)
					{
						task.setTransferedFileLengthInBytes(0);
						task.setAverageSpeed(0);
						writeFileInfoIntoDB(task.getServer(), fileItem, false, task.getNetworkPolicy(), task.getOverwritePolicy());
					}
				}
			}
			notificationInfo();			
			notifyTaskManagerThread ();
			mPrevoiusActionCompleted = true;
		}
	}
	
	/**
	 *  Pause transferring tasks with the item object
	 *  @param fileItem*/
	public synchronized void pauseItem(QCL_FileItem fileItem) 
	{
		// A stopped item (5) keeps its status; any other item becomes paused (7), its run is
		// cancelled and its row saved.
		int position = mUploadList.indexOf(fileItem);
		if (position >= 0 && position < mUploadList.size())
		{
			if (fileItem != null && fileItem.getTransferStatus() != 5)
			{		
				fileItem.setTransferStatus(7);
				DebugLog.log("fileItem: " + fileItem.getName());
				QfileUploadTask tempTask = mActiveTaskMap.remove(fileItem);
				if (tempTask != null)
				{
					tempTask.setOnUploadTaskListener(null);
					Future taskFuture = mActiveFutureTaskMap.remove(tempTask);
					if (taskFuture != null)
					{
						tempTask.cancel();
						taskFuture.cancel(true);
					}
					writeFileInfoIntoDB(tempTask.getServer(), fileItem, false, tempTask.getNetworkPolicy(), tempTask.getOverwritePolicy());
				}else{
					DebugLog.log("shall not happen, no task found in mActiveTaskMap!");
				}
				
				QfileUploadTask task = mFileItemToTaskMap.get(fileItem);
				if (task != null)
				{
					writeFileInfoIntoDB(task.getServer(), fileItem, false, task.getNetworkPolicy(), task.getOverwritePolicy());
				}
				
			}else{
				DebugLog.log("fileItem pointer = null");
			}
		}
	}
		
	/**
	 *  Get server host of a transfer item
	 *  @param fileItem object*/
	public synchronized String getServerHost(QCL_FileItem fileItem) 
	{
		// Returns null when the item is not in the list and "" when it has no task.
		if (mUploadList != null)
		{
			int position = mUploadList.indexOf(fileItem);
			if (position >= 0 && position < mUploadList.size() && fileItem != null)
			{			
				QfileUploadTask task = mFileItemToTaskMap.get(fileItem);
				if (task != null)
				{
					return task.getServerHost();
				}else{
					return "";
				}				
			}
		}
		return null;
	}
	
	
	/**
	 *  Get server name of a transfer item
	 *  @param fileItem object*/
	public synchronized String getServerName(QCL_FileItem fileItem) 
	{
		if (mUploadList != null)
		{
			int position = mUploadList.indexOf(fileItem);
			if (position >= 0 && position < mUploadList.size() && fileItem != null)
			{			
				QfileUploadTask task = mFileItemToTaskMap.get(fileItem);
				if (task != null)
				{
					return task.getServerName();
				}else{
					return "";
				}				
			}
		}
		return null;
	}
	
	/**
	 *  Get progress of a transfer item
	 *  @param fileItem object*/
	public synchronized int getProgress(QCL_FileItem fileItem) 
	{
		// Returns -1 when the item is not in the list and 0 when it has no task.
		if (mUploadList != null)
		{
			int position = mUploadList.indexOf(fileItem);
			if (position >= 0 && position < mUploadList.size() && fileItem != null)
			{			
				QfileUploadTask task = mFileItemToTaskMap.get(fileItem);
				if (task != null)
				{
					return task.getProgress();
				}else{
					return 0;
				}				
			}
		}
		return -1;
	}
	
	/**
	 *  Get transfer rate of a transfer item
	 *  @param fileItem object*/
	public synchronized float getAverageSpeed(QCL_FileItem fileItem) 
	{
		// Returns -1 when the item is not in the list and 0 when it has no task.
		if (mUploadList != null)
		{
			int position = mUploadList.indexOf(fileItem);
			if (position >= 0 && position < mUploadList.size() && fileItem != null)
			{			
				QfileUploadTask task = mFileItemToTaskMap.get(fileItem);
				if (task != null)
				{
					return task.getAverageSpeed();
				}else{
					return 0;
				}				
			}
		}
		return -1;
	}
	
	/**
	 *  Get transferred length in bytes of a transfer item
	 *  @param fileItem object*/
	public synchronized long getTransferedFileLengthInBytes(QCL_FileItem fileItem) 
	{
		// Returns 0 in every case where no task is found.
		if (mUploadList != null)
		{
			int position = mUploadList.indexOf(fileItem);
			if (position >= 0 && position < mUploadList.size() && fileItem != null)
			{			
				QfileUploadTask task = mFileItemToTaskMap.get(fileItem);
				if (task != null)
				{
					return task.getTransferedFileLengthInBytes();
				}			
			}
		}
		return 0;
	}
	
	/**
	 *  Get total file length in bytes of a transfer item
	 *  @param fileItem object*/
	public synchronized long getTotalFileLengthInBytes(QCL_FileItem fileItem) 
	{
		// Returns 0 in every case where no task is found.
		if (mUploadList != null)
		{
			int position = mUploadList.indexOf(fileItem);
			if (position >= 0 && position < mUploadList.size() && fileItem != null)
			{			
				QfileUploadTask task = mFileItemToTaskMap.get(fileItem);
				if (task != null)
				{
					return task.getTotalFileLengthBytes();
				}else{
					return 0;	
				}				
			}
		}
		return 0;
	}
	
	public String getInsertTime(QCL_FileItem fileItem) 
	{
		if (fileItem != null)
		{
			return fileItem.getInsertTime();
		}
		return "";
	}
	
    /* (non-Javadoc)
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(Intent intent) {
    	
    	// Every bind receives the same binder, whose getService() returns this instance.
    	return mBinder;

    }
    
	
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		// The handler threads are created only on the first onCreate in the process; the anonymous
		// handlers belong to that instance, so messages sent by later instances run against it.
		DebugLog.log("onCreate() called");
		super.onCreate();
		try
		{
			if (mHandlerThread == null && mHandler == null)
			{
				mHandlerThread = new HandlerThread("UploadServiceHandlerThread");
				mHandlerThread.start();
				mHandler = new Handler(mHandlerThread.getLooper()){
			
					public void handleMessage(Message msg){
						DebugLog.log("msg.what: " + msg.what);
						switch(msg.what){
						case INIT:
							try
							{
								mIsInitialized = false;
								// A new one-thread pool is made on each INIT.
								mThreadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(DEFAULT_THREAD_POOL_SIZE);	
								// This message waits behind INIT on the same thread, so it runs
								// after mIsInitialized has been set true below.
								mHandler.sendEmptyMessage(MANAGE_UPLOD_QUEUE);
								
								//Add items saved in DB into the upload list again.
								UploadDatabaseManager manager = new UploadDatabaseManager(UploadService.this);
								QfileUploadTask task = null;
								ArrayList<QfileUploadTask> resultList = null;
								resultList = manager.queryAll(UploadService.this);
								manager.close();
								
								Iterator iter = resultList.iterator();		
		
								while(iter.hasNext())
								{
									task = (QfileUploadTask) iter.next();
									addUploadItem(task.getServer(), task.getFileItem(), task.getFileItem().getTargetPath(), task.getNetworkPolicy(), task.getOverwritePolicy());
								}
								
								mShowNotification = true;
								mIsInitialized = true;
								mIsAppPauseThread = false;
								notifyTaskManagerThread ();
							}catch(Exception e){
								DebugLog.log(e);
							}
							break;
					
						// Cancels and clears everything and shuts down the pool; the saved rows
						// and the handler threads remain, so the next onCreate reuses the threads
						// and INIT reloads the rows.
						case DEINIT:							
							mShowNotification = false;
							mIsInitialized = false;
							mIsAppPauseThread = false;							
							removeAllItems();
							mThreadPool.shutdownNow();
							mThreadPool = null;
							mUploadList.clear();
							mFileItemToTaskMap.clear();
							mActiveFutureTaskMap.clear();
							resetUploadTaskListener();
							mActiveTaskMap.clear();
							break;
							
						case MANAGE_UPLOD_QUEUE:
							// The queue is managed only once INIT has finished and while no pause
							// set by stopCurrentRunningTaskAndThread is in effect.
							if (mIsInitialized == true && mIsAppPauseThread == false)
							{
								manageUploadQueue();
							}
							break;
						}
					}		
				};
			}
			
			if (mHandler != null && mHandlerThread != null)
			{
				// Sent on every onCreate, so each new instance reloads the pool and the saved
				// rows.
				mHandler.sendEmptyMessage(INIT);
			}
			
			if (mStatusHandlerThread == null && mStatusHandler == null)
			{
				mStatusHandlerThread = new HandlerThread("UploadServiceStatusHandlerThread");
				mStatusHandlerThread.start();
				mStatusHandler = new Handler(mStatusHandlerThread.getLooper()){
				
						public void handleMessage(Message msg){
							DebugLog.log("Status Handler: " + msg.what);
							switch(msg.what)
							{
							case STATUS_START_ALL_INCOMPLETED_TASKS:
								actionStartAllIncompletedTasks ();
								break;
							
							case STATUS_START_ALL_INCOMPLETED_TASKS_FORCE_3G:
								actionStartAllIncompletedTasksForce3G ();
								break;
								
							case STATUS_START_ALL_INCOMPLETE_AND_SKIPPED_TASKS:								
								break;
								
							case STATUS_START_ALL_INCOMPLETED_WIFI_PAUSED_TASKS:
								actionStartAllIncompletedWifiPausedTasks ();
								break;
								
							case STATUS_START_ALL_OVERWRITE_SKIPPED_TASKS:
								actionStartAllOverwriteSkippedTasks ();
								break;
								
							case STATUS_STOP_ALL_TASKS:
								actionStopAllTasks ();
								break;
								
							case STATUS_REMOVE_ALL_COMPLETED_TASKS:								
								actionRemoveAllCompletedTasks ();	
								break;
							
							case STATUS_REMOVE_ALL_TASKS:
								actionRemoveAllTasks ();
								break;
								
							case STATUS_PAUSE_ALL_TASKS:
								actionPauseAllTasks();								
								break;
								
							case STATUS_UPDATE_ALL_INCOMPLETED_TASKS_OVERWRITE_POLICY:
								changeAllIncompletedTaskPolicy ();
								break;
								
							case STATUS_REMOVE_ALL_SERVER_TASKS:
								QCL_Server server = (QCL_Server)msg.obj;
								if (server != null)
								{
									actionRemoveAllServerTasks (server);
								}				
								break;
								
							case STATUS_CANCEL_ALL_RUNNING_TASKS:								
								actionCancelAllRunningTasks ();	
								break;								
							}
						}
					};
			}
		}catch(Exception e)
		{
			DebugLog.log(e);
		}
		
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		DebugLog.log("onDestroy() called");		
		if (mHandler != null)
		{
			// A delayed auto-retry still pending is dropped before DEINIT is queued.
			mHandler.removeCallbacks(NotifyManageThreadRunnable);
		}
		if (mHandler != null && mHandlerThread != null)
		{
			mHandler.sendEmptyMessage(DEINIT);
		}
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onRebind(android.content.Intent)
	 */
	@Override
	public void onRebind(Intent intent) {
		DebugLog.log("onRebind() called");
		super.onRebind(intent);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStart(android.content.Intent, int)
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		DebugLog.log("onStart() called");
		super.onStart(intent, startId);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		DebugLog.log("onStartCommand() called");
		return super.onStartCommand(intent, flags, startId);
		
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onUnbind(android.content.Intent)
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		DebugLog.log("onUnbind() called");
		return super.onUnbind(intent);
	}

	/**
     * Runnable that notifies the task manager thread to manage the upload queue.
     */
    private final Runnable NotifyManageThreadRunnable = new Runnable() {        
        public void run() {
        	try
        	{
        		// Runs on the handler thread when posted there by manageUploadQueue, and queues a
        		// fresh MANAGE message.
        		notifyTaskManagerThread ();	
        	}catch(Exception e)
        	{
        		DebugLog.log(e);
        	}                  
        }
    };
	
	public SummaryInfo getUploadStatusInfo()
	{
		// Same rate choice as getUploadTransferRate, but this loop holds the lock on
		// mActiveTaskMap.
		mTransferRate = 0;
		QfileUploadTask task;
		if (mActiveTaskMap.size() > 0)
        {
			synchronized (mActiveTaskMap)
			{		
				for (Map.Entry<QCL_FileItem, QfileUploadTask> entry : mActiveTaskMap.entrySet()) 
				{		
		    		task = entry.getValue();
		    		if (task != null)
		    		{
		    			if (task.getAverageSpeed() > 0)
		    			{
		    				mTransferRate = task.getAverageSpeed();
		    				break;
		    			}
		    		}
				}
			}
        }
		
		
		// The counts are those last stored by notificationInfo, not recomputed here.
		return new SummaryInfo(getApplicationContext(), Integer.toString(mTotal), Integer.toString (mCompleted), Integer.toString(mFailed), Integer.toString(mIncomplete), Float.toString (mTransferRate));

	}
	
	
	private void showNotification()
	{
		try
		{
			notificationInfo();	
		}catch(Exception e)
		{
			DebugLog.log(e);
		}
	}
		
	private void notificationInfo ()
	{
		if (mUploadList != null)
		{
			// Recount from scratch; for example statuses [2, 6, 3, 0, 1, 5] give total 6,
			// completed 2, failed 1, waiting 1 and incomplete 4.
			int newTotal = 0, newCompleted = 0, newFailed = 0, newWaiting = 0;
			QCL_FileItem fileItem = null;
			newTotal = mUploadList.size ();
			ListIterator i = mUploadList.listIterator();
			while (i.hasNext())
			{
				fileItem = (QCL_FileItem)i.next();		
		
				if (fileItem.getTransferStatus() == 2 )
				{
					newCompleted++;
					continue;
				}
				
				if (fileItem.getTransferStatus() == 6 )
				{
					newCompleted++;
					continue;
				}
				if (fileItem.getTransferStatus() == 3 || 
			        fileItem.getTransferStatus() == 9 || 
				    fileItem.getTransferStatus() == 12 || 
			        fileItem.getTransferStatus() == 14)
				{
					newFailed++;
					continue;
				}
				
				if (fileItem.getTransferStatus() == 0 )
				{
					newWaiting++;
					continue;
				}				
			}
				
			mTotal = newTotal;
			mCompleted = newCompleted;
			mFailed = newFailed;
			mWaiting = newWaiting;
			// Incomplete is total minus completed, so running, stopped and paused items count here
			// as well as failed and waiting ones.
			mIncomplete = newTotal - newCompleted;
			
			CommonResource.setUploadInfo(Integer.toString(mTotal), Integer.toString(mCompleted), Integer.toString(mFailed), Integer.toString(mIncomplete));
			
			if (mShowNotification)
			{
				// The notification is updated only while mShowNotification is true, that is after
				// INIT and before DEINIT.
				CommonResource.updateNotification(this);
			}
			if (mOnUploadTransferListenerList.size() > 0)
			{
				for (OnUploadTransferListener listener: mOnUploadTransferListenerList)
				{
					if (listener != null)
					{
						// Listeners receive the incomplete count and the rate of the first active
						// task with a positive speed.
						listener.onUploadTransfer(mIncomplete, getUploadTransferRate ());
					}
				}
			}
		}
	}
	
	/**
	 * Upsert keyed by server ID, target path and file name, the key deletes match too: it inserts
	 * when no row matches and updates otherwise. Status and policies are stored as strings. A null
	 * server is logged and nothing is written.
	 */
	private synchronized void writeFileInfoIntoDB(QCL_Server serverInfo, QCL_FileItem file, boolean updateCompletetime, int networkPolicy, int overwritePolicy)
	{		
		if (serverInfo == null)
		{		
			DebugLog.logE("Server is null");
			return;
		}		
		DebugLog.log("serverInfo.getUniqueID(): " + serverInfo.getUniqueID() + ", file.getTargetPath(): " + file.getTargetPath() + ", file.getName(): " + file.getName());
		// The row keeps the server's connection and login fields so INIT can rebuild the task from
		// it alone.
		ContentValues values = new ContentValues();

		values.put("server_id", serverInfo.getUniqueID());
		values.put("server_name", serverInfo.getName());
		values.put("server_host", serverInfo.getHost());
		values.put("server_local_ip", serverInfo.getLocalIPstring());
		values.put("server_mycloudnas_name", serverInfo.getMycloudnas());
		values.put("server_ddns", serverInfo.getDDNS());
		values.put("server_external_ip", serverInfo.getExternalIP());
		values.put("server_port", serverInfo.getPort());
		values.put("ssl_login", serverInfo.getSSL());
		values.put("user_name", serverInfo.getUsername());		
		values.put("password", serverInfo.getPassword());
		
		values.put("file_size", file.getSize());
		values.put("source_file_name", file.getName());
		// Uploads keep the local name, so the source and destination names are the same.
		values.put("destination_file_name", file.getName());
		
		values.put("from_path", file.getPath());
		values.put("to_path", file.getTargetPath());
		values.put("task_status",  Integer.toString(file.getTransferStatus()));
		values.put("task_action",  "Upload");
		values.put("content_type", "File");
		values.put("insert_time", file.getInsertTime());
		values.put("modify_time", file.getTime());
		values.put("network_policy", Integer.valueOf(networkPolicy).toString());
		values.put("overwrite_policy", Integer.valueOf(overwritePolicy).toString());
		// complete_time is written only when asked, so other writes keep the stored value.
		if (updateCompletetime)
		{
			values.put("complete_time", file.getCompleteTime());
		}
		UploadDatabaseManager manager = new UploadDatabaseManager(UploadService.this);
		// The key is server unique ID, target path and file name; two items sharing all three
		// share one row.
		if (manager.getCount(serverInfo.getUniqueID(), file.getTargetPath(), file.getName()) == 0)
		{
			manager.insert(values);
		}else{
			manager.update(values, serverInfo.getUniqueID(), file.getTargetPath(), file.getName(), updateCompletetime);
		}
		manager.close();
	}
	
	/**
	 * serverInfo must not be null; its unique ID selects the rows to delete.
	 */
	private synchronized void deleteByServerIdFromDB(QCL_Server serverInfo)
	{
		UploadDatabaseManager manager = new UploadDatabaseManager(UploadService.this);
		manager.deleteByServerId(serverInfo.getUniqueID());
		manager.close();	
	}
	
	/**
	 * A null server deletes nothing; deleteAll true clears the whole table, and every caller here
	 * passes false.
	 */
	private synchronized void deleteFileInfoFromDB(QCL_Server serverInfo, QCL_FileItem file, boolean deleteAll)
	{	
		if (serverInfo == null)
		{		
			return;
		}
		
		DebugLog.log("serverInfo.getUniqueID(): " + serverInfo.getUniqueID() + ", file.getTargetPath(): " + file.getTargetPath() + ", file.getName(): " + file.getName());
		UploadDatabaseManager manager = new UploadDatabaseManager(UploadService.this);
		if (!deleteAll)
		{
			manager.delete(serverInfo.getUniqueID(), file.getTargetPath(), file.getName());
		}else{
			manager.deleteAll();
		}
		manager.close();		
	}
	
	
	
	private synchronized void deleteAllFileInfoFromDB()
	{	
		UploadDatabaseManager manager = new UploadDatabaseManager(UploadService.this);		
		manager.deleteAll();
		manager.close();		
	}
	

	/**
	 * Receives a task's result, sets the item's final status unless the run was cancelled, frees
	 * its active slot, saves the row and always posts the next queue pass from the finally block.
	 */
	@Override
	public void update(Observable observable, Object data) 
	{
		try
		{	
			QfileUploadTask task = (QfileUploadTask) observable;
			QfileTaskResult taskResult = (QfileTaskResult) data;
			
			if (task != null && taskResult != null)
			{				
				// The item is found by the result's file item; a missing item skips the status and
				// row updates but still refreshes counts.
				int position = mUploadList.indexOf(taskResult.mFileItem);
				
				if (position != -1 && position < mUploadList.size())
				{
					QCL_FileItem fileItem = (QCL_FileItem) mUploadList.get(position);
					if (fileItem != null)
					{
						boolean updateCompleteTime = false;
						DebugLog.log("item.getName(): " + fileItem.getName());
						
						
						// A cancelled run keeps the status that stop, pause or cancel gave it.
						if (!task.isCancelled())
				    	{
				    		if (taskResult.getError() == QfileTaskResult.ReturnCode.SUCCESS)
				    		{
				    			updateCompleteTime = true;
				    			fileItem.setTransferStatus(2);
				    		}else if (taskResult.getError() == QfileTaskResult.ReturnCode.SKIPPED)
				    		{
				    			updateCompleteTime = true;
				    			fileItem.setTransferStatus(6);
				    		}else{
				    			// FAILED_WIFI_ONLY becomes paused (7), AUTHFAILED 9,
				    			// FAILED_SSLCERTIFICATE 12 and any other error 3; status 14 is
				    			// never set here.
				    			if (taskResult.getError() == QfileTaskResult.ReturnCode.FAILED_WIFI_ONLY)
				    			{
				    				fileItem.setTransferStatus(7);
				    			}else if (taskResult.getError() == QfileTaskResult.ReturnCode.AUTHFAILED)
				    			{
				    				fileItem.setTransferStatus(9);
				    			}else if (taskResult.getError() == QfileTaskResult.ReturnCode.FAILED_SSLCERTIFICATE)
				    			{
				    				fileItem.setTransferStatus(12);
				    			}else{
					    			DebugLog.log("item.getTransferStatus() = FileListDefineValue.DONE_FAILED");
					    			fileItem.setTransferStatus(3);
				    			}				    			
				    		}
				    	}
				    	
				    	//remove transfered task from mActiveFutureTaskMap and mActiveTaskMap
				    	mActiveFutureTaskMap.remove(task);
				    	// The slot is freed even for a cancelled run, so the next pass can start
				    	// another item.
				    	QfileUploadTask activeTask = mActiveTaskMap.remove(fileItem);
				    	if (activeTask != null)
				    	{
				    		activeTask.setOnUploadTaskListener(null);
				    	}
				    	if (updateCompleteTime)
				    	{
				    		// Completed and skipped items get a fresh complete time, which orders
				    		// the completed section of getUploadList.
				    		fileItem.setCompleteTime(QCL_HelperUtil.getUTCDateTimeNow());
				    	}
				    	writeFileInfoIntoDB(task.getServer(), fileItem, updateCompleteTime, task.getNetworkPolicy(), task.getOverwritePolicy());
				    	
					}else{
						DebugLog.log("mUploadList.get(index) is null! index: " + position);
					}
				}else{
					DebugLog.log("mUploadList.get(index) out of bound! index: " + position);
				}
				showNotification();
						
			}else{
				DebugLog.log("taskFuture.get() is null!");
			}
		}catch(Exception e)
		{
    		DebugLog.log(e);
		}finally
		{				
			//Manage upload queue
			notifyTaskManagerThread ();
		}
	}
	
	public void setItemProcessListener(ItemProcessListenerInterface listener)
	{
		mItemProcessListener = listener;
	}
	
	/**
	 * enable true adds the listener once and ignores duplicates; enable false removes it.
	 */
	public void setOnUploadTransferListener(UploadService.OnUploadTransferListener listener, boolean enable) 
	{
		if (enable == false)
		{
			mOnUploadTransferListenerList.remove(listener);
		}else{
			if (mOnUploadTransferListenerList.contains(listener) == false) 
			{
				mOnUploadTransferListenerList.add(listener);
			}
		}
    }
	
	/**
	 * Returns the average speed of the first active task with a positive speed, or 0 when none
	 * qualifies, and stores it in mTransferRate.
	 */
	private float getUploadTransferRate ()
	{
		mTransferRate = 0;
		QfileUploadTask task;
		if (mActiveTaskMap.size() > 0)
        {
			Iterator iterator = mActiveTaskMap.entrySet().iterator();
			Map.Entry<QCL_FileItem, QfileUploadTask> entry;
			while(iterator.hasNext())
			{
				entry = (Map.Entry<QCL_FileItem, QfileUploadTask>)iterator.next();
	    		task = entry.getValue();
	    		if (task != null)
	    		{
	    			if (task.getAverageSpeed() > 0)
	    			{
	    				mTransferRate = task.getAverageSpeed();
	    				break;
	    			}
	    		}
			}
        }

		return mTransferRate;	
	}
	
	/**
	 * Detaches the UI progress listener from every active task so cancelled runs stop reporting
	 * progress.
	 */
	private void resetUploadTaskListener ()
	{
		QfileUploadTask task;
		if (mActiveTaskMap.size() > 0)
        {
			Iterator iterator = mActiveTaskMap.entrySet().iterator();
			Map.Entry<QCL_FileItem, QfileUploadTask> entry;
			while(iterator.hasNext())
			{
				entry = (Map.Entry<QCL_FileItem, QfileUploadTask>)iterator.next();
	    		task = entry.getValue();
	    		if (task != null)
	    		{
	    			task.setOnUploadTaskListener(null);
	    		}
			}
        }
	}
	
	/**
	 * Attached to each task on submission; forwards the task's progress rate to every UI listener
	 * together with the current incomplete count.
	 */
	private QfileUploadTask.OnUploadTaskListener mOnUploadTaskListener = new QfileUploadTask.OnUploadTaskListener ()
	{
		@Override
		public void onUploadTask(float result) 
		{
			if (mOnUploadTransferListenerList.size() <= 0)
			{
				return;
			}		
			if (mOnUploadTransferListenerList.size() > 0)
			{
				for (OnUploadTransferListener listener: mOnUploadTransferListenerList)
				{
					if (listener != null)
					{
						listener.onUploadTransfer(mIncomplete, result);
					}
				}
			}		
		}			
	};
}
