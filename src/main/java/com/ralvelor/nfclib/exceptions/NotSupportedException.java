package com.ralvelor.nfclib.exceptions;

/**
 * Thrown when an operation is not supported.
 */
public class NotSupportedException extends NxpNfcLibException {

	/**
	 * This is unchecked and carries only a message, so no underlying cause is kept.
	 */
	public NotSupportedException(String message) {
		super(message);
	}
}
