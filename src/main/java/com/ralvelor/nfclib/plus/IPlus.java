package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.interfaces.ICard;

/**
 * MIFARE Plus card.
 */
public interface IPlus extends ICard {

	/**
	 * Security level of a MIFARE Plus card.
	 */
	enum SecurityLevel {
		/**
		 * readSecurityLevel returns UNKNOWN when the 0xAA probe gets no single-byte answer.
		 */
		SL0, SL1, SL3, UNKNOWN
	}

	/**
	 * Sub type of a MIFARE Plus card.
	 */
	enum SubType {
		UNKNOWN
	}

	/**
	 * Details of a MIFARE Plus card.
	 */
	class CardDetails {
		public int vendorID;
		public String deliveryType;
		public String cardName;
		public byte[] uid;
		public byte[] atqa;
		public short sak;
		public int maxTranscieveLength;
		public byte[] historicalBytes;
		public int totalMemory;
		public String securityLevel;
	}
}
