/*
 * Answers DOMStorage "enable" at once with an empty result and forwards every other method to the
 * web view through DomainHandler.
 */
package org.priritec;

public final class DomStorageDomain extends DomainHandler {
    public DomStorageDomain(DebugSession paramSession) {
        super(paramSession, "DOMStorage");
    }

    @Override
    public final void dispatch(ClientConnection paramConnection, String paramString, JsonObject paramJson) {
        if ("enable".equals(paramString))
            sendEmptyResult(paramConnection, paramJson);
        else
            super.dispatch(paramConnection, paramString, paramJson);
    }
}
