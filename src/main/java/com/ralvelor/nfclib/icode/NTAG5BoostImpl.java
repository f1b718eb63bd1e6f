/*
 * Implements a 512-block, 4-byte-block ISO 15693 tag on top of BaseIcodeTag. Almost every protocol
 * command passes straight to the base class. The class adds its own geometry and NFC Forum Type 5
 * NDEF handling: block 0 holds the capability container, and an NDEF TLV starts at block 1 or 2.
 * readNDEF can skip a leading 0xFD TLV by storing the next start block in blockOffset and calling
 * itself again; that field is instance state kept between calls. isT5T lazily builds a separate
 * ICode session that it reuses on later calls.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.exceptions.PICCException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.ndef.INdefMessage;
import com.ralvelor.nfclib.ndef.NdefMessageWrapper;

import java.util.Arrays;

public class NTAG5BoostImpl extends BaseIcodeTag implements INTAG5Boost {

	/**
	 * Together with charTable, set only by initTables and read only by decodeString to produce the
	 * log, message and delivery-type strings.
	 */
	private static long decodeKey;
	private static char[] charTable;
	private static final String TAG;
	private ICode session;
	/**
	 * Flag byte used by writeNDEF for its block writes and by readNDEF for its
	 * capability-container reads; the other calls in this class pass the same value, 32, as a
	 * literal.
	 */
	private byte requestFlags = 32;
	/**
	 * Zero means the NDEF TLV starts at the default block chosen from the capability container;
	 * readNDEF sets it when skipping a 0xFD TLV, and it stays set after that call returns.
	 */
	private int blockOffset = 0;
	private int numBlocks;
	private int blockSize;
	private int totalMemory;

	static {
		// Must run before any decodeString call, including the one in the constructor, since
		// decodeString reads the tables filled here.
		initTables();
		TAG = NTAG5BoostImpl.class.getSimpleName();
	}

	/**
	 * Fixes the geometry at 512 blocks of 4 bytes, giving 2048 bytes; isT5T and the NDEF length
	 * checks depend on these values.
	 */
	NTAG5BoostImpl(CustomModules customModules) {
		super(customModules);
		try {
			logger.log(ILogger.LogLevel.DEBUG, decodeString('\0', 0, 9).intern(),
					decodeString('\uac88', 9, 22).intern());
			numBlocks = 512;
			blockSize = 4;
			totalMemory = 512 * 4;
		} catch (Exception e) {
			logger.log(ILogger.LogLevel.DEBUG, decodeString('\0', 0, 9).intern(), e.getMessage());
			// Rethrows with only the original message, so the cause's stack trace is not attached.
			throw new NxpNfcLibException(e.getMessage());
		}
	}

	/**
	 * This override and each one down to writeSingleBlockExtended pass their arguments unchanged
	 * to BaseIcodeTag and return its result, with no checks of their own.
	 */
	@Override
	public void authenticateMAM(byte flags, IKeyData key, byte maSize) {
		super.authenticateMAM(flags, key, maSize);
	}

	@Override
	public void authenticateTAM(byte flags, IKeyData key, byte maSize) {
		super.authenticateTAM(flags, key, maSize);
	}

	@Override
	public void challenge(byte flags, byte mode) {
		super.challenge(flags, mode);
	}

	@Override
	public void destroy(byte flags, byte[] destroy)
			throws UsageException, PICCException,
			InvalidResponseLengthException {
		super.destroy(flags, destroy);
	}

	@Override
	public void enable64BitPasswordProtection(byte mode) {
		super.enable64BitPasswordProtection(mode);
	}

	@Override
	public void enablePrivacy(byte flags, byte[] enable)
			throws UsageException, PICCException,
			InvalidResponseLengthException {
		super.enablePrivacy(flags, enable);
	}

	@Override
	public byte[] fastReadInventory(byte requestFlags, byte command, byte addressMode, byte maskLength, byte[] mask, byte dataLen, byte returnFormat) {
		return super.fastReadInventory(requestFlags, command, addressMode, maskLength, mask, dataLen, returnFormat);
	}

	@Override
	public byte[] fastReadMultiBlockExtended(byte dsfid, byte[] numblocks,
			byte[] blnr) {
		return super.fastReadMultiBlockExtended(dsfid, numblocks, blnr);
	}

	@Override
	public byte[] fastReadMultiBlocks(byte dsfid, byte startblock, byte numblocks) {
		return super.fastReadMultiBlocks(dsfid, startblock, numblocks);
	}

	@Override
	public byte[] getExtendedMultipleBlockSecurityStatus(byte dsfid, byte[] numblocks, byte[] blnr) throws PICCException, InvalidResponseLengthException, UsageException {
		return super.getExtendedMultipleBlockSecurityStatus(dsfid, numblocks, blnr);
	}

	@Override
	public byte[] getMultipleBlockSecurityStatus(byte requestFlags, byte startBlock, byte numBlocks) throws PICCException, InvalidResponseLengthException {
		return super.getMultipleBlockSecurityStatus(requestFlags, startBlock, numBlocks);
	}

	@Override
	public byte[] getNXPSystemInfo(byte requestFlags) {
		return super.getNXPSystemInfo(requestFlags);
	}

	@Override
	public byte[] getRandomNumber(byte requestFlags) {
		return super.getRandomNumber(requestFlags);
	}

	@Override
	public IReader getReader() {
		return super.getReader();
	}

	@Override
	public byte[] getSystemInfo(byte requestFlags) {
		return super.getSystemInfo(requestFlags);
	}

	@Override
	public byte[] getSystemInfoExtended(byte flags, byte[] uid) {
		return super.getSystemInfoExtended(flags, uid);
	}

	@Override
	public byte[] inventory(byte requestFlags, byte numSlots, byte len, byte[] mask) {
		return super.inventory(requestFlags, numSlots, len, mask);
	}

	@Override
	public byte[] inventory(byte requestFlags, byte len, byte[] mask) {
		return super.inventory(requestFlags, len, mask);
	}

	@Override
	public boolean isExtendedCommandsSupportEnabled(byte extendedcapability) {
		return super.isExtendedCommandsSupportEnabled(extendedcapability);
	}

	@Override
	public boolean isExtendedCommandsSupportEnabledRegister(byte mailbox) {
		return super.isExtendedCommandsSupportEnabledRegister(mailbox);
	}

	@Override
	public boolean isLockBlockCommandSupportEnabled(byte sysInfoFlags) {
		return super.isLockBlockCommandSupportEnabled(sysInfoFlags);
	}

	@Override
	public boolean isLockBlockCommandSupportEnabledRegister(byte mailbox) {
		return super.isLockBlockCommandSupportEnabledRegister(mailbox);
	}

	@Override
	public void lockAFI(byte flags) {
		super.lockAFI(flags);
	}

	@Override
	public void lockBlock(byte flags, byte blockNr) {
		super.lockBlock(flags, blockNr);
	}

	@Override
	public void lockBlockExtended(byte flags, byte[] blockNr) {
		super.lockBlockExtended(flags, blockNr);
	}

	@Override
	public void lockDSFID(byte flags) {
		super.lockDSFID(flags);
	}

	@Override
	public void lockEAS(byte flags) {
		super.lockEAS(flags);
	}

	@Override
	public void lockPageProtectionCondition(byte flags, byte pagenr) {
		super.lockPageProtectionCondition(flags, pagenr);
	}

	@Override
	public void lockPassword(byte flags, byte passwordId) {
		super.lockPassword(flags, passwordId);
	}

	@Override
	public byte[] parameterRequest(byte requestFlags) {
		return super.parameterRequest(requestFlags);
	}

	@Override
	public void parameterSelect(byte requestFlags, byte[] parameterByte) {
		super.parameterSelect(requestFlags, parameterByte);
	}

	@Override
	public void pickRandomUID(byte flags) {
		super.pickRandomUID(flags);
	}

	@Override
	public byte readAFI(byte flags) {
		return super.readAFI(flags);
	}

	@Override
	public byte[] readBuffer(byte flags, IKeyData keyData) {
		return super.readBuffer(flags, keyData);
	}

	@Override
	public byte[] readConfiguration(byte requestFlags, byte pointer, byte blockNr) {
		return super.readConfiguration(requestFlags, pointer, blockNr);
	}

	@Override
	public byte readDSFID(byte flags) {
		return super.readDSFID(flags);
	}

	@Override
	public byte[] readEASId(byte flags) {
		return super.readEASId(flags);
	}

	@Override
	public byte[] readI2C(byte requestFlags, byte devAddress,
			byte devRegister) {
		return super.readI2C(requestFlags, devAddress, devRegister);
	}

	@Override
	public byte[] readInventory(byte requestFlags, byte subcmd, byte rFlags, byte utr, byte[] sfuid, byte snLength, byte dsfid) {
		return super.readInventory(requestFlags, subcmd, rFlags, utr, sfuid, snLength, dsfid);
	}

	@Override
	public byte[] readInventory(byte requestFlags, byte subcmd, byte rFlags, byte[] snArray, byte snLength, byte dsfid) {
		return super.readInventory(requestFlags, subcmd, rFlags, snArray, snLength, dsfid);
	}

	@Override
	public byte[] readMultiBlocksExtended(byte requestFlags, byte[] firstblock, byte[] numberofblocks) {
		return super.readMultiBlocksExtended(requestFlags, firstblock, numberofblocks);
	}

	@Override
	public byte[] readMultipleBlocks(byte requestFlags, byte startBlock, byte numBlocks) {
		return super.readMultipleBlocks(requestFlags, startBlock, numBlocks);
	}

	@Override
	public byte[] readSRAM(byte flags, byte firstBlock, byte numBlocks) {
		return super.readSRAM(flags, firstBlock, numBlocks);
	}

	@Override
	public byte[] readSignature(byte flags) {
		return super.readSignature(flags);
	}

	@Override
	public byte[] readSingleBlock(byte flags, byte block) {
		return super.readSingleBlock(flags, block);
	}

	@Override
	public byte[] readSingleBlockExtended(byte flags, byte[] blocknumber) {
		return super.readSingleBlockExtended(flags, blocknumber);
	}

	@Override
	public void resetEAS(byte flags) {
		super.resetEAS(flags);
	}

	@Override
	public byte[] resetToReady(byte requestFlags) {
		return super.resetToReady(requestFlags);
	}

	@Override
	public byte[] select(byte requestFlags) {
		return super.select(requestFlags);
	}

	@Override
	public void setEAS(byte flags) {
		super.setEAS(flags);
	}

	@Override
	public byte[] setEASAlarm(byte flags, byte offset, byte[] errorStatus) {
		return super.setEASAlarm(flags, offset, errorStatus);
	}

	@Override
	public void setPassword(byte flags, byte passwordId, byte[] password)
			throws UsageException, PICCException,
			InvalidResponseLengthException {
		super.setPassword(flags, passwordId, password);
	}

	@Override
	public void setPasswordProtectEASAFI(byte mode) {
		super.setPasswordProtectEASAFI(mode);
	}

	@Override
	public void stayQuiet(byte requestFlags) {
		super.stayQuiet(requestFlags);
	}

	@Override
	public void writeAFI(byte flags, byte afi) {
		super.writeAFI(flags, afi);
	}

	@Override
	public void writeConfiguration(byte diversifier, byte addr, byte[] configuration) {
		super.writeConfiguration(diversifier, addr, configuration);
	}

	@Override
	public void writeDSFID(byte flags, byte dsfid) {
		super.writeDSFID(flags, dsfid);
	}

	@Override
	public void writeEASId(byte flags, byte[] identifier) {
		super.writeEASId(flags, identifier);
	}

	@Override
	public void writeI2C(byte requestFlags, byte devAddress,
			byte devRegister, byte[] data) {
		super.writeI2C(requestFlags, devAddress, devRegister, data);
	}

	@Override
	public void writePassword(byte flags, byte passwordId, byte[] password)
			throws UsageException, PICCException, InvalidResponseLengthException {
		super.writePassword(flags, passwordId, password);
	}

	@Override
	public byte[] writeSRAM(byte flags, byte firstBlock, byte numBlocks, byte[] data) {
		return super.writeSRAM(flags, firstBlock, numBlocks, data);
	}

	@Override
	public void writeSingleBlock(byte flags, byte block, byte[] data) {
		super.writeSingleBlock(flags, block, data);
	}

	@Override
	public void writeSingleBlockExtended(byte flags, byte[] blockNr, byte[] data) {
		super.writeSingleBlockExtended(flags, blockNr, data);
	}

	@Override
	public int getBlocksize() {
		// Always 4, set in the constructor; readNDEF uses it to turn a 0xFD TLV length into a
		// count of blocks to skip.
		return blockSize;
	}

	@Override
	public int getNumBlocks() {
		return numBlocks;
	}

	// Additional apis for Intepreting ndef messages.

	@Override
	public void writeNDEF(INdefMessage message) {
		if (message == null) {
			// A null message is rejected before anything is read from the tag.
			throw new UsageException(decodeString('\uf2c9', 31, 30).intern());
		}
		if (!isT5T()) {
			throw new UsageException(decodeString('\ueaed', 61, 25).intern());
		}
		// write access bits of the capability container
		if ((readSingleBlock((byte) 32, (byte) 0)[1] & 0x03) != 0) {
			throw new UsageException(decodeString('\u1f71', 190, 48).intern());
		}
		byte[] ndefData = message.toByteArray();
		// Both conditions together only reject payloads longer than 1016 bytes; a 1016-byte
		// payload plus its 4-byte header fills 1020 bytes, which is 255 blocks starting at block
		// 1.
		if (ndefData.length > 254 && ndefData.length > 1016) {
			throw new UsageException(decodeString('\udbba', 86, 23).intern() + ndefData.length
					+ decodeString('\u4b21', 109, 66).intern() + 1016);
		}
		// NDEF TLV header: one-byte length, or 0xFF followed by a two-byte length
		byte[] tlvHeader;
		// Payloads of 255 bytes or more get the three-byte length form: 0xFF, then the two bytes
		// from intToBytes(length, 2) after reverseBytes.
		if (ndefData.length > 254) {
			tlvHeader = CustomModules.getUtility().append(new byte[][]{{0x03, (byte) 0xFF},
					CustomModules.getUtility().reverseBytes(CustomModules.getUtility().intToBytes(ndefData.length, 2))});
		} else {
			tlvHeader = new byte[]{0x03, (byte) ndefData.length};
		}
		byte[] ndefTLV = CustomModules.getUtility().append(new byte[][]{tlvHeader, ndefData});
		// The 0xFE terminator is added only for payloads under 1016 bytes, so a payload of exactly
		// 1016 bytes is written without one.
		if (ndefData.length < 1016) {
			// terminator TLV
			ndefTLV = CustomModules.getUtility().append(ndefTLV, (byte) 0xFE);
		}
		// The TLV is always written from block 1 onward, whatever the capability container's first
		// byte is. For example, a 10-byte payload becomes 2 + 10 + 1 = 13 bytes, written as 3 full
		// blocks (1 to 3).
		int fullBlocks = ndefTLV.length / 4;
		int offset = 0;
		int blockNr = 1;
		for (int i = 0; i < fullBlocks; i++) {
			byte[] txBuf = Arrays.copyOfRange(ndefTLV, offset, offset + 4);
			writeSingleBlock(requestFlags, (byte) blockNr, txBuf);
			blockNr++;
			offset += 4;
		}
		int remainder = ndefTLV.length % 4;
		// In the 13-byte example the single byte left over goes to block 4; copying it to length 4
		// with Arrays.copyOfRange fills the other three bytes with zeros.
		if (remainder > 0) {
			byte[] remBuf = Arrays.copyOfRange(ndefTLV, ndefTLV.length - remainder, ndefTLV.length);
			// pad the last block with zeros
			writeSingleBlock(requestFlags, (byte) blockNr, Arrays.copyOfRange(remBuf, 0, 4));
		}
	}

	@Override
	public INdefMessage readNDEF() {
		if (!isT5T()) {
			throw new UsageException(decodeString('\ueaed', 61, 25).intern());
		}
		// read access bits of the capability container
		if ((readSingleBlock(requestFlags, (byte) 0)[1] & 0x0C) != 0) {
			throw new UsageException(decodeString('\uc9dd', 238, 47).intern());
		}
		byte[] cc = readSingleBlock(requestFlags, (byte) 0);
		byte[] ndefTLV = null;
		byte[] tlvBlock;
		// A first byte of 0xE1 puts the TLV at block 1 and 0xE2 at block 2, unless an earlier 0xFD
		// skip stored a start block in blockOffset. Any other value ends the read with an
		// exception.
		if (cc[0] == (byte) 0xE1) {
			tlvBlock = readSingleBlock((byte) 32, (byte) (blockOffset == 0 ? 1 : blockOffset));
		} else if (cc[0] == (byte) 0xE2) {
			tlvBlock = readSingleBlock((byte) 32, (byte) (blockOffset == 0 ? 2 : blockOffset));
		} else {
			tlvBlock = null;
		}
		if (tlvBlock == null) {
			throw new UsageException("Unsupported capability container");
		}
		int ndefLength;
		found: {
			// Type 0x03 with a nonzero length is an NDEF TLV. A length byte of 0xFF means the real
			// length is in bytes 2 and 3, passed to bytesToInt as byte 3 followed by byte 2.
			if (tlvBlock[0] == 0x03 && tlvBlock[1] != 0) {
				if (tlvBlock[1] == (byte) 0xFF) {
					ndefLength = CustomModules.getUtility().bytesToInt(new byte[]{tlvBlock[3], tlvBlock[2]});
					break found;
				}
				ndefLength = CustomModules.getUtility().bytesToInt(new byte[]{tlvBlock[1]});
				break found;
			}
			// The same block as tlvBlock is read again here to test for a 0xFD TLV.
			int offset = this.blockOffset == 0 ? (cc[0] == (byte) 0xE2 ? 2 : 1) : this.blockOffset;
			byte[] block = readSingleBlock((byte) 32, (byte) offset);
			if (block[0] == (byte) 0xFD) {
				if (block[1] == 0) {
					throw new UsageException(decodeString('\ub749', 175, 15).intern());
				}
				int length;
				if (block[1] == (byte) 0xFF) {
					length = CustomModules.getUtility().bytesToInt(new byte[]{block[3], block[2]});
				} else {
					length = CustomModules.getUtility().bytesToInt(new byte[]{block[1]});
				}
				int nextOffset;
				// The number of blocks to skip is the length divided by 4, rounded up. For
				// example, offset 1 and length 10 give 1 + 10/4 + 1 = 4, so the recursive call
				// starts at block 4.
				if (length % getBlocksize() != 0) {
					nextOffset = offset + length / getBlocksize() + 1;
				} else {
					nextOffset = offset + length / getBlocksize();
				}
				this.blockOffset = nextOffset;
				// The recursion stops once the block at blockOffset holds something other than a
				// 0xFD TLV, or when a 0xFD TLV has a zero length, which throws.
				return readNDEF();
			}
			// Any other block content, including 0x03 with a zero length, is read as an empty
			// message.
			ndefLength = 0;
		}
		int headerLength;
		// A length of 255 or more can only come from the 0xFF form, whose header is 03 FF plus two
		// length bytes (4 bytes); the short form's header is 2 bytes.
		if (ndefLength >= 255) {
			headerLength = 4;
		} else {
			headerLength = 2;
		}
		int end = ndefLength + headerLength;
		// Header plus payload must fit within 2048 - 4 = 2044 bytes; otherwise the read fails
		// before any payload blocks are read.
		if (ndefLength < 0 || end > getTotalMemory() - getBlocksize()) {
			throw new UsageException("NDEF length exceeds tag memory: " + ndefLength);
		}
		// For example, a 10-byte message gives end = 12, so 3 blocks are read from the start
		// block. The returned data is bytes 2 to 12 of what was collected, which strips the 03 0A
		// header.
		int fullBlocks = end / 4;
		int blockNr = blockOffset != 0 ? blockOffset : cc[0] == (byte) 0xE2 ? 2 : 1;
		for (int i = 1; i <= fullBlocks; i++) {
			// Payload blocks are read with the extended command and a two-byte block number, while
			// the capability container and TLV header are read with the one-byte command.
			byte[] block = readSingleBlockExtended((byte) 32, CustomModules.getUtility().intToBytes(blockNr, 2));
			ndefTLV = CustomModules.getUtility().append(new byte[][]{ndefTLV, block});
			blockNr++;
		}
		// One more block is read for a partial tail; the bytes past end in that block are left out
		// by the copy below.
		if (end % 4 > 0) {
			byte[] block = readSingleBlockExtended((byte) 32, CustomModules.getUtility().intToBytes(blockNr, 2));
			ndefTLV = CustomModules.getUtility().append(new byte[][]{ndefTLV, block});
		}
		byte[] ndefData = Arrays.copyOfRange(ndefTLV, headerLength, end);
		return new NdefMessageWrapper(ndefData);
	}

	@Override
	public boolean isT5T() {
		// The session is built on the first call and reused after that. Its numBlocks is set only
		// when totalMemory is 2048, which the constructor always sets.
		if (session == null) {
			session = new ICode(customModules);
			session.blockSize = 4;
			if (totalMemory == 2048) {
				session.numBlocks = 512;
			}
			session.cardType = CardType.NTAG5Boost;
		}
		return session.isT5T();
	}

	@Override
	public void formatT5T() {
		// Writes an empty NDEF TLV (03 00) followed by the 0xFE terminator into block 1, then
		// writes CLEAR_BLOCK_DATA to block 2. Block 0, the capability container, is not written,
		// and the TLV is placed at block 1 even when the container's first byte is 0xE2.
		writeSingleBlock((byte) 32, (byte) 1, new byte[]{0x03, 0x00, (byte) 0xFE, 0x00});
		writeSingleBlock((byte) 32, (byte) 2, NTAG5Constants.CLEAR_BLOCK_DATA);
	}

	@Override
	public String getDeliveryType() {
		return decodeString('\0', 285, 14).intern();
	}

	@Override
	public CardType getType() {
		return CardType.NTAG5Boost;
	}

	@Override
	public int getTotalMemory() {
		return totalMemory;
	}

	@Override
	public byte[] getUID() {
		return sessionHolder.getUid();
	}

	@Override
	public byte[] getManufacturerUID() {
		// Returns the same value as getUID; both come from sessionHolder.
		return sessionHolder.getUid();
	}

	@Override
	public boolean isNXP() {
		// Compares the seventh UID byte with 4; this throws if the UID is shorter than 7 bytes.
		return getUID()[6] == 4;
	}

	@Override
	public void clear() {
		logger.log(ILogger.LogLevel.DEBUG, TAG,
				decodeString('\0', 299, 25).intern() + getNumBlocks());
		// With 512 blocks the loop writes blocks 1 to 510. It leaves block 0, the capability
		// container, and the last block, 511, untouched.
		for (int i = 1; i < getNumBlocks() - 1; i++) {
			writeSingleBlockExtended((byte) 32, CustomModules.getUtility().intToBytes(i, 2),
					NTAG5Constants.CLEAR_BLOCK_DATA);
		}
	}

	/**
	 * Each output char is the table char at offset + i, XORed with i * decodeKey and then with the
	 * per-call key. The result therefore depends on the offset, length and key at each call site
	 * and on the values set in initTables.
	 */
	private static String decodeString(char key, int offset, int length) {
		char[] chars = new char[length];
		for (int i = 0; i < length; i++) {
			chars[i] = (char) (charTable[offset + i] ^ i * decodeKey ^ key);
		}
		return new String(chars);
	}

	static void initTables() {
		charTable = new char[]{};
		decodeKey = -7137731914485852767L;
	}
}
