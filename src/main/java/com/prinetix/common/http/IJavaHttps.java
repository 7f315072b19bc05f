/*
 * Supplies an HTTPS connection from a parsed URL object.
 */
package com.prinetix.common.http;

import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public interface IJavaHttps {
	HttpsURLConnection getJavaHttpConnection(URL url);
}
