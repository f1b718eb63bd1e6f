/*
 * Adds tag tamper status reading and custom tamper message writing to INTag210u.
 */
package com.ralvelor.nfclib.ntag;

/**
 * NTAG213 TT operations.
 */
public interface INTag213TagTamper extends INTag210u {
    byte[] readTTStatus();

    void writeCustomTTMessage(byte[] message);
}
