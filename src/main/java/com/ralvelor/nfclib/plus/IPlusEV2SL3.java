/*
 * Declares the SL3 operations of a MIFARE Plus EV2 card. These are single and multi block reads
 * and writes, with the secure messaging picked by the ReadMode or WriteMode of IPlusSL3, plus
 * value block writes and arithmetic, restore and the proximity check.
 */
package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.interfaces.IKeyData;

/**
 * MIFARE Plus EV2 card in security level 3: reads, writes and value operations with the secure messaging of the
 * last authentication.
 */
public interface IPlusEV2SL3 extends IPlusEV1SL3 {
	void restore(boolean macOnResponse, int blockNumber);

	void write(WriteMode writeMode, int blockNumber, byte[] data);

	byte[] writeForTmcTmv(WriteMode writeMode, int blockNumber, byte[] data);

	void writeValue(WriteMode writeMode, int valBlockNo, int amount, byte addrByte);

	void writeValue(WriteMode writeMode, int valBlockNo, ValueBlockInfo valueBlockData);

	void multiBlockWrite(WriteMode writeMode, int startBlockNumber, int numBlocks, byte[] data);

	/**
	 * The boolean chooses whether the card's response carries a MAC, as the _MACed modes do for
	 * reads and writes.
	 */
	void increment(boolean macOnResponse, int valBlockNo, int amount);

	void incrementTransfer(boolean macOnResponse, int source, int dest, int amount);

	void decrement(boolean macOnResponse, int valBlockNo, int amount);

	byte[] multiBlockRead(ReadMode readMode, int startBlockNumber, int numBlocks);

	byte[] read(ReadMode readMode, int blockNumber);

	ValueBlockInfo readValue(ReadMode readMode, int valBlockNo);

	void proximityCheck(IKeyData keyData, int timeOut);
}
