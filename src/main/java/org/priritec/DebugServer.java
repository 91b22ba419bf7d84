/*
 * Holds one debug server's state: port, app name, a random session id and a concurrent map of
 * sessions keyed by their id. The constructor registers the product, builds the request handlers
 * and hands them to a DebugRouter on the port. broadcast sends one event to every known session,
 * and sendStat reports usage over HTTP.
 */
package org.priritec;

import android.os.Build;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class DebugServer {
    public ServerSettings settings;
    /**
     * A ConcurrentHashMap, so adding a session while broadcast iterates does not throw
     * ConcurrentModificationException.
     */
    public ConcurrentMap<String, DebugSession> sessions = new ConcurrentHashMap();
    public int port;
    public String appName;
    public WebServer server;
    String sessionId;

    public DebugServer(int paramInt, String paramString) {
        DebugLog.log("DebugServer", "Initialize DebugServer version 4.5.4");
        port = paramInt;
        appName = paramString;
        generateSessionId();
        try {
            // A registration failure is only logged, and construction continues.
            ProductRegistry.register("pririTec", "4.5.4");
        } catch (RegistrationException exception) {
            DebugLog.log("DebugServer", exception.getMessage());
        }

        RootHandler rootHandler = new RootHandler(this, "/");
        PageListHandler pageListHandler = new PageListHandler(this, "/json");
        VersionHandler versionHandler = new VersionHandler(this, "/json/version");
        DebugResourceHandler notFoundHandler = new DebugResourceHandler(this);
        LicenseHandler licenseHandler = new LicenseHandler(this);
        this.server = new DebugRouter(this, paramInt, rootHandler, pageListHandler, versionHandler, licenseHandler, notFoundHandler);
    }

    final void generateSessionId() {
        // Value from 0 to 9,999,999 as a decimal string with no padding, e.g. 42 becomes "42".
        this.sessionId = String.valueOf(new SecureRandom().nextInt(10000000));
    }

    public final void addSession(DebugSession session) {
        // A session whose id is already present replaces the earlier one.
        this.sessions.put(session.getId(), session);
    }

    public final DebugSession getSession(String id) {
        return this.sessions.get(id);
    }

    public final Collection<DebugSession> getSessions() {
        return this.sessions.values();
    }

    static int sendStat(String requestMethod) throws IOException {
        String serial = ProductRegistry.getSerial();
        String productId = ProductRegistry.getProductId();
        // Returns the HTTP status code; the SDK level is sent only when reportSdkVersion is set,
        // otherwise "0", and at most the first 10 characters of the serial are sent, URL-encoded.
        URL url = new URL("http://stats.example" + "/stat/" + productId + "/" + "4.5.4" + "/" + (ProductRegistry.reportSdkVersion ? Integer.valueOf(Build.VERSION.SDK_INT) : "0") + "?s=" + URLEncoder.encode(ProductRegistry.getSerial().substring(0, Math.min(serial.length(), 10))));
        Proxy proxy = DebugContext.getInstance().getConfig().getProxy();
        // Uses the configured proxy when one is set, otherwise a direct connection.
        HttpURLConnection connection = (HttpURLConnection) (proxy == null ? (HttpURLConnection) url.openConnection() : (HttpURLConnection) url.openConnection(proxy));
        connection.setRequestMethod(requestMethod);
        connection.connect();
        int status = connection.getResponseCode();
        connection.disconnect();
        return status;
    }

    public final void broadcast(String domain, String event, JsonObject params) {
        Collection sessionList = this.getSessions();
        String methodName = domain + "." + event;

        DebugSession session;
        // The loop's update clause does the work: each session fetched is then sent the event
        // named domain.event, e.g. "Console" and "messageAdded" give "Console.messageAdded".
        for (Iterator iterator = sessionList.iterator(); iterator.hasNext(); session.dispatchEvent(methodName, params)) {
            session = (DebugSession) iterator.next();
        }

    }
}
