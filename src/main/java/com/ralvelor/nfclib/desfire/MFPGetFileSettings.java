/*
 * Builds a command APDU with class byte 0x90, instruction 0xF5 and the file number as its only
 * header byte, then keeps the raw reply data for the caller. Both communication modes follow the
 * MAC flag passed in, and no authentication is required. returnResponse yields null until
 * handleResponse has run.
 */
package com.ralvelor.nfclib.desfire;

class MFPGetFileSettings extends AbstractMIFAREPrimeCommand
{
    private final int fileNumber;
    private byte[] responseBytes;

    MFPGetFileSettings(int fileNumber)
    {
        this.fileNumber = fileNumber;
    }

    @Override
    public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat aPDUFormat)
    {
        MIFAREPrimeAPDU mifarePrimeAPDU = new MIFAREPrimeAPDU((byte) 0x90, (byte) 0xF5, (byte) 0, (byte) 0);
        // The int file number is cast to a byte, so only its low eight bits are sent; for example,
        // 0x105 goes out as 0x05.
        mifarePrimeAPDU.setCommandHeader(new byte[]{(byte) fileNumber});
        return mifarePrimeAPDU;
    }

    @Override
    public MFPCard.CommunicationMode getCommandCommunicationMode(boolean isMACUsedForAPDUTransmission)
    {
        if (isMACUsedForAPDUTransmission)
            return MFPCard.CommunicationMode.MAC;
        else
            return MFPCard.CommunicationMode.Plain;
    }

    @Override
    public MFPCard.CommunicationMode getResponseCommunicationMode(boolean isMACUsedForAPDUTransmission)
    {
        if (isMACUsedForAPDUTransmission)
            return MFPCard.CommunicationMode.MAC;
        else
            return MFPCard.CommunicationMode.Plain;
    }

    @Override
    public Object returnResponse()
    {
        return responseBytes;
    }

    @Override
    public void handleResponse(ResponseAPDU responseAPDU)
    {
        // The status word is checked before the data is stored and execution is marked over.
        Error.checkForISO7816Error(responseAPDU.getResponseCode());
        responseBytes = responseAPDU.getResponseData();
        setExecutionOver(true);
    }

    @Override
    public boolean isAuthenticationRequired()
    {
        return false;
    }

}
