package com.ralvelor.nfclib.icode;

/**
 * Interface which contains APIs for ICODE SLIX-S tag.
 * 
 */
public interface IICodeSLIXS extends IICodeSCommon {

	/**
	 * This method is provided as a part of SLIX-S. Destroy is used to permanently
	 * put the tag to destroy state.
	 * 
	 * @param currentPassword current password
	 * @deprecated
	 * @return
	 */
	@Deprecated
	byte[] destroy(byte[] currentPassword);
	
	/**
	 * This method is provided as a part of SLIX-S. Destroy is used to permanently
	 * put the tag to destroy state.
	 * 
	 * @param currentPassword current password
	 * @param option option which depends on communication mode
	 * @return
	 */
	byte[] destroy(byte[] currentPassword, byte option);
	/**
	 * This method is provided as a part of SLIX-S. Enable privacy is used to transfer
	 * the tag to  Privacy mode.
	 * 
	 * @param privacyPassword
	 * @return
	 * @deprecated
	 */
	@Deprecated
	byte[] enablePrivacy(byte[] privacyPassword);
	
	/**
	 * This method is provided as a part of SLIX-S. Enable privacy is used to transfer
	 * the tag to  Privacy mode.
	 * 
	 * @param privacyPassword
	 * @param option option which depends on communication mode
	 * @return
	 */
	byte[] enablePrivacy(byte[] privacyPassword, byte option);
	
	/**
	 * Password protect for AFI is used for password protecting the AFI.
	 * 
	 * @return
	 * @deprecated
	 */
	@Deprecated
	byte[] passwordProtectAFI();
	
	/**
	 * Password protect for AFI is used for password protecting the AFI.
	 * 
	 * @param option option which depends on communication mode
	 * @return
	 */
	byte[] passwordProtectAFI(byte option);

}
