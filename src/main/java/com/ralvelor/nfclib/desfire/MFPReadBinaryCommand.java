/*
 * Builds an ISO 7816 READ BINARY APDU (class 0, instruction 0xB0) for a given offset and length,
 * and can select the file through a short file identifier; the raw reply is kept. Only Plain mode
 * is allowed, and asking for MAC in either direction throws a UsageException. A negative offset or
 * a non-positive length also throws, but only when the APDU is built. The error messages are built
 * at run time by decode.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.UsageException;

class MFPReadBinaryCommand extends AbstractMIFAREPrimeCommand {
    private final int offset;
    private final int length;
    private byte[] fileId;
    private byte[] isoReadResponse;

    MFPReadBinaryCommand(byte[] fileId, int offset, int length) {
        this.fileId = fileId;
        this.offset = offset;
        this.length = length;
    }

    @Override
    public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat aPDUFormat) {
        // These checks run in generateAPDU, not in the constructor, so a bad offset or length
        // shows up only when the APDU is requested.
        if (offset < 0) {
            throw new UsageException(decode(36, false, 217,
                    "", 40).intern());
        } else if (length <= 0) {
            throw new UsageException(decode(24, true, 218, "", 36).intern());
        }
        byte b;
        // With a file ID, P1 has bit 0x80 set and carries the low five bits of the second byte
        // after reversal. For example, {0x03, 0x00} reverses to {0x00, 0x03}, which gives P1 0x83.
        // Without a file ID, P1 holds bits 8 to 14 of the offset.
        if (fileId != null && fileId.length != 0) {
            fileId = CustomModules.getUtility().reverseBytes(fileId);
            b = (byte) (fileId[1] & 0x1F | 0x80);
        } else {
            b = (byte) ((byte) (offset >> 8) & 0x7F);
        }
        // Offset and length are cut to their low byte. Without a file ID, offset 0x0123 gives P1
        // 0x01 and P2 0x23; with a file ID, only P2 0x23 remains. A length of 256 is sent as 0.
        return new MIFAREPrimeAPDU((byte) 0, (byte) 0xB0, b, (byte) offset, (byte) length);
    }

    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }

    @Override
    public MFPCard.CommunicationMode getCommandCommunicationMode(boolean isMACUsedForAPDUTransmission) {
        if (isMACUsedForAPDUTransmission) {
            throw new UsageException(decode(9, false, 219,
                    "", 46).intern());
        }
        return MFPCard.CommunicationMode.Plain;
    }

    @Override
    public MFPCard.CommunicationMode getResponseCommunicationMode(boolean isMACUsedForAPDUTransmission) {
        if (isMACUsedForAPDUTransmission) {
            throw new UsageException(decode(9, false, 219,
                    "", 46).intern());
        }
        return MFPCard.CommunicationMode.Plain;
    }

    @Override
    public Object returnResponse() {
        return isoReadResponse;
    }

    @Override
    public void handleResponse(ResponseAPDU responseAPDU) {
        Error.checkForISO7816Error(responseAPDU.getResponseCode());
        setExecutionOver(true);
        isoReadResponse = responseAPDU.getResponseData();

    }

    // Decodes an obfuscated string constant: shifts each char, rotates and optionally reverses.
    private static String decode(int extraInfoForTag, boolean clearThinkingMode, int actionPerformed, String vertexImprint, int divisionCounter)
    {
        char[] cs = null;
        if (vertexImprint != null)
            cs = vertexImprint.toCharArray();
        // Each output char is the input char plus actionPerformed minus checkSum, and
        // divisionCounter sets the output length.
        char[] chars = new char[divisionCounter];
        for (int i2 = 0; i2 < divisionCounter; i2++) {
            chars[i2] = (char) (cs[i2] + actionPerformed);
            chars[i2] -= checkSum;
        }
        // A positive extraInfoForTag rotates the chars left by that many places; for example, abcd
        // rotated by 1 becomes bcda. When clearThinkingMode is true, the result is then reversed.
        if (extraInfoForTag > 0) {
            char[] chars1 = new char[divisionCounter];
            System.arraycopy(chars, 0, chars1, 0, divisionCounter);
            System.arraycopy(chars1, 0, chars, divisionCounter - extraInfoForTag, extraInfoForTag);
            System.arraycopy(chars1, extraInfoForTag, chars, 0, divisionCounter - extraInfoForTag);
        }
        char[] chars2;
        if (clearThinkingMode) {
            chars2 = new char[divisionCounter];
            for (int i = 0; i < divisionCounter; i++)
                chars2[i] = chars[divisionCounter - i - 1];
        } else {
            chars2 = chars;
        }
        return new String(chars2);
    }


    /**
     * checkSum is subtracted from every character in decode, so changing it changes every message
     * this class builds.
     */
    private static int checkSum = 126;

}
