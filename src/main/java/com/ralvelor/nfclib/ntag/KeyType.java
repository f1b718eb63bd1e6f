package com.ralvelor.nfclib.ntag;

/**
 * AES keys of the NTAG 22x DNA tags; authId is the key number sent with AUTHENTICATE.
 */
public enum KeyType {
    /**
     * authId is sent as it stands rather than the ordinal, so reordering the constants must keep
     * each number.
     */
    DATA_PROT_KEY(0), SUN_CMAC_KEY(1), ORIGINALITY_KEY(2);

    final int authId;

    KeyType(int authId) {
        this.authId = authId;
    }
}
