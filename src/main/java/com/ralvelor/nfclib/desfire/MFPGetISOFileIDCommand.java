/*
 * Sends a command with class 0x90, instruction 0x61 and no header data, then keeps the first eight
 * bytes of the card's reply as the ISO file ID result. Both communication modes follow the MAC
 * flag, and no authentication is needed. Each reply is logged at debug level. The log tag and
 * message prefix are rebuilt at run time by decode from the static fields that the static block
 * sets.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.util.Arrays;

class MFPGetISOFileIDCommand extends AbstractMIFAREPrimeCommand
{

	private static final String TAG = "MFPGetISOFileIDCommand";

	/**
	 * The logger is taken from the shared context when the command object is created, so that
	 * context must be set up before any instance is made.
	 */
	private final ILogger mLogger = DESFireLightContext.getInstance().getLogger();

	private byte[] isoFileIdResponse;

	@Override
	public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat aPDUFormat)
	{
        MIFAREPrimeAPDU mifarePrimeAPDU = new MIFAREPrimeAPDU((byte) 0x90, (byte) 0x61, (byte) 0, (byte) 0);

		return mifarePrimeAPDU;
	}

	@Override
	public boolean isAuthenticationRequired()
	{
		return false;
	}

	@Override
	public MFPCard.CommunicationMode getCommandCommunicationMode(boolean isMACUsedForAPDUTransmission)
	{
		if (isMACUsedForAPDUTransmission) return MFPCard.CommunicationMode.MAC;
		else return MFPCard.CommunicationMode.Plain;
	}

	@Override
	public MFPCard.CommunicationMode getResponseCommunicationMode(boolean isMACUsedForAPDUTransmission)
	{
		if (isMACUsedForAPDUTransmission) return MFPCard.CommunicationMode.MAC;
		else return MFPCard.CommunicationMode.Plain;
	}

	@Override
	public Object returnResponse()
	{
		return isoFileIdResponse;
	}

	@Override
	public void handleResponse(ResponseAPDU responseAPDU)
	{
		Error.checkForISO7816Error(responseAPDU.getResponseCode());

		byte[] responseData = responseAPDU.getResponseData();
		logDebug(decode((byte) 0, 1352788933, 4, 1544534973, (short) 71).intern() + CustomModules.getUtility().dumpBytes(responseData));
		// A reply is stored only when it has eight or more bytes, and anything past the eighth
		// byte is dropped. A null or shorter reply leaves isoFileIdResponse unchanged, which is
		// null on a fresh object, so returnResponse then yields null.
		if (responseData != null) {
			if (responseData.length >= 8)
				isoFileIdResponse = Arrays.copyOfRange(responseData, 0, 8);
        }
		setExecutionOver(true);
	}

	private void logDebug(String msg)
	{
		mLogger.log(ILogger.LogLevel.DEBUG, decode((byte) 0, 1352788937, 4, 1544534994, (short) -94).intern(), msg);
	}

    // Decodes an obfuscated string constant from the static tables.
    private static String decode(byte xorKey, int sceneTag, int actingTag, int performanceId, short realLinedId) {
        StringBuilder sb = new StringBuilder();
        // The length is actingTag plus decodeOffset. Only when that sum is -1 is the length read
        // from the table instead, and that case also moves the start index by one.
        int length = actingTag + decodeOffset;
        boolean lengthFromTable = length == -1;
        if (lengthFromTable) {
            byte[] table = byteTable;
            if (table != null) {
                length = (byte) (table[indexBias + performanceId] + decodeOffset);
            } else {
                length = (short) (shortTable[indexBias + performanceId] + decodeOffset);
            }
        }
        if (length > 0) {
            int bet = performanceId + length - 2 + indexBias + (lengthFromTable ? 1 : 0);
            // The first character is sceneTag plus charBase. Each later character adds a table
            // entry plus realLinedId, XORed with xorKey, to the previous character, and the walk
            // moves backwards through the table from index bet.
            char propmpt = (char) (sceneTag + charBase);
            sb.append(propmpt);

            for (int i = 1; i < length; i++) {
                // byteTable is used whenever it is non-null; shortTable is read only when
                // byteTable is null, and the static block assigns only byteTable.
                byte[] table = byteTable;
                short step;
                if (table != null) {
                    step = (byte) (table[bet] + realLinedId);
                } else {
                    step = (short) (shortTable[bet] + realLinedId);
                }
                bet--;
                propmpt += step ^ xorKey;
                sb.append(propmpt);
            }
        }
        return sb.toString();
    }

	static {
		// The static block runs once when the class loads, before any decode call, and assigns the
		// fields declared below it.
		MFPGetISOFileIDCommand.charBase = -1352788860;
		MFPGetISOFileIDCommand.decodeOffset = 18;
		MFPGetISOFileIDCommand.indexBias = -1544534973;
		MFPGetISOFileIDCommand.byteTable = new byte[] {};
	}

	private static byte[] byteTable;

	private static short[] shortTable;

	private static int indexBias;

	private static int charBase;

	private static int decodeOffset;
}
