package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

/**
 * This command changes one of the keys stored in the PICC.
 *
 */
class MFPChangeKeyCommand extends AbstractMIFAREPrimeCommand {
	/**
	 * Key number
	 */
	private final int keyNumber;
	/**
	 * current Key as a byte array
	 */
	private final byte[] currentKey;
	/**
	 * new Key
	 */
	private final byte[] newKey;
	/**
	 * Version of key
	 */
	private final byte newKeyVersion;

	/**
	 * Constructor for MFPChangeKeyCommand
	 * @param keyNumber Key number
	 * @param currentKey current key as a byte array
	 * @param newKey new Key
	 * @param newKeyVersion Version of key
	 */
	MFPChangeKeyCommand(int keyNumber, byte currentKey[], byte[] newKey, byte newKeyVersion) {
		this.keyNumber = keyNumber;
		this.currentKey = currentKey;
		this.newKey = newKey;
		this.newKeyVersion = newKeyVersion;

	}

	/**
	 * Function to generate raw APDU
	 * @param format APDU format - Extended/Short
	 * @return generated APDU
	 */
	@Override
	public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat format) {
		MIFAREPrimeAPDU apdu = new MIFAREPrimeAPDU((byte) 0x90, (byte) 0xC4, (byte) 0x0, (byte) 0x0);
		apdu.setCommandHeader(new byte[] { (byte) keyNumber });
		apdu.setCommandData(getKeydata());
		return apdu;
	}
	/**
	 * Generates key data command for change key
	 * @return Generated key data
	 */
	private byte[] getKeydata() {
		byte[] command = null;
		if (keyNumber == 0) {
			command = CustomModules.getUtility().append(newKey, newKeyVersion);
		} else {
			int crc32 = CustomModules.getUtility().crc32(newKey);
			byte[] tempData = CustomModules.getUtility().xor(newKey, currentKey );
			tempData = CustomModules.getUtility().append(tempData, newKeyVersion );
			tempData = CustomModules.getUtility().append(new byte[][] { tempData, CustomModules.getUtility().intToBytes(crc32, 4) });
			command = tempData;
		}
		return command;
	}
	/**
	 * Function to retrieve communication mode for Command
	 * @param isAuthPiccRequired True if PICC authentication is required, else False
	 * @return communication mode
	 */
	@Override
	public MFPCard.CommunicationMode getCommandCommunicationMode(boolean isAuthPiccRequired) {
		return MFPCard.CommunicationMode.Encrypted;
	}
	/**
	 * Function to retrieve communication mode for Response
	 * @param isAuthPiccRequired  True if PICC authentication is required, else False
	 * @return communication mode
	 */
	@Override
	public MFPCard.CommunicationMode getResponseCommunicationMode(boolean isAuthPiccRequired) {
		return MFPCard.CommunicationMode.Plain;
	}
	/**
	 * Handles response from the card
	 * @param response raw Response APDU
	 */
	@Override
	public void handleResponse(ResponseAPDU response) {
		Error.checkForISO7816Error(response.getResponseCode());
		setExecutionOver(true);
		MFPSecureMessagingManager.getIns().onChangeKeySuccessful(keyNumber);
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
