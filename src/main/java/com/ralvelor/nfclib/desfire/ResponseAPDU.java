/*
 * Wraps a card response as a data part plus a two-byte status word. parse splits a raw response:
 * its last two bytes become SW1 and SW2, and any bytes before them become the data. Accessors hand
 * back these parts, and toString renders all three as hex through the shared utility. The static
 * counters are rewritten by parse, the accessors and toString, and are shared by every instance.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;

import java.util.Arrays;

class ResponseAPDU {
    private static long decodeKey = -1601548420586330160L;
    private static int stateCounter = 1;
    private static int stepCounter;

    /**
     * The response body without the status word; parse stores null here when the raw response is
     * exactly two bytes.
     */
    private final byte[] data;
    /**
     * First status byte, taken by parse from the second-to-last raw byte; SW2 below is the last
     * raw byte.
     */
    private final byte SW1;
    private final byte SW2;

    /**
     * Stores the data reference and both status bytes as given, with no checks.
     */
    ResponseAPDU(byte[] data, byte b, byte b2) {
        this.data = data;
        this.SW1 = b;
        this.SW2 = b2;
    }

    /**
     * The status word must be exactly two bytes; null or any other length throws
     * InvalidResponseLengthException.
     */
    ResponseAPDU(byte[] data, byte[] statusWord) {
        if (statusWord == null || statusWord.length != 2) {
            throw new InvalidResponseLengthException(decode("").intern());
        }
        this.data = data;
        this.SW1 = statusWord[0];
        this.SW2 = statusWord[1];
    }

    /**
     * Example: raw {0x01, 0x02, 0x91, 0x00} gives data {0x01, 0x02}, SW1 0x91 and SW2 0x00, while
     * raw {0x91, 0xAF} gives null data. Null input or fewer than two bytes throws
     * InvalidResponseLengthException.
     */
    static ResponseAPDU parse(byte[] config) {
        int i = 1;
        if ((config != null ? 0 : 1) != 0 || config.length < 2) {
            throw new InvalidResponseLengthException(decode("").intern());
        }
        ResponseAPDU responseAPDU;
        if (config.length == 2) {
            responseAPDU = new ResponseAPDU(null, config[0], config[1]);
        } else {
            // Both parts are fresh copies, so later changes to config do not reach the parsed
            // response; the status copy always has length two, so the two-array constructor
            // accepts it.
            responseAPDU = new ResponseAPDU(Arrays.copyOfRange(config, 0, config.length - 2),
                    Arrays.copyOfRange(config, config.length - 2, config.length));
            int i1 = stepCounter + 9;
            stateCounter = i1 % 128;
            int i2 = i1 % 2;
        }
        int i3 = stateCounter + 63;
        stepCounter = i3 % 128;
        if ((i3 % 2 == 0 ? 0 : i) != 0) {
            try {
                int i4 = 84 / 0;
                return responseAPDU;
            } catch (Throwable e) {
                throw e;
            }
        }
        return responseAPDU;
    }

    /**
     * Returns the stored array itself rather than a copy, so a caller that changes it changes this
     * response; may be null for a status-only response.
     */
    byte[] getResponseData() {
        int i = stepCounter + 115;
        int i1 = stateCounter = i % 128;
        int i2 = i % 2;
        byte[] bArr = this.data;
        int i3 = i1 + 121;
        stepCounter = i3 % 128;
        if ((i3 % 2 != 0 ? 27 : 24) != 27) {
            return bArr;
        }
        try {
            int length = ((Object[]) null).length;
            return bArr;
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * Builds a new array on every call, so callers may modify the result without touching the
     * stored status bytes.
     */
    byte[] getResponseCode() {
        int i = stepCounter + 1;
        stateCounter = i % 128;
        byte[] bArr;
        if ((i % 2 == 0 ? 31 : 53) != 53) {
            bArr = new byte[3];
            bArr[1] = this.SW1;
            bArr[1] = this.SW2;
        } else {
            bArr = new byte[]{this.SW1, this.SW2};
        }
        return bArr;
    }

    byte getSW1() {
        int step = stepCounter;
        int i = step + 93;
        stateCounter = i % 128;
        int i2 = i % 2;
        byte b = this.SW1;
        int i3 = step + 23;
        stateCounter = i3 % 128;
        if ((i3 % 2 == 0 ? 67 : 3) != 3) {
            try {
                int i4 = 20 / 0;
                return b;
            } catch (Throwable e) {
                throw e;
            }
        }
        return b;
    }

    byte getSW2() {
        int i = stepCounter + 71;
        stateCounter = i % 128;
        byte b;
        if ((i % 2 == 0 ? 1 : 0) != 0) {
            b = this.SW2;
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable e) {
                throw e;
            }
        } else {
            b = this.SW2;
        }
        return b;
    }

    @Override
    public String toString() {
        // Each status byte is wrapped in a one-element array so the same array-to-hex formatter
        // serves data and status alike.
        String format = new StringBuilder()
                .append(decode("").intern())
                .append(CustomModules.getUtility().byteToHexString(this.data))
                .append(decode("").intern())
                .append(CustomModules.getUtility().byteToHexString(new byte[]{this.SW1}))
                .append(decode("").intern())
                .append(CustomModules.getUtility().byteToHexString(new byte[]{this.SW2}))
                .append(decode("").intern()).toString();
        int i = stateCounter + 47;
        stepCounter = i % 128;
        int i2 = i % 2;
        return format;
    }

    /* Decodes an encoded string: the first char is the seed, each following char is XORed with its index times the seed and the key. */
    private static String decode(String s) {
        Object o = s;
        int i = stateCounter + 115;
        stepCounter = i % 128;
        if (i % 2 != 0) {
            int i1;
            try {
                int i2 = 92 / 0;
                i1 = s != null ? 45 : 59;
            } catch (Throwable e) {
                throw e;
            }
            if (i1 != 59) {
                o = s.toCharArray();
            }
        } else if (s != null) {
            o = s.toCharArray();
        }
        char[] cs = (char[]) o;
        char c = cs[0];
        // The output is one char shorter than the input because index 0 holds the seed and is not
        // emitted.
        char[] cs1 = new char[cs.length - 1];
        int i1 = stateCounter + 3;
        stepCounter = i1 % 128;
        int i2 = i1 % 2;
        for (int i3 = 1; (i3 < cs.length ? 0 : 1) == 0; i3++) {
            // The XOR is done in long arithmetic and then narrowed to char, so only the low 16
            // bits of the result are kept.
            cs1[i3 - 1] = (char) (int) (cs[i3] ^ i3 * c ^ decodeKey);
        }
        return new String(cs1);
    }
}
