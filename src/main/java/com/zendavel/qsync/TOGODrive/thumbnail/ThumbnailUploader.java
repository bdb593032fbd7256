/*
 * Uploads an item's bitmap thumbnail to the server in two HTTP steps run off the UI thread.
 * startUploadThumb stores the item and session in shared fields and launches a background task.
 * That task first asks the server to start a chunked upload and receives an upload id. It then
 * writes the thumbnail as a JPEG to a temporary file and posts it through ChunkedUpload with that
 * id. Both requests derive the destination and root directory from the source_path value inside
 * the item's path, and pick the session id by that path.
 */
package com.zendavel.qsync.TOGODrive.thumbnail;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;

import com.zendavel.qsync.common.util.HttpRequestHelper;
import com.zendavel.qsync.filestation.HttpRequestConfig;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.definevalue.QCL_FileTransferPolicy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.json.JSONObject;

public class ThumbnailUploader {
	private QCL_FileItem fileItem;
	private QCL_Session mSession;
	
	public void startUploadThumb(QCL_FileItem item, QCL_Session session){
		// The task reads these fields when it runs rather than taking copies of them.
		fileItem = item;
		mSession = session;
		new UploadBackgroundTask().execute();
	}
	
	private class UploadBackgroundTask extends AsyncTask<Void, Void, Void> {
		private static final int START_CHUNKED_UPLOAD_STATUS_SUCCESS = 0;
		/**
		 * Never reassigned here, so the upload request always carries overwrite=1.
		 */
		private int mOverwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;
		
		@Override
		protected Void doInBackground(Void... arg0) {
			if(fileItem == null || mSession == null){
				return null;
			}
			// An empty session id skips both requests; the second step runs only when the first
			// returned a non-empty upload id.
			if(mSession.getSid().length() > 0){
				String uploadId = startChunkedUpload();
				if(uploadId != null && uploadId.length() > 0){
					chunkedUpload(uploadId);
				}				
			}
			return null;
		}
		
		private String startChunkedUpload(){
			String sourceDir = getSourceDir();
			String rootDir = getRootDir();
			
			try{
				String cgiFile = HttpRequestConfig.getCgiFile(mSession.getServer().getQsyncVersion());				
				StringBuffer sb = new StringBuffer();
				sb.append(mSession.getSSL())
				.append(mSession.getServerHost())
				.append(mSession.getPort())
				.append(cgiFile)
				.append("func=")
				.append("start_chunked_upload")
				.append("&sid=");
				// Paths under /home/.Qsync use the session's Qsync id instead of the ordinary one;
				// chunkedUpload applies the same choice.
				if(sourceDir.startsWith("/home/.Qsync"))
					sb.append(mSession.getQsyncSid());
				else
					sb.append(mSession.getSid());
				
				//We need replace blank and encode
				rootDir = replaceBlank(URLEncoder.encode(rootDir,"UTF-8"));
				sb.append("&")
				.append("upload_root_dir=")
				.append(rootDir);

				String url = sb.toString();
				String responseData = HttpRequestHelper.get(url, mSession);
				// The id is returned only when the JSON status is 0; an empty reply, another
				// status or any exception (network, parse, missing key) gives null.
				if (responseData != null && responseData.length() > 0) {
					JSONObject jsonObj = new JSONObject(responseData);
					int ret_status = jsonObj.getInt("status");
					if(ret_status == START_CHUNKED_UPLOAD_STATUS_SUCCESS){
						return jsonObj.getString("upload_id");
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		/**
		 * Takes the first path segment with a leading slash: "/home/docs" splits to "", "home",
		 * "docs", giving "/home"; "share/x" gives "/share"; an empty source dir gives "/".
		 */
		private String getRootDir(){
			String ret = "";
			String sourceDir = getSourceDir();
			if (sourceDir.startsWith("/")) {
				ret = sourceDir.split("/")[1];
			} else {
				ret = sourceDir.split("/")[0];
			}
			if (!ret.startsWith("/")) {
				ret = "/" + ret;
			}
			return ret;
		}
		
		private String getSourceDir(){
			String ret = "";
			// Treats the item path as a query string; the last pair containing source_path wins,
			// and with none the result is empty. E.g. "a=1&source_path=%2Fhome%2Fdocs" yields
			// "/home/docs".
			String[] split = fileItem.getPath().split("&");
			for(String s: split){
				if(s.contains("source_path")){
					ret = s.split("=")[1];
			        ret = ret.replace("%2F", "/");
					try {
						ret = URLDecoder.decode(ret,"UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
			return ret;
		}
		
		private String replaceBlank(String data){
			String strRet = data;
			if(strRet.contains("+")){
				strRet = strRet.replace("+", "%20");
			}
			return strRet;
		}

		private void chunkedUpload(String uploadId){
			String sourceDir = getSourceDir();
			String rootDir = getRootDir();
			// The temporary file sits in external storage under the item's name; any existing file
			// there is deleted first.
			File file = new File(Environment.getExternalStorageDirectory(),fileItem.getName());
			if(file.exists()){
				file.delete();
			}
			try{
				String cgiFile = HttpRequestConfig.getCgiFile(mSession.getServer().getQsyncVersion());
				
				//We need replace blank and encode
				rootDir = replaceBlank(URLEncoder.encode(rootDir,"UTF-8"));
				String destPath = replaceBlank(URLEncoder.encode(sourceDir,"UTF-8"));

				// write the thumbnail to a temporary file so its size and time can be sent
				ByteArrayOutputStream bao = new ByteArrayOutputStream();
				// JPEG at quality 100; the bytes go to the temporary file so its length and
				// modification time can be reported.
				fileItem.getThumbnail().compress(Bitmap.CompressFormat.JPEG, 100, bao);
				byte[] byteArray = bao.toByteArray();
				FileOutputStream out = new FileOutputStream(file);
				try {
					out.write(byteArray);
				} finally {
					out.close();
				}
				bao.close();

				StringBuffer sb = new StringBuffer();
				sb.append(mSession.getSSL())
				.append(mSession.getServerHost())
				.append(mSession.getPort())
				.append(cgiFile)
				.append("func=")
				.append("chunked_upload")
				.append("&")
				.append("sid=");
				if(sourceDir.startsWith("/home/.Qsync"))
					sb.append(mSession.getQsyncSid());
				else
					sb.append(mSession.getSid());
				// The URL reports the temporary file's length as filesize and its write time in
				// seconds as mtime, while thumbnail_origin_filesize carries the original item's
				// size; offset is fixed at 0 because the whole thumbnail goes in one request.
				sb
				.append("&")
				.append("upload_id=")
				.append(uploadId)
				.append("&")
				.append("settime=")
				.append(1)
				.append("&")
				.append("mtime=")
				.append(file.lastModified()/1000)
				.append("&")
				.append("offset=")
				.append("0")
				.append("&")
				.append("dest_path=")
				.append(destPath)
				.append("&")
				.append("overwrite=")
				.append((mOverwritePolicy == QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE) ? 1 : 0)
				.append("&")
				.append("filesize=")
				.append(file.length())
				.append("&")
				.append("thumbnailsize=")
				.append("80")
				.append("&")
				.append("thumbnail_origin_filesize=")
				.append(fileItem.getSize())
				.append("&")
				.append("upload_root_dir=")
				.append(rootDir);
				
				String strUrl = sb.toString();
				
				HttpClient httpclient = new DefaultHttpClient();
				BasicHttpContext httpcontext = new BasicHttpContext();
	            // This boundary must match the ***** boundary that ChunkedUpload writes into the
	            // body.
	            String contentType = "multipart/form-data;boundary="+ "*****";
	    		boolean isTogoServer = true;
				ChunkedUpload uploadEntity = new ChunkedUpload(file, contentType, isTogoServer);
	            // With chunking off, the client sends the value from getContentLength as
	            // Content-Length.
	            uploadEntity.setChunked(false);
	            uploadEntity.setContentEncoding("UTF-8");
	            uploadEntity.getContentLength();
				HttpPost httppost = new HttpPost(strUrl);
				httppost.setEntity(uploadEntity);
	            try {
	            	httpclient.execute(httppost,httpcontext).getStatusLine().getStatusCode();
	            } finally {
	            	// Shutting down the connection manager releases the client's connections even
	            	// when execute throws.
	            	httpclient.getConnectionManager().shutdown();
	            }
			}catch (Exception e) {
				e.printStackTrace();
			}
			// Runs after the catch, so the temporary file is removed whether the upload succeeded
			// or failed.
			file.delete();
		}		
	}
}
