package com.ralvelor.nfclib.ntag;

/**
 * NTAG210u operations.
 */
public interface INTag210u extends INTag210 {
}
