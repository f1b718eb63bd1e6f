package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.crypto.CharMixer;

/**
 * EV1 specific application settings. The setting to define Application Master Key settings,
 * change key types etc.
 */
@SuppressWarnings("ucd")
public class EV1ApplicationKeySettings extends EV1KeySettings {
	static final byte APP_MASTERKEY_CHANGEABLE = 0x01;
	static final byte AUTH_NOT_REQUIRED_FOR_FILE_MANAGEMENT = 0x02;
	static final byte AUTH_NOT_REQUIRED_FILE_CONFIG_DATA = 0x04;
	static final byte APP_KEYSETTINGS_CHANGEABLE = 0x08;

	private static final byte ISO_FILE_IDENTIFIER_PRESENT = 0x20;

	private boolean appMasterKeyChangeable;

	private boolean authenticationRequiredForFileConfigurationData;

	private boolean authenticationRequiredForFileManagement;

	private boolean appKeySettingsChangeable;

	byte appKeyChangeAccessRight;

	private int maxNumberOfApplicationKeys;

	private boolean isoFileIdentifierPresent;

	private KeyType keyTypeOfApplicationKeys = KeyType.UNKNOWN;

	EV1ApplicationKeySettings() {
	}

	/**
	 * This constructor creates an instance with the values received from the
	 * card.
	 */
	public EV1ApplicationKeySettings(final byte param1, final byte param2) {

		setAppMasterKeyChangeable(((param1 & APP_MASTERKEY_CHANGEABLE) == APP_MASTERKEY_CHANGEABLE));
		setAuthenticationRequiredForFileManagement(((param1 & AUTH_NOT_REQUIRED_FOR_FILE_MANAGEMENT) != AUTH_NOT_REQUIRED_FOR_FILE_MANAGEMENT));
		setAuthenticationRequiredForFileConfigurationData(((param1 & AUTH_NOT_REQUIRED_FILE_CONFIG_DATA) != AUTH_NOT_REQUIRED_FILE_CONFIG_DATA));
		setAppKeySettingsChangeable((param1 & APP_KEYSETTINGS_CHANGEABLE) == APP_KEYSETTINGS_CHANGEABLE);
		// High nibble of P1 represents Access rights to change application
		// keys.
		appKeyChangeAccessRight = (byte) ((byte) ((param1 & 0xF0) >> 4) & 0x0F);
		setMaxNumberOfApplicationKeys((byte) (param2 & 0x0F));
		setKeyTypeOfApplicationKeys(getKeyTypeBaseOnKeySettingBytes(param2));
		setIsoFileIdentifierPresent(((param2 & ISO_FILE_IDENTIFIER_PRESENT) == ISO_FILE_IDENTIFIER_PRESENT));

	}

	/**
	 * This constructor creates an instance with the values received from the
	 * card.
	 */
	public EV1ApplicationKeySettings(final byte[] keySettings) {
		if ((keySettings == null)
            || (keySettings.length < 2)) {
			throw new UsageException(decodeString('\0', 28, 16).intern());
		}
		setAppMasterKeyChangeable(((keySettings[0] & APP_MASTERKEY_CHANGEABLE) == APP_MASTERKEY_CHANGEABLE));
		setAuthenticationRequiredForFileManagement(((keySettings[0] & AUTH_NOT_REQUIRED_FOR_FILE_MANAGEMENT) != AUTH_NOT_REQUIRED_FOR_FILE_MANAGEMENT));
		setAuthenticationRequiredForFileConfigurationData(((keySettings[0] & AUTH_NOT_REQUIRED_FILE_CONFIG_DATA) != AUTH_NOT_REQUIRED_FILE_CONFIG_DATA));
		setAppKeySettingsChangeable((keySettings[0] & APP_KEYSETTINGS_CHANGEABLE) == APP_KEYSETTINGS_CHANGEABLE);
		// High nibble of P1 represents Access rights to change application
		// keys.
		appKeyChangeAccessRight = (byte) ((byte) ((keySettings[0] & 0xF0) >> 4) & 0x0F);
		setMaxNumberOfApplicationKeys((byte) (keySettings[1] & 0x0F));
		setKeyTypeOfApplicationKeys(getKeyTypeBaseOnKeySettingBytes(keySettings[1]));
		setIsoFileIdentifierPresent(((keySettings[1] & ISO_FILE_IDENTIFIER_PRESENT) == ISO_FILE_IDENTIFIER_PRESENT));
	}

	static EV1ApplicationKeySettings createEV1ApplicationKeySettings(
			final byte[] cmdSuccessWithData) {
		final EV1ApplicationKeySettings keySetting = new EV1ApplicationKeySettings();
		int value;
		final byte value2 = (byte) (cmdSuccessWithData[0] & 0x0F);
		if ((value2 & APP_KEYSETTINGS_CHANGEABLE) == APP_KEYSETTINGS_CHANGEABLE) {
			value = 69;
        }
		else {
			value = 0x62;
        }
		return ((value == 0x45) ? setKey1(cmdSuccessWithData, keySetting, value2)
                : setKey2(cmdSuccessWithData, keySetting, value2));
	}

	// Fills the settings for key settings that cannot be changed.
	private static EV1ApplicationKeySettings setKey2(byte[] cmdSuccessWithData,
			EV1ApplicationKeySettings keySetting, byte value2) {
		keySetting.setAppKeySettingsChangeable(false);
		if ((value2 & APP_MASTERKEY_CHANGEABLE) == APP_MASTERKEY_CHANGEABLE) {
			keySetting.setAppMasterKeyChangeable(true);
		} else {
			keySetting.setAppMasterKeyChangeable(false);
		}
		if ((value2 & AUTH_NOT_REQUIRED_FOR_FILE_MANAGEMENT) == AUTH_NOT_REQUIRED_FOR_FILE_MANAGEMENT) {
			keySetting.setAuthenticationRequiredForFileManagement(false);
		} else {
			keySetting.setAuthenticationRequiredForFileManagement(true);
		}
		boolean value = ((value2 & AUTH_NOT_REQUIRED_FILE_CONFIG_DATA) != AUTH_NOT_REQUIRED_FILE_CONFIG_DATA);
		if (value) {
			keySetting.setAuthenticationRequiredForFileConfigurationData(true);
		} else {
			keySetting.setAuthenticationRequiredForFileConfigurationData(false);
        }
		keySetting.appKeyChangeAccessRight = (byte) ((byte) ((cmdSuccessWithData[0] & 0xF0) >> 4) & 0x0F);
		keySetting.setMaxNumberOfApplicationKeys((byte) (cmdSuccessWithData[1] & 0x0F));
		keySetting.setKeyTypeOfApplicationKeys(getKeyTypeBaseOnKeySettingBytes(cmdSuccessWithData[1]));
		keySetting.setIsoFileIdentifierPresent((cmdSuccessWithData[1] & ISO_FILE_IDENTIFIER_PRESENT) == ISO_FILE_IDENTIFIER_PRESENT);
		return keySetting;
	}

	// Fills the settings for key settings that can be changed.
	private static EV1ApplicationKeySettings setKey1(byte[] cmdSuccessWithData,
			EV1ApplicationKeySettings keySetting, byte value2) {
		keySetting.setAppKeySettingsChangeable(true);
		if ((value2 & APP_MASTERKEY_CHANGEABLE) == APP_MASTERKEY_CHANGEABLE) {
			keySetting.setAppMasterKeyChangeable(true);
		} else {
			keySetting.setAppMasterKeyChangeable(false);
		}
		boolean value;
		if ((value2 & AUTH_NOT_REQUIRED_FOR_FILE_MANAGEMENT) == AUTH_NOT_REQUIRED_FOR_FILE_MANAGEMENT) {
			keySetting.setAuthenticationRequiredForFileManagement(false);
		} else {
			value = true;
			keySetting.setAuthenticationRequiredForFileManagement(value);
        }
		value = ((value2 & AUTH_NOT_REQUIRED_FILE_CONFIG_DATA) != AUTH_NOT_REQUIRED_FILE_CONFIG_DATA);
		if (value) {
			keySetting.setAuthenticationRequiredForFileConfigurationData(true);
		} else {
			keySetting.setAuthenticationRequiredForFileConfigurationData(false);
        }
		keySetting.appKeyChangeAccessRight = (byte) ((byte) ((cmdSuccessWithData[0] & 0xF0) >> 4) & 0x0F);
		keySetting.setMaxNumberOfApplicationKeys((byte) (cmdSuccessWithData[1] & 0x0F));
		keySetting.setKeyTypeOfApplicationKeys(getKeyTypeBaseOnKeySettingBytes(cmdSuccessWithData[1]));
		keySetting.setIsoFileIdentifierPresent((cmdSuccessWithData[1] & ISO_FILE_IDENTIFIER_PRESENT) == ISO_FILE_IDENTIFIER_PRESENT);
		return keySetting;
	}

	/**
	 * Derives the key type from the two highest bits of the second key
	 * settings byte.
	 * 
	 * @return {@link KeyType}
	 */
	static KeyType getKeyTypeBaseOnKeySettingBytes(final byte param) {


		KeyType type = KeyType.TWO_KEY_THREEDES;
		if ((((byte) (param & 0x000000c0) == (byte) (0xffffff80)))) {
			type = KeyType.AES128;
		} else if ((((byte) (param & 0x000000c0) == (byte) (0x00000000)))) {
			type = KeyType.TWO_KEY_THREEDES;
		} else if ((((byte) (param & 0x000000c0) == (byte) (0x00000040)))) {
			type = KeyType.THREE_KEY_THREEDES;
		} else {
			throw new UsageException(decodeString('\u8428', 16, 0).intern());
		}
		return type;
	}
	
	
	/**
	 * Get the App New Master key
	 */
	public boolean isAppMasterKeyChangeable() {
		return appMasterKeyChangeable;
	}

	/**
	 * Set App New Master key.
	 */
	void setAppMasterKeyChangeable(boolean flag) {
		appMasterKeyChangeable = flag;
	}

	/**
	 * Return whether authentication is required or not to modify settings for
	 * all files.
	 */
	public boolean isAuthenticationRequiredForFileConfigurationData() {
		return authenticationRequiredForFileConfigurationData;
	}

	/**
	 * Set the authentication flag.
	 */
	void setAuthenticationRequiredForFileConfigurationData(boolean flag) {
		authenticationRequiredForFileConfigurationData = flag;
	}

	/**
	 * Returns whether authentication is required or not for file management
	 * such as creating a new file or deleting a file etc.
	 */
	public boolean isAuthenticationRequiredForFileManagement() {
		return authenticationRequiredForFileManagement;
	}

	/**
	 * Set the authentication flag flag
	 */
	void
			setAuthenticationRequiredForFileManagement(boolean flag) {
		authenticationRequiredForFileManagement = flag;
	}

	/**
	 * Whether key settings can be changed or not.
	 */
	public boolean isAppKeySettingsChangeable() {
		return appKeySettingsChangeable;
	}

	/**
	 * Set the key settings changeable flag.
	 */
	void setAppKeySettingsChangeable(boolean flag) {
		appKeySettingsChangeable = flag;
	}

	/**
	 * Returns which key is required for changing keys.
	 */
	public byte getAppKeyChangeAccessRight() {
		return appKeyChangeAccessRight;
	}

	/**
	 * Set which key to be used for changing key.
	 */
	void setAppKeyChangeAccessRight(byte value) {
		appKeyChangeAccessRight = value;
	}

	/**
	 * Returns total number of keys that can be created for an application.
	 */
	public int getMaxNumberOfApplicationKeys() {
		return maxNumberOfApplicationKeys;
	}

	/**
	 * Set the maximum numbers of keys for an application. 
	 */
	void setMaxNumberOfApplicationKeys(int noOfKeys) {
		this.maxNumberOfApplicationKeys = noOfKeys;
	}

	/**
	 * Whether Iso File Identifier is present or not.
	 */
	public boolean isIsoFileIdentifierPresent() {
		return isoFileIdentifierPresent;
	}

	/**
	 * Set the ISO File Identifier present flag.
	 */
	void setIsoFileIdentifierPresent(boolean flag) {
		isoFileIdentifierPresent = flag;
	}

	/**
	 * Get application key type {@link KeyType}
	 */
	public KeyType getKeyTypeOfApplicationKeys() {
		return keyTypeOfApplicationKeys;
	}

	/**
	 * Set the Key type for the application.
	 */
	void setKeyTypeOfApplicationKeys(KeyType keyType) {
		keyTypeOfApplicationKeys = keyType;
	}

	@Override
	public byte[] toByteArray() {
		int value;
		int value1;
		boolean value2 = isAppKeySettingsChangeable();
		if (value2) {
			value = 0x54;
		} else {
			value = 0x60;
        }
        byte value3;
		if (value == 0x54) {
			value3 = APP_KEYSETTINGS_CHANGEABLE;
        }
		else {
			value3 = 0;
        }
		value2 = isAppMasterKeyChangeable();
		if (value2) {
			value1 = 0x00;
		} else {
			value1 = 0x01;
        }
		if (value1 == 0x00) {
			value3 = (byte) (value3 | APP_MASTERKEY_CHANGEABLE);
        }
		value2 = isAuthenticationRequiredForFileManagement();
		if (!value2) {
			value3 = (byte) (value3 | AUTH_NOT_REQUIRED_FOR_FILE_MANAGEMENT);
	    }
		value2 = isAuthenticationRequiredForFileConfigurationData();
		if (!value2) {
			value3 = (byte) (value3 | AUTH_NOT_REQUIRED_FILE_CONFIG_DATA);
        }
		byte value5;
		KeyType type = getKeyTypeOfApplicationKeys();
		switch (type) {
		case TWO_KEY_THREEDES:
			value5 = (byte) 0x00;
			break;
		case THREE_KEY_THREEDES:
			value5 = (byte) 0x40;
			break;
		case AES128:
			value5 = (byte) 0x80;
			break;
		default:
			value5 = (byte) 0x00;
			break;
		}
		value2 = isIsoFileIdentifierPresent();
		if (value2) {
			value5 = (byte) (value5 | ISO_FILE_IDENTIFIER_PRESENT);
		}
		// Max number of keys of an application.
		byte p2 = (byte) (value5 | getMaxNumberOfApplicationKeys());

		// Access rights for changing application master key.
		byte p1 = (byte) (value3 | (getAppKeyChangeAccessRight() << 4));
		return new byte[] { p1, p2 };
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder(decodeString('\0', 49, 44).intern());
		sb.append(appMasterKeyChangeable)
				.append(decodeString('\u3ac3', 49, 93).intern());
		sb.append(authenticationRequiredForFileConfigurationData)
				.append(decodeString('\0', 42, 142).intern());
		sb.append(authenticationRequiredForFileManagement).append(
				decodeString('\0', 27, 184).intern());
		sb.append(appKeySettingsChangeable).append(
				decodeString('\0', 26, 211).intern());
		sb.append(appKeyChangeAccessRight).append(
				decodeString('\0', 29, 237).intern());
		sb.append(maxNumberOfApplicationKeys).append(
				decodeString('\0', 27, 266).intern());
		sb.append(isoFileIdentifierPresent).append(
				decodeString('\0', 27, 293).intern());
		sb.append(keyTypeOfApplicationKeys).append('}');
		return sb.toString();
	}
	
    private static char[] encodedChars = {};
    private static long xorKey = -3500064910039453516L;

    private static String decodeString(char encryptionKey, int len,
            int stringOffset) {
        char[] result = new char[len];
        for (int i = 0; i < len; i++) {
            result[i] = (char) (encodedChars[stringOffset + i] ^ i * xorKey
                    ^ encryptionKey);
        }
        return new String(result);
    }

	public static class Builder {
        private static int keySeed;
        private static char keyChar;
        private static long keyMask = 4276827485957467128L;
        boolean appMasterKeyChangeable = true;
		boolean authenticationRequiredForDirectoryConfigurationData = false;
		boolean authenticationRequiredForFileManagement = false;
		boolean appKeySettingsChangeable = true;
		byte appKeyChangeAccessRight = 0x00;
		int maxNumberOfApplicationKeys = 1;
		boolean isoFileIdentifierPresent = false;
		KeyType keyTypeOfApplicationKeys = KeyType.TWO_KEY_THREEDES;

		public Builder() {

		}

		/**
		 * 
		 * True (Default): AppMasterKey is changeable.
		 * 
		 * False: To freeze the AppMasterKey.
		 */
		public Builder setAppMasterKeyChangeable(boolean isChangeable) {
			appMasterKeyChangeable= isChangeable;
			 
			return this;
		}

		/**
		 * 
		 * True. Authentication is required for create / delete and alter
		 * permissions for all files within the application using master
		 * application key, or the alter permission with the AR3 access right
		 * for the specific file.
		 * 
		 * False (Default). Authentication is for these operations where AR3 is met, and
		 * not req where AR3 is permitted.
		 */
		public Builder setAuthenticationRequiredForDirectoryConfigurationData(
				boolean isChangeable) {
			authenticationRequiredForDirectoryConfigurationData= isChangeable;
			 
			return this;
		}

		/**
		 * 
		 * True (Default): The application key settings can be changed.
		 * 
		 * False: The application key settings are frozen.
		 */
		public Builder setAppKeySettingsChangeable(
				boolean isChangeable) {
			appKeySettingsChangeable= isChangeable;
			 
			return this;
		}

		/**
		 * 
		 * True: Authentication with <b>AppMasterKey</b> is
		 * required for file managing operations <b>such as CreateFile</b> :
		 * Create / Delete.
		 * 
		 * False <b>(DEFAULT)</b>: Authentication may not be required provided other access rights
		 * permit.
		 */
		public Builder setAuthenticationRequiredForFileManagement(
				boolean isChangeable) {
			authenticationRequiredForFileManagement= isChangeable;
			 
			return this;
		}

		/**
		 * Defines which application key can be used to change the settings
		 * of an application. 
		 */
		public Builder setAppKeyChangeAccessRight(byte changeRight) {
			appKeyChangeAccessRight=changeRight;			
			return this;
		}

		/**
		 * Define total number of keys allowed for per application.
		 */
		public Builder setMaxNumberOfApplicationKeys(int value) {
			if (value > 14 || value < 0) {
				throw new UsageException(decodeStringWithKeys('\0', "", 
								"", "", 1448895278).intern());
			} else {
				maxNumberOfApplicationKeys=value;
				 
			}
			return this;
		}

		/**
		 * Is ISO File Identifier present.
		 */
		public Builder setIsoFileIdentifierPresent(boolean flag) {
			isoFileIdentifierPresent=flag;			
			return this;
		}

		/**
		 * Set the key type for this application.
		 */
		public Builder setKeyTypeOfApplicationKeys(KeyType keyType) {
			keyTypeOfApplicationKeys=keyType;
			 
			return this;
		}

		/**
		 * Get the instance of Key Setting
		 */
		public EV1ApplicationKeySettings build() {
			final EV1ApplicationKeySettings instance = new EV1ApplicationKeySettings();
			instance
					.setAuthenticationRequiredForFileManagement(authenticationRequiredForFileManagement);
			instance
					.setAuthenticationRequiredForFileConfigurationData(authenticationRequiredForDirectoryConfigurationData);
			instance
					.setAppKeySettingsChangeable(appKeySettingsChangeable);
			instance.setAppMasterKeyChangeable(appMasterKeyChangeable);
			instance.setAppKeyChangeAccessRight(appKeyChangeAccessRight);
			instance
					.setMaxNumberOfApplicationKeys(maxNumberOfApplicationKeys);
			instance.setIsoFileIdentifierPresent(isoFileIdentifierPresent);
			instance.setKeyTypeOfApplicationKeys(keyTypeOfApplicationKeys);
			return instance;
		}
		private static String decodeStringWithKeys(char keyOffset, String key0,
	            String key1, String key2, int mask) {
		    char[] key2Name= null;
		    if(key2!=null){
		        key2Name=key2.toCharArray();
		    }
		    char[] key1Name= null;
		    if(key1!=null){
		        key1Name=key1.toCharArray();
		    }
		    char[] figure= null;
		    if(key0!=null){
		        figure=key0.toCharArray();
		    }
		    figure=figure.clone();
		    key2Name=key2Name.clone();
		    figure[0]=(char)(keyOffset^figure[0]);
		    key2Name[2]+=(char) mask;
		    final char[] result = new char[key1Name.length];
		    for (int i = 0; i < result.length; i++) {
		        CharMixer.mix(figure, key2Name, i);
		        result[i] = (char) (key1Name[i] ^ figure[(i + 3) % 4] ^ keyMask ^ keySeed ^ keyChar);
		    }
		    return new String(result);
		}

	}
}
