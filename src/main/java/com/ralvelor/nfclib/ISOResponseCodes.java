/*
 * Builds two lookup tables when the class loads: ISO 7816 status-word pairs, and single native
 * status bytes, each mapped to a message string. The static block first fills the shared char
 * table and key through initTable. It then calls decodeString once per message with a length, a
 * per-message char mask and a start offset into that table, and interns each result. decodeString
 * and the block also update nextIndex and counter, and the block's final check reads them.
 */
package com.ralvelor.nfclib;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
* ISOResponseCodes gives you the ISO7816 and native error descriptions
*/
public class ISOResponseCodes {

	public static final String INCOMPLETE_RESPONSE_RECEIVED = "Incomplete response received";

	public static final byte RESP_ERR_BNR = 0x09;
	public static final byte RESP_ERR_CMD_INVALID = 0x0B;
	/**
	 * 0x90 exceeds Byte.MAX_VALUE, so the cast stores it as -112.
	 */
	public static final byte RESP_ACK_ISO4 = (byte) 0x90;

	/**
	 * Shared state for decodeString: table and xorKey are set by initTable, while nextIndex and
	 * counter are moved by decodeString and the static block.
	 */
	private static char[] table;
	private static long xorKey;
	private static int nextIndex;
	private static int counter;

	/**
	 * Keys are ISORespStatusType pairs, so lookups rely on that type's equals and hashCode.
	 */
	private static final Map<ISORespStatusType, String> respStatusMessages;
	public static final Map<Byte, String> sNativeRespStatus;

	static {
		// nextIndex stays 1 through every decodeString call below, because it is reassigned only
		// after the last one.
		nextIndex = 1;
		// the table must be loaded before any message is decoded
		initTable();
		respStatusMessages = new HashMap<ISORespStatusType, String>();
		// Offsets run back to back, each start being the previous start plus its length (0+43=43,
		// 43+38=81); the last native entry ends at 683+13=696, the full table size.
		respStatusMessages.put(new ISORespStatusType((byte) 0x62, (byte) 0x82) ,
				ISOResponseCodes.decodeString(43,(char) 0X0000, 0).intern());
		respStatusMessages.put(new ISORespStatusType((byte) 0x65, (byte) 0x81) ,
				ISOResponseCodes.decodeString(38,(char) 0X7A20, 43).intern());
		respStatusMessages.put(new ISORespStatusType((byte) 0x67, (byte) 0x00) ,
				ISOResponseCodes.decodeString(12,(char) 0X0000, 81).intern());
		respStatusMessages.put(new ISORespStatusType((byte) 0x69, (byte) 0x82) ,
				ISOResponseCodes.decodeString(23,(char) 0X0000, 93).intern());
		respStatusMessages.put(new ISORespStatusType((byte) 0x69, (byte) 0x85) ,
				ISOResponseCodes.decodeString(44,(char) 0X0000, 116).intern());
		respStatusMessages.put(new ISORespStatusType((byte) 0x6A, (byte) 0x82) ,
				ISOResponseCodes.decodeString(70,(char) 0XAF49, 160).intern());
		respStatusMessages.put(new ISORespStatusType((byte) 0x6A, (byte) 0x86) ,
				ISOResponseCodes.decodeString(46,(char) 0X3DB2, 230).intern());
		respStatusMessages.put(new ISORespStatusType((byte) 0x6A, (byte) 0x87) ,
				ISOResponseCodes.decodeString(43,(char) 0X0000, 276).intern());
		respStatusMessages.put(new ISORespStatusType((byte) 0x6B, (byte) 0x00) ,
				ISOResponseCodes.decodeString(44,(char) 0X0000, 319).intern());
		respStatusMessages.put(new ISORespStatusType((byte) 0x6C, (byte) 0x00) ,
				ISOResponseCodes.decodeString(31,(char) 0X2642, 363).intern());
		respStatusMessages.put(new ISORespStatusType((byte) 0x6D, (byte) 0x00) ,
				ISOResponseCodes.decodeString(25,(char) 0X0000, 394).intern());
		respStatusMessages.put(new ISORespStatusType((byte) 0x6E, (byte) 0x00) ,
				ISOResponseCodes.decodeString(9,(char) 0X72B9, 419).intern());
		respStatusMessages.put(new ISORespStatusType((byte) 0x6F, (byte) 0x00) ,
				ISOResponseCodes.decodeString(22,(char) 0X0000, 428).intern());
		respStatusMessages.put(new ISORespStatusType((byte) 0x90, (byte) 0x00) ,
				ISOResponseCodes.decodeString(17,(char) 0X7719, 450).intern());
		// The native map is keyed by a single status byte.
		sNativeRespStatus = new HashMap<Byte, String>();
		sNativeRespStatus.put((byte) 0x00, decodeString(17,(char) 0X0000, 467).intern());
		sNativeRespStatus.put((byte) 0x01, decodeString(17,(char) 0XBB10, 484).intern());
		sNativeRespStatus.put((byte) 0x04, decodeString(17,(char) 0X0000, 501).intern());
		sNativeRespStatus.put((byte) 0x05, decodeString(17,(char) 0X6F2A, 518).intern());
		sNativeRespStatus.put((byte) 0x0A, decodeString(16,(char) 0X6C7D, 535).intern());
		sNativeRespStatus.put((byte) 0x90, decodeString(16,(char) 0X839C, 551).intern());
		sNativeRespStatus.put((byte) 0x06, decodeString(20,(char) 0X4291, 567).intern());
		sNativeRespStatus.put((byte) 0x07, decodeString(22,(char) 0X0000, 587).intern());
		sNativeRespStatus.put((byte) 0x08, decodeString(9,(char) 0X0000, 609).intern());
		sNativeRespStatus.put((byte) 0x09, decodeString(17,(char) 0X1BD4, 618).intern());
		// Key 0x0A was already put above; HashMap keeps only this later 15-char value.
		sNativeRespStatus.put((byte) 0x0A, decodeString(15,(char) 0X2941, 635).intern());
		sNativeRespStatus.put((byte) 0x0B, decodeString(21,(char) 0X599E, 650).intern());
		sNativeRespStatus.put((byte) 0x0C, decodeString(12,(char) 0X42DA, 671).intern());
		sNativeRespStatus.put((byte) 0x0F, decodeString(13,(char) 0X0000, 683).intern());

		// Trace: the last decodeString call has length 13, so its loop leaves counter at
		// (1+53)%128 = 54; next is 81 and nextIndex becomes 81, and 81 is odd, so the branch is
		// skipped.
		int next = counter + 27;
		nextIndex = next % 128;
		// deliberate division by zero when the counter ends up even
		if (next % 2 == 0) {
			// Integer division by zero throws ArithmeticException, which surfaces as
			// ExceptionInInitializerError and leaves the class unusable; changing decodeString's
			// counter arithmetic can flip the parity.
			int trap = 88 / 0;
		}
	}

	/**
	 * Produces i chars from table[start] to table[start+i-1], XORing each with idx*xorKey
	 * (computed as a long, so only its low 16 bits survive the char cast) and with the mask j. For
	 * example, idx 0 adds nothing from the key, so the first char is table[start]^j. start+i must
	 * not exceed 696, or the read throws ArrayIndexOutOfBoundsException.
	 */
	private static String decodeString(int i, char j, int start) {
		counter = (nextIndex + 1) % 128;
		char[] result = new char[i];
		for (int idx = 0; idx < i; idx ++ ) {
			result[idx] = (char) (table[start + idx] ^ idx * xorKey ^ j);
			// Each iteration sets counter to the same (nextIndex+53)%128, so only the value left
			// after the final call matters.
			counter = (nextIndex + 53) % 128;
		}
		return new String(result);
	}

	static void initTable(){
		// 696 equals the sum of all message lengths decoded in the static block.
		char[] charTable = new char[696];
		try {
			// Reads the ISO-8859-1 bytes as chars, two bytes per char in ByteBuffer's default
			// big-endian order; get needs 2×696 = 1392 bytes or throws BufferUnderflowException.
			ByteBuffer.wrap("".getBytes("ISO-8859-1")).asCharBuffer().get(charTable,0,charTable.length);
			table = charTable;
			xorKey = 2380723819161177716L;
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support ISO-8859-1; the checked exception is rethrown
			// unchecked and aborts class initialization.
			throw new IllegalStateException(e);
		}
	}

}
