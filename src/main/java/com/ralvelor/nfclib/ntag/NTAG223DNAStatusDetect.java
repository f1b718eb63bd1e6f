/*
 * NTAG 223 DNA StatusDetect card: it inherits every NTAG223DNA behaviour and changes only the card
 * type it records.
 */
package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.UltralightVersionSignatures;

/**
 * Represents NFC type NTAG 223 DNA StatusDetect Card.
 */
public class NTAG223DNAStatusDetect extends NTAG223DNA implements INTAG223DNAStatusDetect {

    NTAG223DNAStatusDetect(CustomModules modules) {
        super(modules);
        // The parent constructor has already stored NTAG223DNA as the type; overwriting it here
        // makes the card report the StatusDetect variant instead.
        cardType = CardType.NTAG223DNAStatusDetect;
    }

    static byte[] getNTag223DNAStatusDetectVersion() {
        return UltralightVersionSignatures.ntag223DnaStatusDetectSignature;
    }
}
