/*
 * Wraps the DESFire EV2 command layer for a tag with two size-limited data files. It checks file
 * numbers and lengths before delegating, splits long writes and binary updates into several
 * smaller calls, and maps the tag's own communication modes onto DESFire communication types. The
 * one-file read and write overloads first fetch the file's settings from the tag so they can pick
 * its communication mode. The inherited flags mIsAuthenticated and mIsEv2Authenticated choose
 * between MACed, Enciphered or Plain framing. setConfiguration refuses to run until authentication
 * has happened, and most public operations also send an analytics event and write debug logs.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.analytics.AnalyticsTracker;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.ndef.INdefMessage;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The Class NTag413DNAHelper.
 */
class NTag413DNAHelper extends DESFireEV2{

	//Tag
	private static final String TAG = "";
	// Commands
	private static final byte CMD_GET_FILE_SETTINGS = (byte)0xF5;
	/**
	 * Command byte sent by getNFCCounter, with the file number as its one data byte.
	 */
	private static final byte CMD_GET_NFCCounter = (byte)0xF6;
	
	// Broad classification to reference types of operations called by application
	private static final String CATEGORY_TAG_OPERATION = "Tag Operation";
	// Names to reference operations in the category for analytics
	private static final String ACTION_NDEF_READ = "NDEF Read";
	private static final String ACTION_NDEF_WRITE = "NDEF Write";
	private static final String ACTION_UPDATE_BINARY = "Update Binary";
	private static final String ACTION_READ_BINARY = "Read Binary";

	// Analytics event string holder.One generic string is used for all events so
	// this will be empty 
	private static final String EVENT_STR_TOKEN = "";
	// Holds the name of the tag. This is just a token as all the events sent from 
	// this tag. So this shall be empty as well.
	private static final String NTag413DNA = "";

	// Source characters of the encoded strings used by this class
	private static char[] encodedChars;
	/**
	 * Multiplied by each character's position inside decodeString, so the same stored character
	 * decodes differently at different positions.
	 */
	private static long decodeKey;

	static {
		try {
			char[] chars = new char[1321];
			ByteBuffer.wrap(""
					.getBytes("ISO-8859-1")).asCharBuffer().get(chars, 0, 1321);
			encodedChars = chars;
			decodeKey = -5278813967276414617L;
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

    /**
     * Instantiates a new n tag413 dna.
     *
     * @param modulesObject the modules object
     */
    NTag413DNAHelper (CustomModules modulesObject) {
    	super(modulesObject);
    	// Runs right after the parent constructor, so exchanges made through this instance start
    	// out with 128-byte PICC frames.
    	setPICCFrameSize(PICCFrameSize.PICC_FRAME_SIZE_128);
    }

    /**
     * Sets the configuration.
     *
     * @param ntag413DNAConfigurationSettings the new configuration
     */
    void setConfiguration (NTAG413DNAConfigurationSettings ntag413DNAConfigurationSettings) {
    	
    	// The null check comes before the authentication check, so a null argument is reported
    	// even on an unauthenticated session.
    	if(null == ntag413DNAConfigurationSettings){
    		throw new UsageException(decodeString('\0', 0, 28).intern());
    	}
    	// Authentication is required because command 0x5C below is sent Enciphered.
    	if(!mIsAuthenticated){
    		throw new UsageException(decodeString('\0', 28, 48).intern());
    	}
		// Byte 0 of the serialized settings becomes the command header and bytes 1 and 2 become
		// its data, so the array must hold at least three bytes.
		byte[] data = ntag413DNAConfigurationSettings.toByteArray();
		modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\0', 76, 16).intern(),
    			decodeString('\0', 92, 33).intern() + CustomModules.getUtility().dumpBytes(data));
		if(null == data){
			throw new UsageException(decodeString('\u4b7e', 125, 65).intern());
		}
		byte[] CCFileSize = new byte[] {	
				data[1],
				data[2]
		};
		DESFireCommand command = new DESFireCommand((byte) 0x5C,
				new byte[]{data[0]}, CCFileSize, IDESFireEV1.CommunicationType.Enciphered,
				IDESFireEV1.CommandSet.ISO);
		DESFireResponse response = new DESFireResponse(IDESFireEV1.CommunicationType.Enciphered,
				IDESFireEV1.CommandSet.ISO);
		transceive(command, response);
		// Each response here and in the other commands goes through invalidResponse before its
		// data is used.
		response.invalidResponse();
    	modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\0', 76, 16).intern(),
    			decodeString('\0', 190, 36).intern());
    }

	/**
	 * Reads the NFC counter of a file.
	 * @param fileNo the file number.
	 * @return counter - NFC counter.
	 */
	int getNFCCounter(final int fileNo) {
		modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\0', 76, 16).intern(),
				decodeString('\u7a27', 226, 27).intern() + fileNo);
		int counter = 0;
		// The file number is cast to a single byte, so only its low eight bits reach the tag.
		DESFireCommand command = new DESFireCommand(CMD_GET_NFCCounter,
		new byte[]{}, new byte[]{(byte) fileNo},
				mIsAuthenticated ? IDESFireEV1.CommunicationType.MACed : IDESFireEV1.CommunicationType.Plain,
						IDESFireEV1.CommandSet.ISO);
		DESFireResponse response = new DESFireResponse(
				mIsAuthenticated ? IDESFireEV1.CommunicationType.MACed : IDESFireEV1.CommunicationType.Plain,
				IDESFireEV1.CommandSet.ISO);
				transceive(command, response);
		response.invalidResponse();
    	modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\0', 76, 16).intern(),
    			decodeString('\ucc4d', 253, 29).intern());
		if(mIsAuthenticated){
			// After authentication the MACed response payload is passed through decrypt before
			// being turned into an int; without authentication the plain payload is converted
			// directly.
			counter =	CustomModules.getUtility().bytesToInt(decrypt(response.getData())); 
		}else{
			counter =	CustomModules.getUtility().bytesToInt(response.getData());
		} 
		return counter;
	}

    @Override
    byte getProperFrameCommand(byte cmd) {
    	byte command = 0x00;
    	
		// ReadData (0xBD) and WriteData (0x3D) are sent as 0xAD and 0x8D on this tag
		if(cmd == (byte) 0xBD) {
		   	command = (byte) 0xAD;
		} else if(cmd == 0x3D) {
		   	command = (byte) 0x8D;
		} else {
		   // Any command other than the two remapped codes keeps the parent's mapping. For
		   // example, 0xBD becomes 0xAD here, while every other byte is resolved by super.
		   command = super.getProperFrameCommand(cmd);
		}
		return command;
    }

    //DNA interfaces
    @Override
    public void writeData(int fileNumber, int offset, byte[] data) {
        // Only files 1 and 2 are writable here, with limits of 32 and 128 bytes respectively.
        if (fileNumber != 0x01 && fileNumber != 0x02)
        	throw new UsageException(decodeString('\0', 282, 53).intern());
        if (data == null)
        	throw new UsageException(decodeString('\u282e', 335, 24).intern());
        if (fileNumber == 0x01 && data.length > 32) {
        	throw new UsageException(decodeString('\u603d', 359, 46).intern());
        }
        if (fileNumber == 0x02 && data.length > 128) {
			throw new UsageException(decodeString('\ue83b', 405, 47).intern());
        }
    	// An extra round trip reads the file settings from the tag so the write uses the file's
    	// configured communication mode.
    	INTag413DNA.CommunicationMode c = getFileSettingsForNtag413DNA(fileNumber).getCommunicationMode() ;
        writeData(fileNumber,offset,data,c);
    }

    public void writeData(int fileNumber, int offset, byte[] data, INTag413DNA.CommunicationMode commMode) {
        // The same checks are repeated because this overload can be called directly with an
        // explicit mode.
        if (fileNumber != 0x01 &&
        	fileNumber != 0x02)
        	throw new UsageException(decodeString('\0', 282, 53).intern());
        if (data == null)
        	throw new UsageException(decodeString('\u282e', 335, 24).intern());
        if (fileNumber == 0x01 && data.length > 32)
        	throw new UsageException(decodeString('\u603d', 359, 46).intern());
        if (fileNumber == 0x02 && data.length > 128) {
			throw new UsageException(decodeString('\ue83b', 405, 47).intern());
        }
        addDebugLog(decodeString('\0', 452, 28).intern() + commMode);
		AnalyticsTracker.getInstance().sendEvent(decodeString('\0', 480, 66).intern());
		int dataLen = data.length;
		// Data longer than 47 bytes is written in 47-byte chunks
		if (dataLen > 47) {
			// The full-size chunk buffer is reused for each 47-byte chunk. For 100 bytes, chunks
			// of 47 and 47 go to offset+0 and offset+47, and the last 6 bytes go to offset+94.
			// With exactly 47 bytes a single write is made.
			byte[] rawData = new byte[47];
			int chunkCount = 0;
			while (dataLen > 47) {
				dataLen -= 47;
				System.arraycopy(data, chunkCount * 47, rawData, 0, 47);
				super.writeData(fileNumber, offset + chunkCount * 47, rawData,
						getCommsType(commMode));
				chunkCount++;
			}

			// The tail always holds 1 to 47 bytes, because the loop stops once dataLen is no
			// longer above 47.
			rawData = new byte[dataLen];
			System.arraycopy(data, chunkCount * 47, rawData, 0, dataLen);
			super.writeData(fileNumber, offset + chunkCount * 47, rawData,
					getCommsType(commMode));
		} else {
			super.writeData(fileNumber, offset, data, getCommsType(commMode));
		}
    }

	private IDESFireEV1.CommunicationType getCommsType(INTag413DNA.CommunicationMode commMode)
	{
		// A null mode throws NullPointerException at the enum switch, and any unlisted mode falls
		// back to Plain.
		switch(commMode) {
			case FULL:
				return IDESFireEV1.CommunicationType.Enciphered;
			case MACed:
				return IDESFireEV1.CommunicationType.MACed;
			case Plain:
				return IDESFireEV1.CommunicationType.Plain;
			default:
				return IDESFireEV1.CommunicationType.Plain;
		}
	}

    @Override
    public byte[] readData(int fileNumber, int offset, int length) {
        byte[] bData = null;
        // Both the communication mode and the file size come from the tag's current settings, not
        // from the caller.
        NTag413DNAFileSettings settings = getFileSettingsForNtag413DNA(fileNumber);
        bData = readData(fileNumber,offset,length,
        		settings.getCommunicationMode(),
        		settings.getFileSize());
        
        
        
        return bData;
    }

    public byte[] readData(int fileNumber, int offset, int length, INTag413DNA.CommunicationMode commMode, int fileSize) {
        AnalyticsTracker.getInstance().sendEvent(decodeString('\0', 546, 65).intern());
        addDebugLog(decodeString('\0', 452, 28).intern() + commMode);
        // Read data
        byte[] bData = super.readData(fileNumber,offset,length,getCommsType(commMode),fileSize);
		return bData;
    }
    
	@Override
	public INdefMessage readNDEF() {
		AnalyticsTracker.getInstance().sendEvent(decodeString('\0', 611, 65).intern());
		return super.readNDEF();
	}
	
    @Override
    public void writeNDEF(INdefMessage ndefMessage) {
        AnalyticsTracker.getInstance().sendEvent(decodeString('\u078e', 676, 66).intern());
        // The analytics event is sent before validation, so rejected calls still emit it.
        if (ndefMessage == null) {
        	throw new UsageException(decodeString('\u1f94', 742, 31).intern());
        }
        byte[] dataArray = ndefMessage.toByteArray();
        if(dataArray == null || dataArray.length <= 0) {
      	   throw new UsageException(decodeString('\0', 773, 27).intern());
        }
        // Empty and over-126-byte messages are rejected with the same message.
        if(dataArray.length > 126){
        	throw new UsageException(decodeString('\0', 773, 27).intern());
        }
        // Call the parent API
		super.writeNDEFMessage(ndefMessage, null, null);
    }
    
	void changeFileSettings(int fileNo, byte[] data) {
		NTag413DNAFileSettings fileSettings = getFileSettingsForNtag413DNA(fileNo);
		if (fileSettings != null) {
			// A change-access value of 15 always blocks the change. A value of 14 allows it
			// without EV2 authentication, and any other value needs EV2 authentication.
			if (fileSettings.getChangeAccess() == 15) {
				addDebugLog(decodeString('\0', 865, 35).intern() + fileNo);
				throw new UsageException(
						decodeString('\ued25', 900, 45).intern() + fileNo);
			}
			if (fileSettings.getChangeAccess() != 14 && !mIsEv2Authenticated) {
				addDebugLog(decodeString('\u7bab', 945, 27).intern()
						+ CustomModules.getUtility().dumpBytes(new byte[]{fileSettings.getChangeAccess()})
								+ decodeString('\u213f', 972, 41).intern() + fileNo);
				throw new UsageException(
						decodeString('\u7bab', 945, 27).intern()
						+ CustomModules.getUtility().dumpBytes(new byte[]{fileSettings.getChangeAccess()})
								+ decodeString('\u213f', 972, 41).intern() + fileNo);
			}
		} else {
			addDebugLog(decodeString('\u2116', 800, 36).intern() + fileNo);
			throw new UsageException(decodeString('\ude38', 836, 29).intern());
		}
		// Enciphered communication is used after EV2 authentication
		addDebugLog(decodeString('\ucac5', 1013, 40).intern() + fileNo +
						decodeString('\u5f7f', 1053, 16).intern() + mUtility.dumpBytes(data));
		// Command 0x5F takes the file number as header and the caller's bytes as data. It is
		// Enciphered after EV2 authentication and Plain otherwise, with the response built the
		// same way.
		DESFireCommand command = new DESFireCommand((byte) 0x5F,
				new byte[]{(byte) fileNo}, data, mIsEv2Authenticated ? IDESFireEV1.CommunicationType.Enciphered
				: IDESFireEV1.CommunicationType.Plain,
				IDESFireEV1.CommandSet.ISO);
		DESFireResponse response = new DESFireResponse(mIsEv2Authenticated ? IDESFireEV1.CommunicationType.Enciphered
				: IDESFireEV1.CommunicationType.Plain,
				IDESFireEV1.CommandSet.ISO);
		transceive(command, response);
		response.invalidResponse();
		addDebugLog(decodeString('\ud4de', 1069, 35).intern());
	}

	NTag413DNAFileSettings getFileSettingsForNtag413DNA(int fileNo) {
		addDebugLog(decodeString('\0', 1104, 37).intern() + fileNo);
		// Command 0xF5 has no header and the file number as data. It is MACed when authenticated,
		// and the raw reply is parsed by NTag413DNAFileSettingHelper.
		DESFireCommand command = new DESFireCommand(CMD_GET_FILE_SETTINGS,
				null, new byte[] { (byte) fileNo },
				mIsAuthenticated ? IDESFireEV1.CommunicationType.MACed : IDESFireEV1.CommunicationType.Plain,
				IDESFireEV1.CommandSet.ISO);
		DESFireResponse response = new DESFireResponse(
				mIsAuthenticated ? IDESFireEV1.CommunicationType.MACed : IDESFireEV1.CommunicationType.Plain,
				IDESFireEV1.CommandSet.ISO);
		transceive(command, response);
		response.invalidResponse();
		byte[] fileSettings = response.getData();
		addDebugLog(decodeString('\0', 1141, 23).intern() + CustomModules.getUtility().byteToHexString(fileSettings));
		NTag413DNAFileSettingHelper fileSettingHelper = new NTag413DNAFileSettingHelper(fileSettings);
		return fileSettingHelper.create();
	}

	private void addDebugLog(String tagOperation) {
		// Every debug line in the class goes through this logger with the same tag string.
		modulesObj.getLogger().log(
				ILogger.LogLevel.DEBUG,
				decodeString('\0', 76, 16).intern(),
				tagOperation);
	}

	// DNA interfaces
	public void updateBinary(byte[] uid, int offsetLength, byte[] data) {
		// uid must be exactly two bytes and data must be 1 to 128 bytes; a null uid throws
		// NullPointerException here.
		if (uid.length != 2 || data == null || data.length <= 0
				|| data.length > 128)
			throw new UsageException(decodeString('\0', 1164, 21).intern());
		AnalyticsTracker.getInstance().sendEvent(decodeString('\u37da', 1185, 69).intern());
		int len = data.length;
		byte[] writeData = null;
		int index = 0;
		int len1 = 0;
		// Data is sent in 54-byte chunks, the rest in a final update
		while ((index < data.length / 55)) {
			if (len > 55) {
				len1 = (index * 54) + 54;
				writeData = Arrays.copyOfRange(data, index * 54, len1);
				super.isoUpdateBinary(uid, offsetLength + index * 54, writeData);
				len = data.length - len1;
				index++;
			} else {
				break;
			}
		}
		// len1 is the count of bytes already sent, so the final call covers everything left. When
		// nothing was sent it covers the whole array.
		if (len1 < data.length)
		super.isoUpdateBinary(uid, offsetLength + len1, 
				Arrays.copyOfRange(data, len1, data.length));
	}

	public byte[] readBinary(byte[] uid, int offsetLength, int length) {
		// Reads are not chunked, so one call carries the full 1 to 128 bytes, starting at an
		// offset no greater than 127.
		if (uid.length != 2 || length <= 0 || length > 128
				|| offsetLength > 127) 
			throw new UsageException(decodeString('\0', 1164, 21).intern());
		AnalyticsTracker.getInstance().sendEvent(decodeString('\ucc1b', 1254, 67).intern());
		return super.isoReadBinary(uid, offsetLength, length);
	}

	public void select(byte p1, boolean dosendle, byte[] data) {
		super.isoSelectFile(false,p1,dosendle,data);
		// After the select, the selected file type and authentication status are updated from p1.
		updateSelectedFileTypeAndAuthStatus(p1);
	}

	boolean verifySecureDynamicMessagingMac(byte[] data1,
		 	byte[] data2, byte[] data3, byte[] data4, byte[] data5) {
		// Verification is fixed to AES mode and uses this instance's modules object.
		return SUNMessageUtility.verifySecureDynamicMessagingMacAESMode(modulesObj, data1, data2, data3, data4,
				data5);
	}

	// Decodes a string stored in encodedChars
	private static String decodeString(char key, int offset, int length) {
		char[] chars = new char[length];
		int index = 0;
		while (index < length) {
			// Each output character is the stored character XOR (index times decodeKey) XOR key,
			// cut down to 16 bits by the char cast.
			chars[index] = (char) (encodedChars[offset + index] ^ index * decodeKey ^ key);
			index++;
		}
		return new String(chars);
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked generic cast lets any Throwable, checked ones included, leave a static
		// block or method without being wrapped or declared.
		throw (T) thrown;
	}
}
