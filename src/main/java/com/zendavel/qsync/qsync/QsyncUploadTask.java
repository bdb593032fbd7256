/*
 * Uploads one local file into a remote folder and reports the outcome as both a QsyncTaskResult
 * and an mStatus code. call() checks its inputs, reloads the stored server record and applies a
 * Wi-Fi-only preference. It then gets a session, skips files already on the server when asked to,
 * and makes up to three upload attempts. On servers that pass the 4.0.0 firmware check, an attempt
 * first tries a resumable chunked upload: it starts or queries an upload id, then posts the file
 * from the stored offset. It can fall back to a single multipart POST, which older servers always
 * use. Progress, speed and the cancel flag are fields shared by call(), the writeTo loops of the
 * two request entities, cancel() and getProgress(). Upload names can become a timestamp label, and
 * a static per-server map keeps those labels unique across tasks.
 */
package com.zendavel.qsync.qsync;

import android.content.Context;
import android.media.ExifInterface;
import android.os.SystemClock;

import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.common.util.HttpRequestHelper;
import com.zendavel.qsync.controller.ListController;
import com.zendavel.qsync.filestation.HttpRequestConfig;
import com.zendavel.qsync.transferstatus.SyncUtils;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.definevalue.QCL_FileTransferPolicy;
import com.lanmetro.common.library.util.QCL_EasySSLSocketFactory;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Observable;
import java.util.concurrent.Callable;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A task can run more than once. call() resets the counters, the status and the cancel flag on
 * entry, but it leaves mUploadId and mTempDstRootFolderPath alone. A second run can therefore
 * resume a chunked upload that an earlier run started. Every exit of call() shuts down the
 * connection manager and notifies observers with this task.
 */
public class QsyncUploadTask extends Observable implements Callable<QsyncTaskResult> {

    /**
     * Values of mStatus. call() moves a task from WAITING to PROCESSING and finishes it at a DONE_
     * value, SKIPPED, DELETED, STOPPED or WAITING. setCancelTaskStatus returns it to WAITING when
     * the cancel came through setCancelByAPP, and retry() also sets WAITING.
     */
    public static final int WAITING = 0;
    public static final int DONE_SUCCESS = 1;
    public static final int DONE_FAILED = 2;
    public static final int PROCESSING = 3;
    public static final int STOPPED = 4;
    public static final int SKIPPED = 5;
    public static final int DELETED = 6;
    public static final int DONE_FAILED_WIFI_ONLY = 7;
    public static final int DONE_FAILED_PERMISSION_DENIED = 8;
    public static final int DONE_FAILED_AUTHENTICATION_FAILURE = 9;
    public static final int DONE_FAILED_SSLCERTIFICATE_FAILURE = 10;
    public static final int DONE_FAILED_TWOSTEP_VERIFY_FAILURE = 11;

    /**
     * Values of the status field in the JSON reply to func=get_chunked_upload_status.
     * getChunkedUploadStatus treats anything other than GET_CHUNKED_UPLOAD_STATUS_SUCCESS as
     * "nothing to resume" and returns -1.
     */
    public static final int GET_CHUNKED_UPLOAD_STATUS_SUCCESS = 0;
    public static final int GET_CHUNKED_UPLOAD_STATUS_WFM2_FILE_NO_EXIST = 5;
    public static final int GET_CHUNKED_UPLOAD_STATUS_ERR_QBOX_NO_SUCH_USER = -4;

    /**
     * Values of the status field in the JSON reply to func=start_chunked_upload.
     * startChunkedUpload accepts only START_CHUNKED_UPLOAD_STATUS_SUCCESS, and only when it comes
     * with a non-empty upload_id.
     */
    public static final int START_CHUNKED_UPLOAD_STATUS_SUCCESS = 0;
    public static final int START_CHUNKED_UPLOAD_STATUS_WFM2_PERMISSION_DENY = 4;
    public static final int START_CHUNKED_UPLOAD_STATUS_WFM2_OPEN_FILE_FAIL = 7;
    public static final int START_CHUNKED_UPLOAD_STATUS_ERR_QBOX_NO_SUCH_USER = -4;

    /**
     * Row kinds for mListType. The value is only stored and returned, and call() does not read it.
     */
    public static final int LIST_TYPE_TASK = 0;
    public static final int LIST_TYPE_INCOMPLETE_HEADER = 1;
    public static final int LIST_TYPE_COMPLETED_HEADER = 2;
    /**
     * Supplies the Android Context for the network checks and for the qsync_preferences shared
     * preferences. call() fails with INVALID_PARAMETER when the manager or its context is null.
     */
    private QsyncUploadTaskManager mTaskManager = null;

    private int mStatus = WAITING;
    protected int mListType = LIST_TYPE_TASK;    /*	LIST_TYPE_TASK | LIST_TYPE_INCOMPLETE_HEADER | LIST_TYPE_COMPLETED_HEADER	*/
    private QCL_Server mServer = null;
    private QCL_Session mSession = null;
    private String mSrcFileName = "";
    private String mDstFolderPath = "";
    /**
     * Upload id returned by start_chunked_upload. call() does not reset it, so a later attempt or
     * run asks get_chunked_upload_status for the stored offset instead of starting a new upload.
     */
    private String mUploadId = "";
    /**
     * Root folder of the destination, sent as upload_root_dir in every chunked request. For
     * "/home/.Qsync/photos" it is "/home". call() derives it once, only while it is empty.
     */
    private String mTempDstRootFolderPath = "";
    /**
     * Bytes sent so far. For chunked uploads it is also the resume offset: it is sent as the
     * offset URL parameter and seeked to in ChunkedUploadFileEntity.writeTo. The entity advances
     * it while the HTTP client writes the body, and getProgress reads it.
     */
    private long mTransferedFileLengthInBytes = 0;
    private long mTotalFileLengthInBytes = 0;
    private float mAverageTransferSpeedInBytesPerSecond = 0;
    /**
     * Polled by call() and by the body and reply loops. cancel() sets it, and the start of each
     * call() clears it.
     */
    private boolean mCancel = false;
    /**
     * Makes setCancelTaskStatus report a pause (WAITING with UPLOAD_PAUSED) instead of a cancel.
     * call() clears it on entry, so setCancelByAPP only takes effect when it is called during a
     * run.
     */
    private boolean mCancelByAPP = false;
    /**
     * Only the value 1 lets the Wi-Fi-only checks end a run with DONE_FAILED_WIFI_ONLY. The one
     * exception is the check after a failed session acquisition, which ignores this field.
     */
    private int mNetworkPolicy = 0;
    private int mOverwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;    /*	QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE | QCL_FileTransferPolicy.OVERWRITE_RULE_SKIP_EXISTING	*/
    private String mInsertTime = "";
    /**
     * Client and request of the current attempt. The request is kept in a field so that cancel()
     * can abort it from another thread.
     */
    private HttpClient mHttpClient = null;
    private HttpPost mHttpPost = null;
    /**
     * initHttpClient creates a new manager for each attempt and deinitHttpClient shuts it down.
     * Both upload methods build their DefaultHttpClient on it, with mHttpParams and mHttpContext.
     */
    private ThreadSafeClientConnManager mClientConnectionManager;
    private HttpParams mHttpParams;
    private HttpContext mHttpContext;
    /**
     * Receives the error code from session acquisition, and cancel() calls its cancel(). call()
     * replaces it at the start of each run.
     */
    private QBW_CommandResultController mCommandResultController = null;
    /**
     * One-shot flag set by retry(). The next call() passes it to acquireSession and then clears
     * it.
     */
    private boolean mGetCloudLinkInfo = false;

    /**
     * Multipart boundary that both entities declare in their content type and write around the
     * file bytes.
     */
    private static final String BOUNDARY = "*****";
    /**
     * When true, every Wi-Fi-only check in call() is bypassed.
     */
    private boolean mForce3GTransfer = false;

    /**
     * Shared by all tasks. It maps a server unique id to a second map, from original file name to
     * the name used for the upload, so timestamp names stay distinct per server for the life of
     * the process. Only the entity constructors add entries, and the remove and clear methods
     * prune it.
     */
    private static HashMap<String, HashMap<String, String>> mUploadedFileNameMap = new HashMap<>();
    /**
     * call() copies this onto the reloaded server record, so a value set through
     * setSSLCertificatePass survives the replacement of mServer.
     */
    private boolean isSSLCertificatePass = false;


    /**
     * Runs the whole sequence for one file and always returns a result. The checks go in order:
     * parameters, manager and context, connectivity, stored server, Wi-Fi policy, session, the
     * optional skip check, existence of the source file, then the attempts. Each check returns
     * early with its own code.
     */
    @Override
    public QsyncTaskResult call() {
        // Per-run reset. mUploadId is not touched here, so a chunked upload can resume from an
        // earlier run.
        mTotalFileLengthInBytes = 0;
        mTransferedFileLengthInBytes = 0;
        mStatus = WAITING;
        mCancel = false;
        mHttpClient = null;
        mHttpPost = null;
        // A new controller for each run, so an error code left over from a previous run cannot
        // affect the session checks below.
        mCommandResultController = new QBW_CommandResultController();
        QsyncTaskResult qsyncTaskResult = null;
        try {
            qsyncTaskResult = new QsyncTaskResult();
            mStatus = PROCESSING;
            mCancelByAPP = false;
            if (mServer == null) {
                DebugLog.log("DONE_FAILED: mServer == null");
                mStatus = DONE_FAILED;
                qsyncTaskResult.setResult(QsyncTaskResult.ReturnCode.INVALID_PARAMETER);
                return qsyncTaskResult;
            }
            // An empty source path or an empty destination path fails the run as INVALID_PARAMETER
            // before any network work.
            if (mSrcFileName.length() <= 0) {
                DebugLog.log("DONE_FAILED: mSrcFileName = " + mSrcFileName);
                mStatus = DONE_FAILED;
                qsyncTaskResult.setResult(QsyncTaskResult.ReturnCode.INVALID_PARAMETER);
                return qsyncTaskResult;
            }
            if (mDstFolderPath.length() <= 0) {
                mStatus = DONE_FAILED;
                qsyncTaskResult.setResult(QsyncTaskResult.ReturnCode.INVALID_PARAMETER);
                return qsyncTaskResult;
            } else {
                // split("/") on "/home/.Qsync/photos" gives ["", "home", ".Qsync", "photos"].
                // Index 1 is therefore the first folder, which yields "/home". This depends on the
                // path starting with a slash.
                if (mTempDstRootFolderPath.length() <= 0) {
                    String[] tmpFolder = mDstFolderPath.split("/");
                    if (tmpFolder != null && tmpFolder.length > 0) {
                        mTempDstRootFolderPath = "/" + tmpFolder[1];
                    }
                }
            }
            if (mTaskManager == null) {
                DebugLog.log("DONE_FAILED: mTaskManager == null");
                mStatus = DONE_FAILED;
                qsyncTaskResult.setResult(QsyncTaskResult.ReturnCode.INVALID_PARAMETER);
                return qsyncTaskResult;
            }
            if (mTaskManager.getContext() == null) {
                DebugLog.log("DONE_FAILED: mTaskManager.getContext() == null");
                mStatus = DONE_FAILED;
                qsyncTaskResult.setResult(QsyncTaskResult.ReturnCode.INVALID_PARAMETER);
                return qsyncTaskResult;
            }
            // Without an active network the run fails at once with CONNECT_FAILED, before any
            // server lookup or login.
            if (!QCL_NetworkCheck.networkIsAvailable(mTaskManager.getContext())) {
                DebugLog.log("DONE_FAILED: SystemConfig.CONNECTIVITY_HAS_ACTIVE_CONNECTION == false");
                mStatus = DONE_FAILED;
                qsyncTaskResult.setResult(QsyncTaskResult.ReturnCode.CONNECT_FAILED);
                return qsyncTaskResult;
            } else {
                // Reloads the server by unique id from the stored records, so the run uses the
                // current stored settings. A record that no longer exists fails the run as
                // INVALID_PARAMETER.
                QCL_Server server = (new QBW_ServerController(mTaskManager.getContext())).getServer(mServer
                        .getUniqueID());
                if (server == null) {
                    mStatus = DONE_FAILED;
                    qsyncTaskResult.setResult(QsyncTaskResult.ReturnCode.INVALID_PARAMETER);
                    return qsyncTaskResult;
                } else {
                    // When the stored record does not have remember-password set to "1", the
                    // password from the task's own server copy is put on it before it becomes
                    // mServer.
                    if (!server.getDoRememberPassword().equals("1")) {
                        server.setPassword(mServer.getPassword());
                    }
                    mServer = new QCL_Server(server);
                    if (isSSLCertificatePass) {
                        mServer.setSslCertificatePass(true);
                    }
                }
            }
            // Wi-Fi-only gate. The run ends as DONE_FAILED_WIFI_ONLY when the wifi_only preference
            // is 1, mNetworkPolicy is 1, a network is available and its connection type is not 2.
            // mForce3GTransfer bypasses the gate.
            if (!mForce3GTransfer && mTaskManager.getContext().getSharedPreferences("qsync_preferences",
                    Context.MODE_PRIVATE)
                    .getInt("wifi_only", 0) == 1) {
                if (mNetworkPolicy == 1) {

                    if (QCL_NetworkCheck.isAvailable() && QCL_NetworkCheck.getConnectiveType() != 2) {
                        mStatus = DONE_FAILED_WIFI_ONLY;
                        qsyncTaskResult.setResult(QsyncTaskResult.ReturnCode.FAILED_WIFI_ONLY);
                        return qsyncTaskResult;
                    }
                }
            }
            // acquireSession reports its outcome through mCommandResultController.
            // mGetCloudLinkInfo is used here and then reset, so only the first run after retry()
            // passes true.
            mSession = QBW_SessionManager.getSingletonObject().acquireSession(mServer, mGetCloudLinkInfo,
                    mCommandResultController);
            mGetCloudLinkInfo = false;

            // A null session, an empty sid or any non-zero error code fails the run. If no cancel
            // happened, error code 3 maps to AUTHENTICATION_FAILED, 41 to FAILED_SSLCERTIFICATE,
            // 49 to FAILED_TWOSTEP_VERIFY and any other code to FAILED.
            if (mSession == null || mSession.getSid().length() == 0
                    || mCommandResultController.getErrorCode() != 0) {
                if (!mCancel) {
                    if (mCommandResultController.getErrorCode() == 3) {
                        mStatus = DONE_FAILED_AUTHENTICATION_FAILURE;
                        qsyncTaskResult.setResult(QsyncTaskResult.ReturnCode.AUTHENTICATION_FAILED);
                        return qsyncTaskResult;
                    } else if (mCommandResultController.getErrorCode() == 41) {
                        mStatus = DONE_FAILED_SSLCERTIFICATE_FAILURE;
                        qsyncTaskResult.setResult(QsyncTaskResult.ReturnCode.FAILED_SSLCERTIFICATE);
                        return qsyncTaskResult;
                    } else if (mCommandResultController.getErrorCode() == 49) {
                        mStatus = DONE_FAILED_TWOSTEP_VERIFY_FAILURE;
                        qsyncTaskResult.setResult(QsyncTaskResult.ReturnCode.FAILED_TWOSTEP_VERIFY);
                        return qsyncTaskResult;
                    } else {
                        mStatus = DONE_FAILED;
                        qsyncTaskResult.setResult(QsyncTaskResult.ReturnCode.FAILED);
                        return qsyncTaskResult;
                    }
                } else {
                    // After a cancel, a Wi-Fi-only condition still takes precedence over pause or
                    // stop. Unlike the later checks of this kind, this one does not require
                    // mNetworkPolicy to be 1.
                    if (!mForce3GTransfer && QCL_NetworkCheck.isAvailable() && QCL_NetworkCheck.getConnectiveType() != 2
                            && mTaskManager.getContext().getSharedPreferences("qsync_preferences",
                            Context.MODE_PRIVATE)
                            .getInt("wifi_only", 0) == 1) {
                        mStatus = DONE_FAILED_WIFI_ONLY;
                        qsyncTaskResult.setResult(QsyncTaskResult.ReturnCode.FAILED_WIFI_ONLY);
                        return qsyncTaskResult;
                    }
                }

                // Otherwise the cancel becomes a pause or a stop, depending on mCancelByAPP.
                setCancelTaskStatus(qsyncTaskResult);
                return qsyncTaskResult;
            } else {
                // Every request for a path under /home/.Qsync uses the session's Qsync sid, so an
                // empty Qsync sid fails the run as AUTHENTICATION_FAILED.
                if (mDstFolderPath.startsWith("/home/.Qsync")) {
                    if (mSession.getQsyncSid().length() == 0) {
                        mStatus = DONE_FAILED;
                        qsyncTaskResult.setResult(QsyncTaskResult.ReturnCode.AUTHENTICATION_FAILED);
                        return qsyncTaskResult;
                    }
                }
                // With the skip-existing policy, a positive answer from checkUploadFileExistOnNAS
                // ends the run as SKIPPED. The total size is filled in first, so
                // getTotalFileLengthInBytes reports the size of the skipped file.
                if (mOverwritePolicy == QCL_FileTransferPolicy.OVERWRITE_RULE_SKIP_EXISTING) {
                    if (checkUploadFileExistOnNAS()) {
                        File tmpFile = new File(mSrcFileName);
                        if (tmpFile.exists()) {
                            mTotalFileLengthInBytes = tmpFile.length();
                        }
                        // A cancel that arrives during the stat request turns the skip into a
                        // Wi-Fi-only result or a cancel result instead.
                        if (!mCancel) {
                            mStatus = SKIPPED;
                            qsyncTaskResult.setResult(QsyncTaskResult.ReturnCode.SKIPPED);
                            return qsyncTaskResult;
                        } else {
                            if (!mForce3GTransfer && QCL_NetworkCheck.isAvailable() && QCL_NetworkCheck.getConnectiveType() != 2
                                    && mTaskManager.getContext().getSharedPreferences("qsync_preferences",
                                    Context.MODE_PRIVATE)
                                    .getInt("wifi_only", 0) == 1) {
                                if (mNetworkPolicy == 1) {
                                    mStatus = DONE_FAILED_WIFI_ONLY;
                                    qsyncTaskResult.setResult(QsyncTaskResult.ReturnCode.FAILED_WIFI_ONLY);
                                    return qsyncTaskResult;
                                }
                            }

                            setCancelTaskStatus(qsyncTaskResult);
                            return qsyncTaskResult;
                        }

                    }
                }
                // Creates the destination folder before uploading by splitting the path at its
                // last slash. "/Multimedia/Camera" has its last slash at index 11, giving parent
                // "/Multimedia" and name "Camera". A top-level path such as "/Public" has its only
                // slash at index 0, so addFolder is not called.
                File tmpFile = new File(mSrcFileName);
                if (tmpFile.exists()) {
                    int lastCloseTagIndex = mDstFolderPath.lastIndexOf("/");
                    if (lastCloseTagIndex > 0) {
                        ListController.addFolder(mSession,
                                mDstFolderPath.substring(0, lastCloseTagIndex),
                                mDstFolderPath.substring(lastCloseTagIndex + 1, mDstFolderPath.length()),
                                null);
                    }
                } else {
                    // A source file that no longer exists ends the run as DELETED, unless the task
                    // was cancelled.
                    if (!mCancel) {
                        mStatus = DELETED;
                        qsyncTaskResult.setResult(QsyncTaskResult.ReturnCode.SOURCE_FILE_DELETED);
                        return qsyncTaskResult;
                    } else {
                        if (!mForce3GTransfer && QCL_NetworkCheck.isAvailable() && QCL_NetworkCheck.getConnectiveType() != 2
                                && mTaskManager.getContext().getSharedPreferences("qsync_preferences",
                                Context.MODE_PRIVATE)
                                .getInt("wifi_only", 0) == 1) {
                            if (mNetworkPolicy == 1) {
                                mStatus = DONE_FAILED_WIFI_ONLY;
                                qsyncTaskResult.setResult(QsyncTaskResult.ReturnCode.FAILED_WIFI_ONLY);
                                return qsyncTaskResult;
                            }
                        }
                        setCancelTaskStatus(qsyncTaskResult);
                        return qsyncTaskResult;
                    }

                }
                // Up to three attempts, each on a new connection manager. A cancel stops the loop
                // before the next attempt. A cancel seen after a failed attempt is reported from
                // inside the loop.
                for (int i = 0; i < 3; i++) {
                    if (mCancel)
                        break;
                    initHttpClient();
                    boolean isUploadSuccess = false;
                    // If the session firmware passes the "4.0.0" check, the resumable chunked
                    // upload is tried first. The fallback to a single POST happens only when the
                    // task is not cancelled, the network is available and the destination is not
                    // under /home/.Qsync. Destinations under /home/.Qsync on such servers
                    // therefore rely on the chunked path alone.
                    if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", mSession.getFirmwareVersion())) {
                        isUploadSuccess = resumeUploadFiletoServer();
                        if (!isUploadSuccess) {
                            if (!mCancel && QCL_NetworkCheck.networkIsAvailable(mTaskManager.getContext())) {
                                if (!mDstFolderPath.startsWith("/home/.Qsync")) {
                                    isUploadSuccess = uploadFiletoServer();
                                }
                            }
                        }
                    } else {
                        isUploadSuccess = uploadFiletoServer();
                    }
                    // Shuts down this attempt's connections before the next attempt or the return.
                    // The second call in finally then finds the manager already null.
                    deinitHttpClient();
                    if (isUploadSuccess) {
                        mStatus = DONE_SUCCESS;
                        qsyncTaskResult.setResult(QsyncTaskResult.ReturnCode.SUCCESS);
                        return qsyncTaskResult;
                    } else {
                        if (mCancel) {
                            if (!mForce3GTransfer && QCL_NetworkCheck.isAvailable()
                                    && QCL_NetworkCheck.getConnectiveType() != 2
                                    && mTaskManager.getContext().getSharedPreferences("qsync_preferences",
                                    Context.MODE_PRIVATE)
                                    .getInt("wifi_only", 0) == 1) {
                                if (mNetworkPolicy == 1) {
                                    mStatus = DONE_FAILED_WIFI_ONLY;
                                    qsyncTaskResult.setResult(QsyncTaskResult.ReturnCode.FAILED_WIFI_ONLY);
                                    return qsyncTaskResult;
                                }
                            }

                            setCancelTaskStatus(qsyncTaskResult);
                            return qsyncTaskResult;
                        }
                        // A failure without a cancel moves on to the next attempt. An upload id
                        // obtained during this attempt lets the next one ask the server for its
                        // stored offset.
                        continue;
                    }
                }
                // All three attempts failed, or the loop ended because of a cancel.
                if (!mCancel) {
                    mStatus = DONE_FAILED;
                    qsyncTaskResult.setResult(QsyncTaskResult.ReturnCode.FAILED);
                    return qsyncTaskResult;
                } else {
                    if (!mForce3GTransfer && QCL_NetworkCheck.isAvailable() && QCL_NetworkCheck.getConnectiveType() != 2
                            && mTaskManager.getContext().getSharedPreferences("qsync_preferences",
                            Context.MODE_PRIVATE)
                            .getInt("wifi_only", 0) == 1) {
                        if (mNetworkPolicy == 1) {
                            mStatus = DONE_FAILED_WIFI_ONLY;
                            qsyncTaskResult.setResult(QsyncTaskResult.ReturnCode.FAILED_WIFI_ONLY);
                            return qsyncTaskResult;
                        }
                    }

                    setCancelTaskStatus(qsyncTaskResult);
                    return qsyncTaskResult;
                }
            }
        } catch (Exception e) {
            // Any exception from the steps above ends here. Without a cancel it becomes
            // EXCEPTION_THROWN with the exception attached. With a cancel it becomes the
            // Wi-Fi-only result or the pause or stop result.
            DebugLog.log(e);
            if (!mCancel) {
                mStatus = DONE_FAILED;
                qsyncTaskResult.setResult(QsyncTaskResult.ReturnCode.EXCEPTION_THROWN);
                qsyncTaskResult.setException(e);
                return qsyncTaskResult;
            } else {
                if (!mForce3GTransfer && QCL_NetworkCheck.isAvailable() && QCL_NetworkCheck.getConnectiveType() != 2
                        && mTaskManager.getContext().getSharedPreferences("qsync_preferences",
                        Context.MODE_PRIVATE)
                        .getInt("wifi_only", 0) == 1) {
                    if (mNetworkPolicy == 1) {
                        mStatus = DONE_FAILED_WIFI_ONLY;
                        qsyncTaskResult.setResult(QsyncTaskResult.ReturnCode.FAILED_WIFI_ONLY);
                        return qsyncTaskResult;
                    }
                }

                setCancelTaskStatus(qsyncTaskResult);
                return qsyncTaskResult;
            }

        } finally {

            // Runs on every exit, early returns included. It releases the connections and notifies
            // observers with this task once mStatus holds its final value.
            deinitHttpClient();
            setChanged();
            notifyObservers(this);
        }
    }

    /**
     * Turns a cancelled run into its final state. A pause requested through setCancelByAPP leaves
     * the task WAITING with UPLOAD_PAUSED. Any other cancel leaves it STOPPED with CANCELED.
     */
    private void setCancelTaskStatus(QsyncTaskResult qsyncTaskResult) {
        if (mCancelByAPP) {
            mStatus = WAITING;
            qsyncTaskResult.setResult(QsyncTaskResult.ReturnCode.UPLOAD_PAUSED);
        } else {
            mStatus = STOPPED;
            qsyncTaskResult.setResult(QsyncTaskResult.ReturnCode.CANCELED);
        }
    }

    public boolean isCancelled() {
        return mCancel;
    }

    public void setCancelByAPP() {
        mCancelByAPP = true;
    }

    public boolean isCancelledByAPP() {
        return mCancelByAPP;
    }

    /**
     * Sets the flag that call() and the body and reply loops poll, aborts the current POST, and
     * cancels the session controller. call() clears the flag when it starts, so a cancel made
     * before a run begins has no effect on that run.
     */
    public void cancel() {
        mCancel = true;
        // The abort runs on its own thread, so cancel() returns without waiting for it.
        new Thread() {
            public void run() {
                if (mHttpPost != null) {
                    mHttpPost.abort();
                    mHttpPost = null;
                }
            }
        }.start();

        if (mCommandResultController != null) {
            mCommandResultController.cancel();
        }
    }

    /**
     * Two tasks are equal when host, local IP, cloud name, DDNS, external IP, port, user name and
     * password all match, along with local path, local name and remote folder. A null candidate,
     * or a missing server on either side, is never equal.
     */
    public boolean equals(Object candidateObj) {
        QsyncUploadTask candidate = (QsyncUploadTask) candidateObj;

        if (candidate == null) {
            return false;
        }

        QCL_Server candidateServer = candidate.getServer();
        if ((mServer == null) || (candidateServer == null)) {
            return false;
        }
        if (!(mServer.getHost().equals(candidateServer.getHost())
                && mServer.getLocalIP().equals(candidateServer.getLocalIP())
                && mServer.getMycloudnas().equals(candidateServer.getMycloudnas())
                && mServer.getDDNS().equals(candidateServer.getDDNS())
                && mServer.getExternalIP().equals(candidateServer.getExternalIP())
                && mServer.getPort().equals(candidateServer.getPort())
                && mServer.getUsername().equals(candidateServer.getUsername())
                && mServer.getPassword().equals(candidateServer.getPassword())
        )) {
            return false;
        }
        if (!getLocalFilePath().equals(candidate.getLocalFilePath())) {
            return false;
        }
        if (!getLocalFileName().equals(candidate.getLocalFileName())) {
            return false;
        }
        if (!getRemoteFolderPath().equals(candidate.getRemoteFolderPath())) {
            return false;
        }
        return true;
    }

    public QsyncUploadTaskManager getManager() {
        return mTaskManager;
    }

    public void setManager(QsyncUploadTaskManager manager) {
        mTaskManager = manager;
    }

    /**
     * Returns a new QCL_Server built from the stored one rather than the field itself. setServer
     * stores a new object built from its argument in the same way.
     */
    public QCL_Server getServer() {
        return new QCL_Server(mServer);
    }

    public void setServer(QCL_Server server) {
        mServer = new QCL_Server(server);
    }

    /**
     * Null until a session is set or acquired. Otherwise it returns a new QCL_Session built from
     * the stored one.
     */
    public QCL_Session getUser() {
        if (mSession != null) {
            return new QCL_Session(mSession);
        }
        return null;
    }

    public void setUser(QCL_Session user) {
        if (user != null) {
            mSession = new QCL_Session(user);
        } else {
            mSession = null;
        }
    }

    public String getLocalFileName() {
        return new String(mSrcFileName);
    }

    public void setLocalFileName(String localFileName) {
        mSrcFileName = new String(localFileName);
    }

    /**
     * Returns -1 for a missing source file, which tells it apart from a file of 0 bytes.
     */
    public long getLocalFileSizeInBytes() {
        File tmpFile = new File(mSrcFileName);
        if (tmpFile.exists()) {
            return tmpFile.length();
        } else {
            return -1;
        }
    }

    public String getLocalFilePath() {
        File tmpFile = new File(mSrcFileName);
        return tmpFile.getPath();
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    /**
     * Puts the task back to WAITING and makes its next run pass true for cloud link info when it
     * acquires a session.
     */
    public void retry() {
        mGetCloudLinkInfo = true;
        setStatus(QsyncUploadTask.WAITING);
    }

    public String getRemoteFolderPath() {
        return new String(mDstFolderPath);
    }

    public String getDisplayRemoteFolderPath() {
        return SyncUtils.ReplaceQsync(mDstFolderPath);
    }

    public void setRemoteFolderPath(String remoteFolderPath) {
        mDstFolderPath = new String(remoteFolderPath);
    }

    public long getTransferedFileLengthInBytes() {
        return mTransferedFileLengthInBytes;
    }

    public void setTransferedFileLengthInBytes(long transferedFileLengthInBytes) {
        mTransferedFileLengthInBytes = transferedFileLengthInBytes;
    }

    public long getTotalFileLengthInBytes() {
        return mTotalFileLengthInBytes;
    }

    public void setTotalFileLengthInBytes(long totalFileLengthInBytes) {
        mTotalFileLengthInBytes = totalFileLengthInBytes;
    }

    /**
     * Whole percent from float division, truncated: 250 of 1000 bytes gives 25, and 999 of 1000
     * gives 99. Returns 0 while the total is 0, which avoids a division by zero.
     */
    public int getProgress() {
        if (mTotalFileLengthInBytes > 0) {
            return (int) (((float) mTransferedFileLengthInBytes / (float) mTotalFileLengthInBytes) * 100);
        } else {
            return 0;
        }
    }

    public float getAverageSpeed() {
        return mAverageTransferSpeedInBytesPerSecond;
    }

    public void setAverageSpeed(float averageTransferSpeedInBytesPerSecond) {
        mAverageTransferSpeedInBytesPerSecond = averageTransferSpeedInBytesPerSecond;
    }

    public int getNetworkPolicy() {
        return mNetworkPolicy;
    }

    public void setNetworkPolicy(int networkPolicy) {
        mNetworkPolicy = networkPolicy;
    }

    public int getOverwritePolicy() {
        return mOverwritePolicy;
    }

    public void setOverwritePolicy(int overwritePolicy) {
        mOverwritePolicy = overwritePolicy;
    }

    public boolean isForce3GTransfer() {
        return mForce3GTransfer;
    }

    public void setForce3GTransfer(boolean force3GTransfer) {
        this.mForce3GTransfer = force3GTransfer;
    }

    public String getInsertTime() {
        return mInsertTime;
    }

    public void setInsertTime(String insertTime) {
        mInsertTime = new String(insertTime);
    }

    public int getListType() {
        return mListType;
    }

    public void setListType(int listType) {
        mListType = listType;
    }

    /**
     * Builds the connection manager and client for one attempt. Without a session, http and https
     * get the default SSL-off and SSL-on ports. With a session, both schemes use the session's
     * port. HTTPS goes through QCL_EasySSLSocketFactory, built from the server id and the
     * certificate-pass flag.
     */
    private void initHttpClient() {
        SchemeRegistry registry = new SchemeRegistry();
        if (mSession == null) {
            registry.register(new Scheme("http", PlainSocketFactory
                    .getSocketFactory(), QCL_QNAPCommonResource.SYSTEM_PORT_SSL_OFF_INT));
            registry.register(new Scheme("https", (new QCL_EasySSLSocketFactory(mServer.getUniqueID(),
                    mServer.isSslCertificatePass())), QCL_QNAPCommonResource.SYSTEM_PORT_SSL_ON_INT));
        } else {
            registry.register(new Scheme("http", PlainSocketFactory
                    .getSocketFactory(), mSession.getPortInt()));
            registry.register(new Scheme("https", (new QCL_EasySSLSocketFactory(mServer.getUniqueID(),
                    mServer.isSslCertificatePass())), mSession.getPortInt()));
        }
        // A pool of 10 connections with 5 per route, no Expect 100-continue handshake, HTTP/1.1,
        // UTF-8 content, and 30 second connect and read timeouts. The upload methods raise the
        // socket timeout to 60 seconds.
        mHttpParams = new BasicHttpParams();
        mHttpParams.setParameter("http.conn-manager.max-total", 10);
        mHttpParams.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean(5));
        mHttpParams.setParameter("http.protocol.expect-continue", false);
        HttpProtocolParams.setVersion(mHttpParams, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(mHttpParams, "utf8");
        HttpConnectionParams.setConnectionTimeout(mHttpParams, 30000);
        HttpConnectionParams.setSoTimeout(mHttpParams, 30000);
        mClientConnectionManager = new ThreadSafeClientConnManager(mHttpParams, registry);
        mHttpContext = new BasicHttpContext();
        mHttpClient = new DefaultHttpClient(mClientConnectionManager, mHttpParams);
    }

    /**
     * The null check lets call() run this after each attempt and again in finally without harm.
     */
    private void deinitHttpClient() {
        if (mClientConnectionManager != null) {
            mClientConnectionManager.shutdown();
            mClientConnectionManager = null;
        }
    }

    /**
     * Decides whether to resume or start a chunked upload. With a stored id, the size the server
     * reports becomes the offset: a size of 4096 means sending resumes at byte 4096. A failed
     * query returns -1, which resets the offset to 0 and requests a new id. Without an id, a new
     * one is requested. The body is sent only after the start or resume step succeeds.
     */
    private boolean resumeUploadFiletoServer() {
        boolean isStartSuccess = false;
        boolean isUploadSuccess = false;

        if (mUploadId != null) {
            if (!mUploadId.equals("")) {
                long offset = getChunkedUploadStatus();
                if (offset >= 0) {
                    isStartSuccess = true;
                    mTransferedFileLengthInBytes = offset;
                } else {
                    mTransferedFileLengthInBytes = 0;
                    isStartSuccess = startChunkedUpload();
                }
            } else {
                isStartSuccess = startChunkedUpload();
            }
        } else {
            isStartSuccess = startChunkedUpload();
        }

        if (isStartSuccess) {
            isUploadSuccess = chunkedUpload();
        }
        DebugLog.log("isUploadSuccess: " + isUploadSuccess);
        return isUploadSuccess;
    }

    /**
     * Single-request upload for older firmware and for the fallback. It resets progress, sends the
     * whole file in one multipart POST with func=upload and reads the JSON reply. A missing file,
     * a non-200 status or any exception returns false.
     */
    private boolean uploadFiletoServer() {
        try {
            String cgi = HttpRequestConfig.getCgiFile(mSession.getServer().getQsyncVersion());
            File file = new File(mSrcFileName);
            if (file.exists()) {
                mTransferedFileLengthInBytes = 0;
                mTotalFileLengthInBytes = file.length();
                mAverageTransferSpeedInBytesPerSecond = 0;
                StringBuffer response = new StringBuffer();

                // The progress key is the destination with slashes turned into dashes, followed by
                // the encoded file name. "/Public/Cam" and "a b.jpg" give "-Public-Cam-a%20b.jpg".
                String progressTmpName = mDstFolderPath.replace("/", "-") + "-";
                progressTmpName = replaceBlank(URLEncoder.encode(progressTmpName, "UTF-8"));
                // overwrite is 1 only for OVERWRITE_RULE_OVERWRITE. The skip-existing rule is
                // decided earlier in call() and goes out here as 0.
                String url = mSession.getSSL() + mSession.getServerHost() + mSession.getPort() + cgi
                        + "func=upload&type=standard&sid=" + mSession.getSid()
                        + "&dest_path=" + replaceBlank(URLEncoder.encode(mDstFolderPath, "UTF-8"))
                        + "&overwrite=" + (mOverwritePolicy == QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE ? 1 : 0)
                        + "&progress=" + progressTmpName
                        + replaceBlank(URLEncoder.encode(file.getName()));
                if (mDstFolderPath.startsWith("/home/.Qsync")) {
                    url = mSession.getSSL() + mSession.getServerHost() + mSession.getPort() + cgi
                            + "func=upload&type=standard&sid=" + mSession.getQsyncSid()
                            + "&dest_path=" + replaceBlank(URLEncoder.encode(mDstFolderPath, "UTF-8"))
                            + "&overwrite=" + (mOverwritePolicy == QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE ? 1 : 0)
                            + "&progress=" + progressTmpName
                            + replaceBlank(URLEncoder.encode(file.getName()));
                }
                // A new client on this attempt's connection manager. The request is stored in
                // mHttpPost before execute, so cancel() can abort it while the body is being
                // written.
                mHttpClient = new DefaultHttpClient(mClientConnectionManager, mHttpParams);
                mHttpPost = new HttpPost(url);
                // The entity constructor works out the upload name and records it in the shared
                // name map. Each POST therefore also registers its name.
                UploadFileEntity mpEntity = new UploadFileEntity(file, "multipart/form-data;boundary=" + BOUNDARY);
                mHttpClient.getParams().setParameter("http.socket.timeout", 60000);
                mpEntity.setChunked(false);
                mpEntity.setContentEncoding(HTTP.UTF_8);
                mpEntity.getContentLength();
                mHttpPost.setEntity(mpEntity);
                HttpResponse httpResp = mHttpClient.execute(mHttpPost, mHttpContext);
                if (httpResp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    InputStream isr = httpResp.getEntity().getContent();
                    // The reply is read one byte at a time as chars and stops early on cancel.
                    // Every 100th byte calls System.gc().
                    for (int i = 1, ch = 0; (!mCancel) && ((ch = isr.read()) != -1); i++) {
                        if (i % 100 == 0) {
                            System.gc();
                        }
                        response.append((char) ch);
                    }
                    // status 1: the NAS holds the file; a reply cut short by cancel does not parse
                    return new JSONObject(response.toString().trim()).getInt("status") == 1;
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return false;
    }

    /**
     * Asks the server how many bytes of upload mUploadId it already holds under upload_root_dir.
     * It returns that size parsed from the "size" string. A null or empty reply, a non-success
     * status or any exception returns -1.
     */
    private long getChunkedUploadStatus() {
        long offset = -1;
        try {
            String cgi = HttpRequestConfig.getCgiFile(mSession.getServer().getQsyncVersion());
            String dstFolderPath = replaceBlank(URLEncoder.encode(mDstFolderPath, "UTF-8"));
            String tempDstRootFolderPath = replaceBlank(URLEncoder.encode(mTempDstRootFolderPath, "UTF-8"));

            String url = mSession.getSSL() + mSession.getServerHost() + mSession.getPort() + cgi + "func=get_chunked_upload_status&" + "sid=" + mSession.getSid()
                    + "&upload_id=" + mUploadId
                    + "&upload_root_dir=" + tempDstRootFolderPath;
            if (mDstFolderPath.startsWith("/home/.Qsync")) {
                url = mSession.getSSL() + mSession.getServerHost() + mSession.getPort() + cgi + "func=get_chunked_upload_status&" + "sid=" + mSession.getQsyncSid()
                        + "&upload_id=" + mUploadId
                        + "&upload_root_dir=" + tempDstRootFolderPath;
            }

            String responseStr = HttpRequestHelper.get(url, mSession);
            if (responseStr != null && !responseStr.isEmpty()) {
                JSONObject jsonResult = new JSONObject(responseStr);
                int status = jsonResult.getInt("status");

                if (status == GET_CHUNKED_UPLOAD_STATUS_SUCCESS) {
                    String sizeStr = jsonResult.getString("size");
                    offset = Long.parseLong(sizeStr);
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return offset;
    }

    /**
     * Requests a new upload id for upload_root_dir and stores it in mUploadId. It returns true
     * only for status 0 with a non-empty id, and false on any exception.
     */
    private boolean startChunkedUpload() {
        try {
            String cgi = HttpRequestConfig.getCgiFile(mSession.getServer().getQsyncVersion());
            String tempDstRootFolderPath = replaceBlank(URLEncoder.encode(mTempDstRootFolderPath, "UTF-8"));

            String url = mSession.getSSL() + mSession.getServerHost() + mSession.getPort() + cgi + "func=start_chunked_upload&" + "sid=" + mSession.getSid()
                    + "&upload_root_dir=" + tempDstRootFolderPath;
            if (mDstFolderPath.startsWith("/home/.Qsync")) {
                url = mSession.getSSL() + mSession.getServerHost() + mSession.getPort() + cgi + "func=start_chunked_upload&" + "sid=" + mSession.getQsyncSid()
                        + "&upload_root_dir=" + tempDstRootFolderPath;
            }

            String responseStr = HttpRequestHelper.get(url, mSession);
            if (responseStr != null && !responseStr.isEmpty()) {
                JSONObject jsonResult = new JSONObject(responseStr);
                int status = jsonResult.getInt("status");

                if (status == START_CHUNKED_UPLOAD_STATUS_SUCCESS) {
                    // mUploadId takes the reply's value before the emptiness check, so an empty id
                    // replaces the previous one. The next resume step then starts a new upload.
                    mUploadId = jsonResult.getString("upload_id");
                    if (mUploadId != null && mUploadId.length() > 0) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return false;
    }

    /**
     * Removes one original name for one server, so a later upload of that name is renamed without
     * regard to its old entry. Returns false only for null arguments, and true even when nothing
     * was stored.
     */
    public boolean removeUploadedFileNameMap(String serverUniqueID, String keyName) {
        if ((serverUniqueID == null) || (keyName == null)) {
            return false;
        }
        if (mUploadedFileNameMap != null) {
            HashMap<String, String> uploadedFileNameMap = mUploadedFileNameMap.get(serverUniqueID);
            if (uploadedFileNameMap != null) {
                uploadedFileNameMap.remove(keyName);
            }
        }
        return true;
    }

    /**
     * Drops the names recorded for every server. Later uploads can then be given labels that were
     * already handed out.
     */
    public boolean removeAllUploadedFileNameMap() {
        if (mUploadedFileNameMap != null) {
            mUploadedFileNameMap.clear();
        }
        return true;
    }

    /**
     * Drops every name recorded for one server. Returns false only for a null id.
     */
    public boolean clearUploadedFileNameMap(String serverUniqueID) {
        if (serverUniqueID == null) {
            return false;
        }
        if (mUploadedFileNameMap != null) {
            mUploadedFileNameMap.remove(serverUniqueID);
        }
        return true;
    }

    /**
     * Sends the file from offset mTransferedFileLengthInBytes to its end in one POST under
     * mUploadId. It sets the total size but keeps the offset chosen by resumeUploadFiletoServer.
     * The URL carries the offset, the full file size, overwrite and settime=1 with mtime in
     * seconds: a lastModified of 5000 ms goes out as mtime=5.
     */
    private boolean chunkedUpload() {
        try {
            String cgi = HttpRequestConfig.getCgiFile(mSession.getServer().getQsyncVersion());
            File file = new File(mSrcFileName);
            if (file.exists()) {
                mTotalFileLengthInBytes = file.length();
                mAverageTransferSpeedInBytesPerSecond = 0;
                StringBuffer response = new StringBuffer();

                String dstFolderPath = replaceBlank(URLEncoder.encode(mDstFolderPath, "UTF-8"));
                String tempDstRootFolderPath = replaceBlank(URLEncoder.encode(mTempDstRootFolderPath, "UTF-8"));

                String url = mSession.getSSL() + mSession.getServerHost() + mSession.getPort() + cgi
                        + "func=chunked_upload"
                        + "&sid=" + mSession.getSid()
                        + "&upload_id=" + mUploadId
                        + "&settime=1"
                        + "&mtime=" + (file.lastModified() / 1000)
                        + "&offset=" + mTransferedFileLengthInBytes
                        + "&dest_path=" + dstFolderPath
                        + "&overwrite=" + (mOverwritePolicy == QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE ? 1 : 0)
                        + "&filesize=" + mTotalFileLengthInBytes
                        + "&upload_root_dir=" + tempDstRootFolderPath;

                if (mDstFolderPath.startsWith("/home/.Qsync")) {
                    url = mSession.getSSL() + mSession.getServerHost() + mSession.getPort() + cgi
                            + "func=chunked_upload"
                            + "&sid=" + mSession.getQsyncSid()
                            + "&upload_id=" + mUploadId
                            + "&settime=1"
                            + "&mtime=" + (file.lastModified() / 1000)
                            + "&offset=" + mTransferedFileLengthInBytes
                            + "&dest_path=" + dstFolderPath
                            + "&overwrite=" + (mOverwritePolicy == QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE ? 1 : 0)
                            + "&filesize=" + mTotalFileLengthInBytes
                            + "&upload_root_dir=" + tempDstRootFolderPath;
                }

                // The entity reads mTransferedFileLengthInBytes both for its length and for its
                // seek position, so the offset must already be final when execute runs.
                mHttpClient = new DefaultHttpClient(mClientConnectionManager, mHttpParams);
                mHttpPost = new HttpPost(url);
                ChunkedUploadFileEntity mpEntity = new ChunkedUploadFileEntity(file, "multipart/form-data;boundary=" + BOUNDARY);
                mHttpClient.getParams().setParameter("http.socket.timeout", 60000);
                mpEntity.setChunked(false);
                mpEntity.setContentEncoding(HTTP.UTF_8);
                mpEntity.getContentLength();
                mHttpPost.setEntity(mpEntity);
                HttpResponse httpResp = mHttpClient.execute(mHttpPost, mHttpContext);
                if (httpResp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    InputStream isr = httpResp.getEntity().getContent();
                    for (int i = 1, ch = 0; (!mCancel) && ((ch = isr.read()) != -1); i++) {
                        if (i % 100 == 0) {
                            System.gc();
                        }
                        response.append((char) ch);
                    }
                    // status 1: the NAS holds the whole file; a reply cut short by cancel does not parse
                    return new JSONObject(response.toString().trim()).getInt("status") == 1;
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return false;
    }

    /**
     * Request body for the single POST: a header for one multipart part named uploadfile carrying
     * the computed upload name, then the whole file, then the closing boundary. The constructor
     * catches every exception and logs it.
     */
    class UploadFileEntity extends AbstractHttpEntity implements Cloneable {
        private File mFile;
        private String mRequestHeader;
        private String mRequestTailer;

        public UploadFileEntity(File file, String boundary) {
            try {
                mFile = file;
                setContentType(boundary);

                ExifInterface exif = null;
                try {
                    exif = new ExifInterface(file.getPath());
                } catch (IOException e) {
                    DebugLog.log(e);
                }
                // The label comes from the EXIF DateTime tag when it is present. If there is no
                // EXIF reader, no tag or an unparseable value, the file's modification time
                // formatted in the default locale is used instead.
                String exifInterface = exif != null ? exif.getAttribute(ExifInterface.TAG_DATETIME) : null;
                String targetLabel;
                if (exifInterface == null) {
                    long lastModified = file.lastModified();
                    Date date = new Date(lastModified);
                    targetLabel = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss", Locale.getDefault()).format(date);
                } else {
                    try {
                        // Slashes and dashes become colons, so a date written with them still
                        // parses with the colon pattern below. ChunkedUploadFileEntity and
                        // checkUploadFileExistOnNAS parse the raw value without this step.
                        exifInterface = exifInterface.replace("/", ":");
                        exifInterface = exifInterface.replace("-", ":");
                        Date date = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse(exifInterface);
                        targetLabel = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss").format(date);
                    } catch (Exception e) {
                        DebugLog.log(e);
                        long lastModified = file.lastModified();
                        Date date = new Date(lastModified);
                        targetLabel = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss", Locale.getDefault()).format(date);
                    }
                }
                // Extension including the dot, empty when the name has none
                int extensionIndex = file.getName().lastIndexOf(".");
                String formatString = extensionIndex >= 0 ? file.getName().substring(extensionIndex) : "";
                String tmpFileName = file.getName();
                // Unless the matching preference is non-zero, the upload name becomes label plus
                // extension: "IMG_7.jpg" becomes "yyyy-MM-dd HH.mm.ss.jpg" filled with the label.
                // isQGenie() picks the qgenie_ preference key.
                if(mServer.isQGenie()){
                    if (mTaskManager.getContext().getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE)
                            .getInt("qgenie_photo_upload_use_original_filename", 0) == 0) {
                        tmpFileName = targetLabel + formatString;
                    }
                }else{
                    if (mTaskManager.getContext().getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE)
                            .getInt("photo_upload_use_original_filename", 0) == 0) {
                        tmpFileName = targetLabel + formatString;
                    }
                }

                // Keeps names unique per server. If another original already received this name,
                // suffixes -1, -2 and so on are tried until one is free. With "A.jpg" mapped to
                // "L.jpg", "B.jpg" wanting "L.jpg" gets "L-1.jpg". The suffixed name is always
                // built from the label. An original already present in the map skips the search
                // and is recorded again with the current name.
                if (mUploadedFileNameMap != null) {
                    HashMap<String, String> uploadedFileNameMap = mUploadedFileNameMap.get(mServer.getUniqueID());
                    if(uploadedFileNameMap != null){
                        if (uploadedFileNameMap.containsValue(tmpFileName) && !uploadedFileNameMap.containsKey(file.getName())) {
                            int suffix = 1;
                            tmpFileName = targetLabel + "-" + String.valueOf(suffix) + formatString;
                            while (uploadedFileNameMap.containsValue(tmpFileName)) {
                                suffix++;
                                tmpFileName = targetLabel + "-" + String.valueOf(suffix) + formatString;
                            }
                        }
                    }else{
                        uploadedFileNameMap = new HashMap<>();
                    }
                    uploadedFileNameMap.put(file.getName(),tmpFileName);
                    mUploadedFileNameMap.put(mServer.getUniqueID(),uploadedFileNameMap);
                }
                // Part header naming the upload. The tailer closes the multipart body after the
                // file bytes.
                mRequestHeader = "--" + BOUNDARY + "\r\n" +
                        "Content-Disposition: form-data;name=\"uploadfile\";filename=\"" + tmpFileName + "\"\r\n" +
                        "Content-Type: application/x-www-form-urlencoded\r\n\r\n";

                /** The tailer of parameters. */
                mRequestTailer = "\r\n" + "--" + BOUNDARY + "--" + "\r\n";
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }

        /**
         * writeTo opens a new FileInputStream on each call, so the body can be written more than
         * once.
         */
        public boolean isRepeatable() {
            return true;
        }

        /**
         * The header is counted in UTF-8 bytes because the upload name can contain non-ASCII
         * characters. The tailer is ASCII, so its char count equals its byte count. Any exception
         * returns -1.
         */
        @Override
        public long getContentLength() {
            try {
                return mRequestHeader.getBytes(HTTP.UTF_8).length
                        + mFile.length()
                        + mRequestTailer.length();
            } catch (Exception e) {
                DebugLog.log(e);
            }
            return -1L;
        }

        @Override
        public InputStream getContent() throws IOException,
                IllegalStateException {
            return new FileInputStream(mFile);
        }

        /**
         * Writes the header, then the file in 4096-byte blocks, then the tailer, and updates
         * progress and speed after each block. It stops early on cancel, at end of file, or once
         * the sent count reaches the total set by uploadFiletoServer. The tailer is written in
         * every case, and both streams are closed in finally.
         */
        public void writeTo(final OutputStream output) throws IOException {
            if (output == null) {
                throw new IllegalArgumentException("Output stream may not be null");
            }
            InputStream instream = new FileInputStream(mFile);
            try {
                long startTime = SystemClock.uptimeMillis();
                byte[] tmp = new byte[4096];
                int len, i;
                output.write(mRequestHeader.getBytes(HTTP.UTF_8));
                i = 1;
                while (!mCancel && ((len = instream.read(tmp)) != -1) && (mTransferedFileLengthInBytes < mTotalFileLengthInBytes)) {
                    if (i % 100 == 0) {
                        System.gc();
                    }
                    i++;
                    output.write(tmp, 0, len);
                    mTransferedFileLengthInBytes += len;
                    // Average speed since this writeTo began, in bytes per second: 8192 bytes
                    // after 2000 ms gives 4096. The value is also published through
                    // CommonResource.
                    mAverageTransferSpeedInBytesPerSecond = (float) mTransferedFileLengthInBytes
                            / ((float) (SystemClock.uptimeMillis() - startTime) / 1000);
                    CommonResource.setAutoPhotoUploadAverageSpeed(mAverageTransferSpeedInBytesPerSecond);
                }

                output.write(mRequestTailer.getBytes());
                output.flush();
            } finally {
                output.close();
                instream.close();
            }
        }

        public boolean isStreaming() {
            return false;
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

    }

    /**
     * Request body for chunked_upload. It holds a Filename text part with a backslash and the
     * upload name, then a Filedata octet-stream part with the bytes from the current offset to the
     * end of the file.
     */
    class ChunkedUploadFileEntity extends AbstractHttpEntity implements Cloneable {
        private File mFile;
        private String mRequestHeader;
        private String mRequestTailer;

        public ChunkedUploadFileEntity(File file, String boundary) {
            try {
                mFile = file;
                setContentType(boundary);

                ExifInterface exif = null;
                try {
                    exif = new ExifInterface(file.getPath());
                } catch (IOException e) {
                    DebugLog.log(e);
                }
                String exifInterface = exif != null ? exif.getAttribute(ExifInterface.TAG_DATETIME) : null;
                String targetLabel;
                if (exifInterface == null) {
                    long lastModified = file.lastModified();
                    Date date = new Date(lastModified);
                    targetLabel = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss", Locale.getDefault()).format(date);
                } else {
                    try {
                        // The EXIF value is parsed as it is, so a date written with slashes or
                        // dashes fails here and the modification time is used instead.
                        Date date = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse(exifInterface);
                        targetLabel = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss").format(date);
                    } catch (Exception e) {
                        DebugLog.log(e);
                        long lastModified = file.lastModified();
                        Date date = new Date(lastModified);
                        targetLabel = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss", Locale.getDefault()).format(date);
                    }
                }
                // Extension including the dot, empty when the name has none
                int extensionIndex = file.getName().lastIndexOf(".");
                String formatString = extensionIndex >= 0 ? file.getName().substring(extensionIndex) : "";
                String tmpFileName = file.getName();
                if(mServer.isQGenie()){
                    if (mTaskManager.getContext().getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE)
                            .getInt("qgenie_photo_upload_use_original_filename", 0) == 0) {
                        tmpFileName = targetLabel + formatString;
                    }
                }else{
                    if (mTaskManager.getContext().getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE)
                            .getInt("photo_upload_use_original_filename", 0) == 0) {
                        tmpFileName = targetLabel + formatString;
                    }
                }

                // Follows the same per-server uniqueness and recording rules as UploadFileEntity.
                if (mUploadedFileNameMap != null) {
                    HashMap<String, String> uploadedFileNameMap = mUploadedFileNameMap.get(mServer.getUniqueID());
                    if(uploadedFileNameMap != null){
                        if (uploadedFileNameMap.containsValue(tmpFileName) && !uploadedFileNameMap.containsKey(file.getName())) {
                            int suffix = 1;
                            tmpFileName = targetLabel + "-" + String.valueOf(suffix) + formatString;
                            while (uploadedFileNameMap.containsValue(tmpFileName)) {
                                suffix++;
                                tmpFileName = targetLabel + "-" + String.valueOf(suffix) + formatString;
                            }
                        }
                    }else{
                        uploadedFileNameMap = new HashMap<>();
                    }
                    uploadedFileNameMap.put(file.getName(),tmpFileName);
                    mUploadedFileNameMap.put(mServer.getUniqueID(),uploadedFileNameMap);
                }
                mRequestHeader = "--" + BOUNDARY + "\r\n" +
                        "Content-Disposition: form-data; name=\"Filename\"\r\n" +
                        "\r\n" +
                        "\\" + tmpFileName + "\r\n" +
                        "--" + BOUNDARY + "\r\n" +
                        "Content-Disposition: form-data; name=\"Filedata\"; " +
                        "filename=\"" + tmpFileName + "\"\r\n" +
                        "Content-Type: application/octet-stream\r\n\r\n";

                mRequestTailer = "\r\n" + "--" + BOUNDARY + "--" + "\r\n";
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }

        public boolean isRepeatable() {
            return true;
        }

        /**
         * Counts only the part still to send. A 120-byte header, a 10000-byte file resumed at 4000
         * and a 13-byte tailer give 6133. It reads mTransferedFileLengthInBytes, so it has to be
         * taken before writeTo advances that value. HttpClient does this when it builds the
         * request headers.
         */
        @Override
        public long getContentLength() {
            try {
                return mRequestHeader.getBytes(HTTP.UTF_8).length
                        + mFile.length()
                        - mTransferedFileLengthInBytes
                        + mRequestTailer.length();
            } catch (Exception e) {
                DebugLog.log(e);
            }
            return -1L;
        }


        @Override
        public InputStream getContent() throws IOException,
                IllegalStateException {
            return new FileInputStream(mFile);
        }

        /**
         * Seeks to the stored offset and writes from there. The offset advances as bytes go out,
         * so a repeated write continues where the last one stopped rather than starting over.
         */
        public void writeTo(final OutputStream output) throws IOException {
            if (output == null) {
                throw new IllegalArgumentException("Output stream may not be null");
            }
            InputStream instream = new FileInputStream(mFile);
            RandomAccessFile raf = null;
            try {
                long startTime = SystemClock.uptimeMillis();
                byte[] tmp = new byte[4096];
                int len, i;
                output.write(mRequestHeader.getBytes(HTTP.UTF_8));
                // Resume from the offset already stored on the server
                raf = new RandomAccessFile(mFile, "r");
                raf.seek(mTransferedFileLengthInBytes);
                i = 1;
                // Ends on cancel, at end of file, or when the offset reaches the total set in
                // chunkedUpload. The tailer is written after the loop in every case.
                while (!mCancel && ((len = raf.read(tmp)) != -1) && (mTransferedFileLengthInBytes < mTotalFileLengthInBytes)) {
                    if (i % 100 == 0) {
                        System.gc();
                    }
                    i++;
                    output.write(tmp, 0, len);
                    mTransferedFileLengthInBytes += len;
                    mAverageTransferSpeedInBytesPerSecond = (float) mTransferedFileLengthInBytes
                            / ((float) (SystemClock.uptimeMillis() - startTime) / 1000);
                    CommonResource.setAutoPhotoUploadAverageSpeed(mAverageTransferSpeedInBytesPerSecond);
                }


                output.write(mRequestTailer.getBytes());
                output.flush();
            } finally {
                if (raf != null) {
                    raf.close();
                }
                output.close();
                instream.close();
            }
        }

        public boolean isStreaming() {
            return false;
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

    }

    /**
     * URLEncoder form-encodes a space as '+'. This turns each '+' into %20 for use in URL values:
     * "My Photos" becomes "My+Photos" and then "My%20Photos". A literal plus is already encoded as
     * %2B, so only spaces are affected.
     */
    private static String replaceBlank(String str) {
        String dest = str;
        if (str.contains("+")) {
            dest = str.replace("+", "%20");
        }
        return dest;
    }

    /**
     * Builds the upload name the way the entities do (label or original name) but without the
     * uniqueness suffix or the EXIF separator step. It then sends func=stat for that name in the
     * destination folder. It returns true when the reply mentions epochmt and some entry in datas
     * has an epochmt that is neither empty nor "0". Any failure returns false, so an error never
     * causes a skip.
     */
    private boolean checkUploadFileExistOnNAS() {
        try {
            String cgi = HttpRequestConfig.getCgiFile(mSession.getServer().getQsyncVersion());
            File file = new File(mSrcFileName);
            if (file.exists()) {

                ExifInterface exif = null;
                try {
                    exif = new ExifInterface(file.getPath());
                } catch (IOException e) {
                    DebugLog.log(e);
                }
                String exifInterface = exif != null ? exif.getAttribute(ExifInterface.TAG_DATETIME) : null;
                String targetLabel;
                if (exifInterface == null) {
                    long lastModified = file.lastModified();
                    Date date = new Date(lastModified);
                    targetLabel = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss", Locale.getDefault()).format(date);
                } else {
                    try {
                        Date date = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse(exifInterface);
                        targetLabel = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss").format(date);
                    } catch (Exception e) {
                        DebugLog.log(e);
                        Date date = new Date(file.lastModified());
                        targetLabel = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss", Locale.getDefault()).format(date);
                    }
                }
                // Extension including the dot, empty when the name has none
                int extensionIndex = file.getName().lastIndexOf(".");
                String formatString = extensionIndex >= 0 ? file.getName().substring(extensionIndex) : "";
                String tmpFileName = file.getName();
                // Uses the same preference keys as the entities: the qgenie_ key when isQGenie()
                // is set, the plain key otherwise. A value of 0 means the label name is checked.
                if (mTaskManager.getContext().getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE)
                        .getInt(mServer.isQGenie() ? "qgenie_photo_upload_use_original_filename"
                                : "photo_upload_use_original_filename", 0) == 0) {
                    tmpFileName = targetLabel + formatString;
                }


                String dstFolderPath = replaceBlank(URLEncoder.encode(mDstFolderPath, "UTF-8"));
                String newFileName = replaceBlank(URLEncoder.encode(tmpFileName, "UTF-8"));

                String url = mSession.getSSL() + mSession.getServerHost() + mSession.getPort() + cgi
                        + "func=stat"
                        + "&sid=" + mSession.getSid()
                        + "&file_total=" + 1
                        + "&path=" + dstFolderPath
                        + "&file_name=" + newFileName;
                if (mDstFolderPath.startsWith("/home/.Qsync")) {
                    url = mSession.getSSL() + mSession.getServerHost() + mSession.getPort() + cgi
                            + "func=stat"
                            + "&sid=" + mSession.getQsyncSid()
                            + "&file_total=" + 1
                            + "&path=" + dstFolderPath
                            + "&file_name=" + newFileName;
                }
                String responseStr = HttpRequestHelper.get(url, mSession);
                // A plain text check comes first. A reply without epochmt has no entry worth
                // parsing and falls through to false.
                if (responseStr != null && responseStr.contains("epochmt")) {
                    JSONObject objResponse = new JSONObject(responseStr);
                    JSONArray datasResponse = new JSONArray(objResponse.getString("datas").toString());

                    for (int i = 0; i < datasResponse.length(); i++) {
                        JSONObject fileObject = datasResponse.getJSONObject(i);
                        String epochmt = fileObject.getString("epochmt");
                        // An entry with an empty or zero modification time is not counted as an
                        // existing file.
                        if (epochmt.equals("") == false && epochmt.equals("0") == false) {
                            return true;
                        }
                    }

                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return false;
    }

    public boolean isSSLCertificatePass() {
        return isSSLCertificatePass;
    }

    /**
     * Applied to mServer on the next call(), after the server record has been reloaded.
     */
    public void setSSLCertificatePass(boolean sslCertificatePass) {
        isSSLCertificatePass = sslCertificatePass;
    }
}
