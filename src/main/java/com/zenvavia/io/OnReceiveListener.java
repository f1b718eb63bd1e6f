/*
 * One callback that delivers newly received data as a byte array.
 */
package com.zenvavia.io;

public interface OnReceiveListener {
	void OnNewData(byte[] data);
}
