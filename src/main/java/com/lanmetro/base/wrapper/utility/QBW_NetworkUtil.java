package com.lanmetro.base.wrapper.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanmetro.common.library.datastruct.QCL_Server;

/**
 * Network checks made before a request to a NAS.
 */
public class QBW_NetworkUtil {

    /**
     * True when the device has a connected network. A NAS on this device (the TV remote profile's
     * "localhost") needs none.
     */
    public static boolean checkNetworkAvailable(Context context, QCL_Server server) {
        if (server != null && QCL_Server.QTS_HOST.equalsIgnoreCase(server.getHost())) {
            return true;
        }
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
