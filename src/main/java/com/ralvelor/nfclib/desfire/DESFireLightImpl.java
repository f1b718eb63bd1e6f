package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;

/**
 * DESFire Light; its commands go through the MIFARE Prime command controller.
 */
class DESFireLightImpl implements IDESFireLight {

	private final CustomModules customModules;

	DESFireLightImpl(CustomModules customModules) {
		this.customModules = customModules;
		// Both the logger and the APDU handler are shared singletons. Creating another instance
		// switches them for every existing instance too.
		DESFireLightContext.getInstance().setLogger(customModules.getLogger());
		ChainingAwareMIFAREAPDUHandler.INS.setAPDUHandler(customModules.getTransceive());
	}

	private byte[] getVersion() {
		// The version is read from the card on every call, so getTotalMemory and isNXP each send a
		// command.
		return (byte[]) MIFAREPrimeCommandController.INS.executeCommand(new MFPGetVersionCommand());
	}

	@Override
	public String getDeliveryType() {
		return getType().getTagName();
	}

	/**
	 * @return {@link CardType#UnknownCard}: the card types have no DESFire Light
	 */
	@Override
	public CardType getType() {
		return CardType.UnknownCard;
	}

	/**
	 * @return the storage size coded in the hardware version data: 2^n bytes, n the upper seven bits
	 */
	@Override
	public int getTotalMemory() {
		// The lowest bit is shifted away. Example: byte 5 = 0x1A gives 0x1A >> 1 = 13, so 1 << 13
		// = 8192 bytes.
		return 1 << ((getVersion()[5] & 0xFF) >> 1);
	}

	@Override
	public byte[] getUID() {
		return new MFPGetUID(customModules).getUID();
	}

	@Override
	public byte[] getManufacturerUID() {
		return (byte[]) MIFAREPrimeCommandController.INS.executeCommand(new MFPGetCardUIDCommand());
	}

	@Override
	public boolean isNXP() {
		return getVersion()[0] == 0x04;
	}
}
