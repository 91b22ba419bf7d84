/*
 * Stand-in for Apache Cordova's org.apache.cordova.CordovaPlugin: the base class of the
 * native side of a plugin named in res/xml/config.xml. CordovaBridge creates it, hands it
 * the activity (cordova) and the web view (webView), and calls execute for every exec call
 * the page makes to it.
 */
package org.apache.cordova;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;

public class CordovaPlugin {

    /** The web view the plugin answers through (sendJavascript, sendPluginResult). */
    public CordovaWebView webView;

    /** The activity hosting the web view. */
    public CordovaInterface cordova;

    /** Called once, right after the plugin is created. */
    public final void privateInitialize(CordovaInterface cordova, CordovaWebView webView) {
        this.cordova = cordova;
        this.webView = webView;
    }

    /**
     * Runs an action the page asked for, on the thread of the page's exec call.
     *
     * @return false when the plugin has no such action
     */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        return false;
    }

    /** A message posted to the plugins; null when the plugin does not handle it. */
    public Object onMessage(String id, Object data) {
        return null;
    }

    /** The result of an activity the plugin started with CordovaInterface.startActivityForResult. */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }

    /** The activity is paused. */
    public void onPause(boolean multitasking) {
    }

    /** The web view is destroyed: the plugin releases what it holds. */
    public void onDestroy() {
    }
}
