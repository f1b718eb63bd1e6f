/*
 * Shares one logger across this package through a single instance created when the class loads. It
 * starts with CustomModules.getLogger(), and setLogger replaces it for every later getLogger
 * caller.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ILogger;

/**
 * Holds the logger used by the MIFARE Prime classes.
 */
final class DESFireLightContext {

	private static final DESFireLightContext INSTANCE = new DESFireLightContext();

	private ILogger logger = CustomModules.getLogger();

	static DESFireLightContext getInstance() {
		return INSTANCE;
	}

	ILogger getLogger() {
		return logger;
	}

	void setLogger(ILogger logger) {
		this.logger = logger;
	}
}
