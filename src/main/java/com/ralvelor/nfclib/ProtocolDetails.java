package com.ralvelor.nfclib;

/**
 * Protocol parameters of the connected tag, as the reader reports them.
 */
public class ProtocolDetails {
	/**
	 * These are plain public fields with no checks, so any of them may be null or zero.
	 */
	public byte[] uid;
	public byte[] atqa;
	public short sak;
	public byte[] historicalBytes;
	public int maxTransceiveLength;
	public byte dsfid;
	public byte nfcVResponseFlags;
}
