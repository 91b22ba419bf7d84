package com.lorrero.otc.utils.ssl;

/**
 * Listens to the SSL security context evolutions
 */
public interface TrustedCertificatesChangeListener {
	/**
	 * Sent when the certificate has been accepted
	 */
    void certificateAdded();

    /**
     * Sent when a new certificate has been rejected
     */
    void certificateRejected();
}
