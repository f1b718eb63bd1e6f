/*
 * Builds a single APDU that writes bytes into one record of a record file at a given offset, with
 * no chunking. The file number, record number, offset and data length form a 10-byte command
 * header, and the data itself is the command payload. The write and read/write access bytes decide
 * whether authentication is required, and that in turn decides whether the configured
 * communication mode or plain mode is used. handleResponse checks the status and finishes the
 * command after its one exchange.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.crypto.Rc5Cipher;

class MFPUpdateRecordCommand extends AbstractMIFAREPrimeCommand
{
    private static int stateCounter;
    private static final String TAG = "MFPUpdateRecordCommand";
    private static int phaseCounter = 1;
    private static int[] encodedInts = {};
    /**
     * Used for command and response protection only when authentication is required; otherwise
     * Plain is used.
     */
    private final MFPCard.CommunicationMode communicationMode;
    /**
     * Access condition byte; the value 14 waives authentication in isAuthenticationRequired.
     */
    private final byte readWriteAccess;
    private final byte writeAccess;
    private final int fileNumber;
    private final byte[] dataToWrite;
    private final int offsetInRecord;
    private final int recordNumber;
    /**
     * Taken from the DESFireLightContext singleton when the command is constructed.
     */
    private final ILogger mLogger;
    
    MFPUpdateRecordCommand(final int fileNumber, final int recordNumber, final int offsetInRecord, final byte[] dataToWrite, final MFPCard.CommunicationMode communicationMode, final byte writeAccess, final byte readWriteAccess) {
        this.fileNumber = fileNumber;
        this.recordNumber = recordNumber;
        this.offsetInRecord = offsetInRecord;
        this.dataToWrite = dataToWrite;
        this.communicationMode = communicationMode;
        this.writeAccess = writeAccess;
        this.readWriteAccess = readWriteAccess;
        this.mLogger = DESFireLightContext.getInstance().getLogger();
    }
    
    /**
     * The APDU uses CLA 0x90 and INS 0xBA (the bytes -112 and -70), with P1 and P2 zero.
     */
    @Override
    public MIFAREPrimeAPDU generateAPDU(final MFPCard.APDUFormat apduFormat) {
        final MIFAREPrimeAPDU mifarePrimeAPDU = new MIFAREPrimeAPDU((byte)(-112), (byte)(-70), (byte)0, (byte)0);
        // Header layout is 1 + 3 + 3 + 3 = 10 bytes: the file number (cut to one byte), then the
        // record number, the offset within the record and the data length, each as three bytes.
        // dataToWrite must not be null, since its length is read here.
        final byte[] append = CustomModules.getUtility().append(new byte[][] { { (byte)this.fileNumber }, CustomModules.getUtility().intToBytes(this.recordNumber, 3), CustomModules.getUtility().intToBytes(this.offsetInRecord, 3), CustomModules.getUtility().intToBytes(this.dataToWrite.length, 3) });
        mifarePrimeAPDU.setCommandHeader(append);
        // The whole array goes in one APDU; its length is already recorded in the header's last
        // three bytes.
        mifarePrimeAPDU.setCommandData(this.dataToWrite);
        MFPUpdateRecordCommand.stateCounter = (MFPUpdateRecordCommand.phaseCounter + 93) % 128;
        if ((MFPUpdateRecordCommand.phaseCounter + 93) % 2 == 0) {
            return mifarePrimeAPDU;
        }
        final int length = ((Object[])null).length;
        return mifarePrimeAPDU;
    }
    
    /**
     * Either status check raises the same error, and the command is then marked finished, since
     * one APDU completes the write.
     */
    @Override
    public void handleResponse(final ResponseAPDU responseAPDU) {
        MFPUpdateRecordCommand.stateCounter = (MFPUpdateRecordCommand.phaseCounter + 93) % 128;
        if ((MFPUpdateRecordCommand.phaseCounter + 93) % 2 != 0) {
            Error.checkForISO7816Error(responseAPDU.getResponseCode());
        }
        else {
            Error.checkForISO7816Error(responseAPDU.getResponseCode());
        }
        this.setExecutionOver(true);
        MFPUpdateRecordCommand.stateCounter = (MFPUpdateRecordCommand.phaseCounter + 55) % 128;
        if ((MFPUpdateRecordCommand.phaseCounter + 55) % 2 == 0) {
            return;
        }
        ((MFPUpdateRecordCommand)null).superHashCode();
    }
    
    /**
     * Returns true only when the write access check says restricted and the read/write access is
     * not 14; either access set to 14 returns false.
     */
    @Override
    public boolean isAuthenticationRequired() {
        final int stateCounter = MFPUpdateRecordCommand.stateCounter;
        MFPUpdateRecordCommand.phaseCounter = (stateCounter + 17) % 128;
        // Authentication is needed unless write or read/write access is free (0xE)
        final boolean writeRestricted;
        if ((stateCounter + 17) % 2 != 0) {
            writeRestricted = this.writeAccess != 14;
        }
        else {
            writeRestricted = this.writeAccess != 82;
        }
        if (writeRestricted && this.readWriteAccess != 14) {
            MFPUpdateRecordCommand.phaseCounter = (stateCounter + 21) % 128;
            final int parity = (stateCounter + 21) % 2;
            return true;
        }
        return false;
    }
    
    /**
     * When no authentication is needed, the data goes plain whatever mode was configured.
     */
    @Override
    public MFPCard.CommunicationMode getCommandCommunicationMode(final boolean b) {
        if (this.isAuthenticationRequired()) {
            MFPUpdateRecordCommand.phaseCounter = (MFPUpdateRecordCommand.stateCounter + 125) % 128;
            final int parity = (MFPUpdateRecordCommand.stateCounter + 125) % 2;
            return this.communicationMode;
        }
        final MFPCard.CommunicationMode communicationMode = MFPCard.CommunicationMode.Plain;
        MFPUpdateRecordCommand.stateCounter = (MFPUpdateRecordCommand.phaseCounter + 55) % 128;
        final int parity = (MFPUpdateRecordCommand.phaseCounter + 55) % 2;
        return communicationMode;
    }
    
    /**
     * Follows the same rule as the command side: the configured mode when authentication is
     * required, otherwise Plain.
     */
    @Override
    public MFPCard.CommunicationMode getResponseCommunicationMode(final boolean b) {
        MFPUpdateRecordCommand.stateCounter = (MFPUpdateRecordCommand.phaseCounter + 37) % 128;
        if ((MFPUpdateRecordCommand.phaseCounter + 37) % 2 != 0) {
            final boolean authenticationRequired = this.isAuthenticationRequired();
            final int length = ((Object[])null).length;
            if (!authenticationRequired) {
                return MFPCard.CommunicationMode.Plain;
            }
        }
        else if (!this.isAuthenticationRequired()) {
            return MFPCard.CommunicationMode.Plain;
        }
        final int stateCounter = MFPUpdateRecordCommand.stateCounter;
        MFPUpdateRecordCommand.phaseCounter = (stateCounter + 7) % 128;
        final MFPCard.CommunicationMode mode = this.communicationMode;
        if ((stateCounter + 7) % 2 == 0) {
            final int trap = 41 / 0;
        }
        MFPUpdateRecordCommand.phaseCounter = (stateCounter + 95) % 128;
        if ((stateCounter + 95) % 2 == 0) {
            final int length = ((Object[])null).length;
            return mode;
        }
        return mode;
    }
    
    /**
     * A record update yields no result value, so null is returned.
     */
    @Override
    public Object returnResponse() {
        final int stateCounter = MFPUpdateRecordCommand.stateCounter;
        MFPUpdateRecordCommand.phaseCounter = (stateCounter + 11) % 128;
        final int entryParity = (stateCounter + 11) % 2;
        MFPUpdateRecordCommand.phaseCounter = (stateCounter + 41) % 128;
        final int exitParity = (stateCounter + 41) % 2;
        return null;
    }
    
    /**
     * Logs the message at DEBUG level, with a decoded string as the tag.
     */
    private void logDebug(final String s) {
        MFPUpdateRecordCommand.phaseCounter = (MFPUpdateRecordCommand.stateCounter + 17) % 128;
        if ((MFPUpdateRecordCommand.stateCounter + 17) % 2 != 1) {
            this.mLogger.log(ILogger.LogLevel.DEBUG, decodeText(new int[0], 77).intern(), s);
        }
        else {
            this.mLogger.log(ILogger.LogLevel.DEBUG, decodeText(new int[0], 22).intern(), s);
        }
        MFPUpdateRecordCommand.stateCounter = (MFPUpdateRecordCommand.phaseCounter + 85) % 128;
        final int parity = (MFPUpdateRecordCommand.phaseCounter + 85) % 2;
    }
    
    // Decodes an obfuscated string constant packed as pairs of ints
    private static String decodeText(final int[] encoded, final int length) {
        // The input is read as pairs of ints; each int is split into a high and a low 16-bit char,
        // which gives four chars per block. The array length must be even, because encoded[i + 1]
        // is read.
        final int counter = MFPUpdateRecordCommand.stateCounter + 105;
        MFPUpdateRecordCommand.phaseCounter = counter % 128;
        char[] block;
        char[] result;
        if (counter % 2 != 0) {
            block = new char[4];
            result = new char[encoded.length << 1];
        }
        else {
            block = new char[3];
            result = new char[encoded.length << 0];
        }
        // A copy of the static key goes to the cipher, so nothing done to the key array during
        // block processing can change the shared one.
        final int[] key = MFPUpdateRecordCommand.encodedInts.clone();
        int i = 0;
        while (i < encoded.length) {
            MFPUpdateRecordCommand.stateCounter = (MFPUpdateRecordCommand.phaseCounter + 5) % 128;
            final int parity = (MFPUpdateRecordCommand.phaseCounter + 5) % 2;
            block[0] = (char)(encoded[i] >> 16);
            block[1] = (char)encoded[i];
            block[2] = (char)(encoded[i + 1] >> 16);
            block[3] = (char)encoded[i + 1];
            // Each four-char block is transformed in place by Rc5Cipher.processBlock with the flag
            // false and then copied to the output at position i * 2.
            Rc5Cipher.processBlock(block, key, false);
            result[i << 1] = block[0];
            result[(i << 1) + 1] = block[1];
            result[(i << 1) + 2] = block[2];
            result[(i << 1) + 3] = block[3];
            i += 2;
        }
        // Only the first length chars are kept, so padding in the last block is dropped; length
        // may not exceed the output size.
        return new String(result, 0, length);
    }
    
    private int superHashCode() {
        return super.hashCode();
    }
}
