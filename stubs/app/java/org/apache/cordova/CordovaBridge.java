/*
 * Stand-in for Apache Cordova's JavaScript-to-native bridge (CordovaBridge, PluginManager and
 * the object the engine exposes to the page): it creates the plugins named in
 * res/xml/config.xml and routes the page's exec calls to CordovaPlugin.execute.
 *
 * JavaScript-facing surface:
 * - The bridge is registered on the web view with addJavascriptInterface(bridge, "_cordovaNative")
 *   (JS_NAME). Its one JavaScript method is
 *       _cordovaNative.exec(service, action, callbackId, argsJson)
 *   all four are strings: service is the name of a <feature> of config.xml (it picks the plugin),
 *   action is passed to execute as is, callbackId is chosen by the page and comes back with the
 *   result, argsJson is a JSON array as text (e.g. "[]" or "[[{\"name\":\"n\",\"data\":\"[]\"}]]"),
 *   handed to execute as a JSONArray. exec returns nothing. It runs the plugin on the thread
 *   that calls it (on a device, the web view's JavaScript thread), and returns when execute
 *   returns.
 * - Every PluginResult comes back to the page as a script evaluated in the web view with
 *   WebView.evaluateJavascript(script, null), posted to the main looper (so never inside the
 *   exec call), in the order sent:
 *       cordova.callbackFromNative("<callbackId>",<success>,<status>,[<message>],false);
 *   "<callbackId>" and <message> are JSON string literals (double quotes, JSON escapes),
 *   <success> is true or false (true for OK and NO_RESULT), <status> is 0 (NO_RESULT), 1 (OK)
 *   or 9 (ERROR). A plugin that does not exist, an action it refuses, arguments that are not a
 *   JSON array and an exception thrown by the plugin are answered with status 9.
 * - The scripts the app sends (CordovaWebView.sendJavascript) reach the page the same way, as
 *   they are.
 */
package org.apache.cordova;

import android.util.Log;
import android.webkit.JavascriptInterface;

import org.json.JSONArray;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CordovaBridge {

    private static final String TAG = "CordovaBridge";

    /** The name under which the page reaches the bridge. */
    public static final String JS_NAME = "_cordovaNative";

    private final CordovaWebView webView;
    private final CordovaInterface cordova;
    private final Map<String, PluginEntry> entries = new HashMap<String, PluginEntry>();
    private final Map<String, CordovaPlugin> plugins = new HashMap<String, CordovaPlugin>();

    /**
     * Creates the plugins marked onload, on the calling thread (the UI thread: plugins may
     * create Handlers in their constructor). The others are created at their first exec call.
     */
    CordovaBridge(CordovaWebView webView, CordovaInterface cordova, List<PluginEntry> pluginEntries) {
        this.webView = webView;
        this.cordova = cordova;
        for (PluginEntry entry : pluginEntries) {
            entries.put(entry.service, entry);
        }
        for (PluginEntry entry : pluginEntries) {
            if (entry.onload) {
                getPlugin(entry.service);
            }
        }
    }

    @JavascriptInterface
    public void exec(String service, String action, String callbackId, String argsJson) {
        CallbackContext callbackContext = new CallbackContext(callbackId, webView);
        CordovaPlugin plugin = getPlugin(service);
        if (plugin == null) {
            Log.e(TAG, "exec() call to unknown plugin: " + service);
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Class not found"));
            return;
        }
        try {
            if (!plugin.execute(action, new JSONArray(argsJson), callbackContext)) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Invalid action"));
            }
        } catch (Exception e) {
            Log.e(TAG, "exec() " + service + "." + action + " failed", e);
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, String.valueOf(e.getMessage())));
        }
    }

    private synchronized CordovaPlugin getPlugin(String service) {
        CordovaPlugin plugin = plugins.get(service);
        PluginEntry entry = entries.get(service);
        if (plugin == null && entry != null) {
            try {
                plugin = (CordovaPlugin) Class.forName(entry.pluginClass).getDeclaredConstructor().newInstance();
                plugin.privateInitialize(cordova, webView);
                plugins.put(service, plugin);
            } catch (Exception e) {
                Log.e(TAG, "cannot create plugin " + entry.pluginClass, e);
            }
        }
        return plugin;
    }

    synchronized void onDestroy() {
        for (CordovaPlugin plugin : plugins.values()) {
            plugin.onDestroy();
        }
    }
}
