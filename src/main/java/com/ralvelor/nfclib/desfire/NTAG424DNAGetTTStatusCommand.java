/*
 * Reads the tag tamper status. The command header uses class 0x90 and instruction 0xF7, both
 * directions travel encrypted, and authentication must come first. handleResponse checks the
 * status code, wraps the response data in a TagTamper and marks execution over. returnResponse
 * hands back that object, which stays null until a response has been handled.
 */
package com.ralvelor.nfclib.desfire;

/**
 * Command to read Tag Tamper Status
 */
class NTAG424DNAGetTTStatusCommand extends AbstractMIFAREPrimeCommand {

    private TagTamper tagTamperStatus;

    //Overrides
    @Override
    public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat format) {
        return new MIFAREPrimeAPDU(
                (byte) 0x90,
                (byte) 0xF7,
                (byte) 0x00,
                (byte) 0x00
        );
    }

    @Override
    public MFPCard.CommunicationMode getCommandCommunicationMode(boolean extendedLength) {
        return MFPCard.CommunicationMode.Encrypted;
    }

    @Override
    public MFPCard.CommunicationMode getResponseCommunicationMode(boolean extendedLength) {
        return MFPCard.CommunicationMode.Encrypted;
    }

    //Overrides
    @Override
    public void handleResponse(ResponseAPDU response) {
        // The status check runs before the data is wrapped, so a TagTamper is built only when it
        // passes.
        Error.checkForISO7816Error(response.getResponseCode());
        byte[] tagTamperInfo = response.getResponseData();
        tagTamperStatus = new TagTamper(tagTamperInfo);
        setExecutionOver(true);
    }

    @Override
    public Object returnResponse() {
        return tagTamperStatus;
    }

    @Override
    public boolean isAuthenticationRequired() {
        return true;
    }
}
