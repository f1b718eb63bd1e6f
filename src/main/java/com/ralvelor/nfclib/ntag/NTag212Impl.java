/*
 * Models an NTAG212 tag: it sets the tag's memory layout and manages its lock bits, working on
 * 4-byte pages through readPage and writePage from the parent class. The lock page sits right
 * after the last user page, and its bytes are cached in lockBytes on first use, then shared by the
 * lock query and lock write methods. Each write copies the cached bytes, sets bits in the copy,
 * writes the first four bytes and only then replaces the cache, so a failed write leaves the cache
 * as it was. makeCardReadOnly also sets the lock bytes held in page 2, which it reads once into
 * page2Cache. The static counters seed and opState are changed by almost every method.
 */
package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.util.Arrays;

class NTag212Impl extends NTag210 implements INTag212 {
	/**
	 * Page 2 as first read by makeCardReadOnly; once set, it is reused and not read from the tag
	 * again.
	 */
	private byte[] page2Cache = null;
	/**
	 * pageStep is how many user pages one dynamic lock bit covers, and pageStep * pageStepFactor
	 * is how many pages one block-locking bit covers.
	 */
	int pageStep, pageStepFactor;
	{
		// Runs after the NTag210 constructor and before this constructor's body, so these values
		// replace any the parent set.
		totalMemory = 0xA4;
		maxDataSize = 0x80;
		firstUserPage = 0x04;
		lastUserPage = 0x23;
		maxPage = 0x28;
		cardType = CardType.NTag212;
		pageStep = 2;
		pageStepFactor = 2;
		// With lastUserPage 0x23, this gives lockPage 0x24, configPageAddress 0x25 and lastPage
		// 0x27.
		lockPage = lastUserPage + 1;
		lastPage=maxPage-1;
		userPages=maxPage;
		configPageAddress=maxPage-3;
	}

	NTag212Impl(final CustomModules container) {
		super(container);
		description=decryptString("",new int[]{},false).intern();cardBytes=emptyBytes;
	}

	static byte [] getEmptyBytes()
	{int counter = seed + 45;opState = counter % 128;counter = seed + 121;opState = counter % 128;
		if (counter % 2 != 0) {
			int fail = 62 / 0;
		}
		return emptyBytes;
	}
static{initDecryptTable();}
	// obfuscation counters: seed always stays odd and opState even, so the parity checks below always take the same side
	private static int opState;
	/**
	 * Fills the memory figures from the layout fields; the pages are 4 bytes each.
	 */
	@Override public CardDetails getCardDetails() {
		final CardDetails details = new CardDetails();
		details.userMemory = maxDataSize;
		details.totalMemory = totalMemory;
		details.cardBytes = cardBytes;
		details.tagName = cardType.getTagName();
		details.description = description;
		details.pageSize = 0x4;
final ProtocolDetails protocolDetails = getReader().getProtocolDetails();
		// When the reader gives no protocol details, uid, atqa, sak and maxTransceiveLength keep
		// the defaults of a new CardDetails.
		if (protocolDetails != null) {

			int counter = opState + 57;seed = counter % 128;
			details.uid = protocolDetails.uid;
			details.atqa = protocolDetails.atqa;
			details.sak = protocolDetails.sak;
			details.maxTransceiveLength = protocolDetails.maxTransceiveLength;
		counter = opState + 93;seed = counter % 128;}
		return details;
	}

	/**
	 * Sets the dynamic lock bit for the block that holds the page; with seed odd the counter is
	 * even, so only pages 16 through lastUserPage are accepted.
	 */
	@Override public void lockBlockOfPage(final int page) {
		if (page != lockPage) {
			int counter = seed + 35;opState = counter % 128;
			if ((counter % 2 != 0 ? page >= 122 : page >= 16) && page <= lastUserPage) {
				final byte[] config;
				if (lockBytes == null) {
					counter = seed + 71;opState = counter % 128;
					lockBytes = readPage(lockPage);
				}
				config = Arrays.copyOfRange(lockBytes, 0, lockBytes.length);
				// Two pages share a bit: page 20 gives (20-16)/2 = 2, bit 2 of byte 0; page 35
				// gives 9, bit 1 of byte 1.
				final int bytePos = (page - 16) / (pageStep);
				config[bytePos / 8] |= (((byte)1) << (bytePos % 8));
				writePage(lockPage, Arrays.copyOfRange(config, 0, 4));
				lockBytes = config;
				return;
			}
		}
		// Reached for the lock page itself and for any page outside the accepted range.
		throw new UsageException(decryptString("",new int[]{},true).intern()+lastUserPage+decryptString("",new int[]{},false).intern()+lockPage);
	}

	/**
	 * Pages 3 to 15 go to the parent's check; every other page goes to isBlockOfPageLocked, which
	 * throws for pages 0 to 2.
	 */
	@Override public boolean isPageLocked(final int page) {
		int counter = seed + 47;opState = counter % 128;
	if(counter % 2 != 0 ? page <= 70 : page <= 15){
		seed = (opState + 123) % 128;
		if (page >= 3) {
			counter = seed + 21;opState = counter % 128;
			if (counter % 2 != 0) {
				final boolean superLocked = super.isPageLocked(page);
				((NTag212Impl) null).superHashCode();
				return superLocked;
			}
			return super.isPageLocked(page);
		}
	}
		final boolean locked = isBlockOfPageLocked(page);
		counter = seed + 45;opState = counter % 128;
		if (counter % 2 != 0) {
			int fail = 47 / 0;
		}
		return locked;
	}

	@Override public boolean isBlockOfPageLocked(final int page) {
		// Only pages 16 through lastUserPage have a dynamic lock bit; the lock page and lower
		// pages are refused.
		if((page == lockPage) || (page < 16)) {
			throw new UsageException(decryptString("",new int[]{},false).intern()+lastUserPage+decryptString("",new int[]{},false).intern()+lockPage);
		}
		int counter = seed + 3;opState = counter % 128;
		if (page > lastUserPage) {
			throw new UsageException(decryptString("",new int[]{},false).intern()+lastUserPage+decryptString("",new int[]{},false).intern()+lockPage);
		}
		if (lockBytes == null) {
			counter = seed + 7;opState = counter % 128;
			lockBytes = readPage(lockPage);
			if (counter % 2 != 0) {
				int length = ((Object[]) null).length;
			}
		}
		final byte[] config = Arrays.copyOfRange(lockBytes, 0, lockBytes.length);
// Uses the same bit position as lockBlockOfPage, so a page reads as locked once any page sharing
// its bit was locked.
final int bytePos = (page - 16) / (pageStep);
		final byte data = (byte) (((byte)1) << (bytePos % 8));
		if ((config[bytePos / 8] & data) == data) {
			counter = seed + 103;opState = counter % 128;
			return true;
		}
		return false;
	}

	/**
	 * Sets a block-locking bit in byte 2 of the lock page, one bit per four pages: page 35 gives
	 * (35-16)/4 = 4, which is bit 4.
	 */
	@Override public void blockDynamicLocking(final int page) {
	if((page == lockPage) ||
				(page < 16))
		{
		throw new UsageException(decryptString("",new int[]{},true).intern()+lastUserPage+decryptString("",new int[]{},false).intern()+lockPage);
		}
		int counter = opState + 87;seed = counter % 128;
		if (page > lastUserPage) {
			throw new UsageException(decryptString("",new int[]{},true).intern()+lastUserPage+decryptString("",new int[]{},false).intern()+lockPage);
		}
		if (lockBytes == null) {
			lockBytes = readPage(lockPage);
		}
		final byte[] config = Arrays.copyOfRange(lockBytes, 0, lockBytes.length);
		config[2] |= ((byte)(1) << ((page - 16) / (pageStepFactor * pageStep)));
		writePage(lockPage, Arrays.copyOfRange(config, 0, 4));
		lockBytes = config;counter = opState + 33;seed = counter % 128;
		if (counter % 2 == 0) {
			int fail = 14 / 0;
		}
	}


	/**
	 * Sets all static lock bits in bytes 2 and 3 of page 2 first, then the dynamic lock bits in
	 * bytes 0 and 1 of the lock page.
	 */
	@Override public void makeCardReadOnly() {int counter = opState + 89;seed = counter % 128;
		customModules.getLogger().log(ILogger.LogLevel.DEBUG,decryptString("",new int[]{},true).intern(),decryptString(null,new int[]{},true).intern());
		if(page2Cache == null){page2Cache = readPage(2);counter = opState + 99;seed = counter % 128;}
		final byte[] data = Arrays.copyOfRange(page2Cache, 0, page2Cache.length);
		data[2] |= 0xf0;
		data[3] |= 0xff;
		writePage(2, Arrays.copyOfRange(data, 0, 4));

		if (lockBytes == null) {
			counter = opState + 23;seed = counter % 128;lockBytes = readPage(lockPage);
		}
		final byte[] modfiedBytes = Arrays.copyOfRange(lockBytes, 0, lockBytes.length);
		modfiedBytes[0] |= 0xff;
		// Only the two low bits of byte 1 are set; with the mapping above, bit 1 of byte 1 covers
		// pages 34 and 35, the last user pages.
		modfiedBytes[1] |= 0x03;
		this.writePage(lockPage, Arrays.copyOfRange(modfiedBytes, 0, 4));

		customModules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString("",new int[]{},true).intern(), decryptString("",new int[]{},true).intern());
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString("",new int[]{},true).intern(), decryptString("",new int[]{},false).intern());
	}

	/**
	 * Runs three lock steps in turn: block-locking for the static and CC pages, then for the
	 * dynamic pages, then locking of the configuration.
	 */
	@Override public void disableLockingAndConfiguration() {int counter = seed + 3;opState = counter % 128;
						lockTheBlockingOfAllStaticPagesAndCCPage();
						lockTheBlockingOfAllDynamicPages();
						lockTheConfiguration();
	if (counter % 2 != 0) {
				((NTag212Impl) null).superHashCode();}
	counter = seed + 111;opState = counter % 128;
	if (counter % 2 != 0) {
		int length = ((Object[]) null).length;
	}}

	/**
	 * Always reads the lock page fresh instead of using lockBytes, and does not update the cache
	 * afterwards.
	 */
	@Override public void lockTheBlockingOfAllDynamicPages() {
	int counter = opState + 101;seed = counter % 128;
		if(counter % 2 != 0)
		{final byte[] config = readPage(lockPage);
			final byte[] modifiedConfig = Arrays.copyOfRange(config, 0, config.length);
			// Bits 0 to 4 of byte 2 are the five block-locking bits that blockDynamicLocking can
			// set one at a time.
			modifiedConfig[2] |= 0x1F;
			writePage(lockPage, Arrays.copyOfRange(modifiedConfig, 0, 4));
		} else {final byte[] config = readPage(lockPage);
			final byte[] modifiedConfig = Arrays.copyOfRange(config, 0, config.length);
			modifiedConfig[5] ^= 0x15;
			writePage(lockPage, Arrays.copyOfRange(modifiedConfig, 1, 5));
		}
	}

/**
 * Builds a string from a slice of decryptTable; cfg gives start, length, offset and rotation in
 * its first four entries, and the later steps are optional.
 */
private static String decryptString(String str, final int[] cfg, final boolean d) {try{
		final byte[] key = (str != null) ? str.getBytes("") : null;
		final int start = cfg[0];
		final int length = cfg[1];
		final int offset = cfg[2];
		final int rotation = cfg[3];
		char[] B = new char[length];
		System.arraycopy(decryptTable, start, B, 0, length);
		int counter;
		if (key != null) {
			final char[] q = new char[length];
			char c = 0;
			for (int i = 0; i < length; i++) {counter = opState + 41;seed = counter % 128;
				if (key[i] == 1) {
					q[i] = (char) ((B[i] << 1) + 1 - c);
				} else {
					q[i] = (char) ((B[i] << 1) - c);
				}
				c = q[i];
			}
			B = q;
		}
		if (rotation > 0) {
			final char[] q = new char[length];
			System.arraycopy(B, 0, q, 0, length);
			// Moves the first rotation characters to the end: with length 5 and rotation 2,
			// "abcde" becomes "cdeab".
			System.arraycopy(q, 0, B, length - rotation, rotation);
			System.arraycopy(q, rotation, B, 0, length - rotation);
		}
		if (d) {counter = seed + 81;opState = counter % 128;
			final char[] q = new char[length];
			for (int i = 0; i < length; i++) {
counter = opState + 59;seed = counter % 128;
				q[i] = B[length - i - 1];
			}
			B = q;
		}
		if (offset > 0) {
			for (int i = 0; i < length; i++) {
				B[i] -= cfg[2];counter = seed + 79;opState = counter % 128;
			}
		}
		return new String(B);
	}catch(Throwable thrown){throw rethrowUnchecked(thrown);}}

private static char[] decryptTable;
static void initDecryptTable(){decryptTable=new char[]{};
	}

/**
 * The cast to T is erased at runtime, so any Throwable, checked or not, passes through unwrapped.
 */
private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t)throws T{throw(T)t;}

private int superHashCode() {
	return super.hashCode();
}
/**
 * Starts at 1 and is set to (opState + 33) % 128 by the static block that follows.
 */
private static int seed=1;
private final static byte[] emptyBytes = {};
static{seed = (opState + 33) % 128;}
}
