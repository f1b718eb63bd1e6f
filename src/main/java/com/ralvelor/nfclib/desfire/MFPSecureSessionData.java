/*
 * Keeps the state of one secure messaging session. The key number and transaction identifier are
 * fixed at construction, and the command counter starts at zero. It also holds an optional LRP
 * master key and the session ENC and MAC keys, together with the key-info objects derived from
 * them. Both constructors reject a null or empty transaction identifier with a UsageException
 * before any field is set. The ENC and MAC key-data getters return null until setSecureSessionKeys
 * has run, so keys must be installed before they are read. The static fields are shared by every
 * instance, while the other fields belong to one session.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.crypto.TeaCipher;

class MFPSecureSessionData {
    /**
     * These four static key parts are passed to TeaCipher.decryptPair by decodeString and are
     * shared by all instances.
     */
    private static char keyPartD = '\ufa6a';
    private static char keyPartC = '\ud2c4';
    private static char keyPartB = '\u34ff';
    /**
     * stateCounter and stateIndex are static, so every instance and every call updates the same
     * pair, and the modulo keeps each of them in 0..127.
     */
    private static int stateCounter = 1;
    private static int stateIndex;
    private static char keyPartA = '\uc73e';
    private byte[] sessionENCKey;
    private IKeyData sessionENCKeyKeyData;
    private byte[] sessionMACKey;
    private IKeyData sessionMACKeyKeyData;
    /**
     * Final and set once per instance; the array reference passed in is stored as it is, without a
     * copy.
     */
    private final byte[] transactionIdentifier;
    /**
     * Set to zero for each new session; after construction only incrementCommandCounter writes to
     * it.
     */
    private int commandCounter;
    private byte[] secureSessionMasterKeyLRP;
    private final int keyNumber;

    /**
     * Builds a session with no LRP master key; one can be added later through
     * setSecureSessionMasterKeyLRP.
     */
    MFPSecureSessionData(int keyNumberParam, byte[] ti) {
        if (ti == null || ti.length == 0) {
            throw new UsageException(decodeString("".intern()));
        }
        this.transactionIdentifier = ti;
        this.commandCounter = 0;
        this.secureSessionMasterKeyLRP = null;
        this.keyNumber = keyNumberParam;
    }

    /**
     * Makes the same check as the other constructor but takes the LRP master key up front; null is
     * accepted and leaves the session without one.
     */
    MFPSecureSessionData(int keyNumberParam, byte[] ti, byte[] secureSessionMasterKeyLRP) {
        if (ti == null || ti.length == 0) {
            throw new UsageException(decodeString("".intern()));
        }
        this.transactionIdentifier = ti;
        this.commandCounter = 0;
        this.secureSessionMasterKeyLRP = secureSessionMasterKeyLRP;
        this.keyNumber = keyNumberParam;
    }

    /**
     * Replaces the LRP master key reference; unlike the session keys, no copy is taken.
     */
    public void setSecureSessionMasterKeyLRP(byte[] secureSessionMasterKeyLRP) {
        int i = stateIndex + 97;
        stateCounter = i % 128;
        int i1 = i % 2;
        this.secureSessionMasterKeyLRP = secureSessionMasterKeyLRP;
        int i2 = stateIndex + 53;
        stateCounter = i2 % 128;
        int i3 = i2 % 2;
    }

    IKeyData getSessionENCKeyData() {
        int i = stateCounter + 31;
        stateIndex = i % 128;
        int i2 = i % 2;
        IKeyData sessionENCKeyKeyData = this.sessionENCKeyKeyData;
        int i3 = stateIndex + 63;
        stateCounter = i3 % 128;
        int i4 = i3 % 2;
        return sessionENCKeyKeyData;
    }

    IKeyData getSessionMACKeyData() {
        IKeyData sessionMACKeyKeyData;
        int i = stateIndex;
        int i2 = i + 125;
        stateCounter = i2 % 128;
        if (i2 % 2 != 0) {
            sessionMACKeyKeyData = this.sessionMACKeyKeyData;
        } else {
            sessionMACKeyKeyData = this.sessionMACKeyKeyData;
            ((MFPSecureSessionData) null).superHashCode();
        }
        int i3 = stateCounter + 41;
        stateIndex = i3 % 128;
        int i4 = i3 % 2;
        return sessionMACKeyKeyData;
    }

    /**
     * Both arrays are cloned before storage, so later changes by the caller don't alter the
     * session keys. getKeyInfo runs on the clones, so each key-data object matches the bytes
     * actually stored. A null ENC array fails before anything is replaced, while a null MAC array
     * fails after the ENC key has already been stored.
     */
    void setSecureSessionKeys(ICryptoGram cryptoGram, byte[] sessionENCKey, byte[] sessionMACKey) {
        int i = stateIndex + 5;
        stateCounter = i % 128;
        int i2 = i % 2;
        this.sessionENCKey = sessionENCKey.clone();
        this.sessionMACKey = sessionMACKey.clone();
        this.sessionENCKeyKeyData = cryptoGram.getKeyInfo(this.sessionENCKey);
        this.sessionMACKeyKeyData = cryptoGram.getKeyInfo(this.sessionMACKey);
        int i3 = stateIndex + 57;
        stateCounter = i3 % 128;
        int i4 = i3 % 2;
    }

    byte[] getTransactionIdentifier() {
        byte[] bArr;
        int i = stateIndex + 113;
        stateCounter = i % 128;
        int i2 = i % 2;
        if (i2 == 0) {
            bArr = this.transactionIdentifier;
            int i3 = 63 / 0;
        } else {
            bArr = this.transactionIdentifier;
        }
        return bArr;
    }

    @Override // java.lang.Object
    public String toString() {
        // Joins decoded labels with the hex form of the transaction identifier, the LRP master key
        // and the ENC and MAC keys. It also adds the counter in decimal and the two key-data
        // objects through their own toString, then ends with a closing brace.
        String str = decodeString("").intern() + CustomModules.getUtility().byteToHexString(this.transactionIdentifier) + decodeString("").intern() + CustomModules.getUtility().byteToHexString(this.secureSessionMasterKeyLRP) + decodeString("").intern() + this.commandCounter + decodeString("").intern() + CustomModules.getUtility().byteToHexString(this.sessionENCKey) + decodeString("").intern() + this.sessionENCKeyKeyData + decodeString("").intern() + CustomModules.getUtility().byteToHexString(this.sessionMACKey) + decodeString("").intern() + this.sessionMACKeyKeyData + '}';
        int i = stateCounter + 111;
        stateIndex = i % 128;
        if (i % 2 != 0) {
            int i2 = 95 / 0;
        }
        return str;
    }

    /**
     * Reads the counter without changing it; the two static updates don't touch the returned
     * value.
     */
    int getCommandCounter() {
        int i = stateIndex;
        int i2 = i + 59;
        stateCounter = i2 % 128;
        int i3 = i2 % 2;
        int i4 = this.commandCounter;
        int i5 = i + 105;
        stateCounter = i5 % 128;
        int i6 = i5 % 2;
        return i4;
    }

    void incrementCommandCounter() {
        int i = stateCounter + 111;
        stateIndex = i % 128;
        if (i % 2 == 0) {
            this.commandCounter++;
        } else {
            this.commandCounter = this.commandCounter >>> 0;
        }
        int i3 = stateCounter + 107;
        stateIndex = i3 % 128;
        if (i3 % 2 == 0) {
            return;
        }
        ((MFPSecureSessionData) null).superHashCode();
    }

    byte[] getSecureSessionMasterKeyLRP() {
        int i = stateIndex + 3;
        stateCounter = i % 128;
        int i2 = i % 2;
        byte[] bArr = this.secureSessionMasterKeyLRP;
        int i3 = stateIndex + 81;
        stateCounter = i3 % 128;
        if (i3 % 2 != 0) {
            return bArr;
        }
        int length = ((Object[]) null).length;
        return bArr;
    }

    public int getKeyNumber() {
        int i = stateCounter + 5;
        stateIndex = i % 128;
        int i2 = i % 2;
        int i3 = this.keyNumber;
        int i4 = stateIndex + 79;
        stateCounter = i4 % 128;
        if (i4 % 2 == 0) {
            int length = ((Object[]) null).length;
            return i3;
        }
        return i3;
    }

    // Decodes an obfuscated string two characters at a time; the first decoded char holds the length.
    private static String decodeString(String str) {
        char[] charArray = null;
        if (str != null) {
            int i = stateCounter + 9;
            stateIndex = i % 128;
            charArray = str.toCharArray();
            if (i % 2 != 0) {
                int length = ((Object[]) null).length;
            }
        }
        // The output buffer matches the input length, and the input is read in pairs, so its
        // length has to be even for the loop to stay in bounds.
        char[] cArr = new char[charArray.length];
        char[] cArr2 = new char[2];
        int i2 = 0;
        while (i2 < charArray.length) {
            int i3 = stateCounter + 11;
            stateIndex = i3 % 128;
            int i4 = i3 % 2;
            cArr2[0] = charArray[i2];
            cArr2[1] = charArray[i2 + 1];
            TeaCipher.decryptPair(cArr2, keyPartA, keyPartB, keyPartC, keyPartD);
            cArr[i2] = cArr2[0];
            cArr[i2 + 1] = cArr2[1];
            i2 += 2;
            int i5 = stateCounter + 55;
            stateIndex = i5 % 128;
            int i6 = i5 % 2;
        }
        // The result takes that many chars starting at index 1, so the count must not exceed the
        // decoded length minus one, or the String constructor throws.
        int i7 = cArr[0];
        return new String(cArr, 1, i7);
    }

    /**
     * Calls Object.hashCode directly, bypassing any override in a subclass.
     */
    private int superHashCode() {
        return super.hashCode();
    }
}
