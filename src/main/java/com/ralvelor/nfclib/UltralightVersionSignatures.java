/*
 * Holds the version reply arrays that CardTypeResolver compares with a card's 8-byte answer to
 * tell NTAG variants apart. Where a product has two or four arrays, a match with any one of them
 * gives the same CardType.
 */
package com.ralvelor.nfclib;

public final class  UltralightVersionSignatures
{
	 public static final byte[] ntag210Signature = {};
	public static final byte[] ntag212Signature = {};
	public static final byte[] ntag213Signature =  {};
	 public static final byte[] ntag215Signature = {};
	 public static final byte[] ntag216Signature = {};
	 public static final byte[] ntag213FSignature = {};
	 public static final byte[] ntag216FSignature =  {}; 
	 /**
	  * The Alt arrays map to the same CardType as their partners, so either reply is accepted.
	  */
	 public static final byte[] ntag216FSignatureAlt =  {}; 
    public static final byte[] ntagI2C1KSignature = {};
	 public static final byte[] ntagI2C1KSignatureAlt = {};
	 public static final byte[] ntagI2C2KSignature = {};
	 public static final byte[] ntagI2CPlus1KSignature = {};
	public static final byte[] ntagI2CPlus2KSignature = {};
	/**
	 * CardTypeResolver compares the four NTag210u arrays without their last byte, so only their
	 * leading bytes affect matching.
	 */
	public static final byte[] ntag210uSignatureA = {};
	public static final byte[] ntag210uSignatureB = {};
	public static final byte[] ntag210uSignatureC = {};
	public static final byte[] ntag210uSignatureD = {};	
	public static final byte[] ntag213TagTamperSignature = {};
	public static final byte[] ntag223DnaSignature = {};
    public static final byte[] ntag223DnaStatusDetectSignature = {};
    public static final byte[] ntag224DnaSignature = {};
    public static final byte[] ntag224DnaStatusDetectSignature = {};
}
