package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.strings.cipher.StringCipher;

/**
 * Helper class for SetConfig commands.
 * Exposes API for generating the configuration command data.
 * 
 */
public final class MFPSetConfigDataHelper {
	//option bytes.
	private static final byte OPTION_0 = 0x00;
	static final byte OPTION_1 = 0x01;
	static final byte OPTION_2 = 0x02;
	static final byte OPTION_3 = 0x03;
	private static final byte OPTION_4 = 0x04;
	private static final byte OPTION_5 = 0x05;
	static final byte OPTION_6 = 0x06;
	private static final byte OPTION_7 = 0x07;
	private static final byte OPTION_8 = 0x08;
	private static final byte OPTION_9 = 0x09;
	private static final byte OPTION_10 = 0x0A;
	private static final byte OPTION_11 = 0x0B;
	
	//key characters for decoding the stored strings.
	private static char stringKey0 = '\u3350';
	private static char stringKey1 = '\u6fd1';
	private static char stringKey2 = '\ubce8';
	private static char stringKey3 = '\uef9e';
	
	/**
	 * Create configuration data array for the file renaming option.
	 * @param configStrct {@linkplain FileRenamingConfigurationStructure} contains file renaming configuration details.
	 * @return byte array to be used with SetConfiguration for FileRenaming option.
	 */
	public static byte[] generateSetConfigDataForRenameFile(FileRenamingConfigurationStructure configStrct) {
		ParameterValidator.validateFileRenamingConfiguration(configStrct);
		
		boolean isOption1FileForSetConfig2nd = configStrct.getSecondFileNewNumber() != -1 ? true : false;
		
		int frame_size = 2;
		byte a_paramFlag = 0x00;
		
		//check if any option 1F {old-file-id, new-file-id} is present.
		boolean isOption1FilePresent = (configStrct.getFirstFileNewID() == null && configStrct.getSecondFileNewID() == null ? false : true);
		
		//check for paramFlags, file renumber options.
		//files to be renumbered.
		if (isOption1FilePresent) {
			a_paramFlag |= 0x01;
			frame_size += 2;
		}
		if (isOption1FileForSetConfig2nd) {
			a_paramFlag |= 0x02;
			//file numbers, plus the new file ID when file IDs are given.
			frame_size += isOption1FilePresent ? 4 : 2;
		}
		
		System.out.println(decodeString("").intern() + frame_size);
		
		byte[] ui8UtilityBuffer = null;
		byte[] a_SetConfig_Data = new byte[frame_size + 2]; 
		a_SetConfig_Data[0] = OPTION_8;
		a_SetConfig_Data[1] = a_paramFlag;
		
		//copy the files re-numbering configuration details
		int offset = 2;
		//old-file-id-1
		a_SetConfig_Data[offset++] = configStrct.getFirstFileOldNumber();
		a_SetConfig_Data[offset++] = configStrct.getFirstFileNewNumber();
		
		if (isOption1FilePresent) {
			ui8UtilityBuffer = CustomModules.getUtility().reverseBytes(configStrct.getFirstFileNewID());
			a_SetConfig_Data[offset++] = ui8UtilityBuffer[0];
			a_SetConfig_Data[offset++] = ui8UtilityBuffer[1];
		}
		
		//Old-file-id-2
		if (isOption1FileForSetConfig2nd) {
			a_SetConfig_Data[offset++] = configStrct.getSecondFileOldNumber();
			a_SetConfig_Data[offset++] = configStrct.getSecondFileNewNumber();
			//File-ID
			if (isOption1FilePresent) {
				ui8UtilityBuffer = CustomModules.getUtility().reverseBytes(configStrct.getSecondFileNewID());
				a_SetConfig_Data[offset++] = ui8UtilityBuffer[0];
				a_SetConfig_Data[offset++] = ui8UtilityBuffer[1];
			}
		}
		return a_SetConfig_Data;
	}
	
	/**
	 * Creates configuration data array for setting value file configuration.
	 * @param configStrct configuration details for the value file.
	 * @return configuration data array for value file.
	 */
	public static byte[] generateSetConfigDataForValueFile(ValueFileConfigurationStructure configStrct) {
		ParameterValidator.validateSetValueConfigParams(configStrct);
		
		byte fileNo = (byte) configStrct.getFileNumber();
		byte[] LowerLimit = CustomModules.getUtility().intToBytes(configStrct.getLowerLimit(), 4);
		byte[] UpperLimit = CustomModules.getUtility().intToBytes(configStrct.getUpperLimit(), 4);
		byte[] Value = CustomModules.getUtility().intToBytes(configStrct.getValue(), 4);
		boolean setFreeAccessConfigGetValue = configStrct.isSetFreeAccessToGetValueCommand();
		boolean enableLimitedCreditCommand = configStrct.isEnableLimitedCreditCommand();
		
		int ui8AccessConfig = 0;
		//calculate the access rights, which will be common for getValue, CreditLimited commands.
		if (setFreeAccessConfigGetValue ? true : false) {
			ui8AccessConfig = (enableLimitedCreditCommand ? 0x03 : 0x02);
		} else {
			ui8AccessConfig = (enableLimitedCreditCommand ? 0x01 : 0x00);
		}
		
		byte[] a_SetConfig_Data = new byte[1 + 14];
		a_SetConfig_Data[0] = OPTION_9;
		a_SetConfig_Data[1] = fileNo;
		//start at index 2, append lowerlimit to a_SetConfig_data
		System.arraycopy(LowerLimit, 0, a_SetConfig_Data, 2, 4);
		System.arraycopy(UpperLimit, 0, a_SetConfig_Data, 6, 4);
		System.arraycopy(Value, 0, a_SetConfig_Data, 10, 4);
		a_SetConfig_Data[14] = (byte)ui8AccessConfig; // set access-rights.
		
		return a_SetConfig_Data;
	}
	
	
	
	/**
	 * Create configuration data array for setting PICC configuration.
	 * @param blockDunpermanentChanges if set "true" the random ID setting given by randomIDType is applied.
	 * @param randomIDType supported type of random id {@linkplain MFPCard.RandomIDType}.
	 * @return configuration data array for PICC configuration.
	 */
	public static byte[] generatePICCConfiguration(final boolean blockDunpermanentChanges, MFPCard.RandomIDType randomIDType) {
		if (blockDunpermanentChanges && (null == randomIDType)) {
			throw new UsageException(decodeString("").intern());
		}
		
		int a_paramFlag = 0x00;
		if (blockDunpermanentChanges) {
			// Enable Random Id {single security level}.
			switch (randomIDType) {
					case ISOCompliantRandomID:
						a_paramFlag |= 0x02;
						break;
					case LegacyRandomID:
						a_paramFlag |= 0x22;
						break;
					default:
						// Do Nothing.
			}		
		}
		return new byte[] {OPTION_0, (byte) a_paramFlag};
	}
	
	/**
	 * Create configuration data array for setting secure messaging configuration.
	 * @param enableLrpedCommunication Enable LRPed secure messaging communication.
	 * @return configuration data array for secure messaging configuration.
	 */
	public static byte[] generateSecureMessagingConfig(final boolean enableLrpedCommunication) {
		byte[] ui8LrpedConfigData;
		
		if (enableLrpedCommunication) {
			ui8LrpedConfigData = new byte[] {OPTION_0, (byte) 0x04};
		} else {
			ui8LrpedConfigData = new byte[] {OPTION_0, (byte) 0x00};
		}
		
		return CustomModules.getUtility().append((byte)0x04, ui8LrpedConfigData);
	}
	
	/**
	 * Create configuration data array for setting failed authentication counter configuration.
	 * @param enableFailedAuthenticationCounter will set the failed authentication counter configuration settings.
	 * @param authenticationFailureLimit authentication failure limit.
	 * @param maximumAuthenticationFailureLimit maximum number of authentication failure limit. 
	 * @return configuration data array for failed authentication counter configuration.
	 */
	public static byte[] generateFailedAuthenticationCounterConfig(final boolean enableFailedAuthenticationCounter, 
			final int authenticationFailureLimit, final int maximumAuthenticationFailureLimit) 
	{
		boolean ui8EnableFiledAuthenticationCounter = false;
		byte[] ui8FiledAuthenticationCounterConfig;
		
		ParameterValidator.validateSetFailedAuthenticationParams(enableFailedAuthenticationCounter, authenticationFailureLimit, maximumAuthenticationFailureLimit);
		
		byte[] ui8LowerLimit = CustomModules.getUtility().intToBytes(authenticationFailureLimit, 2);
		byte[] ui8UpperLimit = CustomModules.getUtility().intToBytes(maximumAuthenticationFailureLimit, 2);
		
		if (enableFailedAuthenticationCounter  ? true : false) {
			ui8EnableFiledAuthenticationCounter = true;
		}
		
		ui8FiledAuthenticationCounterConfig = new byte[6];
		ui8FiledAuthenticationCounterConfig[0] = OPTION_10;
		ui8FiledAuthenticationCounterConfig[1] = (byte) (ui8EnableFiledAuthenticationCounter ? 0x01 : 0x00);
		
		System.arraycopy(ui8LowerLimit, 0, ui8FiledAuthenticationCounterConfig, 2, 2);
		System.arraycopy(ui8UpperLimit, 0, ui8FiledAuthenticationCounterConfig, 4, 2);
		
		return ui8FiledAuthenticationCounterConfig;
	}
	
	/**
	 * Creates configuration data array to set PICC hardware configuration.
	 * @param hardwareOptionToSet {@link MFPCard.HardwareOption} provides information of hardware options ,
	 * which needs to be set for the hardware.
	 * @return Hardware configuration data array
	 */
	public static byte[] generateHardwareConfigData (final MFPCard.HardwareOption hardwareOptionToSet) {
		int backModulationEnabled = 0x00;
		
		//set the hardware settings.
		switch (hardwareOptionToSet) {
			case StrongBackModulation:
				backModulationEnabled = 0x01;
				break;
			default:
				backModulationEnabled = 0x00;
				break;
		}
		
		return new byte [] {OPTION_11, (byte) backModulationEnabled};
	}
	
	/**
	 * Creates Configuration data array to set data in capability file.
	 * @param setProprietaryLegacy Proprietary legacy support is enabled or not.
	 * @param batchCapabilitySetting the two batch capability setting bytes.
	 * @return configuration data array for capability data file.
	 */
	public static byte[] generateCapabilityDataConfig(boolean setProprietaryLegacy, byte[] batchCapabilitySetting) {
		byte[] returnBuffer = new byte[ 5 + 6];
		
		returnBuffer[0] = OPTION_5;
	
		//set the Proprietary legacy support, in caps data.
		if (setProprietaryLegacy) {
			returnBuffer[5] = (0x00 != (returnBuffer[5] & (byte)0x01)) ? (byte)0x03 : (byte)0x02; 
		}
		
		returnBuffer[9] = batchCapabilitySetting[0];
		returnBuffer[10] = batchCapabilitySetting[1];
		
		return returnBuffer;
	}
	
	/**
	 * Set "TagTamper" feature.
	 * @param enableTagTamper "TagTamper" feature is enabled or disabled.
	 * @param securityLevel security level for the tag tamper feature setting
	 * @return configuration data for "TagTamper" feature
	 */
	public static byte[] generateTagTamperConfigData(boolean enableTagTamper, byte securityLevel) {
		byte[] result = new byte[3];
		
		result[0] = OPTION_7;
		
		result[1] = (byte) (enableTagTamper ? 0x01 : 0x00);
		
		result[2] = securityLevel;
		
		return result;
	}
	
	/**
	 * Decodes a stored string; the first decoded character holds the length of the text.
	 */
	private static String decodeString(String encoded) {
		char[] input = encoded != null ? encoded.toCharArray() : null;
		char[] output = new char[input.length];
		char[] pair = new char[2];
		
		for (int index = 0; index < input.length; index += 2) {
			pair[0] = input[index];
			pair[1] = input[index + 1];
			StringCipher.decipherPair(pair, stringKey0, stringKey1, stringKey2, stringKey3);
			output[index] = pair[0];
			output[index + 1] = pair[1];
		}
		
		return new String(output, 1, output[0]);
	}
}
