/*
 * Answers three CSS methods locally: enable gets an empty result, while addRule and
 * forcePseudoState get error replies saying they are unsupported. Every other CSS method is
 * forwarded to the web view through DomainHandler.
 */
package org.priritec;

public final class CssDomain extends DomainHandler {
    public CssDomain(DebugSession paramSession) {
        super(paramSession, "CSS");
    }

    @Override
    public final void dispatch(ClientConnection paramConnection, String paramString, JsonObject paramJson) {
        if ("enable".equals(paramString)) {
            sendEmptyResult(paramConnection, paramJson);
        } else if ("addRule".equals(paramString)) {
            sendError(paramConnection, paramJson, "Adding inspector rule not supported.");
        } else if ("forcePseudoState".equals(paramString)) {
            sendError(paramConnection, paramJson, "Forcing element pseudo state not supported.");
        } else {
            super.dispatch(paramConnection, paramString, paramJson);
        }
    }
}
