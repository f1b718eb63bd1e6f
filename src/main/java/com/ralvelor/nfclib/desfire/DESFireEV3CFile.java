/*
 * Models the settings of each DESFire EV3C file type as a small class hierarchy. A shared base
 * adds the MIFARE Classic file level support flag to the EV3 settings, and each file type gets a
 * subclass that fixes its EV3FileType and builds its own type-specific bytes through typeData.
 * Short constructors forward to the full ones, so every instance goes through the same base
 * constructor. The support flag and the transaction MAC counter limit are not constructor
 * arguments and are set afterwards through setters.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

/**
 * File model of the DESFire EV3C files: the DESFire EV3 file settings plus the MIFARE Classic file level support.
 */
public class DESFireEV3CFile {

	/**
	 * Settings common to all files; see {@link DESFireEV3File.EV3FileSettings}.
	 */
	public abstract static class EV3CFileSettings extends DESFireEV3File.EV3FileSettings {
		/**
		 * Starts false on every instance and is changed only through the setter.
		 */
		private boolean mifareClassicFileLevelSupport;

		/**
		 * Package-private, so only the subclasses in this package choose the file type. The access
		 * bytes and additional access rights are passed straight to the EV3 base.
		 */
		EV3CFileSettings(DESFireEV3File.EV3FileType type, IDESFireEV1.CommunicationType comSettings, byte readAccess, byte writeAccess,
				byte readWriteAccess, byte changeAccess,
				byte numberOfAdditionalAccessConditions, byte[] additionalAccessRights) {
			super(type, comSettings, readAccess, writeAccess, readWriteAccess, changeAccess, numberOfAdditionalAccessConditions, additionalAccessRights);
		}

		public boolean isMifareClassicFileLevelSupportEnabled() {
			return mifareClassicFileLevelSupport;
		}

		public void setMifareClassicFileLevelSupport(boolean mifareClassicFileLevelSupport) {
			this.mifareClassicFileLevelSupport = mifareClassicFileLevelSupport;
		}
	}

	/**
	 * Settings of a data file: the file size (the SDM settings are in {@link DESFireEV3File.EV3FileSettings}).
	 */
	public abstract static class EV3CDataFileSettings extends EV3CFileSettings {
		/**
		 * Size of a standard or backup data file, written in three bytes by typeData.
		 */
		int fileSize;

		EV3CDataFileSettings(DESFireEV3File.EV3FileType type, IDESFireEV1.CommunicationType comSettings, byte readAccess, byte writeAccess,
				byte readWriteAccess, byte changeAccess, int fileSize,
				byte numberOfAdditionalAccessConditions, byte[] additionalAccessRights) {
			super(type, comSettings, readAccess, writeAccess, readWriteAccess, changeAccess,
					numberOfAdditionalAccessConditions, additionalAccessRights);
			this.fileSize = fileSize;
		}

		@Override
		byte[] typeData() {
			// Only the file size makes up the type-specific bytes of a data file. The standard and
			// backup subclasses share this encoding and differ only in the file type they pass up.
			return CustomModules.getUtility().intToBytes(fileSize, 3);
		}
	}

	public static class StdEV3CDataFileSettings extends EV3CDataFileSettings {
		public StdEV3CDataFileSettings(IDESFireEV1.CommunicationType comSettings, byte readAccess, byte writeAccess,
				byte readWriteAccess, byte changeAccess, int fileSize) {
			// Shorthand with zero additional access conditions and no additional access rights;
			// the other short constructors in this file use the same two defaults.
			this(comSettings, readAccess, writeAccess, readWriteAccess, changeAccess, fileSize, (byte) 0, null);
		}

		public StdEV3CDataFileSettings(IDESFireEV1.CommunicationType comSettings, byte readAccess, byte writeAccess,
				byte readWriteAccess, byte changeAccess, int fileSize,
				byte numberOfAdditionalAccessConditions, byte[] additionalAccessRights) {
			super(DESFireEV3File.EV3FileType.DataStandard, comSettings, readAccess, writeAccess, readWriteAccess, changeAccess, fileSize, numberOfAdditionalAccessConditions, additionalAccessRights);
		}
	}

	public static class BackupEV3CDataFileSettings extends EV3CDataFileSettings {
		public BackupEV3CDataFileSettings(IDESFireEV1.CommunicationType comSettings, byte readAccess, byte writeAccess,
				byte readWriteAccess, byte changeAccess, int fileSize) {
			this(comSettings, readAccess, writeAccess, readWriteAccess, changeAccess, fileSize, (byte) 0, null);
		}

		public BackupEV3CDataFileSettings(IDESFireEV1.CommunicationType comSettings, byte readAccess, byte writeAccess,
				byte readWriteAccess, byte changeAccess, int fileSize,
				byte numberOfAdditionalAccessConditions, byte[] additionalAccessRights) {
			super(DESFireEV3File.EV3FileType.DataBackup, comSettings, readAccess, writeAccess, readWriteAccess, changeAccess, fileSize, numberOfAdditionalAccessConditions, additionalAccessRights);
		}
	}

	/**
	 * Settings of a value file.
	 */
	public static class ValueFileSettings extends EV3CFileSettings {
		/**
		 * The lower limit, the upper limit and the limited credit value are each written as four
		 * bytes by typeData.
		 */
		int lowerLimit;
		int upperLimit;
		int limitedCreditValue;
		boolean limitedCreditValueEnabled;
		boolean getFreeValueEnabled;

		public ValueFileSettings(IDESFireEV1.CommunicationType comSettings, byte readAccess, byte writeAccess,
				byte readWriteAccess, byte changeAccess, int lowerLimit,
				int upperLimit, int limitedCreditValue, boolean limitedCreditValueEnabled, boolean getFreeValueEnabled) {
			this(comSettings, readAccess, writeAccess, readWriteAccess, changeAccess, lowerLimit, upperLimit, limitedCreditValue,
					limitedCreditValueEnabled, getFreeValueEnabled, (byte) 0, null);
		}

		public ValueFileSettings(IDESFireEV1.CommunicationType comSettings, byte readAccess, byte writeAccess,
				byte readWriteAccess, byte changeAccess, int lowerLimit,
				int upperLimit, int limitedCreditValue, boolean limitedCreditValueEnabled, boolean getFreeValueEnabled,
				byte numberOfAdditionalAccessConditions, byte[] additionalAccessRights) {
			// Value files carry no size, so the base gets only the access data, and the limits and
			// flags are kept here for typeData.
			super(DESFireEV3File.EV3FileType.Value, comSettings, readAccess, writeAccess, readWriteAccess, changeAccess, numberOfAdditionalAccessConditions, additionalAccessRights);
			this.lowerLimit = lowerLimit;
			this.upperLimit = upperLimit;
			this.limitedCreditValue = limitedCreditValue;
			this.limitedCreditValueEnabled = limitedCreditValueEnabled;
			this.getFreeValueEnabled = getFreeValueEnabled;
		}

		@Override
		byte[] typeData() {
			// Bit 0x01 is limitedCreditValueEnabled and bit 0x02 is getFreeValueEnabled. With both
			// enabled the byte is 0x03, with only getFreeValueEnabled it is 0x02, and with neither
			// it is 0x00.
			byte flags = (byte) ((limitedCreditValueEnabled ? 0x01 : 0) | (getFreeValueEnabled ? 0x02 : 0));
			// The result is thirteen bytes: lower limit, upper limit and limited credit value at
			// four bytes each, then the flags byte.
			return CustomModules.getUtility().append(new byte[][] { CustomModules.getUtility().intToBytes(lowerLimit, 4),
					CustomModules.getUtility().intToBytes(upperLimit, 4), CustomModules.getUtility().intToBytes(limitedCreditValue, 4),
					{ flags } });
		}
	}

	/**
	 * Settings of a record file.
	 */
	public abstract static class RecordFileSettings extends EV3CFileSettings {
		/**
		 * Size of one record, written in three bytes by typeData.
		 */
		int recordSize;
		int maxNumberOfRecords;
		/**
		 * Kept with the settings but not written by typeData, which encodes only recordSize and
		 * maxNumberOfRecords.
		 */
		int currentNumberOfRecords;

		RecordFileSettings(DESFireEV3File.EV3FileType type, IDESFireEV1.CommunicationType comSettings, byte readAccess, byte writeAccess,
				byte readWriteAccess, byte changeAccess, int recordSize,
				int maxNumberOfRecords, int currentNumberOfRecords, byte numberOfAdditionalAccessConditions, byte[] additionalAccessRights) {
			super(type, comSettings, readAccess, writeAccess, readWriteAccess, changeAccess, numberOfAdditionalAccessConditions, additionalAccessRights);
			this.recordSize = recordSize;
			this.maxNumberOfRecords = maxNumberOfRecords;
			this.currentNumberOfRecords = currentNumberOfRecords;
		}

		@Override
		byte[] typeData() {
			// The result is six bytes: three for the record size, then three for the maximum
			// number of records. Linear and cyclic files share this encoding and differ only in
			// the file type passed up.
			return CustomModules.getUtility().append(CustomModules.getUtility().intToBytes(recordSize, 3),
					CustomModules.getUtility().intToBytes(maxNumberOfRecords, 3));
		}
	}

	public static class LinearRecordFileSettings extends RecordFileSettings {
		public LinearRecordFileSettings(IDESFireEV1.CommunicationType comSettings, byte readAccess, byte writeAccess,
				byte readWriteAccess, byte changeAccess, int recordSize,
				int maxNumberOfRecords, int currentNumberOfRecords) {
			this(comSettings, readAccess, writeAccess, readWriteAccess, changeAccess, recordSize, maxNumberOfRecords, currentNumberOfRecords,
					(byte) 0, null);
		}

		public LinearRecordFileSettings(IDESFireEV1.CommunicationType comSettings, byte readAccess, byte writeAccess,
				byte readWriteAccess, byte changeAccess, int recordSize,
				int maxNumberOfRecords, int currentNumberOfRecords, byte numberOfAdditionalAccessConditions, byte[] additionalAccessRights) {
			super(DESFireEV3File.EV3FileType.RecordLinear, comSettings, readAccess, writeAccess, readWriteAccess, changeAccess, recordSize, maxNumberOfRecords,
					currentNumberOfRecords, numberOfAdditionalAccessConditions, additionalAccessRights);
		}
	}

	public static class CyclicRecordFileSettings extends RecordFileSettings {
		public CyclicRecordFileSettings(IDESFireEV1.CommunicationType comSettings, byte readAccess, byte writeAccess,
				byte readWriteAccess, byte changeAccess, int recordSize,
				int maxNumberOfRecords, int currentNumberOfRecords) {
			this(comSettings, readAccess, writeAccess, readWriteAccess, changeAccess, recordSize, maxNumberOfRecords, currentNumberOfRecords,
					(byte) 0, null);
		}

		public CyclicRecordFileSettings(IDESFireEV1.CommunicationType comSettings, byte readAccess, byte writeAccess,
				byte readWriteAccess, byte changeAccess, int recordSize,
				int maxNumberOfRecords, int currentNumberOfRecords, byte numberOfAdditionalAccessConditions, byte[] additionalAccessRights) {
			super(DESFireEV3File.EV3FileType.RecordCyclic, comSettings, readAccess, writeAccess, readWriteAccess, changeAccess, recordSize, maxNumberOfRecords,
					currentNumberOfRecords, numberOfAdditionalAccessConditions, additionalAccessRights);
		}
	}

	/**
	 * Settings of a transaction MAC file: key option and version of the transaction MAC key, and the
	 * transaction MAC counter limit.
	 */
	public static class EV3CTransactionMacFileSettings extends EV3CFileSettings {
		/**
		 * Key option and version of the transaction MAC key; they are always the first two bytes
		 * of typeData.
		 */
		byte keyOption;
		byte keyVersion;
		/**
		 * When this flag is set, typeData appends tmcLimit exactly as given, so the encoded length
		 * follows whatever array the caller stored.
		 */
		private boolean tmcLimitEnabled;
		private byte[] tmcLimit;

		public EV3CTransactionMacFileSettings(IDESFireEV1.CommunicationType comSettings, byte readAccess, byte writeAccess,
				byte readWriteAccess, byte changeAccess, byte keyOption,
				byte keyVersion) {
			// Sole constructor: it sets no additional access conditions, and the counter limit
			// stays disabled until setTMCLimitEnabled is called.
			super(DESFireEV3File.EV3FileType.TransactionMac, comSettings, readAccess, writeAccess, readWriteAccess, changeAccess, (byte) 0, null);
			this.keyOption = keyOption;
			this.keyVersion = keyVersion;
		}

		public boolean isTMCLimitEnabled() { return tmcLimitEnabled; }
		public void setTMCLimitEnabled(boolean tmcLimitEnabled) { this.tmcLimitEnabled = tmcLimitEnabled; }
		public byte[] getTmcLimit() { return tmcLimit; }
		public void setTmcLimit(byte[] tmcLimit) { this.tmcLimit = tmcLimit; }

		@Override
		byte[] typeData() {
			// With the limit off this is the two bytes keyOption, keyVersion. With it on, the
			// limit bytes follow, so a four-byte limit gives six bytes in all.
			return tmcLimitEnabled ? CustomModules.getUtility().append(new byte[][] { { keyOption, keyVersion }, tmcLimit })
					: new byte[] { keyOption, keyVersion };
		}
	}
}
