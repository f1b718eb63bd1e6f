package com.zenvavia.printer;

import android.content.Context;

import com.zenvavia.io.ethernet.Sam4sEthernet;
import com.zenvavia.io.ethernet.SocketInfo;

import java.util.ArrayList;

/**
 * Printer search over Sam4sEthernet's UDP discovery; only DEVTYPE_ETHERNET is searched.
 */
public class Sam4sFinder {
	private Sam4sEthernet mEthernet = null;

	public void startSearch(Context context, int devType) throws Exception {
		// Other device types match no case and return without searching or any error.
		switch (devType) {
			case Sam4sPrint.DEVTYPE_ETHERNET:
				// The Sam4sEthernet is made once and reused by later searches.
				if (mEthernet == null)
					mEthernet = new Sam4sEthernet(context);
				mEthernet.startSearching();
				break;
		}
	}

	public void stopSearch() throws Exception {
		if (mEthernet != null)
			mEthernet.stopSearching();
	}

	/**
	 * Printers that answered so far, or null when none has.
	 */
	public ArrayList<SocketInfo> getDevices() {
		// Before the first Ethernet search there is no list at all, so callers must check for
		// null.
		if (mEthernet == null)
			return null;
		return mEthernet.GetDeviceList();
	}
}
