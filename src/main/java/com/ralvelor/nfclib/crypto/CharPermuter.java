package com.ralvelor.nfclib.crypto;

public final class CharPermuter {
	public static char[] permute(long mask, char[] chars)
	{
		int length = chars.length;
		char[] result = new char[length];
		int front = 0;
		int back = 4;
		for (int idx = 0; idx < chars.length; idx++) {
			// chars whose mask bit is set fill the first four slots, the rest go behind them
			if (((mask >>> idx & 1) == 1 && front < 4) || back >= length) {
				result[front] = chars[idx];
				++front;
			} else {
				result[back] = chars[idx];
				back++;
			}
		}
		return result;
	}

	// Compile-only: called by string decoders whose tables are not part of this build.
	public static char[] decode(long mask, char[] chars) {
		throw new UnsupportedOperationException();
	}
}
