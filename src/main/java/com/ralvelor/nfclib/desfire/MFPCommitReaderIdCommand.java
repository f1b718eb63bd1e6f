/*
 * Builds the commit-reader-ID command with class byte 0x90 and instruction 0xC8, and sends the
 * given Transaction MAC Reader ID as the command data. Both directions use MAC mode, and the
 * command requires authentication. The card's response data is stored by handleResponse and handed
 * back by returnResponse.
 */
package com.ralvelor.nfclib.desfire;

/**
 * Commit reader ID command.
 */
class MFPCommitReaderIdCommand extends AbstractMIFAREPrimeCommand {

    /**
     * Kept exactly as the caller passed it and sent as the whole command data. The constructor
     * does not check its length.
     */
    private final byte[] mTMRI;
    /**
     * Null until handleResponse runs. After that it holds whatever data bytes the card returned.
     */
    private byte[] commitReaderIdResponse;

    /**
     * Constructor.
     *
     * @param tmri Transaction MAC Reader ID.
     */
    MFPCommitReaderIdCommand(final byte[] tmri) {
        mTMRI = tmri;
    }

    @Override
    public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat aFormat) {
        MIFAREPrimeAPDU anMifarePrimeAPDU = new MIFAREPrimeAPDU(
                (byte) 0x90,
                (byte) 0xC8, (byte) 0x00, (byte) 0x00);

        anMifarePrimeAPDU.setCommandData(mTMRI);
        return anMifarePrimeAPDU;
    }

    @Override
    public MFPCard.CommunicationMode getCommandCommunicationMode(boolean isIsoReqd) {
        return MFPCard.CommunicationMode.MAC;
    }

    @Override
    public MFPCard.CommunicationMode getResponseCommunicationMode(boolean isIsoReqd) {
        return MFPCard.CommunicationMode.MAC;
    }

    @Override
    public Object returnResponse() {
        return commitReaderIdResponse;
    }

    @Override
    public void handleResponse(ResponseAPDU aResponseAPDU) {
        // The status word is checked before the command is marked finished and before any response
        // data is stored.
        Error.checkForISO7816Error(aResponseAPDU.getResponseCode());
        setExecutionOver(true);
        commitReaderIdResponse = aResponseAPDU.getResponseData();
    }

    @Override
    public boolean isAuthenticationRequired() {
        return true;
    }
}
