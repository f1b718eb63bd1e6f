package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ILogger;

/**
 * ICODE SLIX tag commands.
 */
public class ICodeSLIX extends ApduCommandBase implements IICodeSLIX{

    ICodeSLIX(CustomModules reader_in){
        super(reader_in);
        cardType = CardType.ICodeSLIX;
        blockSize = 4;
        numBlocks = 28;
    }

    /**
	 * @deprecated
	 */
    @Override
    @Deprecated
    public byte[] getRandomNumber() {

        byte[] recvBuffer = {};

        recvBuffer = super.getRandomNumber();
        return recvBuffer;


    }

    /** Implements GetRandomNumber
     *
     * @return random number
     */
    @Override
    public byte[] getRandomNumber(byte bFlag)
    {
        byte[] recvBuffer = {};

        recvBuffer =  super.getRandomNumber(bFlag);
        return recvBuffer;


    }


    /**
     * @deprecated
     */
    @Override
    @Deprecated
    public byte[] passwordProtectEas() {

        byte[] recvBuffer = {};

        recvBuffer = super.passwordProtectEas();
        return recvBuffer ;

    }


    /** Implements PasswordProtectEas,
     * To enable 'password protected' EAS functionality.
     *
     * @return response of the tag
     */
    @Override
    public byte[] passwordProtectEas(byte bFlag)
    {
        byte[] recvBuffer = {};

        recvBuffer = super.passwordProtectEas(bFlag);
        return recvBuffer ;
    }


    /** Implements Set PasswordEAS/AFI Password,
     * Set EAS or AFI Password
     *
     * @param data new password
     * @deprecated
     */
    @Override
    @Deprecated
    public void setPasswordEASAFI(byte [] data)
    {

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\0', 0, 9).intern() , decodeString('\0', 9, 31).intern());

        byte[] sendBuffer = null;

        sendBuffer = new byte[data.length+1];
        sendBuffer[0] = 0x10;

        System.arraycopy(data, 0, sendBuffer, 1, data.length);

        sendCommand((byte) 0xB3, (byte) 0x20, sendBuffer);

    }

    /** Implements Set PasswordEAS/AFI Password,
     * Set EAS or AFI Password
     *
     * @param bFlag {@link IcodeCommandValidator}
     * @param data new password
     */
    @Override
    public void setPasswordEASAFI(byte [] data, byte bFlag)
    {

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\0', 0, 9).intern() , new StringBuilder(decodeString('\0', 9, 31).intern()).append(decodeString('\u7371', 40, 7).intern()).append(bFlag).toString());

        IcodeCommandValidator.assertPasswordFlagsValid(bFlag);
        transmitCommand((byte) 0x10, data, bFlag);
    }

    /** Implements Write PasswordEAS/AFI Password
     * Write EAS or AFI Password
     *
     * @param data new password
     * @deprecated
     */
    @Override
    @Deprecated
    public void writePasswordEASAFI(byte [] data)
    {

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\0', 0, 9).intern() , new StringBuilder(decodeString('\u13f9', 47, 30).intern()).toString());

        byte[] sendBuffer = null;

        sendBuffer = new byte[data.length+1];
        sendBuffer[0] = 0x10;

        System.arraycopy(data, 0, sendBuffer, 1, data.length);

        sendCommand((byte) 0xB4, (byte) 0x20, sendBuffer);
    }

    /** Implements Write PasswordEAS/AFI Password
     * Write EAS or AFI Password
     *
     * @param bFlag {@link IcodeCommandValidator}
     * @param data new password
     */
    @Override
    public void writePasswordEASAFI(byte [] data, byte bFlag)
    {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\0', 0, 9).intern() , new StringBuilder(decodeString('\u13f9', 47, 30).intern()).append(decodeString('\u7371', 40, 7).intern()).append(bFlag).toString());
        IcodeCommandValidator.assertPasswordFlagsValid(bFlag);
        apduExchange((byte) 0x10, data, bFlag);

    }


    /** Implements ReadMultipleBlocks
     * Read the data block from the Tag
     * @param flag {@link IcodeCommandValidator}
     * @param numOfBlocks number of blocks to be read
     * @param firstBlock user have to give first block no from where read should start to read.
     * Absolute block number(ISO-15693)
     * @return returns byte array with the data.
     */
    @Override
    public byte[] readMultipleBlocks(byte flag, int firstBlock, int numOfBlocks)
    {

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\0', 0, 9).intern() , new StringBuilder(decodeString('\0', 77, 26).intern()).append(flag).append(decodeString('\u45bb', 103, 18).intern()).append(firstBlock).append(decodeString('\0', 121, 19).intern()).append(numOfBlocks).toString());

        byte[] recvBuffer = {};
        if (!(numOfBlocks!=0))return new byte[] { 0x01,0x02 };
        // Validate the flags
        IcodeCommandValidator.assertFlagsValid(flag);

        byte[] sendBuffer = new byte[] {(byte)firstBlock,(byte)(numOfBlocks-1)};
        recvBuffer = sendCommand((byte) 0x23, flag, sendBuffer);

        return recvBuffer;
    }

    /** Implements GetMultipleBlockSecurityStatus
     * Get lock status of the data blocks.
     *
     * @param bFlag {@link IcodeCommandValidator}
     * @param numOfBlocks number of blocks
     * @param firstBlock absolute block address (ISO15693)
     * @return returns the block status for specified blocks
     */
    @Override
    public byte[] getMultipleBlockSecurityStatus(byte bFlag, int firstBlock, int numOfBlocks)
    {

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\0', 0, 9).intern() , new StringBuilder(decodeString('\0', 140, 38).intern()).append(bFlag).append(decodeString('\u45bb', 103, 18).intern()).append(firstBlock).append(decodeString('\0', 121, 19).intern()).append(numOfBlocks).toString());

        byte[] recvBuffer = {};
        // Validate the flags
        IcodeCommandValidator.assertFlagsValid(bFlag);

        byte[] sendBuffer = new byte[] {(byte)firstBlock,(byte)(numOfBlocks-1)};
        recvBuffer = sendCommand((byte) 0x2C, bFlag, sendBuffer);

        return recvBuffer;

    }


    /** Implements Set PasswordAFI,
     * Allow you to set a password to the AFI functionality of the tag.
     *
     * @return response of the tag
     * @deprecated
     */
    @Override
    @Deprecated
    public byte[] passwordProtectAFI()
    {

        byte[] recvBuffer = {};

        recvBuffer = sendCommand((byte) 0xA6, (byte) 0x60, new byte[0]);


        return recvBuffer;


    }


    /** Implements Set PasswordAFI, Allow to set an AFI password.
     * @param bFlag {@link IcodeCommandValidator}
     * @return response of the tag
     */
    @Override
    public byte[] passwordProtectAFI(byte bFlag)
    {

        byte[] recvBuffer = {};
        // Validate the flags
        IcodeCommandValidator.assertFlagsValid(bFlag);
        recvBuffer = sendCommand((byte) 0xA6, bFlag, new byte[0]);
        return recvBuffer;
    }

    /**
     * Inventory read command.
     *
     * @param  flags {@link IcodeCommandValidator}
     * @param afi afi Application Family Identifier
     * @param maskLength Mask length, no. of valid uid bits
     * @param maskValue n*8 bits partialUid(len=0-8)
     * @param totalCardCountMsb totalCardHigh
     * @param totalCardCountLsb totalCardLow
     * @return response of the tag
     */
    @Override
    public byte[] inventoryRead(byte flags, byte afi, byte maskLength, byte[] maskValue, byte totalCardCountMsb, byte totalCardCountLsb)
    {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\0', 0, 9).intern() , new StringBuilder(decodeString('\u1949', 178, 33).intern()).append(flags).append(decodeString('\ub1cf', 211, 6).intern()).append(CustomModules.getUtility().dumpBytes(maskValue)).append(decodeString('\udb35', 217, 19).intern()).append(totalCardCountMsb).append(decodeString('\ud251', 236, 18).intern()).append(totalCardCountLsb).toString());
        // Validate the flags
        IcodeCommandValidator.assertInventoryFlagsValid(flags);
        // Validate the flags
        IcodeCommandValidator.assertFlagsValid(flags);
        // Temporary variables to process the flag and command parameters.
        int iOffsetCount = 0;
        boolean  isAfiBitSet = false;

        // Check if the AFI flag is set.
        isAfiBitSet = ((flags & 0x10) != 0) ? true:false;
        byte[] sendBuffer =null;
        if(!isAfiBitSet){
            sendBuffer = new byte[1+maskValue.length];
        }else{
            sendBuffer = new byte[2+maskValue.length];
        }
        if(isAfiBitSet){
            // Update the afi value
            sendBuffer[iOffsetCount++] = afi;
        }
        if(maskLength > 0 ){
            sendBuffer[iOffsetCount++] = maskLength;
            // Update the UID mask
            System.arraycopy(maskValue, 0, sendBuffer, iOffsetCount, maskValue.length);
        }
        byte[] recvBuffer = sendCommand((byte) 0xA0, flags, CustomModules.getUtility().append(new byte[][] { sendBuffer, CustomModules.getUtility().append(totalCardCountMsb, totalCardCountLsb) }));
        return recvBuffer;
    }


    /**
     * Fast inventory read command.
     *
     * @param flags {@link IcodeCommandValidator}
     * @param afi afi Application Family Identifier
     * @param maskLength Mask length, no.of valid uid bits
     * @param maskValue n*8 bits partialUid(len=0-8)
     * @param totalCardCountMsb CardWanted_h
     * @param totalCardCountLsb CardWanted_l
     * @return response of the tag
     */
    @Override
    public byte[] fastInventoryRead(byte flags, byte afi, byte maskLength, byte[] maskValue, byte totalCardCountMsb, byte totalCardCountLsb)
    {

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\0', 0, 9).intern() , new StringBuilder(decodeString('\u1949', 178, 33).intern()).append(flags).append(decodeString('\ub1cf', 211, 6).intern()).append(CustomModules.getUtility().dumpBytes(maskValue)).append(decodeString('\udb35', 217, 19).intern()).append(totalCardCountMsb).append(decodeString('\ud251', 236, 18).intern()).append(totalCardCountLsb).toString());

        // Validate the flags
        IcodeCommandValidator.assertInventoryFlagsValid(flags);
        // Validate the flags
        IcodeCommandValidator.assertFlagsValid(flags);

        // Check if the AFI flag is set.
        boolean isAfiBitSet = false;

        isAfiBitSet = ((flags & 0x10) != 0) ? true:false;

        byte[] sendBuffer =null;
        if(!isAfiBitSet){
            sendBuffer = new byte[1+maskValue.length];
        }else{
            sendBuffer = new byte[2+maskValue.length];
        }
        int iStartCount = 0;
        if(isAfiBitSet){
            // Update the afi value
            sendBuffer[iStartCount++] = afi;
        }
        if(maskLength > 0 ){
            sendBuffer[iStartCount++] = maskLength;
            // Update the UID mask
            System.arraycopy(maskValue, 0, sendBuffer, iStartCount, maskValue.length);
        }

        byte [] recvBuffer = sendCommand((byte) 0xA1, flags, CustomModules.getUtility().append(new byte[][] { sendBuffer, CustomModules.getUtility().append(totalCardCountMsb, totalCardCountLsb) }));
        return recvBuffer;
    }


    /**
     * Locks the EAS/AFI password.
     * @deprecated
     */
    @Override
    @Deprecated
    public void lockPasswordEASAFI()
    {
        sendCommand((byte) 0xB5, (byte) 0x20, new byte[] { 0x10 });
    }

    /**
     * Locks the EAS/AFI password.
     *
     * @param bFlag {@link IcodeCommandValidator}
     */
    @Override
    public void lockPasswordEASAFI(byte bFlag)
    {
        byte [] sendBuffer = new byte[] {0x10};
        // Validate the flags
        IcodeCommandValidator.assertFlagsValid(bFlag);
        sendCommand((byte) 0xB5, bFlag, sendBuffer);
    }

    // Encoded character table, branch counters and key used by decodeString

    private static char[] encodedChars = {};
    private static int flowState = 1;
    private static int flowCounter = 0;
    private static long decodeKey = -9161940702965467487L;


    // Decodes a string from the encoded character table.
    private static String decodeString(char key, int offset, int length) {
        int recognized = flowCounter + 97;
        flowState = recognized % 128;
        int parityCheck = recognized % 2;
        char[] chars = new char[length];
        int index = 0;
        int recognized2 = flowCounter + 77;
        flowState = recognized2 % 128;
        int parityCheck2 = recognized2 % 2;
        while ((index < length ? 90 : 94) != 94) {
            int recognizedIf = flowCounter + 115;
            flowState = recognizedIf % 128;
            int ifFlag = recognizedIf % 2 == 0 ? 7 : 75;
            if (ifFlag != 7) {
                chars[index] = (char) (encodedChars[(offset + index)] ^ index * decodeKey ^ key);
                index++;
            } else {
                chars[index] = (char) ((encodedChars[(offset >> index)] & index + decodeKey) + key);
                index += 3;
            }
        }
        return new String(chars);
    }

}
