/*
 * Builds this exception's message with decodeChars. It splits each int into two 16-bit chars,
 * passes them in four-char blocks to Rc5Cipher.transform with a copy of keyTable and the flag
 * false, and keeps the first length chars. The static counters offset and decodeIndex change on
 * each call and pick the buffer size and the start index.
 */
package com.ralvelor.nfclib.exceptions;

import com.ralvelor.nfclib.crypto.Rc5Cipher;

public class NfcServiceUnavailableException extends NxpNfcLibException {

	private static int[] keyTable = {
	};
	private static int offset = 0;
	private static int decodeIndex = 1;


	public NfcServiceUnavailableException() {
		super(decodeChars(new int[]{}, 42).intern());
	}

	// Decodes pairs of ints (two chars each) block by block and returns the first length chars
	private static String decodeChars(int[] inputInts, int length) {
		// With offset 0, step is 113, which is odd, so the output holds two chars per int and
		// decoding starts at index 0.
		int step = offset + 113;
		decodeIndex = step % 128;
		char[] input;
		char[] output;
		int[] keyInts;
		int start;
		if (step % 2 != 0) {
			input = new char[4];
			output = new char[inputInts.length << 1];
			// clone gives each call its own key array, so whatever transform does to keyInts
			// leaves the shared keyTable as it was.
			keyInts = (int[]) keyTable.clone();
			start = 0;
		} else {
			input = new char[4];
			output = new char[inputInts.length >>> 0];
			keyInts = (int[]) keyTable.clone();
			start = 1;
		}
		int loopStep = offset + 97;
		decodeIndex = loopStep % 128;
		// Each pass reads inputInts[i] and inputInts[i+1], so the array needs an even number of
		// ints after start. For example, i=2 fills output[4] to output[7].
		for (int i = start; i < inputInts.length; i += 2) {
			// The high 16 bits of each int come before its low 16 bits.
			input[0] = (char) (inputInts[i] >> 16);
			input[1] = (char) inputInts[i];
			input[2] = (char) (inputInts[i + 1] >> 16);
			input[3] = (char) inputInts[i + 1];
			Rc5Cipher.transform(input, keyInts, false);
			output[i << 1] = input[0];
			output[(i << 1) + 1] = input[1];
			output[(i << 1) + 2] = input[2];
			output[(i << 1) + 3] = input[3];
		}

		return new String(output, 0, length);
	}

}
