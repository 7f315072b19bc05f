/*
 * Sends a GET over the JDK's HttpURLConnection, optionally resuming from a byte offset, and keeps
 * the status, content length and a buffered body stream. getInputStream must run first; until then
 * the getters return zero or null. Shared HttpParams headers go on every request.
 */
package com.prinetix.common.http;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.IOUtils;

public final class JavaHttpUtil {
	
	private int httpStatusCode;
	private String httpStatusDesc;
	private long fileContentLength;
	private HttpURLConnection httpConn;
	private HttpsURLConnection httpsConn;
	private final HttpInfo httpInfo = new HttpInfo();
	private BufferedInputStream bufferedInputStream;

	public void getInputStream(String urlString) {
		getInputStream(0, urlString);
	}
	
	/**
	 * Picks the connection by scheme prefix; a URL with neither prefix opens nothing and leaves
	 * every result unset. Errors are recorded through Util.httpExceptionStatus.
	 */
	public synchronized void getInputStream(long fileSizeInBytes, String urlString) {

		try {

			if (urlString.startsWith("http:")) {
				httpConn = (HttpURLConnection) new URL(urlString).openConnection();
				setHttpParams(httpConn, fileSizeInBytes);
			} 
			if (urlString.startsWith("https:")) {
				httpsConn =  (HttpsURLConnection) new URL(urlString).openConnection();
				setHttpParams(httpsConn, fileSizeInBytes);
			}

		} catch (Exception e) {
			Util.httpExceptionStatus(e, httpInfo);
		}
	}

	private void setHttpParams(HttpURLConnection httpConn, long fileSizeInBytes) {

		// A positive offset asks the server to resume: an existing 1024-byte file requests bytes
		// from 1024 to the end.
		if (fileSizeInBytes > 0) {
			httpConn.setRequestProperty(String.valueOf(Constants.RANGE), String.valueOf(Constants.BYTES) + fileSizeInBytes +"-");
		}

		try {
			httpConn.setDoOutput(true);
			httpConn.setUseCaches(false);
			httpConn.setRequestMethod("GET");
			httpConn.setAllowUserInteraction(false);
			httpConn.setReadTimeout(Util.getHttpReadTimeout());
			httpConn.setConnectTimeout(Util.getHttpConnTimeout());
			addRequestHeaders(httpConn, null);

			// getResponseCode sends the request, so every property and header must be set above
			// this call.
			int status = httpConn.getResponseCode();

			// Only 200 and 206 yield a content length and stream; any other status leaves the
			// stream null.
			if (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_PARTIAL ) {
				this.fileContentLength = httpConn.getContentLengthLong();
				bufferedInputStream = new BufferedInputStream(httpConn.getInputStream(), Util.getBufferInputstreamSize());
			}
			httpInfo.setHttpStatusCode(status);
			httpInfo.setHttpStatusDescription(httpConn.getResponseMessage());
			if (bufferedInputStream == null) {
				HttpStatus.setHttpStatusInfo(httpInfo);
			}

		} catch (Exception e) {
			Util.httpExceptionStatus(e, httpInfo);
		}
		// Copied after the catch so the getters also show whatever a failure stored.
		this.httpStatusCode = httpInfo.getHttpStatusCode();
		this.httpStatusDesc = httpInfo.getHttpStatusDescription();
	}

	public HttpURLConnection getHttpConn() {
		return httpConn;
	}
	
	public HttpsURLConnection getHttpsConn() {
		return httpsConn;
	}

	public int getHttpStatusCode() {
		return httpStatusCode;
	}

	public String getHttpStatusDesc() {
		return httpStatusDesc;
	}

	/**
	 * @return the contentLength from java.net.HttpURLConnection
	 */
	public synchronized long getContentLength() {
		return fileContentLength;
	}

	/**
	 * Sends a full GET only to read the length, then closes the body. The result is 0 on failure
	 * or a non-success status, and -1 when no length is sent.
	 */
	public static long getContentFileLength(String urlString) {
		JavaHttpUtil javaHttpUtil = new JavaHttpUtil();
		javaHttpUtil.getInputStream(urlString);
		IOUtils.closeQuietly(javaHttpUtil.getBufferedInputStream());
		return javaHttpUtil.getContentLength();
	}

	public synchronized BufferedInputStream getBufferedInputStream() {
		return bufferedInputStream;
	}

	/**
	 * Either connection may be null; each header is set on whichever is present.
	 */
	public static void addRequestHeaders(HttpURLConnection httpConn, HttpsURLConnection httpsConn) {
		if (!HttpParams.getInstance().isEmpty()) {
			 Map<String, String> httpParams =  HttpParams.getInstance().getParams();
			 httpParams.forEach((k, v) -> {
					if (httpConn != null) {
						httpConn.setRequestProperty(k,v);
					}
				 	if (httpsConn != null) {
						httpsConn.setRequestProperty(k,v);
					}
			 });
		 }
	  }
}
