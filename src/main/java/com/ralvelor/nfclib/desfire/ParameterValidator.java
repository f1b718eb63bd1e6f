/*
 * Checks the arguments of the MIFARE Prime APIs, turning each broken rule into a UsageException
 * through one private check helper whose message names the rule. The checks cover key and file
 * numbers, lengths of keys, PCD capabilities, DF names and file identifiers, read ranges against a
 * file's size, and value and renaming configurations. Composite checks call the simpler ones
 * first, so the first failing rule decides the message; Error supplies the strings, sometimes with
 * a name or file type appended.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.ndef.INdefMessage;

/**
 * Checks the parameters of the MIFARE Prime (NTAG 424 DNA, DESFire Light) APIs; each check throws
 * a {@link UsageException} for an invalid parameter.
 */
final class ParameterValidator {

	/**
	 * Bounds are inclusive: key numbers 0..4 and file numbers 0..31 pass.
	 */
	private static final int MAX_KEY_NUMBER = 0x04;
	private static final int MAX_FILE_NUMBER = 31;
	/**
	 * NTAG 424 DNA accepts only files 1 to 3, and SDM may be enabled only on file 2.
	 */
	private static final int NTAG424DNA_FIRST_FILE_NUMBER = 0x01;
	private static final int NTAG424DNA_LAST_FILE_NUMBER = 0x03;
	private static final int NTAG424DNA_SDM_FILE_NUMBER = 0x02;
	private static final int KEY_LENGTH = 16;
	private static final int MAX_PCD_CAPABILITIES_LENGTH = 6;
	private static final int PDCAP2_DATA_LENGTH = 2;
	private static final int MAX_DFNAME_LENGTH = 16;
	private static final int FILE_IDENTIFIER_LENGTH = 2;
	private static final int MAX_FAILED_AUTHENTICATION_LIMIT = 0xFFFF;

	private static void check(boolean valid, String message) {
		if (!valid) {
			throw new UsageException(message);
		}
	}

	private static void validateKeyNumber(int keyNumber) {
		check(keyNumber >= 0 && keyNumber <= MAX_KEY_NUMBER, Error.INVALID_KEY_NUMBER);
	}

	private static void validateFileNumber(int fileNumber) {
		check(fileNumber >= 0 && fileNumber <= MAX_FILE_NUMBER, Error.INVALID_FILE_NUMBER);
	}

	/**
	 * Runs the non-first checks, then lets PCD capabilities be null or at most six bytes, an empty
	 * array included.
	 */
	static void validateAuthenticateEV2FirstParams(int keyNumber, IKeyData keyData, byte[] pcdCapabilities) {
		validateAuthenticateEV2NonFirst(keyNumber, keyData);
		check(pcdCapabilities == null || pcdCapabilities.length <= MAX_PCD_CAPABILITIES_LENGTH, Error.INVALID_PARAMS);
	}

	static void validateAuthenticateEV2NonFirst(int keyNumber, IKeyData keyData) {
		validateKeyNumber(keyNumber);
		check(keyData != null, Error.INVALID_KEYDATA);
	}

	static void validateAuthenticateLRPFirstParams(int keyNumber, byte[] keyData, byte[] pcdCapabilities) {
		validateAuthenticateLRPNonFirstParams(keyNumber, keyData);
		check(pcdCapabilities == null || pcdCapabilities.length <= MAX_PCD_CAPABILITIES_LENGTH, Error.INVALID_PARAMS);
	}

	/**
	 * Unlike the EV2 check, which only rejects a null IKeyData, the LRP key is raw bytes and must
	 * be exactly 16 long.
	 */
	static void validateAuthenticateLRPNonFirstParams(int keyNumber, byte[] keyData) {
		validateKeyNumber(keyNumber);
		check(keyData != null && keyData.length == KEY_LENGTH, Error.INVALID_KEYDATA);
	}

	static void validateGetKeyVersionKeyNumber(byte keyNumber) {
		validateKeyNumber(keyNumber);
	}

	/**
	 * The key must not be null; its length is read without a null check.
	 */
	static void validateKeyLength(byte[] key) {
		check(key.length == KEY_LENGTH, Error.INVALID_KEY_LENGTH);
	}

	static void validateNotNull(MFPCard.CommunicationMode communicationMode) {
		check(communicationMode != null, Error.COMM_MODE_CANNOT_BE_NULL);
	}

	/**
	 * Null gets its own message; Unknown is then rejected as an invalid parameter.
	 */
	static void validateCommunicationMode(MFPCard.CommunicationMode communicationMode) {
		validateNotNull(communicationMode);
		check(communicationMode != MFPCard.CommunicationMode.Unknown, Error.INVALID_PARAMS);
	}

	static void validateNotNull(INdefMessage ndefMessage) {
		check(ndefMessage != null, Error.INVALID_PARAMS);
	}

	static void validateNotNull(byte[] data) {
		check(data != null, Error.INVALID_PARAMS);
	}

	/**
	 * Passes only non-null data with at least one byte, whereas validateNotNull(byte[]) accepts an
	 * empty array.
	 */
	static void validateNullOrEmpty(byte[] data) {
		check(data != null && data.length > 0, Error.INVALID_PARAMS);
	}

	static void validateNonNegative(int value, String name) {
		check(value >= 0, Error.INVALID_PARAMS + name);
	}

	static void validateHardwareOptionForNull(MFPCard.HardwareOption option) {
		check(option != null, Error.INVALID_PARAMS);
	}

	static void validatePDCap2DataLength(byte[] pdCap2Data) {
		check(pdCap2Data != null && pdCap2Data.length == PDCAP2_DATA_LENGTH, Error.INVALID_PARAMS);
	}

	static void validateSetConfigDataGeneration(byte[] configData, String message) {
		check(configData != null && configData.length > 0, message);
	}

	static void validateFileDFName(byte[] dfName) {
		check(dfName != null && dfName.length > 0 && dfName.length <= MAX_DFNAME_LENGTH, Error.INVALID_DFNAME_LENGTH);
	}

	static void validateFileIdentifier(byte[] fileIdentifier) {
		check(fileIdentifier != null && fileIdentifier.length == FILE_IDENTIFIER_LENGTH, Error.INVALID_ISOFileID);
	}

	static void validateNTAG424DNAFileNumber(int fileNumber) {
		check(fileNumber >= NTAG424DNA_FIRST_FILE_NUMBER && fileNumber <= NTAG424DNA_LAST_FILE_NUMBER,
				Error.INVALID_PARAMS);
	}

	static void validateNTAG424TTDNAFileNumber(int fileNumber) {
		validateNTAG424DNAFileNumber(fileNumber);
	}

	/**
	 * With SDM disabled any file number passes; with it enabled only file 2 does.
	 */
	static void validateNTAG424DNASDMOptions(int fileNumber, boolean isSDMEnabled) {
		check(!isSDMEnabled || fileNumber == NTAG424DNA_SDM_FILE_NUMBER, Error.INVALID_PARAMS);
	}

	static void validateFileSettings(NTAG424DNAFileSettings fileSettings) {
		check(fileSettings != null, Error.FILE_SETTINGS_CANNOT_BE_NULL);
	}

	static void validateNTAG424DNATTFileSettings(NTAG424DNATTFileSettings fileSettings) {
		check(fileSettings != null, Error.FILE_SETTINGS_CANNOT_BE_NULL);
	}

	static void validateDataFileType(NTAG424DNAFileSettings fileSettings) {
		check(fileSettings.getFileType() == MFPDESFireFile.FileType.DATA_FILE,
				Error.FILE_IS_NOT_TYPE_OF + MFPDESFireFile.FileType.DATA_FILE.getFileType());
	}

	static void validateDataFileType(NTAG424DNATTFileSettings fileSettings) {
		check(fileSettings.getFileType() == MFPDESFireFile.FileType.DATA_FILE,
				Error.FILE_IS_NOT_TYPE_OF + MFPDESFireFile.FileType.DATA_FILE.getFileType());
	}

	static int readDataGetFileSize(NTAG424DNAFileSettings fileSettings) {
		return fileSettings.fileSize;
	}

	static int readDataGetFileSize(NTAG424DNATTFileSettings fileSettings) {
		return fileSettings.fileSize;
	}

	/**
	 * The offset must lie in [0, maxDataSize) and offset + length must not exceed maxDataSize: for
	 * a 32 byte file, offset 30 with length 2 passes (32 <= 32), length 3 fails with
	 * LENGTH_OUT_OF_RANGE and offset 32 fails with INVALID_OFFSET; with maxDataSize 0 every offset
	 * fails.
	 */
	static void validateReadDataParams(MFPCard.CommunicationMode communicationMode, byte fileNumber, int offset,
			int length, int maxDataSize) {
		validateNotNull(communicationMode);
		validateFileNumber(fileNumber);
		check(offset >= 0 && offset < maxDataSize, Error.INVALID_OFFSET);
		check(length >= 0 && offset + length <= maxDataSize, Error.LENGTH_OUT_OF_RANGE);
	}

	/**
	 * Null settings and settings that are not DataFileSettings are rejected before the cast; then
	 * the settings' own communication mode and fileSize feed the range check.
	 */
	static void validateReadDataParamsWithFileSettings(byte fileNumber, int offset, int length,
			MFPDESFireFile.FileSettings fileSettings) {
		check(fileSettings != null, Error.FILE_SETTINGS_CANNOT_BE_NULL);
		check(fileSettings instanceof MFPDESFireFile.DataFileSettings,
				Error.FILE_IS_NOT_TYPE_OF + MFPDESFireFile.FileType.DATA_FILE.getFileType());
		validateReadDataParams(fileSettings.getCommunicationMode(), fileNumber, offset, length,
				((MFPDESFireFile.DataFileSettings) fileSettings).fileSize);
	}

	/**
	 * Only a lower bound on the offset here; the data must be non-null and non-empty.
	 */
	static void validateUpdateBinaryParamsFor424DNA(int offset, byte[] data) {
		check(offset >= 0, Error.INVALID_OFFSET);
		validateNullOrEmpty(data);
	}

	/**
	 * failureLimit must be non-negative, maximumFailureLimit at most 0xFFFF, and failureLimit no
	 * larger than it: 10 against a maximum of 5 fails with INVALID_LOWER_LIMIT.
	 */
	static void validateSetFailedAuthenticationParams(boolean enabled, int failureLimit, int maximumFailureLimit) {
		check(failureLimit >= 0 && maximumFailureLimit <= MAX_FAILED_AUTHENTICATION_LIMIT, Error.INVALID_PARAMS);
		check(failureLimit <= maximumFailureLimit, Error.INVALID_LOWER_LIMIT);
	}

	/**
	 * Checked in order: config present, file number, lower <= upper, then value inside the limits;
	 * with limits 0 and 100, both 150 and -1 fail with INVALID_VALUE.
	 */
	static void validateSetValueConfigParams(ValueFileConfigurationStructure config) {
		check(config != null, Error.VALUE_FILE_CONFIG_NULL);
		validateFileNumber(config.getFileNumber());
		check(config.getLowerLimit() <= config.getUpperLimit(), Error.INVALID_LOWER_LIMIT);
		check(config.getValue() >= config.getLowerLimit() && config.getValue() <= config.getUpperLimit(),
				Error.INVALID_VALUE);
	}

	static void validateFileRenamingConfiguration(FileRenamingConfigurationStructure config) {
		check(config != null, Error.INVALID_PARAMS);
		validateFileNumber(config.getFirstFileOldNumber());
		validateFileNumber(config.getFirstFileNewNumber());
		// A second new number of -1 marks a single-file rename; any other value makes both second
		// file numbers checked.
		boolean isSecondFilePresent = config.getSecondFileNewNumber() != -1;
		if (isSecondFilePresent) {
			validateFileNumber(config.getSecondFileOldNumber());
			validateFileNumber(config.getSecondFileNewNumber());
		}
		// If either new ID is given, the first must be exactly two bytes, so a second ID without a
		// first fails; the second ID is checked only for a two-file rename.
		if (config.getFirstFileNewID() != null || config.getSecondFileNewID() != null) {
			validateFileIdentifier(config.getFirstFileNewID());
			if (isSecondFilePresent) {
				validateFileIdentifier(config.getSecondFileNewID());
			}
		}
	}
}
