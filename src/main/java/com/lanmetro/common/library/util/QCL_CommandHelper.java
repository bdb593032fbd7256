/*
 * Helpers for HTTP work: a user-agent string built from the running package, and reading response
 * headers off an HttpURLConnection. getAPPUserAgentName maps a package name to a service label,
 * getHeaders collects every value of one header by walking header indexes, and showHeaderFields
 * writes each header to the debug log. The constants give loopback default URLs, 30-second
 * timeouts and method names.
 */
package com.lanmetro.common.library.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lanmetro.debugtools.DebugLog;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QCL_CommandHelper {

	public static final String DEFAULT_COMMAND = "http://127.0.0.1/";
    public static final String DEFAULT_COMMANDSSL = "https://127.0.0.1/";

	public static final int DEFAULT_TIMEOUT = 30000;
    public static final int DEFAULT_SSL_TIMEOUT = 30000;

    public static final String REQUEST_METHOD_GET = "GET";
    public static final String REQUEST_METHOD_POST = "POST";

	public static String getAPPUserAgentName(Context context) {
		if(context == null)	return "";
		String baseName = "";	//include version name
		String service = "";
		try{
			// The version name comes from this package's PackageInfo, but the label is chosen from
			// the name returned by QCL_HelperUtil.getVlinkAppPackageName, matched without regard
			// to case.
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	        baseName = pInfo.versionName;
	        String appName = QCL_HelperUtil.getVlinkAppPackageName(context);
	        if (appName.equalsIgnoreCase("com.zendavel.qfile")) {	service = "Qfile";						} 
	        else if (appName.equalsIgnoreCase("com.zendavel.qmusic"))		service = "Qmusic";
	        else if (appName.equalsIgnoreCase("com.zendavel.qphoto"))		service = "Qphoto";
	        else if (appName.equalsIgnoreCase("com.zendavel.qmanager"))		service = "Qmanager";
	        else if (appName.equalsIgnoreCase("com.zendavel.qvideo"))		service = "Qvideo";
	        else if (appName.equalsIgnoreCase("com.zendavel.qphotohd"))		service = "QphotoHD";
	        else if (appName.equalsIgnoreCase("com.fujitsu.nasexplorer"))		service = "FujitsuNasExplorer";
	        else if (appName.equalsIgnoreCase("com.mynasapp.genericqfile"))	service = "NASFileExplorer";
	        else if (appName.equalsIgnoreCase("com.fujitsu.fujitsumanager"))	service = "FujitsuNASManager";
	        else if (appName.equalsIgnoreCase("com.mynasapp.genericqmanager"))	service = "NASSystemManager";
	        else if (appName.equalsIgnoreCase("com.zendavel.qmedia"))	    service = "QmediaTV";
			else if (appName.equalsIgnoreCase("com.zendavel.qulala"))	    service = "Qulala";
	        
	        // An unmatched package gives an empty string rather than a partial agent, and so do a
	        // null context and NameNotFoundException.
	        if (service.length() > 0) {
	        	return "QNAP " + service + " for Android " + baseName;
	        } else {
	        	return "";
	        }
		}catch(PackageManager.NameNotFoundException e){
            DebugLog.log(e);
        }
		return "";
	}

	public static String[] getHeaders(HttpURLConnection HTTPconnect,
			String headerName) {
		List<String> result = new ArrayList<>();
		int headerIndex;
		// Index 0 of an HttpURLConnection usually holds the status line, whose key is null;
		// starting at 1 skips it, and the loop ends at the first null key after that.
		if (HTTPconnect.getHeaderFieldKey(0) == null)
			headerIndex = 1;
		else
			headerIndex = 0;
		String key;
		while ((key = HTTPconnect.getHeaderFieldKey(headerIndex)) != null) {
			// Matching ignores case, so every repeat of a header, such as several Set-Cookie
			// lines, is returned in order; no match yields an empty array.
			if (headerName.equalsIgnoreCase(key))
				result.add(HTTPconnect.getHeaderField(headerIndex));
			headerIndex++;
		}
		return result.toArray(new String[result.size()]);
	}

	public static void showHeaderFields(HttpURLConnection HTTPconnect) {
		Map<String, List<String>> map = HTTPconnect.getHeaderFields();
		for (String key : map.keySet()) {
			List<String> values = map.get(key);
			StringBuilder sb = new StringBuilder();
			for (String value : values) {
				// Several values for one key are joined with nothing between them.
				sb.append(value).append("");
			}
			DebugLog.log("[HeaderFields] "+key + "="+ sb.toString());
		}
	}
}
