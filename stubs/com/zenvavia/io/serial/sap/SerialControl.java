package com.zenvavia.io.serial.sap;

/**
 * Stand-in for the Sam4s serial-port driver (a device that can't be had here): it behaves as a
 * port with nothing attached, so writes go nowhere and nothing is ever read back.
 */
public class SerialControl {
	public enum SERIAL_NO {}

	public enum BAUD {}

	public enum DATABITS {}

	public enum STOPBITS {}

	public enum FLOW_CONTROL {}

	public enum PARITY_CHECK {}

	public void Open(SERIAL_NO serial_no, BAUD baud, DATABITS databits, STOPBITS stopbits, FLOW_CONTROL flow_control, PARITY_CHECK parity_check) throws Exception {
	}

	public void Open(String devicePath, BAUD baud, DATABITS databits, STOPBITS stopbits, FLOW_CONTROL flow_control, PARITY_CHECK parity_check) throws Exception {
	}

	public void Close() throws Exception {
	}

	public int SerialWrite(byte[] data) throws Exception {
		return data.length;
	}

	/**
	 * Pending input, or null when there is none.
	 */
	public String SerialRead() throws Exception {
		return null;
	}

	public void Flush() throws Exception {
	}
}
