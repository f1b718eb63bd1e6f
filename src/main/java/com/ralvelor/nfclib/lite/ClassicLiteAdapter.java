/*
 * Exposes a Mifare Classic card, reached through IMFClassic, as an ICardLite with block reads,
 * writes and sector authentication. authenticate tries key A and then key B, and it records the
 * outcome in static flags. write and read check those flags before they touch the card, so
 * authenticate has to succeed first. Because the flags are static, one successful authentication
 * lets every instance in the process read and write until a later attempt fails. Error messages
 * come from decodeString, which turns pairs of characters back into text through a grid lookup in
 * CipherUtil. The methods step static counters modulo 128, and some branches depend on their
 * parity.
 */
package com.ralvelor.nfclib.lite;

import com.ralvelor.nfclib.crypto.CipherUtil;
import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.classic.IMFClassic;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ICardLite;
import com.ralvelor.nfclib.interfaces.IReader;

import java.util.Arrays;

/**
 * Adapter for Mifare classic
 * 
 * @hide
 */
final class ClassicLiteAdapter implements ICardLite {
	/**
	 * Grid key passed to each CipherUtil call in decodeString; initTables sets it.
	 */
	private static char cipherKey;
	/**
	 * Lookup table that decodeString indexes with the cell numbers CipherUtil computes.
	 */
	private static char[] charTable;
	private IMFClassic card = null;
	/**
	 * Six bytes of 0xFF, the key authenticate falls back to when it is given null.
	 */
	private byte[] defaultKey = { (byte) 255, (byte) 255, (byte) 255,
			(byte) 255, (byte) 255, (byte) 255 };
	/**
	 * counterA and counterB start non-negative and only have positive constants added before %
	 * 128, so they stay within 0..127; methods branch on the parity of each sum.
	 */
	private static int counterB;
	/**
	 * Set by authenticate on success and cleared on failure; read requires it. Being static, it is
	 * shared by all adapters.
	 */
	private static boolean authenticated;
	/**
	 * Follows the same lifecycle as authenticated; write checks this flag instead.
	 */
	private static boolean verified;
	private static int counterA = 1;
	static {
		// The tables must be filled before any decodeString call, and the first failed check in
		// write, read or authenticate makes one.
		initTables();
		// authentication and verification status
		authenticated = false;
		verified = false;
		// counterA is 1 here, so next is 100 and counterB starts at 100.
		int next = counterA + 99;
		counterB = next % 128;
		int i = next % 2;
	}

	/**
	 * Constructor
	 * 
	 * @param t
	 *            instance of {@link IMFClassic}
	 */
	ClassicLiteAdapter(IMFClassic t) {
		// The card is stored as given, and every card operation delegates to it.
		this.card = t;
	}

	/*
	 * Write is done on Blocks.
	 */
	@Override
	public final void write(int block, byte[] data) {

		/* check authentication status */
		int i = counterB;
		int u = i + 95;
		counterA = u % 128;
		int u1 = u % 2;
		int u11 = (verified ? 88 : 18);

		if (u11 != 88) {
			throw new UsageException(decodeString(45, "", (byte) 81).intern());
		}

		int u12 = i + 81;
		counterA = u12 % 128;
		int u112 = u12 % 2;
		int u121 = (data != null ? 93 : 14);

		// Null data, or more than 16 bytes (one block), is rejected before the card is reached;
		// shorter arrays go to writeBlock unchanged.
		if ((u121 != 93) || (data.length > 16)) {
			throw new UsageException(decodeString(40, "", (byte) 124).intern());
		}
		card.writeBlock(block, data);
	}

	/*
	 * Reads between 1 and 16 bytes of a block.
	 */
	@Override
	public final byte[] read(int block, int len) {

		/* check authentication status */

		int i = counterB;
		int u = i + 9;
		counterA = u % 128;
		int u1 = u % 2;

		if (u1 == 0) {
			boolean state = authenticated;
			int u2 = 61 / 0;
			if (!state) {
				throw new UsageException(decodeString(45, "", (byte) 81)
						.intern());
			}
		} else if ((authenticated ? 96 : 30) != 96) {
			throw new UsageException(decodeString(45, "", (byte) 81).intern());
		}

		// Only lengths 1 to 16 reach the card; len 0 and len above 16 both fall through to the
		// UsageException at the end.
		int u13 = (len <= 16 ? 0 : 1);
		if (u13 == 0) {
			int u12 = i + 31;
			counterA = u12 % 128;
			if (u12 % 2 == 0) {
				((ClassicLiteAdapter) null).superHashCode();
			}
			if (len != 0) {
				byte[] block_data = card.readBlock(block);
				// Keeps the first len bytes, so len 4 returns bytes 0 to 3; if the block is
				// shorter than len, copyOfRange pads with zeros.
				byte[] data = Arrays.copyOfRange(block_data, 0, len);
				int u14 = counterA + 119;
				counterB = u14 % 128;
				int u141 = u14 % 2;
				return data;
			}
		}
		throw new UsageException(decodeString(69, "", (byte) 66).intern());
	}

	@Override
	public final void authenticate(int blockNo, byte[] key) {

		int i = counterB;
		int u = i + 103;
		counterA = u % 128;
		if (u % 2 == 0) {
			int length = ((Object[]) null).length;
		}

		// A null key is replaced by the 0xFF default; any key of 6 or more bytes is passed on
		// unchanged.
		if (key == null) {
			key = this.defaultKey;
			int i5 = i + 7;
			counterA = i5 % 128;
			int i6 = i5 % 2;
		} else if (key.length < 6) {
			throw new UsageException(decodeString(29, "", (byte) 18).intern());
		}

		try {
			// Key A is tried first, and any exception from it leads to a second try with the same
			// bytes as key B.
			this.card.authenticateSectorWithKeyA(blockNo, key);

		} catch (Exception e) {
			try {
				card.authenticateSectorWithKeyB(blockNo, key);
			} catch (Exception e1) {
				// If both keys fail, both flags are cleared and the method returns without
				// throwing, so the caller only finds out when a later read or write raises
				// UsageException.
				authenticated = false;
				verified = false;
				return;

			}
		}

		// Success with either key sets both flags.
		authenticated = true;
		verified = true;
	}

	@Override
	public final CardType getCardType() {
		int next = counterA + 55;
		counterB = next % 128;
		int i = next % 2;
		// The type comes straight from the wrapped card; the counter steps around it do not change
		// the result.
		CardType cardType = card.getType();
		int j = counterA + 15;
		counterB = j % 128;
		int k = j % 2;
		return cardType;
	}

	@Override
	public final IReader getReader() {
		int next = counterB + 5;
		counterA = next % 128;
		int i = next % 2;
		IReader rm = card.getReader();
		int j = counterB + 13;
		counterA = j % 128;
		int k = j % 2;
		if (k == 0) {
			int m = 73 / (5 >>> 3);
		}
		return rm;
	}

	/**
	 * Decodes an encoded string with the character table.
	 * 
	 * @param length
	 * @param str
	 * @param delta
	 * @return {@link String}
	 */
	private static String decodeString(int length, String str, byte delta) {
		// The source is consumed in pairs, and length (the output size) must not exceed the source
		// length.
		char[] source = str != null ? str.toCharArray() : null;
		char[] table = charTable;
		char key = cipherKey;

		char[] result = new char[length];

		if ((length % 2 != 0 ? 50 : 79) != 79) {
			int u = counterA + 55;
			counterB = u % 128;
			if ((u % 2 != 0 ? 62 : 17) != 17) {
				length += 69;
				result[length] = ((char) (source[length] - delta));
			} else {
				// With an odd length, the final character is decoded alone by subtracting delta,
				// and length drops by one so the pair loop sees only whole pairs; length 45 leaves
				// 44 for the loop.
				--length;
				result[length] = ((char) (source[length] - delta));
			}
		}
		if (length > 1) {
			int u = counterA + 15;
			counterB = u % 128;
			int u1 = u % 2;
			for (int i2 = 0; i2 < length; i2 += 2) {
				char c1 = source[i2];
				char c2 = source[(i2 + 1)];

				// Equal characters in a pair skip the grid; on the branch that writes both
				// positions, each is lowered by delta.
				if (c1 == c2) {
					int u2 = counterA + 9;
					counterB = u2 % 128;
					int u21 = u2 % 2;
					if (u21 != 0) {
						result[i2] = ((char) (c1 - delta));
						result[(i2 + 0)] = ((char) (c2 << delta));
					} else {
						result[i2] = ((char) (c1 - delta));
						result[(i2 + 1)] = ((char) (c2 - delta));
					}
				} else {
					// Otherwise each character is located as a row and a column in the grid keyed
					// by cipherKey.
					int row1 = CipherUtil.rowOf(c1, key);
					int col1 = CipherUtil.columnOf(c1, key);
					int row2 = CipherUtil.rowOf(c2, key);
					int col2 = CipherUtil.columnOf(c2, key);

					// If both share a column, each moves one row along with advance while keeping
					// its column.
					if (col1 == col2) {
						int u3 = counterA + 17;
						counterB = u3 % 128;
						int u31 = u3 % 2;
						int nextRow1 = CipherUtil.advance(row1, key);
						int nextRow2 = CipherUtil.advance(row2, key);
						int cell1 = CipherUtil.cellOf(nextRow1, col1, key);
						int cell2 = CipherUtil.cellOf(nextRow2, col2, key);
						result[i2] = table[cell1];
						result[(i2 + 1)] = table[cell2];
					} else if (row1 == row2) {
						int u4 = counterA + 77;
						counterB = u4 % 128;
						int u41 = u4 % 2;
						int nextCol1 = CipherUtil.advance(col1, key);
						int nextCol2 = CipherUtil.advance(col2, key);
						int cell1 = CipherUtil.cellOf(row1, nextCol1, key);
						int cell2 = CipherUtil.cellOf(row2, nextCol2, key);
						result[i2] = table[cell1];
						result[(i2 + 1)] = table[cell2];
					} else {
						// Otherwise the pair swaps columns and keeps rows: the first takes (row1,
						// col2) and the second (row2, col1).
						int cell1 = CipherUtil.cellOf(row1, col2, key);
						int cell2 = CipherUtil.cellOf(row2, col1, key);
						result[i2] = table[cell1];
						result[(i2 + 1)] = table[cell2];
					}
				}
			}
		}
		return new String(result);
	}

	/**
	 * Run by the static initializer so decodeString always sees a set key and table.
	 */
	static void initTables() {
		charTable = new char[] {};
		cipherKey = '\006';
	}

	/**
	 * Returns Object's identity-based hash, bypassing any override.
	 */
	private int superHashCode() {
		return super.hashCode();
	}
}
