/*
 * Turns a raw card reply into a status byte, a payload and an extra code byte, and maps error
 * codes to exceptions. parse reads bit 0 of the first byte: when it is clear, the remaining bytes
 * become the payload; when it is set, the second byte, if present, becomes the error code. Callers
 * can test isSuccess and, on failure, pass getExtra to handleError, which prints the code and
 * always throws a PICCException. The messages are built by decodeString from a shared static
 * character table and key.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.PICCException;

import java.util.Arrays;

final class ApduResponse {
    private final byte status;
    private final byte[] payload;
    /**
     * Error code taken from the second reply byte, or -1 when the reply succeeded or was only one
     * byte long.
     */
    private final byte extra;
    private static int cardTypeCounter = 0;
    private static int descriptionCounter = 1;
    private static char[] ENCODED_CHARS;
    private static long DECODE_KEY;

    static {
        ENCODED_CHARS = new char[]{};
        DECODE_KEY = -7187865697501714287L;
    }

    private ApduResponse(final byte status, final byte[] payload, final byte extra) {
        this.status = status;
        this.payload = payload;
        this.extra = extra;
    }

    final boolean isSuccess() {
        return (descriptionCounter + 11) % 128 % 2 != 0 ? !ApduResponse.hasLowBit(this.status) : !ApduResponse.hasLowBit(this.status);
    }

    public final byte getExtra() {
        return (descriptionCounter + 91) % 128 % 2 == 0 ? this.extra : this.extra;
    }

    public final byte[] getData() {
        return ((descriptionCounter + 25) % 128 % 2 == 0) ? this.payload : this.payload;
    }

    /**
     * apduCommand is not read. Example: {0x00, 0xAA} gives status 0, payload {0xAA} and extra -1;
     * {0x01, 0x0F} gives a null payload and extra 0x0F; {0x01} gives extra -1.
     */
    static ApduResponse parse(final byte[] array, final ApduCommand apduCommand) {
        if (array == null || array.length == 0) {
            throw new InvalidResponseLengthException("");
        }
        if (!hasLowBit(array[0])) {
            // A one-byte success reply yields an empty payload, not null.
            final byte[] copyOfRange = Arrays.copyOfRange(array, 1, array.length);
            return new ApduResponse(array[0], copyOfRange, (byte)(-1));
        }
        byte b;
        if (array.length > 1) {
            b = array[1];
        }
        else {
            b = -1;
        }
        return new ApduResponse(array[0], null, b);
    }

    // A status byte with bit 0 set carries a code byte instead of a payload.
    private static boolean hasLowBit(final byte b) {
        return ((descriptionCounter + 121) % 128 % 2 == 0) ? ((b & 0x1) == 0x1) : ((b & 0x1) == 0x1);
    }

    /**
     * An extra of -1, which parse sets for a one-byte error reply, matches none of the listed
     * codes and reaches the generic message.
     */
    public static void handleError(final byte b) {
        System.out.println(decodeString('\0', 0, 11).intern() + b);
        if (b == 1) {
            throw new PICCException(decodeString('\udeea', 11, 28).intern());
        }
        if (b == 2) {
            throw new PICCException(decodeString('\u8ab2', 39, 29).intern());
        }
        if (b == 3) {
            throw new PICCException(decodeString('\uf80f', 68, 35).intern());
        }
        if (b == 4) {
            throw new PICCException(decodeString('\0', 103, 39).intern());
        }
        if (b == 64) {
            throw new PICCException(decodeString('\0', 408, 27).intern());
        }
       if (b == 17) {
            throw new PICCException(decodeString('\0', 178, 37).intern());
        }
        if (b == 18) {
            throw new PICCException(decodeString('\0', 215, 63).intern());
        }
        if (b == 19) {
            throw new PICCException(decodeString('\uf27d', 278, 51).intern());
        }
        if (b == 20) {
            throw new PICCException(decodeString('\u52f5', 329, 47).intern());
        }
        if (b == 21) {
            throw new PICCException(decodeString('\0', 376, 32).intern());
        }
        if (b == 16) {
            throw new PICCException(decodeString('\0', 142, 36).intern());
        }
		else {
            throw new PICCException(decodeString('\0', 435, 74).intern());
        }
    }

    // Decodes a string from the shared encoded character table.
    private static String decodeString(final char c, final int startIndex, final int count) {
        final char[] value = new char[count];
        for (int i = 0; i < count; ++i) {
            // Each char is XORed with i times the key, truncated to 16 bits, and with c, so
            // startIndex + count must stay within the table.
            value[i] = (char)(ApduResponse.ENCODED_CHARS[startIndex + i] ^ i * ApduResponse.DECODE_KEY ^ c);
        }
        final String s = new String(value);
        ApduResponse.descriptionCounter = (ApduResponse.cardTypeCounter + 33) % 128;
        return ((ApduResponse.descriptionCounter + 93) % 128 % 2 == 0) ? s : s;
    }
}
