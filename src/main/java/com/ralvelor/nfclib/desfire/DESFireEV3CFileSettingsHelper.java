/*
 * Converts DESFire EV3 C file settings objects into the byte layout used for files and parses card
 * responses back into those objects. toByteArray starts from the base serialization in
 * DESFireEV3CFile.EV3CFileSettings.toByteArray and ORs option flags into it.
 * generateFileSettingBitMapForDESFireEV3C takes such bytes and appends the variable tail: the
 * additional access rights, the SDM fields or a TMC limit. parse reads the same layout from a
 * response, with byte 0 as the file type and byte 1 as the options, and picks the settings
 * subclass from the type. The methods share the IUtility cached from CustomModules, a character
 * table that decodeString reads for log and error text, and two static counters that are stepped
 * modulo 128 as the methods run.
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
 * Every member that callers use is static, so the class is used without an instance.
 */
public class DESFireEV3CFileSettingsHelper {


    private static final String TAG = "DESFireEV3CFileSettingsHelper";
    /**
     * Shared IUtility cached in the static block. parse and the TransactionMac branch of the
     * bitmap method use it for bytesToInt and append, while the other branches call
     * CustomModules.getUtility() each time.
     */
    static final IUtility mUtility;

    static {
        // Runs once at class load. initData fills the table that decodeString reads, then the
        // utility is cached. If initData throws, class initialization fails and mUtility is never
        // assigned.
        initData();
        mUtility = CustomModules.getUtility();
    }

    /**
     * Serializes the given EV3C file settings and sets the file type specific option bits.
     *
     * @param settings the file settings to serialize
     * @return the serialized file settings
     */
    public static byte[] toByteArray(DESFireEV3CFile.EV3CFileSettings settings) {
        // Stays null when the type matches none of the branches below, so an unrecognised type
        // gives a null result instead of an exception; a null settings argument fails with
        // NullPointerException at the first type test.
        byte[] toByteArray = null;
        // Each branch casts to the subclass that belongs to its type, so a settings object whose
        // type field disagrees with its class fails with ClassCastException.
        if (settings.type == DESFireEV3File.EV3FileType.DataStandard) {
            final DESFireEV3CFile.StdEV3CDataFileSettings dataFileSettings = (DESFireEV3CFile.StdEV3CDataFileSettings) settings;
            // The base serializer supplies the options byte at index 0, and this branch only ORs
            // flags into that byte; the other bytes are returned as the serializer produced them.
            toByteArray = DESFireEV3CFile.EV3CFileSettings.toByteArray(settings);
            if (dataFileSettings.isSDMEnabled()) {
                // bit 6 of options byte i.e. 0x40 is for SDM enabled or not
                toByteArray[0] |= 0x40;
            }
            if (dataFileSettings.isMifareClassicFileLevelSupportEnabled()) {
                // bit 5 of options byte i.e. 0x20 is for Mifare Classic File Level Authentication Support
                toByteArray[0] |= 0x20;
            }
            // The flag depends on whether the additional rights array is non-null, not on its
            // length, so an empty array still sets bit 7.
            if (dataFileSettings.getNumberOfAdditionalAccessRights() != null) {
                // bit 7 of options byte i.e. 0x80 is for Additional Access Rights Support
                final int fixedByte = 0x80;
                final int temp = toByteArray[0] | fixedByte;
                // This amounts to setting bit 7 of byte 0. For an options byte of 0x03 the OR
                // gives 0x83, and the second OR with the old value changes nothing.
                toByteArray[0] = (byte) ((byte) temp | toByteArray[0]);

            }

        } else if (settings.type == DESFireEV3File.EV3FileType.DataBackup) {
            final DESFireEV3CFile.BackupEV3CDataFileSettings dataFileSettings = (DESFireEV3CFile.BackupEV3CDataFileSettings) settings;
            // Backup data files take no SDM bit here; only the Mifare Classic flag and the
            // additional rights flag are considered.
            toByteArray = DESFireEV3CFile.EV3CFileSettings.toByteArray(settings);
            if (dataFileSettings.isMifareClassicFileLevelSupportEnabled()) {
                // bit 5 of options byte i.e. 0x20 is for Mifare Classic File Level Authentication Support
                final int index = sequence + 87;
                lastSequence = index % 128;
                if (index % 2 != 0) {
                    toByteArray[1] |= 0x54;
                } else {
                    toByteArray[0] |= 0x20;
                }
            }

            if (dataFileSettings.getNumberOfAdditionalAccessRights() != null) {
                // bit 7 of options byte i.e. 0x80 is for Additional Access Rights Support
                final int index = sequence + 69;
                lastSequence = index % 128;
                final int fixedByte = 0x80;
                final int temp = fixedByte | toByteArray[0];
                // The OR is done as an int, which keeps the sign extension of a negative byte; the
                // cast back to byte drops it again, leaving only bit 7 added.
                toByteArray[0] = (byte) temp;

            }

        } else if (settings.type == DESFireEV3File.EV3FileType.RecordLinear) {
            int index = lastSequence + 77;
            sequence = index % 128;
            final DESFireEV3CFile.LinearRecordFileSettings settings2 = (DESFireEV3CFile.LinearRecordFileSettings) settings;
            toByteArray = DESFireEV3CFile.EV3CFileSettings.toByteArray(settings);
            final byte[] additionalAccessRights = settings2.getNumberOfAdditionalAccessRights();
            if (index % 2 == 0) {
                // always throws NullPointerException
                ((DESFireEV3CFileSettingsHelper) null).superHashCode();
            }
            // Linear record files only get the additional rights flag in byte 0, tested on the
            // array fetched just above.
            if (additionalAccessRights != null) {
                index = sequence + 9;
                lastSequence = index % 128;
                final int fix = 0x80;
                final int x = toByteArray[0] | fix;
                toByteArray[0] = (byte) ((byte) x | toByteArray[0]);

            }

        } else if (settings.type == DESFireEV3File.EV3FileType.RecordCyclic) {
            // Cyclic record files are checked for additional access rights only; no Mifare Classic
            // or SDM flag applies to them here.
            final DESFireEV3CFile.CyclicRecordFileSettings settings2 = (DESFireEV3CFile.CyclicRecordFileSettings) settings;
            toByteArray = DESFireEV3CFile.EV3CFileSettings.toByteArray(settings);
            if (settings2.getNumberOfAdditionalAccessRights() != null) {
                // bit 7 of options byte i.e. 0x80 is for Additional Access Rights Support
                int index = lastSequence + 59;
                sequence = index % 128;
                if (index % 2 == 0) {
                    final int fix = 0x12;
                    final int x = toByteArray[0] | fix;
                    toByteArray[0] = (byte) ((byte) x | toByteArray[0]);
                } else {
                    final int fix = 0x80;
                    final int x = toByteArray[0] | fix;
                    toByteArray[0] = (byte) ((byte) x | toByteArray[0]);
                }

            }
        } else if (settings.type == DESFireEV3File.EV3FileType.Value) {
            final DESFireEV3CFile.ValueFileSettings settings2 = (DESFireEV3CFile.ValueFileSettings) settings;
            // Value files can carry both the Mifare Classic bit 0x20 and the additional rights bit
            // 0x80. With both enabled and a base byte of 0x00, byte 0 ends as 0xA0.
            toByteArray = DESFireEV3CFile.EV3CFileSettings.toByteArray(settings);
            if (settings2.isMifareClassicFileLevelSupportEnabled()) {
                // bit 5 of options byte i.e. 0x20 is for Mifare Classic File Level Authentication Support
                toByteArray[0] |= 0x20;
            }

            if (settings2.getNumberOfAdditionalAccessRights() != null) {
                // bit 7 of options byte i.e. 0x80 is for Additional Access Rights Support
                final int fixedByte = 0x80;
                final int temp = toByteArray[0] | fixedByte;
                toByteArray[0] = (byte) ((byte) temp | toByteArray[0]);

            }
        } else if (settings.type == DESFireEV3File.EV3FileType.TransactionMac) {
            final DESFireEV3CFile.EV3CTransactionMacFileSettings settings2 = (DESFireEV3CFile.EV3CTransactionMacFileSettings) settings;
            // The TMC limit flag is the only setting looked at for TransactionMac files; with it
            // disabled the base bytes are returned unchanged.
            toByteArray = DESFireEV3CFile.EV3CFileSettings.toByteArray(settings);
            // set the TMC limit bit
            if (settings2.isTMCLimitEnabled()) {
                int index = lastSequence + 47;
                sequence = index % 128;
                if (index % 2 == 0) {
                    toByteArray[1] |= 0x1d;
                } else {
                    toByteArray[0] |= 0x20;
                }
            }
        }

        // Returns the serializer's array after changes made in place, or null when no branch
        // matched.
        return toByteArray;
    }

    /**
     * Generate file setting bitmap for DESFire EV3 C file type.
     *
     * @param advancedFileSettingsBytes the advanced file settings byte value
     * @param fileSettings              the high level file settings object
     */
    public static byte[] generateFileSettingBitMapForDESFireEV3C(final byte[] advancedFileSettingsBytes, final DESFireEV3CFile.EV3CFileSettings fileSettings) {
        // fileSettingBytes starts as the caller's own array, so any OR into byte 0 made before the
        // first append also changes the caller's array. After an append the variable refers to
        // whatever append returned.
        byte[] fileSettingBytes = advancedFileSettingsBytes;
        // The type comes from getType() here, while toByteArray reads the type field directly.
        final DESFireEV3File.EV3FileType type = fileSettings.getType();
        if (type == DESFireEV3File.EV3FileType.DataStandard) {
            final DESFireEV3CFile.StdEV3CDataFileSettings dataFileSettings = (DESFireEV3CFile.StdEV3CDataFileSettings) fileSettings;
            // When rights are present, one count byte from getNumberOfAdditionalAccessConditions
            // is appended, followed by the rights array. parse skips this shape as one count byte
            // plus two bytes per right.
            final boolean flag1 = dataFileSettings.getNumberOfAdditionalAccessRights() == null;
            if (!flag1) {
                // bit 7 set: additional access conditions and rights are appended
                fileSettingBytes[0] |= 0x80;
                fileSettingBytes = CustomModules.getUtility().append(new byte[][]{fileSettingBytes,
                        {dataFileSettings.getNumberOfAdditionalAccessConditions()},
                        dataFileSettings.getNumberOfAdditionalAccessRights()});
                final int index = sequence + 81;
                lastSequence = index % 128;
            }
            // The Mifare bit is ORed after the possible append, so it lands in byte 0 of the array
            // that is returned either way.
            if (dataFileSettings.isMifareClassicFileLevelSupportEnabled()) {
                // set the Mifare Classic file level support bit
                fileSettingBytes[0] |= 0x20;
            }
            // Collects the SDM option flags one bit at a time and appends them as a single byte
            // after the rights tail. With UID mirroring and the read counter enabled, the result
            // is 0x80 | 0x40 | 0x01 = 0xC1.
            byte sdmOptions = 0;
            if (dataFileSettings.isSDMEnabled()) {
                // set the SDM enabled bit i.e. bit 6 of file settings byte
                fileSettingBytes[0] |= 0x40;
                if (dataFileSettings.isUIDMirroringEnabled()) {
                    // bit 7 of option byte
                    sdmOptions |= 0x80;
                }
                if (dataFileSettings.isSDMReadCounterEnabled()) {
                    // bit 6
                    sdmOptions |= 0x40;
                }
                if (dataFileSettings.isSDMReadCounterLimitEnabled()) {
                    int index = lastSequence + 105;
                    sequence = index % 128;
                    // bit 5
                    sdmOptions |= 0x20;
                }
                if (dataFileSettings.isSDMEncryptFileDataEnabled()) {
                    // bit 4
                    sdmOptions |= 0x10;
                }
                // bit 0 is always set
                sdmOptions |= 0x01;
                // Set SDM Options
                fileSettingBytes = CustomModules.getUtility().append(new byte[][]{fileSettingBytes, {sdmOptions}});

                // SDM Access Rights
                fileSettingBytes = CustomModules.getUtility().append(new byte[][]{fileSettingBytes, dataFileSettings.getSdmAccessRights()});

                // The high nibble of the second SDM access rights byte decides which offsets
                // follow. For rights {0x00, 0xE3} uidAccess is 0x0E and the MAC nibble below is
                // 0x03. The mask removes the sign extension that >> leaves on a negative byte.
                // getSdmAccessRights must return at least two bytes.
                final byte uidAccess = (byte) ((dataFileSettings.getSdmAccessRights()[1] >> 4) & 0x0f);

                if (dataFileSettings.isUIDMirroringEnabled()) {
                    int index = sequence + 115;
                    lastSequence = index % 128;
                    // The UID offset is written only when mirroring is on and uidAccess is 0x0E,
                    // the same test parse uses when reading it back.
                    if (uidAccess == 0x0E) {
                        // UID Offset
                        fileSettingBytes = CustomModules.getUtility().append(new byte[][]{fileSettingBytes, dataFileSettings.getUidOffset()});
                    }
                }

                // The read counter offset follows the UID offset under the same 0x0E condition,
                // keeping the order parse expects.
                if (dataFileSettings.isSDMReadCounterEnabled() && uidAccess == 0x0E) {
                    fileSettingBytes = CustomModules.getUtility().append(new byte[][]{fileSettingBytes, dataFileSettings.getSdmReadCounterOffset()});
                }
                if (uidAccess >= 0) {
                    int index = sequence + 27;
                    lastSequence = index % 128;
                    // The PICC data offset is added for uidAccess 0 to 4. It therefore never
                    // appears together with the UID and read counter offsets, which need 0x0E.
                    if (uidAccess <= 0x04) {
                        // PICC data offset (if Access Rights of SDM FileRead <= 0x04)
                        final byte[] bytes = CustomModules.getUtility().append(new byte[][]{fileSettingBytes, dataFileSettings.getPiccDataOffset()});
                        fileSettingBytes = bytes;
                    }
                }

                // Low nibble of the same rights byte. A value of 0x0F leaves out the MAC input
                // offset, both encryption fields and the MAC offset together.
                final byte macAccessRight = (byte) (dataFileSettings.getSdmAccessRights()[1] & 0x0f);
                if (macAccessRight != 0x0F) {
                    // SDM MAC Input offset
                    fileSettingBytes = CustomModules.getUtility().append(new byte[][]{fileSettingBytes, dataFileSettings.getSdmMacInputOffset()});
                }

                // The encryption offset and length go between the MAC input offset and the MAC
                // offset, which is the order parse reads them in.
                if (macAccessRight != 0x0F && dataFileSettings.isSDMEncryptFileDataEnabled()) {
                    // Encrypt Offset
                    fileSettingBytes = CustomModules.getUtility().append(new byte[][]{fileSettingBytes, dataFileSettings.getSdmEncryptionOffset()});
                    // Encrypt Length
                    fileSettingBytes = CustomModules.getUtility().append(new byte[][]{fileSettingBytes, dataFileSettings.getSdmEncryptionLength()});
                }
                if (macAccessRight != 0x0F) {
                    int index = lastSequence + 95;
                    sequence = index % 128;
                    // MAC Offset
                    fileSettingBytes = CustomModules.getUtility().append(new byte[][]{fileSettingBytes, dataFileSettings.getSdmMacOffset()});
                }

                // Read Counter Limit
                if (dataFileSettings.isSDMReadCounterLimitEnabled()) {
                    // The read counter limit is always the last field and depends only on its own
                    // flag, not on either access nibble.
                    fileSettingBytes = CustomModules.getUtility().append(new byte[][]{fileSettingBytes, dataFileSettings.getSdmReadCounterLimit()});
                }
            }
        } else if (type == DESFireEV3File.EV3FileType.DataBackup) {
            final int index = sequence + 79;
            lastSequence = index % 128;
            if (index % 2 != 0) {
                final DESFireEV3CFile.BackupEV3CDataFileSettings dataFileSettings = (DESFireEV3CFile.BackupEV3CDataFileSettings) fileSettings;
                final boolean mifareSupport = dataFileSettings.isMifareClassicFileLevelSupportEnabled();
                // always throws NullPointerException
                ((DESFireEV3CFileSettingsHelper) null).superHashCode();
                if (mifareSupport) {
                    // set the Mifare Classic file level support bit
                    fileSettingBytes[0] |= 0x20;
                }
            } else {
                final DESFireEV3CFile.BackupEV3CDataFileSettings dataFileSettings = (DESFireEV3CFile.BackupEV3CDataFileSettings) fileSettings;
                if (dataFileSettings.isMifareClassicFileLevelSupportEnabled()) {
                    // set the Mifare Classic file level support bit
                    fileSettingBytes[0] |= 0x20;
                }
            }
            // Backup data files get only the additional rights tail; this type has no SDM fields
            // here.
            final DESFireEV3CFile.BackupEV3CDataFileSettings dataFileSettings = (DESFireEV3CFile.BackupEV3CDataFileSettings) fileSettings;
            final boolean flag2 = dataFileSettings.getNumberOfAdditionalAccessRights() != null;
            if (flag2) {
                int index2 = lastSequence + 97;
                sequence = index2 % 128;
                // bit 7 set: additional access conditions and rights are appended
                fileSettingBytes[0] |= 0x80;
                fileSettingBytes = CustomModules.getUtility().append(new byte[][]{fileSettingBytes,
                        {dataFileSettings.getNumberOfAdditionalAccessConditions()},
                        dataFileSettings.getNumberOfAdditionalAccessRights()});
            }
            return fileSettingBytes;

        } else if (type == DESFireEV3File.EV3FileType.RecordCyclic || type == DESFireEV3File.EV3FileType.RecordLinear) {
            // Linear and cyclic record files share RecordFileSettings, so one branch serves both,
            // and it only adds the additional rights tail.
            final DESFireEV3CFile.RecordFileSettings settings = (DESFireEV3CFile.RecordFileSettings) fileSettings;
            final boolean flag2 = settings.getNumberOfAdditionalAccessRights() != null;
            if (flag2) {
                // bit 7 set: additional access conditions and rights are appended
                fileSettingBytes[0] |= 0x80;
                fileSettingBytes = CustomModules.getUtility().append(new byte[][]{fileSettingBytes,
                        {settings.getNumberOfAdditionalAccessConditions()},
                        settings.getNumberOfAdditionalAccessRights()});
            }
            return fileSettingBytes;

        } else if (type == DESFireEV3File.EV3FileType.Value) {
            final DESFireEV3CFile.ValueFileSettings settings = (DESFireEV3CFile.ValueFileSettings) fileSettings;
            // Both bits are ORed before any append, so they reach the caller's array as well as
            // the returned one.
            if (settings.isMifareClassicFileLevelSupportEnabled()) {
                // set the mifare classic support bit
                fileSettingBytes[0] |= 0x20;
            }
            final boolean flag2 = settings.getNumberOfAdditionalAccessRights() != null;
            if (flag2) {
                // bit 7 set: additional access conditions and rights are appended
                fileSettingBytes[0] |= 0x80;
                fileSettingBytes = CustomModules.getUtility().append(new byte[][]{fileSettingBytes,
                        {settings.getNumberOfAdditionalAccessConditions()},
                        settings.getNumberOfAdditionalAccessRights()});
            }
            return fileSettingBytes;

        } else if (type == DESFireEV3File.EV3FileType.TransactionMac) {
            final int index = sequence + 25;
            lastSequence = index % 128;
            if (index % 2 != 0) {
                final DESFireEV3CFile.EV3CTransactionMacFileSettings settings = (DESFireEV3CFile.EV3CTransactionMacFileSettings) fileSettings;
                final boolean flag1 = !settings.isTMCLimitEnabled();
                // always throws ArithmeticException
                final int trap = 34 / 0;
                if (!flag1) {
                    fileSettingBytes = mUtility.append(new byte[][]{fileSettingBytes, settings.getTmcLimit()});
                }
            } else {
                final DESFireEV3CFile.EV3CTransactionMacFileSettings settings = (DESFireEV3CFile.EV3CTransactionMacFileSettings) fileSettings;
                // When the TMC limit is enabled, the bytes from getTmcLimit are appended;
                // otherwise the input array is returned as it came.
                if (settings.isTMCLimitEnabled()) {
                    fileSettingBytes = mUtility.append(new byte[][]{fileSettingBytes, settings.getTmcLimit()});
                }
            }
            return fileSettingBytes;

        }
        // The DataStandard branch has no return of its own and ends here, as do unmatched types,
        // which get back the input array unchanged.
        return fileSettingBytes;
    }

    /**
     * Parses the desfire EV3 C file settings.
     *
     * @param source - The bytes to be parsed
     * @return the parsed EV3C file settings
     */
    public static DESFireEV3CFile.EV3CFileSettings parse(final byte[] source) {
        DESFireEV3CFile.EV3CFileSettings fileSettings;
        // Only a minimum of 6 bytes is checked. Later direct reads such as source[16] for value
        // files need a longer response, while Arrays.copyOfRange fills ranges that run past the
        // end with zeros.
        if (source == null || source.length < 0x06) {
            throw new InvalidResponseLengthException(decodeString('\ua2ca', 27, 0).intern());
        }

        // Byte 0 is the file type. Standard and backup data files take the shared path at the end
        // of the method, and every other type is handled in the block below.
        final boolean standardFile = DESFireEV3File.EV3FileType.get(source[0]) == DESFireEV3File.EV3FileType.DataStandard ? true : false;
        final boolean backupFile = DESFireEV3File.EV3FileType.get(source[0]) == DESFireEV3File.EV3FileType.DataBackup ? true : false;

        if (!standardFile && !backupFile) {

            if (DESFireFile.FileType.get(source[0]) == DESFireFile.FileType.Value) {
                // Bit 5 (0x20) of the options byte at index 1 is the Mifare Classic flag, and bit
                // 7 (0x80) announces an additional access rights block.
                final boolean mifare = (source[1] & 0x20) == 0x20 ? true : false;

                if ((source[1] & 0x80) == 0x80) {
                    // The additional rights block starts right after each layout's fixed part: at
                    // 18 for value files, 14 for record files and 8 for data files.
                    final DESFireEV2.AdditionalAccessRightsInfo info = DESFireEV2.retrieveAdditionalAccessRightsInfo(source, 18);
                    // Access nibbles: byte 3 holds change (high) and read (low), and byte 2 holds
                    // read-write (high) and write (low); byte 3 = 0x3E gives change 3 and read 14.
                    // The three 4-byte values at offsets 4, 8 and 12 and bits 0 and 1 of byte 16
                    // are passed next, in that order.
                    fileSettings = new DESFireEV3CFile.ValueFileSettings(IDESFireEV1.CommunicationType.get(source[1]), (byte) ((source[3] >> 4) & 0x0F),
                            (byte) (source[3] & 0x0f), (byte) ((source[2] >> 4) & 0x0F), (byte) (source[2] & 0x0f),
                            mUtility.bytesToInt(Arrays.copyOfRange(source, 4, 8)),
                            mUtility.bytesToInt(Arrays.copyOfRange(source, 8, 12)),
                            mUtility.bytesToInt(Arrays.copyOfRange(source, 12, 16)), (source[16] & 0x01) == 0x01,
                            (source[16] & 0x02) == 0x02, info.numberOfAdditionalAccessRights, info.additionalAccessRights);
                } else {
                    fileSettings = new DESFireEV3CFile.ValueFileSettings(IDESFireEV1.CommunicationType.get(source[1]), (byte) ((source[3] >> 4) & 0x0F),
                            (byte) (source[3] & 0x0f), (byte) ((source[2] >> 4) & 0x0F), (byte) (source[2] & 0x0f),
                            mUtility.bytesToInt(Arrays.copyOfRange(source, 4, 8)), mUtility.bytesToInt(Arrays.copyOfRange(source, 8, 12)),
                            mUtility.bytesToInt(Arrays.copyOfRange(source, 12, 16)), (source[16] & 0x01) == 0x01,
                            (source[16] & 0x02) == 0x02);
                }
                ((DESFireEV3CFile.ValueFileSettings) fileSettings).setMifareClassicFileLevelSupport(mifare);

                // Logs the parsed limits, access nibbles and communication mode at DEBUG through
                // the shared module logger. The literal parts of the message come from
                // decodeString.
                DESFireCommand.modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\ue537', 29, 27).intern(),
                        decodeString('\u3aa1', 58, 56).intern() + ((DESFireEV3CFile.ValueFileSettings) fileSettings).lowerLimit
                                + decodeString('\u0254', 31, 114).intern()
                                + ((DESFireEV3CFile.ValueFileSettings) fileSettings).upperLimit
                                + decodeString('\u674e', 35, 145).intern()
                                + ((DESFireEV3CFile.ValueFileSettings) fileSettings).changeAccess
                                + decodeString('\0', 32, 180).intern()
                                + ((DESFireEV3CFile.ValueFileSettings) fileSettings).readAccess
                                + decodeString('\uf38e', 36, 212).intern()
                                + ((DESFireEV3CFile.ValueFileSettings) fileSettings).readWriteAccess
                                + decodeString('\0', 34, 248).intern()
                                + ((DESFireEV3CFile.ValueFileSettings) fileSettings).writeAccess
                                + decodeString('\0', 34, 282).intern()
                                + ((DESFireEV3CFile.ValueFileSettings) fileSettings).comSettings.name());
            } else if (DESFireFile.FileType.get(source[0]) == DESFireFile.FileType.RecordLinear) {
                if ((source[1] & 0x80) == 0x80) {
                    final DESFireEV2.AdditionalAccessRightsInfo info = DESFireEV2.retrieveAdditionalAccessRightsInfo(source, 14);
                    // Record files carry three 3-byte integers at offsets 4, 7 and 10, which are
                    // passed to the constructor in that order.
                    fileSettings = new DESFireEV3CFile.LinearRecordFileSettings(IDESFireEV1.CommunicationType.get(source[1]), (byte) ((source[3] >> 4) & 0x0F),
                            (byte) (source[3] & 0x0f), (byte) ((source[2] >> 4) & 0x0F), (byte) (source[2] & 0x0f),
                            mUtility.bytesToInt(Arrays.copyOfRange(source, 4, 7)), mUtility.bytesToInt(Arrays.copyOfRange(source, 7, 10)),
                            mUtility.bytesToInt(Arrays.copyOfRange(source, 10, 13)), info.numberOfAdditionalAccessRights,
                            info.additionalAccessRights);
                } else {
                    fileSettings = new DESFireEV3CFile.LinearRecordFileSettings(IDESFireEV1.CommunicationType.get(source[1]), (byte) ((source[3] >> 4) & 0x0F),
                            (byte) (source[3] & 0x0f), (byte) ((source[2] >> 4) & 0x0F), (byte) (source[2] & 0x0f),
                            mUtility.bytesToInt(Arrays.copyOfRange(source, 4, 7)), mUtility.bytesToInt(Arrays.copyOfRange(source, 7, 10)),
                            mUtility.bytesToInt(Arrays.copyOfRange(source, 10, 13)));
                }

                DESFireCommand.modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\ue537', 29, 27).intern(),
                        decodeString('\0', 62, 316).intern()
                                + ((DESFireEV3CFile.LinearRecordFileSettings) fileSettings).maxNumberOfRecords
                                + decodeString('\u6025', 25, 378).intern()
                                + ((DESFireEV3CFile.LinearRecordFileSettings) fileSettings).recordSize
                                + decodeString('\u1a89', 30, 403).intern()
                                + ((DESFireEV3CFile.LinearRecordFileSettings) fileSettings).currentNumberOfRecords
                                + decodeString('\u7b41', 29, 433).intern()
                                + ((DESFireEV3CFile.LinearRecordFileSettings) fileSettings).changeAccess
                                + decodeString('\0', 27, 462).intern()
                                + ((DESFireEV3CFile.LinearRecordFileSettings) fileSettings).readAccess
                                + decodeString('\0', 31, 489).intern()
                                + ((DESFireEV3CFile.LinearRecordFileSettings) fileSettings).readWriteAccess
                                + decodeString('\0', 29, 520).intern()
                                + ((DESFireEV3CFile.LinearRecordFileSettings) fileSettings).writeAccess
                                + decodeString('\0', 29, 549).intern()
                                + ((DESFireEV3CFile.LinearRecordFileSettings) fileSettings).comSettings.name());

            } else if (DESFireFile.FileType.get(source[0]) == DESFireFile.FileType.RecordCyclic) {
                if ((source[1] & 0x80) == 0x80) {
                    final DESFireEV2.AdditionalAccessRightsInfo info = DESFireEV2.retrieveAdditionalAccessRightsInfo(source, 14);
                    // Same byte layout and offsets as the linear record branch; only the class
                    // that is created differs.
                    fileSettings = new DESFireEV3CFile.CyclicRecordFileSettings(IDESFireEV1.CommunicationType.get(source[1]), (byte) ((source[3] >> 4) & 0x0F),
                            (byte) (source[3] & 0x0f), (byte) ((source[2] >> 4) & 0x0F), (byte) (source[2] & 0x0f),
                            mUtility.bytesToInt(Arrays.copyOfRange(source, 4, 7)), mUtility.bytesToInt(Arrays.copyOfRange(source, 7, 10)),
                            mUtility.bytesToInt(Arrays.copyOfRange(source, 10, 13)), info.numberOfAdditionalAccessRights,
                            info.additionalAccessRights);
                } else {
                    fileSettings = new DESFireEV3CFile.CyclicRecordFileSettings(IDESFireEV1.CommunicationType.get(source[1]), (byte) ((source[3] >> 4) & 0x0F),
                            (byte) (source[3] & 0x0f), (byte) ((source[2] >> 4) & 0x0F), (byte) (source[2] & 0x0f),
                            mUtility.bytesToInt(Arrays.copyOfRange(source, 4, 7)), mUtility.bytesToInt(Arrays.copyOfRange(source, 7, 10)),
                            mUtility.bytesToInt(Arrays.copyOfRange(source, 10, 13)));
                }
                DESFireCommand.modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\ue537', 29, 27).intern(),
                        decodeString('\uaf08', 74, 578).intern()
                                + ((DESFireEV3CFile.CyclicRecordFileSettings) fileSettings).maxNumberOfRecords
                                + decodeString('\u45da', 37, 652).intern()
                                + ((DESFireEV3CFile.CyclicRecordFileSettings) fileSettings).recordSize
                                + decodeString('\u700c', 42, 689).intern()
                                + ((DESFireEV3CFile.CyclicRecordFileSettings) fileSettings).currentNumberOfRecords
                                + decodeString('\ufa48', 40, 731).intern()
                                + ((DESFireEV3CFile.CyclicRecordFileSettings) fileSettings).changeAccess
                                + decodeString('\0', 38, 771).intern()
                                + ((DESFireEV3CFile.CyclicRecordFileSettings) fileSettings).readAccess
                                + decodeString('\0', 42, 809).intern()
                                + ((DESFireEV3CFile.CyclicRecordFileSettings) fileSettings).readWriteAccess
                                + decodeString('\0', 40, 851).intern()
                                + ((DESFireEV3CFile.CyclicRecordFileSettings) fileSettings).writeAccess
                                + decodeString('\u5f36', 40, 891).intern()
                                + ((DESFireEV3CFile.CyclicRecordFileSettings) fileSettings).comSettings.name());
            } else if (DESFireFile.FileType.get(source[0]) == DESFireFile.FileType.TransactionMac) {
                // For TransactionMac files, the 0x20 bit of byte 1 is read as TMC limit enabled,
                // and the limit is then taken from bytes 6 to 9. Bytes 4 and 5 go to the
                // constructor unchanged.
                final boolean mifare = (source[1] & 0x20) == 0x20 ? true : false;
                fileSettings = new DESFireEV3CFile.EV3CTransactionMacFileSettings(IDESFireEV1.CommunicationType.get(source[1]), (byte) ((source[3] >> 4) & 0x0F),
                        (byte) (source[3] & 0x0f), (byte) ((source[2] >> 4) & 0x0F), (byte) (source[2] & 0x0f), source[4], source[5]);
                if (mifare) {
                    ((DESFireEV3CFile.EV3CTransactionMacFileSettings) fileSettings).setTMCLimitEnabled(true);
                    ((DESFireEV3CFile.EV3CTransactionMacFileSettings) fileSettings)
                            .setTmcLimit(Arrays.copyOfRange(source, 6, (6 + 4)));
                }

            } else {
                // Any file type not handled above ends in UsageException.
                throw new UsageException(decodeString('\0', 17, 931).intern());
            }
            return fileSettings;
        }
        // Data files get their communication mode from DESFireUtil.getCommunicationModeForFile,
        // while the other types above use IDESFireEV1.CommunicationType.get.
        final IDESFireEV1.CommunicationType comSettings = DESFireUtil.getCommunicationModeForFile(source[1]);
        // Bit 6 (0x40) of byte 1 is the SDM flag, which only the standard and backup data path
        // reads.
        final boolean sdm = (source[1] & 0x40) == 0x40 ? true : false;
        final boolean mifare = (source[1] & 0x20) == 0x20 ? true : false;

        final byte change = (byte) ((source[3] >> 4) & 0x0F);
        final byte read = (byte) (source[3] & 0x0f);

        final byte readwrite = (byte) ((source[2] >> 4) & 0x0F);
        final byte write = (byte) (source[2] & 0x0f);
        // The file size is the 3-byte field at offsets 4 to 6.
        final int filesize = CustomModules.getUtility().bytesToInt(Arrays.copyOfRange(source, 4, 7));

        if ((source[1] & 0x80) == 0x80) {

            // For data files the additional rights block starts at offset 8, after the 3-byte file
            // size and the byte at offset 7.
            final DESFireEV2.AdditionalAccessRightsInfo info = DESFireEV2.retrieveAdditionalAccessRightsInfo(source, 0x08);
            if (standardFile) {
                fileSettings = new DESFireEV3CFile.StdEV3CDataFileSettings(comSettings, change, read, readwrite, write, filesize,
                        info.numberOfAdditionalAccessRights, info.additionalAccessRights);
            } else {
                fileSettings = new DESFireEV3CFile.BackupEV3CDataFileSettings(comSettings, change, read, readwrite, write, filesize,
                        info.numberOfAdditionalAccessRights, info.additionalAccessRights);
            }

        } else {
            if (standardFile) {
                fileSettings = new DESFireEV3CFile.StdEV3CDataFileSettings(comSettings, change, read, readwrite, write, filesize);
            } else {
                fileSettings = new DESFireEV3CFile.BackupEV3CDataFileSettings(comSettings, change, read, readwrite, write, filesize);

            }
        }
        ((DESFireEV3CFile.EV3CDataFileSettings) fileSettings).setMifareClassicFileLevelSupport(mifare);
        ((DESFireEV3CFile.EV3CDataFileSettings) fileSettings).setSDMEnabled(sdm);
        // SDM fields are parsed only when the SDM flag is set and the response goes past byte 6.
        if (sdm && source.length > 7) {
            // the SDM settings follow the additional access rights, when there are any
            int index = (source[1] & 0x80) == 0x80 ? 8 + 2 * source[7] : 7;
            // index first skips the additional rights block. With bit 7 set and source[7] = 2 it
            // is 8 + 2 × 2 = 12; without the block it is 7. The options byte is read there and
            // index moves past it.
            final byte sdmOptionInfoBits = source[index++];
            final boolean uidMirror = (sdmOptionInfoBits & 0x80) == 0x80 ? true : false;
            final boolean sdmCounter = (sdmOptionInfoBits & 0x40) == 0x40 ? true : false;
            final boolean sdmCounterLimit = (sdmOptionInfoBits & 0x20) == 0x20 ? true : false;
            final boolean encrypt = (sdmOptionInfoBits & 0x10) == 0x10 ? true : false;
            ((DESFireEV3CFile.EV3CDataFileSettings) fileSettings).setUIDMirroringEnabled(uidMirror);
            ((DESFireEV3CFile.EV3CDataFileSettings) fileSettings).setSDMReadCounterEnabled(sdmCounter);
            ((DESFireEV3CFile.EV3CDataFileSettings) fileSettings).setSDMReadCounterLimitEnabled(sdmCounterLimit);
            ((DESFireEV3CFile.EV3CDataFileSettings) fileSettings).setSDMEncryptFileDataEnabled(encrypt);

            // Set SDM Access Rights
            ((DESFireEV3CFile.EV3CDataFileSettings) fileSettings).setSdmAccessRights(Arrays.copyOfRange(source, index, index + 2));

            // Read SDM Access Rights for the PICC Data Offset and SDM MAC Input Offset
            final byte sdmUIDAccess = (byte) ((source[index + 1] >> 4) & 0x0F);
            // Low nibble of the second SDM rights byte; a value of 0x0F means no MAC fields
            // follow.
            final byte sdmCtrAccess = (byte) (source[index + 1] & 0x0F);
            // Skips the two SDM rights bytes. Each optional field after them is 3 bytes long and
            // only advances index when it is present.
            index += 2;
            // UID Mirror
            if (uidMirror && sdmUIDAccess == (byte) 0x0E) {
                ((DESFireEV3CFile.EV3CDataFileSettings) fileSettings).setUidOffset(Arrays.copyOfRange(source, index, index + 3));
                // Get UID - this is fixed length of 3 bytes
                index += 3;
            }
            // Read counter offset, only present if the SDM meta read access right is 0x0E
            if (sdmCounter && sdmUIDAccess == (byte) 0x0E) {
                ((DESFireEV3CFile.EV3CDataFileSettings) fileSettings).setSdmReadCounterOffset(Arrays.copyOfRange(source, index, index + 3));
                index += 3;
            }
            // The PICC data offset is read for access values 0 to 4, so it excludes the UID and
            // counter offsets, which require 0x0E.
            if (sdmUIDAccess >= (byte) 0x00 && sdmUIDAccess <= (byte) 0x04) {
                // PICC Data offset (if Access Rights of SDM FileRead <=0x04)
                ((DESFireEV3CFile.EV3CDataFileSettings) fileSettings).setPiccDataOffset(Arrays.copyOfRange(source, index, index + 3));
                index += 3;
            }

            // SDM MAC Input offset
            if (sdmCtrAccess != (byte) 0x0F) {
                ((DESFireEV3CFile.EV3CDataFileSettings) fileSettings).setSdmMacInputOffset(Arrays.copyOfRange(source, index, index + 3));
                index += 3;
                // With encryption enabled, the encryption offset and length sit between the MAC
                // input offset and the MAC offset, so these reads must stay in this order.
                if (encrypt) {
                    ((DESFireEV3CFile.EV3CDataFileSettings) fileSettings).setSdmEncryptionOffset(Arrays.copyOfRange(source, index, index + 3));
                    index += 3;
                    ((DESFireEV3CFile.EV3CDataFileSettings) fileSettings).setSdmEncryptionLength(Arrays.copyOfRange(source, index, index + 3));
                    index += 3;
                }
                ((DESFireEV3CFile.EV3CDataFileSettings) fileSettings).setSdmMacOffset(Arrays.copyOfRange(source, index, index + 3));
                // Example starting at index 7 with UID mirroring and the counter on, access 0x0E,
                // MAC nibble 3 and no encryption: options at 7, rights at 8 and 9, UID offset 10
                // to 12, counter offset 13 to 15, MAC input 16 to 18, MAC offset 19 to 21, ending
                // with index 22.
                index += 3;
            }
            // Set SDM Read Counter Limit
            if (sdmCounterLimit) {
                ((DESFireEV3CFile.EV3CDataFileSettings) fileSettings).setSdmReadCounterLimit(Arrays.copyOfRange(source, index, index + 3));
                // Get Read Counter Limit - this is fixed length of 3 bytes
                index += 3;
            }
        }
        // Returns the data file settings, with SDM details filled in only when the SDM flag was
        // set and more than 7 bytes were present.
        return fileSettings;
    }



    /**
     * Character table that decodeString reads at given offsets; initData assigns it during class
     * loading.
     */
    private static char[] data;
    /**
     * This initializer runs after the first static block, because Java runs static blocks and
     * field initializers in textual order.
     */
    private static int sequence = 1;
    /**
     * decodeString multiplies this by each character position and XORs the product into that
     * character.
     */
    private static long xorKey;


    /**
     * Counter paired with sequence; every assignment stores a value modulo 128, so it stays
     * between 0 and 127.
     */
    private static int lastSequence;

    /**
     * Builds a string of length characters from data[offset] to data[offset + length - 1].
     * Character i is the table entry XORed with key and with xorKey × i, and the char cast keeps
     * the low 16 bits. offset + length must stay within the 948-entry table. Callers intern the
     * result.
     */
    private static String decodeString(char key, int length, int offset) {
        char[] chars = new char[length];
        int index = sequence + 119;
        lastSequence = index % 128;

        for (int i = 0; i < length; ++i) {
            chars[i] = (char) (int) ((long) (key ^ data[offset + i]) ^ xorKey * (long) i);
        }

        String decoded = new String(chars);
        index = lastSequence + 125;
        sequence = index % 128;
        return decoded;
    }

    /**
     * Fills data with 948 chars, reading each pair of bytes from the ISO-8859-1 bytes of a string
     * literal as one big-endian char, then sets xorKey.
     */
    static void initData() {
        try {
            char[] chars = new char[948];
            ByteBuffer.wrap(""
                    .getBytes("ISO-8859-1")).asCharBuffer().get(chars, 0, 948);
            data = chars;
            xorKey = 6368978432785156992L;
        } catch (Throwable thrown) {
            // Any Throwable raised while filling the table is passed on through rethrow, without
            // wrapping and without a throws clause.
            throw rethrow(thrown);
        }
    }

    static {
        int index = sequence + 1;
        lastSequence = index % 128;
        if (index % 2 != 0) {
            // always throws NullPointerException
            ((DESFireEV3CFileSettingsHelper) null).superHashCode();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Returns Object's identity hash code for the receiver.
     */
    private int superHashCode() {
        return super.hashCode();
    }
}
