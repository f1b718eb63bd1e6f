/*
 * Pairs a CommandAPDU header with a communication mode for the command and one for the response.
 * Each mode is set and read on its own.
 */
package com.ralvelor.nfclib.desfire;

class MIFAREPrimeAPDU extends CommandAPDU {

    /**
     * Both modes stay null until their setters are called; neither constructor sets them.
     */
    private MFPCard.CommunicationMode responseCommunicationMode;
    private MFPCard.CommunicationMode commandCommunicationMode;

    MIFAREPrimeAPDU(final byte cla, final byte ins, final byte p1, final byte p2) {
        super(cla, ins, p1, p2);
    }

    MIFAREPrimeAPDU(final byte cla, final byte ins, final byte p1, final byte p2, final byte p3) {
        super(cla, ins, p1, p2, p3);
    }

    public void setResponseCommunicationMode( final MFPCard.CommunicationMode responseCommunicationMode) {
        this.responseCommunicationMode = responseCommunicationMode;
    }

    MFPCard.CommunicationMode getResponseCommunicationMode() {
        return responseCommunicationMode;
    }

    public void setCommandCommunicationMode( final MFPCard.CommunicationMode commandCommunicationMode) {
        this.commandCommunicationMode = commandCommunicationMode;
    }

    MFPCard.CommunicationMode getCommandCommunicationMode() {
        return commandCommunicationMode;
    }

}
