package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.IKeyData;

/**
 * This class has all ICODE DNA specific commands: the ICODE SLIX2 command set and the AES
 * commands that ICODE DNA shares with the NTAG 5 tags.
 */
public class ICodeDNA extends ICodeSLIX2 implements IICodeDNA {

	/**
	 * Sends the commands shared with the NTAG 5 tags (AES authentication, challenge, read buffer,
	 * extended system information).
	 */
	private final BaseIcodeTag sharedCommands;

	ICodeDNA(CustomModules customModules) {
		super(customModules);
		cardType = CardType.ICodeDNA;
		// 63 blocks of user memory and the counter block
		numBlocks = 64;
		// The shared delegate is built from the same custom modules as this tag.
		sharedCommands = new NTAG5BoostImpl(customModules);
	}

	@Override
	public void authenticateTAM(byte flags, IKeyData keyData, byte keyIndex) {
		sharedCommands.authenticateTAM(flags, keyData, keyIndex);
	}

	@Override
	public void authenticateMAM(byte flags, IKeyData keyData, byte keyIndex) {
		sharedCommands.authenticateMAM(flags, keyData, keyIndex);
	}

	@Override
	public void challenge(byte flags, byte keyIndex) {
		sharedCommands.challenge(flags, keyIndex);
	}

	/**
	 * Reads the tag's answer to the last challenge; the key index was given with the challenge.
	 */
	@Override
	public byte[] readBuffer(byte flags, IKeyData keyData, byte keyIndex) {
		return sharedCommands.readBuffer(flags, keyData);
	}

	/**
	 * Authenticates with the destroy key (MAM), then sends the Destroy command (0xB9).
	 */
	@Override
	public void destroy(byte flags, IKeyData keyData, byte keyIndex) {
		// Authentication must come first. If authenticateMAM throws, the Destroy command is never
		// sent.
		authenticateMAM(flags, keyData, keyIndex);
		sendCommand((byte) 0xB9, flags, new byte[0]);
	}

	/**
	 * Authenticates with the privacy key (MAM), then sends the Enable Privacy command (0xBA).
	 */
	@Override
	public void enablePrivacy(byte flags, IKeyData keyData, byte keyIndex) {
		// Enable Privacy is sent only after authenticateMAM returns normally.
		authenticateMAM(flags, keyData, keyIndex);
		sendCommand((byte) 0xBA, flags, new byte[0]);
	}

	/**
	 * Writes the current counter value back with the protection byte set.
	 */
	@Override
	public void enableCounterProtection() {
		// The counter is read and written back as two bytes with the same flags, 0x20. Its value
		// is kept and only the protection setting changes.
		resetCounterWithProtection(CustomModules.getUtility().intToBytes(readCounter((byte) 0x20), 2), (byte) 0x20);
	}

	/**
	 * Writes the current counter value back with the protection byte cleared.
	 */
	@Override
	public void disableCounterProtection() {
		// Like enableCounterProtection, this keeps the counter value and clears only the
		// protection setting.
		resetCounter(CustomModules.getUtility().intToBytes(readCounter((byte) 0x20), 2), (byte) 0x20);
	}

	@Override
	public byte[] getExtendedSystemInformation(byte flags, byte[] infoRequest) {
		return sharedCommands.getSystemInfoExtended(flags, infoRequest);
	}

	@Override
	@Deprecated
	public byte[] getNXPSystemInformation() {
		// This deprecated overload fixes the flags to 0x20, the same flags the counter methods
		// use.
		return getNXPSystemInformation((byte) 0x20);
	}

	/**
	 * Sends the Pick Random ID command (0xC2).
	 */
	@Override
	public void pickRandomID(byte flags) {
		// The flags are checked before anything is sent, so invalid flags never reach the tag.
		IcodeCommandValidator.assertFlagsValid(flags);
		sendCommand((byte) 0xC2, flags, new byte[0]);
	}

	@Override
	@Deprecated
	public byte[] protectAfi() {
		// The deprecated forms forward to the parent methods without flags.
		return passwordProtectAFI();
	}

	@Override
	public byte[] protectAfi(byte flags) {
		return passwordProtectAFI(flags);
	}

	@Override
	@Deprecated
	public void protectEAS() {
		passwordProtectEas();
	}

	@Override
	public void protectEAS(byte flags) {
		passwordProtectEas(flags);
	}

	/**
	 * Sends the Read Config command (0xC0).
	 */
	@Override
	public byte[] readConfigurationBlock(byte flags, byte blockAddress, byte numberOfBlocks) {
		IcodeCommandValidator.assertFlagsValid(flags);
		// The block address and block count are sent as two data bytes, in that order.
		return sendCommand((byte) 0xC0, flags, new byte[] { blockAddress, numberOfBlocks });
	}

	/**
	 * Sends the Write Config command (0xC1).
	 */
	@Override
	public void writeConfigurationBlock(byte flags, byte blockAddress, byte[] data) {
		IcodeCommandValidator.assertFlagsValid(flags);
		// The block address is prepended to the data, so the first data byte sent is the address.
		sendCommand((byte) 0xC1, flags, CustomModules.getUtility().append(blockAddress, data));
	}
}
