/*
 * Configures NTAG 213/215/216 tags and their F variants on top of NTag212Impl. The constructor
 * fills the page layout fields for the card type. The overriding methods then read a configuration
 * or lock page, change bits in a copy, and write whole 4-byte pages back. The counter, mirroring,
 * modulation and counter-password methods reuse memoryBytes, a cached read at configPageAddress.
 * They write bytes 0–3 back to configPageAddress and bytes 4–7 to the page after it. The
 * password-protection and lock methods read afresh on each call, and makeCardReadOnly keeps its
 * own caches pageBytes and lockBytes.
 */
package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.util.Arrays;

public class NTag213215216 extends NTag212Impl implements INTag213215216 {
    private static char[] decodeTable;
    private static long decodeKey;
    /**
     * Static, so it is shared by every instance. Most methods here advance it modulo 128, and some
     * branches depend on whether the sum is odd or even.
     */
    private static int nextState;
    private static final byte[] emptyBytes;
    private static final byte[] responseStatusBytes;
    private static final byte[] isoSelectBytes;
    private static final byte[] connectBytes;
    private static final byte[] isoDepBytes;
    private static final byte[] sw2Bytes;
    private static int lastState;

    /**
     * Mask ORed into the second dynamic lock byte by makeCardReadOnly. The constructor sets it per
     * card type: 0x0F for the 213 variants, 0 for NTag215, and 0x3F for the 216 variants.
     */
    byte lockMask = (byte) 0x0F;

    /**
     * Cached read of page 2. makeCardReadOnly loads it once, the first time it is needed.
     */
    private byte[] pageBytes = null;
    static {
        lastState = 1;
        NTag213215216.initTables();
        emptyBytes = new byte[0];
        responseStatusBytes = new byte[0];
        isoSelectBytes = new byte[0];
        connectBytes = new byte[0];
        isoDepBytes = new byte[0];
        sw2Bytes = new byte[0];
        int state = NTag213215216.nextState + 29;
        NTag213215216.lastState = state % 128;
        int parity = state % 2;
    }

    @Override
    public void blockDynamicLocking(int block) {
        int state = NTag213215216.lastState + 25;
        NTag213215216.nextState = state % 128;
        int fail = state % 2 != 0 ? 1 : 0;

        super.blockDynamicLocking(block);
        if (fail == 1) {
            try {
                int length = ((Object[]) (null)).length;
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    @Override
    public void disableLockingAndConfiguration() {
        int state = NTag213215216.lastState + 49;
        NTag213215216.nextState = state % 128;
        int parity = state % 2;
        super.disableLockingAndConfiguration();
        int exitState = NTag213215216.lastState + 89;
        NTag213215216.nextState = exitState % 128;
        if (exitState % 2 == 0) {
            return;
        }

        try {
            int length = ((Object[]) (null)).length;
        } catch (Throwable e) {
            throw e;
        }
    }

    @Override
    public boolean isBlockOfPageLocked(int page) {
        int state = NTag213215216.nextState + 99;
        NTag213215216.lastState = state % 128;
        int pass = state % 2 != 0 ? 1 : 0;
        boolean locked = super.isBlockOfPageLocked(page);
        if (pass == 0) {
            try {
                int zero = 12 / 0;
            } catch (Throwable e) {
                throw e;
            }
        }

        return locked;
    }

    @Override
    public boolean isPageLocked(int page) {
        int state = NTag213215216.nextState + 43;
        NTag213215216.lastState = state % 128;
        int parity = state % 2;
        boolean locked = super.isPageLocked(page);
        int exitState = NTag213215216.nextState + 125;
        NTag213215216.lastState = exitState % 128;
        int exitParity = exitState % 2;

        return locked;
    }

    @Override
    public void lockBlockOfPage(int page) {
        int state = NTag213215216.nextState + 51;
        NTag213215216.lastState = state % 128;
        int parity = state % 2;
        super.lockBlockOfPage(page);
        int exitState = NTag213215216.nextState + 61;
        NTag213215216.lastState = exitState % 128;
        if (exitState % 2 == 0) {
            try {
                int length = ((Object[]) (null)).length;
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    /**
     * The NTag213 and NTag216 cases set cardBytes and description, then fall through into the
     * F-variant case. That way both share one page layout. The F case overwrites cardBytes and
     * description only when cardBytes is still null, which the plain case has already prevented.
     */
    NTag213215216(CustomModules modules, CardType cardType) {
        super(modules);

        this.cardType = cardType;
        switch (cardType) {
            case NTag213: {
                this.cardBytes = emptyBytes;
                this.description = decodeString('\0', 0, 21).intern();
            }
            case NTag213F: {
                // 180 bytes is 45 pages of 4 bytes. The 144 bytes of user data are 36 pages, which
                // is why lockPage sits right after lastUserPage 39.
                this.totalMemory = 180;
                this.maxDataSize = 144;
                this.pageSize = 4;
                this.lastUserPage = 39;
                this.userPages = 44;
                this.lockLength = 2;
                this.pwdLength = 2;
                this.lockMask = 0x0F;
                this.lockPage = 40;
                this.lastPage = 43;
                this.maxPage = 44;
                this.configPageAddress = 41;

                if(cardBytes == null) {
                    this.cardBytes = connectBytes;
                    this.description = decodeString('\u4645', 21, 13).intern();
                }
                break;
            }

            case NTag215: {
                // 540 bytes is 135 pages and 504 bytes of user data is 126 pages. A lockMask of 0
                // leaves the second dynamic lock byte unchanged in makeCardReadOnly.
                this.totalMemory = 540;
                this.maxDataSize = 504;
                this.pageSize = 4;
                this.lastUserPage = 129;
                this.userPages = 134;
                this.lockLength = 16;
                this.pwdLength = 2;
                this.lockMask = 0;
                this.lockPage = 130;
                this.lastPage = 133;
                this.maxPage = 134;
                this.configPageAddress = 131;
                this.cardBytes = responseStatusBytes;
                this.description = decodeString('\0', 34, 21).intern();
                break;
            }

            case NTag216: {
                this.cardBytes = isoSelectBytes;
                this.description = decodeString('\u733a', 55, 21).intern();

            }
            case NTag216F: {
                // 924 bytes is 231 pages and 888 bytes of user data is 222 pages. The lock page
                // follows lastUserPage 225 at 226, and the configuration pages are 227 and 228.
                this.totalMemory = 924;
                this.maxDataSize = 888;
                this.pageSize = 4;
                this.lastUserPage = 225;
                this.userPages = 230;
                this.lockLength = 16;
                this.pwdLength = 2;
                this.lockMask = 0x3F;
                this.lockPage = 226;
                this.lastPage = 229;
                this.maxPage = 230;
                this.configPageAddress = 227;

                if(cardBytes == null) {
                    this.cardBytes = sw2Bytes;
                    this.description = decodeString('\0', 76, 13).intern();
                }

                break;
            }

            // Any other card type keeps whatever layout the superclass constructor set.
            default:
                break;
        }
    }

    /**
     * Package-level accessors for the static card byte arrays. Each one returns the shared array
     * itself rather than a copy, so callers must not modify it.
     */
    static byte[] getEmptyBytes() {
        int state = NTag213215216.nextState + 115;
        int current = NTag213215216.lastState = state % 128;
        int parity = state % 2;
        byte[] bytes = NTag213215216.emptyBytes;
        int exitState = current + 13;
        NTag213215216.nextState = exitState % 128;
        if (exitState % 2 == 0) {
            return bytes;
        }

        try {
            int length = ((Object[]) (null)).length;
            return bytes;
        } catch (Throwable e) {
            throw e;
        }
    }

    static byte[] getResponseStatusBytes() {
        int state = NTag213215216.lastState + 37;
        int current = NTag213215216.nextState = state % 128;
        int parity = state % 2;
        byte[] bytes = NTag213215216.responseStatusBytes;
        int exitState = current + 105;
        NTag213215216.lastState = exitState % 128;
        int exitParity = exitState % 2;
        return bytes;
    }

    static byte[] getIsoSelectBytes() {
        int state = NTag213215216.nextState + 83;
        int current = NTag213215216.lastState = state % 128;
        int parity = state % 2;
        byte[] bytes = NTag213215216.isoSelectBytes;
        int exitState = current + 69;
        NTag213215216.nextState = exitState % 128;
        if (exitState % 2 != 0) {
            try {
                int zero = 11 / 0;
                return bytes;
            } catch (Throwable e) {
                throw e;
            }
        }

        return bytes;
    }

    static byte[] getConnectBytes() {
        int current = NTag213215216.lastState;
        int state = current + 89;
        NTag213215216.nextState = state % 128;
        int parity = state % 2;
        byte[] bytes = NTag213215216.connectBytes;
        int exitState = current + 3;
        NTag213215216.nextState = exitState % 128;
        int exitParity = exitState % 2;
        return bytes;
    }

    static byte[] getIsoDepBytes() {
        int state = NTag213215216.nextState + 57;
        NTag213215216.lastState = state % 128;
        byte[] bytes;
        if (state % 2 == 0) {
            bytes = NTag213215216.isoDepBytes;
            try {
                int length = ((Object[]) (null)).length;
            } catch (Throwable e) {
                throw e;
            }
        } else {
            bytes = NTag213215216.isoDepBytes;
        }

        return bytes;
    }

    static byte[] getSw2Bytes() {
        int current = NTag213215216.lastState;
        int state = current + 113;
        NTag213215216.nextState = state % 128;

        byte[] bytes;
        if (state % 2 != 0) {
            bytes = NTag213215216.sw2Bytes;
            try {
                int length = ((Object[]) (null)).length;
            } catch (Throwable e) {
                throw e;
            }
        } else {
            bytes = NTag213215216.sw2Bytes;
        }

        current += 5;
        NTag213215216.nextState = current % 128;
        if (current % 2 != 0) {
            try {
                int length = ((Object[]) (null)).length;
                return bytes;
            } catch (Throwable e) {
                throw e;
            }
        }

        return bytes;
    }

    @Override
    public NTag210.CardDetails getCardDetails() {
        // pageSize is always reported as 4, whatever the field holds. uid, atqa, sak and
        // maxTransceiveLength are copied only when the reader has protocol details; otherwise they
        // keep the CardDetails defaults.
        NTag210.CardDetails details = new NTag210.CardDetails();
        details.userMemory = this.maxDataSize;
        details.totalMemory = this.totalMemory;
        details.cardBytes = this.cardBytes;
        details.tagName = this.cardType.getTagName();
        details.description = this.description;
        details.pageSize = 4;
        ProtocolDetails protocolDetails = this.getReader().getProtocolDetails();
        if (protocolDetails != null) {
            int state = NTag213215216.nextState + 25;
            NTag213215216.lastState = state % 128;
            if (state % 2 == 0) {
                details.uid = protocolDetails.uid;
                details.atqa = protocolDetails.atqa;
                details.sak = protocolDetails.sak;
                details.maxTransceiveLength = protocolDetails.maxTransceiveLength;
                try {
                    ((NTag213215216) null).superHashCode();
                } catch (Throwable e) {
                    throw e;
                }
            } else {
                details.uid = protocolDetails.uid;
                details.atqa = protocolDetails.atqa;
                details.sak = protocolDetails.sak;
                details.maxTransceiveLength = protocolDetails.maxTransceiveLength;
            }
        }

        int exitState = NTag213215216.lastState + 11;
        NTag213215216.nextState = exitState % 128;
        int exitParity = exitState % 2;
        return details;
    }

    @Override
    public int counterRead() {
        int state = NTag213215216.lastState + 79;
        NTag213215216.nextState = state % 128;
        int parity = state % 2;

        // Sends the two-byte command 0x39 0x02 and turns the raw reply into an int with the
        // utility's bytesToInt. The count is not cached, so every call goes to the tag.
        int counter = CustomModules.getUtility().bytesToInt(
                this.transceive(new byte[] {0x39, 0x02}));
        int exitState = NTag213215216.nextState + 55;
        NTag213215216.lastState = exitState % 128;

        if (exitState % 2 == 0) {
            try {
                ((NTag213215216) null).superHashCode();
                return counter;
            } catch (Throwable e) {
                throw e;
            }

        }

        return counter;
    }

    @Override
    public void enableCounter(boolean enable) {
        int state = NTag213215216.nextState + 75;
        NTag213215216.lastState = state % 128;
        int parity = state % 2;

        // The cached copy must hold at least 8 bytes, because indexes 4 to 7 are read and written
        // below.
        if (this.memoryBytes == null) {
            this.memoryBytes = this.readPage(this.configPageAddress);
        }

        // Work on a copy so the cache changes only after the write succeeds. If writePage throws,
        // memoryBytes keeps the old contents.
        byte[] config = Arrays.copyOfRange(this.memoryBytes, 0, this.memoryBytes.length);

        // When enabling, which bits are set depends on the parity of the shared counter. Disabling
        // always clears bit 0x10 of byte 4.
        if(enable) {
            int enableState = NTag213215216.lastState + 45;
            NTag213215216.nextState = enableState % 128;
            if (enableState % 2 != 0) {
                config[5] |= 72;
            }
            else {
                config[4] |= 16;
            }
        }
        else {
            config[4] &= 0xef;
        }

        // Only the second configuration page, bytes 4–7, is written, since every bit this method
        // touches lives there.
        this.writePage(this.configPageAddress + 1, Arrays.copyOfRange(config, 4, 8));
        this.memoryBytes = config;
        int exitState = NTag213215216.lastState + 51;
        NTag213215216.nextState = exitState % 128;
        if (exitState % 2 != 0) {
            try {
                int length = ((Object[]) (null)).length;
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    @Override
    public void enableMirroring(NTag210.MirrorType mirrorType, int startPageOfMirror, byte byteOffset) {
        int mirrorLength;
        // byteOffset selects the byte within the start page and is shifted into bits 4–5 of byte
        // 0. So only 0 to 3 fit.
        if(byteOffset > 3 || byteOffset < 0) {
            throw new UsageException(decodeString('\0', 89, 56).intern());
        }

        if(this.memoryBytes == null) {
            int state = NTag213215216.lastState + 93;
            NTag213215216.nextState = state % 128;
            int parity = state % 2;

            this.memoryBytes = this.readPage(this.configPageAddress);
        }

        byte[] config = Arrays.copyOfRange(this.memoryBytes, 0, this.memoryBytes.length);
        // The mirror length in bytes is the offset plus 6 for the counter, 14 for the UID, or 21
        // for both. An ordinal the map does not know yields 0 and returns without writing
        // anything.
        switch (NTag213215216$5.mirrorTypeMap[mirrorType.ordinal()]) {
            case 1: {
                mirrorLength = byteOffset + 6;
                break;
            }
            case 2: {
                mirrorLength = byteOffset + 14;
                break;
            }
            case 3: {
                mirrorLength = byteOffset + 21;
                break;
            }
            case 4: {
                mirrorLength = 0;
                break;
            }
            default: {
                return;
            }
        }

        // Turning mirroring off clears the mirror bits and the start page but keeps bit 0x04 of
        // byte 0, the modulation flag set by enableModulation. No page range check is needed in
        // this case.
        if(mirrorLength == 0) {
            config[0] &= 4;
            config[2] = 0;
        }
        else {
            // Example: a UID mirror at offset 2 needs 16 bytes, which is 4 full pages with no
            // remainder, so mirrorPages is 4. On a 213 with userPages 44, the start page must then
            // be between 3 and 40. Otherwise the message reports 44 - 4 = 40.
            int fullPages = mirrorLength / 4;
            int extraPage = 1;
            if(mirrorLength % 4 > 0) {
                int state = NTag213215216.lastState + 67;
                NTag213215216.nextState = state % 128;
                if (state % 2 != 0) {
                    extraPage = 0;
                }
            }
            else {
                extraPage = 0;
            }
            int mirrorPages = fullPages + extraPage;

            if(startPageOfMirror < 3 || startPageOfMirror + mirrorPages > this.userPages) {
                throw new UsageException(decodeString('\ub01a', 145, 66).intern() + (userPages - mirrorPages));
            }
            else {
                // Keep only the modulation bit, then place the mirror type bits from bit 6 upward
                // and the byte offset at bits 4–5. Byte 2 receives the start page.
                config[0] &= 4;
                config[0] |= ((NTag210.MirrorType.getConfigBits(mirrorType)) << 6);
                config[0] |= ((byteOffset << 4));
                config[2] = ((byte)startPageOfMirror);
            }
        }

        // Every field this method changes is in bytes 0–3, so only the first configuration page is
        // written back.
        this.writePage(this.configPageAddress, Arrays.copyOfRange(config, 0, 4));
        this.memoryBytes = config;
    }

    @Override
    public void enableModulation(boolean enable) {
        int state = NTag213215216.lastState + 27;
        NTag213215216.nextState = state % 128;
        int parity = state % 2;
        if (this.memoryBytes == null) {
            int readState = NTag213215216.nextState + 59;
            NTag213215216.lastState = readState % 128;
            int readParity = readState % 2;

            this.memoryBytes = this.readPage(this.configPageAddress);
        }

        byte[] config = Arrays.copyOfRange(this.memoryBytes, 0, this.memoryBytes.length);
        if(enable) {
            int enableState = NTag213215216.nextState + 99;
            NTag213215216.lastState = enableState % 128;
            int enableParity = enableState % 2;
            // Bit 0x04 of byte 0 holds the flag. enableMirroring preserves it when it rewrites
            // byte 0.
            config[0] |= 4;
        }
        else {
            config[0] &= 0xfb;
        }

        this.writePage(this.configPageAddress, Arrays.copyOfRange(config, 0, 4));
        this.memoryBytes = config;
    }

    @Override
    public void enableCounterPwdProtection(boolean enable) {
        if (this.memoryBytes == null) {
            int state = NTag213215216.lastState + 29;
            NTag213215216.nextState = state % 128;
            int parity = state % 2;

            this.memoryBytes = this.readPage(this.configPageAddress);
        }

        byte[] config = Arrays.copyOfRange(this.memoryBytes, 0, this.memoryBytes.length);
        if(enable) {
            // Bit 0x08 of configuration byte 4. Like the other byte-4 flags, it is written through
            // the page after configPageAddress.
            config[4] |= 8;
        }
        else {
            config[4] &= 0xf7;
            int state = NTag213215216.nextState + 57;
            NTag213215216.lastState = state % 128;
            int parity = state % 2;
        }

        this.writePage(this.configPageAddress + 1, Arrays.copyOfRange(config, 4, 8));
        this.memoryBytes = config;
    }

    @Override
    public void makeCardReadOnly() {
        int state = NTag213215216.nextState + 55;
        NTag213215216.lastState = state % 128;
        int parity = state % 2;

        this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u7b63', 211, 4).intern(), decodeString('\0', 215, 23).intern());
        // Page 2 is read only if it is not cached yet, so a stale cache would be written back with
        // the lock bits added.
        if (this.pageBytes == null) {
            this.pageBytes = this.readPage(2);
            int readState = NTag213215216.lastState + 117;
            NTag213215216.nextState = readState % 128;
            int readParity = readState % 2;
        }

        byte[] staticLock = Arrays.copyOfRange(this.pageBytes, 0, this.pageBytes.length);
        // Sets the upper four bits of byte 2 and all of byte 3 of page 2. OR keeps any lock bits
        // already set.
        staticLock[2] |= 0xf0;
        staticLock[3] |= 0xff;
        this.writePage(2, Arrays.copyOfRange(staticLock, 0, 4));

        // Static locking is written first, then the dynamic lock page. If the second write fails,
        // the tag is left with only its static area locked.
        if (this.lockBytes == null) {
            this.lockBytes = this.readPage(this.lockPage);
        }

        byte[] dynamicLock = Arrays.copyOfRange(this.lockBytes, 0, this.lockBytes.length);
        // Byte 0 of the dynamic lock page is set to all ones. Byte 1 gets only the type-specific
        // lockMask bits, so on NTag215 it is written back unchanged.
        dynamicLock[0] = -1;
        dynamicLock[1] |= this.lockMask;
        this.writePage(this.lockPage, Arrays.copyOfRange(dynamicLock, 0, 4));

        this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u7b63', 211, 4).intern(), decodeString('\u5d9a', 238, 21).intern());
        this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u7b63', 211, 4).intern(), decodeString('\ubdae', 259, 22).intern());
    }

    @Override
    public void lockTheBlockingOfAllDynamicPages() {
        // Reads the lock page fresh on every call instead of using lockBytes.
        byte[] reader = this.readPage(this.lockPage);
        byte[] lock = Arrays.copyOfRange(reader, 0, reader.length);

        if (this.cardType == CardType.NTag213) {
            int state = NTag213215216.nextState + 113;
            NTag213215216.lastState = state % 128;
            if (state % 2 == 0) {
                lock[5] &= 92;
            }
            else {
                lock[2] |= 63;
            }
        }
        else if (this.cardType != CardType.NTag215) {
            if (this.cardType == CardType.NTag216) {
                int state = NTag213215216.lastState + 45;
                NTag213215216.nextState = state % 128;
                if (state % 2 != 0) {
                    lock[5] &= 0x50;
                }
                else {
                    lock[2] |= 0x7F;
                }
            }
        }
        else {
            lock[2] |= 15;
            int state = NTag213215216.lastState + 33;
            NTag213215216.nextState = state % 128;
            int parity = state % 2;
        }
        this.writePage(this.lockPage, Arrays.copyOfRange(lock, 0, 4));
    }

    @Override
    @Deprecated
    public void setMemProtectionAndPwdVerificationForReadWriteAccess(byte page, boolean protect) {
        // Both configuration pages are read fresh and written back in full. Byte 3 receives the
        // page argument, and bit 0x80 of byte 4 is set or cleared to match protect.
        byte[] reader = this.readPage(this.configPageAddress);
        byte[] config = Arrays.copyOfRange(reader, 0, reader.length);
        if(protect) {
            int state = NTag213215216.lastState + 1;
            NTag213215216.nextState = state % 128;
            int parity = state % 2;
            config[3] = page;
            config[4] |= 128;
        }
        else {
            config[3] = page;
            config[4] &= 127;
            int state = NTag213215216.nextState + 5;
            NTag213215216.lastState = state % 128;
            int parity = state % 2;
        }

        // The two writes are separate, so if the second one fails, byte 3 has changed while the
        // byte-4 flag has not.
        this.writePage(this.configPageAddress, Arrays.copyOfRange(config, 0, 4));
        this.writePage(this.configPageAddress + 1, Arrays.copyOfRange(config, 4, 8));
        int exitState = NTag213215216.lastState + 87;
        NTag213215216.nextState = exitState % 128;
        if (exitState % 2 == 0) {
            return;
        }

        try {
            int length = ((Object[]) (null)).length;
        } catch (Throwable e) {
            throw e;
        }
    }

    @Override
    public void setStartPageAddressForPwdAuth(byte page) {
        int current = NTag213215216.lastState;
        int state = current + 103;
        NTag213215216.nextState = state % 128;
        int parity = state % 2;

        // page is a signed byte, so values 128–255 arrive negative and are rejected. The upper
        // bound can never trip, which leaves 0 to 127 as the accepted range.
        if (page < 0 || page > 255) {
            throw new UsageException(decodeString('\0', 281, 36).intern());
        }

        current += 119;
        NTag213215216.nextState = current % 128;
        int checkedParity = current % 2;

        byte[] reader = this.readPage(this.configPageAddress);
        byte[] config = Arrays.copyOfRange(reader, 0, reader.length);
        // Only byte 3 changes, so only the first configuration page is written.
        config[3] = page;
        this.writePage(this.configPageAddress, Arrays.copyOfRange(config, 0, 4));
    }

    @Override
    public void setPwdProtectionForReadWriteAccess(boolean protect) {
        byte[] config;

        int state = NTag213215216.nextState + 25;
        NTag213215216.lastState = state % 128;

        // Both branches read the configuration fresh and, when protect is false, clear bit 0x80 of
        // byte 4 and return at once.
        if (state % 2 != 0) {
            byte[] reader = readPage(configPageAddress);
            config = Arrays.copyOfRange(reader, 0, reader.length);
            if(!protect) {
                config[4] &= 0x7F;
                writePage(configPageAddress + 1, Arrays.copyOfRange(config, 4, 8));
                return;
            }
        }
        else {
            byte[] reader = readPage(configPageAddress);
            config = Arrays.copyOfRange(reader, 0, reader.length);
            if (!protect) {
                config[4] &= 0x7F;
                writePage(configPageAddress + 1, Arrays.copyOfRange(config, 4, 8));
                return;
            }
        }
        // The protected case sets bit 0x80 of byte 4 and writes only the page after
        // configPageAddress.
        config[4] |= 0x80;
        int exitState = NTag213215216.nextState + 35;
        NTag213215216.lastState = exitState % 128;
        int exitParity = exitState % 2;
        writePage(configPageAddress + 1, Arrays.copyOfRange(config, 4, 8));
    }

    // Decodes a string of the given length from the encoded character table.
    private static String decodeString(char key, int offset, int length) {
        char[] chars;
        int index;
        int state = NTag213215216.lastState + 111;
        NTag213215216.nextState = state % 128;
        if (state % 2 == 0) {
            chars = new char[length];
            index = 0;
        } else {
            chars = new char[length];
            index = 1;
        }

        // Each output char is the table entry at offset + index, XORed with index times decodeKey
        // and with key. The cast to char keeps only the low 16 bits of that long result.
        while (index < length) {
            int charState = NTag213215216.nextState + 55;
            int current = NTag213215216.lastState = charState % 128;
            int charParity = charState % 2;
            chars[index] = (char) (NTag213215216.decodeTable[offset + index] ^ index * NTag213215216.decodeKey ^ key);
            ++index;
            int nextCharState = current + 125;
            NTag213215216.nextState = nextCharState % 128;
            int nextCharParity = nextCharState % 2;
        }

        return new String(chars);
    }

    /**
     * Called from the static initializer before any description or message string is built.
     * decodeString reads both fields that it sets.
     */
    static void initTables() {
        NTag213215216.decodeTable = new char[]{};
        NTag213215216.decodeKey = -165339835862109535L;
    }

    /**
     * Calls Object-level hashCode through the superclass chain, bypassing any override in this
     * class.
     */
    private int superHashCode() {
        return super.hashCode();
    }
}
