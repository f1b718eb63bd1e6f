/*
 * Builds payloads for password and page-protection commands and hands them to the inherited
 * sendCommand, transmitCommand or apduExchange. Each public method follows the same path: log at
 * DEBUG, check the flags byte where one is supplied, assemble a short payload and send it with a
 * fixed opcode. Opcodes are 0xB3 (set), 0xB4 (write), 0xB5 (lock), 0xB6, 0xB7, 0xB8 and 0xBB. Log
 * texts come from decodeString, which reads the class-wide character table filled once in the
 * static initializer.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.nio.ByteBuffer;

/**
 * Deprecated overloads always send flags byte 32 (0x20). Their replacements take a caller flags
 * byte and pass it to IcodeCommandValidator.assertFlagsValid first. Password selector bytes are 1
 * for Read, 2 for Write, 4 for Privacy, 8 for Destroy and 16 for EASAFI.
 */
abstract class ICodePasswordCommands extends ICodeCommandBase implements IICodeSCommon {
    /**
     * Shared table of 515 chars. decodeString reads its slices by offset; the highest slice used,
     * 504 plus 11, ends exactly at 515.
     */
    private static char[] stringData;
    /**
     * Per-position multiplier in decodeString, combined with the per-call key char.
     */
    private static long stringKey;

    static {
        try {
            char[] cs = new char[515];
            // Reads the ISO-8859-1 bytes as big-endian chars through a char view and copies 515 of
            // them into the table.
            ByteBuffer.wrap(""
                    .getBytes("ISO-8859-1")).asCharBuffer().get(cs, 0, 515);
            stringData = cs;
            stringKey = 2975162685511225198L;
        } catch (Throwable thrown) {
            // rethrow lets a checked exception escape a static initializer, so any failure here
            // aborts class initialization.
            throw rethrow(thrown);
        }
    }

    /**
     * Stores nothing itself; the customModules field used for logging comes from the base
     * constructor.
     */
    ICodePasswordCommands(CustomModules customModules) {
        super(customModules);
    }

    @Override
    public void setPasswordEASAFI(byte[] bArr) {
        // Every method logs under the same tag slice (offset 0, length 12) with a method-specific
        // message slice.
        this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u5a40', 0, 12).intern(), decodeString('\0', 12, 31).intern() + CustomModules.getUtility().dumpBytes(bArr));
        // The payload is the selector byte followed by the password. For example, a 4-byte
        // password gives 5 bytes {16, p0, p1, p2, p3}. bArr.length requires a non-null array.
        byte[] bArr2 = new byte[bArr.length + 1];
        bArr2[0] = 16;
        System.arraycopy(bArr, 0, bArr2, 1, bArr.length);
        // Opcode 0xB3 with fixed flags 0x20. The four sibling set methods differ from this one
        // only in the selector byte.
        sendCommand((byte) -77, (byte) 32, bArr2);
    }

    @Override
    public void setPasswordDestroy(byte[] bArr) {
        this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u5a40', 0, 12).intern(), decodeString('\u0f4b', 43, 32).intern() + CustomModules.getUtility().dumpBytes(bArr));
        byte[] bArr2 = new byte[bArr.length + 1];
        // Selector 8 targets the Destroy password.
        bArr2[0] = 8;
        System.arraycopy(bArr, 0, bArr2, 1, bArr.length);
        sendCommand((byte) -77, (byte) 32, bArr2);
    }

    @Override
    public void setPasswordPrivacy(byte[] bArr) {
        this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u5a40', 0, 12).intern(), decodeString('\0', 75, 32).intern() + CustomModules.getUtility().dumpBytes(bArr));
        byte[] bArr2 = new byte[bArr.length + 1];
        // Selector 4 targets the Privacy password.
        bArr2[0] = 4;
        System.arraycopy(bArr, 0, bArr2, 1, bArr.length);
        sendCommand((byte) -77, (byte) 32, bArr2);
    }

    @Override
    @Deprecated
    public void setPasswordRead(byte[] bArr) {
        this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u5a40', 0, 12).intern(), decodeString('\0', 107, 29).intern() + CustomModules.getUtility().dumpBytes(bArr));
        byte[] bArr2 = new byte[bArr.length + 1];
        // Selector 1; the same byte is passed to transmitCommand by the flags-taking overload.
        bArr2[0] = 1;
        System.arraycopy(bArr, 0, bArr2, 1, bArr.length);
        sendCommand((byte) -77, (byte) 32, bArr2);
    }

    @Override
    @Deprecated
    public void setPasswordWrite(byte[] bArr) {
        this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u5a40', 0, 12).intern(), decodeString('\0', 136, 30).intern() + CustomModules.getUtility().dumpBytes(bArr));
        byte[] bArr2 = new byte[bArr.length + 1];
        // Selector 2, matching the flags-taking setPasswordWrite overload.
        bArr2[0] = 2;
        System.arraycopy(bArr, 0, bArr2, 1, bArr.length);
        sendCommand((byte) -77, (byte) 32, bArr2);
    }

    @Override
    public void setPasswordRead(byte[] bArr, byte b) {
        this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u5a40', 0, 12).intern(), decodeString('\0', 107, 29).intern() + CustomModules.getUtility().dumpBytes(bArr) + decodeString('\0', 166, 8).intern() + ((int) b));
        // Validation runs after the log call, so the request is logged whatever assertFlagsValid
        // decides.
        IcodeCommandValidator.assertFlagsValid(b);
        // Unlike the deprecated form, the payload is not built here; transmitCommand receives the
        // selector, password and flags separately.
        transmitCommand((byte) 1, bArr, b);
    }

    @Override
    public void setPasswordWrite(byte[] bArr, byte b) {
        this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u5a40', 0, 12).intern(), decodeString('\0', 136, 30).intern() + CustomModules.getUtility().dumpBytes(bArr) + decodeString('\u7a88', 174, 7).intern() + ((int) b));
        IcodeCommandValidator.assertFlagsValid(b);
        transmitCommand((byte) 2, bArr, b);
    }

    @Override
    @Deprecated
    public void writePasswordRead(byte[] bArr) {
        this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u5a40', 0, 12).intern(), decodeString('\u45d3', 181, 35).intern() + CustomModules.getUtility().dumpBytes(bArr));
        byte[] bArr2 = new byte[bArr.length + 1];
        bArr2[0] = 1;
        System.arraycopy(bArr, 0, bArr2, 1, bArr.length);
        // Opcode 0xB4 uses the same selector-plus-password layout as the 0xB3 set methods.
        sendCommand((byte) -76, (byte) 32, bArr2);
    }

    @Override
    public void writePasswordRead(byte[] bArr, byte b) {
        this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u5a40', 0, 12).intern(), decodeString('\u45d3', 181, 35).intern() + CustomModules.getUtility().dumpBytes(bArr) + decodeString('\ude94', 216, 8).intern() + ((int) b));
        IcodeCommandValidator.assertFlagsValid(b);
        // Delegates to apduExchange rather than sendCommand, again passing the selector
        // separately.
        apduExchange((byte) 1, bArr, b);
    }

    @Override
    @Deprecated
    public void writePasswordWrite(byte[] bArr) {
        this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u5a40', 0, 12).intern(), decodeString('\uce1a', 224, 29).intern() + CustomModules.getUtility().dumpBytes(bArr));
        byte[] bArr2 = new byte[bArr.length + 1];
        bArr2[0] = 2;
        System.arraycopy(bArr, 0, bArr2, 1, bArr.length);
        sendCommand((byte) -76, (byte) 32, bArr2);
    }

    @Override
    public void writePasswordWrite(byte[] bArr, byte b) {
        this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u5a40', 0, 12).intern(), decodeString('\uce1a', 224, 29).intern() + CustomModules.getUtility().dumpBytes(bArr) + decodeString('\ude94', 216, 8).intern() + ((int) b));
        IcodeCommandValidator.assertFlagsValid(b);
        // Same as writePasswordRead with flags, but with selector 2.
        apduExchange((byte) 2, bArr, b);
    }

    @Override
    public void lockPasswordRead(byte b) {
        IcodeCommandValidator.assertFlagsValid(b);
        IcodeCommandValidator.assertFlagsValid(b);
        // Opcode 0xB5 carries only the selector byte, no password, and nothing is logged.
        sendCommand((byte) -75, b, new byte[]{1});
    }

    @Override
    public void lockPasswordWrite(byte b) {
        IcodeCommandValidator.assertFlagsValid(b);
        IcodeCommandValidator.assertFlagsValid(b);
        sendCommand((byte) -75, b, new byte[]{2});
    }

    @Override
    public void writePasswordEASAFI(byte[] bArr) {
        this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u5a40', 0, 12).intern(), decodeString('\0', 253, 30).intern() + CustomModules.getUtility().dumpBytes(bArr));
        byte[] bArr2 = new byte[bArr.length + 1];
        bArr2[0] = 16;
        System.arraycopy(bArr, 0, bArr2, 1, bArr.length);
        // 0xB4 with selector 16, giving the same payload layout as setPasswordEASAFI.
        sendCommand((byte) -76, (byte) 32, bArr2);
    }

    @Override
    public void writePasswordDestroy(byte[] bArr) {
        this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u5a40', 0, 12).intern(), decodeString('\u4228', 283, 31).intern() + CustomModules.getUtility().dumpBytes(bArr));
        byte[] bArr2 = new byte[bArr.length + 1];
        bArr2[0] = 8;
        System.arraycopy(bArr, 0, bArr2, 1, bArr.length);
        sendCommand((byte) -76, (byte) 32, bArr2);
    }

    @Override
    public void writePasswordPrivacy(byte[] bArr) {
        this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u5a40', 0, 12).intern(), decodeString('\0', 314, 31).intern() + CustomModules.getUtility().dumpBytes(bArr));
        byte[] bArr2 = new byte[bArr.length + 1];
        bArr2[0] = 4;
        System.arraycopy(bArr, 0, bArr2, 1, bArr.length);
        sendCommand((byte) -76, (byte) 32, bArr2);
    }

    @Override
    @Deprecated
    public void sixtyFourBitPasswordProtection() {
        this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u5a40', 0, 12).intern(), decodeString('\0', 345, 30).intern());
        // Opcode 0xBB with an empty payload. Any response from sendCommand is discarded.
        sendCommand((byte) -69, (byte) 32, new byte[0]);
    }

    @Override
    public void sixtyFourBitPasswordProtection(byte b) {
        // Here validation precedes logging, so flags rejected by assertFlagsValid are never
        // logged.
        IcodeCommandValidator.assertFlagsValid(b);
        this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u5a40', 0, 12).intern(), decodeString('\0', 345, 30).intern());
        sendCommand((byte) -69, b, new byte[0]);
    }

    @Override
    @Deprecated
    public void protectPage(byte b, byte b2) {
        this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u5a40', 0, 12).intern(), decodeString('\0', 375, 20).intern() + ((int) b) + decodeString('\uaaf3', 395, 18).intern() + ((int) b2));
        // Opcode 0xB6 sends the two bytes in argument order as {b, b2}.
        sendCommand((byte) -74, (byte) 32, new byte[]{b, b2});
    }

    @Override
    public void protectPage(byte b, byte b2, byte b3) {
        this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u5a40', 0, 12).intern(), decodeString('\0', 375, 20).intern() + ((int) b) + decodeString('\uaaf3', 395, 18).intern() + ((int) b2) + decodeString('\ude94', 216, 8).intern() + ((int) b3));
        IcodeCommandValidator.assertFlagsValid(b3);
        sendCommand((byte) -74, b3, new byte[]{b, b2});
    }

    @Override
    @Deprecated
    public byte[] lockPageProtectionCondition(byte b) {
        this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u5a40', 0, 12).intern(), decodeString('\u575c', 413, 36).intern() + ((int) b));
        // Opcode 0xB7 returns sendCommand's result unchanged to the caller.
        return sendCommand((byte) -73, (byte) 32, new byte[]{b});
    }

    @Override
    public byte[] lockPageProtectionCondition(byte b, byte b2) {
        IcodeCommandValidator.assertFlagsValid(b2);
        this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u5a40', 0, 12).intern(), decodeString('\u575c', 413, 36).intern() + ((int) b) + decodeString('\ud805', 449, 7).intern() + ((int) b2));
        return sendCommand((byte) -73, b2, new byte[]{b});
    }

    @Override
    @Deprecated
    public byte[] getMultipleBlockProtectionStatus(int i, int i2) {
        this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u5a40', 0, 12).intern(), decodeString('\0', 456, 48).intern() + i + decodeString('\0', 504, 11).intern() + i2);
        // The second byte is the count minus one, cast to a byte. For example, i=4, i2=3 gives {4,
        // 2}. i2=0 gives 0xFF, and an i above 255 keeps only its low 8 bits.
        return sendCommand((byte) -72, (byte) 32, new byte[]{(byte) i, (byte) (i2 - 1)});
    }

    @Override
    public byte[] getMultipleBlockProtectionStatus(int i, int i2, byte b) {
        IcodeCommandValidator.assertFlagsValid(b);
        this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u5a40', 0, 12).intern(), decodeString('\0', 456, 48).intern() + i + decodeString('\0', 504, 11).intern() + i2 + decodeString('\ud805', 449, 7).intern() + ((int) b));
        // Same payload as the deprecated overload, sent with the validated caller flags instead of
        // 0x20.
        return sendCommand((byte) -72, b, new byte[]{(byte) i, (byte) (i2 - 1)});
    }

    @Override
    @Deprecated
    public void lockPasswordRead() {
        sendCommand((byte) -75, (byte) 32, new byte[]{1});
    }

    @Override
    @Deprecated
    public void lockPasswordWrite() {
        sendCommand((byte) -75, (byte) 32, new byte[]{2});
    }

    @Override
    public void lockPasswordEASAFI() {
        // The remaining selectors have only these fixed-flag lock methods: 16 here, 8 and 4 below.
        sendCommand((byte) -75, (byte) 32, new byte[]{16});
    }

    @Override
    public void lockPasswordDestroy() {
        sendCommand((byte) -75, (byte) 32, new byte[]{8});
    }

    @Override
    public void lockPasswordPrivacy() {
        sendCommand((byte) -75, (byte) 32, new byte[]{4});
    }

    // Decodes a string of the given length from the packed character table, XOR-ed with the key.
    private static String decodeString(char key, int offset, int length) {
        // Produces length chars from table positions offset through offset+length-1, so offset 0
        // and length 12 read entries 0 to 11.
        char[] cs = new char[length];
        for (int index = 0; index < length; index++) {
            // Each char is the table entry XOR index*stringKey XOR key. The long product may
            // overflow and wrap, and the char cast keeps only its low 16 bits. At index 0 the
            // product is zero, so only key changes the entry.
            cs[index] = (char) (int) (stringData[offset + index] ^ index * stringKey ^ key);
        }
        return new String(cs);
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast to T lets a checked Throwable be thrown without a throws clause. The
        // RuntimeException return type exists only so callers can write throw rethrow(...).
        throw (T) thrown;
    }
}
