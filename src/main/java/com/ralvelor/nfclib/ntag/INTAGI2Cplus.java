package com.ralvelor.nfclib.ntag;

/**
 * NTAG I2C plus operations.
 */
public interface INTAGI2Cplus extends INTagI2C {
    /**
     * pwd is the 4-byte password, and the tag's answer must equal pack exactly.
     */
    void authenticatePwd(byte[] pwd, byte[] pack);
}
