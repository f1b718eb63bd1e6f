/*
 * Converts the one-byte PICC master key settings between the card's bit form and four booleans.
 * The byte constructor decodes the bits and toByteArray encodes them again. Builder fills an
 * instance made by the no-argument constructor through the package-private setters. The two
 * authentication flags are stored as the inverse of their bits.
 */
package com.ralvelor.nfclib.desfire;

/**
 * <p>Key settings of the PICC master key of a DESFire EV1.</p>
 */
public class EV1PICCKeySettings {
	private boolean piccKeySettingsChangeable;
	private boolean piccMasterKeyChangeable;
	private boolean authenticationRequiredForApplicationManagement;
	private boolean authenticationRequiredForDirectoryConfigurationData;

	EV1PICCKeySettings() {
	}

	/**
	 * @param keyData key settings byte as read from the tag
	 */
	public EV1PICCKeySettings(byte keyData) {
		// Bits 0x08 and 0x01 map directly to the two changeable flags; bits 0x10 to 0x80 of the
		// input are ignored.
		piccKeySettingsChangeable = (keyData & 0x08) == 0x08;
		piccMasterKeyChangeable = (keyData & 0x01) == 0x01;
		// inverse bits
		authenticationRequiredForApplicationManagement = (keyData & 0x04) == 0;
		// Example: 0x0F decodes to both changeable flags true and both authentication flags false;
		// 0x09 gives both changeable flags and both authentication flags true.
		authenticationRequiredForDirectoryConfigurationData = (keyData & 0x02) == 0;
	}

	/**
	 * @return the key settings in byte array format.
	 */
	public byte[] toByteArray() {
		// Starts from 0, so assigning 0x08 acts the same as OR-ing it in. Decoding 0x0F and
		// encoding it again gives 0x0F back.
		byte key = 0;
		if (piccKeySettingsChangeable) {
			key = (byte) 0x08;
		}
		if (piccMasterKeyChangeable) {
			key |= 0x01;
		}
		// A bit is set only when authentication is not required, mirroring the inverted decoding
		// in the constructor.
		if (!authenticationRequiredForApplicationManagement) {
			key |= 0x04;
		}
		if (!authenticationRequiredForDirectoryConfigurationData) {
			key |= 0x02;
		}
		return new byte[] { key };
	}

	public boolean isPiccKeySettingsChangeable() {
		return piccKeySettingsChangeable;
	}

	public boolean isPiccMasterKeyChangeable() {
		return piccMasterKeyChangeable;
	}

	public boolean isAuthenticationRequiredForApplicationManagement() {
		return authenticationRequiredForApplicationManagement;
	}

	public boolean isAuthenticationRequiredForDirectoryConfigurationData() {
		return authenticationRequiredForDirectoryConfigurationData;
	}

	void setPiccKeySettingsChangeable(boolean val) {
		piccKeySettingsChangeable = val;
	}

	void setPiccMasterKeyChangeable(boolean val) {
		piccMasterKeyChangeable = val;
	}

	void setAuthenticationRequiredForApplicationManagement(boolean val) {
		authenticationRequiredForApplicationManagement = val;
	}

	void setAuthenticationRequiredForDirectoryConfigurationData(boolean val) {
		authenticationRequiredForDirectoryConfigurationData = val;
	}

	/**
	 * <p>Builder class to support pattern style building for {@link EV1PICCKeySettings}.</p>
	 */
	public static class Builder {
		/**
		 * The fields default to false, so an untouched Builder builds settings whose toByteArray
		 * gives 0x06, because both authentication bits are set.
		 */
		boolean authenticationRequiredForApplicationManagement;
		boolean authenticationRequiredForDirectoryConfigurationData;
		boolean piccKeySettingsChangeable;
		boolean piccMasterKeyChangeable;

		public EV1PICCKeySettings build() {
			EV1PICCKeySettings settings = new EV1PICCKeySettings();
			settings.setAuthenticationRequiredForApplicationManagement(authenticationRequiredForApplicationManagement);
			settings.setAuthenticationRequiredForDirectoryConfigurationData(authenticationRequiredForDirectoryConfigurationData);
			settings.setPiccKeySettingsChangeable(piccKeySettingsChangeable);
			settings.setPiccMasterKeyChangeable(piccMasterKeyChangeable);
			return settings;
		}
	}
}
