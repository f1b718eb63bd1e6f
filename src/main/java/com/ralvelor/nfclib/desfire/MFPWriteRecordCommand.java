/*
 * Builds a write-record command (INS 0x8B) that sends the whole payload in one frame, with a
 * 7-byte header made of the file number, a 3-byte offset and a 3-byte length. handleResponse
 * checks the status and always marks the command finished, since there is no chunking. An access
 * value of 0x0E in the write or read-write right removes the need for authentication and forces
 * Plain mode for the command and the response.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ILogger;

class MFPWriteRecordCommand extends AbstractMIFAREPrimeCommand {
    private final int fileNumber;
    private final int offset;
    private final byte[] dataToWrite;
    private final MFPCard.CommunicationMode communicationMode;
    private final byte writeAccess;
    private final byte readWriteAccess;

    private final ILogger mLogger;

    MFPWriteRecordCommand(int fileNumber, int offset, byte[] dataToWrite, MFPCard.CommunicationMode communicationMode, byte writeAccess, byte readWriteAccess) {
        this.fileNumber = fileNumber;
        this.offset = offset;
        this.dataToWrite = dataToWrite;
        this.communicationMode = communicationMode;
        this.writeAccess = writeAccess;
        this.readWriteAccess = readWriteAccess;

        // The logger is fetched once, at construction, from the shared DESFireLightContext
        // instance, and logDebug uses it.
        mLogger = DESFireLightContext.getInstance().getLogger();
    }

    @Override
    public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat format) {
        MIFAREPrimeAPDU apdu = new MIFAREPrimeAPDU((byte) 0x90, (byte) 0x8B, (byte) 0x00, (byte) 0x00);
        // The cast keeps the low 8 bits as they are, with no 0x7F mask, so 0x85 is sent as 0x85.
        byte[] h1 = {(byte)fileNumber};
        byte[] h2 = CustomModules.getUtility().intToBytes(offset, 3);
        // The length field comes from dataToWrite.length, so a null payload throws
        // NullPointerException here.
        byte[] h3 = CustomModules.getUtility().intToBytes(dataToWrite.length, 3);

        byte[] commandHeader = CustomModules.getUtility().append(new byte[][]{h1, h2, h3});

        apdu.setCommandHeader(commandHeader);
        apdu.setCommandData(dataToWrite);
        return apdu;
    }

    @Override
    public void handleResponse(ResponseAPDU responseAPDU) {
        Error.checkForISO7816Error(responseAPDU.getResponseCode());

        // A single frame carries everything, so completion follows the status check with no
        // condition.
        setExecutionOver(true);
    }
    @Override
    public boolean isAuthenticationRequired() {
        // The int 0x0E is compared with the byte after promotion, and since 0x0E is positive the
        // check matches the data-write command's rule.
        return (writeAccess != 0x0E && readWriteAccess != 0x0E);
    }

    @Override
    public Object returnResponse() {
        return null;
    }

    @Override
    public MFPCard.CommunicationMode getCommandCommunicationMode(boolean isAuthenticated) {
        if (writeAccess == 0x0E || readWriteAccess == 0x0E)
            return MFPCard.CommunicationMode.Plain;
        return communicationMode;
    }

    @Override
    public MFPCard.CommunicationMode getResponseCommunicationMode(boolean isAuthenticated) {
        if (writeAccess == 0x0E || readWriteAccess == 0x0E)
            return MFPCard.CommunicationMode.Plain;
        return communicationMode;
    }

    private void logDebug(String methodName) {
        // The decoded text is the message and methodName is passed as a further logger argument at
        // DEBUG level.
        mLogger.log(ILogger.LogLevel.DEBUG, decodeString(127, null, null,
                "")
                .intern(), methodName);
    }

    // Decodes an obfuscated string by looking up its characters in the character table
    private static String decodeString(int base, String chars, int[] codes, String bytes) {
        try {
            byte[] indexBytes = (byte[]) (bytes != null ? bytes.getBytes("ISO-8859-1") : bytes);
            char[] indexChars = (char[]) (chars != null ? chars.toCharArray() : chars);
            char[] table = charTable;
            int key = keyValue;
            // decodeEnabled is tested first, then useFlag, and the codes array is used only when
            // both are false. Each branch reads its indices from last to first, offsets them by
            // base into charTable and subtracts keyValue.
            if (decodeEnabled) {
                int length = indexBytes.length;
                char[] result = new char[length];
                for (int index = 0; index < length; index++) {
                    result[index] = (char) (table[indexBytes[length - 1 - index] + base] - key);
                }
                return new String(result);
            }
            if (useFlag) {
                int length = indexChars.length;
                char[] result = new char[length];
                for (int index = 0; index < length; index++) {
                    result[index] = (char) (table[indexChars[length - 1 - index] - base] - key);
                }
                return new String(result);
            }
            int length = codes.length;
            char[] result = new char[length];
            for (int index = 0; index < length; index++) {
                result[index] = (char) (table[codes[length - 1 - index] - base] - key);
            }
            return new String(result);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * The value subtracted from every looked-up character in decodeString.
     */
    private static int keyValue = 232;

    /**
     * With decodeEnabled set, this flag only matters if decodeEnabled is false.
     */
    private static boolean useFlag = true;

    private static boolean decodeEnabled = true;

    private static char[] charTable = {};

    private static final String TAG = "MFPWriteRecordCommand";
}
