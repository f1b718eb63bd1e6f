/*
 * Holds rename settings for two files, each an old number, a new number and a new ID byte array,
 * set through setters that return the same object so calls can be chained. A new instance starts
 * with -1 for each number and null for each ID.
 */
package com.ralvelor.nfclib.desfire;

/**
 * This class is useful in generating byte array for
 * files renaming configuration
 *
 */
public final class FileRenamingConfigurationStructure {

	/**
	 * -1 (0xFF as an unsigned byte) is the value left when no setter has been called.
	 */
	private byte firstFileOldNumber;
	private byte firstFileNewNumber;
	private byte[] firstFileNewID;
	private byte secondFileOldNumber;
	private byte secondFileNewNumber;
	private byte[] secondFileNewID;


	/**
	 * Every number field starts at -1 and every ID at null, so a caller can tell which values were
	 * never set.
	 */
	public FileRenamingConfigurationStructure() {

		firstFileOldNumber = -1;
		firstFileNewNumber = -1;
		firstFileNewID = null ;
		secondFileOldNumber = -1;
		secondFileNewNumber = -1;
		secondFileNewID = null;

	}


	public final byte getFirstFileOldNumber() {
		return firstFileOldNumber;
	}

	/**
	 * Returns this so setters chain, as in new
	 * FileRenamingConfigurationStructure().setFirstFileOldNumber((byte)
	 * 1).setFirstFileNewNumber((byte) 2).
	 */
	public final FileRenamingConfigurationStructure setFirstFileOldNumber(
			byte firstFileOldNumber) {
		this.firstFileOldNumber = firstFileOldNumber;
		return this;
	}

	public final byte getFirstFileNewNumber() {
		return firstFileNewNumber;
	}

	public final FileRenamingConfigurationStructure setFirstFileNewNumber(
			byte firstFileNewNumber) {
		this.firstFileNewNumber = firstFileNewNumber;
		return this;
	}

	public final byte[] getFirstFileNewID() {
		return firstFileNewID;
	}

	public final FileRenamingConfigurationStructure setFirstFileNewID(
			byte[] firstFileNewID) {
		// Stores the caller's array reference, not a copy, so later changes to that array show
		// through getFirstFileNewID.
		this.firstFileNewID = firstFileNewID;
		return this;
	}

	public final byte getSecondFileOldNumber() {
		return secondFileOldNumber;
	}

	public final FileRenamingConfigurationStructure setSecondFileOldNumber(
			byte secondFileOldNumber) {
		this.secondFileOldNumber = secondFileOldNumber;
		return this;
	}

	public final byte getSecondFileNewNumber() {
		return secondFileNewNumber;
	}

	public final FileRenamingConfigurationStructure setSecondFileNewNumber(
			byte secondFileNewNumber) {
		this.secondFileNewNumber = secondFileNewNumber;
		return this;
	}

	public final byte[] getSecondFileNewID() {
		return secondFileNewID;
	}

	public final FileRenamingConfigurationStructure setSecondFileNewID(
			byte[] secondFileNewID) {
		// Like the first ID, the reference is kept as passed; null is accepted and matches the
		// value from the constructor.
		this.secondFileNewID = secondFileNewID;
		return this;
	}

	public final byte[] generateByteArrayRepresentation()

	{
		return null;

	}

}
