/*
 * Stand-in for the web view's JavaScript engine (a Robolectric shadow of android.webkit.WebView,
 * registered in src/test/resources/robolectric.properties): Robolectric's web view runs no
 * JavaScript, so loading the middleware page starts a MiddlewarePage, which gets every script
 * evaluated in the web view afterwards. The objects the app registers with addJavascriptInterface
 * are kept by ShadowWebView (getJavascriptInterface). Destroying the web view ends the page.
 * Over HTTPS the web view checks the server's certificate against the device's trust, as a web
 * view does; one the device does not trust goes to the web view's client (onReceivedSslError),
 * whose proceed or cancel decides whether the request goes on.
 */
package com.lorrero.host;

import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.function.Consumer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowPageWebView extends ShadowWebView {

    /** The middleware page of the app (User.getLocalURL()). */
    private static final String PAGE = "file:///android_asset/web/index_android.html";

    @RealObject
    private WebView webView;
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

    /**
     * Makes a TLS connection to the server: its certificate chain when the device does not trust
     * it, else null.
     */
    static X509Certificate[] untrustedChain(URI server) throws IOException {
        X509Certificate[][] presented = new X509Certificate[1][];
        try {
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(null, new TrustManager[] { new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                    presented[0] = chain;
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            } }, null);
            try (SSLSocket socket = (SSLSocket) tls.getSocketFactory().createSocket()) {
                socket.connect(new InetSocketAddress(server.getHost(), server.getPort()), 5000);
                socket.startHandshake();
            }
            TrustManagerFactory device = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            device.init((KeyStore) null);
            try {
                ((X509TrustManager) device.getTrustManagers()[0]).checkServerTrusted(presented[0], "RSA");
                return null;
            } catch (CertificateException e) {
                return presented[0];
            }
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** Asks the web view's client about a certificate the device does not trust. */
    void sslError(String url, X509Certificate certificate, Consumer<Boolean> proceed) {
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                proceed.accept(true);
            }

            @Override
            public void cancel() {
                proceed.accept(false);
            }
        };
        getWebViewClient().onReceivedSslError(webView, handler, new SslError(SslError.SSL_UNTRUSTED, new SslCertificate(certificate), url));
    }
}
