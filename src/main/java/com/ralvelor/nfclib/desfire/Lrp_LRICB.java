/*
 * Encrypts or decrypts data in 16-byte blocks with a counter mode built on the parent's
 * nibble-driven evaluation. Each doCrypt call re-derives the indexed updated key and evaluates the
 * IV prefix that stays fixed for the whole run. It caches that result as the checkpoint, then
 * evaluates only the changing low nibbles of each counter value to get that block's AES key. The
 * counter advances per block and wraps to zero once it outgrows lenCAt nibbles.
 */
package com.ralvelor.nfclib.desfire;

import java.math.BigInteger;
import java.util.Arrays;

class Lrp_LRICB extends Lrp_Eval {
	 public Lrp_LRICB(byte[] key, int memberFields) {
		super(key);
		encryptionKeyIndex = memberFields;
		generateSecretPlaintexts(memberFields);
	}
	private final int encryptionKeyIndex;

	public byte[] doEnc(byte[] ivc, int lenCAt, byte[] message, boolean doLastEncOperation) throws Exception
	{
		return doCrypt(ivc, lenCAt, message, doLastEncOperation, true);
	}

	public byte[] doDec(byte[] ivc, int lenCAt, byte[] ciphertext, boolean doLastDecOperation) throws Exception
	{
		return doCrypt(ivc, lenCAt, ciphertext, doLastDecOperation, false);
	}
	
		private byte[] doCrypt(byte[] ivc, int lenCAt, byte[] input, boolean doLastDecOperation, boolean enc)
			throws Exception
	{
		validateInput(input, doLastDecOperation);
		BigInteger iv = new BigInteger(1, ivc);
		
		int n = getNumBlocks(input, doLastDecOperation, enc);
		int lenCAt_min = getNumChangingNibbles(lenCAt, input, iv, n);
		byte[] outputBuffer = new byte[n << 4];
		// Needed before every run because the previous run's setCheckpoint overwrote the updated
		// key in the same last table slot.
		rewindUpdatedKey(encryptionKeyIndex);
		byte[] y = doEval(ivc, lenCAt - lenCAt_min,false);
		setCheckpoint(y); // cache the evaluation of the unchanging IV prefix
		
		for (int i = 0; i < n; i++) {
			byte[] ivd = getReducedIV(iv, lenCAt_min);
			byte[] ds = doEval(ivd, lenCAt_min,true);
			byte[] crypted = LRP_LRICB_FinalTransformation(Arrays.copyOfRange(input, (i << 4),
					(i << 4) + Math.min((input.length - (i << 4)), 16)), ds, enc);
			System.arraycopy(crypted, 0, outputBuffer, i << 4, 16);
			iv = iv.add(BigInteger.ONE);
			// With lenCAt 8, the counter resets as soon as it needs more than 32 bits.
			if (iv.bitLength() > lenCAt << 2) {
				iv = BigInteger.ZERO; // reset back to 0 on overflow
			}
		}
		if (!enc) {
			if (doLastDecOperation) {
				outputBuffer = stripPadding(outputBuffer);
			}

		}
		return outputBuffer;
	}
	
		private byte[] stripPadding(byte[] outputBuffer) 
	{
		// Counts bytes from the end through the last 0x80, so a 32-byte buffer ending 80 00 00
		// keeps 29 bytes; without any 0x80 the result is empty.
		int n = 0;
		for (int i = outputBuffer.length - 1; i >= 0; i--) {
			n++;
			if (outputBuffer[i] == (byte) 0x80) {
				break;
			}
		}
		byte[] retBuffer;
		if (outputBuffer.length == n) {
			retBuffer = new byte[0];
		} else {
			retBuffer = Arrays.copyOfRange(outputBuffer, 0, outputBuffer.length - n);
		}
		return retBuffer;
	}

	private byte[] LRP_LRICB_FinalTransformation(byte[] curBlock, byte[] ds, boolean enc) 
	{
		// Only a short block gets the 0x80 marker; final encryption still pads full input because
		// getNumBlocks adds a block, whose slice is empty.
		byte[] paddedCurBlock = new byte[16];
		if (curBlock.length < 16) {
			paddedCurBlock[curBlock.length] = (byte) 0x80;
		}
		if (curBlock.length > 0) {
			System.arraycopy(curBlock, 0, paddedCurBlock, 0, curBlock.length);
		}
		return aesOperation(ds, paddedCurBlock, enc);
	}

	private byte[] getReducedIV(BigInteger iv, int lenCAt_min) 
	{
		// For lenCAt_min 3, iv 0x1ABC reduces to 0xABC, then becomes 0xABC0 so nibbles start at a
		// byte's high half.
		BigInteger reducedIV = iv.mod(BigInteger.valueOf(2).pow(lenCAt_min << 2));
		if ((lenCAt_min % 2) == 1) {
			// odd number of nibbles: align to a full byte
			reducedIV = reducedIV.shiftLeft(4);
		}
		int firstByteIndex = 0;
		byte[] reducedIVBuffer = new byte[(lenCAt_min + 1) / 2];
		byte[] x = reducedIV.toByteArray();
		// Skips the sign byte toByteArray may prepend; shorter results are right-aligned behind
		// zeros.
		if (x.length > reducedIVBuffer.length) {
			firstByteIndex = 1;
		}
		try {
			System.arraycopy(x, firstByteIndex, reducedIVBuffer, reducedIVBuffer.length - x.length + firstByteIndex,
					x.length - firstByteIndex);
		} catch (Exception e) {
			System.out.println(decodeString("").intern());
		}
		return reducedIVBuffer;
	}
		private static int getNumChangingNibbles(int lenCAt, byte[] input, BigInteger iv,
			int n)
					throws Exception
	{
		// Counts nibbles that differ between iv and iv+n; for iv 0x0F and n 2, 0x0F xor 0x11 is
		// 0x1E, five bits, so 2.
		int lenCAt_Min = (((iv.xor(iv.add(BigInteger.valueOf(n)))).bitLength()) + 3) / 4;
		if (lenCAt_Min < lenCAt) {
		}
		else {
			lenCAt_Min = lenCAt;
		}
		return lenCAt_Min;
	}

	private static int getNumBlocks(byte[] input, boolean doLastDecOperation, boolean enc) 
	{
		int n;
		if (!doLastDecOperation)
		{
			n = (input.length + 15) / 16;
		} else // final encryption reserves room for the padding byte
		{
			if (enc) {
				// The final encryption always reserves a padding block, so 16 bytes give 2 blocks
				// and 15 give 1.
				n = (input.length + 16) / 16;
			} else {
				n = (input.length + 15) / 16;
			}
		}
		return n;
	}
			
	private static void validateInput(byte[] input, boolean doLastDecOperation) 
			throws Exception 
	{
		// Empty or partial-block input is accepted only on the final call.
		if (input.length == 0) {
			if (!doLastDecOperation) {
				throw new Exception(decodeString("").intern());
			}
		}
		if (!doLastDecOperation) {
			if (input.length % 16 != 0) {
				throw new Exception(decodeString("").intern());
			}
		}
	}

	private static long decodeKey = -8653372807753305373L;
	private static String decodeString(String str) {
		char[] in = str != null ? str.toCharArray() : null;
		char x = in[0];
		char[] out = new char[in.length - 1];
		for (int i = 1; i < in.length; i++) {
			out[i - 1] = (char) (in[i] ^ (x * i) ^ decodeKey);
		}
		return new String(out);
	}
}
