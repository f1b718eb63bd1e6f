/*
 * Extends the EV3 command set with settings types that carry the MIFARE Classic file level support
 * flag. Creating a file, reading its settings and changing them reuse the EV3 request paths, and
 * only the byte encoding and parsing go to the EV3C settings helper. Every MIFARE Classic state,
 * mapping, licence and restore command throws NotSupportedException at once, before anything is
 * sent to the card.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.NotSupportedException;
import com.ralvelor.nfclib.interfaces.IKeyData;

import java.util.Arrays;

/**
 * DESFire EV3C: the EV3 commands with the EV3C file settings (MIFARE Classic file level support). The MIFARE
 * Classic mapping, licence and state commands are not supported: their settings types carry no data.
 */
class DESFireEV3C extends DESFireEV3 implements IDESFireEV3C {

	DESFireEV3C(CustomModules customModules) {
		super(customModules);
	}

	@Override
	public void changeDESFireEV3CFileSettings(int fileNo, DESFireEV3CFile.EV3CFileSettings fileSettings) {
		// Arrays.copyOf keeps the first three settings bytes, padding with zeros if there are
		// fewer. The helper adds the EV3C bitmap fields, and the inherited changeFileSettings
		// sends the result enciphered after EV2 authentication, otherwise plain.
		changeFileSettings(fileNo, DESFireEV3CFileSettingsHelper.generateFileSettingBitMapForDESFireEV3C(
				Arrays.copyOf(DESFireEV3CFile.EV3CFileSettings.toByteArray(fileSettings), 3), fileSettings));
	}

	@Override
	public DESFireEV3CFile.EV3CFileSettings getDESFireEV3CFileSettings(int fileNo) {
		// The raw GetFileSettings answer is decoded by the EV3C helper rather than the EV3 one.
		return DESFireEV3CFileSettingsHelper.parse(getFileSettingsData(fileNo));
	}

	@Override
	public void createFile(int fileNo, DESFireEV3CFile.EV3CFileSettings fileSettings) {
		// EV3CFileSettings is a subtype of the EV3 settings, so this call resolves to the EV3C
		// overload below rather than the inherited EV3 one, and the EV3C encoding is used.
		createFile(fileNo, null, fileSettings);
	}

	@Override
	public void createFile(int fileNo, byte[] ISOFileID, DESFireEV3CFile.EV3CFileSettings fileSettings) {
		// The inherited create path picks the command byte from the file type's ordinal; only the
		// settings bytes come from the EV3C helper.
		createFile(fileNo, ISOFileID, fileSettings, DESFireEV3CFileSettingsHelper.toByteArray(fileSettings));
	}

	@Override
	public EV3CMFCState getMifareClassicCardState() {
		throw new NotSupportedException("MIFARE Classic card state is not supported");
	}

	@Override
	public void changeToMFCStateKilled() {
		throw new NotSupportedException("MIFARE Classic state change is not supported");
	}

	@Override
	public void restrictMFCUpdate(EV3CMFCValuePairConfiguration[] eV3CMFCValuePairs, byte[] fileId, byte[] mXPValue) {
		throw new NotSupportedException("MIFARE Classic update restriction is not supported");
	}

	@Override
	public void restrictMFCUpdate(EV3CMFCMappingBlockSettings[] mfcBlockSettings, byte[] fileId, byte[] mXPValue) {
		throw new NotSupportedException("MIFARE Classic update restriction is not supported");
	}

	@Override
	public void createMFCMapping(int fileNo, EV3CMFCMappingFileSettings fileSettings,
			EV3CMFCMappingBlockSettings[] blocksSettings, byte[] readKey, byte[] writeKey) {
		throw new NotSupportedException("MIFARE Classic mapping is not supported");
	}

	@Override
	public byte[] computeMFCLicenseMAC(byte[] licenseMacKey, byte[] uid, IKeyData keyData) {
		throw new NotSupportedException("MIFARE Classic licence is not supported");
	}

	@Override
	public byte[] constructMFCLicense(EV3CMFCMappingBlockSettings[] blocksSettings) {
		throw new NotSupportedException("MIFARE Classic licence is not supported");
	}

	@Override
	public void enableMFCLicenseMACKey(byte[] licenseMAC, byte[] macEncKey) {
		throw new NotSupportedException("MIFARE Classic licence is not supported");
	}

	@Override
	public void restoreTransfer(int fileNo, int value, boolean commitReaderID, boolean useTMC) {
		throw new NotSupportedException("MIFARE Classic restore and transfer is not supported");
	}
}
