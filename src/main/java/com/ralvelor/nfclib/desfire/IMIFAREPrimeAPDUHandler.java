package com.ralvelor.nfclib.desfire;

/**
 * The Interface for MIFARE Prime APDU Handler APIs
 */
interface IMIFAREPrimeAPDUHandler {

	public ResponseAPDU transceive(CommandAPDU capdu);
}
