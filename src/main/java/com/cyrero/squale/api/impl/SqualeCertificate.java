/*
 * Validates a certificate chain supplied as raw bytes against the device's system CA store, using
 * the platform PKIX validator. It returns true on success and false on any exception. Revocation
 * checking is turned off, so a revoked certificate that otherwise chains to a trusted root still
 * passes.
 */
package com.cyrero.squale.api.impl;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;

public class SqualeCertificate {
	/**
	 * Check the given certificate chain against the Android CA store
	 */
	public static boolean checkCertificate(byte[] certificate) {
		// This runs before the try block, so a null array raises NullPointerException instead of
		// returning false.
		Log.d("SqualeLibrary", "checkCertificate len=" + certificate.length);
		KeyStore androidKeyStore;
		boolean ret = true;
		try {
			androidKeyStore = KeyStore.getInstance("AndroidCAStore");
			androidKeyStore.load(null, null);
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			// The bytes may hold one or more certificates, DER or PEM. Their order becomes the
			// path order, so the end-entity certificate must come first.
			Collection<? extends Certificate> caCerts = cf.generateCertificates(new ByteArrayInputStream(certificate));
			PKIXParameters params = new PKIXParameters(androidKeyStore);
			params.setRevocationEnabled(false);
			CertPath cp = cf.generateCertPath(new ArrayList<>(caCerts));
			CertPathValidator cpv = CertPathValidator.getInstance(CertPathValidator.getDefaultType());
			PKIXCertPathValidatorResult pkResult = (PKIXCertPathValidatorResult) cpv.validate(cp, params);
			TrustAnchor trustAnchor = pkResult.getTrustAnchor();
			X509Certificate trustedCA = trustAnchor.getTrustedCert();
			Log.d("SqualeLibrary", "checkCertificate  trustName=" + trustAnchor.getCAName() + ",issuerDN=" + trustedCA.getIssuerDN());

		} catch (Exception e) {
			Log.e("SqualeLibrary", "checkCertificate  failed ", e);
			ret = false;
		}
		return ret;
	}
}
