/*
 * Stand-in for the web view's JavaScript engine (a Robolectric shadow of android.webkit.WebView,
 * registered in src/test/resources/robolectric.properties): Robolectric's web view runs no
 * JavaScript, so loading the middleware page starts a MiddlewarePage, which gets every script
 * evaluated in the web view afterwards. The objects the app registers with addJavascriptInterface
 * are kept by ShadowWebView (getJavascriptInterface). Destroying the web view ends the page.
 */
package com.lorrero.host;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowPageWebView extends ShadowWebView {

    /** The middleware page of the app (User.getLocalURL()). */
    private static final String PAGE = "file:///android_asset/web/index_android.html";

    private MiddlewarePage page;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        if (page != null) {
            page.close();
            page = null;
        }
        if (url.startsWith(PAGE + "?")) {
            Server.get();
            page = new MiddlewarePage(this, url);
        }
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
        super.evaluateJavascript(script, resultCallback);
        if (page != null) {
            page.run(script);
        }
    }

    @Implementation
    @Override
    protected void destroy() {
        super.destroy();
        if (page != null) {
            page.close();
            page = null;
        }
    }
}
