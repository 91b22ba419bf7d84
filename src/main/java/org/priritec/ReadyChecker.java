package org.priritec;

/**
 * Response decoder that returns true for responses to HEAD requests and defers to ResponseDecoder
 * otherwise.
 */
final class ReadyChecker extends ResponseDecoder {
    @Override
    protected final boolean accepts(HttpMessage message) {
        // Each response first updates the owner's current request, so the HEAD check below reads
        // the updated request.
        if (message instanceof HttpResponse) {
            owner.updateCurrentRequest();
        }
        // a response to a HEAD request never carries a body
        if (HttpMethod.HEAD.equals(owner.currentRequest.getMethod()))
            return true;
        return super.accepts(message);
    }

    public ReadyChecker(ServerConnection tunnelNegotiator, int maxInitialLineLength, int maxHeaderSize, int maxChunkSize) {
        // The limits passed here are forwarded to the decoder as configured.
        super(maxInitialLineLength, maxHeaderSize, maxChunkSize);
        owner = tunnelNegotiator;
    }

    private ServerConnection owner;
}
