/*
 * Stand-in for Apache Cordova's org.apache.cordova.CallbackContext: the answer channel of one
 * exec call, sending the plugin's result back to the page under the call's callback id.
 */
package org.apache.cordova;

public class CallbackContext {

    private final String callbackId;
    private final CordovaWebView webView;

    public CallbackContext(String callbackId, CordovaWebView webView) {
        this.callbackId = callbackId;
        this.webView = webView;
    }

    public void sendPluginResult(PluginResult pluginResult) {
        webView.sendPluginResult(pluginResult, callbackId);
    }
}
