/*
 * Models an NFC tag whose geometry is 0xa8 bytes in total, with user data in pages 0x4 to 0x27, on
 * top of the page I/O inherited from AbstractNTag (readPage, writePage, transceive). Lock state
 * lives in page 2 and in bytes 0 and 1 of page 0x28, and a counter lives in page 0x29; the lock,
 * check and read-only methods all read, change and write back those bytes. Two static counters,
 * stateA and stateB, are updated on almost every call, and their parity picks which branch runs.
 * They are shared by every instance, so results can depend on the order of calls made on any
 * instance.
 */
package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.util.Arrays;

/**
 * Represents NFC type NTag203X Card.
 * <p>Use NTag203X type class when working with support CardType
 * <b>CardType.NTag203X</b> Tag.
 */

public class NTag203x extends AbstractNTag implements INTag203x {

    // Rolling state driving the opaque branch predicates.
    private static int stateA = 0;
    /**
     * Each method adds a constant to one counter, stores the sum mod 128 in the other, and tests
     * whether the sum is even or odd.
     */
    private static int stateB = 1;
    /**
     * Character table that decodeString indexes by offset plus character position.
     */
    private static char[] encodedStrings = {};
    /**
     * Mixed into every decoded character together with the character position and the per-call
     * key.
     */
    private static long decodeKey = -2999516189515016344L;

    /**
     * Holds page 2 as first read by makeCardReadOnly. Later calls reuse it instead of reading the
     * tag again.
     */
    byte[] page2 = null;

    /**
     * Holds page 0x28 as first read by makeCardReadOnly. Once it is set, later changes to that
     * page on the tag are not seen there.
     */
    private byte[] page40Cache = null;

    NTag203x(CustomModules module) {
        super(module);

        // The sizes agree: user pages 4 to 39 are 36 pages of 4 bytes each, which is 144 bytes, or
        // 0x90. The 168 total bytes are 42 pages, numbered 0 to 0x29.
        this.totalMemory = 0xa8;
        this.maxDataSize = 0x90;
        this.firstUserPage = 0x4;
        this.lastUserPage = 0x27;
        this.maxPage = 0x29;
        this.cardType = CardType.NTag203X;
        this.deliveryType = decodeString('\uc5a6', 0, 17).intern();
    }

    @Override
    public CardDetails getCardDetails() {
        // The memory sizes are always filled in. The uid, atqa, sak and transceive length are
        // copied only when the reader reports protocol details, and otherwise keep the CardDetails
        // defaults.
        CardDetails cardDetails = new CardDetails();
        cardDetails.userMemory = maxDataSize;
        cardDetails.totalMemory = totalMemory;
        cardType.getTagName();

        ProtocolDetails pDetails = getReader().getProtocolDetails();

        boolean flagToConstructReturnObj = (pDetails == null);

        if (!flagToConstructReturnObj) {
            int state = stateB + 23;
            stateA = state % 128;
            // Both arms copy the same four protocol fields.
            if ((state % 2 != 0 ? 64 : 74) != 64) {
                cardDetails.uid = pDetails.uid;

                cardDetails.atqa = pDetails.atqa;

                cardDetails.sak = pDetails.sak;
                cardDetails.maxTransceiveLength =
                        pDetails.maxTransceiveLength;
            } else {
                cardDetails.uid = pDetails.uid;

                cardDetails.atqa = pDetails.atqa;

                cardDetails.sak = pDetails.sak;
                cardDetails.maxTransceiveLength =
                        pDetails.maxTransceiveLength;
                try {
                    ((NTag203x) null).superHashCode();
                } catch (Throwable theException) {
                    throw theException;
                }
            }
        }
        return cardDetails;
    }

    @Override
    public int counterRead() {
        int state = stateB + 81;
        stateA = state % 128;
        int counter;
        // When stateB + 81 is even, the counter is the first two bytes of page 0x29, turned into
        // an int by the utility's bytesToInt. The other arm reads a single byte from another page.
        if ((state % 2 != 0 ? 0 : 1) != 0) {
            byte[] value = Arrays.copyOfRange(readPage(0x29), 0, 0x2);
            counter = CustomModules.getUtility().bytesToInt(value);
        } else {
            byte[] value = Arrays.copyOfRange(readPage(0x48), 0x1, 0x2);
            counter = CustomModules.getUtility().bytesToInt(value);
        }
        int exitState = stateB + 37;
        stateA = exitState % 128;
        if ((exitState % 2 != 0 ? 84 : 97) != 97) {
            try {
                ((NTag203x) null).superHashCode();
                return counter;
            } catch (Throwable theException) {
                throw theException;
            }
        }
        return counter;
    }

    @Override
    public void counterIncrement(int Value) {
        int state = stateA + 105;
        stateB = state % 128;
        int parity = state % 2;
        // counterRead also advances the shared counters, so calling it here changes which branches
        // the rest of this method takes.
        boolean isFirstInc = this.counterRead() == 0x0000;
        // A counter that reads 0 allows Value from 1 to 0xffff. For example, 0x1234 passes. Any
        // other counter allows only 1 to 0xf. For example, with the counter at 5, a Value of 0x10
        // is rejected.
        if ((isFirstInc ? 1 : 12) != 12) {
            if ((Value <= 0) || (Value > 0xffff)) {
                throw new UsageException(
                        decodeString('\0', 17, 46).intern());
            }
        } else if ((Value > 0 ? 83 : 84) == 84 || Value > 0xf) {
            throw new UsageException(
                    decodeString('\uf468', 63, 46).intern());
        }
        // Page 0x29 receives Value itself as two bytes, followed by two zero bytes to fill the
        // 4-byte page.
        byte[][] counterBytes = new byte[][]{CustomModules.getUtility().intToBytes(Value, 2), {0, 0}};
        writePage(0x29, CustomModules.getUtility().append(counterBytes));
        int exitState = stateA + 77;
        stateB = exitState % 128;
        int exitParity = exitState % 2;
    }

    @Override
    public void lockBlockOfPage(int block) {
        int state = stateB + 85;
        int next = state % 128;
        stateA = next;
        // The bounds tested here and in the next two checks depend on the counters' parity. On the
        // path that tests block != 0x28, block >= 0x10 and block <= 0x29, the blocks accepted are
        // 0x10 to 0x29 except 0x28. Any block that fails a check ends at the UsageException at the
        // bottom.
        if ((state % 2 != 0 ? 1 : 0) != 0 ? block != 0x32 : block != 0x28) {
            next += 63;
            int after = next % 128;
            stateB = after;
            if (next % 2 == 0 ? (block >= 0x6e ? 45 : 37) != 37 : (block >= 0x10 ? 1 : 0) == 1) {
                after += 111;
                stateA = after % 128;
                if (after % 2 != 0 ? block <= 0xa : block <= 0x29) {
                    byte[] pg40 = readPage(0x28);
                    // Blocks 0x10 to 0x1b go to the else arm. Blocks 0x1c to 0x27 and block 0x29
                    // are handled here.
                    if ((block <= 0x1b ? 1 : 0) != 1) {
                        if (block <= 0x27) {
                            int branchState = stateA + 43;
                            int branchNext = branchState % 128;
                            stateB = branchNext;
                            int parity = branchState % 2;
                            if ((block > 0x1b ? 31 : 36) == 31) {
                                branchNext += 101;
                                stateA = branchNext % 128;
                                int innerParity = branchNext % 2;
                                byte current = pg40[0];
                                // Division binds before the shift, so each group of four pages
                                // maps to one bit. Pages 0x1c to 0x1f give 0x20, 0x20 to 0x23 give
                                // 0x40, and 0x24 to 0x27 give 0x80. OR keeps any bits already set.
                                pg40[0] = (byte) (0x20 << (block - 0x1c) / 4 | current);
                                writePage(0x28, Arrays.copyOfRange(pg40, 0x0, 0x4));
                                return;
                            }
                        }
                        if (block == 0x29) {
                            int branchState = stateA + 11;
                            int branchNext = stateB = branchState % 128;
                            int parity = branchState % 2;
                            // Block 0x29 sets bit 0x10 of byte 1. The shared write below stores
                            // it.
                            pg40[1] |= 0x10;
                            int exitState = branchNext + 87;
                            stateA = exitState % 128;
                            int exitParity = exitState % 2;
                        }
                    } else {
                        int branchState = stateB + 119;
                        stateA = branchState % 128;
                        if (branchState % 2 != 0) {
                            pg40[0] |= 2 % (block << 85 >>> 2);
                        } else {
                            byte current = pg40[0];
                            // Pages 0x10 to 0x13 give 0x2, 0x14 to 0x17 give 0x4, and 0x18 to 0x1b
                            // give 0x8. For example, block 0x16 gives (6/4)=1, which is 0x2 << 1 =
                            // 0x4.
                            pg40[0] = (byte) (0x2 << (block - 0x10) / 4 | current);
                        }
                    }
                    // Only the first 4 bytes of the read are written back, one page's worth.
                    writePage(0x28, Arrays.copyOfRange(pg40, 0x0, 0x4));
                    return;
                }
            }
        }
        throw new UsageException(
                decodeString('\u02ba', 109, 85).intern());
    }

    @Override
    public void blockDynamicLocking(int dynamicPageNumber) {
        // For numbers up to 0xf, the limit depends on parity: 3 or more is rejected on one path,
        // and 4 or more on the other. Smaller numbers pass and reach the final write with page
        // 0x28 unchanged.
        if (dynamicPageNumber <= 0xf) {
            int state = stateA + 9;
            stateB = state % 128;
            if (state % 2 == 0 ? dynamicPageNumber >= 0x4 : dynamicPageNumber >= 0x3) {
                throw new UsageException(
                        decodeString('\0', 194, 100).intern());
            }
        }
        byte[] pg40 = readPage(0x28);
        if (dynamicPageNumber > 0xf) {
            int state = stateB + 91;
            stateA = state % 128;
            // On the even path, pages 0x10 to 0x1b set bit 0x1 of byte 0. On the odd path the
            // bound is 0x6, which no page above 0xf meets, so those pages fall through to the
            // final write unchanged.
            if ((state % 2 != 0 ? 13 : 80) != 13 ? dynamicPageNumber <= 0x1b : dynamicPageNumber <= 0x6) {
                pg40[0] = (byte) (0x1 | pg40[0]);
                writePage(0x28, Arrays.copyOfRange(pg40, 0x0, 0x4));
                return;
            }
        }
        if (dynamicPageNumber > 0x1b) {
            int state = stateA + 15;
            stateB = state % 128;
            int parity = state % 2;
            if (dynamicPageNumber <= 0x27) {
                // Pages 0x1c to 0x27 share a single bit, 0x10 of byte 0.
                pg40[0] = (byte) (0x10 | pg40[0]);
                writePage(0x28, Arrays.copyOfRange(pg40, 0x0, 0x4));
                return;
            }
        }
        // Page 0x29 sets bit 0x1 of byte 1. Any other number, such as 0x28 or anything above 0x29,
        // rewrites page 0x28 as it was read.
        if ((dynamicPageNumber == 0x29 ? 1 : 0) != 0) pg40[1] = (byte) (0x1 | pg40[1]);
        writePage(0x28, Arrays.copyOfRange(pg40, 0x0, 0x4));
    }

    @Override
    public boolean isPageLocked(int pageNumber) {
        int state = stateB + 63;
        int next = state % 128;
        stateA = next;
        int parity = state % 2;
        int zero = 0;
        // On the path that tests pageNumber <= 0xf and pageNumber >= 2, pages 2 to 15 go to the
        // superclass check. Every other page, including 0 and 1, goes to isBlockOfPageLocked,
        // which throws for pages below 0x10.
        if ((parity != 0 ? 0 : 1) != 0 ? (pageNumber <= 0xf ? 20 : 85) != 85 : (pageNumber <= 59 ? 51 : 13) != 13) {
            next += 109;
            stateB = next % 128;
            if ((next % 2 == 0 ? 1 : 0) != 0 ? (pageNumber >= 0x2 ? 1 : zero) != 0 : pageNumber >= 0x3) {
                return super.isPageLocked(pageNumber);
            }
        }
        boolean isPageLocked = isBlockOfPageLocked(pageNumber);
        int exitState = stateA + 3;
        stateB = exitState % 128;
        int exitParity = exitState % 2;
        return isPageLocked;
    }

    @Override
    public boolean isBlockOfPageLocked(int page) {
        // Only pages 0x10 to 0x29 other than 0x28 are valid. Anything else reaches the
        // UsageException.
        if ((page != 0x28 ? 1 : 0) == 1 && page >= 0x10) {
            int state = stateB + 117;
            stateA = state % 128;
            int parity = state % 2;
            if (page <= 0x29) {
                byte[] pg40 = readPage(0x28);
                if ((page <= 0x1b ? 39 : 86) != 86) {
                    // These are the same bit positions that lockBlockOfPage sets. A page counts as
                    // locked when its bit is set in byte 0 of page 0x28. For example, page 0x11
                    // checks 0x2, and page 0x1a checks 0x8.
                    byte op = (byte) (0x2 << (page - 0x10) / 4);
                    if ((pg40[0] & op) == op) {
                        int lockedState = stateB + 69;
                        stateA = lockedState % 128;
                        int lockedParity = lockedState % 2;
                        return true;
                    }
                    return false;
                }
                if (page <= 0x27 && (page > 0x1b ? 1 : 0) != 0) {
                    int lockedState = stateB + 3;
                    stateA = lockedState % 128;
                    int lockedParity = lockedState % 2;
                    // Page 0x1d gives (1/4)=0, so it checks 0x20. Page 0x25 gives (9/4)=2, so it
                    // checks 0x80.
                    byte op = (byte) (0x20 << (page - 0x1c) / 4);
                    return (pg40[0] & op) == op;
                }
                if (page == 0x29) {
                    // Page 0x29 is locked exactly when bit 0x10 of byte 1 is set.
                    if (((pg40[1] & 0x10) == 16 ? 1 : 0) != 1) {
                        return false;
                    }
                    int lockedState = stateB + 115;
                    stateA = lockedState % 128;
                    int lockedParity = lockedState % 2;
                    return true;
                }
                return false;
            }
        }
        throw new UsageException(
                decodeString('\0', 294, 101).intern());
    }

    @Override
    public void makeCardReadOnly() {
        int state = stateB + 1;
        stateA = state % 128;
        int parity = state % 2;
        int notCached = 33;
        cached:
        {
            if (parity != 0) {
                CustomModules.getLogger().log(ILogger.LogLevel.DEBUG,
                        decodeString('\u4619', 17184, 2).intern(),
                        decodeString('\0', 16166, 127).intern());
                // Both parity arms skip the read when page2 is already cached, and fall through to
                // readPage(2) when it is null.
                if ((this.page2 != null ? 32 : notCached) == 32) {
                    break cached;
                }
            } else {
                CustomModules.getLogger().log(ILogger.LogLevel.DEBUG,
                        decodeString('\u4619', 395, 4).intern(),
                        decodeString('\0', 399, 23).intern());
                if ((this.page2 == null ? 15 : 33) == 33) {
                    break cached;
                }
            }
            this.page2 = readPage(0x2);
            int readState = stateB + 5;
            stateA = readState % 128;
            int readParity = readState % 2;
        }

        // The page is copied before its bits are set, so the cached page2 keeps the values first
        // read from the tag.
        byte[] pg2 = Arrays.copyOfRange(page2, 0x0, page2.length);
        // Bytes 2 and 3 of page 2 are the static lock bytes in the Type 2 tag layout. OR-ing sets
        // lock bits without clearing any that are already set.
        pg2[0x2] = (byte) (0xf8 | pg2[0x2]);
        pg2[0x3] = (byte) (0xff | pg2[0x3]);

        // 0xa2 followed by the page address and 4 data bytes is the Type 2 tag WRITE command, sent
        // as raw bytes through transceive.
        byte[] writeCmd = CustomModules.getUtility().append(new byte[][]{{(byte) 0xa2, 0x2},
                Arrays.copyOfRange(pg2, 0, 4)});
        transceive(writeCmd);

        if (page40Cache == null) {
            page40Cache = readPage(0x28);
        }
        byte[] pg40 = Arrays.copyOfRange(page40Cache, 0x0, page40Cache.length);

        // 0xee is 0x02|0x04|0x08|0x20|0x40|0x80, which is every block bit that lockBlockOfPage can
        // set in byte 0. Bit 0x10 of byte 1 is its bit for page 0x29, so all blocks end up locked.
        pg40[0] = (byte) (0xee | pg40[0]);
        pg40[1] = (byte) (0x10 | pg40[1]);

        writeCmd = CustomModules.getUtility().append(new byte[][]{{(byte) 0xa2, 0x28},
                Arrays.copyOfRange(pg40, 0x0, 0x4)});
        transceive(writeCmd);

        CustomModules.getLogger().log(ILogger.LogLevel.DEBUG,
                decodeString('\u4619', 395, 4).intern(),
                decodeString('\0', 422, 21).intern());

        CustomModules.getLogger().log(ILogger.LogLevel.DEBUG,
                decodeString('\u4619', 395, 4).intern(),
                decodeString('\u70bf', 443, 22).intern());

        int exitState = stateB + 105;
        stateA = exitState % 128;
        if (exitState % 2 != 0) {
            try {
                ((NTag203x) null).superHashCode();
                return;
            } catch (Throwable theException) {
                throw theException;
            }
        }
    }

    @Override
    public void formatT2T() {
        int state = stateB + 17;
        stateA = state % 128;
        int parity = state % 2;
        // Formatting is done entirely by the superclass. The counters around this call only change
        // shared state.
        super.formatT2T();

        int exitState = stateA + 93;
        stateB = exitState % 128;
        if ((exitState % 2 == 0 ? 0 : 1) != 0) {
            return;
        }
        try {
            int trap = 46 / 0;
            return;
        } catch (Throwable theException) {
            throw theException;
        }
    }

    @Override
    public void disableLockingAndConfiguration() {
        int state = stateA + 61;
        stateB = state % 128;
        int parity = state % 2;
        // Static pages and the CC page are handled first, then the dynamic pages. Each call does
        // its own read and write of the tag.
        lockTheBlockingOfAllStaticPagesAndCCPage();
        lockTheBlockingOfAllDynamicPages();

        int exitState = stateA + 33;
        stateB = exitState % 128;
        int exitParity = exitState % 2;
    }

    @Override
    public void lockTheBlockingOfAllDynamicPages() {
        int state = stateA + 75;
        stateB = state % 128;
        if ((state % 2 == 0 ? 1 : 0) != 1) {
            // On this arm, the three bits set are 0x11 in byte 0 and 0x1 in byte 1. These are the
            // same bits blockDynamicLocking sets one range at a time, here set in a single write.
            byte[] page40 = readPage(0x28);
            byte[] cfg00 = Arrays.copyOfRange(page40, 0x0, page40.length);

            cfg00[0x0] = (byte) (0x11 | cfg00[0x0]);
            cfg00[0x1] = (byte) (0x1 | cfg00[0x1]);

            this.writePage(0x28, Arrays.copyOfRange(cfg00, 0x0, 0x4));
        } else {
            byte[] page65 = readPage(0x41);
            byte[] cfg01 = Arrays.copyOfRange(page65, 0x0, page65.length);

            cfg01[0x1] = (byte) (0x5e | cfg01[0x1]);
            cfg01[0x0] = (byte) (0x1 | cfg01[0x0]);

            this.writePage(0x8, Arrays.copyOfRange(cfg01, 0x0, 0x5));
        }
        int exitState = stateA + 37;
        stateB = exitState % 128;
        int exitParity = exitState % 2;
    }

    @Override
    public String getDeliveryType() {
        int state = stateA + 119;
        stateB = state % 128;
        int parity = state % 2;
        int zero = 0;
        String str;
        if ((parity == 0 ? 1 : 0) != 1) {
            // deliveryType is fixed in the constructor from a decoded string.
            str = this.deliveryType;
        } else {
            str = this.deliveryType;
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable theException) {
                throw theException;
            }
        }
        int exitState = stateB + 39;
        stateA = exitState % 128;
        if ((exitState % 2 == 0 ? 1 : zero) != 0) return str;
        try {
            int length = ((Object[]) null).length;
            return str;
        } catch (Throwable theException) {
            throw theException;
        }
    }

    @Override
    public int getTotalMemory() {
        int state = stateA + 37;
        stateB = state % 128;
        int memoryValue;
        if ((state % 2 == 0 ? 8 : 35) != 35) {
            // Returns the constructor's 0xa8, which is 168 bytes.
            memoryValue = this.totalMemory;
            try {
                ((NTag203x) null).superHashCode();
            } catch (Throwable theException) {
                throw theException;
            }
        } else {
            memoryValue = this.totalMemory;
        }
        int exitState = stateB + 73;
        stateA = exitState % 128;
        if ((exitState % 2 != 0 ? 0 : 1) != 0) {
            return memoryValue;
        }
        try {
            ((NTag203x) null).superHashCode();
            return memoryValue;
        } catch (Throwable theException) {
            throw theException;
        }
    }

    // Decodes an obfuscated string constant from the encoded character table.
    private static String decodeString(char key, int offset, int length) {
        int state = stateB + 117;
        stateA = state % 128;
        int parity = state % 2;
        char[] t = new char[length];
        int i = 0;
        while ((i < length ? 0 : 1) == 0) {
            int loopState = stateA + 73;
            stateB = loopState % 128;
            if ((loopState % 2 == 0 ? 1 : 0) != 1) {
                // Character i is the table entry at offset + i, XOR-ed with i times decodeKey and
                // with key, then cut down to a char.
                t[i] = (char) (encodedStrings[offset + i] ^ i * decodeKey ^ key);
                i++;
                continue;
            }
            t[i] = (char) (encodedStrings[offset * i] * (i / decodeKey) * key);
            i += 24;
        }
        return new String(t);
    }

    /**
     * Plain holder filled by getCardDetails. A null uid or atqa, or a -1 size, means the reader
     * gave no protocol details.
     */
    public static class CardDetails {
        public byte[] uid = null;
        public int maxTransceiveLength = -1;
        public int totalMemory = -1;
        public int userMemory = 0;
        public byte[] atqa = null;
        public short sak = 0;
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
