package com.ralvelor.nfclib.desfire;

import java.util.Arrays;

/**
 * Crypto helper functions.
 */
final class CryptoUtil {

	/**
	 * Removes the ISO/IEC 9797-1 padding method 2 (0x80 followed by 0x00 bytes).
	 * @param data padded data
	 * @return the data without padding; the data itself if it is not padded
	 */
	static byte[] removeMethod2Padding(byte[] data) {
		int index = data.length - 1;
		while (index >= 0 && data[index] == 0x00) {
			index--;
		}
		// When no 0x80 precedes the trailing zeros, or the data is all zeros, it is returned
		// unchanged. Example: 11 80 00 00 gives 11.
		if (index < 0 || data[index] != (byte) 0x80) {
			return data;
		}
		return Arrays.copyOf(data, index);
	}
}
