package com.ralvelor.nfclib.desfire;

/**
 * Key settings of a DESFire EV1 application.
 */
public abstract class EV1KeySettings {

	/**
	 * @return the key settings in byte array format
	 */
	public abstract byte[] toByteArray();
}
