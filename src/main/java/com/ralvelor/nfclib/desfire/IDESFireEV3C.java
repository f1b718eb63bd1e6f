package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.interfaces.IKeyData;

/**
 * This is the Public Interface class for DESFire EV3C card with all the functionalities
 * which are supported by this card
 */
public interface IDESFireEV3C extends IDESFireEV3 {
    /**
     * Gets the MIFARE Classic Card State.
     *
     * @return Returns the MIFARE Classic card State.
     */
    public EV3CMFCState getMifareClassicCardState();

    /**
     * Change Picc to MIFARE Classic Card Killed State.
     *
     */
    public void changeToMFCStateKilled();

    public void changeDESFireEV3CFileSettings(int fileNo, DESFireEV3CFile.EV3CFileSettings fileSettings);

    public DESFireEV3CFile.EV3CFileSettings getDESFireEV3CFileSettings(int fileNo);



    /**
     * Get file counters.
     *
     * @param fileNo the file no
     * @return the file counters
     */
    @Override
    public byte[] getFileCounters(int fileNo);


    /**
     * Restricts update of file according to MIFARE Classic Mapping.
     *
     * @param eV3CMFCValuePairs the EV3C MFC value pairs
     * @param fileId   the file id
     * @param mXPValue the m X P value
     */
    public void restrictMFCUpdate(EV3CMFCValuePairConfiguration[] eV3CMFCValuePairs, byte[] fileId, byte[] mXPValue);

    /**
     * Restricts update of file according to MIFARE Classic Mapping.
     *
     * @param mfcBlockSettings the MFC Block Settings
     * @param fileId   the file id
     * @param mXPValue the m X P value
     */
    public void restrictMFCUpdate(EV3CMFCMappingBlockSettings[] mfcBlockSettings, byte[] fileId, byte[] mXPValue);


    public void createFile(int fileNo, DESFireEV3CFile.EV3CFileSettings fileSettings);

    public void createFile(int fileNo, byte[] ISOFileID, DESFireEV3CFile.EV3CFileSettings fileSettings);

    public void createMFCMapping(int fileNo, EV3CMFCMappingFileSettings fileSettings, EV3CMFCMappingBlockSettings[] blocksSettings, byte[] readKey, byte[] writeKey);

    public byte[] computeMFCLicenseMAC(byte[] licenseMacKey, byte[] uid, IKeyData keyData);

    public byte[] constructMFCLicense(EV3CMFCMappingBlockSettings[] blocksSettings);

    public void enableMFCLicenseMACKey(byte[] licenseMAC, byte[] macEncKey);

    public void restoreTransfer(int fileNo, int value, boolean commitReaderID, boolean useTMC);
}
