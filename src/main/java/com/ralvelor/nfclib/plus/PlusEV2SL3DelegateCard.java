/*
 * Exposes the EV2 SL3 interface by reusing the EV1 SL3 card implementation unchanged. Its
 * constructor runs PlusEV1SL3Card's constructor, so ev1Mode stays true, and each overridden read,
 * write, value and proximity-check method passes its arguments straight to the superclass.
 */
package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.IKeyData;

final class PlusEV2SL3DelegateCard extends PlusEV1SL3Card implements IPlusEV2SL3 {

	/**
      * <code>PlusEV2SL3DelegateCard</code> constructor.
      * Initialize the Card Instance with the custom modules.
      * @param customModules the custom modules of the card
      */
	PlusEV2SL3DelegateCard(CustomModules customModules) {
		// No EV2 setting is made here, unlike in PlusEV2SL3Card, which sets ev1Mode to false.
		super(customModules);
     }

	@Override
	public final void restore(boolean keyCipheredOption, int diversifyVersion) {
		super.restore(keyCipheredOption, diversifyVersion);
	}

	// Overriding super class methods for EV2
	@Override
	public final void write(WriteMode writeMode, int blockNumber, byte[] data) {
		super.write(writeMode, blockNumber, data);
	}

	@Override
	public final byte[] writeForTmcTmv(WriteMode writeMode, int blockNumber,
			byte[] data) {
		return super.writeForTmcTmv(writeMode, blockNumber, data);
	}

	@Override
	public final void writeValue(WriteMode writeMode, int valBlockNo, int amount,
			byte addrByte) {
		super.writeValue(writeMode, valBlockNo, amount, addrByte);
	}

	@Override
	public final void writeValue(WriteMode writeMode, int valBlockNo,
			ValueBlockInfo valueBlockData) {
		super.writeValue(writeMode, valBlockNo, valueBlockData);
	}

	@Override
	public final void multiBlockWrite(WriteMode writeMode, int startBlockNumber,
			int numBlocks, byte[] data) {
		super.multiBlockWrite(writeMode, startBlockNumber, numBlocks, data);
	}

	/**
	 * The cmac flag and the block numbers reach the superclass unchanged, so any range rule on
	 * them lives in the superclass.
	 */
	@Override
	public final void increment(boolean cmac, int valBlockNo, int amount) {
		super.increment(cmac, valBlockNo, amount);
	}

	@Override
	public final void incrementTransfer(boolean cmac, int source, int dest,
			int amount) {
		super.incrementTransfer(cmac, source, dest, amount);
	}

	@Override
	public final void decrement(boolean cmac, int valBlockNo, int amount) {
		super.decrement(cmac, valBlockNo, amount);
	}

	@Override
	public final byte[] multiBlockRead(ReadMode readMode, int startBlockNumber,
			int numBlocks) {
		return super.multiBlockRead(readMode, startBlockNumber, numBlocks);
	}

	@Override
	public final byte[] read(ReadMode readMode, int blockNumber) {
		return super.read(readMode, blockNumber);
	}

	@Override
	public final ValueBlockInfo readValue(ReadMode readMode, int valBlockNo) {
		return super.readValue(readMode, valBlockNo);
	}

	/**
	 * The key data and key number are forwarded as given to the inherited proximity check.
	 */
	@Override
	public final void proximityCheck(IKeyData keyData, int keyNo) {
		super.proximityCheck(keyData, keyNo);
	}
}
