/*
 * Checks client and server certificate chains by delegating each call to the platform's default
 * X509 trust manager, which is looked up again on every check. The constructor argument is not
 * kept.
 */
package org.priritec;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class TrustAllManager implements X509TrustManager {
    TrustAllManager(SslSupport paramSslSupport) {
    }

    @Override
    public final void checkClientTrusted(X509Certificate[] paramArrayOfX509Certificate, String paramString) throws CertificateException {
        // Any rejection from the platform manager propagates unchanged as CertificateException.
        platformTrustManager().checkClientTrusted(paramArrayOfX509Certificate, paramString);
    }

    @Override
    public final void checkServerTrusted(X509Certificate[] paramArrayOfX509Certificate, String paramString) throws CertificateException {
        platformTrustManager().checkServerTrusted(paramArrayOfX509Certificate, paramString);
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        return null;
    }

    // Certificates are checked against the platform's default trust store.
    private static X509TrustManager platformTrustManager() throws CertificateException {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            // The first X509TrustManager the factory returns is used, and other kinds are skipped.
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException exception) {
            // Setup failures such as an unknown algorithm are rethrown as CertificateException, so
            // callers see a failed check rather than another exception type.
            throw new CertificateException(exception);
        }
        throw new CertificateException("No platform X509TrustManager available");
    }
}
