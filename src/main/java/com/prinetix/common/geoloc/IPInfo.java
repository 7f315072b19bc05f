/*
 * Fetches geolocation JSON for the host's public address by running an external shell command,
 * keeps the raw output in jsonString, and answers queries from that text. fetchGeoData must run
 * first: while jsonString is blank, the instance getters return "none" or an empty map. Single
 * fields are pulled out with regular expressions. getMap converts the whole JSON to a map and adds
 * separate latitude and longitude entries. The static helpers work on a map the caller already
 * holds, such as one from getMap.
 */
package com.prinetix.common.geoloc;

import com.google.gson.internal.LinkedTreeMap;
import com.prinetix.common.IPMonitor;
import com.prinetix.common.Json;
import com.prinetix.common.TShell;
import com.prinetix.common.Utils;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.tinylog.Logger;

public final class IPInfo {

    /**
     * Raw stdout of the last fetch. It stays blank until a command exits with 0, and it is kept
     * even when the rate-limit check then fails.
     */
    private String jsonString = "";

    // the URL passed to the shell command: http://ipinfo.io/json
    private static final char [] IPINFO =  { 'h', 't', 't', 'p', ':', '/', '/', 'i', 'p', 'i', 'n', 'f', 'o', '.', 'i', 'o', '/', 'j', 's', 'o', 'n'}; 

    /**
     * Returns true only when the command exits with 0, prints non-blank output, and that output
     * carries no 429 status. The output is stored before the status check, so the getters see it
     * either way.
     */
    public boolean fetchGeoData() {

        // Caps the logged stdout and stderr so a failing command cannot flood the log. Line breaks
        // become spaces to keep each entry on one line.
        final int FIRST_N_CHARS = 50;

        final char [] CURL = {'c', 'u', 'r', 'l'};

        final TShell shell = new TShell().setCommand(String.valueOf(CURL) + " " + String.valueOf(IPINFO)).exec();

        final int exitCode = shell.getExitCode();

        if (exitCode != 0) {

            if (IPMonitor.allowLogging()) {

                Logger.info(Utils.logFormatter("41", "IPInfo failed", String.valueOf(CURL) + " exitCode " + exitCode));

                Logger.info(Utils.logFormatter("41", "IPInfo stdout", Utils.returnFirstNChars(shell.getStdOut(), FIRST_N_CHARS).replaceAll("\\R", " ")));
                Logger.info(Utils.logFormatter("41", "IPInfo stderr", Utils.returnFirstNChars(shell.getStdErr(), FIRST_N_CHARS).replaceAll("\\R", " ")));
            }
            return false;
        }

        jsonString = shell.getStdOut();

        // Could the web server return an empty 200 OK?
        if (StringUtils.isBlank(jsonString)) {

            // Logged even when IPMonitor.allowLogging is false, unlike the exit-code failure
            // above.
            Logger.info(Utils.logFormatter("41", "IPInfo failed", "stdout is empty or null."));
            return false;
        }

        // Limit exceeded?
        return checkReachedLimit(jsonString);
    }

    /**
     * Builds the map from the stored JSON plus the latitude and longitude parsed from loc, minus
     * the readme entry. With nothing stored it returns a new empty HashMap. For loc "12.5,34.7"
     * the map gains latitude "12.5" and longtitude "34.7".
     */
    public Map<String, String> getMap() {

        if (StringUtils.isNotBlank(jsonString)) {

            final Map<String, String> jsonToMap = Json.revert(jsonString);

            // add the coordinates split out of "loc" as separate entries
            jsonToMap.put(IPInfoConstants.KEY_LATITUDE, getLatitude());
            jsonToMap.put(IPInfoConstants.KEY_LONGTITUDE, getLongtitude());

            // Unnecessary data
            jsonToMap.remove(IPInfoConstants.KEY_README);

            return jsonToMap;
        }

        return new HashMap<>();
    }

    /**
     * The ip, city, region and country getters search the raw text for the quoted key, a colon,
     * exactly one whitespace character, a quoted value and a comma, and return the value or
     * "none". A key written without that single space, or as the last field with no trailing
     * comma, yields "none". For example, "city": "Springfield", gives Springfield.
     */
    public String getPublicIPAddress() {

        final char [] REGEX = { 'i', 'p' };
        final String pattern = "\"" + String.valueOf(REGEX) + "\":\\s\"(.*?)\",";

        final String parsed = jsonParse(pattern);
        if (StringUtils.isNotBlank(parsed)) {
            return parsed;
        }
        return "none";
    }

    public String getCity() {

        final char [] REGEX = { 'c', 'i', 't', 'y' };
        final String pattern = "\"" + String.valueOf(REGEX) + "\":\\s\"(.*?)\",";

        final String parsed = jsonParse(pattern);
        if (StringUtils.isNotBlank(parsed)) {
            return parsed;
        }
        return "none";
    }

    public String getRegion() {

        final char [] REGEX = { 'r', 'e', 'g', 'i', 'o', 'n' };
        final String pattern = "\"" + String.valueOf(REGEX) + "\":\\s\"(.*?)\",";

        final String parsed = jsonParse(pattern);
        if (StringUtils.isNotBlank(parsed)) {
            return parsed;
        }
        return "none";
    }

    public String getCountry() {

        final char [] REGEX = { 'c', 'o', 'u', 'n', 't', 'r', 'y' };
        final String pattern = "\"" + String.valueOf(REGEX) + "\":\\s\"(.*?)\",";

        final String parsed = jsonParse(pattern);
        if (StringUtils.isNotBlank(parsed)) {
            return parsed;
        }
        return "none";
    }

    // loc = latitude,longtitude
    public String getLatitude() {
        // Without a comma the whole loc value comes back unchanged, including "none" when loc is
        // absent.
        return getLongtitudeLatitude().split(",")[0];
    }

    // loc = latitude,longtitude
    public String getLongtitude() {
        final String[] parts = getLongtitudeLatitude().split(",");
        // Index 1 exists only when loc held a comma; otherwise this returns "none" instead of
        // throwing.
        return parts.length > 1 ? parts[1] : "none";
    }

    public String getLongtitudeLatitude() {

        final char [] REGEX = { 'l', 'o', 'c' };
        // Unlike the ip, city, region and country patterns, this pattern and the org pattern need
        // no trailing comma, so loc or org may be the last field.
        final String pattern = "\"" + String.valueOf(REGEX) + "\":\\s\"(.*?)\"";
        final String parsed = jsonParse(pattern);
        if (StringUtils.isNotBlank(parsed)) {
            return parsed;
        }
        return "none";
    }

    // org: the organisation field of the response
    public String getOrg() {

        final char [] REGEX = { 'o', 'r', 'g' };
        final String pattern = "\"" + String.valueOf(REGEX) + "\":\\s\"(.*?)\"";
        final String parsed = jsonParse(pattern);
        if (StringUtils.isNotBlank(parsed)) {
            return parsed;
        }
        return "none";
    }

    /**
     * Compiles the pattern on each call and returns group 1 of its first match. It returns an
     * empty string when nothing is stored or nothing matches, which each caller turns into "none".
     */
    private String jsonParse(String pattern) {

        if (StringUtils.isNotBlank(jsonString)) {

            final Pattern r = Pattern.compile(pattern);
            final Matcher m = r.matcher(jsonString);

            if (m.find()) {
                return new String(m.group(1).getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    /**
     * Reads the ip entry of a map such as the one getMap returns, and gives an empty string
     * instead of null or blank.
     */
    public static String getGeoPublicIPAddress(Map<String, String> geoInfoMap) {

        final String publicIPAddress = geoInfoMap.get(IPInfoConstants.KEY_IP);
        if (StringUtils.isNotBlank(publicIPAddress)) {
            return publicIPAddress;
        }
        return "";
    }

    // Store the "loc" value in the given properties file.
    public static void updateGeoLocation(Map<String, String> geoInfoMap, String propertiesFilename) {

        // Writes the loc value to the peer.geo.location property only when the map is non-empty
        // and loc is non-blank; otherwise the file is left untouched.
        if (MapUtils.isNotEmpty(geoInfoMap)) {

            final String geoLocation = geoInfoMap.get(IPInfoConstants.KEY_LOC);
            if (StringUtils.isNotBlank(geoLocation)) {

                Utils.setPropertyValue(propertiesFilename, "peer.geo.location", geoLocation);
            }
        }
    }

    // A status of 429 in the response means the request limit was reached.
    private static boolean checkReachedLimit(String jsonString) {

        if (StringUtils.isNotBlank(jsonString)) {

            final String KEY_STATUS = "status";

            LinkedTreeMap<String, Object> jsonObject = (LinkedTreeMap) Json.revertAsObject(jsonString);
            if (jsonObject != null) {

                if (jsonObject.containsKey(KEY_STATUS)) {

                    // The cast to Double matches how Gson stores untyped JSON numbers in a
                    // LinkedTreeMap, so a status of 429.0 becomes 429.
                    final int httpStatusCode = ((Double) jsonObject.get(KEY_STATUS)).intValue();
                    if (httpStatusCode == 429) {
                        Logger.info(Utils.logFormatter("41", "IPInfo", "rate limit exceeded:" + httpStatusCode));
                        return false;
                    } 
                }
            }
        }
        // True when parsing yields null, when there is no status key, or for any status other than
        // 429, so only a 429 makes the fetch fail.
        return true;
    }

}
