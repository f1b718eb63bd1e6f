package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

class MIFAREIdentityHelper extends DESFireEV2{

	MIFAREIdentityHelper(final CustomModules customModules) {
		super(customModules);
		setPICCFrameSize(PICCFrameSize.PICC_FRAME_SIZE_128);
	}

	@Override
	byte getProperFrameCommand(final byte command) {
		switch(command) {
			case (byte) 0xBD:
				return (byte) 0xAD;

			case 61:
				return (byte) 0x8D;

			default:
				return super.getProperFrameCommand(command);
		}
	}

	//Select file is always sent as an EV1 command, the EV2 state is restored afterwards
	@Override
	public byte[] isoSelectFile(final boolean firstCmd, final byte selector, final
			boolean encLe, final byte[] fidData) {
		final boolean temp = mIsEv2Authenticated;

		mIsEv2Authenticated = false;
		final byte[] data = super.isoSelectFile(firstCmd, selector, encLe, fidData);
		mIsEv2Authenticated = temp;

		return data;
	}

	//No key is treated as an originality key here
	@Override
	boolean isGivenKeyIsOriginalityKey(final int cryptoMethod) {
		return false;
	}

}
