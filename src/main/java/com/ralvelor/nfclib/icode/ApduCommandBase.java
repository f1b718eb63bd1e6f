package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CustomModules;

/**
 * Base class for ICODE tags which send the shared custom commands.
 */
abstract class ApduCommandBase extends ICode implements IICodeCommon {

	ApduCommandBase(CustomModules getReader) {
		super(getReader);
	}

	/**
	 * Prefixes the data with the command byte and sends it as custom command 0xB3.
	 * @param command
	 * @param cmdBytes
	 * @param options
	 */
	final void transmitCommand(byte command, byte[] cmdBytes, byte options) {
		// The description lookup's result is not used. Validation throws before any bytes are
		// built if the options are invalid.
		IcodeCommandValidator.getDescription(options);
		IcodeCommandValidator.assertFlagsValid(options);

		// The command byte goes in front of the payload, so the frame is one byte longer. For
		// example, 3 data bytes produce a 4-byte frame.
		byte finalBytes[] = new byte[cmdBytes.length + 1];
		finalBytes[0] = command;
		System.arraycopy(cmdBytes, 0, finalBytes, 1, cmdBytes.length);

		// Both custom helpers build the same frame and differ only in this command code, 0xB3 here
		// and 0xB4 in apduExchange.
		byte customCommand = (byte) 0xB3;
		sendCommand(customCommand,options,finalBytes);
	}

	/**
	 * Prefixes the data with the ins byte and sends it as custom command 0xB4.
	 * @param ins
	 * @param data
	 * @param options
	 */
	final void apduExchange(byte ins, byte[] data, byte options) {
		IcodeCommandValidator.getDescription(options);
		IcodeCommandValidator.assertFlagsValid(options);

		// The ins byte comes first and the data follows unchanged. Empty data gives a one-byte
		// frame holding only ins.
		byte finalBytes[] = new byte[data.length + 1];
		finalBytes[0] = ins;
		System.arraycopy(data, 0, finalBytes, 1, data.length);

		byte customCommand = (byte) 0xB4;
		sendCommand(customCommand,options,finalBytes);
	}


	/**
	 * @deprecated
	 * Use {@link #getRandomNumber(byte)} instead.
	 * Gets a random number from the tag.
	 * 
	 * @return response from the tag.
	 */		
	@Override
	@Deprecated
	public byte[] getRandomNumber() {
		// Pass only one byte of flag
		return sendCommand((byte) 0xB2,(byte) 32,new byte[] {});
	}
	
	/**
	 * The deprecated variant sends the fixed option 32 without validating it. This variant checks
	 * the caller's options first.
	 */
	@Override
	public byte[] getRandomNumber(byte options) {
		IcodeCommandValidator.assertFlagsValid(options);
		return sendCommand((byte) 0xB2,options,new byte[] {});
	}

	/**
	 * @deprecated
	 * Use {@link IICodeCommon#passwordProtectEas(byte)} instead.
	 * 
	 * Password protects the EAS.
	 * 
	 */	
	@Override
	@Deprecated
	public byte[] passwordProtectEas() {
			return sendCommand((byte) 0xA6,(byte) 32, new byte[] {});
	}
	
	/**
	 * Same 0xA6 command as the deprecated form, but with caller options that are validated first.
	 */
	@Override
	public byte[] passwordProtectEas(byte options) {
		IcodeCommandValidator.assertFlagsValid(options);
			return sendCommand((byte) 0xA6,options, new byte[] {});
	}
}
