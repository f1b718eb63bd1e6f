/*
 * Finds devices on the local Wi-Fi subnet by UDP broadcast. The constructor works out the
 * broadcast address from DHCP data and builds a 35-byte probe framed by 0xAA 0xAA and 0x55 0x55.
 * startSearching runs this object on a thread that binds port 2918, sends the probe and collects
 * matching replies into mSocketList; each receive timeout or failure leads to another send while
 * broadcasting stays enabled. GetDeviceList, getSearchingResult and getSearchingResultEx read the
 * collected list, and stopSearching or close end the search by closing the socket and interrupting
 * the thread.
 */
package com.zenvavia.io.ethernet;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class Sam4sEthernet implements Runnable {

	private String mDeviceIP = null;
	private InetAddress hostAddress = null;

	private WifiManager mWifiManager = null;

	private ArrayList<SocketInfo> mSocketList = null;
	private volatile boolean mKeepBroadcasting = true;
	private Thread mUdpReceiverThread = null;
	/**
	 * Only the two framing pairs are set; every byte in between stays zero.
	 */
	private byte[] mFindPrinter = new byte[35];

	private DatagramSocket mServerSocket = null;
	private DatagramPacket mSendPacket = null;
	
	Context mContext;

	public Sam4sEthernet(Context aContext) throws IOException {
		mContext = aContext;
		mWifiManager = (WifiManager) aContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

		hostAddress = getBroadcastAddress();

		mFindPrinter[0] = (byte) 0xaa;
		mFindPrinter[1] = (byte) 0xaa;
		mFindPrinter[mFindPrinter.length - 2] = 0x55;
		mFindPrinter[mFindPrinter.length - 1] = 0x55;
	}

	private InetAddress getBroadcastAddress() throws IOException {
		DhcpInfo dhcp = mWifiManager.getDhcpInfo();
		
		if (dhcp == null) {
			return null;
		}

		int ipAddress = dhcp.ipAddress;
		byte[] myIpAddr = new byte[4];
		for (int k = 0; k < 4; k++) {
			myIpAddr[k] = (byte) (ipAddress >> (k * 8));
		}
		mDeviceIP = InetAddress.getByAddress(myIpAddr).getHostAddress();
		
		int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
		
		byte[] quads = new byte[4];
		for (int k = 0; k < 4; k++) {
			quads[k] = (byte) (broadcast >> (k * 8));
		}
		
		return InetAddress.getByAddress(quads);
	}
	
	public void startSearching() throws Exception {
		startReceiverThread();
	}

	public void stopSearching() throws Exception {
		if (mServerSocket != null) {
			mServerSocket.close();
		}
		
		do {
			stopReceiverThread();
		} while (mUdpReceiverThread.isInterrupted());
		
		mServerSocket = null;
	}

	/**
	 * Each search starts with a new, empty list. A previous thread is told to stop and waited on
	 * until it has exited before the new one starts.
	 */
	private void startReceiverThread() throws Exception {

		mSocketList = new ArrayList<SocketInfo>();

		if (mUdpReceiverThread != null) {
			while (mUdpReceiverThread.isAlive()) {
				mKeepBroadcasting = false;
			}
		}

		mKeepBroadcasting = true;
		mUdpReceiverThread = new Thread(this);
		mUdpReceiverThread.start();
	}

	private void stopReceiverThread() throws Exception {
		mKeepBroadcasting = false;
		mUdpReceiverThread.interrupt();
	}

	public void close() {
		mKeepBroadcasting = false;

		if (mServerSocket != null) {
			mServerSocket.close();
		}
		
		try {
			do {
				mKeepBroadcasting = false;
				mUdpReceiverThread.interrupt();
			} while (mUdpReceiverThread.isInterrupted());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		mServerSocket = null;
		// at that time, Receiver thread will met Exception.
	}

	/**
	 * A reply must carry the probe's framing and a type byte of 0x01, 0x03 or 0x05 at index 2;
	 * bytes 3 to 32 are not checked. It needs at least 35 bytes, and the receive buffer holds 64.
	 */
	private boolean isRespPacket(byte[] mReceiveData) {
		if (mReceiveData[0] != (byte) 0xaa) {
			return false;
		}
		
		if (mReceiveData[1] != (byte) 0xaa) {
			return false;
		}
		
		if (mReceiveData[2] != (byte) 0x01) {
			if (mReceiveData[2] != (byte) 0x03) {
				if (mReceiveData[2] != (byte) 0x05) {
					return false;
				}
			}
		}
		
		if (mReceiveData[33] != (byte) 0x55) {
			return false;
		}
		
		if (mReceiveData[34] != (byte) 0x55) {
			return false;
		}
		
		return true;
	}

	/**
	 * Returns null instead of an empty list; the list is the same object the receiver thread keeps
	 * adding to.
	 */
	public ArrayList<SocketInfo> GetDeviceList() {
		if (mSocketList != null && mSocketList.size() > 0) {
			return mSocketList;
		} else {
			return null;
		}
	}
	
	/**
	 * Prefers the DHCP address. When that is 0, it returns the first non-loopback address without
	 * a ':' on any interface, parsed octet by octet, and returns null if none is found or one
	 * cannot be parsed.
	 */
	public byte[] getNetworkIPAddress()
	{
		int ipAddress = mWifiManager.getDhcpInfo().ipAddress;
		
		if (ipAddress != 0) {
			byte[] myIpAddr = new byte[4];
			
			for (int k = 0; k < 4; k++) {
				myIpAddr[k] = (byte) (ipAddress >> (k * 8));
			}
			
			return myIpAddr;
		} else {
			try {
				for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {

					NetworkInterface intf = en.nextElement();

					List<InetAddress> addrs = Collections.list(intf.getInetAddresses());

					for (InetAddress addr : addrs) {
						if (!addr.isLoopbackAddress()) {
							String hostAddress = addr.getHostAddress();
							boolean useIPv4 = hostAddress.indexOf(':') < 0;

							if (useIPv4) {
								byte[] myIpAddr = new byte[4];
								String[] ipAddressArray = hostAddress.split("\\.");

								if (ipAddressArray.length != 4) {
									return null;
								}

								int octet1 = Integer.parseInt(ipAddressArray[0]);
								if (octet1 > 255) {
									return null;
								}
								myIpAddr[0] = (byte) (octet1 & 0xFF);

								int octet2 = Integer.parseInt(ipAddressArray[1]);
								if (octet2 > 255) {
									return null;
								}
								myIpAddr[1] = (byte) (octet2 & 0xFF);

								int octet3 = Integer.parseInt(ipAddressArray[2]);
								if (octet3 > 255) {
									return null;
								}
								myIpAddr[2] = (byte) (octet3 & 0xFF);

								int octet4 = Integer.parseInt(ipAddressArray[3]);
								if (octet4 > 255) {
									return null;
								}
								myIpAddr[3] = (byte) (octet4 & 0xFF);
								
								return myIpAddr;
							}
						}
					}
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		return null;
    }

	/**
	 * One address string per collected entry, in list order; null when nothing has been found.
	 */
	public String[] getSearchingResult() throws Exception {
		try {
			if (mSocketList != null && mSocketList.size() > 0) {
				int IPCount = 0;
				String[] emPrinterIPAddressList = new String[mSocketList.size()];

				for (SocketInfo s : mSocketList) {
					emPrinterIPAddressList[IPCount++] = s.getAddress();
				}
				
				return emPrinterIPAddressList;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		
		return null;
	}
	
	/**
	 * mSocketList is created only by startSearching, so a search must have been started first.
	 */
	public SocketInfo[] getSearchingResultEx() {
		return mSocketList.toArray(new SocketInfo[0]);
	}

	@Override
	public void run() {
		
		try {
			DatagramPacket p = null;
			byte[] mReceiveData = new byte[64];
			p = new DatagramPacket(mReceiveData, mReceiveData.length);

			// The socket and probe packet are created once and reused on every round.
			while (mKeepBroadcasting) {
				if (mServerSocket == null) {
					mServerSocket = new DatagramSocket(2918);
					mServerSocket.setBroadcast(true);
					mServerSocket.setSoTimeout(3000); // receive 3sec time-out
				}
				
				if (mSendPacket == null) {
					mSendPacket = new DatagramPacket(mFindPrinter,
							mFindPrinter.length, hostAddress, 2918);
				}
				
				mServerSocket.send(mSendPacket);
	
				// Keeps receiving replies until broadcasting stops or receive throws (a 3 s
				// timeout or a closed socket); the outer loop then sends the probe again.
				while (true) {
					try {
						if (mKeepBroadcasting == false) {
							break;
						}
	
						mServerSocket.receive(p);
	
						mReceiveData = p.getData();
	
						for (int k = 2; k < 25; k++) {
							byte x = mReceiveData[k];
						}
	
						if (isRespPacket(mReceiveData) == true) {
							SocketInfo socketInfo = new SocketInfo(mReceiveData);
							boolean found = false;
							int k;
	
							// The scan stops at the first non-negative comparison result. A
							// negative result checks the next entry, a positive one removes the
							// stored entry so the new one is appended, and zero marks the reply as
							// already known.
							for (k = 0; k < mSocketList.size(); k++) {
								int n = socketInfo.compare(mSocketList.get(k));
	
								if (n < 0) continue;
								else if (n > 0) mSocketList.remove(k);
								else found = true;
	
								break;
							}
	
							if (found == false) {
								mSocketList.add(socketInfo);
							}
						}
					} catch (Exception e) {
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
