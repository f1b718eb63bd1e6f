package com.ralvelor.nfclib.desfire;

/**
 * <p>A class to specify the Key Settings of the DESFire EV3 tag.</p>
 */
public class EV3PICCKeySettings extends EV1PICCKeySettings {
	private static final byte NXP_DAM_KEYS_ENABLED = (byte) 0x10;

	/**
	 * "NXP DAM Keys Enabled" Settings bit.
	 */
	private boolean isNXPDamKeysEnabled = false;

	/**
	 * <p>
	 * Constructor that can be used to configure key settings of the PICC
	 * </p>
	 */
	private EV3PICCKeySettings() {

	}

	/**
	 * <p>
	 * Constructor that can be used to configure key settings of the PICC
	 * </p>
	 * 
	 * @param keyData
	 *            key settings byte as read from the tag
	 */
	public EV3PICCKeySettings(byte keyData) {
		super(keyData);
		setNXPDamKeys((keyData & NXP_DAM_KEYS_ENABLED) == NXP_DAM_KEYS_ENABLED);
	}

	/**
	 * 
	 * @param val
	 *            if enabled, the NXP Key management for the DAM application is enabled.
	 */
	void setNXPDamKeys(boolean val){
		this.isNXPDamKeysEnabled = val;
	}

	/**
	 * 
	 * @return if enabled, the NXP Key management for the DAM application is enabled.
	 */
	public boolean isNXPDamKeysEnabled() {
		return isNXPDamKeysEnabled;
	}

	/**
	 * @return the key settings in byte array format.
	 */
	@Override
	public byte[] toByteArray() {
		byte key = 0;
		if (isPiccKeySettingsChangeable()) {
			key = (byte) 0x08;
		}
		if (isPiccMasterKeyChangeable()) {
			key = (byte) (key | (byte) 0x01);
		}
		// inverse bit
		if (!isAuthenticationRequiredForApplicationManagement()) {
			key = (byte) (key | (byte) 0x04);
		}
		// inverse bit
		if (!isAuthenticationRequiredForDirectoryConfigurationData()) {
			key = (byte) (key | (byte) 0x02);
		}
		if (isNXPDamKeysEnabled()) {
			key = (byte) (key | NXP_DAM_KEYS_ENABLED);
		}
		return new byte[] { key };
	}	
	
	/**
	 * <p>Builder class to support pattern style building for {@link EV3PICCKeySettings}.</p>
	 */
	public static class Builder extends EV1PICCKeySettings.Builder {
		/**
		 * @see EV3PICCKeySettings#isNXPDamKeysEnabled
		 */
		private boolean isNXPDamKeysEnabled = false;

		public Builder setNXPDamKeys(boolean val){
			this.isNXPDamKeysEnabled = val;
			return this;
		}

		@Override
		public EV3PICCKeySettings build() {
			EV3PICCKeySettings ev3PICCKeySettings = new EV3PICCKeySettings();
			ev3PICCKeySettings.setAuthenticationRequiredForApplicationManagement(authenticationRequiredForApplicationManagement);
			ev3PICCKeySettings.setAuthenticationRequiredForDirectoryConfigurationData(authenticationRequiredForDirectoryConfigurationData);
			ev3PICCKeySettings.setPiccKeySettingsChangeable(piccKeySettingsChangeable);
			ev3PICCKeySettings.setPiccMasterKeyChangeable(piccMasterKeyChangeable);
			ev3PICCKeySettings.setNXPDamKeys(isNXPDamKeysEnabled);
			return ev3PICCKeySettings;
		}
	}
}
