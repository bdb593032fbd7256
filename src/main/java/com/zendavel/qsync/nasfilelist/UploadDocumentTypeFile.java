package com.zendavel.qsync.nasfilelist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.zendavel.qsync.R;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.common.SystemConfig;
import com.zendavel.qsync.transferstatus.SyncUtils;
import com.zendavel.qsync.transferstatus.TransferManager;
import com.zendavel.qsync.transferstatus.TransferStatusDefineValue;
import com.zendavel.qsync.transferstatus.TransferTaskParam;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.definevalue.QCL_FileTransferPolicy;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;

/**
 * Uploads a NAS document back after it was changed in another app. When the file list opens a
 * freshly downloaded document in another app it records the local copy, its time and the NAS
 * folder it came from (openWithOtherAPP); when the list shows again (handleUploadDocumentTypeFile)
 * a copy changed since is uploaded over the NAS file, as the "upload after edit" setting says:
 * 0 always, 1 never, 2 (the default) after asking. The record is then dropped.
 */
public class UploadDocumentTypeFile {

    public static final int UPLOAD_AFTER_EDIT_ALWAYS = 0;
    public static final int UPLOAD_AFTER_EDIT_NEVER = 1;
    public static final int UPLOAD_AFTER_EDIT_ASK = 2;

    private static UploadDocumentTypeFile mInstance = null;

    private File mOpenedFile = null;
    private long mOpenedFileLastModified = 0;
    private String mNasFolderPath = "";
    private String mNasFolderDisplayPath = "";

    public static synchronized UploadDocumentTypeFile getInstance() {
        if (mInstance == null) {
            mInstance = new UploadDocumentTypeFile();
        }
        return mInstance;
    }

    /**
     * Records a document opened in another app, from the NAS folder shown now.
     */
    public synchronized void openWithOtherAPP(Activity activity, File file, String mimeType) {
        if (file == null || !file.exists()) {
            return;
        }
        mOpenedFile = file;
        mOpenedFileLastModified = file.lastModified();
        mNasFolderPath = CommonResource.getCurrentFolderPath();
        mNasFolderDisplayPath = CommonResource.getCurrentFolderDisplayPath();
        DebugLog.log("UploadDocumentTypeFile, opened: " + file.getAbsolutePath() + ", type: " + mimeType);
    }

    /**
     * Whether the recorded document was changed since it was opened.
     */
    synchronized boolean isOpenedFileChanged() {
        return mOpenedFile != null && mOpenedFile.exists() && mOpenedFile.lastModified() != mOpenedFileLastModified;
    }

    public synchronized void handleUploadDocumentTypeFile(final Activity activity, final QCL_Server server) {
        if (mOpenedFile == null) {
            return;
        }
        final File file = mOpenedFile;
        final String nasFolderPath = mNasFolderPath;
        final String nasFolderDisplayPath = mNasFolderDisplayPath;
        boolean changed = isOpenedFileChanged();
        mOpenedFile = null;
        if (!changed || activity == null || server == null) {
            return;
        }
        int rule = activity.getSharedPreferences(SystemConfig.PREFERENCES_NAME, Context.MODE_PRIVATE).getInt(SystemConfig.PREFERENCES_UPLOAD_AFTER_EDIT, UPLOAD_AFTER_EDIT_ASK);
        if (rule == UPLOAD_AFTER_EDIT_ALWAYS) {
            upload(activity, server, file, nasFolderPath, nasFolderDisplayPath);
        } else if (rule == UPLOAD_AFTER_EDIT_ASK) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.appName)
                    .setMessage(activity.getString(R.string.appui_upload_edited_file, file.getName()))
                    .setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            upload(activity, server, file, nasFolderPath, nasFolderDisplayPath);
                        }
                    })
                    .setNegativeButton(R.string.str_no, null)
                    .show();
        }
    }

    private void upload(Activity activity, QCL_Server server, File file, String nasFolderPath, String nasFolderDisplayPath) {
        TransferManager transferManager = TransferManager.getInstance();
        if (transferManager == null) {
            transferManager = TransferManager.initialize(activity, server);
        }
        QCL_FileItem item = SyncUtils.genBasicFileItem(activity, null, false, nasFolderPath, file.getAbsolutePath(), nasFolderDisplayPath);
        if (item == null) {
            return;
        }
        transferManager.addTransferItem(TransferStatusDefineValue.TypeCode.TYPE_UPLOAD,
                new TransferTaskParam("UploadDocumentTypeFile", TransferStatusDefineValue.ActionTodo.UPLOAD, server, item, item.getTargetPath(), TransferTaskParam.SyncType.NOT_SYNC),
                QCL_FileTransferPolicy.OverWriteRule.OVERWRITE_RULE_OVERWRITE);
    }
}
