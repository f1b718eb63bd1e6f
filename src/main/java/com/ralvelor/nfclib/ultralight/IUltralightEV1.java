package com.ralvelor.nfclib.ultralight;

/**
 * MIFARE Ultralight EV1 card operations.
 */
public interface IUltralightEV1 extends IUltralight {
    /**
     * Returns the PACK answered by the card.
     */
    byte[] authenticatePwd(byte[] password);
}
