/*
 * Reads the UID from the protocol details of the reader held by the transceive module, and returns
 * null when there is no reader or no protocol details.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.IReader;

/**
 * Returns the UID of the card as reported by the reader's protocol details.
 */
class MFPGetUID
{
    private final CustomModules mCustomModules;

	public MFPGetUID(CustomModules customModules)
	{
	    this.mCustomModules = customModules;
	}

	public byte[] getUID()
	{
		byte[] uid = null;

        IReader reader = getReader();

        // getProtocolDetails is called twice, once for the check and once to read uid, and uid
        // itself may still be null.
        if ((reader != null) && (reader.getProtocolDetails() != null)) {
            uid = reader.getProtocolDetails().uid;
        }

        return uid;
	}

    public IReader getReader() {
        return mCustomModules.getTransceive().getReader();
    }
}
