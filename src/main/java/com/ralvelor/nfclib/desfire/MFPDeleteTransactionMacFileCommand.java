/*
 * Builds the delete-Transaction-MAC-file command, 0x90 0xDF, with the file number as its only
 * header byte. The command is sent with MAC, the response comes back Plain, and authentication is
 * required. The card's response data is stored for returnResponse.
 */
package com.ralvelor.nfclib.desfire;

/**
 * Command to delete Transaction MAC file.
 */
class MFPDeleteTransactionMacFileCommand extends AbstractMIFAREPrimeCommand {

    private final byte mFileNumber;
    private byte[] deleteTmacResponse;

    /**
     * Constructor.
     *
     * @param fileNumber file number to be deleted.
     */
    MFPDeleteTransactionMacFileCommand(int fileNumber) {
        // The cast keeps only the low 8 bits of fileNumber, so for example 0x1FF becomes file
        // number 0xFF.
        mFileNumber = (byte) fileNumber;
    }

    @Override
    public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat aFormat) {

        MIFAREPrimeAPDU anApdu = new MIFAREPrimeAPDU(
                (byte) 0x90,
                (byte) 0xDF,
                (byte) 0x00, (byte) 0x00);

        byte[] fileIdArr = {mFileNumber};

        // The file number travels in the command header and no command data is set.
        anApdu.setCommandHeader(fileIdArr);

        return anApdu;
    }

    @Override
    public boolean isAuthenticationRequired() {
        return true;
    }

    @Override
    public MFPCard.CommunicationMode getCommandCommunicationMode(boolean isIsoReqd) {
        return MFPCard.CommunicationMode.MAC;
    }

    @Override
    public MFPCard.CommunicationMode getResponseCommunicationMode(boolean isIsoReqd) {
        return MFPCard.CommunicationMode.Plain;
    }

    @Override
    public void handleResponse(ResponseAPDU aResponseAPDU) {

        Error.checkForISO7816Error(aResponseAPDU.getResponseCode());
        deleteTmacResponse = aResponseAPDU.getResponseData();
        setExecutionOver(true);
    }

    @Override
    public Object returnResponse() {
        return deleteTmacResponse;
    }

}
