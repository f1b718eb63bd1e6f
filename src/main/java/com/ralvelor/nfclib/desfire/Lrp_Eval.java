package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.crypto.CharPermuter;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

class Lrp_Eval {
	
	private static final String TAG = "";
	private byte[] key;
	private final int nibbleBits = 4;
	private byte[][] secretPlaintexts;	
	CustomModules modulesObj;
	public Lrp_Eval(byte[] keyStr) {
		setKey(keyStr);
		try {
			cipher = Cipher.getInstance(decodeString("").intern());
		}
		catch (NoSuchAlgorithmException e) {
			 modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString("").intern(), e.getMessage());
		} catch (NoSuchPaddingException e) {
			 modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString("").intern(), e.getMessage());
		} 
	}
	public void setKey(byte[] keyStr) 
	{
		this.key = keyStr.clone();
	}
	
	public void generateSecretPlaintexts(int memberFields) {
		byte[] xBlock = getPRG(key, 0); // derived from the base key, which itself is not changed here

		secretPlaintexts = new byte[(int) (Math.pow(2.0, nibbleBits) + 1)][];

		int i = 0;
		while (i < secretPlaintexts.length - 1) {
			secretPlaintexts[i] = getPRG(xBlock, 1); // derive the next secret plaintext
			xBlock = getPRG(xBlock, 0); // update xBlock for next iteration
			i++;
		}
		generateUpdatedKey(memberFields);
	}

	void rewindUpdatedKey(int memberFields) {
		generateUpdatedKey(memberFields); // regenerate the updated key for the given index, overriding
											// previous entry
	}

	public void setCheckpoint(byte[] y) {
		secretPlaintexts[(int) Math.pow(2.0, nibbleBits)] = y.clone(); // this is a cache for the "checkpoint" value y
	}
	
	private void generateUpdatedKey(int memberFields) {
		int i = 0;
		byte[] xBlock = getPRG(key, 1);
		while (i <= memberFields) {
			secretPlaintexts[(int) Math.pow(2.0, nibbleBits)] = getPRG(xBlock, 1); // go through and generate next
																					// element in this "array" of
																					// updated keys
			xBlock = getPRG(xBlock, 0); // update xBlock for next iteration
			i++;
		}
	}

	private byte[] getPRG(byte[] input, int mode) {
		byte[] prg = new byte[16];
		if (mode == 0) {
			Arrays.fill(prg, (byte) 0x55); // 0x55 || 0x55 || ... advances the generator state
		} else {
			Arrays.fill(prg, (byte) 0xAA); // 0xAA || 0xAA || ... derives an output block
		}
		return aesOperation(input, prg, true);
	}

	protected byte[] aesOperation(byte[] key, byte[] data, boolean encrypt) 
	{
		SecretKeySpec skeySpec = new SecretKeySpec(key, decodeString("").intern()); // secret key for encryption
		try {
			if (encrypt) {
				cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			} else {
				cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			}
		} catch (InvalidKeyException e1) {
			 modulesObj.getLogger().log(ILogger.LogLevel.ERROR, decodeString("").intern(), e1.getMessage());
		}
		byte[] encryptedInput = null;
		try {
			encryptedInput = cipher.doFinal(data);
		} catch (IllegalBlockSizeException e1) {
			 modulesObj.getLogger().log(ILogger.LogLevel.ERROR, decodeString("").intern(), e1.getMessage());
		} catch (BadPaddingException e1) {
			 modulesObj.getLogger().log(ILogger.LogLevel.ERROR, decodeString("").intern(), e1.getMessage());
		}
		return encryptedInput;
	}
	private Cipher cipher;
	
	byte[] doEval(byte[] message, int length, boolean pad) {
		byte[] currentBlock = secretPlaintexts[secretPlaintexts.length - 1].clone(); // copy of the last entry
		int i = 0;
		while (i < length << 2) {
			int nibbleValue = getNibbleValue(message, i); // find out what the value of the next nibble in the "message"
															// is
			currentBlock = aesOperation(currentBlock, secretPlaintexts[nibbleValue], true); // encrypt the secret
																							// plaintext selected by
																							// the nibble with the
																							// current block as key
			i += nibbleBits;
		}
		if (pad) {
			currentBlock = withenOutput(currentBlock);
		}
		return currentBlock;
	}
	
	private byte[] withenOutput(byte[] outputBlock) 
	{
		return aesOperation(outputBlock, new byte[16], true); // encrypt an all-zero block with the result as key
	}
		
	private int getNibbleValue(byte[] array, int start) 
	{
		int nibbleValue;
		if (start % 8 == 0) {
			nibbleValue = (array[start / 8] & 0xF0) >> 4; // high nibble, used when start is divisible by 8
		} else {
			int byteStart = start / 8; // calculate byte to start from
			int offset = start % 8; // calculate bit offset of the nibble within the byte
			byte b = array[byteStart];
			byte getFirst = (byte) (((0xF << 4) >> offset));
			byte getNibbleValue = (byte) (b & getFirst); // mask out the selected nibble using a bitwise AND
			int nibbleValueRaw = getNibbleValue & 0xFF;
			nibbleValue = (byte) (nibbleValueRaw >> (4 - offset)); // finally we adjust it so it is at the "beginning" of
																	// the nibble value
		}
		return nibbleValue;
	}

	private static String decodeString(String str) {
		char[] in = str != null ? str.toCharArray() : null;
		char[] out = CharPermuter.decode(decodeKey, in);
		for (int i = 4; i < out.length; i++) {
			out[i] = (char) (out[i] ^ out[i % 4] ^ (i - 4) * decodeKey);
		}
		return new String(out, 4, out.length - 4);
	}
	
	
	private static long decodeKey = -242269952890334973L;
	
	private int super$hashCode() {
	return super.hashCode();
		}
}
