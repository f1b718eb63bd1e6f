package com.ralvelor.nfclib.desfire;

/**
 * File model of the DESFire EV1/EV2 files: the file types and the access rights common to all files.
 */
public class DESFireFile {

	/**
	 * Type of a file, in the order of the file type bytes 0x00 to 0x05.
	 */
	public enum FileType {
		/**
		 * The order must match the type bytes 0x00 to 0x05, because get indexes values() by the
		 * byte.
		 */
		DataStandard, DataBackup, Value, RecordLinear, RecordCyclic, TransactionMac;

		/**
		 * @param fileType file type byte as read from the card
		 * @return the file type, null if unknown
		 */
		public static FileType get(byte fileType) {
			return fileType >= 0 && fileType < values().length ? values()[fileType] : null;
		}
	}

	/**
	 * Access rights of a file: key numbers 0x0 to 0xD, 0xE free access, 0xF no access.
	 */
	public static class FileSettings {
		/**
		 * These are held as bytes, but only the low nibble of each one is used.
		 */
		byte readAccess;
		byte writeAccess;
		byte readWriteAccess;
		byte changeAccess;
	}
}
