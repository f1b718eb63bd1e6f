package com.ralvelor.nfclib.desfire;

/**
 * Executes the MIFARE Prime commands: applies the secure messaging of the current session and
 * exchanges the command APDUs with the PICC until the execution of the command is over.
 */
enum MIFAREPrimeCommandController {
	INS;

	Object executeCommand(IMIFAREPrimeCommand command) {
		MFPSecureMessagingManager manager = MFPSecureMessagingManager.getIns();
		// The authentication state is read again on every pass, so each frame takes the
		// communication modes for the current state. The loop ends only when the command reports
		// that execution is over.
		do {
			boolean isAuthenticated = manager.isAuthenticated();
			MIFAREPrimeAPDU apdu = command.generateAPDU(MFPCard.APDUFormat.Short);
			apdu.setCommandCommunicationMode(command.getCommandCommunicationMode(isAuthenticated));
			apdu.setResponseCommunicationMode(command.getResponseCommunicationMode(isAuthenticated));
			IMFPSecureMessagingType secureMessaging = manager.getSecureMessagingType();
			// The secure messaging type is also fetched per pass, and the same type wraps the
			// command and unwraps its response.
			ResponseAPDU response = ChainingAwareMIFAREAPDUHandler.INS
					.transceive(secureMessaging.encipherCommunicationData(apdu));
			command.handleResponse(secureMessaging.decipherCommunicationData(apdu, response));
		} while (!command.isExecutionOver());
		return command.returnResponse();
	}
}
