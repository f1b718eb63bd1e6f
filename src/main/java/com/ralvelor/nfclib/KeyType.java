package com.ralvelor.nfclib;

/**
 * Key types used for authentication and key changes.
 */
public enum KeyType {
	/**
	 * In DESFireEV1 session keys, THREE_KEY_THREEDES gives 24 bytes and every other constant gives
	 * 16.
	 */
	UNKNOWN, TWO_KEY_THREEDES, THREE_KEY_THREEDES, AES128
}
