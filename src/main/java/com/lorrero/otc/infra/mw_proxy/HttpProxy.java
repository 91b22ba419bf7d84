/*
 * Base for HTTP download tasks that run as Runnables and report to an Android Handler. A subclass
 * sets urlString and filePath. It then calls prepareUrl to resolve and parse the address into url,
 * opens the connection with getBasicAuthCredentials, and streams the body to disk with
 * saveStreamToLocalStorage.
 */
package com.lorrero.otc.infra.mw_proxy;

import android.os.Handler;
import android.util.Base64;

import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.utils.StringsUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpProxy implements Runnable {
	/**
	 * Status codes posted as Message.what to the handler.
	 */
	public final static int SUCCESS 	  = 0;
	public final static int ERROR 		  = 1;
	public final static int CANCELED 	  = 2;
	public final static int FILE_NOT_FOUND= 3;
	
	private static final int BUFFER_SIZE = 1024;
	
    static final String TAG = "HttpProxy";
    
    String            filePath   	 = null;
    Handler           handler  	 = null;
    HttpURLConnection connection = null;
    URL               url        = null;
    String		      urlString  = null;
    boolean			  isSecure;
    
	public HttpProxy(Handler handler) {
		this.handler = handler;
		isSecure = false;
	}
	
	@Override
	public void run() {}
	
	/**
	 * Returns false for null, empty or blank input, or for a string URL cannot parse. An address
	 * not starting with "http" counts as relative, so "/vm/1" becomes the user's private server
	 * URL followed by "/vm/1". On success it sets url, and sets isSecure when the scheme is https.
	 */
	boolean prepareUrl(String urlString) {
		boolean result = true;
		if (StringsUtil.isNullOrEmptyOrSpaces(urlString))
			result = false;
		else if (!urlString.startsWith("http")) {
			urlString = OtcApplication.getInstance().getUser_2().getPrivateServerUrl() + urlString;
		}
		
		if (result) {			
			try {
				url = new URL(urlString);
		        isSecure = url.getProtocol().equals("https");
			}
			catch (MalformedURLException e) {
				OLog.getLogger().debug(TAG, e.toString());
				result = false;
			}
		}
		
		return result;
	}
	
	/**
	 * Copies the stream to filePath in 1024-byte chunks and returns that path, so filePath must be
	 * set first. Failures are logged and rethrown, and the file is flushed and closed in either
	 * case.
	 */
	public String saveStreamToLocalStorage(InputStream iStream) throws IOException {
		
		FileOutputStream fos = new FileOutputStream(filePath);
		try {
			int byteRead;
			byte[] readBuffer = new byte[BUFFER_SIZE];

			while ((byteRead = iStream.read(readBuffer)) != -1) {
				fos.write(readBuffer, 0, byteRead);
			}
		} catch (Exception e) {
			OLog.getLogger().error(TAG, 
					"unable to write file" + filePath + " Exception is: " + e.toString());
			throw e;
		}finally {
			fos.flush();
			fos.close();
		}
		return filePath;
	}
	
    protected String getBasicAuthCredentials() {

		// The login and password are joined with a colon and Base64-encoded with NO_WRAP, so the
		// value stays on one header line.
		String logpass = OtcApplication.getInstance().getUser_2().getReverseLogin() + ":"+ OtcApplication.getInstance().getUser_2().getReversePassword();
		String logpass64 = new String(Base64.encode(logpass.getBytes(), Base64.NO_WRAP));
		return logpass64;
    }
	
}
