package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.TotalMemSize;

final class PlusSL0Impl extends AbstractSL0Card implements IPlusSL0 {
    private static int descCounter;
    private static char[] keyChars;
    private static int tagCounter;
    private static long keyFactor;

    static {
        descCounter = 1;
        keyChars = new char[]{};
        keyFactor = 1257828628236101610L;
    }

    PlusSL0Impl(CustomModules customModules) {
        super(customModules);
    }

    @Override
    public final CardType getType() {
        int step = descCounter + 115;
        tagCounter = step % 128;
        int parity = step % 2;
        CardType cardType = CardType.PlusSL0;
        int nextStep = tagCounter + 73;
        descCounter = nextStep % 128;
        if (nextStep % 2 == 0) {
            try {
                ((PlusSL0Impl) null).superHashCode();
                return cardType;
            } catch (Throwable e) {
                throw e;
            }
        }
        return cardType;
    }

    @Override
    public final CardDetails getCardDetails() {
        CardDetails cardDetails = new CardDetails();
        cardDetails.vendorID = 4;
        cardDetails.deliveryType = getDeliveryType();
        cardDetails.cardName = getCardName();
        ProtocolDetails protocolDetails = getReader().getProtocolDetails();
        if (protocolDetails != null) {
            int step = tagCounter + 75;
            descCounter = step % 128;
            if (step % 2 == 0) {
                cardDetails.uid = protocolDetails.uid;
                cardDetails.atqa = protocolDetails.atqa;
                cardDetails.sak = protocolDetails.sak;
                cardDetails.maxTranscieveLength = protocolDetails.maxTransceiveLength;
                cardDetails.historicalBytes = protocolDetails.historicalBytes;
                try {
                    int length = ((Object[]) null).length;
                } catch (Throwable th) {
                    throw th;
                }
            } else {
                cardDetails.uid = protocolDetails.uid;
                cardDetails.atqa = protocolDetails.atqa;
                cardDetails.sak = protocolDetails.sak;
                cardDetails.maxTranscieveLength = protocolDetails.maxTransceiveLength;
                cardDetails.historicalBytes = protocolDetails.historicalBytes;
            }
        }
        if (memorySize == TotalMemSize.FourK) {
            cardDetails.totalMemory = 4096;
            int step = tagCounter + 27;
            descCounter = step % 128;
            int parity = step % 2;
        } else if (memorySize == TotalMemSize.TwoK) {
            cardDetails.totalMemory = 2048;
        }
        securityLevel = readSecurityLevel();
        if (securityLevel != SecurityLevel.SL3) {
            if (securityLevel == SecurityLevel.SL0) {
                int step = tagCounter + 97;
                descCounter = step % 128;
                int parity = step % 2;
                cardDetails.securityLevel = decryptString('\u9433', 16, 16).intern();
            }
        } else {
            int step = descCounter + 117;
            tagCounter = step % 128;
            int parity = step % 2;
            cardDetails.securityLevel = decryptString('\u0000', 0, 16).intern();
        }
        return cardDetails;
    }

    // Decodes an obfuscated string by mixing each key char with its index and the mask.
    private static String decryptString(char mask, int offset, int length) {
        int step = descCounter + 107;
        tagCounter = step % 128;
        int parity = step % 2;
        char[] cArr = new char[length];
        int index = 0;
        while (index < length) {
            int loopStep = tagCounter + 75;
            descCounter = loopStep % 128;
            if (loopStep % 2 == 0) {
                cArr[index] = (char) (int) (keyChars[offset + index] & index % keyFactor | mask);
                index += 10;
                continue;
            }
            cArr[index] = (char) (int) (keyChars[offset + index] ^ index * keyFactor ^ mask);
            index++;
        }
        return new String(cArr);
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
