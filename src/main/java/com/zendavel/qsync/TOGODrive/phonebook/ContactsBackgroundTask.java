/*
 * Backs up the device's contacts to a server folder and restores contacts from a server vCard
 * file, each on an AsyncTask started by the outer class. Backup queries every contact, joins their
 * vCards into one local .vcf named after the device model and time, acquires a session, creates
 * the Phonebook folder, gets an upload id and posts the file, then deletes the local copy. Restore
 * downloads a vCard with the server's credentials, parses it and writes out only contacts that
 * have no numbers or have a number missing from the device. Both tasks record their outcome in the
 * shared RESULT_CODE and RESULT_MESSAGE fields, which onPostExecute hands to the callback in a
 * Bundle.
 */
package com.zendavel.qsync.TOGODrive.phonebook;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.widget.Toast;

import com.zendavel.qsync.R;
import com.zendavel.qsync.TOGODrive.thumbnail.ChunkedUpload;
import com.zendavel.qsync.common.ConfigDebugToast;
import com.zendavel.qsync.common.util.HttpRequestHelper;
import com.zendavel.qsync.controller.ListController;
import com.zendavel.qsync.filestation.HttpRequestConfig;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.definevalue.QCL_FileTransferPolicy;
import com.lanmetro.debugtools.DebugLog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.httpclient.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Holds the context, server and callback shared by both inner tasks; each start call creates a new
 * task, but all tasks from one instance write the same outcome fields.
 */
public class ContactsBackgroundTask{


  private Context context = null;
  private QCL_Session mSession;
  private QCL_Server SelServer = null;
  /**
   * Receives the result Bundle ("result", "code", "message", and "filePath" for downloads); when
   * null, no result is delivered.
   */
  private Handler.Callback callBack = null;
  /**
   * Only the backup task honours this flag; the download task always shows its dialog.
   */
  private boolean showProgress = true;
  /**
   * Splitting on "/" gives "", "Qsync", "Phonebook", so the upload task takes index 1 to form the
   * root folder "/Qsync".
   */
  private final String DEFAULT_PHONEBOOK_DIR = "/Qsync/Phonebook/";

  /**
   * Preference file shared by checkAutoBackupContacts, which reads it, and chunkedUpload, which
   * stores the last successful backup time in it.
   */
  private final String CONTACTS_BACKUP = "contacts_backup";
  private final String LAST_BACKUP_TIME = "contacts_backup_time";
  private final String BACKUP_FOLDER = "Phonebook";
  /**
   * Read by checkAutoBackupContacts, where 1 means seven days and 2 means thirty days; any other
   * value, including the default 0, starts no backup.
   */
  private final String BACKUP_DURATION = "contacts_backup_duration";
  /**
   * Stays 0 in this code, so every upload sends offset=0 and the whole file in one request.
   */
  private long mTransferedFileLengthInBytes = 0;
  private long mTotalFileLengthInBytes = 0;
  /**
   * Sent as overwrite=1 in the upload URL; any other policy would send 0.
   */
  private int mOverwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;

  /**
   * Local outcome codes; RESULT_CODE can also hold a server status or a session error code, whose
   * values may coincide with these.
   */
  private int RESULT_UNKNOW_ERROR = 0;
  private int RESULT_LOCAL_FILE_NOT_FOUND = 1;
  private int RESULT_LOCAL_FILE_EXCEPTION = 2;
  private int RESULT_CHUNKED_UPLOAD_RESPONSE_LENGTH = 3;
  private int RESULT_CHUNKED_UPLOAD_EXCEPTION = 4;
  private int RESULT_UPLOAD_EXCEPTION = 5;
  private int RESULT_UPLOAD_SUCCESS = 6;
  private int RESULT_UPLOAD_FAIL = 7;
  private int RESULT_DOWNLOAD_IOEXCEPTION = 8;
  private int RESULT_DOWNLOAD_HTTPEXCEPTION = 9;
  private int RESULT_DOWNLOAD_NULLEXCEPTION = 10;
  private int RESULT_DOWNLOAD_SUCCESS = 11;
  private int RESULT_DOWNLOAD_FAIL = 12;
  /**
   * Never reset when a task starts, so a task that sets no code reports whatever the previous task
   * left here.
   */
  private int RESULT_CODE = RESULT_UNKNOW_ERROR;
  private String RESULT_MESSAGE = "Unknow error";

  /**
   * Reports results through the callback and always shows the progress dialog.
   */
  public ContactsBackgroundTask(Context context,QCL_Server server,Handler.Callback callBack) {
    this.context = context;
    this.SelServer = server;
    this.callBack = callBack;
    showProgress = true;
  }

  /**
   * Leaves the callback null, so nothing is reported; with showProgress false the backup runs
   * without any dialog, as suits an automatic backup.
   */
  public ContactsBackgroundTask(Context context,QCL_Server server,boolean showProgress) {
    this.context = context;
    this.SelServer = server;
    this.showProgress = showProgress;
  }

  /**
   * AsyncTask.execute must be called from the main thread, and each call starts a fresh backup.
   */
  public void startBackupContacts(){
    new BackgroundUploadFileTask().execute();
  }
  public void startDownloadContacts(QCL_FileItem item){
    new BackgroundDownloadFileTask().execute(item);
  }

  /**
   * With the 7L long literal the arithmetic stays in long; thirty days is 2,592,000,000 ms, beyond
   * the int maximum of 2,147,483,647. Example: duration 1 and a last backup eight days ago gives
   * 691,200,000 ms elapsed, which exceeds 604,800,000, so a backup starts.
   */
  public void checkAutoBackupContacts(){
    SharedPreferences sp = context.getSharedPreferences(CONTACTS_BACKUP, Context.MODE_PRIVATE);
    int duration = sp.getInt(BACKUP_DURATION, 0);
    long lastBackupTime = sp.getLong(LAST_BACKUP_TIME, 0);
    if(lastBackupTime!=0){
      switch(duration){
        case 1:
          if((System.currentTimeMillis()-lastBackupTime)>7L*24*60*60*1000){
            startBackupContacts();
          }
          break;
        case 2:
          if((System.currentTimeMillis()-lastBackupTime)>30L*24*60*60*1000){
            startBackupContacts();
          }
          break;
      }

    }else{
      switch(duration){
        case 1:
        case 2:
          startBackupContacts();
          break;
      }
    }

  }
  /**
   * Downloads one vCard, filters it against the device's contacts and returns the written file
   * path, or "" on failure.
   */
  private class BackgroundDownloadFileTask extends AsyncTask<QCL_FileItem, Void , String>{
    ProgressDialog mProgressDialog = null;
    @Override
    protected void onPreExecute() {
      mProgressDialog = ProgressDialog.show(context, null, context.getResources().getString(R.string.wating), true, true);
      mProgressDialog.setCancelable(true);
      mProgressDialog.setCanceledOnTouchOutside(false);
      // Dismissing the dialog cancels the task; when onPostExecute dismisses it afterwards, cancel
      // on a finished task has no effect.
      mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
          cancel(true);
        }
      });
      mProgressDialog.show();
      super.onPreExecute();
    }
    @Override
    protected String doInBackground(QCL_FileItem... item) {
      // Only the first item is used.
      if(item!=null && item.length>0){
        return downloadFromQgenie(item[0]);
      }
      return null;
    }

    /**
     * Returns the absolute path of the filtered vCard, or "" when the request fails or throws,
     * with the reason left in the result fields.
     */
    private String downloadFromQgenie(QCL_FileItem item) {
      String file="";
      String url = item.getPath();

      // The raw server text goes into this temporary file so that the parser can read it from
      // disk.
      File tmpFile = new File(Environment.getExternalStorageDirectory(), "tmp_"+item.getName());
      if(tmpFile.exists()){
        tmpFile.delete();
      }
      // Supplies the server's username and password for any host and port, so the client can
      // answer an authentication challenge.
      CredentialsProvider credProvider = new BasicCredentialsProvider();
      credProvider.setCredentials(
          new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
          new UsernamePasswordCredentials(SelServer.getUsername(), SelServer.getPassword()));

      DefaultHttpClient client = new DefaultHttpClient();
      client.setCredentialsProvider(credProvider);
      HttpGet httpRequest = new HttpGet(url);
      try {
        HttpResponse httpResponse = client.execute(httpRequest);
        if(httpResponse.getStatusLine().getStatusCode()==200||httpResponse.getStatusLine().getStatusCode()==201){

          BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(tmpFile));
          try{
            // The whole body is read into memory as a UTF-8 string before it is written.
            String result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
            bufferedWriter.append(result);
          }finally{
            bufferedWriter.close();
          }

          VCardParser parser = new VCardParser();
          // call the parse method
          ArrayList<Contact> contacts = parser.parse(tmpFile);

          // The filtered output takes the server item's own name and replaces any existing file of
          // that name.
          File outputFile  = new File(Environment.getExternalStorageDirectory(), item.getName());
          if(outputFile.exists()){
            outputFile.delete();
          }
          BufferedWriter bufferedWriter1 = new BufferedWriter(new FileWriter(outputFile));
          boolean isEmptyNumber;
          try{
          for (Contact c : contacts) {


            // Contacts missing their begin or end marker are dropped entirely.
            if(c.getHasBegin()&&c.getHasEnd()){
              // A contact without numbers can't be matched against the device, so it is always
              // written.
              if(c.getNumbers().size()==0){
                bufferedWriter1.append(c.getRawData());
              }else{
                // Keep the contact if one of its numbers is not found on the device
                isEmptyNumber=false;
                Cursor cursor = null;
                try{
                  // Each number is looked up through PhoneLookup; the first one with no match
                  // marks the contact as new. Example: numbers A (on the device) and B (not) give
                  // rows for A and none for B, so the contact is written; if every number matches,
                  // it is skipped.
                  for(String number:c.getNumbers()){
                    Uri uri = Uri.withAppendedPath(
                        ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                        Uri.encode(number));
                    // The previous lookup's cursor is closed before the next query replaces it.
                    if(cursor!=null){
                      cursor.close();
                      cursor = null;
                    }
                    cursor =context.getContentResolver().query(uri,
                        new String[] { ContactsContract.Contacts.DISPLAY_NAME},
                        null,
                        null,
                        null);
                    if(cursor==null||cursor.getCount()==0){
                      isEmptyNumber=true;
                      break;
                    }
                  }
                }catch(Exception e){
                  e.printStackTrace();
                }finally{
                  if(cursor!=null){
                    cursor.close();
                  }
                }
                if(isEmptyNumber){
                  bufferedWriter1.append(c.getRawData());
                }
              }
            }
          }
          }finally{
            bufferedWriter1.close();
          }
          tmpFile.delete();
          file=outputFile.getAbsolutePath();
          RESULT_CODE = RESULT_DOWNLOAD_SUCCESS;
          RESULT_MESSAGE = "Done";
        }else{
          RESULT_CODE = RESULT_DOWNLOAD_FAIL;
          RESULT_MESSAGE = "Download fail: "+httpResponse.getStatusLine().toString();
        }

      } catch (HttpException e) {
        e.printStackTrace();
        RESULT_CODE = RESULT_DOWNLOAD_HTTPEXCEPTION;
        RESULT_MESSAGE = e.toString();
      } catch (IOException e) {
        e.printStackTrace();
        RESULT_CODE = RESULT_DOWNLOAD_IOEXCEPTION;
        RESULT_MESSAGE = e.toString();
      }catch(NullPointerException e){
        e.printStackTrace();
        RESULT_CODE = RESULT_DOWNLOAD_NULLEXCEPTION;
        RESULT_MESSAGE = e.toString();
      }
      return file;
    }

    @Override
    protected void onPostExecute(String result) {
      super.onPostExecute(result);
      if(callBack!=null){
        Bundle b = new Bundle();
        // Success is judged by a non-empty path rather than by RESULT_CODE.
        b.putBoolean("result", result.length()!=0);
        b.putInt("code", RESULT_CODE);
        b.putString("message", RESULT_MESSAGE);
        b.putString("filePath", result);
        Message msg = new Message();
        msg.setData(b);
        // The callback runs through a Handler on the thread calling onPostExecute, which is the
        // main thread.
        new Handler(callBack).sendMessage(msg);
      }

      mProgressDialog.dismiss();
    }

  }
  /**
   * Writes all contacts to a local .vcf and uploads it to /Qsync/Phonebook/, returning true only
   * if the server confirms the upload.
   */
  private class BackgroundUploadFileTask extends AsyncTask<Void, Void, Boolean>{
    ProgressDialog mProgressDialog;
    private String mTempDstRootFolderPath = "/"+DEFAULT_PHONEBOOK_DIR.split("/")[1];
    private String mDstFolderPath = DEFAULT_PHONEBOOK_DIR;

    @Override
    protected void onPreExecute() {
      // The dialog exists only when showProgress is true; onPostExecute checks the same flag
      // before dismissing it.
      if(showProgress){
        mProgressDialog = ProgressDialog.show(context, null, context.getResources().getString(R.string.str_uploading), true, true);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface dialog) {
            cancel(true);
          }
        });
        mProgressDialog.show();
      }
      super.onPreExecute();
    }
    @Override
    protected Boolean doInBackground(Void... voids) {
      boolean result = false;
      // The map carries its boolean as a string; on failure "file" is "", and the delete below
      // acts on that empty path.
      HashMap<String, String> saveResult = saveVcfToLocal();
      result = Boolean.valueOf(saveResult.get("result"));
      File file = new File(saveResult.get("file"));
      if(result){
        result = uploadToQgenie(file);
      }else{
        file.delete();
      }
      return result;
    }
    /**
     * Returns a map with "result" ("true" or "false") and "file" (the absolute path, or "" unless
     * every contact was written).
     */
    private HashMap<String,String> saveVcfToLocal(){
      HashMap<String,String> result = new HashMap<String,String>();
      result.put("result", String.valueOf(false));
      result.put("file", "");

      Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
      // A null or empty contacts cursor leaves the result false and creates no file.
      if(cursor!=null&&cursor.getCount()>0){
        File exportDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
        // The name has minute resolution, so two backups in the same minute share a name and the
        // older file is deleted first.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("_yyyy-MMdd-HHmm",Locale.getDefault());
        String date = simpleDateFormat.format(System.currentTimeMillis());
        File file = new File(exportDir.getAbsolutePath(), Build.MODEL+date+".vcf");
        if (file.exists()) {
          file.delete();
        }
        FileOutputStream fileOutputStream = null;
        try {
          fileOutputStream = new FileOutputStream(file.getAbsolutePath());
          while (cursor.moveToNext()) {
            // Each contact's lookup key selects its own vCard, which is appended to the single
            // output file.
            String lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
            Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);
            AssetFileDescriptor fd;
            fd = context.getContentResolver().openAssetFileDescriptor(uri, "r");
            FileInputStream fis = null;
            try{
              fis = new FileInputStream(fd.getFileDescriptor());
              // Each vCard is read into a buffer sized by the descriptor's declared length,
              // repeating the read until the buffer is full or the stream ends.
              byte[] buf = new byte[(int) fd.getDeclaredLength()];
              int off = 0;
              int n;
              while(off<buf.length && (n = fis.read(buf, off, buf.length-off))>0){
                off += n;
              }
              String VCardStr = new String(buf, 0, off);
              // The text is turned back into bytes with the platform default charset before it is
              // appended.
              fileOutputStream.write(VCardStr.getBytes());
            }finally{
              // Descriptor and stream are closed for every contact, even when reading one fails.
              fd.close();
              if(fis!=null){
                fis.close();
              }
            }
          }
          // Closing here and again in the finally block is harmless, since a second close on a
          // closed FileOutputStream does nothing.
          fileOutputStream.close();
          // Marked true only after every contact has been written.
          result.put("result", String.valueOf(true));
          result.put("file", file.getAbsolutePath());
        } catch (FileNotFoundException e) {
          e.printStackTrace();
          RESULT_CODE = RESULT_LOCAL_FILE_NOT_FOUND;
          RESULT_MESSAGE = e.toString();
        }catch (Exception e) {
          e.printStackTrace();
          RESULT_CODE = RESULT_LOCAL_FILE_EXCEPTION;
          RESULT_MESSAGE = e.toString();
        }finally{
          if(fileOutputStream!=null){
            try{
              fileOutputStream.close();
            }catch(IOException e){
              e.printStackTrace();
            }
          }
          // The cursor is closed on every path once it held rows.
          cursor.close();
        }
      }else if(cursor!=null){
        cursor.close();
      }
      return result;
    }

    /**
     * Acquires a session from the singleton manager and stores it in mSession, which
     * startChunkedUpload and chunkedUpload then read; returns the upload result.
     */
    private boolean uploadToQgenie(File file){
      boolean result = false;
      QBW_CommandResultController result_controller = new QBW_CommandResultController();
      QBW_SessionManager mSessionManager = QBW_SessionManager.getSingletonObject();
      mSession = mSessionManager.acquireSession(SelServer, result_controller);
      // A usable session needs a non-null object, a non-empty sid and controller error code 0.
      if(mSession != null && mSession.getSid().length()>0 && result_controller.getErrorCode() == 0){
        // Creates the Phonebook folder under /Qsync; its result isn't checked, so the upload goes
        // on and failures only reach serverRequestFailedHandler.
        ListController.addFolder(mSession, "/Qsync", "Phonebook", serverRequestFailedHandler);
        String uplooad_id = startChunkedUpload();
        if(uplooad_id!=null&&uplooad_id.length()>0){
          result = chunkedUpload(uplooad_id,file);
        }else{
          // Without an upload id the local file is removed here; otherwise chunkedUpload removes
          // it.
          file.delete();
        }
      }else{
        RESULT_CODE = result_controller.getErrorCode();
        RESULT_MESSAGE = "Get session error";
        file.delete();
      }
      return result;
    }
    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the task. It shows and logs a message made of the generic error text, the
     * exception message and any "response" string.
     */
    private Handler serverRequestFailedHandler = new Handler() {
      @Override
      public void handleMessage(android.os.Message msg) {
        Exception ex = (Exception) msg.obj;
        if ((ex != null) && (ex.getMessage() != null)) {
          String message = context.getString(R.string.error_generic) + ex.getMessage();
          Bundle bundle = msg.getData();
          if (bundle != null) {
            String responseString = bundle.getString("response");
            if (responseString != null) {
              message += " response: " + responseString;
            }
          }
          ConfigDebugToast.show(context, message, Toast.LENGTH_LONG);
          DebugLog.log(message);
        }
      }
    };
    /**
     * URLEncoder turns spaces into "+"; this turns them into "%20". Example: "My Folder" becomes
     * "My+Folder" and then "My%20Folder". A literal "+" is already encoded as "%2B", so it is left
     * alone.
     */
    private String replaceBlank(String str){
      String result = str;
      if(str.contains("+")){
        result = str.replace("+", "%20");
      }
      return result;
    }


    public static final int START_CHUNKED_UPLOAD_STATUS_SUCCESS = 0;
    /**
     * Sends a start_chunked_upload GET and returns the server's upload_id, or null with the reason
     * in the result fields.
     */
    private String startChunkedUpload(){
      try{
        String cgiFile = HttpRequestConfig.getCgiFile(mSession.getServer().getQsyncVersion());
        // Example: "/Qsync" encodes to "%2FQsync".
        String mTempDstRootFolderPath = URLEncoder.encode(this.mTempDstRootFolderPath, "UTF-8");
        mTempDstRootFolderPath = replaceBlank(mTempDstRootFolderPath);
        String sessionId = mSession.getSid();
        // With the default "/Qsync/Phonebook/" destination this is false, so the normal sid is
        // used.
        if(mDstFolderPath.startsWith("/home/.Qsync")){
          sessionId = mSession.getQsyncSid();
        }
        String dstPath = mSession.getSSL() + mSession.getServerHost() + mSession.getPort() + cgiFile + "func=start_chunked_upload&sid=" + sessionId +
            "&upload_root_dir=" + mTempDstRootFolderPath;

        String response = HttpRequestHelper.get(dstPath,mSession);
        if(response!=null&&response.length()>0){
          JSONObject js = new JSONObject(response);
          int status = js.getInt("status");
          if(status==START_CHUNKED_UPLOAD_STATUS_SUCCESS){
            return js.getString("upload_id");
          }else{
            // The server's own status becomes RESULT_CODE.
            RESULT_CODE = status;
            RESULT_MESSAGE = "Get upload id fail: "+response;
          }
        }else{
          RESULT_CODE = RESULT_CHUNKED_UPLOAD_RESPONSE_LENGTH;
          RESULT_MESSAGE = "Response is null";
        }
      }catch(Exception e){
        e.printStackTrace();
        RESULT_CODE = RESULT_CHUNKED_UPLOAD_EXCEPTION;
        RESULT_MESSAGE = e.toString();
      }
      return null;
    }
    /**
     * Posts the whole file in one request to the upload id's chunked_upload endpoint, records the
     * backup time on success, and always deletes the local file.
     */
    private boolean chunkedUpload(String upload_id,File file)
    {
      boolean result = true;
      HttpClient httpClient = null;
      try {
        String cgiFile = HttpRequestConfig.getCgiFile(mSession.getServer().getQsyncVersion());
        if(!file.exists()){
          return false;
        }
        mTotalFileLengthInBytes = file.length();

        String mDstFolderPath = URLEncoder.encode(this.mDstFolderPath, "UTF-8");
        mDstFolderPath = replaceBlank(mDstFolderPath);
        String mTempDstRootFolderPath = URLEncoder.encode(this.mTempDstRootFolderPath, "UTF-8");
        mTempDstRootFolderPath = replaceBlank(mTempDstRootFolderPath);

        String sessionId = mSession.getSid();
        if(this.mDstFolderPath.startsWith("/home/.Qsync")){
          sessionId = mSession.getQsyncSid();
        }
        // mtime is sent in seconds (lastModified is in milliseconds); settime=1 passes it along
        // with the offset, destination, overwrite flag and total size.
        String uri =  mSession.getSSL() + mSession.getServerHost() + mSession.getPort() + cgiFile + "func=" + "chunked_upload" +
            "&sid=" + sessionId + "&upload_id="+upload_id+"&settime="+"1"+"&mtime="+(file.lastModified()/1000)+
            "&offset=" + mTransferedFileLengthInBytes+"&dest_path="+mDstFolderPath+"&overwrite="+(mOverwritePolicy==QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE?1:0)+"&filesize=" + mTotalFileLengthInBytes+
            "&upload_root_dir=" + mTempDstRootFolderPath;

        httpClient = new DefaultHttpClient();
        HttpContext localContext = new BasicHttpContext();
        ChunkedUpload httpPost = null;
        final String boundary = "*****";
        final String contentType = "multipart/form-data;boundary=" + boundary;
        // The file is wrapped in a ChunkedUpload entity under a multipart content type;
        // setChunked(false) turns off chunked transfer encoding for the request.
        httpPost = new ChunkedUpload(file, contentType);
        httpPost.setChunked(false);
        httpPost.setContentEncoding("UTF-8");
        httpPost.getContentLength();
        HttpPost request = new HttpPost(uri);
        request.setEntity(httpPost);
        HttpResponse response = httpClient.execute(request, localContext);
        // Only 200 with status 1 (the NAS holds the file) counts here, unlike the download, which also accepts 201.
        if(response.getStatusLine().getStatusCode()!=HttpStatus.SC_OK || new JSONObject(EntityUtils.toString(response.getEntity())).getInt("status")!=1){
          result = false;
          RESULT_CODE = RESULT_UPLOAD_FAIL;
          RESULT_MESSAGE = "Upload fail: "+response.getStatusLine().toString();
        }
        // The stored time is what checkAutoBackupContacts compares against to schedule the next
        // automatic backup.
        if(result){
          try{
            SharedPreferences.Editor edit = context.getSharedPreferences(CONTACTS_BACKUP, Context.MODE_PRIVATE).edit();
            edit.putLong(LAST_BACKUP_TIME, System.currentTimeMillis());
            edit.commit();
            RESULT_CODE = RESULT_UPLOAD_SUCCESS;
            RESULT_MESSAGE = "Done";
          }catch(Exception e){
            e.printStackTrace();
            RESULT_CODE = RESULT_UPLOAD_EXCEPTION;
            RESULT_MESSAGE = e.toString();
          }
        }
      }catch(Exception e){
        result = false;
        e.printStackTrace();
        RESULT_CODE = RESULT_UPLOAD_EXCEPTION;
        RESULT_MESSAGE = e.toString();
      }finally{
        if(httpClient!=null){
          // Shutting down the connection manager releases the client's connections whether the
          // upload succeeded or threw.
          httpClient.getConnectionManager().shutdown();
        }
      }
      // The local .vcf is deleted whatever the outcome, so only the uploaded copy remains.
      file.delete();
      return result;
    }
    /**
     * Reports the same keys as the download task except "filePath".
     */
    @Override
    protected void onPostExecute(Boolean result) {
      if(callBack!=null){
        Bundle b = new Bundle();
        b.putBoolean("result", result);
        b.putInt("code", RESULT_CODE);
        b.putString("message", RESULT_MESSAGE);
        Message msg = new Message();
        msg.setData(b);
        new Handler(callBack).sendMessage(msg);
      }
      if(showProgress){
        mProgressDialog.dismiss();
      }
      super.onPostExecute(result);
    }

  }


}
