/*
 * Extends the EV3 PICC configuration settings with an NUID flag and turns the chosen configuration
 * into the byte array sent to the tag. A setter stores a value and sets the inherited option code,
 * and toByteArray then switches on that code to build a leading option byte followed by that
 * option's payload. Option 0 packs the boolean flags into one configuration byte, which now also
 * carries the NUID bit 0x40. The static state and lastState counters are advanced modulo 128 in
 * several methods and are shared by all instances, so their values depend on every earlier call.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.exceptions.UsageException;

/**
 * 
 *PICC configuration settings for DESFire EV3C tags.
 *
 */
public class EV3CPICCConfigurationSettings extends EV3PICCConfigurationSettings {
	/**
	 * Set through setEnableNUID and sent as bit 0x40 of the option 0 configuration byte.
	 */
	boolean enableNUID;

	/**
     * <p>Enables or disables the NUID.</p>
     * @param enableNUID true to enable the NUID
     */
	public void setEnableNUID(boolean enableNUID) {
		state = (lastState + 5) % 128;
		this.enableNUID = enableNUID;
		// Switches serialization to option 0, so the NUID flag travels with the other boolean
		// flags in one byte. This replaces any option chosen by an earlier setter.
		option = 0;
		state = (lastState + 73) % 128;
		if (state % 2 == 0) {
			int length = ((Object[]) null).length;
		}
	}
	
	// Branch-selection counters; their parity picks the path taken in several methods.
	private static int state = 1;
	private static int lastState;
	private static char[] encodedChars = {};
	/**
	 * Copies len chars of encodedChars starting at offset, then applies up to four passes in this
	 * order: a pass driven by the key, a left rotation by disp, a reversal when term is true, and
	 * subtraction of mode from every char.
	 */
	private static String decodeString(String str,
			boolean term,
			int[] header) {
		try {
			byte[] key;
			if (str != null) {
				lastState = (state + 91) % 128;
				// ISO-8859-1 gives exactly one byte per char of str, so key lines up position by
				// position with the chars handled below.
				key = str.getBytes("ISO-8859-1");
				if (lastState % 2 != 0) {
					((EV3CPICCConfigurationSettings) null).superHashCode();
				}
			} else
				key = null;
			int offset = header[0];
			int len = header[1];
			int mode = header[2];
			int disp = header[3];
			char[] s = new char[len];		
			System.arraycopy(encodedChars, offset,   s, 0, s.length);
			if (key != null) {
				state = (lastState + 73) % 128;
				char[] input = new char[s.length];
				int k = 0;
				// k holds the previous output char and is 0 for the first position. For example,
				// s[i]=5 with k=3 gives 7, or 8 when key[i] is 1.
				for (int i = 0; i < s.length; i++, k = input[i-1]) {
					if (key[i]!=1)
						input[i] = (char)(2*s[i]-k);
					else
						input[i] = (char)(2*s[i]+1-k);
				}
				s = input;
			}
			if(disp>0) {
				lastState = (state + 81) % 128;
				char[] retData = new char[s.length];
				System.arraycopy(s,0,retData,0,retData.length);
				// These two copies rotate the array left by disp, so "ABCDE" with disp 2 becomes
				// "CDEAB".
				System.arraycopy(retData, 0, s, s.length-disp, disp);
				System.arraycopy(retData, disp, s, 0, s.length-disp);
			}
			if (term) {
				lastState = (state + 31) % 128;
				char[] input = new char[s.length];
				for(int j=0;j<s.length;j++) {
					state = (lastState + 107) % 128;
					input[j]=s[s.length-j-1];
				}
				s = input;
			}
			if (mode > 0) {
				for (int i = 0; i < s.length; i++) {
					lastState = (state + 63) % 128;
					s[i] -= mode;
				}
			}
	        return new String(s);
		} catch (Throwable t) {
			// Passes any Throwable on unchanged, checked exceptions included, instead of wrapping
			// it.
			throw rethrow(t);
		}
	}

	/**
	 * The cast to T is unchecked and erased, so a checked Throwable escapes without being
	 * declared. The return type exists only so callers can write throw.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T { throw (T)t; }

	private int superHashCode() {
		return super.hashCode();
	}

	public EV3CPICCConfigurationSettings() {
		super();
	}

	@Override
	byte[] toByteArray() {
		byte[] data = null;
		// Flag bits: 0x40 NUID, 0x08 authVCMandatory, 0x04 pcMandatory, 0x02 random ID, 0x20
		// legacy random ID and 0x01 format disabled. For example, NUID plus random ID gives {0,
		// 0x42}.
		if (option == 0) {
			byte cfgByte = 0x00;
			if (enableNUID) {
				cfgByte = (byte) (cfgByte | (byte) 0x40);
			}
			if (authVCMandatory) {
				cfgByte = (byte) (cfgByte | (byte) 0x08);
			}
			if (pcMandatory) {
				cfgByte = (byte) (cfgByte | (byte) 0x04);
			}
			if (useRandomID) {
				cfgByte = (byte) (cfgByte | (byte) 0x02);
				// The legacy bit is set only inside the random ID branch, so useLegacyRandomID
				// alone adds nothing.
				if (useLegacyRandomID) {
					cfgByte = (byte) (cfgByte | (byte) 0x20);
				}
			}
			if (disableFormatCommand) {
				cfgByte = (byte) (cfgByte | (byte) 0x01);
			}
			data = new byte[] { option, cfgByte };
		} else {
			switch (option) {
			case 2:
				// The ATS bytes are copied as given after the option byte, so a 5-byte ATS gives a
				// 6-byte result.
				data = new byte[userDefinedATS.length + 1];
				data[0] = option;
				for (int i = 1; i <= userDefinedATS.length; i++) {
					lastState = (state + 123) % 128;
					data[i] = userDefinedATS[i - 1];
				}
				break;
			case 3: {
				data = new byte[] { option, SAK1, SAK2 };
			}
				break;
			case 12: {
				// ATQA must be exactly two bytes, which gives a fixed 3-byte payload.
				if (atqa.length != 2) {
					throw new UsageException(decodeString("",
							false, new int[]{}).intern());
				}
				data = new byte[3];
				data[0] = 12;
				for (int i = 1; i <= atqa.length; i++) {
					data[i] = atqa[i - 1];
				}
				break;
			}
			case 4: {
				data = new byte[3];
				data[0] = option;
				data[1] = 0;
				data[2] = 0;
				break;
			}
			case 1: {
				// The length is fixed at 26, with the key starting at index 1 and the version at
				// index 25. appDefaultKey must therefore be at most 24 bytes long.
				data = new byte[26];
				data[0] = option;
				for (int i = 1; i <= appDefaultKey.length; i++) {
					state = (lastState + 51) % 128;
					data[i] = appDefaultKey[i - 1];
				}
				data[25] = appDefaultKeyVersion;
				break;
			}
			case 5: {
				// Only indexes 0, 2, 4, 6, 9 and 10 are written. The rest stay zero, as in any new
				// Java array.
				data = new byte[11];
				data[0] = option;
				data[2] = vcTypeIdentifier;
				data[4] = pdCap1_2;
				data[6] = pdCap2_2;
				data[9] = pdCap2_5;
				data[10] = pdCap2_6;
				break;
			}
			case 6: {
				// The first source that is set wins, in the order vcIID, isoDFName, then the DAM
				// name pair. Each writes a length byte and copies the name from index 2.
				if (vcIID != null) {
					data = new byte[18];
					data[0] = option;
					data[1] = (byte) vcIID.length;
					System.arraycopy(vcIID, 0, data, 2, vcIID.length);	
					state = (lastState + 73) % 128;
					break;
				} else if (isoDFName != null) {
					data = new byte[18];
					
					data[0] = option;
					data[1] = (byte) isoDFName.length;
					System.arraycopy(isoDFName, 0, data, 2, isoDFName.length);
					break;
				} else if (oldIsoDFNameForDamApplication != null && newIsoDFNameForDamApplication != null) {
					lastState = (state + 55) % 128;
					if (lastState % 2 != 0) {
						data = new byte[49];
						data[1] = option;
						data[1] = (byte) newIsoDFNameForDamApplication.length;
						System.arraycopy(newIsoDFNameForDamApplication, 0, data, 5, newIsoDFNameForDamApplication.length);
					} else {
						data = new byte[26];
						data[0] = option;
						data[1] = (byte) newIsoDFNameForDamApplication.length;
						System.arraycopy(newIsoDFNameForDamApplication, 0, data, 2, newIsoDFNameForDamApplication.length);
					}
				}
			}
				break;
			default:
				break;
			}
		}
		// Null is returned for options without a case, and for option 6 when no name source is
		// set.
		return data;
	}
}
