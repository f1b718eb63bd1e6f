package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.text.cipher.CharGrid;

/**
 * This Class represents Application Key Settings for DESFire EV2 cards.
 *
 */
public class EV2ApplicationKeySettings extends EV1ApplicationKeySettings {

    /** Key setting3 present bit in key config */
    protected static final byte KEYSETTING3_PRESENT = 0x10;

    /** Application capability data flag. */
    protected boolean applicationCapabilityData;

    /** Application VC keys flag. */
    protected boolean applicationVCKeys;

    /** Application key sets flag. */
    protected boolean applicationKeySets;

    /** Representing Active Key Set Version. */
    protected int activeKeySetVersion;

    /** Number of KeySets enabled. */
    protected int numberOfKeySets;

    /** Maximum Key Size. */
    protected int maxKeySize;

    /** Roll keyset access right. */
    protected byte rollKeysetAccessRight;

    /**
     * Initializes a newly created {@code EV2ApplicationKeySettings} object with no field set.
     *
     */
    EV2ApplicationKeySettings() {
        applicationCapabilityData = false;
        applicationVCKeys = false;
    }

    /**
     * Initializes a newly created {@code EV2ApplicationKeySettings} object.
     *
     * @param keySettings key settings byte
     * @param keyConfig key configuration byte
     * @param ksVersionFlags key set version flag byte
     * @param activeKeySetVersion active key set version byte
     * @param numberOfKeySets number of key sets byte
     * @param maxKeySize maximum key size byte
     * @param rollKeysetAccessRight Roll keyset access right byte
     */
    public EV2ApplicationKeySettings(byte keySettings, byte keyConfig, byte ksVersionFlags,
            byte activeKeySetVersion, byte numberOfKeySets, byte maxKeySize, byte rollKeysetAccessRight) {

        super(keySettings, keyConfig);
        applicationCapabilityData = false;
        applicationVCKeys = false;

        // Key Setting 3 is present
        if ((keyConfig & KEYSETTING3_PRESENT) == KEYSETTING3_PRESENT) {

            setApplicationKeySets((ksVersionFlags & 0x01) == 0x01);
            setApplicationVCKeys((ksVersionFlags & 0x02) == 0x02);
            setApplicationCapabilityData((ksVersionFlags & 0x04) == 0x04);
        }

        // Application keysets setting
        if (isApplicationKeySetsSet()) {
            setActiveKeySetVersion(activeKeySetVersion);
            setNumberOfKeySets(numberOfKeySets);
            setMaxKeySize(maxKeySize);
            setRollKeysetAccessRight(rollKeysetAccessRight);
        }
    }

    /**
     * Creates the EV2 application key settings.
     *
     * @param arr the keysettings as byte array
     */
    public EV2ApplicationKeySettings(byte[] arr) {

        super(arr);
        applicationCapabilityData = false;
        applicationVCKeys = false;

        // Key Setting 3 is present in key config
        if (((arr[1] & KEYSETTING3_PRESENT) == KEYSETTING3_PRESENT) && (arr.length >= 3)) {

            setApplicationKeySets((arr[2] & 0x01) == 0x01);
            setApplicationVCKeys((arr[2] & 0x02) == 0x02);
            setApplicationCapabilityData((arr[2] & 0x04) == 0x04);
        }

        if (isApplicationKeySetsSet() && arr.length >= 4) {
            setActiveKeySetVersion(arr[3]);
        }

        if (isApplicationKeySetsSet() && arr.length >= 5) {
            setNumberOfKeySets(arr[4]);
        }

        if (isApplicationKeySetsSet() && arr.length >= 6) {
            setMaxKeySize(arr[5]);
        }

        if (isApplicationKeySetsSet() && arr.length >= 7) {
            setRollKeysetAccessRight((byte) (arr[6] & 0x07));
        }
    }

    /**
     * Creates the EV2 application key settings.
     *
     * @param arr the keysettings as byte array
     * @return the EV2 application key settings
     */
    static EV2ApplicationKeySettings createEV2ApplicationKeySettings(byte[] arr) {

        EV2ApplicationKeySettings keySettings = new EV2ApplicationKeySettings();
        byte keySettingByte1 = (byte) (arr[0] & 0x0F);
        // Application Key Settings Changeable
        if ((keySettingByte1 & 0x08) == 0x08) {
            keySettings.setAppKeySettingsChangeable(true);
        } else {
            keySettings.setAppKeySettingsChangeable(false);
        }
        // Application Master key changeable
        if ((keySettingByte1 & 0x01) == 0x01) {
            keySettings.setAppMasterKeyChangeable(true);
        } else {
            keySettings.setAppMasterKeyChangeable(false);
        }
        // Authentication required for File Management.
        if ((keySettingByte1 & 0x02) == 0x02) {
            keySettings.setAuthenticationRequiredForFileManagement(false);
        } else {
            keySettings.setAuthenticationRequiredForFileManagement(true);
        }
        // Authentication required for file configuration data.
        if ((keySettingByte1 & 0x04) == 0x04) {
            keySettings.setAuthenticationRequiredForFileConfigurationData(false);
        } else {
            keySettings.setAuthenticationRequiredForFileConfigurationData(true);
        }

        // Application key with right change access right
        byte appKeyChangeAccessRight = (byte) (arr[0] & 0xF0);
        appKeyChangeAccessRight >>= 4;
        keySettings.appKeyChangeAccessRight = (byte) (appKeyChangeAccessRight & 0x0F);
        keySettings.setMaxNumberOfApplicationKeys((byte) (arr[1] & 0x0F));
        keySettings.setKeyTypeOfApplicationKeys(
                getKeyTypeBaseOnKeySettingBytes(arr[1]));
        keySettings.setIsoFileIdentifierPresent(false);

        if (arr.length >= 3) {
            keySettings.setActiveKeySetVersion(arr[2]);
        }

        if (arr.length >= 4) {
            keySettings.setApplicationKeySets(true);
            keySettings.setNumberOfKeySets(arr[3]);
        }

        if (arr.length >= 5) {
            keySettings.setMaxKeySize(arr[4]);
        }

        if (arr.length >= 6) {
            keySettings.setRollKeysetAccessRight((byte) (arr[5] & 0x07));
        }

        return keySettings;
    }

    /**
     * This function is used to know whether Application capability data is present or not.
     * @return true if Application Capability Data is present.
     */
    public boolean isApplicationCapabilityDataSet() {
        return applicationCapabilityData;
    }

    /**
     * sets the KeySettings application capability data flag.
     * @param applicationCapabilityData true if setting
     */
    void setApplicationCapabilityData(boolean applicationCapabilityData) {
        this.applicationCapabilityData = applicationCapabilityData;
    }

    /**
     * This function is used to know whether Application VC keys are present or not.
     * @return true if Application VC keys are present.
     */
    public boolean isApplicationVCKeysSet() {
        return applicationVCKeys;
    }

    /**
     * sets the KeySettings application VC keys flag.
     * @param applicationVCKeys true if setting
     */
    void setApplicationVCKeys(boolean applicationVCKeys) {
        this.applicationVCKeys = applicationVCKeys;
    }

    /**
     * This function is used to know whether the crypto key version is present or not.
     * @return true if Application Key set data is present.
     */
    public boolean isApplicationKeySetsSet() {
            return applicationKeySets;
    }

    /**
     * sets the KeySettings application key sets flag.
     * @param applicationKeySets true if setting
     */
    void setApplicationKeySets(boolean applicationKeySets) {
        this.applicationKeySets = applicationKeySets;
    }

    /**
     * This function is used to retrieve the active Key set version.
     * @return The active key set version.
     */
    public int getActiveKeySetVersion() {
        return activeKeySetVersion;
    }

    /**
     * Get the application key set version.
     */
    int getApplicationKeySetVersion() {
        return activeKeySetVersion;
    }

    /**
     * sets the KeySettings active key set version.
     * @param activeKeySetVersion version of the key setting
     */
    void setActiveKeySetVersion(int activeKeySetVersion) {
        this.activeKeySetVersion = activeKeySetVersion;
    }

    /**
     * This function is used to retrieve the number of Key sets supported.
     * @return The no. of Key sets.
     */
    public int getNumberOfKeySets() {
        return numberOfKeySets;
    }

    /**
     * Sets the KeySettings number of key sets.
     * @param numberOfKeySets number of keysets
     */
    void setNumberOfKeySets(int numberOfKeySets) {
        this.numberOfKeySets = numberOfKeySets;
    }

    /**
     * This function is used to retrieve the MAX Key size.
     * @return The Max key Size.
     */
    public int getMaxKeySize() {
        return maxKeySize;
    }

    /**
     * sets the KeySettings max key size.
     * @param maxKeySize max key size
     */
    void setMaxKeySize(int maxKeySize) {
        this.maxKeySize = maxKeySize;
    }

    /**
     * This function is used to get the Roll KeySet access right.
     * @return Roll KeySet Access
     */
    public byte getRollKeysetAccessRight() {
        return rollKeysetAccessRight;
    }

    /**
     * sets the KeySettings RollKeySet access right.
     * @param rollKeysetAccessRight roll keyset access right
     */
    void setRollKeysetAccessRight(byte rollKeysetAccessRight) {
        this.rollKeysetAccessRight = rollKeysetAccessRight;
    }

    /**
     * Returns the base key settings without the key setting 3 data.
     *
     * @return the base key settings as byte array
     */
    public byte[] toByteArrayEV2() {
        return super.toByteArray();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.ralvelor.nfclib.desfire.EV1ApplicationKeySettings#toByteArray()
     */
    @Override
    public byte[] toByteArray() {

        byte[] baseSettingsData = super.toByteArray();
        boolean isKeySetting3 = false;
        byte keySettings3 = 0x0;
        byte[] keyConfigSettings;
        byte[] keySetVersion;
        byte[] keyConfigVer;

        if (applicationCapabilityData ||
                applicationVCKeys ||
                applicationKeySets) {
            // Key Setting 3 is present
            baseSettingsData[1] |= KEYSETTING3_PRESENT;
            isKeySetting3 = true;
        }
        keySetVersion = new byte[4];

        keySetVersion[0] = (byte) activeKeySetVersion;
        keySetVersion[1] = (byte) numberOfKeySets;
        keySetVersion[2] = (byte) maxKeySize;
        keySetVersion[3] = rollKeysetAccessRight;

        if (applicationCapabilityData) {
            keySettings3 |= 0x04;
        }
        if (applicationVCKeys) {
            keySettings3 |= 0x02;
        }
        if (applicationKeySets) {
            keySettings3 |= 0x01;
        }

        if (isKeySetting3) {
            keyConfigSettings = new byte[] {keySettings3};
            if (applicationKeySets) {
                keyConfigVer = CustomModules.getUtility()
                        .append(new byte[][] {baseSettingsData, keyConfigSettings, keySetVersion});
            } else {
                keyConfigVer = CustomModules.getUtility().append(new byte[][] {baseSettingsData, keyConfigSettings});
            }
        } else {
            keyConfigVer = baseSettingsData;
        }

        return keyConfigVer;
    }

    /**
     * Builder to construct the {@code EV2ApplicationKeySettings}'s object
     *
     */
    public static class Builder extends EV1ApplicationKeySettings.Builder {

        /** Character grid used to decode the message strings. */
        private static char[] cipherGrid = {};

        /** Key passed to the grid lookups when decoding message strings. */
        private static char decodeKey = '\u0006';

        /** Application Capability Data. */
        private boolean applicationCapabilityData;

        /** Application VC keys **/
        private boolean applicationVCKeys;

        /** Application Key sets **/
        private boolean applicationKeySets;

        /** Active KeySet Version. **/
        private int activeKeySetVersion;

        /** Number of Key Sets. **/
        private int numberOfKeySets;

        /** Maximum Key Size. **/
        private int maxKeySize;

        /** Roll keySet Access Rights. **/
        private byte rollKeysetAccessRight;


        /**
         * Initializes a newly created {@code EV2ApplicationKeySettings.Builder} object with default value
         * {@code public EV2ApplicationKeySettings.Builder();}
         */
        public Builder() {

            applicationCapabilityData = false;
            applicationVCKeys = false;
            applicationKeySets = false;
            activeKeySetVersion = 0x00;
            numberOfKeySets = 2;
            maxKeySize = 24;
            rollKeysetAccessRight = 0x00;
        }

        /**
         * Sets the application capability data.
         *
         * @param applicationCapabilityData the application capability data
         * @return the EV2 application key settings builder
         */
        public Builder setApplicationCapabilityData(boolean applicationCapabilityData) {
            this.applicationCapabilityData = applicationCapabilityData;
            return this;
        }

        /**
         * Sets the application VC keys.
         *
         * @param applicationVCKeys the application VC keys
         * @return the EV2 application key settings builder
         */
        public Builder setApplicationVCKeys(boolean applicationVCKeys) {
            this.applicationVCKeys = applicationVCKeys;
            return this;
        }

        /**
         * Sets the application key sets.
         *
         * @param applicationKeySets the application key sets
         * @return the EV2 application key settings builder
         */
        public Builder setApplicationKeySets(boolean applicationKeySets) {
            this.applicationKeySets = applicationKeySets;
            return this;
        }

        /**
         * Sets the active key set version.
         *
         * @param activeKeySetVersion the active key set version
         * @return the EV2 application key settings builder
         */
        public Builder setActiveKeySetVersion(int activeKeySetVersion) {
            this.activeKeySetVersion = activeKeySetVersion;
            return this;
        }


        /**
         * Sets the active key set version.
         *
         * @param activeKeySetVersion the active key set version
         * @return the EV2 application key settings builder
         */
        public Builder setApplicationKeySetVersion(int activeKeySetVersion) {
            this.activeKeySetVersion = activeKeySetVersion;
            return this;
        }

        /**
         * Sets the number of key sets.
         *
         * @param numberOfKeySets the number of key sets
         * @return the EV2 application key settings builder
         */
        public Builder setNumberOfKeySets(int numberOfKeySets) {
            if ((numberOfKeySets >= 2) && (numberOfKeySets <= 0x10)) {
                this.numberOfKeySets = numberOfKeySets;
            } else {
                throw new UsageException(decode(42, (byte) 29,
                        "")
                        .intern());
            }
            return this;
        }

        /**
         * Sets the max key size.
         *
         * @param maxKeySize the max key size
         * @return the EV2 application key settings builder
         */
        public Builder setMaxKeySize(int maxKeySize) {
            if (maxKeySize > 25) {
                throw new UsageException(decode(35, (byte) 90,
                        "")
                        .intern());
            }
            this.maxKeySize = maxKeySize;
            return this;
        }

        /**
         * Sets the roll keyset access right.
         *
         * @param rollKeysetAccessRight the roll keyset access right
         * @return the EV2 application key settings builder
         */
        public Builder setRollKeysetAccessRight(byte rollKeysetAccessRight) {
            this.rollKeysetAccessRight = rollKeysetAccessRight;
            return this;
        }

        /**
         * Authentication required for file management.
         *
         * @param authenticationRequiredForFileManagement the authentication required file management
         * @return the EV2 application key settings builder
         */
        @Override
        public Builder setAuthenticationRequiredForFileManagement(boolean authenticationRequiredForFileManagement) {
            super.setAuthenticationRequiredForFileManagement(authenticationRequiredForFileManagement);
            return this;
        }

        /**
         * Authentication required for File Configuration Access.
         *
         * @param authenticationRequiredForDirectoryConfigurationData the authentication required for directory configuration data
         */
        @Override
        public Builder setAuthenticationRequiredForDirectoryConfigurationData(
                boolean authenticationRequiredForDirectoryConfigurationData) {
            super.setAuthenticationRequiredForDirectoryConfigurationData(authenticationRequiredForDirectoryConfigurationData);
            return this;
        }

        /**
         * Allows changing application settings (Application Key Settings and fileIDs)
         * after Authentication with Application Master Key.
         *
         * @param appKeySettingsChangeable the application key settings changeable
         */
        @Override
        public Builder setAppKeySettingsChangeable(boolean appKeySettingsChangeable) {
            super.setAppKeySettingsChangeable(appKeySettingsChangeable);
            return this;

        }

        /**
         * Allows application master key to be changed after Authentication with
         * Application Master Key.
         *<p>
         * This is bit 0 of the key settings byte.
         *
         * @param appMasterKeyChangeable the application master key changeable
         */
        @Override
        public Builder setAppMasterKeyChangeable(boolean appMasterKeyChangeable) {
            super.setAppMasterKeyChangeable(appMasterKeyChangeable);
            return this;
        }

        /**
         * Application Key Change access rights.
         */
        @Override
        public Builder setAppKeyChangeAccessRight(byte appKeyChangeAccessRight) {
            super.setAppKeyChangeAccessRight(appKeyChangeAccessRight);
            return this;
        }

        /**
         * The Maximum number of application keys.
         */
        @Override
        public Builder setMaxNumberOfApplicationKeys(int maxNumberOfApplicationKeys) {
            super.setMaxNumberOfApplicationKeys(maxNumberOfApplicationKeys);
            return this;
        }

        /**
         * Application contains an ISO File Identifier and ISO Directory Name.
         */
        @Override
        public Builder setIsoFileIdentifierPresent(boolean isoFileIdentifierPresent) {
            super.setIsoFileIdentifierPresent(isoFileIdentifierPresent);
            return this;
        }

        /**
         * Application key type.
         */
        @Override
        public Builder setKeyTypeOfApplicationKeys(KeyType keyTypeOfApplicationKeys) {
            super.setKeyTypeOfApplicationKeys(keyTypeOfApplicationKeys);
            return this;
        }

        /**
         * Builds the EV2ApplicationKeySettings object.
         *
         *
         * @return the DESFire EV2 application key settings
         */
        @Override
        public EV2ApplicationKeySettings build() {

            EV2ApplicationKeySettings eV2AppKeySettings = new EV2ApplicationKeySettings();

            eV2AppKeySettings.setApplicationVCKeys(applicationVCKeys);

            eV2AppKeySettings.setApplicationKeySets(applicationKeySets);

            eV2AppKeySettings.setApplicationCapabilityData(applicationCapabilityData);

            eV2AppKeySettings.setActiveKeySetVersion(activeKeySetVersion);

            eV2AppKeySettings.setNumberOfKeySets(numberOfKeySets);

            eV2AppKeySettings.setMaxKeySize(maxKeySize);

            eV2AppKeySettings.setRollKeysetAccessRight(rollKeysetAccessRight);

            eV2AppKeySettings.setAuthenticationRequiredForFileManagement(authenticationRequiredForFileManagement);

            eV2AppKeySettings
                    .setAuthenticationRequiredForFileConfigurationData(authenticationRequiredForDirectoryConfigurationData);

            eV2AppKeySettings.setAppKeySettingsChangeable(appKeySettingsChangeable);

            eV2AppKeySettings.setAppMasterKeyChangeable(appMasterKeyChangeable);

            eV2AppKeySettings.setAppKeyChangeAccessRight(appKeyChangeAccessRight);

            eV2AppKeySettings.setMaxNumberOfApplicationKeys(maxNumberOfApplicationKeys);

            eV2AppKeySettings.setIsoFileIdentifierPresent(isoFileIdentifierPresent);

            eV2AppKeySettings.setKeyTypeOfApplicationKeys(keyTypeOfApplicationKeys);

            return eV2AppKeySettings;
        }

        /**
         * Decodes an encoded message string pairwise through the character grid.
         *
         * @param length the length of the decoded string
         * @param offset the offset subtracted from unpaired or equal characters
         * @param encoded the encoded string
         * @return the decoded string
         */
        private static String decode(int length, byte offset, String encoded) {
            char[] input = encoded != null ? encoded.toCharArray() : null;
            char[] grid = cipherGrid;
            char key = decodeKey;
            char[] output = new char[length];
            if (length % 2 != 0) {
                length--;
                output[length] = (char) (input[length] - offset);
            }
            if (length > 1) {
                for (int index = 0; index < length; index += 2) {
                    char first = input[index];
                    char second = input[index + 1];
                    if (first == second) {
                        output[index] = (char) (first - offset);
                        output[index + 1] = (char) (second - offset);
                    } else {
                        int firstRow = CharGrid.rowOf(first, key);
                        int firstColumn = CharGrid.columnOf(first, key);
                        int secondRow = CharGrid.rowOf(second, key);
                        int secondColumn = CharGrid.columnOf(second, key);
                        if (firstColumn != secondColumn) {
                            if (firstRow != secondRow) {
                                // Different row and column: swap the columns
                                output[index] = grid[CharGrid.indexAt(firstRow, secondColumn, key)];
                                output[index + 1] = grid[CharGrid.indexAt(secondRow, firstColumn, key)];
                            } else {
                                // Same row: step the columns back
                                int firstShifted = CharGrid.stepBack(firstColumn, key);
                                int secondShifted = CharGrid.stepBack(secondColumn, key);
                                output[index] = grid[CharGrid.indexAt(firstRow, firstShifted, key)];
                                output[index + 1] = grid[CharGrid.indexAt(secondRow, secondShifted, key)];
                            }
                        } else {
                            // Same column: step the rows back
                            int firstShifted = CharGrid.stepBack(firstRow, key);
                            int secondShifted = CharGrid.stepBack(secondRow, key);
                            output[index] = grid[CharGrid.indexAt(firstShifted, firstColumn, key)];
                            output[index + 1] = grid[CharGrid.indexAt(secondShifted, secondColumn, key)];
                        }
                    }
                }
            }
            return new String(output);
        }

    }

}
