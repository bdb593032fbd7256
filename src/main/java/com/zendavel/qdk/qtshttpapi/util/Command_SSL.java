/*
 * Sends HTTPS requests to one URL, formed by prefixing "https" to the fragment a constructor
 * receives, and returns the result as strings, a downloaded file, a decoded bitmap or raw bytes.
 * Constructors fix the URL, an optional form body, the server and the timeout. The execute methods
 * check the network and then route to post or get. Methods that take a QBW_CommandResultController
 * report a numeric error code through it, plus the HTTP status when code 97 is set, while the
 * others return a status string as the first array element. Every opened connection passes through
 * setConnectionInfo, and getFileExecute shares the volatile running flag with CancelGetFile so
 * another thread can stop a download.
 */
package com.zendavel.qdk.qtshttpapi.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.SystemClock;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.utility.QBW_NetworkUtil;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.util.QCL_CommandHelper;
import com.lanmetro.common.library.util.QCL_PercentageListener;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.debugtools.DebugLog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.io.FileUtils;

/**
 * An instance holds one request configuration and no open connection between calls; each request
 * method opens, uses and disconnects its own HttpsURLConnection.
 */
public class  Command_SSL 
{

	private static final String TAG = "Command_SSL - ";
	
	/**
	 * Milliseconds, applied to both the connect and the read timeout of every request; the
	 * timeout-taking constructors and setTimeout replace a non-positive value with this 30000
	 * default.
	 */
	private int timeout = 30*1000; //30 seconds=30000 milliseconds
	/**
	 * Full URL including the scheme; constructors fall back to this loopback address when given a
	 * null fragment.
	 */
	private String requestURL ="https://127.0.0.1/";
	/**
	 * Form body for POST; stays empty unless a constructor receives a non-empty string, and
	 * getCommand appends it to the URL.
	 */
	private String postData = "";
	/**
	 * Static, so it is shared by all instances: a constructor given null keeps whatever context an
	 * earlier instance stored, and a non-null one replaces it for every instance.
	 */
	private static Context context = null;
	/**
	 * Optional; when null the download loop in getFileExecute skips all progress and speed
	 * reporting.
	 */
	private QCL_PercentageListener percentageListener = null;
	/**
	 * Volatile so a CancelGetFile call from another thread is seen by the download loop without
	 * locking.
	 */
	private volatile boolean running = true;
	
	/**
	 * Sent as the User-Agent header only when non-null and non-empty.
	 */
	private String appUserAgentName="";
	
	/**
	 * When null, setConnectionInfo changes nothing on the connection.
	 */
	private QCL_Server server = null;
	
	public Command_SSL(Context context, String requestURL)
	{
		if(context != null)
		{
			this.context = context;
		}
		if(requestURL != null)
		{
			this.requestURL="https"+requestURL;
		}
		else
		{
			this.requestURL="https://127.0.0.1/";
		}
		
		appUserAgentName= QCL_CommandHelper.getAPPUserAgentName(context);
		
	}
	
	/**
	 * Same as the two-argument form, and also records the server used by setConnectionInfo and
	 * checkNetworkConnected; a null server leaves the field null.
	 */
	public Command_SSL(Context context, String requestURL, QCL_Server server)
	{
		if(context != null)
		{
			this.context = context;
		}
		if(requestURL != null)
		{
			this.requestURL="https"+requestURL;
		}
		else
		{
			this.requestURL="https://127.0.0.1/";
		}
		
		appUserAgentName= QCL_CommandHelper.getAPPUserAgentName(context);
		
		if(server != null)
		{
			this.server = server; 
		}
		
	}
	
	/**
	 * Same URL handling as above; a null or empty body leaves postData as the empty string, which
	 * post still opens an output stream for because it only skips null.
	 */
	public Command_SSL(Context context, String requestURL, String postData)
	{
		if(context != null)
		{
			this.context = context;
		}
		
		if(requestURL != null)
		{
			this.requestURL="https"+requestURL;
		}
		else
		{
			this.requestURL="https://127.0.0.1/";
		}
		
		if(postData != null && !postData.equals(""))
		{
			this.postData = postData ;
		}
		
		appUserAgentName= QCL_CommandHelper.getAPPUserAgentName(context);
	}
	
	/**
	 * Combines the URL, body and server handling of the constructors above.
	 */
	public Command_SSL(Context context, String requestURL, String postData, QCL_Server server)
	{
		if(context != null)
		{
			this.context = context;
		}
		
		if(requestURL != null)
		{
			this.requestURL="https"+requestURL;
		}
		else
		{
			this.requestURL="https://127.0.0.1/";
		}
		
		if(postData != null && !postData.equals(""))
		{
			this.postData = postData ;
		}
		
		appUserAgentName= QCL_CommandHelper.getAPPUserAgentName(context);
		
		if(server != null)
		{
			this.server = server; 
		}
	}
	
	/**
	 * Delegates first so the URL, context and server are set, then overrides the timeout; zero or
	 * negative input keeps 30000 ms.
	 */
	public Command_SSL(Context context, String requestURL, int timeOut, QCL_Server server)
	{
		this(context,requestURL, server);
		if(timeOut>0)
		{
			this.timeout = timeOut;
		}
		else
		{
			this.timeout = 30*1000; 
		}
	}

	/**
	 * Same timeout rule, layered on the two-argument constructor.
	 */
	public Command_SSL(Context context, String requestURL, int timeOut)
	{
		this(context,requestURL);
		
		if(timeOut>0)
		{
			this.timeout = timeOut;
		}
		else
		{
			this.timeout = 30*1000; 
		}
	}
	
	/**
	 * Same timeout rule, layered on the body-and-server constructor.
	 */
	public Command_SSL(Context context, String requestURL, String postData, int timeOut, QCL_Server server)
	{
		this(context,requestURL,postData, server);
		
		if(timeOut>0)
		{
			this.timeout = timeOut;
		}
		else
		{
			this.timeout = 30*1000; 
		}
	}
	
	/**
	 * Same timeout rule, layered on the body-only constructor.
	 */
	public Command_SSL(Context context, String requestURL, String postData, int timeOut)
	{
		this(context,requestURL,postData);
		
		if(timeOut>0)
		{
			this.timeout = timeOut;
		}
		else
		{
			this.timeout = 30*1000; 
		}
	}
	
	/**
	 * Returns null and sets code 85 when the network check fails. Otherwise an exact,
	 * case-sensitive "POST" sends postData through post, and any other type string, such as "post"
	 * or "GET", is sent as a GET without a body.
	 */
	public String[] execute(String type, QBW_CommandResultController controller)
	{
		String strSingleAry[] = null;
		if (checkNetworkConnected() == false) 
		{			
			if(controller != null)
			{
				controller.setErrorCode(85);
			}
			
			return strSingleAry;
		}		
		String tempRequestURL = requestURL;
		String tempPostData = postData;
		if (type.equals("POST")) 
		{
			return post(tempRequestURL,tempPostData,controller);
		} 
		else 
		{
			return get(tempRequestURL, controller);
		}
	}
	
	
	/**
	 * Like the two-argument execute, but a failed network check is ignored when isMobilePermitted
	 * is true, so the request is attempted anyway.
	 */
	public String[] execute(String type, boolean isMobilePermitted, QBW_CommandResultController controller)
	{
		String strSingleAry[] = null;
		if (checkNetworkConnected() == false && !isMobilePermitted) 
		{			
			if(controller != null)
			{
				controller.setErrorCode(85);
			}
			
			return strSingleAry;
		}
		
		String tempRequestURL = requestURL;
		String tempPostData = postData;
		if (type.equals("POST")) 
		{
			return post(tempRequestURL,tempPostData,controller);
		} 
		else 
		{
			return get(tempRequestURL, controller);
		}
	}
	
	
	/**
	 * Uses the controller-free post and get, whose first element is "1" or "8"; an offline device
	 * gets {"3", null} without any connection being opened.
	 */
	public String[] execute(String type)
	{
		String strSingleAry[] = null;
		if (checkNetworkConnected() == false) 
		{			
			strSingleAry = new String[]
			{ String.valueOf(3), null };
			
			return strSingleAry;
		}		
		String tempRequestURL = requestURL;
		String tempPostData = postData;
		if (type.equals("POST")) 
		{
			return post(tempRequestURL,tempPostData);
		} 
		else 
		{
			return get(tempRequestURL);
		}
		
	}
	/**
	 * Requests requestURL without setting a request method and reads the body line by line with
	 * the line breaks dropped, so "a\nb" comes back as "ab". Returns {"1", body}, {"8", null} for
	 * a bad URL, {"4", null} for any other I/O failure and {"3", null} when offline.
	 */
	public String[] execute()
	{
		if(checkNetworkConnected() == false)
		{
			String strSingleAry[] =
			{ String.valueOf(3), null };

			return strSingleAry;
		}
		
		HttpsURLConnection connection = null;
		URL url;
		BufferedReader reader = null;
		String response = "";

		try 
		{
			url = new URL(requestURL);

			connection = (HttpsURLConnection) url.openConnection();
			
			setConnectionInfo(connection, server, requestURL.toString());
			
			connection.setUseCaches(false);
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setRequestProperty("Connection", "close");
			connection.setRequestProperty("Charset", "UTF-8");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			if(appUserAgentName!=null && appUserAgentName.length()>0)
			{
				connection.setRequestProperty("User-Agent", appUserAgentName);
			}
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			
			// getInputStream is what sends the request, so every header and timeout above must
			// already be set; the MalformedURLException catch has to precede the IOException one
			// because it is a subclass.
			reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

			StringBuilder sb = new StringBuilder();

			String line = null;
			while ((line = reader.readLine()) != null) 
			{
				sb.append(line);
			}
			response = sb.toString();
			String strSingle[] =
				{ String.valueOf(1), response };
			return strSingle;
			
		} 
		catch (MalformedURLException e) 
		{
			String strSingle[] =
			{ String.valueOf(8), null };
			return strSingle;
		}
		catch (IOException ioException) 
		{
			String strSingle[] =
			{ String.valueOf(4), null }; 
			return strSingle;
		}
		finally 
		{
			// Runs on every exit, including the returns inside the try and catch blocks, so the
			// reader and connection are always released.
			if (reader != null)
			{
				try 
				{
					reader.close();
				} 
				catch(IOException ex) 
				{
					DebugLog.log(ex);
				}
			}
			if(connection != null)
			{
				connection.disconnect();
			}
		}
	}
	
	/**
	 * Thin wrapper; the cache, download and error-code logic are all in getBitmapFromServer.
	 */
	public Bitmap getBitmapExecute(String strFileName, QBW_CommandResultController controller)throws OutOfMemoryError, Exception
	{
		return getBitmapFromServer(strFileName, controller);
	}
	
	/**
	 * Downloads with overwriting on and no controller, so a failure shows only as a returned size
	 * of 0.
	 */
	public int getFileExecute(QCL_File strFile)
	{		
		return getFileExecute(strFile, true, null);
	}
	
	/**
	 * Downloads requestURL into strFile through a hidden sibling temp file. Returns the server's
	 * Content-Length on success and 0 on most failures. When overwrite is false and strFile
	 * already exists, it returns the Content-Length without reading the body. The error code and
	 * HTTP status are passed to the controller at the end, except on an offline start (85 only)
	 * and a failed rename, which returns early.
	 */
	public int getFileExecute(QCL_File strFile, boolean overwrite, QBW_CommandResultController controller)
	{	
		if ( checkNetworkConnected() == false)
		{			
			if(controller != null)
			{
				controller.setErrorCode(85);
			}
			
			return 0;
		}
		// Reset on every call, so a CancelGetFile made before the download starts has no effect;
		// only a call during the loop stops it.
		running = true;
		QCL_File tempFile = null;
		
		String tempRequestURL = requestURL;
		int fileSize = 0;

        int errorCode = 89; //no data
		int networkStatusCode = 0;
		
		// Uptime clock, so the speed figure is not disturbed when the wall clock is changed.
		long startTime = SystemClock.uptimeMillis();
        
		// A listener sees a speed of 0 before any byte arrives.
		if(percentageListener != null)
		{
			percentageListener.notifyAverageSpeed(0);
		}
		
		FileOutputStream outStream = null;
		InputStream inputStream = null;
		
		HttpsURLConnection connection = null;
		try
		{
			URL url = new URL(tempRequestURL);
			connection = (HttpsURLConnection)url.openConnection();
			
			setConnectionInfo(connection, server, requestURL.toString());
			
			connection.setRequestMethod("GET");
			connection.setUseCaches(false);
			connection.setDoOutput(true);
			connection.setDoInput(true);

			if(appUserAgentName!=null)
			{
				if(appUserAgentName.length()>0)
				{
					connection.setRequestProperty("User-Agent", appUserAgentName);
				}
			}
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			// Hands the connection to the controller before connect() blocks, so the controller
			// holds it for the whole transfer.
			if(controller != null)
			{
				controller.setHttpUrlConnection(connection);
			}
			
			connection.connect();
				
			// This is -1 when the server sends no Content-Length. No file length can equal -1, so
			// the size check below treats such a download as a failure.
			fileSize = connection.getContentLength();
			// The temp path is the target's folder plus a dot-prefixed name; for example
			// /data/a.jpg downloads to /data/.a.jpg.temp. A leftover from an earlier run is
			// deleted first.
			tempFile = new QCL_File(context,strFile.getParent()+"/."+strFile.getName()+".temp");
			
			if(tempFile.exists())
			{
				tempFile.delete();
			}

			// an existing target is kept unless overwriting is requested
			if(!overwrite && strFile != null && strFile.exists())
			{
				if(tempFile.exists())
				{
					tempFile.delete();
				}
				return fileSize;
			}

			// Opened only after the overwrite check, so keeping an existing file reads no body.
			inputStream = connection.getInputStream();
			outStream = tempFile.getOutputStream(false);
				
			int readSize = 0;
			int lastSecond = 0;
			int writeBytes = 0;
			boolean cancelled = false;
			// Each chunk of up to 8 KB is written before cancellation is checked, so a cancelled
			// download keeps its last chunk in the temp file until that file is deleted.
			byte[] data = new byte[8192];
			while(true)
			{
				readSize = inputStream.read(data);
				if(percentageListener != null)
				{
					// Progress runs before the end-of-stream test, so the final read of -1 adds 0
					// (the max clamps it) and re-reports the total. For example, 4096 of 16384
					// bytes gives (int)(4096f / 16384 * 100) = 25. With a Content-Length of 0 or
					// -1, the float division gives a meaningless percentage rather than throwing.
					writeBytes += Math.max(readSize, 0);
					percentageListener.notifyInfo(writeBytes);
					float written = writeBytes;
					int percentage = (int) (written / fileSize * 100.0F);
					percentageListener.notifyProgress(percentage);
					// Logs only when the integer percentage is a multiple of ten, which can repeat
					// over several chunks within the same percent.
					if(percentage % 10 == 0)
					{
						DebugLog.log("Get file percentage: " + percentage + ", total length: " + fileSize + ", writeBytes: " + writeBytes);
					}
					// Average speed is total bytes over total elapsed seconds, sent each time the
					// whole-second count changes. For example, 3,145,728 bytes after 1.5 s gives
					// second 1, which differs from the stored 0, so 2,097,152 bytes per second is
					// reported.
					float elapsedSeconds = (SystemClock.uptimeMillis() - startTime) / 1000.0F;
					int currentSecond = (int) elapsedSeconds;
					if(lastSecond != currentSecond)
					{
						percentageListener.notifyAverageSpeed(written / elapsedSeconds);
						lastSecond = currentSecond;
					}
				}
				// A read of -1 (end of stream) or 0 ends the loop. Cancellation by the controller
				// and a cleared running flag also end it, but only after the current chunk is
				// written.
				if(readSize <= 0)
				{
					break;
				}
				outStream.write(data, 0, readSize);
				if(controller != null && controller.isCancelled())
				{
					cancelled = true;
					break;
				}
				if(!running)
				{
					break;
				}
			}
			
			outStream.flush();
			// Success requires the temp file length to equal Content-Length exactly, so an
			// interrupted or cancelled transfer falls to the else branch and is discarded.
			if(tempFile.length() == fileSize) 
			{
				if(strFile.exists())
				{
					strFile.delete();
				}
				// From API 28 a plain rename is used. If it fails and the target is still absent,
				// the return of 0 here also skips the controller update after the finally block.
				if(Build.VERSION.SDK_INT >= 28)
				{
					if(!tempFile.renameTo(strFile) && !strFile.exists())
					{
						// the stream is closed and the temp file removed below
						return 0;
					}
				}
				else
				{
					// Older API levels use Commons IO moveFile, which throws an IOException when
					// the move fails, sending control to the IOException handler below.
					FileUtils.moveFile(tempFile, strFile);
				}

				// The target's modification time becomes the current local time, formatted with
				// slashes so the Date(String) constructor can parse it back; milliseconds are lost
				// in the round trip.
				String modifiedTime = "";
				String lastModified;
				if(modifiedTime.equals(""))
				{
					lastModified = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(System.currentTimeMillis()));
				}
				else
				{
					String[] timeParts = modifiedTime.split(" ");
					lastModified = timeParts[0].replaceAll("-", "/") + " " + (timeParts.length > 1 ? timeParts[1] : "");
				}
				strFile.setLastModified(new Date(lastModified).getTime());
				DebugLog.log("Download file success");
				errorCode = 81; //ok
			}
			else
			{
				// Code 94 marks a controller cancellation. A stop through CancelGetFile or a short
				// body both give 89, and the returned size becomes 0.
				tempFile.delete();
				fileSize = 0;
				DebugLog.log("Download file failed");
				if(cancelled)
				{
					errorCode = 94;
				}
				else
				{
					errorCode = 89;
				}
			}
		}
		catch (FileNotFoundException fe) 
		{
			// Raised either by the HTTP connection for a missing resource or when opening the
			// local temp file; in both cases code 97 makes the finally block record the HTTP
			// status.
			DebugLog.log(fe);
			errorCode = 97;
			fileSize = 0;
		}
		catch (MalformedURLException e)
		{
			DebugLog.log(e);
			errorCode = 80;
			fileSize = 0;
		}
		catch(SSLHandshakeException e)
		{
			DebugLog.log(e);
			// A handshake failure whose message names CertificateException is reported as 102 and
			// any other as 88. This catch and the ConnectException one must precede the
			// IOException catch because both are its subclasses.
			if(e.getMessage() != null && e.getMessage().contains("CertificateException"))
			{
				errorCode = 102;
			}
			else
			{
				errorCode = 88;
			}
		}
		catch(ConnectException e)
		{
			DebugLog.log(e);
			errorCode = 103;
		}
		catch(IOException e)
		{
			DebugLog.log(e);
			// Other I/O errors are sorted by message text: "not verified" maps to 102, and
			// anything else, including a null message, to 96.
			if(e.getMessage() != null && e.getMessage().contains("not verified"))
			{
				errorCode = 102;
			}
			else
			{
				errorCode = 96;
			}
			fileSize = 0;
		}
		finally
		{
			// The output stream is closed before the temp file is deleted below, and a close
			// failure overrides the code with 96.
			if(outStream != null)
			{
				try
				{
					outStream.close();
				}
				catch (IOException ioException)
				{	
					DebugLog.log(ioException);
					errorCode = 96;
				}
			}
			// The status is read only for code 97 and before disconnect, while the connection is
			// still usable; if reading it fails, the code becomes 96.
			if(errorCode == 97 && connection != null)
			{
				try
				{
					networkStatusCode = connection.getResponseCode();
				}
				catch (IOException e)
				{
					DebugLog.log(e);
					errorCode = 96;
				}
			}
			if(inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (IOException ioException)
				{
					DebugLog.log(ioException);
				}
			}
			if(connection != null)
			{
				connection.disconnect();
			}
			// On success the temp file was renamed away, so this removes only partial or rejected
			// downloads, including after the early returns in the try block.
			if(tempFile != null && tempFile.exists())
			{
				tempFile.delete();
			}
		}
		if(controller != null)
		{
			controller.setErrorCode(errorCode);
			controller.setNetworkStatusCode(networkStatusCode);
		}
		
		return fileSize;
	}
	public String getCommand() 
	{
		return requestURL + postData;
	}
	/**
	 * Same rule as the constructors: non-positive input restores 30000 ms. Only requests started
	 * afterwards are affected.
	 */
	public void setTimeout(int time) {
		if (time > 0) {
			this.timeout = time;
		} else {
			this.timeout = 30 * 1000;
		}
	}
	
	/**
	 * Uses the static context and this instance's server. The execute methods, getFileExecute,
	 * getBytesFromServer and the uncached branch of getBitmapFromServer call it, but post and get
	 * do not.
	 */
	public boolean checkNetworkConnected()
	{		
		return QBW_NetworkUtil.checkNetworkAvailable(context, server);
	}
	
	/**
	 * Read on every pass of the getFileExecute loop, so it must be set before the download starts
	 * to receive all updates.
	 */
	public void setPercentageListener(QCL_PercentageListener percentageListener)
	{
		this.percentageListener = percentageListener;
	}
	
	/**
	 * Clears the flag read by the getFileExecute loop. Unless the last chunk already completed the
	 * file, the partial temp file is then deleted and the download returns 0 with code 89.
	 */
	public void CancelGetFile()
	{
		running = false;
	}
	
	/**
	 * Looks for strFileName in the app's cache folder first and decodes it without network access;
	 * otherwise it checks the network, downloads and decodes the image, then caches it. Returns
	 * null on failure, with the reason in the controller's error code. OutOfMemoryError from
	 * decoding is not caught here and reaches the caller.
	 */
	public Bitmap getBitmapFromServer(String strFileName, QBW_CommandResultController controller)throws OutOfMemoryError, Exception
	{
		Bitmap resultBitmap = null;
		String tempRequestURL = requestURL;
		// Remains 89 when decoding yields null, in both the cache branch and the network branch.
		int errorCode = 89; 
		int networkStatusCode = 0;
		InputStream inputStream = null;
		HttpsURLConnection connection = null;
		try
		{
			String diskPath = QCL_QNAPCommonResource.getAvailableCacheDirPath(context);
			BitmapFactory.Options option = new BitmapFactory.Options();
			// RGB_565 stores two bytes per pixel with no alpha, half the memory of ARGB_8888; a
			// sample size of 1 keeps full resolution.
			option.inPreferredConfig = Bitmap.Config.RGB_565;
			option.inPurgeable = true;
			option.inInputShareable = true;
			option.inSampleSize = 1;

			File tempFile = null;
			// Caching needs both a non-empty cache path and a non-empty file name; otherwise the
			// image is always fetched and never stored.
			if(diskPath.equals("") == false && strFileName != null && strFileName.equals("") == false)
			{
				tempFile = new File(diskPath,strFileName);
			}

			if(tempFile != null && tempFile.exists())
			{
				// use the cached copy
				Bitmap testBitmap = BitmapFactory.decodeFile(tempFile.getAbsolutePath(), option);
				// A cached file that fails to decode is returned as null with code 89, and no
				// download is tried.
				if(testBitmap != null)
				{
					errorCode = 81;
				}
				resultBitmap = testBitmap;
			}
			else if(checkNetworkConnected() == false)
			{
				errorCode = 85;
			}
			else
			{
				URL url = new URL(tempRequestURL);
				connection = (HttpsURLConnection) url.openConnection();
				
				setConnectionInfo(connection, server, requestURL);
				
				connection.setRequestMethod("GET");
				connection.setUseCaches(false);
				connection.setDoOutput(true);
				connection.setDoInput(true);
				if(appUserAgentName!=null && appUserAgentName.length()>0)
				{
					connection.setRequestProperty("User-Agent", appUserAgentName);
				}
				connection.setConnectTimeout(timeout);
				connection.setReadTimeout(timeout);
				
				if(controller != null)
				{
					controller.setHttpUrlConnection(connection);
				}
				
				connection.connect();
				inputStream = connection.getInputStream();
				
				// Decodes straight from the response stream, so an undecodable body yields null
				// rather than an exception.
				resultBitmap = BitmapFactory.decodeStream(inputStream, null, option);
				
				if(tempFile != null && resultBitmap != null)
				{
					// store the downloaded image in the cache
					OutputStream fileOutputStream = new FileOutputStream(tempFile);
					if(resultBitmap != null)
					{
						// PNG is lossless, so the quality argument has no effect; the cache holds
						// the re-encoded 565 pixels, not the bytes the server sent.
						resultBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
					}
					fileOutputStream.flush();
					fileOutputStream.close();
				}

				if(resultBitmap != null)
				{
					errorCode = 81;
				}
			}
		}
		catch (SocketException se)
	    {
			// Socket-level failures map to 98 and timeouts to 84, both caught ahead of the general
			// IOException handler.
			DebugLog.log(se);
			errorCode = 98;
	    }
		catch(SocketTimeoutException ete)
		{
			DebugLog.log(ete);
			errorCode = 84;
		}
		catch(FileNotFoundException fe)
		{
			DebugLog.log(fe);
			errorCode = 97;
		}
		catch (MalformedURLException e)
		{
			DebugLog.log(e);
			errorCode = 80;
		}
		catch(SSLHandshakeException e)
		{
			DebugLog.log(e);
			if (e.getMessage() != null && e.getMessage().contains("CertificateException"))
			{
				errorCode = 102;
			}
			else
			{
				errorCode = 88;
			}
		}
		catch (IOException e)
		{
			DebugLog.log(e);
			// Other I/O errors trigger a garbage collection request and are then sorted by
			// message, as in getFileExecute.
			System.gc();
			if (e.getMessage() != null && e.getMessage().contains("not verified"))
			{
				errorCode = 102;
			}
			else
			{
				errorCode = 96;
			}
		}
		finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ioe) {
					DebugLog.log(ioe);
					errorCode = 96;
				}
			}
			
			// As in getFileExecute, the HTTP status is read only for code 97 and before
			// disconnecting.
			if (errorCode == 97 && connection != null) {
				try {
					networkStatusCode = connection.getResponseCode();
				} catch (IOException ioe) {
					DebugLog.log(ioe);
					errorCode = 96;
				}
			}
			if(connection != null) {
				connection.disconnect();
			}
		}
		if(controller != null)
		{	
			controller.setErrorCode(errorCode);
			controller.setNetworkStatusCode(networkStatusCode);
		}
		return resultBitmap;
	}
	
	/**
	 * Reads the whole response body into memory in 1 KB chunks and returns it. Returns null when
	 * offline or on failure, with the reason set on the controller.
	 */
	public byte[] getBytesFromServer(QBW_CommandResultController controller) throws OutOfMemoryError, Exception{
		String tempURL = requestURL;
		byte[] resultBytes = null;
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		InputStream inputStream = null;
		HttpsURLConnection connection = null;
		// Starts at 102, but every path that returns sets its own code.
		int errorCode = 102; 
		int networkStatusCode = 0;
		try {
			if (checkNetworkConnected() == false) {	
				errorCode = 85;
			} else {
				URL url = new URL(tempURL);
				connection = (HttpsURLConnection) url.openConnection();
				
				setConnectionInfo(connection, server, requestURL);
				
				connection.setRequestMethod("GET");
				connection.setUseCaches(false);
				connection.setDoOutput(true);
				connection.setDoInput(true);
				
				if(appUserAgentName!=null){
					if(appUserAgentName.length()>0){
						connection.setRequestProperty("User-Agent", appUserAgentName);
					}
				}
				connection.setConnectTimeout(timeout);
				connection.setReadTimeout(timeout);
					
				if(controller != null){
					controller.setHttpUrlConnection(connection);
				}
				
				connection.connect();
				inputStream = connection.getInputStream();
				
				byte[] buffer = new byte[1024];
				int size = 0;
				
				// Loops until read returns -1; a read of 0 writes nothing and continues.
				while((size = inputStream.read(buffer, 0, buffer.length))>=0){
					byteArrayOutputStream.write(buffer, 0, size);
				}
				
				resultBytes = byteArrayOutputStream.toByteArray();
				
				// toByteArray returns an array in all cases, so a finished read reports 81 even
				// for an empty body.
				if(resultBytes!=null){					
					errorCode = 81;
				}else{
					errorCode = 89;
				}
			}
				
		} catch (SocketException se) {
			DebugLog.log(se);
			errorCode = 98;
		} catch (SocketTimeoutException ete) {
			DebugLog.log(ete);
			errorCode = 84;
		} catch (FileNotFoundException fe) {
			DebugLog.log(fe);
			errorCode = 97;
		} catch (MalformedURLException e) {
			DebugLog.log(e);
			errorCode = 80;
		} catch (SSLHandshakeException e) {
			DebugLog.log(e);
			// Same split as elsewhere: 88 by default, and 102 when the message mentions
			// CertificateException.
			errorCode = 88;

			if (e.getMessage() != null && e.getMessage().contains("CertificateException"))
				errorCode = 102;
		} catch (IOException ioException) {
			DebugLog.log(ioException);
			System.gc();

			// A null message counts as not matching, giving 96.
			if (ioException.getMessage() == null || !ioException.getMessage().contains("not verified")) {
				errorCode = 96;
			} else {
				errorCode = 102;
			}
		} finally {
			// Closing the ByteArrayOutputStream has no effect; only a close failure of the
			// response stream realistically reaches the 96 below.
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				byteArrayOutputStream.close();
			} catch (IOException ie2) {
				ie2.printStackTrace();
				errorCode = 96;
			}

			if (errorCode == 97
					&& connection != null) {
				try {
					networkStatusCode = connection.getResponseCode();
				} catch (IOException ioe) {
					DebugLog.log(ioe);
					errorCode = 96;
				}
			}

			if (connection != null) {
				connection.disconnect();
			}
		}
		if (controller != null) {
			controller.setErrorCode(errorCode);
			controller.setNetworkStatusCode(networkStatusCode);
		}

		return resultBytes;
	}
	
	/**
	 * Sends postData as a form-encoded POST and returns {"1", body}, with each line followed by
	 * "\n", or {"8", null} for any exception; there is no network check and no controller. A
	 * failure while closing the reader or writer also turns a success into {"8", null}.
	 */
	public String[] post(String requestURL,String postData)
    {
		URL url;
		HttpsURLConnection connection=null;
		DataOutputStream wr = null;
		BufferedReader reader = null;
		String strSingle[] = null;
		try 
		{
			url = new URL(requestURL);
			connection = (HttpsURLConnection) url.openConnection();
			setConnectionInfo(connection, server, url.toString());
			connection.setRequestMethod("POST");
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);

			connection.setRequestProperty("Connection", "close");
			connection.setRequestProperty("Charset", "UTF-8");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			if(appUserAgentName!=null)
			{
				if(appUserAgentName.length()>0)
				{
					connection.setRequestProperty("User-Agent", appUserAgentName);
				}
			}
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			if(postData!=null)
			{
				// writeBytes keeps only the low eight bits of each char, so the body must already
				// be ASCII, for example URL-encoded. A null body skips the write and sends a POST
				// with no body.
				wr = new DataOutputStream(connection.getOutputStream());
				wr.writeBytes(postData);
				wr.flush();
			}
			reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

			StringBuilder sb = new StringBuilder();

			String line = null;
			while ((line = reader.readLine()) != null) 
			{
				// Lines are re-joined with "\n" whatever their original ending, so "a\r\nb" comes
				// back as "a\nb\n".
				sb.append(line + "\n");
			}
			
			String response = sb.toString();
			strSingle = new String[]
				{ String.valueOf(1), response };
		} 
		catch (Exception ex) 
		{
			DebugLog.log(ex);
			strSingle = new String[]
				{ String.valueOf(8), null };
		} 
		finally 
		{
            if (reader != null) 
            {
                try 
                {
                    reader.close();
                }
                catch(IOException ex) 
                {
                	DebugLog.log(ex);
            		strSingle = new String[]
        				{ String.valueOf(8), null };
                }
            }
            if (wr != null) 
            {
                try 
                {
                	wr.close();
                }
                catch(IOException ex) 
                {
                	DebugLog.log(ex);
            		strSingle = new String[]
        				{ String.valueOf(8), null };
                }
            }
            if(connection!=null)
            {
            	connection.disconnect();
            }
        }
		return strSingle;
    }

	/**
	 * Same request as the two-argument post, but the connection is handed to the controller and
	 * the read can be cancelled. The result is a one-element array holding the body, or null on
	 * failure or on an empty or cancelled response; the code goes to the controller.
	 */
	public String[] post(String requestURL,String postData,QBW_CommandResultController controller)
    {
		String[] resultString = null;
		URL url;
		HttpsURLConnection connection=null;
		// 88 stays for a handshake failure without CertificateException in its message and for a
		// general exception without "not verified".
		int errorCode = 88;
		int networkStatusCode = 0;
		
		DataOutputStream wr = null;
		BufferedReader reader = null;
		try 
		{
			url = new URL(requestURL);
			connection = (HttpsURLConnection) url.openConnection();
			setConnectionInfo(connection, server, url.toString());
			connection.setRequestMethod("POST");
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);

			connection.setRequestProperty("Connection", "close");
			connection.setRequestProperty("Charset", "UTF-8");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			if(appUserAgentName!=null)
			{
				if(appUserAgentName.length()>0)
				{
					connection.setRequestProperty("User-Agent", appUserAgentName);
				}
			}
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			if(controller != null)
			{
				controller.setHttpUrlConnection(connection);
			}
			
			if(postData!=null)
			{
				wr = new DataOutputStream(connection.getOutputStream());
				wr.writeBytes(postData);
				wr.flush();
			}
			reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

			StringBuilder sb = new StringBuilder();
			boolean cancelled = false;

			String line = null;
			// Cancellation is checked after each line; a cancelled read discards what was read, so
			// the response is empty and code 94 is set.
			while ((line = reader.readLine()) != null) 
			{
				sb.append(line + "\n");
				if(controller!=null)
				{
					if(controller.isCancelled())
					{
						sb = null;
						cancelled = true;
						break;
					}
				}
			}
			String response;
			if (sb != null)
			{
				response = sb.toString();
			}
			else
			{
				response = "";
			}
			// Because each line gains "\n", even a body of one empty line is non-empty and yields
			// 81; only a body with no lines gives 89.
			if(response != null && response.equals("") == false)
			{
				errorCode = 81;
				resultString = new String[]{response};
			}
			else if(cancelled)
			{
				errorCode = 94;
			}
			else
			{
				errorCode = 89;
			}
		} 
		catch(SocketTimeoutException ete)
		{
			// Catch order matters: SocketTimeoutException, FileNotFoundException,
			// SSLHandshakeException and ConnectException are all IOExceptions, so each must come
			// before the catch of Exception.
			DebugLog.log(ete);
			errorCode = 84;
		}
		catch(FileNotFoundException fe)
		{
			DebugLog.log(fe);
			errorCode = 97;
		}
		catch(SSLHandshakeException e)
		{
			DebugLog.log(e);
			if (e.getMessage() != null && e.getMessage().contains("CertificateException"))
			{
				errorCode = 102;
			}
		}
		catch(ConnectException e)
		{
			DebugLog.log(e);
			errorCode = 103;
		}
		catch (Exception ex) 
		{
			DebugLog.log(ex);
			if(ex.getMessage() != null && ex.getMessage().contains("not verified"))
			{
				errorCode = 102;
			}
		} 
		finally 
		{
            if (reader != null) 
            {
                try 
                {
                    reader.close();
                }
                catch(IOException ex) 
                {
                	DebugLog.log(ex);
                	errorCode = 96;
                }
            }
        	if (wr != null) 
            {
                try 
                {
                	wr.close();
                }
                catch(IOException ex) 
                {
                	DebugLog.log(ex);
                	errorCode = 96;
                }
            }
            // The status is read before disconnect, while the connection is still usable.
            if(errorCode == 97 && connection != null)
            {
            	try
            	{
            		networkStatusCode = connection.getResponseCode();
            	}
            	catch(IOException ioe)
            	{
            		DebugLog.log(ioe);
            		errorCode = 96;
            	}
            }
            if(connection!=null)
            {
            	connection.disconnect();
            }
        }
		if(controller != null)
		{
			controller.setErrorCode(errorCode);
			controller.setNetworkStatusCode(networkStatusCode);
		}
		return resultString;
    }

	/**
	 * GET counterpart of the two-argument post: no body is written because doOutput is false, the
	 * Content-Type header is still sent, and the result is {"1", body} or {"8", null}.
	 */
	public String[] get(String requestURL)
    {
		URL url;
		HttpsURLConnection connection = null; 
		BufferedReader reader = null;
		String strSingle[] = null;
		try 
		{
			url = new URL(requestURL);
			connection = (HttpsURLConnection) url.openConnection();
			
			setConnectionInfo(connection, server, url.toString());
			
			connection.setRequestMethod("GET");
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(false);
			
			connection.setRequestProperty("Connection", "close");
			connection.setRequestProperty("Charset", "UTF-8");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			if(appUserAgentName!=null)
			{
				if(appUserAgentName.length()>0)
				{
					connection.setRequestProperty("User-Agent", appUserAgentName);
				}
			}
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			// This call sends the request, so every header and timeout must be set above it.
			reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

			StringBuilder sb = new StringBuilder();

			String line = null;
			while ((line = reader.readLine()) != null)
			{
				sb.append(line + "\n");
			}
			String response = sb.toString();
			strSingle = new String[]
				{ String.valueOf(1), response };
		} 
		catch (Exception ex) 
		{
			DebugLog.log(ex);
			strSingle = new String[]
				{ String.valueOf(8), null };
		} 
		finally 
		{
            if (reader != null) 
            {
                try 
                {
                     reader.close();
                } 
                catch(IOException ex) 
                {
                	DebugLog.log(ex);
                	strSingle = new String[]
        				{ String.valueOf(8), null };
                }
            }
            if (connection != null) 
            {
				connection.disconnect();
			}
        }
		return strSingle;
    }
	
	/**
	 * GET counterpart of the controller post, with the same codes, cancellation and one-element
	 * result, plus 103 for NoRouteToHostException.
	 */
	public String[] get(String requestURL, QBW_CommandResultController controller)
    {
		String[] resultString = null;
		URL url;
		HttpsURLConnection connection = null; 
		BufferedReader reader = null;
		int errorCode = 88;
		int networkStatusCode = 0;
		try 
		{
			url = new URL(requestURL);
			connection = (HttpsURLConnection) url.openConnection();
			setConnectionInfo(connection, server, url.toString());
			connection.setRequestMethod("GET");
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(false);
			
			connection.setRequestProperty("Connection", "close");
			connection.setRequestProperty("Charset", "UTF-8");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			if(appUserAgentName!=null)
			{
				if(appUserAgentName.length()>0)
				{
					connection.setRequestProperty("User-Agent", appUserAgentName);
				}
			}
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout); 
			if(controller != null)
			{
				controller.setHttpUrlConnection(connection);
			}
			reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			StringBuilder sb = new StringBuilder();
			boolean cancelled = false;

			String line = null;
			while ((line = reader.readLine()) != null)
			{
				sb.append(line + "\n");
				if(controller!=null)
				{
					if(controller.isCancelled())
					{
						sb = null;
						cancelled = true;
						break;
					}
				}
			}
			String response;
			if (sb != null)
			{
				response = sb.toString();
			}
			else
			{
				response = "";
			}
			if(response != null && response.equals("") == false)
			{
				errorCode = 81;
				resultString = new String[]{response};
			}
			else if(cancelled)
			{
				errorCode = 94;
			}
			else
			{
				errorCode = 89;
			}
		} 
		catch(SocketTimeoutException ste) 
		{
			DebugLog.log(ste);
			errorCode = 84;
		} 
		catch(FileNotFoundException fe)
		{
			DebugLog.log(fe);
			errorCode = 97;
		}
		catch(SSLHandshakeException e)
		{
			DebugLog.log(e);
			if (e.getMessage() != null && e.getMessage().contains("CertificateException"))
			{
				errorCode = 102;
			}
		}
		catch(ConnectException e)
		{
			DebugLog.log(e);
			errorCode = 103;
		}
		catch(NoRouteToHostException nre)
		{
			// NoRouteToHostException extends SocketException rather than ConnectException, so it
			// needs its own catch to map to 103.
			DebugLog.log(nre);
			errorCode = 103;
		}
		catch (Exception ex) 
		{
			DebugLog.log(ex);
			if(ex.getMessage() != null && ex.getMessage().contains("not verified"))
			{
				errorCode = 102;
			}
		} 
		finally 
		{
            // A failure while closing the reader sets 96 even after a successful read, replacing
            // code 81.
            try 
            {
                if (reader != null) 
                {
                    reader.close();
                }
            }
            catch(IOException ex) 
            {
            	DebugLog.log(ex);
            	errorCode = 96;
            }
            if(errorCode == 97 && connection != null)
            {
            	try
            	{
            		networkStatusCode = connection.getResponseCode();
            	}
            	catch(IOException ioe)
            	{
            		DebugLog.log(ioe);
            		errorCode = 96;
            	}
            }
            if (connection != null) 
            {
				connection.disconnect();
			}
        }
		
		if(controller != null)
		{
			controller.setErrorCode(errorCode);
			controller.setNetworkStatusCode(networkStatusCode);
		}
		
		return resultString;
    }

	/**
	 * Applies server-specific settings through the common resource helper, using this instance's
	 * server ID, its certificate-pass flag and the static context; with a null server nothing is
	 * changed on the connection.
	 */
	private void setConnectionInfo(HttpsURLConnection connection, QCL_Server server, String url)
	{
		if(server != null)
		{
			QCL_QNAPCommonResource.setConnectionInfo(connection, this.server.getUniqueID(), this.server.isSslCertificatePass(),context);
		}		
	}
}
