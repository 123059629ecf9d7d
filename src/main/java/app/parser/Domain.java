/*
 * A serializable record of one account: how the settings server lists it (name, url, m3u8), what
 * the user typed, whether it was verified, and the server details filled in later. setFieldsFromDB
 * is the only method with logic. It pulls every field except name, url and m3u8 from a stored
 * copy, so a fresh listing keeps its own address data while getting back what the user entered
 * before.
 */
package app.parser;

import java.io.Serializable;

/**
 * One account on a media panel: the name and url that the settings server lists, the credentials
 * typed on the logon screen, the "use" flag, and the server details that parseUserInfo fills.
 */
public class Domain implements Serializable {
    /**
     * name, url and m3u8 are never touched by setFieldsFromDB, so they keep whatever the current
     * listing set.
     */
    private String name;
    private String url;
    private String m3u8;
    private String userName;
    private String password;
    private String auth;
    /**
     * Starts false, and only setValidate or setFieldsFromDB change it.
     */
    private boolean validate = false;
    /**
     * The server details are held as text exactly as given and nothing here parses them, so a port
     * such as 8080 arrives as the string "8080".
     */
    private String maxConnections;
    private String expDate;
    private String status;
    private String activeConnections;
    private String allowedOutputFormats;
    private String returnedURL;
    private String port;
    private String httpsPort;
    private String protocol;
    private String rtmpPort;

    /**
     * Takes back what the local store kept of this account: the typed credentials, the verified
     * state, the "use" flag and the server details.
     */
    public void setFieldsFromDB(Domain stored) {
        // Copies fourteen fields one by one from stored, which must not be null or this throws a
        // NullPointerException. The strings are shared rather than copied, which String's
        // immutability makes harmless.
        userName = stored.userName;
        password = stored.password;
        auth = stored.auth;
        validate = stored.validate;
        maxConnections = stored.maxConnections;
        expDate = stored.expDate;
        status = stored.status;
        activeConnections = stored.activeConnections;
        allowedOutputFormats = stored.allowedOutputFormats;
        returnedURL = stored.returnedURL;
        port = stored.port;
        httpsPort = stored.httpsPort;
        protocol = stored.protocol;
        rtmpPort = stored.rtmpPort;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getM3u8() { return m3u8; }
    public void setM3u8(String m3u8) { this.m3u8 = m3u8; }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getAuth() { return auth; }
    public void setAuth(String auth) { this.auth = auth; }
    /**
     * A fresh Domain reports false here until it is set or restored.
     */
    public boolean isValidate() { return validate; }
    public void setValidate(boolean validate) { this.validate = validate; }
    public String getMaxConnections() { return maxConnections; }
    public void setMaxConnections(String maxConnections) { this.maxConnections = maxConnections; }
    public String getExpDate() { return expDate; }
    public void setExpDate(String expDate) { this.expDate = expDate; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getActiveConnections() { return activeConnections; }
    public void setActiveConnections(String activeConnections) { this.activeConnections = activeConnections; }
    public String getAllowedOutputFormats() { return allowedOutputFormats; }
    public void setAllowedOutputFormats(String allowedOutputFormats) { this.allowedOutputFormats = allowedOutputFormats; }
    public String getReturnedURL() { return returnedURL; }
    public void setReturnedURL(String returnedURL) { this.returnedURL = returnedURL; }
    public String getPort() { return port; }
    public void setPort(String port) { this.port = port; }
    public String getHttpsPort() { return httpsPort; }
    public void setHttpsPort(String httpsPort) { this.httpsPort = httpsPort; }
    public String getProtocol() { return protocol; }
    public void setProtocol(String protocol) { this.protocol = protocol; }
    public String getRtmpPort() { return rtmpPort; }
    public void setRtmpPort(String rtmpPort) { this.rtmpPort = rtmpPort; }
}
