/*
 * Stand-in for Apache Cordova's org.apache.cordova.engine.SystemWebViewEngine: owns the
 * SystemWebView and evaluates scripts in it.
 */
package org.apache.cordova.engine;

import android.content.Context;
import android.view.View;

public class SystemWebViewEngine {

    private final SystemWebView webView;

    public SystemWebViewEngine(Context context) {
        webView = new SystemWebView(context);
    }

    public View getView() {
        return webView;
    }

    /** Evaluates a script in the page; to be called on the UI thread. */
    public void evaluateJavascript(String js) {
        webView.evaluateJavascript(js, null);
    }
}
