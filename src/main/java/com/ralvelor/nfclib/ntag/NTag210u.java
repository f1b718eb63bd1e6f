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
 * Represents NFC type NTag210u Card: user memory in pages 4 to 15, CFG0 and CFG1 in pages 16 and 17,
 * PWD and PACK in pages 18 and 19.
 */
public class NTag210u extends AbstractNTag implements INTag210u {

    // cached CFG0 and CFG1 bytes
    byte[] cachedConfig = null;
    private boolean pwdAuthenticated = false;

    NTag210u(CustomModules modules) {
        super(modules);
        cardType = CardType.NTag210u;
        totalMemory = 0x50;
        maxDataSize = 0x30;
        firstUserPage = 0x04;
        lastUserPage = 0x0F;
        maxPage = 0x13;
    }

    static byte[] getFirstNTag210uVersion() {
        return UltralightVersionSignatures.ntag210uSignatureA;
    }

    static byte[] getSecondNTag210uVersion() {
        return UltralightVersionSignatures.ntag210uSignatureB;
    }

    static byte[] getThirdNTag210uVersion() {
        return UltralightVersionSignatures.ntag210uSignatureC;
    }

    static byte[] getFourthNTag210uVersion() {
        return UltralightVersionSignatures.ntag210uSignatureD;
    }

    static byte[] getTagTamperVersion() {
        return UltralightVersionSignatures.ntag213TagTamperSignature;
    }

    public NTag203x.CardDetails getCardDetails() {
        NTag203x.CardDetails cardDetails = new NTag203x.CardDetails();
        cardDetails.userMemory = maxDataSize;
        cardDetails.totalMemory = totalMemory;
        ProtocolDetails protocolDetails = getReader().getProtocolDetails();
        if (protocolDetails != null) {
            cardDetails.uid = protocolDetails.uid;
            cardDetails.atqa = protocolDetails.atqa;
            cardDetails.sak = protocolDetails.sak;
            cardDetails.maxTransceiveLength = protocolDetails.maxTransceiveLength;
        }
        return cardDetails;
    }

    @Override
    public byte[] getVersion() {
        return transceive(new byte[]{0x60});
    }

    @Override
    public byte[] readCounter() {
        return transceive(new byte[]{0x39, 0x02});
    }

    @Override
    public byte[] fastRead(int startPage, int endPage) {
        validatePage(startPage);
        validatePage(endPage);
        checkPageAccess(startPage, true);
        checkPageAccess(endPage, true);
        return transceive(new byte[]{0x3A, (byte) startPage, (byte) endPage});
    }

    @Override
    public void authenticatePwd(byte[] pwd, byte[] pack) {
        if (pwd == null || pwd.length != 4)
            throw new UsageException("PWD must be 4 bytes");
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
        writePage(0x12, pwd);
        writePage(0x13, Arrays.copyOf(pack, 4));
    }

    @Override
    public boolean doOriginalityCheck() {
        try {
            byte[] signature = transceive(new byte[]{0x3C, 0x00});
            return customModules.getCrypto().getECDSASecp128CryptoGram().verifySignature(NTag210.ORIGINALITY_KEY, signature, getUID());
        } catch (NxpNfcLibException e) {
            return false;
        }
    }

    @Override
    public byte[] getConfigBytes() {
        if (cachedConfig == null)
            cachedConfig = readPage(0x10);
        return Arrays.copyOfRange(cachedConfig, 0, 8);
    }

    @Override
    public void writeConfigBytes(byte[] config) {
        if (config == null || config.length != 8)
            throw new UsageException("Configuration must be 8 bytes");
        writePage(0x10, Arrays.copyOfRange(config, 0, 4));
        writePage(0x11, Arrays.copyOfRange(config, 4, 8));
        cachedConfig = Arrays.copyOf(config, 8);
    }

    // Writes CFG0 (offset 0) or CFG1 (offset 4) of the given configuration bytes and caches them
    private void writeConfigPage(byte[] config, int offset) {
        writePage(0x10 + offset / 4, Arrays.copyOfRange(config, offset, offset + 4));
        cachedConfig = config;
    }

    @Override
    public void lockTheConfiguration() {
        byte[] config = getConfigBytes();
        config[4] |= 0x40;
        writeConfigPage(config, 4);
    }

    @Override
    public void enableCounter(boolean enable) {
        byte[] config = getConfigBytes();
        config[4] = (byte) (enable ? config[4] | 0x10 : config[4] & 0xEF);
        writeConfigPage(config, 4);
    }

    @Override
    public void enableMirroring(MirrorType mirrorType, int startPage, byte byteOffset) {
        if (byteOffset < 0 || byteOffset > 3)
            throw new UsageException("Mirror byte must be 0 to 3");
        int bits = MirrorType.getConfigBits(mirrorType);
        // ASCII mirror length: UID 14, NFC counter 6, both 14 + 'x' + 6
        int pages = (new int[]{0, 14, 6, 21}[bits] + byteOffset + 3) / 4;
        if (bits != 0 && (startPage < 3 || startPage + pages > maxPage))
            throw new UsageException("Mirror must start from page 3 and end by page " + maxPage);
        byte[] config = getConfigBytes();
        config[0] = (byte) ((config[0] & 0x04) | (bits << 6) | (byteOffset << 4));
        config[2] = (byte) (bits != 0 ? startPage : 0);
        writeConfigPage(config, 0);
    }

    @Override
    public void setMirrorPage(int page) {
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
        config[3] = (byte) startPage;
        config[4] = (byte) (readProtection ? config[4] | 0x80 : config[4] & 0x7F);
        writeConfigBytes(config);
    }

    @Override
    public void setNegativePwdLimit(byte limit) {
        if (limit < 0 || limit > 7)
            throw new UsageException("AUTHLIM must be 0 to 7");
        byte[] config = getConfigBytes();
        config[4] = (byte) ((config[4] & 0xF8) | limit);
        writeConfigPage(config, 4);
    }

    @Override
    public void enableConfigPwdProtection(boolean protect) {
        byte[] config = getConfigBytes();
        int auth0 = config[3] & 0xFF;
        // the configuration pages are protected when AUTH0 does not lie above CFG0
        if (protect && auth0 > 0x10)
            config[3] = 0x10;
        else if (!protect && auth0 <= 0x10)
            config[3] = (byte) (maxPage + 1);
        writeConfigPage(config, 0);
    }

    @Override
    public void makeCardReadOnly() {
        byte[] staticLock = readPage(2);
        staticLock[2] |= 0xF0;
        staticLock[3] = (byte) 0xFF;
        writePage(2, Arrays.copyOfRange(staticLock, 0, 4));
    }

    @Override
    public void disableLockingAndConfiguration() {
        lockTheBlockingOfAllStaticPagesAndCCPage();
        lockTheBlockingOfAllDynamicPages();
        lockTheConfiguration();
    }

    // NTAG210u has no dynamic lock bytes: all of its user pages are locked by the static lock bytes

    @Override
    public void lockBlockOfPage(int page) {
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

    @Override
    public void lockTheBlockingOfAllDynamicPages() {
    }
}
