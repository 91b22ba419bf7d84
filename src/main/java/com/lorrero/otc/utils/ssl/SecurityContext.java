package com.lorrero.otc.utils.ssl;

import com.lorrero.otc.common.tool.log.OLog;

import java.io.File;
import java.io.FileInputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Manage keystores and truststores required for SSL Working. Allows to modify
 * certificates content dynamically
 */
public class SecurityContext {
	/* Logging tag */
    private static final String LOG_TAG = "SecurityContext";

    /** SSL protocol used to communicate between client and server */
    private static final String PROTOCOL_TLS = "TLS";

    /** Alias of the client key entry */
    private static final String KEY_ALIAS = "myic_alias";

    /** first store file suffix */
    private static final String FILE_SUFFIX_1 = ".file1";
    
    /** second store file suffix */
    private static final String FILE_SUFFIX_2 = ".file2";
    
    /** Keystore container */
	private SSLKeyStores keyStores = null;

	/** Selected trust managers */
	private TrustManager[] trustManagers = null;

	/** Selected key managers */
	private KeyManager[] keyManagers = null;

	/** @see TrustManager */
	private DelegateTrustManager delegateTrustManager = null;

	/** @see KeyManager */
	private DelegateKeyManager delegateKeyManager = null;
	
	/** SSL session context */
	private SSLContext sslContext = null;
    /**
     * Created in the constructor. It is also the lock for every add, remove and snapshot of the
     * listener list.
     */
    private List<TrustedCertificatesChangeListener> trustedCertificateListeners;

	public DelegateKeyManager getDelegateKeyManager() {
		return delegateKeyManager;
	}

	/**
	 * Add a certificate chain in trusted store. Notifies the listeners that a
	 * certificate has been added.
	 * 
	 * @param chain
	 *            certificate chain to be trusted.
	 * @throws SSLInitException
	 */
	public void addTrustedCertificate(Certificate[] chain)
			throws SSLInitException {
		OLog.getLogger().debug(LOG_TAG,"addTrustedCertificate");
		if (keyStores == null)
			throw new IllegalStateException("SSL not initialized");
		keyStores.addCertificateInTrustStore(chain);
		// Only the trust store changed, so the key managers are kept. An SSLContext built earlier
		// keeps the managers it was initialized with; call initializeSslContext again to use the
		// rebuilt ones.
		refreshManagers(false, true);
	}

	/**
	 * Add a listener to certificates change (addition)
	 * 
	 * @param listener
	 *            listener to certificate change
	 */
	void addTrustedCertificatesChangeListener(
			TrustedCertificatesChangeListener listener) {
		// The contains check keeps each listener registered at most once.
		synchronized (trustedCertificateListeners) {
			if (!trustedCertificateListeners.contains(listener))
				trustedCertificateListeners.add(listener);
		}
	}
	
	/**
	 * Remove a listener to certificates change (addition)
	 * 
	 * @param listener
	 *            listener to certificate change
	 */

	void removeTrustedCertificatesChangeListener(
			TrustedCertificatesChangeListener listener) {
		synchronized (trustedCertificateListeners) {
			trustedCertificateListeners.remove(listener);
		}
	}
	
	/**
	 * Each call starts its own thread, so listeners never run on the caller's thread, and the
	 * order of two quick notifications is not fixed. The list is copied under the lock, and
	 * callbacks run without it, so a listener may register or unregister itself from inside a
	 * callback.
	 */
	private void notifyCertificateListeners(final boolean flag)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run() {
				TrustedCertificatesChangeListener[] listeners = null;
				synchronized (trustedCertificateListeners) {

					listeners = trustedCertificateListeners.toArray(new TrustedCertificatesChangeListener[0]);
				}
				if (listeners != null) {
					
					OLog.getLogger().verbose(LOG_TAG,"fire SSLConfiguration changed : certificated added " + flag);
					for (int i = 0; i < listeners.length; i++) {
						if (flag)
							listeners[i].certificateAdded();
						else
							listeners[i].certificateRejected();
					}
				}
				
			}
		}).start();
	}

	/**
	 * Creates trust managers for client context and sets
	 * {@link #delegateTrustManager}
	 * 
	 * @throws SSLInitException
	 */
	private synchronized TrustManager[] createTrustManagers()
			throws SSLInitException {
		try {
			TrustManagerFactory factory = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// The first manager is built from the application trust store. The cast assumes the
			// default algorithm yields an X509TrustManager first.
			factory.init(keyStores.getTrustStore());
			X509TrustManager default_TM = (X509TrustManager) factory
					.getTrustManagers()[0];

			factory = TrustManagerFactory.getInstance(TrustManagerFactory
					.getDefaultAlgorithm());
			// A null KeyStore makes the factory fall back to the platform's default trust store.
			factory.init((KeyStore) null);

			X509TrustManager device_TM = (X509TrustManager) factory
					.getTrustManagers()[0];
			// The platform manager is passed first and the application-store manager second.
			X509TrustManager[] tms = { device_TM, default_TM };
			delegateTrustManager = new DelegateTrustManager(tms);
			return new TrustManager[] { delegateTrustManager };

		} catch (Exception exception) {
			throw new SSLInitException(exception);
		}
	}

	/**
	 * Creates key managers for client context and sets
	 * {@link #delegateKeyManager}
	 * 
	 * @throws SSLInitException
	 */
	private synchronized KeyManager[] createKeyManagers()
			throws SSLInitException {
		try {
			// The key manager is given the key store, the fixed KEY_ALIAS and the store password.
			// Any failure is wrapped in SSLInitException.
			delegateKeyManager = new DelegateKeyManager(
					keyStores.getKeyStore(), KEY_ALIAS,
					keyStores.getKeyStorePassword());
			return new KeyManager[] { delegateKeyManager };
		} catch (Exception exception) {
			throw new SSLInitException(exception);
		}
	}

	/**
	 * Returns the chain of certificates from the server to the server CA
	 * certificate.
	 * 
	 * @return array of certificates, ordered by issuer
	 */
	public X509Certificate[] getServerCertificateChain() {
		// Requires createTrustManagers to have run, which the constructor does.
		if (delegateTrustManager == null)
			throw new IllegalStateException();
		return delegateTrustManager.getServerCertificateChain();
	}
	

	/**
	 * Add a pkcs12 file (client certificate)
	 * 
	 * @param file
	 *            pkcs12 file
	 * @param password
	 *            pkcs12 password
	 * @throws Exception
	 */
	public void addClientCertificate(File file, String password)
			throws Exception {

		// password must be non-null. Only the first key entry's certificate and key go into the
		// key store. Every certificate in every alias's chain becomes a trust candidate, except
		// ones whose subject DN equals the client certificate's. Both manager sets are rebuilt
		// even when nothing was added.
		OLog.getLogger().verbose(LOG_TAG,">addClientCertificate");
		KeyStore ksk = KeyStore.getInstance("PKCS12");
		OLog.getLogger().verbose(LOG_TAG,"load");
		FileInputStream fileInputStream = new FileInputStream(file);
		try {
			ksk.load(fileInputStream, password.toCharArray());
		} finally {
			fileInputStream.close();
		}
		OLog.getLogger().verbose(LOG_TAG,"PKCS12 Successfully READ !");

		String kskAlias = findClientAlias(ksk);
		String clientCertificateDn = "";
		if (!kskAlias.isEmpty()) {
			Certificate[] certs = new Certificate[1];
			// Only the entry's own certificate goes into the key store, not its chain.
			certs[0] = ksk.getCertificate(kskAlias);
			Key key = ksk.getKey(kskAlias, password.toCharArray());
			keyStores.addCertificateInKeyStore(certs, key);
			clientCertificateDn = ((X509Certificate) certs[0])
					.getSubjectDN().toString();
		}
		// USE a list in case of there is more than one alias
		List<Certificate> certtrusts_list = new ArrayList<Certificate>();
		String alias = null;

		for (Enumeration<String> en = ksk.aliases(); en.hasMoreElements();) {
			alias = en.nextElement();
			OLog.getLogger().verbose(LOG_TAG,"* Alias=" + alias);
			
			// Trusted-certificate entries have no chain, so for them the single certificate is
			// used instead.
			Certificate[] certs = ksk.getCertificateChain(alias);
			if (certs != null && certs.length > 0) {

				for (int i = 0; i < certs.length; i++) {
					Certificate trustcert = certs[i];
					addTrustCertificate(certtrusts_list, clientCertificateDn, trustcert);
				}
			} else {
				OLog.getLogger().verbose(LOG_TAG,"pkcs12 null or chain empty");
				Certificate cert = ksk.getCertificate(alias);
				if (cert != null) {
					OLog.getLogger().verbose(LOG_TAG,"test cert available");
					addTrustCertificate(certtrusts_list, clientCertificateDn, cert);
				}
			}
		}
		OLog.getLogger().verbose(LOG_TAG,"Trust Certificate found ;" + certtrusts_list.size());
		// The trust store is left untouched when no candidate was found.
		if (certtrusts_list.size() > 0) {

			Certificate certtrusts[] = new Certificate[certtrusts_list.size()];

			certtrusts_list.toArray(certtrusts);

			keyStores.addCertificateInTrustStore(certtrusts);
		}

		refreshManagers(true, true);
	}

	/**
	 * Clean key store content.
	 */
	public void clearKeystore() {
		keyStores.clearKeyStoreContent();
	}

	/**
	 * Returns installed certificate name
	 * 
	 * @return installed certificate name
	 */
	public String getClientCertificateName() {
		return keyStores.getInstalledCertificateName();
	}

	/**
	 * Try to add a trusted certificate (in truststore)
	 * 
	 * @param certificate
	 */
	private void addTrustCertificate(List<Certificate> certtrusts_list, String clientCertificateDN,Certificate certificate) {
		// The certificate's subject DN is compared, not its issuer. The cast requires X.509
		// certificates. A certificate that occurs in several chains is added once per occurrence.
		String issuerDN = ((X509Certificate) certificate).getSubjectDN().toString();
		if (clientCertificateDN.equals(issuerDN)) {
			OLog.getLogger().verbose(LOG_TAG,"This one is the client certificate ; " + issuerDN);
		} else {
			OLog.getLogger().verbose(LOG_TAG,"Adding trust certificate ; " + issuerDN);
			certtrusts_list.add(certificate);
		}
	}

	 /**
	 * Find the first key entry alias among this key store
	 * @param keyStore keystore where alias will be found
	 * @return alias, empty string if none
	 * @throws KeyStoreException
	 */
	private String findClientAlias(KeyStore keyStore) throws KeyStoreException {
		// Returns the first key entry in enumeration order, or an empty string if there is none.
		String alias = "";

		String currentAlias = null;
		for (Enumeration<String> en = keyStore.aliases(); en
				.hasMoreElements();) {
			currentAlias = en.nextElement();
			if (keyStore.isKeyEntry(currentAlias)) {
				alias = currentAlias;
				break;
			}
		}
		return alias;
	}

	/**
	 * Clean trustStore and keyStore
	 * 
	 * @throws SSLInitException
	 */
	public void cleanStorages() throws SSLInitException {
		// No-op if the key stores were never created.
		if (keyStores != null) {
			keyStores.clean();
			refreshManagers(true, true);
		}
	}

	/**
	 * Refresh truststore, keystore according to query parameters.
	 * 
	 * @param refreshKeyStore
	 *            true if keystore has changed (client certificate added)
	 * @param refreshTrustStore
	 *            true if trust store has changed (trusted CA added)
	 * @throws SSLInitException
	 */
	private void refreshManagers(boolean refreshKeyStore,
			boolean refreshTrustStore) throws SSLInitException {
		// Managers are rebuilt under this object's monitor, while listeners are notified outside
		// it. The notification always reports "added", including after cleanStorages.
		synchronized (this) {
			if (refreshKeyStore) {
				// key store changed (new client certificate)
				OLog.getLogger().verbose(LOG_TAG,"update trust managers");
				keyManagers = createKeyManagers();
			}
			if (refreshTrustStore) {
				// trust store changed
				OLog.getLogger().verbose(LOG_TAG,"update key managers");
				trustManagers = createTrustManagers();
			}
		}

		notifyCertificateListeners(true);
	}

	/**
	 * Create the SSL context
	 * 
	 * @throws SSLInitException
	 */
	public synchronized void initializeSslContext() throws SSLInitException {
		try {
			sslContext = SSLContext.getInstance(PROTOCOL_TLS);
			// A new SecureRandom is created for every context.
			sslContext.init(keyManagers, trustManagers, new SecureRandom());
		} catch (Exception e) {
			throw new SSLInitException(e);
		}
	}

	/**
	 * Returns the SSL context.
	 * 
	 * @return the context, or null if no context has been created.
	 * @see #initializeSslContext()
	 */
	public SSLContext getSslContext() {
		return sslContext;
	}

	/**
	 * Constructor
	 * 
	 * @param keyStorePath
	 *            keystore file path
	 * @param password
	 *            keystore password
	 * @throws SSLInitException
	 */
	SecurityContext(File keyStorePath, String password) throws SSLInitException {
		// Order matters. The stores must exist before either manager set is created, and the
		// listener list before any notification. Any failure aborts construction.
		keyStores = new SSLKeyStores(keyStorePath, FILE_SUFFIX_1,
				FILE_SUFFIX_2, password);

		trustedCertificateListeners = new ArrayList<TrustedCertificatesChangeListener>();

		trustManagers = createTrustManagers();
		keyManagers = createKeyManagers();

	}

	/**
	 * Indicates that the certificate is not accepted : notify its listeners
	 */
	public void trustedCertificateRejected() {
		
		// Fires certificateRejected on every listener from a separate thread.
		notifyCertificateListeners(false);

	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		delegateTrustManager.checkServerTrusted(chain, authType);
	}
}
