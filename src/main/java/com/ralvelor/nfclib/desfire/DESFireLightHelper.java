/*
 * Parses raw file-settings responses into typed settings objects and reads file data through the
 * shared command controller, splitting long reads into two commands. getFileSettings switches on
 * the first response byte, unpacks access nibbles, sizes and flags, logs them at debug level and
 * returns the settings. The two read helpers query the secure-messaging session once, then either
 * send one MFPReadDataCommand or two whose byte arrays are appended in order. The static fields
 * stateCounter and seed are written by the read helpers and by decryptString, so earlier calls
 * change which branch later calls take.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Package-private; an instance holds only the CustomModules it logs through, while every other
 * field is static and shared by all instances.
 */
class DESFireLightHelper {

    /**
     * Supplies the logger used by getFileSettings.
     */
    private final CustomModules customModules;
    private static final String TAG = DESFireLightHelper.class.getSimpleName();

    // Maximum number of bytes read by a single command, with and without authentication
    private final int MAX_READ_LENGTH_WITH_AUTH = 239;
    private final int MAX_READ_LENGTH_WITHOUT_AUTH = 247;
    /**
     * Starts at 1 and is rewritten by both read helpers; decryptString reads it to pick its
     * per-character branch.
     */
    private static int stateCounter = 1;

    /**
     * Filled once by initDecryptTables; decryptString reads encoded at start plus index and
     * multiplies key by the index.
     */
    private static long key; private static char[] encoded;
    /**
     * Rewritten by almost every method here and read back in
     * readDataWithCommModeAndAccessRightsHelper.
     */
    private static int seed;

    static {
        // Runs once at class load, so encoded and key are set before the first decryptString call
        // made by any instance.
        initDecryptTables();
        // With stateCounter at its initial 1, counter is 86, so seed becomes 86 and the even value
        // skips the throw below.
        int counter = stateCounter + 85;
        seed = counter % 128;
        if (counter % 2 != 0) {
            throw new NullPointerException();
        }
    }

    DESFireLightHelper(CustomModules customModules) {

        this.customModules = customModules;
    }

    public MFPDESFireFile.FileSettings getFileSettings(byte[] data) {
        // data[0] selects the file type and data[1] the communication mode; data[2] and data[3]
        // each pack two 4-bit access values, passed high nibble first with data[3] before data[2].
        switch (MFPDESFireFile.FileType.get(data[0])) {
            case DATA_FILE: {
                // The & 0x0f removes the sign extension of the shift, so a byte of 0xE1 yields
                // 0x0E and 0x01.
                MFPDESFireFile.DataFileSettings dataFileSettings = new MFPDESFireFile.DataFileSettings(
                        MFPCardHelper.getCommunicationModeForFile(data[1]),
                        (byte) ((data[3] >> 4) & 0x0f),
                        (byte) (data[3] & 0x0f),
                        (byte) ((data[2] >> 4) & 0x0f),
                        (byte) (data[2] & 0x0f)
                );
                // Bytes 4 to 6 form the 3-byte file size; copyOfRange zero-fills indexes past the
                // end, so only the four header bytes must be present.
                dataFileSettings.setFileSize(CustomModules.getUtility().bytesToInt(Arrays.copyOfRange(data, 4, 7)));
                // Each label is a slice of the shared table produced by decryptString, and
                // intern() returns its pooled copy; building this message calls decryptString six
                // times, each rewriting seed.
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG,
                        decryptString('\uaa03', 53, 0).intern() + dataFileSettings.fileSize
                                + decryptString('\0', 34, 53).intern() + dataFileSettings.changeAccess
                                + decryptString('\u08fd', 31, 87).intern() + dataFileSettings.readAccess
                                + decryptString('\0', 35, 118).intern() + dataFileSettings.readWriteAccess
                                + decryptString('\ua32d', 33, 153).intern() + dataFileSettings.writeAccess
                                + decryptString('\u06c0', 39, 186).intern() + MFPCardHelper.getCommunicationModeForFile(data[1])
                );
                return dataFileSettings;
            }
            case VALUE_FILE: {
                // Three 4-byte integers start at offsets 4, 8 and 12, and bits 0 and 1 of data[16]
                // become the two flags, so 0x03 sets both; data must hold at least 17 bytes.
                MFPDESFireFile.ValueFileSettings valueFileSettings = new MFPDESFireFile.ValueFileSettings(
                        MFPCardHelper.getCommunicationModeForFile(data[1]),
                        (byte) ((data[3] >> 4) & 0x0f),
                        (byte) (data[3] & 0x0f),
                        (byte) ((data[2] >> 4) & 0x0f),
                        (byte) (data[2] & 0x0f),
                        CustomModules.getUtility().bytesToInt(Arrays.copyOfRange(data, 4, 8)),
                        CustomModules.getUtility().bytesToInt(Arrays.copyOfRange(data, 8, 12)),
                        CustomModules.getUtility().bytesToInt(Arrays.copyOfRange(data, 12, 16)),
                        (data[16] & 0x01) == 1,
                        (data[16] & 0x02) == 2
                );
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG,
                        decryptString('\u4c36', 58, 225).intern() + valueFileSettings.lowerLimit
                                + decryptString('\ucdff', 31, 283).intern() + valueFileSettings.upperLimit
                                + decryptString('\0', 35, 314).intern() + valueFileSettings.changeAccess
                                + decryptString('\u4790', 32, 349).intern() + valueFileSettings.readAccess
                                + decryptString('\u5dee', 36, 381).intern() + valueFileSettings.readWriteAccess
                                + decryptString('\u824b', 34, 417).intern() + valueFileSettings.writeAccess
                                + decryptString('\0', 34, 451).intern() + valueFileSettings.limitedCreditValue
                                + decryptString('\u079e', 45, 485).intern() + valueFileSettings.limitedCreditValueEnabled
                                + decryptString('\u9561', 37, 530).intern() + valueFileSettings.getValueEnabled
                                + decryptString('\ufd82', 40, 567).intern() + MFPCardHelper.getCommunicationModeForFile(data[1])
                );
                return valueFileSettings;
            }
            case RECORD_FILE: {
                MFPDESFireFile.RecordFileSettings recordFileSettings = new MFPDESFireFile.RecordFileSettings(
                        MFPCardHelper.getCommunicationModeForFile(data[1]),
                        (byte) ((data[3] >> 4) & 0x0f),
                        (byte) (data[3] & 0x0f),
                        (byte) ((data[2] >> 4) & 0x0f),
                        (byte) (data[2] & 0x0f)
                );
                // Record size, maximum and current record counts are 3-byte fields at offsets 4, 7
                // and 10; from must not exceed the length, so at least 10 bytes are needed.
                recordFileSettings.setRecordSize(CustomModules.getUtility().bytesToInt(Arrays.copyOfRange(data, 4, 7)));
                recordFileSettings.setMaxNumberOfRecords(CustomModules.getUtility().bytesToInt(Arrays.copyOfRange(data, 7, 10)));
                recordFileSettings.setCurrentNumberOfRecords(CustomModules.getUtility().bytesToInt(Arrays.copyOfRange(data, 10, 13)));

                customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG,
                        decryptString('\ud7f9', 63, 607).intern() + recordFileSettings.maxNumberOfRecords
                                + decryptString('\u1369', 32, 670).intern() + recordFileSettings.recordSize
                                + decryptString('\0', 43, 702).intern() + recordFileSettings.currentNumberOfRecords
                                + decryptString('\u0e1c', 35, 745).intern() + recordFileSettings.changeAccess
                                + decryptString('\u3f50', 33, 780).intern() + recordFileSettings.readAccess
                                + decryptString('\ua904', 37, 813).intern() + recordFileSettings.readWriteAccess
                                + decryptString('\0', 35, 850).intern() + recordFileSettings.writeAccess
                );
                return recordFileSettings;
            }
            case TRANSACTION_MAC_FILE: {
                // Bits 5 (0x20) and 4 (0x10) of data[1] become the two booleans next to the mode
                // taken from the same byte, so 0x30 sets both; bytes 6 onward pass through
                // unchanged and may be empty.
                MFPDESFireFile.TransactionMACFileSettings transactionMACFileSettings = new MFPDESFireFile.TransactionMACFileSettings(
                        MFPCardHelper.getCommunicationModeForFile(data[1]),
                        ((data[1] & 0x20) >> 5) == 1,
                        ((data[1] & 0x10) >> 4) == 1,
                        (byte) ((data[3] >> 4) & 0x0f),
                        (byte) (data[3] & 0x0f),
                        (byte) ((data[2] >> 4) & 0x0f),
                        (byte) (data[2] & 0x0f),
                        Arrays.copyOfRange(data, 6, data.length)
                );
                // Only 0x02 maps to AES; any other key-type byte is recorded as Unknown.
                transactionMACFileSettings.setKeyType(data[4] == 0x02 ? MFPCard.KeyType.AES : MFPCard.KeyType.Unknown);
                // data[5] holds the key version, so the array needs at least six bytes.
                transactionMACFileSettings.setTmKeyVersion(data[5]);
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG,
                        decryptString('\0', 78, 885).intern() + transactionMACFileSettings.changeAccess
                                + decryptString('\u7fc9', 41, 963).intern() + transactionMACFileSettings.readAccess
                                + decryptString('\0', 45, 1004).intern() + transactionMACFileSettings.readWriteAccess
                                + decryptString('\0', 43, 1049).intern() + transactionMACFileSettings.writeAccess
                                + decryptString('\ud5fd', 37, 1092).intern() + transactionMACFileSettings.keyType
                                + decryptString('\u6cd6', 43, 1129).intern() + transactionMACFileSettings.mTmKeyVersion
                                + decryptString('\ue013', 52, 1172).intern() + transactionMACFileSettings.isTMCLimitConfigEnabled
                                + decryptString('\0', 64, 1224).intern() + transactionMACFileSettings.isExcludeUnAuthenticatedOpEnabled
                                + decryptString('\u7163', 39, 1288).intern() + CustomModules.getUtility().byteToHexString(transactionMACFileSettings.getTMCLimit())
                );
                return transactionMACFileSettings;
            }
            default:
                // Any other file type yields null, so callers must check before use.
                return null;
        }
    }


    /**
     * Reads length bytes from offset using the full settings object; length 0 requests a fixed
     * two-part read.
     */
    public byte[] readDataHelper(int fileNo, int length, int offset, MFPDESFireFile.FileSettings fileSettings) {
        // Authentication is sampled once, so a session change during the chunked reads does not
        // alter the chunk sizes.
        boolean authenticated = MFPSecureMessagingManager.getIns().isAuthenticated();
        byte[] data = null;
        // Authenticated reads above 239 bytes, or with length 0, go out as exactly two commands.
        if (authenticated && (length > MAX_READ_LENGTH_WITH_AUTH || length == 0)) {
            // Split the read into two commands
            int chunk = 0;
            int chunkLength = MAX_READ_LENGTH_WITH_AUTH;
            while (chunk < 2) {
                // append joins the second response after the first, starting from a null buffer.
                data = CustomModules.getUtility().append(data,
                        (byte[]) MIFAREPrimeCommandController.INS.executeCommand(
                                new MFPReadDataCommand((byte) fileNo, offset,
                                        chunkLength, fileSettings)));
                // For length 300 the second command asks for 61 bytes; with length 0 it asks for
                // 16, giving 239 plus 16.
                if (length != 0) {
                    seed = (stateCounter + 19) % 128;
                    chunkLength = length - MAX_READ_LENGTH_WITH_AUTH;
                } else {
                    chunkLength = 16;
                }
                chunk++;
                // The offset advances by the first chunk size so the second read starts right
                // after it.
                offset = offset + MAX_READ_LENGTH_WITH_AUTH;
            }
            seed = (stateCounter + 97) % 128;
            return data;
        }
        // Unauthenticated reads allow up to 247 bytes per command.
        if (!authenticated) {
            int counter = (stateCounter + 81) % 128;
            seed = counter;
            if (length <= MAX_READ_LENGTH_WITHOUT_AUTH) {
                counter += 63;
                stateCounter = counter % 128;
                if (counter % 2 == 0) {
                    throw new ArithmeticException("/ by zero");
                }
            }
            if (length > MAX_READ_LENGTH_WITHOUT_AUTH || length == 0) {
                // Split the read into two commands
                int chunk = 0;
                int chunkLength = MAX_READ_LENGTH_WITHOUT_AUTH;
                while (chunk < 2) {
                    data = CustomModules.getUtility().append(data,
                            (byte[]) MIFAREPrimeCommandController.INS.executeCommand(
                                    new MFPReadDataCommand((byte) fileNo, offset,
                                            chunkLength, fileSettings)));
                    // For length 400 the second command asks for 153 bytes at offset plus 247;
                    // with length 0 it asks for 8, so both paths total 255 bytes.
                    chunkLength = length != 0 ? length - MAX_READ_LENGTH_WITHOUT_AUTH : 8;
                    chunk++;
                    offset = offset + MAX_READ_LENGTH_WITHOUT_AUTH;
                }
                return data;
            }
        }
        // Reached when the length fits one command: authenticated up to 239, otherwise up to 247.
        data = (byte[]) MIFAREPrimeCommandController.INS.executeCommand(
                new MFPReadDataCommand((byte) fileNo, offset,
                        length, fileSettings));
        return data;
    }


    /**
     * Same chunking as readDataHelper, but the communication mode, read rights and file size are
     * passed straight to MFPReadDataCommand instead of a settings object.
     */
    public byte[] readDataWithCommModeAndAccessRightsHelper(int fileNo, int length, int offset,
                                                            MFPCard.CommunicationMode communicationMode, byte readAccess,
                                                            byte readWriteAccess, int fileSize) {
        boolean authenticated = MFPSecureMessagingManager.getIns().isAuthenticated();
        byte[] data = null;
        if (authenticated && (length > MAX_READ_LENGTH_WITH_AUTH || length == 0)) {
            // Split the read into two commands
            int chunk = 0;
            int chunkLength = MAX_READ_LENGTH_WITH_AUTH;
            while (chunk < 2) {
                data = CustomModules.getUtility().append(data,
                        (byte[]) MIFAREPrimeCommandController.INS.executeCommand(
                                new MFPReadDataCommand((byte) fileNo, offset,
                                        chunkLength, communicationMode, readAccess, readWriteAccess, fileSize)));
                // For length 300 the second command requests 61 bytes; with length 0 it requests
                // 16.
                chunkLength = length != 0 ? length - MAX_READ_LENGTH_WITH_AUTH : 16;
                chunk++;
                offset = offset + MAX_READ_LENGTH_WITH_AUTH;
            }
            return data;
        }
        if (!authenticated) {
            if (length <= MAX_READ_LENGTH_WITHOUT_AUTH) {
                int counter = seed + 39;
                stateCounter = counter % 128;
                if (counter % 2 == 0) {
                    throw new NullPointerException();
                }
            }
            // Lengths above 247, or 0, are read as two commands appended in order.
            if (length > MAX_READ_LENGTH_WITHOUT_AUTH || length == 0) {
                // Split the read into two commands
                int chunk = 0;
                int chunkLength = MAX_READ_LENGTH_WITHOUT_AUTH;
                while (chunk < 2) {
                    data = CustomModules.getUtility().append(data,
                            (byte[]) MIFAREPrimeCommandController.INS.executeCommand(
                                    new MFPReadDataCommand((byte) fileNo, offset,
                                            chunkLength, communicationMode, readAccess, readWriteAccess, fileSize)));
                    if (length != 0) {
                        int counter = seed + 105;
                        stateCounter = counter % 128;
                        chunkLength = counter % 2 == 0 ? length % 28432 : length - MAX_READ_LENGTH_WITHOUT_AUTH;
                    } else {
                        // With length 0 the second command requests 8 bytes after the first 247.
                        chunkLength = 8;
                    }
                    chunk++;
                    // Moves the second read to the byte right after the first chunk.
                    offset = offset + MAX_READ_LENGTH_WITHOUT_AUTH;
                }
                return data;
            }
        }
        // Single command when the requested length fits the limit for the current session.
        data = (byte[]) MIFAREPrimeCommandController.INS.executeCommand(
                new MFPReadDataCommand((byte) fileNo, offset,
                        length, communicationMode, readAccess, readWriteAccess, fileSize));
        return data;
    }

    /**
     * Builds a string of length chars from encoded[start] onward, combining each table char with
     * key times its index and with charKey; the branch per character depends on stateCounter,
     * which the read helpers change.
     */
    private static String decryptString(char charKey, int length, int start) {
        int counter = stateCounter + 27;
        seed = counter % 128;
        int index = 0;
        final char[] chars = new char[length];
        if (counter % 2 != 0) {
            index = 1;
        }
        while (index < length) {
            int loopCounter = stateCounter + 9;
            seed = loopCounter % 128;
            if (loopCounter % 2 != 0) {
                chars[index] = (char) (DESFireLightHelper.encoded[start + index] & DESFireLightHelper.key * index & charKey);
                index += 83;
                continue;
            }
            // With stateCounter at 1 the loop counter is 10, even, so each char is
            // encoded[start+i] ^ key*i ^ charKey cast to char, keeping the low 16 bits of the long
            // result.
            chars[index] = (char) (DESFireLightHelper.encoded[start + index] ^ DESFireLightHelper.key * index ^ charKey);
            index++;
        }
        final String s = new String(chars);
        // Updates the shared seed again after decoding, so every log label also changes it.
        seed = (stateCounter + 33) % 128;
        return s;
    }

    /**
     * Must run before decryptString; the static initializer calls it at class load.
     */
    static void initDecryptTables() {
        // Sized to 1327 chars, which is where the last slice used in getFileSettings ends: start
        // 1288 plus length 39.
        final char[] table = new char[1327];
        // The bytes are viewed as big-endian chars, two bytes per char, and copied into the table.
        ByteBuffer.wrap("".getBytes(StandardCharsets.ISO_8859_1)).asCharBuffer().get(table, 0, 1327);
        DESFireLightHelper.encoded = table;
        // Multiplied by each character index in decryptString.
        DESFireLightHelper.key = -4194760639975174439L;
    }
}
