/*
 * Declares the operations of the NTAG 5 boost tag: short and extended block access, AFI, DSFID and
 * EAS handling, password, privacy and destroy commands, configuration, SRAM and I2C access,
 * inventory and state commands, and AES authentication. Most methods take a request flags byte
 * first. Extended variants carry block numbers and counts as byte arrays where the short ones use
 * single bytes. Every exception named in a throws clause extends NxpNfcLibException, a
 * RuntimeException, so callers are not forced to catch it.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.PICCException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ICard;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.ndef.INdefMessage;

/**
 * Interface which contains APIs for NTAG 5 boost tag.
 */
public interface INTAG5Boost extends ICard {
    int getBlocksize();

    int getNumBlocks();

    void writeNDEF(INdefMessage message);

    INdefMessage readNDEF();

    boolean isT5T();

    void formatT5T();

    void clear();

    byte[] readSingleBlock(byte flags, byte blockNumber);

    void writeSingleBlock(byte flags, byte blockNumber, byte[] data);

    void lockBlock(byte flags, byte blockNumber);

    byte[] readMultipleBlocks(byte flags, byte startBlockNumber, byte nBlocks);

    void writeAFI(byte flags, byte afi);

    byte readAFI(byte flags);

    void lockAFI(byte flags);

    void writeDSFID(byte flags, byte dsfid);

    void lockDSFID(byte flags);

    byte readDSFID(byte flags);

    byte[] getSystemInfo(byte flags);

    /**
     * Short form of the security status query; the extended form below takes array block numbers
     * and also lists UsageException.
     */
    byte[] getMultipleBlockSecurityStatus(byte flags, byte startBlockNumber, byte nBlocks)
            throws PICCException, InvalidResponseLengthException;

    byte[] fastReadMultiBlocks(byte flags, byte startBlockNumber, byte nBlocks);

    byte[] getSystemInfoExtended(byte flags, byte[] infoRequest);

    byte[] getExtendedMultipleBlockSecurityStatus(byte flags, byte[] startBlockNumber, byte[] nBlocks)
            throws PICCException, InvalidResponseLengthException, UsageException;

    byte[] fastReadMultiBlockExtended(byte flags, byte[] startBlockNumber, byte[] nBlocks);

    void setEAS(byte flags);

    void resetEAS(byte flags);

    void lockEAS(byte flags);

    byte[] setEASAlarm(byte flags, byte config, byte[] password);

    void setPasswordProtectEASAFI(byte flags);

    void writeEASId(byte flags, byte[] easId);

    byte[] readEASId(byte flags);

    byte[] getNXPSystemInfo(byte flags);

    byte[] getRandomNumber(byte flags);

    void setPassword(byte flags, byte identifier, byte[] password)
            throws UsageException, PICCException, InvalidResponseLengthException;

    void writePassword(byte flags, byte identifier, byte[] password)
            throws UsageException, PICCException, InvalidResponseLengthException;

    void lockPassword(byte flags, byte identifier);

    void destroy(byte flags, byte[] destroyPassword)
            throws UsageException, PICCException, InvalidResponseLengthException;

    void enablePrivacy(byte flags, byte[] privacyPassword)
            throws UsageException, PICCException, InvalidResponseLengthException;

    void enable64BitPasswordProtection(byte flags);

    byte[] readSignature(byte flags);

    void lockPageProtectionCondition(byte flags, byte startBlockNumber);

    IReader getReader();

    byte[] readConfiguration(byte flags, byte startBlockNumber, byte noOfBlocks);

    void writeConfiguration(byte flags, byte startBlockNumber, byte[] data);

    void pickRandomUID(byte flags);

    /**
     * First of two overloads: this one has no option byte, the next adds one before afi.
     */
    byte[] readInventory(byte flags, byte afi, byte maskLength, byte[] mask, byte firstBlock, byte numBlocks);

    byte[] readInventory(byte flags, byte option, byte afi, byte maskLength, byte[] mask, byte firstBlock,
            byte numBlocks);

    byte[] fastReadInventory(byte flags, byte option, byte afi, byte maskLength, byte[] mask, byte firstBlock,
            byte numBlocks);

    void stayQuiet(byte flags);

    /**
     * The two overloads differ only in whether the mask length is given explicitly.
     */
    byte[] inventory(byte flags, byte command, byte maskLength, byte[] mask);

    byte[] inventory(byte flags, byte command, byte[] mask);

    byte[] select(byte flags);

    byte[] resetToReady(byte flags);

    boolean isExtendedCommandsSupportEnabled(byte flags);

    boolean isExtendedCommandsSupportEnabledRegister(byte flags);

    boolean isLockBlockCommandSupportEnabled(byte flags);

    boolean isLockBlockCommandSupportEnabledRegister(byte flags);

    /**
     * Extended block commands take the block number as a byte array rather than a single byte.
     */
    byte[] readSingleBlockExtended(byte flags, byte[] blockNumber);

    void writeSingleBlockExtended(byte flags, byte[] blockNumber, byte[] data);

    void lockBlockExtended(byte flags, byte[] blockNumber);

    byte[] readMultiBlocksExtended(byte flags, byte[] startBlockNumber, byte[] nBlocks);

    byte[] readSRAM(byte flags, byte blockAddress, byte numBlocks);

    byte[] writeSRAM(byte flags, byte blockAddress, byte numBlocks, byte[] data);

    void writeI2C(byte flags, byte command, byte address, byte[] data);

    byte[] readI2C(byte flags, byte command, byte size);

    /**
     * Both authentications take key data and a key index, while readBuffer below takes key data
     * but no index.
     */
    void authenticateTAM(byte flags, IKeyData keyData, byte keyIndex);

    void authenticateMAM(byte flags, IKeyData keyData, byte keyIndex);

    void challenge(byte flags, byte keyIndex);

    byte[] readBuffer(byte flags, IKeyData keyData);

    byte[] parameterRequest(byte flags);

    void parameterSelect(byte flags, byte[] parameters);
}
