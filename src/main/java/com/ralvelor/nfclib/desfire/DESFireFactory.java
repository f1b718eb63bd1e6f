package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.license.LicenseManager;

import java.util.Arrays;

public class DESFireFactory {
	
	/** Key used by decryptString. */
	private static long decryptKey;
	/** Second state counter; its parity selects between equivalent and trap branches. */
	private static int branchState;
	/** Encrypted characters read by decryptString. */
	private static char[] encryptedChars;
	private final static byte[] NTAG413_VERSION;
	/** Factory instance. */
	private static DESFireFactory instance;
	/** First state counter; its parity selects between equivalent and trap branches. */
	private static int controlState;
	
	static {
		controlState = 1;
		initDecryptData();
		NTAG413_VERSION = new byte[] {};
		instance = null;
		controlState = (branchState + 23) % 128;
	}
	
	/** Singleton class. */
	DESFireFactory() {
	}
	
	/**
	 * This method returns the handle of the existing instance of DESFireFactory class.
	 * If the instance is not already present, a new instance is created and than that is returned.
	 * Throws NxpNfcLibException if the license is not valid.
	 * 
	 * @return an object reference of DESFireFactory
	 */
	public static DESFireFactory getInstance() {
		controlState = (branchState + 121) % 128;
		if(!LicenseManager.isLicenseValid()) {
			throw new NxpNfcLibException(decryptString('\ub27e', 71, 0).intern());
		}
		if (instance == null) {
			instance = new DESFireFactory();
			return instance;
		}
		controlState = (branchState + 93) % 128;
		return instance;
	}
	
	/**
	 * This method returns DESFireEV1 object.<BR/>
	 * 
	 * @param customModules   modules required for DESFireEV1
	 * @return   returns DESFireEV1 object or null if customModules is null
	 */
	public IDESFireEV1 getDESFire(CustomModules customModules) {
		branchState = (controlState + 11) % 128;
		if(customModules != null) {
			if(!LicenseManager.isDESFireEV1Allowed()) {
				throw new NxpNfcLibException(decryptString('\uef0e', 34, 71).intern());
			}
			DESFireEV1 desFire = new DESFireEV1(customModules);
			controlState = (branchState + 73) % 128;
			return desFire;
		}
		return null;
	}
	
	
	/**
	 * Returns an object of IDESFireEV1PredictableChallenge
	 * @param customModules  object of CustomModules 
	 * @return   returns IDESFireEV1PredictableChallenge instance or null if customModules is null
	 */
	public IDESFireEV1PredictableChallenge getDESFireEV1PredictableChallenge(CustomModules customModules) {
		if(customModules == null){
			int code = branchState + 57;
			int state = code % 128;
			controlState = state;
			if(code % 2 == 0) {
				int length = ((Object[]) null).length;
			}
			state += 99;
			branchState = state % 128;
			if(state % 2 != 0) {
				int length = 85 / 0;
			}
			return null;
		}
		if(!LicenseManager.isDESFireEV1Allowed()) {
			throw new NxpNfcLibException(decryptString('\uef0e', 34, 71).intern());
		}
		return new DESFireEV1PredictableChallenge(customModules);
	}


	/**
	 * This method returns DESFireEV2 object.<BR/>
	 * 
	 * @param customModules   modules required for DESFireEV2
	 * @return   DESFireEV2 object or null if customModules is null
	 */
	public IDESFireEV2 getDESFireEV2(CustomModules customModules) {
		if(customModules != null) {
			if(!LicenseManager.isDESFireEV2Allowed()) {
				throw new NxpNfcLibException(decryptString('\u1e5c', 34, 105).intern());
			}
			DESFireEV2 desFire = new DESFireEV2(customModules);
			branchState = (controlState + 123) % 128;
			return desFire;
		}
		int code = branchState + 95;
		controlState = code % 128;
		if(code % 2 != 0) {
			return null;
		}
		int length = ((Object[]) null).length;
		return null;
	}
	
	/**
	 * This method returns DESFireEV3 object.<BR/>
	 * 
	 * @param customModules   modules required for DESFireEV3
	 * @return   DESFireEV3 object or null if customModules is null
	 */
	public IDESFireEV3 getDESFireEV3(CustomModules customModules) {
		controlState = (branchState + 81) % 128;
		if(customModules == null) {
			return null;
		}
		if(!LicenseManager.isDESFireEV2Allowed()) {
			throw new NxpNfcLibException(decryptString('\u1e5c', 34, 105).intern());
		}
		DESFireEV3 desFire = new DESFireEV3(customModules);
		controlState = (branchState + 103) % 128;
		return desFire;
	}

	/**
	 * This method returns DESFireEV3C object.<BR/>
	 * 
	 * @param customModules   modules required for DESFireEV3C
	 * @return   DESFireEV3C object or null if customModules is null
	 */
	public IDESFireEV3C getDESFireEV3C(CustomModules customModules) {
		int code = branchState + 115;
		int state = code % 128;
		controlState = state;
		if(customModules == null) {
			state += 47;
			branchState = state % 128;
			return null;
		}
		if(!LicenseManager.isDESFireEV2Allowed()) {
			throw new NxpNfcLibException(decryptString('\u1e5c', 34, 105).intern());
		}
		DESFireEV3C desFire = new DESFireEV3C(customModules);
		controlState = (branchState + 89) % 128;
		return desFire;
	}

	/** 
	 * This method returns null, if customModules is null. Else, will return NTag413DNA object
	 * @param customModules
	 * @return  an INTag413DNA instance
	 */
	public INTag413DNA getNTag413DNA(CustomModules customModules){
		int state = branchState;
		controlState = (state + 75) % 128;
		if(customModules == null){
			state += 41;
			controlState = state % 128;
			return null;
		}
		if(!LicenseManager.isNtagAllowed()){
			throw new NxpNfcLibException(decryptString('\0', 34, 139).intern());
		}
		return new NTag413DNA(customModules);
	}
	
	
	/** 
	 * This method returns a MIFAREIdentity object
	 * @param customModules
	 * @return  an IMIFAREIdentity instance
	 */
	public IMIFAREIdentity getMIFAREIdentity(CustomModules customModules){
		MIFAREIdentity mIFAREIdentity=new MIFAREIdentity(customModules);
		controlState = (branchState + 75) % 128;
		return mIFAREIdentity;
	}
	
	
	/**
	 * This method returns DESFireLight obj.<BR/>
	 * 
	 * @param customModules  modules required for DESFireLight
	 * @return   DESFireLight object
	 */
	public IDESFireLight getDESFireLight(CustomModules customModules) {
		DESFireLightImpl dESFireLightImpl=new DESFireLightImpl(customModules);
		branchState = (controlState + 33) % 128;
		return dESFireLightImpl;
	}
	
	
	/** 
	 * Creates a NTAG424DNA object
	 * @param customModules an object of CustomModules 
	 * @return  an INTAG424DNA instance or null if customModules is null
	 */
	public INTAG424DNA getNTAG424DNA(CustomModules customModules){
		int code = branchState + 77;
		int state = code % 128;
		controlState = state;
		if(customModules == null){
			state += 69;
			branchState = state % 128;
			if(state % 2 != 0){
				int kk = 14 / 0;
			}
			return null;
		}
		if(!LicenseManager.isNtagAllowed()){
			throw new NxpNfcLibException(decryptString('\u8e6b', 34, 173).intern());
		}
		NTAG424DNAImpl nTAG424DNAImpl=new NTAG424DNAImpl(customModules);
		branchState = (controlState + 99) % 128;
		return nTAG424DNAImpl;
	}

	/** 
	 * Creates a NTAG424DNA Tag Tamper object
	 * @param customModules an object of CustomModules 
	 * @return  an INTAG424DNATT instance or null if customModules is null
	 */
	public INTAG424DNATT getNTAG424DNATT(CustomModules customModules){
		boolean check = customModules == null;
		if(!check){
			if(!LicenseManager.isNtagAllowed()){
				throw new NxpNfcLibException(decryptString('\ua6fd', 37, 207).intern());
			}
			NTAG424DNATTImpl nTAG424DNATTImpl=new NTAG424DNATTImpl(customModules);
			int code = controlState + 87;
			branchState = code % 128;
			if(code % 2 != 0){
				int length = ((Object[]) null).length;
			}
			return nTAG424DNATTImpl;
		}
		int code = controlState + 87;
		branchState = code % 128;
		return null;
	}
	
	/**
	 * Method for checking whether card is DESFireEV1 card or not.
	 * @param customModules
	 * @return  boolean to identify if card is DESFirecard
	 */

	public boolean isCardDESFireEV1(CustomModules customModules){
		
		final byte[] versionData = getVersionFromDESFireCard(customModules, CardType.DESFireEV1);
		if(null != versionData){
			if(versionData.length == 28 && versionData[0] == 0x04){
				int code = branchState + 73;
				controlState = code % 128;
				boolean result = code % 2 == 0 ? versionData[5] == 0 : versionData[3] == 1;
				return result && versionData[1] == 1;
			}
			branchState = (controlState + 107) % 128;
			return false;
		}
		branchState = (controlState + 121) % 128;
		return false;
	}

	/**
	 * Method for checking whether card is DESFireEV2 card or not.
	 * @param customModules
	 * @return  boolean to identify if card is DESFirecard
	 */

	public boolean isCardDESFireEV2(CustomModules customModules){
		final byte[] versionData = getVersionFromDESFireCard(customModules, CardType.DESFireEV2);
		if(null == versionData){
			return false;
		}
		if(versionData.length == 28) {
			int state = branchState;
			int code = state + 15;
			controlState = code % 128;
			if(code % 2 == 0 ? versionData[0] == 2 : versionData[0] == 4) {
				controlState = (state + 85) % 128;
				if(versionData[3] == 18) {
					state += 17;
					controlState = state % 128;
					return true;
				}
				return false;
			}
		}
		int code = controlState + 85;
		branchState = code % 128;
		if(code % 2 != 0) {
			int length = ((Object[]) null).length;
		}
		return false;
	}
	


	public boolean isCardNTag413DNA(CustomModules customModules)  {
		controlState = (branchState + 7) % 128;
		final byte[] versionData = getVersionFromNTag413Card(customModules);
		if(null == versionData){
			int code = controlState + 35;
			int state = code % 128;
			branchState = state;
			code = state + 13;
			controlState = code % 128;
			if(code % 2 == 0){
				int[] kk = null;
				++kk[0];
			}
			return false;
		}
		if(versionData.length < 7){
			int code = branchState + 77;
			controlState = code % 128;
			if(code % 2 == 0){
				int length = 98 / 0;
			}
			return false;
		}
		byte[] cardData = Arrays.copyOf(versionData, 7);
		return Arrays.equals(cardData, NTAG413_VERSION);
	}

	private byte[] getVersionFromNTag413Card(CustomModules customModules) {
		byte[] versionData = new byte[0];
		final IDESFireEV1 desFire = new DESFireEV2(customModules);
		try {
			versionData = desFire.getVersion();
			if(versionData.length < 3) {
				controlState = (branchState + 17) % 128;
				customModules.getLogger().log(ILogger.LogLevel.DEBUG, "", decryptString('\u5216', 27, 244).intern());
				desFire.getReader().close();
				desFire.getReader().connect();
				desFire.setCommandSet(IDESFireEV1.CommandSet.ISO);
				versionData = desFire.getVersion();
			}
		} catch (Exception e) {
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "", e.getMessage(), e);
		}

		if(versionData.length <= 3) {
			branchState = (controlState + 65) % 128;
			try {
				customModules.getLogger().log(ILogger.LogLevel.DEBUG, "", decryptString('\0', 27, 271).intern());
				desFire.getReader().close();
				desFire.getReader().connect();
				desFire.setCommandSet(IDESFireEV1.CommandSet.ISO);
				versionData = desFire.getVersion();
				branchState = (controlState + 97) % 128;
			} catch (Exception e) {
				customModules.getLogger().log(ILogger.LogLevel.DEBUG, "", e.getMessage(), e);
			}
		}

		try {
			if (desFire.getReader().isConnected()) {
				desFire.getReader().close();
			}
		} catch (Exception e) {
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "", e.getMessage(), e);
		}

		return versionData;
	}
	
	private byte[] getVersionFromDESFireCard(CustomModules customModules, CardType cardType) {
		int code = controlState + 85;
		branchState = code % 128;
		IDESFireEV1 desFire = null;
		byte[] versionData = new byte[0];
		
		if(CardType.DESFireEV1 == cardType) {
			if(LicenseManager.isDESFireEV1Allowed()) {
				desFire = new DESFireEV1(customModules);
			} else {
				throw new NxpNfcLibException(decryptString('\uef0e', 34, 71).intern());
			}
		} else if(CardType.DESFireEV2 == cardType) {
			code = controlState + 11;
			branchState = code % 128;
			boolean allowed;
			if(code % 2 != 0){
				allowed = LicenseManager.isDESFireEV2Allowed();
				int length = ((Object[]) null).length;
			} else {
				allowed = LicenseManager.isDESFireEV2Allowed();
			}
			if(allowed) {
				desFire = new DESFireEV2(customModules);
			} else {
				throw new NxpNfcLibException(decryptString('\u1e5c', 34, 105).intern());
			}
		} else if(CardType.NTag413DNA == cardType) {
			desFire = new DESFireEV2(customModules);
		}
		
		if(null != desFire) {
			try {
				versionData = desFire.getVersion();

				if(versionData.length < 3) {
					customModules.getLogger().log(ILogger.LogLevel.DEBUG, "", decryptString('\u5216', 27, 244).intern());
					desFire.getReader().close();
					desFire.getReader().connect();
					desFire.setCommandSet(IDESFireEV1.CommandSet.ISO);
					versionData = desFire.getVersion();
				}
			} catch (Exception e) {
				customModules.getLogger().log(ILogger.LogLevel.DEBUG, "", e.getMessage(), e);
			}
		}

		if(versionData.length <= 3) {
			code = controlState + 35;
			branchState = code % 128;
			try {
				if(code % 2 != 0){
					customModules.getLogger().log(ILogger.LogLevel.DEBUG, "", decryptString('\0', 22, 32212).intern());
				} else {
					customModules.getLogger().log(ILogger.LogLevel.DEBUG, "", decryptString('\0', 27, 271).intern());
				}
				if(null == desFire) {
					return versionData;
				}
				
				desFire.getReader().close();
				desFire.getReader().connect();
				desFire.setCommandSet(IDESFireEV1.CommandSet.ISO);
				versionData = desFire.getVersion();
			} catch (Exception e) {
				customModules.getLogger().log(ILogger.LogLevel.DEBUG, "", e.getMessage(), e);
			}
		}

		return versionData;
	}

	/**
	 * This method returns true, if card is MifareIdentity type. Else, returns false.
	 * @param customModules
	 * @return  true if MIFAREIDENTITY
	 */

	public boolean isCardMIFAREIdentity(CustomModules customModules){
		final IMIFAREIdentity mIFAREIdentity  = new MIFAREIdentity(customModules);
				try {
					mIFAREIdentity.getReader().close();
					mIFAREIdentity.getReader().connect();
					final byte[] fciData = mIFAREIdentity.selectMIFAREIdentityAppAndReturnFCI();
					if(null == fciData || fciData.length <= 0) {
						mIFAREIdentity.getReader().close();
						controlState = (branchState + 83) % 128;
						return false;
					}
					if(0xAA == (fciData[0]&0xFF)) {
						return false;
					}
					int code = branchState + 11;
					controlState = code % 128;
					final boolean c1Type = code % 2 == 0 ? (fciData[2] ^ 0x2126) == 13423 : (fciData[2]&0xFF) == 0xC1;
					if(!c1Type && (fciData[2]&0xFF) != 0xC2) {
						return false;
					}
					MIFAREIdentityUtility mifareIdentityUtility=MIFAREIdentityUtility.getInstance();
					if(!mifareIdentityUtility.getFCIInfoObjectForC1Type(fciData).getIdentityType()
							.contains(decryptString('\u2fa3', 15, 298).intern())) {
						return false;
					}
					controlState = (branchState + 95) % 128;
					mIFAREIdentity.getReader().close();
					return true;
				} catch (Exception e) {
					customModules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString('\uf601', 11, 313).intern(),
							decryptString('\0', 18, 324).intern() + e.getMessage());
					mIFAREIdentity.getReader().close();
				} finally {
							mIFAREIdentity.getReader().close();
				}
				mIFAREIdentity.getReader().close();
				return false;
	}
	

	/* Checks the version data for a DESFire EV3 card: 28 bytes, byte 0 is 4, byte 3 is 0x33 and byte 6 is 5 */
	
	public boolean isCardDESFireEV3(byte[] data){
		if(null != data) {
			int code = controlState + 33;
			int state = code % 128;
			branchState = state;
			if(data.length == 28 && data[0] == 4) {
				state += 95;
				int nextState = state % 128;
				controlState = nextState;
				boolean typeMatches = state % 2 == 0 ? data[1] == 0 : data[1] == 1;
				if(typeMatches && (data[2] == 1 || data[2] == 2) && data[3] == 51 && data[6] == 5) {
					nextState += 89;
					int lastState = nextState % 128;
					branchState = lastState;
					controlState = (lastState + 119) % 128;
					return true;
				}
			}
		}
		return false;
	}

	/* Checks the version data for a DESFire EV3C card: 28 bytes, byte 3 is 0x33 and byte 6 is 4 */

	public boolean isCardDESFireEV3C(byte[] data){
		boolean result = false;
		if(data != null && data.length == 28) {
			int state = controlState;
			int code = state + 31;
			branchState = code % 128;
			if((code % 2 != 0 ? data[1] == 4 : data[0] == 4) && data[1] == 1) {
				code = state + 59;
				branchState = code % 128;
				if(((code % 2 == 0 ? data[2] == 1 : data[2] == 0) || data[2] == 2) && data[3] == 51) {
					branchState = (state + 47) % 128;
					if(data[6] == 4) {
						state += 47;
						branchState = state % 128;
						if(state % 2 == 0) {
							result = true;
						}
					}
				}
			}
		}
		return result;
	}
	
	private static String decryptString(char key, int stringLen,int len) {
		int code = controlState + 39;
		branchState = code % 128;
		char[] decryptedChar = new char[stringLen];
		int counter = code % 2 != 0 ? 1 : 0;
		
		while(counter < stringLen) {
			controlState = (branchState + 105) % 128;
			decryptedChar[counter]=(char)(int)(DESFireFactory.encryptedChars[len+counter]^counter*DESFireFactory.decryptKey^key);
			counter++;
		}
		String decryptedString = new String(decryptedChar);
		code = branchState + 83;
		controlState = code % 128;
		if(code % 2 == 0){
			int length = ((Object[]) null).length;
		}
		return decryptedString;
	}
	static void initDecryptData(){
		encryptedChars =	new char[]{

	};

		decryptKey		=	-4665678594090496474L;
		
	}

	
}
