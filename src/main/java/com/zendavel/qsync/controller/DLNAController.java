/*
 * Controls DLNA renderers through the Qsync CGI file that HttpRequestConfig picks for the server's
 * Qsync version, sending func=qdmc with a different op value for listing, playing, stopping and
 * setting the transport URL. Every URL uses plain http, adds the session sid, and its XML reply is
 * checked by substring before CommonFunctions reads tags. play, stop and setTransportURL share one
 * success rule: the reply must contain root, and its Status, if present, must not equal Fail in
 * any letter case. Errors are logged and turned into false or an empty device list.
 */
package com.zendavel.qsync.controller;

import com.zendavel.qsync.common.CommonFunctions;
import com.zendavel.qsync.common.util.HttpRequestHelper;
import com.zendavel.qsync.controller.common.DeviceContext;
import com.zendavel.qsync.filestation.HttpRequestConfig;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_EncodeStringHelper;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

public class DLNAController {
	public final static String DEVICE_TYPE_DLNA = "DLNA";
	private final static String STATUS_SUCCESS = "Success";
	private final static String STATUS_FAIL = "Fail";
	private final static int RETURN_SUCCESS = 1;
	private final static int RETURN_FALSE =  0;

	/**
	 * Builds devices from a reply containing root, one per device node, with empty MAC, protocol
	 * and model fields. A reply carrying only Status is logged and yields no devices. The list is
	 * never null; it is empty on failure and holds the devices added so far if parsing throws
	 * midway.
	 */
	public static ArrayList<DeviceContext> getDeviceList(QCL_Session session) {
		ArrayList<DeviceContext> devList = new ArrayList<DeviceContext>();
		try {
			String cgiPath = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
			// No ':' or '?' is added here, so the URL is well formed only if getPort and cgiPath
			// supply those separators.
			String destUrl = "http://" + session.getServerHost() + session.getPort() + cgiPath;

			destUrl += "sid=" + session.getSid() + "&func=qdmc&op=1";

			DebugLog.log("destUrl: " + destUrl);
			String res = HttpRequestHelper.get(destUrl, session, false);
			DebugLog.log("response: " + res);
			if (res != null && res.length() > 0) {
				CommonFunctions xmlParser = new CommonFunctions(res.toString());
				if(res.contains("root")) {
					// Devices are counted by device nodes, and deviceId and deviceName are read by
					// the same index.
					int num = xmlParser.getXMLNodeCount("device");
					for(int i = 0; i < num; i++){
						String deviceId = xmlParser.getTagValueByIndex("deviceId", i);
						String deviceName =  xmlParser.getTagValueByIndex("deviceName", i);
						devList.add(new DeviceContext(deviceId, deviceName, "", "", "", DEVICE_TYPE_DLNA));
					}
				} else if(res.contains("Status")) {
					String status = xmlParser.getTagValue("Status");
					DebugLog.log("status: " + status);
				}
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}
		return devList;
	}

	public static boolean play(QCL_Session session,  String deviceId, QCL_FileItem context) {
		int res = RETURN_SUCCESS;
		if(context != null) {
			try {
				String cgiPath = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
				// The folder path is passed exactly as extracted from the item's path, while the
				// file name is URL-encoded here.
				String filePath = getFilePath(context);
				String fileName = QCL_EncodeStringHelper.urlEncode(context.getName());

				String destUrl = "http://" + session.getServerHost() + session.getPort() + cgiPath;
				destUrl += "sid=" + session.getSid() + "&func=qdmc&op=20" + "&uuid=" + deviceId +
				"&path=" + filePath + "&filename=" + fileName;

				DebugLog.log("destUrl: " + destUrl);
				String response = HttpRequestHelper.get(destUrl, session, false);
				DebugLog.log("response: " + response);
				// No reply, an empty one or one without root confirms nothing
				res = RETURN_FALSE;
				if(response != null && response.length() > 0) {
					if(response.contains("root")) {
						res = RETURN_SUCCESS;
						CommonFunctions xmlParser = new CommonFunctions(response.toString());
						if(response.contains("Status")) {
							String status = xmlParser.getTagValue("Status");
							DebugLog.log("status: " + status);
							// Status is compared with Fail ignoring case. Any other value, or a
							// root reply without Status, counts as success.
							if(status.compareToIgnoreCase(STATUS_FAIL) == 0) {
								res = RETURN_FALSE;
							} else {
								res = RETURN_SUCCESS;
							}
						}
					}
				}
			} catch (Exception e) {
				DebugLog.log(e);
				res = RETURN_FALSE;
			}
		}
		return (res == RETURN_SUCCESS);
	}

	/**
	 * Sends op=22 for the device and applies the same success rule as play.
	 */
	public static boolean stop(QCL_Session session, String deviceId) {
		int res = RETURN_SUCCESS;
		try {
			String cgiPath = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
			String destUrl = "http://" + session.getServerHost() + session.getPort() + cgiPath;

			destUrl += "sid=" + session.getSid() + "&func=qdmc&op=22" + "&uuid=" + deviceId;

			DebugLog.log("destUrl: " + destUrl);
			String response = HttpRequestHelper.get(destUrl, session, false);
			DebugLog.log("response: " + response);
			res = RETURN_FALSE;
			if(response != null && response.length() > 0) {
				if(response.contains("root")) {
					res = RETURN_SUCCESS;
					CommonFunctions xmlParser = new CommonFunctions(response.toString());
					if(response.contains("Status")) {
						String status = xmlParser.getTagValue("Status");
						DebugLog.log("status: " + status);
						// Same rule as play: a Fail status, in any case, no root reply or an
						// exception returns false.
						if(status.compareToIgnoreCase(STATUS_FAIL) == 0) {
							res = RETURN_FALSE;
						} else {
							res = RETURN_SUCCESS;
						}
					}
				}
			}
		} catch (Exception e) {
			DebugLog.log(e);
			res = RETURN_FALSE;
		}
		return (res == RETURN_SUCCESS);
	}

	// Extracts the value of the source_path parameter from the item's path
	private static String getFilePath(QCL_FileItem context) {
		String filePath = "";
		if(context != null) {
			String path = context.getPath();
			String furl[] = path.split("&");
			for(int i = 0; i < furl.length; i++) {
				if(furl[i].contains("source_path=")) {
					int start = furl[i].indexOf("=") + 1;
					filePath = furl[i].substring(start);
					break;
				}
			}
		}
		return filePath;
	}

	/**
	 * Same path and file name handling, request and success rule as play, but with op=24.
	 */
	public static boolean setTransportURL(QCL_Session session, String deviceId, QCL_FileItem context) {
		int res = RETURN_SUCCESS;
		if(context != null) {
			try {
				String cgiPath = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
				String filePath = getFilePath(context);
				String fileName = QCL_EncodeStringHelper.urlEncode(context.getName());

				String destUrl = "http://" + session.getServerHost() + session.getPort() + cgiPath;
				destUrl += "sid=" + session.getSid() + "&func=qdmc&op=24" + "&uuid=" + deviceId +
						"&path=" + filePath + "&filename=" + fileName;

				DebugLog.log("destUrl: " + destUrl);
				String response = HttpRequestHelper.get(destUrl, session, false);
				DebugLog.log("response: " + response);
				res = RETURN_FALSE;
				if(response != null && response.length() > 0) {
					if(response.contains("root")) {
						res = RETURN_SUCCESS;
						CommonFunctions xmlParser = new CommonFunctions(response.toString());
						if(response.contains("Status")) {
							String status = xmlParser.getTagValue("Status");
							DebugLog.log("status: " + status);
							if(status.compareToIgnoreCase(STATUS_FAIL) == 0) {
								res = RETURN_FALSE;
							} else {
								res = RETURN_SUCCESS;
							}
						}
					}
				}
			} catch (Exception e) {
				DebugLog.log(e);
				res = RETURN_FALSE;
			}
		}
		return (res == RETURN_SUCCESS);
	}
}
