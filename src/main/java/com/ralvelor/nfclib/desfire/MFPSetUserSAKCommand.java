/*
 * Builds a SetConfiguration APDU with the fixed option 0x03 and a two-byte payload of the user SAK
 * values. For example, sak1 0x20 and sak2 0x00 give the data {0x20, 0x00}. Authentication is
 * required, the command goes encrypted and the response comes back plain.
 */
package com.ralvelor.nfclib.desfire;

/**
 * UserSAK command to be issued over MFPCard,
 * sent as SetConfiguration with option 0x03.
 * 
 */
@SuppressWarnings("rawtypes")
class MFPSetUserSAKCommand extends AbstractMIFAREPrimeCommand{

	/**
	 * These fields are package-visible copies of the constructor arguments; changing them later
	 * does not alter mData.
	 */
	byte userSAK1 = 0x00;
	byte userSAK2 = 0x00;
	private final byte[] mData;
	
	MFPSetUserSAKCommand(byte sak1, byte sak2) {
		userSAK1 = sak1;
		userSAK2 = sak2;
		
		// The payload is built once here, so generateAPDU always sends the values given at
		// construction.
		mData = new byte[]{userSAK1, userSAK2};
	}
	
	@Override
	public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat format) {
		MIFAREPrimeAPDU theAPDU = new MIFAREPrimeAPDU((byte)0x90,(byte)0x5C,(byte)0x00,(byte)0x00);
		theAPDU.setCommandHeader(new byte[]{(byte)0x03});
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
