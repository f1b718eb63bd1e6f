/*
 * Declares three fixed byte-array constants; interface fields are implicitly public, static and
 * final.
 */
package com.ralvelor.nfclib.icode;

interface ProtocolBytes {
	
	public byte [] protocolKeyA={(byte)0x96,(byte)0xC5};
	public byte [] protocolKeyB={(byte)0xDA,(byte)0x83};
	public byte [] protocolKeyC = {(byte)0xA7};
	

}
