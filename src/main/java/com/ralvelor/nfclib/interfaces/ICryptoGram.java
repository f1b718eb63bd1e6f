package com.ralvelor.nfclib.interfaces;

/**
 * A block cipher: encryption, decryption, CMAC and padding.
 */
public interface ICryptoGram {

	/**
	 * Padding methods: METHOD1 pads with zeros, METHOD2 with 0x80 followed by zeros.
	 */
	enum PaddingMethod {
		METHOD1, METHOD2
	}

	/**
	 * The IV is passed on each call, and the key is IKeyData as given by getKeyInfo.
	 */
	byte[] encrypt(IKeyData key, byte[] iv, byte[] data);

	byte[] decrypt(IKeyData key, byte[] iv, byte[] data);

	byte[] getCMAC(IKeyData key, byte[] data);

	/**
	 * There are overloads with and without an IV for both the plain and the NIST CMAC.
	 */
	byte[] getCMAC(IKeyData key, byte[] data, byte[] iv);

	byte[] getNISTCMAC(IKeyData key, byte[] data);

	byte[] getNISTCMAC(IKeyData key, byte[] data, byte[] iv);

	byte[] addPadding(byte[] data, PaddingMethod method, int paddingBytesAtBegin);

	/**
	 * Block size of the cipher in bytes.
	 */
	int getBlockSize();

	/**
	 * @return the key data for the given key bytes
	 */
	IKeyData getKeyInfo(byte[] key);
}
