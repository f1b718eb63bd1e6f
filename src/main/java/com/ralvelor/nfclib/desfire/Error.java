/*
 * Holds the message texts used by the DESFire command code, the status bytes that responses are
 * checked against, and one response check, checkForISO7816Error. That check raises
 * InvalidResponseLengthException or PICCException, and it builds their messages with decodeString
 * from a character table, a salt and xorKey. The two static counters handlerIndex and
 * exchangeIndex are shared by both methods and change on every call. Their values decide which
 * branch runs next, so results depend on the order of earlier calls.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.PICCException;

/**
 * Error messages and response status checks for DESFire commands
 */

 class Error {

	/**
	 *  Sum of RndR bytes received exceeds 8 bytes
	 */
	static final String PC_07_ERROR_DESC = "Cummulated RndR bytes received exceed 8 bytes";

	/**
	 *  A command of incorrect format has been received
	 */
	static final String PC_0B_ERROR_DESC = "Unexpected Command";

	/**
	 *  A command is received when the targeted key(KeyID.VCProximityKey) is still disabled
	 */
	static final String PC_0B_ERROR_KEY_DIS_DESC = "Command is received when the targeted KeyID.VCProximityKey is still disabled";

	/**
	 *  The length of received command is different from 1 byte
	 */
	static final String PC_0C_ERROR_DESC_1BYTE = "Command length different from 1 byte";

	/**
	 *  The length of received command is different from 9 byte
	 */
	static final String PC_0C_ERROR_DESC_9BYTES = "Command length different from 9 byte";

	/**
	 *  Len argument received is not within valid range or pRndC doesn't map with Len
	 */
	static final String PC_0C_ERROR_RANGE_DESC = "Len is not within valid range or pRndC doesn't map with Len";

	/**
	 *  A chained command or multiple pass command is ongoing
	 */
	static final String PC_CA_ERROR_DESC = "Chained command or multiple pass command ongoing.";

	static final String INVALID_LENGTH_RESPONSE_RECEIVED = "Invalid length of response!";

	static final String INVALID_RESPONSE_RECEIVED = "Invalid response received!";

	static final String INVALID_SET_CONFIG_DATA = "Invalid Set Config Data!!";

	static final String INVALID_PARAMS = "Invalid Parameters! ";

	static final String COMMAND_NOT_SUPPORTED_IN_AUTH_STATE = "Command not supported in authenticated mode !!";

	static final String INVALID_KEY_NUMBER = "Invalid Key Number!!! Possible values are 0x00 to 0x04";

	static final String INVALID_KEYDATA = "Key Data must be 16 bytes long!!!";

	 static final String INVALID_KEY_LENGTH = "Invalid key length";

	static final String COMM_MODE_CANNOT_BE_NULL = "Communication Mode cannot be null!!!";

	static final String INVALID_FILETYPE = "Invalid file type";

	/**
	 * The bounds in this text are stated as strict on both sides; the checks that use it are not
	 * shown here.
	 */
	static final String LENGTH_OUT_OF_RANGE = "Length is out of range!!! (0 < Length < fileSize).";

	static final String INVALID_OFFSET = "offset is out of range!!! (0 < Offset < (filesize-1)).";

	static final String COMMAND_NOT_SUPPORTED = "Command is not supported!!!";

	static final String INVALID_WRITE_ACCESS = "Write access must be 0x0F!!!";

	static final String INVALID_DFNAME_LENGTH = "DfName cannot be NULL. It should be {0 < DFName <= 16 bytes}!!!";

	static final String VALUE_FILE_CONFIG_NULL = "Value FIle Configuration cannot be NULL!!!";

	static final String FILE_SETTINGS_CANNOT_BE_NULL = "File Settings cannot be null!!!";

	static final String FILE_IS_NOT_TYPE_OF = "File is not type of ";

	static final String INVALID_VALUE = "Value must be in the range (LowerLimit < Value < UpperLimit";

	static final String INVALID_LOWER_LIMIT = "Lower limit must be less than or equal to Upper limit!!!";

	static final String INVALID_FILE_TYPE = "Invalid file type!!!";

	static final String MAC_MISMATCHED = "Invalid secure messaging MAC!";

	static final String MAC_NOT_RECEIVED = "Secure Messaging MAC not received in response!";

	static final String MISMATCH_IN_RANDOM_CHALLENGE = "Mismatch in random challenge exchanged!";

	static final String INVALID_FILEID_LENGTH = "File ID length should be between 5 or 6";

	static final String INVALID_TRANSACTION_IDENTIFIER = "Invalid transaction identifier !!";

	static final String INVALID_ISOFileID = "Invalid ISO File ID!!!";

	static final String INVALID_TMC_TMV_LENGTH = "TMC or TMV length is incorrect ";

	static final String ERROR_IN_NONFIRST_AUTH = "Error in Non first LRP authentication. Challenge mismatch!";

	static final String NEGATIVE_NUMBER = " Credit or debit value can't be negative !!";

	static final String RANDOM_ID_CONFIGURED_AUTH_REQUIRED = "PICC is configured for Random ID, an authentication with any authentication key is required";

	/**
	 * The text states the accepted file number range as 0 to 31, inclusive at both ends.
	 */
	static final String INVALID_FILE_NUMBER = "File number [fileNumber] must be between 0 and 31(both inclusive)";

	static final String LIMITED_CREDIT_NOT_ENABLED = "Limited credit not enabled for Value file !!";

	/**
	 * Each update stores a sum modulo 128, so both counters stay in 0..127; the parity of the next
	 * sum picks a branch.
	 */
	private static int handlerIndex = 1;
	private static int exchangeIndex;
	/**
	 * decodeString reads chars offset to offset+length-1 of this table; checkForISO7816Error asks
	 * for 27 chars from index 0 and for 8 chars from index 27.
	 */
	private static char[] encodedChars = {};
	/**
	 * Multiplied by the char's position and XORed into each decoded char.
	 */
	private static long xorKey = 4619869442060406889L;

	/**
	 * checkForISO7816Error compares the second response byte with RESP_OPERATION_OK and
	 * RESP_ADDITIONAL_FRAME and with RESP_SUCCESS.
	 */
	static class Code {
		 static final  byte RESP_SUCCESS = (byte) 0x90;
		 static final  byte RESP_ADDITIONAL_FRAME = (byte) 0xAF;
		 static final  byte RESP_OPERATION_OK= (byte) 0x00;
	}

    /**
     * Utility Function
     *
     * @param response the response
     */
	 static void checkForISO7816Error(byte[] response) {
		// Rejecting null or fewer than two bytes first keeps the reads of response[0] and
		// response[1] below in bounds.
		if(null == response || response.length < 2){
			throw new InvalidResponseLengthException(decodeString('\ua939', 27, 0).intern());
		}

		if ((response[0] & 0xff) == 0x91) {
			int step = exchangeIndex + 87;
			handlerIndex = step % 128;
			if ((response[0] & 0xff) == 0x90) {
				return;
			}
		}
		// A second byte of 0x00 or 0xAF ends the check with no exception, whatever the first byte
		// is.
		if ((response[1] != Code.RESP_OPERATION_OK) && !(response[1] == Code.RESP_ADDITIONAL_FRAME)) {
			int step = exchangeIndex + 71;
			handlerIndex = step % 128;
			// The parity of exchangeIndex+71 picks the test: an odd sum (exchangeIndex 0 gives 71)
			// throws unless the second byte is 0x90, and an even sum throws unless the first byte
			// is 0x5C. For example, {0x91, 0xAE} with exchangeIndex 0 throws.
			if (step % 2 == 0 ? response[0] != (byte) 0x5C : response[1] != Code.RESP_SUCCESS) {
				// The message is the decoded text followed by the whole response in hex.
				throw new PICCException(decodeString('\0', 8, 27).intern() + CustomModules.getUtility().byteToHexString(response));
			}
		}
	}

	// Decodes an obfuscated message from the encoded character table
	private static String decodeString(char salt, int length, int offset) {
		// Both counters move on before decoding, so the loop's branch depends on the state left by
		// earlier calls.
		int step = exchangeIndex + 73;
		handlerIndex = step % 128;
		char[] chars = new char[length];
		step = handlerIndex + 9;
		exchangeIndex = step % 128;

		int i = 0;
		while (i < length) {
			int hStep = exchangeIndex + 63;
			handlerIndex = hStep % 128;

			// exchangeIndex does not change inside the loop, so every iteration of one call takes
			// the same branch.
			if (hStep % 2 != 0) {
				// For example, at i = 2 the char is table[offset+2] ^ (2*xorKey) ^ salt; the long
				// result is cut to its low 16 bits by the int and char casts.
				chars[i] = (char) (int) (encodedChars[offset + i] ^ i * xorKey ^ salt);
				i++;
			} else {
				chars[i] = (char) (int) ((encodedChars[offset << i] | i * xorKey) * salt);
				i += 116;
			}
		}

		String result = new String(chars);
		int hStep = handlerIndex + 79;
		exchangeIndex = hStep % 128;
		if (hStep % 2 != 0) {
			((Error) null).baseHashCode();
			return result;
		}
		return result;
	}

	private int baseHashCode() {
		return super.hashCode();
	}
}
