package com.ralvelor.nfclib.interfaces;

public interface IUtility {

	public static final int CRC16BYTECOUNT = 2;
	public static final int CRC32BYTECOUNT = 4;

	/**
	 *
	 * @param input
	 *            [IN] bytes
	 * @return [OUT]: string representation of the given input
	 */
	public String dumpBytesAscii(byte[] input);

	/**
	 *
	 * @param input
	 *            [IN] bytes
	 * @param offset
	 *            start index for byte list
	 * @param length
	 *            number of bytes from offset
	 * @return String representation of the given input from offset
	 *         to given length value
	 */
	public String dumpBytesAscii(byte[] input, int offset, int length);

	public String dumpHex(byte input, String prefix);

	/**
	 *
	 * @param data
	 *            [IN] input data
	 * @return hexadecimal string representation of the given input
	 */
	public String dumpBytes(byte[] data);

	/**
	 *
	 * @param data
	 *            [IN] data bytes
	 * @param prefix
	 *            [IN] prefixed character for each byte
	 * @param separator
	 *            [IN] separator character between bytes
	 * @return [OUT] hexadecimal string representation of the given input
	 *         with given prefix and separator character
	 */
	public String dumpHex(byte[] data, String prefix, String separator);

	public String dumpHexAscii(byte[] data);

	/**
	 *
	 * @param data
	 *            [IN] data bytes
	 * @param length
	 *            [IN] byte length
	 * @return [OUT]: hexadecimal string representation of the given input
	 */
	public String dumpHexAscii(byte[] data, int length);

	public String dumpByte(byte data);

	public String byteToHexString(byte[] data);

	public String byteToHexString(byte[] data, String separator);

	public int bytesToInt(byte[] data);

	public byte[] intToBytes(int val, int no_of_bytes);

	public byte[] hexStringToByte(String hex);

	// ------------------ Byte Operations ------------------

	public byte[] getOddByte(byte[] input);

	public byte[] getEvenByte(byte[] input);

	public byte[] rotateOneByteRight(byte[] input);

	public byte[] rotateOneByteLeft(byte[] input);

	public byte[] append(byte[]... more);

	public byte[] append(byte a, byte b, byte[]... more);

	public byte[] append(byte a, byte[] b);

	public byte[] append(byte[] b1, byte b);

	public byte[] append(byte a, byte[]... more);

	public byte[] append(byte a, byte b);

	// Replace byte at position i with arrayOfByte
	public byte[] replaceWithByteArray(byte[] a, int i, byte[] arrayOfByte);

	public byte[] shiftOneBitLeft(byte[] input);

	public byte[] shiftBitLeft(byte[] input);

	public byte[] concat(byte b1[], byte b2[]);

	public boolean checkRange(int rangeStart, int rangeEnd, int dataLength);

	public byte[] stringToBytes(String text);

	public byte[] xor(byte[] a, byte[] b);

	public int crc16(byte[] bytes);

	public int crc32(byte[] bytes);

	public boolean checkCRC16(byte[] data);

	public boolean checkCRC32(byte[] data);

	public byte[] reverseBits(byte[] input);

	public byte[] reverseBytes(byte[] input);

	public String hexBytesToAsciiString(byte[] hexBytes);

}
