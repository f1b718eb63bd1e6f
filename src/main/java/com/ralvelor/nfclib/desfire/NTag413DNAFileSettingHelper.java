/*
 * Parses the raw file settings bytes into an NTag413DNAFileSettings object. Byte 0 gives the file
 * type and byte 1 gives the SDM flag and the communication mode. Bytes 2 and 3 hold access nibbles
 * and bytes 4 to 6 hold the file size. When SDM is on and more bytes follow, byte 7 holds the SDM
 * options and bytes 8 and 9 hold the SDM access rights. Optional 3-byte offsets follow in a fixed
 * order, and each is present only if the flags parsed earlier call for it.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

import java.util.Arrays;

class NTag413DNAFileSettingHelper {

    private final byte[] mSettingData;

    NTag413DNAFileSettingHelper(byte[] settingData) {
        this.mSettingData = settingData;
    }

    NTag413DNAFileSettings create() {
        NTag413DNAFileSettings result;
        byte[] settingData = this.mSettingData;
        // Fewer than seven bytes cannot hold the fixed part, so create returns null instead of
        // partial settings.
        if (settingData == null || settingData.length < 7) {
            return null;
        }
        INTag413DNA.FileType fileType = INTag413DNA.FileType.UNKNOWN;
        byte fileTypeByte = settingData[0];
        // Only type byte 0 is recognised; every other value stays UNKNOWN.
        if (fileTypeByte == 0) {
            fileType = INTag413DNA.FileType.StandardData;
        }
        boolean sdmEnabled = false;
        if ((byte) (settingData[1] & 64) == 64) {
            sdmEnabled = true;
        }
        INTag413DNA.CommunicationMode communicationMode = populateCommunicationMode();
        byte[] accessData = this.mSettingData;
        // The four nibbles are passed high then low of byte 3, then high then low of byte 2. For
        // example, byte 3 = 0x12 and byte 2 = 0x34 give 1, 2, 3, 4.
        NTag413DNAFileSettings settings = NTag413DNAFileSettings.getInstance(sdmEnabled, (byte) ((accessData[3] & 240) >> 4), (byte) (accessData[3] & 15), (byte) ((accessData[2] & 240) >> 4), (byte) (accessData[2] & 15), communicationMode);
        settings.setFileType(fileType);
        byte[] fileSizeBytes = Arrays.copyOfRange(this.mSettingData, 4, 7);
        settings.setFileSize(CustomModules.getUtility().bytesToInt(fileSizeBytes));
        byte[] sdmData = this.mSettingData;
        // With SDM off, or no bytes after the file size, no SDM fields are parsed.
        if (sdmData.length <= 7 || !sdmEnabled) {
            result = settings;
        } else {
            populateSDMOption(sdmData[7], settings);
            populateSDMAccessRights(Arrays.copyOfRange(this.mSettingData, 8, 10), settings);
            int offset = 10;
            // These checks rely on the flags set just above from bytes 7 to 9, so those bytes must
            // be parsed first. Each present field takes 3 bytes. With all fields present, the UID
            // offset is at 10–12, the counter offset at 13–15, the MAC input offset at 16–18 and
            // the MAC offset at 19–21.
            if (settings.isEnableVCUIDMirroring() && settings.isPICCDataMirroringEnable()) {
                populateUIDOffset(Arrays.copyOfRange(this.mSettingData, 10, 13), settings);
                offset = 13;
            }
            if (settings.isEnableReadNfcCounter() && settings.isPICCDataMirroringEnable()) {
                byte[] counterData = this.mSettingData;
                int counterEnd = offset + 3;
                populateNfcCounterOffset(Arrays.copyOfRange(counterData, offset, counterEnd), settings);
                offset = counterEnd;
            }
            // The two MAC offsets are read only when the file read key nibble is not 15.
            // Arrays.copyOfRange zero-pads any range that runs past the end of short data, so
            // missing bytes read as zero rather than failing.
            if (settings.getEnableSDMFileReadWithKey() != 15) {
                byte[] macData = this.mSettingData;
                int macInputEnd = offset + 3;
                populateMacInputOffset(Arrays.copyOfRange(macData, offset, macInputEnd), settings);
                populateMacOffset(Arrays.copyOfRange(this.mSettingData, macInputEnd, macInputEnd + 3), settings);
            }
            result = settings;
        }
        return result;
    }

    private INTag413DNA.CommunicationMode populateCommunicationMode() {
        // A low nibble of 1 maps to MACed and 3 maps to FULL. Every other value, including 0 and
        // 2, falls back to Plain.
        byte mode = (byte) (mSettingData[1] & 15);
        if (mode == 1) {
            return INTag413DNA.CommunicationMode.MACed;
        }
        if (mode != 3) {
            return INTag413DNA.CommunicationMode.Plain;
        }
        return INTag413DNA.CommunicationMode.FULL;
    }
    private void populateMacOffset(byte[] data, NTag413DNAFileSettings settings) {
        settings.setMacOffset((byte) CustomModules.getUtility().bytesToInt(data));
    }

    private void populateMacInputOffset(byte[] data, NTag413DNAFileSettings settings) {
        settings.setMacInputOffset((byte) CustomModules.getUtility().bytesToInt(data));
    }

    private void populateNfcCounterOffset(byte[] data, NTag413DNAFileSettings settings) {
        settings.setNfcCtrOffset((byte) CustomModules.getUtility().bytesToInt(data));
    }

    private void populateUIDOffset(byte[] data, NTag413DNAFileSettings settings) {
        settings.setUIDOffset((byte) CustomModules.getUtility().bytesToInt(data));
    }

    private void populateSDMAccessRights(byte[] data, NTag413DNAFileSettings settings) {
        boolean mirroringEnabled = false;
        // Mirroring is on only when the upper nibble of the second byte is exactly 0xE. For
        // example, 0xE3 enables it with file read key 3, while 0xF3 does not.
        if ((data[1] & 240) == 224) {
            mirroringEnabled = true;
        }

        byte fileReadKey = (byte) (data[1] & 15);

        byte counterReadKey = (byte) (data[0] & 15);

        settings.enablePICCDataMirroring(mirroringEnabled);
        settings.enableSDMCounterReadWithKey(counterReadKey);
        settings.enableSDMFileReadWithKey(fileReadKey);
    }

    private void populateSDMOption(byte option, NTag413DNAFileSettings settings) {
        boolean readNfcCounter = true;
        // Bit 0x80 of the option byte turns on UID mirroring and bit 0x40 turns on counter
        // reading. For example, 0xC1 sets both and 0x41 sets only the counter.
        boolean uidMirroring = (option & 128) == 128;
        if ((option & 64) != 64) {
            readNfcCounter = false;
        }
        settings.enableVCUIDMirroring(uidMirroring);
        settings.enableReadNfcCounter(readNfcCounter);
    }
}
