package com.zendavel.qsync.controller;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.zendavel.qsync.QsyncApplication;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.common.util.HttpRequestHelper;
import com.zendavel.qsync.filestation.AdInfoResponse;
import com.zendavel.qsync.filestation.CgiResult;
import com.zendavel.qsync.filestation.HttpRequestConfig;
import com.zendavel.qsync.filestation.QtsFileStationDefineValue;
import com.zendavel.qsync.jsonTypeRef.qbox_team_folder_get_member;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.database.data.QCL_PreDownloadInfo;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.dbcontroller.QCL_PreDownloadListController;
import com.lanmetro.common.library.parser.QCL_JsonParser;
import com.lanmetro.debugtools.DebugLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;
import org.json.JSONArray;
import org.json.JSONObject;

public class ListController {

    /**
     * Downloads copy data only while this is true. Clearing it stops the copy loop at the next
     * chunk, and the download methods then return null.
     */
    public static boolean isloading;
    /**
     * Percent done of whichever download wrote last. It is shared by all download methods and
     * reset to 0 when each one starts.
     */
    private static int progressTemp = 0;


    /**
     * Plain GET returning the body text. It returns "" when opening or connecting fails;
     * HttpURLConnection also throws on error status codes when the stream is read.
     */
    public static String getRequest(String url, QCL_Session session, int connectTimeout, int readTimeout) {
        BufferedReader in = null;
        StringBuilder sb = null;
        try {
            String line = "";

            // The branch follows the session's scheme, not the url's. An http url in the https
            // branch fails the cast, and "" is returned.
            if (session.getSSL().equals("https://")) {
                URL destUrl = new URL(url);
                HttpsURLConnection con = (HttpsURLConnection) destUrl.openConnection();
                // With a known server, certificate handling follows that server's ID and its
                // stored certificate-pass flag.
                if(session.getServer() != null)
                    CommonResource.setConnectionInfo(con,session.getServer().getUniqueID(),session.getServer().isSslCertificatePass(),null);
                else
                    CommonResource.setConnectionPass(con,null);

                con.setUseCaches(false);
                con.setDoOutput(false);
                con.setDoInput(true);
                con.setRequestMethod("GET");
                con.setRequestProperty("User-Agent", "QNAP Qsync for Android " + QsyncApplication.getVersion());
                con.setConnectTimeout(connectTimeout);
                con.setReadTimeout(readTimeout);
                con.connect();
                in = new BufferedReader(new InputStreamReader(con.getInputStream()));
            } else {
                URL destUrl = new URL(url);
                HttpURLConnection con = (HttpURLConnection) destUrl.openConnection();
                con.setUseCaches(false);
                con.setDoOutput(false);
                con.setDoInput(true);
                con.setRequestMethod("GET");
                con.setRequestProperty("User-Agent", "QNAP Qsync for Android " + QsyncApplication.getVersion());
                con.setConnectTimeout(connectTimeout);
                con.setReadTimeout(readTimeout);
                con.connect();
                DebugLog.log("Connection_response_code" + con.getResponseCode());
                in = new BufferedReader(new InputStreamReader(con.getInputStream()));
            }

            sb = new StringBuilder();

            // readLine drops line terminators, and each line gets "\n" back. So "\r\n" becomes
            // "\n", and a body without a final newline gains one.
            while ((line = in.readLine()) != null) {
                sb.append(line + "\n");
            }
            in.close();
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return sb != null ? sb.toString() : "";
    }


    public static int getProgress() {
        return progressTemp;
    }

    /**
     * Fetches the item into the temp directory under its own name. A cached copy is reused when
     * its size and recorded NAS time match. Returns null on any failure or cancel, otherwise the
     * file.
     */
    public static File downloadFilefromServer(Context context, QCL_Session session, QCL_FileItem mQCL_FileItem) {
        QCL_PreDownloadListController m_PreDownloadListController = QCL_PreDownloadListController.getInstance(context);
        // The local name also serves as the source_file name sent to the server.
        File tempDestFile = FileController.getTempDirectoryFile(mQCL_FileItem.getName());
        File dir = FileController.getTempDirectoryFile("");
        try {

            progressTemp = 0;

            String strFileName = tempDestFile.getName();
            strFileName = URLEncoder.encode(strFileName, "UTF-8");
            strFileName = replaceBlank(strFileName);

            String strSourcePath = "";
            // A non-empty search path takes precedence over the target path.
            if (mQCL_FileItem.getSearchPath() != null && mQCL_FileItem.getSearchPath().length() > 0) {
                strSourcePath = mQCL_FileItem.getSearchPath();
                strSourcePath = URLEncoder.encode(strSourcePath, "UTF-8");
            } else {
                strSourcePath = mQCL_FileItem.getTargetPath();
                strSourcePath = URLEncoder.encode(strSourcePath, "UTF-8");
            }
            strSourcePath = replaceBlank(strSourcePath);

            if (!dir.exists()) {
                // mkdir creates only the last directory level, so its parent must already exist.
                dir.mkdir();
            }

            if (!tempDestFile.exists()) {
                tempDestFile.createNewFile();

                InputStream mInputStream = null;
                // getSize() must be a plain number string; parsing failures end in the catch and
                // return null.
                float len = Float.parseFloat(mQCL_FileItem.getSize());
                float tempLen = 0;
                DebugLog.log("file length: " + len);
                HttpURLConnection conn = CgiResult.genPostUrlDownloadOneFile(session, strSourcePath, strFileName);
                if (conn != null) {
                    mInputStream = conn.getInputStream();
                }
                // The empty file created above stays on disk. The next call finds it, fails the
                // size check, deletes it and downloads again.
                if (mInputStream == null) {
                    return null;
                }

                FileOutputStream mOutputStream = new FileOutputStream(tempDestFile);
                byte[] data = new byte[8192];
                int count = 0;
                while ((count = mInputStream.read(data)) > 0) {
                    // Checked before each write, so after a cancel the chunk just read is
                    // discarded and the method returns null.
                    if (!isloading) {
                        mOutputStream.close();
                        mInputStream.close();
                        break;
                    }
                    mOutputStream.write(data, 0, count);
                    tempLen += count;
                    // Float ratio scaled to a percent, e.g. 4096 of 16384 bytes gives 25. A size
                    // of "0" makes the ratio infinite, and the int cast then yields
                    // Integer.MAX_VALUE.
                    progressTemp = (int) ((tempLen / len) * 100);
                }

                // Only a finished copy is flushed and closed here; a cancel already closed both
                // streams inside the loop.
                if (isloading) {                        //finish
                    mOutputStream.flush();
                    mOutputStream.close();

                }
                // getTime() must be a millisecond number string, or parseLong throws and null is
                // returned.
                tempDestFile.setLastModified(Long.parseLong(mQCL_FileItem.getTime()));

                // The record is inserted even after a cancel, so a partial file is stored with the
                // current NAS time. Only the size check at reuse keeps such a file from being
                // returned later.
                if (m_PreDownloadListController != null && session != null && session.getServer() != null) {
                    QCL_PreDownloadInfo record = new QCL_PreDownloadInfo();
                    record.setmServeruniqueId(session.getServer().getUniqueID());
                    record.setFileName(tempDestFile.getPath());
                    record.setmLastNASFileTime(mQCL_FileItem.getTime());
                    record.setmLastCacheFileTime(String.valueOf(tempDestFile.lastModified()));
                    m_PreDownloadListController.insert(record);
                }
                if (isloading) {
                    return tempDestFile;
                }

            } else {
                QCL_PreDownloadInfo mQCL_PreDownloadInfoRecord = null;
                if (m_PreDownloadListController != null) {
                    mQCL_PreDownloadInfoRecord = m_PreDownloadListController.query(session.getServer().getUniqueID(), tempDestFile.getPath());
                }
                // reuse the cached copy when its size and NAS time still match
                if (tempDestFile.length() == Long.parseLong(mQCL_FileItem.getSize()) && mQCL_PreDownloadInfoRecord != null && mQCL_PreDownloadInfoRecord.getmLastNASFileTime().equals(mQCL_FileItem.getTime())) {

                    return tempDestFile;
                } else {
                    // If the stale file cannot be deleted, nothing is downloaded and null is
                    // returned.
                    if (tempDestFile.delete()) {
                        tempDestFile.createNewFile();

                        // Same download, progress and record steps as the new-file branch above.
                        InputStream mInputStream = null;
                        float len = Float.parseFloat(mQCL_FileItem.getSize());
                        float tempLen = 0;
                        DebugLog.log("file length: " + len);
                        HttpURLConnection conn = CgiResult.genPostUrlDownloadOneFile(session, strSourcePath, strFileName);
                        if (conn != null) {
                            mInputStream = conn.getInputStream();
                        }
                        if (mInputStream == null) {
                            return null;
                        }

                        FileOutputStream mOutputStream = new FileOutputStream(tempDestFile);
                        byte[] data = new byte[8192];
                        int count = 0;
                        while ((count = mInputStream.read(data)) > 0) {
                            if (!isloading) {
                                mOutputStream.close();
                                mInputStream.close();
                                break;
                            }
                            mOutputStream.write(data, 0, count);
                            tempLen += count;
                            progressTemp = (int) ((tempLen / len) * 100);
                        }

                        if (isloading) {                        //finish
                            mOutputStream.flush();
                            mOutputStream.close();

                        }
                        tempDestFile.setLastModified(Long.parseLong(mQCL_FileItem.getTime()));

                        if (m_PreDownloadListController != null && session != null && session.getServer() != null) {
                            QCL_PreDownloadInfo record = new QCL_PreDownloadInfo();
                            record.setmServeruniqueId(session.getServer().getUniqueID());
                            record.setFileName(tempDestFile.getPath());
                            record.setmLastNASFileTime(mQCL_FileItem.getTime());
                            record.setmLastCacheFileTime(String.valueOf(tempDestFile.lastModified()));
                            m_PreDownloadListController.insert(record);
                        }
                        if (isloading) {
                            return tempDestFile;
                        }
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return null;
    }


    /**
     * Writes to <external storage>/Qsync/tmp/<provider>, replacing any earlier content. Returns
     * null on failure or cancel.
     */
    public static File downloadSubtitlefromServer(QCL_Session session, String sourcePath, String sourceFileName, String provider, String finalLastTimestamp) {
        File tempDestFile = null;
        tempDestFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Qsync/tmp/" + provider);
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Qsync/tmp/");
        try {
            String cgiFile = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
            progressTemp = 0;
            String strFileName = tempDestFile.getName();

            strFileName = sourceFileName;
            strFileName = URLEncoder.encode(strFileName, "UTF-8");
            strFileName = replaceBlank(strFileName);

            String strSourcePath = sourcePath;
            strSourcePath = URLEncoder.encode(strSourcePath, "UTF-8");
            strSourcePath = replaceBlank(strSourcePath);

            if (!dir.exists()) {
                dir.mkdir();
            }

            // Returns false when the file already exists. The stream opened below truncates it
            // either way.
            tempDestFile.createNewFile();

            InputStream mInputStream = null;

            String downloadURL = session.getSSL() + session.getServerHost() + session.getPort() + cgiFile + "func=download&sid=" + session.getSid() + "&isfolder=0&source_path=" + strSourcePath + "&source_file=" + strFileName + "&source_total=" + "1";
            URL destUrl = new URL(downloadURL);
            URLConnection conn = null;
            conn = destUrl.openConnection();

            if (conn != null) {
                mInputStream = conn.getInputStream();
            }
            if (mInputStream == null) {
                return null;
            }
            // Progress needs Content-Length. If the header is missing, parseLong throws, and null
            // is returned after the empty file was already created.
            long len = Long.parseLong(conn.getHeaderField("Content-Length"));
            float tempLen = 0;

            FileOutputStream mOutputStream = new FileOutputStream(tempDestFile);
            byte[] data = new byte[8192];
            int count = 0;
            while ((count = mInputStream.read(data)) > 0) {
                if (!isloading) {
                    mOutputStream.close();
                    mInputStream.close();
                    break;
                }
                mOutputStream.write(data, 0, count);
                tempLen += count;
                progressTemp = (int) ((tempLen / len) * 100);
            }

            if (isloading) {                        //finish
                mOutputStream.flush();
                mOutputStream.close();

            }
            // finalLastTimestamp must be a millisecond number string, or null is returned.
            tempDestFile.setLastModified(Long.parseLong(finalLastTimestamp));
            DebugLog.log(" 1223 downloadSubtitlefromServer()2 tmTime:" + finalLastTimestamp);
            DebugLog.log(" 1223 downloadSubtitlefromServer()2 tempDestFile.lastModified():" + tempDestFile.lastModified());
            if (isloading) {
                return tempDestFile;
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return null;
    }

    /**
     * Same flow as downloadSubtitlefromServer, but against func=subtitle with a fixed index of 0.
     */
    public static File downloadRealtimeSubtitlefromServer(QCL_Session session, String sourcePath, String sourceFileName, String provider, String offset, String finalLastTimestamp) {
        File tempDestFile = null;
        tempDestFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Qsync/tmp/" + provider);
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Qsync/tmp/");
        try {
            String cgiFile = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
            progressTemp = 0;
            String strFileName = sourceFileName;
            strFileName = URLEncoder.encode(strFileName, "UTF-8");
            strFileName = replaceBlank(strFileName);

            sourcePath = URLEncoder.encode(sourcePath, "UTF-8");
            sourcePath = replaceBlank(sourcePath);
            if (!dir.exists()) {
                dir.mkdir();
            }

            tempDestFile.createNewFile();

            InputStream mInputStream = null;

            // offset is appended exactly as given, without URL encoding.
            String downloadURL = session.getSSL() + session.getServerHost() + session.getPort() + cgiFile + "func=subtitle" + "&sid=" + session.getSid() + "&index=" + 0 + "&path=" + sourcePath + "&file_name=" + strFileName + "&offset=" + offset;

            URL destUrl = new URL(downloadURL);
            URLConnection conn = null;
            conn = destUrl.openConnection();

            if (conn != null) {
                mInputStream = conn.getInputStream();
            }
            if (mInputStream == null) {
                return null;
            }
            long len = Long.parseLong(conn.getHeaderField("Content-Length"));
            float tempLen = 0;

            FileOutputStream mOutputStream = new FileOutputStream(tempDestFile);
            byte[] data = new byte[8192];
            int count = 0;
            while ((count = mInputStream.read(data)) > 0) {
                if (!isloading) {
                    mOutputStream.close();
                    mInputStream.close();
                    break;
                }
                mOutputStream.write(data, 0, count);
                tempLen += count;
                progressTemp = (int) ((tempLen / len) * 100);
            }

            if (isloading) {                        //finish
                mOutputStream.flush();
                mOutputStream.close();

            }
            tempDestFile.setLastModified(Long.parseLong(finalLastTimestamp));
            if (isloading) {
                return tempDestFile;
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return null;
    }

    /**
     * Only builds the URL; nothing is requested. The Qsync sid is used when it is non-empty,
     * otherwise the session sid. Returns "" on failure.
     */
    public static String DownloadPath(QCL_Session session, String sourcePath, String sourceFileName) {
        try {
            String cgiFile = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());

            sourcePath = URLEncoder.encode(sourcePath, "UTF-8");
            sourcePath = replaceBlank(sourcePath);

            sourceFileName = URLEncoder.encode(sourceFileName, "UTF-8");
            sourceFileName = replaceBlank(sourceFileName);

            String destUrl = session.getSSL() + session.getServerHost() + session.getPort() +
                    cgiFile + "func=download&sid=" + (session.getQsyncSid().isEmpty() ? session.getSid() : session.getQsyncSid()) +
                    "&isfolder=0&source_path=" + sourcePath + "&source_file=" + sourceFileName + "&source_total=1";

            return destUrl;

        } catch (Exception e) {
            DebugLog.log(e);
        }
        return "";
    }

    /**
     * Always plain http on the WFM port, whatever the session scheme. getWfmPort() gets ":" added
     * here, while getPort() is appended bare elsewhere.
     */
    public static String generateAirplayPath(QCL_Session session, String sourcePath, String sourceFileName) {
        try {
            String cgiFile = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
            sourcePath = URLEncoder.encode(sourcePath, "UTF-8");
            sourcePath = replaceBlank(sourcePath);
            sourceFileName = URLEncoder.encode(sourceFileName, "UTF-8");
            sourceFileName = replaceBlank(sourceFileName);

            String destUrl = "http://" + session.getServerHost() + ":"+
                    session.getWfmPort()+
                    cgiFile + "func=get_viewer&sid=" + session.getSid() +
                    "&isfolder=0&source_path=" + sourcePath + "&source_file=" + sourceFileName + "&source_total=1";

            return destUrl;

        } catch (Exception e) {
            DebugLog.log(e);
        }
        return "";
    }

    // URLEncoder turns spaces into '+'; send them as %20 instead
    public static String replaceBlank(String str) {
        // URLEncoder encodes a literal '+' as %2B, so any '+' left here came from a space: "a b"
        // becomes "a+b" and then "a%20b". A null argument throws.
        if (str.contains("+")) str = str.replace("+", "%20");
        return str;
    }

    /**
     * Posts a stat request and copies media details into the item. Returns false for a null
     * session or any failure. On failure the handler gets the raw response and the wrapped
     * exception.
     */
    public static boolean getMediaFileStat(QCL_Session session, String sourcePath, Context context, Handler handler, QCL_FileItem mQCL_FileItem) {
        if (session == null) {
            return false;
        }
        String response = "";

        try {
            String cgiFile = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
            sourcePath = URLEncoder.encode(sourcePath, "UTF-8");
            sourcePath = replaceBlank(sourcePath);
            String fileName = URLEncoder.encode(mQCL_FileItem.getName(), "UTF-8");
            fileName = replaceBlank(fileName);
            String destUrl = session.getSSL() + session.getServerHost() +
                    session.getPort() + cgiFile + "func=stat&sid=" + session.getSid();

            String postParameter = "&file_total=1&path=" + sourcePath + "&file_name=" + fileName + "&detail=1&media=1";
            DebugLog.log("destUrl: " + session.getSSL() + session.getServerHost() + session.getPort() + cgiFile + "func=stat" + postParameter);
            response = HttpRequestHelper.post(destUrl, session, postParameter);
            DebugLog.log("response: " + response);

            // An empty or non-JSON response throws here and takes the failure path.
            JSONObject jsonObject = new JSONObject(response);
            HashMap<String, String> videoList=new HashMap<>();
            // rtt_support is kept in the same map as the stream entries.
            if (jsonObject.has("rtt_support")) {
                videoList.put("rtt_support",jsonObject.getString("rtt_support"));
            }

            // "datas" must be present. When the array holds several entries, later ones overwrite
            // earlier values.
            JSONArray jsonArray = new JSONArray(jsonObject.getString("datas").toString());
            for (int jndex = 0; jndex < jsonArray.length();
                 jndex++) {
                JSONObject jsonObject1 = jsonArray.getJSONObject(jndex);
                if (jsonObject1.has("width")) {
                    // Values arrive as strings. A non-numeric one throws, which leaves the item
                    // partly updated and skips setVideoSupportInfo.
                    mQCL_FileItem.setWidth(Integer.parseInt(jsonObject1.getString("width")));
                }
                if (jsonObject1.has("height")) {
                    mQCL_FileItem.setHeight(Integer.parseInt(jsonObject1.getString("height")));
                }
                if (jsonObject1.has("duration")) {
                    mQCL_FileItem.setDuration(jsonObject1.getString("duration"));
                }
                if (jsonObject1.has("bitrate")) {
                    mQCL_FileItem.setBitrate(jsonObject1.getString("bitrate"));
                }
                if (jsonObject1.has("vcodec")) {
                    mQCL_FileItem.setVideoCodec(jsonObject1.getString("vcodec"));
                }
                if (jsonObject1.has("acodec")) {
                    mQCL_FileItem.setAudioCodec(jsonObject1.getString("acodec"));
                }
                if (jsonObject1.has("rotate")) {
                    mQCL_FileItem.setRotate(jsonObject1.getString("rotate"));
                }
                // This tests the object's JSON text, so it also matches a name that appears only
                // inside a value. getString then throws and the whole call returns false.
                if(jsonObject1.toString().contains("mp4_240")){
                    videoList.put("mp4_240",jsonObject1.getString("mp4_240"));
                }
                if(jsonObject1.toString().contains("mp4_360")){
                    videoList.put("mp4_360",jsonObject1.getString("mp4_360"));
                }
                if(jsonObject1.toString().contains("mp4_480")){
                    videoList.put("mp4_480",jsonObject1.getString("mp4_480"));
                }
                if(jsonObject1.toString().contains("mp4_720")){
                    videoList.put("mp4_720",jsonObject1.getString("mp4_720"));
                }
                if(jsonObject1.toString().contains("flv_720")){
                    videoList.put("flv_720",jsonObject1.getString("flv_720"));
                }
                if(jsonObject1.toString().contains("mp4_1080")){
                    videoList.put("mp4_1080",jsonObject1.getString("mp4_1080"));
                }
            }
            // Set only when every entry parsed, so a failure leaves the previous support info in
            // place.
            mQCL_FileItem.setVideoSupportInfo(videoList);
        } catch (Exception e) {
            DebugLog.log(e);
            if (handler != null) {
                Message msg = Message.obtain();
                if (msg != null) {
                    Bundle extData = new Bundle();
                    extData.putString("response", response);
                    msg.obj = new Exception(e);
                    msg.setData(extData);
                    handler.sendMessage(msg);
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Returns the response's numeric status. Returns -1 for an empty response, a missing or
     * non-numeric status, or any failure.
     */
    @Deprecated
    public static int setSyncStart(QCL_Session mSession, Context context, Handler handler, QBW_CommandResultController mResultController) {

        try {
            CgiResult mCgiResult = new CgiResult(context);
            String response = mCgiResult.setSyncStart(mSession.getServerHost(), String.valueOf(mSession.getPortInt()), mSession.getSid(), getQsyncChannelValue(mSession, mSession.getServerHost()), mSession.getServer(), 30000, mResultController);
            DebugLog.log("response: " + response);
            if (!response.equals("")) {
                QCL_JsonParser mQCL_JsonParser = new QCL_JsonParser(response);
                if (!mQCL_JsonParser.getTagValue("status").equals("")) {
                    return Integer.parseInt(mQCL_JsonParser.getTagValue("status"));
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);

        }
        return -1;
    }

    /**
     * Same result rules as setSyncStart.
     */
    @Deprecated
    public static int setSyncDone(QCL_Session mSession, Context context, Handler handler, QBW_CommandResultController mResultController) {
        try {
            CgiResult mCgiResult = new CgiResult(context);
            String response = mCgiResult.setSyncDone(mSession.getServerHost(), String.valueOf(mSession.getPortInt()), mSession.getSid(), 1, mSession.getServer(), 30000, mResultController);
            DebugLog.log("response: " + response);
            if (!response.equals("")) {
                QCL_JsonParser mQCL_JsonParser = new QCL_JsonParser(response);
                if (!mQCL_JsonParser.getTagValue("status").equals("")) {
                    return Integer.parseInt(mQCL_JsonParser.getTagValue("status"));
                }
            }


        } catch (Exception e) {
            DebugLog.log(e);

        }
        return -1;
    }

    /**
     * Null for a null session or context, an empty response, or an unparseable one.
     */
    public static AdInfoResponse getAdInfo(QCL_Session mSession, Context context, Handler handler, QBW_CommandResultController mResultController) {
        if (mSession == null || context == null) {
            return null;
        }
        AdInfoResponse mAdInfoResponse = null;
        try {
            CgiResult mCgiResult = new CgiResult(context);
            String response = mCgiResult.getAdInfo(mSession.getServerHost(), String.valueOf(mSession.getPortInt()), mSession.getSid(), mSession.getServer(), 30000, mResultController);
            DebugLog.log("response: " + response);
            if (!response.equals("")) {
                Gson gson = new Gson();
                mAdInfoResponse = gson.fromJson(response, AdInfoResponse.class);
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return mAdInfoResponse;
    }

    /**
     * Null for a null session or context, an empty response, or a parse failure.
     */
    public static qbox_team_folder_get_member getShareMemberInfo(QCL_Session mSession, Context context, String path, int start, int limit, QtsFileStationDefineValue.UserType type, String order_field, String order_direction, String keyword, Handler handler, QBW_CommandResultController mResultController) {
        if (mSession == null || context == null) {
            return null;
        }
        qbox_team_folder_get_member mQbox_team_folder_get_member = null;
        try {
            CgiResult mCgiResult = new CgiResult(context);
            String response = mCgiResult.getShareMember(mSession.getServerHost(), String.valueOf(mSession.getPortInt()), mSession.getSid(),
                    path, start, limit, type, order_field, order_direction, keyword, mSession.getServer(), 30000, mResultController);
            DebugLog.log("response: " + response);
            if (!response.equals("")) {
                ObjectMapper objectMapper = new ObjectMapper();
                // Unknown fields are ignored, and field names match regardless of case.
                objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                objectMapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES,true);
                mQbox_team_folder_get_member = objectMapper.readValue(response, qbox_team_folder_get_member.class);
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return mQbox_team_folder_get_member;
    }
}
