package com.zendavel.qsync.common.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.zendavel.qsync.R;
import com.zendavel.qsync.controller.ListController;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.sdcard.QCL_Uri;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;

/**
 * Opens one NAS file by its full path (a file update log entry): shows a waiting dialog while the
 * file is downloaded to the temp folder, then opens the copy in the app the system picks for its
 * type. A failed download only closes the dialog.
 */
public class OpeningDialog {

    private Activity mContext;
    private Activity mActivity;
    private QCL_Server mServer;
    private String mPath;
    private ProgressDialog mDialog = null;

    /**
     * @param context  activity whose resources and downloads are used
     * @param activity activity the dialog and the opened app belong to
     * @param server   server holding the file
     * @param path     full NAS path of the file, e.g. /Public/docs/a.txt
     */
    public OpeningDialog(Activity context, Activity activity, QCL_Server server, String path) {
        mContext = context;
        mActivity = activity;
        mServer = server;
        mPath = path;
    }

    /**
     * The NAS file at path: name after the last "/", folder up to and with it.
     */
    static QCL_FileItem toFileItem(String path) {
        int slash = path.lastIndexOf('/');
        QCL_FileItem item = new QCL_FileItem();
        item.setName(path.substring(slash + 1));
        item.setTargetPath(slash >= 0 ? path.substring(0, slash + 1) : "/");
        item.setPath(item.getTargetPath());
        return item;
    }

    public void show() {
        if (mPath == null || mPath.length() == 0 || mServer == null || mActivity == null) {
            return;
        }
        mDialog = new ProgressDialog(mActivity);
        mDialog.setMessage(mActivity.getString(R.string.loading));
        mDialog.setCancelable(false);
        mDialog.show();
        final QCL_FileItem item = toFileItem(mPath);
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = null;
                try {
                    QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, new QBW_CommandResultController());
                    if (session != null) {
                        file = ListController.downloadFilefromServer(mContext, session, item);
                    }
                } catch (Exception e) {
                    DebugLog.log(e);
                }
                final File downloaded = file;
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mDialog != null && mDialog.isShowing()) {
                            mDialog.dismiss();
                        }
                        if (downloaded != null) {
                            open(downloaded);
                        }
                    }
                });
            }
        }).start();
    }

    private void open(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = QCL_Uri.fromFile(file, mActivity, intent);
        String name = file.getName();
        String extension = name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "";
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        intent.setDataAndType(uri, mime != null ? mime : "*/*");
        try {
            mActivity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(mActivity, R.string.application_not_available, Toast.LENGTH_SHORT).show();
        }
    }
}
