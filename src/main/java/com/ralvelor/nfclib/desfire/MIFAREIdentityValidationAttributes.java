/*
 * Stores the byte arrays of a Transaction MAC record and a command's parameters, and renders them
 * into one text string. Every accessor stores or returns the array reference as given. It also
 * steps two static counters, callCounter and stateIndex, which all instances share. Many accessors
 * then test the parity of a freshly computed counter and throw a NullPointerException or
 * ArithmeticException, so whether a call returns depends on every earlier accessor call in the
 * process. toString builds its text through toJsonArray, which takes its fixed pieces from
 * decryptString.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.IUtility;

/**
 * Holds the Transaction MAC attributes (TMRI, PTMRI, UID, TMC, FCI, TMV, MST) and the
 * command parameters (command, file number, offset, length and data).
 */

public class MIFAREIdentityValidationAttributes {
    //Transaction MAC Reader Identifier
    private byte[] mTmri;

    /*Permanent Transaction MAC Reader Identifier*/
    private byte[] mPtmri;
    //UID of the card
    private byte[] mUid;
    //Transaction MAC Counter
    private byte[] mTmc;
    //Fci Information associated with the PICC
    private byte[] mFci;
    //TMV attribute
    private byte[] mTmv;

    //Master secret
    private byte[] mMst;

    //Command
    private byte[] mCmd;

    //File Number
    private byte[] mFileNo;
    //Offset in the file
    private byte[] mOffset;
    //Length of the data
    private byte[] mLength;
    //Data to be written
    private byte[] mData;

    // Counters updated on each access; a branch on their parity throws when taken
    private static int callCounter = 1;
    /**
     * Starts at 0 and, like callCounter, stays in 0 to 127 because every update is a non-negative
     * sum taken modulo 128.
     */
    private static int stateIndex;
    /**
     * Source characters for decryptString; each decoded piece is the slice chosen by an offset and
     * a length.
     */
    private static char[] encodedChars = {};
    /**
     * Character i of a decoded slice is XORed with i times this value, so the value has no effect
     * at position 0.
     */
    private static long decryptKey = 5916407784623769715L;

	/*
	* Sets the Transaction MAC Reader Identifier (TMRI).
	* */
    public void setTmri(final byte[] tmri) {
        // Adding an odd number flips parity, so the trap fires exactly when stateIndex is odd.
        // With the initial stateIndex 0 this gives 57, which is odd, and the call completes.
        callCounter = (stateIndex + 57) % 128;
        boolean trap = callCounter % 2 == 0;
        // The field is assigned before the trap, so a call that throws still leaves mTmri updated.
        mTmri = tmri;
        if (trap) {
            ((MIFAREIdentityValidationAttributes) null).superHashCode();
        }
        // stateIndex is unchanged here, and 103 is odd, so this test passes whenever the first one
        // did.
        callCounter = (stateIndex + 103) % 128;
        if (callCounter % 2 == 0) {
            int unused = 35 / 0;
        }
    }

	/*
	* Returns the Transaction MAC Reader Identifier (TMRI).
	* */
    public byte[] getTmri() {
        // Never throws. Starting from callCounter 1, stateIndex becomes 84 and callCounter becomes
        // 65, since 193 mod 128 is 65.
        stateIndex = ((callCounter + 83) % 128);
        callCounter = (stateIndex + 109) % 128;
        return mTmri;
    }

    /*
	* Sets the Permanent Transaction MAC Reader Identifier (PTMRI).
	**/
    public void setPtmri(final byte[] ptmri) {
        // The store still happens, but the call then throws a NullPointerException when stateIndex
        // is odd.
        callCounter = (stateIndex + 1) % 128;
        boolean trap = callCounter % 2 == 0;
        mPtmri = ptmri;
        if (trap) {
            int unused = ((Object[]) null).length;
        }
    }

    /*
    * Returns the Permanent Transaction MAC Reader Identifier (PTMRI).
    */
    public byte[] getPtmri() {
        // The first assignment is overwritten at once; only stateIndex + 29 remains, and nothing
        // throws.
        callCounter = (stateIndex + 73) % 128;
        callCounter = (stateIndex + 29) % 128;
        return mPtmri;
    }

    /*
	* Sets the card UID.
	* */
    public void setUid(final byte[] uid) {
        // Throws when the incoming callCounter is even. For example, callCounter 1 gives
        // stateIndex 16 and then callCounter 73, which is odd, so the call returns.
        stateIndex = (callCounter + 15) % 128;
        mUid = uid;
        callCounter = (stateIndex + 57) % 128;
        if (callCounter % 2 == 0) {
            ((MIFAREIdentityValidationAttributes) null).superHashCode();
        }
    }

    /*
	* Returns the card UID.
	*/
    public byte[] getUid() {
        // When stateIndex is odd, an ArithmeticException is thrown before stateIndex is updated.
        callCounter = (stateIndex + 49) % 128;
        byte[] uid = mUid;
        if (callCounter % 2 == 0) {
            int unused = 80 / 0;
        }
        stateIndex = (callCounter + 61) % 128;
        return uid;
    }

    /*
	* Sets the Transaction MAC Counter (TMC).
	* */
    public void setTmc(final byte[] tmc) {
        // Never throws; only the second update, callCounter + 15, survives.
        stateIndex = (callCounter + 71) % 128;
        mTmc = tmc;
        stateIndex = (callCounter + 15) % 128;
    }

    /*
	* Returns the Transaction MAC Counter (TMC).
	* */
    public byte[] getTmc() {
        // Never throws; callCounter ends as stateIndex + 15 modulo 128.
        callCounter = (stateIndex + 69) % 128;
        callCounter = (stateIndex + 15) % 128;
        return mTmc;
    }

    /*
	* Sets the File Control Information (FCI).
	* */
    public void setFci(final byte[] fci) {
        // Never throws; stateIndex ends as callCounter + 111 modulo 128.
        stateIndex = (callCounter + 35) % 128;
        mFci = fci;
        stateIndex = (callCounter + 111) % 128;
    }

    /*
	* Returns the File Control Information (FCI).
	* */
    public byte[] getFci() {
        // The net change to stateIndex is +192, which is +64 modulo 128, so this throws when the
        // incoming stateIndex is odd. For example, 0 gives 97 and then 64, and the call returns.
        callCounter = (stateIndex + 97) % 128;
        stateIndex = (callCounter + 95) % 128;
        if (stateIndex % 2 != 0) {
            int unused = 20 / 0;
        }
        return mFci;
    }

    /*
	* Sets the TMV attribute.
	* */
    public void setTmv(final byte[] tmv) {
        // Throws when stateIndex is odd. Otherwise stateIndex ends 30 higher modulo 128, for
        // example 0 becomes 30, which is even, so the second test passes.
        callCounter = (stateIndex + 37) % 128;
        boolean trap = callCounter % 2 == 0;
        mTmv = tmv;
        if (trap) {
            ((MIFAREIdentityValidationAttributes) null).superHashCode();
        }
        stateIndex = (callCounter + 121) % 128;
        if (stateIndex % 2 != 0) {
            int unused = ((Object[]) null).length;
        }
    }

    /*
	* Returns the TMV attribute.
	* */
    public byte[] getTmv() {
        // Throws a NullPointerException when stateIndex is odd.
        callCounter = (stateIndex + 63) % 128;
        byte[] tmv = mTmv;
        if (callCounter % 2 == 0) {
            int unused = ((Object[]) null).length;
        }
        return tmv;
    }

    /*
	* Sets the Master Secret (MST).
	* */
    public void setMst(final byte[] mst) {
        // Throws after storing when stateIndex is odd; callCounter then ends as stateIndex + 47.
        callCounter = (stateIndex + 81) % 128;
        boolean trap = callCounter % 2 == 0;
        mMst = mst;
        if (trap) {
            ((MIFAREIdentityValidationAttributes) null).superHashCode();
        }
        callCounter = (stateIndex + 47) % 128;
    }

    /*
	* Returns the Master Secret (MST).
	* */
    public byte[] getMst() {
        // Only the second assignment matters; throws when stateIndex is odd.
        callCounter = (stateIndex + 121) % 128;
        callCounter = (stateIndex + 57) % 128;
        if (callCounter % 2 == 0) {
            ((MIFAREIdentityValidationAttributes) null).superHashCode();
        }
        return mMst;
    }

    /*
	* Sets the command.
	* */
    public void setCommand(final byte[] command) {
        // Only stateIndex + 9 survives; throws after storing when stateIndex is odd.
        callCounter = (stateIndex + 83) % 128;
        mCmd = command;
        callCounter = (stateIndex + 9) % 128;
        if (callCounter % 2 == 0) {
            ((MIFAREIdentityValidationAttributes) null).superHashCode();
        }
    }

    /*
	* Returns the command.
	* */
    public byte[] getCommand() {
        // Never throws; stateIndex ends as callCounter + 121 modulo 128.
        stateIndex = (callCounter + 51) % 128;
        stateIndex = (callCounter + 121) % 128;
        return mCmd;
    }

    /*
	* Sets the file number.
	* */
    public void setFileNo(final byte[] fileNo) {
        // Throws an ArithmeticException after storing when callCounter is even.
        stateIndex = (callCounter + 7) % 128;
        mFileNo = fileNo;
        stateIndex = (callCounter + 105) % 128;
        if (stateIndex % 2 != 0) {
            int unused = 7 / 0;
        }
    }

    /*
	* Returns the file number.
	* */
    public byte[] getFileNo() {
        // Throws when stateIndex is odd.
        callCounter = (stateIndex + 47) % 128;
        callCounter = (stateIndex + 21) % 128;
        if (callCounter % 2 == 0) {
            ((MIFAREIdentityValidationAttributes) null).superHashCode();
        }
        return mFileNo;
    }

    /*
	* Sets the offset in the file.
	* */
    public void setOffset(final byte[] offset) {
        // Throws after storing when callCounter is even.
        stateIndex = (callCounter + 65) % 128;
        boolean trap = stateIndex % 2 != 0;
        mOffset = offset;
        if (trap) {
            ((MIFAREIdentityValidationAttributes) null).superHashCode();
        }
    }

    /*
	* Returns the offset in the file.
	* */
    public byte[] getOffset() {
        // Throws when callCounter is even; otherwise callCounter moves on to stateIndex + 81.
        stateIndex = (callCounter + 63) % 128;
        byte[] offset = mOffset;
        if (stateIndex % 2 != 0) {
            int unused = ((Object[]) null).length;
        }
        callCounter = (stateIndex + 81) % 128;
        return offset;
    }

    /*
	* Sets the length of the data.
	* */
    public void setLength(final byte[] length) {
        // Never throws; callCounter ends as stateIndex + 75.
        callCounter = (stateIndex + 87) % 128;
        mLength = length;
        callCounter = (stateIndex + 75) % 128;
    }

    /*
	* Returns the length of the data.
	* */
    public byte[] getLength() {
        // Throws when callCounter is even.
        stateIndex = (callCounter + 71) % 128;
        byte[] length = mLength;
        if (stateIndex % 2 != 0) {
            int unused = 71 / 0;
        }
        return length;
    }

    /*
	* Sets the data.
	* */
    public void setData(final byte[] data) {
        // Throws after storing when stateIndex is odd.
        callCounter = (stateIndex + 83) % 128;
        boolean trap = callCounter % 2 == 0;
        mData = data;
        if (trap) {
            int unused = 96 / 0;
        }
    }

    /*
	* Returns the data.
	* */
    public byte[] getData() {
        // Never throws.
        stateIndex = ((callCounter + 91) % 128);
        callCounter = (stateIndex + 65) % 128;
        return mData;
    }

    @Override
    public String toString() {
        // The closing parity test uses the counters as toJsonArray leaves them. Each decryptString
        // call there rewrites stateIndex, so whether toString returns depends on which fields are
        // set.
        stateIndex = ((callCounter + 13) % 128);
        String result = toJsonArray();
        callCounter = (stateIndex + 29) % 128;
        if (callCounter % 2 == 0) {
            int unused = 46 / 0;
        }
        return result;
    }

    /**
     * Appends a label, the hex text and a closing piece for each non-null, non-empty field. The
     * order is TMRI, PTMRI, FCI, UID, MST, TMC, TMV, then a fixed divider, then command, file
     * number, offset, length and data. replaceFirst treats separator as a regular expression and
     * drops only its first match.
     */
    private String toJsonArray() {
        String separator = decryptString('\0', 10, 2).intern();
        String enclose = decryptString('\u6fc5', 12, 2).intern();
        IUtility utility = CustomModules.getUtility();
        String base = decryptString('\0', 0, 1).intern();

        // callCounter has not changed since toString began, so this throws when that entry value
        // is even.
        if (mTmri != null) {
            stateIndex = (callCounter + 83) % 128;
            if (stateIndex % 2 != 0) {
                ((MIFAREIdentityValidationAttributes) null).superHashCode();
            }
            // Empty arrays are skipped like null ones, so no label is emitted for them.
            if (mTmri.length > 0) {
                base += decryptString('\0', 1, 9).intern() + utility.byteToHexString(mTmri).replaceFirst(separator, "") + enclose;
            }
        }

        if (mPtmri != null && mPtmri.length > 0) {
            base += decryptString('\u1926', 14, 10).intern() + utility.byteToHexString(mPtmri).replaceFirst(separator, "") + enclose;
        }

        if (mFci != null && mFci.length > 0) {
            base += decryptString('\0', 24, 8).intern() + utility.byteToHexString(mFci).replaceFirst(separator, "") + enclose;
        }

        if (mUid != null) {
            stateIndex = (callCounter + 125) % 128;
            if (mUid.length > 0) {
                base += decryptString('\0', 32, 8).intern() + utility.byteToHexString(mUid).replaceFirst(separator, "") + enclose;
                callCounter = (stateIndex + 117) % 128;
            }
        }

        if (mMst != null && mMst.length > 0) {
            base += decryptString('\0', 40, 8).intern() + utility.byteToHexString(mMst).replaceFirst(separator, "") + enclose;
            callCounter = (stateIndex + 99) % 128;
        }

        if (mTmc != null && mTmc.length > 0) {
            base += decryptString('\u4e9f', 48, 8).intern() + utility.byteToHexString(mTmc).replaceFirst(separator, "") + enclose;
        }

        if (mTmv != null) {
            callCounter = (stateIndex + 99) % 128;
            if (mTmv.length > 0) {
                base += decryptString('\0', 56, 8).intern() + utility.byteToHexString(mTmv).replaceFirst(separator, "") + enclose;
            }
        }

        // The divider is always appended, even when every field is null.
        base += decryptString('\uc25d', 64, 18).intern();

        if (mCmd != null && mCmd.length > 0) {
            base += decryptString('\0', 82, 8).intern() + utility.byteToHexString(mCmd).replaceFirst(separator, "") + enclose;
        }

        if (mFileNo != null) {
            // This uses the stateIndex left by the most recent decryptString call, so the outcome
            // depends on which earlier fields produced output.
            callCounter = (stateIndex + 43) % 128;
            if (callCounter % 2 == 0) {
                int unused = ((Object[]) null).length;
            }
            if (mFileNo.length > 0) {
                base += decryptString('\u8bb6', 90, 11).intern() + utility.byteToHexString(mFileNo).replaceFirst(separator, "") + enclose;
                stateIndex = (callCounter + 83) % 128;
            }
        }

        if (mOffset != null && mOffset.length > 0) {
            base += decryptString('\u9a97', 101, 11).intern() + utility.byteToHexString(mOffset).replaceFirst(separator, "") + enclose;
        }

        if (mLength != null) {
            callCounter = (stateIndex + 45) % 128;
            if (callCounter % 2 == 0) {
                int unused = 13 / 0;
            }
            if (mLength.length > 0) {
                base += decryptString('\0', 112, 11).intern() + utility.byteToHexString(mLength).replaceFirst(separator, "") + enclose;
            }
        }

        if (mData != null && mData.length > 0) {
            // The data entry ends with its own single-character piece instead of enclose.
            base += decryptString('\0', 123, 9).intern() + utility.byteToHexString(mData).replaceFirst(separator, "") + decryptString('\u5b87', 132, 1).intern();
        }
        // The two closing pieces are appended whether or not any field was set.
        return base + decryptString('\u5497', 133, 2).intern() + decryptString('\0', 135, 1).intern();
    }

    // Decodes a string stored in encodedChars
    private static String decryptString(final char keyMultiplier, final int offset, final int length) {
        // Reads callCounter but writes only stateIndex, leaving it at callCounter + 97 modulo 128.
        int counter = callCounter;
        stateIndex = (counter + 111) % 128;
        char[] characters = new char[length];
        stateIndex = (counter + 97) % 128;
        for (int i = 0; i < length; i++) {
            // The XOR is done in long and then narrowed to char, which keeps the low 16 bits.
            characters[i] = (char) (encodedChars[offset + i] ^ i * decryptKey ^ keyMultiplier);
        }
        return new String(characters);
	}

    /**
     * Returns Object's identity hash. The traps call it through a null reference, so they throw a
     * NullPointerException before it runs.
     */
    private int superHashCode() {
        return super.hashCode();
    }
}
