package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.TotalMemSize;
import com.ralvelor.nfclib.exceptions.PICCException;
import com.ralvelor.nfclib.exceptions.SecurityException;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.interfaces.IUtility;

import java.util.Arrays;

/**
 * Base of the MIFARE Plus cards: card data from the reader, the security level probe, the layer 4 activation and
 * the AES authentication with the secure messaging state it sets up (transaction identifier, command counters,
 * session keys).
 */
abstract class AbstractSL0Card implements IPlus {

	IPlus.SecurityLevel securityLevel;
	TotalMemSize memorySize;
	CustomModules customModules;
	boolean apduExchanged;

	byte[] ti;
	int readCounter;
	int writeCounter;
	IKeyData sessionEncKey;
	IKeyData sessionMacKey;

	AbstractSL0Card(CustomModules customModules) {
		this.customModules = customModules;
	}

	/**
	 * @return the name of the card type; resolves the memory size on the way (read by the card details)
	 */
	String getCardName() {
		// Called for its side effect of setting memorySize, which the card details read.
		getTotalMemory();
		return getType().getTagName();
	}

	public IReader getReader() {
		return customModules.getTransceive().getReader();
	}

	/**
	 * Probes the security level with the byte 0xAA (as PlusFactory.isCardPlusSL0/SL3 do): a card in SL3 answers
	 * the single byte 0x0B, one in SL0 another single byte.
	 */
	IPlus.SecurityLevel readSecurityLevel() {
		byte[] answer = transceive(new byte[] { (byte) 0xAA });
		// A null answer or one longer than a byte means not a Plus card. Any single byte other
		// than 0x0B is taken as SL0.
		if (answer == null || answer.length != 1) {
			return SecurityLevel.UNKNOWN;
		}
		return answer[0] == 0x0B ? SecurityLevel.SL3 : SecurityLevel.SL0;
	}

	byte[] transceive(byte[] apdu) {
		return customModules.getTransceive().apduExchange(apdu);
	}

	public boolean isCardPlus() {
		return readSecurityLevel() != SecurityLevel.UNKNOWN;
	}

	/**
	 * Layer 4 activation: sends RATS (FSD 256 bytes, CID 0).
	 * @return the ATS of the card
	 */
	byte[] exchangeApdu() {
		// Parameter byte 0x80: FSDI 8 (256 bytes) in the high nibble, CID 0 in the low nibble.
		byte[] ats = transceive(new byte[] { (byte) 0xE0, (byte) 0x80 });
		// The flag is set whatever the ATS holds, even null.
		apduExchanged = true;
		return ats;
	}

	/**
	 * AES authentication with the key of the given key block number. AuthenticateFirst (0x70, with the PCD
	 * capabilities) gets a new transaction identifier and resets the command counters, AuthenticateNonFirst (0x76)
	 * keeps them; the card sends E(RndB), the reader E(RndA || RndB rotated left), the card proves the key with
	 * RndA rotated left. Both derive new session keys.
	 */
	void authenticate(boolean first, IKeyData keyData, int keyNumber, byte[] pcdCap2) {
		IUtility utility = CustomModules.getUtility();
		ICryptoGram aes = customModules.getCrypto().getAESCrypto(ICrypto.CryptAlgoMode.CBC);
		// A zero IV is used for every encryption in the exchange and for the session key
		// derivation.
		byte[] iv = new byte[16];
		// Key block number, least significant byte first: 0x4000 gives 00 40.
		byte[] keyNo = { (byte) keyNumber, (byte) (keyNumber >> 8) };
		// With no capabilities, the length byte 0 is sent and nothing follows it.
		byte[] caps = pcdCap2 == null ? new byte[0] : pcdCap2;
		byte[] rndB = aes.decrypt(keyData, iv, responseData(transceive(first
				? utility.append((byte) 0x70, keyNo, new byte[] { (byte) caps.length }, caps)
				: utility.append((byte) 0x76, keyNo))));
		byte[] rndA = customModules.getCrypto().generateRandom(16);
		byte[] reply = aes.decrypt(keyData, iv, responseData(transceive(utility.append((byte) 0x72,
				aes.encrypt(keyData, iv, utility.concat(rndA, utility.rotateOneByteLeft(rndB)))))));
		// After AuthenticateFirst the reply starts with the 4-byte TI, so rotated RndA is at bytes
		// 4 to 19.
		int offset = first ? 4 : 0;
		if (!Arrays.equals(Arrays.copyOfRange(reply, offset, offset + 16), utility.rotateOneByteLeft(rndA))) {
			throw new SecurityException("Authentication failed: RndA mismatch");
		}
		if (first) {
			// The TI and the counter reset come only from a first authentication; non-first keeps
			// the current TI and counters.
			ti = Arrays.copyOf(reply, 4);
			readCounter = 0;
			writeCounter = 0;
		}
		sessionEncKey = aes.getKeyInfo(aes.encrypt(keyData, iv, sessionVector(rndA, rndB, 11, 4, (byte) 0x11)));
		sessionMacKey = aes.getKeyInfo(aes.encrypt(keyData, iv, sessionVector(rndA, rndB, 7, 0, (byte) 0x22)));
	}

	/**
	 * Session key input: five bytes of RndA and five of RndB from one offset, five bytes of RndA XOR RndB from
	 * another, then the constant.
	 */
	private static byte[] sessionVector(byte[] rndA, byte[] rndB, int from, int xorFrom, byte constant) {
		byte[] vector = new byte[16];
		// With the arguments below, the encryption key input is RndA[11..15], RndB[11..15],
		// (A^B)[4..8], then 0x11. The MAC key input is RndA[7..11], RndB[7..11], (A^B)[0..4], then
		// 0x22.
		System.arraycopy(rndA, from, vector, 0, 5);
		System.arraycopy(rndB, from, vector, 5, 5);
		for (int i = 0; i < 5; i++) {
			vector[10 + i] = (byte) (rndA[xorFrom + i] ^ rndB[xorFrom + i]);
		}
		vector[15] = constant;
		return vector;
	}

	/**
	 * @return the data of a response after its status byte; throws unless the status is 0x90 (OK)
	 */
	static byte[] responseData(byte[] response) {
		// The status here is the first byte, unlike an ISO status word at the end. A bare 0x90
		// yields an empty array.
		if (response == null || response.length == 0) {
			throw new PICCException("No response from the card");
		}
		if (response[0] != (byte) 0x90) {
			throw new PICCException(String.format("Card error 0x%02X", response[0]));
		}
		return Arrays.copyOfRange(response, 1, response.length);
	}

	@Override
	public String getDeliveryType() {
		return getType().getTagName();
	}

	/**
	 * @return the SL3 type of the card; the SL0 and SL1 implementations override it
	 */
	@Override
	public CardType getType() {
		// Must be tested before IPlusEV1SL3, because IPlusEV2SL3 extends it.
		if (this instanceof IPlusEV2SL3) {
			return CardType.PlusEV2SL3;
		}
		return this instanceof IPlusEV1SL3 ? CardType.PlusEV1SL3 : CardType.PlusSL3;
	}

	/**
	 * @return 4096 or 2048 bytes, from the ATQA (bit 1 set for 4K); sets the memory size
	 */
	@Override
	public int getTotalMemory() {
		// The result is recomputed on each call. ATQA byte 0x42 gives FourK; 0x44 gives TwoK.
		memorySize = (getReader().getProtocolDetails().atqa[0] & 0x02) != 0 ? TotalMemSize.FourK : TotalMemSize.TwoK;
		return memorySize == TotalMemSize.FourK ? 4096 : 2048;
	}

	@Override
	public byte[] getUID() {
		return getReader().getProtocolDetails().uid;
	}

	@Override
	public byte[] getManufacturerUID() {
		return getUID();
	}

	@Override
	public boolean isNXP() {
		// An empty UID throws here.
		return getManufacturerUID()[0] == 0x04;
	}
}
