/*
 * Builds a card read-data command from a file number, a byte offset and a length, and validates
 * them either against a file's settings or against an explicit communication mode and maximum data
 * size. The caller takes the command bytes from generateAPDU and asks both communication-mode
 * methods how to protect the exchange. It then passes the card reply to handleResponse and
 * collects the bytes through returnResponse. Both communication-mode methods use only the stored
 * read and read-write access values, and they ignore whether the session is authenticated.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

import java.util.Arrays;

class MFPReadDataCommand extends AbstractMIFAREPrimeCommand {

    private final byte fileNumber;

    private final int offset;

    private final int length;

    private final MFPCard.CommunicationMode commMode;

    private final byte readAccess;

    private final byte readWriteAccess;

    private byte[] readDataResponse;

    MFPReadDataCommand(byte fileNo, int offset, int length,
            MFPDESFireFile.FileSettings fileSettings) {

        ParameterValidator.validateReadDataParamsWithFileSettings(fileNo, offset, length,
                fileSettings);

        // Masking with 255 and casting back to byte keeps the same eight bits, so fileNumber
        // always equals fileNo.
        this.fileNumber = (byte) (fileNo & 255);
        this.offset = offset;
        this.length = length;
        this.commMode = fileSettings.getCommunicationMode();
        this.readAccess = fileSettings.readAccess;
        this.readWriteAccess = fileSettings.readWriteAccess;
    }

    MFPReadDataCommand(byte fileNo, int offset, int length,
            MFPCard.CommunicationMode commMode, byte readAccess,
            byte readWriteAccess,
            int maxDataSize) {

        // Unlike the other constructor, this one takes the access rights and mode as separate
        // values and checks the length against maxDataSize rather than against stored file
        // settings.
        ParameterValidator.validateReadDataParams(commMode, fileNo, offset, length, maxDataSize);

        this.fileNumber = (byte) (fileNo & 255);
        this.offset = offset;
        this.length = length;
        this.commMode = commMode;
        this.readAccess = readAccess;
        this.readWriteAccess = readWriteAccess;
    }

    public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat apduFormat) {

        // The casts wrap 173 to -83, so the instruction byte is 0xAD and the class byte is 0x90
        // (-112), with both parameter bytes zero.
        MIFAREPrimeAPDU apdu = new MIFAREPrimeAPDU((byte) -112, (byte) 173,
                (byte) 0x00, (byte) 0x00);
        byte[] b1 = {this.fileNumber};
        byte[] offsetBytes = CustomModules.getUtility().intToBytes(this.offset, 3);
        byte[] offset = CustomModules.getUtility().append(new byte[][]{b1, offsetBytes});
        // The header is always 7 bytes: the file number, then 3 offset bytes, then 3 length bytes.
        // For example, offset 32 and length 16 give 1 + 3 + 3 = 7 bytes.
        byte[] data = CustomModules.getUtility()
                .append(new byte[][]{offset, CustomModules.getUtility().intToBytes(this.length, 3)});
        apdu.setCommandHeader(data);
        return apdu;
    }

    public boolean isAuthenticationRequired() {

        if (this.readAccess != (byte) 0xe &&
                this.readWriteAccess != (byte) 0xe) {
            // Neither access right is free, so authentication is required.
            return true;
        }
        // Reached when either access value is 0xE, so one free right is enough to skip
        // authentication. For example, readAccess 0x0 with readWriteAccess 0xE returns false.
        return false;
    }

    @Override
    public MFPCard.CommunicationMode getCommandCommunicationMode(boolean isAuthenticated) {

        if (isAuthenticationRequired()) {
            // The command and response use the same stored mode, so a change here must match
            // getResponseCommunicationMode.
            return this.commMode;
        }
        return MFPCard.CommunicationMode.Plain;
    }

    @Override
    public MFPCard.CommunicationMode getResponseCommunicationMode(boolean isAuthenticated) {

        if (isAuthenticationRequired()) {
            return this.commMode;
        }
        return MFPCard.CommunicationMode.Plain;

    }

    public void handleResponse(ResponseAPDU response) {

        Error.checkForISO7816Error(response.getResponseCode());
        this.readDataResponse = response.getResponseData();

        // The reply is cut or zero-padded to exactly the requested length. For example, 20
        // returned bytes with length 16 keep the first 16, and 10 returned bytes with length 16
        // gain 6 zero bytes. A null or empty reply is kept as it is.
        if (this.readDataResponse != null && this.readDataResponse.length != 0) {
            this.readDataResponse = Arrays.copyOfRange(readDataResponse, 0, this.length);
        }
        setExecutionOver(true);
    }

    public Object returnResponse() {
        // Returns null until handleResponse has stored a reply.
        return this.readDataResponse;
    }


}
