package com.ralvelor.nfclib.crypto;

public final class CharMixer {
	public static void mix(char[] sK, char[] ch, int i)
	{
		int t = ch[(i + 2) % 4];
		char mixed = (char)((sK[i % 4] * 32718 + t) % 65535);
		ch[(i + 3) % 4] = (char) ((sK[(i + 3) % 4] * 32718 + t) / 65535);
		sK[(i + 3) % 4] = mixed;
		
	}

	// Compile-only: called by string decoders whose tables are not part of this build.
	public static void mixKeys(char[] sK, char[] ch, int i) {
		throw new UnsupportedOperationException();
	}

	public static void mixKey(char[] sK, char[] ch, int i) {
		throw new UnsupportedOperationException();
	}

	public static void shuffleKeys(char[] sK, char[] ch, int i) {
		throw new UnsupportedOperationException();
	}
}
