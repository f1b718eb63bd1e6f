/*
 * Computes a CMAC-style MAC where the parent's doEval plays the block cipher. Full 16-byte blocks
 * before the last are chained by XOR and evaluation, two subkeys are derived by doubling the
 * evaluation of a zero block, and the last block is finished with one of them before a final
 * evaluation. The constructor runs generateSecretPlaintexts before any doMac call can happen.
 */
package com.ralvelor.nfclib.desfire;

class Lrp_CMAC extends Lrp_Eval {
    public Lrp_CMAC(byte[] key, int secureKeyType) {
        super(key);
        generateSecretPlaintexts(secureKeyType);
    }

    public byte[] doMac(byte[] data) {
        int lastBlockOffset;
        byte[] state = new byte[16];
        byte[] intermediate = new byte[16];
        int offset = 0;
        while (true) {
            // Stops while 1 to 16 bytes remain, or at once for empty data, so the last block, even
            // a full one, is never chained here; e.g. 32 bytes chain only bytes 0 to 15.
            if (data.length - offset <= 16) {
                lastBlockOffset = offset;
                break;
            }
            for (int j = 0; j < 16; j++) {
                state[j] = (byte) (state[j] ^ data[j + offset]);
            }
            state = doEval(state, 32, true);
            offset += 16;
        }
        int index = 0;
        // Evaluating the all-zero block gives the base value; timesX is applied once for the
        // complete-block subkey and twice for the partial-block one.
        byte[] lastBlkSubKey = doEval(new byte[16], 32, true);
        byte[] firstBlkSubKey = timesX(lastBlkSubKey);
        byte[] secondBlkSubKey = timesX(firstBlkSubKey);
        if (data.length == 0) {
            intermediate = xor(state, secondBlkSubKey);
            // Empty data is handled as a partial block of length 0, so the 0x80 pad byte
            // (Byte.MIN_VALUE) lands at index 0.
            intermediate[0] = (byte) (intermediate[0] ^ Byte.MIN_VALUE);
        } else if (data.length % 16 == 0) {
            while (true) {
                if (index < 16) {
                    intermediate[index] = data[lastBlockOffset + index];
                    index++;
                } else {
                    // A complete last block is XORed with the chain state and the first subkey,
                    // with no padding.
                    intermediate = xor(firstBlkSubKey, xor(intermediate, state));
                    break;
                }
            }
        } else {
            byte[] m_i = xor(secondBlkSubKey, state);
            int lastBlockSize = data.length % 16;
            while (true) {
                if (index < lastBlockSize) {
                    intermediate[index] = data[lastBlockOffset + index];
                    index++;
                } else {
                    intermediate = xor(intermediate, m_i);
                    // The 0x80 pad goes right after the copied bytes with zeros after it; e.g. 20
                    // bytes leave 4, so bytes 16 to 19 fill indices 0 to 3 and 0x80 goes at index
                    // 4.
                    intermediate[lastBlockSize] = (byte) (intermediate[lastBlockSize] ^ Byte.MIN_VALUE);
                    break;
                }
            }
        }
        return doEval(intermediate, 32, true);
    }

    /**
     * Output length follows a, so b must be at least as long.
     */
    private byte[] xor(byte[] a, byte[] b) {
        byte[] xor = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            xor[i] = (byte) (a[i] ^ b[i]);
        }
        return xor;
    }

    /**
     * Shifts the whole array left by one bit as a big-endian number and, if the top bit of byte 0
     * was set, XORs 135 (0x87) into the last byte, the CMAC doubling step.
     */
    private byte[] timesX(byte[] data) {
        byte[] result = new byte[data.length];
        int carry = shiftLeft(data, result);
        if (carry == 1) {
            result[data.length - 1] = (byte) (result[data.length - 1] ^ 135);
        }
        return result;
    }

    /**
     * Walks from the last byte to the first, feeding each byte's bit 7 into bit 0 of the byte
     * before it, and returns the bit shifted out of byte 0; e.g. {0x80, 0x01} gives {0x00, 0x02}
     * and returns 1.
     */
    private static int shiftLeft(byte[] input, byte[] output) {
        int i = input.length;
        int b = 0;
        while (true) {
            i--;
            if (i < 0) {
                return b;
            }
            int oldByte = input[i] & 255;
            output[i] = (byte) ((oldByte << 1) | b);
            b = (oldByte >> 7) & 1;
        }
    }
}
