/*
 * Drives one tag type over raw frames: AES mutual authentication, signature writing and locking,
 * an originality check, static and dynamic page locking, key programming and the configuration
 * pages 57, 58, 61 and 63, all built on the NTag213215216 base. Most methods read a page with the
 * inherited readPage, read or fastRead, change a few bits, and write the page back with writePage,
 * write or a raw 0xA2 frame sent through transceive. Instance fields cache data read from the tag:
 * configBytes holds pages 57 and 58, pageConfig holds the static lock bytes from page 2, and the
 * inherited lockBytes holds the dynamic lock page. The authenticated field carries the outcome of
 * authenticate to isAesAuthenticated. Log and error texts come from decodeString, whose table the
 * static initializer fills before any instance exists, and the password-based operations of the
 * interface throw UsageException instead of acting.
 */
package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.analytics.AnalyticsTracker;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.exceptions.PICCException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IUtility;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * This is an internal class.
 * Interface {@link INTAG224DNA} will be used for functionality
 * Class to represent NTAG 224 DNA Tags
 * To use the functions of this file, exclusively for NTAG 224 DNA tags, use
 * Use {@link INTAG224DNA}
 *
 */
public class NTAG224DNA extends NTag213215216 implements INTAG224DNA {
    private static final String TAG = NTAG224DNA.class.getSimpleName();
    /**
     * False until authenticate succeeds. It is reset at the start of each attempt, so a failed
     * attempt leaves it false even after an earlier success. It is set to true only once the tag's
     * reply matches the rotated randA, and isAesAuthenticated reads it.
     */
    private boolean authenticated = false;
    // cached by getConfigBytes; each method that writes the configuration pages clears it
    private byte[] configBytes = null;
    /**
     * Both branches return the shared NTAG22xConstants.emptyBytes array itself, not a copy, so a
     * caller that writes into the result changes that shared array for later callers.
     */
    static byte[] getDefaultKey() {
        int step = stateCounter + 91;
        stateIndex = step % 128;
        byte[] key;
        if (step % 2 == 0) {
            key = NTAG22xConstants.emptyBytes;
            int length = ((Object[]) null).length;
        } else {
            key = NTAG22xConstants.emptyBytes;
        }
        return key;
    }
    /**
     * Crypto module taken from the custom modules at construction; authenticate uses it to
     * generate randA. doOriginalityCheck and verifySunCmac fetch their crypto grams through
     * customModules.getCrypto() instead.
     */
    private final ICrypto crypto;
    /**
     * AES in CBC mode, created once in the constructor and reused for every decrypt and encrypt
     * step of authenticate.
     */
    private final ICryptoGram cryptoGram;
    /**
     * Lazily filled copy of the data read starting at page 2, whose bytes 2 and 3 hold the static
     * lock bits; most locking methods require it to be 16 bytes (four pages). Nothing in this
     * class resets it, so once it is filled each locking call starts from these first-read bytes
     * rather than from what earlier calls wrote.
     */
    private byte[] pageConfig;

    /**
     * Passes UnknownCard to the base constructor and then overwrites cardType, so the object
     * reports NTAG224DNA once construction ends. customModules.getCrypto() must return a module
     * here, because the AES CBC gram is obtained from it.
     */
    NTAG224DNA(CustomModules sMod) {
        super(sMod, CardType.UnknownCard);
        new NTAG22xHelper();
        // 304 bytes is 76 pages of 4 bytes, pages 0 through maxPage 75. 208 user bytes is the 52
        // pages from firstUserPage 4 through lastUserPage 55.
        totalMemory = 304;
        maxDataSize = 208;
        firstUserPage = 4;
        lastUserPage = 55;
        maxPage = 75;
        cardType = CardType.NTAG224DNA;
        description = decodeString('\0', 0, 10).intern();
        // pageStep 4 groups user pages by four in isBlockOfPageLocked and lockBlockOfPage.
        // blockDynamicLocking multiplies it by pageStepFactor 2 to group pages by eight.
        pageStep = 4;
        pageStepFactor = 2;
        CAPABILITY_CONTAINER_AS_CC = 15;
        // The dynamic lock page follows the last user page. Configuration pages are addressed
        // relative to configPageAddress 57, and the methods below use 57, 58, 61 and 63;
        // programKey writes keys at 0x40 and above.
        lockPage = 56;
        configPageAddress = 57;
        crypto = customModules.getCrypto();
        cryptoGram = crypto.getAESCrypto(ICrypto.CryptAlgoMode.CBC);
    }

    @Override
    public NTag210.CardDetails getCardDetails() {
        // The fixed figures come from the fields set in the constructor, and the page size is
        // always 4. uid, atqa, sak and maxTransceiveLength are copied only when the reader reports
        // protocol details; otherwise they keep whatever CardDetails initialises them to.
        NTag210.CardDetails details = new NTag210.CardDetails();
        details.userMemory = maxDataSize;
        details.totalMemory = totalMemory;
        details.vendorName = VENDOR_NAME;
        details.tagName = cardType.getTagName();
        details.description = description;
        details.pageSize = 4;
        ProtocolDetails protocolDetails = getReader().getProtocolDetails();
        if (protocolDetails != null) {
            int step = stateCounter + 27;
            stateIndex = step % 128;
            int parity = step % 2;
            details.uid = protocolDetails.uid;
            details.atqa = protocolDetails.atqa;
            details.sak = protocolDetails.sak;
            details.maxTransceiveLength = protocolDetails.maxTransceiveLength;
        }
        int step = stateIndex + 89;
        stateCounter = step % 128;
        int parity = step % 2;
        return details;
    }

    @Override
    public void writeSignature(byte[] signature) {
        // Validated first, so nothing is sent for a rejected signature.
        NTAG22xHelper.checkSignature(signature);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG,
                decodeString('\0', 10, 29).intern() + CustomModules.getUtility().dumpBytes(signature));
        // Sends the signature as 12 blocks of 4 bytes, 48 bytes in all, with one 0xA9 command per
        // block. For block 3 the offset is 3 << 2 = 12, so bytes 12 to 15 go out with block number
        // 3. Bytes past index 47 are never sent.
        for (int block = 0; block < 12; block++) {
            int step = stateCounter + 25;
            stateIndex = step % 128;
            int parity = step % 2;
            int offset = block << 2;
            // If the array were shorter than offset plus 4, copyOfRange would pad the missing
            // bytes with zeros rather than throw.
            byte[] part = Arrays.copyOfRange(signature, offset, offset + 4);
            // Frame layout is the 0xA9 command byte, the block number, then four signature bytes,
            // six bytes in total.
            byte[] command = CustomModules.getUtility().append(new byte[][]{{-87, (byte) block}, part});
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, CustomModules.getUtility().dumpBytes(command));
            transceive(command);
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\u0dc1', 39, 32).intern());
            int stepEnd = stateIndex + 67;
            stateCounter = stepEnd % 128;
            int parityEnd = stepEnd % 2;
        }
    }

    @Override
    public void lockSignature(NTAG223DNA.LockSignatureType type) {
        // The lock type comes from the NTAG223DNA enum. Its code byte follows the 0xAC command
        // byte in a two-byte frame.
        NTAG22xHelper.checkLockSignatureType(type);
        ILogger logger = customModules.getLogger();
        logger.log(ILogger.LogLevel.DEBUG, TAG, decodeString('\u58c9', 71, 31).intern() + type);
        transceive(CustomModules.getUtility().append((byte) -84, type.code));
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\u17b6', 102, 25).intern());
        int step = stateIndex + 13;
        stateCounter = step % 128;
        if (step % 2 != 0) {
            ((Object) null).hashCode();
        }
    }

    @Override
    public void authenticate(IKeyData keyData, KeyType keyType) {
        // Cleared first, so any exception thrown later in this method leaves the object
        // unauthenticated.
        authenticated = false;
        NTAG22xHelper.verifyAuthenticate(keyData, keyType);

        // First pass: the tag answers the 0x1A request with a status byte followed by 16 bytes of
        // encrypted RndB. checkAuthResponse checks this reply before its bytes are used.
        byte[] result = authenticateStep1(keyType);
        NTAG22xHelper.checkAuthResponse(result);

        // Bytes 1 to 16 of the reply, skipping the leading status byte, are the encrypted RndB.
        byte data[] = Arrays.copyOfRange(result, 1, 17);
        ILogger logger = customModules.getLogger();
        logger.log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 224, 37).intern() + CustomModules.getUtility().dumpBytes(data));
        // Sixteen zero bytes used as the IV for three steps: this decrypt, the encrypt of the
        // 32-byte payload and the decrypt of the tag's final reply. Each CBC call starts from this
        // same array.
        byte[] ivAux = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,};
        byte[] randB = cryptoGram.decrypt(keyData, ivAux, data);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 261, 6).intern() + CustomModules.getUtility().dumpBytes(randB));

        // Despite its name, this buffer holds plaintext: RndB rotated left by one byte. For RndB
        // b0 b1 ... b15 it becomes b1 ... b15 b0.
        byte[] encryptedData = new byte[0x10];
        System.arraycopy(randB, 1, encryptedData, 0, 15);
        encryptedData[0x0F] = randB[0];

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\ua8a5', 267, 7).intern() + CustomModules.getUtility().dumpBytes(encryptedData));

        // Second pass: a fresh 16-byte randA is placed before the rotated RndB. This gives a
        // 32-byte plaintext randA followed by RndB', which is CBC-encrypted under the key with the
        // zero IV.
        byte[] randA = crypto.generateRandom(0x10);
        byte[] payLoadEncrypted1 = new byte[randA.length + encryptedData.length];
        System.arraycopy(randA, 0, payLoadEncrypted1, 0, randA.length);
        System.arraycopy(encryptedData, 0, payLoadEncrypted1, randA.length, encryptedData.length);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\u9462', 274, 11).intern() + CustomModules.getUtility().dumpBytes(payLoadEncrypted1));

        payLoadEncrypted1 = cryptoGram.encrypt(keyData, ivAux, payLoadEncrypted1);

        // The encrypted 32 bytes are prefixed with the 0xAF command byte, so the frame sent is 33
        // bytes long, as the following log line reports.
        byte[] apdu = new byte[payLoadEncrypted1.length + 1];
        apdu[0] = (byte) -81;
        System.arraycopy(payLoadEncrypted1, 0, apdu, 1, payLoadEncrypted1.length);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\ubad7', 285, 32).intern() + CustomModules.getUtility().dumpBytes(apdu) + decodeString('\u83d4', 317, 10).intern() + apdu.length);

        byte[] authResponse = null;
        // Only an NxpNfcLibException whose message equals one of the decoded texts becomes a
        // SecurityException here. An exception with any other message, or with a null message, is
        // swallowed: authResponse stays null and the null check below throws instead.
        try {
            authResponse = customModules.getTransceive().apduExchange(apdu);
        } catch (NxpNfcLibException e) {
            String message = e.getMessage();
            if (message != null) {
                boolean failed = message.equals(decodeString('\0', 327, 13).intern());
                if (!failed) {
                    int step = stateIndex + 17;
                    stateCounter = step % 128;
                    failed = step % 2 != 0
                            ? message.equals(decodeString('\u8215', 898, 28).intern())
                            : message.equals(decodeString('\u8215', 340, 17).intern());
                }
                if (failed) {
                    throw new SecurityException(decodeString('\0', 357, 50).intern());
                }
            }
        }
        if (authResponse == null) {
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\u4e4b', 407, 16).intern());
            throw new SecurityException(decodeString('\0', 423, 22).intern());
        }

        // A leading 0x00 status is required before the reply is examined; any other status throws
        // a SecurityException.
        if ((authResponse[0] & 0xFF) == 0x00) {
            int step = stateIndex + 27;
            stateCounter = step % 128;
            byte[] responseFinal;
            byte[] response2;
            int index;
            if (step % 2 != 0) {
                response2 = Arrays.copyOfRange(authResponse, 0, 108);
                responseFinal = cryptoGram.decrypt(keyData, ivAux, response2);
                randA = CustomModules.getUtility().rotateOneByteLeft(randA);
                index = 1;
            } else {
                // Bytes 1 to 16 of the tag's answer are decrypted with the zero IV. The result is
                // compared with the local randA after the same one-byte left rotation, so a0 a1
                // ... a15 becomes a1 ... a15 a0.
                response2 = Arrays.copyOfRange(authResponse, 1, 17);
                responseFinal = cryptoGram.decrypt(keyData, ivAux, response2);
                randA = CustomModules.getUtility().rotateOneByteLeft(randA);
                index = 0;
            }
            // Compares the decrypted reply byte by byte. The first mismatch throws a
            // SecurityException, so authenticated stays false whenever the two rotated values
            // differ.
            for (; index < responseFinal.length; index++) {
                if (randA[index] != responseFinal[index]) {
                    customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 445, 33).intern());
                    throw new SecurityException(decodeString('\0', 423, 22).intern());
                }
            }
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 478, 32).intern());
        } else {
            throw new SecurityException(decodeString('\0', 423, 22).intern());
        }
        // Reached only after a 0x00 status and a match on every compared byte.
        authenticated = true;
    }

    /**
     * Sends the two-byte first-pass frame, 0x1A followed by keyType.authId, and returns the raw
     * reply without checking it. authenticate validates it with checkAuthResponse.
     */
    private byte[] authenticateStep1(KeyType keyType) {
        ILogger logger = customModules.getLogger();
        logger.log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 127, 18).intern());
        byte[] command = new byte[]{26, (byte) keyType.authId};
        customModules.getLogger().log(ILogger.LogLevel.INFO, TAG, decodeString('\u9d88', 145, 41).intern() + CustomModules.getUtility().dumpBytes(command));
        byte[] response = customModules.getTransceive().apduExchange(command);
        customModules.getLogger().log(ILogger.LogLevel.INFO, TAG, decodeString('\uc9e5', 186, 38).intern() +
                CustomModules.getUtility().dumpBytes(response));
        int step = stateIndex + 31;
        stateCounter = step % 128;
        if (step % 2 != 0) {
            int fault = 84 / 0;
        }
        return response;
    }

    @Override
    public void authenticatePwd(byte[] pwd, byte[] packRead) {
        // Password authentication is not offered by this class: the call always throws
        // UsageException. authenticate with an AES key is the route this class implements.
        throw new UsageException(decodeString('\u9377', 510, 55).intern());
    }

    @Override
    public boolean doOriginalityCheck() {
        int step = stateIndex + 77;
        stateCounter = step % 128;
        int parity = step % 2;
        // Reads the tag's signature and UID, then verifies the signature over the UID with ECDSA
        // on secp192 against a fixed public key string. A valid signature returns true. An invalid
        // one, or an NxpNfcLibException while reading, returns false and is only logged; other
        // exceptions propagate.
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\uf1b4', 565, 21).intern());
        String result;
        boolean verified;
        try {
            byte[] signature = readSignature();
            byte[] uid = getUID();
            if (customModules.getCrypto().getECDSASecp192CryptoGram()
                    .verifySignature(decodeString('\0', 586, 98).intern(), signature, uid)) {
                int stepValid = stateIndex + 107;
                stateCounter = stepValid % 128;
                int parityValid = stepValid % 2;
                result = decodeString('\0', 684, 38).intern();
                verified = true;
            } else {
                result = decodeString('\0', 722, 24).intern();
                verified = false;
            }
        } catch (NxpNfcLibException e) {
            result = decodeString('\0', 746, 43).intern();
            verified = false;
        }
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\ub646', 789, 37).intern() + result);
        return verified;
    }

    @Override
    public byte[] getConfigBytes() {
        int state = stateCounter;
        int step = state + 103;
        stateIndex = step % 128;
        int parity = step % 2;
        // Serves pages 57 and 58 from the configBytes cache and reads from the tag only when the
        // cache is empty. The returned array is a fresh 8-byte copy, so changing it leaves the
        // cache intact. If fewer than 8 bytes were read, copyOfRange pads the result with zeros.
        if (configBytes == null) {
            state += 65;
            stateIndex = state % 128;
            int parityRead = state % 2;
            configBytes = readPage(configPageAddress);
            int stepEnd = stateCounter + 105;
            stateIndex = stepEnd % 128;
            int parityEnd = stepEnd % 2;
        }
        return Arrays.copyOfRange(configBytes, 0, 8);
    }

    @Override
    public void writeConfigBytes(byte[] config) {
        int step = stateIndex + 37;
        stateCounter = step % 128;
        int parity = step % 2;
        // Both checks run before any write, so rejected input touches neither the tag nor the
        // cache.
        NTAG22xHelper.verifyConfig(config);
        NTAG22xHelper.checkDataSize(config.length);
        // Bytes 0 to 3 go to page 57 and bytes 4 to 7 to page 58, in that order. If the second
        // write throws, page 57 is already changed while the cache still holds its old value.
        writePage(configPageAddress, Arrays.copyOfRange(config, 0, 4));
        writePage(configPageAddress + 1, Arrays.copyOfRange(config, 4, 8));
        // Caching a copy of what was written lets the next getConfigBytes return it without a
        // read. The copy is taken after both writes succeed, and later edits the caller makes to
        // config do not reach the cache.
        configBytes = Arrays.copyOfRange(config, 0, config.length);
        int stepEnd = stateCounter + 73;
        stateIndex = stepEnd % 128;
        if (stepEnd % 2 == 0) {
            int length = ((Object[]) null).length;
        }
    }

    @Override
    public void blockDynamicLocking(int page) {
        int step = stateCounter + 99;
        stateIndex = step % 128;
        int parity = step % 2;
        // Accepts pages 0x10 through lastUserPage, that is 16 to 55; any other page falls through
        // to the UsageException below.
        if (page != lockPage) {
            int stepCheck = stateCounter + 23;
            stateIndex = stepCheck % 128;
            int parityCheck = stepCheck % 2;
            if (page >= 0x10 && page <= lastUserPage) {
                // lockBytes is read from the lock page once and then reused. This method copies it
                // before changing it and does not store the new bit back, so a later call starts
                // again from the first-read bytes.
                if (lockBytes == null) {
                    lockBytes = readPage(lockPage);
                }
                byte data[] = Arrays.copyOfRange(lockBytes, 0, lockBytes.length);
                // Byte 2 of the lock page holds one bit per group of eight pages, bit (page - 16)
                // / 8. Page 40 gives 24 / 8 = 3, so mask 0x08; page 55 gives 39 / 8 = 4, so mask
                // 0x10. Only the first four bytes are written back.
                data[2] = (byte) (data[2] | ((byte) (1 << ((page - 0x10) / (pageStepFactor * pageStep)))));
                writePage(lockPage, Arrays.copyOfRange(data, 0, 4));
                int stepEnd = stateIndex + 105;
                stateCounter = stepEnd % 128;
                if (stepEnd % 2 != 0) {
                    int fault = 75 / 0;
                }
                return;
            }
        }
        throw new UsageException(decodeString('\u0d06', 826, 59).intern() + lastUserPage);
    }

    @Override
    public void blockStaticLocking(int page) {
        ILogger logger = customModules.getLogger();
        logger.log(ILogger.LogLevel.DEBUG, TAG, decodeString('\uacac', 885, 40).intern() + page);
        // checkLockPage validates the page, with the given message, before anything is read.
        NTAG22xHelper.checkLockPage(page, decodeString('\u1164', 925, 117).intern());
        if (pageConfig == null) {
            int step = stateCounter + 17;
            stateIndex = step % 128;
            if (step % 2 == 0) {
                this.pageConfig = readPage(5);
            } else {
                this.pageConfig = readPage(2);
            }
        }
        // The static lock data must be 16 bytes, four pages starting at page 2; anything else is
        // rejected before any write.
        if (pageConfig == null || pageConfig.length != 0x10) {
            throw new UsageException(decodeString('\0', 1042, 63).intern());
        }
        byte data[] = Arrays.copyOfRange(pageConfig, 0, pageConfig.length);
        // Byte 2 gets one block-lock bit per range: page 3 sets 0x01, pages 4 to 9 set 0x02, and
        // any other page accepted by checkLockPage sets 0x04. Page 6, for example, ORs 0x02 into
        // byte 2, and bits already set are kept.
        if (page == 3) {
            data[2] = (byte) (data[2] | 0x01);
        } else if (page < 10 && page > 3) {
            int step = stateCounter + 13;
            stateIndex = step % 128;
            int parity = step % 2;
            data[2] = (byte) (data[2] | 0x02);
        } else {
            data[2] = (byte) (data[2] | 0x04);
            int step = stateIndex + 105;
            stateCounter = step % 128;
            int parity = step % 2;
        }
        writePage(2, Arrays.copyOfRange(data, 0, 4));
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 1105, 33).intern());
    }

    @Override
    public boolean isBlockOfPageLocked(int page) {
        int step = stateCounter + 87;
        stateIndex = step % 128;
        if (step % 2 == 0) {
            ((Object) null).hashCode();
        }
        // The lock page is read fresh on every call rather than from lockBytes, so bits written by
        // the other methods are seen.
        if (page != lockPage && page >= 0x10 && page <= lastUserPage) {
            byte data[] = readPage(lockPage);
            data = Arrays.copyOfRange(data, 0, data.length);
            // Pages are grouped by four: group (page - 16) / 4 maps to bit group % 8 of byte group
            // / 8. Page 40 gives group 6, which is bit 0x40 of byte 0; page 55 gives group 9,
            // which is bit 0x02 of byte 1.
            int bytePos = (page - 0x10) / pageStep;
            byte bitPos = (byte) (1 << (bytePos % 8));
            // Both sides are bytes, so the test also holds for bit 7, where the masked value is
            // negative.
            if ((byte) (data[bytePos / 8] & bitPos) == bitPos) {
                return true;
            }
            int stepFalse = stateIndex + 113;
            stateCounter = stepFalse % 128;
            int parityFalse = stepFalse % 2;
            return false;
        }
        throw new UsageException(decodeString('\0', 1138, 75).intern() + lastUserPage);
    }

    @Override
    public void lockPage(int page) {
        ILogger logger = customModules.getLogger();
        logger.log(ILogger.LogLevel.DEBUG, TAG, decodeString('\u46fc', 1213, 30).intern() + page);
        // checkLockPage enforces the page range; the bit mapping below covers pages 3 to 15.
        NTAG22xHelper.checkLockPage(page, decodeString('\udd89', 1243, 107).intern());
        // Unlike blockStaticLocking, this method fills the cache with readPage(2) directly; the
        // 16-byte length check still applies.
        if (pageConfig == null) {
            pageConfig = readPage(2);
        }
        if (pageConfig == null || pageConfig.length != 0x10) {
            throw new UsageException(decodeString('\0', 1042, 63).intern());
        }
        byte data[] = Arrays.copyOfRange(pageConfig, 0, pageConfig.length);
        if (page <= 7) {
            int step = stateIndex + 59;
            stateCounter = step % 128;
            if (step % 2 != 0) {
                data[3] = (byte) (data[3] | (byte) (((page >>> (5)) + 122)));
            } else {
                // Pages 3 to 7 map to the top five bits of byte 2 through 8 << (page - 3): page 3
                // is 0x08 and page 7 is 0x80. These are the same masks isPageLocked tests.
                data[2] = (byte) (data[2] | ((byte) (8 << (page - 3))));
            }
        } else {
            // Pages 8 to 15 map to bit page - 8 of byte 3: page 8 is 0x01, page 12 is 0x10 and
            // page 15 is 0x80.
            data[3] = (byte) (data[3] | ((byte) (1 << (page - 8))));
            int step = stateIndex + 39;
            stateCounter = step % 128;
            int parity = step % 2;
        }
        // Only page 2 is rewritten, with bytes 0 and 1 as read. The lock bits are ORed in, so bits
        // already set stay set.
        writePage(2, Arrays.copyOfRange(data, 0, 4));
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\ub011', 1350, 22).intern());
    }

    @Override
    public void lockBlockOfPage(int page) {
        int step = stateIndex + 95;
        stateCounter = step % 128;
        int parity = step % 2;
        // Same range as isBlockOfPageLocked: 16 to lastUserPage, with the lock page excluded.
        if (page != lockPage && page >= 0x10) {
            int stepCheck = stateCounter + 21;
            stateIndex = stepCheck % 128;
            int parityCheck = stepCheck % 2;
            if (page <= lastUserPage) {
                int bytePos;
                if (lockBytes == null) {
                    lockBytes = readPage(lockPage);
                }
                byte data[] = Arrays.copyOfRange(lockBytes, 0, lockBytes.length);
                // Uses the four-page grouping of isBlockOfPageLocked, so a page locked here reads
                // back as locked there: page 20 gives group 1, bit 0x02 of byte 0. The cached
                // lockBytes is left unchanged, so a second call writes the first-read bytes plus
                // only its own bit.
                bytePos = (page - 0x10) / pageStep;
                data[bytePos / 8] = (byte) (data[bytePos / 8] | ((byte) (1 << (bytePos % 8))));
                writePage(lockPage, Arrays.copyOfRange(data, 0, 4));
                return;
            }
        }
        throw new UsageException(decodeString('\u9b48', 1372, 67).intern() + lastUserPage);
    }

    @Override
    public void lockTheBlockingOfAllDynamicPages() {
        int step = stateCounter + 57;
        stateIndex = step % 128;
        if (step % 2 == 0) {
            byte data[] = readPage(lockPage);
            data = Arrays.copyOfRange(data, 0, data.length);
            data[2] = (byte) (data[2] ^ 0x2E);
            writePage(lockPage, Arrays.copyOfRange(data, 0, 5));
        } else {
            byte data[] = readPage(lockPage);
            data = Arrays.copyOfRange(data, 0, data.length);
            // Reads the lock page fresh and ORs 0x1F into byte 2. These are the five bits
            // blockDynamicLocking sets for groups 0 to 4, which cover pages 16 to 55 in steps of
            // eight.
            data[2] = (byte) (data[2] | 0x1F);
            writePage(lockPage, Arrays.copyOfRange(data, 0, 4));
        }
        int stepEnd = stateCounter + 1;
        stateIndex = stepEnd % 128;
        if (stepEnd % 2 == 0) {
            int fault = 94 / 0;
        }
    }

    @Override
    public void lockTheBlockingOfAllStaticPagesAndCCPage() {
        // Filled with read rather than readPage; the 16-byte check below still guards the write.
        if (pageConfig == null) {
            int step = stateIndex + 85;
            stateCounter = step % 128;
            if (step % 2 != 0) {
                pageConfig = read(4);
            } else {
                pageConfig = read(2);
            }
        }
        if (pageConfig == null || pageConfig.length != 0x10) {
            throw new UsageException(decodeString('\0', 1042, 63).intern());
        }
        byte data[] = Arrays.copyOfRange(pageConfig, 0, pageConfig.length);
        // 0x07 combines the three bits blockStaticLocking can set: 0x01 for page 3, 0x02 for pages
        // 4 to 9 and 0x04 for the rest.
        data[2] = (byte) (data[2] | (byte) 0x07);
        writePage(2, Arrays.copyOfRange(data, 0, 4));
        int stepEnd = stateCounter + 1;
        stateIndex = stepEnd % 128;
        int parityEnd = stepEnd % 2;
    }

    @Override
    public boolean isPageLocked(int page) {
        // Pages 3 to 15 are judged by the static lock bits in bytes 2 and 3 of page 2, read fresh
        // on each call. Any other page is passed to isBlockOfPageLocked, which throws for pages
        // outside 16 to lastUserPage, such as 0 to 2 or 56 and above.
        if (page <= 0xF && page >= 0x3) {
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 1439, 34).intern() + page);
            byte[] pageReadEven = read(2);
            if (pageReadEven == null || pageReadEven.length != 0x10) {
                throw new UsageException(decodeString('\0', 1042, 63).intern());
            }
            pageReadEven = Arrays.copyOfRange(pageReadEven, 0, pageReadEven.length);
            if (page <= 7) {
                // Same masks as lockPage: page 5 tests 8 << 2 = 0x20 in byte 2. The byte is
                // sign-extended to int, but the AND keeps only the mask bit, so page 7's 0x80
                // still tests correctly.
                int mask = 8 << (page - 3);
                if ((pageReadEven[2] & mask) == mask) {
                    int step = stateCounter + 119;
                    stateIndex = step % 128;
                    if (step % 2 == 0) {
                        int length = ((Object[]) null).length;
                    }
                    return true;
                } else {
                    return false;
                }
            } else {
                // Page 12, for example, tests 1 << 4 = 0x10 in byte 3.
                int mask = 1 << (page - 8);
                if ((pageReadEven[3] & mask) == mask) {
                    int step = stateCounter + 125;
                    stateIndex = step % 128;
                    int parity = step % 2;
                    return true;
                } else {
                    return false;
                }
            }
        } else {
            boolean blockOfPageLocked = isBlockOfPageLocked(page);
            int step = stateIndex + 19;
            stateCounter = step % 128;
            if (step % 2 != 0) {
                ((Object) null).hashCode();
            }
            return blockOfPageLocked;
        }
    }

    @Override
    public void makeCardReadOnly() {
        ILogger logger = customModules.getLogger();
        logger.log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 1473, 24).intern());
        // pageConfig must hold at least four bytes here, since the copy and the index 3 below
        // depend on it.
        if (pageConfig == null) {
            pageConfig = readPage(2);
        }
        byte data[] = Arrays.copyOfRange(pageConfig, 0, pageConfig.length);
        // ORing with the int 0xFFFFFFF0 and narrowing to a byte keeps byte 2's low nibble and sets
        // 0x10 to 0x80, the lockPage bits for pages 4 to 7. Setting byte 3 to 0xFF sets the bits
        // for pages 8 to 15.
        data[2] = (byte) (data[2] | 0xFFFFFFF0);
        data[3] = (byte) 0xFF;
        writePage(2, Arrays.copyOfRange(data, 0, 4));
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\u7aae', 1497, 36).intern());
        if (lockBytes == null) {
            int step = stateIndex + 123;
            stateCounter = step % 128;
            int parity = step % 2;
            // Page 56 is the same page as lockPage, and the result is cached in lockBytes for the
            // dynamic locking methods.
            lockBytes = readPage(56);
            int stepEnd = stateIndex + 113;
            stateCounter = stepEnd % 128;
            int parityEnd = stepEnd % 2;
        }
        data = Arrays.copyOfRange(lockBytes, 0, lockBytes.length);
        // In the four-page grouping of isBlockOfPageLocked, byte 0 = 0xFF covers groups 0 to 7
        // (pages 16 to 47), and bits 0x03 of byte 1 cover groups 8 and 9 (pages 48 to 55). Every
        // user page from 16 up therefore reads as locked.
        data[0] = (byte) 0xFF;
        data[1] = (byte) (data[1] | 0x03);
        writePage(56, Arrays.copyOfRange(data, 0, 4));
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\ud83a', 1533, 36).intern());
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\u29d7', 1569, 29).intern());
    }

    @Override
    public void programPWDPack(byte[] pwdToWrite, byte[] packToWrite) {
        throw new UsageException(decodeString('\0', 1598, 104).intern());
    }

    @Override
    public boolean isPwdAuthenticated() {
        throw new UsageException(decodeString('\0', 1702, 48).intern());
    }

    @Override
    public boolean isAesAuthenticated() {
        int state = stateCounter;
        int step = state + 95;
        stateIndex = step % 128;
        // Reports the flag set by the most recent authenticate call; the flag stays true until the
        // next attempt starts.
        boolean result = authenticated;
        if (step % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        state += 7;
        stateIndex = state % 128;
        if (state % 2 == 0) {
            ((Object) null).hashCode();
        }
        return result;
    }

    @Override
    public void enablePasswordProtection(boolean readProtection, int startOfProtection) {
        throw new UsageException(decodeString('\u0416', 1750, 53).intern());
    }

    @Override
    public void enableAesProtection(boolean readProtection, int startProtectionAfterPage) {
        // The cache is dropped first, because pages 57 and 58 are about to change.
        configBytes = null;
        // The start page must lie between 3 and 255. It is stored as a single byte, so 255 becomes
        // 0xFF.
        NTAG22xHelper.boundaryCheck(startProtectionAfterPage, 3, 255, decodeString('\0', 1803, 120).intern());
        ILogger logger = customModules.getLogger();
        logger.log(ILogger.LogLevel.DEBUG, TAG, decodeString('\u3cdb', 1923, 34).intern() + readProtection + decodeString('\0', 1957, 9).intern() + startProtectionAfterPage);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\u7b32', 1966, 23).intern());
        // At least 8 bytes, pages 57 and 58, must come back from this read, because byte 4 is
        // changed and bytes 4 to 7 are written back.
        byte[] configBytes1 = read(configPageAddress);
        // Byte 3 of page 57 receives the start page, so 16 is stored as 0x10.
        configBytes1[3] = (byte) startProtectionAfterPage;
        // Page 57 is written with a raw 0xA2 frame (command, page, four bytes) through transceive,
        // before page 58 is touched.
        transceive(CustomModules.getUtility().append(new byte[][]{{-94, (byte) configPageAddress}, Arrays.copyOfRange(configBytes1, 0, 4)}));
        // Bit 7 of byte 4, which is the first byte of page 58, is set for read protection and
        // cleared otherwise; the other seven bits are kept. setAESProtectionForReadWriteAccess
        // toggles the same bit.
        if (readProtection) {
            configBytes1[4] = (byte) (configBytes1[4] | (byte) 0x80);
        } else {
            configBytes1[4] = (byte) (configBytes1[4] & (byte) 0x7F);
            int step = stateIndex + 15;
            stateCounter = step % 128;
            int parity = step % 2;
        }
        transceive(CustomModules.getUtility().append(new byte[][]{{-94, (byte) (configPageAddress + 1)}, Arrays.copyOfRange(configBytes1, 4, 8)}));
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 1989, 29).intern());
        int stepEnd = stateIndex + 11;
        stateCounter = stepEnd % 128;
        int parityEnd = stepEnd % 2;
    }

    @Override
    public void programKey(KeyType keyNo, byte[] newKey) {
        int step = stateCounter + 91;
        stateIndex = step % 128;
        int parity = step % 2;
        ILogger logger = customModules.getLogger();
        logger.log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 2018, 19).intern());
        NTAG22xHelper.checkNotNull(keyNo, decodeString('\0', 2037, 23).intern());
        int index = 0;
        int startWriteIndex = 0;
        // The originality key is rejected. The two writable keys each take four pages,
        // DATA_PROT_KEY at 0x40 to 0x43 and SUN_CMAC_KEY at 0x44 to 0x47, and each is checked
        // against a length of 16 bytes before any write.
        switch (keyNo) {
            case ORIGINALITY_KEY:
                throw new UsageException(decodeString('\0', 2204, 37).intern());
            case DATA_PROT_KEY:
                NTAG22xHelper.checkLength(newKey, 0x10, decodeString('\u5894', 2060, 48).intern());
                index = 0x40;
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\u8b07', 2108, 25).intern());
                break;
            case SUN_CMAC_KEY:
                NTAG22xHelper.checkLength(newKey, 0x10, decodeString('\u3c02', 2133, 47).intern());
                index = 0x44;
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 2180, 24).intern());
                break;
        }
        int stepLoop = stateIndex + 117;
        stateCounter = stepLoop % 128;
        int parityLoop = stepLoop % 2;
        // Writes the key four bytes per page. For SUN_CMAC_KEY, page 0x44 gets bytes 0 to 3, 0x45
        // bytes 4 to 7, 0x46 bytes 8 to 11 and 0x47 bytes 12 to 15. A failing write stops the loop
        // with the earlier pages already written.
        for (int i = index; i < index + 4; i++) {
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 2241, 17).intern() + i);
            writePage(i, Arrays.copyOfRange(newKey, startWriteIndex, startWriteIndex + 4));
            startWriteIndex = startWriteIndex + 4;
        }
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 2266, 20).intern());
    }


    @Override
    public void disableLockingAndConfiguration() {
        int step = stateIndex + 75;
        stateCounter = step % 128;
        int parity = step % 2;
        ILogger logger = customModules.getLogger();
        logger.log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 2286, 33).intern());
        // Runs static and CC locking, then dynamic locking, then the configuration lock. An
        // exception in one step stops the later ones and leaves the earlier locks in place.
        lockTheBlockingOfAllStaticPagesAndCCPage();
        lockTheBlockingOfAllDynamicPages();
        lockTheConfiguration();
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 2319, 38).intern());
        int stepEnd = stateIndex + 65;
        stateCounter = stepEnd % 128;
        int parityEnd = stepEnd % 2;
    }

    @Override
    public void lockTheConfiguration() {
        configBytes = null;
        int step = stateCounter + 109;
        stateIndex = step % 128;
        int parity = step % 2;
        ILogger logger = customModules.getLogger();
        logger.log(ILogger.LogLevel.DEBUG, TAG, decodeString('\ude68', 2357, 23).intern());
        // Sets bit 6 (0x40) of byte 0 of page 58 and writes the page back, keeping its other bits.
        // The byte cast on the address leaves 58 unchanged.
        byte data[] = readPage(configPageAddress + 1);
        data[0] = (byte) (data[0] | 0x40);
        writePage((byte) (configPageAddress + 1), Arrays.copyOfRange(data, 0, 4));
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 2380, 28).intern());
        int stepEnd = stateCounter + 65;
        stateIndex = stepEnd % 128;
        int parityEnd = stepEnd % 2;
    }

    @Override
    public void enableConfigPwdProtection(boolean writeProtection) {
        configBytes = null;
        ILogger logger = customModules.getLogger();
        logger.log(ILogger.LogLevel.DEBUG, TAG, decodeString('\ua465', 2408, 41).intern() + writeProtection);
        // Byte 3 of page 57 holds the first protected page, the same byte enableAesProtection
        // sets.
        byte data[] = readPage(configPageAddress);
        IUtility utility = CustomModules.getUtility();
        int page3Val = utility.bytesToInt(new byte[]{data[3]});
        if (writeProtection) {
            int step = stateIndex + 61;
            stateCounter = step % 128;
            int parity = step % 2;
            // When enabling, a start page above 57 is lowered to 57 so that the configuration
            // pages fall inside the protected range. A start page already at or below 57 is left
            // as it is.
            if (page3Val > configPageAddress) {
                data[3] = (byte) configPageAddress;
            }
        } else if (page3Val <= configPageAddress) {
            int step = stateCounter + 63;
            stateIndex = step % 128;
            if (step % 2 == 0) {
                data[4] = (byte) 0x46;
            } else {
                data[3] = (byte) 0x4C;
            }
        }
        writePage(configPageAddress, Arrays.copyOfRange(data, 0, 4));
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\ua70c', 2449, 33).intern());
        int stepEnd = stateCounter + 107;
        stateIndex = stepEnd % 128;
        if (stepEnd % 2 == 0) {
            int length = ((Object[]) null).length;
        }
    }

    @Override
    public byte[] fastRead(int from, int to) {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\uf6ad', 2482, 21).intern() + from + decodeString('\0', 2503, 11).intern() + to);
        // Both ends must lie in 0 to 75 and form a valid range; this is checked before the
        // three-byte 0x3A frame (command, first page, last page) is sent. The raw reply is
        // returned as is. The key-lock methods below read the single page 61 this way.
        NTAG22xHelper.boundaryCheck(from, 0, 75, decodeString('\u9edd', 2514, 25).intern());
        NTAG22xHelper.boundaryCheck(to, 0, 75, decodeString('\u9edd', 2514, 25).intern());
        NTAG22xHelper.checkRange(from, to, decodeString('\0', 2539, 56).intern());
        byte[] data = new byte[]{58, (byte) from, (byte) to};
        data = transceive(data);
        int step = stateCounter + 17;
        stateIndex = step % 128;
        int parity = step % 2;
        return data;

    }

    @Override
    public void write(int pageNo, byte[] data) {
        ILogger logger = customModules.getLogger();
        logger.log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 2595, 17).intern());
        // Each call first sends an analytics event chosen by cardType; other card types send none.
        if (cardType == CardType.NTAG224DNA) {
            AnalyticsTracker.getInstance().sendEvent(decodeString('\uf469', 2612, 66).intern());
        } else if (cardType == CardType.NTAG224DNAStatusDetect) {
            AnalyticsTracker.getInstance().sendEvent(decodeString('\0', 2678, 79).intern());
        }
        // Data must be 4 bytes and the page must lie in 2 to 75, so pages 0 and 1 can't be written
        // through this method.
        NTAG22xHelper.checkLength(data, 4, decodeString('\u0553', 2757, 20).intern());
        NTAG22xHelper.boundaryCheck(pageNo, 2, 75, decodeString('\0', 2777, 51).intern());
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\u5a9b', 2828, 30).intern() + pageNo + decodeString('\0', 2858, 4).intern() + CustomModules.getUtility().dumpBytes(data));
        try {
            // The frame is 0xA2, the page number and four data bytes, sent through apduExchange. A
            // library exception surfaces as a PICCException carrying a fixed message.
            customModules.getTransceive().apduExchange(CustomModules.getUtility().append((byte) -94, (byte) pageNo, new byte[][]{data}));
        } catch (NxpNfcLibException e) {
            throw new PICCException(decodeString('\0', 2862, 35).intern());
        }
        int state = stateCounter;
        int step = state + 33;
        stateIndex = step % 128;
        int parity = step % 2;
        int stepEnd = state + 121;
        stateIndex = stepEnd % 128;
        int parityEnd = stepEnd % 2;
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\ubf4f', 2897, 13).intern());
    }

    @Override
    public void lockSUNCmacKey() {
        ILogger logger = customModules.getLogger();
        logger.log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 2910, 26).intern());
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\u7b32', 1966, 23).intern());
        // Byte 0 of page 61 holds three flags: bit 7 for the SUN CMAC key lock, bit 6 for the AES
        // key lock and bit 5 for blocking both. The reply must be exactly 4 bytes, because write
        // checks the data length. checkFlagNotSet is given bit 7 before the bit is set.
        byte[] configResp = fastRead(configPageAddress + 4, configPageAddress + 4);
        //validate existing data
        NTAG22xHelper.checkFlagNotSet((byte) (configResp[0] & (byte) (0x01 << 7)), (byte) (0x01 << 7), decodeString('\0', 2936, 30).intern());
        // Only bit 7 changes; the other bits of byte 0 and bytes 1 to 3 are written back as read.
        configResp[0] = (byte) (configResp[0] | ((byte) (0x01 << 7)));
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\uca11', 2966, 22).intern() + CustomModules.getUtility().dumpBytes(configResp));
        write(configPageAddress + 4, configResp);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\u49f9', 2988, 22).intern());
        int step = stateCounter + 25;
        stateIndex = step % 128;
        int parity = step % 2;
    }

    @Override
    public boolean isSUNCmacKeyLocked() {
        int step = stateIndex + 39;
        stateCounter = step % 128;
        int parity = step % 2;
        ILogger logger = customModules.getLogger();
        logger.log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 3010, 30).intern());
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\u7b32', 1966, 23).intern());
        byte[] configResp = fastRead(configPageAddress + 4, configPageAddress + 4);
        // Masks bit 7 and compares the result with (byte) 0x80, which is -128. Both sides are
        // bytes, so the sign does not disturb the test.
        configResp[0] = (byte) (configResp[0] & (byte) (0x01 << 7));
        boolean isSet = (configResp[0] == (byte) (0x01 << 7));
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 3040, 20).intern() + isSet);
        int stepEnd = stateIndex + 31;
        stateCounter = stepEnd % 128;
        if (stepEnd % 2 != 0) {
            int length = ((Object[]) null).length;
        }
        return isSet;
    }

    @Override
    public void lockAESKey() {
        ILogger logger = customModules.getLogger();
        logger.log(ILogger.LogLevel.DEBUG, TAG, decodeString('\ufde5', 3060, 22).intern());
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\u7b32', 1966, 23).intern());
        // Same read, check, set and write sequence as lockSUNCmacKey, applied to bit 6 (0x40) of
        // byte 0 of page 61.
        byte[] configResp = fastRead(configPageAddress + 4, configPageAddress + 4);
        //validate existing data - 0x40h
        NTAG22xHelper.checkFlagNotSet((byte) (configResp[0] & (byte) (0x01 << 6)), (byte) (0x01 << 6), decodeString('\0', 3082, 25).intern());
        configResp[0] = (byte) (configResp[0] | ((byte) (0x01 << 6)));
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\uca11', 2966, 22).intern() + CustomModules.getUtility().dumpBytes(configResp));
        write(configPageAddress + 4, configResp);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 3107, 18).intern());
        int step = stateIndex + 121;
        stateCounter = step % 128;
        int parity = step % 2;
    }

    @Override
    public boolean isAESKeyLocked() {
        int step = stateIndex + 73;
        stateCounter = step % 128;
        int parity = step % 2;
        ILogger logger = customModules.getLogger();
        logger.log(ILogger.LogLevel.DEBUG, TAG, decodeString('\uc93c', 3125, 26).intern());
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\u7b32', 1966, 23).intern());
        // True only when bit 6 of byte 0 of page 61 is set; the other bits are masked off first.
        byte[] configResp = fastRead(configPageAddress + 4, configPageAddress + 4);
        configResp[0] = (byte) (configResp[0] & (byte) (0x01 << 6));
        boolean isSet;
        if (configResp[0] == (byte) (0x01 << 6)) {
            int stepSet = stateIndex + 65;
            int state = stateCounter = stepSet % 128;
            int paritySet = stepSet % 2;
            isSet = true;
            int stepNext = state + 77;
            stateIndex = stepNext % 128;
            int parityNext = stepNext % 2;
        } else {
            isSet = false;
        }
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 3151, 16).intern() + isSet);
        int stepEnd = stateIndex + 5;
        stateCounter = stepEnd % 128;
        int parityEnd = stepEnd % 2;
        return isSet;
    }

    @Override
    public void blockLockingOfSUNCmacAndAESKeys() {
        ILogger logger = customModules.getLogger();
        logger.log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 3167, 43).intern());
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\u7b32', 1966, 23).intern());
        // Same read, check, set and write sequence, applied to bit 5 (0x20) of byte 0 of page 61.
        byte[] configResp = fastRead(configPageAddress + 4, configPageAddress + 4);
        //validate existing data - 0x20h
        NTAG22xHelper.checkFlagNotSet((byte) (configResp[0] & (byte) (0x01 << 5)), (byte) (0x01 << 5), decodeString('\uad4c', 3210, 47).intern());
        configResp[0] = (byte) (configResp[0] | (byte) (0x01 << 5));
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\uca11', 2966, 22).intern() + CustomModules.getUtility().dumpBytes(configResp));
        write(configPageAddress + 4, configResp);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\u7355', 3257, 39).intern());
        int step = stateIndex + 99;
        stateCounter = step % 128;
        if (step % 2 != 0) {
            int length = ((Object[]) null).length;
        }
    }

    @Override
    public boolean isLockingOfSUNCmacAndAESKeyIsBlocked() {
        int step = stateCounter + 115;
        stateIndex = step % 128;
        int parity = step % 2;
        ILogger logger = customModules.getLogger();
        logger.log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 3296, 48).intern());
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\u7b32', 1966, 23).intern());
        // Tests bit 5 of byte 0 of page 61, the flag that blockLockingOfSUNCmacAndAESKeys sets.
        byte[] configResp = fastRead(configPageAddress + 4, configPageAddress + 4);
        configResp[0] = (byte) (configResp[0] & (byte) (0x01 << 5));
        boolean isSet = (configResp[0] == (byte) (0x01 << 5)) ? true : false;
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 3344, 38).intern() + isSet);
        int stepEnd = stateIndex + 69;
        stateCounter = stepEnd % 128;
        int parityEnd = stepEnd % 2;
        return isSet;
    }

    @Override
    public void enableMirroring(boolean enable) {
        configBytes = null;
        int step = stateCounter + 77;
        stateIndex = step % 128;
        byte[] configResp;
        if (step % 2 != 0) {
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 3382, 24).intern());
            // Both branches read page 57 and toggle bit 7 of byte 0. Disabling clears the bit and
            // returns; enabling falls through and sets it, so 0x35 becomes 0xB5 and back. Only the
            // first four bytes are written, to page 57.
            configResp = readPage(configPageAddress);
            if (!enable) {
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 3422, 17).intern());
                configResp[0] = (byte) (configResp[0] & 0x7F);
                writePage((byte) configPageAddress, Arrays.copyOfRange(configResp, 0, 4));
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 3439, 23).intern());
                return;
            }
        } else {
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 26390, 47).intern());
            configResp = readPage(configPageAddress);
            if (!enable) {
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 3422, 17).intern());
                configResp[0] = (byte) (configResp[0] & 0x7F);
                writePage((byte) configPageAddress, Arrays.copyOfRange(configResp, 0, 4));
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 3439, 23).intern());
                return;
            }
        }
        int stepEnable = stateCounter + 69;
        stateIndex = stepEnable % 128;
        int parity = stepEnable % 2;
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\u3501', 3406, 16).intern());
        configResp[0] = (byte) (configResp[0] | 0x80);
        writePage((byte) configPageAddress, Arrays.copyOfRange(configResp, 0, 4));
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 3439, 23).intern());
    }

    @Override
    public void enableMirroring(NTag210.MirrorType mirrorType, int mirrorPosition, byte startPage) {
        // Mirroring by type and position is not available on this class; the on/off, byte and page
        // setters are the ones that act.
        throw new UsageException(decodeString('\uac6b', 3462, 67).intern());
    }

    @Override
    public void setMirrorByte(int byteToSet) {
        configBytes = null;
        int step = stateCounter + 53;
        stateIndex = step % 128;
        int parity = step % 2;
        // checkMirrorByte validates the value first; the code below handles 0 to 3.
        NTAG22xHelper.checkMirrorByte(byteToSet);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\u0a94', 3529, 16).intern());
        byte[] configResp = readPage(configPageAddress);
        // The 0xE7 mask clears bits 3 and 4 of byte 0, and the value is then ORed in shifted left
        // by 3. So 1 gives 0x08, 2 gives 0x10, 3 gives 0x18, and 0 leaves both bits clear.
        configResp[0] = (byte) (configResp[0] & (byte) (0xE7));
        if (byteToSet == 1) {
            int stepSet = stateCounter + 83;
            stateIndex = stepSet % 128;
            if (stepSet % 2 == 0) {
                configResp[0] = (byte) (configResp[0] | (byte) (0x5B));
            } else {
                configResp[0] = (byte) (configResp[0] | (byte) (0x08));
            }
        } else if (byteToSet == 2) {
            int stepSet = stateIndex + 67;
            stateCounter = stepSet % 128;
            if (stepSet % 2 != 0) {
                configResp[0] = (byte) (configResp[0] | (byte) (0x5A));
            } else {
                configResp[0] = (byte) (configResp[0] | (byte) (0x10));
            }
        } else if (byteToSet == 3) {
            configResp[0] = (byte) (configResp[0] | (byte) (0x18));
        }
        writePage((byte) configPageAddress, Arrays.copyOfRange(configResp, 0, 4));
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 3545, 21).intern());
    }

    @Override
    public void setMirrorPage(int page) {
        configBytes = null;
        int step = stateCounter + 33;
        stateIndex = step % 128;
        int parity = step % 2;
        NTAG22xHelper.checkMirrorPage(page);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\ue043', 3566, 16).intern());
        byte[] configResp = readPage(configPageAddress);
        // Byte 2 of page 57 takes the page number narrowed to a byte, after checkMirrorPage has
        // run.
        configResp[2] = (byte) page;
        writePage((byte) configPageAddress, Arrays.copyOfRange(configResp, 0, 4));
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 3582, 21).intern());
        int stepEnd = stateCounter + 17;
        stateIndex = stepEnd % 128;
        if (stepEnd % 2 == 0) {
            int length = ((Object[]) null).length;
        }
    }

    @Override
    public byte getMirrorPage() {
        int step = stateCounter + 103;
        stateIndex = step % 128;
        int parity = step % 2;
        byte[] configResp = readPage(configPageAddress);
        // Returns byte 2 of page 57 as a signed byte, so values above 127 come back negative. The
        // page is read fresh on each call rather than from configBytes.
        byte page = configResp[2];
        int stepEnd = stateCounter + 39;
        stateIndex = stepEnd % 128;
        int parityEnd = stepEnd % 2;
        return page;
    }

    @Override
    public int getMirrorByte() {
        byte mirrorByte = readPage(configPageAddress)[0];
        // ORing with 0xE7 forces every bit except 3 and 4 to one. That leaves four possible
        // values, which decode back to setMirrorByte's input: 0xE7 is 0, 0xEF is 1, 0xF7 is 2 and
        // 0xFF is 3.
        mirrorByte = (byte) (mirrorByte | 0xE7);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 3603, 27).intern() + mirrorByte);
        if (mirrorByte == (byte) 0xE7) {
            int step = stateIndex + 17;
            stateCounter = step % 128;
            int parity = step % 2;
            return 0;
        } else if (mirrorByte == (byte) 0xEF) {
            return 1;
        } else if (mirrorByte == (byte) 0xF7) {
            int step = stateCounter + 25;
            stateIndex = step % 128;
            int parity = step % 2;
            return 2;
        }
        return 3;
    }

    @Override
    public void setNegativePwdLimit(byte nfcCounterNegLimit) {
        // Only the AES variant setNegativeAESLimit acts on this class; this call always throws
        // UsageException.
        throw new UsageException(decodeString('\ud01b', 3630, 55).intern());
    }

    @Override
    public void setNegativeAESLimit(int nfcCounterNegLimit) {
        configBytes = null;
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\ue0f3', 3685, 22).intern());
        // The limit is split into a low byte, bpc, and a high part, upperbitset. They are stored
        // in bytes 2 and 3 of page 58.
        NTAG22xHelper.checkNegativeLimit(nfcCounterNegLimit);
        byte[] configResp;
        byte upperbitset;
        byte bpc = (byte) nfcCounterNegLimit;
        // A limit from 256 to 511 gives high part 1 and low byte limit - 256; for 300 that is 1
        // and 44.
        if (nfcCounterNegLimit > 255 && nfcCounterNegLimit <= 511) {
            int step = stateCounter + 53;
            stateIndex = step % 128;
            upperbitset = 1;
            bpc = (byte) ((step % 2 == 0) ? nfcCounterNegLimit - 27110 : nfcCounterNegLimit - 256);
        } else {
            int state = stateIndex;
            if (nfcCounterNegLimit > 511) {
                int step = stateCounter + 121;
                state = step % 128;
                stateIndex = state;
                int parity = step % 2;
            }
            // A limit from 512 to 767 gives high part 2 and low byte limit - 512, so 600 becomes 2
            // and 88.
            if (nfcCounterNegLimit > 511 && nfcCounterNegLimit <= 767) {
                upperbitset = 2;
                bpc = (byte) (nfcCounterNegLimit - 512);
                state += 125;
                stateCounter = state % 128;
                int parity = state % 2;
            } else if (nfcCounterNegLimit > 767 && nfcCounterNegLimit <= 1022) {
                int step = stateCounter + 11;
                stateIndex = step % 128;
                if (step % 2 != 0) {
                    upperbitset = 3;
                    bpc = (byte) (nfcCounterNegLimit - 768);
                } else {
                    upperbitset = 5;
                    bpc = (byte) (nfcCounterNegLimit << 3677);
                }
            } else {
                // Limits up to 255 keep high part 0, and bpc is the plain narrowed value, so 100
                // is stored as 0x64 and 0.
                upperbitset = 0;
            }
        }
        // Page 58 is read and only bytes 2 and 3 are replaced. Bytes 0 and 1 are kept, including
        // the bits that enableAesProtection and lockTheConfiguration set in byte 0.
        configResp = readPage(configPageAddress + 1);
        configResp[2] = bpc;
        configResp[3] = upperbitset;
        writePage(configPageAddress + 1, Arrays.copyOfRange(configResp, 0, 4));
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\udd5f', 3707, 27).intern());
    }

    @Override
    public void setAESProtectionForReadWriteAccess(boolean setAesProtectionForReadWriteAccess) {
        configBytes = null;
        int step = stateIndex + 81;
        stateCounter = step % 128;
        int parity = step % 2;
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 3734, 37).intern());
        // Reads from page 57 but uses bytes 4 to 7, which are page 58, so at least 8 bytes must
        // come back. Bit 7 of byte 4 is set or cleared, the same bit enableAesProtection changes,
        // and only page 58 is written.
        byte[] configResp = readPage(configPageAddress);
        byte[] resp = Arrays.copyOfRange(configResp, 0, configResp.length);
        if (setAesProtectionForReadWriteAccess) {
            resp[4] = (byte) (resp[4] | (byte) (0x80));
        } else {
            resp[4] = (byte) (resp[4] & (byte) (0x7F));
        }
        writePage(configPageAddress + 1, Arrays.copyOfRange(resp, 4, 8));
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 3771, 42).intern());
        int stepEnd = stateIndex + 99;
        stateCounter = stepEnd % 128;
        int parityEnd = stepEnd % 2;
    }

    @Override
    public void setPwdProtectionForReadWriteAccess(boolean setPwdProtectionForReadWriteAccess) {
        throw new UsageException(decodeString('\0', 3813, 62).intern());
    }

    @Override
    public void setNfcCounterLimit(byte[] value) {
        int step = stateCounter + 115;
        stateIndex = step % 128;
        int parity = step % 2;
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\u4e29', 3875, 22).intern());
        // value must have at least three bytes, which are stored in reverse order into page 63.
        // For example, value {0x00, 0x01, 0xF4} puts 0xF4, 0x01, 0x00 into bytes 0 to 2, and byte
        // 3 keeps the value read.
        byte[] lockByte = readPage(configPageAddress + 6);
        lockByte[0] = value[2];
        lockByte[1] = value[1];
        lockByte[2] = value[0];
        writePage(configPageAddress + 6, Arrays.copyOfRange(lockByte, 0, 4));
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\u6b10', 3897, 26).intern());
        int stepEnd = stateIndex + 93;
        stateCounter = stepEnd % 128;
        if (stepEnd % 2 != 0) {
            int fault = 54 / 0;
        }
    }

    @Override
    public boolean verifySunCmac(byte[] aesKey, byte[] utbytes, byte[] readCmacConfigByte) {
        // Checks the inputs, then builds an AES key from the 16 utbytes and computes a CMAC over
        // the aesKey bytes with it. The CMAC is truncated to 8 bytes and compared with the 8 bytes
        // read from the tag.
        NTAG22xHelper.checkNotNull(aesKey, decodeString('\u28a1', 3923, 38).intern());
        NTAG22xHelper.checkLength(utbytes, 16, decodeString('\u7273', 3961, 20).intern());
        NTAG22xHelper.checkLength(readCmacConfigByte, 8, decodeString('\0', 3981, 36).intern());
        ILogger logger = customModules.getLogger();
        logger.log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 4017, 31).intern() + decodeString('\u092c', 4062, 16).intern() + CustomModules.getUtility().dumpBytes(readCmacConfigByte));
        // ECB mode here, unlike the CBC gram that the constructor keeps for authenticate.
        ICryptoGram aesEcbCrypto = customModules.getCrypto().getAESCrypto(ICrypto.CryptAlgoMode.ECB);
        IKeyData keyData = aesEcbCrypto.getKeyInfo(utbytes);
        byte[] cmacByte = aesEcbCrypto.getCMAC(keyData, aesKey);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\uce10', 4078, 24).intern() + CustomModules.getUtility().dumpBytes(cmacByte));
        int i = 1;
        int j = 0;
        // keeps every second byte of the CMAC
        while (i < 16) {
            int step = stateCounter + 53;
            int state = step % 128;
            stateIndex = state;
            if (step % 2 != 0) {
                cmacByte[j] = cmacByte[i];
                i = i + 2;
                j++;
            } else {
                cmacByte[j] = cmacByte[i];
                i = i + 87;
                j = j + 27;
            }
            state += 35;
            stateCounter = state % 128;
            int parity = state % 2;
        }
        // The odd-index walk has moved the former bytes 1, 3, 5 and so on to positions 0 to 7, and
        // this copy drops the rest. A 16-byte CMAC c0..c15 therefore reduces to c1 c3 c5 c7 c9 c11
        // c13 c15.
        cmacByte = Arrays.copyOfRange(cmacByte, 0, 8);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 4102, 16).intern() + CustomModules.getUtility().dumpBytes(cmacByte));
        // Arrays.equals needs equal length and equal content, so a readCmacConfigByte that differs
        // in any of its 8 bytes gives false.
        return Arrays.equals(readCmacConfigByte, cmacByte);
    }

    // decodes a string from the packed table
    private static String decodeString(char key, int startIndex, int length) {
        // Char i is key ^ decodeTable[startIndex + i] ^ (i * xorKey), narrowed to 16 bits.
        // startIndex + length must not exceed the table's 4118 chars. All callers intern the
        // result, so repeated decodes of the same slice share one String.
        char[] dest = new char[length];
        for (int i = 0; i < length; i++) {
            int current = stateIndex;
            int step = current + 117;
            stateCounter = step % 128;
            int parity = step % 2;
            dest[i] = (char) (key ^ decodeTable[startIndex + i] ^ i * xorKey);
            int stepEnd = current + 67;
            stateCounter = stepEnd % 128;
            int parityEnd = stepEnd % 2;
        }
        return new String(dest);
    }

    /**
     * Both fields are set once by initDecodeTable in the static initializer and read by
     * decodeString; decodeTable holds 4118 chars.
     */
    private static long xorKey;
    private static char[] decodeTable;

    // rolling state that selects the branches taken throughout this class
    private static int stateIndex = 1;
    private static int stateCounter = 0;

    static
    {
        // Runs when the class is initialised, before the constructor or any static method can call
        // decodeString.
        initDecodeTable();
        int step = stateCounter + 33;
        stateIndex = step % 128;
        if (step % 2 == 0) {
            int length = ((Object[]) null).length;
        }
    }

    static void initDecodeTable(){
        try {

            // The bytes are read as big-endian chars, two bytes per char, and 4118 chars are
            // copied. The source must therefore supply at least 8236 bytes; otherwise get throws
            // BufferUnderflowException, which is rethrown below.
            byte key[] = "".getBytes("ISO-8859-1");
            xorKey=-5237095736886395428L;
            char[] base = new char[4118];
            ByteBuffer.wrap(key).asCharBuffer().get(base, 0, 4118);
            decodeTable=base;

        }
         catch (Throwable callStack){
            // Any failure, checked or not, propagates and makes class initialisation fail; later
            // uses of the class then get NoClassDefFoundError.
            throw rethrow(callStack);
        }
    }

    /**
     * Throws its argument as it is: the unchecked cast to T is erased, so a checked exception
     * passes without being declared or wrapped. The RuntimeException return type lets callers
     * write throw rethrow(e), so the compiler treats the path as ending.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T
    {
        throw (T) throwable;
    }

    @Override
    final void onExchange(int length, boolean manageConn)
    {
        int step = stateCounter + 63;
        stateIndex = step % 128;
        if (step % 2 == 0) {
            int fault = 2 / 0;
        }
    }

}
