package com.ralvelor.nfclib.desfire;

/**
 * <code>NTAG413DNAConfigurationSettings</code> provides configuration settings
 * to configure Secure Messaging.
 */
public final class NTAG413DNAConfigurationSettings {

    //Flag to enable Secure Messaging.
    private boolean useSecureMessaging = false;
    private byte option = (byte) 0xFF;

    /**
     * Method to check if Secure Messaging is enabled.
     *
     * @return true if Secure Messaging is enabled, false otherwise.
     */
    public final boolean isSecureMessagingEnable() {
        return useSecureMessaging;
    }

    /**
     * Method to enable or disable Secure Messaging.
     *
     * @param enable true to enable Secure Messaging, false otherwise.
     */
    public final void setSecureMessaging(boolean enable) {
        useSecureMessaging = enable;
        option = 0x04;
    }

    /**
     * Method returns the byte array of settings.
     * <p>
     * This method builds the byte array from the currently configured settings.
     *
     * @return byte array representing the options, or null if no option was set.
     */
    public final byte[] toByteArray() {
        byte[] cfgBytes = null;

        if (option == 0x04) {
            cfgBytes = new byte[3];
            cfgBytes[0] = option;
            cfgBytes[2] = (byte) (!isSecureMessagingEnable() ? 0x00 : 0x04);
        }

        return cfgBytes;
    }
}
