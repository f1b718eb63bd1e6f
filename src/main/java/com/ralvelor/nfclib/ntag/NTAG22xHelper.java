/*
 * Static argument checks for NTAG22x tag operations: each method tests one value (a byte array
 * length, a null reference, a page or id range, a response's first byte) and throws when it fails,
 * otherwise returning nothing. Callers run them before building a command, so bad input stops the
 * call early. Fixed-message checks build their text through decodeString, while the generic checks
 * take the message from the caller's resId.
 */
package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.IKeyData;

public class NTAG22xHelper {

	/**
	 * Only code in this package can create an instance, and every method here is static.
	 */
	NTAG22xHelper() {
	}

	/**
	 * A null key and a key of any length other than 48 are rejected alike.
	 */
	static void checkSignature(byte[] key) {
		if (key == null || key.length != 48) {
			throw new UsageException(decodeString((char) 0, 0, 34).intern());
		}
	}



	static void checkLockSignatureType(NTAG223DNA.LockSignatureType lockSignatureType) {
		if (lockSignatureType == null) {
			throw new UsageException(decodeString((char) 18198, 34, 35).intern());
		}
	}

	static void verifyAuthenticate(IKeyData keyData, KeyType keyType) {
		if (keyData == null) {
			throw new UsageException(decodeString((char) 0, 69, 19).intern());
		}

		if (keyType == null) {
			throw new UsageException(decodeString((char) 0, 88, 23).intern());
		}
	}

	static void checkAuthResponse(byte[] edSig) {
		// The 0xFF mask makes the signed byte compare as 0 to 255. A first byte other than 0xAF
		// raises SecurityException rather than UsageException, and an empty array throws
		// ArrayIndexOutOfBoundsException instead.
		if ((edSig[0] & 0xFF) != 0xAF) {
			throw new SecurityException(decodeString((char) 51318, 111, 30).intern());
		}
	}

	static void checkUidAndData(byte[] uid, byte[] pwData) {
		// uid must be exactly 4 bytes and pwData exactly 2.
		if (uid == null || uid.length != 4) {
			throw new UsageException(decodeString((char) 11076, 141, 49).intern());
		}
		if (pwData == null || pwData.length != 2) {
			throw new UsageException(decodeString((char) 0, 190, 41).intern());
		}
	}

	static void verifyConfig(byte[] bytes) {
		if (bytes == null) {
			throw new UsageException(decodeString((char) 39361, 231, 27).intern());
		}
	}

	static void checkDataSize(int size) {
		if (size != 8) {
			throw new UsageException(decodeString((char) 0, 258, 56).intern());
		}
	}


	static void checkLockPage(int page, String resId) {
		// Pages 3 through 15 pass, so 2 and 16 fail.
		if (page > 15 || page < 3) {
			throw new UsageException(resId);
		}
	}

	static void checkLength(byte[] data, int size, String resId) {
		if (data == null || data.length != size) {
			throw new UsageException(resId);
		}
	}

	static void checkNotNull(Object obj, String resId) {
		if (obj == null) {
			throw new UsageException(resId);
		}
	}

	static void boundaryCheck(int val, int min, int max, String resId) {
		// Both bounds are inclusive: with min 0 and max 10, 10 passes and 11 fails.
		if (val < min || val > max) {
			throw new UsageException(resId);
		}
	}

	/**
	 * min comes first in the argument order, and there is no upper bound.
	 */
	static void checkRange(int min, int val, String resId) {
		if (val < min) {
			throw new UsageException(resId);
		}
	}

	static void checkFlagNotSet(byte curr, byte min, String resId) {
		// This is a plain equality test, not a bit mask, so it fails only when curr equals min.
		if (curr == min) {
			throw new UsageException(resId);
		}
	}

	static void checkMirrorByte(int maxId) {
		if (maxId >= 4) {
			throw new UsageException(decodeString((char) 0, 314, 37).intern());
		}
	}

	static void checkRangeSmall(int maxId) {
		// Only 4 to 26 inclusive pass.
		if (maxId <= 3 || maxId >= 27) {
			throw new UsageException(decodeString((char) 0, 351, 47).intern());
		}
	}

	static void checkMirrorPage(int maxId) {
		// Only 4 to 42 inclusive pass.
		if (maxId <= 3 || maxId >= 43) {
			throw new UsageException(decodeString((char) 0, 398, 47).intern());
		}
	}

	static void checkNegativeLimit(int maxId) {
		// 0x3fe is 1022, so 1022 passes and 1023 fails, while negative values pass.
		if (maxId > 0x3fe) {
			throw new UsageException(decodeString((char) 0, 445, 43).intern());
		}
	}

	// Decodes a message from the encoded character table, starting at the given offset.
	private static String decodeString(char key, int offset, int length) {
		char[] chars = new char[length];
		int index = 0;
		while (true) {
			if (index >= length) {
				return new String(chars);
			}

			// Each stored char is XORed with index times decodeKey and then with key, and the cast
			// keeps the low 16 bits. With key 0, only the index term changes the char.
			chars[index] = (char) (((encodedChars[offset + index]) ^ (((long) index) * decodeKey)) ^ ((long) key));
			index++;
		}
	}

	private static char[] encodedChars = {};
	private static long decodeKey = -6329079041474501673L;


}
