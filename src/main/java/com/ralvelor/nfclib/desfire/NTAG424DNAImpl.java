/*
 * Implements the NTAG 424 DNA tag operations by checking arguments with ParameterValidator,
 * building a command object and running it through the shared MIFAREPrimeCommandController, which
 * returns the card response. Authentication goes through the AES or LRP secure-messaging
 * initializers instead, and leaves session state in MFPSecureMessagingManager that later commands
 * and readSignature rely on. Several methods reuse each other: reads and writes fetch the current
 * file settings through getFileSettings, and the NDEF and originality methods are built from the
 * select, binary, UID, version and signature calls. Log text comes from a static character table
 * that decodeString turns back into strings.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.ndef.INdefMessage;
import com.ralvelor.nfclib.ndef.NdefMessageWrapper;

import java.nio.ByteBuffer;
import java.util.Arrays;

/** @hide */
class NTAG424DNAImpl implements INTAG424DNA {

    private static final String TAG = "";

    /**
     * isNXP compares this value with the first byte of the getVersion response.
     */
    private static final byte NXP_VENDOR_ID = (byte) 0x04;
    /**
     * getTotalMemory returns this fixed value without asking the card.
     */
    private static final int TOTAL_USER_MEMORY = 416;
    private static final String mPublicKey = "";
    /** Shown in logs instead of key material. */
    private static final String MASKED_KEY = "****";
    /**
     * Character table filled once by the static block and read only by decodeString; every logged
     * or thrown message in this class comes from slices of it.
     */
    private static char[] encodedChars;
    /**
     * Mixed into each decoded character as index * encodingKey, so the same table slice decodes
     * differently depending on the key argument.
     */
    private static long encodingKey;
    private final byte[] appDFName = {};
    /**
     * File identifier selected right after the application in writeNDEF and readNDEF, so the later
     * binary read or update with a null identifier acts on this file.
     */
    private final byte[] ndefFileId = {(byte) 0x04, (byte) 0xE1 };
    private final CustomModules customModules;
    /**
     * Cached from customModules at construction; all four log helpers write through it.
     */
    private final ILogger mLogger;
    /**
     * Performs the file reads for the readData overloads once the file settings are known.
     */
    private final NTAG424DNAHelper mNTAG424DNAHelper;

    static {
        // Runs once when the class loads and fills encodedChars and encodingKey, which
        // decodeString needs before any method can log. Any Throwable here, checked or not, is
        // rethrown through rethrowUnchecked and stops the class from loading.
        try {
            char[] chars = new char[2944];
            ByteBuffer.wrap(""
                    .getBytes("ISO-8859-1")).asCharBuffer().get(chars, 0, 2944);
            encodedChars = chars;
            encodingKey = 1088995448629110873L;
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    NTAG424DNAImpl(final CustomModules customModules) {
        // A session left authenticated by an earlier object is cleared first, so a new instance
        // always starts unauthenticated and every command needs a fresh authenticateEV2First or
        // authenticateLRPFirst.
        if (MFPSecureMessagingManager.getIns().isAuthenticated()) {
            // reset the session if any authentication is already there.
            MFPSecureMessagingManager.getIns().resetAuthStateAndClearSecureSessionData();
        }
        this.customModules = customModules;
        mLogger = customModules.getLogger();
        // set the logger on the context and the transceive handle on the APDU handler
        DESFireLightContext.getInstance().setLogger(customModules.getLogger());
        // The transceive handle set here is shared through ChainingAwareMIFAREPAPDUHandler.INS, so
        // creating another instance with different modules redirects the APDUs of every existing
        // instance too.
        ChainingAwareMIFAREAPDUHandler.INS.setAPDUHandler(customModules
                .getTransceive());

        // The helper is built after the APDU handler is set, so its card I/O goes through the
        // transceive given here.
        mNTAG424DNAHelper = new NTAG424DNAHelper(customModules);
    }

    @Override
    public IReader getReader() {
        
        // Goes through the transceive module instead of keeping a reader field, so the value
        // always matches the handle set in the constructor.
        return customModules.getTransceive().getReader();
    }

    @Override
    public void authenticateEV2First(int keyNumber, IKeyData keyData,
            byte[] pcdCapabilities) {
        // Logs the key through IKeyData's own string form, unlike the LRP methods, which log
        // MASKED_KEY in place of the raw key bytes.
        logDebug(decodeString('\0', 0, 57).intern() + keyNumber + decodeString('\u3111', 57, 11).intern()
                + keyData + decodeString('\0', 68, 20).intern()
                + CustomModules.getUtility().byteToHexString(pcdCapabilities));
        ParameterValidator.validateAuthenticateEV2FirstParams(keyNumber, keyData,
                pcdCapabilities);
        // Starts a new session with the PCD capability bytes. The initializer stores its result in
        // the shared secure-messaging state that later commands use.
        new AESSecureMessagingTypeInitializer(customModules).initialize(
                (byte) keyNumber, pcdCapabilities, keyData);
        logDebug(decodeString('\u09da', 88, 37).intern());
    }

    @Override
    public void authenticateEV2NonFirst(int keyNumber, IKeyData keyData) {
        logDebug(decodeString('\0', 125, 60).intern() + keyNumber + decodeString('\u3111', 57, 11).intern()
                + keyData);
        ParameterValidator.validateAuthenticateEV2NonFirst(keyNumber, keyData);
        // The non-first flag makes the initializer rely on the session already open, which is why
        // no PCD capabilities are passed. It assumes an earlier first authentication.
        new AESSecureMessagingTypeInitializer(customModules)
                .setNonFirstAuthentication(true).initialize((byte) keyNumber,
                null, keyData);
        logDebug(decodeString('\0', 185, 40).intern());
    }

    @Override
    public void authenticateLRPFirst(int keyNumber, byte[] keyData,
            byte[] pcdCapabilities) {
        // The raw LRP key array never reaches the log; MASKED_KEY stands in its place.
        logDebug(decodeString('\u90fa', 225, 57).intern() + keyNumber + decodeString('\0', 282, 7).intern()
                + MASKED_KEY
                + decodeString('\0', 68, 20).intern() + CustomModules.getUtility().byteToHexString(pcdCapabilities));
        ParameterValidator.validateAuthenticateLRPFirstParams(keyNumber,
                keyData, pcdCapabilities);
        // Same flow as the EV2 path, but the LRP initializer takes the key as plain bytes instead
        // of IKeyData.
        new LRPSecureMessagingTypeInitializer(customModules).initialize(
                (byte) keyNumber, pcdCapabilities, keyData);
        logDebug(decodeString('\u5aae', 289, 37).intern());
    }

    @Override
    public void authenticateLRPNonFirst(int keyNumber, byte[] keyData) {
        logDebug(decodeString('\0', 326, 60).intern() + keyNumber + decodeString('\0', 282, 7).intern()
                + MASKED_KEY);
        ParameterValidator
                .validateAuthenticateLRPNonFirstParams(keyNumber, keyData);
        // Like authenticateEV2NonFirst, this needs an open session and passes null capabilities.
        new LRPSecureMessagingTypeInitializer(customModules)
                .setNonFirstAuthentication(true).initialize((byte) keyNumber,
                null, keyData);
        logDebug(decodeString('\uc344', 386, 40).intern());
    }

    @Override
    public byte[] getVersion() {
        logDebug(decodeString('\0', 426, 21).intern());
        // The controller returns Object, so the cast assumes the version command answers with a
        // byte array. isNXP, readSignature and doOriginalityCheck all read fields from this array
        // by position.
        final byte[] response = (byte[]) MIFAREPrimeCommandController.INS
                .executeCommand(new MFPGetVersionCommand());
        logDebug(decodeString('\udbec', 447, 37).intern() + CustomModules.getUtility().byteToHexString(response));
        return response;
    }

    @Override
    public void setPICCConfiguration(boolean isRandomIDEnabled) {
        logDebug(decodeString('\0', 484, 49).intern() + isRandomIDEnabled );
        byte[] isRIDEnabled;
        // The single data byte is 0x02 when random ID is requested and 0x00 when it is not, sent
        // under configuration option 0x00.
        if (isRandomIDEnabled)
            isRIDEnabled = new byte[] { (byte) 0x02 };
        else
            isRIDEnabled = new byte[] { (byte) 0x00 };
        MIFAREPrimeCommandController.INS
                .executeCommand(new MFPSetConfigurationCommand((byte) 0x00,
                        isRIDEnabled));
        logDebug(decodeString('\0', 533, 34).intern());
    }

    @Override
    public void setSecureMessagingConfig(boolean createFIDEnabled) {
        logDebug(decodeString('\u8a8b', 567, 56).intern()
                + createFIDEnabled);
        // The helper returns the option number in byte 0 followed by its data bytes, and the split
        // below depends on that layout.
        byte[] configData = MFPSetConfigDataHelper
                .generateSecureMessagingConfig(createFIDEnabled);
        logDebug(decodeString('\0', 623, 32).intern()
                + CustomModules.getUtility().byteToHexString(configData));
        // The check runs before configData[0] is read, so a rejected array stops here instead of
        // reaching the index.
        ParameterValidator.validateSetConfigDataGeneration(configData, decodeString('\0', 655, 25).intern());
        byte[] data = null;
        // Example: a three-byte array {A, B, C} becomes configNo A with data {B, C}. A one-byte
        // array sends configNo with null data.
        byte configNo = configData[0];
        if (configData.length > 1) {
            data = Arrays.copyOfRange(configData, 1, configData.length);
        }
        MIFAREPrimeCommandController.INS
                .executeCommand(new MFPSetConfigurationCommand(configNo, data));
        logDebug(decodeString('\uf863', 680, 38).intern());
    }

    @Override
    public void setCapabilityData(boolean writeEnabled, byte[] capabilityData) {
        // The capability data is checked before it is logged or packed, so the hex dump below only
        // ever shows an accepted array.
        ParameterValidator.validatePDCap2DataLength(capabilityData);
        logDebug(decodeString('\0', 718, 44).intern() + writeEnabled
                + decodeString('\uac10', 762, 12).intern()
                + CustomModules.getUtility().byteToHexString(capabilityData));
        // Unlike setSecureMessagingConfig, no validateSetConfigDataGeneration call comes before
        // the split, so configData[0] is read right away.
        byte[] configData = MFPSetConfigDataHelper
                .generateCapabilityDataConfig(writeEnabled, capabilityData);
        byte[] data = null;
        byte configNo = configData[0];
        if (configData.length > 1) {
            data = Arrays.copyOfRange(configData, 1, configData.length);
        }
        MIFAREPrimeCommandController.INS
                .executeCommand(new MFPSetConfigurationCommand(configNo, data));
        logDebug(decodeString('\0', 774, 30).intern());
    }

    @Override
    public void setFailedAuthenticationCounterConfiguration(boolean enabled,
            int authFailureCounter, int resetInterval) {
        logDebug(decodeString('\0', 804, 88).intern()
                + enabled + decodeString('\u29d3', 892, 15).intern()
                + authFailureCounter + decodeString('\u6ac9', 907, 19).intern()
                + resetInterval + decodeString('\u390d', 926, 1).intern());
        // The enabled flag, failure limit and reset interval are packed by the helper. The split
        // that follows is the same as in the other configuration setters.
        byte[] configData = MFPSetConfigDataHelper
                .generateFailedAuthenticationCounterConfig(enabled,
                        authFailureCounter, resetInterval);
        ParameterValidator.validateSetConfigDataGeneration(configData, decodeString('\0', 655, 25).intern());
        byte[] data = null;
        byte configNo = configData[0];
        if (configData.length > 1) {
            data = Arrays.copyOfRange(configData, 1, configData.length);
        }
        MIFAREPrimeCommandController.INS
                .executeCommand(new MFPSetConfigurationCommand(configNo, data));
        logDebug(decodeString('\uf1da', 927, 61).intern());
    }

    @Override
    public void setHardwareConfiguration(MFPCard.HardwareOption option) {
        // The null check runs before the log line because that line calls option.toString().
        ParameterValidator.validateHardwareOptionForNull(option);
        logDebug(decodeString('\u85e9', 988, 61).intern() + option.toString()
                + decodeString('\u390d', 926, 1).intern());
        byte[] configData = MFPSetConfigDataHelper
                .generateHardwareConfigData(option);
        byte[] data = null;
        byte configNo = configData[0];
        if (configData.length > 1) {
            data = Arrays.copyOfRange(configData, 1, configData.length);
        }
        MIFAREPrimeCommandController.INS
                .executeCommand(new MFPSetConfigurationCommand(configNo, data));
        logDebug(decodeString('\ue986', 1049, 40).intern());
    }

    @Override
    public void changeKey(int cardKeyNumber, byte[] authenticationKey,
            byte[] newKey, byte keyVersion) {
        // Both keys are checked for emptiness and length before anything is logged or sent, so a
        // bad key never reaches the card. Both are logged as MASKED_KEY.
        ParameterValidator.validateNullOrEmpty(authenticationKey);
        ParameterValidator.validateNullOrEmpty(newKey);
        ParameterValidator.validateKeyLength(authenticationKey);
        ParameterValidator.validateKeyLength(newKey);
        logDebug(decodeString('\ub19f', 1089, 36).intern() + cardKeyNumber
                + decodeString('\0', 1125, 12).intern() + MASKED_KEY
                + decodeString('\uccc3', 1137, 8).intern() + MASKED_KEY
                + decodeString('\0', 1145, 16).intern()
                + CustomModules.getUtility().dumpBytes(new byte[] { keyVersion }));
        // Sends the card key slot, the key used for authentication, the new key and its version
        // together in one command.
        MIFAREPrimeCommandController.INS
                .executeCommand(new MFPChangeKeyCommand(cardKeyNumber,
                        authenticationKey, newKey, keyVersion));
        logDebug(decodeString('\u8b17', 1161, 22).intern());
    }

    @Override
    public byte getKeyVersion(int keyNumber) {
        logDebug(decodeString('\u19e3', 1183, 40).intern() + keyNumber);
        // The controller result is cast to Byte and unboxed, so a null response would throw
        // NullPointerException here.
        final byte keyVersion = (Byte) MIFAREPrimeCommandController.INS
                .executeCommand(new MFPGetKeyVersionCommand((byte) keyNumber));
        logDebug(decodeString('\0', 1223, 25).intern() + keyVersion);
        return keyVersion;
    }

    @Override
    public void changeFileSettings(int fileNumber,
            NTAG424DNAFileSettings dnaFileSettings) {
        logDebug(decodeString('\uee06', 1248, 47).intern() + fileNumber + decodeString('\0', 1295, 14).intern()
                + dnaFileSettings);
        ParameterValidator.validateNTAG424DNAFileNumber(fileNumber);
        ParameterValidator.validateFileSettings(dnaFileSettings);
        ParameterValidator.validateNTAG424DNASDMOptions(fileNumber,
                dnaFileSettings.isSDMEnabled());
        // The current settings are read from the card first and passed with the new ones, so the
        // command can work from both. This costs an extra card round trip per change.
        final NTAG424DNAFileSettings existingFileSettings = getFileSettings(fileNumber);
        MIFAREPrimeCommandController.INS
                .executeCommand(new MFPChangeFileSettings(fileNumber,
                        dnaFileSettings, existingFileSettings));
        logDebug(decodeString('\uc7b7', 1309, 32).intern());
    }

    @Override
    public NTAG424DNAFileSettings getFileSettings(int fileNumber) {
        logDebug(decodeString('\0', 1341, 44).intern() + fileNumber);
        ParameterValidator.validateNTAG424DNAFileNumber(fileNumber);
        final byte[] fileSettings = (byte[]) MIFAREPrimeCommandController.INS
                .executeCommand(new MFPGetFileSettings(fileNumber));
        logDebug(decodeString('\0', 1385, 19).intern() + CustomModules.getUtility().byteToHexString(fileSettings));
		logDebug(decodeString('\uef8e', 1404, 29).intern());
        // Turns the raw settings bytes into a settings object. changeFileSettings, the readData
        // and writeData overloads and getFileCounters all go through this method.
        return NTAG424DNAFileSettingsHelper.parse(fileSettings);
    }

    @Override
    public byte[] readData(int fileNumber, int offset, int length) {
        ParameterValidator.validateNTAG424DNAFileNumber(fileNumber);
        ParameterValidator.validateNonNegative(offset, decodeString('\u217e', 1433, 7).intern());
        ParameterValidator.validateNonNegative(length, decodeString('\0', 1440, 7).intern());
        logDebug(decodeString('\u0cc8', 1447, 34).intern() + fileNumber
                + decodeString('\0', 1481, 9).intern() + offset + decodeString('\uea93', 1490, 9).intern() + length);
        // Fetches the settings from the card so the helper knows how to read the file. The
        // overload below skips this round trip when the caller already holds the settings.
        final NTAG424DNAFileSettings fileSettings = getFileSettings(fileNumber);
        final byte[] readData = mNTAG424DNAHelper.readDataHelper(fileNumber,
                length, offset, fileSettings);
		logDebug(decodeString('\0', 1499, 21).intern() + CustomModules.getUtility().dumpBytes(readData));
        return readData;
    }

    @Override
    public byte[] readData(int fileNumber, int offset, int length,
            NTAG424DNAFileSettings fileSettings) {
        ParameterValidator.validateNTAG424DNAFileNumber(fileNumber);
        ParameterValidator.validateNonNegative(offset, decodeString('\u217e', 1433, 7).intern());
        ParameterValidator.validateNonNegative(length, decodeString('\0', 1440, 7).intern());
        ParameterValidator.validateFileSettings(fileSettings);
        logDebug(decodeString('\u0cc8', 1447, 34).intern() + fileNumber
                + decodeString('\0', 1481, 9).intern() + offset + decodeString('\uea93', 1490, 9).intern() + length);
        // The caller's settings are used as given, with no check that they match what the card
        // holds.
        final byte[] readData = mNTAG424DNAHelper.readDataHelper(fileNumber,
                length, offset, fileSettings);
		logDebug(decodeString('\0', 1499, 21).intern() + CustomModules.getUtility().dumpBytes(readData));
        return readData;
    }

    @Override
    public byte[] readData(int fileNumber, int offset, int length,
            MFPCard.CommunicationMode communicationMode, byte keyNumberCAR,
            byte keyNumberRW) {
        ParameterValidator.validateNTAG424DNAFileNumber(fileNumber);
        ParameterValidator.validateNonNegative(offset, decodeString('\u217e', 1433, 7).intern());
        ParameterValidator.validateNonNegative(length, decodeString('\0', 1440, 7).intern());
        ParameterValidator.validateNotNull(communicationMode);
        logDebug(decodeString('\0', 1520, 51).intern() + fileNumber
                + decodeString('\0', 1481, 9).intern() + offset + decodeString('\uea93', 1490, 9).intern() + length
                + decodeString('\0', 1571, 11).intern() + communicationMode
                + decodeString('\0', 1582, 13).intern() + keyNumberCAR
                + decodeString('\uf7cb', 1595, 18).intern() + keyNumberRW);
        // Settings are still fetched here, though communication mode and key numbers come from the
        // arguments. They supply the data-file type check and the file size passed to the helper.
        final NTAG424DNAFileSettings fileSettings = getFileSettings(fileNumber);
        if (fileSettings == null) {
            throw new UsageException(
            decodeString('\0', 1613, 37).intern());
        }
        ParameterValidator.validateNullOrEmpty(NTAG424DNAFileSettings
                .toByteArray(fileSettings));
        ParameterValidator.validateDataFileType(fileSettings);
        // The size from the settings bounds the read inside
        // readDataWithCommModeAndAccessRightsHelper.
        final int fileSize = ParameterValidator
                .readDataGetFileSize(fileSettings);
        final byte[] readData = mNTAG424DNAHelper
                .readDataWithCommModeAndAccessRightsHelper(fileNumber,
                        length, offset, communicationMode, keyNumberCAR,
                        keyNumberRW, fileSize);
		logDebug(decodeString('\0', 1499, 21).intern() + CustomModules.getUtility().dumpBytes(readData));
        return readData;
    }

    @Override
    public void writeData(int fileNumber, int offset, byte[] dataToWrite) {
        ParameterValidator.validateNTAG424DNAFileNumber(fileNumber);
        ParameterValidator.validateNonNegative(offset, decodeString('\u217e', 1433, 7).intern());
        ParameterValidator.validateNullOrEmpty(dataToWrite);
        logDebug(decodeString('\0', 1650, 32).intern() + fileNumber
                + decodeString('\0', 1682, 8).intern() + offset + decodeString('\0', 1690, 6).intern()
                + CustomModules.getUtility().dumpBytes(dataToWrite));
        // Settings are read from the card and passed to the next overload, which pulls the
        // communication mode and access keys from them.
        writeData(fileNumber, offset, dataToWrite, getFileSettings(fileNumber));
    }

    @Override
    public void writeData(int fileNumber, int offset, byte[] dataToWrite,
            NTAG424DNAFileSettings fileSettings) {
        ParameterValidator.validateNTAG424DNAFileNumber(fileNumber);
        ParameterValidator.validateNullOrEmpty(dataToWrite);
        ParameterValidator.validateNonNegative(offset, decodeString('\u217e', 1433, 7).intern());
        if (fileSettings == null) {
            throw new UsageException(
            decodeString('\0', 1696, 35).intern());
        }
        ParameterValidator.validateNullOrEmpty(NTAG424DNAFileSettings
                .toByteArray(fileSettings));
        ParameterValidator.validateDataFileType(fileSettings);
        logDebug(decodeString('\0', 1731, 28).intern() + fileNumber
                + decodeString('\0', 1682, 8).intern() + offset + decodeString('\0', 1690, 6).intern()
                + CustomModules.getUtility().dumpBytes(dataToWrite));
        // The communication mode, write key and read-write key from the settings become the
        // explicit arguments of the last overload, where the write command is actually sent.
        writeData(fileNumber, offset, dataToWrite,
                fileSettings.getCommunicationMode(),
                fileSettings.getWriteAccess(),
                fileSettings.getReadWriteAccess());
    }

    @Override
    public void writeData(int fileNumber, int offset, byte[] dataToWrite,
            MFPCard.CommunicationMode communicationMode, byte keyNumberCAR,
            byte keyNumberRW) {
        ParameterValidator.validateNTAG424DNAFileNumber(fileNumber);
        ParameterValidator.validateNonNegative(offset, decodeString('\u217e', 1433, 7).intern());
        ParameterValidator.validateNullOrEmpty(dataToWrite);
        ParameterValidator.validateCommunicationMode(communicationMode);
        logDebug(decodeString('\0', 1650, 32).intern() + fileNumber
                + decodeString('\0', 1682, 8).intern() + offset + decodeString('\0', 1690, 6).intern()
                + CustomModules.getUtility().dumpBytes(dataToWrite));
        // Every writeData overload ends here. The mode and key numbers decide how the command
        // wraps the data.
        MIFAREPrimeCommandController.INS
                .executeCommand(new MFPWriteDataCommand(fileNumber, offset,
                        dataToWrite, communicationMode, keyNumberCAR,
                        keyNumberRW));
        logDebug(decodeString('\0', 1759, 23).intern());
    }

    @Override
    public void isoSelectPICC() {
        // Returns nothing and logs nothing; any card error comes from the controller.
        MIFAREPrimeCommandController.INS
                .executeCommand(new MFPSelectPICCCommand());
    }

    @Override
    public byte[] isoSelectApplicationByDFName(byte[] dfName) {
        ParameterValidator.validateFileDFName(dfName);
        logDebug(decodeString('\0', 1782, 53).intern()
                + CustomModules.getUtility().byteToHexString(dfName));
        // The DF name is checked by validateFileDFName before selection; writeNDEF and readNDEF
        // call this with appDFName.
        final byte[] selectionResponse = (byte[]) MIFAREPrimeCommandController.INS
                .executeCommand(new MFPSelectApplicationByDFName(dfName));
        logDebug(decodeString('\ud783', 1835, 37).intern()
                + CustomModules.getUtility().dumpBytes(selectionResponse));
        return selectionResponse;
    }

    @Override
    public byte[] isoSelectApplicationByFileID(byte[] appFileID) {
        ParameterValidator.validateFileIdentifier(appFileID);
        logDebug(decodeString('\0', 1872, 61).intern()
                + CustomModules.getUtility().byteToHexString(appFileID));
        // After this selection, binary reads and updates with a null identifier act on the
        // selected file.
        final byte[] selectionFileIdResponse = (byte[]) MIFAREPrimeCommandController.INS
                .executeCommand(new MFPSelectApplicationOrFileCommand(appFileID));
        logDebug(decodeString('\u3cb4', 1933, 37).intern()
                + CustomModules.getUtility().byteToHexString(selectionFileIdResponse));
        return selectionFileIdResponse;
    }

    @Override
    public byte[] isoReadBinary(int offset, int length) {
        logDebug(decodeString('\0', 1970, 34).intern() + offset
                + decodeString('\0', 2004, 13).intern() + length);
        // A null identifier makes the read act on whatever file is currently selected, as readNDEF
        // relies on after its two selects.
        return isoReadBinary(null, offset, length);
    }

    @Override
    public byte[] isoReadBinary(byte[] fileIdentifier, int offset, int length) {
        logDebug(decodeString('\u8051', 2017, 34).intern()
                + CustomModules.getUtility().byteToHexString(fileIdentifier) + decodeString('\ud29b', 2051, 8).intern()
                + offset + decodeString('\0', 2059, 14).intern() + length);
        ParameterValidator.validateNonNegative(offset, decodeString('\u217e', 1433, 7).intern());
        ParameterValidator.validateNonNegative(length, decodeString('\u8b65', 2073, 12).intern());
        // The offset and length are checked as non-negative only; no upper bound is checked here.
        final byte[] readBinaryResponse = (byte[]) MIFAREPrimeCommandController.INS
                .executeCommand(new MFPReadBinaryCommand(fileIdentifier,
                        offset, length));
        logDebug(decodeString('\u0563', 2085, 24).intern()
                + CustomModules.getUtility().byteToHexString(readBinaryResponse));
        return readBinaryResponse;
    }

    @Override
    public void isoUpdateBinary(byte[] fileIdentifier, int offset,
            byte[] dataToWrite) {
        // A single validator checks the offset and data together; fileIdentifier is passed through
        // unchecked and may be null, as writeNDEF does.
        ParameterValidator.validateUpdateBinaryParamsFor424DNA(offset, dataToWrite);
        logDebug(decodeString('\0', 2109, 36).intern()
                + CustomModules.getUtility().byteToHexString(fileIdentifier) + decodeString('\ud29b', 2051, 8).intern()
                + offset + decodeString('\uefc2', 2145, 7).intern()
                + CustomModules.getUtility().byteToHexString(dataToWrite));
        MIFAREPrimeCommandController.INS
                .executeCommand(new MFPUpdateBinaryCommand(fileIdentifier,
                        offset, dataToWrite));
    }

    @Override
    public byte[] readSignature() {
        logDebug(decodeString('\u22d7', 2152, 32).intern());
        final boolean isAuth = MFPSecureMessagingManager.getIns()
                .isAuthenticated();
        // Takes characters 28 to 41 (fourteen in all) of the hex form of the version response.
        // doOriginalityCheck reads the same region as bytes 14 to 20.
        final String cardUID = CustomModules.getUtility()
                .byteToHexString(getVersion()).substring(28, 42);
        logDebug(decodeString('\0', 2184, 6).intern() + cardUID + decodeString('\u7a63', 2190, 11).intern() + isAuth);
        // Only when that UID text equals the fixed value does the method require an authenticated
        // session and otherwise throw UsageException. Any other UID reads the signature without
        // authentication.
        if (cardUID
                .equals(decodeString('\0', 2201, 14).intern())) {
            if (!isAuth) {
                throw new UsageException (
                decodeString('\u5988', 2215, 91).intern());
            }
        }
        // Calling getVersion above sends one more command before the signature read, so a failing
        // version read stops the signature read as well.
        final byte[] readSignature = (byte[]) MIFAREPrimeCommandController.INS
                .executeCommand(new MFPReadSignatureCommand());
        logDebug(decodeString('\uad0c', 2306, 26).intern() + CustomModules.getUtility().dumpBytes(readSignature));
        logDebug(decodeString('\uff59', 2332, 19).intern() + readSignature.length);
        return readSignature;
    }

    @Override
    public byte[] getFileCounters(int fileNumber) {
        logDebug(decodeString('\0', 2351, 29).intern());
        ParameterValidator.validateNTAG424DNAFileNumber(fileNumber);
        // The counters are read only for files whose settings report SDM enabled. A null result or
        // SDM off falls through to the UsageException below.
        final NTAG424DNAFileSettings dnaFileSettings = getFileSettings(fileNumber);
        if (dnaFileSettings != null
                && dnaFileSettings.isSDMEnabled()) {
            final byte[] counterData = (byte[]) MIFAREPrimeCommandController.INS
                    .executeCommand(new NTAG424GetFileCounters(fileNumber,
                            dnaFileSettings));
            logDebug(decodeString('\0', 2419, 24).intern() + CustomModules.getUtility().dumpBytes(counterData));
            return counterData;
        }
        throw new UsageException(
        decodeString('\0', 2380, 39).intern());
    }

    @Override
    public boolean verifySecureDynamicMessagingMacWithAESMode(byte[] uidData,
            byte[] fileReadParameters, byte[] sdmReadCounterData,
            byte[] macInputData, byte[] macData) {
        logDebug(decodeString('\u224c', 2443, 26).intern());
        logDebug(decodeString('\0', 2469, 14).intern() + CustomModules.getUtility().byteToHexString(uidData));
        logDebug(decodeString('\u7af2', 2483, 6).intern() + CustomModules.getUtility().byteToHexString(fileReadParameters));
        logDebug(decodeString('\0', 2489, 10).intern() + CustomModules.getUtility().byteToHexString(sdmReadCounterData));
        logDebug(decodeString('\ubcc6', 2499, 20).intern() + CustomModules.getUtility().byteToHexString(macData));
        // The AES variant requires macInputData only to be non-null, so an empty array is
        // accepted. fileReadParameters and sdmReadCounterData are not checked.
        ParameterValidator.validateNullOrEmpty(uidData);
        ParameterValidator.validateNotNull(macInputData);
        ParameterValidator.validateNullOrEmpty(macData);
        final boolean isSuccess = SUNMessageUtility
                .verifySecureDynamicMessagingMacAESMode(customModules,
                        uidData, fileReadParameters, sdmReadCounterData,
                        macInputData, macData);
        logDebug(decodeString('\u5440', 2519, 34).intern()
                + isSuccess);
        return isSuccess;
    }

    @Override
    public boolean verifySecureDynamicMessagingMacWithLRPMode(byte[] uidData,
            byte[] fileReadParameters, byte[] sdmReadCounterData,
            byte[] macInputData, byte[] macData) {
        logDebug(decodeString('\0', 2553, 26).intern());
        logDebug(decodeString('\0', 2469, 14).intern() + CustomModules.getUtility().byteToHexString(uidData));
        logDebug(decodeString('\u7af2', 2483, 6).intern() + CustomModules.getUtility().byteToHexString(fileReadParameters));
        logDebug(decodeString('\0', 2489, 10).intern() + CustomModules.getUtility().byteToHexString(sdmReadCounterData));
        logDebug(decodeString('\ubcc6', 2499, 20).intern() + CustomModules.getUtility().byteToHexString(macData));
        // The LRP variant rejects empty macInputData as well, unlike the AES variant.
        ParameterValidator.validateNullOrEmpty(uidData);
        ParameterValidator.validateNullOrEmpty(macInputData);
        ParameterValidator.validateNullOrEmpty(macData);
        final boolean isSuccess = SUNMessageUtility
                .verifySecureDynamicMessagingMacLRPMode(customModules, uidData,
                        fileReadParameters, sdmReadCounterData, macInputData,
                        macData);
        logDebug(decodeString('\u5440', 2519, 34).intern()
                + isSuccess);
        return isSuccess;
    }

    @Override
    public byte[] getCardUID() {
        logDebug(decodeString('\ued09', 2579, 24).intern());
        // The card UID comes from its own command, and getManufacturerUID returns the same value.
        final byte[] cardUid = (byte[]) MIFAREPrimeCommandController.INS
                .executeCommand(new MFPGetCardUIDCommand());
        logDebug(decodeString('\ua629', 2603, 19).intern() + CustomModules.getUtility().dumpBytes(cardUid));
        return cardUid;
    }

    @Override
    public String getDeliveryType() {
        // The value is a decoded constant; the card is not asked.
        final String DeliveryType = decodeString('\u95b1', 2622, 10).intern();
        return DeliveryType;
    }

    @Override
    public CardType getType() {
        return CardType.NTAG424DNA;
    }

    @Override
    public int getTotalMemory() {
        return TOTAL_USER_MEMORY;
    }

    @Override
    public byte[] getUID() {
        logDebug(decodeString('\0', 2632, 19).intern());
        // Uses a separate MFPGetUID helper instead of the controller path that getCardUID uses.
        final byte[] manufactureID = new MFPGetUID(customModules).getUID();
        logDebug(decodeString('\u466a', 2651, 15).intern() + CustomModules.getUtility().dumpBytes(manufactureID));
        return manufactureID;
    }

    @Override
    public byte[] getManufacturerUID() {
        // Kept identical to getCardUID, so both methods send the same command.
        return getCardUID();
    }

    @Override
    public boolean isNXP() {
        final byte[] versionInfo = getVersion();
        // Returns true only when the first version byte equals NXP_VENDOR_ID. Each call sends a
        // new GetVersion command.
        if (versionInfo[0] == NXP_VENDOR_ID) {
            return true;
        } else {
            return false;
        }
    }

    /** Logger with level {@link ILogger.LogLevel#DEBUG} */
    private void logDebug(String message) {
        // All four log helpers share the same decoded tag and differ only in level.
        mLogger.log(ILogger.LogLevel.DEBUG, decodeString('\u3af0', 2666, 14).intern(), message);
    }

    /** Logger with level {@link ILogger.LogLevel#INFO} */
    private void logInfo(String message) {
        mLogger.log(ILogger.LogLevel.INFO, decodeString('\u3af0', 2666, 14).intern(), message);
    }

    /** Logger with level {@link ILogger.LogLevel#ERROR} */
    private void logError(String message) {
        mLogger.log(ILogger.LogLevel.ERROR, decodeString('\u3af0', 2666, 14).intern(), message);
    }

    /** Logger with level {@link ILogger.LogLevel#WARNING} */
    private void logWarning(String message) {
        mLogger.log(ILogger.LogLevel.WARNING, decodeString('\u3af0', 2666, 14).intern(), message);
    }

    @Override
	public boolean doOriginalityCheck() {
		logDebug(decodeString('\0', 2680, 31).intern());

		// When the UID command returns nothing, bytes 14 to 20 of the version response (seven
		// bytes) stand in as the signed UID. These are the same positions readSignature inspects.
		byte[] cardUid = getCardUID();
		if ((cardUid == null) || (cardUid.length==0) ) {
			cardUid = Arrays.copyOfRange(getVersion(), 14, 21);			
		}
		// The signature from readSignature is checked on the secp224 curve against a fixed decoded
		// key string and the UID. readSignature may throw UsageException when authentication is
		// required, and in that case no result is logged.
		final boolean success = customModules
				.getCrypto()
				.getECDSASecp224CryptoGram()
				.verifySignature(decodeString('\u8795', 2711, 114).intern(), readSignature(), cardUid);

		logDebug(decodeString('\0', 2825, 28).intern() + success);
		return success;
	}

    @Override
    public void writeNDEF(INdefMessage ndef) {
		logDebug(decodeString('\0', 2853, 16).intern());
		// The application and then the NDEF file must be selected first, because isoUpdateBinary
		// below is given a null identifier and writes to the selected file.
		isoSelectApplicationByDFName(appDFName);
		isoSelectApplicationByFileID(ndefFileId);

		// The null check comes after the two selects, so a null message still causes both select
		// commands to be sent.
		ParameterValidator.validateNotNull(ndef);
		final byte[] ndefMsgArr = ndef.toByteArray();
		// The length is prefixed as two big-endian bytes; a 300-byte message gets 0x01, 0x2C. Only
		// the low 16 bits are kept, so longer messages get a wrapped length.
		final byte[] lengthByte = { (byte) (ndefMsgArr.length >> 8),
				(byte) (ndefMsgArr.length) };
		final byte[][] ndefEntry = { lengthByte, ndefMsgArr };
		byte[] appenedNdefBytes = CustomModules.getUtility().append(ndefEntry);
		// Writes the length prefix and the message in one update at offset 0 of the selected file.
		isoUpdateBinary(null, 0, appenedNdefBytes);
		logDebug(decodeString('\u6a7c', 2869, 21).intern());
	}

    @Override
    public INdefMessage readNDEF() {
        logDebug(decodeString('\0', 2890, 15).intern());
        isoSelectApplicationByDFName(appDFName);
        isoSelectApplicationByFileID(ndefFileId);
        // Reads the two-byte length prefix that writeNDEF stores at offset 0.
        byte[] ndefLengthArr = isoReadBinary(0, 2);
        if (ndefLengthArr != null && ndefLengthArr.length != 0) {
            // The bytes are reversed before bytesToInt, so the result depends on the byte order
            // that utility expects; the order here must match the big-endian prefix written by
            // writeNDEF.
            ndefLengthArr = CustomModules.getUtility().reverseBytes(
                    ndefLengthArr);
			final int ndefLength = CustomModules.getUtility().bytesToInt(
					ndefLengthArr);
            // The message body starts right after the two-byte prefix, so it is read from offset 2
            // with the decoded length.
            final byte[] ndefData = isoReadBinary(2, ndefLength);
            logDebug(decodeString('\0', 2905, 17).intern() + CustomModules.getUtility().byteToHexString(ndefData));
            final INdefMessage ndefMessage = new NdefMessageWrapper(ndefData);
            return ndefMessage;

        } else {
            logDebug(decodeString('\uf42d', 2922, 22).intern());
            // A null or empty length read gives null instead of an exception, so callers must
            // check for null.
            return null;
        }
    }

    /** Builds a string from the encoded character table. */
    private static String decodeString(char key, int offset, int length) {
        // Each output character is encodedChars[offset + index] XORed with index * encodingKey and
        // with key; the long result is cut to int and then to its low 16 bits as a char. Index 0
        // always decodes to the table character XORed with key alone.
        char[] chars = new char[length];
        for (int index = 0; index < length; index++) {
            // offset + length must stay within the table's 2944 characters, or an
            // ArrayIndexOutOfBoundsException is thrown.
            chars[index] = (char) (int) (encodedChars[offset + index] ^ index * encodingKey ^ key);
        }
        return new String(chars);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The unchecked cast lets a checked exception leave the static block without a throws
        // clause. The method never returns, and its RuntimeException return type only lets the
        // caller write throw.
        throw (T) thrown;
    }
}
