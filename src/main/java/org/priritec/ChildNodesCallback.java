/*
 * Relays a web-view result to the client as a DOM.setChildNodes event carrying that result as
 * params, then calls the static DomDomain.finish with the same connection and original request.
 */
package org.priritec;

final class ChildNodesCallback
        implements WebViewCallback {
    private DomDomain owner;
    private ClientConnection channel;
    private JsonObject request;

    ChildNodesCallback(DomDomain paramDomDomain, ClientConnection paramConnection, JsonObject paramJson) {
        owner = paramDomDomain;
        channel = paramConnection;
        request = paramJson;
    }

    @Override
    public final void onResult(JsonObject paramJson) {
        channel.send(new JsonStringer().object().key("method").value("DOM.setChildNodes").key("params").value(paramJson).endObject().toString());
        DomDomain localDomDomain = owner;
        // Called only after the event has been sent, so anything finish writes to the connection
        // follows it.
        DomDomain.finish(channel, request);
    }
}
