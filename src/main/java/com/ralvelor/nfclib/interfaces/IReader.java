package com.ralvelor.nfclib.interfaces;

import com.ralvelor.nfclib.ProtocolDetails;

import java.io.UnsupportedEncodingException;

/**
 *
 * Interface defining all the methods a Reader node will be expected to support.
 */
public interface IReader {

    /**
    * This methods connects to the smart card reader from the device.
    */
    void connect();

    /**
    * This method transceives raw command frames to the connected card and
    * returns the response starting with the status byte.
    * @param data data frame that needs to be transceived.
    * @return data frame received from the card typically starting with the status word, SW1 and SW2.
    */
    byte[] transceive(byte[] data);

    /**
    * This returns a ProtocolDetails object that exposes multiple parameters like maximum transceive length.
    */
    ProtocolDetails getProtocolDetails();

    /**
    * Get the transceive timeout of the reader object.
    * @return the timeout value.
    * @throws UnsupportedEncodingException
    */
    long getTimeout() throws UnsupportedEncodingException;

    /**
    * Set the transceive timeout of the reader object.
    * @param timeout
    * @throws UnsupportedEncodingException
    */
    void setTimeout(long timeout) throws UnsupportedEncodingException;

    /**
    * This will return true if a card is connected else it would return false.
    * @return returns true/false based on if the card is currently connected.
    */
    boolean isConnected();

    /**
     * This method will disconnect the reader from the card.
     */
    void close();

}
