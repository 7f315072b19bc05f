package com.prinetix.common;

import com.prinetix.common.geoloc.GeoLocInfo;
import com.prinetix.common.geoloc.IPInfo;
import com.prinetix.common.unix.NsLookup;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.InetAddressValidator;
import org.tinylog.Logger;

/**
 * Class that monitors the public IP address and takes proper action if need be.
 *
 */
public final class IPMonitor {
    /**
     * Delay and interval are read from the environment when the object is built. The setters must
     * be called before start() to take effect.
     */
    private int delay = getDelay();
    /**
     * Created in start(), so getFailedAttempts() needs start() to have run first.
     */
    private AtomicLong failedAttempts;
    private boolean initFailed = false;
    private int interval = getInterval();
    private TimeUnit timeUnit = TimeUnit.MILLISECONDS;
    private final AtomicBoolean publicIPChanged = new AtomicBoolean(false);
    private final AtomicBoolean logPublicIPChanges = new AtomicBoolean(false);

    public IPMonitor() {
    }

    public IPMonitor setDelay(int delay) {
        this.delay = delay;
        return this;
    }

    public IPMonitor setInterval(int interval) {
        this.interval = interval;
        return this;
    }

    public IPMonitor setTimeUnit(TimeUnit timeUnit) {
        this.timeUnit = timeUnit;
        return this;
    }

    public IPMonitor setLogPublicIPChanges(boolean logPublicIPChanges) {
        this.logPublicIPChanges.set(logPublicIPChanges);
        return this;
    }

    /**
     * The initial lookup persists the public address, and a successful geo lookup may overwrite
     * it. A repeating check is then scheduled on one max-priority thread, and the method returns
     * at once.
     */
    public IPMonitor start() {
        IPInfo ipInfo = new IPInfo();
        failedAttempts = new AtomicLong(0L);
        var validator = InetAddressValidator.getInstance();

        // make sure the peer.public.ipaddress exists in the properties file
        String nsLookupPublicIPAddress = getPublicIPAddressLookup();
        // Only a non-blank address that parses as IPv4 or IPv6 is written. Otherwise initFailed is
        // set, but start continues and still schedules the monitor.
        if (StringUtils.isNotBlank(nsLookupPublicIPAddress) && validator.isValid(nsLookupPublicIPAddress)) { // nslookup is working
            Utils.setPropertyValue(Constants.VFY_NATIVE_PEERSVC_PROPERTIES_FILE, "peer.public.ipaddress", nsLookupPublicIPAddress);
        } else {
            initFailed = true;
            Logger.debug("nslookup failed " + nsLookupPublicIPAddress);
        }

        // make sure we have all of the GeoLocation info we need for this service.
        if (ipInfo.fetchGeoData()) {
            GeoLocInfo.getInstance().setMapGeoLoc(ipInfo.getMap());
            IPInfo.updateGeoLocation(ipInfo.getMap(), Constants.VFY_NATIVE_PEERSVC_PROPERTIES_FILE);
            // The address reported by the geo lookup replaces the nslookup result, if that address
            // is valid.
            nsLookupPublicIPAddress = ipInfo.getPublicIPAddress();
            if (StringUtils.isNotBlank(nsLookupPublicIPAddress) && validator.isValid(nsLookupPublicIPAddress)) {
                Utils.setPropertyValue(Constants.VFY_NATIVE_PEERSVC_PROPERTIES_FILE, "peer.public.ipaddress", nsLookupPublicIPAddress);
                if (allowLogging()) {
                    Logger.info(Utils.logFormatter("41", "GeoInfo init", "Succeeded"));
                }
            } else {
                // we failed to get a valid public IP
                initFailed = true;
                Logger.debug(Utils.logFormatter("41", "NSLookup init failed", "OK, However, we'll try again later."));
            }
        } else {
            Logger.debug(Utils.logFormatter("41", "GeoInfo init failed", "OK, However, we'll try again later."));
            if (allowLogging()) {
                Logger.info(Utils.logFormatter("41", "GeoInfo init failed", "OK, However, we'll try again later."));
            }
        }

        // Shared with the scheduled task, which replaces the value before reading it.
        AtomicReference<String> propPublicIPAddress = new AtomicReference<>(getPropPublicIPAddress());

        ScheduledExecutorService ses = Executors.newSingleThreadScheduledExecutor(Utils.getThreadFactory("ThdPublicIPMonitor", false, Thread.MAX_PRIORITY));
        // Runs never overlap, and a slow run delays the next one. If any run throws, the executor
        // suppresses all later runs.
        ses.scheduleAtFixedRate(() -> {
            String currentPublicIPAddress;

            // Get the public ip address from a public source
            currentPublicIPAddress = getPublicIPAddressLookup();
            if (StringUtils.isNotBlank(currentPublicIPAddress) && validator.isValid(currentPublicIPAddress)) {

                propPublicIPAddress.set(currentPublicIPAddress);
                if (StringUtils.isNotBlank(currentPublicIPAddress)) {
                    // Get the public.ip.address persisted in the properties file
                    propPublicIPAddress.set(Utils.getPropertyValue(Constants.VFY_NATIVE_PEERSVC_PROPERTIES_FILE, "peer.public.ipaddress"));
                    // Now compare current and previous public IP addr
                    String prevPublicIPAddress = propPublicIPAddress.get();
                    // On a change the flag is set, geo data is refreshed and the new address is
                    // persisted. The flag stays true until a later run sees the same address
                    // again.
                    if (!currentPublicIPAddress.equals(prevPublicIPAddress)) {
                        // Alert and carry on with business as usual
                        publicIPChanged.set(true);
                        if (logPublicIPChanges.get()) {
                            if (StringUtils.isBlank(prevPublicIPAddress)) {
                                prevPublicIPAddress = "Initialize";
                            }
                            Logger.info(Utils.logFormatter("41", "Public IP changed", prevPublicIPAddress + " ---> " + currentPublicIPAddress));
                        }
                        if (ipInfo.fetchGeoData()) {
                            GeoLocInfo.getInstance().setMapGeoLoc(ipInfo.getMap());
                            IPInfo.updateGeoLocation(ipInfo.getMap(), Constants.VFY_NATIVE_PEERSVC_PROPERTIES_FILE);
                        }
                        Utils.setPropertyValue(Constants.VFY_NATIVE_PEERSVC_PROPERTIES_FILE, "peer.public.ipaddress", currentPublicIPAddress);

                        propPublicIPAddress.set(currentPublicIPAddress);
                    } else {
                        // Only a run that sees an unchanged address resets the failure count. A
                        // detected change leaves the count as it was.
                        failedAttempts.set(0L);
                        publicIPChanged.set(false);
                    }
                } else {
                    processFailedAttempts(failedAttempts);
                }
            } else {
                processFailedAttempts(failedAttempts);
            }
        }, delay, interval, timeUnit);
        return this;
    }

    /**
     * Counts one failed lookup. Logging happens only when change logging is on, and only from the
     * third consecutive failure. With the defaults, runs at 30, 45 and 60 seconds after start that
     * all fail give the first log at 60 seconds.
     */
    private void processFailedAttempts(AtomicLong failedAttempts) {
        failedAttempts.incrementAndGet();
        if (logPublicIPChanges.get()) {
            if (failedAttempts.get() > 2) {
                Logger.debug(Utils.logFormatter("41", "Acquire Public IP", failedAttempts.get() + "th attempt"));
                if (allowLogging()) {
                    Logger.info(Utils.logFormatter("41", "Acquire Public IP", failedAttempts.get() + "th attempt"));
                }
            }
        }
    }

    /**
     * Does a fresh lookup on every call. Callers check the result for blank and for validity
     * before using it.
     */
    public static String getPublicIPAddressLookup() {
        return new NsLookup().myip().getIPAddress();
    }

    /**
     * Gets the peer's public IP address from the properties file.
     *
     * @return Empty string or public IP address from the properties file.
     */
    private String getPropPublicIPAddress() {
        String publicIPAddress = Utils.getProperty(Constants.VFY_PROPERTIES_PEERSVC_FILE, "peer.public.ipaddress");
        if (StringUtils.isNotBlank(publicIPAddress)) {
            return publicIPAddress;
        }
        return "";
    }

    /**
     * Determines whether {@link IPMonitor#start()} failed or not. Fails because it cannot determine the public IP address.
     *
     * @return true means an initialization error occurred, otherwise false.
     */
    public boolean isInitFailed() {
        return initFailed;
    }

    /**
     * Determines whether the peer's public IP address has changed.
     *
     * @return True means the public IP address has changed.
     */
    public boolean isPublicIPChanged() {
        return publicIPChanged.get();
    }

    /**
     * Gets the number of times the public IP address cannot be determined.
     *
     * @return 0 (OK) if the first resolution was successful, otherwise a number greater than 0.
     */
    public long getFailedAttempts() {
        // Throws NullPointerException before start(), because the counter is created there.
        return failedAttempts.get();
    }

    /**
     * Environment switch whose default, true, is handed to Env.
     */
    public static boolean enableServiceRestart() {
        final boolean ENABLE_RESTART = true;
        final char[] ENV_ENABLE_RESTART = {'V', 'F', 'Y', '_', 'E', 'N', 'A', 'B', 'L', 'E', '_', 'R', 'E', 'S', 'T', 'A', 'R', 'T'};
        return Env.getEnvBool(ENV_ENABLE_RESTART, ENABLE_RESTART);
    }

    /**
     * The default is false, so info-level monitor logs stay off unless the environment enables
     * them. The value is reread on every call.
     */
    public static boolean allowLogging() {
        final boolean IP_MONITOR_LOGGING = false;
        final char[] ENV_IP_MONITOR_LOGGING = {'V', 'F', 'Y', '_', 'I', 'P', '_', 'M', 'O', 'N', 'I', 'T', 'O', 'R', '_', 'L', 'O', 'G', 'G', 'I', 'N', 'G'};
        return Env.getEnvBool(ENV_IP_MONITOR_LOGGING, IP_MONITOR_LOGGING);
    }

    /**
     * Default is 30000. Under the default millisecond unit, the first check runs 30 seconds after
     * start(). The value is read in whatever unit setTimeUnit sets.
     */
    public static int getDelay() {
        final int IP_MONITOR_DELAY = 30000; // 30 seconds
        final char[] ENV_IP_MONITOR_DELAY = {'V', 'F', 'Y', '_', 'I', 'P', '_', 'M', 'O', 'N', 'I', 'T', 'O', 'R', '_', 'D', 'E', 'L', 'A', 'Y'};
        return Env.getEnvInt(ENV_IP_MONITOR_DELAY, IP_MONITOR_DELAY);
    }

    /**
     * Default is 15000, so checks repeat every 15 seconds under the millisecond unit.
     */
    public static int getInterval() {
        final int IP_MONITOR_INTERVAL = 15000; // 15 seconds
        final char[] ENV_IP_MONITOR_INTERVAL = {'V', 'F', 'Y', '_', 'I', 'P', '_', 'M', 'O', 'N', 'I', 'T', 'O', 'R', '_', 'I', 'N', 'T', 'E', 'R', 'V', 'A', 'L'};
        return Env.getEnvInt(ENV_IP_MONITOR_INTERVAL, IP_MONITOR_INTERVAL);
    }

}
