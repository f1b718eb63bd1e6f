/*
 * Declares what every ICODE tag offers: raw transceive, single block read and write, system
 * information, Type 5 tag formatting and NDEF access, plus CardDetails, a plain holder of tag
 * details.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.interfaces.ICard;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.ndef.INdefMessage;

/**
 * Operations shared by all ICODE tags.
 */
public interface IICodeBase extends ICard {
    IReader getReader();

    CardDetails getCardDetails();

    byte[] transceive(byte[] command);

    byte[] readSingleBlock(byte flags, byte blockNumber);

    void writeSingleBlock(byte flags, byte blockNumber, byte[] data);

    byte[] getSystemInfo(byte flags);

    void formatT5T();

    boolean isT5T();

    void writeNDEF(INdefMessage message);

    INdefMessage readNDEF();

    /**
     * Details of an ICODE tag.
     */
    class CardDetails {
        /**
         * Public mutable fields with no accessors or checks, read and set directly.
         */
        public String cardName;
        public byte[] cardSystemInfo;
        public CardType cardType;
        public String deliveryType;
        public byte dsfid;
        public int maxTranscieveLength;
        public byte nfcVResponseFlags;
        public byte[] uid;
        public int userMemory;
        public int vendorID;
    }
}
