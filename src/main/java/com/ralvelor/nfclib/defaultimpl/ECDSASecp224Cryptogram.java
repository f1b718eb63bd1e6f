/*
 * Verifies a signature over data with an elliptic-curve public key given as a hex string, where
 * every coordinate and curve value is 56 hex digits (224 bits). verifySignature builds the curve
 * domain parameters from hex constants read out of the character table, getEcPubKey turns the key
 * string into a point, and verifyWithKey gets a KeyFactory and a Signature from the JCA and checks
 * the data against the signature. Before checking, encodeSignature rewrites the 56-byte raw
 * signature into DER form. Lookup failures for the algorithm are rethrown, while key and signature
 * errors end up as false.
 */
package com.ralvelor.nfclib.defaultimpl;

import com.ralvelor.nfclib.interfaces.IAsymmetricCryptoGram;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

public class ECDSASecp224Cryptogram implements IAsymmetricCryptoGram {
	@Override
	public boolean verifySignature(String publicKey, byte[] signature, byte[] data) {
		// The prime, a and b are 56-digit hex strings taken from consecutive 56-character slices
		// of the table, at offsets 2, 58 and 114.
		BigInteger p = new BigInteger(decodeString('\u1057', 56, 2).intern(), 16);
		ECFieldFp primeField = new ECFieldFp(p);
		BigInteger a = new BigInteger(decodeString('\u439b', 56, 58).intern(), 16);
		BigInteger b = new BigInteger(decodeString('\u60f7', 56, 114).intern(), 16);
		ECParameterSpec params = null;
		int co = 1;
		// BigInteger.compareTo returns 1 only when p is greater than a, so the domain parameters
		// are built only then; otherwise params stays null and is passed on as null.
		if(p.compareTo(a) == co) {
			EllipticCurve curve = new EllipticCurve(primeField, a, b);
			BigInteger x = new BigInteger(decodeString('\0', 56, 170).intern(), 16);
			BigInteger y = new BigInteger(decodeString('\0', 56, 226).intern(), 16);
			ECPoint g = new ECPoint(x, y);
			double h = 1;
			BigInteger n = new BigInteger(decodeString('\ud5d8', 56, 282).intern(), 16);
			// The cofactor is 1, cast from the double to the int the constructor takes.
			params = new ECParameterSpec(curve, g, n, (int)h);
		}
		ECPublicKeySpec pubKeySpec = getEcPubKey(publicKey, params);
		boolean verify = false;
		try {
			verify = verifyWithKey(pubKeySpec, signature, data);
		} catch (NoSuchAlgorithmException e) {
			throw new com.ralvelor.nfclib.exceptions.SecurityException(e.getMessage());
		}
		return verify;
	}
	
	public static ECPublicKeySpec getEcPubKey(String publicKey, ECParameterSpec params) {
		// A valid key is exactly 114 characters: a 2-character prefix, then x in characters 2 to
		// 57 and y in characters 58 to 113. Any other input gives null.
		if (publicKey != null && publicKey.length() == 114 && publicKey.startsWith(decodeString('\uec78', 2, 0).intern()))
		{
			String x = publicKey.substring(2, 58);
			String y = publicKey.substring(58, 114);
			// A non-hex character makes the BigInteger constructor throw NumberFormatException,
			// which is not caught here.
			BigInteger xdata = new BigInteger(x, 16);
			BigInteger ydata = new BigInteger(y, 16);
			ECPoint ecpoint = new ECPoint(xdata, ydata);
			ECPublicKeySpec pubKeyspec = new ECPublicKeySpec(ecpoint, params);
			return pubKeyspec;
		}
		return null;
	}

	private static boolean verifyWithKey(ECPublicKeySpec pubKeySpec, byte[] signature, byte[] data)
			throws NoSuchAlgorithmException {
		KeyFactory keyFactory = null;
		try {
			// If the provider lacks the first algorithm name, a second one is tried; if that also
			// fails, the exception goes to verifySignature.
			keyFactory = KeyFactory.getInstance(decodeString('\uce83', 2, 338).intern());
		} catch (NoSuchAlgorithmException e) {
			keyFactory = KeyFactory.getInstance(decodeString('\ude68', 5, 340).intern());
		}
		if (null != keyFactory) {
			try {
				PublicKey pub = keyFactory.generatePublic(pubKeySpec);
				Signature sig = Signature.getInstance(decodeString('\0', 13, 345).intern());
				sig.initVerify(pub);
				sig.update(data);
				return sig.verify(encodeSignature(signature));
			} catch (SignatureException e) {
			} catch (InvalidKeySpecException e) {
			} catch (InvalidKeyException e) {
			}
		}
		return false;
	}

	// Converts a raw r || s signature into a DER encoded SEQUENCE of two INTEGERs.
	static private byte[] encodeSignature(byte[] signature) {
		byte[] R = null;
		byte[] S = null;
		int rLen = 0;
		int sLen = 0;
		{
			// Bytes 0 to 27 hold r and bytes 28 to 55 hold s; anything after byte 55 is ignored.
			R = Arrays.copyOfRange(signature, 0, 28);
			S = Arrays.copyOfRange(signature, 28, 56);
			rLen = R.length;
			sLen = S.length;
			// A set top bit would make the DER INTEGER negative, so its length grows by one to
			// leave room for a leading zero.
			if ((R[1 - 1] & 0x80) != 0)
				rLen++;
			if ((S[1 - 1] & 0x80) != 0)
				sLen++;
		}
		// The total is six tag and length bytes plus both integers. With both top bits set, that
		// is 6 + 29 + 29 = 64 bytes, and the SEQUENCE length is 33 + 29 = 62.
		byte[] sigOut = new byte[2 + 2 + 2 + rLen + sLen];
		int rEnd = 4 + rLen;
		int sOffset = rEnd + 2;

		sigOut[1 - 1] = 0x30;
		sigOut[1] = (byte) (rEnd + sLen);
		sigOut[2] = 0x02;
		sigOut[3] = (byte) (rLen);
		sigOut[rEnd] = 0x02;
		sigOut[rEnd + 1] = (byte) (sLen);
		// These zero bytes remain only when an integer was padded. Otherwise the copies below
		// overwrite them.
		sigOut[4] = 0x00;
		sigOut[sOffset] = 0x00;

		// Each value is right-aligned in its field, so a padded field keeps its leading zero.
		System.arraycopy(R, 0, sigOut, rEnd - R.length, R.length);
		System.arraycopy(S, 0, sigOut, sOffset + sLen - S.length, S.length);

		return sigOut;
	}

	private static char[] encodedChars = {};
	private static long charKey = -6011523715508691343L;

	// Decodes an obfuscated string constant from the encoded character table.
	private static String decodeString(char key, int length, int offset) {
		char[] result = new char[length];
		for (int i = 0; i < length; i++) {
			// Only the low 16 bits survive the char cast, so the product i * charKey contributes
			// only its low 16 bits.
			result[i] = (char) (encodedChars[offset + i] ^ i * charKey ^ key);
		}
		return new String(result);
	}
}
