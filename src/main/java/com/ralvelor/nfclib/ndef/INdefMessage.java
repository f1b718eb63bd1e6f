package com.ralvelor.nfclib.ndef;

/**
 * An NDEF message.
 */
public interface INdefMessage {

	/**
	 * @return the message as bytes
	 */
	byte[] toByteArray();
}
