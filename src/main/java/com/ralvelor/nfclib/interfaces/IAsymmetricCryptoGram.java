package com.ralvelor.nfclib.interfaces;

/**
 * Verifies signatures with a public key.
 */
public interface IAsymmetricCryptoGram {

	/**
	 * @param publicKey public key
	 * @param signature signature to check
	 * @param data signed data
	 * @return true if the signature is valid
	 */
	boolean verifySignature(String publicKey, byte[] signature, byte[] data);
}
