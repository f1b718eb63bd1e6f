package com.ralvelor.nfclib.interfaces;

import com.ralvelor.nfclib.CardType;

/**
 * Methods common to all cards.
 */
public interface ICard {

	/**
	 * @return the delivery type of the card
	 */
	String getDeliveryType();

	/**
	 * @return the detected card type
	 */
	CardType getType();

	/**
	 * @return the total memory of the card in bytes
	 */
	int getTotalMemory();

	/**
	 * @return the UID of the card
	 */
	byte[] getUID();

	/**
	 * @return the manufacturer UID of the card
	 */
	byte[] getManufacturerUID();

	/**
	 * @return true if the card is an NXP card
	 */
	boolean isNXP();
}
