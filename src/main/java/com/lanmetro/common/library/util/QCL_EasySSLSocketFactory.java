/*
 * Makes the TLS sockets HttpClient opens to a NAS. A direct connection goes createSocket() then
 * connectSocket(); an already connected socket is wrapped by createSocket(socket, host, port,
 * autoClose). Both paths end in verifyHost, which runs the handshake and the host name check from
 * HttpRequestSSLUtil. All sockets come from one SSLContext, built lazily and shared.
 */
package com.lanmetro.common.library.util;

import com.lanmetro.util.HttpRequestSSLUtil;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

/**
 * An https socket factory for HttpClient with the certificate and host name checks of
 * HttpRequestSSLUtil: it accepts the NAS's own (self-signed) certificate, as a NAS reached by
 * address usually has one, only once the user has accepted it for the server.
 */
public class QCL_EasySSLSocketFactory implements LayeredSocketFactory {

    /**
     * Built on first use by getSSLContext and reused for every later socket; stays null when
     * building fails, so the next call tries again.
     */
    private SSLContext mSslContext = null;
    private final HttpRequestSSLUtil mSslUtil;

    public QCL_EasySSLSocketFactory(String serverId, boolean certificatePass) {
        mSslUtil = new HttpRequestSSLUtil(null, serverId, certificatePass);
    }

    private SSLContext getSSLContext() throws IOException {
        if (mSslContext == null) {
            try {
                mSslContext = mSslUtil.getSSLContext();
            } catch (Exception e) {
                // Only the message is kept, because the socket factory methods may throw
                // IOException and no other checked type.
                throw new IOException(e.getMessage());
            }
        }
        return mSslContext;
    }

    /** Fails unless the certificate the server showed passes for host. */
    private void verifyHost(SSLSocket sslSocket, String host) throws IOException {
        // The handshake runs here so that its failure is thrown at this point and the session
        // checked next holds the server's certificate.
        sslSocket.startHandshake();
        if (!mSslUtil.getHostnameVerifier().verify(host, sslSocket.getSession())) {
            // Closed before throwing, since the caller never receives a rejected socket and could
            // not close it.
            sslSocket.close();
            throw new SSLPeerUnverifiedException("Certificate not valid for " + host);
        }
    }

    @Override
    public Socket createSocket() throws IOException {
        return getSSLContext().getSocketFactory().createSocket();
    }

    @Override
    public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort,
                                HttpParams params) throws IOException, ConnectTimeoutException {
        int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
        int soTimeout = HttpConnectionParams.getSoTimeout(params);
        // HttpClient may pass the socket it got from createSocket(); otherwise a new one comes
        // from the same context, so the cast holds.
        SSLSocket sslSocket = (SSLSocket) (sock != null ? sock : createSocket());
        if (localAddress != null || localPort > 0) {
            // A negative localPort becomes 0, letting the system pick a port, e.g. a set
            // localAddress with localPort -1 binds that address on any port.
            sslSocket.bind(new InetSocketAddress(localAddress, localPort < 0 ? 0 : localPort));
        }
        try {
            sslSocket.connect(new InetSocketAddress(host, port), connTimeout);
        } catch (SocketTimeoutException e) {
            // HttpClient expects ConnectTimeoutException when connecting runs past connTimeout.
            throw new ConnectTimeoutException("Connect to " + host + ":" + port + " timed out");
        }
        // Set after connecting, so the read timeout also bounds the handshake reads in verifyHost.
        sslSocket.setSoTimeout(soTimeout);
        verifyHost(sslSocket, host);
        return sslSocket;
    }

    @Override
    public boolean isSecure(Socket socket) throws IllegalArgumentException {
        return true;
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Wraps a socket that is already connected, such as one tunnelled through a proxy;
        // autoClose decides whether closing the TLS socket closes it too.
        SSLSocket sslSocket = (SSLSocket) getSSLContext().getSocketFactory().createSocket(socket, host, port, autoClose);
        verifyHost(sslSocket, host);
        return sslSocket;
    }
}
