/*
 * Builds a file-counter query for one file, sending class byte -112 and instruction -10 with the
 * file number as the only header byte. The SDM read and counter access nibbles from the file
 * settings decide whether authentication is needed and which communication mode the command and
 * the response use. Only the first five bytes of the reply are kept.
 */
package com.ralvelor.nfclib.desfire;

import java.util.Arrays;

class NTAG424GetFileCounters extends AbstractMIFAREPrimeCommand {
	private final int fileNumber;
	private final MFPCard.CommunicationMode mCommunicationMode;
	private final byte sdmReadAccess;
	private final byte sdmCtrAccess;

	private byte[] getFileCounterResponse;

	NTAG424GetFileCounters(int fileNumber, NTAG424DNAFileSettings settings) {
		this.fileNumber = fileNumber;
		this.mCommunicationMode = settings.getCommunicationMode();
		byte[] sdmAccessRights = settings.getSdmAccessRights();
		// The read right comes from the upper nibble of the second access byte and the counter
		// right from the lower nibble of the first. For example, bytes {0x3E, 0x21} give read 2
		// and counter 14. The mask also removes sign extension from negative bytes.
		this.sdmReadAccess = (byte) ((sdmAccessRights[1] >> 4) & 15);
		this.sdmCtrAccess = (byte) (sdmAccessRights[0] & 15);
	}

	@Override
	public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat format) {
		MIFAREPrimeAPDU apdu = new MIFAREPrimeAPDU((byte) -112, (byte) -10, (byte) 0, (byte) 0);
		apdu.setCommandHeader(new byte[]{(byte) this.fileNumber});
		return apdu;
	}

	@Override
	public boolean isAuthenticationRequired() {
		// When either nibble is 14, no authentication is required, which matches the Plain modes
		// the two methods below return for the same case.
		return this.sdmReadAccess != 14 && this.sdmCtrAccess != 14;
	}

	@Override
	public MFPCard.CommunicationMode getCommandCommunicationMode(boolean flag) {

		if (this.sdmReadAccess != 14) {

			if (this.sdmCtrAccess != 14) {
				return this.mCommunicationMode;
			}
			return MFPCard.CommunicationMode.Plain;

		}

		return MFPCard.CommunicationMode.Plain;
	}

	@Override
	public MFPCard.CommunicationMode getResponseCommunicationMode(boolean flag) {
		if (!(this.sdmReadAccess == 14)) {

			if (this.sdmCtrAccess == 14) {
				return MFPCard.CommunicationMode.Plain;
			}

				return this.mCommunicationMode;
		}
		return MFPCard.CommunicationMode.Plain;
	}

	@Override
	public Object returnResponse() {

		return this.getFileCounterResponse;
	}

	@Override
	public void handleResponse(ResponseAPDU responseAPDU) {
		Error.checkForISO7816Error(responseAPDU.getResponseCode());
		byte[] responseData = responseAPDU.getResponseData();

		// Data shorter than five bytes leaves the earlier result in place, which is null for a new
		// command, but execution is still marked over.
		if (responseData != null && responseData.length >= 5) {
			this.getFileCounterResponse = Arrays.copyOfRange(responseData, 0, 5);
		}
		setExecutionOver(true);
	}
}
