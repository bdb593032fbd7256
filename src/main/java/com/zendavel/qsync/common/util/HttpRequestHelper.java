/*
 * Static helpers that send one GET or POST with HttpURLConnection or HttpsURLConnection and return
 * the response text. Each request method picks the plain or TLS connection type from a scheme
 * string on the server or session, or from an explicit flag. On the TLS branch it passes the
 * connection to CommonResource.setConnectionInfo with the server's unique ID and certificate-pass
 * flag. Every request sets a User-Agent built from the app version, and session-based calls
 * consult isLongTimeoutConnectionType on the login method to choose 30- or 60-second timeouts. The
 * get and post methods read the whole response line by line, log any exception through DebugLog,
 * disconnect in finally and return "" when nothing was read. The postAndGetConnection methods
 * write the body and return the open connection, leaving the response and disconnect to the caller
 * and letting IOException propagate.
 */
package com.zendavel.qsync.common.util;

import com.zendavel.qsync.QsyncApplication;
import com.zendavel.qsync.common.CommonResource;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Holds no mutable fields; every method is static and each call opens and configures its own
 * connection.
 */
public class HttpRequestHelper {
    public static final int GET = 0;
    public static final int POST = 1;
    /**
     * 30000 ms, the same value the request methods write as a literal for the short timeout.
     */
    public static final int DEFAULT_CONNECT_TIMEOUT = 30000;

    public static String get(String Url, QCL_Server server) {
        HttpURLConnection conn = null;
        HttpsURLConnection conn1 = null;
        StringBuilder stringBuffer = null;
        try {
            if (server.getSSL().equals("https://")) {
                URLConnection connection = (new URL(Url)).openConnection();
                conn1 = (HttpsURLConnection) connection;
            } else {
                URLConnection connection = (new URL(Url)).openConnection();
                conn = (HttpURLConnection) connection;
            }
            if (conn1 != null) {
                // Called only on the TLS branch, before any request setting is applied, with the
                // server's unique ID and certificate-pass flag.
                CommonResource.setConnectionInfo(conn1, server.getUniqueID(), server.isSslCertificatePass(), null);
                // Disabling caches keeps each call from being answered out of the URL cache.
                conn1.setUseCaches(false);
                conn1.setDoInput(true);
                // GET sends no body, so output stays off; setRequestMethod must run before connect
                // or it throws.
                conn1.setDoOutput(false);
                conn1.setRequestMethod("GET");
                conn1.setRequestProperty("User-Agent", "QNAP Qsync for Android " + QsyncApplication.getVersion());
                conn1.setConnectTimeout(30000);
                conn1.setReadTimeout(30000);
                conn1.connect();
                // getInputStream throws IOException for status codes of 400 and above, so such
                // responses land in the catch and the method returns "".
                BufferedReader in = new BufferedReader(new InputStreamReader(conn1.getInputStream()));
                String line = null;
                stringBuffer = new StringBuilder();
                // readLine drops each terminator and one "\n" is appended per line, so a body
                // "a\r\nb" comes back as "a\nb\n".
                while ((line = in.readLine()) != null) {
                    stringBuffer.append(line + "\n");
                }
                in.close();
            } else if (conn != null) {
                // The plain branch never calls setConnectionInfo, so the server's certificate
                // settings play no part over HTTP.
                conn.setUseCaches(false);
                conn.setDoInput(true);
                conn.setDoOutput(false);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("User-Agent", "QNAP Qsync for Android " + QsyncApplication.getVersion());
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                conn.connect();
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line = null;
                stringBuffer = new StringBuilder();
                while ((line = in.readLine()) != null) {
                    stringBuffer.append(line + "\n");
                }
                in.close();
            }
        } catch (Exception ex) {
            // Any failure, from URL parsing to reading, is only logged. stringBuffer stays null
            // unless reading began, so the caller gets "", or partial text if the read failed
            // midway.
            DebugLog.log(ex);
        } finally {
            // Both references are checked because only one of them is ever assigned.
            if (conn != null)
                conn.disconnect();
            if (conn1 != null)
                conn1.disconnect();
        }
        // Returns an empty string rather than null, so a failed request and an empty response body
        // look the same to the caller.
        return stringBuffer != null ? stringBuffer.toString() : "";
    }

    /**
     * Same flow as the server overload, but the scheme comes from session.getSSL() and the
     * certificate settings from session.getServer(). Login methods 2, 3, 5 and 6 get 60000 ms for
     * connect and read; any other value gets 30000.
     */
    public static String get(String Url, QCL_Session session) {
        HttpURLConnection conn = null;
        HttpsURLConnection conn1 = null;
        StringBuilder stringBuffer = null;
        try {
            if (session.getSSL().equals("https://")) {
                URLConnection connection = (new URL(Url)).openConnection();
                conn1 = (HttpsURLConnection) connection;
            } else {
                URLConnection connection = (new URL(Url)).openConnection();
                conn = (HttpURLConnection) connection;
            }
            if (conn1 != null) {
                CommonResource.setConnectionInfo(conn1, session.getServer().getUniqueID(), session.getServer().isSslCertificatePass(), null);
                conn1.setUseCaches(false);
                conn1.setDoInput(true);
                conn1.setDoOutput(false);
                conn1.setRequestMethod("GET");
                conn1.setRequestProperty("User-Agent", "QNAP Qsync for Android " + QsyncApplication.getVersion());
                // Example: getLoginMethod() of 3 gives 60000; 1 gives 30000. The same value is
                // used for both connect and read.
                int timeout = isLongTimeoutConnectionType(session.getLoginMethod()) ? 60000 : 30000;
                conn1.setConnectTimeout(timeout);
                conn1.setReadTimeout(timeout);
                conn1.connect();
                BufferedReader in = new BufferedReader(new InputStreamReader(conn1.getInputStream()));
                String line = null;
                stringBuffer = new StringBuilder();
                while ((line = in.readLine()) != null) {
                    stringBuffer.append(line + "\n");
                }
                in.close();
            } else if (conn != null) {
                conn.setUseCaches(false);
                conn.setDoInput(true);
                conn.setDoOutput(false);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("User-Agent", "QNAP Qsync for Android " + QsyncApplication.getVersion());
                int timeout = isLongTimeoutConnectionType(session.getLoginMethod()) ? 60000 : 30000;
                conn.setConnectTimeout(timeout);
                conn.setReadTimeout(timeout);
                conn.connect();
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line = null;
                stringBuffer = new StringBuilder();
                while ((line = in.readLine()) != null) {
                    stringBuffer.append(line + "\n");
                }
                in.close();
            }
        } catch (Exception ex) {
            DebugLog.log(ex);
        } finally {
            if (conn != null)
                conn.disconnect();
            if (conn1 != null)
                conn1.disconnect();
        }
        return stringBuffer != null ? stringBuffer.toString() : "";

    }

    /**
     * Identical to the session overload except that isHttps, not session.getSSL(), picks the
     * connection type. The session is still needed for the certificate settings on the TLS branch
     * and for the login method behind the timeout.
     */
    public static String get(String Url, QCL_Session session, boolean isHttps) {
        HttpURLConnection conn = null;
        HttpsURLConnection conn1 = null;
        StringBuilder stringBuffer = null;
        try {
            if (isHttps) {
                URLConnection connection = (new URL(Url)).openConnection();
                conn1 = (HttpsURLConnection) connection;
            } else {
                URLConnection connection = (new URL(Url)).openConnection();
                conn = (HttpURLConnection) connection;
            }
            if (conn1 != null) {
                CommonResource.setConnectionInfo(conn1, session.getServer().getUniqueID(), session.getServer().isSslCertificatePass(), null);
                conn1.setUseCaches(false);
                conn1.setDoInput(true);
                conn1.setDoOutput(false);
                conn1.setRequestMethod("GET");
                conn1.setRequestProperty("User-Agent", "QNAP Qsync for Android " + QsyncApplication.getVersion());
                int timeout = isLongTimeoutConnectionType(session.getLoginMethod()) ? 60000 : 30000;
                conn1.setConnectTimeout(timeout);
                conn1.setReadTimeout(timeout);
                conn1.connect();
                BufferedReader in = new BufferedReader(new InputStreamReader(conn1.getInputStream()));
                String line = null;
                stringBuffer = new StringBuilder();
                while ((line = in.readLine()) != null) {
                    stringBuffer.append(line + "\n");
                }
                in.close();
            } else if (conn != null) {
                conn.setUseCaches(false);
                conn.setDoInput(true);
                conn.setDoOutput(false);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("User-Agent", "QNAP Qsync for Android " + QsyncApplication.getVersion());
                // The session is dereferenced here for the login method even over plain HTTP, so a
                // null session throws NullPointerException; it is caught and "" returned.
                int timeout = isLongTimeoutConnectionType(session.getLoginMethod()) ? 60000 : 30000;
                conn.setConnectTimeout(timeout);
                conn.setReadTimeout(timeout);
                conn.connect();
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line = null;
                stringBuffer = new StringBuilder();
                while ((line = in.readLine()) != null) {
                    stringBuffer.append(line + "\n");
                }
                in.close();
            }
        } catch (Exception ex) {
            DebugLog.log(ex);
        } finally {
            if (conn != null)
                conn.disconnect();
            if (conn1 != null)
                conn1.disconnect();
        }
        return stringBuffer != null ? stringBuffer.toString() : "";

    }

    /**
     * Defaults to 30 seconds, which is still raised to 60 seconds for long-timeout login methods.
     */
    public static String post(String Url, QCL_Session session, String postData) {
        return post(Url, session, postData, 30);
    }

    /**
     * timeOutSeconds is multiplied by 1000 for both connect and read, so 45 becomes 45000 ms. Zero
     * means no timeout. A negative value makes setConnectTimeout throw IllegalArgumentException,
     * which is caught and yields "".
     */
    public static String post(String Url, QCL_Session session, String postData, int timeOutSeconds) {
        // Only the length is logged, never the body itself.
        if (postData != null) {
            DebugLog.log("postData.length(): " + postData.length());
        }
        HttpURLConnection conn = null;
        HttpsURLConnection conn1 = null;
        StringBuilder stringBuffer = null;
        DataOutputStream wr = null;
        try {
            if (session.getSSL().equals("https://")) {
                URLConnection connection = (new URL(Url)).openConnection();
                conn1 = (HttpsURLConnection) connection;
            } else {
                URLConnection connection = (new URL(Url)).openConnection();
                conn = (HttpURLConnection) connection;
            }
            if (conn1 != null) {
                CommonResource.setConnectionInfo(conn1, session.getServer().getUniqueID(), session.getServer().isSslCertificatePass(), null);
                conn1.setUseCaches(false);
                conn1.setDoInput(true);
                // setDoOutput(true) must come before getOutputStream, which otherwise throws
                // ProtocolException.
                conn1.setDoOutput(true);
                conn1.setRequestMethod("POST");
                conn1.setRequestProperty("User-Agent", "QNAP Qsync for Android " + QsyncApplication.getVersion());

                // Long-timeout login methods ignore timeOutSeconds and always get 60000 ms.
                if (isLongTimeoutConnectionType(session.getLoginMethod())) {
                    conn1.setConnectTimeout(60000);
                    conn1.setReadTimeout(60000);
                } else {
                    conn1.setConnectTimeout(timeOutSeconds * 1000);
                    conn1.setReadTimeout(timeOutSeconds * 1000);
                }

                if (postData != null) {
                    // writeBytes emits one byte per char, the char's low eight bits, so
                    // postData.length() equals the number of bytes sent and the fixed length
                    // matches. Chars above 0xFF go out as their low byte only.
                    conn1.setFixedLengthStreamingMode(postData.length());
                }
                // With null postData no fixed length is set and nothing is written, so the POST
                // goes out with an empty body once getInputStream is called.
                wr = new DataOutputStream(conn1.getOutputStream());
                if (postData != null) {
                    wr.writeBytes(postData);
                }
                // Requesting the input stream completes the exchange; the reply is then gathered
                // line by line as in get.
                BufferedReader in = new BufferedReader(new InputStreamReader(
                        conn1.getInputStream()));

                String line = null;
                stringBuffer = new StringBuilder();
                while ((line = in.readLine()) != null) {
                    stringBuffer.append(line + "\n");
                }
                in.close();
            } else if (conn != null) {
                conn.setUseCaches(false);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("User-Agent", "QNAP Qsync for Android " + QsyncApplication.getVersion());

                if (isLongTimeoutConnectionType(session.getLoginMethod())) {
                    conn.setConnectTimeout(60000);
                    conn.setReadTimeout(60000);
                } else {
                    conn.setConnectTimeout(timeOutSeconds * 1000);
                    conn.setReadTimeout(timeOutSeconds * 1000);
                }


                if (postData != null) {
                    conn.setFixedLengthStreamingMode(postData.length());
                }
                wr = new DataOutputStream(conn.getOutputStream());
                if (postData != null) {
                    wr.writeBytes(postData);
                }
                BufferedReader in = new BufferedReader(new InputStreamReader(
                        conn.getInputStream()));

                String line = null;
                stringBuffer = new StringBuilder();
                while ((line = in.readLine()) != null) {
                    stringBuffer.append(line + "\n");
                }
                in.close();
            }
        } catch (Exception ex) {
            DebugLog.log(ex);
        } finally {
            if (conn != null)
                conn.disconnect();
            if (conn1 != null)
                conn1.disconnect();
        }

        return stringBuffer != null ? stringBuffer.toString() : "";
    }

    /**
     * null postData returns "" before any connection is opened. With isUtf8 the declared length and
     * the body come from the UTF-8 bytes; otherwise they come from postData's chars.
     */
    public static String post(String Url, QCL_Session session, String postData, boolean isUtf8) {
        HttpURLConnection conn = null;
        HttpsURLConnection conn1 = null;
        StringBuilder stringBuffer = null;
        DataOutputStream wr = null;
        try {
            if (postData == null)
                return "";
            // With isUtf8 the encoded bytes are the body; otherwise the body is written with writeBytes.
            byte[] data = isUtf8 ? postData.getBytes("UTF-8") : postData.getBytes();
            if (data == null)
                return "";
            // Timeouts in this overload are fixed at 30000 or 60000 ms; there is no per-call
            // timeout.
            if (session.getSSL().equals("https://")) {
                URLConnection connection = (new URL(Url)).openConnection();
                conn1 = (HttpsURLConnection) connection;
            } else {
                URLConnection connection = (new URL(Url)).openConnection();
                conn = (HttpURLConnection) connection;
            }
            if (conn1 != null) {
                CommonResource.setConnectionInfo(conn1, session.getServer().getUniqueID(), session.getServer().isSslCertificatePass(), null);
                conn1.setUseCaches(false);
                conn1.setDoInput(true);
                conn1.setDoOutput(true);
                conn1.setRequestMethod("POST");
                conn1.setRequestProperty("User-Agent", "QNAP Qsync for Android " + QsyncApplication.getVersion());

                if (isLongTimeoutConnectionType(session.getLoginMethod())) {
                    conn1.setConnectTimeout(60000);
                    conn1.setReadTimeout(60000);
                } else {
                    conn1.setConnectTimeout(30000);
                    conn1.setReadTimeout(30000);
                }

                // Example: postData "é" with isUtf8 gives a 2-byte array and a fixed length of 2,
                // written as-is. Without isUtf8 the length is 1, and writeBytes sends the char's
                // single low byte.
                conn1.setFixedLengthStreamingMode(isUtf8 ? data.length : postData.length());
                wr = new DataOutputStream(conn1.getOutputStream());
                if (isUtf8)
                    wr.write(data);
                else
                    wr.writeBytes(postData);
                BufferedReader in = new BufferedReader(new InputStreamReader(
                        conn1.getInputStream()));

                String line = null;
                stringBuffer = new StringBuilder();
                while ((line = in.readLine()) != null) {
                    stringBuffer.append(line + "\n");
                }
                in.close();
            } else if (conn != null) {
                conn.setUseCaches(false);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("User-Agent", "QNAP Qsync for Android " + QsyncApplication.getVersion());

                if (isLongTimeoutConnectionType(session.getLoginMethod())) {
                    conn.setConnectTimeout(60000);
                    conn.setReadTimeout(60000);
                } else {
                    conn.setConnectTimeout(30000);
                    conn.setReadTimeout(30000);
                }

                conn.setFixedLengthStreamingMode(isUtf8 ? data.length : postData.length());
                wr = new DataOutputStream(conn.getOutputStream());
                if (isUtf8)
                    wr.write(data);
                else
                    wr.writeBytes(postData);
                BufferedReader in = new BufferedReader(new InputStreamReader(
                        conn.getInputStream()));

                String line = null;
                stringBuffer = new StringBuilder();
                while ((line = in.readLine()) != null) {
                    stringBuffer.append(line + "\n");
                }
                in.close();
            }
        } catch (Exception ex) {
            // An encoding or connection failure is logged and returns "". The null-postData return
            // above happens before any connection exists, so finally has nothing to disconnect.
            DebugLog.log(ex);
        } finally {
            if (conn != null)
                conn.disconnect();
            if (conn1 != null)
                conn1.disconnect();
        }

        return stringBuffer != null ? stringBuffer.toString() : "";
    }

    /**
     * Always encodes postData as UTF-8 and declares the encoded byte count, and isHttps rather
     * than the session picks the connection type. A null postData skips the whole request and
     * leaves stringBuffer null, so the result is "" with no network call.
     */
    public static String post(String Url, QCL_Session session, boolean isHttps, String postData) {
        HttpURLConnection conn = null;
        HttpsURLConnection conn1 = null;
        StringBuilder stringBuffer = null;
        DataOutputStream wr = null;
        BufferedReader in = null;
        try {
            if (postData != null) {
                byte[] data = postData.getBytes("UTF-8");
                if (data == null)
                    return "";
                if (isHttps) {
                    URLConnection connection = (new URL(Url)).openConnection();
                    conn1 = (HttpsURLConnection) connection;
                } else {
                    URLConnection connection = (new URL(Url)).openConnection();
                    conn = (HttpURLConnection) connection;
                }
                if (conn1 != null) {
                    CommonResource.setConnectionInfo(conn1,
                            session.getServer().getUniqueID(),
                            session.getServer().isSslCertificatePass(), null);
                    conn1.setUseCaches(false);
                    conn1.setDoInput(true);
                    conn1.setDoOutput(true);
                    conn1.setRequestMethod("POST");
                    conn1.setRequestProperty("User-Agent",
                            "QNAP Qsync for Android "
                                    + QsyncApplication.getVersion());

                    if (isLongTimeoutConnectionType(session.getLoginMethod())) {
                        conn1.setConnectTimeout(60000);
                        conn1.setReadTimeout(60000);
                    } else {
                        conn1.setConnectTimeout(30000);
                        conn1.setReadTimeout(30000);
                    }

                    // data.length counts bytes, not chars, so multibyte text such as "é" (2 bytes)
                    // is declared with its true size.
                    conn1.setFixedLengthStreamingMode(data.length);
                    wr = new DataOutputStream(conn1.getOutputStream());
                    wr.write(data);
                    in = new BufferedReader(new InputStreamReader(
                            conn1.getInputStream()));

                    String line = null;
                    stringBuffer = new StringBuilder();
                    while ((line = in.readLine()) != null) {
                        stringBuffer.append(line + "\n");
                    }
                    in.close();
                } else if (conn != null) {
                    conn.setUseCaches(false);
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("User-Agent",
                            "QNAP Qsync for Android "
                                    + QsyncApplication.getVersion());

                    if (isLongTimeoutConnectionType(session.getLoginMethod())) {
                        conn.setConnectTimeout(60000);
                        conn.setReadTimeout(60000);
                    } else {
                        conn.setConnectTimeout(30000);
                        conn.setReadTimeout(30000);
                    }

                    conn.setFixedLengthStreamingMode(data.length);
                    wr = new DataOutputStream(conn.getOutputStream());
                    wr.write(data);
                    in = new BufferedReader(new InputStreamReader(
                            conn.getInputStream()));

                    String line = null;
                    stringBuffer = new StringBuilder();
                    while ((line = in.readLine()) != null) {
                        stringBuffer.append(line + "\n");
                    }
                    in.close();
                }

            }
        } catch (Exception ex) {
            DebugLog.log(ex);
        } finally {
            if (conn != null)
                conn.disconnect();
            if (conn1 != null)
                conn1.disconnect();
        }

        return stringBuffer != null ? stringBuffer.toString() : "";
    }

    /**
     * Writes the body and returns the still-open connection without reading the response or
     * disconnecting. The caller must read the status or stream and then call disconnect.
     * IOException propagates instead of being logged, and null postData returns null with no
     * connection opened.
     */
    public static HttpURLConnection postAndGetConnection(String Url, QCL_Session session, String postData) throws IOException {

        if (postData == null)
            return null;
        // getBytes() uses the platform default charset, and the declared length is this array's
        // size, so it always matches what is written.
        byte[] data = postData.getBytes();
        if (data == null)
            return null;
        DataOutputStream wr = null;

        HttpURLConnection conn = null;
        HttpsURLConnection conn1 = null;
        if (session.getSSL().equals("http://")) {
            URLConnection connection = (new URL(Url)).openConnection();
            conn = (HttpURLConnection) connection;
        } else {
            URLConnection connection = (new URL(Url)).openConnection();
            conn1 = (HttpsURLConnection) connection;
            // Here setConnectionInfo runs right after the cast, before any request setting is
            // applied.
            CommonResource.setConnectionInfo(conn1, session.getServer().getUniqueID(), session.getServer().isSslCertificatePass(), null);
        }
        if (conn1 != null) {
            conn1.setDoInput(true);
            conn1.setDoOutput(true);
            conn1.setUseCaches(false);
            conn1.setRequestMethod("POST");
            conn1.setRequestProperty("User-Agent", "QNAP Qsync for Android " + QsyncApplication.getVersion());


            // Both branches set 60000 ms, so every login method gets the long timeout in this
            // method.
            if (isLongTimeoutConnectionType(session.getLoginMethod())) {
                conn1.setReadTimeout(60000);
                conn1.setConnectTimeout(60000);
            } else {
                conn1.setReadTimeout(60000);
                conn1.setConnectTimeout(60000);
            }

            // Fixed-length mode needs the exact byte count up front; writing more or fewer bytes
            // than data.length makes the request fail.
            conn1.setFixedLengthStreamingMode(data.length);

            conn1.setRequestProperty("Charset", "UTF-8");
            conn1.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn1.setRequestProperty("Connection", "Keep-Alive");

            // The stream is left open. Once data.length bytes are written the body is complete,
            // and the caller reads the response from the returned connection.
            wr = new DataOutputStream(conn1.getOutputStream());
            wr.write(data);


            return conn1;
        } else {
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("User-Agent", "QNAP Qsync for Android " + QsyncApplication.getVersion());


            if (isLongTimeoutConnectionType(session.getLoginMethod())) {
                conn.setReadTimeout(60000);
                conn.setConnectTimeout(60000);
            } else {
                conn.setReadTimeout(60000);
                conn.setConnectTimeout(60000);
            }
            // In this branch setDoOutput comes after the timeouts; it only has to precede
            // getOutputStream.
            conn.setDoOutput(true);
            conn.setFixedLengthStreamingMode(data.length);

            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Connection", "Keep-Alive");

            wr = new DataOutputStream(conn.getOutputStream());
            wr.write(data);

            return conn;

        }


    }

    /**
     * Same as the three-argument overload except for headers. A non-null requestPropertyMap
     * replaces the default Charset, Content-Type and Connection headers entirely, so an empty map
     * sends none of them.
     */
    public static HttpURLConnection postAndGetConnection(String Url, QCL_Session session, String postData, HashMap<String, String> requestPropertyMap) throws IOException {

        if (postData == null)
            return null;
        byte[] data = postData.getBytes();
        if (data == null)
            return null;
        DataOutputStream wr = null;

        HttpURLConnection conn = null;
        HttpsURLConnection conn1 = null;
        if (session.getSSL().equals("http://")) {
            URLConnection connection = (new URL(Url)).openConnection();
            conn = (HttpURLConnection) connection;
        } else {
            URLConnection connection = (new URL(Url)).openConnection();
            conn1 = (HttpsURLConnection) connection;
            CommonResource.setConnectionInfo(conn1, session.getServer().getUniqueID(), session.getServer().isSslCertificatePass(), null);
        }
        if (conn1 != null) {
            conn1.setDoInput(true);
            conn1.setUseCaches(false);
            conn1.setRequestMethod("POST");
            conn1.setRequestProperty("User-Agent", "QNAP Qsync for Android " + QsyncApplication.getVersion());


            if (isLongTimeoutConnectionType(session.getLoginMethod())) {
                conn1.setReadTimeout(60000);
                conn1.setConnectTimeout(60000);
            } else {
                conn1.setReadTimeout(60000);
                conn1.setConnectTimeout(60000);
            }

            conn1.setDoOutput(true);
            conn1.setFixedLengthStreamingMode(data.length);

            if (requestPropertyMap != null) {
                // Entries are applied after User-Agent, and setRequestProperty replaces any
                // earlier value with the same key, so a "User-Agent" entry overrides the built-in
                // one.
                for (Map.Entry<String, String> entry : requestPropertyMap.entrySet()) {
                    conn1.setRequestProperty(entry.getKey(), entry.getValue());
                }
            } else {
                // These defaults are used only when no map is given; they match the fixed headers
                // of the three-argument overload.
                conn1.setRequestProperty("Charset", "UTF-8");
                conn1.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn1.setRequestProperty("Connection", "Keep-Alive");
            }


            wr = new DataOutputStream(conn1.getOutputStream());
            wr.write(data);


        } else {
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");

            conn.setRequestProperty("User-Agent", "QNAP Qsync for Android " + QsyncApplication.getVersion());


            if (isLongTimeoutConnectionType(session.getLoginMethod())) {
                conn.setReadTimeout(60000);
                conn.setConnectTimeout(60000);
            } else {
                conn.setReadTimeout(60000);
                conn.setConnectTimeout(60000);
            }
            conn.setDoOutput(true);
            conn.setFixedLengthStreamingMode(data.length);
            if (requestPropertyMap != null) {
                for (Map.Entry<String, String> entry : requestPropertyMap.entrySet()) {
                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                }
            } else {
                conn.setRequestProperty("Charset", "UTF-8");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Connection", "Keep-Alive");
            }

            wr = new DataOutputStream(conn.getOutputStream());
            wr.write(data);


        }

        // Exactly one of the two is non-null at this point, so this returns whichever branch ran.
        return (conn1 != null ? conn1 : conn);
    }


    /**
     * Turns every "+" into "%20", so "my+file+name" becomes "my%20file%20name"; a string with no
     * "+" is returned unchanged. A null argument throws NullPointerException at contains.
     */
    public static String replaceBlank(String i_src) {
        String __ret = "";
        if (i_src.contains("+"))
            __ret = i_src.replace("+", "%20");
        else
            __ret = i_src;

        return __ret;
    }

    /**
     * Maps connect types 0, 3, 4, 5 and 6 to 60000 ms and any other value to 30000 ms. This set
     * differs from isLongTimeoutConnectionType: type 2 gets 30000 here but counts as long there,
     * while 0 and 4 get 60000 here but count as short there.
     */
    public static int getTimeOutByConnectType(int connectType) {
        switch (connectType) {
            case 0:
            case 3:
            case 4:
            case 5:
            case 6:
                return 60000;
            default:
                return 30000;
        }
    }

    /**
     * True for 2, 3, 5 and 6 only. The request methods pass session.getLoginMethod() here and use
     * 60000 ms when it returns true; negative or unknown values fall to the default and return
     * false.
     */
    public static boolean isLongTimeoutConnectionType(int connectType) {
        switch (connectType) {
            case 2:
            case 3:
            case 5:
            case 6:
                return true;
            default:
                return false;
        }
    }

}
