/*
 * Implements both Java connection interfaces by passing each call to Util.getJavaConnection. The
 * overload is chosen by argument type: a String for HTTP, a URL for HTTPS.
 */
package com.prinetix.common.http;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class HttpConnImpl implements IJavaHttp, IJavaHttps {

	@Override
	public HttpURLConnection getJavaHttpConnection(String urlString) {
		return Util.getJavaConnection(urlString);
	}

	@Override
	public HttpsURLConnection getJavaHttpConnection(URL url) {
		return Util.getJavaConnection(url);
	}
	
}
