package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

/**
 * APDU handler that collects a response sent in several frames: while the PICC answers with
 * additional frame (91 AF), it requests the next frame and appends its data.
 */
class ChainingAwareMIFAREAPDUHandler extends MIFAREPrimeAPDUHandler {

    static final ChainingAwareMIFAREAPDUHandler INS = new ChainingAwareMIFAREAPDUHandler();

    @Override
    public ResponseAPDU transceive(CommandAPDU command) {
        ResponseAPDU response = super.transceive(command);
        byte[] data = response.getResponseData();
        // Repeats while the status is 91 AF, and each further frame is requested with a 90 AF 00
        // 00 command.
        while (response.getSW1() == (byte) 0x91 && response.getSW2() == Error.Code.RESP_ADDITIONAL_FRAME) {
            response = super.transceive(new CommandAPDU(IMIFAREPrimeConstant.CLA_90,
                    IMIFAREPrimeConstant.ADDITIONAL_FRAME_COMMAND, IMIFAREPrimeConstant.P1_DEFAULT,
                    IMIFAREPrimeConstant.P2_DEFAULT));
            data = CustomModules.getUtility().append(data, response.getResponseData());
        }
        // The data of every frame, the first one included, is joined, and the status is the one
        // from the last frame.
        return new ResponseAPDU(data, response.getSW1(), response.getSW2());
    }
}
