package com.ralvelor.nfclib.clonedetection;

/**
 * Clone checks for MIFARE Classic cards.
 */
public final class ClassicCloneDetection {

    private ClassicCloneDetection() {
    }

    /**
     * @param uid 7-byte UID of the card
     * @return true if the UID does not carry the NXP manufacturer code (0x04), i.e. a known fake
     */
    public static boolean checkNxpCard(byte[] uid) {
        // Only the first byte is read, so an empty array throws and any longer array works.
        return uid[0] != 0x04;
    }

    /**
     * @param block block 0 (manufacturer block) of the card
     * @return true if block 0 fits neither a 7-byte NXP UID nor a 4-byte UID with its check byte
     * (BCC), i.e. it was written by hand
     */
    public static boolean detectCloneCard(byte[] block) {
        // The array needs at least five bytes. Example: UID 11 22 33 44 needs BCC 0x44, because
        // 0x11^0x22^0x33^0x44 = 0x44.
        return block[0] != 0x04 && (byte) (block[0] ^ block[1] ^ block[2] ^ block[3]) != block[4];
    }
}
