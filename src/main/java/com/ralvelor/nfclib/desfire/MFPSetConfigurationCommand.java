/*
 * Sends a SetConfiguration command whose option byte and data bytes come from the caller;
 * MFPSetConfigDataHelper can build that data. The option goes into the command header and the data
 * into the command body. The command needs authentication, is sent encrypted and expects a
 * MAC-protected response.
 */
package com.ralvelor.nfclib.desfire;

/**
 * SetConfiguration command to be issued over MFPCard.
 * The configuration data can be built with {@linkplain MFPSetConfigDataHelper}.
 * 
 */
@SuppressWarnings("rawtypes")
class MFPSetConfigurationCommand extends AbstractMIFAREPrimeCommand{

	private final byte option;
	private final byte[] ibuf;
	/**
	 * Both values are stored as given; the array is not copied, so later changes to it are what
	 * gets sent.
	 */
	MFPSetConfigurationCommand(byte option, byte[] ibuf){
		this.option=option;
		this.ibuf=ibuf;

	}
	@Override
	public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat format) {
		MIFAREPrimeAPDU apdu = new MIFAREPrimeAPDU((byte)0x90,(byte) 0x5C,(byte)0x00,(byte)0x00);
		apdu.setCommandHeader(new byte[] {option});
		apdu.setCommandData(ibuf);
		return apdu;
	}

	@Override
	public void handleResponse(ResponseAPDU responseApdu) {	
		// The status code is checked first, and the command is flagged as finished only after that
		// check returns.
		Error.checkForISO7816Error(responseApdu.getResponseCode());
		setExecutionOver(true);
	}

	@Override
	public MFPCard.CommunicationMode getCommandCommunicationMode(boolean isLRPed) {
		return MFPCard.CommunicationMode.Encrypted;
	}

	@Override
	public MFPCard.CommunicationMode getResponseCommunicationMode(boolean isLRPed) {
		return MFPCard.CommunicationMode.MAC;
	}

	@Override
	public boolean isAuthenticationRequired() {
		return true;
	}

	/**
	 * There is no payload to hand back; success shows only as handleResponse completing.
	 */
	@Override
	public Object returnResponse() {
		return null;
	}

}
