package com.ralvelor.nfclib.desfire;

/**
 * Secure messaging type of an unauthenticated session: commands and responses pass unchanged.
 */
class NoSecureMessaging implements IMFPSecureMessagingType {

	@Override
	public MIFAREPrimeAPDU encipherCommunicationData(MIFAREPrimeAPDU commandAPDU) {
		return commandAPDU;
	}

	@Override
	public ResponseAPDU decipherCommunicationData(MIFAREPrimeAPDU commandAPDU, ResponseAPDU responseAPDU) {
		// The command APDU is not used, and the response is returned exactly as received.
		return responseAPDU;
	}
}
