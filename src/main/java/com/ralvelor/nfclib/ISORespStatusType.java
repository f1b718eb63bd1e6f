package com.ralvelor.nfclib;

/**
 * An ISO7816 response status word (SW1, SW2).
 */
public class ISORespStatusType {

	private final byte sw1;
	private final byte sw2;

	/**
	 * Both status bytes are fixed at construction and never change.
	 */
	public ISORespStatusType(byte sw1, byte sw2) {
		this.sw1 = sw1;
		this.sw2 = sw2;
	}

	public byte getSW1() {
		return sw1;
	}

	public byte getSW2() {
		return sw2;
	}
}
