package com.ralvelor.nfclib.desfire;

/**
 * Base of the MIFARE Prime commands: holds whether the execution of the command is over.
 */
abstract class AbstractMIFAREPrimeCommand implements IMIFAREPrimeCommand {

	/**
	 * Stays false until a subclass calls setExecutionOver(true).
	 */
	private boolean executionOver;

	@Override
	public boolean isExecutionOver() {
		return executionOver;
	}

	void setExecutionOver(boolean executionOver) {
		this.executionOver = executionOver;
	}
}
