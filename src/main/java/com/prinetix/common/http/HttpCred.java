/*
 * Holds one process-wide username and password in a single-constant enum. The values come from
 * internal setters or from environment variables, and are handed out both as a JDK default
 * Authenticator and as a Jetty BasicAuthentication for a given URL.
 */
package com.prinetix.common.http;

import com.prinetix.common.Env;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URISyntaxException;

import org.eclipse.jetty.client.util.BasicAuthentication;
import org.tinylog.Logger;

public enum HttpCred  {

	inst;

	/**
	 * Built-in defaults apply until an internal setter or an environment-backed setter replaces
	 * them.
	 */
	private String password = String.valueOf(new char[]{'p', '1'});
	private String username = String.valueOf(new char[]{'u', '1'});

	public void setInternalUsername(String username) {
		this.username = username;
	}

	public void setInternalPassword(String password) {
		this.password = password;
	}

	/**
	 * Passes an empty string as the default for an unset variable, so the stored password is then
	 * empty.
	 */
	public void setPassword() {
		this.password = getEnvPassword();
	}

	public void setUsername() {
		this.username = getEnvUsername();
	}

	/**
	 * Installs a JVM-wide Authenticator that reads the username and password at each challenge, so
	 * later setter calls still take effect.
	 */
	public void setBasicAuthenticator() {
		Authenticator.setDefault(new Authenticator() {
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(HttpCred.inst.getUsername(), HttpCred.inst.getPassword().toCharArray());
			}
		});
	}

	/**
	 * Returns null when the URL string is not valid URI syntax; the failure is logged only at
	 * debug level.
	 */
	public BasicAuthentication getAuthentication(String urlString) {
		try {
			return new BasicAuthentication(new URI(urlString), "Prinetix", username, password);
		} catch (URISyntaxException e) {
			Logger.debug(e);
		}
		return null;
	}

	public String getPassword() {
		return password;
	}

	public String getUsername() {
		return username;
	}

	private String getEnvUsername() {
		return Env.getEnvValue(MUSERNAME,"");
	}

	private String getEnvPassword() {
		return Env.getEnvValue(MPASSWORD,"");
	}

	static boolean getEnableHttpCred() {
		// @formatter:off
		final char[] ENV_ENABLE_HTTP_CRED = {'V', 'F', 'Y', '_', 'E', 'N', 'A', 'B', 'L', 'E', '_', 'H', 'T', 'T', 'P',
				'_', 'C', 'R', 'E', 'D'};
		return Env.getEnvBool(ENV_ENABLE_HTTP_CRED, true);
		// @formatter:on
	}

	private final char[] MUSERNAME = {'V', 'F', 'Y', '_', 'M', 'U', 'S', 'E', 'R'};

	private final char[] MPASSWORD =  {'V', 'F', 'Y', '_', 'M', 'P', 'A', 'S', 'S'};

}
