/*
 * Builds ISO 7816 UPDATE BINARY APDUs that write a byte array to a card file, splitting anything
 * longer than 248 bytes into successive 248-byte chunks. Each call to generateAPDU takes the next
 * chunk from the instance's data and offset fields and moves both forward, so the command object
 * carries the progress between calls. handleResponse checks each reply's status and marks the
 * command finished only once the final chunk has been built. Authentication is never required,
 * only the plain communication mode is accepted, and no response value is returned.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.UsageException;

import java.util.Arrays;

class MFPUpdateBinaryCommand extends AbstractMIFAREPrimeCommand
{
    private static int stateCounter;
    private static int phaseCounter = 1;
    private static char[] encodedChars = {};
    private static boolean useCharSource = true;
    private static int charOffset = 136;
    private static boolean useByteSource = true;
    /**
     * Set to true only when generateAPDU builds the final chunk (the remaining data is 248 bytes
     * or fewer), and passed on by handleResponse.
     */
    private boolean isExecutionOver;
    /**
     * Holds the bytes not yet sent; generateAPDU replaces it with the remainder after each full
     * 248-byte chunk.
     */
    private byte[] data;
    /**
     * File offset for the next chunk, advanced by 248 after each full chunk; its low 8 bits become
     * P2.
     */
    private int offset;
    /**
     * Optional; when non-null it must have at least two bytes, since P1 is built from byte index 1
     * of its reversed copy.
     */
    private byte[] fileId;
    
    MFPUpdateBinaryCommand(final byte[] fileId, final int offset, final byte[] data) {
        this.fileId = fileId;
        this.offset = offset;
        this.data = data;
    }
    
    /**
     * Returns one chunk per call and throws UsageException for a negative offset, null data or
     * empty data. Example with 600 bytes at offset 0 and no fileId: the first call sends bytes
     * 0–247 at offset 0; the second sends bytes 248–495 with P1 0x00 and P2 0xF8; the third sends
     * the last 104 bytes at offset 496 (P1 0x01, P2 0xF0) and sets isExecutionOver.
     */
    @Override
    public MIFAREPrimeAPDU generateAPDU(final MFPCard.APDUFormat apduFormat) {
        final int offset = this.offset;
        if (offset < 0) {
            throw new UsageException(decodeText(127, null, null, "").intern());
        }
        if (this.data != null) {
            int stateCounter = MFPUpdateBinaryCommand.stateCounter;
            MFPUpdateBinaryCommand.phaseCounter = (stateCounter + 17) % 128;
            final int entryParity = (stateCounter + 17) % 2;
            if (this.data.length > 0) {
                final byte p1;
                // With a file identifier, P1 has bit 0x80 set and carries its low five bits, so
                // the offset is addressed by P2 alone; without one, P1 carries bits 8–14 of the
                // offset.
                if (this.fileId != null) {
                    final byte[] reversedFileId = CustomModules.getUtility().reverseBytes(this.fileId);
                    p1 = (byte)(0x80 | (reversedFileId[1] & 0x1F));
                }
                else {
                    stateCounter += 79;
                    MFPUpdateBinaryCommand.phaseCounter = stateCounter % 128;
                    final int branchParity = stateCounter % 2;
                    // Example: offset 300 gives P1 = 300 >> 8 = 0x01, and the cast to byte gives
                    // P2 = 0x2C (44).
                    p1 = (byte)(offset >> 8 & 0x7F);
                }
                final byte[] fullData = this.data;
                MIFAREPrimeAPDU mifarePrimeAPDU;
                // Data longer than 248 bytes is sent in chunks; the remainder is kept for the next APDU
                if (fullData.length > 248) {
                    // The APDU header is CLA 0x00 and INS 0xD6 (the byte -42). Slicing happens
                    // before the APDU is built, so only the first 248 bytes go into this command.
                    this.data = Arrays.copyOfRange(fullData, 0, 248);
                    mifarePrimeAPDU = (MIFAREPrimeAPDU)new MIFAREPrimeAPDU((byte)0, (byte)(-42), p1, (byte)this.offset).setCommandData(this.data);
                    // The offset moves forward before data is replaced by the remainder, so the
                    // next call writes the next chunk just after this one.
                    this.offset += 248;
                    this.data = Arrays.copyOfRange(fullData, 248, fullData.length);
                }
                else {
                    // Data of 248 bytes or fewer goes in a single APDU as it stands, and the
                    // command is flagged finished.
                    this.isExecutionOver = true;
                    mifarePrimeAPDU = (MIFAREPrimeAPDU)new MIFAREPrimeAPDU((byte)0, (byte)(-42), p1, (byte)this.offset).setCommandData(this.data);
                    MFPUpdateBinaryCommand.stateCounter = (MFPUpdateBinaryCommand.phaseCounter + 83) % 128;
                    final int lastParity = (MFPUpdateBinaryCommand.phaseCounter + 83) % 2;
                }
                MFPUpdateBinaryCommand.phaseCounter = (MFPUpdateBinaryCommand.stateCounter + 1) % 128;
                final int exitParity = (MFPUpdateBinaryCommand.stateCounter + 1) % 2;
                return mifarePrimeAPDU;
            }
        }
        // Reached when data is null or empty.
        throw new UsageException(decodeText(127, null, null, "").intern());
    }
    
    /**
     * Writing through this command never requests authentication; every path returns false.
     */
    @Override
    public boolean isAuthenticationRequired() {
        MFPUpdateBinaryCommand.stateCounter = (MFPUpdateBinaryCommand.phaseCounter + 53) % 128;
        final int parity = (MFPUpdateBinaryCommand.phaseCounter + 53) % 2;
        MFPUpdateBinaryCommand.stateCounter = (MFPUpdateBinaryCommand.phaseCounter + 35) % 128;
        if ((MFPUpdateBinaryCommand.phaseCounter + 35) % 2 == 0) {
            return false;
        }
        ((MFPUpdateBinaryCommand)null).superHashCode();
        return false;
    }
    
    /**
     * Passing true throws UsageException; otherwise the command data is always sent plain.
     */
    @Override
    public MFPCard.CommunicationMode getCommandCommunicationMode(final boolean b) {
        MFPUpdateBinaryCommand.stateCounter = (MFPUpdateBinaryCommand.phaseCounter + 87) % 128;
        final int parity = (MFPUpdateBinaryCommand.phaseCounter + 87) % 2;
        if (b) {
            throw new UsageException(decodeText(127, null, null, "").intern());
        }
        final MFPCard.CommunicationMode communicationMode = MFPCard.CommunicationMode.Plain;
        MFPUpdateBinaryCommand.stateCounter = (MFPUpdateBinaryCommand.phaseCounter + 31) % 128;
        if ((MFPUpdateBinaryCommand.phaseCounter + 31) % 2 == 0) {
            return communicationMode;
        }
        final int trap = 33 / 0;
        return communicationMode;
    }
    
    /**
     * Applies the same rule as the command mode: true throws UsageException, false yields Plain.
     */
    @Override
    public MFPCard.CommunicationMode getResponseCommunicationMode(final boolean b) {
        MFPUpdateBinaryCommand.phaseCounter = (MFPUpdateBinaryCommand.stateCounter + 79) % 128;
        final int parity = (MFPUpdateBinaryCommand.stateCounter + 79) % 2;
        if (b) {
            throw new UsageException(decodeText(127, null, null, "").intern());
        }
        final MFPCard.CommunicationMode communicationMode = MFPCard.CommunicationMode.Plain;
        MFPUpdateBinaryCommand.stateCounter = (MFPUpdateBinaryCommand.phaseCounter + 69) % 128;
        if ((MFPUpdateBinaryCommand.phaseCounter + 69) % 2 == 0) {
            return communicationMode;
        }
        ((MFPUpdateBinaryCommand)null).superHashCode();
        return communicationMode;
    }
    
    /**
     * An update produces no result value, so null is returned.
     */
    @Override
    public Object returnResponse() {
        final int stateCounter = MFPUpdateBinaryCommand.stateCounter;
        MFPUpdateBinaryCommand.phaseCounter = (stateCounter + 31) % 128;
        if ((stateCounter + 31) % 2 == 0) {
            final int trap = 15 / 0;
        }
        MFPUpdateBinaryCommand.phaseCounter = (stateCounter + 15) % 128;
        if ((stateCounter + 15) % 2 == 0) {
            final int length = ((Object[])null).length;
            return null;
        }
        return null;
    }
    
    @Override
    public void handleResponse(final ResponseAPDU responseAPDU) {
        MFPUpdateBinaryCommand.stateCounter = (MFPUpdateBinaryCommand.phaseCounter + 117) % 128;
        final int entryParity = (MFPUpdateBinaryCommand.phaseCounter + 117) % 2;
        // A status word that signals an error is handled by Error.checkForISO7816Error before the
        // finished flag is passed on.
        Error.checkForISO7816Error(responseAPDU.getResponseCode());
        // Stays false while chunks remain, so the command reports itself unfinished until the
        // response to the last chunk.
        this.setExecutionOver(this.isExecutionOver);
        MFPUpdateBinaryCommand.phaseCounter = (MFPUpdateBinaryCommand.stateCounter + 31) % 128;
        final int exitParity = (MFPUpdateBinaryCommand.stateCounter + 31) % 2;
    }
    
    // Decodes an obfuscated string constant from bytes, chars or ints via the lookup table
    private static String decodeText(final int shift, final String charSource, final int[] intSource, final String byteSource) {
        // Chooses its input by the static flags, the byte source first, then the char source, then
        // the int array. Each output char is read from the static table at the input element's
        // value adjusted by shift, walking the input from its end, minus charOffset.
        try {
            byte[] bytes = null;
            if (byteSource != null) {
                bytes = byteSource.getBytes("");
                final int counter = MFPUpdateBinaryCommand.stateCounter + 37;
                MFPUpdateBinaryCommand.phaseCounter = counter % 128;
                final int parity = counter % 2;
            }
            char[] chars = null;
            if (charSource != null) {
                final int counter = MFPUpdateBinaryCommand.stateCounter + 111;
                MFPUpdateBinaryCommand.phaseCounter = counter % 128;
                final int parity = counter % 2;
                chars = charSource.toCharArray();
            }
            final char[] table = MFPUpdateBinaryCommand.encodedChars;
            final int charOffset = MFPUpdateBinaryCommand.charOffset;
            if (MFPUpdateBinaryCommand.useByteSource) {
                final int length = bytes.length;
                final char[] result = new char[length];
                for (int i = 0; i < length; i++) {
                    final int counter = MFPUpdateBinaryCommand.phaseCounter + 105;
                    MFPUpdateBinaryCommand.stateCounter = counter % 128;
                    final int parity = counter % 2;
                    result[i] = (char)(table[bytes[length - 1 - i] + shift] - charOffset);
                }
                return new String(result);
            }
            if (MFPUpdateBinaryCommand.useCharSource) {
                MFPUpdateBinaryCommand.stateCounter = (MFPUpdateBinaryCommand.phaseCounter + 63) % 128;
                final int length = chars.length;
                final char[] result = new char[length];
                for (int i = 0; i < length; i++) {
                    result[i] = (char)(table[chars[length - 1 - i] - shift] - charOffset);
                }
                return new String(result);
            }
            final int length = intSource.length;
            final char[] result = new char[length];
            for (int i = 0; i < length; i++) {
                result[i] = (char)(table[intSource[length - 1 - i] - shift] - charOffset);
            }
            return new String(result);
        }
        catch (final Throwable thrown) {
            // Any failure, checked exceptions included, leaves the method unchanged and unwrapped.
            throw rethrow(thrown);
        }
    }
    
    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // The unchecked cast to T lets a checked throwable pass without a throws clause; the
        // RuntimeException return type lets callers write throw rethrow(x).
        throw (T)thrown;
    }
    
    private int superHashCode() {
        return super.hashCode();
    }
}
