package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.SecurityException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IUtility;

import java.util.Arrays;

/**
 * Base of the MIFARE Plus EV1 and EV2 cards: the SL3 command set (read, write, value operations) with the secure
 * messaging of the last authentication, GetVersion and the proximity check.
 * <p>
 * A MAC is the odd bytes of the CMAC under the session MAC key over the command code, the command counter, the
 * transaction identifier, the header and the data; the response MAC starts with the status 0x90 and takes the
 * counter after the command. Data is enciphered under the session encryption key with the IV TI || counters
 * (command) or counters || TI (response).
 */
abstract class AbstractPlusCard extends AbstractSL0Card {

	/** Set by the EV1 SL0 card. */
	boolean ev1Card;
	/** Set by the EV1 SL3 cards; cleared by the EV2 SL3 card. */
	boolean ev1Mode;

	AbstractPlusCard(CustomModules customModules) {
		super(customModules);
	}

	/**
	 * Restore (0xC2, 0xC3 with MAC on the response): copies the value block to the transfer buffer.
	 */
	public void restore(boolean macOnResponse, int blockNumber) {
		valueCommand(0xC2, macOnResponse, blockNumber(blockNumber), null);
	}

	public void write(IPlusSL3.WriteMode writeMode, int blockNumber, byte[] data) {
		writeForTmcTmv(writeMode, blockNumber, data);
	}

	/**
	 * Write (0xA0 to 0xA3) of one or more blocks.
	 * @return TMC and TMV when the sector has a transaction MAC block, else no bytes
	 */
	public byte[] writeForTmcTmv(IPlusSL3.WriteMode writeMode, int blockNumber, byte[] data) {
		// The enum position picks the command: code 0xA0 plus the ordinal. Bit 0 asks for a MAC on
		// the response, and bit 1 sends plain data. For example, Plain_MACed is ordinal 3, which
		// gives 0xA3 with plain data and a response MAC. Reordering WriteMode changes the commands
		// sent.
		int mode = writeMode.ordinal();
		// The data is enciphered before command() runs, so its IV holds the counters from before
		// this command.
		return command(0xA0 + mode, false, true, (mode & 1) != 0, blockNumber(blockNumber),
				(mode & 2) == 0 ? encrypt(data) : data);
	}

	public void writeValue(IPlusSL3.WriteMode writeMode, int blockNumber, int value, byte address) {
		// Value block layout: value, inverted value, value (all least significant byte first),
		// then address, ~address, address, ~address. A value of 1 gives 01 00 00 00 FE FF FF FF 01
		// 00 00 00.
		byte[] block = new byte[16];
		for (int i = 0; i < 4; i++) {
			block[i] = block[8 + i] = (byte) (value >> (8 * i));
			block[4 + i] = (byte) ~block[i];
		}
		block[12] = block[14] = address;
		block[13] = block[15] = (byte) ~address;
		write(writeMode, blockNumber, block);
	}

	public void writeValue(IPlusSL3.WriteMode writeMode, int blockNumber, ValueBlockInfo valueBlockInfo) {
		writeValue(writeMode, blockNumber, valueBlockInfo.getDataValue(), valueBlockInfo.getAddressByte());
	}

	public void multiBlockWrite(IPlusSL3.WriteMode writeMode, int startBlockNumber, int numBlocks, byte[] data) {
		// The block count is not sent to the card; it only fixes the data length. A null array, or
		// any length other than numBlocks times 16, is rejected.
		if (data == null || data.length != numBlocks * 16) {
			throw new UsageException("Data must be 16 bytes per block");
		}
		write(writeMode, startBlockNumber, data);
	}

	/** Increment (0xB0, 0xB1 with MAC on the response) of the value block into the transfer buffer. */
	public void increment(boolean macOnResponse, int blockNumber, int amount) {
		valueCommand(0xB0, macOnResponse, blockNumber(blockNumber), value(amount));
	}

	/** IncrementTransfer (0xB6, 0xB7 with MAC on the response) from the source to the destination block. */
	public void incrementTransfer(boolean macOnResponse, int source, int destination, int amount) {
		valueCommand(0xB6, macOnResponse,
				CustomModules.getUtility().concat(blockNumber(source), blockNumber(destination)), value(amount));
	}

	/** Decrement (0xB2, 0xB3 with MAC on the response) of the value block into the transfer buffer. */
	public void decrement(boolean macOnResponse, int blockNumber, int amount) {
		valueCommand(0xB2, macOnResponse, blockNumber(blockNumber), value(amount));
	}

	/**
	 * Read (0x30 to 0x37) of numBlocks blocks from the start block.
	 */
	public byte[] multiBlockRead(IPlusSL3.ReadMode readMode, int startBlockNumber, int numBlocks) {
		int mode = readMode.ordinal();
		// Read code 0x30 plus the ordinal. Bit 0 means a MAC on the response, bit 1 means plain
		// data, and bit 2 means no MAC on the command. The header is the start block (least
		// significant byte first) plus the count, cast to one byte, so counts above 255 wrap.
		byte[] data = command(0x30 + mode, true, (mode & 4) == 0, (mode & 1) != 0,
				CustomModules.getUtility().append(blockNumber(startBlockNumber), (byte) numBlocks), new byte[0]);
		// Deciphered only after command() has checked the MAC over the ciphertext. By then the
		// read counter has already been incremented, so the IV uses the counters after this
		// command.
		return (mode & 2) == 0 ? decrypt(data) : data;
	}

	public byte[] read(IPlusSL3.ReadMode readMode, int blockNumber) {
		return multiBlockRead(readMode, blockNumber, 1);
	}

	public ValueBlockInfo readValue(IPlusSL3.ReadMode readMode, int blockNumber) {
		byte[] block = read(readMode, blockNumber);
		int value = 0;
		// Only bytes 0 to 3 (least significant first) and address byte 12 are read. Bytes 10 27 00
		// 00 give 10000.
		for (int i = 3; i >= 0; i--) {
			value = (value << 8) | (block[i] & 0xFF);
		}
		return new ValueBlockInfo(value, block[12]);
	}

	/**
	 * Proximity check: PreparePC (0xF0), one ProximityCheck round (0xF2) with eight random bytes whose answer must
	 * come within timeOut milliseconds, then VerifyPC (0xFD): each side sends the MAC under the given key over its
	 * code, the PreparePC parameters and the random bytes of both sides interleaved.
	 */
	public void proximityCheck(IKeyData keyData, int timeOut) {
		byte[] parameters = responseData(transceive(new byte[] { (byte) 0xF0 }));
		byte[] rndC = customModules.getCrypto().generateRandom(8);
		// Only the 0xF2 round trip is timed; the PreparePC and VerifyPC exchanges are not.
		long start = System.nanoTime();
		byte[] answer = transceive(CustomModules.getUtility().append((byte) 0xF2, (byte) 8, rndC));
		// Nanoseconds are truncated to whole milliseconds, so 5.9 ms with a timeOut of 5 still
		// passes.
		if ((System.nanoTime() - start) / 1000000 > timeOut) {
			throw new SecurityException("Proximity check: the card answered too late");
		}
		// The answer is used as sent, without responseData. Its last eight bytes are RndR, and an
		// answer shorter than eight bytes throws.
		byte[] rndR = Arrays.copyOfRange(answer, answer.length - 8, answer.length);
		byte[] cardMac = responseData(transceive(CustomModules.getUtility().append((byte) 0xFD,
				proximityMac(keyData, (byte) 0xFD, parameters, rndR, rndC))));
		if (!Arrays.equals(cardMac, proximityMac(keyData, (byte) 0x90, parameters, rndC, rndR))) {
			throw new SecurityException("Proximity check failed");
		}
	}

	private byte[] proximityMac(IKeyData keyData, byte code, byte[] parameters, byte[] first, byte[] second) {
		// Output order is first[0], second[0], first[1], and so on; both inputs must have at least
		// eight bytes.
		byte[] interleaved = new byte[16];
		for (int i = 0; i < 8; i++) {
			interleaved[2 * i] = first[i];
			interleaved[2 * i + 1] = second[i];
		}
		IUtility utility = CustomModules.getUtility();
		return utility.getOddByte(aes().getCMAC(keyData, utility.append(code, parameters, interleaved)));
	}

	/**
	 * GetVersion (0x60), following the additional frames (0xAF).
	 * @return the version data without the status bytes
	 */
	public byte[] getVersion() {
		IUtility utility = CustomModules.getUtility();
		byte[] version = new byte[0];
		byte[] response = transceive(new byte[] { 0x60 });
		// Each 0xAF frame contributes its bytes after the status. The final frame must start with
		// 0x90, or responseData throws; this includes a null or empty frame.
		while (response != null && response.length > 0 && response[0] == (byte) 0xAF) {
			version = utility.concat(version, Arrays.copyOfRange(response, 1, response.length));
			response = transceive(new byte[] { (byte) 0xAF });
		}
		return utility.concat(version, responseData(response));
	}

	/**
	 * Sends a command with its header and data, a MAC on the command if asked for, and counts it as a read or a
	 * write command.
	 * @return the response data; a MAC on the response is checked and removed
	 */
	byte[] command(int code, boolean read, boolean macOnCommand, boolean macOnResponse, byte[] header, byte[] data) {
		IUtility utility = CustomModules.getUtility();
		byte[] frame = utility.append((byte) code, header, data);
		if (macOnCommand) {
			// The command MAC uses the counter before it is incremented.
			frame = utility.concat(frame, mac(utility.append((byte) code, counter(read), ti, header, data)));
		}
		// An error status throws here, before the counter increments, so a rejected command leaves
		// both counters unchanged.
		byte[] response = responseData(transceive(frame));
		if (read) {
			// Incremented before the response MAC is checked, because that MAC is computed over
			// the counter after the command.
			readCounter++;
		} else {
			writeCounter++;
		}
		if (!macOnResponse) {
			return response;
		}
		// The last eight bytes are the response MAC. A response shorter than eight bytes makes
		// copyOf throw.
		byte[] body = Arrays.copyOf(response, response.length - 8);
		// Only reads include the header in the response MAC.
		byte[] expected = mac(utility.append((byte) 0x90, counter(read), ti, read ? header : new byte[0], body));
		if (!Arrays.equals(expected, Arrays.copyOfRange(response, response.length - 8, response.length))) {
			throw new SecurityException("MAC of the response does not match");
		}
		return body;
	}

	private void valueCommand(int code, boolean macOnResponse, byte[] header, byte[] data) {
		// Value commands always carry a MAC on the command and count as writes. Code plus 1
		// selects the variant with a response MAC.
		command(code + (macOnResponse ? 1 : 0), false, true, macOnResponse, header, data == null ? new byte[0] : data);
	}

	/** @return the enciphered value: four bytes LSB first, padded with 0x80 and zeros to one block */
	private byte[] value(int amount) {
		// Amount 256 gives 00 01 00 00, then 0x80 and eleven zero bytes, which is one AES block
		// before enciphering.
		byte[] block = new byte[16];
		for (int i = 0; i < 4; i++) {
			block[i] = (byte) (amount >> (8 * i));
		}
		block[4] = (byte) 0x80;
		return encrypt(block);
	}

	private static byte[] blockNumber(int blockNumber) {
		// Two bytes, least significant first: 0x4001 gives 01 40. Bits above 16 are dropped.
		return new byte[] { (byte) blockNumber, (byte) (blockNumber >> 8) };
	}

	private byte[] counter(boolean read) {
		return blockNumber(read ? readCounter : writeCounter);
	}

	private byte[] counters() {
		// The pattern is read counter then write counter, each least significant byte first,
		// repeated three times to make 12 bytes. With the 4-byte TI this fills the 16-byte IV. For
		// example, counters 1 and 2 give 01 00 02 00 three times.
		byte[] counters = { (byte) readCounter, (byte) (readCounter >> 8), (byte) writeCounter, (byte) (writeCounter >> 8) };
		return CustomModules.getUtility().append(counters, counters, counters);
	}

	private byte[] mac(byte[] data) {
		// The odd bytes of the 16-byte CMAC give the 8-byte MAC that command() appends and strips.
		return CustomModules.getUtility().getOddByte(aes().getCMAC(sessionMacKey, data));
	}

	private byte[] encrypt(byte[] data) {
		return aes().encrypt(sessionEncKey, CustomModules.getUtility().concat(ti, counters()), data);
	}

	private byte[] decrypt(byte[] data) {
		return aes().decrypt(sessionEncKey, CustomModules.getUtility().concat(counters(), ti), data);
	}

	private ICryptoGram aes() {
		return customModules.getCrypto().getAESCrypto(ICrypto.CryptAlgoMode.CBC);
	}
}
