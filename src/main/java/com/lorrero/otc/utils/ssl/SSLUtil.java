/*
 * Static entry point that owns one process-wide SecurityContext and a list of certificate chains
 * already seen by isCertificateAlreadyAsked. initialize must run first: until then
 * getSecurityContext, and every method built on it, throws IllegalStateException, and the chain
 * list is null. A chain enters the list the first time it is looked up and leaves when it is
 * trusted, rejected or the list is reset, so repeated lookups of a pending chain report true.
 * generatePassword does not depend on this state.
 */
package com.lorrero.otc.utils.ssl;

import com.lorrero.otc.common.tool.log.OLog;

import java.io.File;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

public class SSLUtil
{
    private static final int PASSWORD_LENGTH = 12;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static SecurityContext securityContext = null;

    private static ArrayList<X509Certificate[]> askedCertificateChains = null;

    public SSLUtil()
    {
        super();
    }


    /**
     * Only the first call has any effect; later calls are ignored even with a different directory
     * or server. The context is assigned before initializeSslContext runs.
     */
    public static void initialize(File rootDir, String serverAddressAndPort) throws SSLInitException {
        if (securityContext == null) {
            securityContext = new SecurityContext(rootDir, serverAddressAndPort);
            askedCertificateChains = new ArrayList<X509Certificate[]>();
            securityContext.initializeSslContext();
        }
    }


    /**
     * Clears the list of certificate chains already asked to the user.
     */
    public static synchronized void reset()
    {
        askedCertificateChains.clear();
    }


    public static SecurityContext getSecurityContext() {
        if (securityContext == null) {
            throw new IllegalStateException("SSL not initialized");
        }
        return securityContext;
    }


    public static void addTrustedCertificatesChangeListener(
            TrustedCertificatesChangeListener listener) {
        getSecurityContext().addTrustedCertificatesChangeListener(listener);
    }


    public static void removeTrustedCertificatesChangeListener(
            TrustedCertificatesChangeListener listener) {
        getSecurityContext().removeTrustedCertificatesChangeListener(listener);
    }


    public static void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        getSecurityContext().checkServerTrusted(chain, authType);
    }


    public static X509Certificate[] getServerCertificateChain() {
        return getSecurityContext().getServerCertificateChain();
    }


    /**
     * True only when both chains are non-null, of equal length and pairwise equal by equals. Two
     * null chains give false, and two empty arrays give true.
     */
    private static boolean sameChain(X509Certificate[] chain1, X509Certificate[] chain2) {
        boolean result = false;
        if (chain1 != null && chain2 != null && chain1.length == chain2.length) {
            result = true;
            for (int i = 0; i < chain1.length && result; i++) {
                if (!chain1[i].equals(chain2[i])) {
                    result = false;
                }
            }
        }

        return result;
    }


    /**
     * Returns false and records the chain on the first lookup, then returns true for any equal
     * chain until that entry is removed.
     */
    public static synchronized boolean isCertificateAlreadyAsked(X509Certificate[] chain) {
        boolean isAsked = false;

        for (int i = 0; i < askedCertificateChains.size(); i++) {
            if (sameChain(askedCertificateChains.get(i), chain)) {
                isAsked = true;
                break;
            }
        }

        if (!isAsked) {
            askedCertificateChains.add(chain);
        }

        return isAsked;
    }


    /**
     * Removes the given chain from the list of asked certificate chains.
     * @param chain
     */
    private static synchronized void removeAskedCertificate(X509Certificate[] chain) {
        for (int i = 0; i < askedCertificateChains.size(); i++) {
            if (sameChain(askedCertificateChains.get(i), chain)) {
                askedCertificateChains.remove(i);
                break;
            }
        }
    }


    public static void addTrustedCertificate(X509Certificate[] certs) throws SSLInitException {
        OLog.getLogger().debug("SSLUtil", "addTrustedCertificate");
        // The chain leaves the asked list before the context is updated, so it is gone even if
        // adding it then throws.
        removeAskedCertificate(certs);
        getSecurityContext().addTrustedCertificate(certs);
    }


    public static void rejectTrustedCertificate(X509Certificate[] certs) {
        removeAskedCertificate(certs);
        getSecurityContext().trustedCertificateRejected();
    }


    /**
     * Each character first picks digit, lowercase or uppercase with equal chance and then a
     * uniform character of that class, so any given digit has probability 1/30 and any given
     * letter 1/78. For example, type 1 with a draw of 2 gives 'c'.
     */
    public static String generatePassword() {
        int type;
        char[] pass = new char[PASSWORD_LENGTH];
        // The switch covers every value nextInt(3) can return, so this initial value is always
        // overwritten before use.
        int c = 'A';

        for (int i = 0; i < PASSWORD_LENGTH; i++) {
            type = RANDOM.nextInt(3);

            switch (type) {
            case 0:
                c = RANDOM.nextInt(10) + '0';
                break;

            case 1:
                c = RANDOM.nextInt(26) + 'a';
                break;

            case 2:
                c = RANDOM.nextInt(26) + 'A';
                break;
            }

            pass[i] = (char) c;
        }

        return new String(pass);

    }

}
