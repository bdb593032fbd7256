/*
 * Performs one GET with HttpURLConnection and folds the outcome into a QtsHttpResponse. The code
 * comes from the body or from the exception type caught. checkResponse then turns that code into
 * the content or a typed QtsHttpException. Cancellation is checked before connecting and again
 * after the request. The connection is also handed to the cancel controller's result controller.
 */
package com.zendavel.qdk.qtshttp;

import com.zendavel.qdk.qtshttp.exception.QtsHttpException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpNetworkConnectionFailedException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpSSLCertificateException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpServerNotExistException;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.util.HttpRequestSSLUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

/**
 * Sends one request to the NAS. The response code is the app's command result code, not the HTTP
 * status: 81 ok, 80 bad URL, 84 time-out, 89 empty answer, 94 cancelled, 96 read failure,
 * 97 not found (HTTP 404), 101 unknown host, 102 certificate not accepted, 103 connection
 * refused. The content is the answer's text, "" when there is none.
 */
public class QtsHttpConnection {

    /**
     * Returns the content of a successful response, or throws the exception its code stands for.
     */
    public static String checkResponse(QtsHttpResponse response) throws QtsHttpException {
        // Codes 80, 89, 94 and 97 fall to the generic exception. Time-out, read failure and
        // refused connection count as network failures.
        switch (response.getResponseCode()) {
            case 81:
                return response.getContent();
            case 101:
                throw new QtsHttpServerNotExistException();
            case 102:
                throw new QtsHttpSSLCertificateException();
            case 84:
            case 96:
            case 103:
                throw new QtsHttpNetworkConnectionFailedException("result code " + response.getResponseCode());
            default:
                throw new QtsHttpException("result code " + response.getResponseCode());
        }
    }

    /**
     * GETs destUrl.
     */
    public static QtsHttpResponse setRequest(QtsHttpSession session, String destUrl, QtsHttpCancelController cancelController) {
        // A request cancelled before it starts returns 94 without connecting.
        if (cancelController != null && cancelController.isCancelled()) {
            return new QtsHttpResponse(94, "");
        }
        int code;
        String content = "";
        String contentType = "";
        HttpURLConnection conn = null;
        try {
            // A malformed url fails here and gives 80. openConnection does not connect yet.
            conn = (HttpURLConnection) new URL(destUrl).openConnection();
            if (conn instanceof HttpsURLConnection) {
                // HTTPS connections get the app's certificate handling for this server and keep
                // flag.
                new HttpRequestSSLUtil(session.getContext(), session.getServerID(), session.isKeepCertificate()).setConnectionInfo((HttpsURLConnection) conn);
            }
            // The same limit applies to connecting and to each read. Expiry throws
            // SocketTimeoutException, which gives 84.
            conn.setConnectTimeout(session.getTimeOutMilliseconds());
            conn.setReadTimeout(session.getTimeOutMilliseconds());
            conn.setUseCaches(false);
            conn.setDoInput(true);
            if (session.getAgentName() != null && session.getAgentName().length() > 0) {
                conn.setRequestProperty("User-Agent", session.getAgentName());
            }
            if (cancelController != null) {
                QBW_CommandResultController resultController = cancelController.getCommandResultController();
                if (resultController != null) {
                    // cancelling disconnects it
                    resultController.setHttpUrlConnection(conn);
                }
            }
            conn.setRequestMethod("GET");

            // Sending happens here. HttpURLConnection throws FileNotFoundException for 404, which
            // gives 97; other error statuses throw IOException, which gives 96.
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] data = new byte[8192];
            int readSize;
            while ((readSize = in.read(data)) > 0) {
                buffer.write(data, 0, readSize);
            }
            in.close();
            // The whole body is decoded as UTF-8 only after it has been fully read.
            content = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
            contentType = conn.getContentType() != null ? conn.getContentType() : "";
            // An empty body gives 89 even when the server answered successfully.
            code = content.length() > 0 ? 81 : 89;
        } catch (MalformedURLException e) {
            DebugLog.log(e);
            code = 80;
        } catch (UnknownHostException e) {
            DebugLog.log(e);
            code = 101;
        } catch (SocketTimeoutException e) {
            DebugLog.log(e);
            code = 84;
        } catch (FileNotFoundException e) {
            DebugLog.log(e);
            code = 97;
        } catch (SSLException e) {
            DebugLog.log(e);
            code = 102;
        } catch (ConnectException e) {
            DebugLog.log(e);
            code = 103;
        } catch (Exception e) {
            // Any exception not caught above, including IOException for HTTP error statuses, gives
            // 96.
            DebugLog.log(e);
            code = 96;
        } finally {
            // Runs on every path, success or failure.
            if (conn != null) {
                conn.disconnect();
            }
        }
        // A cancel during the request overrides the code. For example, the read failure caused by
        // the disconnect reports 94 instead of 96.
        if (cancelController != null && cancelController.isCancelled()) {
            return new QtsHttpResponse(94, "");
        }
        // contentType is filled only on success, otherwise it is "".
        return new QtsHttpResponse(code, content, contentType);
    }
}
