/*
 * Applies AES secure messaging to MIFARE Prime APDUs, using session keys, a transaction identifier
 * and a command counter held in a shared MFPSecureSessionData. On the way out,
 * encipherCommunicationData pads the command data and CBC-encrypts it under the session ENC key in
 * Encrypted mode. In Encrypted and MAC modes it then appends an 8-byte truncated CMAC made with
 * the session MAC key, and it advances the counter for every non-null APDU. On the way in,
 * decipherCommunicationData checks the status bytes and verifies the trailing MAC, and in
 * Encrypted mode it CBC-decrypts the rest. Both IVs are ECB encryptions of a label, the
 * transaction identifier and the counter, so a response must be handled after its command's
 * encipher call has incremented the counter.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.util.Arrays;

/**
 * This class is responsible to ENCIPHER the outbound command data with Session ENC key (if Command
 * communication mode is Encrypted) and to prepare and append the command MAC (if Command
 * communication mode is Encrypted or MAC). The MAC is calculated with the Session MAC key.
 *
 * This class is also responsible to verify the response MAC and to DECIPHER the response data with
 * the Session ENC key (if Response communication mode is Encrypted).
 * The IVs for command and response data are derived from the Transaction Identifier and the
 * command counter.
 */
class MFPAESSecureMessaging implements IMFPSecureMessagingType {

    private final static String TAG = "MFPAESSecureMessaging";
    private final static boolean enableAuthLogs = false;

    private final MFPSecureSessionData mSecureSessionData;
    private final ICryptoGram aesECBModeCryptoGram;
    private final ICryptoGram aesCBCModeCryptoGram;
    private final ILogger mLogger;

    /**
     * The ECB cryptogram is used for CMAC and IV derivation, and the CBC cryptogram only for
     * encrypting and decrypting data; the logger comes from the DESFireLightContext singleton, not
     * a parameter.
     */
    MFPAESSecureMessaging(final MFPSecureSessionData secureSessionData,
                          final ICryptoGram paesCBCModeCryptoGram, final ICryptoGram paesECBModeCryptoGram) {
        mSecureSessionData = secureSessionData;
        aesCBCModeCryptoGram = paesCBCModeCryptoGram;
        aesECBModeCryptoGram = paesECBModeCryptoGram;
        mLogger = DESFireLightContext.getInstance().getLogger();
    }

    @Override
    public MIFAREPrimeAPDU encipherCommunicationData(final MIFAREPrimeAPDU primeAPDU) {
        byte[] mac;
        logDebug(decryptString('\u2252', 0, 32).intern());
        logDebug(decryptString('\0', 32, 13).intern() + mSecureSessionData);

        // A null APDU returns before the counter is incremented, so the session state stays
        // unchanged.
        if (primeAPDU == null) {
            logDebug(decryptString('\0', 45, 24).intern());
            return null;
        }

        logDebug(decryptString('\u7970', 69, 26).intern() + mSecureSessionData.getCommandCounter()
                + decryptString('\u61c3', 95, 31).intern() + primeAPDU.getCommandCommunicationMode());
        MFPCard.CommunicationMode commMode = primeAPDU.getCommandCommunicationMode();
        // Encrypted has no break and falls through into MAC, so encrypted commands are first
        // enciphered and then MACed over the cryptogram, while MAC-mode commands are MACed over
        // their plain data.
        switch (commMode) {
            case Encrypted:
                // Encipher the command data
                if (primeAPDU.getCommandData() != null) {
                    logDebug(decryptString('\0', 126, 17).intern() + CustomModules.getUtility().byteToHexString(primeAPDU.getCommandData()));

                    byte[] currentBlock;
                    // Both branches pad with METHOD2; the last argument is 1 only when the length
                    // is already a block multiple, e.g. 32 bytes with a 16-byte block passes 1,
                    // while 20 bytes passes 0.
                    if (!(primeAPDU.getCommandData().length % aesECBModeCryptoGram.getBlockSize() == 0)) {
                        currentBlock = aesECBModeCryptoGram.addPadding(primeAPDU.getCommandData(), ICryptoGram.PaddingMethod.METHOD2, 0);
                    } else {
                        currentBlock = aesECBModeCryptoGram.addPadding(primeAPDU.getCommandData(), ICryptoGram.PaddingMethod.METHOD2, 1);
                    }

                    logDebug(decryptString('\u9386', 143, 19).intern() + CustomModules.getUtility().byteToHexString(currentBlock));
                    // The IV is built from the current counter, so it must be computed before
                    // incrementCommandCounter runs at the end of this method.
                    byte[] cryptoGram = aesCBCModeCryptoGram.encrypt(mSecureSessionData.getSessionENCKeyData(), calculateCommandIV(), currentBlock);

                    logDebug(decryptString('\0', 162, 22).intern() + CustomModules.getUtility().byteToHexString(cryptoGram));
                    //Overwrite the command data with cryptogram
                    primeAPDU.setCommandData(cryptoGram);
                } else {
                    logDebug(decryptString('\u8ebc', 184, 28).intern());
                }

            case MAC:
                // Compute and append the command MAC
                logDebug(decryptString('\uae60', 212, 17).intern());
                // The MAC input is INS, then a 2-byte counter, transaction identifier, command
                // header and command data; in Encrypted mode that data is already the cryptogram.
                byte[][] macIn = new byte[5][];
                macIn[0] = new byte[]{primeAPDU.getIns()};
                macIn[1] = CustomModules.getUtility().intToBytes(mSecureSessionData.getCommandCounter(), 2);
                macIn[2] = mSecureSessionData.getTransactionIdentifier();
                macIn[3] = primeAPDU.getCommandHeader();
                macIn[4] = primeAPDU.getCommandData();

                byte[] currentBlock = CustomModules.getUtility().append(macIn);
                logDebug(decryptString('\0', 229, 13).intern() + CustomModules.getUtility().byteToHexString(currentBlock));
                mac = calculateTruncatedMAC(currentBlock);
                logDebug(decryptString('\0', 242, 27).intern() + CustomModules.getUtility().byteToHexString(mac));

                // The 8-byte MAC goes after the data, whether that data is plain or enciphered.
                primeAPDU.setCommandData(CustomModules.getUtility().append(new byte[][]{primeAPDU.getCommandData(), mac}));
                break;

            default:
        }
        // This runs for every mode, including ones that hit default, so the response to this
        // command is later checked with the incremented counter.
        mSecureSessionData.incrementCommandCounter();
        return primeAPDU;

    }

    @Override
    public ResponseAPDU decipherCommunicationData(final MIFAREPrimeAPDU command, final ResponseAPDU response) {
        logDebug(decryptString('\u3209', 269, 32).intern());
        logDebug(decryptString('\0', 32, 13).intern() + mSecureSessionData);

        if (command == null || response == null) {
            logDebug(decryptString('\u2385', 301, 47).intern());
            return null;
        }
        // The response code is passed to Error.checkForISO7816Error before any MAC work is done.
        verifyResponse(response.getResponseCode());
        logDebug(decryptString('\u137f', 348, 24).intern() + command.getResponseCommunicationMode());
        // Encrypted and MAC share one verification path; any other mode returns the same response
        // object unchanged.
        switch (command.getResponseCommunicationMode()) {
            case Encrypted:
            case MAC:
                if (response.getResponseData() != null) {
                    byte[] responseMac;
                    byte[] responseData;
                    int counter = 0;
                    // Null data, or data shorter than 8 bytes, skips this block and reaches the
                    // SecurityException thrown below.
                    if (!(response.getResponseData().length < 8)) {
                        // The last 8 bytes of the response data are the MAC
                        responseMac = Arrays.copyOfRange(response.getResponseData(),
                                response.getResponseData().length - 8,
                                response.getResponseData().length);

                        logDebug(decryptString('\u720d', 418, 13).intern() + CustomModules.getUtility().byteToHexString(responseMac));

                        // With exactly 8 bytes the data is only a MAC, so the MAC input gets null
                        // in its data slot.
                        if (response.getResponseData().length > 8) {
                            // Remove the MAC
                            responseData = Arrays.copyOfRange(response.getResponseData(), counter, response.getResponseData().length - 8);
                        } else {
                            responseData = null;
                        }

                        // The response MAC input is SW2, counter, transaction identifier and the
                        // data without its MAC; unlike the command MAC, it has no header.
                        byte[][] macIn = new byte[4][];
                        macIn[0] = new byte[]{response.getSW2()};
                        macIn[1] = CustomModules.getUtility().intToBytes(mSecureSessionData.getCommandCounter(), 2);
                        macIn[2] = mSecureSessionData.getTransactionIdentifier();
                        macIn[3] = responseData;

                        byte[] responseMacCalculated = calculateTruncatedMAC(CustomModules.getUtility().append(macIn));
                        logDebug(decryptString('\0', 431, 14).intern() + CustomModules.getUtility().byteToHexString(responseMacCalculated));
                        // A mismatch throws before any decryption, so data that fails the check is
                        // never deciphered or returned.
                        if (!Arrays.equals(responseMacCalculated, responseMac)) {
                            SecurityException securityException = new SecurityException(decryptString('\u0686', 445, 29).intern());
                            throw securityException;
                        }

                        // A MAC-only response gives a new APDU with null data and the original
                        // status bytes.
                        if (response.getResponseData().length == 8) {
                            ResponseAPDU responseAPDU = new ResponseAPDU(null, response.getSW1(), response.getSW2());
                            return responseAPDU;
                        }
                        // Strip the MAC from the response data
                        byte[] cipherData = Arrays.copyOfRange(response.getResponseData(), 0, response.getResponseData().length - 8);

                        if (command.getResponseCommunicationMode() == MFPCard.CommunicationMode.Encrypted) {
                            // The response IV uses the swapped label and the counter already
                            // incremented by the matching encipher call.
                            byte[] mResponseData = aesCBCModeCryptoGram.decrypt(mSecureSessionData.getSessionENCKeyData(), calculateResponseIV(), cipherData);
                            ResponseAPDU responseAPDU = new ResponseAPDU(mResponseData, response.getSW1(), response.getSW2());
                            return responseAPDU;

                        } else {
                            // Plain
                            ResponseAPDU responseAPDU = new ResponseAPDU(cipherData, response.getSW1(), response.getSW2());
                            return responseAPDU;

                        }
                    }
                }
                SecurityException securityException;
                securityException = new SecurityException(decryptString('\0', 372, 46).intern());
                throw securityException;

            default:
                return response;
        }
    }

    /**
     * The 16-byte CMAC's odd-index bytes 1, 3, …, 15 are moved to positions 0 to 7, and those 8
     * bytes are returned. Writing in place works because the target index l = (i-1)/2 is always
     * below i, so each source byte is read before anything overwrites it.
     */
    private byte[] calculateTruncatedMAC(final byte[] data) {
        byte mBytes[] = aesECBModeCryptoGram.getCMAC(mSecureSessionData.getSessionMACKeyData(), data);

        // Keep the odd-indexed bytes of the CMAC
        for (int i = 1, l = 0; i < 16; i += 2, l += 1) {
            mBytes[l] = mBytes[i];
        }
        return Arrays.copyOfRange(mBytes, 0, 8);
    }

    private byte[] calculateCommandIV() {
        return calculateIV(true);
    }

    private byte[] calculateResponseIV() {
        return calculateIV(false);
    }

    /**
     * Command and response IVs differ only in the two-byte label, whose two bytes swap order
     * between them.
     */
    private byte[] calculateIV(final boolean isCommand) {
        byte[] label;
        if (!(isCommand)) {
            label = new byte[]{(byte) 90, (byte) -91};
        } else {
            label = new byte[]{(byte) -91, (byte) 90};
        }

        // IV = E(SesENC, label || TI || CmdCtr || 0000000000000000)
        // prepare for the IV to encipher
        byte[][] ivIn = new byte[4][];

        ivIn[0] = label;
        ivIn[1] = mSecureSessionData.getTransactionIdentifier();
        // The counter is read as it stands, so command IVs use the value before the increment and
        // response IVs the value after it.
        ivIn[2] = CustomModules.getUtility().intToBytes(mSecureSessionData.getCommandCounter(), 2);
        ivIn[3] = new byte[]{0,0,0,0,0,0,0,0};

        byte[] ivToEncipher = CustomModules.getUtility().append(ivIn);

        // NOTE: the IV for this encryption is filled with zeros
        byte[] mActIV = new byte[aesECBModeCryptoGram.getBlockSize()];
        Arrays.fill(mActIV, (byte) 0x00);

        // calculate CBC IV always with ECB mode.
        byte[] cbcIV = aesECBModeCryptoGram.encrypt(mSecureSessionData.getSessionENCKeyData(), mActIV, ivToEncipher);

        if (isCommand) {
            logDebug(decryptString('\u911a', 474, 16).intern() + CustomModules.getUtility().byteToHexString(cbcIV));
        } else {
            logDebug(decryptString('\0', 490, 17).intern() + CustomModules.getUtility().byteToHexString(cbcIV));
        }

        return cbcIV;
    }

    /**
     * Delegates the response code to Error.checkForISO7816Error, which decides what happens on an
     * error status.
     */
    private static void verifyResponse(byte[] responseData) {
        Error.checkForISO7816Error(responseData);
    }

    /**
     * The body ignores msg, so logging calls print nothing, though their arguments are still
     * evaluated.
     */
    private void logDebug(String msg) {
        // Debug logging is disabled.
    }

    private static char[] cipherChars = {};
    private static long xorKey = 6392956128873462024L;

    /**
     * Builds len chars from cipherChars starting at offset, XORing each with index times xorKey
     * and with key, then narrowing the result to char.
     */
    private static String decryptString(char key, int offset, int len) {
        char[] mString = new char[len];
        for(int index = 0; index < len; index += 1) {
            mString[index] = (char) (int) (cipherChars[offset + index] ^ index * xorKey ^ key);
        }
        return new String(mString);
    }
}
