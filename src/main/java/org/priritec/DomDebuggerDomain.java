/*
 * Registers the DOMDebugger domain with no behaviour of its own: both overrides call straight
 * through to DomainHandler, so requests go to the web view and events reach the client.
 */
package org.priritec;

public final class DomDebuggerDomain extends DomainHandler {
    public DomDebuggerDomain(DebugSession paramSession) {
        super(paramSession, "DOMDebugger");
    }

    @Override
    public final void dispatch(ClientConnection paramConnection, String paramString, JsonObject paramJson) {
        super.dispatch(paramConnection, paramString, paramJson);
    }

    @Override
    public final JsonObject handleMethod(ClientConnection paramConnection, String paramString, JsonObject paramJson) {
        return super.handleMethod(paramConnection, paramString, paramJson);
    }
}
