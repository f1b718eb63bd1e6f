/*
 * Builds the create-Transaction-MAC-file command, 0x90 0xCE. The header is the file number, then
 * the serialized file settings, then a key-type byte. The data is the key bytes followed by the
 * key version taken from the settings. The data is sent Encrypted and the response comes back
 * Plain, and authentication is required. The card's response data is stored for returnResponse.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

/**
 * Create Transaction MAC file.
 */
class MFPCreateTransactionMacFileCommand extends AbstractMIFAREPrimeCommand {

    private final byte mFileNumber;
    private final MFPDESFireFile.TransactionMACFileSettings mFileSettings;
    private final byte[] mKeyData;
    private byte[] createTmacResponse;

    /**
     * Parameterized Constructor.
     *
     * @param fileNumber   file number for new file to be created
     * @param fileSettings reference to transaction mac file settings.
     * @param keyData      Key data; the key version is taken from the file settings
     */
    MFPCreateTransactionMacFileCommand(int fileNumber,
                                       MFPDESFireFile.TransactionMACFileSettings fileSettings,
                                       byte[] keyData) {

        // The cast keeps only the low 8 bits, so 0x105 becomes file number 0x05.
        mFileNumber = (byte) fileNumber;
        mKeyData = keyData;
        mFileSettings = fileSettings;
    }

    @Override
    public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat aFormat) {

        MIFAREPrimeAPDU anApdu = new MIFAREPrimeAPDU((byte) 0x90,
                (byte) 0xCE,
                (byte) 0x00,
                (byte) 0x00);

        // The settings are serialized through the shared FileSettings helper, and the result goes
        // right after the file number.
        byte[] fileSettingBytes = MFPDESFireFile.FileSettings.toByteArray(mFileSettings);
        byte[] fileIDArray = {mFileNumber};
        byte[] fileIDAndFS = CustomModules.getUtility().append(new byte[][]{fileIDArray, fileSettingBytes});
        // Every key type other than AES is sent as 0x00.
        byte keyType = 0x00;

        if (mFileSettings.getKeyType() == MFPCard.KeyType.AES) {
            keyType = 0x02;
        }

        // The header becomes [fileNo, settings..., keyType]. For example, file 0x0F with an AES
        // key gives 0x0F, the settings bytes, then 0x02.
        byte[] headerAndKeyType = CustomModules.getUtility().append(fileIDAndFS, keyType);

        anApdu.setCommandHeader(headerAndKeyType);

        // The key version is appended after the key bytes, so a 16-byte key gives 17 data bytes.
        byte[] keyDataArr = CustomModules.getUtility().append(mKeyData, mFileSettings.getTmKeyVersion());

        anApdu.setCommandData(keyDataArr);

        return anApdu;
    }

    @Override
    public boolean isAuthenticationRequired() {
        return true;
    }

    @Override
    public MFPCard.CommunicationMode getCommandCommunicationMode(boolean isIsoReqd) {
        // The command data carries the key bytes, and the command side is sent in Encrypted mode.
        return MFPCard.CommunicationMode.Encrypted;
    }

    @Override
    public MFPCard.CommunicationMode getResponseCommunicationMode(boolean isIsoReqd) {
        return MFPCard.CommunicationMode.Plain;
    }

    @Override
    public void handleResponse(ResponseAPDU aResponseAPDU) {

        Error.checkForISO7816Error(aResponseAPDU.getResponseCode());
        createTmacResponse = aResponseAPDU.getResponseData();
        setExecutionOver(true);
    }

    @Override
    public Object returnResponse() {
        return createTmacResponse;
    }
}
