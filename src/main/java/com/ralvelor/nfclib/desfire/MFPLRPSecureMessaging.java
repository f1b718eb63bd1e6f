/*
 * Wraps MIFARE commands and unwraps their responses for a session keyed with LRP. In Encrypted
 * mode, command data is padded and LRP-encrypted. Then, as in MAC mode, an 8-byte truncated CMAC
 * is appended, computed over the instruction byte, command counter, transaction identifier, header
 * and data. For MAC or Encrypted responses, the trailing 8-byte MAC is checked against one
 * computed over SW2, counter, transaction identifier and data, and Encrypted data is then
 * decrypted. The command counter lives in the shared MFPSecureSessionData, while the LRP
 * encryption counter is kept here and advanced per 16-byte block processed.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.SecurityException;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Responsible for MIFARE secure messaging with <code>LRP</code> session keys.
 *
 */
class MFPLRPSecureMessaging implements IMFPSecureMessagingType {

	private static final boolean enableAuthLogs = false;
	/**
	 * Shared with the session: supplies the command counter, transaction identifier and LRP master
	 * key, and its command counter is advanced by every non-null command passed through here.
	 */
	private final MFPSecureSessionData mSecureSessionData;
	/**
	 * Used here only for its block size and padding; the LRP cipher itself is built per call from
	 * the session key.
	 */
	private final ICryptoGram aesECBModeCryptoGram;
	private final ILogger mLogger;
	private static final String TAG = "MFPAESSecureMessaging";

	private static char[] encodedChars;
	private static long decodeMask;

	/**
	 * Counts 16-byte blocks already run through LRP encryption or decryption in this session, and
	 * is the counter value fed to each next LRP operation.
	 */
	private int encryptionDecryptionCounter;

	MFPLRPSecureMessaging(final MFPSecureSessionData mfpSecureSessionData, final ICryptoGram aesECBModeCryptoGram){
		this.mSecureSessionData = mfpSecureSessionData;
		this.aesECBModeCryptoGram = aesECBModeCryptoGram;
		this.mLogger = DESFireLightContext.getInstance().getLogger();

		// Encryption/decryption counter starts at 0
		this.encryptionDecryptionCounter = 0;
	}

	@Override
	public MIFAREPrimeAPDU encipherCommunicationData(final MIFAREPrimeAPDU pCmdAPDU) {
		logDebug(decodeString('\ue65d', 0, 32).intern());
		// Log arguments are still built on each call even though logDebug discards them.
		logDebug(decodeString('\0', 32, 13).intern()+ mSecureSessionData);

		if(pCmdAPDU == null)
		{
			logDebug(decodeString('\ub260', 45, 24).intern());
			return null;
		}

		logDebug(decodeString('\uf8be', 69, 26).intern() + mSecureSessionData.getCommandCounter() +
				decodeString('\u4d84', 95, 31).intern() + pCmdAPDU.getCommandCommunicationMode() );
		byte[] wholeCmdData;
		byte[] commandMacData;
		byte[] authenticatedMac;
		// Encrypted has no break, so after encrypting the data it falls through into MAC, and the
		// MAC is computed over the ciphertext.
		switch(pCmdAPDU.getCommandCommunicationMode())
		{
			case Encrypted:
			{

				if(pCmdAPDU.getCommandData() != null)
				{
					logDebug(decodeString('\ufdcb', 126, 17).intern() + CustomModules.getUtility().byteToHexString(pCmdAPDU.getCommandData()));
					// The third padding argument is chosen by whether the data is already a whole
					// number of cipher blocks.
					if(pCmdAPDU.getCommandData().length % aesECBModeCryptoGram.getBlockSize() == 0){
						wholeCmdData = aesECBModeCryptoGram.addPadding(pCmdAPDU.getCommandData(),ICryptoGram.PaddingMethod.METHOD2, 1);
					}else{
						wholeCmdData = aesECBModeCryptoGram.addPadding(pCmdAPDU.getCommandData(),ICryptoGram.PaddingMethod.METHOD2, 0);
					}

					logDebug(decodeString('\u64e9', 143, 19).intern() + CustomModules.getUtility().byteToHexString(wholeCmdData));
					wholeCmdData = this.lrpEncrypt(wholeCmdData);

					logDebug(decodeString('\u7396', 162, 22).intern() + CustomModules.getUtility().byteToHexString(wholeCmdData));

					pCmdAPDU.setCommandData(wholeCmdData);
				} else {
					logDebug(decodeString('\uda4c', 184, 28).intern());
				}
				//do MAC in Encrypted Mode
			}
			case MAC: {
				//do MAC

				logDebug(decodeString('\ue311', 212, 17).intern());
				// MAC input starts with the instruction byte, then the 2-byte command counter,
				// transaction identifier, header and (possibly encrypted) data, in that order.
				commandMacData = new byte[]{pCmdAPDU.getIns()};

				commandMacData = CustomModules.getUtility().append(commandMacData, CustomModules.getUtility().intToBytes(mSecureSessionData.getCommandCounter() ,2));
				commandMacData = CustomModules.getUtility().append(commandMacData, mSecureSessionData.getTransactionIdentifier());
				commandMacData = CustomModules.getUtility().append(commandMacData, pCmdAPDU.getCommandHeader());
				commandMacData = CustomModules.getUtility().append(commandMacData, pCmdAPDU.getCommandData());
				logDebug(decodeString('\ud442', 229, 13).intern() + CustomModules.getUtility().byteToHexString(commandMacData));
				authenticatedMac = calculateTruncatedMAC(commandMacData);
				logDebug(decodeString('\0', 242, 27).intern() + CustomModules.getUtility().byteToHexString(authenticatedMac));
				// The 8-byte MAC is appended after the data, so the card receives data followed by
				// MAC.
				pCmdAPDU.setCommandData(CustomModules.getUtility().append(pCmdAPDU.getCommandData(), authenticatedMac)) ;
				break;
			}
			default:{

				break;
			}
		}
		// Incremented after the MAC is built, for every mode including the default, so a following
		// decipherCommunicationData call MACs with the next counter value.
		mSecureSessionData.incrementCommandCounter();
		return pCmdAPDU;
	}

	@Override
	public ResponseAPDU decipherCommunicationData(final MIFAREPrimeAPDU pCmdAPDU, final ResponseAPDU pRespAPDU) {
		logDebug(decodeString('\0', 269, 32).intern());

		logDebug(decodeString('\0', 32, 13).intern()+ mSecureSessionData);

		if((pCmdAPDU == null) || (pRespAPDU == null))
		{
			logDebug(decodeString('\u2e48', 301, 47).intern());
			return null;
		}
		//check response code
		verifyResponse(pRespAPDU.getResponseCode());

		byte[] responseMacData;
		logDebug(decodeString('\0', 348, 24).intern() + pCmdAPDU.getResponseCommunicationMode());
		switch (pCmdAPDU.getResponseCommunicationMode()) {
			case Encrypted:
			case MAC:
			{
				byte[] responseMac;
				byte[] wholeResponseData;
				// Fewer than 8 bytes cannot hold the response MAC, so such a response is rejected
				// rather than parsed.
				if((pRespAPDU.getResponseData() == null) || (pRespAPDU.getResponseData().length < 8))
				{
					throw new SecurityException(decodeString('\0', 372, 46).intern());
				}
				responseMac = Arrays.copyOfRange(pRespAPDU.getResponseData(), pRespAPDU.getResponseData().length-8, pRespAPDU.getResponseData().length);

				//calculate response MAC
				//data to be MACed in response is Resp. code + command counter + TI + Resp data
				logDebug(decodeString('\u5618', 418, 13).intern() + CustomModules.getUtility().byteToHexString(responseMac));
				// Exactly 8 bytes means the card sent only a MAC; the MAC is then computed over
				// SW2, counter and transaction identifier alone.
				if (pRespAPDU.getResponseData().length > 8) {
					wholeResponseData = Arrays.copyOfRange(pRespAPDU.getResponseData(), 0, pRespAPDU.getResponseData().length-8);
				} else {
					//Empty response data from the card
					wholeResponseData = null;
				}
				logDebug(decodeString('\ua513', 431, 14).intern() + CustomModules.getUtility().byteToHexString(wholeResponseData));


				byte[] responseMacData1 = new byte[]{pRespAPDU.getSW2()};

				responseMacData1 = CustomModules.getUtility().append(responseMacData1, CustomModules.getUtility().intToBytes(mSecureSessionData.getCommandCounter() ,2));
				responseMacData1 = CustomModules.getUtility().append(responseMacData1, mSecureSessionData.getTransactionIdentifier());
				responseMacData1 = CustomModules.getUtility().append(responseMacData1, wholeResponseData);

				//MAC calculation on response + MAC verification
				logDebug(decodeString('\ud442', 229, 13).intern() + CustomModules.getUtility().byteToHexString(responseMacData1));
				responseMacData = calculateTruncatedMAC(responseMacData1);
				logDebug(decodeString('\0', 445, 14).intern() + CustomModules.getUtility().byteToHexString(responseMacData));
				// A mismatch throws, so no response data is returned unless its MAC matches.
				if(!Arrays.equals(responseMacData, responseMac))
				{
					throw new SecurityException(decodeString('\0', 459, 29).intern());
				}
				// A MAC-only response yields a ResponseAPDU with null data but the original status
				// bytes.
				if(pRespAPDU.getResponseData().length == 8){
					return new ResponseAPDU(null, pRespAPDU.getSW1(), pRespAPDU.getSW2());
				}
				wholeResponseData = Arrays.copyOfRange(pRespAPDU.getResponseData(), 0, pRespAPDU.getResponseData().length - 8);

				logDebug(decodeString('\u66a7', 488, 21).intern() + CustomModules.getUtility().byteToHexString(wholeResponseData));

				// Only Encrypted responses are decrypted; MAC-mode data is returned as received,
				// minus its MAC.
				if(pCmdAPDU.getResponseCommunicationMode() == MFPCard.CommunicationMode.Encrypted)
				{
					logDebug(decodeString('\uade9', 509, 27).intern());
					//Decrypt response data in LRP algorithm
					final byte[] decryptedData = this.lrpDecrypt(wholeResponseData);
					logDebug(decodeString('\u5ef6', 536, 26).intern()+CustomModules.getUtility().byteToHexString(decryptedData));

					return new ResponseAPDU(decryptedData, pRespAPDU.getSW1(), pRespAPDU.getSW2());
				}else{
					logDebug(decodeString('\ua606', 562, 31).intern());
					return new ResponseAPDU(wholeResponseData, pRespAPDU.getSW1(), pRespAPDU.getSW2());
				}
			}
			default:
			{
				break;
			}
		}
		return pRespAPDU;
	}

	private byte[] doMAC(final byte[] pDataToBeMAC) {
		final byte[] vMACOut;
		// A fresh CMAC object is built per call from the session LRP master key.
		final Lrp_CMAC lrpMAC = new Lrp_CMAC(mSecureSessionData.getSecureSessionMasterKeyLRP(), 0);

		vMACOut = lrpMAC.doMac(pDataToBeMAC);
		return vMACOut;
	}

	/**
	 * Keeps the odd-indexed bytes of the CMAC: for a 16-byte output b0..b15, the result is
	 * b1,b3,b5,...,b15, and the loop expects at least 16 bytes.
	 */
	private byte[] calculateTruncatedMAC(final byte[] pDataToBeMAC) {
		byte[] vMACOut = this.doMAC(pDataToBeMAC);

		//From the CMAC generated, select alternate bytes starting with byte 1
		for (int index = 1, vIndexTruncatedMAC = 0; index < 16; index = index + 2, vIndexTruncatedMAC++) {
			vMACOut[vIndexTruncatedMAC] = vMACOut[index];
		}
		//From this 16 bytes MAC out, using only first 8
		vMACOut = Arrays.copyOfRange(vMACOut, 0, 8);
		return vMACOut;
	}

	private byte[] lrpEncrypt(final byte[] pOriginalData)
	{
		return (this.lrpOperation(pOriginalData, true));
	}

	private byte[] lrpDecrypt(final byte[] pOriginalData)
	{
		return (this.lrpOperation(pOriginalData, false));
	}

	/**
	 * Reads the counter before advancing it, so each call starts at the current value. For
	 * example, with counter 0 and 32 bytes of data, the call uses counter bytes for 0 and leaves
	 * the counter at 2.
	 */
	private byte[] lrpOperation(final byte[] pOriginalData, final boolean pIsEncrypt){

		byte[] encryptionDecryptionCounterBytes = this.getEncryptionDecryptionCounterBytes();
		logDebug(decodeString('\uf6ca', 593, 30).intern() + CustomModules.getUtility().byteToHexString(encryptionDecryptionCounterBytes));

		final Lrp_LRICB lrpLricb = new Lrp_LRICB(mSecureSessionData.getSecureSessionMasterKeyLRP(), 1);
		byte[] vEncryptedData = null;
		try{

			// Integer division counts only whole 16-byte blocks; padded command data is a multiple
			// of the block size.
			final int numberOfBlocks = pOriginalData.length / 16;
			logDebug(decodeString('\u738a', 623, 43).intern() + numberOfBlocks);

			this.encryptionDecryptionCounter = this.encryptionDecryptionCounter + numberOfBlocks;

			if(pIsEncrypt){
				vEncryptedData = lrpLricb.doEnc(encryptionDecryptionCounterBytes, 8, pOriginalData, false);
			}else{
				vEncryptedData = lrpLricb.doDec(encryptionDecryptionCounterBytes, 8, pOriginalData, false);
			}
		}catch(Exception exception){
			logDebug(decodeString('\u1cdc', 666, 24).intern() + exception.getMessage());
			throw new SecurityException(exception);
		}
		return vEncryptedData;
	}

	private byte[] getEncryptionDecryptionCounterBytes()
	{
		byte[] encryptionDecryptionCounterBytes;
		// The counter is encoded as 4 bytes by intToBytes, then reversed before use by the LRP
		// cipher.
		encryptionDecryptionCounterBytes = CustomModules.getUtility().reverseBytes(CustomModules.getUtility().intToBytes(this.encryptionDecryptionCounter, 4));
		return (encryptionDecryptionCounterBytes);
	}

	/**
	 * Lets a caller set the starting counter value, and returns this so it can be chained onto the
	 * constructor.
	 */
	MFPLRPSecureMessaging initializeEncryptionDecryptionCounterBy(
			int encryptionDecryptionCounter) {
		this.encryptionDecryptionCounter = encryptionDecryptionCounter;
		return this;
	}

	private static void verifyResponse(final byte[] statusCode) {
		//Verify the Response status code
		Error.checkForISO7816Error(statusCode);
	}

	private void logDebug(final String message) {
		// Debug output is disabled
	}

	static {
		try {
			char[] c = new char[690];
			java.nio.ByteBuffer
					.wrap(
							""
									.getBytes("ISO-8859-1")).asCharBuffer()
					.get(c, 0, 690);
			encodedChars = c;
		} catch (Throwable undeclared) {
			throw rethrow(undeclared);
		}
		decodeMask = 2100285995345907671L;
	}

	/**
	 * The unchecked cast lets any Throwable, checked or not, propagate undeclared. The return type
	 * lets callers write throw rethrow(...), though the method itself never returns.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t)
			throws T {
		throw (T) t;
	}

	/**
	 * Builds each output character by XOR of the stored char at offset plus position with position
	 * times decodeMask and with key, truncated to a char.
	 */
	private static String decodeString(char key, int offset, int length) {
		char[] chars = new char[length];
		int pos = 0;
		while (pos < length) {
			chars[pos] = (char) (encodedChars[offset + pos]
					^ pos * decodeMask ^ key);
			pos++;
		}
		return new String(chars);
	}

}
