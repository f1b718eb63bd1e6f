package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.strings.codec.CharPairCipher;

/**
 *
 * {@inheritDoc} <br>
 *
 */
class DESFireEV1PredictableChallenge extends DESFireEV1
		implements
			IDESFireEV1PredictableChallenge {

	// Key parts used to decode the encoded string constants
	private static char cipherKeyFirst = '\ubcbd';
	private static char cipherKeySecond = '\ua1e0';
	private static char cipherKeyThird = '\u5287';
	private static char cipherKeyFourth = '\u27a6';

	// UID byte array
	private byte[] mVCUID;

	// AID byte array
	private byte[] mAID;

	// Authentication Counter
	private byte[] mAuthenticationCounter;

	/**
	 * Instantiates a new desfire ev1 predictable challenge.
	 * 
	 * @param customModulesObj
	 *            the custom modules obj
	 */
	DESFireEV1PredictableChallenge(CustomModules customModulesObj) {
		super(customModulesObj);
	}

	// //////////////// Setters/Getters

	/**
	 * {@inheritDoc} <br>
	 */
	public byte[] getVCID() {
		return mVCUID;
	}

	/**
	 * {@inheritDoc} <br>
	 */
	@Override
	public void setVCUID(byte[] id) {
		mVCUID = id;
	}

	/**
	 * {@inheritDoc} <br>
	 */
	public byte[] getAID() {
		return mAID;
	}

	/**
	 * {@inheritDoc} <br>
	 */
	@Override
	public void setAID(byte[] id) {
		mAID = id;
	}


	/**
	 * {@inheritDoc} <br>
	 */
	@Override
	public byte[] getAuthenticationCounter() {
		return mAuthenticationCounter;
	}
	
	/**
	 * {@inheritDoc} <br>
	 */
    @Override
    public void setAuthenticationCounter(byte[] authenticationCounter) {
        mAuthenticationCounter = authenticationCounter;
    }

	// //////////////// DESFireEV1PredictableChallenge operations

	/**
	 * The method authenticateHelper is an overriding method for common method
	 * for all DESFire Auths. <br>
	 * 
	 * @param keyNo
	 *            {@inheritDoc} <br>
	 * @param authType
	 *            {@inheritDoc} <br>
	 * @param keyType
	 *            {@inheritDoc} <br>
	 * @param sessionKey
	 *            the session key
	 * 
	 *            <br>
	 * 
	 */
	@Override
	void authenticateHelper(int keyNo, IDESFireEV1.AuthType authType, KeyType keyType,
			IKeyData sessionKey) {
		if (null == sessionKey) {
			throw new UsageException(decodeString("").intern());
		}

		this.sessionKey = sessionKey;

		modulesObj.getLogger().log(
				ILogger.LogLevel.DEBUG,
				decodeString("").intern(),
				decodeString("").intern() + authType.name()
						+ decodeString("").intern() + keyNo
						+ decodeString("").intern()
						+ keyType.name());

		try {
			// switch on authType and perform Authenticate
			mIsAuthenticated = false;
			switch (authType) {
				case ISO :
					authenticateISO(keyNo, keyType, sessionKey, authType);
					mCurrentKeyNo = keyNo;
					mCurrentAuth = authType;
					mIsAuthenticated = true;
	
					int value = CustomModules.getUtility().bytesToInt(mAuthenticationCounter) + 1;
					mAuthenticationCounter = CustomModules.getUtility().intToBytes(value,
							3);
					break;
	
				case AES :
					authenticateAES(keyNo, keyType, sessionKey, authType);
					mCurrentKeyNo = keyNo;
					mCurrentAuth = authType;
					mIsAuthenticated = true;
	
					value = CustomModules.getUtility().bytesToInt(mAuthenticationCounter) + 1;
					mAuthenticationCounter = CustomModules.getUtility().intToBytes(value,
							3);
					break;
	
				case Native :
					authenticateNative(keyNo, keyType, sessionKey, authType);
					mCurrentKeyNo = keyNo;
					mCurrentAuth = authType;
					mIsAuthenticated = true;
	
					value = CustomModules.getUtility().bytesToInt(mAuthenticationCounter) + 1;
					mAuthenticationCounter = CustomModules.getUtility().intToBytes(value,
							3);
					break;

				default :
					modulesObj.getLogger().log(ILogger.LogLevel.DEBUG,
							decodeString("").intern(),
							decodeString("").intern());
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException(
					decodeString("").intern());
		}
	}

	/**
	 * Decodes an encoded string constant, two characters at a time. The first
	 * decoded character holds the length of the resulting string.
	 */
	private static String decodeString(String encoded) {
		char[] input = encoded != null ? encoded.toCharArray() : null;
		char[] output = new char[input.length];
		char[] pair = new char[2];
		for (int i = 0; i < input.length; i += 2) {
			pair[0] = input[i];
			pair[1] = input[i + 1];
			CharPairCipher.decodePair(pair, cipherKeyFirst, cipherKeySecond,
					cipherKeyThird, cipherKeyFourth);
			output[i] = pair[0];
			output[i + 1] = pair[1];
		}
		return new String(output, 1, output[0]);
	}
}
