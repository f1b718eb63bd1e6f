/*
 * Declares the operations of an NTAG 424 DNA TagTamper card. It has the same groups as the plain
 * NTAG 424 DNA interface but uses its own NTAG424DNATTFileSettings type. It adds a tag tamper
 * configuration call and a status query returning TagTamper. Several parameters are named and
 * ordered differently from that interface.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.interfaces.ICard;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.ndef.INdefMessage;

/**
 * This is the Public Interface class for NTAG 424 DNA TagTamper with all the functionalities
 * which are supported by this card
 */
public interface INTAG424DNATT extends ICard {

    public IReader getReader();

    public void authenticateEV2First(int keyNo, IKeyData keyData, byte[] pdcap2);

    public void authenticateEV2NonFirst(int keyNo, IKeyData keyData);

    /**
     * Here the LRP first step takes two byte arrays named pdcap1 and pdcap2, and the non-first
     * step one array named pdcap1, with no IKeyData.
     */
    public void authenticateLRPFirst(int keyNo, byte[] pdcap1, byte[] pdcap2);

    public void authenticateLRPNonFirst(int keyNo, byte[] pdcap1);

    public byte[] getVersion();

    public void setPICCConfiguration(boolean uidEnabled);

    /**
     * One call both switches tamper detection on or off and sets the temperature logging frequency
     * byte.
     */
    public void setTagTamperConfiguration(boolean enableTagTamperDetection, byte frequencyOfTemperatureLogging);

    public void setSecureMessagingConfig(boolean bEnable);

    public void setCapabilityData(boolean enable, byte[] pdCap2Data);

    public void setFailedAuthenticationCounterConfiguration(boolean enable, int invalidAttemptsThreshold,
                                                            int generatedCodeThreshold);

    public void setHardwareConfiguration(MFPCard.HardwareOption option);

    public void changeKey(int keyNo, byte[] oldKey, byte[] newKey, byte keyVersion);

    public byte getKeyVersion(int keyNo);

    public void changeFileSettings(int fileNo, NTAG424DNATTFileSettings settings);

    public NTAG424DNATTFileSettings getFileSettings(int fileNo);

    public byte[] readData(int fileNo, int offset, int length);

    public byte[] readData(int fileNo, int offset, int length, NTAG424DNATTFileSettings settings);

    /**
     * The explicit-mode read takes the read and read-write access bytes, while the matching write
     * below takes the write and read-write access bytes.
     */
    public byte[] readData(int fileNo, int offset, int length, MFPCard.CommunicationMode commMode,
                           byte readAccess, byte readWriteAccess);

    public void writeData(int fileNo, int offset, byte[] data);

    public void writeData(int fileNo, int offset, byte[] data, NTAG424DNATTFileSettings settings);

    public void writeData(int fileNo, int offset, byte[] data, MFPCard.CommunicationMode commMode,
                          byte writeAccess, byte readWriteAccess);

    public void isoSelectPICC();

    public byte[] isoSelectApplicationByDFName(byte[] dfName);

    public byte[] isoSelectApplicationByFileID(byte[] fileId);

    public byte[] isoReadBinary(int offset, int length);

    public byte[] isoReadBinary(byte[] fileId, int offset, int length);

    public void isoUpdateBinary(byte[] fileId, int offset, byte[] data);

    public byte[] readSignature();

    public byte[] getFileCounters(int fileNo);

    /**
     * The parameter order differs from the NTAG 424 DNA interface: the read counter comes second
     * and the file read data third, so calls cannot be copied across unchanged.
     */
    public boolean verifySecureDynamicMessagingMacWithAESMode(byte[] uid, byte[] sdmReadCounterOrTTReadCounter,
                                                              byte[] sdmFileRead, byte[] sdmMACInputOffset, byte[] mac);

    public boolean verifySecureDynamicMessagingMacWithLRPMode(byte[] uid, byte[] sdmReadCounterOrTTReadCounter,
                                                              byte[] sdmFileRead, byte[] sdmMacInputOffset, byte[] mac);

    /**
     * Returns the tag tamper state as a TagTamper object.
     */
    public TagTamper getTTStatus();

    public byte[] getCardUID();

    public boolean doOriginalityCheck();

    public void writeNDEF(INdefMessage ndefMessage);

    public INdefMessage readNDEF();
}
