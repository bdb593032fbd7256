package com.zendavel.TransferHttpServer.RequestHandler;

import com.zendavel.TransferHttpServer.Common.HttpRange;
import com.zendavel.TransferHttpServer.Service.TransferHttpServer;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

/**
 * Shared parts of the local server's handlers: reading the query parameters, opening the
 * connection to the original url, copying its answer, and answering from a file on the disk
 * with Range support.
 */
public abstract class BaseHttpRequestHandler implements HttpRequestHandler {
	public static final int CONNECT_TIMEOUT = 30 * 1000;
	public static final int READ_TIMEOUT = 60 * 1000;

	// Hop-by-hop headers and those the local server sets itself are not passed on.
	private static final String[] SKIPPED_HEADERS = {
		"Host", "Connection", "Keep-Alive", "Proxy-Connection", "Transfer-Encoding",
		"Content-Length", "Date", "Server", "TE", "Trailer", "Upgrade"
	};

	public BaseHttpRequestHandler() {
	}

	@Override
	public abstract void handle(HttpRequest request, HttpResponse response, HttpContext context)
			throws HttpException, IOException;

	/**
	 * Parameters of the request uri's query, url-decoded. Empty when there is no query.
	 */
	protected HashMap<String, String> getUrlRequestParams(HttpRequest request) {
		HashMap<String, String> params = new HashMap<String, String>();
		if (request == null || request.getRequestLine() == null) {
			return params;
		}
		String uri = request.getRequestLine().getUri();
		int index = (uri != null) ? uri.indexOf('?') : -1;
		if (index < 0) {
			return params;
		}
		String[] pairs = uri.substring(index + 1).split("&");
		for (String pair : pairs) {
			if (pair.length() <= 0) {
				continue;
			}
			int pos = pair.indexOf('=');
			String name = (pos >= 0) ? pair.substring(0, pos) : pair;
			String value = (pos >= 0) ? pair.substring(pos + 1) : "";
			try {
				params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				DebugLog.log(e);
			} catch (IllegalArgumentException e) {
				DebugLog.log(e);
			}
		}
		return params;
	}

	private static boolean isSkippedHeader(String name) {
		for (String skipped : SKIPPED_HEADERS) {
			if (skipped.equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Opens the original url, passing on the client's request headers. The connection is made
	 * when the caller asks for its stream or answer.
	 */
	public static URLConnection createURLConnection(String originalUrl, Header[] requestHeaders, String serverId) throws IOException {
		return createURLConnection(originalUrl, requestHeaders, null, serverId);
	}

	/**
	 * As above, asking the original server for the given byte range (an end of -1 is open). A
	 * Range header of the client is replaced by it.
	 */
	public static URLConnection createURLConnection(String originalUrl, Header[] requestHeaders, HttpRange range, String serverId) throws IOException {
		if (originalUrl == null || originalUrl.length() <= 0) {
			return null;
		}
		DebugLog.log("createURLConnection: " + originalUrl + ", serverId: " + serverId);
		URLConnection urlConnection = new URL(originalUrl).openConnection();
		urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
		urlConnection.setReadTimeout(READ_TIMEOUT);
		urlConnection.setUseCaches(false);
		if (requestHeaders != null) {
			for (Header header : requestHeaders) {
				if (isSkippedHeader(header.getName())) {
					continue;
				}
				if (range != null && header.getName().equalsIgnoreCase("Range")) {
					continue;
				}
				urlConnection.addRequestProperty(header.getName(), header.getValue());
			}
		}
		if (range != null && range.mFirstBytePos >= 0) {
			String rangeValue = "bytes=" + range.mFirstBytePos + "-"
					+ (range.mLastBytePos >= range.mFirstBytePos ? String.valueOf(range.mLastBytePos) : "");
			urlConnection.setRequestProperty("Range", rangeValue);
			DebugLog.log("createURLConnection Range: " + rangeValue);
		}
		return urlConnection;
	}

	/**
	 * The size of the whole file: the total of a Content-Range answer, else the content length.
	 */
	public static long getContentLengthFromURLConnection(URLConnection urlConnection, long contentLength) {
		if (urlConnection == null) {
			return contentLength;
		}
		String contentRange = urlConnection.getHeaderField("Content-Range");
		if (contentRange != null) {
			int index = contentRange.lastIndexOf('/');
			if (index >= 0) {
				try {
					return Long.parseLong(contentRange.substring(index + 1).trim());
				} catch (NumberFormatException e) {
					DebugLog.log("Content-Range without total: " + contentRange);
				}
			}
		}
		return contentLength;
	}

	public String getContentTypeFromURLConnection(URLConnection urlConnection) {
		if (urlConnection == null) {
			return null;
		}
		return urlConnection.getContentType();
	}

	public int getResponseCodeFromURLConnection(URLConnection urlConnection) {
		if (urlConnection instanceof HttpURLConnection) {
			try {
				int code = ((HttpURLConnection) urlConnection).getResponseCode();
				if (code > 0) {
					return code;
				}
			} catch (IOException e) {
				DebugLog.log(e);
				return HttpStatus.SC_BAD_GATEWAY;
			}
		}
		return HttpStatus.SC_OK;
	}

	/**
	 * Copies the original server's answer headers to the response, and returns the content
	 * length it gave (or contentLength when it gave none).
	 */
	public long responseHeadersFromURLConnection(HttpResponse response, URLConnection urlConnection, long contentLength) {
		if (response == null || urlConnection == null) {
			return contentLength;
		}
		Map<String, List<String>> headerFields = urlConnection.getHeaderFields();
		for (Map.Entry<String, List<String>> entry : headerFields.entrySet()) {
			String name = entry.getKey();
			// The status line comes with a null name.
			if (name == null) {
				continue;
			}
			if (name.equalsIgnoreCase("Content-Length")) {
				try {
					contentLength = Long.parseLong(entry.getValue().get(0).trim());
				} catch (NumberFormatException e) {
					DebugLog.log(e);
				}
				continue;
			}
			if (isSkippedHeader(name)) {
				continue;
			}
			for (String value : entry.getValue()) {
				response.addHeader(name, value);
			}
		}
		return contentLength;
	}

	public void responseError(HttpResponse response, int statusCode) {
		if (response == null) {
			return;
		}
		response.setStatusCode(statusCode);
		StringEntity entity = new StringEntity(String.format(Locale.US, "<html><body><h1>Error %d</h1></body></html>", statusCode), "UTF-8");
		entity.setContentType("text/html; charset=UTF-8");
		response.setEntity(entity);
	}

	/**
	 * Answers from a file on the disk, honouring the client's Range. A cache file is used only
	 * when it is complete (it is written under its temp name until then). Returns false when the
	 * file cannot be used, so the caller goes on with another source.
	 */
	public boolean responseFileInputStream(HttpRequest request, HttpResponse response, HttpContext context, String fileName, boolean isLocalFile) {
		if (fileName == null || fileName.length() <= 0) {
			return false;
		}
		File file = new File(fileName);
		if (!file.isFile() || !file.canRead()) {
			return false;
		}
		long fileSize = file.length();
		if (!isLocalFile && fileSize <= 0) {
			return false;
		}

		HttpRange httpRange = HttpRange.getHttpRequestRange(request);
		if (httpRange.isExisting() && !httpRange.isValid(fileSize)) {
			response.setStatusCode(HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
			response.addHeader("Content-Range", "bytes */" + fileSize);
			return true;
		}

		long firstBytePos = httpRange.getFistBytePos(fileSize);
		long contentLength = httpRange.getContentLength(fileSize);
		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(file);
			long skipped = 0;
			while (skipped < firstBytePos) {
				long count = inputStream.skip(firstBytePos - skipped);
				if (count <= 0) {
					throw new IOException("cannot skip to " + firstBytePos);
				}
				skipped += count;
			}
		} catch (IOException e) {
			DebugLog.log(e);
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e1) {
					DebugLog.log(e1);
				}
			}
			return false;
		}

		if (context != null) {
			context.setAttribute(TransferHttpServer.CLIENT_INPUT_STREAM_ATTR_NAME, inputStream);
		}
		response.addHeader("Accept-Ranges", "bytes");
		if (httpRange.isExisting()) {
			response.addHeader("Content-Range", httpRange.getContentRange(fileSize));
			response.setStatusCode(HttpStatus.SC_PARTIAL_CONTENT);
		} else {
			response.setStatusCode(HttpStatus.SC_OK);
		}
		response.setEntity(new InputStreamEntity(inputStream, contentLength));
		DebugLog.log("responseFileInputStream: " + fileName + ", from " + firstBytePos + ", length " + contentLength);
		return true;
	}

	/**
	 * As above; once the file is answered, the file named by preOriginalUrl and preCacheFile
	 * starts to be cached ahead by the handler.
	 */
	public boolean responseFileInputStream(HttpRequest request, HttpResponse response, HttpContext context, String fileName, boolean isLocalFile,
			TransferRequestHandler handler, String preOriginalUrl, String preCacheFile) {
		if (!responseFileInputStream(request, response, context, fileName, isLocalFile)) {
			return false;
		}
		if (handler != null && preOriginalUrl != null && preCacheFile != null) {
			handler.doPredownloadCacheFile(preOriginalUrl, preCacheFile);
		}
		return true;
	}
}
