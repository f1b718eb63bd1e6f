package com.ralvelor.nfclib.crypto;

/**
 * Compile-only: the S-boxes that Rc5Cipher.roundFunction reads are not part of this build, so
 * there is no instance and no table data.
 */
final class CipherTables {
	/**
	 * Never assigned here, so instance stays null and sBoxes stays null.
	 */
	static CipherTables instance;
	int[][] sBoxes;
}
