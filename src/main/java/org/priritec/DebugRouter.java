/*
 * Wires the debug server's HTTP routes: a protocol handler built from the server comes first,
 * followed by the root, page list, version, license and not-found handlers supplied to the
 * constructor.
 */
package org.priritec;

final class DebugRouter extends WebServer {
    private DebugServer debugServer;
    private RequestHandler rootHandler;
    private RequestHandler jsonHandler;
    private RequestHandler versionHandler;
    private RequestHandler licenseHandler;
    private RequestHandler notFoundHandler;

    DebugRouter(DebugServer paramDebugServer, int paramInt, RequestHandler paramRequestHandler1, RequestHandler paramRequestHandler2, RequestHandler paramRequestHandler3, RequestHandler paramRequestHandler4, RequestHandler paramRequestHandler5) {
        super(paramInt);
        debugServer = paramDebugServer;
        rootHandler = paramRequestHandler1;
        jsonHandler = paramRequestHandler2;
        versionHandler = paramRequestHandler3;
        licenseHandler = paramRequestHandler4;
        notFoundHandler = paramRequestHandler5;
    }

    @Override
    public final void registerHandlers(HandlerPipeline paramPipeline) {
        // A new protocol handler is built on each call, while the other five are the same
        // instances every time; the not-found handler is added last.
        paramPipeline.add("debug-handler", new DebugProtocolHandler(debugServer));
        paramPipeline.add("root-handler", rootHandler);
        paramPipeline.add("json-handler", jsonHandler);
        paramPipeline.add("version-handler", versionHandler);
        paramPipeline.add("license-handler", licenseHandler);
        paramPipeline.add("not-found", notFoundHandler);
    }
}
