/*
 * Implements an NTAG 5 switch tag on top of the block commands of BaseIcodeTag, with a fixed
 * 128-block, 4-byte memory map. It adds NDEF read and write as TLV records from block 1 on, Type 5
 * formatting and clearing, and host-interface bits in configuration block 0x37. Most command
 * overrides call the base method and, around that call, move the two shared static counters stateA
 * and stateB; their parity can make the method throw a runtime exception after the base call has
 * run. readNDEF, writeNDEF, formatT5T and clear go through this class's readSingleBlock and
 * writeSingleBlock, so every block they touch passes those counter checks. Log and exception texts
 * come from decodeString, which needs the static table the class initializer fills before any
 * instance exists.
 */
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
import com.ralvelor.nfclib.ndef.INdefMessage;
import com.ralvelor.nfclib.ndef.NdefMessageWrapper;

import java.util.Arrays;

/**
 * Block transport and session data come from BaseIcodeTag; this class fixes the geometry, adds the
 * NDEF and configuration helpers and wraps each inherited command with counter updates.
 */
public class NTAG5SwitchImpl extends BaseIcodeTag implements INTAG5Switch{	
	
	/** Class name for logging purpose */
	private static final String simpleName= NTAG5SwitchImpl.class.getSimpleName();

	// Call-path check counters; an inconsistent state raises a runtime exception
	private static int stateA;
	/**
	 * Static, so one pair is shared by all instances; every update stores a sum of non-negative
	 * values modulo 128, which keeps both counters in 0..127.
	 */
	private static int stateB;

	// Encoded string table and key used by decodeString
	private static char[] encodedChars;
	/**
	 * Each character decodeString builds is a table entry xored with index times this key and with
	 * the per-call key, cut to 16 bits by the char cast.
	 */
	private static long xorKey;

	static {
		// This value is overwritten three lines below, once the table is loaded.
		stateB = 1;
		// The table and key must be set before any decodeString call, including the ones in the
		// constructor and in the override methods.
		initEncodedData();
		// stateA still holds its default 0 here, so i is 47, stateB becomes 47 and, 47 being odd,
		// the null-receiver branch does not run during class loading.
		int i = stateA + 47;
		stateB = i % 128;
		if (i % 2 == 0) {
			((NTAG5SwitchImpl) null).superHashCode();
		}
	}
	
	// Request flags sent with the tag commands
	private byte requestFlags = (byte) (0x20);
	
	/**
	 * Created on the first isT5T call and reused afterwards; its Type 5 check gates both readNDEF
	 * and writeNDEF.
	 */
	private ICode icode;

	//specific to this Impl
	private int numBlocks;
	/**
	 * Every NDEF length is split into blocks of this many bytes in writeNDEF, readNDEF and the
	 * 0xFD skip arithmetic.
	 */
	private int blockSize;	//in bytes
	/**
	 * Product of numBlocks and blockSize; isT5T compares it with 512 before passing a block count
	 * to the ICode helper.
	 */
	private int memorySize;	
	/**
	 * Block where readNDEF starts looking for a TLV; 0 stands for the default block 1. readNDEF
	 * moves it past each TLV with tag 0xFD and keeps the new value for later reads on this object.
	 */
	private int ndefBlockOffset=0;
	

	/**
	 * Package-private, so instances are created from inside this package; the custom module goes
	 * to the base class first, which supplies the logger used below.
	 */
	NTAG5SwitchImpl(CustomModules customModule){
		
		super(customModule);
		
		try {
			// Both the tag and the message are produced by decodeString and interned.
			logger.log(ILogger.LogLevel.DEBUG, decodeString('\u3ba4', 0, 9).intern(), decodeString('\u292c', 9, 22).intern());

			// 128 blocks of 4 bytes give memorySize 512, the value isT5T looks for.
			numBlocks = 128;
			blockSize = 4;
			memorySize = (numBlocks * blockSize);

		} catch (Exception e) {
			logger.log(ILogger.LogLevel.DEBUG, decodeString('\u3ba4', 0, 9).intern(), e.getMessage());
			// Any exception here, from the logger or the decoder, is logged and thrown again as
			// NxpNfcLibException built from its message alone.
			throw new NxpNfcLibException(e.getMessage());
		}		

	}

	@Override
	public String getDeliveryType() {
		// Interning makes repeated calls return the same String instance.
		String classMethodNameLine= decodeString('\u1716', 31, 15).intern();				
		return classMethodNameLine;
	}
	
	@Override
	public CardType getType(){
		return CardType.NTAG5Switch;
	}

	@Override
	public int getTotalMemory() {		
		return memorySize;
	}

	@Override
	public byte[] getUID() {		
		// Comes from the session holder kept by the base class, not from a fresh tag command.
		return sessionHolder.getUid();
	}

	@Override
	public byte[] getManufacturerUID() {
		// Same source as getUID; no separate manufacturer field is read.
		return sessionHolder.getUid();
	}
	
	@Override
	public boolean isNXP() {
		byte[] uid = getUID();
		boolean retVal = false;
		
		// Only the byte at index 6 of the session UID is compared, so the UID needs at least 7
		// bytes or an ArrayIndexOutOfBoundsException is thrown.
		retVal = (uid[6] == 4) ? true : false;

		return retVal;
	}

	@Override
	public int getBlocksize() {		
		return blockSize;
	}

	@Override
	public int getNumBlocks() {		
		return numBlocks;
	}
	
	@Override
	public void writeNDEF(INdefMessage ndef) {
				
		// Checked first, before any tag traffic.
		if(ndef==null){
			throw new UsageException(decodeString('\0',46, 30).intern());
		}	
			
		// May create the ICode helper as a side effect.
		if(!isT5T()){	
				throw new UsageException(decodeString('\uc16e',76, 25).intern());
		}
		
		// Tests bits 0 and 1 of byte 1 in block 0, the write-side counterpart of the 0x0C test in
		// readNDEF; if either bit is set the write is refused before any block changes.
		if((readSingleBlock(requestFlags, (byte)0x00)[1] & 0x03) !=0){
			
			throw new UsageException(decodeString('\ufea8',205, 48).intern());
		}
		
			// Everything below belongs to the method body although it is indented one level
			// deeper.
			byte[] ndefBytes = ndef.toByteArray();
						
			//check NDEF size
			if(ndefBytes.length > 250){
				
				// The limit keeps the length inside the single length byte of the TLV; the message
				// carries the actual length followed by the 250 limit.
				throw new UsageException(decodeString('\0',101, 23).intern() + ndefBytes.length +
						decodeString('\0',124, 66).intern() + 250);			
			}
			//create NDEF TLV
			byte[] tLV = {(byte) 3,(byte)ndefBytes.length};
			// Result is tag 0x03, one length byte, then the message bytes.
			byte[] messageTLV = CustomModules.getUtility().append(new byte[][]{tLV, ndefBytes});
			//appending terminator TLV
			if(ndefBytes.length<250){
				// At exactly 250 bytes no 0xFE terminator is added, so the TLV fills 252 bytes,
				// which is 63 full blocks.
				messageTLV = CustomModules.getUtility().append(messageTLV,(byte)0xFE);
			}					
			// Writing starts after block 0, whose header bytes the checks above and readNDEF read.
			int startBlock = 1;//default
			
			// Example: a 10-byte message gives 2 + 10 + 1 = 13 TLV bytes, so 3 full writes to
			// blocks 1 to 3 and one leftover byte for block 4.
			int fullWrites = messageTLV.length/4;  // Number of writes to be performed
			int count =  0;	
			int endIndex = 0;
			
			for(; count < fullWrites; ++count){
				int startIndex = endIndex;
				endIndex += 4;
				// endIndex moves 4 bytes per pass, so each slice is exactly one block.
				byte[] writeData = Arrays.copyOfRange(messageTLV, startIndex, endIndex); 	// data to be written to the tag
				// Each write goes through this class's override, which updates the counters and
				// may throw after the block is written; earlier blocks stay written in that case.
				writeSingleBlock(requestFlags, (byte)startBlock, writeData);	// writing data to the tag
				++startBlock;			
			}
		
			// Zero when the TLV ends on a block boundary, and then no partial block is written.
			int remainingBytes = ((messageTLV.length)%4);

			if(remainingBytes>0){	
				// last partial block, padded with zeros up to the block size
				byte[] paddedData=Arrays.copyOfRange(messageTLV,((messageTLV.length)-remainingBytes),messageTLV.length);
				// Arrays.copyOfRange fills positions beyond the source with zeros, so the last
				// block gets the leftover bytes followed by zero padding. Blocks after it keep
				// their old content, and the 0xFE terminator marks where the TLV ends.
				writeSingleBlock(requestFlags, (byte)startBlock, Arrays.copyOfRange(paddedData,0,4));	 
		}			
	}	
	
	@Override
	public INdefMessage readNDEF() {
			// Same gate as in writeNDEF.
			if(!isT5T()){
				throw new UsageException(decodeString('\uc16e',76, 25).intern());
			}
			
			// Tests bits 2 and 3 of byte 1 in block 0; a set bit refuses the read.
			if((readSingleBlock(requestFlags, (byte)0x00)[1] & 0x0C) !=0){
				
				throw new UsageException(decodeString('\0',253, 47).intern());
			}
				
			//verify block 00 for empty tag
			byte type = (readSingleBlock(requestFlags, (byte)0x00))[0];
			byte[] block00data = null;			
		
			if(type==(byte)0xE1){					 
				// Despite its name this holds the block at ndefBlockOffset, or block 1 when the
				// offset is still 0.
				block00data = readSingleBlock((byte)0x20, (byte)(ndefBlockOffset == 0 ? 1 : ndefBlockOffset));					
			}					
			if (block00data == null) {
				// Reached when byte 0 of block 0 is anything other than 0xE1.
				throw new UsageException("Unsupported capability container");
			}
			byte[] data0 = null;		
				
			int length=0;					
			
			// Tag 0x03 with a nonzero length byte gives the message length directly.
			if(block00data[0]==(byte)0x03 && block00data[1]!=(byte) 0x00){				
				length = CustomModules.getUtility().bytesToInt(new byte[] {block00data[1]});
			}			
			else{
				// Same block as the one read at 187, read again to inspect its tag.
				int g = ndefBlockOffset == 0 ? 1 : ndefBlockOffset;		//the first TLV block until a TLV is skipped
				byte[] ndefBlock = readSingleBlock((byte)0x20, (byte)g);
				
				if(ndefBlock[0] == (byte) 0xFD){					
						if(ndefBlock[1] == (byte) 0x00){
								// A 0xFD TLV whose length byte is 0 ends the read with a
								// UsageException.
								throw new UsageException(decodeString('\ucac4',190, 15).intern());
							}
						int tlvLength;
						if(ndefBlock[1] == (byte) 0xFF){
								// Length byte 0xFF selects the form whose length sits in bytes 2
								// and 3; they are passed to bytesToInt in the order 3, 2.
								tlvLength = CustomModules.getUtility().bytesToInt(new byte[] {ndefBlock[3],ndefBlock[2]});
							}
						else{
								tlvLength = CustomModules.getUtility().bytesToInt(new byte[] {ndefBlock[1]});
							}
				
						// Example: g = 1 and tlvLength 6 give remainder 2, so the offset becomes 1
						// + 1 + 1 = 3; tlvLength 4 gives remainder 0 and offset 1 + 1 = 2.
						int c = tlvLength % getBlocksize();	
						if(c!=0){
							ndefBlockOffset = g + (int)(tlvLength/getBlocksize())+1;
						}
						else{
							ndefBlockOffset = g + (int)(tlvLength/getBlocksize());
						}				
				
						// The recursive call repeats every check, including both block 0 reads,
						// from the new offset; each further 0xFD TLV moves the offset again.
						return readNDEF();
					}
				// Any other tag, or tag 0x03 with length 0 as written by formatT5T, leaves length
				// 0. After the +2 below this reads one block and returns an empty payload.
				length = 0;
			}		
			
			// Adds the tag and length bytes so whole TLV bytes are read. Example: length 10 gives
			// 12, which is 3 full blocks and no remainder; length 11 gives 13, 3 blocks plus one
			// partial.
			length = length + 2;		
			
			// Reading starts at the same block where the TLV header was found.
			int j = ndefBlockOffset == 0 ? 1 : ndefBlockOffset;
			for(int i=1;i<=(int)length/4;i++){
				byte[] data = readSingleBlock((byte)0x20, (byte)j);
				data0 = CustomModules.getUtility().append(new byte[][]{data0, data});				
				j++;				
			}
			
			int rem = (length % 4);		
			
			// A partial tail still costs one whole block read.
			if(rem>0){
				byte[] data = readSingleBlock((byte)0x20, (byte)j);
				data0 = CustomModules.getUtility().append(new byte[][]{data0, data});				
			}	
			
			// Drops the two header bytes and keeps length - 2 message bytes; the terminator and
			// any padding are cut off.
			byte[] wrappedData = Arrays.copyOfRange(data0,2,length);																
		
			return new NdefMessageWrapper(wrappedData);		
		}	

	@Override
	public boolean isT5T(){		
				
		// Later calls reuse the helper; the fields copied below are only set when it is created.
		if(icode!=null){
			return icode.isT5T();
		}
		else{			
			// The helper shares this tag's custom modules, so it talks to the tag through the same
			// modules as this object.
			icode = new ICode(customModules);
			
			icode.blockSize = blockSize;
			// memorySize is set to 512 in the constructor, so this branch sets the helper's block
			// count to 128.
			if(memorySize ==512 ){
				icode.numBlocks = 128;
			}
			icode.cardType = CardType.NTAG5Switch;
			
			return icode.isT5T();
		}		 
	}
	@Override
	public void formatT5T(){
		// Fixed to true, so only the first branch runs.
		boolean nxpsystem_flag = true;
						
		if(nxpsystem_flag){
			// Block 1 gets an NDEF TLV of length 0 followed by the 0xFE terminator, which readNDEF
			// reads as an empty message. Block 0 is not written, so readNDEF still needs 0xE1 in
			// its first byte.
			writeSingleBlock((byte)0x20, (byte)0x01, new byte[]{0x03, 0x00, (byte)0xFE, 0x00});
			// Clears block 2, which may still hold part of an older TLV.
			writeSingleBlock((byte)0x20,(byte)0x02, NTAG5Constants.CLEAR_BLOCK_DATA);
			}
			else{
			writeSingleBlock((byte)0x54, (byte)0x00, new byte[]{});
			writeSingleBlock((byte)0x6B,(byte)0x02, new byte[]{});
			}			
		}

	@Override
	public void setHostIfConfiguration(byte req_flags, NTAG5Constants.HostConf hostConf) {
		
		// Read-modify-write: the whole configuration block at 0x37 is read so that the write below
		// keeps every bit outside 0x30.
		byte[] configuration = readConfiguration(req_flags, (byte) 0x37, (byte) 0x00);								
		
		//changing HOST IF bits of configuration data
		configuration[1] &= ~(0x30);
		
		if(hostConf == NTAG5Constants.HostConf.GPIO_PWM){
			// Example: byte 1 equal to 0x3A becomes 0x0A after the mask and 0x2A after this OR.
			configuration[1] |= (0x20);
		}
		else if(hostConf == NTAG5Constants.HostConf.DISABLED){
			configuration[1] |= (0x30);
		}
		
		//writing host if configuration data back to the tag
		writeConfiguration(req_flags,(byte) 0x37, configuration);		
	}

	@Override
	public NTAG5Constants.HostConf getHostIfConfiguration(byte req_flags) {
		
		NTAG5Constants.HostConf retVal=NTAG5Constants.HostConf.GPIO_PWM;
		
		// Reads the same configuration block as setHostIfConfiguration.
		byte[] configuration = readConfiguration(req_flags, (byte) 0x37, (byte) 0x00);	
		
		// Only bits 4 and 5 of byte 1 decide the result.
		byte hostTypeMode = (byte) (configuration[1] & 0x30);
		
		// Values 0x00 and 0x10 match no case and return the GPIO_PWM default.
		switch(hostTypeMode){
			case 0x20:
				retVal = NTAG5Constants.HostConf.GPIO_PWM;
				 break;
			case 0x30:
				retVal = NTAG5Constants.HostConf.DISABLED;
				 break;		
			
		 }
			
		return retVal;		
	}
	
	@Override
	public void clear(){	
		
		// Logs the block count before any write.
		logger.log(ILogger.LogLevel.DEBUG, simpleName, decodeString('\0',300, 25).intern() + getNumBlocks());
		
		// Covers blocks 1 to numBlocks - 2, which is 126 writes for 128 blocks; block 0 and the
		// last block are not written. The counter is incremented at the end of the body, not in
		// the loop header.
		for(int i=1; i < (getNumBlocks()-1);){						
															
			writeSingleBlock((byte)0x20, (byte)i, com.ralvelor.nfclib.icode.NTAG5Constants.CLEAR_BLOCK_DATA);																					
			i = i+1;
			}
		}	

    @Override
    public void authenticateMAM(byte flags, IKeyData keyData, byte keyId) {
        // Every override below follows one pattern: one counter gets another counter plus a
        // constant modulo 128, the base method runs, and a parity test may throw afterwards, so
        // the tag command has already run when any exception appears.
        int i = stateA + 75;
        stateB = i % 128;
        // Decided from stateA on entry: an odd stateA makes the sum even, and the
        // ArithmeticException from the division by zero below is thrown after authentication has
        // run.
        boolean trap = i % 2 == 0;
        super.authenticateMAM(flags, keyData, keyId);
        if (trap) {
            int i2 = 65 / 0;
        }
    }

    @Override
    public void authenticateTAM(byte flags, IKeyData keyData, byte keyId) {
        int i = stateA + 123;
        stateB = i % 128;
        // An odd stateA on entry leads to a NullPointerException from the null receiver once the
        // base call returns.
        boolean trap = i % 2 == 0;
        super.authenticateTAM(flags, keyData, keyId);
        if (trap) {
            ((NTAG5SwitchImpl) null).superHashCode();
        }
    }

    @Override
    public void challenge(byte flags, byte keyId) {
        int i = stateA + 125;
        stateB = i % 128;
        super.challenge(flags, keyId);
        // Tested after the base call, against whatever stateA holds then.
        int i2 = stateA + 43;
        stateB = i2 % 128;
        if (i2 % 2 == 0) {
            int i3 = 43 / 0;
        }
    }

    @Override
    public void destroy(byte flags, byte[] data) throws UsageException, PICCException, InvalidResponseLengthException {
        int i = stateB + 107;
        stateA = i % 128;
        // Here an odd sum triggers, meaning an even stateB on entry; the NullPointerException
        // comes from reading the length of a null array.
        boolean trap = i % 2 != 0;
        super.destroy(flags, data);
        if (trap) {
            int length = ((Object[]) null).length;
        }
    }

    @Override
    public void enable64BitPasswordProtection(byte flags) {
        int i = stateB + 79;
        stateA = i % 128;
        boolean trap = i % 2 != 0;
        super.enable64BitPasswordProtection(flags);
        if (trap) {
            int length = ((Object[]) null).length;
        }
        // Runs only when no exception was thrown, and leaves stateA at (stateB + 9) % 128.
        int i2 = stateB + 9;
        stateA = i2 % 128;
    }

    @Override
    public void enablePrivacy(byte flags, byte[] data) throws UsageException, PICCException, InvalidResponseLengthException {
        int i = stateB + 25;
        stateA = i % 128;
        super.enablePrivacy(flags, data);
        // Uses stateA as just written before the base call, unless the base call changed it.
        int i2 = stateA + 19;
        stateB = i2 % 128;
        if (i2 % 2 == 0) {
            int i3 = 35 / 0;
        }
    }

    @Override
    public byte[] fastReadInventory(byte flags, byte option, byte afi, byte maskLength, byte[] mask, byte firstBlock, byte numBlocks) {
        int i = stateA + 117;
        stateB = i % 128;
        boolean trap = i % 2 == 0;
        byte[] fastReadInventory = super.fastReadInventory(flags, option, afi, maskLength, mask, firstBlock, numBlocks);
        if (trap) {
            int length = ((Object[]) null).length;
        }
        int i2 = stateB + 103;
        stateA = i2 % 128;
        return fastReadInventory;
    }

    @Override
    public byte[] fastReadMultiBlockExtended(byte flags, byte[] firstBlock, byte[] numBlocks) {
        int i = stateA + 111;
        stateB = i % 128;
        byte[] fastReadMultiBlockExtended = super.fastReadMultiBlockExtended(flags, firstBlock, numBlocks);
        int i2 = stateA + 7;
        stateB = i2 % 128;
        if (i2 % 2 == 0) {
            ((NTAG5SwitchImpl) null).superHashCode();
        }
        return fastReadMultiBlockExtended;
    }

    @Override
    public byte[] fastReadMultiBlocks(byte flags, byte firstBlock, byte numBlocks) {
        int i = stateB + 53;
        stateA = i % 128;
        byte[] fastReadMultiBlocks = super.fastReadMultiBlocks(flags, firstBlock, numBlocks);
        int i2 = stateA + 109;
        stateB = i2 % 128;
        if (i2 % 2 == 0) {
            ((NTAG5SwitchImpl) null).superHashCode();
        }
        return fastReadMultiBlocks;
    }

    @Override
    public byte[] getExtendedMultipleBlockSecurityStatus(byte flags, byte[] firstBlock, byte[] numBlocks) throws PICCException, InvalidResponseLengthException, UsageException {
        int i = stateB + 31;
        stateA = i % 128;
        // No parity test follows, so this override only moves the counters.
        byte[] extendedMultipleBlockSecurityStatus = super.getExtendedMultipleBlockSecurityStatus(flags, firstBlock, numBlocks);
        int i2 = stateA + 89;
        stateB = i2 % 128;
        return extendedMultipleBlockSecurityStatus;
    }

    @Override
    public byte[] getMultipleBlockSecurityStatus(byte flags, byte firstBlock, byte numBlocks) throws PICCException, InvalidResponseLengthException {
        int i = stateA + 107;
        stateB = i % 128;
        byte[] multipleBlockSecurityStatus = super.getMultipleBlockSecurityStatus(flags, firstBlock, numBlocks);
        int i2 = stateA + 89;
        stateB = i2 % 128;
        if (i2 % 2 == 0) {
            ((NTAG5SwitchImpl) null).superHashCode();
        }
        return multipleBlockSecurityStatus;
    }

    @Override
    public byte[] getNXPSystemInfo(byte flags) {
        int i = stateA + 3;
        stateB = i % 128;
        byte[] nXPSystemInfo = super.getNXPSystemInfo(flags);
        int i2 = stateB + 15;
        stateA = i2 % 128;
        return nXPSystemInfo;
    }

    @Override
    public byte[] getRandomNumber(byte flags) {
        int i = stateA + 43;
        stateB = i % 128;
        boolean trap = i % 2 == 0;
        byte[] randomNumber = super.getRandomNumber(flags);
        if (trap) {
            int length = ((Object[]) null).length;
        }
        return randomNumber;
    }

    @Override
    public IReader getReader() {
        IReader reader;
        int i = stateA + 23;
        stateB = i % 128;
        // Both branches fetch the same reader; the even branch then throws a NullPointerException
        // from the null receiver, so the caller gets no reader.
        if (i % 2 != 0) {
            reader = super.getReader();
        } else {
            reader = super.getReader();
            ((NTAG5SwitchImpl) null).superHashCode();
        }
        int i2 = stateA + 77;
        stateB = i2 % 128;
        return reader;
    }

    @Override
    public byte[] getSystemInfo(byte flags) {
        int i = stateB + 87;
        stateA = i % 128;
        byte[] systemInfo = super.getSystemInfo(flags);
        int i2 = stateA + 43;
        stateB = i2 % 128;
        if (i2 % 2 == 0) {
            ((NTAG5SwitchImpl) null).superHashCode();
        }
        return systemInfo;
    }

    @Override
    public byte[] getSystemInfoExtended(byte flags, byte[] parameters) {
        int i = stateB + 109;
        stateA = i % 128;
        boolean trap = i % 2 != 0;
        byte[] systemInfoExtended = super.getSystemInfoExtended(flags, parameters);
        if (trap) {
            int length = ((Object[]) null).length;
        }
        int i2 = stateA + 7;
        stateB = i2 % 128;
        if (i2 % 2 == 0) {
            int i3 = 21 / 0;
        }
        return systemInfoExtended;
    }

    @Override
    public byte[] inventory(byte flags, byte afi, byte maskLength, byte[] mask) {
        int i = stateB + 21;
        stateA = i % 128;
        boolean trap = i % 2 != 0;
        byte[] inventory = super.inventory(flags, afi, maskLength, mask);
        if (trap) {
            int length = ((Object[]) null).length;
        }
        return inventory;
    }

    @Override
    public byte[] inventory(byte flags, byte maskLength, byte[] mask) {
        int i = stateA + 7;
        stateB = i % 128;
        byte[] inventory = super.inventory(flags, maskLength, mask);
        int i2 = stateB + 25;
        stateA = i2 % 128;
        if (i2 % 2 != 0) {
            int i3 = 20 / 0;
        }
        return inventory;
    }

    @Override
    public boolean isExtendedCommandsSupportEnabled(byte flags) {
        int i = stateA + 13;
        stateB = i % 128;
        boolean isExtendedCommandsSupportEnabled = super.isExtendedCommandsSupportEnabled(flags);
        int i2 = stateB + 77;
        stateA = i2 % 128;
        if (i2 % 2 != 0) {
            ((NTAG5SwitchImpl) null).superHashCode();
        }
        return isExtendedCommandsSupportEnabled;
    }

    @Override
    public boolean isExtendedCommandsSupportEnabledRegister(byte flags) {
        int i = stateA + 109;
        stateB = i % 128;
        boolean trap = i % 2 == 0;
        boolean isExtendedCommandsSupportEnabledRegister = super.isExtendedCommandsSupportEnabledRegister(flags);
        if (trap) {
            int length = ((Object[]) null).length;
        }
        int i2 = stateB + 93;
        stateA = i2 % 128;
        if (i2 % 2 != 0) {
            ((NTAG5SwitchImpl) null).superHashCode();
        }
        return isExtendedCommandsSupportEnabledRegister;
    }

    @Override
    public boolean isLockBlockCommandSupportEnabled(byte flags) {
        int i = stateA + 89;
        stateB = i % 128;
        boolean isLockBlockCommandSupportEnabled = super.isLockBlockCommandSupportEnabled(flags);
        int i2 = stateA + 29;
        stateB = i2 % 128;
        return isLockBlockCommandSupportEnabled;
    }

    @Override
    public boolean isLockBlockCommandSupportEnabledRegister(byte flags) {
        int i = stateB + 23;
        stateA = i % 128;
        boolean trap = i % 2 != 0;
        boolean isLockBlockCommandSupportEnabledRegister = super.isLockBlockCommandSupportEnabledRegister(flags);
        if (trap) {
            int length = ((Object[]) null).length;
        }
        return isLockBlockCommandSupportEnabledRegister;
    }

    @Override
    public void lockAFI(byte flags) {
        int i = stateA + 7;
        stateB = i % 128;
        super.lockAFI(flags);
        int i2 = stateB + 13;
        stateA = i2 % 128;
        if (i2 % 2 != 0) {
            int length = ((Object[]) null).length;
        }
    }

    @Override
    public void lockBlock(byte flags, byte blockNumber) {
        int i = stateA + 95;
        stateB = i % 128;
        super.lockBlock(flags, blockNumber);
        int i2 = stateA + 81;
        stateB = i2 % 128;
    }

    @Override
    public void lockBlockExtended(byte flags, byte[] blockNumber) {
        int i = stateB + 1;
        stateA = i % 128;
        super.lockBlockExtended(flags, blockNumber);
        int i2 = stateB + 59;
        stateA = i2 % 128;
    }

    @Override
    public void lockDSFID(byte flags) {
        int i = stateB + 47;
        stateA = i % 128;
        super.lockDSFID(flags);
        int i2 = stateB + 39;
        stateA = i2 % 128;
    }

    @Override
    public void lockEAS(byte flags) {
        int i = stateB + 25;
        stateA = i % 128;
        super.lockEAS(flags);
        int i2 = stateA + 95;
        stateB = i2 % 128;
    }

    @Override
    public void lockPageProtectionCondition(byte flags, byte page) {
        int i = stateB + 103;
        stateA = i % 128;
        boolean trap = i % 2 != 0;
        super.lockPageProtectionCondition(flags, page);
        if (trap) {
            ((NTAG5SwitchImpl) null).superHashCode();
        }
        int i2 = stateA + 93;
        stateB = i2 % 128;
    }

    @Override
    public void lockPassword(byte flags, byte passwordId) {
        int i = stateB + 79;
        stateA = i % 128;
        boolean trap = i % 2 != 0;
        super.lockPassword(flags, passwordId);
        if (trap) {
            ((NTAG5SwitchImpl) null).superHashCode();
        }
    }

    @Override
    public byte[] parameterRequest(byte flags) {
        int i = stateA + 1;
        stateB = i % 128;
        boolean trap = i % 2 == 0;
        byte[] parameterRequest = super.parameterRequest(flags);
        if (trap) {
            int i2 = 24 / 0;
        }
        int i3 = stateB + 27;
        stateA = i3 % 128;
        // An even sum returns at once; an odd one reaches the try below, where reading the length
        // of a null array throws a NullPointerException and the catch rethrows it unchanged.
        if (i3 % 2 == 0) {
            return parameterRequest;
        }
        try {
            int length = ((Object[]) null).length;
            return parameterRequest;
        } catch (Throwable th) {
            throw th;
        }
    }

    @Override
    public void parameterSelect(byte flags, byte[] parameters) {
        int i = stateB + 3;
        stateA = i % 128;
        boolean trap = i % 2 != 0;
        super.parameterSelect(flags, parameters);
        if (trap) {
            int i2 = 53 / 0;
        }
        int i3 = stateA + 3;
        stateB = i3 % 128;
        if (i3 % 2 == 0) {
            ((NTAG5SwitchImpl) null).superHashCode();
        }
    }

    @Override
    public void pickRandomUID(byte flags) {
        int i = stateA + 13;
        stateB = i % 128;
        super.pickRandomUID(flags);
        int i2 = stateA + 53;
        stateB = i2 % 128;
    }

    @Override
    public byte readAFI(byte flags) {
        int i = stateA + 113;
        stateB = i % 128;
        boolean trap = i % 2 == 0;
        byte readAFI = super.readAFI(flags);
        if (trap) {
            int i2 = 62 / 0;
        }
        int i3 = stateB + 57;
        stateA = i3 % 128;
        if (i3 % 2 != 0) {
            int i4 = 71 / 0;
        }
        return readAFI;
    }

    @Override
    public byte[] readBuffer(byte flags, IKeyData keyData) {
        int i = stateA + 69;
        stateB = i % 128;
        byte[] readBuffer = super.readBuffer(flags, keyData);
        int i2 = stateA + 113;
        stateB = i2 % 128;
        return readBuffer;
    }

    @Override
    public byte[] readConfiguration(byte flags, byte blockAddress, byte numBlocks) {
        int i = stateB + 43;
        stateA = i % 128;
        boolean trap = i % 2 != 0;
        // setHostIfConfiguration and getHostIfConfiguration call this override, so their reads go
        // through this check too; an even stateB on entry makes the sum odd and leads to a
        // NullPointerException.
        byte[] readConfiguration = super.readConfiguration(flags, blockAddress, numBlocks);
        if (trap) {
            int length = ((Object[]) null).length;
        }
        return readConfiguration;
    }

    @Override
    public byte readDSFID(byte flags) {
        int i = stateA + 85;
        stateB = i % 128;
        byte readDSFID = super.readDSFID(flags);
        int i2 = stateB + 21;
        stateA = i2 % 128;
        if (i2 % 2 != 0) {
            ((NTAG5SwitchImpl) null).superHashCode();
        }
        return readDSFID;
    }

    @Override
    public byte[] readEASId(byte flags) {
        int i = stateB + 11;
        stateA = i % 128;
        byte[] readEASId = super.readEASId(flags);
        int i2 = stateB + 115;
        stateA = i2 % 128;
        return readEASId;
    }

    @Override
    public byte[] readI2C(byte flags, byte address, byte length) {
        int i = stateB + 17;
        stateA = i % 128;
        boolean trap = i % 2 != 0;
        byte[] readI2C = super.readI2C(flags, address, length);
        if (trap) {
            int arrayLength = ((Object[]) null).length;
        }
        int i2 = stateA + 97;
        stateB = i2 % 128;
        return readI2C;
    }

    @Override
    public byte[] readInventory(byte flags, byte option, byte afi, byte maskLength, byte[] mask, byte firstBlock, byte numBlocks) {
        int i = stateA + 101;
        stateB = i % 128;
        byte[] readInventory = super.readInventory(flags, option, afi, maskLength, mask, firstBlock, numBlocks);
        int i2 = stateB + 113;
        stateA = i2 % 128;
        if (i2 % 2 != 0) {
            int i3 = 4 / 0;
        }
        return readInventory;
    }

    @Override
    public byte[] readInventory(byte flags, byte afi, byte maskLength, byte[] mask, byte firstBlock, byte numBlocks) {
        int i = stateA + 67;
        stateB = i % 128;
        boolean trap = i % 2 == 0;
        byte[] readInventory = super.readInventory(flags, afi, maskLength, mask, firstBlock, numBlocks);
        if (trap) {
            int length = ((Object[]) null).length;
        }
        int i2 = stateA + 117;
        stateB = i2 % 128;
        return readInventory;
    }

    @Override
    public byte[] readMultiBlocksExtended(byte flags, byte[] firstBlock, byte[] numBlocks) {
        int i = stateB + 31;
        stateA = i % 128;
        boolean trap = i % 2 != 0;
        byte[] readMultiBlocksExtended = super.readMultiBlocksExtended(flags, firstBlock, numBlocks);
        if (trap) {
            int length = ((Object[]) null).length;
        }
        return readMultiBlocksExtended;
    }

    @Override
    public byte[] readMultipleBlocks(byte flags, byte firstBlock, byte numBlocks) {
        int i = stateB + 111;
        stateA = i % 128;
        byte[] readMultipleBlocks = super.readMultipleBlocks(flags, firstBlock, numBlocks);
        int i2 = stateB + 125;
        stateA = i2 % 128;
        return readMultipleBlocks;
    }

    @Override
    public byte[] readSRAM(byte flags, byte blockAddress, byte numBlocks) {
        int i = stateB + 83;
        stateA = i % 128;
        byte[] readSRAM = super.readSRAM(flags, blockAddress, numBlocks);
        int i2 = stateA + 77;
        stateB = i2 % 128;
        if (i2 % 2 == 0) {
            int i3 = 79 / 0;
        }
        return readSRAM;
    }

    @Override
    public byte[] readSignature(byte flags) {
        int i = stateA + 125;
        stateB = i % 128;
        boolean trap = i % 2 == 0;
        byte[] readSignature = super.readSignature(flags);
        if (trap) {
            int i2 = 68 / 0;
        }
        int i3 = stateA + 73;
        stateB = i3 % 128;
        if (i3 % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        return readSignature;
    }

    @Override
    public byte[] readSingleBlock(byte flags, byte blockNumber) {
        int i = stateB + 33;
        // readNDEF and writeNDEF call this override for block 0 and for each data block.
        stateA = i % 128;
        byte[] readSingleBlock = super.readSingleBlock(flags, blockNumber);
        int i2 = stateA + 73;
        stateB = i2 % 128;
        // Example: with stateB 47 on entry and no counter change inside the base call, stateA
        // becomes 80, stateB becomes 153 % 128 = 25, which is odd, and the block is returned.
        if (i2 % 2 == 0) {
            ((NTAG5SwitchImpl) null).superHashCode();
        }
        return readSingleBlock;
    }

    @Override
    public byte[] readSingleBlockExtended(byte flags, byte[] blockNumber) {
        int i = stateA + 111;
        stateB = i % 128;
        byte[] readSingleBlockExtended = super.readSingleBlockExtended(flags, blockNumber);
        int i2 = stateA + 29;
        stateB = i2 % 128;
        return readSingleBlockExtended;
    }

    @Override
    public void resetEAS(byte flags) {
        int i = stateB + 53;
        stateA = i % 128;
        super.resetEAS(flags);
        int i2 = stateA + 87;
        stateB = i2 % 128;
        if (i2 % 2 == 0) {
            int i3 = 54 / 0;
        }
    }

    @Override
    public byte[] resetToReady(byte flags) {
        int i = stateA + 39;
        stateB = i % 128;
        byte[] resetToReady = super.resetToReady(flags);
        int i2 = stateA + 49;
        stateB = i2 % 128;
        return resetToReady;
    }

    @Override
    public byte[] select(byte flags) {
        int i = stateB + 59;
        stateA = i % 128;
        boolean trap = i % 2 != 0;
        byte[] select = super.select(flags);
        if (trap) {
            ((NTAG5SwitchImpl) null).superHashCode();
        }
        return select;
    }

    @Override
    public void setEAS(byte flags) {
        int i = stateB + 115;
        stateA = i % 128;
        super.setEAS(flags);
        int i2 = stateA + 73;
        stateB = i2 % 128;
    }

    @Override
    public byte[] setEASAlarm(byte flags, byte option, byte[] data) {
        int i = stateB + 107;
        stateA = i % 128;
        boolean trap = i % 2 != 0;
        byte[] eASAlarm = super.setEASAlarm(flags, option, data);
        if (trap) {
            int length = ((Object[]) null).length;
        }
        int i2 = stateB + 5;
        stateA = i2 % 128;
        return eASAlarm;
    }

    @Override
    public void setPassword(byte flags, byte passwordId, byte[] password) throws UsageException, PICCException, InvalidResponseLengthException {
        int i = stateB + 109;
        stateA = i % 128;
        boolean trap = i % 2 != 0;
        super.setPassword(flags, passwordId, password);
        if (trap) {
            ((NTAG5SwitchImpl) null).superHashCode();
        }
    }

    @Override
    public void setPasswordProtectEASAFI(byte flags) {
        int i = stateB + 123;
        stateA = i % 128;
        super.setPasswordProtectEASAFI(flags);
        int i2 = stateA + 89;
        stateB = i2 % 128;
        if (i2 % 2 == 0) {
            int length = ((Object[]) null).length;
        }
    }

    @Override
    public void stayQuiet(byte flags) {
        int i = stateB + 15;
        stateA = i % 128;
        boolean trap = i % 2 != 0;
        super.stayQuiet(flags);
        if (trap) {
            int i2 = 35 / 0;
        }
    }

    @Override
    public void writeAFI(byte flags, byte afi) {
        int i = stateA + 21;
        stateB = i % 128;
        super.writeAFI(flags, afi);
        int i2 = stateA + 111;
        stateB = i2 % 128;
        if (i2 % 2 == 0) {
            int length = ((Object[]) null).length;
        }
    }

    @Override
    public void writeConfiguration(byte flags, byte blockAddress, byte[] data) {
        int i = stateA + 3;
        stateB = i % 128;
        // setHostIfConfiguration writes through this override, so its configuration write is
        // subject to this check.
        super.writeConfiguration(flags, blockAddress, data);
        int i2 = stateB + 29;
        stateA = i2 % 128;
        if (i2 % 2 != 0) {
            ((NTAG5SwitchImpl) null).superHashCode();
        }
    }

    @Override
    public void writeDSFID(byte flags, byte dsfid) {
        int i = stateB + 69;
        stateA = i % 128;
        boolean trap = i % 2 != 0;
        super.writeDSFID(flags, dsfid);
        if (trap) {
            int length = ((Object[]) null).length;
        }
        int i2 = stateB + 39;
        stateA = i2 % 128;
        if (i2 % 2 != 0) {
            int i3 = 42 / 0;
        }
    }

    @Override
    public void writeEASId(byte flags, byte[] easId) {
        int i = stateA + 47;
        stateB = i % 128;
        super.writeEASId(flags, easId);
        int i2 = stateB + 89;
        stateA = i2 % 128;
    }

    @Override
    public void writeI2C(byte flags, byte address, byte length, byte[] data) {
        int i = stateA + 83;
        stateB = i % 128;
        super.writeI2C(flags, address, length, data);
        int i2 = stateB + 89;
        stateA = i2 % 128;
    }

    @Override
    public void writePassword(byte flags, byte passwordId, byte[] password) throws UsageException, PICCException, InvalidResponseLengthException {
        int i = stateB + 89;
        stateA = i % 128;
        super.writePassword(flags, passwordId, password);
        int i2 = stateA + 95;
        stateB = i2 % 128;
    }

    @Override
    public byte[] writeSRAM(byte flags, byte blockAddress, byte numBlocks, byte[] data) {
        int i = stateA + 59;
        stateB = i % 128;
        boolean trap = i % 2 == 0;
        byte[] writeSRAM = super.writeSRAM(flags, blockAddress, numBlocks, data);
        if (trap) {
            int length = ((Object[]) null).length;
        }
        return writeSRAM;
    }

    @Override
    public void writeSingleBlock(byte flags, byte blockNumber, byte[] data) {
        int i = stateA + 97;
        stateB = i % 128;
        // Decided from stateA on entry, which this method does not modify: an odd stateA throws an
        // ArithmeticException after the block has been written. writeNDEF, formatT5T and clear
        // call this override in sequence.
        boolean trap = i % 2 == 0;
        super.writeSingleBlock(flags, blockNumber, data);
        if (trap) {
            int i2 = 74 / 0;
        }
        int i3 = stateA + 55;
        stateB = i3 % 128;
        if (i3 % 2 == 0) {
            int i4 = 37 / 0;
        }
    }

    @Override
    public void writeSingleBlockExtended(byte flags, byte[] blockNumber, byte[] data) {
        int i = stateA + 71;
        stateB = i % 128;
        super.writeSingleBlockExtended(flags, blockNumber, data);
        int i2 = stateA + 79;
        stateB = i2 % 128;
    }

    // Decodes a string from the encoded table, starting at offset, xored with the index-based key
    private static String decodeString(char key, int offset, int length) {
        // The counters move on each call, including during class setup whenever the constructor or
        // an override asks for a message.
        int i = stateA + 97;
        int i2 = stateB = i % 128;
        char[] chars = new char[length];
        int i3 = i2 + 73;
        stateA = i3 % 128;
        int index = 0;
        while (index < length) {
            // The result depends on the table, the per-call key and the index, so the same offset
            // and length decode the same way on every call, whatever the counters hold.
            chars[index] = (char) (encodedChars[offset + index] ^ index * xorKey ^ key);
            index++;
            int i4 = stateA + 107;
            stateB = i4 % 128;
        }
        return new String(chars);
    }

    /**
     * Called from the class initializer; it assigns both the table and the key before any
     * decoding.
     */
    static void initEncodedData() {
        encodedChars = new char[]{};
        xorKey = 6676014469902353155L;
    }

    private int superHashCode() {
        // Every call in this class uses a null receiver, so the call throws a NullPointerException
        // before this body runs.
        return super.hashCode();
    }

}
