/*
 * Uploads one local file to a folder on a remote server and reports the outcome to Observers; the
 * task runs once per call() on a worker thread. call() checks its settings, reloads the stored
 * server record, applies the network policy and gets a session. It then creates the parent folder
 * and, if asked, skips files that already exist. On firmware 4.0.0 or later it tries the resumable
 * path (start_chunked_upload or get_chunked_upload_status, then chunked_upload) and otherwise
 * sends one multipart POST. The byte counter mTransferedFileLengthInBytes is shared: the inner
 * entity classes advance it while writing, getProgress reads it, and for chunked uploads it is
 * also the resume offset. Setters must be called before call(); cancel() may be called from
 * another thread at any time.
 */
package com.zendavel.qsync.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.zendavel.qsync.common.util.HttpRequestHelper;
import com.zendavel.qsync.controller.ListController;
import com.zendavel.qsync.filestation.HttpRequestConfig;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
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
import java.util.Observable;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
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
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs one upload per call() and hands the finished QfileTaskResult to Observers as the notify
 * argument, whether the upload succeeded, failed or threw.
 */
public class QfileUploadTask extends Observable implements Callable<QfileTaskResult>
{
	/**
	 * Values of the JSON "status" field from the chunked-upload requests; the shown code compares
	 * only against the SUCCESS values.
	 */
	public final static int GET_CHUNKED_UPLOAD_STATUS_SUCCESS = 0;
	public final static int GET_CHUNKED_UPLOAD_STATUS_ERR_QBOX_NO_SUCH_USER = -4;
	public final static int GET_CHUNKED_UPLOAD_STATUS_WFM2_FILE_NO_EXIST = 5;
	public final static int START_CHUNKED_UPLOAD_STATUS_SUCCESS = 0;
	public final static int START_CHUNKED_UPLOAD_STATUS_ERR_QBOX_NO_SUCH_USER = -4;
	public final static int START_CHUNKED_UPLOAD_STATUS_WFM2_OPEN_FILE_FAIL = 7;
	public final static int START_CHUNKED_UPLOAD_STATUS_WFM2_PERMISSION_DENY = 4;

	private QCL_Server 		mServer 							= null;
	private QCL_FileItem 	mFileItem							= null;
	private QCL_Session 	mSession 							= null;
	private String 			mSrcFileName 						= "";
	private String 			mDstFolderPath 						= "";
	/**
	 * Kept across runs of the same task, so a later call() (for example after retry()) can ask the
	 * server how much of this upload id it already holds and resume from there.
	 */
	private String 			mUploadId 							= "";
	/**
	 * The first component of the destination, e.g. "/Public/docs/2" gives "/Public"; sent as
	 * upload_root_dir in every chunked request.
	 */
	private String 			mTempDstRootFolderPath		 		= "";
	/**
	 * Written by the entity writeTo loops on the thread running the HTTP request and read by
	 * getProgress; in chunked mode it also holds the byte offset the upload resumes from.
	 */
	private long 			mTransferedFileLengthInBytes 		= 0;
	private long 			mTotalFileLengthInBytes 			= 0;
	private float 			mAverageTransferSpeedInBytesPerSecond = 0;
	private long 			mFileLastModifiedTime 				= 0;
	private int 			mNetworkPolicy 						= 0;
	private int 			mOverwritePolicy					= QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;
	private Context			mContext                    		= null;
	/**
	 * Volatile because cancel() sets it from another thread while the write and response-read
	 * loops poll it.
	 */
	private volatile boolean	mCancel                     		= false;
	private HttpClient		mHttpClient                 		= null;
	private HttpPost		mHttpPost                   		= null;
	private QBW_CommandResultController	mCommandResultController = null;
	/**
	 * Set by retry() so the next session acquisition also asks for cloud link info; call() clears
	 * it right after that one use.
	 */
	private boolean			mGetCloudLinkInfo					= false;
	private HttpParams 					mHttpParams;

	private ThreadSafeClientConnManager mClientConnectionManager;
	private HttpContext mHttpContext;
	private boolean mForce3GTransfer						= false;
	private boolean isSSLCertificatePass = false;
	
	private OnUploadTaskListener	mOnUploadTaskListener = null;
	
	/**
	 * Called from setAverageSpeed, so it runs on whatever thread writes the request body, once per
	 * 4096-byte block.
	 */
	public interface OnUploadTaskListener {
		public abstract void onUploadTask(float averageSpeedInBytesPerSecond);
	}
	
	public QfileUploadTask() {
	}

	@Override
	public QfileTaskResult call() {
		// Resets per-run state so a task object can be queued again after a cancel or failure.
		mCancel = false;
		DebugLog.log("++++++++");
		mTransferedFileLengthInBytes = 0;
		QfileTaskResult returnValue = null;
		Object userObj = null;
		mHttpClient = null;
		mHttpPost = null;
		// A fresh controller for each run; cancel() reads this field to interrupt session
		// acquisition while it is in progress.
		mCommandResultController = new QBW_CommandResultController();

		try {
			returnValue = new QfileTaskResult();
			// userObj is what finally passes to notifyObservers, so observers receive this result
			// even on the early returns below.
			userObj = returnValue;
			returnValue.mFileItem = mFileItem;
			// Transfer status 1 is set before validation, so an item whose settings are invalid
			// still shows this status.
			if (mFileItem != null)
				mFileItem.setTransferStatus(1);

			// Each missing setting ends the run with INVALIDPARAM before any network work is done.
			if(mServer == null) {
				returnValue.setError(QfileTaskResult.ReturnCode.INVALIDPARAM);
				return returnValue;
			}
			
			if(mSrcFileName.length() <= 0) {
				returnValue.setError(QfileTaskResult.ReturnCode.INVALIDPARAM);
				return returnValue;	
			}
			if(mDstFolderPath.length() <= 0) {
				returnValue.setError(QfileTaskResult.ReturnCode.INVALIDPARAM);
				return returnValue;
			}
			if(mFileItem == null) {
				returnValue.setError(QfileTaskResult.ReturnCode.INVALIDPARAM);
				return returnValue;
			}
			if(mContext == null) {
				DebugLog.log("mContext == null");
				returnValue.setError(QfileTaskResult.ReturnCode.INVALIDPARAM);
				return returnValue;
			}
			if(QBW_SessionManager.getSingletonObject() == null) {
				returnValue.setError(QfileTaskResult.ReturnCode.INVALIDPARAM);
				return returnValue;
			}

			// With no network the item gets status 3 and the run ends with FAILED without
			// contacting the server.
			if(QCL_NetworkCheck.networkIsAvailable(mContext) == false) {
				mFileItem.setTransferStatus(3);
				returnValue.setError(QfileTaskResult.ReturnCode.FAILED);
				return returnValue;
			}

			DebugLog.log("mServer.getUniqueID(): "+mServer.getUniqueID());
			QBW_ServerController serverController = new QBW_ServerController(mContext);
			// Prefers the stored server record over the one passed to setServer; if the record is
			// missing, the task's own server is used instead.
			QCL_Server dbServer = serverController.getServer(mServer.getUniqueID());
			if(dbServer == null)
			{
				DebugLog.log("server is null!!!");
				dbServer = mServer;
			}
			// When the stored record does not remember its password, the password set on this task
			// is put into it so the session can still log in.
			if(!dbServer.getDoRememberPassword().equals("1"))
				dbServer.setPassword(mServer.getPassword());
			mServer = new QCL_Server(dbServer);
			
			// Only a true flag is applied; a false flag leaves whatever the stored record already
			// holds.
			if (isSSLCertificatePass) {
				mServer.setSslCertificatePass(true);
			}
			
			// The Wi-Fi-only rule applies only when not forced, when the "wifi_only" preference is
			// 1 and the network policy is 1; then any available connection of a type other than 2
			// stops the run with status 7 and FAILED_WIFI_ONLY.
			if(!mForce3GTransfer)
			{
				SharedPreferences settings = mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
				if ((settings.getInt("wifi_only", 0) == 1) && (mNetworkPolicy == 1)) {
					if( QCL_NetworkCheck.isAvailable() ) {
						if(QCL_NetworkCheck.getConnectiveType() != 2) {
							mFileItem.setTransferStatus(7);
							returnValue.setError(QfileTaskResult.ReturnCode.FAILED_WIFI_ONLY);
							return returnValue;
						}
					}
				}
			}
			DebugLog.log("mDstFolderPath: "+mDstFolderPath);
			// A leading slash makes the first element empty: "/Public/docs".split("/") gives ["",
			// "Public", "docs"], so paths[1] is the root folder name.
			String[] paths = mDstFolderPath.split("/");
			DebugLog.log("paths.length: "+paths.length);
			if(paths != null && paths.length>0)
			{
				mTempDstRootFolderPath = "/"+paths[1];
				DebugLog.log("mTempDstRootFolderPath: "+mTempDstRootFolderPath);
			}
			// The controller collects the login error code; mGetCloudLinkInfo is passed once and
			// then cleared so later runs do not ask again unless retry() sets it.
			mSession = QBW_SessionManager.getSingletonObject().acquireSession(mServer, mGetCloudLinkInfo, mCommandResultController);
			mGetCloudLinkInfo = false;

			// Error code 3 maps to AUTHFAILED, 41 to FAILED_SSLCERTIFICATE, 49 to
			// FAILED_TWOSTEP_VERIFY and any other code to FAILED; after a cancel no error is set
			// here.
			if((mSession == null) || (mSession.getSid().length() <= 0) || (mCommandResultController.getErrorCode() != 0)) {
				if (!mCancel) {
					if (mCommandResultController.getErrorCode() == 3) {
						returnValue.setError(QfileTaskResult.ReturnCode.AUTHFAILED);
					} else if (mCommandResultController.getErrorCode() == 41) {
						returnValue.setError(QfileTaskResult.ReturnCode.FAILED_SSLCERTIFICATE);
					} else if (mCommandResultController.getErrorCode() == 49) {
						returnValue.setError(QfileTaskResult.ReturnCode.FAILED_TWOSTEP_VERIFY);
					} else {
						returnValue.setError(QfileTaskResult.ReturnCode.FAILED);
					}
				}
				return returnValue;
			}

			// Destinations under the /home/.Qsync prefix use a separate sid, so the run fails when
			// the session has none.
			if(mDstFolderPath.startsWith("/home/.Qsync")) {
				if(mSession.getQsyncSid().length() == 0) {
					returnValue.setError(QfileTaskResult.ReturnCode.FAILED);
					return returnValue;
				}
			}

			// Makes sure the destination folder exists by creating its last component in its
			// parent, e.g. "/Public/docs/new" gives addFolder(session, "/Public/docs", "new"); for
			// "/Public" the slash is at index 0 and nothing is created.
			int nPos = mDstFolderPath.lastIndexOf("/");
			if (nPos > 0)
				ListController.addFolder(mSession, mDstFolderPath.substring(0, nPos), mDstFolderPath.substring(nPos + 1, mDstFolderPath.length()), null);

			// With the skip-existing policy the NAS is asked about the file first; the local size
			// is still recorded as the total so that skipped files count toward overall sizes, and
			// the item gets status 6.
			if (mOverwritePolicy == QCL_FileTransferPolicy.OVERWRITE_RULE_SKIP_EXISTING) {
				boolean bIsRemoteFileExisted = checkUploadFileExistOnNAS();
				DebugLog.log("File exist on NAS: " + bIsRemoteFileExisted + ", File name: " + mSrcFileName);
				if (bIsRemoteFileExisted) {
					// Update TotalFileSize when skip files
					File localFile = new File(mSrcFileName);
					if (localFile.exists()) {
						mTotalFileLengthInBytes = localFile.length();
					}
					mFileItem.setTransferStatus(6);
					returnValue.setError(QfileTaskResult.ReturnCode.SKIPPED);
					return returnValue;
				}
			}

			// The HTTP client is built after the session exists because its schemes use the
			// session port; it is shut down both below and in finally, and the second shutdown
			// does nothing.
			initHttpClient();
			boolean uploadResult = false;
			// Firmware 4.0.0 or later tries the resumable path first. If that fails without a
			// cancel, with the network up and outside the /home/.Qsync prefix, the controller is
			// reset, a session is acquired again and a plain upload is tried.
			if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", mSession.getFirmwareVersion())) {
				DebugLog.log("resumeUploadFiletoServer() called");
				uploadResult = resumeUploadFiletoServer();
				if (!uploadResult && !mCancel && QCL_NetworkCheck.networkIsAvailable(mContext) && !mDstFolderPath.startsWith("/home/.Qsync")) {
					mCommandResultController.reset();
					mSession = QBW_SessionManager.getSingletonObject().acquireSession(mServer, mCommandResultController);
					uploadResult = uploadFiletoServer();
				}
			} else {
				uploadResult = uploadFiletoServer();
			}
			
			deinitHttpClient();

			if( uploadResult == true) {
				mFileItem.setTransferStatus(2);
				returnValue.setError(QfileTaskResult.ReturnCode.SUCCESS);
				return returnValue;
			} else {
				// A failed upload that was not cancelled is FAILED; after a cancel, the Wi-Fi rule
				// is checked again so that a cancel caused by leaving the allowed network reports
				// FAILED_WIFI_ONLY instead of CANCELED.
				if (!mCancel) {
					returnValue.setError(QfileTaskResult.ReturnCode.FAILED);
					return returnValue;
				} else {
					if (!mForce3GTransfer) {
						if ((QCL_NetworkCheck.isAvailable()) && (QCL_NetworkCheck.getConnectiveType() != 2)) {
							SharedPreferences settings = mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
							if ((settings.getInt("wifi_only", 0) == 1) && (mNetworkPolicy == 1)) {
								mFileItem.setTransferStatus(7);
								returnValue.setError(QfileTaskResult.ReturnCode.FAILED_WIFI_ONLY);
								return returnValue;
							}
						}
					}
					returnValue.setError(QfileTaskResult.ReturnCode.CANCELED);
					return returnValue;
				}
			}
		} catch(Exception e) {
			DebugLog.log(e);
			returnValue.setError(QfileTaskResult.ReturnCode.EXCEPTIONTHROWN);
			returnValue.setException(e);
			return returnValue;
		} finally {
			// Runs after every return above, so observers are notified exactly once per call();
			// setChanged is needed because Observable skips notifyObservers unless the changed
			// flag is set.
			deinitHttpClient();
			setChanged();
			notifyObservers(userObj);
			DebugLog.log("--------");
		}	
	}
	
	public QCL_Server getServer() {
		// Returns a new QCL_Server built from the field on each call, not the field itself.
		return new QCL_Server(mServer);
	}
	
	public void setServer(QCL_Server server) {
		mServer = new QCL_Server(server);
	}
	
	public QCL_FileItem getFileItem() {
		return mFileItem;
	}
	
	public void setFileItem(QCL_FileItem fileItem) {
		mFileItem = fileItem;
	}
	
	public QCL_Session getUser() {
		// Returns the field itself, unlike setUser, which stores a new QCL_Session built from its
		// argument.
		return mSession;
	}
	
	public void setUser(QCL_Session user) {
		if(user != null) {
			mSession = new QCL_Session(user);	
		} else {
			mSession = null;
		}
	}
	
	public String getServerHost() {
		if(mServer != null) {
			return mServer.getHost();	
		} else {
			return null;
		}
	}
	
	public String getServerName() {
		if (mServer != null)
			return mServer.getName();
		else
			return null;
	}

	public String getLocalFileName() {
		return new String(mSrcFileName);
	}
	
	/**
	 * The total length is updated only if the file exists; otherwise the previous total is kept.
	 */
	public void setLocalFileName(String fileName) {
		mSrcFileName = new String(fileName);
		// Update mTotalFileLengthInBytes when set mSrcFileName
		File file = new File(mSrcFileName);
		if (file.exists()) {
			mTotalFileLengthInBytes = file.length();
		}
	}
	
	public String getRemoteFolderPath() {
		return new String(mDstFolderPath);
	}
	
	public void setRemoteFolderPath(String folderPath) {
		mDstFolderPath = new String(folderPath);
	}
	
	/**
	 * Percent as an integer rounded down, e.g. 512 of 2048 bytes gives (0.25 * 100) = 25; it stays
	 * 0 while the total is 0.
	 */
	public int getProgress() {
		int progress = 0;
		
		if(mTotalFileLengthInBytes > 0) {
			progress = (int)(((float)mTransferedFileLengthInBytes / mTotalFileLengthInBytes) * 100);
		}
		
		return progress;
	}

	public long getTransferedFileLengthInBytes() {
		return mTransferedFileLengthInBytes;
	}

	public void setTransferedFileLengthInBytes(long transferedFileLengthInBytes) {
		mTransferedFileLengthInBytes = transferedFileLengthInBytes;
	}

	public long getTotalFileLengthBytes() {
		return mTotalFileLengthInBytes;
	}

	public void setTotalFileLengthBytes(long fileLengthInBytes) {
		mTotalFileLengthInBytes = fileLengthInBytes;
	}
	
	public float getAverageSpeed() {
		return mAverageTransferSpeedInBytesPerSecond;
	}

	/**
	 * Notifies the listener synchronously on the calling thread, including the reset to 0 at the
	 * start of each upload.
	 */
	public void setAverageSpeed(float averageSpeedInBytesPerSecond) {
		mAverageTransferSpeedInBytesPerSecond = averageSpeedInBytesPerSecond;
		if (mOnUploadTaskListener != null) {
			mOnUploadTaskListener.onUploadTask(averageSpeedInBytesPerSecond);
		}
	}
	
	public int getNetworkPolicy() {
		return mNetworkPolicy;
	}

	public void setNetworkPolicy(int networkPolicy) {
		this.mNetworkPolicy = networkPolicy;
	}
	
	public int getOverwritePolicy() {
		return mOverwritePolicy;
	}

	public void setOverwritePolicy(int overwritePolicy) {
		this.mOverwritePolicy = overwritePolicy;
	}
	
	public boolean isForce3GTransfer() {
		return mForce3GTransfer;
	}

	public void setForce3GTransfer(boolean bValue) {
		this.mForce3GTransfer = bValue;
	}
	
	/**
	 * Prepares the task to be run again: asks for cloud link info on the next login and zeroes
	 * status, progress and speed, but keeps mUploadId so a chunked upload can resume.
	 */
	public void retry() {
		mGetCloudLinkInfo = true;
		mFileItem.setTransferStatus(0);
		setTransferedFileLengthInBytes(0);
		setAverageSpeed(0);
	}
	
	public Context getContext() {
		return mContext;
	}

	public void setContext(Context context) {
		mContext = context;
	}
	
	/**
	 * The flag is set first so the body-writing and response-reading loops stop at their next
	 * check.
	 */
	public void cancel() {
		mCancel = true;

		// abort() runs on a new thread so cancel() returns without waiting for the request to be
		// torn down.
		Thread cancelThread = new Thread() {			
			public void run() {		
				if (mHttpPost != null) {
					mHttpPost.abort();
					mHttpPost = null;
				}
			}
		};
		cancelThread.start();
		
		// Reads the field into a local once, so the null check and the cancel act on the same
		// object.
		QBW_CommandResultController controller = mCommandResultController;
		if (controller != null)
			controller.cancel();
	}
	
	public boolean isCancelled() {
		return mCancel;
	}

	/**
	 * Uses the session port for both http and https when a session exists, and the default SSL-off
	 * and SSL-on ports otherwise.
	 */
	private void initHttpClient() {
		SchemeRegistry schemeRegistry = new SchemeRegistry();

		if (mSession == null) {
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), QCL_QNAPCommonResource.SYSTEM_PORT_SSL_OFF_INT));
			schemeRegistry.register(new Scheme("https", new QCL_EasySSLSocketFactory(mServer.getUniqueID(), mServer.isSslCertificatePass()), QCL_QNAPCommonResource.SYSTEM_PORT_SSL_ON_INT));
		} else {
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), mSession.getPortInt()));
			schemeRegistry.register(new Scheme("https", new QCL_EasySSLSocketFactory(mServer.getUniqueID(), mServer.isSslCertificatePass()), mSession.getPortInt()));
		}

		mHttpParams = new BasicHttpParams();
		// At most 10 pooled connections in total and 3 per route, no Expect: 100-continue
		// handshake, HTTP/1.1, and 30-second connect and read timeouts.
		mHttpParams.setParameter("http.conn-manager.max-total", 10);
		mHttpParams.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean(3));
		mHttpParams.setParameter("http.protocol.expect-continue", false);
		HttpProtocolParams.setVersion(mHttpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(mHttpParams, "utf8");
		HttpConnectionParams.setConnectionTimeout(mHttpParams, 30000);
		HttpConnectionParams.setSoTimeout(mHttpParams, 30000);
		// Each call builds a new connection manager and client, so it must be paired with
		// deinitHttpClient to release the previous pool.
		mClientConnectionManager = new ThreadSafeClientConnManager(mHttpParams, schemeRegistry);
		mHttpContext = new BasicHttpContext();	
		mHttpClient = new DefaultHttpClient(mClientConnectionManager, mHttpParams);
	}
	
	private void deinitHttpClient() {
		// Shutting down the manager closes its connections; clearing the field makes a repeat call
		// a no-op.
		if (mClientConnectionManager != null) {
			mClientConnectionManager.shutdown();
			mClientConnectionManager = null;
		}
	}
	
	/**
	 * Picks the resume offset and then uploads. A known upload id whose server size is 0 or more
	 * resumes at that size (e.g. 1048576 means the first MiB is skipped). An unknown or rejected
	 * id starts a new upload at offset 0. If no upload id can be obtained, the whole file is sent
	 * by uploadFiletoServer.
	 */
	private boolean resumeUploadFiletoServer() {

		boolean bSuccess = false;
		
		if (mUploadId != null && !mUploadId.equals("")) {
			long status = getChunkedUploadStatus();
			if (status >= 0) {
				mTransferedFileLengthInBytes = status;
				bSuccess = true;
			} else {
				mTransferedFileLengthInBytes = 0;
				bSuccess = startChunkedUpload();		
			}
		} else {
			bSuccess  = startChunkedUpload();	
		}
		
		if (bSuccess) {
			bSuccess = chunkedUpload();
		} else {
			bSuccess = uploadFiletoServer();
		}
		
		return bSuccess;
	}

	/**
	 * Sends the whole file in one multipart POST and returns true only when the server replies 200
	 * with JSON status 1; a missing local file returns false without any request.
	 */
	private boolean uploadFiletoServer() {
		
		DebugLog.log("uploadFiletoServer() called");
		boolean bSuccess = false;
		
		try {
			String cgi_file = HttpRequestConfig.getCgiFile(mSession.getServer().getQsyncVersion());

			File uploadFile = new File(mSrcFileName);
			if (uploadFile.exists()) {
				// Update TransferredFileSize & TotalFileSize & AverageSpeed when upload files
				mTransferedFileLengthInBytes = 0;  // 0 for not using resume upload
				mTotalFileLengthInBytes = uploadFile.length();
				setAverageSpeed(0);
				
				DebugLog.log("uploadFile.getPath(): "+uploadFile.getPath());
				DebugLog.log("mTotalFileLengthInBytes: "+mTotalFileLengthInBytes);
				DebugLog.log("mDstFolderPath: "+mDstFolderPath);
				
				// Builds the progress key, e.g. "/Public/my docs" becomes "-Public-my docs-", then
				// "-Public-my+docs-" after encoding and "-Public-my%20docs-" after replaceBlank;
				// the encoded file name is appended to it.
				String Prefix = URLEncoder.encode(mDstFolderPath.replace("/", "-")+"-", "UTF-8");
				Prefix          = replaceBlank(Prefix);
				String destPath = URLEncoder.encode(mDstFolderPath, "UTF-8");
				destPath = replaceBlank(destPath);
				String sid = mSession.getSid();
				// Requests to the /home/.Qsync prefix must carry that session's separate sid, as
				// in every request method below.
				if(mDstFolderPath.startsWith("/home/.Qsync")) {
					sid = mSession.getQsyncSid();
				}

				String fileName = replaceBlank(URLEncoder.encode(uploadFile.getName()));
				// overwrite is 1 only for the OVERWRITE policy and 0 for any other policy.
				String destUrl = mSession.getSSL() + mSession.getServerHost() + mSession.getPort() + cgi_file + "func=upload&type=standard&sid=" + sid +
						"&dest_path=" + destPath + "&overwrite=" + ((mOverwritePolicy == QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE) ? 1 : 0) + "&progress=" + Prefix + fileName;
				
				mHttpPost = new HttpPost(destUrl);
				
				// Must match the boundary the entity writes into its body.
				final String boundary = "*****";
				UploadFileEntity entity = new UploadFileEntity(uploadFile, "multipart/form-data;boundary=" + boundary);
				// Not chunked, so the client sends a Content-Length taken from the entity's
				// getContentLength.
				entity.setChunked(false);
				//Force multipart body length computed in advance 
				// Sets the Content-Encoding header
				entity.setContentEncoding("UTF-8");
				DebugLog.log("contentLength: "+entity.getContentLength());
				mHttpPost.setEntity(entity);	
				
				HttpResponse response = mHttpClient.execute(mHttpPost, mHttpContext);
				StatusLine statusReply = response.getStatusLine();
				if (statusReply.getStatusCode() == HttpStatus.SC_OK) {
					//Read the content stream
					InputStream instream = response.getEntity().getContent();
					StringBuffer buffer = new StringBuffer();
		            int l = 1;
					// Reads the reply one byte at a time until end of stream or a cancel; a
					// cancelled read leaves partial JSON, which throws in the parse below and is
					// caught.
					while (!mCancel) {
		               int ch = instream.read();
		               if (ch == -1) {
		                  break;
		               }
		               l++;
		               if(l % 100 == 0)
		            	   System.gc();
		               buffer.append((char) ch);
		            }
					DebugLog.log("response:"+buffer.toString().trim());
					// status 1: the NAS holds the file
					bSuccess = new JSONObject(buffer.toString().trim()).getInt("status") == 1;
				} else {
					DebugLog.log("statusLine.getStatusCode(): "+statusReply.getStatusCode());
				}	
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}
		
		return bSuccess;
	}
	
	/**
	 * Returns the byte count the server already holds for mUploadId, or -1 when the reply is null,
	 * has a non-zero status or any step throws; callers treat a negative value as "start again".
	 */
	private long getChunkedUploadStatus() {
		long result = -1;

		try {
			String destPath = URLEncoder.encode(mDstFolderPath, "UTF-8");
			destPath        = replaceBlank(destPath);
			String temp     = URLEncoder.encode(mTempDstRootFolderPath, "UTF-8");
			temp            = replaceBlank(temp);
			                  
			String sid = mSession.getSid();
			if(mDstFolderPath.startsWith("/home/.Qsync")) {
				sid = mSession.getQsyncSid();
			}

			// Uses the fixed utilRequest.cgi path instead of the versioned CGI file the other
			// requests use.
			String destUrl = mSession.getSSL() + mSession.getServerHost() + mSession.getPort() + "/cgi-bin/filemanager/utilRequest.cgi" + "?func=get_chunked_upload_status&sid=" + sid + 
										"&upload_id=" + mUploadId + "&upload_root_dir=" + temp;

			// The sid is masked before logging so the session id does not end up in the log.
			DebugLog.log("destUrl: "+destUrl.replace("sid=" + sid, "sid=***"));
			String response = HttpRequestHelper.get(destUrl, mSession);
			DebugLog.log("response: "+response);
			if (response != null) {
				JSONObject jsonObject = new JSONObject(response);
				int status = jsonObject.getInt("status");
				if (status == GET_CHUNKED_UPLOAD_STATUS_SUCCESS) {
					String size = jsonObject.getString("size");
					result = Long.parseLong(size);
				}
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}
		
		return result;
	}

	/**
	 * Asks the server to drop the partial upload named by mUploadId under the root folder; any
	 * error is only logged and nothing is returned.
	 */
	private void deleteChunkedUploadfile() {
		try {
			String cgi_file = HttpRequestConfig.getCgiFile(mSession.getServer().getQsyncVersion());
			String temp     = URLEncoder.encode(mTempDstRootFolderPath, "UTF-8");
			temp            = replaceBlank(temp);
			                  
			String sid = mSession.getSid();
			if(mDstFolderPath.startsWith("/home/.Qsync")) {
				sid = mSession.getQsyncSid();
			}
			String destUrl = mSession.getSSL() + mSession.getServerHost() + mSession.getPort() + cgi_file + "func=delete_chunked_upload_file&sid=" + sid + 
							 "&upload_id=" + mUploadId + "&upload_root_dir=" + temp;
			DebugLog.log("destUrl: "+destUrl.replace("sid=" + sid, "sid=***"));
			String response = HttpRequestHelper.get(destUrl, mSession);
			DebugLog.log("response: "+response);
			if (response != null) {
				JSONObject jsonObject = new JSONObject(response);
				int status = jsonObject.getInt("status");
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}
	}

	/**
	 * Gets a new upload id for the root folder and stores it in mUploadId; returns true only for
	 * status 0 with a non-empty id.
	 */
	private boolean startChunkedUpload() {
 
		boolean bSuccess = false;
		try {
			String cgi_file = HttpRequestConfig.getCgiFile(mSession.getServer().getQsyncVersion());
			
			String destPath = URLEncoder.encode(mTempDstRootFolderPath, "UTF-8");
			destPath        = replaceBlank(destPath);
			                  
			String sid = mSession.getSid();
			if(mDstFolderPath.startsWith("/home/.Qsync")) {
				sid = mSession.getQsyncSid();
			}
			String destUrl = mSession.getSSL() + mSession.getServerHost() + mSession.getPort() + cgi_file + "func=start_chunked_upload&sid=" + sid +
							 "&upload_root_dir=" + destPath;
			DebugLog.log("destUrl: "+destUrl.replace("sid=" + sid, "sid=***"));
			String response = HttpRequestHelper.get(destUrl, mSession);
			DebugLog.log("response: "+response);
			if (response != null) {
				JSONObject jsonObject = new JSONObject(response);
				int status = jsonObject.getInt("status");
				if (status == START_CHUNKED_UPLOAD_STATUS_SUCCESS) {
					mUploadId = jsonObject.getString("upload_id");					
					if (mUploadId != null && mUploadId.length() > 0) {
					 	bSuccess = true;
					}
				} else {
					DebugLog.log("status: "+status);
				}
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}
		
		return bSuccess;
	}
	
	/**
	 * Sends the bytes from offset mTransferedFileLengthInBytes to the end and returns true only on
	 * a 200 reply with JSON status 1 and no cancel.
	 */
	private boolean chunkedUpload() {

		boolean bSuccess = false;
 
		try {
			String cgi_file = HttpRequestConfig.getCgiFile(mSession.getServer().getQsyncVersion());

			File uploadFile = new File(mSrcFileName);
			if (uploadFile.exists()) {
					
				// Update TotalFileSize & AverageSpeed when upload files
				mTotalFileLengthInBytes = uploadFile.length();
				setAverageSpeed(0);
			
				DebugLog.log("uploadFile.getPath(): "+uploadFile.getPath());
				DebugLog.log("mTotalFileLengthInBytes: "+mTotalFileLengthInBytes);
				DebugLog.log("mDstFolderPath: "+mDstFolderPath);

				String destPath = URLEncoder.encode(mDstFolderPath, "UTF-8");
				destPath        = replaceBlank(destPath);				
				String temp     = URLEncoder.encode(mTempDstRootFolderPath, "UTF-8");
				temp            = replaceBlank(temp);

				String sid = mSession.getSid();
				if(mDstFolderPath.startsWith("/home/.Qsync")) {
					sid = mSession.getQsyncSid();
				}
				// mtime is the local modification time in whole seconds (1234567 ms becomes 1234),
				// and settime=1 sends it with the request; filesize is the full length, while
				// offset marks where this body starts.
				String destUrl = mSession.getSSL() + mSession.getServerHost() + mSession.getPort() + cgi_file + "func=chunked_upload" + "&sid=" + sid + 
								 "&upload_id=" + mUploadId + "&settime=1" + "&mtime=" + (uploadFile.lastModified() / 1000) + "&offset=" + mTransferedFileLengthInBytes + "&dest_path=" + destPath +
								 "&overwrite=" + ((mOverwritePolicy == QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE) ? 1 : 0) + "&filesize=" + mTotalFileLengthInBytes +
								 "&upload_root_dir=" + temp;
				DebugLog.log("destUrl: "+destUrl.replace("sid=" + sid, "sid=***"));
				mHttpPost = new HttpPost(destUrl);				
				
				final String boundary = "*****";
				// The body holds only the remaining bytes, so getContentLength must be read before
				// writeTo moves the offset.
				ChunkedUploadFileEntity entity = new ChunkedUploadFileEntity(uploadFile, "multipart/form-data;boundary=" + boundary);
				entity.setChunked(false);
				//Force multipart body length computed in advance 
				// Sets the Content-Encoding header
				entity.setContentEncoding("UTF-8");
				DebugLog.log("contentLength: "+entity.getContentLength());
				mHttpPost.setEntity(entity);	
	
				HttpResponse response = mHttpClient.execute(mHttpPost, mHttpContext);

				StatusLine statusReply = response.getStatusLine();
				if (statusReply.getStatusCode() == HttpStatus.SC_OK) {
					// Read the content stream
					InputStream instream = response.getEntity().getContent();
					StringBuffer buffer = new StringBuffer();
		            int l = 1;
					while (!mCancel) {
		               int ch = instream.read();
		               if (ch == -1) {
		                  break;
		               }
		               l++;
		               if(l % 100 == 0)
		            	   System.gc();
		               buffer.append((char) ch);
					}
					DebugLog.log("response:"+buffer.toString().trim());

					// Discard the partially uploaded file on the server when cancelled
					if (mCancel) {
						deleteChunkedUploadfile();
					}
					// status 1: the NAS holds the whole file
					bSuccess = !mCancel && new JSONObject(buffer.toString().trim()).getInt("status") == 1;
				} else {
					DebugLog.log("statusLine.getStatusCode(): "+statusReply.getStatusCode());
				}		
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}

		return bSuccess;
	}
	
	/**
	 * URLEncoder encodes spaces as '+', which this turns into "%20", e.g. "my docs" becomes
	 * "my+docs" and then "my%20docs"; a literal '+' has already become "%2B", so it is not
	 * affected.
	 */
	static private String  replaceBlank(String str) {  
		String contentStr = str;
		Pattern patternContent = Pattern.compile("\\+");  
		Matcher matcherContent = patternContent.matcher(str);  
		if (matcherContent.find()) {
			String tmp = "%20";
			contentStr = matcherContent.replaceAll(tmp);  
		}
        return contentStr;  
    }  

    /**
     * Sends a stat request for the destination file and returns true when the reply holds a
     * "datas" entry whose epochmt is neither empty nor "0"; a missing key or any exception gives
     * false.
     */
    private boolean checkUploadFileExistOnNAS() {
        try {
            String cgi_file = HttpRequestConfig.getCgiFile(mSession.getServer().getQsyncVersion());
            File uploadFile = new File(mSrcFileName);
            String remotePath = URLEncoder.encode(mDstFolderPath, "UTF-8");
            remotePath = replaceBlank(remotePath);
            String fileName = URLEncoder.encode(uploadFile.getName(), "UTF-8");
            fileName = replaceBlank(fileName);
            String sid = mSession.getSid();

            if(mDstFolderPath.startsWith("/home/.Qsync")) {
                sid = mSession.getQsyncSid();
            }

            String destUrl = mSession.getSSL() + mSession.getServerHost() + mSession.getPort() + cgi_file + "func=stat&sid=" + sid
                    + "&file_total=1" + "&path=" + remotePath + "&file_name=" + fileName;
            DebugLog.log("destUrl: "+destUrl.replace("sid=" + sid, "sid=***"));
            String response = HttpRequestHelper.get(destUrl, mSession);
            DebugLog.log("response: "+response);

            if (response.contains("epochmt")) {
                JSONObject jsonObject = new JSONObject(response);
                String dateMt;
                JSONArray jsonArray = new JSONArray(jsonObject.getString("datas").toString());
                for (int i = 0; i < jsonArray.length(); i++) {
                    dateMt = jsonArray.getJSONObject(i).getString("epochmt");
                    if (!dateMt.equals("") && !dateMt.equals("0"))
                        return true;
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }

        return false;
    }
	
    /**
     * Multipart body for the plain upload: an opening part header naming the file, the raw file
     * bytes, then the closing boundary.
     */
    class UploadFileEntity extends AbstractHttpEntity implements Cloneable
    {
    	private File mFile  	 	= null;
    	private String mRequestHeader 	= "";
    	private String mRequestTailer 	= "";

	    public UploadFileEntity(File file, String contentType) {   	
	    	mFile = file;
	        setContentType(contentType);
	        
	        String destFileName = mFile.getName();
	        final String boundary = "*****";
	        mRequestHeader = "--" + boundary + "\r\nContent-Disposition: form-data;name=\"uploadfile\";filename=\""
							+ destFileName + "\"\r\nContent-Type: application/x-www-form-urlencoded\r\n\r\n";
			// The closing boundary "\r\n--*****--\r\n" is 13 characters.
			mRequestTailer = "\r\n" + "--" + boundary + "--" + "\r\n";
	    }

	    /**
	     * Repeatable because writeTo opens a new stream on the file each time it is called.
	     */
	    public boolean isRepeatable() {
	        return true;
	    }
	    
	    public long getContentLength() {
	    	try
	    	{
	    		// Header bytes plus file length plus the 13-character tailer, so it matches what
	    		// writeTo writes when the whole file is sent.
	    		return (mRequestHeader.getBytes("UTF-8").length + mFile.length() + mRequestTailer.length());	
	    	} catch (Exception e) {
	    		DebugLog.log(e);
	    		return -1;
	    	}	    	
	    }

	    /**
	     * Returns only the raw file bytes, without the multipart header and tailer that writeTo
	     * adds.
	     */
	    public InputStream getContent() throws IOException, IllegalStateException {
	    	return new FileInputStream(mFile);
	    }

	    /**
	     * Writes the header, then 4096-byte blocks until end of file, a cancel, or the counter
	     * reaching the total, and finally the tailer. Both streams are closed in finally, even
	     * when writing fails.
	     */
	    public void writeTo(final OutputStream outstream) throws IOException {
	        
	    	if (outstream == null) {
	            throw new IllegalArgumentException("Output stream may not be null");
			}
	        InputStream instream = new FileInputStream(mFile);

			try {
				long startTime = SystemClock.uptimeMillis();
	            byte[] tmp = new byte[4096];
	            int l = 1;

	            // write the bytes header
				outstream.write(mRequestHeader.getBytes("UTF-8"));	

	            while (!mCancel) {
	            	int read = instream.read(tmp);
					if (read == -1 || mTransferedFileLengthInBytes >= mTotalFileLengthInBytes)
						break;
					l++;
					if(l % 100 == 0)
						System.gc();
					outstream.write(tmp, 0, read);
					// After each block the counter grows by the bytes read and the speed is the
					// total so far over the elapsed time, e.g. 409600 bytes after 2 s gives 204800
					// bytes per second.
					mTransferedFileLengthInBytes += read;

					// Update AverageSpeed when upload files
					float timeValue = (SystemClock.uptimeMillis() - startTime) / 1000.0f;
					float averageSpeedInBytesPerSecond = mTransferedFileLengthInBytes / timeValue;
					setAverageSpeed(averageSpeedInBytesPerSecond);
	            }
		       
	            // write the bytes tailer
	            outstream.write(mRequestTailer.getBytes());

				outstream.flush();
	        } finally {
	            outstream.close();
	            instream.close();
	        }
	    }

	    @SuppressWarnings("PMD.CloneMethodMustImplementCloneable")
	    public Object clone() throws CloneNotSupportedException {
	        return super.clone();
	    }

		public boolean isStreaming() {
			return false;
		}

    }
    
    /**
     * Multipart body for the chunked upload: a "Filename" part holding the file name, then a
     * "Filedata" part holding the bytes from the current offset to the end.
     */
    class ChunkedUploadFileEntity extends AbstractHttpEntity implements Cloneable
    {
    	private File mFile  	 		= null;
    	private String mRequestHeader 	= "";
    	private String mRequestTailer 	= "";

	    public ChunkedUploadFileEntity(File file, String contentType) {   	
	    	mFile = file;
	        setContentType(contentType);
	        
	        String destFileName = mFile.getName();
	        final String boundary = "*****";
			mRequestHeader = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"Filename\"\r\n\r\n\\" + mFile.getName() + "\r\n"
					 + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"Filedata\"; filename=\""
					 + destFileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n";
			mRequestTailer = "\r\n" + "--" + boundary + "--" + "\r\n";
	    }

	    public boolean isRepeatable() {
	        return true;
	    }
	    
	    public long getContentLength() {
	    	try
	    	{
	    		// Header bytes plus the remaining bytes plus the tailer, e.g. a 10000000-byte file
	    		// with 4000000 already sent gives header + 6000000 + 13; it uses the counter's
	    		// value at the time of the call.
	    		return (mRequestHeader.getBytes("UTF-8").length + mFile.length() - mTransferedFileLengthInBytes + mRequestTailer.length());	
	    	} catch (Exception e) {
	    		DebugLog.log(e);
	    		return -1;
	    	}	    	
	    }

	    public InputStream getContent() throws IOException, IllegalStateException {
	    	return new FileInputStream(mFile);
	    }

	    public void writeTo(final OutputStream outstream) throws IOException {
	        
	    	if (outstream == null) {
	            throw new IllegalArgumentException("Output stream may not be null");
			}
			InputStream instream = new FileInputStream(mFile);
			RandomAccessFile raf = null;

			try {
				long startTime = SystemClock.uptimeMillis();
	            byte[] tmp = new byte[4096];
	            
	            // write the bytes header
	            outstream.write(mRequestHeader.getBytes("UTF-8"));
	            // set the position of file, enable resume upload
	            raf = new RandomAccessFile(mFile, "r");
	            // Skips the bytes the server already holds, so the body continues exactly at the
	            // offset sent in the URL.
	            raf.seek(mTransferedFileLengthInBytes);
	            int l = 1;
	            // Same loop as the plain entity, but reading from the seeked RandomAccessFile; the
	            // counter keeps rising from the resume offset, so the speed is that count over
	            // this request's elapsed time.
	            while (!mCancel) {
	            	int read = raf.read(tmp);
					if (read == -1 || mTransferedFileLengthInBytes >= mTotalFileLengthInBytes)
						break;
					l++;
					if(l % 100 == 0)
						System.gc();

					outstream.write(tmp, 0, read);
					mTransferedFileLengthInBytes += read;

					// Update AverageSpeed when upload files
					float timeValue = (SystemClock.uptimeMillis() - startTime) / 1000.0f;
					float averageSpeedInBytesPerSecond = mTransferedFileLengthInBytes / timeValue;
					setAverageSpeed(averageSpeedInBytesPerSecond);
				}

				// write the bytes tailer
				outstream.write(mRequestTailer.getBytes());

				outstream.flush();
			} finally {
				// raf is null if opening it failed, hence the check; the FileInputStream opened
				// above is closed here as well.
				if (raf != null)
					raf.close();
				outstream.close();
				instream.close();
			}
	    }

	    @SuppressWarnings("PMD.CloneMethodMustImplementCloneable")
	    public Object clone() throws CloneNotSupportedException {
	        return super.clone();
	    }

		@Override
		public boolean isStreaming() {
			return false;
		}

    }
    
    /**
     * Applied in call() only when true, to the server object built there.
     */
    public boolean isSSLCertificatePass() {
		return isSSLCertificatePass;
	}

	public void setSSLCertificatePass(boolean isSSLCertificatePass) {
		this.isSSLCertificatePass = isSSLCertificatePass;
	}
	
	/**
	 * Replaces any earlier listener; null stops the speed notifications.
	 */
	public void setOnUploadTaskListener(OnUploadTaskListener listener) {
		mOnUploadTaskListener = listener;
	}
}
