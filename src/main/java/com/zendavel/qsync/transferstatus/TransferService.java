/*
 * Hosts the app's file transfer engine as a bound Android service. onCreate builds one
 * TransferProcess for each of four transfer types (sync download, sync upload, download, upload)
 * and initializes them, and onStartCommand brings up the shared managers, the connectivity
 * receiver and the session manager. Clients bind, get the service through TransferServiceBinder,
 * and call the public methods; each method looks up the TransferProcess for the given TypeCode and
 * delegates to it, or returns a neutral default when that type has no process. Task notifications
 * come back through update(), which routes them to the process matching the task's action type.
 * Methods marked synchronized share the service's monitor and run one at a time, while the
 * unsynchronized getters do not take it; a separate HandlerThread can run a caller-supplied
 * callback at a fixed interval until it is stopped.
 */
package com.zendavel.qsync.transferstatus;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.common.broadcastreceiver.ConnectivityChangeBroadcastReceiver;
import com.zendavel.qsync.common.component.SummaryInfo;
import com.zendavel.qsync.common.util.ItemProcessListenerInterface;
import com.zendavel.qsync.controller.AuthController;
import com.zendavel.qsync.nasfilelist.FileOperateManager;
import com.zendavel.qsync.nasfilelist.FolderSyncManager.SubmitTaskResult;
import com.zendavel.qsync.transferstatus.TransferStatusDefineValue.TypeCode;
import com.zendavel.tutkcontroller.TutkTunnelWrapper;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SessionManagerConfiguration;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.definevalue.QCL_FileTransferPolicy.OverWriteRule;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements Observer so the service itself can be handed to each TransferProcess as the observer
 * of its tasks; see update().
 */
public class TransferService extends Service implements Observer
{
    /**
     * Message codes for the auto-update handler: START and RUN both schedule the next RUN, and
     * only RUN invokes the callback; STOP is posted by stopAutoUpdateOnChargingThread and does
     * neither.
     */
    public final static int MESSAGE_HANDLER_START = 0x13600110;
    public final static int MESSAGE_HANDLER_RUN = 0x13600111;
    public final static int MESSAGE_HANDLER_STOP = 0x13600112;
    
	/**
	 * A single binder instance is returned from every onBind, so all clients reach this same
	 * service object.
	 */
	private final IBinder mBinder = new TransferServiceBinder();
	/**
	 * Keyed by transfer type and filled once in onCreate by prepareTransferProcessMap with four
	 * entries; every delegating method reads it, and a type missing from the map makes that method
	 * fall back to its default result.
	 */
	private HashMap<TypeCode, TransferProcess> mTransferProcessMap = new HashMap<TypeCode, TransferProcess>();
	/**
	 * Application context, set at the start of onCreate; it must be assigned before
	 * prepareTransferProcessMap because each TransferProcess is constructed with it.
	 */
	private Context mContext = null;
	/**
	 * The service itself, passed to every TransferProcess so that task notifications reach
	 * update().
	 */
	private Observer mObserver = this;
	/**
	 * Last listener given to setStatusListener, kept alongside the copies pushed into the
	 * processes.
	 */
	private OnTransferStatusListener mStatusListener = null;
	private ItemProcessListenerInterface mItemProcessListener = null;
	/**
	 * Assigned only in onStartCommand, so it stays null if the service is created and destroyed
	 * without a start command; onDestroy checks for that case.
	 */
	private SyncFileManager mSyncFileManager = null;
	/**
	 * Created lazily by startAutoUpdateOnChargingThread and reset to null by
	 * stopAutoUpdateOnChargingThread, so a later start builds a fresh thread and handler.
	 */
	private HandlerThread mAutoUpdateOnChargingThread= null;
	private Handler mAutoUpdateOnChargingHandler = null;
	/**
	 * Registered in onStartCommand and unregistered in onDestroy; the null checks on both sides
	 * keep it registered at most once per service instance.
	 */
	private ConnectivityChangeBroadcastReceiver mConnReceiver = null;
	/**
	 * Class used for the client Binder. Because we know this service always runs
	 * in the same process as its clients, we don't need to deal with IPC.
	 */
	public class TransferServiceBinder extends Binder
	{
		public TransferService getService()
		{
			// Return this instance of TransferService so clients can call public methods.
			return TransferService.this;
		}
	}

	@Override
	public void onCreate() {
		// Order matters here: the context is captured first, then the map is filled, then every
		// process gets onInit before any client can bind and call into it.
		DebugLog.log("onCreate() called");
		super.onCreate();
		mContext = getApplicationContext();
		prepareTransferProcessMap();
	    if (mTransferProcessMap != null)
		     for (Map.Entry<TypeCode, TransferProcess> item : mTransferProcessMap.entrySet()) {
			     item.getValue().onInit();
		     }
	    // The server controller is initialized synchronously only when no initialization is
	    // already in progress; the elapsed time is logged together with whether this runs on the
	    // main looper, which is where service lifecycle callbacks run.
	    QBW_ServerController qbw_ServerController = new QBW_ServerController(this);
		if(qbw_ServerController.isIniting() == false){
			long startTime = System.currentTimeMillis();
			qbw_ServerController.init();
			long executeTime = System.currentTimeMillis() - startTime;
			DebugLog.log("Current Running thread in TransferService at: "+ (Looper.myLooper() == Looper.getMainLooper()) +",time:"+executeTime);
		}else{
			DebugLog.log("server controller is initing");
		}
			
	}
	@Override
	public void onDestroy() {
		// Teardown mirrors setup: each process gets onDeinit, the sync manager is destroyed if
		// onStartCommand created it, and the connectivity receiver is unregistered.
		Log.v("TransferService", "onDestroy");
		if (mTransferProcessMap != null)
		    for (Map.Entry<TypeCode, TransferProcess> item : mTransferProcessMap.entrySet()) {
			    item.getValue().onDeinit();
		    }
		if (mSyncFileManager != null)
		    mSyncFileManager.onDestroy();
		if (mConnReceiver != null) {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered, which is why the field is cleared right after.
			mContext.unregisterReceiver(mConnReceiver);
			mConnReceiver = null;
		}
		super.onDestroy();
	}
	@Override
	public IBinder onBind(Intent intent)
	{
		Log.v("TransferService", "onBind");
		// The same binder is returned for every intent; the intent's contents are not examined.
		return mBinder;
	}
	@Override
	public boolean onUnbind(Intent intent)
	{
		Log.v("TransferService", "onUnbind");
		return super.onUnbind(intent);
	}
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		Log.v("TransferService", "onLowMemory");
	}
	@Override
	public void onRebind(Intent intent)
	{
		super.onRebind(intent);
		Log.v("TransferService", "onRebind");
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on every start request: the receiver and session manager steps first check whether
		// they were already done, while the manager getInstance and initialize calls are made
		// again on every start.
		Log.v("TransferService", "onStartCommand");
		// Init for P2P connection
		TutkTunnelWrapper.acquireSingletonObject();
		TutkTunnelWrapper.acquireSingletonObject();

		// Init task managers
		mSyncFileManager = SyncFileManager.getInstance(mContext);
		// setContext receives the service itself, while getInstance above received the application
		// context.
		mSyncFileManager.setContext(this);
		SyncFileConflictPolicy.getInstance(mContext);
		TransferManager.initialize(mContext, null);
		FileOperateManager.getInstance(mContext);

		
		// Without this null check, each start command would register another receiver for
		// CONNECTIVITY_ACTION.
		if (mConnReceiver == null) {
			mConnReceiver = new ConnectivityChangeBroadcastReceiver();
			IntentFilter ift_conn = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		    mContext.registerReceiver(mConnReceiver, ift_conn);
		}
		CommonResource.setContext(mContext);
		// Session manager with auto-redirection support
		if(!QBW_SessionManager.getSingletonObject().isInited()){
			// Builds the session manager with AuthController as its authentication API, no login
			// status listener and redirection enabled; this is skipped whenever isInited() already
			// reports true.
			QBW_SessionManager.getSingletonObject().init(new QBW_SessionManagerConfiguration.Builder(mContext).setAuthenticationAPI(new AuthController(mContext)).seLoginStatusListener(null).setSupportRedirect(true).build());
		}
		// Returns the base Service's start mode, which decides whether the system restarts the
		// service after killing it.
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
		Log.v("TransferService", "onTaskRemoved");
	}
	@Override
	public void onTrimMemory(int level)
	{
		super.onTrimMemory(level);
		Log.v("TransferService", "onTrimMemory");
	}
	@Override
	public void update(Observable observable, Object data) {
		try {
			TransferTask task = (TransferTask) observable;
			TaskResult taskResult = (TaskResult) data;
			TypeCode actonType = task.getActionType();
			// Notifications for types with no process in the map are dropped without a log entry.
			if (mTransferProcessMap != null && mTransferProcessMap.get(actonType) != null)
				mTransferProcessMap.get(actonType).update(observable, data);
		} catch (Exception e) {
			DebugLog.log(e);
		}
	}

	/**
	 * True only when a process exists for the type and has at least one incomplete file; an
	 * incomplete count of 0 gives false even when completed items remain listed.
	 */
	public synchronized boolean isWorking(TypeCode processType) {
		return (mTransferProcessMap != null && mTransferProcessMap.get(processType) != null && mTransferProcessMap.get(processType).getFileIncompleteCount() > 0);
	}

	public ArrayList<QCL_FileItem> getTransferProcessList(TypeCode processType) {
		// The list is new, so callers can change it without touching the process's own collection,
		// though the QCL_FileItem objects are shared; it stays empty when the type has no process.
		ArrayList<QCL_FileItem> list = new ArrayList<QCL_FileItem>();
		if (mTransferProcessMap != null && mTransferProcessMap.get(processType) != null)
			list.addAll(mTransferProcessMap.get(processType).getTransferProcessList());
		return list;
	}
	public long getRunningTransferTaskCount(TypeCode processType) {
		// Zero when the type has no process.
		return (mTransferProcessMap != null && mTransferProcessMap.get(processType) != null) ? (mTransferProcessMap.get(processType).runningTransferTaskCount()) : (0);
	}

	public synchronized boolean hasTasks(QCL_Server server)
	{
		// Checks every registered process and returns true at the first one reporting tasks for
		// the server; false when none does.
		if (mTransferProcessMap != null)
			for (Map.Entry<TypeCode, TransferProcess> item : mTransferProcessMap.entrySet()) {
			     if (item.getValue().hasTasks(server) == true)
				     return true;
		     }
		return false;
	}
	public synchronized boolean hasTasks(TypeCode processType, QCL_Server server)
	{
		// Same check as above, limited to the process of one type.
		if (mTransferProcessMap != null && mTransferProcessMap.get(processType) != null) {
		     if (mTransferProcessMap.get(processType).hasTasks(server) == true) {
				     return true;
			     }
		}
		return false;
	}
	public synchronized boolean isInTransferProcessList(TypeCode processType, QCL_FileItem fileItem) {
		if (mTransferProcessMap != null && mTransferProcessMap.get(processType) != null) {
			return mTransferProcessMap.get(processType).isInTransferProcessList(fileItem);
	   }
		return false;
	}
	
	public SummaryInfo getTransferProcessStatusInfo(TypeCode processType) {
		if (mTransferProcessMap != null && mTransferProcessMap.get(processType) != null) {
			return mTransferProcessMap.get(processType).getTransferProcessStatusInfo();
		}
		// With no process for the type, returns a summary built from four "0" strings and
		// Float.toString(0f), which yields "0.0".
		return new SummaryInfo(mContext, Integer.toString(0),
				Integer.toString(0),
				Integer.toString(0),
				Integer.toString(0),
				Float.toString((float) 0));
	}
	
	
	public synchronized SubmitTaskResult addTransferProcessItem(TypeCode processType, TransferTaskParam taskParam, boolean isBatch, OverWriteRule overwriteFlag) {
		if (mTransferProcessMap != null && mTransferProcessMap.get(processType) != null) {
			// With no process for the type, nothing is queued and SUBMIT_ERR_DROP_LOG is returned.
			return mTransferProcessMap.get(processType).addProcessItem(taskParam, isBatch, overwriteFlag);
		}
	    return SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
	}
	public synchronized void removeTransferProcessItem(TypeCode processType,
			QCL_FileItem fileItem, boolean removeMapItemOnly) {
		if (mTransferProcessMap != null && mTransferProcessMap.get(processType) != null) {
			mTransferProcessMap.get(processType).removeProcessItem(fileItem, removeMapItemOnly);
	   }
	}
	/**
	 * Package-private: only classes in this package can delete stored file information through the
	 * service.
	 */
	synchronized void removeTransferProcessItemFromDB(TypeCode processType, QCL_Server targetServer, QCL_FileItem fileitem)
	{
		if (mTransferProcessMap != null && mTransferProcessMap.get(processType) != null) {
			mTransferProcessMap.get(processType).deleteFileInfoFromDB(targetServer, fileitem);
	   }
	}
	/**
	 * Returns null when the type has no process, so callers must check the result before using it.
	 */
	public TransferExTask getTask(TypeCode processType, QCL_FileItem fileItem) {
		if (mTransferProcessMap != null && mTransferProcessMap.get(processType) != null) {
			return mTransferProcessMap.get(processType).getTask(fileItem);
		}
		return null;
	}
	public boolean hasTask(TypeCode processType, QCL_FileItem fileItem)
	{
		if (mTransferProcessMap != null && mTransferProcessMap.get(processType) != null) {
			return mTransferProcessMap.get(processType).hasTask(fileItem);
		}
		return false;
	}
	public void notifyTaskManagerThread(TypeCode processType)
	{
		if (mTransferProcessMap != null && mTransferProcessMap.get(processType) != null) {
			mTransferProcessMap.get(processType).notifyTaskManagerThread();
		}
	}
	/**
	 * startItem and startItemForce3G differ only in the boolean passed to
	 * TransferProcess.startItem: false here, true in the force variant.
	 */
	public synchronized void startItem(TypeCode processType, QCL_FileItem fileItem) {
		if (mTransferProcessMap != null && mTransferProcessMap.get(processType) != null) {
			mTransferProcessMap.get(processType).startItem(fileItem, false);
		}
	}
	public synchronized void startItemForce3G(TypeCode processType, QCL_FileItem fileItem) {
		if (mTransferProcessMap != null && mTransferProcessMap.get(processType) != null) {
			mTransferProcessMap.get(processType).startItem(fileItem, true);
		}
	}

	public synchronized void updateTransferringStatusNow(TypeCode processType) {
		if (mTransferProcessMap != null && mTransferProcessMap.get(processType) != null) {
			mTransferProcessMap.get(processType).updateTransferringStatusNow();
		}
	}
	public synchronized void updateAllIncompletedTaskOverwritePolicy(TypeCode processType) {
		if (mTransferProcessMap != null && mTransferProcessMap.get(processType) != null) {
			mTransferProcessMap.get(processType).updateAllIncompletedTaskOverwritePolicy();
		}
	}
	public synchronized void changeAllIncompletedTaskDownloadPath(TypeCode processType, String rootPath, boolean emptys2sfolder) {
		if (mTransferProcessMap != null && mTransferProcessMap.get(processType) != null) {
			mTransferProcessMap.get(processType).changeAllIncompletedTaskDownloadPath(rootPath, emptys2sfolder);
		}
	}
	/**
	 * startAllIncompleteTasks receives false here and true in the Force3G variant below.
	 */
	public synchronized void startAllIncompletedTasks(TypeCode processType) {
		if (mTransferProcessMap != null && mTransferProcessMap.get(processType) != null) {
			mTransferProcessMap.get(processType).startAllIncompleteTasks(false);
		}
	}
	public synchronized void startAllIncompletedTasksForce3G(TypeCode processType) {
		if (mTransferProcessMap != null && mTransferProcessMap.get(processType) != null) {
			mTransferProcessMap.get(processType).startAllIncompleteTasks(true);
		}
	}	
	public synchronized void startAllOverwriteSkippedTasks(TypeCode processType) {
		if (mTransferProcessMap != null && mTransferProcessMap.get(processType) != null) {
			mTransferProcessMap.get(processType).startAllOverwriteSkippedTasks();
		}
	}	
	public synchronized void startAllIncompletedWifiPausedTasks(TypeCode processType) {
		if (mTransferProcessMap != null && mTransferProcessMap.get(processType) != null) {
			mTransferProcessMap.get(processType).startAllIncompletedWifiPausedTasks();
		}
	}
	public synchronized void stopAllTasks(TypeCode processType, TransferManager.ITransferCenterUICallback callback) {
		if (mTransferProcessMap != null && mTransferProcessMap.get(processType) != null) {
			// A null callback selects the overload without one; otherwise the callback is
			// forwarded, so callers may pass null when they need no callback.
			if(callback == null){
				mTransferProcessMap.get(processType).stopAllTasks();
			}else{
				mTransferProcessMap.get(processType).stopAllTasks(callback);
			}
		}
	}
	/**
	 * pauseStatus is forwarded unchanged; the values it may take are defined by the process.
	 */
	public synchronized void pauseAllTasks(TypeCode processType, int pauseStatus) {
		if (mTransferProcessMap != null && mTransferProcessMap.get(processType) != null) {
			mTransferProcessMap.get(processType).pauseAllTasks(pauseStatus);
		}
	}
	public synchronized void removeAllCompletedTasks(TypeCode processType, boolean removeMapItemOnly) {
		if (mTransferProcessMap != null && mTransferProcessMap.get(processType) != null) {
			mTransferProcessMap.get(processType).removeAllCompletedTasks(removeMapItemOnly);
		}
	}
	public synchronized void removeAllServerTasks(TypeCode processType, QCL_Server targetServer, boolean removeMapItemOnly) {
		if (mTransferProcessMap != null && mTransferProcessMap.get(processType) != null) {
			mTransferProcessMap.get(processType).removeAllServerTasks(targetServer, removeMapItemOnly);
		}
	}
	public synchronized void removeCurrentNasUserAllTasks(TypeCode processType, QCL_Server targetServer, boolean removeMapItemOnly) {
		if (mTransferProcessMap != null && mTransferProcessMap.get(processType) != null) {
			mTransferProcessMap.get(processType).removeCurrentNasUserAllTasks(targetServer, removeMapItemOnly);
		}
	}
	public synchronized void cancelAllRunningTasks(TypeCode processType) {
		if (mTransferProcessMap != null && mTransferProcessMap.get(processType) != null) {
			mTransferProcessMap.get(processType).cancelAllRunningTasks();
		}
	}
	/**
	 * False when the type has no process, and also whenever the process itself reports false.
	 */
	public synchronized boolean stopCurrentRunningTaskAndThread(TypeCode processType, QCL_Server targetServer) {
		if (mTransferProcessMap != null && mTransferProcessMap.get(processType) != null) {
			return mTransferProcessMap.get(processType).stopCurrentRunningTaskAndThread(targetServer);
		}
		return false;
	}
	public synchronized void removeAllTasks(TypeCode processType, boolean removeMapItemOnly) {
		if (mTransferProcessMap != null && mTransferProcessMap.get(processType) != null) {
			mTransferProcessMap.get(processType).removeAllTasks(removeMapItemOnly);
		}
	}
	public synchronized void removeAllFolderSyncItems(TypeCode processType, String folderKey) {
		if (mTransferProcessMap != null && mTransferProcessMap.get(processType) != null) {
			mTransferProcessMap.get(processType).removeAllFolderSyncItems(folderKey);
		}
	}
	
	public synchronized void stopItem(TypeCode processType, QCL_FileItem fileItem) {
		if (mTransferProcessMap != null && mTransferProcessMap.get(processType) != null) {
			// Stops one item, passing null and true as the process's extra arguments, the same
			// pattern pauseItem uses below.
			mTransferProcessMap.get(processType).stopItem(fileItem, null, true);
		}
	}
	public synchronized void startAllIncompletedNotStopTasksAndThread(TypeCode processType) {
		if (mTransferProcessMap != null && mTransferProcessMap.get(processType) != null) {
			mTransferProcessMap.get(processType).startAllIncompletedNotStopTasksAndThread();
		}
	}
	public synchronized void pauseItem(TypeCode processType, QCL_FileItem fileItem, int pauseStatus) {
		if (mTransferProcessMap != null && mTransferProcessMap.get(processType) != null) {
			mTransferProcessMap.get(processType).pauseItem(fileItem, pauseStatus, null, true);
		}
	}

	@Deprecated
	public synchronized String getServerHost(TypeCode processType, QCL_FileItem fileItem) {
		if (mTransferProcessMap != null && mTransferProcessMap.get(processType) != null) {
			return mTransferProcessMap.get(processType).getServerHost(fileItem);
		}
		return "";
	}
	public synchronized String getServerName(TypeCode processType, QCL_FileItem fileItem) {
		if (mTransferProcessMap != null && mTransferProcessMap.get(processType) != null) {
			return mTransferProcessMap.get(processType).getServerName(fileItem);
		}
		return "";
	}
	public synchronized int getProgress(TypeCode processType, QCL_FileItem fileItem) {
		// -1 is returned when no process exists for the type.
		int progress = -1;
		if (mTransferProcessMap != null && mTransferProcessMap.get(processType) != null) 
			progress = mTransferProcessMap.get(processType).getProgress(fileItem);
		return progress;
	}

	public synchronized float getAverageSpeed(TypeCode processType, QCL_FileItem fileItem) {
		// Same convention as getProgress: -1 when the type has no process.
		float bps = -1;
		if (mTransferProcessMap != null && mTransferProcessMap.get(processType) != null)
			bps = mTransferProcessMap.get(processType).getAverageSpeed(fileItem);
		return bps;
	}
	/**
	 * Both byte counts fall back to 0 when the type has no process, so callers dividing
	 * transferred by total must handle a total of 0.
	 */
	public synchronized long getTransferedFileLengthInBytes(TypeCode processType, QCL_FileItem fileitem) {
		if (mTransferProcessMap != null && mTransferProcessMap.get(processType) != null) {
			return mTransferProcessMap.get(processType).getTransferedFileLengthInBytes(fileitem);
		}
		return 0;
	}
	public synchronized long getTotalFileLengthInBytes(TypeCode processType, QCL_FileItem fileitem) {
		if (mTransferProcessMap != null && mTransferProcessMap.get(processType) != null) {
			return mTransferProcessMap.get(processType).getTotalFileLengthInBytes(fileitem);
		}
		return 0;
	}
	public String getInsertTime(TypeCode processType, QCL_FileItem fileItem) {
		if (mTransferProcessMap != null && mTransferProcessMap.get(processType) != null) {
			return mTransferProcessMap.get(processType).getInsertTime(fileItem);
		}
		return "";
	}
	/**
	 * This count getter and the ones below return 0 for a type with no process and are not
	 * synchronized, so they read the process without taking the service's monitor.
	 */
	public int getFileTotalCount(TypeCode processType) {
		if (mTransferProcessMap != null && mTransferProcessMap.get(processType) != null) {
			return mTransferProcessMap.get(processType).getFileTotalCount();
		}
		return 0;
	}
	public int getFileTransferringTotalCount(TypeCode processType) {
		if (mTransferProcessMap != null && mTransferProcessMap.get(processType) != null) {
			return mTransferProcessMap.get(processType).getTransferringTotal();
		}
		return 0;
	}
	public void setFileTransferComplete(TypeCode processType) {
		if (mTransferProcessMap != null && mTransferProcessMap.get(processType) != null) {
			// Marks the process's transferring state as completed; does nothing for a type with no
			// process.
			mTransferProcessMap.get(processType).setTransferringCompleted();
		}
	}
	public int getFileCompletedCount(TypeCode processType) {
		if (mTransferProcessMap != null && mTransferProcessMap.get(processType) != null) {
			return mTransferProcessMap.get(processType).getFileCompletedCount();
		}
		return 0;
	}
	public int getFileFailedCount( TypeCode processType) {
		if (mTransferProcessMap != null && mTransferProcessMap.get(processType) != null) {
			return mTransferProcessMap.get(processType).getFileFailedCount();
		}
		return 0;
	}
	public int getFileWaitingCount(TypeCode processType) {
		if (mTransferProcessMap != null && mTransferProcessMap.get(processType) != null) {
			return mTransferProcessMap.get(processType).getFileWaitingCount();
		}
		return 0;
	}
	public int getFileIncompleteCount(TypeCode processType) {
		if (mTransferProcessMap != null && mTransferProcessMap.get(processType) != null) {
			return mTransferProcessMap.get(processType).getFileIncompleteCount();
		}
		return 0;
	}
	/**
	 * Get the file transfer rate now.
	 * @param processType Enum of TransferProcess {@link TypeCode}
	 * @return Transfer rate in TransferProcess
	 */
	public synchronized float getTransferRate(TypeCode processType) {
		if (mTransferProcessMap != null && mTransferProcessMap.get(processType) != null) {
			return mTransferProcessMap.get(processType).getTransferRate();
		}
		// 0.0 when the type has no process.
		return (float) 0.0;
	}
	public void setStatusListener(OnTransferStatusListener listener)
	{
		mStatusListener = listener;	
		// EnumSet.range walks TypeCode constants in declaration order from TYPE_SYNC_UPLOAD
		// through TYPE_AUTO_UPLOAD; types in that range without a map entry are skipped by
		// setOnStatusListener, so only registered processes inside the range receive the listener.
		for (TypeCode item : EnumSet.range(TypeCode.TYPE_SYNC_UPLOAD, TypeCode.TYPE_AUTO_UPLOAD)) {
			setOnStatusListener(item, mStatusListener);
		}
	}

	public boolean notifyProgressData(TypeCode processType) {
		// False when the type has no process; otherwise whatever the process returns.
		return (mTransferProcessMap != null && mTransferProcessMap.get(processType) != null) ? (mTransferProcessMap.get(processType).notifyProgressData()) : (false);
	}

	public synchronized boolean isFileInfoExist(TypeCode processType, QCL_Server server, QCL_FileItem fileitem) {
		return (mTransferProcessMap != null && mTransferProcessMap.get(processType) != null) ? (mTransferProcessMap.get(processType).isFileInfoExist(server, fileitem)) : (false);
	}
	
	public synchronized boolean isOnTasksPreparing(TypeCode processType)
	{
		// Like isTaskExecuting below, false when the type has no process.
		return (mTransferProcessMap != null && mTransferProcessMap.get(processType) != null) ? (mTransferProcessMap.get(processType).isOnTasksPreparing()) : (false);
	}
	public synchronized boolean isTaskExecuting(TypeCode processType)
	{
		return (mTransferProcessMap != null && mTransferProcessMap.get(processType) != null) ? (mTransferProcessMap.get(processType).isTaskExecuting()) : (false);
	}
	
	/**
	 * Starts or reuses a looper thread that calls callback every interval milliseconds. The
	 * handler is created on the first call only and keeps that call's callback; later calls reuse
	 * it and change only the interval, carried in arg1 of the START message. For example, an
	 * interval of 60000 posts START at once, which schedules RUN 60000 ms later; each RUN
	 * schedules the next one and then calls the callback, so the first callback runs one interval
	 * after the start.
	 */
	public void startAutoUpdateOnChargingThread(int interval, Callback callback)
	{
		if (	mAutoUpdateOnChargingThread == null )
			mAutoUpdateOnChargingThread = new HandlerThread("AutoUpdateOnChargingThread");
		DebugLog.log(String.format("170608 - AutoUpdateOnChargingThread, state:%s", mAutoUpdateOnChargingThread.getState())) ;
		// The thread is started when its state is not RUNNABLE; getLooper below blocks until the
		// started thread has prepared its looper.
		if ( mAutoUpdateOnChargingThread.getState() != Thread.State.RUNNABLE )
			mAutoUpdateOnChargingThread.start();
		if ( mAutoUpdateOnChargingHandler == null )
		{
			mAutoUpdateOnChargingHandler = (new Handler (mAutoUpdateOnChargingThread.getLooper())
			{
				// Interval of the current schedule, copied from arg1 of the latest START or RUN
				// message.
				private int mInterval;
				
				@Override
				public void handleMessage(Message msg)
				{
					super.handleMessage(msg);
					int what = msg.what, interval;
					interval = msg.arg1;
					DebugLog.log(String.format("170608 - handleMessage, what:%d, interval:%d", what, interval)) ;
					switch ( what )
					{
					case MESSAGE_HANDLER_START:
					case MESSAGE_HANDLER_RUN:
						// Reschedule the next run after the interval
						mInterval = interval;
						// Removing any pending RUN first keeps at most one RUN scheduled, so a
						// repeated START replaces the old schedule instead of adding a second
						// loop.
						removeMessages(MESSAGE_HANDLER_RUN);
						Message nextMsg = obtainMessage();
						nextMsg.what = MESSAGE_HANDLER_RUN;
						nextMsg.arg1 = mInterval;
						sendMessageDelayed(nextMsg, mInterval);
						break;
					}
					// The next RUN is already queued before the callback runs, so an exception
					// from the callback, which is caught and printed, does not end the loop.
					try
					{
						// START does not call the callback, and STOP falls through the switch
						// without rescheduling or calling it.
						if ( what == MESSAGE_HANDLER_RUN && callback != null )
							callback.handleMessage(msg);
					}
					catch ( Exception e )
					{
						e.printStackTrace();
					}
				}
			});
		}
		Message msg = mAutoUpdateOnChargingHandler.obtainMessage();
		msg.what = MESSAGE_HANDLER_START;
		msg.arg1 = interval;
		mAutoUpdateOnChargingHandler.sendMessage(msg);
	}
	
	public void stopAutoUpdateOnChargingThread()
	{
		// Clears pending START and RUN messages, posts STOP and drops the handler; quit then ends
		// the thread's looper, and both fields are nulled so the next start builds new ones.
		if ( mAutoUpdateOnChargingHandler != null )
		{
			mAutoUpdateOnChargingHandler.removeMessages(MESSAGE_HANDLER_START);
			mAutoUpdateOnChargingHandler.removeMessages(MESSAGE_HANDLER_RUN);
			mAutoUpdateOnChargingHandler.sendEmptyMessage(MESSAGE_HANDLER_STOP);
			mAutoUpdateOnChargingHandler = null;
		}
		if ( mAutoUpdateOnChargingThread != null )
		{
			mAutoUpdateOnChargingThread.quit();
			mAutoUpdateOnChargingThread.interrupt();
			mAutoUpdateOnChargingThread = null;
		}
		DebugLog.log(String.format("170608 - stopAutoUpdateOnChargingThread()")) ;
	}
	
	public void setItemProcessListener(ItemProcessListenerInterface listener)
	{
		mItemProcessListener = listener;
		// Same range walk as setStatusListener, pushing the item listener to each registered
		// process in that range.
		for(TypeCode item : 
	            EnumSet.range(TypeCode.TYPE_SYNC_UPLOAD, TypeCode.TYPE_AUTO_UPLOAD)) {
			setOnProcessListener(item, mItemProcessListener);
		}
	}

	private void setOnStatusListener(TypeCode type, OnTransferStatusListener listener) {
		// Forwarding helper used by the listener setters; types with no process are ignored.
		if (mTransferProcessMap != null && mTransferProcessMap.get(type) != null) 
			mTransferProcessMap.get(type).setOnStatusListener(listener);
	}
	private void setOnProcessListener(TypeCode type, ItemProcessListenerInterface listener) {
		if (mTransferProcessMap != null && mTransferProcessMap.get(type) != null)
			mTransferProcessMap.get(type).setOnProcessListener(listener);
	}
	
	private void prepareTransferProcessMap() {
		// Registers four processes, each built with the application context, the service as
		// observer and its own type; other TypeCode values have no entry, so calls for them get
		// the defaults.
		mTransferProcessMap.put(TypeCode.TYPE_SYNC_DOWNLOAD, new TransferProcess(mContext, mObserver, TypeCode.TYPE_SYNC_DOWNLOAD));
		mTransferProcessMap.put(TypeCode.TYPE_SYNC_UPLOAD, new TransferProcess(mContext, mObserver, TypeCode.TYPE_SYNC_UPLOAD));
		mTransferProcessMap.put(TypeCode.TYPE_DOWNLOAD, new TransferProcess(mContext, mObserver, TypeCode.TYPE_DOWNLOAD));
		mTransferProcessMap.put(TypeCode.TYPE_UPLOAD, new TransferProcess(mContext, mObserver, TypeCode.TYPE_UPLOAD));
	}
}
