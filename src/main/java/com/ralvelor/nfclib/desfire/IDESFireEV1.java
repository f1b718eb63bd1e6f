package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.interfaces.ICard;
import com.ralvelor.nfclib.interfaces.IReader;

/**
 * Public interface of the DESFire EV1 card.
 */
public interface IDESFireEV1 extends ICard {

	/**
	 * Command set used to talk to the card: native DESFire frames or native commands wrapped in ISO 7816 APDUs.
	 */
	public enum CommandSet {
		Native, ISO
	}

	/**
	 * Communication type of a command, a response or a file.
	 */
	public enum CommunicationType {
		Plain, MACed, Enciphered;

		/**
		 * Returns the communication type of the communication settings byte of a file.
		 * @param commSettings communication settings byte as read from the card
		 * @return the communication type
		 */
		public static CommunicationType get(byte commSettings) {
			// Only the two low bits count, and the upper bits are ignored. Example: 0x83 gives
			// Enciphered. Both 0x00 and 0x02 give Plain.
			switch (commSettings & 0x03) {
			case 0x01:
				return MACed;
			case 0x03:
				return Enciphered;
			default:
				return Plain;
			}
		}
	}

	/**
	 * Authentication type: native (legacy DES), ISO (3DES) or AES.
	 */
	public enum AuthType {
		Native, ISO, AES
	}

	public IReader getReader();

	/**
	 * @return the version data of the card (hardware, software and production data, 28 bytes)
	 */
	public byte[] getVersion();

	public void setCommandSet(CommandSet commandSet);
}
