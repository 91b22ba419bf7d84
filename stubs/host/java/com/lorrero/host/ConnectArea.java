/*
 * The connectManager area of the middleware stand-in: the middleware version; the sign-in (the
 * server reached over the network, at the page's domain or through the sign-in's public URL, the
 * login and password checked against the accounts, the servers list sent, then after
 * login_After_GetServers the session opened and each area's pushes; again on a signed-in page, a
 * reconnection); the sign-out; the page settings the connection proxy sends; and a network change
 * of the device (the server checked again).
 */
package com.lorrero.host;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URI;
import java.net.URISyntaxException;

final class ConnectArea implements Area {

    /** The version of this middleware page. */
    static final String VERSION = "1.0.0";

    @Override
    public void register(Areas.Registry registry) {
        registry.on("connectManager.getMiddlewareVersion",
                (page, args) -> page.emit("onConnectionMgr_GetMiddlewareVersionSuccess", new JSONObject().put("version", VERSION)));
        registry.on("connectManager.login", ConnectArea::login);
        registry.on("connectManager.login_After_GetServers", ConnectArea::loginAfterGetServers);
        registry.on("connectManager.logout", ConnectArea::logout);
        registry.on("connectManager.enableKeepAlive", (page, args) -> page.settings.put("keepAlive", "true"));
        registry.on("connectManager.disableKeepAlive", (page, args) -> page.settings.put("keepAlive", "false"));
        registry.on("enableLibLogging", (page, args) -> page.settings.put("libLogging", args.getString(0)));
        registry.on("logger.setLevel", (page, args) -> page.settings.put("logger.level", args.getString(0)));
        registry.on("nativeInterface.dispatch.onNativeInterface_networkChange", ConnectArea::networkChange);
    }

    /**
     * login(login, password, keepAlive, publicInfo): the server is reached first, through the
     * public URL of publicInfo when the sign-in gives one (the server behind its reverse proxy),
     * else at the page's domain over HTTP.
     */
    private static void login(MiddlewarePage page, JSONArray args) {
        String login = args.optString(0);
        String password = args.optString(1);
        URI server = server(page, args.optJSONObject(3));
        page.post(() -> page.exec("pollMiddleware", new JSONArray(), null));
        page.reach(server, reached -> checkAccount(page, server, reached, login, password));
    }

    private static URI server(MiddlewarePage page, JSONObject publicInfo) {
        try {
            URI server = new URI(publicInfo != null ? publicInfo.optString("server") : "");
            if (server.getHost() != null && server.getScheme() != null && server.getScheme().matches("https?")) {
                return new URI(server.getScheme(), null, server.getHost(),
                        server.getPort() != -1 ? server.getPort() : server.getScheme().equals("https") ? 443 : 80, null, null, null);
            }
            return new URI("http", null, page.domain, FileServer.port(), null, null, null);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The device's network changed: the page checks that the server is still reached. */
    private static void networkChange(MiddlewarePage page, JSONArray args) {
        page.reach(server(page, null), reached -> page.emitData(reached ? "onConnectionMgr_ServerReachable" : "onConnectionMgr_ServerUnreachable", new JSONArray()));
    }

    private static void checkAccount(MiddlewarePage page, URI reached, boolean reachable, String login, String password) {
        if (!reachable) {
            page.emitData("onConnectionMgr_ServerUnreachable", new JSONArray());
            return;
        }
        Server server = Server.get();
        JSONObject account = server.account(login);
        try {
            if (account == null || !account.optString("password").equals(password)) {
                page.emit("onConnectionMgr_ConnectError", new JSONObject().put("source", "connectManager.login")
                        .put("code", "ERROR_AUTHENTICATION_FAILED").put("comment", "bad login or password"));
                return;
            }
            page.signingIn = account;
            JSONArray servers = new JSONArray();
            JSONArray known = server.data.getJSONArray("servers");
            for (int i = 0; i < known.length(); i++) {
                servers.put(new JSONObject().put("serviceName", known.getJSONObject(i).optString("serviceName"))
                        .put("protocol", reached.getScheme()).put("hostname", reached.getHost())
                        .put("port", String.valueOf(reached.getPort())).put("url", reached.resolve("/").toString()));
            }
            page.emit("onConnectionMgr_ServersInfosLoaded", new JSONObject().put("servers_tab", servers));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void loginAfterGetServers(MiddlewarePage page, JSONArray args) throws Exception {
        if (page.signingIn == null) {
            return;
        }
        // signing in again on a page signed in (e.g. after a network change) goes on with its session
        boolean reconnect = page.account != null;
        page.account = page.signingIn;
        page.signingIn = null;
        if (reconnect) {
            page.emit("onConnectionMgr_ConnectSuccess", new JSONObject().put("isReconnect", true));
            return;
        }
        Server.get().sessions.add(page);
        page.emit("onConnectionMgr_ConnectSuccess", new JSONObject().put("isReconnect", false));
        for (Area area : Areas.LIST) {
            area.signedIn(page);
        }
    }

    private static void logout(MiddlewarePage page, JSONArray args) throws Exception {
        Server.get().sessions.remove(page);
        page.account = null;
        page.emit("onConnectionMgr_Disconnect", new JSONObject().put("cause", "LOGOUT").put("code", "").put("comment", ""));
    }
}
