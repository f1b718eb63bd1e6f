/*
 * Verifies the MAC that a card appends to a Secure Dynamic Messaging message, with one method for
 * AES mode and one for LRP mode. Each builds a session vector from fixed header bytes, the UID and
 * the read counter passed through reverseBytes. It MACs that vector under the SDM session key to
 * get a MAC key, then MACs the message under that key. It keeps bytes 1, 3, … 15 of the result and
 * compares those eight bytes with the received MAC. The AES path sends a null or empty message to
 * a routine that computes an empty-input CMAC directly with a JCE cipher, and every method reads
 * and updates two shared static counters whose parity picks between branches.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IUtility;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * An assisting class for Secure Dynamic Messaging verification
 *
 */
class SUNMessageUtility {
    /**
     * Shared counter that every method updates modulo 128; together with exchangeState its parity
     * decides which branch several steps take, so its value carries over from one call to the
     * next.
     */
    private static int stateIndex;
    private static int exchangeState = 1;
    /**
     * Character source that decode reads from, starting at each call's offset.
     */
    private static char[] decodeTable = {};

    /**
     * Mixing constant that decode multiplies by the character index and XORs into each character.
     */
    private static long decodeKey = -1996289443563336738L;

    /**
     * Returns true only when receivedCmac equals the eight-byte truncated CMAC of message; when
     * message is null or empty, the result comes from handleEmptyInputDataCMACCalculation instead.
     */
    static boolean verifySecureDynamicMessagingMacAESMode(CustomModules customModules, byte[] message,
                                                          byte[] uid, byte[] readCounterLsbFirst,
                                                          byte[] sDMSessionKey, byte[] receivedCmac) {
        // Start index of the odd-byte truncation further down; beginning at 1 keeps bytes 1, 3, …
        // 15.
        int index = 1;

        // Six fixed header bytes that start the session vector; with a 7-byte UID and a 3-byte
        // counter the vector is 6 + 7 + 3 = 16 bytes, and no UID length is checked.
        byte[] data = new byte[]{0x3C, (byte) 0xC3, 0x00, 0x01, 0x00, (byte) 0x80};
        if (uid != null) {
            if (uid.length > 0) {
                int state = stateIndex + 103;
                exchangeState = state % 128;
                // The counter's parity picks between two append calls; the even branch passes a
                // four-slot array whose last two slots stay null.
                if (state % 2 == 0) {
                    IUtility utility = CustomModules.getUtility();
                    byte[][] parts = new byte[4][];
                    parts[0] = data;
                    parts[1] = uid;
                    data = utility.append(parts);
                } else {
                    data = CustomModules.getUtility().append(new byte[][]{data, uid});
                }
            }
        }
        if (readCounterLsbFirst != null) {
            if (readCounterLsbFirst.length > 0) {
                int state = exchangeState + 73;
                stateIndex = state % 128;
                // The counter is appended after the UID, or straight after the header when the UID
                // is null or empty.
                data = CustomModules.getUtility().append(new byte[][]{data,
                        CustomModules.getUtility().reverseBytes(readCounterLsbFirst)});
            }
        }
        // Debug log of the session vector in hex; the tag and prefix strings come from decode.
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decode('\0', 0, 11).intern(),
                decode('\0', 11, 17).intern() + CustomModules.getUtility().byteToHexString(data));
        ICryptoGram cryptogram = customModules.getCrypto().getAESCrypto(ICrypto.CryptAlgoMode.ECB);
        // The vector is padded with METHOD1 before the CMAC, so the MAC covers the padded bytes.
        byte[] dataWithPadding = cryptogram.addPadding(data, ICryptoGram.PaddingMethod.METHOD1, 0);
        IKeyData keySDMSessionKey = cryptogram.getKeyInfo(sDMSessionKey);
        // The first CMAC, under the SDM session key, yields the per-message MAC key that the rest
        // of the method uses.
        byte[] cmac = cryptogram.getCMAC(keySDMSessionKey, dataWithPadding);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decode('\0', 0, 11).intern(),
                decode('\0', 28, 17).intern() + CustomModules.getUtility().byteToHexString(cmac));
        // The same raw cmac bytes are wrapped here for the non-empty path and passed unwrapped to
        // the empty-input routine.
        IKeyData cmacKeyData = cryptogram.getKeyInfo(cmac);
        if (message != null) {
            int state = exchangeState + 51;
            stateIndex = state % 128;
            // Set to true when message has no bytes; both a null and an empty message skip the
            // block below and reach the empty-input fallback.
            boolean empty;
            if (state % 2 != 0) {
                int length = message.length;
                // always throws a NullPointerException
                int unused = ((Object[]) null).length;
                empty = length == 0;
            } else {
                empty = message.length == 0;
            }
            if (!empty) {
                byte[] cmacData = cryptogram.getCMAC(cmacKeyData, message);
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, decode('\0', 0, 11).intern(),
                        decode('\0', 45, 21).intern() + CustomModules.getUtility().byteToHexString(cmacData));
                // keep every second byte of the CMAC
                int index2 = 0;
                // Compacts the CMAC in place, keeping odd-indexed bytes: index 1 goes to 0, 3 to
                // 1, and so on until 15 goes to 7, then index 17 ends the loop; index2 stays
                // behind index, so no source byte is overwritten before it is read.
                while (index < 16) {
                    cmacData[index2] = cmacData[index];
                    index += 2;
                    index2++;
                }
                byte[] shortCmac = Arrays.copyOfRange(cmacData, 0, 8);
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, decode('\0', 0, 11).intern(),
                        decode('\ub49c', 66, 23).intern() + CustomModules.getUtility().byteToHexString(shortCmac));
                // Arrays.equals returns false for a null receivedCmac or one whose length is not
                // 8.
                return Arrays.equals(receivedCmac, shortCmac);
            }
        }
        // Reached when message is null or empty; the raw cmac serves as the key of an empty-input
        // CMAC.
        boolean result = handleEmptyInputDataCMACCalculation(cmac, receivedCmac);
        int state = exchangeState + 43;
        stateIndex = state % 128;
        return result;
    }

    /**
     * Computes the CMAC of a zero-length message under key: it encrypts a zero block to get L,
     * shifts L left one bit and XORs in Rb when L's top bit was set to get K1, and repeats the
     * step on K1 to get K2. It then encrypts K2 XOR the 0x80 00…00 padding block and truncates the
     * result to bytes 1, 3, … 15.
     */
    private static boolean handleEmptyInputDataCMACCalculation(byte[] key, byte[] receivedCmac) {
        byte[] subKey1 = new byte[16];
        byte[] kBlock = new byte[16];
        // Rb constant 0x87 in the last byte, XORed in whenever a shift carries a bit out of the
        // top.
        byte[] RB = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0x87};

        // Padding block for an empty message: a single 1 bit followed by zeros.
        byte[] MSB = {((byte) 0x80), 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        try {
            Cipher cipher = Cipher.getInstance(decode('\0', 89, 4).intern() + ICrypto.CryptAlgoMode.ECB.toString()
                    + decode('\u6b54', 93, 10).intern());
            // The key bytes go straight into SecretKeySpec, and a length the cipher rejects raises
            // InvalidKeyException, which is handled below.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, decode('\u58ca', 103, 3).intern()));

            byte[] l = cipher.doFinal(new byte[cipher.getBlockSize()]);
            System.arraycopy(CustomModules.getUtility().shiftOneBitLeft(l), 0, subKey1, 0, 16);
            // The test reads L's top bit before the shift, because the shifted copy in subKey1 has
            // already lost it.
            if ((l[0] & 0x80) != 0) {
                subKey1 = CustomModules.getUtility().xor(subKey1, RB);
            }
            System.arraycopy(CustomModules.getUtility().shiftOneBitLeft(subKey1), 0, kBlock, 0, subKey1.length);
            if ((subKey1[0] & 0x80) != 0) {
                int state = stateIndex + 25;
                exchangeState = state % 128;
                kBlock = CustomModules.getUtility().xor(kBlock, RB);
            }

            byte[] dofinal = cipher.doFinal(CustomModules.getUtility().xor(kBlock, MSB));
            int i = 1;
            int j = 0;
            // On the even-parity branch each pass copies dofinal[i] to dofinal[j] with i stepping
            // by 2 and j by 1, the same odd-byte compaction as the AES path; the shared counters
            // choose the branch on each pass.
            while (i < 16) {
                int previousState = exchangeState;
                int state = previousState + 39;
                stateIndex = state % 128;
                if (state % 2 != 0) {
                    dofinal[j] = dofinal[i];
                    i += 10;
                    j += 13;
                } else {
                    dofinal[j] = dofinal[i];
                    i += 2;
                    j++;
                }
                previousState += 31;
                stateIndex = previousState % 128;
            }
            byte[] shortCmac = Arrays.copyOfRange(dofinal, 0, 8);
            return Arrays.equals(receivedCmac, shortCmac);
        } catch (IllegalBlockSizeException illegalBlockSizeException) {
            throw new com.ralvelor.nfclib.exceptions.SecurityException(illegalBlockSizeException.getMessage());
        } catch (BadPaddingException badPaddingException) {
            throw new com.ralvelor.nfclib.exceptions.SecurityException(badPaddingException.getMessage());
        } catch (InvalidKeyException invalidKeyException) {
            throw new com.ralvelor.nfclib.exceptions.SecurityException(invalidKeyException.getMessage());
        } catch (NoSuchPaddingException noSuchPaddingException) {
            throw new com.ralvelor.nfclib.exceptions.SecurityException(noSuchPaddingException.getMessage());
        } catch (NoSuchAlgorithmException noSuchAlgorithmException) {
            throw new com.ralvelor.nfclib.exceptions.SecurityException(noSuchAlgorithmException.getMessage());
        }
    }

    /**
     * LRP variant: it MACs the session vector under sDMSessionKey with Lrp_CMAC, uses that output
     * as the key for a second Lrp_CMAC over dPICC, then truncates and compares as the AES path
     * does.
     */
    static boolean verifySecureDynamicMessagingMacLRPMode(CustomModules customModules, byte[] dPICC, byte[] uid,
                                                          byte[] readCounterLsbFirst, byte[] sDMSessionKey,
                                                          byte[] receivedCmac) {
        byte[] uidData;
        int state = exchangeState + 117;
        stateIndex = state % 128;
        if (state % 2 != 0) {
            uidData = new byte[23];
            uidData[0] = 0x00;
            uidData[1] = 0x01;
            uidData[4] = 0x00;
            uidData[2] = 0x2C;
        } else {
            // On this branch the vector is 16 bytes with a 4-byte header, leaving offsets 4 to 13
            // for the UID and counter and 14 to 15 for fixed bytes.
            uidData = new byte[16];
            uidData[0] = 0x00;
            uidData[1] = 0x01;
            uidData[2] = 0x00;
            uidData[3] = (byte) 0x80;
        }
        if (uid != null) {
            if (uid.length > 0) {
                // The UID is copied at offset 4; a UID plus counter longer than the space left
                // makes arraycopy throw IndexOutOfBoundsException.
                System.arraycopy(uid, 0, uidData, 4, uid.length);
                int state1 = exchangeState + 97;
                stateIndex = state1 % 128;
            }
        }

        if (readCounterLsbFirst != null) {
            int state1 = stateIndex + 49;
            exchangeState = state1 % 128;
            if (readCounterLsbFirst.length > 0) {
                byte[] reversedCounter = CustomModules.getUtility().reverseBytes(readCounterLsbFirst);
                int uidLength;
                if (uid != null) {
                    uidLength = uid.length;
                } else {
                    int state2 = exchangeState + 125;
                    stateIndex = state2 % 128;
                    uidLength = 0;
                }
                // The counter is placed right after the UID, at offset 4 when the UID is null; for
                // example, with a 7-byte UID a 3-byte counter fills offsets 11 to 13.
                System.arraycopy(reversedCounter, 0, uidData, 4 + uidLength, reversedCounter.length);
                int state2 = exchangeState + 7;
                stateIndex = state2 % 128;
            }
        }
        // These fixed trailer bytes are written last, so they overwrite anything the copies above
        // placed at offsets 14 and 15.
        uidData[14] = 0x1E;
        uidData[15] = (byte) 0xE1;
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decode('\0', 0, 11).intern(),
                decode('\u2c2e', 106, 22).intern() + CustomModules.getUtility().byteToHexString(uidData));
        Lrp_CMAC lrpCmac = new Lrp_CMAC(sDMSessionKey, 0);
        byte[] sdmMacInputIv = lrpCmac.doMac(uidData);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decode('\0', 0, 11).intern(),
                decode('\u23b0', 128, 23).intern() + CustomModules.getUtility().byteToHexString(sdmMacInputIv));
        lrpCmac = new Lrp_CMAC(sdmMacInputIv, 0);
        byte[] sdmMac = lrpCmac.doMac(dPICC);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decode('\0', 0, 11).intern(),
                decode('\0', 151, 5).intern() + CustomModules.getUtility().byteToHexString(sdmMac));
        int i = 1;
        int j = 0;
        // On the odd-parity branch this keeps bytes 1, 3, … 15 in positions 0 to 7, as in the AES
        // path; the shared counters choose the branch on each pass.
        while (i < 16) {
            int state1 = stateIndex + 1;
            exchangeState = state1 % 128;
            if (state1 % 2 == 0) {
                sdmMac[j] = sdmMac[i];
                i += 40;
                j += 59;
            } else {
                sdmMac[j] = sdmMac[i];
                i += 2;
                j++;
            }
        }
        byte[] shortMac = Arrays.copyOfRange(sdmMac, 0, 8);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decode('\0', 0, 11).intern(),
                decode('\u4647', 156, 7).intern() + CustomModules.getUtility().byteToHexString(shortMac));
        return Arrays.equals(receivedCmac, shortMac);
    }

    /**
     * Builds a string of length characters from decodeTable starting at offset; on the odd-parity
     * branch each character is the table entry XOR index * decodeKey XOR key.
     */
    private static String decode(char key, int offset, int length) {
        char[] result = new char[length];
        int state = stateIndex + 71;
        exchangeState = state % 128;
        int index = 0;
        while (index < length) {
            int state1 = stateIndex + 117;
            exchangeState = state1 % 128;
            if (state1 % 2 == 0) {
                result[index] = (char) (int) (decodeTable[offset >> index] % (index - decodeKey) | key);
                index += 81;
            } else {
                result[index] = (char) (int) (decodeTable[offset + index] ^ index * decodeKey ^ key);
                index++;
            }
        }
        return new String(result);
    }
}
