package com.ralvelor.nfclib.desfire;

/**
 * DESFire EV1 whose authentication challenge is predictable from the virtual card UID, the AID and the
 * authentication counter.
 */
public interface IDESFireEV1PredictableChallenge extends IDESFireEV1 {

	public void setVCUID(byte[] id);

	public void setAID(byte[] id);

	public byte[] getAuthenticationCounter();

	/**
	 * The counter is given as raw bytes. Together with the VC UID and AID it is the input named
	 * for the challenge.
	 */
	public void setAuthenticationCounter(byte[] authenticationCounter);
}
