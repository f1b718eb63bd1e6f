package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;

/**
 * NTAG 413 DNA; the tag operations are those of {@link NTag413DNAHelper}.
 */
class NTag413DNA extends NTag413DNAHelper implements INTag413DNA {

	/**
	 * This constructor is package-private, so only classes in this package create instances.
	 */
	NTag413DNA(CustomModules customModules) {
		super(customModules);
	}

	@Override
	public CardType getType() {
		return CardType.NTag413DNA;
	}
}
