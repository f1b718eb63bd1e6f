package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

class DESFireLightSetCapabilityDataCommand extends AbstractMIFAREPrimeCommand {
    private final byte[] mData;

    /**
     * Instantiates a new DESFireLightSetCapabilityDataConfiguration command.
     *
     * @param usedMobile whether the mobile flag is set
     * @param bytes      capability data, first 2 bytes are used
     */
    public DESFireLightSetCapabilityDataCommand(boolean usedMobile, byte[] bytes) {
        super();
        mData = constructData(usedMobile, bytes);
    }

    @Override
    public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat apduFormat) {
        MIFAREPrimeAPDU apdu = new MIFAREPrimeAPDU((byte) 0x90, (byte) 0x5C, (byte) 0x00,
                (byte) 0x00);
        apdu.setCommandHeader(new byte[]{0x05});
        apdu.setCommandData(mData);
        return apdu;
    }

    @Override
    public MFPCard.CommunicationMode getCommandCommunicationMode(boolean isSigned) {
        return MFPCard.CommunicationMode.Encrypted;
    }

    @Override
    public MFPCard.CommunicationMode getResponseCommunicationMode(boolean secure) {
        return MFPCard.CommunicationMode.Plain;
    }

    @Override
    public void handleResponse(ResponseAPDU responseAPDU) {
        Error.checkForISO7816Error(responseAPDU.getResponseCode());
        setExecutionOver(true);
    }

    @Override
    public Object returnResponse() {
        return null;
    }

    @Override
    public boolean isAuthenticationRequired() {
        return true;
    }

    /**
     * Constructs the 10-byte command data.
     *
     * @param usedMobile whether the mobile flag is set
     * @param bytes      capability data, first 2 bytes are used
     * @return byte[] command data
     */
    private byte[] constructData(boolean usedMobile, byte[] bytes) {
        byte[] data = new byte[10];
        if (usedMobile) {
            data[4] = 0x02;
        }
        data[8] = bytes[0];
        data[9] = bytes[1];
        System.out.println(CustomModules.getUtility().byteToHexString(data));
        return data;
    }
}
