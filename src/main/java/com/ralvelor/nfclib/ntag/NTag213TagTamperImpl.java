/*
 * Drives an NTAG213 TT tag: it reads and writes the configuration pages 41 and 42, the password
 * and PACK pages 43 and 44, the lock page 40 and page 45, and sends the tag's own commands
 * (version, counter, fast read, tamper status) through transceive. Most configuration methods
 * share the inherited cachedConfig. They load it lazily from page 41, change a copy, write the
 * touched page or pages, then store the copy as the new cache. A successful authenticatePwd sets a
 * per-instance flag that checkPageAccess consults before any read or write, so authentication must
 * come first for protected pages. Every method also advances the static counters shared by all
 * instances.
 */
package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.UsageException;

import java.nio.ByteBuffer;
import java.util.Arrays;

final class NTag213TagTamperImpl extends NTag210u implements INTag213TagTamper{

    // Counters that drive the opaque branch conditions.
    private static int flowCounter = 1;
    private static int flowState;

    // Packed character table and key used by decryptString.
    private static char[] encodedChars;
    private static long decodeKey;

    private static final byte[] EMPTY_BYTES;

    /**
     * Set only by authenticatePwd, and nothing in this class clears it. While it is true,
     * checkPageAccess returns at once and skips both the AUTH0 test and the superclass check.
     */
    private boolean pwdAuthenticated = false;

    static {
        // Runs before any constructor, so the character table is already loaded when the
        // constructor first calls decryptString.
        loadDecodedChars();
        EMPTY_BYTES = new byte[]{};
        int state = flowCounter + 77;
        flowState = state % 128;
    }

    /**
     * @param modules {@link CustomModules} reference to call the custom module's method.
     */
    NTag213TagTamperImpl(CustomModules modules) {
        super(modules);
        // User pages 4 to 39 are 36 pages of 4 bytes, which gives the 144 bytes of maxDataSize.
        // Pages 0 to 45 are 46 pages, which gives the 184 bytes of totalMemory.
        firstUserPage = 4;
        maxDataSize = 144;
        totalMemory = 184;
        lastUserPage = 39;
        maxPage = 45;
        cardType = CardType.NTag213TagTamper;
        description = decryptString('\u7bf5', 0, 17).intern();
    }

    /**
     * Returns the single shared zero-length array, so every caller gets the same instance.
     */
    static byte[] getEmptyBytes()
    {
        int state = flowCounter + 11;
        flowState = state % 128;
        if (state % 2 != 0) {
            ((NTag213TagTamperImpl) null).superHashCode();
        }
        return EMPTY_BYTES;
    }

    @Override
    public final NTag203x.CardDetails getCardDetails()
    {
        // The memory sizes are fixed for this tag. The uid, ATQA, SAK and transceive limit are
        // copied only when the reader reports protocol details; otherwise they keep the defaults
        // of a new CardDetails.
        NTag203x.CardDetails cardDetails = new NTag203x.CardDetails();
        cardDetails.userMemory = 144;
        cardDetails.totalMemory = 184;
        CardType.NTag213TagTamper.getTagName();
        decryptString('\u7bf5', 0, 17).intern();
        ProtocolDetails protocolDetails = getReader().getProtocolDetails();
        if (protocolDetails != null)
        {
            int state = flowCounter + 85;
            flowState = state % 128;
            cardDetails.uid = protocolDetails.uid;
            cardDetails.atqa = protocolDetails.atqa;
            cardDetails.sak = protocolDetails.sak;
            cardDetails.maxTransceiveLength = protocolDetails.maxTransceiveLength;
        }

        int state = flowState + 75;
        flowCounter = state % 128;

        return cardDetails;
    }

    @Override
    public final byte[] getVersion()
    {
        int state = flowCounter + 43;
        flowState = state % 128;
        // Sends the single command byte 0x60 (96) and returns the card's reply unchanged.
        byte[] bytesReturned = transceive(new byte[] { 96 });
        state = flowCounter + 19;
        flowState = state % 128;
        if (state % 2 != 0) {
            int trap = 24 / 0;
        }
        return bytesReturned;
    }

    @Override
    public final void programPWDPack(byte[] newPassword, byte[] packValue)
    {
        int state = flowCounter + 97;
        flowState = state % 128;
        // The PACK must be exactly two bytes long, and a wrong length raises a UsageException
        // before anything is written.
        if (((state % 2 == 0 ? newPassword.length != 4 : newPassword.length != 3) || packValue.length != 2) ) {
            throw new UsageException(
                    decryptString('\u80fa', 17, 110).intern());
        }

        // The password goes to page 43. Copying the two-byte PACK to four bytes pads it with
        // zeros, so page 44 receives PACK0, PACK1, 0, 0.
        writePage(43, newPassword);
        writePage(44, Arrays.copyOfRange(packValue, 0, 4));
        state = flowCounter + 69;
        flowState = state % 128;
        if (state % 2 != 0) {
            int length = ((Object[]) null).length;
        }
    }

    @Override
    public final byte[] readCounter()
    {
        int state = flowState + 85;
        flowCounter = state % 128;
        // Sends 0x39 with counter address 2 and returns the raw reply.
        byte[] bytesreturned = transceive(new byte[] {0x39, 0x02});
        state = flowState + 71;
        flowCounter = state % 128;
        if (state % 2 == 0) {
            ((NTag213TagTamperImpl) null).superHashCode();
        }
        return bytesreturned;
    }

    @Override
    public final void authenticatePwd(byte[] pwd, byte[] pack)
    {
        int state = flowCounter + 1;
        flowState = state % 128;
        // A wrong password length raises a UsageException before anything is sent to the card.
        if ((state % 2 == 0 ? pwd.length != 4 : pwd.length != 2))
        {
            throw new UsageException(
                    decryptString('\0', 127, 61).intern());
        }
        // Builds the frame 0x1B followed by the password bytes; the card answers with its two-byte
        // PACK on success.
        byte[] arrayOfByte1 = transceive(CustomModules.getUtility().append(
                new byte[][]
                { new byte[] { 27 }, pwd }));
        // A reply that is not two bytes long, or that differs from the expected PACK, raises a
        // SecurityException and leaves the flag unchanged.
        if (arrayOfByte1.length != 2) {
            throw new SecurityException(
                    decryptString('\u39df', 188, 18).intern());
        }
        if (!Arrays.equals(arrayOfByte1, pack)) {
            throw new SecurityException(
                    decryptString('\u3ae6', 206, 31).intern());
        }
        this.pwdAuthenticated = true;
        state = flowCounter + 17;
        flowState = state % 128;
        if (state % 2 != 0) {
            ((NTag213TagTamperImpl) null).superHashCode();
        }
    }

    @Override
    public final boolean isPwdAuthenticated() {
        int stateBase = flowState;
        int state = stateBase + 27;
        flowCounter = state % 128;
        boolean authenticated = this.pwdAuthenticated;
        state = stateBase + 87;
        flowCounter = state % 128;
        if (state % 2 == 0) {
            int trap = 1 / 0;
        }

        return authenticated;
    }

    @Override
    public final byte[] fastRead(int startPage, int endPage)
    {
        int state = flowCounter + 59;
        flowState = state % 128;
        byte[] fullCommand;
        if (state % 2 == 0)
        {
            // Both bounds are validated and checked for read access before the command 0x3A (58)
            // with the start and end page is sent. The reply is returned as received.
            validatePage(startPage);
            validatePage(endPage);
            checkPageAccess(startPage, true);
            checkPageAccess(endPage, true);
            fullCommand = transceive(
                    new byte[] { 58, (byte)startPage, (byte)endPage });
        }
        else
        {
            validatePage(startPage);
            validatePage(endPage);
            checkPageAccess(startPage, true);
            checkPageAccess(endPage, true);
            byte[] command = new byte[5];
            command[1] = 104;
            command[1] = (byte) startPage;
            command[3] = (byte) endPage;
            fullCommand = transceive(command);
        }
        state = flowCounter + 43;
        flowState = state % 128;
        return fullCommand;
    }

    @Override
    public final void writeCompatibility(int pageAddress, byte[] data) {
        int state = flowState + 73;
        flowCounter = state % 128;
        boolean even = state % 2 == 0;

        // Only delegates to the superclass; no extra access check is added here.
        super.writeCompatibility(pageAddress, data);
        if (even) {
            int trap = 37 / 0;
        }
    }

    @Override
    public final byte[] read(int pageAddress) {
        int state = flowCounter + 57;
        flowState = state % 128;
        boolean odd = state % 2 != 0;

        // Delegates to the superclass read and returns its bytes unchanged.
        byte[] arrayOfBytes = super.read(pageAddress);
        if (odd) {
            int length = ((Object[]) null).length;
        }
        return arrayOfBytes;
    }

    @Override
    public final byte[] readTTStatus() {
        int state = flowCounter + 17;
        flowState = state % 128;
        byte[] arrayOfByte;
        if (state % 2 == 0) {
            // -92 as an unsigned byte is 0xA4, sent here with argument 0; the tamper status reply
            // is returned raw.
            arrayOfByte = transceive(new byte[] { -92, 0 });
        } else {
            arrayOfByte = transceive(new byte[] { -92, 0 });
            int trap = 59 / 0;
        }
        state = flowCounter + 17;
        flowState = state % 128;
        if (state % 2 != 0) {
            ((NTag213TagTamperImpl) null).superHashCode();
        }
        return arrayOfByte;
    }

    @Override
    public final byte[] getConfigBytes()
    {
        int state = flowCounter + 109;
        flowState = state % 128;

        byte[] arrayOfByte;
        // The first call reads from page 41 and caches the result, and later calls reuse that
        // cache. Each call returns a fresh copy of bytes 0 to 7, so a caller cannot alter the
        // cache through it.
        if (this.cachedConfig == null) {
            this.cachedConfig = readPage(41);
            arrayOfByte = Arrays.copyOfRange(this.cachedConfig, 0, 8);
            state = flowCounter + 103;
            flowState = state % 128;
        } else {
            arrayOfByte = Arrays.copyOfRange(this.cachedConfig, 0, 8);
        }
        return arrayOfByte;
    }

    @Override
    public final void writeConfigBytes(byte[] config)
    {
        int state = flowCounter + 79;
        flowState = state % 128;
        if ((state % 2 != 0 ?
                config.length != 92 :
                config.length != 8)) {
            throw new UsageException(
                    decryptString('\0', 237, 56).intern());
        }

        // Bytes 0 to 3 become page 41 and bytes 4 to 7 page 42. The cache is dropped afterwards,
        // so the next reader fetches the values the card now holds.
        writePage(41, Arrays.copyOfRange(config, 0, 4));
        writePage(42, Arrays.copyOfRange(config, 4, 8));
        this.cachedConfig = null;
        state = flowCounter + 121;
        flowState = state % 128;
    }

    @Override
    public final void lockTheConfiguration()
    {
        int state = flowState + 73;
        flowCounter = state % 128;

        // Reads page 42 directly rather than from the cache. It sets bit 0x40 of its first byte
        // and writes the first four bytes back.
        byte[] arrayOfByte2 = readPage(42);

        byte[] arrayOfByte = Arrays.copyOfRange(arrayOfByte2, 0, arrayOfByte2.length);
        arrayOfByte[0] = ((byte)(arrayOfByte[0] | 0x40));
        writePage(42, Arrays.copyOfRange(arrayOfByte, 0, 4));
        state = flowState + 103;
        flowCounter = state % 128;
        if (state % 2 == 0) {
            int length = ((Object[]) null).length;
        }
    }

    @Override
    public final void enableCounter(boolean increase)
    {
        int state = flowCounter + 61;
        flowState = state % 128;
        if (state % 2 != 0) {
            int length = ((Object[]) null).length;
        }
        // Byte 4 of the cache is the first byte of page 42, which is why only bytes 4 to 7 are
        // written below.
        if (this.cachedConfig == null)
        {
            state = flowCounter + 9;
            flowState = state % 128;
            this.cachedConfig = readPage(41);
        }

        // The change is made on a copy, so the cache is replaced only after writePage returns; a
        // failed write leaves the cache as it was.
        byte[] arrayOfByte = Arrays.copyOfRange(this.cachedConfig, 0, this.cachedConfig.length);

        if (increase) {
            // Sets bit 0x10 to enable the counter, while 0xEF (all bits except 0x10) clears only
            // that bit to disable it.
            arrayOfByte[4] = ((byte) (arrayOfByte[4] | 0x10));
        } else {
            arrayOfByte[4] = ((byte) (arrayOfByte[4] & 0xEF));
            state = flowCounter + 81;
            flowState = state % 128;
        }
        writePage(42, Arrays.copyOfRange(arrayOfByte, 4, 8));

        this.cachedConfig = arrayOfByte;
    }

    @Override
    public final void enableMirroring(MirrorType mirrorConf, int beginPage, byte byteNumber)
    {
        int state = flowCounter + 9;
        flowState = state % 128;

        if (mirrorConf == null) {
            throw new UsageException(
                    decryptString('\uef2f', 293, 25).intern());
        }

        // Only byte offsets 0 to 3 inside the start page are accepted.
        if (byteNumber > 3 || byteNumber < 0) {
            throw new UsageException(
                    decryptString('\u14db', 318, 56).intern());
        }

        if (this.cachedConfig == null) {
            this.cachedConfig = readPage(41);
        }
        byte[] arrayOfByte2 = Arrays.copyOfRange(this.cachedConfig, 0, this.cachedConfig.length);

        int i;
        // i is the number of bytes the mirror occupies, counted from the start of the page. Each
        // mirror type adds its own fixed length to the byte offset, and NO_ASCII_MIRROR uses 0 to
        // mean "switch off".
        switch (mirrorConf)
        {
            case UID_ASCII_MIRROR:
                i = byteNumber + 14;
                break;
            case NFC_CNT_ASCII_MIRROR:
                i = byteNumber + 6;
                state = flowState + 43;
                flowCounter = state % 128;
                break;
            case TT_ASCII_MIRROR:
                i = byteNumber + 8;
                break;
            case UID_NFC_CNT_ASCII_MIRROR:
                i = byteNumber + 21;
                break;
            case UID_TT_ASCII_MIRROR:
                i = byteNumber + 23;
                break;
            case NFC_CNT_TT_ASCII_MIRROR:
                i = byteNumber + 15;
                break;
            case UID_NFC_CNT_TT_ASCII_MIRROR:
                i = byteNumber + 30;
                break;
            case NO_ASCII_MIRROR:
                i = 0;
                break;
            default:
                // Any other enum value returns without a write or an exception.
                return;
        }
        if (i != 0)
        {
            // Rounds up to whole pages. For example, UID_ASCII_MIRROR at byte offset 1 gives i =
            // 15, so 3 pages with remainder 3 becomes 4 pages.
            int pages = i / 4;
            int remainder = i % 4;

            if (remainder > 0)
            {
                state = flowState + 93;
                flowCounter = state % 128;

                pages = pages + 1;
            }
            // The mirror must start at page 3 or later and end within maxPage 45. With 4 pages,
            // beginPage can therefore be 3 to 41, and the exception text reports 45 - 4 = 41 as
            // the limit.
            if (beginPage >= 3)
            {
                state = flowState + 95;
                flowCounter = state % 128;
                if (beginPage + pages <= this.maxPage)
                {
                    // Byte 0 is rebuilt rather than ORed: the mirror code goes into bits 5 to 7
                    // and the byte offset into bits 3 and 4, and the low bits become zero. Byte 2
                    // holds the mirror start page.
                    arrayOfByte2[0] = ((byte)(MirrorType.getMirrorCode(mirrorConf) << 5));
                    arrayOfByte2[0] = ((byte)(arrayOfByte2[0] | byteNumber << 3));
                    arrayOfByte2[2] = ((byte)beginPage);
                    writePage(41, Arrays.copyOfRange(arrayOfByte2, 0, 4));
                    this.cachedConfig = arrayOfByte2;
                    return;
                }
            }
            throw new UsageException(decryptString('\udc10', 374, 66).intern() + (this.maxPage - pages));
        }
        else
        {
            // With mirroring off, the start page byte is reset to 0 and byte 0 keeps only the
            // mirror code bits.
            arrayOfByte2[0] = ((byte)(MirrorType.getMirrorCode(mirrorConf) << 5));
            arrayOfByte2[2] = 0;
            writePage(41, Arrays.copyOfRange(arrayOfByte2, 0, 4));
            this.cachedConfig = arrayOfByte2;
        }
    }

    @Override
    public final void setMirrorPage(int beginPage)
    {
        int stateBase = flowCounter;
        int state = stateBase + 79;
        flowState = state % 128;

        // Accepts start pages 3 to 39 only. It rewrites byte 2 of page 41 and leaves the mirror
        // type and offset as they were.
        if (beginPage >= 3)
        {
            stateBase += 105;
            flowState = stateBase % 128;
            if (beginPage <= 39)
            {
                if (this.cachedConfig == null)
                {
                    this.cachedConfig = readPage(41);
                }
                byte[] arrayOfByte2 = Arrays.copyOfRange(this.cachedConfig, 0, this.cachedConfig.length);
                arrayOfByte2[2] = ((byte)beginPage);
                writePage(41, Arrays.copyOfRange(arrayOfByte2, 0, 4));
                this.cachedConfig = arrayOfByte2;
                return;
            }
        }
        throw new UsageException(
                decryptString('\u616a', 440, 69).intern());
    }

    @Override
    public final void enablePasswordProtection(boolean flag, int fAuthLimit)
    {
        // The limit is stored in a single byte, so only 0 to 255 are allowed.
        if (fAuthLimit < 0 || fAuthLimit > 255) {
            throw new UsageException(
                    decryptString('\ueac9', 509, 67).intern());
        }
        if (this.cachedConfig == null) {
            int state = flowState + 91;
            flowCounter = state % 128;
            this.cachedConfig = readPage(41);
        }
        byte[] temp = Arrays.copyOfRange(this.cachedConfig, 0, this.cachedConfig.length);
        // Byte 3 is the first protected page that checkPageAccess compares against. Page 41 is
        // written before byte 4 is changed, so a failure on the later page-42 write leaves page 41
        // already updated and the cache unchanged.
        temp[3] = ((byte)fAuthLimit);
        writePage(41, Arrays.copyOfRange(temp, 0, 4));
        if (flag)
        {
            int state = flowState + 49;
            flowCounter = state % 128;
            if (state % 2 == 0) {
                temp[4] = ((byte)(temp[4] | 0x76B9));
            } else {
                // Bit 0x80 makes reads from protected pages require the password as well, as
                // checkPageAccess enforces.
                temp[4] = ((byte)(temp[4] | 0x80));
            }
        }
        else
        {
            // Disabling clears all of byte 4, including the counter bit 0x10 and the limit in the
            // low three bits.
            temp[4] = 0;
        }
        writePage(42, Arrays.copyOfRange(temp, 4, 8));
        this.cachedConfig = temp;
    }

    /**
     * Sets the negative PWD limit in the access configuration byte.
     *
     * @param limit to set. (Max limit is 7)
     * @exception UsageException will be thrown if the used parameters will
     *              be invalid
     */
    @Override
    public final void setNegativePwdLimit(byte limit) {
        int state = flowState + 33;
        flowCounter = state % 128;
        if (state % 2 == 0) {
            ((NTag213TagTamperImpl) null).superHashCode();
        }
        // Values outside 0 to 7 would spill out of the three bits reserved for the limit.
        if (limit < 0 || limit > 7) {
            throw new UsageException(
                    decryptString('\0', 576, 56).intern());
        }
        if (this.cachedConfig == null) {
            state = flowState + 13;
            flowCounter = state % 128;
            if (state % 2 == 0) {
                this.cachedConfig = readPage(79);
            } else {
                this.cachedConfig = readPage(41);
            }
        }
        byte[] data = Arrays.copyOfRange(this.cachedConfig, 0, this.cachedConfig.length);

        // Keeps the upper five bits and replaces the low three. For example, 0x90 with limit 5
        // gives (0x90 & 0xF8) | 5 = 0x95.
        data[4] = ((byte)((data[4] & 0xF8) | limit));

        writePage(42, Arrays.copyOfRange(data, 4, 8));
        this.cachedConfig = data;
    }

    @Override
    public final void enableConfigPwdProtection(boolean flag)
    {
        if (this.cachedConfig == null)
        {
            int state = flowState + 111;
            flowCounter = state % 128;
            this.cachedConfig = readPage(41);
        }
        byte[] arrayOfByte = Arrays.copyOfRange(this.cachedConfig, 0, this.cachedConfig.length);
        // Reads the current first protected page from byte 3 to decide whether pages 41 and up are
        // already covered.
        int fAuthLimit = CustomModules.getUtility().bytesToInt(new byte[] { arrayOfByte[3] });
        if (flag)
        {
            // Enabling lowers the threshold to 41 only when it is higher, so configuration pages
            // become protected and an already lower threshold is kept. For example, 255 becomes 41
            // and 20 stays 20.
            if (fAuthLimit > 41) {
                arrayOfByte[3] = 41;
            }
            writePage(41, Arrays.copyOfRange(arrayOfByte, 0, 4));
        }
        else
        {
            // Disabling moves a threshold of 41 or lower to 46. That is above maxPage 45, so the
            // greater-or-equal test in checkPageAccess matches no page.
            if (fAuthLimit <= 41) {
                int state = flowCounter + 47;
                flowState = state % 128;
                arrayOfByte[3] = 46;
            }
            writePage(41, Arrays.copyOfRange(arrayOfByte, 0, 4));
        }
        this.cachedConfig = arrayOfByte;
    }

    @Override
    public final void writeCustomTTMessage(byte[] customMsg)
    {
        int state = flowCounter + 63;
        flowState = state % 128;

        // Takes byte 1 of the configuration, the second byte of page 41, and only accepts the
        // values allowed before a custom message may be written.
        byte[] arrayOfByte1 = Arrays.copyOfRange(getConfigBytes(), 1, 2);

        int i = CustomModules.getUtility().bytesToInt(arrayOfByte1);

        // Page 45 must pass the user-page validation and the write access check before the message
        // length is even examined.
        validateUserPage(45);
        checkPageAccess(45, false);

        if (i != 0 && i != 1) {
            int stateBase = flowCounter;
            state = stateBase + 11;
            flowState = state % 128;
            if (i != 8)
            {
                stateBase += 39;
                flowState = stateBase % 128;
                if (stateBase % 2 != 0 ? i != 77 : i != 9) {
                    throw new UsageException(
                            decryptString('\u8f36', 666, 46).intern());
                }
            }
        }
        // The message must be exactly one page, 4 bytes, and a null message is rejected here.
        if (customMsg == null || customMsg.length != 4) {
            throw new UsageException(
                    decryptString('\0', 632, 34).intern());
        }
        // -94 is 0xA2; the frame is that command, page 45 and the four message bytes, sent
        // directly rather than through writePage.
        byte[] cmd = CustomModules.getUtility().append(new byte[][]{new byte[]{-94, 45}, customMsg});
        transceive(cmd);
    }

    /**
     * Lock the page locking based on page address.
     *
     * @param page to lock
     * @exception UsageException will be thrown if the used parameters will be invalid
     */
    @Override
    public final void lockBlockOfPage(int page)
    {
        // Only pages 16 to 39 are accepted, because lock page 40 itself cannot be locked this way.
        if (page != 40 && page >= 16) {
            int state = flowCounter + 87;
            flowState = state % 128;
            if (state % 2 != 0 ? page <= 116 : page <= 39) {
                byte[] temp = Arrays.copyOfRange(readPage(40), 0, 4);
                // Each bit covers two pages. The byte index is block >> 3 and the bit is block %
                // 8. For example, page 33 gives block (33 - 16) / 2 = 8, which is byte 1, bit 0,
                // and page 39 gives block 11, which is byte 1, bit 3.
                int block = (page - 16) / 2;
                int block2 = block >> 3;

                // ORs in the one bit so the other lock bits already set on page 40 are kept.
                temp[block2] = ((byte)(temp[block2] | 1 << block % 8));
                writePage(40, Arrays.copyOfRange(temp, 0, 4));
                state = flowCounter + 77;
                flowState = state % 128;
                if (state % 2 != 0) {
                    int trap = 41 / 0;
                }
                return;
            }
        }
        throw new UsageException(decryptString('\u0c87', 712, 92).intern());
    }

    /**
     * Returns the lock status of the configuration page from 16 to 39.
     *
     * @return true if it's on, false otherwise.
     * @param blockAddress to be checked for its lock status
     * @exception  UsageException will be thrown if the used parameters will be invalid
     */
    @Override
    public final boolean isBlockOfPageLocked(int blockAddress)
    {
        int state = flowCounter + 11;
        int stateSlot = state % 128;
        flowState = stateSlot;
        if (blockAddress != 40)
        {
            stateSlot += 83;
            flowCounter = stateSlot % 128;
            if ((stateSlot % 2 == 0 ?
                    blockAddress >= 2 :
                    blockAddress >= 16) && blockAddress <= 39)
            {
                // Uses the same two-pages-per-bit mapping as lockBlockOfPage and is true only when
                // that bit is set. For example, page 17 gives block 0, so it tests bit 0x01 of
                // byte 0.
                byte[] lockPages = Arrays.copyOfRange(readPage(40), 0, 4);

                int configPgAddress = (blockAddress - 16) / 2;
                byte block = (byte)(1 << configPgAddress % 8);
                byte temp = lockPages[configPgAddress / 8];
                if ((temp & block) == block)
                {
                    state = flowCounter + 59;
                    flowState = state % 128;

                    return true;
                }
                return false;
            }
        }
        throw new UsageException(
                decryptString('\0', 804, 109).intern());
    }

    /**
     * Blocks the dynamic block locking based on page address.
     * @param page to lock
     *
     * @exception UsageException will be thrown if the used parameters will be invalid
     */
    @Override
    public final void blockDynamicLocking(int page)
    {
        int state = flowCounter + 95;
        flowState = state % 128;
        // Accepts pages 16 to 39 only, as the other lock helpers do.
        if (page == 40 ||
                page < 16 ||
                page > 39) {
            throw new UsageException(
                    decryptString('\ua9db', 913, 108).intern());
        }
        byte[] data = Arrays.copyOfRange(readPage(40), 0, 4);
        // Each bit of byte 2 covers four pages. Pages 16 to 19 give bit 0 and page 39 gives (39 -
        // 16) / 4 = 5, so the bits used are 0 to 5, together 0x3F.
        data[2] = ((byte)(data[2] | 1 << (page - 16) / 4));
        writePage(40, Arrays.copyOfRange(data, 0, 4));
        state = flowState + 73;
        flowCounter = state % 128;
        if (state % 2 == 0) {
            int length = ((Object[]) null).length;
        }
    }

    /**
     * Lock the blocking of all the dynamic lock pages.
     */
    @Override
    public final void lockTheBlockingOfAllDynamicPages()
    {
        int state = flowCounter + 35;
        flowState = state % 128;

        byte[] arr;
        int lockThePages;
        if (state % 2 != 0)
        {
            arr = Arrays.copyOfRange(readPage(123), 0, 2);
            arr[3] = ((byte)(arr[3] & 0x59));
            writePage(8, Arrays.copyOfRange(arr, 0, 3));
        }
        else
        {
            // 63 is 0x3F, the six bits blockDynamicLocking sets one at a time; ORing keeps any
            // other bits of byte 2.
            arr = Arrays.copyOfRange(readPage(40), 0, 4);

            lockThePages = 63;
            arr[2] = ((byte)(arr[2] | lockThePages));
            writePage(40, Arrays.copyOfRange(arr, 0, 4));
        }
        state = flowCounter + 23;
        flowState = state % 128;
        if (state % 2 != 0) {
            int length = ((Object[]) null).length;
        }
    }

    @Override
    final void checkPageAccess(int pgAddress, boolean readAccess)
    {
        int state = flowState + 65;
        int stateSlot = state % 128;
        flowCounter = stateSlot;
        // After a successful authenticatePwd every page is allowed at once, without the superclass
        // check.
        if (this.pwdAuthenticated) {
            stateSlot += 53;
            flowState = stateSlot % 128;
            return;
        }
        // If page 41 has not been cached yet it is loaded here. A cache that is still null, or not
        // 16 bytes long, is rejected before any byte is indexed.
        if (this.cachedConfig == null) {
            this.cachedConfig = readPage(41);
        }
        if (this.cachedConfig == null || this.cachedConfig.length != 16) {
            throw new UsageException(
                    decryptString('\0', 1021, 69).intern());
        }

        byte[] configBytes = Arrays.copyOfRange(this.cachedConfig, 0, this.cachedConfig.length);

        // pages from AUTH0 on need the password, reads only when PROT is set
        if (pgAddress >= CustomModules.getUtility().bytesToInt(new byte[] { configBytes[3] }))
        {
            state = flowState + 105;
            flowCounter = state % 128;
            if (!readAccess) {
                throw new UsageException(
                        decryptString('\0', 1128, 13).intern() + pgAddress + decryptString('\0', 1103, 25).intern());
            }
            if ((configBytes[4] & 0x80) == 128) {
                throw new UsageException(
                        decryptString('\u3d19', 1090, 13).intern() + pgAddress + decryptString('\0', 1103, 25).intern());
            }
        }
        // Pages that pass the protection test still go through the superclass checks.
        super.checkPageAccess(pgAddress, readAccess);
    }

    // Decodes a string from the packed character table.
    private static String decryptString(char encryptedChar, int startingIndex, int length) {
        int state = flowState + 101;
        flowCounter = state % 128;
        char[] chars = new char[length];
        int index = state % 2 == 0 ? 1 : 0;
        while (index < length) {
            chars[index] = (char) (int) (encodedChars[startingIndex + index] ^ index * decodeKey ^ encryptedChar);
            index++;
            int next = flowCounter + 57;
            flowState = next % 128;
        }
        return new String(chars);
    }

    /**
     * Reads 1141 chars from the ISO-8859-1 bytes, viewed two bytes per char in the buffer's
     * big-endian order, into the table used by decryptString. Any failure, including a checked
     * exception, is passed to rethrow.
     */
    static void loadDecodedChars()
    {
        try
        {
            char[] nc = new char[1141];
            ByteBuffer.wrap(""
                    .getBytes("ISO-8859-1")).asCharBuffer().get(nc, 0, 1141);
            encodedChars = nc;
            decodeKey = -173768925659481001L;
        }
        catch (Throwable thrown)
        {
            throw rethrow(thrown);
        }
    }

    /**
     * The unchecked cast lets a checked Throwable escape without a throws clause. The declared
     * RuntimeException return type lets callers write "throw rethrow(t)" so the compiler treats
     * the call as ending the method.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
