/*
 * Connection step that, on start, builds an SslHandshake from the owner's client connection and
 * the owner, then walks the proxy server's listeners.
 */
package org.priritec;

final class StartupTask extends ConnectionStep {
    @Override
    protected final void onStart(HttpRequest request) {
        new SslHandshake(owner.clientConnection, owner);
        for (Object listener : owner.proxyServer.getListeners()) {
        }
    }

    StartupTask(ServerConnection writable) {
        super(writable);
        owner = writable;
    }

    private ServerConnection owner;
}
