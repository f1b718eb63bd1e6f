package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.exceptions.SecurityException;
import com.ralvelor.nfclib.interfaces.IApduHandler;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.interfaces.IUtility;

import java.util.Arrays;

/**
 * DESFire EV1: native or ISO wrapped commands (see {@link DESFireCommand}, {@link DESFireResponse}) and the
 * native (legacy DES), ISO (3DES) and AES authentication.
 */
class DESFireEV1 implements IDESFireEV1 {

	/** Frame size of the PICC (FSC 64) without the ISO 14443-4 prologue and CRC. */
	static final int FRAME_SIZE = 60;

	final CustomModules modulesObj;
	boolean mIsAuthenticated;
	/**
	 * -1 means no key has been used yet, and the value is set only after a successful
	 * authentication.
	 */
	int mCurrentKeyNo = -1;
	IDESFireEV1.AuthType mCurrentAuth;
	IKeyData sessionKey;
	IDESFireEV1.CommandSet mCommandSet = IDESFireEV1.CommandSet.Native;

	DESFireEV1(CustomModules customModules) {
		modulesObj = customModules;
		// These are static, so every DESFireCommand and DESFireResponse uses the modules of the
		// most recently constructed instance.
		DESFireCommand.modulesObj = customModules;
		DESFireResponse.modules = customModules;
	}

	@Override
	public IReader getReader() {
		return modulesObj.getTransceive().getReader();
	}

	@Override
	public byte[] getVersion() {
		return send((byte) 0x60, null, null, IDESFireEV1.CommunicationType.Plain, IDESFireEV1.CommunicationType.Plain);
	}

	@Override
	public void setCommandSet(IDESFireEV1.CommandSet commandSet) {
		mCommandSet = commandSet;
	}

	@Override
	public String getDeliveryType() {
		return getType().getTagName();
	}

	@Override
	public CardType getType() {
		return CardType.DESFireEV1;
	}

	/**
	 * @return the storage size coded in the hardware version data: 2^n bytes, n the upper seven bits
	 */
	@Override
	public int getTotalMemory() {
		// Each call sends GetVersion again. Example: storage byte 0x18 gives 1 << 12 = 4096 bytes,
		// because the lowest bit is dropped.
		return 1 << ((getVersion()[5] & 0xFF) >> 1);
	}

	@Override
	public byte[] getUID() {
		return new MFPGetUID(modulesObj).getUID();
	}

	/**
	 * @return the UID of the production data of the version data
	 */
	@Override
	public byte[] getManufacturerUID() {
		// Bytes 14 to 20 form a 7-byte UID, so the version answer must be at least 21 bytes long.
		return Arrays.copyOfRange(getVersion(), 14, 21);
	}

	@Override
	public boolean isNXP() {
		// Byte 0 of the version data is the vendor ID, and 0x04 is the NXP code.
		return getVersion()[0] == 0x04;
	}

	/**
	 * Common method for all DESFire authentications; on success the key number and type are remembered.
	 */
	void authenticateHelper(int keyNo, IDESFireEV1.AuthType authType, KeyType keyType, IKeyData keyData) {
		// Cleared first so that a failed authentication leaves the card unauthenticated, while key
		// number and type change only on success.
		mIsAuthenticated = false;
		switch (authType) {
		case ISO:
			authenticateISO(keyNo, keyType, keyData, authType);
			break;
		case AES:
			authenticateAES(keyNo, keyType, keyData, authType);
			break;
		default:
			authenticateNative(keyNo, keyType, keyData, authType);
		}
		mCurrentKeyNo = keyNo;
		mCurrentAuth = authType;
		mIsAuthenticated = true;
	}

	void authenticateISO(int keyNo, KeyType keyType, IKeyData keyData, IDESFireEV1.AuthType authType) {
		authenticate((byte) 0x1A, keyNo, keyType, keyData,
				modulesObj.getCrypto().getTripleDESCrypto(ICrypto.CryptAlgoMode.CBC), false);
	}

	void authenticateAES(int keyNo, KeyType keyType, IKeyData keyData, IDESFireEV1.AuthType authType) {
		authenticate((byte) 0xAA, keyNo, keyType, keyData,
				modulesObj.getCrypto().getAESCrypto(ICrypto.CryptAlgoMode.CBC), false);
	}

	void authenticateNative(int keyNo, KeyType keyType, IKeyData keyData, IDESFireEV1.AuthType authType) {
		authenticate((byte) 0x0A, keyNo, keyType, keyData,
				modulesObj.getCrypto().getTripleDESCrypto(ICrypto.CryptAlgoMode.CBC), true);
	}

	/**
	 * Three pass mutual authentication: the card sends E(RndB), the reader answers E(RndA || RndB rotated left)
	 * and the card proves the key with E(RndA rotated left). ISO and AES authentication chain the IV over the
	 * frames; native (legacy) authentication deciphers each frame in send mode with a zero IV.
	 */
	private void authenticate(byte cmd, int keyNo, KeyType keyType, IKeyData keyData, ICryptoGram crypto,
			boolean legacy) {
		IUtility utility = CustomModules.getUtility();
		byte[] zeroIV = new byte[crypto.getBlockSize()];
		// The key number is cast to a single byte.
		byte[] encRndB = authExchange(cmd, new byte[] { (byte) keyNo });
		// RndB is always deciphered with a zero IV, whatever the mode.
		byte[] rndB = crypto.decrypt(keyData, zeroIV, encRndB);
		// RndA has the same length as RndB, which sessionKeyBytes relies on.
		byte[] rndA = modulesObj.getCrypto().generateRandom(rndB.length);
		byte[] token = utility.concat(rndA, utility.rotateOneByteLeft(rndB));
		byte[] encToken = legacy ? sendModeDecipher(crypto, keyData, token)
				: crypto.encrypt(keyData, lastBlock(encRndB, zeroIV.length), token);
		// The card's reply is deciphered with the last block the reader sent, except in legacy
		// mode, which uses a zero IV.
		byte[] rndA2 = crypto.decrypt(keyData, legacy ? zeroIV : lastBlock(encToken, zeroIV.length),
				authExchange((byte) 0xAF, encToken));
		// The card must return RndA rotated left by one byte. Anything else throws, and no session
		// key is stored.
		if (!Arrays.equals(rndA2, utility.rotateOneByteLeft(rndA))) {
			throw new SecurityException("Authentication failed: RndA mismatch");
		}
		// Example for AES128: RndA[0..3], RndB[0..3], RndA[12..15], RndB[12..15].
		sessionKey = crypto.getKeyInfo(sessionKeyBytes(rndA, rndB, keyType));
	}

	private static byte[] lastBlock(byte[] data, int blockSize) {
		// Needs data of at least one block.
		return Arrays.copyOfRange(data, data.length - blockSize, data.length);
	}

	/** Legacy send mode: each block is XORed with the previous output and deciphered. */
	private static byte[] sendModeDecipher(ICryptoGram crypto, IKeyData keyData, byte[] data) {
		IUtility utility = CustomModules.getUtility();
		byte[] block = new byte[crypto.getBlockSize()];
		byte[] out = new byte[0];
		// A final partial block is zero-padded by copyOfRange.
		for (int i = 0; i < data.length; i += block.length) {
			// The IV is always zero, and the chaining comes from XORing the previous output block,
			// which starts as zeros.
			block = crypto.decrypt(keyData, new byte[block.length],
					utility.xor(Arrays.copyOfRange(data, i, i + block.length), block));
			out = utility.append(out, block);
		}
		return out;
	}

	/** Session key from the first and last four bytes of RndA and RndB (and the middle ones for 3K3DES). */
	private static byte[] sessionKeyBytes(byte[] rndA, byte[] rndB, KeyType keyType) {
		switch (keyType) {
		case AES128:
			return part(new int[] { 0, 0, 12, 12 }, rndA, rndB);
		case THREE_KEY_THREEDES:
			// Offsets alternate between RndA and RndB, taking 4 bytes each at 0, 6 and 12, which
			// gives 24 bytes and needs 16-byte randoms.
			return part(new int[] { 0, 0, 6, 6, 12, 12 }, rndA, rndB);
		case TWO_KEY_THREEDES:
			return part(new int[] { 0, 0, 4, 4 }, rndA, rndB);
		default:
			// Any other key type gives RndA[0..3], RndB[0..3], then the same eight bytes again.
			return part(new int[] { 0, 0, 0, 0 }, rndA, rndB);
		}
	}

	/** Four bytes of RndA and of RndB in turn, each from the given offset. */
	private static byte[] part(int[] offsets, byte[] rndA, byte[] rndB) {
		byte[] key = new byte[offsets.length * 4];
		for (int i = 0; i < offsets.length; i++) {
			System.arraycopy(i % 2 == 0 ? rndA : rndB, offsets[i], key, i * 4, 4);
		}
		return key;
	}

	/**
	 * Exchanges one pass of a multi-pass command: the status 0xAF between the passes is not followed.
	 */
	byte[] authExchange(byte cmd, byte[] data) {
		DESFireCommand command = new DESFireCommand(cmd, data, IDESFireEV1.CommunicationType.Plain, mCommandSet);
		DESFireResponse response = new DESFireResponse(IDESFireEV1.CommunicationType.Plain, mCommandSet);
		response.addFrame(modulesObj.getTransceive().apduExchange(command.getDataToSend()));
		response.invalidResponse();
		return response.getData();
	}

	/**
	 * Sends a command with its header and data and returns the response data; throws on an error status.
	 */
	byte[] send(byte cmd, byte[] header, byte[] data, IDESFireEV1.CommunicationType commandType,
			IDESFireEV1.CommunicationType responseType) {
		// Null data becomes an empty array.
		DESFireCommand command = new DESFireCommand(cmd, header, data == null ? new byte[0] : data, commandType,
				mCommandSet);
		DESFireResponse response = new DESFireResponse(responseType, mCommandSet);
		transceive(command, response);
		response.invalidResponse();
		return response.getData();
	}

	/**
	 * Sends the command frame by frame and collects the response frames.
	 */
	byte[] transceive(DESFireCommand command, DESFireResponse response) {
		IApduHandler handler = modulesObj.getTransceive();
		byte[] reply;
		do {
			// Every command frame is sent first, and only the reply to the last frame is kept.
			reply = handler.apduExchange(nextFrame(command));
		} while (command.hasAdditionalFrame());
		response.addFrame(reply);
		// Response frames are then fetched for as long as the card signals more.
		while (response.hasAdditionalFrame()) {
			response.addFrame(handler.apduExchange(response.additionalFrame()));
		}
		return response.getData();
	}

	byte[] nextFrame(DESFireCommand command) {
		// EV1 command frames are capped at 60 bytes.
		return command.getFrameDESFireEV1(FRAME_SIZE);
	}
}
