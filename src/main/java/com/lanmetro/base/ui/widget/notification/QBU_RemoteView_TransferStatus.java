/*
 * Builds the content of a transfer-status notification and the one-line summary text it shows.
 * createRemoteView fills a fixed layout with the background-task title, a caller-supplied message
 * and an icon. The two getTransferStatusMessageString variants produce that message from download,
 * upload and auto-upload counts: one from finished/total pairs, one from totals only.
 */
package com.lanmetro.base.ui.widget.notification;

import android.content.Context;
import android.util.Log;
import android.widget.RemoteViews;

import com.lanmetro.base.ui.R;

public class QBU_RemoteView_TransferStatus {
    public static RemoteViews createRemoteView(Context context, String messageText, int qiconResId) {
        RemoteViews remoteViews = null;
        // If any step throws, the error is logged and whatever was built is returned. That is null
        // when the RemoteViews itself could not be created, and otherwise a partly filled view, so
        // callers must handle null.
        try {
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.qbu_notification_base_transfer_status_summary);

            remoteViews.setTextViewText(R.id.qbu_base_notification_transferStatus_textView_Title, context.getString(R.string.qbu_background_task));
            remoteViews.setTextViewText(R.id.qbu_base_notification_transferStatus_textView_Message, messageText);

            remoteViews.setImageViewResource(R.id.qbu_base_notification_transferStatus_imageView_Qicon, qiconResId);
        } catch (Exception e) {
            Log.e("QBU_TransferStatusView", "Create Fail, Exception :"+e);
        }

        return remoteViews;
    }

    public static String getTransferStatusMessageString(Context context, int downloadTotalCount, int downloadFinishedCount,
                                                        int uploadTotalCount, int uploadFinishedCount,
                                                        int backUpTotalCount, int backUpFinishedCount){
        // A section appears only when its total is positive and its finished count is
        // non-negative. Sections come in the order download, upload, auto-upload, separated by a
        // comma and two spaces. Example: 3 of 5 downloads, no uploads and 1 of 2 backups give the
        // download label, the comma string and 3/5, then the separator, then the auto-upload
        // label, the comma string and 1/2. All totals zero give an empty string.
        String messageText = "";

        if (downloadTotalCount > 0 && downloadFinishedCount >= 0) {
            String downloadMessage = context.getResources().getString(R.string.download) + context.getResources().getString(R.string.comma) + " " + downloadFinishedCount + "/" + downloadTotalCount;
            messageText += downloadMessage;
        }

        if (uploadTotalCount > 0 && uploadFinishedCount >= 0) {
            String uploadMessage = context.getResources().getString(R.string.upload) + context.getResources().getString(R.string.comma) + " " + uploadFinishedCount + "/" + uploadTotalCount;
            if (!messageText.equals("")) {
                messageText += ",  ";
            }
            messageText += uploadMessage;
        }

        if (backUpTotalCount > 0 && backUpFinishedCount >= 0) {
            String autoUploadMessage = context.getResources().getString(R.string.auto_upload) + context.getResources().getString(R.string.comma) + " " + backUpFinishedCount + "/" +backUpTotalCount;
            if (!messageText.equals("")) {
                messageText += ",  ";
            }
            messageText += autoUploadMessage;
        }
        return messageText;
    }

    public static String getTransferStatusMessageString(Context context, int downloadTotalCount, int uploadTotalCount, int backUpTotalCount){
        // Same order and joining as the variant above, but each section shows only its total and
        // needs just a positive total.
        String messageText = "";
        if (downloadTotalCount > 0 ) {
            String downloadMessage = context.getResources().getString(R.string.download)+ context.getResources().getString(R.string.comma) + " " + downloadTotalCount;
            messageText += downloadMessage;
        }

        if (uploadTotalCount > 0) {
            String uploadMessage = context.getResources().getString(R.string.upload) + context.getResources().getString(R.string.comma) + " " + uploadTotalCount;
            if (!messageText.equals("")) {
                messageText += ",  ";
            }
            messageText += uploadMessage;
        }

        if (backUpTotalCount > 0) {
            String autoUploadMessage = context.getResources().getString(R.string.auto_upload) + context.getResources().getString(R.string.comma) + " " + backUpTotalCount;
            if (!messageText.equals("")) {
                messageText += ",  ";
            }
            messageText += autoUploadMessage;
        }

        return messageText;
    }
}
