/*
 * NTAG210 card together with the NTAG21x command set built on transceive. The constructor fixes
 * the NTAG210 memory map, and the commands read those layout fields rather than fixed page
 * numbers. Configuration changes read CFG0 and CFG1 once into memoryBytes, change bits in a copy,
 * write back the changed page and keep that copy as the new cache, so later calls see the cached
 * state without reading the tag again. A successful password authentication sets the flag that
 * isPwdAuthenticated reports; locking works on static lock page 2, and the dynamic-lock calls
 * throw because NTAG210 has no dynamic lock bytes.
 */
package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.UltralightVersionSignatures;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.exceptions.SecurityException;
import com.ralvelor.nfclib.exceptions.UsageException;

import java.util.Arrays;

/**
 * Represents NFC type NTag210 Card: user memory in pages 4 to 15, then CFG0, CFG1, PWD and PACK.
 * <p>Holds the state and the NTAG21x commands that NTag212Impl and its subclasses share.
 */
public class NTag210 extends AbstractNTag implements INTag210 {

    // public key of the originality signature (key data emptied like the library's other keys)
    static final String ORIGINALITY_KEY = "";

    /**
     * Starts as null and is passed unchanged into CardDetails.cardBytes.
     */
    byte[] cardBytes = null;
    /**
     * Bytes per page, reported through CardDetails.pageSize.
     */
    int pageSize = 4;
    int lockLength = 0;
    int pwdLength = 0;
    // dynamic lock page, CFG0 page, PWD page (PACK follows it) and the page bound of a mirror
    int lockPage = 0;
    /**
     * CFG0 page; CFG1 is the page after it, and both are read and written as one 8-byte unit.
     */
    int configPageAddress = 0;
    /**
     * programPWDPack writes PWD to this page and PACK to the next one; with 0x12 these are pages
     * 18 and 19.
     */
    int lastPage = 0;
    /**
     * Upper bound for enableMirroring: startPage plus the mirror length in pages must not exceed
     * it (0x13 = 19 here).
     */
    int userPages = 0;
    // cached CFG0 and CFG1 bytes, cached dynamic lock bytes
    byte[] memoryBytes = null;
    byte[] lockBytes = null;
    int CAPABILITY_CONTAINER_AS_CC = 0;
    String VENDOR_NAME = null;
    /**
     * Set only after a PACK match in authenticatePwd; a failed attempt leaves whatever value it
     * had before.
     */
    private boolean pwdAuthenticated = false;

    NTag210(CustomModules modules) {
        super(modules);
        cardType = CardType.NTag210;
        // 0x50 = 80 bytes = 20 pages of 4 bytes, pages 0 to maxPage 0x13; user data 0x30 = 48
        // bytes = pages 4 to 15, that is 12 pages of 4 bytes.
        totalMemory = 0x50;
        maxDataSize = 0x30;
        firstUserPage = 0x04;
        lastUserPage = 0x0F;
        maxPage = 0x13;
        configPageAddress = 0x10;
        lastPage = 0x12;
        userPages = 0x13;
    }

    /**
     * Each of these getters returns one stored signature array from UltralightVersionSignatures:
     * one per tag type, two for NTAG216F.
     */
    static byte[] getNTag210Version() {
        return UltralightVersionSignatures.ntag210Signature;
    }

    static byte[] getNTag212Version() {
        return UltralightVersionSignatures.ntag212Signature;
    }

    static byte[] getNTag213Version() {
        return UltralightVersionSignatures.ntag213Signature;
    }

    static byte[] getNTag215Version() {
        return UltralightVersionSignatures.ntag215Signature;
    }

    static byte[] getNTag216Version() {
        return UltralightVersionSignatures.ntag216Signature;
    }

    static byte[] getNTag213FVersion() {
        return UltralightVersionSignatures.ntag213FSignature;
    }

    static byte[] getFirstNTag216FVersion() {
        return UltralightVersionSignatures.ntag216FSignature;
    }

    static byte[] getSecondNTag216FVersion() {
        return UltralightVersionSignatures.ntag216FSignatureAlt;
    }

    static byte[] getNTag224DNAVersion() {
        return UltralightVersionSignatures.ntag224DnaSignature;
    }

    static byte[] getNTag224DNAStatusDetectVersion() {
        return UltralightVersionSignatures.ntag224DnaStatusDetectSignature;
    }

    // declared as NTag203x.CardDetails, which NTag213TagTamperImpl (an NTag210u) returns
    public NTag203x.CardDetails getCardDetails() {
        // Copies the layout fields and name strings straight from this instance; the card-level
        // fields come from the reader below.
        CardDetails details = new CardDetails();
        details.totalMemory = totalMemory;
        details.userMemory = maxDataSize;
        details.cardBytes = cardBytes;
        details.tagName = cardType.getTagName();
        details.description = description;
        details.vendorName = VENDOR_NAME;
        details.pageSize = pageSize;
        ProtocolDetails protocolDetails = getReader().getProtocolDetails();
        // The reader can return no protocol details; uid, atqa, sak and maxTransceiveLength then
        // stay at their CardDetails defaults.
        if (protocolDetails != null) {
            details.uid = protocolDetails.uid;
            details.atqa = protocolDetails.atqa;
            details.sak = protocolDetails.sak;
            details.maxTransceiveLength = protocolDetails.maxTransceiveLength;
        }
        return details;
    }

    // Exchange hook that NTAG224DNA overrides; nothing to do by default
    void onExchange(int length, boolean manageConn) {
    }

    byte[] readSignature() {
        // READ_SIG (0x3C) with address 0x00; doOriginalityCheck verifies the answer against the
        // UID.
        return transceive(new byte[]{0x3C, 0x00});
    }

    @Override
    public byte[] getVersion() {
        // GET_VERSION is the single byte 0x60 with no arguments.
        return transceive(new byte[]{0x60});
    }

    @Override
    public byte[] readCounter() {
        // READ_CNT (0x39) for counter number 0x02.
        return transceive(new byte[]{0x39, 0x02});
    }

    @Override
    public byte[] fastRead(int startPage, int endPage) {
        // Both pages are validated before FAST_READ (0x3A), which takes the start and end page as
        // single bytes.
        validatePage(startPage);
        validatePage(endPage);
        return transceive(new byte[]{0x3A, (byte) startPage, (byte) endPage});
    }

    @Override
    public void authenticatePwd(byte[] pwd, byte[] pack) {
        if (pwd == null || pwd.length != 4)
            throw new UsageException("PWD must be 4 bytes");
        // PWD_AUTH sends 0x1B and the 4-byte password; the answer must equal pack exactly,
        // otherwise SecurityException is thrown before the flag below is set.
        if (!Arrays.equals(transceive(CustomModules.getUtility().append((byte) 0x1B, pwd)), pack))
            throw new SecurityException("PACK mismatch");
        pwdAuthenticated = true;
    }

    @Override
    public boolean isPwdAuthenticated() {
        return pwdAuthenticated;
    }

    @Override
    public void programPWDPack(byte[] pwd, byte[] pack) {
        if (pwd == null || pwd.length != 4 || pack == null || pack.length != 2)
            throw new UsageException("PWD must be 4 bytes and PACK 2 bytes");
        // PACK is 2 bytes but a page holds 4, so Arrays.copyOf pads it with two zero bytes; for
        // example, pack {0x12, 0x34} becomes the page {0x12, 0x34, 0x00, 0x00}.
        writePage(lastPage, pwd);
        writePage(lastPage + 1, Arrays.copyOf(pack, 4));
    }

    @Override
    public boolean doOriginalityCheck() {
        try {
            // Any NxpNfcLibException, whether from reading the signature or from verifying it,
            // gives false; other exceptions propagate.
            return customModules.getCrypto().getECDSASecp128CryptoGram().verifySignature(ORIGINALITY_KEY, readSignature(), getUID());
        } catch (NxpNfcLibException e) {
            return false;
        }
    }

    @Override
    public byte[] getConfigBytes() {
        // Reads the tag only on the first call. Every call returns a fresh 8-byte copy, so a
        // caller can change it without touching the cache until it is written.
        if (memoryBytes == null)
            memoryBytes = readPage(configPageAddress);
        return Arrays.copyOfRange(memoryBytes, 0, 8);
    }

    @Override
    public void writeConfigBytes(byte[] config) {
        if (config == null || config.length != 8)
            throw new UsageException("Configuration must be 8 bytes");
        // CFG0 is written first, then CFG1. The cache is replaced only after both writes return,
        // so if a write throws, the old cache stays in place.
        writePage(configPageAddress, Arrays.copyOfRange(config, 0, 4));
        writePage(configPageAddress + 1, Arrays.copyOfRange(config, 4, 8));
        memoryBytes = Arrays.copyOf(config, 8);
    }

    // Writes CFG0 (offset 0) or CFG1 (offset 4) of the given configuration bytes and caches them
    private void writeConfigPage(byte[] config, int offset) {
        // offset / 4 selects the CFG0 page for offset 0 and the CFG1 page for offset 4. Only that
        // page is written, yet the whole array becomes the cache, so callers must pass the full 8
        // bytes from getConfigBytes.
        writePage(configPageAddress + offset / 4, Arrays.copyOfRange(config, offset, offset + 4));
        memoryBytes = config;
    }

    @Override
    public void lockTheConfiguration() {
        byte[] config = getConfigBytes();
        // Only bit 0x40 of the first CFG1 byte is set; the other bits keep their cached values.
        config[4] |= 0x40;
        writeConfigPage(config, 4);
    }

    @Override
    public void enableCounter(boolean enable) {
        byte[] config = getConfigBytes();
        // 0xEF clears bit 0x10 alone, and the OR sets it; all other bits are preserved.
        config[4] = (byte) (enable ? config[4] | 0x10 : config[4] & 0xEF);
        writeConfigPage(config, 4);
    }

    @Override
    public void enableMirroring(MirrorType mirrorType, int startPage, byte byteOffset) {
        if (byteOffset < 0 || byteOffset > 3)
            throw new UsageException("Mirror byte must be 0 to 3");
        // Only the UID and counter bits are kept, so the TT_ASCII_MIRROR code 4 maps to 0 and is
        // handled as no mirror.
        int bits = MirrorType.getConfigBits(mirrorType);
        // ASCII mirror length: UID 14, NFC counter 6, both 14 + 'x' + 6
        int pages = (new int[]{0, 14, 6, 21}[bits] + byteOffset + 3) / 4;
        if (bits != 0 && (startPage < 3 || startPage + pages > userPages))
            throw new UsageException("Mirror must start from page 3 and end by page " + userPages);
        byte[] config = getConfigBytes();
        // Bit 0x04 of CFG0 byte 0 is kept, the mirror bits go to bits 7 to 6 and the byte offset
        // to bits 5 to 4, and every other bit is cleared. For example, bits 3 with offset 2 gives
        // 0xC0 | 0x20 = 0xE0.
        config[0] = (byte) ((config[0] & 0x04) | (bits << 6) | (byteOffset << 4));
        config[2] = (byte) (bits != 0 ? startPage : 0);
        writeConfigPage(config, 0);
    }

    @Override
    public void setMirrorPage(int page) {
        // Changes only the mirror page byte; the mirror type and byte offset stay as they are.
        if (page < 3 || page > lastUserPage)
            throw new UsageException("Mirror page must be 3 to " + lastUserPage);
        byte[] config = getConfigBytes();
        config[2] = (byte) page;
        writeConfigPage(config, 0);
    }

    @Override
    public void enablePasswordProtection(boolean readProtection, int startPage) {
        if (startPage < 0 || startPage > 255)
            throw new UsageException("AUTH0 must be 0 to 255");
        byte[] config = getConfigBytes();
        // AUTH0 is the last CFG0 byte and the protection bit 0x80 is in CFG1, so both pages are
        // written through writeConfigBytes; startPage 255 is stored as the byte 0xFF.
        config[3] = (byte) startPage;
        config[4] = (byte) (readProtection ? config[4] | 0x80 : config[4] & 0x7F);
        writeConfigBytes(config);
    }

    @Override
    public void setNegativePwdLimit(byte limit) {
        if (limit < 0 || limit > 7)
            throw new UsageException("AUTHLIM must be 0 to 7");
        byte[] config = getConfigBytes();
        // The limit occupies the low three bits; the upper five bits keep their cached values.
        config[4] = (byte) ((config[4] & 0xF8) | limit);
        writeConfigPage(config, 4);
    }

    @Override
    public void enableConfigPwdProtection(boolean protect) {
        byte[] config = getConfigBytes();
        // Example with CFG0 at 0x10: AUTH0 0xFF plus protect sets it to 0x10; AUTH0 0x08 plus
        // unprotect sets it to maxPage + 1 = 0x14, above every page, so user pages protected from
        // the old AUTH0 lose their protection too.
        int auth0 = config[3] & 0xFF;
        // the configuration pages are protected when AUTH0 does not lie above CFG0
        if (protect && auth0 > configPageAddress)
            config[3] = (byte) configPageAddress;
        else if (!protect && auth0 <= configPageAddress)
            config[3] = (byte) (maxPage + 1);
        // CFG0 is written even when AUTH0 was already in the requested state.
        writeConfigPage(config, 0);
    }

    @Override
    public void makeCardReadOnly() {
        // Bytes 2 and 3 of page 2 are ORed with 0xF0 and set to 0xFF; the low bits of byte 2 and
        // the first two bytes are written back as read. Only the first four bytes of the readPage
        // result form page 2.
        byte[] staticLock = readPage(2);
        staticLock[2] |= 0xF0;
        staticLock[3] = (byte) 0xFF;
        writePage(2, Arrays.copyOfRange(staticLock, 0, 4));
    }

    @Override
    public void disableLockingAndConfiguration() {
        // The configuration is locked last, after both lock blockings; on NTag210 the dynamic step
        // does nothing.
        lockTheBlockingOfAllStaticPagesAndCCPage();
        lockTheBlockingOfAllDynamicPages();
        lockTheConfiguration();
    }

    // NTAG210 has no dynamic lock bytes: all of its user pages are locked by the static lock bytes

    @Override
    public void lockBlockOfPage(int page) {
        // This and the next two calls throw UsageException for every page number.
        throw new UsageException("No dynamic lock bytes");
    }

    @Override
    public boolean isBlockOfPageLocked(int page) {
        throw new UsageException("No dynamic lock bytes");
    }

    @Override
    public void blockDynamicLocking(int page) {
        throw new UsageException("No dynamic lock bytes");
    }

    /**
     * Left empty so that disableLockingAndConfiguration can run on NTAG210 without failing.
     */
    @Override
    public void lockTheBlockingOfAllDynamicPages() {
    }

    /**
     * Adds the fields that getCardDetails fills beyond those of NTag203x.CardDetails.
     */
    public static class CardDetails extends NTag203x.CardDetails {
        public byte[] cardBytes = null;
        public String tagName = null;
        public String description = null;
        public String vendorName = null;
        public int pageSize = 0;
    }
}
