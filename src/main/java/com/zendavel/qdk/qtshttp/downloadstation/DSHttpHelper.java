/*
 * Sends files to a server as multipart/form-data POST requests over HttpURLConnection, and sets up
 * TLS on HTTPS connections through HttpRequestSSLUtil. The main upload method builds its URL from
 * the session, choosing https with the SSL port or http with the plain port. It then streams one
 * file part between boundary lines, checking the cancel controller as it goes, and returns the
 * status and body as a QtsHttpResponse. Two of the TLS overloads read the static server ID that
 * setConnectionInfo stores, so that call must come first if those overloads are to use a chosen
 * server. A second upload method posts a decoded image, converted to one byte per pixel, to a URL
 * used exactly as given.
 */
package com.zendavel.qdk.qtshttp.downloadstation;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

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
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

public class DSHttpHelper
{
    /**
     * Written only by setConnectionInfo and read by the setSSLConnectionInfo overloads that take
     * no server ID argument; being static, it is shared by every caller in the process.
     */
    private static String serverID = "";
    /**
     * Read only by the one-argument setSSLConnectionInfo overload.
     */
    private static boolean keepCertificateInDB = false;
    /**
     * A cancelled upload returns status 0 with an empty body. A non-200 reply returns its status
     * with an empty body. Timeout, EOF, handshake and other IO errors are rethrown after the
     * connection is disconnected. Any other exception is logged and the status read so far is
     * returned, which is 0 if no response arrived.
     */
    public static QtsHttpResponse uplaodFile(QtsHttpSession session, String subUlr, String filepath, QtsHttpCancelController taskController)throws Exception {
        HttpURLConnection httpURLConnection=null;
        StringBuilder strBuilder = null;
        BufferedReader br = null;
        DataOutputStream dos = null;
        int responseCode = 0;
        try
        {
            String urlString = null;
            if(session.isSecureConnection())
            {
                urlString = "https://" + session.getHostName() + ":" + session.getSSLPortNum() + "/" + subUlr;
                httpURLConnection = (HttpsURLConnection) (new URL(urlString).openConnection());
                // TLS here uses the session's own server ID and keep-certificate flag, not the
                // static fields.
                setSSLConnectionInfo((HttpsURLConnection)httpURLConnection, session.getServerID(), session.isKeepCertificate());
            }
            else
            {
                urlString = "http://" + session.getHostName() + ":" + session.getPortNum() + "/" + subUlr;
                httpURLConnection = (HttpURLConnection) (new URL(urlString).openConnection());
            }

            String lineEnd = "\r\n";
            String typeString = "application/x-bittorrent";
            String encodeString = "UTF-8";
            String boundaryString = "------WebKitFormBoundarygiDSO8qQfJyuOPMm";

            // Keeps only the text after the last separator and URL-encodes it, so "/sdcard/my
            // file.torrent" becomes "my+file.torrent". With no separator, lastIndexOf gives -1, so
            // the substring starts at 0 and the whole path is used.
            String filename = URLEncoder.encode(filepath.substring(filepath.lastIndexOf(File.separatorChar) + 1, filepath.length()), encodeString);
            String lineHeader = String.format("Content-Disposition: form-data; name=\"file\"; filename=\"%s\"",filename) + lineEnd + "Content-Type: " + typeString + lineEnd;
            String requestHeader = "--" + boundaryString + lineEnd;
            // The extra CRLF leaves a blank line that ends the part headers, so the file bytes
            // start the part body.
            String requestHeaderContent = lineHeader + lineEnd ;
            // The closing delimiter is the boundary with "--" before and after it. With the
            // 40-character boundary, the tailer is 2 + 2 + 40 + 2 + 4 = 50 characters.
            String requestTailer = lineEnd + "--" + boundaryString + "--" + lineEnd + lineEnd;

            File sourceFile = new File(filepath);

            DebugLog.log("requestHeader : " + requestHeader);
            DebugLog.log("requestHeaderContent : " + requestHeaderContent);
            DebugLog.log("requestTailer : " + requestTailer);

            long totalByte = sourceFile.length(); // file length
            // String.length() counts characters, which equals bytes here only because every header
            // piece is ASCII, and the URL-encoding of the filename keeps it ASCII. For example,
            // the 44-character header, the part headers, a 1000-byte file and the 50-character
            // tailer add up to the declared length.
            int contentLength = requestHeader.length()+ requestHeaderContent.length()+ (int) totalByte+ requestTailer.length();
            byte[] buffer = new byte[4096]; // buffer size 4096 bytes

            try
            {
                // Allow Inputs & Outputs
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setUseCaches(false);
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setReadTimeout(session.getTimeOutMilliseconds());
                httpURLConnection.setConnectTimeout(session.getTimeOutMilliseconds());
                httpURLConnection.setRequestProperty("Content-Length",String.valueOf(contentLength));
                // The boundary parameter has no leading "--"; the body lines add that prefix
                // themselves.
                httpURLConnection.setRequestProperty("Content-Type", "multipart/form-data;charset=utf-8;boundary=" + boundaryString);
                httpURLConnection.setRequestProperty("User-agent", session.getAgentName());
                httpURLConnection.setRequestProperty("Connection", "Keep-Alive");

                dos = new DataOutputStream(httpURLConnection.getOutputStream());
                dos.write((requestHeader).getBytes(encodeString));
                dos.write((requestHeaderContent).getBytes(encodeString));

                // The file is opened only after the preamble is written, and the finally below
                // closes it even if a write to the connection fails.
                RandomAccessFile sourceRandomFile = new RandomAccessFile(sourceFile, "r");
                try
                {
                long index = 0;
                sourceRandomFile.seek(index);
                int bufReadCount = 0;
                // Cancellation is checked before each read, so a cancelled task sends no more file
                // bytes, and the request is then dropped without the tailer or a response.
                while (!taskController.isCancelled() && (bufReadCount = sourceRandomFile.read(buffer)) != -1 && index < totalByte)
                {
                    // Only bufReadCount bytes are written because the last read may fill part of
                    // the buffer. A 10000-byte file goes out as 4096, 4096 and 1808 bytes.
                    dos.write(buffer, 0, bufReadCount);
                    index = index + bufReadCount;
                }
                }
                finally
                {
                sourceRandomFile.close();
                }
                if (taskController.isCancelled())
                {
                    // Nulling the stream keeps the finally block from closing it, so disconnect
                    // drops the unfinished request.
                    dos = null;
                    return new QtsHttpResponse(0, "");
                }

                // The tailer is written only once the whole file has been sent, so a finished body
                // always matches the declared Content-Length.
                dos.write((requestTailer).getBytes(encodeString));
                dos.flush();
                dos.close();
                dos = null;

                // Nothing is read from the server until this call, which waits for the reply to
                // the completed request.
                responseCode = httpURLConnection.getResponseCode();
                // For any other status strBuilder stays null, so the returned body is "".
                if(responseCode == HttpURLConnection.HTTP_OK) // 200
                {
                    DebugLog.log("HTTP_OK : ");
                    //response
                    br =  new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                    strBuilder = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null)
                    {
                        // Lines are joined without separators, so line breaks in the response body
                        // are lost.
                        strBuilder.append(line);
                    }
                    DebugLog.log("response : "+strBuilder.toString().trim());
                }
            }
            catch(SocketTimeoutException ste)
            {
                ste.printStackTrace();
                throw ste;
            }
            catch(EOFException eofe)
            {
                eofe.printStackTrace();
                throw eofe;
            }
            catch(SSLHandshakeException sslpe)
            {
                sslpe.printStackTrace();
                throw sslpe;
            }
            catch(IOException ioe)
            {
                ioe.printStackTrace();
                throw ioe;
            }
            catch(Exception e)
            {
                DebugLog.log(e.getMessage());
            }
        }
        finally
        {
            // The reader and stream are closed before disconnect. A close failure is only printed,
            // so disconnect still runs.
            try
            {
                if(br != null)
                {
                    br.close();
                }
                if(dos != null)
                {
                    dos.close();
                }
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
            if (httpURLConnection != null)
            {
                httpURLConnection.disconnect();
            }
        }
        // The status passed here is the code the server sent, or 0 if none was read.
        return new QtsHttpResponse(responseCode, strBuilder != null ? strBuilder.toString() : "");
    }
    
    
    /**
     * Pairs the static serverID with the given flag. Exceptions from building or applying the SSL
     * setup are logged, not thrown, so the caller goes on with the connection either way.
     */
    public static void setSSLConnectionInfo(HttpsURLConnection httpsconnection, boolean keepCertificate)
    {
        try
        {
            HttpRequestSSLUtil httpRequestSSLUtil =  new HttpRequestSSLUtil(null, serverID, keepCertificate);

            httpRequestSSLUtil.setConnectionInfo(httpsconnection);
        }
        catch(Exception e)
        {
            DebugLog.log(e);
        }
    }
    
    /**
     * Uses both static fields, so it reflects the most recent setConnectionInfo call.
     */
    public static void setSSLConnectionInfo(HttpsURLConnection httpsconnection)
    {
        setSSLConnectionInfo(httpsconnection, keepCertificateInDB);
    }
    
    /**
     * The parameters share the fields' names, so the class-name qualifier is what assigns the
     * static fields.
     */
    public static void setConnectionInfo(String serverID, boolean keepCertificateInDB){
        DSHttpHelper.serverID=serverID;
        DSHttpHelper.keepCertificateInDB=keepCertificateInDB;
    }
    
    
    /**
     * Takes the server ID directly, so it does not depend on setConnectionInfo; errors are logged
     * and swallowed as in the other overloads.
     */
    public static void setSSLConnectionInfo(HttpsURLConnection httpsconnection, String serverID, boolean keepCertificate)
    {
        try
        {
            HttpRequestSSLUtil httpRequestSSLUtil =  new HttpRequestSSLUtil(null, serverID, keepCertificate);

            httpRequestSSLUtil.setConnectionInfo(httpsconnection);
        }
        catch(Exception e)
        {
            DebugLog.log(e);
        }
    }

    
    
    /**
     * subUlr is opened as a complete URL, not joined to a host. Any exception in the try,
     * including one caused by decodeFile returning null for an unreadable image, is logged and ""
     * is returned. Otherwise the response is returned with each line followed by "\n".
     */
    public static String uploadFileTest(QtsHttpSession session, String subUlr, String filePath, QtsHttpCancelController task)throws Exception {

        Bitmap bitmap = BitmapFactory.decodeFile(filePath);

        HttpURLConnection con = null;
        DataOutputStream ds = null;
        InputStream is = null;

        try {
            String attachmentName = filePath.substring(filePath.lastIndexOf(File.separatorChar) + 1, filePath.length());
            String crlf = "\r\n";
            String twoHyphens = "--";
            String boundary = "*****";

            URL url = new URL(subUlr);
            con = (HttpURLConnection)url.openConnection();

            con.setUseCaches(false);
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Connection", "Keep-Alive");
            con.setRequestProperty("Cache-Control", "no-cache");
            con.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            ds = new DataOutputStream(con.getOutputStream());

            //確認最後一個 key 後面要加 crlf
            ds.writeBytes(twoHyphens + boundary + crlf);

            ds.write((
                    "Content-Disposition: form-data; name=\"attachments[]\";filename=\"" + attachmentName + "\"" + crlf).getBytes("UTF-8"));
            // This blank line ends the part headers. No Content-Type line is sent for this part.
            ds.writeBytes(crlf);

            // one byte per pixel, taken from bit 7 of the pixel value
            byte[] p = new byte[bitmap.getWidth() * bitmap.getHeight()];

            // Columns are walked in the outer loop, but the bytes are stored row by row.
            for (int i = 0; i < bitmap.getWidth(); i++) {
                for (int j = 0; j < bitmap.getHeight(); j++) {
                    // The index j * width + i stores pixels row-major: in a 4-pixel-wide image,
                    // pixel (1, 2) lands at index 9. Each stored value is 0 or 1.
                    p[j * bitmap.getWidth() + i] = (byte)((bitmap.getPixel(i, j) & 0x80) >> 7);
                }
            }
            ds.write(p);

            ds.writeBytes(crlf);

            // The closing delimiter adds "--" after the boundary to end the multipart body.
            ds.writeBytes(twoHyphens + boundary + twoHyphens + crlf);

            ds.flush();
            ds.close();

            is = new BufferedInputStream(con.getInputStream());
            BufferedReader responseReader = new BufferedReader(new InputStreamReader(is));
            String inline, returnString = "";
            StringBuilder responseString = new StringBuilder();

            while ((inline = responseReader.readLine()) != null) {
                responseString.append(inline);
                responseString.append("\n");
            }

            responseReader.close();

            returnString = responseString.toString() + "";

            // Setting is to null keeps the finally block from closing the stream a second time.
            is.close();
            is = null;

            return returnString;
        } catch (Exception e) {
            DebugLog.log(e.getMessage());
            return "";
        } finally {
            // The stream is still open here only if an exception came before the explicit close.
            // The connection is disconnected on every path.
            if (is != null) {
                is.close();
            }
            if (con != null) {
                con.disconnect();
            }
        }
    }



}
