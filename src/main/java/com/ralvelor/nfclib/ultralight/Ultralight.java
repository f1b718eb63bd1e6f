package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.analytics.AnalyticsTracker;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.ndef.INdefMessage;
import com.ralvelor.nfclib.ndef.NdefMessageWrapper;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;

/**
 * <pre>
 * Ultralight card structure
 *
 *  Byte    Byte    Byte    Byte
 *  Page   0        1      2        3
 *  0      UID0     UID1   UID2     BCC0
 *  1      UID3     UID4   UID5     UID6
 *  2      BCC1     INT    LOCK0    LOCK1
 *  3      OTP      OTP    OTP      OTP
 *  4      Data/    Data   Data     Data
 *   ...
 * </pre>
 *
 */
public class Ultralight implements IUltralight {

    CustomModules modules;

    byte[] lockBytes = null;

    CardType cardType = CardType.UnknownCard;

    String deliveryType = "";

    int maxPage;
    int minPage;
    int maxUserPage;
    int ndefStartPage;
    int lastPage;
    int userMemory;
    int totalMemory;

    Ultralight(CustomModules modules) {
        if (modules == null) {
            throw new NullPointerException(decodeString('\u1695', 0, 22).intern());
        }
        new UltralightHelper();
        this.modules = modules;
        maxPage = 15;
        minPage = 2;
        maxUserPage = 15;
        ndefStartPage = 4;
        lastPage = 15;
        userMemory = 48;
        totalMemory = 64;
        cardType = CardType.Ultralight;
        deliveryType = decodeString('\uc051', 22, 9).intern();
    }

    /**
     * Get an instance of the reader associated to this tag. You can check
     * {@link IReader} methods available for the reader.
     *
     * @return - an instance of {@link IReader}
     */
    @Override
    public IReader getReader() {
        return this.modules.getTransceive().getReader();
    }

    /**
     * Returns true if the manufacturer byte of the UID (page 0) identifies NXP.
     *
     * @return returns <code>true</code> if it's an NXP card,
     * <br/><code>false</code> otherwise.
     */
    @Override
    public boolean isNXP() {
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\ufa93', 31, 10).intern(), decodeString('\ua061', 41, 5).intern());
        byte[] response = sendCommand(0);
        if (response != null && response[0] == 4) {
            return true;
        }
        return false;
    }

    /**
     * Provides the UID from the reader's protocol details
     *
     * @return UID retrieved
     */
    @Override
    public byte[] getUID() {
        return this.getReader().getProtocolDetails().uid;
    }

    /**
     * Sends a READ command for the given page.
     *
     * @param command address of the page to be read
     * @return the card response
     */
    byte[] sendCommand(int command) {
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\ufa93', 31, 10).intern(), decodeString('\0', 46, 28).intern() + command);
        if (isValidPage(command)) {
            throw new UsageException(decodeString('\0', 74, 19).intern());
        }
        return modules.getTransceive().apduExchange(CustomModules.getUtility().append((byte) 0x30, (byte) command));
    }

    /**
     * <p>
     * Read 16 bytes of data from the Ultralight tag starting from the given
     * <code>pageAddress</code>
     * </p>
     *
     * @param pageAddress - Address of the page to be read
     *
     * <br>
     * @return - data block containing 16 bytes of data
     */
    @Override
    public byte[] read(int pageAddress) {
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\ufa93', 31, 10).intern(), decodeString('\0', 46, 28).intern() + pageAddress);
        if ((cardType == CardType.Ultralight)) {
            AnalyticsTracker.getInstance().sendEvent(decodeString('\u4093', 93, 63).intern());
        } else if ((cardType == CardType.UltralightC)) {
            AnalyticsTracker.getInstance().sendEvent(decodeString('\u664b', 156, 65).intern());
        } else if ((cardType == CardType.UltralightEV1_11)
                || (cardType == CardType.UltralightEV1_21)) {
            AnalyticsTracker.getInstance().sendEvent(decodeString('\0', 221, 67).intern());
        } else if (cardType == CardType.MIFAREUltralightAES) {
            AnalyticsTracker.getInstance().sendEvent(decodeString('\0', 288, 74).intern());
        }

        return sendCommand(pageAddress);
    }

    void writePage(int page, byte[] data) {
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\ufa93', 31, 10).intern(), decodeString('\u84ff', 362, 30).intern() + page + decodeString('\0', 392, 4).intern() + CustomModules.getUtility().dumpBytes(data));
        if (isOutOfRange(page)) {
            throw new UsageException(decodeString('\0', 74, 19).intern());
        }
        modules.getTransceive().apduExchange(CustomModules.getUtility().append((byte) 0xA2, (byte) page, data));
    }

    /**
     * <p>
     * Write 4 bytes of data to the Ultralight tag at the given
     * <code>page</code>
     * </p>
     *
     * @param page - Address of a page to be written
     * @param data 4 bytes of data to be written to the given page address
     */
    @Override
    public void write(int page, byte[] data) {
        if ((data == null) ||
                (data.length != 4)) {
            throw new UsageException(decodeString('\0', 396, 20).intern());
        }
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\ufa93', 31, 10).intern(), decodeString('\u84ff', 362, 30).intern() + page + decodeString('\0', 392, 4).intern() + CustomModules.getUtility().dumpBytes(data));

        if (cardType == CardType.Ultralight) {
            AnalyticsTracker.getInstance().sendEvent(decodeString('\0', 416, 64).intern());
        } else if (cardType == CardType.UltralightC) {
            AnalyticsTracker.getInstance().sendEvent(decodeString('\0', 480, 66).intern());
        } else if ((cardType == CardType.UltralightEV1_11)
                || (cardType == CardType.UltralightEV1_21)) {
            AnalyticsTracker.getInstance().sendEvent(decodeString('\u4e92', 546, 68).intern());
        }

        writePage(page, data);
    }

    /**
     * Checks if a page can be written/ is locked.
     *
     * @param pageAddress address of the page to check
     * @return true iff the page is locked
     */
    @Override
    public boolean isPageLocked(int pageAddress) {
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\ufa93', 31, 10).intern(), decodeString('\u6b69', 614, 37).intern() + pageAddress);

        if ((isOutOfRange(pageAddress))
                || (pageAddress < 2)) {
            throw new UsageException(decodeString('\0', 74, 19).intern());
        }
        if (lockBytes == null) {
            byte[] command = CustomModules.getUtility().append((byte) 0x30, (byte) 2);
            lockBytes = Arrays.copyOfRange(modules.getTransceive().apduExchange(command), 0, 4);
        }

        if (pageAddress < 8) {
            return (boolean) ((byte) (lockBytes[2] & (byte) (1 << pageAddress)) != 0);
        }
        return (boolean) ((byte) (lockBytes[3] & (byte) (1 << (pageAddress - 8))) != 0);
    }

    /**
     * <p>
     * Locks A SINGLE page and NOT multiple pages at the same time.
     * <p>
     *
     * @param pageAddress - Address of one page to be locked
     */
    @Override
    public void lockPage(int pageAddress) {
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\ufa93', 31, 10).intern(), decodeString('\u5010', 651, 32).intern() + pageAddress);

        if ((isOutOfRange(pageAddress))
                || (pageAddress < 2)) {
            throw new UsageException(decodeString('\0', 74, 19).intern());
        }
        byte[] command = CustomModules.getUtility().append((byte) 0x30, (byte) 2);
        byte[] lockBytes = Arrays.copyOfRange(modules.getTransceive().apduExchange(command), 0, 4);

        if (pageAddress <= 7) {
            lockBytes[2] |= (byte) (0x01 << pageAddress);
        } else {
            lockBytes[3] |= (byte) (0x01 << (pageAddress - 8));
        }
        writePageVerified(2, lockBytes);
        this.lockBytes = lockBytes;
    }

    /**
     * <p>
     * Sets the block-locking bit that covers the given page, so that the
     * page's lock bit can no longer be changed.
     * <p>
     * Please refer relevant datasheet for more information
     *
     * @param pageAddress - address of one page to be locked from static locking
     */
    @Override
    public void blockStaticLocking(int pageAddress) {
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\ufa93', 31, 10).intern(), decodeString('\ub169', 683, 40).intern() + pageAddress);
        if ((pageAddress > 15) || (pageAddress < 3)) {
            throw new UsageException(decodeString('\0', 723, 120).intern());
        }
        if (lockBytes == null) {
            lockBytes = sendCommand(2);
        }

        byte[] tempLockByte = lockBytes.clone();
        if (pageAddress == 3) {
            tempLockByte[2] |= 0x01;
        } else if (pageAddress <= 9) {
            tempLockByte[2] |= 0x02;
        } else {
            tempLockByte[2] |= 0x04;
        }

        writePageVerified(2, Arrays.copyOfRange(tempLockByte, 0, 4));
        lockBytes = tempLockByte;
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\ufa93', 31, 10).intern(), decodeString('\0', 843, 33).intern());
    }

    /**
     * Reads the card memory from page 0 up to the last page.
     *
     * @return returns data block containing a byte stream of the contents of
     * card memory
     */
    @Override
    public byte[] readAll() {
        if ((cardType == CardType.Ultralight)) {
            AnalyticsTracker.getInstance().sendEvent(decodeString('\0', 876, 63).intern());
        } else if ((cardType == CardType.UltralightC)) {
            AnalyticsTracker.getInstance().sendEvent(decodeString('\ua258', 939, 65).intern());
        } else if (cardType == CardType.UltralightEV1_11) {
            AnalyticsTracker.getInstance().sendEvent(decodeString('\0', 1004, 67).intern());
        } else if (cardType == CardType.UltralightEV1_21) {
            AnalyticsTracker.getInstance().sendEvent(decodeString('\0', 1004, 67).intern());
        } else if (cardType == CardType.MIFAREUltralightAES) {
            AnalyticsTracker.getInstance().sendEvent(decodeString('\0', 1071, 74).intern());
        }

        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\ufa93', 31, 10).intern(), decodeString('\ue667', 1145, 13).intern());
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\ufa93', 31, 10).intern(), decodeString('\0', 1985, 25).intern() + 0);
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\ufa93', 31, 10).intern(), decodeString('\0', 2010, 24).intern() + maxPage);
        return readBytes(0, maxPage);
    }

    /**
     * Reset the data blocks of the card from the NDEF start page till the
     * last page, inclusive. Locked pages are skipped.
     */
    @Override
    public void clear() {
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\ufa93', 31, 10).intern(), decodeString('\u9c84', 1158, 14).intern());
        byte[] ZERO_BLOCK = { 0, 0, 0, 0 };
        int block = getNdefStartPage();
        while (true) {
            modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\ufa93', 31, 10).intern(), decodeString('\u22c6', 2062, 27).intern() + lastPage);
            if (block > lastPage) {
                break;
            }
            // Ignore locked pages
            if (!(isPageLocked(block)))
                writePage((byte) block, ZERO_BLOCK);
            block++;
        }
    }

    /**
     * Formats the card to NDEF by writing the Capability Container
     * at page 3 of the card
     */
    @Override
    public void formatT2T() {
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\ufa93', 31, 10).intern(), decodeString('\u1e39', 1172, 10).intern());
        // check if T2T tag.
        if (!(isT2T())) {
            // write the capability container at page 3
            int totalMemory = pageCountFor(cardType);
            checkConfig();
            writePage(3, new byte[] { (byte) 0xE1, (byte) 0x10, (CustomModules.getUtility().intToBytes(totalMemory / 8, 1))[0], (byte) 0x00 });
            writePage(4, new byte[] { 0x03, 0x00, (byte) 0xFE, 0x00 });
            writePage(5, new byte[] { 0x00, 0x00, 0x00, 0x00 });
        }
    }

    /**
     * Writes the Capability Container at page 3 with the given values.
     *
     * @param maxByte         memory size in bytes
     * @param version         version byte, combined into the access byte
     * @param readWriteAccess read/write access byte
     */
    @Override
    public void formatT2T(int maxByte, byte version, byte readWriteAccess) {
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\ufa93', 31, 10).intern(),
                decodeString('\uffb3', 1182, 27).intern() + maxByte + decodeString('\0', 1209, 15).intern() + version +
                decodeString('\u0d10', 1224, 16).intern() + readWriteAccess);

        checkConfig();
        // write the capability container at page 3
        writePage(3, new byte[] { (byte) 0xE1, (byte) 0x10, (CustomModules.getUtility().intToBytes(maxByte / 8, 1))[0], (byte) (readWriteAccess | version) });
        writePage(4, new byte[] { 0x03, 0x00, (byte) 0xFE, 0x00 });
        writePage(5, new byte[] { 0x00, 0x00, 0x00, 0x00 });
    }

    private void checkConfig() {
        byte[] verData = sendCommand(3);
        if ((verData[3] & 0x0f) != 0x00) {
            throw new UsageException(decodeString('\ucf7b', 1287, 48).intern());
        }
    }

    /**
     * Writes 4 bytes of OTP data at block3 of the card memory
     *
     * @param data 4 bytes of data
     * @see IUltralight#writeOTPBytes(byte[])
     */
    @Override
    public void writeOTPBytes(byte[] data) {
        if (data.length != 4) {
            throw new UsageException(decodeString('\0', 1335, 29).intern());
        }
        writePage(3, data);
    }

    /**
     * Checks if the card is a Ultralight T2T card
     *
     * @return 'true' if the card is T2T and 'false' if the card is any other
     * card type
     */
    @Override
    public boolean isT2T() {
        byte[] verCmdData;
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\ufa93', 31, 10).intern(), decodeString('\0', 1364, 6).intern());
        verCmdData = sendCommand(3);
        if (verCmdData == null)
            return false;

        if (verCmdData.length > 4) {
            return (boolean) (verCmdData[0] == (byte) 0xe1);
        }

        return false;
    }

    /**
     * @return provides total Memory of the card
     */
    @Override
    public int getTotalMemory() {
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\ufa93', 31, 10).intern(), decodeString('\ud38c', 1370, 16).intern());

        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\ufa93', 31, 10).intern(), decodeString('\0', 1386, 19).intern() + totalMemory);
        return totalMemory;
    }

    /**
     * @return provides available user memory
     */
    @Override
    public int getUserMemory() {
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\ufa93', 31, 10).intern(), decodeString('\u2391', 1405, 24).intern());
        return userMemory;
    }

    /**
     * <p>
     * Writes the NDEF message given to this method.
     * <p>
     * <b>Note:</b> The area where this method writes is determined by the
     * system, and it is recommended not to write using the methods
     * <code>write</code>. For Ultralight<b>
     *
     * @param message - a value set of data bytes to be written in the form of
     *                {@link INdefMessage} to the card memory
     */
    @Override
    public void writeNDEF(INdefMessage message) {
        if (cardType == CardType.Ultralight) {
            AnalyticsTracker.getInstance().sendEvent(decodeString('\u9f74', 1429, 65).intern());
        } else if (cardType == CardType.UltralightC) {
            AnalyticsTracker.getInstance().sendEvent(decodeString('\uc1c0', 1494, 67).intern());
        } else if ((cardType == CardType.UltralightEV1_11)
                || (cardType == CardType.UltralightEV1_21)) {
            AnalyticsTracker.getInstance().sendEvent(decodeString('\0', 1561, 69).intern());
        } else if (cardType == CardType.MIFAREUltralightAES) {
            AnalyticsTracker.getInstance().sendEvent(decodeString('\ucf97', 1630, 76).intern());
        }

        UltralightHelper.validateMessage(message, pageCountFor(cardType),
                isT2T());

        // Check the capability container state
        checkConfig();

        byte[] memData = read(3);
        int totalMemory = CustomModules.getUtility().bytesToInt(new byte[] { (byte) memData[2] }) * 8;
        UltralightHelper.validateLength(message.toByteArray().length,
                totalMemory);

        byte[] ndefMessage = message.toByteArray();

        byte[] header = { 0x03, (CustomModules.getUtility().intToBytes(ndefMessage.length, 1))[0] };

        byte[] requestData = CustomModules.getUtility().append(header, ndefMessage);
        totalMemory = pageCountFor(cardType);
        UltralightHelper.validateLength(requestData.length, totalMemory);

        // Append the terminator TLV if there is room for it
        if (requestData.length < totalMemory) {
            requestData = CustomModules.getUtility().append(requestData, new byte[] { (byte) 0xFE });
        }

        UltralightHelper.requireWithinLimit(requestData.length, totalMemory);

        // 4 bytes can be written on each page
        int noOfPages = requestData.length / 4;
        int dataIndex = 0;
        int pageCount = 0;
        for (int i = 0; i < noOfPages; i++, pageCount++) {
            writePage(ndefStartPage + pageCount, Arrays
                    .copyOfRange(requestData, dataIndex, dataIndex = dataIndex
                            + 4));
        }

        // Write the remaining bytes, zero-padded to a full page
        if ((requestData.length % 4) > 0) {
            byte[] remLessBytes = Arrays.copyOfRange(requestData,
                    requestData.length - (requestData.length % 4),
                    requestData.length);

            writePage(ndefStartPage + pageCount, Arrays.copyOfRange(
                    remLessBytes, 0, 4));
        }

        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\ufa93', 31, 10).intern(), decodeString('\uc3b6', 1706, 26).intern());
    }

    /**
     * <p>
     * Reads the NDEF message from the card memory.
     * <p>
     * <b>Note:</b> The area from where this method reads is determined by the
     * system, and it is recommended not to read using the methods
     * <code>read</code>. For Ultralight<b>
     *
     * @return a result set of data bytes in the form of {@link INdefMessage},
     * to be processed by the caller application
     */
    @Override
    public INdefMessage readNDEF() {
        if ((cardType == CardType.Ultralight)) {
            AnalyticsTracker.getInstance().sendEvent(decodeString('\u97d2', 1732, 64).intern());
        } else if ((cardType == CardType.UltralightC)) {
            AnalyticsTracker.getInstance().sendEvent(decodeString('\0', 1796, 66).intern());
        } else if ((cardType == CardType.UltralightEV1_11) ||
                (cardType == CardType.UltralightEV1_21)) {
            AnalyticsTracker.getInstance().sendEvent(decodeString('\u5790', 1862, 68).intern());
        }

        byte[] data = sendCommand(ndefStartPage);
        if (data[0] != 3) {
            throw new UsageException(decodeString('\0', 1930, 55).intern());
        }

        int length = CustomModules.getUtility().bytesToInt(new byte[] { (byte) data[1] });
        byte[] ndefMessage = null;
        int pageCount = 0;

        for (int i = 0; i < ((length + 2) / 16); i++, pageCount++) {
            // loop through entire NDEF message size and read four pages on each
            // read operation
            byte[] ndefPacket = sendCommand(getNdefStartPage()
                    + (pageCount * 4));
            ndefMessage = CustomModules.getUtility().append(ndefMessage, ndefPacket);
        }
        if (((length + 2) % 16) > 0) {
            // this condition is to check whether an extra read is needed
            byte[] ndefPacket = sendCommand(getNdefStartPage()
                    + (pageCount * 4));
            ndefMessage = CustomModules.getUtility().append(ndefMessage, ndefPacket);
        }

        INdefMessage message = new NdefMessageWrapper(Arrays.copyOfRange(
                ndefMessage, 2, length + 2));

        return message;
    }

    /**
     * @return {@link CardDetails} of the detected tag
     */
    @Override
    public CardDetails getCardDetails() {
        CardDetails cardDetails = new CardDetails();
        cardDetails.cardName = cardType.getTagName();
        getReader().getProtocolDetails();
        cardDetails.deliveryType = getDeliveryType();
        cardDetails.totalMemory = getTotalMemory();
        cardDetails.freeMemory = getUserMemory();
        return cardDetails;
    }

    /**
     * Formats the Ultralight card by clearing its data pages.
     */
    @Override
    public void format() {
        clear();
    }

    private int getNdefStartPage() {
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\ufa93', 31, 10).intern(), decodeString('\u7b49', 2034, 28).intern() + ndefStartPage);
        return ndefStartPage;
    }

    // Returns true if the page is outside 0..maxPage
    boolean isValidPage(int pageNo) {
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\ufa93', 31, 10).intern(), decodeString('\0', 2089, 44).intern() + pageNo);

        if (!(CustomModules.getUtility().checkRange(0, maxPage, pageNo))) {
            return true;
        }
        return false;
    }

    boolean isOutOfRange(int pageAddress) {
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\ufa93', 31, 10).intern(), decodeString('\ue058', 2133, 44).intern() + pageAddress);
        if ((!(CustomModules.getUtility().checkRange(minPage, maxUserPage, pageAddress)))) {
            return true;
        }
        return false;
    }

    void writePageVerified(int page, byte[] data) {
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\ufa93', 31, 10).intern(), decodeString('\0', 2278, 27).intern() + page + decodeString('\0', 2305, 6).intern() + CustomModules.getUtility().dumpBytes(data));
        if (!(page < minPage || page > maxUserPage)) {
            if (data.length != 4) {
                throw new UsageException(decodeString('\0', 1335, 29).intern());
            }
            modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\ufa93', 31, 10).intern(), decodeString('\0', 2311, 33).intern() + CustomModules.getUtility().dumpBytes(data));
            modules.getTransceive().apduExchange(CustomModules.getUtility().append((byte) 0xA2, (byte) page, data));
            byte[] verifyBytes = Arrays.copyOfRange(modules.getTransceive().apduExchange(CustomModules.getUtility().append((byte) 0x30, (byte) page)), 0, 4);

            modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\ufa93', 31, 10).intern(), decodeString('\ub8b5', 2344, 35).intern() + CustomModules.getUtility().dumpBytes(verifyBytes));
            if (!(Arrays.equals(data, verifyBytes))) {
                throw new NxpNfcLibException(decodeString('\0', 2379, 38).intern());
            }
            modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\ufa93', 31, 10).intern(), decodeString('\u5944', 2417, 22).intern());
        } else {
            String msg_ndef = String
                    .format(Locale.ENGLISH,
                            decodeString('\0', 2177, 101).intern(),
                            minPage, maxUserPage, ndefStartPage, lastPage);

            throw new UsageException(msg_ndef);
        }
    }

    private byte[] readBytes(int startPage, int pageLen) {
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\ufa93', 31, 10).intern(), decodeString('\ub435', 2439, 28).intern() + startPage + decodeString('\ua77a', 2467, 9).intern() + pageLen);

        byte[] finalMessage = null;
        int pageCount;
        for (pageCount = 0; pageCount < (pageLen / 4); pageCount++)
        {
            finalMessage = CustomModules.getUtility().append(finalMessage, read(startPage
                                + (pageCount * 4)));
        }

        if ((pageLen % 4) > 0) {
            finalMessage = CustomModules.getUtility().append(finalMessage, read(startPage
                                + (pageCount * 4)));
        }

        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\ufa93', 31, 10).intern(), decodeString('\0', 2476, 17).intern() + CustomModules.getUtility().dumpBytes(finalMessage));

        return finalMessage;
    }

    /**
     * Sets the three block-locking bits in lock byte 0 of page 2.
     */
    @Override
    public void lockBlockingOfAllStaticPagesAndCCPage() {
        byte[] tempLockByte = sendCommand(2);
        byte[] tempLockBytes = Arrays.copyOfRange(tempLockByte, 0,
                tempLockByte.length);
        tempLockBytes[2] |= 0x07;

        writePageVerified(2, Arrays.copyOfRange(tempLockBytes, 0, 4));
    }

    /**
     * Sets the lock bits of pages 3 to 15, blocking write access to them.
     */
    @Override
    public void makeCardReadOnly() {
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\ufa93', 31, 10).intern(), decodeString('\0', 2493, 23).intern());
        if (lockBytes == null) {
            lockBytes = sendCommand(2);
        }

        byte[] tempByte = lockBytes;
        byte[] tempByteArr = Arrays.copyOfRange(tempByte, 0,
                tempByte.length);
        tempByteArr[2] |= (byte) 0xf8;
        tempByteArr[3] |= (byte) 0xff;

        writePageVerified(2, Arrays.copyOfRange(tempByteArr, 0, 4));
        lockBytes = tempByteArr;
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\ufa93', 31, 10).intern(), decodeString('\u37f5', 2516, 30).intern());
    }

    /**
     * Sets the block-locking bits, see
     * {@link #lockBlockingOfAllStaticPagesAndCCPage()}.
     */
    @Override
    public void disableLockingAndConfiguration() {
        lockBlockingOfAllStaticPagesAndCCPage();
    }

    /**
     * Fetches the card's delivery type
     *
     * @return {@link String} indicating the delivery Type of the card
     */
    @Override
    public String getDeliveryType() {
        return deliveryType;
    }

    /**
     * @return the type of this card
     */
    @Override
    public CardType getType() {
        return cardType;
    }

    /**
     * <pre>
     * Read the UID of the tag from pages 0 and 1.
     *
     * Returns 7 bytes of UID (1 byte manufacture, 3 bytes serial, 3 bytes cascaded codes)
     * </pre>
     *
     * @return byte[] 7 bytes of UID (1 byte manufacture, 3 bytes serial, 3 bytes cascaded codes).
     */
    @Override
    public byte[] getManufacturerUID() {

        byte[] data = null;

        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\ufa93', 31, 10).intern(), decodeString('\uc440', 2546, 19).intern());
        data = sendCommand(0);
        if (data != null) {
            if (data.length > 8) {
                return CustomModules.getUtility().append(Arrays
                                .copyOfRange(data, 0, 3), Arrays
                                .copyOfRange(data, 4, 8));
            }
        }

        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\ufa93', 31, 10).intern(), decodeString('\u2f20', 2565, 28).intern()
                        + CustomModules.getUtility().dumpBytes(data));

        return data;
    }

    /**
     * Returns the memory size in bytes used for NDEF data of the given card type.
     *
     * @param cardType the card type
     * @return the memory size in bytes, 0 for unknown types
     */
    private static int pageCountFor(CardType cardType) {
        if (cardType == CardType.Ultralight) {
            return 48;
        } else if (cardType == CardType.UltralightC) {
            return 144;
        } else if (cardType == CardType.UltralightEV1_11) {
            return 48;
        } else if (cardType == CardType.UltralightEV1_21) {
            return 128;
        } else if (cardType == CardType.UltralightNano_40) {
            return 40;
        } else if (cardType == CardType.UltralightNano_48) {
            return 48;
        } else if (cardType == CardType.MIFAREUltralightAES) {
            return 144;
        }
        return 0;
    }

    private static char cryptTable[];
    private static long cryptKey;

    static {
        loadStrings();
    }

    private static String decodeString(char ch, int start, int length) {
        char chars[] = new char[length];
        for (int pos = 0; pos < length; pos++) {
            chars[pos] = (char) (cryptTable[start + pos] ^ (pos * cryptKey) ^ ch);
        }

        return new String(chars);
    }

    static void loadStrings() {
        try {
            char[] table = new char[2593];
            ByteBuffer.wrap(""
                    .getBytes("ISO-8859-1")).asCharBuffer().get(table, 0, 2593);
            cryptTable = table;
            cryptKey = 1136389923425768084L;
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }

}
