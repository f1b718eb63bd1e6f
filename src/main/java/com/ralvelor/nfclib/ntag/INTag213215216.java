/*
 * Extends INTag212 with counter reading, modulation switching, counter password protection and the
 * password start page and read/write protection settings.
 */
package com.ralvelor.nfclib.ntag;

/**
 * NTAG213, NTAG215 and NTAG216 operations.
 */
public interface INTag213215216 extends INTag212 {
    int counterRead();

    void enableModulation(boolean enable);

    void enableCounterPwdProtection(boolean enable);

    void setMemProtectionAndPwdVerificationForReadWriteAccess(byte page, boolean protect);

    void setStartPageAddressForPwdAuth(byte page);

    void setPwdProtectionForReadWriteAccess(boolean protect);
}
