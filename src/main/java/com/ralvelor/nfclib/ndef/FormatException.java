package com.ralvelor.nfclib.ndef;

/**
 * Thrown when NDEF data is malformed.
 */
public class FormatException extends RuntimeException {

	/**
	 * Unchecked, so callers need not declare it.
	 */
	public FormatException(String message) {
		super(message);
	}
}
