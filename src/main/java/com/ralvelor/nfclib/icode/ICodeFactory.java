package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.license.LicenseManager;

/**
 * @class	ICodeFactory
 * @brief	This class is responsible to provide any ICode type instance that is
 * requested by the user of the stack
 * */
public class ICodeFactory {

    /**
     * Single instance of this class
     */
	private static ICodeFactory instance = null;

    /**
     * Private constructor
     */
	private ICodeFactory(){}

    /**
     * This method returns the single instance of this class
     * @return this		Single instance of this class
     */
	public static ICodeFactory getInstance() {
		if (LicenseManager.isLicenseValid())
		{
			if (instance == null)
				instance = new ICodeFactory();
		} else
		{
			throw new NxpNfcLibException(decodeString('\u01ce', 0, 71).intern());
		}
		return instance;
	}


	//######Extract if the tag is ICode Type
	//######Extract the ICode Type

	/**
	 * This method checks if the protocol detected by the protocol detector instance
	 * is of type ICode
	 * @param protocolDetails Protocol detector instance
	 * @return true			If the protocol is of type ICode
	 */
	public static boolean isICODE(ProtocolDetails protocolDetails) {
		if(protocolDetails == null)
			return false;

		byte uid[] = protocolDetails.uid;
		if (uid.length != 8)
			return false;
		else if (uid[6] != 0x04 || uid[7] != (byte)0xE0)
			return false;

		return true;
	}

	/**
	 * This method returns the CardType as ICode for the passes protocol
	 * details.
	 * @param customModules
	 * @return CardType
	 */
	public CardType getICodeType(CustomModules customModules) {
		CardType cardType = resolveCardType(customModules);
		return cardType;
	}

	/**
	 * Following are the list of API's available to the user of this stack to
	 * instantiate the ICode type he wants.
	 * Caller is expected to pass appropriate {@link CustomModules} when invoking the below APIs
	 * 
	 * <ol>
	 * <li> getICodeDNA
	 * <li> getICodeSLIX
	 * <li> getICodeSLIX2
	 * <li> getICodeSLI
	 * <li> getICodeSLIXS
	 * <li> getICodeSLIS
	 * <li> getICodeSLIXL
	 * <li> getICodeSLIL
	 * </ol>
	 * */


	/**
	 * This API returns an ICode DNA instance
	 * @param customModules	Implementation of {@link CustomModules} modRef
	 * 
	 * @return IICodeDNA instance
	 */
	public IICodeDNA getICodeDNA(CustomModules customModules) {
		return new ICodeDNA(customModules);
	}

	/**
	 * This API returns an ICode SLIX instance
	 * @param customModules	Implementation of {@link CustomModules} modRef
	 * 
	 * @return IICodeSLIX instance
	 */
	public IICodeSLIX getICodeSLIX(CustomModules customModules) {
		return new ICodeSLIX(customModules);
	}

	/**
	 * This API returns an ICode SLIX2 instance
	 * @param customModules	Implementation of {@link CustomModules} modRef
	 * 
	 * @return IICodeSLIX2 instance
	 */
	public IICodeSLIX2 getICodeSLIX2(CustomModules customModules) {
		return new ICodeSLIX2(customModules);
	}

	/**
	 * This API returns an ICode SLI instance
	 * @param customModules	Implementation of {@link CustomModules} modRef
	 * 
	 * @return IICodeSLI instance
	 */
	public IICodeSLI getICodeSLI(CustomModules customModules) {
		return new ICodeSLI(customModules);
	}

	/**
	 * This API returns an ICode SLIXS instance
	 * @param customModules	Implementation of {@link CustomModules} modRef
	 * 
	 * @return IICodeSLIXS instance
	 */
	public IICodeSLIXS getICodeSLIXS(CustomModules customModules) {
		return new ICodeSLIXS(customModules);
	}

	/**
	 * This API returns an ICode SLIS instance
	 * @param customModules	Implementation of {@link CustomModules} modRef
	 * 
	 * @return IICodeSLIS instance
	 */
	public IICodeSLIS getICodeSLIS(CustomModules customModules) {
		return new ICodeSLIS(customModules);
	}

	/**
	 * This API returns an ICode SLIXL instance
	 * @param customModules	Implementation of {@link CustomModules} modRef
	 * 
	 * @return IICodeSLIXL instance
	 */
	public IICodeSLIXL getICodeSLIXL(CustomModules customModules) {
		return new ICodeSLIXL(customModules);
	}

	/**
	 * This API returns an ICode SLIL instance
	 * @param customModules	Implementation of {@link CustomModules} modRef
	 * 
	 * @return IICodeSLIL instance
	 */
	public IICodeSLIL getICodeSLIL(CustomModules customModules) {
		return new ICodeSLIL(customModules);
	}


	//Helper Method
	
	/**
	 * This API is used to identify the Card Type from the protocol details
	 * @param customModules	{@link CustomModules} reference.
	 * @return	{@link CardType} instance.
	 */
	private CardType resolveCardType(CustomModules customModules) {

		byte uid[] = customModules.getTransceive().getReader().getProtocolDetails()
		.uid;

		if(uid.length > 0x04) {
			boolean isLInk = false, isBoost = false;

			customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\0', 71, 5).intern(),
					CustomModules.getUtility().dumpHex(uid, decodeString('\0', 76, 14).intern(),
							decodeString('\0', 90, 1).intern()));

			if((uid[0x04] & 0x010) != 0)
				isLInk = true;
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\uf34c', 91, 6).intern(),
					decodeString('\0', 90, 1).intern()+isLInk);

			if((uid[0x04] & 0x08) != 0)
				isBoost = true;
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\0', 97, 7).intern(),
					decodeString('\0', 90, 1).intern()+isBoost);

			if(isLInk && isBoost)
			{
				String productAndICTypeVer = decodeString('\0', 104, 1).intern();
				INTAG5Boost ntag5Boost = getNTAG5Boost(customModules);
				byte mNXPSystemInfo[] = ntag5Boost.getNXPSystemInfo((byte)0x02);
				String hexStr = CustomModules.getUtility().byteToHexString(mNXPSystemInfo);

				// The last two hex digits of the system info identify the NTAG 5 variant
				if(hexStr != null){
					int strSize =  hexStr.length();
					if(strSize == 14)
						productAndICTypeVer = hexStr.substring(strSize-2);
				}

				if(Integer.parseInt(productAndICTypeVer) == 0x14)
					return CardType.NTAG5Switch;
				else if(Integer.parseInt(productAndICTypeVer) == 0x3C)
					return CardType.NTAG5Link;
				else if(Integer.parseInt(productAndICTypeVer) == 0x40)
					return CardType.NTAG5Boost;
			}

			switch(uid[0x05]) {
			case 0x01:
				if(isLInk){
					if(isBoost)
						return CardType.ICodeDNA;
					else
						return CardType.ICodeSLIX;
				} else {
					if(isBoost)
						return CardType.ICodeSLIX2;
					else
						return CardType.ICodeSLI;
				}

			case 0x02:
				if(isLInk)
					return CardType.ICodeSLIXS;
				else
					return CardType.ICodeSLIS;

			case 0x03:
				if(isLInk)
					return CardType.ICodeSLIXL;
				else
					return CardType.ICodeSLIL;

				default:
					return CardType.UnknownCard;
			}
		} else {
			return CardType.UnknownCard;
		}

	}


	//Specific ICode tye extractor

	/**
	 * This API is used to check if the Card Type matches with ICode DNA
	 * @param customModules	Implementation of {@link CustomModules}
	 * @return isICodeDNA
	 */
	public boolean isTagICodeDNA(CustomModules customModules) {
		if(resolveCardType(customModules) == CardType.ICodeDNA)
			return true;
		else
			return false;
	}

	/**
	 * This API is used to check if the Card Type matches with ICode SLI
	 * @param customModules	Implementation of {@link CustomModules}
	 * @return isICodeSLI
	 */
	public boolean isTagICodeSLI(CustomModules customModules)
	{
		if (resolveCardType(customModules) == CardType.ICodeSLI)
			return true;
		else
			return false;
	}

	/**
	 * This API is used to check if the Card Type matches with ICode SLIS
	 * @param customModules	Implementation of {@link CustomModules}
	 * @return isICodeSLIS
	 */
	public boolean isTagICodeSLIS(CustomModules customModules)
	{
		if (resolveCardType(customModules) == CardType.ICodeSLIS)
			return true;
		else
			return false;
	}

	/**
	 * This API is used to check if the Card Type matches with ICode SLIL
	 * @param customModules	Implementation of {@link CustomModules}
	 * @return isICodeSLIL
	 */
	public boolean isTagICodeSLIL(CustomModules customModules)
	{
		if (resolveCardType(customModules) == CardType.ICodeSLIL)
			return true;
		else
			return false;
	}

	/**
	 * This API is used to check if the Card Type matches with ICode SLIX
	 * @param customModules	Implementation of {@link CustomModules}
	 * @return isICodeSLIX
	 */
	public boolean isTagICodeSLIX(CustomModules customModules)
	{
		if (resolveCardType(customModules) == CardType.ICodeSLIX)
			return true;
		else
			return false;
	}

	/**
	 * This API is used to check if the Card Type matches with ICode SLIXS
	 * @param customModules	Implementation of {@link CustomModules}
	 * @return isICodeSLIXS
	 */
	public boolean isTagICodeSLIXS(CustomModules customModules)
	{
		if (resolveCardType(customModules) == CardType.ICodeSLIXS)
			return true;
		else
			return false;
	}

	/**
	 * This API is used to check if the Card Type matches with ICode SLIXL
	 * @param customModules	Implementation of {@link CustomModules}
	 * @return isICodeSLIXL
	 */
	public boolean isTagICodeSLIXL(CustomModules customModules)
	{
		if (resolveCardType(customModules) == CardType.ICodeSLIXL)
			return true;
		else
			return false;
	}
	/**
	 * This API is used to check if the Card Type matches with ICode SLIX2
	 * @param customModules	Implementation of {@link CustomModules}
	 * @return isICodeSLIX2
	 */
	public boolean isTagICodeSLIX2(CustomModules customModules)
	{	
		if (resolveCardType(customModules) == CardType.ICodeSLIX2)
			return true;
		else
			return false;
	}

//######NTAG5 specific changes

	/**
	 * Following are the list of API's available to the user of this stack to
	 * instantiate the NTAG5 type he wants.
	 * <ol>
	 * <li> getNTAG5Boost
	 * <li> getNTAG5Link
	 * <li> getNTAG5Switch
	 * </ol>
	 * */

	/**
	 * This API returns the instance of NTAG5 Boost type based on
	 * {@link CustomModules} passed.
	 * @param customModules {@link CustomModules} reference
	 * 
	 * @return {@link INTAG5Boost} instance, null if customModules are not passed
	 */
	public INTAG5Boost getNTAG5Boost(CustomModules customModules) {

		if (customModules == null)
			return null;

		if(LicenseManager.isNtagAllowed())
			return new NTAG5BoostImpl(customModules);
		else
			throw new NxpNfcLibException(decodeString('\u16ac', 105, 37).intern());
	}

	/**
	 * This API returns the instance of NTAG5 Link type based on
	 * {@link CustomModules} passed.
	 * @param customModules {@link CustomModules} reference
	 * 
	 * @return {@link INTAG5Link} instance, null if customModules are not passed
	 */
	public INTAG5Link getNTAG5Link(CustomModules customModules) {

		if (customModules == null)
			return null;

		if(LicenseManager.isNtagAllowed())
			return new NTAG5LinkImpl(customModules);
		else
			throw new NxpNfcLibException(decodeString('\u6242', 142, 36).intern());
	}

	/**
	 * This API returns the instance of NTAG5 Switch type based on
	 * {@link CustomModules} passed.
	 * @param customModules {@link CustomModules} reference
	 * 
	 * @return {@link INTAG5Switch} instance, null if customModules are not passed
	 */
	public INTAG5Switch getNTAG5Switch(CustomModules customModules) {

		if (customModules == null)
			return null;

		if(LicenseManager.isNtagAllowed())
			return new NTAG5SwitchImpl(customModules);
		else
			throw new NxpNfcLibException(decodeString('\u362d', 178, 38).intern());
	}

	static {
		ICodeFactory.initialize();
		instance = null;
	}

	static void initialize() {
		encodedChars = new char[] {  };
		encodedKey = 151137968255777354L;
	}

	// Decodes a string from the encoded character table
	private static String decodeString(char key, int offset, int len) {
		char[] buf = new char[len];
		for (int i = 0; i < len; i++) {
			buf[i] = (char) (key ^ (encodedKey * i) ^ encodedChars[offset + i]);
		}

		String interned = new String(buf);

		return interned;
	}

	private static char[] encodedChars;
	private static long encodedKey;

}
