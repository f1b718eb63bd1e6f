package com.ralvelor.nfclib.exceptions;

/**
 * Thrown when a cryptographic operation fails.
 */
public class SecurityException extends NxpNfcLibException {

	/**
	 * This shares its simple name with java.lang.SecurityException, so import it explicitly where
	 * both could apply.
	 */
	public SecurityException(String message) {
		super(message);
	}

	public SecurityException(Throwable cause) {
		super(cause);
	}
}
