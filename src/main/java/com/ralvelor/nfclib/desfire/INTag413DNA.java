package com.ralvelor.nfclib.desfire;

/**
 * Public interface of the NTAG 413 DNA.
 */
public interface INTag413DNA extends IDESFireEV2 {

	/**
	 * Communication mode of a file, with its value in the file option byte.
	 */
	public enum CommunicationMode {
		/**
		 * FULL is 0x03, not 0x02. getValue gives the byte written into the file option byte.
		 */
		Plain((byte) 0x00), MACed((byte) 0x01), FULL((byte) 0x03);

		private final byte value;

		CommunicationMode(byte value) {
			this.value = value;
		}

		public byte getValue() {
			return value;
		}
	}

	/**
	 * Type of a file.
	 */
	public enum FileType {
		StandardData, UNKNOWN
	}
}
