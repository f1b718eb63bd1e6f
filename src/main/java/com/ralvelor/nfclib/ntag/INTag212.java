package com.ralvelor.nfclib.ntag;

/**
 * NTAG212 operations.
 */
public interface INTag212 extends INTag210 {
}
