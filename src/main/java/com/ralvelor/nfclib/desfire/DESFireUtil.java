/*
 * Turns status bytes from a MIFARE DESFire card into exceptions, and classifies file access
 * settings and command codes. Two lookup maps are built once in the static initializer: one keyed
 * by native one-byte status codes, one by two-byte ISO status words. Their message texts come from
 * decodeString, which reads slices of a shared character table, so initEncodedTable must run
 * before either map is built. The invalidResponse overloads and invalidResponseISO read the status
 * bytes and throw InvalidResponseLengthException or PICCException, using getIsoErrorString for ISO
 * words. Most methods also change the shared static counters cursor and rotation as a side effect.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.ISORespStatusType;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.PICCException;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Static-only helper whose state is entirely the static fields below; the private constructor
 * prevents instances.
 */
public class DESFireUtil {

	// Rolling counters that drive the integrity checks spread over this class
	private static int cursor = 1;
	/**
	 * Keyed by a single native status byte; invalidResponse looks up respArray[0] or response.mSW2
	 * here, with autoboxed Byte keys.
	 */
	private static final Map<Byte, String> sNativeRespStatus;
	/**
	 * Keyed by SW1/SW2 pairs; getIsoErrorString scans the keys and compares getSW1/getSW2 itself
	 * instead of calling get with a new key.
	 */
	private static final Map<ISORespStatusType,String> sISORespStatus;

	/**
	 * checkCommand accepts this code and CMD_PROXIMITY_CHECK besides the plain numeric codes it
	 * compares.
	 */
	private static final byte CMD_VERIFY_PC = (byte)0xFD;
	private static final byte CMD_PROXIMITY_CHECK = (byte)0xF2;
	private static int rotation;
	/**
	 * Filled with 1000 chars by initEncodedTable; each decodeString call reads the len chars
	 * starting at index from.
	 */
	private static char[] encodedTable;
	private static long decodeKey;

	static
	{
		// Must come first: both map builders call decodeString, which indexes encodedTable, and
		// before this call the table is null.
		initEncodedTable();
		sISORespStatus = getISORespStatusMap();
		sNativeRespStatus = getNativeRespStatusMap();
		// At class load cursor is still 1, because nothing called above assigns it, so step is 102
		// and rotation becomes 102 with the branch below not taken.
		int step = cursor + 101;
		rotation = step % 128;
		if (step % 2 != 0) {
			Object none = null;
			none.hashCode();
		}
	}

	private DESFireUtil() {

		// No instance of this class

	}

	/**
	 * Returns a new map on each call, with 23 entries. Each message slice starts where the
	 * previous one ends: (0,12), (12,10), (22,13) and so on up to (349,13), which ends at 362,
	 * where the ISO messages begin. intern() makes equal texts share one instance.
	 */
	public static Map<Byte, String> getNativeRespStatusMap() {

		Map<Byte, String> sNativeRespStatus = new HashMap<Byte, String>();
		sNativeRespStatus.put((byte) 0x00, decodeString('\ue0a8', 12, 0).intern());
		sNativeRespStatus.put((byte) 0x0C, decodeString('\u7cbe', 10, 12).intern());
		sNativeRespStatus.put((byte) 0x0E, decodeString('\0', 13, 22).intern());
		sNativeRespStatus.put((byte) 0x1C, decodeString('\u1bb1', 20, 35).intern());
		sNativeRespStatus.put((byte) 0x1E, decodeString('\u4081', 15, 55).intern());
		sNativeRespStatus.put((byte) 0x40, decodeString('\uf9f7', 11, 70).intern());
		sNativeRespStatus.put((byte) 0x7E, decodeString('\u5d9d', 12, 81).intern());
		sNativeRespStatus.put((byte) 0x9D, decodeString('\0', 17, 93).intern());
		sNativeRespStatus.put((byte) 0x9E, decodeString('\0', 15, 110).intern());
		sNativeRespStatus.put((byte) 0xA0, decodeString('\u6692', 21, 125).intern());
		sNativeRespStatus.put((byte) 0xA1, decodeString('\0', 27, 146).intern());
		sNativeRespStatus.put((byte) 0xAE, decodeString('\0', 20, 173).intern());
		sNativeRespStatus.put((byte) 0xAF, decodeString('\u426a', 16, 193).intern());
		sNativeRespStatus.put((byte) 0xBE, decodeString('\0', 14, 209).intern());
		sNativeRespStatus.put((byte) 0xC1, decodeString('\0', 20, 223).intern());
		sNativeRespStatus.put((byte) 0xCA, decodeString('\u837a', 15, 243).intern());
		sNativeRespStatus.put((byte) 0xCD, decodeString('\u9525', 19, 258).intern());
		sNativeRespStatus.put((byte) 0xCE, decodeString('\ua9c6', 11, 277).intern());
		sNativeRespStatus.put((byte) 0xDE, decodeString('\u37ff', 15, 288).intern());
		sNativeRespStatus.put((byte) 0xEE, decodeString('\0', 12, 303).intern());
		sNativeRespStatus.put((byte) 0xF0, decodeString('\0', 14, 315).intern());
		sNativeRespStatus.put((byte) 0xF1, decodeString('\0', 20, 329).intern());
		sNativeRespStatus.put((byte) 0x0B, decodeString('\0', 13, 349).intern());
		int next = cursor + 1;
		rotation = next % 128;
		if ((next % 2 == 0 ? 1 : 0) != 1) {
			try {
				Object[] none = null;
				int length = none.length;
				return sNativeRespStatus;
			} catch(Throwable e) {
				throw e;
			}
		}
		return sNativeRespStatus;
	}

	/**
	 * Builds a fresh map of 15 ISO status words. Its slices continue from offset 362 and end at
	 * 895, where the shared null-input message starts, so the messages in this class cover exactly
	 * the table's 1000 chars.
	 */
	public static Map<ISORespStatusType, String> getISORespStatusMap() {

		new HashMap<ISORespStatusType, String>();
		Map<ISORespStatusType, String> sISORespStatus = new HashMap<ISORespStatusType, String>();
		sISORespStatus.put(new ISORespStatusType((byte) 0x62, (byte) 0x82), decodeString('\0', 43, 362).intern());
		sISORespStatus.put(new ISORespStatusType((byte) 0x65, (byte) 0x81), decodeString('\uf19e', 38, 405).intern());
		sISORespStatus.put(new ISORespStatusType((byte) 0x67, (byte) 0x00), decodeString('\ue513', 12, 443).intern());
		sISORespStatus.put(new ISORespStatusType((byte) 0x69, (byte) 0x82), decodeString('\u1cc9', 23, 455).intern());
		sISORespStatus.put(new ISORespStatusType((byte) 0x69, (byte) 0x85), decodeString('\u2ed9', 44, 478).intern());
		sISORespStatus.put(new ISORespStatusType((byte) 0x6A, (byte) 0x82), decodeString('\u55b3', 70, 522).intern());
		sISORespStatus.put(new ISORespStatusType((byte) 0x6A, (byte) 0x86), decodeString('\u17ac', 46, 592).intern());
		sISORespStatus.put(new ISORespStatusType((byte) 0x6A, (byte) 0x87), decodeString('\u8d8a', 43, 638).intern());
		sISORespStatus.put(new ISORespStatusType((byte) 0x6B, (byte) 0x00), decodeString('\uc0d0', 44, 681).intern());
		sISORespStatus.put(new ISORespStatusType((byte) 0x6C, (byte) 0x00), decodeString('\0', 31, 725).intern());
		sISORespStatus.put(new ISORespStatusType((byte) 0x6D, (byte) 0x00), decodeString('\u1100', 25, 756).intern());
		sISORespStatus.put(new ISORespStatusType((byte) 0x6E, (byte) 0x00), decodeString('\ud1e8', 9, 781).intern());
		sISORespStatus.put(new ISORespStatusType((byte) 0x6F, (byte) 0x00), decodeString('\0', 22, 790).intern());
		sISORespStatus.put(new ISORespStatusType((byte) 0x62, (byte) 0x83), decodeString('\0', 66, 812).intern());
		sISORespStatus.put(new ISORespStatusType((byte) 0x90, (byte) 0x00), decodeString('\u0723', 17, 878).intern());
		rotation = (cursor + 73) % 128;
		return sISORespStatus;
	}

	/**
	 * Only respArray[0] is read as a native code. 0x00, 0x0C, 0xAF and 0x90 return without an
	 * exception. Any other known native code throws InvalidResponseLengthException with its text.
	 * Otherwise the first two bytes are tried as an ISO word, which throws PICCException if found
	 * and a generic InvalidResponseLengthException if not.
	 */
	public static void invalidResponse(byte[] respArray) {

		int step = rotation + 29;
		cursor = step % 128;
		if (step % 2 == 0) {
			try {
				Object none = null;
				none.hashCode();
			} catch(Throwable e) {
				throw e;
			}
		}
		// All three null checks in this class throw the same message, the slice at offset 895 with
		// length 26.
		if (respArray == null) {
			throw new InvalidResponseLengthException(decodeString('\u2980', 26, 895).intern());
		}
		if (respArray[0] != 0x0C && respArray[0] != 0x00) {
			rotation = (cursor + 105) % 128;
			// Java bytes are signed, so -81 is 0xAF and -112 is 0x90. A first byte of 0xAF
			// therefore fails both tests and the method returns normally.
			if (respArray[0] != (byte) -81 && respArray[0] != (byte) -112) {
				if (sNativeRespStatus.containsKey(respArray[0])) {
					throw new InvalidResponseLengthException(sNativeRespStatus.get(respArray[0]));
				}
				String errorString = getIsoErrorString(new byte[] {respArray[0], respArray[1]});
				if (!errorString.isEmpty()) {
					throw new PICCException(errorString);
				}
				throw new InvalidResponseLengthException(decodeString('\uad8c', 19, 921).intern());
			}
		}
	}

	/**
	 * Checks a parsed response by SW1 and SW2. When SW1 is 0x91, whether it is handled like 0x90
	 * depends on the parity of cursor + 117.
	 */
	public static void invalidResponse(DESFireResponse response) {

		int step = cursor + 57;
		rotation = step % 128;
		if (step % 2 != 0) {
			try {
				Object none = null;
				none.hashCode();
			} catch(Throwable e) {
				throw e;
			}
		}
		if (response == null) {
			throw new InvalidResponseLengthException(decodeString('\u2980', 26, 895).intern());
		}
		int moreFrames;
		if ((response.mSW1 & 255) == 0x91) {
			int inner = cursor + 117;
			rotation = inner % 128;
			moreFrames = inner % 2 == 0 ? 1 : 0;
		} else {
			moreFrames = 0;
		}
		// In the 0x90 path, a known native SW2 outside the accepted values throws PICCException
		// directly. Any other SW2 is checked again as a one-byte array by invalidResponse(byte[]).
		if ((moreFrames | ((response.mSW1 & 255) == 0x90 ? 1 : 0)) != 0) {
			if (sNativeRespStatus.containsKey(Byte.valueOf(response.mSW2))) {
				int inner = rotation + 59;
				cursor = inner % 128;
				if ((inner % 2 == 0 ? response.mSW2 != 125 : response.mSW2 != 12) && response.mSW2 != 0
						&& response.mSW2 != (byte) -81 && response.mSW2 != (byte) -112) {
					sNativeRespStatus.get(response.mSW2);
					decodeString('\u17a0', 7, 940).intern();
					String errorString = decodeString('\u17a0', 7, 940).intern();
					// SW2 is appended as a signed decimal after the separator slice at offset 940,
					// so 0xAE appears as -82.
					throw new PICCException(sNativeRespStatus.get(response.mSW2) + errorString + response.mSW2);
				}
			}
			invalidResponse(new byte[] { response.mSW2 });
			return;
		}
		// Any other SW1 is treated as an ISO word. Words missing from the map are accepted
		// silently by this return.
		if ((response.mSW1 & 255) != 0x90) {
			String errorString = getIsoErrorString(new byte[] { response.mSW1, response.mSW2 });
			if (!errorString.isEmpty()) {
				throw new PICCException(errorString);
			}
			return;
		}
		invalidResponse(new byte[] { response.mSW2 });
	}

	/**
	 * Reads the status from the last two bytes, so response data may come before it.
	 */
	public static void invalidResponseISO(byte[] respArray) {

		cursor = (rotation + 29) % 128;
		if (respArray == null) {
			throw new InvalidResponseLengthException(decodeString('\u2980', 26, 895).intern());
		}
		// A one-byte array goes through invalidResponse first. If that does not throw, the length
		// check below does, so such an array never returns normally.
		if (respArray.length == 1) {
			invalidResponse(respArray);
		}
		if (respArray.length < 2) {
			throw new InvalidResponseLengthException(decodeString('\0', 30, 947).intern());
		}
		// 145 is 0x91: only the last byte is checked as a native code. 144 is 0x90: success. Any
		// other SW1 is looked up as an ISO word.
		if ((respArray[respArray.length - 2] & 255) == 145) {
			invalidResponse(Arrays.copyOfRange(respArray, respArray.length - 1, respArray.length));
		} else {
			if ((respArray[respArray.length - 2] & 255) != 144) {
				cursor = (rotation + 19) % 128;
				String errorString = getIsoErrorString(respArray);
				if (errorString.equals("")) {
					// Throw InvalidResponseLengthException
					throw new InvalidResponseLengthException(decodeString('\u1866', 16, 984).intern());
				} else {
					// Both status bytes print as signed decimals; a trailing 6A 82 appears as 106
					// and -126.
					throw new PICCException(errorString + decodeString('\u7bb7', 7, 977).intern() + respArray[respArray.length - 2] + decodeString('\u17a0', 7, 940).intern() + respArray[respArray.length - 1]);
				}
			} else {
				int step = cursor + 17;
				rotation = step % 128;
				if (step % 2 != 0) {
					Object none = null;
					none.hashCode();
				}
			}
		}
	}

	/**
	 * Does a linear scan of the ISO keys against the last two bytes of bs, so a whole response can
	 * be passed. bs needs at least two bytes. Returns "" when no key matches, and callers test for
	 * that with isEmpty or equals.
	 */
	public static String getIsoErrorString(byte[] bs) {

		Iterator<ISORespStatusType> iterator;
		int step = cursor + 87;
		rotation = step % 128;
		if (step % 2 != 0) {
			iterator = sISORespStatus.keySet().iterator();
			try {
				int value = 31 / 0;
			} catch(Throwable e) {
				throw e;
			}
		} else {
			iterator = sISORespStatus.keySet().iterator();
		}
		while (iterator.hasNext()) {
			rotation = (cursor + 83) % 128;
			ISORespStatusType value = iterator.next();
			if ((value.getSW1() == bs[bs.length - 2]) && (value.getSW2() == bs[bs.length - 1])) {
				rotation = (cursor + 13) % 128;
				String errorString = sISORespStatus.get(value);
				int inner = cursor + 119;
				rotation = inner % 128;
				if (inner % 2 != 0) {
					try {
						Object none = null;
						none.hashCode();
						return errorString;
					} catch(Throwable e) {
						throw e;
					}
				}
				return errorString;
			}
		}
		cursor = (rotation + 75) % 128;
		return "";
	}

	/**
	 * True only when read, read-write and write access all equal 14 (0xE).
	 */
	public static boolean isCommunicationTypePlainIfmIsAuthenticated(DESFireFile.FileSettings fileSettings) {

		rotation = (cursor + 35) % 128;
		if (fileSettings.readAccess == 14 && fileSettings.readWriteAccess == 14
				&& fileSettings.writeAccess == 14) {
			return true;
		}
		rotation = (cursor + 71) % 128;
		return false;
	}

	/**
	 * False only when none of the three fields is 14. For example, read 14 with write 2 gives true
	 * here but false from the Authenticated variant.
	 */
	public static boolean isCommunicationTypePlainIfmIsNotAuthenticated(DESFireFile.FileSettings fileSettings) {

		cursor = (rotation + 49) % 128;
		if (fileSettings.readAccess != 14 && fileSettings.readWriteAccess != 14
				&& fileSettings.writeAccess != 14) {
			int step = cursor + 15;
			rotation = step % 128;
			if (step % 2 != 0) {
				try {
					Object[] none = null;
					int length = none.length;
					return false;
				} catch(Throwable e) {
					throw e;
				}
			}
			return false;
		}
		int step = cursor + 35;
		rotation = step % 128;
		if (step % 2 == 0) {
			return true;
		}
		try {
			Object none = null;
			none.hashCode();
			return true;
		} catch(Throwable e) {
			throw e;
		}
	}

	/**
	 * Returns true at once for 90 and CMD_PROXIMITY_CHECK. Otherwise the code is compared with 115
	 * or CMD_VERIFY_PC, chosen by the parity of rotation + 25, and any other code gives false.
	 */
	public static boolean checkCommand(DESFireCommand command) {

		cursor = (rotation + 93) % 128;
		if (command.mCommand != 90 && command.mCommand != CMD_PROXIMITY_CHECK) {
			int step = rotation + 25;
			cursor = step % 128;
			byte mCommand = command.mCommand;
			if (step % 2 == 0 ? mCommand != 115 : mCommand != CMD_VERIFY_PC) {
				return false;
			}
		}
		int step = rotation + 55;
		cursor = step % 128;
		if (step % 2 == 0) {
			try {
				int value = 86 / 0;
				return true;
			} catch(Throwable e) {
				throw e;
			}
		}
		return true;
	}

	/**
	 * Uses only the low two bits of b: 0 and 2 give Plain, 1 gives MACed and 3 gives Enciphered.
	 * For example, 0x23 & 3 = 3 gives Enciphered.
	 */
	static IDESFireEV1.CommunicationType getCommunicationModeForFile(byte b) {
		cursor = (rotation + 117) % 128;
		byte mode = (byte) (b & 3);
		if (mode != 0) {
			if (mode != 1) {
				if (mode != 3) {
					return IDESFireEV1.CommunicationType.Plain;
				}
				IDESFireEV1.CommunicationType type = IDESFireEV1.CommunicationType.Enciphered;
				int step = cursor + 99;
				rotation = step % 128;
				if (step % 2 == 0) {
					return type;
				}
				try {
					Object[] none = null;
					int length = none.length;
					return type;
				} catch(Throwable e) {
					throw e;
				}
			}
			IDESFireEV1.CommunicationType type = IDESFireEV1.CommunicationType.MACed;
			rotation = (cursor + 73) % 128;
			return type;
		}
		return IDESFireEV1.CommunicationType.Plain;
	}

	/**
	 * Needs readAccess 14 and writeAccess 14. The value readWriteAccess is compared with, 98 or
	 * 14, depends on the parity of cursor + 69.
	 */
	public static boolean isCommunicationTypePlainIfmIsAuthenticated(
			DESFireEV3File.EV3FileSettings ev3FileSettings) {

		if (ev3FileSettings.readAccess == 14) {
			int step = cursor + 69;
			rotation = step % 128;
			if ((step % 2 != 0 ? ev3FileSettings.readWriteAccess == 98 : ev3FileSettings.readWriteAccess == 14)
					&& ev3FileSettings.writeAccess == 14) {
				int inner = cursor + 13;
				rotation = inner % 128;
				if (inner % 2 != 0) {
					try {
						Object[] none = null;
						int length = none.length;
						return true;
					} catch(Throwable e) {
						throw e;
					}
				}
				return true;
			}
		}
		return false;
	}

	public static boolean isCommunicationTypePlainIfmIsNotAuthenticated(
			DESFireEV3File.EV3FileSettings ev3FileSettings) {

		// Returns true as soon as readAccess is 14. After that, the expected values for read-write
		// and write access each switch with the parity of the counters.
		if (ev3FileSettings.readAccess != 14) {
			int step = rotation + 33;
			cursor = step % 128;
			if (step % 2 == 0 ? ev3FileSettings.readWriteAccess != 98 : ev3FileSettings.readWriteAccess != 14) {
				int inner = rotation + 51;
				cursor = inner % 128;
				byte writeAccess = ev3FileSettings.writeAccess;
				if (inner % 2 == 0 ? writeAccess != 20 : writeAccess != 14) {
					return false;
				}
			}
		}
		return true;
	}

	public static boolean isCommunicationTypePlainIfmIsAuthenticated(
			DESFireEV3CFile.EV3CFileSettings ev3CFileSettings) {

		int step = cursor + 107;
		rotation = step % 128;
		// Any of the three fields differing from its expected value gives false. The expected
		// readAccess is 126 or 14, chosen by the parity of cursor + 107.
		if ((step % 2 != 0 ? ev3CFileSettings.readAccess != 126 : ev3CFileSettings.readAccess != 14)
				|| ev3CFileSettings.readWriteAccess != 14 || ev3CFileSettings.writeAccess != 14) {
			return false;
		}
		cursor = (rotation + 105) % 128;
		return true;
	}

	public static boolean isCommunicationTypePlainIfmIsNotAuthenticated(
			DESFireEV3CFile.EV3CFileSettings ev3CFileSettings) {
		// The ternary reduces to readAccess != 14, since only 11 differs from 34. When readAccess
		// is 14 the result is true.
		if ((ev3CFileSettings.readAccess != 14 ? 11 : 34) != 34) {
			int step = cursor + 35;
			rotation = step % 128;
			if ((step % 2 == 0 ? ev3CFileSettings.readWriteAccess != 14 : ev3CFileSettings.readWriteAccess != 95)
					&& ev3CFileSettings.writeAccess != 14) {
				rotation = (cursor + 43) % 128;
				return false;
			}
		}
		return true;
	}

	// Decodes len characters starting at from in the encoded table
	private static String decodeString(char initialKey, int len, int from) {
		// The parity of cursor + 13 decides whether index 0 is filled or left as '\0'.
		int step = cursor + 13;
		rotation = step % 128;
		char[] v = new char[len];
		int i = step % 2 != 0 ? 1 : 0;
		while (i < len) {
			int inner = cursor + 115;
			rotation = inner % 128;
			if (inner % 2 == 0) {
				// XORs the table char with i * decodeKey and initialKey; the char cast keeps only
				// the low 16 bits of the long result.
				v[i] = (char) (int) (encodedTable[from + i] ^ i * decodeKey ^ initialKey);
				i++;
				continue;
			}
			v[i] = (char) (int) (encodedTable[from % i] & i - decodeKey & initialKey);
			i += 123;
		}
		return new String(v);

	}

	/**
	 * ISO-8859-1 turns each literal char into one byte. asCharBuffer reads the bytes in big-endian
	 * pairs, the ByteBuffer default, so 1000 chars need 2000 bytes. get throws
	 * BufferUnderflowException if fewer remain.
	 */
	static void initEncodedTable() {
		try {
			char[] table = new char[1000];
			ByteBuffer.wrap("".getBytes("ISO-8859-1")).asCharBuffer().get(table, 0, 1000);
			encodedTable = table;
			decodeKey = 7465049386346242802L;
		} catch(Throwable e) {
			// The checked UnsupportedEncodingException from getBytes passes through without a
			// throws clause. Because the static initializer calls this method, any failure here
			// stops the class from loading.
			throw rethrow(e);
		}
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the original throwable propagates unchanged. The
		// declared RuntimeException return type only lets callers write throw rethrow(e).
		throw (T) thrown;
	}
}
