/*
 * Packs a DF name and an optional ISO file ID into a fixed 19-byte block, once at construction,
 * and sends it under header byte 0x06. The command always requires authentication. The request is
 * sent Encrypted and the reply is read Plain. The response is only checked for an ISO 7816 error
 * status, and returnResponse gives null.
 */
package com.ralvelor.nfclib.desfire;

import java.util.Arrays;

class DESFireLightSetDFNameConfigurationCommand extends AbstractMIFAREPrimeCommand {
    private final byte[] dfName;
    private final byte[] mData;
    private final byte[] isoFileID;

    /**
     * Instantiates a new DESFire light SetDFNameConfiguration command.
     *
     * @param dfName    the DF name
     * @param isoFileID the ISO file ID, may be null
     */
    DESFireLightSetDFNameConfigurationCommand(byte[] dfName, byte[] isoFileID) {
        super();
        this.dfName = dfName;
        this.isoFileID = isoFileID;
        // This must come after the two assignments above, because constructData reads both fields.
        this.mData = constructData();
    }

    @Override
    public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat apduFormat) {
        MIFAREPrimeAPDU apdu = new MIFAREPrimeAPDU((byte) 0x90, (byte) 0x5C, (byte) 0x00,
                (byte) 0x00);
        apdu.setCommandHeader(new byte[]{0x06});
        apdu.setCommandData(mData);
        return apdu;
    }

    @Override
    public boolean isAuthenticationRequired() {
        return true;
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

    private byte[] constructData() {
        // Byte 0 holds the name length, with bit 0x80 set when an ISO file ID is present. Bytes 1
        // to 16 take the name, and bytes 17 and 18 take the file ID. For example, a 7-byte name
        // with a file ID gives byte 0 = 0x80 | 0x07 = 0x87.
        byte[] bytes = new byte[19];
        Arrays.fill(bytes, (byte) 0x00);
        if (this.isoFileID != null) {
            bytes[0] |= (byte) 0x80;
        }
        bytes[0] |= (byte) dfName.length;
        System.arraycopy(this.dfName, 0, bytes, 1, dfName.length);
        // When isoFileID is null, bytes 17 and 18 keep their zero fill.
        if (this.isoFileID != null) {
            System.arraycopy(this.isoFileID, 0, bytes, 17, isoFileID.length);
        }
        return bytes;
    }
}
