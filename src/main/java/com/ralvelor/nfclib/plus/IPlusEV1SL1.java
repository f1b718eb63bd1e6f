package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.interfaces.IKeyData;

import java.util.Map;

/**
 * MIFARE Plus EV1 card in security level 1.
 */
public interface IPlusEV1SL1 extends IPlusSL1 {
	/**
	 * Only the key is passed; the card-side effect is left to the implementation.
	 */
	void switchToSL3(IKeyData diversifiedKey);

	/**
	 * Sectors are given either as a map from sector number to key, or as one sector with its key.
	 */
	void sectorSwitchToSL3(IKeyData diversifiedKey, Map<Integer, IKeyData> secondarySectorKeyMap);

	void sectorSwitchToSL3(IKeyData diversifiedKey, int firstSectorToAuth, IKeyData sectorKey);

	void sectorSwitchToSL1SL3Mix(IKeyData diversifiedKey, Map<Integer, IKeyData> secondarySectorKeyMap);

	void sectorSwitchToSL1SL3Mix(IKeyData diversifiedKey, int firstSectorToAuth, IKeyData sectorKey);

	byte[] getVersion();

	/**
	 * Enabling and disabling decide whether activateLayer4 may run.
	 */
	void enableLayer4Activation();

	void disableLayer4Activation();

	byte[] activateLayer4();

	/**
	 * @return the SL3 side of the card (e.g. for the sectors switched to SL3)
	 */
	IPlusEV1SL3 getSL3SectorHelper();

	void proximityCheck(IKeyData keyData, int timeOut);

	void isoSelect(byte[] dfName, IKeyData keyData);

	void isoExternalAuthenticate(IKeyData keyData);

	boolean doOriginalityCheck();
}
