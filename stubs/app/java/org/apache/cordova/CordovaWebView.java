/*
 * Stand-in for Apache Cordova's org.apache.cordova.CordovaWebView: the Cordova side of the
 * web view, with the members the app calls. CordovaWebViewImpl is the one implementation.
 */
package org.apache.cordova;

import org.apache.cordova.engine.SystemWebViewEngine;

import java.util.List;

public interface CordovaWebView {

    /** Registers the bridge on the web view and creates the plugins loaded at start. */
    void init(CordovaInterface cordova, List<PluginEntry> pluginEntries, CordovaPreferences preferences);

    SystemWebViewEngine getEngine();

    /** Evaluates a script in the page. */
    void sendJavascript(String statement);

    /** Sends a plugin's result to the page, for the exec call with that callback id. */
    void sendPluginResult(PluginResult pluginResult, String callbackId);

    /** Tells the plugins that the web view is gone. */
    void handleDestroy();
}
