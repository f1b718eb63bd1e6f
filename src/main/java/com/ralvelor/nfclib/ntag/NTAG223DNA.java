package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.UltralightVersionSignatures;

/**
 * Represents NFC type NTAG 223 DNA Card.
 */
public class NTAG223DNA extends NTag213215216 implements INTAG223DNA {

    /**
     * Package-private, so instances are created only from within this package.
     */
    NTAG223DNA(CustomModules modules) {
        super(modules, CardType.NTAG223DNA);
    }

    /**
     * Returns the stored array itself, not a copy, so callers must not change it.
     */
    static byte[] getNTag223DNAVersion() {
        return UltralightVersionSignatures.ntag223DnaSignature;
    }

    /**
     * Lock state of the originality signature; code is sent with LOCK_SIG.
     */
    public enum LockSignatureType {
        ;

        byte code;
    }
}
