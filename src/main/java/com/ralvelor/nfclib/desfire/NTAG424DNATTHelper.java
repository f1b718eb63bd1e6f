/*
 * Reads file data from the tag by running MFPReadDataCommand through MIFAREPrimeCommandController
 * and joining the returned chunks in order. Both methods share one splitting rule. They differ
 * only in what the read command gets: a file settings object, or an explicit communication mode,
 * key numbers and session key id. The chunk limit depends on whether MFPSecureMessagingManager
 * reports an authenticated session: 0xEF (239) bytes with it and 0xF7 (247) without, so the
 * unauthenticated limit is 8 bytes larger.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

class NTAG424DNATTHelper {


    private final static String TAG = "";

    private final int MAX_READ_LENGTH_WITHOUT_AUTH;
    private final int MAX_READ_LENGTH_WITH_AUTH;

    NTAG424DNATTHelper(CustomModules customModules) {
        // Largest single read with and without secure messaging
        MAX_READ_LENGTH_WITH_AUTH = 0xEF;
        MAX_READ_LENGTH_WITHOUT_AUTH = MAX_READ_LENGTH_WITH_AUTH + 8;

    }

    public byte[] readDataHelper(int fileNumber, int length, int offset, NTAG424DNATTFileSettings settings) {
        boolean authenticated = MFPSecureMessagingManager.getIns().isAuthenticated();
        byte[] response = null;
        // A length above the chunk limit, or zero, is read with exactly two commands, and the
        // offset advances by the limit after the first one. Authenticated example: length 300 at
        // offset 0 reads 239 bytes at offset 0, then 61 bytes at offset 239.
        if (authenticated && (length > MAX_READ_LENGTH_WITH_AUTH || length == 0x00)) {
            int indexOfReadLoop = 0;
            int tempLen = MAX_READ_LENGTH_WITH_AUTH; // Max read len
            do {
                byte[] readData = (byte[]) MIFAREPrimeCommandController.INS.executeCommand(new MFPReadDataCommand((byte) fileNumber, offset, tempLen, settings));
                offset += MAX_READ_LENGTH_WITH_AUTH;
                response = CustomModules.getUtility().append(response, readData);
                // Last part to read
                if (length == 0x00) {
                    tempLen = 0x10;
                } else {
                    tempLen = length - MAX_READ_LENGTH_WITH_AUTH;
                }
                indexOfReadLoop++;
            } while (indexOfReadLoop < 2);
        } else if (!authenticated && (length > MAX_READ_LENGTH_WITHOUT_AUTH || length == 0x00)) {
            int indexOfReadLoop = 0;
            int tempLen = MAX_READ_LENGTH_WITHOUT_AUTH; // Max read len
            do {
                byte[] readData = (byte[]) MIFAREPrimeCommandController.INS.executeCommand(new MFPReadDataCommand((byte) fileNumber, offset, tempLen, settings));
                offset += MAX_READ_LENGTH_WITHOUT_AUTH;
                response = CustomModules.getUtility().append(response, readData);
                // Last part to read
                if (length == 0x00) {
                    tempLen = 0x08;
                } else {
                    tempLen = length - MAX_READ_LENGTH_WITHOUT_AUTH;
                }
                indexOfReadLoop++;
            } while (indexOfReadLoop < 2);
        } else {
            // Lengths from 1 up to the current limit go out as a single command with the caller's
            // offset and length unchanged.
            response = (byte[]) MIFAREPrimeCommandController.INS.executeCommand(new MFPReadDataCommand((byte) fileNumber, offset, length, settings));

        }
        return response;
    }

    /**
     * Applies the same two-read splitting as readDataHelper. Each MFPReadDataCommand carries the
     * given communication mode, key number, key set number and session key id instead of file
     * settings, so the caller chooses the protection for every chunk.
     */
    public byte[] readDataWithCommModeAndAccessRightsHelper(int fileNumber, int length, int offset, MFPCard.CommunicationMode communicationMode, byte keyNo, byte keySetNo, int sessionKeyId) {
        boolean authenticated = MFPSecureMessagingManager.getIns().isAuthenticated();
        byte[] response = null;
        if (authenticated && (length > (MAX_READ_LENGTH_WITH_AUTH) || length == 0x00)) {
            int indexOfReadLoop = 0;
            int tempLen = MAX_READ_LENGTH_WITH_AUTH;    //Max read len
            do {
                byte[] readData = (byte[]) MIFAREPrimeCommandController.INS.
                        executeCommand(new MFPReadDataCommand((byte) fileNumber, offset, tempLen, communicationMode, keyNo, keySetNo, sessionKeyId));
                offset += MAX_READ_LENGTH_WITH_AUTH;
                response = CustomModules.getUtility().append(response, readData);
                // Last part to read
                if (length == 0x00) {
                    tempLen = 0x10;
                } else {
                    tempLen = length - (MAX_READ_LENGTH_WITH_AUTH);
                }
                indexOfReadLoop++;
            } while (indexOfReadLoop < 2);
        } else if (!authenticated && (length > (MAX_READ_LENGTH_WITHOUT_AUTH) || length == 0x00)) {
            int indexOfReadLoop = 0;
            int tempLen = MAX_READ_LENGTH_WITHOUT_AUTH; // Max read len
            do {
                byte[] readData = (byte[]) MIFAREPrimeCommandController.INS.
                        executeCommand(new MFPReadDataCommand((byte) fileNumber, offset, tempLen, communicationMode, keyNo, keySetNo, sessionKeyId));
                offset += MAX_READ_LENGTH_WITHOUT_AUTH;
                response = CustomModules.getUtility().append(response, readData);
                // Last part to read
                if (length == 0x00) {
                    tempLen = 0x08;
                } else {
                    tempLen = length - (MAX_READ_LENGTH_WITHOUT_AUTH);
                }
                indexOfReadLoop++;
            } while (indexOfReadLoop < 2);
        } else {
            response = (byte[]) MIFAREPrimeCommandController.INS.
                    executeCommand(new MFPReadDataCommand((byte) fileNumber, offset, length, communicationMode, keyNo, keySetNo, sessionKeyId));
        }
        return response;
    }

}
