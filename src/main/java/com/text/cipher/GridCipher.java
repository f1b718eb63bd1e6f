package com.text.cipher;

/**
 * Compile-only: the string decoder of the NFC library calls this, but the decoder tables are not part
 * of this build, so every member throws UnsupportedOperationException and nothing is decoded.
 */
public final class GridCipher {

	/**
	 * Every member throws UnsupportedOperationException, so a call from the decoder never returns
	 * a value.
	 */
	public static int rowOf(char c, char key) {
		throw new UnsupportedOperationException();
	}

	public static int columnOf(char c, char key) {
		throw new UnsupportedOperationException();
	}

	public static int shifted(int index, char key) {
		throw new UnsupportedOperationException();
	}

	public static int indexAt(int row, int column, char key) {
		throw new UnsupportedOperationException();
	}
}
