/*
 * Drives media playback on AirPlay devices through a server's HTTP API: it signs in, lists
 * devices, reads device and playlist status, uploads a playlist and sends playback commands. login
 * must run first, because it stores the session id in the shared QtsHttpSession and sets the
 * scheme and port that every later URL is built from. Each command builds a GET or POST URL
 * carrying the device id and session id, sends it through doGet or doPost, and reads the JSON
 * reply, whose "status" field decides success. Both transport helpers return an empty string on
 * failure, which callers then see as a reply without "status".
 */
package com.zendavel.qdk.qtshttp.qairplay;

import android.content.Context;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.QtsHttpServerInfo;
import com.zendavel.qdk.qtshttp.QtsHttpSession;
import com.zendavel.qdk.qtshttp.exception.QtsHttpAuthorizationFailedException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpNetworkConnectionFailedException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpParameterInvalidException;
import com.zendavel.qdk.util.StringTranslator;
import com.lanmetro.debugtools.DebugLog;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QAirPlay implements QAirPlayInterface{
	/**
	 * Transition applied between photos; the server spells each value as the lower-case text held
	 * in the constants below.
	 */
	public enum PhotoTransitionEffect{
		None, Left, Right, Dissolve
	};
	private static final String PHOTO_EFFECT_LEFT	="left";
	private static final String PHOTO_EFFECT_RIGHT	="right";
	private static final String PHOTO_EFFECT_DISSOLVE	="dissolve";
	private static final String PHOTO_EFFECT_NONE	="none";
	/**
	 * Photo duration sent when a playlist has several items and a photo gives no positive duration
	 * of its own.
	 */
	private static final int DEFAULT_SLIDESHOW_FREEZETIME=3;
	/**
	 * Used instead of the slideshow default when the uploaded list holds exactly one item.
	 */
	private static final int DEFAULT_SHOW_ONE_FREEZETIME=999;
	/**
	 * Success value of the "status" field for every call except login, which treats 1 as success.
	 */
	private static final int STATUS_SUCCESS =0;
	private static final String TAG="[QAirPlay]---";
	private QtsHttpSession mSession = null;
	/**
	 * Shared by all instances through randomString.
	 */
	private static Random mRandom	= new Random();
	/**
	 * The 62 symbols from which randomString draws item ids.
	 */
	private static final String mAlphabets="0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
	public static final String DEVICE_TYPE_AIRPLAY="Airplay";
	
	
	
	private static ArrayList<HashMap<String, String>> mPlaylist = new ArrayList<HashMap<String, String>>();
	/**
	 * This port and the "http" scheme below stay in effect until login replaces them with the
	 * session's scheme and port.
	 */
	private  String mWebPort = "80";
	private String mHttpPrefix = "http";
		
	/**
	 * Matches without regard to case; anything else becomes Dissolve, including the empty string
	 * that jsonParser returns for a missing key. For example "LEFT" gives Left and "fade" gives
	 * Dissolve.
	 */
	private PhotoTransitionEffect convertPhotoEffect(String value){
		if(value.equalsIgnoreCase(PHOTO_EFFECT_NONE)){
			return PhotoTransitionEffect.None;
		}
		if(value.equalsIgnoreCase(PHOTO_EFFECT_LEFT)){
			return PhotoTransitionEffect.Left;
		}
		if(value.equalsIgnoreCase(PHOTO_EFFECT_RIGHT)){
			return PhotoTransitionEffect.Right;
			
		}
		return PhotoTransitionEffect.Dissolve;
	}
	/**
	 * Inverse of convertPhotoEffect, producing the lower-case names sent in the playlist
	 * "transition" field.
	 */
	private String convertPhotoEffectToString(PhotoTransitionEffect effect){
		String ret="";
		switch(effect){
			case Dissolve:
				ret=PHOTO_EFFECT_DISSOLVE;
				break;
			case None:
				ret=PHOTO_EFFECT_NONE;
				break;
			case Left:
				ret=PHOTO_EFFECT_LEFT;
				break;
			case Right:
				ret=PHOTO_EFFECT_RIGHT;
				break;
			default:
				ret=PHOTO_EFFECT_DISSOLVE;
				
				break;
		}
		return ret;
	}
	/**
	 * Copies the connection settings into a fresh session without any network traffic. No session
	 * id exists until login succeeds. portNum is used for plain connections and sslPortNum when
	 * server_info is in secure mode.
	 */
	public QAirPlay(QtsHttpServerInfo server_info, int portNum, int sslPortNum, String sAgentName, int iTimeOutMilliseconds, Context context){
		mSession	= new QtsHttpSession();
		mSession.setHostName(server_info.getHostName());
		mSession.setComputerName(server_info.getComputerName());
		mSession.setUserName(server_info.getUserName());
		mSession.setPassword(server_info.getPassword());
		mSession.setSecureConnection(server_info.isSecureMode());
		mSession.setPortNum(portNum);
		mSession.setSSLPortNum(sslPortNum);
		mSession.setAgentName(sAgentName);
		mSession.setTimeOutMilliseconds(iTimeOutMilliseconds);
		mSession.setContext(context);

	}

	/**
	 * Logged in means a session id exists and is not blank, so a sid of "  " counts as logged out.
	 */
	public boolean isLogin()
	{
		boolean bLogin = false;

		String sid = mSession.getSID();
		if(sid!=null)
		{
			bLogin = (sid.trim().length()!=0)?true:false;
		}

		return bLogin;
	}

	@Override
	public void login(QtsHttpCancelController controller) throws Exception {
		try {
			
			// Scheme and port are chosen here and reused by every later request, so a change to
			// the session's secure mode takes effect only after another login.
			mHttpPrefix = mSession.isSecureConnection()?"https":"http";
			if(mSession.isSecureConnection()){
				mWebPort = String.valueOf(mSession.getSSLPortNum());
			}
			else{
				mWebPort = String.valueOf(mSession.getPortNum());
			}
			// The user name is URL-encoded as UTF-8 and then passed through
			// StringTranslator.replaceBlank; the password goes through StringTranslator.ezEncode
			// instead of URL encoding.
			String uname= StringTranslator.replaceBlank(URLEncoder.encode(mSession.getUserName(), "UTF-8"));
			String upwd= StringTranslator.ezEncode(mSession.getPassword());
			String destUrl =mHttpPrefix + String.format("://%s:%s/airplay/signin.php?cmd=sign_in&uid=%s&pwd=%s",
					mSession.getHostName(), mWebPort, uname, upwd);
			
			// the password parameter is left out of the log
			DebugLog.log(TAG + "destUrl: " + destUrl.substring(0, destUrl.indexOf("&pwd=")));
					
			String resultResponse = doGet(destUrl, false);
			DebugLog.log(TAG + "response: " +resultResponse);
			// Unlike the other calls, sign-in treats status 1 as success and stores the returned
			// sid for all later URLs. Any other status raises an authorization failure, while a
			// reply without "status" leaves the sid unchanged and returns normally.
			if(resultResponse.contains("status")){
				JSONObject result = new JSONObject(resultResponse);
				int	iStatus	= result.getInt("status");
				
				if(iStatus==1){
					String sid	= result.getString("sid");
					mSession.setSID(sid);
				}else{
					throw new QtsHttpAuthorizationFailedException();
				}				
			}
			
		} catch (Exception e) {
			// Errors are logged and passed on unchanged.
			DebugLog.log(e);
			throw e;
		}
	}

	@Override
	public ArrayList<Device> getDeviceList(
			QtsHttpCancelController controller) throws Exception {
		ArrayList<Device> deviceList=new ArrayList<Device>();
		try {
			
			String destUrl="";
			// With an empty session id the URL stays empty. doGet then returns "", and the method
			// returns null instead of throwing.
			if(mSession.getSID().length()>0){
				destUrl=mHttpPrefix+String.format("://%s:%s/airplay/api.php?cmd=list&sid=%s",
						mSession.getHostName(), mWebPort, mSession.getSID());
			}
			DebugLog.log(TAG + "destUrl: " + destUrl);
			String resultResponse  = doGet(destUrl, false);
			
			DebugLog.log(TAG + "response: " +resultResponse);
			// A reply lacking "status" yields null rather than an empty list.
			if(resultResponse.contains("status")){
				JSONObject response = new JSONObject(resultResponse);
				int iStatus = response.getInt("status");
				
				if(iStatus==STATUS_SUCCESS){
					
					// The devices value is read as text and then parsed again as a JSON array.
					String deviceStr = response.getString("devices");
					
					
					JSONArray devices	= new JSONArray(deviceStr.toString());
					
					for (int i = 0; i < devices.length(); i++) {
						JSONObject jsonObj = devices.getJSONObject(i);
						if(jsonObj!=null){
							DebugLog.log("Device ID: " + jsonObj.getString("device_id"));
							// Every entry must carry all five keys. A missing key makes getString
							// throw, and the exception is logged and rethrown, discarding devices
							// gathered so far. Each device is tagged with the Airplay type.
							deviceList.add( new Device(jsonObj.getString("device_id"), jsonObj.getString("device_name"), jsonObj.getString("mac"), jsonObj.getString("protovers"), jsonObj.getString("model"), DEVICE_TYPE_AIRPLAY));
						}
					}
					
				}else {
					throw new QtsHttpAuthorizationFailedException();
					
				}
				
			}else {
				deviceList = null;
			}
			
		} catch (Exception e) {
			
			DebugLog.log(e);
			throw e;
		}
		
		return deviceList;
	}

	

	
	/* (non-Javadoc)
	 * @see com.zendavel.qdk.qtshttp.qairplay.QAirPlayInterface#getDeviceStatus(java.lang.String, com.zendavel.qdk.qtshttp.QtsHttpCancelController)
	 */
	@Override
	public  DeviceStatus getDeviceStatus(String did, QtsHttpCancelController cancelCtl) throws Exception{
		// The status object is returned in all cases. Every exception is only logged, including
		// the ones thrown below for a failed status or a reply without "status", so on failure the
		// caller gets the object with at most its status set.
		DeviceStatus retObj = new DeviceStatus();
		try{
			String destUrl="";
			// An empty device id leaves the URL empty, so doGet returns "" and the network-failure
			// branch is taken, and then swallowed.
			if( did!=null && did.length()>0){
				destUrl= mHttpPrefix+ String.format("://%s:%s/airplay/api.php?cmd=status&d=%s&sid=%s", mSession.getHostName(), mWebPort, did
				, mSession.getSID());
			}
			DebugLog.log(TAG + "destUrl: " + destUrl);
			
			String resultResponse = doGet(destUrl, false);
			DebugLog.log(TAG + "response: " +resultResponse);
			if(resultResponse.contains("status")){
				JSONObject response = new JSONObject(resultResponse);
				int iStatus = response.getInt("status");
				retObj.setStatus(iStatus);
				if(iStatus ==STATUS_SUCCESS){
					
					// jsonParser returns "" for any missing field, so absent values come back as
					// empty strings, not null.
					String message = jsonParser(response, "message");
					retObj.setMessage(message);
					String playitemid = jsonParser(response, "playitem_id");
					retObj.setPlayitemID(playitemid);
					String duration = jsonParser(response, "duration");
					retObj.setDuration(duration);
					String position = jsonParser(response, "position");
					retObj.setPosition(position);
					String curItem = jsonParser(response, "current_item");
					retObj.setCurrentItem(curItem);
					String plMd5 = jsonParser(response, "pl_md5");
					retObj.setPlMd5(plMd5);
				}else {
					throw new QtsHttpAuthorizationFailedException();
					
				}
			}else {
				throw new QtsHttpNetworkConnectionFailedException();
			}
		}catch(Exception e){
			DebugLog.log(e);
		}
		
		 return retObj;
	}
	
	 @Override
	 public  PlayListStatus getPlayListStatus(String did, QtsHttpCancelController cancelCtl) throws Exception{
		 // Returns null when the server reports a non-success status. Every exception raised
		 // inside is replaced by QtsHttpNetworkConnectionFailedException without being logged,
		 // whether it comes from the network, from JSON parsing or from number parsing.
		 PlayListStatus retObj=null;
		 
		 try{
			 HashMap<String,ArrayList<PlayItem> > returnPlayList = new HashMap<String, ArrayList<PlayItem>>();
			 String destUrl	="";
			 if(did !=null && did.length()>0){
				 destUrl = mHttpPrefix+	String.format("://%s:%s/airplay/api.php?cmd=playlist_status&d=%s&sid=%s",
						mSession.getHostName(), mWebPort, did, mSession.getSID());
			 
				DebugLog.log(TAG + "destUrl: " + destUrl);
			 }
			
			 String resultResponse = doGet(destUrl, false);
			 DebugLog.log(TAG + "response: " +resultResponse);
			 if(resultResponse.contains("status")){
				 JSONObject response = new JSONObject(resultResponse);
				 int iStatus = response.getInt("status");
				 if(iStatus ==STATUS_SUCCESS){
					 retObj = new PlayListStatus();
					 retObj.setStatus(iStatus);
					 String message = jsonParser(response, "message");
					 retObj.setMessage(message);
					 
					 String plMd5 = jsonParser(response, "pl_md5");
					 retObj.setPlMd5(plMd5);
					 // getJSONArray throws when "items" is missing, which ends the call with the
					 // network-failure exception.
					 JSONArray items = response.getJSONArray("items");
					 ArrayList<PlayItem> playItems	= new ArrayList<PlayItem>();
					 if(items!=null && items.length()>0 ){
						 for(int i=0;i<items.length();i++){
							PlayItem playItem	= new PlayItem();
							String pID = jsonParser(items.getJSONObject(i), "id");
							playItem.setID(pID);
							String type = jsonParser(items.getJSONObject(i), "type");
							playItem.setMediaType(type);
							String url = jsonParser(items.getJSONObject(i), "url");
							playItem.setFileURL(url);
							String meta	 = jsonParser(items.getJSONObject(i), "meta");
							// meta must hold a JSON object. When it is absent, jsonParser gives ""
							// and building the object throws.
							JSONObject metaObj = new JSONObject(meta);
							DebugLog.log(TAG + "fime name: "+jsonParser(metaObj, "name"));
							String name = jsonParser(metaObj, "name");
							playItem.setName(name);
							String ext = jsonParser(metaObj, "ext");
							playItem.setExtenstion(ext);
							
							// Only photo items carry a duration and a transition; a missing
							// transition becomes Dissolve through convertPhotoEffect.
							if(type.equals("photo")){
								
								
								String dur = jsonParser(items.getJSONObject(i), "dur");
								if(dur.length()>0){
									// dur must be decimal integer text, e.g. "5" gives 5; other
									// text throws NumberFormatException.
									int nDur	= Integer.valueOf(dur);
									
									playItem.setPhotoDuration(nDur);
									
								}
								String transition = jsonParser(items.getJSONObject(i), "transition");
								PhotoTransitionEffect effect = convertPhotoEffect(transition);
								playItem.setPhotoEffect(effect);
								
							}
							
							playItems.add(playItem);
						 }
					 }
					 retObj.setMediaItems(playItems);
					 String curItem = jsonParser(response, "current_item");
					 retObj.setCurrentItem(curItem);
					 returnPlayList.put("playlist_info", playItems);
				 }
			
			 }else{
				throw new QtsHttpNetworkConnectionFailedException();
			 }
		 }catch(Exception e){
			 throw new QtsHttpNetworkConnectionFailedException();
		 }
		 	
		 return retObj;
	 }

	
	/* (non-Javadoc)
	 * @see com.zendavel.qdk.qtshttp.qairplay.QAirPlayInterface#addMediaListToPlayList(java.lang.String, java.util.ArrayList, boolean, com.zendavel.qdk.qtshttp.QtsHttpCancelController)
	 */
	@Override
	public  PlayListStatus addMediaListToPlayList(String did, ArrayList<MediaItem> mediaList, boolean bkeepPlaying, QtsHttpCancelController cancelCtl) throws Exception{

		 // Returns null for an empty list, a missing device id, a non-success status or a reply
		 // without "status". Exceptions are logged and not rethrown, including the parameter error
		 // thrown below for a missing device id.
		 PlayListStatus retObj=null;
		 
			try{
				String destUrl;
				if(mediaList.size()>0){
					
					String playItemID=randomString(8);
					if(did !=null && did.length()>0){
						destUrl = mHttpPrefix+	String.format("://%s:%s/airplay/api.php?cmd=playlist&d=%s&keep_playing=%d&sid=%s",
							mSession.getHostName(), mWebPort, did, bkeepPlaying?1:0, mSession.getSID());
					
						JSONArray	array	= new JSONArray();
						// With three items, a photo with no positive duration gets 3; with a
						// single item it gets 999. A photo whose own duration is 5 keeps 5 either
						// way.
						int photoDuration=DEFAULT_SLIDESHOW_FREEZETIME;
						if(mediaList.size()==1){
							photoDuration=DEFAULT_SHOW_ONE_FREEZETIME;
						}
						for ( MediaItem obj : mediaList) {
							
							JSONObject item = new JSONObject();
							JSONObject jsonMsg	=new JSONObject();
							// Each item gets a fresh random 8-character id, so uploading the same
							// media twice produces different ids.
							item.put("id", randomString(8));
							
							
							// Anything that is not a photo is sent with type "play" and has no dur
							// or transition in its meta.
							if(obj.getMediaType().equals("photo")){
								item.put("type","photo");
								
								if(obj.getPhotoDuration()>0)
									jsonMsg.put("dur",obj.getPhotoDuration());
								else
									jsonMsg.put("dur",photoDuration);
								jsonMsg.put("transition", convertPhotoEffectToString(obj.getPhotoEffect()));
								
								
							}else{
								item.put("type","play");
							}
							jsonMsg.put("name", obj.getName());
							item.put("meta", jsonMsg);
							item.put("url", obj.getFileURL());
							
							array.put(item);
						}
						String itemString	= array.toString();
						DebugLog.log("destUrl: " + destUrl);
						// The whole list goes in one POST body: a JSON array of objects with id,
						// type, meta and url.
						String resultResponse = doPost(destUrl, false, itemString);

						DebugLog.log(TAG + "response: " +resultResponse);
						if(resultResponse.contains("status")){
							JSONObject response = new JSONObject(resultResponse);
							int iStatus = response.getInt("status");
							
							if(iStatus ==STATUS_SUCCESS){
								retObj = new PlayListStatus();
								retObj.setStatus(iStatus);
								String message = jsonParser(response, "message");
								retObj.setMessage(message);
								String plMd5 = jsonParser(response, "pl_md5");
								retObj.setPlMd5(plMd5);
								
							}else {
								
							return null;
							}
						}else{
							return null;
						}
					
					}else{
						throw new QtsHttpParameterInvalidException();
					}
				}else{
					return retObj;
				}
			}catch(Exception e){
			DebugLog.log(e);
			}
			
			return retObj;
	 }

	

	
	/* (non-Javadoc)
	 * @see com.zendavel.qdk.qtshttp.qairplay.QAirPlayInterface#playPlayList(java.lang.String, java.lang.String, java.lang.String, com.zendavel.qdk.qtshttp.QtsHttpCancelController)
	 */
	@Override
	public  void playPlayList(String did, String playItemID, String plMd5, QtsHttpCancelController cancelCtl) throws Exception{
		 // Asks the device to jump to playItemID within the playlist identified by plMd5. Unlike
		 // the other commands, there is no try block here, so errors are not logged and propagate
		 // directly.
		 String destUrl;
		
		if(did !=null && did.length()>0){
			destUrl = mHttpPrefix + String.format("://%s:%s/airplay/api.php?cmd=playlist_goto&d=%s&id=%s&pl_md5=%s&sid=%s", mSession.getHostName(), mWebPort, did, playItemID, plMd5, mSession.getSID());
			
		}else{
			throw new QtsHttpParameterInvalidException();
		}
		DebugLog.log("destUrl: "+ destUrl);	
				
		String resultResponse = doGet(destUrl, false);
		DebugLog.log("response: " +resultResponse);
		// doGet returns "" rather than null on failure, so a failed request reaches the
		// QtsHttpException branch below.
		if (resultResponse == null) {
			throw new QtsHttpNetworkConnectionFailedException();
		} else {
			if (resultResponse.contains("status")) {
				JSONObject response = new JSONObject(resultResponse);
				int iStatus = response.getInt("status");

				// Success needs no further action; any other status is reported as an
				// authorization failure.
				if (iStatus == STATUS_SUCCESS) {
					
					

				}else{
					throw new QtsHttpAuthorizationFailedException();
				}
			}else{
				throw new QtsHttpException();
			}
			
		}
	 }

	

	
	/* (non-Javadoc)
	 * @see com.zendavel.qdk.qtshttp.qairplay.QAirPlayInterface#pause(java.lang.String, com.zendavel.qdk.qtshttp.QtsHttpCancelController)
	 */
	@Override
	public void pause(String did,QtsHttpCancelController cancelCtl) throws Exception{

		// Pause, resume, stop and seek share one pattern. A missing device id raises a parameter
		// error, a non-zero status raises an authorization failure and a reply without "status"
		// raises a network failure. Each of these is logged and rethrown.
		try {
			String destUrl="";
			if (did != null && did.length() > 0) {
				destUrl = mHttpPrefix+String.format("://%s:%s/airplay/api.php?cmd=pause&d=%s&sid=%s", mSession.getHostName(), mWebPort, did, mSession.getSID());
			} else {
				throw new QtsHttpParameterInvalidException();
			}
			DebugLog.log("destUrl: " + destUrl);
			String resultResponse = doGet(destUrl, false);

			DebugLog.log("response: " + resultResponse);
			if (resultResponse.contains("status")) {
				JSONObject response = new JSONObject(resultResponse);
				int iStatus = response.getInt("status");
				if (iStatus == STATUS_SUCCESS) {

				} else {
					throw new QtsHttpAuthorizationFailedException();

				}
			} else {
				throw new QtsHttpNetworkConnectionFailedException();
			}
		} catch (Exception e) {
			DebugLog.log(e);
			throw e;
		}
	};

	/* (non-Javadoc)
	 * @see com.zendavel.qdk.qtshttp.qairplay.QAirPlayInterface#resume(java.lang.String, com.zendavel.qdk.qtshttp.QtsHttpCancelController)
	 */
	@Override
	public  void resume(String did, QtsHttpCancelController cancelCtl) throws Exception{
		// Same checks as pause, sending cmd=resume.
		try {
			String destUrl="";
			if (did != null && did.length() > 0) {
				destUrl = mHttpPrefix+String.format(
						"://%s:%s/airplay/api.php?cmd=resume&d=%s&sid=%s",
						mSession.getHostName(), mWebPort, did,
						mSession.getSID());
			} else {
				throw new QtsHttpParameterInvalidException();
			}
			DebugLog.log("destUrl: " + destUrl);
			String resultResponse = doGet(destUrl, false);

			DebugLog.log("response: " + resultResponse);
			if (resultResponse.contains("status")) {
				JSONObject response = new JSONObject(resultResponse);
				int iStatus = response.getInt("status");
				if (iStatus == STATUS_SUCCESS) {

				} else {
					throw new QtsHttpAuthorizationFailedException();

				}
			} else {
				throw new QtsHttpNetworkConnectionFailedException();
			}
		} catch (Exception e) {
			DebugLog.log(e);
			throw e;
		}
	};

	/* (non-Javadoc)
	 * @see com.zendavel.qdk.qtshttp.qairplay.QAirPlayInterface#stop(java.lang.String, com.zendavel.qdk.qtshttp.QtsHttpCancelController)
	 */
	@Override
	public  void stop(String did, QtsHttpCancelController cancelCtl) throws Exception{
		// Same checks as pause, sending cmd=stop.
		try {
			String destUrl="";
			if (did != null && did.length() > 0) {
				destUrl = mHttpPrefix+String.format(
						"://%s:%s/airplay/api.php?cmd=stop&d=%s&sid=%s",
						mSession.getHostName(),mWebPort, did, mSession.getSID());
			} else {
				throw new QtsHttpParameterInvalidException();
			}
			DebugLog.log("destUrl: " + destUrl);
			String resultResponse = doGet(destUrl, false);

			DebugLog.log("response: " + resultResponse);
			if (resultResponse.contains("status")) {
				JSONObject response = new JSONObject(resultResponse);
				int iStatus = response.getInt("status");
				if (iStatus == STATUS_SUCCESS) {

				} else {
					throw new QtsHttpAuthorizationFailedException();

				}
			} else {
				throw new QtsHttpNetworkConnectionFailedException();
			}
		} catch (Exception e) {
			DebugLog.log(e);
			throw e;
		}
	};

	/* (non-Javadoc)
	 * @see com.zendavel.qdk.qtshttp.qairplay.QAirPlayInterface#seek(java.lang.String, long, com.zendavel.qdk.qtshttp.QtsHttpCancelController)
	 */
	@Override
	public void seek(String did, long targetPosition, QtsHttpCancelController cancelCtl) throws Exception{
		try {
			String destUrl="";
			if (did != null && did.length() > 0) {
				// The target is sent to the server's scrub command as the decimal text of the
				// long, e.g. 125 becomes pos=125.
				String sPs = String.valueOf(targetPosition);
				destUrl = mHttpPrefix+String.format(
						"://%s:%s/airplay/api.php?cmd=scrub&d=%s&pos=%s&sid=%s",
						mSession.getHostName(),mWebPort, did, sPs,mSession.getSID());
			} else {
				throw new QtsHttpParameterInvalidException();
			}
			DebugLog.log("destUrl: " + destUrl);
			String resultResponse = doGet(destUrl, false);

			DebugLog.log("response: " + resultResponse);
			if (resultResponse.contains("status")) {
				JSONObject response = new JSONObject(resultResponse);
				int iStatus = response.getInt("status");
				if (iStatus == STATUS_SUCCESS) {

				} else {
					throw new QtsHttpAuthorizationFailedException();

				}
			} else {
				throw new QtsHttpNetworkConnectionFailedException();
			}
		} catch (Exception e) {
			DebugLog.log(e);
			throw e;
		}
	};

	
	
	/**
	 * Picks length characters uniformly from the 62-symbol alphabet using the shared Random, so
	 * randomString(8) yields one of 62^8 strings.
	 */
	private  static String randomString(int length) {
        StringBuilder s = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            s.append(mAlphabets.charAt(mRandom.nextInt(mAlphabets.length())));
        }
        return s.toString();
    }
	/**
	 * Returns the key's value as text, or "" when the key is absent or the value cannot be read.
	 * Callers therefore test length rather than null.
	 */
	private static  String jsonParser(JSONObject respObj, String key) {
		String retVal = "";
		try {
			if (respObj.has(key)) {

				retVal = respObj.getString(key);
			}
		} catch (JSONException e) {
			DebugLog.log(e);
		}
		return retVal;
	}
	// isUseBasicAuth selects an HttpsURLConnection instead of a plain HttpURLConnection
	public String doGet(String remoteURL, boolean isUseBasicAuth)
	{
		
	        
	        StringBuilder	sb	= null;
	        BufferedReader	br	= null;
	        // Only one of the two connection references is set per call; the finally block
	        // disconnects whichever one was opened.
	        HttpsURLConnection	httpsURLConnection	= null;
	        HttpURLConnection	httpURLConnection	= null;

	        
	        try{
	        	// Every caller in this class passes false, so requests take the plain branch. That
	        	// branch handles both http and https URLs because HttpsURLConnection extends
	        	// HttpURLConnection.
	        	if(isUseBasicAuth)
	        	{
	        		URL url = new URL(remoteURL);
			        
	        		httpsURLConnection = (HttpsURLConnection)url.openConnection();
			        
			        httpsURLConnection.setUseCaches(false);
			        
			        httpsURLConnection.setDoInput(true);
			        httpsURLConnection.setDoOutput(false);
			        httpsURLConnection.setRequestMethod("GET");

			        
			        
			        
			        // The session timeout bounds both the connect and each read.
			        int timeOut	= mSession.getTimeOutMilliseconds();
			        httpsURLConnection.setConnectTimeout(timeOut);
			        httpsURLConnection.setReadTimeout(timeOut);


			        httpsURLConnection.connect();
			        br = new BufferedReader(new InputStreamReader(httpsURLConnection.getInputStream()));
	        	}else{
	        		URL url	= new URL(remoteURL);
			        
			        httpURLConnection = (HttpURLConnection)url.openConnection();
			        
			       
			        httpURLConnection.setUseCaches(false);
			        
			        httpURLConnection.setDoInput(true);
			        httpURLConnection.setDoOutput(false);
			        httpURLConnection.setRequestMethod("GET");
	
			        
	
			        int timeOut	= mSession.getTimeOutMilliseconds();
			        httpURLConnection.setConnectTimeout(timeOut);
			        httpURLConnection.setReadTimeout(timeOut);
	
	
			        httpURLConnection.connect();
			        // getInputStream throws for an error status such as 404; the catch below logs
			        // it, and the method returns "".
			        br = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
	        	}
		        
		        // sb is created only once a stream is open. A failure before this point yields "",
		        // while a failure mid-read returns the lines read so far.
		        sb = new StringBuilder(); 
		        String line;
		        while ((line = br.readLine()) != null) {  
		            // Each line is re-terminated with "\n", so any non-empty result ends with a
		            // newline.
		            sb.append(line + "\n");  
		        }  
		        br.close();


	        }catch(Exception e) {
	        	DebugLog.log(e);
	        } finally {
	        	if (httpURLConnection != null)
	        		httpURLConnection.disconnect();
	        	
	        	if( httpsURLConnection != null )
	        		httpsURLConnection.disconnect();
	        }
	        
	        
	        // Callers never receive null: an empty string stands for a request that produced no
	        // body.
	        return (sb!=null)?sb.toString():"";
	}
	
	// isUseBasicAuth selects an HttpsURLConnection instead of a plain HttpURLConnection
	private String doPost(String remoteURL, boolean isUseBasicAuth, String Obj) {
		
		StringBuilder	sb	= null;
        BufferedReader	br	= null;
        HttpsURLConnection	httpsURLConnection	= null;
        HttpURLConnection	httpURLConnection	= null;
        // A null body skips the request entirely, and the method returns "".
        if(Obj !=null){

	        try {
	        	
	        	byte[] data = Obj.getBytes("UTF-8");
	            if (data == null) {  
	                return "";  
	            }
	            
		        if(isUseBasicAuth)
		        {
			        URL url = new URL(remoteURL);
			        httpsURLConnection = (HttpsURLConnection)url.openConnection();
			        
			        httpsURLConnection.setUseCaches(false);
			        
			        httpsURLConnection.setDoInput(true);
			        httpsURLConnection.setDoOutput(true);
			        httpsURLConnection.setRequestMethod("POST");
	
			        	
			        	
			    
			        int timeOut	= mSession.getTimeOutMilliseconds();
			        httpsURLConnection.setConnectTimeout(timeOut);
			        httpsURLConnection.setReadTimeout(timeOut);
			        // Fixed-length streaming sends the exact UTF-8 byte count as Content-Length
			        // and streams the body instead of buffering it.
			        httpsURLConnection.setFixedLengthStreamingMode(data.length);
					
			        
			        DataOutputStream out = new DataOutputStream(httpsURLConnection.getOutputStream());  
			         out.write(data);   
 
			        // Reading the response completes the request; an error status makes
			        // getInputStream throw, and the method returns "".
			        br = new BufferedReader(new InputStreamReader(httpsURLConnection.getInputStream()));
		        }else{
		        	URL url	= new URL(remoteURL);
		            
			        
		            httpURLConnection = (HttpURLConnection)url.openConnection();
			        httpURLConnection.setUseCaches(false);
			        
			        httpURLConnection.setDoInput(true);
			        httpURLConnection.setDoOutput(true);
			        httpURLConnection.setRequestMethod("POST");
	
			        	
			        	
			    
			        int timeOut	= mSession.getTimeOutMilliseconds();
			        httpURLConnection.setConnectTimeout(timeOut);
			        httpURLConnection.setReadTimeout(timeOut);
			        

			        
			        httpURLConnection.setFixedLengthStreamingMode(data.length);
					
			        
			        DataOutputStream out = new DataOutputStream(httpURLConnection.getOutputStream());  
			         out.write(data);   
 
			        br = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
		        	
		        }
		        // As in doGet, a failure mid-read returns the partial body collected so far.
		        sb = new StringBuilder(); 
		        String line;
		        while ((line = br.readLine()) != null) {  
		            sb.append(line + "\n");  
		        }  
		        br.close();


	        } catch (Exception e) {
	        	DebugLog.log(e);
	        } finally {
	        	
	        		if( httpsURLConnection != null )
	        			httpsURLConnection.disconnect();
	        		if( httpURLConnection != null)
	        			httpURLConnection.disconnect();
	        }
        }
        return (sb!=null)?sb.toString():"";
	}
	
}
