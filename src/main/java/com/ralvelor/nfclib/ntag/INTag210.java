package com.ralvelor.nfclib.ntag;

/**
 * NTAG210 operations, shared by the NTAG21x tags.
 */
public interface INTag210 extends INTag {
    void lockTheConfiguration();

    void authenticatePwd(byte[] pwd, byte[] pack);

    byte[] getVersion();

    void programPWDPack(byte[] pwd, byte[] pack);

    byte[] readCounter();

    boolean isPwdAuthenticated();

    byte[] fastRead(int startPage, int endPage);

    byte[] getConfigBytes();

    void writeConfigBytes(byte[] config);

    void enableCounter(boolean enable);

    /**
     * byteOffset must be 0 to 3; NTag210 throws UsageException otherwise.
     */
    void enableMirroring(MirrorType mirrorType, int startPage, byte byteOffset);

    void setMirrorPage(int page);

    /**
     * startPage is written as AUTH0 and must be 0 to 255.
     */
    void enablePasswordProtection(boolean protect, int startPage);

    /**
     * limit must be 0 to 7; it is stored in the low three bits of CFG1.
     */
    void setNegativePwdLimit(byte limit);

    void enableConfigPwdProtection(boolean protect);

    boolean doOriginalityCheck();

    void lockBlockOfPage(int page);

    boolean isBlockOfPageLocked(int page);

    void blockDynamicLocking(int page);

    void makeCardReadOnly();

    void disableLockingAndConfiguration();

    void lockTheBlockingOfAllDynamicPages();

    /**
     * Data mirrored as ASCII into user memory; the code has one bit per mirrored item
     * (UID, NFC counter, tag tamper message).
     */
    enum MirrorType {
        UID_ASCII_MIRROR(1), NFC_CNT_ASCII_MIRROR(2), TT_ASCII_MIRROR(4), UID_NFC_CNT_ASCII_MIRROR(3),
        UID_TT_ASCII_MIRROR(5), NFC_CNT_TT_ASCII_MIRROR(6), UID_NFC_CNT_TT_ASCII_MIRROR(7), NO_ASCII_MIRROR(0);

        private final int code;

        MirrorType(int code) {
            this.code = code;
        }

        /**
         * @return the 2-bit MIRROR_CONF value (UID and NFC counter) of the NTAG21x configuration
         */
        public static int getConfigBits(MirrorType mirrorType) {
            // Drops bit 2. UID_TT_ASCII_MIRROR (5) gives 1, TT_ASCII_MIRROR (4) gives 0, the same
            // as no mirror.
            return mirrorType.code & 0x03;
        }

        /**
         * @return the 3-bit MIRROR_CONF value (UID, NFC counter, tag tamper) of the NTAG213 TT configuration
         */
        public static int getMirrorCode(MirrorType mirrorType) {
            // Returns the full 3-bit code, for example 7 when all three items are mirrored.
            return mirrorType.code;
        }
    }
}
