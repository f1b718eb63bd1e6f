package com.ralvelor.nfclib.icode;

/**
 * Interface which contains APIs for ICODE SLIX tag.
 *  
 */
public interface IICodeSLIX extends IICodeCommon{

	/**
	 * Sends the inventory read command.
	 * @param flags flags byte.
	 * @param afi value of the application family identifier.
	 * @param maskLength mask length.
	 * @param maskValue mask value.
	 * @param sessionRead
	 * @param ReadBlockCommman
	 */
	byte[] inventoryRead(byte flags, byte afi, byte maskLength,
			byte[] maskValue, byte sessionRead, 
			byte ReadBlockCommman);

	/**
	 * Sends the fast inventory read command.
	 * @param flags flags byte.
	 * @param afi value of the application family identifier.
	 * @param maskLength mask length.
	 * @param maskValue mask value.
	 * @param sessionRead
	 * @param ReadBlockCommman
	 */
	byte[] fastInventoryRead(byte flags, byte afi, byte maskLength,
			byte[] maskValue, byte sessionRead, 
			byte ReadBlockCommman);

	/**
	 * This method is provided as a part of IICodeSLIX. This is used to get the security 
	 * status of multiple blocks.
	 * @param option option value.
	 * @param firstBlockNumber start address.
	 * @param btCount number of blocks to fetch the security status.
	 * @return Security status for the block range.
	 */
	byte[] getMultipleBlockSecurityStatus(byte option, int firstBlockNumber, int btCount);
	
	/**
	 * This method is provided as a part of IICodeSLIX. This is used to read multiple blocks
	 * from the Tag.
	 * @param cmd option value.
	 * @param firstBlockNumber start address.
	 * @param btCount number of blocks to read.
	 * @return Blocks read value.
	 */
	byte[] readMultipleBlocks(byte cmd, int firstBlockNumber, 
			int btCount);
	

	/**
	 * Sets the EAS/AFI password.
	 * 
	 * @param password Password.
	 * 
	 */
	@Deprecated
	void setPasswordEASAFI(byte[] password);
	
	/**
	 * Sets the EAS/AFI password.
	 * 
	 * @param password Password.
	 * @param option option which depends on communication mode
	 * 
	 */
	void setPasswordEASAFI(byte[] password, byte option);
	
	/**
	 * Writes the EAS/AFI password.
	 * @param password The password to be set.
	 * @param option option which depends on communication mode
	 */
	void writePasswordEASAFI(byte[] password, byte option);

	/**
	 * Writes the EAS/AFI password.
	 * @param password The password to be set.
	 */
	@Deprecated
	void writePasswordEASAFI(byte[] password);

	/**
	 * This method is provided as a part of IICodeSLIX to support lock of EAS/AFI password.
	 */
	@Deprecated
	void lockPasswordEASAFI();
	/**
	 * This method is provided as a part of IICodeSLIX to support lock of EAS/AFI password.
	 * @param option option which depends on communication mode
	 */
	void lockPasswordEASAFI(byte option);
	

	/**
	 * This method is provided as a part of SLIX. Password protect for AFI
	 * is used for password protecting the AFI.
	 * 
	 * @return
	 */
	@Deprecated
	byte[] passwordProtectAFI();
	/**
	 * This method is provided as a part of SLIX. Password protect for AFI
	 * is used for password protecting the AFI.
	 * 
	 * @param option option which depends on communication mode
	 * @return
	 */
	byte[] passwordProtectAFI(byte option);
}
