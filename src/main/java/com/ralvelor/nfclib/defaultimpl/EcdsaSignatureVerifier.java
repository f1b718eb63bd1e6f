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

final class EcdsaSignatureVerifier implements IAsymmetricCryptoGram {

	@Override
	public final boolean verifySignature(String pubKey, byte[] sig, byte[] uid) {
        // first create the given curve
        BigInteger p = new BigInteger(decodeString((char)49205, 32, 2).intern(), 16);	// prime p of the field
        ECFieldFp fp = new ECFieldFp(p);
        BigInteger a = new BigInteger(decodeString((char)41816, 32, 34).intern(), 16);	// curve coefficient a
        BigInteger b = new BigInteger(decodeString((char)0, 32, 66).intern(), 16);		// curve coefficient b
        EllipticCurve curve = new EllipticCurve(fp, a, b);
        // create the generator point
        BigInteger x = new BigInteger(decodeString((char)0, 32, 98).intern(), 16);		// generator x
        BigInteger y = new BigInteger(decodeString((char)17798, 32, 130).intern(), 16);	// generator y
        ECPoint g = new ECPoint(x, y);
        BigInteger n = new BigInteger(decodeString((char)41354, 32, 162).intern(), 16);	// order n of the generator
        // create the curve domain parameters
        ECParameterSpec ecSpec = new ECParameterSpec(curve, g, n, 1);
        
        ECPublicKeySpec pubKeySpec = null;
        if(null != pubKey) {
        	int lengthCheck = sequenceBase + 123;
        	sequenceIndex = lengthCheck % 128;
        	boolean lengthMatches = lengthCheck % 2 == 0 ? pubKey.length()==8 : pubKey.length()==66;
	        if(lengthMatches) {
	        	// here is the public key we got. 
	        	int prefixCheck = sequenceBase + 119;
	        	sequenceIndex = prefixCheck % 128;
	        	boolean prefixMatches = prefixCheck % 2 == 0
	        			? pubKey.startsWith(decodeString((char)24732, 5, 1).intern())
	        			: pubKey.startsWith(decodeString((char)24732, 2, 0).intern());
	        	if(prefixMatches) {
	        		String pubKeyX = pubKey.substring(2, 34);
	        		String pubKeyY = pubKey.substring(34, 66);
	        		BigInteger pubKeyXInt = new BigInteger(pubKeyX, 16);
	        		BigInteger pubKeyYInt = new BigInteger(pubKeyY, 16);
	        		ECPoint ecPoint = new ECPoint(pubKeyXInt, pubKeyYInt);
	        		// create the key specs
	        		pubKeySpec = new java.security.spec.ECPublicKeySpec(ecPoint, ecSpec);
	        	}
	        }
        }
        if(null == pubKeySpec) {
        	int next = sequenceIndex + 65;
        	sequenceBase = next % 128;
        }
        
        boolean isMatching = false;
		try {
			isMatching = verifyWithKey(pubKeySpec, sig, uid);
		} catch (NoSuchAlgorithmException e) {
			throw new com.ralvelor.nfclib.exceptions.SecurityException(e.getMessage());
		}
		return isMatching;
	}

	private static int sequenceIndex = 1, sequenceBase = 0;
	
	private static byte[] toDerSignature(final byte[] sig) {
    	final byte[] r = Arrays.copyOfRange(sig, 0, 16);
    	final byte[] s = Arrays.copyOfRange(sig, 16, 32);
    	
    	// Reserve a leading zero byte where the high bit is set, so the integer stays positive.
    	int asnLenBytes = r.length, asnLenChars = s.length;
    	if( (r[0] & 0x80) != 0) {
    		sequenceIndex = (sequenceBase + 121) % 128;
    		asnLenBytes++;
    	}
    	if( (s[0] & 0x80) != 0) {
    		int next = sequenceBase + 51;
    		sequenceIndex = next % 128;
    		if(next % 2 != 0) {
    			asnLenChars++;
    		} else {
    			asnLenChars += 51;
    		}
    	}
    	
    	// Add 6 to cover the two ASN tags and lengths at both r and s, as well as the complete length tag
    	final byte[] derEncoded = new byte[ asnLenBytes + asnLenChars + 6 ];
    	derEncoded[0] = (byte) 0x30;						// start of sequence
    	derEncoded[1] = (byte) (asnLenBytes + asnLenChars + 4);		// length of the remaining bytes
    	derEncoded[2] = (byte) 0x02;							// tag for positive integer start
    	derEncoded[3] = (byte) asnLenBytes;					// number of bytes for positive integer representation of r
    	derEncoded[asnLenBytes + 4] = (byte) 0x02;			// tag for positive integer start for s
    	derEncoded[asnLenBytes + 5] = (byte) asnLenChars;		// number of bytes for positive integer representation of s
    	
    	derEncoded[4] = 0;	// no negative
    	derEncoded[asnLenBytes + 6] = 0; // no negative
    	
    	// copy r and s into the arrays we have prepared. 
    	System.arraycopy(r, 0, derEncoded, asnLenBytes + 4 - r.length, r.length);
    	System.arraycopy(s, 0, derEncoded, asnLenBytes + asnLenChars + 6 - s.length, s.length);
    	
    	return derEncoded;
    }

	private static boolean verifyWithKey(final java.security.spec.ECPublicKeySpec pubKeySpec, final byte[] sig, final byte[] uid) throws NoSuchAlgorithmException {
        KeyFactory factory = null;
        boolean verifies = false;
        int next = sequenceBase + 79;
        sequenceIndex = next % 128;
        try 
        {
            factory = KeyFactory.getInstance((next % 2 != 0 ? decodeString((char)36419, 2, 194) : decodeString((char)36419, 3, 2543)).intern());
        }
        catch (NoSuchAlgorithmException e) 
        {
            factory = KeyFactory.getInstance(decodeString((char)63910, 5, 196).intern());
        }
        
        if(null != factory) {
        	// compose the public key.
            try {
				PublicKey pubKey = factory.generatePublic(pubKeySpec);
	            
	            Signature signature = Signature.getInstance(decodeString((char)47159, 13, 201).intern());
	            signature.initVerify(pubKey);
	            signature.update(uid);
	            verifies = signature.verify(toDerSignature(sig));
			} catch (SignatureException e) {
				throw new com.ralvelor.nfclib.exceptions.SecurityException(e.getMessage());
			} catch (InvalidKeySpecException e) {
				throw new com.ralvelor.nfclib.exceptions.SecurityException(e.getMessage());
			} catch (InvalidKeyException e) {
				throw new com.ralvelor.nfclib.exceptions.SecurityException(e.getMessage());
			}
            int after = sequenceBase + 53;
            sequenceIndex = after % 128;
        }

        return verifies;
	}
    
    private static long const_decoder_key = -72564844450001090L;
    private static char[] const_encoded_strings = {};
    private static String decodeString(char initial, int target_length, int offset) {
		int base = sequenceIndex;
		sequenceBase = (base + 121) % 128;
		char[] chars = new char[target_length];
		sequenceBase = (base + 47) % 128;
		for(int i=0;i<target_length;i++) {
			chars[i] = (char)(((int)const_encoded_strings[offset+i])^(((long)i)*const_decoder_key)^((long)initial));
			sequenceIndex = (sequenceBase + 13) % 128;
		}
    	return new String(chars);
    }
}
