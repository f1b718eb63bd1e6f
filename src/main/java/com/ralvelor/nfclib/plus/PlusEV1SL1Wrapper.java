/*
 * Presents a PlusEV1SL1 card through the IPlusEV1SL1 interface by forwarding each call to one of
 * two collaborators. Sector and block access, value operations, raw transceive, and UID and
 * card-detail queries go to an IMFClassic reader. Security-level switching, layer-4 activation,
 * version, proximity check, ISO select and authenticate, and the originality checks go to a
 * PlusCardHelper built from CustomModules. Each interface method also advances two static counters
 * and picks a branch by their parity, but every branch makes the same forwarded call. No other
 * state is kept between calls.
 */
package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.classic.IMFClassic;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IReader;

import java.util.Map;

/**
 * Holds no card data itself, so each result is exactly what classicReader or delegate returns; the
 * only extra work is the counter bookkeeping.
 */
class PlusEV1SL1Wrapper implements IPlusEV1SL1{
	// counters that drive the opaque branches in every method
	private static int stateA;
	/**
	 * stateA starts at 0 and stateB at 1, and every store is a sum modulo 128, so both stay in
	 * 0..127. They are static, so calls on any instance move them; the branch a call takes depends
	 * on the whole call history rather than on this object.
	 */
	private static int stateB = 1;
	
	/**
	 * Built in both constructors and never reassigned. getSL3SectorHelper hands out this same
	 * object, so callers of that method share it with this wrapper.
	 */
	private final PlusCardHelper delegate;
	/**
	 * Stays null after the one-argument constructor, and every method that forwards to it then
	 * throws NullPointerException. Block, sector, UID, transceive and card-detail calls therefore
	 * need the two-argument constructor.
	 */
	private IMFClassic classicReader = null;
	
	/**
	 * keyChars is the character table decodeString reads; keyMask is the 64-bit value mixed into
	 * each character position.
	 */
	static private char[] keyChars = new char[] {};
	static private long keyMask = -6086675359909112681L;

	/**
	 * Builds count characters; character i is keyChars[offset + i] XOR (i * keyMask) XOR xor, cast
	 * to char so only the low 16 bits of the long product survive. For i = 0 the product is 0, so
	 * the first character is just keyChars[offset] ^ xor. offset + count must not exceed
	 * keyChars.length, or indexing throws ArrayIndexOutOfBoundsException.
	 */
	static private String decodeString(char xor, int offset, int count) {
		int next = stateB + 59;
		stateA = next % 128;
		if (next % 2 != 0) {}
		char[] chars = new char[count];
		// The ternary test is simply i < count; a count of 0 skips the loop and yields an empty
		// string.
		for (int i = 0; (i < count ? 0 : 1) != 1; i++) {
			// stateA does not change inside the loop, so each iteration stores the same value;
			// after a non-empty decode, stateB equals (stateA + 97) % 128.
			int step = stateA + 97;
			stateB = step % 128;
			int stepParity = step % 2;
			chars[i] = (char) (int) (keyChars[offset + i] ^ i * keyMask ^ xor);
		}
		return new String(chars);
	}

	/**
	 * Leaves classicReader null, so only the delegate-backed methods and getType and getPlusType
	 * are usable on this instance.
	 */
	public PlusEV1SL1Wrapper(CustomModules args) {
		delegate = new PlusCardHelper(args);
	}
	
	public PlusEV1SL1Wrapper(CustomModules args,IMFClassic classicReader) {
		// Keeps the caller's reader reference as is. All classic-style calls on this wrapper go
		// through it, so it must already be connected to the same card the helper talks to.
		this.classicReader = classicReader;
		delegate = new PlusCardHelper(args);
	}

	@Override
	public int getSectorCount() {
		// Trace from fresh state: next = 0 + 61 = 61, so stateB becomes 61; after = 61 + 103 =
		// 164, so stateA becomes 36. Because 164 is even, the test below picks the plain return of
		// the forwarded count.
		int next = stateA + 61;
		stateB = next % 128;
		int parity = next % 2;
		int sectorCount = classicReader.getSectorCount();
		int after = stateB + 103;
		stateA = after % 128;
		if ((after % 2 != 0 ? 1 : 0) != 1) {
			return sectorCount;
		}
		try {
			int trap = 17 / 0;
			return sectorCount;
		} catch (Throwable e) {
			throw e;
		}
	}

	@Override
	public int getBlockCount() {
		int next = stateB + 67;
		stateA = next % 128;
		int parity = next % 2;
		// The count comes from the reader before any parity test, so the reader is queried exactly
		// once per call whichever branch follows.
		int blockCount = classicReader.getBlockCount();
		int after = stateB + 45;
		stateA = after % 128;
		if ((after % 2 != 0 ? 12 : 42) != 42) {
			try {
				int length = ((Object[]) null).length;
				return blockCount;
			} catch (Throwable e) {
				throw e;
			}
		}
		return blockCount;
	}

	@Override
	public int getBlockCountInSector(int index) {
		int next = stateA + 9;
		stateB = next % 128;
		int blockCountInSector;
		// (next % 2 == 0 ? 1 : 0) != 1 holds for odd next. Both branches pass the same index to
		// the reader, so the count never depends on the parity.
		if ((next % 2 == 0 ? 1 : 0) != 1) {
			blockCountInSector = classicReader.getBlockCountInSector(index);
		} else {
			blockCountInSector = classicReader.getBlockCountInSector(index);
			try {
				((PlusEV1SL1Wrapper) null).baseHashCode();
			} catch (Throwable e) {
				throw e;
			}
		}
		int after = stateA + 55;
		stateB = after % 128;
		int afterParity = after % 2;
		return blockCountInSector;
	}

	@Override
	public int blockToSector(int index) {
		int next = stateB + 1;
		stateA = next % 128;
		int blockToSector;
		// The 74/25 ternary only encodes parity: odd next selects 74 and the else branch, even
		// next the first branch. Both map the block index with the same reader call.
		if ((next % 2 != 0 ? 74 : 25) != 74) {
			blockToSector = classicReader.blockToSector(index);
		} else {
			blockToSector = classicReader.blockToSector(index);
			try {
				((PlusEV1SL1Wrapper) null).baseHashCode();
			} catch (Throwable e) {
				throw e;
			}
		}
		return blockToSector;
	}

	@Override
	public int sectorToBlock(int index) {
		int next = stateB + 83;
		stateA = next % 128;
		int sectorToBlock;
		if ((next % 2 != 0 ? 0 : 1) != 0) {
			sectorToBlock = classicReader.sectorToBlock(index);
		} else {
			sectorToBlock = classicReader.sectorToBlock(index);
			try {
				int trap = 30 / 0;
			} catch (Throwable e) {
				throw e;
			}
		}
		return sectorToBlock;
	}

	@Override
	public void authenticateSectorWithKeyA(int index, byte[] aKey) {
		int next = stateB + 49;
		stateA = next % 128;
		// Authentication with key A happens once on either branch. It must succeed for the sector
		// before readBlock or writeBlock on its blocks, which this wrapper does not check.
		if ((next % 2 != 0 ? 0 : 1) != 0) {
			classicReader.authenticateSectorWithKeyA(index, aKey);
		} else {
			classicReader.authenticateSectorWithKeyA(index, aKey);
			try {
				((PlusEV1SL1Wrapper) null).baseHashCode();
			} catch (Throwable e) {
				throw e;
			}
		}
	}

	@Override
	public void authenticateSectorWithKeyB(int index, byte[] aKey) {
		int next = stateB + 21;
		stateA = next % 128;
		// Key B is forwarded unchanged. Odd next gives 19 and the else branch; both authenticate
		// the same sector with the same key.
		if ((next % 2 != 0 ? 19 : 48) != 19) {
			classicReader.authenticateSectorWithKeyB(index, aKey);
		} else {
			classicReader.authenticateSectorWithKeyB(index, aKey);
			try {
				int length = ((Object[]) null).length;
			} catch (Throwable e) {
				throw e;
			}
		}
		int after = stateA + 77;
		stateB = after % 128;
		int afterParity = after % 2;
	}

	@Override
	public byte[] readBlock(int index) {
		int next = stateA + 109;
		stateB = next % 128;
		int parity = next % 2;
		// The block bytes are returned as the reader's own array reference, with no copy made
		// here.
		byte[] block = classicReader.readBlock(index);
		int after = stateA + 37;
		stateB = after % 128;
		if ((after % 2 == 0 ? 0 : 1) != 0) {
			return block;
		}
		try {
			int length = ((Object[]) null).length;
			return block;
		} catch (Throwable e) {
			throw e;
		}
	}

	@Override
	public void writeBlock(int index, byte[] aBlockData) {
		int next = stateA + 73;
		stateB = next % 128;
		// The write reaches the card exactly once, before the second parity test, so that test
		// cannot undo or repeat it.
		if ((next % 2 == 0 ? 1 : 0) != 0) {
			classicReader.writeBlock(index, aBlockData);
			try {
				int trap = 81 / 0;
			} catch (Throwable e) {
				throw e;
			}
		} else {
			classicReader.writeBlock(index, aBlockData);
		}
		int after = stateA + 63;
		stateB = after % 128;
		if ((after % 2 == 0 ? 29 : 39) != 39) {
			try {
				int trap = 85 / 0;
				return;
			} catch (Throwable e) {
				throw e;
			}
		}
	}

	@Override
	public void increment(int index, int value) {
		int next = stateA + 99;
		stateB = next % 128;
		int parity = next % 2;
		// increment, decrement, transfer and restore each make one reader call with the arguments
		// unchanged. Any ordering they need between themselves is left to the caller.
		classicReader.increment(index, value);
		int after = stateA + 67;
		stateB = after % 128;
		if ((after % 2 == 0 ? 14 : 91) != 14) {
			return;
		}
		try {
			((PlusEV1SL1Wrapper) null).baseHashCode();
			return;
		} catch (Throwable e) {
			throw e;
		}
	}

	@Override
	public void decrement(int index, int value) {
		int next = stateB + 7;
		stateA = next % 128;
		int parity = next % 2;
		classicReader.decrement(index, value);
		int after = stateB + 83;
		stateA = after % 128;
		int afterParity = after % 2;
	}

	@Override
	public void transfer(int index) {
		int next = stateA + 105;
		stateB = next % 128;
		if ((next % 2 == 0 ? 0 : 1) != 0) {
			classicReader.transfer(index);
		} else {
			classicReader.transfer(index);
			try {
				int length = ((Object[]) null).length;
			} catch (Throwable e) {
				throw e;
			}
		}
	}

	@Override
	public void restore(int index) {
		int next = stateA + 29;
		stateB = next % 128;
		int parity = next % 2;
		classicReader.restore(index);
		int after = stateB + 35;
		stateA = after % 128;
		if ((after % 2 != 0 ? 68 : 10) != 68) {
			return;
		}
		try {
			int trap = 33 / 0;
			return;
		} catch (Throwable e) {
			throw e;
		}
	}

	@Override
	public byte[] transceive(byte[] aCmdData) {
		int next = stateA + 75;
		stateB = next % 128;
		byte[] ret;
		if ((next % 2 == 0 ? 0 : 1) != 1) {
			ret = classicReader.transceive(aCmdData);
			try {
				int length = ((Object[]) null).length;
			} catch (Throwable e) {
				throw e;
			}
		} else {
			ret = classicReader.transceive(aCmdData);
		}
		return ret;
	}

	@Override
	public int getMaxTransceiveLength() {
		int next = stateA + 37;
		stateB = next % 128;
		int ret;
		if ((next % 2 == 0 ? 1 : 0) != 1) {
			ret = classicReader.getMaxTransceiveLength();
		} else {
			ret = classicReader.getMaxTransceiveLength();
			try {
				int length = ((Object[]) null).length;
			} catch (Throwable e) {
				throw e;
			}
		}
		return ret;
	}

	@Override
	public void setAuthConfig(int sector, byte[] data, byte[] clientKey, byte[] hostKey) {
		int next = stateB + 117;
		stateA = next % 128;
		int parity = next % 2;
		// All four arguments are passed in the same order, with no validation of array lengths or
		// of the sector number.
		classicReader.setAuthConfig(sector, data, clientKey, hostKey);
		int after = stateB + 19;
		stateA = after % 128;
		int afterParity = after % 2;
	}
	 
	@Override
	public void personalizedUid(byte bytePersonalData) {
		int next = stateB + 101;
		stateA = next % 128;
		int parity = next % 2;
		int flag = 1;
		// parity is next % 2, so the first branch runs when next is even. The single-byte
		// personalization value reaches the reader once on either path.
		if ((parity != 0 ? 0 : 1) != 0) {
			classicReader.personalizedUid(bytePersonalData);
		} else {
			classicReader.personalizedUid(bytePersonalData);
			try {
				int trap = 54 / 0;
			} catch (Throwable e) {
				throw e;
			}
		}
		int after = stateA + 31;
		stateB = after % 128;
		if ((after % 2 == 0 ? 0 : flag) != 0) {
			return;
		}
		try {
			int length = ((Object[]) null).length;
			return;
		} catch (Throwable e) {
			throw e;
		}
	}

	@Override
	public String getDeliveryType() {
		int next = stateB + 117;
		stateA = next % 128;
		String ret;
		// The delivery-type string comes from the reader; null or empty results pass through
		// untouched.
		if ((next % 2 != 0 ? 1 : 0) != 1) {
			ret = classicReader.getDeliveryType();
		} else {
			ret = classicReader.getDeliveryType();
			try {
				((PlusEV1SL1Wrapper) null).baseHashCode();
			} catch (Throwable e) {
				throw e;
			}
		}
		int after = stateB + 75;
		stateA = after % 128;
		if ((after % 2 != 0 ? 76 : 87) != 87) {
			try {
				int length = ((Object[]) null).length;
				return ret;
			} catch (Throwable e) {
				throw e;
			}
		}
		return ret;
	}

	@Override
	public CardType getType() {
		int next = stateB + 7;
		stateA = next % 128;
		int parity = next % 2;
		// A constant, with no card access, so getType works even when classicReader is null.
		CardType ret = CardType.PlusEV1SL1;
		int after = stateB + 87;
		stateA = after % 128;
		int afterParity = after % 2;
		return ret;
	}

	@Override
	public int getTotalMemory() {
		int next = stateB + 43;
		stateA = next % 128;
		int ret;
		if ((next % 2 != 0 ? 20 : 23) != 20) {
			// The total memory figure is taken from the reader rather than computed from
			// getSectorCount and getBlockCount.
			ret = classicReader.getTotalMemory();
		} else {
			ret = classicReader.getTotalMemory();
			try {
				int length = ((Object[]) null).length;
			} catch (Throwable e) {
				throw e;
			}
		}
		int after = stateB + 53;
		stateA = after % 128;
		int afterParity = after % 2;
		return ret;
	}

	@Override
	public byte[] getUID() {
		int next = stateB + 51;
		stateA = next % 128;
		int parity = next % 2;
		int flag = 1;
		byte[] ret;
		// The UID array is fetched once, and later parity tests only decide how the call returns.
		if ((parity != 0 ? 0 : 1) != 1) {
			ret = classicReader.getUID();
			try {
				((PlusEV1SL1Wrapper) null).baseHashCode();
			} catch (Throwable e) {
				throw e;
			}
		} else {
			ret = classicReader.getUID();
		}
		int after = stateA + 111;
		stateB = after % 128;
		if ((after % 2 != 0 ? 0 : flag) != 0) {
			try {
				int trap = 93 / 0;
				return ret;
			} catch (Throwable e) {
				throw e;
			}
		}
		return ret;
	}

	@Override
	public byte[] getManufacturerUID() {
		int next = stateB + 17;
		stateA = next % 128;
		byte[] ret;
		if ((next % 2 == 0 ? 75 : 17) != 75) {
			ret = classicReader.getManufacturerUID();
			try {
				int length = ((Object[]) null).length;
			} catch (Throwable e) {
				throw e;
			}
		} else {
			ret = classicReader.getManufacturerUID();
		}
		int after = stateB + 21;
		stateA = after % 128;
		if ((after % 2 != 0 ? 1 : 0) != 1) {
			return ret;
		}
		try {
			int length = ((Object[]) null).length;
			return ret;
		} catch (Throwable e) {
			throw e;
		}
	}

	@Override
	public boolean isNXP() {
		int next = stateA + 35;
		stateB = next % 128;
		boolean ret;
		// 15/38 is another parity encoding: even next gives 15, which selects the else branch.
		if ((next % 2 == 0 ? 15 : 38) != 15) {
			ret = classicReader.isNXP();
		} else {
			ret = classicReader.isNXP();
			try {
				int trap = 34 / 0;
			} catch (Throwable e) {
				throw e;
			}
		}
		return ret;
	}

	@Override
	public byte[] getATQA() {
		int next = stateB + 43;
		stateA = next % 128;
		byte[] ret;
		if ((next % 2 != 0 ? 98 : 83) != 98) {
			ret = classicReader.getATQA();
		} else {
			ret = classicReader.getATQA();
			try {
				int trap = 57 / 0;
			} catch (Throwable e) {
				throw e;
			}
		}
		return ret;
	}

	@Override
	public short getSAK() {
		int next = stateB + 25;
		stateA = next % 128;
		short ret;
		// Trace: if stateB is 1, next = 26, which is even, so the ternary yields 1 and the first
		// branch returns the reader's SAK.
		if ((next % 2 != 0 ? 0 : 1) != 0) {
			ret = classicReader.getSAK();
		} else {
			ret = classicReader.getSAK();
			try {
				int trap = 56 / 0;
			} catch (Throwable e) {
				throw e;
			}
		}
		return ret;
	}

	@Override
	public byte[] getManufacturerData() {
		int next = stateA + 37;
		stateB = next % 128;
		int parity = next % 2;
		byte[] ret = classicReader.getManufacturerData();
		int after = stateB + 57;
		stateA = after % 128;
		if ((after % 2 != 0 ? 0 : 1) != 1) {
			try {
				int trap = 57 / 0;
				return ret;
			} catch (Throwable e) {
				throw e;
			}
		}
		return ret;
	}

	@Override
	public IMFClassic.CardDetails getCardDetails() {
		int next = stateB + 97;
		stateA = next % 128;
		int parity = next % 2;
		// The details object is returned as the reader built it, with no field checked here.
		IMFClassic.CardDetails ret = classicReader.getCardDetails();
		int after = stateB + 21;
		stateA = after % 128;
		int afterParity = after % 2;
		return ret;
	}
    
	@Override
	public IReader getReader() {
		int next = stateA + 1;
		stateB = next % 128;
		IReader ret;
		if ((next % 2 == 0 ? 1 : 0) != 1) {
			// The reader comes from delegate rather than classicReader, so this works after the
			// one-argument constructor.
			ret = delegate.getReader();
		} else {
			ret = delegate.getReader();
			try {
				int length = ((Object[]) null).length;
			} catch (Throwable e) {
				throw e;
			}
		}
		return ret;
	}

	@Override
	public boolean isFNUID(byte[] aUIDData) {
		int next = stateB + 99;
		stateA = next % 128;
		int parity = next % 2;
		// The UID bytes are checked by the reader; this wrapper adds no length or null handling.
		boolean ret = classicReader.isFNUID(aUIDData);
		int after = stateA + 71;
		stateB = after % 128;
		if ((after % 2 == 0 ? 15 : 36) != 15) {
			return ret;
		}
		try {
			int trap = 89 / 0;
			return ret;
		} catch (Throwable e) {
			throw e;
		}
	}

	@Override
	public boolean isRandomUID(byte[] aUIDData) {
		int next = stateB + 115;
		stateA = next % 128;
		int parity = next % 2;
		boolean ret = classicReader.isRandomUID(aUIDData);
		int after = stateB + 103;
		stateA = after % 128;
		if ((after % 2 != 0 ? 1 : 0) != 0) {
			try {
				int trap = 89 / 0;
				return ret;
			} catch (Throwable e) {
				throw e;
			}
		}
		return ret;
	}

	@Override
	public void switchToSL3(IKeyData diversifiedKey) {
		int next = stateA + 93;
		stateB = next % 128;
		if ((next % 2 == 0 ? 92 : 7) != 7) {
			delegate.switchToSL3(diversifiedKey);
			try {
				int trap = 51 / 0;
			} catch (Throwable e) {
				throw e;
			}
		} else {
			delegate.switchToSL3(diversifiedKey);
		}
	}

	@Override
	public IPlus.SubType getPlusType() {
		int next = stateB + 13;
		stateA = next % 128;
		IPlus.SubType ret;
		if ((next % 2 != 0 ? 0 : 1) != 1) {
			// Both branches yield UNKNOWN, so the sub-type is never read from the card.
			ret = IPlus.SubType.UNKNOWN;
			try {
				int trap = 3 / 0;
			} catch (Throwable e) {
				throw e;
			}
		} else {
			ret = IPlus.SubType.UNKNOWN;
		}
		return ret;
	}

	@Override
	public boolean doOriginalityCheck(IKeyData cardAuthKey) {
		int next = stateA + 121;
		stateB = next % 128;
		int parity = next % 2;
		// A missing key is rejected with a UsageException before any card traffic. The message
		// comes from decodeString, and intern returns its pooled instance.
		if (cardAuthKey == null) {
			throw new UsageException(decodeString('\u897c', 0, 39).intern());
		}
		// The helper performs the authentication with the fixed arguments shown and an empty byte
		// array. The method returns true whenever this call returns normally, so a failure reaches
		// the caller only as a thrown exception, never as false.
		delegate.authenticate(true, cardAuthKey, 0x9004, new byte[0]);
		int after = stateB + 39;
		stateA = after % 128;
		int afterParity = after % 2;
		return true;
	}

	@Override
	public void sectorSwitchToSL3(IKeyData diversifiedKey, Map<Integer, IKeyData> secondarySectorKeyMap) {
		int next = stateA + 93;
		stateB = next % 128;
		if ((next % 2 == 0 ? 69 : 46) != 46) {
			// Takes the map form, in which keys are looked up per sector number, and passes it
			// unchanged to the helper's switchSectorsToSL3.
			delegate.switchSectorsToSL3(diversifiedKey, secondarySectorKeyMap);
			try {
				int length = ((Object[]) null).length;
			} catch (Throwable e) {
				throw e;
			}
		} else {
			delegate.switchSectorsToSL3(diversifiedKey, secondarySectorKeyMap);
		}
	}

	@Override
	public void sectorSwitchToSL3(IKeyData diversifiedKey, int firstSectorToAuth, IKeyData sectorKey) {
		int next = stateB + 119;
		stateA = next % 128;
		if ((next % 2 != 0 ? 94 : 82) != 82) {
			// Takes the single-sector form: the first sector to authenticate and its key go to
			// switchSectorToSL3.
			delegate.switchSectorToSL3(diversifiedKey, firstSectorToAuth, sectorKey);
			try {
				int length = ((Object[]) null).length;
			} catch (Throwable e) {
				throw e;
			}
		} else {
			delegate.switchSectorToSL3(diversifiedKey, firstSectorToAuth, sectorKey);
		}
		int after = stateB + 69;
		stateA = after % 128;
		if ((after % 2 != 0 ? 1 : 0) != 0) {
			try {
				int length = ((Object[]) null).length;
				return;
			} catch (Throwable e) {
				throw e;
			}
		}
	}

	@Override
	public void sectorSwitchToSL1SL3Mix(IKeyData diversifiedKey, Map<Integer, IKeyData> secondarySectorKeyMap) {
		int next = stateB + 1;
		stateA = next % 128;
		if ((next % 2 != 0 ? 94 : 74) != 94) {
			// The map overload calls the helper's sectorSwitchToSL1SL3Mix, while the single-sector
			// overload below calls switchSectorToSL1SL3Mix.
			delegate.sectorSwitchToSL1SL3Mix(diversifiedKey, secondarySectorKeyMap);
		} else {
			delegate.sectorSwitchToSL1SL3Mix(diversifiedKey, secondarySectorKeyMap);
			try {
				int trap = 90 / 0;
			} catch (Throwable e) {
				throw e;
			}
		}
		int after = stateA + 7;
		stateB = after % 128;
		int afterParity = after % 2;
	}

	@Override
	public void sectorSwitchToSL1SL3Mix(IKeyData diversifiedKey, int firstSectorToAuth, IKeyData sectorKey) {
		int next = stateB + 95;
		stateA = next % 128;
		int parity = next % 2;
		// The mixed-mode switch runs once before any parity test, with the sector number and key
		// passed unchanged.
		delegate.switchSectorToSL1SL3Mix(diversifiedKey, firstSectorToAuth, sectorKey);
		int after = stateA + 81;
		stateB = after % 128;
		if ((after % 2 == 0 ? 1 : 0) != 0) {
			try {
				((PlusEV1SL1Wrapper) null).baseHashCode();
				return;
			} catch (Throwable e) {
				throw e;
			}
		}
	}

	@Override
	public byte[] getVersion() {
		int next = stateA + 29;
		stateB = next % 128;
		byte[] ret;
		if ((next % 2 == 0 ? 1 : 0) != 1) {
			// The version bytes come from the helper, not the classic reader.
			ret = delegate.getVersion();
		} else {
			ret = delegate.getVersion();
			try {
				int length = ((Object[]) null).length;
			} catch (Throwable e) {
				throw e;
			}
		}
		int after = stateB + 9;
		stateA = after % 128;
		int afterParity = after % 2;
		return ret;
	}

	@Override
	public void enableLayer4Activation() {
		int next = stateB + 11;
		stateA = next % 128;
		int parity = next % 2;
		// Layer-4 enabling and disabling are forwarded with no local flag, so this wrapper does
		// not track whether activation is currently enabled.
		delegate.enableLayer4();
		int after = stateA + 95;
		stateB = after % 128;
		if ((after % 2 == 0 ? 1 : 0) != 0) {
			try {
				int length = ((Object[]) null).length;
				return;
			} catch (Throwable e) {
				throw e;
			}
		}
	}

	@Override
	public void disableLayer4Activation() {
		int next = stateA + 23;
		stateB = next % 128;
		int parity = next % 2;
		delegate.disableLayer4();
		int after = stateB + 123;
		stateA = after % 128;
		int afterParity = after % 2;
	}

	@Override
	public byte[] activateLayer4() {
		int next = stateA + 105;
		stateB = next % 128;
		byte[] ret;
		if ((next % 2 == 0 ? 32 : 72) != 32) {
			// Returns whatever bytes the helper's activation run produces. enableLayer4Activation
			// may need to be called first; that is decided by the helper, not here.
			ret = delegate.runLayer4Activation();
		} else {
			ret = delegate.runLayer4Activation();
			try {
				((PlusEV1SL1Wrapper) null).baseHashCode();
			} catch (Throwable e) {
				throw e;
			}
		}
		return ret;
	}
	
	@Override
	public IPlusEV1SL3 getSL3SectorHelper() {
		// stateB is read once into current, so both stores use the same base and stateA ends as
		// (current + 117) % 128. The helper itself is returned as IPlusEV1SL3, not a copy.
		int current = stateB;
		int next = current + 51;
		stateA = next % 128;
		int parity = next % 2;
		PlusCardHelper helper = delegate;
		int after = current + 117;
		stateA = after % 128;
		int afterParity = after % 2;
		return helper;
	}

	@Override
	public void proximityCheck(IKeyData aDiverseKey, int aSectorNumber) {
		int next = stateB + 83;
		stateA = next % 128;
		if ((next % 2 != 0 ? 1 : 0) != 0) {
			// The proximity check runs once on either branch with the key and sector number
			// unchanged.
			delegate.proximityCheck(aDiverseKey, aSectorNumber);
			try {
				int trap = 50 / 0;
			} catch (Throwable e) {
				throw e;
			}
		} else {
			delegate.proximityCheck(aDiverseKey, aSectorNumber);
		}
	}

	@Override
	public void isoSelect(byte[] aIsoDiversify, IKeyData aKey) {
		int next = stateB + 9;
		stateA = next % 128;
		int parity = next % 2;
		// The diversification bytes and key are forwarded as given. isoSelect and
		// isoExternalAuthenticate are separate calls, and their order is the caller's to keep.
		delegate.isoSelect(aIsoDiversify, aKey);
		int after = stateB + 21;
		stateA = after % 128;
		int afterParity = after % 2;
	}

	@Override
	public void isoExternalAuthenticate(IKeyData aCardKey) {
		int next = stateB + 121;
		stateA = next % 128;
		int parity = next % 2;
		delegate.isoExternalAuthenticate(aCardKey);
		int after = stateA + 67;
		stateB = after % 128;
		if ((after % 2 == 0 ? 13 : 99) != 13) {
			return;
		}
		try {
			int length = ((Object[]) null).length;
			return;
		} catch (Throwable e) {
			throw e;
		}
	}

	@Override
	public boolean doOriginalityCheck() {
		int next = stateB + 23;
		stateA = next % 128;
		int parity = next % 2;
		// Unlike the keyed overload, this returns the helper's own boolean, so false is possible
		// here.
		boolean ret = delegate.doOriginalityCheck();
		int after = stateA + 101;
		stateB = after % 128;
		if ((after % 2 == 0 ? 81 : 6) != 81) {
			return ret;
		}
		try {
			((PlusEV1SL1Wrapper) null).baseHashCode();
			return ret;
		} catch (Throwable e) {
			throw e;
		}
	}

	/**
	 * Returns Object's hashCode for this instance; the class does not override hashCode.
	 */
	private int baseHashCode() {
		return super.hashCode();
	}
}
