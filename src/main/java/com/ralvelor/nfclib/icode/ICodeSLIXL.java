/*
 * Adapts the shared ICode command base to a tag that the constructor labels CardType.ICodeSLIXL,
 * with 8 blocks of 4 bytes. Most methods pass their arguments unchanged to the same-named
 * superclass method and return its result. Around each of these calls they advance the static
 * checkCounter and checkState pair. destroy, enablePrivacy and passwordProtectAfi instead build
 * their own command through sendCommand, and the first two log the payload at DEBUG level before
 * sending. decodeString builds the log tag and message prefixes from slices of the static
 * character table, and it also advances the shared pair.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ILogger;

public class ICodeSLIXL extends ICodeCommandBase implements IICodeSLIXL {
    // State of the opaque branch checks updated on every call.
    private static int checkCounter;
    /**
     * The two fields are written alternately, so the values one call sees depend on the order of
     * all earlier calls in the process.
     */
    private static int checkState = 1;

    // Character table and key used by decodeString.
    private static char[] encodedChars = {};
    /**
     * Multiplied by each character's position and cut to 16 bits to give a per-position mask in
     * decodeString.
     */
    private static long encodingKey = -7048575084558906985L;

    /**
     * Forwards the EAS alarm request to the superclass and returns its array. checkCounter is read
     * twice but not written here, so from 0 the two updates leave checkState at 39 and then 43.
     */
    @Override
    public byte[] easAlarm(byte b, byte b2, byte[] bArr) {
        int i = checkCounter + 39;
        checkState = i % 128;
        int i2 = i % 2 == 0 ? 1 : 0;
        byte[] easAlarm = super.easAlarm(b, b2, bArr);
        if (i2 != 0) {
            try {
                ((ICodeSLIXL) null).superHashCode();
            } catch (Throwable th) {
                throw th;
            }
        }
        int i3 = checkCounter + 43;
        checkState = i3 % 128;
        if ((i3 % 2 == 0 ? 85 : 81) != 85) {
            return easAlarm;
        }
        try {
            int i4 = 49 / 0;
            return easAlarm;
        } catch (Throwable th2) {
            throw th2;
        }
    }

    /**
     * Forwards all six arguments and returns the superclass array, with a single update:
     * checkCounter 50 gives 137, so checkState becomes 9 and i2 is 81.
     */
    @Override
    public byte[] fastInventoryPageRead(byte b, byte b2, byte b3, byte b4, byte b5, byte[] bArr) {
        int i = checkCounter + 87;
        checkState = i % 128;
        int i2 = i % 2 == 0 ? 29 : 81;
        byte[] fastInventoryPageRead = super.fastInventoryPageRead(b, b2, b3, b4, b5, bArr);
        if (i2 == 29) {
            try {
                ((ICodeSLIXL) null).superHashCode();
            } catch (Throwable th) {
                throw th;
            }
        }
        return fastInventoryPageRead;
    }

    /**
     * Both branches make the same single superclass call, so the tag is queried once whichever
     * branch runs. checkCounter 0 gives the odd sum 59, which selects the else branch.
     */
    @Override
    @Deprecated
    public byte[] getRandomNumber() {
        byte[] randomNumber;
        int i = checkCounter + 59;
        checkState = i % 128;
        if ((i % 2 == 0 ? 15 : 90) != 90) {
            randomNumber = super.getRandomNumber();
            try {
                int i2 = ((Object[]) null).length;
            } catch (Throwable th) {
                throw th;
            }
        } else {
            randomNumber = super.getRandomNumber();
        }
        int i3 = checkCounter + 115;
        checkState = i3 % 128;
        if ((i3 % 2 == 0 ? 4 : 9) != 9) {
            try {
                ((ICodeSLIXL) null).superHashCode();
                return randomNumber;
            } catch (Throwable th2) {
                throw th2;
            }
        }
        return randomNumber;
    }

    /**
     * Writes the pair in the opposite order to most overloads, with checkState feeding
     * checkCounter first. From checkState 1 the sum is 42, so checkCounter becomes 42 and i2 is 1,
     * and the closing step stores 42 + 53 = 95 in checkState.
     */
    @Override
    public byte[] getRandomNumber(byte b) {
        int i = checkState + 41;
        checkCounter = i % 128;
        int i2 = i % 2 != 0 ? 0 : 1;
        byte[] randomNumber = super.getRandomNumber(b);
        if (i2 == 0) {
            try {
                int i3 = ((Object[]) null).length;
            } catch (Throwable th) {
                throw th;
            }
        }
        int i4 = checkCounter + 53;
        checkState = i4 % 128;
        int i5 = i4 % 2;
        return randomNumber;
    }

    @Override
    public byte[] inventoryPageRead(byte b, byte b2, byte b3, byte b4, byte b5, byte[] bArr) {
        // i3 is fixed at 1 and only serves as the nonzero outcome of the second test. From
        // checkState 1, checkCounter takes 54 and then 1 + 101 = 102.
        int i = checkState + 53;
        checkCounter = i % 128;
        int i2 = i % 2;
        int i3 = 1;
        int i4 = i2 != 0 ? 1 : 0;
        byte[] inventoryPageRead = super.inventoryPageRead(b, b2, b3, b4, b5, bArr);
        if (i4 != 0) {
            try {
                ((ICodeSLIXL) null).superHashCode();
            } catch (Throwable th) {
                throw th;
            }
        }
        int i5 = checkState + 101;
        checkCounter = i5 % 128;
        if ((i5 % 2 == 0 ? 0 : i3) != 0) {
            try {
                ((ICodeSLIXL) null).superHashCode();
                return inventoryPageRead;
            } catch (Throwable th2) {
                throw th2;
            }
        }
        return inventoryPageRead;
    }

    /**
     * Delegates to the superclass with no arguments. Both updates read checkState, so from 1
     * checkCounter takes 80 and then 110.
     */
    @Override
    @Deprecated
    public void lockPasswordDestroy() {
        int i = checkState + 79;
        checkCounter = i % 128;
        int i2 = i % 2 != 0 ? 81 : 51;
        super.lockPasswordDestroy();
        if (i2 == 81) {
            try {
                int i3 = 71 / 0;
            } catch (Throwable th) {
                throw th;
            }
        }
        int i4 = checkState + 109;
        checkCounter = i4 % 128;
        if ((i4 % 2 != 0 ? 91 : 13) != 91) {
            return;
        }
        try {
            int i5 = 95 / 0;
            return;
        } catch (Throwable th2) {
            throw th2;
        }
    }

    /**
     * Has no conditional steps. checkCounter + 65 goes into checkState, then the superclass is
     * called, then checkState + 65 goes into checkCounter. From 0 and 1 this leaves checkState at
     * 65 and checkCounter at 2, since 130 mod 128 is 2.
     */
    @Override
    public void lockPasswordDestroy(byte b) {
        int i = checkCounter + 65;
        checkState = i % 128;
        int i2 = i % 2;
        super.lockPasswordDestroy(b);
        int i3 = checkState + 65;
        checkCounter = i3 % 128;
        int i4 = i3 % 2;
    }

    /**
     * From checkCounter 0, checkState becomes 103, and after the superclass call checkCounter
     * becomes 104.
     */
    @Override
    @Deprecated
    public void lockPasswordEASAFI() {
        int i = checkCounter + 103;
        checkState = i % 128;
        int i2 = i % 2;
        super.lockPasswordEASAFI();
        int i3 = checkState + 1;
        checkCounter = i3 % 128;
        if ((i3 % 2 != 0 ? 96 : 97) != 97) {
            try {
                int i4 = 86 / 0;
                return;
            } catch (Throwable th) {
                throw th;
            }
        }
    }

    /**
     * From checkState 1, checkCounter becomes 36 before the superclass call and checkState becomes
     * 59 after it.
     */
    @Override
    public void lockPasswordEASAFI(byte b) {
        int i = checkState + 35;
        checkCounter = i % 128;
        int i2 = i % 2;
        super.lockPasswordEASAFI(b);
        int i3 = checkCounter + 23;
        checkState = i3 % 128;
        if ((i3 % 2 == 0 ? 70 : 90) != 70) {
            return;
        }
        try {
            ((ICodeSLIXL) null).superHashCode();
            return;
        } catch (Throwable th) {
            throw th;
        }
    }

    /**
     * Both updates read checkCounter and write checkState, so from 0 checkState is 125 and then
     * 93.
     */
    @Override
    @Deprecated
    public void lockPasswordPrivacy() {
        int i = checkCounter + 125;
        checkState = i % 128;
        int i2 = i % 2 == 0 ? 73 : 67;
        super.lockPasswordPrivacy();
        if (i2 == 73) {
            try {
                int i3 = 8 / 0;
            } catch (Throwable th) {
                throw th;
            }
        }
        int i4 = checkCounter + 93;
        checkState = i4 % 128;
        int i5 = i4 % 2;
    }

    /**
     * Uses the same pattern with offsets 53 and 85, so from 0 checkState ends at 85.
     */
    @Override
    @Deprecated
    public void lockPasswordPrivacy(byte b) {
        int i = checkCounter + 53;
        checkState = i % 128;
        int i2 = i % 2;
        super.lockPasswordPrivacy(b);
        int i3 = checkCounter + 85;
        checkState = i3 % 128;
        if ((i3 % 2 == 0 ? 1 : 0) != 0) {
            try {
                int i4 = ((Object[]) null).length;
                return;
            } catch (Throwable th) {
                throw th;
            }
        }
    }

    /**
     * As in the no-argument getRandomNumber, both branches call the same superclass method once.
     * From checkCounter 0 the sum 85 is odd and takes the else branch.
     */
    @Override
    @Deprecated
    public byte[] passwordProtectEas() {
        byte[] passwordProtectEas;
        int i = checkCounter + 85;
        checkState = i % 128;
        if ((i % 2 == 0 ? 0 : 1) != 1) {
            passwordProtectEas = super.passwordProtectEas();
            try {
                ((ICodeSLIXL) null).superHashCode();
            } catch (Throwable th) {
                throw th;
            }
        } else {
            passwordProtectEas = super.passwordProtectEas();
        }
        return passwordProtectEas;
    }

    /**
     * From checkCounter 0, checkState takes 29 and i2 is 81, and after the call checkState takes
     * 75.
     */
    @Override
    public byte[] passwordProtectEas(byte b) {
        int i = checkCounter + 29;
        checkState = i % 128;
        int i2 = i % 2 == 0 ? 59 : 81;
        byte[] passwordProtectEas = super.passwordProtectEas(b);
        if (i2 != 81) {
            try {
                int i3 = 84 / 0;
            } catch (Throwable th) {
                throw th;
            }
        }
        int i4 = checkCounter + 75;
        checkState = i4 % 128;
        int i5 = i4 % 2;
        return passwordProtectEas;
    }

    /**
     * Uses checkState for both sums, so from 1 checkCounter is 118 before the superclass call and
     * 56 after it.
     */
    @Override
    @Deprecated
    public void setPasswordDestroy(byte[] bArr) {
        int i = checkState + 117;
        checkCounter = i % 128;
        int i2 = i % 2;
        super.setPasswordDestroy(bArr);
        int i3 = checkState + 55;
        checkCounter = i3 % 128;
        if ((i3 % 2 != 0 ? 58 : 85) != 85) {
            try {
                int i4 = 27 / 0;
                return;
            } catch (Throwable th) {
                throw th;
            }
        }
    }

    /**
     * From checkCounter 0, checkState becomes 13, and then checkState + 9 = 22 goes into
     * checkCounter.
     */
    @Override
    public void setPasswordDestroy(byte[] bArr, byte b) {
        int i = checkCounter + 13;
        checkState = i % 128;
        int i2 = i % 2 == 0 ? 1 : 0;
        super.setPasswordDestroy(bArr, b);
        if (i2 == 1) {
            try {
                int i3 = ((Object[]) null).length;
            } catch (Throwable th) {
                throw th;
            }
        }
        int i4 = checkState + 9;
        checkCounter = i4 % 128;
        int i5 = i4 % 2;
    }

    /**
     * From checkState 1, checkCounter takes the even value 76, so i2 is 2, and then takes 14.
     */
    @Override
    @Deprecated
    public void setPasswordEASAFI(byte[] bArr) {
        int i = checkState + 75;
        checkCounter = i % 128;
        int i2 = i % 2 != 0 ? 46 : 2;
        super.setPasswordEASAFI(bArr);
        if (i2 != 2) {
            try {
                ((ICodeSLIXL) null).superHashCode();
            } catch (Throwable th) {
                throw th;
            }
        }
        int i3 = checkState + 13;
        checkCounter = i3 % 128;
        int i4 = i3 % 2;
    }

    /**
     * Plain delegation. From checkState 1, checkCounter becomes 18, and then checkState becomes 18
     * + 55 = 73.
     */
    @Override
    public void setPasswordEASAFI(byte[] bArr, byte b) {
        int i = checkState + 17;
        checkCounter = i % 128;
        int i2 = i % 2;
        super.setPasswordEASAFI(bArr, b);
        int i3 = checkCounter + 55;
        checkState = i3 % 128;
        int i4 = i3 % 2;
    }

    /**
     * From checkState 1, checkCounter becomes 40, and then checkState becomes 40 + 67 = 107.
     */
    @Override
    @Deprecated
    public void setPasswordPrivacy(byte[] bArr) {
        int i = checkState + 39;
        checkCounter = i % 128;
        int i2 = i % 2;
        super.setPasswordPrivacy(bArr);
        int i3 = checkCounter + 67;
        checkState = i3 % 128;
        int i4 = i3 % 2;
    }

    /**
     * From checkState 1 the sum 94 is even, so i2 is 1 and the extra branch is skipped. Afterwards
     * checkCounter is 4.
     */
    @Override
    public void setPasswordPrivacy(byte[] bArr, byte b) {
        int i = checkState + 93;
        checkCounter = i % 128;
        int i2 = i % 2 != 0 ? 0 : 1;
        super.setPasswordPrivacy(bArr, b);
        if (i2 != 1) {
            try {
                int i3 = ((Object[]) null).length;
            } catch (Throwable th) {
                throw th;
            }
        }
        int i4 = checkState + 3;
        checkCounter = i4 % 128;
        int i5 = i4 % 2;
    }

    /**
     * Returns the superclass result. From checkState 1, checkCounter is 122 and then 2.
     */
    @Override
    @Deprecated
    public byte[] writeEASId(byte[] bArr) {
        int i = checkState + 121;
        checkCounter = i % 128;
        int i2 = i % 2 != 0 ? 50 : 82;
        byte[] writeEASId = super.writeEASId(bArr);
        if (i2 == 50) {
            try {
                int i3 = ((Object[]) null).length;
            } catch (Throwable th) {
                throw th;
            }
        }
        int i4 = checkState + 1;
        checkCounter = i4 % 128;
        if ((i4 % 2 != 0 ? 1 : 0) != 1) {
            return writeEASId;
        }
        try {
            int i5 = 70 / 0;
            return writeEASId;
        } catch (Throwable th2) {
            throw th2;
        }
    }

    /**
     * From checkCounter 0, checkState is 101, then 101 + 75 = 176, so checkCounter is 48.
     */
    @Override
    public byte[] writeEASId(byte[] bArr, byte b) {
        int i = checkCounter + 101;
        checkState = i % 128;
        int i2 = i % 2 == 0 ? 1 : 0;
        byte[] writeEASId = super.writeEASId(bArr, b);
        if (i2 == 1) {
            try {
                int i3 = 71 / 0;
            } catch (Throwable th) {
                throw th;
            }
        }
        int i4 = checkState + 75;
        checkCounter = i4 % 128;
        int i5 = i4 % 2;
        return writeEASId;
    }

    /**
     * i3 stays 0 and only supplies the zero outcome of the second test. From checkState 1,
     * checkCounter becomes 90, and then checkState becomes 207 mod 128 = 79.
     */
    @Override
    @Deprecated
    public void writePasswordDestroy(byte[] bArr) {
        int i = checkState + 89;
        checkCounter = i % 128;
        int i2 = i % 2;
        int i3 = 0;
        int i4 = i2 != 0 ? 1 : 0;
        super.writePasswordDestroy(bArr);
        if (i4 != 0) {
            try {
                int i5 = 31 / 0;
            } catch (Throwable th) {
                throw th;
            }
        }
        int i6 = checkCounter + 117;
        checkState = i6 % 128;
        if ((i6 % 2 != 0 ? 20 : i3) != 0) {
            return;
        }
        try {
            ((ICodeSLIXL) null).superHashCode();
            return;
        } catch (Throwable th2) {
            throw th2;
        }
    }

    /**
     * From checkState 1, checkCounter becomes 70 and then 44.
     */
    @Override
    public void writePasswordDestroy(byte[] bArr, byte b) {
        int i = checkState + 69;
        checkCounter = i % 128;
        int i2 = i % 2;
        super.writePasswordDestroy(bArr, b);
        int i3 = checkState + 43;
        checkCounter = i3 % 128;
        int i4 = i3 % 2;
    }

    /**
     * From checkCounter 0, checkState becomes 77, and then checkState + 35 = 112 goes into
     * checkCounter.
     */
    @Override
    @Deprecated
    public void writePasswordEASAFI(byte[] bArr) {
        int i = checkCounter + 77;
        checkState = i % 128;
        int i2 = i % 2 == 0 ? 1 : 0;
        super.writePasswordEASAFI(bArr);
        if (i2 != 0) {
            try {
                ((ICodeSLIXL) null).superHashCode();
            } catch (Throwable th) {
                throw th;
            }
        }
        int i3 = checkState + 35;
        checkCounter = i3 % 128;
        int i4 = i3 % 2;
    }

    /**
     * From checkState 1, checkCounter is 14 and then 20.
     */
    @Override
    public void writePasswordEASAFI(byte[] bArr, byte b) {
        int i = checkState + 13;
        checkCounter = i % 128;
        int i2 = i % 2;
        super.writePasswordEASAFI(bArr, b);
        int i3 = checkState + 19;
        checkCounter = i3 % 128;
        if ((i3 % 2 != 0 ? 0 : 1) != 0) {
            return;
        }
        try {
            int i4 = ((Object[]) null).length;
            return;
        } catch (Throwable th) {
            throw th;
        }
    }

    /**
     * Both sums use checkCounter, so from 0 checkState is 7 and then 33.
     */
    @Override
    @Deprecated
    public void writePasswordPrivacy(byte[] bArr) {
        int i = checkCounter + 7;
        checkState = i % 128;
        int i2 = i % 2;
        super.writePasswordPrivacy(bArr);
        int i3 = checkCounter + 33;
        checkState = i3 % 128;
        int i4 = i3 % 2;
    }

    /**
     * From checkCounter 0, checkState takes the odd value 67, so i2 is 67 and the extra branch is
     * skipped. Then checkCounter becomes 102.
     */
    @Override
    public void writePasswordPrivacy(byte[] bArr, byte b) {
        int i = checkCounter + 67;
        checkState = i % 128;
        int i2 = i % 2 == 0 ? 20 : 67;
        super.writePasswordPrivacy(bArr, b);
        if (i2 != 67) {
            try {
                ((ICodeSLIXL) null).superHashCode();
            } catch (Throwable th) {
                throw th;
            }
        }
        int i3 = checkState + 35;
        checkCounter = i3 % 128;
        int i4 = i3 % 2;
    }

    /**
     * Package-private, so only code in this package creates instances. The super call runs first,
     * and then the inherited fields are overwritten: 8 blocks of 4 bytes give 32 bytes.
     */
    ICodeSLIXL(CustomModules customModules) {
        super(customModules);
        this.cardType = CardType.ICodeSLIXL;
        this.blockSize = 4;
        this.numBlocks = 8;
    }

    // Decodes a string from the shared character table.
    private static String decodeString(char c, int i, int i2) {
        int i3 = checkState + 117;
        checkCounter = i3 % 128;
        int i4 = i3 % 2;
        // The result length is the third argument, and the table is read from the second argument
        // onward.
        char[] cArr = new char[i2];
        int i5 = 0;
        while ((i5 < i2 ? 69 : 20) == 69) {
            // Each output char is the table char at offset i plus the position, XORed with the low
            // 16 bits of position times encodingKey and with c. At position 0 the product is 0, so
            // the first char is the table char XOR c, and a c of '\0' leaves only the mask.
            cArr[i5] = (char) (encodedChars[i + i5] ^ ((char) ((int) (((long) i5) * encodingKey))) ^ c);
            i5++;
            // checkState is not changed inside the loop, so every pass stores the same value into
            // checkCounter.
            int i6 = checkState + 67;
            checkCounter = i6 % 128;
            int i7 = i6 % 2;
        }
        return new String(cArr);
    }

    @Override
    public byte[] destroy(byte[] bArr) {
        // Logs at DEBUG with a tag from table chars 0..9 and a message from chars 10..30, followed
        // by dumpBytes of the payload. intern returns the pooled copy of each decoded string.
        this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\0', 0, 10).intern(), decodeString('\ucf12', 10, 21).intern() + CustomModules.getUtility().dumpBytes(bArr));
        // (byte) -71 is 0xB9 and 32 is 0x20. The payload goes straight to sendCommand, and its
        // reply becomes the result.
        byte[] sendCommand = sendCommand((byte) -71, (byte) 32, bArr);
        int i = checkCounter + 41;
        checkState = i % 128;
        if ((i % 2 == 0 ? 1 : 0) != 0) {
            try {
                int i2 = ((Object[]) null).length;
                return sendCommand;
            } catch (Throwable th) {
                throw th;
            }
        }
        return sendCommand;
    }

    @Override
    public byte[] enablePrivacy(byte[] bArr) {
        // Shares the 0..9 tag with destroy. Its message slice starts at 31, right after destroy's
        // 10..30, and runs 27 chars.
        this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\0', 0, 10).intern(), decodeString('\0', 31, 27).intern() + CustomModules.getUtility().dumpBytes(bArr));
        // -70 is 0xBA, one above destroy's command byte, and it is sent with the same 0x20 second
        // byte.
        byte[] sendCommand = sendCommand((byte) -70, (byte) 32, bArr);
        int i = checkState + 39;
        checkCounter = i % 128;
        if ((i % 2 != 0 ? 54 : 47) != 47) {
            try {
                ((ICodeSLIXL) null).superHashCode();
                return sendCommand;
            } catch (Throwable th) {
                throw th;
            }
        }
        return sendCommand;
    }

    @Override
    public byte[] passwordProtectAfi() {
        int i = checkState + 109;
        checkCounter = i % 128;
        int i2 = i % 2;
        // -90 is 0xA6 and 96 is 0x60. An empty array is sent as the payload, and unlike destroy
        // and enablePrivacy nothing is logged.
        byte[] sendCommand = sendCommand((byte) -90, (byte) 96, new byte[0]);
        int i3 = checkState + 19;
        checkCounter = i3 % 128;
        if ((i3 % 2 == 0 ? 1 : 0) != 1) {
            try {
                ((ICodeSLIXL) null).superHashCode();
                return sendCommand;
            } catch (Throwable th) {
                throw th;
            }
        }
        return sendCommand;
    }

    /**
     * Calls the inherited hashCode directly. Being private, it is used only by this class's
     * methods.
     */
    private int superHashCode() {
        return super.hashCode();
    }
}
