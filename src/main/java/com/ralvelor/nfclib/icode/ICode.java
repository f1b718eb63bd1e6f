/*
 * Implements card commands for ICode-family cards. Each public command checks its flag byte
 * through IcodeCommandValidator. It then calls sendCommand, which builds a frame from the flag,
 * the command code, an optional manufacturer byte, the UID when addressed, and the parameters. The
 * frame goes out through the transceive module, and checkResponse strips or rejects the status
 * byte of the reply. On top of addressed single-block reads and writes, formatT5T, writeNDEF and
 * readNDEF write and parse a capability container in block 0 followed by an NDEF TLV. The
 * constructor reads system information to set two option flags, while the card type arrives later
 * through setmType and selects the analytics event, description and memory size. Every log and
 * exception text comes from decodeString, so the static character table must be filled before any
 * other static initializer runs.
 */
package com.ralvelor.nfclib.icode;

import static com.ralvelor.nfclib.interfaces.ILogger.LogLevel.DEBUG;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.analytics.AnalyticsTracker;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.exceptions.PICCException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.ndef.INdefMessage;
import com.ralvelor.nfclib.ndef.NdefMessageWrapper;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public class ICode implements IICode {

	/**
	 * Table holding the encoded strings of this class.
	 */
	private static char[] charTable;
	/**
	 * Mask that decodeString multiplies by each character's position; loadCharTable sets it
	 * together with charTable.
	 */
	private static long xorKey;
	/**
	 * Tag passed with every log call of this class.
	 */
	private static final String TAG;

	static {
		// Static blocks run in textual order, so this call has to stay in the first one: TAG and
		// every map below call decodeString, which reads charTable and xorKey.
		loadCharTable();
		TAG = decodeString('\0', 0, 5).intern();
	}
	
	/**
	 * The {@link CustomModules} object.
	 */
	CustomModules customModules;
	
	/**
	 * UID of the card.
	 */
	byte[] uid = null;
	
	/**
	 * Set when bit 0 of the system information flags is set.
	 */
	private boolean hasOption1 = false;
	
	/**
	 * Set when bit 1 of the system information flags is set.
	 */
	private boolean hasOption2 = false;
	
	/**
	 * Size of Block in bytes.
	 */
	int blockSize = 0;
	
	/**
	 * Number of blocks.
	 */
	int numBlocks = 0;

	/**
	 * Block offset used when reading NDEF data.
	 */
	private int blockIndex = 0;
	
	/**
	 * {@link CardType} of the card connected.
	 */
	CardType cardType;
	
	/**
	 * Messages indexed by the error code that the tag returns when its error
	 * flag is set.
	 */
	private static final Map<Byte, String> tagNames = new HashMap<Byte, String>();

	static {
		// Keys are the error code in byte 1 of a reply whose byte 0 is 0x01. checkResponse throws
		// a PICCException with the mapped text, and codes missing here get a fixed message
		// instead.
		tagNames.put((byte) 0x01, decodeString('\u8210', 4111, 70).intern());
		tagNames.put((byte) 0x02, decodeString('\uae22', 4181, 68).intern());
		tagNames.put((byte) 0x03, decodeString('\0', 4249, 28).intern());
		tagNames.put((byte) 0x0F, decodeString('\0', 4277, 14).intern());
		tagNames.put((byte) 0x10, decodeString('\0', 4291, 53).intern());
		tagNames.put((byte) 0x11, decodeString('\0', 4344, 70).intern());
		tagNames.put((byte) 0x12, decodeString('\u4cc4', 4414, 64).intern());
		tagNames.put((byte) 0x13, decodeString('\0', 4478, 52).intern());
		tagNames.put((byte) 0x14, decodeString('\0', 4530, 48).intern());
	}

	/**
	 * EnumMap of CardType against their respective ICode Type
	 */
	private static final EnumMap<CardType, String> descriptions = new EnumMap<CardType, String>(
			CardType.class);

	static {
		// getDeliveryType looks up the current card type here; a type without an entry, such as
		// UnknownCard, gives null.
		descriptions.put(CardType.ICodeSLI, decodeString('\u2c34', 4578, 8).intern());
		descriptions.put(CardType.ICodeSLIL, decodeString('\0', 4586, 8).intern());
		descriptions.put(CardType.ICodeSLIS, decodeString('\u65bd', 4594, 8).intern());
		descriptions.put(CardType.ICodeSLIX, decodeString('\0', 4602, 8).intern());
		descriptions.put(CardType.ICodeSLIXL, decodeString('\ubb76', 4610, 8).intern());
		descriptions.put(CardType.ICodeSLIXS, decodeString('\u4de7', 4618, 8).intern());
		descriptions.put(CardType.ICodeSLIX2, decodeString('\0', 4626, 8).intern());
		descriptions.put(CardType.ICodeDNA, decodeString('\0', 4634, 9).intern());
	}

	/**
	 * EnumMap of CardType against their respective memory size
	 */
	private static final EnumMap<CardType, Integer> memorySizes = new EnumMap<CardType, Integer>(
			CardType.class);
	
	static {
		// getCardDetails and getTotalMemory read these values; a type without an entry yields null
		// from the map.
		memorySizes.put(CardType.ICodeSLI, 0x70);
		memorySizes.put(CardType.ICodeSLIL, 0x20);
		memorySizes.put(CardType.ICodeSLIS, 0xA0);
		memorySizes.put(CardType.ICodeSLIX, 0x70);
		memorySizes.put(CardType.ICodeSLIXL, 0x20);
		memorySizes.put(CardType.ICodeSLIXS, 0xA0);
		memorySizes.put(CardType.ICodeSLIX2, 0x13C); // 316
		memorySizes.put(CardType.ICodeDNA, 0xFC); // 252
	}
	
	ICode(CustomModules customModules) {
		
		// Stored first, because readPage, getReader and every log call below go through this
		// field.
		this.customModules = customModules;
		// uid is null at this point because the field initializer has just run, so the UID is
		// taken from the reader's protocol details.
		if (uid == null) {
			uid = customModules.getTransceive().getReader().getProtocolDetails().uid;
		}
		try {
			customModules.getLogger().log(DEBUG, TAG, decodeString('\u4d30', 5, 20).intern());
			customModules.getLogger().log(DEBUG, TAG, decodeString('\u289e', 25, 26).intern());
			byte[] sysinfo = null;
			try {
				// Flag 0x02 has bit 5 clear, so no UID is appended. Command 0x2B goes through
				// checkResponse, which removes the status byte and leaves the information-flags
				// byte at index 0.
				sysinfo = readPage((byte) 0x02);
				// The reader is closed as soon as the system information has arrived, before the
				// flags are parsed.
				getReader().close();
				customModules.getLogger().log(DEBUG, TAG, decodeString('\0', 51, 16).intern()
						+ CustomModules.getUtility().dumpBytes(sysinfo));
				customModules.getLogger().log(DEBUG, TAG, CustomModules.getUtility().dumpHex(sysinfo,
						decodeString('\0', 1912, 29).intern(), decodeString('\ue49c', 130, 1).intern()));
				if (sysinfo != null) {
					customModules.getLogger().log(DEBUG, TAG, CustomModules.getUtility().dumpHex(
							new byte[] { sysinfo[0] }, decodeString('\0', 1941, 15).intern(),
							decodeString('\ue49c', 130, 1).intern()));
					// Bits 0 and 1 of the information-flags byte drive hasOption1 and hasOption2;
					// for example, 0x0F sets both and 0x01 only the first.
					if ((sysinfo[0] & (1 << 0)) != 0) {
						hasOption1 = true;
					} else {
						hasOption1 = false;
					}
					if ((sysinfo[0] & (1 << 1)) != 0) {
						hasOption2 = true;
					} else {
						hasOption2 = false;
					}
				}
			} catch (final RuntimeException e) {
				// A failed read is only logged, so construction still completes and both option
				// flags keep their initial false.
				customModules.getLogger().log(
						DEBUG, TAG, decodeString('\ud8de', 67, 12).intern() + e.getMessage(), e);
			}
		} catch (final NxpNfcLibException e) {
			customModules.getLogger().log(DEBUG, TAG, decodeString('\0', 79, 31).intern() + e.getMessage(), e);
		}
		// This constructor does not set numBlocks or blockSize, so these lines log whatever the
		// fields hold at this point.
		customModules.getLogger().log(DEBUG, TAG, CustomModules.getUtility().dumpHex(uid,
				decodeString('\u3f43', 110, 20).intern(), decodeString('\ue49c', 130, 1).intern()));
		customModules.getLogger().log(DEBUG, TAG, CustomModules.getUtility().dumpHex((byte) 0xFF,
				decodeString('\0', 131, 22).intern()));
		customModules.getLogger().log(DEBUG, TAG, decodeString('\0', 153, 25).intern() + numBlocks);
		customModules.getLogger().log(DEBUG, TAG, decodeString('\u8e9c', 178, 25).intern() + blockSize);
		customModules.getLogger().log(DEBUG, TAG, decodeString('\0', 203, 29).intern() + hasOption1);
		customModules.getLogger().log(DEBUG, TAG, decodeString('\0', 232, 29).intern() + hasOption2);
		// The type starts as UnknownCard; setmType has to be called before the type-based lookups
		// in getCardDetails, getDeliveryType and getTotalMemory return values.
		cardType = CardType.UnknownCard;

	}
	
	/**
	 * @return the connected reader object
	 */
	@Override
	public IReader getReader() {
		return customModules.getTransceive().getReader();
	}
	
	/**
	 * Method to obtain the card details.
	 */
	@Override
    public IICodeBase.CardDetails getCardDetails() {
        
    	IICodeBase.CardDetails cardDetails = new IICodeBase.CardDetails();
        
        // The description and the memory size both depend on the type set through setmType.
        cardDetails.deliveryType = getDeliveryType();
        
        cardDetails.cardName = cardType.getTagName();
        
        cardDetails.userMemory = memorySizes.get(getType());
        
        // Flag 0x20 sets bit 5, so this system information request is addressed with the stored
        // UID.
        cardDetails.cardSystemInfo = getSystemInfo((byte) 0x20);
        
        // The vendor ID is a fixed value and is not read from the UID.
        cardDetails.vendorID = 4;
        
        cardDetails.cardType = getType();
        
        final ProtocolDetails details = getReader().getProtocolDetails();
        
        // Protocol fields are copied only when the reader reports details; otherwise they keep the
        // defaults of a new CardDetails.
        if(details!= null){
            cardDetails.uid = details.uid;
            cardDetails.maxTranscieveLength = details.maxTransceiveLength;
            cardDetails.dsfid = details.dsfid;
            cardDetails.nfcVResponseFlags = details.nfcVResponseFlags;
        }
        
        return cardDetails;
    }
    

	/**
	 * Builds a request from flags, command and parameters, sends it to the
	 * card and checks the response.
	 * 
	 * @param cmd
	 *            the command code.
	 * @param flag
	 *            the request flags.
	 * @param parameters
	 *            the command parameters.
	 * @return the response from the command.
	 */
	final byte[] sendCommand(byte cmd, byte flag, byte[] parameters) {
		customModules.getLogger().log(DEBUG, TAG, decodeString('\0', 261, 30).intern()
				+ String.format(decodeString('\0', 291, 4).intern(), cmd)
				+ decodeString('\u95b2', 295, 10).intern() + String.format(decodeString('\0', 291, 4).intern(), flag)
				+ decodeString('\uce71', 305, 9).intern()
				+ CustomModules.getUtility().dumpBytes(parameters));
		// Every frame starts with the flag at index 0 and the command at index 1, so apduIdx
		// begins at 2 and marks where the next part goes.
		boolean addressed = false, inventoryRead = false;
		byte[] apdu;
		int apduIdx = 2;

		// Commands 0xA0 to 0xDF carry the IC manufacturer code after the command byte.
		if ((cmd & 0xFF) >= 0xA0 && (cmd & 0xFF) < 0xE0) {
			inventoryRead = true;
		}

		// The manufacturer byte takes index 2, which moves the UID and the parameters one byte
		// further.
		if (inventoryRead) {
			apduIdx++;
		}
		// The UID is added when the address flag is set and the inventory flag is not.
		if ((flag & (1 << 2)) == 0 && (flag & (1 << 5)) != 0) {
			addressed = true;
		}
		// Example: cmd 0x20, flag 0x20, an 8-byte UID and parameters {0x05} give an 11-byte frame
		// of 0x20, 0x20, the eight UID bytes, then 0x05.
		if (addressed) {
			apdu = new byte[uid.length + apduIdx + parameters.length];
		} else {
			apdu = new byte[parameters.length + apduIdx];
		}
		apdu[0] = flag;
		apdu[1] = cmd;
		if (inventoryRead) {
			customModules.getLogger().log(DEBUG, TAG, new StringBuilder().append(decodeString('\0', 314, 44).intern())
					.append(CustomModules.getUtility().dumpHex(uid, "", ""))
					.toString());
			// The manufacturer byte is index 6 of the stored UID, the same byte isNXP tests. With
			// cmd 0xA2, flag 0x20 and no parameters, the frame is 0x20, 0xA2, uid[6], then the
			// UID.
			apdu[2] = uid[6];
		}
		if (addressed) {
			// The UID is copied in its stored order, and apduIdx then moves past it so the
			// parameters follow directly.
			System.arraycopy(uid, 0, apdu, apduIdx, uid.length);
			customModules.getLogger().log(DEBUG, TAG,
					new StringBuilder().append(decodeString('\0', 358, 30).intern())
					.append(CustomModules.getUtility().dumpHex(uid, "", ""))
					.toString());
			apduIdx = apduIdx + uid.length;
		}
		customModules.getLogger().log(DEBUG, TAG, decodeString('\0', 388, 24).intern() + parameters.length);
		// parameters must not be null, since its length is read above; an empty array adds nothing
		// to the frame.
		if (parameters.length > 0) {
			System.arraycopy(parameters, 0, apdu, apduIdx, parameters.length);
		}
		customModules.getLogger().log(DEBUG, TAG, CustomModules.getUtility().dumpHex(apdu,
				decodeString('\0', 412, 14).intern(), decodeString('\ue49c', 130, 1).intern()));
		// The raw reply still has its status byte at index 0 here.
		final byte[] response = transceive(apdu);
		customModules.getLogger().log(DEBUG, TAG, CustomModules.getUtility().dumpHex(response,
				decodeString('\0', 426, 14).intern(), decodeString('\ue49c', 130, 1).intern()));
		// Only command 0x02 skips checkResponse and returns the reply as received. Every other
		// command goes through checkResponse, which throws on an error reply.
		if (cmd != (byte) 0x02) {
			return checkResponse(response);
		} else {
			return response;
		}
	}

	/**
	 * @param tagCommand
	 * @return the response of the card
	 */
	@Override
	public byte[] transceive(byte[] tagCommand) {
		// Sends the frame unchanged and returns the reply with its status byte; unlike
		// sendCommand, nothing is checked here.
		return customModules.getTransceive().apduExchange(tagCommand);
	}
	
	/**
	 * @param Flag
	 * @param command
	 * @param afi
	 * @param mask
	 *
	 */
	@Override
	public byte[] inventory(byte Flag, byte command, byte afi, byte[] mask) {
		return inventoryFrame(Flag, command, afi, mask);
	}
	
	/**
	 * Low level method used to send an Inventory frame built from the flags,
	 * the command byte, the AFI and the mask value.
	 */
	private byte[] inventoryFrame(byte Flag, byte command, byte afi, byte[] mask) {
		customModules.getLogger().log(DEBUG, TAG, decodeString('\uaa68', 440, 17).intern() + Flag
				+ decodeString('\u42c7', 457, 7).intern() + command + decodeString('\u34b1', 464, 13).intern() + afi
				+ decodeString('\0', 477, 7).intern()
				+ CustomModules.getUtility().dumpBytes(mask));

		byte[] parameters;
		int parameterCount = 0;
		// Both validators run before the parameters are built, so an invalid flag byte throws
		// before anything is sent.
		IcodeCommandValidator.assertInventoryFlagsValid(Flag);

		IcodeCommandValidator.assertFlagsValid(Flag);
		
		// Bit 4 of the flag decides whether a command byte leads the parameters; parameterCount
		// then also gives the index of the AFI.
		if ((Flag & (1 << 4)) != 0) {
			parameterCount++;
		}

		// With flag bit 4 set, the command byte comes before the AFI.
		if (parameterCount != 1) {
			parameters = new byte[1 + mask.length];
		} else {
			parameters = new byte[2 + mask.length];
			parameters[0] = command;
		}

		// A zero AFI leaves the AFI slot and all mask slots at zero, because the mask is copied
		// only in this branch. Example: bit 4 set, command 0x10, afi 0x07 and mask {0xAA} give
		// parameters 0x10, 0x07, 0xAA.
		if (afi != 0) {
			parameters[parameterCount] = afi;
			System.arraycopy(mask, 0, parameters, parameterCount + 1, mask.length);
		}
		
		// Inventory is command 0x01; sendCommand adds the UID only when bit 2 of the flag is clear
		// and bit 5 is set.
		byte[] r = sendCommand((byte) 0x01, Flag, parameters);
		return r;
	}

	/**
	 * Checks the response for any errors. A possible error byte is always the
	 * first in the response.
	 *
	 * @param response
	 * @return the checked response, without the possible error-byte.
	 */
	private byte[] checkResponse(byte[] response) {
		byte[] checkedResponse;
		// A null reply throws InvalidResponseLengthException instead of returning.
		if (response == null) {
			
			customModules.getLogger().log(DEBUG, TAG, decodeString('\u2e83', 484, 16).intern());
			throw new InvalidResponseLengthException(decodeString('\0', 500, 46).intern());
		} else if ((response[0] & 0xFF) == 0x01) { // error flag set, second byte is the error code
			// Known error codes throw a PICCException carrying the mapped text and unknown codes
			// throw one with a fixed text, so callers never receive an error reply as data.
			if (tagNames.containsKey(response[1])) {
				customModules.getLogger().log(DEBUG, TAG, decodeString('\0', 546, 10).intern()
						+ tagNames.get(response[1]));
				throw new PICCException(decodeString('\0', 546, 10).intern() + tagNames.get(response[1]));
			} else {
				throw new PICCException(decodeString('\0', 556, 31).intern());
			}
		} else if (response.length > 1){
			// Dropping index 0 removes the status byte, so 00 E1 40 28 00 becomes E1 40 28 00; a
			// single-byte reply is returned as it came.
			checkedResponse = Arrays.copyOfRange(response, 1, response.length);
		}else{
			checkedResponse = response;
		}
		
		return checkedResponse;
	}
	
	/**
	 * The Stay Quiet command is sent in address (device specific) mode. This
	 * command does not generate a response. After the reception of the command,
	 * the TAG stays quiet and enters “Quiet” state
	 */
    @Override
    public void stayQuiet(byte flag) {
        customModules.getLogger().log(DEBUG, TAG, decodeString('\0', 587, 17).intern() + flag);

		// The select validators run here, so any flag byte rejected for Select is rejected for
		// Stay Quiet too.
		IcodeCommandValidator.assertSelectFlagsValid(flag);
		IcodeCommandValidator.assertSelectModeValid(flag);
		/*
		 * Note that Response is not checked as we may not get the expected
		 * answer of Error flag 0x01
		 */
		final byte[] parameters = new byte[0];
		sendCommand((byte) 0x02, flag, parameters);
	}
	
	/**
	 * Sends a Read Single Block command.
	 * 
	 * @param flag
	 *            the request flags
	 * @param blockNumber
	 *            the block to read
	 * @return the block data
	 */
	final byte[] sendSingle(byte flag, byte blockNumber) {
		customModules.getLogger().log(DEBUG, TAG, decodeString('\0', 604, 23).intern() + flag
				+ decodeString('\uee38', 627, 11).intern() + blockNumber);
		// The block number is the only parameter; with flag 0x20 the UID follows the command,
		// which makes the request addressed.
		final byte[] resParams = new byte[] { blockNumber };
		return sendCommand((byte) 0x20, flag, resParams);
	}
	
	/**
	 * @param flag
	 * @param blockNumber
	 * @return the block data
	 */
	@Override
	public byte[] readSingleBlock(byte flag, byte blockNumber) {
		customModules.getLogger().log(DEBUG, TAG, decodeString('\uafba', 638, 24).intern() + flag
				+ decodeString('\u144c', 662, 12).intern() + blockNumber);
		// One analytics event is sent per listed ICode type; UnknownCard and any other type send
		// none, and the read happens either way.
		if (cardType == CardType.ICodeSLI) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\0', 674, 64).intern());
		} else if (cardType == CardType.ICodeSLIL) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\u309e', 738, 65).intern());
		} else if (cardType == CardType.ICodeSLIS) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\0', 803, 65).intern());
		} else if (cardType == CardType.ICodeSLIX) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\0', 868, 65).intern());
		} else if (cardType == CardType.ICodeSLIX2) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\u7454', 933, 66).intern());
		} else if (cardType == CardType.ICodeSLIXL) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\u9e1c', 999, 66).intern());
		} else if (cardType == CardType.ICodeSLIXS) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\u5c18', 1065, 66).intern());
		} else if (cardType == CardType.ICodeDNA) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\ubedf', 1131, 64).intern());
		}
		
		// Validation comes after the analytics event, so an invalid flag still records an event
		// before it throws.
		IcodeCommandValidator.assertFlagsValid(flag);
		return sendSingle(flag, blockNumber);
	}
	
	/**
	 * Sends a Write Single Block command.
	 */
	final void sendWithData(byte flag, byte blockNumber, byte[] parameters) {
		customModules.getLogger().log(DEBUG, TAG, decodeString('\0', 1195, 24).intern() + flag
				+ decodeString('\u9d7a', 1219, 10).intern() + blockNumber + decodeString('\0', 1229, 6).intern()
				+ CustomModules.getUtility().dumpBytes(parameters));
		// The array is one byte longer than blockSize, with the block number first and then the
		// data. Shorter data leaves trailing zeros, and longer data makes arraycopy throw
		// IndexOutOfBoundsException.
		final byte[] resParams = new byte[blockSize + 1];
		resParams[0] = blockNumber;
		System.arraycopy(parameters, 0, resParams, 1, parameters.length);
		// Command 0x21 goes through checkResponse, so an error reply throws and a success reply is
		// discarded.
		sendCommand((byte) 0x21, flag, resParams);
	}
	
	
	/**
	 * @param flag
	 * @param blockNumber
	 * @param data
	 */
	@Override
	public void writeSingleBlock(byte flag, byte blockNumber, byte[] data) {
		customModules.getLogger().log(DEBUG, TAG, decodeString('\0', 1195, 24).intern() + flag
				+ decodeString('\u9d7a', 1219, 10).intern() + blockNumber + decodeString('\0', 1229, 6).intern()
				+ CustomModules.getUtility().dumpBytes(data));
		// Analytics per type works as in readSingleBlock; the data length is not checked here,
		// unlike in writeBlock.
		if (cardType == CardType.ICodeSLI) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\0', 1235, 65).intern());
		} else if (cardType == CardType.ICodeSLIL) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\0', 1300, 66).intern());
		} else if (cardType == CardType.ICodeSLIS) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\0', 1366, 66).intern());
		} else if (cardType == CardType.ICodeSLIX) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\u7a97', 1432, 66).intern());
		} else if (cardType == CardType.ICodeSLIX2) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\u9cf1', 1498, 67).intern());
		} else if (cardType == CardType.ICodeSLIXL) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\u2ee3', 1565, 67).intern());
		} else if (cardType == CardType.ICodeSLIXS) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\u658e', 1632, 67).intern());
		} else if (cardType == CardType.ICodeDNA) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\uf99e', 1699, 65).intern());
		}
		
		IcodeCommandValidator.assertFlagsValid(flag);
		sendWithData(flag, blockNumber, data);
	}
	
	
	/**
	 * @param flag
	 * @param blockNumber
	 * @return the response of the card
	 */
	@Override
	public byte[] lockBlock(byte flag, byte blockNumber) {
		customModules.getLogger().log(DEBUG, TAG, decodeString('\uab07', 1764, 17).intern() + flag
				+ decodeString('\u9d7a', 1219, 10).intern() + blockNumber);
		
		IcodeCommandValidator.assertFlagsValid(flag);
		// Command 0x22 takes the block number as its only parameter, and the checked reply without
		// its status byte is returned.
		return sendCommand((byte) 0x22, flag, new byte[] { blockNumber });
	}
	
	
	@Override
	public void select(byte flag) {
		customModules.getLogger().log(DEBUG, TAG, decodeString('\u4f1c', 1781, 14).intern() + flag);
		// Same validators as stayQuiet, applied before anything is sent.
		IcodeCommandValidator.assertSelectFlagsValid(flag);
		IcodeCommandValidator.assertSelectModeValid(flag);
		/*
		 * Note that Response is not checked as we may not get the expected
		 * answer of Error flag 0x01
		 */
		final byte[] parameters = new byte[0];
		// Command 0x25 goes through checkResponse in sendCommand, so an error reply throws.
		sendCommand((byte) 0x25, flag, parameters);
	}
	
	
	@Override
	public void resetToReady(byte Flag) {
		customModules.getLogger().log(DEBUG, TAG, decodeString('\0', 1795, 20).intern() + Flag);
		IcodeCommandValidator.assertFlagsValid(Flag);
		final byte[] parameters = new byte[0];
		// Command 0x26 carries no parameters; with bit 5 set, the UID alone follows the command.
		sendCommand((byte) 0x26, Flag, parameters);
	}
	
	
	@Override
	public void writeAFI(byte flag, byte afi) {
		customModules.getLogger().log(DEBUG, TAG, decodeString('\u4f5c', 1815, 16).intern() + flag
				+ decodeString('\0', 1831, 5).intern() + afi);
		IcodeCommandValidator.assertFlagsValid(flag);
		// The AFI is the single parameter byte of command 0x27.
		final byte[] parameters = new byte[1];
		parameters[0] = afi;
		sendCommand((byte) 0x27, flag, parameters);
	}
	
	
	@Override
	public void lockAFI(byte flag) {
		customModules.getLogger().log(DEBUG, TAG, decodeString('\uf994', 1836, 15).intern() + flag);
		IcodeCommandValidator.assertFlagsValid(flag);
		final byte[] parameters = new byte[0];
		sendCommand((byte) 0x28, flag, parameters);
	}
	
	
	@Override
	public void writeDSFID(byte flag, byte dsfid) {
		customModules.getLogger().log(DEBUG, TAG, decodeString('\u6e79', 1851, 18).intern() + flag
				+ decodeString('\u6252', 1869, 7).intern() + dsfid);
		IcodeCommandValidator.assertFlagsValid(flag);
		// The DSFID is the single parameter byte of command 0x29.
		final byte[] parameters = new byte[1];
		parameters[0] = dsfid;
		sendCommand((byte) 0x29, flag, parameters);
	}
	
	
	/**
	 * Similar to Lock AFI, but for DSFID
	 */
	@Override
	public void lockDSFID(byte flag) {
		customModules.getLogger().log(DEBUG, TAG, decodeString('\u104b', 1876, 17).intern() + flag);
		IcodeCommandValidator.assertFlagsValid(flag);
		final byte[] parameters = new byte[0];
		sendCommand((byte) 0x2A, flag, parameters);
	}
	
	
	/**
	 * Retrieves the Systeminfo from the Tag.
	 */
	@Override
	public byte[] getSystemInfo(byte flag) {
		// This is the same request the constructor sends with flag 0x02; the returned array starts
		// with the information-flags byte because the status byte has been stripped.
		return readPage(flag);
	}

	private byte[] readPage(byte flag) {
		customModules.getLogger().log(DEBUG, TAG, decodeString('\ua0e6', 1893, 19).intern() + flag);
		IcodeCommandValidator.assertFlagsValid(flag);
		// Command 0x2B takes no parameters; with bit 5 of the flag set, the UID is appended.
		return sendCommand((byte) 0x2B, flag, new byte[0]);
	}
	
	/**
	 * @return blocksize
	 */
	@Override
	public int getBlocksize() {
		return blockSize;
	}

	/**
	 * @return the amount of blocks on the tag
	 */
	@Override
	public int getNumBlocks() {
		// No method of this class assigns numBlocks, yet formatT5T, writeNDEF, readNDEF and clear
		// all size their work from this value.
		return numBlocks;
	}
	
	
	/**
	 * the command will set the corresponding block’s EAS bit, (i.e. EAS-
	 * Enabled).
	 * @param flag
	 */
	@Override
	public void setEAS(byte flag) {
		customModules.getLogger().log(DEBUG, TAG, decodeString('\0', 1956, 14).intern() + flag);
		IcodeCommandValidator.assertFlagsValid(flag);
		final byte[] parameters = new byte[0];
		// 0xA2 lies in the 0xA0 to 0xDF range, so sendCommand inserts uid[6] right after the
		// command byte.
		sendCommand((byte) 0xa2, flag, parameters);
	}
	
	@Override
	@Deprecated
	public void resetEAS() {
		// Uses the fixed flag 0x20 without validation, which gives an addressed frame with both
		// the manufacturer byte and the UID.
		sendCommand((byte) 0xa3, (byte) 0x20, new byte[0]);
	}

	@Override
	public void resetEAS(byte flag) {
		IcodeCommandValidator.assertFlagsValid(flag);
		final byte[] parameters = new byte[0];
		sendCommand((byte) 0xa3, flag, parameters);
	}
	
	@Override
	@Deprecated
	public void lockEAS() {
		sendCommand((byte) 0xa4, (byte) 0x20, new byte[0]);
	}
	
	@Override
	public void lockEAS(byte flag) {
		IcodeCommandValidator.assertFlagsValid(flag);
		sendCommand((byte) 0xa4, flag, new byte[0]);
	}

	@Override
	@Deprecated
	public byte[] easAlarm() {
		// The alarm reply is returned without its status byte.
		byte[] response = sendCommand((byte) 0xa5, (byte) 0x20, new byte[0]);
		return response;
	}
	
	@Override
	public byte[] easAlarm(byte flag) {
		byte[] response;
		IcodeCommandValidator.assertFlagsValid(flag);
		response = sendCommand((byte) 0xa5, flag, new byte[0]);
		return response;
	}
	


	/**
	 * Reads a single block with the address flag set.
	 * 
	 * @param blockNumber
	 *            The block to be read from.
	 * @return Block data.
	 */
	private byte[] readBlock(int blockNumber) {
		// Negative numbers are rejected; the byte cast below keeps only the low eight bits, so 300
		// is sent as 44.
		if (blockNumber < 0) {
			throw new UsageException(decodeString('\0', 1970, 52).intern());
		}
		customModules.getLogger().log(DEBUG, TAG, decodeString('\u52eb', 2022, 14).intern() + blockNumber);

		// Flag 0x20 makes every helper read addressed to the stored UID.
		return sendSingle((byte) 0x20, (byte) blockNumber);
	}
	
	/**
	 * Writes a single block with the address flag set.
	 */
	private void writeBlock(int blockNumber, byte[] data) {
		// Data must match blockSize exactly. formatT5T and writeNDEF pass four-byte arrays, so
		// they only get past this check when blockSize is 4.
		if ((int) data.length != this.blockSize) {
			throw new UsageException(
					decodeString('\0', 2036, 59).intern() + blockSize);
		} else if (blockNumber < 0) {
			throw new UsageException(decodeString('\0', 1970, 52).intern());
		}

		sendWithData((byte) 0x20, (byte) blockNumber, data);
	}
	
	/**
	 * @return UID value
	 */
	@Override
	public byte[] getUID() {
		return uid;
	}
	
	/**
	 * @return true if the tag is from nxp otherwise false
	 */
	@Override
	public boolean isNXP() {
		// True exactly when byte 6 of the UID equals 0x04; a UID shorter than seven bytes throws
		// ArrayIndexOutOfBoundsException here.
		if ((getUID()[6] == 0x04) == true) {
			return true;
		}
		return false;
	}
	
	public void setmType( CardType cardType ){
		// This is the only setter of cardType; the analytics branches, clear, the capacity rules
		// in writeNDEF and the map lookups all read the value set here.
		this.cardType = cardType;
	}
	
	@Override
	public void formatT5T(){
		// Block 0 is read first and must have the low two bits of its byte 1 clear; otherwise
		// UsageException is thrown before anything is written.
		checkConfig();
		byte[] block;

		// Half the block count becomes the container size byte, so 80 blocks give 40 (0x28).
		final int ccMemorySize = getNumBlocks()/2;
		customModules.getLogger().log(DEBUG, TAG, decodeString('\uf616', 2095, 13).intern() + getNumBlocks());
		customModules.getLogger().log(DEBUG, TAG, decodeString('\uc9ad', 2108, 10).intern() + ccMemorySize);

		// Above 255 blocks the size no longer fits in one byte. Block 0 then starts with 0xE2 and
		// a zero size byte, and block 1 carries the size in two bytes, written in the reverse of
		// intToBytes' order. The NDEF area starts at block 2.
		if (getNumBlocks() > 255) {
			final byte[] mOptionByte = CustomModules.getUtility().intToBytes(ccMemorySize, 2);
			customModules.getLogger().log(DEBUG, TAG, decodeString('\u5f5c', 2118, 13).intern() + ccMemorySize);
			customModules.getLogger().log(DEBUG, TAG, decodeString('\0', 2131, 16).intern()
					+ CustomModules.getUtility().byteToHexString(new byte[] { (byte) 0xE2, (byte) 0x40, 0x00, 0x00 }));
			writeBlock(0, new byte[] { (byte) 0xE2, (byte) 0x40, 0x00, 0x00 });
			customModules.getLogger().log(DEBUG, TAG, decodeString('\uca4e', 2147, 16).intern()
					+ CustomModules.getUtility().byteToHexString(
							new byte[] { 0x00, (byte) 0x00, mOptionByte[1], mOptionByte[0] }));
			writeBlock(1, new byte[] { 0x00, (byte) 0x00, mOptionByte[1], mOptionByte[0] });
			// 0x03 0x00 is an empty NDEF TLV and 0xFE the terminator; the block after it is
			// zeroed.
			block = new byte[] { 0x03, 0x00, (byte) 0xFE, 0x00 };
			final byte[] block3 = new byte[] { 0x00, 0x00, 0x00, 0x00 };
			customModules.getLogger().log(DEBUG, TAG, decodeString('\uab1c', 2163, 16).intern()
					+ CustomModules.getUtility().byteToHexString(block));
			writeBlock(2, block);
			customModules.getLogger().log(DEBUG, TAG, decodeString('\0', 2179, 16).intern()
					+ CustomModules.getUtility().byteToHexString(block3));
			writeBlock(3, block3);
		} else {
			customModules.getLogger().log(DEBUG, TAG, decodeString('\0', 2131, 16).intern()
					+ CustomModules.getUtility().byteToHexString(
							new byte[] { (byte) 0xE1, (byte) 0x40, (byte) ccMemorySize, (byte) 0x00 }));
			// With 80 blocks, block 0 becomes E1 40 28 00, block 1 gets the empty TLV and
			// terminator, and block 2 is zeroed.
			writeBlock(0, new byte[] { (byte) 0xE1, (byte) 0x40, (byte) ccMemorySize, (byte) 0x00 });
			customModules.getLogger().log(DEBUG, TAG, decodeString('\uca4e', 2147, 16).intern()
					+ CustomModules.getUtility().byteToHexString(new byte[] { 0x03, 0x00, (byte) 0xFE, 0x00 }));
			block = new byte[] { 0x03, 0x00, (byte) 0xFE, 0x00 };
			final byte[] block3 = new byte[] { 0x00, 0x00, 0x00, 0x00 };
			customModules.getLogger().log(DEBUG, TAG, decodeString('\u9b81', 2195, 17).intern()
					+ CustomModules.getUtility().byteToHexString(
							(block)));
			writeBlock(1, (block));
			customModules.getLogger().log(DEBUG, TAG, decodeString('\uab1c', 2163, 16).intern()
					+ CustomModules.getUtility().byteToHexString(block3));
			writeBlock(2, block3);
		}
	}
	
    /**
     * Checks whether block 0 holds a Type 5 Tag capability container.
     * 
     * @return true if block 0 starts with the magic number 0xE1 or 0xE2.
     */
	@Override
	public boolean isT5T() {
		/* Read Capability Container */
		byte response[] = sendSingle((byte) 0x20, (byte) 0x00);
		// sendSingle has already stripped the status byte, so index 0 is the first byte of block
		// 0; an error reply throws from checkResponse instead of giving false.
		if (response != null) {
			if (response.length > 3
					&& (response[0] == (byte) 0xE1 || response[0] == (byte) 0xE2)) {
				/* response[0]: Magic Number */
				return true;
			}
		}
		return false;
	}

	
	@Override
	public void writeNDEF(INdefMessage ndefMessage){
		
		// Sends one analytics event per type, as in readSingleBlock, before the argument checks
		// run.
		if (cardType == CardType.ICodeSLI) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\ub199', 2212, 64).intern());
		} else if (cardType == CardType.ICodeSLIL) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\0', 2276, 65).intern());
		} else if (cardType == CardType.ICodeSLIS) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\u111e', 2341, 65).intern());
		} else if (cardType == CardType.ICodeSLIX) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\u2787', 2406, 65).intern());
		} else if (cardType == CardType.ICodeSLIX2) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\0', 2471, 66).intern());
		} else if (cardType == CardType.ICodeSLIXL) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\u906b', 2537, 66).intern());
		} else if (cardType == CardType.ICodeSLIXS) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\uc153', 2603, 66).intern());
		} else if (cardType == CardType.ICodeDNA) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\0', 2669, 64).intern());
		}
		
		//checks
		if ( ndefMessage == null ) {
			throw new UsageException( decodeString('\0', 2733, 30).intern() );
		}
		// isT5T reads block 0; a card without 0xE1 or 0xE2 there is refused before checkConfig
		// runs.
		if( !isT5T() ){
			throw new UsageException( decodeString('\0', 2763, 25).intern() );
		}
		//read out size
		checkConfig();

		// NoofBlocks is a local copy that the reserved-block rule below may lower, while
		// getNumBlocks() keeps the full count for the terminator test.
		int NoofBlocks = getNumBlocks();

		final byte[] Message = ndefMessage.toByteArray();

		// Block 0 is read once more, only for this log line.
		customModules.getLogger().log(DEBUG, TAG, decodeString('\0', 2788, 16).intern()
				+ CustomModules.getUtility().dumpBytes(sendSingle((byte) 0x20, (byte) 0x00)));
		// Memory size from the capability container
		int blocksize;
		// The size comes from the container. With more than 255 blocks it is bytes 3 and 2 of
		// block 1, passed to bytesToInt in that order; otherwise it is byte 2 of block 0.
		if (NoofBlocks > 255) {
			byte[] initDat = sendSingle((byte) 0x20, (byte) 0x01);
			blocksize = CustomModules.getUtility().bytesToInt(new byte[] {initDat[3], initDat[2]});
	    } else { 
			byte[] sysinfo = sendSingle((byte) 0x20, (byte) 0x00);
			byte[] initDat2 = new byte[]{sysinfo[2]};
			blocksize = CustomModules.getUtility().bytesToInt(initDat2);
	    }

		// Shifting left by one and then by two multiplies by eight, which turns the container size
		// into bytes: 0x28 gives 320.
		int blocksize2 = (blocksize << 1) << 2;
		customModules.getLogger().log(DEBUG, TAG, decodeString('\0', 2804, 10).intern() + blocksize2);
		customModules.getLogger().log(DEBUG, TAG, decodeString('\0', 2814, 18).intern() + getNumBlocks());
		customModules.getLogger().log(DEBUG, TAG, decodeString('\0', 2832, 11).intern() + getType().getTagName());
		
		// These cards keep their last block out of the NDEF area
		if ((getType() == CardType.ICodeSLIX2) || (getType() == CardType.ICodeDNA)
				|| (getType() == CardType.NTAG5Boost) || (getType() == CardType.NTAG5Switch)
				|| (getType() == CardType.NTAG5Link)) {
			// These types offer one block less, which also removes four bytes of capacity.
			NoofBlocks--;
			blocksize2 = blocksize2 - 4;
		}
		customModules.getLogger().log(DEBUG, TAG, decodeString('\ud028', 2843, 58).intern() + NoofBlocks);
		// TLV and container overhead is subtracted by block count: 12 bytes above 255 blocks, 8
		// above 63, otherwise 6. With 80 blocks and size 0x28 the limit is 320 − 8 = 312 bytes.
		if (NoofBlocks > 255) {
			blocksize2 = blocksize2 - 12;
		} else if (NoofBlocks > 63) {
			blocksize2 = blocksize2 - 8;
		} else {
			blocksize2 = blocksize2 - 6;
		}
		customModules.getLogger().log(DEBUG, TAG, decodeString('\0', 2804, 10).intern() + blocksize2
				+ decodeString('\0', 2901, 17).intern() + Message.length);
		// A message larger than the remaining capacity throws before any block is written.
		if (blocksize2 < Message.length) {
			throw new UsageException(decodeString('\ud669', 2918, 23).intern() + Message.length
					+ decodeString('\u6c8f', 2941, 43).intern() + blocksize2);
		}

		// NDEF TLV header, three byte length format for 255 bytes and more
		final byte[] header;
		// Messages of 255 bytes or more use 0xFF followed by a two-byte length in the reverse of
		// intToBytes' order. Shorter ones use a single length byte, so a 10-byte message gets 03
		// 0A.
		if (Message.length >= 255)
		{
			final byte[] header2 = new byte[] {(byte) (0x03), (byte) (0xFF)};
			final byte[] msgSize = CustomModules.getUtility().intToBytes((ndefMessage.toByteArray().length), 2);
			final byte[] msgSize_temp = CustomModules.getUtility().reverseBytes(msgSize);
			header = CustomModules.getUtility().append(new byte[][] { header2, msgSize_temp });
			customModules.getLogger().log(DEBUG, TAG, decodeString('\0', 2984, 11).intern()
					+ CustomModules.getUtility().dumpBytes(header));
		} else {
			header = new byte[] {(byte) (0x03), (byte) Message.length};
			customModules.getLogger().log(DEBUG, TAG, decodeString('\0', 2995, 14).intern()
					+ CustomModules.getUtility().dumpBytes(header));
		}

		byte[] msgBytesToAppend = CustomModules.getUtility().append(new byte[][] { header, Message });
		// The 0xFE terminator is appended when the message is shorter than getNumBlocks() times
		// four, which uses the unreduced block count.
		if ((Message.length) < (getNumBlocks() << 2)) {
			msgBytesToAppend = CustomModules.getUtility().append(msgBytesToAppend, (byte) 0xFE);
			customModules.getLogger().log(DEBUG, TAG, decodeString('\0', 3009, 9).intern()
					+ CustomModules.getUtility().dumpBytes(msgBytesToAppend));
		}
		customModules.getLogger().log(DEBUG, TAG, decodeString('\0', 3009, 9).intern()
				+ CustomModules.getUtility().dumpBytes(msgBytesToAppend));

		// Writing starts right after the container: block 1, or block 2 when an eight-byte
		// container fills blocks 0 and 1.
		int i = 1;
		if (NoofBlocks > 255) {
			i = 2;
		}
		// i and j advance together, so after the loop i is the block for any leftover bytes.
		for (int j = 0; j < msgBytesToAppend.length / 4; i++, j++) {
			final byte[] bArray4 = Arrays.copyOfRange(msgBytesToAppend, j * 4, (j * 4) + 4);
			customModules.getLogger().log(DEBUG, TAG, decodeString('\0', 3018, 21).intern()
					+ CustomModules.getUtility().dumpBytes(bArray4) + decodeString('\u833c', 3039, 11).intern() + i);
			writeBlock(i, bArray4);
		}
		// copyOfRange pads the leftover bytes with zeros to a full four-byte block. Example: a
		// 10-byte message becomes 13 bytes with header and terminator. It fills blocks 1 to 3, and
		// the last byte plus three zeros go to block 4.
		if ((msgBytesToAppend.length % 4) > 0) {
			byte[] bArray4 = Arrays.copyOfRange(msgBytesToAppend, (msgBytesToAppend.length
					- (msgBytesToAppend.length % 4)), msgBytesToAppend.length);
			customModules.getLogger().log(DEBUG, TAG, decodeString('\0', 3050, 11).intern()
					+ CustomModules.getUtility().dumpBytes(bArray4) + decodeString('\u833c', 3039, 11).intern() + i);
			writeBlock(i, Arrays.copyOfRange(bArray4, 0, 4));
		}
	}
	
    /*
     * Reads the NDEF message stored on the card.
     */
	@Override
    public final INdefMessage readNDEF() {
		
		// Analytics per type works as in readSingleBlock and comes before any card access.
		if (cardType == CardType.ICodeSLI) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\ua0ed', 3061, 63).intern());
		} else if (cardType == CardType.ICodeSLIL) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\0', 3124, 64).intern());
		} else if (cardType == CardType.ICodeSLIS) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\uc0bd', 3188, 64).intern());
		} else if (cardType == CardType.ICodeSLIX) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\0', 3252, 64).intern());
		} else if (cardType == CardType.ICodeSLIX2) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\0', 3316, 65).intern());
		} else if (cardType == CardType.ICodeSLIXL) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\u4f87', 3381, 65).intern());
		} else if (cardType == CardType.ICodeSLIXS) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\u6819', 3446, 65).intern());
		} else if (cardType == CardType.ICodeDNA) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\u8aa6', 3511, 63).intern());
		}
		
		// A missing container magic number is logged and then throws UsageException.
		if (isT5T() == false ) {
			  
			  customModules.getLogger().log(DEBUG, TAG, decodeString('\0', 3574, 48).intern());
		      throw new UsageException( decodeString('\0', 2763, 25).intern() );
		      
		    } 
		
		byte[] initBytes = sendSingle((byte) 0x20, (byte) 0x00);
		
	    // Bits 2 and 3 of container byte 1 must both be clear; either one set stops the read.
	    if ( (initBytes[1] & 0x0C) != 0 ) {
	      
	    	customModules.getLogger().log(DEBUG, TAG, decodeString('\0', 4015, 49).intern() + (initBytes[1] & 0x0C) );
	      throw new UsageException( decodeString('\0', 4064, 47).intern() );
	    }
	  
		// A blockIndex of zero means the TLV block follows the container: block 1, or block 2
		// beyond 255 blocks. A nonzero value comes from an earlier skip and is reused, because the
		// field stays on the object between calls.
		initBytes = readBlock( blockIndex == 0 ? ( getNumBlocks() > 255 ? 2 : 1 ) :  blockIndex );
		customModules.getLogger().log(DEBUG, TAG, decodeString('\ua789', 3622, 15).intern() + CustomModules.getUtility().dumpBytes(initBytes) );

	     /*
	     * Read the length of the NDEF message, either from one byte or, after
	     * 0xFF, from the next two bytes.
	     */

		int result = 0;
		
	    // Only a block that starts with type 0x03 and a nonzero length counts as an NDEF TLV. A
	    // length byte of 0xFF means the length is in bytes 3 and 2; otherwise byte 1 holds it, so
	    // 03 0A gives 10.
	    boolean t5t = ( initBytes[0] == (byte) 0x03 ? true : false );
	    
	    if ( t5t == true && initBytes[1] != (byte) 0 ) {
	    	
	    	if ( initBytes[1] == (byte) 0xFF ) {
	    		
	    		result = CustomModules.getUtility().bytesToInt(new byte[] { initBytes[3], initBytes[2] });
	    	} else {
	    		
	    		result = CustomModules.getUtility().bytesToInt(new byte[] { initBytes[1] });
	    	}
	    	
	      customModules.getLogger().log(DEBUG, TAG, decodeString('\0', 3637, 33).intern() + result );
	    } else {
	      
	    	// Any other first block is read again at the same index. Only a 0xFD TLV is skipped,
	    	// while other contents fall through with length 0.
	    	final int tmpIndex = blockIndex == 0 ? ( getNumBlocks() > 255 ? 2 : 1 ) : blockIndex;
	    	final byte[] tempInitBuffer = readBlock(tmpIndex);
	    	
          	if ( tempInitBuffer[0] == (byte) 0xFD ) {
          		
          		// A 0xFD TLV with zero length throws instead of being skipped.
          		if ( tempInitBuffer[1] == 0 ) {
          			customModules.getLogger().log(DEBUG, TAG, decodeString('\0', 3735, 22).intern());
          			throw new UsageException( decodeString('\0', 3757, 15).intern() );
          		}
          		int length;
          		if ( tempInitBuffer[1] == (byte) 0xFF ) {
          			length = CustomModules.getUtility().bytesToInt(new byte[] { tempInitBuffer[3], tempInitBuffer[2] });
          		} else {
          			length = CustomModules.getUtility().bytesToInt(new byte[] {tempInitBuffer[1]});
          		}
          		// blockIndex moves past the skipped TLV by its length in whole blocks, rounded up:
          		// start block 1, length 10 and block size 4 give 1 + 2 + 1 = 4. The recursive call
          		// then looks for the NDEF TLV there.
          		if ( length % getBlocksize() != 0) {
          			blockIndex = tmpIndex + (length / getBlocksize()) + 1;
          		} else {
          			blockIndex = tmpIndex + (length / getBlocksize());
          		}
          		return readNDEF();
          	}
	    }    
	    
	    final byte[] bytes;
	    // The payload starts after a two-byte TLV header, or after four bytes when the length used
	    // the 0xFF form.
	    final int startByte = (result >= 255 ? 4 : 2);  
	          
	    byte[] binterim = null;
	    int bTemp = blockIndex;

		// Same start-block rule as above, so bTemp points at the block that holds the TLV header.
		if ( bTemp == 0 ) {
			bTemp = (getNumBlocks() > 255 ? blockIndex + 2 : blockIndex + 1);
		}
					
		// Whole blocks covering the header plus payload are read first, and any remainder takes
		// one more block. A length of 10 needs 12 bytes, three blocks with no remainder; a length
		// of 13 needs 15 bytes, three blocks plus one.
		final int limit = (result + startByte) / 4;
	    for(int i = 1 ; i <= limit; i++){
	    	
	    	byte[] b = readBlock(bTemp);
	    	customModules.getLogger().log(DEBUG, TAG, decodeString('\ub71b', 3670, 9).intern()
					+ CustomModules.getUtility().dumpBytes(b) + decodeString('\u833c', 3039, 11).intern() + bTemp);
	    	
	    	final byte[][] addresses = new byte[][] {binterim, b};
			// Each block is appended behind the bytes gathered so far, which keeps card order.
			binterim = CustomModules.getUtility().append(addresses);

			bTemp++;
	    }
	    if( (result+startByte) % 4 > 0) {
	    	
	    	final byte[] b = readBlock(bTemp);
	    	customModules.getLogger().log(DEBUG, TAG, decodeString('\u3a2e', 3679, 25).intern()
					+ CustomModules.getUtility().dumpBytes(b) + decodeString('\u6d31', 3704, 10).intern() + bTemp);
	    	
	    	final byte[][] addresses = new byte[][] {binterim, b};
			binterim = CustomModules.getUtility().append(addresses);
			
	    }
	    
	    // Taking exactly result bytes after the header drops the header and any trailing bytes of
	    // the last block, such as the terminator.
	    bytes = Arrays.copyOfRange(binterim, startByte, startByte + result);
	    
	    customModules.getLogger().log(DEBUG, TAG, decodeString('\u653b', 3714, 21).intern() + CustomModules.getUtility().dumpBytes(bytes));
	    return new NdefMessageWrapper(bytes);
    }
	
	/**
	 * Writes zeros to the blocks of the card; ICODE SLIX2 and ICODE DNA keep
	 * their last block.
	 */
	@Override
	public void clear() {
		
		customModules.getLogger().log(DEBUG, TAG, decodeString('\u77ab', 3772, 42).intern());
		customModules.getLogger().log(DEBUG, TAG, decodeString('\ud095', 3814, 50).intern());
		
		int reservedBlocks;
		// ICodeSLIX2 and ICodeDNA keep their last block; every other type, including UnknownCard,
		// has all blocks written.
		if (cardType != CardType.ICodeSLIX2 && cardType != CardType.ICodeDNA) {
			reservedBlocks = 0;
		} else {
			customModules.getLogger().log(DEBUG, TAG, decodeString('\u77ab', 3772, 42).intern());
			reservedBlocks = 1;
		}
		
        for (int i = 0; i < getNumBlocks() - reservedBlocks; i++) {
        	customModules.getLogger().log(DEBUG, TAG, decodeString('\ud2be', 3864, 25).intern() + i
        			+ decodeString('\0', 3889, 28).intern() + getNumBlocks());
			// Sends raw command 0x21 with flag 0x20 and four zero bytes, bypassing writeBlock's
			// size check. Block 0 is included, so the container is zeroed too and isT5T returns
			// false until formatT5T runs again.
			sendCommand((byte) 0x21, (byte) 0x20, new byte[] { (byte) i, 0, 0, 0, 0 } );
        }
        
	}

    @Override
    public String getDeliveryType() {
        return descriptions.get(getType());
    }
    
	
	/**
	 * @return the cardType
	 */
	@Override
	public CardType getType() {
		return cardType;
	}
	
	@Override
	public byte[] getManufacturerUID() {
		// Returns the same array reference as getUID, so changes made by a caller also affect the
		// UID used in addressed frames.
		return uid;
	}


	/**
	 * Checks that the capability container allows the NDEF operations.
	 */
	private void checkConfig() {
		// Reads block 0 addressed; bits 0 and 1 of its byte 1 must both be clear, or
		// UsageException is thrown. formatT5T and writeNDEF call this before writing.
		byte[] iConfig = sendSingle((byte) 0x20, (byte) 0x00);
		if ((iConfig[1] & 0x03) != 0) {
			customModules.getLogger().log(DEBUG, TAG,
					decodeString('\u663b', 3917, 50).intern() + (iConfig[1] & 0x03));
			throw new UsageException(decodeString('\u626c', 3967, 48).intern());
		}
	}
	
	@Override
	public int getTotalMemory() {
		// Unboxing the map value throws NullPointerException for a type without an entry, such as
		// UnknownCard before setmType is called.
		return memorySizes.get(getType());
	}
	
	/**
	 * Takes length chars from charTable starting at offset and XORs each with key and with xorKey
	 * times its position; the char cast keeps the low 16 bits of that long. Position 0 therefore
	 * uses key alone.
	 */
	private static String decodeString(char key, int offset, int length) {
		char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
           chars[i] = (char)(charTable[offset + i] ^ key ^ xorKey * i);
        }
        String decoded = new String(chars);
        return decoded;
	}
	 
    /**
     * Fills charTable with 4643 chars read through a char view of a byte buffer, then sets xorKey.
     * Every offset plus length passed to decodeString must not exceed 4643.
     */
    static void loadCharTable() {
       try {
    	  char[] chars = new char[4643];
    	  ByteBuffer buffer = ByteBuffer.wrap("".getBytes("ISO-8859-1"));
          buffer.asCharBuffer().get(chars, 0, 4643);
          charTable = chars;
          xorKey = 5481215050654901972L;
       } catch(UnsupportedEncodingException t) {
          // The checked exception is rethrown unchecked, so a failure here surfaces as an error
          // during class initialization.
          throw new RuntimeException(t);
       }
    }
}
