package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ILogger;

/**
 * This class holds all ICodeSLI tag specific properties. This class has all ICodeSLI
 * specific commands.
 */
public class ICodeSLI extends ICode implements IICodeSLI {
	private static char[] encodedChars = {};
	private static long xorKey = -3658314914412935891L;

	ICodeSLI(CustomModules module) {
		super(module);
		super.cardType = CardType.ICodeSLI;
		super.blockSize = 4;
		super.numBlocks = 28;
	}
	/**
	 * This command reads multiple blocks of data specified from the Tag.
	 *
	 * @param flags
	 *            : Command specific flags. Certain bits to be set to specified
	 *            value. To decide values refer Icode documentation..
	 * @param fromBlock
	 *            : Block number to start reading tag memory
	 * @param totalBlocksToRead
	 *            :Total number of blocks to be read from start block number.
	 * @return TagResponse: Hex Response Data Field: Bytes containing data
	 *         from each memory block addressed value interpreted Format: [1
	 *         Byte] x Number of Blocks Read
	 */
	@Override
	public byte[] readMultipleBlocks(byte flags, byte fromBlock,
			byte totalBlocksToRead) {
		boolean hasBlocksToRead = false;
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, decode('\ub454', 0, 8).intern(), decode('\u1c1f', 8, 26).intern() + flags + decode('\uc078', 34, 18).intern() + fromBlock + decode('\0', 52, 17).intern() + totalBlocksToRead);
		if (totalBlocksToRead != 0x00) {
			hasBlocksToRead = true;
		}
		if (hasBlocksToRead) {
			IcodeCommandValidator.assertFlagsValid(flags);

			final byte[] data = {fromBlock, (byte) (totalBlocksToRead - 0x01)};
			byte[] stream = sendCommand((byte) 0x23,
					flags, data);
			return stream;
		} else {
			return new byte[] { 1, 2 };
		}
	}

	/**
	 * This method readsLogical Block Security Status from ICode Tags.
	 *
	 * @param flags
	 *            : Command specific flags. Certain bits to be set to specified
	 *            value. To decide values refer Icode documentation.
	 * @param fromBlock
	 *            : Start Block Number to read Logical block security status
	 * @param totalBlocksToRead
	 *            : Total Blocks Logical block Security status to be read from
	 *            start block number
	 * @return TagResponse: Hex Response Data Field: If Option_flag is set, all
	 *         parameters from Request are repeated mirrored and used for
	 *         contention detection with all tags. By this all tags can be
	 *         addressed and the timing aspect is taken out of protocol, hence
	 *         extensive polling is avoided. Additionally, the AFI format is
	 *         supported Format: [1 Byte]– If Option_flag is set, information
	 *         from the tag are included. [16 Bytes] – The contents of the tag,
	 *         which UID is listed inUID_n fields
	 */
	@Override
	public byte[] getMultipleBlockSecurityStatus(byte flags,
			int fromBlock, int totalBlocksToRead) {
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, decode('\ub454', 0, 8).intern(), decode('\0', 69, 38).intern() + flags + decode('\uc078', 34, 18).intern() + fromBlock + decode('\0', 52, 17).intern() + totalBlocksToRead);

		IcodeCommandValidator.assertFlagsValid(flags);

		final byte[] data = {(byte) fromBlock,
				(byte) (totalBlocksToRead - 0x01)};
		byte[] stream = sendCommand(
				(byte) 0x2C, flags,
				data);
		return stream;
	}

	/**
	 * This command reads multiple blocks of multiple Tags with certain
	 * specified properties.
	 * InventoryRead command can also put contents of multiple Tags requested at
	 * one time into memory location specified in Request command. Tag selection
	 * is by one or more parameters. Tag selection is performed based on the tag
	 * properties specified. Only those Tags are processed which pass the
	 * selection criterion.
	 *
	 * @param flags
	 *            : Command specific flags. Certain bits to be set to specified
	 *            value. To decide values refer Icode documentation.
	 * @param afiValue
	 *            : Application Family Identifier to select required tag
	 * @param maskLength
	 *            : Length of Mask in bits
	 * @param maskValue
	 *            : Mask value to select required tag
	 * @param first_block
	 *            : First Block number to be read from memory
	 * @param numOfBlocks
	 *            : Total number of block to be read from memory
	 * @return TagResponse : Hex Response Data Field: dsfid 1 Byte Collision
	 *         Flag – If Option_flag is set collision flag = 1 Hex Response Data
	 *         Field: If Option_flag = 0, this field contains one or more memory
	 *         blocks of each Tag that meets the tag selection criterion. The
	 *         contents of the Tags are within the areas specified.
	 */
	@Override
	public byte[] inventoryRead(byte flags, byte afiValue, byte maskLength,
			byte[] maskValue, byte first_block, byte numOfBlocks) {

		customModules.getLogger().log(
				ILogger.LogLevel.DEBUG,
				decode('\ub454', 0, 8).intern(),
				decode('\u79bd', 107, 33).intern() + flags
				+ decode('\u1dc1', 140, 6).intern()
				+ CustomModules.getUtility().dumpBytes(maskValue)
				+ decode('\0', 146, 18).intern()
				+ first_block
				+ decode('\0', 164, 18).intern()
				+ numOfBlocks);

		IcodeCommandValidator.assertInventoryFlagsValid(flags);
		byte[] first_part;
		byte[] temp;
		boolean bln = ((flags & 1 << 4) != 0);
		if (bln) {
			first_part = new byte[maskValue.length + 2];

		} else {
			first_part = new byte[maskValue.length + 1];
		}
		int pos = 0;
		if (bln) {
			first_part[pos++] = afiValue;
		}
		if (maskLength > 0) {
			first_part[pos++] = maskLength;
			System.arraycopy(maskValue, 0, first_part, pos, maskValue.length);
		}
		temp = CustomModules.getUtility().append(
				first_part,
				CustomModules.getUtility().append(first_block,
						(byte) (numOfBlocks - 1)));

		byte[] data = sendCommand((byte) 0xA0, flags, temp);
		return data;
	}

	/**
	 * InventoryRead command can also put contents of multiple Tags requested at
	 * one time into memory location specified in Request command. This command
	 * forms part of the fast command set.
	 *
	 * @param flags
	 *            : Command specific flags. Certain bits to be set to specified
	 *            value. To decide values refer Icode documentation.
	 * @param afi
	 *            : Application Family Identifier to select required tag
	 * @param maskLength
	 *            : Length of Mask in bits
	 * @param maskValue
	 *            : Mask value to select required tag
	 * @param blocknumber
	 *            : First Block number to be read from memory
	 * @param numOfBlocks
	 *            : Total number of block to be read from memory
	 * @return tag response , Hex Response Data Field: dsfid 1 Byte Collision
	 *         Flag – If Option_flag is set collision flag = 1 Hex Response Data
	 *         Field: If Option_flag = 0, this field contains one or more memory
	 *         blocks of each Tag that meets the tag selection criterion. The
	 *         contents of the Tags are within the areas specified.
	 */
	@Override
	public byte[] fastInventoryRead(byte flags, byte afi, byte maskLength,
			byte[] maskValue, byte blocknumber, byte numOfBlocks) {
		customModules.getLogger().log(
				ILogger.LogLevel.DEBUG,
				decode('\ub454', 0, 8).intern(),
				decode('\0', 182, 37).intern() + flags
				+ decode('\0', 219, 7).intern()
				+ CustomModules.getUtility().dumpBytes(maskValue)
				+ decode('\u316c', 226, 14).intern()
				+ maskLength + decode('\0', 240, 5).intern()
				+ afi + decode('\0', 245, 19).intern()
				+ blocknumber + decode('\0', 52, 17).intern()
				+ numOfBlocks);

		IcodeCommandValidator.assertInventoryFlagsValid(flags);

		boolean bln =( (flags & 1 << 4) != 0);

		byte[] first_part;
		int pos = 0;
		if (bln) {
			first_part = new byte[maskValue.length + 2];

		} else {
			first_part = new byte[maskValue.length + 1];
		}
		if (bln) {
			first_part[pos++] = afi;
		}
		if (maskLength > 0) {
			first_part[pos++] = maskLength;
			System.arraycopy(maskValue, 0, first_part, pos, maskValue.length);
		}
		byte[] temp = CustomModules.getUtility().append(
				first_part,
				CustomModules.getUtility().append(blocknumber, (byte) (numOfBlocks - 1)));
		byte[] data = sendCommand((byte) 0xA1, flags,
				temp);
		return data;
	}

	/**
	 * Decodes a text from the encoded character table, starting at the given
	 * offset, using the given key character.
	 */
	private static String decode(char key, int offset, int length) {
		char[] chars = new char[length];
		for (int index = 0; index < length; index++) {
			chars[index] = (char) (int) (encodedChars[offset + index] ^ index * xorKey ^ key);
		}
		return new String(chars);
	}

}
