package com.ralvelor.nfclib;

/**
 * Virtual card type identifier, set in the PICC configuration.
 */
public enum VirtualCardTypeIdentifier {
	/**
	 * No constants are declared, so this enum has no values at all.
	 */
	;

	private final byte value;

	VirtualCardTypeIdentifier(byte value) {
		this.value = value;
	}

	/**
	 * @return the identifier byte
	 */
	public byte getValue() {
		return value;
	}
}
