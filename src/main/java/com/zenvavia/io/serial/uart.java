/*
 * Drives a serial device node, defaulting to /dev/ttyS0, through file streams, with line settings
 * applied by running stty in a shell. open() opens the node into a shared RandomAccessFile.
 * write(byte[]), getInputStream and the background reader all use that file's descriptor, so open
 * must succeed before they are called. With open(true), a UartReader thread copies incoming bytes
 * into a 65536-byte ring buffer. GetReceived drains that buffer from the caller's thread. The
 * write index advances on the reader thread and the read index on the caller's thread.
 */
package com.zenvavia.io.serial;

import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;

public class uart {

	// Serial
	private RandomAccessFile mStream;
	private RandomAccessFile[] stream;
	private String m_device_path;
	private String[] uart_device_path;
	private uart.UartReader mUart_reader;
	private UartReader[] uart_reader;
	private int current_uart_numer = -1;
	/**
	 * The size of 65536 matches the 0xFFFF mask used on both indices; changing one without the
	 * other breaks the wrap.
	 */
	byte[] RecvRingBuffer = new byte[65536];
	private volatile int RecvRingBuffer_RPTR = 0;
	private volatile int RecvRingBuffer_WPTR = 0;

	public uart() {
		m_device_path = "/dev/ttyS0";
	}

	/**
	 * A path containing "dev" anywhere is used as given, otherwise it is prefixed, so "ttyS1"
	 * becomes "/dev/ttyS1".
	 */
	public uart(String path) {
		super();
		if (path.contains("dev")) {
			m_device_path = path;
		} else {
			m_device_path = "/dev/" + path;
		}
	}

	/**
	 * Gets the descriptor's integer by reflectively invoking FileDescriptor's declared method
	 * getInt$; any failure is rethrown as RuntimeException.
	 */
	public static int asInt(FileDescriptor fdObj) {
		int fd = 0;

		try {
			Class k = FileDescriptor.class;
			Method mInt = k.getDeclaredMethod("getInt$");
			fd = (Integer) mInt.invoke(fdObj);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return fd;
	}

	/**
	 * Example: config(9600, 8, 1, 0, 0) on the default path runs "stty -F /dev/ttyS0 9600 cs8
	 * -cstopb -ixon -crtscts -parenb -echo". A stopbit of 0 or less adds no stop-bit option. A
	 * flowcontrol or parity outside 0..2 throws inside the try, so nothing is run and only a stack
	 * trace is printed.
	 */
	public void config(int baudrate, int datalength, int stopbit, int flowcontrol, int parity) {
		// configures the device through an stty shell command

		Process process = null;
		String openDeviceCmd[] = { "/system/bin/sh", "-c", "?" };
		// flowcontrol: 0 = none, 1 = ixon, 2 = crtscts
		String flowControl[] = { " -ixon -crtscts", " ixon", " crtscts" };
		// parity: 0 = none, 1 = odd, 2 = even
		String parit[] = { " -parenb", " parenb parodd", " parenb -parodd" };
		try {
			String DeviceCmd = null;
			DeviceCmd = "stty -F " + m_device_path + " " + baudrate + " cs" + datalength;
			if (stopbit >= 2)
				DeviceCmd += " cstopb";
			else if (stopbit == 1)
				DeviceCmd += " -cstopb";
			DeviceCmd += flowControl[flowcontrol];
			DeviceCmd += parit[parity];

			DeviceCmd += " -echo";
			Log.w("[config cmd]", DeviceCmd);
			openDeviceCmd[2] = DeviceCmd;

			process = Runtime.getRuntime().exec(openDeviceCmd);
			process.waitFor();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Takes the device path from uart_device_path[tty_no] and sets only the speed, data bits and
	 * stop bits, with no flow-control or parity options.
	 */
	public void config(int tty_no, int baudrate, int datalength, int stopbit) {
		// configures the device through an stty shell command

		Process process = null;
		String openDeviceCmd[] = { "/system/bin/sh", "-c", "?" };
		try {
			String DeviceCmd = null;
			DeviceCmd = "stty -F " + uart_device_path[tty_no] + " " + baudrate + " cs" + datalength;
			if (stopbit >= 2)
				DeviceCmd += " cstopb";
			else if (stopbit == 1)
				DeviceCmd += " -cstopb";

			DeviceCmd += " -echo";
			Log.w("[config cmd]", DeviceCmd);
			openDeviceCmd[2] = DeviceCmd;

			process = Runtime.getRuntime().exec(openDeviceCmd);
			process.waitFor();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Opens the device path with a fresh stream for each call, independent of open(), and encodes
	 * the string with the platform default charset.
	 */
	public void write(String string) {
		File deviceFile = new File(m_device_path);
		try {
			FileOutputStream mFileOutputStream = new FileOutputStream(deviceFile);
			byte[] bs = string.getBytes();
			mFileOutputStream.write(bs, 0, bs.length);
			mFileOutputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Needs mStream from a successful open. Data longer than 1024 bytes goes out in 1024-byte
	 * chunks, and the tail length is length & 0x3FF. For 2500 bytes, that is 1024, 1024, then 452.
	 */
	public void write(byte[] bs) {
		try {
			FileDescriptor mFd = mStream.getFD();
			FileOutputStream mFileOutputStream = new FileOutputStream(mFd);
			if (bs.length <= 1024)
				mFileOutputStream.write(bs, 0, bs.length);
			else {
				for (int i = 0; i < bs.length; i += 1024) {
					if ((i + 1024) > bs.length) {
						mFileOutputStream.write(bs, i, bs.length & 0x03FF);
						Log.d("uart write", "length=" + (bs.length & 0x03FF));
					} else {
						mFileOutputStream.write(bs, i, 1024);
						Log.d("uart write", "length=1024");
					}
				}

			}
			mFileOutputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setBinaryMode(boolean flag) {
		// switches the device between raw and cooked mode through stty

		Process process = null;
		String openDeviceCmd[] = { "/system/bin/sh", "-c", "?" };
		try {
			String DeviceCmd = null;
			if (flag) {
				DeviceCmd = "stty -F " + m_device_path + " raw";
			} else {
				DeviceCmd = "stty -F " + m_device_path + " -raw";
			}
			Log.w("[config cmd]", DeviceCmd);
			openDeviceCmd[2] = DeviceCmd;

			process = Runtime.getRuntime().exec(openDeviceCmd);
			process.waitFor();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns null when checkdevice fails, or when opening the file throws; on success the
	 * RandomAccessFile is kept in mStream for later writes and reads.
	 */
	public FileDescriptor openFD() {
		FileDescriptor mFd = null;

		if (!checkdevice(m_device_path))
			return null;

		File device = new File(m_device_path);

		try {
			mStream = new RandomAccessFile(device, "rwd");
			mFd = mStream.getFD();
		} catch (IOException e) {
			e.printStackTrace();
		}

		int fd = 0;
		if (mFd != null) {
			fd = asInt(mFd);
		}
		return mFd;
	}

	public void closeFD() {
		try {
			if (mStream != null) {
				mStream.close();
				mStream = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the whole buffer to the given descriptor; it does not use mStream.
	 */
	public void writeb(FileDescriptor fd, byte[] buf) {

		try {
			FileOutputStream mFileOutputStream = new FileOutputStream(fd);
			mFileOutputStream.write(buf, 0, buf.length);
			mFileOutputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks the running background reader to stop, then reads from fd until buf is full or the
	 * stream ends. Afterwards it starts a new UartReader, which takes its stream from mStream, so
	 * the device must already be open.
	 */
	public void readb(FileDescriptor fd, byte[] buf) {

		try {
			if (mUart_reader != null)
				mUart_reader.interrupt();

			FileInputStream mFileInputStream = new FileInputStream(fd);
			int offset = 0;
			while (offset < buf.length) {
				// Loops until the buffer is full or the stream ends.
				int n = mFileInputStream.read(buf, offset, (buf.length - offset));
				if (n < 0)
					break;
				offset += n;
			}
			mFileInputStream.close();

			File device = new File(m_device_path);
			mUart_reader = new UartReader();
			mUart_reader.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public boolean open() {
		FileDescriptor mFd = null;

		mFd = openFD();
		if (mFd != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Resets both ring indices before starting the reader, so data left over from an earlier
	 * session is discarded.
	 */
	public boolean open(boolean recevely) {
		FileDescriptor mFd = null;

		mFd = openFD();
		if (mFd != null) {
			if (recevely) {
				RecvRingBuffer_WPTR = 0;
				RecvRingBuffer_RPTR = 0;
				mUart_reader = new UartReader();
				mUart_reader.start();
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Without read and write access, it pipes "chmod 666 <path>" and "exit" into su. It returns
	 * true only if su exits with 0 and both accesses then hold.
	 */
	boolean checkdevice(String path) {
		File device = new File(path);

		// without access, try to open up the device node via su
		if (!device.canRead() || !device.canWrite()) {
			try {
				Process process = null;
				process = Runtime.getRuntime().exec("/system/bin/su");
				String cmd = "chmod 666 " + device.getAbsolutePath() + "\n" + "exit\n";
				process.getOutputStream().write(cmd.getBytes());
				if (process.waitFor() != 0) {
					return false;
				}
				if (!device.canRead() || !device.canWrite()) {
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		return true;
	}

	public void close() {
		closeFD();
	}

	public int getCTSStatus(int com_id) {
		return 0;
	}

	/**
	 * Returns 1 only when no device path is set, otherwise 0.
	 */
	public int getCTSStatus() {
		if ((m_device_path == null) || (m_device_path.length() == 0))
			return 1;
		return 0;
	}

	/**
	 * Wraps mStream's descriptor, so it needs a prior successful open.
	 */
	public InputStream getInputStream() {
		FileInputStream in = null;

		FileDescriptor mFd = null;
		try {
			mFd = mStream.getFD();
		} catch (IOException e) {
			e.printStackTrace();
		}

		in = new FileInputStream(mFd);

		int fd = 0;
		if (mFd != null) {
			fd = asInt(mFd);
		}

		return in;
	}

	/**
	 * Opens its own RandomAccessFile on the device path, separate from mStream, and returns a
	 * stream on that descriptor.
	 */
	public OutputStream getOutputStream() {
		FileOutputStream out = null;

		File device = new File(m_device_path);
		RandomAccessFile mStream;

		FileDescriptor mFd = null;
		try {
			mStream = new RandomAccessFile(device, "rwd");
			mFd = mStream.getFD();
		} catch (IOException e) {
			e.printStackTrace();
		}

		out = new FileOutputStream(mFd);
		int fd = 0;
		if (mFd != null) {
			fd = asInt(mFd);
		}
		return out;
	}

	public int GetReceived(byte[] buffer) {
		return GetReceived(buffer, 0);
	}

	/**
	 * Copies bytes from the ring buffer into buffer starting at offset, and stops at the buffer's
	 * end or when the read index reaches the write index. Returns the count copied. For example,
	 * with RPTR 7 and WPTR 10, it copies 3 bytes and returns 3.
	 */
	public int GetReceived(byte[] buffer, int offset) {
		int length = 0;
		for (int i = offset; i < buffer.length; i++) {
			if (RecvRingBuffer_RPTR == RecvRingBuffer_WPTR)
				break;
			buffer[i] = RecvRingBuffer[RecvRingBuffer_RPTR & 0xFFFF];
			RecvRingBuffer_RPTR++;
			length++;
		}

		return length;
	}

	/**
	 * Background thread that fills the ring buffer; its stream is taken in the constructor, so
	 * mStream must be open when it is created.
	 */
	class UartReader extends Thread {
		InputStream mInputStream;

		UartReader() {
			mInputStream = getInputStream();
		}

		public void run() {
			int bt;

			if (mInputStream == null)
				return;

			try {
				while (!isInterrupted()) {
					while (!isInterrupted()) {
						if ((bt = mInputStream.read()) > -1) {
							// The write index grows without bound and is masked to 0..65535 on
							// each store, so the buffer wraps; a byte is dropped while the buffer
							// holds 65536 unread bytes.
							if (RecvRingBuffer_WPTR - RecvRingBuffer_RPTR < RecvRingBuffer.length) {
								RecvRingBuffer[RecvRingBuffer_WPTR & 0xFFFF] = (byte) (bt & 0xFF);
								RecvRingBuffer_WPTR++;
							}
							// Logs every received byte as a decimal value followed by its hex
							// value in parentheses.
							Log.d("UartReader", String.format("%d(%02X)", bt, bt));
						} else {
							break;
						}
					}

					// After the inner loop ends on end of stream, the stream is closed and set to
					// null, and the thread ends.
					if (mInputStream != null) {
						mInputStream.close();
						mInputStream = null;
					}
					break;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Closes the stream before interrupting the thread.
		 */
		void cancel() {
			if (mInputStream != null) {
				try {
					mInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				mInputStream = null;
			}

			interrupt();
		}
	}

}
