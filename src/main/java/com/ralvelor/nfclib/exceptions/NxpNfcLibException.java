/*
 * Unchecked base of the library's exceptions; the cause-first constructor hands message and cause
 * to RuntimeException.
 */
package com.ralvelor.nfclib.exceptions;

/**
 * Base of the library's exceptions.
 */
public class NxpNfcLibException extends RuntimeException {

	public NxpNfcLibException(String message) {
		super(message);
	}

	public NxpNfcLibException(Throwable cause) {
		super(cause);
	}

	public NxpNfcLibException(Throwable cause, String message) {
		super(message, cause);
	}
}
