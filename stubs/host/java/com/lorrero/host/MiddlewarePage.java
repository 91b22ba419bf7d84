/*
 * Stand-in for the JavaScript middleware page the app loads in its Cordova web view
 * (file:///android_asset/web/index_android.html?...&domain=<server host>...). ShadowPageWebView
 * hands it the page load and every script evaluated in the web view; it answers the way the
 * page's JavaScript does, only through the objects the app registered on the web view:
 * - when ready it calls _cordovaNative.exec("OTCDroidGap", "onCordovaInit", ...);
 * - window.OTCGap.subscribe('<set>', '<event>') records the event: only subscribed events are sent;
 * - window.OTCGap.getRoot().<manager>.<method>(<args>) goes to the handler an area registered
 *   under "manager.method" (Areas); handlers answer with emit(), one dispatcherEvent exec call
 *   per event, posted to the main looper in order;
 * - a SynchronousJavascriptInterface script is evaluated at once and answered with its setValue;
 * - cordova.callbackFromNative(...) delivers the result of a message sent with send();
 * - window.OTCGap.getRoot().nativeInterface.dispatch("<event>", ...) goes to the handler registered
 *   under "nativeInterface.dispatch.<event>".
 * A page loaded after hangNextPage() starts, then answers nothing (a middleware that hangs).
 */
package com.lorrero.host;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MiddlewarePage {

    private static final String TAG = "MiddlewarePage";
    /** The service the page's exec calls name: the plugin's feature in res/xml/config.xml. */
    private static final String SERVICE = "OTCDroidGap";
    /** The name of Cordova's bridge object on the web view. */
    private static final String BRIDGE = "_cordovaNative";

    private static final Pattern SUBSCRIBE = Pattern.compile("window\\.OTCGap\\.subscribe\\('([^']*)', '([^']*)'\\)");
    private static final Pattern CALL = Pattern.compile("window\\.OTCGap\\.getRoot\\(\\)\\.(?:(\\w+)\\.)?(\\w+)\\((.*)\\)\\s*;?", Pattern.DOTALL);
    private static final Pattern ASSIGN = Pattern.compile("window\\.OTCGap\\.getRoot\\(\\)\\.([\\w.]+)\\s*=\\s*(.*?);?");
    private static final Pattern CALLBACK = Pattern.compile("cordova\\.callbackFromNative\\((.*)\\);", Pattern.DOTALL);
    private static final Pattern EVALUATE = Pattern.compile(
            "\\(function\\(\\)\\{var v;try\\{v=String\\((.*)\\);\\}catch\\(e\\)\\{v=null;\\}(\\w+)\\.setValue\\('([^']*)',v\\);\\}\\)\\(\\)",
            Pattern.DOTALL);

    /** Whether the next page loaded hangs (hangNextPage). */
    private static boolean hangNext;

    private final ShadowPageWebView view;
    /** This page has started but answers none of the app's scripts: a middleware that hangs. */
    private final boolean hung;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Set<String> subscribed = new HashSet<String>();
    private final Map<String, Consumer<String>> results = new HashMap<String, Consumer<String>>();
    private int lastCallbackId;
    private boolean closed;

    /** The host of the server, from the page URL. */
    public final String domain;
    /** What the app set on the page (server.enableLog, logger.setLevel...), by name. */
    public final Map<String, String> settings = new HashMap<String, String>();
    /** The account being signed in (between login and login_After_GetServers), or null. */
    public JSONObject signingIn;
    /** The account signed in on this page, or null. */
    public JSONObject account;
    /** The scripts the app sent to the page loaded last, in order: its wire log. */
    public static final List<String> WIRE = new ArrayList<String>();

    MiddlewarePage(ShadowPageWebView view, String url) {
        this.view = view;
        String domain = "";
        for (String parameter : URI.create(url).getRawQuery().split("&")) {
            if (parameter.startsWith("domain=")) {
                domain = parameter.substring("domain=".length());
            }
        }
        this.domain = domain;
        WIRE.clear();
        hung = hangNext;
        hangNext = false;
        post(() -> exec("onCordovaInit", new JSONArray(), null));
    }

    /** The next page the app loads starts, then hangs: it answers nothing; the pages after it answer. */
    public static void hangNextPage() {
        hangNext = true;
    }

    /** The base URL of the server's files, as this page reaches them. */
    public String serverUrl() {
        return "http://" + domain + ":" + FileServer.port();
    }

    /**
     * Reaches the server at that URL (scheme, host and port) off the main looper, as the page's
     * requests do; reached gets the outcome on the main looper. Over https the web view checks the
     * server's certificate first, and asks its client about one the device does not trust.
     */
    public void reach(URI server, Consumer<Boolean> reached) {
        new Thread(() -> {
            X509Certificate[] untrusted = null;
            boolean ok = true;
            try {
                if ("https".equals(server.getScheme())) {
                    untrusted = ShadowPageWebView.untrustedChain(server);
                } else {
                    try (Socket socket = new Socket()) {
                        socket.connect(new InetSocketAddress(server.getHost(), server.getPort()), 5000);
                    }
                }
            } catch (IOException | IllegalArgumentException e) {
                ok = false;
            }
            X509Certificate[] chain = untrusted;
            boolean done = ok;
            post(() -> {
                if (chain != null) {
                    view.sslError(server.toString(), chain[0], reached);
                } else {
                    reached.accept(done);
                }
            });
        }, "page-reach").start();
    }

    // ---------------------------------------------------------------------------------------------
    // Scripts from the app

    void run(String script) {
        String s = script.trim();
        WIRE.add(s);
        if (hung) {
            Log.w(TAG, "hung, no answer: " + s);
            return;
        }
        try {
            Matcher m;
            if ((m = SUBSCRIBE.matcher(s)).matches()) {
                subscribed.add(m.group(2));
            } else if ((m = EVALUATE.matcher(s)).matches()) {
                call(m.group(2), "setValue", m.group(3), evaluate(m.group(1).trim()));
            } else if ((m = CALLBACK.matcher(s)).matches()) {
                JSONArray callback = new JSONArray("[" + m.group(1) + "]");
                Consumer<String> result = results.remove(callback.getString(0));
                if (result != null) {
                    result.accept(callback.getJSONArray(3).optString(0));
                }
            } else if ((m = ASSIGN.matcher(s)).matches()) {
                settings.put(m.group(1), m.group(2));
            } else if ((m = CALL.matcher(s)).matches()) {
                String key = m.group(1) != null ? m.group(1) + "." + m.group(2) : m.group(2);
                if (key.equals("nativeInterface.dispatch")) {
                    // dispatch(name, params): handled under the name of the event dispatched
                    key += "." + new JSONArray("[" + m.group(3) + "]").optString(0);
                }
                Areas.Handler handler = Areas.REGISTRY.handlers.get(key);
                if (handler == null) {
                    Log.w(TAG, "no " + key + "(): " + s);
                } else {
                    handler.handle(this, new JSONArray("[" + m.group(3) + "]"));
                }
            } else {
                Log.w(TAG, "script not understood: " + s);
            }
        } catch (Exception e) {
            Log.w(TAG, "script failed: " + s, e);
        }
    }

    /** The value of an expression the app evaluates synchronously; null when it fails. */
    private String evaluate(String expression) throws Exception {
        if (expression.equals("JSON.stringify(window.otcPgSrv.getData())")) {
            return new JSONObject().put("domain", domain).put("user", account != null ? account.optString("login") : "")
                    .put("subscriptions", subscribed.size()).toString();
        }
        Matcher m = CALL.matcher(expression);
        Areas.Evaluation evaluation = m.matches() ? Areas.REGISTRY.evaluations.get(m.group(1) + "." + m.group(2)) : null;
        if (evaluation == null) {
            Log.w(TAG, "cannot evaluate: " + expression);
            return null;
        }
        return evaluation.evaluate(this, new JSONArray("[" + m.group(3) + "]"));
    }

    // ---------------------------------------------------------------------------------------------
    // Calls to the app, through the objects registered on the web view

    /** Sends an event with one element of data, if the app subscribed to it. */
    public void emit(String event, Object element) {
        emitData(event, new JSONArray().put(element));
    }

    /** Sends an event with its whole data array, if the app subscribed to it. */
    public void emitData(String event, JSONArray data) {
        if (!subscribed.contains(event)) {
            Log.w(TAG, "not subscribed, not sent: " + event);
            return;
        }
        try {
            JSONObject envelope = new JSONObject().put("name", event).put("data", data.toString());
            JSONArray args = new JSONArray().put(new JSONArray().put(envelope));
            post(() -> exec("dispatcherEvent", args, null));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends a message (e.g. makeDialable); result gets the message of the app's answer. */
    public void send(String message, JSONObject argument, Consumer<String> result) {
        post(() -> exec(message, new JSONArray().put(argument), result));
    }

    /**
     * Calls a method of the soft phone object the app registered for the page
     * (localSipManager.registerSoftPhoneInterface), as the page's JavaScript does.
     */
    public void softPhone(String method, Object... args) {
        call(settings.get("softPhoneInterface"), method, args);
    }

    /** Runs on the main looper, after what is queued, unless the page is gone by then. */
    public void post(Runnable runnable) {
        main.post(() -> {
            if (!closed) {
                runnable.run();
            }
        });
    }

    void exec(String action, JSONArray args, Consumer<String> result) {
        String callbackId = SERVICE + (++lastCallbackId);
        if (result != null) {
            results.put(callbackId, result);
        }
        call(BRIDGE, "exec", SERVICE, action, callbackId, args.toString());
    }

    private void call(String name, String method, Object... args) {
        Object target = view.getJavascriptInterface(name);
        if (target == null) {
            Log.w(TAG, name + " is not defined");
            return;
        }
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length && m.isAnnotationPresent(JavascriptInterface.class)) {
                try {
                    m.invoke(target, args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(name + "." + method, e.getCause() != null ? e.getCause() : e);
                }
                return;
            }
        }
        Log.w(TAG, name + "." + method + " is not a function");
    }

    /** The page is gone (web view destroyed or loading another page): its session ends. */
    void close() {
        closed = true;
        Server.get().sessions.remove(this);
    }
}
