/*
 * Talks to a cloud account portal over HTTPS for the app: it signs a user in through OAuth grant
 * types, reads and updates the signed-in user's profile, and signs out. The constructor reads the
 * app id, key, name, package and redirect URL from an asset file. Requests send the app id and
 * version as headers, and most also send the OS release, Android ID and device model. Hosts come
 * from getAccountConnectionDomain, which combines the static site type with whether the device is
 * in China. connector (GET) and connectorByPost (POST) share one retry rule for 5xx codes and one
 * handling of 4xx bodies, while putByJson sends a single PUT; all three use the one mConnection
 * field and release it when done. fetchQidMeInfo fills the profile fields that the getters read,
 * refreshing the token through signInQid when the portal answers code 1013001, and signOutQid
 * revokes a token and can clear stored state.
 */
package com.lanmetro.customerportallibrary.tutkcontroller;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.lanmetro.common.library.startupwizard.QCL_RegionUtil;
import com.lanmetro.common.library.login.QCL_CloudInfo;
import com.lanmetro.common.library.login.QCL_CloudUtil;
import com.lanmetro.common.library.util.QCL_AndroidDevice;
import com.lanmetro.customerportallibrary.tutkcontroller.exception.CloudHttp4XxException;
import com.lanmetro.customerportallibrary.tutkcontroller.exception.CloudHttp5XxException;
import com.lanmetro.customerportallibrary.util.QCP_QIDInfoStroageUtil;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.debugtools.DebugToast;
import com.zendavel.tutkcontroller.definevalue.CloudDeviceConnectionInfo;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance keeps the tokens and profile left by its last call, so the getters reflect
 * whichever fetchQidMeInfo or signOutQid ran last on this object.
 */
public class VlinkController1_1 {
    /**
     * Counts retries after the first attempt: with 3, connector and connectorByPost make at most
     * four requests on 5xx answers and sleep 1, 2 and 3 seconds between them.
     */
    private final static int MAX_API_RETRY = 3;
    /**
     * Result codes for callers; fetchQidMeInfo returns QID_SUCESS, QID_SERVER_FAIL or
     * QID_TOKEN_INVALID.
     */
    public static final int NO_NETWORK = 3;
    public static final int QID_SERVER_FAIL = 1;
    public static final int QID_TOKEN_INVALID = 2;
    public static final int QID_SUCESS = 0;
    /**
     * Milliseconds; putContactId divides it by 1000 because putByJson expects seconds.
     */
    public static final int CONNECT_TIMEOUT_10SECOND = 10000;

    /**
     * Appended to ME_INFO, which already ends in '?', so a token abc gives
     * /v1.2/me?access_token=abc.
     */
    private final static String ACCESS_TOKEN = "access_token=%s";

    /**
     * Header names sent with portal requests, in order: app version, app id,
     * Build.VERSION.RELEASE, the Android ID and the model from getDeviceModelName.
     */
    private final static String REQUEST_PROPERTY_APP_VER = "X-QNAP-APP-VER";
    private final static String REQUEST_PROPERTY_APP_ID = "X-QNAP-APP-ID";
    private final static String REQUEST_PROPERTY_FIRMWARE_VERSION = "X-QNAP-FIRMWARE";
    private final static String REQUEST_PROPERTY_DEVICE_HARDWARE_ID = "X-QNAP-DIGEST";
    private final static String REQUEST_PROPERTY_DEVICE_MODEL = "X-QNAP-MODEL";

    /**
     * Keyed by mPackageName; the constructor puts one entry in each map, so a lookup under any
     * other key gives null.
     */
    private HashMap<String, String> mAppNameMap = new HashMap<>();
    private HashMap<String, String> mAppIdMap = new HashMap<>();
    private HashMap<String, String> mAppKeyMap = new HashMap<>();
    /**
     * Copied from the package_name line of the asset, not from the Context, so it can differ from
     * the installed package name.
     */
    private String mPackageName = "";
    private Context mContext = null;
    /**
     * Filled from PackageInfo.versionName; stays empty when the context is null or the package
     * lookup fails.
     */
    private String mAppVersion = "";
    private String mAppPackageName = "";
    private String mAppName = "";
    private String mAppId = "";
    private String mAppKey = "";
    /**
     * Sent as redirect_uri, and only with the authorization_code grant.
     */
    private String mRedUrl = "";
    /**
     * Set to mQIDUserId by a successful fetchQidMeInfo; emptied at the start of every fetch and
     * when signOutQid clears stored info.
     */
    private String mQid = "";
    /**
     * Hold every non-empty phone number and email from the last profile fetch, in response order;
     * getQIDPhone and getQIDEmail return the first entry.
     */
    private ArrayList<String> mPhoneList = new ArrayList<>();
    private ArrayList<String> mEmailList = new ArrayList<>();
    private String mQIDDisplayName = "";
    private String mQIDLastName = "";
    private String mQIDUserId = "";
    /**
     * Current tokens; signInQid and fetchQidMeInfo overwrite them with their arguments before any
     * request is made.
     */
    private String mAccessToken = "";
    private String mRefreshToken = "";
    private String mSearchDeviceId = "";
    private String mContactId = "";
    /**
     * Last "code" value read from a portal JSON reply by fetchQidMeInfo or putContactId.
     */
    private int mErrorCode =0;
    // Set by a device lookup on the portal; this controller makes none, so it stays null.
    private CloudDeviceConnectionInfo mCloudDeviceConnectionInfo = null;

    /**
     * Core hosts per site type; getAccountConnectionDomain takes the dev pair for site type 0,
     * because no dev account host is defined.
     */
    private static final String VLINK_HOST_PRODUCTION_SITE = "core.cloud-portal.example";
    private static final String VLINK_HOST_ALPHA_SITE = "core.alpha.cloud-portal.example";
    private static final String VLINK_HOST_QA_SITE = "api.qa.cloud-portal.example";
    private static final String VLINK_HOST_DEV_SITE = "api.dev.cloud-portal.example";

    private static final String VLINK_HOST_PRODUCTION_SITE_CHINA = "core.cn.cloud-portal.example";
    private static final String VLINK_HOST_ALPHA_SITE_CHINA = "core.alpha.cn.cloud-portal.example";
    private static final String VLINK_HOST_QA_SITE_CHINA = "core.qa.cn.cloud-portal.example";
    private static final String VLINK_HOST_DEV_SITE_CHINA = "core.dev.cn.cloud-portal.example";
    /**
     * Appended after the host in every portal URL built here.
     */
    private static final String VLINK_PORT = "443";

    /**
     * Account hosts for site types 1 to 3, each with a China variant chosen by
     * QCL_RegionUtil.isInChina.
     */
    private static final String ACCOUNT_HOST_PRODUCTION_SITE = "auth.cloud-portal.example";
    private static final String ACCOUNT_HOST_ALPHA_SITE = "auth.alpha.cloud-portal.example";
    private static final String ACCOUNT_HOST_QA_SITE = "auth.qa.cloud-portal.example";

    private static final String ACCOUNT_HOST_PRODUCTION_SITE_CHINA = "auth.cn.cloud-portal.example";
    private static final String ACCOUNT_HOST_ALPHA_SITE_CHINA = "auth.alpha.cn.cloud-portal.example";
    private static final String ACCOUNT_HOST_QA_SITE_CHINA = "auth.qa.cn.cloud-portal.example";

    /**
     * Milliseconds; connector and connectorByPost use it for both the connect and the read
     * timeout.
     */
    public static final int CONNECT_TIMEOUT = 30000;
    /**
     * Shared by putByJson, connector and connectorByPost; each one sets it and then disconnects
     * and nulls it in its finally block.
     */
    private HttpURLConnection mConnection = null;

    private final static String REQUEST_PROPERTY_DEVICE_NAME = "X-QNAP-DEVICE-HOSTNAME";
    private final static String REQUEST_PROPERTY_CHECKSUM = "X-QNAP-CHECK";
    private final static String REQUEST_PROPERTY_TIMESTAMP = "X-QNAP-TIME";
    //URL have to add "/" in front of it.
    private final static String OAUTH_TOKEN = "/oauth/token";
    private final static String OAUTH_SIGNOUT = "/oauth/signout";
    private final static String OAUTH_TOKENINFO = "/oauth/tokeninfo?";
    /**
     * Ends in '?' so a parameter string such as the formatted ACCESS_TOKEN can follow directly.
     */
    private final static String ME_INFO = "/v1.2/me?";

    private static final String DEVICE_NAME = "device_name=%s";

    // 0: dev
    // 1: qa
    // 2: alpha
    // 3: production
    private static int mCloudServerSiteType = 3;

    /**
     * Returns false regardless of mCloudServerSiteType, which is what actually selects hosts and
     * credentials.
     */
    public static boolean useAlphaSite(){
        return false;
    }


    /**
     * Reads the asset config before copying mAppPackageName into mPackageName; swapping those two
     * steps would key the maps under an empty name. With a null context nothing is read, every
     * string stays empty, and each map holds the single key "".
     */
    public VlinkController1_1(Context context) {
        mContext = context;

        if (mContext != null){
            //Setting log mode
            boolean mLogMode = DebugLog.isEnableDebugMode(mContext, ((0 != (mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) ? true : false));
            DebugLog.setEnable(mContext, mLogMode);
            DebugToast.setEnable(mLogMode);
            loadDataFromAsset(mContext);
            mPackageName = mAppPackageName;
            PackageManager packageManager = mContext.getPackageManager();
            try {
                // The version comes from the running package, even when the asset names a
                // different package.
                PackageInfo packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
                mAppVersion = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                DebugLog.log(e);
            }
        }

        DebugLog.log("App Version: " + mAppVersion);
        DebugLog.log("App Package name: " + mPackageName);
        DebugLog.log("App Name: " + mAppName);
        // One entry per map; signInQid and the other request methods later look up the app id
        // header under mPackageName.
        mAppNameMap.put(mPackageName, mAppName);
        mAppIdMap.put(mPackageName, mAppId);
        mAppKeyMap.put(mPackageName, mAppKey);
    }

    public String getQid(){
        return mQid;
    }

    /**
     * Parses Vlink_Info_1_1.txt line by line as key=value. Keys are matched with contains on the
     * whole line, the first matching branch wins, and a later line overwrites an earlier one with
     * the same key. A missing asset raises IOException, which is logged and leaves every field
     * empty.
     */
    private void loadDataFromAsset(Context context) {
        InputStream fis = null;
        BufferedReader reader = null;
        try {
            fis = context.getAssets().open("Vlink_Info_1_1.txt");
            String item = null;
            if (fis != null) {
                reader = new BufferedReader(new InputStreamReader(fis));
                while ((item = reader.readLine()) != null) {
                    // The value is everything after the first '=', so "app_name=Viewer=2" gives
                    // "Viewer=2"; a line with no '=' yields the whole line, because indexOf
                    // returns -1 and substring(0) keeps everything.
                    String param = item.substring(item.indexOf("=") + 1);
                    if (item.contains("package_name")) {
                        mAppPackageName = param;
                    } else if (item.contains("app_name")) {
                        mAppName = param;
                    } else if (item.contains("redir_url")) {
                        mRedUrl = param;
                    }

                    // Site type 2 takes credentials from the app_alpha_id and app_alpha_key lines
                    // and ignores app_id and app_key; any other type does the reverse. "app_id"
                    // does not occur inside "app_alpha_id", so the two sets never match each
                    // other.
                    if (mCloudServerSiteType == 2) {
                        if (item.contains("app_alpha_id")) {
                            mAppId = param;
                        } else if (item.contains("app_alpha_key")) {
                            mAppKey = param;
                        }
                    } else {
                        if (item.contains("app_id")) {
                            mAppId = param;
                        } else if (item.contains("app_key")) {
                            mAppKey = param;
                        }
                    }
                }
            }
        } catch (IOException e) {
            DebugLog.log(e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Upper-cases the first letter of the string and the first letter after each whitespace,
     * leaving other characters as they are. "3d tab" becomes "3D Tab", because the digit does not
     * use up the pending capital. Null or empty input is returned unchanged.
     */
    private static String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;

        String phrase = "";
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase += Character.toUpperCase(c);
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase += c;
        }
        return phrase;
    }

    /**
     * Prefixes the manufacturer unless the model already starts with it, compared
     * case-sensitively. Manufacturer "maker" with model "maker tab" gives "Maker Tab"; with model
     * "T2" it gives "Maker T2", and the model part is not capitalized.
     */
    public static String getDeviceModelName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Picks the auth host for the site type and switches to the China host when
     * QCL_RegionUtil.isInChina is true. Any site type outside 0 to 3 returns an empty string,
     * which yields a URL with no host.
     */
    public String getAccountConnectionDomain() {
        String domain = "";
        if(mCloudServerSiteType == 2) {
            domain = QCL_RegionUtil.isInChina(mContext) ? ACCOUNT_HOST_ALPHA_SITE_CHINA : ACCOUNT_HOST_ALPHA_SITE;
        }else if(mCloudServerSiteType == 3) {
            domain = QCL_RegionUtil.isInChina(mContext) ? ACCOUNT_HOST_PRODUCTION_SITE_CHINA : ACCOUNT_HOST_PRODUCTION_SITE;
        }else if(mCloudServerSiteType == 0) {
            domain = QCL_RegionUtil.isInChina(mContext) ? VLINK_HOST_DEV_SITE_CHINA : VLINK_HOST_DEV_SITE;
        }else if(mCloudServerSiteType == 1) {
            domain = QCL_RegionUtil.isInChina(mContext) ? ACCOUNT_HOST_QA_SITE_CHINA : ACCOUNT_HOST_QA_SITE;
        }
        return domain;
    }

    public String getQIDDisplayName(){
        return mQIDDisplayName;
    }

    public String getQIDLastName(){
        return mQIDLastName;
    }

    /**
     * Returns the first email collected by fetchQidMeInfo, or an empty string before a successful
     * fetch or when the profile had none.
     */
    public String getQIDEmail(){
        if (mEmailList != null && mEmailList.size() > 0){
            return mEmailList.get(0);
        }else
            return "";
    }

    /**
     * Same rule as getQIDEmail, applied to the collected phone numbers.
     */
    public String getQIDPhone(){
        if (mPhoneList != null && mPhoneList.size() > 0) {
            return mPhoneList.get(0);
        }
        else
            return "";
    }

    /**
     * Set only when a profile reply carried contact_id; putContactId does not update it.
     */
    public String getContactId() {
        return mContactId;
    }

    /**
     * Sends sendJsonString as the body of a PUT and returns the body lines of a 200 reply joined
     * together with the line breaks dropped. Any other status, a null url or any exception gives
     * an empty string, so callers cannot tell these cases apart. timeout is in seconds and covers
     * both connect and read.
     */
    public String putByJson(String url, boolean https, String sendJsonString, @Nullable Map<String, String> headerParam, int timeout){
        String responseMsg = "";
        // Masks the token value up to the next '&' before printing, so "...access_token=abc&x=1"
        // prints "access_token=***&x=1".
        System.out.println(url != null ? url.replaceAll("access_token=[^&]*", "access_token=***") : null);
        if (url != null) {
            try {
                URL httpURL = new URL(url);
                if (https) {
                    // https request
                    mConnection = (HttpsURLConnection) httpURL.openConnection();
                } else {
                    // standard request
                    mConnection = (HttpURLConnection) httpURL.openConnection();
                }

                mConnection.setRequestMethod("PUT");
                mConnection.setRequestProperty("Content-Type", " application/json");
                mConnection.setRequestProperty("accept", "*/*");
                mConnection.setRequestProperty("connection", "Keep-Alive");

                mConnection.setDoOutput(true);
                mConnection.setDoInput(true);

                // timeout is given in seconds
                mConnection.setConnectTimeout(timeout * 1000);
                mConnection.setReadTimeout(timeout * 1000);
                // Caller headers are applied after the defaults with setRequestProperty, so a
                // caller key such as Content-Type replaces the default value.
                if (headerParam != null ){
                    for (Map.Entry<String, String> entry : headerParam.entrySet()) {
                        mConnection.setRequestProperty(entry.getKey(), entry.getValue());
                    }
                }
                // The body has to be written and flushed before getResponseCode, which completes
                // the exchange and reads the status.
                PrintWriter out = new PrintWriter(mConnection.getOutputStream());
                out.print(sendJsonString);
                out.flush();

                if (mConnection.getResponseCode() == 200) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(mConnection.getInputStream()));
                    String temp;
                    while ((temp = in.readLine()) != null) {
                        responseMsg += temp;
                    }
                } else {
                    System.out.println("Request failed. Code:" + mConnection.getResponseCode() + "Message:" + mConnection.getResponseMessage());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (mConnection != null) {
                    mConnection.disconnect();
                    mConnection = null;
                }
            }
        }
        return responseMsg;
    }

    /**
     * GETs serverUrl and returns the body of a 200 reply, with each line followed by '\n'. For
     * codes 400 to 417 the error body is returned as if it were a result, so callers must parse
     * it; an empty 4xx body throws CloudHttp4XxException. Codes 500 to 510 are retried, and any
     * other code returns an empty string. MalformedURLException and IOException are logged and
     * rethrown.
     */
    private String connector(String serverUrl, HashMap<String, String> request_property, boolean https, int timeout) throws Exception {
        mConnection = null;

        try {
            URL url = new URL(serverUrl);
            mConnection = (HttpURLConnection) url.openConnection();
            if (https) {
                // https request
                mConnection = (HttpsURLConnection) url.openConnection();
            }
            mConnection.setRequestMethod("GET");
            mConnection.setUseCaches(false);
            mConnection.setDoInput(true);
            mConnection.setDoOutput(false);
            mConnection.setReadTimeout(CONNECT_TIMEOUT);
            mConnection.setConnectTimeout(CONNECT_TIMEOUT);
            if (request_property != null && request_property.size() > 0) {
                for (Map.Entry<String, String> entry : request_property.entrySet()) {
                    mConnection.addRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            StringBuilder response_buffer = null;
            int responseCode;

            int APICnt = 0;
            // APICnt counts retries: the first three 5xx replies sleep 1, 2 and 3 seconds and
            // reopen the connection, and a fourth throws CloudHttp5XxException, so the worst case
            // is four requests and six seconds of waiting.
            while (APICnt <= MAX_API_RETRY) {
                responseCode = mConnection.getResponseCode();
                DebugLog.log("connector response code: " + responseCode);
                if (responseCode >= 500 && responseCode <= 510) {
                    // On 5xx response code, retry with a growing delay, up to MAX_API_RETRY times.
                    if(APICnt == MAX_API_RETRY){
                        throw new CloudHttp5XxException();
                    }

                    APICnt++;
                    Thread.sleep(APICnt * 1000);
                    DebugLog.log("connector Max try test: " + APICnt);
                    mConnection.disconnect();
                    // A used HttpURLConnection cannot be sent again, so each retry opens a new one
                    // and reapplies the method, timeouts and headers.
                    mConnection = (HttpURLConnection) url.openConnection();
                    mConnection.setRequestMethod("GET");
                    mConnection.setUseCaches(false);
                    mConnection.setDoInput(true);
                    mConnection.setDoOutput(false);
                    mConnection.setReadTimeout(CONNECT_TIMEOUT);
                    mConnection.setConnectTimeout(CONNECT_TIMEOUT);
                    if (request_property != null && request_property.size() > 0) {
                        for (Map.Entry<String, String> entry : request_property.entrySet()) {
                            mConnection.addRequestProperty(entry.getKey(), entry.getValue());
                        }
                    }
                } else if (responseCode >= 400 && responseCode <= 417) {
                    //On 4xx response code, retry is useless.
                    InputStream input = mConnection.getErrorStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    DebugLog.log("4xx StringBuilder: " + sb);
                    // A non-empty body such as the portal's error JSON goes back to the caller,
                    // which is how signInQid and signOutQid see an error reply.
                    if(!sb.toString().equals("")){
                        return sb.toString();
                    }else
                        throw new CloudHttp4XxException();
                } else if (responseCode == 200) {
                    //On 200 response code
                    InputStream input = mConnection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    response_buffer = sb;
                    break;
                } else {
                    // Any other response code will not change on retry.
                    break;
                }
            }
            // Reached after a 200 (buffer set) or after a code outside the listed ranges (buffer
            // null, giving "").
            return response_buffer != null? response_buffer.toString(): "";
        } catch (MalformedURLException e) {
            DebugLog.log(e);
            throw e;
        } catch (IOException e) {
            DebugLog.log(e);
            throw e;
        } finally {
            if (mConnection != null) {
                mConnection.disconnect();
                mConnection = null;
            }
        }
    }


    /**
     * Builds a form-encoded string, encoding each key and value as UTF-8 and joining the pairs
     * with '&' in the ContentValues iteration order. Username "a b" with grant_type "password"
     * gives username=a+b and grant_type=password, joined in either order. An empty ContentValues
     * gives "".
     */
    private String getQuery(ContentValues cv) throws UnsupportedEncodingException {
        StringBuilder namebuilder = new StringBuilder();
        boolean first = true;

        for (Map.Entry<String, Object> entry : cv.valueSet()) {
            if (first) {
                first = false;
            } else {
                namebuilder.append("&");
            }
            namebuilder.append( URLEncoder.encode(entry.getKey(), "UTF-8"));
            namebuilder.append("=");
            namebuilder.append( URLEncoder.encode(entry.getValue().toString(), "UTF-8"));
        }
        return namebuilder.toString();
    }

    /**
     * POST counterpart of connector with the same status handling. The body is written before the
     * first status read and again on every 5xx retry, because each retry uses a new connection.
     */
    private String connectorByPost(String serverUrl, HashMap<String, String> request_property, String postDataString, boolean https) throws Exception {
        mConnection = null;
        try {
            URL url = new URL(serverUrl);
            mConnection = (HttpURLConnection) url.openConnection();
            if (https) {
                // https request
                mConnection = (HttpsURLConnection) url.openConnection();
            }
            mConnection.setRequestMethod("POST");
            mConnection.setUseCaches(false);
            mConnection.setDoInput(true);
            mConnection.setDoOutput(true);
            mConnection.setReadTimeout(CONNECT_TIMEOUT);
            mConnection.setConnectTimeout(CONNECT_TIMEOUT);
            if (request_property != null && request_property.size() > 0) {
                for (Map.Entry<String, String> entry : request_property.entrySet()) {
                    mConnection.addRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            // The fixed length uses the char count; DataOutputStream.writeBytes writes one byte
            // per char, so the two counts agree.
            if (postDataString != null)
                mConnection.setFixedLengthStreamingMode(postDataString.length()); //setup send data length

            //open a DataOutputStream
            DataOutputStream dos = new DataOutputStream(mConnection.getOutputStream());
            if (postDataString != null)
                dos.writeBytes(postDataString);

            StringBuilder response_buffer = null;
            int responseCode;

            int APICnt = 0;
            while (APICnt <= MAX_API_RETRY) {
                responseCode = mConnection.getResponseCode();
                DebugLog.log("connector response code: " + responseCode);
                if (responseCode >= 500 && responseCode <= 510) {
                    // On 5xx response code, retry with a growing delay, up to MAX_API_RETRY times.
                    if(APICnt == MAX_API_RETRY){
                        throw new CloudHttp5XxException();
                    }
                    APICnt++;
                    Thread.sleep(APICnt * 1000);
                    DebugLog.log("connectorByPost Max try test: " + APICnt);
                    mConnection.disconnect();
                    mConnection = (HttpURLConnection) url.openConnection();
                    mConnection.setRequestMethod("POST");
                    mConnection.setUseCaches(false);
                    mConnection.setDoInput(true);
                    mConnection.setDoOutput(true);
                    mConnection.setReadTimeout(CONNECT_TIMEOUT);
                    mConnection.setConnectTimeout(CONNECT_TIMEOUT);
                    if (request_property != null && request_property.size() > 0) {
                        for (Map.Entry<String, String> entry : request_property.entrySet()) {
                            mConnection.addRequestProperty(entry.getKey(), entry.getValue());
                        }
                    }
                    if (postDataString != null)
                        mConnection.setFixedLengthStreamingMode(postDataString.length());
                    // The body must be written again here, since the reopened connection has not
                    // sent one.
                    dos = new DataOutputStream(mConnection.getOutputStream());
                    if (postDataString != null)
                        dos.writeBytes(postDataString);
                } else if (responseCode >= 400 && responseCode <= 417) {
                    //On 4xx response code, retry is useless.
                    InputStream input = mConnection.getErrorStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    DebugLog.log("4xx StringBuilder: " + sb);
                    if(!sb.toString().equals("")){
                        return sb.toString();
                    }else
                        throw new CloudHttp4XxException();
                } else if (responseCode == 200) {
                    //On 200 response code
                    InputStream input = mConnection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    response_buffer = sb;
                    break;
                } else {
                    // Any other response code will not change on retry.
                    break;
                }
            }
            return response_buffer != null? response_buffer.toString(): "";
        } catch (MalformedURLException e) {
            DebugLog.log(e);
            throw e;
        } catch (IOException e) {
            DebugLog.log(e);
            throw e;
        } finally {
            if (mConnection != null) {
                mConnection.disconnect();
                mConnection = null;
            }
        }
    }

    /**
     * @param grant_type password, authorization_code, client_credentials, refresh_token, exchange_token
     * @return access_token
     */
    private String signInQid(String grant_type, String user, String passwd, String auth_code, String access_token, String refresh_token) {
        // Stores the given tokens first so the exchange_token and refresh_token bodies can read
        // them from the fields. Returns the new access token, or an empty string on any failure,
        // including a 4xx error body that carries no access_token.
        DebugLog.log("signInQid() called");
        mAccessToken = access_token;
        mRefreshToken = refresh_token;
        try {
            DebugLog.log("signInQid access_token: " + (TextUtils.isEmpty(mAccessToken) ? "" : "***"));
            DebugLog.log("signInQid refresh_token: " + (TextUtils.isEmpty(mRefreshToken) ? "" : "***"));
            DebugLog.log("signInQid grantType: " + grant_type);

            String port = VLINK_PORT;
            String strURL = "https://"+ getAccountConnectionDomain() + ":" +port +OAUTH_TOKEN;

            HashMap<String,String> reqProp = new HashMap<>();
            reqProp.put(REQUEST_PROPERTY_APP_VER, mAppVersion);
            // The app id header comes from the map while client_id below uses mAppId; the
            // constructor gives both the same value.
            reqProp.put(REQUEST_PROPERTY_APP_ID, mAppIdMap.get(mPackageName));
            String firmware_version = Build.VERSION.RELEASE;
            reqProp.put(REQUEST_PROPERTY_FIRMWARE_VERSION, firmware_version);

            reqProp.put(REQUEST_PROPERTY_DEVICE_HARDWARE_ID, QCL_AndroidDevice.getAndroidId(mContext));
            String deviceModelName = getDeviceModelName();
            reqProp.put(REQUEST_PROPERTY_DEVICE_MODEL, deviceModelName);

            ContentValues mContentValues = new ContentValues();
            mContentValues.put("client_id", mAppId);
            mContentValues.put("client_secret", mAppKey);
            // Each grant type adds its own fields to client_id and client_secret. An unrecognised
            // grant_type sends only those two, and a null one throws inside the try, so the method
            // returns an empty string.
            if (grant_type.equals("authorization_code")) {
                mContentValues.put("grant_type", "authorization_code");
                mContentValues.put("code", auth_code);
                mContentValues.put("redirect_uri", mRedUrl);
            } else if (grant_type.equals("client_credentials")) {
                mContentValues.put("grant_type", "client_credentials");
            } else if (grant_type.equals("exchange_token")) {
                mContentValues.put("grant_type", "exchange_token");
                mContentValues.put("access_token", mAccessToken);
            } else if (grant_type.equals("password")) {
                mContentValues.put("grant_type", "password");
                mContentValues.put("username", user);
                mContentValues.put("password", passwd);
            } else if (grant_type.equals("refresh_token")) {
                mContentValues.put("grant_type", "refresh_token");
                mContentValues.put("refresh_token", mRefreshToken);
            }

            DebugLog.log("signInQid httpURL = " + strURL);
            String responseJSONString = connectorByPost(strURL, reqProp, getQuery(mContentValues), true);
            DebugLog.log("signInQid response length: " + responseJSONString.length());
            // access_token is required, so an error body or an empty reply throws here and the
            // catch returns "". refresh_token is optional and becomes "" when absent. The tokens
            // are saved through QCP_QIDInfoStroageUtil only after both parse.
            JSONObject jsonObject = new JSONObject(responseJSONString);
            mAccessToken = jsonObject.getString ("access_token");
            mRefreshToken = jsonObject.has("refresh_token") ? jsonObject.getString("refresh_token") :"";
            QCP_QIDInfoStroageUtil.setQCPQIDTokenInfo(mContext,mAccessToken,mRefreshToken);
        } catch (Exception e) {
            DebugLog.log(e);
            mAccessToken = "";
        }
        return mAccessToken;
    }
    /**
     * Reads the profile of the token's user and fills the fields the getters return. Returns
     * QID_TOKEN_INVALID when either token is null or empty, and QID_SUCESS when code is 0 and a
     * user_id came back. Other codes, an empty user_id or any exception, including a 5xx give-up
     * or an unparsable body, return QID_SERVER_FAIL.
     */
    public int fetchQidMeInfo(String strQID, String access_token , String refresh_token){
        if (access_token == null || access_token.isEmpty()
                || refresh_token == null || refresh_token.isEmpty())
            return QID_TOKEN_INVALID;

        mAccessToken = access_token;
        mRefreshToken = refresh_token;
        // The QID, both lists, the display name and the user id are cleared before the request, so
        // a failed call leaves these empty.
        mQid = "";
        if (mPhoneList == null)
            mPhoneList = new ArrayList<>();
        else
            mPhoneList.clear();
        if (mEmailList == null)
            mEmailList = new ArrayList<>();
        else
            mEmailList.clear();
        mQIDDisplayName = "";
        mQIDUserId = "";

        try {
            DebugLog.log("access_token: ***");
            String str_extra_param = String.format(ACCESS_TOKEN, mAccessToken);
            // The token travels in the query string; the debug line below replaces it with ***
            // before logging.
            String strURL = "https://" + getAccountConnectionDomain() + ":" + VLINK_PORT + ME_INFO + str_extra_param ;

            DebugLog.log("fetchQidMeInfo httpURL = " + strURL.replace(mAccessToken, "***"));

            HashMap<String,String> reqProp = new HashMap<>();
            reqProp.put(REQUEST_PROPERTY_APP_VER, mAppVersion);
            reqProp.put(REQUEST_PROPERTY_APP_ID, mAppIdMap.get(mPackageName));
            String firmware_version = Build.VERSION.RELEASE;
            reqProp.put(REQUEST_PROPERTY_FIRMWARE_VERSION, firmware_version);

            reqProp.put(REQUEST_PROPERTY_DEVICE_HARDWARE_ID, QCL_AndroidDevice.getAndroidId(mContext));
            String deviceModelName = getDeviceModelName();
            reqProp.put(REQUEST_PROPERTY_DEVICE_MODEL, deviceModelName);

            // connector returns "" for codes outside 200, 400 to 417 and 500 to 510, and parsing
            // "" throws, which ends in QID_SERVER_FAIL; a 4xx body without "code" also throws at
            // getInt.
            String responseJSONString = connector(strURL, reqProp,  true, CONNECT_TIMEOUT_10SECOND);
            DebugLog.log("fetchQidMeInfo response: " + responseJSONString);
            JSONObject jsonObject = new JSONObject(responseJSONString);

            mErrorCode = jsonObject.getInt("code");
            if (mErrorCode == 0) {
                JSONObject results = jsonObject.getJSONObject("result");
                if (results.has("emails")) {
                    String email = results.getString("emails");
                    // The emails value is read as a string and parsed again into a JSONArray; only
                    // non-empty email values are kept, in response order.
                    JSONArray jsonArray = new JSONArray(email);
                    boolean is_primary = false;
                    for (int i = 0; i < jsonArray.length(); i++){
                        JSONObject jsonObject2 = jsonArray.getJSONObject(i);
                        boolean is_verified = false;
                        String emailAdd = "";
                        String added_on = "";
                        if (jsonObject2.has("is_primary"))
                            is_primary = jsonObject2.getBoolean("is_primary");
                        if (jsonObject2.has("is_verified"))
                            is_verified = jsonObject2.getBoolean("is_verified");
                        if (jsonObject2.has("email"))
                            emailAdd = jsonObject2.getString("email");
                        if (jsonObject2.has("added_on"))
                            added_on = jsonObject2.getString("added_on");

                        if (emailAdd != null && !emailAdd.isEmpty()) {
                            DebugLog.log("fetchQidMeInfo emailAdd: " + emailAdd);
                            mEmailList.add(emailAdd);
                        }
                    }
                }
                if (results.has("phones")) {
                    String phoneString = results.getString("phones");
                    // Only the number is kept, without its country_code.
                    JSONArray jsonArray = new JSONArray(phoneString);
                    for (int i = 0; i < jsonArray.length(); i++){
                        JSONObject jsonObject2 = jsonArray.getJSONObject(i);
                        boolean is_primary = false;
                        boolean is_verified = false;
                        String number = "";
                        String country_code = "";
                        String added_on = "";
                        if (jsonObject2.has("is_primary"))
                            is_primary = jsonObject2.getBoolean("is_primary");
                        if (jsonObject2.has("is_verified"))
                            is_verified = jsonObject2.getBoolean("is_verified");
                        if (jsonObject2.has("number"))
                            number = jsonObject2.getString("number");
                        if (jsonObject2.has("country_code"))
                            country_code = jsonObject2.getString("country_code");
                        if (jsonObject2.has("added_on"))
                            added_on = jsonObject2.getString("added_on");

                        if (number != null && !number.isEmpty()){
                            DebugLog.log("fetchQidMeInfo number: " + number);
                            mPhoneList.add(number);
                        }
                    }
                }
                if (results.has("display_name"))
                    mQIDDisplayName  = results.getString("display_name");
                if (results.has("last_name"))
                    mQIDLastName = results.isNull("last_name")?"": results.getString("last_name");
                if (results.has("user_id"))
                    mQIDUserId  = results.getString("user_id");
                if (results.has("contact_id")){
                    mContactId = results.getString("contact_id");
                }
                // user_id decides success: an empty or missing one returns QID_SERVER_FAIL even
                // though code was 0.
                mQid = mQIDUserId;
                DebugLog.log("fetchQidMeInfo qid: " + mQid);
                if (mEmailList != null && mEmailList.size() > 0)
                    DebugLog.log("fetchQidMeInfo mEmail: " + mEmailList.get(0));
                if (mPhoneList != null && mPhoneList.size() > 0)
                    DebugLog.log("fetchQidMeInfo mPhone: " + mPhoneList.get(0));
                DebugLog.log("fetchQidMeInfo mQIDDisplayName: " + mQIDDisplayName);
                DebugLog.log("fetchQidMeInfo mQIDUserId: " + mQIDUserId);
                DebugLog.log("fetchQidMeInfo mContactId: " + mContactId);

                if (mQid != null && !mQid.isEmpty()){
                    return QID_SUCESS;
                }else {
                    return QID_SERVER_FAIL;
                }
            } else if (mErrorCode == 1013001) {
                // Sign in again with the refresh token
                String accessToken = signInQid("refresh_token", "", "", "", access_token, refresh_token);
                // The refresh sends the caller's original refresh_token. On success the method
                // calls itself with the new access token and with mRefreshToken as signInQid set
                // it. If the reply had no refresh_token, that value is "", so the nested call
                // returns QID_TOKEN_INVALID at once.
                if (!TextUtils.isEmpty(accessToken))
                    // Retry with new access token
                    return fetchQidMeInfo(strQID, accessToken, mRefreshToken);
                else
                    return QID_TOKEN_INVALID;
            }
            else {
                return QID_SERVER_FAIL;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return QID_SERVER_FAIL;
        }
    }
    /**
     * PUTs {"contact_id": contact_id} to the same profile endpoint fetchQidMeInfo reads, with a 10
     * second timeout. Returns true only when the reply parses and its code is 0. A non-200 reply
     * makes putByJson return "", whose parsing throws and gives false; a null or empty token or
     * contact id also gives false.
     */
    public boolean putContactId(String strQID, String access_token , String contact_id) {
        if (access_token == null || access_token.isEmpty()
                || contact_id== null || contact_id.isEmpty())
            return false;

        try {
            DebugLog.log("access_token: ***");
            String str_extra_param = String.format(ACCESS_TOKEN, access_token);
            String strURL = "https://" + getAccountConnectionDomain() + ":" + VLINK_PORT + ME_INFO + str_extra_param ;

            DebugLog.log("fetchQidMeInfo httpURL = " + strURL.replace(access_token, "***"));

            HashMap<String,String> reqProp = new HashMap<>();
            reqProp.put(REQUEST_PROPERTY_APP_VER, mAppVersion);
            reqProp.put(REQUEST_PROPERTY_APP_ID, mAppIdMap.get(mPackageName));
            String firmware_version = Build.VERSION.RELEASE;
            reqProp.put(REQUEST_PROPERTY_FIRMWARE_VERSION, firmware_version);

            reqProp.put(REQUEST_PROPERTY_DEVICE_HARDWARE_ID, QCL_AndroidDevice.getAndroidId(mContext));
            String deviceModelName = getDeviceModelName();
            reqProp.put(REQUEST_PROPERTY_DEVICE_MODEL, deviceModelName);

            JSONObject contactInfo = new JSONObject();
            contactInfo.put("contact_id", contact_id );

            // putByJson takes the timeout in seconds
            String responseJSONString = putByJson(strURL, true, contactInfo.toString(), reqProp, CONNECT_TIMEOUT_10SECOND / 1000);
            DebugLog.log("fetchQidMeInfo response: " + responseJSONString);
            JSONObject jsonObject = new JSONObject(responseJSONString);

            mErrorCode = jsonObject.getInt("code");
            if (mErrorCode == 0) {
                // success
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    public CloudDeviceConnectionInfo getCloudDeviceConnectionInfo() {
        return mCloudDeviceConnectionInfo;
    }

    /**
     * Signs the QID out of the portal, which revokes its access token (the stored one when
     * cloudInfo carries none). With clearStoredInfo the stored tokens and profile are removed
     * too, and the QID's stored info (the cloud IDs Settings lists), whatever the portal
     * answered. Returns true when the portal accepted.
     */
    public boolean signOutQid(QCL_CloudInfo cloudInfo, boolean clearStoredInfo) {
        // A null cloudInfo returns false before anything runs, so nothing is cleared even when
        // clearStoredInfo is true.
        if (cloudInfo == null)
            return false;
        String accessToken = cloudInfo.getAccessToken();
        // The stored token is used only when a context exists; with neither token, no request is
        // made and result stays false.
        if (TextUtils.isEmpty(accessToken) && mContext != null)
            accessToken = QCP_QIDInfoStroageUtil.getQCPAccessToken(mContext);

        boolean result = false;
        if (!TextUtils.isEmpty(accessToken)) {
            try {
                String strURL = "https://" + getAccountConnectionDomain() + ":" + VLINK_PORT + OAUTH_SIGNOUT;
                DebugLog.log("signOutQid httpURL = " + strURL);

                HashMap<String,String> reqProp = new HashMap<>();
                reqProp.put(REQUEST_PROPERTY_APP_VER, mAppVersion);
                reqProp.put(REQUEST_PROPERTY_APP_ID, mAppIdMap.get(mPackageName));

                ContentValues contentValues = new ContentValues();
                contentValues.put("client_id", mAppId);
                contentValues.put("client_secret", mAppKey);
                contentValues.put("access_token", accessToken);
                // connectorByPost gives the body of a 200 and of a 4xx; a 4xx body names an error.
                String responseJSONString = connectorByPost(strURL, reqProp, getQuery(contentValues), true);
                // An empty body, which connector gives for codes outside the handled ranges, or a
                // body with an "error" key gives false; a body that is not JSON throws and is
                // logged, so the result is also false.
                result = !TextUtils.isEmpty(responseJSONString) && !new JSONObject(responseJSONString).has("error");
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
        DebugLog.log("signOutQid qid: " + cloudInfo.getQid() + ", result: " + result);

        if (clearStoredInfo) {
            // Without a context only the in-memory tokens and QID are reset; the stored tokens and
            // the database row for cloudInfo.getQid() remain.
            if (mContext != null) {
                QCP_QIDInfoStroageUtil.clear(mContext);
                QCL_CloudUtil.deleteQidInfoFromDB(mContext, cloudInfo.getQid());
            }
            mAccessToken = "";
            mRefreshToken = "";
            mQid = "";
        }
        return result;
    }
}
