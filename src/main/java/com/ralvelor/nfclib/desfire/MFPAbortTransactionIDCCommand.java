package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.interfaces.ILogger;

import java.util.Arrays;

/**
 * Corresponding APP Command:  AbortTransaction() 
 * Aborts a transaction from an ISO/IEC 14443 PCD
 */
@SuppressWarnings("java:S1165")
class MFPAbortTransactionIDCCommand extends AbstractMIFAREPrimeCommand {
	/**
	 * Logger instance
	* for debugging purpose
	 */
    private final ILogger mLogger = DESFireLightContext.getInstance().getLogger();
    /**
     * Function to generate raw APDU
     * @param format APDU format - Extended/Short
     * @return generated APDU
     */
	@Override
	public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat format) {

		return new MIFAREPrimeAPDU((byte)0x90, (byte)0xA7, (byte)0x0, (byte)0x0);
	}
	/**
	 * Function to check if the command requires authentication
	 * @return true if authentication is required, else false
	 */
	@Override
	public boolean isAuthenticationRequired() {
		return false;
	}
	/**
	 * Function to retrieve communication mode for Command
	 * @param isAuthPiccRequired True if PICC authentication is required, else False
	 * @return communication mode
	 */
	@Override
	public MFPCard.CommunicationMode getCommandCommunicationMode(boolean isAuthPiccRequired) {
		return isAuthPiccRequired ? MFPCard.CommunicationMode.MAC : MFPCard.CommunicationMode.Plain;
	}
	/**
	 * Function to retrieve communication mode for Response
	 * @param isAuthPiccRequired  True if PICC authentication is required, else False
	 * @return communication mode
	 */
	@Override
	public MFPCard.CommunicationMode getResponseCommunicationMode(boolean isAuthPiccRequired) {
		return isAuthPiccRequired ? MFPCard.CommunicationMode.MAC: MFPCard.CommunicationMode.Plain;
	}
	/**
	 * Returns response data
	 * @return response data
	 */
	@Override
	public Object returnResponse() {
		return null;
	}
	/**
	 * Handles response from the card
	 * @param response raw Response APDU
	 */
	@Override
	public void handleResponse(ResponseAPDU response) {
		Error.checkForISO7816Error(response.getResponseCode());
		logDebug(decodeString("", new int[] {}, true).intern() + Arrays.toString(response.getResponseCode()));	
		setExecutionOver(true);
	}
	/**
	 * Function to log debug messages
	 * @param debugInfo debug information to be logged
	 */
	private void logDebug(String debugInfo) {
		mLogger.log(ILogger.LogLevel.DEBUG, decodeString(null, new int[] {}, true).intern(), debugInfo);
		
	}

	/**
	 * Decodes an encoded string from the encoded character table
	 */
	private static String decodeString(String converted, int[] payload, boolean reversed) {
		try {
			byte[] array;
			if (converted != null) {
				array = converted.getBytes("ISO-8859-1");
			} else {
				array = null;
			}
			int offset = payload[0];
			int size = payload[1];
			int modulo = payload[2];
			int factor = payload[3];
			char[] result = new char[size];
			System.arraycopy(encodedChars, offset, result, 0, size);

			if (array != null) {
				char[] copy = new char[size];
				char x = 0, d;
				for (int i = 0; i < size; i++) {
					if (array[i] == 1) {
						d = (char) (((result[i] << 1) + 1) - x);
					} else {
						d = (char) ((result[i] << 1) - x);
					}
					copy[i] = d;
					x = d;
				}
				result = copy;
			}

			if (factor > 0) {
				char[] out = new char[size];

				System.arraycopy(result, 0, out, 0, size);
				int rhs = size - factor;
				System.arraycopy(out, 0, result, rhs, factor);
				System.arraycopy(out, factor, result, 0, rhs);
			}
			if (reversed) {
				char[] copy = new char[size];
				for (int i = 0; i < size; i++) {
					copy[i] = result[size - i - 1];
				}
				result = copy;
			}
			if (modulo > 0) {
				for (int i = 0; i < size; i++) {
					result[i] -= payload[2];
				}
			}
			return new String(result);
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	private static char[] encodedChars = {};
}
