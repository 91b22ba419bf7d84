/*
 * Sends the web view's answer back to the client as the result for the original request's id.
 */
package org.priritec;

final class ResultCallback
        implements WebViewCallback {
    private DomainHandler domain;
    private ClientConnection channel;
    private JsonObject request;
    private boolean wrapResult;

    ResultCallback(DomainHandler paramDomainHandler, ClientConnection paramConnection, JsonObject paramJson, boolean paramBoolean) {
        domain = paramDomainHandler;
        channel = paramConnection;
        request = paramJson;
        wrapResult = paramBoolean;
    }

    @Override
    public final void onResult(JsonObject paramJson) {
        channel.send(new JsonStringer().object().key("id").value(request.getInt("id")).key("result").value(paramJson).endObject().toString());
        // When wrapResult is true, a second, empty result with the same id follows;
        // forwardToWebView passes false, so its replies send only the first.
        if (wrapResult) {
            DomainHandler localDomainHandler = domain;
            DomainHandler.sendEmptyResult(channel, request);
        }
    }
}
