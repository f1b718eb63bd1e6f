package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.crypto.CipherUtil;
import com.ralvelor.nfclib.CustomModules;

import java.util.Arrays;

class NTAG424DNATTGetFileCounters extends AbstractMIFAREPrimeCommand {
    private static char[] cipherTable = {};
    private static char cipherKey = '\u0004';
    private final MFPCard.CommunicationMode mCommunicationMode;
    private final int fileNumber;
    private final byte sdmReadAccess;
    private final byte sdmCtrAccess;

    private byte[] getFileCounterResponse;

    NTAG424DNATTGetFileCounters(int fileNumber, NTAG424DNATTFileSettings settings) {
        this.fileNumber = fileNumber;
        this.mCommunicationMode = settings.getCommunicationMode();
        byte[] sdmAccessRights = settings.getSdmAccessRights();
        this.sdmReadAccess = (byte) ((sdmAccessRights[1] >> 4) & 15);
        this.sdmCtrAccess = (byte) (sdmAccessRights[0] & 15);
    }

    @Override
    public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat format) {
        MIFAREPrimeAPDU apdu = new MIFAREPrimeAPDU((byte) -112, (byte) -10, (byte) 0, (byte) 0);
        apdu.setCommandHeader(new byte[]{(byte) this.fileNumber});
        return apdu;
    }

    @Override
    public boolean isAuthenticationRequired() {
        return this.sdmReadAccess != 14 && this.sdmCtrAccess != 14;
    }

    @Override
    public MFPCard.CommunicationMode getCommandCommunicationMode(boolean flag) {
        if (this.sdmReadAccess == 14 || this.sdmCtrAccess == 14) {
            return MFPCard.CommunicationMode.Plain;
        }
        return this.mCommunicationMode;
    }

    @Override
    public MFPCard.CommunicationMode getResponseCommunicationMode(boolean flag) {
        if (!(this.sdmReadAccess == 14)) {
            if (this.sdmCtrAccess == 14) {
                return MFPCard.CommunicationMode.Plain;
            }
            return this.mCommunicationMode;
        }
        return MFPCard.CommunicationMode.Plain;
    }

    @Override
    public Object returnResponse() {
        return this.getFileCounterResponse;
    }

    @Override
    public void handleResponse(ResponseAPDU responseAPDU) {
        Error.checkForISO7816Error(responseAPDU.getResponseCode());
        byte[] responseData = responseAPDU.getResponseData();
        System.out.println(decodeString(23, "", (byte) 15).intern()
                + CustomModules.getUtility().byteToHexString(responseData));
        if (responseData != null && responseData.length >= 5) {
            this.getFileCounterResponse = Arrays.copyOfRange(responseData, 0, 5);
        }
        setExecutionOver(true);
    }

    // Decodes a string whose characters were enciphered in pairs on the cipher table
    private static String decodeString(int length, String encoded, byte shift) {
        char[] chars = encoded != null ? encoded.toCharArray() : null;
        char[] table = cipherTable;
        char key = cipherKey;
        char[] decoded = new char[length];
        // A trailing odd character is only shifted
        if (length % 2 != 0) {
            length--;
            decoded[length] = (char) (chars[length] - shift);
        }
        if (length > 1) {
            for (int index = 0; index < length; index += 2) {
                char first = chars[index];
                int nextIndex = index + 1;
                char second = chars[nextIndex];
                if (first == second) {
                    decoded[index] = (char) (first - shift);
                    decoded[nextIndex] = (char) (second - shift);
                } else {
                    int firstRow = CipherUtil.rowOf(first, key);
                    int firstColumn = CipherUtil.columnOf(first, key);
                    int secondRow = CipherUtil.rowOf(second, key);
                    int secondColumn = CipherUtil.columnOf(second, key);
                    if (firstColumn == secondColumn) {
                        int shiftedFirstRow = CipherUtil.shift(firstRow, key);
                        int shiftedSecondRow = CipherUtil.shift(secondRow, key);
                        decoded[index] = table[CipherUtil.indexAt(shiftedFirstRow, firstColumn, key)];
                        decoded[nextIndex] = table[CipherUtil.indexAt(shiftedSecondRow, secondColumn, key)];
                    } else if (firstRow == secondRow) {
                        int shiftedFirstColumn = CipherUtil.shift(firstColumn, key);
                        int shiftedSecondColumn = CipherUtil.shift(secondColumn, key);
                        decoded[index] = table[CipherUtil.indexAt(firstRow, shiftedFirstColumn, key)];
                        decoded[nextIndex] = table[CipherUtil.indexAt(secondRow, shiftedSecondColumn, key)];
                    } else {
                        decoded[index] = table[CipherUtil.indexAt(firstRow, secondColumn, key)];
                        decoded[nextIndex] = table[CipherUtil.indexAt(secondRow, firstColumn, key)];
                    }
                }
            }
        }
        return new String(decoded);
    }
}
