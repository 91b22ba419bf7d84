/*
 * Keeps one trust store and one key store in memory, each backed by a file under the root
 * directory, and writes a store back to its file whenever entries are added or the key entry is
 * removed. Both stores are opened the same way: loaded from file if possible, otherwise created
 * empty. Only the trust store is then seeded with X.509 certificate entries from the JVM trust
 * store named by the javax.net.ssl.trustStore property. The key store keeps its key entry under
 * the one alias built from certAliasFormat with index 1, which the getter, clear and save methods
 * all address.
 */
package com.lorrero.otc.utils.ssl;

import com.lorrero.otc.common.tool.log.OLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/**
 * This class creates and manages trust and key stores for SSL. Trust store keeps all the
 * certificates that the client trusts in, and key store keeps the client certificate and its
 * private key. When initializing, this class loads the key and trust stores from the disk, if
 * available. If not, it creates empty key and trust stores. Certificates can be added to
 * the trust store.
 */
public class SSLKeyStores {

	private static final String LOG_TAG = "SSLKeyStores";
	/**
	 * Only certificate entries whose type equals this string are copied from the system trust
	 * store.
	 */
	private static final String x509Type = "X.509";
	/**
	 * Formatted with index 1 this gives certalias_1, the only alias the key store methods read,
	 * delete or write.
	 */
	private static final String certAliasFormat = "certalias_%d";
	/**
	 * Trust store aliases are plain decimal numbers, starting at the store's entry count when
	 * certificates are added.
	 */
	private static final String indexFormat = "%d";

	/**
	 * Password for trust store.
	 */
	private static final char[] trustStorePassword = new char[] { 'p', 'a', 's', 's', 'w', 'o', 'r', 'd' };

	private File trustStoreFile;
	private File keyStoreFile;

	private String keyStorePassword = null;
	private KeyStore trustStore = null;
	private KeyStore keyStore = null;	
	
	/**
	 * Resolves both file paths and opens both stores at once. It throws SSLInitException if either
	 * store can be neither loaded nor created, and keyStorePassword must be non-null because it is
	 * turned into a char array on every open and save.
	 */
	public SSLKeyStores(File rootDir, String trustStoreName, String keyStoreName, String keyStorePassword) throws SSLInitException
    {
        this.keyStorePassword = keyStorePassword;
        this.trustStoreFile = new File(rootDir, trustStoreName);
        this.keyStoreFile = new File(rootDir, keyStoreName);
        this.initialize();
    }

	/**
	 * Deletes the store files from disk (e.g. when the key store is corrupted)
	 * and initializes the stores again.
	 */
    public void clean() throws SSLInitException
    {
        // Results of delete are not checked; if a file survives, initialize below simply loads it
        // again.
        if (this.keyStoreFile.exists())
            this.keyStoreFile.delete();

        if (this.trustStoreFile.exists())
            this.trustStoreFile.delete();

        this.initialize();
    }
    
    private void initialize() throws SSLInitException
    {
        // Trust store first, with its fixed password and seeding from the system store when new;
        // the key store is never seeded.
        trustStore = this.openKeyStore(this.trustStoreFile, trustStorePassword, true);
        keyStore = this.openKeyStore(this.keyStoreFile, this.keyStorePassword.toCharArray(), false);
    }    
    
    /**
     * Uses the platform's default store type. Any load failure (missing file, wrong password,
     * unreadable data) falls back to an empty store, and the file on disk stays untouched until
     * the next save overwrites it.
     */
    private KeyStore openKeyStore(File f, char[] pass, boolean fromSystemStoreIfNew) throws SSLInitException
    {
        OLog.getLogger().info(LOG_TAG, "initializeKeyStore");

        KeyStore result = null;
        boolean success = false;
        
        try
        {
            result = KeyStore.getInstance(KeyStore.getDefaultType());
        }
        catch(KeyStoreException e)
        {
        	throw new SSLInitException("Unable to create store",e);
        }
        
        
        success = this.loadStoreFromFile(f, result, pass);
       
        if(!success)
        {
        	OLog.getLogger().verbose(LOG_TAG , "loadEmptyStore");
            success = this.initStore(result, fromSystemStoreIfNew);
        }
       
        
        if(!success)
        {
        	throw new SSLInitException("Unable to initialize store");
        }
        
        return result;
    }    
    
	/**
	 * load(null) creates an empty store, and false is returned only if that throws. If no system
	 * store can be found, the copy only logs a warning, and true is still returned with an empty
	 * store.
	 */
	private boolean initStore(KeyStore result, boolean fromSystemStoreIfNew)
	{
		boolean ok = false;
		try
        {
			result.load(null);
			ok = true;
        }
        catch (Exception e1)
        {
        	ok = false;
        }
        
        if (ok && fromSystemStoreIfNew) {        	
        	OLog.getLogger().info("MyIC", "Recopy Android CA trust store");
            KeyStore systemKeystore = findSystemTrustStore() ;
            this.copyTrustedCertificates(result, systemKeystore);
        }      
        
        return ok;
	}

    /**
     * Returns true only when the file exists and loads without any exception; every exception is
     * swallowed and reported as false. The stream is closed in finally, and close errors are
     * ignored.
     */
    private boolean loadStoreFromFile(File f, KeyStore result, char[] pass)
    {
    	boolean success = false;
    	FileInputStream in = null;
    	
        try
        {
            if (f.exists())
            {
                in = new FileInputStream(f);
                result.load(in, pass);
                success = true;
                OLog.getLogger().verbose(LOG_TAG , "LOAD OK");
            }
        }
        catch (Exception e)
        {
        	success = false;
        }
        finally
        {
        	if(in!=null)
	        	try {
					in.close();
				} catch (IOException e) {					
				}
        }
        
        if(success)
        {
        	OLog.getLogger().verbose(LOG_TAG , "loadExistingStore OK");
        }
        
        return success;        
    }
	
    /**
     * Copies certificate entries, never key entries, under their original aliases. A
     * KeyStoreException stops the loop and leaves any entries copied so far in dest.
     */
    private void copyTrustedCertificates(KeyStore dest, KeyStore source)
    {
        if ((source == null) || (dest == null))
        {
        	OLog.getLogger().warn("MyIC", "keyStoreSrc or Dest is null");
            return;
        }
        
        try
	        {
	            Enumeration<String> entries = source.aliases();
	            
	            while (entries.hasMoreElements())
	            {
	            	String alias = entries.nextElement();
	            	
	            	if (source.isCertificateEntry(alias))
	            	{
	            		Certificate cert = source.getCertificate(alias);
	            		if (cert.getType().equals(x509Type))
	            		{
	            			dest.setCertificateEntry(alias, cert);
	            		}
	            	}
	            }
	        }
        catch(KeyStoreException e)
        {
            //Shouldn't happen if both keystores are initialized
        	
        }        
    }    
	         
    
    @SuppressWarnings("unused")
	public void addCertificateInTrustStore(Certificate[] certs) throws SSLInitException
    {
    	OLog.getLogger().info(LOG_TAG , "addCertificateInTrustStore");
    	// Appends the certificates to the in-memory trust store and then rewrites the whole trust
    	// store file.
    	this.saveCertificates(trustStore, trustStoreFile, certs, trustStorePassword, indexFormat);
    }
    
    @SuppressWarnings("unused")
	public void addCertificateInKeyStore(Certificate[] certs, Key privateKey) throws SSLInitException
    {
    	// A key store can hold only one client certificate.
    	// A new certificate that would be installed will thus first clear any previous ones
    	clearKeyStoreContent();
    	// Clearing only logs its failures. setKeyEntry then writes alias certalias_1 regardless,
    	// replacing any entry still there, and rewrites the key store file.
    	saveKeyEntry(keyStore, keyStoreFile, certs, privateKey, keyStorePassword.toCharArray(), certAliasFormat);
    }
    
    /**
     * Reads the certificate at certalias_1 and returns the CN of its issuer name, not its subject.
     * Returns "" when there is no such certificate, no CN part, or a KeyStoreException.
     */
    public String getInstalledCertificateName()
    {
    	try 
    	{
			Certificate cert = keyStore.getCertificate(String.format(certAliasFormat, 1));
			if (cert != null)
			{
				OLog.getLogger().info("MyIC", "get the current certificate of KeyStore");
				X509Certificate clientCert = (X509Certificate) cert;
				return extractCommonName(clientCert.getIssuerDN().getName());
			}
		} 
    	catch (KeyStoreException e) 
    	{
        	OLog.getLogger().error(LOG_TAG, "getInstalledCertificateName() exception");
		}
    	return "";
    }

	/**
	 * Splits on commas and returns the text after the first '=' of the first part containing
	 * "CN=". For "CN=Test Root, O=Org", the first part trims to "CN=Test Root" and "Test Root" is
	 * returned.
	 */
	private String extractCommonName(String principal) {
		
		  String [] parts = principal.split(",");
		  for (String part : parts)
		  {
			  if (part.contains("CN="))
			  {
				  String cn[] = part.trim().split("=");
				  if (cn[1] != null)
				  {
					  return cn[1];
				  }
			  }
		  }
				
		return "";
	}

	/**
	 * Does nothing unless certalias_1 holds a certificate. Otherwise it deletes that entry and
	 * stores the whole key store back to its file. Every exception is logged here and never thrown
	 * to the caller.
	 */
	public void clearKeyStoreContent()
    {
        try
        {
        	Certificate cert = keyStore.getCertificate(String.format(certAliasFormat, 1));
        	if (cert != null)
        	{
        		OLog.getLogger().info("MyIC", "We have to delete current certificate in KeyStore");
        		FileOutputStream out = new FileOutputStream(keyStoreFile);
        		try
        		{
        			keyStore.deleteEntry(String.format(certAliasFormat, 1));
        			keyStore.store(out, keyStorePassword.toCharArray());
        		}
        		finally
        		{
        			out.close();
        		}
        	}
        }
        catch (Exception e)
        {
            OLog.getLogger().error(LOG_TAG, "Unable to clear key store", e);
        }
    }

    /**
     * The file is opened before any entry is added, and each new certificate gets an alias equal
     * to the current entry count plus its position. With 150 entries, two certificates become
     * aliases 150 and 151, and the whole store is then written out.
     */
    private void saveCertificates(KeyStore ks, File f, Certificate[] certs, char[] pass, String format) throws SSLInitException
    {
    	OLog.getLogger().debug(LOG_TAG , "addCertificate");
    	FileOutputStream fos =null;
		try
		{
			fos = new FileOutputStream(f);
		}
		catch (Exception e)
		{
			throw new SSLInitException(e);
		}
    	
    	try
        {												
			int offset = ks.size();
			for (int i = 0; i < certs.length; i++)
			{
				ks.setCertificateEntry(String.format(format, offset + i), certs[i]);
			}	
			ks.store(fos, pass);										
        }        
		catch (Exception e)
        {
			throw new SSLInitException(e);
        }
		finally
		{
			if(fos!=null)
				try
	            {
	            	fos.close();
	            }
	            catch (IOException e) 
	            {
	            	OLog.getLogger().error(LOG_TAG , "error closing stream");
	                
	            }
		}
    }

    /**
     * The entry's key password is always keyStorePassword, whatever pass holds, while pass
     * protects the store file. The one caller passes the same password for both.
     */
    private void saveKeyEntry(KeyStore ks, File f, Certificate[] certs, Key privKey, char[] pass, String format) throws SSLInitException
    {
    	FileOutputStream fos =null;
    	try
    	{
    		fos = new FileOutputStream(f);
    	}
    	catch (Exception e)
    	{
    		throw new SSLInitException(e);
    	}
    	
    	try
        {												
    		ks.setKeyEntry(String.format(format, 1), privKey, keyStorePassword.toCharArray(),certs);
    		ks.store(fos, pass);
        }
    	catch (Exception e)
        {
			throw new SSLInitException(e);
        }
		finally
		{
			if(fos!=null)
				try
	            {
	            	fos.close();
	            }
	            catch (IOException e) 
	            {
	            }
		}
    }

    public KeyStore getTrustStore()
    {
        return this.trustStore;
    }

    public KeyStore getKeyStore()
    {
        return this.keyStore;
    }

    public String getKeyStorePassword()
    {
        return this.keyStorePassword;
    }

    /**
     * Returns null whenever the property is unset (new File(null) throws, and the catch swallows
     * it), the file is missing, or it fails to load. The store is loaded with a null password.
     */
    private KeyStore findSystemTrustStore()
    {
        KeyStore result = null;
        
        try
        {
            String trustStorePath = System.getProperty("javax.net.ssl.trustStore");
            File trustStoreFile = new File(trustStorePath);
            if (trustStoreFile.exists())
            {
                KeyStore systemKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                
                if(this.loadStoreFromFile(trustStoreFile, systemKeyStore, null))
                {
                	result = systemKeyStore;
                }
            }
        }
        catch (Exception e)
        {
        }
        
        return result;
    }    
}
