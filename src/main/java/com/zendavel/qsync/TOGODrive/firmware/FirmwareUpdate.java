/*
 * Checks the device's firmware against a server answer, downloads a newer image to external
 * storage, and hands it to the device to install, with dialogs on the given Activity. A manual
 * check goes from startFirmwareCheck to checkPercentageCallback (battery), then to checkFwCallback
 * (version), then to DownloadFirmwareTask, and ends in startUpdateFirmware. An automatic check
 * skips the battery step and all dialogs and passes the parsed reply to a listener. Each step
 * returns early once the activity is destroyed.
 */
package com.zendavel.qsync.TOGODrive.firmware;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zendavel.qsync.R;
import com.zendavel.qsync.TOGODrive.elements.CustomAlertDialogBuilder;
import com.zendavel.qsync.TOGODrive.utils.DevTaskTp;
import com.zendavel.qsync.TOGODrive.utils.Utilities;
import com.zendavel.qsync.nasfilelist.NasFileListFragment;
import com.zendavel.qsync.serverlogin.ServerLoginActivity;
import com.lanmetro.debugtools.DebugLog;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class FirmwareUpdate {
    /**
     * Set only by the third constructor. A manual check needs it non-empty, or it ends in the
     * failed_to_check_fw dialog.
     */
    private String currentFirmware;
    /**
     * Filled from the reply's version field, or by startDownloadFw when still empty. It is shown
     * in the final success message.
     */
    private String serverFirmware;

    private Activity activity;
    /**
     * progress and txtText are created only by initProgress. startFirmwareCheck and
     * startUpdateFirmware therefore need an instance built with the first or third constructor.
     */
    private Dialog progress;
    /**
     * Written by the background download and read by the Cancel button on the UI thread, so that
     * Cancel can abort the request in flight.
     */
    private HttpGet getMethod = null;
    /**
     * True only through the second constructor. It sends checkFwCallback down the listener path
     * instead of the dialog path.
     */
    private boolean automatic;
    private NasFileListFragment.FinishFirmwareCheckListener listener;

    private TextView txtText;

    public FirmwareUpdate(Activity activity) {
        this.activity = activity;
        initProgress();
    }

    /**
     * Leaves progress and txtText unset. The automatic path in checkFwCallback never touches them,
     * so this instance can only run startAutoFirmwareCheck.
     */
    public FirmwareUpdate(Activity activity, Boolean automatic, NasFileListFragment.FinishFirmwareCheckListener listener) {
        this.activity = activity;
        this.automatic = automatic;
        this.listener = listener;
    }

    public FirmwareUpdate(Activity activity, String currentFirmware) {
        this.activity = activity;
        this.currentFirmware = currentFirmware;
        initProgress();
    }

    private void initProgress() {
        progress = new Dialog(activity);
        progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progress.setContentView(R.layout.dialog_progress);
        txtText = (TextView) progress.findViewById(R.id.txtdialogdelete);
    }

    /**
     * The battery reply arrives in checkPercentageCallback, which starts the version query only if
     * the charge is high enough.
     */
    public void startFirmwareCheck() {
        txtText.setText(R.string.checking);
        progress.show();

        new DevTaskTp<String>(checkPercentageCallback).execute("getbatterystatus");
    }

    /**
     * Goes straight to the version query, with no battery check and no progress dialog.
     */
    public void startAutoFirmwareCheck() {
        new DevTaskTp<String>(checkFwCallback).execute("checkFirmwareVersion");
    }

    Handler.Callback checkPercentageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The screen was turned or left during the check: it has no window for the dialogs
            if (null != msg && !activity.isDestroyed()) {
                String result = msg.getData().getString("result");
                // To continue, the reply must be 1 to 3 characters long and at least 30. "85" goes
                // on to the version check, while "25", "1000" (four characters) or an empty reply
                // shows the low-battery warning. The length tests run before parseInt, so an
                // overlong reply never reaches parsing.
                if (null == result || 0 == result.length() || result.length() > 3 || Integer.parseInt(result) < 30) {
                    progress.dismiss();
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setCancelable(false);
                    builder.setMessage(R.string.low_battery_fw);
                    builder.setPositiveButton(R.string.ok, null);
                    builder.show();
                } else {
                    new DevTaskTp<String>(checkFwCallback).execute("checkFirmwareVersion");
                }
            }
            // Returning false leaves the message unconsumed, so the Handler's own handleMessage
            // still runs.
            return false;
        }
    };

    Handler.Callback checkFwCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The screen was turned or left during the check: it has no window for the dialogs
            if (msg == null || activity.isDestroyed()) {
                return false;
            }
            try {
                // On the automatic path no dialog is shown. A null or empty reply is dropped
                // without calling the listener at all.
                if (automatic) {
                    String result = msg.getData().getString("result");
                    if (null != result && 0 != result.length()) {
                        final HashMap<String, String> map = parsingResponse(result);
                        if (listener != null) {
                            // Posting to the main looper runs the listener on the UI thread,
                            // whichever thread delivered this message.
                            new Handler(activity.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.didFinishFirmwareCheck(map);
                                }
                            });
                        }
                    }
                    return false;
                }

                // The checking dialog is dismissed before any result dialog, whether the result is
                // an error, an offer or up-to-date.
                progress.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setCancelable(false);
                String result = msg.getData().getString("result");

                if (null == result || 0 == result.length()) {
                    builder.setMessage(R.string.unable_to_check_update);
                    builder.setPositiveButton(R.string.ok, null);
                    builder.show();
                    return false;
                }
                final HashMap<String, String> map = parsingResponse(result);
                serverFirmware = map.get("version");

                // Both versions must be present to compare. A reply with fewer than two fields
                // gives a null version and lands here.
                if (null == serverFirmware || 0 == serverFirmware.length() || null == currentFirmware || 0 == currentFirmware.length()) {
                    builder.setMessage(R.string.failed_to_check_fw);
                    builder.setPositiveButton(R.string.ok, null);
                    builder.show();
                    return false;
                }

                // A positive result offers the download. Zero and negative results both report the
                // current firmware as the latest.
                int version = Utilities.compareFirmwareVersion(serverFirmware, currentFirmware);

                if (version > 0) {
                    builder.setMessage(String.format(activity.getResources().getString(R.string.start_download), currentFirmware, serverFirmware));
                    // Yes sits in the negative-button slot and No in the positive one. Choosing
                    // Yes passes the parsed map on to startDownloadFw.
                    builder.setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startDownloadFw(map);
                        }
                    });
                    builder.setPositiveButton(R.string.no, null);
                } else if (version < 0) {
                    builder.setMessage(R.string.current_firmware_lastest);
                    builder.setNegativeButton(R.string.ok, null);
                } else {
                    builder.setMessage(R.string.current_firmware_lastest);
                    builder.setNegativeButton(R.string.ok, null);
                }
                builder.show();
            } catch (Exception ex) {
                DebugLog.log("Exception: " + ex.toString());
            }
            return false;
        }
    };

    /**
     * Splits on '|', escaped because split takes a regex, and stores each field by position under
     * nine keys. Missing positions map to null, extra fields are ignored, and values are not
     * trimmed. For example, "M|2.1|7" gives modelName "M", version "2.1" and buildNum "7", with
     * the rest null. split also drops trailing empty fields, so those become null too.
     */
    private HashMap<String, String> parsingResponse(String response) {
        // "modelName | version | buildNum | serverity | pubDate | description | url1 | url2 | url3"
        HashMap<String, String> map = new HashMap<String, String>();

        String[] responseSplit = response.split("\\|");

        String modelName = null;
        String version = null;
        String buildNum = null;
        String serverity = null;
        String pubDate = null;
        String description = null;

        String downloadURL1 = null;
        String downloadURL2 = null;
        String downloadURL3 = null;
        for (int index = 0; index < responseSplit.length; index++) {
            switch (index) {
                case 0:
                    modelName = responseSplit[index];
                    break;
                case 1:
                    version = responseSplit[index];
                    break;
                case 2:
                    buildNum = responseSplit[index];
                    break;
                case 3:
                    serverity = responseSplit[index];
                    break;
                case 4:
                    pubDate = responseSplit[index];
                    break;
                case 5:
                    description = responseSplit[index];
                    break;
                case 6:
                    downloadURL1 = responseSplit[index];
                    break;
                case 7:
                    downloadURL2 = responseSplit[index];
                    break;
                case 8:
                    downloadURL3 = responseSplit[index];
                    break;
            }
        }
        map.put("modelName", modelName);
        map.put("version", version);
        map.put("buildNum", buildNum);
        map.put("serverity", serverity);
        map.put("pubDate", pubDate);
        map.put("description", description);
        map.put("downloadURL1", downloadURL1);
        map.put("downloadURL2", downloadURL2);
        map.put("downloadURL3", downloadURL3);

        return map;
    }

    /**
     * serverFirmware is filled here when empty, so the success message names the version even when
     * the map comes from the automatic listener. Only downloadURL1 is used. A null or empty URL
     * makes the task return null, which shows the failure dialog.
     */
    public void startDownloadFw(HashMap<String, String> map) {
        if (null == serverFirmware || 0 == serverFirmware.length()) {
            serverFirmware = map.get("version");
        }
        new DownloadFirmwareTask().execute(map.get("downloadURL1"));
    }

    /**
     * onPreExecute shows a progress bar with a Cancel button, doInBackground writes the image to
     * firmware.bin, and onPostExecute offers installation or reports failure.
     */
    public class DownloadFirmwareTask extends AsyncTask<String, Void, String> {
        private ProgressDialog progressDialog;
        /**
         * Set by Cancel on the UI thread. The download loop reads it to stop writing, and
         * onPostExecute reads it to skip the result dialog.
         */
        private boolean stopDownloadFirmwareFlag = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(activity);
            // The Back key cannot close the bar; only the Cancel button stops the download.
            progressDialog.setCancelable(false);
            progressDialog.setTitle(R.string.downloading);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgress(0);
            progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // abort makes the blocked read fail, and the background path then closes its
                    // streams. Deleting here also removes a partial file straight away.
                    stopDownloadFirmwareFlag = true;
                    if (getMethod != null)
                        getMethod.abort();

                    File file = new File(Environment.getExternalStorageDirectory(), "firmware.bin");
                    file.delete();
                }
            });

            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            if (params == null || params.length <= 0) {
                return null;
            }
            return downloadFirmwareFromServer(params[0]);
        }

        private String downloadFirmwareFromServer(String url) {
            String firmwarePath = null;
            if (url == null || url.length() == 0) {
                return null;
            }
            // Any earlier firmware.bin in the external storage root is removed before writing.
            File file = new File(Environment.getExternalStorageDirectory(), "firmware.bin");
            if (file.exists()) {
                file.delete();
            }

            CredentialsProvider credProvider = new BasicCredentialsProvider();
            credProvider.setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT), new UsernamePasswordCredentials("", ""));
            BasicHttpParams params = new BasicHttpParams();
            // The 10000 ms limit applies both to connecting and to waiting on each socket read.
            int milliSeconds = 10000;
            HttpConnectionParams.setConnectionTimeout(params, milliSeconds);
            HttpConnectionParams.setSoTimeout(params, milliSeconds);
            DefaultHttpClient client = new DefaultHttpClient(params);
            client.setCredentialsProvider(credProvider);
            getMethod = new HttpGet(url);
            InputStream input = null;
            BufferedOutputStream output = null;
            try {
                HttpResponse response = client.execute(getMethod);
                // Only status 200 or 201 writes a file. Any other status leaves firmwarePath null,
                // so the file is deleted and the failure dialog follows.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK || response.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED) {

                    HttpEntity getResponseEntity = response.getEntity();
                    long filelength = getResponseEntity.getContentLength();
                    input = getResponseEntity.getContent();
                    output = new BufferedOutputStream(new FileOutputStream(file));
                    byte[] buffer = new byte[1024];
                    int len = 0;
                    int total = 0;
                    while ((len = input.read(buffer)) > 0) {
                        // The flag is tested after each read, so the chunk read after Cancel is
                        // not written.
                        if (stopDownloadFirmwareFlag) {
                            break;
                        }
                        total += len;
                        // total * 100L forces long arithmetic. For example, 512000 of 1024000
                        // bytes gives 50. An unknown length, where getContentLength is not
                        // positive, keeps the bar at 0.
                        final int percent = filelength > 0 ? (int) (total * 100L / filelength) : 0;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.setProgress(percent);
                            }
                        });
                        output.write(buffer, 0, len);
                    }
                    output.flush();
                    output.close();

                    // A path is returned only when the stream ran to its end without Cancel.
                    if (!stopDownloadFirmwareFlag) {
                        firmwarePath = file.getAbsolutePath();
                    }
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // These calls also close the streams when an exception skipped the close above.
                // Any IOException from a second close is caught in closeQuietly.
                closeQuietly(output);
                closeQuietly(input);
                client.getConnectionManager().shutdown();
            }

            // A cancelled, refused or failed download leaves no file behind.
            if (firmwarePath == null || firmwarePath.length() == 0) {
                file.delete();
            }
            return firmwarePath;
        }

        private void closeQuietly(Closeable c) {
            if (c == null) {
                return;
            }
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
            // The screen was turned or left during the download: it has no window for the dialogs
            if (activity.isDestroyed())
                return;
            // Cancel already closes the bar by itself, so it is dismissed here only if it is still
            // showing.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // After Cancel the user gets no result dialog, since they stopped the download
            // themselves.
            if (stopDownloadFirmwareFlag) {
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(false);

            if (null != result && 0 != result.length()) {
                builder.setTitle(R.string.firmware_upgrade);
                builder.setMessage(R.string.new_fw_will_be_install);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startUpdateFirmware(result);
                    }
                });

                builder.setNegativeButton(R.string.cancel, null);

                builder.show();
            } else {
                builder.setTitle(R.string.failed_to_download);
                builder.setMessage(R.string.check_internet_or_space);
                builder.setNegativeButton(R.string.ok, null);
                builder.show();
            }
        }

        /**
         * Hides the message text so the progress dialog shows only its indicator, then sends
         * upgradeFirmware with the file path, with no callback. After 150000 ms (150 s) it deletes
         * the local file and shows a success message naming serverFirmware. No reply from the
         * upgrade command is read before that message appears.
         */
        private void startUpdateFirmware(final String fwPath) {
            txtText.setVisibility(View.GONE);
            progress.show();
            new DevTaskTp<String>().execute("upgradeFirmware", fwPath);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    File file = new File(fwPath);
                    file.delete();
                    // The screen was turned or left during the wait: it has no window for the dialog
                    if (activity.isDestroyed())
                        return;

                    CustomAlertDialogBuilder bulder = new CustomAlertDialogBuilder(activity);
                    bulder.setCancelable(false);
                    bulder.setTitle(R.string.success);
                    bulder.setMessage(String.format(activity.getResources().getString(R.string.qgenie_is_now_new_fw), serverFirmware));
                    bulder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK finishes this activity and starts ServerLoginActivity with
                            // NEW_TASK and CLEAR_TOP, which returns the app to its login screen.
                            dialog.cancel();
                            activity.finish();
                            Intent it = new Intent();
                            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            it.setClass(activity, ServerLoginActivity.class);
                            activity.startActivity(it);
                            return;
                        }
                    });
                    bulder.show();
                }
            }, 150000);
        }
    }
}
