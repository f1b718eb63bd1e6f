/*
 * Declares the operations of an NTAG 424 DNA card. These cover EV2 and LRP authentication, each
 * split into a first and a non-first step, card configuration setters and key management. Also
 * declared are file settings, native and ISO data access, the signature and originality checks,
 * MAC verification for secure dynamic messaging in AES and LRP mode, and NDEF reading and writing.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.interfaces.ICard;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.ndef.INdefMessage;

/**
 * This is the Public Interface class for NTAG 424 DNA with all the functionalities
 * which are supported by this card
 */
public interface INTAG424DNA extends ICard {

    public IReader getReader();

    /**
     * The PCD capabilities array is passed only with the first authentication step; the non-first
     * variant takes just the key number and key.
     */
    public void authenticateEV2First(int keyNumber, IKeyData keyData, byte[] pcdCapabilities);

    public void authenticateEV2NonFirst(int keyNumber, IKeyData keyData);

    /**
     * The LRP variants take the key as raw bytes rather than IKeyData.
     */
    public void authenticateLRPFirst(int keyNumber, byte[] keyData, byte[] pcdCapabilities);

    public void authenticateLRPNonFirst(int keyNumber, byte[] keyData);

    public byte[] getVersion();

    public void setPICCConfiguration(boolean isRandomIDEnabled);

    public void setSecureMessagingConfig(boolean createFIDEnabled);

    public void setCapabilityData(boolean writeEnabled, byte[] capabilityData);

    public void setFailedAuthenticationCounterConfiguration(boolean enabled, int authFailureCounter, int resetInterval);

    public void setHardwareConfiguration(MFPCard.HardwareOption option);

    public void changeKey(int cardKeyNumber, byte[] authenticationKey, byte[] newKey, byte keyVersion);

    public byte getKeyVersion(int keyNumber);

    public void changeFileSettings(int fileNumber, NTAG424DNAFileSettings dnaFileSettings);

    public NTAG424DNAFileSettings getFileSettings(int fileNumber);

    /**
     * Three read overloads: one with no settings, one given an NTAG424DNAFileSettings, and one
     * with an explicit communication mode plus the two key number bytes.
     */
    public byte[] readData(int fileNumber, int offset, int length);

    public byte[] readData(int fileNumber, int offset, int length, NTAG424DNAFileSettings fileSettings);

    public byte[] readData(int fileNumber, int offset, int length, MFPCard.CommunicationMode communicationMode,
                           byte keyNumberCAR, byte keyNumberRW);

    /**
     * The write overloads mirror the read ones: no settings, a file settings object, or a
     * communication mode with the same two key number bytes.
     */
    public void writeData(int fileNumber, int offset, byte[] dataToWrite);

    public void writeData(int fileNumber, int offset, byte[] dataToWrite, NTAG424DNAFileSettings fileSettings);

    public void writeData(int fileNumber, int offset, byte[] dataToWrite, MFPCard.CommunicationMode communicationMode,
                          byte keyNumberCAR, byte keyNumberRW);

    public void isoSelectPICC();

    public byte[] isoSelectApplicationByDFName(byte[] dfName);

    /**
     * Both ISO select variants return the response bytes, while isoSelectPICC returns nothing.
     */
    public byte[] isoSelectApplicationByFileID(byte[] appFileID);

    public byte[] isoReadBinary(int offset, int length);

    public byte[] isoReadBinary(byte[] fileIdentifier, int offset, int length);

    public void isoUpdateBinary(byte[] fileIdentifier, int offset, byte[] dataToWrite);

    public byte[] readSignature();

    public byte[] getFileCounters(int fileNumber);

    /**
     * Takes the UID, the file read parameters, the read counter, the MAC input and the MAC to
     * compare, and reports the result as a boolean; the LRP variant has the same parameters.
     */
    public boolean verifySecureDynamicMessagingMacWithAESMode(byte[] uidData, byte[] fileReadParameters,
                                                              byte[] sdmReadCounterData, byte[] macInputData, byte[] macData);

    public boolean verifySecureDynamicMessagingMacWithLRPMode(byte[] uidData, byte[] fileReadParameters,
                                                              byte[] sdmReadCounterData, byte[] macInputData, byte[] macData);

    public byte[] getCardUID();

    public boolean doOriginalityCheck();

    public void writeNDEF(INdefMessage ndef);

    public INdefMessage readNDEF();
}
