/*
 * Computes a CMAC-style tag over a message with the cipher, mode and utility held by the
 * CryptoGramCipher base class. getCMAC pads the message and derives two subkeys by enciphering a
 * zero block and doubling the result. It masks the last block with one of the subkeys, chains
 * every block through the cipher by hand and returns the final block. Cipher exceptions are
 * rethrown as the library's SecurityException.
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

final class CmacCalculator extends CryptoGramCipher {

    CmacCalculator(ICrypto.CryptAlgoMode cryptAlgoMode,IUtility util) {
        super(cryptAlgoMode, util);
    }


    CmacCalculator(ICrypto.CryptAlgoMode cryptAlgoMode, IUtility util, Provider provider) {
        super(cryptAlgoMode, util, provider);
    }

    @Override
    public final byte[] getCMAC(IKeyData key, byte[] message, byte[] iV) {

        // The key must be a KeyData; any other IKeyData implementation fails this cast with a
        // ClassCastException.
        Key keyToUse = ((KeyData) key).getKey();
        // A null vector means a zero starting block; the caller's array is never written, because
        // iV is rebound to each new cipher output.
        if (iV == null) {
            iV = new byte[cipher.getBlockSize()];
            Arrays.fill(iV, (byte) 0x00);
        }
        // length of the message before padding
        int originalLength = message.length;
        // Messages shorter than 32 bytes always take the partial-block branch below, even a whole
        // 16-byte block, which then gets its 0x80 marker at index 16.
        if(message.length < 32){
            message = this.addPadding(message, ICryptoGram.PaddingMethod.METHOD1, 32 - message.length);
        } else {
            // a copy with room for the 0x80 padding up to the next whole block
            message = this.addPadding(message, ICryptoGram.PaddingMethod.METHOD1, 0);
        }

        byte[] L = new byte[cipher.getBlockSize()], Lu = new byte[cipher.getBlockSize()];

        try {

            // a CBC cipher starts from a zero vector, so that each block below is enciphered alone
            if (mode == ICrypto.CryptAlgoMode.CBC)
                cipher.init(Cipher.ENCRYPT_MODE, keyToUse, new IvParameterSpec(new byte[cipher.getBlockSize()]));
            else
                cipher.init(Cipher.ENCRYPT_MODE, keyToUse);
            int blockSize = cipher.getBlockSize();

            // Enciphering an all-zero block gives the value both subkeys are derived from.
            byte[] flag = cipher.doFinal(new byte[blockSize]);
            // L is the first subkey: the enciphered zero block shifted left one bit, with the
            // reduction below applied when a bit carried out of the top.
            System.arraycopy(utility.shiftOneBitLeft(flag), 0, L, 0, blockSize);

            // The top bit of the unshifted value decides the reduction; 0x87 is used for 16-byte
            // blocks and 0x1b for 8-byte blocks.
            if ((flag[0] & 0x80) != 0) {
                L[blockSize - 1] ^= (blockSize == 16 ? 0x87 : 0x1b);
            }


            // Only a message of at least 32 bytes that fills its last block exactly counts as
            // complete; for example, 48 bytes with 16-byte blocks masks bytes 32 to 47 with L.
            if (originalLength >= 32 && originalLength % blockSize == 0) {
                byte[] C = utility.xor(Arrays.copyOfRange(message, message.length - blockSize, message.length), L);
                System.arraycopy(C, 0, message, message.length - blockSize, blockSize);
            } else {
                // Otherwise the 0x80 marker goes right after the data, and the second subkey, L
                // doubled the same way, masks the last block.
                message[originalLength] = (byte) 0x80;
                System.arraycopy(utility.shiftOneBitLeft(L), 0, Lu, 0, blockSize);
                if ((L[0] & 0x80) != 0) {
                    Lu[blockSize - 1] ^= (blockSize  == 16 ? 0x87 : 0x1b);
                }
                byte[] O = utility.xor(Arrays.copyOfRange(message, message.length - blockSize, message.length), Lu);
                System.arraycopy(O, 0, message, message.length - blockSize, blockSize);
            }

            // Each block is XORed with the previous output and enciphered alone;
            // Arrays.copyOfRange zero-fills a slice running past the end, so a short last slice
            // would be padded with zeros.
            for (int i = 0; i < message.length; i +=blockSize){
                iV = cipher.doFinal(utility.xor(iV, Arrays.copyOfRange(message, i, i + blockSize)));
            }
            // The tag is the full last cipher block, not truncated.
            return iV;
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
}
