package com.ralvelor.nfclib.desfire;

/**
 * The Interface for MIFARE Prime Secure Messaging Type
 */
interface IMFPSecureMessagingType {

	public MIFAREPrimeAPDU encipherCommunicationData(MIFAREPrimeAPDU commandAPDU);

	public ResponseAPDU decipherCommunicationData(MIFAREPrimeAPDU commandAPDU, ResponseAPDU responseAPDU);

}
