/*
 * The connectManager area of the middleware stand-in: the middleware version; the sign-in (the
 * server at the page's domain reached over the network, the login and password checked against
 * the accounts, the servers list sent, then after login_After_GetServers the session opened and
 * each area's pushes; again on a signed-in page, a reconnection); the sign-out; the page settings
 * the connection proxy sends; and a network change of the device (the server checked again).
 */
package com.lorrero.host;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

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

    /** login(login, password, keepAlive, publicInfo): the server is reached first, off the main looper. */
    private static void login(MiddlewarePage page, JSONArray args) {
        String login = args.optString(0);
        String password = args.optString(1);
        page.post(() -> page.exec("pollMiddleware", new JSONArray(), null));
        new Thread(() -> {
            boolean reached = reachable(page);
            page.post(() -> checkAccount(page, reached, login, password));
        }, "page-login").start();
    }

    /** Whether the server at the page's domain is reached over the network (off the main looper). */
    private static boolean reachable(MiddlewarePage page) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(page.domain, FileServer.port()), 5000);
            return true;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }

    /** The device's network changed: the page checks, off the main looper, that the server is still reached. */
    private static void networkChange(MiddlewarePage page, JSONArray args) {
        new Thread(() -> {
            boolean reached = reachable(page);
            page.post(() -> page.emitData(reached ? "onConnectionMgr_ServerReachable" : "onConnectionMgr_ServerUnreachable", new JSONArray()));
        }, "page-network").start();
    }

    private static void checkAccount(MiddlewarePage page, boolean reachable, String login, String password) {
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
                JSONObject service = known.getJSONObject(i);
                String protocol = service.optString("protocol");
                servers.put(new JSONObject().put("serviceName", service.optString("serviceName")).put("protocol", protocol)
                        .put("hostname", page.domain).put("port", String.valueOf(FileServer.port()))
                        .put("url", protocol + "://" + page.domain + ":" + FileServer.port() + "/"));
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
