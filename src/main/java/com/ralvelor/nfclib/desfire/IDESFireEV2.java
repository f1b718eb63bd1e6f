package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.interfaces.IKeyData;

/**
 * Public interface of the DESFire EV2 card.
 */
public interface IDESFireEV2 extends IDESFireEV1 {

	/**
	 * pcdCapabilities are passed with the first authentication of a session. The other EV2
	 * commands here take no key of their own.
	 */
	public void authenticateEV2First(int keyNo, IKeyData keyData, byte[] pcdCapabilities);

	/**
	 * Commits the transaction and returns the transaction MAC counter (4 bytes) and value (8 bytes).
	 */
	public byte[] commitAndGetTransactionMac();

	public byte[] commitReaderId(byte[] readerId);

	public byte[] isoSelectFile(boolean firstCmd, byte selector, boolean encLe, byte[] fidData);

	public byte[] readData(int fileNo, int offset, int length);

	public byte[] readRecords(int fileNo, int offsetRecord, int numberOfRecords);

	public byte[] selectVirtualCard(byte[] iid, IKeyData encKey, IKeyData macKey);

	/**
	 * The communication type is given per call, so it must agree with how the file is set up on
	 * the card.
	 */
	public void writeRecord(int fileNo, int offset, byte[] data, IDESFireEV1.CommunicationType commType);
}
