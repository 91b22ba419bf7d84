/*
 * Reads the client address and, when an SSL engine exists, its session; neither result is kept.
 */
package org.priritec;

import javax.net.ssl.SSLEngine;

public class SslSetup {

    public SslSetup(ProxyConnection bus) {
        bus.getClientAddress();
        SSLEngine sslEngine = bus.getSslEngine();
        if (sslEngine != null) {
            sslEngine.getSession();
        }
    }
}
