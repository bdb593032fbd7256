/*
 * Builds and launches share intents for local files and for files on a NAS server. A lazily
 * created singleton parses the mimetypes XML resource once, and that table sets the intent MIME
 * type for local files. The remote methods look for a downloaded copy at the download path plus
 * server name plus file name, and share it if it exists. Otherwise they start a
 * FileDetailDownloadFile download with a mode number. Most paths reject files of about 20,000,000
 * bytes or more and show a toast.
 */
package com.zendavel.qsync.nasfilelist;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.zendavel.qsync.R;
import com.zendavel.qsync.common.SystemConfig;
import com.zendavel.qsync.filedetail.FileDetailDownloadFile;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.sdcard.QCL_Uri;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.io.IOException;

import org.talraren.filemanager.util.MimeTypeParser;
import org.talraren.filemanager.util.MimeTypes;
import org.xmlpull.v1.XmlPullParserException;

public final class FileOperateManager {

    /**
     * getInstance creates the instance on its first call, and that call's context reads the mime
     * table; contexts passed later are ignored.
     */
    private static FileOperateManager ourInstance = null;
    private MimeTypes mMimeTypes = null;;

    public static FileOperateManager getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new FileOperateManager(context);
        }
        return ourInstance;
    }

    /**
     * Parse and IO failures are logged and rethrown as RuntimeException, so the constructor fails
     * with no instance; the parser is closed in finally either way.
     */
    private void getMimeTypes(Context context) {
        MimeTypeParser mtp = new MimeTypeParser();
        XmlResourceParser in = context.getResources().getXml(R.xml.mimetypes);
        try {
            mMimeTypes = mtp.fromXmlResource(in);
        } catch (XmlPullParserException e) {
            Log.e("", "PreselectedChannelsActivity: XmlPullParserException", e);
            throw new RuntimeException("PreselectedChannelsActivity: XmlPullParserException");
        } catch (IOException e) {
            Log.e("", "PreselectedChannelsActivity: IOException", e);
            throw new RuntimeException("PreselectedChannelsActivity: IOException");
        } finally {
            in.close();
        }
    }

    private FileOperateManager(Context context) {
        getMimeTypes(context);
    }

    public void LocalShareFile(Context context, File shareFile)
    {
        // A missing file or one over 20,000,000 bytes shows a toast and returns. For example,
        // 20,000,001 bytes is rejected while exactly 20,000,000 passes, since the test is a strict
        // greater-than.
        if (shareFile.exists() == false) {
            Toast.makeText(context, R.string.error_file_does_not_exists, Toast.LENGTH_SHORT).show();
            return;
        }

        if (shareFile.length() > 20000000l) {
            Toast.makeText(context, R.string.over20m, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        // The MIME type is looked up from the file name in the table loaded by the constructor.
        shareIntent.setType(mMimeTypes.getMimeType(shareFile.getName()));
        shareIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_Title) + " - " + shareFile.getName());
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_Title) + " - " + shareFile.getName());
        shareIntent.putExtra(Intent.EXTRA_STREAM, QCL_Uri.fromFile(shareFile, context, shareIntent));
        Intent chooserIntent = Intent.createChooser(shareIntent, context.getString(R.string.menu_send));
        // Without any app able to handle the chooser, a toast is shown instead of crashing.
        try {
            context.startActivity(chooserIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.send_not_available, Toast.LENGTH_SHORT).show();
        }
    }

    public void RemoteShareFile(Activity activity, QCL_FileItem fileItem, QCL_Session session)
    {
        String shareFileName = fileItem.getName();
        String shareFilePath = SystemConfig.getDownloadPath(activity);
        // The download path is joined directly to the session's server name, then "/" and the file
        // name, to locate an already downloaded copy.
        QCL_File shareFile = new QCL_File(activity, shareFilePath + session.getServerName() + "/" + shareFileName);
        if (shareFile.exists()) {
            // This limit uses a strict less-than, so a copy of exactly 20,000,000 bytes is refused
            // here although LocalShareFile accepts it.
            if (shareFile.length() < 20000000l) {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_Title) + " - " + shareFileName);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.share_Title) + " - " + shareFileName);
                shareIntent.putExtra(Intent.EXTRA_STREAM, QCL_Uri.parse("file://" + shareFile.getAbsolutePath(), activity, shareIntent));
                // The type is fixed to message/rfc822 and the chooser is titled for email clients,
                // whatever the file's actual type.
                shareIntent.setType("message/rfc822");
                activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.str_choose_email_client)));
            } else {
                Toast.makeText(activity, R.string.over20m, Toast.LENGTH_LONG).show();
            }
        } else {
            // With no local copy, the size reported by the file item is checked against the same
            // limit; under it, a download starts with mode 2.
            if (Long.valueOf(fileItem.getSize()) < 20000000l) {
                FileDetailDownloadFile ddf = new FileDetailDownloadFile(activity);
                ddf.startDownloadFile(session, fileItem, 2);
            } else {
                Toast.makeText(activity, R.string.over20m, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Ignores directories without feedback, and shows a toast for a null or missing file.
     * Otherwise it inserts the file into MediaStore images and shares the returned URI when
     * non-empty, falling back to a URI for the file itself.
     */
    public void LocalShareNow(Context context, File downloadFile)
    {
        try {
            if (downloadFile != null && downloadFile.exists()) {
                if (downloadFile.isDirectory()) {
                    return;
                }

                String imgUrl = MediaStore.Images.Media.insertImage(context.getContentResolver(), downloadFile.getAbsolutePath(), null, null);
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType(mMimeTypes.getMimeType(downloadFile.getName()));
                if (imgUrl != null && !imgUrl.isEmpty()) {
                    shareIntent.putExtra(Intent.EXTRA_STREAM, QCL_Uri.parse(imgUrl, context, shareIntent));
                } else {
                    shareIntent.putExtra(Intent.EXTRA_STREAM, QCL_Uri.fromFile(downloadFile, context, shareIntent));
                }
                context.startActivity(Intent.createChooser(shareIntent, context.getResources().getString(R.string.str_share_now)));
            } else {
                Toast.makeText(context, R.string.send_not_available, Toast.LENGTH_SHORT).show();
            }
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(context, R.string.send_not_available, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    public void RemoteShareNow(Activity activity, String servername, QCL_FileItem fileItem, QCL_Session session) {
        // Returns silently when the session, server name or file item is null.
        if(session==null || servername==null || fileItem == null)
            return;
        String shareFileName = fileItem.getName();
        String shareFilePath = SystemConfig.getDownloadPath(activity);
        QCL_File shareFile = new QCL_File(activity, shareFilePath + session.getServerName() + "/" + shareFileName);
        if (shareFile.exists()) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, QCL_Uri.parse("file://" + shareFile.getAbsolutePath(), activity, shareIntent));
            shareIntent.setType("image/*");
            activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.str_share_now)));
        } else {
            FileDetailDownloadFile ddf = new FileDetailDownloadFile(activity);
            // With no local copy, a download starts with mode 17 instead of sharing.
            ddf.startDownloadFile(session, fileItem, 17);
        }
    }
}
