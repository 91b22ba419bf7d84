/*
 * Builds and configures the Cordova system web view that hosts the app's JavaScript side. It wires
 * in a custom web view client and two Java-to-JavaScript bridges. The constructor registers the
 * loader with OtcApplication, loadURL hands loading to the application, and onMiddlewareReady
 * completes startup. Under unit test all web view setup is skipped, leaving the view, engine and
 * bridge null. destroyOtcGapWebView tears down the view and Cordova and clears cookies.
 */
package com.lorrero.otc.application;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;

import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.manager.SipMgr;
import com.lorrero.otc.infra.mw_proxy.SynchronousJavascriptInterface;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;

public class OtcGapLoader {
	final private String LOG_TAG = "OTCGapLoader";

	private Activity activity;
	private SystemWebView otcGapWebView;
	private SynchronousJavascriptInterface jsInterface;
	
	CordovaWebView cordovaWebView; 
	OtcWebViewClient webViewClient;
	SystemWebViewEngine systemWebViewEngine; 
	
	/**
	 * Source for generateViewId. It starts at 1, so the first ID handed out is 1.
	 */
	private final AtomicInteger viewIdCounter = new AtomicInteger(1);

    /**
     * Sets up the Cordova web view used as {@link #otcGapWebView}
     * @param activity the activity hosting the web view, also used as Cordova interface
     */
    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
	public OtcGapLoader(Activity activity) {

        OLog.getLogger().verbose(LOG_TAG, "OtcGapLoader a:"+activity);
		this.activity = activity;
		// Registration comes before the unit-test check, so the application reaches this loader
		// even when no web view is built.
		OtcApplication.setOtcGapLoader(this);

        if(!OtcApplication.getInstance().isUnderUT()) {
            // URL load timeout of 60 secs
            addIntentExtra("loadUrlTimeoutValue", "60000");

            ConfigXmlParser parser = new ConfigXmlParser();
            // Supplies the preferences and plugin entries used both to create the engine and to
            // initialise it.
            parser.parse(activity);

            cordovaWebView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, parser.getPreferences()));
            // The activity must implement CordovaInterface, otherwise this cast throws
            // ClassCastException.
            cordovaWebView.init((CordovaInterface) activity, parser.getPluginEntries(), parser.getPreferences());
            systemWebViewEngine = (SystemWebViewEngine) cordovaWebView.getEngine();
            webViewClient = new OtcWebViewClient(systemWebViewEngine);
            otcGapWebView = (SystemWebView)systemWebViewEngine.getView();
            otcGapWebView.setWebViewClient(webViewClient);
            otcGapWebView.setId(generateViewId());
            // Page scripts see the SIP manager under the name SipMgr, its simple class name.
            otcGapWebView.addJavascriptInterface(OtcApplication.getSipMgr(), SipMgr.class.getSimpleName());
            jsInterface = new SynchronousJavascriptInterface();
            otcGapWebView.addJavascriptInterface(jsInterface, jsInterface.getInterfaceName());
            otcGapWebView.getSettings().setJavaScriptEnabled(true);
            // Pages loaded from file URLs may read other files and reach any origin.
            otcGapWebView.getSettings().setAllowFileAccessFromFileURLs(true);
            otcGapWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);

            CookieSyncManager.createInstance(this.activity);
            CookieManager cookieManager = CookieManager.getInstance();
            // Cookies from earlier sessions are wiped before acceptance is switched on, including
            // for file-scheme URLs.
            cookieManager.removeAllCookie();

            CookieManager.getInstance().setAcceptCookie(true);
            CookieManager.setAcceptFileSchemeCookies(true);

            // setAcceptThirdPartyCookies exists only from API 21.
            if (Build.VERSION.SDK_INT >= 21) {
                CookieManager.getInstance().setAcceptThirdPartyCookies(otcGapWebView, true);
            }

            // The web view never serves pages from its cache.
            otcGapWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        }
	}

    /**
     * Loads the URL through the application and marks the web view as ready
     */
	public void loadURL() {
        OtcApplication.getInstance().loadUrl();
        // Set only after the call to loadUrl has returned.
        OtcApplication.setWebViewReady(true);
    }
	
	public String stringByEvaluatingJavaScriptInOTCGap(String jsFunction) {
		// Relies on jsInterface and the view built by a non-test construction; both are null
		// otherwise.
		String result = jsInterface.getJSValue(otcGapWebView, jsFunction);
		return result;
	}
	
	
	public SystemWebView getOtcGapWebView(){
		return otcGapWebView;
	}
	
	public void destroyOtcGapWebView(){
		// The Android view is destroyed before Cordova's handleDestroy runs. Nulling each
		// reference means a repeated call only clears cookies again.
		OLog.getLogger().info(LOG_TAG, "destroyOtcGapWebView. otcGapWebView:"+otcGapWebView+" otcWebViewClient:"+webViewClient+" cordovaWebView:"+cordovaWebView);
		CookieManager cm = CookieManager.getInstance();
        cm.removeAllCookie();
		if(otcGapWebView != null){
			otcGapWebView.destroy();
			otcGapWebView = null;
		}
		if(webViewClient != null){
			webViewClient = null;
		}
		if(cordovaWebView != null){
			cordovaWebView.handleDestroy();
			cordovaWebView = null;
		}
		if(systemWebViewEngine != null){
			systemWebViewEngine = null;
		}
		
	}
	
	
	/**
	 * Finalizes the initiation once the middleware is ready, if the Cordova plugin is present
	 */
	public void onMiddlewareReady() {
		// Without the Cordova plugin nothing is marked ready. Otherwise the ready flag is set
		// first, then the proxies are created, then login starts.
		if(OtcApplication.getCordovaPlugin() != null) {
			OtcApplication.setMiddlewareReady(true);
			OtcApplication.createAllProxy();
            OtcApplication.getConnectionMgr().loginWhenMwReady();
			OLog.getLogger().debug(LOG_TAG, "OTC JS-Middleware is Ready");			
		}
		else {
			OLog.getLogger().error(LOG_TAG, "onMiddlewareReady() PROBLEM : OTCDroidGap instance is null. This should not happen");
		}
	}
	
	/**
	 * Writes the extra only when the launching intent already carries extras. An intent without
	 * extras is left untouched, so no timeout is set.
	 */
	private void addIntentExtra(String key, String value) {
		Bundle intentExtra = this.activity.getIntent().getExtras();
		if(intentExtra != null){
			this.activity.getIntent().putExtra(key, value);
		}
	}
	
    /**
     * Lock-free loop: reads the counter, computes the next value, and retries if another thread
     * changed the counter in between. It returns the value read, so IDs run 1, 2, 3 up to
     * 0x00FFFFFF, after which the counter restarts at 1.
     */
    private int generateViewId() {
        for (;;) {
            final int result = viewIdCounter.get();
            // Generate new ID
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0, since 0 is an invalid ID
            if (viewIdCounter.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

}
