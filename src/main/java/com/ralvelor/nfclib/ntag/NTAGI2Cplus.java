/*
 * NTAG I2C plus card in 1k or 2k size: it keeps the NTagI2C memory layout chosen from the card
 * type and adds password authentication.
 */
package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.UltralightVersionSignatures;
import com.ralvelor.nfclib.exceptions.SecurityException;
import com.ralvelor.nfclib.exceptions.UsageException;

import java.util.Arrays;

/**
 * Represents NFC type NTAG I2C plus Card (1k or 2k), which adds password protection.
 */
public class NTAGI2Cplus extends NTagI2C implements INTAGI2Cplus {

    NTAGI2Cplus(CustomModules modules, CardType cardType) {
        super(modules, cardType);
    }

    static byte[] getI2CPlus1KVersion() {
        return UltralightVersionSignatures.ntagI2CPlus1KSignature;
    }

    static byte[] getI2CPlus2KVersion() {
        return UltralightVersionSignatures.ntagI2CPlus2KSignature;
    }

    @Override
    public void authenticatePwd(byte[] pwd, byte[] pack) {
        // The length is checked before anything is sent, so a password of the wrong size never
        // reaches the tag.
        if (pwd == null || pwd.length != 4)
            throw new UsageException("PWD must be 4 bytes");
        // Sends 0x1B followed by the 4-byte password and compares the whole answer with pack; any
        // other answer, including one of a different length, throws SecurityException. Unlike
        // NTag210, no authenticated flag is kept.
        if (!Arrays.equals(transceive(CustomModules.getUtility().append((byte) 0x1B, pwd)), pack))
            throw new SecurityException("PACK mismatch");
    }
}
