package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;

/**
 * MIFARE Ultralight AES: 60 pages, user memory in pages 4 to 39 (144 bytes).
 */
public class UltralightAES extends Ultralight {

    /**
     * Lock state of the originality signature.
     */
    public enum LockSignatureType {
    }

    // GET_VERSION answers of the variants (signature data emptied like UltralightVersionSignatures)
    private static final byte[] aesVersion104B17pf = {};
    private static final byte[] aesVersion104B50pf = {};
    private static final byte[] aesVersion208B17pf = {};
    private static final byte[] aesVersion208B50pf = {};

    /**
     * The getters return these shared arrays, so modifying a returned array changes every later
     * comparison against it.
     */
    UltralightAES(CustomModules modules) {
        super(modules);
        cardType = CardType.MIFAREUltralightAES;
        // User pages 4 to 39 make 36 pages of 4 bytes, which is 144. The 240 total is 60 pages of
        // 4 bytes.
        maxPage = 39;
        maxUserPage = 39;
        lastPage = 39;
        userMemory = 144;
        totalMemory = 240;
    }

    public static byte[] getUltralightAES104B17pfVersion() {
        return aesVersion104B17pf;
    }

    public static byte[] getUltralightAES104B50pfVersion() {
        return aesVersion104B50pf;
    }

    public static byte[] getUltralightAES208B17pfVersion() {
        return aesVersion208B17pf;
    }

    public static byte[] getUltralightAES208B50pfVersion() {
        return aesVersion208B50pf;
    }
}
