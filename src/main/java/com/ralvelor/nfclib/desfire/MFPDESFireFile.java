/*
 * Models the files of the MIFARE Prime cards: FileType.get maps a file type byte read from a card
 * to one of four types, and FileSettings holds the communication mode and the four access rights
 * shared by all types. Each subclass constructor fixes the file type and adds that type's own
 * sizes, limits or key data, some through the constructor and some through setters called
 * afterwards. FileSettings.toByteArray packs the shared part into three bytes, and
 * ParameterValidator reads the package-private fileSize directly.
 */
package com.ralvelor.nfclib.desfire;

/**
 * File model of the MIFARE Prime (NTAG 424 DNA, DESFire Light) files: the file types and their settings.
 */
public class MFPDESFireFile {

	/**
	 * Type of a file.
	 */
	public enum FileType {
		DATA_FILE, VALUE_FILE, RECORD_FILE, TRANSACTION_MAC_FILE;

		/**
		 * Returns the constant's name, e.g. "DATA_FILE", which ParameterValidator appends to its
		 * type mismatch messages.
		 */
		public String getFileType() {
			return name();
		}

		/**
		 * Returns the file type of the given file type byte.
		 * @param fileType file type byte as read from the card
		 * @return the file type, null if unknown
		 */
		public static FileType get(byte fileType) {
			// Two codes each map to DATA_FILE (0x00, 0x01) and to RECORD_FILE (0x03, 0x04); any
			// other byte, including negative ones, falls to default and yields null, so callers
			// must check the result.
			switch (fileType) {
			case 0x00:
			case 0x01:
				return DATA_FILE;
			case 0x02:
				return VALUE_FILE;
			case 0x03:
			case 0x04:
				return RECORD_FILE;
			case 0x05:
				return TRANSACTION_MAC_FILE;
			default:
				return null;
			}
		}
	}

	/**
	 * Settings common to all files: communication mode and access rights.
	 */
	public static class FileSettings {
		FileType fileType;
		MFPCard.CommunicationMode communicationMode;
		byte readAccess;
		byte writeAccess;
		byte readWriteAccess;
		byte changeAccess;

		/**
		 * Package-private, so code outside the package builds settings only through the typed
		 * subclasses, each of which fixes fileType.
		 */
		FileSettings(FileType fileType, MFPCard.CommunicationMode communicationMode, byte readAccess,
				byte writeAccess, byte readWriteAccess, byte changeAccess) {
			this.fileType = fileType;
			this.communicationMode = communicationMode;
			this.readAccess = readAccess;
			this.writeAccess = writeAccess;
			this.readWriteAccess = readWriteAccess;
			this.changeAccess = changeAccess;
		}

		public MFPCard.CommunicationMode getCommunicationMode() {
			return communicationMode;
		}

		public FileType getFileType() {
			return fileType;
		}

		public byte getReadAccess() {
			return readAccess;
		}

		public byte getWriteAccess() {
			return writeAccess;
		}

		public byte getReadWriteAccess() {
			return readWriteAccess;
		}

		public byte getChangeAccess() {
			return changeAccess;
		}

		/**
		 * Returns the file option byte and the two access rights bytes of the settings.
		 * @param settings file settings
		 * @return file option, access rights (RW|Change, Read|Write)
		 */
		public static byte[] toByteArray(FileSettings settings) {
			// The first byte comes from MFPCardHelper for the communication mode; the next two
			// hold one access value per nibble, high nibble first, so readWrite 0x0E, change 0x00,
			// read 0x0E and write 0x0F give 0xE0 and 0xEF. Only the low four bits of changeAccess
			// and writeAccess count, and bits of readWriteAccess and readAccess above their low
			// nibble shift out of the byte on the cast, so each access value is meant to lie in
			// 0..15.
			return new byte[] { MFPCardHelper.getCommunicationCodeValue(settings.communicationMode),
					(byte) ((settings.readWriteAccess << 4) | (settings.changeAccess & 0x0F)),
					(byte) ((settings.readAccess << 4) | (settings.writeAccess & 0x0F)) };
		}
	}

	/**
	 * Settings of a data file.
	 */
	public static class DataFileSettings extends FileSettings {
		/**
		 * Zero until setFileSize is called;
		 * ParameterValidator.validateReadDataParamsWithFileSettings uses it as the upper bound, so
		 * at zero every read offset is rejected.
		 */
		int fileSize;

		public DataFileSettings(MFPCard.CommunicationMode communicationMode, byte readAccess, byte writeAccess,
				byte readWriteAccess, byte changeAccess) {
			super(FileType.DATA_FILE, communicationMode, readAccess, writeAccess, readWriteAccess, changeAccess);
		}

		public void setFileSize(int fileSize) {
			this.fileSize = fileSize;
		}
	}

	/**
	 * Settings of a record file.
	 */
	public static class RecordFileSettings extends FileSettings {
		/**
		 * All three start at zero and are filled only through their setters after construction.
		 */
		int recordSize;
		int maxNumberOfRecords;
		int currentNumberOfRecords;

		public RecordFileSettings(MFPCard.CommunicationMode communicationMode, byte readAccess, byte writeAccess,
				byte readWriteAccess, byte changeAccess) {
			super(FileType.RECORD_FILE, communicationMode, readAccess, writeAccess, readWriteAccess, changeAccess);
		}

		public void setRecordSize(int recordSize) {
			this.recordSize = recordSize;
		}

		public void setMaxNumberOfRecords(int maxNumberOfRecords) {
			this.maxNumberOfRecords = maxNumberOfRecords;
		}

		public void setCurrentNumberOfRecords(int currentNumberOfRecords) {
			this.currentNumberOfRecords = currentNumberOfRecords;
		}
	}

	/**
	 * Settings of a value file.
	 */
	public static class ValueFileSettings extends FileSettings {
		/**
		 * Set only through the constructor; of these, only getValueEnabled has a getter.
		 */
		int lowerLimit;
		int upperLimit;
		int limitedCreditValue;
		boolean limitedCreditValueEnabled;
		boolean getValueEnabled;

		public ValueFileSettings(MFPCard.CommunicationMode communicationMode, byte readAccess, byte writeAccess,
				byte readWriteAccess, byte changeAccess, int lowerLimit, int upperLimit, int limitedCreditValue,
				boolean limitedCreditValueEnabled, boolean getValueEnabled) {
			super(FileType.VALUE_FILE, communicationMode, readAccess, writeAccess, readWriteAccess, changeAccess);
			this.lowerLimit = lowerLimit;
			this.upperLimit = upperLimit;
			this.limitedCreditValue = limitedCreditValue;
			this.limitedCreditValueEnabled = limitedCreditValueEnabled;
			this.getValueEnabled = getValueEnabled;
		}

		public boolean isGetValueEnabled() {
			return getValueEnabled;
		}
	}

	/**
	 * Settings of a transaction MAC file.
	 */
	public static class TransactionMACFileSettings extends FileSettings {
		/**
		 * keyType and mTmKeyVersion are not constructor arguments: they stay null and zero until
		 * setKeyType and setTmKeyVersion are called.
		 */
		MFPCard.KeyType keyType;
		byte mTmKeyVersion;
		boolean isExcludeUnAuthenticatedOpEnabled;
		boolean isTMCLimitConfigEnabled;
		/**
		 * Holds the array passed in, and getTMCLimit returns that same array, so changes made on
		 * either side show through.
		 */
		private final byte[] tmcLimit;

		public TransactionMACFileSettings(MFPCard.CommunicationMode communicationMode,
				boolean isTMCLimitConfigEnabled, boolean isExcludeUnAuthenticatedOpEnabled, byte readAccess,
				byte writeAccess, byte readWriteAccess, byte changeAccess, byte[] tmcLimit) {
			super(FileType.TRANSACTION_MAC_FILE, communicationMode, readAccess, writeAccess, readWriteAccess,
					changeAccess);
			this.isTMCLimitConfigEnabled = isTMCLimitConfigEnabled;
			this.isExcludeUnAuthenticatedOpEnabled = isExcludeUnAuthenticatedOpEnabled;
			this.tmcLimit = tmcLimit;
		}

		public MFPCard.KeyType getKeyType() {
			return keyType;
		}

		public void setKeyType(MFPCard.KeyType keyType) {
			this.keyType = keyType;
		}

		public byte getTmKeyVersion() {
			return mTmKeyVersion;
		}

		public void setTmKeyVersion(byte tmKeyVersion) {
			this.mTmKeyVersion = tmKeyVersion;
		}

		public byte[] getTMCLimit() {
			return tmcLimit;
		}

		public boolean isExcludeUnAuthenticatedOpEnabled() {
			return isExcludeUnAuthenticatedOpEnabled;
		}

		public boolean isTMCLimitConfigEnabled() {
			return isTMCLimitConfigEnabled;
		}
	}
}
