package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.UltralightVersionSignatures;

/**
 * Represents NFC type NTag210u Card: user memory in pages 4 to 15, CFG0 and CFG1 in pages 16 and 17,
 * PWD and PACK in pages 18 and 19, as on NTag210, whose commands it uses.
 */
public class NTag210u extends NTag210 implements INTag210u {

    // cached CFG0 and CFG1 bytes of NTag213TagTamperImpl
    byte[] cachedConfig = null;

    /**
     * The NTag210 constructor sets the memory layout; only the card type differs.
     */
    NTag210u(CustomModules modules) {
        super(modules);
        cardType = CardType.NTag210u;
    }

    /**
     * Four stored version answers belong to NTag210u. Each getter returns the array itself, not a
     * copy.
     */
    static byte[] getFirstNTag210uVersion() {
        return UltralightVersionSignatures.ntag210uSignatureA;
    }

    static byte[] getSecondNTag210uVersion() {
        return UltralightVersionSignatures.ntag210uSignatureB;
    }

    static byte[] getThirdNTag210uVersion() {
        return UltralightVersionSignatures.ntag210uSignatureC;
    }

    static byte[] getFourthNTag210uVersion() {
        return UltralightVersionSignatures.ntag210uSignatureD;
    }

    /**
     * The NTAG213 TT version answer is kept here alongside the NTag210u ones.
     */
    static byte[] getTagTamperVersion() {
        return UltralightVersionSignatures.ntag213TagTamperSignature;
    }
}
