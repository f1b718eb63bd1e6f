/*
 * Adapts an ICode tag handle to the lite card interface, so callers get block-sized writes, short
 * reads and one authenticate entry point. The handle passed to the constructor does all card I/O,
 * and its block size is stored in a static field that write checks against. Authentication
 * branches on the reported card type, and card types not handled there are left untouched. Error
 * texts come from decodeString, which relies on the key set in the static initializer.
 */
package com.ralvelor.nfclib.lite;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.defaultimpl.KeyData;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.icode.IICode;
import com.ralvelor.nfclib.icode.IICodeDNA;
import com.ralvelor.nfclib.icode.IICodeSLIS;
import com.ralvelor.nfclib.icode.IICodeSLIX2;
import com.ralvelor.nfclib.icode.IICodeSLIXS;
import com.ralvelor.nfclib.interfaces.ICardLite;
import com.ralvelor.nfclib.interfaces.IReader;

import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;

final class ICodeCard implements ICardLite {
	private IICode apduExchange = null;
	/**
	 * Static, so it holds the block size of the most recently constructed card for every instance,
	 * and 4 until one is built.
	 */
	private static int blockSize;
	private static final byte[] defaultKey = {
			0x00,0x00,0x00,0x00,
            0x00,0x00,0x00,0x00,
            0x00,0x00,0x00,0x00,
            0x00,0x00,0x00,0x00};

	private static final byte[] emptyBytes = new byte[]{};
	private static long xorKey;
	/**
	 * Only the low 16 bits of this key affect decodeString, because its result is cast to char.
	 */
	static void initKey(){xorKey=5854105953388186161L;}
	static {
		// Runs at class load so the key is set before any decodeString call.
		initKey();
		blockSize=4;
	}
	ICodeCard(IICode instance) {
		apduExchange = instance;
		blockSize = apduExchange.getBlocksize();
	}
	
	@Override
	public final void write(int block, byte[] data) {
	if( data == null)
	      throw new UsageException(decodeString("")
					.intern());
	    // Data must be exactly one block long, so with a 4-byte block a 5-byte array is rejected
	    // before any card I/O.
	    if (data.length != blockSize) {
	      throw new UsageException(decodeString("")
					.intern() + blockSize + decodeString("")
					.intern());
	    }  
		
		// The block number is cast to byte, so values above 255 wrap, for example 300 becomes 44.
		apduExchange.writeSingleBlock((byte)0, (byte)block, data);
	}

	
	@Override
	public final byte[] read(int block, int length) {
	    // Lengths 1 to 4 pass this check.
	    if(length > 4 || length == 0)
	      throw new UsageException(decodeString("")
					.intern());
	    
	    byte[] retData = apduExchange.readSingleBlock((byte)0, (byte)block);
	    // Keeps the first length bytes; if the card returned fewer, Arrays.copyOfRange pads the
	    // result with zeros.
	    retData = Arrays.copyOfRange(retData, 0, length);
		
		return retData;
	}


	@Override
	public final void authenticate(int keyNo, byte[] key) {
		byte keyId = 0;
		byte[] keyData = null;
		// Authentication type passed unchanged to authenticateMAM.
		byte authtype = 0x20;
		
		if(apduExchange.getType() == CardType.ICodeDNA){
			
			if(key != null){
	    // Byte 0 is the key id and the remaining bytes, at least 16, form the key.
	    if(key.length < 17)
	      throw new UsageException(decodeString("")
	    					.intern());
	    // first byte is the key id, the rest is the key itself
	    keyId = key[0];
	    keyData = Arrays.copyOfRange(key, 1, key.length);
			}else {
			// With no key, id 0 and the all-zero 16-byte key are used.
			keyData = defaultKey;
			}
			KeyData keyDataTmp = new KeyData();
			keyDataTmp.setKey(new SecretKeySpec(keyData, decodeString("")
					.intern()));
			((IICodeDNA)apduExchange).authenticateMAM(authtype, keyDataTmp, keyId);
			
		} else if(apduExchange.getType() == CardType.ICodeSLIX2){
			
			// A null key becomes an empty array; otherwise exactly 4 password bytes are required.
			if(key == null){
				key = emptyBytes;
			}else if(key.length != 4){
		      throw new UsageException(decodeString("")
					.intern());
			}
			
			switch(keyNo){
			case 0://Read
				byte[] tmp = ((IICodeSLIX2) apduExchange).getRandomNumber();
			// The random value is appended to itself and XORed with the key, so for a two-byte
			// value r0 r1 the mask is r0 r1 r0 r1.
			keyData = CustomModules.getUtility().xor(
					CustomModules.getUtility().append(tmp, tmp), key);
				((IICodeSLIX2)apduExchange).setPasswordRead(keyData);
				
				break;
				
			case 1://Write
				byte[] tmp1 = ((IICodeSLIX2) apduExchange).getRandomNumber();
			keyData = CustomModules.getUtility().xor(
					CustomModules.getUtility().append(tmp1, tmp1), key);
				((IICodeSLIX2)apduExchange).setPasswordWrite(keyData);
				
				break;
				
				// Only key numbers 0 for read and 1 for write are accepted here.
				default:
					throw new UsageException(decodeString("")
										.intern());
			}
			
		} else if(apduExchange.getType() == CardType.ICodeSLIXS){
			
			if(key == null){
				key = emptyBytes;
			}else if(key.length != 4){
		      throw new UsageException(decodeString("")
					.intern());
			}
			
			switch(keyNo){
			case 0://Read
				byte[] tmp = ((IICodeSLIXS) apduExchange).getRandomNumber();
			keyData = CustomModules.getUtility().xor(
					CustomModules.getUtility().append(tmp, tmp), key);
				((IICodeSLIXS)apduExchange).setPasswordRead(keyData);
				
				break;
				
			case 1://Write
				byte[] tmp1 = ((IICodeSLIXS) apduExchange).getRandomNumber();
			keyData = CustomModules.getUtility().xor(
					CustomModules.getUtility().append(tmp1, tmp1), key);
				((IICodeSLIXS)apduExchange).setPasswordWrite(keyData);
				
				break;
				
				default:
					throw new UsageException(decodeString("")
										.intern());
			}
			
		} else if(apduExchange.getType()==CardType.ICodeSLIS){
			
			if(key == null){
				key = emptyBytes;
			}else {
	if(key.length != 4)
	  throw new UsageException(decodeString("")
					.intern());
			}
			
			switch(keyNo){
			case 0://Read
	byte[] tmp = ((IICodeSLIS) apduExchange).getRandomNumber();
	keyData = CustomModules.getUtility().xor(
			CustomModules.getUtility().append(tmp, tmp), key);
		((IICodeSLIS)apduExchange).setPasswordRead(keyData);
		
		break;
		
			case 1://Write
		byte[] tmp1 = ((IICodeSLIS) apduExchange).getRandomNumber();
keyData = CustomModules.getUtility().xor(
			CustomModules.getUtility().append(tmp1, tmp1), key);
	((IICodeSLIS)apduExchange).setPasswordWrite(keyData);
	
	break;
	
	// Unlike the SLIX2 and SLIXS branches, any other key number returns without error.
	default:
		// other key numbers are ignored for this card
		break;
			}
		}
	}
	@Override
	public final CardType getCardType() {
			 return apduExchange.getType();
	}


	@Override
	public final IReader getReader() {
		return apduExchange.getReader();
	}

/**
 * The first character is a per-string offset, and each later character at position i is XORed with
 * offset times i and then with xorKey.
 */
private static String decodeString(String obfuscated){		
		char[] cA = (obfuscated != null) ? obfuscated.toCharArray() : null;
		
		char cipherOffset = (char) cA[0];
		  char[] dStr = new char[cA.length - 1];
		  
		  for(int i=1; i < cA.length; i++) {
			      dStr[i-1] = (char) ((cA[i] ^ (cipherOffset * i)) ^ xorKey);
			  }
		  
		  return (new String(dStr));
	}

}
