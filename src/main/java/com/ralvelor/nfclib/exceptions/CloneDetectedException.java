package com.ralvelor.nfclib.exceptions;

/**
 * Thrown when a card is detected as a clone.
 */
public class CloneDetectedException extends NxpNfcLibException {

	/**
	 * This is unchecked through NxpNfcLibException and carries only a message, with no cause.
	 */
	public CloneDetectedException(String message) {
		super(message);
	}
}
