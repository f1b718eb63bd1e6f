/*
 * Builds the details record for a card of type PlusEV1SL0. getType returns that fixed type.
 * getCardDetails fills a new CardDetails with vendor 4, the delivery type and name, the reader's
 * protocol data, a memory total and a security-level label. The label text is rebuilt at run time
 * by decryptString from the static key tables. The methods update the static counters tagCounter
 * and descCounter, and several branches depend on their parity, so the path taken depends on
 * earlier calls from any instance.
 */
package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.TotalMemSize;

/**
 * memorySize, securityLevel, ev1Card and readSecurityLevel are inherited from AbstractPlusCard,
 * since this class does not declare them.
 */
class PlusEV1SL0Impl extends AbstractPlusCard implements IPlusEV1SL0 {
    /**
     * Both counters start at small non-negative values and only ever have positive amounts added
     * before % 128, so they stay in 0..127.
     */
    private static int tagCounter = 1;
    private static int descCounter;
    /**
     * Short key table, read by decryptString only when byteKeys is null.
     */
    private static short[] transceiveKeys;
    /**
     * Added to count to give the string length, and to a table entry when the length comes from a
     * table.
     */
    private static int cryptoOffset = 1;
    /**
     * Added to start in decryptString to form every key-table index.
     */
    private static int transceiveOffset = -1994079364;
    /**
     * Byte key table; while it is non-null, decryptString uses it instead of transceiveKeys.
     */
    private static byte[] byteKeys = {};
    /**
     * Added to base to give the first character of a decoded string.
     */
    private static int utilityOffset = -1492749909;

    PlusEV1SL0Impl(CustomModules customModules) {
        super(customModules);
        // Marks the card as EV1 through the inherited flag after the base class has taken the
        // modules.
        ev1Card = true;
    }

    @Override
    public CardType getType() {
        int step = tagCounter + 19;
        descCounter = step % 128;
        int parity = step % 2;
        CardType type = CardType.PlusEV1SL0;
        int nextStep = descCounter + 7;
        tagCounter = nextStep % 128;
        // An odd nextStep returns the fixed type at once.
        if (nextStep % 2 != 0) {
            return type;
        }
        try {
            int unused = 4 / 0;
            return type;
        } catch (Throwable e) {
            throw e;
        }
    }

    @Override
    public CardDetails getCardDetails() {
        // A fresh CardDetails is built on every call, so callers never share one.
        CardDetails cardDetails = new CardDetails();
        cardDetails.vendorID = 4;
        cardDetails.deliveryType = getDeliveryType();
        cardDetails.cardName = getCardName();
        ProtocolDetails protocolDetails = getReader().getProtocolDetails();
        // With no protocol data, uid, atqa, sak, transceive length and historical bytes keep their
        // CardDetails defaults.
        if (protocolDetails != null) {
            int step = descCounter + 29;
            tagCounter = step % 128;
            // Both branches copy the same five fields, and the parity of step only selects which
            // branch runs.
            if (step % 2 == 0) {
                cardDetails.uid = protocolDetails.uid;
                cardDetails.atqa = protocolDetails.atqa;
                cardDetails.sak = protocolDetails.sak;
                cardDetails.maxTranscieveLength = protocolDetails.maxTransceiveLength;
                cardDetails.historicalBytes = protocolDetails.historicalBytes;
                try {
                    int length = ((Object[]) null).length;
                } catch (Throwable e) {
                    throw e;
                }
            } else {
                cardDetails.uid = protocolDetails.uid;
                cardDetails.atqa = protocolDetails.atqa;
                cardDetails.sak = protocolDetails.sak;
                cardDetails.maxTranscieveLength = protocolDetails.maxTransceiveLength;
                cardDetails.historicalBytes = protocolDetails.historicalBytes;
            }
            int nextStep = descCounter + 29;
            tagCounter = nextStep % 128;
            int nextParity = nextStep % 2;
        }
        // Only FourK and TwoK map to a byte count (4096 and 2048); any other size leaves
        // totalMemory at its default.
        if (memorySize == TotalMemSize.FourK) {
            cardDetails.totalMemory = 4096;
        } else if (memorySize == TotalMemSize.TwoK) {
            cardDetails.totalMemory = 2048;
        }
        // The value read from the card is also kept in the inherited field, so later code sees the
        // latest level.
        securityLevel = readSecurityLevel();
        // Only SL3 and SL0 get a label; any other level leaves cardDetails.securityLevel unset.
        if (securityLevel != SecurityLevel.SL3) {
            if (securityLevel == SecurityLevel.SL0) {
                int step = tagCounter + 119;
                descCounter = step % 128;
                // The parity of step chooses between two argument sets; intern returns the pooled
                // copy of the result.
                cardDetails.securityLevel = (step % 2 != 0 ? decryptString((byte) 9, 1492749992, 55, 1994079379, (short) 1)
                        : decryptString((byte) -99, 1492749992, 15, 1994079379, (short) 0)).intern();
            }
        } else {
            cardDetails.securityLevel = decryptString((byte) 102, 1492749992, 15, 1994079364, (short) 0).intern();
        }
        int step = descCounter + 95;
        tagCounter = step % 128;
        int parity = step % 2;
        return cardDetails;
    }

    // Decodes an obfuscated string by accumulating masked deltas from the key tables.
    private static String decryptString(byte mask, int base, int count, int start, short delta) {
        StringBuilder stringBuilder = new StringBuilder();
        int cryptoOffset = PlusEV1SL0Impl.cryptoOffset;
        // With cryptoOffset at 1, a count of 15 gives a length of 16, and a count of 55 gives 56.
        int length = count + cryptoOffset;
        // 1 when the length has to be read from the key tables
        int lengthFromTable = (length == -1 ? 0 : 1) ^ 1;
        if (lengthFromTable != 0) {
            int step = tagCounter + 69;
            descCounter = step % 128;
            int parity = step % 2;
            byte[] byteKeys = PlusEV1SL0Impl.byteKeys;
            if (byteKeys != null) {
                // The table entry is narrowed to a byte or short, so the length can come out as
                // zero or less, and then an empty string is returned.
                length = (byte) (byteKeys[transceiveOffset + start] + cryptoOffset);
            } else {
                length = (short) (PlusEV1SL0Impl.transceiveKeys[transceiveOffset + start] + cryptoOffset);
            }
        }
        if (length > 0) {
            // position starts at the highest table entry used for this string and moves down one
            // step per character; the extra 1 skips the entry that held the length.
            int position = start + length - 2 + transceiveOffset + (lengthFromTable != 0 ? 1 : 0);
            // The first character does not come from a table: it is base plus utilityOffset,
            // narrowed to char.
            char current = (char) (base + utilityOffset);
            stringBuilder.append(current);
            // Each later character is the previous one plus (entry + delta) XOR mask, so every
            // character depends on all the characters before it.
            for (int index = 1; index < length; index++) {
                byte[] byteKeys = PlusEV1SL0Impl.byteKeys;
                int nextPosition;
                short value;
                int next;
                if (byteKeys == null) {
                    short[] transceiveKeys = PlusEV1SL0Impl.transceiveKeys;
                    nextPosition = position - 1;
                    value = (short) (transceiveKeys[position] + delta);
                    next = current + (value ^ mask);
                } else {
                    int step = tagCounter + 101;
                    descCounter = step % 128;
                    // In the byte path, the parity of step chooses between a multiply rule that
                    // moves position forward by 78 and the same add rule the short path uses.
                    if (step % 2 != 0) {
                        nextPosition = position + 78;
                        next = current * ((byte) (byteKeys[position] % delta) ^ mask);
                    } else {
                        nextPosition = position - 1;
                        value = (byte) (byteKeys[position] + delta);
                        next = current + (value ^ mask);
                    }
                }
                // Narrowing to char wraps the sum modulo 65536.
                current = (char) next;
                position = nextPosition;
                stringBuilder.append(current);
            }
        }
        return stringBuilder.toString();
    }
}
