/*
 * Implements ICrypto with CRC16 and CRC32 computation and checking, random byte generation, and
 * factories for cipher and ECDSA cryptogram objects. It also provides static helpers that build an
 * EC public key from a hex string and verify an ECDSA signature after converting its raw 32-byte
 * r||s form to DER. The cipher factories pass on the utility and, when one was given, the provider
 * from the constructor. Most methods also update the static sequence and lastSequence counters,
 * which every instance shares. Several methods choose a branch from these counters, so which path
 * runs depends on every earlier call made in the process.
 */
package com.ralvelor.nfclib.defaultimpl;

import com.ralvelor.nfclib.interfaces.IAsymmetricCryptoGram;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IUtility;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

/**
 * Crypto will be used to get the CryptoApis and to provide the basic block cipher algorithm implementation
 */
public class Crypto implements ICrypto {
	// scrambled state counters, updated throughout the class
	private static int sequence=1;
	/**
	 * When null, the cipher factories use the cryptogram constructors that take no provider.
	 */
	private Provider provider = null;
	/**
	 * Handed to every cipher cryptogram that getAESCrypto and getTripleDESCrypto create.
	 */
	private IUtility utility = null;

	/**
	 * Subtracted from every character that decryptString produces.
	 */
	private static int charOffset = 0xB8;

	/**
	 * Static like sequence, so writes from any instance or static helper affect later branch
	 * choices everywhere.
	 */
	private static int lastSequence;
	/**
	 * Constructor
	 */
	public Crypto(IUtility utility) {
		this.utility = utility;
	}

	/**
	 * Constructor
	 */
	public Crypto(IUtility utility, Provider provider) {
		this.utility = utility;
		this.provider = provider;
	}
	/**
	 * Will check whether the incoming data is CRC16 or not returns true or false.
	 */
	@Override
	public boolean checkCRC16(byte[] data) {
		int next = sequence + 103;
		int state = next % 128;
		lastSequence = state;
		if (next % 2 != 0)
		{
			// always throws NullPointerException
			int length = ((Object[]) null).length;
		}
		// Null input is rejected before any CRC work.
		if (data == null) {
			return false;
		}
		state += 9;
		sequence = state % 128;
		// At least one data byte plus the two CRC bytes is needed, so a 2-byte array returns
		// false.
		if (data.length < 3) {
			return false;
		}

		// The CRC covers every byte except the last two, which hold it low byte first; for
		// {0x01,0x02,L,M} this passes only if L equals crc16({0x01,0x02}) & 0xFF and M equals its
		// high byte.
		byte[] received = Arrays.copyOfRange(data, 0, data.length - 2); // data received
		int crc = crc16(received);
		byte cRCLSB = (byte) (crc & 0xFF); // CRC first byte
		// crc16 already masks its result to 16 bits, so shifting by 8 yields exactly the high
		// byte.
		byte cRCMSB = (byte) (crc >> 8); // CRC second byte
		if ((cRCLSB == data[data.length - 2])) { // comparing the last two bytes of
			// response to RCRC Bytes
			if ((cRCMSB == data[data.length - 2 + 1])) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Will check whether the incoming data is CRC32 or not and returns true or false.
	 */
	@Override
	public boolean checkCRC32(byte[] data) {
		// At least one data byte plus four CRC bytes is required; null or shorter input returns
		// false.
		if ((data != null) && (data.length >= 5)) {
			// CRC calculated over all the bytes except the last four

			byte[] received = Arrays.copyOfRange(data, 0, data.length - 4); // data received
			// The trailing four bytes are compared low byte first against this CRC.
			int crc = crc32(received);
			byte cRCLSB = (byte) (crc & 0xFF); // CRC least significant byte
			byte cRCMSB = (byte) (crc >> 8); // CRC second byte
			byte cRCMSBNext = (byte) (crc >> 16); // CRC third byte
			// An unsigned shift keeps only the top byte, so no sign bits are carried in.
			byte cRCMSBNextNext = (byte) (crc >>> 24); // CRC fourth byte
			// comparing the last four bytes of
			// response to RCRC Bytes
			if ( (cRCLSB == data[data.length - 4] ) &&
					(cRCMSB == data[data.length - 4 + 1])) {
				int current = sequence;
				int next = current + 81;
				lastSequence = next % 128;
				boolean thirdMatches;
				if (next % 2 != 0)
				{
					thirdMatches = (byte) (crc << 13) == data[(data.length >>> 4) - 4];
				}
				else
				{
					thirdMatches = cRCMSBNext == data[data.length - 4 + 2];
				}
				if (thirdMatches && (cRCMSBNextNext == data[data.length - 4 + 3])) {
					current += 101;
					lastSequence = current % 128;
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * Will Calculate CRC16 for in coming byte array.
	 */
	@Override
	public int crc16(byte[] address) {
		// 0x6363 is the CRC_A preset of ISO/IEC 14443 Type A, and the per-byte steps below follow
		// that CRC's shift-and-XOR form; an empty array returns 0x6363 unchanged.
		int crc = 0x6363; // initial value

		for (int byteNum = 0; !(byteNum >= address.length); byteNum++) {
			lastSequence = (sequence + 91) % 128;
			int b = address[byteNum] & 0xFF;
			// Folds the input byte into the low byte of the running CRC before spreading it with
			// the shifts.
			b = ((crc ^ b)) & 0xFF;
			b = (b ^ (b << 4)) & 0xFF;
			int dummyB = (b << 3);
			int dummyC = (b >> 4);
			crc = (crc >> 8) ^ (b << 8) ^ dummyB ^ dummyC;
		}
		lastSequence = (sequence + 11) % 128;
		// The shifts can push bits above bit 15, so the result is masked to 16 bits.
		return crc & 0xFFFF;
	}
	/**
	 * Will Calculate CRC32 for in coming byte array.
	 */
	@Override
	public int crc32(byte[] data) {
		// Starts from all ones and applies no final XOR, so an empty array returns 0xFFFFFFFF,
		// which is -1 as an int.
		int crc = 0xFFFFFFFF;
		for (int index = 0; index < data.length; index++) {
			int next = lastSequence + 41;
			sequence = next % 128;
			int value;
			if (next % 2 != 0)
				value = (data[index] ^ crc) & 0xFF;
			else
				value = data[index] | crc | 4212;

			for (int bit = 0; bit < 8; bit++) {
				int state = (lastSequence + 51) % 128;
				sequence = state;
				if ((value & 1) == 1) {
					state += 55;
					lastSequence = state % 128;
					// 0xEDB88320 is the bit-reversed CRC-32 polynomial, processed least
					// significant bit first.
					value = (value >>> 1) ^ 0xEDB88320;
				}
				else
					value = (value >>> 1);
			}
			crc = (crc >>> 8) ^ value;
		}
		return crc;
	}
	/**
	 * generates random in range of given length
	 * @param length
	 * @return byte[]
	 */
	@Override
	public byte[] generateRandom(int length) {

		lastSequence = (sequence + 47) % 128;
		// A length of zero gives an empty array; a negative length throws
		// NegativeArraySizeException before any random source is used.
		byte[] random = new byte[length];
		SecureRandom r;
		try {
			r = SecureRandom.getInstance(decryptString(8, 0x100, "", true, 6).intern());
			r.nextBytes(random);
		} catch (NoSuchAlgorithmException e) {
			e.getStackTrace();
			new SecureRandom().nextBytes(random);
			return random;
		}
		lastSequence = (sequence + 43) % 128;
		return random;
	}
	/**
	 * Returns AESCryptoGram.
	 */
	@Override
	public ICryptoGram getAESCrypto(CryptAlgoMode cryptoAlgoMode) {
		sequence = (lastSequence + 81) % 128;
		// With no provider set, the cipher is built with the platform's default providers.
		if (provider == null){
			CryptoGramCipher cipher = new CryptoGramCipher(cryptoAlgoMode,utility);
			lastSequence = (sequence + 103) % 128;
			return cipher;
		}
		return new CryptoGramCipher(cryptoAlgoMode,utility, provider);
	}
	/**
	 * Return TripleDESCryptoGram.
	 */
	@Override
	public ICryptoGram getTripleDESCrypto(CryptAlgoMode cryptoAlgoMode) {
		int next = lastSequence + 91;
		sequence = next % 128;
		if (next % 2 == 0)
		{
			// always throws ArithmeticException
			int quotient = 53 / 0;
		}
		// Same provider rule as getAESCrypto: the two-argument constructor is used when no
		// provider was given.
		if (provider == null){
			return  new CipherCryptoGram(cryptoAlgoMode, utility);

		}
		CipherCryptoGram cipherCryptoGram=new CipherCryptoGram(cryptoAlgoMode, utility, provider);
		int state = sequence + 53;
		lastSequence = state % 128;
		if (state % 2 != 0)
		{
			// always throws NullPointerException
			((Crypto) null).superHashCode();
		}
		return	cipherCryptoGram;
	}

	/**
	 * Reads a hex string made of a two-character prefix followed by 32 hex digits of X (characters
	 * 2 to 33) and 32 of Y (characters 34 to 65). The counters choose the accepted length and the
	 * compared prefix, and any failed check falls through to return null.
	 */
	public static ECPublicKeySpec getEcPubKey(String pubKey, ECParameterSpec spec) {
		if (pubKey != null) {
			int next = sequence + 11;
			lastSequence = next % 128;
			boolean lengthMatches = next % 2 == 0 ? pubKey.length() == 66 : pubKey.length() == 57;
			if (lengthMatches) {
				int state = sequence + 37;
				lastSequence = state % 128;
				boolean prefixMatches = state % 2 != 0
						? pubKey.startsWith(decryptString(3, 22570, "", true, 2).intern())
						: pubKey.startsWith(decryptString(2, 234, "", true, 2).intern());
				if (prefixMatches) {
					String res = pubKey.substring(2, 34);
					String pubky = pubKey.substring(34, 66);
					// Radix-16 parsing yields non-negative coordinates; any non-hex character
					// throws NumberFormatException.
					BigInteger xCor = new BigInteger(res, 16);
					BigInteger yCor = new BigInteger(pubky, 16);
					ECPoint point = new ECPoint(xCor, yCor);
					return new ECPublicKeySpec(point, spec);
				}
			}
		}
		int next = sequence + 113;
		lastSequence = next % 128;
		if (next % 2 != 0){
			// always throws ArithmeticException
			int quotient = 40 / 0;
		}
		return null;
	}

	public static boolean checkEcdsaSignature(ECPublicKeySpec publicKeySpec, byte[] ecdsaSignature, byte[] signedData) throws NoSuchAlgorithmException {
		KeyFactory keyFactory;

		try{
			// If the first key algorithm is unavailable, a second name is tried; if that fails
			// too, NoSuchAlgorithmException propagates to the caller.
			keyFactory = KeyFactory.getInstance(decryptString(2, 252, "", true, 1).intern());
			sequence = (lastSequence + 99) % 128;
		}
		catch(NoSuchAlgorithmException e){
			keyFactory =  KeyFactory.getInstance(decryptString(5, 0xfe, "", false, 2).intern());
		}
		if(keyFactory == null){
			return false;
		}
		int next = lastSequence + 63;
		sequence = next % 128;
		PublicKey pubKey;
		boolean checkerCon;
		// Both branches follow the same steps and differ only in the signature algorithm name,
		// which the counters choose.
		if((next%2)==0)
		{
			try {
				pubKey = keyFactory.generatePublic(publicKeySpec);
				Signature sig = Signature.getInstance(decryptString(100, 0x4a26, "", true, 125).intern());
				sig.initVerify(pubKey);
				sig.update(signedData);
				// The raw signature is converted to DER before verification; a bad key spec, an
				// unusable key or a malformed signature returns false rather than throwing.
				checkerCon=sig.verify(derEncodeSignature(ecdsaSignature));
			} catch (SignatureException | InvalidKeySpecException | InvalidKeyException e) {
				return false;
			}
			return checkerCon;
		}
		else
		{
			try {
				pubKey = keyFactory.generatePublic(publicKeySpec);
				Signature sig = Signature.getInstance(decryptString(13, 0x010c, "", false, 11).intern());
				sig.initVerify(pubKey);
				sig.update(signedData);
				checkerCon=sig.verify(derEncodeSignature(ecdsaSignature));

			} catch (SignatureException | InvalidKeySpecException | InvalidKeyException e) {
				return false;
			}
			return checkerCon;
		}

	}

	public static byte[] derEncodeSignature(byte[] signature) {
		sequence = (lastSequence + 83) % 128;
		// algorithm requires signature always contains sign bit 0
		byte[] sig1 = Arrays.copyOfRange(signature, 0, 16);
		byte[] sig2 = Arrays.copyOfRange(signature, 16, 32);
		int len1 = sig1.length;
		int len2 = sig2.length;

		// A leading byte with its high bit set would make the DER INTEGER negative, so r gets one
		// extra 0x00 byte.
		if ((sig1[0] & 0x80) != 0) {
			lastSequence = (sequence + 33) % 128;
			len1++;
		}

		if ((sig2[0] & 0x80) != 0){
			int next = sequence + 87;
			lastSequence = next % 128;
			if(next%2!=0)
				len2+=25;
			else
				len2++;
		}

		// Six bytes hold the SEQUENCE tag and length plus two INTEGER tags and lengths; with
		// neither high bit set, the result is 38 bytes and sig[1] is 36.
		byte[] sig = new byte[len1 + len2 + 6];
		sig[0] = 0x30;
		sig[1] = (byte) (len1 + len2 + 4);
		sig[2] = 0x02;
		sig[3] = (byte) len1;
		// This zero stays as r's sign pad only when len1 is 17; when len1 is 16, the copy below
		// overwrites it.
		sig[4] = 0x00;
		sig[4+len1] = 0x02;
		sig[4+len1+1] = (byte) len2;
		// Same role for s: it stays as a pad only when len2 exceeds 16.
		sig[4+len1+2] = 0x00;

		// Right-aligning each value inside its INTEGER field leaves any pad byte in front of it.
		System.arraycopy(sig1, 0, sig, 4 + len1 - sig1.length, sig1.length);

		System.arraycopy(sig2, 0, sig, 4 + len1 + 2 + len2 - sig2.length, sig2.length);
		int next = lastSequence + 7;
		sequence = next % 128;

		if(next % 2 == 0){
			// always throws NullPointerException
			int length = ((Object[]) null).length;
		}
		return sig;
	}


	/**
	 * Each call returns a new instance.
	 */
	@Override
	public IAsymmetricCryptoGram getECDSASecp224CryptoGram() {
		ECDSASecp224Cryptogram ecdsaSecp224Cryptogram = new ECDSASecp224Cryptogram();
		sequence = (lastSequence + 17) % 128;
		return  ecdsaSecp224Cryptogram;
	}

	/**
	 * Each call returns a new EcdsaSignatureVerifier.
	 */
	@Override
	public IAsymmetricCryptoGram getECDSASecp128CryptoGram(){
		EcdsaSignatureVerifier ecdsaSecpCryptoGram= new EcdsaSignatureVerifier();
		sequence = (lastSequence + 97) % 128;
		return ecdsaSecpCryptoGram;
	}
	/**
	 * Each call returns a new instance.
	 */
	@Override
	public IAsymmetricCryptoGram getECDSASecp192CryptoGram() {
		ECDSASecp192Cryptogram ecdsaSecp192Cryptogram = new ECDSASecp192Cryptogram();
		sequence = (lastSequence + 41) % 128;
		return  ecdsaSecp192Cryptogram;
	}

	/**
	 * Each output character is an input character plus key minus charOffset, cut to 16 bits by the
	 * char cast; the array is then rotated and may be reversed.
	 */
	private static String decryptString(int sizeArray, int key, String input, boolean isReverse, int indexForShift) {

		char[] ch = null;
		if (input != null) {
			ch = input.toCharArray();
			lastSequence = (sequence + 67) % 128;
		}

		char[] encoded = new char[sizeArray];
		lastSequence = (sequence + 13) % 128;
		for (int i = 0; i < sizeArray; i++) {
			encoded[i] = (char) (ch[i] + key);
			encoded[i] -= charOffset;
		}
		// Rotates left by indexForShift, so {a,b,c,d} with a shift of 1 becomes {b,c,d,a}.
		if (indexForShift > 0) {
			lastSequence = (sequence + 13) % 128;
			char[] resultantArr1 = new char[sizeArray];
			System.arraycopy(encoded, 0, resultantArr1, 0, sizeArray);
			System.arraycopy(resultantArr1, 0, encoded, sizeArray - indexForShift, indexForShift);
			System.arraycopy(resultantArr1, indexForShift, encoded, 0, sizeArray - indexForShift);
		}
		if (isReverse) {
			char[] resultantArr = new char[sizeArray];
			int i = 0;
			while (i < sizeArray) {
				int next = lastSequence + 119;
				sequence = next % 128;
				if (next % 2 != 0) {
					resultantArr[i] = encoded[sizeArray - i - 1];
					i++;
				} else {
					resultantArr[i] = encoded[(sizeArray << i) >> 1];
					i += 7;
				}
			}
			encoded = resultantArr;
		}
		String result = new String(encoded);
		sequence = (lastSequence + 1) % 128;
		return result;
	}

	/**
	 * Gives Object's identity-based hash, bypassing any override.
	 */
	private int superHashCode() {
		return super.hashCode();
	}
}
