package com.ralvelor.nfclib.exceptions;

/**
 * Thrown when the card (PICC) returns an error status.
 */
public class PICCException extends NxpNfcLibException {

	/**
	 * ApduResponse.handleError throws this for every code byte, whether known or not.
	 */
	public PICCException(String message) {
		super(message);
	}
}
