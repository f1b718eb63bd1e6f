/*
 * Sends an ISO 7816 SELECT by DF name, where the name is produced by decodeStringWithKey as a hex
 * string and then converted to bytes. Both directions are plain and no authentication is needed.
 * returnResponse yields null because handleResponse keeps no response data. Handling a response
 * clears the secure messaging session before the status check, then marks execution finished.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.crypto.CharMixer;

class MFPSelectPICCCommand extends AbstractMIFAREPrimeCommand {
    private static char hiddenKey;
    private static int stateIndex;
    private static int stateCounter = 1;
    private static final String PICC_MF_NAME_HEX = "";
    /**
     * keyValue, keyOffset and hiddenKey are XORed into every output char of decodeStringWithKey;
     * the char cast keeps only the low 16 bits of the long result.
     */
    private static long keyValue = 6589820841956431962L;
    private static int keyOffset;

    @Override // com.ralvelor.nfclib.desfire.AbstractMIFAREPrimeCommand
    public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat apduWrappingRequired) {
        MIFAREPrimeAPDU commandAPDU = new MIFAREPrimeAPDU((byte) 0, (byte) -92, (byte) 4, (byte) 0);
        // The decoded text is interned and parsed as hex into the command data; decoder index 0
        // leaves the third char of the first key part unchanged.
        commandAPDU.setCommandData(CustomModules.getUtility().hexStringToByte(decodeStringWithKey(0, "", "", "", '\u8ad5').intern()));
        int i = stateCounter + 25;
        stateIndex = i % 128;
        int i2 = i % 2;
        return commandAPDU;
    }

    @Override // com.ralvelor.nfclib.desfire.AbstractMIFAREPrimeCommand
    public boolean isAuthenticationRequired() {
        int i = stateIndex;
        int i2 = i + 51;
        stateCounter = i2 % 128;
        int i3 = i2 % 2;
        int i4 = i + 67;
        stateCounter = i4 % 128;
        if (i4 % 2 == 0) {
            int i5 = 66 / 0;
            return false;
        }
        return false;
    }

    @Override // com.ralvelor.nfclib.desfire.AbstractMIFAREPrimeCommand
    public MFPCard.CommunicationMode getCommandCommunicationMode(boolean mfpFeatureEnabled) {
        int i = stateIndex + 97;
        stateCounter = i % 128;
        int i2 = i % 2;
        MFPCard.CommunicationMode communicationMode = MFPCard.CommunicationMode.Plain;
        int i3 = stateIndex + 87;
        stateCounter = i3 % 128;
        int i4 = i3 % 2;
        return communicationMode;
    }

    @Override // com.ralvelor.nfclib.desfire.AbstractMIFAREPrimeCommand
    public MFPCard.CommunicationMode getResponseCommunicationMode(boolean mfpFeatureEnabled) {
        int i = stateCounter + 83;
        stateIndex = i % 128;
        int i2 = i % 2;
        MFPCard.CommunicationMode communicationMode = MFPCard.CommunicationMode.Plain;
        int i3 = stateIndex + 101;
        stateCounter = i3 % 128;
        if (i3 % 2 == 0) {
            int i4 = 97 / 0;
        }
        return communicationMode;
    }

    @Override // com.ralvelor.nfclib.desfire.AbstractMIFAREPrimeCommand
    public Object returnResponse() {
        int i = stateCounter + 85;
        stateIndex = i % 128;
        if (i % 2 == 0) {
            return null;
        }
        int length = ((Object[]) null).length;
        return null;
    }

    @Override // com.ralvelor.nfclib.desfire.AbstractMIFAREPrimeCommand
    public void handleResponse(ResponseAPDU responseApdu) {
        int i = stateIndex + 109;
        stateCounter = i % 128;
        int i2 = i % 2;
        // Done before the status check, so the session is cleared even when the card reports an
        // error.
        MFPSecureMessagingManager.getIns().resetAuthStateAndClearSecureSessionData();
        Error.checkForISO7816Error(responseApdu.getResponseCode());
        setExecutionOver(true);
        int i3 = stateCounter + 81;
        stateIndex = i3 % 128;
        int i4 = i3 % 2;
    }

    // Decodes an obfuscated string by XOR with a key stream derived from the two key parts.
    private static String decodeStringWithKey(int decoderIndex, String firstKeyPart, String secondKeyPart, String p_sData, char key) {
        char[] p_cDataArray = null;
        int i = stateCounter + 105;
        int i2 = i % 128;
        stateIndex = i2;
        int i3 = i % 2;
        if (p_sData != null) {
            i2 += 39;
            stateCounter = i2 % 128;
            p_cDataArray = p_sData.toCharArray();
            if (i2 % 2 == 0) {
                ((MFPSelectPICCCommand) null).superHashCode();
            }
        }
        char[] cyKey1 = null;
        if (secondKeyPart != null) {
            cyKey1 = secondKeyPart.toCharArray();
            int i4 = stateIndex + 111;
            stateCounter = i4 % 128;
            int i5 = i4 % 2;
        }
        char[] cyKey2 = firstKeyPart != null ? firstKeyPart.toCharArray() : null;
        // Working copies leave the caller's key arrays untouched; a null key part fails here at
        // the clone.
        char[] tempKey1 = (char[]) cyKey1.clone();
        char[] tempKey2 = (char[]) cyKey2.clone();
        // The first char of the second key part is XORed with key, and decoderIndex is added to
        // the third char of the first key part. The same inputs with a different index therefore
        // give a different key stream, and the first part needs at least three chars.
        tempKey1[0] = (char) (tempKey1[0] ^ key);
        tempKey2[2] = (char) (tempKey2[2] + decoderIndex);
        int dataLength = p_cDataArray.length;
        char[] outputDataArray = new char[dataLength];
        for (int index = 0; index < dataLength; index++) {
            // CharMixer receives both working keys and the current position, once for each output
            // char.
            CharMixer.shuffleKeys(tempKey1, tempKey2, index);
            // The key char used rotates with the position: index 0 takes tempKey1[3], index 1
            // takes tempKey1[0], and index 5 takes tempKey1[0] again. The second key part
            // therefore needs at least four chars, and the output has the same length as the
            // input.
            outputDataArray[index] = (char) (int) (p_cDataArray[index] ^ tempKey1[(index + 3) % 4] ^ keyValue ^ keyOffset ^ hiddenKey);
        }
        return new String(outputDataArray);
    }

    /**
     * Calls Object.hashCode directly, bypassing any override in a subclass.
     */
    private int superHashCode() {
        return super.hashCode();
    }
}
