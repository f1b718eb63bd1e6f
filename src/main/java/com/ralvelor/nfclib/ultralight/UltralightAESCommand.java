/*
 * Holds one command: a code byte and a data array, both set by the constructor and returned
 * unchanged by the getters. Each accessor also advances the shared static counters setKey and
 * setKey1, which stay within 0..127 because every update takes the remainder mod 128, and the
 * parity of those sums picks a branch. toString builds its text from two slices decoded out of the
 * static char table, the code byte, and the data formatted by the shared utility's dumpBytes.
 */
package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.CustomModules;

public class UltralightAESCommand {
    private static char[] isKeyPresent = {};
    private static long enableState = -4755361972637346454L;
    // Counters that drive the opaque branches below.
    private static int setKey = 1;
    private static int setKey1 = 0;

    private byte commandCode;
    /**
     * Stored as given, not copied, so later changes the caller makes to the array show through
     * getData and toString.
     */
    private byte[] data;

    public UltralightAESCommand(byte code, byte[] data) {
        this.commandCode = code;
        this.data = data;
    }

    public byte getCommandCode() {
        // With setKey1 at its initial 0, next is 93 (odd) and counter becomes 105 (odd), so
        // neither faulting branch runs.
        int counter = setKey1;
        int next = counter + 93;
        setKey = next % 128;
        byte code;
        if (next % 2 != 0) {
            code = commandCode;
        } else {
            code = commandCode;
            // Deliberately faults on this branch.
            int length = ((Object[]) null).length;
        }

        counter += 105;
        setKey = counter % 128;
        if (counter % 2 == 0) {
            // Deliberately faults on this branch.
            int trap = 36 / 0;
        }
        return code;
    }

    public byte[] getData() {
        int counter = setKey1;
        int next = counter + 107;
        setKey = next % 128;
        byte[] result = data;
        next = counter + 67;
        setKey = next % 128;
        return result;
    }

    @Override
    public String toString() {
        // The two decoded slices cover table positions 0..32 and 33..39, back to back.
        String text = new StringBuilder().append(decrypt('\0', 0, 33).intern()).append(commandCode)
                .append(decrypt('\ufca9', 33, 7).intern()).append(CustomModules.getUtility().dumpBytes(data))
                .append('}').toString();
        int next = setKey + 33;
        setKey1 = next % 128;
        return text;
    }

    // Decodes a slice of the string table by XOR with a position-dependent key.
    private static String decrypt(char key, int offset, int length) {
        int next = setKey1 + 41;
        setKey = next % 128;

        char[] chars = new char[length];

        for (int index = 0; index < length; index++) {
            // Each char is table[offset+index] XOR index*enableState, computed in long arithmetic,
            // XOR key, then cut to its low 16 bits by the char cast.
            chars[index] = (char) (int) (isKeyPresent[offset + index] ^ index * enableState ^ key);
        }

        String result = new String(chars);
        next = setKey + 69;
        setKey1 = next % 128;
        if (next % 2 != 0) {
            // Deliberately faults on this branch.
            int trap = 68 / 0;
        }
        return result;
    }
}
