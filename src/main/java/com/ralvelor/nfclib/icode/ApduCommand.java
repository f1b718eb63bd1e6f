package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.interfaces.IApduHandler;

/**
 * Command made of a class byte, an instruction byte and optional data.
 */
final class ApduCommand {
	private byte cla;
	private byte ins;
	private byte[] data;

	/**
	 * Sends the command through the handler and checks the response status.
	 */
	public static ApduResponse exchange(IApduHandler icode, ApduCommand apdu) {
		// The handler returns the raw response, and parsing uses the command to read it.
		byte[] response = icode.apduExchange(apdu.getBytes());
		ApduResponse iso7816Response = ApduResponse.parse(response, apdu);

		// Any status other than success goes to the error handler with the extra bytes. The
		// response is still returned if that handler does not throw.
		if (!iso7816Response.isSuccess()) {
			ApduResponse.handleError(iso7816Response.getExtra());
		}
		return iso7816Response;
	}

	ApduCommand() {
	}

	/**
	 * Creates a command.
	 * 
	 * @param cla
	 * @param ins
	 * @param data
	 */
	ApduCommand(byte cla, byte ins, byte[] data) {
		this.cla = cla;
		this.ins = ins;
		this.data = data;
	}

	/**
	 * Turns the command into a byte array that can be sent to the card.
	 * 
	 * @return the command as a byte array
	 */
	final byte[] getBytes() {
		// counter is always 0, so the whole data array is copied. A null or empty array adds no
		// data.
		byte[] bytes = data;
		int counter = 0;
		// Data can be optional.
		int dataLength = bytes == null ? 0
				: bytes.length - counter == 0 ? 0 : bytes.length - counter;
		// The layout is cla, ins, then data. For example, 4 data bytes give a 6-byte command, and
		// no data gives a 2-byte command.
		byte[] command = new byte[2 + dataLength];
		if (dataLength != 0) {
			command[0] = cla;
			command[1] = ins;
			int index = 2;
			if (bytes != null && bytes.length != 0) {
				System.arraycopy(bytes, counter, command, index, dataLength);
			}
		} else {
			command[0] = cla;
			command[1] = ins;
		}
		return command;
	}

}
