package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.exceptions.SecurityException;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;

import java.util.Arrays;

/**
 * DESFire EV3: the EV2 commands plus application deletion with the application master key, the EV3 file
 * settings (secure dynamic messaging), delegated (MI smart) applications and the proximity check.
 */
class DESFireEV3 extends DESFireEV2 implements IDESFireEV3 {

	/** Create file commands, in the order of the file types. */
	private static final byte[] CREATE_FILE_COMMANDS = { (byte) 0xCD, (byte) 0xCB, (byte) 0xCC, (byte) 0xC1,
			(byte) 0xC0, (byte) 0xCE };
	/** AID and ISO file identifier (LSB first) of the type 4 tag NDEF application. */
	private static final byte[] NDEF_APPLICATION_ID = { 0x01, 0x00, 0x00 };
	private static final byte[] NDEF_APPLICATION_ISO_FILE_ID = { 0x10, (byte) 0xE1 };
	/** Capability container of the type 4 tag: version 2.0, 255 byte frames, NDEF file E104 of 256 bytes, free access. */
	private static final byte[] CAPABILITY_CONTAINER = { 0x00, 0x0F, 0x20, 0x00, (byte) 0xFF, 0x00, (byte) 0xFF, 0x04,
			0x06, (byte) 0xE1, 0x04, 0x01, 0x00, 0x00, 0x00 };

	DESFireEV3(CustomModules customModules) {
		super(customModules);
	}

	/**
	 * Proximity check: PreparePC returns the option and the published response time, ProximityCheck exchanges
	 * eight random bytes in one round and VerifyPC proves the key with a MAC over both; the card answers with
	 * its own MAC.
	 */
	@Override
	public void proximityCheckEV3(IKeyData key, int selectedKeyType) {
		// PreparePC sends no data; its whole response goes into both MACs.
		byte[] pcParameters = send((byte) 0xF0, null, null, IDESFireEV1.CommunicationType.Plain,
				IDESFireEV1.CommunicationType.Plain);
		byte[] rndC = modulesObj.getCrypto().generateRandom(8);
		// One round only: the length byte 8 matches the eight random bytes of the challenge.
		byte[] rndR = send((byte) 0xF2, new byte[] { 0x08 }, rndC, IDESFireEV1.CommunicationType.Plain,
				IDESFireEV1.CommunicationType.Plain);
		// Response before challenge: both MACs below cover the rounds in this order, and the
		// card's MAC is checked against the same bytes.
		byte[] rounds = mUtility.append(rndR, rndC);
		// The reader's MAC starts with the VerifyPC code 0xFD and the card's with 0x90, so the two
		// MACs differ over the same parameters and rounds.
		byte[] pcdMac = truncatedMac(key, mUtility.append(new byte[][] { { (byte) 0xFD }, pcParameters, rounds }));
		byte[] piccMac = send((byte) 0xFD, null, pcdMac, IDESFireEV1.CommunicationType.Plain,
				IDESFireEV1.CommunicationType.Plain);
		// A card MAC that differs or is absent fails the check with SecurityException instead of
		// returning.
		if (!Arrays.equals(piccMac, truncatedMac(key, mUtility.append(new byte[][] { { (byte) 0x90 }, pcParameters, rounds })))) {
			throw new SecurityException("Proximity check failed");
		}
	}

	@Override
	public void createApplication(byte[] appId, EV3ApplicationKeySettings applicationKeySettings) {
		send((byte) 0xCA, null, mUtility.append(appId, applicationKeySettings.toByteArray()), macedIfAuthenticated(),
				macedIfAuthenticated());
	}

	@Override
	public void createApplication(byte[] appId, EV3ApplicationKeySettings applicationKeySettings, byte[] DFName,
			byte[] isoFileId) {
		// The ISO file identifier comes before the DF name in the command data.
		send((byte) 0xCA, null, mUtility.append(new byte[][] { appId, applicationKeySettings.toByteArray(), isoFileId,
				DFName }), macedIfAuthenticated(), macedIfAuthenticated());
	}

	/**
	 * Selects the application, authenticates with its master key and deletes it.
	 */
	@Override
	public void deleteApplication(byte[] appId, IKeyData authKeyData, KeyType authKeyType) {
		// The application is selected first so that key 0 below is the master key of that
		// application.
		selectApplication(appId);
		// AES128 keys use AES authentication; all other key types use ISO authentication.
		authenticateHelper(0, authKeyType == KeyType.AES128 ? IDESFireEV1.AuthType.AES : IDESFireEV1.AuthType.ISO,
				authKeyType, authKeyData);
		// The AID goes in the command header; there is no data, and the exchange is plain.
		send((byte) 0xDA, appId, null, IDESFireEV1.CommunicationType.Plain, IDESFireEV1.CommunicationType.Plain);
	}

	@Override
	public void deleteApplication(int iid, IKeyData authKeyData, KeyType authKeyType) {
		// The identifier becomes three bytes, the length of an AID.
		deleteApplication(mUtility.intToBytes(iid, 3), authKeyData, authKeyType);
	}

	@Override
	public byte[] getFileCounters(int fileNo) {
		// The command is MACed after any authentication, but the counters come back enciphered
		// only after EV2 authentication.
		return send((byte) 0xF6, new byte[] { (byte) fileNo }, null, macedIfAuthenticated(), mIsEv2Authenticated
				? IDESFireEV1.CommunicationType.Enciphered : IDESFireEV1.CommunicationType.Plain);
	}

	/**
	 * ChangeFileSettings: file option, access rights and the additional and SDM settings, enciphered after
	 * authentication.
	 */
	void changeFileSettings(int fileNo, byte[] settings) {
		// The settings are enciphered only after EV2 authentication and are plain otherwise; the
		// response is MACed whenever authenticated.
		send((byte) 0x5F, new byte[] { (byte) fileNo }, settings, mIsEv2Authenticated
				? IDESFireEV1.CommunicationType.Enciphered : IDESFireEV1.CommunicationType.Plain, macedIfAuthenticated());
	}

	@Override
	public void changeDESFireEV3FileSettings(int fileNo, DESFireEV3File.EV3FileSettings fileSettings) {
		// Only the first three bytes of the serialised settings go to the bitmap builder, padded
		// with zeros if there are fewer.
		changeFileSettings(fileNo, DESFireEV3FileSettingsHelper.generateFileSettingBitMapForDESFireEV3(
				Arrays.copyOf(DESFireEV3File.EV3FileSettings.toByteArray(fileSettings), 3), fileSettings));
	}

	@Override
	public DESFireEV3File.EV3FileSettings getDESFireEV3FileSettings(int fileNo) {
		return DESFireEV3FileSettingsHelper.parse(getFileSettingsData(fileNo));
	}

	@Override
	public void updateRecord(int fileNo, int recordNo, int offset, byte[] data) {
		updateRecord(fileNo, recordNo, offset, data, getFileCommunicationType(fileNo));
	}

	@Override
	public void updateRecord(int fileNo, int recordNo, int offset, byte[] data, IDESFireEV1.CommunicationType commType) {
		// The header is the file number, record number and offset, then the data length in three
		// bytes. A plain command gets a plain response; a MACed or enciphered one gets a MACed
		// response.
		send((byte) 0xBA, mUtility.append(fileHeader(fileNo, recordNo, offset), mUtility.intToBytes(data.length, 3)),
				data, commType, commType == IDESFireEV1.CommunicationType.Plain ? commType
						: IDESFireEV1.CommunicationType.MACed);
	}

	@Override
	public boolean verifySecureDynamicMessagingMacWithAESMode(byte[] key, byte[] rndC, byte[] rndR, byte[] response,
			byte[] transferId) {
		return SUNMessageUtility.verifySecureDynamicMessagingMacAESMode(modulesObj, key, rndC, rndR, response,
				transferId);
	}

	@Override
	public void createFile(int fileNo, DESFireEV3File.EV3FileSettings fileSettings) {
		// There is no ISO file identifier: null is passed on as isoFileId.
		createFile(fileNo, null, fileSettings);
	}

	@Override
	public void createFile(int fileNo, byte[] ISOFileID, DESFireEV3File.EV3FileSettings fileSettings) {
		createFile(fileNo, ISOFileID, fileSettings, DESFireEV3FileSettingsHelper.toByteArray(fileSettings));
	}

	/**
	 * Sends the create file command of the file type with the file number, the ISO file identifier if given and
	 * the settings.
	 */
	void createFile(int fileNo, byte[] isoFileId, DESFireEV3File.EV3FileSettings fileSettings, byte[] settings) {
		// The command byte is picked by the ordinal of the file type, so CREATE_FILE_COMMANDS must
		// hold one code per EV3FileType constant in the same order; an ordinal of 6 or more has no
		// entry.
		send(CREATE_FILE_COMMANDS[fileSettings.getType().ordinal()], mUtility.append(new byte[][] {
				{ (byte) fileNo }, isoFileId, settings }), null, macedIfAuthenticated(), macedIfAuthenticated());
	}

	/**
	 * The NXP DAM key is the master cryptogram deciphered with the authentication key.
	 */
	@Override
	public IKeyData getDerivedNXPDAMKey(IKeyData authKey, byte[] masterCryptogram) {
		ICryptoGram aes = aes();
		// The cryptogram is deciphered with a zero 16-byte IV.
		return aes.getKeyInfo(aes.decrypt(authKey, new byte[16], masterCryptogram));
	}

	@Override
	public byte[] generateMISmartAppMAC(byte[] appId, EV3ApplicationKeySettings appKeySettings,
			MISmartApplicationSettings misAppSettings, byte[] applicationKey, IKeyData key, KeyType keyType) {
		return generateMISmartAppMAC(appId, appKeySettings, misAppSettings, applicationKey, key, keyType, null, null);
	}

	/**
	 * MAC of the delegated application: the truncated CMAC (AES, else 3DES) over the CreateDelegatedApplication
	 * command, its data and the enciphered application key.
	 */
	@Override
	public byte[] generateMISmartAppMAC(byte[] appId, EV3ApplicationKeySettings appKeySettings,
			MISmartApplicationSettings misAppSettings, byte[] applicationKey, IKeyData key, KeyType keyType,
			byte[] applicationData, byte[] applicationVersion) {
		// AES128 keys get the AES ECB object; every other key type gets 3DES.
		ICryptoGram crypto = keyType == KeyType.AES128 ? modulesObj.getCrypto().getAESCrypto(ICrypto.CryptAlgoMode.ECB)
				: modulesObj.getCrypto().getTripleDESCrypto(ICrypto.CryptAlgoMode.ECB);
		// The MAC covers the CreateDelegatedApplication code 0xC9, the same data that
		// createMISmartApplication sends, and then the enciphered key, so both must build that
		// data through delegatedApplicationData.
		byte[] cmac = crypto.getCMAC(key, mUtility.append(new byte[][] { { (byte) 0xC9 }, delegatedApplicationData(appId,
				appKeySettings, misAppSettings, applicationData, applicationVersion), applicationKey }));
		// Keeps the odd-indexed bytes of the CMAC: a 16-byte CMAC gives 8 bytes, taken from
		// indices 1, 3, 5 and so on up to 15.
		byte[] mac = new byte[cmac.length / 2];
		for (int i = 0; i < mac.length; i++) {
			mac[i] = cmac[2 * i + 1];
		}
		return mac;
	}

	@Override
	public void createMISmartApplication(byte[] appId, EV3ApplicationKeySettings appKeySettings,
			MISmartApplicationSettings misAppSettings, byte[] applicationKey, byte[] mac) {
		createMISmartApplication(appId, appKeySettings, misAppSettings, applicationKey, mac, null, null);
	}

	/**
	 * CreateDelegatedApplication: the application data, then the enciphered application key and the MAC.
	 */
	@Override
	public void createMISmartApplication(byte[] appId, EV3ApplicationKeySettings appKeySettings,
			MISmartApplicationSettings misAppSettings, byte[] applicationKey, byte[] mac, byte[] applicationData,
			byte[] applicationVersion) {
		// Two frames: 0xC9 carries the application data, then the 0xAF continuation carries the
		// enciphered key followed by the MAC.
		authExchange((byte) 0xC9, delegatedApplicationData(appId, appKeySettings, misAppSettings, applicationData,
				applicationVersion));
		authExchange((byte) 0xAF, mUtility.append(applicationKey, mac));
	}

	/** AID, DAM slot number and version, quota limit, key settings and the optional application data and version. */
	private byte[] delegatedApplicationData(byte[] appId, EV3ApplicationKeySettings appKeySettings,
			MISmartApplicationSettings misAppSettings, byte[] applicationData, byte[] applicationVersion) {
		// The field order is fixed and the same bytes feed generateMISmartAppMAC, so any change
		// here changes the expected MAC. The shorter overloads pass null application data and
		// version.
		return mUtility.append(new byte[][] { appId, misAppSettings.getDamSlotNo(),
				{ misAppSettings.getDamSlotVersion() }, misAppSettings.getQuotaLimit(), appKeySettings.toByteArray(),
				applicationData, applicationVersion });
	}

	/**
	 * Formats the card as an NFC Forum type 4 tag: the NDEF application with the capability container file E103
	 * and the NDEF file E104, both free to read and write.
	 */
	@Override
	public void formatT4T() {
		createApplication(NDEF_APPLICATION_ID, new EV3ApplicationKeySettings(new byte[] { 0x0F, (byte) 0xA1 }),
				NDEF_APPLICATION_DF_NAME, NDEF_APPLICATION_ISO_FILE_ID);
		// The files below are created in the selected application, so the NDEF application must be
		// selected first.
		selectApplication(NDEF_APPLICATION_ID);
		// File 1 is the capability container E103, sized to the 15 bytes of CAPABILITY_CONTAINER.
		createFile(1, new byte[] { 0x03, (byte) 0xE1 }, new DESFireEV3File.StdEV3DataFileSettings(
				IDESFireEV1.CommunicationType.Plain, (byte) 0x0E, (byte) 0x0E, (byte) 0x0E, (byte) 0x00, CAPABILITY_CONTAINER.length));
		// File 2 is the NDEF file E104; its 256 bytes must match the size stated in the capability
		// container.
		createFile(2, new byte[] { 0x04, (byte) 0xE1 }, new DESFireEV3File.StdEV3DataFileSettings(
				IDESFireEV1.CommunicationType.Plain, (byte) 0x0E, (byte) 0x0E, (byte) 0x0E, (byte) 0x00, 256));
		// Only the container is written; the NDEF file keeps the contents it was created with.
		writeData(1, 0, CAPABILITY_CONTAINER, IDESFireEV1.CommunicationType.Plain);
	}
}
