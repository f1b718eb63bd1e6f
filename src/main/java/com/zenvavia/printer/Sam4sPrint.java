/*
 * Wraps one printer connection over an Ethernet socket, Bluetooth or a serial port, and turns
 * print, query and reset calls into transport writes and reads. Each openPrinter overload stores
 * the device type in mDeviceType and creates the matching control object. Every later call (send,
 * receive, name, status, reset, connect listener) dispatches on that stored type, so openPrinter
 * must run first. Name and status queries write a fixed command and wait for the reply. Bluetooth
 * and serial drain the input, write, sleep 500 ms and read once. Ethernet temporarily installs
 * mReceiveListener and polls the shared received_data field.
 */
package com.zenvavia.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.zenvavia.io.OnConnectListener;
import com.zenvavia.io.OnReceiveListener;
import com.zenvavia.io.bluetooth.BluetoothControl;
import com.zenvavia.io.ethernet.EthernetControl;
import com.zenvavia.io.serial.sap.SerialControl;

import java.io.IOException;

public class Sam4sPrint {
	public static final int DEVTYPE_ETHERNET = 0;
	public static final int DEVTYPE_BLUETOOTH = 1;
	public static final int DEVTYPE_SERIAL_SAP4K = 2;
	public static final int DEVTYPE_USB = 7;

	/**
	 * Read by every dispatching method; it defaults to Ethernet, so calls made before any
	 * openPrinter take the Ethernet branch.
	 */
	private int mDeviceType = DEVTYPE_ETHERNET;

	private Context mContext;
	/**
	 * Each transport has its own control object; closePrinter closes every one that is non-null,
	 * not just the one for mDeviceType.
	 */
	private EthernetControl mEC = null;
	private BluetoothControl mBC = null;
	private SerialControl mSCs4k = null;

	private final byte[] mGetPrinterName = new byte[]{0x1D, 0x49, 0x43}; // GS I C
	private final byte[] mGetPrinterStatus = new byte[]{0x10, 0x04, 0x02}; // DLE EOT 2
	private final byte[] mTurnOffASB = new byte[]{0x1D, 0x61, 0x00}; // GS a 0x00
	private final byte[] mResetPrinter = new byte[]{0x1D, 0x28, 0x4D, 0x02, 0x00, 0x03, (byte) 0xFF}; // GS ( M [pL] [pH] [p1] [p2] [p3]
	/**
	 * Filled by mReceiveListener's callback and polled by the Ethernet query methods, which set it
	 * to null before waiting so an earlier reply is not taken as the answer.
	 */
	private byte[] received_data = null;
	private OnReceiveListener mReceiveListener = new OnReceiveListener() {
		@Override
		public void OnNewData(byte[] data) {
			received_data = data;
		}
	};


	public Sam4sPrint() {
		mContext = null;
	}

	public Sam4sPrint(Context context) {
		mContext = context;
	}

	/**
	 * Open printer connection
	 */
	public void openPrinter(int deviceType, String devicePath) throws Exception {
		mDeviceType = deviceType;
		switch (deviceType) {
			case DEVTYPE_ETHERNET:
				// This overload reuses an existing EthernetControl, while the ip/port overload
				// always builds a new one.
				if (mEC == null)
					mEC = new EthernetControl(mContext);
				mEC.socketOpen(devicePath, 6001);    //port 6001
				break;

			case DEVTYPE_BLUETOOTH:
				BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
				// Discovery is cancelled before connecting because an active Bluetooth discovery
				// slows down new connections.
				adapter.cancelDiscovery();

				// Here devicePath is taken as the remote device's hardware address.
				BluetoothDevice printer_dev = adapter.getRemoteDevice(devicePath);

				mBC = new BluetoothControl(mContext, printer_dev);
				mBC.BluetoothOpen();
				break;
		}
	}


	/**
	 * Open printer connection
	 */
	public void openPrinter(int deviceType, String ip, int port) throws Exception {
		// Any type other than Ethernet only records mDeviceType and opens nothing.
		mDeviceType = deviceType;
		switch (deviceType) {
			case DEVTYPE_ETHERNET:
				mEC = new EthernetControl(mContext);
				mEC.socketOpen(ip, port);
				break;
		}
	}

	/**
	 * Open printer connection
	 */
	public void openPrinter(int deviceType, SerialControl.SERIAL_NO serial_no, SerialControl.BAUD baud, SerialControl.DATABITS databits, SerialControl.STOPBITS stopbits, SerialControl.FLOW_CONTROL flow_control, SerialControl.PARITY_CHECK parity_check) throws Exception {
		mDeviceType = deviceType;
		switch (deviceType) {
			case DEVTYPE_SERIAL_SAP4K:
				mSCs4k = new SerialControl();
				mSCs4k.Open(serial_no, baud, databits, stopbits, flow_control, parity_check);
				break;
		}
	}


	/**
	 * Open printer connection
	 */
	public void openPrinter(int deviceType, String devicePath, SerialControl.BAUD baud, SerialControl.DATABITS databits, SerialControl.STOPBITS stopbits, SerialControl.FLOW_CONTROL flow_control, SerialControl.PARITY_CHECK parity_check) throws Exception {
		mDeviceType = deviceType;
		switch (deviceType) {
			case DEVTYPE_SERIAL_SAP4K:
				mSCs4k = new SerialControl();
				mSCs4k.Open(devicePath, baud, databits, stopbits, flow_control, parity_check);
				break;
		}
	}

	/**
	 * Close printer connection
	 */
	public void closePrinter() {
		// If one close throws, the closes after it are skipped and all three references are
		// cleared. After a clean close the references stay set, so the path-based Ethernet open
		// reuses mEC.
		try {
			if (mEC != null)
				mEC.socketClose();
			if (mBC != null)
				mBC.BluetoothClose();
			if (mSCs4k != null)
				mSCs4k.Close();
		} catch (Exception ex) {
			mEC = null;
			mBC = null;
			mSCs4k = null;
			ex.printStackTrace();
		}
	}


	/**
	 * Checks the type passed in, not mDeviceType; serial and any other type report false.
	 */
	public boolean IsConnected(int deviceType) {
		boolean conn = false;

		switch (deviceType) {
			case DEVTYPE_ETHERNET:
				if (mEC != null)
					conn = mEC.IsConnected();
				break;
			case DEVTYPE_BLUETOOTH:
				if (mBC != null)
					conn = mBC.IsConnected();
				break;
		}

		return conn;
	}

	/**
	 * Method to send data to the printer
	 */
	public int sendData(Sam4sBuilder builder) throws Exception {
		// Returns the transport write's own result, or 0 when mDeviceType matches no case.
		int result = 0;

		switch (mDeviceType) {
			case DEVTYPE_ETHERNET:
				result = mEC.socketWrite(builder.mCommandData.toByteArray());
				break;

			case DEVTYPE_BLUETOOTH:
				result = mBC.BluetoothWrite(builder.mCommandData.toByteArray());
				break;

			case DEVTYPE_SERIAL_SAP4K:
				result = mSCs4k.SerialWrite(builder.mCommandData.toByteArray());
				break;
		}

		return result;
	}


	/**
	 * Method to receive data from the printer
	 */
	public String ReceiveData() throws Exception {
		String resp = null;

		switch (mDeviceType) {
			case DEVTYPE_ETHERNET:
				resp = mEC.SocketRead();
				break;

			case DEVTYPE_BLUETOOTH:
				resp = mBC.BluetoothRead();
				break;

			case DEVTYPE_SERIAL_SAP4K:
				resp = mSCs4k.SerialRead();
				break;
		}

		return resp;
	}

	/**
	 * Method to get the printer's model name
	 */
	public String getPrinterName() throws Exception {
		String result = null;

		switch (mDeviceType) {
			case DEVTYPE_ETHERNET:
				result = getPrnNameEthernet();
				break;

			case DEVTYPE_BLUETOOTH:
				result = getPrnNameBluetooth();
				break;

			case DEVTYPE_SERIAL_SAP4K:
				result = getPrnNameSerialSap4k();
				break;
		}

		return result;
	}


	/**
	 * A null from the first SocketRead makes the query return null before anything is sent.
	 * Otherwise it writes the name command, switches the socket to text mode and waits for the
	 * listener to deliver the reply.
	 */
	private String getPrnNameEthernet() throws Exception {
		String result = "";
		if (mEC.SocketRead() == null)
			return null;

		mEC.socketWrite(mGetPrinterName);
		int count = 0;

		received_data = null;
		mEC.setBinaryMode(false);

		// The caller's listener is saved and restored afterwards, so it keeps receiving data after
		// the query; when there was none, the slot is set back to null.
		OnReceiveListener listener = mEC.GetOnReceiveListener();
		if (listener == null) {
			mEC.SetOnReceiveListener(mReceiveListener);

			while (received_data == null) {
				// count is tested before it is incremented: values 0 to 100 each sleep 50 ms, so
				// the wait gives up after 101 sleeps, about 5 s.
				if (count++ > 100)
					break;

				Thread.sleep(50);
			}

			mEC.SetOnReceiveListener(null);

			if (received_data == null)
				return null;
			// Decoded with the platform default charset.
			result = new String(received_data);
		} else {
			mEC.SetOnReceiveListener(mReceiveListener);
			while (received_data == null) {
				if (count++ > 100)
					break;

				Thread.sleep(50);
			}
			mEC.SetOnReceiveListener(listener);

			if (received_data == null)
				return null;
			result = new String(received_data);
		}

		return result;
	}


	private String getPrnNameBluetooth() throws Exception {
		String result = null;

		// The read discards bytes already buffered, so the read after the 500 ms sleep sees only
		// the reply to this command.
		mBC.BluetoothRead();    // clear all received data.
		mBC.BluetoothWrite(mGetPrinterName);

		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
		}

		result = mBC.BluetoothRead();
		// Bluetooth and serial throw when there is no reply, whereas the Ethernet path returns
		// null.
		if (result == null)
			throw new Exception("No response");

		return result;
	}


	private String getPrnNameSerialSap4k() throws Exception {
		String result = null;

		mSCs4k.Flush();    // clear all received data.

		mSCs4k.SerialWrite(mGetPrinterName);

		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
		}

		result = mSCs4k.SerialRead();
		if (result == null)
			throw new Exception("No response");

		return result;
	}


	/**
	 * Method to get the printer's status
	 */
	public String getPrinterStatus() throws Exception {
		String result = null;

		switch (mDeviceType) {
			case DEVTYPE_ETHERNET:
				result = getPrnStatusEthernet();
				break;

			case DEVTYPE_BLUETOOTH:
				result = getPrnStatusBluetooth();
				break;

			case DEVTYPE_SERIAL_SAP4K:
				result = getPrnStatusSerialSap4k();
				break;
		}

		// A null reply passes through as null and an empty reply is returned unchanged.
		if (result == null)
			return null;
		if (result.isEmpty())
			return result;

		String res_msg = result;
		// Only the first byte is tested, masked to 0..255. For example a reply starting with 0x72
		// becomes "No Paper", and any unlisted byte returns the raw reply string.
		switch (0xff & result.getBytes()[0]) {
			case 0x12:
				res_msg = "Printer Ready";
				break;
			case 0x76:
			case 0x56:
				res_msg = "Cover Open";
				break;
			case 0x72:
				res_msg = "No Paper";
				break;
		}

		return res_msg;
	}


	private String getPrnStatusEthernet() throws Exception {
		String result = "";
		if (mEC.SocketRead() == null)
			return null;

		// As in the Bluetooth and serial paths, automatic status sending is switched off before
		// the status request.
		mEC.socketWrite(mTurnOffASB);
		mEC.socketWrite(mGetPrinterStatus);

		// Status replies are read in binary mode; the name query uses text mode.
		mEC.setBinaryMode(true);

		int count = 0;

		OnReceiveListener listener = mEC.GetOnReceiveListener();

		received_data = null;
		if (listener == null) {
			mEC.SetOnReceiveListener(mReceiveListener);

			while (received_data == null) {
				if (count++ > 100)
					break;

				Thread.sleep(50);
			}

			mEC.SetOnReceiveListener(null);

			if (received_data == null)
				return null;

			result = new String(received_data);
		} else {
			mEC.SetOnReceiveListener(mReceiveListener);
			while (received_data == null) {
				if (count++ > 100)
					break;

				Thread.sleep(50);
			}
			mEC.SetOnReceiveListener(listener);
			if (received_data == null)
				return null;
			result = new String(received_data);
		}

		return result;
	}


	private String getPrnStatusBluetooth() throws Exception {
		String result = null;

		// Only the Bluetooth status path checks the link first, failing with an IOException
		// instead of writing to a closed link.
		if (!mBC.IsConnected())
			throw new IOException("Bluetooth's not Connected");

		mBC.BluetoothRead();    // clear all received data.

		// turn off auto-status-notification
		mBC.BluetoothWrite(mTurnOffASB);
		mBC.BluetoothWrite(mGetPrinterStatus);

		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
		}

		// May be null; getPrinterStatus then returns null.
		result = mBC.BluetoothRead();

		return result;
	}


	private String getPrnStatusSerialSap4k() throws Exception {
		String result = null;

		mSCs4k.Flush();  // clear all received data.

		// turn off auto-status-notification
		mSCs4k.SerialWrite(mTurnOffASB);
		mSCs4k.SerialWrite(mGetPrinterStatus);

		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
		}

		result = mSCs4k.SerialRead();

		return result;
	}

	/**
	 * Method to Reset the printer.
	 */
	public void resetPrinter() throws Exception {
		// Reset only writes the command and sleeps 500 ms; no reply is read.
		switch (mDeviceType) {
			case DEVTYPE_ETHERNET:
				resetPrinterEthernet();
				break;

			case DEVTYPE_BLUETOOTH:
				resetPrinterBluetooth();
				break;

			case DEVTYPE_SERIAL_SAP4K:
				resetPrinterSerialSap4k();
				break;
		}
	}

	private void resetPrinterEthernet() throws Exception {
		// Unlike the Bluetooth and serial resets, the input is not drained first.
		mEC.socketWrite(mResetPrinter);

		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
		}
	}


	private void resetPrinterBluetooth() throws Exception {
		mBC.BluetoothRead();    // clear all received data.

		mBC.BluetoothWrite(mResetPrinter);

		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
		}
	}


	private void resetPrinterSerialSap4k() throws Exception {
		mSCs4k.Flush();  // clear all received data.

		mSCs4k.SerialWrite(mResetPrinter);

		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
		}
	}

	public void setConnectListener(OnConnectListener listener) {
		// Dispatches on mDeviceType, so it only reaches a control object after openPrinter; serial
		// has no branch and is ignored.
		switch (mDeviceType) {
			case DEVTYPE_ETHERNET:
				if(mEC == null) {
					System.out.println("mEc is null");
				}
				mEC.SetSocketEventListener(listener);
				break;

			case DEVTYPE_BLUETOOTH:
				mBC.SetOnConnectListener(listener);
				break;
		}
	}
}
