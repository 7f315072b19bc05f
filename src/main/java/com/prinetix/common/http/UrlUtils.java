/*
 * Static helpers that parse a URL string with java.net.URL and return one part of it. On
 * MalformedURLException each helper logs the error and returns a fallback, 0 for the port and an
 * empty string otherwise. getBase combines the protocol, the authority and the parent directory of
 * the path. getIPAddressFromHostname substitutes an address looked up in Hosts for a fixed host
 * name.
 */
package com.prinetix.common.http;

import com.prinetix.common.Hosts;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.Objects;

import org.apache.commons.io.FilenameUtils;
import org.tinylog.Logger;

public class UrlUtils {

    private UrlUtils() {
        throw new IllegalStateException(getClass().getName());
    }

    /**
     * URL.getPort gives -1 when the URL has no explicit port. 0 therefore signals only a parse
     * failure.
     */
    public static int getPort(final String urlString) {
        try {
            var url = new URL(urlString);

            return url.getPort();

        } catch (MalformedURLException e) {
            Logger.error(e);
            return 0;
        }
    }

    public static String getPath(final String urlString) {
        try {
            var url = new URL(urlString);

            return url.getPath();

        } catch (MalformedURLException e) {
            Logger.error(e);
            return "";
        }
    }

    public static String getHost(final String urlString) {
        try {
            var url = new URL(urlString);

            return url.getHost();

        } catch (MalformedURLException e) {
            Logger.error(e);
            return "";
        }
    }

    public static String getAuthority(final String urlString) {
        try {
            var url = new URL(urlString);

            return url.getAuthority();

        } catch (MalformedURLException e) {
            Logger.error(e);
            return "";
        }
    }

    /**
     * URL.getFile includes any query, and getName keeps the text after the last slash, so
     * "/d/x.zip?v=1" yields "x.zip?v=1".
     */
    public static String getFile(final String urlString) {
        try {
            var url = new URL(urlString);
            String path = url.getFile();

            return FilenameUtils.getName(path);

        } catch (MalformedURLException e) {
            Logger.error(e);
            return "";
        }
    }

    public static String getBase(final String urlString) {
        try {
            var authority = getAuthority(urlString);
            var protocol = new URL(urlString).getProtocol();
            var path = Util.addDirectorySeparator(Objects.toString(Paths.get(getPath(urlString)).getParent(), "/")).replace("\\", "/");

            return protocol + "://" + authority + path;

        } catch (MalformedURLException e) {
            Logger.error(e);
            return "";
        }
    }

    public static String getIPAddressFromHostname(final String urlString) {
        // init runs on every call, before the lookup.
        Hosts.getInstance().init();

        var prinetixIPAddress = Hosts.getInstance().lookupByHost("prinetix");

        // Replaces every occurrence of the literal text anywhere in the string, the path included,
        // not only the host.
        return urlString.replace("prinetix", prinetixIPAddress);
    }
}
