/*
 * Declares what a MIFARE Classic card object offers: sector and block counts and conversions,
 * sector authentication with key A or key B, block reads and writes, the increment, decrement,
 * transfer and restore value operations, raw transceive, and identity data such as ATQA, SAK and
 * manufacturer data.
 */
package com.ralvelor.nfclib.classic;

import com.ralvelor.nfclib.interfaces.ICard;
import com.ralvelor.nfclib.interfaces.IReader;

/**
 * MIFARE Classic card operations.
 */
public interface IMFClassic extends ICard {
    boolean isFNUID(byte[] uid);

    boolean isRandomUID(byte[] uid);

    int getSectorCount();

    int getBlockCount();

    int getBlockCountInSector(int sectorIndex);

    int blockToSector(int blockIndex);

    int sectorToBlock(int sectorIndex);

    void authenticateSectorWithKeyA(int sectorIndex, byte[] key);

    void authenticateSectorWithKeyB(int sectorIndex, byte[] key);

    byte[] readBlock(int blockIndex);

    void writeBlock(int blockIndex, byte[] data);

    void increment(int blockIndex, int value);

    void decrement(int blockIndex, int value);

    void transfer(int blockIndex);

    void restore(int blockIndex);

    byte[] transceive(byte[] data);

    int getMaxTransceiveLength();

    void setAuthConfig(int blkNo, byte[] keyA, byte[] keyB, byte[] keyBAccess);

    void personalizedUid(byte magicEmulationCode);

    byte[] getATQA();

    short getSAK();

    byte[] getManufacturerData();

    /**
     * CardDetails has no constructor and public mutable fields, so any field not set by the
     * implementation stays null or zero.
     */
    CardDetails getCardDetails();

    IReader getReader();

    /**
     * Details of a MIFARE Classic card.
     */
    class CardDetails {
        public String cardName;
        public String deliveryType;
        public int maxTranscieveLength;
        public int totalMemory;
        public byte[] uid;
        public int vendorID;
    }
}
