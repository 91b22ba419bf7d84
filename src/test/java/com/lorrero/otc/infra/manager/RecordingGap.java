/*
 * Implements OTCDroidGap for the proxies under test. Event and message subscriptions are ignored,
 * and every script passed to either sendJavascript overload is appended to scripts. UI work is
 * posted to the main looper, where it waits until the test idles it.
 */
package com.lorrero.otc.infra.manager;

import android.os.Handler;
import android.os.Looper;

import com.lorrero.otc.infra.mw_proxy.ImwEventCallback;
import com.lorrero.otc.infra.mw_proxy.OTCDroidGap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The proxies' way to the middleware page, keeping the scripts they send. */
class RecordingGap implements OTCDroidGap {

    /**
     * Synchronized because managers send scripts from their own threads while the test thread
     * reads them; identifiers and ids are dropped, so only the order of arrival can be checked.
     */
    final List<String> scripts = Collections.synchronizedList(new ArrayList<String>());

    @Override
    public void subscribeEvent(String controllerName, String[] events, ImwEventCallback imwEventCallback) {
    }

    @Override
    public void subscribeMessage(String[] events, ImwEventCallback imwEventCallback) {
    }

    @Override
    public void sendJavascript(String identifier, String javascript) {
        scripts.add(javascript);
    }

    @Override
    public void sendJavascript(String identifier, String javascript, String id) {
        scripts.add(javascript);
    }

    @Override
    public void runOnUiThread(Runnable runnable) {
        // Posting rather than running inline means the runnable runs only when a test idles the
        // main looper.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
