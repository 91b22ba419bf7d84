/*
 * What the debugger needs from its host: session attachment, client limit, settings, port, and
 * messaging the web view.
 */
package org.priritec;

import java.util.Map;

public abstract interface DebugHost {
    public abstract void attachSession(DebugSession paramSession);

    public abstract int getMaxClients();

    public abstract Map<String, Object> getSettings();

    public abstract int getPort();

    public abstract void sendMsgToWebView(String paramString, JsonObject paramJson, WebViewCallback paramCallback);
}
