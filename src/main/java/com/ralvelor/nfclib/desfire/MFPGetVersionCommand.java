/*
 * Sends a 0x90/0x60 command with no header data and keeps the whole reply unparsed. Both
 * communication modes follow the MAC flag, and no authentication is required.
 */
package com.ralvelor.nfclib.desfire;

/**
 * Generates the GetVersion APDU, handles the response from DESFire and
 * returns the raw version data to the application.
 */
class MFPGetVersionCommand extends AbstractMIFAREPrimeCommand
{
	private byte[] mGetVersionData;

	@Override
	public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat aPDUFormat)
	{
        MIFAREPrimeAPDU mifarePrimeAPDU = new MIFAREPrimeAPDU((byte) 0x90, (byte) 0x60, (byte) 0, (byte) 0);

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
		return mGetVersionData;
	}

	@Override
	public void handleResponse(ResponseAPDU responseAPDU)
	{
		Error.checkForISO7816Error(responseAPDU.getResponseCode());
		// Execution is marked over before the data is stored, so the field holds the reply only
		// once this method has returned.
		setExecutionOver(true);
		mGetVersionData = responseAPDU.getResponseData();
	}
}
