package com.ralvelor.nfclib.exceptions;

/**
 * Thrown when a response from the card has an unexpected length.
 */
public class InvalidResponseLengthException extends NxpNfcLibException {

	/**
	 * ApduResponse.parse throws this for a null or empty response array.
	 */
	public InvalidResponseLengthException(String message) {
		super(message);
	}
}
