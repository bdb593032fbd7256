/*
 * Asks the user whether every unfinished download should move to a new download folder, then does
 * the move off the UI thread. The dialog only appears when a transfer service is present and
 * reports downloads in progress; otherwise nothing happens and the listener is never called. Yes
 * runs the change on a new thread and reports started, then complete or failed. No reports
 * cancelled.
 */
package com.zendavel.qsync.common.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.zendavel.qsync.R;
import com.zendavel.qsync.transferstatus.TransferService;
import com.zendavel.qsync.transferstatus.TransferStatusDefineValue;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.sdcard.QCL_StorageHelper;
import com.lanmetro.debugtools.DebugLog;

public class AlertDialogProcess {
    /**
     * context must be an Activity, because the cast to Activity for runOnUiThread throws
     * ClassCastException for any other Context.
     */
    public static void changeAllIncompletedTaskDownloadPath(final Context context, final String downloadFolderPath, final QCL_Server server, final TransferService transferService, final ItemProcessListenerInterface listener, final boolean downloadContinue){
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(transferService != null && transferService.isWorking(TransferStatusDefineValue.TypeCode.TYPE_DOWNLOAD)) {
                    // The dialog cannot be cancelled, so the user can only close it with Yes or
                    // No, and the listener always gets one of those outcomes.
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context).setCancelable(false).setTitle(R.string.warning);
                    String warningMsg = context.getString(R.string.download_status_has_download_task_message);
                    // The message is still shown when the folder is not writable; the note is only
                    // appended to the warning, and Yes still goes ahead.
                    if(!QCL_StorageHelper.canWrite(downloadFolderPath)){
                        warningMsg += " (" + context.getString(R.string.note_download_folder_path_does_not_have_write_permission) + ")";
                    }
                    alertDialogBuilder.setMessage(warningMsg);
                    alertDialogBuilder.setPositiveButton(context.getString(R.string.str_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            try {
                                Thread thread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (listener != null) {
                                            listener.onProcessingStarted();
                                        }
                                        if (transferService != null) {
                                            try {
                                                transferService.changeAllIncompletedTaskDownloadPath(TransferStatusDefineValue.TypeCode.TYPE_DOWNLOAD,downloadFolderPath, downloadContinue);
                                            } catch (Exception e) {
                                                DebugLog.log(e);
                                                if (listener != null) {
                                                    listener.onProcessingFailed(new com.zendavel.qsync.common.util.FailedReason(FailedReason.FailedType.UNKNOWN, e));
                                                }
                                                // Returning here means a failed change reports
                                                // onProcessingFailed and never reaches
                                                // onProcessingComplete.
                                                return;
                                            }
                                        }
                                        if (listener != null) {
                                            listener.onProcessingComplete();
                                        }
                                    }
                                });
                                thread.start();
                            } catch (Exception e) {
                                DebugLog.log(e);
                                if (listener != null) {
                                    listener.onProcessingFailed(new com.zendavel.qsync.common.util.FailedReason(FailedReason.FailedType.UNKNOWN, e));
                                }
                            }
                        }
                    });
                    alertDialogBuilder.setNegativeButton(context.getResources().getString(R.string.str_no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (listener != null) {
                                // Unlike the Yes path, cancellation is reported on the UI thread.
                                listener.onProcessingCancelled();
                            }
                        }
                    });
                    AlertDialog dialog = alertDialogBuilder.create();
                    dialog.show();
                }
            }
        });
    }
}
