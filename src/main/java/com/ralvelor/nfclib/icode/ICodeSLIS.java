package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;

/**
 * This class holds all ICodeSLIS tag specific properties. This class has all
 * ICodeSLIS specific commands.
 */
public class ICodeSLIS extends ICodePasswordCommands implements IICodeSLIS {

	ICodeSLIS(CustomModules module) {
		super(module);
		super.cardType = CardType.ICodeSLIS;
		super.blockSize = 0x04;
		super.numBlocks = 0x28;
	}

	/**
	 * This command reads the EPC# from this tag. EPC number is read ignoring
	 * the write restrictions
	 *
	 * @param flags
	 *            : Command specific flags. Certain bits to be set to specified
	 *            value. To decide values refer Icode documentation.
	 * @return TagResponse: Hex Response Data Field: EPC Number (64 bits) Format
	 *         : flag repeated.
	 */
	@Override
	public byte[] readEPC(byte flags) {
		IcodeCommandValidator.assertFlagsValid(flags);
		byte[] data = sendCommand((byte) 0xA8, flags, new byte[] {});
		return data;
	}

	/**
	 * This command use to disable the security settings for tag. permanently
	 * and enable reading and writing data in the auxiliary memory of the tag.
	 * <b>Caution: Any parameter not equal to 20h will force this command to be
	 * NACKed without execution.</b>
	 *
	 * @deprecated replaced by {@link #destroy(byte)}
	 * @return TagResponse: empty data field.
	 */
	@Override
	@Deprecated
	public byte[] destroy() {
		byte[] stream = sendCommand((byte) 0xB9, (byte) 0x20, new byte[] {});
		return stream;
	}

	/**
	 * This command is use to disable the security settings for tag. permanently
	 * and enable reading and writing data in the auxiliary memory of the tag.
	 * .<br>
	 * <b>Caution: Any parameter not equal to 20h will force this command to be
	 * NACKed without execution.</b>
	 *
	 * @param flags
	 *            : Command specific flags. Certain bits to be set to specified
	 *            value. To decide values refer Icode documentation.
	 * @return TagResponse: empty data field.
	 */
	@Override
	public byte[] destroy(byte flags) {
		IcodeCommandValidator.assertFlagsValid(flags);
		byte[] stream = sendCommand((byte) 0xB9, flags, new byte[] {});
		return stream;
	}

	/**
	 * In this command ,privacy mode is set. In this mode the only command
	 * working is getrandomNumber command only ,other commands such as
	 * inventoryread are suppressed.
	 * <b>Caution: Any parameter not equal to 20h will force this command to be
	 * NACKed without execution.</b>
	 *
	 * @deprecated replaced by {@link #enablePrivacy(byte)}
	 * @return TagResponse: empty data field.
	 */
	@Override
	@Deprecated
	public byte[] enablePrivacy() {
		byte[] stream = sendCommand((byte) 0xBA, (byte) 0x20,
				new byte[] {});
		return stream;
	}

	/**
	 * In this command , privacy mode is set. In this mode the only command
	 * working is getrandomNumber command only ,other commands such as
	 * inventoryread are suppressed.
	 *
	 * @param flags
	 *            : Command specific flags. Certain bits to be set to specified
	 *            value. To decide values refer Icode documentation.
	 * @return TagResponse: emplty data field.
	 */
	@Override
	public byte[] enablePrivacy(byte flags) {
		IcodeCommandValidator.assertFlagsValid(flags);
		byte[] stream = sendCommand((byte) 0xBA, flags, new byte[] {});
		return stream;
	}

}
