package com.ralvelor.nfclib.plus;

import java.io.UnsupportedEncodingException;

/**
 * MIFARE Plus card in security level 3.
 */
public interface IPlusSL3 extends IPlus {
	CardDetails getCardDetails() throws UnsupportedEncodingException;

	/**
	 * Read commands 0x30 to 0x37 in the order of their codes: MAC on the command (or not), data enciphered or
	 * plain, MAC on the response (or not).
	 */
	enum ReadMode {
		/**
		 * The order fixes the codes: 0x30 plus the ordinal. Bit 0 means a response MAC, bit 1
		 * means plain data, and bit 2 means no command MAC.
		 */
		MACed_Enciphered, MACed_Enciphered_MACed, MACed_Plain, MACed_Plain_MACed,
		Enciphered, Enciphered_MACed, Plain, Plain_MACed
	}

	/**
	 * Write commands 0xA0 to 0xA3 in the order of their codes (always with a MAC on the command): data enciphered
	 * or plain, MAC on the response (or not).
	 */
	enum WriteMode {
		/**
		 * Code 0xA0 plus the ordinal: bit 0 means a response MAC, bit 1 means plain data.
		 */
		Enciphered, Enciphered_MACed, Plain, Plain_MACed
	}
}
