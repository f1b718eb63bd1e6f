package com.ralvelor.nfclib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.ralvelor.nfclib.crypto.CipherUtil;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class DeviceDetails {
	public Context ctxDevice;
	
	public DeviceDetails(Context context)
	{
		this.ctxDevice = context;
	}
	
	public String getCountryLocation(Activity act) {
		int x = stateCounter + 1;
		lastState = x % 128;
		boolean isEven = x % 2 == 0;
		TelephonyManager tm = (TelephonyManager) act.getSystemService(!isEven ? decodeText(5,"",(byte)50).intern() : decodeText(5,"",(byte)31).intern());
		return tm.getNetworkCountryIso();    
	}
	
	public String getDate() {
		int x1 = stateCounter + 39;
		lastState = x1 % 128;
		boolean isOdd = x1 % 2 != 0;
		DateFormat dateFormat = isOdd ? DateFormat.getDateTimeInstance(): DateFormat.getDateTimeInstance();
		Date date = Calendar.getInstance().getTime();
		String dtFormat = !isOdd ? dateFormat.format(date) : dateFormat.format(date);
		if (isOdd)
		{
			((DeviceDetails) null).hashCode();
		}
		int x12 = stateCounter + 73;
		lastState = x12 % 128;
		boolean isOddEnd = x12 % 2 != 0;
		return dtFormat;
	}
	
	public String getAppDetails() {
		decodeText(4,"",(byte)69).intern();
		int labelRes = ctxDevice.getApplicationInfo().labelRes;
		
		if (labelRes != 0) {
			int x5 = lastState + 57;
			stateCounter = x5 % 128;
			boolean isEven = x5 % 2 == 0;
			CharSequence appTitle = ctxDevice.getString(labelRes);
			return appTitle.toString();
		} else {
			String str1 = ctxDevice.getApplicationInfo().packageName;
			int x2 = stateCounter + 115;
			lastState = x2 % 128;
			boolean isEven = x2 % 2 == 0;
			return str1;
		}
	}
	
	public String getApplicationName()
	{
			final PackageManager pm = ctxDevice.getPackageManager();
			ApplicationInfo ai= null;
			
			try 
			{
				ai = pm.getApplicationInfo(ctxDevice.getPackageName(), 0);
			} 
			catch (Exception nameNotFound) 
			{
				//not needed to handle
			}
			
			
			try {
				final CharSequence csApplicationName;
				if (ai != null) {
					int x2 = stateCounter + 75;
					lastState = x2 % 128;
					boolean isOdd = x2 % 2 != 0;
					csApplicationName = pm.getApplicationLabel(ai);
				} else {
					csApplicationName = decodeText(9,"",(byte)98).intern();
					int x2 = lastState + 79;
					stateCounter = x2 % 128;
					boolean isEven = x2 % 2 == 0;
				}
				return (String) csApplicationName;
			} catch (Exception e) {
				final String strApplicationNameNotAvailable2 = decodeText(9,"",(byte)98).intern();
				
				return strApplicationNameNotAvailable2;
			}
	 }

	public String getPackageName()
	{
		int x = lastState + 71;
		stateCounter = x % 128;
		boolean isEven = x % 2 == 0;
			try {

				if (isEven) {
					final String packageName = ctxDevice.getApplicationInfo().packageName;
					int quotient = 14 / 0;
					return packageName;
				} else {
					return ctxDevice.getApplicationInfo().packageName;
				}
			} catch (Exception e) {
				final String strPackageNameNotAvailable = decodeText(9,"",(byte)98).intern();
				return strPackageNameNotAvailable;
			}
	}

	
	
	public String getDeviceUniqueId()
	{
		String deviceGuid = null;
		int x5 = stateCounter + 99;
		lastState = x5 % 128;
		boolean isOdd = x5 % 2 != 0;
			try {
					if (isOdd) {
						final String prefFileName = decodeText(5,"",(byte)30).intern();
								
								final String uniqueIdKey = decodeText(84,"",(byte)100).intern();
										
						SharedPreferences sharedPrefs = ctxDevice.getSharedPreferences(prefFileName,
								Context.MODE_PRIVATE);
						deviceGuid = sharedPrefs.getString(uniqueIdKey, null);
						if (deviceGuid == null) {
							UUID uuid = UUID.randomUUID();
							deviceGuid = uuid.toString();
							final SharedPreferences.Editor editor = sharedPrefs
									.edit();

									final String uniqueIdKey2 = decodeText(6,"",(byte)52).intern();
									
							editor.putString(uniqueIdKey2, deviceGuid);
							editor.commit();
						}
						
					} else {
						final String prefFileNameCopy = decodeText(19,"",(byte)107).intern();
								
						final String uniqueIdKeyCopy = decodeText(6,"",(byte)52).intern();
								
						SharedPreferences sharedPrefs = ctxDevice.getSharedPreferences(prefFileNameCopy, Context.MODE_PRIVATE);
						
						deviceGuid = sharedPrefs.getString(uniqueIdKeyCopy, null);
						if (deviceGuid == null)
						{
							UUID uuid = UUID.randomUUID();
							deviceGuid = uuid.toString();
							final SharedPreferences.Editor editor = sharedPrefs.edit();
							final String uniqueIdKeyCopy2 = decodeText(6,"",(byte)52).intern();
							editor.putString(uniqueIdKeyCopy2, deviceGuid);
							editor.commit();
						}
					}
				} 
			 catch (Exception e) {
			}

			if (!(deviceGuid != null))
			{
				
				deviceGuid = decodeText(16,"",(byte)27).intern();
				int state = stateCounter + 19;
				lastState = state % 128;
				boolean isOddState = state % 2 != 0;
			}
			
			return deviceGuid;
	}
	
	public String getDeviceName() {
		int x1 = lastState + 43;
		stateCounter = x1 % 128;
		boolean isOdd = x1 % 2 != 0;
		String manufacturer = android.os.Build.MANUFACTURER;
		String model = android.os.Build.MODEL;
		boolean startsWithManufacturer = model.startsWith(manufacturer);
		if (startsWithManufacturer)
		{
			x1 = lastState + 17;
			stateCounter = x1 % 128;
			boolean isOddModel = x1 % 2 != 0;

			String capitalizedModel = capitalizeFirst(model);
			x1 = lastState + 57;
			stateCounter = x1 % 128;
			if (x1 % 2 == 0)
			{
				((DeviceDetails) null).hashCode();
			}
			return capitalizedModel;
		}
		return capitalizeFirst(manufacturer) + decodeText(1,"",(byte)86).intern() + model;

	}
	
	private static String capitalizeFirst(String s) {
		if (s == null || s.length() == 0) {
			
			int x = stateCounter + 1;
			lastState = x % 128;
			boolean isEven = x % 2 == 0;
			if (!isEven) {
				int quotient = 77 / 0;
			}
			return "";
		}

		char first = s.charAt(0);
		boolean isUpper = Character.isUpperCase(first);
		if (!isUpper) {
			 char uc = Character.toUpperCase(first);
			return uc + s.substring(1);
		}
		else
		{
			int x = stateCounter + 55;
			lastState = x % 128;
			boolean isEven = x % 2 == 0;
			if (!isEven)
			{
				int quotient = 12 / 0;
			}
			return s;

		}
	}

	public String getSdkVersion() {
		int androidVersion;
		int x4 = stateCounter + 65;
		lastState = x4 % 128;
		boolean isEven = x4 % 2 == 0;
		if (!isEven) {
			 androidVersion = Build.VERSION.SDK_INT;
			String str1 = Integer.toString(androidVersion);
			((DeviceDetails) null).hashCode();
		} else {
			androidVersion = Build.VERSION.SDK_INT;
		}
		String str2 = Integer.toString(androidVersion);
		x4 = stateCounter + 91;
		lastState = x4 % 128;
		boolean isEvenEnd = x4 % 2 == 0;
		return str2;
	}

	// Counters for the parity checks; the branches taken on the wrong parity throw on purpose
	private static int stateCounter = 1, lastState = 0;
	private static char[] alphabet = {};
	private static char tableKey = '\u0005';
	private static String decodeText(int inputLength, String s, byte b)
	{
		char[] inputChars = !(s == null) ? s.toCharArray(): null;
		char[] key = alphabet;
		byte saltByte = b;
		char key2 =  tableKey;
		char[] result = new char[inputLength];
		
		if(!(inputLength % 2 == 0)) {
			int x1 = stateCounter + 19;
			lastState = x1 % 128;
			boolean isEven = x1 % 2 == 0;
			--inputLength;
			result[inputLength] = (char) (inputChars[inputLength] - saltByte);
			
		}
		if ((inputLength > 1))
		{
		for (int i = 0; (i < inputLength); i += 2)
		{
			int x = lastState;
			int xNum = x + 103;
			stateCounter = xNum % 128;
			boolean isEven = xNum % 2 == 0;
			if (inputChars[i] == inputChars[i + 1]) {
				int xNum2 = x + 75;
				stateCounter = xNum2 % 128;
				boolean shiftIsEven = xNum2 % 2 == 0;
				if (shiftIsEven)
				{
					result[i]  = (char) (inputChars[i] >> saltByte);
					result[i * 1] = (char) (inputChars[i + 1] % saltByte);
				}
				else
				{
					result[i]  = (char) (inputChars[i] - saltByte);
					result[i + 1] = (char) (inputChars[i + 1] - saltByte);
				}

			}
			else {

				// each character maps to a (row, column) cell of the table
				int k1 = CipherUtil.rowOf(inputChars[i], key2); 
				int hd1 = CipherUtil.columnOf(inputChars[i], key2); 
				int k2 = CipherUtil.rowOf(inputChars[i + 1], key2); 
				int hd2 = CipherUtil.columnOf(inputChars[i + 1], key2);

				if (hd1 !=  hd2) {
					if (k1 !=  k2) {
						int index1 = CipherUtil.cellIndex(k1, hd2, key2); 

						int index2 = CipherUtil.cellIndex(k2, hd1, key2); 

						
						result[i] = key[index1];
						result[i + 1] = key[index2];
						
					} else {

						 int v2 = CipherUtil.shiftPosition(hd1, key2);
						   
						 int v3 = CipherUtil.shiftPosition(hd2, key2);
						    
						    	final int index1 = CipherUtil.cellIndex(k1,v2, key2); 
						    final int index2 = CipherUtil.cellIndex(k2,v3 , key2);
						    
						    result[i] = key[index1];
						result[i + 1] = key[index2];

					}
				} else {
					x += 125;
					stateCounter = x % 128;
					boolean isOdd = x % 2 != 0;
					int shiftedRow1 = CipherUtil.shiftPosition(k1, key2);
					int shiftedRow2 = CipherUtil.shiftPosition(k2, key2);

				    final int index1 = CipherUtil.cellIndex(shiftedRow1, hd1, key2);    
				    final int index2 = CipherUtil.cellIndex(shiftedRow2, hd2, key2);
					
					result[i] = key[index1];
					result[i + 1] = key[index2];
				}
			}
		}

		}

		String resultStr = new String(result);
		return resultStr;

	}
}
