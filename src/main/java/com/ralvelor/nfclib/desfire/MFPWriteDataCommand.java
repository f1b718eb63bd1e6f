/*
 * Builds the write-data command (INS 0x8D) for one file and splits payloads that are too large for
 * one frame across successive calls. generateAPDU checks the inputs and then takes one of two
 * paths. For a large payload it sends a leading chunk, moves mOffset forward and keeps only the
 * remaining bytes in mData. Otherwise it sends everything left and sets isExecutionOver.
 * handleResponse checks the status word and passes that flag to setExecutionOver, so the data is
 * used up over repeated generate/response rounds. An access value of 0x0E in either right removes
 * the need for authentication and forces Plain mode.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.UsageException;

import java.util.Arrays;

class MFPWriteDataCommand extends AbstractMIFAREPrimeCommand {
    /**
     * Character source for decodeString, which copies a slice of it chosen by the start and length
     * in params.
     */
    private static char[] charTable = {};
    private final int mFileNumber;
    /**
     * Not final, because each chunked generateAPDU call adds the bytes it sent so the next frame
     * writes right after them.
     */
    private int mOffset;
    /**
     * Holds only the bytes not yet sent, and each chunked call replaces it with the remainder.
     */
    private byte []mData;
    private final MFPCard.CommunicationMode mCommunicationMode;
    private final byte writeAccess;
    private final byte readWriteAccess;
    /**
     * Becomes true only when the last or only frame is built, so handleResponse leaves the command
     * unfinished after every earlier chunk.
     */
    private boolean isExecutionOver;

    MFPWriteDataCommand(int fileNumber, int offset, byte[] data, MFPCard.CommunicationMode mCommunicationMode, byte writeAccess, byte readWriteAccess) {
        this.mFileNumber = fileNumber;
        this.mOffset = offset;
        this.mData = data;
        this.mCommunicationMode = mCommunicationMode;
        this.writeAccess = writeAccess;
        this.readWriteAccess = readWriteAccess;
    }

    @Override
    public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat format) {
        // Null and empty payloads are rejected before any header is built, so no frame goes out
        // for them.
        if (null == mData) {
            throw  new UsageException(decodeString("",
                    new int[]{}, true).intern());
        }
        if (mData.length==0) {
            throw  new UsageException(decodeString("",
                    new int[]{}, false).intern());
        }
        // Only the low 7 bits form the file number, so 0x85 becomes 5, while 0x25 (37) passes the
        // mask and is then rejected as above 31.
        int fileNumber = (mFileNumber) & 0x7F;
        if (fileNumber > 31) {
            throw  new UsageException(decodeString("",
                    new int[]{}, true).intern());
        }
        if( mOffset < 0) {
            throw  new UsageException(decodeString("",
                    new int[]{}, false).intern());
        }
        // Session state is read on every call, so the chunk size is decided again for each frame.
        boolean isAuthenticated = MFPSecureMessagingManager.getIns().isAuthenticated();
        // Data that does not fit into one frame is sent in chunks over several commands
        if (isAuthenticated && mData.length > 0xE0) {
            // Example, authenticated with 500 bytes at offset 0: the first call sends 224 bytes at
            // offset 0, the second sends 224 at offset 224, and the third sends the last 52 at
            // offset 448 through the final branch.
            int chunkLen = 0xE0;
            byte[] chunk = Arrays.copyOfRange(mData, 0, chunkLen);
            // The header is 7 bytes: the file number, a 3-byte offset and a 3-byte length of this
            // chunk.
            byte[] header = CustomModules.getUtility().append(new byte[][]{{((byte) fileNumber)}, CustomModules.getUtility().intToBytes(mOffset, 3), CustomModules.getUtility().intToBytes(chunk.length, 3)});
            MIFAREPrimeAPDU apdu = (MIFAREPrimeAPDU) new MIFAREPrimeAPDU((byte) 0x90, (byte) 0x8D, (byte) 0x00, (byte) 0x00).setCommandHeader(header).setCommandData(chunk);
            // Offset and data are updated only after the header is built, so this frame uses the
            // old offset and the next one starts after it.
            mOffset += chunkLen;
            mData = Arrays.copyOfRange(mData, chunkLen, mData.length);
            return apdu;
        } else if (!isAuthenticated && mData.length > 0xF8) {
            int offset = mOffset;
            // Without authentication a frame holds 0xF8 (248) bytes, so a 300-byte payload goes
            // out as 248 and then 52.
            int chunkLen = 0xF8;
            byte[] chunk = Arrays.copyOfRange(mData, 0, chunkLen);
            byte[] header = CustomModules.getUtility().append(new byte[][]{{((byte) fileNumber)}, CustomModules.getUtility().intToBytes(offset, 3), CustomModules.getUtility().intToBytes(chunk.length, 3)});
            MIFAREPrimeAPDU apdu = (MIFAREPrimeAPDU) new MIFAREPrimeAPDU((byte) 0x90, (byte) 0x8D, (byte) 0x00, (byte) 0x00).setCommandHeader(header).setCommandData(chunk);
            mOffset += chunkLen;
            mData = Arrays.copyOfRange(mData, chunkLen, mData.length);
            return apdu;
        } else {
            // The remaining data fits in one frame, at most 0xE0 or 0xF8 bytes depending on the
            // session, so it is sent whole and the command is marked finished.
            isExecutionOver = true;
            byte[] header = CustomModules.getUtility().append(new byte[][]{{((byte) fileNumber)}, CustomModules.getUtility().intToBytes(mOffset, 3), CustomModules.getUtility().intToBytes(mData.length, 3)});
            return (MIFAREPrimeAPDU) new MIFAREPrimeAPDU((byte) 0x90, (byte) 0x8D, (byte) 0x00, (byte) 0x00).setCommandHeader(header).setCommandData(mData);
        }
    }

    @Override
    public void handleResponse(ResponseAPDU responseAPDU) {
        // The status is checked before the execution state is passed on.
        Error.checkForISO7816Error(responseAPDU.getResponseCode());
        setExecutionOver(isExecutionOver);
    }

    @Override
    public boolean isAuthenticationRequired() {
        // A value of 0x0E in the write right or the read-write right makes authentication
        // unnecessary.
        return !(writeAccess == (byte) 0x0E || readWriteAccess == (byte) 0x0E);
    }

    @Override
    public Object returnResponse() {
        // A write returns no data to the caller.
        return null;
    }

    @Override
    public MFPCard.CommunicationMode getCommandCommunicationMode(boolean isAuthenticated) {
        // Free access forces Plain in both directions, whatever mode was configured.
        if (writeAccess == (byte) 0x0E || readWriteAccess == (byte) 0x0E) {
            return MFPCard.CommunicationMode.Plain;
        }
        return mCommunicationMode;
    }

    @Override
    public MFPCard.CommunicationMode getResponseCommunicationMode(boolean isAuthenticated) {
        if (writeAccess == (byte) 0x0E || readWriteAccess == (byte) 0x0E) {
            return MFPCard.CommunicationMode.Plain;
        }
        return mCommunicationMode;
    }

    // Decodes an obfuscated string from the character table
    private static String decodeString(String mask, int[] params, boolean reverse) {
        // The method copies length chars from charTable at start, can rebuild them with the mask,
        // rotates them left by rotation, can reverse them, and then subtracts shift from each
        // char.
        try {
            byte[] maskBytes = (byte[]) (mask != null ? mask.getBytes("") : mask);
            int start = params[0];
            int length = params[1];
            int shift = params[2];
            int rotation = params[3];
            char[] chars = new char[length];
            System.arraycopy(charTable, start, chars, 0, length);
            if (maskBytes != null) {
                char[] unmasked = new char[length];
                char previous = '\0';
                for (int i = 0; i < length; i++) {
                    if (maskBytes[i] == 1) {
                        // Each output depends on the one before it, so the order matters: the
                        // value is twice the table char, plus the mask bit, minus the previous
                        // output.
                        unmasked[i] = (char) ((chars[i] << 1) + 1 - previous);
                    } else {
                        unmasked[i] = (char) ((chars[i] << 1) - previous);
                    }
                    previous = unmasked[i];
                }
                chars = unmasked;
            }
            if (rotation > 0) {
                char[] copy = new char[length];
                System.arraycopy(chars, 0, copy, 0, length);
                // Example: with length 5 and rotation 2, split is 3, so ABCDE becomes CDEAB.
                int split = length - rotation;
                System.arraycopy(copy, 0, chars, split, rotation);
                System.arraycopy(copy, rotation, chars, 0, split);
            }
            if (reverse) {
                char[] reversed = new char[length];
                for (int i = 0; i < length; i++) {
                    reversed[i] = chars[length - i - 1];
                }
                chars = reversed;
            }
            if (shift > 0) {
                for (int i = 0; i < length; i++) {
                    chars[i] -= shift;
                }
            }
            return new String(chars);
        } catch (Throwable thrown) {
            // Any Throwable, checked ones included, is rethrown unchanged, without being wrapped.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The cast to an inferred unchecked type lets a checked Throwable escape without a throws
     * clause, and the return type lets callers write "throw".
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
