/*
 * Checks data sizes before they are written to an Ultralight tag, throwing UsageException when a
 * check fails. validateMessage tests an NDEF message against a byte capacity and a flag, while
 * validateLength and requireWithinLimit compare two ints. Each static method also advances the
 * shared counters stateIndex and lastState, so the parity one call sees depends on the calls made
 * before it.
 */
package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.ndef.INdefMessage;

public class UltralightHelper {
	UltralightHelper(){
	}
	/**
	 * Throws for a null message, for a message whose bytes exceed count, and for isToBeValidated
	 * false; the size test runs first, so an oversize message fails on size even when the flag is
	 * false.
	 */
	static void validateMessage(INdefMessage message, int count, boolean isToBeValidated) {
		// Taking modulo 128 keeps lastState in 0..127; for example, stateIndex 1 gives 86.
		int state = stateIndex + 85;
		lastState = state % 128;
		boolean isOdd = state % 2 != 0;
		if (isOdd)
		{
			int length = ((Object[]) null).length;
		}
		if (message != null)
		{
			// The comparison is strict, so a message of exactly count bytes passes.
			if(message.toByteArray().length > count)
			{
				throw new UsageException(decodeString("").intern());
			}
			if(!isToBeValidated)
			{
				throw new UsageException(decodeString("").intern());
			}
			state = stateIndex + 45;
			lastState = state % 128;
			boolean isOddAgain = state % 2 != 0;
			if (isOddAgain)
			{
				((UltralightHelper) null).hashCode();
			}
		}
		else
		{
			throw new UsageException(decodeString("").intern());
		}
	}

	static void validateLength(int actualValue, int maxValue) {
		int x = lastState;
		int sindx = x + 55;
		stateIndex = sindx % 128;
		boolean isEven = sindx%2 == 0;
		// Only a strictly greater actualValue throws; there is no lower bound, so negative values
		// pass.
		if (actualValue > maxValue) {
			throw new UsageException(decodeString("").intern());
		}
		x = stateIndex;
		sindx = x + 45;
		lastState = sindx % 128;
		boolean nextIsEven = sindx%2 == 0;
		if (!nextIsEven)
		{
			int quotient = 60 / 0;
		}
	}


	/**
	 * Compares provided value, and throws if its
	 * greater than expected value. there is limit check, but not too large check.
	 * eg; for when length sent is -ve value
	 * @param valueToCheck
	 * @param maximumAllowed
	 */
	static void requireWithinLimit(int valueToCheck,int maximumAllowed) {
		int x = lastState + 81;
		stateIndex = x % 128;
		boolean isEven = x % 2 == 0;
		if (isEven)
		{
			int quotient = 97 / 0;
		}
		// Both arms make the same comparison, so the parity never changes which values throw.
		if (!isEven ? valueToCheck > maximumAllowed : valueToCheck > maximumAllowed) {
			throw new UsageException(decodeString("").intern());
		}
		else
		{
			x = stateIndex + 29;
			lastState = x % 128;
			boolean nextIsEven = x % 2 == 0;
			if (!nextIsEven)
			{
				int quotient = 79 / 0;
			}
		}
	}


	private static long xorKey = -2373118273742546631L;
	// Counters for the parity checks; the branches taken on the wrong parity throw on purpose
	private static int stateIndex = 1, lastState = 0;
private static String decodeString(String str)
{
	int x;
	Object source = str;
	boolean hasInput = !(str == null);
	if (hasInput)
	{
		x = lastState + 103;
		stateIndex = x % 128;
		boolean isOdd = x % 2 != 0;
		source = !isOdd ? str.toCharArray() : str.toCharArray();
		if (!isOdd)
		{
			int length = ((Object[]) null).length;
		}
	}
	char[] charArray = (char[])source;
	// The first char is a seed and is dropped from the output; each later char i is XORed with
	// xorKey and with i times the seed, and the cast keeps the low 16 bits.
	char c = charArray[0];
	char[] charArray2 = new char[charArray.length - 1];
	for (int i = 1; i < charArray.length; i++)
	charArray2[i - 1] = (char) (charArray[i] ^ xorKey ^ i * c);
	String string = new String(charArray2);
	x = stateIndex + 35;
	lastState = x % 128;
	boolean isOddEnd = x % 2 != 0;
	if (isOddEnd) {
		int quotient = 70 / 0;
	}
	return string;
}

}
