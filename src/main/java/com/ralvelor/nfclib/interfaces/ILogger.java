/*
 * Declares the library's logger contract: each message carries a level and a tag, levels are
 * switched on and off one at a time, and byte arrays can be logged as hex, ASCII or binary text.
 */
package com.ralvelor.nfclib.interfaces;

/**
 * Interface of the library's logger.
 */
public interface ILogger {

	/**
	 * Log levels.
	 */
	enum LogLevel {
		DEBUG, INFO, WARNING, ERROR
	}

	void log(LogLevel level, String tag, String message);

	void log(LogLevel level, String tag, String message, Throwable throwable);

	void enableLogging(LogLevel level);

	void disableLogging(LogLevel level);

	boolean isLoggingEnabled(LogLevel level);

	void logHexValue(LogLevel level, String tag, byte[] value);

	void logAsciiValue(LogLevel level, String tag, byte[] value);

	void logBinaryValue(LogLevel level, String tag, byte[] value);
}
