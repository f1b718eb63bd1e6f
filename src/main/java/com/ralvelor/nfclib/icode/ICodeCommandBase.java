/*
 * Sends ICODE password, EAS and inventory-page-read commands and returns the tag responses where
 * there are any. Each public method first logs a debug line built from decodeString labels, with
 * passwords masked. It then builds a byte payload and passes it to an inherited sender:
 * sendCommand, transmitCommand or apduExchange. Deprecated overloads send a fixed flags byte 0x20,
 * while the newer overloads take caller flags and usually check them through
 * IcodeCommandValidator. The two static counters, counterA and counterB, are shared by every
 * instance and by decodeString. They are updated on each call, so which branch a method takes can
 * depend on the calls made before it.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ILogger;

abstract class ICodeCommandBase extends ApduCommandBase implements IICodeLCommon {

	// Control-flow state counters.
	private static int counterB;
	/**
	 * Both counters are static, so all instances share one pair. Every update is taken modulo 128,
	 * which keeps both values in the range 0..127.
	 */
	private static int counterA = 1;
	// Encoded character table and key used by decodeString.
	private static char[] encodedChars = {};
	private static long decodeKey = 854112530165357718L;

	/**
	 * customModules goes to ApduCommandBase, and the logging below reads it back through the
	 * inherited customModules field.
	 */
	ICodeCommandBase(CustomModules customModules) {
		super(customModules);
	}

	@Override
	@Deprecated
	public void setPasswordEASAFI(byte password[]) {
 		// Only the label and a fixed "****" are logged, so the password bytes never reach the log.
 		customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\ua13b', 0, 12).intern(), decodeString('\0', 12, 31).intern() + "****");
		// The password gets one leading byte, its identifier. A 4-byte password becomes the 5-byte
		// buffer [0x10, p0, p1, p2, p3].
		byte[] buffer = new byte[password.length + 1];
		buffer[0] = 0x10;
		System.arraycopy(password, 0, buffer, 1, password.length);
		// This sends command 0xb3 with the fixed flags byte 0x20 and throws away the response.
		this.sendCommand((byte) 0xb3, (byte) 0x20, buffer);
		int state = counterA + 21;
		counterB = state % 128;
		if (state % 2 != 0) {
			((ICodeCommandBase) null).superHashCode();
		}
	}

	@Override
	public void setPasswordEASAFI(byte[] password, byte flags) {
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\ua13b', 0, 12).intern(),
				decodeString('\0', 12, 31).intern() + "****" + decodeString('\0', 43, 8).intern() + flags);
 // The framing is left to transmitCommand, which receives the same identifier 0x10 that the
 // deprecated overload writes to buffer[0], together with the caller's flags.
 this.transmitCommand((byte) 0x10, password, flags);
		counterB = (counterA + 59) % 128;
	}

	@Override
	@Deprecated
	public void setPasswordDestroy(byte password[]) {
 		// The layout matches setPasswordEASAFI, but the identifier byte is 0x08.
 		customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\ua13b', 0, 12).intern(),
				decodeString('\u182d', 51, 32).intern() + "****");

		byte[] buffer = new byte[password.length + 1];
		// Identifier 0x08 here matches the byte the flags overload passes to transmitCommand.
		buffer[0] = 0x08;
		System.arraycopy(password, 0, buffer, 1, password.length);
		this.sendCommand((byte) 0xb3, (byte) 0x20, buffer);
		counterB = (counterA + 81) % 128;
	}

	@Override
	public void setPasswordDestroy(byte[] password, byte flags) {
 		customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\ua13b', 0, 12).intern(),
				decodeString('\u182d', 51, 32).intern() + "****"
						+ decodeString('\0', 43, 8).intern() + flags);

 // This is the same delegation as the EAS/AFI variant, with identifier 0x08.
 this.transmitCommand((byte) 0x08, password, flags);
		counterB = (counterA + 67) % 128;
	}

	@Override
	@Deprecated
	public void setPasswordPrivacy(byte password[]) {
 		customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\ua13b', 0, 12).intern(),
				decodeString('\0', 83, 32).intern() + "****");
		byte[] buffer = new byte[password.length + 1];
		// Identifier 0x04: a 2-byte password gives the buffer [0x04, p0, p1].
		buffer[0] = 0x04;
		System.arraycopy(password, 0, buffer, 1, password.length);
		this.sendCommand((byte) 0xb3, (byte) 0x20, buffer);
		int state = counterA + 33;
		counterB = state % 128;
		if (state % 2 != 0) {
			int length = ((Object[]) null).length;
		}
	}

	@Override
	public void setPasswordPrivacy(byte[] password, byte flags) {
 		customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\ua13b', 0, 12).intern(),
				decodeString('\0', 83, 32).intern() + "****"
						+ decodeString('\u3614', 115, 7).intern() + flags);

 // This is the same delegation, with identifier 0x04.
 this.transmitCommand((byte) 0x04, password, flags);
		int state = counterA + 113;
		counterB = state % 128;
		if (state % 2 != 0) {
			((ICodeCommandBase) null).superHashCode();
		}
	}

	@Override
	@Deprecated
	public void writePasswordEASAFI(byte password[]) {
 		customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\ua13b', 0, 12).intern(),
				decodeString('\udf6d', 122, 30).intern() + "****");

		byte[] buffer = new byte[password.length + 1];
		buffer[0] = 0x10;
		System.arraycopy(password, 0, buffer, 1, password.length);
		// The layout is the same as setPasswordEASAFI, but the command byte is 0xb4 instead of
		// 0xb3.
		this.sendCommand((byte) 0xb4, (byte) 0x20, buffer);
		counterA = (counterB + 63) % 128;
	}

	@Override
	public void writePasswordEASAFI(byte[] password, byte flags) {
 		customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\ua13b', 0, 12).intern(),
				decodeString('\udf6d', 122, 30).intern() + "****"
						+ decodeString('\u3614', 115, 7).intern() + flags);

 // The write overloads with flags go through apduExchange, while the set overloads use
 // transmitCommand. The identifier byte comes first in the argument list in both cases.
 this.apduExchange((byte) 0x10, password, flags);
		counterB = (counterA + 93) % 128;
	}

	@Override
	@Deprecated
	public void writePasswordDestroy(byte password[]) {
 		customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\ua13b', 0, 12).intern(),
				decodeString('\u3da6', 152, 31).intern() + "****");

		byte[] buffer = new byte[password.length + 1];
		buffer[0] = 0x08;
		System.arraycopy(password, 0, buffer, 1, password.length);
		// Identifier 0x08 with command 0xb4 and the fixed flags byte 0x20.
		this.sendCommand((byte) 0xb4, (byte) 0x20, buffer);
		int state = counterB + 15;
		counterA = state % 128;
		if (state % 2 == 0) {
			int length = ((Object[]) null).length;
		}
	}

	@Override
	public void writePasswordDestroy(byte[] password, byte flags) {
 		customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\ua13b', 0, 12).intern(),
				decodeString('\u3da6', 152, 31).intern() + "****"
						+ decodeString('\u3614', 115, 7).intern() + flags);

		// This is the apduExchange counterpart of the deprecated method above, with identifier
		// 0x08.
		this.apduExchange((byte) 0x08, password, flags);
		int state = counterA + 121;
		counterB = state % 128;
		if (state % 2 != 0) {
			((ICodeCommandBase) null).superHashCode();
		}
	}

	@Override
	@Deprecated
	public void writePasswordPrivacy(byte password[]) {
 		customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\ua13b', 0, 12).intern(),
				decodeString('\0', 183, 31).intern() + "****");

		byte[] buffer = new byte[password.length + 1];
		buffer[0] = 0x04;
		System.arraycopy(password, 0, buffer, 1, password.length);
		// Identifier 0x04 with command 0xb4 and the fixed flags byte 0x20.
		this.sendCommand((byte) 0xb4, (byte) 0x20, buffer);
		counterB = (counterA + 113) % 128;
	}

	@Override
	public void writePasswordPrivacy(byte[] password, byte flags) {
 		customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\ua13b', 0, 12).intern(),
				decodeString('\0', 183, 31).intern() + "****"
						+ decodeString('\u3614', 115, 7).intern() + flags);

 // This is the apduExchange counterpart, with identifier 0x04.
 this.apduExchange((byte) 0x04, password, flags);
		counterB = (counterA + 119) % 128;
	}

	@Override
	@Deprecated
	public byte[] writeEASId(byte EAS_ID[]) {
 		// The EAS ID is not secret, so it is logged in full through dumpBytes.
 		customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\ua13b', 0, 12).intern(),
				decodeString('\uf27d', 214, 18).intern() + CustomModules.getUtility().dumpBytes(EAS_ID));
		// The EAS_ID bytes are sent as the payload with no prefix byte, and the tag response is
		// returned to the caller.
		byte[] response = this.sendCommand((byte) 0xa7, (byte) 0x20, EAS_ID);
		counterB = (counterA + 33) % 128;
		return response;
	}

	@Override
	public byte[] writeEASId(byte[] EAS_ID, byte flags) {
 		customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\ua13b', 0, 12).intern(),
				decodeString('\uf27d', 214, 18).intern() + CustomModules.getUtility().dumpBytes(EAS_ID)
						+ decodeString('\0', 43, 8).intern() + flags);
		// The flags are checked before anything is sent. If the check rejects them, no command
		// reaches the tag.
		IcodeCommandValidator.assertFlagsValid(flags);
		byte[] response = this.sendCommand((byte) 0xa7, flags, EAS_ID);
		counterB = (counterA + 83) % 128;
		return response;
	}

	@Override
	public byte[] inventoryPageRead(byte flags, byte afi, byte mask_length, byte mask_value, byte First_block_number,
			byte[] Number_of_blocks) {

 		customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\ua13b', 0, 12).intern(),
				decodeString('\uab45', 232, 25).intern() + flags + decodeString('\u9d41', 257, 5).intern() + afi
						+ decodeString('\u6b94', 262, 14).intern() + mask_length + decodeString('\0', 276, 12).intern()
						+ mask_value + decodeString('\0', 288, 12).intern() + First_block_number
						+ decodeString('\u8b76', 300, 11).intern()
						+ CustomModules.getUtility().dumpBytes(Number_of_blocks));

		// Both validators run before the payload is built, so a flags value that either one
		// rejects stops the read before sending.
		IcodeCommandValidator.assertInventoryFlagsValid(flags);
		IcodeCommandValidator.assertFlagsValid(flags);
		// Bit 0x10 of flags decides whether afi leads the payload. For example, flags 0x26 leaves
		// it clear and flags 0x36 sets it.
		boolean isSelect = (flags & ((byte) 0x10)) != 0x00;
		int dataLength = 0;
		// A null Number_of_blocks counts as zero block bytes.
		if ((Number_of_blocks != null)) {
			dataLength = Number_of_blocks.length;
		}
		int size;
		if (!isSelect) {
			// Without the afi byte, there is one slot for First_block_number plus the block bytes.
			// For example, 2 block bytes give size 3.
			size = dataLength + 1;
			counterA = (counterB + 7) % 128;
		} else {
			int state = counterA + 123;
			counterB = state % 128;
			size = state % 2 != 0 ? dataLength % 5 : dataLength + 2;
		}
		byte[] select = new byte[size];
		int idx = 0;
		if (isSelect) {
			select[0] = afi;
			idx = 1;
		}
		// Java bytes are signed, so this branch runs only for values 1..127. A first block of 0 or
		// of 0x80..0xFF leaves select as zeros.
		if (First_block_number > 0) {
			int state = counterB + 79;
			counterA = state % 128;
			select[idx] = First_block_number;
			if (state % 2 == 0) {
				idx += 4;
			} else {
				idx++;
			}
			// When First_block_number is positive and Number_of_blocks is null, System.arraycopy
			// throws NullPointerException.
			System.arraycopy(Number_of_blocks, 0, select, idx, dataLength);
		}

		// The mask length and mask value always come last. With no afi, a first block of 5 and
		// blocks {n0}, the payload is [5, n0, mask_length, mask_value], sent as command 0xb0.
		return this.sendCommand((byte) 0xb0, flags, CustomModules.getUtility().append(new byte[][] { select,
				{ mask_length, mask_value } }));

	}

	@Override
	public byte[] fastInventoryPageRead(byte flags, byte afi, byte mask_length, byte mask_value, byte First_block_number,
			byte[] Number_of_blocks) {
 		customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\ua13b', 0, 12).intern(),
				decodeString('\0', 311, 31).intern() + flags + decodeString('\u9d41', 257, 5).intern() + afi
						+ decodeString('\u6b94', 262, 14).intern() + mask_length + decodeString('\0', 276, 12).intern()
						+ mask_value + decodeString('\0', 288, 12).intern() + First_block_number
						+ decodeString('\u8b76', 300, 11).intern()
						+ CustomModules.getUtility().dumpBytes(Number_of_blocks));
		IcodeCommandValidator.assertInventoryFlagsValid(flags);
		IcodeCommandValidator.assertFlagsValid(flags);
		// Bit 0x10 of flags selects the afi-prefixed layout, as in inventoryPageRead.
		boolean isSelect = (flags & ((byte) 0x10)) != 0x00;
		int dataLength = 0;
		if ((Number_of_blocks == null))
			dataLength = 0;
		else {
			int state = counterA + 17;
			counterB = state % 128;
			dataLength = Number_of_blocks.length;
			if (state % 2 != 0) {
				((ICodeCommandBase) null).superHashCode();
			}
			counterB = (counterA + 95) % 128;
		}

		// With afi the array holds afi, the first block and the block bytes. For example, 3 block
		// bytes give 5 slots.
		byte[] select = new byte[isSelect ? dataLength + 2 : dataLength + 1];
		int idx = 0;
		if (isSelect) {
			select[0] = afi;
			idx = 1;
		}
		if (First_block_number > 0) {
			int state = counterA + 57;
			counterB = state % 128;
			// The first block number is written directly after afi when afi is present, and at
			// index 0 otherwise.
			select[idx] = First_block_number;
			if (state % 2 != 0) {
				idx += 72;
			} else {
				idx++;
			}
			System.arraycopy(Number_of_blocks, 0, select, idx, dataLength);
		}
		// The payload layout is the same as inventoryPageRead, but the command byte is 0xb1.
		return this.sendCommand((byte) 0xb1, flags, CustomModules.getUtility()
				.append(new byte[][] { select, { mask_length, mask_value } }));

	}

	@Override
	public byte[] easAlarm(byte flags, byte afi, byte[] Number_of_blocks) {

		byte[] select;
		int state = counterA + 71;
		counterB = state % 128;
		if (state % 2 != 0) {
			select = new byte[0];
			if ((flags | 0x24) == 0) {
				// The command byte 0xa5 always goes out with bit 0x20 forced on in flags, whatever
				// the caller passed.
				return this.sendCommand((byte) 0xa5, (byte) (flags | 0x20), select);
			}
		}

		else {
			select = new byte[0];
			// When bit 0x40 of flags is clear, the alarm request has no payload. For example,
			// flags 0x02 sends 0xa5 with flags 0x22 and an empty array.
			if ((flags & 0x40) == 0) {
				return this.sendCommand((byte) 0xa5, (byte) (flags | 0x20), select);
			}
		}

		// Otherwise afi is prepended to Number_of_blocks, and that combined array becomes the
		// payload.
		select = CustomModules.getUtility().append(afi, Number_of_blocks);
		counterB = (counterA + 21) % 128;

		return this.sendCommand((byte) 0xa5, (byte) (flags | 0x20), select);

	}

	@Override
	@Deprecated
	public void lockPasswordEASAFI() {
		int state = counterA + 71;
		counterB = state % 128;
		if (state % 2 == 0) {
			// Locking sends command 0xb5 with an empty payload and the fixed flags byte 0x20.
			this.sendCommand((byte) 0xb5, (byte) 0x20, new byte[] {});
		} else {
			byte[] select = new byte[1];
			select[1] = 0x60;
 this.sendCommand((byte) 0x02, (byte) 0x10, select);
		}

	}

	@Override
	public void lockPasswordEASAFI(byte flags) {
		int state = counterA + 49;
		counterB = state % 128;
		if (state % 2 == 0) {
			IcodeCommandValidator.assertFlagsValid(flags);
			// The flags are validated first, then 0xb5 goes out with the caller's flags and no
			// payload.
			this.sendCommand((byte) 0xb5, flags, new byte[] {});
		} else {
			IcodeCommandValidator.assertFlagsValid(flags);
			byte[] select = new byte[0];
 select[1] = 0x19;
			this.sendCommand((byte) 0x35, flags, select);
		}

	}

	@Override
	@Deprecated
	public void lockPasswordDestroy() {
		counterB = (counterA + 87) % 128;
		// This sends the same bare 0xb5 frame as lockPasswordEASAFI. Nothing in the payload
		// distinguishes the destroy password here.
		this.sendCommand((byte) 0xb5, (byte) 0x20, new byte[] {});
		int state = counterB + 33;
		counterA = state % 128;
		if (state % 2 == 0) {
			int length = ((Object[]) null).length;
		}
	}

	@Override
	public void lockPasswordDestroy(byte flags) {
		int state = counterA + 99;
		counterB = state % 128;
		if (state % 2 == 0) {
			IcodeCommandValidator.assertFlagsValid(flags);
			// The validated caller flags replace the fixed 0x20 that the deprecated overload
			// sends.
			this.sendCommand((byte) 0xb5, flags, new byte[] {});
		} else {
			IcodeCommandValidator.assertFlagsValid(flags);
			this.sendCommand((byte) 0x07, flags, new byte[] {});
		}
		counterB = (counterA + 73) % 128;
	}

	@Override
	@Deprecated
	public void lockPasswordPrivacy() {
		int state = counterB + 87;
		counterA = state % 128;
		if (state % 2 == 0) {
			byte select[] = new byte[1];
			select[1] = 0x5;
			this.sendCommand((byte) 0x25, (byte) 0x1c, select);
		} else {
			// A bare 0xb5 frame with the fixed flags byte 0x20.
			this.sendCommand((byte) 0xb5, (byte) 0x20, new byte[] {});
		}
		int nextState = counterA + 103;
		counterB = nextState % 128;
		if (nextState % 2 != 0) {
			int length = ((Object[]) null).length;
		}

	}

	@Override
	@Deprecated
	public void lockPasswordPrivacy(byte flags) {
		int state = counterB + 23;
		counterA = state % 128;
		if (state % 2 == 0) {
			IcodeCommandValidator.assertFlagsValid(flags);
			byte[] select = new byte[0];
			select[0] = 0x3;
			this.sendCommand((byte) 0x71, flags, select);
		} else {
			IcodeCommandValidator.assertFlagsValid(flags);
			// The validation runs before sending, so rejected flags stop the command before 0xb5
			// goes out.
			this.sendCommand((byte) 0xb5, flags, new byte[] {});
		}

	}

	// Decodes a string of the given length from the encoded character table.
	private static String decodeString(char key, int offset, int length) {
		// decodeString advances the shared counters as well, so every log line changes the state
		// that later branches depend on.
		int state = counterA + 95;
		counterB = state % 128;
		int i = 0;
		char[] strbuf = new char[length];
		while (i < length) {
			int loopState = counterB + 43;
			counterA = loopState % 128;
			if (loopState % 2 == 0) {
				strbuf[i] = (char) (int) (encodedChars[offset % i] / (i - decodeKey) - key);
				i += 26;
				continue;
			}
			// Each output char is the table entry at offset + i, XORed with i times decodeKey and
			// with key, then narrowed to char.
			strbuf[i] = (char) (int) (encodedChars[offset + i] ^ i * decodeKey ^ key);
			i++;
		}
		return new String(strbuf);
	}

	/**
	 * This calls the superclass hashCode directly, so any hashCode override in a subclass is
	 * bypassed.
	 */
	private int superHashCode() {
		return super.hashCode();
	}
}
