/*
 * Reacts to connectivity broadcasts by resuming or pausing sync and upload transfers and updating
 * the network-resume notification. On the calling thread it takes a live availability check and
 * the broadcast's NetworkInfo state, recording the network type. A new thread then applies the
 * wifi-only preference to decide whether transfers may run, restarts or pauses them, and shows or
 * closes the notification based on incomplete transfers. When a network is available, a second
 * thread tells the fragment callback that the connection changed.
 */
package com.zendavel.qsync.common.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zendavel.qsync.R;
import com.zendavel.qsync.common.NotificationMgr;
import com.zendavel.qsync.nasfilelist.FolderSyncManager;
import com.zendavel.qsync.nasfilelist.INotifyToFragCallback;
import com.zendavel.qsync.transferstatus.FileListDefineValue;
import com.zendavel.qsync.transferstatus.SyncFileManager;
import com.zendavel.qsync.transferstatus.TransferManager;
import com.zendavel.qsync.transferstatus.TransferStatusDefineValue;
import com.lanmetro.common.library.database.QCL_QsyncTransferDatabaseManager;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;

public class ConnectivityChangeBroadcastReceiver extends BroadcastReceiver {

    /**
     * Static, so it survives across broadcasts; it holds the type of the latest connected or
     * disconnected network.
     */
    private static int mCurrentConnectType;

    @Override
    public void onReceive(final Context context, Intent intent) {

        // Two separate signals: this live check, and finalNetworkConnection from the broadcast,
        // which only the CONNECTED state sets true, so states such as CONNECTING count as not
        // connected.
        final boolean networkActiveConnection = QCL_NetworkCheck.networkIsAvailable(context);
        NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

        boolean finalNetworkConnection = false;

        if (networkInfo != null) {
            NetworkInfo.State state = networkInfo.getState();
            int networkInfoType = networkInfo.getType();

            if (state == NetworkInfo.State.CONNECTED) {
                finalNetworkConnection = true;
                if (mCurrentConnectType != networkInfoType)
                    mCurrentConnectType = networkInfoType;
            }else if (state == NetworkInfo.State.DISCONNECTED) {
                mCurrentConnectType = networkInfoType;
            }

            DebugLog.log("170807 - ConnectivityChangeBroadcastReceiver, S:" + state + ", T:" + networkInfoType);
        }

        // Copied into a final local so the anonymous Runnable can capture it.
        final boolean finalNetworkConnection1 = finalNetworkConnection;
        new Thread(
                new Runnable() {
                    public void run() {

                        boolean mobiletransmission = false;
                        // With wifi-only stored as 1, transfers are allowed only with no active
                        // network or on Wi-Fi; with any other value they are always allowed. For
                        // example, wifi-only on mobile data gives false, and all three types are
                        // paused with code 7.
                        if (context.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getInt("wifi_only", 0) == 1) {
                            if ((networkActiveConnection == false) || (QCL_NetworkCheck.getConnectiveType() == QCL_NetworkCheck.CONNECTIVE_TYPE_WIFI)) {
                                mobiletransmission = true;
                            }
                        } else {
                            mobiletransmission = true;
                        }

                        TransferManager tm = TransferManager.getInstance();

                        if(mobiletransmission){
                            if (finalNetworkConnection1){
                                //restart upload/download when connected.
                                FolderSyncManager.getInstance(context).getQsyncLogByCgi(null, null);
                                FolderSyncManager.getInstance(context).processQsyncLog(null);
                                tm.startAllTask(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD);
                                tm.startAllTask(TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD);
                                tm.startAllTask(TransferStatusDefineValue.TypeCode.TYPE_UPLOAD);
                            }else {
                                // Code 3 is passed when transfers are allowed but the broadcast is
                                // not connected; code 7 below when the wifi-only rule blocks them.
                                tm.pauseAllTask(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD, 3);
                                tm.pauseAllTask(TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD, 3);
                                tm.pauseAllTask(TransferStatusDefineValue.TypeCode.TYPE_UPLOAD, 3);
                            }
                        }else{
                            tm.pauseAllTask(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD, 7);
                            tm.pauseAllTask(TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD, 7);
                            tm.pauseAllTask(TransferStatusDefineValue.TypeCode.TYPE_UPLOAD, 7);
                        }

                        // The notification closes when the network is up and transfers are
                        // allowed; otherwise it depends on the incomplete count.
                        if(networkActiveConnection && mobiletransmission){
                            NotificationMgr.getInstance().closeTransferNotification(context, NotificationMgr.NOTIFI_ID_TRANSFER_NETWORK_RESUME, true);
                        }else{

                            QCL_QsyncTransferDatabaseManager qsyncTransferDatabaseManager = new QCL_QsyncTransferDatabaseManager(context);
                            int totalIncompleteCount = qsyncTransferDatabaseManager.getTransferStatusIncompleteCount(null, -1, FileListDefineValue.getDoneStatus());
                            DebugLog.log("totalIncompleteCount:" + totalIncompleteCount);

                            // Shown only while incomplete transfers remain; a count of 0 closes it
                            // instead.
                            if(totalIncompleteCount > 0){
                                NotificationMgr.getInstance().showTransferNotification(context, NotificationMgr.NOTIFI_ID_TRANSFER_NETWORK_RESUME,
                                        null, context.getString(R.string.filesync_enable_when_connected), android.R.drawable.stat_notify_error, true);
                            }else {
                                NotificationMgr.getInstance().closeTransferNotification(context, NotificationMgr.NOTIFI_ID_TRANSFER_NETWORK_RESUME, true);
                            }
                        }
                    }
                })
                .start();

        // Logs a fresh availability check, which can differ from networkActiveConnection if the
        // network changed meanwhile.
        DebugLog.log("SystemConfig.CONNECTIVITY_HAS_ACTIVE_CONNECTION: " + QCL_NetworkCheck.networkIsAvailable(context));

        if (networkActiveConnection) {
            new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            INotifyToFragCallback notifyToFragCallback = SyncFileManager.getInstance(null).getNotifyToFragCallback();
                            // No callback registered means nothing is notified.
                            if (notifyToFragCallback != null) {
                                notifyToFragCallback.onDrawerDisplayConnectChanged();
                            }
                        }
                    })
                    .start();
        }
    }
}
