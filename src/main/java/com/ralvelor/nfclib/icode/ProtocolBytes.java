package com.ralvelor.nfclib.icode;

/**
 * Fixed byte sequences shared across the package. The interface fields are implicitly static and
 * final, but the arrays themselves can still be changed.
 */
interface ProtocolBytes {
	
	public byte [] SEQUENCE_A={(byte)0x96,(byte)0xC5};
	public byte [] SEQUENCE_B={(byte)0xDA,(byte)0x83};
	public byte [] SEQUENCE_C = {(byte)0xA7};
	

}
