package com.ralvelor.nfclib;

import android.nfc.tech.NfcA;

import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.interfaces.IReader;

import java.io.IOException;

/**
* This is a helper class that implements the IReader interface of the reader library for communicating with the tag using
* the transceive method of the NfcA class.
*/
public class NfcAReader implements IReader {
	private NfcA nfcA;
	private ProtocolDetails protocolDetails = null;
	/**
	 * Constructor takes NfcA object associated with the tag.
	 * @param nfcA NfcA object
	 */
    public NfcAReader(NfcA nfcA) {
        this.nfcA = nfcA;
    }

    /**
     * connect method will setup a connection to the tag.
     */
    @Override
    public void connect() {
    	try {
        	nfcA.connect();
        } catch (IOException e) {
        	throw new NxpNfcLibException(e.getMessage());
		}
    }

    /**
     * close method will destroy the connection to the tag
     */
    @Override
    public void close() {
    	try {
        	nfcA.close();
        } catch (IOException e) {
        	throw new NxpNfcLibException(e.getMessage());
		}
    }

    /**
     * isConnected method enquires whether a connection has already been setup with the tag
     * @return boolean value true if tag is already connected, else false.
     */
    @Override
    public boolean isConnected() {
    	return nfcA.isConnected();
    }

    /**
     * getTimeout method gets the timeout of transceive operation in milliseconds
     * @return long value of timeout in milliseconds.
     */
    @Override
    public long getTimeout() {
        return nfcA.getTimeout();
    }

    /**
     * setTimeout method sets the timeout of transceive operation in milliseconds
     * @param timeout value in milliseconds
     */
    @Override
    public void setTimeout(long timeout) {
        nfcA.setTimeout((int) timeout);
    }

    /**
     * transceive method will send the command to tag and return the response from tag.
     * This delegates the transceive call to NfcA object
     * @param data byte array to send to tag
     * @return byte array containing the response from tag.
     */
    @Override
    public byte[] transceive(byte[] data) {
    	try {
    		return nfcA.transceive(data);
		} catch (IOException e) {
			throw new NxpNfcLibException(e.getMessage());
		}
    }

    /**
     * getProtocolDetails method will return the protocol details read from the tag.
     * @return ProtocolDetails object which contains the protocol details of the tag.
     */
    @Override
    public ProtocolDetails getProtocolDetails() {
    	if (protocolDetails == null) {
    		protocolDetails = new ProtocolDetails();
    		protocolDetails.atqa = nfcA.getAtqa();
    		protocolDetails.maxTransceiveLength = nfcA.getMaxTransceiveLength();
    		protocolDetails.historicalBytes = null;
    		protocolDetails.uid = nfcA.getTag().getId();
    		protocolDetails.sak = nfcA.getSak();
    	}
    	return protocolDetails;
    }

}
