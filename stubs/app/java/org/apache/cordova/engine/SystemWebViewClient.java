/*
 * Stand-in for Apache Cordova's org.apache.cordova.engine.SystemWebViewClient: the web view
 * client of a SystemWebViewEngine. The app extends it (OtcWebViewClient) for authentication,
 * client certificates and certificate errors; page loading is left to WebViewClient.
 */
package org.apache.cordova.engine;

import android.webkit.WebViewClient;

public class SystemWebViewClient extends WebViewClient {

    public SystemWebViewClient(SystemWebViewEngine parentEngine) {
    }
}
