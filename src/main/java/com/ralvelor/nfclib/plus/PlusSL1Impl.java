/*
 * Presents a PlusSL1 card through the IPlusSL1 interface by forwarding Classic-style work (sector
 * authentication, block read and write, value operations, UID, ATQA, SAK and card-detail queries)
 * to an IMFClassic delegate given at construction. Every one of those forwarding methods first
 * checks the delegate and throws NotSupportedException when it is absent, building the message
 * with decodeString. transceive, exchangeApdu, getType, getPlusType and doOriginalityCheck never
 * consult the delegate, and getReader falls back to the transceive module when it is missing.
 * doOriginalityCheck depends on exchangeApdu being answered before it calls the inherited
 * authenticate.
 */
package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.classic.IMFClassic;
import com.ralvelor.nfclib.exceptions.NotSupportedException;
import com.ralvelor.nfclib.exceptions.PICCException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IReader;

final class PlusSL1Impl extends PlusCardBase implements IPlusSL1 {
	private static int cryptoState = 1;
	private static int utilityState = 0;
	/**
	 * Amount that decodeString subtracts from each character; it is static so the class
	 * initializer can set it before any message is built.
	 */
	private static int transceiveKey;
	/**
	 * Delegate for every Classic-compatible call; it stays null when the single-argument
	 * constructor is used, and it is never reassigned after construction.
	 */
	private IMFClassic classic = null;

	static {
		// Must come before any decodeString call, because decodeString reads transceiveKey and
		// would otherwise see its default of zero.
		initDecodeKey();
		decodeString(20, true, 126, "", 32).intern();
		int next = cryptoState + 83;
		utilityState = next % 128;
		int parity = next % 2;
	}

	/**
	 * Leaves the delegate null, so only the methods that do not consult the delegate are usable;
	 * all others throw NotSupportedException.
	 */
	public PlusSL1Impl(CustomModules customModules) {
		super(customModules);
	}

	/**
	 * Supplies the IMFClassic object that the forwarding methods use; a null argument behaves the
	 * same as the single-argument constructor.
	 */
	public PlusSL1Impl(CustomModules customModules, IMFClassic classic) {
		super(customModules);
		this.classic = classic;
	}

	@Override
	public final boolean isFNUID(byte[] uid) {
	    int next = cryptoState + 31;
	    utilityState = next % 128;
	    int parity = next % 2;
	    boolean result;
	    if (classic == null) {
	        throw new NotSupportedException(decodeString(62, true, 159, "", 114).intern());
	    } else {
	        result = classic.isFNUID(uid);
	        int next2 = cryptoState + 27;
	        utilityState = next2 % 128;
	        if ((next2 % 2) == 0) {
	            return result;
	        } else {
	            try {
	                int i = 91 / 0;
	                return result;
	            } catch (Throwable th) {
	                throw th;
	            }
	        }
	    }
	}

	@Override
	public final boolean isRandomUID(byte[] uid) {
	    int next = utilityState + 3;
	    cryptoState = next % 128;
	    int parity = next % 2;
	    if (classic == null) {
	        throw new NotSupportedException(decodeString(62, true, 159, "", 114).intern());
	    }
	    boolean randomUID = classic.isRandomUID(uid);
	    int next2 = cryptoState + 113;
	    utilityState = next2 % 128;
	    int parity2 = next2 % 2;
	    return randomUID;
	}

	@Override
	public final int getSectorCount() {
	    int state = cryptoState + 3;
	    utilityState = state % 128;
	    int sectorCount;
	    if (state % 2 == 0) {
	        if (this.classic == null) {
	            throw new NotSupportedException(decodeString(62, true, 159, "", 114).intern());
	        }

	        sectorCount = this.classic.getSectorCount();
	    } else if (this.classic != null) {
	        sectorCount = this.classic.getSectorCount();
	    } else {
	        throw new NotSupportedException(decodeString(62, true, 159, "", 114).intern());
	    }

	    int next = cryptoState + 91;
	    utilityState = next % 128;
	    int parity = next % 2;
	    return sectorCount;
	}

	@Override
	public final int getBlockCount() {
	    int next = cryptoState + 13;
	    utilityState = next % 128;
	    int parity = next % 2;
	    int blockCount;
	    if (classic == null) {
	        throw new NotSupportedException(decodeString(62, true, 159, "", 114).intern());
	    } else {
	        blockCount = classic.getBlockCount();
	        int nextState = utilityState + 109;
	        cryptoState = nextState % 128;
	        int nextParity = nextState % 2;
	        return blockCount;
	    }
	}

	@Override
	public final int getBlockCountInSector(int sectorNumber) {
	    int state = cryptoState + 91;
	    utilityState = state % 128;
	    if (state % 2 != 0) {
	        try {
	            int dummy = 80 / 0;
	        } catch (Throwable t) {
	            throw t;
	        }
	    }

	    if (classic == null) {
	        throw new NotSupportedException(decodeString(62, true, 159, "", 114).intern());
	    }

	    int result = classic.getBlockCountInSector(sectorNumber);
	    state = utilityState + 115;
	    cryptoState = state % 128;
	    if (state % 2 != 0) {
	        return result;
	    }
	    try {
	        int dummy = ((Object[]) null).length;
	        return result;
	    } catch (Throwable t) {
	        throw t;
	    }
	}

	@Override
	public final int blockToSector(int blockNumber) {
	    int state = utilityState + 87;
	    cryptoState = state % 128;
	    if (state % 2 == 0) {
	        try {
	            int dummy = 44 / 0;
	        } catch (Throwable t) {
	            throw t;
	        }
	    }

	    if (classic == null) {
	        throw new NotSupportedException(decodeString(62, true, 159, "", 114).intern());
	    }

	    int blockSector = classic.blockToSector(blockNumber);
	    int next = cryptoState + 81;
	    utilityState = next % 128;
	    int parity = next % 2;
	    return blockSector;
	}

	@Override
	public final int sectorToBlock(int sectorNumber) {
	    int next = utilityState + 21;
	    cryptoState = next % 128;
	    int parity = next % 2;
	    int blockNumber;

	    if (classic == null) {
	        throw new NotSupportedException(decodeString(62, true, 159, "", 114).intern());
	    } else {
	        blockNumber = classic.sectorToBlock(sectorNumber);
	        next = cryptoState + 57;
	        utilityState = next % 128;
	        parity = next % 2;
	        return blockNumber;
	    }
	}

	@Override
	public final void authenticateSectorWithKeyA(int sectorNumber, byte[] key) {
	    int state = utilityState + 23;
	    cryptoState = state % 128;
	    if (state % 2 == 0) {
	        try {
	            int dummy = 31 / 0;
	        } catch (Throwable t) {
	            throw t;
	        }
	    }

	    if (classic == null) {
	        throw new NotSupportedException(decodeString(62, true, 159, "", 114).intern());
	    }

	    classic.authenticateSectorWithKeyA(sectorNumber, key);
	    int next = utilityState + 13;
	    cryptoState = next % 128;
	    if (next % 2 != 0) {
	        return;
	    }
	    try {
	        ((PlusSL1Impl) null).superHashCode();
	    } catch (Throwable t) {
	        throw t;
	    }
	}

	@Override
	public final void authenticateSectorWithKeyB(int sectorNumber, byte[] key) {
	    int state = cryptoState + 55;
	    utilityState = state % 128;
	    int parity = state % 2;
	    if (classic == null) {
	        throw new NotSupportedException(decodeString(62, true, 159, "", 114).intern());
	    }

	    classic.authenticateSectorWithKeyB(sectorNumber, key);
	    int next = utilityState + 115;
	    cryptoState = next % 128;
	    if (next % 2 == 0) {
	        try {
	            int dummy = ((Object[]) null).length;
	        } catch (Throwable t) {
	            throw t;
	        }
	    }
	}

	@Override
	public final byte[] readBlock(int blockNumber) {
	    int state = cryptoState + 63;
	    utilityState = state % 128;
	    int parity = state % 2;

	    if (classic == null) {
	        throw new NotSupportedException(decodeString(62, true, 159, "", 114).intern());
	    }

	    byte[] result = classic.readBlock(blockNumber);

	    int next = utilityState + 71;
	    cryptoState = next % 128;
	    if (next % 2 != 0) {
	        return result;
	    }
	    try {
	        ((PlusSL1Impl) null).superHashCode();
	        return result;
	    } catch (Throwable t) {
	        throw t;
	    }
	}

	@Override
	public final void writeBlock(int blockNumber, byte[] data) {
	    int state = cryptoState + 89;
	    utilityState = state % 128;
	    int parity = state % 2;

	    if (classic == null) {
	        throw new NotSupportedException(decodeString(62, true, 159, "", 114).intern());
	    }

	    classic.writeBlock(blockNumber, data);
	    int next = utilityState + 115;
	    cryptoState = next % 128;
	    if (next % 2 != 0) {
	        return;
	    }
	    try {
	        int dummy = 26 / 0;
	    } catch (Throwable t) {
	        throw t;
	    }
	}

	@Override
	public final void increment(int blockNumber, int value) {
	    int state = cryptoState + 23;
	    utilityState = state % 128;
	    int parity = state % 2;

	    if (classic == null) {
	        throw new NotSupportedException(decodeString(62, true, 159, "", 114).intern());
	    }

	    classic.increment(blockNumber, value);

	    int next = cryptoState + 7;
	    utilityState = next % 128;
	    int nextParity = next % 2;
	}

	@Override
	public final void decrement(int blockNumber, int value) {
	    int state = utilityState + 49;
	    cryptoState = state % 128;
	    if (state % 2 == 0) {
	        try {
	            ((PlusSL1Impl) null).superHashCode();
	        } catch (Throwable t) {
	            throw t;
	        }
	    }

	    if (classic == null) {
	        throw new NotSupportedException(decodeString(62, true, 159, "", 114).intern());
	    }

	    classic.decrement(blockNumber, value);

	    int next = cryptoState + 119;
	    utilityState = next % 128;
	    if (next % 2 != 0) {
	        try {
	            int dummy = 5 / 0;
	        } catch (Throwable t) {
	            throw t;
	        }
	    }
	}


	@Override
	public final void transfer(int blockNumber) {
	    int state = utilityState + 83;
	    cryptoState = state % 128;
	    int parity = state % 2;

	    if (classic == null) {
	        throw new NotSupportedException(decodeString(62, true, 159, "", 114).intern());
	    }

	    classic.transfer(blockNumber);

	    int next = utilityState + 9;
	    cryptoState = next % 128;
	    int nextParity = next % 2;
	}

	@Override
	public final void restore(int blockNumber) {
	    int state = utilityState + 23;
	    cryptoState = state % 128;
	    int parity = state % 2;

	    if (classic == null) {
	        throw new NotSupportedException(decodeString(62, true, 159, "", 114).intern());
	    }

	    classic.restore(blockNumber);

	    int next = cryptoState + 69;
	    utilityState = next % 128;
	    if (next % 2 != 0) {
	        try {
	            int dummy = 91 / 0;
	        } catch (Throwable t) {
	            throw t;
	        }
	    }
	}

	@Override
	public final byte[] transceive(byte[] sendBuffer) {
	    int state = utilityState + 39;
	    cryptoState = state % 128;
	    boolean even = state % 2 == 0;

	    // The exchange is done before the branch test, so the command reaches the card on both
	    // paths.
	    byte[] result = super.transceive(sendBuffer);
	    if (even) {
	        try {
	            ((PlusSL1Impl) null).superHashCode();
	        } catch (Throwable t) {
	            throw t;
	        }
	    }
	    return result;
	}

	@Override
	public final int getMaxTransceiveLength() {
	    int state = utilityState + 47;
	    cryptoState = state % 128;
	    int parity = state % 2;

	    if (classic == null) {
	        throw new NotSupportedException(decodeString(62, true, 159, "", 114).intern());
	    }

	    int result = this.classic.getMaxTransceiveLength();

	    int next = cryptoState + 19;
	    utilityState = next % 128;
	    if (next % 2 != 0) {
	        try {
	            ((PlusSL1Impl) null).superHashCode();
	            return result;
	        } catch (Throwable t) {
	            throw t;
	        }
	    }

	    return result;
	}

	@Override
	public final void setAuthConfig(int sectorNumber, byte[] keyA, byte[] keyB, byte[] accessConditions) {
	    int state = utilityState + 123;
	    cryptoState = state % 128;
	    if (state % 2 == 0) {
	        try {
	            ((PlusSL1Impl) null).superHashCode();
	        } catch (Throwable t) {
	            throw t;
	        }
	    }

	    if (classic != null) {
	        classic.setAuthConfig(sectorNumber, keyA, keyB, accessConditions);
	        int next = cryptoState + 99;
	        utilityState = next % 128;
	        if (next % 2 != 0) {
	            try {
	                int dummy = 11 / 0;
	            } catch (Throwable t) {
	                throw t;
	            }
	        }
	    } else {
	        throw new NotSupportedException(decodeString(62, true, 159, "", 114).intern());
	    }
	}

	@Override
	public final void personalizedUid(byte personalizedUid) {
	    int state = cryptoState + 39;
	    utilityState = state % 128;
	    int parity = state % 2;

	    if (classic == null) {
	        throw new NotSupportedException(decodeString(62, true, 159, "", 114).intern());
	    }

	    classic.personalizedUid(personalizedUid);

	    int next = utilityState + 81;
	    cryptoState = next % 128;
	    if (next % 2 == 0) {
	        try {
	            int dummy = 46 / 0;
	        } catch (Throwable t) {
	            throw t;
	        }
	    }
	}

	@Override
	public final byte[] getUID() {
	    int state = utilityState + 25;
	    cryptoState = state % 128;
	    int parity = state % 2;

	    byte[] result;
	    if (classic == null) {
	        throw new NotSupportedException(decodeString(62, true, 159, "", 114).intern());
	    } else {
	        result = classic.getUID();
	    }

	    int next = cryptoState + 13;
	    utilityState = next % 128;
	    if (next % 2 == 0) {
	        return result;
	    }
	    try {
	        ((PlusSL1Impl) null).superHashCode();
	        return result;
	    } catch (Throwable t) {
	        throw t;
	    }
	}

	@Override
	public final byte[] getManufacturerUID() {
	    int state = utilityState + 61;
	    cryptoState = state % 128;
	    if (state % 2 == 0) {
	        try {
	            int dummy = ((Object[]) null).length;
	        } catch (Throwable t) {
	            throw t;
	        }
	    }

	    if (classic == null) {
	        throw new NotSupportedException(decodeString(62, true, 159, "", 114).intern());
	    }

	    byte[] result = classic.getManufacturerUID();

	    int next = utilityState + 125;
	    cryptoState = next % 128;
	    int parity = next % 2;

	    return result;
	}

	@Override
	public final boolean isNXP() {
	    int state = utilityState + 119;
	    cryptoState = state % 128;
	    int parity = state % 2;

	    if (classic == null) {
	        throw new NotSupportedException(decodeString(62, true, 159, "", 114).intern());
	    }

	    boolean result = this.classic.isNXP();

	    int next = cryptoState + 5;
	    utilityState = next % 128;
	    if (next % 2 != 0) {
	        try {
	            ((PlusSL1Impl) null).superHashCode();
	            return result;
	        } catch (Throwable t) {
	            throw t;
	        }
	    }

	    return result;
	}

	@Override
	public final byte[] getATQA() {
	    int state = utilityState + 39;
	    cryptoState = state % 128;
	    if (state % 2 == 0) {
	        try {
	            int dummy = 74 / 0;
	        } catch (Throwable t) {
	            throw t;
	        }
	    }

	    byte[] result;
	    if (classic == null) {
	        throw new NotSupportedException(decodeString(62, true, 159, "", 114).intern());
	    } else {
	        result = classic.getATQA();
	    }

	    int next = cryptoState + 35;
	    utilityState = next % 128;
	    int parity = next % 2;

	    return result;
	}

	@Override
	public final short getSAK() {
	    int state = cryptoState + 79;
	    utilityState = state % 128;
	    if (state % 2 != 0) {
	        try {
	            int dummy = 93 / 0;
	        } catch (Throwable t) {
	            throw t;
	        }
	    }

	    short result;
	    if (classic == null) {
	        throw new NotSupportedException(decodeString(62, true, 159, "", 114).intern());
	    } else {
	        result = classic.getSAK();
	    }

	    int next = cryptoState + 111;
	    utilityState = next % 128;
	    if (next % 2 == 0) {
	        return result;
	    }
	    try {
	        int dummy = ((Object[]) null).length;
	        return result;
	    } catch (Throwable t) {
	        throw t;
	    }
	}

	@Override
	public final byte[] getManufacturerData() {
	    int state = utilityState + 29;
	    cryptoState = state % 128;
	    if (state % 2 == 0) {
	        try {
	            ((PlusSL1Impl) null).superHashCode();
	        } catch (Throwable t) {
	            throw t;
	        }
	    }

	    byte[] result;
	    if (classic == null) {
	        throw new NotSupportedException(decodeString(62, true, 159, "", 114).intern());
	    } else {
	        result = classic.getManufacturerData();
	    }

	    int next = utilityState + 13;
	    cryptoState = next % 128;
	    int parity = next % 2;

	    return result;
	}

	@Override
	public final IMFClassic.CardDetails getCardDetails() {
	    // Works on a local copy; the static counter itself is not advanced here
	    int localState = cryptoState;
	    int state = localState + 81;
	    utilityState = state % 128;

	    if (state % 2 != 0) {
	        try {
	            int dummy = ((Object[]) null).length;
	        } catch (Throwable t) {
	            throw t;
	        }
	    }

	    if (classic == null) {
	        // Unlike the other forwarding methods, this message is built with different
	        // decodeString arguments.
	        throw new NotSupportedException(decodeString(111, true, 160, "", 167).intern());
	    }

	    localState += 49;
	    utilityState = localState % 128;
	    int bit = localState % 2;

	    // Card details are the delegate's object and are returned without being wrapped.
	    IMFClassic.CardDetails details = classic.getCardDetails();

	    int next = cryptoState + 31;
	    utilityState = next % 128;
	    if (next % 2 != 0) {
	        try {
	            int dummy = 67 / 0;
	            return details;
	        } catch (Throwable t) {
	            throw t;
	        }
	    }

	    return details;
	}

	@Override
	public final IReader getReader() {
	    int state = cryptoState + 29;
	    utilityState = state % 128;

	    if (state % 2 != 0) {
	        try {
	            ((PlusSL1Impl) null).superHashCode();
	        } catch (Throwable t) {
	            throw t;
	        }
	    }

	    if (classic != null) {
	        int next = cryptoState + 123;
	        utilityState = next % 128;
	        int parity = next % 2;
	        return classic.getReader();
	    }

	    IReader result = customModules.getTransceive().getReader();
	    int next = utilityState + 47;
	    cryptoState = next % 128;
	    int parity = next % 2;
	    return result;
	}

	@Override
	public final String getDeliveryType() {
	    int state = cryptoState + 79;
	    utilityState = state % 128;
	    int bit = state % 2;

	    if (classic == null) {
	        // This message uses its own decodeString arguments rather than the shared set.
	        throw new NotSupportedException(decodeString(79, true, 159, "", 114).intern());
	    }

	    int next = cryptoState + 79;
	    utilityState = next % 128;

	    String result;
	    if (next % 2 != 0) {
	        // Both branches read the delivery type from the delegate; they differ only after the
	        // call.
	        result = classic.getDeliveryType();
	        try {
	            ((PlusSL1Impl) null).superHashCode();
	        } catch (Throwable t) {
	            throw t;
	        }
	    } else {
	        result = classic.getDeliveryType();
	    }

	    return result;
	}


	@Override
	public final CardType getType() {
	    int next = cryptoState + 25;
	    utilityState = next % 128;

	    CardType type;
	    if (next % 2 != 0) {
	        type = CardType.PlusSL1;
	        try {
	            int dummy = 95 / 0;
	        } catch (Throwable t) {
	            throw t;
	        }
	    } else {
	        type = CardType.PlusSL1;
	    }
	    return type;
	}


	@Override
	public final int getTotalMemory() {
	    int next = cryptoState + 35;
	    utilityState = next % 128;
	    int parity = next % 2;

	    if (parity != 0) {
	        try {
	            int dummy = 20 / 0;
	        } catch (Throwable t) {
	            throw t;
	        }
	    }

	    if (classic == null) {
	        // This method uses its own decodeString arguments for the not-supported message.
	        throw new NotSupportedException(decodeString(91, true, 159, "", 113).intern());
	    }

	    int total = classic.getTotalMemory();
	    int after = cryptoState + 1;
	    utilityState = after % 128;
	    int afterParity = after % 2;
	    return total;
	}

	@Override
	public final IPlus.SubType getPlusType() {
	    int next = cryptoState + 47;
	    utilityState = next % 128;
	    int parity = next % 2;

	    IPlus.SubType type = IPlus.SubType.UNKNOWN;
	    int after = cryptoState + 87;
	    utilityState = after % 128;

	    if (after % 2 == 0) {
	        return type;
	    }
	    try {
	        int dummy = ((Object[]) null).length;
	        return type;
	    } catch (Throwable t) {
	        throw t;
	    }
	}


	@Override
	public final boolean doOriginalityCheck(IKeyData key) {
	    int next = cryptoState + 111;
	    utilityState = next % 128;
	    int parity = next % 2;

	    if (parity != 0) {
	        try {
	            int x = 50 / 0;
	        } catch (Throwable t) {
	            throw t;
	        }
	    }

	    if (key == null) {
	        throw new UsageException(decodeString(14, false, 164, "", 39).intern());
	    }

	    // The card must answer the command before the key check is run
	    byte[] response = exchangeApdu();
	    if (response != null) {
	        int state = utilityState + 31;
	        cryptoState = state % 128;
	        int parityBranch = state % 2;

	        if (parityBranch == 0) {
	            int len = response.length;
	            try {
	                int dummy = ((Object[]) null).length;
	            } catch (Throwable ex) {
	                throw ex;
	            }
	            if (len != 0) {
	                // Authentication runs with the caller's key, the constant 0x9004 and an empty
	                // byte array as the last argument.
	                authenticate(true, key, 0x9004, new byte[0]);
	                return true;
	            }
	        } else if (response.length != 0) {
	            // Same call as the other branch; the two paths differ only in how the response
	            // length is read.
	            authenticate(true, key, 0x9004, new byte[0]);
	            return true;
	        }
	    }
	    // Reached when exchangeApdu returned null or an empty array, so the check cannot proceed.
	    throw new PICCException(decodeString(10, true, 146, "", 30).intern());
	}


	@Override
	public final byte[] exchangeApdu() {
	    int next = cryptoState + 63;
	    utilityState = next % 128;
	    int parity = next % 2;

	    byte[] result = customModules.getTransceive().apduExchange(new byte[]{});
	    // Sets the inherited apduExchanged flag after the exchange returns; if apduExchange
	    // throws, the flag is left unchanged.
	    apduExchanged = true;

	    int after = cryptoState + 87;
	    utilityState = after % 128;

	    if (after % 2 == 0) {
	        return result;
	    }
	    try {
	        int dummy = ((Object[]) null).length;
	        return result;
	    } catch (Throwable t) {
	        throw t;
	    }
	}

	// Decodes an obfuscated string: shifts each char by the key, then optionally rotates and reverses.
	private static String decodeString(int shift, boolean reverse, int key, String data, int length) {
	    // Converts the input to a char array only when data is non-null; each output character is
	    // produced from the input character at the same index.
	    Object source = data;
	    if (data != null) {
	        int next = cryptoState + 107;
	        utilityState = next % 128;
	        if (next % 2 != 0) {
	            source = data.toCharArray();
	            try {
	                ((PlusSL1Impl) null).superHashCode();
	            } catch (Throwable t) {
	                throw t;
	            }
	        } else {
	            source = data.toCharArray();
	        }
	    }
	    char[] chars = (char[]) source;
	    char[] temp = new char[length];
	    int i = 0;

	    while (i < length) {
	        int next = utilityState + 117;
	        cryptoState = next % 128;
	        if (next % 2 == 0) {
	            temp[i] = (char) (key >>> chars[i]);
	            temp[i] >>>= transceiveKey;
	            i += 2;
	            continue;
	        }
	        // Adds key to the character and then subtracts transceiveKey, so each output char is
	        // offset from its input by key minus transceiveKey.
	        temp[i] = (char) (chars[i] + key);
	        temp[i] -= transceiveKey;
	        i++;
	    }

	    // Rotates the buffer left by shift places, moving the first shift characters to the end;
	    // for length 5 and shift 2, "abcde" becomes "cdeab". shift must not exceed length, or rest
	    // turns negative and arraycopy throws.
	    if (shift > 0) {
	        char[] tmp2 = new char[length];
	        System.arraycopy(temp, 0, tmp2, 0, length);
	        int rest = length - shift;
	        System.arraycopy(tmp2, 0, temp, rest, shift);
	        System.arraycopy(tmp2, shift, temp, 0, rest);
	    }

	    // Reversal is applied after rotation, so with the example above "cdeab" becomes "baedc";
	    // the order of the two steps changes the result.
	    if (reverse) {
	        char[] reversed = new char[length];
	        int j = 0;
	        while (j < length) {
	            int next = utilityState + 31;
	            cryptoState = next % 128;
	            if (next % 2 == 0) {
	                reversed[j] = temp[length % j >> 0];
	                j += 22;
	                continue;
	            }
	            // Index length - j - 1 maps the first output slot to the last input slot, so j = 0
	            // takes temp[length - 1].
	            reversed[j] = temp[length - j - 1];
	            j++;
	        }
	        temp = reversed;
	    }

	    return new String(temp);
	}



	/**
	 * Sets the subtraction amount used by decodeString; the class initializer calls it before any
	 * string is built.
	 */
	static void initDecodeKey() {
		transceiveKey = 67;
	}

	/**
	 * Calls Object-level hashCode through super rather than any override in this class.
	 */
	private int superHashCode() {
		return super.hashCode();
	}
	
}
