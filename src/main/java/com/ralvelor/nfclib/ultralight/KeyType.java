package com.ralvelor.nfclib.ultralight;

/**
 * Key of a MIFARE Ultralight AES card.
 */
public enum KeyType {
}
