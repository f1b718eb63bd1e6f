package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.nio.ByteBuffer;

/**
 * Implementation of {@link IICodeSLIX2} interface
 */
public class ICodeSLIX2 extends ApduCommandBase implements IICodeSLIX2 {

    ICodeSLIX2(CustomModules customModules) {
        super(customModules);
        cardType = CardType.ICodeSLIX2;
        blockSize = 4;
        numBlocks = 80;
    }

    /**
     * Gets a random number from the tag.
     *
     * @return returns response
     */
    @Override
    @Deprecated
    public byte[] getRandomNumber() {
        int next = counterB + 25;
        counterA = next % 128;
        byte[] randomNumber;
        if (next % 2 == 0) {
            randomNumber = super.getRandomNumber();
            int unused = 82 / 0;
        } else {
            randomNumber = super.getRandomNumber();
        }
        next = counterA + 77;
        counterB = next % 128;
        return randomNumber;
    }

    /**
     * Gets a random number from the tag.
     *
     * @param flags flags
     * @return returns response
     */
    @Override
    public byte[] getRandomNumber(byte flags) {
        int next = counterA + 45;
        counterB = next % 128;
        byte[] randomNumber = super.getRandomNumber(flags);
        next = counterB + 105;
        counterA = next % 128;
        if (next % 2 != 0) {
            return randomNumber;
        }
        int unused = 5 / 0;
        return randomNumber;
    }

    /**
     * Enables password protection of EAS.
     *
     * @return returns response
     */
    @Override
    @Deprecated
    public byte[] passwordProtectEas() {
        int next = counterA + 11;
        counterB = next % 128;
        byte[] response = super.passwordProtectEas();
        next = counterA + 81;
        counterB = next % 128;
        if (next % 2 != 0) {
            int unused = 74 / 0;
            return response;
        }
        return response;
    }

    /**
     * Enables password protection of EAS.
     *
     * @param flags flags
     * @return returns response
     */
    @Override
    public byte[] passwordProtectEas(byte flags) {
        int next = counterB + 97;
        counterA = next % 128;
        byte[] response = super.passwordProtectEas(flags);
        next = counterB + 101;
        counterA = next % 128;
        return response;
    }

    /**
     * Set EAS Id (command 0xA7).
     *
     * @param easId EAS identifier
     * @return returns response
     */
    @Override
    @Deprecated
    public byte[] writeEASId(byte[] easId) {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u60cb', 0, 10).intern(),
                decodeString('\u048c', 10, 18).intern() + CustomModules.getUtility().dumpBytes(easId));
        byte[] response = sendCommand((byte) (0xA7), (byte) (0x20), easId);
        int next = counterB + 79;
        counterA = next % 128;
        return response;
    }


    /**
     * Set EAS Id (command 0xA7).
     *
     * @param easId EAS identifier
     * @param flags As per {@link IICodeSLIX2 IICodeSLIX2 documentation}
     * @return returns response
     */
    @Override
    public byte[] writeEASId(byte[] easId, byte flags) {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u60cb', 0, 10).intern(),
                decodeString('\u048c', 10, 18).intern() + CustomModules.getUtility().dumpBytes(easId)
                        + decodeString('\0', 28, 7).intern() + flags);
        IcodeCommandValidator.assertFlagsValid(flags);
        byte[] response = sendCommand((byte) (0xA7), flags, easId);
        int next = counterB + 13;
        counterA = next % 128;
        return response;
    }

    /**
     * Set password for EAS/AFI.
     * Sends command 0xB3 with password identifier 0x10 followed by the password.
     *
     * @param easAfiPassword password
     */
    @Override
    @Deprecated
    public void setPasswordEASAFI(byte[] easAfiPassword) {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u60cb', 0, 10).intern(),
                decodeString('\0', 35, 31).intern());
        byte[] commandContents = new byte[easAfiPassword.length + 1];
        commandContents[0] = (byte) (0x10);
        System.arraycopy(easAfiPassword, 0, commandContents, 1, easAfiPassword.length);
        sendCommand((byte) (0xB3), (byte) (0x20), commandContents);
        int next = counterA + 83;
        counterB = next % 128;
        if (next % 2 != 0) {
            int unused = 75 / 0;
        }
    }


    /**
     * Set password for EAS/AFI.
     * Sends password identifier 0x10 followed by the password.
     *
     * @param easAfiPassword password
     * @param flags          As per {@link IICodeSLIX2 IICodeSLIX2 documentation}
     */
    @Override
    public void setPasswordEASAFI(byte[] easAfiPassword, byte flags) {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u60cb', 0, 10).intern(),
                decodeString('\0', 35, 31).intern() + decodeString('\0', 28, 7).intern() + flags);
        IcodeCommandValidator.assertFlagsValid(flags);
        transmitCommand((byte) 0x10, easAfiPassword, flags);
        int next = counterB + 25;
        counterA = next % 128;
        if (next % 2 == 0) {
            int unused = 15 / 0;
        }
    }


    /**
     * Set password for Destroy.
     * Sends command 0xB3 with password identifier 0x08 followed by the password.
     *
     * @param destroyPassword password
     */
    @Override
    @Deprecated
    public void setPasswordDestroy(byte[] destroyPassword) {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u60cb', 0, 10).intern(),
                decodeString('\0', 66, 32).intern());
        byte[] commandContents = new byte[destroyPassword.length + 1];
        commandContents[0] = (byte) (0x08);
        System.arraycopy(destroyPassword, 0, commandContents, 1, destroyPassword.length);
        sendCommand((byte) (0xB3), (byte) (0x20), commandContents);
        int next = counterB + 95;
        counterA = next % 128;
        if (next % 2 == 0) {
            int unused = ((Object[]) null).length;
        }
    }

    /**
     * Set password for Destroy.
     * Sends password identifier 0x08 followed by the password.
     *
     * @param destroyPassword password
     * @param flags           As per {@link IICodeSLIX2 IICodeSLIX2 documentation}
     */
    @Override
    public void setPasswordDestroy(byte[] destroyPassword, byte flags) {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u60cb', 0, 10).intern(),
                decodeString('\0', 66, 32).intern() + decodeString('\0', 28, 7).intern() + flags);
        transmitCommand((byte) 0x08, destroyPassword, flags);
        int next = counterB + 87;
        counterA = next % 128;
        if (next % 2 != 0) {
            return;
        }
        int unused = 60 / 0;
    }


    /**
     * Set password for Privacy.
     * Sends command 0xB3 with password identifier 0x04 followed by the password.
     *
     * @param privacyPassword privacyPassword
     */
    @Override
    @Deprecated
    public void setPasswordPrivacy(byte[] privacyPassword) {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u60cb', 0, 10).intern(),
                decodeString('\ud4b5', 98, 32).intern());
        byte[] commandContents = new byte[privacyPassword.length + 1];
        commandContents[0] = (byte) (0x04);
        System.arraycopy(privacyPassword, 0, commandContents, 1, privacyPassword.length);
        sendCommand((byte) (0xB3), (byte) (0x20), commandContents);
        int next = counterA + 75;
        counterB = next % 128;
        if (next % 2 == 0) {
            return;
        }
        ((ICodeSLIX2) null).superHashCode();
    }


    /**
     * Set password for Privacy.
     * Sends password identifier 0x04 followed by the password.
     *
     * @param privacyPassword privacyPassword
     * @param flags           As per {@link IICodeSLIX2 IICodeSLIX2 documentation}
     */
    @Override
    public void setPasswordPrivacy(byte[] privacyPassword, byte flags) {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u60cb', 0, 10).intern(),
                decodeString('\ud4b5', 98, 32).intern() + decodeString('\0', 28, 7).intern() + flags);
        transmitCommand((byte) (0x04), privacyPassword, flags);
        int next = counterA + 63;
        counterB = next % 128;
    }

    /**
     * Set password for Read.
     * Sends command 0xB3 with password identifier 0x01 followed by the password.
     *
     * @param privacyPassword privacyPassword
     */
    @Override
    @Deprecated
    public void setPasswordRead(byte[] privacyPassword) {

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u60cb', 0, 10).intern(),
                decodeString('\0', 130, 29).intern());
        byte[] commandContents = new byte[privacyPassword.length + 1];
        commandContents[0] = (byte) (0x01);
        System.arraycopy(privacyPassword, 0, commandContents, 1, privacyPassword.length);
        sendCommand((byte) (0xB3), (byte) (0x20), commandContents);
        int next = counterB + 25;
        counterA = next % 128;
        if (next % 2 == 0) {
            int unused = ((Object[]) null).length;
        }
    }


    /**
     * Set password for Read.
     * Sends password identifier 0x01 followed by the password.
     *
     * @param privacyPassword privacyPassword
     * @param flags           As per {@link IICodeSLIX2 IICodeSLIX2 documentation}
     */
    @Override
    public void setPasswordRead(byte[] privacyPassword, byte flags) {

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u60cb', 0, 10).intern(),
                decodeString('\0', 130, 29).intern() + decodeString('\0', 28, 7).intern() + flags);
        transmitCommand((byte) (0x01), privacyPassword, flags);
        int next = counterB + 55;
        counterA = next % 128;
        if (next % 2 != 0) {
            return;
        }
        ((ICodeSLIX2) null).superHashCode();
    }

    /**
     * Set password for Write.
     * Sends command 0xB3 with password identifier 0x02 followed by the password.
     *
     * @param writePassword  writePassword
     */
    @Override
    @Deprecated
    public void setPasswordWrite(byte[] writePassword) {

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u60cb', 0, 10).intern(),
                decodeString('\ufd9b', 159, 30).intern());
        byte[] commandContents = new byte[writePassword.length + 1];
        commandContents[0] = (byte) (0x02);
        System.arraycopy(writePassword, 0, commandContents, 1, writePassword.length);
        sendCommand((byte) (0xB3), (byte) (0x20), commandContents);
        int next = counterB + 101;
        counterA = next % 128;
        if (next % 2 != 0) {
            return;
        }
        int unused = ((Object[]) null).length;
    }

    /**
     * Set password for Write.
     * Sends password identifier 0x02 followed by the password.
     *
     * @param writePassword writePassword
     * @param flags         As per {@link IICodeSLIX2 IICodeSLIX2 documentation}
     */
    @Override
    public void setPasswordWrite(byte[] writePassword, byte flags) {

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u60cb', 0, 10).intern(),
                decodeString('\ufd9b', 159, 30).intern());
        transmitCommand((byte) (0x02), writePassword, flags);
        int next = counterA + 39;
        counterB = next % 128;
        if (next % 2 == 0) {
            return;
        }
        int unused = ((Object[]) null).length;
    }

    /**
     * Set password for Signature<br>
     * Sends command 0xB3 with password identifier 0x20 followed by the password.
     *
     * @param signaturePassword signaturePassword
     */
    @Override
    @Deprecated
    public void setPasswordSignature(byte[] signaturePassword) {

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u60cb', 0, 10).intern(),
                decodeString('\0', 189, 34).intern());
        byte[] commandContents = new byte[signaturePassword.length + 1];
        commandContents[0] = (byte) (0x20);
        System.arraycopy(signaturePassword, 0, commandContents, 1, signaturePassword.length);
        sendCommand((byte) (0xB3), (byte) (0x20), commandContents);
        int next = counterA + 61;
        counterB = next % 128;
    }

    /**
     * Set password for Signature<br>
     * Sends password identifier 0x20 followed by the password.
     *
     * @param signaturePassword signaturePassword
     * @param flags             As per {@link IICodeSLIX2 IICodeSLIX2 documentation}
     */
    @Override
    public void setPasswordSignature(byte[] signaturePassword, byte flags) {

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u60cb', 0, 10).intern(),
                decodeString('\0', 189, 34).intern() + decodeString('\0', 223, 8).intern() + flags);
        transmitCommand((byte) (0x20), signaturePassword, flags);
        int next = counterB + 119;
        counterA = next % 128;
    }

    /**
     * Write Password for Read<br>
     * Sends command 0xB4 with password identifier 0x01 followed by the password value.
     *
     * @param readPasswordValue readPasswordValue
     */
    @Override
    @Deprecated
    public void writePasswordRead(byte[] readPasswordValue) {

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u60cb', 0, 10).intern(),
                decodeString('\u96fc', 231, 20).intern());
        byte[] commadContents = new byte[readPasswordValue.length + 1];
        commadContents[0] = (byte) (0x01);
        System.arraycopy(readPasswordValue, 0, commadContents, 1, readPasswordValue.length);
        sendCommand((byte) (0xB4), (byte) (0x20), commadContents);
        int next = counterA + 93;
        counterB = next % 128;
        if (next % 2 != 0) {
            ((ICodeSLIX2) null).superHashCode();
        }
    }


    /**
     * Write Password for Read<br>
     * Sends password identifier 0x01 followed by the password value.
     *
     * @param readPasswordValue readPasswordValue
     * @param flags             As per {@link IICodeSLIX2 IICodeSLIX2 documentation}
     */
    @Override
    public void writePasswordRead(byte[] readPasswordValue, byte flags) {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u60cb', 0, 10).intern(),
                decodeString('\u96fc', 231, 20).intern() + decodeString('\0', 223, 8).intern() + flags);
        apduExchange((byte) 0x01, readPasswordValue, flags);
        int next = counterA + 73;
        counterB = next % 128;
    }

    /**
     * Write Password for Write<br>
     * Sends command 0xB4 with password identifier 0x02 followed by the password value.
     *
     * @param writepasswordValue writepasswordValue
     */
    @Override
    @Deprecated
    public void writePasswordWrite(byte[] writepasswordValue) {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u60cb', 0, 10).intern(),
                decodeString('\0', 251, 29).intern());
        byte[] writePassword = new byte[writepasswordValue.length + 1];
        writePassword[0] = (byte) (0x02);
        System.arraycopy(writepasswordValue, 0, writePassword, 1, writepasswordValue.length);
        sendCommand((byte) (0xB4), (byte) (0x20), writePassword);
        int next = counterA + 29;
        counterB = next % 128;
        if (next % 2 != 0) {
            int unused = 71 / 0;
        }
    }


    /**
     * Write Password for Write<br>
     * Sends password identifier 0x02 followed by the password value.
     *
     * @param writepasswordValue writepasswordValue
     * @param flags              As per {@link IICodeSLIX2 IICodeSLIX2 documentation}
     */
    @Override
    public void writePasswordWrite(byte[] writepasswordValue, byte flags) {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u60cb', 0, 10).intern(),
                decodeString('\0', 251, 29).intern() + decodeString('\0', 223, 8).intern() + flags);
        apduExchange((byte) (0x02), writepasswordValue, flags);
        int next = counterB + 41;
        counterA = next % 128;
        if (next % 2 != 0) {
            return;
        }
        int unused = ((Object[]) null).length;
    }

    /**
     * Write Password for EAS/AFI<br>
     * Sends command 0xB4 with password identifier 0x10 followed by the password value.
     *
     * @param passwordEasAfi passwordEasAfi
     */
    @Override
    @Deprecated
    public void writePasswordEASAFI(byte[] passwordEasAfi) {

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u60cb', 0, 10).intern(),
                decodeString('\0', 280, 30).intern());
        byte[] commadContents = new byte[passwordEasAfi.length + 1];
        commadContents[0] = (byte) (0x10);
        System.arraycopy(passwordEasAfi, 0, commadContents, 1, passwordEasAfi.length);
        sendCommand((byte) (0xB4), (byte) (0x20), commadContents);
        int next = counterB + 45;
        counterA = next % 128;
        if (next % 2 != 0) {
            return;
        }
        int unused = ((Object[]) null).length;
    }

    /**
     * Write Password for EAS/AFI<br>
     * Sends password identifier 0x10 followed by the password value.
     *
     * @param passwordeasAfi passwordEasAfi
     * @param flags          As per {@link IICodeSLIX2 documentation}
     */
    @Override
    public void writePasswordEASAFI(byte[] passwordeasAfi, byte flags) {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u60cb', 0, 10).intern(),
                decodeString('\0', 280, 30).intern() + decodeString('\0', 28, 7).intern() + flags);
        apduExchange((byte) (0x10), passwordeasAfi, flags);
        int next = counterB + 7;
        counterA = next % 128;
        if (next % 2 == 0) {
            ((ICodeSLIX2) null).superHashCode();
        }
    }

    /**
     * Write Password for Destroy<br>
     * Sends command 0xB4 with password identifier 0x08 followed by the password value.
     *
     * @param passwordDestroy passwordDestroy
     */
    @Override
    @Deprecated
    public void writePasswordDestroy(byte[] passwordDestroy) {

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u60cb', 0, 10).intern(),
                decodeString('\0', 310, 31).intern());
        byte[] commadContents = new byte[passwordDestroy.length + 1];
        commadContents[0] = (byte) (0x08);
        System.arraycopy(passwordDestroy, 0, commadContents, 1, passwordDestroy.length);
        sendCommand((byte) (0xB4), (byte) (0x20), commadContents);
        int next = counterA + 101;
        counterB = next % 128;
    }


    /**
     * Write Password for Destroy<br>
     * Sends password identifier 0x08 followed by the password value.
     *
     * @param passwordDestroy passwordDestroy
     * @param flags           As per {@link IICodeSLIX2 documentation}
     */
    @Override
    public void writePasswordDestroy(byte[] passwordDestroy, byte flags) {

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u60cb', 0, 10).intern(),
                decodeString('\0', 310, 31).intern() + decodeString('\0', 28, 7).intern() + flags);
        apduExchange((byte) (0x08), passwordDestroy, flags);
        int next = counterB + 29;
        counterA = next % 128;
    }


    /**
     * Write Password for Privacy<br>
     * Sends command 0xB4 with password identifier 0x04 followed by the password value.
     *
     * @param passwordPrivacy passwordPrivacy
     */
    @Override
    @Deprecated
    public void writePasswordPrivacy(byte[] passwordPrivacy) {

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u60cb', 0, 10).intern(),
                decodeString('\u60c1', 341, 31).intern());
        byte[] writePassword = new byte[passwordPrivacy.length + 1];
        writePassword[0] = (byte) (0x04);
        System.arraycopy(passwordPrivacy, 0, writePassword, 1, passwordPrivacy.length);
        sendCommand((byte) (0xB4), (byte) (0x20), writePassword);
        int next = counterB + 51;
        counterA = next % 128;
        if (next % 2 != 0) {
            return;
        }
        ((ICodeSLIX2) null).superHashCode();
    }

    /**
     * Write Password for Privacy<br>
     * Sends password identifier 0x04 followed by the password value.
     *
     * @param passwordPrivacy passwordPrivacy
     * @param flags           As per {@link IICodeSLIX2 documentation}
     */
    @Override
    public void writePasswordPrivacy(byte[] passwordPrivacy, byte flags) {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u60cb', 0, 10).intern(),
                decodeString('\u60c1', 341, 31).intern() + decodeString('\0', 223, 8).intern() + flags);
        apduExchange((byte) (0x04), passwordPrivacy, flags);
        int next = counterA + 51;
        counterB = next % 128;
        if (next % 2 != 0) {
            int unused = 25 / 0;
        }
    }

    /**
     * Sends the Inventory Read Command (0xA0).
     *
     * @param flags             request flags
     * @param extraBytes        byte placed first when the option bit (0x10) of flags is set
     * @param isAddressFlagSet  whether the mask length gets bit 0x80 and maskBytes is sent
     * @param maskBytes         mask bytes
     * @param optionBit         mask value
     * @param startingBlock     first block to read
     * @param maximumBlocksRead the maximum blocks read
     * @return returns response
     **/
    @Override
    public byte[] inventoryRead(byte flags, byte extraBytes, boolean isAddressFlagSet, byte maskBytes, byte[] optionBit, byte startingBlock, byte maximumBlocksRead) {

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u60cb', 0, 10).intern(),
                decodeString('\u1a6c', 372, 33).intern() + flags
                        + decodeString('\uce42', 405, 6).intern() + CustomModules.getUtility().dumpBytes(optionBit)
                        + decodeString('\0', 411, 19).intern() + startingBlock
                        + decodeString('\0', 430, 18).intern() + maximumBlocksRead);

        byte[] commandContents;

        IcodeCommandValidator.assertFlagsValid(flags);
        IcodeCommandValidator.assertInventoryFlagsValid(flags);
        byte maskLength = 0;
        if (optionBit != null) {
            int next = counterA + 41;
            counterB = next % 128;
            maskLength = (byte) (optionBit.length << 3);
        }
        boolean optionFlagsSupport = ((flags & 0x10) != 0x00);
        boolean isMaskFlagSet = false;
        if ((maskBytes & 0x10) != 0x00) {
            int next = counterA + 85;
            counterB = next % 128;
            isMaskFlagSet = next % 2 == 0;
        }

        if (optionBit == null) {
            throw new InvalidResponseLengthException(decodeString('\u6b6d', 448, 26).intern());
        }

        int commandContentsLength = optionBit.length + 1;
        if (optionFlagsSupport) {
            commandContentsLength++;
        }
        /*Increment length for Mask*/
        if (isAddressFlagSet) {
            int next = counterA + 83;
            counterB = next % 128;
            maskLength |= 0x80;
            commandContentsLength++;
        }
        commandContents = new byte[commandContentsLength];
        int index = 0;
        if (optionFlagsSupport) {
            commandContents[index++] = extraBytes;
        }
        int Valu = CustomModules.getUtility().bytesToInt(new byte[]{maskLength});
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u60cb', 0, 10).intern(),
                decodeString('\0', 474, 12).intern() + Valu);
        if (Valu > 0) {
            commandContents[index++] = maskLength;
            if (isAddressFlagSet) {
                commandContents[index++] = maskBytes;
            }
            if (optionBit.length == 0) {
                throw new InvalidResponseLengthException(decodeString('\u6b6d', 448, 26).intern());
            }
            int next = counterB + 91;
            counterA = next % 128;
            System.arraycopy(optionBit, 0, commandContents, index, optionBit.length);
        }
        if (isMaskFlagSet) {
            return sendCommand((byte) (0xA0), flags, commandContents);
        } else {
            return sendCommand((byte) (0xA0), flags, CustomModules.getUtility().append(commandContents,
                    CustomModules.getUtility().append(startingBlock, maximumBlocksRead)));
        }
    }


    /**
     * Sends the Fast Inventory Read command (0xA1).
     *
     * @param flags             request flags
     * @param extraBytes        byte placed first when the option bit (0x10) of flags is set
     * @param maskBytes         mask bytes; the mask value is only sent when this is positive
     * @param optionBit         mask value
     * @param startingBlock     first block to read
     * @param maximumBlocksRead the maximum blocks read
     * @return returns response
     **/
    @Override
    public byte[] fastInventoryRead(byte flags, byte extraBytes, byte maskBytes, byte[] optionBit, byte startingBlock, byte maximumBlocksRead) {
        byte[] commadContents;
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u60cb', 0, 10).intern(),
                decodeString('\u1a6c', 372, 33).intern() + flags
                        + decodeString('\uce42', 405, 6).intern() + CustomModules.getUtility().dumpBytes(optionBit)
                        + decodeString('\0', 411, 19).intern() + startingBlock
                        + decodeString('\0', 430, 18).intern() + maximumBlocksRead);
        IcodeCommandValidator.assertInventoryFlagsValid(flags);

        IcodeCommandValidator.assertFlagsValid(flags);

        boolean isMaskFlagSet = ((flags & 0x10) != 0x00);
        int commadSize;
        if (isMaskFlagSet) {
            commadSize = optionBit.length + 2;
            int next = counterA + 57;
            counterB = next % 128;
        } else {
            commadSize = optionBit.length + 1;
        }
        commadContents = new byte[commadSize];
        int index = 0;
        if (isMaskFlagSet) {
            commadContents[index++] = extraBytes;
        }
        if (maskBytes > 0x00) {
            int next = counterB + 97;
            counterA = next % 128;
            commadContents[index++] = maskBytes;
            System.arraycopy(optionBit, 0, commadContents, index, optionBit.length);
        }
        return sendCommand((byte) (0xA1), flags, CustomModules.getUtility().append(commadContents,
                CustomModules.getUtility().append(startingBlock, maximumBlocksRead)));
    }

    /**
     * This command returns the block security status of the requested blocks (command 0x2C).
     *
     * @param flags         request flags
     * @param startingBlock specifies the block to start with
     * @param numOfBlocks   number of blocks for which the user would like to know the security status
     * @return returns response
     **/
    @Override
    public byte[] getMultipleBlockSecurityStatus(byte flags, int startingBlock, int numOfBlocks) {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u60cb', 0, 10).intern(),
                decodeString('\0', 486, 38).intern() + flags + decodeString('\0', 524, 15).intern()
                        + startingBlock + decodeString('\ua6fb', 539, 12).intern() + numOfBlocks);
        IcodeCommandValidator.assertFlagsValid(flags);
        byte[] response = sendCommand((byte) 0x2C, flags, new byte[]{(byte) startingBlock, (byte) ((numOfBlocks) - 1)});
        int next = counterA + 13;
        counterB = next % 128;
        return response;
    }

    /**
     * The command allows user reading multiple blocks from the tag (command 0x23).
     * When numOfBlocks is 0, no command is sent and {0x01, 0x02} is returned.
     *
     * @param flags         request flags
     * @param startingBlock specifies the block to start with
     * @param numOfBlocks   number of blocks to read
     * @return returns response
     **/
    @Override
    public byte[] readMultipleBlocks(byte flags, byte startingBlock, byte numOfBlocks) {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u60cb', 0, 10).intern(),
                decodeString('\u1d5f', 551, 26).intern() + flags + decodeString('\0', 524, 15).intern()
                        + startingBlock + decodeString('\ua6fb', 539, 12).intern() + numOfBlocks);
        IcodeCommandValidator.assertFlagsValid(flags);

        if (numOfBlocks == 0) {
            int next = counterB + 125;
            counterA = next % 128;
            byte[] buff = {0x01, 0x02};
            if (next % 2 != 0) {
                return buff;
            }
            int unused = 82 / 0;
            return buff;
        } else {
            byte[] response = sendCommand((byte) (0x23), flags, new byte[]{startingBlock, (byte) (numOfBlocks - 1)});
            int next = counterA + 77;
            counterB = next % 128;
            return response;
        }
    }

    /**
     * Enabling AFI protection
     *
     * @return returns response
     */
    @Override
    @Deprecated
    public byte[] passwordProtectAFI() {
        int next = counterB + 39;
        counterA = next % 128;
        byte[] empty = new byte[0];
        byte[] response = sendCommand((byte) (0xA6), (byte) (0x60), empty);
        next = counterA + 27;
        counterB = next % 128;
        return response;
    }

    /**
     * Enabling AFI protection
     *
     * @param flags flag
     * @return returns response
     */
    @Override
    public byte[] passwordProtectAFI(byte flags) {
        int next = counterB + 59;
        counterA = next % 128;
        byte[] response;
        if (next % 2 != 0) {
            IcodeCommandValidator.assertFlagsValid(flags);
            response = sendCommand((byte) (0xA6), flags, new byte[0]);
        } else {
            IcodeCommandValidator.assertFlagsValid(flags);

            response = sendCommand((byte) (0x62), flags, new byte[1]);
        }
        return response;
    }


    /**
     * Sends the Destroy command (0xB9) with the destroy password as payload.
     *
     * @param destroyPassword destroyPassword
     * @return returns response
     */
    @Override
    @Deprecated
    public byte[] destroy(byte[] destroyPassword) {

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u60cb', 0, 10).intern(),
                decodeString('\uaa74', 577, 21).intern());
        byte[] response = sendCommand((byte) (0xB9), (byte) (0x20), destroyPassword);
        int next = counterA + 51;
        counterB = next % 128;
        if (next % 2 != 0) {
            int unused = ((Object[]) null).length;
            return response;
        }
        return response;
    }

    /**
     * Sends the Destroy command (0xB9) with the destroy password as payload.
     *
     * @param destroyPassword destroy password
     * @param flags           flag
     * @return returns response
     */
    @Override
    public byte[] destroy(byte[] destroyPassword, byte flags) {

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u60cb', 0, 10).intern(),
                decodeString('\uaa74', 577, 21).intern() + decodeString('\0', 28, 7).intern() + flags);
        byte[] response;
        IcodeCommandValidator.assertFlagsValid(flags);
        IcodeCommandValidator.assertPasswordFlagsValid(flags);

        response = sendCommand((byte) (0xB9), flags, destroyPassword);
        int next = counterB + 119;
        counterA = next % 128;
        return response;
    }

    /**
     * Sends the Enable Privacy command (0xBA) with the privacy password as payload.
     *
     * @param privacyMode privacyMode
     * @return returns response
     */
    @Override
    @Deprecated
    public byte[] enablePrivacy(byte[] privacyMode) {

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u60cb', 0, 10).intern(),
                decodeString('\u1cf7', 598, 27).intern());
        byte[] response = sendCommand((byte) (0xBA), (byte) (0x20), privacyMode);
        int next = counterB + 21;
        counterA = next % 128;
        return response;
    }

    /**
     * Sends the Enable Privacy command (0xBA) with the privacy password as payload.
     *
     * @param privacyMode password
     * @param flags       flag
     * @return returns response
     */
    @Override
    public byte[] enablePrivacy(byte[] privacyMode, byte flags) {

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u60cb', 0, 10).intern(),
                decodeString('\u1cf7', 598, 27).intern() + decodeString('\0', 223, 8).intern() + flags);
        IcodeCommandValidator.assertFlagsValid(flags);

        byte[] response = sendCommand((byte) (0xBA), flags, privacyMode);
        int next = counterA + 39;
        counterB = next % 128;
        return response;
    }

    /**
     * 64 bits password protection (command 0xBB).
     */
    @Override
    @Deprecated
    public void sixtyFourBitPasswordProtection() {
        int next = counterB + 5;
        counterA = next % 128;

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u60cb', 0, 10).intern(),
                decodeString('\u9d43', 625, 30).intern());
        sendCommand((byte) (0xBB), (byte) 0x20, new byte[0]);
        next = counterA + 47;
        counterB = next % 128;
        if (next % 2 == 0) {
            return;
        }
        int unused = 95 / 0;
    }

    /**
     * 64 bits password protection (command 0xBB).
     *
     * @param flags flag
     */
    @Override
    public void sixtyFourBitPasswordProtection(byte flags) {
        int next = counterB + 5;
        counterA = next % 128;

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u60cb', 0, 10).intern(),
                decodeString('\u9d43', 625, 30).intern());
        IcodeCommandValidator.assertFlagsValid(flags);
        sendCommand((byte) (0xBB), flags, new byte[0]);
        next = counterB + 79;
        counterA = next % 128;
    }

    /**
     * Sends the Protect Page command (0xB6).
     *
     * @param pageID         page id
     * @param configuration  configuration
     */
    @Override
    @Deprecated
    public void protectPage(byte pageID, byte configuration) {

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u60cb', 0, 10).intern(),
                decodeString('\0', 655, 20).intern() + pageID + decodeString('\0', 675, 18).intern() + configuration);
        sendCommand((byte) (0xB6), (byte) (0x20), new byte[]{pageID, configuration});
        int next = counterB + 9;
        counterA = next % 128;
    }

    /**
     * Sends the Protect Page command (0xB6).
     *
     * @param pageID         page id
     * @param configruration configuration
     * @param flags          flags
     */
    @Override
    public void protectPage(byte pageID, byte configruration, byte flags) {

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u60cb', 0, 10).intern(),
                decodeString('\0', 655, 20).intern() + pageID + decodeString('\0', 675, 18).intern() + configruration
                        + decodeString('\0', 223, 8).intern() + flags);
        byte[] commandContents = new byte[]{pageID, configruration};
        IcodeCommandValidator.assertFlagsValid(flags);
        sendCommand((byte) (0xB6), flags, commandContents);
        int next = counterA + 11;
        counterB = next % 128;
        if (next % 2 != 0) {
            int unused = ((Object[]) null).length;
        }
    }

    /**
     * Sends the Lock Page Protection Condition command (0xB7).
     *
     * @param pageID page id
     * @return returns response
     */
    @Override
    @Deprecated
    public byte[] lockPageProtectionCondition(byte pageID) {

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u60cb', 0, 10).intern(),
                decodeString('\u00f6', 693, 36).intern() + pageID);
        byte[] response = sendCommand((byte) (0xB7), (byte) (0x20), new byte[]{pageID});
        int next = counterA + 97;
        counterB = next % 128;
        if (next % 2 == 0) {
            return response;
        }
        int unused = 89 / 0;
        return response;
    }

    /**
     * Sends the Lock Page Protection Condition command (0xB7).
     *
     * @param pageID page id
     * @param flags  flags
     * @return returns response
     */
    @Override
    public byte[] lockPageProtectionCondition(byte pageID, byte flags) {

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u60cb', 0, 10).intern(),
                decodeString('\u00f6', 693, 36).intern() + pageID);
        IcodeCommandValidator.assertFlagsValid(flags);
        byte[] response = sendCommand((byte) (0xB7), flags, new byte[]{pageID});
        int next = counterB + 53;
        counterA = next % 128;
        if (next % 2 == 0) {
            int unused = ((Object[]) null).length;
            return response;
        }
        return response;
    }

    /**
     * Retrieves the block protection status (command 0xB8).
     *
     * @param startingBlock startingBlock
     * @param numOfBlocks   numOfBlocks
     * @return returns response
     */
    @Override
    @Deprecated
    public byte[] getMultipleBlockProtectionStatus(int startingBlock, int numOfBlocks) {

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u60cb', 0, 10).intern(),
                decodeString('\u2613', 729, 48).intern() + startingBlock + decodeString('\ueb3b', 777, 11).intern() + numOfBlocks);
        byte[] response = sendCommand((byte) (0xB8), (byte) (0x20), new byte[]{(byte) startingBlock, (byte) ((numOfBlocks) - 1)});
        int next = counterB + 51;
        counterA = next % 128;
        if (next % 2 == 0) {
            int unused = 40 / 0;
            return response;
        }
        return response;
    }

    /**
     * Retrieves the block protection status (command 0xB8).
     *
     * @param startingBlock startingBlock
     * @param numOfBlocks   numOfBlocks
     * @param flags         flags
     * @return returns response
     */
    @Override
    public byte[] getMultipleBlockProtectionStatus(int startingBlock, int numOfBlocks, byte flags) {

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u60cb', 0, 10).intern(),
                decodeString('\u2613', 729, 48).intern() + startingBlock + decodeString('\ueb3b', 777, 11).intern() + numOfBlocks
                        + decodeString('\0', 28, 7).intern() + flags);
        IcodeCommandValidator.assertFlagsValid(flags);
        byte[] response = sendCommand((byte) (0xB8), flags, new byte[]{(byte) startingBlock, (byte) ((numOfBlocks) - 1)});
        int next = counterB + 45;
        counterA = next % 128;
        return response;
    }

    /**
     * Reads the signature of the tag (command 0xBD).
     *
     * @return returns response
     */
    @Override
    @Deprecated
    public byte[] readSignature() {
        int next = counterB + 15;
        counterA = next % 128;
        byte[] response = sendCommand((byte) (0xBD), (byte) (0x20), new byte[0]);
        next = counterA + 63;
        counterB = next % 128;
        if (next % 2 != 0) {
            int unused = 88 / 0;
            return response;
        }
        return response;
    }

    /**
     * Reads the signature of the tag (command 0xBD).
     *
     * @param flags flags
     * @return returns response
     */
    @Override
    public byte[] readSignature(byte flags) {
        int next = counterB + 15;
        counterA = next % 128;
        IcodeCommandValidator.assertFlagsValid(flags);
        byte[] response = sendCommand((byte) (0xBD), flags, new byte[0]);
        next = counterB + 41;
        counterA = next % 128;
        if (next % 2 != 0) {
            return response;
        }
        int unused = 46 / 0;
        return response;
    }

    /**
     * This command reads the counter content of the tag.
     *
     * @return returns response
     */
    @Override
    @Deprecated
    public int readCounter() {
        int next = counterB + 93;
        counterA = next % 128;

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u60cb', 0, 10).intern(),
                decodeString('\0', 788, 12).intern());
        byte[] counterWrapper = {0x00, 0x00, 0x00, 0x00};
        byte[] counterContent = sendSingle((byte) (0x20), (byte) (numBlocks - 1));
        if (counterContent.length == 0)
            throw new InvalidResponseLengthException(decodeString('\0', 800, 23).intern());
        System.arraycopy(counterContent, 0, counterWrapper, 0, 3);
        counterWrapper[3] = counterWrapper[0];
        counterWrapper[0] = counterWrapper[2];
        counterWrapper[2] = counterWrapper[1];
        counterWrapper[1] = counterWrapper[0];
        counterWrapper[0] = (byte) 0x00;
        int counter = java.nio.ByteBuffer.wrap(counterWrapper).getInt();
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u60cb', 0, 10).intern(),
                decodeString('\0', 823, 32).intern() + counter);
        next = counterB + 65;
        counterA = next % 128;
        return counter;
    }

    /**
     * This command reads the counter content of the tag.
     *
     * @param flags flags
     * @return returns response
     */
    @Override
    public int readCounter(byte flags) {

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u60cb', 0, 10).intern(),
                decodeString('\u2dc0', 855, 21).intern() + flags);
        IcodeCommandValidator.assertFlagsValid(flags);
        byte[] counterWrapper = {0x00, 0x00, 0x00, 0x00};
        byte[] counterContent = sendSingle((byte) flags, (byte) (numBlocks - 1));
        if (counterContent.length == 0)
            throw new InvalidResponseLengthException(decodeString('\0', 800, 23).intern());
        System.arraycopy(counterContent, 0, counterWrapper, 0, 3);
        counterWrapper[3] = counterWrapper[0];
        counterWrapper[0] = counterWrapper[2];
        counterWrapper[2] = counterWrapper[1];
        counterWrapper[1] = counterWrapper[0];
        counterWrapper[0] = (byte) 0x00;
        int counter = java.nio.ByteBuffer.wrap(counterWrapper).getInt();
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u60cb', 0, 10).intern(),
                decodeString('\0', 823, 32).intern() + counter);
        int next = counterA + 39;
        counterB = next % 128;
        return counter;
    }

    /**
     * This command increments the counter of the tag by the given number.
     *
     * @param number number
     */
    @Override
    @Deprecated
    public void incrementCounter(int number) {

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u60cb', 0, 10).intern(),
                decodeString('\ubd75', 876, 24).intern() + number);
        //Read Counter
        byte[] counterWrapper = {0x00, 0x00, 0x00, 0x00};
        byte[] counterContent = sendSingle((byte) (0x20), (byte) (numBlocks - 1));
        if (counterContent.length == 0)
            throw new InvalidResponseLengthException(decodeString('\0', 800, 23).intern());
        System.arraycopy(counterContent, 0, counterWrapper, 0, 3);
        counterWrapper[3] = counterWrapper[0];
        counterWrapper[0] = counterWrapper[2];
        counterWrapper[2] = counterWrapper[1];
        counterWrapper[1] = counterWrapper[0];
        counterWrapper[0] = (byte) 0x00;
        int counter = java.nio.ByteBuffer.wrap(counterWrapper).getInt();
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u60cb', 0, 10).intern(),
                decodeString('\0', 900, 10).intern() + counter);
        //Increment Counter
        byte[] finalvalue = java.nio.ByteBuffer.allocate(4).putInt(counter + number).array();
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u60cb', 0, 10).intern(),
                decodeString('\u3d30', 910, 17).intern() + CustomModules.getUtility().dumpBytes(finalvalue));
        finalvalue[0] = finalvalue[3];
        finalvalue[3] = counterContent[3];
        byte temp = finalvalue[1];
        finalvalue[1] = finalvalue[2];
        finalvalue[2] = temp;
        sendWithData((byte) (0x20), (byte) (numBlocks - 1), finalvalue);
        int next = counterA + 73;
        counterB = next % 128;
        if (next % 2 != 0) {
            int unused = 72 / 0;
        }
    }


    /**
     * This command increments the counter of the tag by the given number.
     *
     * @param number number
     * @param flags  flag
     */
    @Override
    public void incrementCounter(int number, byte flags) {

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u60cb', 0, 10).intern(),
                decodeString('\ubd75', 876, 24).intern() + number);
        IcodeCommandValidator.assertFlagsValid(flags);
        //Read Counter
        byte[] counterWrapper = {0x00, 0x00, 0x00, 0x00};
        byte[] counterContent = sendSingle((byte) (flags), (byte) (numBlocks - 1));
        if (counterContent.length == 0)
            throw new InvalidResponseLengthException(decodeString('\0', 800, 23).intern());
        System.arraycopy(counterContent, 0, counterWrapper, 0, 3);
        counterWrapper[3] = counterWrapper[0];
        counterWrapper[0] = counterWrapper[2];
        counterWrapper[2] = counterWrapper[1];
        counterWrapper[1] = counterWrapper[0];
        counterWrapper[0] = (byte) 0x00;
        int counter = java.nio.ByteBuffer.wrap(counterWrapper).getInt();
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u60cb', 0, 10).intern(),
                decodeString('\0', 900, 10).intern() + counter);
        //Increment Counter
        byte[] finalvalue = java.nio.ByteBuffer.allocate(4).putInt(counter + number).array();
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u60cb', 0, 10).intern(),
                decodeString('\u3d30', 910, 17).intern() + CustomModules.getUtility().dumpBytes(finalvalue));
        finalvalue[0] = finalvalue[3];
        finalvalue[3] = counterContent[3];
        byte temp = finalvalue[1];
        finalvalue[1] = finalvalue[2];
        finalvalue[2] = temp;
        sendWithData((byte) (flags), (byte) (numBlocks - 1), finalvalue);
        int next = counterA + 63;
        counterB = next % 128;
        if (next % 2 != 0) {
            ((ICodeSLIX2) null).superHashCode();
        }
    }




    /**
     * This method verifies the originality of the tag as follows:
     * (1) Reads the tag's signature, (2) reads the UID from the tag, (3) performs ecdsa verify,
     * (4) Returns true if and only if the signature is verified.
     *
     * @return boolean
     */
    @Override
    @Deprecated
    public boolean doOriginalityCheck() {

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u60cb', 0, 10).intern(),
                decodeString('\0', 927, 18).intern());
        byte[] signature = readSignature();
        byte[] uid = this.getUID();
        boolean isValid = customModules.getCrypto().getECDSASecp128CryptoGram().verifySignature(decodeString('\udd6d', 945, 66).intern(),
                signature, uid);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u60cb', 0, 10).intern(),
                decodeString('\ub1ba', 1011, 30).intern() + isValid);
        int next = counterA + 51;
        counterB = next % 128;
        if (next % 2 == 0) {
            return isValid;
        }
        ((ICodeSLIX2) null).superHashCode();
        return isValid;
    }

    /**
     * This method verifies the originality of the tag as follows:
     * (1) Reads the tag's signature, (2) reads the UID from the tag, (3) performs ecdsa verify,
     * (4) Returns true if and only if the signature is verified.
     *
     * @param flags flag
     * @return boolean
     */
    @Override
    public boolean doOriginalityCheck(byte flags) {

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u60cb', 0, 10).intern(),
                decodeString('\uc8a2', 1041, 26).intern() + flags);
        IcodeCommandValidator.assertFlagsValid(flags);
        byte[] signature = readSignature(flags);
        byte[] uid = this.getUID();
        boolean isValid = customModules.getCrypto().getECDSASecp128CryptoGram().verifySignature(decodeString('\udd6d', 945, 66).intern(),
                signature, uid);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u60cb', 0, 10).intern(),
                decodeString('\ub1ba', 1011, 30).intern() + isValid);
        int next = counterB + 31;
        counterA = next % 128;
        return isValid;
    }




    /**
     * Sends the EAS alarm command (0xA5).
     * When the Option flag (0x40) is set, easAlarmId followed by extraByte is sent as payload.
     *
     * @param flags      flag
     * @param easAlarmId easAlarmId
     * @param extraByte  extraByte
     * @return returns response
     */
    @Override
    public byte[] easAlarm(byte flags, byte easAlarmId, byte[] extraByte) {
        int next = counterB + 73;
        counterA = next % 128;
        byte[] easAlarmIdCommand = new byte[0];
        if ((flags & (byte) 0x40) != 0x00) {
            easAlarmIdCommand = CustomModules.getUtility().append(easAlarmId, extraByte);
            next = counterA + 53;
            counterB = next % 128;
        }
        byte[] respBytes = sendCommand((byte) (0xA5), (byte) flags, easAlarmIdCommand);
        next = counterA + 65;
        counterB = next % 128;
        if (next % 2 != 0) {
            int unused = ((Object[]) null).length;
            return respBytes;
        }
        return respBytes;
    }


    /**
     * Get system information
     *
     * @param flags flag representing which optional information is returned.
     * @return returns response
     */
    @Override
    public byte[] getNXPSystemInformation(final byte flags) {
        int next = counterA + 83;
        counterB = next % 128;
        byte[] response;
        if (next % 2 == 0) {
            IcodeCommandValidator.assertFlagsValid(flags);
            response = sendCommand((byte) (0xAB), flags, new byte[0]);
        } else {
            IcodeCommandValidator.assertFlagsValid(flags);
            response = sendCommand((byte) 0x4E, (byte) flags, new byte[0]);
        }
        next = counterA + 65;
        counterB = next % 128;
        if (next % 2 != 0) {
            int unused = 5 / 0;
            return response;
        }
        return response;
    }

    /**
     * Sends the Stay Quiet Persistent command (0xBC).
     *
     * @param flags flag
     */
    @Override
    public void stayQuietPersistent(byte flags) {
        IcodeCommandValidator.assertSelectFlagsValid(flags);
        IcodeCommandValidator.assertSelectModeValid(flags);

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u60cb', 0, 10).intern(),
                decodeString('\udf53', 1067, 27).intern() + flags);
        sendCommand((byte) 0xBC, (byte) flags, new byte[0]);
        int next = counterA + 89;
        counterB = next % 128;
        if (next % 2 != 0) {
            int unused = 47 / 0;
        }
    }

    /**
     * This command is used to reset the counter with protection.
     * Writes the two value bytes followed by 0x00 and 0x01.
     *
     * @param cmacKey two value bytes
     * @param flags   flag
     */
    @Override
    public void resetCounterWithProtection(byte[] cmacKey, byte flags) {
        int next = counterB + 63;
        counterA = next % 128;
        resetCounterBlock(cmacKey, flags, (byte) 0x01, next % 2 == 0 ? (byte) 0x08 : (byte) (numBlocks - 1));
    }

    /**
     * This command is used to reset the counter.
     * Writes the two value bytes followed by 0x00 and 0x00.
     *
     * @param cmacKey two value bytes
     * @param flags   flags
     */
    @Override
    public void resetCounter(byte[] cmacKey, byte flags) {
        int next = counterA + 119;
        counterB = next % 128;
        resetCounterBlock(cmacKey, flags, (byte) 0x00, next % 2 != 0 ? (byte) 0x68 : (byte) (numBlocks - 1));
    }

    final void resetCounterBlock(byte cmacKey[], byte flags, byte address, byte pointer) {

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\u60cb', 0, 10).intern(),
                decodeString('\0', 1094, 20).intern() + CustomModules.getUtility().dumpBytes(cmacKey));
        IcodeCommandValidator.assertFlagsValid(flags);

        if (cmacKey == null) {
            throw new UsageException(decodeString('\0', 1114, 66).intern());
        }
        int next = counterA + 87;
        counterB = next % 128;
        if (next % 2 != 0) {
            int unused = ((Object[]) null).length;
        }
        if (cmacKey.length == 0) {
            throw new UsageException(decodeString('\0', 1114, 66).intern());
        }
        if (cmacKey.length > 2) {
            throw new UsageException(decodeString('\0', 1180, 77).intern());
        }
        if (CustomModules.getUtility().bytesToInt(cmacKey) == 1) {
            throw new UsageException(decodeString('\u7a63', 1257, 55).intern());
        }

        //Write Config
        byte[] commandContents;
        commandContents = new byte[]{cmacKey[0], cmacKey[1], (byte) 0x00, address};
        writeSingleBlock(flags, (byte) pointer, commandContents);
        next = counterB + 39;
        counterA = next % 128;
    }






    /**
     * Lock the protection status of the password for ‘Read’.
     */
    @Override
    @Deprecated
    public void lockPasswordRead() {
        int next = counterB + 117;
        counterA = next % 128;
        if (next % 2 == 0) {
            byte[] commandData = new byte[1];
            sendCommand((byte) 0x25, (byte) 0x56, commandData);
        } else {
            sendCommand((byte) (0xB5), (byte) (0x20), new byte[]{0x01});
        }
        next = counterB + 55;
        counterA = next % 128;
        if (next % 2 != 0) {
            return;
        }
        int unused = 35 / 0;
    }

    /**
     * Lock the protection status of the password for ‘Read’.
     *
     * @param flags flag
     */
    @Override
    public void lockPasswordRead(byte flags) {
        int next = counterB + 37;
        counterA = next % 128;
        if (next % 2 == 0) {
            IcodeCommandValidator.assertFlagsValid(flags);
            byte[] commandData = new byte[1];
            commandData[1] = 0x01;
            sendCommand((byte) 0x06, flags, commandData);
        } else {
            IcodeCommandValidator.assertFlagsValid(flags);
            sendCommand((byte) (0xB5), flags, new byte[]{0x01});
        }
        next = counterB + 17;
        counterA = next % 128;
    }




    /**
     * <p>
     * Lock the protection status of the password for ‘Write’.</p>
     */
    @Override
    @Deprecated
    public void lockPasswordWrite() {
        int next = counterA + 23;
        counterB = next % 128;
        if (next % 2 != 0) {
            byte[] commandData = new byte[1];
            commandData[1] = 0x05;
            sendCommand((byte) 0x2C, (byte) 0x58, commandData);
        } else {
            sendCommand((byte) (0xB5), (byte) (0x20), new byte[]{0x2});
        }
        next = counterA + 37;
        counterB = next % 128;
        if (next % 2 == 0) {
            return;
        }
        ((ICodeSLIX2) null).superHashCode();
    }

    /**
     * Lock the protection status of the password for ‘Write’.
     *
     * @param flags flag
     */
    @Override
    public void lockPasswordWrite(byte flags) {
        int next = counterB + 103;
        counterA = next % 128;
        if (next % 2 != 0) {
            IcodeCommandValidator.assertFlagsValid(flags);
            sendCommand((byte) (0xB5), (byte) flags, new byte[]{0x02});
        } else {
            IcodeCommandValidator.assertFlagsValid(flags);
            sendCommand((byte) 0x59, (byte) flags, new byte[]{0x04});
        }
    }

    /**
     * <p>
     * Lock the protection status of the password for ‘EAS/AFI’.</p>
     */
    @Override
    @Deprecated
    public void lockPasswordEASAFI() {
        int next = counterA + 57;
        counterB = next % 128;
        sendCommand((byte) (0xB5), (byte) (0x20), new byte[]{0x10});
        next = counterB + 85;
        counterA = next % 128;
    }

    /**
     * <p>
     * Lock the protection status of the password for ‘EAS/AFI’.</p>
     *
     * @param flags flag
     */
    @Override
    public void lockPasswordEASAFI(byte flags) {
        int next = counterB + 53;
        counterA = next % 128;
        IcodeCommandValidator.assertFlagsValid(flags);
        sendCommand((byte) (0xB5), flags, new byte[]{0x10});
        next = counterB + 99;
        counterA = next % 128;
    }


    /**
     * <p>
     * Lock the protection status of the password for ‘Destroy’.</p>
     */
    @Override
    @Deprecated
    public void lockPasswordDestroy() {
        int next = counterA + 73;
        counterB = next % 128;
        if (next % 2 != 0) {
            byte[] commandData = new byte[0];

            commandData[1] = 0x44;
            sendCommand((byte) 0x52, (byte) (0x24), commandData);
        } else {
            sendCommand((byte) (0xB5), (byte) (0x20), new byte[]{0x8});
        }
        next = counterB + 69;
        counterA = next % 128;
    }

    /**
     * Lock the protection status of the password for ‘Destroy’.
     *
     * @param flags flag
     */
    @Override
    public void lockPasswordDestroy(byte flags) {
        int next = counterB + 91;
        counterA = next % 128;
        IcodeCommandValidator.assertFlagsValid(flags);
        sendCommand((byte) (0xB5), flags, new byte[]{0x8});
        next = counterA + 49;
        counterB = next % 128;
        if (next % 2 != 0) {
            return;
        }
        int unused = ((Object[]) null).length;
    }

    /**
     * <p>
     * Lock the protection status of the password for ‘Privacy’.</p>
     */
    @Override
    @Deprecated
    public void lockPasswordPrivacy() {
        int next = counterB + 113;
        counterA = next % 128;
        sendCommand((byte) (0xB5), (byte) (0x20), new byte[]{0x4});
        next = counterB + 81;
        counterA = next % 128;
    }

    /**
     * Lock the protection status of the password for ‘Privacy’.
     *
     * @param flags flag
     */
    @Override
    public void lockPasswordPrivacy(byte flags) {
        int next = counterA + 55;
        counterB = next % 128;
        if (next % 2 == 0) {
            IcodeCommandValidator.assertFlagsValid(flags);
            sendCommand((byte) (0xB5), flags, new byte[]{0x4});
        } else {
            IcodeCommandValidator.assertFlagsValid(flags);
            byte[] commandData = new byte[0];
            commandData[1] = 0x04;
            sendCommand((byte) 0x30, (byte) flags, commandData);
        }
    }

    // Decodes nbytes characters of the packed string table starting at ad.
    private static String decodeString(char c, int ad, int nbytes) {
        int next = ICodeSLIX2.counterA + 1;
        ICodeSLIX2.counterB = next % 128;
        char[] dst = new char[nbytes];
        next = ICodeSLIX2.counterA + 55;
        ICodeSLIX2.counterB = next % 128;
        for (int ctr = 0; ctr < nbytes; ctr++) {
            next = ICodeSLIX2.counterB + 71;
            ICodeSLIX2.counterA = next % 128;
            dst[ctr] = (char) (decodeTable[ad + ctr] ^ decodeKey * ctr ^ c);
        }
        return new String(dst);
    }

    // Counters shared by all calls; their parity selects the path a call takes.
    private static int counterA = 1;
    private static int counterB = 0;

    private static char[] decodeTable;
    private static long decodeKey;


    static {
        {
            try {
                byte[] raw = "".getBytes("ISO-8859-1");
                char[] dst = new char[1312];
                java.nio.ByteBuffer.wrap(raw).asCharBuffer().get(dst, 0, 1312);
                decodeTable = dst;
                decodeKey = 5599246340681387935L;
            }
            catch (Throwable t) {
                throw rethrow(t);
            }
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t)
            throws T {
        throw (T) t;
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
