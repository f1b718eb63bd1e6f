package com.ralvelor.nfclib.exceptions;

/**
 * Thrown when an API is used with invalid parameters or in a wrong state.
 */
public class UsageException extends NxpNfcLibException {

	/**
	 * ParameterValidator throws this for every failed parameter check.
	 */
	public UsageException(String message) {
		super(message);
	}
}
