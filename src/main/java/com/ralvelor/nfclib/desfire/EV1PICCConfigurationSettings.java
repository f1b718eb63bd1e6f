package com.ralvelor.nfclib.desfire;

/**
 * Represents the configuration setting of a DESFire EV1 PICC
 * <p/>
 * The configuration supports change of the application default key, the "Random ID flag"
 * with format configuration and the ATS.
 */
public class EV1PICCConfigurationSettings {
    boolean useRandomID = false;
    boolean disableFormatCommand = false;
    byte[] appDefaultKey;
    byte appDefaultKeyVersion;
    byte[] userDefinedATS;
    byte option;

    /**
     * Sets the random id and format configuration.
     *
     * @param useRandomID          the use random id
     * @param disableFormatCommand the disable format command
     */
    public void setRandomIDAndFormatConfiguration(boolean useRandomID, boolean disableFormatCommand) {
        this.useRandomID = useRandomID;
        this.disableFormatCommand = disableFormatCommand;
        this.option = 0x00;
    }

    /**
     * Sets the application default key.
     *
     * @param key     the app default key
     * @param version the app default key version
     */
    public void setAppDefaultKey(byte[] key, byte version) {
        appDefaultKey = key;
        appDefaultKeyVersion = version;
        this.option = 0x01;
    }

    /**
     * Sets the ats.
     *
     * @param ats the user defined ATS
     */
    public void setATS(byte[] ats) {
        userDefinedATS = ats;
        this.option = 0x02;
    }

    /**
     * Converts to byte array.
     *
     * @return the byte[]
     */
    byte[] toByteArray() {
        byte[] data;
        int applicationAppDefaultKeyLen = 25;
        switch (option) {
            case 0x00:
                byte random = 0x00;
                byte format = 0x00;
                if (useRandomID) {
                    random = (byte) 0x02;
                }

                if (disableFormatCommand) {
                    format = 0x01;
                }

                format |= random;

                data = new byte[]{option, format};
                break;

            case 0x01:
                data = new byte[applicationAppDefaultKeyLen + 1];
                data[0] = option;
                for (int i = 1; i <= appDefaultKey.length; i++) {
                    data[i] = appDefaultKey[i - 1];
                }
                data[applicationAppDefaultKeyLen] = appDefaultKeyVersion;
                break;

            case 0x02:
                data = new byte[userDefinedATS.length + 1];
                data[0] = option;
                for (int i = 1; i <= userDefinedATS.length; i++) {
                    data[i] = userDefinedATS[i - 1];
                }
                break;

            default:
                data = null;
                break;

        }
        return data;
    }

}
