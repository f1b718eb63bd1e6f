/*
 * Runs a three-pass AES authentication with a card over command APDUs and hands the resulting
 * session state to MFPSecureMessagingManager. initialize drives the flow: it builds and sends the
 * first command, then decrypts the card's 16-byte challenge with the key given as cryptoParam. It
 * answers with its own 16-byte random value joined to the rotated challenge, then checks that the
 * card's reply holds that random value rotated. Two 32-byte session vectors are built from both
 * random values, and their CMACs become the session keys. Whether the short non-first variant runs
 * depends on a flag set beforehand through setNonFirstAuthentication.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.util.Arrays;

class AESSecureMessagingTypeInitializer implements ISecureMessagingTypeInitializer {
	private static final String TAG = "AESSecureMessagingTypeInitializer";
	private static final boolean enableAuthLogs = false;
	private static  int counterA;
	private static  int counterB = 1;
	 private static   char[]  encodedStrings = {

	  };
	  private static  long decodeKey = -838437457273877340L;
	/**
	 * Supplies the CBC and ECB AES cryptograms and the 16-byte random generator.
	 */
	private final ICrypto mCrypto;
	private final IMIFAREPrimeAPDUHandler apduHandler;
	private final ILogger mLogger;
	private final ICryptoGram aesECBModeCryptoGram;
	private final ICryptoGram aesCBCModeCryptoGram;
	/**
	 * Set in initialize before the card's challenge is decrypted; every aes call and both CMACs
	 * use it.
	 */
	private IKeyData authKey;
	/**
	 * Kept so the first-authentication path can register the transaction identifier under this key
	 * number.
	 */
	private int keyNumber;
	/**
	 * Selects both the first command's form and how the part-2 response is parsed.
	 */
	private boolean isNonFirstAuthentication = false;

	AESSecureMessagingTypeInitializer(final CustomModules modules) {
		mCrypto = modules.getCrypto();
		// CBC with a zero IV encrypts the handshake data; the ECB cryptogram computes the CMACs,
		// and both are handed on with the session keys.
		aesCBCModeCryptoGram = mCrypto.getAESCrypto(ICrypto.CryptAlgoMode.CBC);
		aesECBModeCryptoGram = mCrypto.getAESCrypto(ICrypto.CryptAlgoMode.ECB);
		mLogger = modules.getLogger();
		// INS is a shared singleton, so building an instance rebinds its transceive handler for
		// every other user of INS as well.
		MIFAREPrimeAPDUHandler.INS.setAPDUHandler(modules.getTransceive());
		apduHandler = MIFAREPrimeAPDUHandler.INS;
	}


	/* (non-Javadoc)
	 * @see com.ralvelor.nfclib.desfire.ISecureMessagingTypeInitializer#initialize(byte, byte[], java.lang.Object)
	 */
	@Override
	public void initialize(final byte keyNumber, final byte[] keyData, final Object cryptoParam) {
		logDebug(decodeString('\u4f75', 35, 0).intern());
		logDebug(decodeString('\ue9d3', 10, 35).intern() + keyNumber + decodeString('\0', 12, 45).intern()
				+ CustomModules.getUtility().byteToHexString(keyData) + decodeString('\u6e44', 13, 57).intern()
				+ cryptoParam + decodeString('\u502a', 28, 70).intern() + isNonFirstAuthentication);
		// Stored before any exchange because the part-2 handler reads it.
		this.keyNumber = keyNumber;
		final CommandAPDU secMsgCmd1 = generateSecureMessagingPart1Command(keyNumber, keyData, cryptoParam);
		final ResponseAPDU secMsgResp1 = apduHandler.transceive(secMsgCmd1);
		// Assigned after the first command is built but before its response is handled, because
		// decrypting the challenge needs it; a cryptoParam that is not an IKeyData fails here with
		// ClassCastException.
		authKey = (IKeyData)cryptoParam;
		final Object response = handleSecureMessagingPart1ResponseAndGeneratePart2Command(secMsgResp1);
		// The array holds the part-2 command, RndA and the unrotated decrypted RndB, in that
		// order.
		final CommandAPDU secMsgCmd2 = (CommandAPDU)((Object[])response)[0];
		final ResponseAPDU secMsgResp2 = apduHandler.transceive(secMsgCmd2);
		handleSecureMessagingPart2Response((byte[])((Object[])response)[1], (byte[])((Object[])response)[2], secMsgResp2);
	}

	/* (non-Javadoc)
	 * @see com.ralvelor.nfclib.desfire.ISecureMessagingTypeInitializer#generateSecureMessagingPart1Command(byte, byte[], java.lang.Object)
	 */
	@Override
	public CommandAPDU generateSecureMessagingPart1Command(final byte keyNumber, byte[] keyData, final Object cryptoParam) {

		CommandAPDU command;
		final byte[] keyNo = new byte[]{keyNumber};

		// A null keyData becomes empty, so the length byte is 0.
		if(keyData == null) {
			keyData = new byte[0];
		}
		// The non-first variant (INS 0x77) sends only the key number and ignores keyData.
		if(isNonFirstAuthentication) {
			command = new CommandAPDU((byte)0x90, (byte)0x77, (byte)0x00, (byte)0x00);
			command.setCommandData(keyNo);
		} else {
			// Data is key number, length byte, keyData; key 0x01 with two bytes xx yy gives 01 02
			// xx yy. The byte cast keeps only the low 8 bits, so lengths above 255 wrap.
			final byte[] commandData = CustomModules.getUtility().append(new byte[][]{keyNo, new byte[] {(byte)keyData.length}, keyData});
			command = new CommandAPDU((byte)0x90, (byte)0x71, (byte)0x00, (byte)0x00);
			command.setCommandData(commandData);
		}
		return command;
	}

	/* (non-Javadoc)
	 * @see com.ralvelor.nfclib.desfire.ISecureMessagingTypeInitializer#handleSecureMessagingPart1ResponseAndGeneratePart2Command(com.ralvelor.nfclib.desfire.ResponseAPDU)
	 */
	@Override
	public Object[] handleSecureMessagingPart1ResponseAndGeneratePart2Command(final ResponseAPDU response) {
		final byte[] responseData;
		verifyResponse(response.getResponseCode());
		if(response.getResponseData() != null) {
			// The encrypted challenge must be exactly 16 bytes; a null or other-length body
			// throws.
			if(response.getResponseData().length == 16) {
				responseData = response.getResponseData();
			} else {
				throw new InvalidResponseLengthException(decodeString('\0', 27, 98).intern());
			}
		} else {
			throw new InvalidResponseLengthException(decodeString('\0', 27, 98).intern());
		}
		final byte[] decryptedRndB = aesDecrypt(responseData);
		logDebug(decodeString('\0', 20, 125).intern() + CustomModules.getUtility().byteToHexString(decryptedRndB));
		final byte[] rndB = CustomModules.getUtility().rotateOneByteLeft(decryptedRndB);
		final byte[] rndA = mCrypto.generateRandom(16);
		logDebug(decodeString('\0', 19, 145).intern() + CustomModules.getUtility().byteToHexString(rndA));
		final byte[] encryptedPicc = aesEncrypt(CustomModules.getUtility().concat(rndA,rndB));
		logDebug(decodeString('\u2365', 19, 164).intern() + CustomModules.getUtility().byteToHexString(encryptedPicc));
		final CommandAPDU secMsgCmd2 = new CommandAPDU((byte)0x90,(byte)0xAF,(byte)0,(byte)0);
		secMsgCmd2.setCommandData(encryptedPicc);
		// The unrotated RndB is returned because session-key derivation uses it, not the rotated
		// form.
		final Object[] returnVal = new Object[]{secMsgCmd2, rndA, decryptedRndB};
		return returnVal;
	}

	/* (non-Javadoc)
	 * @see com.ralvelor.nfclib.desfire.ISecureMessagingTypeInitializer#handleSecureMessagingPart2Response(byte[], byte[], com.ralvelor.nfclib.desfire.ResponseAPDU)
	 */
	@Override
	public void handleSecureMessagingPart2Response(final byte[] rndA, final byte[] rndB, final ResponseAPDU response) {
		verifyResponse(response.getResponseCode());

		final byte[] decryptedPrimeRndA;
		// The non-first reply decrypts straight to the rotated RndA, with no length check.
		if(isNonFirstAuthentication) {
			decryptedPrimeRndA = aesDecrypt(response.getResponseData());
			logDebug(decodeString('\udc09', 9, 183).intern() + CustomModules.getUtility().byteToHexString(decryptedPrimeRndA));
		} else {
			final byte[] decryptedCiphertextPayload = aesDecrypt(response.getResponseData());
			logDebug(decodeString('\0', 65, 192).intern() + CustomModules.getUtility().byteToHexString(decryptedCiphertextPayload));
			// The first-authentication reply must decrypt to 32 bytes: bytes 0–3 are the
			// transaction identifier and bytes 4–19 the rotated RndA.
			if(decryptedCiphertextPayload.length != 32) {
				throw new InvalidResponseLengthException(decodeString('\0', 27, 98).intern());
			}
			final byte[] ti = Arrays.copyOfRange(decryptedCiphertextPayload,0,4);
			// This runs before the RndA check below, so the manager gets the identifier even if
			// that check then fails.
			MFPSecureMessagingManager.getIns().initiateAESSecureMessaging(keyNumber, ti);
			decryptedPrimeRndA = Arrays.copyOfRange(decryptedCiphertextPayload,4,20);
		}

		// Session keys are derived only when the card proves it decrypted our RndA; a mismatch
		// throws SecurityException.
		if(!Arrays.equals(CustomModules.getUtility().rotateOneByteLeft(rndA), decryptedPrimeRndA)) {
			throw new SecurityException(decodeString('\0', 39, 257).intern());
		}
		generateSessionKeysForSecureMessaging(rndA, rndB);
	}

	/**
	 * Hands the status bytes to Error.checkForISO7816Error, which decides whether the card
	 * reported an error.
	 */
	private static void verifyResponse(final byte[] responseCode) {
		Error.checkForISO7816Error(responseCode);
	}

	/* (non-Javadoc)
	 * @see com.ralvelor.nfclib.desfire.ISecureMessagingTypeInitializer#generateSessionKeysForSecureMessaging(byte[], byte[])
	 */
	@Override
	public byte[] generateSessionKeysForSecureMessaging(final byte[] rndA, final byte[] rndB) {
		logDebug(decodeString('\0', 25, 296).intern());
		final byte[] SV1PrefixPart1 = new byte[] {(byte)0xA5, (byte)0x5A};
		final byte[] SV1PrefixPart2 = new byte[] {0x00, 0x01};
		final byte[] SV1PrefixPart3 = new byte[] {0x00, (byte)0x80};
		// The 26 bytes are RndA[0..2), RndA[2..8) XOR RndB[0..6), RndB[6..16) and RndA[8..16): 2 +
		// 6 + 10 + 8. Both inputs must be at least 16 bytes.
		final byte[] SV1PrefixPart4 = CustomModules.getUtility().append(new byte[][]{Arrays.copyOfRange(rndA, 0, 2), CustomModules.getUtility().xor(Arrays.copyOfRange(rndA, 2, 8), Arrays.copyOfRange(rndB, 0, 6)), Arrays.copyOfRange(rndB,6,16), Arrays.copyOfRange(rndA,8,16)});
		// 2 + 2 + 2 + 26 gives a 32-byte SV1.
		final byte[] SV1= CustomModules.getUtility().append(new byte[][]{SV1PrefixPart1, SV1PrefixPart2,SV1PrefixPart3, SV1PrefixPart4});
		logDebug(decodeString('\ueb33', 30, 321).intern() + CustomModules.getUtility().byteToHexString(SV1));

		final byte[] SV2PrefixPart1 = new byte[] {(byte)0x5A, (byte)0xA5};
		// SV2 differs from SV1 only in its first two bytes, 5A A5 instead of A5 5A.
		final byte[] SV2 = CustomModules.getUtility().append(new byte[][]{SV2PrefixPart1, SV1PrefixPart2, SV1PrefixPart3, SV1PrefixPart4});
		logDebug(decodeString('\0', 23, 351).intern() + CustomModules.getUtility().byteToHexString(SV2));

		// Each session key is the CMAC of its vector under the authentication key.
		final byte[] encryptedSV1 = aesECBModeCryptoGram.getCMAC(authKey, SV1);
		logDebug(decodeString('\0', 27, 374).intern() + CustomModules.getUtility().byteToHexString(encryptedSV1));
		final byte[] encryptedSV2 = aesECBModeCryptoGram.getCMAC(authKey, SV2);
		logDebug(decodeString('\u96fd', 20, 401).intern() + CustomModules.getUtility().byteToHexString(encryptedSV2));

		// The keys reach callers through the manager; the method's own return value is null.
		MFPSecureMessagingManager.getIns().setAESSessionKeysAndCryptoGram(encryptedSV1, encryptedSV2, aesCBCModeCryptoGram, aesECBModeCryptoGram);
		return null;
	}

	private byte[] aesEncrypt(final byte[] bytesToEncrypt) {
		return aes(bytesToEncrypt, true);
	}


	private byte[] aesDecrypt(final byte[] bytesToDecrypt) {
		return aes(bytesToDecrypt, false);
	}


	private byte[] aes(final byte[] bytesToEncrypt, final boolean encrypt) {
		// A new all-zero IV on each call makes every CBC operation independent of earlier ones.
		final byte[] zeroIv = new byte[16];
		Arrays.fill(zeroIv, (byte)0x00);
		final byte[] finaleEncryptedPlainText;
		if(encrypt) {
			finaleEncryptedPlainText = aesCBCModeCryptoGram.encrypt(authKey, zeroIv, bytesToEncrypt);
		} else {
			finaleEncryptedPlainText = aesCBCModeCryptoGram.decrypt(authKey, zeroIv, bytesToEncrypt);
		}
		return finaleEncryptedPlainText;
	}

	/**
	 * Must be called before initialize to take effect; it returns this so it can be chained after
	 * construction.
	 */
	AESSecureMessagingTypeInitializer setNonFirstAuthentication(final boolean nonFirstMFAuthentication) {
		this.isNonFirstAuthentication = nonFirstMFAuthentication;
		return this;
	}


	private void logInfo(final String message) {
		// All log helpers share one tag taken from the same slice of encodedStrings.
		mLogger.log(ILogger.LogLevel.INFO, decodeString('\u976e', 33, 421).intern(), message);
	}

	private void logError(final String errorMsg) {
		mLogger.log(ILogger.LogLevel.ERROR, decodeString('\u976e', 33, 421).intern(), errorMsg);
	}

	private void logWarning(final String message) {
		mLogger.log(ILogger.LogLevel.WARNING, decodeString('\u976e', 33, 421).intern(), message);
	}


	// Decodes a string stored in encodedStrings by XOR with the index-scaled key and the given char
	private static  String decodeString(final char c,final int len,final int start){

		  char[] toReturn2 = new char[len];
		  for (int i=0 ; i< len ; i++)
		  {
		  // The long product i * decodeKey is cast to char, keeping its low 16 bits; at i = 0 it
		  // is 0, so the first char is just the stored char XOR c. start + len must stay within
		  // encodedStrings.
		  toReturn2[i] = (char) (encodedStrings[start + i]^(i * decodeKey) ^ c);

		  }

		  return new String(toReturn2);
		  }
	/**
	 * Has an empty body, so debug messages are built by callers but written nowhere.
	 */
	private void logDebug(final String message) {

	}
}
