/*
 * Validates the key number when the object is constructed and sends it as the single header byte
 * of a 0x90/0x64 command. Only the first reply byte is kept as the result. Both communication
 * modes follow the MAC flag, and no authentication is required.
 */
package com.ralvelor.nfclib.desfire;

/**
 * Generates the APDU for NXP proprietary Get Key Version Command, handles the
 * response and returns the key version to the application.
 */
class MFPGetKeyVersionCommand extends AbstractMIFAREPrimeCommand
{

	private final byte keyNumber;
	private byte getKeyVersionResponseData;

	MFPGetKeyVersionCommand(byte keyNumber)
	{
		// Validation runs in the constructor, so a key number that fails it fails before any APDU
		// is built.
		ParameterValidator.validateGetKeyVersionKeyNumber(keyNumber);
		this.keyNumber = keyNumber;
	}

	@Override
	public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat aPDUFormat)
	{
        MIFAREPrimeAPDU mifarePrimeAPDU = new MIFAREPrimeAPDU((byte) 0x90, (byte) 0x64, (byte) 0, (byte) 0);
		mifarePrimeAPDU.setCommandHeader(new byte[] { keyNumber });
		return mifarePrimeAPDU;
	}

	@Override
	public boolean isAuthenticationRequired()
	{
		return false;
	}

	@Override
	public MFPCard.CommunicationMode getCommandCommunicationMode(boolean isMACUsedForAPDUTransmission)
	{
		if (isMACUsedForAPDUTransmission) {
			return MFPCard.CommunicationMode.MAC;
		} else {
			return MFPCard.CommunicationMode.Plain;
		}
	}

	@Override
	public MFPCard.CommunicationMode getResponseCommunicationMode(boolean isMACUsedForAPDUTransmission)
	{
		if (isMACUsedForAPDUTransmission) {
			return MFPCard.CommunicationMode.MAC;
		} else {
			return MFPCard.CommunicationMode.Plain;
		}
	}

	@Override
	public Object returnResponse()
	{
		return getKeyVersionResponseData;
	}

	@Override
	public void handleResponse(ResponseAPDU responseAPDU)
	{
		Error.checkForISO7816Error(responseAPDU.getResponseCode());
		// Only byte 0 of the reply is kept and any further bytes are ignored; an empty reply makes
		// this index throw. returnResponse boxes the value as a Byte and gives 0 before a response
		// has been handled.
		getKeyVersionResponseData = responseAPDU.getResponseData()[0];
		setExecutionOver(true);
	}

}
