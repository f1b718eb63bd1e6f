/*
 * Builds a command that sends a file number in its header and a four-byte encoding of an int in
 * its data, sized for value files. The command relies on ValueFileSettings rather than the general
 * settings type. The access rights read from those settings decide if a session is required. When
 * one is, command and response use the file's configured mode; when write or read-write access is
 * free, both use Plain. Execution ends only after the response status has been checked.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

class DESFireLightLimitedCreditOperationCommand extends AbstractMIFAREPrimeCommand {
    private final byte fileNumber;
    private final int value;
    private final MFPDESFireFile.ValueFileSettings valueFileSettings;

    /**
     * Instantiates a new DESFireLightLimitedCredit operation command.
     *
     * @param fileNumber           the file number
     * @param value                the value
     * @param valueFileSettings the valueFileSettings
     */
    DESFireLightLimitedCreditOperationCommand(byte fileNumber, int value,
                                              MFPDESFireFile.ValueFileSettings valueFileSettings) {
        super();
        this.fileNumber = fileNumber;
        this.value = value;
        this.valueFileSettings = valueFileSettings;
    }

    @Override
    public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat apduFormat) {
        MIFAREPrimeAPDU apdu = new MIFAREPrimeAPDU((byte) 0x90, (byte) 0x1C, (byte) 0x00,
                (byte) 0x00);
        apdu.setCommandHeader(new byte[]{fileNumber});
        // The value is encoded with the fixed width 4 whatever its magnitude, so the data length
        // does not change with the amount.
        apdu.setCommandData(CustomModules.getUtility().intToBytes(value, 4));
        return apdu;
    }

    @Override
    public boolean isAuthenticationRequired() {
        // 14 marks free access
        return ((valueFileSettings.getWriteAccess() != 14) &&
                (valueFileSettings.getReadWriteAccess() != 14));
    }

    @Override
    public MFPCard.CommunicationMode getCommandCommunicationMode(boolean isSigned) {
        // Both mode methods ignore their boolean argument and depend only on the access rights.
        if (isAuthenticationRequired()) {
            return valueFileSettings.getCommunicationMode();
        }
        return MFPCard.CommunicationMode.Plain;
    }

    @Override
    public MFPCard.CommunicationMode getResponseCommunicationMode(boolean secure) {
        if (isAuthenticationRequired()) {
            return valueFileSettings.getCommunicationMode();
        }
        return MFPCard.CommunicationMode.Plain;
    }

    @Override
    public void handleResponse(ResponseAPDU responseAPDU) {
        // The command expects no payload back, so this check is the whole of response handling.
        Error.checkForISO7816Error(responseAPDU.getResponseCode());
        setExecutionOver(true);
    }

    @Override
    public Object returnResponse() {
        // The caller always gets null.
        return null;
    }
}
