package com.prinetix.common.http;

import java.io.InputStream;
import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Via this HttpResult object you can get the an InputStream, status, status description,
 * the exception and the request values used.
 *
 */
public final class HttpResult implements Serializable {


	/**
	 * Every field is an atomic holder, so a result can be filled on one thread and read on another
	 * without extra locking.
	 */
	private static final long serialVersionUID = 1L;
	private final AtomicInteger httpTimeoutUsed = new AtomicInteger();
	private final AtomicReference<String> httpMethodUsed = new AtomicReference<>();
	private final AtomicReference<String> httpUrlStringUsed = new AtomicReference<>();
	/**
	 * Stores the map reference, so later edits to the caller's map are visible here.
	 */
	private final AtomicReference<Map<String, String>> httpParamsUsed = new AtomicReference<>();
	/**
	 * This reads 0 until set, since AtomicInteger starts at 0.
	 */
	private final AtomicInteger httpStatusCode =new AtomicInteger();
	/**
	 * Holds the exception of a failed request; null means none was recorded.
	 */
	private final AtomicReference<Exception> httpException = new AtomicReference<>();
	private final AtomicReference<String> httpStatusDescription = new AtomicReference<>();
	/**
	 * Nothing in this class closes the stream, so whoever reads it must close it.
	 */
	private final AtomicReference<InputStream> inputStream = new AtomicReference<>();

	
	/**
	 * @param value the httpTimeoutUsed to set
	 */
	public void setHttpTimeoutUsed(int value) {
		this.httpTimeoutUsed.set(value);
	}

	/**
	 * @return the httpTimeoutUsed
	 */
	public int getHttpTimeoutUsed() {
		return httpTimeoutUsed.get();
	}

	/**
	 * @param value the httpMethodUsed to set
	 */
	public void setHttpMethodUsed(String value) {
		this.httpMethodUsed.set(value);
	}

	/**
	 * @return the httpMethodUsed
	 */
	public String getHttpMethodUsed() {
		return httpMethodUsed.get();
	}

	/**
	 * @param httpUrlStringUsed the httpUrlStringUsed to set
	 */
	public void setHttpUrlStringUsed(String httpUrlStringUsed) {
		this.httpUrlStringUsed.set(httpUrlStringUsed);
	}

	/**
	 * @return the httpUrlStringUsed
	 */
	public String getHttpUrlStringUsed() {
		return httpUrlStringUsed.get();
	}

	/**
	 * @param httpParamsUsed the httpParamsUsed to set
	 */
	public void setHttpParamsUsed(Map<String, String> httpParamsUsed) {
		this.httpParamsUsed.set(httpParamsUsed);
	}

	/**
	 * @return the httpParamsUsed
	 */
	public Map<String, String> getHttpParamsUsed() {
		return httpParamsUsed.get();
	}

	/**
	 * @param inputStream the inputStream to set
	 */
	public void setInputStream(InputStream inputStream) {
		this.inputStream.set(inputStream);
	}

	/**
	 * @return the inputStream
	 */
	public InputStream getInputStream() {
		return inputStream.get();
	}

	/**
	 * @param httpStatusCode the httpStatusCode to set
	 */
	public void setHttpStatusCode(int httpStatusCode) {
		this.httpStatusCode.set(httpStatusCode);
	}

	/**
	 * @return the httpStatusCode
	 */
	public int getHttpStatusCode() {
		return httpStatusCode.get();
	}

	/**
	 * @param httpStatusDescription the httpStatusDescription to set
	 */
	public void setHttpStatusDescription(String httpStatusDescription) {
		this.httpStatusDescription.set(httpStatusDescription);
	}

	/**
	 * @return the httpStatusDescription
	 */
	public String getHttpStatusDescription() {
		return httpStatusDescription.get();
	}

	/**
	 * @param httpException the httpException to set
	 */
	public void setHttpException(Exception httpException) {
		this.httpException.set(httpException);
	}

	/**
	 * @return the httpException
	 */
	public Exception getHttpException() {
		return httpException.get();
	}

}
