package com.lanmetro.cerificate;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.lanmetro.debugtools.DebugLog;

import java.net.InetSocketAddress;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Server certificates the user accepted, per server id (the server's unique id).
 *
 * A certificate no system authority vouches for is accepted for a connection only when the user
 * allowed it (HttpRequestSSLUtil); it is then kept for this run. Once a login over SSL succeeds,
 * addWhiteList writes the kept certificate to the certificate store (shared preferences
 * CERTIFICATE_DB_NAME, server id -> Base64 of the DER encoding), and loadCertificateFromDB brings
 * it back on the next start, so the user is not asked again until the server's certificate
 * changes.
 */
public class CertificateHelper {

    public static final String CERTIFICATE_DB_NAME = "qcl_certificate_db";

    private static Context mContext = null;
    private static final Map<String, byte[]> mTrustedCertificates = new HashMap<>();
    private static final Map<String, byte[]> mAcceptedCertificates = new HashMap<>();

    public static void setContext(Context context) {
        mContext = context != null ? context.getApplicationContext() : null;
    }

    public static void loadCertificateFromDB(Context context) {
        if (context == null) {
            return;
        }
        Map<String, ?> entries = getDB(context).getAll();
        synchronized (mTrustedCertificates) {
            mTrustedCertificates.clear();
            for (Map.Entry<String, ?> entry : entries.entrySet()) {
                if (entry.getValue() instanceof String) {
                    try {
                        mTrustedCertificates.put(entry.getKey(), Base64.decode((String) entry.getValue(), Base64.NO_WRAP));
                    } catch (IllegalArgumentException e) {
                        DebugLog.log(e);
                    }
                }
            }
        }
        DebugLog.log("CertificateHelper - certificates loaded: " + mTrustedCertificates.size());
    }

    /**
     * Stores the certificate accepted for serverId in this run, if any.
     */
    public static void addWhiteList(String serverId) {
        if (serverId == null || serverId.isEmpty()) {
            return;
        }
        byte[] encoded;
        synchronized (mTrustedCertificates) {
            encoded = mAcceptedCertificates.get(serverId);
            if (encoded == null) {
                return;
            }
            mTrustedCertificates.put(serverId, encoded);
        }
        if (mContext != null) {
            getDB(mContext).edit().putString(serverId, Base64.encodeToString(encoded, Base64.NO_WRAP)).apply();
        }
    }

    /**
     * True when certificate is the one stored or accepted for serverId.
     */
    public static boolean isTrusted(String serverId, X509Certificate certificate) {
        if (serverId == null || certificate == null) {
            return false;
        }
        try {
            byte[] encoded = certificate.getEncoded();
            synchronized (mTrustedCertificates) {
                return Arrays.equals(encoded, mTrustedCertificates.get(serverId))
                        || Arrays.equals(encoded, mAcceptedCertificates.get(serverId));
            }
        } catch (CertificateEncodingException e) {
            DebugLog.log(e);
            return false;
        }
    }

    /**
     * True when a certificate is stored or accepted for serverId.
     */
    public static boolean hasCertificate(String serverId) {
        synchronized (mTrustedCertificates) {
            return mTrustedCertificates.containsKey(serverId) || mAcceptedCertificates.containsKey(serverId);
        }
    }

    /**
     * Keeps a certificate the user allowed for serverId, for this run.
     */
    public static void accept(String serverId, X509Certificate certificate) {
        if (serverId == null || certificate == null) {
            return;
        }
        try {
            synchronized (mTrustedCertificates) {
                mAcceptedCertificates.put(serverId, certificate.getEncoded());
            }
        } catch (CertificateEncodingException e) {
            DebugLog.log(e);
        }
    }

    /**
     * The certificate the server at host:port shows, for the user to decide on; null when none
     * could be read. It is only read: the handshake stops there and nothing is sent.
     */
    public static X509Certificate getServerCertificate(String host, int port) {
        final X509Certificate[] shown = new X509Certificate[1];
        SSLSocket socket = null;
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[] { new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    throw new CertificateException("not a server");
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    if (chain != null && chain.length > 0) {
                        shown[0] = chain[0];
                    }
                    throw new CertificateException("read only");
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            } }, null);
            socket = (SSLSocket) sslContext.getSocketFactory().createSocket();
            socket.connect(new InetSocketAddress(host, port), 10000);
            socket.setSoTimeout(10000);
            socket.startHandshake();
        } catch (Exception e) {
            DebugLog.log("CertificateHelper - " + e);
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
        }
        return shown[0];
    }

    private static SharedPreferences getDB(Context context) {
        return context.getSharedPreferences(CERTIFICATE_DB_NAME, Context.MODE_PRIVATE);
    }
}
