/*
 * Models the settings of DESFire EV3 files and turns them into the settings bytes used by the
 * create file commands. EV3FileSettings holds the fields every file shares: type, communication
 * settings, the four access right values inherited from DESFireFile.FileSettings, the additional
 * access rights and the SDM values. Each concrete subclass fixes the file type and supplies
 * typeData() with its type-specific tail. The static toByteArray builds the option byte and two
 * packed access-rights bytes, then appends that tail. The SDM values and the transaction MAC
 * counter limit are filled through setters after construction. Of those, only the counter limit,
 * when enabled, reaches the output bytes.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

/**
 * File model of the DESFire EV3 files: the file types and their settings.
 */
public class DESFireEV3File {

	/**
	 * Type of a file, in the order of the file type bytes 0x00 to 0x05.
	 */
	public enum EV3FileType {
		/**
		 * Declaration order is the decoding table: ordinal 0 is DataStandard through ordinal 5
		 * TransactionMac, and get indexes values() by the raw byte, so reordering these constants
		 * changes how card bytes are read.
		 */
		DataStandard, DataBackup, Value, RecordLinear, RecordCyclic, TransactionMac;

		/**
		 * @param fileType file type byte as read from the card
		 * @return the file type, null if unknown
		 */
		public static EV3FileType get(byte fileType) {
			// A Java byte is signed, so a byte such as 0x80 (-128) fails the lower bound and any
			// value from 6 up fails the upper bound; both yield null rather than an index
			// exception.
			return fileType >= 0 && fileType < values().length ? values()[fileType] : null;
		}
	}

	/**
	 * Settings common to all files: type, communication settings, access rights and additional access rights; and the
	 * secure dynamic messaging (SDM) settings, which only data files use.
	 */
	public abstract static class EV3FileSettings extends DESFireFile.FileSettings {
		/**
		 * Set once by each concrete subclass constructor and returned by getType; package-private
		 * so subclasses in this package can read it.
		 */
		EV3FileType type;
		/**
		 * Read by toByteArray to choose the option byte; null or Plain both end up as 0x00 there.
		 */
		IDESFireEV1.CommunicationType comSettings;
		/**
		 * Stored as given; every short subclass constructor passes a count of 0 and a null array.
		 */
		private final byte numberOfAdditionalAccessConditions;
		private final byte[] additionalAccessRights;
		/**
		 * No constructor touches the SDM fields, so they stay false or null until a setter is
		 * called, and toByteArray does not read any of them.
		 */
		private boolean sdmEnabled;
		private boolean uidMirroringEnabled;
		private boolean sdmReadCounterEnabled;
		private boolean sdmReadCounterLimitEnabled;
		private boolean sdmEncryptFileDataEnabled;
		/**
		 * The byte-array setters keep the caller's array reference and the getters hand back that
		 * same reference, so changes to the array on either side are shared.
		 */
		private byte[] sdmAccessRights;
		private byte[] uidOffset;
		private byte[] sdmReadCounterOffset;
		private byte[] piccDataOffset;
		private byte[] sdmMacInputOffset;
		private byte[] sdmEncryptionOffset;
		private byte[] sdmEncryptionLength;
		private byte[] sdmMacOffset;
		private byte[] sdmReadCounterLimit;

		/**
		 * Package-private, so only the subclasses in this package create settings; the four access
		 * values land in the fields inherited from DESFireFile.FileSettings.
		 */
		EV3FileSettings(EV3FileType type, IDESFireEV1.CommunicationType comSettings, byte readAccess, byte writeAccess,
				byte readWriteAccess, byte changeAccess,
				byte numberOfAdditionalAccessConditions, byte[] additionalAccessRights) {
			this.type = type;
			this.comSettings = comSettings;
			this.readAccess = readAccess;
			this.writeAccess = writeAccess;
			this.readWriteAccess = readWriteAccess;
			this.changeAccess = changeAccess;
			this.numberOfAdditionalAccessConditions = numberOfAdditionalAccessConditions;
			this.additionalAccessRights = additionalAccessRights;
		}

		public boolean isSDMEnabled() { return sdmEnabled; }
		public void setSDMEnabled(boolean sdmEnabled) { this.sdmEnabled = sdmEnabled; }
		public boolean isUIDMirroringEnabled() { return uidMirroringEnabled; }
		public void setUIDMirroringEnabled(boolean uidMirroringEnabled) { this.uidMirroringEnabled = uidMirroringEnabled; }
		public boolean isSDMReadCounterEnabled() { return sdmReadCounterEnabled; }
		public void setSDMReadCounterEnabled(boolean sdmReadCounterEnabled) { this.sdmReadCounterEnabled = sdmReadCounterEnabled; }
		public boolean isSDMReadCounterLimitEnabled() { return sdmReadCounterLimitEnabled; }
		public void setSDMReadCounterLimitEnabled(boolean sdmReadCounterLimitEnabled) { this.sdmReadCounterLimitEnabled = sdmReadCounterLimitEnabled; }
		public boolean isSDMEncryptFileDataEnabled() { return sdmEncryptFileDataEnabled; }
		public void setSDMEncryptFileDataEnabled(boolean sdmEncryptFileDataEnabled) { this.sdmEncryptFileDataEnabled = sdmEncryptFileDataEnabled; }
		public byte[] getSdmAccessRights() { return sdmAccessRights; }
		public void setSdmAccessRights(byte[] sdmAccessRights) { this.sdmAccessRights = sdmAccessRights; }
		public byte[] getUidOffset() { return uidOffset; }
		public void setUidOffset(byte[] uidOffset) { this.uidOffset = uidOffset; }
		public byte[] getSdmReadCounterOffset() { return sdmReadCounterOffset; }
		public void setSdmReadCounterOffset(byte[] sdmReadCounterOffset) { this.sdmReadCounterOffset = sdmReadCounterOffset; }
		public byte[] getPiccDataOffset() { return piccDataOffset; }
		public void setPiccDataOffset(byte[] piccDataOffset) { this.piccDataOffset = piccDataOffset; }
		public byte[] getSdmMacInputOffset() { return sdmMacInputOffset; }
		public void setSdmMacInputOffset(byte[] sdmMacInputOffset) { this.sdmMacInputOffset = sdmMacInputOffset; }
		public byte[] getSdmEncryptionOffset() { return sdmEncryptionOffset; }
		public void setSdmEncryptionOffset(byte[] sdmEncryptionOffset) { this.sdmEncryptionOffset = sdmEncryptionOffset; }
		public byte[] getSdmEncryptionLength() { return sdmEncryptionLength; }
		public void setSdmEncryptionLength(byte[] sdmEncryptionLength) { this.sdmEncryptionLength = sdmEncryptionLength; }
		public byte[] getSdmMacOffset() { return sdmMacOffset; }
		public void setSdmMacOffset(byte[] sdmMacOffset) { this.sdmMacOffset = sdmMacOffset; }
		public byte[] getSdmReadCounterLimit() { return sdmReadCounterLimit; }
		public void setSdmReadCounterLimit(byte[] sdmReadCounterLimit) { this.sdmReadCounterLimit = sdmReadCounterLimit; }

		public EV3FileType getType() {
			return type;
		}

		public byte getNumberOfAdditionalAccessConditions() {
			return numberOfAdditionalAccessConditions;
		}

		/**
		 * @return the additional access rights, null if there are none
		 */
		public byte[] getNumberOfAdditionalAccessRights() {
			return additionalAccessRights;
		}

		/**
		 * Returns the file option byte, the two access rights bytes (RW|Change, Read|Write) and the file type
		 * specific settings of the create file commands.
		 * @param settings file settings
		 * @return the settings bytes
		 */
		public static byte[] toByteArray(EV3FileSettings settings) {
			// Example: Enciphered gives 0x03 and MACed gives 0x01; Plain or a null comSettings
			// fails both comparisons and gives 0x00.
			byte option = (byte) (settings.comSettings == IDESFireEV1.CommunicationType.Enciphered ? 0x03
					: settings.comSettings == IDESFireEV1.CommunicationType.MACed ? 0x01 : 0x00);
			// Output order is option byte, then RW in the high nibble with Change in the low, then
			// Read high with Write low, then typeData(). Each access value is expected in 0x0 to
			// 0xF, and only the low-nibble value is masked. Example: RW 0x0 and Change 0xE give
			// 0x0E; Read 0xE and Write 0x3 give 0xE3.
			return CustomModules.getUtility().append(new byte[][] { { option,
					(byte) ((settings.readWriteAccess << 4) | (settings.changeAccess & 0x0F)),
					(byte) ((settings.readAccess << 4) | (settings.writeAccess & 0x0F)) }, settings.typeData() });
		}

		/**
		 * @return the file type specific settings of the create file commands
		 */
		abstract byte[] typeData();
	}

	/**
	 * Settings of a data file: the file size (the SDM settings are in {@link EV3FileSettings}).
	 */
	public abstract static class EV3DataFileSettings extends EV3FileSettings {
		/**
		 * Sent through intToBytes with a length of 3, so the size has to fit in three bytes, at
		 * most 0xFFFFFF.
		 */
		int fileSize;

		EV3DataFileSettings(EV3FileType type, IDESFireEV1.CommunicationType comSettings, byte readAccess, byte writeAccess,
				byte readWriteAccess, byte changeAccess, int fileSize,
				byte numberOfAdditionalAccessConditions, byte[] additionalAccessRights) {
			super(type, comSettings, readAccess, writeAccess, readWriteAccess, changeAccess,
					numberOfAdditionalAccessConditions, additionalAccessRights);
			this.fileSize = fileSize;
		}

		@Override
		byte[] typeData() {
			// Example: a 256-byte file yields the three-byte form of 0x000100, in whatever byte
			// order intToBytes produces.
			return CustomModules.getUtility().intToBytes(fileSize, 3);
		}
	}

	/**
	 * Standard data file. The shorter constructor delegates with an additional-access count of 0
	 * and a null array.
	 */
	public static class StdEV3DataFileSettings extends EV3DataFileSettings {
		public StdEV3DataFileSettings(IDESFireEV1.CommunicationType comSettings, byte readAccess, byte writeAccess,
				byte readWriteAccess, byte changeAccess, int fileSize) {
			this(comSettings, readAccess, writeAccess, readWriteAccess, changeAccess, fileSize, (byte) 0, null);
		}

		public StdEV3DataFileSettings(IDESFireEV1.CommunicationType comSettings, byte readAccess, byte writeAccess,
				byte readWriteAccess, byte changeAccess, int fileSize,
				byte numberOfAdditionalAccessConditions, byte[] additionalAccessRights) {
			super(EV3FileType.DataStandard, comSettings, readAccess, writeAccess, readWriteAccess, changeAccess, fileSize, numberOfAdditionalAccessConditions, additionalAccessRights);
		}
	}

	/**
	 * Backup data file, built the same way as the standard one but typed DataBackup; the shorter
	 * constructor passes a count of 0 and a null array.
	 */
	public static class BackupEV3DataFileSettings extends EV3DataFileSettings {
		public BackupEV3DataFileSettings(IDESFireEV1.CommunicationType comSettings, byte readAccess, byte writeAccess,
				byte readWriteAccess, byte changeAccess, int fileSize) {
			this(comSettings, readAccess, writeAccess, readWriteAccess, changeAccess, fileSize, (byte) 0, null);
		}

		public BackupEV3DataFileSettings(IDESFireEV1.CommunicationType comSettings, byte readAccess, byte writeAccess,
				byte readWriteAccess, byte changeAccess, int fileSize,
				byte numberOfAdditionalAccessConditions, byte[] additionalAccessRights) {
			super(EV3FileType.DataBackup, comSettings, readAccess, writeAccess, readWriteAccess, changeAccess, fileSize, numberOfAdditionalAccessConditions, additionalAccessRights);
		}
	}

	/**
	 * Settings of a value file.
	 */
	public static class ValueFileSettings extends EV3FileSettings {
		/**
		 * The three limits are written as 4 bytes each by typeData, and the two booleans become
		 * bits of one trailing flags byte.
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
			super(EV3FileType.Value, comSettings, readAccess, writeAccess, readWriteAccess, changeAccess, numberOfAdditionalAccessConditions, additionalAccessRights);
			this.lowerLimit = lowerLimit;
			this.upperLimit = upperLimit;
			this.limitedCreditValue = limitedCreditValue;
			this.limitedCreditValueEnabled = limitedCreditValueEnabled;
			this.getFreeValueEnabled = getFreeValueEnabled;
		}

		@Override
		byte[] typeData() {
			// Bit 0x01 is limited credit and bit 0x02 is free get value. Example: both enabled
			// gives 0x03, only the second gives 0x02.
			byte flags = (byte) ((limitedCreditValueEnabled ? 0x01 : 0) | (getFreeValueEnabled ? 0x02 : 0));
			// The resulting tail is 13 bytes: lower limit, upper limit and limited credit value at
			// 4 bytes each, followed by the flags byte.
			return CustomModules.getUtility().append(new byte[][] { CustomModules.getUtility().intToBytes(lowerLimit, 4),
					CustomModules.getUtility().intToBytes(upperLimit, 4), CustomModules.getUtility().intToBytes(limitedCreditValue, 4),
					{ flags } });
		}
	}

	/**
	 * Settings of a record file.
	 */
	public abstract static class RecordFileSettings extends EV3FileSettings {
		/**
		 * Record size and maximum count go into typeData; currentNumberOfRecords is only stored by
		 * the constructor.
		 */
		int recordSize;
		int maxNumberOfRecords;
		int currentNumberOfRecords;

		RecordFileSettings(EV3FileType type, IDESFireEV1.CommunicationType comSettings, byte readAccess, byte writeAccess,
				byte readWriteAccess, byte changeAccess, int recordSize,
				int maxNumberOfRecords, int currentNumberOfRecords, byte numberOfAdditionalAccessConditions, byte[] additionalAccessRights) {
			super(type, comSettings, readAccess, writeAccess, readWriteAccess, changeAccess, numberOfAdditionalAccessConditions, additionalAccessRights);
			this.recordSize = recordSize;
			this.maxNumberOfRecords = maxNumberOfRecords;
			this.currentNumberOfRecords = currentNumberOfRecords;
		}

		@Override
		byte[] typeData() {
			// The tail is 6 bytes: record size then maximum number of records, 3 bytes each.
			// Example: 16-byte records with at most 10 records give the three-byte forms of 16 and
			// 10.
			return CustomModules.getUtility().append(CustomModules.getUtility().intToBytes(recordSize, 3),
					CustomModules.getUtility().intToBytes(maxNumberOfRecords, 3));
		}
	}

	/**
	 * Linear record file; the shorter constructor passes an additional-access count of 0 and a
	 * null array.
	 */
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
			super(EV3FileType.RecordLinear, comSettings, readAccess, writeAccess, readWriteAccess, changeAccess, recordSize, maxNumberOfRecords,
					currentNumberOfRecords, numberOfAdditionalAccessConditions, additionalAccessRights);
		}
	}

	/**
	 * Cyclic record file; it differs from the linear one only in the RecordCyclic type passed up.
	 */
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
			super(EV3FileType.RecordCyclic, comSettings, readAccess, writeAccess, readWriteAccess, changeAccess, recordSize, maxNumberOfRecords,
					currentNumberOfRecords, numberOfAdditionalAccessConditions, additionalAccessRights);
		}
	}

	/**
	 * Settings of a transaction MAC file: key option and version of the transaction MAC key, and the
	 * transaction MAC counter limit.
	 */
	public static class EV3TransactionMacFileSettings extends EV3FileSettings {
		/**
		 * Key option and key version become the first two bytes of typeData, in that order.
		 */
		byte keyOption;
		byte keyVersion;
		/**
		 * The limit bytes are appended only while this flag is true. Set the limit through
		 * setTmcLimit before turning the flag on.
		 */
		private boolean tmcLimitEnabled;
		private byte[] tmcLimit;

		public EV3TransactionMacFileSettings(IDESFireEV1.CommunicationType comSettings, byte readAccess, byte writeAccess,
				byte readWriteAccess, byte changeAccess, byte keyOption,
				byte keyVersion) {
			// This constructor has no additional-access parameters and always passes a count of 0
			// and a null array.
			super(EV3FileType.TransactionMac, comSettings, readAccess, writeAccess, readWriteAccess, changeAccess, (byte) 0, null);
			this.keyOption = keyOption;
			this.keyVersion = keyVersion;
		}

		public boolean isTMCLimitEnabled() { return tmcLimitEnabled; }
		public void setTMCLimitEnabled(boolean tmcLimitEnabled) { this.tmcLimitEnabled = tmcLimitEnabled; }
		public byte[] getTmcLimit() { return tmcLimit; }
		public void setTmcLimit(byte[] tmcLimit) { this.tmcLimit = tmcLimit; }

		@Override
		byte[] typeData() {
			// With the flag off, the tail is the two key bytes. With it on, tmcLimit follows them
			// as given; for example, a 4-byte limit makes a 6-byte tail.
			return tmcLimitEnabled ? CustomModules.getUtility().append(new byte[][] { { keyOption, keyVersion }, tmcLimit })
					: new byte[] { keyOption, keyVersion };
		}
	}
}
