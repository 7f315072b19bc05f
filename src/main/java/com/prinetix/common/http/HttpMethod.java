/*
 * Maps each HTTP verb to its request-method text, which toString returns.
 */
package com.prinetix.common.http;

import java.util.HashMap;
import java.util.Map;

public enum HttpMethod {
	PUT("PUT"),
	GET("GET"),
	HEAD("HEAD"),
	POST("POST"),
	PATCH("PATCH"),
	TRACE("TRACE"),
	DELETE("DELETE"),
	CONNECT("CONNECT"),
	OPTIONS("OPTIONS");

	private final String requestMethod;

	/**
	 * Built once at class load from values(). valueOfLabel matches the exact, case-sensitive text
	 * and returns null for unknown labels such as "get".
	 */
	private static final Map<String, HttpMethod> byLabel = new HashMap<>();
	static {
		for (HttpMethod e : values()) {
			byLabel.put(e.requestMethod, e);
		}
	}

	private HttpMethod(String requestMethod) {
		this.requestMethod = requestMethod;
	}

	public static HttpMethod valueOfLabel(String requestMethod) {
		return byLabel.get(requestMethod);
	}

	@Override
	public String toString() {
		return this.requestMethod;
	}

}
