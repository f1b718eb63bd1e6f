/*
 * Builds a read-signature command whose header is a single zero byte, and accepts only a 56-byte
 * signature in reply. The authentication flag given to the communication-mode methods is stored in
 * the instance. handleResponse later reads that flag to decide whether to strip padding, so a mode
 * method must run before the reply arrives. getResponseCommunicationMode gives Encrypted for an
 * authenticated session and Plain otherwise. The static stateCounter and sequenceIndex are shared
 * by every instance and are rewritten modulo 128 by most methods.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.exceptions.UsageException;

class MFPReadSignatureCommand extends AbstractMIFAREPrimeCommand {

    private byte[] readSignatureResponse;
    /**
     * False by default, so if no communication-mode method has run, handleResponse keeps the reply
     * as it is, without stripping padding.
     */
    private boolean isAuthenticated;
    private static char[] encryptedChars = {};
    private static int sequenceIndex = 1;
    private static long keyMask = 987020076732547398L;

    private static String decryptString(char mask, int x, int y) {

        int counter = sequenceIndex + 85;
        stateCounter = counter % 128;

        char[] resultChars = new char[y];
        int i = 0;
        while (i < y) {

            int step = sequenceIndex + 111;
            stateCounter = step % 128;

            if (step % 2 == 0) {

                resultChars[i] = ((char) (int) (encryptedChars[(x + i)] ^ i * keyMask ^ mask));
                i++;
                continue;
            }
            resultChars[i] = ((char) (int) (encryptedChars[(x - i)] ^ i + keyMask | mask));
            i += 59;
        }
        return new String(resultChars);
    }

    private static int stateCounter;

    public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat format) {

        // The instruction byte is 60 (0x3C) and the class byte is 0x90 (-112).
        MIFAREPrimeAPDU apdu = new MIFAREPrimeAPDU((byte) -112, (byte) 60,
                (byte) 0,
                (byte) 0);
        // A single parameter byte of 0 is the whole command data.
        byte[] header = new byte[1];
        header[0] = 0;
        apdu.setCommandHeader(header);
        int counter = stateCounter + 23;
        sequenceIndex = counter % 128;
        if (counter % 2 == 0) {
            try {
                int trap = 38 / 0;
                return apdu;
            } finally {
            }
        }
        return apdu;
    }

    public boolean isAuthenticationRequired() {

        int counter = stateCounter + 23;
        sequenceIndex = counter % 128;

        counter = stateCounter + 3;
        sequenceIndex = counter % 128;

        if (counter % 2 != 0) {
            return false;
        }

        try {
            ((MFPReadSignatureCommand) null).superHashCode();
            return false;
        } finally {
        }
    }

    public MFPCard.CommunicationMode getCommandCommunicationMode(boolean isAuthenticated) {

        int counter = sequenceIndex + 121;
        stateCounter = counter % 128;

        if (counter % 2 != 0) {

            this.isAuthenticated = isAuthenticated;
            boolean encrypted;

            try {
                int length = ((Object[]) null).length;
                encrypted = isAuthenticated;
            } finally {
            }
            if (encrypted) {
                return MFPCard.CommunicationMode.Encrypted;
            }
        }

        else {

            this.isAuthenticated = isAuthenticated;

            if (isAuthenticated) {
                return MFPCard.CommunicationMode.Encrypted;
            }

        }

        int counter2 = sequenceIndex + 75;
        stateCounter = counter2 % 128;
        if (counter2 % 2 != 0) {
            try {
                int trap = 32 / 0;
                return MFPCard.CommunicationMode.Plain;
            } finally {
            }
        }

        return MFPCard.CommunicationMode.Plain;
    }

    public MFPCard.CommunicationMode getResponseCommunicationMode(boolean isAuthenticated) {

        // Stored here for handleResponse, which needs to know whether the reply arrives with
        // padding.
        this.isAuthenticated = isAuthenticated;

        if (isAuthenticated) {
            int counter = sequenceIndex + 91;
            stateCounter = counter % 128;

            counter = stateCounter + 75;
            sequenceIndex = counter % 128;

            return MFPCard.CommunicationMode.Encrypted;
        }

        return MFPCard.CommunicationMode.Plain;
    }

    public Object returnResponse() {

        int counter = sequenceIndex + 49;
        stateCounter = counter % 128;

        // Null until handleResponse has stored a reply that passed the length check.
        byte[] response = this.readSignatureResponse;
        counter = stateCounter + 49;
        sequenceIndex = counter % 128;

        return response;
    }

    public void handleResponse(ResponseAPDU responseAPDU) {

        int counter = stateCounter + 57;
        sequenceIndex = counter % 128;

        Error.checkForISO7816Error(responseAPDU.getResponseCode());
        byte[] data = responseAPDU.getResponseData();
        // The raw reply is stored first and replaced by the unpadded data only when the session
        // was authenticated.
        readSignatureResponse = data;

        if (this.isAuthenticated) {
            counter = stateCounter + 113;
            sequenceIndex = counter % 128;
            boolean odd = counter % 2 != 0;

            data = CryptoUtil.removeMethod2Padding(data);

            if (odd) {

                this.readSignatureResponse = data;

            } else {
                this.readSignatureResponse = data;

                try {
                    int length = ((Object[]) null).length;
                } finally {
                }
            }
        }
        // The check applies after any padding removal, so an authenticated reply passes only if
        // stripping leaves exactly 56 bytes.
        if (readSignatureResponse.length != 56) {
            throw new UsageException(decryptString('\000', 0, 55).intern());
        }
        // Reached only when the length check passes, so a wrong-length reply never marks the
        // command as finished.
        setExecutionOver(true);

        counter = sequenceIndex + 23;
        stateCounter = counter % 128;
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
