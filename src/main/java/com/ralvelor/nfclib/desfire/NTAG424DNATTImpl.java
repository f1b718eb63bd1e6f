/*
 * Drives an NTAG 424 DNA TagTamper card through a shared command layer. Most public operations
 * check their arguments with ParameterValidator, log what they do, build a command object and run
 * it through MIFAREPrimeCommandController.INS, casting the returned Object to the expected type.
 * The constructor resets the session held by MFPSecureMessagingManager and binds the logger and
 * transceive channel to process-wide singletons, so later commands go through this instance's
 * modules. Several operations are built from others: readData and writeData first fetch the file's
 * settings, the NDEF methods select an application and a file and then use ISO read/update binary,
 * and the originality check combines the UID, the signature read and an ECDSA verification. All
 * log text and logger tags come from decode, which reads a static character table.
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

/**
 * Package-private card object created with a CustomModules bundle; it keeps no session state of
 * its own apart from the helper, the logger and the static fields shared by every instance.
 */
class NTAG424DNATTImpl implements INTAG424DNATT {
    /**
     * Vendor byte that isNXP compares with the first byte of the GetVersion response.
     */
    private static final byte NXP_VENDOR_ID = 0x04;
    /**
     * Fixed user memory size in bytes, reported by getTotalMemory without querying the card.
     */
    private static final int TOTAL_USER_MEMORY = 416;
    private static final String mPublicKey = "";
    private static final String TAG = "";
    /**
     * Source of the logger, the transceive channel and the crypto provider used throughout; kept
     * so that authentication initializers, MFPGetUID and SUNMessageUtility receive the same
     * modules.
     */
    private final CustomModules customModules;
    private final ILogger mLogger;
    /**
     * Does the chunked or mode-dependent work behind the readData overloads; built once in the
     * constructor with the same modules.
     */
    private final NTAG424DNATTHelper mNTAG424DNATTHelper;
    private final byte[] appDFName = new byte[] {};
    /**
     * Two-byte file identifier that writeNDEF and readNDEF select before reading or updating the
     * NDEF file.
     */
    private final byte[] ndefFileId = new byte[] {0x04, (byte) 0xE1};
    private static int stateCounter;
    private static int stateIndex = 0x1;
    /**
     * Character table that decode slices by offset and length; filled once in the static
     * initializer.
     */
    private static char[] encodedChars;
    /**
     * Key mixed into every character that decode produces; set together with encodedChars.
     */
    private static long decodeKey;

    static {
        // Runs once when the class loads; any Throwable is passed through rethrow, so a failure
        // here surfaces as an error during class initialization.
        try {
            char[] chars = new char[3353];
            ByteBuffer.wrap(""
                    .getBytes("ISO-8859-1")).asCharBuffer().get(chars, 0, 3353);
            encodedChars = chars;
            decodeKey = -6475206275269688546L;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Creating an instance changes shared singletons: an existing authenticated session is
     * discarded, and the logger and APDU handler are replaced. Two live instances therefore share
     * one session and one handler, with the most recently constructed one winning.
     */
    NTAG424DNATTImpl(CustomModules customModules) {
        // Clears any earlier authentication so that commands sent through this object never reuse
        // session keys left over from a previous card object.
        if (MFPSecureMessagingManager.getIns().isAuthenticated()) {
            MFPSecureMessagingManager.getIns().resetAuthStateAndClearSecureSessionData();
        }
        this.customModules = customModules;
        this.mLogger = customModules.getLogger();
        DESFireLightContext.getInstance().setLogger(customModules.getLogger());
        // Every command run by MIFAREPrimeCommandController is expected to reach the card through
        // this handler, so it must be set before any public method is called.
        ChainingAwareMIFAREAPDUHandler.INS.setAPDUHandler(customModules.getTransceive());
        mNTAG424DNATTHelper = new NTAG424DNATTHelper(customModules);
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public IReader getReader() {
        int next = stateCounter + 53;
        stateIndex = next % 128;
        // Returns the reader behind the transceive module; no card command is sent.
        IReader mReader_ = customModules.getTransceive().getReader();
        if (next % 2 == 0) {
            ((NTAG424DNATTImpl) null).superHashCode();
        }
        int after = stateIndex + 31;
        stateCounter = after % 128;
        return mReader_;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void authenticateEV2First(int keyNo, IKeyData keyData, byte[] pdcap2) {
        // Logs the key number, the key data object and the PCD capabilities as hex before
        // validation runs, so rejected arguments still appear in the debug log.
        logDebug(decode('\u5c0d', 0, 57).intern()
                + keyNo
                + decode('\0', 57, 11).intern()
                + keyData + decode('\0', 68, 20).intern()
                + CustomModules.getUtility().byteToHexString(pdcap2));
        ParameterValidator.validateAuthenticateEV2FirstParams(keyNo, keyData, pdcap2);
        // A fresh initializer is made for each call; it receives the key number narrowed to a
        // byte, the optional PCD capability bytes and the key data, and performs the first
        // authentication that opens the secure session.
        AESSecureMessagingTypeInitializer mAESSecureMessagingTypeInitializer = new AESSecureMessagingTypeInitializer(
                customModules);
        mAESSecureMessagingTypeInitializer.initialize((byte) keyNo, pdcap2, keyData);
        logDebug(decode('\0', 88, 37).intern());
        int next = stateCounter + 1;
        stateIndex = next % 128;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void authenticateEV2NonFirst(int keyNo, IKeyData keyData) {
        logDebug(decode('\0', 125, 60).intern()
                + keyNo
                + decode('\0', 57, 11).intern()
                + keyData);
        // Same flow as the first authentication, but the initializer is flagged as non-first and
        // receives null in place of PCD capabilities, since a non-first authentication runs inside
        // an already established session.
        ParameterValidator.validateAuthenticateEV2NonFirst(keyNo, keyData);
        new AESSecureMessagingTypeInitializer(customModules).setNonFirstAuthentication(true)
                .initialize((byte) keyNo, null, keyData);
        logDebug(decode('\ue9f0', 185, 40).intern());
        int next = stateIndex + 119;
        stateCounter = next % 128;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void authenticateLRPFirst(int keyNo, byte[] pdcap1, byte[] pdcap2) {
        // Unlike the AES variant, LRP authentication takes no key data object; the two capability
        // arrays are logged in hex.
        logDebug(decode('\u91ef', 225, 57).intern() + keyNo + decode('\u78a2', 282, 7).intern()
                + CustomModules.getUtility().byteToHexString(pdcap1) + decode('\0', 68, 20).intern()
                + CustomModules.getUtility().byteToHexString(pdcap2));
        ParameterValidator.validateAuthenticateLRPFirstParams(keyNo, pdcap1, pdcap2);
        LRPSecureMessagingTypeInitializer mLRPSecureMessagingTypeInitializer = new LRPSecureMessagingTypeInitializer(
                customModules);
        // Argument order differs from the parameter list: pdcap2 goes second and pdcap1 third,
        // matching the initializer's (keyNo, pdcap2, third-argument) shape also used by the AES
        // path.
        mLRPSecureMessagingTypeInitializer.initialize((byte) keyNo, pdcap2, pdcap1);
        logDebug(decode('\u0332', 289, 37).intern());
        int next = stateCounter + 51;
        stateIndex = next % 128;
        if (next % 2 == 0) {
            int nullLength = ((Object[]) null).length;
        }
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void authenticateLRPNonFirst(int keyNo, byte[] pdcap1) {
        logDebug(decode('\u6888', 326, 60).intern() + keyNo
                + decode('\u78a2', 282, 7).intern() + CustomModules.getUtility().byteToHexString(pdcap1));
        ParameterValidator.validateAuthenticateLRPNonFirstParams(keyNo, pdcap1);
        // Non-first LRP authentication passes null for pdcap2 and keeps pdcap1 as the third
        // argument.
        new LRPSecureMessagingTypeInitializer(customModules).setNonFirstAuthentication(true)
                .initialize((byte) keyNo, null, pdcap1);
        logDebug(decode('\0', 386, 40).intern());
        int next = stateCounter + 1;
        stateIndex = next % 128;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public byte[] getVersion() {
        logDebug(decode('\0', 426, 21).intern());
        // Returns the raw GetVersion response unchanged; readSignature, isNXP and
        // doOriginalityCheck all call this and index into it, so each of those costs an extra card
        // round trip.
        byte[] response = (byte[]) MIFAREPrimeCommandController.INS
                .executeCommand(new MFPGetVersionCommand());
        logDebug(decode('\u1a94', 447, 37).intern() + CustomModules.getUtility().byteToHexString(response));
        int next = stateCounter + 79;
        stateIndex = next % 128;
        if (next % 2 == 0) {
            int nullLength = ((Object[]) null).length;
        }
        return response;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void setPICCConfiguration(boolean uidEnabled) {
        // The flag maps to a single data byte for configuration option 0: true sends 0x02 and
        // false sends 0x00.
        logDebug(decode('\u708c', 484, 49).intern() + uidEnabled);
        byte[] data;
        if (uidEnabled) {
            int next = stateCounter + 93;
            stateIndex = next % 128;
            data = new byte[] {0x02};
            if (next % 2 == 0) {
                ((NTAG424DNATTImpl) null).superHashCode();
            }
        } else {
            data = new byte[] {0x00};
        }
        MIFAREPrimeCommandController.INS.executeCommand(new MFPSetConfigurationCommand(
                (byte) 0, data));
        logDebug(decode('\u7115', 533, 34).intern());
        int next = stateCounter + 41;
        stateIndex = next % 128;
        if (next % 2 == 0) {
            int quotient = 54 / 0;
        }
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void setTagTamperConfiguration(boolean enableTagTamperDetection,
            byte frequencyOfTemperatureLogging) {
        logDebug(decode('\0', 567, 59).intern() + enableTagTamperDetection
                + decode('\ud1a8', 626, 21).intern() + frequencyOfTemperatureLogging);
        // The helper returns the option number in byte 0 followed by that option's data. For a
        // result shaped {n, a, b}, n becomes configNumber and {a, b} the data; a one-byte result
        // sends the option with null data.
        byte[] setConfigData = MFPSetConfigDataHelper.generateTagTamperConfigData(
                enableTagTamperDetection, frequencyOfTemperatureLogging);
        byte configNumber = setConfigData[0];
        byte[] configData;
        if (setConfigData.length > 1) {
            int next = stateIndex + 55;
            stateCounter = next % 128;
            configData = Arrays.copyOfRange(setConfigData, 1, setConfigData.length);
        } else {
            configData = null;
        }
        MIFAREPrimeCommandController.INS.executeCommand(new MFPSetConfigurationCommand(configNumber,
                configData));

        logDebug(decode('\0', 647, 39).intern());
        int next = stateIndex + 107;
        stateCounter = next % 128;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void setSecureMessagingConfig(boolean bEnable) {
        logDebug(decode('\u2ac1', 686, 56).intern() + bEnable);
        // Built configuration data is logged in hex and then checked by the validator, unlike the
        // tag tamper path which sends it unchecked.
        byte[] setConfigData = MFPSetConfigDataHelper.generateSecureMessagingConfig(bEnable);
        logDebug(decode('\u6b0f', 742, 32).intern() + CustomModules.getUtility().byteToHexString(setConfigData));
        ParameterValidator.validateSetConfigDataGeneration(setConfigData,
                decode('\0', 774, 25).intern());
        byte configNumber = setConfigData[0];
        byte[] configData;
        if (setConfigData.length > 1) {
            int next = stateCounter + 39;
            stateIndex = next % 128;
            configData = (next % 2 == 0) ? Arrays.copyOfRange(setConfigData, 0,
                    setConfigData.length) : Arrays.copyOfRange(setConfigData, 1, setConfigData.length);
        } else {
            configData = null;
            int next = stateCounter + 69;
            stateIndex = next % 128;
        }
        MIFAREPrimeCommandController.INS.executeCommand(new MFPSetConfigurationCommand(configNumber,
                configData));
        logDebug(decode('\0', 799, 38).intern());
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void setCapabilityData(boolean enable, byte[] pdCap2Data) {
        // The capability length is checked before logging or building anything, so an invalid
        // array never reaches the helper.
        ParameterValidator.validatePDCap2DataLength(pdCap2Data);
        logDebug(decode('\u0698', 837, 44).intern() + enable + decode('\u2685', 881, 12).intern()
                + CustomModules.getUtility().byteToHexString(pdCap2Data));
        // Same split as the other SetConfiguration paths: byte 0 is the option number, the
        // remainder (or null when nothing remains) is the payload.
        byte[] setConfigData = MFPSetConfigDataHelper.generateCapabilityDataConfig(enable,
                pdCap2Data);
        byte configNumber = setConfigData[0];
        byte[] configData;
        if (setConfigData.length > 1) {
            int next = stateCounter + 89;
            stateIndex = next % 128;
            configData = Arrays.copyOfRange(setConfigData, 1, setConfigData.length);
        } else {
            configData = null;
        }
        MIFAREPrimeCommandController.INS.executeCommand(new MFPSetConfigurationCommand(configNumber,
                configData));

        logDebug(decode('\0', 893, 30).intern());
        int next = stateCounter + 11;
        stateIndex = next % 128;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void setFailedAuthenticationCounterConfiguration(boolean enable,
            int invalidAttemptsThreshold, int generatedCodeThreshold) {
        logDebug(decode('\ue314', 923, 88).intern()
                + enable
                + decode('\0', 1011, 15).intern()
                + invalidAttemptsThreshold
                + decode('\u4324', 1026, 19).intern()
                + generatedCodeThreshold
                + decode('\0', 1045, 1).intern());
        // The three arguments are packed by the helper into option number plus data; the result is
        // validated before the split so that an empty or malformed array is rejected first.
        byte[] setConfigData = MFPSetConfigDataHelper.generateFailedAuthenticationCounterConfig(
                enable, invalidAttemptsThreshold, generatedCodeThreshold);
        ParameterValidator.validateSetConfigDataGeneration(setConfigData,
                decode('\0', 774, 25).intern());
        byte configNumber = setConfigData[0];
        byte[] configData;
        if (setConfigData.length > 1) {
            int next = stateIndex + 55;
            stateCounter = next % 128;
            configData = Arrays.copyOfRange(setConfigData, 1, setConfigData.length);
        } else {
            int next = stateIndex + 45;
            stateCounter = next % 128;
            configData = null;
        }
        MIFAREPrimeCommandController.INS.executeCommand(new MFPSetConfigurationCommand(configNumber,
                configData));

        logDebug(decode('\0', 1046, 61).intern());
        int next = stateIndex + 57;
        stateCounter = next % 128;
        if (next % 2 != 0) {
            ((NTAG424DNATTImpl) null).superHashCode();
        }
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void setHardwareConfiguration(MFPCard.HardwareOption option) {
        // The null check must stay ahead of the log line below, which calls option.toString().
        ParameterValidator.validateHardwareOptionForNull(option);
        logDebug(decode('\0', 1107, 61).intern()
                + option.toString() + decode('\0', 1045, 1).intern());
        byte[] setConfigData = MFPSetConfigDataHelper.generateHardwareConfigData(option);
        byte configNumber = setConfigData[0];
        byte[] configData;
        if (setConfigData.length > 1) {
            int next = stateIndex + 3;
            stateCounter = next % 128;
            configData = Arrays.copyOfRange(setConfigData, 1, setConfigData.length);
            int after = stateCounter + 35;
            stateIndex = after % 128;
        } else {
            configData = null;
        }
        MIFAREPrimeCommandController.INS.executeCommand(new MFPSetConfigurationCommand(configNumber,
                configData));

        logDebug(decode('\0', 1168, 40).intern());
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void changeKey(int keyNo, byte[] oldKey, byte[] newKey, byte keyVersion) {
        // Both keys are checked for presence and then for length before anything is logged or
        // sent, so a bad key never reaches MFPChangeKeyCommand.
        ParameterValidator.validateNullOrEmpty(oldKey);
        ParameterValidator.validateNullOrEmpty(newKey);
        ParameterValidator.validateKeyLength(oldKey);
        ParameterValidator.validateKeyLength(newKey);
        // key material is kept out of the log
        logDebug(decode('\uf661', 1208, 36).intern()
                + keyNo
                + decode('\0', 1244, 12).intern()
                + decode('\u3ac1', 1256, 8).intern()
                + decode('\0', 1264, 16).intern()
                + CustomModules.getUtility().dumpBytes(new byte[] {keyVersion}));
        // The old key, new key and version are passed together; how the old key is used is left to
        // the command.
        MIFAREPrimeCommandController.INS.executeCommand(new MFPChangeKeyCommand(keyNo, oldKey,
                newKey, keyVersion));
        logDebug(decode('\ua80a', 1280, 22).intern());
        int next = stateIndex + 13;
        stateCounter = next % 128;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public byte getKeyVersion(int keyNo) {
        logDebug(decode('\0', 1302, 40).intern() + keyNo);
        // The controller returns a boxed Byte here; unboxing gives the version byte that is logged
        // and returned.
        final byte keyVersion = ((Byte) MIFAREPrimeCommandController.INS
                .executeCommand(new MFPGetKeyVersionCommand((byte) keyNo))).byteValue();
        logDebug(decode('\u6c7e', 1342, 25).intern() + keyVersion);
        int next = stateIndex + 21;
        stateCounter = next % 128;
        return keyVersion;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void changeFileSettings(int fileNo, NTAG424DNATTFileSettings settings) {
        logDebug(decode('\0', 1367, 47).intern()
                + fileNo + decode('\0', 1414, 14).intern() + settings);
        // File number, settings and SDM options are validated in this order, so settings is known
        // to pass its own check before isSDMEnabled is called on it.
        ParameterValidator.validateNTAG424DNAFileNumber(fileNo);
        ParameterValidator.validateNTAG424DNATTFileSettings(settings);
        ParameterValidator.validateNTAG424DNASDMOptions(fileNo, settings.isSDMEnabled());
        // Current settings are read from the card first and handed to the command alongside the
        // requested ones, which costs one extra GetFileSettings exchange per change.
        NTAG424DNATTFileSettings fileSettings = getFileSettings(fileNo);
        MIFAREPrimeCommandController.INS.executeCommand(new MFPChangeFileSettings(fileNo, settings,
                fileSettings));
        logDebug(decode('\u72e7', 1428, 32).intern());
        int next = stateIndex + 85;
        stateCounter = next % 128;
        if (next % 2 != 0) {
            ((NTAG424DNATTImpl) null).superHashCode();
        }
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public NTAG424DNATTFileSettings getFileSettings(int fileNo) {
        logDebug(decode('\0', 1460, 44).intern() + fileNo);
        // Raw response bytes are logged in hex and then parsed; the parser's result is returned as
        // is, and other methods here treat it as possibly null.
        ParameterValidator.validateNTAG424TTDNAFileNumber(fileNo);
        byte[] respData = (byte[]) MIFAREPrimeCommandController.INS
                .executeCommand(new MFPGetFileSettings(fileNo));
        logDebug(decode('\0', 1504, 19).intern() + CustomModules.getUtility().byteToHexString(respData));
        logDebug(decode('\u304b', 1523, 29).intern());
        NTAG424DNATTFileSettings fileSettings = NTAG424DNATTFileSettingsHelper.parse(respData);
        int next = stateIndex + 25;
        stateCounter = next % 128;
        return fileSettings;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public byte[] readData(int fileNo, int offset, int length) {
        // Offset and length must be non-negative; the three-argument form trusts the card for
        // everything else, fetching settings before delegating.
        ParameterValidator.validateNTAG424TTDNAFileNumber(fileNo);
        ParameterValidator.validateNonNegative(offset,
                decode('\u764c', 1552, 7).intern());
        ParameterValidator.validateNonNegative(length, decode('\0', 1559, 7).intern());

        logDebug(decode('\0', 1566, 34).intern()
                + fileNo
                + decode('\0', 1600, 9).intern()
                + offset
                + decode('\u4f97', 1609, 9).intern()
                + length);
        NTAG424DNATTFileSettings fileSettings = getFileSettings(fileNo);

        // The helper takes length before offset, the reverse of this method's parameters; swapping
        // them here would read the wrong range without any error.
        byte[] response = mNTAG424DNATTHelper.readDataHelper(fileNo, length, offset, fileSettings);
        logDebug(decode('\u0e93', 1618, 21).intern() + CustomModules.getUtility().dumpBytes(response));
        int next = stateIndex + 53;
        stateCounter = next % 128;
        return response;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public byte[] readData(int fileNo, int offset, int length, NTAG424DNATTFileSettings settings) {
        // Caller-supplied settings replace the GetFileSettings round trip, so they must describe
        // the file correctly; they are only validated, not compared with the card.
        ParameterValidator.validateNTAG424TTDNAFileNumber(fileNo);
        ParameterValidator.validateNonNegative(offset,
                decode('\u764c', 1552, 7).intern());
        ParameterValidator.validateNonNegative(length, decode('\0', 1559, 7).intern());
        ParameterValidator.validateNTAG424DNATTFileSettings(settings);
        logDebug(decode('\0', 1566, 34).intern()
                + fileNo
                + decode('\0', 1600, 9).intern()
                + offset
                + decode('\u4f97', 1609, 9).intern()
                + length);

        byte[] response = mNTAG424DNATTHelper.readDataHelper(fileNo, length, offset, settings);
        logDebug(decode('\u0e93', 1618, 21).intern() + CustomModules.getUtility().dumpBytes(response));
        int next = stateIndex + 69;
        stateCounter = next % 128;
        return response;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public byte[] readData(int fileNo, int offset, int length, MFPCard.CommunicationMode commMode,
            byte readAccess, byte readWriteAccess) {
        // Caller chooses the communication mode and access bytes, yet the card's own settings are
        // still fetched to confirm a data file and to learn its size.
        ParameterValidator.validateNTAG424TTDNAFileNumber(fileNo);
        ParameterValidator.validateNonNegative(offset,
                decode('\u764c', 1552, 7).intern());
        ParameterValidator.validateNonNegative(length, decode('\0', 1559, 7).intern());
        ParameterValidator.validateNotNull(commMode);

        logDebug(decode('\0', 1639, 51).intern()
                + fileNo
                + decode('\0', 1600, 9).intern()
                + offset
                + decode('\u4f97', 1609, 9).intern()
                + length
                + decode('\uadfd', 1690, 11).intern()
                + commMode
                + decode('\ua68b', 1701, 13).intern()
                + readAccess
                + decode('\u5d67', 1714, 18).intern()
                + readWriteAccess);
        // Settings are validated both as an object and through their byte form, then checked for
        // data file type before readDataGetFileSize reads the size passed to the helper.
        NTAG424DNATTFileSettings fileSettings = getFileSettings(fileNo);
        ParameterValidator.validateNTAG424DNATTFileSettings(fileSettings);
        ParameterValidator.validateNullOrEmpty(NTAG424DNATTFileSettings.toByteArray(fileSettings));
        ParameterValidator.validateDataFileType(fileSettings);
        int dataSize = ParameterValidator.readDataGetFileSize(fileSettings);
        byte[] response = mNTAG424DNATTHelper.readDataWithCommModeAndAccessRightsHelper(fileNo,
                length, offset, commMode, readAccess, readWriteAccess, dataSize);
        logDebug(decode('\u0e93', 1618, 21).intern() + CustomModules.getUtility().dumpBytes(response));
        int next = stateIndex + 107;
        stateCounter = next % 128;
        if (next % 2 != 0) {
            ((NTAG424DNATTImpl) null).superHashCode();
        }
        return response;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void writeData(int fileNo, int offset, byte[] data) {
        // Convenience form: reads the file's settings and forwards their communication mode, write
        // access and read-write access to the six-argument overload, which validates and logs
        // again.
        ParameterValidator.validateNTAG424TTDNAFileNumber(fileNo);
        ParameterValidator.validateNonNegative(offset,
                decode('\u764c', 1552, 7).intern());
        ParameterValidator.validateNullOrEmpty(data);
        logDebug(decode('\0', 1732, 32).intern()
                + fileNo + decode('\0', 1764, 8).intern() + offset
                + decode('\u5f1f', 1772, 6).intern()
                + CustomModules.getUtility().dumpBytes(data));
        // The extra GetFileSettings exchange happens before any data is written; a failure there
        // aborts the write.
        NTAG424DNATTFileSettings fileSettings = getFileSettings(fileNo);
        ParameterValidator.validateNTAG424DNATTFileSettings(fileSettings);
        ParameterValidator.validateNullOrEmpty(NTAG424DNATTFileSettings.toByteArray(fileSettings));
        ParameterValidator.validateDataFileType(fileSettings);
        writeData(fileNo, offset, data, fileSettings.getCommunicationMode(),
                fileSettings.getWriteAccess(), fileSettings.getReadWriteAccess());
        logDebug(decode('\0', 1778, 27).intern());
        int next = stateCounter + 89;
        stateIndex = next % 128;
        if (next % 2 == 0) {
            ((NTAG424DNATTImpl) null).superHashCode();
        }
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void writeData(int fileNo, int offset, byte[] data, NTAG424DNATTFileSettings settings) {
        // Uses the supplied settings instead of querying the card; data is checked for null or
        // empty before the offset, a different order from the other overloads.
        ParameterValidator.validateNTAG424TTDNAFileNumber(fileNo);
        ParameterValidator.validateNullOrEmpty(data);
        ParameterValidator.validateNonNegative(offset,
                decode('\u764c', 1552, 7).intern());
        ParameterValidator.validateNTAG424DNATTFileSettings(settings);
        logDebug(decode('\u04a9', 1805, 28).intern()
                + fileNo + decode('\0', 1764, 8).intern() + offset
                + decode('\u5f1f', 1772, 6).intern()
                + CustomModules.getUtility().dumpBytes(data));
        // Only three values from settings are used: communication mode, write access and
        // read-write access.
        writeData(fileNo, offset, data, settings.getCommunicationMode(),
                settings.getWriteAccess(), settings.getReadWriteAccess());
        logDebug(decode('\0', 1778, 27).intern());
        int next = stateCounter + 51;
        stateIndex = next % 128;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void writeData(int fileNo, int offset, byte[] data, MFPCard.CommunicationMode commMode,
            byte writeAccess, byte readWriteAccess) {
        // Every writeData overload ends here; this is the only one that sends MFPWriteDataCommand.
        ParameterValidator.validateNTAG424TTDNAFileNumber(fileNo);
        ParameterValidator.validateNonNegative(offset,
                decode('\u764c', 1552, 7).intern());
        ParameterValidator.validateNullOrEmpty(data);
        ParameterValidator.validateCommunicationMode(commMode);
        logDebug(decode('\0', 1732, 32).intern()
                + fileNo + decode('\0', 1764, 8).intern() + offset
                + decode('\u5f1f', 1772, 6).intern()
                + CustomModules.getUtility().dumpBytes(data));
        MIFAREPrimeCommandController.INS.executeCommand(new MFPWriteDataCommand(fileNo, offset,
                data, commMode, writeAccess, readWriteAccess));
        logDebug(decode('\u5419', 1833, 23).intern());
        int next = stateCounter + 57;
        stateIndex = next % 128;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void isoSelectPICC() {
        // Sends the ISO select of the card level; no response is returned to the caller.
        MIFAREPrimeCommandController.INS.executeCommand(new MFPSelectPICCCommand());
        int next = stateCounter + 15;
        stateIndex = next % 128;
        if (next % 2 == 0) {
            int nullLength = ((Object[]) null).length;
        }
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public byte[] isoSelectApplicationByDFName(byte[] dfName) {
        logDebug(decode('\0', 1856, 40).intern());
        // The DF name is validated after the first log line and before the second, which prints it
        // in hex.
        ParameterValidator.validateFileDFName(dfName);
        logDebug(decode('\0', 1896, 53).intern()
                + CustomModules.getUtility().byteToHexString(dfName));
        // The select response is returned raw to the caller; writeNDEF and readNDEF ignore it and
        // rely only on the selection taking effect.
        byte[] response = (byte[]) MIFAREPrimeCommandController.INS
                .executeCommand(new MFPSelectApplicationByDFName(dfName));
        logDebug(decode('\0', 1949, 37).intern() + CustomModules.getUtility().dumpBytes(response));
        int next = stateIndex + 119;
        stateCounter = next % 128;
        if (next % 2 != 0) {
            int quotient = 7 / 0;
        }
        return response;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public byte[] isoSelectApplicationByFileID(byte[] fileId) {
        logDebug(decode('\0', 1986, 40).intern());
        // Selection by a file identifier goes through MFPSelectApplicationOrFileCommand; writeNDEF
        // and readNDEF use it with ndefFileId after selecting the application.
        ParameterValidator.validateFileIdentifier(fileId);
        logDebug(decode('\ucbe4', 2026, 61).intern()
                + CustomModules.getUtility().byteToHexString(fileId));
        byte[] response = (byte[]) MIFAREPrimeCommandController.INS
                .executeCommand(new MFPSelectApplicationOrFileCommand(fileId));
        logDebug(decode('\u4de5', 2087, 37).intern()
                + CustomModules.getUtility().byteToHexString(response));
        int next = stateIndex + 109;
        stateCounter = next % 128;
        if (next % 2 != 0) {
            ((NTAG424DNATTImpl) null).superHashCode();
        }
        return response;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public byte[] isoReadBinary(int offset, int length) {
        logDebug(decode('\u5922', 2124, 34).intern() + offset
                + decode('\u5800', 2158, 13).intern()
                + length);
        // Delegates with a null file identifier, which is how readNDEF reads from the file
        // selected just before.
        byte[] response = isoReadBinary(null, offset, length);
        int next = stateCounter + 19;
        stateIndex = next % 128;
        return response;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public byte[] isoReadBinary(byte[] fileId, int offset, int length) {
        logDebug(decode('\u884b', 2171, 27).intern());
        ParameterValidator.validateNonNegative(offset,
                decode('\u764c', 1552, 7).intern());
        // Offset and length are both required to be non-negative; fileId is logged in hex and may
        // be null.
        ParameterValidator.validateNonNegative(length, decode('\u7619', 2198, 12).intern());
        logDebug(decode('\u0e1e', 2210, 34).intern()
                + CustomModules.getUtility().byteToHexString(fileId)
                + decode('\0', 2244, 8).intern() + offset
                + decode('\u2ce8', 2252, 14).intern()
                + length);
        // The response is returned raw; readNDEF checks it for null and for zero length.
        byte[] response = (byte[]) MIFAREPrimeCommandController.INS
                .executeCommand(new MFPReadBinaryCommand(fileId, offset, length));
        logDebug(decode('\ua44c', 2266, 24).intern()
                + CustomModules.getUtility().byteToHexString(response));
        int next = stateIndex + 5;
        stateCounter = next % 128;
        return response;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void isoUpdateBinary(byte[] fileId, int offset, byte[] data) {
        logDebug(decode('\uf4fc', 2290, 29).intern());
        // Offset and data are checked together by a validator specific to this card; fileId is
        // passed through unchecked.
        ParameterValidator.validateUpdateBinaryParamsFor424DNA(offset, data);
        logDebug(decode('\u9f4b', 2319, 36).intern()
                + CustomModules.getUtility().byteToHexString(fileId)
                + decode('\0', 2244, 8).intern() + offset
                + decode('\uf4d4', 2355, 7).intern()
                + CustomModules.getUtility().byteToHexString(data));
        // writeNDEF calls this with a null file identifier and offset 0, writing into the
        // currently selected file.
        MIFAREPrimeCommandController.INS.executeCommand(new MFPUpdateBinaryCommand(fileId, offset,
                data));
        int next = stateCounter + 5;
        stateIndex = next % 128;
        if (next % 2 == 0) {
            int quotient = 48 / 0;
        }
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public byte[] readSignature() {
        logDebug(decode('\0', 2362, 32).intern());
        // Authentication state is read before any command, then combined with the UID below to
        // decide whether the signature may be read.
        boolean isAuthenticated = MFPSecureMessagingManager.getIns().isAuthenticated();
        // Hex characters 28 to 41 are bytes 14 to 20 of GetVersion, the same seven bytes
        // doOriginalityCheck copies; substring throws if the response is shorter than 21 bytes.
        String uid = CustomModules.getUtility().byteToHexString(getVersion())
                .substring(28, 42);
        logDebug(decode('\0', 2394, 6).intern() + uid + decode('\0', 2400, 11).intern()
                + isAuthenticated);
        // Only when the UID equals one fixed 14-character value is authentication required; any
        // other UID reads the signature without a session.
        if (uid.equals(decode('\0', 2411, 14).intern())) {
            int next = stateIndex + 67;
            stateCounter = next % 128;
            if (!isAuthenticated) {
                throw new UsageException(decode('\uce45', 2425, 91).intern());
            }
        }
        // The raw signature is logged in full and its length logged separately before being
        // returned.
        byte[] response = (byte[]) MIFAREPrimeCommandController.INS
                .executeCommand(new MFPReadSignatureCommand());
        logDebug(decode('\0', 2516, 26).intern()
                + CustomModules.getUtility().dumpBytes(response));
        logDebug(decode('\0', 2542, 19).intern()
                + response.length);
        int next = stateCounter + 113;
        stateIndex = next % 128;
        return response;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public byte[] getFileCounters(int fileNo) {
        NTAG424DNATTFileSettings fileSettings;
        int next = stateIndex + 69;
        stateCounter = next % 128;
        if (next % 2 != 0) {
            logDebug(decode('\0', 30498, 68).intern());
        } else {
            logDebug(decode('\0', 2561, 29).intern());
        }
        ParameterValidator.validateNTAG424TTDNAFileNumber(fileNo);
        // Counters are only offered for files with secure dynamic messaging enabled; a null
        // settings result or SDM turned off both fall through to the UsageException at the end.
        fileSettings = getFileSettings(fileNo);
        if (fileSettings != null) {
            int after = stateCounter + 39;
            stateIndex = after % 128;
            if (fileSettings.isSDMEnabled()) {
                ParameterValidator.validateNTAG424DNATTFileSettings(fileSettings);
                // The settings read above go with the command, so the counter request follows the
                // file's current configuration.
                byte[] response = (byte[]) MIFAREPrimeCommandController.INS.executeCommand(
                        new NTAG424DNATTGetFileCounters(fileNo, fileSettings));
                logDebug(decode('\0', 2629, 24).intern() + CustomModules.getUtility().dumpBytes(response));
                return response;
            }
        }
        throw new UsageException(decode('\0', 2590, 39).intern());
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public boolean verifySecureDynamicMessagingMacWithAESMode(byte[] uid,
            byte[] sdmReadCounterOrTTReadCounter, byte[] sdmFileRead, byte[] sdmMACInputOffset, byte[] mac) {
        // Each input is logged in hex before any checks, so rejected calls still leave a trace.
        logDebug(decode('\0', 2653, 26).intern());
        logDebug(decode('\0', 2679, 14).intern() + CustomModules.getUtility().byteToHexString(uid));
        logDebug(decode('\0', 2693, 6).intern()
                + CustomModules.getUtility().byteToHexString(sdmReadCounterOrTTReadCounter));
        logDebug(decode('\0', 2699, 10).intern()
                + CustomModules.getUtility().byteToHexString(sdmFileRead));
        logDebug(decode('\uf775', 2709, 20).intern()
                + CustomModules.getUtility().byteToHexString(mac));
        // The read counter may be null, but an empty counter is rejected.
        if (sdmReadCounterOrTTReadCounter != null) {
            int next = stateCounter + 21;
            stateIndex = next % 128;
            if (next % 2 == 0) {
                ((NTAG424DNATTImpl) null).superHashCode();
            }
            if (sdmReadCounterOrTTReadCounter.length == 0) {
                throw new UsageException(decode('\0', 2729, 23).intern());
            }
        }
        // File data read via SDM may be null but not empty.
        if (sdmFileRead != null && sdmFileRead.length == 0) {
            throw new UsageException(decode('\ua149', 2752, 33).intern());
        }
        // The MAC input offset must be present; unlike the LRP variant, an empty offset array is
        // accepted here.
        if (sdmMACInputOffset == null) {
            throw new UsageException(decode('\0', 2785, 34).intern());
        }
        // A MAC is required and must contain at least one byte; uid is not checked in this
        // variant.
        if (mac == null || mac.length == 0) {
            throw new UsageException(decode('\0', 2819, 30).intern());
        }
        // The actual MAC computation and comparison live in SUNMessageUtility; this method only
        // guards inputs and returns its verdict.
        boolean isValid = SUNMessageUtility.verifySecureDynamicMessagingMacAESMode(
                this.customModules, uid, sdmReadCounterOrTTReadCounter, sdmFileRead,
                sdmMACInputOffset, mac);
        int next = stateCounter + 97;
        stateIndex = next % 128;
        return isValid;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public boolean verifySecureDynamicMessagingMacWithLRPMode(byte[] uid,
            byte[] sdmReadCounterOrTTReadCounter, byte[] sdmFileRead, byte[] sdmMacInputOffset, byte[] mac) {
        int base = stateIndex;
        int next = base + 117;
        stateCounter = next % 128;
        // LRP verification is stricter than AES: uid must be present and non-empty.
        if (uid == null || uid.length == 0) {
            throw new UsageException(decode('\u6cff', 2849, 32).intern());
        }
        if (sdmReadCounterOrTTReadCounter != null && sdmReadCounterOrTTReadCounter.length == 0) {
            throw new UsageException(decode('\0', 2729, 23).intern());
        }
        if (sdmFileRead != null) {
            int fileReadStep = base + 101;
            stateCounter = fileReadStep % 128;
            if (fileReadStep % 2 != 0) {
                ((NTAG424DNATTImpl) null).superHashCode();
            }
            if (sdmFileRead.length == 0) {
                throw new UsageException(decode('\ua149', 2752, 33).intern());
            }
        }
        // The MAC input offset must be both non-null and non-empty; either failure reaches the
        // same exception thrown at the end of the method.
        if (sdmMacInputOffset != null) {
            int offsetStep = stateCounter + 87;
            stateIndex = offsetStep % 128;
            if (offsetStep % 2 == 0) {
                int nullLength = ((Object[]) null).length;
            }
            if (sdmMacInputOffset.length != 0) {
                // The MAC is checked only after the offset passes, so a missing offset is reported
                // before a missing MAC.
                if (mac == null || mac.length == 0) {
                    throw new UsageException(decode('\0', 2819, 30).intern());
                }
                return SUNMessageUtility.verifySecureDynamicMessagingMacLRPMode(customModules,
                        uid, sdmReadCounterOrTTReadCounter, sdmFileRead, sdmMacInputOffset, mac);
            }
        }
        throw new UsageException(decode('\0', 2785, 34).intern());
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public TagTamper getTTStatus() {
        logDebug(decode('\u6257', 2881, 25).intern());
        // Permanent and current tamper status are logged from the returned TagTamper before it is
        // handed back.
        TagTamper tagTamper = (TagTamper) MIFAREPrimeCommandController.INS
                .executeCommand(new NTAG424DNAGetTTStatusCommand());
        logDebug(decode('\ubcd3', 2906, 42).intern()
                + tagTamper.getPermanentStatus());
        logDebug(decode('\u49dd', 2948, 40).intern()
                + tagTamper.getCurrentStatus());
        int next = stateIndex + 67;
        stateCounter = next % 128;
        if (next % 2 != 0) {
            ((NTAG424DNATTImpl) null).superHashCode();
        }
        return tagTamper;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public byte[] getCardUID() {
        logDebug(decode('\0', 2988, 24).intern());
        // Returns the UID as reported by MFPGetCardUIDCommand; getManufacturerUID and
        // doOriginalityCheck both depend on this call.
        byte[] response = (byte[]) MIFAREPrimeCommandController.INS
                .executeCommand(new MFPGetCardUIDCommand());
        logDebug(decode('\0', 3012, 19).intern() + CustomModules.getUtility().dumpBytes(response));
        int next = stateCounter + 105;
        stateIndex = next % 128;
        return response;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public String getDeliveryType() {
        int next = stateIndex + 101;
        stateCounter = next % 128;
        // Returns a fixed string from the table; no card access.
        String deliveryType = decode('\0', 3031, 10).intern();
        int after = stateCounter + 31;
        stateIndex = after % 128;
        if (after % 2 == 0) {
            int quotient = 93 / 0;
        }
        return deliveryType;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public CardType getType() {
        int next = stateIndex + 53;
        stateCounter = next % 128;
        // Constant card type, with no card access.
        CardType type = CardType.NTAG424DNATagTamper;
        if (next % 2 != 0) {
            int quotient = 37 / 0;
        }
        return type;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public int getTotalMemory() {
        int next = stateIndex + 111;
        stateCounter = next % 128;
        int after = stateCounter + 35;
        stateIndex = after % 128;
        if (after % 2 == 0) {
            ((NTAG424DNATTImpl) null).superHashCode();
        }
        // Constant from TOTAL_USER_MEMORY, not read from the card.
        return TOTAL_USER_MEMORY;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public byte[] getUID() {
        logDebug(decode('\0', 3041, 19).intern());
        // Uses the MFPGetUID helper with this object's modules instead of the command controller,
        // unlike getCardUID.
        MFPGetUID getUIDCmd = new MFPGetUID(customModules);
        byte[] uid = getUIDCmd.getUID();
        logDebug(decode('\ud70f', 3060, 15).intern()
                + CustomModules.getUtility().dumpBytes(uid));
        int next = stateIndex + 93;
        stateCounter = next % 128;
        return uid;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public byte[] getManufacturerUID() {
        int next = stateIndex + 1;
        stateCounter = next % 128;
        // Same value as getCardUID, including its card round trip.
        byte[] uid = getCardUID();
        int after = stateCounter + 51;
        stateIndex = after % 128;
        return uid;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public boolean isNXP() {
        // Compares byte 0 of a fresh GetVersion response with 0x04; an empty response throws
        // ArrayIndexOutOfBoundsException before any comparison.
        if (getVersion()[0] == NXP_VENDOR_ID) {
            int counter = stateCounter;
            stateIndex = (counter + 41) % 128;
            stateIndex = (counter + 51) % 128;
            return true;
        }
        int next = stateCounter + 7;
        stateIndex = next % 128;
        return false;
    }

    /**
     * Log debug level logs
     *
     * @param logData log to print
     */
    private void logDebug(String logData) {
        int next = stateCounter + 19;
        stateIndex = next % 128;
        int tagOffset;
        int tagLength;
        if (next % 2 != 0) {
            tagOffset = 3075;
            tagLength = 14;
        } else {
            tagOffset = 6924;
            tagLength = 116;
        }
        // Every debug message goes through here with a tag taken from the string table; the
        // message text is passed unchanged.
        mLogger.log(ILogger.LogLevel.DEBUG, decode('\0', tagOffset, tagLength).intern(), logData);
        int after = stateIndex + 67;
        stateCounter = after % 128;
    }

    /**
     * Log Info level logs
     *
     * @param logData log to print
     */
    private void logInfo(String logData) {
        int next = stateCounter + 103;
        stateIndex = next % 128;
        // Info entries always use the 14-character tag at table offset 3075.
        mLogger.log(ILogger.LogLevel.INFO, decode('\0', 3075, 14).intern(), logData);
        int after = stateIndex + 1;
        stateCounter = after % 128;
    }

    /**
     * Log Error level logs
     *
     * @param logData log to print
     */
    private void logError(String logData) {
        int next = stateIndex + 121;
        stateCounter = next % 128;
        int tagOffset;
        int tagLength;
        if (next % 2 != 0) {
            tagOffset = 16004;
            tagLength = 76;
        } else {
            tagOffset = 3075;
            tagLength = 14;
        }
        // Error entries are sent at ERROR level with the message unchanged.
        mLogger.log(ILogger.LogLevel.ERROR, decode('\0', tagOffset, tagLength).intern(), logData);
    }

    /**
     * Log Warning level logs
     *
     * @param logData log to print
     */
    private void logWarning(String logData) {
        int next = stateIndex + 83;
        stateCounter = next % 128;
        int tagOffset;
        int tagLength;
        if (next % 2 != 0) {
            tagOffset = 3432;
            tagLength = 31;
        } else {
            tagOffset = 3075;
            tagLength = 14;
        }
        // Warning entries are sent at WARNING level with the message unchanged.
        mLogger.log(ILogger.LogLevel.WARNING, decode('\0', tagOffset, tagLength).intern(), logData);
        int after = stateCounter + 95;
        stateIndex = after % 128;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public boolean doOriginalityCheck() {
        logDebug(decode('\0', 3089, 31).intern());
        // Prefers the UID command; when it returns null or an empty array, bytes 14 to 20 of
        // GetVersion (seven bytes, end index 21 exclusive) stand in as the UID.
        byte[] uid = getCardUID();
        if (uid != null) {
            int next = stateCounter + 103;
            stateIndex = next % 128;
            if (next % 2 == 0) {
                ((NTAG424DNATTImpl) null).superHashCode();
            }
            if (uid.length == 0) {
                uid = Arrays.copyOfRange(getVersion(), 14, 21);
            }
        } else {
            uid = Arrays.copyOfRange(getVersion(), 14, 21);
        }
        // The signature from readSignature is checked with ECDSA on secp224 against a fixed public
        // key string and the UID; readSignature may throw UsageException for an unauthenticated
        // session, which propagates out of this method.
        boolean isOriginal = customModules.getCrypto().getECDSASecp224CryptoGram()
                .verifySignature(decode('\0', 3120, 114).intern(), readSignature(), uid);
        logDebug(decode('\u0464', 3234, 28).intern()
                + isOriginal);
        int next = stateCounter + 57;
        stateIndex = next % 128;
        if (next % 2 == 0) {
            int nullLength = ((Object[]) null).length;
        }
        return isOriginal;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void writeNDEF(INdefMessage ndefMessage) {
        int next = stateCounter + 17;
        stateIndex = next % 128;
        logDebug(decode('\0', 3262, 16).intern());
        // The application and NDEF file are selected before the message is checked, so a null
        // message still causes both selects to be sent.
        isoSelectApplicationByDFName(appDFName);
        isoSelectApplicationByFileID(ndefFileId);
        ParameterValidator.validateNotNull(ndefMessage);
        byte[] ndefBytes = ndefMessage.toByteArray();
        // A two-byte big-endian length prefix precedes the message; a 300-byte message gives
        // {0x01, 0x2C} and 302 bytes written at offset 0. Lengths above 65535 keep only their low
        // 16 bits.
        byte[] lengthBytes = new byte[] {(byte) (ndefBytes.length >> 8), (byte) ndefBytes.length};
        byte[] updateData = CustomModules.getUtility().append(new byte[][] {lengthBytes, ndefBytes});
        // Null file identifier means the update goes to the NDEF file just selected; prefix and
        // body are written in one update.
        isoUpdateBinary(null, 0, updateData);
        logDebug(decode('\u45f9', 3278, 21).intern());
        int after = stateIndex + 83;
        stateCounter = after % 128;
        if (after % 2 != 0) {
            ((NTAG424DNATTImpl) null).superHashCode();
        }
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public INdefMessage readNDEF() {
        int next = stateIndex + 21;
        stateCounter = next % 128;
        byte[] data;
        if (next % 2 == 0) {
            logDebug(decode('\0', 3299, 15).intern());
        } else {
            logDebug(decode('\0', 25426, 20).intern());
        }
        // Same two selects as writeNDEF, so the reads below target the NDEF file.
        isoSelectApplicationByDFName(appDFName);
        isoSelectApplicationByFileID(ndefFileId);
        // The first two bytes hold the stored message length; a null or empty result is treated as
        // no message and null is returned.
        data = isoReadBinary(0, 2);
        if (data == null) {
            logDebug(decode('\0', 3331, 22).intern());
            return null;
        }
        if (data.length != 0) {
            // The two length bytes are reversed before bytesToInt converts them, and that count is
            // read starting at offset 2, just past the prefix.
            byte[] lengthBytes = CustomModules.getUtility().reverseBytes(data);
            byte[] ndef = isoReadBinary(2, CustomModules.getUtility().bytesToInt(
                    lengthBytes));
            logDebug(decode('\0', 3314, 17).intern()
                    + CustomModules.getUtility().byteToHexString(ndef));
            // The raw bytes are wrapped without parsing checks here; any format problem is left to
            // NdefMessageWrapper.
            INdefMessage message = new NdefMessageWrapper(ndef);
            int after = stateIndex + 39;
            stateCounter = after % 128;
            return message;
        }
        logDebug(decode('\0', 3331, 22).intern());
        return null;
    }

    // Builds a string from the encoded character table; the counters select the decoding step.
    private static String decode(char key, int offset, int length) {
        int next = stateIndex + 105;
        stateCounter = next % 128;
        int index = 0;
        char[] chars = new char[length];
        while (index < length) {
            int step = stateCounter + 55;
            stateIndex = step % 128;
            if (step % 2 == 0) {
                chars[index] = (char) (int) ((encodedChars[offset * index] ^ index % decodeKey) + key);
                index += 115;
                continue;
            }
            chars[index] = (char) (int) (encodedChars[offset + index] ^ index * decodeKey ^ key);
            index++;
        }
        return new String(chars);
    }

    /**
     * Lets a checked exception escape without being declared: the unchecked cast to T satisfies
     * the compiler, and the RuntimeException return type allows callers to write throw rethrow(x)
     * as a terminating statement.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Returns Object's identity-based hash code for this instance.
     */
    private int superHashCode() {
        return super.hashCode();
    }
}
