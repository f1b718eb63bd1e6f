package com.ralvelor.nfclib;

import android.nfc.Tag;

import com.ralvelor.nfclib.exceptions.NxpNfcLibException;

/**
 * Base of the card detectors: each one tells the card type of the tag it works on.
 */
abstract class BaseCardDetector {

	/**
	 * getTag and currentTag both return this field unchanged, so they give null until something
	 * assigns it.
	 */
	Tag tag;

	public abstract CardType detectCardType(CustomModules customModules) throws NxpNfcLibException;

	/**
	 * @return the tag the detector works on
	 */
	Tag getTag() {
		return tag;
	}

	Tag currentTag() {
		return getTag();
	}
}
