/*
 * Maintains one RFCOMM connection to a single Bluetooth device, with a connect loop, a reader
 * thread and a writer thread that all share this object's fields. BluetoothOpen starts
 * ConnectThread, which retries connect and on success calls BluetoothConnected to open the streams
 * and launch WriteThread and ReadThread. BluetoothWrite queues outgoing bytes in a 256 KiB ring
 * that WriteThread drains, and ReadThread fills a 64 KiB ring that BluetoothRead drains unless an
 * OnReceiveListener consumes the data first. The ring counters are unsynchronized volatiles, so
 * each ring supports one producer thread and one consumer thread. A worker IOException,
 * BluetoothClose or a connect timeout ends in BluetoothDisconnected or BluetoothConnectionFail,
 * which clear the socket and call OnPrnClose.
 */
package com.zenvavia.io.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.zenvavia.io.OnConnectListener;
import com.zenvavia.io.OnReceiveListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothControl extends Thread {

	/**
	 * The values work out to None 0, Connecting 16, Connected 17, Closing 32 and Closed 34, and
	 * mDeviceState is only compared for equality against them.
	 */
	public static final int State_None = 0;
	public static final int State_Connecting = State_None + 16;
	public static final int State_Connected = State_Connecting + 1;
	public static final int State_Closing = State_Connecting + 16;
	public static final int State_Closed = State_Closing + 2;

	private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * Private broadcast action sent by ConnectThread when its retries run out, so the failure is
	 * handled by the registered receiver rather than on the connect thread.
	 */
	private static final String ACTION_CONNECTION_FAIL = "com.zenvavia.io.onconnect.timeout";

	private Context mContext = null;
	private ConnectThread mConnectThread;
	private BluetoothDevice mCurrentDevice;
	private BluetoothSocket mmSocket = null;
	private InputStream mInput = null; // inputstream
	private OutputStream mOutput = null; // outputstream
	/**
	 * Scratch buffer for a single InputStream.read, so ReadThread moves at most 1024 bytes per
	 * step.
	 */
	private byte[] mReadBuffer = new byte[1024];
	/**
	 * Receive ring of 65536 bytes indexed with mask 0xffff; the counters only grow, the mask picks
	 * the slot and WPTR minus RPTR is the unread count, e.g. WPTR 70000 and RPTR 69990 mean ten
	 * unread bytes starting at slot 4454.
	 */
	private byte[] RecvRingBuffer = new byte[1024 * 64];
	private volatile int RecvRingBuffer_RPTR = 0;
	private volatile int RecvRingBuffer_WPTR = 0;
	/**
	 * Send ring of 262144 bytes indexed with mask 0x3ffff; BluetoothWrite advances WPTR and
	 * WriteThread advances RPTR.
	 */
	private byte[] WriteRingBuffer = new byte[1024 * 256];
	private volatile int WriteRingBuffer_RPTR = 0;
	private volatile int WriteRingBuffer_WPTR = 0;
	/**
	 * Never assigned after initialisation, so ConnectThread always creates the insecure RFCOMM
	 * socket.
	 */
	private boolean bSecureSocket = false;
	private int TotalSendBytes = 0;
	/**
	 * True passes each received chunk to the listener as it arrives; false splits the received
	 * bytes into zero-terminated messages (see step).
	 */
	boolean bBinaryMode = true;
	private CustomBroadcastReceiver mReceiver;

	/**
	 * WriteThread and ReadThread loop only while this is true, so clearing it stops both workers
	 * after their current step.
	 */
	private boolean bDeviceConnected = false;
	private OnConnectListener mOnConnectListener = null;
	private OnReceiveListener mOnReceiveListener = null;

	/**
	 * 디바이스 상태 변수
	 */
	private int mDeviceState;

	private BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

	/**
	 * BluetoothOpen registers this only with the ACTION_CONNECTION_FAIL filter; the
	 * bDeviceConnected checks keep BluetoothConnected and BluetoothDisconnected from running twice
	 * for one transition.
	 */
	public class CustomBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) { // 연결 이 체결 된
																		// 경우
				if (!bDeviceConnected) {
					bDeviceConnected = true;
					BluetoothConnected();
				}
			} else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
				// A disconnect request only marks the state as closing; teardown waits for the
				// disconnected event or a worker failure.
				bDeviceConnected = false;
				mDeviceState = State_Closing;
			} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				if (bDeviceConnected) {
					bDeviceConnected = false;
					BluetoothDisconnected();
				}
			} else if (ACTION_CONNECTION_FAIL.equals(action)) // TIMEOUT
			{
				bDeviceConnected = false;
				BluetoothConnectionFail();
			}
		}
	};

	public BluetoothControl(BluetoothDevice device) {
		super();
		this.mCurrentDevice = device;
	}

	public BluetoothControl(Context context, BluetoothDevice device) {
		super();

		this.mContext = context;

		this.mCurrentDevice = device;
	}

	/**
	 * 소멸자
	 */
	@Override
	protected void finalize() throws Throwable {

		// 브로드캐스트수신자가 등록된 상태인 경우 해제
		try {
			// Unregistering a receiver that is not registered throws, so any exception here is
			// swallowed to let finalization continue.
			if (mReceiver != null && mContext != null) {
				mContext.unregisterReceiver(mReceiver); // 브로드캐스트 수신자 해제
				mReceiver = null;
			}
		} catch (Exception e) {
			;
		}

		super.finalize();

	}

	public void SetOnConnectListener(OnConnectListener listener) {
		mOnConnectListener = listener;
	}

	public void SetOnReceiveListener(OnReceiveListener listener) {
		mOnReceiveListener = listener;
	}

	/**
	 * Returns as soon as ConnectThread starts; success is reported later through OnPrnConnect and
	 * failure through OnPrnClose. Counters and state are reset first so data from an earlier
	 * session is not read again.
	 */
	public void BluetoothOpen() throws Exception {
		mDeviceState = State_None;
		RecvRingBuffer_WPTR = 0;
		RecvRingBuffer_RPTR = 0;

		WriteRingBuffer_WPTR = 0;
		WriteRingBuffer_RPTR = 0;
		TotalSendBytes = 0;

		if (mBluetoothAdapter == null)
			throw new IOException("Null Adaptor");

		if (!(mBluetoothAdapter.isEnabled()))
			throw new IOException("Adaptor disabled");

		// Without a Context no receiver exists, and ConnectThread then calls
		// BluetoothConnectionFail directly on timeout.
		if (mContext != null && mReceiver == null) {
			mReceiver = new CustomBroadcastReceiver();
			mContext.registerReceiver(mReceiver, new IntentFilter(ACTION_CONNECTION_FAIL));
		}

		mConnectThread = new ConnectThread(mCurrentDevice);
		mConnectThread.start();
	}

	/**
	 * Clears the flag first so both worker loops exit, then closes the socket through cancel,
	 * which also runs BluetoothDisconnected and OnPrnClose. Only the receive counters are reset
	 * here; queued send bytes stay until BluetoothOpen resets them.
	 */
	public void BluetoothClose() throws Exception {

		bDeviceConnected = false;
		RecvRingBuffer_WPTR = 0;
		RecvRingBuffer_RPTR = 0;

		System.out.printf("Data Sent(%d)\n", TotalSendBytes);

		if (mBluetoothAdapter == null) {
			throw new IOException("Null Adaptor");
		}

		if (!(mBluetoothAdapter.isEnabled())) {
			throw new IOException();
		}

		if (mmSocket != null) {
			mDeviceState = State_Closing;
			cancel();
		}

		if (mReceiver != null && mContext != null) {
			mContext.unregisterReceiver(mReceiver); // 브로드캐스트 수신자 해제
			mReceiver = null;
		}
	}

	/**
	 * Queues as many bytes as fit and returns that count, which is below buffer.length when the
	 * ring is nearly full, or -1 for a null buffer; WriteThread does the actual sending.
	 */
	public int BluetoothWrite(byte buffer[]) {
		if (buffer == null)
			return -1;

		int i;
		// One slot is kept empty so a full ring differs from an empty one: with RPTR 0 and WPTR 0
		// the space is 262143, with RPTR 0 and WPTR 262143 it is 0.
		int maxsize = ((WriteRingBuffer_RPTR + WriteRingBuffer.length - 1) - WriteRingBuffer_WPTR) & 0x3ffff;

		if (maxsize > buffer.length)
			maxsize = buffer.length;

		for (i = 0; i < maxsize; i++) {
			WriteRingBuffer[WriteRingBuffer_WPTR & 0x3ffff] = buffer[i];
			WriteRingBuffer_WPTR++;
		}
		Log.d("BluetoothControl", "BluetoothWrite");
		return maxsize;
	}

	/**
	 * Copies unread bytes until the buffer is full or the ring is empty and returns the count, 0
	 * when nothing waits; bytes already consumed by a binary-mode listener are not seen here.
	 */
	public int BluetoothRead(byte buffer[]) {
		int i, j;
		for (i = 0, j = 0; i < buffer.length; i++, j++) {
			if (RecvRingBuffer_RPTR == RecvRingBuffer_WPTR)
				break;

			buffer[i] = RecvRingBuffer[RecvRingBuffer_RPTR & 0xffff];
			RecvRingBuffer_RPTR++;
		}

		return j;
	}

	/**
	 * Fills from offset onward; the return value is the number of bytes copied, not the end index.
	 */
	public int BluetoothRead(byte buffer[], int offset) {
		int i, j;
		for (i = offset, j = 0; i < buffer.length; i++, j++) {
			if (RecvRingBuffer_RPTR == RecvRingBuffer_WPTR)
				break;

			buffer[i] = RecvRingBuffer[RecvRingBuffer_RPTR & 0xffff];
			RecvRingBuffer_RPTR++;
		}

		return j;
	}

	/**
	 * Drains all unread bytes into a String decoded with the platform default charset, or returns
	 * null when nothing waits.
	 */
	public String BluetoothRead() {
		byte[] temp = null;
		int Read_Data_Count = (RecvRingBuffer_WPTR - RecvRingBuffer_RPTR) & 0xffff;

		if (Read_Data_Count == 0)
			return null;

		temp = new byte[Read_Data_Count];
		for (int i = 0; i < Read_Data_Count; i++) {
			if (RecvRingBuffer_RPTR == RecvRingBuffer_WPTR)
				break;

			temp[i] = RecvRingBuffer[RecvRingBuffer_RPTR & 0xFFFF];
			RecvRingBuffer_RPTR++;
		}

		return new String(temp);
	}

	/**
	 * Checks run in order and the first match wins: adapter missing or off gives -128, connecting
	 * gives -2, any state but Connected gives -4, Closing gives -8, otherwise 0.
	 */
	public int GetBluetoothStatus() {
		if (mBluetoothAdapter == null)
			return -128;

		if (!(mBluetoothAdapter.isEnabled()))
			return -128;

		if (IsConnectInProcess())
			return -2;

		if (IsConnected() == false)
			return -4;

		if (mDeviceState == State_Closing)
			return -8;

		return 0;
	}

	public boolean IsConnected() {
		return (mDeviceState == State_Connected);
	}

	// 연결시도
	public boolean IsConnectInProcess() {
		return (mDeviceState == State_Connecting);
	}

	public void setBinaryMode(boolean binary) {
		bBinaryMode = binary;
	}

	/**
	 * The null-stream guard keeps a second call from starting duplicate workers. State becomes
	 * Connected before the threads start, so IsConnected already reports true while they run.
	 */
	private void BluetoothConnected() {
		if (mmSocket != null) {
			try {
				if (mInput == null && mOutput == null) {
					mInput = mmSocket.getInputStream(); // 블루투스 소캣으로 부터 inputstream을 얻고
					mOutput = mmSocket.getOutputStream(); // 블루투스 소캣으로 부터 outputstream을 얻고
					mDeviceState = State_Connected;
					// Both workers loop on bDeviceConnected, which is set true before this method
					// is called.
					new WriteThread().start();
					Log.d("BluetoothControl", "WriteThread Start");
					new ReadThread().start();
					Log.d("BluetoothControl", "ReadThread start");
				}

			} catch (Exception err) {
				mDeviceState = State_None;
				err.printStackTrace();
				mInput = null;
				mOutput = null;
			}

			if (mOnConnectListener != null) {
				mOnConnectListener.OnPrnConnect(true);
			}

		}
	}

	/**
	 * The mmSocket check means repeated calls from cancel and the receiver report the close to the
	 * listener only once.
	 */
	private void BluetoothDisconnected() {
		if (mmSocket != null) {

			// 스트림 변수 초기화 및 블루투스 첫번째 상태 설정
			mInput = null;
			mOutput = null;
			mmSocket = null;
			mDeviceState = State_Closed;

			if (mReceiver != null && mContext != null) {
				mContext.unregisterReceiver(mReceiver); // 브로드캐스트 수신자 해제
				mReceiver = null;
			}

			if (mOnConnectListener != null) {
				mOnConnectListener.OnPrnClose();
			}

		}
	}

	/**
	 * Same teardown as BluetoothDisconnected, reached when the connect retries are exhausted.
	 */
	private void BluetoothConnectionFail() {
		if (mmSocket != null) {

			// 스트림 변수 초기화 및 블루투스 첫번째 상태 설정
			mInput = null;
			mOutput = null;
			mmSocket = null;
			mDeviceState = State_Closed;

			if (mReceiver != null && mContext != null) {
				mContext.unregisterReceiver(mReceiver); // 브로드캐스트 수신자 해제
				mReceiver = null;
			}

			if (mOnConnectListener != null) {
				mOnConnectListener.OnPrnClose();
			}

		}
	}

	/**
	 * Shared shutdown path for BluetoothClose and both workers: stops ConnectThread retries,
	 * closes the streams and socket, which unblocks a pending read in ReadThread, then runs
	 * BluetoothDisconnected.
	 */
	void cancel() {
		if (mConnectThread != null)
			mConnectThread.cancel();
		if (mmSocket != null) {
			try {
				if (mInput != null)
					mInput.close();
				if (mOutput != null)
					mOutput.close();
				mmSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			BluetoothDisconnected();
		}
	}

	private class ConnectThread extends Thread {
		private BluetoothDevice mmDevice;
		boolean bThreadRunning = false;

		/**
		 * The first socket is created on the caller's thread; if that fails mmSocket is null and
		 * run skips connecting.
		 */
		ConnectThread(BluetoothDevice device) {
			mmDevice = device;
			try { // 선택한 디바이스로 연결 소켓을 받아옴

				if (bSecureSocket) {
					mmSocket = mmDevice.createRfcommSocketToServiceRecord(MY_UUID);
				} else {
					mmSocket = mmDevice.createInsecureRfcommSocketToServiceRecord(MY_UUID);
				}
			} catch (IOException e) {
				e.printStackTrace();
				mmSocket = null;
			}

			bDeviceConnected = false;
		}

		public void run() {
			mDeviceState = State_Connecting;
			bThreadRunning = true;

			if (mmSocket != null && !mmSocket.isConnected()) {

				// An ongoing device search slows connection attempts, so discovery is cancelled
				// before connecting.
				if (mBluetoothAdapter.isDiscovering()) { // 디바이스를 검색하고 있는 경우
					mBluetoothAdapter.cancelDiscovery(); // 검색 취소
				}

				int connectresult = 1;
				int retrycount = 0;
				// Retries until connect succeeds or cancel clears bThreadRunning.
				while (connectresult != 0 && bThreadRunning) {

					try { // 접속을 시도한다
						mDeviceState = State_Connecting;
						mmSocket.connect(); // 소켓으로 접속
						connectresult = 0;
					} catch (IOException e) { // 접속실패시
						e.printStackTrace();

						mDeviceState = State_Closed;
						// close한다
						try {
							if (mmSocket != null)
								mmSocket.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}

						// 이전까지의 retry count가 32회를 넘으면 종료
						if (retrycount++ > 32) {

							// retrycount is compared before its increment, so failures 1 to 33 see
							// 0 to 32 and retry, and the 34th failure gives up after 33 pauses of
							// 250 ms (about 8.25 s) plus connect time.
							if (mContext != null) {
								Intent intent = new Intent(ACTION_CONNECTION_FAIL);
								intent.putExtra("BluetoothControl.Mesg", "Timeout");
								mContext.sendBroadcast(intent); // 메세지 전달
							} else
								BluetoothConnectionFail();

							return;
						}

						if (true == bThreadRunning) {
							// 250miliseconds wait
							try {
								Thread.sleep(250);

								// A closed BluetoothSocket cannot be reused, so each retry creates
								// a fresh socket for the same device.
								if (bSecureSocket) {
									mmSocket = mmDevice.createRfcommSocketToServiceRecord(MY_UUID);
								} else {
									mmSocket = mmDevice.createInsecureRfcommSocketToServiceRecord(MY_UUID);
								}

							} catch (Exception e1) {
								e1.printStackTrace();
							}

						} else {
							break;
						}
					}
				}

				// Skipped when cancel stopped the loop, so a cancelled open never reports a
				// connection.
				if (bThreadRunning) {
					bDeviceConnected = true;
					BluetoothConnected();
				}
			}
		}

		void cancel() {
			bThreadRunning = false;
		}

	}

	/**
	 * Takes at most 4096 queued bytes per call and writes them at once, e.g. 10000 queued bytes go
	 * out as 4096, 4096 and 1808 over three steps; with nothing queued it sleeps 100 ms instead of
	 * spinning.
	 */
	private void writestep() throws Exception {
		byte array[] = null;
		int Sendsize = 0;
		int i;

		if (WriteRingBuffer_RPTR != WriteRingBuffer_WPTR) {
			Sendsize = WriteRingBuffer_WPTR - WriteRingBuffer_RPTR;
			if (Sendsize > 4096)
				Sendsize = 4096;

			array = new byte[Sendsize];

			for (i = 0; i < Sendsize; i++) {
				array[i] = WriteRingBuffer[WriteRingBuffer_RPTR & 0x3ffff];
				WriteRingBuffer_RPTR++;
			}
		}

		if (array != null) {
			mOutput.write(array, 0, array.length);
			TotalSendBytes += array.length;
		} else {
			Thread.sleep(100);
		}
	}

	/**
	 * An IOException means the link is gone, so the state becomes Closed and cancel tears down the
	 * socket; any other exception only ends the loop.
	 */
	private class WriteThread extends Thread {
		public void run() {
			try {
				Thread.sleep(100);
			} catch (Exception e) {
			}

			while (bDeviceConnected) {
				try {
					writestep();

				} catch (IOException e) {
					mDeviceState = State_Closed;
					bDeviceConnected = false;
					try {
						cancel();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					e.printStackTrace();
					break;
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}

			} // while end
		}
	}

	/**
	 * Blocks for up to 1024 bytes, appends them to the receive ring, then hands data to the
	 * listener if one is set; without a listener the bytes stay for BluetoothRead.
	 */
	private void step() throws Exception {
		int read = mInput.read(mReadBuffer); // inputstream으로부터 값 읽기
		if (read > 0) {
			for (int i = 0; i < read; i++) {
				RecvRingBuffer[RecvRingBuffer_WPTR & 0xffff] = mReadBuffer[i];
				RecvRingBuffer_WPTR++;
			}
			if (mOnReceiveListener != null) {
				// Binary mode passes exactly this read's bytes, then marks the whole ring
				// consumed, discarding anything BluetoothRead had not yet taken.
				if (bBinaryMode) {
					byte temp[] = new byte[read];
					System.arraycopy(mReadBuffer, 0, temp, 0, read);
					mOnReceiveListener.OnNewData(temp);
					RecvRingBuffer_RPTR = RecvRingBuffer_WPTR;
				} else {

					// Text mode scans every unread byte and delivers each run ending in a zero
					// byte, terminator included; a trailing partial run stays for the next step,
					// e.g. unread A, B, 0, C delivers A B 0 and keeps C.
					int ringbuffersize = (RecvRingBuffer_WPTR - RecvRingBuffer_RPTR);
					byte temp[] = new byte[ringbuffersize];
					int index = 0;
					int i;
					for (i = 0; i < ringbuffersize; i++) {
						temp[i] = RecvRingBuffer[(RecvRingBuffer_RPTR + i) & 0xFFFF];
						index++;

						// 0으로 끝나는 데이터 단위로 전달
						if (temp[i] == 0) {
							byte mdata[] = new byte[index];
							System.arraycopy(temp, i + 1 - index, mdata, 0, index);
							mOnReceiveListener.OnNewData(mdata);
							index = 0;
						}
					}
					// i is the count scanned and index the length of the unfinished tail, so RPTR
					// moves only past the last terminator; with A, B, 0, C it advances 4 - 1 = 3.
					RecvRingBuffer_RPTR += i - index;

				}
			}

			// When at least 57344 unread bytes (seven eighths of the ring) pile up, the reader
			// pauses 50 ms before reading more.
			if ((RecvRingBuffer_WPTR - RecvRingBuffer_RPTR) >= (RecvRingBuffer.length * 7 / 8)) // 57344

			{
				Thread.sleep(50); // 0.05초 기다린다
			}
		} else {
			// A read returning 0 or -1 pauses 50 ms; the loop continues until an exception or
			// bDeviceConnected turns false.
			Thread.sleep(50); // 0.05초 기다린다
		}
	}

	/**
	 * Failures are handled as in WriteThread, so whichever worker hits the IOException first runs
	 * cancel.
	 */
	private class ReadThread extends Thread {
		public void run() {
			while (bDeviceConnected) {
				try {
					step();
				} catch (IOException e) {
					mDeviceState = State_Closed;
					bDeviceConnected = false;
					try {
						cancel();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					e.printStackTrace();
					break;
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}

			} // while end
		}
	}

}
