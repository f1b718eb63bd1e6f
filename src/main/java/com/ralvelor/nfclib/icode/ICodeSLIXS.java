/*
 * Models an ICODE SLIX-S tag as 40 blocks of 4 bytes and exposes its password, privacy, destroy
 * and EAS/AFI commands. Three operations are built here: password-protecting the AFI, destroying
 * the tag and enabling privacy. Each one logs a debug line, checks the caller's flags when it is
 * given any, and passes a command code, a flags byte and a payload to the inherited sendCommand,
 * then returns that call's result unchanged. Every other operation forwards directly to
 * ICodePasswordCommands. The debug message texts are produced at run time by decryptString from
 * the static fields declared in the middle of the class.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ILogger;

/**
 * sendCommand, customModules, cardType, blockSize and numBlocks are not declared here, so they
 * come from ICodePasswordCommands or a class above it.
 */
public class ICodeSLIXS extends ICodePasswordCommands implements IICodeSLIXS {

    /**
     * Package-private, so only code in com.ralvelor.nfclib.icode can create an instance.
     */
    ICodeSLIXS(CustomModules customModules) {
        super(customModules);
        cardType = CardType.ICodeSLIXS;
        // 40 blocks of 4 bytes give 160 bytes in total.
        blockSize = 4;
        numBlocks = 40;
    }

    /**
     * The flags are fixed at 96 (0x60) and never validated, and the payload is empty. As an
     * unsigned byte, -90 is 0xA6.
     */
    @Deprecated
    @Override
    public byte[] passwordProtectAFI() {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(127, null, null, "").intern(), decryptString(127, null, null, "").intern());
        byte[] d = sendCommand((byte) -90, (byte) 96, new byte[0]);
        return d;
    }

    @Override
    public byte[] passwordProtectAFI(byte flags) {
        // Appending a byte to a String writes it as signed decimal, so flags 0x60 are logged as
        // "96" and 0x80 as "-128".
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(127, null, null, "").intern(), decryptString(127, null, null, "").intern()
                + flags);
        // Validation runs before sendCommand, so any rejection it raises happens before anything
        // is sent to the card.
        IcodeCommandValidator.assertFlagsValid(flags);
        byte[] d = sendCommand((byte) -90, flags, new byte[0]);
        return d;
    }

    /**
     * The flags are fixed at 32 (0x20). As an unsigned byte, -71 is 0xB9.
     */
    @Deprecated
    @Override
    public byte[] destroy(byte[] password) {
        // the password itself is kept out of the log
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(127, null, null, "").intern(), decryptString(127, null, null, "").intern());
        // The password array is sent as the command data exactly as given, and its length is not
        // checked in this method.
        byte[] d = sendCommand((byte) -71, (byte) 32, password);
        return d;
    }

    @Override
    public byte[] destroy(byte[] password, byte flags) {
        // the password itself is kept out of the log
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(127, null, null, "").intern(), decryptString(127, null, null, "").intern()
                + decryptString(127, null, null, "").intern() + flags);
        // The checks run in the same order as in passwordProtectAFI(byte): flags are validated
        // first, then the command is sent with the caller's flags.
        IcodeCommandValidator.assertFlagsValid(flags);
        byte[] d = sendCommand((byte) -71, flags, password);
        return d;
    }

    /**
     * The flags are fixed at 32 (0x20) and the command code is -70, which is 0xBA as an unsigned
     * byte.
     */
    @Deprecated
    @Override
    public byte[] enablePrivacy(byte[] password) {
        // the password itself is kept out of the log
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(127, null, null, "").intern(), decryptString(127, null, null, "").intern());
        byte[] d = sendCommand((byte) -70, (byte) 32, password);
        return d;
    }

    @Override
    public byte[] enablePrivacy(byte[] password, byte flags) {
        // the password itself is kept out of the log
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(127, null, null, "").intern(), decryptString(127, null, null, "").intern()
                + decryptString(127, null, null, "").intern() + flags);
        // The flags are validated before the password leaves this method.
        IcodeCommandValidator.assertFlagsValid(flags);
        byte[] d = sendCommand((byte) -70, flags, password);
        return d;
    }

    /**
     * These static settings pick the branch and the arithmetic inside decryptString. Because
     * useBytes starts as true, the key-bytes branch is taken, and useMapping only matters when
     * useBytes is false.
     */
    private static char[] charTable = {};
    private static boolean useMapping = true;
    private static int shift = 230;
    private static boolean useBytes = true;

    /**
     * Decodes an obfuscated string constant by reversed table lookup.
     */
    private static String decryptString(int key, String str, int[] arrstring, String strKey) {
        try {
            byte[] ckey = strKey != null ? strKey.getBytes("") : null;
            char[] cstr = str != null ? str.toCharArray() : null;
            char[] table = ICodeSLIXS.charTable;
            int paddingLen = ICodeSLIXS.shift;
            StringBuilder mask_str = new StringBuilder();
            // The flags are tested in a fixed order. useBytes takes priority over useMapping, and
            // the int-array branch runs only when both are false.
            if (ICodeSLIXS.useBytes) {
                for (int i = 0, e = ckey.length; i < e; ++i) {
                    // Input units are read from last to first. Each unit indexes the table, plus
                    // key in this branch and minus key in the other two, and shift is subtracted
                    // from the entry found to give the output char.
                    mask_str.append((char) (table[ckey[e - 1 - i] + key] - paddingLen));
                }
            } else if (ICodeSLIXS.useMapping) {
                for (int i = 0, e = cstr.length; i < e; ++i) {
                    mask_str.append((char) (table[cstr[e - 1 - i] - key] - paddingLen));
                }
            } else {
                for (int i = 0, e = arrstring.length; i < e; ++i) {
                    mask_str.append((char) (table[arrstring[e - 1 - i] - key] - paddingLen));
                }
            }
            return mask_str.toString();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * The cast to T is erased at run time, so the original throwable is thrown unchanged. The
     * RuntimeException return type lets a caller write "throw rethrow(x)", which tells the
     * compiler that the path ends there.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * From here to the end of the class, each override forwards its arguments unchanged to
     * ICodePasswordCommands and returns whatever that method returns. The overloads without a
     * flags byte are the older forms, and several of them are marked deprecated.
     */
    @Override
    public byte[] fastInventoryPageRead(byte afi, byte startPage, byte pageCount, byte maskLength, byte validByteCount, byte[] maskValue) {
        return super.fastInventoryPageRead(afi, startPage, pageCount, maskLength, validByteCount, maskValue);
    }

    @Deprecated
    @Override
    public byte[] getMultipleBlockProtectionStatus(int firstBlockNumber, int blocks) {
        return super.getMultipleBlockProtectionStatus(firstBlockNumber, blocks);
    }

    @Override
    public byte[] getMultipleBlockProtectionStatus(int firstBlockNumber, int blocks, byte flags) {
        return super.getMultipleBlockProtectionStatus(firstBlockNumber, blocks, flags);
    }

    @Deprecated
    @Override
    public byte[] getRandomNumber() {
        return super.getRandomNumber();
    }

    @Override
    public byte[] getRandomNumber(byte flags) {
        return super.getRandomNumber(flags);
    }

    @Override
    public byte[] inventoryPageRead(byte afi, byte startPage, byte pageCount, byte maskLength, byte validByteCount, byte[] maskValue) {
        return super.inventoryPageRead(afi, startPage, pageCount, maskLength, validByteCount, maskValue);
    }

    @Deprecated
    @Override
    public byte[] lockPageProtectionCondition(byte pageAddress) {
        return super.lockPageProtectionCondition(pageAddress);
    }

    @Override
    public byte[] lockPageProtectionCondition(byte pageAddress, byte flags) {
        return super.lockPageProtectionCondition(pageAddress, flags);
    }

    /**
     * Methods declared void, such as the lock, set and write password calls, give callers no
     * response bytes at this level.
     */
    @Override
    public void lockPasswordDestroy() {
        super.lockPasswordDestroy();
    }

    @Override
    public void lockPasswordDestroy(byte flags) {
        super.lockPasswordDestroy(flags);
    }

    @Override
    public void lockPasswordEASAFI() {
        super.lockPasswordEASAFI();
    }

    @Override
    public void lockPasswordEASAFI(byte flags) {
        super.lockPasswordEASAFI(flags);
    }

    @Override
    public void lockPasswordPrivacy() {
        super.lockPasswordPrivacy();
    }

    @Deprecated
    @Override
    public void lockPasswordPrivacy(byte flags) {
        super.lockPasswordPrivacy(flags);
    }

    @Deprecated
    @Override
    public void lockPasswordRead() {
        super.lockPasswordRead();
    }

    @Override
    public void lockPasswordRead(byte flags) {
        super.lockPasswordRead(flags);
    }

    @Deprecated
    @Override
    public void lockPasswordWrite() {
        super.lockPasswordWrite();
    }

    @Override
    public void lockPasswordWrite(byte flags) {
        super.lockPasswordWrite(flags);
    }

    @Deprecated
    @Override
    public byte[] passwordProtectEas() {
        return super.passwordProtectEas();
    }

    @Override
    public byte[] passwordProtectEas(byte flags) {
        return super.passwordProtectEas(flags);
    }

    @Deprecated
    @Override
    public void protectPage(byte blockAddress, byte protectionStatus) {
        super.protectPage(blockAddress, protectionStatus);
    }

    @Override
    public void protectPage(byte blockAddress, byte protectionStatus, byte flags) {
        super.protectPage(blockAddress, protectionStatus, flags);
    }

    /**
     * Each password setter forwards the array as given, with no length or null check in this
     * class.
     */
    @Override
    public void setPasswordDestroy(byte[] password) {
        super.setPasswordDestroy(password);
    }

    @Override
    public void setPasswordDestroy(byte[] password, byte flags) {
        super.setPasswordDestroy(password, flags);
    }

    @Override
    public void setPasswordEASAFI(byte[] password) {
        super.setPasswordEASAFI(password);
    }

    @Override
    public void setPasswordEASAFI(byte[] password, byte flags) {
        super.setPasswordEASAFI(password, flags);
    }

    @Override
    public void setPasswordPrivacy(byte[] password) {
        super.setPasswordPrivacy(password);
    }

    @Override
    public void setPasswordPrivacy(byte[] password, byte flags) {
        super.setPasswordPrivacy(password, flags);
    }

    @Deprecated
    @Override
    public void setPasswordRead(byte[] password) {
        super.setPasswordRead(password);
    }

    @Override
    public void setPasswordRead(byte[] password, byte flags) {
        super.setPasswordRead(password, flags);
    }

    @Deprecated
    @Override
    public void setPasswordWrite(byte[] password) {
        super.setPasswordWrite(password);
    }

    @Override
    public void setPasswordWrite(byte[] password, byte flags) {
        super.setPasswordWrite(password, flags);
    }

    /**
     * Both forms forward without arguments of their own apart from the flags byte.
     */
    @Deprecated
    @Override
    public void sixtyFourBitPasswordProtection() {
        super.sixtyFourBitPasswordProtection();
    }

    @Override
    public void sixtyFourBitPasswordProtection(byte flags) {
        super.sixtyFourBitPasswordProtection(flags);
    }

    @Deprecated
    @Override
    public byte[] writeEASId(byte[] easId) {
        return super.writeEASId(easId);
    }

    @Override
    public byte[] writeEASId(byte[] easId, byte flags) {
        return super.writeEASId(easId, flags);
    }

    @Override
    public void writePasswordDestroy(byte[] password) {
        super.writePasswordDestroy(password);
    }

    @Override
    public void writePasswordDestroy(byte[] password, byte flags) {
        super.writePasswordDestroy(password, flags);
    }

    @Override
    public void writePasswordEASAFI(byte[] password) {
        super.writePasswordEASAFI(password);
    }

    @Override
    public void writePasswordEASAFI(byte[] password, byte flags) {
        super.writePasswordEASAFI(password, flags);
    }

    @Override
    public void writePasswordPrivacy(byte[] password) {
        super.writePasswordPrivacy(password);
    }

    @Override
    public void writePasswordPrivacy(byte[] password, byte flags) {
        super.writePasswordPrivacy(password, flags);
    }

    @Deprecated
    @Override
    public void writePasswordRead(byte[] password) {
        super.writePasswordRead(password);
    }

    @Override
    public void writePasswordRead(byte[] password, byte flags) {
        super.writePasswordRead(password, flags);
    }

    @Deprecated
    @Override
    public void writePasswordWrite(byte[] password) {
        super.writePasswordWrite(password);
    }

    @Override
    public void writePasswordWrite(byte[] password, byte flags) {
        super.writePasswordWrite(password, flags);
    }

    /**
     * statusFlagOverwrite, eas and replyA all reach the superclass unchanged, and that method's
     * response is returned as is.
     */
    @Override
    public byte[] easAlarm(byte statusFlagOverwrite, byte eas, byte[] replyA) {
        return super.easAlarm(statusFlagOverwrite, eas, replyA);
    }
}
