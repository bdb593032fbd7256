package com.zendavel.qsync.common.backgroundtask;

import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps every NAS background task started in this process (delete, copy, move, compress). Between
 * startUpdateStatus and stopUpdateStatus one update thread asks each running task for its state,
 * about once a second, and tells every registered listener after each query. With no running task
 * the thread waits until one is added.
 */
public class BackgroundTaskManager {

	private static final long UPDATE_INTERVAL_MS = 1000;

	private static BackgroundTaskManager mInstance = null;

	private final ArrayList<BackgroundTask> mTaskList = new ArrayList<BackgroundTask>();
	/** Listeners may remove themselves from inside onUpdate, so the list is copied on write. */
	private final CopyOnWriteArrayList<StatusUpdateListener> mListeners = new CopyOnWriteArrayList<StatusUpdateListener>();
	private Thread mUpdateThread = null;

	private BackgroundTaskManager(){

	}

	public static synchronized BackgroundTaskManager getInstance(){
		if(mInstance == null){
			mInstance = new BackgroundTaskManager();
		}
		return mInstance;
	}

	public void add(BackgroundTask task){
		if(task == null)
			return;
		synchronized (mTaskList) {
			mTaskList.add(task);
			// Wakes the update thread if it waits for a running task.
			mTaskList.notifyAll();
		}
	}

	/**
	 * A copy of the tasks in the order they were added, for the task list screen.
	 */
	public ArrayList<BackgroundTask> getTaskList(){
		synchronized (mTaskList) {
			return new ArrayList<BackgroundTask>(mTaskList);
		}
	}

	/**
	 * Tasks not completed successfully: running ones and those that failed or were cancelled.
	 */
	public int getIncompleteTaskCount(){
		int count = 0;
		for(BackgroundTask task : getTaskList()){
			if(task.isRunning() || !task.hasCompleted())
				count++;
		}
		return count;
	}

	public int getRunningTaskCount(){
		int count = 0;
		for(BackgroundTask task : getTaskList()){
			if(task.isRunning())
				count++;
		}
		return count;
	}

	/**
	 * register true adds the listener (once), false removes it.
	 */
	public void setStatusUpdateListener(StatusUpdateListener listener, boolean register){
		if(listener == null)
			return;
		if(register){
			mListeners.addIfAbsent(listener);
		}else{
			mListeners.remove(listener);
		}
	}

	/**
	 * Starts the update thread; does nothing while it already runs.
	 */
	public synchronized void startUpdateStatus(){
		if(mUpdateThread != null)
			return;
		mUpdateThread = new Thread(new Runnable() {
			@Override
			public void run() {
				updateStatus(Thread.currentThread());
			}
		}, "BackgroundTaskManager");
		// Waits forever when no task runs, so it must not keep the process alive.
		mUpdateThread.setDaemon(true);
		mUpdateThread.start();
	}

	public synchronized void stopUpdateStatus(){
		if(mUpdateThread == null)
			return;
		mUpdateThread.interrupt();
		mUpdateThread = null;
	}

	//
	// private method
	//
	private synchronized boolean isCurrentUpdateThread(Thread thread){
		return mUpdateThread == thread;
	}

	private void updateStatus(Thread self){
		try {
			while(isCurrentUpdateThread(self)){
				ArrayList<BackgroundTask> running = new ArrayList<BackgroundTask>();
				synchronized (mTaskList) {
					for(BackgroundTask task : mTaskList){
						if(task.isRunning())
							running.add(task);
					}
					if(running.isEmpty()){
						mTaskList.wait();
						continue;
					}
				}
				for(BackgroundTask task : running){
					if(!isCurrentUpdateThread(self))
						return;
					task.queryStatus();
					for(StatusUpdateListener listener : mListeners){
						try {
							listener.onUpdate(task);
						} catch (Exception e) {
							DebugLog.log(e);
						}
					}
				}
				Thread.sleep(UPDATE_INTERVAL_MS);
			}
		} catch (InterruptedException e) {
			DebugLog.log("BackgroundTaskManager - update stopped");
		}
	}
}
