/*
 * Collects the byte values for MIFARE Prime APDUs: class bytes, instruction codes, default
 * parameter bytes, the LRP authentication codes and the transaction commit and abort codes. As
 * interface fields they are implicitly public, static and final.
 */
package com.ralvelor.nfclib.desfire;

/**
 * The Interface for MIFARE Prime Constants
 */
interface IMIFAREPrimeConstant {
	// Class Bytes
	public byte CLA_00 = (byte) 0x00;
	/**
	 * Shares the value 0x90 with Error.Code.RESP_SUCCESS, so the meaning depends on whether the
	 * byte is read as a class byte or a status byte.
	 */
	public byte CLA_90 = (byte) 0x90;

	/**
	 * Same value as Error.Code.RESP_ADDITIONAL_FRAME, 0xAF.
	 */
	public byte ADDITIONAL_FRAME_COMMAND = (byte) 0xAF;

	// Instruction Bytes
	public byte GET_ISO_FILE_ID = (byte) 0x61;
	public byte GET_CARD_UID = (byte) 0x51;
	public byte GET_VERSION_COMMAND = (byte) 0x60;
	public byte GET_FILE_ID = (byte) 0x6F;
	public byte GET_KEY_VERSION = (byte) 0x64;
	/**
	 * SET_DFNAME_COMMAND and SET_CONFIGURATION_COMMAND are both 0x5C, so comparing a byte against
	 * them cannot tell the two commands apart.
	 */
	public byte SET_DFNAME_COMMAND = (byte) 0x5C;
	public byte SET_CONFIGURATION_COMMAND = (byte) 0x5C;
	public byte GET_TT_STATUS = (byte) 0xF7;
	public byte GET_FILE_SETTINGS = (byte) 0xF5;
	public byte CHANGE_FILE_SETTINGS = (byte) 0x5F;
	public byte GET_FILE_COUNTERS = (byte) 0xF6;
	public byte CHANGE_KEY_COMMAND = (byte) 0xC4;
	public byte SELECT_PICC = (byte) 0xA4;
	public byte GET_VALUE_COMMAND = (byte) 0x6C;
	public byte READ_DATA_COMMAND = (byte) 0xAD;
	public byte UPDATE_BINARY_COMMAND = (byte) 0xD6;
	public byte UPDATE_RECORD_COMMAND = (byte) 0xBA;
	public byte CREDIT = (byte) 0x0C;
	public byte DEBIT = (byte) 0xDC;
	public byte READ_BINARY_COMMAND = (byte) 0xB0;
	public byte READ_RECORDS_COMMAND = (byte) 0xAB;
	public byte CLEAR_RECORD_FILE_COMMAND = (byte) 0xEB;
	public byte WRITE_DATA_COMMAND = (byte) 0x8D;
	public byte WRITE_RECORD_COMMAND = (byte) 0x8B;
	public byte READ_SIGNATURE_COMMAND = (byte) 0x3C;
	public byte DELETE_TMAC_FILE_COMMAND = (byte) 0xDF;
	public byte CREATE_TMAC_FILE_COMMAND = (byte) 0xCE;
	public byte COMMIT_READERID_COMMAND = (byte) 0xC8;
	public byte LIMITED_CREDIT = (byte) 0x1C;
	
	
	// Specific Bytes
	public byte P1_DEFAULT = (byte) 0x00;
	/**
	 * P1_DEFAULT and P2_DEFAULT are both 0x00.
	 */
	public byte P2_DEFAULT = (byte) 0x00;
	
	public byte LRP_AUTH_FIRST = (byte) 0x71;
	public byte LRP_AUTH_NONFIRST = (byte) 0x77;
	
	/**
	 * CMD_COMMIT_TRANSACTION and CMD_ABORT_TRANSACTION differ only in their high nibble.
	 */
	public byte CMD_COMMIT_TRANSACTION = (byte) 0xC7;
	public byte CMD_ABORT_TRANSACTION = (byte) 0xA7;

}
