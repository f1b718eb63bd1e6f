/*
 * Sends an ISO 7816 SELECT by DF name for the name given to the constructor and returns the
 * response data bytes. Command and response both go in plain mode, and no authentication is
 * needed. Receiving the response first clears the secure messaging session, then checks the status
 * word, then stores the data and marks execution finished.
 */
package com.ralvelor.nfclib.desfire;

class MFPSelectApplicationByDFName extends AbstractMIFAREPrimeCommand {
    private final byte[] dfName;
    private byte[] responseBytes;

    MFPSelectApplicationByDFName(byte[] dfName) {
        this.dfName = dfName;
    }

    @Override // com.ralvelor.nfclib.desfire.AbstractMIFAREPrimeCommand
    public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat apduWrappingRequired) {
        // CLA 0x00, INS 0xA4 (SELECT), P1 0x04 to select by DF name, and P2 0x00.
        MIFAREPrimeAPDU commandAPDU = new MIFAREPrimeAPDU((byte) 0, (byte) -92, (byte) 4, (byte) 0);
        commandAPDU.setCommandData(this.dfName);
        return commandAPDU;
    }

    @Override // com.ralvelor.nfclib.desfire.AbstractMIFAREPrimeCommand
    public MFPCard.CommunicationMode getCommandCommunicationMode(boolean mfpFeatureEnabled) {
        return MFPCard.CommunicationMode.Plain;
    }

    @Override // com.ralvelor.nfclib.desfire.AbstractMIFAREPrimeCommand
    public MFPCard.CommunicationMode getResponseCommunicationMode(boolean mfpFeatureEnabled) {
        return MFPCard.CommunicationMode.Plain;
    }

    @Override // com.ralvelor.nfclib.desfire.AbstractMIFAREPrimeCommand
    public Object returnResponse() {
        return this.responseBytes;
    }

    @Override // com.ralvelor.nfclib.desfire.AbstractMIFAREPrimeCommand
    public void handleResponse(ResponseAPDU responseApdu) {
        // Runs before the status check, so the session is cleared whatever status the card
        // returns.
        MFPSecureMessagingManager.getIns().resetAuthStateAndClearSecureSessionData();
        Error.checkForISO7816Error(responseApdu.getResponseCode());
        this.responseBytes = responseApdu.getResponseData();
        setExecutionOver(true);
    }

    @Override // com.ralvelor.nfclib.desfire.AbstractMIFAREPrimeCommand
    public boolean isAuthenticationRequired() {
        return false;
    }
}
