/*
 * Drives Airplay playback through the NAS's HTTP endpoints: signin.php trades credentials for a
 * session id, and api.php lists devices, posts a JSON playlist and sends pause, stop and
 * playlist_goto commands for a device id. Each request builds its base URL from the session and
 * picks the SSL port when the scheme is https. Replies are JSON and are checked by substring
 * before parsing; sign-in and sign-out count status 1 as success, api.php calls count 0. previous
 * and next first rebuild the static playlist and its id-to-position map from playlist_status, then
 * read the current item from status. Failures are logged and returned as empty strings, false or
 * null rather than thrown.
 */
package com.zendavel.qsync.controller;

import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.common.util.HttpRequestHelper;
import com.zendavel.qsync.controller.common.DeviceContext;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.parser.QCL_JsonParser;
import com.lanmetro.common.library.util.QCL_PasswordEncode;
import com.lanmetro.debugtools.DebugLog;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AirplayController {
	/**
	 * Type tag stored in each DeviceContext that getDeviceList builds.
	 */
	public static final String DEVICE_TYPE_AIRPLAY = "Airplay";
	private final static String TAG = "AirplayController - ";
	/**
	 * dur sent for each entry when play gets exactly one item. DEFAULT_SLIDESHOW_FREEZETIME is
	 * used for two or more.
	 */
	private final static int DEFAULT_SHOW_ONE_FREEZETIME = 999;
	private final static int DEFAULT_SLIDESHOW_FREEZETIME = 6;
	/**
	 * Success value for api.php replies. signin.php replies are compared with 1 instead, in login
	 * and logout.
	 */
	private final static int STATUS_SUCCESS = 0;
	/**
	 * The 62 characters from which randomString draws playlist item ids.
	 */
	private final static String mAlphabets = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static Random mRandom = new Random();
	/**
	 * Playlist entries from the last playlist_status reply, in server order. All devices and calls
	 * share it, and updatePlaylistInfo replaces its contents on each previous or next.
	 */
	private static ArrayList<HashMap<String, String>> mPlaylist = new ArrayList<HashMap<String, String>>();
	/**
	 * Maps each playlist item id to its index in mPlaylist as an Integer, and also holds a pl_md5
	 * key with a String value. getPlaylistStatus clears and refills it.
	 */
	private static HashMap<String, Object> mPlaylistItemIDMap = new HashMap<String, Object>();

	/*
	 *	// Encoded password
	 *	: http://IP/airplay/signin.php?cmd=sign_in&uid=000&pwd=ssdGY#5$#@3
	 *
	 */
	public static QCL_Session login(QCL_Session session) {
		// Works on a copy with the sid cleared, so the caller's session is not changed and a
		// failed sign-in returns a session with an empty sid.
		QCL_Session mSession = new QCL_Session(session);
		mSession.setSid("");
		try {
			// Use the SSL port when connecting over https
			String mPortNum = ":" + session.getQWebPort();
			if(session.getSSL().equals("https://")) {
				mPortNum = ":" + session.getQWebSSLPort();
			}
			String destUrl = session.getSSL() + session.getServerHost() + mPortNum;
			String cgiPath = "/airplay/signin.php";

			// The password goes through ezEncode while the user name is URL-encoded. pwdParam is
			// kept whole so the log line below can mask it by exact replacement.
			String pwdParam = "&" + "pwd=" + QCL_PasswordEncode.ezEncode(session.getPassword());
			destUrl += cgiPath + "?" +
					"cmd=" + "sign_in" +
					"&" + "uid=" + URLEncoder.encode(session.getUsername(), "UTF-8") +
					pwdParam;
			// Keep the password out of the log
			DebugLog.log("destUrl: " + destUrl.replace(pwdParam, "&pwd=***"));
			String res = HttpRequestHelper.get(destUrl, session, false);
			DebugLog.log("response: " + res);
			// A reply without the word status leaves the sid empty. A null reply throws here, and
			// the catch below handles it.
			if (res.contains("status")) {
				JSONObject obj = new JSONObject(res);
				int status = obj.getInt("status");
				// Sign-in succeeds only on status 1. A missing sid key throws before setSid, so
				// the sid stays empty.
				if (status == 1) {
					mSession.setSid(obj.getString("sid"));
				}
			}
		} catch (Exception e) {
			// Any failure still returns the copy, with its sid left empty.
			DebugLog.log(e);
		}
		return mSession;
	}

	/*
	 *	// Logout
	 *	: http://IP/airplay/signin.php?cmd=sign_out&sid=XXXXXXXXXXXX
	 */
	public static boolean logout(QCL_Session session) {
		boolean bResult = false;

		try {
			// Use the SSL port when connecting over https
			String mPortNum = ":" + session.getQWebPort();
			if (session.getSSL().equals("https://")) {
				mPortNum = ":" + session.getQWebSSLPort();
			}
			String destUrl = session.getSSL() + session.getServerHost() + mPortNum;
			String cgiPath = "/airplay/signin.php";

			// The sid is sent even when it is empty, unlike the api.php calls, which drop it.
			destUrl += cgiPath + "?" +
					"cmd=" + "sign_out" +
					"&" + "sid=" + session.getSid();
			DebugLog.log("destUrl: " + destUrl);
			String res = HttpRequestHelper.get(destUrl, session, false);
			DebugLog.log("response: " + res);
			if (res.contains("status")) {
				JSONObject resJsonObject = new JSONObject(res);
				int status = resJsonObject.getInt("status");
				if (status == 1) {
					bResult = true;
				}
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}

		return bResult;
	}

	/**
	 * Returns one DeviceContext per devices entry when status is 0, and an empty list for any
	 * other status or when the request fails. Returns null when the reply lacks the word status.
	 * If parsing throws partway, the devices added so far are returned.
	 */
	public static ArrayList<DeviceContext> getDeviceList(QCL_Session session) {
		ArrayList<DeviceContext> devList = new ArrayList<DeviceContext>();
		try {
			// Use the SSL port when connecting over https
			String mPortNum = ":" + session.getQWebPort();
			if(session.getSSL().equals("https://")) {
				mPortNum = ":" + session.getQWebSSLPort();
			}
			String destUrl = session.getSSL() + session.getServerHost() + mPortNum;
			String cgiPath = "/airplay/api.php";

			destUrl += cgiPath + "?" + "cmd=" +"list";

			if(session.getSid().length() > 0) {
				destUrl += "&" + "sid=" + session.getSid();
			}


			DebugLog.log("destUrl: " + destUrl);
			String res = HttpRequestHelper.get(destUrl, session, false);
			DebugLog.log("response: " + res);
			if(res.contains("status")) {
				JSONObject resJsonObject = new JSONObject(res);
				int status = resJsonObject.getInt("status");
				if(status == STATUS_SUCCESS) {
					QCL_JsonParser jParse = new QCL_JsonParser(res, "devices");
					// Each field is read by the same index, so the i-th device_id is paired with
					// the i-th device_name, mac, protovers and model.
					for(int i = 0; i < jParse.getJsonArrayLength("devices"); i++){
						String deviceId = jParse.getTagValueByIndex("device_id", i);
						String deviceName = jParse.getTagValueByIndex("device_name", i);
						String macAddress = jParse.getTagValueByIndex("mac", i);
						String protoVersion =  jParse.getTagValueByIndex("protovers", i);
						String deviceModel = jParse.getTagValueByIndex("model", i);
						devList.add(new DeviceContext(deviceId, deviceName, macAddress, protoVersion, deviceModel, DEVICE_TYPE_AIRPLAY));
					}

				}
			} else {
				// No status in the response
				devList = null;
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}
		return devList;
	}

	/*
	 *	: POST http://127.0.0.1:8080/airplay/api.php?cmd=playlist&d=airplayer_00:25:12:13:14:15&keep_playing=1&play_item=000
	 *	- Body : [
	 * 				{
	 * 					"id": "101",
	 * 					"type": "photo",
	 * 					"dur": 6,
	 * 					"meta": {"name": "a.jpg", "ext": "jpg"},
	 * 					"url": "http://127.0.0.1:8080/cgi-bin/filemanager/utilRequest.cgi?func=get_viewer&sid=XXXXXXXXXXXX&source_path=/A&source_file=a.jpg&source_total=1"
	 * 				},
	 * 				{
	 * 					"id": "102",
	 * 					"type": "photo",
	 * 					"dur": 6,
	 * 					"meta": {"name": "b.jpg", "ext": "jpg"},
	 * 					"url": "http://127.0.0.1:8080/cgi-bin/filemanager/utilRequest.cgi?func=get_viewer&sid=XXXXXXXXXXXX&source_path=/A&source_file=b.jpg&source_total=1"
	 * 				}
	 * 			 ]
	 */
	public static String play(QCL_Session session, String deviceId, ArrayList<QCL_FileItem> contextList) {
		// Returns the pl_md5 the server reports for the new playlist. Returns an empty string when
		// the list is empty, the status is not 0 or any step throws.
		String playlistMD5 = "";
		try {
			if(contextList.size() > 0) {
				// The first random id is both play_item in the URL and the id of the first entry,
				// so playback starts at the first item.
				String current_item = randomString(8);

				// Use the SSL port when connecting over https
				String mPortNum = ":" + session.getQWebPort();
				if(session.getSSL().equals("https://")) {
					mPortNum = ":" + session.getQWebSSLPort();
				}
				String destUrl = session.getSSL() + session.getServerHost() + mPortNum;
				String cgiPath = "/airplay/api.php";

				destUrl += cgiPath + "?cmd=" +"playlist" + "&d=" + deviceId + "&keep_playing=1&play_item=" + current_item;

				if(session.getSid().length() > 0) {
					destUrl += "&" + "sid=" + session.getSid();
				}

				JSONArray postJArray = new JSONArray();

				// Example: one photo gets dur 999, and a list of three items gets dur 6 on every
				// entry.
				int mFreezeTime = DEFAULT_SLIDESHOW_FREEZETIME;
				if (contextList.size() == 1) {
					mFreezeTime = DEFAULT_SHOW_ONE_FREEZETIME;
				}

				for(QCL_FileItem context : contextList) {
					JSONObject postBodyObject = new JSONObject();
					JSONObject metaObject = new JSONObject();

					// Write id for each context item
					postBodyObject.put("id", current_item);

					// Write type for each context item
					if (context.getType().equals(CommonResource.PHOTO_TYPE)) {
						postBodyObject.put("type", "photo");
					} else {
						postBodyObject.put("type", "play");
					}

					// Write metadata for each context item
					metaObject.put("name", context.getName());
					metaObject.put("ext",  context.getExtention());
					// Collect metaObject into postBodyObject
					postBodyObject.put("dur", mFreezeTime);
					postBodyObject.put("meta", metaObject);

					// Write URL for each context item
					String _url = context.getAirplayPath().replace("=download", "=get_viewer");
					DebugLog.log("URL: " + context.getPath());
					postBodyObject.put("url", _url);

					// Collect each context item into postJArray
					postJArray.put(postBodyObject);

					// A new id is drawn after each entry, so consecutive entries get separate ids.
					// previous and next later read these ids back through playlist_status.
					current_item = randomString(8);
				}

				String postStr = postJArray.toString();
				DebugLog.log("destUrl: " + destUrl);
				DebugLog.log("postData: " + postStr);
				// The JSON array is the POST body. The query string carries the command, device,
				// start item and sid.
				String res = HttpRequestHelper.post(destUrl, session, false, postStr);
				DebugLog.log("response: " + res);
				if(res.contains("status")) {
					JSONObject resJsonObject = new JSONObject(res);
					int status = resJsonObject.getInt("status");
					if(status == STATUS_SUCCESS) {
						playlistMD5 = resJsonObject.getString("pl_md5");
					}
				}
			}

		} catch (Exception e) {
			DebugLog.log(e);
		}
		return playlistMD5;
	}

	/*
	 *	: GET http://127.0.0.1:8080/airplay/api.php?cmd=pause&d=airplayer_00:25:12:13:14:15
	 */
	public static boolean pause(QCL_Session session,  String deviceId) {
		// Returns true only on status 0. A reply without status, a null reply or any exception
		// gives false.
		try {
			// Use the SSL port when connecting over https
			String mPortNum = ":" + session.getQWebPort();
			if(session.getSSL().equals("https://")) {
				mPortNum = ":" + session.getQWebSSLPort();
			}
			String destUrl = session.getSSL() + session.getServerHost() + mPortNum;
			String cgiPath = "/airplay/api.php";

			destUrl += cgiPath + "?cmd=" +"pause" + "&d=" + deviceId;

			if(session.getSid().length() > 0) {
				destUrl += "&" + "sid=" + session.getSid();
			}

			DebugLog.log(TAG + "destUrl: " + destUrl);
			String res = HttpRequestHelper.get(destUrl, session, false);
			DebugLog.log(TAG + "response: " + res);
			if(res.contains("status")) {
				JSONObject resJsonObject = new JSONObject(res);
				int status = resJsonObject.getInt("status");
				if(status == STATUS_SUCCESS) {
					return true;
				}
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}
		return false;
	}

	/*
	 *	: GET http://127.0.0.1:8080/airplay/api.php?cmd=stop&d=airplayer_00:25:12:13:14:15
	 */
	public static boolean stop(QCL_Session session, String deviceId) {
		// Same request shape and success rule as pause, with cmd=stop.
		try {
			// Use the SSL port when connecting over https
			String mPortNum = ":" + session.getQWebPort();
			if(session.getSSL().equals("https://")) {
				mPortNum = ":" + session.getQWebSSLPort();
			}
			String destUrl = session.getSSL() + session.getServerHost() + mPortNum;
			String cgiPath = "/airplay/api.php";

			destUrl += cgiPath + "?cmd=" +"stop" + "&d=" + deviceId;

			if(session.getSid().length() > 0) {
				destUrl += "&" + "sid=" + session.getSid();
			}


			DebugLog.log("destUrl: " + destUrl);
			String res = HttpRequestHelper.get(destUrl, session, false);
			DebugLog.log("response: " + res);
			if(res.contains("status")) {
				JSONObject resJsonObject = new JSONObject(res);
				int status = resJsonObject.getInt("status");
				if(status == STATUS_SUCCESS) {
					return true;
				}
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}
		return false;
	}

	/*
	 *	: GET http://127.0.0.1:8080/airplay/api.php?cmd=playlist_goto&d=airplayer_00:25:12:13:14:15&id=XXX&pl_md5=MD5
	 */
	public static boolean previous(QCL_Session session, String deviceId) {
		try {
			// The playlist and id map are refreshed first because the position lookup below needs
			// indexes from the current playlist. If either status call returns null, the resulting
			// NullPointerException is caught and false is returned.
			updatePlaylistInfo(session, deviceId);
			HashMap<String, Object> pStatusMap = getCurrentItemStatus(session, deviceId);
			// pl_md5 comes from the status reply and is sent back with playlist_goto.
			String pl_md5 = (String) pStatusMap.get("pl_md5");
			if (mPlaylist.size() > 0) {
				String current_item = (String) pStatusMap.get("current_item");

				// Get value from Map by id
				int currentItemPos = (int) mPlaylistItemIDMap.get(current_item);
				// At the first item there is nothing earlier, so false is returned without a
				// request.
				if (currentItemPos == 0) {
					return false;
				} else {
					HashMap<String, String> previousItem = mPlaylist.get(currentItemPos - 1);

					// Use the SSL port when connecting over https
					String mPortNum = ":" + session.getQWebPort();
					if (session.getSSL().equals("https://")) {
						mPortNum = ":" + session.getQWebSSLPort();
					}
					String destUrl = session.getSSL() + session.getServerHost() + mPortNum;
					String cgiPath = "/airplay/api.php";

					destUrl += cgiPath +
							"?cmd=" + "playlist_goto" + "&d=" + deviceId +
							"&id=" + previousItem.get("id") +
							"&pl_md5=" + pl_md5;

					if (session.getSid().length() > 0) {
						destUrl += "&" + "sid=" + session.getSid();
					}

					DebugLog.log("destUrl: " + destUrl);
					String res = HttpRequestHelper.get(destUrl, session, false);
					DebugLog.log("response: " + res);
					if (res.contains("status")) {
						JSONObject resJsonObject = new JSONObject(res);
						int status = resJsonObject.getInt("status");
						if (status == STATUS_SUCCESS) {
							return true;
						}
					}
				}
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}
		return false;
	}

	/*
	 *	: GET http://127.0.0.1:8080/airplay/api.php?cmd=playlist_goto&d=airplayer_00:25:12:13:14:15&id=XXX&pl_md5=MD5
	 */
	public static boolean next(QCL_Session session, String deviceId) {
		try {
			updatePlaylistInfo(session, deviceId);
			HashMap<String, Object> pStatusMap = getCurrentItemStatus(session, deviceId);
			String pl_md5 = (String) pStatusMap.get("pl_md5");
			if (mPlaylist.size() > 0) {
				String current_item = (String) pStatusMap.get("current_item");

				// Get value from Map by id
				int currentItemPos = (int) mPlaylistItemIDMap.get(current_item);
				// Example: ids [a, b, c] with current c give position 2, which equals size minus
				// 1, so false is returned without a request. With current a, b is requested.
				if (currentItemPos == mPlaylist.size() - 1) {
					return false;
				} else {
					HashMap<String, String> nextItem = mPlaylist.get(currentItemPos + 1);

					// Use the SSL port when connecting over https
					String mPortNum = ":" + session.getQWebPort();
					if (session.getSSL().equals("https://")) {
						mPortNum = ":" + session.getQWebSSLPort();
					}
					String destUrl = session.getSSL() + session.getServerHost() + mPortNum;
					String cgiPath = "/airplay/api.php";

					destUrl += cgiPath +
							"?cmd=" + "playlist_goto" + "&d=" + deviceId +
							"&id=" + nextItem.get("id") +
							"&pl_md5=" + pl_md5;

					if (session.getSid().length() > 0) {
						destUrl += "&" + "sid=" + session.getSid();
					}

					DebugLog.log("destUrl: " + destUrl);
					String res = HttpRequestHelper.get(destUrl, session, false);
					DebugLog.log("response: " + res);
					if (res.contains("status")) {
						JSONObject resJsonObject = new JSONObject(res);
						int status = resJsonObject.getInt("status");
						if (status == STATUS_SUCCESS) {
							return true;
						}
					}
				}
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}
		return false;
	}

	/**
	 * Draws each of the len characters from mAlphabets with the shared Random. A len of 0 gives an
	 * empty string.
	 */
	private static String randomString(int len) {
		StringBuilder sb = new StringBuilder(len);
		for( int i = 0; i < len; i++ )
			sb.append( mAlphabets.charAt( mRandom.nextInt(mAlphabets.length()) ) );
		return sb.toString();
	}

	/**
	 * Replaces mPlaylist with the playlist_info list. If the status map is null, the
	 * NullPointerException goes to the caller before the clear, so mPlaylist keeps its old
	 * contents.
	 */
	private static void updatePlaylistInfo(QCL_Session session, String deviceId) {
		HashMap<String, Object> pStatusMap = getPlaylistStatus(session, deviceId);
		ArrayList<HashMap<String, String>> playlist = (ArrayList<HashMap<String, String>>)pStatusMap.get("playlist_info");
		mPlaylist.clear();
		mPlaylist.addAll(playlist);
	}


	/**
	 * Queries playlist_status and returns status, message, pl_md5, current_item and playlist_info,
	 * a list of per-item string maps. Returns null when the reply lacks status or any step throws,
	 * such as a missing items array.
	 */
	private static HashMap<String, Object> getPlaylistStatus(QCL_Session session, String deviceId) {
		try {
			HashMap<String, Object> stateHashMap = new HashMap<String, Object>();
			// Use the SSL port when connecting over https
			String mPortNum = ":" + session.getQWebPort();
			if(session.getSSL().equals("https://")) {
				mPortNum = ":" + session.getQWebSSLPort();
			}
			String destUrl = session.getSSL() + session.getServerHost() + mPortNum;
			String cgiPath = "/airplay/api.php";

			destUrl += cgiPath + "?cmd=" +"playlist_status" + "&d=" + deviceId;

			if(session.getSid().length() > 0) {
				destUrl += "&" + "sid=" + session.getSid();
			}


			DebugLog.log("destUrl: " + destUrl);
			String res = HttpRequestHelper.get(destUrl, session, false);
			DebugLog.log("response: " + res);
			// The id map is cleared before the reply is checked, so after a failed call it is
			// empty and a later lookup by id fails.
			mPlaylistItemIDMap.clear();
			if(res.contains("status")) {
				JSONObject resJsonObject = new JSONObject(res);

				int status = resJsonObject.getInt("status");
				stateHashMap.put("status", status);

				String message = jsonParser(resJsonObject, "message");
				stateHashMap.put("message", message);

				String pl_md5 = jsonParser(resJsonObject, "pl_md5");
				stateHashMap.put("pl_md5", pl_md5);
				mPlaylistItemIDMap.put("pl_md5", pl_md5);

				// getJSONArray throws when items is missing, which ends in the null return below.
				JSONArray items = resJsonObject.getJSONArray("items");
				ArrayList<HashMap<String, String>> playListInfo = new ArrayList<HashMap<String, String>>();
				if(items != null && items.length() > 0) {
					for(int i = 0; i < items.length(); i++) {
						HashMap<String, String> itemMap = new HashMap<String, String>();
						String itemId = jsonParser(items.getJSONObject(i), "id");
						itemMap.put("id", itemId);

						String type = jsonParser(items.getJSONObject(i), "type");
						itemMap.put("type", type);

						String url = jsonParser(items.getJSONObject(i), "url");
						itemMap.put("url", url);

						// name and ext are read at each item's top level. Any key an item lacks is
						// stored as an empty string.
						String name = jsonParser(items.getJSONObject(i), "name");
						itemMap.put("name", name);

						String ext = jsonParser(items.getJSONObject(i), "ext");
						itemMap.put("ext", ext);

						String pid = jsonParser(items.getJSONObject(i), "pid");
						itemMap.put("pid", pid);

						String a = jsonParser(items.getJSONObject(i), "a");
						itemMap.put("a", a);

						String dur = jsonParser(items.getJSONObject(i), "dur");
						itemMap.put("dur", dur);

						String transition = jsonParser(items.getJSONObject(i), "transition");
						itemMap.put("transition", transition);

						// If two items share an id, the id map keeps the later index.
						playListInfo.add(itemMap);

						// Remember each item's position in the playlist by its id
						mPlaylistItemIDMap.put(itemId, i);
					}
				}
				// current_item is recorded here, but previous and next take it from the status
				// call instead.
				stateHashMap.put("current_item", jsonParser(resJsonObject, "current_item"));
				stateHashMap.put("playlist_info", playListInfo);

			} else {
				// No status in the response
				stateHashMap = null;
			}

			return stateHashMap;
		} catch (Exception e) {
			DebugLog.log(e);
		}
		return null;
	}


	/*
	 *	: GET http://127.0.0.1:8080/airplay/api.php?cmd=status&d=airplayer_00:25:12:13:14:15
	 */
	private static HashMap<String, Object> getCurrentItemStatus(QCL_Session session, String deviceId) {
		try {
			HashMap<String, Object> stateHashMap = new HashMap<String, Object>();
			// Use the SSL port when connecting over https
			String mPortNum = ":" + session.getQWebPort();
			if(session.getSSL().equals("https://")) {
				mPortNum = ":" + session.getQWebSSLPort();
			}
			String destUrl = session.getSSL() + session.getServerHost() + mPortNum;
			String cgiPath = "/airplay/api.php";

			destUrl += cgiPath + "?cmd=" +"status" + "&d=" + deviceId;

			if(session.getSid().length() > 0) {
				destUrl += "&" + "sid=" + session.getSid();
			}


			DebugLog.log("destUrl: " + destUrl);
			String res = HttpRequestHelper.get(destUrl, session, false);
			DebugLog.log("response: " + res);
			if(res.contains("status")) {
				JSONObject resJsonObject = new JSONObject(res);

				int status = resJsonObject.getInt("status");
				stateHashMap.put("status", status);

				String message = jsonParser(resJsonObject, "message");
				stateHashMap.put("message", message);

				String playitem_id = jsonParser(resJsonObject, "playitem_id");
				stateHashMap.put("playitem_id", playitem_id);

				String duration = jsonParser(resJsonObject, "duration");
				stateHashMap.put("duration", duration);

				String position = jsonParser(resJsonObject, "position");
				stateHashMap.put("position", position);

				String current_item = jsonParser(resJsonObject, "current_item");
				stateHashMap.put("current_item", current_item);

				String pl_md5 = jsonParser(resJsonObject, "pl_md5");
				stateHashMap.put("pl_md5", pl_md5);
			} else {
				// No status in the response
				stateHashMap = null;
			}

			return stateHashMap;
		} catch (Exception e) {
			DebugLog.log(e);
		}
		return null;
	}

	/**
	 * Returns the key's value as a string. Returns an empty string when the key is absent or
	 * getString throws JSONException.
	 */
	private static String jsonParser(JSONObject jsonObj, String keyName) {
		String value = "";
		try {
			if(jsonObj.has(keyName)) {
				value = jsonObj.getString(keyName);
			}
		} catch (JSONException e) {
			DebugLog.log(e);
		}
		return value;
	}

}
