/*
 * Names the two connection back ends: the JDK's HttpURLConnection or Jetty's HttpClient.
 */
package com.prinetix.common.http;

public enum HttpConnType {
	JAVA,
	JETTY
}
