package com.ralvelor.nfclib.desfire;

/**
 * Holds the enumerations shared by the MIFARE Prime (NTAG 424 DNA, DESFire Light) classes.
 */
public class MFPCard {

	/**
	 * Communication mode of a command, a response or a file.
	 */
	public enum CommunicationMode {
		/**
		 * validateCommunicationMode rejects Unknown. Null is rejected first, with its own message.
		 */
		Plain, MAC, Encrypted, Unknown
	}

	/**
	 * Format of the APDU (Short/Extended).
	 */
	public enum APDUFormat {
		Short, Extended
	}

	/**
	 * Authentication state of the secure messaging session.
	 */
	public enum AuthState {
		/**
		 * Unknown marks a state that matches none of the three session kinds.
		 */
		NoAuth, AESAuthMode, LRPAuthMode, Unknown
	}

	/**
	 * Hardware options of the PICC.
	 */
	public enum HardwareOption {
		StrongBackModulation
	}

	/**
	 * Key type of a transaction MAC file.
	 */
	public enum KeyType {
		AES, Unknown
	}

	/**
	 * Supported types of random ID.
	 */
	public enum RandomIDType {
		ISOCompliantRandomID, LegacyRandomID
	}
}
