/*
 * Exposes an NTAG-family tag, reached through INTag, as an ICardLite with block reads and writes
 * and password authentication. read returns up to four bytes of a block, and write hands data
 * straight to the tag. authenticate splits a caller key into a two-byte pack and a password, then
 * casts the tag to the interface that matches its CardType and calls authenticatePwd. The
 * CustomModules instance supplies the logger and utility used for debug output during
 * authentication. Error and log texts are rebuilt at run time by decodeString through
 * per-character arithmetic, a rotation and an optional reversal, and static counters stepped
 * modulo 128 steer some parity-based branches.
 */
package com.ralvelor.nfclib.lite;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ICardLite;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.ntag.INTAGI2Cplus;
import com.ralvelor.nfclib.ntag.INTag;
import com.ralvelor.nfclib.ntag.INTag210;
import com.ralvelor.nfclib.ntag.INTag213215216;
import com.ralvelor.nfclib.ntag.INTag213F216F;

import java.util.Arrays;

/**
 * Adapter for NTAG cards.
 * 
 * @hide
 */
final class LiteTagAdapter implements ICardLite {
	/**
	 * Counters kept within 0..127 by % 128; several branches depend on their parity.
	 */
	private static int counterA;
	/**
	 * Amount subtracted from every character decodeString produces; initDecodeKey sets it.
	 */
	private static int decodeKey;
	/**
	 * Four 0xFF bytes, the password used when authenticate gets a null key.
	 */
	private static final byte[] DEFAULT_KEY;
	/**
	 * Two zero bytes, the pack sent together with DEFAULT_KEY.
	 */
	private static final byte[] DEFAULT_PACK;
	private static int counterB;

	static {
		counterB = 1;
		// Must run before decodeString is used, because every decoded character depends on
		// decodeKey.
		initDecodeKey();
		DEFAULT_KEY = new byte[] { (byte) 255, (byte) 255, (byte) 255,
				(byte) 255 };
		DEFAULT_PACK = new byte[] { 0, 0 };
		// counterA is still 0 here, so counterB becomes 83.
		int next = counterA + 83;
		counterB = next % 128;
		int oneParity = next % 2;
		if ((oneParity == 0 ? 15 : 34) != 34) {
			try {
				int length = ((Object[]) null).length;
			} catch (Throwable failure) {
				throw failure;
			}
		}
	}

	private INTag tag = null;

	private CustomModules modules;

	/**
	 * Constructor
	 * 
	 * @param t
	 *            tag
	 * @param module
	 *            Module
	 */
	LiteTagAdapter(INTag t, CustomModules module) {
		// Both are stored as given; modules is used only for logging in authenticate, and only
		// when a non-null key is supplied.
		this.tag = t;
		this.modules = module;
	}

	@Override
	public final void write(int blockNo, byte[] data) {
		int next = counterB + 87;
		counterA = next % 128;
		int i = next % 2;
		int bool = (i == 0 ? 1 : 0);

		if (bool != 1) {
			// No null or length check is made here; the data goes to the tag as it is.
			tag.write(blockNo, data);
			int j = -17 / (8 >>> 17);
		} else {
			tag.write(blockNo, data);
		}
		int k = counterB + 115;
		counterA = k % 128;
		int m = k % 2;

		if (m != 0) {
			int n = 103 / (8 >>> 5);
		}
	}

	@Override
	public final byte[] read(int blockNo, int len) {
		int next = counterA + 75;
		counterB = next % 128;
		int i = next % 2;
		// 58 marks len of 4 or less; together with the len == 0 test, only lengths 1 to 4 reach
		// the tag.
		int j = (len <= 4 ? 58 : 75);

		if ((j == 75) || (len == 0)) {
			throw new UsageException(decodeString(24, false, 126, "", 68)
					.intern());
		}
		byte[] block_data = tag.read(blockNo);
		// Keeps the first len bytes of what the tag returns, so len 2 yields bytes 0 and 1.
		byte[] data = Arrays.copyOfRange(block_data, 0, len);
		int k = counterA + 19;
		counterB = k % 128;
		int m = k % 2;
		int n = (m == 0 ? 96 : 85);

		if (n != 96) {
			return data;
		}
		try {
			int length = ((Object[]) null).length;
			return data;
		} catch (Throwable failure) {
			throw failure;
		}
	}

	@Override
	public final void authenticate(int opt, byte[] key) {

		byte[] pwd = null;
		byte[] pack = null;

		/*
		 * if no data is provided, then default values are used
		 */
		if (key != null) {

			/* key is of 6 bytes [2 bytes pack and 4 bytes password] */
			if (key.length < 6) {
				throw new UsageException(decodeString(74, false, 120, "", 88)
						.intern());
			}

			// Key layout: bytes 0 and 1 are the pack, and bytes 2 onward are the password, so a
			// 6-byte key gives a 4-byte password and an 8-byte key gives 6.
			pack = Arrays.copyOfRange(key, 0, 2);
			// The pack is logged at DEBUG through the module utility's dumpBytes; the next log
			// call writes only a fixed message, without the password bytes.
			this.modules
					.getLogger()
					.log(ILogger.LogLevel.DEBUG,
							decodeString(5, true, 123, "", 8).intern(),
							decodeString(28, false, 129, "", 31).intern()
									+ CustomModules.getUtility()
											.dumpBytes(pack));

			pwd = Arrays.copyOfRange(key, 2, key.length);
			this.modules
					.getLogger()
					.log(ILogger.LogLevel.DEBUG,
							decodeString(5, true, 123, "", 8).intern(),
							decodeString(7, false, 133, "", 35).intern());

		} else {
			/* use default key & pack */
			pack = DEFAULT_PACK;
			// The static default arrays themselves are passed to the tag.
			pwd = DEFAULT_KEY;

		}

		// Authentication for different types of card
		int i2 = (tag.getType() == CardType.NTag210 ? 23 : 8);

		if (i2 != 8) {
			((INTag210) (tag)).authenticatePwd(pwd, pack);
			return;
		}
		int i3 = (tag.getType() != CardType.NTagI2C1K ? 48 : 36);

		// NTagI2C1K, NTagI2C2K and NTagI2CPlus1K skip this block and reach the INTAGI2Cplus call
		// at the end; all other types enter it.
		if ((i3 == 48)
				&& (tag.getType() != CardType.NTagI2C2K)
				&& (tag.getType() != CardType.NTagI2CPlus1K ? 53 : 35) == 53) {
			int k4 = counterA + 39;
			counterB = k4 % 128;
			int m4 = k4 % 2;

			if (m4 == 0) {
				CardType type = tag.getType();
				int n4 = 93 / 0;

				if (type == CardType.NTagI2CPlus2K) {
					((INTAGI2Cplus) (tag)).authenticatePwd(pwd, pack);
					return;
				}
			} else if (tag.getType() == CardType.NTagI2CPlus2K) {
				((INTAGI2Cplus) (tag)).authenticatePwd(pwd, pack);
				return;
			}

			// NTag213 and NTag215 skip ahead to the INTag213215216 call below; other types
			// continue to the checks here.
			if (tag.getType() != CardType.NTag213
					&& tag.getType() != CardType.NTag215) {
				int k5 = counterA + 115;
				counterB = k5 % 128;
				int j5 = k5 % 2;

				if (j5 == 0) {
					CardType type = tag.getType();
					((LiteTagAdapter) null).superHashCode();

					if (type == CardType.NTag216) {
						((INTag213215216) (tag)).authenticatePwd(pwd, pack);
						return;
					}
				} else if (tag.getType() == CardType.NTag216) {
					((INTag213215216) (tag)).authenticatePwd(pwd, pack);
					// NTag216 uses the same INTag213215216 interface as 213 and 215.
					return;
				}

				// NTag213F and NTag216F use INTag213F216F; any other type reaches the return with
				// no authentication and no error.
				int m5 = (tag.getType() == CardType.NTag213F || tag.getType() == CardType.NTag216F ? 82 : 27);

				if (m5 == 82) {
					((INTag213F216F) (tag)).authenticatePwd(pwd, pack);
				}
				return;
			}
			((INTag213215216) (tag)).authenticatePwd(pwd, pack);
			return;
		}
		((INTAGI2Cplus) (tag)).authenticatePwd(pwd, pack);
	}

	@Override
	public final CardType getCardType() {
		int next = counterB + 25;
		counterA = next % 128;
		int i = next % 2;
		// The type comes straight from the wrapped tag.
		CardType cardType = tag.getType();
		int j = counterB + 119;
		counterA = j % 128;
		int k = j % 2;
		return cardType;
	}

	@Override
	public final IReader getReader() {
		int next = counterB + 95;
		counterA = next % 128;
		int i = next % 2;
		IReader rm;

		if (i != 0) {
			rm = tag.getReader();
			int length = ((Object[]) null).length;
		} else {
			rm = tag.getReader();
		}

		int k = counterB + 43;
		counterA = k % 128;
		int m = k % 2;
		int n = (m == 0 ? 92 : 84);
		if (n == 84) {
			int length = ((Object[]) null).length;
		}
		return rm;
	}

	private static String decodeString(int shift, boolean reverse, int modulus,
			String str, int length) {
		// str must hold at least length characters, since each output position reads the character
		// at the same index.
		int i2 = counterA + 73;
		counterB = i2 % 128;
		int i2m = i2 % 2;
		char[] charArray = null;
		if (str != null) {
			int i4 = counterA + 23;
			counterB = i4 % 128;
			int j4 = i4 % 2;

			if (j4 == 0) {
				charArray = str.toCharArray();
				int n4 = ((Object[]) null).length;
			} else {
				charArray = str.toCharArray();
			}

			int m4 = counterA + 65;
			counterB = m4 % 128;
			int i5 = m4 % 2;
		}

		char[] res = new char[length];

		for (int i = 0; i < length; i++) {
			int next = (counterA + 95);
			counterB = next % 128;
			int j5 = next % 2;
			int k5 = (j5 == 0 ? 1 : 0);
			if (k5 == 0)
				res[i] = ((char) (charArray[i] + modulus));
			else {
				res[i] = ((char) (charArray[i] + modulus));
			}
			// Each output character is input + modulus - decodeKey; with modulus 126 and decodeKey
			// 36 every character rises by 90, wrapping at 16 bits as char arithmetic does.
			res[i] = ((char) (res[i] - decodeKey));
		}

		if (shift > 0) {
			int i5 = counterB + 47;
			counterA = i5 % 128;
			int k5 = i5 % 2;
			char[] temp = new char[length];

			System.arraycopy(res, 0, temp, 0, length);

			// Rotates left by shift: with length 5 and shift 2, "abcde" becomes "cdeab". shift
			// must not exceed length.
			int pos = length - shift;
			System.arraycopy(temp, 0, res, pos, shift);
			System.arraycopy(temp, shift, res, 0, pos);
		}
		// On the branch that steps by one, temp[i] takes res[length - i - 1], which reverses the
		// whole array.
		if (reverse) {
			char[] temp = new char[length];
			for (int i = 0; i < length;) {
				int next = counterB + 25;
				counterA = next % 128;
				int i6 = next % 2;
				int j6 = (i6 != 0 ? 0 : 1);
				if (j6 != 0) {
					temp[i] = res[(length - i - 1)];
					i++;
				} else {
					temp[i] = res[(length - i)];
					i += 78;
				}
			}

			res = temp;
		}

		String str1 = new String(res);
		return str1;
	}

	/**
	 * Called from the static initializer before the default arrays are built.
	 */
	static void initDecodeKey() {
		decodeKey = 36;
	}

	/**
	 * Returns Object's identity-based hash, bypassing any override.
	 */
	private int superHashCode() {
		return super.hashCode();
	}
}
