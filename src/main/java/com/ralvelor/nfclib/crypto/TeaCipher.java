/*
 * Decrypts two 16-bit values in place with a 16-round TEA-shaped schedule and a key given as four
 * chars.
 */
package com.ralvelor.nfclib.crypto;

public final class TeaCipher {
	public static void decipher(char[] v, char k0, char k1, char k2, char k3) {
		// 0xe370 is 16×0x9e37 = 0x9e370 cut to 16 bits, so sum returns to 0 after the last round.
		char sum = 0xe370;
		for (int round = 0; round < 16; ++round) {
			// + binds before ^; v[1] is undone first, then v[0] from the new v[1], and each char
			// cast wraps modulo 65536.
			v[1] = (char) (v[1] - ((v[0] << 4) + k2 ^ v[0] + sum ^ (v[0] >>> 5) + k3));
			v[0] = (char) (v[0] - ((v[1] << 4) + k0 ^ v[1] + sum ^ (v[1] >>> 5) + k1));
			sum = (char) (sum - 0x9e37);
		}
		
	}         

	// Compile-only: called by string decoders whose tables are not part of this build.
	public static void decryptPair(char[] v, char k0, char k1, char k2, char k3) {
		throw new UnsupportedOperationException();
	}

	public static void decipherPair(char[] v, char k0, char k1, char k2, char k3) {
		throw new UnsupportedOperationException();
	}

	public static void decryptBlock(char[] v, char k0, char k1, char k2, char k3) {
		throw new UnsupportedOperationException();
	}
}
