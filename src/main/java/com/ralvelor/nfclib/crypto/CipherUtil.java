package com.ralvelor.nfclib.crypto;

/**
 * Compile-only: the string decoder of the NFC library calls this, but the decoder tables are not part
 * of this build, so every member throws UnsupportedOperationException and nothing is decoded.
 */
public final class CipherUtil {

	/**
	 * All eight members throw UnsupportedOperationException, so no argument ever reaches a table.
	 */
	public static int rowOf(char c, char key) {
		throw new UnsupportedOperationException();
	}

	public static int columnOf(char c, char key) {
		throw new UnsupportedOperationException();
	}

	public static int advance(int index, char key) {
		throw new UnsupportedOperationException();
	}

	public static int cellOf(int row, int column, char key) {
		throw new UnsupportedOperationException();
	}

	public static int shift(int index, char key) {
		throw new UnsupportedOperationException();
	}

	public static int indexAt(int row, int column, char key) {
		throw new UnsupportedOperationException();
	}

	public static int cellIndex(int row, int column, char key) {
		throw new UnsupportedOperationException();
	}

	public static int shiftPosition(int index, char key) {
		throw new UnsupportedOperationException();
	}
}
