package com.ralvelor.nfclib.icode;

/**
 * Interface which contains APIs which are applicable for ICODE SLI-S and
 * SLIX-S tags.
 * 
 * This interface is extended by the interface which represents the tag.
 * 
 */
public interface IICodeSCommon extends IICodeLCommon {

	/**
	 * Sets the read password.
	 * 
	 * @param password Password.
	 */
	@Deprecated
	void setPasswordRead(byte[] password);

	/**
	 * Sets the read password.
	 * 
	 * @param password Password.
	 * @param option option which depends on communication mode
	 */
	public void setPasswordRead(byte[] password, byte option);

	/**
	 * Sets the write password.
	 * 
	 * @param password Password.
	 * 
	 */
	@Deprecated
	void setPasswordWrite(byte[] password);

	/**
	 * Sets the write password.
	 * 
	 * @param password Password.
	 * @param option option which depends on communication mode
	 * 
	 */
	public void setPasswordWrite(byte[] password, byte option);

	/**
	 * Sets the privacy password.
	 * 
	 * @param password Password.
	 */
	@Override
	void setPasswordPrivacy(byte[] password);

	/**
	 * Sets the destroy password.
	 * 
	 * @param password Password.
	 */
	@Override
	void setPasswordDestroy(byte[] password);

	/**
	 * Sets the EAS/AFI password.
	 * 
	 * @param password Password.
	 */
	@Override
	void setPasswordEASAFI(byte[] password);

	/**
	 * Locks the read password.
	 * @param option option which depends on communication mode
	 */
	void lockPasswordRead(byte option);

	/**
	 * Locks the read password.
	 */
	@Deprecated
	void lockPasswordRead();

	/**
	 * Locks the write password.
	 * @param option option which depends on communication mode
	 */
	void lockPasswordWrite(byte option);

	/**
	 * Locks the write password.
	 */
	@Deprecated
	void lockPasswordWrite();

	/**
	 * Writes the write password.
	 * @param password The password to be set.
	 * @param option option which depends on communication mode
	 */
	void writePasswordWrite(byte[] password, byte option);

	/**
	 * Writes the write password.
	 * @param password The password to be set.
	 */
	@Deprecated
	void writePasswordWrite(byte[] password);

	/**
	 * Writes the read password.
	 * @param password The password to be set.
	 * @param option option which depends on communication mode
	 */
	void writePasswordRead(byte[] password, byte option);

	/**
	 * Writes the read password.
	 * @param password The password to be set.
	 */
	@Deprecated
	void writePasswordRead(byte[] password);

	/**
	 * Locks the destroy password.
	 */
	@Override
	void lockPasswordDestroy();

	/**
	 * Locks the privacy password.
	 */
	@Override
	void lockPasswordPrivacy();

	/**
	 * Locks the EAS/AFI password.
	 */
	@Override
	void lockPasswordEASAFI();

	/**
	 * Writes the destroy password.
	 * @param password The password to be set.
	 */
	@Override
	void writePasswordDestroy(byte[] password);

	/**
	 * Writes the EAS/AFI password.
	 * @param password The password to be set.
	 */
	@Override
	void writePasswordEASAFI(byte[] password);

	/**
	 * Writes the privacy password.
	 * @param password The password to be set.
	 */
	@Override
	void writePasswordPrivacy(byte[] password);

	/**
	 * Gets the protection status of multiple blocks.
	 * @param firstBlockNumber start address.
	 * @param btCount number of blocks to fetch the protection status.
	 * @return Protection status for the block range.
	 */
	@Deprecated
	byte[] getMultipleBlockProtectionStatus(int firstBlockNumber, int btCount);

	/**
	 * Gets the protection status of multiple blocks.
	 * @param firstBlockNumber start address.
	 * @param btCount number of blocks to fetch the protection status.
	 * @param option option value.
	 * 
	 * @return Protection status for the block range. 
	 */
	byte[] getMultipleBlockProtectionStatus(int firstBlockNumber, int btCount, byte option);

	/**
	 * Protects a page.
	 * @param pageAddress page address.
	 * @param protectionStatus protection status.
	 */
	@Deprecated
	void protectPage(byte pageAddress, byte protectionStatus);

	/**
	 * Protects a page.
	 * @param pageAddress page address.
	 * @param protectionStatus protection status.
	 * @param option option which depends on communication mode
	 */
	void protectPage(byte pageAddress, byte protectionStatus, byte option);

	/**
	 * Locks the protection condition of a page.
	 * @param pageAddress page address.
	 */
	@Deprecated
	byte[] lockPageProtectionCondition(byte pageAddress);

	/**
	 * Locks the protection condition of a page.
	 * @param pageAddress page address.
	 * @param option option which depends on communication mode
	 */
	byte[] lockPageProtectionCondition(byte pageAddress, byte option);

	/**
	 * Enables 64-bit password protection.
	 */
	@Deprecated
	void sixtyFourBitPasswordProtection();

	/**
	 * Enables 64-bit password protection.
	 * @param option option which depends on communication mode
	 */
	void sixtyFourBitPasswordProtection(byte option);
}
