/*
 * Serves the /transfer endpoint of a local HTTP server. handle reads the query parameters and does
 * one of three things: it streams a file from disk, proxies an upstream URL straight through, or
 * proxies it while a background thread writes the body into a cache file and feeds the client from
 * it. The static make* builders produce the matching query strings, with every value URL-encoded,
 * so that handle can parse them. Each instance uses a database opened in the constructor and
 * closed in release, and keeps one download thread and one pre-download thread, each stopped
 * before it is replaced. A static base URL saved from original-url requests lets later
 * parameterless requests be proxied relative to it.
 */
package com.zendavel.TransferHttpServer.RequestHandler;

import android.database.sqlite.SQLiteDatabase;

import com.zendavel.TransferHttpServer.Common.CommFunc;
import com.zendavel.TransferHttpServer.Common.HttpRange;
import com.zendavel.TransferHttpServer.Common.RangeCacheFile;
import com.zendavel.TransferHttpServer.Database.CacheFileContentTypeInfo;
import com.zendavel.TransferHttpServer.Database.CacheFileDBHelper;
import com.zendavel.TransferHttpServer.Database.CacheFileDatabaseManager;
import com.zendavel.TransferHttpServer.Thread.DownloadFileThread;
import com.zendavel.TransferHttpServer.Thread.DownloadRangeFileThread;
import com.zendavel.TransferHttpServer.Thread.PredownloadRangeFileThread;
import com.lanmetro.debugtools.DebugLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.protocol.HttpContext;

/* Transfer Http Request Handler 
 * 
 * 1. Transfer Url (only request, no caching file)
 * 
 *     /transfer?original-url=http://www.nas-vendor.example
 * 
 * 2. Transfer Url and caching file
 * 	original-url: original url.
 * 	cache-file: cache file name on the disk which is used for caching the original-url content.
 * 
 * 3. Local file
 * 	local-file: file on the disk which is sent as response.
 * 
 * > Optional parameters:
 * 	1. verify-length: "0" caches the file without range support.
 * 	2. pre-original-url: original url which is used for pre-caching the file.
 * 	3. pre-cache-file: cache file name which is used for pre-caching the file.
 */
                                                        
public class TransferRequestHandler extends BaseHttpRequestHandler {
	public static final String MATCH_EVERYTHING_PATTERN = "*";
	public static final String PATTERN = "/transfer";
	/**
	 * Query keys that handle looks up in the map returned by getUrlRequestParams; which keys are
	 * present decides the branch taken.
	 */
	public static final String PARAMS_ORIGINAL_URL_PREFIX = "original-url";
	public static final String PARAMS_LOCAL_FILE_PREFIX = "local-file";
	public static final String PARAMS_CACHE_FILE_PREFIX = "cache-file";
	public static final String PARAMS_VERIFY_CONTENT_LENGTH = "verify-length";
	// Pre-cache file parameters
	public static final String PARAMS_PRE_ORIGINAL_URL_PREFIX = "pre-original-url";
	public static final String PARAMS_PRE_CACHE_FILE_PREFIX = "pre-cache-file";	
	
	/**
	 * Each %s slot is filled, in order, by a URL-encoded value in the builder methods below.
	 */
	private static final String TRANSFER_URL_PARAMS_FORMAT = PATTERN + "?" + PARAMS_ORIGINAL_URL_PREFIX
															+ "=%s";
	private static final String LOCAL_FILE_PARAMS_FORMAT = PATTERN + "?" + PARAMS_LOCAL_FILE_PREFIX
															+ "=%s";
	private static final String LOCAL_AND_PRE_CAHCE_FILE_PARAMS_FORMAT = PATTERN + "?" + PARAMS_LOCAL_FILE_PREFIX
			+ "=%s"+ "&" + PARAMS_PRE_ORIGINAL_URL_PREFIX
			+ "=%s"+ "&" + PARAMS_PRE_CACHE_FILE_PREFIX
			+ "=%s";
	/**
	 * The third slot carries "1" or "0"; handle treats "0" as caching without range support.
	 */
	private static final String CACHE_FILE_PARAMS_FORMAT = PATTERN + "?" + PARAMS_ORIGINAL_URL_PREFIX
															+ "=%s"
															+ "&" + PARAMS_CACHE_FILE_PREFIX
															+ "=%s"
															+ "&" + PARAMS_VERIFY_CONTENT_LENGTH
															+ "=%s";
	/**
	 * Used only by the five-argument builder, which always fills verify-length with "1".
	 */
	private static final String CACHE_AND_PRE_CAHCE_FILE_PARAMS_FORMAT = PATTERN + "?" + PARAMS_ORIGINAL_URL_PREFIX
			+ "=%s"
			+ "&" + PARAMS_CACHE_FILE_PREFIX
			+ "=%s"
			+ "&" + PARAMS_VERIFY_CONTENT_LENGTH
			+ "=%s"
			+ "&" + PARAMS_PRE_ORIGINAL_URL_PREFIX
			+ "=%s"
			+ "&" + PARAMS_PRE_CACHE_FILE_PREFIX
			+ "=%s";
	   
	// Sqlite database
	private SQLiteDatabase 		mDatabase = null;
	/**
	 * Both come from the CacheFileDatabaseManager singleton and are handed to
	 * RangeCacheFile.build, the pre-download thread builder and the content-type lookups.
	 */
	private CacheFileDBHelper  	mCacheFileDBHelper = null;
		
	/**
	 * At most one of each is held per handler; the caching methods disconnect the previous thread
	 * before building a new one.
	 */
	private DownloadRangeFileThread mDownloadRangeFileThread = null;
	private DownloadFileThread		mDownloadFileThread = null;
	
	/**
	 * Static, so every handler instance shares it; handle overwrites it on each original-url
	 * request and reads it for requests without parameters.
	 */
	private static String	mPreviousOriginalURL = null;
	
	// Pre-cache file thread
	private PredownloadRangeFileThread	mPredownloadRangeFileThread = null;
	
	/**
	 * Passed to every createURLConnection call and thread builder; it stays empty until
	 * setServerId is called.
	 */
	private String					mServerId = "";
	
	/**
	 * Opens the database through the shared manager; release is the matching call that closes it
	 * through the same manager.
	 */
	public TransferRequestHandler() {
		super();
		// Open sqlite database
		mDatabase = CacheFileDatabaseManager.getInstance().openDatabase();
		mCacheFileDBHelper = CacheFileDatabaseManager.getInstance().getHelper();
	}
	
	/**
	 * The pre-download thread was built with mDatabase, so it is signalled to stop before the
	 * database is closed.
	 */
	public void release(){
		// Stop pre-cache process 
		stopPredownloadCacheFile();
		
		// Close sqlite database
		CacheFileDatabaseManager.getInstance().closeDatabase();
	}
	
	public static String makeTransferUrlParams(String originalUrl) {
		String params = null;
		try {
			params = String.format(Locale.US, TRANSFER_URL_PARAMS_FORMAT, URLEncoder.encode(originalUrl, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return params;
	}

	public static String makeLocalFileUrlParams(String localFile) {
		String params = null;
		try {
			// The encoded path keeps slashes out of the raw query, so "/sdcard/a b.mp4" becomes
			// "%2Fsdcard%2Fa+b.mp4".
			params = String.format(Locale.US, LOCAL_FILE_PARAMS_FORMAT, URLEncoder.encode(localFile, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return params;
	}
	
	// Local file with pre-download parameters
	public static String makeLocalFileUrlParams(String localFile, String preOriginalUrl, String preCacheFile) {
		String params = null;
		try {
			// All three arguments must be non-null, because URLEncoder.encode throws
			// NullPointerException on a null string.
			params = String.format(Locale.US, LOCAL_AND_PRE_CAHCE_FILE_PARAMS_FORMAT, URLEncoder.encode(localFile, "UTF-8")
																			, URLEncoder.encode(preOriginalUrl, "UTF-8")
																			, URLEncoder.encode(preCacheFile, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return params;
	}
	
	public static String makeCacheFileUrlParams(String originalUrl, String cacheFile) {
		// Defaults to range-capable caching, which is written as verify-length=1.
		return makeCacheFileUrlParams(originalUrl, cacheFile, true);
	}
	
	public static String makeCacheFileUrlParams(String originalUrl, String cacheFile, boolean isVerifyContentLength) {

		String params = null;
		try {
			// The boolean is mapped to "1" or "0"; encoding leaves these unchanged.
			params = String.format(Locale.US, CACHE_FILE_PARAMS_FORMAT, URLEncoder.encode(originalUrl, "UTF-8")
																	, URLEncoder.encode(cacheFile, "UTF-8")
																	, URLEncoder.encode((isVerifyContentLength?"1":"0"), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return params;
	}
	// Cache file with pre-download parameters
	public static String makeCacheFileUrlParams(String originalUrl, String cacheFile, String preOriginalUrl, String preCacheFile) {

		String params = null;
		try {
			// verify-length is fixed at "1", so requests built here always reach the ranged
			// caching path in handle.
			params = String.format(Locale.US, CACHE_AND_PRE_CAHCE_FILE_PARAMS_FORMAT, URLEncoder.encode(originalUrl, "UTF-8")
																	, URLEncoder.encode(cacheFile, "UTF-8")
																	, URLEncoder.encode("1", "UTF-8")
																	, URLEncoder.encode(preOriginalUrl, "UTF-8")
																	, URLEncoder.encode(preCacheFile, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return params;
	}
	
	/**
	 * Returns false, leaving any running pre-download untouched, when the URL is null or does not
	 * begin with "http", or when the cache name is null or empty. Otherwise it stops the current
	 * pre-download and starts a new thread, returning false only if the builder yields null.
	 */
	public boolean doPredownloadCacheFile(String originalUrl, String cacheFile){
		if (originalUrl == null || (!originalUrl.startsWith("http") && !originalUrl.startsWith("https")) 
				|| (cacheFile == null || cacheFile.length() <=0) )
			return false;
		
		stopPredownloadCacheFile();
		
		mPredownloadRangeFileThread = PredownloadRangeFileThread.build(mDatabase, mCacheFileDBHelper, originalUrl, cacheFile, mServerId);
		if (mPredownloadRangeFileThread != null){
			mPredownloadRangeFileThread.start();
		}else
			return false;
		
		return true;
	}
	
	/**
	 * Signals the thread through its client-disconnected callback and drops the reference without
	 * waiting. The thread may therefore still be running when this returns.
	 */
	private void stopPredownloadCacheFile(){
		if (mPredownloadRangeFileThread != null){
			mPredownloadRangeFileThread.onClientDisconnected();
			mPredownloadRangeFileThread = null;
		}
	}
	
	/**
	 * Returns null when no pre-download is running or after it has been stopped.
	 */
	public PredownloadRangeFileThread getPredownloadCacheFileThread(){
		return mPredownloadRangeFileThread;
	}
	
	@Override
	public void handle(HttpRequest request, HttpResponse response, HttpContext context)
			throws HttpException, IOException {

		// Every incoming request, including one that ends in 404, first ends any running
		// pre-download on the next steps.
		DebugLog.log("request: getRequestLine = " + request.getRequestLine().getUri());		
		
		// Stop pre-cache thread
		stopPredownloadCacheFile();
		
		// A null or empty map means the request had no query, which sends control to the
		// saved-base-URL branch further down.
		HashMap<String,String> requestParamsMap = getUrlRequestParams(request);
	
		if (requestParamsMap != null 
			&& requestParamsMap.size() > 0) {
			// Check if it is original url
			if ( requestParamsMap.containsKey(PARAMS_ORIGINAL_URL_PREFIX) ) {
				String originalUrlParams = requestParamsMap.get(PARAMS_ORIGINAL_URL_PREFIX);
				// Remember the base path of the original URL for later relative requests
				if(originalUrlParams != null && originalUrlParams.length() >= 0) {
					String decodedOriginalUrl = URLDecoder.decode(originalUrlParams, "UTF-8");
					
					int index = decodedOriginalUrl.indexOf("?");
					String strTempURL = decodedOriginalUrl;
					// Only a '?' after position 0 is treated as the start of a query.
					if( index > 0 ){
						strTempURL = decodedOriginalUrl.substring(0, index);
					}
					
					index = strTempURL.lastIndexOf("/");
					if( index > 0 && index < decodedOriginalUrl.length()) {
						mPreviousOriginalURL = decodedOriginalUrl.substring(0, index);
						DebugLog.log("0630 save Previous Original-URL: " + mPreviousOriginalURL);
					}
				}
			}
			
			// Check local file
			if ( requestParamsMap.containsKey(PARAMS_LOCAL_FILE_PREFIX) ) {
				// local-file takes precedence when original-url is also present. If the file
				// cannot be served, the else-if below is skipped and the request ends in 404.
				String localFile = requestParamsMap.get(PARAMS_LOCAL_FILE_PREFIX);
				if ( responseFileInputStream( request, response, context, localFile, 
											true, this
											, requestParamsMap.get(PARAMS_PRE_ORIGINAL_URL_PREFIX)
											, requestParamsMap.get(PARAMS_PRE_CACHE_FILE_PREFIX)) ) {
					
					// The content type is looked up under the pre-cache-file name, not the local
					// file. A missing value makes the lookup return null, and no header is added.
					String tempFileName = requestParamsMap.get(PARAMS_PRE_CACHE_FILE_PREFIX);
					CacheFileContentTypeInfo cacheFileContentTypeInfo = getCacheFileContentTypeInfo(tempFileName);
					if(cacheFileContentTypeInfo != null) {
						String contentType = cacheFileContentTypeInfo.getFileContentType();
						if(contentType != null) {
							response.addHeader("Content-Type", contentType);
						}
					}
					return;
				}
			}
			// Check the url
			else if ( requestParamsMap.containsKey(PARAMS_ORIGINAL_URL_PREFIX) ) {
				String originalUrlParams = requestParamsMap.get(PARAMS_ORIGINAL_URL_PREFIX);
				
				// If it is transfer url request
				if ( requestParamsMap.size() == 1 ) {
					if ( transferUrl(request, response, context, originalUrlParams) ) {
						return;
					}
				} 
				// It is request for caching file
				else {
					
					// Only handle the request when it has a cache-file parameter
					String cacheFileParams = requestParamsMap.get(PARAMS_CACHE_FILE_PREFIX);
					if ( cacheFileParams != null 
						 && cacheFileParams.length() > 0 ) {
					
						// Parsed from the incoming request so that the ranged path can start the
						// upstream fetch at the requested byte.
						HttpRange httpRequestRange = HttpRange.getHttpRequestRange(request);
						boolean isCachingFileWithRange = true;
						
						// If httpRequest with Range but not to cache the file
						String verifyContentLengthParams = requestParamsMap.get(PARAMS_VERIFY_CONTENT_LENGTH);
						// With verify-length=0 the file is cached sequentially, so a request that
						// carries a range is proxied directly instead. If that proxying fails, the
						// response is 404. Without a range, the request is cached without range
						// support.
						if ( verifyContentLengthParams != null 
						     && verifyContentLengthParams.equals("0") ) {
							
							if ( httpRequestRange.isExisting() ) {
								
								DebugLog.log("Can not cache file because httpRequest with Range !!");
								
								if ( transferUrl(request, response, context, originalUrlParams) ) {
									return;
								} else {
									responseError(response, HttpStatus.SC_NOT_FOUND);
									return;
								}
							} else {
								isCachingFileWithRange = false;
							}
						}
					
						// Caching file with range
						if (isCachingFileWithRange) {
							if(cacehFileWithRange(request, response, context, originalUrlParams, cacheFileParams, 
													requestParamsMap.get(PARAMS_PRE_ORIGINAL_URL_PREFIX), requestParamsMap.get(PARAMS_PRE_CACHE_FILE_PREFIX), 
													httpRequestRange))
							{
								return;
							}						
						} else {
							// Caching file without range
							if ( cacehFileWithoutRange(request, response, context, originalUrlParams, cacheFileParams) ) {
								return;
							}
						}
					}
				}
			}
		}
		// Request without parameters: resolve it against the previously saved original URL
		else if( mPreviousOriginalURL != null && mPreviousOriginalURL.length() >0 ){
			String strURI = mPreviousOriginalURL + request.getRequestLine().getUri();
			DebugLog.log("0630 make URL: " + strURI);
			if ( transferUrl(request, response, context, strURI) ) {
				return;
			}
		}
		
		// Reached by every branch that did not return, including failed proxying and caching.
		responseError(response, HttpStatus.SC_NOT_FOUND);
	}
	
	

	/**
	 * Must be called before handle for the id to reach the connections and threads built there.
	 */
	public void setServerId(String serverId) {
		mServerId = serverId;
	}
	
	/**
	 * Forwards all client headers upstream and exposes the upstream stream in the context under
	 * "ClientInputStreamAttrName". It copies the response headers, letting
	 * responseHeadersFromURLConnection adjust the length, then mirrors the upstream status code
	 * and streams the body. It returns true once a connection exists, and false when the
	 * connection is null or one of the listed exceptions occurs.
	 */
	private boolean transferUrl(HttpRequest request, HttpResponse response, HttpContext context, String originalUrlParams) {
		URLConnection urlConnection = null;
		InputStream inputStream = null;
		HttpEntity requestEntity = null;

		try {
			Header[] requestHeaders = request.getAllHeaders();								
			urlConnection = createURLConnection(originalUrlParams, requestHeaders, mServerId);							
			
			// Get in/output stream
			if ( urlConnection != null ) {
				inputStream = urlConnection.getInputStream();
				if ( context != null ) {
					context.setAttribute("ClientInputStreamAttrName", inputStream);
				}
				
				// Get content length
				long contentLength = -1;
				if (urlConnection.getHeaderField("Content-Length") != null) {
					// A malformed header makes parseLong throw NumberFormatException, a subclass
					// of IllegalArgumentException, so the method returns false.
					contentLength = Long.parseLong(urlConnection.getHeaderField("Content-Length"));
				}

				contentLength = responseHeadersFromURLConnection(response, urlConnection, contentLength);				
				DebugLog.log("contentLength: " + contentLength);				
	
				int nResponseCode = getResponseCodeFromURLConnection(urlConnection);
				response.setStatusCode(nResponseCode);				
							
				// A content length of 1 is read into memory first
				if (contentLength != 1) {
					requestEntity = new InputStreamEntity(inputStream, contentLength);
				} else if (contentLength == 1) {
					byte[] buffer = new byte[(int)contentLength];
					int readCount;
					try {
						readCount = inputStream.read(buffer, 0, buffer.length);
						InputStream inputStringStream = new ByteArrayInputStream(buffer);											
						requestEntity = new InputStreamEntity(inputStringStream, readCount);		
					} catch (IndexOutOfBoundsException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
				// If the one-byte read threw, no entity is set, yet the method still returns true
				// with the status already set.
				if ( requestEntity != null ) {					
					response.setEntity(requestEntity);
				}
				
				return true;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e ) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		} 
		
		// Close the stream
		if ( inputStream != null ) {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return false;
	}
	
	/**
	 * Looks up the stored content type under CommFunc.getTempCacheFileName of the given name. It
	 * returns null when the database or helper is missing or the name is null or empty.
	 */
	private CacheFileContentTypeInfo getCacheFileContentTypeInfo(String tempCacheFileName) {
		if(mCacheFileDBHelper != null && mDatabase != null) {
			if(tempCacheFileName != null && tempCacheFileName.length() > 0) {
				return mCacheFileDBHelper.queryCacheFileContentTypeInfo(mDatabase, CommFunc.getTempCacheFileName(tempCacheFileName));
			}
		}else{
			return null;
		}
		return null;
	}
	
	/**
	 * Reuses the existing record or creates a new one, sets the temp-cache key and the type, and
	 * writes it through the helper. Empty or null names and types are ignored.
	 */
	private void updateCacheFileContentTypeInfo(String tempCacheFileName, String contentType) {
		if(mCacheFileDBHelper != null && mDatabase != null) {
			if(tempCacheFileName != null && tempCacheFileName.length() > 0 && contentType != null && contentType.length() > 0) {
				CacheFileContentTypeInfo cacheFileContentTypeInfo = getCacheFileContentTypeInfo(tempCacheFileName);
								
				if(cacheFileContentTypeInfo == null) {
					cacheFileContentTypeInfo = new CacheFileContentTypeInfo();
				}
				
				cacheFileContentTypeInfo.setFileName(CommFunc.getTempCacheFileName(tempCacheFileName));
				cacheFileContentTypeInfo.setFileContentType(contentType);				
				mCacheFileDBHelper.updateCacheFileContentTypeInfo(mDatabase, cacheFileContentTypeInfo);								
			}
		}else{
			return;
		}
	}
	
	/**
	 * Serves the cached copy if responseFileInputStream can. Otherwise it builds a RangeCacheFile,
	 * fetches the needed byte range upstream, and starts a DownloadRangeFileThread that fills the
	 * cache while the response reads from the thread's stream. The previous range thread is
	 * disconnected first so that only one writes at a time.
	 */
	private boolean cacehFileWithRange(HttpRequest request, HttpResponse response, HttpContext context, 
			String originalUrlParams, String cacheFileParams, String preOriginalUrl, String preCacheFile,
			HttpRange httpRequestRange) {
		
		InputStream 				inputStream = null;
		URLConnection 				urlConnection = null;
		long 						httpResponseContentLength = -1;
		HttpRange					httpResponseRange;
		RangeCacheFile 				cacheFile = null;
		
		// Stop the previous download range file if existing
		if ( mDownloadRangeFileThread != null ) {
			DebugLog.log("call DownloadRangeFileThread.onClientDisconnected()");
			
			mDownloadRangeFileThread.onClientDisconnected();
			mDownloadRangeFileThread = null;
		}
		
		// The stored content type restores the header that the upstream response supplied when the
		// file was first cached.
		if ( responseFileInputStream(request, response, context, cacheFileParams, false, this, preOriginalUrl, preCacheFile) ) {
			CacheFileContentTypeInfo cacheFileContentTypeInfo = getCacheFileContentTypeInfo(cacheFileParams);
			if(cacheFileContentTypeInfo != null) {
				String contentType = cacheFileContentTypeInfo.getFileContentType();
				if(contentType != null) {
					response.addHeader("Content-Type", contentType);
				}
			}
			return true;
		}
		
		// Each caught exception consumes one of the retries
		int requestCount = 5;
		while( requestCount > 0 ) {
			try {							
				cacheFile = RangeCacheFile.build(mDatabase, mCacheFileDBHelper, request, originalUrlParams, cacheFileParams);
				
				if ( cacheFile == null ) {
					break;
				}
				
				// The upstream range to fetch is derived from the cache file's state for the
				// requested first byte.
				httpResponseRange = cacheFile.getHttpRange(httpRequestRange.mFirstBytePos);

				// Checked only once the size is known. Example: with a size of 1000, a request
				// starting at byte 1000 ends the loop, returns false and leads to 404.
				if ( cacheFile.getFileSize() > 0 && httpRequestRange.mFirstBytePos >= cacheFile.getFileSize() ) {
					DebugLog.log("firstBytePos >= fileSize: " + httpRequestRange.mFirstBytePos + "," + cacheFile.getFileSize());
					break;
				}
				
				urlConnection = createURLConnection(originalUrlParams, null, httpResponseRange, mServerId);
				
				// Get in/output stream
				if ( urlConnection != null ) {
					inputStream = urlConnection.getInputStream();
					
					try {
						// A missing header makes parseLong(null) throw NumberFormatException,
						// leaving the length at -1.
						httpResponseContentLength = Long.parseLong(urlConnection.getHeaderField("Content-Length"));
					} catch(NumberFormatException ex) {
						ex.printStackTrace();
						httpResponseContentLength = -1;
					}
					
					// When the fetch starts at or before byte 0 with an open end, the upstream
					// response covers the whole file, so its length becomes the cache file size.
					if (httpResponseRange.mFirstBytePos <= 0
						&& httpResponseRange.mLastBytePos == -1){

						long fileSize = getContentLengthFromURLConnection(urlConnection, httpResponseContentLength);					
												
						cacheFile.setFileSize(fileSize);	
						cacheFile.dumpCacheFileInfo();

					}

					// Normalises the range to concrete bounds. Example: with a size of 1000, a
					// first byte of -1 and a last byte of -1 become 0 and 999.
					if ( httpResponseRange.mFirstBytePos < 0 ) {						
						httpResponseRange.mFirstBytePos = 0;
					}
					
					if ( httpResponseRange.mLastBytePos == -1 ) {						
						httpResponseRange.mLastBytePos = cacheFile.getFileSize() - 1;
					}
					
					mDownloadRangeFileThread = DownloadRangeFileThread.build(context, inputStream, cacheFile
                                                                             , httpResponseRange, preOriginalUrl, preCacheFile, mServerId);
					if ( mDownloadRangeFileThread != null ) {
						
						if ( context != null ) {
							// Registers the thread as the listener for client disconnection under
							// this context key.
							context.setAttribute("ClientDisconnectedListenerAttrName", mDownloadRangeFileThread);
						}
						
						// Start downloading thread.
						mDownloadRangeFileThread.start();
						
						// Storing the upstream type lets later cache hits above send the same
						// Content-Type.
						String contentType = getContentTypeFromURLConnection(urlConnection);
						if(contentType != null && contentType.length() > 0) {
							response.addHeader("Content-Type", contentType);
							updateCacheFileContentTypeInfo(cacheFileParams, contentType);
						}
						
						// The client reads from the thread's stream and size, not from the
						// upstream stream, which the thread consumes.
						response.setEntity(new InputStreamEntity(mDownloadRangeFileThread.getDownloadFileInputStream(), 
																mDownloadRangeFileThread.getDownloadFileInputStreamSize()));
					} else {
						break;
					}				
					
					// The status follows the client's request: 206 if it sent a range, otherwise
					// 200, whatever the upstream status was.
					int statusCode = HttpStatus.SC_OK;
					if ( httpRequestRange.isExisting() ) {
						statusCode = HttpStatus.SC_PARTIAL_CONTENT;
					}
					response.setStatusCode(statusCode);	
					DebugLog.log("response.setStatusCode = " + statusCode);
					return true;
				} else {
					break;
				}
			} catch (IOException e) {
				DebugLog.log("HttpRequest handle - stop ( IOException ):" + e.toString());
				e.printStackTrace();
				requestCount--;
			} catch (NullPointerException e) {
				DebugLog.log("TransferRequestHandler - " + e.toString());
				requestCount--;
			} catch (ArrayIndexOutOfBoundsException e) {
				DebugLog.log("TransferRequestHandler - " + e.toString());
				requestCount--;
			}
		}
		
		// Reached only on failure; on success the thread owns the stream.
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return false;
	}
	
	/**
	 * Serves an existing cached copy when possible. Otherwise it deletes the temp cache file and
	 * streams the whole upstream body through a DownloadFileThread with unknown length.
	 */
	private boolean cacehFileWithoutRange(HttpRequest request,
			HttpResponse response, HttpContext context,
			String originalUrlParams, String cacheFileParams) {
		
		InputStream 		inputStream = null;
		URLConnection 		urlConnection = null;
		
		// Stop the previous download file if existing
		if ( mDownloadFileThread != null ) {
			DebugLog.log("call DownloadFileThread.onClientDisconnected()");
			mDownloadFileThread.onClientDisconnected();
			mDownloadFileThread = null;
		}
		
		if ( responseFileInputStream(request, response, context, cacheFileParams, false) ) {
			CacheFileContentTypeInfo cacheFileContentTypeInfo = getCacheFileContentTypeInfo(cacheFileParams);
			if(cacheFileContentTypeInfo != null) {
				String contentType = cacheFileContentTypeInfo.getFileContentType();
				if(contentType != null) {
					response.addHeader("Content-Type", contentType);
				}
			}
			return true;
		}
		
		// Start to get input stream
		try {
			// Delete the file first
			CommFunc.deleteFile(CommFunc.getTempCacheFileName(cacheFileParams));
					
			// Unlike the ranged path, which passes null headers, all client headers are forwarded
			// here.
			Header[] requestHeaders = request.getAllHeaders();			
			urlConnection = createURLConnection(originalUrlParams, requestHeaders, mServerId);
			
			if ( urlConnection != null ) {
				inputStream = urlConnection.getInputStream();
				
				mDownloadFileThread = DownloadFileThread.build(context, inputStream, -1, cacheFileParams, false);
				
				if ( mDownloadFileThread != null ) {
					if ( context != null ) {
						context.setAttribute("ClientDisconnectedListenerAttrName", mDownloadFileThread);
					}
					
					mDownloadFileThread.start();
					
					String contentType = getContentTypeFromURLConnection(urlConnection);
					if(contentType != null && contentType.length() > 0) {
						response.addHeader("Content-Type", contentType);
						updateCacheFileContentTypeInfo(cacheFileParams, contentType);
					}
					
					response.setEntity(new InputStreamEntity(mDownloadFileThread.getDownloadFileInputStream(), -1));
					
					// Always 200, because handle takes this path only when the request carried no
					// range.
					response.setStatusCode(HttpStatus.SC_OK);	
					return true;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Close the stream
		if ( inputStream != null ) {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return false;
	}
}
