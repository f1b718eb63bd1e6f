/*
 * Declares what a MIFARE Prime command object provides: APDUs built from the previous APDU's
 * format, response handling, a completion flag, a result as Object, and communication modes that
 * depend on authentication.
 */
package com.ralvelor.nfclib.desfire;

/**
 * The Interface for MIFARE Prime Command APIs
 */
interface IMIFAREPrimeCommand {

	public boolean isExecutionOver();
	
	public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat previousAPDUFormat);
	
	public void handleResponse(ResponseAPDU responseAPDU);
	
	public Object returnResponse();

	public MFPCard.CommunicationMode getCommandCommunicationMode(boolean isAuthenticated);
	
	public MFPCard.CommunicationMode getResponseCommunicationMode(boolean isAuthenticated);
	
	public boolean isAuthenticationRequired();
}
