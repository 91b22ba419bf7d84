/*
 * Stand-in for Apache Cordova's org.apache.cordova.engine.SystemWebView: the platform web view
 * that SystemWebViewEngine creates and the page runs in.
 */
package org.apache.cordova.engine;

import android.content.Context;
import android.webkit.WebView;

public class SystemWebView extends WebView {

    public SystemWebView(Context context) {
        super(context);
    }
}
