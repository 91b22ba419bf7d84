/*
 * Passes the client connection to SslSetup, then reads the server connection's endpoint and
 * host-and-port.
 */
package org.priritec;

public final class SslHandshake extends SslSetup {

    public SslHandshake(ProxyConnection localObservable, ServerConnection p) {

        super(localObservable);

        p.getEndpoint();

        p.getServerHostAndPort();
    }
}
