/*
 * Extends IICode with keyed operations taking an IKeyData: TAM and MAM authentication, buffer
 * reads, destroy and privacy. It also covers challenge, counter reading, incrementing, resetting
 * and protection, originality checks and signature reads, configuration block access, page and
 * AFI/EAS protection, extended inventory and multi-block reads, system information queries and
 * random ID selection.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.interfaces.IKeyData;

public interface IICodeDNA extends IICode {
    /**
     * Key material arrives as an IKeyData object, whereas IICodeLCommon takes passwords as raw
     * byte arrays.
     */
    void authenticateMAM(byte b, IKeyData iKeyData, byte b2);

    void authenticateTAM(byte b, IKeyData iKeyData, byte b2);

    void challenge(byte b, byte b2);

    void destroy(byte b, IKeyData iKeyData, byte b2);

    void disableCounterProtection();

    @Deprecated
    boolean doOriginalityCheck();

    boolean doOriginalityCheck(byte b);

    void enableCounterProtection();

    void enablePrivacy(byte b, IKeyData iKeyData, byte b2);

    byte[] fastInventoryRead(byte b, byte b2, byte b3, byte[] bArr, byte b4, byte b5);

    byte[] getExtendedSystemInformation(byte b, byte[] bArr);

    byte[] getMultipleBlockSecurityStatus(byte b, int i, int i2);

    @Deprecated
    byte[] getNXPSystemInformation();

    byte[] getNXPSystemInformation(byte b);

    @Deprecated
    byte[] getRandomNumber();

    byte[] getRandomNumber(byte b);

    /**
     * As elsewhere in these interfaces, each deprecated form has a counterpart with one more
     * trailing byte.
     */
    @Deprecated
    void incrementCounter(int i);

    void incrementCounter(int i, byte b);

    byte[] inventoryRead(byte b, byte b2, boolean z, byte b3, byte[] bArr, byte b4, byte b5);

    @Deprecated
    byte[] lockPageProtectionCondition(byte b);

    byte[] lockPageProtectionCondition(byte b, byte b2);

    void pickRandomID(byte b);

    @Deprecated
    byte[] protectAfi();

    byte[] protectAfi(byte b);

    @Deprecated
    void protectEAS();

    void protectEAS(byte b);

    @Deprecated
    void protectPage(byte b, byte b2);

    void protectPage(byte b, byte b2, byte b3);

    byte[] readBuffer(byte b, IKeyData iKeyData, byte b2);

    byte[] readConfigurationBlock(byte b, byte b2, byte b3);

    @Deprecated
    int readCounter();

    int readCounter(byte b);

    byte[] readMultipleBlocks(byte b, byte b2, byte b3);

    @Deprecated
    byte[] readSignature();

    byte[] readSignature(byte b);

    void resetCounter(byte[] bArr, byte b);

    void resetCounterWithProtection(byte[] bArr, byte b);

    void stayQuietPersistent(byte b);

    void writeConfigurationBlock(byte b, byte b2, byte[] bArr);

    /**
     * IICodeLCommon declares writeEASId with the same two signatures, so a class implementing both
     * interfaces satisfies both with one pair of methods.
     */
    @Deprecated
    byte[] writeEASId(byte[] bArr);

    byte[] writeEASId(byte[] bArr, byte b);
}
