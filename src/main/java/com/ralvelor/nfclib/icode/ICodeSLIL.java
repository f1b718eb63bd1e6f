package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;

/**
 * This class holds all ICodeSLIL tag specific properties.
 * This class has all ICodeSLIL specific commands.
 */
public class ICodeSLIL extends ICodeCommandBase implements IICodeSLIL {
	ICodeSLIL(CustomModules module) {
		super(module);
		super.cardType = CardType.ICodeSLIL;
		super.blockSize = 0x04;
		super.numBlocks = 0x08;

	}

	/**
	 * Use this command to disable the security settings for Tags of this type
	 * permanently and enable reading and writing data in the auxiliary memory.
	 * <b>Caution: Any parameter not equal to 20h will force this command to be
	 * NACKed without execution.</b>
	 *
	 * @deprecated replaced by {@link #destroy(byte)}
	 * @return TagResponse: Empty Data Field
	 */
	@Override
	@Deprecated
	public byte[] destroy() {
		byte[] stream = sendCommand((byte) 0xB9, (byte) 0x20, new byte[] {});
		return stream;
	}

	/**
	 *
	 * Use this command to disable the security settings for Tags of this type
	 * permanently and enable reading and writing data in the auxiliary memory.
	 *
	 * @param flags
	 *            : ICODE Command Flags.
	 * @return TagResponse: Empty Data Field
	 */
	@Override
	public byte[] destroy(byte flags) {
		IcodeCommandValidator.assertPasswordFlagsValid(flags);
		IcodeCommandValidator.assertFlagsValid(flags);

		byte[] stream = sendCommand((byte) 0xB9, flags, new byte[] {});
		return stream;
	}

	/**
	 * Use this command to change to PRIVACY mode.<br>
	 * In the privacy mode the only command working is the GetRandomNumber
	 * command, the other commands such as the InventoryRead, are suppressed.
	 * <b>Caution: Any parameter not equal to 20h will force this command to be
	 * NACKed without execution.</b>
	 *
	 * @deprecated replaced by {@link #enablePrivacy(byte)}
	 * @return TagResponse: Empty Data Field
	 */
	@Override
	@Deprecated
	public byte[] enablePrivacy() {
		byte[] data = sendCommand((byte) 0xBA, (byte) 0x20,
				new byte[] {});
		return data;
	}

	/**
	 * Use this command to change to PRIVACY mode. In the privacy mode the only
	 * command working is the GetRandomNumber command, the other commands such
	 * as the InventoryRead, are suppressed.
	 *
	 * @param flags
	 *            : Command specific flags. Certain bits to be set to specified
	 *            value. To decide values refer Icode documentation.
	 * @return TagResponse: Empty Data Field
	 */
	@Override
	public byte[] enablePrivacy(byte flags) {
		IcodeCommandValidator.assertFlagsValid(flags);

		byte[] data = sendCommand((byte) 0xBA, flags, new byte[] {});
		return data;
	}
}
