/*
 * Declares the operations of every MIFARE Ultralight variant: page reads and writes, page locking,
 * Type 2 Tag formatting, NDEF reading and writing, and the card details.
 */
package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.interfaces.ICard;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.ndef.INdefMessage;

/**
 * MIFARE Ultralight card operations.
 */
public interface IUltralight extends ICard {
    IReader getReader();

    byte[] read(int pageAddress);

    void write(int page, byte[] data);

    boolean isPageLocked(int pageAddress);

    void lockPage(int pageAddress);

    void blockStaticLocking(int pageAddress);

    byte[] readAll();

    void clear();

    void formatT2T();

    void formatT2T(int maxByte, byte version, byte readWriteAccess);

    void writeOTPBytes(byte[] data);

    boolean isT2T();

    int getUserMemory();

    void writeNDEF(INdefMessage message);

    INdefMessage readNDEF();

    CardDetails getCardDetails();

    void format();

    void lockBlockingOfAllStaticPagesAndCCPage();

    void makeCardReadOnly();

    void disableLockingAndConfiguration();

    /**
     * Details of a MIFARE Ultralight card.
     */
    class CardDetails {
        /**
         * Filled by getCardDetails; the variant classes count memory in bytes, for example 240
         * total and 144 user for UltralightAES.
         */
        public String cardName;
        public String deliveryType;
        public int freeMemory;
        public int totalMemory;
    }
}
