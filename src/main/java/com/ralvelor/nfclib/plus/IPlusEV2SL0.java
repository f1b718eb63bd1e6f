package com.ralvelor.nfclib.plus;

/**
 * MIFARE Plus EV2 card in security level 0.
 */
public interface IPlusEV2SL0 extends IPlusEV1SL0 {
	/**
	 * Same signature as IPlusEV2SL3.restore.
	 */
	void restore(boolean macOnResponse, int blockNumber);
}
