/*
 * Holds one networked device's settings: text address, port, IPv4 address, subnet mask, gateway,
 * MAC address, DHCP flag and a WiFi flag. An instance is built from an address and port, decoded
 * from a fixed-layout byte record, or rebuilt from a Parcel. writeToParcel and the Parcel
 * constructor must write and read the fields in the same order, or unparceling gets shifted
 * values.
 */
package com.zenvavia.io.ethernet;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class SocketInfo implements Parcelable {
	private String mAddress;
	private byte[] mIPAddress = new byte[4];
	private byte[] mSubnetMask = new byte[4];
	private byte[] mGateway = new byte[4];
	private byte[] mMacAddress = new byte[6];
	private boolean bDHCP;
	private int mPort;
	private boolean bWiFi = false;
	public static final String EXTRA_TAG = "SocketInfo.extra.TAG";
	/**
	 * Android's Parcelable machinery looks up this static field by the name CREATOR to rebuild
	 * instances, so the name must not change.
	 */
	public static final Parcelable.Creator<SocketInfo> CREATOR = new Parcelable.Creator<SocketInfo>() {
		public SocketInfo createFromParcel(Parcel source) {
			return new SocketInfo(source);
		}

		public SocketInfo[] newArray(int size) {
			return new SocketInfo[size];
		}
	};

	/**
	 * Reads the fields in exactly the order writeToParcel writes them: string, four byte arrays,
	 * DHCP byte, port int, WiFi byte.
	 */
	protected SocketInfo(Parcel in) {
		mAddress = in.readString();
		mIPAddress = in.createByteArray();
		mSubnetMask = in.createByteArray();
		mGateway = in.createByteArray();
		mMacAddress = in.createByteArray();
		bDHCP = in.readByte() != 0;
		mPort = in.readInt();
		bWiFi = in.readByte() != 0;
	}

	/**
	 * Only the address and port are set, so the byte arrays stay at their default zero-filled
	 * sizes and the DHCP and WiFi flags stay false.
	 */
	public SocketInfo(String address, int port) {
		mAddress = address;
		mPort = port;
	}

	/**
	 * Decodes a record of at least 27 bytes; a shorter array throws
	 * ArrayIndexOutOfBoundsException. Bytes 3..6 are the IP, 7..10 the mask, 11..14 the gateway,
	 * 15..20 the MAC, and 21 the DHCP flag.
	 */
	public SocketInfo(byte[] bytes) throws UnknownHostException {
		mIPAddress[0] = bytes[3];
		mIPAddress[1] = bytes[4];
		mIPAddress[2] = bytes[5];
		mIPAddress[3] = bytes[6];
		// The text address is derived from the four IP bytes as dotted decimal, for example
		// 192.168.0.10.
		mAddress = InetAddress.getByAddress(mIPAddress).getHostAddress();
		mSubnetMask[0] = bytes[7];
		mSubnetMask[1] = bytes[8];
		mSubnetMask[2] = bytes[9];
		mSubnetMask[3] = bytes[10];
		mGateway[0] = bytes[11];
		mGateway[1] = bytes[12];
		mGateway[2] = bytes[13];
		mGateway[3] = bytes[14];
		mMacAddress[0] = bytes[15];
		mMacAddress[1] = bytes[16];
		mMacAddress[2] = bytes[17];
		mMacAddress[3] = bytes[18];
		mMacAddress[4] = bytes[19];
		mMacAddress[5] = bytes[20];
		if (bytes[21] == 0)
			bDHCP = false;
		else
			bDHCP = true;
		// The port is big-endian with unsigned bytes, for example 0x23 and 0x8C give 0x238C =
		// 9100.
		mPort = ((bytes[22] & 0xFF) << 8) + (bytes[23] & 0xFF);
		// WiFi is true when either byte 25 or byte 26 is nonzero.
		if ((bytes[25] == 0) && (bytes[26] == 0))
			bWiFi = false;
		else
			bWiFi = true;
	}

	public String getAddress() {
		return mAddress;
	}

	public int getPort() {
		return mPort;
	}

	/**
	 * These getters return the object's own arrays, so a caller that changes one changes this
	 * instance.
	 */
	public byte[] getIPAddress() {
		return mIPAddress;
	}

	public byte[] getSubnetMask() {
		return mSubnetMask;
	}

	public byte[] getGateway() {
		return mGateway;
	}

	public byte[] getMacAddress() {
		return mMacAddress;
	}

	public boolean DHCPEnabled() {
		return bDHCP;
	}

	public boolean isWiFiPrinter() {
		return bWiFi;
	}

	/**
	 * Two instances count as equal when the address text and port match; the other fields are
	 * ignored.
	 */
	public boolean equal(SocketInfo srcInfo) {
		if (mAddress.equals(srcInfo.mAddress) == false)
			return false;
		if (mPort != srcInfo.mPort)
			return false;
		return true;
	}

	/**
	 * Not an ordering: returns -1 when any MAC byte differs, 1 when the MAC matches but address,
	 * port or WiFi flag differ, and 0 when all of those match.
	 */
	public int compare(SocketInfo srcInfo) {
		if (mMacAddress[0] != srcInfo.mMacAddress[0])
			return -1;
		if (mMacAddress[1] != srcInfo.mMacAddress[1])
			return -1;
		if (mMacAddress[2] != srcInfo.mMacAddress[2])
			return -1;
		if (mMacAddress[3] != srcInfo.mMacAddress[3])
			return -1;
		if (mMacAddress[4] != srcInfo.mMacAddress[4])
			return -1;
		if (mMacAddress[5] != srcInfo.mMacAddress[5])
			return -1;
		if (mAddress.equals(srcInfo.mAddress) == false)
			return 1;
		if (mPort != srcInfo.mPort)
			return 1;
		if (bWiFi != srcInfo.bWiFi)
			return 1;
		return 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mAddress);
		dest.writeByteArray(mIPAddress);
		dest.writeByteArray(mSubnetMask);
		dest.writeByteArray(mGateway);
		dest.writeByteArray(mMacAddress);
		dest.writeByte((byte) (bDHCP ? 1 : 0));
		dest.writeInt(mPort);
		dest.writeByte((byte) (bWiFi ? 1 : 0));
	}
}
