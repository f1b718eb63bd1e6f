package com.ralvelor.nfclib.utils;

/**
 * Byte helpers.
 */
public final class Utilities {

	/**
	 * @return the two bytes as an array
	 */
	public static byte[] append(byte a, byte b) {
		// Returns a new two-byte array each call.
		return new byte[] { a, b };
	}

	/**
	 * @return the arrays joined in order
	 */
	public static byte[] append(byte[]... arrays) {
		// Sizes the result before copying so each array is copied once; a null array among the
		// arguments throws NullPointerException.
		int length = 0;
		for (byte[] array : arrays) {
			length += array.length;
		}
		byte[] result = new byte[length];
		int offset = 0;
		for (byte[] array : arrays) {
			System.arraycopy(array, 0, result, offset, array.length);
			offset += array.length;
		}
		return result;
	}

	/**
	 * @return hexadecimal string representation of the given bytes
	 */
	public static String dumpBytes(byte[] data) {
		StringBuilder builder = new StringBuilder();
		for (byte b : data) {
			// %02X keeps the leading zero and prints a negative byte unsigned, so 10 gives "0A"
			// and -1 gives "FF".
			builder.append(String.format("%02X", b));
		}
		return builder.toString();
	}

	/**
	 * @param text hexadecimal string, two digits a byte
	 * @return the bytes the string represents
	 */
	public static byte[] stringToBytes(String text) {
		// Two digits a byte: "0AFF" gives {0x0A, (byte) 0xFF}. A lone last digit is dropped by the
		// halving, and a non-hex pair throws NumberFormatException.
		byte[] result = new byte[text.length() / 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
		}
		return result;
	}
}
