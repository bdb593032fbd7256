/*
 * Sends files to a server as hand-built multipart POST bodies and downloads a POST response into a
 * local file, over plain HTTP or HTTPS depending on the session. For HTTPS, uploadFile applies SSL
 * settings from the static serverID and keepCertificateInDB fields. setConnectionInfo writes those
 * fields and every caller shares them, so it must run before the uploads that should use them.
 * doDownloadFile instead passes the session's own server ID and certificate flag. Both transfers
 * check a QtsHttpCancelController between chunks, and the upload also hands it the Future that
 * waits for the response code.
 */
package com.zendavel.qdk.qtshttp.mailstation;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zendavel.qdk.qtshttp.IQtsHttpTransferedProgressListener;
import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.QtsHttpResponse;
import com.zendavel.qdk.qtshttp.QtsHttpSession;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.util.HttpRequestSSLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

public class MMSHTTTPHelper {
    /**
     * Defaults read by the one-argument setSSLConnectionInfo until setConnectionInfo replaces
     * them; being static, one value holds for the whole process.
     */
    private static boolean keepCertificateInDB = false;
    private static String serverID = "";

    public static QtsHttpResponse uploadFile(QtsHttpSession session, String urlStr, String filePath, final QtsHttpCancelController cancelController) throws Exception{
        URL url;
        HttpURLConnection conn = null;
        DataOutputStream dataOutputStream = null;
        BufferedReader reader = null;
        StringBuilder response = null;
        try {
            // Takes the text after the last separator, so "/data/a/photo.jpg" gives "photo.jpg";
            // with no separator lastIndexOf gives -1 and the whole path is used.
            String fileName = filePath.substring(filePath.lastIndexOf(File.separatorChar) + 1, filePath.length());
            String extension = "";
            int i = fileName.lastIndexOf(".");
            if (i >= 0 && i < fileName.length() - 1) {
                extension = fileName.substring(i + 1);
            }
            String boundary = "------WebKitFormBoundarykCf4Umj9A8lfTCEM";
            String endLine = "\r\n";
            String requestHeader = "--"+boundary+endLine;
            String requestHeaderContent = String.format("Content-Disposition: form-data; name=\"attachments[]\"; filename=\"%s\"", fileName);
            // The part header ends with a blank line (two CRLFs), which separates it from the raw
            // file bytes that follow.
            requestHeaderContent += "\r\nContent-Type: application/x-www-form-urlencoded"+endLine+endLine;

            File file = new File(filePath);
            DebugLog.log("requestHeader : " + requestHeader);
            DebugLog.log("requestHeaderContent : " + requestHeaderContent);
            String requestTailer = endLine+"--"+boundary+"--"+endLine+endLine;
            DebugLog.log("requestTailer : "+requestTailer);
            // The size is read once here and sets both Content-Length and the upper bound of the
            // send loop.
            long requestSize = file.length();
            byte[] buffer = new byte[4096];

            if(session.isSecureConnection()) {
                url = new URL(urlStr);
                conn = (HttpsURLConnection) url.openConnection();
                setSSLConnectionInfo((HttpsURLConnection)conn);
            }else {
                url = new URL(urlStr);
                conn = (HttpURLConnection) url.openConnection();
            }
            //Allow inputs & outputs
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            // Both timeouts come from the session, unlike doDownloadFile, which uses a fixed 120
            // seconds.
            conn.setReadTimeout(session.getTimeOutMilliseconds());
            conn.setConnectTimeout(session.getTimeOutMilliseconds());

            byte[] outputEndLine = requestTailer.getBytes();
            // Content-Length must match the bytes written below: file length plus the 44-byte
            // opening boundary line, the part header and the 50-byte closing line. For a 1000-byte
            // file the total is 1094 plus the part header length.
            long requestTotalBodySize = (int)requestSize + outputEndLine.length + requestHeader.getBytes("UTF-8").length + requestHeaderContent.getBytes("UTF-8").length ;

            conn.setRequestProperty("Content-Length", String.valueOf(requestTotalBodySize));
            conn.setRequestProperty("Content-Type", "multipart/form-data;" +
                    "charset=utf-8;" +
                    "boundary="+boundary);
            conn.setRequestProperty("User-agent", session.getAgentName());
            conn.setRequestProperty("Connection", "Keep-Alive");

            // Getting the output stream opens the connection, so every request property must be
            // set before this line.
            dataOutputStream = new DataOutputStream(conn.getOutputStream());
            dataOutputStream.write(requestHeader.getBytes("UTF-8"));
            dataOutputStream.write(requestHeaderContent.getBytes("UTF-8"));

            RandomAccessFile reader1 = new RandomAccessFile(file, "r");
            try {
                int sendSize = 0;
                long sendTotalSize = 0;

                reader1.seek(0);
                // Cancellation is checked before each read, and the loop stops on cancel, at end
                // of file, or once requestSize bytes have been counted as sent.
                while(!cancelController.isCancelled() && (sendSize = reader1.read(buffer)) != -1 && sendTotalSize < requestSize){
                    dataOutputStream.write(buffer,0, sendSize);
                    sendTotalSize += sendSize;
                }
            } finally {
                reader1.close();
            }

            // The trailer is written even after cancellation; its leading CRLF ends the file data
            // and "--boundary--" marks the last part.
            dataOutputStream.write(requestTailer.getBytes());
            dataOutputStream.flush();
            dataOutputStream.close();

            // getResponseCode blocks until the server answers, so it runs on a pool thread and its
            // Future goes to the cancel controller, which lets the wait be stopped.
            final HttpURLConnection connectionForFuture = conn;
            ExecutorService executor = Executors.newCachedThreadPool(Executors.defaultThreadFactory());
            Future<Integer> future = executor.submit(new Callable<Integer>() {
                @Override
                public Integer call() throws IOException {
                    try {
                        int responseCode = connectionForFuture.getResponseCode();
                        DebugLog.log("getResponseCode : " + responseCode);
                        return responseCode;
                    } catch (IOException e) {
                        e.printStackTrace();
                        throw e;
                    }
                }
            });
            cancelController.setObject(future);
            // get() blocks here. An IOException from call arrives wrapped in ExecutionException,
            // and a cancelled future throws CancellationException. Both fall into the generic
            // catch below, which logs them and leads to an empty response instead of a rethrow.
            DebugLog.log("getResponseCode : " + future.get());

            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK){
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                response = new StringBuilder();
                String line = null;
                // readLine drops line terminators, so a multi-line body is joined with no
                // separators.
                while ((line = reader.readLine()) != null){
                    response.append(line);
                }

                DebugLog.log("response : "+response.toString().trim());
            }
        } catch (SocketTimeoutException ste){
            DebugLog.log(ste.getMessage());
            throw ste;
        } catch (EOFException eofe){
            DebugLog.log(eofe.getMessage());
            throw eofe;
        } catch (SSLHandshakeException sslhe){
            DebugLog.log(sslhe.getMessage());
            throw sslhe;
        } catch (IOException ioe){
            DebugLog.log(ioe.getMessage());
            throw ioe;
        } catch (Exception e){
            DebugLog.log(e.getMessage());
        } finally {
            try {
                if (reader != null)
                    reader.close();
                if (dataOutputStream != null)
                    dataOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // disconnect runs on every path, including after one of the rethrown exceptions above.
            if (conn != null)
                conn.disconnect();
        }
        // The status passed is always 0; the body is empty when the reply was not 200 or when a
        // non-I/O exception was caught above.
        return new QtsHttpResponse(0, response!=null?response.toString():"");
    }

    /**
     * Posts postParams as a form body and streams the reply into saveFile, reporting the running
     * byte total to pListener after each chunk.
     */
    public static void doDownloadFile(QtsHttpSession session, String saveFile, String downloadUrl, String postParams, QtsHttpCancelController cancelController, IQtsHttpTransferedProgressListener pListener) throws Exception {
        long tempSize = 0;
        String urlStr = downloadUrl;

        String value=postParams;
        // getBytes() uses the platform default charset; a null postParams throws here, before any
        // connection is opened.
        byte[] postData = value.getBytes( );

        URL url;
        HttpURLConnection conn;
        if(session.isSecureConnection()) {
            url = new URL(urlStr);
            conn = (HttpsURLConnection) url.openConnection();
            setSSLConnectionInfo((HttpsURLConnection)conn, session.getServerID(), session.isKeepCertificate());
        }else {
            url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
        }
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.setRequestMethod("POST");
        conn.setReadTimeout(120000);
        conn.setConnectTimeout(120000);

        // Fixed-length streaming sends the body without buffering it, so exactly postData.length
        // bytes must be written, which the single write below does.
        conn.setFixedLengthStreamingMode(postData.length);
        conn.setRequestProperty("Charset", "UTF-8");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        conn.setRequestProperty("User-agent", session.getAgentName());
        conn.setRequestProperty("Connection", "Keep-Alive");

        InputStream is = null;
        FileOutputStream fos = null;
        try {
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.write(postData);

            //Get Response
            is = conn.getInputStream();
            // getInputStream has already sent the request and throws for error statuses (400 and
            // above), so saveFile is created only after a successful answer.
            fos = new FileOutputStream( saveFile );
            byte[] buffer = new byte[8*1024];
            int length;
            // read returns -1 at end of stream, which ends the loop; progress is cumulative, so
            // after two full 8 KB chunks onProgress receives 16384.
            while ((length = is.read(buffer)) > 0) {
                tempSize += length;
                fos.write(buffer, 0, length);
                if(pListener !=null){
                    pListener.onProgress(tempSize);
                }

                // Cancellation is checked after each chunk is written, so a cancelled download
                // returns normally and leaves a partial file at saveFile.
                if(cancelController.isCancelled()){
                    break;
                }
            }
            fos.flush();
        } finally {
            try {
                if (fos != null)
                    fos.close();
                if (is != null)
                    is.close();
            } finally {
                conn.disconnect();
            }
        }
    }

    /**
     * Applies SSL settings built from the static serverID and the given certificate flag; any
     * failure is only logged, and the connection goes on without them.
     */
    public static void setSSLConnectionInfo(HttpsURLConnection connection, boolean keepCertificateInDB) {
        HttpRequestSSLUtil httpsUtil;
        try {
            httpsUtil = new HttpRequestSSLUtil(null,serverID, keepCertificateInDB);
            //Add ssl setting to httpsConnection
            httpsUtil.setConnectionInfo(connection);
            httpsUtil.setVerifierState(0);
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    public static void setSSLConnectionInfo(HttpsURLConnection connection) {
        setSSLConnectionInfo(connection, keepCertificateInDB);
    }

    /**
     * Writes the shared static values read by the one-argument setSSLConnectionInfo; later uploads
     * from any thread see the new values.
     */
    public static void setConnectionInfo(String sServerID, boolean isKeepCertificateInDB){
        serverID= sServerID;
        keepCertificateInDB = isKeepCertificateInDB;
    }


    /**
     * Posts the image at filePath as one multipart part holding one byte per pixel. It returns the
     * response body with a newline after each line, or "" on any exception. No SSL settings are
     * applied, even for secure sessions.
     */
    public static String uploadFileTest(QtsHttpSession session, String urlStr, String filePath, QtsHttpCancelController cancelController) throws Exception{
        URL url;
        HttpURLConnection conn = null;
        DataOutputStream ds;
        // If the file cannot be decoded, decodeFile yields null, the first getWidth call inside
        // the try throws, and the method returns "".
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        InputStream is = null;
        try {
            String fileName = filePath.substring(filePath.lastIndexOf(File.separatorChar) + 1, filePath.length());
            String BOUNDARY = "*****";


            url = new URL(urlStr);
            conn = (HttpURLConnection)url.openConnection();
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Cache-Control","no-cache");
            conn.setRequestProperty("Content-Type","multipart/form-data;boundary=" + BOUNDARY);
            ds = new DataOutputStream(conn.getOutputStream());
            ds.writeBytes("--" + BOUNDARY + "\r\n");
            ds.write(("Content-Disposition: form-data; name=\"attachments[]\";filename=\"" +fileName+ "\"" + "\r\n").getBytes("UTF-8"));
            ds.writeBytes("\r\n");

            // Pixels are stored one byte each in row-major order: pixel (i, j) goes to j*width +
            // i, so in a 4-pixel-wide image pixel (1, 2) lands at index 9.
            byte[] pData = new byte[bitmap.getWidth()*bitmap.getHeight()];

            for(int i=0;i<bitmap.getWidth();i++){
                for(int j=0;j<bitmap.getHeight();j++){
                    // Keeps bit 7 of the ARGB int, the top bit of the blue channel, as 0 or 1; for
                    // 0xFF2040C8, 0xC8 & 0x80 is 0x80, which shifted right by 7 gives 1.
                    pData[j*bitmap.getWidth()+i]=(byte)((bitmap.getPixel(i,j)&0x80)>>7);
                }
            }
            ds.write(pData);
            ds.writeBytes("\r\n");
            ds.writeBytes("--" + BOUNDARY + "--" + "\r\n");
            ds.flush();
            ds.close();

            is = new BufferedInputStream(conn.getInputStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            reader.close();
            return sb.toString();
        }catch (Exception e) {
            DebugLog.log(e.getMessage());
        }finally {
            if (is != null)
                is.close();
            if (conn != null)
                conn.disconnect();
        }

        return "";
    }

    /**
     * Works like the two-argument form but takes an explicit server ID instead of the static one,
     * and does not call setVerifierState.
     */
    public static void setSSLConnectionInfo(HttpsURLConnection connection, String serverID, boolean keepCertificateInDB) {
        HttpRequestSSLUtil httpsUtil;

        try {
            httpsUtil = new HttpRequestSSLUtil(null,serverID, keepCertificateInDB);
            //Add ssl setting to httpsConnection
            httpsUtil.setConnectionInfo(connection);
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }


}
