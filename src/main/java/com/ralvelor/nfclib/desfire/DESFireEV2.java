package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.SecurityException;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IUtility;
import com.ralvelor.nfclib.ndef.INdefMessage;
import com.ralvelor.nfclib.ndef.NdefMessageWrapper;

import java.util.Arrays;

/**
 * DESFire EV2: the EV1 commands plus the EV2 authentication with its secure messaging (command counter,
 * transaction identifier, session MAC and encryption keys), transaction MAC and virtual card commands.
 */
class DESFireEV2 extends DESFireEV1 implements IDESFireEV2 {

	/** ISO DF name of the NFC Forum type 4 tag NDEF application. */
	static final byte[] NDEF_APPLICATION_DF_NAME = { (byte) 0xD2, 0x76, 0x00, 0x00, (byte) 0x85, 0x01, 0x01 };
	/** ISO file identifier of the NDEF file. */
	static final byte[] NDEF_FILE_ID = { (byte) 0xE1, 0x04 };

	/**
	 * True only after EV2 authentication with a key that is not an originality key, and it gates
	 * secure messaging in transceive.
	 */
	boolean mIsEv2Authenticated;
	final IUtility mUtility = CustomModules.getUtility();
	private PICCFrameSize mPICCFrameSize;
	private boolean mApplicationSelected;
	private IKeyData mSessionEncKey;
	private IKeyData mSessionMacKey;
	private byte[] mTransactionIdentifier;
	/**
	 * Reset to 0 by authentication, then incremented once per secured command.
	 */
	private int mCommandCounter;

	DESFireEV2(CustomModules customModules) {
		super(customModules);
	}

	/**
	 * Additional access rights of a file: their number and two bytes per access right.
	 */
	static class AdditionalAccessRightsInfo {
		byte numberOfAdditionalAccessRights;
		byte[] additionalAccessRights;
	}

	/**
	 * @param data   file settings as read from the card
	 * @param offset position of the first additional access right; the number of them precedes it
	 * @return the additional access rights
	 */
	static AdditionalAccessRightsInfo retrieveAdditionalAccessRightsInfo(byte[] data, int offset) {
		AdditionalAccessRightsInfo info = new AdditionalAccessRightsInfo();
		// The count is the byte before offset, and each right takes two bytes. A count above 0x7F
		// is negative as a Java byte and makes copyOfRange throw.
		info.numberOfAdditionalAccessRights = data[offset - 1];
		info.additionalAccessRights = Arrays.copyOfRange(data, offset, offset + 2 * info.numberOfAdditionalAccessRights);
		return info;
	}

	@Override
	public CardType getType() {
		return CardType.DESFireEV2;
	}

	/**
	 * @return the command code sent for the given command; subclasses use the chaining variants of some commands
	 */
	byte getProperFrameCommand(byte command) {
		return command;
	}

	/**
	 * Keys 1 to 4 of the PICC level are the originality keys.
	 */
	boolean isGivenKeyIsOriginalityKey(int keyNo) {
		// Applies only at PICC level, because once an application is selected, keys 1 to 4 are
		// ordinary keys.
		return !mApplicationSelected && keyNo >= 1 && keyNo <= 4;
	}

	void setPICCFrameSize(PICCFrameSize frameSize) {
		mPICCFrameSize = frameSize;
	}

	@Override
	byte[] nextFrame(DESFireCommand command) {
		// 128 bytes only when that frame size was set, otherwise 60, which includes the case where
		// none was set.
		return command.getFrameDESFireEV2(mPICCFrameSize == PICCFrameSize.PICC_FRAME_SIZE_128 ? 128 : FRAME_SIZE,
				mPICCFrameSize);
	}

	/**
	 * AuthenticateEV2First with an AES key: three pass authentication, then the transaction identifier and the
	 * session keys SesAuthENCKey = CMAC(key, SV1), SesAuthMACKey = CMAC(key, SV2) start the secure messaging.
	 * Authenticating with an originality key proves the card only; no secure messaging follows.
	 */
	@Override
	public void authenticateEV2First(int keyNo, IKeyData keyData, byte[] pcdCapabilities) {
		// Null capabilities are sent as an empty list with length 0.
		byte[] pcdCap = pcdCapabilities == null ? new byte[0] : pcdCapabilities;
		ICryptoGram aes = aes();
		byte[] zeroIV = new byte[16];
		// Both flags are cleared first so that a failed exchange leaves no session behind.
		mIsAuthenticated = false;
		mIsEv2Authenticated = false;
		byte[] rndB = aes.decrypt(keyData, zeroIV, authExchange((byte) 0x71,
				mUtility.append(new byte[][] { { (byte) keyNo, (byte) pcdCap.length }, pcdCap })));
		byte[] rndA = modulesObj.getCrypto().generateRandom(16);
		// Both passes use a zero IV.
		byte[] card = aes.decrypt(keyData, zeroIV, authExchange((byte) 0xAF,
				aes.encrypt(keyData, zeroIV, mUtility.concat(rndA, mUtility.rotateOneByteLeft(rndB)))));
		// The card's answer has TI in bytes 0 to 3 and rotated RndA in bytes 4 to 19.
		if (!Arrays.equals(Arrays.copyOfRange(card, 4, 20), mUtility.rotateOneByteLeft(rndA))) {
			throw new SecurityException("Authentication failed: RndA mismatch");
		}
		// SV is 00 01 00 80, RndA[0..1], RndA[2..7] XOR RndB[0..5], RndB[6..15], RndA[8..15],
		// which is 30 bytes, or 32 with the label.
		byte[] sv = mUtility.append(new byte[][] { { 0x00, 0x01, 0x00, (byte) 0x80 }, Arrays.copyOf(rndA, 2),
				mUtility.xor(Arrays.copyOfRange(rndA, 2, 8), Arrays.copyOf(rndB, 6)), Arrays.copyOfRange(rndB, 6, 16),
				Arrays.copyOfRange(rndA, 8, 16) });
		mSessionEncKey = aes.getKeyInfo(cmac(keyData, mUtility.append(new byte[] { (byte) 0xA5, 0x5A }, sv)));
		mSessionMacKey = aes.getKeyInfo(cmac(keyData, mUtility.append(new byte[] { 0x5A, (byte) 0xA5 }, sv)));
		// TI is the first four bytes of the deciphered card answer.
		mTransactionIdentifier = Arrays.copyOf(card, 4);
		mCommandCounter = 0;
		mCurrentKeyNo = keyNo;
		mIsAuthenticated = true;
		// With an originality key the card counts as authenticated, but commands go without secure
		// messaging.
		mIsEv2Authenticated = !isGivenKeyIsOriginalityKey(keyNo);
	}

	/**
	 * After EV2 authentication the command is MACed (MACed) or enciphered and MACed (Enciphered), the response
	 * MAC is checked and an enciphered response deciphered; every command counts. Commands outside the secure
	 * messaging (see {@link DESFireUtil#checkCommand}) are sent as they are.
	 */
	@Override
	byte[] transceive(DESFireCommand command, DESFireResponse response) {
		// Before EV2 authentication, or for commands accepted by checkCommand, the EV1 handling
		// applies unchanged.
		if (!mIsEv2Authenticated || DESFireUtil.checkCommand(command)) {
			return super.transceive(command, response);
		}
		if (command.mComType != IDESFireEV1.CommunicationType.Plain) {
			if (command.mComType == IDESFireEV1.CommunicationType.Enciphered && command.mData != null
					&& command.mData.length > 0) {
				// The command IV uses the counter value from before this command increments it.
				command.mData = aes().encrypt(mSessionEncKey, iv(true), aes().addPadding(command.mData,
						ICryptoGram.PaddingMethod.METHOD2, command.mData.length % 16 == 0 ? 1 : 0));
			}
			// The MAC covers the command byte, 2-byte counter, TI, header without command byte or
			// ISO wrap, then the data. The data is already enciphered at this point, so this must
			// follow the encryption step.
			command.mMAC = truncatedMac(mSessionMacKey, mUtility.append(new byte[][] { { command.mCommand }, counter(),
					mTransactionIdentifier, commandHeader(command), command.mData }));
		}
		super.transceive(command, response);
		// Incremented after the exchange, so the response MAC and response IV use the new value.
		mCommandCounter++;
		// Responses shorter than 8 bytes are returned as they are.
		if (response.mComType != IDESFireEV1.CommunicationType.Plain && response.mData != null
				&& response.mData.length >= 8) {
			byte[] data = Arrays.copyOf(response.mData, response.mData.length - 8);
			// The response MAC input starts with SW2 instead of the command byte.
			byte[] mac = truncatedMac(mSessionMacKey, mUtility.append(new byte[][] { { response.mSW2 }, counter(),
					mTransactionIdentifier, data }));
			// The last 8 bytes are the MAC, and a mismatch throws before anything is deciphered.
			if (!Arrays.equals(mac, Arrays.copyOfRange(response.mData, data.length, response.mData.length))) {
				throw new SecurityException("Response MAC mismatch");
			}
			response.mData = response.mComType == IDESFireEV1.CommunicationType.Enciphered && data.length > 0
					? decrypt(data) : data;
		}
		return response.getData();
	}

	/**
	 * @return the header of the command without the command byte (native) or the ISO wrapping (90 cmd 00 00)
	 */
	private static byte[] commandHeader(DESFireCommand command) {
		byte[] header = command.mHeader;
		// Native mode drops the command byte, while ISO mode drops 90 cmd P1 P2 only when that
		// prefix is present.
		int start = command.mCmdSet == IDESFireEV1.CommandSet.Native ? 1
				: header.length >= 4 && header[0] == DESFireCommand.NATIVE_ISO_CLA && header[1] == command.mCommand ? 4 : 0;
		return Arrays.copyOfRange(header, start, header.length);
	}

	/**
	 * Deciphers response data of the secure messaging and removes its padding.
	 */
	byte[] decrypt(byte[] data) {
		// Uses the response IV, which is built from the already incremented counter.
		return CryptoUtil.removeMethod2Padding(aes().decrypt(mSessionEncKey, iv(false), data));
	}

	/** IV = E(SesAuthENCKey, A55A (command) or 5AA5 (response) || TI || CmdCtr || 00 * 8). */
	private byte[] iv(boolean command) {
		byte[] label = command ? new byte[] { (byte) 0xA5, 0x5A } : new byte[] { 0x5A, (byte) 0xA5 };
		// Example input: A5 5A, TI (4), counter (2) and eight zeros make exactly one 16-byte
		// block, enciphered with a zero IV.
		return aes().encrypt(mSessionEncKey, new byte[16],
				mUtility.append(new byte[][] { label, mTransactionIdentifier, counter(), new byte[8] }));
	}

	/** MAC truncated to the odd bytes of the CMAC. */
	byte[] truncatedMac(IKeyData key, byte[] data) {
		byte[] cmac = cmac(key, data);
		byte[] mac = new byte[8];
		for (int i = 0; i < mac.length; i++) {
			// Takes bytes 1, 3, 5 and so on up to 15 of the 16-byte CMAC.
			mac[i] = cmac[2 * i + 1];
		}
		return mac;
	}

	private byte[] counter() {
		return mUtility.intToBytes(mCommandCounter, 2);
	}

	ICryptoGram aes() {
		return modulesObj.getCrypto().getAESCrypto(ICrypto.CryptAlgoMode.CBC);
	}

	byte[] cmac(IKeyData key, byte[] data) {
		// CMAC uses the ECB AES instance, while encryption uses CBC.
		return modulesObj.getCrypto().getAESCrypto(ICrypto.CryptAlgoMode.ECB).getCMAC(key, data);
	}

	/** @return MACed after authentication, else plain */
	IDESFireEV1.CommunicationType macedIfAuthenticated() {
		return mIsEv2Authenticated ? IDESFireEV1.CommunicationType.MACed : IDESFireEV1.CommunicationType.Plain;
	}

	/** @return the communication type of the commands on the file: that of its settings after authentication */
	IDESFireEV1.CommunicationType getFileCommunicationType(int fileNo) {
		// Byte 1 of the settings is the option byte, and each call sends an extra GetFileSettings.
		return mIsEv2Authenticated ? IDESFireEV1.CommunicationType.get(getFileSettingsData(fileNo)[1])
				: IDESFireEV1.CommunicationType.Plain;
	}

	/** GetFileSettings: file type, option, access rights and the file type specific settings. */
	byte[] getFileSettingsData(int fileNo) {
		return send((byte) 0xF5, new byte[] { (byte) fileNo }, null, macedIfAuthenticated(), macedIfAuthenticated());
	}

	/** @return the command type for a command that sends data of the given type: MACed unless plain */
	private static IDESFireEV1.CommunicationType macedUnlessPlain(IDESFireEV1.CommunicationType commType) {
		return commType == IDESFireEV1.CommunicationType.Plain ? commType : IDESFireEV1.CommunicationType.MACed;
	}

	/** File number followed by two three byte values (offset and length, record number and count). */
	byte[] fileHeader(int fileNo, int first, int second) {
		// Example: file 2 with two 3-byte values gives a 7-byte header.
		return mUtility.append(new byte[][] { { (byte) fileNo }, mUtility.intToBytes(first, 3),
				mUtility.intToBytes(second, 3) });
	}

	/**
	 * Selects the application (native SelectApplication); this ends the authentication.
	 */
	void selectApplication(byte[] aid) {
		send((byte) 0x5A, aid, null, IDESFireEV1.CommunicationType.Plain, IDESFireEV1.CommunicationType.Plain);
		// AID 00 00 00 is the PICC level, and any other AID marks an application as selected.
		mApplicationSelected = !Arrays.equals(aid, new byte[3]);
		mIsAuthenticated = false;
		mIsEv2Authenticated = false;
	}

	/**
	 * Selecting an application by its DF name ends the authentication.
	 */
	void updateSelectedFileTypeAndAuthStatus(byte selector) {
		// Selector 04 selects by DF name, and other selectors leave the authentication state as it
		// is.
		if (selector == 0x04) {
			mApplicationSelected = true;
			mIsAuthenticated = false;
			mIsEv2Authenticated = false;
		}
	}

	/**
	 * Commits the transaction with the transaction MAC counter and value in the response.
	 */
	@Override
	public byte[] commitAndGetTransactionMac() {
		// Option 01 asks for the transaction MAC counter and value in the response.
		return send((byte) 0xC7, new byte[] { 0x01 }, null, macedIfAuthenticated(), macedIfAuthenticated());
	}

	/**
	 * @return the transaction MAC reader ID of the previous transaction, enciphered
	 */
	@Override
	public byte[] commitReaderId(byte[] readerId) {
		// The reader ID is sent MACed, and the previous one comes back enciphered.
		return send((byte) 0xC8, null, readerId, macedIfAuthenticated(), mIsEv2Authenticated
				? IDESFireEV1.CommunicationType.Enciphered : IDESFireEV1.CommunicationType.Plain);
	}

	/**
	 * ISOSelectFile; with encLe the FCI is returned.
	 */
	@Override
	public byte[] isoSelectFile(boolean firstCmd, byte selector, boolean encLe, byte[] fidData) {
		// With encLe, P2 00 and Le 00 ask for the FCI, while without it P2 0C asks for no answer
		// data.
		return sendISO(encLe
				? new DESFireCommand((byte) 0xA4, selector, (byte) 0x00, fidData, (byte) 0x00, IDESFireEV1.CommunicationType.Plain)
				: new DESFireCommand((byte) 0xA4, selector, (byte) 0x0C, fidData, IDESFireEV1.CommunicationType.Plain));
	}

	/** Selects the file by its identifier if one is given. */
	private void isoSelectFile(byte[] fileId) {
		if (fileId != null) {
			isoSelectFile(false, (byte) 0x00, false, fileId);
		}
	}

	byte[] isoReadBinary(byte[] fileId, int offset, int length) {
		isoSelectFile(fileId);
		byte[] data = new byte[0];
		byte[] part;
		do {
			int position = offset + data.length;
			// Each read asks for at most 255 bytes, with the position in P1 P2. Example: 300 bytes
			// from offset 2 are read as 255 at 0x0002, then 45 at 0x0101.
			part = sendISO(new DESFireCommand((byte) 0xB0, (byte) (position >> 8), (byte) position,
					(byte) Math.min(length - data.length, 255), IDESFireEV1.CommunicationType.Plain));
			data = mUtility.concat(data, part);
		} while (part.length > 0 && data.length < length);
		return data;
	}

	void isoUpdateBinary(byte[] fileId, int offset, byte[] data) {
		isoSelectFile(fileId);
		sendISO(new DESFireCommand((byte) 0xD6, (byte) (offset >> 8), (byte) offset, data,
				IDESFireEV1.CommunicationType.Plain));
	}

	/** Sends an ISO 7816-4 command (outside the secure messaging). */
	private byte[] sendISO(DESFireCommand command) {
		DESFireResponse response = new DESFireResponse(IDESFireEV1.CommunicationType.Plain, IDESFireEV1.CommandSet.ISO);
		// super.transceive bypasses secure messaging and the command counter.
		super.transceive(command, response);
		response.invalidResponse();
		return response.getData();
	}

	@Override
	public byte[] readData(int fileNo, int offset, int length) {
		return readData(fileNo, offset, length, getFileCommunicationType(fileNo), 0);
	}

	/**
	 * @param fileSize size of the file, gives the expected length when the whole file (length 0) is read
	 */
	byte[] readData(int fileNo, int offset, int length, IDESFireEV1.CommunicationType commType, int fileSize) {
		DESFireCommand command = new DESFireCommand(getProperFrameCommand((byte) 0xBD), fileHeader(fileNo, offset, length),
				new byte[0], macedUnlessPlain(commType), mCommandSet);
		// Length 0 means the whole file, and the expected length is then fileSize minus offset.
		command.setExpectedDataLength(length == 0 ? fileSize - offset : length);
		DESFireResponse response = new DESFireResponse(commType, mCommandSet);
		transceive(command, response);
		response.invalidResponse();
		return response.getData();
	}

	public void writeData(int fileNo, int offset, byte[] data) {
		writeData(fileNo, offset, data, getFileCommunicationType(fileNo));
	}

	void writeData(int fileNo, int offset, byte[] data, IDESFireEV1.CommunicationType commType) {
		// Data is sent in the file's mode, and the response is MACed unless plain.
		send(getProperFrameCommand((byte) 0x3D), fileHeader(fileNo, offset, data.length), data, commType,
				macedUnlessPlain(commType));
	}

	@Override
	public byte[] readRecords(int fileNo, int offsetRecord, int numberOfRecords) {
		IDESFireEV1.CommunicationType commType = getFileCommunicationType(fileNo);
		// The request is MACed unless plain, and the records come back in the file's mode.
		return send((byte) 0xBB, fileHeader(fileNo, offsetRecord, numberOfRecords), null, macedUnlessPlain(commType),
				commType);
	}

	@Override
	public void writeRecord(int fileNo, int offset, byte[] data, IDESFireEV1.CommunicationType commType) {
		send((byte) 0x3B, fileHeader(fileNo, offset, data.length), data, commType, macedUnlessPlain(commType));
	}

	/**
	 * Selects the virtual card by its installation identifier; with the VC select keys the PICC challenge of the
	 * FCI (enciphered with the ENC key) is answered by ISOExternalAuthenticate with its MAC.
	 */
	@Override
	public byte[] selectVirtualCard(byte[] iid, IKeyData encKey, IKeyData macKey) {
		byte[] fci = isoSelectFile(false, (byte) 0x04, true, iid);
		// Selecting the virtual card ends the current authentication.
		updateSelectedFileTypeAndAuthStatus((byte) 0x04);
		if (macKey != null) {
			// Without an ENC key, the FCI itself is the challenge.
			byte[] challenge = encKey == null ? fci : aes().decrypt(encKey, new byte[16], fci);
			sendISO(new DESFireCommand((byte) 0x82, (byte) 0x00, (byte) 0x00, truncatedMac(macKey, challenge),
					IDESFireEV1.CommunicationType.Plain));
		}
		return fci;
	}

	/**
	 * Reads the NDEF message of the NDEF file of the type 4 tag NDEF application: two length bytes, then the message.
	 */
	public INdefMessage readNDEF() {
		isoSelectFile(false, (byte) 0x04, false, NDEF_APPLICATION_DF_NAME);
		updateSelectedFileTypeAndAuthStatus((byte) 0x04);
		byte[] length = isoReadBinary(NDEF_FILE_ID, 0, 2);
		// The length bytes are big-endian. Example: 00 1A means 26 message bytes read from offset
		// 2.
		return new NdefMessageWrapper(isoReadBinary(null, 2, ((length[0] & 0xFF) << 8) | (length[1] & 0xFF)));
	}

	public void writeNDEF(INdefMessage ndefMessage) {
		writeNDEFMessage(ndefMessage, null, null);
	}

	/**
	 * Writes the NDEF message with its two length bytes to the NDEF file.
	 *
	 * @param dfName DF name of the NDEF application, null for the type 4 tag one
	 * @param fileId identifier of the NDEF file, null for the type 4 tag one
	 */
	void writeNDEFMessage(INdefMessage ndefMessage, byte[] dfName, byte[] fileId) {
		byte[] message = ndefMessage.toByteArray();
		isoSelectFile(false, (byte) 0x04, false, dfName == null ? NDEF_APPLICATION_DF_NAME : dfName);
		updateSelectedFileTypeAndAuthStatus((byte) 0x04);
		// The length prefix goes in the same update as the message. Example: 26 bytes are prefixed
		// with 00 1A.
		isoUpdateBinary(fileId == null ? NDEF_FILE_ID : fileId, 0, mUtility.append(
				new byte[] { (byte) (message.length >> 8), (byte) message.length }, message));
	}
}
