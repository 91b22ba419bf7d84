package org.priritec;

import javax.net.ssl.SSLEngine;

/**
 * Supplies the SSL engines used when the proxy acts as a man in the middle.
 */
public interface ManInTheMiddle {

    /**
     * @return the SSLEngine for the server-facing connection
     */
    SSLEngine serverSslEngine();

    /**
     * @return the SSLEngine for the client-facing connection
     */
    SSLEngine clientSslEngine();
}
