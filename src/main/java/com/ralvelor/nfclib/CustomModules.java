package com.ralvelor.nfclib;

import com.ralvelor.nfclib.defaultimpl.Crypto;
import com.ralvelor.nfclib.defaultimpl.NxpLogger;
import com.ralvelor.nfclib.interfaces.IApduHandler;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IUtility;

/**
 * Holds the support modules the card classes work with: the APDU handler that exchanges commands
 * with the tag, the crypto provider, the logger and the byte utilities.
 */
public class CustomModules {

	private static IUtility utility;
	private static ILogger logger = new NxpLogger();

	/**
	 * Null until setTransceive is called, and every DESFire exchange reads it.
	 */
	private IApduHandler transceive;
	/**
	 * Each instance gets its own Crypto, built from whatever the static utility holds when the
	 * instance is created.
	 */
	private ICrypto crypto = new Crypto(utility);

	public static IUtility getUtility() {
		return utility;
	}

	public static ILogger getLogger() {
		return logger;
	}

	public IApduHandler getTransceive() {
		return transceive;
	}

	public void setTransceive(IApduHandler transceive) {
		this.transceive = transceive;
	}

	public ICrypto getCrypto() {
		return crypto;
	}
}
