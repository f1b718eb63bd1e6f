package com.ralvelor.nfclib.classic;

import android.nfc.tech.MifareClassic;

import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.license.LicenseManager;
import com.ralvelor.nfclib.crypto.CharPermuter;

/**
 * <code>ClassicFactory</code> is a wrapper class to get Classic card instance
 */
public class ClassicFactory {

	private static long cipherKey;
	private static ClassicFactory instance = null;

	static {
		initConstants();
	}

	private ClassicFactory(){
		
	}
	
	public static synchronized ClassicFactory getInstance() {
		if(!LicenseManager.isLicenseValid()) {
			throw new NxpNfcLibException(decodeString("").intern());
		}
		if(instance == null){
			instance = new ClassicFactory();
		}
		return instance;
	}
	
	/**
	 * This method return the instance of Mifare Classic
	 * 
	 * @param mifClssc
	 * the android Classic Tag Object representating the discovered classic tag.
	 * @return the instance of Mifare Classic
	 */
	public IMFClassic getClassic(MifareClassic mifClssc) {
		if(!LicenseManager.isClassicAllowed()){
			throw new RuntimeException(decodeString("").intern());
		}
		IMFClassic classic = new MFClassic(mifClssc);
		return classic;
	}
	/**
	 * This method return the instance of Mifare Classic
	 * 
	 * @param mifClssc
	 * the android Classic Tag Object representating the discovered classic tag.
	 * @return the instance of Mifare Classic Ev1
	 */
	public IMFClassicEV1 getClassicEV1(MifareClassic mifClssc){
		if(!LicenseManager.isClassicAllowed()){
			throw new RuntimeException(decodeString("").intern());
		}
		IMFClassicEV1 classicEV1 = new MFClassicEV1(mifClssc);
		return classicEV1;
	}

	// Decodes an obfuscated string constant; the first four decoded chars are a header.
	private static String decodeString(String str) {
		Object obj = str;
		if (str != null) {
			obj = str.toCharArray();
		}
		char[] encoded = (char[]) obj;
		char[] decoded = CharPermuter.permute(cipherKey, encoded);
		for (int i = 4; i < decoded.length; i++) {
			decoded[i] = (char) (decoded[i] ^ decoded[i % 4] ^ (i - 4) * cipherKey);
		}
		return new String(decoded, 4, decoded.length - 4);
	}

	static void initConstants() {
		cipherKey = 8606900703228504816L;
	}
}
