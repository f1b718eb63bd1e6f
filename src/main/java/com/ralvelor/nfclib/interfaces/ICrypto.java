package com.ralvelor.nfclib.interfaces;

/**
 * Crypto APIs used by the library: CRCs, random numbers, block ciphers and signature verifiers.
 */
public interface ICrypto {

	/**
	 * Block cipher modes.
	 */
	enum CryptAlgoMode {
		ECB, CBC
	}

	/**
	 * The check methods return a verdict, while crc16 and crc32 return the value as an int.
	 */
	boolean checkCRC16(byte[] data);

	boolean checkCRC32(byte[] data);

	int crc16(byte[] data);

	int crc32(byte[] data);

	/**
	 * length is the number of random bytes wanted.
	 */
	byte[] generateRandom(int length);

	ICryptoGram getAESCrypto(CryptAlgoMode mode);

	ICryptoGram getTripleDESCrypto(CryptAlgoMode mode);

	/**
	 * ECDSA verifiers, one for each curve size.
	 */
	IAsymmetricCryptoGram getECDSASecp224CryptoGram();

	IAsymmetricCryptoGram getECDSASecp128CryptoGram();

	IAsymmetricCryptoGram getECDSASecp192CryptoGram();
}
