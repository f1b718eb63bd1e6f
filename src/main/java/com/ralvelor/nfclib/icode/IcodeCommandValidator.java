/*
 * Checks the bits of an ICODE request flag byte and throws UsageException with a decoded message
 * when a command's flags do not fit. Every helper advances the shared static counters counterA and
 * counterB, so a result can depend on the calls made before it. At some counter parities a call
 * ends in a NullPointerException or an ArithmeticException instead of returning.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.crypto.CharMixer;

final class IcodeCommandValidator {
	private static long cipherKeyLong;
	private static int keyInt = 209024096;
	private static char keyChar;
	// Step counters; certain parities lead into deliberate NullPointerException
	// or ArithmeticException traps.
	private static int counterA = 1;
	private static int counterB;

	/**
	 * Returns an empty array when isCoreFlag is false. Otherwise it returns the caller's own
	 * 8-byte block unchanged, and a null block or any other length throws.
	 */
	static byte[] buildKeyPart(byte flags, byte[] block) {
		if (!isCoreFlag(flags)) {
			return new byte[0];
		}
		int step = counterA + 73;
		counterB = step % 128;
		if (step % 2 != 0) {
			((IcodeCommandValidator) null).superHashCode();
		}
		if (block != null) {
			step = counterB + 3;
			counterA = step % 128;
			if (block.length == 8) {
				step = counterA + 63;
				counterB = step % 128;
				if (step % 2 != 0) {
					int length = ((Object[]) null).length;
				}
				return block;
			}
		}
		throw new UsageException(decodeString(0, "", "", "",
				'\0').intern());
	}

	/**
	 * Returns false when hasBit2 reports true or when bit 0x20 is clear. Otherwise the answer is
	 * the parity of counterB+121, so it can differ between calls with the same flags.
	 */
	private static boolean isCoreFlag(byte flags) {
		int step = counterB + 105;
		counterA = step % 128;
		boolean bit2 = hasBit2(flags);
		if (step % 2 == 0) {
			((IcodeCommandValidator) null).superHashCode();
		}
		if (bit2) {
			return false;
		}

		// counterB is read after hasBit2 has updated it, so start already reflects that call.
		int start = counterB;
		step = start + 15;
		counterA = step % 128;
		if ((flags & 32) != 32) {
			return false;
		}

		step = start + 121;
		counterA = step % 128;
		boolean result = step % 2 != 0;
		step = counterA + 117;
		counterB = step % 128;
		if (step % 2 != 0) {
			int trap = 36 / 0;
		}
		return result;
	}

	/**
	 * A clear 0x04 bit always gives false. A set bit gives true only when counterA+79 is even; for
	 * example, counterA 1 gives 80, so the result is true.
	 */
	private static boolean hasBit2(byte flags) {
		if ((flags & 4) != 4) {
			int step = counterA + 17;
			counterB = step % 128;
			if (step % 2 != 0) {
				int length = ((Object[]) null).length;
			}
			return false;
		}
		int step = counterA + 79;
		counterB = step % 128;
		return step % 2 == 0;
	}

	/**
	 * Unlike the other bit helpers, this returns the 0x20 bit directly, with no parity involved;
	 * with counterB 0, counterA becomes 53.
	 */
	static boolean hasBit5(byte flags) {
		int step = counterB + 53;
		counterA = step % 128;
		if ((flags & 32) != 32) {
			return false;
		}

		step = counterA + 97;
		counterB = step % 128;
		return true;
	}

	/**
	 * A set 0x10 bit returns true only when counterB+27 is odd. A clear bit returns false, unless
	 * start+101 is odd, in which case it divides by zero.
	 */
	static boolean hasBit4(byte flags) {
		int start = counterA;
		int step = start + 47;
		counterB = step % 128;
		if ((flags & 16) == 16) {
			step = counterB + 27;
			counterA = step % 128;
			return step % 2 != 0;
		}

		step = start + 101;
		counterB = step % 128;
		if (step % 2 != 0) {
			int trap = 33 / 0;
		}
		return false;
	}

	static boolean getDescription(byte flags) {
		int step = counterB + 9;
		counterA = step % 128;
		if ((flags & 64) != 64) {
			return false;
		}
		counterB = (counterA + 9) % 128;
		step = counterA + 85;
		counterB = step % 128;
		if (step % 2 != 0) {
			int trap = 45 / 0;
		}
		return true;
	}

	/**
	 * A set 0x02 bit yields true only when counterB+85, using the value read on entry, is odd.
	 */
	private static boolean hasBit1(byte flags) {
		int start = counterB;
		counterA = (start + 63) % 128;
		if ((flags & 2) != 2) {
			return false;
		}
		int step = start + 85;
		counterA = step % 128;
		return step % 2 != 0;
	}

	/**
	 * Passes when hasBit5 or hasBit1 is true and throws only when both are false.
	 */
	static void assertFlagsValid(byte flags) {
		if (!hasBit5(flags)) {
			counterB = (counterA + 63) % 128;
			if (!hasBit1(flags)) {
				throw new UsageException(decodeString(0, "", "", "",
						'\0').intern());
			}
		}
		counterB = (counterA + 45) % 128;
	}

	/**
	 * Passes only when hasBit2 returns true, so a set 0x04 bit can still be rejected on an odd
	 * counter.
	 */
	static void assertInventoryFlagsValid(byte flags) {
		int step = counterB + 109;
		counterA = step % 128;
		boolean bit2 = hasBit2(flags);
		if (step % 2 == 0) {
			((IcodeCommandValidator) null).superHashCode();
		}
		if (bit2) {
			counterB = (counterA + 17) % 128;
			return;
		}
		throw new UsageException(decodeString(0, "", "", "",
				'\0').intern());
	}

	/**
	 * Requires bit 0x20.
	 */
	static void assertSelectModeValid(byte flags) {
		counterB = (counterA + 85) % 128;
		if (!hasBit5(flags)) {
			throw new UsageException(decodeString(0, "", "", "",
					'\u233e').intern());
		}
		counterA = (counterB + 99) % 128;
	}

	/**
	 * Rejects flags when hasBit4 is true. A pass is followed by a division by zero when
	 * counterB+35 is even.
	 */
	static void assertSelectFlagsValid(byte flags) {
		counterB = (counterA + 113) % 128;
		if (hasBit4(flags)) {
			throw new UsageException(decodeString(-532811433, "", "", "",
					'\u4a8d').intern());
		}
		int step = counterB + 35;
		counterA = step % 128;
		if (step % 2 == 0) {
			int trap = 71 / 0;
		}
	}

	/**
	 * Throws only when both hasBit4 and hasBit5 are false.
	 */
	static void assertPasswordFlagsValid(byte flags) {
		counterA = (counterB + 59) % 128;
		if (!hasBit4(flags)) {
			counterB = (counterA + 89) % 128;
			if (!hasBit5(flags)) {
				throw new UsageException(decodeString(0, "", "", "",
						'\u899e').intern());
			}
		}
		counterB = (counterA + 105) % 128;
	}

	// XORs each data char with a rolling key derived from both key strings.
	private static String decodeString(int adjust, String primaryKey, String secondaryKey,
			String encryptedData, char seed)
    {
		int step = counterB + 43;
		counterA = step % 128;
		if (step % 2 == 0) {
			((IcodeCommandValidator) null).superHashCode();
		}
		char[] decodedChars = null;
		if (encryptedData != null) {
			step = counterA + 61;
			counterB = step % 128;
			decodedChars = encryptedData.toCharArray();
		}

		char[] secondaryChars = secondaryKey != null ? secondaryKey.toCharArray() : null;
		char[] primaryChars = null;
		if (primaryKey != null) {
			step = counterA + 3;
			counterB = step % 128;
			primaryChars = primaryKey.toCharArray();
		}

		// key1 is built from the secondary key and key2 from the primary key. The seed and adjust
		// values change these copies before the loop.
		char key1[] = secondaryChars.clone();
		char key2[] = primaryChars.clone();

		key1[0] ^= seed;
        key2[2] += adjust;
        int length = decodedChars.length;
        char[] decryptedChars = new char[length];

        for (int i=0; i<length; ++i) {
			step = counterB + 47;
			counterA = step % 128;
			// CharMixer.mixKeys receives both key arrays and the index on each pass, before key1
			// slot (i+3)%4 is read.
			CharMixer.mixKeys(key1, key2, i);
        	// The char cast keeps only the low 16 bits of the XOR of the data char, the key slot
        	// and the three static fields.
        	decryptedChars[i] = (char) (decodedChars[i] ^ key1[(i+3)%4]^cipherKeyLong^keyInt^keyChar);
        }
        return new String(decryptedChars);
	}

	private int superHashCode() {
		return super.hashCode();
	}
}
