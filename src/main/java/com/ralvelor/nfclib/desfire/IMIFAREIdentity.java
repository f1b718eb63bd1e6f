/*
 * Declares the card operations of a MIFARE identity application on top of ICard: authenticating
 * with a key number, selecting the application and virtual cards, reading tokens and UIDs, and
 * issuing, reading and committing transactions. Two nested holders carry data in and out.
 * CardDetails is a plain set of public fields for card facts, and IssueTransactionParams packs the
 * four byte arrays an issued transaction takes.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.interfaces.ICard;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IReader;

import java.util.Arrays;
import java.util.List;

public interface IMIFAREIdentity extends ICard{


	public class CardDetails {
		/**
		 * The numeric fields start at -1, the strings at "" and the arrays at null, marking values
		 * that have not been filled.
		 */
		public int vendorID = -1;
		public String cardName = "";
		public String deliveryType = "";
		public byte[] uid = null;
		public int maxTranscieveLength = -1;

		// Hardware information
		public int totalMemory = -1;
		public int majorVersion = -1; 
		public int minorVersion = -1;

		public byte[] atqa = null;			//ATQA :	Answer To Request Type A 
		/**
		 * Held as a short, which keeps the SAK value non-negative where a byte would turn values
		 * above 0x7F negative.
		 */
		public short sak = 0;			//SAK:		Select Acknowledge
		public byte[] historicalBytes = null;
	}

	public class IssueTransactionParams {
		private final byte[] posId;
		private final byte[] unixTime;
		private final byte[] gpsCoordinates;
		private final byte[] transactionSummary;

		public IssueTransactionParams(
				byte[] poSId,
				byte[] unixTime,
				byte[] gpsCoordinates, 
				byte[] transactionSummary) {
			super();

			// Each array is copied, so later changes to the caller's arrays do not reach this
			// object; a null argument throws NullPointerException when .length is read.
			this.posId = Arrays.copyOfRange(poSId, 0, poSId.length);
			this.unixTime = Arrays.copyOfRange(unixTime, 0, unixTime.length);
			this.gpsCoordinates = Arrays.copyOfRange(gpsCoordinates, 0, gpsCoordinates.length);
			this.transactionSummary = Arrays.copyOfRange(transactionSummary, 0, transactionSummary.length);
		}

		/**
		 * Returns the stored copy itself, so a caller that changes the returned array changes this
		 * object's contents.
		 */
		public byte[] getPosId() {
			return posId;
		}

		public byte[] getUnixTime() {
			return unixTime;
		}

		public byte[] getGpsCoordinates() {
			return gpsCoordinates;
		}

		public byte[] getTransactionSummary() {
			return transactionSummary;
		}
	}

	public void authenticate(int keyNo, IKeyData keyData);

	public List<byte[]> readOfflineTransaction();

	public void writeOfflineTransaction(IssueTransactionParams params);

	public IReader getReader();

	public CardDetails getCardDetails();

	// To select MIFARE Identity Application.
	public byte[] selectMIFAREIdentityAppAndReturnFCI();

	public byte[] selectVirtualCard(byte[] aid, IKeyData keyData, IKeyData issuerKey);

	public byte[] getApplicationUID(IKeyData challenge);
	
	public byte[] readMIFARESecureToken(IKeyData challenge, int lfi, int vi);

	public byte[] issueTransaction(IssueTransactionParams params);

	public MIFAREIdentityValidationAttributes getMIFAREIdentityValidationAttributes(IssueTransactionParams params, 
			IKeyData challenge, IKeyData issuerKey, int fileNo, int legacyInterval);
	
	public byte[] commitTransaction();

	public byte[] commitTranscation();
}
