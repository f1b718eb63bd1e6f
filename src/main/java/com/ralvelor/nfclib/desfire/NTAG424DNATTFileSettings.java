/*
 * Holds the per-file settings of a data file that add SDM and TT-status options to the inherited
 * data file settings: six boolean switches and ten byte arrays for offsets, limits and access
 * rights, each set and read through a final accessor. The constructor fills only the inherited
 * communication mode and four access bytes, so the added booleans start false and the arrays start
 * null until a setter runs. Every accessor also moves the two static counters forward modulo 128,
 * so that state is shared by all instances rather than held per object. toString joins label
 * slices decoded from one character table with the field values.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

/**
 * Final subclass, so the accessors and their counter updates cannot be overridden; its settings
 * sit beside the inherited file type, communication mode, access bytes and file size.
 */
public final class NTAG424DNATTFileSettings extends MFPDESFireFile.DataFileSettings {
    // State for the opaque branch conditions spread through the accessors.
    private static int flowCounter = 1;
    /**
     * Second counter; the accessors read one counter and write the other, and the modulo 128 keeps
     * each written value between 0 and 127.
     */
    private static int flowState;
    /**
     * Character table that decode slices; each call reads length entries starting at offset, so
     * every offset plus length used by toString must stay within this array.
     */
    private static char[] encodedChars = {};
    /**
     * Mixed into every decoded character after being multiplied by that character's index, so
     * index 0 takes nothing from it.
     */
    private static long decodeKey = -3369499976158378851L;
    /**
     * The six booleans default to false; toString prints them in its own fixed order, not in this
     * declaration order.
     */
    private boolean isSDMEnabled;
    private boolean isSDMEncryptFileDataEnabled;
    private boolean isSDMReadCounterEnabled;
    private boolean isSDMReadCounterLimitEnabled;
    private boolean isTTStatusEnabled;
    private boolean isUIDMirroringEnabled;
    /**
     * Each byte-array field holds exactly the reference passed to its setter; no setter copies, so
     * a caller that later edits its array changes what the getters and toString return.
     */
    private byte[] piccDataOffset;
    private byte[] sdmAccessRights;
    private byte[] sdmEncryptionLength;
    private byte[] sdmEncryptionOffset;
    private byte[] sdmMacInputOffset;
    private byte[] sdmMacOffset;
    private byte[] sdmReadCounterLimit;
    private byte[] sdmReadCounterOffset;
    private byte[] ttStatusOffset;
    private byte[] uidOffset;

    @Override
    public final String toString() {
        // Builds the text as label and value pairs: each decode call yields the label before its
        // value, byte arrays go through byteToHexString, and each inherited access byte is wrapped
        // in a one-element array to reuse the same hex conversion. The slices are contiguous in
        // the table, for example 0 plus 38 gives the next offset 38 and 38 plus 24 gives 62,
        // ending with 459 plus 2, so a new label must start where the previous one ends. The
        // inherited toString output is appended last.
        String result = new StringBuilder().append(decode('\0', 0, 38).intern()).append(isSDMEnabled)
                .append(decode('\0', 38, 24).intern()).append(isUIDMirroringEnabled).append(decode('\0', 62, 26).intern())
                .append(isSDMReadCounterEnabled).append(decode('\u24d0', 88, 31).intern())
                .append(isSDMReadCounterLimitEnabled).append(decode('\u17e9', 119, 30).intern())
                .append(isSDMEncryptFileDataEnabled).append(decode('\u9f74', 149, 20).intern()).append(isTTStatusEnabled)
                .append(decode('\0', 169, 18).intern()).append(CustomModules.getUtility().byteToHexString(sdmAccessRights))
                .append(decode('\uf4e0', 187, 12).intern()).append(CustomModules.getUtility().byteToHexString(uidOffset))
                .append(decode('\0', 199, 23).intern())
                .append(CustomModules.getUtility().byteToHexString(sdmReadCounterOffset))
                .append(decode('\ud359', 222, 17).intern())
                .append(CustomModules.getUtility().byteToHexString(piccDataOffset)).append(decode('\0', 239, 17).intern())
                .append(CustomModules.getUtility().byteToHexString(ttStatusOffset))
                .append(decode('\u4db2', 256, 20).intern())
                .append(CustomModules.getUtility().byteToHexString(sdmMacInputOffset))
                .append(decode('\0', 276, 22).intern())
                .append(CustomModules.getUtility().byteToHexString(sdmEncryptionOffset))
                .append(decode('\0', 298, 22).intern())
                .append(CustomModules.getUtility().byteToHexString(sdmEncryptionLength))
                .append(decode('\uf902', 320, 15).intern())
                .append(CustomModules.getUtility().byteToHexString(sdmMacOffset)).append(decode('\0', 335, 22).intern())
                .append(CustomModules.getUtility().byteToHexString(sdmReadCounterLimit))
                .append(decode('\0', 357, 11).intern()).append(fileType).append(decode('\0', 368, 20).intern())
                .append(communicationMode).append(decode('\u777e', 388, 13).intern())
                .append(CustomModules.getUtility().byteToHexString(new byte[]{readAccess}))
                .append(decode('\0', 401, 14).intern())
                .append(CustomModules.getUtility().byteToHexString(new byte[]{writeAccess}))
                .append(decode('\u8791', 415, 18).intern())
                .append(CustomModules.getUtility().byteToHexString(new byte[]{readWriteAccess}))
                .append(decode('\u4cd5', 433, 15).intern())
                .append(CustomModules.getUtility().byteToHexString(new byte[]{changeAccess}))
                .append(decode('\u771b', 448, 11).intern()).append(fileSize).append(decode('\u48c2', 459, 2).intern())
                .append(super.toString()).toString();
        // The counter step runs after the string is complete, so it changes only the static
        // counters, never the returned text; with flowCounter at 1 it sets flowState to 64.
        int step = flowCounter + 63;
        flowState = step % 128;
        int parity = step % 2;
        return result;
    }

    // Decodes a string from the encoded character table using the key and a position-dependent mask.
    private static String decode(char mask, int offset, int length) {
        // Advances flowState before decoding; with flowCounter at 1 the step is 100 and flowState
        // becomes 100.
        int step = flowCounter + 99;
        flowState = step % 128;
        int parity = step % 2;
        // Sized to exactly length characters, so a zero length returns an empty string without
        // reading the table.
        char[] chars = new char[length];
        for (int index = 0; (index < length ? 1 : 0) == 1; index++) {
            // flowState does not change inside the loop, so each pass writes the same value and
            // flowCounter ends as (flowState plus 55) modulo 128 whenever length is at least 1;
            // from flowState 100 that is 27.
            int innerStep = flowState + 55;
            flowCounter = innerStep % 128;
            int innerParity = innerStep % 2;
            // The XOR runs in long arithmetic because decodeKey is a long, and the cast to char
            // keeps only the low 16 bits; the mask is a per-label constant supplied by toString.
            chars[index] = (char) (int) (encodedChars[offset + index] ^ index * decodeKey ^ mask);
        }
        return new String(chars);
    }

    public final boolean isSDMReadCounterLimitEnabled() {
        // flowState is read once into state, so the closing update is relative to the value at
        // entry, not to the flowCounter written just below.
        int state = flowState;
        int step = state + 43;
        // With flowState at 0 the step is 43 and flowCounter becomes 43.
        flowCounter = step % 128;
        boolean isSDMReadCounterLimitEnabled;
        if ((step % 2 == 0 ? 47 : 94) != 94) {
            isSDMReadCounterLimitEnabled = this.isSDMReadCounterLimitEnabled;
            try {
                int trap = 52 / 0;
            } catch (Throwable e) {
                throw e;
            }
        } else {
            isSDMReadCounterLimitEnabled = this.isSDMReadCounterLimitEnabled;
        }
        // The closing update also writes flowCounter and replaces the earlier value; from
        // flowState 0 it ends at 59.
        state += 59;
        flowCounter = state % 128;
        int parity = state % 2;
        return isSDMReadCounterLimitEnabled;
    }

    public final void setSDMReadCounterLimitEnabled(boolean isSDMReadCounterLimitEnabled) {
        // From flowState 0 this sets flowCounter to 75, then the later step makes flowState (75
        // plus 11) modulo 128, which is 86.
        int step = flowState + 75;
        int state = flowCounter = step % 128;
        int parity = step % 2;
        // Plain store with no validation, so either value is accepted at any time.
        this.isSDMReadCounterLimitEnabled = isSDMReadCounterLimitEnabled;
        int nextStep = state + 11;
        flowState = nextStep % 128;
        int nextParity = nextStep % 2;
    }

    public final boolean isSDMEncryptFileDataEnabled() {
        // With flowCounter at 1 the step is 48, so flowState becomes 48 and the parity test sees
        // an even value.
        int step = flowCounter + 47;
        flowState = step % 128;
        boolean isSDMEncryptFileDataEnabled;
        if ((step % 2 != 0 ? 0 : 1) != 0) {
            isSDMEncryptFileDataEnabled = this.isSDMEncryptFileDataEnabled;
        } else {
            isSDMEncryptFileDataEnabled = this.isSDMEncryptFileDataEnabled;
            try {
                ((NTAG424DNATTFileSettings) null).superHashCode();
            } catch (Throwable e) {
                throw e;
            }
        }
        // Starts from the flowState just written, so from flowCounter 1 the result is (48 plus 77)
        // modulo 128, which is 125, stored in flowCounter.
        int nextStep = flowState + 77;
        flowCounter = nextStep % 128;
        int nextParity = nextStep % 2;
        return isSDMEncryptFileDataEnabled;
    }

    public final void setSDMEncryptFileDataEnabled(boolean isSDMEncryptFileDataEnabled) {
        // From flowState 0, flowCounter becomes 21 and then flowState becomes 26.
        int step = flowState + 21;
        int state = flowCounter = step % 128;
        int parity = step % 2;
        this.isSDMEncryptFileDataEnabled = isSDMEncryptFileDataEnabled;
        int nextStep = state + 5;
        flowState = nextStep % 128;
        int nextParity = nextStep % 2;
    }

    public final byte[] getSdmAccessRights() {
        int step = flowCounter + 47;
        int state = flowState = step % 128;
        int parity = step % 2;
        // Returns the stored reference itself, or null if the setter was never called.
        byte[] sdmAccessRights = this.sdmAccessRights;
        int nextStep = state + 11;
        flowCounter = nextStep % 128;
        int nextParity = nextStep % 2;
        return sdmAccessRights;
    }

    public final void setSdmAccessRights(byte[] sdmAccessRights) {
        // Only flowCounter changes here; from flowState 0 it becomes 99.
        int step = flowState + 99;
        flowCounter = step % 128;
        int marker = step % 2 == 0 ? 0 : 1;
        // Stores the caller's array by reference; passing null clears the rights, and toString
        // then passes null to byteToHexString.
        this.sdmAccessRights = sdmAccessRights;
        if (marker == 0) {
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    public final byte[] getUidOffset() {
        // From flowCounter 1, flowState becomes 56 and then flowCounter becomes (56 plus 117)
        // modulo 128, which is 45.
        int step = flowCounter + 55;
        int state = flowState = step % 128;
        int parity = step % 2;
        byte[] uidOffset = this.uidOffset;
        int nextStep = state + 117;
        flowCounter = nextStep % 128;
        int nextParity = nextStep % 2;
        return uidOffset;
    }

    public final void setUidOffset(byte[] uidOffset) {
        int base = flowCounter;
        int fallback = 39;
        int step = base + 39;
        // With flowCounter at 1 the step is 40 and flowState becomes 40.
        flowState = step % 128;
        int marker = step % 2 != 0 ? 61 : 22;
        // The offset is stored before any of the later counter logic runs.
        this.uidOffset = uidOffset;
        if (marker == 61) {
            try {
                ((NTAG424DNATTFileSettings) null).superHashCode();
            } catch (Throwable e) {
                throw e;
            }
        }
        // This step reads flowCounter again rather than the flowState just set; from flowCounter 1
        // it overwrites flowState with 126.
        int nextStep = flowCounter + 125;
        flowState = nextStep % 128;
        if ((nextStep % 2 != 0 ? 67 : fallback) != 67) {
            return;
        }
        try {
            int trap = 95 / 0;
            return;
        } catch (Throwable e) {
            throw e;
        }
    }

    public final byte[] getSdmReadCounterOffset() {
        // From flowState 0, flowCounter becomes 123 and then flowState becomes (123 plus 31)
        // modulo 128, which is 26.
        int step = flowState + 123;
        int state = flowCounter = step % 128;
        int parity = step % 2;
        // Copied to a local before the branch, so both return paths hand back the same reference.
        byte[] sdmReadCounterOffset = this.sdmReadCounterOffset;
        int nextStep = state + 31;
        flowState = nextStep % 128;
        if ((nextStep % 2 != 0 ? 86 : 8) != 86) {
            return sdmReadCounterOffset;
        }
        try {
            int trap = 22 / 0;
            return sdmReadCounterOffset;
        } catch (Throwable e) {
            throw e;
        }
    }

    public final void setSdmReadCounterOffset(byte[] sdmReadCounterOffset) {
        // From flowCounter 1, flowState becomes 70 and flowCounter becomes (70 plus 109) modulo
        // 128, which is 51.
        int step = flowCounter + 69;
        int state = flowState = step % 128;
        int parity = step % 2;
        this.sdmReadCounterOffset = sdmReadCounterOffset;
        int nextStep = state + 109;
        flowCounter = nextStep % 128;
        int nextParity = nextStep % 2;
    }

    public final byte[] getPiccDataOffset() {
        // Only flowState changes; from flowCounter 1 it becomes 62.
        int step = flowCounter + 61;
        flowState = step % 128;
        byte[] piccDataOffset;
        if ((step % 2 != 0 ? 21 : 74) != 74) {
            piccDataOffset = this.piccDataOffset;
            try {
                int trap = 70 / 0;
            } catch (Throwable e) {
                throw e;
            }
        } else {
            piccDataOffset = this.piccDataOffset;
        }
        return piccDataOffset;
    }

    public final void setPiccDataOffset(byte[] piccDataOffset) {
        // From flowState 0, state and flowCounter both become 51; state later advances to 104,
        // which becomes the new flowState.
        int step = flowState + 51;
        int state = step % 128;
        flowCounter = state;
        int marker = step % 2 == 0 ? 0 : 1;
        // Stored by reference, like the other offset arrays.
        this.piccDataOffset = piccDataOffset;
        if (marker != 1) {
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable e) {
                throw e;
            }
        }
        state += 53;
        flowState = state % 128;
        if ((state % 2 != 0 ? 10 : 27) != 10) {
            return;
        }
        try {
            ((NTAG424DNATTFileSettings) null).superHashCode();
            return;
        } catch (Throwable e) {
            throw e;
        }
    }

    public final byte[] getSdmMacInputOffset() {
        // Both updates write flowCounter from the entry flowState, so only the second one
        // survives: from flowState 0 the final value is 15, not 55.
        int state = flowState;
        int step = state + 55;
        flowCounter = step % 128;
        int parity = step % 2;
        byte[] sdmMacInputOffset = this.sdmMacInputOffset;
        int nextStep = state + 15;
        flowCounter = nextStep % 128;
        int nextParity = nextStep % 2;
        return sdmMacInputOffset;
    }

    public final void setSdmMacInputOffset(byte[] sdmMacInputOffset) {
        // Same pattern as the getter above: both writes go to flowCounter, so from flowState 0
        // only the second result, 9, remains.
        int state = flowState;
        int step = state + 75;
        flowCounter = step % 128;
        int parity = step % 2;
        this.sdmMacInputOffset = sdmMacInputOffset;
        int nextStep = state + 9;
        flowCounter = nextStep % 128;
        if ((nextStep % 2 == 0 ? 1 : 0) != 0) {
            try {
                int trap = 83 / 0;
                return;
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    public final byte[] getSdmEncryptionOffset() {
        // From flowCounter 1, flowState becomes 112 and flowCounter becomes (112 plus 103) modulo
        // 128, which is 87.
        int step = flowCounter + 111;
        int state = flowState = step % 128;
        int parity = step % 2;
        byte[] sdmEncryptionOffset = this.sdmEncryptionOffset;
        int nextStep = state + 103;
        flowCounter = nextStep % 128;
        if ((nextStep % 2 == 0 ? 71 : 18) != 71) {
            return sdmEncryptionOffset;
        }
        try {
            ((NTAG424DNATTFileSettings) null).superHashCode();
            return sdmEncryptionOffset;
        } catch (Throwable e) {
            throw e;
        }
    }

    public final void setSdmEncryptionOffset(byte[] sdmEncryptionOffset) {
        // Only flowCounter changes; from flowState 0 it becomes 55.
        int step = flowState + 55;
        flowCounter = step % 128;
        int marker = step % 2 == 0 ? 17 : 87;
        this.sdmEncryptionOffset = sdmEncryptionOffset;
        if (marker != 87) {
            try {
                ((NTAG424DNATTFileSettings) null).superHashCode();
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    public final byte[] getSdmEncryptionLength() {
        // state keeps the entry flowState and both writes go to flowCounter, so from flowState 0
        // it holds 61 first and 65 at the end.
        int state = flowState;
        int step = state + 61;
        flowCounter = step % 128;
        int parity = step % 2;
        // Fixed at 1; it supplies the value of the closing parity test when that step is even.
        int flag = 1;
        byte[] sdmEncryptionLength;
        if ((parity == 0 ? 1 : 0) != 0) {
            sdmEncryptionLength = this.sdmEncryptionLength;
            try {
                int trap = 4 / 0;
            } catch (Throwable e) {
                throw e;
            }
        } else {
            sdmEncryptionLength = this.sdmEncryptionLength;
        }
        state += 65;
        flowCounter = state % 128;
        if ((state % 2 != 0 ? 0 : flag) != 0) {
            try {
                ((NTAG424DNATTFileSettings) null).superHashCode();
                return sdmEncryptionLength;
            } catch (Throwable e) {
                throw e;
            }
        }
        return sdmEncryptionLength;
    }

    public final void setSdmEncryptionLength(byte[] sdmEncryptionLength) {
        // Both updates write flowState from the entry flowCounter, so the net effect is flowState
        // equal to (flowCounter plus 89) modulo 128; from 1 that is 90.
        int base = flowCounter;
        int step = base + 15;
        flowState = step % 128;
        int parity = step % 2;
        this.sdmEncryptionLength = sdmEncryptionLength;
        int nextStep = base + 89;
        flowState = nextStep % 128;
        int nextParity = nextStep % 2;
    }

    public final byte[] getSdmMacOffset() {
        // Both writes go to flowState from the entry flowCounter; from 1 it holds 26 first and 54
        // at the end.
        int base = flowCounter;
        int step = base + 25;
        flowState = step % 128;
        int parity = step % 2;
        byte[] sdmMacOffset = this.sdmMacOffset;
        int nextStep = base + 53;
        flowState = nextStep % 128;
        if ((nextStep % 2 != 0 ? 65 : 57) != 57) {
            try {
                ((NTAG424DNATTFileSettings) null).superHashCode();
                return sdmMacOffset;
            } catch (Throwable e) {
                throw e;
            }
        }
        return sdmMacOffset;
    }

    public final void setSdmMacOffset(byte[] sdmMacOffset) {
        // Both writes compute flowState plus 73, so flowCounter receives the same value twice;
        // from flowState 0 that value is 73.
        int state = flowState;
        int step = state + 73;
        flowCounter = step % 128;
        int parity = step % 2;
        this.sdmMacOffset = sdmMacOffset;
        int nextStep = state + 73;
        flowCounter = nextStep % 128;
        if ((nextStep % 2 == 0 ? 0 : 1) != 1) {
            try {
                int trap = 80 / 0;
                return;
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    public final byte[] getSdmReadCounterLimit() {
        // From flowCounter 1, flowState is 8 after the first step and 2 after the second, because
        // the second step reads base rather than flowState.
        int base = flowCounter;
        int step = base + 7;
        flowState = step % 128;
        int parity = step % 2;
        byte[] sdmReadCounterLimit = this.sdmReadCounterLimit;
        int nextStep = base + 1;
        flowState = nextStep % 128;
        if ((nextStep % 2 != 0 ? 0 : 1) != 0) {
            return sdmReadCounterLimit;
        }
        try {
            int trap = 4 / 0;
            return sdmReadCounterLimit;
        } catch (Throwable e) {
            throw e;
        }
    }

    public final void setSdmReadCounterLimit(byte[] sdmReadCounterLimit) {
        // Only flowState changes; from flowCounter 1 it becomes 38.
        int step = flowCounter + 37;
        flowState = step % 128;
        int marker = step % 2 != 0 ? 64 : 96;
        this.sdmReadCounterLimit = sdmReadCounterLimit;
        if (marker == 64) {
            try {
                int trap = 79 / 0;
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    public final boolean isTTStatusEnabled() {
        // From flowState 0, flowCounter becomes 39 and flowState becomes 64.
        int step = flowState + 39;
        int state = flowCounter = step % 128;
        int parity = step % 2;
        boolean isTTStatusEnabled = this.isTTStatusEnabled;
        int nextStep = state + 25;
        flowState = nextStep % 128;
        int nextParity = nextStep % 2;
        return isTTStatusEnabled;
    }

    public final void setTTStatusEnabled(boolean isTTStatusEnabled) {
        // Only flowCounter changes; from flowState 0 it becomes 79.
        int step = flowState + 79;
        flowCounter = step % 128;
        int marker = step % 2 == 0 ? 71 : 54;
        this.isTTStatusEnabled = isTTStatusEnabled;
        if (marker == 71) {
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    public final byte[] getTtStatusOffset() {
        // From flowCounter 1, flowState becomes 118; state then advances to 163 and flowCounter
        // becomes 35.
        int step = flowCounter + 117;
        int state = step % 128;
        flowState = state;
        byte[] ttStatusOffset;
        if ((step % 2 != 0 ? 18 : 63) != 18) {
            ttStatusOffset = this.ttStatusOffset;
        } else {
            ttStatusOffset = this.ttStatusOffset;
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable e) {
                throw e;
            }
        }
        state += 45;
        flowCounter = state % 128;
        int parity = state % 2;
        return ttStatusOffset;
    }

    public final void setTtStatusOffset(byte[] ttStatusOffset) {
        // From flowState 0, flowCounter becomes 121; the second step reads flowState again, so
        // flowCounter ends at 115.
        int step = flowState + 121;
        flowCounter = step % 128;
        int marker = step % 2 == 0 ? 1 : 0;
        this.ttStatusOffset = ttStatusOffset;
        if (marker == 1) {
            try {
                ((NTAG424DNATTFileSettings) null).superHashCode();
            } catch (Throwable e) {
                throw e;
            }
        }
        int nextStep = flowState + 115;
        flowCounter = nextStep % 128;
        if ((nextStep % 2 == 0 ? 68 : 54) != 68) {
            return;
        }
        try {
            ((NTAG424DNATTFileSettings) null).superHashCode();
            return;
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * Passes the communication mode and the read, write, read-write and change access bytes to the
     * superclass unchanged; no SDM option is set here, so callers use the setters afterwards.
     */
    public NTAG424DNATTFileSettings(MFPCard.CommunicationMode communicationMode, byte readAccess, byte writeAccess, byte readWriteAccess, byte changeAccess) {
        super(communicationMode, readAccess, writeAccess, readWriteAccess, changeAccess);
    }

    public final boolean isSDMEnabled() {
        // Only flowState changes; from flowCounter 1 it becomes 16.
        int step = flowCounter + 15;
        flowState = step % 128;
        boolean isSDMEnabled;
        if ((step % 2 != 0 ? 1 : 0) != 1) {
            isSDMEnabled = this.isSDMEnabled;
        } else {
            isSDMEnabled = this.isSDMEnabled;
            try {
                ((NTAG424DNATTFileSettings) null).superHashCode();
            } catch (Throwable e) {
                throw e;
            }
        }
        return isSDMEnabled;
    }

    public final void setSDMEnabled(boolean isSDMEnabled) {
        // From flowCounter 1, state and flowState become 28; state then advances to 125, which
        // becomes flowCounter.
        int step = flowCounter + 27;
        int state = step % 128;
        flowState = state;
        int marker = step % 2 != 0 ? 72 : 91;
        this.isSDMEnabled = isSDMEnabled;
        if (marker != 91) {
            try {
                int trap = 86 / 0;
            } catch (Throwable e) {
                throw e;
            }
        }
        state += 97;
        flowCounter = state % 128;
        if ((state % 2 == 0 ? 1 : 0) != 1) {
            return;
        }
        try {
            int trap = 98 / 0;
            return;
        } catch (Throwable e) {
            throw e;
        }
    }

    public final boolean isUIDMirroringEnabled() {
        // From flowState 0, flowCounter becomes 121, and the second step from that makes flowState
        // (121 plus 105) modulo 128, which is 98.
        int step = flowState + 121;
        flowCounter = step % 128;
        boolean isUIDMirroringEnabled;
        if ((step % 2 == 0 ? 0 : 1) != 0) {
            isUIDMirroringEnabled = this.isUIDMirroringEnabled;
        } else {
            isUIDMirroringEnabled = this.isUIDMirroringEnabled;
            try {
                ((NTAG424DNATTFileSettings) null).superHashCode();
            } catch (Throwable e) {
                throw e;
            }
        }
        int nextStep = flowCounter + 105;
        flowState = nextStep % 128;
        if ((nextStep % 2 != 0 ? 29 : 97) != 97) {
            try {
                int length = ((Object[]) null).length;
                return isUIDMirroringEnabled;
            } catch (Throwable e) {
                throw e;
            }
        }
        return isUIDMirroringEnabled;
    }

    public final void setUIDMirroringEnabled(boolean isUIDMirroringEnabled) {
        // From flowCounter 1, flowState becomes 112 and flowCounter becomes (112 plus 75) modulo
        // 128, which is 59.
        int step = flowCounter + 111;
        int state = flowState = step % 128;
        int parity = step % 2;
        this.isUIDMirroringEnabled = isUIDMirroringEnabled;
        int nextStep = state + 75;
        flowCounter = nextStep % 128;
        int nextParity = nextStep % 2;
    }

    public final boolean isSDMReadCounterEnabled() {
        // From flowState 0, flowCounter becomes 19 and flowState becomes 22.
        int step = flowState + 19;
        int state = flowCounter = step % 128;
        int parity = step % 2;
        boolean isSDMReadCounterEnabled = this.isSDMReadCounterEnabled;
        int nextStep = state + 3;
        flowState = nextStep % 128;
        int nextParity = nextStep % 2;
        return isSDMReadCounterEnabled;
    }

    public final void setSDMReadCounterEnabled(boolean isSDMReadCounterEnabled) {
        // From flowCounter 1, flowState becomes 62 and flowCounter becomes (62 plus 119) modulo
        // 128, which is 53.
        int step = flowCounter + 61;
        int state = flowState = step % 128;
        int parity = step % 2;
        this.isSDMReadCounterEnabled = isSDMReadCounterEnabled;
        int nextStep = state + 119;
        flowCounter = nextStep % 128;
        int nextParity = nextStep % 2;
    }

    /**
     * Calls the superclass hashCode directly, bypassing any hashCode lookup on this class.
     */
    private int superHashCode() {
        return super.hashCode();
    }
}
