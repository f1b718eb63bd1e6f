/*
 * Sends an ISO 7816 SELECT with P1 0x00 for the identifier given to the constructor and returns
 * the response data. It uses plain mode and needs no authentication. Response handling matches the
 * DF-name select: clear the secure messaging session, check the status word, store the data and
 * mark execution finished.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

class MFPSelectApplicationOrFileCommand extends AbstractMIFAREPrimeCommand {
    private byte[] fileISOIdentifier;
    private byte[] responseBytes;

    MFPSelectApplicationOrFileCommand(byte[] fileISOIdentifier) {
        this.fileISOIdentifier = fileISOIdentifier;
    }

    @Override // com.ralvelor.nfclib.desfire.AbstractMIFAREPrimeCommand
    public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat apduWrappingRequired) {
        // The field is overwritten with the result of reverseBytes, so each call to generateAPDU
        // works on the output of the previous call rather than on the bytes given to the
        // constructor.
        this.fileISOIdentifier = CustomModules.getUtility().reverseBytes(this.fileISOIdentifier);
        // INS 0xA4 is SELECT; P1 0x00 selects by file identifier.
        MIFAREPrimeAPDU commandAPDU = new MIFAREPrimeAPDU((byte) 0, (byte) -92, (byte) 0, (byte) 0);
        commandAPDU.setCommandData(this.fileISOIdentifier);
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
        // Clearing comes before the status check, so a rejected select still ends the session.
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
