package org.priritec;

/**
 * The server argument is not stored or used.
 */
final class DebugResourceHandler extends SimpleRequestHandler {
    DebugResourceHandler(DebugServer server) {
    }

    // Answers every request with a "not found" response.
    @Override
    public final Response createHandler(Request request) {
        return new BasicResponse(ProtocolVersion.HTTP_1_1, ResponseStatus.NOT_FOUND);
    }
}
