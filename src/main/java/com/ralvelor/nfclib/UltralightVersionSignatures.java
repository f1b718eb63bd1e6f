package com.ralvelor.nfclib;

final class  UltralightVersionSignatures
{
	 static final byte[] ntag210Signature = {};
	static final byte[] ntag212Signature = {};
	static final byte[] ntag213Signature =  {};
	 static final byte[] ntag215Signature = {};
	 static final byte[] ntag216Signature = {};
	 static final byte[] ntag213FSignature = {};
	 static final byte[] ntag216FSignature =  {}; 
	 static final byte[] ntag216FSignatureAlt =  {}; 
    static final byte[] ntagI2C1KSignature = {};
	 static final byte[] ntagI2C1KSignatureAlt = {};
	 static final byte[] ntagI2C2KSignature = {};
	 static final byte[] ntagI2CPlus1KSignature = {};
	static final byte[] ntagI2CPlus2KSignature = {};
	static final byte[] ntag210uSignatureA = {};
	static final byte[] ntag210uSignatureB = {};
	static final byte[] ntag210uSignatureC = {};
	static final byte[] ntag210uSignatureD = {};	
	static final byte[] ntag213TagTamperSignature = {};
	static final byte[] ntag223DnaSignature = {};
    static final byte[] ntag223DnaStatusDetectSignature = {};
    static final byte[] ntag224DnaSignature = {};
    static final byte[] ntag224DnaStatusDetectSignature = {};
}
