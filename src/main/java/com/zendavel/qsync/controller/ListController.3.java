package com.zendavel.qsync.controller;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.common.util.HttpRequestHelper;
import com.zendavel.qsync.filestation.HttpRequestConfig;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.datastruct.multizone.QCL_DmcPlayerStatus;
import com.lanmetro.common.library.datastruct.multizone.QCL_RenderDeviceInfo;
import com.lanmetro.debugtools.DebugLog;
import java.net.URLEncoder;
import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers for filtering file lists and for the qrpac requests that drive render devices.
 * Every request URL is built from the session SSL prefix, host, port and the CGI file chosen for
 * the server's Qsync version, followed by func=qrpac, the session id and an op code.
 */
public class ListController {

    /**
     * From file list to filter out photo list.
     *
     * @param list
     * @return file array list
     */
    public static ArrayList<QCL_FileItem> getPhotoList(ArrayList<QCL_FileItem> list){
        // Keeps input order, and an empty input gives an empty list. Every item's getType must be
        // non-null, or the NullPointerException leaves this method, since nothing here catches it.
        ArrayList<QCL_FileItem> photoList = new ArrayList<>();
        for (QCL_FileItem fileItem : list) {
            String type = fileItem.getType();
            if(type.equals(CommonResource.PHOTO_TYPE)){ // photo item
                photoList.add(fileItem);
            }
        }
        return photoList;
    }




    /**
     * From file list to filter out audio list.
     *
     * @param list
     * @return file array list
     */
    public static ArrayList<QCL_FileItem> getAudioList(ArrayList<QCL_FileItem> list){
        // Same rules as getPhotoList, matching CommonResource.AUDIO_TYPE instead.
        ArrayList<QCL_FileItem> audioList = new ArrayList<>();
        for(QCL_FileItem fileItem : list) {
            String type = fileItem.getType();
            if(type.equals(CommonResource.AUDIO_TYPE)) {
                audioList.add(fileItem);
            }
        }
        return audioList;
    }

    /**
     * Filters by exact type match, keeping input order. A null or empty fileType gives an empty
     * list, not the full list as in getDmcRenderlist.
     */
    public static ArrayList<QCL_FileItem> getMediaFileList(ArrayList<QCL_FileItem> list, String fileType){
        ArrayList<QCL_FileItem> mediaFileList = new ArrayList<>();
        if (fileType == null || fileType.equals("")) {
            return mediaFileList;
        }
        for (QCL_FileItem fileItem : list) {
            String type = fileItem.getType();
            if(type.equals(fileType)){
                mediaFileList.add(fileItem);
            }
        }
        return mediaFileList;
    }

    /**
     * Get render list by type (photo, audio, video)
     * Returns all list if type is empty.
     * @param session
     * @param fileType
     */
    public static ArrayList<QCL_RenderDeviceInfo> getDmcRenderlist(QCL_Session session, String fileType) {
        // Returns an empty list when status is not "0" or deviceCount is zero, and null when any
        // exception is thrown, so callers must handle both.
        ArrayList<QCL_RenderDeviceInfo> deviceList = new ArrayList<QCL_RenderDeviceInfo>();
        try {
            // The CGI file depends on the server's Qsync version, so the session must carry its
            // server. A null session is not checked here, and the catch returns null.
            String promoted_value = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
            String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + promoted_value + "func=qrpac&sid=" + session.getSid() + "&op=" + 1;
            DebugLog.log("destUrl: " + destUrl);
            String response = ListController.getRequest(destUrl, session);
            DebugLog.log("response: " + response);
            JSONObject getResult = new JSONObject(response);
            if (!getResult.getString("status").equals("0")) {
                return deviceList;
            }
            // The devices array is parsed before deviceCount is checked, so a response without a
            // "devices" key ends in the catch and yields null even when the count is zero. A count
            // of zero returns an empty list even if the array has entries.
            JSONArray devicearray = new JSONArray(getResult.getString("devices").toString());
            // A non-numeric deviceCount throws NumberFormatException, which the catch turns into a
            // null result.
            int deviceCount = Integer.valueOf(getResult.getString("deviceCount")).intValue();
            if (deviceCount == 0)
                return deviceList;
            for (int i = 0; i < devicearray.length(); i++) {
                String deviceName = "";
                String deviceId = "";
                String ip = "";
                String type = "";
                String maxVolume = "";
                String mac = "";
                String deviceType = "";
                String active = "";
                String playerStatus = "";
                String playerState = "";
                String playMode = "";
                String playlist_title = "";
                String appType = "";
                String trackType = "";
                String trackContentType = "";
                String trackContent = "";
                String currTrack = "";
                String totalTracks = "";
                String currTime = "";
                String totalTime = "";
                String playListOwner = "";
                String playListTag = "";
                DebugLog.log("SystemConfig - ==============getDmcRenderlist================");
                JSONObject subInfo = devicearray.getJSONObject(i);
                String val_deviceData = subInfo.getString("device");
                subInfo = subInfo.getJSONObject("device");
                // These tests search the serialized text of the device object with
                // String.contains, not its key set. A field whose name does not appear there keeps
                // its empty-string default.
                if (val_deviceData.contains("deviceName"))
                    deviceName = subInfo.getString("deviceName");
                if (val_deviceData.contains("deviceId"))
                    deviceId = subInfo.getString("deviceId");
                if (val_deviceData.contains("ip"))
                    ip = subInfo.getString("ip");
                if (val_deviceData.contains("type"))
                    type = subInfo.getString("type");
                // fileType must be non-null: a null reaches isEmpty here and the whole call
                // returns null. The match is by substring, not equality, and an empty fileType
                // keeps every device.
                if (!fileType.isEmpty() && !type.contains(fileType)) {
                    DebugLog.log("SystemConfig - continue !fileType.isEmpty() && !type.contains(fileType)--> ");
                    DebugLog.log("SystemConfig - fileType :" + fileType + ", type : " + type);
                    continue;
                }
                DebugLog.log("SystemConfig - !! include fileType :" +fileType+", type : "+type);
                if (val_deviceData.contains("maxVolume"))
                    maxVolume = subInfo.getString("maxVolume");
                if (val_deviceData.contains("mac"))
                    mac = subInfo.getString("mac");
                if (val_deviceData.contains("deviceType"))
                    deviceType = subInfo.getString("deviceType");
                if (val_deviceData.contains("active"))
                    active = subInfo.getString("active");
                if (val_deviceData.contains("playerStatus")) {
                    playerStatus = subInfo.getString("playerStatus");
                    // Player fields are filled only when the nested value is non-empty; otherwise
                    // the device still gets a QCL_DmcPlayerStatus holding empty strings.
                    if (playerStatus != null && !playerStatus.isEmpty()) {
                        JSONObject playerStautsData = subInfo.getJSONObject("playerStatus");
                        if (playerStatus.contains("playerState"))
                            playerState = playerStautsData.getString("playerState");
                        if (playerStatus.contains("playMode"))
                            playMode = playerStautsData.getString("playMode");
                        if (playerStatus.contains("playlistTitle"))
                            playlist_title = playerStautsData.getString("playlistTitle");
                        if (playerStatus.contains("appType"))
                            appType = playerStautsData.getString("appType");
                        if (playerStatus.contains("trackType"))
                            trackType = playerStautsData.getString("trackType");
                        if (playerStatus.contains("trackContentType"))
                            trackContentType = playerStautsData.getString("trackContentType");
                        if (playerStatus.contains("trackContent"))
                            trackContent = playerStautsData.getString("trackContent");
                        if (playerStatus.contains("currTrack"))
                            currTrack = playerStautsData.getString("currTrack");
                        if (playerStatus.contains("totalTracks"))
                            totalTracks = playerStautsData.getString("totalTracks");
                        if (playerStatus.contains("currTime"))
                            currTime = playerStautsData.getString("currTime");
                        if (playerStatus.contains("totalTime"))
                            totalTime = playerStautsData.getString("totalTime");
                        if (playerStatus.contains("playlistOwner"))
                            playListOwner = playerStautsData.getString("playlistOwner");
                        if (playerStatus.contains("playlistTag"))
                            playListTag = playerStautsData.getString("playlistTag");
                    }
                }
                QCL_RenderDeviceInfo renderablelistData = new QCL_RenderDeviceInfo();
                renderablelistData.setDeviceName(deviceName);
                renderablelistData.setDeviceID(deviceId);
                renderablelistData.setIp(ip);
                renderablelistData.setType(type);
                renderablelistData.setMaxVolume(maxVolume);
                renderablelistData.setMac(mac);
                renderablelistData.setDeviceType(deviceType);
                renderablelistData.setActive(active);
                QCL_DmcPlayerStatus playerStatusData = new QCL_DmcPlayerStatus();
                playerStatusData.setPlayerState(playerState);
                playerStatusData.setPlayMode(playMode);
                playerStatusData.setPlaylistTitle(playlist_title);
                playerStatusData.setAppType(appType);
                playerStatusData.setTrackType(trackType);
                playerStatusData.setTrackContentType(trackContentType);
                playerStatusData.setTrackContent(trackContent);
                playerStatusData.setCurrTrack(currTrack);
                playerStatusData.setTotalTracks(totalTracks);
                playerStatusData.setCurrTime(currTime);
                playerStatusData.setTotalTime(totalTime);
                playerStatusData.setPlayListOwner(playListOwner);
                playerStatusData.setPlayListTag(playListTag);
                renderablelistData.setDmcPlayerStatus(playerStatusData);
                // Always true at this point, since devices failing the same test were skipped
                // above.
                if (fileType.isEmpty() || type.contains(fileType)) {
                    deviceList.add(renderablelistData);
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
            return null;
        }
        return deviceList;
    }

    /**
     * Get Dmc Play list
     * @param session
     * @param title
     * @param p
     * @param c
     * @return files
     */
    public static ArrayList<QCL_FileItem> getDmcPlayList(QCL_Session session, String title, int p, int c) {
        ArrayList<QCL_FileItem> playlist = new ArrayList<QCL_FileItem>();
        try {
            String promoted_value = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
            // title, p and c go into the query as given; unlike the path and names in dmcPlay,
            // they are not URL-encoded here.
            String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + promoted_value + "func=qrpac&sid=" + session.getSid() + "&op=" + 3 + "&title=" + title + "&p=" + p + "&c=" + c;
            DebugLog.log("destUrl: " + destUrl);
            String response = ListController.getRequest(destUrl, session);
            DebugLog.log("response: " + response);
            JSONObject getResult = new JSONObject(response);
            // Same convention as getDmcRenderlist: a non-"0" status returns an empty list, an
            // exception returns null.
            if (!getResult.getString("status").equals("0")) {
                return playlist;
            }
            String getcount = getResult.getString("itemCount");
            // An empty itemCount skips the zero check and goes on to parse "items"; a non-numeric
            // one throws and yields null.
            if (!getcount.isEmpty()) {
                if (Integer.valueOf(getcount).intValue() == 0)
                    return playlist;
            }
            JSONArray jsonarray = new JSONArray(getResult.getString("items").toString());
            for (int i = 0; i < jsonarray.length(); i++) {
                JSONObject subjsonarray = jsonarray.getJSONObject(i);
                JSONObject itemInfo = subjsonarray.getJSONObject("item");
                // Every key read with getString here must be present; one missing key in any item
                // makes the whole call return null.
                String playlistID = itemInfo.getString("playlistID");
                String uuid =itemInfo.getString("uuid");
                String mediaType = itemInfo.getString("mediaType");
                String contentType = itemInfo.getString("contentType");
                String content = itemInfo.getString("content");
                String upnpID = itemInfo.getString("upnpID");
                String orderNum = itemInfo.getString("orderNum");
                // The text after the last dot, e.g. "/Music/a.mp3" gives "mp3". With no dot,
                // lastIndexOf is -1, so the whole content string is used.
                String type = content.substring(content.lastIndexOf(".") + 1);
                String fileName = CommonResource.getFileName(content);
                String folderPath = CommonResource.getFolderPath(content);
                String NASPath = CommonResource.getNASPath(folderPath);
                QCL_FileItem fileitem = new QCL_FileItem(fileName, type, type, content, "", "", false, mediaType, "", "", "", "", "", null);
                //create an item
                fileitem.setSearchPath(NASPath);
                playlist.add(fileitem);
            }
        } catch (Exception e) {
            DebugLog.log(e);
            return null;
        }
        return playlist;
    }

    /**
     * Get Dmc Playback status, includes all properties of QCL_DmcPlayerStatus
     * @param session
     * @param deviceId
     * @param dmcPlayerStatus
     * @return 0: success, -1: error
     */
    public static int getDmcPlaybackStatus(QCL_Session session, String deviceId, QCL_DmcPlayerStatus dmcPlayerStatus) {
        QCL_DmcPlayerStatus playbackStatus = new QCL_DmcPlayerStatus();
        String response = "";
        try {
            String promoted_value = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
            String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + promoted_value + "func=qrpac&sid=" + session.getSid() + "&op=" + 4 + "&deviceId=" + deviceId;
            DebugLog.log("destUrl: " + destUrl);
            response = ListController.getRequest(destUrl, session);
            DebugLog.log("response: " + response);
            JSONObject getResult = new JSONObject(response);
            // The outer "status" must be present but its value is replaced by the status inside
            // "response", which is itself a JSON string parsed again below.
            String status = getResult.getString("status");
            String statusResponse = getResult.getString("response");
            JSONObject responseData = new JSONObject(statusResponse);
            status = responseData.getString("status");
            String deviceName = "";
            String playerType = "";
            String playerState = "";
            String playMode = "";
            String playlist_title = "";
            String appType = "";
            String trackType = "";
            String trackContentType = "";
            String trackContent = "";
            String currTrack = "";
            String totalTracks = "";
            String currTime = "";
            String totalTime = "";
            String playlist_Owner = "";
            String playlist_Tag = "";
            String volume = "";
            String mute = "";
            String msg = "";
            // As in getDmcRenderlist, these are substring tests on the raw response text; fields
            // whose names do not appear stay empty.
            if (statusResponse.contains("deviceName")) deviceName = responseData.getString("deviceName");
            if (statusResponse.contains("playerType")) playerType = responseData.getString("playerType");
            if (statusResponse.contains("playerState")) playerState = responseData.getString("playerState");
            if (statusResponse.contains("playMode")) playMode = responseData.getString("playMode");
            if (statusResponse.contains("playlistTitle")) playlist_title = responseData.getString("playlistTitle");
            if (statusResponse.contains("appType")) appType = responseData.getString("appType");
            if (statusResponse.contains("trackType")) trackType = responseData.getString("trackType");
            if (statusResponse.contains("trackContentType")) trackContentType = responseData.getString("trackContentType");
            if (statusResponse.contains("trackContent")) trackContent = responseData.getString("trackContent");
            if (statusResponse.contains("currTrack")) currTrack = responseData.getString("currTrack");
            if (statusResponse.contains("totalTracks")) totalTracks = responseData.getString("totalTracks");
            if (statusResponse.contains("currTime")) currTime = responseData.getString("currTime");
            if (statusResponse.contains("totalTime")) totalTime = responseData.getString("totalTime");
            if (statusResponse.contains("playlistOwner")) playlist_Owner = responseData.getString("playlistOwner");
            if (statusResponse.contains("playlistTag")) playlist_Tag = responseData.getString("playlistTag");
            if (statusResponse.contains("volume")) volume = responseData.getString("volume");
            if (statusResponse.contains("mute")) mute = responseData.getString("mute");
            if (statusResponse.contains("msg")) msg = responseData.getString("msg");
            // The inner status is handed to the caller, not checked: any response that parses
            // returns 0 here, whatever the device reports.
            playbackStatus.setStatus(status);
            playbackStatus.setDeviceName(deviceName);
            playbackStatus.setPlayerType(playerType);
            playbackStatus.setPlayerState(playerState);
            playbackStatus.setPlayMode(playMode);
            playbackStatus.setPlaylistTitle(playlist_title);
            playbackStatus.setAppType(appType);
            playbackStatus.setTrackType(trackType);
            playbackStatus.setTrackContentType(trackContentType);
            playbackStatus.setTrackContent(trackContent);
            playbackStatus.setCurrTrack(currTrack);
            playbackStatus.setTotalTracks(totalTracks);
            playbackStatus.setCurrTime(currTime);
            playbackStatus.setTotalTime(totalTime);
            playbackStatus.setPlayListOwner(playlist_Owner);
            playbackStatus.setPlayListTag(playlist_Tag);
            playbackStatus.setVolume(volume);
            playbackStatus.setMute(mute);
            playbackStatus.setMsg(msg);
            // dmcPlayerStatus must be non-null; a null here ends in the catch and returns -1 after
            // the request was already sent.
            dmcPlayerStatus.setDmcPlayerStatus(playbackStatus);
            return 0;
        } catch (Exception e) {
            DebugLog.log(e);
            return -1;
        }
    }

    /**
     *
     * @param session
     * @param deviceId
     * @param name
     * @param path
     * @param track
     * @param dmcPlayerStatus
     * @return 0: success, -1: error
     */
    public static int dmcPlay(QCL_Session session, String deviceId, String[] name, String path, int track, QCL_DmcPlayerStatus dmcPlayerStatus) {
        int ret = -1;
        // Unlike the three read methods above, the control calls reject a null session before
        // building any request.
        if (session == null)
            return -1;
        try {
            String promoted_value = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
            String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + promoted_value;
            // Path and names are URL-encoded as UTF-8 and then passed through replaceBlank before
            // being appended to the form body.
            String newpath = URLEncoder.encode(path, "UTF-8");
            newpath = replaceBlank(newpath);
            String postData = "";
            // A positive track selects op 24 and sends the track number; zero or a negative value
            // selects op 5 without it.
            if (track > 0) {
                // filecount is the array length, and one filename parameter follows per entry, in
                // array order. A null array or path ends in the catch with -1.
                postData = "func=qrpac&sid=" + session.getSid() + "&op=" + 24 + "&deviceId=" + deviceId + "&filecount=" + name.length + "&path=" + newpath + "&track=" + track;
            } else {
                postData = "func=qrpac&sid=" + session.getSid() + "&op=" + 5 + "&deviceId=" + deviceId + "&filecount=" + name.length + "&path=" + newpath;
            }
            for (String s : name) {
                String newname = URLEncoder.encode(s, "UTF-8");
                newname = replaceBlank(newname);
                postData = postData + "&filename=" + newname;
            }
            DebugLog.log("SystemConfig -  0703 dmcPlay destUrl + postData: " + destUrl + postData);
            String response = HttpRequestHelper.post(destUrl, session, postData);
            DebugLog.log("SystemConfig -  0703 dmcPlay response: " + response);

            JSONObject getResult = new JSONObject(response);

            String status = getResult.getString("status");
            // This call, dmcPausePlay, dmcJump, dmcAddList and dmcStop treat a top-level status of
            // "1" as success, while the list reads and nested status checks expect "0".
            if (status.equals("1")) {
                ret = 0;
            }
            // ret is already 0 when status is "1", so if "title" is then missing, getString throws
            // and the catch still returns 0 with no title set. The title is read even when status
            // is not "1", so a returned title reaches the caller on failure too.
            String title = getResult.getString("title");

            dmcPlayerStatus.setPlaylistTitle(title);
            return ret;
        } catch (Exception e) {
            DebugLog.log(e);
            return ret;
        }

    }

    /**
     * Control and play/resume music on the dmc device
     * @param session
     * @param deviceId
     * @return 0: success, -1: error
     */
    public static int dmcPausePlay(QCL_Session session, String deviceId)
    {
        if (session == null)
            return -1;

        int ret = 0;
        try {
            String promoted_value = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
            // Same op 5 as the no-track request in dmcPlay, sent here as a GET with no path or
            // file names.
            String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + promoted_value + "func=qrpac&sid=" + session.getSid() + "&op=" + 5 + "&deviceId=" + deviceId;
            DebugLog.log("SystemConfig -  dmcPausePlay destUrl: " + destUrl);
            String response = ListController.getRequest(destUrl, session, 240);
            DebugLog.log("SystemConfig -  dmcPausePlay response: " + response);
            JSONObject getResult = new JSONObject(response);
            String status = getResult.getString("status");
            if (status.equals("1")) {
                return 0;
            } else {
                return -1;
            }
        } catch (Exception e) {
            DebugLog.log(e);
            ret = -1;
        }
        return ret;
    }

    /**
     * Sends op 12 with the track number for deviceId. Returns 0 when the top-level status is "1",
     * and -1 for a null session, any other status or any exception.
     */
    public static int dmcJump(QCL_Session session, String deviceId, int track)
    {
        int ret = 0;
        if (session == null)
            return -1;

        try {
            String promoted_value = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
            String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + promoted_value + "func=qrpac&sid=" + session.getSid() + "&op=" + 12 + "&deviceId=" + deviceId + "&track=" + track;
            DebugLog.log("0409 dmcJump destUrl: " + destUrl);
            String response = ListController.getRequest(destUrl, session, 240);
            DebugLog.log("0409 dmcJump response: " + response);
            JSONObject getResult = new JSONObject(response);
            String status = getResult.getString("status");
            if (status.equals("1")) {
                return 0;
            } else {
                return -1;
            }
        } catch (Exception e) {
            DebugLog.log(e);
            ret = -1;
        }

        return ret;
    }

    /**
     * Add files to a playlist on the dmc device
     * @param session
     * @param title
     * @param path
     * @param name
     * @param AddmodeSelect
     * @return 0: success, -1: error
     */
    public static int dmcAddList(QCL_Session session, String title, String[] name, String path, int AddmodeSelect) {
        int ret = 0;
        String response = "";
        if (session == null)
            return -1;
        int op = 22;
        // AddmodeSelect 2 maps to op 21, 3 to op 23, and any other value, including 0 or 1, to op
        // 22.
        if (AddmodeSelect == 2) {
            op = 21;
        } else if (AddmodeSelect == 3) {
            op = 23;
        }
        try {
            String promoted_value = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
            String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + promoted_value;
            String newpath = URLEncoder.encode(path, "UTF-8");
            newpath = replaceBlank(newpath);
            // title goes in unencoded, while path and names are encoded.
            String postData = "func=qrpac&sid=" + session.getSid() + "&op=" + op + "&title=" + title + "&filecount=" + name.length + "&path=" + newpath;
            for(String s : name) {
                String newname = URLEncoder.encode(s, "UTF-8");
                newname = replaceBlank(newname);
                postData = postData + "&filename=" + newname;
            }
            DebugLog.log("0401 dmcJump destUrl: " + destUrl + postData);
            response = HttpRequestHelper.post(destUrl, session, postData);
            DebugLog.log("0401 dmcPausePlay response: " + response);
            JSONObject getResult = new JSONObject(response);
            String status = getResult.getString("status");
            if (status.equals("1")) {
                ret = 0;
            } else {
                ret = -1;
            }
        } catch (Exception e) {
            DebugLog.log(e);
            return -1;
        }
        return ret;
    }

    /**
     *
     * @param session
     * @param deviceId
     * @return true: success, false: fail
     */
    public static boolean dmcStop(QCL_Session session, String deviceId) {
        String response = "";

        if (session == null)
            return false;

        try {
            String promoted_value = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
            // Op 6; returns true only for a top-level status of "1", and false for a null session,
            // any other status or an exception.
            String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + promoted_value + "func=qrpac&sid=" + session.getSid() + "&op=" + 6 + "&deviceId=" + deviceId;
            DebugLog.log("0401 dmcStop destUrl: " + destUrl);
            response = ListController.getRequest(destUrl, session);
            DebugLog.log("0401 dmcStop response: " + response);
            JSONObject getResult = new JSONObject(response);
            String status = getResult.getString("status");
            if (status.equals("1")) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return false;
    }

    /**
     * Pause play on the dmc device
     * @param session
     * @param deviceId
     * @return true: success, false: fail
     */
    public static boolean dmcPause(QCL_Session session, String deviceId) {
        boolean ret = false;
        if (session == null)
            return false;

        try {
            String promoted_value = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
            String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + promoted_value + "func=qrpac&sid=" + session.getSid() + "&op=" + 7 + "&deviceId=" + deviceId;
            DebugLog.log("0409 dmcPause destUrl: " + destUrl);
            String response = ListController.getRequest(destUrl, session, 240);
            DebugLog.log("0400 dmcPause response: " + response);
            JSONObject getResult = new JSONObject(response);
            String status = getResult.getString("status");
            String statusResponse = getResult.getString("response");
            JSONObject responseData = new JSONObject(statusResponse);
            // Success is judged on the status inside the nested "response" JSON string, where "0"
            // means success. The outer status must exist but its value is ignored. dmcNext,
            // dmcPrevious and dmcGetVolume follow the same rule.
            status = responseData.getString("status");
            if (status.equals("0")) {
                return true;
            } else {
                ret = false;
            }
        } catch (Exception e) {
            DebugLog.log(e);
            ret = false;
        }
        return ret;
    }

    /**
     * Play next song of playlist
     * @param session
     * @param deviceId
     * @return true: success, false: fail
     */
    public static boolean dmcNext(QCL_Session session, String deviceId)
    {
        boolean ret = false;
        if (session == null)
            return false;

        try {
            String promoted_value = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
            String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + promoted_value + "func=qrpac&sid=" + session.getSid() + "&op=" + 8 + "&deviceId=" + deviceId;
            DebugLog.log("0401 dmcNext destUrl: " + destUrl);
            String response = ListController.getRequest(destUrl, session, 240);
            DebugLog.log("0401 dmcNext response: " + response);
            JSONObject getResult = new JSONObject(response);
            String status = getResult.getString("status");
            String statusResponse = getResult.getString("response");
            JSONObject responseData = new JSONObject(statusResponse);
            status = responseData.getString("status");
            if (status.equals("0")) {
                return true;
            } else {
                ret = false;
            }
        } catch (Exception e) {
            DebugLog.log(e);
            ret = false;
        }

        return ret;
    }

    /**
     * Play previous song of playlist
     * @param session
     * @param deviceId
     * @return true: success, false: fail
     */
    public static boolean dmcPrevious(QCL_Session session, String deviceId)
    {
        boolean ret = false;
        if (session == null){
            return false;
        }
        try {
            String promoted_value = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
            String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + promoted_value + "func=qrpac&sid=" + session.getSid() + "&op=" + 9 + "&deviceId=" + deviceId;
            DebugLog.log("0401 dmcPrevious destUrl: " + destUrl);
            String response = ListController.getRequest(destUrl, session, 240);
            DebugLog.log("0401 dmcPrevious response: " + response);
            JSONObject getResult = new JSONObject(response);
            String status = getResult.getString("status");
            String statusResponse = getResult.getString("response");
            JSONObject responseData = new JSONObject(statusResponse);
            status = responseData.getString("status");
            if (status.equals("0")) {
                return true;
            }
            if (!status.equals("0")) {
                ret = false;
            }
        } catch (Exception e) {
            DebugLog.log(e);
            ret = false;
        }
        return ret;
    }

    /**
     * Returns the volume reported for deviceId through op 11, or -1 for a null session, a non-"0"
     * nested status or any exception.
     */
    public static int dmcGetVolume(QCL_Session session, String deviceId)
    {
        int ret = 0;
        if (session == null) {
            return -1;
        }

        try {
            String promoted_value = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
            String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + promoted_value + "func=qrpac&sid=" + session.getSid() + "&op=" + 11 + "&deviceId=" + deviceId;
            DebugLog.log("0401 dmcGetVolume destUrl: " + destUrl);
            String response = ListController.getRequest(destUrl, session, 240);
            DebugLog.log("0401 dmcGetVolume response: " + response);
            JSONObject getResult = new JSONObject(response);
            String status = getResult.getString("status");
            String statusResponse = getResult.getString("response");
            JSONObject responseData = new JSONObject(statusResponse);
            status = responseData.getString("status");
            if (status.equals("0")) {
                // getInt accepts a number or a numeric string; a missing or non-numeric volume
                // throws and gives -1.
                return responseData.getInt("volume");
            } else {
                return -1;
            }
        } catch (Exception e) {
            DebugLog.log(e);
            ret = -1;
        }
        return ret;
    }
}
