package com.ralvelor.nfclib.desfire;

/**
 * Tag tamper status of an NTAG 424 DNA TT: permanent and current status, each 'C' (closed),
 * 'O' (open) or 'I' (invalid).
 */
public class TagTamper {

	private final byte[] status;

	TagTamper(byte[] status) {
		this.status = status;
	}

	public String getPermanentStatus() {
		// The byte is read as a char, so 0x43 gives "C". The status array must hold at least two
		// bytes.
		return String.valueOf((char) status[0]);
	}

	public String getCurrentStatus() {
		return String.valueOf((char) status[1]);
	}
}
