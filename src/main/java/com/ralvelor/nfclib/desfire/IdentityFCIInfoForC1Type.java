/*
 * Parses a card's FCI response of the C1 kind into typed fields. The constructor copies the
 * caller's array and checks that byte 2 is 0xC1, and then decodeFCIData reads bytes 4 to 6 as a
 * token size and two key versions and tests single bits of bytes 8 and 7 to set the boolean fields
 * and the identity type. The getters return those stored fields, so values are fixed once the
 * constructor returns. Two static counters, shared by every instance, are moved by fixed offsets
 * modulo 128 in the decoder, in each getter and in decryptString, so their values depend on the
 * order of all such calls across instances.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.exceptions.UsageException;

public class IdentityFCIInfoForC1Type {
    private int mstTokenSize = 0;
    private byte mstAccessKeyVersion = 0;
    private byte offlineTransactionKeyVersion = 0;
    private boolean isSecureMessagingSupported = false;
    private boolean isStaticKeyBasedDynamicEncryptionSupported = false;
    private boolean isMSTStaticallySigned = false;
    private boolean isECCDynamicAuthenticationSupported = false;
    private boolean isOfflineTransactionKeyIsDiversified = false;
    private boolean isMSTAccessKeyIsDiversified = false;
    /**
     * Keeps its initial value unless the four bits under mask 0x3C of byte 7 are all clear.
     */
    private String identityType = "";
    private boolean isOfflineTransactionIsAllowed = false;
    /**
     * Private copy of the caller's array, so later changes to that array do not alter the decoded
     * fields.
     */
    private final byte[] fciData;

    // Key for the string decoder and two rolling counters that drive the trap branches.
    private static long decodeKey = 5748498457766015781L;
    /**
     * Both counters are static, so every instance reads and writes the same pair; each update is a
     * sum taken modulo 128, which stays in 0 to 127 while the sums stay non-negative.
     */
    private static int readerState = 1;
    private static int buildState;
    /**
     * Requires a non-null array of at least 9 bytes, since decoding reads up to index 8; a shorter
     * array fails with ArrayIndexOutOfBoundsException.
     */
    public IdentityFCIInfoForC1Type(byte[] fciData) {
        this.fciData = new byte[fciData.length];
        System.arraycopy(fciData, 0, this.fciData, 0, fciData.length);

        // Masking turns the signed byte into 0 to 255 so it can equal 0xC1 (193); unmasked, a raw
        // 0xC1 byte reads as -63 and would never match.
        if ((fciData[2] & 0xFF) != 0xC1) {
            throw new UsageException(decryptString("")
                    .intern());
        } else {
            decodeFCIData();
        }

    }

    /**
     * Each flag is only ever set to true here; a clear bit leaves the initializer's false in
     * place.
     */
    private void decodeFCIData() {
        // Read as a signed byte widened to int, so stored values 0x80 to 0xFF come out negative,
        // e.g. 0x90 gives -112.
        mstTokenSize = fciData[4];
        mstAccessKeyVersion = fciData[5];
        offlineTransactionKeyVersion = fciData[6];
        boolean flagSet;
        // Byte 8 carries the capability bits 0x01, 0x02, 0x10 and 0x20; e.g. 0x21 sets secure
        // messaging and ECC dynamic authentication and leaves the other two false.
        if ((fciData[8] & 0x01) == 0x01) {
            int counter = (readerState + 43) % 128;
            buildState = counter;
            isSecureMessagingSupported = true;
        }

        if ((fciData[8] & 0x02) == 0x02) {
            flagSet = true;
        } else {
            flagSet = false;
        }
        if (flagSet) {
            isStaticKeyBasedDynamicEncryptionSupported = true;
        }

        if ((fciData[8] & 0x10) == 0x10) {
            flagSet = true;
        } else {
            flagSet = false;
        }
        if (flagSet) {
            int counter = (buildState + 21) % 128;
            readerState = counter;
            isMSTStaticallySigned = true;
        }

        if ((fciData[8] & 0x20) == 0x20) {
            flagSet = true;
        } else {
            flagSet = false;
        }
        if (flagSet) {
            isECCDynamicAuthenticationSupported = true;
            int counter = (readerState + 69) % 128;
            buildState = counter;
        }

        // Byte 7 carries the key and policy bits 0x01, 0x02, 0x80 and the 0x3C group tested below.
        if ((fciData[7] & 0x01) == 0x01) {
            flagSet = true;
        } else {
            flagSet = false;
        }
        if (flagSet) {
            isOfflineTransactionKeyIsDiversified = true;
        }

        // When bit 0x02 is set, the field comes from the parity of the updated readerState, not
        // from the bit itself: e.g. buildState 20 gives (20 + 113) % 128 = 5, which is odd, so
        // true.
        if ((fciData[7] & 0x02) == 0x02) {
            int counter = (buildState + 113) % 128;
            readerState = counter;
            if (counter % 2 == 0) {
                isMSTAccessKeyIsDiversified = false;
            } else {
                isMSTAccessKeyIsDiversified = true;
            }
        }

        // Tests bits 0x04, 0x08, 0x10 and 0x20 together; any one set skips the assignment, e.g.
        // byte 7 = 0x81 matches while 0x85 does not.
        if ((fciData[7] & 0x3C) == 0) {
            identityType = decryptString("")
                    .intern();
        }

        if ((fciData[7] & 0x80) == 0x80) {
            isOfflineTransactionIsAllowed = true;
        }

    }
    public int getMstTokenSize() {
        int trapFlag;
        // Worked step with readerState 1: buildState becomes 68, which is even, and on exit
        // readerState becomes (68 + 95) % 128 = 35.
        int counter = (readerState + 67) % 128;
        buildState = counter;
        if (counter % 2 != 0) {
            trapFlag = 1;
        } else {
            trapFlag = 0;
        }
        int tokenSize;
        if (trapFlag != 1) {
            tokenSize = mstTokenSize;
        } else {
            tokenSize = mstTokenSize;
            Object nothing = null;
            int length = ((Object[]) nothing).length;
        }

        int nextState = (buildState + 95) % 128;
        readerState = nextState;
        return tokenSize;
    }

    public byte getMstAccessKeyVersion() {
        // Each getter moves the shared counters by its own fixed offsets, so calling getters in a
        // different order leaves different counter values behind.
        int counter = (readerState + 43) % 128;
        buildState = counter;
        byte keyVersion;
        if (counter % 2 != 0) {
            keyVersion = mstAccessKeyVersion;
            Integer.valueOf(59 / 0);
        } else {
            keyVersion = mstAccessKeyVersion;
        }
        return keyVersion;
    }

    public byte getOfflineTransactionKeyVersion() {
        int counter = (buildState + 107) % 128;
        readerState = counter;

        byte keyVersion = offlineTransactionKeyVersion;
        counter = (readerState + 63) % 128;
        buildState = counter;
        if (counter % 2 != 0) {
            int trap = 34 / 0;
        }
        return keyVersion;
    }

    public boolean isSecureMessagingSupported() {
        int startState = readerState;
        int counter = (startState + 63) % 128;
        buildState = counter;

        boolean supported = isSecureMessagingSupported;
        // Both updates start from the saved readerState, so the first write is replaced and
        // buildState ends at readerState + 45 modulo 128.
        counter = (startState + 45) % 128;
        buildState = counter;
        if (counter % 2 != 0) {
            Object nothing = null;
            int length = ((Object[]) nothing).length;
        }
        return supported;
    }

    public boolean isStaticKeyBasedDynamicEncryptionSupported() {
        int counter = (readerState + 123) % 128;
        buildState = counter;
        int branch;
        if (counter % 2 != 0) {
            branch = 46;
        } else {
            branch = 19;
        }

        boolean supported;
        if (branch != 19) {
            supported = isStaticKeyBasedDynamicEncryptionSupported;
            Object nothing = null;
            ((IdentityFCIInfoForC1Type) nothing).hashCode();
        } else {
            supported = isStaticKeyBasedDynamicEncryptionSupported;
        }

        return supported;
    }

    public boolean isMSTStaticallySigned() {
        int counter = (buildState + 59) % 128;
        readerState = counter;
        int branch;
        if (counter % 2 == 0) {
            branch = 0;
        } else {
            branch = 1;
        }

        boolean signed;
        if (branch != 1) {
            signed = isMSTStaticallySigned;
            Object nothing = null;
            ((IdentityFCIInfoForC1Type) nothing).hashCode();
        } else {
            signed = isMSTStaticallySigned;
        }

        return signed;
    }

    public boolean isECCDynamicAuthenticationSupported() {
        int startState = buildState;
        int counter = (startState + 13) % 128;
        readerState = counter;
        boolean supported;
        if (counter % 2 == 0) {
            supported = isECCDynamicAuthenticationSupported;
            int trap = 65 / 0;
        } else {
            supported = isECCDynamicAuthenticationSupported;
        }

        counter = (startState + 73) % 128;
        readerState = counter;
        if (counter % 2 == 0) {
            Object nothing = null;
            int length = ((Object[]) nothing).length;
        }
        return supported;
    }

    public boolean isOfflineTransactionKeyIsDiversified() {
        int startState = readerState;
        int counter = (startState + 27) % 128;
        buildState = counter;
        boolean diversified = isOfflineTransactionKeyIsDiversified;
        // As above, the first write to buildState is replaced, leaving it at readerState + 3
        // modulo 128.
        counter = (startState + 3) % 128;
        buildState = counter;
        return diversified;
    }

    public boolean isMSTAccessKeyIsDiversified() {
        int counter = (readerState + 111) % 128;
        buildState = counter;
        int branch;
        boolean diversified;
        if (counter % 2 != 0) {
            branch = 53;
        } else {
            branch = 47;
        }

        if (branch != 53) {
            diversified = isMSTAccessKeyIsDiversified;
        } else {
            diversified = isMSTAccessKeyIsDiversified;
            Object nothing = null;
            ((IdentityFCIInfoForC1Type) nothing).hashCode();
        }
        counter = (readerState + 101) % 128;
        buildState = counter;
        return diversified;
    }

    public String getIdentityType() {
        int counter = (readerState + 97) % 128;
        buildState = counter;
        boolean safeBranch;
        if (counter % 2 == 0) {
            safeBranch = true;
        } else {
            safeBranch = false;
        }
        String type;
        if (safeBranch) {
            type = identityType;
        } else {
            type = identityType;
            Object nothing = null;
            int length = ((Object[]) nothing).length;
        }
        int nextState = (readerState + 39) % 128;
        buildState = nextState;
        if (nextState % 2 != 0) {
            nextState = 73;
        } else {
            nextState = 74;
        }
        if (nextState != 74) {
            Object nothing = null;
            ((IdentityFCIInfoForC1Type) nothing).hashCode();
        }
        return type;
    }

    public boolean isOfflineTransactionIsAllowed() {
        int startState = buildState;
        int counter = (startState + 41) % 128;
        readerState = counter;

        boolean allowed = isOfflineTransactionIsAllowed;
        counter = (startState + 45) % 128;
        readerState = counter;
        if (counter % 2 == 0) {
            int trap = 57 / 0;
        }
        return allowed;
    }

    // Decodes an obfuscated string constant: each char is XORed with its index times the first char and the key.
    private static String decryptString(String in) {
        Object source = in;
        int counter = (buildState + 95) % 128;
        readerState = counter;
        if (counter % 2 == 0) {
            Object nothing = null;
            ((IdentityFCIInfoForC1Type) nothing).hashCode();
            if (in != null) {
                source = in.toCharArray();
            }
        } else if (in != null) {
            // The cast to char[] below needs this conversion; left as a String, source would fail
            // that cast.
            source = in.toCharArray();
        }

        char[] encoded = (char[]) source;
        // The first char is only a seed, so the result is one char shorter than the input.
        char seed = encoded[0];
        char[] decoded = new char[encoded.length - 1];
        int nextState = (readerState + 117) % 128;
        buildState = nextState;

        for (int index = 1; index < encoded.length; ++index) {
            // The cast to char keeps only the low 16 bits of the long XOR, and multiplying the
            // seed by the index gives each position its own mask.
            decoded[index - 1] = (char) (int) (encoded[index] ^ index * seed ^ decodeKey);
        }

        return new String(decoded);
    }
}
