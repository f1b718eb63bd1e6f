/*
 * Builds a SetConfiguration APDU with the fixed option 0x02 in the command header and the caller's
 * user ATS bytes as command data. The command needs authentication and is sent encrypted, but its
 * response is read as plain rather than MAC-protected.
 */
package com.ralvelor.nfclib.desfire;

/**
 * UserATS command to be issued over MFPCard,
 * sent as SetConfiguration with option 0x02.
 * 
 */
@SuppressWarnings("rawtypes")
class MFPSetUserATSCommand extends AbstractMIFAREPrimeCommand{

	private final byte[] mData;
	
	/**
	 * The array is kept by reference and sent unchanged; no length or content check is done here.
	 */
	MFPSetUserATSCommand(byte[] ui8Data) {
		this.mData = ui8Data;
	}
	
	@Override
	public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat format) {
		MIFAREPrimeAPDU theAPDU = new MIFAREPrimeAPDU((byte)0x90,(byte)0x5C,(byte)0x00,(byte)0x00);
		theAPDU.setCommandHeader(new byte[]{(byte)0x02});
		theAPDU.setCommandData(mData);
		
		return theAPDU;
	}
	@Override
	public MFPCard.CommunicationMode getCommandCommunicationMode(boolean isLRPed) {
		return MFPCard.CommunicationMode.Encrypted;
	}

	@Override
	public MFPCard.CommunicationMode getResponseCommunicationMode(boolean isLRPed) {
		return MFPCard.CommunicationMode.Plain;
	}

	/**
	 * The response code is checked before the command is marked as executed.
	 */
	@Override
	public void handleResponse(ResponseAPDU responseApdu) {	
		Error.checkForISO7816Error(responseApdu.getResponseCode());
		setExecutionOver(true);
	}

	@Override
	public boolean isAuthenticationRequired() {
		return true;
	}
	@Override
	public Object returnResponse() {
		return null;
	}
}
