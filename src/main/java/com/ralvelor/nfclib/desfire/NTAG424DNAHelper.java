/*
 * Reads a card data file through MIFAREPrimeCommandController and splits the read into two
 * ReadData commands when the requested length is 0 or above a per-command limit. The limit depends
 * on whether MFPSecureMessagingManager reports an authenticated session: 239 bytes when it does,
 * 247 when it does not. Both methods use the same chunking logic. They differ only in how the
 * command is built: one uses a FileSettings object, the other uses an explicit communication mode,
 * key bytes and file size. Chunks are joined in read order with the utility append.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

class NTAG424DNAHelper {

	private static final String TAG = "";
	/**
	 * Per-command byte limits, set in the constructor; the authenticated limit is 8 bytes lower
	 * than the unauthenticated one.
	 */
	private final int MAX_READ_LENGTH_WITHOUT_AUTH;
	private final int MAX_READ_LENGTH_WITH_AUTH;

	NTAG424DNAHelper(CustomModules ins) {
		MAX_READ_LENGTH_WITH_AUTH = 239;
		MAX_READ_LENGTH_WITHOUT_AUTH = 247;
	}

	/**
	 * Returns bytes of file fileNo from offset. A length within the current limit is sent as one
	 * command. Example of the two-command path: authenticated, length 300 and offset 0 reads 239
	 * bytes at offset 0, then 61 bytes at offset 239, and returns them concatenated.
	 */
	public byte[] readDataHelper(int fileNo, int length, int offset, MFPDESFireFile.FileSettings fileSettings) {

		byte[] resultData = null;

		int offsetRead = offset;
		int lengthRead = length;

		int maxReadLen;
		// The session state is checked once per call, so one limit governs both chunks of a read.
		if (MFPSecureMessagingManager.getIns().isAuthenticated()) {
			if (lengthRead <= MAX_READ_LENGTH_WITH_AUTH && lengthRead != 0) {
				resultData = (byte[]) MIFAREPrimeCommandController.INS.executeCommand(new MFPReadDataCommand((byte) fileNo, offsetRead, lengthRead, fileSettings));
			} else {
				maxReadLen = MAX_READ_LENGTH_WITH_AUTH;

				// Two commands are issued here; the first uses the full limit, and the offset
				// advances by that limit after each command.
				for(int i = 0; i < 2; ++i) {
					byte[] resultIteration = (byte[])MIFAREPrimeCommandController.INS.executeCommand(new MFPReadDataCommand((byte) fileNo, offsetRead, maxReadLen, fileSettings));
					resultData = CustomModules.getUtility().append(new byte[][]{resultData, resultIteration});
					// Second chunk: the remaining bytes, or 16 bytes when the whole file (length 0) is read
					maxReadLen = lengthRead != 0 ? lengthRead - MAX_READ_LENGTH_WITH_AUTH : 16;

					offsetRead += MAX_READ_LENGTH_WITH_AUTH;
				}
			}
		} else if(lengthRead <= MAX_READ_LENGTH_WITHOUT_AUTH && lengthRead != 0) {
			resultData = (byte[]) MIFAREPrimeCommandController.INS.executeCommand(new MFPReadDataCommand((byte)fileNo, offsetRead, lengthRead, fileSettings));
		} else {
			maxReadLen = MAX_READ_LENGTH_WITHOUT_AUTH;

			for(int i = 0; i < 2; ++i) {
				byte[] resultIteration = (byte[])MIFAREPrimeCommandController.INS.executeCommand(new MFPReadDataCommand((byte) fileNo, offsetRead, maxReadLen, fileSettings));
				resultData = CustomModules.getUtility().append(new byte[][]{resultData, resultIteration});
				// Second chunk: the remaining bytes, or 8 bytes when the whole file (length 0) is read
				maxReadLen = lengthRead != 0 ? lengthRead - MAX_READ_LENGTH_WITHOUT_AUTH : 8;

				offsetRead += MAX_READ_LENGTH_WITHOUT_AUTH;
			}
		}

		return resultData;
	}

	/**
	 * Same chunking as readDataHelper, but each command carries commMode, the two key bytes and
	 * fileSize instead of a FileSettings object.
	 */
	public byte[] readDataWithCommModeAndAccessRightsHelper(int fileNo, int length, int offset, MFPCard.CommunicationMode commMode, byte key, byte keyAuth, int fileSize) {

		byte[] resultData = null;
		int offsetRead = offset;
		int lengthRead = length;

		int maxReadLen;
		if (MFPSecureMessagingManager.getIns().isAuthenticated()) {
			if (lengthRead <= MAX_READ_LENGTH_WITH_AUTH && lengthRead != 0) {
				resultData = (byte[]) MIFAREPrimeCommandController.INS.executeCommand(new MFPReadDataCommand((byte) fileNo, offsetRead, lengthRead, commMode, key, keyAuth, fileSize));
			} else {
				maxReadLen = MAX_READ_LENGTH_WITH_AUTH;

				for(int i = 0; i < 2; ++i) {
					byte[] resultIteration = (byte[])MIFAREPrimeCommandController.INS.executeCommand(new MFPReadDataCommand((byte) fileNo, offsetRead, maxReadLen, commMode, key, keyAuth, fileSize));
					resultData = CustomModules.getUtility().append(new byte[][]{resultData, resultIteration});
					maxReadLen = lengthRead != 0 ? lengthRead - MAX_READ_LENGTH_WITH_AUTH : 16;

					offsetRead += MAX_READ_LENGTH_WITH_AUTH;
				}
			}
		} else if (lengthRead <= MAX_READ_LENGTH_WITHOUT_AUTH && lengthRead != 0) {
			resultData = (byte[]) MIFAREPrimeCommandController.INS.executeCommand(new MFPReadDataCommand((byte)fileNo, offsetRead, lengthRead, commMode, key, keyAuth, fileSize));
		} else {
			// Unauthenticated example: length 0 reads 247 bytes at offset, then 8 bytes at offset
			// + 247.
			maxReadLen = MAX_READ_LENGTH_WITHOUT_AUTH;

			for(int i = 0; i < 2; ++i) {
				byte[] resultIteration = (byte[])MIFAREPrimeCommandController.INS.executeCommand(new MFPReadDataCommand((byte) fileNo, offsetRead, maxReadLen, commMode, key, keyAuth, fileSize));
				resultData = CustomModules.getUtility().append(new byte[][]{resultData, resultIteration});
				maxReadLen = lengthRead != 0 ? lengthRead - MAX_READ_LENGTH_WITHOUT_AUTH : 8;

				offsetRead += MAX_READ_LENGTH_WITHOUT_AUTH;
			}
		}

		return resultData;
	}
}
