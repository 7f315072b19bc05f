/*
 * Supplies a plain HTTP connection from a URL string.
 */
package com.prinetix.common.http;

import java.net.HttpURLConnection;

public interface IJavaHttp {
	HttpURLConnection getJavaHttpConnection(String urlString);
}
