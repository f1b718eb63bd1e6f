package com.ralvelor.nfclib.classic;

/**
 * MIFARE Classic EV1 card operations.
 */
public interface IMFClassicEV1 extends IMFClassic {
    boolean doOriginalityCheck();

    boolean setLoadModulationStrength(byte[] keyValue, EnumLoadModulation loadModulationStrength);

    /**
     * Load modulation strength of the card.
     */
    enum EnumLoadModulation {
        /**
         * Only the low strength has a constant.
         */
        EnumLoadModulationLow
    }
}
