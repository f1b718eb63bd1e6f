package com.ralvelor.nfclib.icode;

/**
 * Interface which contains APIs for ICODE SLIX2 tag.
 * 
 */
public interface IICodeSLIX2 extends IICodeCommon {
	/**
	 * Mode bits for the SLIX2 mode byte. Quiet (0x20) and skip (0x10) together make persistent
	 * (0x30), so the persistent value already sets both lower mode bits.
	 */
	public static final byte ENABLE_QUIET_MODE = 0x20;
	public static final byte ENABLE_PERSISTENT_MODE = 0x30;
	public static final byte ENABLE_SKIP_MODE = 0x10;
	/**
	 * EAS and UID select separate low bits, so they can be ORed with a quiet, skip or persistent
	 * value without overlap.
	 */
	public static final byte ENABLE_EAS_MODE =  0x01;
	public static final byte ENABLE_UID_MODE = 0x02;
	
	/**
	 * Shares the value 0x20 with ENABLE_QUIET_MODE, so a byte holding this value cannot tell the
	 * two meanings apart.
	 */
	public static final byte READ_PASSWORD_SIGNATURE = 0x20;

	/**
	 * Sends the inventory read command.
	 * @param flags option byte.
	 * @param afi byte.
	 * @param isAddFlag value.
	 * @param maskLength mask length.
	 * @param maskValue Value.
	 * @param numberOfSlots value.
	 * @param readBlockCommand value.
	 * 
	 * @return Block data if successful
	 */
	byte[] inventoryRead(byte flags, byte afi, boolean isAddFlag,byte maskLength,
			byte[] maskValue, byte numberOfSlots, byte readBlockCommand);

	/**
	 * Sends the fast inventory read command.
	 * @param flags option byte.
	 * @param afi byte.
	 * @param maskLength mask length.
	 * @param maskValue Value.
	 * @param modeInfo value.
	 * @param firstBlockAddress value.
	 * 
	 * @return Block data if successful
	 */
	byte[] fastInventoryRead(byte flags, byte afi, byte maskLength,
			byte[] maskValue, byte modeInfo, byte firstBlockAddress);

	/**
	 * Gets the security status of multiple blocks.
	 * @param options
	 * @param firstBlockNumber start address.
	 * @param blockCount number of blocks to fetch the security status.
	 * @return Security status for the block range.
	 */
	byte[] getMultipleBlockSecurityStatus(byte options,int firstBlockNumber, int blockCount);

	/**
	 * Gets the protection status of multiple blocks.
	 * @param firstBlockNumber start address.
	 * @param blockCount number of blocks to fetch the protection status.
	 * @return Protection status for the block range.
	 */
	@Deprecated
	byte[] getMultipleBlockProtectionStatus(int firstBlockNumber, int blockCount);

	/**
	 * Gets the protection status of multiple blocks.
	 * @param firstBlockNumber start address.
	 * @param blockCount number of blocks to fetch the protection status.
	 * @param options
	 * @return Protection status for the block range.
	 */
	byte[] getMultipleBlockProtectionStatus(int firstBlockNumber, int blockCount, byte options);

	/**
	 * Gets the NXP system information.
	 * @param options
	 * @return
	 */
	byte[] getNXPSystemInformation(byte options);

	/**
	 * This method is provided as a part of SLIX2. EAS alarm is used to detect
	 * the presence of tag.
	 * 
	 * @param options 
	 * @return
	 */
	byte[] easAlarm(byte options, byte blockNo, byte []blockData);
	
	/**
	 * Writes the EAS ID.
	 * @param data data to be written.
	 * @param option
	 */
	byte[] writeEASId(byte []data, byte option);

	/**
	 * Writes the EAS ID.
	 * @param data data to be written.
	 */
	@Deprecated
	byte[] writeEASId(byte []data);
	
	/**
	 * Reads the signature of the tag.
	 * @return signature read data. 
	 */
	@Deprecated
	byte[] readSignature();

	/**
	 * Reads the signature of the tag.
	 * @param options
	 * @return signature read data. 
	 */
	byte[] readSignature(byte options);

	/**
	 * This method is used to setPassword lock signature. 
	 * @param password
	 */
	@Deprecated
	void setPasswordSignature(byte []password);

	/**
	 * This method is used to setPassword lock signature. 
	 * @param password
	 * @param options
	 */
	void setPasswordSignature(byte []password, byte options);
	
	/**
	 * Reads multiple blocks from the Tag.
	 * @param cmd option value.
	 * @param firstBlockNumber start address.
	 * @param btCount number of blocks to read.
	 * @return Blocks read value.
	 */
	byte[] readMultipleBlocks(byte cmd, byte firstBlockNumber, 
			byte btCount);
	

	/**
	 * Puts the tag into the persistent quiet state.
	 * @param options
	 */
	void stayQuietPersistent(byte options);

	/**
	 * This method is used to get detect originality of tag.
	 * @return true if original tag is detected.
	 */
	@Deprecated
	boolean doOriginalityCheck();
	
	/**
	 * This method is used to get detect originality of tag.
	 * @param options
	 * @return true if original tag is detected.
	 */
	boolean doOriginalityCheck(byte options);
	
	
	/**
	 * Resets the counter.
	 * @param bits
	 * @param option
	 */
	public void resetCounter(byte[] bits,byte option);
	/**
	 * Resets the counter with protection.
	 * @param bits
	 * @param option
	 */
	public void resetCounterWithProtection(byte[] bits, byte option);
	
	/**
	 * Get the Counter value.
	 * @return
	 */
	@Deprecated
	public int readCounter();

	/**
	 * Get the Counter value.
	 * @param sensitive
	 * @return
	 */
	public int readCounter(byte sensitive);
	
	/**
	 * Increments the counter value.
	 * @param data
	 */
	@Deprecated
	public void incrementCounter(int data);
	
	
	/**
	 * Increments the counter value.
	 * @param data
	 * @param option
	 */
	
	public void incrementCounter(int data,byte option);
	
	/**
	 * From here on, each password and protection call comes in pairs: the deprecated form takes no
	 * option byte, and the second form takes the option byte that depends on communication mode.
	 */
	@Deprecated
	public void setPasswordWrite(byte [] password);

	public void setPasswordWrite(byte [] password,byte option);
	
	@Deprecated
	public void setPasswordRead(byte password[]);

	public void setPasswordRead(byte password[],byte option);
	
	@Deprecated
	public void writePasswordRead(byte [] password);
	
	public void writePasswordRead(byte [] password,byte option);
	
	@Deprecated
	public void lockPasswordRead();

	public void lockPasswordRead(byte option);
	
	@Deprecated
	public void writePasswordWrite(byte []password);

	public void writePasswordWrite(byte []password,byte option);
	
	@Deprecated
	public void lockPasswordWrite();

	public void lockPasswordWrite(byte option);
	
	/**
	 * Privacy, destroy and EAS/AFI password calls are declared here with option overloads because
	 * this interface extends IICodeCommon rather than IICodeSCommon.
	 */
	@Deprecated
	public void setPasswordPrivacy(byte[] password);

	public void setPasswordPrivacy(byte[] password,byte options);
	
	@Deprecated
	public void lockPasswordPrivacy();

	public void lockPasswordPrivacy(byte  options);
	
	@Deprecated
	public void writePasswordPrivacy(byte[] password);

	public void writePasswordPrivacy(byte[] password, byte op);
	
	@Deprecated
	public void setPasswordDestroy(byte []password);

	public void setPasswordDestroy(byte []password,byte op);
	
	@Deprecated
	public void lockPasswordDestroy();

	public void lockPasswordDestroy(byte op);
	
	@Deprecated
	public void writePasswordDestroy(byte[] password);

	public void writePasswordDestroy(byte[] password,byte option);

	@Deprecated
	public void setPasswordEASAFI(byte[] password);

	public void setPasswordEASAFI(byte[] password, byte option);

	@Deprecated
	public void lockPasswordEASAFI();

	public void lockPasswordEASAFI(byte option);

	@Deprecated
	public void writePasswordEASAFI(byte[] password);

	public void writePasswordEASAFI(byte[] password, byte option);

	@Deprecated
	public byte[] passwordProtectAFI();

	public byte[] passwordProtectAFI(byte option);
	
	@Deprecated
	public void protectPage(byte pageAddress,byte protectionStatus);

	public void protectPage(byte pageAddress,byte protectionStatus,byte option);

	@Deprecated
	public byte[] lockPageProtectionCondition(byte pageAddress);

	public byte[] lockPageProtectionCondition(byte pageAddress,byte option);

	@Deprecated
	public void sixtyFourBitPasswordProtection();

	public void sixtyFourBitPasswordProtection(byte option);
	
	/**
	 * Unlike the SLI-S forms, enable privacy and destroy on this tag take the password as an
	 * argument.
	 */
	@Deprecated
	public byte[] enablePrivacy(byte[] password);

	public byte[] enablePrivacy(byte[] password,byte option);

	@Deprecated
	public byte[] destroy(byte[] password);

	public byte[] destroy(byte[] password,byte option);
	
}
