package com.ralvelor.nfclib.icode;

/**
 * Interface which contains APIs for ICODE SLI-S tag.
 * 
 */
public interface IICodeSLIS extends IICodeSCommon {
	
	/**
	 * Enable privacy is used to transfer the tag to privacy mode.
	 * @see #enablePrivacy(byte)
	 */
	@Deprecated
	byte[] enablePrivacy();

	/**
	 * This method is provided as a part of IICodeSLIS. Enable privacy is used to transfer
	 * the tag to  privacy mode.
	 * 
	 * @param options option which depends on communication mode
	 * @return
	 */	
	byte[] enablePrivacy(byte options);
	
	/**
	 * This method is provided as a part of IICodeSLIS. Destroy is used to permanently
	 * put the tag to destroy state.
	 * 
	 * @param options option which depends on communication mode
	 * @return
	 */	
	byte[] destroy(byte options);
	
	/**
	 * This method is provided as a part of IICodeSLIS. Destroy is used to permanently
	 * put the tag to destroy state.
	 * 
	 * @return
	 */
	@Deprecated
	byte[] destroy();
	
	
	/**
	 * Reads the EPC data.
	 * @param options option which depends on communication mode
	 * @return The EPC response received.
	 */
	byte[] readEPC(byte options);

	
}
