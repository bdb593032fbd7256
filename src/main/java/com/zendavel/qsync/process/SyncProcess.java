/*
 * Takes file items for sync checking, runs one SyncProcessTask per file on a two-thread pool with
 * at most two active at once, and acts on each task's decision when it finishes. Control runs
 * through a background HandlerThread: INIT builds the pool, each MANAGE_QUEUE pass dispatches at
 * most one pending item, and DEINIT shuts down and clears everything. Pending items sit in
 * mProcessList and mFileItemToTaskMap, and running ones sit in mActiveTaskMap and
 * mActiveFutureTaskMap. update() receives each result and queues transfers, edits sync records,
 * notifies the listener or shows a conflict dialog. onInit must run before addItems or any
 * notifyTaskManagerThread call, because those dereference mHandler.
 */
package com.zendavel.qsync.process;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

import com.zendavel.qsync.R;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.common.SystemConfig;
import com.zendavel.qsync.transferstatus.TransferManager;
import com.zendavel.qsync.transferstatus.TransferStatusDefineValue.ActionTodo;
import com.zendavel.qsync.transferstatus.TransferStatusDefineValue.TypeCode;
import com.zendavel.qsync.transferstatus.TransferTaskParam;
import com.zendavel.qsync.transferstatus.TransferTaskParam.SyncType;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.definevalue.QCL_FileTransferPolicy;
import com.lanmetro.common.library.util.QCL_FileSizeConvert;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

@Deprecated
public class SyncProcess implements Observer {
	private final static String TAG = "SyncProcess - ";
	/**
	 * Message code for a queue pass on the handler thread; it must differ from INIT (0) and DEINIT
	 * (1), which share the same switch.
	 */
	public static final int MANAGE_QUEUE = 2;
	private final static int INIT = 0;
	private final static int DEINIT = 1;
	private Context mContext = null;
	private QCL_Session mSession = null;
	/**
	 * Thread count of the fixed pool; DEFAULT_ACTIVE_TASK_LIMIT separately caps how many tasks
	 * manageQueue submits.
	 */
	private final static int DEFAULT_THREAD_POOL_SIZE = 2;
	private final static int DEFAULT_THREAD_POOL_QUEUED_TASK_COUNT = 2;
	private Handler mHandler = null;
	private HandlerThread mHandlerThread = null;
	private ThreadPoolExecutor mThreadPool = null;
	/**
	 * Pending items in FIFO order; manageQueue always takes index 0. An item leaves this list once
	 * it is dispatched, so running items are not in it.
	 */
	private CopyOnWriteArrayList<QCL_FileItem> mProcessList = new CopyOnWriteArrayList<QCL_FileItem>();
	/**
	 * Running item to task; its size is compared with DEFAULT_ACTIVE_TASK_LIMIT to decide whether
	 * another task may start, and update() removes entries to free a slot.
	 */
	private ConcurrentHashMap<QCL_FileItem, SyncProcessTask> mActiveTaskMap = new ConcurrentHashMap<QCL_FileItem, SyncProcessTask>();
	/**
	 * Running task to the Future returned by the pool, kept so removal paths can cancel with
	 * interruption.
	 */
	private ConcurrentHashMap<SyncProcessTask, Future<SyncProcessResult>> mActiveFutureTaskMap = new ConcurrentHashMap<SyncProcessTask, Future<SyncProcessResult>>();
	/**
	 * Pending item to the task built for it in addItems; manageQueue looks the task up here and
	 * removes the entry once it dispatches the item.
	 */
	private ConcurrentHashMap<QCL_FileItem, SyncProcessTask> mFileItemToTaskMap = new ConcurrentHashMap<QCL_FileItem, SyncProcessTask>();
	private TransferManager mTransferManager = null;
	private SyncProcessListener mProcessListener = null;
	/**
	 * The single conflict dialog; while it is showing, further conflicts get no second dialog.
	 */
	private AlertDialog mAlertDialog = null;
	/**
	 * Both flags gate MANAGE_QUEUE: a pass runs only while initialized and not paused, and INIT
	 * and DEINIT both reset the pause flag to false.
	 */
	private boolean mIsInitialized = false;
	private boolean mIsAppPauseThread = false;

	public SyncProcess(Context context, QCL_Session session) {
		mContext = context;
		mSession = session;
	}

	/**
	 * Creates the handler thread only when neither it nor the handler exists, so a later onInit
	 * after onDeinit reuses the same thread. It still sends INIT on every call.
	 */
	public void onInit() {
		try{
			if (mHandlerThread == null && mHandler == null) {
				mHandlerThread = new HandlerThread("SyncProcessHandlerThread");
				mHandlerThread.start();
				mHandler = new Handler(mHandlerThread.getLooper()) {
					@Override
					public void handleMessage(Message msg) {
						switch (msg.what) {
							case INIT: {
								mIsInitialized = false;
								try {
									// The cast relies on newFixedThreadPool returning a
									// ThreadPoolExecutor; manageQueue needs that type for
									// getActiveCount and getQueue.
									mThreadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(DEFAULT_THREAD_POOL_SIZE);
								} catch (Exception e) {
									DebugLog.log(e);
								}
								mIsInitialized = true;
								mIsAppPauseThread = false;
								// Starts a queue pass right after the pool exists, so items added
								// before INIT was handled get dispatched.
								notifyTaskManagerThread();
								break;
							}
							case DEINIT: {
								try {
									mIsInitialized = false;
									mIsAppPauseThread = false;
									// shutdownNow interrupts running tasks. The collections are
									// then emptied so no later pass resubmits anything, and tasks
									// stopped this way are not cancelled one by one.
									mThreadPool.shutdownNow();
									mProcessList.clear();
									mFileItemToTaskMap.clear();
									mActiveFutureTaskMap.clear();
									mActiveTaskMap.clear();
								} catch (Exception e) {
									DebugLog.log(e);
								}
								break;
							}
							case MANAGE_QUEUE: {
								// MANAGE_QUEUE messages that arrive before INIT or after DEINIT
								// are dropped, not deferred.
								if (mIsInitialized && !mIsAppPauseThread) {
									manageQueue();
								}
								break;
							}
						}
					}

				};
			}
			if (mHandler != null && mHandlerThread != null) {
				mHandler.sendEmptyMessage(INIT);
			}
			// Reuses the shared TransferManager when one exists; otherwise it is created with this
			// session's server.
			mTransferManager = TransferManager.getInstance();
			if(mTransferManager == null){
				mTransferManager = TransferManager.initialize(mContext, mSession.getServer());
			}
		}catch (Exception e){
			DebugLog.log(e);
		}
	}

	/**
	 * Drops any posted notify runnable, then queues DEINIT behind whatever is already waiting on
	 * the looper. The thread itself is not quit.
	 */
	public void onDeinit() {
		if (mHandler != null) {
			mHandler.removeCallbacks(notifyManageThreadRunnable);
		}
		if (mHandler != null && mHandlerThread != null) {
			mHandler.sendEmptyMessage(DEINIT);
		}
	}

	/**
	 * Wraps notifyTaskManagerThread so an exception is logged instead of thrown. Any posted copy
	 * is removed in onDeinit and manageQueue.
	 */
	private final Runnable notifyManageThreadRunnable = new Runnable(){
			public void run(){
			try{
				notifyTaskManagerThread();
			}catch(Exception e){
				DebugLog.log(e);
			}
		}
	};
	/**
	 * Each call posts one MANAGE_QUEUE message, and each message dispatches at most one item.
	 */
	public void notifyTaskManagerThread(){
				mHandler.sendEmptyMessage(MANAGE_QUEUE);
	}

	/**
	 * Synchronized with the other queue methods so list and map updates are not interleaved. Items
	 * already pending (by contains, so by equals) and folder types are skipped. One queue pass is
	 * requested even if every item was skipped.
	 */
	public synchronized void addItems(ArrayList<QCL_FileItem> itemList) {
		if (itemList == null || itemList.size() == 0) {
			return;
		}
		for (QCL_FileItem item : itemList) {
			if (mProcessList.contains(item)) {
				continue;
			}
			if (CommonResource.isFolderType(item.getType())) {
				continue;
			}
			mProcessList.add(item);

			// The task is only prepared here and registers this object as its observer so update()
			// receives the result. Submission to the pool happens later in manageQueue.
			SyncProcessTask processTask = new SyncProcessTask();
			processTask.setContext(mContext);
			processTask.setFileItem(item);
			processTask.setSession(mSession);
			processTask.addObserver(this);

			mFileItemToTaskMap.put(item, processTask);
		}
		notifyTaskManagerThread();
	}

	@Deprecated
	public synchronized void removeItems(ArrayList<QCL_FileItem> itemList) {
		if (itemList == null || itemList.size() == 0) {
			return;
		}
		if (mProcessList.size() == 0) {
			return;
		}

		int position;
		for (QCL_FileItem fileItem : itemList) {
			position = SystemConfig.findFileItemInList(mProcessList, fileItem);
			// findFileItemInList returns a negative position when the item is absent; the range
			// check skips such items.
			if ((position >= 0) && (position < mProcessList.size())) {
				if (fileItem != null) {
					mProcessList.remove(position);
					DebugLog.log("mFileItemToTaskMap.remove(fileItem): " + fileItem.getName());
					SyncProcessTask task = mFileItemToTaskMap.remove(fileItem);
					DebugLog.log("fileItem: " + fileItem.getName());
					SyncProcessTask removeActiveTask = mActiveTaskMap.remove(fileItem);
					if (removeActiveTask != null) {
						removeActiveTask.setOnTaskListener(null);
						Future<SyncProcessResult> removeTaskFuture = mActiveFutureTaskMap.remove(removeActiveTask);
						if (removeTaskFuture != null) {
							// The task is cancelled before the Future, and update() does nothing
							// for a task whose isCancelled() is true, apart from advancing the
							// queue.
							removeActiveTask.cancel();
							removeTaskFuture.cancel(true);
						}
					} else {
						DebugLog.log("shall not happen, no task found in mActiveTaskMap!");
					}
				}
			}
		}
	}

	/**
	 * Cancels every running task that still has a Future, empties all four collections, then stops
	 * all sync download and sync upload transfers already handed to TransferManager.
	 */
	public synchronized void removeAllItems() {
		for (Map.Entry<QCL_FileItem, SyncProcessTask> entry : mActiveTaskMap.entrySet()) {
			SyncProcessTask removeActiveTask = entry.getValue();
			Future<SyncProcessResult> removeActiveTaskFuture = mActiveFutureTaskMap.remove(removeActiveTask);
			if (removeActiveTaskFuture != null) {
				removeActiveTask.cancel();
				removeActiveTaskFuture.cancel(true);
			}
		}
		mActiveTaskMap.clear();
		mActiveFutureTaskMap.clear();
		mProcessList.clear();
		mFileItemToTaskMap.clear();
		if (mTransferManager != null) {
			mTransferManager.stopAllTask(TypeCode.TYPE_SYNC_DOWNLOAD);
			mTransferManager.stopAllTask(TypeCode.TYPE_SYNC_UPLOAD);
		}

	}

	private final static int DEFAULT_ACTIVE_TASK_LIMIT = 2;

	/**
	 * Starts at most one task per call. Example: with one active task, 1 < 2, so the head item is
	 * submitted and the active count becomes 2; the next pass then does nothing until update()
	 * removes a finished task. A second concurrent task starts only when another MANAGE_QUEUE
	 * arrives, for example from addItems or a finished task.
	 */
	public synchronized void manageQueue() {
		if (mProcessList.size() > 0) {
			DebugLog.log("mThreadPool.getActiveCount(): " + mThreadPool.getActiveCount());
			DebugLog.log("mThreadPool.getQueue().size(): " + mThreadPool.getQueue().size());
			DebugLog.log("mActiveFutureTaskMap.size(): " + mActiveFutureTaskMap.size());
			DebugLog.log("mActiveTaskMap.size(): " + mActiveTaskMap.size());
			if (mActiveTaskMap.size() < DEFAULT_ACTIVE_TASK_LIMIT) {
				boolean doProcess = true;
				QCL_FileItem processItem = mProcessList.get(0);
				if (mHandler != null) {
					// This pass is handling the queue now, so a posted notify runnable would only
					// repeat it.
					mHandler.removeCallbacks(notifyManageThreadRunnable);
				}
				if (processItem == null) {
					doProcess = false;
				}
				if (doProcess) {
					SyncProcessTask task = mFileItemToTaskMap.get(processItem);
					if (task != null) {
						Future<SyncProcessResult> newFuture = mThreadPool.submit(task);
						mActiveFutureTaskMap.put(task, newFuture);
						mActiveTaskMap.put(processItem, task);
						task.setOnTaskListener(mTaskListener);
					} else {
						// The head item has no prepared task; it is still dropped below, and
						// another pass is requested so the next item gets a turn.
						notifyTaskManagerThread();
					}
					// Removal is by object, not index, so it removes the first equal item.
					mProcessList.remove(processItem);
					mFileItemToTaskMap.remove(processItem);
				}
			}
		}
	}

	/**
	 * Called when a task has finished; acts on the decision carried by its result.
	 *
	 * @param observable the finished SyncProcessTask
	 * @param arg        the SyncProcessResult of the task
	 */
	@Override
	public void update(Observable observable, Object arg) {
		// The finally block always requests a queue pass, so the queue advances after a cancel, a
		// non-matching error code, a null result or an exception.
		try {
			SyncProcessTask task = ((SyncProcessTask) observable);
			SyncProcessResult result = (SyncProcessResult) arg;
			if (task != null && result != null) {
				QCL_FileItem item = result.getFileItem();
				// Frees the active slot and detaches the listener before any decision is handled,
				// so the pass from finally can start the next item.
				SyncProcessTask removeTask = mActiveTaskMap.remove(item);
				if (removeTask != null) {
					removeTask.setOnTaskListener(null);
				}
				mActiveFutureTaskMap.remove(task);
				if (item != null) {
					DebugLog.log("SyncProcess update() item.getName(): " + item.getName());
					//Cancelled by user
					if (task.isCancelled()) {
						return;
					}
					// Only a result whose error code equals 81 reaches the decision switch; any
					// other code results only in the queue pass.
					if (result.getErrorCode() != 81) {
						return;
					}
					DebugLog.log("SyncProcess update() Decision: " + result.getDecision());
					switch (result.getDecision()) {
						case NOT_THING: {
							DebugLog.log("SyncProcess - NOT_THING");
							break;
						}
						case DOWNLOAD: { //download a file to local
							DebugLog.log("SyncProcess - DOWNLOAD");
							//transferManger add a new transfer item
								if (mTransferManager != null) {
									// Downloads are queued as OFFLINE_BROWSE to the item's target
									// path; the UPLOAD case below uses NOT_SYNC instead.
									mTransferManager.addTransferItem(TypeCode.TYPE_SYNC_DOWNLOAD, new TransferTaskParam("SyncProcess@DOWNLOAD", ActionTodo.DOWNLOAD,
											mSession.getServer(), item, item.getTargetPath(), SyncType.OFFLINE_BROWSE));
								}
							break;
						}
						case DELETE_SYNCED_VIEW: {
							DebugLog.log("SyncProcess - DELETE_SYNCED_VIEW");
							SyncProcessHelper.getInstance(mContext).removeSyncedViewInfo(item, mSession.getServer());
							break;
						}
						case DELETE_NAS_FILE: {
							DebugLog.log("SyncProcess - DELETE_NAS_FILE");
							//delete DB Info
							SyncProcessHelper.getInstance(mContext).removeSyncedViewInfo(item, mSession.getServer());
							if (mProcessListener != null) {
								mProcessListener.updateStatus(SyncProcessListener.Status.DELETE_NAS_FILE);
							}
							break;
						}
						case UPLOAD: {
							DebugLog.log("SyncProcess - UPLOAD");
							if (mTransferManager != null) {
								mTransferManager.addTransferItem(TypeCode.TYPE_SYNC_UPLOAD, new TransferTaskParam("SyncProcess@UPLOAD", ActionTodo.UPLOAD, mSession.getServer(), item, item.getTargetPath(), SyncType.NOT_SYNC));
							}
							break;
						}
						case UPDATE_SYNCED_VIEW: {
							DebugLog.log("SyncProcess - UPDATE_SYNCED_VIEW");
							SyncProcessHelper.getInstance(mContext).updateSyncedViewInfo(item, mSession.getServer());
							break;
						}
						case DELETE_LOCAL_FILE: {
							DebugLog.log("SyncProcess - DELETE_LOCAL_FILE");
							//delete DB Info
							SyncProcessHelper.getInstance(mContext).removeOfflineFileInfo(item, mSession.getServer(), false);
							SyncProcessHelper.getInstance(mContext).removeSyncedViewInfo(item, mSession.getServer());
							if (mProcessListener != null) {
								mProcessListener.updateStatus(SyncProcessListener.Status.DELETE_LOCAL_FILE);
							}
							break;
						}
						case IDENTICAL: {
							DebugLog.log("SyncProcess - IDENTICAL");
							break;
						}
						case CONFLICT: {
							DebugLog.log("SyncProcess - CONFLICT");
							// The key "conflict_ploicy" must match the key the dialog buttons
							// write. When nothing is stored, 5 is read and the dialog is shown.
							SharedPreferences pref = mContext.getSharedPreferences("qsync_preference_preferences", Context.MODE_PRIVATE);
							int mCurrentConflictPolicyMode = pref.getInt("conflict_ploicy", 5); //5 = ask the user
							// Stored policy values: 1 and 4 queue a download, 2 and 3 queue an
							// upload, all with OVERWRITE_RULE_USE_PREFERENCE. 5 shows the dialog,
							// and any other value does nothing.
							switch (mCurrentConflictPolicyMode) {
								case 1: {
									if (mTransferManager != null) {
										mTransferManager.addTransferItem(TypeCode.TYPE_SYNC_DOWNLOAD, new TransferTaskParam("SyncProcess@CONFLICT_2", ActionTodo.DOWNLOAD, mSession.getServer(), item, item.getTargetPath(), SyncType.OFFLINE_BROWSE), QCL_FileTransferPolicy.OverWriteRule.OVERWRITE_RULE_USE_PREFERENCE);
									}
									break;
								}
								case 2: {
									if (mTransferManager != null) {
										mTransferManager.addTransferItem(TypeCode.TYPE_SYNC_UPLOAD, new TransferTaskParam("SyncProcess@CONFLICT_1", ActionTodo.UPLOAD, mSession.getServer(), item, item.getTargetPath(), SyncType.OFFLINE_BROWSE), QCL_FileTransferPolicy.OverWriteRule.OVERWRITE_RULE_USE_PREFERENCE);
									}
									break;
								}
								case 3: {
									if (mTransferManager != null) {
										mTransferManager.addTransferItem(TypeCode.TYPE_SYNC_UPLOAD, new TransferTaskParam("SyncProcess@CONFLICT_3", ActionTodo.UPLOAD, mSession.getServer(), item, item.getTargetPath(), SyncType.OFFLINE_BROWSE), QCL_FileTransferPolicy.OverWriteRule.OVERWRITE_RULE_USE_PREFERENCE);
									}
									break;
								}
								case 4: {
									if (mTransferManager != null) {
										mTransferManager.addTransferItem(TypeCode.TYPE_SYNC_DOWNLOAD, new TransferTaskParam("SyncProcess@CONFLICT_4", ActionTodo.DOWNLOAD, mSession.getServer(), item, item.getTargetPath(), SyncType.OFFLINE_BROWSE), QCL_FileTransferPolicy.OverWriteRule.OVERWRITE_RULE_USE_PREFERENCE);
									}
									break;
								}
								case 5: {
									QCL_FileItem nasFileItem = null;
									// The other side of the conflict arrives as extra info. If it
									// is not a QCL_FileItem, no dialog is shown and nothing is
									// queued.
									if (result.getExtraInfo() instanceof QCL_FileItem) {
										nasFileItem = (QCL_FileItem) result.getExtraInfo();
									}
									if (nasFileItem != null && item != null) {
										showConflictPolicyDialog(item, nasFileItem);
									}
									break;
								}
								default: {
									//nothing to do
									break;
								}
							}
							break;
						}
						case OFFLINE_FILE_NON_EXIST: {
							DebugLog.log("SyncProcess - OFFLINE_FILE_NON_EXIST");
							if (mTransferManager != null) {
								mTransferManager.addTransferItem(TypeCode.TYPE_SYNC_DOWNLOAD, new TransferTaskParam("SyncProcess@OFFLINE_FILE_NON_EXIST", ActionTodo.DOWNLOAD, mSession.getServer(), item, item.getTargetPath(), SyncType.OFFLINE_BROWSE), QCL_FileTransferPolicy.OverWriteRule.OVERWRITE_RULE_USE_PREFERENCE);
							}
							break;
						}
						case NAS_FILE_NON_EXIST: {
							DebugLog.log("SyncProcess - NAS_FILE_NON_EXIST");
							//remove from DB OfflineInfo and SyncViewInfo
							SyncProcessHelper.getInstance(mContext).removeOfflineFileInfo(item, mSession.getServer(), false);
							SyncProcessHelper.getInstance(mContext).removeSyncedViewInfo(item, mSession.getServer());
							if (mProcessListener != null) {
								mProcessListener.updateStatus(SyncProcessListener.Status.NAS_FILE_NON_EXIST);
							}
							break;
						}
						default: {
							break;
						}
					}
				} else {
					DebugLog.log("result.getFileItem() is null!" + " index: ");
				}
			} else {
				DebugLog.log("taskFuture.get() is null!");
			}
		} catch (Exception e) {
			DebugLog.log(e);
		} finally {
			notifyTaskManagerThread();
		}
	}

	/**
	 * Attached to active tasks; transfer rate updates are currently ignored.
	 */
	private SyncProcessTask.OnTaskListener mTaskListener = new SyncProcessTask.OnTaskListener() {
		@Override
		public void onTaskTransferRate(float rate) {
		}
	};

	public void setSyncProcessListener(SyncProcessListener listener) {
		mProcessListener = listener;
	}

	/**
	 * Pauses all sync transfers and shows a four-choice dialog for one conflict. The chosen action
	 * queues the transfer, may store the policy and restarts the transfers. When a dialog is
	 * already showing, the call does nothing.
	 */
	private void showConflictPolicyDialog(final QCL_FileItem fileItem, final QCL_FileItem conflictItem) {
		try {
			if (mAlertDialog == null || !mAlertDialog.isShowing()) {
				if (mContext == null) {
					return;
				}
				// A non-Activity context skips the stop, and the cast below then throws; the outer
				// catch logs it, so no dialog appears.
				if ((mContext instanceof Activity) && mTransferManager != null) {
						// pause all sync transfers while the conflict is being resolved
						mTransferManager.stopAllTask(TypeCode.TYPE_SYNC_UPLOAD);
						mTransferManager.stopAllTask(TypeCode.TYPE_SYNC_DOWNLOAD);
				}
				((Activity) mContext).runOnUiThread(new Runnable() {
					public void run() {
						// Checked again on the UI thread, because two calls can both pass the
						// first check before either dialog has been created.
						if (mAlertDialog != null && mAlertDialog.isShowing()) {
							return;
						}
						Context context = mContext.getApplicationContext();

						if (context != null) {
							final View dialog = View.inflate(mContext, R.layout.dialog_sync_file_conflict, null);

							TextView processFileInfo = (TextView) dialog.findViewById(R.id.processFileInfo);
							String strProcessFileInfo = "";
							// The direction shown depends on which side fileItem is. Paths are
							// joined with one slash: "/sdcard/Sync" plus "a.txt" gives
							// "/sdcard/Sync/a.txt", and "/sdcard/Sync/" gives the same.
							if (fileItem.isLocalFile()) {
								String localFilePath = "";
								localFilePath += fileItem.getDownloadDestPath();

								if (fileItem.getDownloadDestPath().endsWith("/")) {
									localFilePath += fileItem.getName();
								} else {
									localFilePath += "/" + fileItem.getName();
								}
								strProcessFileInfo = String.format(mContext.getString(R.string.uploading_file_to_the_nas), localFilePath);
							} else {
								String nasFilePath = "";
								nasFilePath += fileItem.getTargetPath();
								if (fileItem.getTargetPath().endsWith("/")) {
									nasFilePath += fileItem.getName();
								} else {
									nasFilePath += "/" + fileItem.getName();
								}
								strProcessFileInfo = String.format(mContext.getString(R.string.downloading_file_to_local), nasFilePath);
							}
							processFileInfo.setText(strProcessFileInfo);

							TextView localFileInfo = (TextView) dialog.findViewById(R.id.localFileInfo);
							String strLocalFileInfo = "";

							// The Local block shows fileItem when it is local and conflictItem
							// otherwise. The NAS block below does the reverse, so each block
							// always describes its own side.
							if (fileItem.isLocalFile()) {
								strLocalFileInfo = mContext.getString(R.string.local) + mContext.getString(R.string.comma) + "\n";
								strLocalFileInfo = strLocalFileInfo + mContext.getString(R.string.modify_time) + mContext.getString(R.string.comma) + fileItem.getTime() + "\n";
								// Size is stored as a string and parsed to long before it is
								// formatted for display.
								strLocalFileInfo = strLocalFileInfo + mContext.getString(R.string.size) + mContext.getString(R.string.comma) + QCL_FileSizeConvert.convertToStringRepresentation(Long.parseLong(fileItem.getSize()));
							} else {
								strLocalFileInfo = mContext.getString(R.string.local) + mContext.getString(R.string.comma) + "\n";
								strLocalFileInfo = strLocalFileInfo + mContext.getString(R.string.modify_time) + mContext.getString(R.string.comma) + conflictItem.getTime() + "\n";
								strLocalFileInfo = strLocalFileInfo + mContext.getString(R.string.size) + mContext.getString(R.string.comma) + QCL_FileSizeConvert.convertToStringRepresentation(Long.parseLong(conflictItem.getSize()));
							}
							localFileInfo.setText(strLocalFileInfo);

							TextView nasFileInfo = (TextView) dialog.findViewById(R.id.nasFileInfo);
							String strNasFileInfo = "";

							if (!fileItem.isLocalFile()) {
								strNasFileInfo = "NAS" + mContext.getString(R.string.comma) + "\n";
								strNasFileInfo = strNasFileInfo + mContext.getString(R.string.modify_time) + mContext.getString(R.string.comma) + fileItem.getTime() + "\n";
								strNasFileInfo = strNasFileInfo + mContext.getString(R.string.size) + mContext.getString(R.string.comma) + QCL_FileSizeConvert.convertToStringRepresentation(Long.parseLong(fileItem.getSize()));
							} else {
								strNasFileInfo = "NAS" + mContext.getString(R.string.comma) + "\n";
								strNasFileInfo = strNasFileInfo + mContext.getString(R.string.modify_time) + mContext.getString(R.string.comma) + conflictItem.getTime() + "\n";
								strNasFileInfo = strNasFileInfo + mContext.getString(R.string.size) + mContext.getString(R.string.comma) + QCL_FileSizeConvert.convertToStringRepresentation(Long.parseLong(conflictItem.getSize()));
							}
							nasFileInfo.setText(strNasFileInfo);

							TextView renameNasFile = (TextView) dialog.findViewById(R.id.renameFileOnTheNasText);
							// Rename on NAS queues an upload and stores policy 2 when remembered.
							// Like every button, it dismisses the dialog first and ends by
							// restarting both sync transfer types stopped earlier.
							renameNasFile.setOnClickListener(new OnClickListener() {
								public void onClick(View view) {
									mAlertDialog.dismiss();
									if (mTransferManager != null) {
										mTransferManager.addTransferItem(TypeCode.TYPE_SYNC_UPLOAD, new TransferTaskParam("SyncProcess@renameNasFile", ActionTodo.UPLOAD, mSession.getServer(), fileItem, fileItem.getTargetPath(), SyncType.OFFLINE_BROWSE), QCL_FileTransferPolicy.OverWriteRule.OVERWRITE_RULE_USE_PREFERENCE);
									}

									CheckBox rememberSetting = (CheckBox) dialog.findViewById(R.id.checkBox_RememberSetting);
									if (rememberSetting.isChecked()) {
										SharedPreferences pref = mContext.getSharedPreferences("qsync_preference_preferences", Context.MODE_PRIVATE);
										pref.edit().putInt("conflict_ploicy", 2).commit();
									}
									if (mTransferManager != null) {
										mTransferManager.startAllTask(TypeCode.TYPE_SYNC_UPLOAD);
										mTransferManager.startAllTask(TypeCode.TYPE_SYNC_DOWNLOAD);
									}
								}
							});

							// Rename local queues a download and stores policy 1 when remembered.
							TextView renameLocalFile = (TextView) dialog.findViewById(R.id.renameLocalFileText);
							renameLocalFile.setOnClickListener(new OnClickListener() {
								public void onClick(View view) {
									mAlertDialog.dismiss();
									if (mTransferManager != null) {
										mTransferManager.addTransferItem(TypeCode.TYPE_SYNC_DOWNLOAD, new TransferTaskParam("SyncProcess@renameLocalFile", ActionTodo.DOWNLOAD, mSession.getServer(), fileItem, fileItem.getTargetPath(), SyncType.OFFLINE_BROWSE), QCL_FileTransferPolicy.OverWriteRule.OVERWRITE_RULE_USE_PREFERENCE);
									}
									CheckBox rememberSetting = (CheckBox) dialog.findViewById(R.id.checkBox_RememberSetting);
									if (rememberSetting.isChecked()) {
										SharedPreferences pref = mContext.getSharedPreferences("qsync_preference_preferences", Context.MODE_PRIVATE);
										pref.edit().putInt("conflict_ploicy", 1).commit();
									}
									if (mTransferManager != null) {
										mTransferManager.startAllTask(TypeCode.TYPE_SYNC_UPLOAD);
										mTransferManager.startAllTask(TypeCode.TYPE_SYNC_DOWNLOAD);
									}
								}
							});

							// Replace NAS queues an upload without an overwrite rule argument and
							// stores policy 3 when remembered.
							TextView replaceNasFile = (TextView) dialog.findViewById(R.id.replaceNasFileText);
							replaceNasFile.setOnClickListener(new OnClickListener() {
								public void onClick(View view) {
									mAlertDialog.dismiss();
									if (mTransferManager != null) {
										mTransferManager.addTransferItem(TypeCode.TYPE_SYNC_UPLOAD, new TransferTaskParam("SyncProcess@replaceNasFile", ActionTodo.UPLOAD, mSession.getServer(), fileItem, fileItem.getTargetPath(), SyncType.OFFLINE_BROWSE));
									}
									CheckBox rememberSetting = (CheckBox) dialog.findViewById(R.id.checkBox_RememberSetting);
									if (rememberSetting.isChecked()) {
										SharedPreferences pref = mContext.getSharedPreferences("qsync_preference_preferences", Context.MODE_PRIVATE);
										pref.edit().putInt("conflict_ploicy", 3).commit();
									}
									if (mTransferManager != null) {
										mTransferManager.startAllTask(TypeCode.TYPE_SYNC_UPLOAD);
										mTransferManager.startAllTask(TypeCode.TYPE_SYNC_DOWNLOAD);
									}
								}
							});

							// Replace local queues a download without an overwrite rule argument
							// and stores policy 4 when remembered.
							TextView replaceLocalFile = (TextView) dialog.findViewById(R.id.replaceLocalFileText);
							replaceLocalFile.setOnClickListener(new OnClickListener() {
								public void onClick(View view) {
									mAlertDialog.dismiss();
									if (mTransferManager != null) {
										mTransferManager.addTransferItem(TypeCode.TYPE_SYNC_DOWNLOAD, new TransferTaskParam("SyncProcess@replaceLocalFile", ActionTodo.DOWNLOAD, mSession.getServer(), fileItem, fileItem.getTargetPath(), SyncType.OFFLINE_BROWSE));
									}
									CheckBox rememberSetting = (CheckBox) dialog.findViewById(R.id.checkBox_RememberSetting);
									if (rememberSetting.isChecked()) {
										SharedPreferences pref = mContext.getSharedPreferences("qsync_preference_preferences", Context.MODE_PRIVATE);
										pref.edit().putInt("conflict_ploicy", 4).commit();
									}
									if (mTransferManager != null) {
										mTransferManager.startAllTask(TypeCode.TYPE_SYNC_UPLOAD);
										mTransferManager.startAllTask(TypeCode.TYPE_SYNC_DOWNLOAD);
									}
								}
							});

							CheckBox remeberSetting = (CheckBox) dialog.findViewById(R.id.checkBox_RememberSetting);
							// The checkbox state is read only when a button is clicked; this
							// listener does nothing.
							remeberSetting.setOnCheckedChangeListener(new OnCheckedChangeListener() {

								@Override
								public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								}
							});

							AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mContext);

							String title = mContext.getString(R.string.appName) + " - " + mContext.getString(R.string.file_name_conflict);
							if (title != null && !title.equals("")) {
								alertBuilder.setTitle(title);
							}
							// Not cancelable, so the dialog closes only through one of the four
							// buttons, which are also the only code here that restarts the paused
							// transfers.
							alertBuilder.setCancelable(false);
							mAlertDialog = alertBuilder.setView(dialog).create();
							mAlertDialog.show();
						}
					}
				});
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}
	}
}
