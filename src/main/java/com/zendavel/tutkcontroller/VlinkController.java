/*
 * Fetches remote-access details for a device from an HTTPS JSON API: a Vlink id, WAN and gateway
 * IPs, a numbered LAN IP list, a device id, and the internal and external HTTP and HTTPS ports.
 * The constructor reads the app id, key and name from an asset file and the app version from the
 * package manager, and stores them in maps keyed by package name. Each fetch method signs a GET
 * with a SHA-1 checksum and timestamp headers, sends it through connector, and parses the JSON
 * reply into fields that the getters return. fetchDeviceId yields the id that fetchServicePorts
 * takes. connector keeps the live connection in a volatile field so that cancelRequest can
 * disconnect it from another thread.
 */
package com.zendavel.tutkcontroller;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.lanmetro.common.library.startupwizard.QCL_RegionUtil;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.debugtools.DebugToast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the result of the latest fetch of each kind; a new instance starts with empty strings, -1
 * ports and a null LAN IP map.
 */
public class VlinkController
{
	////////// Vlink service related (START) //////////
	private static final String VLINK_PORT = "443";

	// Vlink api host
	private static final String VLINK_HOST_PRODUCTION_SITE_CHINA = "core.api.myqnapcloud.cn"; //P.R.C. - Production site
	private static final String VLINK_HOST_PRODUCTION_SITE = "core.api.myqnapcloud.com"; //Outside of P.R.C. - Production site
	private static final String VLINK_HOST_ALPHA_SITE_CHINA = "core.api.alpha-myqnapcloud.cn"; //P.R.C. - Alpha site
	private static final String VLINK_HOST_ALPHA_SITE = "core.api.alpha-myqnapcloud.com"; //Outside of P.R.C. - Alpha site

	// set this to switch to Alpha site or to Production site
	private static boolean mUseAlphaSite = false;

	private static final String VLINK_INFO_PATH = "/v1/services/vlink/"; //to get VlinkId and WanIp
	private static final String VLINK_SERVICE_PORTS_PATH = "/v1/devices/services/portMapping/"; //to get http/https service port mapped port
	private static final String QID_API_DEVICE_ID_PATH = "/v1/users/deviceId/"; //to get target device's deviceId

	/**
	 * Names of the four headers that every fetch method sends: checksum, timestamp in seconds, app
	 * id and app version.
	 */
	private static final String REQUEST_PROPERTY_CHECKSUM = "X-QNAP-CHECK";
	private static final String REQUEST_PROPERTY_TIMESTAMP = "X-QNAP-TIME";
	private static final String REQUEST_PROPERTY_APP_ID = "X-QNAP-APP-ID";
	private static final String REQUEST_PROPERTY_APP_VER = "X-QNAP-APP-VER";
	private volatile HttpURLConnection mConnection; //that for to cancel request on HTTPS connection
	private String mVlinkId = ""; // Vlink service response
	/**
	 * Set only by a successful fetchDeviceId; callers pass it on to fetchServicePorts.
	 */
	private String mDeviceId = "";
	private String mWanIp = "";
	/**
	 * A value of -1 means no matching port-mapping entry; fetchServicePorts resets all four ports
	 * to -1 once the reply parses as JSON.
	 */
	private int mHttpInternalServicePort = -1;
	private int mHttpExternalServicePort = -1;
	private int mHttpsInternalServicePort = -1;
	private int mHttpsExternalServicePort = -1;
	/**
	 * Stays null until the first fetchVlinkInfo that gets a non-empty reply; keys are list
	 * positions as strings, "0", "1" and so on.
	 */
	private HashMap<String, String> mVlinkLanIPList = null;
	/**
	 * Taken from the reply's "lanGW" field.
	 */
	private String mGatewayIp = "";

	/**
	 * Each map gets one entry, keyed by mPackageName, in the constructor; the fetch methods read
	 * the id and key back through that same key.
	 */
	private HashMap<String, String> mAppNameMap = new HashMap<String, String>();
	private HashMap<String, String> mAppIdMap = new HashMap<String, String>();
	private HashMap<String, String> mAppKeyMap = new HashMap<String, String>();
	private String mPackageName ="";

	/**
	 * May be null if the public constructor got null; getVlinkConnectDomain still passes it to the
	 * region check.
	 */
	private Context mContext = null;
	////////// Vlink service related (END) //////////

	private String mAppVersion = "";
	/**
	 * Filled by loadDataFromAsset; each stays "" if the asset is missing or has no matching line.
	 */
	private String mAppPackageName = "";
	private String mAppName = "";
	private String mAppId = "";
	private String mAppKey = "";

	/**
	 * Used only through this() in the public constructor, so every instance gets a Context
	 * argument, which may be null.
	 */
	private VlinkController()
	{

	}

	public VlinkController(Context activity)
	{
		this();
		mContext = activity;
		if (mContext != null) {
			// Logging and toasts are enabled only when the app is built debuggable.
			DebugLog.setEnable(mContext, (mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
			DebugToast.setEnable((mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
			// Must run before the next line, because mPackageName is copied from the value the
			// asset supplies.
			loadDataFromAsset(mContext);
			mPackageName = mAppPackageName;
			PackageManager packageManager = mContext.getPackageManager();
			try	{
				// If the lookup fails, mAppVersion stays "" and that empty text goes into every
				// checksum and version header.
				mAppVersion = packageManager.getPackageInfo(mContext.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				DebugLog.log(e);
			}
		}
		DebugLog.log("App Version: " + mAppVersion);
		DebugLog.log("App Package name: " + mPackageName);
		DebugLog.log("App Name: " + mAppName);
		// With a null context, all three maps get the key "" with empty values.
		mAppNameMap.put(mPackageName, mAppName);
		mAppIdMap.put(mPackageName, mAppId);
		mAppKeyMap.put(mPackageName, mAppKey);
	}

	/**
	 * Reads key=value lines. The value is everything after the first '=', and a line with no '='
	 * yields the whole line, since indexOf gives -1 and -1 + 1 = 0. Keys are matched by substring
	 * in the order package_name, app_name, app_id, app_key, so "app_id=abc" sets mAppId to "abc".
	 * A repeated key overwrites the earlier value. A missing asset is logged and leaves all fields
	 * at "".
	 */
	private void loadDataFromAsset(Context context){
		InputStream is = null;
		BufferedReader reader = null;
		try {
			is = context.getAssets().open("Vlink_Info.txt");
			if (is != null) {
				reader = new BufferedReader(new InputStreamReader(is));
				String line = "";
				while ((line = reader.readLine()) != null) {
					String value = line.substring(line.indexOf("=") + 1);
					if(line.contains("package_name")){
						mAppPackageName = value;
					} else if(line.contains("app_name")){
						mAppName = value;
					} else if(line.contains("app_id")){
						mAppId = value;
					} else if(line.contains("app_key")){
						mAppKey = value;
					}
				}
			}
		} catch (IOException e) {
			DebugLog.log(e);
		} finally {
			// Both objects are closed on every path, including after an IOException.
			if(is != null){
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(reader != null){
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns the class-wide flag that getVlinkConnectDomain uses to pick the alpha or production
	 * hosts.
	 */
	public static boolean useAlphaSite() {
		return mUseAlphaSite;
	}

	////////// Vlink service related (START) //////////
	public String getVlinkId() {
		return new String(mVlinkId);
	}

	public String getDeviceId() {
		return new String(mDeviceId);
	}

	public int getHttpInternalServicePort() {
		return mHttpInternalServicePort;
	}

	public int getHttpExternalServicePort() {
		return mHttpExternalServicePort;
	}

	public int getHttpsInternalServicePort() {
		return mHttpsInternalServicePort;
	}

	public int getHttpsExternalServicePort() {
		return mHttpsExternalServicePort;
	}

	public String getWanIp() {
		return new String(mWanIp);
	}

	public String getGatewayIp(){
		return new String(mGatewayIp);
	}

	/**
	 * Returns the internal map, not a copy; it is null before the first fetch that fills it, and
	 * fetchVlinkInfo clears and refills this same object.
	 */
	public HashMap<String, String> getLanIPs(){
		return mVlinkLanIPList;
	}

	/**
	 * Picks one of four hosts, first by the alpha flag and then by region; with the flag false and
	 * a device in China it returns the China production host.
	 */
	public String getVlinkConnectDomain(){
		if(mUseAlphaSite){
			if (QCL_RegionUtil.isInChina(mContext)) {
				return VLINK_HOST_ALPHA_SITE_CHINA;
			} else {
				return VLINK_HOST_ALPHA_SITE;
			}
		} else {
			if (QCL_RegionUtil.isInChina(mContext)) {
				return VLINK_HOST_PRODUCTION_SITE_CHINA;
			} else {
				return VLINK_HOST_PRODUCTION_SITE;
			}
		}
	}

	/* return:
	 * True: Vlink request process is done (else Vlink request process is not running)
	 * False: Does not run request process, probably it is error occur
	 */
	public boolean fetchVlinkInfo(String serialNum) {
		DebugLog.log("fetchVlinkInfo() called");
		if (serialNum != null) {
			try {
				// The name is the text before the first '.', so "abc.example" gives "abc". With no
				// '.' substring throws, the catch returns false, and a leading '.' gives "", which
				// the next check rejects.
				String myCloudNasName = serialNum.substring(0, serialNum.indexOf("."));
				DebugLog.log("myCloudNasName: " + myCloudNasName);
				if (myCloudNasName == null || myCloudNasName.length() <= 0) {
					return false;
				}
				Random random = new Random();
				random.nextInt(10000000);

	            // Integer division by 1000 drops the milliseconds, so 12345 ms becomes "12"; the
	            // same string goes into both the checksum and the timestamp header.
	            String strCurrentTimeInMillis = Long.toString(System.currentTimeMillis()/1000L);
				DebugLog.log("timeStamp: " + strCurrentTimeInMillis);
				MessageDigest md = MessageDigest.getInstance("SHA1");

				// Checksum input is key, then app id, then timestamp, then version, joined with no
				// separators.
				String input = mAppKeyMap.get(mPackageName) + mAppIdMap.get(mPackageName) + strCurrentTimeInMillis + mAppVersion;
				// getBytes uses the platform default charset.
				md.update(input.getBytes());
				byte[] sha1OutputHashByteArray = md.digest();
				Formatter sha1OutputHexStringFormatter = new Formatter();
				DebugLog.log("sha1OutputHashByteArray.length: " + sha1OutputHashByteArray.length);
				// %02x prints each byte as two lowercase hex digits, with a negative byte shown
				// unsigned (-1 gives "ff"), so the 20-byte digest becomes a 40-character string.
				for (byte b : sha1OutputHashByteArray) {
					sha1OutputHexStringFormatter.format("%02x", b);
				}
				String sha1OutputHexString = sha1OutputHexStringFormatter.toString();

				String httpURL = "https://" + getVlinkConnectDomain() + ":" + VLINK_PORT + VLINK_INFO_PATH + myCloudNasName;
				DebugLog.log("sha1OutputHexString: " + sha1OutputHexString +", sha1OutputHexString.length(): " + sha1OutputHexString.length());
				DebugLog.log("httpURL = " + httpURL);
				HashMap<String, String> requestProperys = new HashMap<String, String>();
				requestProperys.put(REQUEST_PROPERTY_APP_VER, mAppVersion);
				requestProperys.put(REQUEST_PROPERTY_CHECKSUM, sha1OutputHexString);
				requestProperys.put(REQUEST_PROPERTY_TIMESTAMP, strCurrentTimeInMillis);
				requestProperys.put(REQUEST_PROPERTY_APP_ID, mAppIdMap.get(mPackageName));
				// connector returns the body for status 200, the error body for 400 or 500, and ""
				// otherwise.
				String response = connector(httpURL, requestProperys, true);

				DebugLog.log("response: " + response);
				// An empty reply leaves every stored field as it was, yet the method still returns
				// true.
				if (response != null && response.equals("") == false) {
					// A missing key throws JSONException and the method returns false, but fields
					// assigned before that key keep their new values.
					JSONObject json = new JSONObject(response);
					mVlinkId = json.getString("vlinkId");
					mWanIp = json.getString("wanIp");
					mGatewayIp = json.getString("lanGW");

					DebugLog.log("mVlinkUid = " + mVlinkId);
					DebugLog.log("mWanIp = " + mWanIp);

					// The existing map is reused, so a reference obtained earlier from getLanIPs
					// sees the new contents.
					if (mVlinkLanIPList != null) {
						mVlinkLanIPList.clear();
					} else {
						mVlinkLanIPList = new HashMap<String, String>();
					}
					String strLanIPList = json.getString("lanIp");

					// "a,b" becomes {"0":"a", "1":"b"}; an empty string gives one entry, "0"
					// mapped to "".
					String[] lanIPList = strLanIPList.split(",");
					for (int i = 0; i < lanIPList.length; i++) {
						mVlinkLanIPList.put(String.valueOf(i), lanIPList[i]);
					}
					DebugLog.log("Vlink Lan IP List = " + mVlinkLanIPList.toString());

				}
				sha1OutputHexStringFormatter.close();
				// True means a request was made, not that any field changed.
				return true;
			}catch(Exception e) {
				DebugLog.log(e);
				return false;
			}

		}
		return false;
	}

	/* return:
	 * True: Vlink request process is done (else Vlink request process is not running)
	 * False: Does not run request process, probably it is error occur
	 */
	public boolean fetchDeviceId(String serialNum) {
		// Builds the request the same way as fetchVlinkInfo but hits the device-id path.
		DebugLog.log("fetchDeviceId() called");
		if (serialNum != null) {
			try {
				String myCloudNasName = serialNum.substring(0, serialNum.indexOf("."));
				DebugLog.log("myCloudNasName: " + myCloudNasName);
				if (myCloudNasName == null || myCloudNasName.length() <= 0) {
					return false;
				}
				Random random = new Random();
				random.nextInt(10000000);

	            String strCurrentTimeInMillis = Long.toString(System.currentTimeMillis()/1000L);
				DebugLog.log("timeStamp: " + strCurrentTimeInMillis);
				MessageDigest md = MessageDigest.getInstance("SHA1");

				String input = mAppKeyMap.get(mPackageName) + mAppIdMap.get(mPackageName) + strCurrentTimeInMillis + mAppVersion;
				md.update(input.getBytes());
				byte[] sha1OutputHashByteArray = md.digest();
				Formatter sha1OutputHexStringFormatter = new Formatter();
				DebugLog.log("sha1OutputHashByteArray.length: " + sha1OutputHashByteArray.length);
				for (byte b : sha1OutputHashByteArray) {
					sha1OutputHexStringFormatter.format("%02x", b);
				}
				String sha1OutputHexString = sha1OutputHexStringFormatter.toString();

				String httpURL = "https://" + getVlinkConnectDomain() + ":" + VLINK_PORT + QID_API_DEVICE_ID_PATH + myCloudNasName;
				DebugLog.log("sha1OutputHexString: " + sha1OutputHexString +", sha1OutputHexString.length(): " + sha1OutputHexString.length());
				DebugLog.log("httpURL = " + httpURL);
				HashMap<String, String> requestProperys = new HashMap<String, String>();
				requestProperys.put(REQUEST_PROPERTY_APP_VER, mAppVersion);
				requestProperys.put(REQUEST_PROPERTY_CHECKSUM, sha1OutputHexString);
				requestProperys.put(REQUEST_PROPERTY_TIMESTAMP, strCurrentTimeInMillis);
				requestProperys.put(REQUEST_PROPERTY_APP_ID, mAppIdMap.get(mPackageName));
				String response = connector(httpURL, requestProperys, true);

				DebugLog.log("response: " + response);
				// Unlike fetchVlinkInfo there is no empty-reply check: "" throws here and the
				// method returns false, and a 400 or 500 error body is parsed too. Without a
				// "deviceId" key getString throws, so mDeviceId keeps its old value.
				JSONObject json = new JSONObject(response);
				mDeviceId = json.getString("deviceId");

				DebugLog.log("mDeviceId = " + mDeviceId);

				sha1OutputHexStringFormatter.close();
				return true;
			}catch(Exception e) {
				DebugLog.log(e);
				return false;
			}

		}
		return false;
	}

	/* return:
	 * True: Vlink request process is done (else Vlink request process is not running)
	 * False: Does not run request process, probably it is error occur
	 */
	public boolean fetchServicePorts(String deviceId) {
    	// deviceId must be non-null and non-empty, otherwise the method returns false before any
    	// request.
    	DebugLog.log ("fetchServicePorts() called");
		if (deviceId != null) {
			try {
				if (deviceId.length() <= 0) {
					return false;
				}
				DebugLog.log("deviceId: " + deviceId);
				Random random = new Random();
				random.nextInt(10000000);

	            String strCurrentTimeInMillis = Long.toString(System.currentTimeMillis()/1000L);
				DebugLog.log("timeStamp: " + strCurrentTimeInMillis);
				MessageDigest md = MessageDigest.getInstance("SHA1");

				String input = mAppKeyMap.get(mPackageName) + mAppIdMap.get(mPackageName) + strCurrentTimeInMillis + mAppVersion;
				md.update(input.getBytes());
				byte[] sha1OutputHashByteArray = md.digest();
				Formatter sha1OutputHexStringFormatter = new Formatter();
				DebugLog.log("sha1OutputHashByteArray.length: " + sha1OutputHashByteArray.length);
				for (byte b : sha1OutputHashByteArray) {
					sha1OutputHexStringFormatter.format("%02x", b);
				}
				String sha1OutputHexString = sha1OutputHexStringFormatter.toString();

				// The id is appended to the path with no encoding.
				String httpURL = "https://" + getVlinkConnectDomain() + ":" + VLINK_PORT + VLINK_SERVICE_PORTS_PATH  + deviceId;
				DebugLog.log("sha1OutputHexString: " + sha1OutputHexString +", sha1OutputHexString.length(): " + sha1OutputHexString.length());
				DebugLog.log("httpURL = " + httpURL);
				HashMap<String, String> requestProperys = new HashMap<String, String>();
				requestProperys.put(REQUEST_PROPERTY_APP_VER, mAppVersion);
				requestProperys.put(REQUEST_PROPERTY_CHECKSUM, sha1OutputHexString);
				requestProperys.put(REQUEST_PROPERTY_TIMESTAMP, strCurrentTimeInMillis);
				requestProperys.put(REQUEST_PROPERTY_APP_ID, mAppIdMap.get(mPackageName));
				String response = connector(httpURL, requestProperys, true);

				DebugLog.log("response: " + response);
	            // Parsing comes before the reset below, so a reply that is not JSON leaves the
	            // previous ports in place.
	            JSONObject json = new JSONObject(response);
	            mHttpsInternalServicePort = -1;
	            mHttpsExternalServicePort = -1;
	            mHttpInternalServicePort = -1;
	            mHttpExternalServicePort = -1;

	            // A plain text search of the raw reply; without "portMapping" anywhere, all four
	            // ports stay -1 and the method still returns true.
	            if (response.contains("portMapping")) {
	            	JSONArray jsonArray = json.getJSONArray("portMapping");
	            	if (jsonArray != null && jsonArray.length() > 0) {
	            		for (int i=0; i<jsonArray.length(); i++) {
	            			JSONObject content = jsonArray.getJSONObject(i);
	            			if (content != null) {
	            				// find the http/https service ports
	            				String strServiceName = content.getString("serviceName");
	            				String strProto = content.getString("proto");
	            				// Only TCP entries named WebAdministration or FileServer count. A
	            				// subServiceName of "Secured" fills the HTTPS pair and any other
	            				// value fills the HTTP pair, with later matches overwriting
	            				// earlier ones.
	            				if (strServiceName != null &&
	            						(strServiceName.equals("WebAdministration") || strServiceName.equals("FileServer")) &&
	            						strProto != null && strProto.equals("TCP")) {
	            					// If a matching entry lacks subServiceName or a port key,
	            					// getString or getInt throws, the method returns false, and
	            					// ports set so far remain.
	            					String strSubServiceName = content.getString("subServiceName");
	            					if (strSubServiceName != null) {
	            						if (strSubServiceName.equals("Secured")) {
	            							// https
	            							mHttpsInternalServicePort = content.getInt("internalPort");
	            							mHttpsExternalServicePort = content.getInt("externalPort");
	            						} else {
	            							// http
	    	            					mHttpInternalServicePort = content.getInt("internalPort");
	    	            					mHttpExternalServicePort = content.getInt("externalPort");
	            						}
	            					}
	            				}
	            			}

	            			// Stops early once all four ports are positive (a port of 0 doesn't
	            			// count). For example, a Secured FileServer entry followed by a plain
	            			// WebAdministration entry fills both pairs and ends the loop after the
	            			// second.
	            			if (mHttpInternalServicePort > 0 && mHttpExternalServicePort > 0 &&
	            					mHttpsInternalServicePort > 0 && mHttpsExternalServicePort > 0) {
	            				break;
	            			}
	            		}
	            	}
	            }

				DebugLog.log("mHttpInternalServicePort = " + mHttpInternalServicePort);
				DebugLog.log("mHttpExternalServicePort = " + mHttpExternalServicePort);
				DebugLog.log("mHttpsInternalServicePort = " + mHttpsInternalServicePort);
				DebugLog.log("mHttpsExternalServicePort = " + mHttpsExternalServicePort);

				sha1OutputHexStringFormatter.close();
				return true;
			}catch(Exception e) {
				DebugLog.log(e);
				return false;
			}
		}
		return false;
	}

	/**
	 * Copies the volatile field to a local so that connector setting it to null between the check
	 * and the call cannot cause a NullPointerException. Disconnecting makes the blocked call in
	 * connector fail with an IOException, which connector logs. If nothing is in flight the field
	 * is null and this does nothing.
	 */
	public void cancelRequest() {
        // close the connection
        HttpURLConnection connection = mConnection;
        if (connection != null) {
        	connection.disconnect();
		}
	}

	/**
	 * Never throws: URL and I/O errors are logged and turned into a return value.
	 */
	private String connector(String strUrl, HashMap<String, String> requestProperties, boolean useHttps) {
		InputStream inputStream = null;
		InputStreamReader inputStreamReader = null;
		InputStream errorStream =null;
		InputStreamReader errorStreamReader=null;
		BufferedReader errorReader=null;
		StringBuilder errorStringBuilder = null;
		URL url = null;
		BufferedReader inputReader = null;
		StringBuilder inputStringBuilder = null;
		int status = 0;

		// Cleared first so that cancelRequest never disconnects a connection left from an earlier
		// call.
		mConnection = null;

		try {
			url = new URL(strUrl);
			mConnection = (HttpURLConnection) url.openConnection();
			if (useHttps) {
				mConnection = (HttpsURLConnection) url.openConnection();
			}
			mConnection.setRequestMethod("GET");
			mConnection.setUseCaches(false);
			mConnection.setDoInput(true);
			mConnection.setDoOutput(false);
			// Connect and read each wait up to 120 seconds, so a fetch can block its thread for
			// minutes.
			mConnection.setReadTimeout(1000 * 120);
			mConnection.setConnectTimeout(1000 * 120);

			// set request properties
			if (requestProperties != null && requestProperties.size() > 0 ) {
				for (Map.Entry<String, String> entry : requestProperties.entrySet()) {
					mConnection.addRequestProperty(entry.getKey(), entry.getValue());
				}
			}

			// Sends the request and blocks until the status line arrives; this is the usual point
			// where cancelRequest interrupts.
			status =  mConnection.getResponseCode();
			DebugLog.log("connector response code: " + status);
			// Only 400 and 500 read the error stream; any other non-200 code, such as 404 or 503,
			// leaves both builders null, so the result is "".
			if (status == 400 || status == 500){
				errorStream = mConnection.getErrorStream();
				errorStreamReader = new InputStreamReader(errorStream);
				errorReader = new BufferedReader(errorStreamReader);
				errorStringBuilder = new StringBuilder();
				String tmp = "";
				while ((tmp = errorReader.readLine()) != null) {
					// A newline is added after each line, so a one-line body comes back with a
					// trailing newline.
					errorStringBuilder.append(tmp + "\n");
				}
				DebugLog.log("StringBuilder: " + errorStringBuilder);
			} else if (status == 200) { // 200 is HTTP OK
				inputStream = mConnection.getInputStream();
				inputStreamReader = new InputStreamReader(inputStream);
				inputReader = new BufferedReader(inputStreamReader);
				inputStringBuilder = new StringBuilder();
				String tmp = "";
				while ((tmp = inputReader.readLine()) != null) {
					inputStringBuilder.append(tmp + "\n");
				}
			}

		} catch (MalformedURLException e) {
			DebugLog.log(e);
		} catch (IOException e) {
			DebugLog.log(e);
		} finally {
			// close the connection
	        if (mConnection != null) {
	            mConnection.disconnect();
	            mConnection = null;
	        }
		}
		// The success body takes priority; if a read fails partway, the text read so far is still
		// returned.
		if (inputStringBuilder != null){
			return inputStringBuilder.toString();
		} else if (errorStringBuilder != null){
			return errorStringBuilder.toString();
		} else {
			return "";
		}
	}

	////////// Vlink service related (END) //////////
}
