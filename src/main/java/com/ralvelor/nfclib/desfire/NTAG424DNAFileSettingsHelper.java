/*
 * Converts between the raw settings bytes of a data file and NTAG424DNAFileSettings in both
 * directions. parse reads a fixed 7-byte header: file type, option byte, two access-rights bytes
 * and a 3-byte size. When SDM is flagged, it walks on through an SDM options byte, two SDM
 * access-rights bytes and a run of optional 3-byte fields, each present only when a flag or key
 * nibble allows it. generateFileSettingBitMapForNTAG424DNA appends the same fields, in the same
 * order, to a bitmap the caller supplies, so the two methods must change together. Static counters
 * are shared by both methods and by decodeText.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.interfaces.IUtility;

import java.util.Arrays;

/**
 * Helper class to generate fileSetting bitmap/parse fileSetting data
 */
public final class NTAG424DNAFileSettingsHelper {

    /**
     * Counter shared with cardState; the arithmetic steps in every method keep it in 0..127.
     */
    private static int buildState;
    /**
     * Selects between the index-map path and the text path in decodeText when reverseMode is off.
     */
    private static boolean forwardMode = true;

    /**
     * Parse the provided Card file setting fileSettingData into FileSettings
     * object.
     * <p>
     * This method also parses the SDM settings for Secure Dynamic Messaging.
     *
     * @param fileSettingData runtime fileSettingData received from MFP Card
     * @return FileSettings, or null if the data does not describe a data file
     */
    public static NTAG424DNAFileSettings parse(byte[] fileSettingData) {
        if (fileSettingData != null) {
            int i = cardState + 41;
            buildState = i % 128;
            int i1 = i % 2;
        }
        // The 7-byte header is required, so a null or shorter input throws
        // InvalidResponseLengthException before any field is read.
        if (fileSettingData == null || fileSettingData.length < 7) {
            throw new InvalidResponseLengthException(
                    decodeText(127, null, null, "").intern());
        }
        int index = 0;
        NTAG424DNAFileSettings fileSettings = null;
        // Byte 0 is the file type. For any type other than DATA_FILE, nothing is parsed and null
        // is returned.
        MFPDESFireFile.FileType type = MFPDESFireFile.FileType.get(fileSettingData[index]);
        if (type == MFPDESFireFile.FileType.DATA_FILE) {
            MFPCard.CommunicationMode commMode = MFPCardHelper
                    .getCommunicationModeForFile(fileSettingData[index + 1]);
            boolean isSDMEnabled = false;
            // Bit 0x40 of the option byte at index 1 is the SDM flag tested here; the same byte
            // also yields the communication mode.
            if ((fileSettingData[index + 1] & 0x40) == 0x40) {
                int i3 = buildState + 109;
                cardState = i3 % 128;
                if (i3 % 2 != 0) {
                    isSDMEnabled = true;
                }
            }
            // Byte 3 holds read in its high nibble and write in its low nibble, and byte 2 holds
            // read-write and change. For example, bytes 2..3 = 0x30, 0x12 give readWrite 3, change
            // 0, read 1, write 2.
            byte readKey = (byte) ((fileSettingData[index + 3] >> 4) & 0x0F);
            byte writeKey = (byte) ((fileSettingData[index + 3]) & 0x0F);
            byte readWriteKey = (byte) ((fileSettingData[index + 2] >> 4) & 0x0F);
            byte changeKey = (byte) ((fileSettingData[index + 2]) & 0x0F);
            // Bytes 4..6 hold the 3-byte file size.
            int fileSize = CustomModules.getUtility().bytesToInt(
                    Arrays.copyOfRange(fileSettingData, 4, 7));

            fileSettings = new NTAG424DNAFileSettings(commMode,
                    readKey, writeKey, readWriteKey, changeKey);
            fileSettings.setFileSize(fileSize);
            fileSettings.setSDMEnabled(isSDMEnabled);
            // Without SDM, only the header fields are filled and the rest of the input is ignored.
            if (!isSDMEnabled) {
                return fileSettings;
            }
            int savedState = cardState;
            int i4 = savedState + 15;
            buildState = i4 % 128;
            if (i4 % 2 != 0 ? fileSettingData.length <= 85 : fileSettingData.length <= 7) {
                return fileSettings;
            }
            // Index 7 is the SDM options byte: 0x80 for UID mirroring, 0x40 for the read counter,
            // 0x20 for the counter limit and 0x10 for encrypted file data.
            int curIndex = 7;
            // The byte is sign-extended to int, so bit 7 set gives all high bits set. For example,
            // 0xC1 gives 0xFFFFFFC1, masked to 0xFFFFFF80, which is -128, so the result is true;
            // 0x41 masks to 0.
            boolean bUIDMirroringEnabled = (fileSettingData[curIndex] & ~0x7F) == -128;
            boolean bSDMCounterEnabled = false;
            if ((fileSettingData[curIndex] & 0x40) == 0x40) {
                int i5 = savedState + 29;
                buildState = i5 % 128;
                if (i5 % 2 == 0) {
                    bSDMCounterEnabled = true;
                }
            }
            boolean counterLimitEnabled = false;
            if ((fileSettingData[curIndex] & 0x20) == 0x20) {
                savedState += 117;
                buildState = savedState % 128;
                int i5 = savedState % 2;
                counterLimitEnabled = true;
            }
            boolean bSDMEncryptFileData = (fileSettingData[curIndex] & 0x10) == 0x10;
            fileSettings.setUIDMirroringEnabled(bUIDMirroringEnabled);
            fileSettings.setSDMReadCounterEnabled(bSDMCounterEnabled);
            fileSettings.setSDMReadCounterLimitEnabled(counterLimitEnabled);
            fileSettings.setSDMEncryptFileDataEnabled(bSDMEncryptFileData);
            curIndex++;
            // Bytes 8..9 are the SDM access rights. The high nibble of the second byte is the
            // meta-read key and its low nibble is the file-read key.
            byte[] sdmAccessRights = Arrays.copyOfRange(fileSettingData, curIndex, curIndex + 2);
            fileSettings.setSdmAccessRights(sdmAccessRights);

            byte metaReadKey = (byte) ((sdmAccessRights[1] >> 4) & 0x0F);
            byte fileReadKey = (byte) ((sdmAccessRights[1]) & 0x0F);

            // Skips both access-rights bytes, so curIndex reaches 10, the first optional field.
            curIndex++;
            curIndex++;
            // Every optional field is 3 bytes. With UID and counter mirroring and meta-read key
            // 0x0E, the UID offset sits at 10..12 and the counter offset at 13..15.
            int copyLen = 3;
            //if UID Mirroring is enabled store a 3 bytes offset.
            if (bUIDMirroringEnabled && metaReadKey == 0x0E) {
                fileSettings.setUidOffset(Arrays.copyOfRange(fileSettingData, curIndex, curIndex + copyLen));
                curIndex = curIndex + copyLen;
            }

            //if SDM Counter is enabled store a 3 bytes offset.
            if (bSDMCounterEnabled && metaReadKey == 0x0E) {
                int i7 = cardState + 121;
                buildState = i7 % 128;
                if (i7 % 2 != 0) {
                    fileSettings.setSdmReadCounterOffset(Arrays.copyOfRange(fileSettingData, curIndex,
                            curIndex + copyLen));
                    curIndex = curIndex * 2;
                } else {
                    fileSettings.setSdmReadCounterOffset(Arrays.copyOfRange(fileSettingData, curIndex,
                            curIndex + copyLen));
                    curIndex = curIndex + copyLen;
                }
            }
            //if PICCData is enabled store a 3 bytes offset.
            if (metaReadKey <= 0x04) {
                fileSettings.setPiccDataOffset(Arrays.copyOfRange(fileSettingData, curIndex, curIndex + copyLen));
                curIndex = curIndex + copyLen;
            }
            //if MAC Input is enabled store a 3 bytes offset.
            if (fileReadKey != 0x0F) {
                int i7 = cardState + 49;
                buildState = i7 % 128;
                if (i7 % 2 != 0) {
                    fileSettings.setSdmMacInputOffset(Arrays.copyOfRange(fileSettingData, curIndex,
                            curIndex / 5));
                    curIndex = curIndex + 2;
                } else {
                    fileSettings.setSdmMacInputOffset(Arrays.copyOfRange(fileSettingData, curIndex,
                            curIndex + copyLen));
                    curIndex = curIndex + copyLen;
                }
                // The encryption offset and length, 3 bytes each, sit between the MAC input offset
                // and the MAC offset.
                if (bSDMEncryptFileData) {
                    int i8 = buildState + 109;
                    cardState = i8 % 128;
                    if (i8 % 2 != 0) {
                        fileSettings.setSdmEncryptionOffset(Arrays.copyOfRange(fileSettingData,
                                curIndex, curIndex + copyLen));
                        curIndex = curIndex + copyLen;
                        fileSettings.setSdmEncryptionLength(Arrays.copyOfRange(fileSettingData,
                                curIndex, curIndex + copyLen));
                        curIndex = curIndex + copyLen;
                    } else {
                        fileSettings.setSdmEncryptionOffset(Arrays.copyOfRange(fileSettingData,
                                curIndex, curIndex >> 2));
                        curIndex = curIndex / 4;
                        fileSettings.setSdmEncryptionLength(Arrays.copyOfRange(fileSettingData,
                                curIndex, curIndex * 5));
                        curIndex = curIndex - 4;
                    }
                }
                //Store a 3 bytes offset for SDM MAC.
                fileSettings.setSdmMacOffset(Arrays.copyOfRange(fileSettingData, curIndex,
                        curIndex + copyLen));
                curIndex = curIndex + copyLen;
            }
            // The counter limit is the last field, so curIndex is not advanced afterwards.
            // copyOfRange pads with zeros if the input ends early.
            if (counterLimitEnabled) {
                fileSettings.setSdmReadCounterLimit(Arrays.copyOfRange(fileSettingData, curIndex,
                        curIndex + copyLen));
            }
        }
        return fileSettings;
    }

    /**
     * Appends the SDM settings to the file settings bitmap when SDM is enabled.
     *
     * @param bitmap    file settings bitmap
     * @param fSettings file settings holding the SDM settings
     * @return the bitmap with the SDM settings appended
     */
    public static byte[] generateFileSettingBitMapForNTAG424DNA(byte[] bitmap, MFPDESFireFile.FileSettings fSettings) {
        byte flags = 0x00;
        // When SDM is off, the caller's own array is returned unchanged.
        byte[] tempBitMap = bitmap;
        NTAG424DNAFileSettings sdmSettings = (NTAG424DNAFileSettings) fSettings;
        if (sdmSettings.isSDMEnabled()) {
            // Sets the SDM bit in the caller's array in place, before any bytes are appended.
            bitmap[0] = (byte) (bitmap[0] | 0x40);
            if (sdmSettings.isUIDMirroringEnabled()) {
                flags = (byte) 0x80;
            }
            if (sdmSettings.isSDMReadCounterEnabled()) {
                flags |= 0x40;
            }
            if (sdmSettings.isSDMReadCounterLimitEnabled()) {
                flags |= 0x20;
            }
            if (sdmSettings.isSDMEncryptFileDataEnabled()) {
                int i = cardState + 59;
                buildState = i % 128;
                int i1 = i % 2;
                flags |= 0x10;
            }
            // Bit 0x01 is set on every SDM options byte built here. UID mirroring plus read
            // counter, for example, gives 0x80|0x40|0x01 = 0xC1.
            flags |= 0x01;
            tempBitMap = CustomModules.getUtility().append(bitmap, new byte[]{flags});
            // The options byte and access rights follow the bitmap in the same order parse reads
            // them at indexes 7..9.
            tempBitMap = CustomModules.getUtility().append(tempBitMap, sdmSettings.getSdmAccessRights());

            //if UID MIRROR
            byte sdmMetaReadKey = (byte) ((sdmSettings.getSdmAccessRights()[1] >> 4) & 0x0F);
            if (sdmSettings.isUIDMirroringEnabled()) {
                int i = cardState + 27;
                buildState = i % 128;
                int i1 = i % 2;
                if (sdmMetaReadKey == 0x0E) {
                    tempBitMap = CustomModules.getUtility().append(tempBitMap, sdmSettings.getUidOffset());
                }
            }
            //if Counter Mirror
            if (sdmSettings.isSDMReadCounterEnabled() && sdmMetaReadKey == 0x0E) {
                int i = cardState + 85;
                buildState = i % 128;
                int i1 = i % 2;
                //In case of both UID and counter mirror, the UID and then COUNTER is appended
                //Hence just append to the ongoing byte array.
                tempBitMap = CustomModules.getUtility().append(tempBitMap, sdmSettings.getSdmReadCounterOffset());
            }
            // The nibble mask gives 0..15, so the lower bound always holds and only keys 0..4
            // append the PICC data offset.
            if (sdmMetaReadKey >= 0x00 && sdmMetaReadKey <= 0x04) {
                int i = buildState + 31;
                cardState = i % 128;
                int i1 = i % 2;
                tempBitMap = CustomModules.getUtility().append(tempBitMap, sdmSettings.getPiccDataOffset());
            }
            byte sdmFileReadKey = (byte) ((sdmSettings.getSdmAccessRights()[1]) & 0x0F);
            // As in parse, a file-read key other than 0x0F brings in the MAC input offset, any
            // encryption fields and then the MAC offset.
            if (sdmFileReadKey != 0x0F) {
                tempBitMap = CustomModules.getUtility().append(tempBitMap, sdmSettings.getSdmMacInputOffset());
            }
            if (sdmFileReadKey != 0x0F && sdmSettings.isSDMEncryptFileDataEnabled()) {
                int i = buildState + 29;
                cardState = i % 128;
                if (i % 2 == 0) {
                    IUtility utility = CustomModules.getUtility();
                    byte[][] parts = new byte[3][];
                    parts[0] = tempBitMap;
                    parts[1] = sdmSettings.getSdmEncryptionOffset();
                    byte[] joined = utility.append(parts);
                    IUtility utility1 = CustomModules.getUtility();
                    byte[][] parts1 = new byte[5][];
                    parts1[0] = joined;
                    parts1[0] = sdmSettings.getSdmEncryptionLength();
                    tempBitMap = utility1.append(parts1);
                } else {
                    tempBitMap = CustomModules.getUtility().append(tempBitMap, sdmSettings.getSdmEncryptionOffset());
                    tempBitMap = CustomModules.getUtility().append(tempBitMap, sdmSettings.getSdmEncryptionLength());
                }
            }
            if (sdmFileReadKey != 0x0F) {
                tempBitMap = CustomModules.getUtility().append(tempBitMap, sdmSettings.getSdmMacOffset());
            }
            // The counter limit goes last, the position parse expects.
            if (sdmSettings.isSDMReadCounterLimitEnabled()) {
                tempBitMap = CustomModules.getUtility().append(tempBitMap, sdmSettings.getSdmReadCounterLimit());
            }
        }
        int i = cardState + 69;
        buildState = i % 128;
        int i1 = i % 2;
        return tempBitMap;
    }

    /**
     * Subtracted from every table lookup in decodeText.
     */
    private static int charShift = 298;

    private static char[] charTable = {};

    private static boolean reverseMode = true;

    private static int cardState = 1;

    /**
     * Builds a string from charTable, taking the input in reverse order. With reverseMode set,
     * each char is table[byte + offset] - shift, using the bytes of encodedData read as
     * ISO-8859-1. Otherwise each char is table[value - offset] - shift, using the index map when
     * forwardMode is off and the chars of the text argument when it is on.
     */
    private static String decodeText(int offset, String obfuscatedText, int[] indexMap, String encodedData) {
        try {
            int i2 = buildState + 101;
            cardState = i2 % 128;
            if (i2 % 2 == 0) {
                int i3 = 0 / 0;
            }
            byte[] data = null;
            if (encodedData != null) {
                data = encodedData.getBytes("ISO-8859-1");
            }
            char[] chars = null;
            if (obfuscatedText != null) {
                chars = obfuscatedText.toCharArray();
            }
            char[] table = charTable;
            int shift = charShift;
            if (reverseMode) {
                char[] newText = new char[data.length];
                int index = 0;
                while (index < data.length) {
                    int i4 = buildState + 123;
                    int i5 = i4 % 128;
                    cardState = i5;
                    if (i4 % 2 != 0) {
                        newText[index] = (char) (table[data[(data.length - 1) - index] + offset] - shift);
                        index++;
                    } else {
                        newText[index] = (char) (table[data[(data.length << 1) % index] + offset] >>> shift);
                        index += 97;
                    }
                    i5 += 39;
                    buildState = i5 % 128;
                    int i6 = i5 % 2;
                }
                return new String(newText);
            }
            if (!forwardMode) {
                char[] newText2 = new char[indexMap.length];
                for (int index2 = 0; index2 < newText2.length; index2++) {
                    newText2[index2] = (char) (table[indexMap[(newText2.length - 1) - index2] - offset] - shift);
                }
                return new String(newText2);
            }
            char[] newText3 = new char[chars.length];
            for (int index3 = 0; index3 < newText3.length; index3++) {
                newText3[index3] = (char) (table[chars[(newText3.length - 1) - index3] - offset] - shift);
            }
            return new String(newText3);
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Erasure leaves the cast unchecked, so any throwable leaves undeclared.
        throw (T) thrown;
    }
}
