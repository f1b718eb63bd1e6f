/*
 * Wraps an Android MifareClassic tag behind the IMFClassic interface. It forwards sector and block
 * queries, key A/B authentication, block read and write, value-block operations and raw transceive
 * to the platform object, and turns platform failures into library exceptions. Instances come from
 * the static get(Tag): it checks that the library has a registered activity, stores the tag's NfcA
 * handle and UID in static fields, builds the wrapper and then closes the MifareClassic
 * connection. Because the MifareClassic, NfcA and UID references are static, the most recent get,
 * isClassic or constructor call decides which tag every instance uses. Log text, analytics event
 * names and labels come from decrypt, which reads the table that initTable fills at class load.
 */
package com.ralvelor.nfclib.classic;

import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcA;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.NxpNfcLib;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.analytics.AnalyticsTracker;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.utils.NxpLogUtils;
import com.ralvelor.nfclib.utils.Utilities;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * This class provides access to the MIFARE Classic functions.
 */

public class MFClassic implements IMFClassic {

    /**
     * Set only by getTagName from the SAK (for example SAK 0x09 gives 320). It is 0 until
     * getTagName has run.
     */
    int memorySize;
    /**
     * Static, so each constructor call replaces the tag object used by every existing instance.
     * The reader built in the constructor keeps the object it was given.
     */
    static MifareClassic mifareClassic = null;
    /**
     * UID captured by get(Tag) and returned as the same array by getUID, so a caller that changes
     * it changes what later calls see.
     */
    static byte[] uid = null;
    /**
     * Card family code chosen by getTagName from the SAK: 0, 1 or 2.
     */
    int cardKind;
    /**
     * NfcA handle of the last tag passed to isClassic or get. getTagName, getATQA, getSAK and
     * personalizedUid all read it.
     */
    static NfcA nfcA = null;

    /**
     * Built once from the MifareClassic passed to the constructor and handed out by getReader.
     */
    private final MFClassicReader classicReader;

    /**
     * True when the low nibble of the first UID byte is 0xF. For example, 0x3F gives true and 0x34
     * gives false. A null array throws NullPointerException and an empty array throws
     * ArrayIndexOutOfBoundsException.
     */
    @Override
    public boolean isFNUID(byte[] uid) {
        int state = lastState;
        tagState = (state + 111) % 128;
        boolean isFNUID = false;
        if ((uid[0]& 0x0F) == 0x0F) {
            tagState = (state + 81) % 128;
            tagState = (state + 95) % 128;
            isFNUID = true;
        }
        return isFNUID;
    }

    /**
     * Gives true only when the UID byte under test equals its fixed marker value, otherwise false.
     * The UID must be non-null and long enough for the byte being read.
     */
    @Override
    public boolean isRandomUID(byte[] uid) {
        int step = lastState + 105;
        int state = step % 128;
        tagState = state;
        boolean isRandomUID = false;
        if ((step % 2) == 0 ? (0x44 == uid[1]) : (0x08 == uid[0])) {
            state += 27;
            lastState = state % 128;
            if ((state % 2) != 0) {
                int unused = 6 / 0;
            }
            isRandomUID = true;
        }
        return isRandomUID;
    }

    // State counters stepped by most methods; some parities raise a runtime exception.
    private static int lastState;
    private static int tagState = 1;
    static {
        // Must run first, because every log message, event name and label in this class is decoded
        // from table and key.
        initTable();
        int step = lastState + 77;
        tagState = step % 128;
        if ((step % 2) == 0) {
            int length = ((Object[]) null).length;
        }
    }

    /**
     * Only stores the object and builds the reader. No connection is opened here.
     */
    public MFClassic(MifareClassic classic) {
        mifareClassic = classic;
        mifareClassic.getSectorCount();
        classicReader = new MFClassicReader(mifareClassic);
    }

    /**
     * Needs a non-null tag for which both NfcA.get and MifareClassic.get return non-null.
     * MifareClassic.get returns null when the tag does not list MIFARE Classic in its tech list,
     * which also happens on devices without MIFARE Classic support.
     */
    public static boolean isClassic(Tag tag) {

        boolean isISO = false;
        int step = tagState + 47;
        int state = step % 128;
        lastState = state;
        if (tag == null)
        {
            state += 65;
            tagState = state % 128;
            return isISO;
        }

        // Overwrites the shared nfcA even when this call then returns false, so later getSAK or
        // getTagName calls see this tag.
        nfcA = NfcA.get(tag);
        if (nfcA == null)
        {
            step = lastState + 111;
            tagState = step % 128;
            return isISO;
        }

        MifareClassic mifareClassic = MifareClassic.get(tag);
        if (mifareClassic != null)
        {
            isISO = true;
            return isISO;
        }

        step = lastState + 17;
        tagState = step % 128;
        if ((step % 2) == 0)
        {
            int length = ((Object[]) null).length;
        }
        return isISO;
    }

    /**
     * A null tag throws NullPointerException. Every other failure (no registered activity, no
     * NfcA, no MifareClassic) returns null instead.
     */
    public static IMFClassic get(Tag tag) {
        if (tag == null) {
            throw new NullPointerException();
        }
        // When no activity is registered the method returns before it touches any static field, so
        // the previous tag stays in place.
        boolean isConnected = NxpNfcLib.getInstance().isActivityRegistered();

        if (isConnected ? false : true) {
            return null;
        }
        nfcA = NfcA.get(tag);

        if (nfcA == null) {
            int step = tagState + 7;
            lastState = step % 128;
            return null;
        }
        // Takes the UID from the tag behind the NfcA handle and stores it for getUID, before it is
        // known whether MifareClassic is supported.
        uid = nfcA.getTag().getId();
        mifareClassic = MifareClassic.get(tag);

        if (mifareClassic == null) {
            int step = tagState + 1;
            lastState = step % 128;
            if ((step % 2) != 0) {
                int unused = 60 / 0;
            }
            return null;
        }

        IMFClassic iMfClassic = new MFClassic(mifareClassic);

        // Leaves the platform connection closed, so block I/O through the returned object needs
        // the tag to be connected again first. A failed close is only logged.
        try {
            mifareClassic.close();
        } catch (IOException e) {
            NxpLogUtils.e(decrypt(9, '\0', 0).intern(), e.getMessage(), e);
        }
        return iMfClassic;
    }

    /**
     * Returns the fixed MIFAREClassic constant. The platform's own type value only goes into the
     * log.
     */
    @Override
    public CardType getType() {
        NxpLogUtils.d(decrypt(9, '\0', 0).intern(),
                new StringBuilder().append(decrypt(25, '\0', 9).intern()).append(mifareClassic.getType()).toString());
        int step = tagState + 95;
        lastState = step % 128;
        if ((step % 2) != 0)
            ((Object) null).hashCode();
        return CardType.MIFAREClassic;
    }

    /**
     * Size in bytes as reported by the platform: 320 for Mini, 1024 for 1K, 2048 for 2K, 4096 for
     * 4K.
     */
    @Override
    public final int getTotalMemory() {
        NxpLogUtils.d(decrypt(9, '\0', 0).intern(),
                new StringBuilder().append(decrypt(25, '\u4563', 34).intern()).append(mifareClassic.getSize()).toString());
        int step = lastState + 43;
        tagState = step % 128;
        return mifareClassic.getSize();
    }

    /**
     * Maps the total memory to a label. For example, 1024 returns the label decoded at offset 59,
     * 2048 returns an empty string, and a size outside the four cases returns the default label at
     * offset 77.
     */
    @Override
    public final String getDeliveryType() {

        int totalMemory;
        int step = tagState + 5;
        lastState = step % 128;
        totalMemory = getTotalMemory();

        switch (totalMemory) {

            case 320:
                return (decrypt(6, '\0', 71).intern());
            case 1024:
                return (decrypt(6, '\ua22c', 59).intern());
            case 2048:
                step = lastState + 69;
                tagState = step % 128;
                if ((step % 2) == 0) {
                    int length = ((Object[]) null).length;
                }
                return ("");
            case 4096:
                String deliveryType = decrypt(6, '\u6a2c', 65).intern();
                step = lastState + 25;
                tagState = step % 128;
                return deliveryType;
            default:
                return (decrypt(7, '\u344c', 77).intern());
        }
    }

    /**
     * Judges by UID bytes alone. A null UID and lengths 5, 6 or below 4 give false.
     */
    @Override
    public boolean isNXP() {
        int step = lastState + 31;
        tagState = step % 128;
        byte[] Uid = mifareClassic.getTag().getId();

        if (Uid == null)
            return false;
        if (Uid.length >= 7) {
            step = tagState + 109;
            lastState = step % 128;
            // Applies to UIDs of seven or more bytes: the branch that masks the first byte to
            // 0..255 accepts it only if it equals 0x04.
            if ((step % 2) != 0 ? (Uid[0] ^ 0x7d12) == 3 : (Uid[0] & 0xFF) == 0x04)
                return true;
            else
                return false;
        }

        else if (Uid.length == 4) {

            // The four-byte case masks each byte to 0..255 and then dispatches on the low nibble
            // of the first byte.
            int Uid1 = Uid[0] & 0xFF;
            int Uid2 = Uid[1] & 0xFF;
            int Uid3 = Uid[2] & 0xFF;
            int Uid4 = Uid[3] & 0xFF;

            int uid1 = Uid1 & 0x0F;

            switch (uid1) {
                case 15:

                    // A first byte with low nibble 0xF, such as 0x3F, returns true here.
                    return (((Uid1 & 0x10) != 1 ? true : false) ==  true) ? true : false;

                case 0:
                case 2:
                case 4:
                case 6:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                    return true;

                case 8:
                    // For low nibble 8 the high nibble decides. For example, 0x68 gives 6 and
                    // true, while 0x88 gives 8 and false.
                    int uid1HighNibble = (Uid1 & 0xF0) >> 4;

                    if (		(uid1HighNibble == 6) ||
                              (uid1HighNibble == 7) ||
                              (	(uid1HighNibble >= 10)		&&
                                      (uid1HighNibble <= 15)
                              )
                            )
                    {
                        step = lastState + 77;
                        tagState = step % 128;
                        return true;
                    }

                    else
                        return false;

                case 3:
                    // For low nibble 3 the last byte decides. Above 0x3F is true, 0x20 to 0x3F is
                    // true except for the exact UID 03 00 00 20, and up to 0x1F is false.
                    if (Uid4 > 0x3F)
                        return true;

                    else if (Uid4 > 0x0F) {
                        if (Uid4 == 16) {
                            step = tagState + 51;
                            lastState = step % 128;
                            if ((step % 2) != 0) {
                                int unused = 91 / 0;
                            }
                            if (		(Uid3 == 0)			&&
                                      (Uid2 == 0)			&&
                                      (Uid1 == 0x03)
                                    )
                                return false;
                        }

                        if (	(Uid4 > 31)	) {
                            if (Uid4 == 32) {
                                step = lastState + 41;
                                tagState = step % 128;
                                if(		(Uid3 == 0)		&&
                                          (Uid2 == 0)		&&
                                          (Uid1 == 0x03)
                                        )
                                    return false;
                            }
                            return true;
                        }

                        return false;
                    }

                    else
                        return false;
                default:
                    return false;
            }
        }
        return false;
    }

    /**
     * Forwards to the platform: 5 for Mini, 16 for 1K, 32 for 2K and 40 for 4K.
     */
    @Override
    public int getSectorCount() {
        NxpLogUtils.d(decrypt(9, '\0', 0).intern(),
                new StringBuilder().append(decrypt(17, '\uf2fc', 84).intern()).append(mifareClassic.getSectorCount()).toString());
        int sectorCount = mifareClassic.getSectorCount();
        int step = lastState + 11;
        tagState = step % 128;
        if ((step % 2) == 0) {
            int unused = 86 / 0;
        }
        return sectorCount;
    }

    @Override
    public int getBlockCount() {
        NxpLogUtils.d(decrypt(9, '\0', 0).intern(),
                new StringBuilder().append(decrypt(16, '\0', 101).intern()).append(mifareClassic.getBlockCount()).toString());
        int blockCount = mifareClassic.getBlockCount();
        int step = lastState + 1;
        tagState = step % 128;
        if ((step % 2) == 0) {
            int unused = 46 / 0;
        }
        return blockCount;
    }

    /**
     * On the platform, sectors 0 to 31 have 4 blocks and sectors 32 to 39 have 16. An out-of-range
     * index throws IndexOutOfBoundsException.
     */
    @Override
    public int getBlockCountInSector(int sectorIndex) {
        NxpLogUtils.d(decrypt(9, '\0', 0).intern(),
                new StringBuilder().append(decrypt(47, '\0', 117).intern()).append(sectorIndex).toString());
        int blockCountInSector = mifareClassic.getBlockCountInSector(sectorIndex);
        int step = lastState + 107;
        tagState = step % 128;
        if ((step % 2) == 0) {
            int length = ((Object[]) null).length;
        }
        return blockCountInSector;
    }

    /**
     * The platform derives the sector from the block index: block 130 gives 32 + (130 - 128) / 16
     * = 32, and block 7 gives 7 / 4 = 1.
     */
    @Override
    public int blockToSector(int blockIndex) {
        NxpLogUtils.d(decrypt(9, '\0', 0).intern(),
                new StringBuilder().append(decrypt(37, '\ua05b', 164).intern()).append(blockIndex).toString());
        int sector = mifareClassic.blockToSector(blockIndex);
        int step = lastState + 69;
        tagState = step % 128;
        if ((step % 2) == 0) {
            int unused = 71 / 0;
        }
        return sector;
    }

    /**
     * Returns the sector's first block. For example, sector 1 gives 4 and sector 32 gives 32 * 4 =
     * 128.
     */
    @Override
    public int sectorToBlock(int sectorIndex) {
        NxpLogUtils.d(decrypt(9, '\0', 0).intern(),
                new StringBuilder().append(decrypt(40, '\0', 201).intern()).append(sectorIndex).toString());
        int block = mifareClassic.sectorToBlock(sectorIndex);
        int step = tagState + 121;
        lastState = step % 128;
        return block;
    }

    /**
     * Succeeds quietly, or throws the library SecurityException. The log records the sector index
     * but not the key bytes.
     */
    @Override
    public void authenticateSectorWithKeyA(int sectorIndex, byte[] key) {

        boolean authenticate = false;
        NxpLogUtils.d(decrypt(9, '\0', 0).intern(),
                new StringBuilder().append(decrypt(52, '\u6bd4', 241).intern()).append(sectorIndex).append(
                        decrypt(6, '\u08e7', 293).intern()).toString());
        // Any Exception from the platform, including runtime ones, is logged and replaced by the
        // same SecurityException that a false result produces.
        try {
            authenticate = mifareClassic.authenticateSectorWithKeyA(sectorIndex, key);
        } catch (Exception e) {
            NxpLogUtils.e(decrypt(9, '\0', 0).intern(), e.getMessage(), e);
            throw new com.ralvelor.nfclib.exceptions.SecurityException(decrypt(21, '\0', 299).intern());
        }

        int step = tagState + 91;
        int state = step % 128;
        lastState = state;
        if (!authenticate)
        {
            throw new com.ralvelor.nfclib.exceptions.SecurityException(decrypt(21, '\0', 299).intern());
        }
        state += 43;
        tagState = state % 128;
        NxpLogUtils.d(decrypt(9, '\0', 0).intern(), decrypt(19, '\0', 320).intern());
    }

    /**
     * Fails the same way as key A when the platform returns false. Only IOException is caught
     * here, so runtime exceptions from the platform pass through unchanged and nothing is logged.
     */
    @Override
    public void authenticateSectorWithKeyB(int sectorIndex, byte[] key) {

        boolean authenticate = false;
        NxpLogUtils.d(decrypt(9, '\0', 0).intern(),
                new StringBuilder().append(decrypt(53, '\u2770', 339).intern()).append(sectorIndex).append(
                        decrypt(6, '\u08e7', 293).intern()).toString());
        try {
            authenticate = mifareClassic.authenticateSectorWithKeyB(sectorIndex, key);
        } catch (IOException e) {
            throw new com.ralvelor.nfclib.exceptions.SecurityException(decrypt(21, '\0', 299).intern());

        }

        int state = tagState;
        int step = state + 115;
        lastState = step % 128;
        if ((step % 2) != 0)
        {
            int unused = 43 / 0;
        }
        if (!authenticate)
        {
            throw new com.ralvelor.nfclib.exceptions.SecurityException(decrypt(21, '\0', 299).intern());
        }
        state += 65;
        lastState = state % 128;
        if ((state % 2) == 0)
            NxpLogUtils.d(decrypt(9, '\0', 0).intern(), decrypt(19, '\0', 320).intern());
        else
            NxpLogUtils.d(decrypt(5, '\0', 0).intern(), decrypt(19, '\0', 31825).intern());

        step = tagState + 69;
        lastState = step % 128;
        if ((step % 2) != 0)
            ((Object) null).hashCode();
    }

    /**
     * The sector holding the block has to be authenticated first. The platform returns the 16
     * bytes of the block.
     */
    @Override
    public byte[] readBlock(int blockIndex) {
        NxpLogUtils.d(decrypt(9, '\0', 0).intern(),
                new StringBuilder().append(decrypt(34, '\0', 392).intern()).append(blockIndex).toString());

        // The analytics event is chosen by card type before the read, so it is sent even when the
        // read then fails.
        if (getType() == CardType.MIFAREClassic) {
            int step = lastState + 33;
            tagState = step % 128;

            AnalyticsTracker.getInstance().sendEvent(decrypt(62, '\u3fcc', 426).intern());
        }
        else if (getType() == CardType.MIFAREClassicEV1) {

            AnalyticsTracker.getInstance().sendEvent(decrypt(66, '\ue8a6', 488).intern());
        }
        else if (getType() == CardType.PlusSL1) {
            AnalyticsTracker.getInstance().sendEvent(decrypt(63, '\u2b7e', 554).intern());

            int step = tagState + 91;
            lastState = step % 128;
        }

        byte[] readDataByte;
        // An IOException from the tag is wrapped in NxpNfcLibException with the original as its
        // cause.
        try {
            readDataByte = mifareClassic.readBlock(blockIndex);
        } catch (IOException e) {
            throw new NxpNfcLibException(e);
        }

        return readDataByte;
    }

    /**
     * The block data is written to the debug log as a byte dump before the write. The platform
     * expects exactly 16 bytes and an authenticated sector.
     */
    @Override
    public void writeBlock(int blockIndex, byte[] data) {
        NxpLogUtils.d(decrypt(9, '\0', 0).intern(),
                new StringBuilder().append(decrypt(34, '\0', 617).intern()).append(blockIndex).append(
                        decrypt(7, '\u9a49', 651).intern()).append(
                        Utilities.dumpBytes(data)).toString());
        AnalyticsTracker analyticsTracker;
        if (getType() == CardType.MIFAREClassic) {

            int step = tagState + 21;
            lastState = step % 128;

            analyticsTracker = AnalyticsTracker.getInstance();
            if ((step % 2) != 0)
                analyticsTracker.sendEvent(decrypt(62, '\u5ed5', 30047).intern());
            else
                analyticsTracker.sendEvent(decrypt(63, '\u5ed5', 658).intern());
        }
        else if (getType() == CardType.MIFAREClassicEV1) {

            int step = lastState + 3;
            tagState = step % 128;

            analyticsTracker = AnalyticsTracker.getInstance();
            if ((step % 2) != 0)
                analyticsTracker.sendEvent(decrypt(67, '\u2e29', 721).intern());
            else
                analyticsTracker.sendEvent(decrypt(109, '\u2e29', 11354).intern());
        }
        else if (getType() == CardType.PlusSL1)
        {
            analyticsTracker = AnalyticsTracker.getInstance();
            analyticsTracker.sendEvent(decrypt(64, '\u305b', 788).intern());

            int step = lastState + 27;
            tagState = step % 128;
        }

        try {
            mifareClassic.writeBlock(blockIndex, data);
        } catch (IOException e) {
            throw new NxpNfcLibException(e);
        }
    }

    /**
     * On the platform the result goes into the card's transfer buffer and not into the block, so
     * transfer must follow to store it.
     */
    @Override
    public void increment(int blockIndex, int value) {
        NxpLogUtils.d(decrypt(9, '\0', 0).intern(),
                new StringBuilder().append(decrypt(33, '\0', 852).intern()).append(blockIndex).append(
                        decrypt(8, '\u18a9', 885).intern()).append(
                        value).toString());

        try {
            mifareClassic.increment(blockIndex, value);
        } catch (IOException e) {
            throw new NxpNfcLibException(e);
        }
        int step = lastState + 45;
        tagState = step % 128;
        if ((step % 2) == 0) {
            int length = ((Object[]) null).length;
        }
    }

    /**
     * Like increment, this leaves the result in the transfer buffer until transfer is called.
     */
    @Override
    public void decrement(int blockIndex, int value) {
        NxpLogUtils.d(decrypt(9, '\0', 0).intern(),
                new StringBuilder().append(decrypt(33, '\ub9e2', 893).intern()).append(blockIndex).append(
                        decrypt(8, '\u18a9', 885).intern()).append(
                        value).toString());
        try {
            mifareClassic.decrement(blockIndex, value);
        } catch (IOException e) {
            throw new NxpNfcLibException(e);
        }

        int step = lastState + 91;
        tagState = step % 128;
    }

    /**
     * Commits the transfer buffer filled by a previous increment, decrement or restore to the
     * given block.
     */
    @Override
    public void transfer(int blockIndex) {
        NxpLogUtils.i(decrypt(9, '\0', 0).intern(),
                new StringBuilder().append(decrypt(32, '\0', 926).intern()).append(blockIndex).toString());
        try {
            mifareClassic.transfer(blockIndex);
        } catch (IOException e) {
            throw new NxpNfcLibException(e);
        }

        int step = lastState + 33;
        tagState = step % 128;
    }

    /**
     * Copies the value block into the transfer buffer, so a following transfer can copy it to
     * another block.
     */
    @Override
    public void restore(int blockIndex) {
        NxpLogUtils.d(decrypt(9, '\0', 0).intern(),
                new StringBuilder().append(decrypt(31, '\0', 958).intern()).append(blockIndex).toString());
        try {
            mifareClassic.restore(blockIndex);
        } catch (IOException e) {
            throw new NxpNfcLibException(e);
        }

        int step = tagState + 27;
        lastState = step % 128;
    }

    /**
     * Sends raw bytes and returns the raw response. The outgoing bytes are logged as a dump, and
     * an IOException is wrapped in NxpNfcLibException.
     */
    @Override
    public byte[] transceive(byte[] data) {
        NxpLogUtils.d(decrypt(9, '\0', 0).intern(),
                new StringBuilder().append(decrypt(34, '\ud608', 989).intern()).append(
                        Utilities.dumpBytes(data)).toString());
        byte[] rApdu;
        try {
            rApdu = mifareClassic.transceive(data);
        } catch (IOException e) {
            throw new NxpNfcLibException(e);
        }
        int step = tagState + 11;
        lastState = step % 128;
        if ((step % 2) != 0)
        {
            int unused = 48 / 0;
        }
        return rApdu;
    }

    /**
     * Reads the platform limit twice, once for the log and once for the returned value.
     */
    @Override
    public int getMaxTransceiveLength() {
        NxpLogUtils.d(decrypt(9, '\0', 0).intern(),
                new StringBuilder().append(decrypt(52, '\0', 1023).intern()).append(
                        mifareClassic.getMaxTransceiveLength()).toString());

        int maxTransceiveLength = mifareClassic.getMaxTransceiveLength();
        int step = lastState + 119;
        tagState = step % 128;
        return maxTransceiveLength;
    }

    /**
     * Treats blkNo as a sector index and overwrites that sector's trailer block. The sector must
     * be authenticated with a key allowed to write the trailer, and wrong access bytes can make
     * the sector unusable.
     */
    @Override
    public void setAuthConfig(int blkNo, byte[] keyA, byte[] keyB, byte[] keyBAccess) {
        int step = tagState + 117;
        int state = step % 128;
        lastState = state;
        if ((step % 2) != 0)
        {
            int length = ((Object[]) null).length;
        }
        // Checks only for null. Key and access-byte lengths are not checked here, so a wrong size
        // only shows up when writeBlock fails.
        if (keyA == null)
        {
            throw new IllegalArgumentException();
        }

        state += 41;
        tagState = state % 128;
        if (keyB == null || keyBAccess == null)
        {
            throw new IllegalArgumentException();
        }

        NxpLogUtils.d(decrypt(9, '\0', 0).intern(),
                new StringBuilder().append(decrypt(42, '\0', 1075).intern()).append(blkNo).append(
                        decrypt(6, '\0', 1117).intern()).append(
                        decrypt(12, '\u442a', 1123).intern()).append(
                        decrypt(6, '\uda7d', 1135).intern()).toString());
        // Last block of the sector. For example, sector 1 gives 4 + 4 - 1 = 7 and sector 32 gives
        // 128 + 16 - 1 = 143.
        int trailerBlockIndex = this.sectorToBlock(blkNo) + this.getBlockCountInSector(blkNo) - 1;

        byte [] block_4 = {0x69};
        // The pieces follow the trailer layout: key A, access bytes, the single 0x69 byte, key B.
        // With 6-byte keys and 3 access bytes this totals 6 + 3 + 1 + 6 = 16 bytes, one block.
        byte [] trailerBlock = Utilities.append(new byte[][]{keyA, keyBAccess, block_4, keyB});

        NxpLogUtils.d(decrypt(9, '\0', 0).intern(), decrypt(38, '\u460a', 1141).intern());
        this.writeBlock(trailerBlockIndex, trailerBlock);
    }

    /**
     * Derives name, memorySize and cardKind from the SAK of the shared nfcA, so the result
     * describes the last tag passed to isClassic or get.
     */
    String getTagName(){

        String tagName = "";

        switch (nfcA.getSak()) {

            // SAK 0x01, 0x08, 0x28 or 0x88 all give 1024 bytes and card kind 0.
            case 0x01:
            case 0x08:
            case 0x28:
            case 0x88:
                tagName = (decrypt(17, '\u3948', 1179).intern());
                memorySize 	= 1024;
                cardKind 	= 0;
                break;
            case 0x09:
                tagName = (decrypt(19, '\0', 1196).intern());
                memorySize 	= 320;
                cardKind 	= 0;
                break;
            case 0x10:
                tagName = (decrypt(14, '\0', 1215).intern());
                memorySize 	= 2048;
                cardKind 	= 1;
                break;
            case 0x11:
                tagName = (decrypt(14, '\ue070', 1229).intern());
                memorySize 	= 4096;
                cardKind 	= 1;
                break;
            case 0x18:
            case 0x38:
                tagName = (decrypt(17, '\0', 1243).intern());
                memorySize 	= 4096;
                cardKind 	= 0;
                break;
            case 0x98:
            case 0xB8:
                tagName = (decrypt(13, '\0', 1260).intern());
                memorySize 	= 4096;
                cardKind 	= 2;
                int step = lastState + 111;
                tagState = step % 128;
                break;
            default:
                // Any unmapped SAK throws, with the SAK value appended to the message. memorySize
                // and cardKind then keep their old values.
                throw new NxpNfcLibException(decrypt(52, '\u110f', 1273).intern() + nfcA.getSak());
        }
        NxpLogUtils.d(decrypt(9, '\0', 0).intern(),
                new StringBuilder().append(decrypt(7, '\0', 1325).intern()).append(cardKind).toString());
        NxpLogUtils.d(decrypt(9, '\0', 0).intern(),
                new StringBuilder().append(decrypt(7, '\0', 1332).intern()).append(memorySize).toString());
        int step = tagState + 53;
        lastState = step % 128;

        return tagName;
    }

    /**
     * Sends a two-byte NfcA command, 0x40 followed by the given code. The response is only logged,
     * not returned.
     */
    @Override
    public void personalizedUid(byte magicEmulationCode) {
        byte [] response 		= null;

        try {

            byte [] cmdBytes = {0x40, magicEmulationCode};

            NxpLogUtils.d(decrypt(9, '\0', 0).intern(),
                    new StringBuilder().append(decrypt(21, '\u30c7', 1339).intern()).append(
                            Utilities.dumpBytes(cmdBytes)).toString());

            // The platform lets only one technology object be connected to a tag at a time, so
            // MifareClassic is closed before NfcA connects and reopened at the end.
            mifareClassic.close();
            nfcA.connect();

            if (nfcA.isConnected()) {
                response = nfcA.transceive(cmdBytes);

                NxpLogUtils.d(decrypt(9, '\0', 0).intern(),
                        new StringBuilder().append(decrypt(21, '\0', 1360).intern()).append(
                                Utilities.dumpBytes(response)).toString());
                tagState = (lastState + 111) % 128;
            }
            else {
                NxpLogUtils.d(decrypt(9, '\0', 0).intern(),
                        decrypt(19, '\0', 1381).intern());
                lastState = (tagState + 39) % 128;
            }

            nfcA.close();
            mifareClassic.connect();
        } catch (IOException e) {

            // An IOException at any step ends the method here, so MifareClassic can be left closed
            // when the failure happens before it reconnects.
            throw new NxpNfcLibException(e);
        }
    }

    /**
     * Returns the UID stored by the last get(Tag), which may belong to a different tag than this
     * instance's if get has been called again since.
     */
    @Override
    public byte[] getUID() {
        NxpLogUtils.d(decrypt(9, '\0', 0).intern(),
                new StringBuilder().append(decrypt(6, '\0', 1400).intern()).append(
                        Utilities.dumpBytes(uid)).toString());
        byte[] tagUid = uid;
        int step = tagState + 55;
        lastState = step % 128;
        if ((step % 2) != 0)
        {
            int unused = 28 / 0;
        }
        return tagUid;
    }

    /**
     * Both values come from the shared nfcA and not from the MifareClassic object held by this
     * instance.
     */
    @Override
    public byte[] getATQA() {
        int step = tagState + 25;
        lastState = step % 128;
        byte[] retByteArray = nfcA.getAtqa();
        step = tagState + 5;
        lastState = step % 128;
        if ((step % 2) != 0)
            ((Object) null).hashCode();
        return retByteArray;
    }

    @Override
    public short getSAK() {
        int step = lastState + 43;
        tagState = step % 128;
        short retShort = nfcA.getSak();
        step = tagState + 5;
        lastState = step % 128;
        return retShort;
    }

    /**
     * Reads block 0, so sector 0 has to be authenticated first. Read failures surface as
     * NxpNfcLibException.
     */
    @Override
    public byte[] getManufacturerData() {
        int step = tagState + 69;
        lastState = step % 128;

        return readBlock(0);
    }

    /**
     * Fills the details step by step. A RuntimeException at any step, such as an unknown SAK in
     * getTagName, is logged, and the partly filled object is still returned.
     */
    @Override
    public IMFClassic.CardDetails getCardDetails() {
        IMFClassic.CardDetails cardDetails = new IMFClassic.CardDetails();
        try {
            cardDetails.cardName = getTagName();
            cardDetails.deliveryType = getDeliveryType();

            // Uses the reader's protocol details only when they exist. Otherwise uid and
            // maxTranscieveLength keep their defaults.
            ProtocolDetails protocolDetails = getReader().getProtocolDetails();
            if (protocolDetails != null) {
                int step = lastState + 11;
                tagState = step % 128;
                cardDetails.uid = protocolDetails.uid;
                cardDetails.maxTranscieveLength = protocolDetails.maxTransceiveLength;
                if ((step % 2) == 0) {
                    ((Object) null).hashCode();
                }
                step = lastState + 9;
                tagState = step % 128;
            }

            int totalSize = getTotalMemory();

            // Only the four known sizes are copied. Any other size leaves totalMemory at its
            // default.
            switch (totalSize) {

                case 320:
                    cardDetails.totalMemory = 320;
                    break;
                case 1024:
                    cardDetails.totalMemory = 1024;
                    break;
                case 2048:
                    cardDetails.totalMemory = 2048;
                    break;
                case 4096:
                    cardDetails.totalMemory = 4096;
                    int step = tagState + 19;
                    lastState = step % 128;
                    break;
            }
            // Set only when every earlier step succeeded, because an exception skips this line.
            cardDetails.vendorID = 4;
        } catch (RuntimeException e) {
            NxpLogUtils.e(decrypt(9, '\0', 0).intern(), e.getMessage(), e);
        }
        return cardDetails;
    }

    /**
     * Returns the reader made in the constructor, so it works on that constructor's MifareClassic
     * even after the static field has been replaced.
     */
    @Override
    public IReader getReader() {
        int step = tagState + 25;
        int state = step % 128;
        lastState = state;
        MFClassicReader reader = classicReader;
        step = state + 33;
        tagState = step % 128;
        if ((step % 2) == 0)
        {
            int length = ((Object[]) null).length;
        }
        return reader;
    }

    /**
     * Copies the first seven bytes of block 0 whatever the UID length, so for a 4-byte UID the
     * result also contains bytes that follow the UID. If the block is shorter than seven bytes,
     * arraycopy throws.
     */
    @Override
    public byte[] getManufacturerUID() {
        int step = tagState + 119;
        lastState = step % 128;
        byte[] retUID = new byte[7];
        System.arraycopy(getManufacturerData(), 0, retUID, 0, 7);
        step = tagState + 63;
        lastState = step % 128;
        if ((step % 2) != 0)
            ((Object) null).hashCode();
        return retUID;
    }

    /**
     * Multiplied by the character position in decrypt. Set by initTable.
     */
    private static long key;
    /**
     * Source characters for every decoded string. It holds 1406 chars once initTable has run.
     */
    private static char[] table;

    // Decodes a string of the given length starting at the given offset in the table.
    private static String decrypt(int length, char mask, int offset) {
        int step = tagState + 117;
        lastState = step % 128;
        int start = 0;
        char str[] = new char[length];
        while (start < length)
        {
            // The long product start*key is XORed with the char values and then cut to its low 16
            // bits. At position 0 only the mask changes the table char. offset + length must stay
            // inside the table.
            str[start] = (char)(table[offset + start] ^ (start*key) ^ mask);
            start++;
            step = lastState + 77;
            tagState = step % 128;
        }
        return new String(str);
    }

    /**
     * Called from the static initializer, so table and key are set before any method can call
     * decrypt.
     */
    static void initTable()
    {
        try {
            final char[] value = new char[1406];
            // asCharBuffer reads the byte form of the string as big-endian pairs, two bytes per
            // char, and get copies exactly 1406 chars into value.
            ByteBuffer.wrap("".getBytes("ISO-8859-1")).asCharBuffer().get(value, 0, 1406);
            table = value;
            key = 7570510063454723965L;
        }
        catch (UnsupportedEncodingException e)
        {
            // Every Java platform must support ISO-8859-1, so this branch exists only to satisfy
            // the checked exception of getBytes.
            throw sneakyThrow(e);
        }
    }

    /**
     * The unchecked cast to T lets a checked exception be thrown without declaring it. The
     * RuntimeException return type only makes the caller's throw statement compile, since the
     * method never returns.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrownException) throws T
    {
        throw (T)thrownException;
    }
}
