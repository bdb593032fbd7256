/*
 * Sends POST requests to the NAS CGI endpoint to start, poll and cancel archive compression and
 * extraction. Options arrive as wrapper objects that pair an enum with a display description. The
 * enum's toString gives the value sent to the server, while the wrapper's own toString returns the
 * description. The status and cancel calls identify a task by the pid string the caller passes.
 * Start and status calls return a NasDaemonTaskState parsed from the reply, and cancels return the
 * raw status code. Every method catches all exceptions, logs them and falls back to an unparsed
 * state or FAILURE.
 */
package com.zendavel.qsync.controller;

import com.zendavel.qsync.common.util.HttpRequestHelper;
import com.zendavel.qsync.filestation.HttpRequestConfig;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_EncodeStringHelper;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

import org.json.JSONObject;

public class ZipController {
	/**
	 * Codes the two cancel methods may return: FAILURE for any local failure, otherwise the
	 * server's status integer unchanged, so values outside this list can also come back.
	 */
	public static final int FAILURE = 0;
	public static final int SUCCESS = 1;
	public static final int REQUIRE_PASSWORD = 17;
	public static final int READ_DELETABLE = 46;
	public static final int PERMISSION_DENIED = 4;
	public static final int PROCESSING = 6;

	/**
	 * Pairs an update mode with a label. compress sends getValue().toString(), so the label never
	 * reaches the server.
	 */
	public static class CompressUpdateMode extends EnumContextBase {
		private EnumCompressUpdateMode mEnumValue;

		public CompressUpdateMode(EnumCompressUpdateMode mode, String description) {
			super(description);
			this.mEnumValue = mode;
		}

		public EnumCompressUpdateMode getValue() {
			return mEnumValue;
		}

		public void setValue(EnumCompressUpdateMode mode) {
			mEnumValue = mode;
		}
	}

	/**
	 * Each constant carries the text sent as mode, from 1 for MODE_ADD_OVERWRITE to 4 for
	 * MODE_SYNCHRONIZED; the constructor always replaces the field's initial value.
	 */
	public enum EnumCompressUpdateMode {
		MODE_ADD_OVERWRITE("1"),
		MODE_ADD_UPDATE("2"),
		MODE_UPDATE_EXISTING("3"),
		MODE_SYNCHRONIZED("4");

		private String mData = "1";

		EnumCompressUpdateMode(String data) {
			mData = data;
		}

		@Override
		public String toString() {
			return mData;
		}
	}

	/**
	 * Pairs a compression level with a label; only the enum's text is sent, as level.
	 */
	public static class CompressLevel extends EnumContextBase {
		private EnumCompressLevel mEnumValue;

		public CompressLevel(EnumCompressLevel level, String description) {
			super(description);
			this.mEnumValue = level;
		}

		public EnumCompressLevel getValue() {
			return mEnumValue;
		}

		public void setValue(EnumCompressLevel level) {
			mEnumValue = level;
		}
	}

	/**
	 * Text sent as level. compress falls back to normal, the same text as LEVEL_NORMAL, when no
	 * level is given.
	 */
	public enum EnumCompressLevel {
		LEVEL_NORMAL("normal"),
		LEVEL_LARGE("large"),
		LEVEL_FAST("fast");

		private String mData = "normal";

		EnumCompressLevel(String data) {
			mData = data;
		}

		@Override
		public String toString() {
			return mData;
		}
	}

	/**
	 * Pairs an archive format with a label; only the enum's text is sent, as type.
	 */
	public static class CompressFormat extends EnumContextBase {
		private EnumCompressFormat mEnumValue;

		public CompressFormat(EnumCompressFormat mode, String description) {
			super(description);
			this.mEnumValue = mode;
		}

		public EnumCompressFormat getValue() {
			return mEnumValue;
		}

		public void setValue(EnumCompressFormat mode) {
			mEnumValue = mode;
		}
	}

	/**
	 * Text sent as type. A missing format falls back to zip, matching FORMAT_ZIP.
	 */
	public enum EnumCompressFormat {
		FORMAT_7Z("7z"),
		FORMAT_ZIP("zip");

		private String mData = "zip";

		EnumCompressFormat(String data) {
			mData = data;
		}

		@Override
		public String toString() {
			return mData;
		}
	}

	/**
	 * Pairs an extract mode with a label; extract sends the enum's text as mode.
	 */
	public static class ExtractMode extends EnumContextBase {
		private EnumExtractMode mEnumValue;

		public ExtractMode(EnumExtractMode mode, String description) {
			super(description);
			this.mEnumValue = mode;
		}

		public EnumExtractMode getValue() {
			return mEnumValue;
		}

		public void setValue(EnumExtractMode mode) {
			mEnumValue = mode;
		}
	}

	/**
	 * MODE_PART is the only mode for which extract adds part_file entries.
	 */
	public enum EnumExtractMode {
		MODE_ALL("extract_all"),
		MODE_PART("extract_part");

		private String mData = "extract_all";

		EnumExtractMode(String data) {
			mData = data;
		}

		@Override
		public String toString() {
			return mData;
		}
	}

	/**
	 * Pairs a path mode with a label; extract sends the enum's text as path_mode.
	 */
	public static class ExtractPathMode extends EnumContextBase {
		private EnumExtractPathMode mEnumValue;

		public ExtractPathMode(EnumExtractPathMode mode, String description) {
			super(description);
			this.mEnumValue = mode;
		}

		public EnumExtractPathMode getValue() {
			return mEnumValue;
		}

		public void setValue(EnumExtractPathMode mode) {
			mEnumValue = mode;
		}
	}

	/**
	 * Text sent as path_mode; extract uses full when no wrapper is given.
	 */
	public static enum EnumExtractPathMode {
		PATHMODE_FULL("full"),
		PATHMODE_NONE("none");

		private String mData = "full";

		EnumExtractPathMode(String data) {
			mData = data;
		}

		@Override
		public String toString() {
			return mData;
		}
	}

	/**
	 * Shared base holding the description. Its toString returns that description, so a wrapper
	 * prints as its label rather than as its wire value.
	 */
	private static class EnumContextBase {
		protected String mDescription = "";

		public EnumContextBase(String description) {
			mDescription = description;
		}

		public String getDescription() {
			return mDescription;
		}

		public void setDescription(String description) {
			mDescription = description;
		}

		@Override
		public String toString() {
			return mDescription;
		}
	}

	// 壓縮相關api
	static public NasDaemonTaskState compress(QCL_Session session, String srcPath, ArrayList<String> srcFiles, String destFilePath, String password, CompressLevel level, CompressFormat type, CompressUpdateMode mode) {
		// Builds a form body in which path is the source folder after getAvailableFolderPath and
		// compress_name is the archive target. A null reply leaves the returned state unparsed.
		NasDaemonTaskState result = new NasDaemonTaskState();
		try {
			String cgiFile = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
			String entityPath = QCL_EncodeStringHelper.urlEncode(ListController.getAvailableFolderPath(srcPath));
			String entityDestFile = QCL_EncodeStringHelper.urlEncode(destFilePath);
			String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + cgiFile;
			String postData = "func=compress&" +
				"sid=" + session.getSid() + "&" +
				"path=" + entityPath + "&" +
				"compress_name=" + entityDestFile;

			// The password is sent only when non-empty, URL-encoded like every other value.
			if (password != null && password.length() > 0) {
				postData += "&pwd=" + QCL_EncodeStringHelper.urlEncode(password);
			}
			// level, type and mode are always present; a null wrapper or a null value inside it
			// falls back to normal, zip and 1.
			if (level != null && level.getValue() != null) {
				postData += "&level=" + level.getValue().toString();
			} else {
				postData += "&level=normal";
			}
			if (type != null && type.getValue() != null) {
				postData += "&type=" + type.getValue().toString();
			} else {
				postData += "&type=zip";
			}
			if (mode != null && mode.getValue() != null) {
				postData += "&mode=" + mode.getValue().toString();
			} else {
				postData += "&mode=1";
			}
			// With null srcFiles neither compress_file nor total is sent. Otherwise each name
			// becomes its own compress_file, and two files give total=2.
			if (srcFiles != null) {
				for (String file : srcFiles) {
					String entityFile = QCL_EncodeStringHelper.urlEncode(file);
					postData += "&compress_file=" + entityFile;
				}
				postData += "&total=" + srcFiles.size();
			}

			DebugLog.log("destUrl: " + destUrl);
			// the archive password is masked in the log
			DebugLog.log("postData: " + ((password != null && password.length() > 0) ? postData.replace("&pwd=" + QCL_EncodeStringHelper.urlEncode(password), "&pwd=***") : postData));
			String responseString = HttpRequestHelper.post(destUrl, session, postData);
			if (responseString != null) {
				DebugLog.log("response: " + responseString);
				result.parse(responseString);
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}
		return result;
	}

	/**
	 * Polls a compression task; pid goes into the body as given, and a null reply leaves the state
	 * unparsed.
	 */
	static public NasDaemonTaskState getCompressStatus(QCL_Session session, String pid) {
		NasDaemonTaskState result = new NasDaemonTaskState();
		try {
			String cgiFile = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
			String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + cgiFile;
			String postData = "func=get_compress_status&" +
				"sid=" + session.getSid() + "&" +
				"pid=" + pid;

			DebugLog.log("destUrl: " + destUrl);
			DebugLog.log("postData: " + postData);
			String responseString = HttpRequestHelper.post(destUrl, session, postData);
			if (responseString != null) {
				DebugLog.log("response: " + responseString);
				result.parse(responseString);
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}
		return result;
	}

	/**
	 * Returns the server's status integer, or FAILURE (0) for a null or empty reply, a reply
	 * without status, or any exception.
	 */
	static public int cancelCompressTask(QCL_Session session, String pid) {
		try {
			String cgiFile = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
			String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + cgiFile;
			String postData = "func=cancel_compress&pid=" + pid + "&sid=" + session.getSid();

			DebugLog.log("destUrl: " + destUrl);
			DebugLog.log("postData: " + postData);
			String responseString = HttpRequestHelper.post(destUrl, session, postData);
			if (responseString != null) {
				DebugLog.log("response: " + responseString);
				if (responseString.length() > 0) {
					JSONObject jsonObj = new JSONObject(responseString);
					// A substring test on the raw reply, not a key lookup. If status appears only
					// inside another value, getInt throws and the catch still ends in FAILURE.
					if (responseString.contains("status")) {
						return jsonObj.getInt("status");
					}
				}
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}
		DebugLog.log("failed! shit!");
		return FAILURE;
	}

	// 解壓縮相關api
	static public NasDaemonTaskState extract(QCL_Session session, String srcCompressFile, String extractPath, String password, boolean overwrite, ExtractMode mode, ExtractPathMode pathMode, ArrayList<String> filePaths) {
		// The body always carries the archive, the destination folder after
		// getAvailableFolderPath, code_page=UTF-8 and overwrite as 1 or 0. mode and path_mode
		// follow, with extract_all and full as defaults for a null wrapper.
		NasDaemonTaskState result = new NasDaemonTaskState();
		try {
			String cgiFile = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
			String entitySrcFile = QCL_EncodeStringHelper.urlEncode(srcCompressFile);
			String entityExtractPath = QCL_EncodeStringHelper.urlEncode(ListController.getAvailableFolderPath(extractPath));

			String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + cgiFile;
			String postData = "func=extract&" +
				"sid=" + session.getSid() + "&" +
				"extract_file=" + entitySrcFile + "&" +
				"dest_path=" + entityExtractPath + "&" +
				"code_page=UTF-8" + "&" +
				"overwrite=" + ((overwrite) ? "1" : "0");
			if (password != null && password.length() > 0) {
				postData += "&pwd=" + QCL_EncodeStringHelper.urlEncode(password);
			}
			// A non-null wrapper must hold a non-null value, because getValue().toString() is
			// called without a check. A throw here skips the request and returns the unparsed
			// state.
			if (mode != null) {
				postData += "&mode=" + mode.getValue().toString();
				// Each entry is sent as its own part_file with part_total as the count; two paths
				// give part_total=2. With MODE_PART and a null list, only mode=extract_part is
				// sent.
				if (mode.getValue() == EnumExtractMode.MODE_PART && filePaths != null) {
					for (String file : filePaths) {
						postData += "&part_file=" + QCL_EncodeStringHelper.urlEncode(file);
					}
					postData += "&part_total=" + filePaths.size();
				}
			} else {
				postData += "&mode=extract_all";
			}
			if (pathMode != null) {
				postData += "&path_mode=" + pathMode.getValue().toString();
			} else {
				postData += "&path_mode=full";
			}

			DebugLog.log("destUrl: " + destUrl);
			// the archive password is masked in the log
			DebugLog.log("postData: " + ((password != null && password.length() > 0) ? postData.replace("&pwd=" + QCL_EncodeStringHelper.urlEncode(password), "&pwd=***") : postData));
			String responseString = HttpRequestHelper.post(destUrl, session, postData);
			if (responseString != null) {
				DebugLog.log("response: " + responseString);
				result.parse(responseString);
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}
		return result;
	}

	/**
	 * Polls an extraction task by pid, the same way getCompressStatus does for compression.
	 */
	static public NasDaemonTaskState getExtractStatus(QCL_Session session, String pid) {
		NasDaemonTaskState result = new NasDaemonTaskState();
		try {
			String cgiFile = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
			String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + cgiFile;
			String postData = "func=get_extract_status&" +
				"sid=" + session.getSid() + "&" +
				"pid=" + pid;

			DebugLog.log("destUrl: " + destUrl);
			DebugLog.log("postData: " + postData);
			String responseString = HttpRequestHelper.post(destUrl, session, postData);
			if (responseString != null) {
				DebugLog.log("response: " + responseString);
				result.parse(responseString);
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}
		return result;
	}

	/**
	 * Same reply handling as cancelCompressTask but with cancel_extract: the status integer when
	 * found, otherwise FAILURE.
	 */
	static public int cancelExtractTask(QCL_Session session, String pid) {
		try {
			String cgiFile = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
			String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + cgiFile;
			String postData = "func=cancel_extract&pid=" + pid + "&sid=" + session.getSid();

			DebugLog.log("destUrl: " + destUrl);
			DebugLog.log("postData: " + postData);
			String responseString = HttpRequestHelper.post(destUrl, session, postData);
			if (responseString != null) {
				DebugLog.log("response: " + responseString);
				if (responseString.length() > 0) {
					JSONObject jsonObj = new JSONObject(responseString);
					if (responseString.contains("status")) {
						return jsonObj.getInt("status");
					}
				}
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}
		DebugLog.log("failed! shit!");
		return FAILURE;
	}
}
