/*
 * Base for protocol domains. By default a client request is forwarded to the web view as
 * "Domain.method", and the answer returns to the client through a ResultCallback under the
 * request's id; page events are relayed to the client unless they are internal Global events.
 * Subclasses answer some methods locally with sendEmptyResult or sendError, both of which read an
 * integer "id" from the request.
 */
package org.priritec;

import java.util.HashSet;
import java.util.Set;

public abstract class DomainHandler
        implements ProtocolDomain {
    // Internal events that are never forwarded to the client.
    private static Set<String> globalEvents;
    protected final DebugSession session;
    private String domainName = null;

    static {
        globalEvents = new HashSet<String>();
        globalEvents.add("GlobalInitHybugger");
        globalEvents.add("GlobalPageLoaded");
        globalEvents.add("GlobalClientConnected");
        globalEvents.add("GlobalClientDisconnected");
        globalEvents.add("GlobalPageReload");
        globalEvents.add("GlobalSessionLimitReached");
    }

    public DomainHandler(DebugSession paramSession, String paramString) {
        this.domainName = paramString;
        session = paramSession;
    }

    @Override
    public final String getDomainName() {
        return domainName;
    }

    @Override
    public void dispatch(ClientConnection paramConnection, String paramString, JsonObject paramJson) {
        forwardToWebView(paramConnection, paramString, paramJson);
    }

    @Override
    public int hashCode() {
        // Equality uses the runtime class and domain name, while the hash uses only the name, so
        // equal handlers always hash alike; a null name hashes to 31.
        int j;
        if (domainName == null) {
            j = 0;
        } else
            j = domainName.hashCode();
        return 31 + j;
    }

    @Override
    public boolean equals(Object paramObject) {
        boolean bool = true;
        if (this != paramObject) {
            if (paramObject == null) {
                bool = false;
            } else if (getClass() != paramObject.getClass()) {
                bool = false;
            } else {
                DomainHandler localDomainHandler = (DomainHandler) paramObject;
                if (domainName == null) {
                    if (localDomainHandler.domainName != null)
                        bool = false;
                } else if (!domainName.equals(localDomainHandler.domainName))
                    bool = false;
            }
        }
        return bool;
    }

    @Override
    public JsonObject handleMethod(ClientConnection paramConnection, String paramString, JsonObject paramJson) {
        // An event is dropped when there is no connection or its name is in globalEvents;
        // otherwise it goes out as "Domain.event", e.g. "DOM" and "documentUpdated" give
        // "DOM.documentUpdated".
        if ((paramConnection != null) && (!globalEvents.contains(paramString))) {
            paramConnection.send(new JsonStringer().object().key("method").value(String.format("%s.%s", new Object[]{domainName, paramString})).key("params").value(paramJson).endObject().toString());
        }
        return null;
    }

    protected static void sendEmptyResult(ClientConnection paramConnection, JsonObject paramJson) {
        paramConnection.send(new JsonStringer().object().key("id").value(paramJson.getInt("id")).key("result").object().endObject().endObject().toString());
    }

    protected final void forwardToWebView(ClientConnection paramConnection, String paramString, JsonObject paramJson) {
        // Only the request's "params" member is passed on, wrapped as {"params": ...}, or an empty
        // object when absent; wrapResult is false, so the client gets a single reply.
        session.getHost().sendMsgToWebView(domainName + "." + paramString, paramJson.has("params") ? new JsonObject().put("params", paramJson.get("params")) : new JsonObject(), new ResultCallback(this, paramConnection, paramJson, false));
    }

    protected static void sendError(ClientConnection paramConnection, JsonObject paramJson, String paramString) {
        // Every error reply carries code -32000 and the given message under the request's id.
        paramConnection.send(new JsonStringer().object().key("id").value(paramJson.getInt("id")).key("error").object().key("code").value(-32000L).key("message").value(paramString).endObject().endObject().toString());
    }

    protected final void showAlert(String paramString) {
        // Evaluates a JavaScript alert in the page; the callback is null, so no ResultCallback
        // takes part.
        session.getHost().sendMsgToWebView("Runtime.evaluate", new JsonObject().put("params", new JsonObject().put("expression", "alert('" + paramString + "')")), null);
    }
}
