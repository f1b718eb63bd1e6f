package com.ralvelor.nfclib.plus;

/**
 * MIFARE Plus card in security level 0.
 */
public interface IPlusSL0 extends IPlus {
	/**
	 * Fields are listed in IPlus.CardDetails.
	 */
	CardDetails getCardDetails();
}
