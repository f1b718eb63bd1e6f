/*
 * Computes a CMAC over a message with the cipher, mode and utility inherited from
 * CipherCryptoGram, using a one-block (16-byte) threshold for padding. getNISTCMAC pads the
 * message and derives two subkeys from an enciphered zero block. It masks the last block, chains
 * all blocks through the cipher by hand and returns the last output. Intermediate values are
 * passed to utility.dumpBytes along the way, each preceded by a decodeString call whose result is
 * discarded. Cipher exceptions become the library's SecurityException.
 */
package com.ralvelor.nfclib.defaultimpl;

import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IUtility;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.Provider;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;

final class NistCmacCalculator extends CipherCryptoGram {

    /** Encoded characters of the debug labels */
    private static char[] decodeTable = new char[0];

    /** Multiplier used when decoding the debug labels */
    private static long decodeKey = -687603085985731540L;

    /**
     * constructor
     */
    public NistCmacCalculator(ICrypto.CryptAlgoMode crytoAlgo, IUtility uti, Provider prov) {
        super(crytoAlgo, uti, prov);
    }



    /**
     * constructor
     */
    public NistCmacCalculator(ICrypto.CryptAlgoMode crytoAlgo, IUtility uti) {
        super(crytoAlgo, uti);
    }

    @Override
    public final byte[] getNISTCMAC(IKeyData key, byte[] message, byte[] IV){
        // The key must be a KeyData, or this cast throws ClassCastException.
        Key keyToUse = ((KeyData) key).getKey();
        int blockSize = cipher.getBlockSize();
        // A null IV means a zero starting block; IV is rebound to each cipher output, so the
        // caller's array is not written.
        if (IV == null){
            IV = new byte[cipher.getBlockSize()];
            Arrays.fill(IV, (byte) 0x00);
        }
        // length of the message before padding; an empty message is padded as a partial block
        int originalLength = message == null ? 0 : message.length;
        // A null or empty message becomes a zero-filled 16-byte block while originalLength stays
        // 0, so the 0x80 marker lands at index 0 and the block is masked with the second subkey.
        if (!(message != null) || (message.length == 0)){
            message = new byte[16];
        }

        // A short message is passed with 16 - length as the pad count, for example 11 for a 5-byte
        // message.
        if(message.length < 16){
            message = this.addPadding(message, ICryptoGram.PaddingMethod.METHOD1, 16 - message.length);
        } else {
            // a copy with room for the 0x80 padding up to the next whole block
            message = this.addPadding(message, ICryptoGram.PaddingMethod.METHOD1, 0);
        }

        byte[] L = new byte[blockSize], Lu = new byte[blockSize];

        try {
            // a CBC cipher starts from a zero vector, so that each block below is enciphered alone
            if (mode == ICrypto.CryptAlgoMode.CBC)
                cipher.init(Cipher.ENCRYPT_MODE, keyToUse, new IvParameterSpec(new byte[blockSize]));
            else
                cipher.init(Cipher.ENCRYPT_MODE, keyToUse);

            // The enciphered all-zero block is the source of both subkeys.
            byte[] flag = cipher.doFinal(new byte[blockSize]);

            decodeString('\u23a1', 3, 0).intern();
            utility.dumpBytes(flag);

            System.arraycopy(utility.shiftOneBitLeft(flag), 0, L, 0, blockSize);

            // tempHex is 0x33 exactly when the top bit of the enciphered zero block is set, so the
            // test below amounts to checking that bit.
            int tempHex = (((flag[0] & 0x80) != 0) ? 0x33 : 0x4f);
            if (tempHex != 0x4f) {
                // The nested test picks 0x87 for 16-byte blocks and 0x1b for any other size.
                L[blockSize - 1] ^= (blockSize == 16 ? 0 : 1) != 1 ? 0x87 : 0x1b;
            }

            decodeString('\0', 3, 3).intern();
            utility.dumpBytes(L);

            // A message of 16 bytes or more that fills its blocks exactly is masked with L alone;
            // 32 bytes with 16-byte blocks masks bytes 16 to 31.
            if (originalLength >= 16 && originalLength % blockSize == 0) {
                byte[] C = utility.xor(Arrays.copyOfRange(message, message.length - blockSize, message.length), L);
                System.arraycopy(C, 0, message, message.length - blockSize, blockSize);
                decodeString('\0', 12, 6).intern();
                decodeString('\0', 3, 18).intern();
                utility.dumpBytes(Lu);
            } else {
                // Any other length gets the 0x80 marker right after the data; a 20-byte message
                // has it at index 20, and its second block is masked with Lu.
                message[originalLength] = (byte) 0x80;
                decodeString('\u0d95', 8, 21).intern();

                // Lu is L doubled the same way, with the reduction applied when L's top bit is
                // set.
                System.arraycopy(utility.shiftOneBitLeft(L), 0, Lu, 0, blockSize);

                if ((L[0] & 0x80) != 0) {
                    Lu[blockSize - 1] ^= (blockSize != 16) ? 0x1b : 0x87;
                }

                decodeString('\0', 3, 18).intern();
                utility.dumpBytes(Lu);
                byte[] O = utility.xor(Arrays.copyOfRange(message, message.length - blockSize, message.length), Lu);
                System.arraycopy(O, 0, message, message.length - blockSize, blockSize);
                decodeString('\ub8cf', 7, 29).intern();
                utility.dumpBytes(message);
            }
            // Each block is XORed with the previous output and enciphered alone, which gives the
            // CBC chaining by hand.
            for(int i = 0; i < message.length; i +=blockSize ){
                    IV = cipher.doFinal(utility.xor(IV, Arrays.copyOfRange(message, i, i + blockSize)));
            }

            decodeString('\0', 5, 36).intern();
            utility.dumpBytes(IV);
            // The tag is the full last cipher block.
            return IV;
        } catch (IllegalBlockSizeException e){
            throw new com.ralvelor.nfclib.exceptions.SecurityException(e.getMessage());
        } catch (BadPaddingException e1) {
            throw new com.ralvelor.nfclib.exceptions.SecurityException(e1.getMessage());
        } catch(InvalidKeyException e2) {
            throw new com.ralvelor.nfclib.exceptions.SecurityException(e2.getMessage());
        } catch(InvalidAlgorithmParameterException e3) {
            throw new com.ralvelor.nfclib.exceptions.SecurityException(e3.getMessage());
        }
    }

    /**
     * Builds a string of length characters by XORing each decodeTable entry from offset onward
     * with index * decodeKey and with version.
     */
    private static String decodeString(char version, int length, int offset){
        char[] DataText = new char[length];
        for (int index = 0; index < length; index++){
            DataText[index] = (char) (decodeTable[offset + index] ^ index * decodeKey ^ version);
        }
        String msg = new String(DataText);
        return msg;
    }
}
