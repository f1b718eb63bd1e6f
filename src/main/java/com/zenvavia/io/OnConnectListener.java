/*
 * Callbacks for a printer link: the connect outcome, an error, and close.
 */
package com.zenvavia.io;

public interface OnConnectListener {
	void OnPrnConnect(boolean isConnect);

	void OnPrnError();

	void OnPrnClose();
}
