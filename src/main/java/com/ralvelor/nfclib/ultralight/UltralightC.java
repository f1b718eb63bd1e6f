/*
 * Drives an Ultralight C card through the transceive channel, logger and 3DES CBC cipher supplied
 * by CustomModules. authenticate runs a three-pass challenge-response: requestAuthChallenge sends
 * command 0x1A, and verifyAuthentication decrypts the card's nonce, answers with its own nonce
 * plus the rotated card nonce, then checks the card's rotated reply. The lock methods read page
 * 0x28 with command 0x30, OR in the bit for the requested page range and write the page back,
 * remembering the result in page40Cache for makeCardReadOnly. Key programming, counter access and
 * configuration writes target pages 0x29 to 0x2F.
 */
package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Pages below 16 and the lockBytes, writePage, sendCommand and isValidPage members come from
 * Ultralight; this class adds the pages from 16 up to 47.
 */
public class UltralightC extends Ultralight implements IUltralightC{

    /**
     * Source of the random nonce and of the 3DES cipher.
     */
    private ICrypto crypto;
	/**
	 * CBC cipher fetched once in the constructor; every encrypt or decrypt call passes its IV
	 * explicitly, so no chaining state lives in this object.
	 */
	private ICryptoGram tripleDesCrypt;
	/**
	 * Copy of page 0x28 as last written by lockPage, lockBlockOfPage or makeCardReadOnly; null
	 * until one of them runs, in which case makeCardReadOnly reads the page from the card.
	 */
	private byte[] page40Cache =null;

	UltralightC(CustomModules values)
	{
		super(values);		
		// The null check follows super(values) because a constructor call must come first; values
		// is needed below to obtain the cipher.
		if (null == values) {
			throw new NullPointerException(
					decryptString('\000', 0, 12).intern()
			);			
		}		
		this.modules = values;
		cardType = CardType.UltralightC;
		maxPage = 43;
		minPage = 2;
		maxUserPage = 47;		
		ndefStartPage = 4;
		lastPage = 39;		
		// 0x90 = 144 bytes = 36 pages of 4 bytes, pages 4 to 39; totalMemory 0xC0 = 192 bytes = 48
		// pages, pages 0 to 47.
		userMemory = 0x90;
		totalMemory = 0xC0;		
		crypto = this.modules.getCrypto();
		// Depends on crypto being set on the line above.
		tripleDesCrypt = crypto.getTripleDESCrypto(ICrypto.CryptAlgoMode.CBC);
		deliveryType = decryptString('\000', 12, 7).intern();
	}
	
	@Override
	public void authenticate(IKeyData key) 
	{
		byte[] randomA;
		
		randomA = requestAuthChallenge();
		// The reply must start with 0xAF, the card's continue marker; a null reply fails here with
		// NullPointerException.
		if ((randomA[0] & 0xff) != 0xAF)
		{		
			throw new SecurityException(
					decryptString('\000', 19, 30).intern()
					);
		}
	
		// Bytes 1 to 8 are the card's encrypted 8-byte nonce; copyOfRange zero-pads a reply
		// shorter than nine bytes rather than failing.
		verifyAuthentication(key, Arrays.copyOfRange(randomA, 1, 9));	
	}
	

	
	// Second and third pass of the 3DES challenge-response with the card.
	private void verifyAuthentication(IKeyData key, byte[] encData) 
	{
		int idx;
		byte[] randomA;
		byte[] randomB;
		byte[] verifReq;
		byte[] verifRes;
		byte[] encRIV;
		byte[] rndRotC;
		
		String LogStr = decryptString('2', 49, 12).intern();
		
		
		modules.getLogger().log(ILogger.LogLevel.DEBUG, LogStr,
				new StringBuilder().
				append(  
					decryptString('\u87FB', 61, 37).intern()
				).
				append(
					
					CustomModules.getUtility().
					dumpBytes(encData)
				).
				toString());
		
		// Reader nonce; it must come back from the card rotated to prove the card holds the same
		// key.
		randomB = crypto.generateRandom(8);
		// First CBC block, so the IV is all zeros; encData is then reused as the IV for the next
		// encryption.
		encRIV = tripleDesCrypt.decrypt(key, 
						new byte[] {0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00}, 
						encData);
		
		// Left rotation by one byte: A0..A7 becomes A1..A7,A0.
		byte[] rndRotT = new byte[]{encRIV[1], encRIV[2], encRIV[3],
				encRIV[4], encRIV[5], encRIV[6], encRIV[7], encRIV[0]
		};
		
		// 16-byte plaintext: the 8-byte reader nonce followed by the 8 rotated card-nonce bytes.
		verifReq = new byte[randomB.length + rndRotT.length];
		System.arraycopy(randomB, 0, verifReq, 0, randomB.length);
		System.arraycopy(rndRotT, 0, verifReq, randomB.length, rndRotT.length);
		verifRes = tripleDesCrypt.encrypt(key, encData, verifReq);

		// The last ciphertext block becomes the IV for decrypting the card's answer, continuing
		// the CBC chain across the exchange.
		encRIV = Arrays.copyOfRange(verifRes,
				verifRes.length - 8, verifRes.length);	
		// Frame is 0xAF followed by the 16 ciphertext bytes, 17 bytes in all.
		verifReq = new byte[verifRes.length + 1];
		verifReq[0] = (byte) 0xAF;
		System.arraycopy(verifRes, 0, verifReq, 1, verifRes.length);

		modules.getLogger().log(ILogger.LogLevel.DEBUG, LogStr,
				new StringBuilder().
					append( 
						decryptString('\uDE78', 98, 32).intern()
					).
					append( 
						
						CustomModules.getUtility().
						dumpBytes(verifReq) )
					.append(
						decryptString('\u5915', 130, 10).intern()
							)
					.append(verifReq.length)
				.toString());			
	
		resData = modules.getTransceive().apduExchange(verifReq);		
	
		if (null == resData) 
		{
			modules.getLogger().log(ILogger.LogLevel.DEBUG, LogStr,
					decryptString('\000', 140, 16).intern()
					);
						
			throw new SecurityException(
					decryptString('\000', 156, 22).intern()
					);			
		}		
		// Status byte 0x00 means the card accepted the reader's answer.
		if ((resData[0] & 0xff) != 0x00)
		{

			modules.getLogger().log(ILogger.LogLevel.DEBUG, LogStr,
					decryptString('\000', 178, 33).intern()
					);			
			throw new SecurityException(
					decryptString('\000', 156, 22).intern()
					);				
		}

		// Bytes 1 to 8 are the card's encryption of the reader nonce rotated left.
		verifRes = Arrays.copyOfRange(resData, 1, 9);
		randomA = tripleDesCrypt.decrypt(key, encRIV, verifRes);
		// Expected value: B0..B7 becomes B1..B7,B0; it must match the decrypted reply byte for
		// byte.
		rndRotC = CustomModules.getUtility().
				rotateOneByteLeft(randomB);

		// Any single mismatching byte aborts authentication with SecurityException.
		for (idx = 0; idx < randomA.length; idx++) {
			if (rndRotC[idx] != randomA[idx]) 
			{
				modules.getLogger().log(ILogger.LogLevel.DEBUG, LogStr,
						decryptString('\000', 178, 33).intern()
						);			
				throw new SecurityException(
						decryptString('\000', 156, 22).intern()
						);				
			}
		}
		modules.getLogger().log(ILogger.LogLevel.DEBUG, LogStr,
				decryptString('\000', 211, 32).intern()
				);	
	}
	
	/**
	 * Holds the card's reply to the second pass; read and written only inside
	 * verifyAuthentication.
	 */
	private byte[] resData;

	private byte[] requestAuthChallenge()
	{	
		byte[] outRequest;
		byte[] inData;	
		
		String LogStr = decryptString('2', 49, 12).intern();
		
		modules.getLogger().log(ILogger.LogLevel.DEBUG, LogStr,
				decryptString('\uB3EF', 243, 18).intern());		
		
		// Command byte 0x1A with argument 0x00 starts authentication.
		outRequest = new byte[] {(byte) 0x1A, 0x00};
		inData = modules.getTransceive().apduExchange(outRequest);
		
		modules.getLogger().log(ILogger.LogLevel.DEBUG, LogStr,
				new StringBuilder().
				append(
					decryptString('\u51CA', 261, 36).intern()
				).
				append(
					
					CustomModules.getUtility().
					dumpBytes(inData)
				).
				toString());
						
		modules.getLogger().log(ILogger.LogLevel.DEBUG, LogStr,
				new StringBuilder().
				append( 
					
					decryptString('\000', 297, 47).intern()
				).
				append(
					
					CustomModules.getUtility().
					dumpBytes(inData)
				).
				toString());		
		// Returned as received, status byte included; a null reply is passed on to authenticate.
		return inData;	
	}
	
	
	@Override
	public boolean isPageLocked(int pageNum) 
	{
		boolean retVal = false;
		byte[] configBytes = null;
		
		String LogStr = decryptString('2', 49, 12).intern();
		
		modules.getLogger().log(ILogger.LogLevel.DEBUG, LogStr,
				new StringBuilder().
				append(
					
					decryptString('\u3BCE', 344, 33).intern()
					).
				append(pageNum).toString());
		
		if ((isValidPage(pageNum)) || (pageNum < 2))
		{
			throw new UsageException(
						decryptString('\uD058', 377, 19).intern());
		}		
		// Pages below 16 use the static lock bytes handled by the superclass.
		if (pageNum < 16) 
		{
			retVal = super.isPageLocked(pageNum);
		} else
		{
			// Pages above 47 are outside the card's memory and are rejected.
			if (pageNum > 47)
			{
				throw new UsageException(
							decryptString('\uD058', 377, 19).intern());	
			}
			// lock bytes of page 0x28
			configBytes = Arrays.copyOfRange(
					modules.getTransceive().apduExchange(
						CustomModules.getUtility().append(
								(byte) 0x30, (byte) 0x28)), 0, 4);
			
			// Byte 0 bits 0x02, 0x04, 0x08 lock pages 16-19, 20-23, 24-27 and bits 0x20, 0x40,
			// 0x80 lock 28-31, 32-35, 36-39; byte 1 bits 0x10 to 0x80 cover 0x29, 0x2A, 0x2B and
			// the rest. Example: page 33 tests byte 0 bit 0x40.
			if ((pageNum >= 16) && (pageNum < 20)) 
			{
				if ((configBytes[0] & 2) != 0) 
				{
					retVal = true;
				}
			} else if ((pageNum >= 20) && (pageNum < 24)) 
			{
				if ((configBytes[0] & 4) != 0) 
				{
					retVal = true;
				}
			} else if ((pageNum >= 24) && (pageNum < 28)) 
			{	
				if ((configBytes[0] & 0x08) != 0) 
				{
					retVal = true;
				}
			} else if ((pageNum >= 28) && (pageNum < 32)) 
			{
				if ((configBytes[0] & 0x20) != 0) 
				{
					retVal = true;
				}
			} else if ((pageNum >= 32) && (pageNum < 36)) 
			{
				if ((configBytes[0] & 0x40) != 0) 
				{
					retVal = true;
				}	
			} else if ((pageNum >= 36) && (pageNum < 40)) 
			{
				if ((configBytes[0] & 0x80) != 0) 
				{
					retVal = true;
				}
			} else if (pageNum == 0x29) 
			{	
				if ((configBytes[1]  & 0x10) != 0) 
				{
					retVal = true;
				}
			} else if (pageNum == 0x2A) 
			{
				if ((configBytes[1]  & 0x20) != 0) 
				{
					retVal = true;
				}
			} else if (pageNum == 0x2B) 
			{
				if ((configBytes[1]  & 0x40) != 0) 
				{
					retVal = true;
				}
			} else 
			{
				// Reached for page 0x28 itself and pages 0x2C to 0x2F, all sharing bit 0x80 of
				// byte 1.
				if ((configBytes[1]  & 0x80) != 0) 
				{
					retVal = true;
				}	
			}
		}		
		return retVal;		
	}


	@Override
	public void lockPage(int pageNum) {
		byte[] configBytes = null;	
		
		String LogStr = decryptString('2', 49, 12).intern();
		
		modules.getLogger().log(ILogger.LogLevel.DEBUG, LogStr,
				new StringBuilder().
				append(
					
					decryptString('\u74A7', 396, 29).intern()
				).
				append(pageNum).toString()); 
		
		if ((isValidPage(pageNum)) || (pageNum < 2)) 
		{
			throw new UsageException(
							decryptString('\uD058', 377, 19).intern());
		}		
		// Pages below 16 are locked through the superclass, which leaves page 0x28 and page40Cache
		// untouched.
		if (pageNum < 16) 
		{
			super.lockPage(pageNum);
			return;
		}
		if (pageNum > 47) 
		{
			throw new UsageException(
							decryptString('\uD058', 377, 19).intern());
		}	
		// Read of page 0x28; the whole reply is kept and later cached, but only its first four
		// bytes are written back.
		configBytes = modules.getTransceive()
				.apduExchange(CustomModules.getUtility()
				.append((byte) 0x30, (byte) 0x28));
		
		// Same bit map as isPageLocked; OR keeps every bit already set, so earlier locks survive
		// the rewrite.
		if ((pageNum >= 16) && (pageNum < 20)) 
		{
			configBytes[0] |= 0x02;
		} else if ((pageNum >= 20) && (pageNum < 24)) 
		{
			configBytes[0] |= 0x04;
		} else if ((pageNum >= 24) && (pageNum < 28)) 
		{	
			configBytes[0] |= 0x08;
		} else if ((pageNum >= 28) && (pageNum < 32))
		{
			configBytes[0] |= 0x20;
		} else if ((pageNum >= 32) && (pageNum < 36)) 
		{
			configBytes[0] |= 0x40;
		} else if ((pageNum >= 36) && (pageNum < 40)) 
		{
			configBytes[0] |= 0x80;
		} else if (pageNum == 0x29) 
		{	
			configBytes[1]  |= 0x10;
		} else if (pageNum == 0x2A) 
		{
			configBytes[1]  |= 0x20;
		} else if (pageNum == 0x2B) 
		{
			configBytes[1]  |= 0x40;
		} else 
		{
			configBytes[1]  |= 0x80;
		}
	
		writePage(0x28, Arrays.copyOfRange(configBytes, 0, 4));
		page40Cache = configBytes;
	}	
	
	@Override
	public boolean isBlockOfPageLocked(int pageNum) 
	{		
		boolean retVal = false;
		byte[] configBytes = null;
		
		String LogStr = decryptString('2', 49, 12).intern();
		
		modules.getLogger().log(ILogger.LogLevel.DEBUG, LogStr,
				new StringBuilder().
				append(
					
					decryptString('\uF426', 425, 43).intern()
					).
				append(pageNum).toString()); 	
		
		if (isValidPage(pageNum))
		{
			throw new UsageException(
							decryptString('\uD058', 377, 19).intern());
		}		
		if (pageNum < 2)
		{
			throw new UsageException(
							decryptString('\uD058', 377, 19).intern()
					);
		}
		// Pages below 16 have no block bits here and report their static page lock from the
		// superclass instead.
		if (pageNum < 16) 
		{
			retVal = super.isPageLocked(pageNum);
			return retVal;
		}
		if (pageNum > 47)
		{
			throw new UsageException(
							decryptString('\uD058', 377, 19).intern()
					);
		}
		
		configBytes = Arrays.copyOfRange(modules
				.getTransceive().apduExchange(
					CustomModules.getUtility().append(
						(byte) 0x30, (byte) 0x28)), 0, 3);
		// Block-lock bits: byte 0 bit 0x01 covers pages 16-27 and bit 0x10 pages 28-39; byte 1
		// bits 0x01, 0x02, 0x04 cover 0x29, 0x2A, 0x2B and bit 0x08 all remaining pages. Example:
		// page 30 tests byte 0 bit 0x10.
		if ((pageNum >= 16) && (pageNum < 28)) 
		{
			if ((configBytes[0] & 0x01) != 0) 
			{
				retVal = true;
			}
		} else if ((pageNum >= 28) && (pageNum < 40)) 
		{	
			if ((configBytes[0] & 0x10) != 0) 
			{
				retVal = true;
			}
		} else if (pageNum == 0x29) 
		{	
			if ((configBytes[1]  & 0x01) != 0) 
			{
				retVal = true;
			}
		} else if (pageNum == 0x2A) 
		{
			if ((configBytes[1]  & 0x02) != 0) 
			{
				retVal = true;
			}
		} else if (pageNum == 0x2B) 
		{
			if ((configBytes[1]  & 0x04) != 0) 
			{
				retVal = true;
			}
		} else 
		{
			if ((configBytes[1]  & 0x08) != 0) 
			{
				retVal = true;
			}
		}		
		return retVal;		
	}

	@Override
	public void lockBlockOfPage(int pageNum) {
	
		byte[] lockBlkBytes = null;	
		
		String LogStr = decryptString('2', 49, 12).intern();
		
		modules.getLogger().log(ILogger.LogLevel.DEBUG, LogStr,
				new StringBuilder().
				append(
					
					decryptString('\000', 468, 33).intern()
				).
				append(pageNum).toString());
		
		if (!isValidPage(pageNum)) 
		{	
		}
		else
		{
			throw new UsageException(
							decryptString('\uD058', 377, 19).intern()
					);
		}
		if (pageNum < 2)
		{
			throw new UsageException(
							decryptString('\uD058', 377, 19).intern()
					);
		}
		if (pageNum < 16) 
		{
			super.lockPage(pageNum);
			return;
		}
		if (pageNum > 47) 
		{
			throw new UsageException(
							decryptString('\uD058', 377, 19).intern()
					);
		}
		lockBlkBytes = Arrays.copyOfRange(modules
				.getTransceive().apduExchange(CustomModules
						.getUtility().append(
								(byte) 0x30, (byte) 0x28)), 0, 3);
		// Same block-bit map as isBlockOfPageLocked, ORed in so existing bits are preserved.
		if ((pageNum >= 16) && (pageNum < 28)) 
		{
			lockBlkBytes[0] |= 0x01;
		} else if ((pageNum >= 28) && (pageNum < 40)) 
		{
			lockBlkBytes[0] |= 0x10;
		} else if (pageNum == 0x29) 
		{	
			lockBlkBytes[1]  |= 0x01;
		} else if (pageNum == 0x2A) 
		{
			lockBlkBytes[1]  |= 0x02;
		} else if (pageNum == 0x2B) 
		{
			lockBlkBytes[1]  |= 0x04;
		} else 
		{
			lockBlkBytes[1]  |= 0x08;
		}		
		writePage(0x28, Arrays.copyOfRange(lockBlkBytes, 0, 4));
		page40Cache = lockBlkBytes;		

	}


	@Override
	public void program3DESkey(byte[] key) 
	{
		
		byte[] key1;
		byte[] key2;
		byte[] key3;
		byte[] key4;
		
		String LogStr = decryptString('2', 49, 12).intern();
		
		modules.getLogger().log(ILogger.LogLevel.DEBUG, LogStr,
				new StringBuilder().
				append(
					
					decryptString('\000', 501, 32).intern()
				)
						.toString());
		// Exactly 16 bytes are required, two 8-byte halves; any other length is rejected before
		// any page is written.
		if (key.length != 16) 
		{
			throw new UsageException(
					
					decryptString('\uF4CC', 533, 33).intern()
			);
		}
		modules.getLogger().log(ILogger.LogLevel.DEBUG, LogStr,
				new StringBuilder().
				append(
					
					decryptString('\u2FF0', 566, 20).intern()
				).
				toString());
				
		// the key halves are written byte-reversed, four bytes per page
		key1 = new byte[4];
		// Example with key 00 01 .. 0F: page 0x2C gets 07 06 05 04, 0x2D gets 03 02 01 00, 0x2E
		// gets 0F 0E 0D 0C, 0x2F gets 0B 0A 09 08.
		key2 = new byte[4];
		key3 = new byte[4];
		key4 = new byte[4];
		key1[0] = key[7];
		key1[1] = key[6];
		key1[2] = key[5];
		key1[3] = key[4];

		key2[0] = key[3];
		key2[1] = key[2];
		key2[2] = key[1];
		key2[3] = key[0];

		key3[0] = key[15];
		key3[1] = key[14];
		key3[2] = key[13];
		key3[3] = key[12];
		
		key4[0] = key[11];
		key4[1] = key[10];
		key4[2] = key[9];
		key4[3] = key[8];
		
		modules.getLogger().log(ILogger.LogLevel.DEBUG, LogStr,
				new StringBuilder().
				append(
					decryptString('\000', 610, 23).intern()
					).
				toString());
		modules.getLogger().log(ILogger.LogLevel.DEBUG, LogStr,
				new StringBuilder().
				append(
							decryptString('\000', 633, 23).intern()
				).
				toString());		
		
		modules.getLogger().log(ILogger.LogLevel.DEBUG, LogStr,
				new StringBuilder().
				append(
							decryptString('\u4017', 656, 23).intern()
				).
				toString());	
		
		modules.getLogger().log(ILogger.LogLevel.DEBUG, LogStr,
				new StringBuilder().
				append(
					decryptString('\u1D43', 679, 23).intern()
				).
				toString());

		// Four separate page writes, so the key update is not applied as one step.
		writePage(0x2C, key1);
		writePage(0x2D, key2);
		writePage(0x2E, key3);
		writePage(0x2F, key4);
		
	}

	
	@Override
	public void configurationMemoryAccess(int lockCtrlbyte, byte cfg) 
	{

		String LogStr = decryptString('2', 49, 12).intern();		
		modules.getLogger().log(ILogger.LogLevel.DEBUG, LogStr,
				new StringBuilder().
				append(
					decryptString('\u2C6E', 702, 41).intern()
				)
				.append(lockCtrlbyte)
				.append(
					decryptString('\u3DF1', 743, 6).intern()
				)
				.append(cfg).
				toString());
		
		// The cast keeps only the low 8 bits, e.g. 0x130 becomes 0x30; the other three page bytes
		// are sent as zeros.
		byte[] lockControl =
		{ (byte) lockCtrlbyte, 0x00, 0x00, 0x00, };
		byte[] configData =
		{ (byte) cfg, 0x00, 0x00, 0x00, };

		modules.getLogger().log(ILogger.LogLevel.DEBUG, LogStr,
				new StringBuilder().
				append(
					decryptString('\000', 749, 30).intern()
				).
				append(
					CustomModules
							.getUtility().dumpBytesAscii(lockControl)
				).
				toString());
		
		modules.getLogger().log(ILogger.LogLevel.DEBUG, LogStr,
				new StringBuilder().
				append(
						decryptString('\u5CA4', 779, 30).intern()
				).
				append(
					CustomModules
							.getUtility().dumpBytesAscii(configData)
				).
				toString());	

		// Page 0x2A receives the lock control byte and page 0x2B the configuration byte, in that
		// order.
		writePage(0x2A, lockControl);
		writePage(0x2B, configData);		
		
	}
	

	@Override
	public int counterRead()
	{
		byte[] cntrData;
		int cntrTargetVal = 0;
		
		String LogStr = decryptString('2', 49, 12).intern();
		
		modules.getLogger().log(ILogger.LogLevel.DEBUG, LogStr,
				new StringBuilder().
				append(
						decryptString('\uCAE0', 809, 20).intern()
				).
				toString());
		
		// Reads page 0x29, which holds the counter.
		cntrData = modules.getTransceive().
				apduExchange(CustomModules.
						getUtility().append(
								(byte) 0x30, (byte) 0x29));
		
		// 16-bit counter is stored LSB first
		cntrData = Arrays.copyOfRange(cntrData, 0, 4);		
		// Bytes are moved before being cleared: a reply starting 34 12 becomes 00 00 12 34.
		cntrData[2] = cntrData[1];
		cntrData[3] = cntrData[0];
		cntrData[0] = 0;
		cntrData[1] = 0;
		
		modules.getLogger().log(ILogger.LogLevel.DEBUG, LogStr,
				new StringBuilder().
				append(
						decryptString('\u9F49', 829, 20).intern()
				).
				append(
					CustomModules.getUtility().dumpBytes(cntrData)
				).
				toString());
		
		// Big-endian read, so 00 00 12 34 gives 0x1234 = 4660; the result always lies in 0 to
		// 65535.
		cntrTargetVal =  ByteBuffer.wrap(cntrData).getInt();
		
		return  cntrTargetVal;		
		
	}
	
	@Override
	public void counterIncrement(int incVal)
	{ 

		String LogStr = decryptString('2', 49, 12).intern();
		
		modules.getLogger().log(ILogger.LogLevel.DEBUG, LogStr,
				new StringBuilder().
				append(
						decryptString('\000', 849, 42).intern()
				).
				append(incVal).
				toString());
		// Accepts only 0 to 14.
		if((incVal < 0) || (incVal >= 0xF))
		{
			throw new UsageException(
					decryptString('\000', 891, 33).intern()
			);
		}
		// Converts to little-endian: 5 is allocated as 00 00 00 05 and sent as 05 00 00 00.
		byte[] incrBase = ByteBuffer.allocate(4).putInt(incVal).array();
		incrBase[0] = incrBase[3];
		incrBase[1] = incrBase[2];
		incrBase[2] = 0;
		incrBase[3] = 0;
		// Command 0xA2 writes the four bytes to page 0x29.
		modules.getTransceive().apduExchange(CustomModules.getUtility()
				.append((byte) 0xA2, (byte) 0x29, incrBase));		
		
	}	
	@Override
	public void makeCardReadOnly() 
	{
		
		String LogStr = decryptString('2', 49, 12).intern();
		
		modules.getLogger().log(ILogger.LogLevel.DEBUG, LogStr,
				new StringBuilder().
				append(
						decryptString('\000', 924, 23).intern()
				).
				toString());
		
		// lockBytes is shared with the superclass; it is fetched from page 2 only when not yet
		// known.
		if (lockBytes == null) 
		{
			lockBytes = sendCommand(0x02);
		}
		byte[] cConfBytes = Arrays.copyOfRange(lockBytes, 0,
				lockBytes.length);
		// Byte 2 gets bits 0xF8 and byte 3 all bits set; bits 0x01 to 0x04 of byte 2 are left
		// unchanged.
		cConfBytes[2] |= 0xF8;
		cConfBytes[3] |= 0xFF;
		writePage(0x02, Arrays.copyOfRange(cConfBytes, 0, 4));
		lockBytes = cConfBytes;	
		if(page40Cache == null)
		{
			page40Cache = sendCommand(0x28);
		}
		byte[] dConfBytes = Arrays.copyOfRange(page40Cache, 0, page40Cache.length);
		// 0xEE sets page-lock bits 0x02, 0x04, 0x08, 0x20, 0x40, 0x80 and 0xF0 sets bits 0x10 to
		// 0x80 of byte 1, matching lockPage; the block-lock bits 0x11 and 0x0F are not touched.
		dConfBytes[0] |= 0xEE;
		dConfBytes[1] |= 0xF0;
		
		writePage(0x28, Arrays.copyOfRange(dConfBytes, 0, 4));
		page40Cache = dConfBytes;	
		
		modules.getLogger().log(ILogger.LogLevel.DEBUG, LogStr,
				decryptString('\000', 947, 22).intern()
				);
		modules.getLogger().log(ILogger.LogLevel.DEBUG, LogStr,
				decryptString('\u6688', 969, 22).intern()
				);		
		
	}	
	@Override
	public void disableLockingAndConfiguration() 
	{
		
		// Static pages are handled first, then the dynamic lock page 0x28.
		lockBlockingOfAllStaticPagesAndCCPage();
		lockBlockingOfAllDynamicPages();
		
	}	
	@Override
	public void lockBlockingOfAllDynamicPages() {
		byte[] dLockConfBytes = sendCommand(0x28);
		dLockConfBytes = Arrays.copyOfRange(dLockConfBytes, 0,
						dLockConfBytes.length);
		// Sets exactly the block-lock bits that makeCardReadOnly leaves alone: 0x01 and 0x10 of
		// byte 0, 0x01 to 0x08 of byte 1.
		dLockConfBytes[0] |= 0x11;
		dLockConfBytes[1] |= 0x0F;
		writePage(0x28, Arrays.copyOfRange(dLockConfBytes, 0, 4));
	}	
	
	
	// Decodes a string from the static character table.
	private static final String decryptString(char xorChar1, int tabIdx, int strLen) {
		// Reads strLen consecutive entries starting at tabIdx, so tabIdx + strLen must not exceed
		// the 991-entry table.
		char[] outData = new char[strLen];
		for (int i = 0; i < strLen; i++) {
			// The long product is cast to char only after the XORs, so only its low 16 bits affect
			// the result.
			outData[i] = (char) (encryptedArray[(tabIdx + i)] ^ i * encKey ^ xorChar1);
		}
		return new String(outData);
	}
	private static char[] encryptedArray;
	private static long encKey;
	static {
		String tmpString = "";
		encKey = 1769105114080442035L;
		try {
			char[] tmpChar = new char[991];
			ByteBuffer.wrap(tmpString.getBytes("ISO-8859-1")).asCharBuffer().get(tmpChar, 0, 991);
			encryptedArray = tmpChar;
		} catch (Throwable ex) {
			throw rethrow(ex);
		}
	}
	
	/**
	 * The unchecked cast to T lets any Throwable, checked or not, be thrown without a throws
	 * clause; the RuntimeException return type lets callers write throw rethrow(ex).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable exception) throws T {
		throw ((T) exception);
	}
}
