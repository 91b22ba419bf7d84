/*
 * Checked exception raised when a key or trust store cannot be created, loaded or saved; each
 * constructor passes its arguments straight to Exception.
 */
package com.lorrero.otc.utils.ssl;

public class SSLInitException extends Exception {

	private static final long serialVersionUID = -3166697349888492136L;

	public SSLInitException() {
		super();
	}

	public SSLInitException(String message, Throwable cause) {
		super(message, cause);
	}

	public SSLInitException(String message) {
		super(message);
	}

	public SSLInitException(Throwable cause) {
		super(cause);
	}

}
