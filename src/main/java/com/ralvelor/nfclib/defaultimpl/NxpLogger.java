/*
 * Sends library log messages to a java.util.logging Logger, gating INFO, WARNING and ERROR with
 * static flags that enableLogging and disableLogging set and isLoggingEnabled reads. Because the
 * flags are static, a change made through one instance applies to all. All three flags start true.
 * DEBUG is never logged and reports false. The byte-value methods and save do nothing.
 */
package com.ralvelor.nfclib.defaultimpl;

import com.ralvelor.nfclib.interfaces.ILogger;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Default implementation for a <i>Logger</i> interface.
 */
public class NxpLogger implements ILogger {

	private Logger logger = Logger.getLogger(NxpLogger.class.getName());
	private static boolean infoEnabled;
	private static boolean warningEnabled;
	private static boolean errorEnabled;
	private static int charOffset;

	static {
		// decodeString subtracts charOffset, so the offset must be set before any message that
		// uses it is built.
		initCharOffset();
		infoEnabled = true;
		warningEnabled = true;
		errorEnabled = true;
	}

	@Override
	public void log(LogLevel level, String msg, String fileName) {
		switch (level) {
		case INFO:
			if (infoEnabled) {
				// Logger.log(Level, String, Object) uses fileName as the message text. msg is only
				// a parameter, so it appears only if fileName holds a {0} placeholder.
				logger.log(Level.INFO, fileName, String.valueOf(msg));
			}
			break;
		case DEBUG:
			break;
		case WARNING:
			if (warningEnabled) {
				logger.log(Level.WARNING, fileName, String.valueOf(msg));
				// A second WARNING record with just fileName follows the first one.
				logger.warning(fileName);
			}
			break;
		case ERROR:
			if (errorEnabled) {
				// The ERROR text is msg, then a decoded separator, then fileName; msg is also
				// passed as the parameter.
				logger.log(Level.SEVERE,
						String.valueOf(msg) + decodeString(1, 221, "", true, 1).intern()
								+ fileName, String.valueOf(msg));
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void enableLogging(LogLevel levels) {
		switch (levels) {
		case INFO:
			infoEnabled = true;
			break;
		case DEBUG:
			break;
		case WARNING:
			warningEnabled = true;
			break;
		case ERROR:
			errorEnabled = true;
			break;
		default:
			break;
		}
	}

	@Override
	public void disableLogging(LogLevel levels) {
		switch (levels) {
		case INFO:
			infoEnabled = false;
			break;
		case DEBUG:
			break;
		case WARNING:
			warningEnabled = false;
			break;
		case ERROR:
			errorEnabled = false;
			break;
		default:
			break;
		}
	}
	
	@Override
	public void log(LogLevel level, String msg, String filename, Throwable t){
		// The filename, a separator and the throwable's message are joined and passed to the
		// three-argument log as its message; t must not be null.
		log(level, msg, filename + decodeString(1, 221, "", true, 1).intern()
				+ t.getMessage());
	}
	
	@Override
	public boolean isLoggingEnabled(LogLevel levels) {
		switch (levels) {
		case INFO:
			return infoEnabled;
		case DEBUG:
			break;
		case WARNING:
			return warningEnabled;
		case ERROR:
			return errorEnabled;
		default:
			break;
		}
		
		return false;
	}

	// Decodes an obfuscated string constant: shifts each character, then optionally rotates and reverses.
	private static String decodeString(int length, int shift, String encoded, boolean reverse, int rotation) {
		char[] source = encoded != null ? encoded.toCharArray() : null;
		char[] chars = new char[length];
		for (int i = 0; i < length; i++) {
			// Each character gets shift minus charOffset added: with shift 221 and offset 189, 'A'
			// (65) becomes 97.
			chars[i] = (char) (source[i] + shift);
			chars[i] -= charOffset;
		}
		// Rotates left by rotation places: with length 5 and rotation 2, "abcde" becomes "cdeab".
		// A rotation greater than length makes split negative, and arraycopy then throws.
		if (rotation > 0) {
			char[] copy = new char[length];
			System.arraycopy(chars, 0, copy, 0, length);
			int split = length - rotation;
			System.arraycopy(copy, 0, chars, split, rotation);
			System.arraycopy(copy, rotation, chars, 0, split);
		}
		// Reversal runs after rotation, so "cdeab" would become "baedc".
		if (reverse) {
			char[] reversed = new char[length];
			for (int i = 0; i < length; i++) {
				reversed[i] = chars[length - i - 1];
			}
			chars = reversed;
		}
		return new String(chars);
	}

	static void initCharOffset() {
		charOffset = 189;
	}

	public static void save() {
	}

	@Override
	public void logAsciiValue(LogLevel levels, String s, byte[] value) {
	}

	@Override
	public void logBinaryValue(LogLevel levels, String s, byte[] iv) {
	}

	@Override
	public void logHexValue(LogLevel levels, String s, byte[] value) {
	}
}
