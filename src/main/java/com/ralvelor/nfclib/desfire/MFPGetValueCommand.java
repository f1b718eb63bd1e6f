/*
 * Sends the file number as the header of a 0x90/0x6C command and turns the reply bytes into an int
 * through the shared utility. Whether authentication is needed depends on the value file settings
 * given at construction, not on the MAC flag, and that in turn decides both communication modes.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

/**
 * Generates the APDU for NXP proprietary GetValue Command, handles the response
 * and returns the value stored in the DESFire value file.
 */
class MFPGetValueCommand extends AbstractMIFAREPrimeCommand
{

	private final byte fileNumber;
	private int getValueResponseData;
	private final MFPDESFireFile.ValueFileSettings fileSettings;

	MFPGetValueCommand(byte fileNumber, MFPDESFireFile.ValueFileSettings fileSettings)
	{
		this.fileNumber = fileNumber;
		this.fileSettings = fileSettings;
	}

	@Override
	public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat aPDUFormat)
	{
        MIFAREPrimeAPDU mifarePrimeAPDU = new MIFAREPrimeAPDU((byte) 0x90, (byte) 0x6C, (byte) 0, (byte) 0);
		mifarePrimeAPDU.setCommandHeader(new byte[] { fileNumber });
		return mifarePrimeAPDU;
	}

	@Override
	public boolean isAuthenticationRequired()
	{
		// Authentication is needed only when free GetValue is disabled and neither the read access
		// nor the read-write access equals 14. For example, read access 14 on its own is enough to
		// skip authentication.
		if (!fileSettings.isGetValueEnabled()
				&& (fileSettings.getReadAccess() != 14)
				&& (fileSettings.getReadWriteAccess() != 14))
			return true;
		return false;
	}

	@Override
	public MFPCard.CommunicationMode getCommandCommunicationMode(boolean isMACUsedForAPDUTransmission)
	{

		// The MAC flag is ignored here: an authenticated command uses the file's own communication
		// mode, and any other command uses Plain.
		if (isAuthenticationRequired()) {
			return fileSettings.getCommunicationMode();
		} else {
			return MFPCard.CommunicationMode.Plain;
		}
	}

	@Override
	public MFPCard.CommunicationMode getResponseCommunicationMode(boolean isMACUsedForAPDUTransmission)
	{
		if (isAuthenticationRequired()) {
			return fileSettings.getCommunicationMode();
		} else {
			return MFPCard.CommunicationMode.Plain;
		}
	}

	@Override
	public Object returnResponse()
	{
		// Returns a boxed Integer, which is 0 before any response has been handled.
		return getValueResponseData;
	}

	@Override
	public void handleResponse(ResponseAPDU responseAPDU)
	{
		Error.checkForISO7816Error(responseAPDU.getResponseCode());
		getValueResponseData = CustomModules.getUtility().bytesToInt(responseAPDU.getResponseData());
		setExecutionOver(true);
	}

}
