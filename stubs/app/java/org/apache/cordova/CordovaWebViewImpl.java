/*
 * Stand-in for Apache Cordova's org.apache.cordova.CordovaWebViewImpl: joins the engine's web
 * view, the activity (CordovaInterface) and the plugins. Scripts and plugin results reach the
 * page through the engine, posted to the main looper, in order (see CordovaBridge for the
 * forms the page receives).
 */
package org.apache.cordova;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONObject;

import java.util.List;

public class CordovaWebViewImpl implements CordovaWebView {

    private final SystemWebViewEngine engine;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private CordovaBridge bridge;

    public static SystemWebViewEngine createEngine(Context context, CordovaPreferences preferences) {
        return new SystemWebViewEngine(context);
    }

    public CordovaWebViewImpl(SystemWebViewEngine engine) {
        this.engine = engine;
    }

    @Override
    public void init(CordovaInterface cordova, List<PluginEntry> pluginEntries, CordovaPreferences preferences) {
        bridge = new CordovaBridge(this, cordova, pluginEntries);
        ((WebView) engine.getView()).addJavascriptInterface(bridge, CordovaBridge.JS_NAME);
    }

    @Override
    public SystemWebViewEngine getEngine() {
        return engine;
    }

    @Override
    public void sendJavascript(final String statement) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                engine.evaluateJavascript(statement);
            }
        });
    }

    @Override
    public void sendPluginResult(PluginResult pluginResult, String callbackId) {
        sendJavascript("cordova.callbackFromNative(" + JSONObject.quote(callbackId) + "," + pluginResult.isSuccess() + ","
                + pluginResult.getStatus() + ",[" + pluginResult.getMessage() + "],false);");
    }

    @Override
    public void handleDestroy() {
        bridge.onDestroy();
    }
}
