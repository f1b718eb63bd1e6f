package com.ralvelor.nfclib.desfire;

/**
 * Represents the configuration setting of a DESFire EV2 PICC: the EV1 settings plus virtual card, SAK and
 * PCD capability settings.
 */
public class EV2PICCConfigurationSettings extends EV1PICCConfigurationSettings {
	byte[] vcIID;
	byte[] isoDFName;
	byte[] newIsoDFNameForDamApplication;
	byte[] oldIsoDFNameForDamApplication;
	boolean authVCMandatory;
	boolean pcMandatory;
	byte SAK1;
	byte SAK2;
	byte pdCap1_2;
	byte pdCap2_5;
	byte pdCap2_6;

	/**
	 * Sets the PCD capabilities.
	 *
	 * @param pdCap1_2 PDCap1.2
	 * @param pdCap2_5 PDCap2.5
	 * @param pdCap2_6 PDCap2.6
	 */
	public void setPCDCap(byte pdCap1_2, byte pdCap2_5, byte pdCap2_6) {
		this.pdCap1_2 = pdCap1_2;
		this.pdCap2_5 = pdCap2_5;
		this.pdCap2_6 = pdCap2_6;
		// The inherited option is overwritten with 0x05 on every call, replacing any option chosen
		// before it.
		this.option = 0x05;
	}
}
