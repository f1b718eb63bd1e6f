/*
 * Builds this exception's message when it is constructed: the input string is scrambled by
 * CharPermuter.permute with the fixed key, then characters from index 4 on are mixed with earlier
 * ones, and the first four are dropped. The static counters decodeIndex and offset change on every
 * call and pick which branches run.
 */
package com.ralvelor.nfclib.exceptions;

import com.ralvelor.nfclib.crypto.CharPermuter;

public class NfcServiceOffException extends NxpNfcLibException {

	private static int decodeIndex;
	private static final long key = 385548420633519797L;
	private static int offset = 1;

	public NfcServiceOffException() {
		super(decodeString("" ).intern());
	}

	private static String decodeString(String input) {
		Object chars = input;
		int step = decodeIndex + 125;
		// offset is set only here, so every loop pass below takes the same branch. For example,
		// decodeIndex 0 gives step 125 and offset 125, so the loop uses the one-step branch.
		offset = step % 128;
		if (step % 2 == 0) {
			// always throws ArithmeticException
			int unused = 14 / 0;
			if (input != null) {
				chars = input.toCharArray();
			}
		} else {
			if (input != null) {
				chars = input.toCharArray();
			}
		}

		char[] out = CharPermuter.permute(key, (char[]) chars);
		int i = 4;
		while (i < out.length) {
			int loopStep = offset + 1;
			decodeIndex = loopStep % 128;
			if (loopStep % 2 != 0) {
				out[i] = (char) ((out[i] ^ out[i - 2]) * ((i << 4) + key));
				i += 87;
			} else {
				// Each character is XORed with one of the first four characters (index i%4) and
				// with (i-4)*key cut down to a char.
				out[i] = (char) (out[i] ^ out[i % 4] ^ ((i - 4) * key));
				++i;
			}
		}
		// The first four characters are used only as mixing inputs and are not part of the
		// message.
		String result = new String(out, 4, out.length - 4);
		int tailStep = offset + 95;
		decodeIndex = tailStep % 128;
		if (tailStep % 2 != 0) {
			// always throws NullPointerException
			int length = ((Object[]) null).length;
			return result;
		}
		return result;
	}
}
