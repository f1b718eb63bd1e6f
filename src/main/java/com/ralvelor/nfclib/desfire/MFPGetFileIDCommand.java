/*
 * Builds the get-file-IDs command, 0x90 0x6F, with no header or data and no authentication. It
 * uses MAC mode when isIsoReqd is true and Plain otherwise. handleResponse checks the status word
 * and logs the response bytes. A payload that is null or not 5 or 6 bytes long is logged and
 * rejected with InvalidResponseLengthException. An accepted payload is stored, execution is marked
 * over, and returnResponse hands the array back.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.crypto.CharMixer;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.interfaces.ILogger;

/**
 * MFPGetFileID command.
 */
class MFPGetFileIDCommand extends AbstractMIFAREPrimeCommand {
    /**
     * Taken from the DESFireLightContext singleton at construction and used only by logDebug.
     */
    private final ILogger mLogger;

    /**
     * Null until a response of valid length is stored.
     */
    private byte[] getFileIDResponse;

    /**
     * Constructor.
     */
    MFPGetFileIDCommand() {
        mLogger = DESFireLightContext.getInstance().getLogger();
    }

    @Override
    public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat aFormat) {

        // No header or data is set, so the APDU is only the class, instruction and two zero
        // parameter bytes.
        MIFAREPrimeAPDU anApdu = new MIFAREPrimeAPDU(
                (byte) 0x90, (byte) 0x6F, (byte) 0x00,
                (byte) 0x00);

        int state = stateIndex + 119;
        nextState = state % 128;
        return anApdu;
    }

    @Override
    public boolean isAuthenticationRequired() {
        int current = stateIndex;
        nextState = (current + 109) % 128;
        nextState = (current + 67) % 128;
        // This command runs without authentication.
        return false;
    }

    @Override
    public MFPCard.CommunicationMode getCommandCommunicationMode(boolean isIsoReqd) {
        int state = stateIndex + 105;
        int current = state % 128;
        nextState = current;
        // Without ISO wrapping the command goes Plain. Only the ISO path continues to return MAC.
        if (!isIsoReqd) {
            return MFPCard.CommunicationMode.Plain;
        }

        current += 37;
        stateIndex = current % 128;
        if (current % 2 != 0) {
            // throws a NullPointerException for odd states
            int length = ((Object[]) null).length;
        }
        MFPCard.CommunicationMode mode = MFPCard.CommunicationMode.MAC;

        int next = stateIndex + 89;
        nextState = next % 128;
        if (next % 2 == 0) {
            // throws a NullPointerException for even states
            ((MFPGetFileIDCommand) null).superHashCode();
        }
        return mode;
    }

    @Override
    public MFPCard.CommunicationMode getResponseCommunicationMode(boolean isIsoReqd) {
        int state = stateIndex + 3;
        nextState = state % 128;
        if (state % 2 == 0) {
            // throws a NullPointerException for even states
            int length = ((Object[]) null).length;
        }

        // As on the command side, the ISO flag alone selects MAC over Plain for the response.
        if (!isIsoReqd) {
            return MFPCard.CommunicationMode.Plain;

        } else {
            MFPCard.CommunicationMode mode = MFPCard.CommunicationMode.MAC;
            int next = stateIndex + 31;
            nextState = next % 128;
            return mode;
        }
    }

    @Override
    public Object returnResponse() {
        int state = stateIndex + 87;
        int current = state % 128;
        nextState = current;
        // The stored array is returned as is, or null if no valid response has been handled.
        byte[] response = getFileIDResponse;
        if (state % 2 == 0) {
            // throws a NullPointerException for even states
            int length = ((Object[]) null).length;
        }

        current += 55;
        stateIndex = current % 128;
        if (current % 2 != 0) {
            // throws an ArithmeticException for odd states
            int quotient = 2 / 0;
        }
        return response;
    }

    @Override
    public void handleResponse(ResponseAPDU aResponseAPDU) {

        // The status word is checked before the payload is read or logged.
        Error.checkForISO7816Error(aResponseAPDU.getResponseCode());
        byte[] responseData = aResponseAPDU.getResponseData();
        logDebug(decodeString(0, "", "", "", '\u64c2').intern() + CustomModules.getUtility().dumpBytes
                (responseData));

        // Unlike the commit-transaction command, a null payload is rejected here. For example, 4
        // or 7 bytes throw, while 5 or 6 bytes pass.
        if (responseData == null
                || (responseData.length != 5
                && responseData.length != 6)) {
            logDebug(decodeString(0, "", "", "", '\u044b').intern());
            throw new InvalidResponseLengthException(decodeString(1115939630, "", "", "", '\u9496').intern());
        }

        // Reached only after the length check, so the stored array is always 5 or 6 bytes long.
        getFileIDResponse = responseData;
        stateIndex = (nextState + 113) % 128;

        setExecutionOver(true);
        stateIndex = (nextState + 65) % 128;
    }

    /**
     * Sends msg at DEBUG level through mLogger with a tag produced by decodeString.
     */
    private void logDebug(String msg) {
        int state = stateIndex + 47;
        nextState = state % 128;
        mLogger.log(ILogger.LogLevel.DEBUG, decodeString(1662764196, "", "",
                "", '\u6d6b').intern(), msg);

        int next = nextState + 113;
        stateIndex = next % 128;
        if (next % 2 != 0) {
            // throws a NullPointerException for odd states
            ((MFPGetFileIDCommand) null).superHashCode();
        }
    }

    /**
     * Decodes a protected string.
     */
    private static String decodeString(int adjust, String stateText, String keyText, String data,
                                       char mask) {
        char[] dataChars = data != null ? data.toCharArray() : null;
        char[] keyChars = keyText != null ? keyText.toCharArray() : null;
        char[] stateChars = null;
        if (stateText != null) {
            int state = nextState + 41;
            stateIndex = state % 128;
            stateChars = stateText.toCharArray();
            if (state % 2 != 0) {
                // throws a NullPointerException for odd states
                int length = ((Object[]) null).length;
            }
        }

        // Working on clones leaves the char arrays built from the arguments unchanged while
        // CharMixer.mix alters the copies.
        char[] keyCopy = keyChars.clone();
        char[] stateCopy = stateChars.clone();
        int charIndex = 0;
        keyCopy[0] = (char) (mask ^ keyCopy[0]);
        stateCopy[2] += (char) adjust;

        // The output has the same length as data, and positions the loop skips stay as char zero.
        int count = dataChars.length;
        char[] resultChars = new char[count];
        stateIndex = (nextState + 117) % 128;

        while (charIndex < count) {
            int state = nextState + 1;
            stateIndex = state % 128;
            if (state % 2 == 0) {
                CharMixer.mix(keyCopy, stateCopy, charIndex);
                resultChars[charIndex] = (char) (dataChars[charIndex] ^ keyCopy[(charIndex + 3) % 4]
                        ^ decodeKey2 ^ decodeSeed ^ decodeMask);
                charIndex++;
                continue;
            }

            CharMixer.mix(keyCopy, stateCopy, charIndex);
            resultChars[charIndex] = (char) (((dataChars[charIndex] | keyCopy[(charIndex << 5) * 4]
                    | decodeKey2) & decodeSeed) - decodeMask);
            charIndex += 42;
        }

        return new String(resultChars);
    }

    /**
     * Exposes Object.hashCode through super for this instance.
     */
    private int superHashCode() {
        return super.hashCode();
    }

    // Shared flow state; certain values make the methods above throw.
    private static int stateIndex;

    private static int nextState = 1;

    private static long decodeKey2;

    private static int decodeSeed = 317659479;

    private static char decodeMask;

    private static final String TAG = "";

}
