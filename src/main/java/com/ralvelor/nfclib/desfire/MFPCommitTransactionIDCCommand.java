/*
 * Builds the commit-transaction command, 0x90 0xC7. When returnTMCAndTMV is set, it adds the
 * one-byte header 0x01. It needs no authentication. It uses MAC mode in both directions when
 * isIsoReqd is true and Plain otherwise. handleResponse checks the status word and logs the
 * response bytes at DEBUG level. It then rejects any non-null payload that is not exactly 12
 * bytes, stores the data and marks execution over. returnResponse later hands the stored array
 * back.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.interfaces.ILogger;

/**
 * Command to commit a transaction in the PICC.
 */
class MFPCommitTransactionIDCCommand extends AbstractMIFAREPrimeCommand {

    private static final String TAG = "MFPCommitTransactionIDCCommand";
    /**
     * Taken from the DESFireLightContext singleton at construction and used only by logDebug.
     */
    private final ILogger mLogger;
    /**
     * Chooses whether generateAPDU adds the 0x01 header.
     */
    private final boolean returnTMCAndTMV;
    /**
     * Null until handleResponse stores the card's data. It stays null when the card returns no
     * payload.
     */
    private byte[] getCommitTransactionResponse;

    /**
     * Constructor.
     *
     * @param returnTMCAndTMV true tells the PICC to return TMC and TMV.
     */
    MFPCommitTransactionIDCCommand(boolean returnTMCAndTMV) {
        mLogger = DESFireLightContext.getInstance().getLogger();
        this.returnTMCAndTMV = returnTMCAndTMV;
    }

    @Override
    public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat aFormat) {
        MIFAREPrimeAPDU anMifarePrimeAPDU = new MIFAREPrimeAPDU(
                (byte) 0x90,
                (byte) 0xC7,
                (byte) 0x00,
                (byte) 0x00);

        // With the flag false, no header is set and the APDU carries only the class, instruction
        // and two zero parameter bytes.
        if (returnTMCAndTMV) {
            stateIndex = (nextState + 97) % 128;
            anMifarePrimeAPDU.setCommandHeader(new byte[]{0x01});
        }

        int state = nextState + 33;
        stateIndex = state % 128;
        if (state % 2 == 0) {
            // throws a NullPointerException for even states
            int length = ((Object[]) null).length;
        }

        return anMifarePrimeAPDU;
    }

    @Override
    public boolean isAuthenticationRequired() {
        int state = stateIndex + 31;
        nextState = state % 128;
        // This command commits without authentication, unlike the commit-reader-ID, create, delete
        // and UID commands in this package.
        return false;
    }

    @Override
    public MFPCard.CommunicationMode getCommandCommunicationMode(boolean isIsoReqd) {
        int current = nextState;
        int state = current + 109;
        stateIndex = state % 128;
        // The ISO flag alone picks the mode: true gives MAC and false gives Plain.
        if (isIsoReqd) {
            current += 95;
            stateIndex = current % 128;
            return MFPCard.CommunicationMode.MAC;
        }
        return MFPCard.CommunicationMode.Plain;
    }

    @Override
    public MFPCard.CommunicationMode getResponseCommunicationMode(boolean isIsoReqd) {
        int state = stateIndex + 17;
        nextState = state % 128;
        if (state % 2 != 0) {
            // throws a NullPointerException for odd states
            ((MFPCommitTransactionIDCCommand) null).superHashCode();
        }

        // The response mode mirrors the command mode, with Plain when ISO wrapping is not required
        // and MAC otherwise.
        if (!isIsoReqd) {
            return MFPCard.CommunicationMode.Plain;
        }

        MFPCard.CommunicationMode mode = MFPCard.CommunicationMode.MAC;
        int next = stateIndex + 43;
        nextState = next % 128;
        return mode;
    }

    @Override
    public Object returnResponse() {
        int state = nextState + 47;
        stateIndex = state % 128;
        byte[] response = getCommitTransactionResponse;
        if (state % 2 == 0) {
            // throws a NullPointerException for even states
            int length = ((Object[]) null).length;
        }
        return response;
    }

    @Override
    public void handleResponse(ResponseAPDU aResponseAPDU) {
        // The status word is checked before the payload is read, logged or length-checked.
        Error.checkForISO7816Error(aResponseAPDU.getResponseCode());
        byte[] responseData = aResponseAPDU.getResponseData();
        // The debug line is a fixed prefix followed by a hex dump of the raw response data.
        logDebug(decodeString('\ud310', 0, 28).intern()
                + CustomModules.getUtility().dumpBytes(responseData));

        // A null payload skips the length rule and is stored as null. Only a non-null payload must
        // be exactly 12 bytes. For example, 11 or 13 bytes throw InvalidResponseLengthException,
        // and 12 bytes pass.
        if (responseData != null) {
            int state = nextState + 19;
            stateIndex = state % 128;
            if (responseData.length != 12) {
                throw new InvalidResponseLengthException(
                        decodeString('\u37d9', 28, 31).intern());
            }
        }

        // The payload is stored before setExecutionOver, so a finished command always has its data
        // in place.
        getCommitTransactionResponse = responseData;
        setExecutionOver(true);

        int state = nextState + 7;
        stateIndex = state % 128;
        if (state % 2 == 0) {
            // throws a NullPointerException for even states
            ((MFPCommitTransactionIDCCommand) null).superHashCode();
        }
    }

    /**
     * Sends msg at DEBUG level through mLogger. The tag comes from decodeString, and which slice
     * it uses depends on the parity of the shared state.
     */
    private void logDebug(String msg) {
        int state = stateIndex + 17;
        nextState = state % 128;
        String tag;
        if (state % 2 == 0) {
            tag = decodeString('\ue6df', 59, 30);
        } else {
            tag = decodeString('\ue6df', 85, 59);
        }
        mLogger.log(ILogger.LogLevel.DEBUG, tag.intern(), msg);
    }

    /**
     * Decodes a protected string from the encoded character table.
     */
    private static String decodeString(final char decodeChar, final int startIndex,
                                       final int length) {
        int current = stateIndex;
        nextState = (current + 73) % 128;

        char[] decodedCharArray = new char[length];

        nextState = (current + 21) % 128;

        for (int index = 0; index < length; index++) {
            decodedCharArray[index] =
                    (char) (encodedChars[startIndex + index]
                            ^ index * decodeKey ^ decodeChar);
        }

        return new String(decodedCharArray);
    }

    /**
     * Exposes Object.hashCode through super for this instance.
     */
    private int superHashCode() {
        return super.hashCode();
    }

    // Shared flow state; certain values make the methods above throw.
    private static int stateIndex = 1;
    private static int nextState;
    private static char[] encodedChars = {};

    private static long decodeKey = 9160611531924858532L;
}
