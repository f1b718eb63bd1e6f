/*
 * Adapts an Android MifareClassic tag to the IReader interface by passing each call straight to
 * the tag. IOExceptions from close, connect and transceive are rethrown as the unchecked
 * NxpNfcLibException. Following the Android tag rules, connect must succeed before transceive
 * exchanges raw command bytes.
 */
package com.ralvelor.nfclib.classic;

import android.nfc.tech.MifareClassic;

import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.interfaces.IReader;

import java.io.IOException;

public class MFClassicReader implements IReader {
	private MifareClassic mifareClassic = null;

	public MFClassicReader(MifareClassic tag){
		mifareClassic = tag;
	}
	@Override
	public void close() {
		try{
			mifareClassic.close();
		}catch(IOException err){
			throw new NxpNfcLibException(err.getMessage());
		}
	}

	@Override
	public void connect() {
		try{
			mifareClassic.connect();
		}catch(IOException err){
			throw new NxpNfcLibException(err, err.getMessage());
		}

	}

	@Override
	public long getTimeout() {
		return mifareClassic.getTimeout();
	}

	@Override
	public void setTimeout(long timeout) {
		// The long is cast to int, so a value above Integer.MAX_VALUE wraps; 5000 passes through
		// unchanged.
		mifareClassic.setTimeout((int)timeout);
	}

	@Override
	public boolean isConnected() {
		boolean isConnected = mifareClassic.isConnected();
		return isConnected;
	}

	@Override
	public byte[] transceive(byte[] dataToSend) {
		try{
			return mifareClassic.transceive(dataToSend);
		}catch(IOException err){
			throw new NxpNfcLibException(err, err.getMessage());
		}
	}
	@Override
	public ProtocolDetails getProtocolDetails() {
		// MifareClassic gives no historical bytes here, so that field stays null; the uid is the
		// raw tag ID.
		ProtocolDetails protoDetails = new ProtocolDetails();
		protoDetails.maxTransceiveLength = mifareClassic.getMaxTransceiveLength();
		protoDetails.historicalBytes = null;
		protoDetails.uid = mifareClassic.getTag().getId();
		return protoDetails;
	}

}
