/*
 * Converts DESFire EV3 file settings objects to and from the byte layout the card uses.
 * toByteArray takes the base serialization and ORs flag bits into its first byte.
 * generateFileSettingBitMapForDESFireEV3 sets the same flags in the first byte of the array it is
 * given and appends the variable-length parts: additional access rights, SDM fields or a TMC
 * limit. parse reads a card response back into settings objects, walking the optional fields in
 * the same order the generator appends them. Exception and log texts come from a packed char
 * table, which is decoded on demand from state set up when the class loads.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IUtility;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Provides utility methods to parse and pack settings for various file types in DESFire EV3.
 *
 */
public final class DESFireEV3FileSettingsHelper {
	private final static String TAG = "DESFireEV3FileSettingsHelper";

	// Packed table holding the encoded message strings of this class.
	private static char[] encodedChars;
	/**
	 * Multiplied by each character's index in decodeString, so the mask differs at every position.
	 */
	private static long stringKey;

	static {
		initStringTable();
	}

	/**
	 * Fetched once when the class loads; some methods call CustomModules.getUtility() directly
	 * instead of using this field.
	 */
	static final IUtility mUtility = CustomModules.getUtility();

	/**
	 * Dispatches on the settings type, casts to the matching subclass and takes the base
	 * serialization from EV3FileSettings.toByteArray, then ORs flag bits into its first byte. It
	 * sets 0x40 when SDM is on (standard data files only), 0x80 when additional access rights are
	 * present and 0x20 for an enabled TMC limit. These are the bit values parse tests in the
	 * option byte. A type that matches no branch returns null.
	 */
	public static byte[] toByteArray(DESFireEV3File.EV3FileSettings fileSettings){
		byte[] data = null;
		if(fileSettings.type == DESFireEV3File.EV3FileType.DataStandard){
			DESFireEV3File.StdEV3DataFileSettings setting = (DESFireEV3File.StdEV3DataFileSettings)fileSettings;
			data = DESFireEV3File.EV3FileSettings.toByteArray(fileSettings);

			if(setting.isSDMEnabled()){
				data[0] |= 0x40;
			}
			if(setting.getNumberOfAdditionalAccessRights() != null){
				// OR-ing data[0] with itself leaves it unchanged, so the net effect is setting bit
				// 0x80; for example 0x03 becomes 0x83.
				data[0] = (byte)(data[0]|0x80|data[0]);
			}
		}else if(fileSettings.type == DESFireEV3File.EV3FileType.DataBackup) {
			DESFireEV3File.BackupEV3DataFileSettings setting = (DESFireEV3File.BackupEV3DataFileSettings) fileSettings;
			data = DESFireEV3File.EV3FileSettings.toByteArray(fileSettings);
			if (setting.getNumberOfAdditionalAccessRights() != null) {
				data[0] = (byte) (data[0] | 0x80 | data[0]);
			}
		}else if(fileSettings.type == DESFireEV3File.EV3FileType.RecordLinear){
			DESFireEV3File.LinearRecordFileSettings setting = (DESFireEV3File.LinearRecordFileSettings)fileSettings;
			data = DESFireEV3File.EV3FileSettings.toByteArray(fileSettings);
			if(setting.getNumberOfAdditionalAccessRights() != null){
				data[0] = (byte)(data[0]|0x80|data[0]);
			}
		}else if(fileSettings.type == DESFireEV3File.EV3FileType.RecordCyclic){
			DESFireEV3File.CyclicRecordFileSettings setting = (DESFireEV3File.CyclicRecordFileSettings)fileSettings;
			data = DESFireEV3File.EV3FileSettings.toByteArray(fileSettings);
			if(setting.getNumberOfAdditionalAccessRights() != null){
				data[0] = (byte)(data[0]|0x80|data[0]);
			}
		}else if(fileSettings.type == DESFireEV3File.EV3FileType.Value){
			DESFireEV3File.ValueFileSettings setting = (DESFireEV3File.ValueFileSettings)fileSettings;
			data = DESFireEV3File.EV3FileSettings.toByteArray(fileSettings);
			if(setting.getNumberOfAdditionalAccessRights() != null){
				data[0] = (byte)(data[0]|0x80|data[0]);
			}
		}else if(fileSettings.type == DESFireEV3File.EV3FileType.TransactionMac){
			DESFireEV3File.EV3TransactionMacFileSettings setting = (DESFireEV3File.EV3TransactionMacFileSettings)fileSettings;
			data = DESFireEV3File.EV3FileSettings.toByteArray(fileSettings);
			if(setting.isTMCLimitEnabled()){
				data[0] = (byte)(data[0]|0x20);
			}
		}
		return data;
	}

	/**
	 * Returns the given array extended with the settings' variable-length parts. The first byte is
	 * changed in place in the caller's array, because temp aliases data until append produces a
	 * new array. For data, record and value files that have additional access rights, it sets 0x80
	 * and appends the count byte followed by the rights. Transaction MAC files get the TMC limit
	 * appended when it is enabled.
	 */
	public static byte[] generateFileSettingBitMapForDESFireEV3(byte[] data, DESFireEV3File.EV3FileSettings fileSettings) {
		if (fileSettings.getType() == DESFireEV3File.EV3FileType.DataStandard) {
			DESFireEV3File.StdEV3DataFileSettings settings = (DESFireEV3File.StdEV3DataFileSettings)fileSettings;
			if(settings.getNumberOfAdditionalAccessRights() != null) {
				byte[] temp = data;

				// temp and data are the same array here, so this write is also visible through the
				// caller's reference.
				data[0] = (byte)(temp[0]|0x80);
				// Appends the additional access conditions count followed by the rights array; the
				// result is a new array that is assigned back to data.
				temp = CustomModules.getUtility().append(data, new byte[]{settings.getNumberOfAdditionalAccessConditions()}, settings.getNumberOfAdditionalAccessRights());
				data = temp;
			}
			if(settings.isSDMEnabled()) {

				byte[] temp;
				temp = data;
				temp[0] = (byte)(temp[0]|0x40);
				data = temp;
				// The option byte starts with bit 0x01 set and gains 0x80 for UID mirroring, 0x40
				// for the read counter, 0x20 for the read counter limit and 0x10 for file data
				// encryption. For example, UID mirroring plus the read counter gives 0xC1. parse
				// reads these same bits back.
				byte optionByte = 0x01;
				if(settings.isUIDMirroringEnabled()) {

					optionByte = (byte)(optionByte| 0x80);
				}
				if(settings.isSDMReadCounterEnabled()) {

					optionByte = (byte)(optionByte| 0x40);
				}
				if(settings.isSDMReadCounterLimitEnabled()) {

					optionByte = (byte)(optionByte| 0x20);
				}
				if(settings.isSDMEncryptFileDataEnabled()) {

					optionByte = (byte)(optionByte| 0x10);
				}
				temp = data;
				data = CustomModules.getUtility().append(temp, new byte[]{optionByte});
				temp = data;
				data = CustomModules.getUtility().append(temp, settings.getSdmAccessRights());
				// The high nibble of the second SDM access-rights byte is the meta read right and
				// the low nibble is the file read right. Masking after the shift keeps both in
				// 0..15; for example 0xE2 gives meta 0x0E and file read 0x02.
				byte sdmMetaRgt = (byte)((settings.getSdmAccessRights()[1] >> 4) & 0x0F);

				if(settings.isUIDMirroringEnabled()) {

					// The UID offset and read counter offset are written only when the meta read
					// right is 0x0E, the same condition parse checks before reading them.
					if(sdmMetaRgt == (byte)0x0E) {

						temp = data;
						data = CustomModules.getUtility().append(temp, settings.getUidOffset());
					}
				}
				if(settings.isSDMReadCounterEnabled()) {

					if(sdmMetaRgt == (byte)0x0E) {

						temp = data;
						data = CustomModules.getUtility().append(temp, settings.getSdmReadCounterOffset());
					}
				}

				// With a meta read right of 0..4, a PICC data offset is written instead of the UID
				// and counter offsets.
				if(sdmMetaRgt >= 0x00 && sdmMetaRgt <= 0x04) {
					temp = data;
					data = CustomModules.getUtility().append(temp, settings.getPiccDataOffset());
				}

				byte sdmFileRdRgt = (byte)(settings.getSdmAccessRights()[1] & 0x0F);

				// A file read right of 0x0F skips the MAC input offset, the encryption offset and
				// length, and the MAC offset. Otherwise they are appended in that order, which
				// parse walks in the same sequence. With 0xE2 the file read right is 2, so all
				// three MAC-related steps run.
				if(!(sdmFileRdRgt == (byte)0x0F)) {

					temp = data;
					data = CustomModules.getUtility().append(temp, settings.getSdmMacInputOffset());
				}

				if(!(sdmFileRdRgt == (byte)0x0F)) {

					if(settings.isSDMEncryptFileDataEnabled()) {

						temp = data;
						temp = CustomModules.getUtility().append(temp, settings.getSdmEncryptionOffset());
						data = CustomModules.getUtility().append(temp, settings.getSdmEncryptionLength());
					}
				}


				if(!(sdmFileRdRgt == (byte)0x0F)) {

					temp = data;
					data = CustomModules.getUtility().append(temp, settings.getSdmMacOffset());
				}

				// The read counter limit comes last, after every offset.
				if(settings.isSDMReadCounterLimitEnabled()) {

					temp = data;
					data = CustomModules.getUtility().append(temp, settings.getSdmReadCounterLimit());

				}

			}
		} else if (fileSettings.getType() == DESFireEV3File.EV3FileType.DataBackup) {

			DESFireEV3File.BackupEV3DataFileSettings settings = (DESFireEV3File.BackupEV3DataFileSettings)fileSettings;
			if(settings.getNumberOfAdditionalAccessRights() != null) {

				byte[] temp = data;
				data[0] = (byte)(temp[0]|0x80);
				temp = CustomModules.getUtility().append(data, new byte[]{settings.getNumberOfAdditionalAccessConditions()}, settings.getNumberOfAdditionalAccessRights());
				data = temp;

			}
		} else if((fileSettings.getType() == DESFireEV3File.EV3FileType.RecordCyclic)|| (fileSettings.getType() == DESFireEV3File.EV3FileType.RecordLinear)) {

			DESFireEV3File.RecordFileSettings settings = (DESFireEV3File.RecordFileSettings)fileSettings;
			if(settings.getNumberOfAdditionalAccessRights() != null) {
				byte[] temp = data;
				data[0] = (byte)(temp[0]|0x80);
				temp = CustomModules.getUtility().append(data, new byte[]{settings.getNumberOfAdditionalAccessConditions()}, settings.getNumberOfAdditionalAccessRights());
				data = temp;

			}
		} else if(fileSettings.getType() == DESFireEV3File.EV3FileType.Value) {

			DESFireEV3File.ValueFileSettings settings = (DESFireEV3File.ValueFileSettings)fileSettings;
			if(settings.getNumberOfAdditionalAccessRights() != null) {

				byte[] temp = data;
				data[0] = (byte)(temp[0]|0x80);
				temp = CustomModules.getUtility().append(data, new byte[]{settings.getNumberOfAdditionalAccessConditions()}, settings.getNumberOfAdditionalAccessRights());
				data = temp;

			}
		} else if(fileSettings.getType() == DESFireEV3File.EV3FileType.TransactionMac) {
			DESFireEV3File.EV3TransactionMacFileSettings settings = (DESFireEV3File.EV3TransactionMacFileSettings)fileSettings;
			if(settings.isTMCLimitEnabled()) {
				// The TMC limit is the only variable part appended for a transaction MAC file.
				data = mUtility.append(data, settings.getTmcLimit());

			}
		}
		return data;
	}


	/**
	 * Rebuilds a settings object from a card response, reading the file type from data[0] and the
	 * option byte from data[1]; bit 0x80 of the option byte marks additional access rights. Access
	 * rights sit as nibbles in data[2] and data[3], and type-specific fields start at index 4.
	 * Responses shorter than 6 bytes and file types that match no branch are rejected with
	 * exceptions.
	 */
	public static DESFireEV3File.EV3FileSettings parse(byte[] data) {
		// A null response or one with fewer than 6 bytes fails before any index is read.
		if (data == null || data.length < 6)
			throw new InvalidResponseLengthException(decodeString('\u8730', 27, 0).intern());

		boolean isStandard = (DESFireEV3File.EV3FileType.get(data[0]) == DESFireEV3File.EV3FileType.DataStandard);
		boolean isBackup = (DESFireEV3File.EV3FileType.get(data[0]) == DESFireEV3File.EV3FileType.DataBackup);
		DESFireEV3File.EV3FileSettings fileSettings = null;
		if(isStandard || isBackup) {
			// Data files derive the communication mode through DESFireUtil, while the other
			// branches use CommunicationType.get on the same byte.
			IDESFireEV1.CommunicationType commType = DESFireUtil.getCommunicationModeForFile(data[1]);
			boolean isSDMEnabled = false;
			if((data[1] & 0x40) == 0x40){
				isSDMEnabled = true;
			}
			// Example: data[2] = 0x3E and data[3] = 0x01 give read-write 3, write 0x0E, change 0
			// and read 1.
			byte changeAccessRight = (byte)((data[3] >> 4) & 0xF);
			byte readAccessRight = (byte)(data[3] & 0x0F);
			byte readWriteAccessRight = (byte)((data[2] >> 4) & 0xF);
			byte writeAccessRight = (byte)(data[2] & 0x0F);
			// The file size is taken from the three bytes at indexes 4 to 6.
			int fileSize = CustomModules.getUtility().bytesToInt(Arrays.copyOfRange(data, 4, 7));

			DESFireEV3File.EV3DataFileSettings dataFileSettings;
			if ((data[1] & 0x80) == 0x80) {
				// The helper is passed offset 8. For the SDM start below, data[7] is treated as
				// the rights count, with two bytes per right from index 8.
				DESFireEV2.AdditionalAccessRightsInfo dInfo = DESFireEV2.retrieveAdditionalAccessRightsInfo(data, 8);
				if (isStandard)
					dataFileSettings = new DESFireEV3File.StdEV3DataFileSettings(commType, changeAccessRight, readAccessRight, readWriteAccessRight, writeAccessRight, fileSize, dInfo.numberOfAdditionalAccessRights, dInfo.additionalAccessRights);
				else
					dataFileSettings = new DESFireEV3File.BackupEV3DataFileSettings(commType, changeAccessRight, readAccessRight, readWriteAccessRight, writeAccessRight, fileSize, dInfo.numberOfAdditionalAccessRights, dInfo.additionalAccessRights);
			} else {
				if (isStandard)
					dataFileSettings = new DESFireEV3File.StdEV3DataFileSettings(commType, changeAccessRight, readAccessRight, readWriteAccessRight, writeAccessRight, fileSize);
				else
					dataFileSettings = new DESFireEV3File.BackupEV3DataFileSettings(commType, changeAccessRight, readAccessRight, readWriteAccessRight, writeAccessRight, fileSize);
			}
			dataFileSettings.setSDMEnabled(isSDMEnabled);

			// SDM fields are parsed only when bit 0x40 is set and the response extends past index
			// 7. The block starts at 7, or at 8 + 2 * data[7] when additional rights exist; with
			// two rights that is 12.
			if(isSDMEnabled && data.length > 7) {
				// the SDM settings follow the additional access rights, when there are any
				int sdmStart = (data[1] & 0x80) == 0x80 ? 8 + 2 * data[7] : 7;
				boolean isUIDMirrorEnabled = false;
				boolean isSDMReadCounterEnabled = false;
				boolean isSDMReadCounterLimitEnabled = false;
				boolean isSDMEncryptFileDataEnabled = false;
				// The option byte bits mirror the ones generateFileSettingBitMapForDESFireEV3
				// sets.
				byte option = data[sdmStart];
				if ((option & (byte)0x80) == (byte)0x80) {
					isUIDMirrorEnabled = true;
				}
				if ((option & (byte)0x40) == (byte)0x40) {
					isSDMReadCounterEnabled = true;

				}
				if ((option & (byte)0x20) == (byte)0x20) {
					isSDMReadCounterLimitEnabled = true;
				}
				if ((option & (byte)0x10) == (byte)0x10) {
					isSDMEncryptFileDataEnabled = true;
				}
				dataFileSettings.setUIDMirroringEnabled(isUIDMirrorEnabled);
				dataFileSettings.setSDMReadCounterEnabled(isSDMReadCounterEnabled);
				dataFileSettings.setSDMReadCounterLimitEnabled(isSDMReadCounterLimitEnabled);
				dataFileSettings.setSDMEncryptFileDataEnabled(isSDMEncryptFileDataEnabled);
				byte[] sdmAccessRights = Arrays.copyOfRange(data, sdmStart + 1, sdmStart + 3);
				dataFileSettings.setSdmAccessRights(sdmAccessRights);
				byte sdmMetaReadAccess = (byte)((sdmAccessRights[1] >> 4) & 0x0F);
				byte sdmFileReadAccess = (byte)(sdmAccessRights[1] & 0x0F);
				// posWalker advances three bytes per optional offset, so each field's position
				// depends on which earlier fields were present. For example, with sdmStart 7, UID
				// mirroring and a meta right of 0x0E, the UID offset is read from 10 to 12 and the
				// next field starts at 13.
				int posWalker = sdmStart + 3;
				if (isUIDMirrorEnabled && sdmMetaReadAccess == 0x0E) {
					dataFileSettings.setUidOffset(Arrays.copyOfRange(data, posWalker, posWalker + 3));
					posWalker += 3;
				}
				if(isSDMReadCounterEnabled && sdmMetaReadAccess == 0x0E) {
					dataFileSettings.setSdmReadCounterOffset(Arrays.copyOfRange(data, posWalker, posWalker + 3));
					posWalker += 3;
				}

				// The lower-bound test always holds, because the nibble was masked to 0..15.
				if ((sdmMetaReadAccess >= 0x00) && (sdmMetaReadAccess <= 0x04)) {
					dataFileSettings.setPiccDataOffset(Arrays.copyOfRange(data, posWalker, posWalker + 3));
					posWalker += 3;
				}

				// This follows the same rule as the generator: with any file read right other than
				// 0x0F, the MAC input offset, the optional encryption offset and length, and the
				// MAC offset follow in sequence.
				if(sdmFileReadAccess != 0x0F) {
					dataFileSettings.setSdmMacInputOffset(Arrays.copyOfRange(data, posWalker, posWalker + 3));
					posWalker += 3;
					if(isSDMEncryptFileDataEnabled) {
						dataFileSettings.setSdmEncryptionOffset(Arrays.copyOfRange(data, posWalker, posWalker + 3));
						posWalker += 3;
						dataFileSettings.setSdmEncryptionLength(Arrays.copyOfRange(data, posWalker, posWalker + 3));
						posWalker += 3;
					}
					dataFileSettings.setSdmMacOffset(Arrays.copyOfRange(data, posWalker, posWalker + 3));
					posWalker += 3;
				}

				if(isSDMReadCounterLimitEnabled) {
					dataFileSettings.setSdmReadCounterLimit(Arrays.copyOfRange(data, posWalker, posWalker + 3));
				}
			}
			fileSettings = dataFileSettings;

		} else if(DESFireFile.FileType.get(data[0]) == DESFireFile.FileType.RecordLinear) {
			// Record files hold the maximum record count at 4..6, the record size at 7..9 and the
			// current record count at 10..12, three bytes each. When bit 0x80 is set, the
			// additional rights info is read from offset 14.
			IDESFireEV1.CommunicationType commType = IDESFireEV1.CommunicationType.get(data[1]);
			byte changeAccessRight = (byte) ((data[3] >> 4) & 0xF);
			byte readAccessRight = (byte) (data[3] & 0x0F);
			byte readWriteAccessRight = (byte) ((data[2] >> 4) & 0xF);
			byte writeAccessRight = (byte) (data[2] & 0x0F);
			int maxNumberOfRecords;
			int recordSize;
			int currentNumberOfRecords;
			DESFireEV3File.LinearRecordFileSettings linearSettings;
			if ((data[1] & 0x80) == 0x80) {
				DESFireEV2.AdditionalAccessRightsInfo dInfo = DESFireEV2.retrieveAdditionalAccessRightsInfo(data, 8 + 6);
				maxNumberOfRecords = mUtility.bytesToInt(Arrays.copyOfRange(data, 4, 7));
				recordSize = mUtility.bytesToInt(Arrays.copyOfRange(data, 7, 10));
				currentNumberOfRecords = mUtility.bytesToInt(Arrays.copyOfRange(data, 10, 13));
				linearSettings = new DESFireEV3File.LinearRecordFileSettings(commType, changeAccessRight, readAccessRight, readWriteAccessRight, writeAccessRight, maxNumberOfRecords, recordSize, currentNumberOfRecords, dInfo.numberOfAdditionalAccessRights, dInfo.additionalAccessRights);
			} else {
				maxNumberOfRecords = mUtility.bytesToInt(Arrays.copyOfRange(data, 4, 7));
				recordSize = mUtility.bytesToInt(Arrays.copyOfRange(data, 7, 10));
				currentNumberOfRecords = mUtility.bytesToInt(Arrays.copyOfRange(data, 10, 13));
				linearSettings = new DESFireEV3File.LinearRecordFileSettings(commType, changeAccessRight, readAccessRight, readWriteAccessRight, writeAccessRight, maxNumberOfRecords, recordSize, currentNumberOfRecords);
			}
			// Logs the parsed record settings at debug level; the tag and labels come from the
			// string table.
			DESFireCommand.modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\0', 28, 27).intern(), decodeString('\u8eda', 62, 315).intern() + linearSettings.maxNumberOfRecords + decodeString('\u669d', 25, 377).intern() + linearSettings.recordSize +
					decodeString('\0', 30, 402).intern() + linearSettings.currentNumberOfRecords + decodeString('\u74e2', 29, 432).intern() + linearSettings.changeAccess + decodeString('\ub5fa', 27, 461).intern() + linearSettings.readAccess +
					decodeString('\ue024', 31, 488).intern() + linearSettings.readWriteAccess + decodeString('\0', 29, 519).intern() + linearSettings.writeAccess +
					decodeString('\0', 29, 548).intern() + linearSettings.comSettings.name());
			fileSettings = linearSettings;
		} else if(DESFireFile.FileType.get(data[0]) == DESFireFile.FileType.RecordCyclic) {
			// Same layout as the linear branch; only the settings class that is built differs.
			IDESFireEV1.CommunicationType commType = IDESFireEV1.CommunicationType.get(data[1]);
			byte changeAccessRight = (byte) ((data[3] >> 4) & 0xF);
			byte readAccessRight = (byte) (data[3] & 0x0F);
			byte readWriteAccessRight = (byte) ((data[2] >> 4) & 0xF);
			byte writeAccessRight = (byte) (data[2] & 0x0F);
			int maxNumberOfRecords;
			int recordSize;
			int currentNumberOfRecords;
			DESFireEV3File.CyclicRecordFileSettings cyclicSettings;
			if ((data[1] & 0x80) == 0x80) {
				DESFireEV2.AdditionalAccessRightsInfo dInfo = DESFireEV2.retrieveAdditionalAccessRightsInfo(data, 8 + 6);
				maxNumberOfRecords = mUtility.bytesToInt(Arrays.copyOfRange(data, 4, 7));
				recordSize = mUtility.bytesToInt(Arrays.copyOfRange(data, 7, 10));
				currentNumberOfRecords = mUtility.bytesToInt(Arrays.copyOfRange(data, 10, 13));
				cyclicSettings = new DESFireEV3File.CyclicRecordFileSettings(commType, changeAccessRight, readAccessRight, readWriteAccessRight, writeAccessRight, maxNumberOfRecords, recordSize, currentNumberOfRecords, dInfo.numberOfAdditionalAccessRights, dInfo.additionalAccessRights);
			} else {
				maxNumberOfRecords = mUtility.bytesToInt(Arrays.copyOfRange(data, 4, 7));
				recordSize = mUtility.bytesToInt(Arrays.copyOfRange(data, 7, 10));
				currentNumberOfRecords = mUtility.bytesToInt(Arrays.copyOfRange(data, 10, 13));
				cyclicSettings = new DESFireEV3File.CyclicRecordFileSettings(commType, changeAccessRight, readAccessRight, readWriteAccessRight, writeAccessRight, maxNumberOfRecords, recordSize, currentNumberOfRecords);
			}
			DESFireCommand.modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\0', 28, 27).intern(), decodeString('\0', 74, 577).intern() + cyclicSettings.maxNumberOfRecords + decodeString('\u94be', 37, 651).intern() + cyclicSettings.recordSize +
					decodeString('\ue957', 42, 688).intern() + cyclicSettings.currentNumberOfRecords + decodeString('\0', 40, 730).intern() + cyclicSettings.changeAccess + decodeString('\0', 38, 770).intern() + cyclicSettings.readAccess +
					decodeString('\0', 42, 808).intern() + cyclicSettings.readWriteAccess + decodeString('\0', 40, 850).intern() + cyclicSettings.writeAccess +
					decodeString('\uc7d8', 40, 890).intern() + cyclicSettings.comSettings.name());
			fileSettings = cyclicSettings;
		} else if(DESFireFile.FileType.get(data[0]) == DESFireFile.FileType.Value) {
			// Value files hold the lower limit at 4..7, the upper limit at 8..11 and the limited
			// credit value at 12..15, then a flag byte at 16. In that byte, bit 0x01 means limited
			// credit and 0x02 means free GetValue, so 0x03 enables both. Additional rights info
			// comes from offset 18.
			IDESFireEV1.CommunicationType commType = IDESFireEV1.CommunicationType.get(data[1]);
			byte changeAccessRight = (byte)((data[3] >> 4) & 0xF);
			byte readAccessRight = (byte)(data[3] & 0x0F);
			byte readWriteAccessRight = (byte)((data[2] >> 4) & 0xF);
			byte writeAccessRight = (byte)(data[2] & 0x0F);
			int lowerLimit;
			int upperLimit;
			int limitedCreditValue;
			boolean isLimitedCreditEnabled;
			boolean isFreeGetValueEnabled;
			DESFireEV3File.ValueFileSettings valueSettings;

			if ((data[1] & 0x80) == 0x80) {
				DESFireEV2.AdditionalAccessRightsInfo dInfo = DESFireEV2.retrieveAdditionalAccessRightsInfo(data, 8 + 10);
				lowerLimit = mUtility.bytesToInt(Arrays.copyOfRange(data, 4, 8));
				upperLimit = mUtility.bytesToInt(Arrays.copyOfRange(data, 8, 12));
				limitedCreditValue = mUtility.bytesToInt(Arrays.copyOfRange(data, 12, 16));
				isLimitedCreditEnabled = (data[16] & 0x01) == 0x01;
				isFreeGetValueEnabled = (data[16] & 0x02) == 0x02;
				valueSettings = new DESFireEV3File.ValueFileSettings(commType, changeAccessRight, readAccessRight, readWriteAccessRight, writeAccessRight, lowerLimit, upperLimit, limitedCreditValue, isLimitedCreditEnabled, isFreeGetValueEnabled, dInfo.numberOfAdditionalAccessRights, dInfo.additionalAccessRights);
			} else {
				lowerLimit = mUtility.bytesToInt(Arrays.copyOfRange(data, 4, 8));
				upperLimit = mUtility.bytesToInt(Arrays.copyOfRange(data, 8, 12));
				limitedCreditValue = mUtility.bytesToInt(Arrays.copyOfRange(data, 12, 16));
				isLimitedCreditEnabled = (data[16] & 0x01) == 0x01;
				isFreeGetValueEnabled = (data[16] & 0x02) == 0x02;

				valueSettings = new DESFireEV3File.ValueFileSettings(commType, changeAccessRight, readAccessRight, readWriteAccessRight, writeAccessRight, lowerLimit, upperLimit, limitedCreditValue, isLimitedCreditEnabled, isFreeGetValueEnabled);
			}
			// Logs the parsed value settings at debug level, using the same tag entry as the
			// record branches.
			DESFireCommand.modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\0', 28, 27).intern(),
					decodeString('\u5790', 58, 55).intern() + valueSettings.lowerLimit + decodeString('\0', 31, 113).intern() + valueSettings.upperLimit + decodeString('\u8ca4', 35, 144).intern() + valueSettings.changeAccess +
							decodeString('\0', 32, 179).intern() + valueSettings.readAccess + decodeString('\u2233', 36, 211).intern() + valueSettings.readWriteAccess + decodeString('\0', 34, 247).intern() + valueSettings.writeAccess +
							decodeString('\0', 34, 281).intern() + valueSettings.comSettings.name());
			fileSettings = valueSettings;

		} else if(DESFireFile.FileType.get(data[0]) == DESFireFile.FileType.TransactionMac){

			// Transaction MAC files keep the key option and key version at indexes 4 and 5. Bit
			// 0x20 of the option byte marks a TMC limit held in the four bytes 6 to 9.
			IDESFireEV1.CommunicationType commType = IDESFireEV1.CommunicationType.get(data[1]);
			byte changeAccessRight = (byte) ((data[3] >> 4) & 0xF);
			byte readAccessRight = (byte) (data[3] & 0x0F);
			byte readWriteAccessRight = (byte) ((data[2] >> 4) & 0xF);
			byte writeAccessRight = (byte) (data[2] & 0x0F);
			byte keyOption = data[4];
			byte keyVersion = data[5];
			boolean isTMCLimitEnabled = (data[1] & 0x20) == 0x20;
			DESFireEV3File.EV3TransactionMacFileSettings ev3TrnsMacFileSettings = new DESFireEV3File.EV3TransactionMacFileSettings(commType, changeAccessRight, readAccessRight, readWriteAccessRight
					, writeAccessRight, keyOption, keyVersion);
			if (isTMCLimitEnabled) {
				ev3TrnsMacFileSettings.setTMCLimitEnabled(true);
				ev3TrnsMacFileSettings.setTmcLimit(Arrays.copyOfRange(data, 6, 10));
			}
			fileSettings = ev3TrnsMacFileSettings;

		} else {
			// Any other file type is reported as a usage error rather than a length error.
			throw new UsageException(decodeString('\0', 17, 930).intern());
		}
		return fileSettings;
	}

	// Decodes one entry of the packed string table.
	private static String decodeString(char key, int length, int offset) {
		// Each output char is the stored char XORed with i times stringKey and with the per-entry
		// key, then narrowed to 16 bits. The offset and length select the entry within the shared
		// table.
		char[] chars = new char[length];
		for (int i = 0; i < length; i++) {
			chars[i] = (char) (int) (encodedChars[offset + i] ^ i * stringKey ^ key);
		}
		return new String(chars);
	}

	/**
	 * Fills encodedChars from a big-endian char view of the ISO-8859-1 bytes and sets stringKey.
	 * It runs from the static block, which precedes mUtility's initializer, so the table is ready
	 * before any method can call decodeString.
	 */
	static void initStringTable() {
		try {
			char[] chars = new char[947];
			ByteBuffer.wrap(""
					.getBytes("ISO-8859-1")).asCharBuffer().get(chars, 0, 947);
			encodedChars = chars;
			stringKey = -4421278319136921670L;
		} catch (Throwable thrown) {
			throw rethrowUnchecked(thrown);
		}
	}

	/**
	 * The unchecked cast to T lets a checked Throwable be thrown without a throws clause. The
	 * RuntimeException return type only lets callers write throw; the method never returns
	 * normally.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
