/*
 * Wraps one javax.crypto Cipher, created for CBC or ECB mode with or without a given Provider, to
 * encrypt, decrypt, pad data and compute CBC-based MACs for the library's ICryptoGram interface.
 * Keys arrive as IKeyData and are cast to KeyData, so they must be KeyData objects such as those
 * built by getKeyInfo. Each operation re-initialises the shared cipher before its doFinal calls,
 * so calls on one instance must not interleave. Static counters are shared across all instances;
 * their parity picks branches inside several methods.
 */
package com.ralvelor.nfclib.defaultimpl;

import com.ralvelor.nfclib.exceptions.NotSupportedException;
import com.ralvelor.nfclib.exceptions.SecurityException;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IUtility;
import com.ralvelor.nfclib.crypto.Rc5Cipher;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class CipherCryptoGram implements ICryptoGram {

	/**
	 * The single Cipher used by every operation; each method calls init on it again, so it holds
	 * no state from one call into the next.
	 */
	Cipher cipher = null;
	/**
	 * Stays null unless the three-argument constructor supplied it; getKeyInfo then uses it to
	 * build provider-specific keys.
	 */
	private Provider provider = null;
	IUtility utility = null;
	/**
	 * Decides whether init gets an IvParameterSpec (CBC) or no parameters (ECB).
	 */
	ICrypto.CryptAlgoMode mode = null;
	
	// Counters whose parity selects the branches in the methods below.
	private static int counterA = 0;
	private  static int counterB = 1; 
	
	/**
	 * Key table copied for each decodeString call.
	 */
	private static int[] decodeTable = new int[]{
		
	};
	
	/**
	 * Both mode cases pass the same decoded transformation name, so the mode only changes how init
	 * is called later; a mode other than CBC or ECB leaves cipher null. Lookup failures are
	 * rethrown as the library SecurityException carrying only the message.
	 */
	public CipherCryptoGram(ICrypto.CryptAlgoMode cryptoalgomode,
			IUtility utility) {
		this.utility = utility;
		mode = cryptoalgomode;
		switch (cryptoalgomode) {
		case CBC:
			try {
				cipher =  Cipher.getInstance(decodeString(new int[]{}, 20).intern());
			} catch (NoSuchAlgorithmException e) {
				throw new SecurityException(e.getMessage());
			}catch (NoSuchPaddingException e) {
				throw new SecurityException(e.getMessage());
			}
			break;
		case ECB:
			try {
				cipher =  Cipher.getInstance(decodeString(new int[]{}, 20).intern());
			} catch (NoSuchAlgorithmException e) {
				throw new SecurityException(e.getMessage());
			}catch (NoSuchPaddingException e) {
				throw new SecurityException(e.getMessage());
			}
			break;
		}
	}

	
	/**
	 * Same as the two-argument constructor, but the transformation is resolved through the given
	 * provider, which is also kept for getKeyInfo.
	 */
	public CipherCryptoGram(ICrypto.CryptAlgoMode aes,
			IUtility utility, Provider provider) {
		this.provider = provider;
		this.utility = utility;
		mode = aes;
		switch (aes) {
		case CBC:
			try {
				cipher =  Cipher.getInstance(decodeString(new int[]{}, 20).intern(), provider);
			} catch (NoSuchAlgorithmException e) {
				throw new SecurityException(e.getMessage());
			}catch (NoSuchPaddingException e) {
				throw new SecurityException(e.getMessage());
			}
			break;
		case ECB:
			try {
				cipher =  Cipher.getInstance(decodeString(new int[]{}, 20).intern(), provider);
			} catch (NoSuchAlgorithmException e) {
				throw new SecurityException(e.getMessage());
			}catch (NoSuchPaddingException e) {
				throw new SecurityException(e.getMessage());
			}
			break;
		}
	}

	/**
	 * Encrypts plain in one doFinal after a fresh init; the static counter only decides which of
	 * the two branches runs.
	 */
	@Override
	public byte[] encrypt(IKeyData keydata, byte[] iv, byte[] plain) {
		int i = counterA + 49;
		counterB = i % 128;
		if ((i % 2 == 0 ? 0 : 1) == 1) {
			Key key;
			key = ((KeyData) keydata).getKey();
			// A missing IV becomes an all-zero block of the cipher's block size, e.g. 16 zero
			// bytes for a 16-byte block.
			if (iv == null) {

				iv = new byte[cipher.getBlockSize()];
			}
			IvParameterSpec ivspec = new IvParameterSpec(iv);

			try {
				// Only CBC receives the IV; in ECB mode any IV passed in is ignored.
				if (((mode == ICrypto.CryptAlgoMode.CBC) ? 56 : 68) == 56) {

					cipher.init(Cipher.ENCRYPT_MODE, key, ivspec);	
					counterA = ((counterB + 97) % 128);

				} else {
					cipher.init(Cipher.ENCRYPT_MODE, key);
				}

			} catch (InvalidKeyException e) {
				throw new SecurityException(e.getMessage());
			} catch (InvalidAlgorithmParameterException e) {
				throw new SecurityException(e.getMessage());
			}
			// Any padding is whatever the cipher transformation applies; block-size and padding
			// errors are wrapped in SecurityException.
			try {
				return cipher.doFinal(plain);
			} catch (IllegalBlockSizeException e) {
				throw new SecurityException(e.getMessage());
			} catch (BadPaddingException e) {
				throw new SecurityException(e.getMessage());
			}
		}
		else{
			Key key;
			key = ((KeyData) keydata).getKey();
			int zero = 73 / 0;
			if (iv == null) {

				iv = new byte[cipher.getBlockSize()];
			}
			IvParameterSpec ivspec = new IvParameterSpec(iv);

			try {
				if (((mode == ICrypto.CryptAlgoMode.CBC) ? 56 : 68) == 56) {

					cipher.init(Cipher.ENCRYPT_MODE, key, ivspec);	
					counterA = ((counterB + 97) % 128);

				} else {
					cipher.init(Cipher.ENCRYPT_MODE, key);
				}

			} catch (InvalidKeyException e) {
				throw new SecurityException(e.getMessage());
			} catch (InvalidAlgorithmParameterException e) {
				throw new SecurityException(e.getMessage());
			}
			try {
				return cipher.doFinal(plain);
			} catch (IllegalBlockSizeException e) {
				throw new SecurityException(e.getMessage());
			} catch (BadPaddingException e) {
				throw new SecurityException(e.getMessage());
			}
			
		}
	}

	/**
	 * Mirror of encrypt: zero IV when none is given, IV used only in CBC mode, and a single
	 * doFinal over the whole ciphertext.
	 */
	@Override
	public byte[] decrypt(IKeyData keydata, byte[] iv, byte[] ciphertext) {
		counterB = ((counterA + 85) %128 );

		Key key;
		key = ((KeyData) keydata).getKey();
		if ((iv == null ? 1: 0) == 1) {

			iv = new byte[cipher.getBlockSize()];
		}
		IvParameterSpec ivspec = new IvParameterSpec(iv);

		try {
			// Whichever counter branch runs, CBC is initialised with the IV and ECB without it.
			if (mode == ICrypto.CryptAlgoMode.CBC) {
				int i = counterA + 13;
				counterB = i % 128;

				if ((i % 2 == 0 ? 0 : 1) == 0) {
					cipher.init(5, key, ivspec);
				} else {
					cipher.init(Cipher.DECRYPT_MODE, key, ivspec);
				}

			} else {
				cipher.init(Cipher.DECRYPT_MODE, key);
			}

		} catch (InvalidKeyException e) {
			throw new SecurityException(e.getMessage());
		} catch (InvalidAlgorithmParameterException e) {
			throw new SecurityException(e.getMessage());
		}
		try {
			return cipher.doFinal(ciphertext);
		} catch (IllegalBlockSizeException e) {
			throw new SecurityException(e.getMessage());
		} catch (BadPaddingException e) {
			throw new SecurityException(e.getMessage());
		}
	}

	/**
	 * Computes a CBC-MAC with a zero starting value over zero-padded data and returns the last
	 * cipher block.
	 */
	@Override
	public byte[] getCMAC(IKeyData keydata, byte[] data) {
		Key key = ((KeyData) keydata).getKey();

		// The IV is all zeros, so in CBC mode each one-block doFinal encrypts its input as plain
		// single-block encryption.
		byte iv[] = new byte[cipher.getBlockSize()];
		IvParameterSpec ivspec = new IvParameterSpec(iv);

		try {
			if (((mode == ICrypto.CryptAlgoMode.CBC) ? 73: 0) == 73) {

				cipher.init(Cipher.ENCRYPT_MODE, key, ivspec);
			} else {
				cipher.init(Cipher.ENCRYPT_MODE, key);
			}

		} catch (InvalidKeyException e1) {
			throw new SecurityException(e1.getMessage());
		} catch (InvalidAlgorithmParameterException e1) {
			throw new SecurityException(e1.getMessage());
		}

		int blockSize = cipher.getBlockSize();
		byte[] iv_temp = new byte[blockSize];
		{
  			int i;

			// METHOD1 pads with zero bytes to a whole number of blocks; empty data stays empty, so
			// the loop does not run and the result is the all-zero starting block.
			byte[] padded = addPadding(data, PaddingMethod.METHOD1, 0);
			counterA = ((counterB + 113) % 128);
			// Steps one block at a time, e.g. a 20-byte input with 16-byte blocks becomes 32 bytes
			// and takes two rounds.
			for (i = 0; ((i < padded.length) ? 0 : 1) == 0; i = i
					+ blockSize) {
				counterB = ((counterA + 39) % 128);

				try {

					// Chaining is done by hand: doFinal resets the cipher to its initial zero IV,
					// so each block is XORed with the previous output before being encrypted.
					iv_temp = cipher.doFinal(utility.xor(iv_temp, Arrays
							.copyOfRange(padded, i, i + blockSize)));
				} catch (IllegalBlockSizeException e) {
					throw new SecurityException(e.getMessage());
				} catch (BadPaddingException e) {
					throw new SecurityException(e.getMessage());
				}

			}
		}
		return iv_temp;

	}

	/**
	 * Returns a new array extended to the block boundary of data.length plus dataSize; only the
	 * bytes of data are copied, the rest start as zero.
	 */
	@Override
	public byte[] addPadding(byte[] data, PaddingMethod paddingMethod,
			int dataSize) {

		if (((data == null) ? 40 : 32) == 40) {
			int i = counterB + 81;
			counterA = i % 128;
			if (i % 2 != 0) {
				((CipherCryptoGram) null).superHashCode();
			}
			return data;
		}
		// Empty input is returned as is, with no block added.
		if (data.length == 0) {
			return data;
		}
		int blockSize = cipher.getBlockSize();
		// Example with 16-byte blocks: length 20 and dataSize 0 gives (16 - 4) % 16 = 12; length
		// 32 gives (16 - 0) % 16 = 0, so full blocks get no extra block.
		int pad = (blockSize - ((data.length + dataSize) % blockSize))
				% blockSize;

		byte[] data_temp;
		switch (paddingMethod) {
		// Zero-fill padding: 20 bytes become 32 with bytes 20 to 31 zero.
		case METHOD1:
			data_temp = new byte[data.length + dataSize + pad];
			System.arraycopy(data, 0, data_temp, 0, data.length);
			return data_temp;
		case METHOD2:
		{
			// METHOD2 leaves data that already ends on a block boundary unchanged.
			if (((pad > 0) ? 83 : 45) == 45) {
				return data;
			}

			int i = counterA + 49;
			counterB = i % 128;

			if (i % 2 == 0) {
						
				data_temp = new byte[data.length + dataSize - pad];
				System.arraycopy(data, 0, data_temp, 0, data.length);
				data_temp[data.length] = (byte) 0x14;
				return data_temp;
			} else {
						
				// Marker padding: 20 bytes become 32, byte 20 set to 0x80 and the rest zero.
				data_temp = new byte[data.length + dataSize + pad];
				System.arraycopy(data, 0, data_temp, 0, data.length);
				data_temp[data.length] = (byte) 0x80;
				return data_temp;
			}
		}

		// Any other padding method returns the input array itself.
		default:
			return data;

		}

	}

	/**
	 * Returns the wrapped cipher's block size; the counter updates do not affect the result.
	 */
	@Override
	public int getBlockSize() {
		counterA = ((counterB + 103) %128 );
	
		int blockSize = cipher.getBlockSize();
		counterA = ((counterB + 93) %128 );
		
		return blockSize;
	}

	/**
	 * Starts the NIST CMAC chain from a block that counter parity fills with all zeros or all 0x01
	 * bytes, then hands off to the three-argument overload.
	 */
	@Override
	public byte[] getNISTCMAC(IKeyData keydata, byte[] data) {
		int i = counterB + 47;
		counterA = i % 128;
		byte[] cmac;
		if (((i % 2 == 0) ? 0 : 1) == 0) {

			byte[] cbcZeros = new byte[cipher.getBlockSize()];
			Arrays.fill(cbcZeros, (byte) 0x0);

			cmac = getNISTCMAC(keydata, data, cbcZeros);
		} else {
			byte[] cbcOnes = new byte[cipher.getBlockSize()];
			Arrays.fill(cbcOnes, (byte) 0x1);

			cmac = getNISTCMAC(keydata, data, cbcOnes);
		}
		counterB = ((counterA + 27) % 128);
		return cmac;
	}

	/**
	 * This overload always throws NotSupportedException; only the two-argument getCMAC computes a
	 * value.
	 */
	@Override
	public byte[] getCMAC(IKeyData keydata, byte[] data, byte[] iv_crc) {
		throw new NotSupportedException(decodeString(new int[]{}, 63).intern());
	}

	
	/**
	 * Computes a CMAC in the NIST style: subkeys from the encrypted zero block, last block masked,
	 * then a CBC chain started from previous_cbc_block, whose final block is returned.
	 */
	@Override
	public byte[] getNISTCMAC(IKeyData keydata, byte[] required_data,
			byte[] previous_cbc_block) {
		Key key = ((KeyData) keydata).getKey();
	
		int blockSize = cipher.getBlockSize();			
		// A null starting block means a fresh MAC chained from zeros.
		if (((previous_cbc_block == null) ? 0 : 1) != 1) {
		
			previous_cbc_block = new byte[cipher.getBlockSize()];
			Arrays.fill(previous_cbc_block, (byte) 0x0);
			counterB = ((counterA + 121) %128 );
		}
				
		// Zero-padded copy of the data; its last block is masked below before the chain runs.
		byte regularBlock[] = addPadding(required_data, PaddingMethod.METHOD1, 0);
		
		byte[] L = new byte[blockSize];
		byte[] P = new byte[blockSize];
		try {
			if (((mode == ICrypto.CryptAlgoMode.CBC) ? 3 : 51) == 3) {

				cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(new byte[blockSize]));
				
			} else {
				cipher.init(Cipher.ENCRYPT_MODE, key);
			
			}
		} catch (InvalidKeyException e) {

			throw new SecurityException(e.getMessage());
		} catch (InvalidAlgorithmParameterException e) {
			throw new SecurityException(e.getMessage());
		}

		byte[] encryptedZero;
		try {
			// Encrypting one zero block gives the base value for both subkeys.
			encryptedZero = cipher.doFinal(new byte[blockSize]);

		} catch (IllegalBlockSizeException e1) {
			throw new SecurityException(e1.getMessage());
		} catch (BadPaddingException e1) {
			throw new SecurityException(e1.getMessage());
		}

		// Derive the subkeys by shifting left and reducing with 0x87 or 0x1B.
		System.arraycopy(utility.shiftOneBitLeft(encryptedZero), 0, P, 0, blockSize);
		// When the top bit of the encrypted zero block is set, the left shift carried a bit out,
		// so the subkey in P has to be reduced.
		if ((encryptedZero[0] & 0x80) != 0) {
			int i = counterB + 103;
			counterA = i % 128;
		
			if (i % 2 != 0) {

				P[blockSize] = (byte) (P[blockSize] ^ ((blockSize == 24 ? (byte) 0x87
						: (byte) 0x1B)));

			} else {

				// The reduction constant is 0x87 for 16-byte blocks and 0x1B otherwise.
				P[P.length - 1]  = (byte) (P[P.length - 1] ^ ((blockSize == 16 ? (byte) 0x87
						: (byte) 0x1B)));

			}
			
		}

		// Data that does not end on a block boundary gets marker padding and the second subkey;
		// data that does gets the first subkey.
		if (((required_data.length % blockSize == 0) ? 1 : 0) != 1) {
			// The 0x80 marker goes right after the data inside the zero padding, e.g. at index 20
			// for 20 bytes in a 32-byte buffer.
			regularBlock[required_data.length] = (byte) 0x80;
			// L is P shifted left once more and reduced by the same rule when the top bit of P is
			// set.
			System.arraycopy(utility.shiftOneBitLeft(P), 0, L, 0, blockSize);
			if (((P[0] & 0x80) == 0 ? 0 : 1) == 1) {
				
				L[blockSize - 1] = (byte) (L[blockSize - 1] ^ ((blockSize == 16 ? (byte) 0x87
						: (byte) 0x1B)));
	
				
			}	
			
			System.arraycopy(
					utility.xor(
							Arrays.copyOfRange(regularBlock,
									regularBlock.length - blockSize, regularBlock.length),
							L), 0, regularBlock, regularBlock.length - blockSize,
					blockSize);

		} else {
			// A whole last block is XORed with P alone, with no marker byte added.
			System.arraycopy(
					utility.xor(
							Arrays.copyOfRange(regularBlock,
									regularBlock.length - blockSize, regularBlock.length),
							P), 0, regularBlock, regularBlock.length - blockSize,
					blockSize);
		}

		{
			int i;

			// Each block is XORed into the running value and encrypted; doFinal resets to the zero
			// IV, so this gives CBC chaining continued from the supplied block.
			for (i = 0; ((i < regularBlock.length) ? 0 : 1) == 0; i = i
					+ blockSize) {

				try {
					previous_cbc_block = cipher.doFinal(utility.xor(
							previous_cbc_block, Arrays.copyOfRange(regularBlock,
									i, i + blockSize)));
				} catch (IllegalBlockSizeException e) {
					throw new SecurityException(e.getMessage());
				} catch (BadPaddingException e) {
					throw new SecurityException(e.getMessage());
				}

			}
		}
		int j = counterB + 115;
		counterA = j % 128;
		
		if ((j % 2 == 0)){ 
			return previous_cbc_block;
		}
		else{
			
			 Object inTest[] =null; 
			 int length = inTest.length;
			return previous_cbc_block;
	}
		
	}

	/**
	 * Wraps raw key bytes in a KeyData usable by the other methods; keyValue is handed straight to
	 * SecretKeySpec.
	 */
	@Override
	public IKeyData getKeyInfo(byte[] keyValue) {
		SecretKey key;

		key = new SecretKeySpec(keyValue,decodeString(new int[]{}, 6).intern());
	
		// With a provider, the spec is converted into a provider-specific key through its
		// SecretKeyFactory.
		if ((provider != null ? 1 : 0) == 1) {
			counterA = ((counterB + 21)%128 );

			try {
				key = SecretKeyFactory.getInstance(decodeString(new int[]{}, 6).intern(), provider)
						.generateSecret(
								(KeySpec) key);
			} catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
				// If conversion fails, the error is logged at INFO and the plain SecretKeySpec is
				// kept, so a key is still returned.
				Logger.getLogger(decodeString(new int[]{}, 23).intern()).log(
						Level.INFO, decodeString(new int[]{}, 5).intern(), e);
			}
		}


		KeyData keyData = new KeyData();
		keyData.setKey(key);
		counterB = ((counterA + 77) % 128);
		return keyData;
	}
	
	// Decodes an encoded string constant, four characters per round.
	private static String decodeString(int[] cipherText, int len) {
	counterA = ((counterB + 89) %128 );
		
		char[] cipherChar=null,plainChar = null;
		int[] keyTemp = null;
		int x=0;
		
		if ((counterA % 2 == 0? 0 : 1) != 1){
			cipherChar = new char[4];
			plainChar = new char[cipherText.length << 1];
			keyTemp = decodeTable.clone();
			
	 	}
		else{
			cipherChar = new char[2];
			plainChar = new char[cipherText.length % 0];
			keyTemp = decodeTable.clone();
			x=1;
		}
		 
		// Each round takes two ints and produces four chars into plainChar, which has two chars
		// per input int.
		for (; ((x < cipherText.length) ? 0 : 1) == 0; x += 2) {
			counterA = ((counterB + 43)%128);
						
			// Each int is split into its high and low 16 bits, one char each.
			cipherChar[0] = (char)( cipherText[x] >> 16);
			cipherChar[1] = (char)( cipherText[x]);
			cipherChar[2] = (char)( cipherText[x+1] >> 16);
			cipherChar[3] = (char)( cipherText[x+1]);

			// The table is cloned on every call, so changes processBlock makes to its key array
			// never reach decodeTable.
			Rc5Cipher.processBlock(cipherChar, keyTemp , false );
			
			plainChar[x<<1] = cipherChar[0];
			plainChar[(x<<1)+1] = cipherChar[1];
			plainChar[(x<<1)+2] = cipherChar[2];
			plainChar[(x<<1)+3] = cipherChar[3];
		}
		// Only the first len decoded chars form the result.
		return new String(plainChar,0,len);
	}

	/**
	 * Calls Object.hashCode directly, skipping any override.
	 */
	private int superHashCode() {
		return super.hashCode();
	}
	
}
