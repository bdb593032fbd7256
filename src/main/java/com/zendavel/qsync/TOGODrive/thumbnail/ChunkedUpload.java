/*
 * Builds an Apache HttpClient request body that wraps one file in multipart/form-data using the
 * fixed boundary *****, which the caller's Content-Type must also name. A constructor prepares the
 * text sent before the file bytes (a Filename field, optionally an upload_name field, then the
 * Filedata part header) and the closing boundary. getContentLength sizes the header, the unsent
 * file bytes and the tailer. writeTo sends them in that order, resuming from a byte counter kept
 * in the object.
 */
package com.zendavel.qsync.TOGODrive.thumbnail;

import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.entity.AbstractHttpEntity;

public class ChunkedUpload extends AbstractHttpEntity implements Cloneable{

    private File mFile;
    /**
     * Bytes already sent by writeTo: the seek offset for the next write and the amount
     * getContentLength leaves out.
     */
    private long mTransferedFileLengthInBytes = 0;
    private long mTotalFileLengthInBytes = 0;
    private String mRequestHeader;
    private String mRequestTailer;
    public ChunkedUpload(File file,String mimeType) {
        mFile = file;
        mTotalFileLengthInBytes = mFile.length();
        setContentType(mimeType);
        // The Filename value is the raw name prefixed with a backslash; this constructor does no
        // URL encoding.
        mRequestHeader = "--" + "*****" + "\r\n"
                + "Content-Disposition: form-data; name=\"Filename\"" + "\r\n"
                + "\r\n" + "\\" + mFile.getName() + "\r\n" + "--"+ "*****" + "\r\n"
                + "Content-Disposition: form-data; name=\"Filedata\"; filename=\""
                + mFile.getName() + "\"" + "\r\n"
                + "Content-Type: application/octet-stream" +"\r\n"
                + "\r\n";
        mRequestTailer = "\r\n" + "--" + "*****"
                + "--" + "\r\n";

    }

    public ChunkedUpload(File file,String mimeType,boolean isTVERSION){
    	mFile = file;
        mTotalFileLengthInBytes = mFile.length();
        setContentType(mimeType);
        String strFileName = mFile.getName();
		try {
			// E.g. "my photo.jpg" encodes to "my+photo.jpg", then becomes "my%20photo.jpg"; if
			// encoding throws, the raw name is kept.
			strFileName = URLEncoder.encode(strFileName, "UTF-8");
			strFileName = replaceBlank(strFileName);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        mRequestHeader = "--" + "*****" + "\r\n"
                + "Content-Disposition: form-data; name=\"Filename\""  + "\r\n"
                + "\r\n" + "\\" + strFileName + "\r\n";
        // Adds an upload_name field carrying the same encoded name between the Filename and
        // Filedata parts.
        if(isTVERSION){
			mRequestHeader += "--" + "*****"+ "\r\n"+
					"Content-Disposition: form-data; name=\"upload_name\""+ "\r\n"+
					"\r\n" + strFileName + "\r\n";
		}
        mRequestHeader +=  "--" + "*****" + "\r\n"
                + "Content-Disposition: form-data; name=\"Filedata\"; filename=\""
                + strFileName + "\"" + "\r\n"
                + "Content-Type: application/octet-stream" +"\r\n"
                + "\r\n";
        mRequestTailer = "\r\n" + "--" + "*****"
                + "--" + "\r\n";
    }

    private String replaceBlank(String data){
		String strRet = data;
		if(strRet.contains("+")){
			strRet = strRet.replace("+", "%20");
		}
		return strRet;
	}
	
	@Override
	public InputStream getContent() throws IOException, IllegalStateException {
		return new FileInputStream(mFile);
	}

	@Override
    public long getContentLength() {
        try {
        	byte[] bdata = mRequestHeader.getBytes("UTF-8");
            // A 10000-byte file with nothing sent gives the header bytes + 10000 + 13, the
            // tailer's character count; -1 if encoding throws.
            return  bdata.length + mFile.length() - mTransferedFileLengthInBytes + mRequestTailer.length();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

	@Override
    public boolean isRepeatable() {
        return true;
    }

	@Override
    public boolean isStreaming() {
        return false;
    }
	
	@Override
	public void writeTo(OutputStream out) throws IOException {
		if (out == null) {
			throw new IllegalArgumentException("Output stream may not be null");
		}

		InputStream in = new FileInputStream(mFile);
		RandomAccessFile rafile = null;
		try {
			SystemClock.uptimeMillis();
			int count = 1;
			byte[] tmp = new byte[4096];
			int l = 0;
			out.write(mRequestHeader.getBytes("UTF-8"));
			// skip the portion that was already uploaded
            rafile = new RandomAccessFile(mFile, "r");
            rafile.seek( mTransferedFileLengthInBytes );
            // Copies 4096-byte chunks until end of file or until the counter reaches the length
            // read at construction.
            while ((l = rafile.read(tmp)) != -1 && mTransferedFileLengthInBytes < mTotalFileLengthInBytes) {
            	count++;
            	// Every 100th chunk requests a garbage collection.
            	if (count%100 == 0) {
            		System.gc();
            	}
                out.write(tmp,0,l);
                mTransferedFileLengthInBytes += l;
                SystemClock.uptimeMillis();
			}

            rafile.close();

			out.write(mRequestTailer.getBytes());
			out.flush();			
		} finally {
			if (rafile != null) {
				rafile.close();
			}
			// The output stream is closed here too, whether writing succeeded or threw.
			out.close();
			in.close();
		}
	}

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
