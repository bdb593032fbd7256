package com.lanmetro.common.library.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanmetro.debugtools.DebugLog;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Network state of the device. The checks that take a Context remember its application context;
 * the ones without one use the context remembered last, and report no network before any was
 * given.
 * <p>
 * Connective types: 0 no network, 1 another network (ethernet, bluetooth ...), 2 Wi-Fi, 3 mobile.
 */
public class QCL_NetworkCheck {

    public static final int CONNECTIVE_TYPE_NONE = 0;
    public static final int CONNECTIVE_TYPE_OTHER = 1;
    public static final int CONNECTIVE_TYPE_WIFI = 2;
    public static final int CONNECTIVE_TYPE_MOBILE = 3;

    private static Context mContext = null;

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        if (context != null) {
            mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
        if (mContext == null) {
            return null;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm != null ? cm.getActiveNetworkInfo() : null;
        } catch (Exception e) {
            DebugLog.log(e);
            return null;
        }
    }

    /** @return true when the device has a connected network. */
    public static boolean networkIsAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean isNetworkAvailable(Context context) {
        return networkIsAvailable(context);
    }

    public static boolean isAvailable() {
        return networkIsAvailable(null);
    }

    /** @return the type of the connected network, CONNECTIVE_TYPE_NONE when there is none. */
    public static int getConnectiveType() {
        NetworkInfo info = getActiveNetworkInfo(null);
        if (info == null || !info.isConnected()) {
            return CONNECTIVE_TYPE_NONE;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return CONNECTIVE_TYPE_WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return CONNECTIVE_TYPE_MOBILE;
            default:
                return CONNECTIVE_TYPE_OTHER;
        }
    }

    public static boolean isWifiConnected() {
        return getConnectiveType() == CONNECTIVE_TYPE_WIFI;
    }

    public static boolean is3GConnected() {
        return getConnectiveType() == CONNECTIVE_TYPE_MOBILE;
    }

    /**
     * @return the first address of this device that is not a loopback address, IPv4 or IPv6 as
     * asked; "" when it has none.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address.isLoopbackAddress()) {
                        continue;
                    }
                    if (useIPv4 && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                    if (!useIPv4 && address instanceof Inet6Address) {
                        // drop the zone ("%wlan0") of a link-local address
                        String host = address.getHostAddress();
                        int zone = host.indexOf('%');
                        return zone < 0 ? host : host.substring(0, zone);
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return "";
    }
}
