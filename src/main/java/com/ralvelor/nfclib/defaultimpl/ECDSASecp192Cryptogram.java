/*
 * Checks an ECDSA signature over a tag identifier against a hex-encoded public key.
 * verifySignature builds the curve domain from hex strings that decode rebuilds from a shared
 * character table, and getEcPubKey turns the key string into a point on that curve.
 * checkEcdsaSignature then rewraps the raw 48-byte r‖s signature as DER and verifies it through
 * java.security.
 */
package com.ralvelor.nfclib.defaultimpl;

import com.ralvelor.nfclib.exceptions.SecurityException;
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

/**
 * Verifies ECDSA signatures over a 192-bit curve.
 */
public class ECDSASecp192Cryptogram implements IAsymmetricCryptoGram {
	private static char[] encodedChars = {};
	/**
	 * Each decode call reads its own slice of encodedChars, and this value is mixed into every
	 * character.
	 */
	private static long decodeKey = -6330336188804098129L;

	public  ECDSASecp192Cryptogram()
	{
		
	}
	@Override
	public boolean verifySignature(String ppk, byte[] signature, byte[] uid) {

		// Each domain value is 48 hex digits (24 bytes), so the table offsets step by 48: 2, 50,
		// 98, 146, 194, 242.
		BigInteger p = new BigInteger(decode('\0', 48, 2).intern(),16);
		ECFieldFp fp = new ECFieldFp(p);

		BigInteger a = new BigInteger(decode('\0', 48, 50).intern(),16);
		BigInteger b = new BigInteger(decode('\u769e', 48, 98).intern(),16);
		EllipticCurve ellipticCurve = new EllipticCurve(fp, a, b);

		BigInteger x = new BigInteger(decode('\u15cf', 48, 146).intern(),16);
		BigInteger y =new BigInteger(decode('\0', 48, 194).intern(),16);
		ECPoint ecPoint = new ECPoint(x, y);

		BigInteger order = new BigInteger(decode('\0', 48, 242).intern(),16);
		int cofactor=1;
		ECParameterSpec ecParameterSpec = new ECParameterSpec(ellipticCurve, ecPoint, order, cofactor);

		ECPublicKeySpec ecPublicKeySpec =getEcPubKey(ppk,ecParameterSpec);

		try {
			return checkEcdsaSignature(ecPublicKeySpec,signature,uid);
		} catch (NoSuchAlgorithmException e) {
			throw new SecurityException(e.getMessage());
		}

	}
	public static ECPublicKeySpec getEcPubKey(String publicKey,ECParameterSpec ecParameterSpec) {

		// A valid key is 98 characters: a 2-character prefix, then 48 hex digits for x and 48 for
		// y. Any other shape returns null.
		if(publicKey!=null && publicKey.length()==98 && publicKey.startsWith(decode('\u3ac6', 2, 0).intern()))
		{
			String x=publicKey.substring(2,50);
			String y=publicKey.substring(50,98);

			BigInteger x1 = new BigInteger(x,16);
			BigInteger y1 =new BigInteger(y,16);

			ECPoint ecPoint1 = new ECPoint(x1, y1);

			ECPublicKeySpec ecPublicKeySpec = new ECPublicKeySpec(ecPoint1, ecParameterSpec);

			return ecPublicKeySpec;
		}

		return null;
	}
	public static byte[] derEncodeSignature(byte[] mifareSig) {
		byte[] r = Arrays.copyOfRange(mifareSig, 0, 24);
		byte[] s = Arrays.copyOfRange(mifareSig, 24, 48);
		int rl = r.length;
		int sl = s.length;
		// DER INTEGERs are signed, so a value whose top bit is set needs a leading 0x00. For
		// example, r[0]=0x9A makes rl 25.
		if((r[0] & 0x80) != 0)
			rl++;
		if((s[0] & 0x80) != 0)
			sl++;
		// The 6 extra bytes are the SEQUENCE tag and length plus each INTEGER's tag and length.
		// With both values padded, the total is 25+25+6=56 and der[1] is 54.
		int totalLength = rl + sl + 6;
		byte[] der = new byte[totalLength];
		der[0] = 0x30;
		der[1] = (byte)(rl + sl + 4);
		der[2] = 0x02;
		der[3] = (byte)rl;
		der[4+rl] = 0x02;
		der[5+rl] = (byte)sl;
		der[4] = 0x00;
		der[6+rl] = 0x00;
		// Both values are copied right-aligned, so a padded value starts one byte later and keeps
		// its 0x00 in front.
		System.arraycopy(r, 0, der, 4+rl-r.length, r.length);
		System.arraycopy(s, 0, der, 6+rl+sl-s.length, s.length);
		return der;
	}
	public static boolean checkEcdsaSignature(ECPublicKeySpec pubKeySpec,
											  byte[] mifareSig, byte[] data) throws NoSuchAlgorithmException {
		KeyFactory kf;
		try{
			// If the first algorithm name is unavailable, a second name is tried. A failure there
			// propagates to the caller.
			kf= KeyFactory.getInstance(decode('\0', 2, 290).intern());}
		catch (NoSuchAlgorithmException e)
		{
			kf= KeyFactory.getInstance(decode('\uadd3', 5, 292).intern());
		}

		if(kf!=null)
		{
			try {
				PublicKey pub = kf.generatePublic(pubKeySpec);
				Signature ecdsa = Signature.getInstance(decode('\0', 13, 297).intern());
				ecdsa.initVerify(pub);
				ecdsa.update(data);
				// A mismatched signature returns false, while malformed input throws and is
				// rewrapped below.
				return ecdsa.verify(derEncodeSignature(mifareSig));
			} catch (SignatureException | InvalidKeySpecException
					| InvalidKeyException e) {
				throw new SecurityException(e.getMessage());
			}
		}

		return false;
	}

	// Rebuilds a string from the encoded character table.
	private static String decode(char key, int length, int offset) {
		char[] chars = new char[length];
		for (int i = 0; i < length; i++) {
			// The cast keeps the low 16 bits of the XOR, and a key of '\0' leaves the mix
			// unchanged.
			chars[i] = (char) (encodedChars[offset + i] ^ i * decodeKey ^ key);
		}
		return new String(chars);
	}
}
