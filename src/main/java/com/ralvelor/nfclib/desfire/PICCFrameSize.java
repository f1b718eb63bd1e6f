package com.ralvelor.nfclib.desfire;

/**
 * Frame size supported by the PICC.
 */
enum PICCFrameSize {
	/**
	 * This is the only frame size the enum defines.
	 */
	PICC_FRAME_SIZE_128
}
