/*
 * Keeps a shared list of response statuses and reports the latest one, falling back to 200 and
 * "OK" when nothing is recorded. JavaHttpUtil adds an entry whenever a response yields no body
 * stream.
 */
package com.prinetix.common.http;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class HttpStatus  {

	private HttpStatus() {
	}

	/**
	 * Static and copy-on-write, so reads made during concurrent adds see a consistent snapshot;
	 * the singleton instance only exposes this list.
	 */
	private static final CopyOnWriteArrayList<HttpInfo> httpStatus = new CopyOnWriteArrayList<>();

	public static HttpStatus getInstance() {
		return Singleton.instance;
	}

	private static final class Singleton {
		private Singleton() {
			throw new IllegalStateException(getClass().getName());
		}

		private static final HttpStatus instance = new HttpStatus();
	}

	List<HttpInfo> getHttpStatusList() {
		return httpStatus;
	}

	void setHttpStatus(HttpInfo httpInfo) {
		httpStatus.add(httpInfo);
	}

	/**
	 * Because an empty list reports 200, this is true before any status has been recorded and
	 * again after clearHttpStatus.
	 */
	public static boolean isHttpOk() {
		return (getHttpStatusCode() == 200);
	}

	public static List<HttpInfo>  getHttpStatus() {
		return  getInstance().getHttpStatusList();
	}

	public static int getHttpStatusCode() {
		int intSize = httpStatus.size();
		if (intSize > 0) {
			return  getInstance().getHttpStatusList().get(httpStatus.size()-1).getHttpStatusCode();
		}
		return 200;
	}

	public static String getHttpStatusDesc() {
		int intSize = httpStatus.size();
		if (intSize > 0) {
			return  getInstance().getHttpStatusList().get(httpStatus.size()-1).getHttpStatusDescription();
		}
		return "OK";
	}

	public static void clearHttpStatus() {
		getInstance().getHttpStatusList().clear();
	}

	public static void  setHttpStatusInfo(HttpInfo httpInfo) {
		 getInstance().setHttpStatus(httpInfo);
	}
}
