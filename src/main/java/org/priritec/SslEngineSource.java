package org.priritec;

import javax.net.ssl.SSLEngine;

/**
 * Provides SSLEngine instances for the proxy.
 */
public interface SslEngineSource {

    SSLEngine newSslEngine();

}
