/*
 * Direct TCP endpoint with no fixed address and no SSL: getAddress and newSslEngine both return
 * null.
 */
package org.priritec;

import java.net.InetSocketAddress;

import javax.net.ssl.SSLEngine;

public class TcpEndpoint implements Endpoint {

    /**
     * Shared instance that EndpointSet appends after any proxy endpoint.
     */
    public static Endpoint DEFAULT = new TcpEndpoint();

    @Override
    public final TransportProtocol getTransport() {
        return TransportProtocol.TCP;
    }

    @Override
    public InetSocketAddress getAddress() {
        return null;
    }

    @Override
    public final SSLEngine newSslEngine() {
        return null;
    }
}
