/*
 * Builds a command that puts the file number in the header and value, always encoded as four
 * bytes, in the data. The reply carries no payload. The stored file settings gate authentication,
 * and both communication modes follow the file's own mode unless either write or read-write access
 * is the free value, in which case Plain is used. A reply ending execution passes through the ISO
 * 7816 status check first, and returnResponse gives null.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

class DESFireLightDebitOperationCommand extends AbstractMIFAREPrimeCommand {
    private final byte fileNumber;
    private final int value;
    /**
     * The constructor stores this reference without checking it, so a null only fails later, when
     * an authentication or mode query dereferences it.
     */
    private final MFPDESFireFile.FileSettings fileSettings;

    /**
     * Instantiates a new DESFireLightDebit operation command.
     *
     * @param fileNumber           the file number
     * @param value                the value
     * @param destinationFileSettings the file settings
     */
    DESFireLightDebitOperationCommand(byte fileNumber, int value, MFPDESFireFile.FileSettings destinationFileSettings) {
        super();
        this.fileNumber = fileNumber;
        this.value = value;
        this.fileSettings = destinationFileSettings;
    }

    @Override
    public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat apduFormat) {
        // The same fixed header is built whatever apduFormat is passed.
        MIFAREPrimeAPDU apdu = new MIFAREPrimeAPDU((byte) 0x90, (byte) 0xDC, (byte) 0x00,
                (byte) 0x00);
        apdu.setCommandHeader(new byte[]{fileNumber});
        apdu.setCommandData(CustomModules.getUtility().intToBytes(value, 4));
        return apdu;
    }

    @Override
    public boolean isAuthenticationRequired() {
        // 14 marks free access
        return ((fileSettings.getWriteAccess() != 14) &&
                (fileSettings.getReadWriteAccess() != 14));
    }

    @Override
    public MFPCard.CommunicationMode getCommandCommunicationMode(boolean isSigned) {
        // For example, settings with write access 2 and read-write access 14 count as free, so the
        // file's mode is skipped and Plain is returned.
        if (isAuthenticationRequired()) {
            return fileSettings.getCommunicationMode();
        }
        return MFPCard.CommunicationMode.Plain;
    }

    @Override
    public MFPCard.CommunicationMode getResponseCommunicationMode(boolean secure) {
        if (isAuthenticationRequired()) {
            return fileSettings.getCommunicationMode();
        }
        return MFPCard.CommunicationMode.Plain;
    }

    @Override
    public void handleResponse(ResponseAPDU responseAPDU) {
        Error.checkForISO7816Error(responseAPDU.getResponseCode());
        setExecutionOver(true);
    }

    @Override
    public Object returnResponse() {
        return null;
    }
}
