package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.analytics.AnalyticsTracker;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.exceptions.PICCException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.ndef.INdefMessage;
import com.ralvelor.nfclib.ndef.NdefMessageWrapper;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class AbstractNTag implements INTag {
	CardType cardType = CardType.NTag203X;
	int pageCount = 0;
	int maxDataSize = 0;
	int firstUserPage = 0;
	int lastUserPage = 0;
	int maxPage = 0;
	int lowestPage  = 0;
	int minUserPage = 2;
	String description = "";
	String deliveryType = "";
	int totalMemory = 0;
	private boolean nxpCard = false;
	byte[] cache = null;
	private byte[] configPages = null;
	byte[] buffer = null;
	final CustomModules customModules;

	AbstractNTag(CustomModules modules) {
		this.customModules = modules;
	}

	final byte[] transceive(byte[] command) {
		customModules.getLogger().log(ILogger.LogLevel.INFO, decodeString('\0', 0, 4).intern(), decodeString('\0', 4, 23).intern() + CustomModules.getUtility().dumpBytes(command));
		byte[] response = customModules.getTransceive().apduExchange(command);
		customModules.getLogger().log(ILogger.LogLevel.INFO, decodeString('\0', 0, 4).intern(), decodeString('\uf99a', 27, 20).intern() + CustomModules.getUtility().dumpBytes(response));
		if ((response.length == 1) && (AbstractNTag.errorMessages.containsKey(response[0]) && (response[0] != 0x0A))) {
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\0', 0, 4).intern(), decodeString('\u810a', 47, 42).intern());
			throw new PICCException(AbstractNTag.errorMessages.get(response[0]));
		}
		return response;
	}

	@Override
	public IReader getReader() {
		return customModules.getTransceive().getReader();
	}

	static byte[] readVersion(CustomModules modules) {
		final byte[] version = {(byte) 0x60};
		modules.getLogger().log(ILogger.LogLevel.INFO, decodeString('\0', 0, 4).intern(), decodeString('\0', 4, 23).intern() + CustomModules.getUtility().dumpBytes(version));
		byte[] response = modules.getTransceive().apduExchange(version);
		modules.getLogger().log(ILogger.LogLevel.INFO, decodeString('\0', 0, 4).intern(), decodeString('\uf99a', 27, 20).intern() + CustomModules.getUtility().dumpBytes(response));
		if ((response.length == 1) && errorMessages.containsKey(response[0]) && (response[0] != 0x0A)) {
			throw new PICCException((AbstractNTag.errorMessages.get(response[0])) + response[0]);
		}
		return response;
	}

	final void validateUserPage(int pageNo) {
		if ((pageNo > maxPage) || (pageNo < minUserPage)) {
			String errorMessage = String.format(Locale.ENGLISH, decodeString('\u8867', 89, 102).intern(), minUserPage, maxPage, firstUserPage, lastUserPage);
			throw new UsageException(errorMessage);
		}
	}

	final void validatePage(int pageNo) {
		if ((pageNo > maxPage) || (pageNo < lowestPage)) {
			String errorMessage = String.format(Locale.ENGLISH, decodeString('\ue071', 191, 101).intern(), maxPage, lowestPage, firstUserPage, lastUserPage);
			throw new UsageException(errorMessage);
		}
	}

	void checkPageAccess(int pageNo, boolean readFlag) {
		// Nothing to check by default
	}

	@Override
	public int getFirstUserpage() {
		return firstUserPage;
	}

	@Override
	public int getLastUserPage() {
		return lastUserPage;
	}

	@Override
	public CardType getType() {
		return cardType;
	}

	@Override
	public String getDeliveryType() {
		return deliveryType;
	}

	@Override
	public int getTotalMemory() {
		return totalMemory;
	}

	@Override
	public void lockPage(int pageNo) {
		// Lock a dynamic page
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\0', 0, 4).intern(), decodeString('\u9b43', 292, 30).intern() + pageNo);

		if ((pageNo > 15) || (pageNo < 3))
			throw new UsageException(decodeString('\ua240', 322, 107).intern());

		if (configPages == null)
			configPages = readPage(2);

		if ((configPages == null) || (configPages.length != 16))
			throw new UsageException(decodeString('\0', 429, 63).intern());
		// Creating copy of byte array for manipulation
		final byte[] staticPages = Arrays.copyOfRange(configPages, 0, configPages.length);
		// Check if we lock secondary page
		if (pageNo > 7)
			// Lock bits for pages 8 to 15 are in byte 3
			// 0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40, 0x80
			staticPages[3] |= 0x01 << (pageNo - 8);
		else
			// to lock page from 3 to 7
			// 0x08, 0x10, 0x20, 0x40, 0x80
			staticPages[2] |= 0x08 << (pageNo - 3);
		writePage(2, Arrays.copyOfRange(staticPages, 0, 4));
		configPages = staticPages;
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\0', 0, 4).intern(), decodeString('\u27b0', 492, 22).intern());
	}

	@Override
	public void blockStaticLocking(int pageNo) {
		// Lock a static page
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\0', 0, 4).intern(), decodeString('\u205c', 514, 40).intern() + pageNo);

		if ((pageNo > 15) || (pageNo < 3))
			throw new UsageException(decodeString('\0', 554, 117).intern());
		if (configPages == null)
			configPages = readPage(2);
		if ((configPages == null) || (configPages.length != 16))
			throw new UsageException(decodeString('\0', 429, 63).intern());
		// Creating copy of byte array for manipulation
		final byte[] staticPages = Arrays.copyOfRange(configPages, 0, configPages.length);
		// Set the block-locking bit for the range the page belongs to
		if (pageNo == 3)
			staticPages[2] |= 0x01;
		else if (pageNo > 9 || pageNo <= 3)
			staticPages[2] |= 0x04;
		else
			staticPages[2] |= 0x02;
		// Block locking
		writePage(2, Arrays.copyOfRange(staticPages, 0, 4));
		configPages = staticPages;
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\0', 0, 4).intern(), decodeString('\u7c4e', 671, 33).intern());
	}

	@Override
	public boolean isPageLocked(int pageNo) {
		// Check if a page is locked
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\0', 0, 4).intern(), decodeString('\0', 704, 34).intern() + pageNo);
		if ((pageNo > 15) || (pageNo < 3)) {
			return false;
		}
		if (configPages == null) {
			configPages = readPage(2);
		}
		if ((configPages == null) || (configPages.length != 16))
			throw new UsageException(decodeString('\0', 429, 63).intern());

		// Copying pages into another array for manipulation
		final byte[] toCheckPage = Arrays.copyOfRange(configPages, 0, configPages.length);
		// Check if we lock secondary page
		if (pageNo > 7)
			return (toCheckPage[3] & (0x1 << (pageNo - 8))) == (0x1 << (pageNo - 8));
		else
			return (toCheckPage[2] & (0x08 << (pageNo - 3))) == (0x08 << (pageNo - 3));
	}

	final byte[] readPage(int pageNo) {
		// Used to read a particular page from first page to last page of card
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\0', 0, 4).intern(), decodeString('\0', 738, 26).intern() + pageNo);
		validatePage(pageNo);
		return transceive(new byte[]{0x30, (byte) pageNo});
	}

	@Override
	public byte[] read(int pageNo) {

		if (cardType == CardType.NTag203X) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\0', 764, 61).intern());
		} else if (cardType == CardType.NTag210) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\0', 825, 60).intern());
		} else if (cardType == CardType.NTag210u) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\0', 885, 61).intern());
		} else if (cardType == CardType.NTag212) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\ud900', 946, 60).intern());
		} else if (cardType == CardType.NTag213) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\0', 1006, 60).intern());
		} else if (cardType == CardType.NTag213F) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\0', 1066, 61).intern());
		} else if (cardType == CardType.NTag216) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\uaced', 1127, 60).intern());
		} else if (cardType == CardType.NTag216F) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\ue094', 1187, 61).intern());
		} else if (cardType == CardType.NTag215) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\uf5a9', 1248, 60).intern());
		} else if (cardType == CardType.NTagI2C1K || cardType == CardType.NTagI2C2K) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\0', 1308, 60).intern());
		} else if (cardType == CardType.NTagI2CPlus1K || cardType == CardType.NTagI2CPlus2K) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\udfc0', 1368, 65).intern());
		}

		return readPage(pageNo);
	}

	@Override
	public INdefMessage readNDEF() {

		if (cardType == CardType.NTag203X) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\ud2c5', 1551, 62).intern());
		} else if (cardType == CardType.NTag210) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\u5268', 1613, 61).intern());
		} else if (cardType == CardType.NTag210u) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\0', 1674, 62).intern());
		} else if (cardType == CardType.NTag212) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\ufddb', 1736, 61).intern());
		} else if (cardType == CardType.NTag213) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\0', 1797, 61).intern());
		} else if (cardType == CardType.NTag213F) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\u5368', 1858, 62).intern());
		} else if (cardType == CardType.NTag216) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\u9071', 1920, 61).intern());
		} else if (cardType == CardType.NTag216F) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\u0442', 1981, 62).intern());
		} else if (cardType == CardType.NTag215) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\0', 2043, 61).intern());
		} else if (cardType == CardType.NTagI2C1K || cardType == CardType.NTagI2C2K) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\ud038', 2104, 61).intern());
		} else if (cardType == CardType.NTagI2CPlus1K || cardType == CardType.NTagI2CPlus2K) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\0', 2165, 66).intern());
		} else if (cardType == CardType.NTAG223DNA) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\0', 2231, 67).intern());
		} else if (cardType == CardType.NTAG223DNAStatusDetect) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\u199b', 2298, 80).intern());
		} else if (cardType == CardType.NTAG224DNA) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\0', 2378, 67).intern());
		} else if (cardType == CardType.NTAG224DNAStatusDetect) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\u5c6d', 2445, 80).intern());
		}

		if (isT2T()) {
			readCapabilityContainer(true, false);
			byte[] bufOut = readPage(firstUserPage);
			if (bufOut[0] != 0x03)
				throw new UsageException(decodeString('\u1398', 1460, 58).intern());

			int messageLength = 0, offset = 4;
			byte[] ndefMessage = null;
			// For one byte length byte is the second byte
			if (bufOut[1] == (byte) 0xffffffff) { // This means there is 3 byte length byte
				messageLength = CustomModules.getUtility().bytesToInt(new byte[]{bufOut[3], bufOut[2]});
				customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\0', 0, 4).intern(), decodeString('\0', 1518, 33).intern() + messageLength);
			} else if (bufOut[1] != 0) {
				messageLength = CustomModules.getUtility().bytesToInt(new byte[]{bufOut[1]});
			} else {
				// If the length byte is 00 then return an empty message
				return NdefMessageWrapper.getEmptyNdefRecord();
			}
			// This is done to get the message offset if the message length is small 01 to 254
			if (messageLength < 0xFF) {
				offset = 2;
			}
			for (int i = 0, j = messageLength + offset; i < (j / 16); i++) {
				// Fill in read pages to message, each read returns 16 bytes (4 pages)
				ndefMessage = CustomModules.getUtility().append(new byte[][]{ndefMessage, readPage(firstUserPage + (i << 2))});
			}
			// Reading is done in 16 byte blocks, so if bytes remain after the
			// full blocks, read one more block
			if (((messageLength + offset) % 16) > 0) {
				// Append the result
				ndefMessage = CustomModules.getUtility().append(new byte[][]{ndefMessage, readPage(firstUserPage + (((messageLength + offset) / 16) << 2))});
			}
			// Return the copied NDEF message
			return new NdefMessageWrapper(Arrays.copyOfRange(ndefMessage, offset, offset + messageLength));
		}
		throw new UsageException(decodeString('\u1f85', 1433, 27).intern());
	}

	/**
	 * This function writes one 4 byte page, and throws an exception if the
	 * page is locked or outside the user page range.
	 *
	 * @param pageNo   Page to write to
	 * @param toWrite Content to write
	 */
	void writeBlock(int pageNo, byte[] toWrite) {
		// Write a particular page to the card
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\0', 0, 4).intern(), decodeString('\0', 2525, 27).intern() + pageNo + decodeString('\0', 2552, 6).intern() + CustomModules.getUtility().dumpBytes(toWrite));
		// writing strictly to only block aligned, 4 byte writing
		if ((toWrite != null) && (toWrite.length == 4)) {
			validateUserPage(pageNo);
			if (isPageLocked(pageNo))
				throw new UsageException(decodeString('\0', 2587, 5).intern() + pageNo + decodeString('\0', 2592, 41).intern());
			transceive(CustomModules.getUtility().append(new byte[][]{new byte[]{(byte) 0xA2, (byte) pageNo}, toWrite}));
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\0', 0, 4).intern(), decodeString('\u5ee4', 2633, 22).intern());
		} else
			throw new UsageException(decodeString('\ub0c4', 2558, 29).intern());
	}

	@Override
	public void write(int pageNum, byte[] content) {

		if (cardType == CardType.NTag203X) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\u1996', 2655, 62).intern());
		} else if (cardType == CardType.NTag210) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\u27f0', 2717, 61).intern());
		} else if (cardType == CardType.NTag210u) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\0', 2778, 62).intern());
		} else if (cardType == CardType.NTag212) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\0', 2840, 61).intern());
		} else if (cardType == CardType.NTag213) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\0', 2901, 61).intern());
		} else if (cardType == CardType.NTag213F) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\ufc9f', 2962, 62).intern());
		} else if (cardType == CardType.NTag216) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\0', 3024, 61).intern());
		} else if (cardType == CardType.NTag216F) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\0', 3085, 62).intern());
		} else if (cardType == CardType.NTag215) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\u71fa', 3147, 61).intern());
		} else if (cardType == CardType.NTagI2C1K || cardType == CardType.NTagI2C2K) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\u6b57', 3208, 61).intern());
		} else if (cardType == CardType.NTagI2CPlus1K || cardType == CardType.NTagI2CPlus2K) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\uabf9', 3269, 66).intern());
		}

		writeBlock(pageNum, content);
	}

	/**
	 * This function will write to a page and throw an exception if the
	 * write page is in reserved area
	 *
	 * @param pageNo   Write to page
	 * @param toWrite Content to write
	 */
	final void writePage(int pageNo, byte[] toWrite) {
		if ((toWrite != null) && (toWrite.length == 4)) {
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\0', 0, 4).intern(), decodeString('\0', 2525, 27).intern() + pageNo + decodeString('\0', 2552, 6).intern() + CustomModules.getUtility().dumpBytes(toWrite));
			validateUserPage(pageNo);
			checkPageAccess(pageNo, false);
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\0', 0, 4).intern(), decodeString('\0', 3335, 37).intern() + CustomModules.getUtility().dumpBytes(toWrite));
			transceive(CustomModules.getUtility()
					.append(new byte[][]{{(byte) 0xA2, (byte) pageNo}, toWrite}));
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\0', 0, 4).intern(), decodeString('\u5ee4', 2633, 22).intern());
		} else
			throw new UsageException(decodeString('\ub0c4', 2558, 29).intern());
	}

	/**
	 * Write NDEF to the card, this will include the overall length byte and 0xfe byte
	 * this function will not lock the card
	 *
	 * @param content Byte array of the content of the NDEF message
	 */
	private void writeData(byte[] content, boolean lock) {
		// Writing data to the card
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\0', 0, 4).intern(), decodeString('\ufd06', 3372, 31).intern() + CustomModules.getUtility().dumpBytes(content));
		byte[] message;
		if (content.length > 0xFE) {
			message = CustomModules.getUtility().append(new byte[][]{new byte[]{(byte) 0x03, (byte) 0xFF}, CustomModules.getUtility().reverseBytes(CustomModules.getUtility().intToBytes(content.length, 2))});
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\0', 0, 4).intern(), decodeString('\0', 3403, 11).intern() + CustomModules.getUtility().dumpBytes(message));
		} else {
			message = new byte[]{(byte) 0x03, (byte) content.length};
		}
		message = CustomModules.getUtility().append(new byte[][]{message, content});
		if (lock)
			message = CustomModules.getUtility().append(new byte[][]{message, {(byte) 0xFE}});

		if (message.length > maxDataSize)
			throw new UsageException(String.format(decodeString('\uc474', 3414, 45).intern(), maxDataSize));

		int i = 0;
		int j = 0;
		while (i < (message.length / 4)) {
			writeBlock(i + firstUserPage, Arrays.copyOfRange(message, j, j + 4));
			i++;
			j += 4;
		}

		if ((message.length % 4) > 0) {
			/**
			 * There are components of the array less than 4, so append with 0
			 * and fill it in the last page of the tag
			 * Explanation:
			 * message length is 323, means 323/4 = 80.75
			 * so happens 80 times, with left 3 bytes over 320 to 323
			 */
			final byte[] extra = Arrays.copyOfRange(message, message.length - (message.length % 4), message.length);
			writeBlock(i + firstUserPage, Arrays.copyOfRange(extra, 0, 4));
		}
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\0', 0, 4).intern(), decodeString('\0', 3459, 26).intern());
	}

	@Override
	public void writeNDEF(INdefMessage ndefMessage) {
		if (cardType == CardType.NTag203X) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\0', 3485, 63).intern());
		} else if (cardType == CardType.NTag210) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\0', 3548, 62).intern());
		} else if (cardType == CardType.NTag210u) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\0', 3610, 63).intern());
		} else if (cardType == CardType.NTag212) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\uc0e3', 3673, 62).intern());
		} else if (cardType == CardType.NTag213) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\u83be', 3735, 62).intern());
		} else if (cardType == CardType.NTag213F) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\ud00f', 3797, 63).intern());
		} else if (cardType == CardType.NTag216) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\0', 3860, 62).intern());
		} else if (cardType == CardType.NTag216F) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\0', 3922, 63).intern());
		} else if (cardType == CardType.NTag215) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\u8a53', 3985, 62).intern());
		} else if (cardType == CardType.NTagI2C1K || cardType == CardType.NTagI2C2K) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\u6bc8', 4047, 62).intern());
		} else if (cardType == CardType.NTagI2CPlus1K || cardType == CardType.NTagI2CPlus2K) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\u7996', 4109, 67).intern());
		} else if (cardType == CardType.NTAG223DNA) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\0', 2231, 67).intern());
		} else if (cardType == CardType.NTAG223DNAStatusDetect) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\u199b', 2298, 80).intern());
		} else if (cardType == CardType.NTAG224DNA) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\0', 2378, 67).intern());
		} else if (cardType == CardType.NTAG224DNAStatusDetect) {
			AnalyticsTracker.getInstance().sendEvent(decodeString('\u5c6d', 2445, 80).intern());
		}

		if (ndefMessage == null)
			throw new UsageException(decodeString('\udb84', 4176, 36).intern());
		byte[] capability = readCapabilityContainer(false, true);
		// check if the card is valid
		if (capability[0] != (byte) 0xE1) {
			throw new UsageException(decodeString('\0', 4341, 27).intern());
		}
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\0', 0, 4).intern(), decodeString('\u162e', 4212, 13).intern());
		/**
		 * For bytes from 0 to 2
		 * 0 - Magic number 0xE1
		 * 1 - Version 0x10
		 * 2 - Size in multiples of 8
		 */
		// Size byte is in multiples of 8
		final int messageCapacity = (capability[2] & 0xFF) << 3;
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\0', 0, 4).intern(), decodeString('\0', 4225, 14).intern() + messageCapacity);
		// getting the encoded message
		final byte[] message = ndefMessage.toByteArray();
		final int ndefMessageLength = message.length;
		if (message.length == 0)
			throw new UsageException(decodeString('\0', 4239, 48).intern());
		/**
		 * Checking the message length, if the length is less than 0xFF
		 * then the actual length of the message will be, tag byte(0x03)
		 * length byte of the size of message(0x01)
		 * message byte length itself(varying)
		 * terminator(0xFE)
		 * So that if the message length is bigger than 0xFF
		 * overall byte length will be 0x03 0xFFnn
		 * where n is the size of the NDEF message encoded in 2 bytes
		 */
		int extra = messageCapacity;
		// The above condition is due to, a byte(max value 254) cannot be accumulator of encoded NDEF message
		if (ndefMessageLength > 0xFE)
			extra -= 4;
		else
			extra -= 2;
		if (ndefMessageLength > extra)
			throw new UsageException(decodeString('\0', 4287, 48).intern() + extra + decodeString('\u1cbb', 4335, 6).intern());
		writeData(message, ndefMessageLength != extra);
	}

	void writeCompatibility(int pageNo, byte[] toWrite) {
		// Compatibility write sends 16 bytes, only the first 4 are taken from the data
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\0', 0, 4).intern(), decodeString('\0', 4368, 40).intern() + pageNo + decodeString('\0', 2552, 6).intern() + CustomModules.getUtility().dumpBytes(toWrite));
		validateUserPage(pageNo);
		if (toWrite.length != 16)
			throw new UsageException(decodeString('\0', 4408, 40).intern());
		if (isPageLocked(pageNo))
			throw new UsageException(decodeString('\0', 2587, 5).intern() + pageNo + decodeString('\0', 4448, 41).intern());
		byte[] compWrite = Arrays.copyOfRange(toWrite, 0, 4);
		compWrite = Arrays.copyOfRange(compWrite, 0, 16);
		transceive(CustomModules.getUtility().append(new byte[][]{{(byte) 0xA0, (byte) pageNo}, compWrite}));
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\0', 0, 4).intern(), decodeString('\0', 4489, 35).intern());
	}

	@Override
	public void clear() {
		// Clearing the card
		final byte[] blankY = new byte[]{0x00, 0x00, 0x00, 0x00};
		for (int i = firstUserPage; i <= lastUserPage; i++) {
			if (isPageLocked(i))
				continue;
			writeBlock(i, blankY);
		}
	}

	@Override
	public byte[] getUID() {
		return getReader().getProtocolDetails().uid;
	}

	@Override
	public boolean isNXP() {
		byte[] manUid = null;
		try {
			manUid = getManufacturerUID();
		} catch (NxpNfcLibException e) {
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\0', 0, 4).intern(), e.getMessage(), e);
		}
		if ((manUid != null) && (manUid[0] == 0x04)) {
			nxpCard = true;
		}
		return nxpCard;
	}

	@Override
	public void formatT2T() {
		final byte[] readCC = readCapabilityContainer(true, true);
		byte[] resetCC = {(byte) 0xE1, 0x10, CustomModules.getUtility().intToBytes(maxDataSize / 8, 1)[0], 0x00};
		for (int i = 0; i <= 3; i++) {
			resetCC[i] = (byte) (resetCC[i] | readCC[i]);
		}
		writeBlock(3, resetCC);
		writeBlock(4, new byte[]{0x03, 0x00, (byte) 0xFE, 0x00});
		writeBlock(5, new byte[]{0x00, 0x00, 0x00, 0x00});
	}

	/**
	 * @param bytePerPage Data area size in bytes, stored in the CC in multiples of 8
	 * @param lTMode      Value ORed into the last CC byte
	 * @param accessMode  Value ORed into the last CC byte
	 */
	@Override
	public void formatT2T(int bytePerPage, byte lTMode, byte accessMode) {
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\0', 0, 4).intern(), decodeString('\u4289', 4524, 27).intern() + bytePerPage + decodeString('\u098f', 4551, 15).intern() + lTMode + decodeString('\0', 4566, 16).intern() + accessMode);
		final byte[] readCC = readCapabilityContainer(true, true);
		byte[] resetCC = {(byte) 0xE1, 0x10, CustomModules.getUtility().intToBytes(bytePerPage / 8, 1)[0], (byte) (lTMode | accessMode)};
		for (int i = 0; i <= 3; i++) {
			// OR the calculated CC and read CC
			resetCC[i] |= readCC[i];
		}
		writeBlock(3, resetCC);
		writeBlock(4, new byte[]{0x03, 0x00, (byte) 0xFE, 0x00});
		writeBlock(5, new byte[]{0x00, 0x00, 0x00, 0x00});
	}

	private byte[] readCapabilityContainer(boolean checkValidity, boolean checkLock) {
		final byte[] readBuffer = readPage(3);
		if ((readBuffer == null) || (readBuffer.length != 16))
			throw new NxpNfcLibException(decodeString('\0', 4582, 28).intern());
		if (checkValidity) {
			// Validating CC
			// Upper 4 bits of byte 3 should be zero
			if ((readBuffer[3] & 0xF0) != 0x00) {
				throw new UsageException(decodeString('\u7e1f', 4610, 47).intern());
			}
		}
		if (checkLock) {
			// Lower 4 bits of byte 3 should be zero
			if ((readBuffer[3] & 0x0F) != 0x00)
				throw new UsageException(decodeString('\0', 4657, 48).intern());
		}
		return readBuffer;
	}

	@Override
	public boolean isT2T() {
		// checking if a tag is T2T
		try {
			final byte[] headerPage = readPage(3);
			if (headerPage[0] != (byte) 0xE1) {
				return false;
			}
		} catch (NxpNfcLibException e) {
			return false;
		}
		return true;
	}

	@Override
	public void writeOTPBytes(byte[] buffer) {
		transceive(CustomModules.getUtility().append(new byte[][]{{(byte) 0xA2, (byte) 0x03}, buffer}));
	}

	@Override
	public void lockTheBlockingOfAllStaticPagesAndCCPage() {
		// Read the config page
		if (configPages == null)
			configPages = readPage(2);
		if ((configPages == null) || (configPages.length != 16))
			throw new UsageException(decodeString('\0', 429, 63).intern());
		// Creating copy of byte array for manipulation
		final byte[] staticPages = Arrays.copyOfRange(configPages, 0, configPages.length);
		// now locking static pages, this will lock CC and static pages of T2T tag
		staticPages[2] = (byte) (staticPages[2] | 0x7);
		// Block locking
		writePage(2, Arrays.copyOfRange(staticPages, 0, 4));
		configPages = configPages;
	}

	@Override
	public byte[] getManufacturerUID() {
		final byte[] bufout = readPage(0);
		if ((getType() != CardType.NTagI2C2K) && (getType() != CardType.NTagI2CPlus2K))
			return CustomModules.getUtility().append(new byte[][]{Arrays.copyOfRange(bufout, 0, 3), Arrays.copyOfRange(bufout, 4, 8)});
		return CustomModules.getUtility().append(new byte[][]{Arrays.copyOfRange(bufout, 0, 4), Arrays.copyOfRange(bufout, 4, 7)});
	}

	private static char[] cdt;
	private static final long mk = 5677407137632752257L;

	static {
		loadCryptoTable();
	}

	// Error messages returned by cards
	private static final Map<Byte, String> errorMessages = new HashMap<Byte, String>();

	static {
		errorMessages.put((byte) 0x0A, decodeString('\ucc7f', 4705, 25).intern());
		errorMessages.put((byte) 0x01, decodeString('\ud80f', 4730, 26).intern());
		errorMessages.put((byte) 0x00, decodeString('\0', 4756, 14).intern());
		errorMessages.put((byte) 0x05, decodeString('\u27b7', 4770, 27).intern());
		errorMessages.put((byte) 0x03, decodeString('\u1522', 4797, 30).intern());
		errorMessages.put((byte) 0x04, decodeString('\u2a27', 4827, 48).intern());
		errorMessages.put((byte) 0x07, decodeString('\0', 4875, 31).intern());
	}

	private static String decodeString(char key, int offset, int length) {
		char[] tmpBytes = new char[length];
		for (int i = 0; i < length; i++) {
			tmpBytes[i] = (char) (cdt[offset + i] ^ i * mk ^ key);
		}
		return new String(tmpBytes);
	}

	static void loadCryptoTable() {
		byte[] data = "".getBytes(Charset.forName("ISO-8859-1"));
		char[] stringData = new char[4906];
		ByteBuffer.wrap(data).asCharBuffer().get(stringData, 0, 4906);
		cdt = stringData;
	}

}
