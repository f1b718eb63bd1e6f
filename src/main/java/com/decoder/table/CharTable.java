package com.decoder.table;

/**
 * Compile-only: the string decoder of the NFC library calls this, but the decoder tables are not part
 * of this build, so every member throws UnsupportedOperationException and nothing is decoded.
 */
public final class CharTable {

	/**
	 * Every member throws UnsupportedOperationException, so any caller that reaches one of them
	 * fails at that call.
	 */
	public static int rowOf(char c, char key) {
		throw new UnsupportedOperationException();
	}

	public static int colOf(char c, char key) {
		throw new UnsupportedOperationException();
	}

	public static int linearIndex(int index, char key) {
		throw new UnsupportedOperationException();
	}

	public static int charAt(int row, int column, char key) {
		throw new UnsupportedOperationException();
	}
}
