/*
 * Requests the card UID with 0x90 0x51, with no header or data. Authentication is required and
 * Encrypted mode is used in both directions. handleResponse keeps only the first seven bytes of
 * the card's reply.
 */
package com.ralvelor.nfclib.desfire;

import java.util.Arrays;

/**
 * Get the UID of the card.
 */
class MFPGetCardUIDCommand extends AbstractMIFAREPrimeCommand {

    /**
     * Null unless the response carried at least seven bytes.
     */
    private byte[] getCardUIDData;

    @Override
    public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat aFormat) {

        MIFAREPrimeAPDU anApdu = new MIFAREPrimeAPDU(
                (byte) 0x90,
                (byte) 0x51,
                (byte) 0x00, (byte) 0x00);

        return anApdu;
    }

    @Override
    public boolean isAuthenticationRequired() {
        return true;
    }

    @Override
    public MFPCard.CommunicationMode getCommandCommunicationMode(boolean isIsoReqd) {

        return MFPCard.CommunicationMode.Encrypted;
    }

    @Override
    public MFPCard.CommunicationMode getResponseCommunicationMode(boolean isIsoReqd) {

        return MFPCard.CommunicationMode.Encrypted;
    }

    @Override
    public Object returnResponse() {
        return getCardUIDData;
    }

    @Override
    public void handleResponse(ResponseAPDU aResponseAPDU) {

        Error.checkForISO7816Error(aResponseAPDU.getResponseCode());
        byte[] responseData = aResponseAPDU.getResponseData();

        // A longer payload is cut to bytes 0..6, so 8 returned bytes give a 7-byte UID. A null or
        // shorter payload leaves the field null, but the command is still marked finished.
        if (null != responseData && responseData.length >= 7) {
            getCardUIDData = Arrays.copyOfRange(responseData, 0, 7);
        }

        setExecutionOver(true);
    }

}
