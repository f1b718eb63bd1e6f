/*
 * Provides package-private argument checks for the ultralight AES code. Each static check returns
 * silently when its argument is acceptable and otherwise throws UsageException, or
 * SecurityException in checkFirstByte. Messages come either from the caller or from decrypt, which
 * decodes a string through a pair-wise grid substitution built on GridCipher. Each check also
 * steps setKey and setKey1 forward modulo 128, and in several methods the parity of those steps
 * chooses a branch, including which upper bound checkRange applies and which test checkFirstByte
 * uses.
 */
package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.text.cipher.GridCipher;

public class UltralightAESHelper {
	
    // Counters that drive the opaque branches below.
    private static int setKey = 1;
    private static int setKey1 = 0;
    private static char[] isKeyPresent = {};
    private static char enableState = (char)7;

    UltralightAESHelper(){ 
    }

    /**
     * Accepts only a non-null array of exactly 48 bytes; a null key skips the length test and
     * falls through to the throw.
     */
    static void checkKey(byte[] key){
        int next = setKey + 93;
        int counter = next % 128;
        setKey1 = counter;
        if (key != null) {
            counter += 103;
            setKey = counter % 128;
            if (key.length == 48) {
                return;
            }
        }
        throw new UsageException(decrypt(34, "", (byte) 55).intern());
    }
    static void checkSignatureType(UltralightAES.LockSignatureType signatureType){
        int next = setKey1 + 109;
        setKey = next % 128;
        if (next % 2 == 0) {
            // Deliberately faults on this branch.
            ((UltralightAESHelper) null).superHashCode();
        }

        if (signatureType != null) {
            next = setKey + 103;
            setKey1 = next % 128;
            return;
        }

        throw new UsageException(decrypt(35, "", (byte) 16).intern());
    }
    static void checkKeyData(IKeyData keyData, KeyType keyType){
        int next = setKey + 65;
        setKey1 = next % 128;
        if (next % 2 != 0) {
            // Deliberately faults on this branch.
            ((UltralightAESHelper) null).superHashCode();
        }

        // keyData is tested before keyType, so when both are null the keyData message is the one
        // thrown.
        if (keyData == null) {
            throw new UsageException(decrypt(19, "", (byte) 29).intern());
        }
        if (keyType == null) {
            throw new UsageException(decrypt(23, "", (byte) 0).intern());
        }
        next = setKey1 + 43;
        setKey = next % 128;
    }
    static void checkFirstByte(byte[] key){
        int counter = setKey;
        int next = counter + 57;
        setKey1 = next % 128;
        // key must be non-null with at least one byte, since key[0] is read unchecked. When
        // setKey+57 is even, the first byte, read unsigned through the 0xff mask, must equal 175
        // for the check to pass.
        boolean mismatch = next % 2 == 0
                ? (key[0] & 0xff) != 175
                : (key[0] & 0x131c) != 29913;
        if (mismatch) {
            throw new SecurityException(decrypt(30, "", (byte) 4).intern());
        }
        counter += 13;
        setKey1 = counter % 128;
        if (counter % 2 != 0) {
            // Deliberately faults on this branch.
            ((UltralightAESHelper) null).superHashCode();
        }
    }
    static void checkBytesPresent(byte[] key){
        int next = setKey1 + 57;
        int counter = next % 128;
        setKey = counter;
        if (next % 2 == 0) {
            // Deliberately faults on this branch.
            int trap = 74 / 0;
        }

        // Only nullness is tested here; the array length is not examined.
        if (key == null) {
            throw new UsageException(decrypt(27, "", (byte) 123).intern());
        }
        counter += 107;
        setKey1 = counter % 128;
        if (counter % 2 != 0) {
            // Deliberately faults on this branch.
            ((UltralightAESHelper) null).superHashCode();
        }
    }
    static void checkBlockSize(int blockSize){
        int counter = setKey1;
        int next = counter + 67;
        setKey = next % 128;
        // Any size other than exactly 8 is rejected.
        if (blockSize != 8) {
            throw new UsageException(decrypt(56, "", (byte) 116).intern());
        }
        counter += 95;
        setKey = counter % 128;
    }
    static void checkLength4(byte[] iV){
        int counter = setKey1;
        int next = counter + 97;
        setKey = next % 128;
        // iV must be non-null; a null array fails with NullPointerException on length instead of a
        // UsageException.
        if (iV.length != 4) {
            throw new UsageException(decrypt(29, "", (byte) 41).intern());
        }
        counter += 43;
        setKey = counter % 128;
    }
    static void checkRange(int index, String section){
        int counter = setKey1;
        int next = counter + 101;
        setKey = next % 128;
        // The lower bound is always 3; the upper bound is 15 when next is odd and 25 when it is
        // even. With setKey1 at 0, next is 101, so 3..15 is accepted and 16 throws.
        boolean tooLarge = next % 2 != 0 ? index > 15 : index > 25;
        if (tooLarge || index < 3) {
            throw new UsageException(section);
        }
        counter += 67;
        setKey = counter % 128;
        if (counter % 2 == 0) {
            // Deliberately faults on this branch.
            int length = ((Object[]) null).length;
        }
    }
    static void checkLength16(byte[] array, String tag){
        int counter = setKey1;
        int next = counter + 117;
        setKey = next % 128;
        // A null array is reported through the same caller-supplied message as a wrong length.
        if (array == null || array.length != 16) {
            throw new UsageException(tag);
        }
        counter += 63;
        setKey = counter % 128;
    }
    static void checkNotNull(Object nxpTagAES, String ultralightAES){
        int counter = setKey;
        int next = counter + 119;
        setKey1 = next % 128;
        if (nxpTagAES == null) {
            throw new UsageException(ultralightAES);
        }
        counter += 87;
        setKey1 = counter % 128;
    }
    static void checkByteRange(int index, String option){
        int next = setKey + 87;
        int counter = next % 128;
        setKey1 = counter;
        // Inclusive range 3..255: 2 and 256 both throw, while 3 and 255 pass.
        if (index >= 3) {
            counter += 105;
            setKey = counter % 128;
            if (index <= 255) {
                return;
            }
        }
        throw new UsageException(option);
    }

    // Decodes a string with a grid substitution over character pairs.
    private static String decrypt(int length, String encoded, byte shift) {
        // encoded must hold at least length characters; it is indexed without bounds checks, and a
        // null encoded leaves input null.
        char[] input = null;
        if (encoded != null) {
            int next = setKey1 + 9;
            setKey = next % 128;
            input = encoded.toCharArray();
        }

        char[] table = isKeyPresent;
        char key = enableState;
        char[] output = new char[length];
        // An odd length leaves one final unpaired char, decoded by subtracting shift. For length
        // 35, index 34 is handled here and the loop then covers the 17 pairs at indices 0..33.
        if (length % 2 != 0) {
            length--;
            output[length] = (char) (input[length] - shift);
        }

        if (length > 1) {
            int next = setKey + 113;
            setKey1 = next % 128;
            for (int index = 0; index < length; index += 2) {
                char first = input[index];
                char second = input[index + 1];
                // Identical chars skip the grid lookups; each is simply lowered by shift.
                if (first == second) {
                    output[index] = (char) (first - shift);
                    output[index + 1] = (char) (second - shift);
                } else {
                    int firstRow = GridCipher.rowOf(first, key);
                    int firstColumn = GridCipher.columnOf(first, key);
                    int secondRow = GridCipher.rowOf(second, key);
                    int secondColumn = GridCipher.columnOf(second, key);
                    // Same column: both rows are shifted and the column is kept, and each result
                    // char is read from table at the position GridCipher.indexAt gives.
                    if (firstColumn == secondColumn) {
                        int shiftedFirstRow = GridCipher.shifted(firstRow, key);
                        int shiftedSecondRow = GridCipher.shifted(secondRow, key);
                        output[index] = table[GridCipher.indexAt(shiftedFirstRow, firstColumn, key)];
                        output[index + 1] = table[GridCipher.indexAt(shiftedSecondRow, secondColumn, key)];
                    } else if (firstRow != secondRow) {
                        output[index] = table[GridCipher.indexAt(firstRow, secondColumn, key)];
                        output[index + 1] = table[GridCipher.indexAt(secondRow, firstColumn, key)];
                    } else {
                        // Same row: both columns are shifted and the row is kept.
                        int shiftedFirstColumn = GridCipher.shifted(firstColumn, key);
                        int shiftedSecondColumn = GridCipher.shifted(secondColumn, key);
                        output[index] = table[GridCipher.indexAt(firstRow, shiftedFirstColumn, key)];
                        output[index + 1] = table[GridCipher.indexAt(secondRow, shiftedSecondColumn, key)];
                        next = setKey + 107;
                        setKey1 = next % 128;
                    }
                }
            }
        }

        return new String(output);
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
