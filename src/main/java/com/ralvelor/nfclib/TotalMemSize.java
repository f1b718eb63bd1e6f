package com.ralvelor.nfclib;

/**
 * Total memory size of a card.
 */
public enum TotalMemSize {
	/**
	 * Only 2K and 4K are listed, and no other size has a constant.
	 */
	TwoK, FourK
}
