/*
 * Posts and removes the app's status bar notifications through one eagerly created instance. It
 * handles three kinds: simple title/message transfer notices, a periodic transfer-progress
 * notification built from a custom RemoteViews layout, and an audio player control notification
 * whose buttons send actions to a service. Simple notices share one system notification id and are
 * ordered in mNotificationShowingList, whose first entry is the one last posted. Progress
 * notifications go through showNotification under a fixed id and are throttled by mLastDisplayTime
 * and mNotificationTime. A main-thread Handler polls TransferManager counts and calls
 * showNotificationTransferring again, which re-arms it, and showNotificationTransferCompleted or
 * cancelNotification end that loop by resetting the throttle and removing the pending message.
 */
package com.zendavel.qsync.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.zendavel.qsync.R;
import com.zendavel.qsync.transferstatus.TransferManager;
import com.zendavel.qsync.transferstatus.TransferStatusDefineValue;
import com.zendavel.qsync.transferstatus.TransferStatusSummaryActivity;
import com.lanmetro.base.ui.widget.notification.QBU_RemoteView_TransferStatus;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Set;

public class NotificationMgr {

    /**
     * Empty annotation types with no members; they only tag int parameters as notification ids,
     * and nothing here reads them.
     */
    public @interface NOTIFI_ID_SYSTEM
    {}
    public @interface NOTIFI_ID
    {}

    /**
     * The one system notification id under which showTransferNotification posts every logical id
     * and which the close methods cancel; the three ids after it are logical ids tracked in
     * mNotificationShowingList.
     */
    static public final int NOTIFI_SYSTEM_ID_MESSAGE    = 5664768;
    static public final int NOTIFI_ID_SYNC_PROCESSING   = 5664769;
    static public final int NOTIFI_ID_SYNC_COMPLETE     = 5664770;
    static public final int NOTIFI_ID_TRANSFER_NETWORK_RESUME     = 5664771;

    /**
     * Channel names passed to NotificationChannel on API 26 and up, where they are the labels the
     * user sees; the channel ids themselves are built from numbers.
     */
    static public final String NOTIFICATION_CHANNEL_TRANSFER       = "Channel Transfer";
    static public final String NOTIFICATION_CHANNEL_DONE       = "Channel Done";
    static public final String NOTIFICATION_CHANNEL_MEDIA_CONTROL       = "Channel Media Control";

    public static final int PROGRESS_DIALOG_ID_SYNC      = 90101;
    public static final int PROGRESS_DIALOG_ID_CANCEL_OFFLINE = 90102;
    public static final int PROGRESS_DIALOG_ID_VERSION_UPGRADE = 90103;
    public static final int PROGRESS_DIALOG_ID_SCANNING_FOLDER = 90104;

    private static final int MESSAGE_UPDATE_NOTIFICATION_MESSAGE = 19001;
    /**
     * Created when the class loads, so getInstance never returns null and needs no locking.
     */
    private static NotificationMgr ourInstance = new NotificationMgr();

    /**
     * Milliseconds, used both as the minimum gap between two progress displays and as the refresh
     * timer delay; 600000 ms is ten minutes. It is public and mutable, so a change affects the
     * next throttle check and the next armed timer.
     */
    public int mNotificationTime = 600000;

    public static NotificationMgr getInstance() {
        return ourInstance;
    }

    private NotificationMgr() {
    }

    /**
     * Posts a title/message notice for a logical id, deciding from mNotificationShowingList
     * whether the shared system notification must be redrawn. A new id is appended and swapped to
     * the front, e.g. [7, 8] plus 9 becomes [7, 8, 9] and then [9, 8, 7]. A listed id is redrawn
     * only when doNotify is set and it is not already first; otherwise nothing is posted.
     * Synchronized so concurrent show and close calls do not interleave their list updates.
     */
    public synchronized void showTransferNotification(Context context, @NOTIFI_ID int id, String title, String message, int iconID, boolean doNotify) {

        boolean doDisplayNotification = false;

        if (!mNotificationShowingList.contains(id)) {
            mNotificationShowingList.add(id);
            Collections.swap(mNotificationShowingList, 0, mNotificationShowingList.indexOf(id));
            doDisplayNotification = true;
        } else {
            // get(0) unboxes the Integer, so this compares values, not references.
            if (doNotify && (mNotificationShowingList.get(0) != id)) {
                Collections.swap(mNotificationShowingList, 0, mNotificationShowingList.indexOf(id));
                doDisplayNotification = true;
            }
        }

        if (doDisplayNotification) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Returning here leaves the id already listed as front, so a later call for the same
            // id without doNotify will not post it.
            if (manager == null) return;

            NotificationCompat.Builder builder ;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                // On API 26 and up each logical id gets its own low-importance channel whose id is
                // the number as text; re-creating an existing channel keeps its current settings,
                // so this can run on every display.
                String channelID = String.valueOf(id);
                NotificationChannel channel = new NotificationChannel(channelID, NOTIFICATION_CHANNEL_TRANSFER, NotificationManager.IMPORTANCE_LOW);
                manager.createNotificationChannel(channel);
                builder = new NotificationCompat.Builder(context, channelID);
            } else {
                builder = new NotificationCompat.Builder(context);
            }

            if (title != null) {
                builder.setContentTitle(title);
            }
            if (message != null) {
                builder.setContentText(message);

            }
            builder.setSmallIcon(iconID);
            Notification notification = builder.build();
            // Every logical id posts under the same system id, so this replaces whatever notice
            // was showing with the new front entry's content.
            manager.notify(NOTIFI_SYSTEM_ID_MESSAGE, notification);
        }

    }


    /**
     * Removes a logical id and cancels the shared system notification only when that id was the
     * sole remaining entry; removing one of several leaves the last posted content on screen. Ids
     * not in the list are ignored.
     */
    public synchronized void closeTransferNotification(Context context, @NOTIFI_ID int id, boolean cleanAllID) {

        boolean isNotificationTop = false;
        if (!mNotificationShowingList.contains(id)) {
            return;
        } else {
            if ((mNotificationShowingList.get(0) == id) && (mNotificationShowingList.size() == 1)) {
                isNotificationTop = true;
            }
        }


        // remove is given the index from indexOf, so it removes by position rather than by Integer
        // value.
        mNotificationShowingList.remove(mNotificationShowingList.indexOf(id));
        mNotificationShowingList.trimToSize();
        if (isNotificationTop) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(NOTIFI_SYSTEM_ID_MESSAGE);

            if (cleanAllID) {
                mNotificationShowingList.clear();
            }
        }
    }

    /**
     * Cancels the shared system notice and forgets every logical id, so the next
     * showTransferNotification for any id posts again.
     */
    public synchronized void closeAllTransferNotification(Context context) {

            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(NOTIFI_SYSTEM_ID_MESSAGE);
        mNotificationShowingList.clear();
    }


    /**
     * Arms a single delayed refresh that carries the context as msg.obj; if one is already queued
     * it is left as is, so repeated calls never stack refreshes or move the pending time.
     */
    protected void startNotificationTimer(Context context, int timerTime) {
        if (!handlerCheckNotification.hasMessages(MESSAGE_UPDATE_NOTIFICATION_MESSAGE)) {
            Message message = Message.obtain(handlerCheckNotification, MESSAGE_UPDATE_NOTIFICATION_MESSAGE, context);
            handlerCheckNotification.sendMessageDelayed(message, timerTime);
        }
    }

    /**
     * Removes any queued refresh; the handler then stays idle until startNotificationTimer runs
     * again.
     */
    public void stopNotificationTimer() {
        handlerCheckNotification.removeMessages(MESSAGE_UPDATE_NOTIFICATION_MESSAGE);
    }

    /**
     * Time of the last progress display in epoch milliseconds, or -1 when nothing has been shown
     * since the last reset by a completion or cancel call.
     */
    private long mLastDisplayTime = -1;

    /**
     * Shows the progress notification at most once per mNotificationTime and then arms the refresh
     * timer, which calls back here with fresh counts. The text comes from the three-count
     * getTransferStatusMessageString, fed with the current counts.
     */
    public void showNotificationTransferring(Context context,
                                             Intent startIntent,
                                             int totalDownloadCount,
                                             int currentDownloadCount,
                                             int totalOfflineUploadCount,
                                             int currentOfflineUploadCount,
                                             int totalUploadCount,
                                             int currentUploadCount) {
        // With no positive current count nothing is shown and the timer is not re-armed, which
        // ends the refresh loop.
        if (currentDownloadCount <= 0 && currentOfflineUploadCount <= 0 && currentUploadCount <= 0) {
            return;
        }



        long duration = System.currentTimeMillis() - mLastDisplayTime;

        // Throttle trace: shown at t = 0 and called again at t = 300000 gives a duration of
        // 300000, which is not above 600000, so the call returns. The first call after a reset
        // always passes because of the -1 check. Returning here also skips re-arming the timer.
        if ((mLastDisplayTime != -1 ) && (duration <= mNotificationTime)) {
            DebugLog.log("NotificationMgr - Do not show notification because time duration is not large then threshold, is going:" + duration);
            return;
        }

        mLastDisplayTime = System.currentTimeMillis();

        String messageString = getTransferStatusMessageString(context,
                currentDownloadCount,
                currentOfflineUploadCount,
                currentUploadCount);
        // The view comes from the library factory; title and message are then set explicitly on
        // the known text view ids.
        RemoteViews transferStatusView = QBU_RemoteView_TransferStatus.createRemoteView(context, messageString, R.drawable.ic_notofication_qsync);
        transferStatusView.setTextViewText(R.id.qbu_base_notification_transferStatus_textView_Title, context.getString(R.string.str_transfer_status));
        transferStatusView.setTextViewText(R.id.qbu_base_notification_transferStatus_textView_Message, messageString);
        showNotification(context, startIntent, transferStatusView);

        // Re-arms the refresh one threshold later; the handler then calls back with counts read
        // from TransferManager.
        startNotificationTimer(context, mNotificationTime);
    }

    /**
     * Final update after transfers end: it shows the remaining counts, or removes the notification
     * when all three are zero. It then resets the throttle and stops the timer, so a new run of
     * transfers is displayed at once.
     */
    public void showNotificationTransferCompleted(Context context,
                                                  Intent startIntent,
                                                  int currentDownloadCount,
                                                  int currentOfflineUploadCount,
                                                  int currentUploadCount) {

        String messageString = getTransferStatusMessageString(context,
                currentDownloadCount,
                currentOfflineUploadCount,
                currentUploadCount);
        RemoteViews transferStatusView = QBU_RemoteView_TransferStatus.createRemoteView(context, messageString, R.drawable.ic_notofication_qsync);
        transferStatusView.setTextViewText(R.id.qbu_base_notification_transferStatus_textView_Title, context.getString(R.string.str_transfer_status));
        transferStatusView.setTextViewText(R.id.qbu_base_notification_transferStatus_textView_Message, messageString);

        // Negative counts are not zero, so they take the show branch; the message still omits them
        // because only positive counts are printed.
        if (currentDownloadCount == 0 && currentOfflineUploadCount == 0 && currentUploadCount == 0) {
            cancelNotification(context);
        } else {
            showNotification(context, startIntent, transferStatusView);
        }
        // cancelNotification also resets this, so both branches end in the same state.
        mLastDisplayTime = -1;

        stopNotificationTimer();
    }

    /**
     * Logical ids handled by showTransferNotification; index 0 is the one whose notice was last
     * posted, and only the synchronized methods touch the list.
     */
    private ArrayList<Integer> mNotificationShowingList = new ArrayList<>();
    /**
     * Bound to the main looper, so the refresh runs on the main thread whatever thread armed it.
     * Each message carries the arming context in obj; messages without one are ignored.
     */
    private Handler handlerCheckNotification = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.obj != null) {
                Context context = (Context) msg.obj;

                TransferManager transferManager = TransferManager.getInstance();

                // Each array is read as [total, current] for one transfer type, matching the
                // argument order of showNotificationTransferring.
                int[] download = transferManager.getTransferCountForNotification(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD);
                int[] offlineUpload = transferManager.getTransferCountForNotification(TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD);
                int[] upload = transferManager.getTransferCountForNotification(TransferStatusDefineValue.TypeCode.TYPE_UPLOAD);

                // Passing null for the intent makes showNotification fall back to the transfer
                // summary screen.
                NotificationMgr.this.showNotificationTransferring(context,
                        null,
                        download[0],
                        download[1],
                        offlineUpload[0],
                        offlineUpload[1],
                        upload[0],
                        upload[1]);

            }
        }
    };

    /**
     * Builds and posts, or removes, the shared progress notification under the fixed number
     * 555555, which also serves as the channel id text and the PendingIntent request code. Whether
     * it is posted depends on a stored preference read on every call.
     */
    private void showNotification(Context context, Intent startIntent, RemoteViews contentView) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelID = String.valueOf(555555);
            NotificationChannel channel = new NotificationChannel(channelID, NOTIFICATION_CHANNEL_DONE, NotificationManager.IMPORTANCE_LOW);
            manager.createNotificationChannel(channel);
            builder = new NotificationCompat.Builder(context, channelID);
        } else {
            builder = new NotificationCompat.Builder(context);
        }

        // A caller-supplied intent is used as given, except that its flags are overwritten next.
        if (startIntent == null) {
            startIntent = new Intent(context, TransferStatusSummaryActivity.class);
        }
        // setFlags replaces any flags already on the intent; REORDER_TO_FRONT brings an existing
        // instance of the activity forward instead of starting a new one.
        startIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // With a fixed request code, an already existing matching PendingIntent is reused and its
        // extras are replaced with those of the current intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                555555,
                startIntent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                        : PendingIntent.FLAG_UPDATE_CURRENT);

        // Read on each display: a stored 1, or no stored value, shows the notification, and any
        // other value cancels it through cancelNotification, which also resets the throttle and
        // stops the timer.
        SharedPreferences pref = context.getSharedPreferences(
                "qsync_preferences",
                Context.MODE_PRIVATE);
        int showTransferStatusNotification =
                pref.getInt("show_transfer_status_notification",
                        1);
        boolean isNotifyEnable = (showTransferStatusNotification == 1);
        if (isNotifyEnable) {
            builder.setContent(contentView);
            builder.setContentIntent(pendingIntent);
            builder.setSmallIcon(R.drawable.ic_launcher_qsync);
            // The notification is re-posted on every refresh, and only the first post may sound or
            // vibrate.
            builder.setOnlyAlertOnce(true);
            manager.notify(555555, builder.build());
        } else {
            cancelNotification(context, 555555);
        }
    }

    /**
     * Removes the progress notification by its fixed id.
     */
    public void cancelNotification(Context context) {
        cancelNotification(context, 555555);
    }

    /**
     * Cancels the given id and always resets the progress throttle and timer, even when the id is
     * not the progress notification.
     */
    public void cancelNotification(Context context, int notificationId) {
        cancelNotificationById(context, notificationId);
        mLastDisplayTime = -1;
        stopNotificationTimer();
    }

    /**
     * Builds progress text as current/total per transfer type in the fixed order download, offline
     * upload, upload. A type appears only when its total is positive and its current count is not
     * negative. Example: download 2 of 5 and upload 0 of 3 give the download label, the comma text
     * and " 2/5", then ",  ", then the upload label, the comma text and " 0/3". With all totals
     * zero the result is empty.
     */
    public static String getTransferStatusMessageString(Context context,
                                                        int totalDownloadCount,
                                                        int currentDownloadCount,
                                                        int totalOfflineUploadCount,
                                                        int currentOfflineUploadCount,
                                                        int totalUploadCount,
                                                        int currentUploadCount) {
        String strDownloadStatus = "";
        String strOfflineUploadStatus = "";
        String strUploadStatus = "";

        String resultString = "";

        if (totalDownloadCount > 0 && currentDownloadCount >= 0) {
            strDownloadStatus = context.getResources().getString(R.string.offline_download) +
                    context.getResources().getString(R.string.comma) +
                    " " + currentDownloadCount + "/" + totalDownloadCount;
            resultString += strDownloadStatus;
        }
        if (totalOfflineUploadCount > 0 && currentOfflineUploadCount >= 0) {
            strOfflineUploadStatus = context.getResources().getString(R.string.offline_upload)
                    + context.getResources().getString(R.string.comma) +
                    " " + currentOfflineUploadCount + "/" + totalOfflineUploadCount;
            // The separator is added only after an earlier segment, so the result never starts
            // with ",  ".
            if (!resultString.equals("")) {
                resultString += ",  ";
            }
            resultString += strOfflineUploadStatus;
        }
        if (totalUploadCount > 0 && currentUploadCount >= 0) {
            strUploadStatus = context.getResources().getString(R.string.upload)
                    + context.getResources().getString(R.string.comma) +
                    " " + currentUploadCount + "/" + totalUploadCount;
            if (!resultString.equals("")) {
                resultString += ",  ";
            }
            resultString += strUploadStatus;
        }

        return resultString;
    }

    /**
     * Three-count variant used by the progress notification: each type is shown as label, comma
     * text and count, only when the count is positive, in the same order and with the same
     * separator. The second count is printed under the offline_upload label. Counts 0, 4, 0 give
     * that label, the comma text and " 4"; all zeros give an empty string.
     */
    public static String getTransferStatusMessageString(Context context, int allDownloadCount,
                                                        int allOfflineDownloadCount,
                                                        int allUploadCount) {
        String strDownloadStatus = "";
        String strOfflineUploadStatus = "";
        String strUploadStatus = "";
        String resultString = "";

        if (allDownloadCount > 0) {
            strDownloadStatus = context.getResources().getString(R.string.offline_download) +
                    context.getResources().getString(R.string.comma) +
                    " " + allDownloadCount;
            resultString += strDownloadStatus;
        }
        if (allOfflineDownloadCount > 0) {
            strOfflineUploadStatus = context.getResources().getString(R.string.offline_upload)
                    + context.getResources().getString(R.string.comma) +
                    " " + allOfflineDownloadCount;
            if (!resultString.equals("")) {
                resultString += ",  ";
            }
            resultString += strOfflineUploadStatus;
        }
        if (allUploadCount > 0) {
            strUploadStatus = context.getResources().getString(R.string.upload)
                    + context.getResources().getString(R.string.comma) +
                    " " + allUploadCount;
            if (!resultString.equals("")) {
                resultString += ",  ";
            }
            resultString += strUploadStatus;
        }

        return resultString;
    }

    /**
     * Cancels one id directly without touching the throttle or timer, unlike cancelNotification.
     */
    public void cancelNotificationById(Context context, int id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(id);
    }

    //region Media control Notification
    public void showMediaControlNotification(Context context,
                                              Class<?> targetActivityClass,
                                              Class<?> targetServiceClass,
                                              int playerState,
                                              String title,
                                              int notificationId) {

        // Posts an ongoing audio player notification under the caller's id: tapping the body opens
        // targetActivityClass, and its buttons send actions to targetServiceClass. Calling again
        // with the same id replaces the notification, which is how a player state change is shown.
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // The channel id is the notification id as text, so each media notification id gets
            // its own low-importance channel.
            String channelID = String.valueOf(notificationId);
            NotificationChannel channel = new NotificationChannel(channelID, NOTIFICATION_CHANNEL_MEDIA_CONTROL, NotificationManager.IMPORTANCE_LOW);
            manager.createNotificationChannel(channel);
            builder = new NotificationCompat.Builder(context, channelID);
        } else {
            builder = new NotificationCompat.Builder(context);
        }

        Intent notificationIntent = new Intent(context, targetActivityClass);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching activity PendingIntent from
        // earlier calls and updates its extras.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(context,
                        0,
                        notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setSmallIcon(R.drawable.ic_notofication_qsync);
        builder.setContentIntent(pendingIntent);
        // Ongoing keeps the user from swiping it away. The indeterminate progress is set on the
        // builder, while the layout shown comes from setContent below.
        builder.setOngoing(true);
        builder.setOnlyAlertOnce(true);
        builder.setProgress(0, 0, true);

        // All four use request code 0. They are still distinct PendingIntents because their
        // actions differ, and intent matching includes the action.
        PendingIntent previousIntent = generatePendingIntentByAction("com.zendavel.qsync.mediaplayer.audioplayer.play_previous",
                context,
                targetServiceClass);
        PendingIntent playPauseIntent = generatePendingIntentByAction("com.zendavel.qsync.mediaplayer.audioplayer.play_pause",
                context,
                targetServiceClass);
        PendingIntent nextIntent = generatePendingIntentByAction("com.zendavel.qsync.mediaplayer.audioplayer.play_next",
                context,
                targetServiceClass);
        PendingIntent stopIntent = generatePendingIntentByAction("com.zendavel.qsync.mediaplayer.audioplayer.stop",
                context,
                targetServiceClass);

        // Maps layout view ids to the intents their taps send. Play and pause share the one toggle
        // action, and the player state decides which of the two is visible.
        Hashtable<Integer, PendingIntent> buttonIntentList = new Hashtable<>();
        buttonIntentList.put(R.id.imageButton_Previous, previousIntent);
        buttonIntentList.put(R.id.imageButton_Play, playPauseIntent);
        buttonIntentList.put(R.id.imageButton_Pause, playPauseIntent);
        buttonIntentList.put(R.id.imageButton_Next, nextIntent);
        buttonIntentList.put(R.id.imageButton_Close, stopIntent);

        RemoteViews collapsedView = createPlayerControlRemoteView(context,
                playerState,
                title,
                buttonIntentList);

        collapsedView.setViewVisibility(R.id.imageButton_Close, View.VISIBLE);
        builder.setContent(collapsedView);

        if (manager != null) {
            manager.notify(notificationId, builder.build());
        }

    }

    /**
     * Wraps an action in a service PendingIntent for the target service. Because the request code
     * is always 0, the action is what tells the buttons' intents apart.
     */
    private PendingIntent generatePendingIntentByAction(String action, Context context, Class<?> targetServiceClass) {
        Intent serviceIntent = new Intent(context, targetServiceClass);
        serviceIntent.setAction(action);
        PendingIntent serviceMediaControlPendingIntent = PendingIntent.getService(context,
                0,
                serviceIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        return serviceMediaControlPendingIntent;
    }

    /**
     * Inflates the player control layout, shows the title, sets button and spinner visibility from
     * playerState, and binds each table entry as a click handler. For state 5 the previous and
     * next buttons appear, but play and pause keep the layout's own visibility. For states other
     * than 1, 2, 4 and 5 no visibility is changed.
     */
    private RemoteViews createPlayerControlRemoteView(Context context,
                                                      int playerState,
                                                      String title,
                                                      Hashtable<Integer, PendingIntent> iconIdAndPendingIntentTable) {
        RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.notification_audio_player_controls);
        remoteView.setTextViewText(R.id.textView_Title, title);

        // Player states: 1 playing, 2 paused, 4 preparing, 5 other active state
        switch (playerState) {
            case 1:
            case 2:
            case 5:
                remoteView.setViewVisibility(R.id.progressBar_Preparing, View.GONE);
                remoteView.setViewVisibility(R.id.imageButton_Previous, View.VISIBLE);
                remoteView.setViewVisibility(R.id.imageButton_Next, View.VISIBLE);

                if (playerState == 1) {
                    remoteView.setViewVisibility(R.id.imageButton_Play, View.GONE);
                    remoteView.setViewVisibility(R.id.imageButton_Pause, View.VISIBLE);
                } else if (playerState == 2) {
                    remoteView.setViewVisibility(R.id.imageButton_Play, View.VISIBLE);
                    remoteView.setViewVisibility(R.id.imageButton_Pause, View.GONE);
                }

                break;
            case 4:
                remoteView.setViewVisibility(R.id.progressBar_Preparing, View.VISIBLE);
                remoteView.setViewVisibility(R.id.imageButton_Previous, View.GONE);
                remoteView.setViewVisibility(R.id.imageButton_Play, View.GONE);
                remoteView.setViewVisibility(R.id.imageButton_Pause, View.GONE);
                remoteView.setViewVisibility(R.id.imageButton_Next, View.GONE);
                break;
        }

        // A null table leaves every button without a click handler.
        if (iconIdAndPendingIntentTable != null) {
            Set<Integer> keys = iconIdAndPendingIntentTable.keySet();
            for (Integer eachKey : keys) {
                PendingIntent eachPendingIntent = iconIdAndPendingIntentTable.get(eachKey);
                remoteView.setOnClickPendingIntent(eachKey, eachPendingIntent);
            }
            // Clears the caller's table after binding, so the same table cannot be reused for
            // another view.
            iconIdAndPendingIntentTable.clear();
        }

        remoteView.setViewVisibility(R.id.imageButton_Close, View.VISIBLE);

        return remoteView;
    }
    //endregion
}
