/*
 * Downloads one remote item over a server session and reports the outcome to observers. call()
 * checks its inputs, local space and network rules, then acquires a session. A folder item is
 * listed and its children are queued on the download service; a file item is streamed into a
 * temporary file and moved into place once complete. When the firmware check against "4.0.0"
 * passes, files use an offset-based resumable request, falling back to a full download only when
 * no partial data exists. The transfer loops update the byte and speed fields that getProgress and
 * the listener expose, and they poll the flag that cancel() sets from another thread.
 */
package com.zendavel.qsync.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StatFs;
import android.os.SystemClock;

import com.zendavel.qsync.R;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.common.SystemConfig;
import com.zendavel.qsync.common.util.HttpRequestHelper;
import com.zendavel.qsync.controller.ListController;
import com.zendavel.qsync.controller.ListController.OnFileListInFolderErrorListener;
import com.zendavel.qsync.filestation.HttpRequestConfig;
import com.zendavel.qsync.service.QfileTaskResult.ReturnCode;
import com.zendavel.qsync.transferstatus.SyncUtils;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.definevalue.QCL_FileTransferPolicy;
import com.lanmetro.common.library.util.QCL_FileSizeConvert;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Observable;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;

/**
 * Each call() builds a fresh result and always hands it to observers from its finally block,
 * including early returns, so observers see every outcome exactly once per run.
 */
public class QfileDownloadTask extends Observable implements Callable<QfileTaskResult>
{
    private QCL_Server mServer = null;
    private QCL_FileItem mFileItem = null;
    private QCL_Session mSession = null;
    /**
     * Bytes already in the temporary file; the resume path seeds it from the existing temp file
     * length, so it can be nonzero before any new byte arrives.
     */
    private long mTransferedFileLengthInBytes = 0;
    /**
     * Expected size parsed from the item's size string; a transfer counts as complete only when
     * the transferred count equals this value exactly.
     */
    private long mTotalFileLengthInBytes = 0;
    private float mAverageTransferSpeedInBytesPerSecond = 0.0f;
    /**
     * The wifi-only block in call() applies only when this equals 1.
     */
    private int mNetworkPolicy = 0;
    private int mOverwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;
    private Context mContext = null;
    private QBW_CommandResultController mCommandResultController = null;
    private HttpURLConnection mHttpUrlConnection = null;
    /**
     * Passed to the first acquireSession in call() and cleared right after, so only the run
     * following retry() requests it.
     */
    private boolean mGetCloudLinkInfo = false;
    private boolean mForce3GTransfer = false;
    private boolean isSSLCertificatePass = false;
    /**
     * Polled by both transfer loops and by call() to tell a cancel from a failure; reset at the
     * start of each call().
     */
    private boolean mCancel = false;
    private OnDownloadTaskListener mOnDownloadTaskListener = null;
    /**
     * Set true before the folder listing and flipped to false by the listing's error listener,
     * which is how the anonymous callback reports failure back to addFilesInFolderToDownloadList.
     */
    private boolean mAddFilesInFolderRtnVal = false;

    @Override
    public QfileTaskResult call()
    {
        // Clears a cancel left over from a previous run so a retried task can transfer again.
        mCancel = false;
        QfileTaskResult result = null;
        DebugLog.log("++++++++");
        // A new controller per run keeps an error code from an earlier run from being read as this
        // run's failure; cancel() cancels whichever controller is current.
        mCommandResultController = new QBW_CommandResultController();
        this.setAverageSpeed(0.0f);

        mHttpUrlConnection = null;

        try
        {
            result = new QfileTaskResult();

            result.mFileItem = this.mFileItem;
            this.mFileItem.setTransferStatus(4);

            if(mServer == null)
            {
                result.setError(ReturnCode.INVALIDPARAM);
                return result;
            }

            if(this.mFileItem == null)
            {
                DebugLog.log("mFileItem == null");
                result.setError(ReturnCode.INVALIDPARAM);
                return result;
            }

            if(mContext == null)
            {
                DebugLog.log("mContext == null");
                result.setError(ReturnCode.INVALIDPARAM);
                return result;
            }
            
            // Space is checked before any server contact, so a full disk is reported as
            // INSUFFICIENTSPACE without a network round trip.
            if(!checkLocalSpace())
            {
                DebugLog.log("checkLocalSpace() failed");
                result.setError(ReturnCode.INSUFFICIENTSPACE);
                return result;
            }

            DebugLog.log("mServer.getUniqueID(): " + mServer.getUniqueID());
            QBW_ServerController svrCtrl = new QBW_ServerController(mContext);
            // Reloads the stored server by unique ID so current settings are used; when none is
            // stored, the task's own copy is used instead.
            QCL_Server newServer = svrCtrl.getServer(this.mServer.getUniqueID());
            if(newServer == null)
            {
                DebugLog.log("server is null!!!");
                newServer = this.mServer;
            }

            // When the stored server does not remember its password, the password held by the
            // task's copy is carried over so login can still succeed.
            if(!newServer.getDoRememberPassword().equals("1"))
                newServer.setPassword(this.mServer.getPassword());

            mServer = new QCL_Server(newServer);
            
            if(isSSLCertificatePass)
                mServer.setSslCertificatePass(true);

            // A non-numeric size throws NumberFormatException here, which the outer catch reports
            // as EXCEPTIONTHROWN.
            mTotalFileLengthInBytes = Long.parseLong(mFileItem.getSize());

            // Only the final destination path is checked, not the temporary file, so a partial
            // download does not count as existing.
            if( this.mOverwritePolicy == QCL_FileTransferPolicy.OVERWRITE_RULE_SKIP_EXISTING )
            {
                File file = new File(mFileItem.getDownloadDestPath() + mFileItem.getName());

                if( file.exists() )
                {
                    mFileItem.setTransferStatus(6);
                    result.setError(ReturnCode.SKIPPED);
                    return result;
                }
            }

            if( !QCL_NetworkCheck.networkIsAvailable(mContext) )
            {
                mFileItem.setTransferStatus(3);
                result.setError(ReturnCode.FAILED);
                return result;
            }

            // All five conditions must hold to block the transfer: no forced mobile transfer, the
            // "wifi_only" preference set to 1, network policy 1, a network present, and a
            // connection type other than 2.
            if( !mForce3GTransfer
                && mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getInt("wifi_only", 0) == 1
                && mNetworkPolicy == 1
                && QCL_NetworkCheck.isAvailable()
                && QCL_NetworkCheck.getConnectiveType() != 2 )
            {
                mFileItem.setTransferStatus(7);
                result.setError(ReturnCode.FAILED_WIFI_ONLY);
                return result;
            }

            mSession = QBW_SessionManager.getSingletonObject().acquireSession(mServer, mGetCloudLinkInfo, mCommandResultController);
            // Cleared after use so later retries do not request cloud link info again unless
            // retry() sets it.
            mGetCloudLinkInfo = false;
            
            // A missing session, an empty session ID or any nonzero controller error counts as a
            // login failure; error codes 3, 41 and 49 map to distinct statuses and results, and
            // anything else becomes FAILED.
            if(mSession == null || mSession.getSid().length() <= 0 || mCommandResultController.getErrorCode() != 0)
            {
                // When the failure came from cancel(), the result is returned without setting an
                // error or changing the transfer status.
                if(!mCancel)
                {
                    if(mCommandResultController.getErrorCode() == 3)
                    {
                        mFileItem.setTransferStatus(9);
                        result.setError(ReturnCode.AUTHFAILED);
                    }
                    else if(mCommandResultController.getErrorCode() == 41)
                    {
                        mFileItem.setTransferStatus(12);
                        result.setError(ReturnCode.FAILED_SSLCERTIFICATE);
                    }
                    else if(mCommandResultController.getErrorCode() == 49)
                    {
                        mFileItem.setTransferStatus(14);
                        result.setError(ReturnCode.FAILED_TWOSTEP_VERIFY);
                    }
                    else
                    {
                        mFileItem.setTransferStatus(3);
                        result.setError(ReturnCode.FAILED);
                    }
                }

                return result;
            }

            boolean isDownloadSuccess = false;
            if(CommonResource.isFolderType(mFileItem.getType()))
            {
                // For a folder, success means its children were queued on the download service,
                // not that any file was downloaded.
                isDownloadSuccess = addFilesInFolderToDownloadList(this.mSession, this.mFileItem);
            }
            else
            {
                if(QCL_FirmwareParserUtil.validNASFWversion("4.0.0", mSession.getFirmwareVersion()))
                {
                    isDownloadSuccess = resumeDownloadFileFromServer(this.mSession, this.mFileItem);

                    // Fall back to a non-resume download when the resume attempt left no data behind.
                    if(!isDownloadSuccess && !mCancel && QCL_NetworkCheck.networkIsAvailable(mContext))
                    {
                        long length = 0;
                        File file = new File(SyncUtils.getDownloadTempPath(getTargetPath(mFileItem), mFileItem.getName()));
                        if(file.exists())
                        {
                            length = file.length();
                        }
                        if(length <= 0)
                        {
                            // The controller is reset and a new session acquired because the
                            // failed resume may have left an error code or an unusable session.
                            mCommandResultController.reset();
                            mSession = QBW_SessionManager.getSingletonObject().acquireSession(mServer, mCommandResultController);

                            isDownloadSuccess = downloadFileFromServer(this.mSession, this.mFileItem);
                        }
                    }
                }
                else
                {
                    isDownloadSuccess = downloadFileFromServer(this.mSession, this.mFileItem);
                }
            }

            DebugLog.log("done downloading file: " + this.mFileItem.getName());

            if(isDownloadSuccess)
            {
                mFileItem.setTransferStatus(2);
                result.setError(ReturnCode.SUCCESS);
            }
            else if(!mForce3GTransfer
                    && QCL_NetworkCheck.isAvailable()
                    && QCL_NetworkCheck.getConnectiveType() != 2
                    && mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getInt("wifi_only", 0) == 1
                    && mNetworkPolicy == 1)
            {
                mFileItem.setTransferStatus(7);
                result.setError(ReturnCode.FAILED_WIFI_ONLY);
            }
            else if(!mCancel)
            {
                mFileItem.setTransferStatus(3);
                result.setError(ReturnCode.FAILED);
            }
            else
            {
                // A cancelled download gets CANCELED without a transfer status change.
                result.setError(ReturnCode.CANCELED);
            }
        }
        catch(Exception e)
        {
            DebugLog.log(e);
            result.setError(ReturnCode.EXCEPTIONTHROWN);
            result.setException(e);
        }
        finally
        {
            mHttpUrlConnection = null;
            // Observable only notifies when the changed flag is set, so setChanged() must precede
            // notifyObservers for observers to receive the result.
            setChanged();
            notifyObservers(result);
        }

        return result;
    }

    public QCL_Server getServer()
    {
        // Returns a copy so callers cannot alter the server this task uses.
        return new QCL_Server(mServer);
    }

    public void setServer(QCL_Server mServer)
    {
        // Stores a copy; call() later replaces it with a copy of the stored server.
        this.mServer = new QCL_Server(mServer);
    }

    public QCL_Session getUser()
    {
        // Returns the live session object, unlike getServer, which returns a copy.
        return mSession;
    }

    public void setUser(QCL_Session user)
    {
        if(user != null)
            this.mSession = new QCL_Session(user);
        else
            this.mSession = null;
    }

    public String getServerHost()
    {
        if(this.mServer != null)
            return this.mServer.getHost();
        else
            return null;
    }

    public String getServerName()
    {
        if(this.mServer != null)
            return this.mServer.getName();
        else
            return null;
    }

    /**
     * Integer percentage of bytes done; with a total of 0 it stays 0 to avoid dividing by zero.
     * Example: 512 of 2048 bytes gives 0.25 * 100, so 25.
     */
    public int getProgress()
    {
        int progress = 0;
        if(mTotalFileLengthInBytes > 0)
            progress = (int)((float)mTransferedFileLengthInBytes / (float)mTotalFileLengthInBytes * 100.0f);

        return progress;
    }

    public QCL_FileItem getFileItem()
    {
        return mFileItem;
    }

    /**
     * Parses the size at once, so a non-numeric size throws here in the caller's thread rather
     * than inside call().
     */
    public void setFileItem(QCL_FileItem item)
    {
        this.mFileItem = item;
        this.mTotalFileLengthInBytes = Long.parseLong(this.mFileItem.getSize());
    }

    public long getTransferedFileLengthInBytes()
    {
        return mTransferedFileLengthInBytes;
    }

    public void setTransferedFileLengthInBytes(long progressInBytes)
    {
        this.mTransferedFileLengthInBytes = progressInBytes;
    }

    public long getTotalFileLengthBytes()
    {
        return mTotalFileLengthInBytes;
    }

    public void setTotalFileLengthBytes(long totalFileLengthInBytes)
    {
        this.mTotalFileLengthInBytes = totalFileLengthInBytes;
    }

    public float getAverageSpeed()
    {
        return mAverageTransferSpeedInBytesPerSecond;
    }

    /**
     * The listener is called on the thread that sets the speed, which during a transfer is the
     * thread running call().
     */
    public void setAverageSpeed(float averageSpeedInBytesPerSecond)
    {
        this.mAverageTransferSpeedInBytesPerSecond = averageSpeedInBytesPerSecond;
        if(mOnDownloadTaskListener != null)
            mOnDownloadTaskListener.onDownloadTask(averageSpeedInBytesPerSecond);
    }

    public int getNetworkPolicy()
    {
        return mNetworkPolicy;
    }

    public void setNetworkPolicy(int networkPolicy)
    {
        mNetworkPolicy = networkPolicy;
    }

    public int getOverwritePolicy()
    {
        return mOverwritePolicy;
    }

    public void setOverwritePolicy(int overwritePolicy)
    {
        this.mOverwritePolicy = overwritePolicy;
    }

    public boolean isForce3GTransfer()
    {
        return mForce3GTransfer;
    }

    public void setForce3GTransfer(boolean force3GTransfer)
    {
        this.mForce3GTransfer = force3GTransfer;
    }

    /**
     * Prepares the task for another run: the next session request asks for cloud link info, and
     * status, byte count and speed return to zero.
     */
    public void retry()
    {
        this.mGetCloudLinkInfo = true;
        this.mFileItem.setTransferStatus(0);
        this.setTransferedFileLengthInBytes(0);
        this.setAverageSpeed(0.0f);
    }

    public Context getContext()
    {
        return mContext;
    }

    public void setContext(Context mContext)
    {
        this.mContext = mContext;
    }

    /**
     * Sets the flag first so the loops stop at their next chunk, cancels any pending session
     * request, then disconnects the connection on a new thread so the caller does not wait on it.
     * A read blocked in the transfer loop then fails with an IOException, which the download
     * methods treat as a failed transfer.
     */
    public void cancel()
    {
        mCancel = true;

        if(mCommandResultController != null)
        {
            mCommandResultController.cancel();
        }

        new Thread()
        {
            @Override
           public void run()
           {
                try
                {
                    if(mHttpUrlConnection != null)
                    {
                        mHttpUrlConnection.disconnect();
                        mHttpUrlConnection = null;
                    }
                }
                catch(Exception e)
                {
                    DebugLog.log("Exception: " + e.toString());
                }
            };
        }.start();
    }

    public boolean isCancelled()
    {
        return mCancel;
    }

    /**
     * Decides whether the remaining bytes of the file fit. The limit comes from the limit_value
     * string array at the index stored under "folder_size"; 0 means no limit. Free space is capped
     * to the limit when the limit is smaller. Returns false when the download folder is missing or
     * any step throws.
     */
    private boolean checkLocalSpace()
    {
        File path;
        long limit;
        try
        {
            File tempFile = new File(SystemConfig.getDownloadPath(mContext) + mServer.getName()+ "/" + mFileItem.getName());
            path = new File(SystemConfig.getDownloadPath(mContext));

            String limitStingArray[] = mContext.getResources().getStringArray(R.array.limit_value);
            SharedPreferences sharedata = mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
            int position =  sharedata.getInt("folder_size", 0);
            // An index outside the array or a non-numeric entry throws and makes the check fail.
            limit = Long.parseLong(limitStingArray[position]);
        }
        catch(Exception e)
        {
            DebugLog.log(e);
            return false;
        }

        if(path.exists())
        {
            DebugLog.log("path.getPath(): " + path.getPath());
            StatFs stat = new StatFs(path.getPath());

            long blockSize = stat.getBlockSize();
            DebugLog.log("blockSize: " + blockSize);
            
            long availableBlocks = stat.getAvailableBlocks();
            DebugLog.log("availableBlocks: " + availableBlocks); 
            
            // Free bytes on the volume holding the download folder, from its block size times the
            // available block count.
            long localFolderAvailable = blockSize * availableBlocks;
            long available = localFolderAvailable;
            DebugLog.log("localFolderAvailable: " + localFolderAvailable); 
            
            if((limit != 0)&&(limit < localFolderAvailable))
            {
                available  = limit;
            }
            DebugLog.log("available: " + available); 

            DebugLog.log("mFileItem.getSize(): " + mFileItem.getSize());
            try
            {
                // Total size of what the download folder already holds, counted against the limit.
                long pathSize = QCL_FileSizeConvert.getFileSize(path);
                                    
                long fileSize = Long.parseLong(mFileItem.getSize());
                long availableSize = 0;

                DebugLog.log("pathSize: " + pathSize);
            
                long downloadedSize = 0;
                File tempDestFile = new File(SyncUtils.getDownloadTempPath(this.mFileItem.getDownloadDestPath(), this.mFileItem.getName()));

                if(tempDestFile.exists())
                {
                    DebugLog.log("tempDestFile.exists() is true, tempDestFile.length(): " + tempDestFile.length());
                    downloadedSize = tempDestFile.length();
                }
                else
                {
                    DebugLog.log("tempDestFile.exists() is false");
                }

                // Only the bytes still to fetch are needed. Example: size 600 with 200 already in
                // the temp file leaves 400.
                availableSize = fileSize - downloadedSize;
                
                // No limit: 400 needed fits if free space exceeds 400.
                if(limit == 0)     
                {
                    if(availableSize < available)
                    {
                        return true;
                    }
                }
                else if( limit <= available)
                {
                    if(availableSize + pathSize < limit)
                    {
                        return true;
                    }
                }
                else
                {
                    if(availableSize + pathSize < limit)
                    {
                        if(availableSize < available)
                        {
                            return true;
                        }
                    }
                }
            }
            catch(Exception e)
            {
                DebugLog.log(e);
            }
        }

        return false;
    }

    /**
     * Joins the download destination with the item's target path, dropping one leading slash and
     * ensuring a trailing one. Example: destination "/sdcard/Dl/" and target "/a/b" give
     * "/sdcard/Dl/a/b/". Returns "" when the item is null, its target path is empty, or an
     * exception is thrown.
     */
    private String getTargetPath(QCL_FileItem fileItem)
    {
        String strTargetPath = "";
        try
        {
            if(fileItem != null && !fileItem.getTargetPath().equals(""))
            {
                if(fileItem.getTargetPath().startsWith("/"))
                    strTargetPath = fileItem.getDownloadDestPath() + fileItem.getTargetPath().substring(1);
                else
                    strTargetPath = fileItem.getDownloadDestPath() + fileItem.getTargetPath();
                if(!fileItem.getTargetPath().endsWith("/"))
                    strTargetPath = strTargetPath + "/";
            }
        }
        catch(Exception e)
        {
            DebugLog.log(e);
            strTargetPath = "";
        }
        return strTargetPath;
    }

    /**
     * Resumes a file from the length of its temporary file by sending that length as the offset.
     * On a complete transfer it moves the temp file into place and sets its modification time. An
     * incomplete transfer keeps the temp file so a later run can continue from where this one
     * stopped.
     */
    private synchronized boolean resumeDownloadFileFromServer(QCL_Session session, QCL_FileItem fileItem)
    {
        if(mFileItem == null)
            return false;

        boolean downloadSuccess = false;
        String strTargetPath = getTargetPath(fileItem);
        File tempDestFile = new File(SyncUtils.getDownloadTempPath(strTargetPath, fileItem.getName()));
        File path = new File(strTargetPath);
        File destFile = new File(strTargetPath + fileItem.getName());
        InputStream inputStream = null;
        RandomAccessFile rfDownload = null;

        long startTime = SystemClock.uptimeMillis();

        try
        {
            DebugLog.log("tempDestFile.getAbsolutePath(): " + tempDestFile.getAbsolutePath());
            // Canonical containment checks keep a name or target path with ".." segments from
            // placing the file outside its folder, and keep that folder inside the download
            // destination.
            if(!isInsideFolder(strTargetPath, destFile)
                || (!strTargetPath.equals("") && !isInsideFolder(fileItem.getDownloadDestPath(), path)))
            {
                DebugLog.log("destination outside of download folder: " + destFile.getPath());
                return false;
            }
            String cgiFile = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
            boolean isTempFileReady= false;
            if(tempDestFile.exists())
            {
                DebugLog.log("tempDestFile.exists() is true, tempDestFile.length(): " + tempDestFile.length());
                // The existing temp file length becomes both the offset sent to the server and the
                // starting point for progress.
                mTransferedFileLengthInBytes = tempDestFile.length();
                isTempFileReady = true;
            }
            else
            {
                DebugLog.log("tempDestFile.exists() is false");
                mTransferedFileLengthInBytes = 0;
                path.mkdirs();
                isTempFileReady = tempDestFile.createNewFile();
            }
            DebugLog.log("isTempFileReady: " + isTempFileReady);
            DebugLog.log("mTransferedFileLengthInBytes: " + mTransferedFileLengthInBytes);

            if(isTempFileReady)
            {
                // URLEncoder turns spaces into "+"; replaceBlank rewrites them as "%20". A literal
                // plus is already encoded as %2B, so only spaces change.
                String encodedFileName = replaceBlank(URLEncoder.encode(fileItem.getName(), "UTF-8"));
                String encodedRemotePath = replaceBlank(URLEncoder.encode(fileItem.getPath(), "UTF-8"));
                String urlRequest = session.getSSL() + session.getServerHost() + session.getPort() + cgiFile + encodedFileName;

                String postData = "func=download"
                                     + "&sid=" + session.getSid()
                                     + "&isfolder=0"
                                     + "&source_path=" + encodedRemotePath
                                     + "&source_file=" + encodedFileName
                                     + "&source_total=1"
                                     + "&offset=" + mTransferedFileLengthInBytes;

                HashMap<String, String> requestHeader = new HashMap<String, String>();
                requestHeader.put("Charset", "UTF-8");
                requestHeader.put("Content-Type", "application/x-www-form-urlencoded");
                requestHeader.put("Connection", "close");

                DebugLog.log("destUrl: " + urlRequest);
                DebugLog.log("++++++++++ Start of Transfer ++++++++++");

                mHttpUrlConnection = HttpRequestHelper.postAndGetConnection(urlRequest, session, postData, requestHeader);
                if( mHttpUrlConnection == null )
                {
                    return false;
                }

                inputStream = mHttpUrlConnection.getInputStream();
                if( inputStream == null )
                {
                    return false;
                }

                // Seeking to the offset makes the bytes the server sends from that offset land
                // right after the partial data already on disk.
                rfDownload = new RandomAccessFile(tempDestFile, "rw");
                rfDownload.seek(mTransferedFileLengthInBytes);
                byte[] readBuffer = new byte[8192];
                int len = 0;

                // Stops at the expected total, at end of stream, or after a cancel; the cancel
                // check comes after the write, so the last chunk read is kept for the next resume.
                while( mTransferedFileLengthInBytes < mTotalFileLengthInBytes )
                {
                    len = inputStream.read(readBuffer);
                    if( len <= 0 )
                        break;

                    mTransferedFileLengthInBytes = mTransferedFileLengthInBytes + len;
                    // Speed is bytes counted from the start of this call divided by elapsed
                    // seconds, and those bytes include the partial data already present. Example:
                    // 1,048,576 bytes after 2 s gives 524,288 bytes/s.
                    float diff = (float)(SystemClock.uptimeMillis() - startTime) / 1000.0f;
                                      
                    setAverageSpeed(mTransferedFileLengthInBytes / diff);
                    
                    rfDownload.write(readBuffer, 0, len);

                    if(mCancel)
                    {
                        break;
                    }
                        
                }

                rfDownload.close();
                // Dropped so cancel() does not try to disconnect a connection this method has
                // finished with.
                mHttpUrlConnection = null;

                DebugLog.log("-----------End of Transfer------------");

                // Only the overwrite policy removes an existing destination. Under other policies,
                // FileUtils.moveFile throws when the destination exists, and that is reported as a
                // failed download.
                if( mOverwritePolicy == QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE
                    && mTransferedFileLengthInBytes == mTotalFileLengthInBytes )
                    destFile.delete();
                
                if(mTransferedFileLengthInBytes == mTotalFileLengthInBytes)
                {
                    FileUtils.moveFile(tempDestFile, destFile);
                    downloadSuccess = true;

                    // Apply the remote modification time to the downloaded file
                    String strDate = fileItem.getTime();
                    DebugLog.log("strDate: " + strDate);
                    
                    // With no remote time, the current time is used; otherwise dashes in the day
                    // part become slashes so the legacy Date(String) parser accepts the text.
                    if(strDate == null || strDate.equals(""))
                    {
                        strDate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(System.currentTimeMillis()));
                    }
                    else
                    {
                        String strDateArray[] = strDate.split(" ");
                        String strDay = strDateArray[0];
                        String strTime = "";
                        if(strDateArray.length > 1)
                            strTime = strDateArray[1];
                        
                        strDate = strDay.replaceAll("-", "/") + " " + strTime;
                    }
                    DebugLog.log("strDate: " + strDate);
                    
                    try
                    {
                        destFile.setLastModified(new Date(strDate).getTime());
                    }
                    catch(IllegalArgumentException e)
                    {
                        DebugLog.log(e);
                        strDate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(System.currentTimeMillis()));
                        destFile.setLastModified(new Date(strDate).getTime());
                    }
                }
                else
                {
                    // Logs the buffer because on a short transfer it may hold a server error reply
                    // rather than file data.
                    DebugLog.log("response: " + new String(readBuffer));
                    downloadSuccess = false;
                }
            }
        }
        catch(SocketTimeoutException e)
        {
            DebugLog.log(e);
            downloadSuccess = false;
        }
        catch(FileNotFoundException e)
        {
            DebugLog.log(e);
            downloadSuccess = false;
        }
        catch(MalformedURLException e)
        {
            DebugLog.log(e);
            downloadSuccess = false;
        }
        catch(IOException e)
        {
            DebugLog.log(e);
            downloadSuccess = false;
        }
        finally
        {
            try
            {
                if(rfDownload != null)
                    rfDownload.close();
                if(inputStream != null)
                    inputStream.close();
            }
            catch(IOException e)
            {
                DebugLog.log(e);
            }
        }
        
        return downloadSuccess;
    }

    /**
     * Downloads the whole file from offset zero into the destination path without the item's
     * target path. Any old temp file is deleted first, and the temp file is deleted again on an
     * incomplete transfer, so no partial data survives this method.
     */
    private synchronized boolean downloadFileFromServer(QCL_Session session, QCL_FileItem fileItem)
    {
        if(mFileItem == null)
            return false;

        boolean downloadSuccess = false;
        File tempDestFile = new File(SyncUtils.getDownloadTempPath(this.mFileItem.getDownloadDestPath(), fileItem.getName()));
        File path = new File(this.mFileItem.getDownloadDestPath());
        File destFile = new File(this.mFileItem.getDownloadDestPath() + fileItem.getName());
        InputStream responseStream = null;
        FileOutputStream fosDownload = null;

        long startTime = SystemClock.uptimeMillis();

        // Progress and speed start from zero because this method never reuses partial data.
        mTransferedFileLengthInBytes = 0;
        this.setAverageSpeed(0.0f);
        
        DebugLog.log("tempDestFile.getAbsolutePath(): " + tempDestFile.getAbsolutePath());

        try
        {
            if(!isInsideFolder(this.mFileItem.getDownloadDestPath(), destFile))
            {
                DebugLog.log("destination outside of download folder: " + destFile.getPath());
                return false;
            }

            String cgiFile = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());

            // Deleting an old temp file lets createNewFile succeed; when none exists, the folder
            // is created in case it is missing.
            if( tempDestFile.exists() )
                tempDestFile.delete();
            else
                path.mkdirs();

            if(tempDestFile.createNewFile())
            {
                String encodedRemotePath = replaceBlank(URLEncoder.encode(fileItem.getPath(), "UTF-8"));
                String encodedFileName = replaceBlank(URLEncoder.encode(fileItem.getName(), "UTF-8"));
                String urlRequest = session.getSSL() + session.getServerHost() + session.getPort() + cgiFile + encodedFileName;

                String postData = "func=download"
                                     + "&sid=" + session.getSid()
                                     + "&isfolder=0"
                                     + "&source_path=" + encodedRemotePath
                                     + "&source_file=" + encodedFileName
                                     + "&source_total=1";

                HashMap<String, String> requestHeader = new HashMap<String, String>();
                requestHeader.put("Charset", "UTF-8");
                requestHeader.put("Content-Type", "application/x-www-form-urlencoded");
                requestHeader.put("Connection", "close");
               
               DebugLog.log("destUrl: " + urlRequest);
               DebugLog.log("++++++++++ Start of Transfer ++++++++++");
               
               mHttpUrlConnection = HttpRequestHelper.postAndGetConnection(urlRequest, session, postData, requestHeader);
	           // The empty temp file is removed on a connection failure so it does not pass as
	           // resumable data later.
	           if (mHttpUrlConnection == null) {
	               tempDestFile.delete();
	            return false;
               }
	
	           InputStream inputStream = mHttpUrlConnection.getInputStream();
	           if (inputStream == null) {
	               tempDestFile.delete();
	            return false;
               }

               responseStream = inputStream;
               fosDownload = new FileOutputStream(tempDestFile);
               byte[] readBuffer = new byte[8192];
               int len = 0;

               // Unlike the resume loop, this reads until end of stream or cancel with no bound at
               // the expected total; completeness is judged afterwards by comparing counts.
               while((len = inputStream.read(readBuffer))>0)
               {
                   mTransferedFileLengthInBytes = mTransferedFileLengthInBytes + len;
                   float diff = (float)(SystemClock.uptimeMillis() - startTime) / 1000.0f;
                                     
                   setAverageSpeed(mTransferedFileLengthInBytes / diff);
                   
                   fosDownload.write(readBuffer, 0, len);

                   if(mCancel)
                       break;
               }

               fosDownload.flush();
               fosDownload.close();

               DebugLog.log("-----------End of Transfer------------");

               // Same rule as the resume path: under the other policies, an existing destination
               // makes moveFile throw.
               if( mOverwritePolicy == QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE
                   && mTransferedFileLengthInBytes == mTotalFileLengthInBytes )
                  destFile.delete();

               if(mTransferedFileLengthInBytes == mTotalFileLengthInBytes)
               {
                   DebugLog.log("++++++++ moveFile()");
                   FileUtils.moveFile(tempDestFile, destFile);
                   DebugLog.log("-------- moveFile()");

                   // Apply the remote modification time to the downloaded file
                   String strDate = fileItem.getTime();
                   if(strDate == null || strDate.equals(""))
                   {
                       strDate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(System.currentTimeMillis()));
                   }
                   else
                   {
                       String strDateArray[] = strDate.split(" ");
                       String strDay = strDateArray[0];
                       String strTime = "";
                       if(strDateArray.length > 1)
                           strTime = strDateArray[1];
                       
                       strDate = strDay.replaceAll("-", "/") + " " + strTime;
                   }
                   // An unparsable remote time is only logged here, leaving the moved file with
                   // whatever modification time it already had.
                   try
                   {
                       destFile.setLastModified(new Date(strDate).getTime());
                   }
                   catch(IllegalArgumentException e)
                   {
                       DebugLog.log(e);
                   }

                   downloadSuccess = true;
               }
               else
               {
                   DebugLog.log("response: " + new String(readBuffer));
                   downloadSuccess = false;
                   // Deleted so a later resume attempt does not start from a truncated copy.
                   tempDestFile.delete();
               }
            }
        }
        catch(SocketTimeoutException e)
        {
            DebugLog.log(e);
            downloadSuccess = false;
        }
        catch(FileNotFoundException e)
        {
            DebugLog.log(e);
            downloadSuccess = false;
        }
        catch(MalformedURLException e)
        {
            DebugLog.log(e);
            downloadSuccess = false;
        }
        catch(IOException e)
        {
            DebugLog.log(e);
            downloadSuccess = false;
        }
        finally
        {
            try
            {
                if(fosDownload != null)
                    fosDownload.close();
                if(responseStream != null)
                    responseStream.close();
            }
            catch(IOException e)
            {
                DebugLog.log(e);
            }
        }

        return downloadSuccess;
    }

    /**
     * Lists the remote folder and queues each child on the download service instead of downloading
     * it here. It returns true once the children are queued, or when no download service exists,
     * and false when listing fails, the task is cancelled, or the local folder would fall outside
     * the destination.
     */
    private synchronized boolean addFilesInFolderToDownloadList(QCL_Session session, QCL_FileItem fileItem)
    {
        DebugLog.log("addFilesInFolderToDownloadList");
        
        // The saved list sort column and direction are passed to the listing, which fixes the
        // order in which children are queued.
        int sortingColumn = mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getInt("file_list_sorting_type", 0);
        int sortingType = mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getInt("file_list_sorting_direction", 0);
        String relativePath = "";
        mAddFilesInFolderRtnVal = true;

        OnFileListInFolderErrorListener errorListener = new OnFileListInFolderErrorListener()
        {
            @Override
            public void onFileListInFolderError(Exception exception, String response, QBW_CommandResultController commandResultController)
            {
                if(exception != null)
                {
                    String message = mContext.getString(R.string.error_generic) + exception.getMessage();
                    if( response != null )
                    {
                        message += " response: " + response;
                    }
                    DebugLog.log("Server request failed message: " + message);
                }

                mAddFilesInFolderRtnVal = false;
            }
        };

        // Builds the remote folder path from the parent path and the folder name. Example:
        // "/share" and "docs" give "/share/docs"; "/share/" gives the same; a null path gives
        // "/docs".
        String strRemoeFolderPath = fileItem.getPath();
        if(strRemoeFolderPath == null)
        {
            strRemoeFolderPath = "/" + fileItem.getName();
        }
        else if(strRemoeFolderPath.lastIndexOf("/") == strRemoeFolderPath.length() - 1)
        {
            strRemoeFolderPath += fileItem.getName();
        }
        else
        {
            strRemoeFolderPath += "/" + fileItem.getName();
        }

        // Asks for entries 0 through Integer.MAX_VALUE, that is the whole listing in one request.
        // Failures reach the code only through errorListener, which clears
        // mAddFilesInFolderRtnVal.
        ArrayList<QCL_FileItem> fileList = ListController.getFileListInFolder(mContext, 
                                                                                                                session, 
                                                                                                                strRemoeFolderPath, 
                                                                                                                relativePath, 
                                                                                                                0, 
                                                                                                                Integer.MAX_VALUE, 
                                                                                                                null,
                                                                                                                true, 
                                                                                                                sortingColumn, 
                                                                                                                sortingType, 
                                                                                                                errorListener,
                                                                                                                null);

        if(mAddFilesInFolderRtnVal && !mCancel)
        {
            String strDownloadDestPath = fileItem.getDownloadDestPath();  
            if(strDownloadDestPath != null)
            {
                // A trailing slash is added before the folder name is appended, so the containment
                // check compares the new folder against its parent.
                if(strDownloadDestPath.lastIndexOf("/") != strDownloadDestPath.length() - 1)
                    strDownloadDestPath += "/";
                
                String strParentPath = strDownloadDestPath;
                strDownloadDestPath += fileItem.getName();
                
                File destPath = new File(strDownloadDestPath);
                try
                {
                    if(!isInsideFolder(strParentPath, destPath))
                    {
                        DebugLog.log("destination outside of download folder: " + destPath.getPath());
                        return false;
                    }
                }
                catch(IOException e)
                {
                    DebugLog.log(e);
                    return false;
                }
                if(!destPath.exists() || !destPath.isDirectory())
                    destPath.mkdirs();
            }
            
            // Children get the local folder with a trailing slash, because the download methods
            // join the destination path and the file name directly.
            String strDestFolder = strDownloadDestPath + "/";
            DownloadService downloadService = CommonResource.getDownloadService();

            if(downloadService != null)
            {
                for(QCL_FileItem searchItem : fileList)
                {
                    searchItem.setDownloadDestPath(strDestFolder);
                    
                    // Children over the size limit are skipped silently and never queued.
                    if(CommonResource.isFileSizeOverLimitation(mContext, searchItem))
                        continue;
                    
                    // Each child is queued with the same server and the remote folder path as its
                    // parent path.
                    downloadService.addDownloadItem(mServer, searchItem, strRemoeFolderPath, true);
                }
            }
            return true;
        }

        return false;
    }

    /**
     * True when the file is the base folder itself or lies beneath it. Canonical paths resolve
     * ".." and symbolic links before comparing, and the separator in the prefix keeps "/dl2/x"
     * from matching base "/dl". A null base resolves to the current directory.
     */
    private static boolean isInsideFolder(String baseFolder, File file) throws IOException
    {
        String base = new File(baseFolder == null ? "" : baseFolder).getCanonicalPath();
        String target = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }

    private static String replaceBlank(String value)
    {
        String result = value;

        if(value.contains("+"))
        {
            result = value.replace("+", "%20");
        }

        return result;
    }

    /**
     * Receives every speed update, including the resets to 0 at the start of a run, on retry() and
     * on a full download.
     */
    public interface OnDownloadTaskListener
    {
        void onDownloadTask(float averageSpeedInBytesPerSecond);
    }

    public void setOnDownloadTaskListener(OnDownloadTaskListener listener) 
    {
        mOnDownloadTaskListener = listener;
    }

    public boolean isSSLCertificatePass()
    {
        return isSSLCertificatePass;
    }

    /**
     * Read by call(), which marks the session's server copy as certificate-passed before login
     * when this is true.
     */
    public void setSSLCertificatePass(boolean isSSLCertificatePass)
    {
        this.isSSLCertificatePass = isSSLCertificatePass;
    }
}
