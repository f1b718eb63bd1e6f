/*
 * NTAG I2C card in 1k or 2k size: the constructor derives the total memory, data size and last
 * user page from the card type passed in; user pages start at page 4 and maxPage is 0xFF for both
 * sizes.
 */
package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.UltralightVersionSignatures;

/**
 * Represents NFC type NTAG I2C Card (1k or 2k): user memory from page 4 of sector 0.
 */
public class NTagI2C extends AbstractNTag implements INTagI2C {

    NTagI2C(CustomModules modules, CardType cardType) {
        super(modules);
        // Only NTagI2C2K and NTagI2CPlus2K select the 2k values; any other type, including the
        // plus 1k, gets 1024 bytes in total, 888 data bytes and last user page 0xE1, where pages 4
        // to 0xE1 are 222 pages of 4 bytes, that is 888 bytes.
        boolean twoK = cardType == CardType.NTagI2C2K || cardType == CardType.NTagI2CPlus2K;
        this.cardType = cardType;
        totalMemory = twoK ? 2048 : 1024;
        maxDataSize = twoK ? 1904 : 888;
        firstUserPage = 0x04;
        lastUserPage = twoK ? 0xFF : 0xE1;
        maxPage = 0xFF;
    }

    static byte[] getFirstI2C1KVersion() {
        return UltralightVersionSignatures.ntagI2C1KSignature;
    }

    static byte[] getSecondI2C1KVersion() {
        return UltralightVersionSignatures.ntagI2C1KSignatureAlt;
    }

    static byte[] getI2C2KVersion() {
        return UltralightVersionSignatures.ntagI2C2KSignature;
    }
}
