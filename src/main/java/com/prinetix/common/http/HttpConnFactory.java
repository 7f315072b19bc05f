package com.prinetix.common.http;

import com.prinetix.common.ExceptionCause;
import com.prinetix.common.FileNIO;
import com.prinetix.common.Utils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Path;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.client.HttpClient;
import org.tinylog.Logger;

/**
 * Opens a download stream for one URL through either java.net or Jetty. It resumes from the size
 * of the temp file already on disk, unless setZeroFileLength was called.
 */
public class HttpConnFactory extends HttpConnImpl {


	private HttpClient httpClient;
	private final String urlString;
	private final String filename;
	private Path filenamePath;
	private boolean resetFileLengthToBeginning = false;
	private HttpConnType httpConnType = HttpConnType.JAVA;
	private BufferedInputStream bufferedInputStream;
	private long contentLength;
	private JavaHttpUtil javaHttpUtil;

	/**
	 *
	 * @param urlString The urlString to create the URL object from, can not be null or empty
	 */
	public HttpConnFactory(String urlString) {
		this.urlString = urlString;
		// A blank URL is only logged, and construction carries on with it.
		isEmpty(urlString);
		this.filename = UrlUtils.getFile(urlString);
		// The temp file path comes from the shared HttpConfig directory. Set the directory before
		// construction, or call setDirectory afterwards.
		setDefaultDirectory();
	}

	/**
	 *
	 * @param urlString The urlString to create the URL object from, can not be null or empty
	 * @param httpClient Optional HttpClient for Jetty connections, so you can make changes to it.
	 * It is stopped on disconnect when using Jetty. This is not usually needed to be passed in.
	 */
	public HttpConnFactory(String urlString, HttpClient httpClient) {
		this.urlString = urlString;
		isEmpty(urlString);
		this.httpClient = httpClient;
		this.filename = UrlUtils.getFile(urlString);
		setDefaultDirectory();
	}

	/**
	 * Return the HttpClient used for a Jetty connection. When none was passed in, a default one
	 * is created on connect when using jetty. Not when using javas' Http
	 *
	 * @return HttpClient the HttpConnection
	 */
	public HttpClient getHttpClient() {
		return httpClient;
	}

	/**
	 * When calling httpClient.stop() all inputstreams are also closed and can no longer be used.
	 * This means that the httpClient should be stopped last.
	 *
	 * @param httpClient it's possible to add in the instace of the object
	 * @return HttpConnFactory
	 */
	public HttpConnFactory setHttpClient(HttpClient httpClient) {
		this.httpClient = httpClient;
		return this;
	}

	/**
	 * Add Http Headers to the request
	 *
	 * @param mapHttpParams is a map to add to the http headers
	 * @return HttpConnFactory
	 */
	public HttpConnFactory setHttpParams(Map<String, String> mapHttpParams) {
		// Headers go into the process-wide HttpParams singleton, so they apply to every later
		// connection, not just this one.
		HttpParams.getInstance().setParams(mapHttpParams);
		return this;
	}

	/**
	 * Set your own directory for the temp file to be downloaded to
	 *
	 * @param directory where the file will be downloaded, it will be created if needed
	 * @return HttpConnFactory Object
	 */
	public HttpConnFactory setDirectory(String directory) {
		FileNIO.createDirectory(directory);
		HttpConfig.getInstance().setDirectory(directory);
		// The path is recomputed because filenamePath was derived from the previous directory.
		setDefaultDirectory();
		return this;
	}

	/**
	 * Deletes any existing temp file and makes connect start from the beginning of the file
	 *
	 * @return HttpConnFactory Object
	 */
	public HttpConnFactory setZeroFileLength() {
		FileNIO.deleteFileIfExistQuietly(filenamePath);
		// This flag makes connect skip the file size lookup, so the request starts from byte 0.
		resetFileLengthToBeginning = true;
		return this;
	}

	/**
	 * Get the an InputStream connection from HttpConnection, you have to have called the here first to use
	 * or will get back null
	 *
	 * @return HttpConnFactory Object
	 */
	public HttpConnFactory connect() {
		long fileSizeInBytes= 0;

		try {

			if (!resetFileLengthToBeginning) {
				// A non-zero size makes the request ask only for the remaining bytes. For example,
				// 4096 bytes on disk sends a range from offset 4096 to the end.
				fileSizeInBytes = Util.getFileSizeIfExist(filenamePath);
			}

			if (this.httpConnType == HttpConnType.JAVA) {
				javaHttpUtil = new JavaHttpUtil();
				javaHttpUtil.getInputStream(fileSizeInBytes, this.urlString);
				this.contentLength = javaHttpUtil.getContentLength();
				this.bufferedInputStream = javaHttpUtil.getBufferedInputStream();
			}

			else if (this.httpConnType == HttpConnType.JETTY) {
				// A client created here is non-null when jettyHttpFactory runs, so that method
				// treats it as supplied and reuses it.
				if (this.httpClient == null) {
					if (this.urlString.startsWith("http:")) {
						bInternalHttpClient = true;
						httpClient = new HttpClient();
					}
					if (this.urlString.startsWith("https:")) {
						bInternalHttpClient = true;
						httpClient = new HttpClient(JettyUtil.sslContextFactory());
					}
				}
				getJettyConnection(fileSizeInBytes);
			}
			
			// This value is stored in the shared HttpConfig. It is skipped if anything above
			// throws, because the catch only logs.
			HttpConfig.getInstance().setFileLength(fileSizeInBytes);
		} catch (Exception e) {
			ExceptionCause.log(e);
		}
		// On failure the stream stays null, so callers must check getBufferedInputStream.
		return this;
	}

	/**
	 * @return HttpConnFactory Object
	 */
	public HttpConnFactory setHttpConnType(HttpConnType httpConnType) {
		this.httpConnType = httpConnType;
		return this;
	}

	public long getContentLength() {
		return contentLength;
	}

	public BufferedInputStream getBufferedInputStream() {
		return bufferedInputStream;
	}

	public void getJettyConnection(long fileSizeInBytes) {
		try {
			// This call also starts the client. A null result means setup or start failed and was
			// already logged.
			httpClient = jettyHttpFactory(this.urlString);
			if (httpClient != null) {

				// Basic credentials from HttpCred are added to the client's store before the
				// request is sent.
				if (Util.basicAuthentication()) {
					httpClient.getAuthenticationStore().addAuthentication(HttpCred.inst.getAuthentication(this.urlString));
				}
				this.bufferedInputStream = JettyUtil.getInputStream(httpClient, this.urlString, fileSizeInBytes)  ;
				if (this.bufferedInputStream != null) {
					// The content length is read only when a stream was obtained.
					this.contentLength = JettyUtil.getContentLength(httpClient, this.urlString);
				}
			}

		} catch (Exception e) {
			ExceptionCause.log(e);
		}
	}

	private URLConnection javaHttpFactory(String url) {
		try {
			if (url.startsWith("http:")) {
				return getJavaHttpConnection(url);
			} else if (url.startsWith("https:")) {
				return getJavaHttpConnection(new URL(url));
			}
		} catch (Exception e) {
			ExceptionCause.log(e);
		}
		return null;
	}

	/**
	 * Sync attributes are applied to both supplied and created clients, and then whichever client
	 * is held is started. With no client and a scheme other than http: or https:, httpClient is
	 * null at start, and the catch turns that into a null return.
	 */
	private  HttpClient jettyHttpFactory(String url) {
		try {

			if (url.startsWith("http:")) {
				if (httpClient == null) {
					this.bInternalHttpClient=true;
					this.httpClient = new HttpClient();
					JettyUtil.setSyncHttpAttributes(this.httpClient);
				} else {
					this.bInternalHttpClient = false;
					JettyUtil.setSyncHttpAttributes(this.httpClient);
				}
			} else if (url.startsWith("https:")) {
				if (httpClient == null) {
					this.bInternalHttpClient = true;
					httpClient = new HttpClient(JettyUtil.sslContextFactory());
					JettyUtil.setSyncHttpAttributes(this.httpClient);
				} else {
					this.bInternalHttpClient = false;
					JettyUtil.setSyncHttpAttributes(this.httpClient);
				}
			}
			httpClient.start();
			return httpClient;
		} catch (Exception e) {
			ExceptionCause.log(e);
			return null;
		}
	}



	private void setDefaultDirectory() {
		if (StringUtils.isNotBlank(filename)) {
			// The temp name is built from the URL-decoded file part and joined directly onto the
			// directory string. That string therefore needs to end with a separator.
			this.filenamePath = Util.getPathFilepathname( HttpConfig.getInstance().getDirectory() + Util.getTmpFilename(Utils.getDecodedString(filename)));
			HttpConfig.getInstance().setFilePathname(filenamePath);
		} else {
			// When the URL has no file part, the path is the directory itself.
			this.filenamePath=  Util.getPathFilepathname( HttpConfig.getInstance().getDirectory());
		}
	}

	/**
	 * Resources are released in this order: Java connections, then the stream, then the Jetty
	 * client. Stopping the client closes its streams, so it goes last.
	 */
	public void disconnect() {
		// javaHttpUtil is only created for Java connections
		if (javaHttpUtil != null) {
			HttpURLConnection httpConn = javaHttpUtil.getHttpConn();
			if (httpConn != null) {
				httpConn.disconnect();
			}
			HttpsURLConnection httpsConn =  javaHttpUtil.getHttpsConn();
			if (httpsConn != null) {
				httpsConn.disconnect();
			}
		}

		if (this.bufferedInputStream != null) {
			try {
				bufferedInputStream.close();
				this.bufferedInputStream = null;
			} catch (IOException e) {
				ExceptionCause.log(e);
			}
		}

		// The client is stopped only for Jetty, and this includes a client passed in by the
		// caller.
		if (httpClient != null && this.httpConnType == HttpConnType.JETTY) {
			try {
				httpClient.stop();
			} catch (Exception e) {
				ExceptionCause.log(e);
			}
		}
	}

	private static void isEmpty(String str) {
		if (StringUtils.isBlank(str)) {
			Logger.error("String can not be emptyl");
		}
	}

	private boolean bInternalHttpClient;

}
