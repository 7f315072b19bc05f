/*
 * Keeps one shared map of request headers, which JavaHttpUtil.addRequestHeaders copies onto each
 * Java connection.
 */
package com.prinetix.common.http;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;

public final class HttpParams {

	private Map<String, String> mapHttpParams= new HashMap<>();

	public static HttpParams getInstance() {
		return HttpParams.Singleton.instance;
	}

	private static final class Singleton {
		private Singleton() {
			throw new IllegalStateException(getClass().getName());
		}

		private static final HttpParams instance = new HttpParams();
	}

	/** @param value Set the the list of HttpParams */
	public void setParams(Map<String, String> value) {
		// Stores the caller's map reference itself, so later changes to that map show in every
		// following request; a null map counts as empty.
		mapHttpParams = value;
	}

	public boolean isEmpty() {
		return MapUtils.isEmpty(mapHttpParams);
	}

	/**
	 * @return a map of HttpParams
	 */
	public Map<String, String> getParams() {
		return mapHttpParams;
	}
}
