/*
 * Bundles the client name, client password and device name typed into the install form. All three
 * are set once in the constructor and only read afterwards, since there are no setters.
 */
package com.solnebex.entity;

/**
 * What the install form hands to InstallTask.
 */
public class ClientLoginEntity {
    private String clientName;
    private String clientPassword;
    private String deviceName;

    public ClientLoginEntity(String clientName, String clientPassword, String deviceName) {
        this.clientName = clientName;
        this.clientPassword = clientPassword;
        this.deviceName = deviceName;
    }

    public String getClientName() {
        return clientName;
    }

    public String getClientPassword() {
        return clientPassword;
    }

    public String getDeviceName() {
        return deviceName;
    }
}
