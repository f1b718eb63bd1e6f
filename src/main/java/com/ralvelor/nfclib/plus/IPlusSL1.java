package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.classic.IMFClassic;
import com.ralvelor.nfclib.interfaces.IKeyData;

/**
 * MIFARE Plus card in security level 1: the MIFARE Classic operations and the SL1 AES card authentication.
 */
public interface IPlusSL1 extends IPlus, IMFClassic {
	SubType getPlusType();

	/**
	 * The key is the SL1 AES card authentication key.
	 */
	boolean doOriginalityCheck(IKeyData cardAuthKey);
}
