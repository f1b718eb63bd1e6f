/*
 * Builds ApduCommand objects for a set of tag commands without sending them, one static method per
 * command. Each method checks its arguments, in most cases takes a base byte array from
 * IcodeCommandValidator.buildKeyPart, and hands that array plus its own extra fields to the
 * utility's append. Every method passes the caller's commandCode as the first ApduCommand argument
 * and a fixed byte of its own, such as 0x20 or 0x3D, as the second. Bad arguments raise
 * UsageException with text that decryptString decodes from slices of keyChars. Two static counters
 * are rewritten on most calls, and some flag and length checks read their parity, so those checks
 * depend on which methods ran before.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.UsageException;

/**
 * Low-level APDU builder for ICODE family. Validates parameters and constructs
 * command APDUs without executing them.
 */
final class IcodeApduBuilder {
    // Counters updated on each call; their parity selects between branches.
    private static int branchCounter = 1;
    /**
     * Every update takes a non-negative sum modulo 128, so both fields stay within 0..127. Because
     * 128 is even, the modulo keeps the parity of the sum, and every constant added in this class
     * is odd. Each update therefore gives the opposite parity of the field it reads: for example,
     * branchCounter 2 plus 19 gives branchState 21.
     */
    private static int branchState = 0;

    /**
     * Holds the encoded text of the exception messages. The (offset, size) pairs used below cover
     * consecutive slices from index 0 up to 498 (0+30=30, 30+56=86, 86+42=128, …, 456+43=499). A
     * slice used by several methods is always decoded with the same seed.
     */
    private static char[] keyChars = {};
    /**
     * Inside decryptString this value is multiplied by each character's index. The long product is
     * XORed in, and the char cast keeps only its low 16 bits.
     */
    private static long stringKey = 1673134610847716850L;

    /**
     * Sends the buildKeyPart output followed by the single mode byte, under 0x20. The method does
     * no argument checks of its own.
     */
    static ApduCommand buildReadBlockApdu(byte commandCode, byte[] payload, byte mode) {
        byte[] data = IcodeCommandValidator.buildKeyPart(commandCode, payload);
        ApduCommand apdu = new ApduCommand(commandCode, (byte) 0x20, CustomModules.getUtility().append(data, mode));
        branchCounter = (branchState + 91) % 128;
        if (branchCounter % 2 == 0) {
            try {
                int length = ((Object[]) null).length;
                return apdu;
            } catch (Throwable exception) {
                throw exception;
            }
        }
        return apdu;
    }

    /**
     * Needs a non-null prefix of 4 or 5 bytes, the accepted length depending on counter parity.
     * The output is the key part, then mode, then prefix, under 0x21.
     */
    static ApduCommand buildWriteBlockApdu(byte commandCode, byte[] payload, byte mode, byte[] prefix) {
        branchState = (branchCounter + 113) % 128;
        // The ternary gives 9 only for a non-null prefix, so a null prefix goes straight to the
        // UsageException without reading its length.
        if ((prefix != null ? 9 : 75) != 75) {
            branchState = (branchCounter + 19) % 128;
            // branchState was just set to (branchCounter + 19) % 128, so it is odd exactly when
            // branchCounter is even, and then a 5-byte prefix is required; otherwise a 4-byte one
            // is. For example, branchCounter 2 gives 21, which requires 5 bytes.
            if ((branchState % 2 != 0 ? prefix.length == 5 : prefix.length == 4)) {
                byte[] data = IcodeCommandValidator.buildKeyPart(commandCode, payload);
                byte[] input = CustomModules.getUtility().append(new byte[][] { data, { mode }, prefix });
                ApduCommand apdu = new ApduCommand(commandCode, (byte) 0x21, input);
                branchState = (branchCounter + 107) % 128;
                if (branchState % 2 != 0) {
                    try {
                        int length = ((Object[]) null).length;
                        return apdu;
                    } catch (Throwable exception2) {
                        throw exception2;
                    }
                }
                return apdu;
            }
        }
        // Reached both for a null prefix and for a prefix of the wrong length; the message comes
        // from keyChars slice 0..29.
        throw new UsageException(decryptString('\0', 0, 30).intern());
    }

    /**
     * Appends mode after the key part, under 0x27, with no checks of its own.
     */
    static ApduCommand buildWriteAfiApdu(byte commandCode, byte[] payload, byte mode) {
        byte[] data = IcodeCommandValidator.buildKeyPart(commandCode, payload);
        ApduCommand apdu = new ApduCommand(commandCode, (byte) 0x27, CustomModules.getUtility().append(new byte[][] { data, { mode } }));
        branchState = (branchCounter + 19) % 128;
        return apdu;
    }

    /**
     * Only the buildKeyPart output is passed, under 0x28, with no extra byte.
     */
    static ApduCommand buildLockAfiApdu(byte commandCode, byte[] payload) {
        byte[] data = IcodeCommandValidator.buildKeyPart(commandCode, payload);
        ApduCommand apdu = new ApduCommand(commandCode, (byte) 0x28, data);
        branchState = (branchCounter + 105) % 128;
        if (branchState % 2 != 0) {
            try {
                ((IcodeApduBuilder) null).superHashCode();
                return apdu;
            } catch (Throwable exception) {
                throw exception;
            }
        }
        return apdu;
    }

    /**
     * Same layout as buildWriteAfiApdu (key part plus mode), but under 0x29.
     */
    static ApduCommand buildWriteDsfidApdu(byte commandCode, byte[] payload, byte mode) {
        byte[] data = IcodeCommandValidator.buildKeyPart(commandCode, payload);
        ApduCommand apdu = new ApduCommand(commandCode, (byte) 0x29, CustomModules.getUtility().append(new byte[][] { data, { mode } }));
        branchState = (branchCounter + 63) % 128;
        if (branchState % 2 != 0) {
            try {
                int length = ((Object[]) null).length;
                return apdu;
            } catch (Throwable exception) {
                throw exception;
            }
        }
        return apdu;
    }

    /**
     * Passes the key part alone under 0x2A, the same layout as buildLockAfiApdu.
     */
    static ApduCommand buildLockDsfidApdu(byte commandCode, byte[] payload) {
        byte[] data = IcodeCommandValidator.buildKeyPart(commandCode, payload);
        ApduCommand apdu = new ApduCommand(commandCode, (byte) 0x2A, data);
        branchCounter = (branchState + 97) % 128;
        return apdu;
    }

    /**
     * Adds byte1 and then byte2 after the key part as two one-byte arrays, under 0x23. Neither
     * byte is range-checked, unlike byte2 in buildFastReadApdu.
     */
    static ApduCommand buildReadMultiApdu(byte commandCode, byte[] payload, byte byte1, byte byte2) {
        byte[] data = IcodeCommandValidator.buildKeyPart(commandCode, payload);
        byte[] input = CustomModules.getUtility().append(new byte[][] { data, { byte1 }, { byte2 } });
        ApduCommand apdu = new ApduCommand(commandCode, (byte) 0x23, input);
        branchCounter = (branchState + 83) % 128;
        if (branchCounter % 2 == 0) {
            try {
                int length = ((Object[]) null).length;
                return apdu;
            } catch (Throwable exception) {
                throw exception;
            }
        }
        return apdu;
    }

    /**
     * The byte layout matches buildReadMultiApdu, but the two bytes are given as one two-byte
     * array, and the fixed byte is 0x2C.
     */
    static ApduCommand buildBlockSecurityApdu(byte commandCode, byte[] payload, byte byte1, byte byte2) {
        byte[] data = IcodeCommandValidator.buildKeyPart(commandCode, payload);
        byte[] input = CustomModules.getUtility().append(new byte[][] { data, { byte1, byte2 } });
        ApduCommand apdu = new ApduCommand(commandCode, (byte) 0x2C, input);
        branchCounter = (branchState + 123) % 128;
        if (branchCounter % 2 == 0) {
            try {
                int length = ((Object[]) null).length;
                return apdu;
            } catch (Throwable exception) {
                throw exception;
            }
        }
        return apdu;
    }

    /**
     * Unlike the other builders, prefix comes before the buildKeyPart output, and prefix gets no
     * null or length check here.
     */
    static ApduCommand buildSystemInfoExtApdu(byte commandCode, byte[] payload, byte[] prefix) {
        byte[] data = IcodeCommandValidator.buildKeyPart(commandCode, payload);
        byte[] input = CustomModules.getUtility().append(new byte[][] { prefix, data });
        ApduCommand apdu = new ApduCommand(commandCode, (byte) 0x3B, input);
        branchState = (branchCounter + 99) % 128;
        if (branchState % 2 != 0) {
            try {
                int length = ((Object[]) null).length;
                return apdu;
            } catch (Throwable exception) {
                throw exception;
            }
        }
        return apdu;
    }

    /**
     * Uses payload as given, without buildKeyPart, followed by part1 and part2. Both parts must be
     * non-null and exactly two bytes long; otherwise the method throws with message slice (30,
     * 56).
     */
    static ApduCommand buildExtSecurityApdu(byte commandCode, byte[] payload, byte[] part1, byte[] part2) {
        branchState = (branchCounter + 11) % 128;
        if (part1 != null) {
            branchCounter = (branchState + 21) % 128;
            if (part2 != null) {
                branchState = (branchCounter + 59) % 128;
                // The null tests at the two outer levels run first, so .length is read only on
                // non-null arrays.
                if (part1.length == 2 && part2.length == 2) {
                    byte[] input = CustomModules.getUtility().append(new byte[][] { payload, part1, part2 });
                    return new ApduCommand(commandCode, (byte) 0x3C, input);
                }
            }
        }
        throw new UsageException(decryptString('\0', 30, 56).intern());
    }

    /**
     * Passes the key part alone under 0x2B.
     */
    static ApduCommand buildSystemInfoApdu(byte commandCode, byte[] payload) {
        byte[] data = IcodeCommandValidator.buildKeyPart(commandCode, payload);
        ApduCommand apdu = new ApduCommand(commandCode, (byte) 0x2B, data);
        branchCounter = (branchState + 69) % 128;
        if (branchCounter % 2 == 0) {
            try {
                int length = ((Object[]) null).length;
                return apdu;
            } catch (Throwable exception) {
                throw exception;
            }
        }
        return apdu;
    }

    /**
     * Appends tail after the key part under 0x22, without any range check on tail.
     */
    static ApduCommand buildLockBlockApdu(byte commandCode, byte[] payload, byte tail) {
        byte[] data = IcodeCommandValidator.buildKeyPart(commandCode, payload);
        ApduCommand apdu = new ApduCommand(commandCode, (byte) 0x22, CustomModules.getUtility().append(new byte[][] { data, { tail } }));
        branchState = (branchCounter + 75) % 128;
        return apdu;
    }

    /**
     * byte2 is tested before anything is built, so a bad value fails without calling buildKeyPart.
     */
    static ApduCommand buildFastReadApdu(byte commandCode, byte[] payload, byte byte1, byte byte2) {
        branchCounter = (branchState + 89) % 128;
        // Java bytes are signed, so this rejects 0 and every value from 0x80 to 0xFF: (byte) 0x80
        // is -128, for example. Only 1..127 pass.
        if (byte2 <= 0) {
            throw new UsageException(decryptString('\0', 86, 42).intern());
        }
        byte[] data = IcodeCommandValidator.buildKeyPart(commandCode, payload);
        byte[] input = CustomModules.getUtility().append(new byte[][] { data, { byte1, byte2 } });
        ApduCommand apdu = new ApduCommand(commandCode, (byte) 0x2D, input);
        branchCounter = (branchState + 53) % 128;
        if (branchCounter % 2 == 0) {
            try {
                int length = ((Object[]) null).length;
                return apdu;
            } catch (Throwable exception) {
                throw exception;
            }
        }
        return apdu;
    }

    /**
     * bytes must be non-null and exactly two long; it follows the key part under 0x30, and any
     * other input gets message slice (128, 29).
     */
    static ApduCommand buildReadExtApdu(byte commandCode, byte[] payload, byte[] bytes) {
        branchCounter = (branchState + 55) % 128;
        if (branchCounter % 2 == 0) {
            try {
                int quotient = 96 / 0;
            } catch (Throwable exception) {
                throw exception;
            }
        }
        if (bytes != null && bytes.length == 2) {
            byte[] data = IcodeCommandValidator.buildKeyPart(commandCode, payload);
            ApduCommand apdu = new ApduCommand(commandCode, (byte) 0x30, CustomModules.getUtility().append(new byte[][] { data, bytes }));
            branchState = (branchCounter + 45) % 128;
            if (branchState % 2 != 0) {
                try {
                    int quotient = 5 / 0;
                    return apdu;
                } catch (Throwable exception) {
                    throw exception;
                }
            }
            return apdu;
        }
        throw new UsageException(decryptString('\u1142', 128, 29).intern());
    }

    /**
     * part1 is checked first and reports slice (157, 33). Only after it passes is part2 checked,
     * which reports slice (190, 31). Both must be two bytes, and the output is the key part, part1
     * and part2, under 0x33.
     */
    static ApduCommand buildReadMultiExtApdu(byte commandCode, byte[] payload, byte[] part1, byte[] part2) {
        if (part1 == null || part1.length != 2) {
            throw new UsageException(decryptString('\u0abe', 157, 33).intern());
        }
        if (part2 != null) {
            branchState = (branchCounter + 107) % 128;
            if (part2.length == 2) {
                byte[] data = IcodeCommandValidator.buildKeyPart(commandCode, payload);
                byte[] input = CustomModules.getUtility().append(new byte[][] { data, part1, part2 });
                ApduCommand apdu = new ApduCommand(commandCode, (byte) 0x33, input);
                branchState = (branchCounter + 125) % 128;
                return apdu;
            }
        }
        throw new UsageException(decryptString('\0', 190, 31).intern());
    }

    /**
     * Uses the same checks, messages and check order as buildReadMultiExtApdu, with the output
     * under 0x3D.
     */
    static ApduCommand buildFastReadExtApdu(byte commandCode, byte[] payload, byte[] part1, byte[] part2) {
        if (part1 != null) {
            branchState = (branchCounter + 105) % 128;
            if (part1.length == 2) {
                if (part2 == null || part2.length != 2) {
                    throw new UsageException(decryptString('\0', 190, 31).intern());
                }
                byte[] data = IcodeCommandValidator.buildKeyPart(commandCode, payload);
                byte[] input = CustomModules.getUtility().append(new byte[][] { data, part1, part2 });
                ApduCommand apdu = new ApduCommand(commandCode, (byte) 0x3D, input);
                branchState = (branchCounter + 19) % 128;
                if (branchState % 2 != 0) {
                    try {
                        ((IcodeApduBuilder) null).superHashCode();
                        return apdu;
                    } catch (Throwable exception) {
                        throw exception;
                    }
                }
                return apdu;
            }
        }
        throw new UsageException(decryptString('\u0abe', 157, 33).intern());
    }

    /**
     * part1 must be exactly two bytes, or slice (221, 30) is thrown. part2 only has to be
     * non-empty, so its length can vary; the output is the key part, part1 and part2, under 0x31.
     */
    static ApduCommand buildWriteExtApdu(byte commandCode, byte[] payload, byte[] part1, byte[] part2) {
        branchState = (branchCounter + 43) % 128;
        if (branchState % 2 != 0) {
            try {
                ((IcodeApduBuilder) null).superHashCode();
            } catch (Throwable exception) {
                throw exception;
            }
        }
        if (part1 != null && part1.length == 2) {
            // This test runs only after part1 passes, so a bad part1 is reported ahead of a bad
            // part2.
            if (part2 == null || part2.length == 0) {
                throw new UsageException(decryptString('\0', 190, 31).intern());
            }
            byte[] data = IcodeCommandValidator.buildKeyPart(commandCode, payload);
            byte[] input = CustomModules.getUtility().append(new byte[][] { data, part1, part2 });
            ApduCommand apdu = new ApduCommand(commandCode, (byte) 0x31, input);
            branchCounter = (branchState + 47) % 128;
            if (branchCounter % 2 == 0) {
                try {
                    ((IcodeApduBuilder) null).superHashCode();
                    return apdu;
                } catch (Throwable exception) {
                    throw exception;
                }
            }
            return apdu;
        }
        throw new UsageException(decryptString('\u6feb', 221, 30).intern());
    }

    /**
     * part must be exactly two bytes and follows the key part under 0x32; the failure message is
     * shared with buildWriteExtApdu.
     */
    static ApduCommand buildLockExtApdu(byte commandCode, byte[] payload, byte[] part) {
        branchState = (branchCounter + 55) % 128;
        if (branchState % 2 != 0) {
            try {
                int quotient = 57 / 0;
            } catch (Throwable exception) {
                throw exception;
            }
        }
        if (part != null && part.length == 2) {
            byte[] data = IcodeCommandValidator.buildKeyPart(commandCode, payload);
            ApduCommand apdu = new ApduCommand(commandCode, (byte) 0x32, CustomModules.getUtility().append(new byte[][] { data, part }));
            branchCounter = (branchState + 55) % 128;
            if (branchCounter % 2 == 0) {
                try {
                    ((IcodeApduBuilder) null).superHashCode();
                    return apdu;
                } catch (Throwable exception) {
                    throw exception;
                }
            }
            return apdu;
        }
        throw new UsageException(decryptString('\u6feb', 221, 30).intern());
    }

    /**
     * Returns true only when isFlagSet reports false and bit 0x40 is set. Under isFlagSet's
     * bit-0x04 test, flags 0x40 gives true and 0x44 gives false. The call to isFlagSet also
     * rewrites the counters, which shifts the parity seen by later checks.
     */
    static boolean hasFlag(byte flags) {
        if (!isFlagSet(flags)) {
            branchState = (branchCounter + 77) % 128;
            if ((flags & 0x40) == 64) {
                return true;
            }
        }
        branchCounter = (branchState + 27) % 128;
        if (branchCounter % 2 == 0) {
            try {
                int quotient = 23 / 0;
                return false;
            } catch (Throwable exception) {
                throw exception;
            }
        }
        return false;
    }

    /**
     * When branchState comes out even, the method reports whether bit 0x10 is set. The update just
     * before the test makes branchState even exactly when branchCounter is odd.
     */
    private static boolean hasFlag16(byte flags) {
        branchState = (branchCounter + 59) % 128;
        if (branchState % 2 == 0 ? (flags & 0x10) == 16 : (flags | 0x44) == 28) {
            branchState = (branchCounter + 89) % 128;
            return true;
        }
        return false;
    }

    /**
     * When branchState comes out even, returns true only if bit 0x20 is set. buildQuietApdu and
     * buildSelectApdu throw whenever this returns false.
     */
    private static boolean isFlagCleared(byte flags) {
        branchState = (branchCounter + 87) % 128;
        if (branchState % 2 == 0 ? (flags & 0x20) != 32 : (flags & 0x69) != 109) {
            branchCounter = (branchState + 67) % 128;
            return false;
        }
        return true;
    }

    /**
     * When branchState comes out even, returns true only if bit 0x04 is set; validateParams needs
     * true here and hasFlag needs false. Both return paths update branchCounter.
     */
    private static boolean isFlagSet(byte flags) {
        branchState = (branchCounter + 43) % 128;
        if (branchState % 2 == 0 ? (flags & 4) == 4 : (flags & 4) == 3) {
            branchCounter = (branchState + 123) % 128;
            return true;
        }
        branchCounter = (branchState + 85) % 128;
        return false;
    }

    /**
     * Returns true only when bits 0x10 and 0x04 are both set (flags & 0x14 equals 20): flags 0x16
     * gives true and 0x04 gives false. No counter parity is involved.
     */
    private static boolean isFlagClear(byte flags) {
        if ((flags & 0x14) != 20) {
            branchState = (branchCounter + 5) % 128;
            return false;
        }
        branchCounter = (branchState + 93) % 128;
        return true;
    }

    /**
     * Rejects commandCode first when hasFlag16 is true (slice 251, 40) and then when isFlagCleared
     * is false (slice 291, 41). It then hands the buildKeyPart output to append as a one-element
     * array, under 0x02.
     */
    static ApduCommand buildQuietApdu(byte commandCode, byte[] payload) {
        branchCounter = (branchState + 73) % 128;
        if (hasFlag16(commandCode)) {
            throw new UsageException(decryptString('\0', 251, 40).intern());
        }
        if (!isFlagCleared(commandCode)) {
            throw new UsageException(decryptString('\u517b', 291, 41).intern());
        }
        byte[] data = CustomModules.getUtility().append(new byte[][] { IcodeCommandValidator.buildKeyPart(commandCode, payload) });
        ApduCommand apdu = new ApduCommand(commandCode, (byte) 0x02, data);
        branchCounter = (branchState + 15) % 128;
        if (branchCounter % 2 == 0) {
            try {
                int quotient = 23 / 0;
                return apdu;
            } catch (Throwable exception) {
                throw exception;
            }
        }
        return apdu;
    }

    /**
     * validateParams runs first, so its failures are reported ahead of the isFlagClear
     * requirement, even though isFlagClear is evaluated before its result is acted on.
     */
    static ApduCommand buildInventoryApdu(byte commandCode, byte byte1, byte byte2, byte[] payload) {
        int next = branchState + 59;
        branchCounter = next % 128;
        validateParams(commandCode, byte2, payload);
        boolean flagged = isFlagClear(commandCode);
        if (next % 2 == 0) {
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable exception) {
                throw exception;
            }
        }
        if (!flagged) {
            throw new UsageException(decryptString('\0', 332, 37).intern());
        }
        // byte1 and byte2 come before a copy of payload, so an 8-byte payload gives a 10-byte
        // array. validateParams has already ensured that payload is non-null and non-empty.
        byte[] data = new byte[payload.length + 2];
        data[0] = byte1;
        data[1] = byte2;
        System.arraycopy(payload, 0, data, 2, payload.length);
        ApduCommand apdu = new ApduCommand(commandCode, (byte) 0x01, data);
        branchState = (branchCounter + 35) % 128;
        return apdu;
    }

    /**
     * Validation is the same as in buildInventoryApdu but without the isFlagClear requirement, and
     * there is one header byte: byteValue, then payload. A 4-byte payload gives a 5-byte array.
     */
    static ApduCommand buildInventoryShortApdu(byte commandCode, byte byteValue, byte[] payload) {
        validateParams(commandCode, byteValue, payload);
        byte[] data = new byte[payload.length + 1];
        data[0] = byteValue;
        System.arraycopy(payload, 0, data, 1, payload.length);
        ApduCommand apdu = new ApduCommand(commandCode, (byte) 0x01, data);
        branchState = (branchCounter + 123) % 128;
        if (branchState % 2 != 0) {
            try {
                int length = ((Object[]) null).length;
                return apdu;
            } catch (Throwable exception) {
                throw exception;
            }
        }
        return apdu;
    }

    /**
     * Runs three checks in a fixed order, each with its own message. byteValue must be positive,
     * payload must be non-null and non-empty, and isFlagSet must hold for flags. Passing all three
     * ends with one more branchState update.
     */
    private static void validateParams(byte flags, byte byteValue, byte[] payload) {
        branchState = (branchCounter + 5) % 128;
        if (branchState % 2 != 0) {
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable exception) {
                throw exception;
            }
        }
        // Because bytes are signed, values 0x80 to 0xFF count as negative and fail here along with
        // 0: (byte) 0xFF is -1, for example.
        if (byteValue <= 0) {
            throw new UsageException(decryptString('\0', 369, 50).intern());
        }
        if (payload == null || payload.length == 0) {
            throw new UsageException(decryptString('\u15d6', 419, 37).intern());
        }
        if (!isFlagSet(flags)) {
            throw new UsageException(decryptString('\ued5d', 456, 43).intern());
        }
        branchState = (branchCounter + 41) % 128;
    }

    /**
     * Uses the same two flag checks and messages as buildQuietApdu, but payload goes to
     * ApduCommand directly, without buildKeyPart, under 0x25.
     */
    static ApduCommand buildSelectApdu(byte commandCode, byte[] payload) {
        branchCounter = (branchState + 51) % 128;
        if (hasFlag16(commandCode)) {
            throw new UsageException(decryptString('\0', 251, 40).intern());
        }
        if (!isFlagCleared(commandCode)) {
            throw new UsageException(decryptString('\u517b', 291, 41).intern());
        }
        ApduCommand apdu = new ApduCommand(commandCode, (byte) 0x25, payload);
        branchCounter = (branchState + 61) % 128;
        return apdu;
    }

    /**
     * Wraps the key part alone under 0x26, and, unlike buildQuietApdu, does no flag checks.
     */
    static ApduCommand buildResetApdu(byte commandCode, byte[] payload) {
        byte[] data = CustomModules.getUtility().append(new byte[][] { IcodeCommandValidator.buildKeyPart(commandCode, payload) });
        ApduCommand apdu = new ApduCommand(commandCode, (byte) 0x26, data);
        branchCounter = (branchState + 117) % 128;
        if (branchCounter % 2 == 0) {
            try {
                int quotient = 73 / 0;
                return apdu;
            } catch (Throwable exception) {
                throw exception;
            }
        }
        return apdu;
    }

    // Decodes a message string from keyChars using the given seed.
    private static String decryptString(char seed, int offset, int size) {
        branchState = (branchCounter + 27) % 128;
        char[] buffer = new char[size];
        // The ternary gives 84 while i < size and 80 once i reaches size, so the loop reads
        // exactly size chars, from keyChars[offset] to keyChars[offset + size - 1].
        for (int i = 0; 80 != (i < size ? (84) : (80)); i++) {
            branchCounter = (branchState + 53) % 128;
            char decoded = keyChars[offset + i];
            // Each output char is keyChars[offset + i] XOR (i * stringKey) XOR seed, computed as a
            // long and narrowed back to 16 bits. At i = 0 the product is 0, so only the stored
            // char and seed take part; callers intern the resulting string.
            buffer[i] = (char) (decoded ^ (i * stringKey) ^ seed);
        }
        return new String(buffer);
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
