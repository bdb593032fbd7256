package com.zendavel.TransferHttpServer.Service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.zendavel.TransferHttpServer.Database.CacheFileDatabaseManager;
import com.zendavel.TransferHttpServer.RequestHandler.TransferRequestHandler;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpException;
import org.apache.http.HttpServerConnection;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

public class TransferHttpServer {
    
    /**
     * Address that getLocalIPAddress returns when neither Wi-Fi nor the fallback lookup gives one;
     * the server then binds loopback, and only clients on this device can reach it.
     */
    public static final String LOCAL_SERVER_IP = "127.0.0.1";
    /**
     * startHttpServer always takes its port from findFreePort, which returns this number only when
     * asking the system for an ephemeral port fails.
     */
    public static final int DEFAULT_LOCAL_SERVER_PORT = 40844;
    public static final String DEFAULT_ORIGIN_SERVER_NAME = "QNAP HTTP Server";
    public static final int INFINITE_SO_TIMEOUT = 0;
    /**
     * A socket timeout of zero means reads never time out, so an idle keep-alive connection keeps
     * its worker blocked until the connection is shut down, for example by stopHttpServer.
     */
    public static final int DEFAULT_SO_TIMEOUT = INFINITE_SO_TIMEOUT;
    public static final int DEFAULT_SOCKET_BUFFER_SIZE = 10 * 1024; // 10K
    
    /**
     * Keys under which request handling may store objects in a connection's HttpContext;
     * closeClientConnection reads both keys when a worker ends, closing the stream and calling the
     * listener.
     */
    public static final String CLIENT_INPUT_STREAM_ATTR_NAME = "ClientInputStreamAttrName";
    public static final String CLIENT_DISCONNECTED_LISTENER_ATTR_NAME = "ClientDisconnectedListenerAttrName";
    
    private Context mContext = null;
    private HttpParams mHttpParams = null;
    private RequestListenerThread mRequestListenerThread = null;
    private String mIPAddr = null;
    private int mPort = DEFAULT_LOCAL_SERVER_PORT;
    /**
     * Each WorkerThread adds its connection here when it is constructed on the listener thread and
     * removes it when done, while stopHttpServer shuts connections down from the caller's thread;
     * that cross-thread use is why the constructor wraps the list as synchronized.
     */
    private List<HttpServerConnection> mHttpServerConnectionsList = null;
    private ConnectivityChangedBroadcastReceiver mConnectivityChangedBroadcastReceiver = null;
    
    public interface OnClientDisconnectedListener {
        public void onClientDisconnected();
    }
    
    private class ConnectivityChangedBroadcastReceiver extends BroadcastReceiver {
        /**
         * Keeps register and unregister idempotent, because registering twice or unregistering a
         * receiver that is not registered is rejected by the platform.
         */
        private boolean mRegitered = false;
        
        public void register(Context context) {
            if (mRegitered)
                return;
            context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            mRegitered = true;
            DebugLog.log("ConnectivityChangedBroadcastReceiver: register");
        }
        
        public void unregister(Context context) {
            if (!mRegitered)
                return;
            context.unregisterReceiver(this);
            mRegitered = false;
            DebugLog.log("ConnectivityChangedBroadcastReceiver: unregister");
        }
        
        // Returns true when the intent reports that connectivity was lost
        public boolean isNetworkDisconnectedFromReceiveIntent(Intent intent) {
            return intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            // Passing false stops the server but keeps this receiver registered, so a later
            // broadcast can start it again.
            if (isNetworkDisconnectedFromReceiveIntent(intent)) {
                DebugLog.log("ConnectivityChangedBroadcastReceiver: netwok is disconnected");
                stopHttpServer(false);
            }
            else {
                // Compared with the address the server last started on. After a disconnect stop,
                // mIPAddr is null, so the next broadcast carrying any address counts as a change
                // and restarts the server. A broadcast with the same address does nothing.
                String iPAddr = getLocalIPAddress(context);
                if (iPAddr != null && iPAddr.length() > 0 && !iPAddr.equals(mIPAddr)) {
                    DebugLog.log("ConnectivityChangedBroadcastReceiver: ip-addr changed => " + iPAddr);
                    // Read before stopping, because stopHttpServer sets mRequestListenerThread to
                    // null; when no server is running, the restart uses an empty id.
                    String serverId = (mRequestListenerThread != null) ? mRequestListenerThread.mServerId : "";
                    stopHttpServer(false);
                    startHttpServer(false, serverId);
                }
            }
        }
    }
    
	private class RequestListenerThread extends Thread {
		private final ServerSocket mServerSocket;
		private final HttpService mHttpService;
		private final HttpRequestHandlerRegistry mHttpRequestHandlerRegistry;
		
		private final TransferRequestHandler mTransferRequestHandler;
		
		/**
		 * Set by the listener thread in run and read from other threads through isListening.
		 */
		private boolean mListening = false;
		
		private String mServerId = "";
		
		public RequestListenerThread(InetAddress inetAddress, int port, HttpParams httpParams) throws IOException  {
			// A backlog of 0 lets ServerSocket use its default queue length. Binding to one
			// address limits clients to that interface. A port already in use throws IOException,
			// which startHttpServer catches and answers with false.
			this.mServerSocket = new ServerSocket(port, 0, inetAddress);
			mServerSocket.setReuseAddress(true);
			
			// These interceptors add the Date header, the Server header (taken from the
			// ORIGIN_SERVER parameter), the content-length or chunked encoding headers, and the
			// Connection header to every response.
			BasicHttpProcessor httpproc = new BasicHttpProcessor();
	        httpproc.addInterceptor(new ResponseDate());
	        httpproc.addInterceptor(new ResponseServer());
	        httpproc.addInterceptor(new ResponseContent());
	        httpproc.addInterceptor(new ResponseConnControl());

	        this.mHttpRequestHandlerRegistry = new HttpRequestHandlerRegistry();
	        
	        mTransferRequestHandler = new TransferRequestHandler();
	        mTransferRequestHandler.setServerId(mServerId);
	        // The "*" pattern matches every request path, so this single handler serves all
	        // requests.
	        addRequestHandler("*", mTransferRequestHandler);
	        
	        mHttpService = new HttpService(httpproc, new DefaultConnectionReuseStrategy(),
	                new DefaultHttpResponseFactory());
	        this.mHttpService.setHandlerResolver(this.mHttpRequestHandlerRegistry);
	        this.mHttpService.setParams(httpParams);
			
		}
		
		/**
		 * Keeps the handler's id in step with the thread's id, which lets startHttpServer change
		 * the id of a running server without restarting it.
		 */
		public void setServerId(String serverId) {
			mServerId = serverId;
			if (mTransferRequestHandler != null) {
				mTransferRequestHandler.setServerId(serverId);
			}
		}
		
		private void addRequestHandler(final String pattern, final HttpRequestHandler handler) {
	    	mHttpRequestHandlerRegistry.register(pattern, handler);
	    }
	    
	    private void removeRequestHandler(final String pattern) {
	    	mHttpRequestHandlerRegistry.unregister(pattern);
	    }
		
		public void startListener() {
			DebugLog.log("startListener");
			// As a daemon, this thread does not keep the process alive.
			this.setDaemon(true);
			start();
		}
		
		/**
		 * Order matters here. Closing the server socket makes the accept call blocked in run
		 * throw, which ends its loop; only then can join return, since an interrupt alone does not
		 * unblock accept. The handler is unregistered and released after join, once no more
		 * connections can be accepted.
		 */
		public void stopListener() {
			DebugLog.log("stopListener");
			
			try {
				if (mServerSocket != null)
					mServerSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			try {
				this.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			if (mTransferRequestHandler != null) {
				removeRequestHandler("*");
				mTransferRequestHandler.release();
			}

		}
		
		public boolean isListening() {
			return mListening;
		}
		
		/**
		 * Delegates to the handler; the outer doPredownloadCacheFilecheFile returns false instead
		 * of calling this when no listener exists.
		 */
		public boolean doPredownloadCacheFile(String urlString, String cacheBaseUrl) {
			return mTransferRequestHandler.doPredownloadCacheFile(urlString, cacheBaseUrl);
		}
		
		@Override
		public void run() {
			DebugLog.log("RequestListenerThread: Start !!!");
			HttpServerConnection httpServerConnection = null;
			
			DebugLog.log("Listening: " + mServerSocket.getInetAddress() + ":" + mServerSocket.getLocalPort());
			
			mListening = true;
			
			// The interrupt flag is checked only between accepts. A blocked accept ends when
			// stopListener closes the socket, which shows up as one of the IOExceptions caught
			// below.
			while (!Thread.interrupted()) {
	            try {
	                // Set up HTTP connection
	                Socket socket = mServerSocket.accept();
	                DefaultHttpServerConnection conn = new DefaultHttpServerConnection();
	                
	                DebugLog.log("Incoming connection from " + socket.getInetAddress());
	                // Binding applies the shared parameters to this socket: no read timeout, a 10K
	                // buffer and TCP no-delay.
	                conn.bind(socket, mHttpService.getParams());
	                httpServerConnection = conn;
	                
	                // Start worker thread
	                Thread t = new WorkerThread(mHttpService, httpServerConnection);
	                // Each connection gets its own daemon thread, so a slow or idle client does
	                // not hold up accepting others.
	                t.setDaemon(true);
	                t.start();
	            } catch (InterruptedIOException ex) {
	                ex.printStackTrace();
	                
	                DebugLog.log("InterruptedIOException: " + ex.getMessage());
	                
	                break;
	            } catch (IOException e) {
	                e.printStackTrace();
	                
	                DebugLog.log("I/O error initialising connection thread: " + e.getMessage());
	                
	                break;
	            }
	        }
			
			// Reached after any accept failure. From then on, isHttpServerListening reports false
			// while mRequestListenerThread stays set, and the next startHttpServer call stops and
			// rebuilds this dead listener. Workers already started keep serving.
			mListening = false;
			
			DebugLog.log("RequestListenerThread: stop !!!");
		}
	}
    
	private class WorkerThread extends Thread {

        private final HttpService mHttpService;
        private final HttpServerConnection mHttpServerConnection;
        
        public WorkerThread(HttpService httpService, HttpServerConnection httpServerConnection) {
            super();
            this.mHttpService = httpService;
            this.mHttpServerConnection = httpServerConnection;
            // Registered from the listener thread before the worker starts, so stopHttpServer can
            // see and shut down the connection even before run begins.
            mHttpServerConnectionsList.add(httpServerConnection);
        }

        @Override
        public void run() {
        	DebugLog.log("WorkerThread - start");
        	
        	DebugLog.log("Incoming connection thread: run");
            // One context per connection, kept across all requests on it, so anything a handler
            // stores under the attribute names stays there until closeClientConnection runs.
            HttpContext context = new BasicHttpContext(null);
            
            try {
                // Serves requests one after another on a keep-alive connection. handleRequest
                // returns after each response, and the loop ends when the connection closes, the
                // thread is interrupted, or a checked exception escapes.
                while (!Thread.interrupted() && this.mHttpServerConnection.isOpen()) {
                    this.mHttpService.handleRequest(this.mHttpServerConnection, context);
                }
            } catch (ProtocolException e) {
            	DebugLog.log("WorkerThread - ProtocolException:" + e.getLocalizedMessage());
            	e.printStackTrace();
            } catch (SocketTimeoutException e) {
                // Timeout
            	DebugLog.log("WorkerThread - SocketTimeoutException: " + e.getMessage());
                e.printStackTrace();
            } catch (ConnectionClosedException e) {
            	DebugLog.log("WorkerThread - ConnectionClosedException: " + e.getMessage());
                e.printStackTrace();
            } catch (IOException e) {
            	DebugLog.log("WorkerThread - IOException: " + e.getMessage());
                e.printStackTrace();
            } catch (HttpException e) {
            	DebugLog.log("WorkerThread - HttpException: " + e.getMessage());
                e.printStackTrace();
            } finally {
            	try {
                    // Runs on every exit path, including connections that stopHttpServer has
                    // already shut down. closeClientConnection follows, so a stored client stream
                    // is closed and the listener is told.
                    this.mHttpServerConnection.shutdown();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                
                closeClientConnection(context);
            }
            
            // remove takes the list's lock, so it waits while stopHttpServer is walking the list.
            mHttpServerConnectionsList.remove(mHttpServerConnection);
            
        	DebugLog.log("WorkerThread - stop");
        }
        
	}
	
	/**
	 * Initializes the cache database manager with the context, then builds the connection
	 * parameters that every listener created by this object shares.
	 */
	public TransferHttpServer(Context context) {
		this.mContext = context;
		
		CacheFileDatabaseManager.initializeInstance(context);
		
		mHttpParams = new BasicHttpParams();
        mHttpParams
            .setIntParameter(CoreConnectionPNames.SO_TIMEOUT, DEFAULT_SO_TIMEOUT)
            .setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, DEFAULT_SOCKET_BUFFER_SIZE)
            .setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, false)
            .setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, true)
            .setParameter(CoreProtocolPNames.ORIGIN_SERVER, DEFAULT_ORIGIN_SERVER_NAME);
        
        // The synchronized wrapper makes each single add and remove from worker threads atomic;
        // stopHttpServer also holds its lock while iterating.
        mHttpServerConnectionsList = Collections.synchronizedList(new ArrayList<HttpServerConnection>());
        
        mConnectivityChangedBroadcastReceiver = new ConnectivityChangedBroadcastReceiver();
	}
	
	public boolean startHttpServer() {
		return startHttpServer(true, "");
	}
	
	public boolean startHttpServer(String serverId) {
		return startHttpServer(true, serverId);
	}
	
	private boolean startHttpServer(boolean register) {
		return startHttpServer(register, "");
	}
	
	/**
	 * The boolean chooses whether the connectivity receiver is registered. Public callers pass
	 * true, while the receiver passes false so it does not touch its own registration. If the
	 * listener is still accepting, only the server id changes and the address and port stay as
	 * they are; a listener that has stopped accepting is torn down and rebuilt.
	 */
	public boolean startHttpServer(boolean register, String serverId) {
		
		if (mRequestListenerThread != null) {
			if (mRequestListenerThread.isListening()) {
				mRequestListenerThread.setServerId(serverId);
				return true;
			}
			else {
				stopHttpServer(false);
			}
		}
			
		
		try {
			String iPAddr = getLocalIPAddress(mContext);
			// Gives false without starting. This happens only when the network check fails, since
			// getLocalIPAddress otherwise falls back to loopback.
			if (iPAddr == null || iPAddr.length() <= 0)
				return false;
			mIPAddr = iPAddr;
			// A new port is chosen on every start, so URLs built before a restart carry the old
			// port and must be built again.
			mPort = findFreePort();
			
			mRequestListenerThread = new RequestListenerThread(InetAddress.getByName(iPAddr), mPort, mHttpParams);
			mRequestListenerThread.setServerId(serverId);
	        mRequestListenerThread.startListener();
	        
	        if (register)
	        	mConnectivityChangedBroadcastReceiver.register(mContext);
	        
	        return true;
        
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (Exception e) {
			DebugLog.log(e.toString());
			return false;
		}
	}
	
	public void stopHttpServer() {
		stopHttpServer(true);
	}
	
	public void stopHttpServer(boolean register) {
		
		if (mRequestListenerThread == null)
			return;
		
		synchronized (mHttpServerConnectionsList) {
		// While this loop holds the list's lock, workers cannot remove entries from the list,
		// because their remove call waits for the lock.
		for (int i = mHttpServerConnectionsList.size() - 1; i >= 0; i--) {
			try {
				HttpServerConnection httpServerConnection = mHttpServerConnectionsList.get(i);
				if (httpServerConnection != null)
					httpServerConnection.shutdown();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		}
		
		try {
			// The interrupt sets the flag that the accept loop checks; the socket close inside
			// stopListener is what actually wakes a blocked accept.
			mRequestListenerThread.interrupt();
			mRequestListenerThread.stopListener();
			mRequestListenerThread = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        mIPAddr = null;
        mPort = 0;
        
        // Leaving the receiver registered when register is false is what lets the connectivity
        // receiver stop the server and still hear later broadcasts.
        if (register) {
            try {
                mConnectivityChangedBroadcastReceiver.unregister(mContext);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
	}
    
    public boolean isHttpServerListening() {
        // False both when no server exists and when its listener has left the accept loop.
        return mRequestListenerThread != null && mRequestListenerThread.isListening();
    }
    
    public String getIPAddr() {
        return mIPAddr;
    }
	
	public int getPort() {
		return mPort;
	}
	
	public String getTransferUrl() {
		return "http://" + getIPAddr() + ":" + getPort();
	}
	
	/**
	 * Null or empty input comes back unchanged. Input starting with "http" gets transfer
	 * parameters, and anything else is treated as a local file path. A null from the parameter
	 * builder gives null.
	 */
	public String getTransferUrl(String url) {
		if (url == null || url.length() <= 0)
			return url;

		String urlParams;
		if (url.startsWith("http") || url.startsWith("https"))
			urlParams = TransferRequestHandler.makeTransferUrlParams(url);
		else
			urlParams = TransferRequestHandler.makeLocalFileUrlParams(url);
		if (urlParams == null)
			return null;
		else
			return getTransferUrl() + urlParams;
	}
	
	public String getTransferUrl(String srcUrl, String cacheBaseUrl) {
		return getTransferUrl(srcUrl, cacheBaseUrl, true);
	}
	
	
	/**
	 * Invalid input gives null. A valid source URL whose parameters cannot be built is returned as
	 * it is, so the caller still gets a usable remote URL.
	 */
	public String getTransferUrl(String srcUrl, String cacheBaseUrl, boolean createCache) {
		if (srcUrl == null
				|| (!srcUrl.startsWith("http") && !srcUrl.startsWith("https"))
				|| cacheBaseUrl == null
				|| cacheBaseUrl.length() <= 0)
			return null;
		
		String urlParams = TransferRequestHandler.makeCacheFileUrlParams(srcUrl, cacheBaseUrl, createCache);
		if (urlParams == null)
			return srcUrl; // not use local file => use original url file when url can't be encode
		else
			return getTransferUrl() + urlParams;
	}
	
	/**
	 * The first argument must be a local path, not an http(s) URL. The cache base must be an
	 * http(s) URL and the call id non-empty. If parameters cannot be built, the local path itself
	 * is returned.
	 */
	public String getTransferUrl(String localFilePath, String cacheBaseUrl, String callId) {
		if (localFilePath == null
				|| localFilePath.startsWith("http")
				|| localFilePath.startsWith("https")
				|| cacheBaseUrl == null
				|| (!cacheBaseUrl.startsWith("http") && !cacheBaseUrl.startsWith("https"))
				|| callId == null
				|| callId.length() <= 0)
			return null;
		
		String urlParams = TransferRequestHandler.makeLocalFileUrlParams(localFilePath, cacheBaseUrl, callId);
		if (urlParams == null)
			return localFilePath; // not use server => use local file when server can't encode url 
		else
			return getTransferUrl() + urlParams;
	}
	
	/**
	 * Needs all four inputs: an http(s) source, a non-empty local path, an http(s) cache base and
	 * a non-empty call id. When the parameters cannot be built, it falls back to the source URL.
	 */
	public String getTransferUrl(String srcUrl, String localFilePath, String cacheBaseUrl, String callId) {
		if (srcUrl == null
				|| (!srcUrl.startsWith("http") && !srcUrl.startsWith("https"))
				|| localFilePath == null
				|| localFilePath.length() <= 0
				|| cacheBaseUrl == null
				|| (!cacheBaseUrl.startsWith("http") && !cacheBaseUrl.startsWith("https"))
				|| callId == null
				|| callId.length() <= 0)
			return null;
		
		String urlParams = TransferRequestHandler.makeCacheFileUrlParams(srcUrl, localFilePath, cacheBaseUrl, callId);
		if (urlParams == null)
			return srcUrl; // not use local file => use original url file when url can't be encode
		else
			return getTransferUrl() + urlParams;
	}
	
	/**
	 * Returns false if the server was never started or has been stopped.
	 */
	public boolean doPredownloadCacheFilecheFile(String urlString, String cacheBaseUrl) {
		if (mRequestListenerThread == null)
			return false;
		return mRequestListenerThread.doPredownloadCacheFile(urlString, cacheBaseUrl);
	}
	
	/**
	 * A missing address counts as unchanged, so losing the network by itself is not reported as an
	 * address change.
	 */
	public boolean isIPAddressChanged(Context context) {
		String ipAddr = getLocalIPAddress(context);
		if (ipAddr == null || ipAddr.length() <= 0)
			return false;
		return !ipAddr.equals(mIPAddr);
	}
	
	private String getLocalIPAddress(Context context){
		String localIpAddr = null;
		
		// NetworkCheck
        if (!QCL_NetworkCheck.isNetworkAvailable(context))
        	return null;
        
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        long ipAddrLong = wifiInfo.getIpAddress();
        if (ipAddrLong != 0)
            localIpAddr = String.format(Locale.US, "%d.%d.%d.%d", (ipAddrLong & 0xFF), (ipAddrLong >> 8 & 0xFF), (ipAddrLong >> 16 & 0xFF), (ipAddrLong >> 24 & 0xFF));
        else {
        	localIpAddr = QCL_NetworkCheck.getIPAddress(true);
        	if (localIpAddr == null || localIpAddr.length() <= 0)
        		localIpAddr = LOCAL_SERVER_IP;
        }
        
        return localIpAddr;
    }
	
	/**
	 * Binding port 0 makes the system pick a free ephemeral port. The socket is closed at once so
	 * the listener can bind that number, and the default port is returned if binding fails.
	 */
	private int findFreePort() {
		int port = DEFAULT_LOCAL_SERVER_PORT;
		try {
            ServerSocket server = new ServerSocket(0);
            port = server.getLocalPort();
            server.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return port;
    }
	
	/**
	 * Called from a worker's finally block with that worker's own context, once per connection.
	 */
	private void closeClientConnection(HttpContext context) {
		if (context == null)
			return;
		
		InputStream inputStream = (InputStream) context.getAttribute(CLIENT_INPUT_STREAM_ATTR_NAME);
	    if (inputStream != null) {
            DebugLog.log("WorkerThread - inputStream.close()");
        	try {
        		inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
	    
	    // The listener is called on the worker's thread, after the connection has been shut down.
	    OnClientDisconnectedListener listener = (OnClientDisconnectedListener) context.getAttribute(CLIENT_DISCONNECTED_LISTENER_ATTR_NAME);
	    if (listener != null) {
            DebugLog.log("WorkerThread - listener.onClientDisconnected()");
        	listener.onClientDisconnected();
        }
	}
}
