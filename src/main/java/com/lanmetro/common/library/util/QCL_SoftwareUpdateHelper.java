/*
 * Keeps update settings in a private SharedPreferences file, and downloads and launches
 * installation of an Android package file. The static getters and setters read and write three
 * keys in one preference file. setSoftwareName records the file name of the package last handed to
 * the installer. DownloadAndInstallTask fetches a URL into the external download folder through a
 * .tmp file and renames it only when its length matches the server's Content-Length; if a complete
 * file is already there, it skips the download. It then starts the system installer, while
 * deleteFileTask removes a named file from that folder and on success clears the stored name.
 */
package com.lanmetro.common.library.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import com.lanmetro.common.library.R;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class QCL_SoftwareUpdateHelper {
    public static final String DEBUG_TAG = "[SOFWARE UPDATE HELPER]--- ";
    /**
     * Name of the private preference file that every getter and setter below opens; the three KEY
     * constants are entries in it.
     */
    public static final String PREFERENCE_SOFTWARE_UPDATE_NAME = "QBU_SOFTWARE_UPDATE_PROPERTY";
    public static final String PREFERENCE_SOFTWARE_UPDATE_KEY_AUTO_UPDATE = "QBU_SOFTWARE_UPDATE_AUTO_UPDATE";
    public static final String PREFERENCE_SOFTWARE_UPDATE_KEY_SOFTWARE_NAME = "QBU_SOFTWARE_UPDATE_SOFTWARE_NAME";
    public static final String PREFERENCE_SOFTWARE_UPDATE_KEY_SOFTWARE_OLD_VERSION = "QBU_SOFTWARE_UPDATE_SOFTWARE_OLD_VERSION";

    /**
     * Writes the auto-update flag with commit(), which writes synchronously. Returns false only
     * for a null context or a caught exception, and true after commit() is called without looking
     * at its result.
     */
    public static boolean setAutoSoftwareUpdate(Context context, boolean status){
        if(context == null){
            return false;
        }
        try {
            SharedPreferences settings = context.getSharedPreferences(PREFERENCE_SOFTWARE_UPDATE_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(PREFERENCE_SOFTWARE_UPDATE_KEY_AUTO_UPDATE, status);
            editor.commit();
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads the flag, defaulting to true when it was never written. There is no null check here,
     * so a null context throws inside the try and the method returns false.
     */
    public static boolean isAutoSoftwareUpdateEnabled(Context context){
        try {
            SharedPreferences settings = context.getSharedPreferences(PREFERENCE_SOFTWARE_UPDATE_NAME, Context.MODE_PRIVATE);
            return settings.getBoolean(PREFERENCE_SOFTWARE_UPDATE_KEY_AUTO_UPDATE, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Stores the file name of the package last passed to the installer. DownloadAndInstallTask
     * calls this before each install, and deleteFileTask resets it to an empty string after a
     * successful delete.
     */
    public static boolean setSoftwareName(Context context, String softwareName){
        if(context == null){
            return false;
        }

        try {
            SharedPreferences settings = context.getSharedPreferences(PREFERENCE_SOFTWARE_UPDATE_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(PREFERENCE_SOFTWARE_UPDATE_KEY_SOFTWARE_NAME, softwareName);
            editor.commit();
            return true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the stored file name, or an empty string when none was stored or the read throws,
     * which includes a null context.
     */
    public static String getSoftwareName(Context context){
        try {
            SharedPreferences settings = context.getSharedPreferences(PREFERENCE_SOFTWARE_UPDATE_NAME, Context.MODE_PRIVATE);
            return settings.getString(PREFERENCE_SOFTWARE_UPDATE_KEY_SOFTWARE_NAME, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Stores a version string under the OLD_VERSION key; within this class only getSoftwareVersion
     * reads it back.
     */
    public static boolean setSoftwareVersion(Context context, String version){
        if(context == null){
            return false;
        }

        try {
            SharedPreferences settings = context.getSharedPreferences(PREFERENCE_SOFTWARE_UPDATE_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(PREFERENCE_SOFTWARE_UPDATE_KEY_SOFTWARE_OLD_VERSION, version);
            editor.commit();
            return true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the stored version, or an empty string if it is unset or the read throws.
     */
    public static String getSoftwareVersion(Context context){
        try {
            SharedPreferences settings = context.getSharedPreferences(PREFERENCE_SOFTWARE_UPDATE_NAME, Context.MODE_PRIVATE);
            return settings.getString(PREFERENCE_SOFTWARE_UPDATE_KEY_SOFTWARE_OLD_VERSION, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Runs once per execute(url) call and uses only url[0]. onPreExecute shows the progress dialog
     * on the UI thread, doInBackground downloads the file and launches the installer,
     * onProgressUpdate moves the bar, and onPostExecute reports a failure.
     */
    public static class DownloadAndInstallTask extends AsyncTask<String ,String , String> {

        private Context context;
        private ProgressDialog progressDialog;
        /**
         * Set by the dialog's Cancel button on the UI thread. It is polled in the download loop
         * and again before the installer is launched.
         */
        private boolean isCancel = false;
        /**
         * Content-Length reported by the server, in bytes; getContentLength() gives -1 when the
         * header is absent.
         */
        private int sourceSize = 0;
        /**
         * Length of the local file last measured. onPostExecute compares it with sourceSize to
         * decide whether to show the failure alert.
         */
        private int downloadSize = 0;
        /**
         * Set when doInBackground catches any exception.
         */
        private boolean isFailed = false;

        public DownloadAndInstallTask(Context cx) {
            this.context = cx;
        }

        @Override
        public void onPreExecute() {
            // Progress is shown as a percentage, so the maximum is 100 and indeterminate mode is
            // off. setCancelable(false) stops the back key from closing the dialog, so the
            // negative button is the only way to cancel.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getString(R.string.str_download_file_please_wait));
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only raises the flag. The loop stops at its next read, and a download that
                    // has already finished is not installed.
                    isCancel = true;
                    dialog.dismiss();
                }
            });
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... url) {
            int count;
            HttpsURLConnection urlConnection=null;
            HttpURLConnection httpUrlConnection = null;
            InputStream inputStream = null;
            FileOutputStream outputStream = null;
            try {
                boolean isHttps = url[0].regionMatches(true, 0, "https:", 0, 6);
                DebugLog.log(DEBUG_TAG + "url = " + url);
                String[] fileName = url[0].split("/");
                DebugLog.log("fileName = " + fileName);
                URL urlTemp = new URL(url[0]);
                if (isHttps) {
                    urlConnection = (HttpsURLConnection) urlTemp.openConnection();
                    urlConnection.setRequestMethod("GET");
                    urlConnection.connect();
                    // The connection is opened before the local file is checked because that is
                    // what supplies sourceSize for the comparison below.
                    sourceSize = urlConnection.getContentLength();
                } else {
                    httpUrlConnection = (HttpURLConnection) urlTemp.openConnection();
                    httpUrlConnection.setRequestMethod("GET");
                    httpUrlConnection.connect();
                    sourceSize = httpUrlConnection.getContentLength();
                }

                DebugLog.log(DEBUG_TAG + "sourceSize = " + sourceSize);

                // Final location of the package under external storage. A file there of exactly
                // sourceSize bytes is treated as already downloaded.
                File file = new File(Environment.getExternalStorageDirectory()+"/download/"+fileName[fileName.length-1]);
                // length() is 0 for a missing file. The long is converted by parsing its string
                // form, which throws NumberFormatException above Integer.MAX_VALUE and lands in
                // the generic catch.
                downloadSize = Integer.parseInt(String.valueOf(file.length()));
                if (file.exists() && downloadSize == sourceSize){
                    // A cancel pressed while connecting still skips installing the existing file.
                    if(isCancel){
                        return null;
                    }

                    setSoftwareName(context, fileName[fileName.length - 1]);
                    Intent intent;
                    try{
                        if(QCL_AndroidVersion.isNougatOrLatter()){
                            intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            File software = new File (Environment.getExternalStorageDirectory()+"/download/",fileName[fileName.length-1]);
                            intent.setData(FileProvider.getUriForFile(context,
                                    context.getApplicationContext().getPackageName() + ".SoftwareUpdateFileProvider",
                                    software));
                        }  else {
                            intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory()+"/download/"+fileName[fileName.length-1])), "application/vnd.android.package-archive");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory()+"/download/"+fileName[fileName.length-1])), "application/vnd.android.package-archive");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }

                    // Started from the background thread with the task's context;
                    // FLAG_ACTIVITY_NEW_TASK is set only on the ACTION_VIEW paths.
                    context.startActivity(intent);

                    if(progressDialog != null){
                        progressDialog.dismiss();
                    }
                    return null;
                }else{
                    // Creates the download folder if needed and writes to name.tmp. This way a
                    // partial file never sits under the final name that the size check above looks
                    // for.
                    final String path = Environment.getExternalStorageDirectory() + "/download/";
                    File outputFile = new File(path);
                    outputFile.mkdirs();

                    File file_tmp = new File(outputFile, fileName[fileName.length - 1] + ".tmp");
                    outputStream = new FileOutputStream(file_tmp);

                    // Reads the body from the connection already opened for the size check, so no
                    // second request is made.
                    if (isHttps) {
                        inputStream = urlConnection.getInputStream();
                    } else {
                        inputStream = httpUrlConnection.getInputStream();
                    }
                    byte[] buffer = new byte[1024];
                    long total = 0;
                    // Reads in 1 KB chunks and publishes total*100/sourceSize; for example, 512000
                    // of 1024000 bytes publishes 50. The cancel check comes before the write, so
                    // the chunk just read is dropped.
                    while ((count = inputStream.read(buffer)) != -1) {
                        if(isCancel){
                            break;
                        }
                        total += count;
                        // publishing the progress....
                        publishProgress("" + (int) ((total * 100) / sourceSize));
                        outputStream.write(buffer, 0, count);
                    }

                    // Closed here so the file length is final before it is measured; the finally
                    // block closes both streams again.
                    outputStream.flush();
                    outputStream.close();
                    inputStream.close();

                    File file2 = new File(Environment.getExternalStorageDirectory().getPath() + "/download/" + fileName[fileName.length - 1] + ".tmp");
                    downloadSize = Integer.parseInt(String.valueOf(file2.length()));
                    // Only a .tmp file whose length equals sourceSize is renamed to the final
                    // name. Otherwise, for example after a cancel mid-download, it stays as .tmp,
                    // and onPostExecute sees the size mismatch but shows no alert if the user
                    // cancelled.
                    if (file2.exists() && downloadSize == sourceSize) {
                        file2.renameTo(new File(Environment.getExternalStorageDirectory().getPath() + "/download/" + fileName[fileName.length - 1]));
                    } else {
                        return null;
                    }

                    if(progressDialog != null){
                        progressDialog.dismiss();
                    }

                    // A cancel pressed after the last chunk still prevents the install.
                    if(isCancel){
                        return null;
                    }

                    setSoftwareName(context, fileName[fileName.length - 1]);
                    Intent intent;
                    try{
                        if(QCL_AndroidVersion.isNougatOrLatter()){
                            intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            File software = new File (Environment.getExternalStorageDirectory()+"/download/",fileName[fileName.length-1]);
                            intent.setData(FileProvider.getUriForFile(context,
                                    context.getApplicationContext().getPackageName() + ".SoftwareUpdateFileProvider",
                                    software));
                        }  else {
                            intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory()+"/download/"+fileName[fileName.length-1])), "application/vnd.android.package-archive");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory()+"/download/"+fileName[fileName.length-1])), "application/vnd.android.package-archive");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }

                    context.startActivity(intent);
                    return null;
                }
            } catch (FileNotFoundException e) {
                isFailed = true;
                DebugLog.log(DEBUG_TAG + e);
            } catch (Exception e) {
                isFailed = true;
                DebugLog.log(DEBUG_TAG + e);
            } finally {
                // Each close is wrapped on its own, so a failing input close does not skip the
                // output close or the disconnects.
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (Exception e) {
                    DebugLog.log(DEBUG_TAG + e);
                }
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (Exception e) {
                    DebugLog.log(DEBUG_TAG + e);
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (httpUrlConnection != null) {
                    httpUrlConnection.disconnect();
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            if(progressDialog != null){
                progressDialog.setProgress(Integer.parseInt(progress[0]));
            }
        }

        @Override
        protected void onPostExecute(String unused) {
            if(progressDialog != null) {
                progressDialog.dismiss();
                if ((downloadSize != sourceSize || isFailed) && !isCancel) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(R.string.connect_fail_try_again);
                    builder.setCancelable(true);
                    builder.setPositiveButton(R.string.str_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    try {
                        AlertDialog alert = builder.create();
                        alert.show();
                    } catch (WindowManager.BadTokenException e) {
                        DebugLog.log(e);
                    }
                }
            }
        }

        /**
         * Prefers a "cachefolder" directory on mounted external storage, creating it if missing.
         * It falls back to the app's internal cache directory when storage is unmounted or the
         * directory could not be made. Nothing in this class calls it.
         */
        public File getCacheFolder(Context context) {
            File file = null;
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                file = new File(Environment.getExternalStorageDirectory(), "cachefolder");
                if (!file.isDirectory())
                    file.mkdirs();
            }
            if (null == file || !file.isDirectory())
                file = context.getCacheDir();
            return file;
        }
    }
    /**
     * Deletes download/<name> from external storage in the background, taking the name as the
     * first argument. The Boolean result is true only if the file existed and delete() succeeded.
     */
    public static class deleteFileTask extends AsyncTask<String ,String , Boolean> {
        private Context context;
        private boolean isCancel = false;

        public deleteFileTask(Context cx) {
            this.context = cx;
        }

        @Override
        protected Boolean doInBackground(String... softwareName) {
            boolean deleteSuccess = false;
            try{
                DebugLog.log(DEBUG_TAG + "softwareName = " + softwareName);
                File file = new File(Environment.getExternalStorageDirectory().getPath() + "/download/" + softwareName[0]);
                if(file.exists()){
                    deleteSuccess = file.delete();
                }
            }catch (Exception e) {
                DebugLog.log(DEBUG_TAG + e);
            }
            return deleteSuccess;
        }

        @Override
        protected void onPostExecute(Boolean unused) {
            super.onPostExecute(unused);
            // The parameter carries the delete result; on success the stored software name is
            // cleared so it no longer points at a removed file.
            if(unused){
                setSoftwareName(context,"");
            }
        }
    }
}
