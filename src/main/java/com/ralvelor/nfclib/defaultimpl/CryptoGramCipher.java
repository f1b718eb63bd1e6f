/*
 * Wraps one javax.crypto Cipher, built at construction from decoded name parts and the given
 * chaining mode, to encrypt, decrypt, pad and compute a CMAC-style tag over byte arrays. Keys
 * arrive as IKeyData and are unwrapped to a java.security Key through KeyData; getKeyInfo builds
 * such wrappers from raw key bytes, through the stored Provider when one was given. Each method
 * that runs the Cipher calls init first, so no call depends on the state a previous call left
 * behind. getCMAC pads with addPadding, derives two subkeys from the enciphered zero block with
 * IUtility shifts and xors, then chains the blocks by hand.
 */
package com.ralvelor.nfclib.defaultimpl;

import com.ralvelor.nfclib.exceptions.SecurityException;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IUtility;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Checked JCE exceptions in every operation are rethrown as the library's SecurityException,
 * carrying only the original message.
 */
class CryptoGramCipher implements ICryptoGram {

    /**
     * One Cipher instance is shared by all operations of this object and re-initialised on each
     * use.
     */
    Cipher cipher = null;
    IUtility utility = null;

    ICrypto.CryptAlgoMode mode = null;
    /**
     * Stays null for the first constructor, which makes getKeyInfo skip the SecretKeyFactory step.
     */
    private Provider provider = null;
    /**
     * These static settings are read only by decryptString; with useByteInput true its byte branch
     * is taken before the others.
     */
    private static boolean useCharInput = true;
    private static boolean useByteInput = true;
    private static char[] decodeTable = {
    };
    private static int decodeKey = 293;

    /**
     * The transformation is a decoded prefix, the mode's name and a decoded suffix joined in that
     * order, looked up among the installed providers.
     */
    CryptoGramCipher(ICrypto.CryptAlgoMode mode, IUtility utility) {
        this.utility = utility;
        this.mode = mode;
        
        try {
            this.cipher = Cipher.getInstance(decryptString(127, null, null, "").intern() + mode.toString() + decryptString(127, null, null, "").intern());
            
        } catch (NoSuchAlgorithmException e) {
            throw new SecurityException(e.getMessage());
        } catch (NoSuchPaddingException e) {
            throw new SecurityException(e.getMessage());
        }
    }

    /**
     * Same lookup but resolved from the given provider, which is also kept for getKeyInfo.
     */
    CryptoGramCipher(ICrypto.CryptAlgoMode mode, IUtility utility, Provider provider) {
        this.utility = utility;
        this.mode = mode;
        this.provider = provider;
        
        try {
            this.cipher = Cipher.getInstance(decryptString(127, null, null, "").intern() + mode.toString() + decryptString(127, null, null, "").intern(), provider);
            
        } catch (NoSuchAlgorithmException e) {
            throw new SecurityException(e.getMessage());
        } catch (NoSuchPaddingException e) {
            throw new SecurityException(e.getMessage());
        }
    }

    @Override
    public byte[] encrypt(IKeyData key, byte[] iv, byte[] data) {

        byte[] returnValue = null;
        Key secretKey = null;
        try {

            // An IKeyData that is not a KeyData fails this cast with a ClassCastException, which
            // is not wrapped.
            secretKey = ((KeyData) key).getKey();
            // A null iv becomes an all-zero vector one cipher block long.
            if (iv == null)
                iv = new byte[cipher.getBlockSize()];
            
            // Only ECB is initialised without a vector; every other mode receives one.
            if (mode != ICrypto.CryptAlgoMode.ECB)
                this.cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
            
            else
                this.cipher.init(Cipher.ENCRYPT_MODE, secretKey);
                       
            // The whole input is processed in one doFinal, so length and padding rules of the
            // chosen transformation apply here.
            returnValue = this.cipher.doFinal(data);
        } catch (InvalidKeyException e) {
            throw new SecurityException(e.getMessage());
        } catch (InvalidAlgorithmParameterException e) {
            throw new SecurityException(e.getMessage());
        } catch (IllegalBlockSizeException e) {
            throw new SecurityException(e.getMessage());
        } catch (BadPaddingException e) {
            throw new SecurityException(e.getMessage());
        }
        
        return returnValue;
    }

    @Override
    public byte[] decrypt(IKeyData key, byte[] iv, byte[] data) {
        byte[] returnValue = null;
        // The key is unwrapped before the try, so a wrong IKeyData type escapes as
        // ClassCastException.
        Key secretKey = ((KeyData) key).getKey();
        try {
            if (iv == null)
                iv = new byte[cipher.getBlockSize()];
            
            // Here only CBC is given the vector; every other mode, ECB included, is initialised
            // without one.
            if (mode == ICrypto.CryptAlgoMode.CBC)
                this.cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
            else
                this.cipher.init(Cipher.DECRYPT_MODE, secretKey);
            
            returnValue = this.cipher.doFinal(data);
        } catch (InvalidKeyException e) {
            throw new SecurityException(e.getMessage());
        } catch (InvalidAlgorithmParameterException e) {
            throw new SecurityException(e.getMessage());
        } catch (IllegalBlockSizeException e) {
            throw new SecurityException(e.getMessage());
        } catch (BadPaddingException e) {
            throw new SecurityException(e.getMessage());
        }
        return returnValue;
    }

    @Override
    public byte[] addPadding(byte[] original, PaddingMethod method, int padddingBytesAtBegin) {
        byte[] ret = original;
        if (original == null || original.length == 0) return ret;

        int blockSize = this.cipher.getBlockSize();
        // Counts bytes needed to reach the next block boundary, kept in 0..blockSize-1 despite
        // Java's negative remainder; for blockSize 16 and length 20, -20 % 16 = -4, then (-4 + 16)
        // % 16 = 12, so 12 bytes are added.
        int padding = ((-(original.length + padddingBytesAtBegin)) % blockSize + blockSize) % blockSize;

        switch (method) {
            case METHOD2:
                // When the length already fills whole blocks the original array is returned
                // unchanged, with no 0x80 marker.
                if (padding > 0) {
                    ret = new byte[original.length + padddingBytesAtBegin + padding];
                    System.arraycopy(original, 0, ret, 0, original.length);
                    // The marker sits right after the data; the remaining new bytes stay zero.
                    ret[original.length] = (byte) 0x80;
                }
                break;

            case METHOD1:
                // Always allocates a fresh zero-filled array, even when padding is 0, so callers
                // can write into the result without touching the original.
                ret = new byte[original.length + padddingBytesAtBegin + padding];
                System.arraycopy(original, 0, ret, 0, original.length);
                break;
        }

        return ret;
    }

    @Override
    public byte[] getCMAC(IKeyData key, byte[] data,
                              byte[] IV){
        Key secretKey = null;
        
        secretKey = ((KeyData) key).getKey();
        
        int blockSize = 0;
        byte[] dataNew = data;
        
        if (IV == null) {
            IV = new byte[cipher.getBlockSize()];
            Arrays.fill(IV, (byte) 0);
        }
        /** 
         * First pad the data if required
         */
        dataNew = addPadding(dataNew, ICryptoGram.PaddingMethod.METHOD1, 0);
        
        // k1 and k2 receive the two subkeys derived below.
        byte[] k1 = new byte[cipher.getBlockSize()];
        byte[] k2 = new byte[cipher.getBlockSize()];

        try {
            // a CBC cipher starts from a zero vector, so that each block below is enciphered alone
            if (mode == ICrypto.CryptAlgoMode.CBC)
                this.cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(new byte[this.cipher.getBlockSize()]));
            else
                this.cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            blockSize = this.cipher.getBlockSize();
            // The subkeys start from the cipher output for an all-zero block.
            byte[] lEncoded = cipher.doFinal(new byte[blockSize]);
            // k1 is that output shifted left by one bit.
            System.arraycopy(utility.shiftOneBitLeft(lEncoded), 0, k1, 0, blockSize);
 
            // If the bit shifted out was set, the last byte is reduced with 0x87 for 16-byte
            // blocks and 0x1b for any other size.
            if ((lEncoded[0] & 0x80) != 0) {
                byte c = k1[blockSize - 1];
                if (blockSize == 16) {
                    c ^= 0x87;
                }
                else {
                    c ^= 0x1b;
                }
                k1[blockSize - 1] = c;
            }

            // The choice uses the unpadded length: a data length that fills whole blocks masks the
            // last block with k1, otherwise the padded tail is masked with k2.
            if (data.length % blockSize == 0) {
                byte[] tmp = Arrays.copyOfRange(dataNew, dataNew.length - blockSize, dataNew.length);
                tmp = utility.xor(tmp, k1);
                System.arraycopy(tmp, 0, dataNew, dataNew.length - blockSize, blockSize);
            } else {
                // Padding is above zero on this path, so index data.length lies inside the zero
                // tail that METHOD1 added; the marker goes there.
                dataNew[data.length] = (byte) 0x80;
                // k2 is k1 shifted and reduced by the same rule, keyed on k1's top bit.
                System.arraycopy(utility.shiftOneBitLeft(k1), 0, k2, 0, blockSize);
                if ((k1[0] & 0x80) != 0) {
                    byte c = k2[blockSize - 1];
                    if (blockSize == 16) {
                        c ^= 0x87;
                    } else {
                        c ^= 0x1b;
                    }
                    k2[blockSize - 1] = c;
                }

                byte[] tmp = Arrays.copyOfRange(dataNew, dataNew.length - blockSize, dataNew.length);
                tmp = utility.xor(tmp, k2);
                System.arraycopy(tmp, 0, dataNew, dataNew.length - blockSize, blockSize);

            }
            
             // Each block is xored with the running value and enciphered alone; for 20 bytes with
             // 16-byte blocks the padded 32 bytes give two rounds.
             for (int i = 0; i < dataNew.length; i = i + blockSize) {
             IV = cipher.doFinal(utility.xor(IV, Arrays.copyOfRange(dataNew, i, (i + blockSize))));
             }
            
        } catch (IllegalBlockSizeException e) {
            throw new SecurityException(e.getMessage());
        } catch (BadPaddingException e) {
            throw new SecurityException(e.getMessage());
        } catch (InvalidKeyException e) {
            throw new SecurityException(e.getMessage());
        } catch (InvalidAlgorithmParameterException e) {
            throw new SecurityException(e.getMessage());
        }
        // The tag is the last chained block, one cipher block long.
        return IV;
    }

    @Override
    public int getBlockSize() {
        return this.cipher.getBlockSize();
    }

    @Override
    public byte[] getNISTCMAC(IKeyData key, byte[] data) {
        return null;
    }    
    
    @Override
    public byte[] getCMAC(IKeyData key, byte[] data) {
        // Passes a 16-byte zero vector whatever the cipher's block size.
        return getCMAC(key, data, new byte[16]);
    }

    @Override
    public byte[] getNISTCMAC(IKeyData key, byte[] data, byte[] IV) {
        return null;
    }

    @Override
    public IKeyData getKeyInfo(byte[] key) {
        // The whole byte array is used as the key material under a decoded algorithm name.
        SecretKey mSecretKey = new SecretKeySpec(key, 0, key.length, decryptString(127, null, null, "").intern());

        // Generate the cipher keys
        if (provider != null) {
            try {
                // SecretKeySpec is itself a KeySpec, so the provider's factory can rebuild the key
                // from it.
                mSecretKey = SecretKeyFactory.getInstance(decryptString(127, null, null, "").intern(), provider).generateSecret((KeySpec) mSecretKey);
            } catch (NoSuchAlgorithmException | InvalidKeySpecException e1) {
                // A failed factory lookup or conversion is only logged at INFO, and the plain spec
                // key is kept.
                Logger.getLogger(decryptString(127, null, null, "").intern()).log(Level.INFO, decryptString(127, null, null, "").intern(), e1);
            }
        }

        KeyData returnValue = new KeyData();
        returnValue.setKey(mSecretKey);
 
        return returnValue;
    }

    // Decodes an encoded string constant from one of the three input forms.
    private static String decryptString(int key1, String chars, int[] ints, String bytes) {
        // Walks the input from its last element to its first; each element indexes decodeTable,
        // offset by key1 (added for bytes, subtracted for chars and ints), and decodeKey is
        // subtracted from the table entry.
        int x;

        byte[] byteString;
        try {
            // getBytes takes a charset name; an unsupported name is rethrown unchecked through
            // rethrow.
            byteString = (bytes != null) ? bytes.getBytes("") : null;
        } catch (UnsupportedEncodingException e) {
            throw rethrow(e);
        }

        char[] charString = (chars != null) ? chars.toCharArray() : null;
        char[] decodeTab = decodeTable;
        int key2 = decodeKey;
        char[] result;

        // Byte input wins whenever its flag is set; the char branch is tried next and the int
        // array only when both flags are false.
        if (useByteInput) {
            result = new char[byteString.length];

            for (x = 0; x < result.length; x++) {
                result[x] = (char) (decodeTab[byteString[(byteString.length - 1) - x] + key1] - key2);
            }
            return new String(result);

        }
        else if (useCharInput) {
            result = new char[charString.length];

            for (x = 0; x < result.length; x++) {
                result[x] = (char) (decodeTab[charString[(charString.length - 1) - x] - key1] - key2);
            }
            return new String(result);

        }
        else {
            result = new char[ints.length];

            for (x = 0; x < result.length; x++) {
                result[x] = (char) (decodeTab[ints[(ints.length - 1) - x] - key1] - key2);
            }
            return new String(result);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased at run time, so the checked exception leaves undeclared; the
        // RuntimeException return type only lets callers write throw rethrow(e).
        throw (T) thrown;
    }
}
