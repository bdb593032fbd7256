/*
 * Builds GET requests to the NAS CGI endpoint for video transcoding and turns the JSON replies
 * into small result objects. Each request takes the CGI file name from the server's Qsync version
 * and the scheme, host, port and session id from the QCL_Session, then logs the reply and parses
 * it. No state is shared between calls. Each method creates its own result, catches every
 * exception, logs it and returns whatever the result held at that point. The queue and delete
 * calls prefer the Qsync session id when it is non-empty, while the capability, status and cancel
 * calls send the plain session id.
 */
package com.zendavel.qsync.controller;

import com.zendavel.qsync.common.util.HttpRequestHelper;
import com.zendavel.qsync.filestation.HttpRequestConfig;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoTranscodeController {
	/**
	 * Single-bit values, so they can be combined with OR into a mask such as the resolutionFilter
	 * of addToQueue; RESOLUTION_240 | RESOLUTION_720 is 0x1 | 0x4 = 5. The bits do not follow
	 * resolution order: 720 takes bit 2 and 480 takes bit 3.
	 */
	public static final int RESOLUTION_240 = 0x1;
	public static final int RESOLUTION_360 = 0x1 << 1;
	public static final int RESOLUTION_720 = 0x1 << 2;
	public static final int RESOLUTION_480 = 0x1 << 3;
	public static final int RESOLUTION_1080 = 0x1 << 4;
	
	public static final int ON_THE_FLY_OKAY = 0;
	public static final int ON_THE_FLY_ERROR_UNKNOWN = 1;
	public static final int ON_THE_FLY_ERROR_RESOURCE_FULL = 2;
	
	/**
	 * Each of the three flags becomes true only when the reply has the matching key with the
	 * integer 1. Any other value, a missing key, a failed request or unparsable JSON leaves that
	 * flag false, and flags set before a failure keep their value.
	 */
	static public VideoTranscodeCapability fetchCapability(QCL_Session session) {
		final VideoTranscodeCapability capability = new VideoTranscodeCapability();
		try {
			// The query is appended directly after the value from getCgiFile, and no separator is
			// added here.
			final String cgiFile = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
			final String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + cgiFile +
				"func=hwts&" +
				"sid=" + session.getSid();
			DebugLog.log("destUrl: " + destUrl);
			final String responseString = HttpRequestHelper.get(destUrl, session);
			DebugLog.log("response: " + responseString);
			
			JSONObject jsonObj = new JSONObject(responseString);
			if (jsonObj.has("medialibHWTS") && jsonObj.getInt("medialibHWTS") == 1) {
				capability.setHasHardwareTranscodeSupport(true);
			}
			if (jsonObj.has("QTranscode") && jsonObj.getInt("QTranscode") == 1) {
				capability.setQtranscodeInstalled(true);
			}
			if (jsonObj.has("mmCodex") && jsonObj.getInt("mmCodex") == 1) {
				capability.setMmCodexInstalled(true);
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}
		return capability;
	}
	
	/**
	 * Returns the integer under est, or -1 when the key is missing or the request or parsing
	 * fails. The details list is cleared and refilled only when it is non-null and the reply has
	 * datas; otherwise the caller's list is left untouched. If an element lacks one of the five
	 * keys, the org.json getter throws, so the list keeps only the entries read before that
	 * element.
	 */
	static public int fetchOnTheFlyTranscodeStatus(QCL_Session session, String path, String filename, ArrayList<OnTheFlyTranscodeTaskData> details) {
		int result = -1;
		try {
			final String cgiFile = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
			// Path and name are URL-encoded as UTF-8 and then passed through replaceBlank before
			// they go into the query.
			final String entityPath = HttpRequestHelper.replaceBlank(java.net.URLEncoder.encode(path, "UTF-8"));
			final String entityFilename = HttpRequestHelper.replaceBlank(java.net.URLEncoder.encode(filename, "UTF-8"));
			final String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + cgiFile +
				"func=est_transcode&" +
				"sid=" + session.getSid() + "&" +
				"mask=2&" +
				"path=" + entityPath + "&" +
				"filename=" + entityFilename;
			DebugLog.log("destUrl: " + destUrl);
			final String responseString = HttpRequestHelper.get(destUrl, session);
			DebugLog.log("response: " + responseString);
			final JSONObject jsonObj = new JSONObject(responseString);
			if (jsonObj.has("est")) {
				result = jsonObj.getInt("est");
				if (details != null) {
					if (jsonObj.has("datas")) {
						details.clear();
						JSONArray array = jsonObj.getJSONArray("datas");
						for (int i = 0; i < array.length(); i++) {
							final JSONObject item = array.getJSONObject(i);
							
							final OnTheFlyTranscodeTaskData data = new OnTheFlyTranscodeTaskData();
							data.setPid(item.getInt("pid"));
							data.setIp(item.getString("ip"));
							data.setUsername(item.getString("username"));
							data.setTag(item.getString("tag"));
							data.setResolution(item.getString("resolution"));
							details.add(data);
						}
					}
				}
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}
		return result;
	}
	
	/**
	 * One entry of the datas array from est_transcode. The pid stays -1 and the strings stay empty
	 * until fetchOnTheFlyTranscodeStatus sets them.
	 */
	public static class OnTheFlyTranscodeTaskData {
		private int pid = -1;
		private String ip = "";
		private String username = "";
		private String tag = "";
		private String resolution = "";

		public int getPid() {
			return pid;
		}

		public void setPid(int pid) {
			this.pid = pid;
		}

		public String getIp() {
			return ip;
		}

		public void setIp(String ip) {
			this.ip = ip;
		}

		public String getUsername() {
			return username;
		}

		public void setUsername(String username) {
			this.username = username;
		}

		public String getTag() {
			return tag;
		}

		public void setTag(String tag) {
			this.tag = tag;
		}

		public String getResolution() {
			return resolution;
		}

		public void setResolution(String resolution) {
			this.resolution = resolution;
		}
	}

	/**
	 * Result of fetchCapability; each flag starts false, and that method only ever sets flags to
	 * true.
	 */
	static public class VideoTranscodeCapability {
		private boolean hasHardwareTranscodeSupport = false;
		private boolean isQtranscodeInstalled = false;
		private boolean isMmCodexInstalled = false;

		public boolean hasHardwareTranscodeSupport() {
			return hasHardwareTranscodeSupport;
		}

		public void setHasHardwareTranscodeSupport(boolean hasHardwareTranscodeSupport) {
			this.hasHardwareTranscodeSupport = hasHardwareTranscodeSupport;
		}

		public boolean isQtranscodeInstalled() {
			return isQtranscodeInstalled;
		}

		public void setQtranscodeInstalled(boolean isQtranscodeInstalled) {
			this.isQtranscodeInstalled = isQtranscodeInstalled;
		}

		public boolean isMmCodexInstalled() {
			return isMmCodexInstalled;
		}

		public void setMmCodexInstalled(boolean isMmCodexInstalled) {
			this.isMmCodexInstalled = isMmCodexInstalled;
		}
	}
	
	/**
	 * Each filename becomes its own filename parameter and total carries the count, so [a.mp4,
	 * b.mp4] ends the query with total=2&filename=a.mp4&filename=b.mp4. The reply goes to
	 * NasDaemonTaskState.parse; on an exception the fresh state is returned without parsing.
	 */
	static public NasDaemonTaskState addToQueue(QCL_Session session, String path, ArrayList<String> filenames, int resolutionFilter) {
		final NasDaemonTaskState result = new NasDaemonTaskState();
		try {
			final String cgiFile = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
			final String entityPath = HttpRequestHelper.replaceBlank(java.net.URLEncoder.encode(path, "UTF-8"));
			String filenameParameters = "";
			for (String filename : filenames) {
				filenameParameters += "&filename=" + HttpRequestHelper.replaceBlank(java.net.URLEncoder.encode(filename, "UTF-8"));
			}
			// The Qsync session id is sent when non-empty, otherwise the general session id.
			String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + cgiFile +
				"func=video_ml_queue&" +
				"sid=" + ((session.getQsyncSid().isEmpty()) ? session.getSid() : session.getQsyncSid()) + "&" +
				"op=3&" +
				"subop=0&" +
				"path=" + entityPath + "&" +
				"total=" + filenames.size() +
				filenameParameters;
			// mask is added only for a positive filter, so 0 sends no mask, while 5 adds &mask=5.
			if (resolutionFilter > 0) {
				destUrl += "&mask=" + resolutionFilter;
			}
			DebugLog.log("destUrl: " + destUrl);
			final String responseString = HttpRequestHelper.get(destUrl, session);
			DebugLog.log("response: " + responseString);
			result.parse(responseString);
		} catch (Exception e) {
			DebugLog.log(e);
		}
		return result;
	}
	
	/**
	 * Same request as addToQueue with op=5 and no subop or mask; filenames must be non-null, or
	 * iterating it throws and the state comes back unparsed.
	 */
	static public NasDaemonTaskState deleteFromQueue(QCL_Session session, String path, ArrayList<String> filenames) {
		final NasDaemonTaskState result = new NasDaemonTaskState();
		try {
			final String cgiFile = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
			final String entityPath = HttpRequestHelper.replaceBlank(java.net.URLEncoder.encode(path, "UTF-8"));
			String filenameParameters = "";
			for (String filename : filenames) {
				filenameParameters += "&filename=" + HttpRequestHelper.replaceBlank(java.net.URLEncoder.encode(filename, "UTF-8"));
			}
			String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + cgiFile +
				"func=video_ml_queue&" +
				"sid=" + ((session.getQsyncSid().isEmpty()) ? session.getSid() : session.getQsyncSid()) + "&" +
				"op=5&" +
				"path=" + entityPath + "&" +
				"total=" + filenames.size() +
				filenameParameters;
			DebugLog.log("destUrl: " + destUrl);
			final String responseString = HttpRequestHelper.get(destUrl, session);
			DebugLog.log("response: " + responseString);
			result.parse(responseString);
		} catch (Exception e) {
			DebugLog.log(e);
		}
		return result;
	}
	
	/**
	 * Uses file_name and file_total instead of filename and total, plus a fixed mode=2; each
	 * filename parameter brings its own leading &, so one file x gives
	 * file_total=1&mode=2&file_name=x.
	 */
	static public NasDaemonTaskState deleteTranscode(QCL_Session session, String path, ArrayList<String> filenames) {
		final NasDaemonTaskState result = new NasDaemonTaskState();
		try {
			final String cgiFile = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
			final String entityPath = HttpRequestHelper.replaceBlank(java.net.URLEncoder.encode(path, "UTF-8"));
			String filenameParameters = "";
			for (String filename : filenames) {
				filenameParameters += "&file_name=" + HttpRequestHelper.replaceBlank(java.net.URLEncoder.encode(filename, "UTF-8"));
			}
			String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + cgiFile +
				"func=delete_transcode&" +
				"sid=" + ((session.getQsyncSid().isEmpty()) ? session.getSid() : session.getQsyncSid()) + "&" +
				"path=" + entityPath + "&" +
				"file_total=" + filenames.size() + "&" +
				"mode=2" +
				filenameParameters;
			DebugLog.log("destUrl: " + destUrl);
			final String responseString = HttpRequestHelper.get(destUrl, session);
			DebugLog.log("response: " + responseString);
			result.parse(responseString);
		} catch (Exception e) {
			DebugLog.log(e);
		}
		return result;
	}
	
	/**
	 * pid is inserted into the query without URL encoding; an int from
	 * OnTheFlyTranscodeTaskData.getPid has to be turned into text first.
	 */
	static public NasDaemonTaskState cancelOnTheFlyTranscode(QCL_Session session, String pid) {
		final NasDaemonTaskState result = new NasDaemonTaskState();
		try {
			final String cgiFile = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
			String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + cgiFile +
				"func=kill_transcode&" +
				"sid=" + session.getSid() + "&" +
				"pid=" + pid;
			DebugLog.log("destUrl: " + destUrl);
			final String responseString = HttpRequestHelper.get(destUrl, session);
			DebugLog.log("response: " + responseString);
			result.parse(responseString);
		} catch (Exception e) {
			DebugLog.log(e);
		}
		return result;
	}
}
