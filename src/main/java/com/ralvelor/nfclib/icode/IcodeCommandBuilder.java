package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.UsageException;

import java.nio.ByteBuffer;

final class IcodeCommandBuilder {

	// Encoded message table, read by decode()
	private static char[] encodedChars;
	private static long decodeMultiplier;

	static {
		try {
			char[] chars = new char[625];
			ByteBuffer.wrap(""
					.getBytes("ISO-8859-1")).asCharBuffer().get(chars, 0, 625);
			encodedChars = chars;
			decodeMultiplier = 4320214968912144403L;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	// ------------------------- //
	// ---- Command builders ---- //
	// ------------------------- //

	/**
	 * Builds command 0xA2 for the given flags byte.
	 */
	public static ApduCommand buildSetEasCommand(NfcSessionHolder session, byte ins) {
		byte[] uid = session.getUid();

		byte cls = uid[6];
		byte[] payload = CustomModules
				.getUtility()
				.append(cls, IcodeCommandValidator.buildKeyPart(ins, uid));

		return new ApduCommand(ins, (byte) 0xA2, payload);
	}

	/**
	 * Builds command 0xA3 for the given flags byte.
	 */
	public static ApduCommand buildResetEasCommand(NfcSessionHolder session, byte ins) {
		byte[] uid = session.getUid();
		byte cls = uid[6];
		byte[] payload = CustomModules
				.getUtility()
				.append(cls, IcodeCommandValidator.buildKeyPart(ins, uid));

		return new ApduCommand(ins, (byte) 0xA3, payload);
	}

	/**
	 * Builds command 0xA4 for the given flags byte.
	 */
	public static ApduCommand buildLockCommand(NfcSessionHolder session, byte ins) {
		byte[] uid = session.getUid();
		byte cls = uid[6];
		byte[] payload = CustomModules
				.getUtility()
				.append(cls, IcodeCommandValidator.buildKeyPart(ins, uid));

		return new ApduCommand(ins, (byte) 0xA4, payload);
	}

	/**
	 * Builds command 0xA5. blockSize and additionalData are appended
	 * only when IcodeApduBuilder.hasFlag accepts the flags byte.
	 */
	public static ApduCommand buildEasAlarmCommand(NfcSessionHolder session, byte ins, byte blockSize, byte[] additionalData) {
		byte[] uid = session.getUid();

		byte cls = uid[6];
		byte[] payload = CustomModules
				.getUtility()
				.append(cls, IcodeCommandValidator.buildKeyPart(ins, uid));

		if (IcodeApduBuilder.hasFlag(ins)) {
			payload = CustomModules.getUtility().append(new byte[][] { payload, { blockSize }, additionalData });
		}

		return new ApduCommand(ins, (byte) 0xA5, payload);
	}

	/**
	 * Builds command 0xA6 for the given flags byte.
	 */
	public static ApduCommand buildEasAfiCommand(NfcSessionHolder session, byte ins) {
		byte[] uid = session.getUid();
		byte cls = uid[6];
		byte[] payload = CustomModules
				.getUtility()
				.append(cls, IcodeCommandValidator.buildKeyPart(ins, uid));

		return new ApduCommand(ins, (byte) 0xA6, payload);
	}

	/**
	 * Builds command 0xA7 carrying the given data.
	 */
	public static ApduCommand buildPrefixedCommand(NfcSessionHolder session, byte ins, byte[] data) {
		byte[] uid = session.getUid();

		byte cls = uid[6];
		byte[] payload = CustomModules
				.getUtility()
				.append(cls, new byte[][] { IcodeCommandValidator.buildKeyPart(ins, uid), data });

		return new ApduCommand(ins, (byte) 0xA7, payload);
	}

	/**
	 * Builds command 0xBD. Throws UsageException if bit 0x40 of the flags byte is set.
	 */
	public static ApduCommand buildSignatureCommand(NfcSessionHolder session, byte ins) {
		if (isFlag0x40Set(ins)) {
			throw new UsageException(decode('\0', 0, 51).intern());
		}

		byte[] uid = session.getUid();
		byte cls = uid[6];
		byte[] payload = CustomModules
				.getUtility()
				.append(new byte[][] { { cls }, IcodeCommandValidator.buildKeyPart(ins, uid) });

		return new ApduCommand(ins, (byte) 0xBD, payload);
	}

	/**
	 * Builds command 0xB3. The data array must have length 4; it is XORed
	 * with xorKey repeated twice.
	 */
	public static ApduCommand buildSetPasswordCommand(NfcSessionHolder session,
			byte ins, byte keyId, byte[] data, byte[] xorKey) {
		if (data.length != 4) {
			throw new UsageException(decode('\0', 51, 36).intern());
		}

		byte[] uid = session.getUid();
		byte cls = uid[6];

		byte[] xorResult = CustomModules
				.getUtility()
				.xor(data, CustomModules.getUtility().append(new byte[][] { xorKey, xorKey }));

		byte[] payload = CustomModules
				.getUtility()
				.append(new byte[][] { { cls }, IcodeCommandValidator.buildKeyPart(ins, uid), { keyId }, xorResult });

		return new ApduCommand(ins, (byte) 0xB3, payload);
	}

	/**
	 * Builds command 0xB4. The data array must have length 4.
	 */
	public static ApduCommand buildWritePasswordCommand(NfcSessionHolder session,
			byte ins, byte keyId, byte[] data) {
		if (data.length != 4) {
			throw new UsageException(decode('\0', 51, 36).intern());
		}

		byte[] uid = session.getUid();
		byte cls = uid[6];

		byte[] payload = CustomModules
				.getUtility()
				.append(new byte[][] {{ cls }, IcodeCommandValidator.buildKeyPart(ins, uid), { keyId }, data });

		return new ApduCommand(ins, (byte) 0xB4, payload);
	}

	/**
	 * Builds command 0xB5 with the given key id.
	 */
	public static ApduCommand buildLockPasswordCommand(NfcSessionHolder session, byte ins, byte keyId) {
		byte[] uid = session.getUid();
		byte cls = uid[6];

		byte[] payload = CustomModules
				.getUtility()
				.append(new byte[][] {{ cls }, IcodeCommandValidator.buildKeyPart(ins, uid), { keyId } });

		return new ApduCommand(ins, (byte) 0xB5, payload);
	}

	/**
	 * Builds command 0xB2 for the given flags byte.
	 */
	public static ApduCommand buildRandomCommand(NfcSessionHolder session, byte ins) {
		byte[] uid = session.getUid();
		byte cls = uid[6];

		byte[] payload = CustomModules
				.getUtility()
				.append(new byte[][] {{ cls }, IcodeCommandValidator.buildKeyPart(ins, uid) });

		return new ApduCommand(ins, (byte) 0xB2, payload);
	}

	/**
	 * Builds command 0xAB for the given flags byte.
	 */
	public static ApduCommand buildSystemInfoCommand(NfcSessionHolder session, byte ins) {
		byte[] uid = session.getUid();
		byte cls = uid[6];

		byte[] payload = CustomModules
				.getUtility()
				.append(new byte[][] {{ cls }, IcodeCommandValidator.buildKeyPart(ins, uid) });

		return new ApduCommand(ins, (byte) 0xAB, payload);
	}

	/**
	 * Builds command 0xB9. The data array must have length 4; it is XORed
	 * with xorKey repeated twice. Throws UsageException if bit 0x20 or 0x10
	 * of the flags byte is set.
	 */
	public static ApduCommand buildDestroyCommand(NfcSessionHolder session, byte ins, byte[] data, byte[] xorKey) {
		boolean validLength = false;

		if ((data == null)) {
			validLength = false;
		} else {
			validLength = data.length == 4;
		}

		if (!validLength) {
			throw new UsageException(decode('\0', 51, 36).intern());
		}
		if (IcodeCommandBuilder.isFlag0x20Or0x10Set(ins)) {
			throw new UsageException(decode('\0', 87, 67).intern());
		}

		byte[] uid = session.getUid();
		byte cls = uid[6];

		byte[] xorResult = CustomModules
				.getUtility()
				.xor(data, CustomModules.getUtility().append(new byte[][] { xorKey, xorKey }));

		byte[] payload = CustomModules
				.getUtility()
				.append(new byte[][] {{ cls }, IcodeCommandValidator.buildKeyPart(ins, uid), xorResult });

		return new ApduCommand(ins, (byte) 0xB9, payload);
	}

	/**
	 * Builds command 0xBA. The data array must have length 4; it is XORed
	 * with xorKey repeated twice.
	 */
	public static ApduCommand buildPrivacyCommand(NfcSessionHolder session, byte ins, byte[] data, byte[] xorKey) {
		boolean validLength = false;

		if ((data != null)) {
			validLength = data.length == 4;
		}

		if (!validLength) {
			throw new UsageException(decode('\0', 51, 36).intern());
		}

		byte[] uid = session.getUid();
		byte cls = uid[6];

		byte[] xorResult = CustomModules
				.getUtility()
				.xor(data, CustomModules.getUtility().append(new byte[][] { xorKey, xorKey }));

		byte[] payload = CustomModules
				.getUtility()
				.append(new byte[][] {{ cls }, IcodeCommandValidator.buildKeyPart(ins, uid), xorResult });

		return new ApduCommand(ins, (byte) 0xBA, payload);
	}

	/**
	 * Builds command 0xB7 with the given modifier byte.
	 */
	static ApduCommand buildPageProtectionCommand(NfcSessionHolder session, byte ins, byte modifier) {
		byte[] uid = session.getUid();

		byte cls = uid[6];
		byte[] payload = CustomModules
				.getUtility()
				.append(cls, new byte[][] { IcodeCommandValidator.buildKeyPart(ins, uid), { modifier } });

		return new ApduCommand(ins, (byte) 0xB7, payload);
	}

	/**
	 * Builds command 0xD3.
	 * The startBlock must be in range 0x00-0x3F, nbBlocks >= 0, and data must hold
	 * (nbBlocks + 1) blocks of 4 bytes.
	 */
	static ApduCommand buildQuadCommand(NfcSessionHolder session, byte ins, byte startBlock, byte nbBlocks, byte[] data) {
		if ((startBlock & 0xFF) > 63) {
			throw new UsageException(decode('\u3750', 154, 56).intern());
		}
		if (nbBlocks < 0) {
			throw new UsageException(decode('\u7565', 210, 54).intern());
		}
		if (data == null || data.length == 0) {
			throw new UsageException(decode('\0', 264, 27).intern());
		}
		if (data.length < 4) {
			throw new UsageException(decode('\0', 264, 27).intern());
		}
		if (CustomModules.getUtility().bytesToInt(new byte[] { nbBlocks }) + 1 != data.length / 4) {
			throw new UsageException(decode('\0', 291, 55).intern());
		}

		byte[] uid = session.getUid();

		byte cls = uid[6];
		byte[] payload = CustomModules
				.getUtility()
				.append(new byte[][] {{ cls }, IcodeCommandValidator.buildKeyPart(ins, uid), { startBlock }, { nbBlocks }, data });

		return new ApduCommand(ins, (byte) 0xD3, payload);
	}

	/**
	 * Builds command 0xBB for the given flags byte.
	 */
	public static ApduCommand buildEnable64Command(NfcSessionHolder session, byte ins) {
		byte[] uid = session.getUid();
		byte cls = uid[6];

		byte[] payload = CustomModules
				.getUtility()
				.append(new byte[][] {{ cls }, IcodeCommandValidator.buildKeyPart(ins, uid) });

		return new ApduCommand(ins, (byte) 0xBB, payload);
	}

	/**
	 * Builds command 0xD2.
	 * Bit 0x40 of the flags byte must be clear, startBlock must be in range 0x00-0x3F
	 * and endBlock must be non-negative.
	 */
	static ApduCommand buildTripleCommand(NfcSessionHolder session, byte ins, byte startBlock, byte endBlock) {
		if (isFlag0x40Set(ins)) {
			throw new UsageException(decode('\ub854', 346, 35).intern());
		}
		if ((startBlock & 0xFF) > 63) {
			throw new UsageException(decode('\u3750', 154, 56).intern());
		}
		if (endBlock < 0) {
			throw new UsageException(decode('\u7565', 210, 54).intern());
		}

		byte[] uid = session.getUid();
		byte cls = uid[6];

		byte[] payload = CustomModules
				.getUtility()
				.append(new byte[][] {{ cls }, IcodeCommandValidator.buildKeyPart(ins, uid), { startBlock }, { endBlock } });

		return new ApduCommand(ins, (byte) 0xD2, payload);
	}

	/**
	 * Builds command 0xC0.
	 * Bit 0x40 of the flags byte must be clear, endBlock must be non-negative
	 * and startBlock must be in range 0x00-0xAF.
	 */
	public static ApduCommand buildConfigReadCommand(NfcSessionHolder session, byte ins, byte startBlock, byte endBlock) {
		if (isFlag0x40Set(ins)) {
			throw new UsageException(decode('\ub854', 346, 35).intern());
		}

		if (endBlock < 0) {
			throw new UsageException(decode('\u79db', 475, 42).intern());
		}
		if ((startBlock & 0xFF) > 175) {
			throw new UsageException(decode('\0', 517, 54).intern());
		}

		byte[] uid = session.getUid();

		byte cls = uid[6];
		byte[] payload = CustomModules
				.getUtility()
				.append(cls, new byte[][] { IcodeCommandValidator.buildKeyPart(ins, uid), { startBlock }, { endBlock } });

		return new ApduCommand(ins, (byte) 0xC0, payload);
	}

	/**
	 * Builds command 0xC1.
	 * The data array must have exactly 4 bytes. The startBlock must be in range 0x00-0xAF.
	 */
	public static ApduCommand buildConfigWriteCommand(NfcSessionHolder session, byte ins, byte startBlock, byte[] data) {
		if (data == null) {
			throw new UsageException(decode('\0', 571, 19).intern());
		}
		if (data.length != 4) {
			throw new UsageException(decode('\0', 590, 35).intern());
		}
		if ((startBlock & 0xFF) > 175) {
			throw new UsageException(decode('\0', 517, 54).intern());
		}

		byte[] uid = session.getUid();
		byte cls = uid[6];

		byte[] payload = CustomModules
				.getUtility()
				.append(cls, new byte[][] { IcodeCommandValidator.buildKeyPart(ins, uid), { startBlock }, data });

		return new ApduCommand(ins, (byte) 0xC1, payload);
	}

	/**
	 * Builds command 0xD4. Throws UsageException if bit 0x40 of the flags byte is set.
	 */
	public static ApduCommand buildWriteI2cCommand(NfcSessionHolder session, byte ins, byte blockNr, byte flags, byte[] data) {
		if (IcodeCommandBuilder.isFlag0x40Set(ins)) {
			throw new UsageException(decode('\ub854', 346, 35).intern());
		}

		byte[] uid = session.getUid();

		byte cls = uid[6];
		byte[] payload = CustomModules
				.getUtility()
				.append(cls, new byte[][] { IcodeCommandValidator.buildKeyPart(ins, uid), { blockNr }, { flags }, data });

		return new ApduCommand(ins, (byte) 0xD4, payload);
	}

	/**
	 * Builds command 0xD5. Throws UsageException if bit 0x40 of the flags byte is set.
	 */
	public static ApduCommand buildSizedCommand(NfcSessionHolder session, byte ins, byte blockNr, byte flags) {
		if (isFlag0x40Set(ins)) {
			throw new UsageException(decode('\ub854', 346, 35).intern());
		}

		byte[] uid = session.getUid();

		byte cls = uid[6];
		byte[] payload = CustomModules
				.getUtility()
				.append(cls, new byte[][] { IcodeCommandValidator.buildKeyPart(ins, uid), { blockNr }, { flags } });

		return new ApduCommand(ins, (byte) 0xD5, payload);
	}

	/**
	 * Builds command 0x35 without the UID prefix byte.
	 */
	public static ApduCommand buildTamAuthCommand(NfcSessionHolder session, byte ins, byte[] data) {
		byte[] uid = session.getUid();

		byte[] payload = CustomModules
				.getUtility()
				.append(new byte[][] { IcodeCommandValidator.buildKeyPart(ins, uid), data });

		return new ApduCommand(ins, (byte) 0x35, payload);
	}

	/**
	 * Builds command 0x35 without the UID prefix byte.
	 */
	public static ApduCommand buildMamAuthCommand(NfcSessionHolder session, byte ins, byte[] data) {
		byte[] uid = session.getUid();

		byte[] payload = CustomModules
				.getUtility()
				.append(new byte[][] { IcodeCommandValidator.buildKeyPart(ins, uid), data });

		return new ApduCommand(ins, (byte) 0x35, payload);
	}

	/**
	 * Builds command 0x39.
	 * Throws UsageException if bit 0x40 or bit 0x20 of the flags byte is set.
	 */
	public static ApduCommand buildChallengeCommand(NfcSessionHolder session, byte ins, byte[] data) {
		if (isFlag0x40Set(ins)) {
			throw new UsageException(decode('\ub854', 346, 35).intern());
		}

		if (IcodeCommandBuilder.isFlag0x20Set(ins)) {
			throw new UsageException(decode('\u3153', 381, 26).intern());
		}

		byte[] uid = session.getUid();

		byte[] payload = CustomModules
				.getUtility()
				.append(uid[6], new byte[][] { IcodeCommandValidator.buildKeyPart(ins, uid), data });

		return new ApduCommand(ins, (byte) 0x39, payload);
	}

	/**
	 * Builds command 0x3A. Throws UsageException if bit 0x40 of the flags byte is set.
	 */
	public static ApduCommand buildReadBufferCommand(NfcSessionHolder session, byte ins) {
		if (isFlag0x40Set(ins)) {
			throw new UsageException(decode('\ub854', 346, 35).intern());
		}

		byte[] uid = session.getUid();
		byte cls = uid[6];

		byte[] payload = CustomModules
				.getUtility()
				.append(new byte[][] {{ cls }, IcodeCommandValidator.buildKeyPart(ins, uid) });

		return new ApduCommand(ins, (byte) 0x3A, payload);
	}

	/**
	 * Builds command 0xC2 for the given flags byte.
	 */
	public static ApduCommand buildPickRandomCommand(NfcSessionHolder session, byte ins) {
		byte[] uid = session.getUid();
		byte cls = uid[6];

		byte[] payload = CustomModules
				.getUtility()
				.append(new byte[][] {{ cls }, IcodeCommandValidator.buildKeyPart(ins, uid) });

		return new ApduCommand(ins, (byte) 0xC2, payload);
	}

	/**
	 * Builds command 0xD0. Throws UsageException if bit 0x40 of the flags byte is set.
	 */
	public static ApduCommand buildParameterRequestCommand(NfcSessionHolder session, byte ins) {
		if (isFlag0x40Set(ins)) {
			throw new UsageException(decode('\0', 0, 51).intern());
		}

		byte[] uid = session.getUid();
		byte cls = uid[6];

		byte[] payload = CustomModules
				.getUtility()
				.append(new byte[][] {{ cls }, IcodeCommandValidator.buildKeyPart(ins, uid) });

		return new ApduCommand(ins, (byte) 0xD0, payload);
	}

	/**
	 * Builds command 0xD1. Throws UsageException if bit 0x40 of the flags byte is set.
	 */
	public static ApduCommand buildParameterSelectCommand(NfcSessionHolder session, byte ins, byte[] data) {
		if (isFlag0x40Set(ins)) {
			throw new UsageException(decode('\0', 0, 51).intern());
		}

		byte[] uid = session.getUid();
		byte cls = uid[6];

		byte[] payload = CustomModules
				.getUtility()
				.append(new byte[][] {{ cls }, IcodeCommandValidator.buildKeyPart(ins, uid), data });

		return new ApduCommand(ins, (byte) 0xD1, payload);
	}

	/**
	 * Builds command 0xA0 from the frame payload assembled by buildFramePayload.
	 */
	public static ApduCommand buildFramePayloadCommand(NfcSessionHolder session, byte ins,
			byte blockNr, byte flags, byte[] data, byte lastBlock, byte nbByte) {
		byte[] payload = IcodeCommandBuilder.buildFramePayload(session, ins, blockNr, flags, data, lastBlock, nbByte);

		return new ApduCommand(ins, (byte) 0xA0, payload);
	}

	/**
	 * Assembles the frame payload: bit 0x80 of flags must be clear, blockNr is included
	 * when bits 0x14 of ins are set, and data only when flags is positive.
	 */
	private static byte[] buildFramePayload(NfcSessionHolder session, byte ins,
			byte blockNr, byte flags, byte[] data, byte lastBlock, byte nbByte) {
		byte[] uid = session.getUid();

		if (!IcodeCommandBuilder.isFlag0x80Cleared(flags)) {
			throw new UsageException(decode('\0', 407, 34).intern());
		}

		byte[] payload;

		if (IcodeCommandBuilder.isFlag0x14Set(ins)) {
			if (flags > 0) {
				payload = CustomModules
						.getUtility()
						.append(uid[6], new byte[][] { { blockNr }, { flags }, data, { lastBlock }, { nbByte } });
			} else {
				payload = CustomModules
						.getUtility()
						.append(uid[6], new byte[][] { { blockNr }, { flags }, { lastBlock }, { nbByte } });
			}
		} else {
			if (flags > 0) {
				payload = CustomModules
						.getUtility()
						.append(uid[6], new byte[][] { { flags }, data, { lastBlock }, { nbByte } });
			} else {
				payload = CustomModules
						.getUtility()
						.append(uid[6], new byte[][] { { flags }, { lastBlock }, { nbByte } });
			}
		}

		return payload;
	}

	/**
	 * Builds command 0xA0 from the payload assembled by buildFramePayloadExt.
	 */
	public static ApduCommand buildFramePayloadExtCommand(NfcSessionHolder session, byte ins,
			byte blockNr, byte flags, byte param4, byte[] data, byte nbByte, byte respMode) {
		byte[] payload = IcodeCommandBuilder.buildFramePayloadExt(session, ins, blockNr, flags, param4, data, nbByte, respMode);

		return new ApduCommand(ins, (byte) 0xA0, payload);
	}

	/**
	 * Builds command 0xA1; the first two byte arguments are passed to
	 * buildFramePayloadExt in swapped order.
	 */
	public static ApduCommand buildFastInventoryCommand(NfcSessionHolder session, byte ins, byte blockNr,
			byte flags, byte param4, byte[] data, byte nbByte, byte respMode) {
		byte[] payload = IcodeCommandBuilder.buildFramePayloadExt(session, blockNr, ins, flags, param4, data, nbByte, respMode);

		return new ApduCommand(blockNr, (byte) 0xA1, payload);
	}

	/**
	 * Assembles the extended frame payload: bit 0x80 of flags must be set, blockNr is
	 * included when bits 0x14 of ins are set, data only when flags without bit 0x80 is
	 * positive, and nbByte/respMode only when bit 0x10 of param4 is clear.
	 */
	private static byte[] buildFramePayloadExt(NfcSessionHolder session, byte ins,
			byte blockNr, byte flags, byte param4, byte[] data,
			byte nbByte, byte respMode) {
		byte[] uid = session.getUid();

		if (!IcodeCommandBuilder.hasFlag0x80Set(flags)) {
			throw new UsageException(decode('\0', 441, 34).intern());
		}

		byte maskedFlags = IcodeCommandBuilder.clearHighBit(flags);
		byte[] payload;

		if (IcodeCommandBuilder.isFlag0x10Set(param4)) {
			if (IcodeCommandBuilder.isFlag0x14Set(ins)) {
				if (maskedFlags > 0) {
					payload = CustomModules
							.getUtility()
							.append(uid[6], new byte[][] { { blockNr }, { flags }, { param4 }, data });
				} else {
					payload = CustomModules
							.getUtility()
							.append(uid[6], new byte[][] { { blockNr }, { flags }, { param4 } });
				}
			} else {
				if (maskedFlags > 0) {
					payload = CustomModules
							.getUtility()
							.append(uid[6], new byte[][] { { flags }, { param4 }, data });
				} else {
					payload = CustomModules
							.getUtility()
							.append(uid[6], new byte[][] { { flags }, { param4 } });
				}
			}

		} else {
			if (IcodeCommandBuilder.isFlag0x14Set(ins)) {
				if (maskedFlags > 0) {
					payload = CustomModules
							.getUtility()
							.append(uid[6], new byte[][] { { blockNr }, { flags }, { param4 }, data, { nbByte }, { respMode } });
				} else {
					payload = CustomModules
							.getUtility()
							.append(uid[6], new byte[][] { { blockNr }, { flags }, { param4 }, { nbByte }, { respMode } });
				}
			} else {
				if (maskedFlags > 0) {
					payload = CustomModules
							.getUtility()
							.append(uid[6], new byte[][] { { flags }, { param4 }, data, { nbByte }, { respMode } });
				} else {
					payload = CustomModules
							.getUtility()
							.append(uid[6], new byte[][] { { flags }, { param4 }, { nbByte }, { respMode } });
				}
			}

		}

		return payload;
	}

	// ---------------------------- //
	// ---- Private helpers ---- //
	// ---------------------------- //

	/**
	 * Checks whether bit 6 (0x40) of the flags byte is set.
	 */
	private static boolean isFlag0x40Set(byte ins) {
		return (ins & 0x40) == 0x40;
	}

	/**
	 * Checks whether both bits 0x10 and 0x04 (mask 0x14) of the flags byte are set.
	 */
	private static boolean isFlag0x14Set(byte ins) {
		return (ins & 0x14) == 0x14;
	}

	/**
	 * Checks whether bit 7 (0x80) of the byte is cleared.
	 */
	private static boolean isFlag0x80Cleared(byte ins) {
		return (ins & 0x80) == 0;
	}

	/**
	 * Checks whether bit 7 (0x80) of the byte is set.
	 */
	private static boolean hasFlag0x80Set(byte ins) {
		return (ins & 0x80) == 0x80;
	}

	/**
	 * Checks whether bit 4 (0x10) of the byte is set.
	 */
	private static boolean isFlag0x10Set(byte ins) {
		return (ins & 0x10) == 0x10;
	}

	/**
	 * Checks whether either bit 5 (0x20) or bit 4 (0x10) of the flags byte is set.
	 */
	private static boolean isFlag0x20Or0x10Set(byte ins) {
		return (ins & 0x20) == 0x20 || (ins & 0x10) == 0x10;
	}

	/**
	 * Clears bit 7 (0x80) from the given flag byte and returns the result.
	 */
	private static byte clearHighBit(byte flags) {
		return (byte) (flags & 0x7F);
	}

	/**
	 * Checks whether bit 5 (0x20) of the flags byte is set.
	 */
	private static boolean isFlag0x20Set(byte ins) {
		return (ins & 0x20) == 0x20;
	}

	/**
	 * Decodes a message of the given length from the encoded table.
	 */
	private static String decode(char key, int offset, int length) {
		char[] result = new char[length];
		for (int index = 0; index < length; index++) {
			result[index] = (char) (int) (encodedChars[offset + index] ^ index * decodeMultiplier ^ key);
		}
		return new String(result);
	}

	// Rethrows any throwable without wrapping it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
