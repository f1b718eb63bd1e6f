package com.ralvelor.nfclib.icode;

/**
 * Interface which contains APIs for ICODE SLIX-L tag.
 * 
 */
public interface IICodeSLIXL extends IICodeLCommon {

	/**
	 * This method is provided as a part of SLIX-L. Destroy is used to permanently
	 * put the tag to destroy state.
	 * 
	 * @param currentPassword
	 * @return
	 */
	byte[] destroy(byte[] currentPassword);
	
	/**
	 * This method is provided as a part of SLIX-L. Enable privacy is used to transfer
	 * the tag to  Privacy mode.
	 * 
	 * @param privacyPassword
	 * @return
	 */
	byte[] enablePrivacy(byte[] privacyPassword);
	
	/**
	 * This method is provided as a part of SLIX-L. Password protect for AFI
	 * is used for password protecting the AFI.
	 * 
	 * @return
	 */
	byte[] passwordProtectAfi();

}
