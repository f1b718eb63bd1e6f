/*
 * Sends tag commands over one shared NFC session. Each command method builds a frame, either with
 * IcodeApduBuilder (addressed with the session UID) or with IcodeCommandBuilder (given the whole
 * session holder). It sends the frame through the session's APDU handler with
 * ApduCommand.exchange, then returns the response data or drops it. The AFI, DSFID and EAS-id
 * reads and the feature checks all go through readConfiguration and share its frame and logging.
 * The TAM and MAM authentication methods send a 10-byte random challenge, reverse and
 * AES-ECB-decrypt the tag's reply, and check it against fixed protocol bytes and the reversed
 * challenge. Log and error texts are slices of a static char table that the class initializer
 * loads before any instance exists.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.PICCException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IReader;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Base implementation of the {@link INTAG5Boost} commands shared by the ICODE tag classes.
 */
abstract class BaseIcodeTag implements INTAG5Boost {

    /**
     * Holds every log and exception text as one char array of 1972 entries. Each text is the slice
     * (offset, length) passed to decode, so each offset plus length used in this class must stay
     * within 1972.
     */
    private static char[] encodedStrings;
    /**
     * Used in decode, where it is multiplied by each character's position in its slice. It is set
     * once in initStrings, together with the table.
     */
    private static long stringKey;
    /**
     * Used as the log tag in most log calls. readSRAM and writeSRAM pass a decoded text as the tag
     * instead.
     */
    private static final String TAG;

    static {
        // initStrings runs before anything else in the class, so encodedStrings and stringKey are
        // set before any decode call.
        initStrings();
        TAG = BaseIcodeTag.class.getSimpleName();
    }

    /**
     * Taken from the modules at construction. Most methods instead fetch the logger again through
     * NfcSessionHolder.getInstance().getModules(), so the two can differ only if the session's
     * modules do.
     */
    final ILogger logger;

    /**
     * AES in ECB mode, created once per instance. Every call in this class passes null as the
     * second argument to decrypt, and the MAM exchange also builds its outgoing block with this
     * decrypt call.
     */
    private final ICryptoGram cryptoGram;
    final CustomModules customModules;
    /**
     * The session singleton, which supplies the tag UID used to address commands and the APDU
     * handler that carries every exchange.
     */
    final NfcSessionHolder sessionHolder;

    /**
     * The only key slots the authenticate methods accept, 0 to 3. The array is boxed Byte[] so
     * that Arrays.asList gives a List<Byte> and contains(keyIndex) autoboxes the byte and compares
     * values. With a primitive byte[] the list would hold the array itself and never match. For
     * example, keyIndex 2 passes and keyIndex 4 throws UsageException.
     */
    private final Byte[] keyIndices = {0, 1, 2, 3};

    /**
     * initReader must run before getInstance, so the singleton is set up with these modules before
     * this instance stores it, reads its logger and fetches its AES cipher.
     */
    BaseIcodeTag(CustomModules modules) {
        NfcSessionHolder.initReader(modules);
        sessionHolder = NfcSessionHolder.getInstance();
        logger = modules.getLogger();
        cryptoGram = modules.getCrypto().getAESCrypto(ICrypto.CryptAlgoMode.ECB);
        this.customModules = modules;
    }

    /**
     * Reads one block by building an addressed frame from the session UID, so the command targets
     * the tag of the current session. It returns only the response data from the exchange.
     */
    @Override
    public byte[] readSingleBlock(byte spaceOption, byte nBlockNumber) {
        final ApduCommand apduCommand = IcodeApduBuilder.buildReadBlockApdu(spaceOption, sessionHolder.getUid(), nBlockNumber);
        return ApduCommand.exchange(sessionHolder.getApduHandler(), apduCommand).getData();
    }

    /**
     * Writes one block. The response data is not returned, so whether failures surface depends on
     * ApduCommand.exchange.
     */
    @Override
    public void writeSingleBlock(byte spaceOption, byte nBlockNumber, byte[] data) {
        final ApduCommand apduCommand = IcodeApduBuilder.buildWriteBlockApdu(spaceOption, sessionHolder.getUid(), nBlockNumber, data);
        ApduCommand.exchange(sessionHolder.getApduHandler(), apduCommand);
    }

    @Override
    public void lockBlock(byte spaceOption, byte nBlockNumber) {
        final ApduCommand apduCommand = IcodeApduBuilder.buildLockBlockApdu(spaceOption, sessionHolder.getUid(), nBlockNumber);
        ApduCommand.exchange(sessionHolder.getApduHandler(), apduCommand);
    }

    /**
     * Reads nBlocks consecutive blocks from startBlockNumber in a single addressed exchange.
     */
    @Override
    public byte[] readMultipleBlocks(byte spaceOption, byte startBlockNumber, byte nBlocks) {
        final ApduCommand apduCommand = IcodeApduBuilder.buildReadMultiApdu(spaceOption, sessionHolder.getUid(),
                startBlockNumber, nBlocks);
        return ApduCommand.exchange(sessionHolder.getApduHandler(), apduCommand).getData();
    }

    @Override
    public void writeAFI(byte selectionType, byte nAfi) {
        final ApduCommand apduCommand = IcodeApduBuilder.buildWriteAfiApdu(selectionType, sessionHolder.getUid(), nAfi);
        ApduCommand.exchange(sessionHolder.getApduHandler(), apduCommand);
    }

    /**
     * Reads configuration block 85 with a block count of 0 and keeps only byte 0. An empty
     * response makes the [0] index throw ArrayIndexOutOfBoundsException.
     */
    @Override
    public byte readAFI(byte spaceOption) {
        return readConfiguration(spaceOption, (byte) 85, (byte) 0)[0];
    }

    @Override
    public void lockAFI(byte selectionType) {
        final ApduCommand apduCommand = IcodeApduBuilder.buildLockAfiApdu(selectionType, sessionHolder.getUid());
        ApduCommand.exchange(sessionHolder.getApduHandler(), apduCommand);
    }

    @Override
    public void writeDSFID(byte selectionType, byte nDsfid) {
        final ApduCommand apduCommand = IcodeApduBuilder.buildWriteDsfidApdu(selectionType, sessionHolder.getUid(), nDsfid);
        ApduCommand.exchange(sessionHolder.getApduHandler(), apduCommand);
    }

    @Override
    public void lockDSFID(byte selectionType) {
        final ApduCommand apduCommand = IcodeApduBuilder.buildLockDsfidApdu(selectionType, sessionHolder.getUid());
        ApduCommand.exchange(sessionHolder.getApduHandler(), apduCommand);
    }

    /**
     * Same path as readAFI, but reads configuration block 86.
     */
    @Override
    public byte readDSFID(byte spaceOption) {
        return readConfiguration(spaceOption, (byte) 86, (byte) 0)[0];
    }

    @Override
    public byte[] getSystemInfo(byte spaceOption) {
        final ApduCommand apduCommand = IcodeApduBuilder.buildSystemInfoApdu(spaceOption, sessionHolder.getUid());
        return ApduCommand.exchange(sessionHolder.getApduHandler(), apduCommand).getData();
    }

    /**
     * Returns the raw security-status bytes for the block range, unparsed.
     */
    @Override
    public byte[] getMultipleBlockSecurityStatus(byte spaceOption, byte startBlockNumber, byte nBlocks) throws
            PICCException, InvalidResponseLengthException {
        final ApduCommand apduCommand = IcodeApduBuilder.buildBlockSecurityApdu(spaceOption, sessionHolder.getUid(), startBlockNumber, nBlocks);
        return ApduCommand.exchange(sessionHolder.getApduHandler(), apduCommand).getData();
    }

    @Override
    public byte[] fastReadMultiBlocks(byte spaceOption, byte startblock, byte nBlocks) {
        final ApduCommand apduCommand = IcodeApduBuilder.buildFastReadApdu(spaceOption, sessionHolder.getUid(), startblock, nBlocks);
        return ApduCommand.exchange(sessionHolder.getApduHandler(), apduCommand).getData();
    }

    /**
     * The uid argument goes into the frame alongside the session UID; both are passed to the
     * builder.
     */
    @Override
    public byte[] getSystemInfoExtended(byte selectionType, byte[] uid) {
        final ApduCommand apduCommand = IcodeApduBuilder.buildSystemInfoExtApdu(selectionType, sessionHolder.getUid(), uid);
        return ApduCommand.exchange(sessionHolder.getApduHandler(), apduCommand).getData();
    }

    @Override
    public byte[] getExtendedMultipleBlockSecurityStatus(byte selectionType, byte[] uid, byte[] blocks) throws
            PICCException, InvalidResponseLengthException, UsageException {
        final ApduCommand apduCommand = IcodeApduBuilder.buildExtSecurityApdu(selectionType, sessionHolder.getUid(), uid, blocks);
        return ApduCommand.exchange(sessionHolder.getApduHandler(), apduCommand).getData();
    }

    @Override
    public byte[] fastReadMultiBlockExtended(byte selectionType, byte[] uid, byte[] blocks) {
        final ApduCommand apduCommand = IcodeApduBuilder.buildFastReadExtApdu(selectionType,
                sessionHolder.getUid(), uid, blocks);
        return ApduCommand.exchange(sessionHolder.getApduHandler(), apduCommand).getData();
    }

    /**
     * Builds this frame and the other EAS, password and system-info frames with
     * IcodeCommandBuilder, which takes the whole session holder rather than just the UID.
     */
    @Override
    public void setEAS(byte selectionType) {
        final ApduCommand apduCommand = IcodeCommandBuilder.buildSetEasCommand(sessionHolder, selectionType);
        ApduCommand.exchange(sessionHolder.getApduHandler(), apduCommand);
    }

    @Override
    public void resetEAS(byte selectionType) {
        final ApduCommand apduCommand = IcodeCommandBuilder.buildResetEasCommand(sessionHolder, selectionType);
        ApduCommand.exchange(sessionHolder.getApduHandler(), apduCommand);
    }

    @Override
    public void lockEAS(byte selectionType) {
        final ApduCommand apduCommand = IcodeCommandBuilder.buildLockCommand(sessionHolder, selectionType);
        ApduCommand.exchange(sessionHolder.getApduHandler(), apduCommand);
    }

    /**
     * Unlike the other EAS commands, returns the response data to the caller.
     */
    @Override
    public byte[] setEASAlarm(byte selectionType, byte config, byte[] password) {
        final ApduCommand apduCommand = IcodeCommandBuilder.buildEasAlarmCommand(sessionHolder, selectionType, config, password);
        return ApduCommand.exchange(sessionHolder.getApduHandler(), apduCommand).getData();
    }

    @Override
    public void setPasswordProtectEASAFI(byte selectionType) {
        final ApduCommand apduCommand = IcodeCommandBuilder.buildEasAfiCommand(sessionHolder, selectionType);
        ApduCommand.exchange(sessionHolder.getApduHandler(), apduCommand);
    }

    @Override
    public void writeEASId(byte selectionType, byte[] easId) {
        final ApduCommand apduCommand = IcodeCommandBuilder.buildPrefixedCommand(sessionHolder, selectionType, easId);
        ApduCommand.exchange(sessionHolder.getApduHandler(), apduCommand);
    }

    /**
     * Reads configuration block 87 and joins its first two bytes with the utility's append. The
     * response must hold at least two bytes or the index throws.
     */
    @Override
    public byte[] readEASId(byte selectionType) {
        final byte[] data = readConfiguration(selectionType, (byte) 87, (byte) 0);
        return CustomModules.getUtility().append(data[0], data[1]);
    }

    @Override
    public byte[] getNXPSystemInfo(byte selectionType) {
        final ApduCommand apduCommand = IcodeCommandBuilder.buildSystemInfoCommand(sessionHolder, selectionType);
        return ApduCommand.exchange(sessionHolder.getApduHandler(), apduCommand).getData();
    }

    @Override
    public byte[] getRandomNumber(byte selectionType) {
        final ApduCommand apduCommand = IcodeCommandBuilder.buildRandomCommand(sessionHolder, selectionType);
        return ApduCommand.exchange(sessionHolder.getApduHandler(), apduCommand).getData();
    }

    /**
     * getRandomNumber is an argument, so it runs before the builder. The tag therefore gets a
     * separate random-number request before the set-password frame, and that fresh value goes into
     * the frame with the caller's randomNumber.
     */
    @Override
    public void setPassword(byte selectionType, byte identifier, byte[] randomNumber) throws UsageException,
            PICCException, InvalidResponseLengthException {
        final ApduCommand apduCommand = IcodeCommandBuilder.buildSetPasswordCommand(sessionHolder, selectionType, identifier, randomNumber, getRandomNumber(selectionType));
        ApduCommand.exchange(sessionHolder.getApduHandler(), apduCommand);
    }

    /**
     * Unlike setPassword, does not fetch a random number from the tag first. Only the caller's
     * bytes are passed to the builder.
     */
    @Override
    public void writePassword(byte selectType, byte identifier, byte[] randomNumber) throws UsageException,
            PICCException, InvalidResponseLengthException {
        final ApduCommand apduCommand = IcodeCommandBuilder.buildWritePasswordCommand(sessionHolder, selectType, identifier, randomNumber);
        ApduCommand.exchange(sessionHolder.getApduHandler(), apduCommand);
    }

    @Override
    public void lockPassword(byte selectionType, byte identifier) {
        final ApduCommand apduCommand = IcodeCommandBuilder.buildLockPasswordCommand(sessionHolder, selectionType, identifier);
        ApduCommand.exchange(sessionHolder.getApduHandler(), apduCommand);
    }

    /**
     * Same two-exchange order as setPassword: a random-number request first, then the destroy
     * frame built from it. The frame bytes are logged before sending.
     */
    @Override
    public void destroy(byte selectionType, byte[] destroyPasswordRandomNumber) throws UsageException, PICCException,
            InvalidResponseLengthException {
        final ApduCommand apduCommand = IcodeCommandBuilder.buildDestroyCommand(sessionHolder, selectionType, destroyPasswordRandomNumber, (getRandomNumber(selectionType)));
        NfcSessionHolder.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, TAG, decode('\0', 0, 22).intern() + CustomModules.getUtility().dumpBytes(apduCommand.getBytes()));
        ApduCommand.exchange(sessionHolder.getApduHandler(), apduCommand);
    }

    /**
     * Follows the destroy pattern: it fetches a random number from the tag, builds the privacy
     * frame with it, logs the frame and sends it.
     */
    @Override
    public void enablePrivacy(byte selectionType, byte[] privacyPasswordRandomNumber) throws UsageException,
            PICCException, InvalidResponseLengthException {
        final ApduCommand apduCommand = IcodeCommandBuilder.buildPrivacyCommand(sessionHolder, selectionType, privacyPasswordRandomNumber, getRandomNumber(selectionType));
        NfcSessionHolder.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, TAG, decode('\u5835', 22, 28).intern() + CustomModules.getUtility().dumpBytes(apduCommand.getBytes()));
        ApduCommand.exchange(sessionHolder.getApduHandler(), apduCommand);
    }

    @Override
    public void enable64BitPasswordProtection(byte spaceOption) {
        final ApduCommand apduCommand = IcodeCommandBuilder.buildEnable64Command(sessionHolder, spaceOption);
        NfcSessionHolder.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, TAG, decode('\0', 50, 33).intern() + CustomModules.getUtility().dumpBytes(apduCommand.getBytes()));
        ApduCommand.exchange(sessionHolder.getApduHandler(), apduCommand);
    }

    @Override
    public byte[] readSignature(byte selectionType) {
        final ApduCommand apduCommand = IcodeCommandBuilder.buildSignatureCommand(sessionHolder, selectionType);
        NfcSessionHolder.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, TAG, decode('\u1959', 83, 28).intern() + CustomModules.getUtility().dumpBytes(apduCommand.getBytes()));
        return ApduCommand.exchange(sessionHolder.getApduHandler(), apduCommand).getData();
    }

    /**
     * Logs once before building the frame and again with the built frame bytes, then sends it.
     */
    @Override
    public void lockPageProtectionCondition(byte selectionType, byte starBlockNumber) {
        logger.log(ILogger.LogLevel.DEBUG, TAG, decode('\u9882', 111, 29).intern());
        final ApduCommand apduCommand = IcodeCommandBuilder.buildPageProtectionCommand(sessionHolder, selectionType, starBlockNumber);
        NfcSessionHolder.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, TAG, decode('\u5a86', 140, 45).intern() + CustomModules.getUtility().dumpBytes(apduCommand.getBytes()));
        ApduCommand.exchange(sessionHolder.getApduHandler(), apduCommand);
    }

    @Override
    public IReader getReader() {
        return sessionHolder.getApduHandler().getReader();
    }

    /**
     * Shared by readAFI, readDSFID, readEASId and the feature-bit checks. It logs the outgoing
     * frame, sends it, logs the response data and returns that same data array.
     */
    @Override
    public byte[] readConfiguration(byte selectionType, byte startBlockNumber, byte noOfBlocks) {
        final ApduCommand apduCommand = IcodeCommandBuilder.buildConfigReadCommand(sessionHolder, selectionType, startBlockNumber, noOfBlocks);
        final ILogger logger = NfcSessionHolder.getInstance().getModules().getLogger();
        logger.log(ILogger.LogLevel.DEBUG, TAG, decode('\0', 185, 32).intern() + CustomModules.getUtility().dumpBytes(apduCommand.getBytes()));
        final ApduResponse apduResponse = ApduCommand.exchange(sessionHolder.getApduHandler(), apduCommand);
        NfcSessionHolder.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, TAG, decode('\u8737', 217, 41).intern() + CustomModules.getUtility().dumpBytes(apduResponse.getData()));
        return apduResponse.getData();
    }

    @Override
    public void writeConfiguration(byte selectionType, byte startBlockNumber, byte[] data) {
        final ApduCommand apduCommand = IcodeCommandBuilder.buildConfigWriteCommand(sessionHolder, selectionType, startBlockNumber, data);
        NfcSessionHolder.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, TAG, decode('\0', 258, 33).intern() + CustomModules.getUtility().dumpBytes(apduCommand.getBytes()));
        ApduCommand.exchange(sessionHolder.getApduHandler(), apduCommand);
    }

    @Override
    public void pickRandomUID(byte i) {
        final ApduCommand apduCommand = IcodeCommandBuilder.buildPickRandomCommand(sessionHolder, i);
        ApduCommand.exchange(sessionHolder.getApduHandler(), apduCommand);
    }

    /**
     * This overload logs both the frame and the response. The extended overload below logs only
     * the response.
     */
    @Override
    public byte[] readInventory(byte command, byte flags, byte afi, byte[] data, byte lfgLen, byte padL) {
        final ApduCommand apduCommand = IcodeCommandBuilder.buildFramePayloadCommand(sessionHolder, command, flags, afi, data, lfgLen, padL);
        final ILogger logger = NfcSessionHolder.getInstance().getModules().getLogger();
        logger.log(ILogger.LogLevel.DEBUG, TAG, decode('\0', 291, 28).intern() + CustomModules.getUtility().dumpBytes(apduCommand.getBytes()));
        final ApduResponse apduResponse = ApduCommand.exchange(sessionHolder.getApduHandler(), apduCommand);
        NfcSessionHolder.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, TAG, decode('\ubdb2', 319, 37).intern() + CustomModules.getUtility().dumpBytes(apduResponse.getData()));
        return apduResponse.getData();
    }

    @Override
    public byte[] readInventory(byte command, byte flags, byte afi, byte lfgLenExt, byte[] data, byte padLExt, byte
            lastByteExt) {
        final ApduCommand apduCommand = IcodeCommandBuilder.buildFramePayloadExtCommand(sessionHolder, command, flags, afi, lfgLenExt, data, padLExt, lastByteExt);
        final ApduResponse apduResponse = ApduCommand.exchange(sessionHolder.getApduHandler(), apduCommand);
        NfcSessionHolder.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, TAG, decode('\0', 356, 39).intern() + CustomModules.getUtility().dumpBytes(apduResponse.getData()));
        return apduResponse.getData();
    }

    /**
     * Like the extended readInventory, logs only the response data and returns it.
     */
    @Override
    public byte[] fastReadInventory(byte command, byte flags, byte afi, byte lfgLenExt, byte[] data, byte padLExt, byte
            lastByteExt) {
        final ApduCommand apduCommand = IcodeCommandBuilder.buildFastInventoryCommand(sessionHolder, flags, command, afi, lfgLenExt, data, padLExt, lastByteExt);
        final ApduResponse apduResponse = ApduCommand.exchange(sessionHolder.getApduHandler(), apduCommand);
        NfcSessionHolder.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, TAG, decode('\0', 395, 43).intern() + CustomModules.getUtility().dumpBytes(apduResponse.getData()));
        return apduResponse.getData();
    }

    /**
     * Addressed with the session UID. The response data is dropped.
     */
    @Override
    public void stayQuiet(byte selectionType) {
        final ApduCommand apduCommand = IcodeApduBuilder.buildQuietApdu(selectionType, sessionHolder.getUid());
        ApduCommand.exchange(sessionHolder.getApduHandler(), apduCommand);
    }

    /**
     * Built without the session UID, since the builder is given only the flags, command, mask
     * pointer and prefix. It logs the inputs and the frame before sending.
     */
    @Override
    public byte[] inventory(byte flags, byte command, byte lfgPtr, byte[] cardPrefix) {
        final ILogger logger = NfcSessionHolder.getInstance().getModules().getLogger();
        logger.log(ILogger.LogLevel.DEBUG, TAG, decode('\uce40', 438, 31).intern());
        ApduCommand apduCommand = IcodeApduBuilder.buildInventoryApdu(flags, command, lfgPtr, cardPrefix);
        logger.log(ILogger.LogLevel.DEBUG, TAG, decode('\0', 469, 22).intern() + flags + decode('\uabff', 491, 6).intern() + command + decode('\0', 497, 13).intern() + lfgPtr + decode('\0', 510, 8).intern()
                + CustomModules.getUtility().dumpBytes(cardPrefix));
        logger.log(ILogger.LogLevel.DEBUG, TAG, decode('\0', 518, 30).intern() + CustomModules.getUtility().dumpBytes(apduCommand.getBytes()));
        return ApduCommand.exchange(sessionHolder.getApduHandler(), apduCommand).getData();
    }

    /**
     * Shorter inventory form without the mask pointer. Same logging order: inputs first, then
     * frame bytes.
     */
    @Override
    public byte[] inventory(byte flags, byte command, byte[] cardPrefix) {
        final ILogger logger = NfcSessionHolder.getInstance().getModules().getLogger();
        logger.log(ILogger.LogLevel.DEBUG, TAG, decode('\u778f', 548, 35).intern());
        ApduCommand apduCommand = IcodeApduBuilder.buildInventoryShortApdu(flags, command, cardPrefix);
        logger.log(ILogger.LogLevel.DEBUG, TAG, decode('\0', 469, 22).intern() + flags + decode('\0', 497, 13).intern() + command + decode('\0', 510, 8).intern() + CustomModules.getUtility().dumpBytes(cardPrefix));
        logger.log(ILogger.LogLevel.DEBUG, TAG, decode('\0', 518, 30).intern() + CustomModules.getUtility().dumpBytes(apduCommand.getBytes()));
        return ApduCommand.exchange(sessionHolder.getApduHandler(), apduCommand).getData();
    }

    /**
     * Addressed with the session UID. Returns the response data to the caller.
     */
    @Override
    public byte[] select(byte selectionType) {
        final ApduCommand apduCommand = IcodeApduBuilder.buildSelectApdu(selectionType, sessionHolder.getUid());
        return ApduCommand.exchange(sessionHolder.getApduHandler(), apduCommand).getData();
    }

    @Override
    public byte[] resetToReady(byte selectionType) {
        final ApduCommand apduCommand = IcodeApduBuilder.buildResetApdu(selectionType, sessionHolder.getUid());
        return ApduCommand.exchange(sessionHolder.getApduHandler(), apduCommand).getData();
    }

    /**
     * Reads configuration block 55 with count 0 and tests bit 0x08 of response byte 2. For
     * example, byte 2 = 0x0C gives 0x0C & 0x08 = 0x08, so true, while 0x04 gives 0, so false. The
     * response needs at least three bytes.
     */
    @Override
    public boolean isExtendedCommandsSupportEnabled(byte selectionType) {
        byte noOfBlocks = 0;
        byte startBlockNumber = 55;
        return ((readConfiguration(selectionType, startBlockNumber, noOfBlocks)[2] & 0x08) == (byte) 0x08);
    }

    /**
     * Same bit test as isExtendedCommandsSupportEnabled, but on block (byte) -95, which is 0xA1 as
     * an unsigned byte.
     */
    @Override
    public boolean isExtendedCommandsSupportEnabledRegister(byte spaceOption) {
        byte noOfBlocks = 0;
        byte startBlockNumber = (byte) -95;
        return ((readConfiguration(spaceOption, startBlockNumber, noOfBlocks)[2] & 0x08) == (byte) 0x08);
    }

    /**
     * Same read of block 55, but tests bit 0x04 of byte 2. For example, 0x0C & 0x04 = 0x04 gives
     * true, and 0x08 gives false.
     */
    @Override
    public boolean isLockBlockCommandSupportEnabled(byte selectionType) {
        byte noOfBlocks = 0;
        byte startBlockNumber = 55;
        return ((readConfiguration(selectionType, startBlockNumber, noOfBlocks)[2] & 0x04) == (byte) 0x04);
    }

    /**
     * Bit 0x04 of byte 2 from block 0xA1, read through the same readConfiguration path.
     */
    @Override
    public boolean isLockBlockCommandSupportEnabledRegister(byte spaceOption) {
        byte noOfBlocks = 0;
        byte startBlockNumber = (byte) -95;
        return ((readConfiguration(spaceOption, startBlockNumber, noOfBlocks)[2] & 0x04) == (byte) 0x04);
    }

    /**
     * The extended variants take block numbers as byte arrays, which the builder places into the
     * addressed frame.
     */
    @Override
    public byte[] readSingleBlockExtended(byte selectionType, byte[] blockNumber) {
        final ApduCommand apduCommand = IcodeApduBuilder.buildReadExtApdu(selectionType, sessionHolder.getUid(), blockNumber);
        return ApduCommand.exchange(sessionHolder.getApduHandler(), apduCommand).getData();
    }

    @Override
    public void writeSingleBlockExtended(byte selectionType, byte[] blockNumber, byte[] blockData) {
        final ApduCommand apduCommand = IcodeApduBuilder.buildWriteExtApdu(selectionType, sessionHolder.getUid(), blockNumber, blockData);
        ApduCommand.exchange(sessionHolder.getApduHandler(), apduCommand);
    }

    @Override
    public void lockBlockExtended(byte selectionType, byte[] blockNumber) {
        final ApduCommand apduCommand = IcodeApduBuilder.buildLockExtApdu(selectionType, sessionHolder.getUid(), blockNumber);
        ApduCommand.exchange(sessionHolder.getApduHandler(), apduCommand);
    }

    @Override
    public byte[] readMultiBlocksExtended(byte selectionType, byte[] startBlockNumber, byte[] noOfBlocks) {
        final ApduCommand apduCommand = IcodeApduBuilder.buildReadMultiExtApdu(selectionType, sessionHolder.getUid(), startBlockNumber, noOfBlocks);
        return ApduCommand.exchange(sessionHolder.getApduHandler(), apduCommand).getData();
    }

    /**
     * Logs the frame with a decoded text as the log tag in place of TAG. writeSRAM reuses the same
     * two texts.
     */
    @Override
    public byte[] readSRAM(byte flags, byte firstBlock, byte numBlocks) {
        final ApduCommand apduCommand = IcodeCommandBuilder.buildTripleCommand(sessionHolder, flags, firstBlock, numBlocks);
        final ILogger logger = NfcSessionHolder.getInstance().getModules().getLogger();
        logger.log(ILogger.LogLevel.DEBUG, decode('\0', 583, 14).intern(), decode('\0', 597, 29).intern() + CustomModules.getUtility().dumpBytes(apduCommand.getBytes()));
        return ApduCommand.exchange(sessionHolder.getApduHandler(), apduCommand).getData();
    }

    /**
     * Returns the response data even though this is a write.
     */
    @Override
    public byte[] writeSRAM(byte flags, byte firstBlock, byte numBlocks, byte[] data) {
        final ApduCommand apduCommand = IcodeCommandBuilder.buildQuadCommand(sessionHolder, flags, firstBlock, numBlocks, data);
        final ILogger logger = NfcSessionHolder.getInstance().getModules().getLogger();
        logger.log(ILogger.LogLevel.DEBUG, decode('\0', 583, 14).intern(), decode('\0', 597, 29).intern() + CustomModules.getUtility().dumpBytes(apduCommand.getBytes()));
        return ApduCommand.exchange(sessionHolder.getApduHandler(), apduCommand).getData();
    }

    @Override
    public void writeI2C(byte flags, byte command, byte address, byte[] data) {
        // Rejects null, empty or over-63-byte data before any frame is built. For example, 63
        // bytes pass and 64 throw UsageException.
        if (data == null || data.length <= 0 || data.length > 63)
            throw new UsageException(decode('\0', 626, 71).intern());

        final ApduCommand apduCommand = IcodeCommandBuilder.buildWriteI2cCommand(sessionHolder, flags, command, address, data);
        ApduCommand.exchange(sessionHolder.getApduHandler(), apduCommand);
    }

    /**
     * size goes to the builder unchecked. The method returns whatever data the tag sends back.
     */
    @Override
    public byte[] readI2C(byte flags, byte command, byte size) {
        final ApduCommand apduCommand = IcodeCommandBuilder.buildSizedCommand(sessionHolder, flags, command, size);
        return ApduCommand.exchange(sessionHolder.getApduHandler(), apduCommand).getData();
    }

    /**
     * Returns normally only when the tag proves it knows the key. Any mismatch or bad length ends
     * in an exception, so callers treat a normal return as success.
     */
    @Override
    public void authenticateTAM(byte spaceOption, IKeyData keyData, byte keyIndex) {
        // These two texts are decoded once and reused across the many log lines below.
        String dumpSeparator = decode('\u04d4', 837, 7).intern();
        String decryptedLogPrefix = decode('\0', 888, 6).intern();

        // Both checks run before any random value is generated or frame sent.
        if (keyData == null)
            throw new UsageException(decode('\u626b', 697, 23).intern());

        if (!Arrays.asList(keyIndices).contains(keyIndex))
            throw new UsageException(decode('\0', 720, 13).intern());

        // The 10 random bytes are kept, because the decrypted reply must echo them back in
        // reversed order.
        byte[] randomBytes = NfcSessionHolder.getInstance().getModules().getCrypto().generateRandom(10);
        NfcSessionHolder.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, TAG, decode('\0', 733, 23).intern() +
                spaceOption + decode('\ucd3c', 756, 28).intern() + CustomModules.getUtility().dumpBytes(randomBytes));

        // Builds a 13-byte frame: two zero bytes, the key index, then the random bytes at
        // positions 3 to 12. For example, keyIndex 1 gives 00 00 01 followed by r0..r9.
        int noOfZeroBits = 2;
        byte[] apdu = new byte[noOfZeroBits + 1 + 10];
        apdu[0] = 0x00;
        apdu[1] = 0x00;
        apdu[2] = keyIndex;
        System.arraycopy(randomBytes, 0, apdu, 3, randomBytes.length);

        NfcSessionHolder.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, TAG, decode('\0', 784, 23).intern() +
                spaceOption + decode('\uda19', 807, 8).intern() + Arrays.toString(apdu) + decode('\ub865', 815, 6).intern() + CustomModules.getUtility().dumpBytes(apdu));

        ApduCommand apduCommand = IcodeCommandBuilder.buildTamAuthCommand(sessionHolder, spaceOption, apdu);
        byte[] apduResponse = ApduCommand.exchange(sessionHolder.getApduHandler(), apduCommand).getData();

        NfcSessionHolder.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, TAG, decode('\0', 821, 5).intern() +
                spaceOption + decode('\u12fc', 826, 11).intern() + Arrays.toString(apduResponse) + dumpSeparator + CustomModules.getUtility().dumpBytes(apduResponse));

        // Requires exactly 17 bytes: one leading byte, then 16 bytes (one AES block). Null or any
        // other length throws InvalidResponseLengthException without decrypting.
        if (apduResponse != null && apduResponse.length == 17) {
            // Drops the leading byte, leaving 16 bytes that are reversed before decryption. The
            // decrypted tail is reversed again at step 487 so that it compares in the order
            // randomBytes was generated.
            byte[] rndbEncrypted = Arrays.copyOfRange(apduResponse, 1, apduResponse.length);
            byte[] rndbEncryptedReverse = CustomModules.getUtility().reverseBytes(rndbEncrypted);

            NfcSessionHolder.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, TAG, decode('\0', 821, 5).intern() + spaceOption +
                decode('\uc52c', 878, 10).intern() + Arrays.toString(rndbEncryptedReverse) + dumpSeparator + CustomModules.getUtility().dumpBytes(rndbEncryptedReverse));

            // One 16-byte block in, so the plaintext is expected to be 16 bytes. Bytes 0 and 1 are
            // the control bytes, 2 to 5 are not checked here, and 6 to 15 are the echoed
            // challenge.
            byte[] knumServRndaDecrypted = cryptoGram.decrypt(keyData, null, rndbEncryptedReverse);
            NfcSessionHolder.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, TAG, decryptedLogPrefix + spaceOption +
                decode('\0', 894, 10).intern() + Arrays.toString(knumServRndaDecrypted) + dumpSeparator +
                CustomModules.getUtility().dumpBytes(knumServRndaDecrypted));

            byte[] controlByte = Arrays.copyOfRange(knumServRndaDecrypted, 0, 2);
            NfcSessionHolder.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, TAG, decryptedLogPrefix + spaceOption +
                decode('\0', 904, 14).intern() + Arrays.toString(controlByte) + dumpSeparator +
                CustomModules.getUtility().dumpBytes(controlByte));

            // From index 6 to the end of a 16-byte plaintext gives 10 bytes, the same length as
            // randomBytes, which Arrays.equals needs in order to match.
            byte[] rndb = Arrays.copyOfRange(knumServRndaDecrypted, 6, knumServRndaDecrypted.length);
            NfcSessionHolder.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, TAG, decryptedLogPrefix + spaceOption +
                    decode('\uc7ac', 918, 20).intern() + Arrays.toString(rndb) + dumpSeparator + CustomModules.getUtility().dumpBytes(rndb));

            byte[] rndbReverse = CustomModules.getUtility().reverseBytes(rndb);
            NfcSessionHolder.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, TAG, decryptedLogPrefix + spaceOption +
                decode('\uc7ac', 918, 20).intern() + Arrays.toString(rndbReverse) + dumpSeparator +
                CustomModules.getUtility().dumpBytes(rndbReverse));

            NfcSessionHolder.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, TAG, decryptedLogPrefix + spaceOption +
                decode('\0', 938, 15).intern() + Arrays.toString(ProtocolBytes.protocolKeyA) +
                dumpSeparator + CustomModules.getUtility().dumpBytes(ProtocolBytes.protocolKeyA));

            // Both conditions are required: the control bytes must equal protocolKeyA and the
            // reversed tail must equal the sent challenge. Otherwise a SecurityException is thrown
            // after logging.
            if (Arrays.equals(controlByte, ProtocolBytes.protocolKeyA) &&
                    Arrays.equals(rndbReverse, randomBytes)) {
                NfcSessionHolder.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, TAG, decode('\0', 953, 26).intern());
            } else {
                NfcSessionHolder.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, TAG, decode('\0', 979, 26).intern());
                throw new com.ralvelor.nfclib.exceptions.SecurityException(decode('\0', 1005, 26).intern());
            }
        } else {
            throw new InvalidResponseLengthException(decode('\0', 844, 34).intern());
        }
    }

    /**
     * Two exchanges on one random challenge. The first proves the tag knows the key. The second
     * sends back a block built from the tag's reply and expects a one-byte acknowledgement.
     */
    @Override
    public void authenticateMAM(byte spaceOption, IKeyData keyData, byte keyIndex) {

        String logPrefix = decode('\0', 1125, 6).intern();

        if (keyData == null)
            throw new UsageException(decode('\u626b', 697, 23).intern());

        if (!Arrays.asList(keyIndices).contains(keyIndex))
            throw new UsageException(decode('\0', 720, 13).intern());

        // Same key checks and 10-byte challenge as authenticateTAM.
        byte[] randomBytes = NfcSessionHolder.getInstance().getModules().getCrypto().generateRandom(10);
        NfcSessionHolder.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, TAG, decode('\0', 733, 23).intern() + spaceOption + decode('\udd03', 1031, 27).intern() + CustomModules.getUtility().dumpBytes(randomBytes));

        int noOfZeroBits = 2;
        byte[] apduBytes = new byte[noOfZeroBits + 1 + 10];
        apduBytes[0] = 0x00;
        // Same 13-byte layout as the TAM frame, except that byte 1 is 0x02.
        apduBytes[1] = 0x02;
        apduBytes[2] = keyIndex;
        System.arraycopy(randomBytes, 0, apduBytes, 3, randomBytes.length);

        NfcSessionHolder.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, TAG, decode('\0', 784, 23).intern() + spaceOption + decode('\u2311', 1058, 15).intern() + CustomModules.getUtility().dumpBytes(apduBytes));

        ApduCommand apduCommand = IcodeCommandBuilder.buildMamAuthCommand(sessionHolder, spaceOption, apduBytes);
        byte[] data = ApduCommand.exchange(sessionHolder.getApduHandler(), apduCommand).getData();

        NfcSessionHolder.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, TAG, decode('\0', 733, 23).intern() + spaceOption + decode('\0', 1073, 17).intern() + CustomModules.getUtility().dumpBytes(data));

        // Requires exactly 23 bytes. After dropping byte 0, 22 remain, and after reversal they
        // split into bytes 0 to 15 (the block to decrypt) and bytes 16 to 21 (six bytes kept
        // encrypted for the reply).
        if (data != null && data.length == 23) {

            byte[] rndbEncryptedAndrouvw = Arrays.copyOfRange(data, 1, data.length);
            NfcSessionHolder.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, TAG, logPrefix + spaceOption + decode('\u575b', 1131, 21).intern() + CustomModules.getUtility().dumpBytes(rndbEncryptedAndrouvw));

            byte[] rndbEncryptedAndrouvwReverse = CustomModules.getUtility().reverseBytes(rndbEncryptedAndrouvw);
            NfcSessionHolder.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, TAG, logPrefix + spaceOption + decode('\0', 1152, 30).intern() + CustomModules.getUtility().dumpBytes(rndbEncryptedAndrouvwReverse));

            // Takes the six bytes at indices 16 to 21 of the reversed payload.
            byte[] rndbEncrypted = Arrays.copyOfRange(rndbEncryptedAndrouvwReverse, 16, rndbEncryptedAndrouvwReverse.length);
            NfcSessionHolder.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, TAG, logPrefix + spaceOption + decode('\u9e09', 1182, 42).intern() + CustomModules.getUtility().dumpBytes(rndbEncrypted));

            // Takes the first 16 bytes of the reversed payload, the single AES block that decrypt
            // expects.
            byte[] aByteA = Arrays.copyOfRange(rndbEncryptedAndrouvwReverse, 0, 16);
            NfcSessionHolder.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, TAG, logPrefix + spaceOption + decode('\u9a50', 1224, 31).intern() + CustomModules.getUtility().dumpBytes(aByteA));

            byte[] decryptedByteA = cryptoGram.decrypt(keyData, null, aByteA);
            NfcSessionHolder.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, TAG, logPrefix + spaceOption + decode('\0', 1255, 24).intern() + CustomModules.getUtility().dumpBytes(decryptedByteA));

            // Same check as in TAM, but against protocolKeyB. A failure throws before the second
            // frame is built, so the tag never receives a reply to a failed check.
            byte[] controlByte = Arrays.copyOfRange(decryptedByteA, 0, 2);
            byte[] rndb0x2 = Arrays.copyOfRange(decryptedByteA, 6, decryptedByteA.length);
            byte[] rndb0x2reverse = CustomModules.getUtility().reverseBytes(rndb0x2);
            if (!Arrays.equals(controlByte, ProtocolBytes.protocolKeyB) || !Arrays.equals(rndb0x2reverse, randomBytes)) {
                NfcSessionHolder.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, TAG, decode('\u9d4d', 1353, 26).intern());
                throw new com.ralvelor.nfclib.exceptions.SecurityException(decode('\u0700', 1379, 27).intern());
            }
            NfcSessionHolder.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, TAG, logPrefix + spaceOption + decode('\0', 1279, 14).intern() + CustomModules.getUtility().dumpBytes(ProtocolBytes.protocolKeyB));
            NfcSessionHolder.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, TAG, logPrefix + spaceOption + decode('\ubcc6', 1293, 34).intern() + CustomModules.getUtility().dumpBytes(rndb0x2reverse));
            NfcSessionHolder.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, TAG, decode('\ue640', 1327, 26).intern());

            // Bytes 2 to 5 of the decrypted block (four bytes) are carried into the outgoing
            // block.
            byte[] ivByte = Arrays.copyOfRange(decryptedByteA, 2, 6);
            NfcSessionHolder.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, TAG, logPrefix + spaceOption + decode('\u931a', 1406, 36).intern() + CustomModules.getUtility().dumpBytes(ivByte));
            // A fixed two-byte value that becomes part of the outgoing block.
            byte[] holdDataByte = new byte[]{(byte) 0xda, (byte) 0x80};
            NfcSessionHolder.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, TAG, logPrefix + spaceOption + decode('\0', 1442, 25).intern() + CustomModules.getUtility().dumpBytes(holdDataByte));
            // Reverses the 10 challenge bytes and keeps indices 6 to 9, which is four bytes.
            byte[] rndaByte = CustomModules.getUtility().reverseBytes(randomBytes);
            byte[] rndaByte6to16 = Arrays.copyOfRange(rndaByte, 6, rndaByte.length);
            NfcSessionHolder.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, TAG, logPrefix + spaceOption + decode('\0', 1467, 23).intern() + CustomModules.getUtility().dumpBytes(rndaByte6to16));
            byte[] dataToEncrypt;

            // The three concat calls combine six encrypted bytes, four IV bytes, four challenge
            // bytes and the two fixed bytes into 6 + 4 + 4 + 2 = 16 bytes, exactly one AES block.
            dataToEncrypt = CustomModules.getUtility().concat(rndbEncrypted, ivByte);
            NfcSessionHolder.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, TAG, logPrefix + spaceOption + decode('\u5111', 1490, 28).intern() + CustomModules.getUtility().dumpBytes(dataToEncrypt));

            dataToEncrypt = CustomModules.getUtility().concat(rndaByte6to16, dataToEncrypt);
            NfcSessionHolder.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, TAG, logPrefix + spaceOption + decode('\0', 1518, 27).intern() + CustomModules.getUtility().dumpBytes(dataToEncrypt));

            dataToEncrypt = CustomModules.getUtility().concat(holdDataByte, dataToEncrypt);
            NfcSessionHolder.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, TAG, logPrefix + spaceOption + decode('\0', 1545, 23).intern() + CustomModules.getUtility().dumpBytes(dataToEncrypt));

            // The outgoing block is produced with the same decrypt call on the 16 assembled bytes
            // and is then byte-reversed like the other tag-facing data.
            byte[] encZdatafull = cryptoGram.decrypt(keyData, null, dataToEncrypt);
            NfcSessionHolder.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, TAG, logPrefix + spaceOption + decode('\0', 1568, 21).intern() + CustomModules.getUtility().dumpBytes(encZdatafull));
            byte[] encZdatafullReverse = CustomModules.getUtility().reverseBytes(encZdatafull);
            NfcSessionHolder.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, TAG, logPrefix + spaceOption + decode('\uce9a', 1589, 22).intern() + CustomModules.getUtility().dumpBytes(encZdatafullReverse));

            // Builds an 18-byte frame (0x12): 0x00, 0x06, then the 16 processed bytes from index
            // 2. A result longer than 16 bytes would make arraycopy throw
            // IndexOutOfBoundsException.
            byte[] apduMutualAuth63 = new byte[0x12];
            apduMutualAuth63[0] = (byte) 0x00;
            apduMutualAuth63[1] = (byte) 0x06;
            System.arraycopy(encZdatafullReverse, 0, apduMutualAuth63, 2, encZdatafullReverse.length);

            apduCommand = IcodeCommandBuilder.buildMamAuthCommand(sessionHolder, spaceOption, apduMutualAuth63);
            NfcSessionHolder.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, TAG, logPrefix + spaceOption + decode('\ua65e', 1611, 32).intern() + CustomModules.getUtility().dumpBytes(apduCommand.getBytes()));

            byte[] apduMutualAuthResponse = ApduCommand.exchange(sessionHolder.getApduHandler(), apduCommand).getData();
            NfcSessionHolder.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, TAG, logPrefix + spaceOption + decode('\u12a8', 1643, 22).intern() + CustomModules.getUtility().dumpBytes(apduMutualAuthResponse));

            // The second reply must be exactly one byte. Null or any other length throws
            // InvalidResponseLengthException.
            if (apduMutualAuthResponse == null || apduMutualAuthResponse.length != 1) {
                throw new InvalidResponseLengthException(decode('\0', 1665, 36).intern());
            }

            // The single byte must equal protocolKeyC. Otherwise a SecurityException is thrown, so
            // a normal return means both rounds passed.
            if (!Arrays.equals(apduMutualAuthResponse, ProtocolBytes.protocolKeyC)) {
                NfcSessionHolder.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, TAG, decode('\ua516', 1726, 27).intern());
                throw new com.ralvelor.nfclib.exceptions.SecurityException(decode('\0', 1753, 28).intern());
            }
            NfcSessionHolder.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, TAG, decode('\0', 1701, 25).intern());
        } else {
            throw new InvalidResponseLengthException(decode('\ucd13', 1090, 35).intern());
        }
    }

    /**
     * Sends the same 13-byte challenge layout as authenticateTAM (00 00, key index, 10 random
     * bytes). The tag's response is only logged. Nothing is returned or compared, and no key-index
     * check runs.
     */
    @Override
    public void challenge(byte spaceOption, byte indexKey) {

        byte[] randomBytes = NfcSessionHolder.getInstance().getModules().getCrypto().generateRandom(10);
        final ILogger logger = NfcSessionHolder.getInstance().getModules().getLogger();
        logger.log(ILogger.LogLevel.DEBUG, TAG, decode('\0', 1781, 10).intern() + Arrays.toString(randomBytes) + decode('\u04d4', 837, 7).intern() + CustomModules.getUtility().dumpBytes(randomBytes));

        int noOfZeroBits = 2;
        byte[] apduBytes = new byte[noOfZeroBits + 1 + 10];
        apduBytes[0] = 0x00;
        apduBytes[1] = 0x00;
        apduBytes[2] = indexKey;
        System.arraycopy(randomBytes, 0, apduBytes, 3, randomBytes.length);

        NfcSessionHolder.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, TAG, decode('\u3a19', 1791, 9).intern() + Arrays.toString(apduBytes) + decode('\0', 1800, 7).intern() + CustomModules.getUtility().dumpBytes(apduBytes));

        ApduCommand apduCommand = IcodeCommandBuilder.buildChallengeCommand(sessionHolder, spaceOption, apduBytes);
        byte[] data = ApduCommand.exchange(sessionHolder.getApduHandler(), apduCommand).getData();

        NfcSessionHolder.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, TAG, decode('\u12fc', 826, 11).intern() + Arrays.toString(data) + decode('\u04d4', 837, 7).intern() + CustomModules.getUtility().dumpBytes(data));
    }

    /**
     * Drops the first response byte, reverses the rest and decrypts it with the caller's key. A
     * null response throws NullPointerException, and an empty one makes copyOfRange(data, 1, 0)
     * throw IllegalArgumentException, since from exceeds to.
     */
    @Override
    public byte[] readBuffer(byte spaceOption, IKeyData keyData) {

        ApduCommand apduCommand = IcodeCommandBuilder.buildReadBufferCommand(sessionHolder, spaceOption);
        byte[] data = ApduCommand.exchange(sessionHolder.getApduHandler(), apduCommand).getData();

        final ILogger logger = NfcSessionHolder.getInstance().getModules().getLogger();
        logger.log(ILogger.LogLevel.DEBUG, TAG, decode('\uadc9', 1807, 23).intern() + Arrays.toString(data) + decode('\0', 1800, 7).intern() + CustomModules.getUtility().dumpBytes(data));

        byte[] readBufferData = Arrays.copyOfRange(data, 1, data.length);
        NfcSessionHolder.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, TAG, decode('\0', 1830, 15).intern() + Arrays.toString(readBufferData) + decode('\0', 1800, 7).intern()
                + CustomModules.getUtility().dumpBytes(readBufferData));

        // Reversed for the same reason as in the authenticate methods: the cipher is always given
        // tag bytes in reversed order.
        byte[] readbufferData_byte_swapped = CustomModules.getUtility().reverseBytes(readBufferData);

        byte[] decrypted_data = cryptoGram.decrypt(keyData, null, readbufferData_byte_swapped);
        NfcSessionHolder.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, TAG, decode('\0', 1845, 24).intern() + Arrays.toString(decrypted_data) + decode('\u04d4', 837, 7).intern()
                + CustomModules.getUtility().dumpBytes(decrypted_data));

        return decrypted_data;
    }

    /**
     * Logs the built frame, sends it, logs the response data and returns that data.
     */
    @Override
    public byte[] parameterRequest(byte spaceOption) {

        ApduCommand apduCommand;
        ApduResponse apduResponse;

        apduCommand = IcodeCommandBuilder.buildParameterRequestCommand(sessionHolder, spaceOption);
        final ILogger logger = NfcSessionHolder.getInstance().getModules().getLogger();
        logger.log(ILogger.LogLevel.DEBUG, TAG, decode('\0', 1869, 31).intern() + CustomModules.getUtility().dumpBytes(apduCommand.getBytes()));

        apduResponse = ApduCommand.exchange(sessionHolder.getApduHandler(), apduCommand);

        NfcSessionHolder.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, TAG, decode('\uea7d', 1900, 41).intern() + CustomModules.getUtility().dumpBytes(apduResponse.getData()));

        return apduResponse.getData();
    }

    /**
     * Logs the frame built with the given uid and sends it. The response data is not returned.
     */
    @Override
    public void parameterSelect(byte spaceOption, byte[] uid) {

        ApduCommand apduCommand;

        apduCommand = IcodeCommandBuilder.buildParameterSelectCommand(sessionHolder, spaceOption, uid);
        NfcSessionHolder.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, TAG, decode('\0', 1941, 31).intern() + CustomModules.getUtility().dumpBytes(apduCommand.getBytes()));

        ApduCommand.exchange(sessionHolder.getApduHandler(), apduCommand);
    }

    // Log and exception texts are kept encoded in a shared char table and decoded on demand.
    private static String decode(char key, int offset, int length) {
        // For each position i, XORs the table character with i * stringKey and with key, then
        // keeps the low 16 bits through the char cast. The product is a long, so it wraps on
        // overflow before the cast. At i = 0 the position term is 0, so the first character
        // depends only on the table entry and key.
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) (encodedStrings[offset + i] ^ i * stringKey ^ key);
        }
        return new String(chars);
    }

    /**
     * Fills a 1972-char array through ByteBuffer.asCharBuffer, which reads two bytes per char in
     * big-endian order. 1972 is the end of the last slice in use, parameterSelect's offset 1941
     * plus length 31.
     */
    static void initStrings() {
        try {
            char[] chars = new char[1972];
            ByteBuffer.wrap(""
                    .getBytes("ISO-8859-1")).asCharBuffer().get(chars, 0, 1972);
            encodedStrings = chars;
            stringKey = 4536003631286466268L;
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    /**
     * The cast to T is erased at runtime, so the original throwable is thrown as is, without
     * wrapping, even when it is checked. The RuntimeException return type only lets callers write
     * throw rethrowUnchecked(e), and the method never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
