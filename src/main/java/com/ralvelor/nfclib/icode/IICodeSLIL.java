package com.ralvelor.nfclib.icode;

/**
 * Interface which contains APIs for ICODE SLI-L tag.
 * 
 */
public interface IICodeSLIL extends IICodeLCommon{

	/**
	 * Enable privacy is used to transfer the tag to privacy mode.
	 * @see #enablePrivacy(byte)
	 */
	@Deprecated
	byte[] enablePrivacy();

	/**
	 * This method is provided as a part of IICodeSLIL. Enable privacy is used to transfer
	 * the tag to  privacy mode.
	 * 
	 * @param options option which depends on communication mode
	 * @return
	 */	
	byte[] enablePrivacy(byte options);
	/**
	 * This method is provided as a part of IICodeSLIL. Destroy is used to permanently
	 * put the tag to destroy state.
	 * 
	 * @param options option which depends on communication mode
	 * @return
	 */	
	byte[] destroy(byte options);
	
	/**
	 * This method is provided as a part of IICodeSLIL. Destroy is used to permanently
	 * put the tag to destroy state.
	 * 
	 * @return
	 */
	@Deprecated
	byte[] destroy();
}
