/*
 * Checks a server's certificate chain against an array of X509 trust managers and accepts the
 * chain if any one of them does. It also remembers the last chain it was asked to check. Client
 * checks and the accepted-issuers list throw UnsupportedOperationException, so instances serve
 * only for verifying servers.
 */
package com.lorrero.otc.utils.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Delegate to check if the trusted X509 certificate is valid (check if a trust manager checks the
 * server trust).
 */
public class DelegateTrustManager implements X509TrustManager {

    private final X509TrustManager[] trustManagers;
    private X509Certificate[] serverCertificateChain;

    public DelegateTrustManager(final X509TrustManager[] trustManagers) {
        this.trustManagers = trustManagers;
    }

    public X509Certificate[] getServerCertificateChain() {
        return serverCertificateChain;
    }

    @Override
    public void checkClientTrusted(final X509Certificate[] chain, final String authType)
            throws CertificateException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void checkServerTrusted(final X509Certificate[] chain, final String authType)
            throws CertificateException {
        // The chain is stored before any check runs, so getServerCertificateChain also returns a
        // chain that ends up rejected.
        this.serverCertificateChain = chain;
        CertificateException exception = new CertificateException("No Trust Manager");
        // Managers are tried in array order and the first success returns. If all of them fail,
        // the exception from the last one is thrown, and an empty array yields the "No Trust
        // Manager" exception.
        for (final X509TrustManager trustManager : trustManagers) {
            try {
                trustManager.checkServerTrusted(chain, authType);
                return;
            }
            catch (final CertificateException e) {
                exception = e;
            }
        }
        throw exception;
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        throw new UnsupportedOperationException();
    }
}
