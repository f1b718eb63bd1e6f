package com.strings.codec;

/**
 * Compile-only: the string decoder of the NFC library calls this, but the decoder tables are not part
 * of this build, so every member throws UnsupportedOperationException and nothing is decoded.
 */
public final class CharPairCipher {

	/**
	 * Always throws UnsupportedOperationException, so any call fails at run time.
	 */
	public static void decodePair(char[] pair, char k0, char k1, char k2, char k3) {
		throw new UnsupportedOperationException();
	}
}
