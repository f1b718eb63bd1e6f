package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.interfaces.ILogger;

/**
 * Resets the record file, emptying its contents.
 */
@SuppressWarnings("java:S1165")
class MFPClearRecordFileCommand extends AbstractMIFAREPrimeCommand {
	/**
	 * Communication mode
	 */
	private final MFPCard.CommunicationMode commMode;
	/**
	 * Read right
	 */
	private final byte readAccess;
	/**
	 * Read/Write right
	 */
	private final byte readWriteAccess;
	/**
	 * Write right
	 */
	private final byte writeAccess;
	/**
	 * Logger instance
	 * for debugging purpose
	 */
	private final ILogger mLogger;	
	/**
	 * File number
	 */
	private final int fileNumber;
	/**
	 * Response data as array of bytes
	 */
	private byte[] responseData;
	
	MFPClearRecordFileCommand(int fileNumber, MFPCard.CommunicationMode commMode, byte readAccess, byte readWriteAccess,
			byte writeAccess) {
		super();
		this.responseData = null;
		this.fileNumber = fileNumber;
		this.commMode = commMode;
		this.readAccess = readAccess;
		this.readWriteAccess = readWriteAccess;
		this.writeAccess = writeAccess;
		this.mLogger = DESFireLightContext.getInstance().getLogger();
	}
	/**
	 * Function to generate raw APDU
	 * @param format APDU format - Extended/Short
	 * @return generated APDU
	 */
	@Override
	public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat format) {
		MIFAREPrimeAPDU apdu = new MIFAREPrimeAPDU((byte)0x90, (byte)0xEB, (byte)0x0, (byte)0x0);
		apdu.setCommandHeader(new byte[] {(byte) fileNumber });
		return apdu;
	}
	/**
	 * Handles response from the card
	 * @param response raw Response APDU
	 */
	@Override
	public void handleResponse(ResponseAPDU response) {
		logDebug(decodeString("", new int[] {}, true).intern() + response);	
		Error.checkForISO7816Error(response.getResponseCode());
		responseData = response.getResponseData(); 
		setExecutionOver(true);

	}
	/**
	 * Function to check if the command requires authentication
	 * @return true if authentication is required, else false
	 */
	@Override
	public boolean isAuthenticationRequired() {
		return (readWriteAccess != 0x0E) && !((readAccess == 0x0E) && (writeAccess == 0x0E));

	}
	/**
	 * Function to retrieve communication mode for Command
	 * @param isAuthPiccRequired True if PICC authentication is required, else False
	 * @return communication mode
	 */
	@Override
	public MFPCard.CommunicationMode getCommandCommunicationMode(boolean isAuthPiccRequired) {
		return isAuthenticationRequired() == true ? commMode : MFPCard.CommunicationMode.Plain;
	}
	/**
	 * Function to retrieve communication mode for Response
	 * @param isAuthPiccRequired  True if PICC authentication is required, else False
	 * @return communication mode
	 */
	@Override
	public MFPCard.CommunicationMode getResponseCommunicationMode(boolean isAuthPiccRequired) {
		return isAuthenticationRequired() == true ? commMode : MFPCard.CommunicationMode.Plain;
	}
	/**
	 * Returns response data
	 * @return response data
	 */
	@Override
	public Object returnResponse() {
		return responseData;
	}
	
	/**
	 * Decodes an encoded string from the encoded character table
	 */
	private static String decodeString(String converted, int[] payload,boolean reversed)  {
		try {
			byte[] array;
			if (converted !=null) {
				array = converted.getBytes("ISO-8859-1");
			} else {
				array = null;
			}
			int offset = payload[0];
			int size  = payload[1];
			int modulo =  payload[2];
			int factor =  payload[3];
			char[] result = new char[size];
			System.arraycopy(encodedChars, offset, result, 0, size);
			
			if (array!=null) {
				char[] copy = new char[size];
				char x=0,c, d;
				 for (int i=0; i < size; i++) {
					 if (array[i] == 1) {
						 d = (char)((((c=result[i])<<1)+1) - x);
					 } else {
						 d = (char)(((c=result[i])<<1) - x);
					 }
					 copy[i] = d;
					 x = d;
				 }
				 result = copy;
			}

			if (factor > 0) {
				char[] out = new char[size];
				
				System.arraycopy(result, 0, out, 0, size);
				int rhs = size-factor;
				System.arraycopy(out,0,result, rhs ,factor);
				System.arraycopy(out, factor, result,0, rhs);
			}
			if (reversed) {
				char[] copy = new char[size];
				for (int i=0; i<size; i++ ) {
					copy[i] = result[size-i-1];
				}
				result  = copy;
			}
			if (modulo>0) {
				for (int i=0; i<size;i++) {
					result[i]-= payload[2];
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
	
	/**
	 * Sets information for logging   
	 * @param init initial information to be used for logging
	 */
	private  void logDebug(String init) {
		mLogger.log(ILogger.LogLevel.DEBUG, decodeString("",new int[] {}, false).intern(), init);		
	}
	
	private static char[] encodedChars = {};
}
