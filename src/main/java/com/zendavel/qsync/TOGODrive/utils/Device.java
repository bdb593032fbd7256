/*
 * Talks to a battery-powered storage and wireless device over HTTP, reading battery, charge,
 * storage, clock, firmware and network settings and posting forms that change Wi-Fi, WAN, admin
 * password, upstream wireless links, date and firmware, or reboot and reset it. All state is
 * static: callers set DriveIP, DriveWebPort and DriveMacAddr, and each device method first calls
 * setStrictMode, which rebuilds the endpoint URLs and the auth cookie. Readers parse either
 * "LABEL: value" text from CGI endpoints or hidden input fields of the status page through Jsoup.
 * Most of them catch failures and return sentinel values, null or partial maps. The WithTimeout
 * variants hand a command string to a DevTaskTp and wait a bounded number of milliseconds for its
 * result.
 */
package com.zendavel.qsync.TOGODrive.utils;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zendavel.qsync.R;
import com.zendavel.qsync.TOGODrive.SettingActivity;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Device {
	/**
	 * Device host. While it is empty, setStrictMode leaves every endpoint path as it was. Callers
	 * assign it, and so does the three-argument setDate.
	 */
	public static String DriveIP     = "";
	public static String DriveWebPort = "80";
	/**
	 * Computed once at class load from the empty DriveIP, so it only points at a device after
	 * setStrictMode rebuilds it from the current IP and port.
	 */
	public static String DriveWebURL = "http://" + DriveIP + ":" + DriveWebPort;
	/**
	 * MAC used to build the auth cookie. While it is empty, setStrictMode leaves AuthString as it
	 * was, and AuthString starts out null.
	 */
	public static String DriveMacAddr = "";
	public static String Username = "admin";
	public static String Password = "admin";
	public static String SSID = "";
	/**
	 * Sentinel that getBaterryStatus returns when the battery value cannot be read or parsed.
	 */
	public static final int intDEFAULTVALUE = 1234567890;
	/**
	 * Placeholder result. ejectDevice returns it on failure. getStatus and getFreeSpace start from
	 * it, so a reply that was never read falls through to their unknown branches.
	 */
	public static String stringDEFAULTVALUE = "default";
	public static long longDEFAULTVALUE = 1234567890;
	/**
	 * Milliseconds given to the Jsoup connections that set a timeout. Several page reads in this
	 * class set none.
	 */
	private final static int TIMEOUT = 3000;

	/**
	 * Relative CGI paths. setStrictMode prefixes each with DriveWebURL to fill the matching
	 * full-path field below.
	 */
	private static String BaseSurveyPath = "/survey.cgi";
	private static String BaseApplyPath = "/apply.cgi";
	private static String BaseBaterryPath = "/percentage.cgi";
	private static String BaseChargePath = "/charge.cgi";
	private static String BaseStoragePath = "/storage.cgi";
	private static String BaseStorageSpacePath = "/storage_space.cgi";
	private static String BaseDatePath = "/date.cgi";
	private static String BaseUpgradePath = "/upgrade.cgi";
	private static String BaseWanPath = "/exp_wan.asp";
	private static String BaseEject = "/eject_storage.cgi";
	private static String BaseReboot = "/reboot.cgi";
	private static String BaseDefault = "/default.cgi";

	public static boolean notFoundDeviceFlag = true;

	/**
	 * Full endpoint URLs. Each stays empty until setStrictMode runs with a non-empty DriveIP.
	 */
	private static String SurveyPath = "";
	private static String ApplyPath = "";
	private static String BaterryPath = "";
	private static String ChargePath = "";
	private static String StoragePath = "";
	private static String StorageSpacePath = "";
	private static String DatePath = "";
	private static String UpgradePath = "";
	private static String WanPath = "";
	private static String EjectPath = "";
	private static String RebootPath = "";
	private static String DefaultPath = "";

	/**
	 * AccountPwd holds the plain credential pair and AuthString its Base64 form. AuthString is
	 * sent as the "auth" cookie on every device request.
	 */
	private static String AccountPwd;
	private static String AuthString;

	/**
	 * Derives a MAC by raising the BSSID's final hex digit by 2, but only when that digit is C/c,
	 * 8, 4 or 0. A BSSID ending in '8' comes back ending in 'a', while one ending in '9' is
	 * returned unchanged. Only the last character is rewritten, so no carry reaches the digit
	 * before it. An empty string throws StringIndexOutOfBoundsException.
	 */
	private static String getMacFromBssid(String BSSID) {
		// BSSID will be increased by 2
		int length = BSSID.length();
		char lastAscii = BSSID.charAt(length-1);
		switch(lastAscii) {
		case 'C':
		case 'c':
			lastAscii = 'e';
			break;
		case '8':
			lastAscii = 'a';
			break;
		case '4':
			lastAscii = '6';
			break;
		case '0':
			lastAscii = '2';
			break;
		}
		
		return BSSID.substring(0, length-1) + lastAscii;
	}
		
	/**
	 * Rebuilds DriveWebURL from DriveIP and DriveWebPort. It then sets each endpoint field to the
	 * base URL plus its CGI path when DriveIP is non-empty and the field does not already contain
	 * the current base. After an IP or port change that contains test fails, so the path is
	 * rebuilt. It also recomputes the auth cookie when DriveMacAddr is set. Device methods call it
	 * first, so a changed address or MAC takes effect on their next request.
	 */
	@SuppressLint("DefaultLocale")
	public static void setStrictMode() {
		DriveWebURL = "http://" + DriveIP + ":" + DriveWebPort;
		// The contains check keeps a path that already points at the current base. If DriveIP is
		// later emptied, the paths keep whatever address they were last built for.
		if (!SurveyPath.contains(DriveWebURL) && !DriveIP.equals("")) {
			SurveyPath = DriveWebURL + BaseSurveyPath;
		}

		if (!ApplyPath.contains(DriveWebURL) && !DriveIP.equals("")) {
			ApplyPath = DriveWebURL + BaseApplyPath;
		}

		if (!BaterryPath.contains(DriveWebURL) && !DriveIP.equals("")) {
			BaterryPath = DriveWebURL + BaseBaterryPath;
		}
		
		if (!ChargePath.contains(DriveWebURL) && !DriveIP.equals("")) {
			ChargePath = DriveWebURL + BaseChargePath;
		}
		
		if (!StoragePath.contains(DriveWebURL) && !DriveIP.equals("")) {
			StoragePath = DriveWebURL + BaseStoragePath;
		}
		
		if (!StorageSpacePath.contains(DriveWebURL) && !DriveIP.equals("")) {
			StorageSpacePath = DriveWebURL + BaseStorageSpacePath;
		}
		
		if (!DatePath.contains(DriveWebURL) && !DriveIP.equals("")) {
			DatePath = DriveWebURL + BaseDatePath;
		}
		
		if (!UpgradePath.contains(DriveWebURL) && !DriveIP.equals("")) {
			UpgradePath = DriveWebURL + BaseUpgradePath;
		}

		if (!WanPath.contains(DriveWebURL) && !DriveIP.equals("")) {
			WanPath = DriveWebURL + BaseWanPath;
		}
		
		if (!EjectPath.contains(DriveWebURL) && !DriveIP.equals("")) {
			EjectPath = DriveWebURL + BaseEject;
		}
		
		if (!RebootPath.contains(DriveWebURL) && !DriveIP.equals("")) {
			RebootPath = DriveWebURL + BaseReboot;
		}
		
		if (!DefaultPath.contains(DriveWebURL) && !DriveIP.equals("")) {
			DefaultPath = DriveWebURL + BaseDefault;
		}
		
		Base64 base64 = new Base64();	

		// The cookie is the Base64 of a fixed prefix, a colon and the uppercased MAC. It is
		// recomputed on every call because DriveMacAddr is a public field that can change at any
		// time.
		if (DriveMacAddr != "") {
			AccountPwd = "togo:" + DriveMacAddr.toUpperCase();
			AuthString = new String(base64.encode(AccountPwd.getBytes()));			
		}			
	}

	/**
	 * Reachability probe: fetches the status page within TIMEOUT and reads its "model" input. Any
	 * exception, including a page without that input, gives false. Any successful read gives true,
	 * whatever the model value is.
	 */
	public static boolean isAlive() {
		setStrictMode();
		String url = DriveWebURL + "/togo_value.asp";
		try {
			String modelname = Jsoup.connect(url).header("Cookie",  "auth=" + AuthString).timeout(TIMEOUT).get().select("input[name=model]").first().attr("value");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Same page read as isAlive, but true only when the model input exists and its value equals
	 * one of three accepted model names, the last one compared ignoring case. A missing input or
	 * any failure gives false.
	 */
	public static boolean isTOGOBox() {
		setStrictMode();
		String url = DriveWebURL + "/togo_value.asp";
		try {
			Element model = Jsoup.connect(url).header("Cookie",  "auth=" + AuthString).timeout(TIMEOUT).get().select("input[name=model]").first();
			if (model != null) {
				String modelname = model.attr("value");
				return modelname.equals("TOGOBox") || modelname.equals("TGB-102N") || modelname.equalsIgnoreCase("QGenie");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}

	/**
	 * Runs the "istogobox" command through a new DevTaskTp and waits up to timeout milliseconds.
	 * Interruption, task failure or timeout leave the result at "false". Only a result equal to
	 * "true", ignoring case, maps to true.
	 */
	public static boolean isTOGOBoxWithTimeout(int timeout) {
		DevTaskTp<String> dtt = new DevTaskTp<String>();
		dtt.execute("istogobox");
		String result = "false";
		try {
			result = dtt.get(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (java.util.concurrent.TimeoutException e) {
			e.printStackTrace();
		}

		if (result.equalsIgnoreCase("true")) {
			return true;
		}

		return false;
	}

	/**
	 * Variant in which the caller owns the task. It always starts dtt, but when getResult is false
	 * it returns false at once without waiting, so the caller can read dtt later itself.
	 */
	public static boolean isTOGOBoxWithTimeout(DevTaskTp<String> dtt, int timeout, boolean getResult) {
		String result = "false";
		dtt.execute("istogobox");
		if (getResult) {
			try {
				result = dtt.get(timeout, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			} catch (java.util.concurrent.TimeoutException e) {
				e.printStackTrace();
			}
		}

		if (result.equalsIgnoreCase("true")) {
			return true;
		}

		return false;
	}

	/**
	 * POSTs to the battery endpoint and parses the whole body as an int. The body is not trimmed,
	 * unlike in isCharging, so it must hold digits only. Any request or parse failure returns
	 * intDEFAULTVALUE.
	 */
	public static int getBaterryStatus() {
		setStrictMode();
		int baterrypercentage = intDEFAULTVALUE;
		try {
			HttpPost HttpRequest = new HttpPost(BaterryPath);
			HttpRequest.addHeader("Cookie",  "auth=" + AuthString);
			HttpResponse HttpResponse = new DefaultHttpClient().execute(HttpRequest);
			HttpEntity HttpEntity = HttpResponse.getEntity();
			baterrypercentage = Integer.parseInt(EntityUtils.toString(HttpEntity));
		} catch (Exception e) {
		} 

		return baterrypercentage;
	}

	/**
	 * Waits up to timeout ms for the "getbatterystatus" task. On interruption, task failure or
	 * timeout the preset "100" is parsed and returned as 100. A null task result gives 0. A
	 * non-numeric result makes Integer.parseInt throw NumberFormatException to the caller.
	 */
	public static int getBaterryStatusWithTimeout(int timeout) {
		DevTaskTp<String> dtt = new DevTaskTp<String>();
		dtt.execute("getbatterystatus");
		String result = "100";
		try {
			result = dtt.get(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (java.util.concurrent.TimeoutException e) {
			e.printStackTrace();
		}

		if (result == null)  return 0;

		return Integer.parseInt(result);
	}

	/**
	 * Reads the charge endpoint, then trims and parses the body. A value of 0 means not charging,
	 * any other number means charging, and a request or parse failure returns false. The initial
	 * sentinel is never returned, because failures return early.
	 */
	public static boolean isCharging() {
		setStrictMode();
		int chargingstatus = 1234567890;
		try {
			HttpPost HttpRequest = new HttpPost(ChargePath);
			HttpRequest.addHeader("Cookie",  "auth=" + AuthString);
			HttpResponse HttpResponse = new DefaultHttpClient().execute(HttpRequest);
			HttpEntity HttpEntity = HttpResponse.getEntity();
			// Trimming lets a body such as "1" followed by a newline still parse.
			chargingstatus = Integer.parseInt(EntityUtils.toString(HttpEntity).trim());
		} catch (Exception e) {
			return false;
		} 
		
		if (chargingstatus == 0) return false;

		return true;
	}

	/**
	 * Returns true only when the "ischarging" task yields "true" within timeout ms. A timeout or
	 * failure leaves the preset "false".
	 */
	public static boolean isChargingWithTimeout(int timeout) {
		DevTaskTp<String> dtt = new DevTaskTp<String>();
		dtt.execute("ischarging");
		String result = "false";
		try {
			result = dtt.get(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (java.util.concurrent.TimeoutException e) {
			e.printStackTrace();
		}

		if (result.equalsIgnoreCase("true")) {
			return true;
		}

		return false;
	}

	/**
	 * Asks the storage endpoint about one drive, sending the lowercased label as the "action" form
	 * field, and maps the text after the first ':' of a 200 reply. "NA" gives 0, "08" gives 1, and
	 * "RO" in any case gives 2. Anything else, including a non-200 reply or a failed request,
	 * leaves the initial -1. For a reply "USB: 08" the part after the colon trims to "08", so the
	 * result is 1.
	 */
	public static int getStatus(String driveSDLabel) {
		setStrictMode();
		int status = -1;
		String statuses = stringDEFAULTVALUE;
		try {
			HttpPost HttpRequest = new HttpPost(StoragePath);
			List<NameValuePair> params = new ArrayList<NameValuePair>();      
			params.add(new BasicNameValuePair("action", driveSDLabel.toLowerCase()));
			HttpRequest.addHeader("Cookie",  "auth=" + AuthString);
			HttpRequest.setEntity(new UrlEncodedFormEntity(params,HTTP.UTF_8));
			HttpResponse HttpResponse = new DefaultHttpClient().execute(HttpRequest);
			HttpEntity HttpEntity = HttpResponse.getEntity();
			String resultSB = EntityUtils.toString(HttpEntity);
			// Only a 200 reply is parsed. With no ':' in the body, indexOf gives -1, so the whole
			// trimmed body is used.
			if (HttpResponse.getStatusLine().getStatusCode() == 200) {
				statuses = resultSB.substring(resultSB.indexOf(":") + 1).trim();
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		
		if (statuses.equals("NA")) { 
			status = 0;
		} else if (statuses.equals("08")) {
			status = 1;
		} else if (statuses.equalsIgnoreCase("RO")) {
			status = 2;
		}
		
		return status;
	}	
	
	/**
	 * Runs "getstatus" for the label and waits up to timeout ms. On timeout or failure the preset
	 * "100" comes back as 100, which lies outside the -1 to 2 codes of getStatus. A null result
	 * gives 0.
	 */
	public static int getStatusWithTimeout(String targetDriveSDLabel, int timeout) {
		DevTaskTp<String> dtt = new DevTaskTp<String>();
		dtt.execute("getstatus", targetDriveSDLabel);
		String result = "100";
		try {
			result = dtt.get(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (java.util.concurrent.TimeoutException e) {
			e.printStackTrace();
		}

		if (result == null)  return 0;

		return Integer.parseInt(result);
	}	

	/**
	 * Posts the label unchanged, not lowercased as getStatus does, as "device_id" to the eject
	 * endpoint. It returns the text after the first ':' of a 200 reply. A non-200 reply or any
	 * exception returns stringDEFAULTVALUE, which callers can compare against to detect failure.
	 */
	public static String ejectDevice(String driveSDLabel) {
		setStrictMode();
		String statuses = stringDEFAULTVALUE;
		try {
			HttpPost HttpRequest = new HttpPost(EjectPath);
			List<NameValuePair> params = new ArrayList<NameValuePair>();      
			params.add(new BasicNameValuePair("device_id", driveSDLabel));
			HttpRequest.addHeader("Cookie",  "auth=" + AuthString);
			HttpRequest.setEntity(new UrlEncodedFormEntity(params,HTTP.UTF_8));
			HttpResponse HttpResponse = new DefaultHttpClient().execute(HttpRequest);
			HttpEntity HttpEntity = HttpResponse.getEntity();
			String resultSB = EntityUtils.toString(HttpEntity);
			if (HttpResponse.getStatusLine().getStatusCode() == 200) {
				statuses = resultSB.substring(resultSB.indexOf(":") + 1).trim();
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		return statuses;
	}	
	
	/**
	 * Returns true once the reply body from the reboot endpoint has been read and discarded. The
	 * status code is not checked. Any exception returns false.
	 */
	public static boolean rebootDevice() {
		setStrictMode();
		try {
			HttpPost HttpRequest = new HttpPost(RebootPath);
			HttpRequest.addHeader("Cookie",  "auth=" + AuthString);
			HttpResponse HttpResponse = new DefaultHttpClient().execute(HttpRequest);
			HttpEntity HttpEntity = HttpResponse.getEntity();
			EntityUtils.toString(HttpEntity);
			return true;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} 

		return false;
	}	

	/**
	 * Waits up to timeout ms for the "rebootdevice" task. Only a "true" result counts, so a
	 * timeout reports false whatever the device did.
	 */
	public static boolean rebootDeviceWithTimeout(int timeout) {
		DevTaskTp<String> dtt = new DevTaskTp<String>();
		dtt.execute("rebootdevice");
		String result = "false";
		try {
			result = dtt.get(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (java.util.concurrent.TimeoutException e) {
			e.printStackTrace();
		}

		if (result.equalsIgnoreCase("true")) {
			return true;
		}

		return false;
	}

	/**
	 * Same pattern as rebootDevice against the default-settings endpoint: true as soon as the
	 * reply body is read, false on any exception, and the status code is not examined.
	 */
	public static boolean factoryResetDevice() {
		setStrictMode();
		try {
			HttpPost HttpRequest = new HttpPost(DefaultPath);
			HttpRequest.addHeader("Cookie",  "auth=" + AuthString);
			HttpResponse HttpResponse = new DefaultHttpClient().execute(HttpRequest);
			HttpEntity HttpEntity = HttpResponse.getEntity();
			EntityUtils.toString(HttpEntity);
			return true;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} 

		return false;
	}	

	/**
	 * Waits up to timeout ms for "factoryresetdevice". Only a "true" result gives true.
	 */
	public static boolean factoryResetDeviceWithTimeout(int timeout) {
		DevTaskTp<String> dtt = new DevTaskTp<String>();
		dtt.execute("factoryresetdevice");
		String result = "false";
		try {
			result = dtt.get(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (java.util.concurrent.TimeoutException e) {
			e.printStackTrace();
		}

		if (result.equalsIgnoreCase("true")) {
			return true;
		}

		return false;
	}
	
	/**
	 * Queries the storage endpoint without a drive label and expects a 200 body holding "USB:"
	 * followed later by "CARD:". Each value is mapped as in getStatus(String) to "0", "1" or "2",
	 * or to "-1" for anything else, under the keys "usb" and "card". For example, "USB: 08 CARD:
	 * RO" gives usb "1" and card "2".
	 */
	public static HashMap<String, String> getStatus() {
		setStrictMode();
		// The "0" starting values match none of the recognised codes, so a failed or non-200
		// request reports "-1" for both drives.
		String usbstatus = "0";
		String cardstatus = "0";

		try {
			HttpPost HttpRequest = new HttpPost(StoragePath);
			HttpRequest.addHeader("Cookie",  "auth=" + AuthString);
			HttpResponse HttpResponse = new DefaultHttpClient().execute(HttpRequest);
			HttpEntity HttpEntity = HttpResponse.getEntity();
			String resultSB = EntityUtils.toString(HttpEntity);
			if (HttpResponse.getStatusLine().getStatusCode() == 200) {
				// The USB value is everything between "USB:" and "CARD:", so the reply must list
				// USB first. If "CARD:" is missing, indexOf gives -1 and this substring throws, so
				// both drives keep their starting values.
				usbstatus = resultSB.substring(resultSB.indexOf("USB:") + 4, resultSB.indexOf("CARD:")).trim();
				cardstatus = resultSB.substring(resultSB.indexOf("CARD:") + 5).trim();
			}
		} catch (Exception e) {
		} 

		final HashMap<String, String> statuses=new HashMap<String, String>(); 	
		if (usbstatus.equals("NA")) {
			statuses.put("usb", "0"); //NA
		} else if (usbstatus.equals("08")) {
			statuses.put("usb", "1"); //rw
		} else if (usbstatus.equalsIgnoreCase("RO")) {
			statuses.put("usb", "2"); //Read Only
		} else {
			statuses.put("usb", "-1"); 
		}

		if (cardstatus.equals("NA")) {
			statuses.put("card", "0"); //NA
		} else if (cardstatus.equals("08")) {
			statuses.put("card", "1"); //rw
		} else if (cardstatus.equalsIgnoreCase("RO")) {
			statuses.put("card", "2"); //Read Only
		} else {
			statuses.put("card", "-1"); 
		}

		return statuses;
	}

	/**
	 * Posts the lowercased label to the storage-space endpoint, not the storage endpoint. It
	 * returns true only when the text after the first ':' of a 200 reply is exactly "RO", compared
	 * case-sensitively unlike getStatus. Every failure returns false.
	 */
	public static boolean isReadOnly(String driveSDLabel) {
		setStrictMode();
		String statuses = "0";
		try {
			HttpPost HttpRequest = new HttpPost(StorageSpacePath);
			List<NameValuePair> params = new ArrayList<NameValuePair>();      
			params.add(new BasicNameValuePair("action", driveSDLabel.toLowerCase()));
			HttpRequest.addHeader("Cookie",  "auth=" + AuthString);
			HttpRequest.setEntity(new UrlEncodedFormEntity(params,HTTP.UTF_8));
			HttpResponse HttpResponse = new DefaultHttpClient().execute(HttpRequest);
			HttpEntity HttpEntity = HttpResponse.getEntity();
			String resultSB = EntityUtils.toString(HttpEntity);
			if (HttpResponse.getStatusLine().getStatusCode() == 200) {
				statuses = resultSB.substring(resultSB.indexOf(":") + 1).trim();
			}
		} catch (Exception e) {
		} 
		
		if (statuses.equals("RO")) {
			return true;
		}
		
		return false;
	}

	/**
	 * Waits up to timeout ms for "isreadonly". A timeout or failure gives false, the same answer
	 * as for a writable drive.
	 */
	public static boolean isReadOnlyWithTimeout(String targetDriveSDLabel, int timeout) {
		DevTaskTp<String> dtt = new DevTaskTp<String>();
		dtt.execute("isreadonly", targetDriveSDLabel);
		String result = "false";
		try {
			result = dtt.get(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (java.util.concurrent.TimeoutException e) {
			e.printStackTrace();
		}

		if (result.equalsIgnoreCase("true")) {
			return true;
		}

		return false;
	}

	
	/**
	 * Returns the free space the storage-space endpoint reports for one drive, taken as the number
	 * after the first ':' of a 200 reply and passed through unscaled. "NA", "-1.0 KB" or a reply
	 * that was never read gives -1, and "RO" gives -2. Text that is not a plain integer also gives
	 * -1.
	 */
	public static long getFreeSpace(String driveLabel) {
		setStrictMode();
		long freespace = -2;
		// Slashes are removed and the label lowercased, so "/USB/" is sent as "usb".
		String driveSDLabel = driveLabel.replaceAll("/", "").toLowerCase();
		String statuses = stringDEFAULTVALUE;
		try {
			HttpPost HttpRequest = new HttpPost(StorageSpacePath);
			List<NameValuePair> params = new ArrayList<NameValuePair>();      
			params.add(new BasicNameValuePair("action", driveSDLabel.toLowerCase()));
			HttpRequest.addHeader("Cookie",  "auth=" + AuthString);
			HttpRequest.setEntity(new UrlEncodedFormEntity(params,HTTP.UTF_8));
			HttpResponse HttpResponse = new DefaultHttpClient().execute(HttpRequest);
			HttpEntity HttpEntity = HttpResponse.getEntity();
			String resultSB = EntityUtils.toString(HttpEntity);
			if (HttpResponse.getStatusLine().getStatusCode() == 200) {
				statuses = resultSB.substring(resultSB.indexOf(":") + 1).trim();
			}
		} catch (Exception e) {
		} 

		// A value carrying a unit, such as "2.5 GB", passes these checks and then fails
		// Long.parseLong below, so it ends as -1.
		if (statuses.equals("NA") || statuses.equals("-1.0 KB") || statuses.equals(stringDEFAULTVALUE)) {
			return -1;
		} else if (statuses.equals("RO")) {
			return -2;
		}
		
		try {
			freespace = Long.parseLong(statuses);
		} catch (Exception e) {
			freespace = -1;
			e.printStackTrace();
		}

		return freespace;
	}	
	
	/**
	 * Waits up to timeout ms for "getFreeSpace" and parses the result with Integer.parseInt, so
	 * the value must fit an int. A timeout or failure returns -1. A null or non-numeric result
	 * makes Integer.parseInt throw NumberFormatException to the caller.
	 */
	public static long getFreeSpaceWithTimeout(String targetDriveSDLabel, int timeout) {
		DevTaskTp<String> dtt = new DevTaskTp<String>();
		dtt.execute("getFreeSpace", targetDriveSDLabel);
		int result = -1;
		try {
			result = Integer.parseInt(dtt.get(timeout, TimeUnit.MILLISECONDS));
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (java.util.concurrent.TimeoutException e) {
			e.printStackTrace();
		}

		return result;
	}	

	/**
	 * Reads free space for both drives in one request, splitting the reply at "USB:" and "CARD:"
	 * as getStatus() does. "NA" becomes "-1" and "RO" becomes "0". Any other value is stored as
	 * the raw string, so callers may get text that carries units. A failed request leaves "0" for
	 * both drives, which looks the same as read-only.
	 */
	public static HashMap<String, String> getFreeSpace() {
		setStrictMode();
		String usbstatus = "0";
		String cardstatus = "0";

		try {
			HttpPost HttpRequest = new HttpPost(StorageSpacePath);
			HttpRequest.addHeader("Cookie",  "auth=" + AuthString);
			HttpResponse HttpResponse = new DefaultHttpClient().execute(HttpRequest);
			HttpEntity HttpEntity = HttpResponse.getEntity();
			String resultSB = EntityUtils.toString(HttpEntity);
			if (HttpResponse.getStatusLine().getStatusCode() == 200) {
				usbstatus = resultSB.substring(resultSB.indexOf("USB:") + 4, resultSB.indexOf("CARD:")).trim();
				cardstatus = resultSB.substring(resultSB.indexOf("CARD:") + 5).trim();
			}
		} catch (Exception e) {
		} 

		final HashMap<String, String> statuses=new HashMap<String, String>(); 	
		if (usbstatus.equals("NA")) {
			statuses.put("usb", "-1"); //NA
		} else if (usbstatus.equals("RO")) {
			statuses.put("usb", "0"); //Read Only
		} else {
			statuses.put("usb", usbstatus); 
		}

		if (cardstatus.equals("NA")) {
			statuses.put("card", "-1"); //NA
		} else if (cardstatus.equals("RO")) {
			statuses.put("card", "0"); //Read Only
		} else {
			statuses.put("card", cardstatus); 
		}

		return statuses;
	}

	/**
	 * Collects status, free size and total size for three storage areas from one reply of the
	 * storage info endpoint. Keys are "usb", "card" and "inter", each with "_free" and "_total"
	 * variants, and all values are Long. Status codes follow getStatus, except that a read-write
	 * "08" area whose total is "NA" or empty is reported as 0. Sizes that are missing or not plain
	 * integers become 0.
	 */
	public static HashMap<String, Long> getStorageInfo() {
		setStrictMode();
		String usbstatus = "0";
		String usbFreespace = "0";
		String usbTotalsize = "0";
		String cardstatus = "0"; 
		String cardFreespace = "0";
		String cardTotalsize = "0";
		String qsyncstatus = "0";
		String qsyncFreespace = "0";
		String qsyncTotalsize = "0";

		try {			
			// This URL is built here from DriveWebURL rather than read from a path field, so it
			// follows the current address as soon as setStrictMode has run.
			HttpPost HttpRequest = new HttpPost(DriveWebURL + "/storage_info.cgi");
			HttpRequest.addHeader("Cookie",  "auth=" + AuthString);
			HttpResponse HttpResponse = new DefaultHttpClient().execute(HttpRequest);
			HttpEntity HttpEntity = HttpResponse.getEntity();
			String resultSB = EntityUtils.toString(HttpEntity);
			if (HttpResponse.getStatusLine().getStatusCode() == 200) {
				// The response lists status, free and total size for USB, CARD and QSync in this order
				try {
					usbstatus = resultSB.substring(resultSB.indexOf("USB:") + 4, resultSB.indexOf("USB_FREE:")).trim();
					usbFreespace = resultSB.substring(resultSB.indexOf("USB_FREE:") + "USB_FREE:".length(), resultSB.indexOf("USB_TOTAL:")).trim();
					usbTotalsize = resultSB.substring(resultSB.indexOf("USB_TOTAL:") + "USB_TOTAL:".length(), resultSB.indexOf("CARD:")).trim();
					cardstatus = resultSB.substring(resultSB.indexOf("CARD:") + 5, resultSB.indexOf("CARD_FREE:")).trim();
					cardFreespace = resultSB.substring(resultSB.indexOf("CARD_FREE:") + "CARD_FREE:".length(), resultSB.indexOf("CARD_TOTAL:")).trim();
					cardTotalsize = resultSB.substring(resultSB.indexOf("CARD_TOTAL:") + "CARD_TOTAL:".length(), resultSB.indexOf("QSync:")).trim();
					qsyncstatus = resultSB.substring(resultSB.indexOf("QSync:") + "QSync:".length(), resultSB.indexOf("QSync_FREE:")).trim();
					qsyncFreespace = resultSB.substring(resultSB.indexOf("QSync_FREE:") + "QSync_FREE:".length(), resultSB.indexOf("QSync_TOTAL:")).trim();
					qsyncTotalsize = resultSB.substring(resultSB.indexOf("QSync_TOTAL:") + "QSync_TOTAL:".length()).trim();
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}	
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} 

		final HashMap<String, Long> statuses = new HashMap<String, Long>(); 	
		if (usbstatus.equals("NA")) {
			statuses.put("usb", (long)0); //NA
		} else if (usbstatus.equals("08")) {//rw
			if (usbTotalsize.equals("NA") || usbTotalsize.equals("")) {
				statuses.put("usb", (long)0); //NA
			} else {
				statuses.put("usb", (long)1); //rw
			}
		} else if (usbstatus.equalsIgnoreCase("RO")) {
			statuses.put("usb", (long)2); //Read Only
		} else {
			statuses.put("usb", (long)-1); 
		}

		if (cardstatus.equals("NA")) {
			statuses.put("card", (long)0); //NA
		} else if (cardstatus.equals("08")) {//rw
			if (cardTotalsize.equals("NA") || cardTotalsize.equals("")) {
				statuses.put("card", (long)0); //NA
			} else {
				statuses.put("card", (long)1); //rw
			}
		} else if (cardstatus.equalsIgnoreCase("RO")) {
			statuses.put("card", (long)2); //Read Only
		} else {
			statuses.put("card", (long)-1); 
		}

		if (qsyncstatus.equals("NA")) {
			statuses.put("inter", (long)0);
		} else if (qsyncstatus.equals("08")) {//rw
			if (qsyncTotalsize.equals("NA") || qsyncTotalsize.equals("")) {
				statuses.put("inter", (long)0); //NA
			} else {
				statuses.put("inter", (long)1); //rw
			}
		} else if (qsyncstatus.equalsIgnoreCase("RO")) {
			statuses.put("inter", (long)2); //Read Only
		} else {
			statuses.put("inter", (long)-1); 
		}

		// new Long throws NumberFormatException for text such as "NA" or an empty string, and each
		// catch turns that into 0.
		try {
			statuses.put("usb_free", new Long(usbFreespace));
		} catch (Exception e) {
			statuses.put("usb_free", (long)0); 
		}
			
		try {
			statuses.put("usb_total", new Long(usbTotalsize));
		} catch (Exception e) {
			statuses.put("usb_total", (long)0); 
		}
			
		try {
			statuses.put("card_free", new Long(cardFreespace));
		} catch (Exception e) {
			statuses.put("card_free", (long)0); 
		}

		try {
			statuses.put("card_total", new Long(cardTotalsize));
		} catch (Exception e) {
			statuses.put("card_total", (long)0); 
		}

		try {
			statuses.put("inter_free", new Long(qsyncFreespace));
		} catch (Exception e) {
			statuses.put("inter_free", (long)0); 
		}

		try {
			statuses.put("inter_total", new Long(qsyncTotalsize));
		} catch (Exception e) {
			statuses.put("inter_total", (long)0); 
		}

		return statuses;
	}

	/**
	 * Reads the device clock from the date endpoint as a twelve-character "MMddHHmmyyyy" string
	 * (month, day, hour, minute, four-digit year) and parses it as UTC. An empty body returns
	 * null, and a failed request also leaves the body empty. A body that fails to parse returns
	 * null as well.
	 */
	public static Date getDate() {
		setStrictMode();
		Date dateObj = null;
		String rawdate = "";
		try {
			
			HttpPost HttpRequest = new HttpPost(DatePath);
			HttpRequest.addHeader("Cookie",  "auth=" + AuthString);
			HttpResponse HttpResponse = new DefaultHttpClient().execute(HttpRequest);
			HttpEntity HttpEntity = HttpResponse.getEntity();
			rawdate = EntityUtils.toString(HttpEntity);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} 

		if (rawdate.equals("")) {
			return dateObj;
		}

		final String formatdate = rawdate.trim();
		// Locale.US keeps the parse independent of the phone's locale. The UTC zone matches the
		// zero-offset formatting that setDate uses.
		DateFormat df = new SimpleDateFormat("MMddHHmmyyyy", Locale.US);
		df.setTimeZone(TimeZone.getTimeZone("UTC"));

		try {
			dateObj = df.parse(formatdate.trim());	       
		} catch (java.text.ParseException e) {
			e.printStackTrace();
		}

		return dateObj;
	}

	/**
	 * Sends the given instant to the date endpoint as "action=Update" plus the "MMddHHmmyyyy" text
	 * at zero UTC offset, the layout getDate parses. Returns false if the form cannot be encoded
	 * or the request throws. Otherwise it returns true without reading the status code or the
	 * body.
	 */
	public static boolean setDate(Date dateObj) {
		setStrictMode();
		HttpPost HttpRequest = new HttpPost(DatePath); 	

		HttpRequest.addHeader("Cookie",  "auth=" + AuthString);

		final String formattedTime = "MMddHHmmyyyy";
		DateFormat formattedDateTime = new SimpleDateFormat(formattedTime, Locale.US);
		// TimeZone.getTimeZone falls back to GMT for an ID it does not recognise, so in either
		// case the string is written at zero offset.
		final TimeZone calUTCTimeTZ = TimeZone.getTimeZone("UTC+0");
		formattedDateTime.setTimeZone(calUTCTimeTZ);
		final String date = formattedDateTime.format(dateObj);

		List<NameValuePair> params = new ArrayList<NameValuePair>();      
		params.add(new BasicNameValuePair("action", "Update"));
		params.add(new BasicNameValuePair("date", date));

		try {
			HttpRequest.setEntity(new UrlEncodedFormEntity(params,HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return false;
		}

		try {
			new DefaultHttpClient().execute(HttpRequest);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Uploads the file at filepath to the upgrade endpoint as a multipart part named "binfile"
	 * with octet-stream type. It uses its own client with 10-second connect and read timeouts
	 * instead of a default client. Success depends only on the reply body containing the word
	 * "successfully". Any other body, or a transport error, gives false.
	 */
	public static boolean upgradeFirmware(String filepath) {
		setStrictMode();
		HttpParams HTTPParams = new BasicHttpParams();
		// 10000 ms bounds both connection setup and each wait for reply data.
		HttpConnectionParams.setConnectionTimeout(HTTPParams, 10000);
		HttpConnectionParams.setSoTimeout(HTTPParams, 10000);
		HttpClient HTTPUpgrade = new DefaultHttpClient(HTTPParams);

		HttpPost HttpRequest = new HttpPost(UpgradePath);
		HttpRequest.addHeader("Cookie",  "auth=" + AuthString);

		MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		File file = new File(filepath);
		reqEntity.addPart("binfile",new FileBody(file, "application/octet-stream"));
		HttpRequest.setEntity(reqEntity);

		HttpResponse HttpResponse;
		try {
			HttpResponse = HTTPUpgrade.execute(HttpRequest);
			HttpEntity HttpEntity = HttpResponse.getEntity();

			final String upgradestatus = EntityUtils.toString(HttpEntity);
			if (upgradestatus.contains("successfully")) {
				return true;
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		return false;
	}


	/**
	 * Pushes the phone's current time to the device whenever the device date can be read. The two
	 * clocks are never compared, so any readable date triggers setDate. A null from getDate,
	 * meaning unreachable or unparsable, skips the update.
	 */
	public static void checkOutOfDate() {
		Date deviceDate = getDate();
		if (deviceDate == null) {
			return;
		}

		setDate(new Date());
	}

	/**
	 * Reads the upstream wireless network the device is set to join, from the "wisp_ssid" and
	 * "wisp_bssid" inputs of the status page. Each value falls back to its preset when its input
	 * is absent or the page cannot be fetched. Only IOException is caught, and no Jsoup timeout is
	 * set here. getAllWISP compares these values with survey results to find the current network.
	 */
	public static HashMap<String, Object> getTargetWireless() {
		setStrictMode();
		String url = DriveWebURL + "/togo_value.asp";
		HashMap<String, Object> data = new HashMap<String, Object>(); 
		String ssid = "Example-Office";
		String bssid = "02:00:00:00:00:01";
		try {
			Document doc;
			doc = Jsoup.connect(url).header("Cookie",  "auth=" + AuthString).get();
			Element wispssid = doc.select("input[name=wisp_ssid]").first();

			if (wispssid != null) {
				ssid = wispssid.attr("value");            
			}

			Element wispbssid = doc.select("input[name=wisp_bssid]").first();
			if (wispbssid != null) {
				bssid = wispbssid.attr("value");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		data.put("ssid", ssid);
		data.put("bssid", bssid);

		return data;
	}

	/**
	 * Returns the value of the status page's "model" input, or an empty string after an
	 * IOException.
	 */
	public static String getModel() {
		setStrictMode();
		String url = DriveWebURL + "/togo_value.asp";
		String model = "";
		try {
			model = Jsoup.connect(url).header("Cookie",  "auth=" + AuthString).get().select("input[name=model]").first().attr("value");
			return model;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return model;
	}
	
	/**
	 * Fetches the device's own Wi-Fi name into the static SSID field and stores it under "OldSSID"
	 * in the app's default shared preferences. commit writes synchronously. On an IOException
	 * neither SSID nor the preference changes.
	 */
	public static void getSSID(Context context) {
		setStrictMode();
		String url = DriveWebURL + "/togo_value.asp";
		try {
			SSID = Jsoup.connect(url).header("Cookie",  "auth=" + AuthString).get().select("input[name=ssid]").first().attr("value");
			SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(context).edit();
			preferences.putString("OldSSID", SSID);
			preferences.commit(); 
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the trimmed value of the "fw_version" input, or an empty string on any failure,
	 * including a missing input.
	 */
	public static String getFirmwareVersion() {
		setStrictMode();
		String url = DriveWebURL + "/togo_value.asp";
		String firmwareVersion = "";
		try {
			firmwareVersion = Jsoup.connect(url).header("Cookie",  "auth=" + AuthString).get().select("input[name=fw_version]").first().attr("value").trim();
			return firmwareVersion;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return firmwareVersion;
	}

	/**
	 * Waits up to timeout ms for "getfirmwareversion". On timeout or failure it returns the text
	 * "false", not an empty string, so callers must treat that text as "no version".
	 */
	public static String getFirmwareVersionWithTimeout(int timeout) {
		DevTaskTp<String> dtt = new DevTaskTp<String>();
		dtt.execute("getfirmwareversion");
		try {
			return dtt.get(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (java.util.concurrent.TimeoutException e) {
			e.printStackTrace();
		}

		return "false";
	}

	/**
	 * Downloads a firmware release feed with a 15000 ms timeout, separately from the device and
	 * without the auth cookie. For the first "model" entry whose product and model names equal the
	 * two literal values, it returns nine fields joined by '|': model name, version, build number,
	 * severity, publish date, description and three download URLs. Returns null when the fetch
	 * fails or no entry matches.
	 */
	public static String checkFirmwareVersion() {
		Document doc;
		String result = null;
		try {
			doc = Jsoup.connect("http://update.firmware.example/FirmwareRelease.xml").timeout(15000).get();
			Elements models = doc.select("model");
			for (Element model : models) {
				String productName = model.getElementsByTag("productName").text();
				String modelName = model.getElementsByTag("modelName").text();
				if (productName.equals("QGenie") && modelName.equals("QGenie-103N")) {
					Elements firmwares = model.select("firmware");
					// Only the first version, build number, severity, date and description found
					// under the matched entry's firmware elements are read.
					String version = firmwares.select("version").first().text();
					String buildNumber = firmwares.select("buildNumber").first().text();
					String severity = firmwares.select("severity").first().text();
					String pubDate = firmwares.select("pubDate").first().text();
					String description = firmwares.select("description").first().text();
					Elements downloadURLs = firmwares.select("downloadURL");
					
					String downloadURLWin = null;
					String downloadURLMac = null;
					String downloadURLLinux = null;
					// Download URLs are assigned by position: the first three entries fill the
					// three URL variables and later ones are ignored. A missing entry appears as
					// the text "null" in the result, because string concatenation renders a null
					// reference that way.
					for (int i = 0; i < downloadURLs.size(); i++) {
						switch (i) {
							case 0: 
								downloadURLWin = downloadURLs.get(i).text();
								break;
							case 1:
								downloadURLLinux = downloadURLs.get(i).text();
								break;
							case 2:
								downloadURLMac = downloadURLs.get(i).text();
								break;
							default:
								break;
						}
					}
					
					result = modelName + "|" + version + "|" + buildNumber + "|" + severity + "|" + pubDate + "|" + description + "|" + downloadURLWin + "|" + downloadURLLinux + "|" + downloadURLMac;
					break;
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Reads from the status page, in this order: the LAN address (stored as
	 * "dhcp_default_gateway"), the DHCP start and lease, the DNS type, two DNS addresses and the
	 * Wi-Fi name. A missing input throws when its value is read, which ends the reads, so the map
	 * holds only the entries read before it. An unreachable page gives an empty map. The settings
	 * writers below use these keys to resubmit the current LAN configuration.
	 */
	public static HashMap<String, Object> getDHCPInfo() {
		setStrictMode();
		String url = DriveWebURL + "/togo_value.asp";
		HashMap<String, Object> data = new HashMap<String, Object>(); 
		try {
			Document doc = Jsoup.connect(url).header("Cookie",  "auth=" + AuthString).get();
			Elements dhcps = doc.select("input[name=lan0_ipaddr]");
			Element dhcp = dhcps.first();
			data.put("dhcp_default_gateway", dhcp.attr("value"));         

			dhcps = doc.select("input[name=dhcp_start]");
			dhcp = dhcps.first();
			data.put("dhcp_start", dhcp.attr("value"));

			dhcps = doc.select("input[name=dhcp_lease]");
			dhcp = dhcps.first();
			data.put("dhcp_lease", dhcp.attr("value"));

			dhcps = doc.select("input[name=dns_type]");
			dhcp = dhcps.first();
			data.put("dns_type", dhcp.attr("value"));

			dhcps = doc.select("input[name=dns_addr1]");
			dhcp = dhcps.first();
			data.put("dns_dns1", dhcp.attr("value"));

			dhcps = doc.select("input[name=dns_addr2]");
			dhcp = dhcps.first();
			data.put("dns_dns2", dhcp.attr("value"));
			
			dhcps = doc.select("input[name=ssid]");
			dhcp = dhcps.first();
			data.put("ssid", dhcp.attr("value"));
		} catch (Exception e) {
			e.printStackTrace();
		}                                   

		return data;
	}
	
	/**
	 * Reads the LAN address and netmask from the status page. If anything there throws, it retries
	 * with the LAN settings page, where the netmask is a select element. Both paths fill
	 * "lan_address" and "lan_netmask".
	 */
	public static HashMap<String, Object> getLANInfo() {
		setStrictMode();
		String url = DriveWebURL + "/togo_value.asp";
		HashMap<String, Object> data = new HashMap<String, Object>(); 
		try {
			Document doc = Jsoup.connect(url).header("Cookie",  "auth=" + AuthString).get();
			Elements lans = doc.select("input[name=lan0_ipaddr]");
			Element lan = lans.first();
			data.put("lan_address", lan.attr("value"));

			lans = doc.select("input[name=lan0_mask]");
			lan = lans.first();
			data.put("lan_netmask", lan.attr("value"));
		} catch (Exception e) {
			e.printStackTrace();

			// Entries the first attempt already stored stay in data until the fallback overwrites
			// them.
			url = DriveWebURL + "/lan.asp";
			try {
				Document doc = Jsoup.connect(url).header("Cookie",  "auth=" + AuthString).get();
				Elements lans = doc.select("input[name=lan0_static_ipaddr]");
				Element lan = lans.first();
				data.put("lan_address", lan.attr("value"));

				lans = doc.select("select[name=lan0_static_mask]");
				lan = lans.first();
				// option[selected] finds the option the page marks as selected. Without one, the
				// select's own value attribute is read, which may be empty.
				Element selectednetmask = lan.select("option[selected]").first();
				String netmask;
				if (selectednetmask != null) {
					netmask = selectednetmask.attr("value");
				} else {
					netmask = lan.attr("value");
				}

				data.put("lan_netmask", netmask);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}  

		return data;
	}

	/**
	 * The raw DevTaskTp type lets its result be cast to the map. A timeout or failure returns
	 * null.
	 */
	@SuppressWarnings("unchecked")
	public static HashMap<String, Object> getLANInfoWithTimeout(int timeout) {
		DevTaskTp dtt = new DevTaskTp();
		dtt.execute(new String[]{"getlaninfo"});
		try {
			return (HashMap<String, Object>) dtt.get(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (java.util.concurrent.TimeoutException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Reads the device's Wi-Fi name and security rule into "wl_ssid" and "wl_security_mode".
	 * Returns an empty map when the name is empty, and null on any failure, including a missing
	 * input.
	 */
	public static HashMap<String, Object> getWLANInfo() {
		setStrictMode();
		String url = DriveWebURL + "/togo_value.asp";
		HashMap<String, Object> data = new HashMap<String, Object>(); 
		try {
			Document doc = Jsoup.connect(url).header("Cookie",  "auth=" + AuthString).get();
			Elements wlans = doc.select("input[name=ssid]");
			Element wlan = wlans.first();
			String ssid = wlan.attr("value");

			wlans = doc.select("input[name=wl0_sec_rule]");
			wlan = wlans.first();
			String secmode = wlan.attr("value");          

			// This check runs only after both reads, so a page missing the security input returns
			// null even when the SSID is empty.
			if (ssid.equals("")) return data;  
			data.put("wl_ssid", ssid);
			data.put("wl_security_mode", secmode);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}                                   

		return data;
	}

	/**
	 * Same waiting pattern as getLANInfoWithTimeout, here for "getwlaninfo". Null means a timeout,
	 * a failure or a null task result.
	 */
	@SuppressWarnings("unchecked")
	public static HashMap<String, Object> getWLANInfoWithTimeout(int timeout) {
		DevTaskTp dtt = new DevTaskTp();
		dtt.execute(new String[]{"getwlaninfo"});
		try {
			return (HashMap<String, Object>) dtt.get(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (java.util.concurrent.TimeoutException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Builds the POST that every settings writer uses: it targets ApplyPath, carries the auth
	 * cookie and sets 10-second connect and read timeouts on the request itself. It reads
	 * ApplyPath and AuthString as they stand, so setStrictMode must run first, as each caller
	 * does.
	 */
	private static HttpPost initRequest() {
		HttpPost HttpRequest = new HttpPost(ApplyPath);      
        HttpRequest.addHeader("Cookie",  "auth=" + AuthString);
        HttpParams HTTPParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(HTTPParams, 10000);
        HttpConnectionParams.setSoTimeout(HTTPParams, 10000);
        HttpRequest.setParams(HTTPParams);      
        
        return HttpRequest;
	}
	
	/**
	 * Submits the LAN form with a new Wi-Fi name and the security-mode field set to "invalid".
	 * Returns true once the request completes without an exception, whatever the reply.
	 */
	public static boolean setSSID(String ssid) {
		setStrictMode();
		HttpPost HttpRequest = initRequest();
        List<NameValuePair> params = new ArrayList<NameValuePair>();      
        params.add(new BasicNameValuePair("exp_lan_rule", ""));
        params.add(new BasicNameValuePair("submit_button", "exp_lan"));
        params.add(new BasicNameValuePair("action", "Apply"));
        params.add(new BasicNameValuePair("type", ""));
        params.add(new BasicNameValuePair("num", ""));
        params.add(new BasicNameValuePair("wl0_ssid", ssid));
        params.add(new BasicNameValuePair("wl0_ssid0_secmode", "invalid"));
			
        try {
			HttpRequest.setEntity(new UrlEncodedFormEntity(params,HTTP.UTF_8));
	        HttpResponse HttpResponse = new DefaultHttpClient().execute(HttpRequest);
	        return true;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
        
        return false;
	}
	
	/**
	 * Submits the full settings form, which also carries LAN, DHCP, DNS and admin password fields.
	 * It therefore rereads the current DHCP values through getDHCPInfo and sends them back along
	 * with the new Wi-Fi name, security mode and key. The admin password fields are sent empty.
	 * True means only that the request did not throw.
	 */
	public static boolean setWLAN(String ssid, String secmode, String pwd) {
		setStrictMode();
		HttpPost HttpRequest = initRequest();
        List<NameValuePair> params = new ArrayList<NameValuePair>();      
        params.add(new BasicNameValuePair("exp_lan_rule", ""));
        params.add(new BasicNameValuePair("submit_button", "exp_setting"));
        params.add(new BasicNameValuePair("action", "Apply"));
        params.add(new BasicNameValuePair("type", ""));
        params.add(new BasicNameValuePair("num", ""));
        String getbackipclass = "60";
        String getbackdisplaystart = "192.168.60.";
        String getbackdhcpstart = "20";
        String getbackdhcplease = "120";
        String getbackdnstype = "dnsrelay";
        String getbackdnssaddr1 = "";
        String getbackdnssaddr2 = "";
        // Reuse the current DHCP settings; values that cannot be read keep their defaults
        try {
        	HashMap<String, Object> previousdhcpinfo = getDHCPInfo();
    		String defaultgateway = previousdhcpinfo.get("dhcp_default_gateway").toString();
    		// For a gateway a.b.c.d the IP class is "c" and the display start is "a.b.c". A
    		// gateway with fewer than two dots throws here, which leaves this value and every
    		// later one at its default.
    		getbackipclass = defaultgateway.split("\\.")[2];
    		getbackdisplaystart = defaultgateway.substring(0, defaultgateway.lastIndexOf("."));
    		getbackdhcpstart = previousdhcpinfo.get("dhcp_start").toString();
    		getbackdhcplease = previousdhcpinfo.get("dhcp_lease").toString();
    		getbackdnstype = previousdhcpinfo.get("dns_type").toString();
    		getbackdnssaddr1 = previousdhcpinfo.get("dns_dns1").toString();
    		getbackdnssaddr2 = previousdhcpinfo.get("dns_dns2").toString();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
        
        params.add(new BasicNameValuePair("lan0_static_ipclass", getbackipclass));
        params.add(new BasicNameValuePair("dhcp0_display_start", getbackdisplaystart));
        params.add(new BasicNameValuePair("dhcp0_start", getbackdhcpstart));
        params.add(new BasicNameValuePair("dhcp0_lease", getbackdhcplease));
        // Only the "dnsrelay" type is sent as it is. Any other type is sent as "custom" together
        // with both saved DNS addresses.
        if (getbackdnstype.equals("dnsrelay")) {
        	params.add(new BasicNameValuePair("dhcp0_dnstype", "dnsrelay"));
        } else {
        	params.add(new BasicNameValuePair("dhcp0_dnstype", "custom"));
        	params.add(new BasicNameValuePair("dhcp0_dnsaddr1", getbackdnssaddr1));
        	params.add(new BasicNameValuePair("dhcp0_dnsaddr2", getbackdnssaddr2));
        }
        params.add(new BasicNameValuePair("wl0_ssid", ssid));
        params.add(new BasicNameValuePair("http_passwd", ""));
        params.add(new BasicNameValuePair("http_passwd_confirm", ""));
        params.add(new BasicNameValuePair("wl0_ssid0_secmode", secmode));
        // For any mode except "disabled" the key is sent twice: Base64-encoded in "wl0_ssid0_key"
        // and as entered in "wl0_ssid0_keyc". getBytes uses the platform default charset.
        if (!secmode.equals("disabled")) {
        	Base64 base64 = new Base64();	
        	params.add(new BasicNameValuePair("wl0_ssid0_key", new String(base64.encode(pwd.getBytes()))));
            params.add(new BasicNameValuePair("wl0_ssid0_keyc", pwd));
        }
			
        try {
			HttpRequest.setEntity(new UrlEncodedFormEntity(params,HTTP.UTF_8));
	        HttpResponse HttpResponse = new DefaultHttpClient().execute(HttpRequest);
	        return true;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
        
        return false;
	}
	
	/**
	 * Submits the settings form with the new admin password in both password fields. It resends
	 * the current DHCP values and Wi-Fi name read through getDHCPInfo and sends the Wi-Fi security
	 * mode empty. Unlike setWLAN, success requires an HTTP 200 reply.
	 */
	public static boolean setAdminPassword(String pwd) {
		setStrictMode();
		HttpPost HttpRequest = initRequest();
		
        List<NameValuePair> params = new ArrayList<NameValuePair>();      
        params.add(new BasicNameValuePair("exp_lan_rule", ""));
        params.add(new BasicNameValuePair("submit_button", "exp_setting"));
        params.add(new BasicNameValuePair("action", "Apply"));
        params.add(new BasicNameValuePair("type", ""));
        params.add(new BasicNameValuePair("num", ""));
        String getbackipclass = "60";
        String getbackdisplaystart = "192.168.60.";
        String getbackdhcpstart = "20";
        String getbackdhcplease = "120";
        String getbackdnstype = "dnsrelay";
        String getbackdnssaddr1 = "";
        String getbackdnssaddr2 = "";
        // The Wi-Fi name is resent as well, taken from the "ssid" entry. It stays empty if the
        // DHCP read stops before that entry.
        String getbackssid = "";
        // Reuse the current DHCP settings; values that cannot be read keep their defaults
        try {
        	HashMap<String, Object> previousdhcpinfo = getDHCPInfo();
    		String defaultgateway = previousdhcpinfo.get("dhcp_default_gateway").toString();
    		getbackipclass = defaultgateway.split("\\.")[2];
    		getbackdisplaystart = defaultgateway.substring(0, defaultgateway.lastIndexOf("."));
    		getbackdhcpstart = previousdhcpinfo.get("dhcp_start").toString();
    		getbackdhcplease = previousdhcpinfo.get("dhcp_lease").toString();
    		getbackdnstype = previousdhcpinfo.get("dns_type").toString();
    		getbackdnssaddr1 = previousdhcpinfo.get("dns_dns1").toString();
    		getbackdnssaddr2 = previousdhcpinfo.get("dns_dns2").toString();
    		getbackssid = previousdhcpinfo.get("ssid").toString();
		} catch (Exception e1) {
			e1.printStackTrace();
		} 
        	
        params.add(new BasicNameValuePair("lan0_static_ipclass", getbackipclass));
        params.add(new BasicNameValuePair("dhcp0_display_start", getbackdisplaystart));
        params.add(new BasicNameValuePair("dhcp0_start", getbackdhcpstart));
        params.add(new BasicNameValuePair("dhcp0_lease", getbackdhcplease));
        if (getbackdnstype.equals("dnsrelay")) {
        	params.add(new BasicNameValuePair("dhcp0_dnstype", "dnsrelay"));
        } else {
        	params.add(new BasicNameValuePair("dhcp0_dnstype", "custom"));
        	params.add(new BasicNameValuePair("dhcp0_dnsaddr1", getbackdnssaddr1));
        	params.add(new BasicNameValuePair("dhcp0_dnsaddr2", getbackdnssaddr2));
        }
        params.add(new BasicNameValuePair("wl0_ssid", getbackssid));
        params.add(new BasicNameValuePair("http_passwd", pwd));
        params.add(new BasicNameValuePair("http_passwd_confirm", pwd));
        params.add(new BasicNameValuePair("wl0_ssid0_secmode", ""));
			
        try {
        	boolean result = false;
			HttpRequest.setEntity(new UrlEncodedFormEntity(params,HTTP.UTF_8));
	        HttpResponse HttpResponse = new DefaultHttpClient().execute(HttpRequest);
	        if (HttpResponse.getStatusLine().getStatusCode() == 200) {
	        	result = true;
	        }
	        
	        return result;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
        
        return false;
	}
	
	/**
	 * Combines the two writers above in one submission, resending the current LAN settings and
	 * Wi-Fi name. The admin password is set only when newpassword is non-empty, and empty fields
	 * are sent otherwise. A non-empty wpakey sets mode "psk2" and sends the key Base64-encoded and
	 * as entered. An empty wpakey sends an empty mode. Returns true only on an HTTP 200 reply.
	 */
	public static boolean setWiFiSecAndAdminPw(String wpakey, String newpassword) {
		setStrictMode();
		HttpPost HttpRequest = initRequest();
		
        List<NameValuePair> params = new ArrayList<NameValuePair>();      
        params.add(new BasicNameValuePair("exp_lan_rule", ""));
        params.add(new BasicNameValuePair("submit_button", "exp_setting"));
        params.add(new BasicNameValuePair("action", "Apply"));
        params.add(new BasicNameValuePair("type", ""));
        params.add(new BasicNameValuePair("num", ""));
        String getbackipclass = "60";
        String getbackdisplaystart = "192.168.60.";
        String getbackdhcpstart = "20";
        String getbackdhcplease = "120";
        String getbackdnstype = "dnsrelay";
        String getbackdnssaddr1 = "";
        String getbackdnssaddr2 = "";
        String getbackssid = "";
        // Reuse the current DHCP settings; values that cannot be read keep their defaults
        try {
        	HashMap<String, Object> previousdhcpinfo = getDHCPInfo();
    		String defaultgateway = previousdhcpinfo.get("dhcp_default_gateway").toString();
    		getbackipclass = defaultgateway.split("\\.")[2];
    		getbackdisplaystart = defaultgateway.substring(0, defaultgateway.lastIndexOf("."));
    		getbackdhcpstart = previousdhcpinfo.get("dhcp_start").toString();
    		getbackdhcplease = previousdhcpinfo.get("dhcp_lease").toString();
    		getbackdnstype = previousdhcpinfo.get("dns_type").toString();
    		getbackdnssaddr1 = previousdhcpinfo.get("dns_dns1").toString();
    		getbackdnssaddr2 = previousdhcpinfo.get("dns_dns2").toString();
    		getbackssid = previousdhcpinfo.get("ssid").toString();
		} catch (Exception e1) {
			e1.printStackTrace();
		} 
        	
        params.add(new BasicNameValuePair("lan0_static_ipclass", getbackipclass));
        params.add(new BasicNameValuePair("dhcp0_display_start", getbackdisplaystart));
        params.add(new BasicNameValuePair("dhcp0_start", getbackdhcpstart));
        params.add(new BasicNameValuePair("dhcp0_lease", getbackdhcplease));
        if (getbackdnstype.equals("dnsrelay")) {
        	params.add(new BasicNameValuePair("dhcp0_dnstype", "dnsrelay"));
        } else {
        	params.add(new BasicNameValuePair("dhcp0_dnstype", "custom"));
        	params.add(new BasicNameValuePair("dhcp0_dnsaddr1", getbackdnssaddr1));
        	params.add(new BasicNameValuePair("dhcp0_dnsaddr2", getbackdnssaddr2));
        }
        params.add(new BasicNameValuePair("wl0_ssid", getbackssid));
        if (newpassword.length() != 0) {
        	params.add(new BasicNameValuePair("http_passwd", newpassword));
        	params.add(new BasicNameValuePair("http_passwd_confirm", newpassword));
        } else {
        	params.add(new BasicNameValuePair("http_passwd", ""));
        	params.add(new BasicNameValuePair("http_passwd_confirm", ""));
        }
        
        if (wpakey.length() != 0) {
	        params.add(new BasicNameValuePair("wl0_ssid0_secmode", "psk2"));
	        Base64 base64 = new Base64();	
        	params.add(new BasicNameValuePair("wl0_ssid0_key", new String(base64.encode(wpakey.getBytes()))));
            params.add(new BasicNameValuePair("wl0_ssid0_keyc", wpakey));
        } else {
	        params.add(new BasicNameValuePair("wl0_ssid0_secmode", ""));
        }
			
        try {
        	boolean result = false;
			HttpRequest.setEntity(new UrlEncodedFormEntity(params,HTTP.UTF_8));
	        HttpResponse HttpResponse = new DefaultHttpClient().execute(HttpRequest);
	        if (HttpResponse.getStatusLine().getStatusCode() == 200) {
	        	result = true;
	        }
	        
	        return result;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
        
        return false;
	}
	
	/**
	 * Works out the active uplink and its state from the status page. The type is the first of the
	 * ethernet, wisp and usb flags that equals "1", and defaults to ethernet. An empty WAN address
	 * reads as connecting when "plug_rule" is "0" and as failed otherwise; a non-empty address
	 * reads as connected. These texts are app string resources fetched through
	 * SettingActivity.activity, so that static must be set. Any failure returns null.
	 */
	public static HashMap<String, String> getInternetConnectionInfo() {
		setStrictMode();
		String url = DriveWebURL + "/togo_value.asp";
		HashMap<String, String> data = new HashMap<String, String>(); 
		try {
			Document doc = Jsoup.connect(url).header("Cookie",  "auth=" + AuthString).timeout(TIMEOUT).get();
			String network_type;
			// Flags are tested in order. An input that is missing before a match throws when its
			// value is read, and the method then returns null.
			if (doc.select("input[name=ethernet_connection]").first().attr("value").equals("1")) {
				network_type = "ethernet";
			} else if (doc.select("input[name=wisp_connection]").first().attr("value").equals("1")) {
				network_type = "wisp";
			} else if (doc.select("input[name=usb_connection]").first().attr("value").equals("1")) {
				network_type =  "usb";
			} else {
				network_type = "ethernet";
			}
			data.put("type", network_type);

			String IPAddress = doc.select("input[name=wan0_ipaddr]").first().attr("value");
			String status;
			if (IPAddress.equalsIgnoreCase("")) {
				if (doc.select("input[name=plug_rule]").first().attr("value").equals("0")) {
					status = SettingActivity.activity.getString(R.string.connecting);                    
				} else {
					status = SettingActivity.activity.getString(R.string.connection_failed);
				}
			} else {
				status = SettingActivity.activity.getString(R.string.connected);
			}
			
			data.put("status", status);
			data.put("address", IPAddress); 
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return data;
	}

	/**
	 * Raw task with a cast result, returning null on a timeout or failure like the other
	 * map-returning WithTimeout methods.
	 */
	@SuppressWarnings("unchecked")
	public static HashMap<String, String> getInternetConnectionInfoWithTimeout(int timeout) {
		DevTaskTp dtt = new DevTaskTp();
		dtt.execute(new String[]{"getinternetconnectioninfo"});
		try {
			return (HashMap<String, String>) dtt.get(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (java.util.concurrent.TimeoutException e) {
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * Copies the WAN protocol, upstream SSID and BSSID, WAN address, DNS, gateway and mask from
	 * the status page into keys prefixed "wan_". An empty mask is reported as the prefix length
	 * "24", so the key always has a value. Any missing input or fetch failure returns null rather
	 * than a partial map.
	 */
	public static HashMap<String, Object> getWANInfo() {
		setStrictMode();
		HashMap<String, Object> data = new HashMap<String, Object>(); 
		String url = DriveWebURL + "/togo_value.asp";
		try {
			Document doc = Jsoup.connect(url).header("Cookie",  "auth=" + AuthString).timeout(TIMEOUT).get();
			String attribute_wan_prototype = doc.select("input[name=wan0_proto]").first().attr("value");
			data.put("wan_prototype",attribute_wan_prototype);  
			String attribute_wisp_ssid = doc.select("input[name=wisp_ssid]").first().attr("value");
			data.put("wan_wisp_ssid",attribute_wisp_ssid);           
			String attribute_wisp_bssid = doc.select("input[name=wisp_bssid]").first().attr("value");
			data.put("wan_wisp_bssid",attribute_wisp_bssid);           
			String attribute_wan_ip = doc.select("input[name=wan0_ipaddr]").first().attr("value");
			data.put("wan_ip",attribute_wan_ip);           
			String attribute_wan_dns = doc.select("input[name=wan0_dns]").first().attr("value");
			data.put("wan_dns",attribute_wan_dns);           
			String attribute_wan_gateway = doc.select("input[name=wan0_gateway]").first().attr("value");
			data.put("wan_gateway",attribute_wan_gateway);           
			String attribute_wan_mask = doc.select("input[name=wan0_mask]").first().attr("value");
			if (attribute_wan_mask.equals("")) {
				attribute_wan_mask = "24";
			}
			
			data.put("wan_mask",attribute_wan_mask);           

			return data;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	@SuppressWarnings("unchecked")
	public static HashMap<String, Object> getWANInfoWithTimeout(int timeout) {
		DevTaskTp dtt = new DevTaskTp();
		dtt.execute(new String[]{"getwaninfo"});
		try {
			return (HashMap<String, Object>) dtt.get(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (java.util.concurrent.TimeoutException e) {
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * Submits the connection-rule form with three rules in fixed index order: Ethernet, WISP and
	 * USB. None of them is enabled, only rule 0 is marked as the connection, and Ethernet uses
	 * DHCP. setWAN_SmartPhone sends the same form with rule 2 selected instead. True means the
	 * request did not throw.
	 */
	public static boolean setWAN_DHCP() {
		setStrictMode();
		HttpPost HttpRequest = initRequest();
        List<NameValuePair> params = new ArrayList<NameValuePair>();      
        params.add(new BasicNameValuePair("cnnt_rule", ""));
        params.add(new BasicNameValuePair("submit_button", "cnnt"));
        params.add(new BasicNameValuePair("action", "Apply"));
        params.add(new BasicNameValuePair("type", ""));
        params.add(new BasicNameValuePair("num", ""));
        params.add(new BasicNameValuePair("choose_proto", ""));
        // The count "3" matches the rule groups 0 to 2 that follow.
        params.add(new BasicNameValuePair("cnnt_rule_num", "3"));
		params.add(new BasicNameValuePair("cnnt_rule0_expand", "1"));
		params.add(new BasicNameValuePair("cnnt_rule0_name", "Ethernet"));
		params.add(new BasicNameValuePair("cnnt_rule0_enable", "0"));
		params.add(new BasicNameValuePair("cnnt_rule0_connection", "1"));
		params.add(new BasicNameValuePair("cnnt_rule0_proto", "dhcp"));
		params.add(new BasicNameValuePair("cnnt_rule1_expand", "1"));
		params.add(new BasicNameValuePair("cnnt_rule1_name", "WISP"));
		params.add(new BasicNameValuePair("cnnt_rule1_enable", "0"));
		params.add(new BasicNameValuePair("cnnt_rule1_connection", "0"));
		params.add(new BasicNameValuePair("cnnt_rule1_proto", "wisp"));
		params.add(new BasicNameValuePair("cnnt_rule2_expand", "1"));
		params.add(new BasicNameValuePair("cnnt_rule2_name", "USB"));
		params.add(new BasicNameValuePair("cnnt_rule2_enable", "0"));
		params.add(new BasicNameValuePair("cnnt_rule2_connection", "0"));
		params.add(new BasicNameValuePair("cnnt_rule2_proto", "htc"));

		try {
			HttpRequest.setEntity(new UrlEncodedFormEntity(params,HTTP.UTF_8));
	        HttpResponse HttpResponse = new DefaultHttpClient().execute(HttpRequest);
	        return true;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
        
        return false;
	}
	
	/**
	 * Submits the WAN form for a static address, with MTU 1500 and both UPnP and the VPN client
	 * turned off. The mask may be a prefix length such as "24", which is sent as it is. Any other
	 * text is passed to Utilities.convertNetmaskToCIDR and its result is sent instead.
	 */
	public static boolean setWAN_Static(String IP, String mask, String DefaultGateway, String PrimaryDNS, String SecondaryDNS) {
		setStrictMode();
		HttpPost HttpRequest = initRequest();
        List<NameValuePair> params = new ArrayList<NameValuePair>();      
        params.add(new BasicNameValuePair("wan_rule", ""));
        params.add(new BasicNameValuePair("submit_button", "wan"));
        params.add(new BasicNameValuePair("action", "Apply"));
        params.add(new BasicNameValuePair("type", ""));
        params.add(new BasicNameValuePair("num", ""));
        params.add(new BasicNameValuePair("wan0_enable", "1"));
        params.add(new BasicNameValuePair("wan0_proto", "static"));
        params.add(new BasicNameValuePair("wan0_mtu", "1500"));
        params.add(new BasicNameValuePair("wan0_vpnc_enable", "0"));
		params.add(new BasicNameValuePair("wanupnp_enable", "0"));
		params.add(new BasicNameValuePair("wan0_static_ipaddr", IP));
		
		try {
			// parseInt succeeds only for a plain integer such as "24". Dotted text throws and
			// takes the conversion branch.
			Integer.parseInt(mask);
			params.add(new BasicNameValuePair("wan0_static_mask", mask));
		} catch (Exception e) {
			params.add(new BasicNameValuePair("wan0_static_mask", "" + Utilities.convertNetmaskToCIDR(mask)));
		}
         
		params.add(new BasicNameValuePair("wan0_static_gateway", DefaultGateway));
		params.add(new BasicNameValuePair("wan0_static_dns1", PrimaryDNS));
		params.add(new BasicNameValuePair("wan0_static_dns2", SecondaryDNS));

		try {
			HttpRequest.setEntity(new UrlEncodedFormEntity(params,HTTP.UTF_8));
	        HttpResponse HttpResponse = new DefaultHttpClient().execute(HttpRequest);
	        return true;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
        
        return false;		
	}

	/**
	 * Submits the WAN form for PPPoE with CHAP and demand 0. It sets idle time 300, LCP echo
	 * interval and failure count 20, PPP MTU 1492 and WAN MTU 1500, and adds the given
	 * credentials. True means the request did not throw.
	 */
	public static boolean setWAN_PPPoE(String username, String password) {
		setStrictMode();
		HttpPost HttpRequest = initRequest();
        List<NameValuePair> params = new ArrayList<NameValuePair>();      
        params.add(new BasicNameValuePair("wan_rule", ""));
        params.add(new BasicNameValuePair("submit_button", "wan"));
        params.add(new BasicNameValuePair("action", "Apply"));
        params.add(new BasicNameValuePair("type", ""));
        params.add(new BasicNameValuePair("num", ""));
        params.add(new BasicNameValuePair("wan0_enable", "1"));
        params.add(new BasicNameValuePair("wan0_proto", "pppoe"));
        params.add(new BasicNameValuePair("wan0_ppp_auth", "chap"));
        params.add(new BasicNameValuePair("wan0_ppp_demand", "0"));
		params.add(new BasicNameValuePair("wan0_ppp_idletime", "300"));
		params.add(new BasicNameValuePair("wan0_ppp_lcp_echo_interval", "20"));
		params.add(new BasicNameValuePair("wan0_ppp_lcp_echo_failure", "20"));
		params.add(new BasicNameValuePair("wan0_ppp_mtu", "1492"));
		params.add(new BasicNameValuePair("wan0_mtu", "1500"));
		params.add(new BasicNameValuePair("wan0_vpnc_enable", "0"));
		params.add(new BasicNameValuePair("wanupnp_enable", "0"));
		params.add(new BasicNameValuePair("wan0_ppp_username", username));
		params.add(new BasicNameValuePair("wan0_ppp_passwd", password));
		try {
			HttpRequest.setEntity(new UrlEncodedFormEntity(params,HTTP.UTF_8));
	        HttpResponse HttpResponse = new DefaultHttpClient().execute(HttpRequest);
	        return true;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
        
        return false;	
	}
	
	/**
	 * Like setWAN_DHCP, but marks rule 2 (USB) as the connection, with its protocol chosen by the
	 * flag from two literal values.
	 */
	public static boolean setWAN_SmartPhone(boolean htc) {
		setStrictMode();
		HttpPost HttpRequest = initRequest();
        List<NameValuePair> params = new ArrayList<NameValuePair>();      
        params.add(new BasicNameValuePair("cnnt_rule", ""));
        params.add(new BasicNameValuePair("submit_button", "cnnt"));
        params.add(new BasicNameValuePair("action", "Apply"));
        params.add(new BasicNameValuePair("type", ""));
        params.add(new BasicNameValuePair("num", ""));
        params.add(new BasicNameValuePair("choose_proto", ""));
        params.add(new BasicNameValuePair("cnnt_rule_num", "3"));
		params.add(new BasicNameValuePair("cnnt_rule0_expand", "1"));
		params.add(new BasicNameValuePair("cnnt_rule0_name", "Ethernet"));
		params.add(new BasicNameValuePair("cnnt_rule0_enable", "0"));
		params.add(new BasicNameValuePair("cnnt_rule0_connection", "0"));
		params.add(new BasicNameValuePair("cnnt_rule0_proto", "dhcp"));
		params.add(new BasicNameValuePair("cnnt_rule1_expand", "1"));
		params.add(new BasicNameValuePair("cnnt_rule1_name", "WISP"));
		params.add(new BasicNameValuePair("cnnt_rule1_enable", "0"));
		params.add(new BasicNameValuePair("cnnt_rule1_connection", "0"));
		params.add(new BasicNameValuePair("cnnt_rule1_proto", "wisp"));
		params.add(new BasicNameValuePair("cnnt_rule2_expand", "1"));
		params.add(new BasicNameValuePair("cnnt_rule2_name", "USB"));
		params.add(new BasicNameValuePair("cnnt_rule2_enable", "0"));
		params.add(new BasicNameValuePair("cnnt_rule2_connection", "1"));
		String proto = "iphone";
		if (htc) {
			proto = "htc";
		}
		
		params.add(new BasicNameValuePair("cnnt_rule2_proto", proto));

		try {
			HttpRequest.setEntity(new UrlEncodedFormEntity(params,HTTP.UTF_8));
	        HttpResponse HttpResponse = new DefaultHttpClient().execute(HttpRequest);
	        return true;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
        
        return false;
	}
	
	/**
	 * Submits the WAN form for a mobile-data modem. The APN, PIN and dial string come from the
	 * caller. Brand, model, CHAP authentication, mode, idle and echo settings and both MTUs are
	 * fixed, and UPnP is turned on. True means the request did not throw.
	 */
	public static boolean setWAN_3G(String APN, String PIN, String dialStr) {
		setStrictMode();
		HttpPost HttpRequest = initRequest();
        List<NameValuePair> params = new ArrayList<NameValuePair>();      
        params.add(new BasicNameValuePair("wan_rule", ""));
        params.add(new BasicNameValuePair("submit_button", "wan"));
        params.add(new BasicNameValuePair("action", "Apply"));
        params.add(new BasicNameValuePair("type", ""));
        params.add(new BasicNameValuePair("num", ""));
        params.add(new BasicNameValuePair("wan0_proto", "wwan"));
        params.add(new BasicNameValuePair("wanupnp_enable", "1"));
        params.add(new BasicNameValuePair("wan0_vpnc_enable", "0"));
        params.add(new BasicNameValuePair("wwan0_wwan_brand", "0"));
		params.add(new BasicNameValuePair("wan0_wwan_model", "0"));
		params.add(new BasicNameValuePair("wan0_enable", "1"));
		params.add(new BasicNameValuePair("wan0_wwan_apn_type", "1"));
		params.add(new BasicNameValuePair("wan0_wwan_apn", APN));
		params.add(new BasicNameValuePair("wan0_wwan_pin", PIN));
		params.add(new BasicNameValuePair("wan0_wwan_auth", "chap"));
		params.add(new BasicNameValuePair("wan0_wwan_username", ""));
		params.add(new BasicNameValuePair("wan0_wwan_dialstr", dialStr));
		params.add(new BasicNameValuePair("wan0_wwan_mode", "auto"));
		params.add(new BasicNameValuePair("wan0_wwan_demand", "0"));
		params.add(new BasicNameValuePair("wan0_wwan_idletime", "300"));
		params.add(new BasicNameValuePair("wan0_wwan_lcp_echo_interval", "20"));
		params.add(new BasicNameValuePair("wan0_wwan_lcp_echo_failure", "20"));
		params.add(new BasicNameValuePair("wan0_wwan_mtu", "1492"));
		params.add(new BasicNameValuePair("wan0_wwan_turbolink", "0"));
		params.add(new BasicNameValuePair("wan0_mtu", "1500"));
		params.add(new BasicNameValuePair("wan0_stp", "0"));
		
		try {
			HttpRequest.setEntity(new UrlEncodedFormEntity(params,HTTP.UTF_8));
	        HttpResponse HttpResponse = new DefaultHttpClient().execute(HttpRequest);
	        return true;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
        
        return false;	
	}

	/**
	 * Reads the saved upstream networks from the WAN page, which embeds them as a JSON array
	 * assigned to "SavedWispData". It parses the text from just after "SavedWispData =" (15
	 * characters) up to and including the closing "}]". Each entry with a non-empty BSSID is
	 * stored under that BSSID with its SSID, security mode, Enable and WiFiWan fields. A later
	 * entry with the same BSSID replaces an earlier one. Any failure returns whatever was
	 * collected so far, which may be nothing.
	 */
	public static HashMap<String, HashMap<String, String>> getSavedWisp() {
		setStrictMode();
		HashMap<String, HashMap<String, String>> wispmapdata = new HashMap<String, HashMap<String, String>>();
		String strResponse = "";
		try {
			HttpPost HttpRequest = new HttpPost(WanPath);
			HttpRequest.addHeader("Cookie",  "auth=" + AuthString);
			HttpResponse HttpResponse = new DefaultHttpClient().execute(HttpRequest);
			HttpEntity HttpEntity = HttpResponse.getEntity();
			strResponse = EntityUtils.toString(HttpEntity);
			// indexOf("}];") + 2 ends the substring right after "]", which drops the ';'. The
			// first "}];" in the page is the one used, so the array must come before any other
			// such sequence.
			String SavedWispData = strResponse.substring(strResponse.indexOf("SavedWispData =") + 15, strResponse.indexOf("}];") + 2);
			
			try {  
				JSONArray jsonarray = new JSONArray(SavedWispData);    
				for (int i = 0; i < jsonarray.length(); i++){
					JSONObject jsondata = jsonarray.getJSONObject(i);
        	 
					String wispssid = jsondata.getString("SSID");
	    		    String wispbssid = jsondata.getString("BSSID");
	    		    String wispsecuritymode = jsondata.getString("SecMode");
	    		    String wispenable = jsondata.getString("Enable");
	    		    String wispwifiwan = jsondata.getString("WiFiWan");
	        	
	        	HashMap<String, String> wispdata = new HashMap<String, String>();
	        	if (!wispbssid.equals("")) {
	        		wispdata.put("wisp_ssid", wispssid);
	        		wispdata.put("wisp_bssid", wispbssid);
	        		wispdata.put("wisp_security_mode", wispsecuritymode);
	        		wispdata.put("wisp_enable", wispenable);
	        		wispdata.put("wisp_wifi_wan", wispwifiwan);
	        		wispmapdata.put(wispbssid, wispdata);
	        	}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} 

		return wispmapdata;
	}
	
	/**
	 * Builds a display list of nearby upstream networks from three reads: the configured target
	 * network, the saved networks and a fresh survey. Each survey entry becomes a map of channel,
	 * SSID, BSSID, security, signal, wireless mode, extension channel and a signal icon. Saved
	 * BSSIDs get the saved label. The entry matching the target SSID and BSSID goes first and
	 * takes the live status when the uplink type is wisp. Entries with a blank SSID are dropped.
	 */
	public static ArrayList<HashMap<String, Object>> getAllWISP() {
		setStrictMode();
        ArrayList<HashMap<String, Object>> wisparraylist = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> targetwireless = getTargetWireless();
		String requestssid = targetwireless.get("ssid").toString().trim();
		String requestbssid = targetwireless.get("bssid").toString().trim();
		HashMap<String, HashMap<String, String>> wispmap = getSavedWisp();
		
		try {
			HttpPost HttpRequest =  new HttpPost(SurveyPath);
			HttpRequest.addHeader("Cookie",  "auth=" + AuthString);
			
			List<NameValuePair> params = new ArrayList<NameValuePair>(); 
	        params.add(new BasicNameValuePair("action", "Update"));

			HttpRequest.setEntity(new UrlEncodedFormEntity(params,HTTP.UTF_8));
			HttpResponse HttpResponse = new DefaultHttpClient().execute(HttpRequest);
			HttpEntity HttpEntity = HttpResponse.getEntity();
			String resultSB = EntityUtils.toString(HttpEntity);
			JSONObject jObject;
			try {
				jObject = new JSONObject(resultSB);
				String msg = jObject.get("msg").toString();
				// An empty "msg" returns the empty list without parsing further.
				if (msg.equals("")) {
					return wisparraylist;
				}
				
				// Networks are separated by '|' and their fields by '^', with the channel as the
				// first field.
				String[] partitions = msg.split("\\|");
				for (int i = 0; i < partitions.length; i++) {
					String partition = partitions[i];
					String[] sublist = partition.split("\\^");
					String channel = sublist[0];
       			 	String wispssid = "";
       			 	String bssid = "";
       			 	String securitymode = "";
       			 	String signal = "0";
       			 	String wirelessmode = "";
       			 	String extch = "";
       			 	
       			 	// The SSID may itself contain '^'; join parts until the 17-character BSSID follows
       			 	int k = 1;
       			 	while (k < sublist.length) {
       			 		wispssid += sublist[k] + " ";
       			 		k++;
       			 		if (k < sublist.length && sublist[k].length() == 17) {
       			 			if (k < sublist.length) bssid = sublist[k++];
       			 			if (k < sublist.length) securitymode = sublist[k++];
       			 			if (k < sublist.length) signal = sublist[k++];
       			 			// An empty signal becomes "0", so the Integer.parseInt calls below get
       			 			// a number.
       			 			if (signal.equals("")) signal = "0";
       			 			if (k < sublist.length) wirelessmode = sublist[k++];
       			 			if (sublist.length >=7) extch =  sublist[6];
       			 			break;
       			 		}
       			 	}
       			 	
       			 	HashMap<String, Object> wispmapdata = new HashMap<String, Object>();
       			 	wispmapdata.put("wisp_channel", channel);
       			 	wispmapdata.put("wisp_ssid", wispssid);
           		 	wispmapdata.put("wisp_bssid", bssid);
           		 	wispmapdata.put("wisp_security_mode", securitymode);
           		 	wispmapdata.put("wisp_signal", signal);
           		 	wispmapdata.put("wisp_wireless_mode", wirelessmode);
           		 	wispmapdata.put("wisp_extch", extch);
           		 	
           		 	// Signal buckets: 76–100 gives level1, 51–75 level2 and 26–50 level3. Anything
           		 	// else, including 0 or values above 100, gives level4. For example, 80 gets
           		 	// level1 and 30 gets level3.
           		 	if (Integer.parseInt(signal) >= 76 && Integer.parseInt(signal) <= 100) {
           		 		wispmapdata.put("wisp_img", R.drawable.m_a_internet_connection_wavelevel1);
           		 	} else if (Integer.parseInt(signal) >= 51 && Integer.parseInt(signal) <= 75) {
           		 		wispmapdata.put("wisp_img", R.drawable.m_a_internet_connection_wavelevel2);
           		 	} else if (Integer.parseInt(signal) >= 26 && Integer.parseInt(signal) <= 50) {
           		 		wispmapdata.put("wisp_img", R.drawable.m_a_internet_connection_wavelevel3);
           		 	} else {
           		 		wispmapdata.put("wisp_img", R.drawable.m_a_internet_connection_wavelevel4);
           		 	}
           		 
           		 	// Marks networks present in the saved map. For the target network, the live
           		 	// status below may then replace this label.
           		 	if (wispmap.get(bssid) != null) wispmapdata.put("wisp_status", SettingActivity.activity.getString(R.string.saved));
           		 	
           		 	if (!wispssid.trim().equals("")) {
           		 		if (wispssid.trim().equals(requestssid) && bssid.trim().equals(requestbssid)) {
           		 			// Each matching network triggers another status-page read. Its status
           		 			// replaces the saved label only when the active uplink type is wisp.
           		 			HashMap<String, String> internetconnectiondata = getInternetConnectionInfo();
           		 			if (internetconnectiondata != null && internetconnectiondata.get("type").equalsIgnoreCase("wisp")) {
           		 				wispmapdata.put("wisp_status", internetconnectiondata.get("status"));
           		 			}
           		 			// add(0) keeps the target network at the top. If several survey
           		 			// entries match, the last one processed ends up first.
           		 			wisparraylist.add(0, wispmapdata);
           		 		} else {
           		 			wisparraylist.add(wispmapdata);            		 			
           		 		}
           		 	}
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (ClientProtocolException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		return wisparraylist;
	}

	/**
	 * Returns true only when the status page's "plug_rule" input is "0", the same value
	 * getInternetConnectionInfo treats as still connecting. Any failure or other value gives
	 * false.
	 */
	public static boolean isWISPPasswordValid() {
		setStrictMode();
		String url = DriveWebURL + "/togo_value.asp";		
		try {
			if (Jsoup.connect(url).header("Cookie",  "auth=" + AuthString).timeout(TIMEOUT).get().select("input[name=plug_rule]").first().attr("value").equals("0")) {
				return true;
			}
		} catch (Exception e) {
            return false;
        }
		
		return false;
	}
	
	/**
	 * Saves and applies an upstream network from a map like those getAllWISP builds. The map must
	 * hold non-null "wisp_ssid", "wisp_bssid", "wisp_channel" and "wisp_extch" entries, or
	 * toString throws before any request. key_mgmt is sent as the security mode, and the password
	 * goes to a different key field depending on that mode. Unused key slots carry the no_password
	 * constant. True means the request did not throw.
	 */
	public static boolean setWISPNew(HashMap<String, Object> wisp, String key_mgmt, String password_wisp, String encryption) {
		String wisp_ssid = wisp.get("wisp_ssid").toString().trim();
		String wisp_bssid = wisp.get("wisp_bssid").toString().trim();
		String wisp_channel = wisp.get("wisp_channel").toString().trim();
		String wisp_extch = wisp.get("wisp_extch").toString().trim();
		String key_1 = password_wisp;
		String no_password = "AA==";

		// An empty password is replaced by the no_password constant, so every key field sent holds
		// a non-empty value.
		if (key_1.equals("")) key_1 = no_password;
		String key_2 = no_password;
		String key_3 = no_password;
		String key_4 = no_password;

		String index="1";

		setStrictMode();
		HttpPost HttpRequest = initRequest();
        List<NameValuePair> params = new ArrayList<NameValuePair>();  
        
        params.add(new BasicNameValuePair("access_type", "Apps"));
        params.add(new BasicNameValuePair("action", "Apply"));
        params.add(new BasicNameValuePair("submit_button", "save"));
        params.add(new BasicNameValuePair("wisp_swap_rule", ""));
        params.add(new BasicNameValuePair("wl0_apcli0_ssid", wisp_ssid));
        params.add(new BasicNameValuePair("wl0_apcli0_bssid", wisp_bssid));
        params.add(new BasicNameValuePair("wl0_channel", wisp_channel));
        params.add(new BasicNameValuePair("wl0_extcha", wisp_extch));
        params.add(new BasicNameValuePair("wl0_apcli0_key2", key_2));
        params.add(new BasicNameValuePair("wl0_apcli0_key3", key_3));
        params.add(new BasicNameValuePair("wl0_apcli0_key4", key_4));
        params.add(new BasicNameValuePair("wl0_apcli0_key_index", index));
        params.add(new BasicNameValuePair("wl0_apcli0_secmode", key_mgmt));

        // For "disabled" no password is sent and the cipher is forced to "tkip". For "wep" the
        // password goes in key1 and the cipher is also forced to "tkip". Every other mode puts the
        // password in "wl0_apcli0_key" and sends the encryption argument as given.
        if (key_mgmt.equalsIgnoreCase("disabled")) {
        	params.add(new BasicNameValuePair("wl0_apcli0_key1", no_password));
   		    params.add(new BasicNameValuePair("wl0_apcli0_key", no_password));
        	encryption = "tkip";
        	params.add(new BasicNameValuePair("wl0_apcli0_crypto", encryption));
        } else if (key_mgmt.equalsIgnoreCase("wep")) {
        	 params.add(new BasicNameValuePair("wl0_apcli0_key1", key_1));
    		 params.add(new BasicNameValuePair("wl0_apcli0_key", no_password));
    		 encryption = "tkip";
    		 params.add(new BasicNameValuePair("wl0_apcli0_crypto", encryption));
        } else {
        	params.add(new BasicNameValuePair("wl0_apcli0_key1", no_password));
        	params.add(new BasicNameValuePair("wl0_apcli0_key", key_1));
        	params.add(new BasicNameValuePair("wl0_apcli0_crypto", encryption));
        }

		try {
			HttpRequest.setEntity(new UrlEncodedFormEntity(params,HTTP.UTF_8));
	        HttpResponse HttpResponse = new DefaultHttpClient().execute(HttpRequest);
	        return true;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
        
        return false;	
	}
	
	/**
	 * Asks the device to forget a saved upstream network, identified by SSID and BSSID, through
	 * the apply endpoint with submit_button "forget". Returns true once the request completes
	 * without an exception.
	 */
	public static boolean fogetWISP(String SSID, String BSSID) {
		setStrictMode();
		HttpPost HttpRequest = initRequest();
        List<NameValuePair> params = new ArrayList<NameValuePair>();  
        params.add(new BasicNameValuePair("action", "Apply"));
        params.add(new BasicNameValuePair("submit_button", "forget"));
        params.add(new BasicNameValuePair("wisp_swap_rule", ""));
        params.add(new BasicNameValuePair("wl0_apcli0_ssid", SSID));
		params.add(new BasicNameValuePair("wl0_apcli0_bssid", BSSID));

		try {
			HttpRequest.setEntity(new UrlEncodedFormEntity(params,HTTP.UTF_8));
	        HttpResponse HttpResponse = new DefaultHttpClient().execute(HttpRequest);
	        
	        return true;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
        
        return false;	
	}
	
	/**
	 * Shows a warning dialog with the cannot-communicate message and an OK button that cancels it.
	 * The context must be able to host a dialog, such as an Activity.
	 */
	public static void showWarningConnectTOGOBox(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.warning);
		builder.setMessage(R.string.cannot_communicate);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});               
		
		builder.create();
        builder.show();
	}
	
	/**
	 * Overwrites the shared DriveIP, DriveWebPort and DriveMacAddr, then sends the phone's current
	 * time exactly as setDate(Date) does. The new address and MAC stay in effect for every later
	 * call. setStrictMode runs after the assignments, so the paths and auth cookie are rebuilt for
	 * the new device before the request.
	 */
	public static boolean setDate(String String_Device_IP, String String_Device_Port, String Device_MAC_Address) {
		DriveIP = String_Device_IP;
        DriveWebPort = String_Device_Port;
        DriveMacAddr = Device_MAC_Address;
        
		setStrictMode();
		HttpPost HttpRequest = new HttpPost(DatePath); 	

		HttpRequest.addHeader("Cookie",  "auth=" + AuthString);
		Date dateObj = new Date();
		final String formattedTime = "MMddHHmmyyyy";
		DateFormat formattedDateTime = new SimpleDateFormat(formattedTime, Locale.US);
		final TimeZone calUTCTimeTZ = TimeZone.getTimeZone("UTC+0");
		formattedDateTime.setTimeZone(calUTCTimeTZ);
		final String date = formattedDateTime.format(dateObj);
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();      
		params.add(new BasicNameValuePair("action", "Update"));
		params.add(new BasicNameValuePair("date", date));

		try {
			HttpRequest.setEntity(new UrlEncodedFormEntity(params,HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return false;
		}

		try {
			new DefaultHttpClient().execute(HttpRequest);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}
}
