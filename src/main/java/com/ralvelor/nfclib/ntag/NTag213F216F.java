package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;

/**
 * Represents NFC type NTag213F and NTag216F Cards.
 */
public class NTag213F216F extends NTag213215216 implements INTag213F216F {

    /**
     * Adds no state of its own; the card type goes straight to the NTag213215216 constructor.
     */
    NTag213F216F(CustomModules modules, CardType cardType) {
        super(modules, cardType);
    }
}
