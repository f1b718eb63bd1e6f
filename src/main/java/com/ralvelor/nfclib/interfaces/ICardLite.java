package com.ralvelor.nfclib.interfaces;

import com.ralvelor.nfclib.CardType;

/**
 * Reduced card interface: read, write and authenticate by block or page number.
 */
public interface ICardLite {

	/**
	 * block is a block or page number, depending on the card type.
	 */
	void write(int block, byte[] data);

	byte[] read(int block, int length);

	void authenticate(int block, byte[] key);

	CardType getCardType();

	IReader getReader();
}
