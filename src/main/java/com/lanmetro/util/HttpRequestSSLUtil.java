package com.lanmetro.util;

import android.content.Context;

import com.lanmetro.cerificate.CertificateHelper;
import com.lanmetro.debugtools.DebugLog;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Certificate checks of an HTTPS connection to one server. A certificate a system authority
 * vouches for passes as usual. Any other (e.g. the NAS's own self-signed one) passes only when it
 * is the one kept for the server (CertificateHelper), or when the user allowed this server's
 * certificate (certificatePass) and none is kept for it yet, in which case it is kept. Otherwise
 * (another certificate than the kept one, too) the handshake fails with
 * SSLHandshakeException, which the callers report as an invalid certificate.
 */
public class HttpRequestSSLUtil {

    /**
     * The host name must match the certificate.
     */
    public static final int VERIFIER_STATE_STRICT = 0;
    /**
     * A certificate accepted above passes for any host name (NAS addresses are mostly bare IPs).
     */
    public static final int VERIFIER_STATE_ACCEPTED_CERTIFICATE = 1;

    private String mServerId = null;
    private boolean mCertificatePass = false;
    private int mVerifierState = VERIFIER_STATE_ACCEPTED_CERTIFICATE;

    public HttpRequestSSLUtil(Context context, String serverId, boolean certificatePass) {
        if (context != null) {
            CertificateHelper.setContext(context);
        }
        mServerId = serverId;
        mCertificatePass = certificatePass;
    }

    public void setVerifierState(int state) {
        mVerifierState = state;
    }

    public void setConnectionInfo(HttpsURLConnection connection) {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[] { new ServerTrustManager(getDefaultTrustManager()) }, null);
            connection.setSSLSocketFactory(sslContext.getSocketFactory());
            connection.setHostnameVerifier(new ServerHostnameVerifier());
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /** A TLS context with the certificate checks above, for connections that take a socket factory. */
    public SSLContext getSSLContext() throws Exception {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, new TrustManager[] { new ServerTrustManager(getDefaultTrustManager()) }, null);
        return sslContext;
    }

    /** The host name check above, for connections that take a socket factory. */
    public HostnameVerifier getHostnameVerifier() {
        return new ServerHostnameVerifier();
    }

    private static X509TrustManager getDefaultTrustManager() throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        for (TrustManager trustManager : factory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                return (X509TrustManager) trustManager;
            }
        }
        throw new IllegalStateException("no X509TrustManager");
    }

    private boolean isAcceptedCertificate(X509Certificate certificate) {
        if (CertificateHelper.isTrusted(mServerId, certificate)) {
            return true;
        }
        if (mCertificatePass && !CertificateHelper.hasCertificate(mServerId)) {
            CertificateHelper.accept(mServerId, certificate);
            return true;
        }
        return false;
    }

    private class ServerTrustManager implements X509TrustManager {
        private final X509TrustManager mDefaultTrustManager;

        ServerTrustManager(X509TrustManager defaultTrustManager) {
            mDefaultTrustManager = defaultTrustManager;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            mDefaultTrustManager.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            try {
                mDefaultTrustManager.checkServerTrusted(chain, authType);
            } catch (CertificateException e) {
                if (chain == null || chain.length == 0 || !isAcceptedCertificate(chain[0])) {
                    throw e;
                }
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return mDefaultTrustManager.getAcceptedIssuers();
        }
    }

    private class ServerHostnameVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            if (HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)) {
                return true;
            }
            if (mVerifierState == VERIFIER_STATE_STRICT) {
                return false;
            }
            try {
                Certificate[] chain = session.getPeerCertificates();
                return chain.length > 0 && chain[0] instanceof X509Certificate
                        && CertificateHelper.isTrusted(mServerId, (X509Certificate) chain[0]);
            } catch (SSLPeerUnverifiedException e) {
                DebugLog.log(e);
                return false;
            }
        }
    }
}
