package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.interfaces.IKeyData;

/**
 * This is the Public Interface class for DESFire EV3 card with all the functionalities
 * which are supported by this card
 */

public interface IDESFireEV3 extends IDESFireEV2 {

    public void proximityCheckEV3(IKeyData key, int selectedKeyType);

    public void createApplication(byte[] appId, EV3ApplicationKeySettings applicationKeySettings);

    public void deleteApplication(byte[] appId, IKeyData authKeyData, KeyType authKeyType);

    public void deleteApplication(int iid, IKeyData authKeyData, KeyType authKeyType);

    public void createApplication(byte[] appId, EV3ApplicationKeySettings applicationKeySettings,
                                  byte[] DFName, byte[] isoFileId);


    /**
     * Gets the file counters.
     *
     * @param fileNo the file no
     * @return the file counters
     */
    public byte[] getFileCounters(int fileNo);

    /**
     * Change DES fire file settings using the provided file settings.
     *
     * @param fileNo       the file no
     * @param fileSettings the file settings
     */
    public void changeDESFireEV3FileSettings(int fileNo, DESFireEV3File.EV3FileSettings fileSettings);

    public DESFireEV3File.EV3FileSettings getDESFireEV3FileSettings(int fileNo);


    /**
     * Update records.
     *
     * @param fileNo   the file no
     * @param recordNo the record no
     * @param offset   the offset
     * @param data     the data
     */
    public void updateRecord(int fileNo, int recordNo, int offset, byte[] data);

    public void updateRecord(int fileNo, int recordNo, int offset, byte[] data, IDESFireEV1.CommunicationType commType);


    /**
     * Verify secure dynamic messaging MAC with AES mode.
     *
     * @param key        the key
     * @param rndC       the rnd c
     * @param rndR       the rnd r
     * @param response   the response
     * @param transferId the transfer id
     * @return true, if successful
     */
    public boolean verifySecureDynamicMessagingMacWithAESMode(byte[] key, byte[] rndC, byte[] rndR, byte[] response, byte[] transferId);


    /**
     * Create file.
     *
     * @param fileNo       the file no
     * @param fileSettings the file settings
     */
    public void createFile(int fileNo, DESFireEV3File.EV3FileSettings fileSettings);

    public void createFile(int fileNo, byte[] ISOFileID, DESFireEV3File.EV3FileSettings fileSettings);


    /**
     * Derives a NXP DAM key from the auth key provided and the master cryptogram.
     *
     * @param authKey          the auth key
     * @param masterCryptogram the master cryptogram
     * @return the derived key
     */
    public IKeyData getDerivedNXPDAMKey(IKeyData authKey, byte[] masterCryptogram);


    public byte[] generateMISmartAppMAC(byte[] appId, EV3ApplicationKeySettings appKeySettings, MISmartApplicationSettings misAppSettings,
                                        byte[] applicationKey, IKeyData key, KeyType keyType);

    public byte[] generateMISmartAppMAC(byte[] appId, EV3ApplicationKeySettings appKeySettings, MISmartApplicationSettings misAppSettings,
                                        byte[] applicationKey, IKeyData key, KeyType keyType, byte[] applicationData, byte[] applicationVersion);

    public void createMISmartApplication(byte[] appId, EV3ApplicationKeySettings appKeySettings, MISmartApplicationSettings misAppSettings,
                                         byte[] applicationKey, byte[] mac);

    public void createMISmartApplication(byte[] appId, EV3ApplicationKeySettings appKeySettings, MISmartApplicationSettings misAppSettings,
                                         byte[] applicationKey, byte[] mac, byte[] applicationData, byte[] applicationVersion);


    public void formatT4T();
}
