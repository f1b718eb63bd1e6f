package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.exceptions.PICCException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.interfaces.IUtility;
import com.ralvelor.nfclib.ndef.INdefMessage;
import com.ralvelor.nfclib.ndef.NdefMessageWrapper;

import java.util.Arrays;

public class NTAG5LinkImpl extends BaseIcodeTag implements INTAG5Link {

	// Counters that drive the opaque branch conditions throughout this class.
	private static int flowCounterA;
	private static char[] cryptoTable;
	private static long cryptoKey;
	private static final String TAG;
	private static int flowCounterB;

	static {
		flowCounterB = 1;
		initCrypto();
		TAG = NTAG5LinkImpl.class.getSimpleName();
		int next = flowCounterA + 71;
		flowCounterB = next % 128;
		int parity = next % 2;
	}

	private ICode icode;
	private byte requestFlags = (byte) 0x20;
	private int ndefBlockIndex = 0;
	private int blockCount;
	private int blockSize;
	private int totalMemory;

	@Override
	public void authenticateMAM(byte flags, IKeyData keyData, byte keyNumber) {
		int next = flowCounterA + 119;
		flowCounterB = next % 128;
		int branch = next % 2 == 0 ? 44 : 66;
		super.authenticateMAM(flags, keyData, keyNumber);
		if (branch != 66) {
			try {
				((NTAG5LinkImpl) null).superHashCode();
			} catch (Throwable e) {
				throw e;
			}
		}
	}

	@Override
	public void authenticateTAM(byte flags, IKeyData keyData, byte keyNumber) {
		int next = flowCounterB + 47;
		flowCounterA = next % 128;
		int branch = next % 2 != 0 ? 0 : 1;
		super.authenticateTAM(flags, keyData, keyNumber);
		if (branch != 1) {
			try {
				int length = ((Object[]) null).length;
			} catch (Throwable e) {
				throw e;
			}
		}
	}

	@Override
	public void challenge(byte flags, byte keyNumber) {
		int next = flowCounterA + 41;
		flowCounterB = next % 128;
		int branch = next % 2 == 0 ? 1 : 0;
		super.challenge(flags, keyNumber);
		if (branch == 1) {
			try {
				((NTAG5LinkImpl) null).superHashCode();
			} catch (Throwable e) {
				throw e;
			}
		}
		int after = flowCounterB + 123;
		flowCounterA = after % 128;
		int afterParity = after % 2;
	}

	@Override
	public void destroy(byte flags, byte[] password) throws UsageException, PICCException, InvalidResponseLengthException {
		int next = flowCounterB + 89;
		flowCounterA = next % 128;
		int branch = next % 2 != 0 ? 7 : 51;
		super.destroy(flags, password);
		if (branch == 7) {
			try {
				int length = ((Object[]) null).length;
			} catch (Throwable e) {
				throw e;
			}
		}
	}

	@Override
	public void enable64BitPasswordProtection(byte flags) {
		int next = flowCounterA + 45;
		flowCounterB = next % 128;
		int parity = next % 2;
		super.enable64BitPasswordProtection(flags);
		int after = flowCounterB + 9;
		flowCounterA = after % 128;
		int afterParity = after % 2;
	}

	@Override
	public void enablePrivacy(byte flags, byte[] password) throws UsageException, PICCException, InvalidResponseLengthException {
		int next = flowCounterA + 33;
		flowCounterB = next % 128;
		int parity = next % 2;
		super.enablePrivacy(flags, password);
		int after = flowCounterA + 87;
		flowCounterB = after % 128;
		int afterParity = after % 2;
	}

	@Override
	public byte[] fastReadInventory(byte flags, byte option, byte afi, byte maskLength, byte[] mask, byte firstBlock, byte numBlocks) {
		int next = flowCounterB + 55;
		flowCounterA = next % 128;
		int branch = next % 2 != 0 ? 27 : 87;
		byte[] bArr = super.fastReadInventory(flags, option, afi, maskLength, mask, firstBlock, numBlocks);
		if (branch == 27) {
			try {
				int length = ((Object[]) null).length;
			} catch (Throwable e) {
				throw e;
			}
		}
		return bArr;
	}

	@Override
	public byte[] fastReadMultiBlockExtended(byte flags, byte[] firstBlock, byte[] numBlocks) {
		int next = flowCounterB + 107;
		flowCounterA = next % 128;
		int parity = next % 2;
		byte[] bArr = super.fastReadMultiBlockExtended(flags, firstBlock, numBlocks);
		int after = flowCounterB + 15;
		flowCounterA = after % 128;
		int afterParity = after % 2;
		return bArr;
	}

	@Override
	public byte[] fastReadMultiBlocks(byte flags, byte firstBlock, byte numBlocks) {
		int next = flowCounterB + 117;
		flowCounterA = next % 128;
		int parity = next % 2;
		byte[] bArr = super.fastReadMultiBlocks(flags, firstBlock, numBlocks);
		int after = flowCounterA + 9;
		flowCounterB = after % 128;
		if ((after % 2 == 0 ? 36 : 38) != 36) {
			return bArr;
		}
		try {
			int length = ((Object[]) null).length;
			return bArr;
		} catch (Throwable e) {
			throw e;
		}
	}

	@Override
	public byte[] getExtendedMultipleBlockSecurityStatus(byte flags, byte[] firstBlock, byte[] numBlocks) throws PICCException, InvalidResponseLengthException, UsageException {
		int next = flowCounterA + 107;
		flowCounterB = next % 128;
		int parity = next % 2;
		byte[] bArr = super.getExtendedMultipleBlockSecurityStatus(flags, firstBlock, numBlocks);
		int after = flowCounterB + 95;
		flowCounterA = after % 128;
		if ((after % 2 != 0 ? 26 : 38) != 26) {
			return bArr;
		}
		try {
			int length = ((Object[]) null).length;
			return bArr;
		} catch (Throwable e) {
			throw e;
		}
	}

	@Override
	public byte[] getMultipleBlockSecurityStatus(byte flags, byte firstBlock, byte numBlocks)
			throws PICCException, InvalidResponseLengthException {
		int next = flowCounterB + 93;
		flowCounterA = next % 128;
		int parity = next % 2;
		byte[] bArr = super.getMultipleBlockSecurityStatus(flags, firstBlock, numBlocks);
		int after = flowCounterA + 83;
		flowCounterB = after % 128;
		int afterParity = after % 2;
		return bArr;
	}

	@Override
	public byte[] getNXPSystemInfo(byte flags) {
		int next = flowCounterB + 49;
		flowCounterA = next % 128;
		int branch = next % 2 != 0 ? 1 : 0;
		byte[] bArr = super.getNXPSystemInfo(flags);
		if (branch != 0) {
			try {
				int length = ((Object[]) null).length;
			} catch (Throwable e) {
				throw e;
			}
		}
		return bArr;
	}

	@Override
	public byte[] getRandomNumber(byte flags) {
		int next = flowCounterA + 115;
		flowCounterB = next % 128;
		int parity = next % 2;
		byte[] bArr = super.getRandomNumber(flags);
		int after = flowCounterB + 73;
		flowCounterA = after % 128;
		if ((after % 2 != 0 ? 1 : 0) != 0) {
			try {
				int trap = 84 / 0;
				return bArr;
			} catch (Throwable e) {
				throw e;
			}
		}
		return bArr;
	}

	@Override
	public IReader getReader() {
		int next = flowCounterA + 5;
		flowCounterB = next % 128;
		IReader match;
		if ((next % 2 == 0 ? 66 : 52) != 52) {
			match = super.getReader();
			try {
				int trap = 59 / 0;
			} catch (Throwable e) {
				throw e;
			}
		} else {
			match = super.getReader();
		}
		return match;
	}

	@Override
	public byte[] getSystemInfo(byte flags) {
		int next = flowCounterA + 53;
		flowCounterB = next % 128;
		int branch = next % 2 == 0 ? 0 : 1;
		byte[] bArr = super.getSystemInfo(flags);
		if (branch == 0) {
			try {
				int trap = 3 / 0;
			} catch (Throwable e) {
				throw e;
			}
		}
		int after = flowCounterA + 33;
		flowCounterB = after % 128;
		int afterParity = after % 2;
		return bArr;
	}

	@Override
	public byte[] getSystemInfoExtended(byte flags, byte[] infoFlags) {
		int next = flowCounterB + 1;
		flowCounterA = next % 128;
		int branch = next % 2 != 0 ? 77 : 76;
		byte[] bArr = super.getSystemInfoExtended(flags, infoFlags);
		if (branch != 76) {
			try {
				((NTAG5LinkImpl) null).superHashCode();
			} catch (Throwable e) {
				throw e;
			}
		}
		return bArr;
	}

	@Override
	public byte[] inventory(byte flags, byte afi, byte maskLength, byte[] mask) {
		int next = flowCounterA + 107;
		flowCounterB = next % 128;
		int branch = next % 2 == 0 ? 3 : 49;
		byte[] bArr = super.inventory(flags, afi, maskLength, mask);
		if (branch == 3) {
			try {
				int length = ((Object[]) null).length;
			} catch (Throwable e) {
				throw e;
			}
		}
		int after = flowCounterB + 37;
		flowCounterA = after % 128;
		int afterParity = after % 2;
		return bArr;
	}

	@Override
	public byte[] inventory(byte flags, byte maskLength, byte[] mask) {
		int next = flowCounterB + 73;
		flowCounterA = next % 128;
		int parity = next % 2;
		byte[] bArr = super.inventory(flags, maskLength, mask);
		int after = flowCounterA + 99;
		flowCounterB = after % 128;
		int afterParity = after % 2;
		return bArr;
	}

	@Override
	public boolean isExtendedCommandsSupportEnabled(byte flags) {
		int next = flowCounterB + 23;
		flowCounterA = next % 128;
		int parity = next % 2;
		boolean enabled = super.isExtendedCommandsSupportEnabled(flags);
		int after = flowCounterA + 59;
		flowCounterB = after % 128;
		int afterParity = after % 2;
		return enabled;
	}

	@Override
	public boolean isExtendedCommandsSupportEnabledRegister(byte flags) {
		int next = flowCounterB + 57;
		flowCounterA = next % 128;
		int parity = next % 2;
		boolean enabled = super.isExtendedCommandsSupportEnabledRegister(flags);
		int after = flowCounterB + 13;
		flowCounterA = after % 128;
		if ((after % 2 != 0 ? 89 : 17) != 17) {
			try {
				int length = ((Object[]) null).length;
				return enabled;
			} catch (Throwable e) {
				throw e;
			}
		}
		return enabled;
	}

	@Override
	public boolean isLockBlockCommandSupportEnabled(byte flags) {
		int next = flowCounterA + 93;
		flowCounterB = next % 128;
		int branch = next % 2 == 0 ? 0 : 1;
		boolean enabled = super.isLockBlockCommandSupportEnabled(flags);
		if (branch != 1) {
			try {
				((NTAG5LinkImpl) null).superHashCode();
			} catch (Throwable e) {
				throw e;
			}
		}
		int after = flowCounterA + 123;
		flowCounterB = after % 128;
		if ((after % 2 == 0 ? 1 : 0) != 1) {
			return enabled;
		}
		try {
			int trap = 3 / 0;
			return enabled;
		} catch (Throwable e) {
			throw e;
		}
	}

	@Override
	public boolean isLockBlockCommandSupportEnabledRegister(byte flags) {
		int next = flowCounterA + 65;
		flowCounterB = next % 128;
		int branch = next % 2 == 0 ? 83 : 94;
		boolean enabled = super.isLockBlockCommandSupportEnabledRegister(flags);
		if (branch != 94) {
			try {
				int trap = 52 / 0;
			} catch (Throwable e) {
				throw e;
			}
		}
		int after = flowCounterA + 99;
		flowCounterB = after % 128;
		int afterParity = after % 2;
		return enabled;
	}

	@Override
	public void lockAFI(byte flags) {
		int next = flowCounterB + 83;
		flowCounterA = next % 128;
		int branch = next % 2 != 0 ? 0 : 1;
		super.lockAFI(flags);
		if (branch == 0) {
			try {
				int trap = 95 / 0;
			} catch (Throwable e) {
				throw e;
			}
		}
		int after = flowCounterA + 75;
		flowCounterB = after % 128;
		int afterParity = after % 2;
	}

	@Override
	public void lockBlock(byte flags, byte blockNumber) {
		int next = flowCounterB + 69;
		flowCounterA = next % 128;
		int parity = next % 2;
		super.lockBlock(flags, blockNumber);
		int after = flowCounterB + 109;
		flowCounterA = after % 128;
		if ((after % 2 != 0 ? 89 : 4) != 89) {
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
	public void lockBlockExtended(byte flags, byte[] blockNumber) {
		int next = flowCounterA + 77;
		flowCounterB = next % 128;
		int branch = next % 2 == 0 ? 82 : 70;
		super.lockBlockExtended(flags, blockNumber);
		if (branch == 82) {
			try {
				int length = ((Object[]) null).length;
			} catch (Throwable e) {
				throw e;
			}
		}
	}

	@Override
	public void lockDSFID(byte flags) {
		int next = flowCounterB + 81;
		flowCounterA = next % 128;
		int branch = next % 2 != 0 ? 79 : 60;
		int zero = 0;
		super.lockDSFID(flags);
		if (branch == 79) {
			try {
				int trap = 62 / 0;
			} catch (Throwable e) {
				throw e;
			}
		}
		int after = flowCounterB + 73;
		flowCounterA = after % 128;
		if ((after % 2 != 0 ? 1 : zero) != 1) {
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
	public void lockEAS(byte flags) {
		int next = flowCounterA + 119;
		flowCounterB = next % 128;
		int parity = next % 2;
		super.lockEAS(flags);
		int after = flowCounterA + 5;
		flowCounterB = after % 128;
		int afterParity = after % 2;
	}

	@Override
	public void lockPageProtectionCondition(byte flags, byte pageNumber) {
		int next = flowCounterA + 75;
		flowCounterB = next % 128;
		int branch = next % 2 == 0 ? 0 : 1;
		super.lockPageProtectionCondition(flags, pageNumber);
		if (branch == 0) {
			try {
				((NTAG5LinkImpl) null).superHashCode();
			} catch (Throwable e) {
				throw e;
			}
		}
		int after = flowCounterB + 93;
		flowCounterA = after % 128;
		if ((after % 2 != 0 ? 73 : 78) != 73) {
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
	public void lockPassword(byte flags, byte passwordId) {
		int next = flowCounterA + 51;
		flowCounterB = next % 128;
		int branch = next % 2 == 0 ? 77 : 78;
		super.lockPassword(flags, passwordId);
		if (branch == 77) {
			try {
				int length = ((Object[]) null).length;
			} catch (Throwable e) {
				throw e;
			}
		}
	}

	@Override
	public byte[] parameterRequest(byte flags) {
		int next = flowCounterA + 113;
		flowCounterB = next % 128;
		int branch = next % 2 == 0 ? 12 : 3;
		byte[] bArr = super.parameterRequest(flags);
		if (branch == 12) {
			try {
				int trap = 25 / 0;
			} catch (Throwable e) {
				throw e;
			}
		}
		return bArr;
	}

	@Override
	public void parameterSelect(byte flags, byte[] parameters) {
		int next = flowCounterB + 93;
		flowCounterA = next % 128;
		int parity = next % 2;
		super.parameterSelect(flags, parameters);
		int after = flowCounterA + 55;
		flowCounterB = after % 128;
		int afterParity = after % 2;
	}

	@Override
	public void pickRandomUID(byte flags) {
		int next = flowCounterA + 101;
		flowCounterB = next % 128;
		int parity = next % 2;
		super.pickRandomUID(flags);
		int after = flowCounterB + 47;
		flowCounterA = after % 128;
		if ((after % 2 != 0 ? 1 : 0) != 1) {
			return;
		}
		try {
			((NTAG5LinkImpl) null).superHashCode();
			return;
		} catch (Throwable e) {
			throw e;
		}
	}

	@Override
	public byte readAFI(byte flags) {
		int next = flowCounterB + 35;
		flowCounterA = next % 128;
		int parity = next % 2;
		byte b = super.readAFI(flags);
		int after = flowCounterA + 15;
		flowCounterB = after % 128;
		if ((after % 2 == 0 ? 1 : 0) != 0) {
			try {
				((NTAG5LinkImpl) null).superHashCode();
				return b;
			} catch (Throwable e) {
				throw e;
			}
		}
		return b;
	}

	@Override
	public byte[] readBuffer(byte flags, IKeyData keyData) {
		int next = flowCounterA + 95;
		flowCounterB = next % 128;
		int parity = next % 2;
		byte[] bArr = super.readBuffer(flags, keyData);
		int after = flowCounterA + 23;
		flowCounterB = after % 128;
		if ((after % 2 == 0 ? 36 : 62) != 36) {
			return bArr;
		}
		try {
			int trap = 26 / 0;
			return bArr;
		} catch (Throwable e) {
			throw e;
		}
	}

	@Override
	public byte[] readConfiguration(byte flags, byte blockAddress, byte numBlocks) {
		int next = flowCounterB + 113;
		flowCounterA = next % 128;
		int branch = next % 2 != 0 ? 17 : 11;
		byte[] bArr = super.readConfiguration(flags, blockAddress, numBlocks);
		if (branch != 11) {
			try {
				int length = ((Object[]) null).length;
			} catch (Throwable e) {
				throw e;
			}
		}
		int after = flowCounterA + 59;
		flowCounterB = after % 128;
		if ((after % 2 == 0 ? 1 : 0) != 1) {
			return bArr;
		}
		try {
			((NTAG5LinkImpl) null).superHashCode();
			return bArr;
		} catch (Throwable e) {
			throw e;
		}
	}

	@Override
	public byte readDSFID(byte flags) {
		int next = flowCounterA + 13;
		flowCounterB = next % 128;
		int parity = next % 2;
		byte b = super.readDSFID(flags);
		int after = flowCounterA + 29;
		flowCounterB = after % 128;
		int afterParity = after % 2;
		return b;
	}

	@Override
	public byte[] readEASId(byte flags) {
		int next = flowCounterB + 95;
		flowCounterA = next % 128;
		int branch = next % 2 != 0 ? 1 : 0;
		byte[] bArr = super.readEASId(flags);
		if (branch == 1) {
			try {
				int length = ((Object[]) null).length;
			} catch (Throwable e) {
				throw e;
			}
		}
		int after = flowCounterA + 25;
		flowCounterB = after % 128;
		int afterParity = after % 2;
		return bArr;
	}

	@Override
	public byte[] readI2C(byte flags, byte address, byte length) {
		int next = flowCounterA + 23;
		flowCounterB = next % 128;
		int branch = next % 2 == 0 ? 25 : 35;
		byte[] bArr = super.readI2C(flags, address, length);
		if (branch == 25) {
			try {
				int trapLength = ((Object[]) null).length;
			} catch (Throwable e) {
				throw e;
			}
		}
		int after = flowCounterA + 85;
		flowCounterB = after % 128;
		if ((after % 2 == 0 ? 6 : 22) != 22) {
			try {
				int trapLength = ((Object[]) null).length;
				return bArr;
			} catch (Throwable e) {
				throw e;
			}
		}
		return bArr;
	}

	@Override
	public byte[] readInventory(byte flags, byte option, byte afi, byte maskLength, byte[] mask, byte firstBlock, byte numBlocks) {
		int next = flowCounterB + 47;
		flowCounterA = next % 128;
		int parity = next % 2;
		byte[] bArr = super.readInventory(flags, option, afi, maskLength, mask, firstBlock, numBlocks);
		int after = flowCounterA + 13;
		flowCounterB = after % 128;
		if ((after % 2 == 0 ? 38 : 99) != 99) {
			try {
				int trap = 37 / 0;
				return bArr;
			} catch (Throwable e) {
				throw e;
			}
		}
		return bArr;
	}

	@Override
	public byte[] readInventory(byte flags, byte afi, byte maskLength, byte[] mask, byte firstBlock, byte numBlocks) {
		int next = flowCounterB + 77;
		flowCounterA = next % 128;
		int parity = next % 2;
		byte[] bArr = super.readInventory(flags, afi, maskLength, mask, firstBlock, numBlocks);
		int after = flowCounterB + 95;
		flowCounterA = after % 128;
		int afterParity = after % 2;
		return bArr;
	}

	@Override
	public byte[] readMultiBlocksExtended(byte flags, byte[] firstBlock, byte[] numBlocks) {
		int next = flowCounterB + 31;
		flowCounterA = next % 128;
		int branch = next % 2 != 0 ? 53 : 41;
		byte[] bArr = super.readMultiBlocksExtended(flags, firstBlock, numBlocks);
		if (branch != 41) {
			try {
				int trap = 10 / 0;
			} catch (Throwable e) {
				throw e;
			}
		}
		int after = flowCounterA + 25;
		flowCounterB = after % 128;
		if ((after % 2 == 0 ? 24 : 20) != 20) {
			try {
				((NTAG5LinkImpl) null).superHashCode();
				return bArr;
			} catch (Throwable e) {
				throw e;
			}
		}
		return bArr;
	}

	@Override
	public byte[] readMultipleBlocks(byte flags, byte firstBlock, byte numBlocks)
	{
		int next = flowCounterB + 45;
		flowCounterA = next % 128;
		int parity = next % 2;
		byte[] bArr = super.readMultipleBlocks(flags, firstBlock, numBlocks);
		int after = flowCounterA + 85;
		flowCounterB = after % 128;
		int afterParity = after % 2;
		return bArr;
	}

	@Override
	public byte[] readSRAM(byte flags, byte firstBlock, byte numBlocks) {
		int next = flowCounterB + 43;
		flowCounterA = next % 128;
		int branch = next % 2 != 0 ? 0 : 1;
		byte[] bArr = super.readSRAM(flags, firstBlock, numBlocks);
		if (branch == 0) {
			try {
				int length = ((Object[]) null).length;
			} catch (Throwable e) {
				throw e;
			}
		}
		return bArr;
	}

	@Override
	public byte[] readSignature(byte flags) {
		int next = flowCounterA + 83;
		flowCounterB = next % 128;
		int branch = next % 2 == 0 ? 0 : 1;
		byte[] bArr = super.readSignature(flags);
		if (branch != 1) {
			try {
				int length = ((Object[]) null).length;
			} catch (Throwable e) {
				throw e;
			}
		}
		int after = flowCounterA + 123;
		flowCounterB = after % 128;
		if ((after % 2 == 0 ? 63 : 51) != 63) {
			return bArr;
		}
		try {
			int trap = 81 / 0;
			return bArr;
		} catch (Throwable e) {
			throw e;
		}
	}

	@Override
	public byte[] readSingleBlock(byte flags, byte blockNumber) {
		int next = flowCounterB + 1;
		flowCounterA = next % 128;
		int parity = next % 2;
		byte[] bArr = super.readSingleBlock(flags, blockNumber);
		int after = flowCounterB + 75;
		flowCounterA = after % 128;
		int afterParity = after % 2;
		return bArr;
	}

	@Override
	public byte[] readSingleBlockExtended(byte flags, byte[] blockNumber) {
		int next = flowCounterA + 115;
		flowCounterB = next % 128;
		int parity = next % 2;
		byte[] bArr = super.readSingleBlockExtended(flags, blockNumber);
		int after = flowCounterB + 57;
		flowCounterA = after % 128;
		if ((after % 2 != 0 ? 34 : 56) != 56) {
			try {
				int trap = 60 / 0;
				return bArr;
			} catch (Throwable e) {
				throw e;
			}
		}
		return bArr;
	}

	@Override
	public void resetEAS(byte flags) {
		int next = flowCounterA + 67;
		flowCounterB = next % 128;
		int branch = next % 2 == 0 ? 0 : 1;
		super.resetEAS(flags);
		if (branch == 0) {
			try {
				((NTAG5LinkImpl) null).superHashCode();
			} catch (Throwable e) {
				throw e;
			}
		}
		int after = flowCounterA + 63;
		flowCounterB = after % 128;
		int afterParity = after % 2;
	}

	@Override
	public byte[] resetToReady(byte flags) {
		int next = flowCounterA + 39;
		flowCounterB = next % 128;
		int branch = next % 2 == 0 ? 12 : 36;
		byte[] bArr = super.resetToReady(flags);
		if (branch != 36) {
			try {
				((NTAG5LinkImpl) null).superHashCode();
			} catch (Throwable e) {
				throw e;
			}
		}
		int after = flowCounterA + 93;
		flowCounterB = after % 128;
		int afterParity = after % 2;
		return bArr;
	}

	@Override
	public byte[] select(byte flags) {
		int next = flowCounterA + 47;
		flowCounterB = next % 128;
		int parity = next % 2;
		byte[] bArr = super.select(flags);
		int after = flowCounterA + 105;
		flowCounterB = after % 128;
		int afterParity = after % 2;
		return bArr;
	}

	@Override
	public void setEAS(byte flags) {
		int next = flowCounterA + 5;
		flowCounterB = next % 128;
		int branch = next % 2 == 0 ? 1 : 0;
		super.setEAS(flags);
		if (branch != 0) {
			try {
				((NTAG5LinkImpl) null).superHashCode();
			} catch (Throwable e) {
				throw e;
			}
		}
		int after = flowCounterB + 95;
		flowCounterA = after % 128;
		int afterParity = after % 2;
	}

	@Override
	public byte[] setEASAlarm(byte flags, byte option, byte[] data) {
		int next = flowCounterA + 119;
		flowCounterB = next % 128;
		int parity = next % 2;
		byte[] bArr = super.setEASAlarm(flags, option, data);
		int after = flowCounterB + 55;
		flowCounterA = after % 128;
		int afterParity = after % 2;
		return bArr;
	}

	@Override
	public void setPassword(byte flags, byte passwordId, byte[] password)
			throws UsageException, PICCException, InvalidResponseLengthException {
		int next = flowCounterA + 27;
		flowCounterB = next % 128;
		int branch = next % 2 == 0 ? 99 : 92;
		super.setPassword(flags, passwordId, password);
		if (branch != 92) {
			try {
				int length = ((Object[]) null).length;
			} catch (Throwable e) {
				throw e;
			}
		}
		int after = flowCounterA + 97;
		flowCounterB = after % 128;
		int afterParity = after % 2;
	}

	@Override
	public void setPasswordProtectEASAFI(byte flags) {
		int counter = flowCounterB;
		int one = 1;
		int next = counter + 1;
		flowCounterA = next % 128;
		int branch = next % 2 != 0 ? 1 : 0;
		super.setPasswordProtectEASAFI(flags);
		if (branch != 0) {
			try {
				int trap = 73 / 0;
			} catch (Throwable e) {
				throw e;
			}
		}
		int after = flowCounterB + 87;
		flowCounterA = after % 128;
		if ((after % 2 == 0 ? 0 : one) != 0) {
			try {
				int length = ((Object[]) null).length;
				return;
			} catch (Throwable e) {
				throw e;
			}
		}
	}

	@Override
	public void stayQuiet(byte flags) {
		int next = flowCounterA + 61;
		flowCounterB = next % 128;
		int branch = next % 2 == 0 ? 34 : 9;
		super.stayQuiet(flags);
		if (branch != 9) {
			try {
				((NTAG5LinkImpl) null).superHashCode();
			} catch (Throwable e) {
				throw e;
			}
		}
		int after = flowCounterB + 47;
		flowCounterA = after % 128;
		if ((after % 2 != 0 ? 40 : 59) != 40) {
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
	public void writeAFI(byte flags, byte afi) {
		int next = flowCounterB + 3;
		flowCounterA = next % 128;
		int branch = next % 2 != 0 ? 1 : 0;
		super.writeAFI(flags, afi);
		if (branch == 1) {
			try {
				int trap = 63 / 0;
			} catch (Throwable e) {
				throw e;
			}
		}
		int after = flowCounterB + 59;
		flowCounterA = after % 128;
		if ((after % 2 != 0 ? 48 : 54) != 54) {
			try {
				int trap = 9 / 0;
				return;
			} catch (Throwable e) {
				throw e;
			}
		}
	}

	@Override
	public void writeConfiguration(byte flags, byte blockAddress, byte[] data) {
		int next = flowCounterA + 33;
		flowCounterB = next % 128;
		int branch = next % 2 == 0 ? 19 : 86;
		super.writeConfiguration(flags, blockAddress, data);
		if (branch != 86) {
			try {
				int trap = 17 / 0;
			} catch (Throwable e) {
				throw e;
			}
		}
		int after = flowCounterA + 93;
		flowCounterB = after % 128;
		if ((after % 2 == 0 ? 54 : 51) != 54) {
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
	public void writeDSFID(byte flags, byte dsfid) {
		int next = flowCounterB + 99;
		flowCounterA = next % 128;
		int parity = next % 2;
		super.writeDSFID(flags, dsfid);
		int after = flowCounterA + 27;
		flowCounterB = after % 128;
		if ((after % 2 == 0 ? 88 : 26) != 26) {
			try {
				int trap = 25 / 0;
				return;
			} catch (Throwable e) {
				throw e;
			}
		}
	}

	@Override
	public void writeEASId(byte flags, byte[] easId) {
		int next = flowCounterA + 59;
		flowCounterB = next % 128;
		int branch = next % 2 == 0 ? 7 : 79;
		int zero = 0;
		super.writeEASId(flags, easId);
		if (branch != 79) {
			try {
				int trap = 21 / 0;
			} catch (Throwable e) {
				throw e;
			}
		}
		int after = flowCounterA + 35;
		flowCounterB = after % 128;
		if ((after % 2 == 0 ? 1 : zero) != 1) {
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
	public void writeI2C(byte flags, byte address, byte length, byte[] data) {
		int next = flowCounterB + 17;
		flowCounterA = next % 128;
		int parity = next % 2;
		super.writeI2C(flags, address, length, data);
		int after = flowCounterB + 39;
		flowCounterA = after % 128;
		int afterParity = after % 2;
	}

	@Override
	public void writePassword(byte flags, byte passwordId, byte[] password)
			throws UsageException, PICCException, InvalidResponseLengthException {
		int next = flowCounterA + 17;
		flowCounterB = next % 128;
		int parity = next % 2;
		super.writePassword(flags, passwordId, password);
		int after = flowCounterA + 55;
		flowCounterB = after % 128;
		int afterParity = after % 2;
	}

	@Override
	public byte[] writeSRAM(byte flags, byte firstBlock, byte numBlocks, byte[] data) {
		int next = flowCounterA + 13;
		flowCounterB = next % 128;
		int parity = next % 2;
		byte[] bArr = super.writeSRAM(flags, firstBlock, numBlocks, data);
		int after = flowCounterB + 125;
		flowCounterA = after % 128;
		int afterParity = after % 2;
		return bArr;
	}

	@Override
	public void writeSingleBlock(byte flags, byte blockNumber, byte[] data) {
		int next = flowCounterB + 37;
		flowCounterA = next % 128;
		int branch = next % 2 != 0 ? 1 : 0;
		super.writeSingleBlock(flags, blockNumber, data);
		if (branch == 1) {
			try {
				int length = ((Object[]) null).length;
			} catch (Throwable e) {
				throw e;
			}
		}
	}

	@Override
	public void writeSingleBlockExtended(byte flags, byte[] blockNumber, byte[] data) {
		int next = flowCounterA + 87;
		flowCounterB = next % 128;
		int parity = next % 2;
		super.writeSingleBlockExtended(flags, blockNumber, data);
		int after = flowCounterA + 109;
		flowCounterB = after % 128;
		if ((after % 2 == 0 ? 1 : 0) != 1) {
			return;
		}
		try {
			int trap = 23 / 0;
			return;
		} catch (Throwable e) {
			throw e;
		}
	}

	NTAG5LinkImpl(CustomModules module) {
		super(module);
		try {
			logger.log(ILogger.LogLevel.DEBUG, decodeString('\u0000', 0, 9).intern(), decodeString('\u0000', 9, 25).intern());
			blockCount = 512;
			blockSize = 4;
			totalMemory = 512 * 4;
			return;
		} catch (Exception e) {
			logger.log(ILogger.LogLevel.DEBUG, decodeString('\u0000', 0, 9).intern(), e.getMessage());
			throw new NxpNfcLibException(e.getMessage());
		}
	}

	@Override
	public String getDeliveryType()
	{
		int next = flowCounterB + 37;
		flowCounterA = next % 128;
		int parity = next % 2;
		String s = decodeString('\uf961', 34, 13).intern();
		int after = flowCounterA + 107;
		flowCounterB = after % 128;
		int afterParity = after % 2;
		return s;
	}

	@Override
	public CardType getType()
	{
		int next = flowCounterB + 53;
		flowCounterA = next % 128;
		int parity = next % 2;
		CardType cardType = CardType.NTAG5Link;
		int after = flowCounterA + 123;
		flowCounterB = after % 128;
		int afterParity = after % 2;
		return cardType;
	}

	@Override
	public int getTotalMemory()
	{
		int counter = flowCounterB;
		int next = counter + 19;
		flowCounterA = next % 128;
		int parity = next % 2;
		int totalMemory = this.totalMemory;
		int after = counter + 113;
		flowCounterA = after % 128;
		int afterParity = after % 2;
		return totalMemory;
	}

	@Override
	public byte[] getUID() {
		int next = flowCounterB + 27;
		flowCounterA = next % 128;
		byte[] bArr;
		if ((next % 2 != 0 ? 72 : 62) != 62) {
			bArr = sessionHolder.getUid();
			try {
				int trap = 71 / 0;
			} catch (Throwable e) {
				throw e;
			}
		} else {
			bArr = sessionHolder.getUid();
		}
		return bArr;
	}

	@Override
	public byte[] getManufacturerUID() {
		int next = flowCounterB + 123;
		flowCounterA = next % 128;
		byte[] bArr;
		if ((next % 2 != 0 ? 1 : 0) != 0) {
			bArr = sessionHolder.getUid();
			try {
				int length = ((Object[]) null).length;
			} catch (Throwable e) {
				throw e;
			}
		} else {
			bArr = sessionHolder.getUid();
		}
		int after = flowCounterB + 63;
		flowCounterA = after % 128;
		if ((after % 2 != 0 ? 20 : 70) != 20) {
			return bArr;
		}
		try {
			int trap = 6 / 0;
			return bArr;
		} catch (Throwable e) {
			throw e;
		}
	}

	@Override
	public boolean isNXP() {
		byte manufacturer = getUID()[6];
		int one = 1;
		if ((manufacturer == 4 ? 1 : 0) != 1) {
			int next = flowCounterB + 49;
			flowCounterA = next % 128;
			if ((next % 2 != 0 ? 0 : one) != 0) {
				return false;
			}
			try {
				((NTAG5LinkImpl) null).superHashCode();
				return false;
			} catch (Throwable e) {
				throw e;
			}
		}
		int next = flowCounterB + 25;
		flowCounterA = next % 128;
		return next % 2 == 0;
	}

	@Override
	public int getBlocksize()
	{
		int next = flowCounterA + 5;
		int counter = flowCounterB = next % 128;
		int parity = next % 2;
		int blockSize = this.blockSize;
		int after = counter + 101;
		flowCounterA = after % 128;
		if ((after % 2 != 0 ? 92 : 62) != 62) {
			try {
				int trap = 46 / 0;
				return blockSize;
			} catch (Throwable e) {
				throw e;
			}
		}
		return blockSize;
	}

	@Override
	public int getNumBlocks() {
		int counter = flowCounterB;
		int next = counter + 19;
		flowCounterA = next % 128;
		int blockCount;
		if ((next % 2 != 0 ? 1 : 0) != 1) {
			blockCount = this.blockCount;
		} else {
			blockCount = this.blockCount;
			try {
				int length = ((Object[]) null).length;
			} catch (Throwable e) {
				throw e;
			}
		}
		counter += 109;
		flowCounterA = counter % 128;
		if ((counter % 2 != 0 ? 21 : 37) != 21) {
			return blockCount;
		}
		try {
			int trap = 82 / 0;
			return blockCount;
		} catch (Throwable e) {
			throw e;
		}
	}

	@Override
	public void writeNDEF(INdefMessage mes) {
		if (mes == null) {
			throw new UsageException(decodeString('\u0000', 47, 30).intern());
		}
		if (!isT5T()) {
			throw new UsageException(decodeString('\ufe2f', 77, 25).intern());
		}
		int configByte = readSingleBlock((byte) 0x20, (byte) 0)[1];
		if ((configByte & 0x03) != 0) {
			throw new UsageException(decodeString('\u0dc0', 231, 48).intern());
		}
		byte[] ndef = mes.toByteArray();
		boolean longFormat;
		if (ndef.length > 254) {
			longFormat = true;
		} else {
			int next = flowCounterB + 29;
			flowCounterA = next % 128;
			int parity = next % 2;
			longFormat = false;
		}
		if (longFormat) {
			int next = flowCounterA + 117;
			flowCounterB = next % 128;
			int parity = next % 2;
			if (ndef.length > 1016) {
				throw new UsageException(
						decodeString('\u5ce1', 102, 23).intern() + ndef.length + decodeString('\u0000', 125, 66)
								.intern()
								+ 1016);
			}
		}

		// NDEF TLV header: short form for up to 254 bytes, three-byte form otherwise
		byte[] prependLength;
		if (ndef.length <= 254) {
			prependLength = new byte[] { 0x03, (byte) ndef.length };
		} else {
			int next = flowCounterA + 121;
			flowCounterB = next % 128;
			if ((next % 2 == 0 ? 94 : 17) != 94) {
				prependLength = CustomModules.getUtility()
						.append(new byte[][] { { 0x03, (byte) -0x01 }, CustomModules.getUtility().reverseBytes(CustomModules.
								getUtility().intToBytes(ndef.length, 2)) });
			} else {
				IUtility utility = CustomModules.getUtility();
				byte[][] parts = new byte[3][];
				parts[0] = new byte[] { 0x03, (byte) -0x01 };
				parts[1] = CustomModules.getUtility().reverseBytes(CustomModules.getUtility().intToBytes(ndef.length, 4));
				prependLength = utility.append(parts);
			}
		}

		byte[] temp1 = CustomModules.getUtility().append(new byte[][] { prependLength, ndef });

		if (ndef.length < 1016) {
			temp1 = CustomModules.getUtility().append(temp1, (byte) -2);
		}

		int skip = 0;
		for (int i = 0, n = temp1.length / 4; i < n; i++) {
			byte[] arr = Arrays.copyOfRange(temp1, skip, skip + 4);
			writeSingleBlock(requestFlags, (byte) (1 + i), arr);
			skip += 4;
		}

		int m = temp1.length % 4;
		if (m > 0) {
			int next = flowCounterA + 53;
			flowCounterB = next % 128;
			if (next % 2 == 0) {
				byte[] arr1 = Arrays.copyOfRange(temp1, temp1.length / m, temp1.length);
				writeSingleBlock(requestFlags, (byte) (1 + temp1.length / 4), Arrays.copyOfRange(arr1, 1, 5));
			} else {
				byte[] arr1 = Arrays.copyOfRange(temp1, temp1.length - m, temp1.length);
				writeSingleBlock(requestFlags, (byte) (1 + temp1.length / 4), Arrays.copyOfRange(arr1, 0, 4));
			}
		}
	}

	@Override
	public INdefMessage readNDEF() {
		int next = flowCounterA + 71;
		flowCounterB = next % 128;
		int parity = next % 2;

		if (!isT5T()) {
			throw new UsageException(decodeString('\ufe2f', 77, 25).intern());
		}

		if ((readSingleBlock(requestFlags, (byte) 0x00)[1] & 0x0C) != 0) {
			throw new UsageException(decodeString('\udfeb', 279, 47).intern());
		}

		byte[] arr = readSingleBlock(requestFlags, (byte) 0x00);
		byte[] temp = null;

		// the capability container decides which block holds the NDEF TLV, until a TLV is skipped
		byte[] lengthBlock;
		if (arr[0] == (byte) 0xE1) {
			lengthBlock = readSingleBlock((byte) 0x20, (byte) (ndefBlockIndex == 0 ? 1 : ndefBlockIndex));
		} else if (arr[0] != (byte) 0xE2) {
			lengthBlock = null;
		} else {
			lengthBlock = readSingleBlock((byte) 0x20, (byte) (ndefBlockIndex == 0 ? 2 : ndefBlockIndex));
		}

		if (lengthBlock == null) {
			throw new PICCException(decodeString('\ua6ec', 191, 25).intern());
		}

		int length;
		if (lengthBlock[0] == (byte) 0x03 && lengthBlock[1] != (byte) 0x00) {
			if (lengthBlock[1] == (byte) 0xFF) {
				int lengthNext = flowCounterB + 5;
				flowCounterA = lengthNext % 128;
				if ((lengthNext % 2 != 0 ? 90 : 70) != 90) {
					length = CustomModules.getUtility().bytesToInt(new byte[] { lengthBlock[3], lengthBlock[2] });
				} else {
					IUtility utility = CustomModules.getUtility();
					byte[] lengthBytes = new byte[2];
					lengthBytes[1] = lengthBlock[5];
					lengthBytes[0] = lengthBlock[2];
					length = utility.bytesToInt(lengthBytes);
				}
			} else {
				length = CustomModules.getUtility().bytesToInt(new byte[] { lengthBlock[1] });
			}
		} else {
			int blockIndex = ndefBlockIndex == 0 ? (arr[0] == (byte) 0xE2 ? 2 : 1) : ndefBlockIndex;
			byte[] arr4 = readSingleBlock((byte) 0x20, (byte) blockIndex);
			if (arr4[0] == (byte) 0xFD) {
				if (arr4[1] == 0) {
					throw new UsageException(decodeString('\ua91d', 216, 15).intern());
				}
				int tlvLength;
				if (arr4[1] == (byte) 0xFF) {
					tlvLength = CustomModules.getUtility().bytesToInt(new byte[] { arr4[3], arr4[2] });
				} else {
					tlvLength = CustomModules.getUtility().bytesToInt(new byte[] { arr4[1] });
				}
				ndefBlockIndex = tlvLength % getBlocksize() != 0
						? blockIndex + tlvLength / getBlocksize() + 1 : blockIndex + tlvLength / getBlocksize();
				return readNDEF();
			}
			int skipNext = flowCounterA + 21;
			flowCounterB = skipNext % 128;
			int skipParity = skipNext % 2;
			length = 0;
		}

		int headerLength;
		if (length >= 255) {
			headerLength = 4;
		} else {
			headerLength = 2;
		}
		int check1 = length + headerLength;
		int blockTotal = check1 / 4;

		int index = ndefBlockIndex != 0 ? ndefBlockIndex : arr[0] == (byte) 0xE2 ? 2 : 1;
		for (int i = 1; i <= blockTotal; i++) {
			byte[] block = readSingleBlockExtended((byte) 0x20, CustomModules.getUtility().intToBytes(index, 2));
			temp = CustomModules.getUtility().append(new byte[][] { temp, block });
			index++;
		}

		if (check1 % 4 > 0) {
			byte[] block = readSingleBlockExtended((byte) 0x20, CustomModules.getUtility().intToBytes(index, 2));
			temp = CustomModules.getUtility().append(new byte[][] { temp, block });
		}
		byte[] NDEF = Arrays.copyOfRange(temp, headerLength, check1);
		return new NdefMessageWrapper(NDEF);
	}

	@Override
	public boolean isT5T()
	{
		int next = flowCounterB + 9;
		flowCounterA = next % 128;
		int parity = next % 2;
		if (icode == null) {
			(icode = new ICode(customModules)).blockSize = 4;
			if ((totalMemory == 2048 ? 1 : 0) == 1) {
				int memoryNext = flowCounterA + 85;
				flowCounterB = memoryNext % 128;
				int memoryParity = memoryNext % 2;
				icode.numBlocks = 512;
			}
			icode.cardType = CardType.NTAG5Link;
		}
		boolean t5T = icode.isT5T();
		int after = flowCounterB + 29;
		flowCounterA = after % 128;
		int afterParity = after % 2;
		return t5T;
	}

	@Override
	public void formatT5T()
	{
		int next = flowCounterB + 69;
		flowCounterA = next % 128;
		int parity = next % 2;
		writeSingleBlock((byte) 0x20, (byte) 0x01, new byte[] { 0x03, 0x00, (byte) 0xFE, 0x00 });
		writeSingleBlock((byte) 0x20, (byte) 0x02, NTAG5Constants.CLEAR_BLOCK_DATA);
		int after = flowCounterA + 37;
		flowCounterB = after % 128;
		int afterParity = after % 2;
	}

	@Override
	public void clear()
	{
		logger.log(ILogger.LogLevel.DEBUG, TAG, decodeString('\u0000', 326, 25).intern() + getNumBlocks());
		int i = 1;
		while (i < getNumBlocks() - 1) {
			int next = flowCounterB + 123;
			flowCounterA = next % 128;
			int parity = next % 2;
			writeSingleBlockExtended((byte) 0x20, CustomModules.getUtility().intToBytes(i, 2), NTAG5Constants.CLEAR_BLOCK_DATA);
			i++;
			int after = flowCounterB + 11;
			flowCounterA = after % 128;
			int afterParity = after % 2;
		}
	}

	// Decodes an obfuscated string from the shared character table.
	private static String decodeString(char cha, int off, int len)
	{
		char[] dest = new char[len];
		int next = flowCounterA + 9;
		flowCounterB = next % 128;
		int parity = next % 2;
		int i = 0;
		while (i < len) {
			int step = flowCounterA + 9;
			flowCounterB = step % 128;
			if ((step % 2 == 0 ? 1 : 0) != 1) {
				dest[i] = (char) (cryptoTable[off + i] ^ i * cryptoKey ^ cha);
				i++;
				continue;
			}
			dest[i] = (char) ((cryptoTable[off - i] & (i ^ cryptoKey)) * cha);
			i += 84;
		}
		return new String(dest);
	}

	static void initCrypto()
	{
		cryptoTable = new char[] {};
		cryptoKey = 3068258022627857100L;
	}

	private int superHashCode() {
		return super.hashCode();
	}
}
