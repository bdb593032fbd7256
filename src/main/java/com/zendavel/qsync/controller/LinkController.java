/*
 * Builds request URLs from the session's scheme, host and port and sends them with
 * HttpRequestHelper.get to list, create, confirm and delete download links for files. The three
 * create methods use the same two-step flow. First, a get_share_link request returns link URLs, an
 * expire_time and, optionally, ssid and link_name. Then a second request either updates the share
 * as a single link, when the firmware check against 4.1.0 passes and an ssid came back, or
 * confirms every returned link through share_file. replaceBlank turns the "+" that URLEncoder
 * produces for a space into "%20" before a value goes into a query string. All methods are static
 * and keep no state between calls.
 */
package com.zendavel.qsync.controller;

import android.content.Context;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.zendavel.qsync.common.util.HttpRequestHelper;
import com.zendavel.qsync.filestation.HttpRequestConfig;
import com.zendavel.qsync.jsonTypeRef.get_share_list;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.debugtools.DebugLog;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every URL starts with session.getSSL(), getServerHost() and getPort() joined with nothing
 * between them, so any "://" or ":" separators must already be part of those values.
 */
public class LinkController {

    /**
     * Fetches every share in one GET request (start=0, limit=65535, ascending by filename) and
     * returns the rows that the registered deserializer builds. Each call returns a new list. The
     * list is empty when the request or the parse fails before any item is added.
     */
    public static ArrayList<HashMap<String,Object>> getLinkList(Context context, QCL_Session session){
        ArrayList<HashMap<String,Object>> datas = new ArrayList<HashMap<String,Object>>();
        String httpURL =
                session.getSSL()+
                        session.getServerHost()+
                        session.getPort()+
                        "/cgi-bin/qsync/qsyncsrv.cgi?func=get_share_list" +
                        "&sid="+session.getSid()+
                        "&dir=ASC&limit=65535&sort=filename&start=0";

        String jsonString = HttpRequestHelper.get(httpURL, session);
        DebugLog.log("jsonString: "+jsonString);

        try{
            ObjectMapper mapper = new ObjectMapper();
            // Ignoring unknown properties lets extra fields in the server's JSON pass without an
            // exception. The next line makes field-name matching case-insensitive.
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            mapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
            SimpleModule module = new SimpleModule();
            // The deserializer fills datas while the response is parsed
            module.addDeserializer(get_share_list.Datas.class, new get_share_list.ShareLinkItemCreator(context,datas));
            mapper.registerModule(module);
            // The returned get_share_list object is discarded; the only result the caller sees is
            // what ShareLinkItemCreator added to datas.
            mapper.readValue(jsonString, get_share_list.class);
        }catch (Exception e){
            // Any failure is logged and swallowed, including a null or malformed jsonString. Rows
            // added before the failure stay in datas and are still returned.
            DebugLog.log(e);
        }

        return datas;
    }

    /**
     * Creates links that expire after a span of days plus hours. createDays, expireInHour and
     * linkToView are put into both URLs by string conversion, and linkToView must be non-null
     * because toString() is called on it. Returns the raw, unencoded link URLs from the server, or
     * a single trimmed URL on the ssid path. If anything throws before the loop over the response
     * fills links, the method returns an empty list.
     */
    public static ArrayList<String> createLinkByExpireInTime(QCL_Session session, ArrayList<QCL_FileItem> linkFileList, String fileFolder, Object createDays, Object expireInHour, Object linkToView, boolean isSSL, String accessCode) {
        ArrayList<String> links = new ArrayList<String>();
        ArrayList<String> encodedLinks = new ArrayList<String>();
        try {
            // cgiFile depends on the server version and is followed directly by "func=", so the
            // value must already end with the query separator.
            String cgiFile = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());

            String httpURL = "";
            String confirmHttpURL = "";
            String expireTime = "";
            String str = "";

            // The folder is encoded once and reused in both requests. For example, "/Public/My
            // Docs" becomes "%2FPublic%2FMy+Docs" from URLEncoder, and then
            // "%2FPublic%2FMy%20Docs" after replaceBlank.
            String filename = URLEncoder.encode(fileFolder, "UTF-8");
            filename = replaceBlank(filename);
            String qsyncSid = session.getSid();
            // Folders under this prefix are addressed with the session's separate QsyncSid instead
            // of the login sid, and that choice applies to both the create request and the confirm
            // request.
            if(fileFolder.startsWith("/home/.Qsync")){
                qsyncSid = session.getQsyncSid();
            }
            int randomInt = new Random().nextInt(10000000);
            httpURL =
                    session.getSSL()+
                    session.getServerHost()+
                    session.getPort()+
                    cgiFile +
                            "func=get_share_link" +
                            "&sid="+qsyncSid+
                            "&network_type=internet"+
                            "&download_type=create_download_link"+
                            "&day="+createDays+
                            "&hostname="+linkToView.toString()+
                            "&hour="+expireInHour+
                            "&valid_duration=period_of_time"+
                            "&path="+filename+
                            "&c=1";
            // Adds one file_name parameter per item, in list order; file_total is the list size.
            // An empty list sends no file_name and file_total=0.
            for(QCL_FileItem fileItem:linkFileList){
                String linkName = URLEncoder.encode(fileItem.getName(), "UTF-8");
                linkName = replaceBlank(linkName);

                httpURL += "&file_name="+linkName;
            }
            httpURL += "&file_total=" + linkFileList.size();
            if(isSSL)
                httpURL += "&ssl=true";
            else
                httpURL += "&ssl=false";
            // A null or empty access code disables protection. str keeps the exact same fragment
            // so the second request repeats the same access settings. The code is appended as
            // given, not URL-encoded.
            if (accessCode != null && accessCode.length() > 0){
                httpURL += "&access_enabled=true"+
                        "&include_access_code=true" +
                        "&access_code=" + accessCode;
                str = "&access_enabled=true"+
                        "&include_access_code=true" +
                        "&access_code=" + accessCode;
            } else {
                httpURL += "&access_enabled=false"+
                        "&include_access_code=false";
                str = "&access_enabled=false"+
                        "&include_access_code=false";
            }
            DebugLog.log("httpURL: "+httpURL);
            String response = HttpRequestHelper.get(httpURL, session);
            DebugLog.log("response: "+response);

            // getString and getJSONArray throw if expire_time or links is missing. Control then
            // jumps to the catch, so no confirm request is sent and links is still empty.
            JSONObject responseObj = new JSONObject(response);
            expireTime = responseObj.getString("expire_time");
            JSONArray linkArray = responseObj.getJSONArray("links");
            ArrayList<String> files = new ArrayList<String>();
            String ssid = "";
            String linkName = "";

        // ssid and link_name are optional. A missing ssid leaves an empty string, which forces the
        // share_file branch below. link_name is encoded here because it is only used inside a URL.
        if (responseObj.has("ssid")) {
                ssid = responseObj.getString("ssid");
            }
        if (responseObj.has("link_name")) {
                linkName = responseObj.getString("link_name");
                linkName = URLEncoder.encode(linkName, "UTF-8");
                linkName = replaceBlank(linkName);
            }
            // Fills three parallel lists in response order: links holds the raw URLs for the
            // caller, while encodedLinks and files hold encoded values for the confirm URL. Index
            // j refers to the same response entry in each list.
            for (int j = 0; j < linkArray.length(); j++) {
                JSONObject linkItem = linkArray.getJSONObject(j);
                String link = linkItem.getString("link_url");
                String filename1 = linkItem.getString("filename");
                String encodedLink = URLEncoder.encode(link, "UTF-8");
                encodedLink = replaceBlank(encodedLink);
                String encodedFilename = URLEncoder.encode(filename1, "UTF-8");
                encodedFilename = replaceBlank(encodedFilename);
                links.add(link);
                encodedLinks.add(encodedLink);
                files.add(encodedFilename);
            }
            // Firmware with shared ssid support: update the share as one link
            if ( QCL_FirmwareParserUtil.validNASFWversion( "4.1.0", session.getFirmwareVersion()) && (ssid.length() > 0)) {
           if (links.size() > 0){
                    String url = links.get(0);
                    if (url.contains("&fid=")) {
                        url = url.substring(0, url.indexOf("&fid="));
                    }
                    DebugLog.log("url: "+url);
                    links.clear();
                    links.add(url);
                }
                // Updates the share through its ssid with file_total=1, reusing the server's
                // expire_time, the encoded link_name and the access fragment str. No file_name or
                // link_url parameters are sent on this path.
                confirmHttpURL = session.getSSL() +
                        session.getServerHost() +
                        session.getPort() + cgiFile +
                                "func=update_share_link" +
                                "&sid="+qsyncSid +
                                "&ssids="+ssid +
                                "&link_name="+ linkName +
                                "&valid_duration=period_of_time" +
                                "&day=" + createDays +
                                "&hour=" + expireInHour +
                                str +
                                "&hostname=" + linkToView.toString() +
                                "&ssl=" + isSSL +
                                "&path=" + filename +
                                "&network_type=internet" +
                                "&expire_time=" + expireTime +
                                "&file_total=1";
            }
        else{
                // Confirms each link separately. The file names come from the server's response
                // (files), not from linkFileList, and file_total equals files.size(). One link_url
                // is added for each encoded link, in the same order.
                confirmHttpURL =
                        session.getSSL()+
                                session.getServerHost()+
                                session.getPort()+cgiFile+
                                "func=share_file" +
                                "&sid="+ qsyncSid+
                                "&download_type=create_download_link"+
                                "&valid_duration=period_of_time"+
                                "&day="+createDays+
                                "&hour="+expireInHour+
                                str+
                                "&hostname="+linkToView.toString()+
                                "&ssl="+isSSL+
                                "&path="+filename+
                                "&network_type=internet"+
                                "&expire_time="+expireTime;
                for(String fileName :files){
                    confirmHttpURL += "&file_name="+fileName;
                }
                confirmHttpURL += "&file_total=" + files.size();
                for(String encodedLink :encodedLinks){
                    confirmHttpURL += "&link_url="+encodedLink;
                }
            }
            DebugLog.log("confirmHttpURL: "+confirmHttpURL);
            // The confirm response is only logged and never parsed, so a rejected confirmation
            // does not change the list returned to the caller.
            String confirmResponse = HttpRequestHelper.get(confirmHttpURL, session);
            DebugLog.log("response: "+confirmResponse);
        } catch (Exception e) {
            DebugLog.log(e);
        }
        // On the share_file path, the returned list holds one URL per response entry; on the
        // update path it holds at most one.
        return links;
    }

    /**
     * Same two-step flow as createLinkByExpireInTime, but the expiry is an absolute datetime
     * string given by the caller. expireTime must be non-null: URLEncoder.encode throws on null,
     * the catch logs the error and an empty list is returned.
     */
    public static ArrayList<String> createLinkByExpireUntilDateTime(QCL_Session session, ArrayList<QCL_FileItem> linkFileList, String fileFolder, String expireTime, Object linkToView, boolean isSSL, String accessCode) {
        ArrayList<String> links = new ArrayList<String>();
        ArrayList<String> encodedLinks = new ArrayList<String>();
        try {
            String cgiFile = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());

            String httpURL = "";
            String confirmHttpURL = "";
            String str = "";
            String theExpireTime = "";

            String qsyncSid = session.getSid();
            if(fileFolder.startsWith("/home/.Qsync")){
                qsyncSid = session.getQsyncSid();
            }
            String filename = URLEncoder.encode(fileFolder, "UTF-8");
            filename = replaceBlank(filename);
            // The caller's datetime is encoded the same way as the folder, so a space in it is
            // sent as %20.
            String expireTimeEnc = URLEncoder.encode(expireTime, "UTF-8");
            expireTimeEnc = replaceBlank(expireTimeEnc);
            int randomInt = new Random().nextInt(10000000);
            // valid_duration=specific_time tells the server to read the "&datetime" and "="
            // pieces, which join into an ordinary datetime= parameter. The hostname parameter is
            // added here, before the file list, unlike the by-time variant.
            httpURL =
                    session.getSSL()+
                            session.getServerHost()+
                            session.getPort()+
                            cgiFile +
                                    "func=get_share_link" +
                                    "&sid="+qsyncSid+
                                    "&download_type=create_download_link"+
                                    "&network_type=internet"+
                                    "&valid_duration=specific_time"+
                                    "&datetime"+
                                    "="+expireTimeEnc+
                                    "&path="+filename+
                                    "&c=1"+
                                    "&hostname="+linkToView.toString();
            for(QCL_FileItem fileItem: linkFileList){
                String fn = URLEncoder.encode(fileItem.getName(), "UTF-8");
                fn = replaceBlank(fn);
                httpURL += "&file_name="+fn;
            }
            httpURL += "&file_total=" + linkFileList.size();
            if(isSSL)
                httpURL += "&ssl=true";
            else
                httpURL += "&ssl=false";
            if (accessCode != null && accessCode.length() > 0){
                httpURL += "&access_enabled=true"+
                        "&include_access_code=true" +
                        "&access_code=" + accessCode;
                str = "&access_enabled=true"+
                        "&include_access_code=true" +
                        "&access_code=" + accessCode;
            } else {
                httpURL += "&access_enabled=false"+
                        "&include_access_code=false";
                str = "&access_enabled=false"+
                        "&include_access_code=false";
            }
            DebugLog.log("httpURL: "+httpURL);
            String response = HttpRequestHelper.get(httpURL, session);
            DebugLog.log("response: "+response);
            JSONObject responseObj = new JSONObject(response);
            // The server's expire_time is stored separately from the caller's expireTime. The
            // confirm request sends both: the caller's value as datetime and the server's value as
            // expire_time.
            theExpireTime = responseObj.getString("expire_time");
            JSONArray linkArray = responseObj.getJSONArray("links");
            ArrayList<String> files = new ArrayList<String>();
            String ssid = "";
            String linkName = "";
        if (responseObj.has("ssid")) {
                ssid = responseObj.getString("ssid");
            }
        if (responseObj.has("link_name")) {
                linkName = responseObj.getString("link_name");
                linkName = URLEncoder.encode(linkName, "UTF-8");
                linkName = replaceBlank(linkName);
            }
            for (int j = 0; j < linkArray.length(); j++) {
                JSONObject linkItem = linkArray.getJSONObject(j);
                String link = linkItem.getString("link_url");
                String filename1 = linkItem.getString("filename");
                String encodedLink = URLEncoder.encode(link, "UTF-8");
                encodedLink = replaceBlank(encodedLink);
                String encodedFilename = URLEncoder.encode(filename1, "UTF-8");
                encodedFilename = replaceBlank(encodedFilename);
                links.add(link);
                encodedLinks.add(encodedLink);
                files.add(encodedFilename);
            }
            DebugLog.log("expireTime: "+theExpireTime);
            // Firmware with shared ssid support: update the share as one link
        if (QCL_FirmwareParserUtil.validNASFWversion("4.1.0",session.getFirmwareVersion()) && (ssid.length() > 0)) {
           if (links.size() > 0) {
                    String str1 = links.get(0);
                    // Same "&fid=" trimming as in createLinkByExpireInTime. For example,
                    // "a?ssid=x&fid=2" becomes "a?ssid=x".
                    String str2 = str1.contains("&fid=") ? str1.substring(0, str1.indexOf("&fid=")) : str1;
                    DebugLog.log("url: " + str2);
                    links.clear();
                    links.add(str2);
                }
                // Update request for the specific_time case; it carries the encoded datetime
                // instead of day and hour.
                confirmHttpURL = session.getSSL() +
                        session.getServerHost() +
                        session.getPort() + cgiFile +
                                "func=update_share_link" +
                                "&sid="+ qsyncSid +
                                "&ssids="+ ssid +
                                "&link_name=" + linkName +
                                "&valid_duration=specific_time" +
                                "&datetime="+expireTimeEnc +
                                 str +
                                "&hostname=" + linkToView.toString() +
                                "&ssl=" + isSSL +
                                "&path=" + filename +
                                "&network_type=internet" +
                                "&expire_time=" + theExpireTime +
                                "&file_total=1";
            }
        else {
                // share_file confirmation with the specific_time fields. file_name and link_url
                // are repeated per response entry, as in the by-time variant.
                confirmHttpURL =
                        session.getSSL()+
                                session.getServerHost()+
                                session.getPort()+cgiFile+
                                "func=share_file" +
                                "&sid="+qsyncSid+
                                "&download_type=create_download_link"+
                                "&valid_duration=specific_time"+
                                "&datetime="+expireTimeEnc+
                                str +
                                "&hostname="+linkToView.toString()+
                                "&ssl="+isSSL+
                                "&path="+filename+
                                "&network_type=internet"+
                                "&expire_time="+theExpireTime;
                for(String fileName :files){
                    confirmHttpURL += "&file_name="+fileName;
                }
                confirmHttpURL += "&file_total="+files.size();
                for(String encodedLink :encodedLinks){
                    confirmHttpURL += "&link_url="+encodedLink;
                }
            }
            DebugLog.log("confirmHttpURL: "+confirmHttpURL);
            String confirmResponse = HttpRequestHelper.get(confirmHttpURL, session);
            DebugLog.log("response: "+confirmResponse);
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return links;
    }

    /**
     * Creates links with no expiry. Unlike the other create methods, it always calls the fixed
     * utilRequest.cgi path instead of the version-dependent cgiFile, and it sends
     * valid_duration=forever with expire_time=0.
     */
    public static ArrayList<String> createLinkByAlwaysValid(QCL_Session session, ArrayList<QCL_FileItem> linkFileList, String fileFolder, Object linkToView, boolean isSSL, String accessCode) {
        DebugLog.log("fileFolder: "+fileFolder);
        String httpURL = "";
        String theExpireTime = "";
        ArrayList<String> links = new ArrayList<String>();
        ArrayList<String> encodedLinks = new ArrayList<String>();
        try {
            String str = "";
            String qsyncSid = session.getSid();
            if(fileFolder.startsWith("/home/.Qsync")){
                qsyncSid = session.getQsyncSid();
            }
            String filename = URLEncoder.encode(fileFolder, "UTF-8");
            filename = replaceBlank(filename);

            String urlPrefix = "";
            // The prefix already contains "?func=get_share_link", so every later parameter starts
            // with "&".
            urlPrefix =
                    session.getSSL()+
                            session.getServerHost()+
                            session.getPort()+"/cgi-bin/filemanager/utilRequest.cgi?func=get_share_link";
            httpURL =
                    urlPrefix +
                            "&sid="+qsyncSid+
                            "&download_type=create_download_link"+
                            "&valid_duration=forever"+
                            "&network_type=internet"+
                            "&expire_time=0"+
                            "&path="+filename+
                            "&c=1"+
                            "&hostname="+linkToView.toString();
            for(QCL_FileItem fileItem:linkFileList){
                String linkName = URLEncoder.encode(fileItem.getName(), "UTF-8");
                linkName = replaceBlank(linkName);

                httpURL += "&file_name="+linkName;
            }
            httpURL += "&file_total=" + linkFileList.size();
            if(isSSL)
                httpURL += "&ssl=true";
            else
                httpURL += "&ssl=false";
            if (accessCode != null && accessCode.length() > 0) {
                httpURL += "&access_enabled=true"+
                        "&include_access_code=true" +
                        "&access_code=" + accessCode;
                str = "&access_enabled=true"+
                        "&include_access_code=true" +
                        "&access_code=" + accessCode;
            } else {
                httpURL += "&access_enabled=false"+
                        "&include_access_code=false";
                str = "&access_enabled=false"+
                        "&include_access_code=false";
            }
            DebugLog.log("httpURL: "+httpURL);
            String response = HttpRequestHelper.get(httpURL, session);
            DebugLog.log("response: "+response);
            JSONObject responseObj = new JSONObject(response);
            // expire_time is still required in the response even though the request asked for no
            // expiry; if it is missing, the catch returns an empty list.
            theExpireTime = responseObj.getString("expire_time");
            JSONArray linkArray = responseObj.getJSONArray("links");
            ArrayList<String> files = new ArrayList<String>();
            String ssid = "";
            String linkName = "";
        if (responseObj.has("ssid")) {
                ssid = responseObj.getString("ssid");
            }
        if (responseObj.has("link_name")) {
                linkName = responseObj.getString("link_name");
                linkName = URLEncoder.encode(linkName, "UTF-8");
                linkName = replaceBlank(linkName);
            }
            for (int j = 0; j < linkArray.length(); j++) {
                JSONObject linkItem = linkArray.getJSONObject(j);
                String link = linkItem.getString("link_url");
                String filename1 = linkItem.getString("filename");

                String encodedLink = URLEncoder.encode(link, "UTF-8");
                encodedLink = replaceBlank(encodedLink);
                String encodedFilename = URLEncoder.encode(filename1, "UTF-8");
                encodedFilename = replaceBlank(encodedFilename);

                links.add(link);
                encodedLinks.add(encodedLink);
                files.add(encodedFilename);
            }
            DebugLog.log("expireTime: "+theExpireTime);
            String confirmHttpURL = "";

            // Firmware with shared ssid support: update the share as one link
        if (QCL_FirmwareParserUtil.validNASFWversion("4.1.0",session.getFirmwareVersion()) && (ssid.length() > 0)) {
           // Keeps only the first link with its "&fid=" suffix removed, in the same way as the
           // other create methods.
           if( links.size() > 0 ){
                    String url = links.get(0);
                    if(url.contains("&fid=")) {
                        url = url.substring(0, url.indexOf("&fid="));
                    }
                    DebugLog.log("url: "+url);
                    links.clear();
                    links.add(url);
                }
                // The query is built in two steps: first the file_total=1, ssids and option=1
                // fragment, then that fragment is wrapped with the prefix and the remaining
                // fields. This update sends no path or expire_time, and it fixes
                // allowUpload=false.
                confirmHttpURL = "&file_total="+1+"&ssids="+ssid+"&option="+1;
                confirmHttpURL = session.getSSL()+session.getServerHost()+session.getPort()
                        +"/cgi-bin/filemanager/utilRequest.cgi?func=update_share_link"+confirmHttpURL+
                        "&ssl="+isSSL
                        +"&include_access_code=false"+"&valid_duration=forever"+"&hostname="+linkToView.toString()+
                        "&allowUpload=false"+"&link_name="+linkName+str+
                        "&sid="+qsyncSid;
            }
        else {
                // share_file confirmation on utilRequest.cgi. It repeats file_name and link_url
                // per response entry and sends the server's expire_time.
                confirmHttpURL =
                        session.getSSL()+
                                session.getServerHost()+
                                session.getPort()+
                                "/cgi-bin/filemanager/utilRequest.cgi?func=share_file"+
                                "&sid="+qsyncSid+
                                "&download_type=create_download_link"+
                                "&valid_duration=forever"+
                                str +
                                "&hostname="+linkToView.toString()+
                                "&ssl="+isSSL+
                                "&path="+filename+
                                "&network_type=internet"+
                                "&expire_time="+theExpireTime;
                for(String fileName :files){
                    confirmHttpURL += "&file_name="+fileName;
                }
                confirmHttpURL += "&file_total="+files.size();
                for(String encodedLink :encodedLinks){
                    confirmHttpURL += "&link_url="+encodedLink;
                }
            }
            DebugLog.log("confirmHttpURL: "+confirmHttpURL);
            // As in the other create methods, the confirm response is only logged, and links is
            // returned whatever the confirmation result.
            String confirmResponse = HttpRequestHelper.get(confirmHttpURL, session);
            DebugLog.log("response: "+confirmResponse);
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return links;
    }

    /**
     * Sends a share_file request that carries only the login sid. The folder argument is not part
     * of the URL, and the response is discarded.
     */
    public static void confirmLink(QCL_Session session, String fileFolder){
        String cgiFile = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());

        String confirmHttpURL = "";
            confirmHttpURL =
                    session.getSSL()+
                            session.getServerHost()+
                            session.getPort()+cgiFile+
                            "func=share_file"+
                            "&sid="+session.getSid();
            HttpRequestHelper.get(confirmHttpURL, session);
    }

    /**
     * Deletes a single share by download_link with file_total=1. link is appended unchanged, so
     * any reserved characters in it must already be encoded by the caller. The response is
     * discarded.
     */
    public static void deleteLink(QCL_Session session, String link) {

        String httpURL = "";
        httpURL =
                session.getSSL()+
                        session.getServerHost()+
                        session.getPort()+"/cgi-bin/filemanager/utilRequest.cgi?func=delete_share"+
                "&sid="+session.getSid()+
                "&file_total=1&download_link="+link;

        HttpRequestHelper.get(httpURL, session);
    }

    /**
     * Deletes a share by its ssid, with file_total=1. The ssid is appended unchanged and the
     * response is discarded.
     */
    public static void deleteLinkBySSID(QCL_Session session, String ssid){
        String httpURL = "";
        httpURL =
                session.getSSL()+
                        session.getServerHost()+
                        session.getPort()+"/cgi-bin/filemanager/utilRequest.cgi?func=delete_share"+
                "&sid="+session.getSid()+
                "&file_total=1&ssids="+ssid;
        HttpRequestHelper.get(httpURL, session);
    }

    /**
     * Works only on output from URLEncoder, where a literal "+" has already become "%2B". Any
     * remaining "+" therefore stands for a space, and only spaces change: "a b" becomes "a+b",
     * then "a%20b", while "a+b" stays "a%2Bb". A null argument throws.
     */
    private static String replaceBlank(String str) {
        String dest;
        if (str.contains("+")) {
            dest = str.replace("+", "%20");
        }
        else{
            dest = str;
        }
        return dest;
    }
}
