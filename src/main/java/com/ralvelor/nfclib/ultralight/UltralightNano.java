/*
 * Models a MIFARE Ultralight Nano and picks its variant at construction from the card's
 * GET_VERSION answer, so building one sends a command to the card. The static getters expose the
 * stored answers that the comparison uses.
 */
package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;

import java.util.Arrays;

/**
 * MIFARE Ultralight Nano with 40 or 48 bytes of user memory, told apart by the GET_VERSION answer.
 */
public class UltralightNano extends Ultralight {

    // GET_VERSION answers of the variants (signature data emptied like UltralightVersionSignatures)
    private static final byte[] nanoVersion40_17pf = {};
    private static final byte[] nanoVersion40_50pf = {};
    private static final byte[] nanoVersion48_17pf = {};
    private static final byte[] nanoVersion48_50pf = {};

    UltralightNano(CustomModules modules) {
        super(modules);
        // GET_VERSION is command 0x60, and its answer is compared byte for byte with the stored
        // answers.
        byte[] version = modules.getTransceive().apduExchange(new byte[] { (byte) 0x60 });
        if (Arrays.equals(version, nanoVersion48_17pf) || Arrays.equals(version, nanoVersion48_50pf)) {
            cardType = CardType.UltralightNano_48;
        } else {
            // Any other answer, including none, lands here. Only this branch narrows lastPage and
            // userMemory; the 48-byte branch keeps the values set by Ultralight.
            cardType = CardType.UltralightNano_40;
            lastPage = 13;
            userMemory = 40;
        }
    }

    public static byte[] getUltralightNanoVersion_40_17pf() {
        return nanoVersion40_17pf;
    }

    public static byte[] getUltralightNanoVersion_40_50pf() {
        return nanoVersion40_50pf;
    }

    public static byte[] getUltralightNanoVersion_48_17pf() {
        return nanoVersion48_17pf;
    }

    public static byte[] getUltralightNanoVersion_48_50pf() {
        return nanoVersion48_50pf;
    }
}
