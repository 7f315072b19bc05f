/*
 * Holds the request-side values sent over HTTP as a plain Serializable bean. These are a debug
 * flag, an alias and filter, a remote URL, a username and password, a long named preventReplay and
 * four peer address strings. Jackson maps the private fields directly, whatever their visibility,
 * and ignores unknown JSON properties.
 */
package com.prinetix.common.http.pojo;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public final class S_Transfer implements Serializable {
    /**
     * Fixed at 1L, so Java serialization keeps accepting older streams after the fields change;
     * changed fields then read back as defaults or are dropped.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Only debug has an explicit default; the String fields stay null and preventReplay stays 0
     * until a setter or Jackson fills them.
     */
    private boolean debug = false;

    private String alias;
    private String filter;
    private String remoteUrl;
    private String password;
    private String username;
    private long preventReplay;
    private String peerLocalAddress;
    private String peerRemoteAddress;
    private String peerPublicIPAddress;
    private String peerPrivateIPAddress;

    public S_Transfer() {  }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Named getDebug rather than isDebug; Jackson still finds the debug field because field
     * visibility is ANY.
     */
    public boolean getDebug() {
        return debug;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public String getFilter() {
        return filter;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    /**
     * No range check is made, so any long, including 0 or a negative value, is stored as given.
     */
    public void setPreventReplay(long preventReplay) {
        this.preventReplay = preventReplay;
    }

    public long getPreventReplay() {
        return preventReplay;
    }

    public void setPeerLocalAddress(String peerLocalAddress) {
        this.peerLocalAddress = peerLocalAddress;
    }

    public String getPeerLocalAddress() {
        return peerLocalAddress;
    }

    public void setPeerRemoteAddress(String peerRemoteAddress) {
        this.peerRemoteAddress = peerRemoteAddress;
    }

    public String getPeerRemoteAddress() {
        return peerRemoteAddress;
    }

    public void setPeerPublicIPAddress(String peerPublicIPAddress) {
        this.peerPublicIPAddress = peerPublicIPAddress;
    }

    public String getPeerPublicIPAddress() {
        return peerPublicIPAddress;
    }

    public void setPeerPrivateIPAddress(String peerPrivateIPAddress) {
        this.peerPrivateIPAddress = peerPrivateIPAddress;
    }

    public String getPeerPrivateIPAddress() {
        return peerPrivateIPAddress;
    }
}
