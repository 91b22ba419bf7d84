/*
 * Implements X509KeyManager by forwarding every call to the first key manager produced by a
 * KeyManagerFactory of the platform's default algorithm, initialised from the given key store. The
 * constructor does all the setup, so each instance is ready as soon as it is built and its
 * delegate never changes. Only getCertificateChain adds behaviour: it logs at debug level when the
 * delegate has no chain for the alias, then still returns that null result.
 */
package com.lorrero.otc.utils.ssl;

import com.lorrero.otc.common.tool.log.OLog;

import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.X509KeyManager;

public class DelegateKeyManager implements X509KeyManager {

  private static final String LOG_TAG = "DelegateKeyManager";
  private X509KeyManager delegate;

  /**
   * Only keyPasswd is handed to the factory to unlock the keys, and the key store must already be
   * loaded. Factory failures surface as the declared checked exceptions, and the cast below throws
   * ClassCastException if the first manager is not an X509KeyManager.
   */
  public DelegateKeyManager(final KeyStore ks, final String ksPasswd, final String keyPasswd)
      throws NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException {
    final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory
        .getDefaultAlgorithm());
    kmf.init(ks, keyPasswd.toCharArray());
    final KeyManager[] keyManagers = kmf.getKeyManagers();
    // An empty manager array is reported as NoSuchAlgorithmException, so the delegate is never
    // left null after construction.
    if (keyManagers.length == 0) {
      throw new NoSuchAlgorithmException("no trust manager found");
    }
    delegate = (X509KeyManager) keyManagers[0];
  }

  @Override
  public String chooseClientAlias(final String[] keyType, final Principal[] issuers,
      final Socket socket) {
    return delegate.chooseClientAlias(keyType, issuers, socket);
  }

  @Override
  public String chooseServerAlias(final String keyType, final Principal[] issuers,
      final Socket socket) {
    return delegate.chooseServerAlias(keyType, issuers, socket);
  }

  @Override
  public X509Certificate[] getCertificateChain(final String alias) {
    final X509Certificate[] certificateChain = delegate.getCertificateChain(alias);
    if (certificateChain == null) {
      OLog.getLogger().debug(LOG_TAG, "looking for certificate chain by delegating : not found");
    }
    return certificateChain;
  }

  @Override
  public String[] getClientAliases(final String keyType, final Principal[] issuers) {
    return delegate.getClientAliases(keyType, issuers);
  }

  @Override
  public PrivateKey getPrivateKey(final String alias) {
    return delegate.getPrivateKey(alias);
  }

  @Override
  public String[] getServerAliases(final String keyType, final Principal[] issuers) {
    return delegate.getServerAliases(keyType, issuers);
  }
}
