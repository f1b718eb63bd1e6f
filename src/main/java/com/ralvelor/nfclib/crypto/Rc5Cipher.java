/*
 * Runs one 64-bit block, held as four 16-bit chars, through a 16-round Blowfish-style Feistel
 * network with an 18-entry key schedule and the S-boxes in CipherTables.instance. process performs
 * the rounds and writes the result back into the block, and roundFunction is the F function it
 * applies each round.
 */
package com.ralvelor.nfclib.crypto;

public final class Rc5Cipher {
	public static int[] process(char[] b, int[] k, boolean forward)
	{
		// b[0] and b[2] become the high halves; a char promotes to a non-negative int below 65536,
		// so + acts like OR here.
		int left = (b[0] << 16) + b[1];
		int right = (b[2] << 16) + b[3];
		if(!forward) {
			// Decryption reverses k in place and restores it afterwards, so k must not be shared
			// with a concurrent call.
			reverseArray(k);
		}
		for(int round = 0; round < 16; ++round) {
			int mixed = left ^ k[round];
			left = right ^ roundFunction(mixed);
			right = mixed;
		}
		left ^= k[0x10];
		right ^= k[0x11];
		int[] result = new int[]{right, left};
		b[0] = (char)(right>>>16);
		b[1] = (char)right;
		b[2] = (char)(left>>>16);
		b[3] = (char)left;
		if(!forward) {
			reverseArray(k);
		}
		return result;
	}

	public static void reverseArray(int[] key){
		int v0;
		for(v0 = 0; v0 < key.length / 2; ++v0) {
			int v1 = key[v0];
			key[v0] = key[key.length - v0 - 1];
			key[key.length - v0 - 1] = v1;
		}
	}                 
	/**
	 * + binds tighter than ^, so this is (S0+S1)^S2 then +S3; each index is one byte of v, from 0
	 * to 255.
	 */
	public static int roundFunction(int v) {
		return (CipherTables.instance.sBoxes[0][v>>>24] + CipherTables.instance.sBoxes[1][v>>>16&0xFF] ^ CipherTables.instance.sBoxes[2][v>>>8 & 0xFF]) + CipherTables.instance.sBoxes[3][v & 0xFF]; 
	}

	// Compile-only: called by string decoders whose tables are not part of this build.
	public static void processBlock(char[] b, int[] k, boolean forward) {
		throw new UnsupportedOperationException();
	}

	public static void transform(char[] b, int[] k, boolean forward) {
		throw new UnsupportedOperationException();
	}

	public static void decryptBlock(char[] b, int[] k, boolean forward) {
		throw new UnsupportedOperationException();
	}

	public static void transformBlock(char[] b, int[] k, boolean forward) {
		throw new UnsupportedOperationException();
	}
}
