/*
 * Builds a read-records command from a file number, a first record number and a record count, and
 * logs each card reply at debug level before keeping its data unchanged. Whether the exchange is
 * protected depends only on the two access values: when both differ from 14, both directions use
 * the stored mode, and otherwise they are Plain. The static stateCounter and sequenceIndex are
 * shared by every instance. Nearly every method rewrites them to a value from 0 to 127, and their
 * parity chooses between branches in several methods.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.crypto.CharMixer;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ILogger;

class MFPReadRecordCommand extends AbstractMIFAREPrimeCommand {

    private static int decryptSalt;
    private static long keyMask;
    /**
     * It starts at 0 and is only ever set to a non-negative sum taken mod 128, so it stays within
     * 0 to 127.
     */
    private static int stateCounter;
    private static final String TAG = "";
    private static char keyChar = '\u664d';
    private static int sequenceIndex = 1;
    private byte[] responseData = null;
    /**
     * An int, but generateAPDU keeps only its low eight bits. For example, 257 is sent as file 1.
     */
    private final int fileNumber;

    private final int recordNumber;
    private final int recordCount;
    private final MFPCard.CommunicationMode commMode;
    private final byte readAccess;
    private final byte readWriteAccess;
    /**
     * The logger is fetched from the context singleton when each command is created, and logDebug
     * later uses it.
     */
    private final ILogger mLogger = DESFireLightContext.getInstance().getLogger();

    /**
     * Stores the arguments without any range checks, so an out-of-range record number or count
     * only shows when intToBytes encodes it into 3 bytes.
     */
    MFPReadRecordCommand(int fileNumber, int recordNumber, int recordCount,
            MFPCard.CommunicationMode commMode, byte readAccess,
            byte readWriteAccess) {
        this.fileNumber = fileNumber;
        this.recordNumber = recordNumber;
        this.recordCount = recordCount;
        this.commMode = commMode;
        this.readAccess = readAccess;
        this.readWriteAccess = readWriteAccess;
    }

    /**
     * Decodes an obfuscated string: the key chars are mixed per position and XORed into the data chars.
     */
    private static String decryptString(int offsetKey, String seedString,
            String keyString,
            String dataString, char mask) {
        int counter = stateCounter + 39;
        sequenceIndex = counter % 128;
        char[] dataChars = null;
        if (counter % 2 == 0) {
            try {
                int trap = 42 / 0;
            } finally {
            }
        }
        if (dataString != null) {
            dataChars = dataString.toCharArray();
        }

        char[] keyChars = keyString != null ? keyString.toCharArray() : null;
        char[] seedChars = seedString != null ? seedString.toCharArray() : null;

        char[] workingKeyChars = keyChars.clone();
        char[] workingSeedChars = seedChars.clone();

        workingKeyChars[0] = ((char) (mask ^ workingKeyChars[0]));
        workingSeedChars[2] = ((char) (workingSeedChars[2] + offsetKey));
        int length = dataChars.length;
        char[] resultChars = new char[length];
        for (int index = 0; index < length; index++) {
            int step = stateCounter + 43;
            sequenceIndex = step % 128;
            CharMixer.mixKey(workingKeyChars, workingSeedChars, index);
            resultChars[index] = ((char) (int) (dataChars[index] ^ workingKeyChars[((index + 3) % 4)] ^
                    keyMask ^ decryptSalt ^
                    keyChar));
        }
        String resultString = new String(resultChars);
        int tail = sequenceIndex + 89;
        stateCounter = tail % 128;
        return resultString;
    }

    public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat format) {

        // -85 wraps to 0xAB as the instruction byte, and both parameter bytes are zero.
        MIFAREPrimeAPDU apdu = new MIFAREPrimeAPDU((byte) -112, (byte) -85,
                (byte) 0, (byte) 0);
        byte[] fileBytes = new byte[1];
        fileBytes[0] = ((byte) this.fileNumber);
        byte[] recordNumberBytes = CustomModules.getUtility()
                .intToBytes(this.recordNumber, 3);
        byte[] recordCountBytes = CustomModules.getUtility()
                .intToBytes(this.recordCount, 3);
        // The result is a 7-byte header: 1 file byte, then 3 record-number bytes, then 3
        // record-count bytes.
        byte[] header = CustomModules.getUtility()
                .append(new byte[][]{fileBytes, recordNumberBytes, recordCountBytes});
        apdu.setCommandHeader(header);
        int counter = stateCounter + 61;
        sequenceIndex = counter % 128;
        return apdu;
    }

    public void handleResponse(ResponseAPDU responseAPDU) {

        // The reply is logged before its status is checked, so failing replies are logged too.
        logDebug(decryptString(0, "", "", "", '\uf7ca').intern() + responseAPDU);
        Error.checkForISO7816Error(responseAPDU.getResponseCode());
        // Unlike the read-data command, the record data is stored whole, with no cut to a
        // requested length.
        responseData = responseAPDU.getResponseData();
        setExecutionOver(true);

        int counter = sequenceIndex;
        counter += 7;
        stateCounter = (counter % 128);
    }

    public boolean isAuthenticationRequired() {

        int counter = stateCounter;
        int counter1 = counter + 85;
        sequenceIndex = counter1 % 128;
        // 14 is 0xE. The method returns true only when both readAccess and readWriteAccess differ
        // from 14, so either right being 14 gives false.
        if (this.readAccess != 14) {
            int counter2 = counter + 101;
            int next = counter2 % 128;
            sequenceIndex = next;

            if (this.readWriteAccess != 14) {

                next += 43;
                stateCounter = next % 128;
                if (next % 2 != 0) {
                    try {
                        int trap = 1 / 0;
                        return true;
                    } finally {
                    }
                }
                return true;
            }
        }
        counter += 75;
        sequenceIndex = counter % 128;
        return false;
    }

    public MFPCard.CommunicationMode getCommandCommunicationMode(boolean isAuthenticated) {

        int counter = stateCounter + 69;
        sequenceIndex = counter % 128;

        // The isAuthenticated argument is never read, so the same access rule as
        // isAuthenticationRequired decides both directions.
        if ((isAuthenticationRequired())) {

            int counter2 = sequenceIndex + 31;
            stateCounter = counter2 % 128;
            MFPCard.CommunicationMode commMode;

            if (counter2 % 2 != 0) {

                commMode = this.commMode;

                try {
                    int trap = 24 / 0;
                } finally {
                }
            } else {
                commMode = this.commMode;
            }
            return commMode;
        }
        return MFPCard.CommunicationMode.Plain;
    }

    public MFPCard.CommunicationMode getResponseCommunicationMode(boolean isAuthenticated) {

        boolean authenticationRequired = isAuthenticationRequired();
        // With no authentication needed the response is Plain, whatever the stored commMode.
        if (!authenticationRequired) {
            MFPCard.CommunicationMode commMode = MFPCard.CommunicationMode.Plain;

            int counter = stateCounter + 91;
            sequenceIndex = counter % 128;

            if (counter % 2 == 0) {
                try {
                    ((MFPReadRecordCommand) null).superHashCode();
                    return commMode;
                } finally {
                }
            }

            return commMode;
        }

        int counter = sequenceIndex + 29;
        stateCounter = counter % 128;
        return this.commMode;
    }

    public Object returnResponse() {

        int counter = sequenceIndex + 31;
        stateCounter = counter % 128;

        // Holds null until handleResponse has stored the card data.
        Object returnValue = this.responseData;
        counter = stateCounter + 101;
        sequenceIndex = counter % 128;

        return returnValue;
    }

    private void logDebug(String message) {

        int counter = stateCounter + 55;
        sequenceIndex = counter % 128;
        String tag;

        // The log tag is decoded with a different offset depending on the parity of the counter.
        if (counter % 2 == 0) {

            tag = decryptString(1, "", "", "", '\0');

        } else {

            tag = decryptString(0, "", "", "", '\0');
        }
        this.mLogger.log(ILogger.LogLevel.DEBUG, tag.intern(), message);

        int counter2 = sequenceIndex + 95;
        stateCounter = counter2 % 128;
    }

    private int superHashCode() {
        return super.hashCode();
    }

}
