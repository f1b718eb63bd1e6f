package com.ralvelor.nfclib.desfire;

/**
 * Application key settings of the DESFire EV3: the EV2 settings plus the deletion of the application
 * with the application master key.
 */
public class EV3ApplicationKeySettings extends EV2ApplicationKeySettings {

	/** Application deletion with the application master key (key setting 3, bit 4). */
	protected boolean appDeletionWithAppMasterKey;

	/**
	 * This is used within the package. appDeletionWithAppMasterKey stays false until its setter
	 * runs.
	 */
	EV3ApplicationKeySettings() {
	}

	public EV3ApplicationKeySettings(byte keySettings, byte keyConfig, byte ksVersionFlags,
			byte activeKeySetVersion, byte numberOfKeySets, byte maxKeySize, byte rollKeysetAccessRight) {
		super(keySettings, keyConfig, ksVersionFlags, activeKeySetVersion, numberOfKeySets, maxKeySize,
				rollKeysetAccessRight);
		// Both conditions must hold: KEYSETTING3_PRESENT must be set in keyConfig, and bit 4
		// (0x10) must be set in ksVersionFlags. Otherwise the flag is false.
		appDeletionWithAppMasterKey = (keyConfig & KEYSETTING3_PRESENT) == KEYSETTING3_PRESENT
				&& (ksVersionFlags & 0x10) == 0x10;
	}

	public EV3ApplicationKeySettings(byte[] keySettings) {
		super(keySettings);
		// Index 1 is the key configuration and index 2 the third key setting. The length check
		// yields false for arrays shorter than 3 instead of indexing past the end.
		appDeletionWithAppMasterKey = keySettings.length >= 3 && (keySettings[1] & KEYSETTING3_PRESENT) == KEYSETTING3_PRESENT
				&& (keySettings[2] & 0x10) == 0x10;
	}

	void setAppDeletionWithAppMasterKey(boolean appDeletionWithAppMasterKey) {
		this.appDeletionWithAppMasterKey = appDeletionWithAppMasterKey;
	}
}
