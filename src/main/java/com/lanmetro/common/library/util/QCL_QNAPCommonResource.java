package com.lanmetro.common.library.util;

import android.content.Context;

import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.startupwizard.QCL_RegionUtil;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.util.HttpRequestSSLUtil;

import java.io.File;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

/**
 * Values shared by the NAS apps: the NAS system ports, the cloud name domain, the cache folder and
 * the https setup of a NAS connection.
 */
public class QCL_QNAPCommonResource {

    public static final String SYSTEM_PORT_SSL_OFF = "8080";
    public static final String SYSTEM_PORT_SSL_ON = "443";
    public static final int SYSTEM_PORT_SSL_OFF_INT = 8080;
    public static final int SYSTEM_PORT_SSL_ON_INT = 443;

    /** Domain of the NAS cloud names ("<name>.<domain>"), per region. */
    private static final String CLOUD_NAME_DOMAIN = "cloud-link.example";
    private static final String CLOUD_NAME_DOMAIN_CHINA = "cloud-link-cn.example";

    private static String mCloudNameDomain = CLOUD_NAME_DOMAIN;

    /** Picks the cloud name domain of the region the device is in. */
    public static void updateMyqnapcloudDefString(Context context) {
        mCloudNameDomain = QCL_RegionUtil.isInChina(context) ? CLOUD_NAME_DOMAIN_CHINA : CLOUD_NAME_DOMAIN;
        DebugLog.log("QCL_QNAPCommonResource - cloud name domain: " + mCloudNameDomain);
    }

    /** @return true when host is a cloud name, "<name>.<domain>". */
    public static boolean checkIsMyQNAPcloud(String host) {
        if (host == null) {
            return false;
        }
        String lowerHost = host.trim().toLowerCase(Locale.US);
        return lowerHost.endsWith("." + mCloudNameDomain);
    }

    /** @return true when the address (a host or a URL) contains a cloud name. */
    public static boolean checkHasQNAPcloudName(String address) {
        return address != null && address.toLowerCase(Locale.US).contains("." + mCloudNameDomain);
    }

    /**
     * @return the cloud name the server is reached by: its host when that is a cloud name, else
     * the cloud name the NAS reported ("" when it has none).
     */
    public static String getVlinkHostName(QCL_Server server) {
        if (server == null) {
            return "";
        }
        if (checkIsMyQNAPcloud(server.getHost())) {
            return server.getHost().trim().toLowerCase(Locale.US);
        }
        String cloudName = server.getMycloudnas();
        return cloudName != null ? cloudName.trim().toLowerCase(Locale.US) : "";
    }

    /** @return true when the NAS model is a cloud-hosted NAS, whose apps need a license. */
    public static boolean isQtsCloud(String displayModelName) {
        return displayModelName != null && displayModelName.toLowerCase(Locale.US).contains("cloud");
    }

    /**
     * @return the app's cache folder on the external storage when it is there, else the internal
     * one, ending in "/"; "" when there is none.
     */
    public static String getAvailableCacheDirPath(Context context) {
        if (context == null) {
            return "";
        }
        File dir = context.getExternalCacheDir();
        if (dir == null || !(dir.exists() || dir.mkdirs())) {
            dir = context.getCacheDir();
        }
        if (dir == null) {
            return "";
        }
        String path = dir.getAbsolutePath();
        return path.endsWith("/") ? path : path + "/";
    }

    /**
     * Sets up an https connection to a NAS. When the user has accepted the NAS's certificate
     * (sslCertificatePass), the connection accepts that certificate, the one kept for the server
     * (HttpRequestSSLUtil), for any host name; otherwise the system's checks stay.
     */
    public static void setConnectionInfo(HttpsURLConnection connection, String serverUniqueId, boolean sslCertificatePass, Context context) {
        if (connection == null || !sslCertificatePass) {
            return;
        }
        new HttpRequestSSLUtil(null, serverUniqueId, sslCertificatePass).setConnectionInfo(connection);
        DebugLog.log("QCL_QNAPCommonResource - kept certificate checked for server " + serverUniqueId);
    }
}
