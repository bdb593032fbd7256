package com.lanmetro.base.ui.widget.dialog;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.lanmetro.debugtools.DebugLog;

/**
 * Progress of a background job shown as an ongoing notification, so it works from any context
 * (services included). setDialogParam() sets it up, show() posts it, the setters update it and
 * setDialogTerminated() removes it.
 */
public class QBU_ProgressDialog
{
    private static final String CHANNEL_ID = "qbu_progress";

    private final Context mContext;
    private NotificationCompat.Builder mBuilder = null;
    private int mNotifyId = 0;
    private boolean mIndeterminate = true;

    public QBU_ProgressDialog(Context context)
    {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * @param indeterminate  progress without a value until setDialogProgress() is called
     * @param ongoing        the user cannot swipe it away
     * @param showActions    the actions below (a text id of 0 skips one) are added
     * @param notifyId       id of the notification, unique per job
     * @param contentIntent  started when the notification is tapped, may be null
     */
    public void setDialogParam(String title, String message, boolean indeterminate, boolean ongoing, boolean showActions,
                               int notifyId, int iconResId,
                               int action1TextResId, PendingIntent action1Intent,
                               int action2TextResId, PendingIntent action2Intent,
                               int action3TextResId, PendingIntent action3Intent,
                               PendingIntent contentIntent)
    {
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null)
        {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_LOW));
        }
        mNotifyId = notifyId;
        mIndeterminate = indeterminate;
        mBuilder = new NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setSmallIcon(iconResId)
                .setContentTitle(title)
                .setContentText(message)
                .setOngoing(ongoing)
                .setOnlyAlertOnce(true)
                .setProgress(100, 0, indeterminate);
        if (contentIntent != null)
        {
            mBuilder.setContentIntent(contentIntent);
        }
        if (showActions)
        {
            addAction(action1TextResId, action1Intent);
            addAction(action2TextResId, action2Intent);
            addAction(action3TextResId, action3Intent);
        }
    }

    private void addAction(int textResId, PendingIntent intent)
    {
        if (textResId != 0)
        {
            mBuilder.addAction(0, mContext.getString(textResId), intent);
        }
    }

    public void show()
    {
        if (mBuilder == null)
        {
            return;
        }
        try
        {
            NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(mNotifyId, mBuilder.build());
        } catch (Exception e)
        {
            DebugLog.log(e);
        }
    }

    public void setDialogMessage(String message)
    {
        if (mBuilder != null)
        {
            mBuilder.setContentText(message);
            mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
            show();
        }
    }

    /**
     * Shows progress percent (0 to 100).
     */
    public void setDialogProgress(int percent)
    {
        if (mBuilder != null)
        {
            mIndeterminate = false;
            mBuilder.setProgress(100, Math.max(0, Math.min(100, percent)), mIndeterminate);
            show();
        }
    }

    public void setDialogTerminated()
    {
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null)
        {
            manager.cancel(mNotifyId);
        }
        mBuilder = null;
    }
}
