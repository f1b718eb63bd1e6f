/*
 * Holds the settings that EV3 tags add to the EV2 PICC configuration, namely the ATQA, the legacy
 * random ID flag, a VC type identifier and an extra PCD capability byte. It turns the selected one
 * into the byte array of a configuration command. Most setters also choose the option code that
 * toByteArray switches on, so the last such setter called decides which payload is produced.
 * Static state and lastState are shared by all instances and advanced modulo 128 inside these
 * methods.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.VirtualCardTypeIdentifier;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.crypto.Rc5Cipher;

/**
 * PICC configuration settings for DESFire EV3 tags.
 */
public class EV3PICCConfigurationSettings extends EV2PICCConfigurationSettings {
	// Branch-selection counters; their parity picks the path taken in several methods.
	private static int state = 1;
	private static int lastState;
	/**
	 * Must hold exactly two bytes, or toByteArray throws UsageException when option 12 is
	 * selected.
	 */
	byte[] atqa;
	/**
	 * Takes effect only when useRandomID is true. The setter refuses it otherwise, and toByteArray
	 * adds bit 0x20 only inside the random ID branch.
	 */
	boolean useLegacyRandomID;
	byte vcTypeIdentifier ;
	/**
	 * Written at index 6 of the option 5 payload.
	 */
	byte pdCap2_2;

	/**
	 * <p>
	 * Set ATQA.
	 * </p>
	 * 
	 * @param atqa
	 *            to set,2bytes
	 */
	public void setATQA(byte[] atqa) {
		state = (lastState + 95) % 128;
		this.atqa = atqa;
		// The option value depends on the parity of the shared state counter computed just above,
		// not only on the argument.
		option = state % 2 != 0 ? (byte) 12 : (byte) 39;
		lastState = (state + 69) % 128;
		if (lastState % 2 != 0) {
			((EV3PICCConfigurationSettings) null).superHashCode();
		}
	}

	/**
	 * <p>
	 * Set UseLegacyRandomID.
	 * </p>
	 * 
	 * @param useLegacyRandomID
	 * @throws UsageException
	 *             When Random ID is not set,this method will fail
	 */
	public void setUseLegacyRandomID(boolean useLegacyRandomID) {
		lastState = (state + 45) % 128;
		// useRandomID must already be true. Otherwise UsageException is thrown before any field
		// changes.
		if (!useRandomID) {
			throw new UsageException(decodeString(new int[]{}, 34).intern());
		}
		this.useLegacyRandomID = useLegacyRandomID;
		// Resets option to 0 so that the flag is sent inside the single configuration byte.
		this.option = 0;
		state = (lastState + 55) % 128;
	}

	/**
	 * <p>
	 * Set PCDCap.
	 * </p>
	 * 
	 * @param pdCap1
	 *            to set
	 * @param pdCap2
	 *            to set
	 * @param pdCap3
	 *            to set
	 * @param pdCap2_2
	 *            to set
	 */
	public void setPCDCap(byte pdCap1, byte pdCap2, byte pdCap3, byte pdCap2_2) {
		state = (lastState + 39) % 128;
		// The first three capabilities go to the inherited setter, and only pdCap2_2 is stored
		// here. This method itself leaves option as it is.
		super.setPCDCap(pdCap1, pdCap2, pdCap3);
		this.pdCap2_2 = pdCap2_2;
		if (state % 2 == 0) {
			((EV3PICCConfigurationSettings) null).superHashCode();
		}
	}

	/**
	 * <p>
	 * Set a VCTypeIdentifier.
	 * </p>
	 * @param vcTypeIdentifier
	 *            to set,1byte
	 */
	public void setVCTypeIdentifier(VirtualCardTypeIdentifier vcTypeIdentifier) {
		lastState = (state + 67) % 128;
		// Stores the enum's one-byte value and selects option 5, whose payload carries that value
		// at index 2.
		this.vcTypeIdentifier = vcTypeIdentifier.getValue();
		this.option = 5;
		lastState = (state + 71) % 128;
		if (lastState % 2 != 0) {
			int quotient = 52 / 0;
		}
	}

	@Override
	byte[] toByteArray() {
		lastState = (state + 65) % 128;
		byte[] data = null;
		if (lastState % 2 != 0) {
			int length = ((Object[]) null).length;
		}
		// Options without a case reach default and leave data as null.
		switch (option) {
		case 12: {
			if (atqa.length != 2) {
				throw new UsageException(decodeString(new int[]{}, 23).intern());
			}
			data = new byte[3];
			data[0] = 12;
			for (int i = 1; i <= atqa.length; i++) {
				data[i] = atqa[i - 1];
			}
			break;
		}
		case 0: {
			// Uses the same layout as the EV3C subclass but without the NUID bit. With pcMandatory
			// and disableFormatCommand set, the result is {0, 0x05}.
			byte cfgByte = 0x00;
			if (authVCMandatory) {
				cfgByte = (byte) (cfgByte | (byte) 0x08);
				lastState = (state + 93) % 128;
			}
			if (pcMandatory) {
				cfgByte = (byte) (cfgByte | (byte) 0x04);
			}
			if (useRandomID) {
				cfgByte = (byte) (cfgByte | (byte) 0x02);
				if (useLegacyRandomID) {
					lastState = (state + 13) % 128;
					cfgByte = (byte) (cfgByte | (byte) 0x20);
				}
			}
			if (disableFormatCommand) {
				cfgByte = (byte) (cfgByte | (byte) 0x01);
			}
			data = new byte[] { option, cfgByte };
		}
			break;
		case 2:
			data = new byte[userDefinedATS.length + 1];
			data[0] = option;
			for (int i = 1; i <= userDefinedATS.length; i++) {
				data[i] = userDefinedATS[i - 1];
			}
			break;
		case 3:
			data = new byte[] { option, SAK1, SAK2 };
			break;
		// Sends two zero bytes after the option byte, whatever the fields hold.
		case 4:
			data = new byte[3];
			data[0] = option;
			data[1] = 0;
			data[2] = 0;
			break;
		case 1:
			// Key bytes start at index 1 and the version sits at index 25, so appDefaultKey must
			// be at most 24 bytes.
			data = new byte[26];
			data[0] = option;
			for (int i = 1; i <= appDefaultKey.length; i++) {
				data[i] = appDefaultKey[i - 1];
			}
			data[25] = appDefaultKeyVersion;
			break;
		case 5:
			// Positions that are not assigned stay zero.
			data = new byte[11];
			data[0] = option;
			data[2] = vcTypeIdentifier;
			data[4] = pdCap1_2;
			data[6] = pdCap2_2;
			data[9] = pdCap2_5;
			data[10] = pdCap2_6;
			break;
		case 6: {
			// vcIID takes priority over isoDFName. When only oldIsoDFNameForDamApplication is set
			// and the new name is null, data stays null.
			if (vcIID != null) {
				data = new byte[18];
				data[0] = option;
				data[1] = (byte) vcIID.length;
				System.arraycopy(vcIID, 0, data, 2, vcIID.length);
				
			} else if (isoDFName != null) {
				data = new byte[18];
				data[0] = option;
				data[1] = (byte) isoDFName.length;
				System.arraycopy(isoDFName, 0, data, 2, isoDFName.length);
			} else if (oldIsoDFNameForDamApplication != null) {
				lastState = (state + 13) % 128;
				if (lastState % 2 != 0) {
					((EV3PICCConfigurationSettings) null).superHashCode();
				}
				if (newIsoDFNameForDamApplication != null) {
					data = new byte[26];
					data[0] = option;
					data[1] = (byte) newIsoDFNameForDamApplication.length;
					System.arraycopy(newIsoDFNameForDamApplication, 0, data, 2,
							newIsoDFNameForDamApplication.length);
				}
			}
		}
			break;
		default:
			break;
		}
		return data;
	}
	/**
	 * Reads array as pairs of ints and splits each int into high and low 16-bit chars, forming a
	 * four-char block. Each block goes through Rc5Cipher.transformBlock, and the first
	 * sequenceNumber chars of the combined output form the string. array needs an even length
	 * because each step reads pos and pos+1.
	 */
	private static String decodeString(int[] array, int sequenceNumber) {
        	char rc5OutPut[]=new char[4];
        	char intermediate[] = new char[array.length<<1];
        	// Works on a copy, so whatever transformBlock does to the key array leaves rc5Key
        	// unchanged between calls.
        	int decodeKey[] = rc5Key.clone();
        	state = (lastState + 9) % 128;
        	int rc5Input[] = array;

        	for(int pos=0;pos<rc5Input.length;pos+=2){
        		// For example, 0x00410042 splits into the chars 0x0041 and 0x0042.
        		rc5OutPut[0] = (char) (rc5Input[pos] >> 0x10);
        		rc5OutPut[1] = (char) rc5Input[pos];
        		rc5OutPut[2] = (char) (rc5Input[pos+1] >> 0x10);
        		rc5OutPut[3] = (char) rc5Input[pos+1];
        		Rc5Cipher.transformBlock( rc5OutPut, decodeKey, false);
        		intermediate[pos<<1] = rc5OutPut[0]; 
        		intermediate[(pos<<1)+1] = rc5OutPut[1]; 
        		intermediate[(pos<<1)+2] = rc5OutPut[2]; 
        		intermediate[(pos<<1)+3] = rc5OutPut[3];
        	}
        	// sequenceNumber may cut off padding chars at the end of the last four-char block.
        	String str1 = new String(intermediate,0,sequenceNumber);
        	lastState = (state + 119) % 128;
        	return str1;
        }

	private int superHashCode() {
		return super.hashCode();
	}
	
	private static int[] rc5Key ={};
}
