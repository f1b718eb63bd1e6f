package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

/**
 * Changes the configuration settings of a previously created file.
 */
class MFPChangeFileSettings extends AbstractMIFAREPrimeCommand {
	/**
	 * File number
	 */
	private final int fileNumber;
	/**
	 * Received as a part of response from the card
	 */
	private byte[] responseBytes;
	/**
	 * Desired file settings
	 */
	private final MFPDESFireFile.FileSettings fileSettings;
	/**
	 * Current file settings
	 */
	private final MFPDESFireFile.FileSettings currentFileSettings;

	/**
	 * Constructor of Class
	 * @param fileNumber File number
	 * @param fileSettings Desired file settings
	 * @param currentFileSettings Current file settings
	 */
	MFPChangeFileSettings(int fileNumber, MFPDESFireFile.FileSettings fileSettings,
			MFPDESFireFile.FileSettings currentFileSettings) {
		this.fileNumber = fileNumber;
		this.fileSettings = fileSettings;
		this.currentFileSettings = currentFileSettings;
	}

	/**
	 * Function to generate raw APDU
	 * @param format APDU format - Extended/Short
	 * @return generated APDU
	 */
	@Override
	public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat format) {
		MIFAREPrimeAPDU apdu = new MIFAREPrimeAPDU((byte) 0x90, (byte) 0x5F, (byte) 0x0, (byte) 0x0);
		apdu.setCommandHeader(new byte[] { (byte) fileNumber });

		byte[] commandData = generateFileSettingsBitMapForChangeFileSettings(fileSettings);
		if (fileSettings.getFileType() == MFPDESFireFile.FileType.TRANSACTION_MAC_FILE) {

			MFPDESFireFile.TransactionMACFileSettings settings = (MFPDESFireFile.TransactionMACFileSettings) fileSettings;

			if (settings.isExcludeUnAuthenticatedOpEnabled()) {
				commandData[0] = (byte) (commandData[0] | (byte) (0x01 << 4));
			}
			if (settings.isTMCLimitConfigEnabled()) {
				commandData[0] = (byte) (commandData[0] | (byte) (0x01 << 5));
			}
			if (settings.isTMCLimitConfigEnabled()) {
				commandData = CustomModules.getUtility().append(new byte[][] { commandData, settings.getTMCLimit() });
			}
		}
		if(fileSettings instanceof NTAG424DNAFileSettings){
			commandData = NTAG424DNAFileSettingsHelper.generateFileSettingBitMapForNTAG424DNA(commandData,fileSettings);
		}
		if(fileSettings instanceof NTAG424DNATTFileSettings){
			commandData = NTAG424DNATTFileSettingsHelper.generateFileSettingBitMapForNTAG424DNATT(commandData,fileSettings);
		}
		apdu.setCommandData(commandData);
		return apdu;
	}
	/**
	 * Function to check if the command requires authentication
	 * @return true if authentication is required, else false
	 */
	@Override
	public boolean isAuthenticationRequired() {
		return currentFileSettings.getChangeAccess() == 0x0e ? false : true;
	}
	/**
	 * Function to retrieve communication mode for Command
	 * @param isAuthPiccRequired True if PICC authentication is required, else False
	 * @return communication mode
	 */
	@Override
	public MFPCard.CommunicationMode getCommandCommunicationMode(boolean isAuthPiccRequired) {
		return isAuthenticationRequired() == true ? MFPCard.CommunicationMode.Encrypted : MFPCard.CommunicationMode.Plain;
	}
	/**
	 * Function to retrieve communication mode for Response
	 * @param isAuthPiccRequired  True if PICC authentication is required, else False
	 * @return communication mode
	 */
	@Override
	public MFPCard.CommunicationMode getResponseCommunicationMode(boolean isAuthPiccRequired) {
		return isAuthenticationRequired() == true ? MFPCard.CommunicationMode.Encrypted : MFPCard.CommunicationMode.Plain;
	}
	/**
	 * Returns response data
	 * @return response data
	 */
	@Override
	public Object returnResponse() {
		return responseBytes;
	}
	/**
	 * Handles response from the card
	 * @param response raw Response APDU
	 */
	@Override
	public void handleResponse(ResponseAPDU response) {
		Error.checkForISO7816Error(response.getResponseCode());

		responseBytes = response.getResponseData();
		setExecutionOver(true);
	}
	/**
	 * Function to retrieve file settings in  bitmap format
	 * @param settings FileSettings object
	 * @return file settings in  bitmap format
	 */
	private byte[] generateFileSettingsBitMapForChangeFileSettings(MFPDESFireFile.FileSettings settings) {
		return MFPDESFireFile.FileSettings.toByteArray(settings);
	}

}
