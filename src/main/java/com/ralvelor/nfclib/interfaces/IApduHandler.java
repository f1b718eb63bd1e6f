package com.ralvelor.nfclib.interfaces;

/**
 * Exchanges APDUs with the card through a reader.
 */
public interface IApduHandler {

	/**
	 * Sends the command to the card and returns its response.
	 * @param command command bytes
	 * @return response bytes
	 */
	byte[] apduExchange(byte[] command);

	/**
	 * @return the reader the commands go through
	 */
	IReader getReader();
}
