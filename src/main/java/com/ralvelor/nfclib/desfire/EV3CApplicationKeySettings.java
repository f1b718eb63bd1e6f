package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.exceptions.UsageException;

/**
 * This class extends EV3ApplicationKeySettings to represent the Application Settings for an EV3C Card Type. 
 */
public class EV3CApplicationKeySettings extends EV3ApplicationKeySettings {

	/**
	 * Whether MIFARE Classic support is enabled at the application level.
	 */
	protected boolean mifareClassicAppLevelSupport;

	/**
	 * Constructor for EV3CApplicationKeySettings class.
	 */
	EV3CApplicationKeySettings() {
		super();
	}

	/**
	 * Public constructor with parameters for EV3CApplicationKeySettings class.
	 * @param keySettings0 first key settings byte
	 * @param keySettings1 second key settings byte
	 * @param keysetVersion active key set version
	 * @param numAppKeyset number of key sets
	 * @param maxKeysetSize maximum key size
	 * @param rollKeysetAR roll key set access right
	 * @param mfClass last settings byte
	 */
	public EV3CApplicationKeySettings(byte keySettings0, byte keySettings1, 
			byte keysetVersion, byte numAppKeyset,	byte maxKeysetSize,
			byte rollKeysetAR, byte mfClass) {
		super(keySettings0, keySettings1, keysetVersion,
			numAppKeyset, maxKeysetSize, rollKeysetAR, mfClass);
	}

	/**
	 * Public constructor with parameters for EV3CApplicationKeySettings class.
	 * @param keySettings byte array  Byte value
	 */
	public EV3CApplicationKeySettings(byte[] keySettings) {
		super(keySettings);
	}

	/**
	 * Returns whether MIFARE Classic support is enabled at the
	 * application level.
	 *
	 * @return boolean 
	 */
	public boolean isMifareClassicAppLevelSupportEnabled() {
		return mifareClassicAppLevelSupport;
	}

	/**
	 * @param mifareClassicAppLevelSupport - Set boolean variable true or false
	 */
	void setMifareClassicAppLevelSupport(boolean mifareClassicAppLevelSupport) {
		this.mifareClassicAppLevelSupport = mifareClassicAppLevelSupport;
	}

	/**
	 * Creates the key settings object from the key settings bytes.
	 * @param keySettings key settings bytes; optional bytes from index 2 on
	 *            hold the key set data
	 * @return EV3CApplicationKeySettings
	 */
	static EV3CApplicationKeySettings createEV3CApplicationKeySettings(byte[] keySettings) {
		EV3CApplicationKeySettings EV3CApplicationKeySettings = new EV3CApplicationKeySettings();

		byte appKeySettingsValue = (byte) (keySettings[0] & 0x0F);
		if ((appKeySettingsValue & 0x08) == 0x08) {
			EV3CApplicationKeySettings.setAppKeySettingsChangeable(true);
		} else {
			EV3CApplicationKeySettings.setAppKeySettingsChangeable(false);
		}

		if ((appKeySettingsValue & 0x01) == 0x01) {
			EV3CApplicationKeySettings.setAppMasterKeyChangeable(true);
		} else {
			EV3CApplicationKeySettings.setAppMasterKeyChangeable(false);
		}

		if ((appKeySettingsValue & 0x02) == 0x02) {
			EV3CApplicationKeySettings
					.setAuthenticationRequiredForFileManagement(false);
		} else {
			EV3CApplicationKeySettings
					.setAuthenticationRequiredForFileManagement(true);
		}

		if ((appKeySettingsValue & 0x04) == 0x04) {
			EV3CApplicationKeySettings
					.setAuthenticationRequiredForFileConfigurationData(false);
		} else {
			EV3CApplicationKeySettings
					.setAuthenticationRequiredForFileConfigurationData(true);
		}

		byte changeAccessRights = 0;
		changeAccessRights = (byte) (keySettings[0] & 0xf0);
		changeAccessRights = (byte) (changeAccessRights >> 4);
		changeAccessRights &= 0x0F;
		EV3CApplicationKeySettings.appKeyChangeAccessRight = changeAccessRights;

		EV3CApplicationKeySettings.setMaxNumberOfApplicationKeys((byte) (keySettings[1] & 0x0f));
		EV3CApplicationKeySettings
				.setKeyTypeOfApplicationKeys(getKeyTypeBaseOnKeySettingBytes(keySettings[1]));

		EV3CApplicationKeySettings.setIsoFileIdentifierPresent(false);

		if (keySettings.length >= 3) {
			EV3CApplicationKeySettings.setActiveKeySetVersion(keySettings[2]);
		}
		if (keySettings.length >= 4) {
			EV3CApplicationKeySettings.setApplicationKeySets(true);
			EV3CApplicationKeySettings.setNumberOfKeySets(keySettings[3]);
		}
		if (keySettings.length >= 5) {
			EV3CApplicationKeySettings.setMaxKeySize(keySettings[4]);
		}
		if (keySettings.length >= 6) {
			EV3CApplicationKeySettings.setRollKeysetAccessRight((byte) (keySettings[5] & 0x07));
		}

		return EV3CApplicationKeySettings;
	}


	/**
	 * This method is a conversion method. It converts the EV3CApplicationKeySettings object to a byte
	 * array.
	 * 
	 * @return byte[]
	 */
	@Override
	public byte[] toByteArray() {
		byte[] ksByteValues1 = super.toByteArrayEV2();
		byte ksByteValue2 = 0;

		byte ksByteValue5 = 0;
		byte[] ksByteValue6 = null;

		boolean moreFlag = false;
		if (applicationCapabilityData || applicationVCKeys
				|| applicationKeySets || appDeletionWithAppMasterKey
				|| mifareClassicAppLevelSupport) {
			moreFlag = true;
			ksByteValues1[1] |= 0x10;
		}

		ksByteValue6 = new byte[4];
		ksByteValue6[0] = (byte) activeKeySetVersion;
		ksByteValue6[1] = (byte) numberOfKeySets;
		ksByteValue6[2] = (byte) maxKeySize;
		ksByteValue6[3] = rollKeysetAccessRight;

		if (appDeletionWithAppMasterKey) {
			ksByteValue2 |= 0x10;
		}
		if (mifareClassicAppLevelSupport) {
			ksByteValue2 |= 0x08;
		}
		if (applicationCapabilityData) {
			ksByteValue2 |= 0x04;
		}
		if (applicationVCKeys) {
			ksByteValue2 |= 0x02;
		}
		if (applicationKeySets) {
			ksByteValue2 |= 0x01;
			ksByteValue5 = 6;
		} else {
			ksByteValue5 = 2;
		}

		if (moreFlag) {
			if (ksByteValue5 == 6) {

				ksByteValues1 = CustomModules.getUtility().append(ksByteValues1,
						new byte[] { ksByteValue2 }, ksByteValue6);

			} else {

				ksByteValues1 = CustomModules.getUtility().append(ksByteValues1,
						new byte[] { ksByteValue2 });

			}
		}
		return ksByteValues1;
	}

	/**
	 * Builder for {@link EV3CApplicationKeySettings}
	 */
	public static class Builder extends EV1ApplicationKeySettings.Builder {

		// Lookup data for the encoded message strings
		private static char[] charTable = {};
		private static boolean useCharInput = true;
		private static int charOffset = 252;
		private static boolean useByteInput = true;

		private boolean applicationCapabilityData = false;
		private boolean applicationVCKeys = false;
		private boolean applicationKeySets = false;
		private int activeKeySetVersion = 0;
		private int numberOfKeySets = 2;
		private int maxKeySize = 0x18;
		private byte rollKeysetAccessRight = 0x00;
		private boolean appDeletionWithAppMasterKey = false;
		private boolean mifareClassicAppLevelSupport = false;

		/**
		 * (non-Javadoc)
		 * 
		 * @see com.ralvelor.nfclib.desfire.EV1ApplicationKeySettings.Builder#build()
		 */
		@Override
		public EV3CApplicationKeySettings build() {
			EV3CApplicationKeySettings ev3cApplicationKeySettings = new EV3CApplicationKeySettings();
			ev3cApplicationKeySettings
					.setApplicationVCKeys(applicationVCKeys);
			ev3cApplicationKeySettings.setApplicationKeySets(
					applicationKeySets);
			ev3cApplicationKeySettings.setApplicationCapabilityData(
					applicationCapabilityData);
			ev3cApplicationKeySettings
					.setActiveKeySetVersion(activeKeySetVersion);
			ev3cApplicationKeySettings
					.setNumberOfKeySets(numberOfKeySets);
			ev3cApplicationKeySettings.setMaxKeySize(maxKeySize);
			ev3cApplicationKeySettings
					.setRollKeysetAccessRight(rollKeysetAccessRight);
			ev3cApplicationKeySettings
					.setAuthenticationRequiredForFileManagement(
							authenticationRequiredForFileManagement);
			ev3cApplicationKeySettings
					.setAuthenticationRequiredForFileConfigurationData(
							authenticationRequiredForDirectoryConfigurationData);
			ev3cApplicationKeySettings.setAppKeySettingsChangeable(appKeySettingsChangeable);
			ev3cApplicationKeySettings.setAppMasterKeyChangeable(appMasterKeyChangeable);
			ev3cApplicationKeySettings.setAppKeyChangeAccessRight(appKeyChangeAccessRight);
			ev3cApplicationKeySettings.setMaxNumberOfApplicationKeys(maxNumberOfApplicationKeys);
			ev3cApplicationKeySettings.setIsoFileIdentifierPresent(isoFileIdentifierPresent);
			ev3cApplicationKeySettings.setKeyTypeOfApplicationKeys(keyTypeOfApplicationKeys);
			ev3cApplicationKeySettings.setAppDeletionWithAppMasterKey(appDeletionWithAppMasterKey);
			ev3cApplicationKeySettings.setMifareClassicAppLevelSupport(mifareClassicAppLevelSupport);
			return ev3cApplicationKeySettings;
		}

		/**
		 * @param numberOfKeySetsVal
		 *            the numberOfKeySets to set, from 2 to 16
		 * @return Returns the EV3CApplicationKeySettings.Builder object
		 */
		public Builder setNumberOfKeySets(int numberOfKeySetsVal) {
			if ((numberOfKeySetsVal >= 2) && (numberOfKeySetsVal <= 0x10)) {
				this.numberOfKeySets = numberOfKeySetsVal;
				return this;
			} else {
				throw new UsageException(decodeString(127, null, null, "").intern());
			}
		}

		/**
		 * @param maxKeySizeVal
		 *            the maxKeySize to set, at most 24
		 */
		public Builder setMaxKeySize(int maxKeySizeVal) {
			if (maxKeySizeVal > 0x18) {
				throw new UsageException(decodeString(127, null, null, "").intern());
			}
			this.maxKeySize = maxKeySizeVal;
			return this;
		}

		/**
		 * @param rollKeySetAccRightVal
		 *            the rollKeysetAccessRight to set
		 */
		public Builder setRollKeysetAccessRight(byte rollKeySetAccRightVal) {

			this.rollKeysetAccessRight = rollKeySetAccRightVal;
			return this;
		}

		/**
		 * @param mifareClassicAppLevelSpprt
		 *            the mifareClassicAppLevelSupport to set
		 */
		public Builder setMifareClassicAppLevelSupport(
				boolean mifareClassicAppLevelSpprt) {
			this.mifareClassicAppLevelSupport = mifareClassicAppLevelSpprt;
			return this;
		}

		/**
		 * @param appDeletionWithAppMasterKeyVal
		 *            the appDeletionWithAppMasterKeyVal to set
		 */
		public Builder setAppDeletionWithAppMasterKey(
				boolean appDeletionWithAppMasterKeyVal) {
			this.appDeletionWithAppMasterKey = appDeletionWithAppMasterKeyVal;
			return this;
		}

		/**
		 * (non-Javadoc)
		 * 
		 * @see com.ralvelor.nfclib.desfire.EV1ApplicationKeySettings.Builder#setAppKeySettingsChangeable(boolean)
		 */
		@Override
		public Builder setAppKeySettingsChangeable(boolean appKeySettingChngVal) {
			super.setAppKeySettingsChangeable(appKeySettingChngVal);
			return this;
		}

		/**
		 * (non-Javadoc)
		 * 
		 * @see com.ralvelor.nfclib.desfire.EV1ApplicationKeySettings.Builder#setAppMasterKeyChangeable(boolean)
		 */
		@Override
		public Builder setAppMasterKeyChangeable(boolean appMasterKeyChnVal) {
			super.setAppMasterKeyChangeable(appMasterKeyChnVal);
			return this;
		}


		/**
		 * (non-Javadoc)
		 * 
		 * @see com.ralvelor.nfclib.desfire.EV1ApplicationKeySettings.Builder#setAuthenticationRequiredForDirectoryConfigurationData(boolean)
		 */
		@Override
		public Builder setAuthenticationRequiredForDirectoryConfigurationData(
				boolean authReqDirConfDataVal) {
			super.setAuthenticationRequiredForDirectoryConfigurationData(
					authReqDirConfDataVal);
			return this;
		}

		/**
		 * (non-Javadoc)
		 * 
		 * @see com.ralvelor.nfclib.desfire.EV1ApplicationKeySettings.Builder#setAuthenticationRequiredForFileManagement(boolean)
		 */
		@Override
		public Builder setAuthenticationRequiredForFileManagement(
				boolean isAuthRequiredFileMgmt) {
			super.setAuthenticationRequiredForFileManagement(
					isAuthRequiredFileMgmt);
			return this;
		}

		/**
		 * (non-Javadoc)
		 * 
		 * @see com.ralvelor.nfclib.desfire.EV1ApplicationKeySettings.Builder#setIsoFileIdentifierPresent(boolean)
		 */
		@Override
		public Builder setIsoFileIdentifierPresent(boolean isoPresentVal) {
			super.setIsoFileIdentifierPresent(isoPresentVal);
			return this;
		}

		/**
		 * (non-Javadoc)
		 * 
		 * @see com.ralvelor.nfclib.desfire.EV1ApplicationKeySettings.Builder#setKeyTypeOfApplicationKeys(com.ralvelor.nfclib.KeyType)
		 */
		@Override
		public Builder setKeyTypeOfApplicationKeys(KeyType keyTypeAppKeysVal) {
			super.setKeyTypeOfApplicationKeys(keyTypeAppKeysVal);
			return this;
		}

		/**
		 * (non-Javadoc)
		 * 
		 * @see com.ralvelor.nfclib.desfire.EV1ApplicationKeySettings.Builder#setMaxNumberOfApplicationKeys(int)
		 */
		@Override
		public Builder setMaxNumberOfApplicationKeys(
				int maxNumberOfApplicationKeysVal) {
			super.setMaxNumberOfApplicationKeys(maxNumberOfApplicationKeysVal);
			return this;
		}

		/**
		 * (non-Javadoc)
		 * 
		 * @see com.ralvelor.nfclib.desfire.EV1ApplicationKeySettings.Builder#setAppKeyChangeAccessRight(byte)
		 */
		@Override
		public Builder setAppKeyChangeAccessRight(
				byte appKeyChngAccessRightVal) {
			super.setAppKeyChangeAccessRight(appKeyChngAccessRightVal);
			return this;
		}

		/**
		 * This method is used to set the applicationCapabilityData
		 * variable
		 * 
		 * @param appCapDataVal
		 *            boolean applicationCapabilityData
		 */
		public Builder setApplicationCapabilityData(
				boolean appCapDataVal) {
			this.applicationCapabilityData = appCapDataVal;
			return this;
		}

		/**
		 * @param appVcKeyVal
		 *            the applicationVCKeys to set
		 */
		public Builder setApplicationVCKeys(boolean appVcKeyVal) {
			this.applicationVCKeys = appVcKeyVal;
			return this;
		}

		/**
		 * This method is used to set the applicationKeySets variable
		 * 
		 * @param appKeySetsVal
		 *            boolean applicationKeySets
		 */
		public Builder setApplicationKeySets(
				boolean appKeySetsVal) {
			this.applicationKeySets = appKeySetsVal;
			return this;
		}

		/**
		 * This method is used to set the ActiveKeySetVersion variable
		 * 
		 * @param activeKeySetVersionVal
		 *            int ActiveKeySetVersion
		 */
		public Builder setActiveKeySetVersion(int activeKeySetVersionVal) {
			this.activeKeySetVersion = activeKeySetVersionVal;
			return this;
		}

		/**
		 * This method is used to set the ActiveKeySetVersion variable
		 * 
		 * @param applicationKeySetVersionVal
		 *            int ActiveKeySetVersion
		 */
		public Builder setApplicationKeySetVersion(
				int applicationKeySetVersionVal) {
			this.activeKeySetVersion = applicationKeySetVersionVal;
			return this;
		}

		// Decodes an encoded message string through the lookup table
		private static String decodeString(int offset, String charInput, int[] intInput, String byteInput) {
			try {
				byte[] bytes = byteInput != null ? byteInput.getBytes("") : null;
				char[] chars = charInput != null ? charInput.toCharArray() : null;
				char[] table = charTable;
				int shift = charOffset;
				if (useByteInput) {
					int length = bytes.length;
					char[] result = new char[length];
					for (int i = 0; i < length; i++) {
						result[i] = (char) (table[bytes[length - 1 - i] + offset] - shift);
					}
					return new String(result);
				}
				if (useCharInput) {
					int length = chars.length;
					char[] result = new char[length];
					for (int i = 0; i < length; i++) {
						result[i] = (char) (table[chars[length - 1 - i] - offset] - shift);
					}
					return new String(result);
				}
				int length = intInput.length;
				char[] result = new char[length];
				for (int i = 0; i < length; i++) {
					result[i] = (char) (table[intInput[length - 1 - i] - offset] - shift);
				}
				return new String(result);
			} catch (Throwable e) {
				throw rethrow(e);
			}
		}

		// Rethrows any throwable without declaring it
		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}

}
