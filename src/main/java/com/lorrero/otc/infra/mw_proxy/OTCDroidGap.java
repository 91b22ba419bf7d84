/*
 * Bridge that proxies use to subscribe to JavaScript events and messages, send script to the web
 * layer, and post work to the UI thread.
 */
package com.lorrero.otc.infra.mw_proxy;

public interface OTCDroidGap {
    public void subscribeEvent(String controllerName, String[] events, ImwEventCallback imwEventCallback);
    public void subscribeMessage(String[] events, ImwEventCallback imwEventCallback);
    public void sendJavascript(String identifier, String javascript);
    public void sendJavascript(String identifier, String javascript, String id);

    public void runOnUiThread(Runnable runnable);
}
