package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.exceptions.PICCException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IUtility;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

/**
 * MIFARE Plus EV1 card in SL3, also the SL3 side of an EV1 card in SL1 (see {@link PlusEV1SL1Wrapper}): security
 * level switches, layer 4 activation, ISO select and external authenticate, originality check.
 */
class PlusCardHelper extends PlusEV1SL3Card {

	/** Key block numbers: SL3 switch key, SL3 sector switch key, SL1/SL3 mix sector switch key, AES key A of sector 0. */
	private static final int SL3_SWITCH_KEY = 0x9003;
	private static final int SECTOR_SWITCH_KEY = 0x9006;
	private static final int MIX_SECTOR_SWITCH_KEY = 0x9007;
	/**
	 * Key A of sector n is at SECTOR_KEY_A plus 2n; sector 3 gives 0x4006.
	 */
	private static final int SECTOR_KEY_A = 0x4000;

	/** Public key of the originality signature (secp224r1); empty like the library's other key data. */
	static final String ORIGINALITY_KEY = "";

	private boolean layer4Enabled;
	private byte[] challenge;

	PlusCardHelper(CustomModules customModules) {
		super(customModules);
	}

	/**
	 * Authenticates with the SL3 switch key; the card then restarts in SL3 and is connected again.
	 */
	public void switchToSL3(IKeyData keyData) {
		authenticate(true, keyData, SL3_SWITCH_KEY, null);
		// The connection is reopened because the card restarts in SL3 after this authentication.
		getReader().close();
		getReader().connect();
	}

	public void switchSectorsToSL3(IKeyData keyData, Map<Integer, IKeyData> sectorKeys) {
		switchSectors(SECTOR_SWITCH_KEY, keyData, sectorKeys);
	}

	public void switchSectorToSL3(IKeyData keyData, int sector, IKeyData sectorKey) {
		switchSectors(SECTOR_SWITCH_KEY, keyData, Collections.singletonMap(sector, sectorKey));
	}

	public void sectorSwitchToSL1SL3Mix(IKeyData keyData, Map<Integer, IKeyData> sectorKeys) {
		switchSectors(MIX_SECTOR_SWITCH_KEY, keyData, sectorKeys);
	}

	public void switchSectorToSL1SL3Mix(IKeyData keyData, int sector, IKeyData sectorKey) {
		switchSectors(MIX_SECTOR_SWITCH_KEY, keyData, Collections.singletonMap(sector, sectorKey));
	}

	/**
	 * Authenticates with the switch key, then with the AES key A of each sector to switch.
	 */
	private void switchSectors(int switchKey, IKeyData keyData, Map<Integer, IKeyData> sectorKeys) {
		// The first authentication sets the TI. The sector authentications are non-first, so they
		// keep it. An empty map authenticates only the switch key.
		authenticate(true, keyData, switchKey, null);
		for (Map.Entry<Integer, IKeyData> entry : sectorKeys.entrySet()) {
			authenticate(false, entry.getValue(), SECTOR_KEY_A + 2 * entry.getKey(), null);
		}
	}

	void enableLayer4() {
		layer4Enabled = true;
	}

	void disableLayer4() {
		layer4Enabled = false;
	}

	/**
	 * @return the ATS of the layer 4 activation, if enabled
	 */
	byte[] runLayer4Activation() {
		// layer4Enabled starts false, so enableLayer4 must run first.
		if (!layer4Enabled) {
			throw new UsageException("Layer 4 activation is disabled");
		}
		return exchangeApdu();
	}

	/**
	 * ISO SELECT by DF name; a challenge in the answer is deciphered with the given key and kept for
	 * {@link #isoExternalAuthenticate(IKeyData)}.
	 */
	public void isoSelect(byte[] dfName, IKeyData keyData) {
		IUtility utility = CustomModules.getUtility();
		// SELECT by DF name (CLA 00, INS A4, P1 04, P2 00), with Lc set to the name length and Le
		// 00. Names over 255 bytes wrap the length byte.
		byte[] data = isoData(transceive(utility.append(new byte[] { 0x00, (byte) 0xA4, 0x04, 0x00, (byte) dfName.length },
				dfName, new byte[] { 0x00 })));
		// An answer without data clears the challenge, so a later external authenticate throws
		// until the next select.
		challenge = data.length == 0 ? null : customModules.getCrypto().getAESCrypto(ICrypto.CryptAlgoMode.CBC)
				.decrypt(keyData, new byte[16], data);
	}

	/**
	 * ISO EXTERNAL AUTHENTICATE with the MAC under the given key over the challenge of the last select.
	 */
	public void isoExternalAuthenticate(IKeyData keyData) {
		if (challenge == null) {
			throw new UsageException("No challenge: select first");
		}
		IUtility utility = CustomModules.getUtility();
		byte[] mac = utility.getOddByte(customModules.getCrypto().getAESCrypto(ICrypto.CryptAlgoMode.CBC)
				.getCMAC(keyData, challenge));
		// Lc is the MAC length, 8 bytes.
		isoData(transceive(utility.append(new byte[] { 0x00, (byte) 0x82, 0x00, 0x00, (byte) mac.length }, mac)));
	}

	/**
	 * @return the data of an ISO 7816-4 response; throws unless the status word is 90 00
	 */
	private static byte[] isoData(byte[] response) {
		int length = response == null ? 0 : response.length;
		// The status word is the last two bytes: 01 02 90 00 yields 01 02.
		if (length < 2 || response[length - 2] != (byte) 0x90 || response[length - 1] != 0x00) {
			throw new PICCException("ISO command failed");
		}
		return Arrays.copyOf(response, length - 2);
	}

	/**
	 * Reads the originality signature (Read_Sig, 0x3C) and checks it over the UID.
	 */
	public boolean doOriginalityCheck() {
		try {
			byte[] signature = responseData(transceive(new byte[] { 0x3C, 0x00 }));
			return customModules.getCrypto().getECDSASecp224CryptoGram().verifySignature(ORIGINALITY_KEY, signature, getUID());
		} catch (NxpNfcLibException e) {
			return false;
		}
	}
}
