/*
 * A connection target with its transport, socket address and SSL engine source.
 */
package org.priritec;

import java.net.InetSocketAddress;

public interface Endpoint extends SslEngineSource {

    TransportProtocol getTransport();

    InetSocketAddress getAddress();
}
