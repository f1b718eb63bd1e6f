package com.ralvelor.nfclib.desfire;

/**
 * The data structure class for constructing configuration data for physical value files in the PICC.
 *
 */
public final class ValueFileConfigurationStructure {

	/**
	 * File number
	 */
	private final int fileNumber;
	/**
	 * Lower limit for the value in the range of 0x80000000 to 0x7FFFFFFF
	 */
	private final int lowerLimit;
	
	/**
	 * Upper limit for the value in the range of 0x80000000 to 0x7FFFFFFF
	 */
	private final int upperLimit;
	
	/**
	 * value
	 */
	private final int value;
	
	/**
	 * Set the option to set Get Value command to free access
	 */
	private final boolean setFreeAccessToGetValueCommand;
	
	/**
	 * Set the option to enable limited credit command
	 */
	private final boolean enableLimitedCreditCommand;

	/**
	 * Generates an instance of the sub-file configuration structure with the given configuration parameters.
	 * 
	 * @param fileNumber
	 *            File Number of the target sub-file
	 * @param lowerLimit
	 *            Lower limit for the value(possible values 0x80000000 - 0x7FFFFFFF)
	 * @param upperLimit
	 *            Upper limit for the value(possible values 0x80000000 - 0x7FFFFFFF)
	 * @param value
	 *            Initial value(possible values 0x80000000 - 0x7FFFFFFF)
	 * @param isSetFreeAccessToGetValueCommand
	 *            Set the option to set Get Value command to free access(possible values, true if free access should be provided)
	 * @param isEnableLimitedCreditCommand
	 *            Set the option to enable limited credit command(possible values, true if limited credit should be enabled)
	 * @return Instance of the sub-file configuration structure
	 */
	public static ValueFileConfigurationStructure getInstance(int fileNumber, int lowerLimit, int upperLimit, int value,
			boolean isSetFreeAccessToGetValueCommand, boolean isEnableLimitedCreditCommand) {

		return new ValueFileConfigurationStructure(fileNumber, lowerLimit, upperLimit, value,
				isSetFreeAccessToGetValueCommand, isEnableLimitedCreditCommand);
	}

	private ValueFileConfigurationStructure(int fileNumber, int lowerLimit, int upperLimit, int value,
			boolean isSetFreeAccessToGetValueCommand, boolean isEnableLimitedCreditCommand) {
		this.fileNumber = fileNumber;
		this.lowerLimit = lowerLimit;
		this.upperLimit = upperLimit;
		this.value = value;
		this.setFreeAccessToGetValueCommand = isSetFreeAccessToGetValueCommand;	
		this.enableLimitedCreditCommand = isEnableLimitedCreditCommand;
	}

	/**
	 * Get the file number of the sub-file
	 * 
	 * @return File Number of the target sub-file
	 */
	public final int getFileNumber() {
		return fileNumber;
	}

	/**
	 * Get the configured lower limit of the value in the value sub-file
	 * 
	 * @return the configured lower limit
	 */
	public final int getLowerLimit() {
		return lowerLimit;
	}

	/**
	 * Get the configured upper limit of the value in the value sub-file
	 * 
	 * @return the configured upper limit
	 */
	public final int getUpperLimit() {
		return upperLimit;
	}

	/**
	 * Get the configured starting value of the value sub-file
	 * 
	 * @return the configured starting value
	 */
	public final int getValue() {
		return value;
	}

	
	/**
	 * Get the setting of the Free access option for Get Value command.
	 * 
	 * @return true if free access for Get Value command is set
	 */
	public final boolean isSetFreeAccessToGetValueCommand() {
		return setFreeAccessToGetValueCommand;
	}

	/**
	 * Get the setting of the Limited Credit option
	 * 
	 * @return true of limited credit option is set
	 */
	public final boolean isEnableLimitedCreditCommand() {
		return enableLimitedCreditCommand;
	}

	/**
	 * Generate the byte array representation of object for communicating with the PICC
	 * 
	 * @return the byte array representation of the object
	 */
	public final byte[] generateByteArrayRepresentation() {
		return null;
	}
}
