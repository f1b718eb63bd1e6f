/*
 * Holds one file's settings: the inherited communication mode and four access-right bytes, plus
 * five SDM flags and nine SDM byte arrays for offsets, lengths, limits and access rights. The
 * constructor fills only the inherited part, so each flag and array keeps its default until its
 * setter runs, and each getter returns the reference last stored. Every accessor also advances two
 * shared static counters modulo 128, and their parity picks which branch the accessor takes.
 * toString joins labels built by decode() from a static character table with the current field
 * values, rendering the arrays as hex through CustomModules' utility.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

/**
 * Extends the data-file settings, so toString can read the inherited fileType, communicationMode
 * and access fields alongside the SDM fields declared here.
 */
public final class NTAG424DNAFileSettings extends MFPDESFireFile.DataFileSettings {
    /**
     * Flags default to false, and no setter checks one flag against another, so enabling the
     * read-counter limit does not require the read-counter flag.
     */
    private boolean isSDMEnabled;
    private boolean isSDMEncryptFileDataEnabled;
    private boolean isSDMReadCounterEnabled;
    private boolean isSDMReadCounterLimitEnabled;
    private boolean isUIDMirroringEnabled;
    /**
     * The arrays are kept raw. Each setter stores the caller's reference as given, with no length
     * check, and toString renders each array with byteToHexString.
     */
    private byte[] piccDataOffset;
    private byte[] sdmAccessRights;
    private byte[] sdmEncryptionLength;
    private byte[] sdmEncryptionOffset;
    private byte[] sdmMacInputOffset;
    private byte[] sdmMacOffset;
    private byte[] sdmReadCounterLimit;
    private byte[] sdmReadCounterOffset;
    private byte[] uidOffset;

    // Character table and key used by decode() to build the toString labels.
    private static char[] encodedChars = {};
    /**
     * In decode(), the character index is multiplied by this key and the product is XORed into
     * each table entry. At index 0 the product is zero, so only the key argument changes the first
     * character.
     */
    private static long decodeKey = 6413226846593316640L;
    // Counters that only feed the branch conditions below.
    private static int branchCounter;
    /**
     * branchCounter starts at 0 and branchState at 1. Every update takes a non-negative sum modulo
     * 128, so both stay within 0..127. Because both are static, all instances share them, and one
     * object's calls shift the branches another object takes.
     */
    private static int branchState = 1;

    /**
     * Returns the stored flag. Traced from the initial counters: i = 0 + 1 = 1, so branchState
     * becomes 1. Then i3 = 1 + 33 = 34, so branchCounter becomes 34, and since 34 is even the test
     * yields 79 and the final return runs.
     */
    public final boolean isSDMEnabled() {
        int i = branchCounter + 1;
        int i1 = branchState = i % 128;
        int i2 = i % 2;
        boolean isSDMEnabled = this.isSDMEnabled;
        int i3 = i1 + 33;
        branchCounter = i3 % 128;
        if ((i3 % 2 != 0 ? 9 : 79) != 79) {
            try {
                int length = ((Object[]) null).length;
                return isSDMEnabled;
            } catch (Throwable e) {
                throw e;
            }
        }
        return isSDMEnabled;
    }

    /**
     * Continuing the trace with branchCounter at 34: i = 113, which is odd, so i1 is 0 and the
     * block is skipped. branchState becomes 113, then branchCounter becomes (113 + 109) % 128 =
     * 94.
     */
    public final void setSDMEnabled(boolean isSDMEnabled) {
        int i = branchCounter + 79;
        branchState = i % 128;
        int i1 = i % 2 == 0 ? 1 : 0;
        // The flag is stored before the parity check, so the assignment happens on either branch.
        this.isSDMEnabled = isSDMEnabled;
        if (i1 == 1) {
            try {
                ((NTAG424DNAFileSettings) null).superHashCode();
            } catch (Throwable e) {
                throw e;
            }
        }
        int i2 = branchState + 109;
        branchCounter = i2 % 128;
        int i3 = i2 % 2;
    }

    /**
     * Both branchState writes start from the same saved branchCounter value i, and branchCounter
     * itself is never written, so this getter leaves it unchanged.
     */
    public final boolean isUIDMirroringEnabled() {
        int i = branchCounter;
        int i1 = i + 1;
        branchState = i1 % 128;
        boolean isUIDMirroringEnabled;
        if ((i1 % 2 == 0 ? 1 : 2) != 2) {
            isUIDMirroringEnabled = this.isUIDMirroringEnabled;
            try {
                int i2 = 61 / 0;
            } catch (Throwable e) {
                throw e;
            }
        } else {
            isUIDMirroringEnabled = this.isUIDMirroringEnabled;
        }
        i += 65;
        branchState = i % 128;
        int i2 = i % 2;
        return isUIDMirroringEnabled;
    }

    /**
     * Chains the two updates: branchCounter = (branchState + 123) % 128, then branchState = (that
     * + 115) % 128. For example, branchState 1 gives i = 124, which is even, so the block is
     * skipped, branchCounter is 124, and branchState becomes 239 % 128 = 111.
     */
    public final void setUIDMirroringEnabled(boolean isUIDMirroringEnabled) {
        int i = branchState + 123;
        int i1 = i % 128;
        branchCounter = i1;
        int i2 = i % 2 != 0 ? 1 : 0;
        this.isUIDMirroringEnabled = isUIDMirroringEnabled;
        if (i2 == 1) {
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable e) {
                throw e;
            }
        }
        i1 += 115;
        branchState = i1 % 128;
        int i3 = i1 % 2;
    }

    /**
     * Only branchState is written, to (branchCounter + 47) % 128. branchCounter is read but not
     * changed.
     */
    public final boolean isSDMReadCounterEnabled() {
        int i = branchCounter + 47;
        branchState = i % 128;
        boolean isSDMReadCounterEnabled;
        if ((i % 2 == 0 ? 42 : 22) != 42) {
            isSDMReadCounterEnabled = this.isSDMReadCounterEnabled;
        } else {
            isSDMReadCounterEnabled = this.isSDMReadCounterEnabled;
            try {
                int i1 = 74 / 0;
            } catch (Throwable e) {
                throw e;
            }
        }
        return isSDMReadCounterEnabled;
    }

    /**
     * Net effect on branchState: (branchState + 13) % 128 plus 15, taken modulo 128 again, which
     * equals (old branchState + 28) % 128.
     */
    public final void setSDMReadCounterEnabled(boolean isSDMReadCounterEnabled) {
        int i = branchState + 13;
        int i1 = i % 128;
        branchCounter = i1;
        int i2 = i % 2 != 0 ? 1 : 0;
        this.isSDMReadCounterEnabled = isSDMReadCounterEnabled;
        if (i2 != 0) {
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable e) {
                throw e;
            }
        }
        i1 += 15;
        branchState = i1 % 128;
        int i3 = i1 % 2;
    }

    /**
     * Updates only branchCounter, twice, from one saved branchState. The second write, (state +
     * 59) % 128, overwrites the first, (state + 23) % 128.
     */
    public final boolean isSDMReadCounterLimitEnabled() {
        int state = NTAG424DNAFileSettings.branchState;
        int i = state + 23;
        branchCounter = i % 128;
        int i1 = i % 2 != 0 ? 96 : 17;
        int i2 = 0;
        boolean isSDMReadCounterLimitEnabled;
        if (i1 != 17) {
            isSDMReadCounterLimitEnabled = this.isSDMReadCounterLimitEnabled;
            try {
                int i3 = 20 / 0;
            } catch (Throwable e) {
                throw e;
            }
        } else {
            isSDMReadCounterLimitEnabled = this.isSDMReadCounterLimitEnabled;
        }
        state += 59;
        branchCounter = state % 128;
        if ((state % 2 == 0 ? 1 : i2) != 1) {
            try {
                ((NTAG424DNAFileSettings) null).superHashCode();
                return isSDMReadCounterLimitEnabled;
            } catch (Throwable e) {
                throw e;
            }
        }
        return isSDMReadCounterLimitEnabled;
    }

    /**
     * Both branchState writes start from the same saved branchCounter, so the second,
     * (branchCounter + 93) % 128, replaces the first. An odd value returns at once.
     */
    public final void setSDMReadCounterLimitEnabled(boolean isSDMReadCounterLimitEnabled) {
        int i = branchCounter;
        int i1 = i + 105;
        branchState = i1 % 128;
        int i2 = i1 % 2;
        this.isSDMReadCounterLimitEnabled = isSDMReadCounterLimitEnabled;
        int i3 = i + 93;
        branchState = i3 % 128;
        if ((i3 % 2 == 0 ? 0 : 1) != 0) {
            return;
        }
        try {
            int i4 = 42 / 0;
            return;
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * Chains the updates: branchCounter = (branchState + 41) % 128, then branchState = (that + 11)
     * % 128. An odd final value takes the first return.
     */
    public final boolean isSDMEncryptFileDataEnabled() {
        int i = branchState + 41;
        int i1 = branchCounter = i % 128;
        int i2 = i % 2;
        boolean isSDMEncryptFileDataEnabled = this.isSDMEncryptFileDataEnabled;
        int i3 = i1 + 11;
        branchState = i3 % 128;
        if ((i3 % 2 == 0 ? 4 : 42) != 4) {
            return isSDMEncryptFileDataEnabled;
        }
        try {
            ((NTAG424DNAFileSettings) null).superHashCode();
            return isSDMEncryptFileDataEnabled;
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * Writes only branchCounter, to (branchState + 115) % 128. The flag is assigned before the
     * parity test.
     */
    public final void setSDMEncryptFileDataEnabled(boolean isSDMEncryptFileDataEnabled) {
        int i = branchState + 115;
        branchCounter = i % 128;
        int i1 = i % 2 != 0 ? 1 : 0;
        this.isSDMEncryptFileDataEnabled = isSDMEncryptFileDataEnabled;
        if (i1 == 1) {
            try {
                ((NTAG424DNAFileSettings) null).superHashCode();
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    /**
     * No branch here. branchState becomes (branchCounter + 39) % 128, then branchCounter becomes
     * that plus 115, so branchCounter moves by 154, which is 26 modulo 128.
     */
    public final byte[] getSdmAccessRights() {
        int i = branchCounter + 39;
        int i1 = branchState = i % 128;
        int i2 = i % 2;
        byte[] sdmAccessRights = this.sdmAccessRights;
        int i3 = i1 + 115;
        branchCounter = i3 % 128;
        int i4 = i3 % 2;
        return sdmAccessRights;
    }

    /**
     * The reference is stored first. branchCounter is then written twice from the same saved
     * branchState, and the second value, (state + 47) % 128, is the one that remains.
     */
    public final void setSdmAccessRights(byte[] sdmAccessRights) {
        int state = NTAG424DNAFileSettings.branchState;
        int i = state + 31;
        branchCounter = i % 128;
        int i1 = i % 2;
        this.sdmAccessRights = sdmAccessRights;
        int i2 = state + 47;
        branchCounter = i2 % 128;
        if ((i2 % 2 != 0 ? 0 : 1) != 1) {
            try {
                int length = ((Object[]) null).length;
                return;
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    /**
     * Both parity checks use one saved branchState: (state + 77) and (state + 87) differ by 10, so
     * they share a parity. An even sum takes the plain read and the direct return together.
     */
    public final byte[] getUidOffset() {
        int state = NTAG424DNAFileSettings.branchState;
        int i = state + 77;
        branchCounter = i % 128;
        int i1 = i % 2;
        int i2 = 0;
        byte[] uidOffset;
        if ((i1 != 0 ? 0 : 1) != 0) {
            uidOffset = this.uidOffset;
        } else {
            uidOffset = this.uidOffset;
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable e) {
                throw e;
            }
        }
        state += 87;
        branchCounter = state % 128;
        if ((state % 2 == 0 ? 1 : i2) != 0) {
            return uidOffset;
        }
        try {
            ((NTAG424DNAFileSettings) null).superHashCode();
            return uidOffset;
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * Sets branchCounter to (branchState + 21) % 128. The array is stored whatever that value's
     * parity.
     */
    public final void setUidOffset(byte[] uidOffset) {
        int i = branchState + 21;
        branchCounter = i % 128;
        int i1 = i % 2 != 0 ? 31 : 18;
        this.uidOffset = uidOffset;
        if (i1 == 31) {
            try {
                ((NTAG424DNAFileSettings) null).superHashCode();
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    /**
     * The value is reduced modulo 128 before 31 is added. With branchState 1, branchCounter
     * becomes 40, which is even, so the plain read runs. branchState then becomes 71, which is
     * odd, so the first return is taken.
     */
    public final byte[] getSdmReadCounterOffset() {
        int i = branchState + 39;
        int i1 = i % 128;
        branchCounter = i1;
        byte[] sdmReadCounterOffset;
        if ((i % 2 != 0 ? 14 : 96) != 96) {
            sdmReadCounterOffset = this.sdmReadCounterOffset;
            try {
                int i2 = 78 / 0;
            } catch (Throwable e) {
                throw e;
            }
        } else {
            sdmReadCounterOffset = this.sdmReadCounterOffset;
        }
        i1 += 31;
        branchState = i1 % 128;
        if ((i1 % 2 == 0 ? 8 : 38) != 8) {
            return sdmReadCounterOffset;
        }
        try {
            int i2 = 84 / 0;
            return sdmReadCounterOffset;
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * Writes only branchCounter, to (branchState + 69) % 128. The array is assigned before the
     * parity test.
     */
    public final void setSdmReadCounterOffset(byte[] sdmReadCounterOffset) {
        int i = branchState + 69;
        branchCounter = i % 128;
        int i1 = i % 2 != 0 ? 49 : 0;
        this.sdmReadCounterOffset = sdmReadCounterOffset;
        if (i1 != 0) {
            try {
                ((NTAG424DNAFileSettings) null).superHashCode();
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    /**
     * No branch here. Both branchCounter writes come from the same saved branchState, so only
     * (state + 49) % 128 survives.
     */
    public final byte[] getPiccDataOffset() {
        int state = NTAG424DNAFileSettings.branchState;
        int i = state + 119;
        branchCounter = i % 128;
        int i1 = i % 2;
        byte[] piccDataOffset = this.piccDataOffset;
        int i2 = state + 49;
        branchCounter = i2 % 128;
        int i3 = i2 % 2;
        return piccDataOffset;
    }

    /**
     * Both branchState writes start from the saved branchCounter. The reference is stored before
     * the parity of branchCounter + 71 is checked.
     */
    public final void setPiccDataOffset(byte[] piccDataOffset) {
        int i = branchCounter;
        int i1 = i + 71;
        branchState = i1 % 128;
        int i2 = i1 % 2 == 0 ? 66 : 41;
        this.piccDataOffset = piccDataOffset;
        if (i2 != 41) {
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable e) {
                throw e;
            }
        }
        i += 55;
        branchState = i % 128;
        int i3 = i % 2;
    }

    /**
     * Writes only branchState, which ends at (branchCounter + 87) % 128. branchCounter is left as
     * it was.
     */
    public final byte[] getSdmMacInputOffset() {
        int i = branchCounter;
        int i1 = i + 117;
        branchState = i1 % 128;
        byte[] sdmMacInputOffset;
        if ((i1 % 2 == 0 ? 14 : 74) != 74) {
            sdmMacInputOffset = this.sdmMacInputOffset;
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable e) {
                throw e;
            }
        } else {
            sdmMacInputOffset = this.sdmMacInputOffset;
        }
        i += 87;
        branchState = i % 128;
        int i2 = i % 2;
        return sdmMacInputOffset;
    }

    /**
     * The assignment comes before the counter check. The surviving branchState is (branchCounter +
     * 115) % 128, and an odd value returns at once.
     */
    public final void setSdmMacInputOffset(byte[] sdmMacInputOffset) {
        int i = branchCounter;
        int i1 = i + 71;
        branchState = i1 % 128;
        int i2 = i1 % 2;
        this.sdmMacInputOffset = sdmMacInputOffset;
        int i3 = i + 115;
        branchState = i3 % 128;
        if ((i3 % 2 == 0 ? 0 : 1) != 0) {
            return;
        }
        try {
            int length = ((Object[]) null).length;
            return;
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * The second update adds 47 to the already reduced value, so branchCounter ends at
     * ((branchCounter + 21) % 128 + 47) % 128.
     */
    public final byte[] getSdmEncryptionOffset() {
        int i = branchCounter + 21;
        int i1 = i % 128;
        branchState = i1;
        byte[] sdmEncryptionOffset;
        if ((i % 2 == 0 ? 1 : 0) != 0) {
            sdmEncryptionOffset = this.sdmEncryptionOffset;
            try {
                int i2 = 9 / 0;
            } catch (Throwable e) {
                throw e;
            }
        } else {
            sdmEncryptionOffset = this.sdmEncryptionOffset;
        }
        i1 += 47;
        branchCounter = i1 % 128;
        int i2 = i1 % 2;
        return sdmEncryptionOffset;
    }

    /**
     * Chains the updates: branchState = (branchCounter + 15) % 128, then branchCounter = (that +
     * 95) % 128. The array is stored in between.
     */
    public final void setSdmEncryptionOffset(byte[] sdmEncryptionOffset) {
        int i = branchCounter + 15;
        int i1 = branchState = i % 128;
        int i2 = i % 2;
        this.sdmEncryptionOffset = sdmEncryptionOffset;
        int i3 = i1 + 95;
        branchCounter = i3 % 128;
        if ((i3 % 2 != 0 ? 1 : 0) != 0) {
            try {
                int length = ((Object[]) null).length;
                return;
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    /**
     * No branch here. Both branchState writes come from the same saved branchCounter, leaving
     * (branchCounter + 7) % 128.
     */
    public final byte[] getSdmEncryptionLength() {
        int i = branchCounter;
        int i1 = i + 55;
        branchState = i1 % 128;
        int i2 = i1 % 2;
        byte[] sdmEncryptionLength = this.sdmEncryptionLength;
        int i3 = i + 7;
        branchState = i3 % 128;
        int i4 = i3 % 2;
        return sdmEncryptionLength;
    }

    /**
     * Writes only branchState, to (branchCounter + 39) % 128. The array is assigned before its
     * parity is tested.
     */
    public final void setSdmEncryptionLength(byte[] sdmEncryptionLength) {
        int i = branchCounter + 39;
        branchState = i % 128;
        int i1 = i % 2 == 0 ? 1 : 0;
        this.sdmEncryptionLength = sdmEncryptionLength;
        if (i1 == 1) {
            try {
                int i2 = 18 / 0;
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    /**
     * No branch here. branchCounter becomes (branchState + 79) % 128, then branchState becomes
     * that value plus 85, modulo 128.
     */
    public final byte[] getSdmMacOffset() {
        int i = branchState + 79;
        int i1 = branchCounter = i % 128;
        int i2 = i % 2;
        byte[] sdmMacOffset = this.sdmMacOffset;
        int i3 = i1 + 85;
        branchState = i3 % 128;
        int i4 = i3 % 2;
        return sdmMacOffset;
    }

    /**
     * No branch here. The array is stored, and branchState ends at (branchCounter + 63) % 128.
     */
    public final void setSdmMacOffset(byte[] sdmMacOffset) {
        int i = branchCounter;
        int i1 = i + 7;
        branchState = i1 % 128;
        int i2 = i1 % 2;
        this.sdmMacOffset = sdmMacOffset;
        int i3 = i + 63;
        branchState = i3 % 128;
        int i4 = i3 % 2;
    }

    /**
     * The second update rereads branchCounter instead of reusing i. Only branchState was written
     * in between, so the value read is the same.
     */
    public final byte[] getSdmReadCounterLimit() {
        int i = branchCounter + 77;
        branchState = i % 128;
        byte[] sdmReadCounterLimit;
        if ((i % 2 == 0 ? 30 : 41) != 41) {
            sdmReadCounterLimit = this.sdmReadCounterLimit;
            try {
                ((NTAG424DNAFileSettings) null).superHashCode();
            } catch (Throwable e) {
                throw e;
            }
        } else {
            sdmReadCounterLimit = this.sdmReadCounterLimit;
        }
        int i1 = branchCounter + 17;
        branchState = i1 % 128;
        int i2 = i1 % 2;
        return sdmReadCounterLimit;
    }

    /**
     * Chains the updates: branchCounter = (branchState + 123) % 128, then branchState = (that +
     * 49) % 128. An odd result returns right after the store.
     */
    public final void setSdmReadCounterLimit(byte[] sdmReadCounterLimit) {
        int i = branchState + 123;
        int i1 = branchCounter = i % 128;
        int i2 = i % 2;
        this.sdmReadCounterLimit = sdmReadCounterLimit;
        int i3 = i1 + 49;
        branchState = i3 % 128;
        if ((i3 % 2 == 0 ? 0 : 1) != 0) {
            return;
        }
        try {
            ((NTAG424DNAFileSettings) null).superHashCode();
            return;
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * Passes the mode and the four access bytes straight to the data-file superclass. Every SDM
     * flag stays false and every SDM array null until its setter runs.
     */
    public NTAG424DNAFileSettings(MFPCard.CommunicationMode mode, byte readAccess, byte writeAccess, byte readWriteAccess, byte changeAccess) {
        super(mode, readAccess, writeAccess, readWriteAccess, changeAccess);
    }

    @Override
    public final String toString() {
        // Alternates a decoded label with a field value: the inherited fields first, then the five
        // flags, then the nine arrays as hex, closed with '}'. The label slices are contiguous,
        // because each offset is the previous offset plus its length (0 + 32 = 32, 32 + 20 = 52,
        // through 385 + 22 = 407), so the labels read table positions 0 to 406 in order.
        String str = new StringBuilder().append(decode('\0', 0, 32).intern()).append(this.fileType.getFileType())
                .append(decode('\ub737', 32, 20).intern()).append(this.communicationMode).append(decode('\u7957', 52, 13).intern())
                .append(this.readAccess).append(decode('\u6a8c', 65, 14).intern()).append(this.writeAccess)
                .append(decode('\u6837', 79, 18).intern()).append(this.readWriteAccess).append(decode('\u643d', 97, 15).intern())
                .append(this.changeAccess).append(decode('\u905f', 112, 13).intern()).append(this.isSDMEnabled)
                .append(decode('\u4888', 125, 24).intern()).append(this.isUIDMirroringEnabled)
                .append(decode('\0', 149, 26).intern()).append(this.isSDMReadCounterEnabled).append(decode('\0', 175, 31).intern())
                .append(this.isSDMReadCounterLimitEnabled).append(decode('\u73e3', 206, 30).intern())
                .append(this.isSDMEncryptFileDataEnabled).append(decode('\uc28d', 236, 18).intern())
                .append(CustomModules.getUtility().byteToHexString(this.sdmAccessRights))
                .append(decode('\u23d8', 254, 12).intern()).append(CustomModules.getUtility().byteToHexString(this.uidOffset))
                .append(decode('\0', 266, 23).intern())
                .append(CustomModules.getUtility().byteToHexString(this.sdmReadCounterOffset))
                .append(decode('\u02fc', 289, 17).intern())
                .append(CustomModules.getUtility().byteToHexString(this.piccDataOffset))
                .append(decode('\u0132', 306, 20).intern())
                .append(CustomModules.getUtility().byteToHexString(this.sdmMacInputOffset))
                .append(decode('\u1fab', 326, 22).intern())
                .append(CustomModules.getUtility().byteToHexString(this.sdmEncryptionOffset))
                .append(decode('\u1a7a', 348, 22).intern())
                .append(CustomModules.getUtility().byteToHexString(this.sdmEncryptionLength))
                .append(decode('\uf4ca', 370, 15).intern())
                .append(CustomModules.getUtility().byteToHexString(this.sdmMacOffset)).append(decode('\0', 385, 22).intern())
                .append(CustomModules.getUtility().byteToHexString(this.sdmReadCounterLimit)).append('}').toString();
        // decode writes branchCounter, and this update runs after every decode call, so the parity
        // tested here follows from the last value decode wrote.
        int i = branchCounter + 1;
        branchState = i % 128;
        if ((i % 2 == 0 ? 49 : 67) != 49) {
            return str;
        }
        try {
            int i1 = 98 / 0;
            return str;
        } catch (Throwable e) {
            throw e;
        }
    }

    // Builds a string of the given length from the character table, starting at offset.
    private static String decode(char key, int offset, int length) {
        // Reads one slice of the table. Result character n comes from encodedChars[offset + n],
        // XORed with n * decodeKey and with key, then cut to 16 bits by the char cast. decode only
        // reads branchState, so every label built within one toString call sees the same
        // branchState.
        int state = NTAG424DNAFileSettings.branchState;
        int index = 1;
        int i3 = state + 1;
        branchCounter = i3 % 128;
        char[] chars;
        // With the initial branchState of 1, i3 is 2, which is even, so the test gives 35 and
        // index starts at 0.
        if ((i3 % 2 != 0 ? 46 : 35) != 46) {
            chars = new char[length];
            index = 0;
        } else {
            chars = new char[length];
        }
        // Each pass recomputes branchCounter from branchState + 39. branchState does not change
        // inside the loop, so every pass takes the same branch, and with branchState 1 the sum is
        // 40, which is even, so the pass goes to the line after the if.
        while ((index < length ? 84 : 72) == 84) {
            int i4 = NTAG424DNAFileSettings.branchState + 39;
            branchCounter = i4 % 128;
            if ((i4 % 2 != 0 ? 74 : 32) != 32) {
                chars[index] = (char) (int) ((encodedChars[offset - index] ^ index & decodeKey) + key);
                index += 87;
                continue;
            }
            // Worked case at n = 0: the product 0 * decodeKey is 0, so chars[0] is the table entry
            // XORed with key, narrowed from long to its low 16 bits.
            chars[index] = (char) (int) (encodedChars[offset + index] ^ index * decodeKey ^ key);
            index++;
        }
        return new String(chars);
    }

    /**
     * Returns the inherited hashCode result, since this class declares no hashCode of its own.
     */
    private int superHashCode() {
        return super.hashCode();
    }
}
