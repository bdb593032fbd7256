/*
 * Keeps one shared TransferManager that starts and binds the TransferService and passes callers'
 * transfer requests, counts and control calls to it. When no service is bound, those calls return
 * zeros, empty results or null. The service's status events come back through one internal
 * listener and go out to every registered OnTransferStatusListener. A second path reads and writes
 * transfer-status rows through QCL_QsyncTransferDatabaseManager and builds display lists in which
 * header items with list type 1 and 2 mark the incomplete and completed sections. Call initialize
 * before getInstance, because getInstance returns null until then and again after deInitialize.
 */
package com.zendavel.qsync.transferstatus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;

import com.zendavel.qsync.common.SystemConfig;
import com.zendavel.qsync.common.util.AlertDialogProcess;
import com.zendavel.qsync.common.util.ItemProcessListenerInterface;
import com.zendavel.qsync.nasfilelist.FolderSyncManager;
import com.zendavel.qsync.nasfilelist.FolderSyncManager.SubmitTaskResult;
import com.zendavel.qsync.transferstatus.TransferStatusDefineValue.TypeCode;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.database.QCL_QsyncTransferDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.definevalue.QCL_FileTransferPolicy.OverWriteRule;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.zendavel.qsync.transferstatus.TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD;
import static com.zendavel.qsync.transferstatus.TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD;
import static com.zendavel.qsync.transferstatus.TransferStatusDefineValue.TypeCode.TYPE_UPLOAD;

public class TransferManager {

    /**
     * Static because every caller shares one manager; the lint warning is suppressed because the
     * instance keeps a Context and an Activity field.
     */
    @SuppressLint("StaticFieldLeak")
    private static TransferManager sInstance = null;
    /**
     * Shared header rows that getDBTransferStatusList puts at the top of its incomplete (list type
     * 1) and completed (list type 2) sections; initialize creates them together with the instance.
     */
    private static QCL_FileItem incompleteHeaderItem;
    private static QCL_FileItem completedHeaderItem;

    private Activity mActivity = null;
    private QCL_Server mServer = null;
    private Context mContext = null;
    private TransferServiceToken mTransferServiceToken = null;
    private TransferService mTransferService = null;
    private Intent mCurrentTransferServiceIntent = null;
    /**
     * One entry per successful bind, keyed by the ContextWrapper built for that bind;
     * unbindFromTransferService stops the service only when this map becomes empty.
     */
    private HashMap<Context, TransferServiceBinder> mTransferServiceConnectionMap = new HashMap<>();
    /**
     * Copy-on-write, so listeners can register or unregister while an event is being sent to the
     * list without breaking the loop.
     */
    private CopyOnWriteArrayList<OnTransferStatusListener> mOnTransferStatusListenerList = new CopyOnWriteArrayList<>();
    private ITransferCenterUICallback mTransferCenterUICallback = null;
    private QCL_QsyncTransferDatabaseManager mTransferDatabaseManager = null;

    /**
     * Private so that instances come only from initialize, which keeps a single manager.
     */
    private TransferManager(Context context,QCL_Server server){
        transferManager(context,server);
    }

    /**
     * The first call creates the instance, binds the service and builds both header items. Later
     * calls keep the same instance and only refresh the context, the server and a missing binding
     * through transferManager.
     */
    public static synchronized TransferManager initialize(Context context,QCL_Server server){
        if(sInstance == null){
            sInstance = new TransferManager(context,server);
            incompleteHeaderItem = new QCL_FileItem();
            incompleteHeaderItem.setListType(1);
            completedHeaderItem = new QCL_FileItem();
            completedHeaderItem.setListType(2);
        }else{
            sInstance.transferManager(context,server);
        }

        return sInstance;
    }

    /**
     * Unbinds the current token and then clears the singleton, so a later initialize builds a new
     * instance and new header items.
     */
    public static synchronized void deInitialize(){
        if(sInstance != null) {
            sInstance.release();
            sInstance = null;
        }
    }

    /**
     * Gives null before initialize and after deInitialize, so callers must check for null.
     */
    public static synchronized TransferManager getInstance(){
        return sInstance;
    }

    public TransferService getTransferService(){
        return mTransferService;
    }

    /**
     * Binds with the application context and no connection callback. The new binding is made
     * before the old one is released, so the map never becomes empty between the two steps and the
     * service is not stopped.
     */
    public void startTransferService(Context context){
        TransferServiceToken token = bindToTransferService(context.getApplicationContext());
        if (token != null) {
            if (mTransferServiceToken != null) {
                // Only runs when the new bind worked; if it failed, the old token and its binding
                // stay in place.
                unbindFromTransferService(mTransferServiceToken);
            }
            mTransferServiceToken = token;
        }
        // Replaces the application context that bindToTransferService stored with the context the
        // caller passed in.
        mContext = context;
    }

    /**
     * Releases only the binding held by the current token; the service is stopped only if that was
     * the last entry in the connection map.
     */
    public void stopTransferService(){
        unbindFromTransferService(mTransferServiceToken);
    }

    /**
     * Stops the service whatever bindings exist: it unbinds the token's binder, empties the whole
     * connection map, sends stopService and then clears the service reference.
     */
    public void forceStopTransferService()
    {
        if (mTransferServiceToken == null) {
            DebugLog.logE("Trying to unbind with null token");
            return;
        }
        try
        {
            if (mCurrentTransferServiceIntent != null && mTransferServiceToken.mWrappedContext != null) {
                if(mTransferServiceConnectionMap != null && mTransferServiceConnectionMap.size() > 0) {
                    // Removes only the binder registered for the token's wrapper; other entries
                    // are dropped by the clear that follows without their own unbind call.
                    TransferServiceBinder binderToRemove =mTransferServiceConnectionMap.remove(mTransferServiceToken.mWrappedContext);
                    if(binderToRemove != null)
                    {
                        mTransferServiceToken.mWrappedContext.unbindService(binderToRemove);
                    }
                    mTransferServiceConnectionMap.clear();


                }

                // Runs even when the map was already empty, as long as an intent and a wrapper
                // exist.
                mTransferServiceToken.mWrappedContext.stopService(mCurrentTransferServiceIntent);
                mCurrentTransferServiceIntent = null;

            }
            DebugLog.log("sTransferService = null");
            // Cleared on this path even when no intent or wrapper was available, so the manager
            // reports no service from now on.
            mTransferService = null;
        }
        catch(Exception e)
        {
            DebugLog.log(e);
        }



    }
    /**
     * Runs when a NAS login begins. It stops the sync download, sync upload and plain upload
     * queues and drops every session for the server. Plain downloads are left alone. Nothing
     * happens if the server or the IP info is null.
     */
    public void onNasLoginStart(QCL_Server server, QCL_IPInfoItem ipInfoItem){
        if(server != null && ipInfoItem != null){
            stopAllTask(TYPE_SYNC_DOWNLOAD);
            stopAllTask(TYPE_SYNC_UPLOAD);
            stopAllTask(TYPE_UPLOAD);
            QBW_SessionManager.getSingletonObject().removeAllSession(server);


        }
    }

    /**
     * Runs when the login finishes. It processes the sync log first, then restarts the same three
     * queues that onNasLoginStart stopped. It depends on mContext having been set.
     */
    public void onNasLoginEnd(QCL_Server server, QCL_IPInfoItem ipInfoItem) {
        FolderSyncManager.getInstance(mContext).processQsyncLog(null);
        startAllTask(TYPE_SYNC_DOWNLOAD);
        startAllTask(TYPE_SYNC_UPLOAD);
        startAllTask(TYPE_UPLOAD);

    }

    /**
     * Does nothing when no listener is registered. With no bound service, all four counts are sent
     * as 0 and the rate as 0.0.
     */
    public void notifyTransferInfo(TypeCode typeCode){
        if(mOnTransferStatusListenerList.size()>0) {
            int total = mTransferService != null ? mTransferService.getFileTotalCount(typeCode) : 0;
            int success = mTransferService != null ? mTransferService.getFileCompletedCount(typeCode) : 0;
            int failed = mTransferService != null ? mTransferService.getFileFailedCount(typeCode) : 0;
            int pending = mTransferService != null ? mTransferService.getFileIncompleteCount(typeCode) : 0;
            float rate = mTransferService != null ? mTransferService.getTransferRate(typeCode) : 0.0f;

            for (OnTransferStatusListener listener : mOnTransferStatusListenerList) {
                if (listener != null) {
                    listener.onTransferStatus(typeCode, total, success, failed, pending, rate);
                }
            }
        }
    }

    /**
     * Builds a new database manager on every call. The list readers close theirs in finally
     * blocks.
     */
    private QCL_QsyncTransferDatabaseManager getTransferDatabaseManager(Context context){
        return new QCL_QsyncTransferDatabaseManager(context);
    }

    protected void setTransferCenterUICallback(ITransferCenterUICallback callback){
        mTransferCenterUICallback = callback;
    }

    protected ITransferCenterUICallback getTransferCenterUICallback(){
        return mTransferCenterUICallback;
    }

    /**
     * Gives null when no service is bound; otherwise a two-slot array holding the transferring
     * total in slot 0 and the completed count in slot 1.
     */
    public int[] getTransferCountForNotification(TypeCode typeCode){
        int[] transferCount = null;
        if(mTransferService != null){
            transferCount = new int[2];
            int pending = mTransferService.getFileTransferringTotalCount(typeCode);
            int success = mTransferService.getFileCompletedCount(typeCode);
            transferCount[0] = pending;
            transferCount[1] = success;
        }
        return transferCount;
    }

    public void setFileTransferComplete(TypeCode typeCode){
        if(mTransferService != null){
            mTransferService.setFileTransferComplete(typeCode);
        }
    }

    /**
     * Each count getter below turns the service value into a string and gives "0" when no service
     * is bound.
     */
    public String getTransferTotalCount(TypeCode typeCode){
        int count = 0;
        if(mTransferService != null){
            count = mTransferService.getFileTotalCount(typeCode);
        }
        return Integer.toString(count);
    }

    public String getTransferCompletedCount(TypeCode typeCode){
        int count = 0;
        if(mTransferService != null){
            count = mTransferService.getFileCompletedCount(typeCode);
        }
        return Integer.toString(count);
    }

    public String getTransferFailedCount(TypeCode typeCode){
        int count = 0;
        if(mTransferService != null){
            count = mTransferService.getFileFailedCount(typeCode);
        }
        return Integer.toString(count);
    }

    public String getTransferIncompleteCount(TypeCode typeCode){
        int count = 0;
        if(mTransferService != null){
            count = mTransferService.getFileIncompleteCount(typeCode);
        }
        return Integer.toString(count);
    }

    /**
     * Float.toString gives at least one decimal digit, such as "0.0", while the unbound case gives
     * plain "0".
     */
    public String getTransferRate(TypeCode typeCode){
        if(mTransferService != null){
            return Float.toString(mTransferService.getTransferRate(typeCode));
        }
        return "0";
    }

    /**
     * isAdd false removes the listener. isAdd true adds it only if it is not already in the list,
     * so registering twice still delivers each event once.
     */
    public void setOnTransferStatusListener(OnTransferStatusListener listener, boolean isAdd){
        if(!isAdd) {
            mOnTransferStatusListenerList.remove(listener);
        }else{
            if(!mOnTransferStatusListenerList.contains(listener)) {
                mOnTransferStatusListenerList.add(listener);
            }
        }
    }

    public long getRunningTransferTask(TypeCode typeCode){
        long count = 0;
        if(mTransferService != null) {
            count = mTransferService.getRunningTransferTaskCount(typeCode);
        }
        return count;
    }

    /**
     * Uses the overwrite rule from preferences.
     */
    public SubmitTaskResult addTransferItem(TypeCode typeCode, TransferTaskParam ttp){
        return addTransferItem(typeCode, ttp, OverWriteRule.OVERWRITE_RULE_USE_PREFERENCE);
    }

    /**
     * Gives SUBMIT_ERR_DROP_LOG when the parameter or its server is null, and SUBMIT_NONE when no
     * service is bound; only otherwise does the service report the result.
     */
    public SubmitTaskResult addTransferItem(TypeCode typeCode, TransferTaskParam ttp, OverWriteRule overWriteRule){
        if(ttp == null) {
            DebugLog.log("addTransferItem, transferTaskParam is null");
            return SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
        }
        if(ttp.server == null) {
            DebugLog.log("addTransferItem, server is empty, item add from:"+ttp.flagAddAt);
            return SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
        }
        SubmitTaskResult submitResult = FolderSyncManager.SubmitTaskResult.SUBMIT_NONE;

        if(mTransferService != null) {
            DebugLog.log("addTransferItem, flag:"+ttp.flagAddAt+", type:"+typeCode+", name:"+ttp.item.getName()+", TransferStatus:" + ttp.item.getTransferStatus());
            // Puts a new QCL_FileItem built from the caller's item into the parameter, so the
            // queued task holds a different object from the one the caller passed.
            ttp.setItem(new QCL_FileItem(ttp.item));
            submitResult = mTransferService.addTransferProcessItem(typeCode, ttp,true, overWriteRule);
        }
        return submitResult;
    }

    /**
     * The item always leaves the in-memory queue; its database row is deleted only when
     * setCancelState is true.
     */
    public void removeTransferProcessItem(TypeCode typeCode,QCL_Server server, QCL_FileItem item, boolean setCancelState){
        if(mTransferService != null){
            mTransferService.removeTransferProcessItem(typeCode, item, setCancelState);
            if(setCancelState){
                mTransferService.removeTransferProcessItemFromDB(typeCode, server, item);
            }
        }
    }
    public void removeAllFolderSyncItem(TypeCode typeCode, String itemPath){
        if(mTransferService != null){
            mTransferService.removeAllFolderSyncItems(typeCode, itemPath);
        }
    }

    public boolean hasTask(TypeCode typeCode, QCL_FileItem item){
        if(mTransferService != null){
            return mTransferService.hasTask(typeCode, item);
        }else{
            return false;
        }
    }

    /**
     * Makes the same service call as startAllTask.
     */
    public void retryToTransferFile(TypeCode typeCode){
        if(mTransferService != null){
            mTransferService.startAllIncompletedTasks(typeCode);
        }
    }

    /**
     * Always gives a new list, which is empty when no service is bound. Its elements are the same
     * item objects the service holds.
     */
    public ArrayList<QCL_FileItem> getTransferList(TypeCode typeCode){
        ArrayList<QCL_FileItem> transferProcessItemList = new ArrayList<>();
        if(mTransferService != null){
            transferProcessItemList.addAll(mTransferService.getTransferProcessList(typeCode));
        }
        return transferProcessItemList;
    }

    public TransferExTask getTask(TypeCode typeCode, QCL_FileItem item){
        if(mTransferService != null){
            return mTransferService.getTask(typeCode, item);
        }else{
            return null;
        }
    }

    public boolean isFileInfoExist(TypeCode typeCode, QCL_Server server,QCL_FileItem item){
        if(mTransferService != null){
            return mTransferService.isFileInfoExist(typeCode, server,item);
        }else{
            return false;
        }
    }

    /**
     * Gives false when no service is bound, as hasTask and isFileInfoExist do.
     */
    public boolean isTaskExecuting(TypeCode typeCode){
        if(mTransferService != null){
           return  mTransferService.isTaskExecuting(typeCode);
        }
        return false;
    }

    public void notifyTaskManagerThread(TypeCode typeCode){
        if(mTransferService != null){
            mTransferService.notifyTaskManagerThread(typeCode);
        }
    }

    public void startAllTask(TypeCode typeCode){
        if(mTransferService != null){
            mTransferService.startAllIncompletedTasks(typeCode);
        }
    }

    /**
     * Passes a null UI callback, so no onPrepare or onComplete is reported; the overload below
     * sends one.
     */
    public void stopAllTask(TypeCode typeCode){
        if(mTransferService != null){
            mTransferService.stopAllTasks(typeCode, null);
        }
    }

    public void stopAllTask(TypeCode typeCode, ITransferCenterUICallback iTransferCenterUICallback){
        if(mTransferService != null){
            mTransferService.stopAllTasks(typeCode, iTransferCenterUICallback);
        }
    }

    public void pauseAllTask(TypeCode typeCode,int action){
        if(mTransferService != null){
            mTransferService.pauseAllTasks(typeCode, action);
        }
    }
    public void setOnItemProcessListener(ItemProcessListenerInterface onItemProcessListener){
        if(mTransferService != null){
            mTransferService.setItemProcessListener(onItemProcessListener);
        }
    }

    /**
     * Works on a new background thread and returns at once, so its effects happen later. The
     * one-slot array lets the thread replace the server it was given.
     */
    @Deprecated
    public void startAllIncompletedTasks(final TypeCode typeCode, QCL_Server server, final ItemProcessListenerInterface listener){
        final QCL_Server[] selectedServer = {server};
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Plain transfers either restart or first rewrite their download paths. Sync
                // transfers instead reload items whose transfer failed.
                switch (typeCode){
                    case TYPE_UPLOAD:
                    case TYPE_DOWNLOAD:

                        if(mTransferService != null){
                            // When any queued item's destination folder differs from the current
                            // download path, every incomplete task is moved to the new path
                            // through the dialog helper, and that call's last argument is set to
                            // true.
                            if(isDownloadFolderPathChanged(typeCode)){
                                AlertDialogProcess.changeAllIncompletedTaskDownloadPath(mContext, SystemConfig.getDownloadPath(mContext), selectedServer[0],mTransferService,listener,true);
                            }else {
                                mTransferService.startAllIncompletedTasks(typeCode);
                            }
                        }
                        break;
                    case TYPE_SYNC_UPLOAD:
                    case TYPE_SYNC_DOWNLOAD:
                        // With no server given, the thread looks up the monitor server for the
                        // saved server ID, but only while SyncFileManager reports a logged-in
                        // server; otherwise the server stays null.
                        if(selectedServer[0] == null){

                            String activeServerId = mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getString("serverID", "");

                            QBW_ServerController serverController = new QBW_ServerController(mContext);
                            selectedServer[0] = SyncFileManager.getInstance(mContext).isLoginServer() ?  serverController.getMonitorServer(activeServerId, TransferTaskParam.SyncType.OFFLINE_BROWSE.ordinal()) : null;
                        }

                        // The folder-sync lookup always passes a null server; only the
                        // offline-browse lookup uses the server chosen above.
                        FolderSyncManager.getInstance(mContext).getFolderSyncItemTransferStatusFail(null, TransferTaskParam.SyncType.FOLDER_SYNC);
                        FolderSyncManager.getInstance(mContext).getFolderSyncItemTransferStatusFail(selectedServer[0], TransferTaskParam.SyncType.OFFLINE_BROWSE);

                        break;
                }

            }
        }).start();
    }
    public void updateTransferringStatusNow(TypeCode typeCode){
        if(mTransferService != null){
            mTransferService.updateTransferringStatusNow(typeCode);
        }
    }

    /**
     * Checks only items in the service's process list and stops at the first item whose parent
     * folder, taken from its download destination, is not empty and differs from the configured
     * path.
     */
    private boolean isDownloadFolderPathChanged(TypeCode typeCode){
        boolean isChanged = false;
        if(mTransferService != null){
            ArrayList<QCL_FileItem> incompleteTransferStatusList = mTransferService.getTransferProcessList(typeCode);

            String localPath = SystemConfig.getDownloadPath(mContext);

            for (QCL_FileItem item : incompleteTransferStatusList){
                if(item == null) continue;
                // Example: "/sdcard/Download/a.txt" splits into "", "sdcard", "Download" and
                // "a.txt". The loop joins all parts but the last into "/sdcard/Download/". A plain
                // "a.txt" gives an empty path and is skipped.
                String[] array = item.getDownloadDestPath().split("/");
                String path = "";
                for(int pathIndex = 0; pathIndex < array.length -1 ; pathIndex++){
                    path += (array[pathIndex] + "/");
                }
                path = path.trim();
                // The comparison is an exact string match, so the configured path needs the same
                // trailing slash as the joined path to count as unchanged.
                if(!path.equals("") && !localPath.equals(path)){
                    isChanged = true;
                    break;
                }
            }
        }

        return isChanged;
    }

    /**
     * Shared by the constructor and the repeated initialize path. The context is always replaced,
     * but the server changes only when the new one is non-null and not equal to the current one.
     */
    private void transferManager(Context context,QCL_Server server){
        mContext = context;

        if(server != null && (mServer == null || !mServer.equals(server))){
            mServer = server;
        }

        // Binds with the auto-sync callback only when no token exists, so repeated initialize
        // calls do not bind again.
        if(mTransferServiceToken == null)
            mTransferServiceToken = bindToTransferService(context, mServiceConnectionCallback);
    }

    private void release(){
        unbindFromTransferService(mTransferServiceToken);
    }


    private TransferServiceToken bindToTransferService(Context context){
        return bindToTransferService(context, null);
    }

    /**
     * Starts the service before binding it, so the service keeps running between bindings. It
     * gives a token only when bindService succeeds, and null when binding fails or throws.
     */
    private TransferServiceToken bindToTransferService(Context context, ServiceConnection callback){
        ContextWrapper contextWrapper;
        // Falls back to the given context when it has no application context.
        Context applicationContext = context.getApplicationContext();

        if (applicationContext == null) {
            applicationContext = context;
        }
        mContext = context;
        try {
            contextWrapper = new ContextWrapper(applicationContext);
            // Each call overwrites the stored intent, and later stopService calls use the newest
            // one.
            mCurrentTransferServiceIntent = new Intent(contextWrapper, TransferService.class);
            contextWrapper.startService(mCurrentTransferServiceIntent);
            TransferServiceBinder tsb = new TransferServiceBinder(callback);
            // With flag 0 the binding does not create the service itself; it relies on the
            // startService call above.
            if (contextWrapper.bindService(new Intent().setClass(contextWrapper, TransferService.class),
                    tsb, 0)) {
                // ContextWrapper does not override equals, so each bind adds a new key, and the
                // token below is the only way to find this binder again.
                mTransferServiceConnectionMap.put(contextWrapper, tsb);
                return new TransferServiceToken(contextWrapper);
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }

        DebugLog.logE("Failed to bind to service");
        return null;
    }

    /**
     * Does nothing but log when the token is null or its wrapper is not in the map. Otherwise it
     * unbinds, and when the last binding is gone it also stops the service and clears the service
     * reference.
     */
    private void unbindFromTransferService(TransferServiceToken token) {
        if (token == null) {
            DebugLog.logE("Trying to unbind with null token");
            return;
        }
        ContextWrapper contextWrapper = token.mWrappedContext;
        TransferServiceBinder tsBinder = mTransferServiceConnectionMap.remove(contextWrapper);
        if (tsBinder == null) {
            DebugLog.logE("Trying to unbind for unknown Context");
            return;
        }
        contextWrapper.unbindService(tsBinder);
        if (mTransferServiceConnectionMap.isEmpty()) {

            if (mCurrentTransferServiceIntent != null)
            {
                contextWrapper.stopService(mCurrentTransferServiceIntent);
                mCurrentTransferServiceIntent = null;
                DebugLog.log("unbindFromTransferService stopService");
            }
            mTransferService = null;
        }
    }

    /**
     * Carries the wrapper used as the connection-map key, so a later unbind finds the right
     * binder.
     */
    public static class TransferServiceToken {
        ContextWrapper mWrappedContext;

        TransferServiceToken(ContextWrapper context) {
            mWrappedContext = context;
        }
    }

    /**
     * Wraps an optional ServiceConnection. When connected, it stores the service and installs the
     * fan-out status listener before the wrapped callback runs, so that callback already sees a
     * usable service.
     */
    private class TransferServiceBinder implements ServiceConnection {
        ServiceConnection mCallback;


        TransferServiceBinder(ServiceConnection callback) {
            mCallback = callback;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast expects the service's own binder type, as returned by a service in the same
            // process.
            mTransferService = ((TransferService.TransferServiceBinder) service).getService();
            mTransferService.setStatusListener(mOnStatusListener);
            if (mCallback != null) {
                mCallback.onServiceConnected(className, service);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            if (mCallback != null) {
                mCallback.onServiceDisconnected(className);
            }
            // The wrapped callback hears about the disconnect before the status listener is
            // removed and the service reference is cleared.
            mTransferService.setStatusListener(null);
            mTransferService = null;
        }
    }

    /**
     * Connection callback used only by the binding made in transferManager. Once the service is
     * up, it starts auto update on charging with the saved interval; -1, the default when no
     * interval is saved, leaves it off.
     */
    private ServiceConnection mServiceConnectionCallback = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            int interval = mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getInt("auto_sync_interval",-1);
            if(interval != -1) {
                TransferManager.getInstance().startAutoUpdateOnCharging(interval, SyncFileManager.getInstance(mContext).mAutoSyncUpdateCallback);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {

        }
    };

    /**
     * Registered with the service on every connection. Each event is sent on to every non-null
     * listener in the registered list.
     */
    private OnTransferStatusListener mOnStatusListener = new OnTransferStatusListener(){
        @Override
        public void onItemStart(TypeCode typeCode, QCL_FileItem item) {
            if(mOnTransferStatusListenerList.size()>0) {
                for (OnTransferStatusListener listener : mOnTransferStatusListenerList) {
                    if (listener != null) {
                        listener.onItemStart(typeCode, item);
                    }
                }
            }
        }

        @Override
        public void onTransferStatus(TypeCode typeCode, int total, int success, int failed, int pending, float rate) {
            if(mOnTransferStatusListenerList.size()>0) {
                for (OnTransferStatusListener listener : mOnTransferStatusListenerList) {
                    if (listener != null) {
                        listener.onTransferStatus(typeCode, total, success, failed, pending, rate);
                    }
                }
            }
        }

        @Override
        public boolean onItemProgressChanged(TypeCode typeCode, QCL_FileItem item, String response, int success, float rate, long currentByte, long totalByte) {
            if(mOnTransferStatusListenerList.size()>0) {
                for (OnTransferStatusListener listener : mOnTransferStatusListenerList) {
                    if (listener != null) {
                        listener.onItemProgressChanged(typeCode, item, response, success, rate, currentByte, totalByte);
                    }
                }
            }
            // Always gives false, whatever the registered listeners return.
            return false;
        }

        @Override
        public void onItemStatusChanged(TypeCode typeCode, QCL_FileItem item, int resultCode) {
            if(mOnTransferStatusListenerList.size()>0) {
                for (OnTransferStatusListener listener : mOnTransferStatusListenerList) {
                    if (listener != null) {
                        listener.onItemStatusChanged(typeCode, item, resultCode);
                    }
                }
            }
        }

        @Override
        public void onItemInserted(TypeCode typeCode) {
            if(mOnTransferStatusListenerList.size()>0) {
                for (OnTransferStatusListener listener : mOnTransferStatusListenerList) {
                    if (listener != null) {
                        listener.onItemInserted(typeCode);
                    }
                }
            }
        }
    };

    /**
     * Sent to stopAllTask so the caller hears when stopping a transfer type starts and finishes.
     */
    public interface ITransferCenterUICallback{
        void onPrepare(TypeCode typeCode);
        void onComplete(TypeCode typeCode);
    }

    /**
     * Sets the status on every row of this server, NAS, user and sync type whose status is not a
     * done status. It reports an insert only when the update result is positive, and it needs a
     * non-null server.
     */
    public void updateTransferStatusToDb(int status, QCL_Server server, TypeCode typeCode, TransferTaskParam.SyncType syncType){
        ContentValues values = new ContentValues();
        values.put("task_status", String.valueOf(status));
        // The clause reads like "server_unique_id='…' and nas_uid='…' and NasUserUid='…' and
        // task_status Not in (done list) and folder_sync_type=N", where N is the SyncType ordinal.
        // Locale.US keeps that number in ASCII digits.
        String where = String.format(Locale.US, "%s='%s' and %s='%s' and %s='%s' and %s Not in (%s) and %s=%d",
                "server_unique_id", server.getUniqueID(),
                "nas_uid", server.getNASUid(),
                "NasUserUid", server.getNasUserId(),
                "task_status", FileListDefineValue.getDoneStatus(),
                "folder_sync_type", syncType.ordinal()
        );

        long itemId = getTransferDatabaseManager(mContext).updateTransferStatus(values, where);
        if(itemId > 0) {
            mOnStatusListener.onItemInserted(typeCode);
        }
    }

    /**
     * Stores the status as a string, in the same text form as the other writers use.
     */
    public void updateTransferStatusToDbById(int id,int status){
        ContentValues values = new ContentValues();
        values.put("task_status", String.valueOf(status));
        getTransferDatabaseManager(mContext).updateTransferStatusById(values,id);
    }

    /**
     * With in true the filter is " task_status in (processing list)"; with false it is "Not
     * task_status in (processing list)". The database manager combines it with the given row IDs.
     */
    public void updateNotProcessingTransferStatusToDbByIdList(int status, ArrayList<Integer> idList, boolean in){
        String inOrNotIn = "";
        if(!in){
            inOrNotIn = "Not";
        }
        ContentValues values = new ContentValues();
        values.put("task_status", String.valueOf(status));
        String where = String.format("%s %s in (%s)", inOrNotIn, "task_status", FileListDefineValue.getProcessingStatus());
        getTransferDatabaseManager(mContext).updateTransferStatusByIdList(values, where, idList);
    }

    /**
     * With in false the filter is "task_status Not in (done list)"; with in true it is
     * "task_status  in (done list)". It is applied to the given row IDs.
     */
    public void updateNotCompleteTransferStatusToDbByIdList(int status, ArrayList<Integer> idList, boolean in){
        String inOrNotIn = "";
        if(!in){
            inOrNotIn = "Not";
        }
        ContentValues values = new ContentValues();
        values.put("task_status", String.valueOf(status));
        String where = String.format("%s %s in (%s)", "task_status", inOrNotIn, FileListDefineValue.getDoneStatus());
        getTransferDatabaseManager(mContext).updateTransferStatusByIdList(values, where, idList);
    }

    /**
     * Wraps the one item in a list so single and batch writes go through the same code.
     */
    public void updateTransferStatusToDb(QCL_FileItem item, QCL_Server server, TypeCode typeCode, TransferTaskParam.SyncType syncType){
        ArrayList<QCL_FileItem> itemList = new ArrayList<>();
        itemList.add(item);

        updateTransferStatusToDb(itemList, server, typeCode, syncType);
    }

    /**
     * Builds one set of column values per item and writes them all in one insert call. A null list
     * does nothing. The server must not be null.
     */
    protected void updateTransferStatusToDb(ArrayList<QCL_FileItem> itemList, QCL_Server server, TypeCode typeCode, TransferTaskParam.SyncType syncType){
        if(itemList == null) return;

        ArrayList<ContentValues> listValues = new ArrayList<>();
        for(QCL_FileItem item : itemList) {
            ContentValues values = new ContentValues();
            values.put("server_unique_id", server.getUniqueID());
            values.put("server_name", server.getName());
            values.put("nas_uid", server.getNASUid());
            values.put("NasUserUid", server.getNasUserId());
            values.put("device_wiped", server.isDeviceWiped()?"1":"0");
            // Changes the caller's item: a null name becomes "".
            if(item.getName() == null)
                item.setName("");
            values.put("file_name", item.getName());
            values.put("extension", item.getExtention());
            if(SyncUtils.isStringNotEmpty(item.getSize()))
                values.put("file_size", item.getSize());

            // For downloads the remote target path is the source, and the destination is the
            // download destination if set, or otherwise the original path.
            if (typeCode == TypeCode.TYPE_DOWNLOAD || typeCode == TypeCode.TYPE_SYNC_DOWNLOAD) {
                if(!item.getTargetPath().equals(""))
                    values.put("from_path", item.getTargetPath());
                if(!item.getDownloadDestPath().equals("")){
                    values.put("download_dest", item.getDownloadDestPath());
                    values.put("to_path", item.getDownloadDestPath());
                }else{
                    if(!item.getOriginalPath().equals(""))
                        values.put("to_path", item.getOriginalPath());
                }

            } else if (typeCode == TypeCode.TYPE_UPLOAD || typeCode == TypeCode.TYPE_SYNC_UPLOAD) {
                // For uploads, a set download destination wins. Otherwise the original path
                // replaces the item path whenever both are non-empty.
                if (!item.getDownloadDestPath().equals("")) {
                    values.put("to_path", item.getDownloadDestPath());
                } else {
                    if (!item.getPath().equals(""))
                        values.put("to_path", item.getPath());

                    if (!item.getOriginalPath().equals("")) {
                        values.put("to_path", item.getOriginalPath());
                    }
                }

                if (!item.getTargetPath().equals("")) {
                    values.put("from_path", item.getTargetPath());
                }
            }

            values.put("display_path", item.getDisplayPath());
            values.put("task_status", String.valueOf(item.getTransferStatus()));
            // Enum ordinals are stored, so reordering TypeCode or SyncType would change how
            // existing rows are read.
            values.put("action_type", typeCode.ordinal());
            values.put("task_todo", item.getActionTodo());
            values.put("content_type", item.getType());
            if(SyncUtils.isStringNotEmpty(item.getInsertTime()))
                values.put("insert_time", item.getInsertTime());
            if(SyncUtils.isStringNotEmpty(item.getTime()))
                values.put("modify_time", item.getTime());
            if(SyncUtils.isStringNotEmpty(item.getCompleteTime()))
                values.put("complete_time", item.getCompleteTime());
            values.put("folder_sync_type", syncType.ordinal());
            if(SyncUtils.isStringNotEmpty(item.getNewRemotePath()))
                values.put("new_remotePath", item.getNewRemotePath());
            if(SyncUtils.isStringNotEmpty(item.getNewLocalPath()))
                values.put("new_localPath", item.getNewLocalPath());

            values.put("folder_sync_type", syncType.ordinal());
            listValues.add(values);
        }

        // insertTransferStatus gives 0 when the last row was newly inserted and a positive count
        // when an existing row was only updated; the update is not reported as an insert.
        long itemId = getTransferDatabaseManager(mContext).insertTransferStatus(listValues);
        if(itemId <= 0) {
            mOnStatusListener.onItemInserted(typeCode);
        }
    }

    /*if array.length >= 2: array[0]<---incomplete cnt; array[1]<---complete cnt*/
    protected ArrayList<QCL_FileItem> getDBTransferStatusList(QCL_Server server, TypeCode actionType, int[] array, SyncUtils.BreakFlag breakFlag){
        // The incomplete section is filled before the completed one. Each section gets its shared
        // header item only when its query found rows.
        ArrayList<QCL_FileItem> transferStatusList = new ArrayList<>();

        QCL_QsyncTransferDatabaseManager transferDatabaseManager = getTransferDatabaseManager(mContext);
        Cursor cursor = null;
        Cursor cursorComplete = null;
        try{
            int incompleteCnt = 0;
            int completedCnt = 0;
            if(server != null){
                cursor = transferDatabaseManager.getTransferStatus(server.getNASUid(), server.getNasUserId(),
                        actionType.ordinal(), FileListDefineValue.getDoneStatus(), false);
                if(cursor != null && cursor.getCount() > 0){
                    incompleteCnt = cursor.getCount();
                }

                // A break request gives null instead of a partial list.
                if(breakFlag != null && breakFlag.isBreakFlag()) return null;

                if(incompleteCnt > 0){
                    transferStatusList.add(incompleteHeaderItem);
                    fillDBItemToList(transferStatusList, cursor, true, breakFlag);

                    // Counts are written only for non-empty sections, so callers should set the
                    // array to zero first.
                    if(array != null && array.length >= 2) {
                        array[0] = incompleteCnt;
                    }
                }

                cursorComplete = transferDatabaseManager.getTransferStatus(server.getNASUid(), server.getNasUserId(),
                        actionType.ordinal(), FileListDefineValue.getDoneStatus(), true);
                if(cursorComplete != null && cursorComplete.getCount() > 0){
                    completedCnt = cursorComplete.getCount();
                }

                if(breakFlag != null && breakFlag.isBreakFlag()) return null;
                if(completedCnt > 0) {
                    transferStatusList.add(completedHeaderItem);
                    fillDBItemToList(transferStatusList, cursorComplete, true, breakFlag);

                    if(array != null && array.length >= 2) {
                        array[1] = completedCnt;
                    }
                }
            }else {

                // A null server queries with null NAS and user IDs in place of one server's IDs.
                cursor = transferDatabaseManager.getTransferStatus(null, null, actionType.ordinal(),
                        FileListDefineValue.getDoneStatus(), false);
                if(cursor != null && cursor.getCount() > 0){
                    incompleteCnt = cursor.getCount();
                }
                if(breakFlag != null && breakFlag.isBreakFlag()) return null;
                if(incompleteCnt > 0){
                    transferStatusList.add(incompleteHeaderItem);
                    fillDBItemToList(transferStatusList, cursor, true, breakFlag);

                    if(array != null && array.length >= 2) {
                        array[0] = incompleteCnt;
                    }
                }

                cursorComplete = transferDatabaseManager.getTransferStatus(null, null,
                        actionType.ordinal(), FileListDefineValue.getDoneStatus(), true);
                if(cursorComplete != null && cursorComplete.getCount() > 0){
                    completedCnt = cursorComplete.getCount();
                }
                if(breakFlag != null && breakFlag.isBreakFlag()) return null;
                if(completedCnt > 0){
                    transferStatusList.add(completedHeaderItem);
                    fillDBItemToList(transferStatusList, cursorComplete, true, breakFlag);

                    if(array != null && array.length >= 2) {
                        array[1] = completedCnt;
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            // fillDBItemToList has usually closed these cursors already; the isClosed check covers
            // the early returns and exceptions that happen before that.
            if(cursor != null && !cursor.isClosed()){
                cursor.close();
            }

            if(cursorComplete != null && !cursorComplete.isClosed()){
                cursorComplete.close();
            }

            if(transferDatabaseManager != null){
                transferDatabaseManager.close();
            }
        }

        // Gives null rather than an empty list, both when nothing was found and when an exception
        // occurred before any row was added.
        if(transferStatusList.size() > 0)
            return transferStatusList;

        return null;
    }

    /**
     * Counts rows by server unique ID and the action type's ordinal.
     */
    protected int getDBTransferStatusListCount(String serverUid, TypeCode actionType){
        return getTransferDatabaseManager(mContext).getTransferStatusCount(serverUid, actionType.ordinal());
    }

    /**
     * Same queries as the incomplete part of getDBTransferStatusList, but with no header item, no
     * time conversion and no break flag; gives null when nothing is found.
     */
    protected ArrayList<QCL_FileItem> getDBTransferStatusInCompletedList(QCL_Server server, TypeCode actionType){
        ArrayList<QCL_FileItem> transferStatusList = new ArrayList<>();

        QCL_QsyncTransferDatabaseManager transferDatabaseManager = getTransferDatabaseManager(mContext);
        Cursor cursor = null;
        try{
            if(server != null){
                cursor = transferDatabaseManager.getTransferStatus(server.getNASUid(), server.getNasUserId(),
                        actionType.ordinal(), FileListDefineValue.getDoneStatus(), false);
                if(cursor != null && cursor.getCount() > 0){
                    fillDBItemToList(transferStatusList, cursor, false, null);
                }
            }else {
                cursor = transferDatabaseManager.getTransferStatus(null, null, actionType.ordinal(),
                        FileListDefineValue.getDoneStatus(), false);
                if(cursor != null && cursor.getCount() > 0){
                    fillDBItemToList(transferStatusList, cursor, false, null);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            if(cursor != null && !cursor.isClosed()){
                cursor.close();
            }
            if(transferDatabaseManager != null){
                transferDatabaseManager.close();
            }
        }

        if(transferStatusList.size() > 0)
            return transferStatusList;

        return null;
    }

    /**
     * Gives the first item read for the row ID, or null when the cursor is empty, reading fails or
     * an exception is thrown.
     */
    protected QCL_FileItem getTransferStatusItemByDbId(int id){
        ArrayList<QCL_FileItem> transferStatusList = new ArrayList<>();

        QCL_QsyncTransferDatabaseManager transferDatabaseManager = getTransferDatabaseManager(mContext);
        try{
            Cursor cursor = transferDatabaseManager.getTransferStatusItem(id);
            if(!fillDBItemToList(transferStatusList,cursor,false,null)){
                return null;
            }
            QCL_FileItem item = transferStatusList.get(0);
            transferStatusList.clear();
            return item;
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            if(transferDatabaseManager != null){
                transferDatabaseManager.close();
            }
        }
        return null;
    }

    // Reads every row of the cursor into the list and always closes the cursor
    private boolean fillDBItemToList(ArrayList<QCL_FileItem> transferStatusList, Cursor cursor, boolean convertTime, SyncUtils.BreakFlag breakFlag){
        int itemId;
        String serverName;
        String fileName;
        String extension;
        String fileSize;
        String toPath;
        String fromPath;
        String displayPath;
        String insertTime;
        String time;
        String newRemotePath;
        String newLocalPath;
        String completeTime;
        String contentType;
        String serverUniqueId;
        String did;
        int transferStatus;
        String taskTodo;

        try {
            // An empty cursor gives false without adding anything.
            if (cursor == null || !cursor.moveToFirst()) {
                return false;
            }
            do {
                itemId = cursor.getInt(cursor.getColumnIndex("_id"));
                serverName = cursor.getString(cursor.getColumnIndex("server_name"));
                fileName = cursor.getString(cursor.getColumnIndex("file_name"));
                extension = cursor.getString(cursor.getColumnIndex("extension"));
                fileSize = cursor.getString(cursor.getColumnIndex("file_size"));
                toPath = cursor.getString(cursor.getColumnIndex("to_path"));
                fromPath = cursor.getString(cursor.getColumnIndex("from_path"));
                displayPath = cursor.getString(cursor.getColumnIndex("display_path"));
                newRemotePath = cursor.getString(cursor.getColumnIndex("new_remotePath"));
                newLocalPath = cursor.getString(cursor.getColumnIndex("new_localPath"));
                contentType = cursor.getString(cursor.getColumnIndex("content_type"));
                insertTime = cursor.getString(cursor.getColumnIndex("insert_time"));
                time = cursor.getString(cursor.getColumnIndex("modify_time"));
                completeTime = cursor.getString(cursor.getColumnIndex("complete_time"));
                // task_status is stored as text and parsed here. A value that is not a number
                // throws, and the catch returns false with the rows read so far still in the list.
                transferStatus = Integer.parseInt(cursor.getString(cursor.getColumnIndex("task_status")));
                serverUniqueId = cursor.getString(cursor.getColumnIndex("server_unique_id"));
                taskTodo = cursor.getString(cursor.getColumnIndex("task_todo"));
                did = cursor.getString(cursor.getColumnIndex("folder_sync_type"));

                QCL_FileItem item = new QCL_FileItem();
                item.setName(fileName);
                item.setExtention(extension);
                item.setSize(fileSize);
                item.setDownloadDestPath(toPath);
                item.setTargetPathAndDisplayPath(fromPath, displayPath);
                item.setNewRemotePath(newRemotePath);
                item.setNewLocalPath(newLocalPath);
                // The local path is the destination folder joined to the name with no separator,
                // so to_path must end with its own separator.
                item.setPath(toPath+item.getName());
                item.setType(contentType);
                item.setTransferStatus(transferStatus);
                // Only the insert and complete times are reformatted. The modify time is copied
                // unchanged, and only when it is not empty.
                if(convertTime){
                    insertTime = QCL_HelperUtil.transferTimeFormat(insertTime);
                }
                item.setInsertTime(insertTime);
                if(convertTime){
                    completeTime = QCL_HelperUtil.transferTimeFormat(completeTime);
                }
                item.setCompleteTime(completeTime);

                if (SyncUtils.isStringNotEmpty(time)) {
                    item.setTime(time);
                }
                item.setServerUniqueId(serverUniqueId);
                item.setItemId(itemId);
                item.setServerName(serverName);

                item.setActionTodo(taskTodo);
                item.setDid(did);
                // List type 0 marks a real item. sortFileList keeps these and drops the header
                // rows, whose types are 1 and 2.
                item.setListType(0);
                transferStatusList.add(item);

                // The row just read stays in the list, but false tells the caller that reading
                // stopped early.
                if(breakFlag != null && breakFlag.isBreakFlag()) return false;
            } while (cursor.moveToNext());
        }catch (Exception err)
        {
            DebugLog.log(err);
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return true;
    }

    /**
     * Errors, including a failure to open the database, are logged and swallowed, so the caller
     * gets no failure signal.
     */
    public void removeDBTransferStatusList(int id){
        try {
            QCL_QsyncTransferDatabaseManager transferDatabaseManager = getTransferDatabaseManager(mContext);
            transferDatabaseManager.removeTransferStatusItem(id);
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    public void removeDBTransferStatusList(ArrayList<Integer> itemIdList){
        try {
            QCL_QsyncTransferDatabaseManager transferDatabaseManager = getTransferDatabaseManager(mContext);
            transferDatabaseManager.removeTransferStatusItem(itemIdList);
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Synchronized with sortFileList on this manager. A null or empty list does nothing; an index
     * out of range makes Collections.swap throw, which is caught and leaves the list unchanged.
     */
    public synchronized void swapItemFromFileList(ArrayList<QCL_FileItem> fileList, int srcItemIndex, int dstItemIndex) {

        if(fileList == null || fileList.size()< 1){
            return;
        }

        try {
            Collections.swap(fileList, srcItemIndex, dstItemIndex);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Rebuilds the list in place. Header rows are removed, items are split by done status, each
     * part is sorted, and a new header is added only for a non-empty part. The section sizes go
     * into cnts[0] and cnts[1].
     */
    public synchronized void sortFileList(final ArrayList<QCL_FileItem> fileList, int[] cnts){

        if(fileList == null || fileList.size()< 1){

            // An empty or null list still resets both counts to 0.
            if(cnts != null && cnts.length >= 2) {
                cnts[0] = cnts[1] = 0;
            }

            return;
        }

        ArrayList<QCL_FileItem> completedList = new ArrayList<QCL_FileItem>();
        ArrayList<QCL_FileItem> incompletedList = new ArrayList<QCL_FileItem>();

        for(QCL_FileItem item : fileList) {
            // Skips the section headers (list types 1 and 2) that an earlier sort or database read
            // added.
            if(item.getListType() != 0)
                continue;

            if(FileListDefineValue.isDone(item.getTransferStatus())){
                completedList.add(item);
            }else{
                incompletedList.add(item);
            }
        }

        // Example: incomplete items inserted at "10" and "05" plus one done item give header 1,
        // "05", "10", header 2 and then the done item, with cnts {2, 1}.
        Collections.sort(incompletedList, new InsertTimeComparator());
        Collections.sort(completedList, new CompleteTimeComparator());

        fileList.clear();

        if(incompletedList.size() > 0) {
            QCL_FileItem incompletedHeaderItem = new QCL_FileItem();
            incompletedHeaderItem.setListType(1);

            fileList.add(incompletedHeaderItem);
        }

        fileList.addAll(incompletedList);

        if(completedList.size() > 0) {
            QCL_FileItem completedHeaderItem = new QCL_FileItem();
            completedHeaderItem.setListType(2);

            fileList.add(completedHeaderItem);
        }

        fileList.addAll(completedList);

        if(cnts != null && cnts.length >= 2) {
            cnts[0] = incompletedList.size();
            cnts[1] = completedList.size();
        }

        completedList.clear();
        incompletedList.clear();
    }

    /**
     * Sorts by insert time, oldest first, comparing the strings case-insensitively and treating a
     * missing time as "", which sorts first. Arguments that are not QCL_FileItem cause a
     * ClassCastException.
     */
    private  class InsertTimeComparator implements Comparator<Object>
    {
        public int compare(Object object_1, Object object_2)
        {
            String timeForA = "";
            String timeForB = "";

            QCL_FileItem device1 = (QCL_FileItem)object_1;
            QCL_FileItem device2 = (QCL_FileItem)object_2;

            if(device1 != null && device2 != null)
            {
                timeForA = device1.getInsertTime();
                timeForA = timeForA == null ? "" : timeForA;
                timeForB = device2.getInsertTime();
                timeForB = timeForB == null ? "" : timeForB;
            }



            // When either item is null, both strings stay "" and the result is 0.
            return timeForA.toLowerCase().compareTo(timeForB.toLowerCase());
        }
    }

    /**
     * Sorts by complete time, newest first. A missing time counts as "" and so goes last.
     */
    private class CompleteTimeComparator implements Comparator<Object>
    {
        public int compare(Object object_1, Object object_2)
        {
            String timeForA = "";
            String timeForB = "";
            QCL_FileItem device1 = (QCL_FileItem)object_1;
            QCL_FileItem device2 = (QCL_FileItem)object_2;

            if(device1 != null && device2 != null)
            {
                // The swap is what makes the order descending: the first item's time goes into
                // timeForB and the second item's into timeForA.
                timeForB = device1.getCompleteTime();
                timeForB = timeForB == null ? "" : timeForB;
                timeForA = device2.getCompleteTime();
                timeForA = timeForA == null ? "" : timeForA;
            }


            return timeForA.toLowerCase().compareTo(timeForB.toLowerCase());
        }
    }

    /**
     * Does nothing when no service is bound; the service connection callback calls this again with
     * the saved interval once the service is up.
     */
    public void startAutoUpdateOnCharging(int interval,Handler.Callback listener){
        if(mTransferService != null){
            mTransferService.startAutoUpdateOnChargingThread(interval,listener);
        }
    }

    /**
     * Does nothing when no service is bound, so an update thread started earlier keeps running
     * until the service stops it.
     */
    public void stopAutoUpdateOnCharging(){
        if(mTransferService != null){
            mTransferService.stopAutoUpdateOnChargingThread();
        }
    }
}
